/*
 * Does all its work in the constructor, so each construction rebuilds the whole schedule from the
 * preferences and the two downloaded plist files. First the old PendingIntents are found again by
 * their stored request codes and cancelled. Then the type and calendar files are walked for the
 * saved area. Finally the new codes are stored in alertCodes for the next rebuild.
 */
package jp.selmetia.app.Selmetia0189.Util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;

/**
 * Replaces the collection-day alerts: cancels the ones set before (their request codes are kept in
 * the preference alertCodes) and sets one alarm for each coming day of the saved area on which a
 * switched-on type (preference alertType<typeID>, on by default) is collected, at alertHour:alertMinute
 * of that day or of the day before (alertDay 1).
 */
public class LocalNotificationManager {

	public LocalNotificationManager(MainActivity mainActivity) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		AlarmManager alarmManager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);

		// 以前の通知を取り消す
		for (String code : pref.getString("alertCodes", "").split(",")) {
			// An empty alertCodes splits into one empty string, which is skipped here.
			if (code.equals("")) continue;
			// FLAG_NO_CREATE only looks up an existing PendingIntent, and matching ignores extras,
			// so a bare intent to AlertReceiver finds the one set with that code.
			PendingIntent old = PendingIntent.getBroadcast(mainActivity, Integer.parseInt(code), new Intent(mainActivity, AlertReceiver.class), PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
			if (old != null) {
				alarmManager.cancel(old);
				old.cancel();
			}
		}

		ArrayList<String> codes = new ArrayList<String>();
		int alertDay = pref.getInt("alertDay", 0);
		String areaID = pref.getString("areaID", "");
		try {
			// 通知するごみの種類名
			HashMap<String, String> typeNames = new HashMap<String, String>();
			ArrayList<HashMap<String, String>> types = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:type")));
			for (HashMap<String, String> type : types) {
				// A type with no saved switch counts as on, so a new type alerts until it is
				// switched off.
				if (pref.getBoolean("alertType" + type.get("typeID"), true)) typeNames.put(type.get("typeID"), type.get("name"));
			}

			ArrayList<HashMap<String, Object>> months = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:calendar")));
			long now = System.currentTimeMillis();
			for (HashMap<String, Object> month : months) {
				String yearMonth = (String) month.get("yearMonth");
				for (HashMap<String, Object> area : (ArrayList<HashMap<String, Object>>) month.get("areaArray")) {
					if (!areaID.equals(area.get("areaID"))) continue;
					for (Map.Entry<String, String> day : ((HashMap<String, String>) area.get("dateDictionary")).entrySet()) {
						ArrayList<String> names = new ArrayList<String>();
						for (String typeID : day.getValue().split(",")) {
							if (typeNames.containsKey(typeID)) names.add(typeNames.get(typeID));
						}
						// A day whose types are all switched off gets no alarm.
						if (names.size() == 0) continue;

						Calendar calendar = Calendar.getInstance();
						// clear zeroes seconds and milliseconds, so alarms fall exactly on the
						// minute.
						calendar.clear();
						// yearMonth is yyyyMM: for 202612 the year is 2026 and the month index 11,
						// December, since Calendar months start at 0.
						calendar.set(Integer.parseInt(yearMonth.substring(0, 4)), Integer.parseInt(yearMonth.substring(4)) - 1, Integer.parseInt(day.getKey()),
								pref.getInt("alertHour", 7), pref.getInt("alertMinute", 0));
						// The code is the collection date as yyyymmdd, e.g. 20261204, taken before
						// the shift by alertDay, so there is one PendingIntent per collection day.
						int code = calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
						calendar.add(Calendar.DAY_OF_MONTH, -alertDay);
						// With alertDay 1, a collection today whose alert was due yesterday is
						// dropped here as already past.
						if (calendar.getTimeInMillis() <= now) continue;

						Intent intent = new Intent(mainActivity, AlertReceiver.class);
						intent.putExtra("id", code);
						intent.putExtra("message", mainActivity.getString(alertDay == 1 ? R.string.明日は_の日です : R.string.今日は_の日です, TextUtils.join("・", names)));
						PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, code, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
						alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
						codes.add(code + "");
					}
				}
			}
		} catch (FileNotFoundException e) {}

		// Saved even when a data file is missing; the list then holds only the codes set before
		// the exception.
		pref.edit().putString("alertCodes", TextUtils.join(",", codes)).commit();
	}
}
