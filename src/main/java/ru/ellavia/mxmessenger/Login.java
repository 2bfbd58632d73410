/*
 * Runs the sign-in screen, which handles plain login, sign-up and password reset through one form.
 * onCreate restores settings, may block the screen behind an unlock dialog, makes sure a chat key
 * exists, upgrades local storage, starts the registration service and fills the fields from saved
 * settings, auto-submitting when login and password are both stored. The field state and the
 * visibility of the login button together select the mode: onRegistrationClick and onRestoreClick
 * set state and call onRegClick, which hides the login button. onLoginClick then sends the
 * matching command on a worker thread and hands the reply back to the UI thread through a Handler.
 */
package ru.ellavia.mxmessenger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.redmadrobot.inputmask.MaskedTextChangedListener;
import com.redmadrobot.inputmask.helper.AffinityCalculationStrategy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import ru.ellavia.mxmessenger.communication.MessageReader;
import ru.ellavia.mxmessenger.communication.MyUtils;
import ru.ellavia.mxmessenger.services.MyRegistrationIntentService;
import ru.ellavia.mxmessenger.tools.LocalStorageHandler;

public class Login extends Activity {
    private EditText usernameText,passwordText,passwordText2,nicknameText,serverText;
    private LinearLayout advancedSettings;
    private LinearLayout fields;
    private LinearLayout regRestPanel;
    private Button loginButton;
    private Button cancelButton;
    private Button regButton;
    private TextView processText;
    private TextView cancelText;
    private TextView loginTitle;
    /**
     * Mode selector: 0 is plain login, 1 is sign-up and 2 is password reset; it picks labels in
     * onRegClick and updateProcessText and the command in onLoginClick, and only onCancelClick
     * sets it back to 0.
     */
    private Integer state=0;

    private void registerBackground(){
        Intent intent = new Intent(this, MyRegistrationIntentService.class);
        startService(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_screen);
        setTitle("Авторизация");
        MyUtils.restoreSettingsContext(this);
        MyUtils.setDebugToFile();
        // Locked only when a non-empty lock_code is stored; an absent or empty code leaves the
        // screen usable.
        Boolean lock = MyUtils.settings.contains("lock_code")&&MyUtils.settings.getString("lock_code", "").length() > 0;
        // The dialog is only queued here, so its click handlers run after onCreate has bound the
        // views and filled the fields they read.
        if(lock){
            android.util.Log.d("Lock", "app remote locked");
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
            AlertDialog.Builder alert = MyUtils.createDialog(this, "Приложение заблокировано владельцем телефона, введите пароль блокировки:", "Блокировка",
                    "Закрыть",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Closing the lock dialog ends the whole process rather than just this
                            // activity.
                            System.exit(0);
                        }
                    },
                    "Разблокировать",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (MyUtils.settings.getString("lock_code", "").equals(input.getText().toString())) {
                                Boolean login = false;
                                // With remote_locked set, a correct code only clears that flag and
                                // leaves the user on the form; otherwise the unlock also triggers
                                // the auto-login that the check near the end of onCreate skipped
                                // while locked.
                                if(MyUtils.settings.getBoolean("remote_locked", false)) {
                                    MyUtils.settingsEditor.remove("remote_locked");
                                }else login=true;
                                MyUtils.settingsEditor.commit();
                                MyUtils.toast(Login.this, "Приложение разблокировано.");
                                if(login&&usernameText.length() > 0&&passwordText.length() > 0) loginButton.performClick();
                                dialogInterface.dismiss();
                            } else {
                                MyUtils.toast(Login.this,"Неверный код разблокировки.");
                                // A wrong code also ends the process, so each launch gets a single
                                // attempt.
                                System.exit(0);
                            }
                        }
                    }
            );
            alert.setView(input);
            // Not cancelable, so back or an outside tap cannot bypass the code; only the two
            // buttons close it.
            alert.setCancelable(false);
            alert.show();
        }
        loginButton = (Button)findViewById(R.id.login);
        cancelButton = (Button)findViewById(R.id.login_cancel_button);
        regButton = (Button)findViewById(R.id.login_reg_button);

        usernameText = (EditText)findViewById(R.id.userName);
        passwordText = (EditText)findViewById(R.id.password);
        passwordText2 = (EditText)findViewById(R.id.password2);
        serverText = (EditText)findViewById(R.id.login_server);
        nicknameText = (EditText)findViewById(R.id.nickname);
        advancedSettings = (LinearLayout)findViewById(R.id.login_activity_advanced_settings);
        fields = (LinearLayout)findViewById(R.id.login_activity_fields);
        regRestPanel = (LinearLayout)findViewById(R.id.reg_rest_panel);
        processText = (TextView)findViewById(R.id.processText);
        cancelText = (TextView)findViewById(R.id.cancelText);
        loginTitle = (TextView)findViewById(R.id.login_title);
        // The stored server wins over the built-in default, and the field shows whatever URL
        // MyUtils now holds.
        MyUtils.setApiUrl(MyUtils.settings.getString("server", "https://s.messenger-api.example/"));
        serverText.setText(MyUtils.getApiUrl());
        String key = MyUtils.settings.getString("key", null);
        // Covers both a missing key (null) and a stored one that fails validation; the new key is
        // committed at once so the next launch reuses it.
        if (!MyUtils.isValidKey(key)) {
            key = MyUtils.cryptoGenerateChatKey(); // create new random key
            Log.d("crypt", "generate new key");
            MyUtils.settingsEditor.putString("key", key);
            MyUtils.settingsEditor.commit();
        }
        LocalStorageHandler lsh = new LocalStorageHandler(this);
        lsh.runUpgradeIfNeeded(); // updates database if outdated
        this.registerBackground();
        // A numeric keyboard, plus a key listener that also accepts the punctuation the mask
        // inserts (+, -, parentheses, space).
        usernameText.setInputType(InputType.TYPE_CLASS_NUMBER);
        usernameText.setKeyListener(DigitsKeyListener.getInstance("1234567890+-() "));
        List<String> affineFormats = new ArrayList<>();
        // Installs a fixed +7 phone mask with no alternative formats; the value callback is empty,
        // so digits are read back later through getCleanLogin.
        MaskedTextChangedListener listener = MaskedTextChangedListener.Companion.installOn(
                usernameText,
                "+7 ([000]) [000]-[00]-[00]",
                affineFormats,
                AffinityCalculationStrategy.PREFIX,
                new MaskedTextChangedListener.ValueListener() {
                    @Override
                    public void onTextChanged(boolean maskFilled, @NotNull String extractedValue) {
                    }
                });
        usernameText.setHint(listener.placeholder());
        // Set after the mask is installed, so the stored digits are shown through the mask.
        usernameText.setText(MyUtils.settings.getString("login", ""));
        passwordText.setText(MyUtils.settings.getString("password", ""));
        nicknameText.setText(MyUtils.settings.getString("name", ""));
        serverText.setText(MyUtils.getApiUrl());
        if(usernameText.length() > 0) passwordText.requestFocus();
        // Auto-submits saved credentials, but not while the lock dialog is pending; in that case
        // the unlock handler does it.
        if(!lock&&usernameText.length() > 0&&passwordText.length() > 0)loginButton.performClick();
        // Enter key submits login (password field) or registration (nickname field)
        View.OnKeyListener EditTextEnterListener = new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean b=false;
                if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    b=true;
                    // True means the form is in sign-up or reset mode, because onRegClick hides
                    // the login button.
                    Boolean i=loginButton.getVisibility() != View.VISIBLE;
                    // Enter in the password field submits only in login mode, and Enter in the
                    // nickname field only in sign-up/reset mode; any Enter press is consumed
                    // either way.
                    if (v==passwordText&&!i) {
                        onLoginClick(null);
                    }else if (v==nicknameText&&i) {
                        onRegClick(null);
                    }
                }
                return b;
            }
        };
        nicknameText.setOnKeyListener(EditTextEnterListener);
        passwordText.setOnKeyListener(EditTextEnterListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, not just at creation; any exception from restarting
        // the service is swallowed so resuming continues.
        MyUtils.restoreSettingsContext(this);
        try {
            registerBackground();
        }catch (Exception e){}
        super.onResume();
    }

    public void onAdvancedClick(View view){
        // Reveals the server settings and hides the view that was tapped, so the toggle works only
        // once per screen.
        advancedSettings.setVisibility(View.VISIBLE);
        view.setVisibility(View.GONE);
    }

    public String getCleanLogin(){
        // Keeps digits only, e.g. "+7 (900) 123-45-67" becomes "79001234567"; this is what gets
        // stored and validated.
        return usernameText.getText().toString().replaceAll("\\D","");
    }

    public void onLoginClick(View view){
        // The mode is read from the login button's visibility, not from state.
        Boolean registration = (loginButton.getVisibility() != View.VISIBLE);
        final String login = getCleanLogin();
        // Credentials are committed before any validation, so even a rejected entry replaces the
        // saved login and password.
        MyUtils.settingsEditor.putString("login", login);
        MyUtils.settingsEditor.putString("password", passwordText.getText().toString());
        MyUtils.settingsEditor.commit();
        if(login.length() > 0){
            // A password is required only in plain login mode; sign-up and reset need just the
            // number.
            if(registration||passwordText.length() > 0){
                if(MyUtils.isValidPhone(login)) {
                    if ((serverText.length() > 0) && (MyUtils.isValidUrl(serverText.getText().toString()))) {
                        MyUtils.setApiUrl(serverText.getText().toString());
                        final HashMap<String, String> params = new HashMap<String, String>();
                        // In sign-up and reset mode the request carries reg_type=sms; a plain
                        // login sends an empty map.
                        if (registration) params.put("reg_type", "sms");
                        // Created on the UI thread, so the runnable posted from the worker runs
                        // there and may touch views.
                        final Handler handler = new Handler();
                        String t;
                        if (registration) {
                            // Only state 1 sends sign; any other state in this mode, including 0
                            // if onRegClick was reached without a state change, sends reset.
                            t = state == 1 ? "sign" : "reset";
                        } else t = "login";
                        final String cmd = t;
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The network request runs off the UI thread; only its reply is
                                // posted back.
                                final JSONObject reply = MessageReader.requestCMD(cmd, params);
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(MyUtils.notError(reply)) {
                                            // After a successful sign-up or reset, onCancelClick
                                            // returns the form to login mode and the toast depends
                                            // on which command was sent.
                                            if (registration) {
                                                onCancelClick(null);
                                                if ("sign".equals(cmd)) MyUtils.toast(getApplicationContext(), "Вы успешно зарегистрировались, пароль отправлен на указанный номер.");
                                                else MyUtils.toast(getApplicationContext(), "Новый пароль отправлен на указанный номер.");
                                            } else {
                                                Intent i = new Intent(Login.this, MainActivity.class);
                                                // Passes the "from" extra on to MainActivity, and
                                                // finish keeps back from returning to this screen.
                                                if(getIntent().hasExtra("from"))i.putExtra("from",getIntent().getStringExtra("from"));
                                                startActivity(i);
                                                finish();
                                            }
                                        }else{
                                            MyUtils.toastError(getApplicationContext(),reply);
                                            // On failure the hidden fields are shown again and the
                                            // prompt is reset for the current state.
                                            fields.setVisibility(View.VISIBLE);
                                            updateProcessText();
                                        }
                                    }
                                });
                            }
                        });
                        // The fields are hidden and the connecting text shown before the thread
                        // starts, so the user cannot submit twice while it is in flight.
                        fields.setVisibility(View.GONE);
                        processText.setText(R.string.login_connecting);
                        thread.setDaemon(true);
                        thread.start();
                    }else MyUtils.toast(this,"Укажите корректный адрес сервера.");
                }else MyUtils.toast(getApplicationContext(),"Введите корректный номер.");
            }else MyUtils.toast(getApplicationContext(),"Введите номер и пароль.");
        }else{
            // An empty number gets a prompt that also asks for the password only in login mode.
            if(state==0) MyUtils.toast(getApplicationContext(),"Введите номер и пароль.");
            else MyUtils.toast(getApplicationContext(),"Введите номер.");
        }
    }

    public void onRegClick(final View view){
        // The first call switches the form into sign-up/reset mode; a call while the login button
        // is already hidden submits through onLoginClick instead.
        if(loginButton.getVisibility() == View.VISIBLE) {
            loginButton.setVisibility(View.GONE);
            cancelText.setVisibility(View.VISIBLE);
            passwordText.setVisibility(View.GONE);
            regRestPanel.setVisibility(View.GONE);
            // With state 0 the button and title keep their current texts.
            if(state==1){
                regButton.setText("Продолжить");
                loginTitle.setText("Регистрация");
            }else if(state==2){
                regButton.setText("Получить пароль");
                loginTitle.setText("Восстановление пароля");
            }
            updateProcessText();
            regButton.setVisibility(View.VISIBLE);
        }else{
            onLoginClick(null);
        }
    }

    public void onCancelClick(View view){
        // Restores login mode; it is also called after a successful sign-up or reset.
        state=0;
        loginTitle.setText("Авторизация");
        updateProcessText();
        fields.setVisibility(View.VISIBLE);
        loginButton.setVisibility(View.VISIBLE);
        passwordText.setVisibility(View.VISIBLE);
        cancelText.setVisibility(View.GONE);
        regButton.setVisibility(View.GONE);
        regRestPanel.setVisibility(View.VISIBLE);
    }

    private void updateProcessText(){
        if(state==0) processText.setText("Введите номер и пароль");
        else processText.setText("Введите номер");
    }

    public void onRegistrationClick(final View view){
        // state must be set before onRegClick, which reads it to pick the labels.
        state=1;
        onRegClick(view);
    }

    public void onRestoreClick(final View view){
        state=2;
        onRegClick(view);
    }

    public void onSetSettingsDefaultClick(final View view){
        // Only the field is reset; the API URL changes at the next submission, when onLoginClick
        // passes the field to setApiUrl.
        serverText.setText("https://s.messenger-api.example/");
    }

    public void onHelpClick(View view){
        String uri="https://messenger-docs.example/docs/privacy.pdf";
        MyUtils.openURI(uri, this);
    }
    public void onTermsClick(View view){
        String uri="https://messenger-docs.example/docs/terms.pdf";
        MyUtils.openURI(uri, this);
    }
}
