// Plain stand-in for Firebase Cloud Messaging (firebase-messaging FirebaseMessagingService): an android.app.Service whose callbacks are called by whoever delivers a push.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
