/*
 * Collects the static helpers the messenger shares: request URLs built from saved credentials and
 * device details, AES encryption of chat payloads, notifications, dialogs, cache and file
 * handling, and backup of the preferences. restoreSettingsContext must run before the rest,
 * because it fills the static lastContext, settings, settingsEditor and conManager fields that
 * many methods use without a null check. The preferences hold the login, password, server address,
 * token, chat key and last message id that requests and encryption read. Most failures are caught
 * and logged, so callers get null, false, -1 or an empty value instead of an exception.
 */
package ru.ellavia.mxmessenger.communication;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.util.Linkify;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.apache.commons.validator.routines.UrlValidator;
import org.json.JSONArray;
import org.json.JSONObject;

import ru.ellavia.mxmessenger.Login;
import ru.ellavia.mxmessenger.MyWeb;
import ru.ellavia.mxmessenger.R;
import ru.ellavia.mxmessenger.services.IMService;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;

/**
 * Every member is static, so all callers in the process share the fields below.
 */
public class MyUtils {

    /**
     * The key algorithm and the full transformation are used by both _cryptEncode and
     * _cryptDecode. Changing either one makes payloads encrypted earlier unreadable.
     */
    public static final String CRYPT_ALGORITM = "AES";
    public static final String CRYPT_ALGORITM_CHIPPER = "AES/ECB/PKCS5Padding";
    public static final String APP_NAME = "Mx Messenger";
    /**
     * Sent as app_id in every URL built by getURLCmd and in the form data of openServices.
     */
    public static final String APP_ID = "MxMessengerX";
    /**
     * Starts as null. restoreSettingsContext sets it to the package name, then to the application
     * data directory once the package info is found.
     */
    public static String appPath = null;
    /**
     * Used only when the preferences are not loaded yet or hold no "server" entry.
     */
    public static final String API_URL = "https://s.messenger.example/";
    /**
     * Becomes the notification title when a message has no sender.
     */
    public static final String SYSTEM_USER = "system";

    /**
     * Whitelist checked by loadSharedPreferencesFromFile while it deserializes the backup. Number
     * is listed because it is the serialized superclass of Integer, Long and Float, and those
     * values cannot be read without it.
     */
    private static final Set<String> SETTINGS_FILE_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.util.HashSet",
            "java.lang.Boolean",
            "java.lang.Float",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Number",
            "java.lang.String"
    ));

    /**
     * These four fields are filled together by restoreSettingsContext and stay null until it runs.
     */
    public static Context lastContext;
    public static SharedPreferences settings;
    public static SharedPreferences.Editor settingsEditor;
    public static ConnectivityManager conManager;

    /**
     * Returns "" for null input or when encoding fails, so callers can always append the result.
     * The form encoding turns "a b&c" into "a+b%26c".
     */
    public static String urlEncode(String in) {
        String result;
        try {
            result = in == null ? "" : URLEncoder.encode(in, "UTF-8");
        } catch (Exception e) {
            result = "";
        }
        return result;
    }

    /**
     * The stored "server" preference overrides API_URL. Before restoreSettingsContext has run, the
     * default is returned.
     */
    public static String getApiUrl() {
        String result = API_URL;
        if (settings != null) {
            result = settings.getString("server", result);
        }
        return result;
    }

    /**
     * commit writes synchronously, so the next getApiUrl call already sees the new value. Returns
     * false without saving if the editor does not exist yet.
     */
    public static Boolean setApiUrl(String url) {
        Boolean result = false;
        if (settingsEditor != null) {
            settingsEditor.putString("server", url);
            settingsEditor.commit();
            result = true;
        }
        return result;
    }

    /**
     * Only http and https URLs pass; any other scheme, such as ftp, is rejected.
     */
    public static Boolean isValidUrl(String url) {
        String[] schemes = {"http", "https"};
        UrlValidator urlValidator = new UrlValidator(schemes);
        return urlValidator.isValid(url);
    }

    /**
     * True only for exactly eleven characters that are all digits. "+79991234567" fails because
     * stripping '+' leaves 11 digits out of 12 characters.
     */
    public static Boolean isValidPhone(String phone) {
        Boolean result = false;
        if (phone != null) {
            String digits = phone.replaceAll("\\D", "");
            result = digits.length() == phone.length() && digits.length() == 11;
        }
        return result;
    }

    public static String getURLCmd(String cmd, String login, String password) {
        return getURLCmd(cmd, login, password, null);
    }

    /**
     * Builds "<server base>/<cmd>?<params>". Query parameters already in the server URL go in
     * first, then the fixed login, password, app and device fields, then add_params. Each later
     * put overwrites an earlier one with the same name. Requires restoreSettingsContext to have
     * run, since settings is read directly.
     */
    public static String getURLCmd(String cmd, String login, String password, HashMap<String, String> add_params) {
        HashMap<String, String> params = new HashMap<>();
        Uri uri;
        try {
            uri = Uri.parse(getApiUrl());
            for (String name : uri.getQueryParameterNames()) {
                params.put(name, uri.getQueryParameter(name));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A null uri makes the code below use the raw server string as the base, and that
            // string can still contain its own query.
            uri = null;
        }
        params.put("login", login);
        params.put("password", password);
        params.put("app_id", APP_ID);
        params.put("os_type", "android");
        params.put("token", settings.getString("token", ""));

        // Version and device fields are optional: if any lookup throws, the fields added before
        // the failure stay and the request is still built.
        try {
            String app_code = getAppVersionCode(lastContext);
            String app_short_version = getAppVersion(lastContext);
            params.put("platform", getDeviceName());
            params.put("app_version", String.format("%s (%s)", app_short_version, app_code));
            params.put("app_short_version", app_short_version);
            params.put("app_code", app_code);
            params.put("os_version", getAndroidVersion());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only get_messages gets an extra parameter: the stored last_id, or 0 when none is saved.
        switch (cmd) {
            case "get_messages":
                params.put("last_id", String.valueOf(settings.getLong("last_id", 0)));
                break;
        }
        if (add_params != null) {
            params.putAll(add_params);
        }
        // HashMap iteration order is unspecified, so the parameter order in the URL can vary
        // between calls.
        StringBuilder url = new StringBuilder();
        for (HashMap.Entry<String, String> entry : params.entrySet()) {
            if (url.length() > 0) {
                url.append("&");
            }
            String name = entry.getKey();
            String value = urlEncode(entry.getValue());
            // A parameter whose encoded value is empty is written as a bare name, for example
            // "token" instead of "token=".
            if (value.length() > 0) {
                url.append(String.format("%s=%s", name, value));
            } else {
                url.append(name);
            }
        }

        String urls;
        if (uri == null) {
            urls = getApiUrl();
        } else {
            // The base is rebuilt from scheme, host, port and path, which drops the server URL's
            // query; its parameters were already copied into params. A missing scheme becomes
            // http.
            StringBuilder urls2 = new StringBuilder();
            urls2.append(uri.getScheme() == null ? "http" : uri.getScheme());
            urls2.append("://");
            urls2.append(uri.getHost());
            // Uri.getPort returns -1 when no port is given, so the colon is only added for an
            // explicit port.
            if (uri.getPort() > 0) {
                urls2.append(":");
                urls2.append(uri.getPort());
            }
            urls2.append(uri.getPath() == null ? "/" : uri.getPath());
            urls = urls2.toString();
        }
        if (urls.endsWith("/")) {
            urls = urls.substring(0, urls.length() - 1);
        }
        url.insert(0, String.format("%s/%s?", urls, cmd));
        Log.i("MyUtils", String.format("url %s/%s", urls, cmd));
        return url.toString();
    }

    public static String getURLCmdByDefault(String cmd) {
        return getURLCmdByDefault(cmd, null);
    }

    /**
     * Reads the stored login and password, each "" if absent, and passes them to getURLCmd.
     */
    public static String getURLCmdByDefault(String cmd, HashMap<String, String> add_params) {
        String login = settings.getString("login", "");
        String password = settings.getString("password", "");
        return getURLCmd(cmd, login, password, add_params);
    }

    /**
     * True only when the "error" field equals "ok". A missing field or a non-object value throws
     * inside and yields false.
     */
    @SuppressWarnings("unused")
    public static Boolean notError(JSONObject json) {
        Boolean result;
        try {
            result = json.getString("error").equals("ok");
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Prefers "error_translate", then the raw "error" text, then a fixed message asking the user
     * to check the connection. For {"error":"bad_login"} the result is "bad_login".
     */
    @SuppressWarnings("unused")
    public static String translateError(JSONObject json) {
        String out = null;
        String err = null;
        try {
            if (json.has("error")) {
                err = json.getString("error");
            }
            if (json.has("error_translate")) {
                out = json.getString("error_translate");
            }
        } catch (Exception e) {
            err = null;
        }
        if (out == null) {
            if (err != null) {
                out = err;
            } else {
                out = "Неизвестная ошибка, проверьте подключение к интернету.";
            }
        }
        return out;
    }

    /**
     * Shown immediately with the long duration. The toast is returned so the caller can cancel it
     * early.
     */
    @SuppressWarnings("unused")
    public static Toast toast(Context context, String message) {
        final Toast t = Toast.makeText(context, message, Toast.LENGTH_LONG);
        t.show();
        return t;
    }

    @SuppressWarnings("unused")
    public static Toast toastError(Context context, JSONObject json) {
        return toast(context, translateError(json));
    }

    /**
     * Fills all shared static state from the given context. The context is kept in lastContext, so
     * later notifications, dialogs and cache paths use whichever context called this last.
     */
    public static void restoreSettingsContext(Context context) {
        lastContext = context;
        conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Private preferences named after APP_NAME. One editor is created here and reused by every
        // writer in this class.
        settings = context.getSharedPreferences(APP_NAME, Context.MODE_PRIVATE);
        settingsEditor = settings.edit();

        PackageManager m = context.getPackageManager();
        String s = context.getPackageName();
        appPath = s;
        // If package info lookup fails, appPath keeps the package name set just above.
        try {
            PackageInfo p = m.getPackageInfo(s, 0);
            appPath = p.applicationInfo.dataDir;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("my utils", "Error Package name not found", e);
        }
        Log.i("my utils", "restore settings context and path: " + appPath);
    }

    /**
     * A network that is still connecting also counts as connected.
     */
    public static boolean isNetworkConnected() {
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public static NetworkInfo getNetworkInfo() {
        return conManager.getActiveNetworkInfo();
    }

    /**
     * Gives "None" when there is no active network or no type name. Otherwise it returns the type,
     * plus "/subtype" when a subtype exists, for example "MOBILE/LTE" or just "WIFI".
     */
    public static String getNetworkTypeName() {
        NetworkInfo netInfo = getNetworkInfo();
        String result;
        if (netInfo == null) {
            result = "None";
        } else {
            String type = netInfo.getTypeName();
            String sub_type = netInfo.getSubtypeName();
            if (type == null || type.length() == 0) {
                result = "None";
            } else {
                result = type;
                if (sub_type != null && sub_type.length() > 0) {
                    result += "/" + sub_type;
                }
            }
        }
        return result;
    }

    /**
     * Expects "yyyy-MM-dd HH:mm:ss" and returns the input unchanged when it is null, empty or
     * cannot be parsed. "2024-03-05 09:07:00" becomes "9:07" on that day, is prefixed with
     * "yesterday" a day later, and becomes "5 Mar, 9:07" later that year (month name per locale).
     */
    public static String dateToDateAgo(String date) {
        if (date != null && date.length() != 0) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                Date d = format.parse(date);
                Date now = new Date();
                if (DateUtils.isToday(d.getTime())) {
                    date = new SimpleDateFormat("H:mm").format(d);
                } else if (DateUtils.isToday(d.getTime() + DateUtils.DAY_IN_MILLIS)) {
                    date = "Вчера, " + new SimpleDateFormat("H:mm").format(d);
                } else {
                    // Date.getYear returns years since 1900 for both dates, so comparing the two
                    // raw values is enough to detect the same year.
                    if (d.getYear() == now.getYear()) {
                        date = new SimpleDateFormat("d MMM, H:mm").format(d);
                    } else {
                        date = new SimpleDateFormat("d MMM yyyy, H:mm").format(d);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    /**
     * Below Honeycomb only the legacy text clipboard exists. Newer versions store the text as a
     * labelled ClipData.
     */
    public static void setClipboard(Context context, String text) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clip.setText(text);
        } else {
            android.content.ClipboardManager clip = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clipData = android.content.ClipData.newPlainText("Скопированный текст", text);
            clip.setPrimaryClip(clipData);
        }
    }

    /**
     * Copies in 1 KB chunks and overwrites dst. Errors are only printed, so the caller cannot tell
     * whether the copy is complete.
     */
    public static void copyFile(File src, File dst) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The negative button is always added. With no positive title or listener it is labelled "OK";
     * otherwise it defaults to a cancel label, and the positive button defaults to "OK". Any
     * button without a listener just cancels the dialog. Only the builder is returned; the caller
     * must call show().
     */
    public static AlertDialog.Builder createDialog(
            Context context,
            String message,
            final String title,
            String button_title_cancel,
            DialogInterface.OnClickListener listener_cancel,
            String button_title,
            DialogInterface.OnClickListener listener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // A null title falls back to a fixed hint title.
        builder.setTitle(title == null ? "Подсказка" : title);

        // Linkify turns web addresses, e-mail addresses and phone numbers in the message into
        // clickable spans. A null message throws here.
        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, Linkify.ALL);
        builder.setMessage(s);

        DialogInterface.OnClickListener default_click_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        // Chooses the label for the negative button. It stays a plain "OK" only when the dialog
        // has no positive button at all.
        if (button_title_cancel == null) {
            if (button_title == null && listener == null) {
                button_title_cancel = "OK";
            } else {
                button_title_cancel = "Отмена";
            }
        }
        builder.setNegativeButton(button_title_cancel, listener_cancel == null ? default_click_listener : listener_cancel);
        // The positive button appears only when a title or a listener was given for it.
        if (button_title != null || listener != null) {
            builder.setPositiveButton(button_title == null ? "OK" : button_title, listener == null ? default_click_listener : listener);
        }
        return builder;
    }

    /**
     * Same rules as the seven-argument version, plus an optional neutral button.
     */
    public static AlertDialog.Builder createDialog(
            Context context,
            String message,
            final String title,
            String button_title_cancel,
            DialogInterface.OnClickListener listener_cancel,
            String button_title,
            DialogInterface.OnClickListener listener,
            String button_title_neutral,
            DialogInterface.OnClickListener listener_neutral
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title == null ? "Подсказка" : title);

        SpannableString s = new SpannableString(message);
        Linkify.addLinks(s, Linkify.ALL);
        builder.setMessage(s);

        DialogInterface.OnClickListener default_click_listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        };
        if (button_title_cancel == null) {
            if (button_title == null && listener == null) {
                button_title_cancel = "OK";
            } else {
                button_title_cancel = "Отмена";
            }
        }
        builder.setNegativeButton(button_title_cancel, listener_cancel == null ? default_click_listener : listener_cancel);
        if (button_title != null || listener != null) {
            builder.setPositiveButton(button_title == null ? "OK" : button_title, listener == null ? default_click_listener : listener);
        }
        // The neutral button appears only when its title or listener was given. A missing title
        // falls back to a fixed "no" label.
        if (button_title_neutral != null || listener_neutral != null) {
            builder.setNeutralButton(button_title_neutral == null ? "Нет" : button_title_neutral, listener_neutral == null ? default_click_listener : listener_neutral);
        }
        return builder;
    }

    /**
     * One-button dialog whose button only cancels it.
     */
    public static AlertDialog.Builder createDialog(
            Context context,
            String message,
            String title,
            String button_title_cancel
    ) {
        return createDialog(context, message, title, button_title_cancel, null, null, null);
    }

    public static AlertDialog.Builder createDialog(
            Context context,
            String message,
            String title,
            String button_title_cancel,
            DialogInterface.OnClickListener listener_cancel
    ) {
        return createDialog(context, message, title, button_title_cancel, listener_cancel, null, null);
    }

    /**
     * Untitled hint dialog with a single "OK" button.
     */
    public static AlertDialog.Builder createTips(
            Context context,
            String message
    ) {
        return createDialog(context, message, null, null, null, null, null);
    }

    /**
     * Falls back to "0.0.0" when package info cannot be read. getAppVersionCode below does the
     * same with "0".
     */
    public static String getAppVersion(Context c) {
        String result = "0.0.0";
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            result = pInfo.versionName;
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String getAppVersionCode(Context c) {
        String result = "0";
        try {
            PackageInfo pInfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            result = String.valueOf(pInfo.versionCode);
        } catch (Exception ignored) {
        }
        return result;
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * Recurses into directories and deletes every file beneath dir, but leaves the directories
     * themselves in place. Returns true only if every file deletion succeeded. A null dir counts
     * as success.
     */
    public static boolean deleteAllFiles(File dir) {
        boolean result = true;
        if (dir != null) {
            if (dir.isDirectory()) {
                String[] children = dir.list();
                for (int i = 0; i < children.length; i++) {
                    boolean success = deleteAllFiles(new File(dir, children[i]));
                    // success is evaluated first so that a failure does not stop deletion of the
                    // remaining children.
                    result = success && result;
                }
            } else {
                result = dir.delete();
            }
        }
        return result;
    }

    public static boolean deleteAllFiles(String dir) {
        return deleteAllFiles(new File(dir));
    }

    /**
     * Release name plus API level, for example "9 (28)".
     */
    public static String getAndroidVersion() {
        String versionRelease = Build.VERSION.RELEASE;
        int versionSDK = Build.VERSION.SDK_INT;
        return versionRelease + " (" + versionSDK + ")";
    }

    /**
     * Replaces the icon with a transparent drawable so that no logo shows while the bar keeps its
     * layout.
     */
    public static void hideActionBarLogo(ActionBar actionBar, Context context) {
        if (actionBar != null) {
            actionBar.setIcon(new ColorDrawable(context.getResources().getColor(android.R.color.transparent)));
        }
    }

    public static void setActionBarCorpColor(ActionBar actionBar, Context context) {
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.corp)));
        }
    }

    /**
     * The context must be an Activity; the cast fails for other contexts. With an icon URI, a
     * rounded contact picture (corner radius 5) becomes the bar icon; without one, the logo is
     * hidden. Clicks on the title run the given action, or go back when the action is null.
     */
    public static void updateActionBar(Context context, final Runnable action, String icon_uri) {
        // Looks up the platform's own action bar title view by resource name. When the lookup
        // finds nothing, findViewById below returns null and no click handler is attached.
        int action_bar_title_id = context.getResources().getIdentifier("action_bar_title", "id", "android");
        final Activity activity = (Activity) context;
        final ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            if (icon_uri != null) {
                // A throwaway ImageView is used only to load and round the image through
                // setContactRoundedImage, then its drawable is taken as the icon.
                ImageView dummy = new ImageView(context);
                dummy.setMaxWidth(100);
                dummy.setMaxHeight(100);
                setContactRoundedImage(icon_uri, dummy, 5);
                actionBar.setIcon(dummy.getDrawable());
            } else {
                actionBar.setDisplayHomeAsUpEnabled(true);
                hideActionBarLogo(actionBar, context);
            }
            setActionBarCorpColor(actionBar, context);
        }
        View actionBar_title = activity.findViewById(action_bar_title_id);
        if (actionBar_title != null) {
            actionBar_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (action == null) {
                        activity.onBackPressed();
                    } else {
                        action.run();
                    }
                }
            });
        }
    }

    public static void updateActionBar(Context context, String icon_uri) {
        updateActionBar(context, null, icon_uri);
    }

    public static void updateActionBar(Context context) {
        updateActionBar(context, null, null);
    }

    /**
     * Paints an opaque rounded rectangle as a mask, then draws input with SRC_IN so only pixels
     * inside the mask survive. The radius is in density-independent units: pixels 5 at density 2.0
     * gives a 10 px radius. Each square flag fills one quadrant so that corner stays sharp.
     */
    public static Bitmap getRoundedCornerBitmap(Context context, Bitmap input, int pixels, int w, int h, boolean squareTL, boolean squareTR, boolean squareBL, boolean squareBR) {
        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        final float densityMultiplier = context.getResources().getDisplayMetrics().density;

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, w, h);
        final RectF rectF = new RectF(rect);
        final float roundPx = pixels * densityMultiplier;

        paint.setAntiAlias(true);
        // Clears the output to fully transparent so that everything outside the mask stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        if (squareTL) {
            canvas.drawRect(0, 0, w / 2, h / 2, paint);
        }
        if (squareTR) {
            canvas.drawRect(w / 2, 0, w, h / 2, paint);
        }
        if (squareBL) {
            canvas.drawRect(0, h / 2, w / 2, h, paint);
        }
        if (squareBR) {
            canvas.drawRect(w / 2, h / 2, w, h, paint);
        }

        // SRC_IN keeps source pixels only where the destination already has alpha, which is the
        // painted mask. The mask colour itself never shows.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(input, 0, 0, paint);
        return output;
    }

    public static String getCacheDir() {
        File f = lastContext.getCacheDir();
        return f.getAbsolutePath();
    }

    /**
     * A UUID name inside the cache directory, so repeated calls do not overwrite each other.
     */
    public static String getRandomCacheFileName() {
        return String.format("%s/%s", getCacheDir(), UUID.randomUUID().toString());
    }

    /**
     * Writes JPEG at quality 100 to file_name, or to a fresh random cache file when file_name is
     * null, and returns the path used.
     */
    public static String saveBitmapToCache(Bitmap bmp, String file_name) {
        String file = null;
        if (file_name != null) {
            file = file_name;
        } else {
            file = getRandomCacheFileName();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // No file name when the file could not be opened
        if (out == null) {
            file = null;
        }
        return file;
    }

    /**
     * Sizes the buffer from the file length. Any exception gives null instead of partial data.
     */
    public static byte[] getFileAsBytes(String source) {
        File file = new File(source);
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream buf = null;
        try {
            buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        } catch (Exception e) {
            e.printStackTrace();
            bytes = null;
        }
        return bytes;
    }

    /**
     * True only when the source exists and File.renameTo succeeds.
     */
    public static boolean renameFile(String source, String destination) {
        boolean result = false;
        try {
            File sfile = new File(source);
            File dfile = new File(destination);
            if (sfile.exists() && sfile.renameTo(dfile)) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Duration in milliseconds read from the media metadata through lastContext. Returns -1 when
     * the source cannot be opened or has no duration.
     */
    public static int getTrackLength(String path) {
        int timeInMillisec;
        try {
            Uri u = Uri.parse(path);
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            mmr.setDataSource(lastContext, u);
            String durationStr = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            timeInMillisec = Integer.valueOf(durationStr);
        } catch (Exception e) {
            e.printStackTrace();
            timeInMillisec = -1;
        }
        return timeInMillisec;
    }

    /**
     * Text after the last '/': "a/b/c.mp3" gives "c.mp3", and a path without '/' is returned
     * whole.
     */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1, path.length());
    }

    public static String getCacheFileName(String path) {
        return getCacheDir() + "/" + getFileName(path);
    }

    public static boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * The name is keyed by the URI's hash and the radius, for example "<cache>/avatar123456-5".
     * Every radius of the same picture gets its own file.
     */
    public static String getAvatarCacheFileName(String uri, int round) {
        return String.format("%s/avatar%s-%d", getCacheDir(), uri.hashCode(), round);
    }

    /**
     * True when the file is gone afterwards: already absent, or deleted now.
     */
    @SuppressWarnings("unused")
    public static boolean deleteAvatarFile(String uri, int round) {
        String fileCache = getAvatarCacheFileName(uri, round);
        File file = new File(fileCache);
        boolean result = !file.exists();
        if (file.exists()) {
            result = file.delete();
        }
        return result;
    }

    /**
     * Shows the picture at uri with rounded corners and caches the rounded PNG. A null or empty
     * URI, or one that yields no drawable, shows the no_photo placeholder.
     */
    public static void setContactRoundedImage(String uri, ImageView imageView, int round) {
        if (uri != null && uri.length() > 0) {
            // The original is loaded first even when a cached file exists, because a null drawable
            // here is what detects an unreadable URI.
            imageView.setImageURI(Uri.parse(uri));
            Drawable image = imageView.getDrawable();
            if (image != null) {
                String fileCache = getAvatarCacheFileName(uri, round);
                File file = new File(fileCache);
                // A cached rounded copy replaces the original. The cache is never refreshed, so a
                // changed picture at the same URI keeps its old rounded version until
                // deleteAvatarFile removes it.
                if (file.exists()) {
                    imageView.setImageURI(Uri.parse(fileCache));
                } else {
                    Bitmap src = ((BitmapDrawable) image).getBitmap();
                    // A mutable ARGB_8888 copy is made so the drawing code gets a bitmap with
                    // alpha, whatever config the decoded drawable had.
                    Bitmap conv_bm = src.copy(Bitmap.Config.ARGB_8888, true);
                    int w = conv_bm.getWidth();
                    int h = conv_bm.getHeight();
                    Bitmap bm = getRoundedCornerBitmap(imageView.getContext(), conv_bm, round, w, h, false, false, false, false);
                    imageView.setImageBitmap(bm);
                    try {
                        FileOutputStream out = new FileOutputStream(file);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                imageView.setImageResource(R.drawable.no_photo);
            }
        } else {
            imageView.setImageResource(R.drawable.no_photo);
        }
    }

    /**
     * Square QR code; returns null for null text, text that cannot be encoded, or any encoder
     * error.
     */
    public static Bitmap textToQRCode(String text, int img_size) {
        return textToQRCode(text, img_size, img_size);
    }

    public static Bitmap textToQRCode(String text, int img_width, int img_height) {
        Bitmap qr;
        try {
            qr = encodeAsBitmap(text, com.google.zxing.BarcodeFormat.QR_CODE, img_width, img_height);
        } catch (Exception e) {
            e.printStackTrace();
            qr = null;
        }
        return qr;
    }

    /**
     * Renders a barcode into a bitmap of the matrix size, which the writer makes at least as large
     * as requested. Set modules become black and the rest white.
     */
    private static Bitmap encodeAsBitmap(String contents, com.google.zxing.BarcodeFormat format, int img_width, int img_height) throws com.google.zxing.WriterException {
        if (contents == null) {
            return null;
        }
        Map<com.google.zxing.EncodeHintType, Object> hints = null;
        // A character set hint is passed only when a non-Latin-1 character is present. Otherwise
        // the library default applies.
        String encoding = guessAppropriateEncoding(contents);
        if (encoding != null) {
            hints = new EnumMap<>(com.google.zxing.EncodeHintType.class);
            hints.put(com.google.zxing.EncodeHintType.CHARACTER_SET, encoding);
        }
        com.google.zxing.MultiFormatWriter writer = new com.google.zxing.MultiFormatWriter();
        com.google.zxing.common.BitMatrix result;
        try {
            result = writer.encode(contents, format, img_width, img_height, hints);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        // RGB_565 is enough because the pixels are only opaque black or white.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * Returns "UTF-8" at the first character above 0xFF, otherwise null. "Привет" gives "UTF-8"
     * and "cafe" gives null.
     */
    private static String guessAppropriateEncoding(CharSequence contents) {
        String result = null;
        for (int i = 0; i < contents.length(); i++) {
            if (contents.charAt(i) > 0xFF) {
                result = "UTF-8";
                break;
            }
        }
        return result;
    }

    /**
     * Each pair of hex digits becomes one byte: "0aFF" gives {0x0A, (byte) 0xFF}. Input shorter
     * than two characters gives null.
     */
    public static byte[] convertHexToBytes(String hex) {
        byte[] result = null;
        if (hex != null && hex.length() / 2 != 0) {
            int len = hex.length();
            result = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                result[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4) + Character.digit(hex.charAt(i + 1), 16));
            }
        }
        return result;
    }

    /**
     * Upper-case hex, two digits per byte, negative bytes included: {0x0A, (byte) 0xFF} gives
     * "0AFF".
     */
    public static String convertBytesToHex(byte[] in) {
        StringBuilder result = new StringBuilder();
        for (byte b : in) {
            result.append(String.format("%02X", b));
        }
        return result.toString();
    }

    /**
     * Null and empty strings are returned unchanged.
     */
    public static String stringToUpper(String text) {
        String result = text;
        if (result != null && result.length() != 0) {
            result = result.toUpperCase();
        }
        return result;
    }

    /**
     * 64 bits gives 8 random bytes and therefore 16 hex characters, which is the length
     * isValidKey(String) accepts.
     */
    public static String cryptoGenerateChatKey() {
        byte[] key = cryptoGenerateKey(64);
        return key != null ? convertBytesToHex(key) : null;
    }

    /**
     * len is in bits and is divided by 8 for the byte count, so it should be a multiple of 8.
     */
    public static byte[] cryptoGenerateKey(int len) {
        byte[] keyBytes = null;
        try {
            SecureRandom random = new SecureRandom();
            keyBytes = new byte[len / 8];
            random.nextBytes(keyBytes);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("crypto", "AES secret key spec error");
        }
        return keyBytes;
    }

    /**
     * Runs only for a 16-byte key and non-empty text. Returns the raw cipher text, or null on any
     * cipher error.
     */
    private static byte[] _cryptEncode(byte[] key, byte[] text) {
        byte[] result = null;
        if (isValidKey(key) && text != null && text.length > 0) {
            SecretKeySpec skeySpec;
            Cipher cipher;

            try {
                skeySpec = new SecretKeySpec(key, CRYPT_ALGORITM);

                cipher = Cipher.getInstance(CRYPT_ALGORITM_CHIPPER);
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
                result = cipher.doFinal(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Mirror of _cryptEncode: the same key and transformation, in decrypt mode. A wrong key
     * normally fails the padding check and gives null.
     */
    private static byte[] _cryptDecode(byte[] key, byte[] text) {
        byte[] result = null;
        if (isValidKey(key) && text != null && text.length > 0) {
            SecretKeySpec skeySpec;
            Cipher cipher;

            try {
                skeySpec = new SecretKeySpec(key, CRYPT_ALGORITM);

                cipher = Cipher.getInstance(CRYPT_ALGORITM_CHIPPER);
                cipher.init(Cipher.DECRYPT_MODE, skeySpec);
                result = cipher.doFinal(text);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The text is turned into bytes with the platform default charset, and the result is "$1"
     * followed by Base64, which is plain ASCII.
     */
    @SuppressWarnings("unused")
    public static String cryptEncodeString(String text, String key) {
        String result = null;
        if (text != null) {
            byte[] out = cryptEncodeBytes(text.getBytes(), key);
            if (out != null) result = new String(out);
        }
        return result;
    }

    /**
     * key is hex text. Two 16-character parts joined by getChatKey give 32 hex characters, hence
     * 16 key bytes, as _cryptEncode requires. The output is "$1" followed by Base64 of the cipher
     * text, on one line.
     */
    public static byte[] cryptEncodeBytes(byte[] text, String key) {
        byte[] result = null;
        if (text != null) {
            byte[] encoded = _cryptEncode(convertHexToBytes(key), text);
            if (encoded != null && encoded.length > 0) {
                byte[] safe = Base64.encode(encoded, Base64.NO_WRAP);
                if (safe != null && safe.length > 0) {
                    // "$1" prefix marks an encrypted payload
                    byte[] pref = new byte[safe.length + 2];
                    pref[0] = '$';
                    pref[1] = '1';
                    System.arraycopy(safe, 0, pref, 2, safe.length);
                    result = pref;
                }
            }
        }
        return result;
    }

    /**
     * Accepts only input starting with the "$1" marker. Other text, including unencrypted
     * messages, yields null.
     */
    public static byte[] cryptDecodeBytes(byte[] text, String key) {
        byte[] result = null;
        if (text != null && text.length > 0 && text[0] == '$' && text[1] == '1') {
            // Base64 is decoded from offset 2, so the marker is skipped without copying the array.
            byte[] decoded = _cryptDecode(convertHexToBytes(key), Base64.decode(text, 2, text.length - 2, Base64.NO_WRAP));
            if (decoded != null && decoded.length > 0) result = decoded;
        }
        return result;
    }

    /**
     * Anything of two characters or fewer cannot hold the marker plus a payload and gives null at
     * once.
     */
    public static String cryptDecodeString(String text, String key) {
        String result = null;
        if (text != null && text.length() > 2) {
            byte[] out = cryptDecodeBytes(text.getBytes(), key);
            if (out != null) result = new String(out);
        }
        return result;
    }

    /**
     * 16 bytes is the AES-128 key size.
     */
    public static boolean isValidKey(byte[] key) {
        return key != null && key.length == 16;
    }

    /**
     * Counts the string's encoded bytes, not hex digits, so a 16-character hex string passes, such
     * as the one cryptoGenerateChatKey makes.
     */
    public static boolean isValidKey(String key) {
        return key != null && isValidKey(key.getBytes());
    }

    /**
     * Joins the stored "key" preference and the external key into one 32-character hex key. For
     * encoding the external part comes first, for decoding the stored part. Null is returned
     * unless both parts pass isValidKey.
     */
    public static String getChatKey(String external_key, Boolean encode) {
        String result = null;
        String internal_key = settings.getString("key", null);
        if (isValidKey(internal_key) && isValidKey(external_key)) {
            if (encode) {
                result = external_key + internal_key;
            } else {
                result = internal_key + external_key;
            }
        }
        return result;
    }

    /**
     * Sends a file URI to a chooser titled with the app name. Failures such as a missing handler
     * are only printed.
     */
    public static void shareImage(String file_name, Context context) {
        try {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(file_name)));
            shareIntent.setType("image/*");
            context.startActivity(Intent.createChooser(shareIntent, APP_NAME));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates a hidden app folder on external storage and returns it with a trailing slash. It
     * falls back to the storage root when the folder cannot be made.
     */
    public static String getExternalPath() {
        String external_path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        String path = external_path + ".MxMessengerX/";
        try {
            File p = new File(path);
            p.mkdirs();
            if (!p.exists()) {
                path = external_path;
            }
        } catch (Exception e) {
            e.printStackTrace();
            path = external_path;
        }
        return path;
    }

    /**
     * A null name gives "share-image.jpg" in the app folder.
     */
    public static String getShareFileName(String file_name) {
        return getExternalPath() + (file_name == null ? "share-image.jpg" : file_name);
    }

    public static File getShareFile(String file_name) {
        return new File(getShareFileName(file_name));
    }

    // Returns true when writing failed
    public static boolean saveBytesToFile(String file_name, byte[] data) {
        FileOutputStream oFile = null;
        Boolean error = true;

        try {
            oFile = new FileOutputStream(file_name);
            oFile.write(data);
            error = false;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (oFile != null) {
                    oFile.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return error;
    }

    /**
     * Opens the server's help command, with the stored credentials in the URL, inside the in-app
     * browser.
     */
    public static void openOnlineHelp(Context context) {
        openWebUrl(getURLCmdByDefault("help"), "Справка", context);
    }

    public static Intent openServices(Context context) {
        return openServices(context, false);
    }

    /**
     * Credentials and app fields go in the form data. With ret true, the browser intent is
     * returned without being started.
     */
    public static Intent openServices(Context context, Boolean ret) {
        String url = "https://services.example/service/index";
        HashMap<String, String> params = new HashMap<>();
        params.put("login", settings.getString("login", ""));
        params.put("password", settings.getString("password", ""));
        params.put("os_type", "android");
        params.put("app_id", APP_ID);
        // Keys starting with '!' are turned into intent extras by openWebUrl: this one becomes the
        // "homeUrl" extra, and "!return" decides whether the activity starts.
        params.put("!homeUrl", url);
        if (ret) {
            params.put("!return", "1");
        }
        return openWebUrl(url, "Сервисы", context, params);
    }

    public static Intent openWebUrl(String url, String title, Context context) {
        return openWebUrl(url, title, 0, context, null);
    }

    public static Intent openWebUrl(String url, String title, Context context, HashMap<String, String> post_data) {
        return openWebUrl(url, title, 0, context, post_data);
    }

    /**
     * Builds the intent for the in-app browser with url, title and timeout extras. post_data is
     * form-encoded into the "postData" extra. Returns null when building or starting fails.
     */
    public static Intent openWebUrl(String url, String title, long timeout, Context context, HashMap<String, String> post_data) {
        Boolean ret = false;
        Intent web;
        try {
            web = new Intent(context, MyWeb.class);
            web.putExtra("url", url);
            web.putExtra("title", title);
            web.putExtra("timeout", timeout);
            String postData = "";
            if (post_data != null) {
                for (HashMap.Entry<String, String> entity : post_data.entrySet()) {
                    // A '!' prefix marks a control entry: "!return" = "1" suppresses the start,
                    // and any other name becomes an extra without the '!'. An empty key makes
                    // substring throw, which is caught below and returns null.
                    if (entity.getKey().substring(0, 1).equals("!")) {
                        if ("return".equals(entity.getKey().substring(1))) {
                            ret = "1".equals(entity.getValue());
                        } else {
                            web.putExtra(entity.getKey().substring(1), entity.getValue());
                        }
                    }
                    if (postData.length() > 0) {
                        postData += "&";
                    }
                    // Control entries are also sent in the form data, with their '!' names. Only
                    // values are encoded, so "a b" is sent as "a+b".
                    postData += String.format("%s=%s", entity.getKey(), URLEncoder.encode(entity.getValue(), "UTF-8"));
                }
                web.putExtra("postData", postData);
            }
            if (!ret) {
                context.startActivity(web);
            }
        } catch (Exception e) {
            e.printStackTrace();
            web = null;
        }
        return web;
    }

    public static void openWebUrl(String url, String title, long timeout, Context context) {
        openWebUrl(url, title, timeout, context, null);
    }

    public static void openURI(String uri, Context context) {
        try {
            Intent goToURI = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(uri));
            context.startActivity(goToURI);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openActivity(String class_name, Context context) {
        try {
            Intent i = new Intent(context, Class.forName(class_name));
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void openAuto(String exec, Context context) {
        try {
            String[] params = exec.split("://", 2);
            String cmd = params[0];
            String line = params[1];
            Log.i("service", cmd + " " + line);
            switch (cmd) {
                case "web":
                    openWebUrl(line, null, context);
                    break;
                case "uri":
                    openURI(line, context);
                    break;
                case "activity":
                    openActivity(line, context);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null, empty or unparsable text gives an empty map, never null.
     */
    public static HashMap<String, String> jsonToStringsHash(String data) {
        if (data != null && data.length() > 0) {
            try {
                return jsonToStringsHash(new JSONObject(data));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return new HashMap<>();
    }

    /**
     * Every value is turned into its string form, so nested objects and numbers become JSON text.
     * Any error drops the partly filled map and returns an empty one.
     */
    @SuppressWarnings("WeakerAccess")
    public static HashMap<String, String> jsonToStringsHash(JSONObject data) {
        HashMap<String, String> local_data = new HashMap<>();
        if (data != null) {
            try {
                JSONArray names = data.names();
                if (names != null && names.length() > 0) {
                    for (int i = 0; i < names.length(); i++) {
                        String name = names.getString(i);
                        String value = data.getString(name);
                        local_data.put(name, value);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                local_data = new HashMap<>();
            }
        }
        return local_data;
    }

    /**
     * The player releases itself when playback completes. If creation fails, the null player
     * throws and the error is only printed.
     */
    public static void playIncomingMessageSound() {
        try {
            MediaPlayer mp = MediaPlayer.create(lastContext, R.raw.rec_start);
            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mp.release();
                }
            });
            mp.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showNotification(JSONObject json) {
        showNotification(jsonToStringsHash(json));
    }

    /**
     * Posts a notification and, when there is text, also shows a dialog with a button that copies
     * the text to the clipboard. The dialog needs lastContext to be able to show windows; if it
     * cannot, the failure is ignored and only the notification remains.
     */
    public static void showSystemNotification(final String message) {
        HashMap<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("message_type", "push");
        showNotification(data);

        if (message != null && message.length() > 0) {
            try {
                createDialog(lastContext, message, "Системное сообщение", "Закрыть", null, "Скопировать", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        setClipboard(lastContext, message);
                        toast(lastContext, "Текст сообщения скопирован в буфер обмена.");
                        dialog.cancel();
                    }
                }).show();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Fills defaults for a missing sender, type and text, turns the content into a short label,
     * posts it, then refreshes the launcher badge. Every failure is caught, so a bad map never
     * reaches the caller.
     */
    public static void showNotification(HashMap<String, String> data) {
        try {
            String from = data.get("user_from");
            String msg = data.get("message");
            String mtype = data.get("message_type");

            if (from == null || from.isEmpty()) {
                from = SYSTEM_USER;
            }

            if (mtype == null || mtype.isEmpty()) {
                mtype = "text";
            }

            if (msg == null || msg.isEmpty()) {
                msg = "";
            }

            // Parsing the missing or non-numeric message_id throws and is printed. Only the
            // fallback id below is then used.
            int msg_id = 0;
            try {
                msg_id = Integer.valueOf(data.get("message_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Without a positive server id, the id is a hash of sender, type and text. An
            // identical message replaces its earlier notification instead of stacking. The hash
            // uses the text before it is shortened below.
            if (msg_id < 1) {
                msg_id = (from + mtype + msg).hashCode();
            }

            // Audio and image messages show a fixed label, push messages show their full text, and
            // every other type shows at most the first 40 characters, or a generic label when
            // empty.
            switch (mtype) {
                case "audio":
                    msg = "Аудиофайл";
                    break;
                case "push":
                    break;
                case "image":
                    msg = "Изображение";
                    break;
                case "text":
                default:
                    if (!msg.isEmpty()) {
                        msg = msg.length() > 40 ? msg.substring(0, 40) : msg;
                    } else {
                        msg = "Сообщение";
                    }
                    break;
            }

            NotificationManager mNM = (NotificationManager) lastContext.getSystemService(Context.NOTIFICATION_SERVICE);
            String id = "ru.ellavia.mxmessenger";
            Notification.Builder mBuilder;
            // From Android O a channel is required. It is created once with high importance and
            // vibration; later calls find it and leave its settings unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                int importance = NotificationManager.IMPORTANCE_HIGH;
                String title = lastContext.getString(R.string.app_name);
                NotificationChannel mChannel = mNM.getNotificationChannel(id);
                if (mChannel == null) {
                    mChannel = new NotificationChannel(id, title, importance);
                    mChannel.enableVibration(true);
                    mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
                    mNM.createNotificationChannel(mChannel);
                }
                mBuilder = new Notification.Builder(lastContext, id);
            } else {
                mBuilder = new Notification.Builder(lastContext);
            }
            mBuilder.setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(from)
                    .setContentText(msg);
            Intent i = new Intent(lastContext, Login.class);
            i.putExtra("from", from);
            i.putExtra("message", msg);
            // Tapping opens the login screen with the sender and text as extras.
            // FLAG_CANCEL_CURRENT cancels an existing matching pending intent before the new one
            // is made.
            PendingIntent contentIntent = PendingIntent.getActivity(lastContext, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);

            mBuilder.setTicker(msg);
            mBuilder.setContentIntent(contentIntent);
            mBuilder.setContentText(msg);
            mBuilder.setDefaults(Notification.DEFAULT_SOUND);
            mBuilder.setAutoCancel(true);
            if (mNM != null) {
                mNM.notify(msg_id, mBuilder.build());
            }
            updateBadgeCount();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The log goes to the shared app folder as "log.txt".
     */
    public static String getLogFileName() {
        return getShareFileName("log.txt");
    }

    /**
     * With the "debug" preference set, System.out and System.err go to the log file, so every
     * printStackTrace in this class lands there. Otherwise both streams are pointed back at the
     * process's standard descriptors.
     */
    public static void setDebugToFile() {
        if (settings.getBoolean("debug", false)) {
            PrintStream out = null;
            try {
                String log_file_name = getLogFileName();
                out = new PrintStream(log_file_name);
                System.setErr(out);
                System.setOut(out);
                Log.i("stack trace to file", log_file_name);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("stack trace", "");
                if (out != null) {
                    out.close();
                }
            }
        } else {
            System.setErr(new PrintStream(new FileOutputStream(FileDescriptor.err)));
            System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out)));
            Log.i("stack trace to stdout", "");
        }
    }

    /**
     * Text shown to users and support, combining version, device, Android version, stored login
     * and network type.
     */
    public static String getAboutText() {
        return String.format("%s, %s (%s)\nPhone: %s\nAndroid: %s\nLogin: %s\nNetwork: %s",
                MyUtils.APP_NAME,
                MyUtils.getAppVersion(lastContext),
                MyUtils.getAppVersionCode(lastContext),
                MyUtils.getDeviceName(),
                MyUtils.getAndroidVersion(),
                MyUtils.settings.getString("login", ""),
                MyUtils.getNetworkTypeName()
        );
    }

    /**
     * Joins with ", " by stripping the brackets from Arrays.toString: {"a","b"} gives "a, b". Null
     * or empty gives "".
     */
    public static String join(String[] c) {
        String result = "";
        if (c != null && c.length != 0) {
            result = Arrays.toString(c);
            result = result.substring(1, result.length() - 1);
        }
        return result;
    }

    /**
     * Absolute difference split into days, hours, minutes and seconds, independent of argument
     * order. 90061000 ms gives d=1, h=1, m=1, s=1. Null if either date is null.
     */
    public static HashMap<String, Long> diffDate(Date d1, Date d2) {
        long diff;
        long Seconds;
        long Minutes;
        long Hours;
        long Days;
        HashMap<String, Long> diffs = null;
        if (d1 != null && d2 != null) {
            if (d1.getTime() > d2.getTime()) {
                diff = d1.getTime() - d2.getTime();
            } else {
                diff = d2.getTime() - d1.getTime();
            }
            Seconds = diff / 1000 % 60;
            Minutes = diff / (60 * 1000) % 60;
            Hours = diff / (60 * 60 * 1000) % 24;
            Days = diff / (24 * 60 * 60 * 1000);

            diffs = new HashMap<>();
            diffs.put("s", Seconds);
            diffs.put("m", Minutes);
            diffs.put("h", Hours);
            diffs.put("d", Days);
        }
        return diffs;
    }

    /**
     * Writes every preference except the password as one serialized HashMap to "settings.txt" in
     * the shared folder. Returns true when the object was written.
     */
    public static boolean saveSharedPreferencesToFile() {
        boolean res = false;
        ObjectOutputStream output = null;
        File dst = MyUtils.getShareFile("settings.txt");
        try {
            output = new ObjectOutputStream(new FileOutputStream(dst));
            // The file is on shared storage: the password stays out of it.
            HashMap<String, Object> all = new HashMap<>(MyUtils.settings.getAll());
            all.remove("password");
            output.writeObject(all);
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (output != null) {
                    output.flush();
                    output.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Reads the map written by saveSharedPreferencesToFile. Only whitelisted classes may be
     * deserialized; any other class aborts the read before the preferences are touched.
     */
    public static boolean loadSharedPreferencesFromFile() {
        boolean res = false;
        ObjectInputStream input = null;
        File src = MyUtils.getShareFile("settings.txt");
        try {
            input = new ObjectInputStream(new FileInputStream(src)) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    // Rejection happens per class while the stream is read, so unknown classes are
                    // never instantiated.
                    if (!SETTINGS_FILE_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "Unexpected class in settings file");
                    }
                    return super.resolveClass(desc);
                }
            };
            SharedPreferences.Editor prefEdit = MyUtils.settingsEditor;
            Map<String, ?> entries = (Map<String, ?>) input.readObject();
            // Cleared only once the file is read; the current password stays unless the file has one.
            String password = MyUtils.settings.getString("password", "");
            prefEdit.clear();
            prefEdit.putString("password", password);
            for (Map.Entry<String, ?> entry : entries.entrySet()) {
                Object v = entry.getValue();
                String key = entry.getKey();

                // Only the five preference scalar types are restored. Values of other types, such
                // as string sets, are skipped without error.
                if (v instanceof Boolean)
                    prefEdit.putBoolean(key, (Boolean) v);
                else if (v instanceof Float)
                    prefEdit.putFloat(key, (Float) v);
                else if (v instanceof Integer)
                    prefEdit.putInt(key, (Integer) v);
                else if (v instanceof Long)
                    prefEdit.putLong(key, (Long) v);
                else if (v instanceof String)
                    prefEdit.putString(key, ((String) v));
            }
            prefEdit.commit();
            res = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    public static void fullReset() {
        fullReset(false);
    }

    /**
     * Clears all preferences, recreates the local tables and empties the cache, each step in its
     * own try so one failure does not stop the rest. With goToLogin, the login screen then
     * replaces the current task.
     */
    public static void fullReset(Boolean goToLogin) {
        MyUtils.settingsEditor.clear();
        MyUtils.settingsEditor.commit();
        try {
            new LocalStorageHandler(MyUtils.lastContext).recreateTables();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            deleteAllFiles(getCacheDir());
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (goToLogin) {
            try {
                gotoLogin(MyUtils.lastContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing the task makes the login screen the only activity. NEW_TASK allows starting from a
     * non-activity context.
     */
    public static void gotoLogin(Context context) {
        Intent intent = new Intent(context, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Tries a normal service start first. If that throws, it retries as a foreground service on
     * Android O and later; on older versions the failure is only logged.
     */
    public static void startService(Context context, Intent intent) {
        try {
            Log.d("starting S service", context.getClass().getName());
            context.startService(intent);
            Log.d("service S started", context.getClass().getName());
        } catch (Exception e) {
            Log.e("simple service", e.getMessage());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try {
                    Log.d("starting F service", context.getClass().getName());
                    context.startForegroundService(intent);
                    Log.d("service F started", context.getClass().getName());
                } catch (Exception e2) {
                    Log.e("foreground service", e2.getMessage());
                }
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    public static void startService(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        startService(context, intent);
    }

    public static void startService(Context context) {
        startService(context, IMService.class);
    }

    /**
     * Reads this process's own importance. Visible but not focused still counts as foreground.
     */
    public static boolean isForeground() {
        ActivityManager.RunningAppProcessInfo myProcess = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(myProcess);
        return myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                || myProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE;
    }

    /**
     * Counts unread groups in local storage; a negative count is skipped so the badge is left
     * unchanged.
     */
    public static void updateBadgeCount() {
        LocalStorageHandler storage = new LocalStorageHandler(MyUtils.lastContext);
        int count = storage.getUnreadGroups();
        if (count >= 0) {
            updateBadgeCount(count);
        }
    }

    public static void updateBadgeCount(int count) {
        Log.d("updateBadgeCount", String.valueOf(count));
        try {
            ShortcutBadger.applyCount(lastContext, count);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
