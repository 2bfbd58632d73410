/*
 * Drives the Login screen against a local ApiServer, taking texted passwords from the server's
 * console output as a user would read an SMS. requestPassword presses register or restore and then
 * send, waits for the login button to appear and takes the newest texted password. The tests cover
 * logging in after registration, logging in with a restored password, a wrong password that leaves
 * the login screen open with the server's error, and an update check that downloads an APK and
 * opens the installer.
 */
package ru.ellavia.mxmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ellavia.mxmessenger.Wait.waitFor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import messengerapi.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ServerLoginTest {
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private ApiServer server;

    @Before
    public void setUp() {
        // The console is written as UTF-8 and read back as UTF-8 in requestPassword and the SMS
        // count.
        server = new ApiServer(0, new PrintStream(console, true, StandardCharsets.UTF_8));
        server.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Login openLogin() {
        // The number is entered as ten digits; the server's SMS line names it with a leading 7,
        // which the pattern in requestPassword expects.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.userName)).setText("9161234567");
        ((EditText) login.findViewById(R.id.login_server)).setText("http://127.0.0.1:" + server.getPort() + "/");
        return login;
    }

    // asks for a password as the buttons do and returns the one the server texted
    private String requestPassword(Login login, boolean restore) {
        if (restore) login.onRestoreClick(null);
        else login.onRegistrationClick(null);
        // The chosen mode is set first; this click then sends the request to the server.
        login.onRegClick(null);
        View loginButton = login.findViewById(R.id.login);
        // The login button showing is the sign that the server's reply has been handled.
        waitFor(() -> loginButton.getVisibility() == View.VISIBLE);
        Matcher m = Pattern.compile("SMS to 79161234567: (\\d+)").matcher(console.toString(StandardCharsets.UTF_8));
        String password = null;
        while (m.find()) password = m.group(1);
        return password;
    }

    private static void logIn(Login login, String password) {
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.onLoginClick(null);
    }

    private static void assertOpened(Activity from, Class<?> cls) {
        // peek waits without consuming the intent; the next line then takes it to check its class.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeredNumberLogsInWithTextedPassword() {
        Login login = openLogin();
        String password = requestPassword(login, false);
        assertEquals("Вы успешно зарегистрировались, пароль отправлен на указанный номер.", ShadowToast.getTextOfLatestToast());
        logIn(login, password);
        assertOpened(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }

    @Test
    public void restoredPasswordLogsIn() {
        Login login = openLogin();
        requestPassword(login, false);
        String password = requestPassword(login, true);
        assertEquals("Новый пароль отправлен на указанный номер.", ShadowToast.getTextOfLatestToast());
        // Splitting on the SMS prefix gives one more piece than there are texts, so two pieces
        // minus one means registration and restore each sent one text.
        assertEquals(2, console.toString(StandardCharsets.UTF_8).split("SMS to 79161234567: ").length - 1);
        logIn(login, password);
        assertOpened(login, MainActivity.class);
    }

    @Test
    public void wrongPasswordKeepsLoginWithServerError() {
        Login login = openLogin();
        // Appending "0" to the texted password makes it wrong.
        logIn(login, requestPassword(login, false) + "0");
        waitFor(() -> "Неверный номер или пароль.".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
        // The input fields stay visible so the user can try again.
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_activity_fields).getVisibility());
    }

    @Test
    public void checkUpdateDownloadsAndOpensInstaller() throws Exception {
        File apk = File.createTempFile("update", ".apk");
        apk.deleteOnExit();
        Files.write(apk.toPath(), "new version".getBytes(StandardCharsets.UTF_8));
        // The server now offers this file as an update, with the version values given here.
        server.setUpdate(apk, 2, "1.1", "Исправления");
        Login login = openLogin();
        // The test logs in first, so FriendList runs with a logged-in account.
        logIn(login, requestPassword(login, false));
        assertOpened(login, MainActivity.class);

        FriendList friends = Robolectric.buildActivity(FriendList.class).setup().get();
        friends.onMenuItemSelected(0, new RoboMenuItem(R.id.check_update));
        // The dialog appears only after the check returns, so the test polls for it.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Доступно обновление", shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        waitFor(() -> shadowOf(friends).peekNextStartedActivity() != null);
        Intent install = shadowOf(friends).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The installer intent points at a local file with the served name, and its content
        // matching shows the whole APK was downloaded.
        assertEquals(apk.getName(), install.getData().getLastPathSegment());
        assertEquals("new version", Files.readString(new File(install.getData().getPath()).toPath()));
    }
}
