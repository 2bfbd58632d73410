/*
 * Fetches the current Firebase token on the IntentService worker thread, stores it in settings
 * under "token" and starts the app's service, as the token-refresh listener does.
 */
package ru.ellavia.mxmessenger.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.concurrent.TimeUnit;

import ru.ellavia.mxmessenger.communication.MyUtils;

public class MyRegistrationIntentService extends IntentService {
    String FCM_token = null;
    public MyRegistrationIntentService() {
        super("Registration Intent Service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Waits one second before asking for the token; an interruption here is caught and
            // logged, and then nothing is stored.
            TimeUnit.SECONDS.sleep(1);
            MyUtils.restoreSettingsContext(this);
            FCM_token = FirebaseInstanceId.getInstance().getToken();
            MyUtils.settingsEditor.putString("token", FCM_token);
            MyUtils.settingsEditor.commit();

            MyUtils.startService(this);
        } catch (Exception e) {
            Log.e("push", "failed", e);
        }
    }

}
