/*
 * Hosts the main screen as two tabs: "dialogs" runs FriendList and "services" takes its content
 * from MyUtils.openServices. Each tab change records the tab id and rebuilds the options menu.
 * Building that menu and handling its item selections are both handed to the activity of the
 * current tab. On the first launch tracked by the show_tips_permission_2 setting, a notice lists
 * the required access and, however it is closed, leads to one batch permission request.
 */
package ru.ellavia.mxmessenger;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TabHost;

import ru.ellavia.mxmessenger.communication.MyUtils;

public class MainActivity extends TabActivity {
    /**
     * Updated on every tab change; it starts as "dialogs", which is the tag of the first tab
     * added.
     */
    private String selectedTab="dialogs"; // last selected tab
    /**
     * Request codes 1–7 each name one permission, for single requests made through
     * requestPermission; REQUEST_CODE_PERMISSION_ALL is set well apart from them for the batch
     * request.
     */
    public static final int REQUEST_CODE_PERMISSION_READ_CONTACTS = 1;
    public static final int REQUEST_CODE_PERMISSION_CAMERA = 2;
    public static final int REQUEST_CODE_PERMISSION_RECORD_AUDIO = 3;
    public static final int REQUEST_CODE_PERMISSION_WRITE_EXTERNAL_STORAGE = 4;
    public static final int REQUEST_CODE_PERMISSION_READ_EXTERNAL_STORAGE = 5;
    public static final int REQUEST_CODE_PERMISSION_ACCESS_COARSE_LOCATION = 6;
    public static final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION = 7;
    public static final int REQUEST_CODE_PERMISSION_ALL = 1000000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        TabHost tabHost = getTabHost(); // The activity TabHost
        TabHost.TabSpec spec; // Reusable TabSpec for each tab
        Intent intent; // Reusable Intent for each tab
        
        intent = new Intent(this, FriendList.class);
        // Forwards the "from" extra that Login passed in, so FriendList receives it.
        if (getIntent().hasExtra("from")) intent.putExtra("from", getIntent().getStringExtra("from"));
        spec = tabHost.newTabSpec("dialogs")
            .setIndicator("Диалоги")
            .setContent(intent);
        tabHost.addTab(spec);
        
        spec = tabHost.newTabSpec("services")
            .setIndicator("Сервисы")
            .setContent(MyUtils.openServices(this,true));
        tabHost.addTab(spec);

        ActionBar ab = getActionBar();
        MyUtils.setActionBarCorpColor(ab,this);
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                selectedTab=tabId;
                // Makes the framework call onCreateOptionsMenu again, so the menu follows the
                // newly selected tab.
                invalidateOptionsMenu();
                Log.d("tab id",tabId);
            }
        });
        // The flag defaults to true and is committed as false before the notice appears, so the
        // notice shows at most once even if the app is closed while it is open.
        if(MyUtils.settings.getBoolean("show_tips_permission_2",true)){
            MyUtils.settingsEditor.putBoolean("show_tips_permission_2", false);
            MyUtils.settingsEditor.commit();
            String text="Для корректной работы программы необходимы:\n\n" +
                    "1. Доступ в Интернет (GSM или Wi-Fi).\n" +
                    "2. Доступ к push-уведомлениям (прием сообщений).\n" +
                    "3. Доступ к геопозици (получение информации по месту нахождения).\n" +
                    "4. Доступ к камере и альбомам (отправка фото).\n" +
                    "5. Доступ к микрофону (запись аудио).\n" +
                    "6. Чтение и запись на накопитель (хранение, пересылка информации).\n\n" +
                    "Управлять правами доступа вы можете в настройках - Разрешения\n\n" +
                    "Если вы с чем-то не согласны, то удалите приложение.";
            DialogInterface.OnClickListener l=new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestAllPermissions();
                }
            };
            // Whichever way the notice closes, a permission request follows; a button press also
            // dismisses the dialog, so both the click listener and the dismiss listener run.
            MyUtils.createDialog(this,text,null,null,l).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    requestAllPermissions();
                }
            }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    requestAllPermissions();
                }
            }).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Only the batch request code has a case; results for the single request codes are ignored
        // here.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_ALL:{
                if (grantResults.length > 0&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                break;
            }
        }
    }
    private void requestAllPermissions(){
        // Asks for all eight permissions in one system request under the batch code, so the system
        // shows its prompts one after another.
        String[] permissions={
                Manifest.permission.READ_CONTACTS
                ,Manifest.permission.CAMERA
                ,Manifest.permission.RECORD_AUDIO
                ,Manifest.permission.WRITE_EXTERNAL_STORAGE
                ,Manifest.permission.READ_EXTERNAL_STORAGE
                ,Manifest.permission.ACCESS_COARSE_LOCATION
                ,Manifest.permission.ACCESS_FINE_LOCATION
                ,Manifest.permission.READ_PHONE_STATE
        };
        ActivityCompat.requestPermissions(this,permissions,REQUEST_CODE_PERMISSION_ALL);
    }

    private void requestPermission(String permission, int rcPERMISSION_CODE){
        ActivityCompat.requestPermissions(this, new String[]{permission}, rcPERMISSION_CODE);
    }
    /**
     * Shows a rationale dialog whose OK button requests the single permission with the given code.
     */
    private void showExplanation(String title,
                                 String message,
                                 final String permission,
                                 final int permissionRequestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        MainActivity.this.requestPermission(permission, permissionRequestCode);
                    }
                });
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first so items from the previously selected tab do not remain when the current
        // tab's activity fills the menu.
        menu.clear();
        Activity a = getCurrentActivity();
        return a.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onMenuItemSelected (int featureId, MenuItem item){
        // Hands menu selection to the activity of the current tab, matching how the menu itself
        // was built.
        Activity a = getCurrentActivity();
        return a.onMenuItemSelected(featureId,item);
    }
}
