/*
 * Lets the user view and edit the messenger's stored preferences, read from MyUtils.settings and
 * written through its editor. loadSettings fills the form and renders a QR code of the name, login
 * and key on a background thread. saveSettings writes the form back only when the key passes
 * MyUtils.isValidKey. The activity binds to IMService on every resume and unbinds on every pause,
 * and imService stays null until the connection callback runs. A reset button that needs repeated
 * presses, the options menu and two click handlers cover settings reset, full reset, log sharing,
 * import, export, QR sharing and the app permission screen.
 */
package ru.ellavia.mxmessenger;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.interfaces.IAppManager;
import ru.ellavia.mxmessenger.services.IMService;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;

public class Settings extends Activity {

	private EditText controlPhone, wordFullReset, userLogin, lockCode, userName, userKey;
	private Button resetButton, saveButton;
	private CheckBox debugSwitch, onlyMyContactListSwitch;
	private IAppManager imService = null;
	/**
	 * imService holds the bound service between onServiceConnected and onServiceDisconnected and
	 * is null the rest of the time.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			imService = ((IMService.IMBinder) service).getService();
		}
		public void onServiceDisconnected(ComponentName className) {
			imService = null;
		}
	};
	/**
	 * Counts the presses left before the reset runs: starting at 4, three presses count down to 1
	 * and the fourth press performs the reset.
	 */
	private int clickCount = 4;
	/**
	 * Holds the last countdown toast, which is cancelled before the next one is shown so the
	 * messages do not queue up.
	 */
	private Toast previosToast = null;
	private LocalStorageHandler localstoragehandler;
	private ImageView keyQRCode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_screen);

		setTitle("Настройки");
		MyUtils.updateActionBar(this);
		localstoragehandler = new LocalStorageHandler(this);


		debugSwitch = (CheckBox) findViewById(R.id.settings_debug);
		onlyMyContactListSwitch = (CheckBox) findViewById(R.id.settings_only_my_contact_list);

		resetButton = (Button) findViewById(R.id.settings_reset_button);
		saveButton = (Button) findViewById(R.id.settings_save);

		userLogin = (EditText) findViewById(R.id.settings_user_login);
		keyQRCode = (ImageView)findViewById(R.id.keyQRCode);
		userKey = (EditText) findViewById(R.id.settings_user_key);
		userName = (EditText) findViewById(R.id.settings_user_name);
		lockCode = (EditText) findViewById(R.id.settings_lock_code);
		controlPhone = (EditText) findViewById(R.id.settings_control_phone);
		wordFullReset = (EditText) findViewById(R.id.settings_word_full_reset);


		loadSettings();

		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				saveSettings();
			}
		});

		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (previosToast != null) {
					previosToast.cancel();
				}
				// Each press before the last decrements the count and shows how many remain,
				// adding a plural suffix while more than one is left; for example, the first press
				// leaves 3.
				if (clickCount > 1) {
					clickCount--;
					previosToast = MyUtils.toast(Settings.this,String.format(
									"Нажмите еще %d раз" + (clickCount > 1 ? "а" : ""), clickCount));
				} else {

					try {
						// The service is stopped only if the binding is live, because the callback
						// may not have run yet.
						if (imService != null) imService.exit();
						// The login is read before the clear, so it is the only preference that
						// survives the reset.
						String login = MyUtils.settings.getString("login", "");

						MyUtils.settingsEditor.clear();
						MyUtils.settingsEditor.putString("login", login);
						MyUtils.settingsEditor.commit();

						try {
						// A failure while cleaning the cache is logged and does not stop the
						// reset.
						MyUtils.deleteAllFiles(getCacheDir());
						}catch (Exception e){
							e.printStackTrace();
						}

						String text = "Все настройки сброшены.";

						MyUtils.createDialog(Settings.this,text, null, null, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The full_reset flag is written after the clear, once the user
								// confirms the dialog. Login then starts as a new task and the old
								// task is cleared.
								MyUtils.settingsEditor.putBoolean("full_reset",true);
								MyUtils.settingsEditor.commit();

								dialog.cancel();
								Settings.this.finish();
								Intent i = new Intent(Settings.this,
										Login.class);
								i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
										| Intent.FLAG_ACTIVITY_CLEAR_TASK);
								Settings.this.startActivity(i);
							}
						}).show();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});

	}

	private void generateQRCode(){
		// The Handler is created on the calling thread, which is the UI thread for every caller
		// here, so the finished bitmap is applied on that thread.
		final Handler handler = new Handler();
		// The old image is cleared first so a stale code is not shown while the new one is
		// rendered.
		keyQRCode.setImageBitmap(null);
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The 200-pixel code is rendered off the UI thread, and the result is posted back
				// after a 100 ms delay.
				final Bitmap bitmap = MyUtils.textToQRCode(getQRCodeText(),200);
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						keyQRCode.setImageBitmap(bitmap);
					}
				},100);
			}
		});
		thread.start();
	}

	private String getQRCodeText(){
		// The fields come from the saved preferences, not the form, so unsaved edits do not appear
		// in the code.
		String key = String.format("name: %s\nlogin: %s\nkey: %s",MyUtils.settings.getString("name",""),MyUtils.settings.getString("login",""),MyUtils.settings.getString("key",""));
		return key;
	}

	private void loadSettings() {
		debugSwitch.setChecked(MyUtils.settings.getBoolean("debug", false));
		onlyMyContactListSwitch.setChecked(MyUtils.settings.getBoolean("only_my_contact_list", false));

		userKey.setText(MyUtils.settings.getString("key", ""));
		userName.setText(MyUtils.settings.getString("name", ""));
		userLogin.setText(MyUtils.settings.getString("login", ""));
		lockCode.setText(MyUtils.settings.getString("lock_code",""));
		controlPhone.setText(MyUtils.settings.getString("control_phone",""));
		wordFullReset.setText(MyUtils.settings.getString("word_full_reset",""));

		generateQRCode();

	}

	/**
	 * Writes every form value except login in one commit, but only when the key is accepted.
	 * Otherwise nothing is stored and a toast says the key must be 16 characters.
	 */
	private void saveSettings() {
		//Матчим данные

		String key = userKey.getText().toString();

		if(MyUtils.isValidKey(key)) {
			MyUtils.settingsEditor.putBoolean("debug", debugSwitch.isChecked());
			MyUtils.settingsEditor.putBoolean("only_my_contact_list", onlyMyContactListSwitch.isChecked());

			MyUtils.settingsEditor.putString("name", userName.getText().toString());
			MyUtils.settingsEditor.putString("lock_code", lockCode.getText().toString());
			MyUtils.settingsEditor.putString("control_phone", controlPhone.getText().toString());
			MyUtils.settingsEditor.putString("word_full_reset", wordFullReset.getText().toString());

			MyUtils.settingsEditor.putString("key", key);
			MyUtils.settingsEditor.commit();

			MyUtils.setDebugToFile();

			MyUtils.toast(Settings.this, "Настройки успешно сохранены");

			Intent i;
			// These action strings must match the actions that receivers filter on for the
			// broadcasts to reach them.
			i = new Intent("Take Friend List");
			sendBroadcast(i);
			i = new Intent("Take Message List");
			sendBroadcast(i);

			//Обновляем QR-code :)
			generateQRCode();
		}else{
			MyUtils.toast(Settings.this, "Ключ должен быть из 16 символов");
		}
	}

	@Override
	protected void onPause() {
		// Unbinding here pairs with the bind in onResume, so each visit holds exactly one binding.
		unbindService(mConnection);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MyUtils.restoreSettingsContext(Settings.this);
		// BIND_AUTO_CREATE creates the service if it is not running; imService is set later, in
		// the connection callback.
		bindService(new Intent(Settings.this, IMService.class), mConnection, Context.BIND_AUTO_CREATE);
		Log.i("settings list", "restore");

		IntentFilter intFilter = new IntentFilter();
		intFilter.addAction("Take LOGOUT");
	}

	public void onShareQRCodeClick(View view){

		MyUtils.createDialog(this, "Это небезопасно! Вы уверены?!", "Поделиться QR-кодом", "Нет", null, "Да, поделиться", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String filename = MyUtils.getShareFileName(null);
					// The code is rebuilt from the stored preferences, saved to the cache under
					// the generated file name and then shared. Any failure is only logged, and the
					// dialog still closes.
					final Bitmap bitmap = MyUtils.textToQRCode(getQRCodeText(), 200);
					MyUtils.saveBitmapToCache(bitmap, filename);

					MyUtils.shareImage(filename,Settings.this);
				}catch (Exception e){
					e.printStackTrace();
				}
				dialog.cancel();
			}
		}).show();

	}
	public void OnPermissionClick(View view){
		Intent intent = new Intent();
		intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
		// A package: URI selects this app's details screen in the system settings.
		Uri uri = Uri.fromParts("package", getPackageName(), null);
		intent.setData(uri);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The superclass result is returned unchanged after this menu's items are added.
		boolean result = super.onCreateOptionsMenu(menu);

		getMenuInflater().inflate(R.menu.settings, menu);

		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch(item.getItemId()){
			case R.id.settings_full_reset:{
				MyUtils.createDialog(Settings.this, "Вы действительно хотите сбросить все настройки?\n\nПроцесс нельзя будет остановить. После удаления всех данных приложение будет закрыто.", "Сброс настроек", null, null, "Да", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// fullReset runs as soon as the user confirms, and the activity then
						// closes.
						MyUtils.fullReset(true);
						dialog.dismiss();
						Settings.this.finish();
					}
				}).show();
				break;
			}
			case R.id.settings_share_error_log:{
				String filename = MyUtils.getLogFileName();

				// Sharing is offered only when the log file exists; otherwise the toast tells the
				// user to turn on debug mode.
				if(MyUtils.fileExists(filename)) {
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filename));
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Лог файл Mx Messenger");
					sendIntent.putExtra(Intent.EXTRA_TEXT,MyUtils.getAboutText());
					startActivity(Intent.createChooser(sendIntent, "Mx Messenger"));
				} else {
					MyUtils.toast(this, "Файл лога ошибок отсутствует. Включите режим отладки.");
				}
				break;
			}
			case R.id.settings_import:{
				// The && short-circuits, so preferences are loaded only after the local storage
				// import succeeds. On success the form is refilled and the cache is emptied.
				if(localstoragehandler.importFromFile() && MyUtils.loadSharedPreferencesFromFile()) {
					loadSettings();
					try {
						MyUtils.deleteAllFiles(MyUtils.getCacheDir());
					}catch (Exception e){
						e.printStackTrace();
					}

					MyUtils.toast(this, "Импорт завершен.");

				} else {
					MyUtils.toast(this, "При импорте произошла ошибка. Возможно, вы не делали выгрузку данных.");
				}
				break;
			}
			case R.id.settings_export:{
				// Export follows the same order: preferences are written only if the local storage
				// export succeeded first.
				if(localstoragehandler.exportToFile() && MyUtils.saveSharedPreferencesToFile()) {
					MyUtils.toast(this, "Экспорт завершен.");
				} else {
					MyUtils.toast(this, "При экспорте произошла ошибка. Возможно, нет прав на запись файлов или недостаточно места.");
				}
				break;
			}
			default:
				return super.onMenuItemSelected(featureId, item);
		}
		return true;
	}
}
