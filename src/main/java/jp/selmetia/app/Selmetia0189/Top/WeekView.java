package jp.selmetia.app.Selmetia0189.Top;

import android.widget.FrameLayout;

import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;

public class WeekView extends FrameLayout {

	public int week;
	public boolean noData;

	public WeekView(MainActivity mainActivity, int week, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean flag) {
		super(mainActivity);
		this.week = week;
		this.noData = noData;
	}

	public void redraw(int week, boolean noData, Date today) {
		this.week = week;
		this.noData = noData;
	}
}
