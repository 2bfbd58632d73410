/*
 * Lets the user add a new contact or edit a stored one. onCreate picks the mode from the "contact"
 * extra, then loads or creates the Contact and fills the three fields. It also sets up a QR scan
 * button and a save button. A scan result arrives in onActivityResult, which copies "name: value"
 * pairs into the fields. Save checks the input, writes the contact through LocalStorageHandler
 * and, if there are no messages from that login yet, queues a notice message.
 */
package ru.ellavia.mxmessenger;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;
import ru.ellavia.mxmessenger.types.Message;

public class AddContactActivity extends Activity {
	/**
	 * True only when a non-empty "contact" extra was passed. It locks the login field, checks
	 * scanned logins, skips the duplicate check and shows the delete menu item.
	 */
	private Boolean editMode = false;
	private Contact contact;
	private EditText userLogin, userKey, userName;
	private Button save_user, scan_qr_code;
	private LocalStorageHandler localstoragehandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_contact);
		localstoragehandler = new LocalStorageHandler(this);

		Bundle extras = getIntent().getExtras();
		// A missing key reads as "" because of the default, so it counts as add mode, the same as
		// an empty value.
		if (extras != null && extras.getString("contact", "").length() > 0) {
			// The stored contact for that login is loaded, and both save and delete act on it.
			contact = localstoragehandler.fetchOneContactFromDataBase(extras.getString("contact"));
			editMode = true;
		} else {
			editMode = false;
		}
		if (!editMode) {
			contact = new Contact();
		}
		setTitle(editMode ? "Редактирование" : "Добавление контакта");
		MyUtils.updateActionBar(this);
		MyUtils.restoreSettingsContext(this);

		userKey = (EditText) findViewById(R.id.activity_add_contact_user_key);
		userLogin = (EditText) findViewById(R.id.activity_add_contact_user_login);
		userName = (EditText) findViewById(R.id.activity_add_contact_user_name);
		userKey.setText(contact.key);
		userLogin.setText(contact.phone);
		userName.setText(contact.name);
		// The login is the key for lookup, duplicate checks and deletion, so it cannot change
		// while editing.
		userLogin.setEnabled(!editMode);
		
		save_user = (Button) findViewById(R.id.activity_add_contact_save);
		scan_qr_code = (Button) findViewById(R.id.activity_add_contact_scan_qr_code);
		scan_qr_code.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentIntegrator integrator = new IntentIntegrator(AddContactActivity.this);
				// The scan result comes back asynchronously through onActivityResult.
				integrator.initiateScan();
			}
		});
		save_user.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The fields are copied into the shared contact before the checks, so a failed
				// check still leaves the edits on the object. In edit mode the phone stays as
				// loaded.
				contact.key = userKey.getText().toString();
				if (!editMode) {
					contact.phone = userLogin.getText().toString();
				}
				contact.name = userName.getText().toString();
				
				// Checks run in order and the first failure shows a toast, leaving the screen
				// open: empty login, non-empty invalid key (an empty key passes), duplicate login
				// (add mode only), and the user's own login from settings.
				if (contact.phone.length() == 0) {
					MyUtils.toast(AddContactActivity.this, "Не указан логин.");
				} else if (contact.key.length() > 0 && !MyUtils.isValidKey(contact.key)) {
					MyUtils.toast(AddContactActivity.this, "Ключ должен быть из 16 символов.");
				} else if (!editMode && localstoragehandler.contactExistsInDataBase(contact.phone)) {
					MyUtils.toast(AddContactActivity.this, "Контакт с таким логином уже существует.");
				} else if (contact.phone.equals(MyUtils.settings.getString("login", "---error---"))) {
					MyUtils.toast(AddContactActivity.this, "Это ваш логин.");
				} else {
					// A blank name falls back to the login, so login "bob" with no name is saved
					// as name "bob".
					if (contact.name.length() == 0) {
						contact.name = contact.phone;
					}
					localstoragehandler.addContactToDatabase(contact);
					// The notice is stored only when no messages from this login exist yet. It
					// goes into the sent-messages store with status "not sent".
					if (!localstoragehandler.existsMessagesByFrom(contact.phone)) {
						Message _msg = new Message();
						_msg.message = String.format("%s добавил вас в свой список контактов", MyUtils.settings.getString("login", ""));
						_msg.user_from = MyUtils.settings.getString("login", "");
						_msg.user_to = contact.phone;
						_msg.message_type = "text";
						_msg.message_status = "not sent";
						_msg.simple = 1;
						localstoragehandler.addSentMessageToDataBase(_msg);
					}
					
					AddContactActivity.this.finish();
				}
			}
		});
	}

	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			Log.d("qr code scan result", scanResult.toString());
			// handle scan result
			String contents = scanResult.getContents();
			if (contents != null) {
				// Each match is a word, a colon and a space, then the rest of that line, because
				// "." stops at a newline. For example, "login: bob\nkey: abc" gives login→bob and
				// key→abc. A repeated key keeps the last value.
				String patternString = "(\\w+): (.*)";
				Pattern pattern = Pattern.compile(patternString);
				Matcher matcher = pattern.matcher(contents);
				HashMap<String, String> params = new HashMap<String, String>();
				while (matcher.find()) {
					params.put(matcher.group(1), matcher.group(2));
				}
				// In edit mode the code must name the same login. A code with no login gives null,
				// which fails equals, so it is rejected.
				if (editMode && !contact.phone.equals(params.get("login"))) {
					MyUtils.toast(AddContactActivity.this, "Сканируемый код не подходит для данного логина");
				} else {
					if (params.containsKey("name")) {
						userName.setText(params.get("name"));
					}
					if (!editMode && params.containsKey("login")) {
						userLogin.setText(params.get("login"));
					}
					if (params.containsKey("key")) {
						userKey.setText(params.get("key"));
					}
				}
			} else {
				// Reached when the scan returned no contents.
				MyUtils.toast(AddContactActivity.this, "Некорректный формат данных");
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.add_contact, menu);
		MenuItem deleteItem = menu.findItem(R.id.add_contact_delete);
		// Deleting only makes sense for an existing contact.
		deleteItem.setVisible(editMode);
		return result;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case R.id.add_contact_delete:
			// Offers two confirmations, one deleting just the contact and one also deleting the
			// chat. The cancel button has no listener.
			MyUtils.createDialog(
					this,
					String.format("Удалить контакт '%s'?", contact.name),
					"Удаление",
					"Отмена",
					null,
					"Да",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							localstoragehandler.deleteContactFromDataBase(contact.phone);
							dialog.cancel();
							AddContactActivity.this.finish();
						}
					}, "Да, и диалог", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							localstoragehandler.deleteChat(contact.phone);
							localstoragehandler.deleteContactFromDataBase(contact.phone);
							dialog.cancel();
							AddContactActivity.this.finish();
						}
					}).show();
			break;
		}
		// Every item, including delete, also goes to the superclass handler.
		return super.onMenuItemSelected(featureId, item);
	}
}
