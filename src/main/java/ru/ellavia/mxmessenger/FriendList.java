/*
 * Shows the chat list screen: it reads the latest message of each chat from local storage, lists
 * them with the contact's name and photo, and opens a chat when a row is tapped. A broadcast
 * receiver registered in restartService drives updates. "Take Friend List" refills the list
 * through updateData, and "Check Update" starts checkUpdate. checkUpdate queries the server on a
 * worker thread and stores the APK address, size and MD5 in static fields. DownloadNewVersion
 * later reads those fields to fetch the file, verify its hash and hand it to the package
 * installer.
 */
package ru.ellavia.mxmessenger;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

import ru.ellavia.mxmessenger.communication.MessageReader;
import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;
import ru.ellavia.mxmessenger.types.Message;

public class FriendList extends ListActivity
{
	/**
	 * A single receiver instance is registered in restartService and unregistered in onPause, so
	 * registration and removal always involve the same object.
	 */
	public MessageReceiver messageReceiver = new MessageReceiver();
	/**
	 * Created once in onCreate and attached to the list on the first updateData that finds chats.
	 * Later refreshes only swap its array and notify it.
	 */
	private FriendListAdapter friendAdapter;

	private ListView listView;
	private TextView textView;

	/**
	 * These static fields are shared between checkUpdate's worker thread, which fills the URL,
	 * size and MD5, and DownloadNewVersion, which reads them and records the saved file path. A
	 * download can only start from the dialog shown after they are set.
	 */
	private static String apkDownloadUrl;
	private static String apkDownloadFile;
	private static String apkDownloadMD5Sum;
    private static Integer apkSize;
	/**
	 * Static so onPreExecute, onProgressUpdate and onPostExecute of a DownloadNewVersion task all
	 * reach the same dialog.
	 */
	private static ProgressDialog bar;

    private LocalStorageHandler localstoragehandler;
    /**
     * Holds the first visible row before an action that reloads the list. updateData scrolls back
     * to it once and then resets it to -1, which means there is nothing to restore.
     */
    private Integer restoreScrollPosition = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.list_screen);
        MyUtils.hideActionBarLogo(getActionBar(), this);
        MyUtils.setActionBarCorpColor(getActionBar(), this);

        // доступ к базе данных
		localstoragehandler = new LocalStorageHandler(this);

        // The adapter's chat array stays null until updateData supplies data. The adapter is
        // therefore not attached to the list before then.
        friendAdapter = new FriendListAdapter(this);
        setTitle("Диалоги");

        // восстановить настройки приложения
        MyUtils.restoreSettingsContext(this);

        textView = findViewById(R.id.loading);
        listView = getListView();

        // Long-pressing a row opens the context menu built in onCreateContextMenu and handled in
        // onContextItemSelected.
        registerForContextMenu(listView);

        // Перезагрузить службу
        restartService();

        // When the screen is opened with a "from" extra, for example from a notification, it
        // forwards straight to that chat. The post is delayed by 100 ms so this activity finishes
        // creating first.
        if (getIntent().hasExtra("from")) {
            // открываем запрос на переход в чат
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    // переходим в чат
                    Intent i = new Intent(FriendList.this, Messaging.class);
                    i.putExtra("from", getIntent().getStringExtra("from"));
                    startActivity(i);
                }
            }, 100);
        }

	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the chat list inflates the chat context menu, and other views get the default
        // behaviour.
        if (v.getId() == listView.getId()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.chats_context, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The menu info carries the adapter position of the long-pressed row, which is used to
        // look up the chat.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        Message chat;

        // A failed lookup, such as a position outside the array, is caught and treated as no chat.
        // The item then falls back to the superclass handler.
        try {
            // получаем конкретный чат
            chat = friendAdapter.getItem(info.position);
        } catch (Exception e) {
            chat = null;
            e.printStackTrace();
        }

        if (chat == null) return super.onContextItemSelected(item);

        switch (item.getItemId()) {

            case R.id.hideChat:
                // The scroll position is saved before the chat is deleted so updateData can put
                // the user back near the same place in the shorter list.
                restoreScrollPosition = listView.getFirstVisiblePosition();
                // Chats are keyed by the other user's id, taken from the message's chat id.
                localstoragehandler.deleteChat(chat.getChatUserFromChatId());
                updateData();
                break;

            case R.id.chats_all_read:
                // Uses the same call as the options menu item, followed by a reload so the bold
                // unread styling is cleared.
                localstoragehandler.markMessagesAsRead("");
                updateData();
                break;

            default:
                return super.onContextItemSelected(item);

        }

        return true;
    }

	/**
	 * Обновление списка чатов
	 */
	public void updateData() {
		try {
			// Returns one message per chat, which the adapter renders as one row each.
			Message[] chats = localstoragehandler.fetchMessagesFromDataBaseGroup();
			// With chats present the list is shown; otherwise the empty text replaces the list.
			// Any exception in this block is swallowed, so the title, version check and badge
			// below still run.
			if (chats.length > 0) {
                friendAdapter.setChatList(chats);
                // setListAdapter is called only the first time. Later calls just notify the
                // existing adapter so the ListView keeps its state.
                if (getListAdapter() == null) setListAdapter(friendAdapter);
                else friendAdapter.notifyDataSetChanged();

                if (restoreScrollPosition != -1) {
                    setSelection(restoreScrollPosition);
                    restoreScrollPosition = -1;
                }

				showHideLoadingMessage(false);
			} else {
                // showHideLoadingMessage sets this same string again, so the text is identical on
                // both paths.
                textView.setText(R.string.loading_empty);
                showHideLoadingMessage(true);
            }
		} catch (Exception ignored){}

		setTitle("Диалоги");

        // The stored "prev_version_code" starts as the current code on first run. Afterwards it
        // only advances when the installed code is higher. For example, with 12 stored and 13
        // installed, the dialog appears once and 13 is written, so later calls show nothing.
        Integer version_code = Integer.valueOf(MyUtils.getAppVersionCode(this));
        if (!MyUtils.settings.contains("prev_version_code")) {
            MyUtils.settingsEditor.putInt("prev_version_code", version_code);
            MyUtils.settingsEditor.commit();
        }
        Integer prev_version_code = MyUtils.settings.getInt("prev_version_code", 0);

        // Both codes must be positive, so a zero read from either source never triggers the
        // dialog.
        if (version_code > 0 && prev_version_code > 0 && version_code > prev_version_code) {
            MyUtils.settingsEditor.putInt("prev_version_code", version_code);
            MyUtils.settingsEditor.commit();

            String text = String.format("Вы успешно обновили приложение до %d версии.", version_code);
            Dialog dialog = MyUtils.createDialog(this, text, null, null).create();
            dialog.show();
        }

        // Обновить бэдж на иконке
        MyUtils.updateBadgeCount();
	}

    /**
     * Показать отсутствие сообщений
     *
     * @param show
     */
    public void showHideLoadingMessage(boolean show) {
        // The empty-state text and the list are mutually exclusive: exactly one of them is visible
        // after each call.
        if (show) {
            textView.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
        textView.setText(R.string.loading_empty);
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        // The scroll position is remembered so the list returns to the same spot when it is
        // refreshed after coming back from the chat.
        restoreScrollPosition = l.getFirstVisiblePosition();

        // The chat is marked read before leaving, so the row is no longer bold when the list
        // reloads on resume.
        Message chat = friendAdapter.getItem(position);
        // нажали на запрос, делаем что-то

        // отмечаем чат прочитанным
        localstoragehandler.markMessagesAsRead(chat.getChatUserFromChatId());

        // переходим в чат
        Intent i = new Intent(this, Messaging.class);
        i.putExtra("from", chat.getChatUserFromChatId());
        startActivity(i);
    }
	
	@Override
	protected void onPause() {
		// убираем мессендж ресивер
		unregisterReceiver(messageReceiver);
		// The receiver is removed while paused and registered again by restartService from
		// onResume, so list refreshes only reach a visible screen.
		super.onPause();
	}
	
	/**
	 * Обновление списка чатов с сервера
	 */
	protected void restartService() {
		/*
		 * При срабатывании приёмника приложение будет вынуждено обновиться и перечитать все сообщения с сервера.
		 * messageReceiver умеет принимать следующие действия:
		 * Take Friend List - обновление списка чатов
		 * Check Update - проверка обновления
		 */
		IntentFilter i = new IntentFilter();
		// These action strings must match the switch in MessageReceiver.onReceive. Any other
		// action reaching the receiver is ignored.
		i.addAction("Take Friend List");
        i.addAction("Check Update");

		// The receiver is registered before the broadcast below is sent, so the broadcast can
		// refresh this screen.
		registerReceiver(messageReceiver, i);

		setTitle("Обновление...");
		MyUtils.startService(this);
		
		// The broadcast is sent from a separate thread after the service is started. The receiver
		// then calls updateData, which reloads the list from local storage.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Intent i = new Intent("Take Friend List");
				FriendList.this.sendBroadcast(i);
			}

		});
		thread.start();

	}
	
	/**
	 * Runs after onPause removed the receiver, and calls restartService again to register it and
	 * refresh the list.
	 */
	protected void onResume() {	
		super.onResume();

        // восстановить настройки приложения
        MyUtils.restoreSettingsContext(this);

		Log.i("friend list", "restore");
		restartService();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.chats, menu);

		return true;
	}

    /**
     * Проверка обновления
     */
    private void checkUpdate(final Boolean showMessages, final Integer app_code) {
        // The network request runs on a worker thread. Every toast and dialog is posted back with
        // runOnUiThread.
        Thread thread = new Thread(new Runnable() {
            @SuppressLint("DefaultLocale")
            public void run() {

                if (showMessages) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MyUtils.toast(FriendList.this, "Поиск обновлений...");
                        }
                    });
                }
                HashMap<String, String> params = null;
                // An app_code of -1 means no version was given, so the request is sent without
                // parameters. A broadcast passes a parsed version here, while the menu always
                // passes -1.
                if (app_code != -1) {
                    params = new HashMap<>();
                    params.put("app_code", String.valueOf(app_code));
                }
                // The response is expected to carry "exists" and, when an update exists, the
                // fields "file", "size", "md5", "version", "app_code" and "desc".
                JSONObject result = MessageReader.requestCMD("get_update", params);

                Boolean exists = false;

                // A failed request leaves exists false. If the user asked manually, that still
                // produces the up-to-date toast below.
                if (MyUtils.notError(result)) {
                    // получаем информацию о том, есть ли обновление или нет
                    try {
                        // Only the exact string "yes" counts as an update being available.
                        exists = "yes".equals(result.getString("exists"));

                        if (exists) {
                            // определяем путь к файлу

                            apkDownloadUrl = result.getString("file");
                            // The size, in bytes, is kept for DownloadNewVersion because its
                            // progress percentage is computed against this value and not against a
                            // length reported by the connection.
                            apkSize = result.getInt("size");
                            apkDownloadMD5Sum = result.getString("md5");

                            // The byte count is shown in megabytes with one decimal place. For
                            // example, 5,452,595 bytes becomes 5.2.
                            final String msg = String.format("Новая версия: %s (%s)\nУстановлена: %s (%s)\n\n%s\n\nТребуется загрузить %.1f Мб.",
                                    result.get("version"), result.get("app_code"), MyUtils.getAppVersion(FriendList.this),
                                    MyUtils.getAppVersionCode(FriendList.this), result.get("desc"),
                                    apkSize / 1024.0 / 1024.0);

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    Dialog dialog = MyUtils.createDialog(
                                            FriendList.this,
                                            msg,
                                            "Доступно обновление",
                                            null, null, "Обновить", new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // запускаем загрузку файла
                                                    new DownloadNewVersion().execute();
                                                    dialog.cancel();
                                                }
                                            }).create();
                                    dialog.show();
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        exists = false;
                    }
                }

                // The "latest version" toast appears only for manual checks, whether there was no
                // update, the request failed or the parsing threw an exception. Background checks
                // stay silent.
                if (!exists && showMessages) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            MyUtils.toast(FriendList.this, "У вас установлена самая последняя версия приложения.");
                        }
                    });
                }

            }
        });
        thread.start();
    }

	/**
	 * Each handled item returns true. Unknown ids fall through to the superclass.
	 */
	public boolean onMenuItemSelected(int featureId, MenuItem item) {

		switch (item.getItemId()) {

		case R.id.chats_contacts:
			Intent i = new Intent(this, ContactList.class);
			i.putExtra("find", true);
			startActivity(i);
			return true;

		case R.id.chats_reload:
			restartService();
			return true;

		case R.id.chats_settings:
			Intent s = new Intent(this, Settings.class);
			startActivity(s);
			return true;

		case R.id.check_update:
            checkUpdate(true, -1);
            return true;

        case R.id.chats_all_read:
            localstoragehandler.markMessagesAsRead("");
            updateData();
            return true;

		case R.id.chats_exit:

			// Происходит выброс пользователя, сбрасываем пользователю пароль
			MyUtils.settingsEditor.putString("password", "");
			// The stored password is overwritten before the login screen opens, and this activity
			// is finished so Back does not return to the chat list.
			MyUtils.settingsEditor.commit();

			// показываем окно входа
			Intent log = new Intent(this, Login.class);
			startActivity(log);
			finish();

			return true;

		case R.id.chats_about:

            // The about text is captured once, so the copy button puts exactly the displayed text
            // on the clipboard.
            String text = MyUtils.getAboutText();
            Dialog dialog = MyUtils.createDialog(
                    FriendList.this, text, "О программе", "Закрыть", null, "Скопировать",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MyUtils.setClipboard(FriendList.this, text);
                            MyUtils.toast(FriendList.this, "Информация скопирована в буффер обмена.");
                            dialog.cancel();
                        }
                    }).create();
            dialog.show();

            return true;

		}

		return super.onMenuItemSelected(featureId, item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Приёмник сообщений
     */
    public class MessageReceiver extends BroadcastReceiver
	{

		/*
		 * При срабатывании приёмника приложение будет вынуждено обновиться и
		 * перечитать все сообщения с сервера.
		 * MessageReceiver умеет принимать следующие действия:
		 * Take Friend List - обновление списка чатов
		 * Check Update - проверка обновления
		 */
		public void onReceive(Context context, Intent intent) {

			Log.i("Broadcast receiver ", "received a message");

            // A broadcast with no action is ignored.
            String action = intent.getAction();

            if (action != null) {
                switch (action) {
                    case "Take Friend List":
                        updateData();
                        break;

                    case "Check Update":
                        Integer version;
                        try {
                            // A missing or non-numeric "version" extra makes valueOf throw. That
                            // case becomes -1, so checkUpdate then sends no app_code.
                            version = Integer.valueOf(intent.getStringExtra("version"));
                        } catch (Exception e) {
                            version = -1;
                        }
                        // Update checks triggered by a broadcast pass false, so they show a dialog
                        // only when an update exists.
                        checkUpdate(false, version);
                        break;

                }
            }

		}

	}

    /**
     * Список различного рода сообщений
     */
    private class FriendListAdapter extends BaseAdapter {
        /**
         * Inflates rows from the activity's context.
         */
        private LayoutInflater mInflater;
        /**
         * Replaced as a whole by setChatList and never modified in place. Positions from the list
         * map directly to indices in this array.
         */
        private Message[] chats = null;

        private void setChatList(Message[] chats) {
            this.chats = chats;
        }

        private FriendListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        public int getCount() {
            // The adapter is only attached after updateData sets a non-empty array, so the count
            // is read from a filled array.
            return chats.length;
        }

        public Message getItem(int position) {
            return chats[position];
        }

        public long getItemId(int position) {
            // Every row reports id 0. Callers such as onListItemClick use the position instead of
            // the id.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // создаем переменную-холдер
            ViewHolder holder;
            // The usual holder pattern: the view lookups run only when a row is first inflated and
            // are reused through the tag for recycled rows.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.friend_list_screen, null);
                // находим и заполняем данными TextView
                holder = new ViewHolder();
                holder.from = convertView.findViewById(R.id.from);
                holder.message = convertView.findViewById(R.id.message);
                holder.date = convertView.findViewById(R.id.date);
                holder.contactPhoto = convertView.findViewById(R.id.contactPhoto);

                // кэшируем выбранные ссылки
                convertView.setTag(holder);
            } else {
                // если все ок, получаем закешированную ссылку с помощью getTag();
                holder = (ViewHolder) convertView.getTag();
            }

            // заполняем данные
            Message msg = chats[position];

            // The row's name and photo come from the stored contact matching the chat's other
            // user, looked up each time the row is drawn.
            Contact contact = localstoragehandler.fetchOneContactFromDataBase(msg.getChatUserFromChatId());
            holder.from.setText(contact.name);

            // Unread chats, where read is 0, get a bold 16 sp name. Read chats get normal 14 sp,
            // and recycled views are always reset explicitly.
            if (msg.read == 0) {
                holder.from.setTypeface(null, Typeface.BOLD);
                holder.from.setTextSize(16);
            } else {
                holder.from.setTypeface(null, Typeface.NORMAL);
                holder.from.setTextSize(14);
            }

            if (msg.message != null && msg.message.length() > 0) {
                // есть сообщение
                holder.message.setText(msg.message);
            } else if (msg.url != null && msg.url.length() > 0) {
                // есть файл
                switch (msg.message_type) {
                    case "image":
                        holder.message.setText("Изображение");
                        break;

                    case "audio":
                        holder.message.setText("Аудиофайл");
                        break;

                    default:
                        holder.message.setText("Сообщение");
                        break;
                }

            } else {
                // непонятно что
                holder.message.setText("");
            }

            holder.date.setText(MyUtils.dateToDateAgo(msg.created_at));
            // Chats whose hidden flag equals 1 get a grey name. All others get dark text.
            holder.from.setTextColor(Color.parseColor(msg.hidden == 1 ? "#999999" : "#232323"));

            // The rounded contact photo is drawn into the row's image view with a corner value of
            // 5.
            MyUtils.setContactRoundedImage(contact.photoUri, holder.contactPhoto, 5);

            return convertView;
        }

        class ViewHolder {
            TextView from;
            TextView message;
            TextView date;
            ImageView contactPhoto;
        }
    }

    /*
       обновление приложения
     */
    void OpenNewVersion(String location) {
        // ACTION_VIEW with the APK MIME type asks the system installer to open the downloaded
        // file. NEW_TASK starts it as a separate task.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(location)),"application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Downloads the APK from apkDownloadUrl, writes it to a share file named after the URL,
     * verifies its MD5 and, on a match, opens it for installation. It must run only after
     * checkUpdate has filled the static URL, size and MD5.
     */
    class DownloadNewVersion extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is indeterminate and cannot be dismissed by the user until the first
            // progress value arrives.
            bar = new ProgressDialog(FriendList.this);
            bar.setCancelable(false);
            bar.setMessage("Идет загрузка...");
            bar.setIndeterminate(true);
            bar.setCanceledOnTouchOutside(false);
            bar.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // The first progress value switches the dialog to a 0 to 100 scale.
            bar.setIndeterminate(false);
            bar.setMax(100);
            bar.setProgress(progress[0]);
            String msg;
            // Any value above 99 shows the finishing text instead of a percentage. Values above
            // 100 can occur when more bytes arrive than the size the server announced.
            if (progress[0] > 99){
                msg = "Завершение... ";
            } else {
                msg = "Загрузка... " + progress[0] + "%";
            }
            bar.setMessage(msg);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            bar.dismiss();
            // A false result means doInBackground threw an exception, and only a toast is shown.
            if (result){
                MyUtils.toast(FriendList.this, "Загрузка завершена.");

                // On success doInBackground set the absolute path, so the file is hashed from disk
                // before it is opened.
                if (apkDownloadFile != null) {

                    Boolean error = true;

                    // проверка MD5 хэшей
                    try {
                        FileInputStream fis = new FileInputStream(new File(apkDownloadFile));
                        // The hash is computed over the whole file stream and then converted to
                        // hex.
                        String fileMD5 = MyUtils.convertBytesToHex(DigestUtils.md5(fis));
                        fis.close();

                        // The server's MD5 is uppercased before the comparison. A mismatch or any
                        // exception leaves error true and shows the checksum dialog instead of the
                        // installer.
                        if (fileMD5.equals(MyUtils.stringToUpper(apkDownloadMD5Sum))) {
                            error = false;
                            // успешно скачали
                            OpenNewVersion(apkDownloadFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (error) {

                        // выводим сообщение об ошибке скачки файла
                        MyUtils.createDialog(FriendList.this, "Контрольные суммы не совпадают или их не удалось вычислить. Повторите загрузку еще раз.", "Ошибка", null).show();
                    }
                }
            } else {
                MyUtils.toast(FriendList.this, "Произошла ошибка во время загрузки файла. Повторите загрузку еще раз.");
            }
        }

        @Override
        protected Boolean doInBackground(String... args) {
            try {
                // Both timeouts are 30 seconds and redirects are followed. An exception anywhere
                // below returns false and clears apkDownloadFile.
                URL url = new URL(apkDownloadUrl);
                HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setConnectTimeout(30000);
                c.setReadTimeout(30000);
                c.setInstanceFollowRedirects(true);

                // download the file
                File outputFile = MyUtils.getShareFile(MyUtils.getFileName(apkDownloadUrl));
                // A file left from an earlier download is deleted first, so the new data is not
                // mixed with it.
                if (outputFile.exists()) {
                    outputFile.delete();
                }

                FileOutputStream fos = new FileOutputStream(outputFile);
                InputStream is = c.getInputStream();

                // размер файла берём из данных об обновлении
                int total_size = apkSize;
                // The count of bytes written so far is the numerator for the percentage.
                int downloaded = 0;

                byte[] buffer = new byte[1024];
                int len1;

                while ((len1 = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len1);
                    // The percentage multiplies by 100L so the product is a long. For example,
                    // 1,048,576 bytes downloaded of 2,097,152 gives 104,857,600 / 2,097,152 = 50,
                    // and files above roughly 21 MB would overflow an int product.
                    downloaded += len1;

                    // публикуем прогресс
                    int per = (int) ((downloaded * 100L) / total_size);
                    publishProgress(per);
                }
                fos.close();
                is.close();

                // The path is recorded only after both streams are closed. onPostExecute reads it
                // back on the UI thread.
                apkDownloadFile = outputFile.getAbsolutePath();

                return true;

            } catch (Exception e) {
                Log.e("update", String.valueOf(e.getMessage()));
                e.printStackTrace();
                // Clearing the path on failure means a stale path from an earlier run is never
                // hashed or installed.
                apkDownloadFile = null;
            }

            return false;

        }
    }
}
