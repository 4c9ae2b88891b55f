package jp.selmetia.app.Selmetia0189.Top;

import android.widget.FrameLayout;

import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;

public class CalendarView extends FrameLayout {

	public int year;
	public int month;
	public boolean noData;

	public CalendarView(MainActivity mainActivity, int year, int month, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean flag) {
		super(mainActivity);
		this.year = year;
		this.month = month;
		this.noData = noData;
	}

	public void redraw(int year, int month, boolean noData, Date today) {
		this.year = year;
		this.month = month;
		this.noData = noData;
	}
}
