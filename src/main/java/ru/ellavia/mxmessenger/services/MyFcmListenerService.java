/*
 * Receives Firebase Cloud Messaging pushes and hands each one to IMService as an intent with
 * action "push", copying the payload's "data" entry when it is present.
 */
package ru.ellavia.mxmessenger.services;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.ellavia.mxmessenger.communication.MyUtils;

public class MyFcmListenerService extends FirebaseMessagingService {
    public MyFcmListenerService() {
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("push received", message.getMessageId());
        Map<String,String> map = message.getData();

        Intent intent = new Intent(this, IMService.class);
        intent.putExtra("action", "push");

        // A push without a "data" key still starts the service, just with no data extra.
        if (map.containsKey("data")) {
            intent.putExtra("data", map.get("data").toString());
            Log.d("push received data", map.get("data").toString());
        }
        MyUtils.startService(this, intent);
    }

}
