/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: the push service can't be had here.
 * A plain Service; a push reaches onMessageReceived only when a caller hands one in.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
