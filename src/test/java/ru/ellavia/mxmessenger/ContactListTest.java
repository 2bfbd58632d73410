/*
 * Robolectric tests for the contacts screen and the add and edit form, driving real activities
 * through menus, list clicks and buttons and checking both the widgets and what
 * LocalStorageHandler holds afterwards. setUp binds MyUtils' shared settings to the test
 * application and sets the own login to "me", which the form later refuses as a contact. The
 * helpers chain screens the way the app does: each one takes the intent the current screen started
 * and builds the next activity from it, so every screen gets the extras its caller really sends.
 * Contacts are also seeded straight into the database, skipping the form's checks.
 */
package ru.ellavia.mxmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;
import ru.ellavia.mxmessenger.types.Message;

@RunWith(RobolectricTestRunner.class)
public class ContactListTest {
    /**
     * Sixteen characters, the key length the form accepts; addRefusesBadInput shows a
     * ten-character key being refused.
     */
    private static final String KEY = "0123456789abcdef";
    /**
     * A second handle on the same app database the activities use, for seeding contacts and
     * checking what the screens saved.
     */
    private LocalStorageHandler db;

    @Before
    public void setUp() {
        // Points MyUtils' static settings at this test's application, so the test and the
        // activities read and write the same preferences.
        MyUtils.restoreSettingsContext(RuntimeEnvironment.getApplication());
        MyUtils.settingsEditor.putString("login", "me").commit();
        db = new LocalStorageHandler(RuntimeEnvironment.getApplication());
    }

    // the contacts screen as FriendList's menu opens it
    private ActivityController<ContactList> openContacts() {
        // Going through FriendList's menu matters: searchNarrowsTheList shows that ContactList
        // built without this intent starts with the search field hidden.
        FriendList friends = Robolectric.buildActivity(FriendList.class).setup().get();
        friends.onMenuItemSelected(0, new RoboMenuItem(R.id.chats_contacts));
        return Robolectric.buildActivity(ContactList.class, shadowOf(friends).getNextStartedActivity()).setup();
    }

    /**
     * Takes the last activity that `from` started, asserts its class, and sets it up from that
     * same intent; a different class fails the assertion.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    private static AddContactActivity openAdd(ContactList list) {
        list.onMenuItemSelected(0, new RoboMenuItem(R.id.contact_list_add_contact));
        return next(list, AddContactActivity.class);
    }

    /**
     * Calls the long-click listener directly with a null view and id 0, so the listener has only
     * the position, counted in the adapter as currently filled.
     */
    private static AddContactActivity longPress(ContactList list, int position) {
        ListView lv = list.getListView();
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, position, 0);
        return next(list, AddContactActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Overwrites all three fields before each click, so one open form can be reused for several
     * attempts in a row.
     */
    private static void save(Activity a, String login, String name, String key) {
        ((EditText) a.findViewById(R.id.activity_add_contact_user_login)).setText(login);
        ((EditText) a.findViewById(R.id.activity_add_contact_user_name)).setText(name);
        ((EditText) a.findViewById(R.id.activity_add_contact_user_key)).setText(key);
        a.findViewById(R.id.activity_add_contact_save).performClick();
    }

    /**
     * Writes with an empty key and no form checks, so seeded contacts need not meet the
     * sixteen-character rule.
     */
    private void addContact(String phone, String name) {
        Contact c = new Contact();
        c.phone = phone;
        c.name = name;
        c.key = "";
        db.addContactToDatabase(c);
    }

    @Test
    public void addedContactIsListedAndOpensItsChat() {
        ActivityController<ContactList> controller = openContacts();
        ContactList list = controller.get();
        // Opened from FriendList with no contacts, both the search field and the status text are
        // visible.
        assertEquals(View.VISIBLE, list.findViewById(R.id.searchContact).getVisibility());
        assertEquals(View.VISIBLE, list.findViewById(R.id.contacts_loading).getVisibility());

        AddContactActivity add = openAdd(list);
        save(add, "bob", "Боб", KEY);
        assertTrue(add.isFinishing());
        // Saving a new contact also makes existsMessagesByFrom true for bob, although nothing was
        // sent.
        assertTrue(db.existsMessagesByFrom("bob"));

        // The new row appears only after the same activity is paused and resumed, so the adapter
        // is read after resume.
        controller.pause().resume();
        ListView lv = list.getListView();
        assertEquals(1, lv.getAdapter().getCount());
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("Боб", ((TextView) row.findViewById(R.id.contactName)).getText().toString());
        assertEquals("bob", ((TextView) row.findViewById(R.id.contactPhone)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.contactAppIcon).getVisibility());

        // A plain click opens Messaging and passes the contact's login, not its display name, as
        // the "from" extra.
        lv.performItemClick(row, 0, 0);
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(Messaging.class.getName(), chat.getComponent().getClassName());
        assertEquals("bob", chat.getStringExtra("from"));
    }

    @Test
    public void addRefusesBadInput() {
        // ann exists beforehand so that a duplicate login can be tried.
        addContact("ann", "Анна");
        AddContactActivity add = openAdd(openContacts().get());
        // Four refused saves follow, each checked by its toast: empty login, a ten-character key,
        // ann's existing login and "me", the own login from setUp.
        save(add, "", "Боб", KEY);
        assertEquals("Не указан логин.", ShadowToast.getTextOfLatestToast());
        save(add, "bob", "Боб", "0123456789");
        assertEquals("Ключ должен быть из 16 символов.", ShadowToast.getTextOfLatestToast());
        save(add, "ann", "Боб", KEY);
        assertEquals("Контакт с таким логином уже существует.", ShadowToast.getTextOfLatestToast());
        save(add, "me", "Боб", KEY);
        assertEquals("Это ваш логин.", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        // None of the refused attempts wrote bob or overwrote ann's name.
        assertFalse(db.contactExistsInDataBase("bob"));
        assertEquals("Анна", db.getContactName("ann"));

        // no key is allowed, no name becomes the login
        save(add, "bob", "", "");
        assertTrue(add.isFinishing());
        assertEquals("bob", db.getContactName("bob"));
    }

    @Test
    public void searchNarrowsTheList() {
        // The digits-only login lets the search be checked against logins as well as names.
        addContact("bob", "Боб");
        addContact("ann", "Анна");
        addContact("79001234567", "Иван");
        ContactList list = openContacts().get();
        ListView lv = list.getListView();
        EditText search = list.findViewById(R.id.searchContact);
        assertEquals(3, lv.getAdapter().getCount());

        // Matching ignores case and looks for substrings: lowercase "анн" matches the name "Анна",
        // and "9001" below matches inside the login 79001234567.
        search.setText("анн");
        assertEquals(1, lv.getAdapter().getCount());
        assertEquals("ann", ((Contact) lv.getAdapter().getItem(0)).phone);
        search.setText("9001");
        assertEquals("79001234567", ((Contact) lv.getAdapter().getItem(0)).phone);
        search.setText("zzz");
        assertEquals(0, lv.getAdapter().getCount());
        // With no match the list is empty and the status view now shows the not-found text.
        assertEquals("Контакты не найдены", text(list, R.id.contacts_loading));
        search.setText("");
        assertEquals(3, lv.getAdapter().getCount());

        // without "find" the field waits for the menu item
        ContactList plain = Robolectric.buildActivity(ContactList.class).setup().get();
        assertEquals(View.GONE, plain.findViewById(R.id.searchContact).getVisibility());
        plain.onMenuItemSelected(0, new RoboMenuItem(R.id.contact_list_find));
        assertEquals(View.VISIBLE, plain.findViewById(R.id.searchContact).getVisibility());
    }

    @Test
    public void longPressEditsNameAndKeepsLogin() {
        addContact("bob", "Боб");
        ActivityController<ContactList> controller = openContacts();
        AddContactActivity edit = longPress(controller.get(), 0);
        // The login of the contact being edited is shown but cannot be edited.
        assertFalse(edit.findViewById(R.id.activity_add_contact_user_login).isEnabled());
        assertEquals("bob", text(edit, R.id.activity_add_contact_user_login));

        // Setting eve in the disabled login field changes nothing: the save updates bob's record,
        // and eve is never created.
        save(edit, "eve", "Роберт", KEY);
        assertTrue(edit.isFinishing());
        assertFalse(db.contactExistsInDataBase("eve"));
        // The key was empty when seeded, so this proves the edit saved the new key.
        assertEquals(KEY, db.fetchOneContactFromDataBase("bob").key);

        // As in the add test, the new name shows up only after a pause and resume.
        controller.pause().resume();
        assertEquals("Роберт", ((Contact) controller.get().getListAdapter().getItem(0)).name);
    }

    // deletes bob through the dialog's button; tells whether his messages are left
    private boolean deleteBob(int button, boolean onlyMyContacts) {
        // Set before any screen opens, so the screens read the chosen value.
        MyUtils.settingsEditor.putBoolean("only_my_contact_list", onlyMyContacts).commit();
        addContact("bob", "Боб");
        Message m = new Message();
        m.user_from = "bob";
        m.user_to = "me";
        m.message = "привет";
        m.message_type = "text";
        // One stored message from bob lets the caller tell the two dialog buttons apart by whether
        // it survives.
        db.addSentMessageToDataBase(m);

        // bob is the only contact, so position 0 is his row.
        AddContactActivity edit = longPress(openContacts().get(), 0);
        edit.onMenuItemSelected(0, new RoboMenuItem(R.id.add_contact_delete));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Runs the main looper's queued tasks so the button's work has finished before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(edit.isFinishing());
        assertFalse(db.contactExistsInDataBase("bob"));
        return db.existsMessagesByFrom("bob");
    }

    @Test
    public void deleteAndChatRemovesMessages() {
        // The neutral button removes bob's messages as well as the contact.
        assertFalse(deleteBob(AlertDialog.BUTTON_NEUTRAL, false));
        // also when only the contacts' messages are read
        assertFalse(deleteBob(AlertDialog.BUTTON_NEUTRAL, true));
    }

    @Test
    public void deleteKeepsMessages() {
        // The positive button removes only the contact; bob's message stays.
        assertTrue(deleteBob(AlertDialog.BUTTON_POSITIVE, false));
    }

    private static void scan(AddContactActivity a, String contents) {
        // Hands the form a scan result as if the scanner had returned it; the text is lines of
        // "field: value".
        a.onActivityResult(0x0000c0de, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", contents));
    }

    @Test
    public void scannedQrFillsFields() {
        ContactList list = openContacts().get();
        AddContactActivity add = openAdd(list);
        // Each of the three lines fills its own field: name, login and key.
        scan(add, "name: Боб\nlogin: bob\nkey: " + KEY);
        assertEquals("Боб", text(add, R.id.activity_add_contact_user_name));
        assertEquals("bob", text(add, R.id.activity_add_contact_user_login));
        assertEquals(KEY, text(add, R.id.activity_add_contact_user_key));

        // in edit mode a code of another login is refused
        addContact("ann", "Анна");
        // The form above was never saved, so only ann is in the database and updateData puts her
        // at position 0.
        list.updateData();
        AddContactActivity edit = longPress(list, 0);
        scan(edit, "name: Боб\nlogin: bob\nkey: " + KEY);
        // In edit mode a code whose login differs from the edited one is refused with a toast, and
        // ann's name stays in the field.
        assertEquals("Сканируемый код не подходит для данного логина", ShadowToast.getTextOfLatestToast());
        assertEquals("Анна", text(edit, R.id.activity_add_contact_user_name));
    }
}
