/*
 * Stand-in for Google Play services, which needs the Google Play services app and Google's servers that
 * these machines lack. Only the members the app calls; nothing is drawn.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.IntentSender;

public class ConnectionResult {
    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }

    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
    }
}
