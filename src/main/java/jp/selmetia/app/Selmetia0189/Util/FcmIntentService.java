/*
 * Keeps the server's push registration and the device's push notifications in step. MainActivity
 * calls updateRegistration, and the token arrives in a callback on the main thread. The form POST
 * then runs on an AsyncTask's background thread, and its outcome is written back on the main
 * thread into FCMregistered, which onNewToken resets to false. onMessageReceived turns each
 * incoming data message's message and itemID fields into one notification.
 */
package jp.selmetia.app.Selmetia0189.Util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import jp.selmetia.app.Selmetia0189.ApiHelper;
import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;

/**
 * The app's messaging service. updateRegistration sends the messaging token with the saved areaID
 * and the language to registrationPath; FCMregistered is true only after the server answered 200.
 * A received message posts a notification whose tap starts MainActivity with the message's itemID.
 */
public class FcmIntentService extends FirebaseMessagingService {

	public void updateRegistration(final MainActivity mainActivity) {
		// The listener is bound to mainActivity, so the Tasks API drops it if the activity stops
		// before the token arrives; then nothing is sent and FCMregistered keeps its old value.
		FirebaseMessaging.getInstance().getToken().addOnSuccessListener(mainActivity, new OnSuccessListener<String>() {
			@Override
			public void onSuccess(String token) {
				// areaID and lang are read when the token arrives, not when updateRegistration is
				// called, and a missing value is sent as an empty string.
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				final String url = mainActivity.parameters.get("registrationPath");
				final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair("token", token));
				params.add(new BasicNameValuePair("areaID", pref.getString("areaID", "")));
				params.add(new BasicNameValuePair("lang", pref.getString("lang", "")));
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(Void... v) {
						try {
							HttpPost request = new HttpPost(url);
							request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
							HttpResponse response = new DefaultHttpClient().execute(request);
							// 応答を読み切って接続を返す
							if (response.getEntity() != null) response.getEntity().consumeContent();
							// Any other status, such as 404 or 500, counts as not registered even
							// though the server answered.
							return response.getStatusLine().getStatusCode() == 200;
						} catch (IOException e) {
							return false;
						}
					}

					@Override
					protected void onPostExecute(Boolean registered) {
						// Runs on the main thread after doInBackground; commit writes
						// synchronously, so the flag is stored when this returns.
						pref.edit().putBoolean("FCMregistered", registered).commit();
					}
				}.execute();
			}
		});
	}

	// トークンが変わったら次の起動で登録し直す
	@Override
	public void onNewToken(String token) {
		PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("FCMregistered", false).commit();
	}

	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> data = message.getData();
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("itemID", data.get("itemID"));
		// 起動中でもアプリを開き直して記事を表示する
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for all pushes and
		// replaces its extras with this message's itemID.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Channels exist only from Android 8.0; creating the push channel again on each
			// message leaves an existing channel as the user set it.
			notificationManager.createNotificationChannel(ApiHelper.createNotificationChannel("push", getString(R.string.お知らせ), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// Every push shares notification id 0, so a new message replaces the one still shown;
		// setAutoCancel removes it once tapped.
		notificationManager.notify(0, new NotificationCompat.Builder(this, "push")
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(data.get("message"))
				.setContentIntent(contentIntent)
				.setAutoCancel(true)
				.build());
	}
}
