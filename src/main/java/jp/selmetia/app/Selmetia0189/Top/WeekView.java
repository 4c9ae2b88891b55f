package jp.selmetia.app.Selmetia0189.Top;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;

/**
 * One page of the week pager: Sunday to Saturday of the week that lies week weeks from today's,
 * each day with its date and the icons of its types, as wide as the main container and 62 design
 * units high.
 */
public class WeekView extends FrameLayout {

	public int week;
	public boolean noData;

	private HashMap<String, Object> calendars;
	private HashMap<String, Object> typeImages;
	private float factor;

	public WeekView(MainActivity mainActivity, int week, boolean noData, Date today, HashMap<String, Object> calendars, HashMap<String, Object> typeImages, boolean flag) {
		super(mainActivity);
		this.calendars = calendars;
		this.typeImages = typeImages;
		int width = mainActivity.mainContainer.getWidth();
		factor = width / 320.0f;
		setLayoutParams(new LinearLayout.LayoutParams(width, (int) (62 * factor)));
		setBackgroundColor(Color.WHITE);
		redraw(week, noData, today);
	}

	public void redraw(int week, boolean noData, Date today) {
		this.week = week;
		this.noData = noData;
		removeAllViews();

		// その週の日曜日から
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		calendar.add(Calendar.DAY_OF_MONTH, week * 7 + 1 - calendar.get(Calendar.DAY_OF_WEEK));
		SimpleDateFormat dateFormat = new SimpleDateFormat("M/d");
		for (int i = 0; i < 7; i++) {
			addDay(this, factor, i, 0, calendar, dateFormat.format(calendar.getTime()), today, noData, calendars, typeImages);
			calendar.add(Calendar.DAY_OF_MONTH, 1);
		}
		if (noData) addNoDataLabel(this, factor, 0, 62);
	}

	/**
	 * Adds the cell of one day at the given column (Sunday 0) and top, in design units: the date
	 * in the top 16 units, the icons of the day's legend types centred in the 44 units below it.
	 * Today's date is marked; without data only the date is drawn, greyed.
	 */
	static void addDay(FrameLayout parent, float factor, int column, float top, Calendar day, String text, Date today, boolean noData, HashMap<String, Object> calendars, HashMap<String, Object> typeImages) {
		float cellWidth = 320 / 7.0f;
		SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");
		boolean isToday = dayFormat.format(day.getTime()).equals(dayFormat.format(today));

		TextView dateLabel = new TextView(parent.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (cellWidth * factor), (int) (16 * factor));
		params.gravity = Gravity.LEFT|Gravity.TOP;
		params.setMargins((int) (column * cellWidth * factor), (int) (top * factor), 0, 0);
		dateLabel.setLayoutParams(params);
		dateLabel.setGravity(Gravity.CENTER);
		dateLabel.setIncludeFontPadding(false);
		dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11 * factor);
		dateLabel.setText(text);
		dateLabel.setTextColor(noData ? 0xFFBBBBBB : isToday ? Color.WHITE : 0xFF333333);
		if (isToday && !noData) dateLabel.setBackgroundColor(0xFF11A687);
		parent.addView(dateLabel);
		if (noData) return;

		HashMap<String, String> days = (HashMap<String, String>) calendars.get(String.format("%04d%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1));
		String types = days == null ? null : days.get(day.get(Calendar.DAY_OF_MONTH) + "");
		if (types == null) return;
		// 凡例にある種別だけアイコンを出す
		ArrayList<String> typeIDs = new ArrayList<String>();
		for (String typeID : types.split(",")) {
			if (typeImages.containsKey(typeID)) typeIDs.add(typeID);
		}
		if (typeIDs.size() == 0) return;

		int columnCount = (int) Math.ceil(Math.sqrt(typeIDs.size()));
		int rowCount = (int) Math.ceil(typeIDs.size() * 1.0f / columnCount);
		float size = Math.min(30, Math.min((cellWidth - 4) / columnCount, 44.0f / rowCount));
		float offsetX = column * cellWidth + (cellWidth - columnCount * size) / 2;
		float offsetY = top + 17 + (44 - rowCount * size) / 2;
		for (int i = 0; i < typeIDs.size(); i++) {
			ImageView iconView = new ImageView(parent.getContext());
			Bitmap bitmap = (Bitmap) typeImages.get(typeIDs.get(i));
			iconView.setImageBitmap(bitmap != null ? bitmap : (Bitmap) typeImages.get("0"));
			iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			params = new FrameLayout.LayoutParams((int) (size * factor), (int) (size * factor));
			params.gravity = Gravity.LEFT|Gravity.TOP;
			params.setMargins((int) ((offsetX + (i % columnCount) * size) * factor), (int) ((offsetY + (i / columnCount) * size) * factor), 0, 0);
			iconView.setLayoutParams(params);
			parent.addView(iconView);
		}
	}

	/**
	 * Lays the "no data" notice over the band from top to top + height (design units).
	 */
	static void addNoDataLabel(FrameLayout parent, float factor, float top, float height) {
		TextView label = new TextView(parent.getContext());
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height * factor));
		params.gravity = Gravity.LEFT|Gravity.TOP;
		params.setMargins(0, (int) (top * factor), 0, 0);
		label.setLayoutParams(params);
		label.setGravity(Gravity.CENTER);
		label.setBackgroundColor(0x22000000);
		label.setTextSize(TypedValue.COMPLEX_UNIT_PX, 13 * factor);
		label.setTextColor(0xFF666666);
		label.setText(R.string.データがありません);
		parent.addView(label);
	}
}
