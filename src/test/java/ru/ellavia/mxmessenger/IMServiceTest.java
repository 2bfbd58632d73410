/*
 * End-to-end tests that drive IMService, the chat and list activities, the push listener and
 * Settings against a local ApiServer on a free port, checking what each phone stores, shows and
 * notifies. setUp registers B and then A, so every test starts holding A, with A's settings and
 * database in place; phone() must be called before working with the other side's data. Syncs are
 * run by starting the service and waiting for it to stop itself, and syncs that an activity asks
 * for are taken from the queue of started services. Registration reads the password the server
 * prints to the console.
 */
package ru.ellavia.mxmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ellavia.mxmessenger.Wait.waitFor;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.firebase.messaging.RemoteMessage;

import messengerapi.ApiServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDrawable;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import ru.ellavia.mxmessenger.communication.MessageReader;
import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.services.IMService;
import ru.ellavia.mxmessenger.services.MyFcmListenerService;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;
import ru.ellavia.mxmessenger.types.Message;

/**
 * Two phones, A and B, in one JVM: a phone's state is its settings map and its messages.db, which
 * phone() swaps in and out. The server is messengerapi.ApiServer.
 */
@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {
    /**
     * Eleven-digit logins; addContact names a contact after the digits from index 9 onward.
     */
    private static final String A = "79160000001", B = "79160000002";
    // keys as Login makes them for a new user
    private static final String KEY_A = MyUtils.cryptoGenerateChatKey(), KEY_B = MyUtils.cryptoGenerateChatKey();
    /**
     * Collects what the server prints, where register finds each password.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    /**
     * Settings of phones not in hand, keyed by login; a phone never saved starts with empty
     * settings.
     */
    private final Map<String, Map<String, ?>> saved = new HashMap<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private ApiServer server;
    /**
     * Login of the phone in hand, null until the first phone() call.
     */
    private String current;

    @Before
    public void setUp() {
        server = new ApiServer(0, new PrintStream(console, true, StandardCharsets.UTF_8));
        server.start();
        register(B, KEY_B);
        register(A, KEY_A);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    // makes `who` the phone in hand: its settings and its database
    private void phone(String who) {
        // The outgoing phone is saved first and its messages.db moved aside, freeing the name for
        // the incoming phone's file.
        if (current != null) {
            saved.put(current, new HashMap<>(MyUtils.settings.getAll()));
            moveDb("messages.db", current + ".db");
        }
        // If who has no saved database yet nothing is moved, and the app finds no messages.db.
        moveDb(who + ".db", "messages.db");
        MyUtils.restoreSettingsContext(app);
        // Clear and then put so the preferences become exactly the saved map; only these four
        // value types are copied back.
        MyUtils.settingsEditor.clear();
        for (Map.Entry<String, ?> e : saved.getOrDefault(who, new HashMap<>()).entrySet()) {
            Object v = e.getValue();
            if (v instanceof String) MyUtils.settingsEditor.putString(e.getKey(), (String) v);
            else if (v instanceof Long) MyUtils.settingsEditor.putLong(e.getKey(), (Long) v);
            else if (v instanceof Integer) MyUtils.settingsEditor.putInt(e.getKey(), (Integer) v);
            else if (v instanceof Boolean) MyUtils.settingsEditor.putBoolean(e.getKey(), (Boolean) v);
        }
        MyUtils.settingsEditor.commit();
        current = who;
    }

    private void moveDb(String from, String to) {
        // SQLite side files move with the main file so journal and WAL data stay with their
        // database; a failed rename fails the test.
        for (String suffix : new String[]{"", "-journal", "-wal", "-shm"}) {
            File f = app.getDatabasePath(from + suffix);
            if (f.exists()) assertTrue(f.renameTo(app.getDatabasePath(to + suffix)));
        }
    }

    // signs the number up on the server; the password comes by "SMS"
    private void register(String login, String key) {
        phone(login);
        // The server was started on port 0 and reports the port it got.
        MyUtils.setApiUrl("http://127.0.0.1:" + server.getPort() + "/");
        MyUtils.settingsEditor.putString("login", login).putString("key", key).commit();
        // After "sign" the server prints "SMS to <login>: <digits>", which is matched below and
        // stored as the password.
        assertTrue(MyUtils.notError(MessageReader.requestCMD("sign")));
        Matcher m = Pattern.compile("SMS to " + login + ": (\\d+)").matcher(console.toString(StandardCharsets.UTF_8));
        assertTrue(m.find());
        MyUtils.settingsEditor.putString("password", m.group(1)).commit();
    }

    // runs the service as the device would and waits for its sync to end
    private IMService sync(Intent intent) {
        // Start id 1 runs one pass; waitFor polls until the service stops itself, which marks the
        // end of the sync.
        IMService service = Robolectric.buildService(IMService.class, intent).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return service;
    }

    private void sync() {
        sync(new Intent(app, IMService.class));
    }

    // the service start that an activity asked for
    private void syncStarted() {
        // Waits for an activity to ask for a start, checks that every queued start is IMService,
        // then runs one sync in their place.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent i;
        while ((i = shadowOf(app).getNextStartedService()) != null) assertEquals(IMService.class.getName(), i.getComponent().getClassName());
        sync();
    }

    private void addContact(String phone, String key) {
        Contact c = new Contact();
        c.phone = phone;
        // For A, 79160000001, this gives the suffix "01".
        c.name = "Контакт " + phone.substring(9);
        c.key = key;
        try (LocalStorageHandler db = new LocalStorageHandler(app)) {
            db.addContactToDatabase(c);
        }
    }

    // a message as Messaging stores it for sending
    private void store(String to, String type, String text, String url) {
        Message m = new Message();
        // The sender is the phone in hand, so call phone() first.
        m.user_from = current;
        m.user_to = to;
        m.message_type = type;
        // The status the next sync sends from, as the sending tests show.
        m.message_status = "not sent";
        m.message = text;
        m.url = url;
        try (LocalStorageHandler db = new LocalStorageHandler(app)) {
            db.addSentMessageToDataBase(m);
        }
    }

    private Message[] chat(String with) {
        try (LocalStorageHandler db = new LocalStorageHandler(app)) {
            return db.fetchMessagesFromDataBase(with, -1);
        }
    }

    private static Messaging openChat(String with) {
        return Robolectric.buildActivity(Messaging.class, new Intent().putExtra("from", with)).setup().get();
    }

    private static View row(ListView list, int position) {
        // Polls until the adapter exists and has more than `position` rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Returns null for a missing or unreadable file so waitFor keeps polling.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Context menu handlers read the position from getMenuInfo, which a bare RoboMenuItem returns
     * empty; this subclass supplies it with a null view and id 0.
     */
    private static MenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, 0);
            }
        };
    }

    @Test
    public void typedTextReachesOtherPhoneEncryptedAndDelivered() throws Exception {
        // Each phone stores the other as a contact with the other's key.
        addContact(B, KEY_B);
        phone(B);
        addContact(A, KEY_A);
        phone(A);
        Messaging chatA = openChat(B);
        ((EditText) chatA.findViewById(R.id.message)).setText("Привет, Б!");
        chatA.findViewById(R.id.sendMessageButton).performClick();
        // The send button asks for a service start; that sync posts the message, after which it is
        // marked sent and carries a server id.
        syncStarted();
        assertEquals("sent", chat(B)[0].message_status);
        assertTrue(chat(B)[0].id > 0);

        phone(B);
        JSONObject wire = MessageReader.requestCMD("get_messages").getJSONArray("messages").getJSONObject(0);
        // The stored text starts with "$1", unlike the plain text sent in
        // textPostedInBodyArrivesWhole.
        assertTrue(wire.getString("message").startsWith("$1"));
        // B's app is in the background: the new message comes as a notification
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        // A cached process importance makes the app count as in the background, so the sync
        // notifies instead.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        sync();
        // The notification shows the text as A typed it.
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Привет, Б!", shadowOf(n).getContentText().toString());
        FriendList friends = Robolectric.buildActivity(FriendList.class).setup().get();
        // The chat list and the chat itself show it too, read from B's database after the sync.
        assertEquals("Привет, Б!", text(row(friends.getListView(), 0), R.id.message));
        View in = row((ListView) openChat(A).findViewById(R.id.list), 0);
        assertEquals("Привет, Б!", text(in, R.id.message));

        phone(A);
        // A's next sync raises the status to delivered, and the row shows the msg_delivered icon.
        sync();
        assertEquals("delivered", chat(B)[0].message_status);
        View out = row((ListView) openChat(B).findViewById(R.id.list), 0);
        assertEquals("Привет, Б!", text(out, R.id.message));
        ShadowDrawable status = shadowOf(out.findViewById(R.id.imageStatus).getBackground());
        assertEquals(R.drawable.msg_delivered, status.getCreatedFromResId());
    }

    @Test
    public void textPostedInBodyArrivesWhole() throws Exception {
        HashMap<String, String> to = new HashMap<>();
        to.put("user_to", B);
        HashMap<String, String> body = new HashMap<>();
        body.put("message", "Привет, Б!");
        // The recipient goes in the first map and the text in the fourth; B reads the text back
        // unchanged.
        assertTrue(MyUtils.notError(MessageReader.requestCMD("send_message", to, null, body)));
        phone(B);
        assertEquals("Привет, Б!", MessageReader.requestCMD("get_messages").getJSONArray("messages").getJSONObject(0).getString("message"));
    }

    @Test
    public void failedSendIsResent() throws Exception {
        String url = MyUtils.getApiUrl();
        int closed;
        // Binding port 0 and closing the socket yields a port where nothing listens, so the send
        // fails.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        MyUtils.setApiUrl("http://127.0.0.1:" + closed + "/");
        // Stored on A, the phone in hand since setUp.
        store(B, "text", "не дошло", "");
        Messaging chatA = openChat(B);
        // Opening the chat starts the sync that tries the send.
        syncStarted();
        Message m = chat(B)[0];
        assertEquals("fail", m.message_status);
        // One failed attempt is counted.
        assertEquals(1, m.fail_sent);

        // The real server is back before the resend, which the context menu's resend item starts.
        MyUtils.setApiUrl(url);
        ListView list = chatA.findViewById(R.id.list);
        assertEquals(R.drawable.msg_fail, shadowOf(row(list, 0).findViewById(R.id.imageStatus).getBackground()).getCreatedFromResId());
        assertTrue(chatA.onContextItemSelected(contextItem(R.id.resend, 0)));
        syncStarted();
        assertEquals("sent", chat(B)[0].message_status);
        phone(B);
        sync();
        assertEquals("не дошло", chat(A)[0].message);
    }

    @Test
    public void pushWithVersionChecksForUpdate() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), new byte[]{1, 2, 3});
        // The server offers version 99 of a three-byte file.
        server.setUpdate(apk, 99, "2.0", "Новое");
        Robolectric.buildActivity(FriendList.class).setup();
        // Drops the starts FriendList made, so the next queued start is the one the push caused.
        shadowOf(app).clearStartedServices();
        // the push arrives as the push service hands it in
        Robolectric.buildService(MyFcmListenerService.class).create().get()
                .onMessageReceived(new RemoteMessage("1", Collections.singletonMap("data", "{\"version\":\"1\"}")));
        // That start is run as a sync; its update check shows the dialog with the server's version
        // name and code.
        sync(shadowOf(app).getNextStartedService());
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступно обновление", shadowOf(dialog).getTitle().toString());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Новая версия: 2.0 (99)"));
    }

    @Test
    public void systemPushShowsDialog() {
        Robolectric.buildActivity(FriendList.class).setup();
        // The push comes to the service as intent extras, and its message text is shown in the
        // system-message dialog.
        sync(new Intent(app, IMService.class).putExtra("action", "push").putExtra("data", "{\"message\":\"Плановые работы\"}"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Системное сообщение", shadowOf(dialog).getTitle().toString());
        assertEquals("Плановые работы", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void resetWordFromControlPhoneResetsApp() {
        // Set on A, the phone in hand, naming B as the control phone.
        MyUtils.settingsEditor.putString("control_phone", B).putString("word_full_reset", "сброс").commit();
        phone(B);
        // B sends the reset word as an ordinary text.
        store(A, "text", "сброс", "");
        sync();
        phone(A);
        store(B, "text", "черновик", "");
        // A's sync receives the word and resets: the login and the control phone go, and so does
        // A's unsent draft to B.
        sync();
        assertEquals("", MyUtils.settings.getString("login", ""));
        assertFalse(MyUtils.settings.contains("control_phone"));
        assertEquals(0, chat(B).length);
    }

    @Test
    public void lockCodeFromControlPhoneLocksApp() {
        // Same setup as the reset test, with a lock code in place of the word.
        MyUtils.settingsEditor.putString("control_phone", B).putString("lock_code", "1234").commit();
        phone(B);
        store(A, "text", "1234", "");
        sync();
        phone(A);
        sync();
        assertTrue(MyUtils.settings.getBoolean("remote_locked", false));
        // Locking sets remote_locked and starts the Login screen.
        assertEquals(Login.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fourPressesResetSettingsButLogin() {
        IMService service = Robolectric.buildService(IMService.class).create().get();
        // A bound service lets the reset stop it, which is checked below.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), service.onBind(null));
        MyUtils.settingsEditor.putString("lock_code", "1234").commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // After four presses the login stays A while lock_code and password are removed.
        for (int i = 0; i < 4; i++) settings.findViewById(R.id.settings_reset_button).performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(A, MyUtils.settings.getString("login", ""));
        assertFalse(MyUtils.settings.contains("lock_code"));
        assertFalse(MyUtils.settings.contains("password"));
        assertEquals("Все настройки сброшены.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void unreadChatIsBoldReadReceiptReachesSenderAndHideRemovesChat() {
        phone(B);
        store(A, "text", "прочти", "");
        sync();
        phone(A);
        sync();
        FriendList friends = Robolectric.buildActivity(FriendList.class).setup().get();
        ListView list = friends.getListView();
        TextView from = row(list, 0).findViewById(R.id.from);
        // A's unread chat shows the sender in bold.
        assertEquals(Typeface.BOLD, from.getTypeface().getStyle());
        list.performItemClick(row(list, 0), 0, 0);
        assertEquals(Messaging.class.getName(), shadowOf(friends).getNextStartedActivity().getComponent().getClassName());
        // Opening the chat marks the message read; this sync sends the receipt.
        sync();

        phone(B);
        sync();
        // B's sync gets the receipt: the message is read and the second status image shows.
        assertEquals("read", chat(A)[0].message_status);
        View out = row((ListView) openChat(A).findViewById(R.id.list), 0);
        assertEquals(View.VISIBLE, out.findViewById(R.id.imageStatus2).getVisibility());
        // A second message, so A has something unread again after reading the first.
        store(A, "text", "ещё", "");
        sync();

        phone(A);
        sync();
        friends = Robolectric.buildActivity(FriendList.class).setup().get();
        assertEquals("ещё", text(row(friends.getListView(), 0), R.id.message));
        from = row(friends.getListView(), 0).findViewById(R.id.from);
        assertEquals(Typeface.BOLD, from.getTypeface().getStyle());
        try (LocalStorageHandler db = new LocalStorageHandler(app)) {
            // One chat with unread messages.
            assertEquals(1, db.getUnreadGroups());
        }
        // Hiding chat 0 deletes its messages, and with no chats left the list shows the loading
        // view.
        assertTrue(friends.onContextItemSelected(contextItem(R.id.hideChat, 0)));
        assertEquals(0, chat(B).length);
        assertEquals(View.VISIBLE, friends.findViewById(R.id.loading).getVisibility());
    }

    @Test
    public void voiceNoteReachesOtherPhoneAndPlays() throws Exception {
        addContact(B, KEY_B);
        // The bytes need not be real audio; only the file contents are compared.
        byte[] voice = "RIFF-voice-note-bytes".getBytes(StandardCharsets.UTF_8);
        File rec = new File(app.getCacheDir(), "rec.3gp");
        Files.write(rec.toPath(), voice);
        store(B, "audio", "", rec.getAbsolutePath());
        sync();
        Message sent = chat(B)[0];
        assertEquals("sent", sent.message_status);
        // After sending, the recording is gone and a file for the message url exists at
        // getCacheFileName.
        assertFalse(rec.exists());
        assertTrue(new File(MyUtils.getCacheFileName(sent.url)).exists());

        phone(B);
        addContact(A, KEY_A);
        sync();
        String name = chat(A)[0].url;
        // B's message carries the same file name.
        assertEquals(sent.url, name);
        String path = MyUtils.getCacheFileName(name);
        // ShadowMediaPlayer needs media info for the path, here a duration of 1000 ms with no
        // preparation delay, before it will play.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        View in = row((ListView) openChat(A).findViewById(R.id.list), 0);
        // The file appears after the row is shown; polling waits until its bytes equal what A
        // recorded.
        waitFor(() -> new File(path).exists() && Arrays.equals(voice, read(path)));
        in.findViewById(R.id.playerPlay).performClick();
        // Pressing play swaps in the pause button once playback starts.
        waitFor(() -> in.findViewById(R.id.playerPause).getVisibility() == View.VISIBLE);
    }
}
