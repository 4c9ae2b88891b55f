/*
 * Static wrappers that pass permission checks, permission requests and rationale queries to
 * MainActivity's own Activity methods, plus a NotificationChannel factory. MainActivity uses the
 * permission wrappers for the notification request on Android 13 and later. init does nothing, and
 * the private constructor stops instances from being created.
 */
package jp.selmetia.app.Selmetia0189;

import android.app.NotificationChannel;

public final class ApiHelper
{
    private ApiHelper()
    { }

    public static void init()
    {

    }

    public static int checkSelfPermission(MainActivity activity, String permission)
    {
        return activity.checkSelfPermission(permission);
    }

    public static void requestPermissions(MainActivity activity, String[] permissions, int requestCode)
    {
        activity.requestPermissions(permissions, requestCode);
    }

    public static boolean shouldShowRequestPermissionRationale(MainActivity activity, String permission)
    {
        return activity.shouldShowRequestPermissionRationale(permission);
    }

    public static NotificationChannel createNotificationChannel(String channelId,CharSequence channelName, int importance)
    {
        return new NotificationChannel(channelId,channelName,importance);
    }


}
