/*
 * Stand-in for Firebase Cloud Messaging, which works only with the Google Play services app and
 * Google's servers that these machines lack. Only the members the app calls: a token for this install.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /** Made once per process; nothing here delivers messages to it. */
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<String>(token);
    }
}
