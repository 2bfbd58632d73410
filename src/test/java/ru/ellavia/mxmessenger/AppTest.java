/*
 * Robolectric tests that drive the app's screens through their real layouts, menus and dialogs.
 * They cover login and unlocking, settings and reset, the main tabs, chat paging, deleting,
 * copying and voice recording, and a full reset. setUp binds MyUtils' static settings to the test
 * application. storeMessages seeds a chat with a friend, and openChat waits until the chat's
 * adapter is set. Dialog clicks and service binding are followed by idling the main looper, so
 * callbacks the app posted run before the assertions.
 */
package ru.ellavia.mxmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ellavia.mxmessenger.Wait.waitFor;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.services.IMService;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;
import ru.ellavia.mxmessenger.types.Message;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * ME plays the logged-in user and FRIEND the chat partner in the stored messages.
     */
    private static final String ME = "79160000000";
    private static final String FRIEND = "79167654321";
    private Application app;

    /** Records what the app posts: the stock WebView shadow drops postUrl. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        String postedUrl;
        byte[] postedData;
        @Implementation
        protected void postUrl(String url, byte[] postData) {
            postedUrl = url;
            postedData = postData;
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test starts with MyUtils' static settings read from this application's preferences.
        MyUtils.restoreSettingsContext(app);
    }

    private static void clickPositive(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted to the main looper, so its effects are visible to
        // the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Settings binds to IMService: the binding hands out the service's own binder
    private Settings openSettings() {
        IMService service = Robolectric.buildService(IMService.class).create().get();
        // Registers the service's own binder for bindService on IMService, so Settings receives a
        // real IMBinder when it binds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), service.onBind(null));
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Idling delivers the queued connection callback before the test uses the screen.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    @Test
    public void loginShowsFieldsAndMasksNumber() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        EditText user = login.findViewById(R.id.userName);
        assertEquals(View.VISIBLE, login.findViewById(R.id.password).getVisibility());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login).getVisibility());
        assertEquals(MyUtils.getApiUrl(), ((EditText) login.findViewById(R.id.login_server)).getText().toString());
        assertTrue(MyUtils.getApiUrl().startsWith("https://"));
        // Digits are appended one by one so the field's formatting runs on each character. Ten
        // digits come out as the masked number, and getCleanLogin turns it back into the digits
        // with a leading 7.
        for (char c : "9161234567".toCharArray()) user.append(String.valueOf(c));
        assertEquals("+7 (916) 123-45-67", user.getText().toString());
        assertEquals("79161234567", login.getCleanLogin());
    }

    @Test
    public void lockCodeUnlocksLogin() {
        // A stored lock code makes Login show a code dialog on start. Entering the same code and
        // confirming unlocks the app.
        MyUtils.settingsEditor.putString("lock_code", "2468").commit();
        Robolectric.buildActivity(Login.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        ((EditText) shadowOf(dialog).getView()).setText("2468");
        clickPositive(dialog);
        assertEquals("Приложение разблокировано.", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void settingsSavesOnlySixteenCharKey() {
        Settings settings = openSettings();
        EditText key = settings.findViewById(R.id.settings_user_key);
        // A key of exactly 16 characters is saved. The 10-character key below is rejected with a
        // toast, and the stored key stays the earlier one.
        key.setText("0123456789abcdef");
        settings.findViewById(R.id.settings_save).performClick();
        assertEquals("0123456789abcdef", MyUtils.settings.getString("key", ""));
        assertEquals("Настройки успешно сохранены", ShadowToast.getTextOfLatestToast());

        key.setText("0123456789");
        settings.findViewById(R.id.settings_save).performClick();
        assertEquals("Ключ должен быть из 16 символов", ShadowToast.getTextOfLatestToast());
        assertEquals("0123456789abcdef", MyUtils.settings.getString("key", ""));
    }

    @Test
    public void fourPressesResetBeforeServiceConnects() {
        // The service cannot be bound, so the reset presses run without a connected service.
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, IMService.class));
        MyUtils.settingsEditor.putString("login", ME).putString("lock_code", "1234").commit();
        Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
        // Four presses reset the settings: lock_code is removed while login is kept.
        for (int i = 0; i < 4; i++) settings.findViewById(R.id.settings_reset_button).performClick();
        assertFalse(MyUtils.settings.contains("lock_code"));
        assertEquals(ME, MyUtils.settings.getString("login", ""));
        assertEquals("Все настройки сброшены.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Created and resumed but not made visible: the window would then ask the current tab's activity
    // for the options menu, and Robolectric's TabHost starts no tab activities.
    private static MainActivity openMain() {
        // Goes through create, start, postCreate and resume but stops short of making the activity
        // visible.
        return Robolectric.buildActivity(MainActivity.class).create().start().postCreate(null).resume().get();
    }

    private static ShadowTabHost.ShadowTabSpec tab(MainActivity main, String tag) {
        // Extracts the shadow of the tab spec with that tag, which exposes its label and content
        // intent.
        return Shadow.extract(shadowOf(main.getTabHost()).getSpecByTag(tag));
    }

    @Test
    public void mainShowsTabsAndAsksPermissionsAfterTips() {
        MainActivity main = openMain();
        assertEquals("Диалоги", tab(main, "dialogs").getIndicatorLabel());
        assertEquals("Сервисы", tab(main, "services").getIndicatorLabel());
        assertEquals(FriendList.class.getName(), tab(main, "dialogs").getContentAsIntent().getComponent().getClassName());

        // Confirming the tips dialog requests permissions with MainActivity's request code and
        // stores show_tips_permission_2 as false.
        clickPositive(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(MainActivity.REQUEST_CODE_PERMISSION_ALL, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(MyUtils.settings.getBoolean("show_tips_permission_2", true));
        // the tips are shown once
        ShadowAlertDialog.reset();
        // Once the flag is false, a second MainActivity shows no dialog, so the latest dialog
        // stays null after the reset.
        openMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void notificationTapOpensItsChatThroughTheDialogsTab() {
        // A "from" extra is what a notification tap delivers to MainActivity.
        Intent fromNotification = new Intent(app, MainActivity.class).putExtra("from", FRIEND);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromNotification).create().get();
        Intent dialogs = tab(main, "dialogs").getContentAsIntent();
        FriendList list = Robolectric.buildActivity(FriendList.class, dialogs).setup().get();
        // The test expects FriendList, started from the dialogs tab's intent, to open Messaging
        // for that sender within 200 ms of idle time.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
        Intent chat = shadowOf(list).getNextStartedActivity();
        assertEquals(Messaging.class.getName(), chat.getComponent().getClassName());
        assertEquals(FRIEND, chat.getStringExtra("from"));
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void servicesTabPostsLoginData() {
        MyUtils.settingsEditor.putString("login", ME).putString("password", "secret").commit();
        Intent services = tab(openMain(), "services").getContentAsIntent();
        MyWeb web = Robolectric.buildActivity(MyWeb.class, services).setup().get();
        // The services tab's WebView is expected to post the stored login and password as its form
        // body.
        PostingWebView shadow = Shadow.extract(web.findViewById(R.id.webView));
        assertEquals("https://services.example/service/index", shadow.postedUrl);
        String body = new String(shadow.postedData, StandardCharsets.UTF_8);
        assertTrue(body, body.contains("login=" + ME));
        assertTrue(body, body.contains("password=secret"));

        // the home item only with a home page
        RoboMenu menu = new RoboMenu(web);
        // The page opened from the tab offers the home item; a page opened with an explicit "url"
        // extra lacks it but keeps reload.
        web.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.service_list_goto_index));
        MyWeb page = Robolectric.buildActivity(MyWeb.class, new Intent(app, MyWeb.class).putExtra("url", "https://services.example/")).setup().get();
        menu = new RoboMenu(page);
        page.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.service_list_goto_index));
        assertNotNull(menu.findItem(R.id.service_list_reload));
    }

    // stores count text messages with the friend, server ids 1..count
    private LocalStorageHandler storeMessages(int count) throws Exception {
        MyUtils.settingsEditor.putString("login", ME).commit();
        LocalStorageHandler db = new LocalStorageHandler(app);
        for (int id = 1; id <= count; id++) {
            JSONObject m = new JSONObject();
            m.put("id", id);
            // Even ids are sent by ME, odd ids by FRIEND: id 2 goes from ME to FRIEND, id 3 from
            // FRIEND to ME.
            m.put("user_from", id % 2 == 0 ? ME : FRIEND);
            m.put("user_to", id % 2 == 0 ? FRIEND : ME);
            m.put("message_type", "text");
            m.put("message_status", "delivered");
            m.put("created_at", "2024-01-01 12:00:00");
            m.put("url", "");
            m.put("message", "сообщение " + id);
            // The assertion requires addMessageToDataBase to return the stored id, which here
            // equals the server id.
            assertEquals(id, db.addMessageToDataBase(m));
        }
        return db;
    }

    private Messaging openChat() throws InterruptedException {
        Messaging chat = Robolectric.buildActivity(Messaging.class, new Intent(app, Messaging.class).putExtra("from", FRIEND)).setup().get();
        // The chat's list is filled asynchronously, so the test waits until the adapter exists.
        waitFor(() -> chat.list.getAdapter() != null);
        return chat;
    }

    private static RoboMenuItem contextItem(int id, int position) {
        // Only the position matters here; the view is null and the id is 0.
        AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(null, position, 0);
        // onContextItemSelected reads the row position from getMenuInfo, so this overridden item
        // stands in for a long-pressed row.
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
    }

    private static List<Integer> ids(LocalStorageHandler db) {
        List<Integer> ids = new ArrayList<>();
        // Collects the id of each message the storage returns for the friend, in the order
        // returned.
        for (Message m : db.fetchMessagesFromDataBase(FRIEND, -1)) ids.add(m.id);
        return ids;
    }

    @Test
    public void chatLoadsEarlierMessagesByThirty() throws Exception {
        storeMessages(65);
        Messaging chat = openChat();
        // 65 stored messages: the chat opens with 30, the button adds 30 more for 60, and a second
        // press adds the last 5 for 65.
        assertEquals(30, chat.list.getAdapter().getCount());
        chat.findViewById(R.id.button).performClick();
        assertEquals(60, chat.list.getAdapter().getCount());
        chat.findViewById(R.id.button).performClick();
        assertEquals(65, chat.list.getAdapter().getCount());
    }

    @Test
    public void trashDeletesOnlyCheckedMessages() throws Exception {
        LocalStorageHandler db = storeMessages(5);
        Messaging chat = openChat();
        ListView list = chat.list;
        // hideSelect enters selection mode. The title after the ticks shows 2, so entering
        // selection mode ticks nothing.
        assertTrue(chat.onContextItemSelected(contextItem(R.id.hideSelect, 0)));
        // rows as the list's adapter draws them in selection mode: tick the 2nd and the 4th
        for (int position : new int[]{1, 3}) {
            View row = list.getAdapter().getView(position, null, list);
            row.findViewById(R.id.messageCheckBox).performClick();
        }
        assertEquals("Элем.: 2", chat.getTitle().toString());
        chat.onMenuItemSelected(0, new RoboMenuItem(R.id.messages_trash));
        // Ticking positions 1 and 3 marks ids 2 and 4, so trashing leaves ids 1, 3 and 5.
        assertEquals(List.of(1, 3, 5), ids(db));
        assertEquals(3, list.getAdapter().getCount());
    }

    // unsent messages all have id 0: deleting one keeps the others
    @Test
    public void deletingAnUnsentMessageKeepsTheOthers() throws Exception {
        LocalStorageHandler db = storeMessages(1);
        // Three messages stored as unsent, which the assertion below shows carry id 0.
        for (String text : new String[]{"первое", "второе", "третье"}) {
            Message m = new Message();
            m.user_from = ME;
            m.user_to = FRIEND;
            m.message_type = "text";
            m.message_status = "not sent";
            m.message = text;
            db.addSentMessageToDataBase(m);
        }
        Messaging chat = openChat();
        assertTrue(chat.onContextItemSelected(contextItem(R.id.hide, 1)));
        // Hiding position 1 removes only the first unsent message, even though it shares id 0 with
        // two others.
        assertEquals(List.of(1, 0, 0), ids(db));
        assertTrue(chat.onContextItemSelected(contextItem(R.id.hideSelect, 0)));
        // The list is now [id 1, "второе", "третье"]; ticking position 1 selects "второе".
        chat.list.getAdapter().getView(1, null, chat.list).findViewById(R.id.messageCheckBox).performClick();
        assertEquals("Элем.: 1", chat.getTitle().toString());
        chat.onMenuItemSelected(0, new RoboMenuItem(R.id.messages_trash));
        Message[] left = db.fetchMessagesFromDataBase(FRIEND, -1);
        assertEquals(2, left.length);
        // After the trash only id 1 and "третье" remain, and "третье" is second.
        assertEquals("третье", left[1].message);
    }

    private static void touch(View view, int action) {
        // Builds an event at coordinates (0, 0) with down time and event time 0; only the action
        // matters.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    // recording starts after the cue sound, and only while the button is held
    @Test
    public void voiceButtonRecordsOnlyWhileHeld() throws Exception {
        LocalStorageHandler db = storeMessages(1);
        // Gives the recording cue sound a 300 ms duration, so the shadow media player can finish
        // it and recording can start after it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.rec_start),
                new ShadowMediaPlayer.MediaInfo(300, 0));
        Messaging chat = openChat();
        View voice = chat.findViewById(R.id.sendAudioButton);
        View timer = chat.findViewById(R.id.message_activity_timer_value);
        touch(voice, MotionEvent.ACTION_DOWN);
        touch(voice, MotionEvent.ACTION_UP);
        // A press released before the cue ends leaves the timer hidden and stores no message.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, timer.getVisibility());
        assertEquals(List.of(1), ids(db));

        touch(voice, MotionEvent.ACTION_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Holding for one second, past the 300 ms cue, shows the timer, and releasing hides it
        // again.
        assertEquals(View.VISIBLE, timer.getVisibility());
        touch(voice, MotionEvent.ACTION_UP);
        assertEquals(View.GONE, timer.getVisibility());
    }

    @Test
    public void copyPutsMessageTextOnClipboard() throws Exception {
        storeMessages(3);
        Messaging chat = openChat();
        assertTrue(chat.onContextItemSelected(contextItem(R.id.copy, 1)));
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        // Position 1 holds the second stored message, so its text lands on the clipboard.
        assertEquals("сообщение 2", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Текст сообщения скопирован в буффер обмена.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fullResetEmptiesSettingsAndDataAndShowsLogin() throws Exception {
        LocalStorageHandler db = storeMessages(2);
        Contact friend = new Contact();
        friend.phone = FRIEND;
        db.addContactToDatabase(friend);
        Settings settings = openSettings();
        // The full-reset menu item opens a confirmation dialog whose positive button reads "Да".
        assertTrue(settings.onMenuItemSelected(0, new RoboMenuItem(R.id.settings_full_reset)));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Да", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        clickPositive(dialog);
        // After confirming, the preferences are empty and the friend's messages and contacts are
        // gone.
        assertTrue(MyUtils.settings.getAll().isEmpty());
        assertTrue(ids(db).isEmpty());
        assertEquals(0, db.fetchContactsFromDataBase().length);
        // The database still accepts inserts afterwards: the result is not -1.
        assertNotEquals(-1, db.addSentMessageToDataBase(new Message()));
        // The reset opens Login and finishes Settings.
        assertEquals(Login.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }
}
