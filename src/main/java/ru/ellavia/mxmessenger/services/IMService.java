/*
 * Runs message syncing in the background. Each start restores the settings if needed and handles
 * push extras on the main thread. It then queues one sync on a static single-thread executor, so
 * syncs from all starts run one after another. A sync needs a login, a password and a network
 * connection. It uploads the stored unsent messages, downloads the server's message list, checks
 * new incoming ones for control commands, saves the list and alerts the user. It then broadcasts
 * so the open lists reload. Each queued task calls stopSelf with its own startId, so only the task
 * of the latest start actually stops the service.
 */
package ru.ellavia.mxmessenger.services;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ellavia.mxmessenger.communication.MessageReader;
import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.interfaces.IAppManager;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Message;

/**
 * Sends the stored unsent messages and fetches new ones from the server. Each start (and each
 * push) runs one sync on a single worker thread, so syncs never overlap.
 */
public class IMService extends Service implements IAppManager {

    private static final String TAG = "IMService";

    // один поток на все синхронизации
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        // Daemon threads do not keep the JVM from exiting, and naming the thread with TAG makes it
        // easy to spot in thread dumps.
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });

    /**
     * One binder per service instance; every bind gets the same object.
     */
    private final IBinder binder = new IMBinder();

    /**
     * Hands the service out to the activities that bind to it (Settings).
     */
    public class IMBinder extends Binder {
        /**
         * Returns the outer service through the IAppManager interface, so a bound activity can
         * call exit.
         */
        public IAppManager getService() {
            return IMService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // служба запущена системой сама по себе: настроек еще нет
        if (intent == null || MyUtils.settings == null || MyUtils.lastContext == null) {
            // A sticky service restarted by the system receives a null intent, and MyUtils' static
            // settings may not be loaded yet in a fresh process. Both cases reload them from this
            // service's context.
            MyUtils.restoreSettingsContext(this);
        }

        // The push payload is handled synchronously, before the sync is queued.
        if (intent != null && "push".equals(intent.getStringExtra("action"))) {
            onPush(MyUtils.jsonToStringsHash(intent.getStringExtra("data")));
        }

        worker.submit(new Runnable() {
            public void run() {
                try {
                    // Exceptions are caught so a failing sync neither kills the worker thread nor
                    // skips stopSelf.
                    sync();
                } catch (Exception e) {
                    Log.e(TAG, "sync failed", e);
                }
                // stopSelf(startId) stops the service only if no later start arrived in the
                // meantime.
                stopSelf(startId);
            }
        });
        // START_STICKY asks the system to restart the service after it is killed, which is the
        // null-intent case handled above.
        return START_STICKY;
    }

    private void onPush(HashMap<String, String> data) {
        // A "version" key is only passed on as a broadcast; this code does not compare versions.
        if (data.containsKey("version")) {
            // FriendList проверит обновление
            Intent i = new Intent("Check Update");
            i.putExtra("version", data.get("version"));
            sendBroadcast(i);
        }

        String message = data.get("message");
        String from = data.get("user_from");
        // A message with no sender counts as a system message. A message from a user is left for
        // the sync to fetch.
        if (message != null && message.length() > 0 && (from == null || from.length() == 0)) {
            // системное сообщение показывает диалог: onStartCommand идет в главном потоке
            MyUtils.showSystemNotification(message);
        }
    }

    private void sync() {
        String login = MyUtils.settings.getString("login", "");
        String password = MyUtils.settings.getString("password", "");
        // Without credentials or a network the sync returns early, and no broadcast is sent.
        if (login.length() == 0 || password.length() == 0 || !MyUtils.isNetworkConnected()) {
            return;
        }

        // Storage is opened on MyUtils.lastContext, which onStartCommand ensures has been
        // restored.
        LocalStorageHandler storage = new LocalStorageHandler(MyUtils.lastContext);
        sendMessages(storage);
        fetchMessages(storage, login);
        storage.close();
        // Broadcast only after storage is closed, so the receivers read the saved state.
        sendBroadcast(new Intent("Take Message List"));
        sendBroadcast(new Intent("Take Friend List"));
    }

    private void sendMessages(LocalStorageHandler storage) {
        for (Message m : storage.fetchMessagesFromDataBaseForSent()) {
            // A message counts as a file only for image or audio types with a non-empty local url.
            // Other types are sent as text alone.
            boolean file = ("image".equals(m.message_type) || "audio".equals(m.message_type))
                    && m.url != null && m.url.length() > 0;
            byte[] bytes = null;
            if (file) {
                // cryptBytes is given the local file's bytes. If it returns null, no request is
                // made, reply stays null and the message is marked failed below.
                bytes = storage.cryptBytes(m, MyUtils.getFileAsBytes(m.url), false);
            }

            JSONObject reply = null;
            if (!file || bytes != null) {
                HashMap<String, String> params = new HashMap<>();
                params.put("user_to", m.user_to);
                params.put("message_type", m.message_type);
                params.put("message", storage.cryptMessageText(m, false));
                reply = MessageReader.requestCMD("send_message", params, bytes);
            }

            if (reply != null && MyUtils.notError(reply)) {
                ContentValues values = new ContentValues();
                // The server's id and "sent" status are written over the local row, which
                // internal_id identifies.
                values.put("id", reply.optLong("id"));
                values.put("message_status", "sent");
                String url = reply.optString("url", "");
                if (file && url.length() > 0) {
                    // файл в кэше под именем файла на сервере
                    MyUtils.renameFile(m.url, MyUtils.getCacheFileName(url));
                    values.put("url", url);
                }
                storage.changeMessage(m.internal_id, values);
            } else {
                // A failed system message gets the status "failed", any other failed message
                // "fail".
                storage.changeMessageStatus(m, "system".equals(m.message_type) ? "failed" : "fail");
            }
        }
    }

    private void fetchMessages(LocalStorageHandler storage, String login) {
        JSONObject reply = MessageReader.requestCMD("get_messages");
        JSONArray messages = reply.optJSONArray("messages");
        // An error reply or a reply without a "messages" array ends the fetch with nothing saved.
        if (!MyUtils.notError(reply) || messages == null) {
            return;
        }

        // новые сообщения от других пользователей, до сохранения в базу
        Message last = null;
        HashMap<String, String> lastData = null;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject json = messages.optJSONObject(i);
            // Skips entries that are not objects, ids already stored, messages sent from this
            // login and system messages. Only the rest are checked and can trigger an alert.
            if (json == null || storage.messageExistsInDataBase(json.optString("id"))
                    || login.equals(json.optString("user_from")) || "system".equals(json.optString("message_type"))) {
                continue;
            }
            // last is overwritten on each qualifying message, so only the final new message is
            // alerted.
            last = new Message();
            last.user_from = json.optString("user_from");
            last.user_to = json.optString("user_to");
            last.message_type = json.optString("message_type");
            last.message = json.optString("message");
            // The text is replaced by the result of cryptMessageText with true, the opposite flag
            // from the one used when sending.
            last.message = storage.cryptMessageText(last, true);
            lastData = MyUtils.jsonToStringsHash(json);
            lastData.put("message", last.message);
            // A reset command stops here: the batch is not saved and no alert is shown.
            if (remoteControl(last)) {
                return;
            }
        }

        // The whole server array is handed to storage, not only the entries counted above.
        storage.saveMessagesToDataBase(messages);

        MyUtils.updateBadgeCount();

        if (last != null) {
            // In the foreground only a sound plays; otherwise a notification is built from the
            // last message's fields, with its text already replaced.
            if (MyUtils.isForeground()) {
                MyUtils.playIncomingMessageSound();
            } else {
                MyUtils.showNotification(lastData);
            }
        }
    }

    /**
     * Commands from the control phone: the reset word resets the app, the lock code locks it.
     * Returns true when the app was reset.
     */
    private boolean remoteControl(Message m) {
        // Only text messages from the configured control phone count; an empty setting disables
        // control.
        String control = MyUtils.settings.getString("control_phone", "");
        if (control.length() == 0 || !control.equals(m.user_from) || !"text".equals(m.message_type)) {
            return false;
        }
        String reset = MyUtils.settings.getString("word_full_reset", "");
        String lock = MyUtils.settings.getString("lock_code", "");
        // Reset is checked first, so if the reset word and the lock code are equal, the app is
        // reset.
        if (reset.length() > 0 && reset.equals(m.message)) {
            MyUtils.fullReset();
            return true;
        }
        if (lock.length() > 0 && lock.equals(m.message)) {
            // Locking writes the flag and opens the login screen, then returns false so the batch
            // is still saved.
            MyUtils.settingsEditor.putBoolean("remote_locked", true);
            MyUtils.settingsEditor.commit();
            MyUtils.gotoLogin(this);
        }
        return false;
    }

    @Override
    public void exit() {
        stopSelf();
    }
}
