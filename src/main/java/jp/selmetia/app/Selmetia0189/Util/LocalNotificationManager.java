package jp.selmetia.app.Selmetia0189.Util;

import jp.selmetia.app.Selmetia0189.MainActivity;

public class LocalNotificationManager {

	public LocalNotificationManager(MainActivity mainActivity) {}
}
