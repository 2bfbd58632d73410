/*
 * Reacts to Firebase token refreshes by saving the new token in the app settings under "token" and
 * then starting the app's service through MyUtils.
 */
package ru.ellavia.mxmessenger.services;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import ru.ellavia.mxmessenger.communication.MyUtils;

public class MyInstanceIDListenerService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        SendTokenToServer(refreshedToken);
    }

    public void SendTokenToServer(String refreshedToken) {
        MyUtils.restoreSettingsContext(this);
        MyUtils.settingsEditor.putString("token", refreshedToken);
        // commit writes synchronously, so the token is stored before the service starts.
        MyUtils.settingsEditor.commit();

        Log.i("push", "GCM Registration Token refreshed");

        MyUtils.startService(this);
    }
}
