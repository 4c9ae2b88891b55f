/*
 * Robolectric tests of push messaging: the app registers its token with the test server until a
 * registration is accepted, registers again when the area changes, and turns a received data
 * message into a notification that opens its article. Each test saves an area, launches
 * MainActivity through the AppTestBase helpers and then reads what the test server recorded.
 * registrations() filters the server's posts down to the registration endpoint.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import jp.selmetia.app.Selmetia0189.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0189.Util.FcmIntentService;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

	/**
	 * Default shared preferences of the application, where the FCMregistered flag that these tests
	 * poll is kept.
	 */
	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The registration posts received, as "token=..&areaID=..&lang=..". */
	private List<String> registrations() {
		List<String> out = new ArrayList<>();
		// Each recorded post starts with its path and a newline; substring(14) cuts the 14
		// characters of "/registration\n" and leaves only the body.
		for (String post : server.posts()) if (post.startsWith("/registration\n")) out.add(post.substring(14));
		return out;
	}

	@Test
	public void aStartRegistersUntilTheServerAccepts() throws Exception {
		saveArea("1");
		// With the server stopped, the registration attempt made at start is refused.
		server.stop();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// the answer of the refused registration, before the sync (posted for 1 s later) runs
		while (!prefs().contains("FCMregistered")) {
			// The main looper is idled by hand so the answer can land; the loop ends once the key
			// exists at all, whether true or false.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// The default of true makes this fail if the key were absent, so only a stored false
		// passes.
		assertFalse(prefs().getBoolean("FCMregistered", true));
		server.start();
		// Restarting the server does not bring a retry within this launch: after the sync, no
		// registration post has arrived.
		waitUntil(() -> controller.get().loading.getVisibility() != View.VISIBLE && controller.get().menuCode.equals("top"));
		assertTrue(registrations().isEmpty());

		// A new launch, with the flag still false, registers again, and this time the server
		// accepts.
		launch();
		waitUntil(() -> prefs().getBoolean("FCMregistered", false));
		assertEquals(1, registrations().size());
		// The body carries the saved area 1 and the language ja.
		assertTrue(registrations().get(0).matches("token=[^&]+&areaID=1&lang=ja"));

		// Once the flag is true, a further launch posts no registration, so the count stays at 1.
		launch();
		assertEquals(1, registrations().size());
	}

	@Test
	public void savingAnotherAreaRegistersAgain() {
		saveArea("1");
		MainActivity activity = launch();
		// Choosing area 3 in the area dialog saves it, which must trigger a second registration
		// that carries the new area.
		AlertTest.chooseArea(activity, "3");
		waitUntil(() -> registrations().size() == 2);
		assertTrue(registrations().get(1).contains("&areaID=3&"));
	}

	@Test
	public void aPushedItemOpensInTheApp() {
		saveArea("1");
		Bundle data = new Bundle();
		data.putString("itemID", "2");
		data.putString("message", "年末年始の収集について");
		// A data message with itemID and message keys is handed straight to the messaging service,
		// as FCM would deliver it.
		Robolectric.setupService(FcmIntentService.class).onMessageReceived(new RemoteMessage(data));
		List<Notification> posted = shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals("年末年始の収集について", posted.get(0).extras.getString(Notification.EXTRA_TEXT));

		// getSavedIntent gives the Intent wrapped in the notification's PendingIntent, so
		// launching MainActivity with it acts as a tap on the notification.
		Intent open = shadowOf(posted.get(0).contentIntent).getSavedIntent();
		controller = Robolectric.buildActivity(MainActivity.class, open).setup();
		MainActivity activity = controller.get();
		waitUntil(() -> activity.getSupportFragmentManager().findFragmentById(R.id.modal_container) instanceof ArticleFragment);
		settle(600);
		// The article opens as a modal over the top screen, so menuCode stays top.
		assertEquals("top", activity.menuCode);
		assertTrue(texts(activity.modalContainer).contains("年末年始の収集について"));

		// The article's news button switches the main screen to the news menu, whose list holds
		// another item from the stub data.
		activity.modalContainer.findViewById(R.id.news_button).performClick();
		waitUntil(() -> activity.menuCode.equals("news") && activity.loading.getVisibility() != View.VISIBLE);
		assertTrue(texts(activity.mainContainer).contains("粗大ごみの受付時間"));
	}
}
