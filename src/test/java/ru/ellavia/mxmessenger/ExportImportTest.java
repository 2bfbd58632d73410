/*
 * Tests the export and import menu items of the settings screen against the app database and
 * shared preferences. setUp binds an IMService to the application so that Settings finds a
 * service, then stores one message and one contact whose text holds quotes, line breaks, a tab, a
 * backslash and an emoji, with several NULL columns, so a round trip must keep both text and SQL
 * types exactly. rows() takes a snapshot of both tables, changeData alters rows and the name
 * setting, and each test compares snapshots to tell whether an import restored the export or left
 * everything as it was.
 */
package ru.ellavia.mxmessenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.services.IMService;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;

@RunWith(RobolectricTestRunner.class)
public class ExportImportTest {

    /**
     * Both quote kinds, LF, CRLF, a tab, a literal backslash-n and a character outside the Basic
     * Multilingual Plane, so any escaping or encoding slip in the dump changes the snapshot.
     */
    private static final String TEXT = "Он сказал: \"привет\" и 'пока'\nвторая строка\r\n\tконец \\n 😀";

    private Settings settings;
    private LocalStorageHandler storage;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        MyUtils.restoreSettingsContext(app);
        IMService service = Robolectric.buildService(IMService.class).create().get();
        // Lets a bindService call from Settings reach this service under Robolectric.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, IMService.class), service.onBind(null));
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        storage = new LocalStorageHandler(settings);
        SQLiteDatabase db = storage.getWritableDatabase();
        ContentValues m = new ContentValues();
        // An explicit id and a NULL url must come back exactly, since rows() compares types as
        // well as values.
        m.put("id", 5);
        m.put("user_from", "79161234567");
        m.put("message", TEXT);
        m.putNull("url");
        db.insert("messages", null, m);
        Contact c = new Contact();
        c.name = TEXT;
        c.phone = "79161234567";
        c.order = 3;
        storage.addContactToDatabase(c); // photo and key stay NULL
        // The quoted name tests escaping in the settings file; the password is the value export
        // must not write.
        MyUtils.settingsEditor.putString("name", "Иван \"Ваня\"").putString("password", "pass-1234").commit();
    }

    /**
     * Selects the menu item, runs the main looper's queued work, and returns the latest toast,
     * which reports whether export or import succeeded.
     */
    private String menu(int id) {
        settings.onMenuItemSelected(0, new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    // every row of both tables with its column types
    private String rows() {
        SQLiteDatabase db = storage.getReadableDatabase();
        StringBuilder sb = new StringBuilder();
        for (String table : new String[]{"messages", "contacts"}) {
            Cursor c = db.rawQuery("select * from " + table, null);
            while (c.moveToNext()) {
                // Records each column's type with its value; for the NULL url this appends
                // "0:null|", so NULL cannot be mistaken for the text "null".
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getType(i)).append(':').append(c.getString(i)).append('|');
                sb.append('\n');
            }
            c.close();
        }
        return sb.toString();
    }

    private void changeData() {
        // Every change here must be undone by a good import and kept by a failed one: the contact
        // goes, a message holding only text is added, and the name setting changes.
        storage.deleteAllContactFromDataBase();
        ContentValues m = new ContentValues();
        m.put("message", "новое");
        storage.getWritableDatabase().insert("messages", null, m);
        MyUtils.settingsEditor.putString("name", "другое").commit();
    }

    @Test
    public void exportThenImportRestoresRowsAndSettings() throws Exception {
        String before = rows();
        assertEquals("Экспорт завершен.", menu(R.id.settings_export));
        // the password stays off the shared storage, and the current one stays
        assertFalse(new String(Files.readAllBytes(MyUtils.getShareFile("settings.txt").toPath()), StandardCharsets.ISO_8859_1).contains("pass-1234"));
        changeData();
        assertNotEquals(before, rows());

        assertEquals("Импорт завершен.", menu(R.id.settings_import));
        // Equal snapshots mean the extra message is gone and the contact is back with its NULL
        // photo and key.
        assertEquals(before, rows());
        assertEquals("Иван \"Ваня\"", MyUtils.settings.getString("name", ""));
        assertEquals("Иван \"Ваня\"", ((EditText) settings.findViewById(R.id.settings_user_name)).getText().toString());
        assertEquals("pass-1234", MyUtils.settings.getString("password", ""));
    }

    @Test
    public void corruptSettingsFileLeavesSettings() throws Exception {
        assertEquals("Экспорт завершен.", menu(R.id.settings_export));
        Path file = MyUtils.getShareFile("settings.txt").toPath();
        byte[] bytes = Files.readAllBytes(file);
        // Cutting the settings file to half its length leaves it unreadable as a whole.
        Files.write(file, Arrays.copyOf(bytes, bytes.length / 2));
        changeData();
        assertEquals("При импорте произошла ошибка. Возможно, вы не делали выгрузку данных.", menu(R.id.settings_import));
        MyUtils.settingsEditor.putBoolean("debug", true).commit();
        // The name from changeData survives, so the failed import wrote no settings.
        assertEquals("другое", MyUtils.settings.getString("name", ""));
    }

    // export, spoil the dump, change the data: the import must fail and change nothing
    private void brokenImportLeavesData(String from, String to) throws Exception {
        assertEquals("Экспорт завершен.", menu(R.id.settings_export));
        Path dump = MyUtils.getShareFile("dump.sql").toPath();
        String text = new String(Files.readAllBytes(dump), StandardCharsets.UTF_8);
        // Reads and writes as UTF-8 so the replaced text is the only difference.
        Files.write(dump, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        changeData();
        String changed = rows();

        assertEquals("При импорте произошла ошибка. Возможно, вы не делали выгрузку данных.", menu(R.id.settings_import));
        // Rows equal the snapshot taken just before the import, so nothing it did remains.
        assertEquals(changed, rows());
        assertEquals("другое", MyUtils.settings.getString("name", ""));
    }

    @Test
    public void truncatedDumpIsRefused() throws Exception {
        // Removes the dump's closing "end" line, so the import must detect the missing end.
        brokenImportLeavesData("\nend\n", "");
    }

    @Test
    public void failedInsertRollsBack() throws Exception {
        // contacts are deleted first, then the insert fails on an unknown column
        brokenImportLeavesData("\tphoto", "\tfoto");
    }
}
