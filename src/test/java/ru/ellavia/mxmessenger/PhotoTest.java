/*
 * Tests the photo path end to end and the image loader's edge cases under Robolectric. setUp
 * starts a local ApiServer on a free port, points MyUtils at it and registers both logins, reading
 * each texted password from the server's console output. phone() then turns the shared settings
 * and storage into one side, so A's steps (send, service run, activity destroyed) must finish
 * before phone(B) wipes messages.db and the cache. Background work is awaited by polling with
 * waitFor rather than by sleeping. The other tests check that an unsent attachment belongs to one
 * chat, that a download cut off mid-stream leaves no cache file, and that a reused ImageView ends
 * up showing only its latest request.
 */
package ru.ellavia.mxmessenger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.ellavia.mxmessenger.Wait.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import messengerapi.ApiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;

import ru.ellavia.mxmessenger.communication.MessageReader;
import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.imageutils.FileCache;
import ru.ellavia.mxmessenger.imageutils.FileLoader;
import ru.ellavia.mxmessenger.imageutils.ImageLoader;
import ru.ellavia.mxmessenger.services.IMService;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;
import ru.ellavia.mxmessenger.types.Contact;
import ru.ellavia.mxmessenger.types.Message;

/**
 * A photo goes from phone A to phone B through messengerapi.ApiServer. The phones share the JVM:
 * a phone is its settings (login, password, key) and its own messages.db and cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest {
    /**
     * Both logins are phone numbers the server texts passwords to; each phone keeps its own key in
     * settings and the other phone's key on its contact.
     */
    private static final String A = "79160000011", B = "79160000012";
    private static final String KEY_A = "0123456789abcdef", KEY_B = "fedcba9876543210";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Everything the server prints lands here; sign() scans it for texted passwords, so it must
     * outlive both sign calls in setUp.
     */
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private ApiServer server;
    /**
     * Index 0 holds A's password and index 1 holds B's, both filled once in setUp.
     */
    private String[] passwords = new String[2];

    @Before
    public void setUp() {
        // Port 0 lets the server take any free port, read back through getPort for the API URL;
        // autoflush makes each printed line visible to the console scan at once.
        server = new ApiServer(0, new PrintStream(console, true));
        server.start();
        // Settings must be restored before sign() writes through MyUtils.settingsEditor.
        MyUtils.restoreSettingsContext(app);
        MyUtils.setApiUrl("http://127.0.0.1:" + server.getPort() + "/");
        // A is registered before B on the same console, and both passwords stay valid for every
        // phase of the test.
        passwords[0] = sign(A);
        passwords[1] = sign(B);
    }

    @After
    public void tearDown() {
        // Each test gets its own server from setUp, so this one is stopped here.
        server.stop();
    }

    /**
     * Registers a login by sending the "sign" command under it, then returns the digits after "SMS
     * to <login>: " in the console; because the pattern includes the login, B's call skips A's
     * earlier line.
     */
    private String sign(String login) {
        MyUtils.settingsEditor.putString("login", login).commit();
        assertTrue(MyUtils.notError(MessageReader.requestCMD("sign")));
        Matcher m = Pattern.compile("SMS to " + login + ": (\\d+)").matcher(console.toString());
        assertTrue(m.find());
        return m.group(1);
    }

    // takes up phone `me`, with a fresh database and cache holding the other phone as a contact
    private void phone(String me, String password, String key, String other, String otherKey) {
        // Deleting the database and clearing the cache makes each phase start empty, so only()
        // sees just the messages of the current phone.
        app.deleteDatabase("messages.db");
        new FileCache(app).clear();
        MyUtils.settingsEditor.putString("login", me).putString("password", password)
                .putString("key", key).putLong("last_id", 0).commit();
        // The contact gives Messaging a chat partner for "from" and carries the other phone's key.
        Contact c = new Contact();
        c.phone = other;
        c.name = "Контакт";
        c.key = otherKey;
        new LocalStorageHandler(app).addContactToDatabase(c);
    }

    private void runService() {
        // startCommand delivers one start; the test then polls until the service stops itself
        // instead of waiting a fixed time.
        IMService s = Robolectric.buildService(IMService.class, new Intent(app, IMService.class)).create().startCommand(0, 1).get();
        waitFor(() -> shadowOf(s).isStoppedBySelf());
    }

    private Message only(String with) {
        // Fetches up to 30 messages with that phone and requires exactly one, so a duplicated send
        // or receive fails the test.
        Message[] list = new LocalStorageHandler(app).fetchMessagesFromDataBase(with, 30);
        assertEquals(1, list.length);
        return list[0];
    }

    private static File jpeg(File f) throws Exception {
        f.deleteOnExit();
        // The image is written by desktop ImageIO rather than Android, so the file holds real JPEG
        // bytes for the app to read back.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", f);
        return f;
    }

    private static Bitmap bitmap(ImageView v) {
        Drawable d = v.getDrawable();
        // Yields null for an empty view or a non-bitmap drawable, so callers can compare without
        // casting.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
    }

    // waits until the row's photo is the loader's cached bitmap for url
    private static ImageView shownPhoto(Messaging chat, String url) {
        ListView list = chat.findViewById(R.id.list);
        // The row must hold the very bitmap instance in the loader's memory cache (== rather than
        // equality), proving the load reached this row.
        waitFor(() -> list.getChildCount() > 0 && chat.imgLoader.memoryCache.get(url) != null
                && bitmap(list.getChildAt(0).findViewById(R.id.image)) == chat.imgLoader.memoryCache.get(url));
        return list.getChildAt(0).findViewById(R.id.image);
    }

    @Test
    public void photoFromGalleryReachesOtherPhoneOpensSharesAndReloads() throws Exception {
        // phone A picks a JPEG from the gallery
        phone(A, passwords[0], KEY_A, B, KEY_B);
        File jpeg = jpeg(File.createTempFile("photo", ".jpg"));
        ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
                MatrixCursor c = new MatrixCursor(p);
                c.addRow(new Object[]{jpeg.getPath()});
                return c;
            }
            public String getType(Uri u) { return null; }
            public Uri insert(Uri u, ContentValues v) { return null; }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // The "from" extra chooses the chat partner, here B.
        ActivityController<Messaging> controllerA = Robolectric.buildActivity(Messaging.class, new Intent().putExtra("from", B)).setup();
        Messaging chatA = controllerA.get();
        // Request code 1 with a content URI is the gallery result; the camera-style result in
        // photoLeftUnsentStaysWithItsChat uses code 0 with a "data" bitmap.
        chatA.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery/images/1")));
        assertEquals(View.VISIBLE, chatA.findViewById(R.id.attachRelativeLayout).getVisibility());
        assertNotNull(bitmap(chatA.findViewById(R.id.attachImageView)));

        ((TextView) chatA.findViewById(R.id.message)).setText("Котик");
        chatA.findViewById(R.id.sendMessageButton).performClick();
        // The service is started only after the message row exists locally, so its pass has the
        // message to send.
        waitFor(() -> new LocalStorageHandler(app).fetchMessagesFromDataBase(B, 30).length == 1);
        runService();
        Message sent = only(B);
        assertEquals("sent", sent.message_status);
        // The sender's cached bytes become the reference that B's download must match exactly.
        byte[] sentJpeg = Files.readAllBytes(new File(MyUtils.getCacheFileName(sent.url)).toPath());
        // A's activity is torn down before phone(B) swaps the settings and deletes A's database
        // under it.
        controllerA.pause().stop().destroy();

        // phone B receives it; the row shows the photo downloaded and decrypted
        phone(B, passwords[1], KEY_B, A, KEY_A);
        // B's service pass fetches the message from the server into B's fresh database.
        runService();
        Message got = only(A);
        assertEquals(sent.url, got.url);
        Messaging chatB = Robolectric.buildActivity(Messaging.class, new Intent().putExtra("from", A)).setup().get();
        ImageView photo = shownPhoto(chatB, got.url);
        File cached = new File(MyUtils.getCacheFileName(got.url));
        // Byte equality shows B's file, after download and decryption, matches exactly what A
        // cached.
        assertArrayEquals(sentJpeg, Files.readAllBytes(cached.toPath()));

        // a tap opens it full screen with its text; share sends the file
        photo.performClick();
        // Robolectric only records started activities, so the intent is taken here and the screen
        // is built from it by hand.
        Intent full = shadowOf(chatB).getNextStartedActivity();
        assertEquals(FullScreenImage.class.getName(), full.getComponent().getClassName());
        FullScreenImage screen = Robolectric.buildActivity(FullScreenImage.class, full).setup().get();
        assertEquals(cached.getPath(), full.getStringExtra("image_file"));
        assertNotNull(bitmap(screen.findViewById(R.id.imgDisplay)));
        assertEquals("Котик", ((TextView) screen.findViewById(R.id.fullImageTextView)).getText().toString());
        screen.findViewById(R.id.btnShare).performClick();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing hands out a file URI to the same cached file the full screen shows.
        assertEquals(Uri.fromFile(cached), share.getParcelableExtra(Intent.EXTRA_STREAM));
        screen.findViewById(R.id.btnClose).performClick();
        assertTrue(screen.isFinishing());

        // reload drops the cached photo and loads it again
        Bitmap before = chatB.imgLoader.memoryCache.get(got.url);
        // The menu info names the photo view at position 0; the RoboMenuItem subclass returns it
        // because a plain RoboMenuItem carries no menu info.
        ContextMenu.ContextMenuInfo row = new AdapterView.AdapterContextMenuInfo(photo, 0, 0);
        assertTrue(chatB.onContextItemSelected(new RoboMenuItem(R.id.reload) {
            public ContextMenu.ContextMenuInfo getMenuInfo() { return row; }
        }));
        // These run right after the menu call, so the reload removes the file and the memory entry
        // before returning.
        assertFalse(cached.exists());
        assertNull(chatB.imgLoader.memoryCache.get(got.url));
        assertNotSame(before, bitmap(shownPhoto(chatB, got.url)));
        // Once the reloaded photo shows, the cache file holds the same JPEG bytes again, so it was
        // downloaded anew.
        assertArrayEquals(sentJpeg, Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void photoLeftUnsentStaysWithItsChat() {
        phone(A, passwords[0], KEY_A, B, KEY_B);
        ActivityController<Messaging> withB = Robolectric.buildActivity(Messaging.class, new Intent().putExtra("from", B)).setup();
        Bitmap shot = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        // Request code 0 with a "data" bitmap is the camera-style result; the preview then shows
        // for chat B.
        withB.get().onActivityResult(0, Activity.RESULT_OK, new Intent().putExtra("data", shot));
        assertEquals(View.VISIBLE, withB.get().findViewById(R.id.attachRelativeLayout).getVisibility());
        withB.pause().stop().destroy();
        // A chat with a third number shows no preview, so the attachment left in B's chat is tied
        // to that chat.
        Messaging other = Robolectric.buildActivity(Messaging.class, new Intent().putExtra("from", "79160000013")).setup().get();
        assertEquals(View.GONE, other.findViewById(R.id.attachRelativeLayout).getVisibility());
    }

    @Test
    public void brokenDownloadLeavesNoCachedFile() throws Exception {
        // A bare HttpServer on a free port plays the API: /get_file answers with JSON pointing to
        // /file on the same server.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/get_file", ex -> {
            byte[] reply = ("{\"error\":\"ok\",\"file\":{\"download_url\":\"" + base + "file\"}}").getBytes();
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        // the connection drops after the first bytes
        http.createContext("/file", ex -> {
            // Length 0 means a chunked reply with no declared size; throwing after 4096 bytes cuts
            // the body mid-stream.
            ex.sendResponseHeaders(200, 0);
            ex.getResponseBody().write(new byte[4096]);
            ex.getResponseBody().flush();
            throw new IOException("dropped");
        });
        http.start();
        try {
            MyUtils.setApiUrl(base);
            FileLoader loader = new FileLoader(app);
            // getFile gives null on the broken download, no partial file stays in the cache, and a
            // second call still fails rather than returning the truncated file.
            assertNull(loader.getFile("photo1"));
            assertFalse(new File(MyUtils.getCacheFileName("photo1")).exists());
            assertNull(loader.getFile("photo1"));
        } finally {
            // The server stops in finally even when an assertion fails, freeing its port.
            http.stop(0);
        }
    }

    @Test
    public void recycledRowKeepsOnlyItsOwnPhoto() throws Exception {
        // the row first wants a photo that loads, then is recycled for one the server lacks
        MyUtils.settingsEditor.putString("login", A).putString("password", passwords[0]).commit();
        // The JPEG is written straight into the cache file for "there", so it loads without the
        // server; "missing" has no cache file and the server does not have it either.
        jpeg(new File(MyUtils.getCacheFileName("there")));
        ImageLoader loader = new ImageLoader(app);
        AtomicInteger placeholders = new AtomicInteger();
        // This subclass counts placeholder and fallback images set through setImageResource on the
        // reused row.
        ImageView row = new ImageView(app) {
            public void setImageResource(int resId) {
                placeholders.incrementAndGet();
                super.setImageResource(resId);
            }
        };
        ImageView other = new ImageView(app);
        // The row first asks for "there", then is reused for "missing", while a second view asks
        // for "there".
        loader.DisplayImage("there", row);
        loader.DisplayImage("missing", row);
        loader.DisplayImage("there", other);
        // The wait needs three resource calls on the row as well as the second view's bitmap, so
        // all of the row's pending work has settled before it is checked.
        waitFor(() -> loader.memoryCache.get("there") != null && bitmap(other) == loader.memoryCache.get("there")
                && placeholders.get() == 3);
        assertNull(loader.memoryCache.get("missing"));
        // The row ends on the noimage drawable, so the late "there" load did not overwrite the
        // reused row.
        assertEquals(R.drawable.noimage, shadowOf(row.getDrawable()).getCreatedFromResId());
    }
}
