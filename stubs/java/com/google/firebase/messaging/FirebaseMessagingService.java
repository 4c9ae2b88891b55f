/*
 * Stand-in for Firebase Cloud Messaging, which works only with the Google Play services app and
 * Google's servers that these machines lack. Only the members the app calls: the service base
 * class; nothing calls it here but the code (or a test) that hands it a message.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
