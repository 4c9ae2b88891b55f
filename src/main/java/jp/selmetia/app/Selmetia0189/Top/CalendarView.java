/*
 * Lays out a month as absolutely placed children of a FrameLayout, with every size given in
 * 320-wide design units times factor. redraw removes all children and rebuilds them, so one page
 * can be reused for another month. Day cells and the no-data band come from WeekView's static
 * helpers, so the week and month pages share one cell layout.
 */
package jp.selmetia.app.Selmetia0189.Top;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;

/**
 * One page of the month pager: a 43-unit heading (weekday labels, then year and month) and one
 * 62-unit row per week of the month, each day with its date and the icons of its types, as wide
 * as the main container.
 */
public class CalendarView extends FrameLayout {

	public int year;
	public int month;
	public boolean noData;

	private HashMap<String, Object> calendars;
	private HashMap<String, Object> typeImages;
	private float factor;

	public CalendarView(MainActivity mainActivity, int year, int month, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean flag) {
		super(mainActivity);
		this.calendars = calendars;
		this.typeImages = typeImages;
		int width = mainActivity.mainContainer.getWidth();
		factor = width / 320.0f;
		// 最大6週
		setLayoutParams(new LinearLayout.LayoutParams(width, (int) ((43 + 62 * 6) * factor)));
		setBackgroundColor(Color.WHITE);
		redraw(year, month, noData, today);
	}

	public void redraw(int year, int month, boolean noData, Date today) {
		this.year = year;
		this.month = month;
		this.noData = noData;
		removeAllViews();

		// 見出し：曜日（表紙の曜日と同じ位置）と年月
		int[] weekDays = new int[] {R.string.日, R.string.月, R.string.火, R.string.水, R.string.木, R.string.金, R.string.土};
		for (int i = 0; i < 7; i++) {
			// Column i starts at i × 320/7 units. For example, i = 2 starts at about 91.4 units.
			addLabel(getContext().getString(weekDays[i]), i * 320 / 7.0f, 0, 320 / 7.0f, 24, 11);
		}
		addLabel(String.format(getContext().getString(R.string.n年n月), year, month), 0, 24, 320, 19, 12);

		// 週の行は TopFragment と同じ Calendar の WEEK_OF_MONTH で並べる
		Calendar calendar = Calendar.getInstance();
		// clear drops the time fields, so only the date counts. month is 1-based while Calendar's
		// month is 0-based, hence month - 1.
		calendar.clear();
		calendar.set(year, month - 1, 1);
		// The loop stops when adding a day rolls the date into the next month.
		while (calendar.get(Calendar.MONTH) == month - 1) {
			// With weeks starting on Sunday, a 31-day month that begins on a Saturday has day 1 in
			// row 0 and day 31 in row 5. That is why six rows are reserved.
			int row = calendar.get(Calendar.WEEK_OF_MONTH) - 1;
			WeekView.addDay(this, factor, calendar.get(Calendar.DAY_OF_WEEK) - 1, 43 + 62 * row, calendar, calendar.get(Calendar.DAY_OF_MONTH) + "", today, noData, calendars, typeImages);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		// The band covers all six week rows below the 43-unit heading.
		if (noData) WeekView.addNoDataLabel(this, factor, 43, 62 * 6);
	}

	private void addLabel(String text, float left, float top, float width, float height, float textSize) {
		TextView label = new TextView(getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (width * factor), (int) (height * factor));
		params.gravity = Gravity.LEFT|Gravity.TOP;
		params.setMargins((int) (left * factor), (int) (top * factor), 0, 0);
		label.setLayoutParams(params);
		label.setGravity(Gravity.CENTER);
		label.setIncludeFontPadding(false);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize * factor);
		label.setTextColor(0xFF666666);
		label.setText(text);
		addView(label);
	}
}
