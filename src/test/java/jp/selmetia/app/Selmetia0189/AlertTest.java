/*
 * Runs the app under Robolectric against the local data server and checks the collection-day
 * alarms through ShadowAlarmManager. Each test saves area 1, launches, then picks area 2 through
 * the area screens; area 2's days are Tuesday, Wednesday and Friday. Alarms are compared as sorted
 * minute strings against times computed from the current date, so the expected lists depend on the
 * day the tests run.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TimePicker;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.selmetia.app.Selmetia0189.Util.FcmIntentService;

@RunWith(RobolectricTestRunner.class)
public class AlertTest extends AppTestBase {
	/**
	 * Minute precision in the default time zone, the same local fields the app builds its alarm
	 * times from.
	 */
	private static final SimpleDateFormat FORMAT = new SimpleDateFormat("yyyyMMdd HH:mm");

	/** Picks the area on the area selection screen opened from the area settings, and saves it. */
	static void chooseArea(MainActivity activity, String areaID) {
		activity.changeMainFragment("area");
		waitUntil(() -> activity.mainContainer.findViewById(R.id.area_button) != null);
		activity.mainContainer.findViewById(R.id.area_button).performClick();
		waitUntil(() -> activity.modalContainer.findViewById(R.id.area_list_view) != null);
		// Lets the modal's list finish appearing before its rows are read.
		settle(600);
		ListView list = activity.modalContainer.findViewById(R.id.area_list_view);
		for (int i = 0; i < list.getCount(); i++) {
			// Clicks every row whose areaID matches; with distinct IDs that is one row.
			if (areaID.equals(((Map<?, ?>) list.getItemAtPosition(i)).get("areaID"))) list.performItemClick(null, i, i);
		}
		activity.modalContainer.findViewById(R.id.save_button).performClick();
		settle(600);
	}

	private static ShadowAlarmManager alarmManager(Context context) {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
	}

	/** Times of the alarms set, sorted. */
	private static List<String> alarms(Context context) {
		List<String> out = new ArrayList<>();
		// triggerAtTime is in epoch milliseconds and is formatted in local time.
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager(context).getScheduledAlarms()) out.add(FORMAT.format(new Date(alarm.triggerAtTime)));
		Collections.sort(out);
		return out;
	}

	/** Alert times for the given weekdays (1 = Sunday) from now to the end of the calendar the server serves (two months after this one). */
	private static List<String> expected(int daysBefore, int hour, int minute, Integer... weekdays) {
		List<String> out = new ArrayList<>();
		Calendar day = Calendar.getInstance();
		// Months are counted as year*12+month, and the bound is three months on: run in November,
		// the loop covers November, December and January.
		int endMonth = (day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH)) + 3;
		for (; day.get(Calendar.YEAR) * 12 + day.get(Calendar.MONTH) < endMonth; day.add(Calendar.DAY_OF_MONTH, 1)) {
			if (!Arrays.asList(weekdays).contains(day.get(Calendar.DAY_OF_WEEK))) continue;
			Calendar alert = (Calendar) day.clone();
			alert.set(Calendar.HOUR_OF_DAY, hour);
			alert.set(Calendar.MINUTE, minute);
			alert.add(Calendar.DAY_OF_MONTH, -daysBefore);
			// Drops alerts already past, as the app does, e.g. today's 7:00 alert when the tests
			// run at 9:00.
			if (alert.getTimeInMillis() > System.currentTimeMillis()) out.add(FORMAT.format(alert.getTime()));
		}
		return out;
	}

	@Test
	public void savingAnAreaSetsItsAlerts() {
		saveArea("1");
		MainActivity activity = launch();
		chooseArea(activity, "2");
		// Calendar weekdays 3, 4 and 6 are Tuesday, Wednesday and Friday, area 2's collection
		// days, with same-day alerts at 7:00.
		assertEquals(expected(0, 7, 0, 3, 4, 6), alarms(activity));
	}

	@Test
	public void switchingATypeOffRemovesItsDaysAndOnBringsThemBack() {
		saveArea("1");
		MainActivity activity = launch();
		chooseArea(activity, "2");
		activity.changeMainFragment("configTypeAlert");
		waitUntil(() -> findByText(activity.mainContainer, "資源ごみ") != null);
		assertTrue(texts(activity.mainContainer).containsAll(Arrays.asList("燃やすごみ", "燃やさないごみ", "資源ごみ", "粗大ごみ")));
		Switch recyclables = ((View) findByText(activity.mainContainer, "資源ごみ").getParent()).findViewById(R.id.alert_switch);
		recyclables.performClick();
		// Switching 資源ごみ off removes only the Wednesday alerts, so it is the only type collected
		// on Wednesdays.
		assertEquals(expected(0, 7, 0, 3, 6), alarms(activity));
		recyclables.performClick();
		assertEquals(expected(0, 7, 0, 3, 4, 6), alarms(activity));
	}

	@Test
	public void changingTheTimeMovesTheAlerts() {
		saveArea("1");
		MainActivity activity = launch();
		chooseArea(activity, "2");
		activity.changeMainFragment("alertTime");
		waitUntil(() -> findByText(activity.mainContainer, "前日") != null);
		// 前日 moves each alert to the day before, and the picker then sets it to 20:30.
		findByText(activity.mainContainer, "前日").performClick();
		TimePicker picker = activity.mainContainer.findViewById(R.id.time_picker);
		picker.setCurrentHour(20);
		picker.setCurrentMinute(30);
		assertEquals(expected(1, 20, 30, 3, 4, 6), alarms(activity));
	}

	@Test
	public void aDueAlertNamesTheDaysTypesAndOpensTheApp() {
		saveArea("1");
		MainActivity activity = launch();
		chooseArea(activity, "2");
		ShadowAlarmManager.ScheduledAlarm friday = null;
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager(activity).getScheduledAlarms()) {
			Calendar day = Calendar.getInstance();
			day.setTimeInMillis(alarm.triggerAtTime);
			// Keeps the last Friday alarm in the list; one is enough for the test.
			if (day.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY) friday = alarm;
		}
		// fireAlarm sends the alarm's broadcast, whose intent LocalNotificationManager addressed
		// to AlertReceiver.
		alarmManager(activity).fireAlarm(friday);
		settle(100);
		List<Notification> posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		assertEquals(1, posted.size());
		// Friday's two types are joined with ・ into the same-day message.
		assertEquals("今日は燃やすごみ・燃やさないごみの日です", posted.get(0).extras.getString(Notification.EXTRA_TEXT));
		assertEquals(MainActivity.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());

		// a push that comes later keeps its own tap: the alert's still only opens the app
		Bundle data = new Bundle();
		data.putString("itemID", "1");
		Robolectric.setupService(FcmIntentService.class).onMessageReceived(new RemoteMessage(data));
		// The push's PendingIntent carrying itemID 1 must not have overwritten the alert
		// notification's saved intent.
		assertNull(shadowOf(posted.get(0).contentIntent).getSavedIntent().getStringExtra("itemID"));
	}
}
