/*
 * Posts a notification on the "alert" channel built from the broadcast's "id" and "message"
 * extras. On Android 8.0 and later, where notifications need a channel, it creates that channel
 * first. The id, which defaults to 0, is both the request code and the notification id. Alerts
 * with different ids show separately, while a repeated id replaces the earlier notification.
 */
package jp.selmetia.app.Selmetia0189.Util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import jp.selmetia.app.Selmetia0189.ApiHelper;
import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;

/**
 * Shows the notification of a collection-day alert set by LocalNotificationManager; a tap on it
 * opens the app.
 */
public class AlertReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			notificationManager.createNotificationChannel(ApiHelper.createNotificationChannel("alert", context.getString(R.string.ごみの日の通知), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// FLAG_UPDATE_CURRENT refreshes an existing PendingIntent with the same request code.
		// FLAG_IMMUTABLE is required when targeting Android 12 and later.
		PendingIntent contentIntent = PendingIntent.getActivity(context, intent.getIntExtra("id", 0), new Intent(context, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		// Auto-cancel removes the notification once it is tapped, and the tap opens MainActivity.
		notificationManager.notify(intent.getIntExtra("id", 0), new NotificationCompat.Builder(context, "alert")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(context.getString(R.string.app_name))
				.setContentText(intent.getStringExtra("message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build());
	}
}
