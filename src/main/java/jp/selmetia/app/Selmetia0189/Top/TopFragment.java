/*
 * Builds a home screen that shows, for the area saved in preferences, the types listed for today
 * and tomorrow, a week strip and a month calendar, plus a legend list, toolbar buttons and an
 * optional rotating ad banner. onCreateView scales every XML size by factor (screen width over
 * 320), reads plist data files and fills calendars through initialize0; initialize must then be
 * called to build the pages and the touch handling. A vertical cover scroll view switches between
 * week mode at scroll 0 and month mode at its end, and onScrollChanged moves, fades and hides
 * parts of the screen in proportion between those two ends. Invisible touch overlays take
 * horizontal drags and copy them onto the visible scrollers. When a drag lands on a page, three
 * recycled views rotate so the middle one is always current, and scrollingFlg and fling carry
 * gesture state between the listeners.
 */
package jp.selmetia.app.Selmetia0189.Top;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0189.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.UI.HorizontalScrollView2;
import jp.selmetia.app.Selmetia0189.UI.ScrollView2;
import jp.selmetia.app.Selmetia0189.Util.ItemCondition;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * Implements the gesture, scroll and touch listener interfaces itself, so one GestureDetector and
 * one set of callbacks serve the cover scroll view, both touch overlays and the toolbar buttons,
 * with the state they share kept in the fields below.
 */
public class TopFragment extends Fragment
		implements GestureDetector.OnGestureListener, HorizontalScrollView2.HorizontalScrollViewListener, ScrollView2.ScrollViewListener, View.OnTouchListener {

	/**
	 * Set in onAttach; onCreateView reads its container size, file names and bitmap decoder, so
	 * the fragment must be attached before its view is created.
	 */
	private MainActivity mainActivity;

	private HorizontalScrollView calendarScrollView;
	/**
	 * Invisible overlay that receives horizontal drags over the month calendar; its scroll x is
	 * copied onto calendarScrollView in onHorizontalScrollChanged, while calendarScrollView itself
	 * swallows all touches. Its content is a box three widths wide, so pages rest at x = 0, width
	 * and 2*width.
	 */
	private HorizontalScrollView2 touchCalendarScrollView;
	private HorizontalScrollView weekScrollView;
	/**
	 * Same arrangement for the week strip: this overlay takes the drags and weekScrollView follows
	 * its x.
	 */
	private HorizontalScrollView2 touchWeekScrollView;

	/**
	 * Holds the three CalendarView pages in left, middle, right order plus a one-page-wide,
	 * 1-pixel spacer; the order is rebuilt whenever the pages rotate.
	 */
	private LinearLayout calendarScrollViewContent;
	private LinearLayout weekScrollViewContent;

	private LinearLayout arrowsView;
	
	private FrameLayout todayTypesView;
	private FrameLayout tomorrowTypesView;
	private WebView todayTypesWebView;
	private WebView tomorrowTypesWebView;

	private TextView todayLabel;
	private TextView tomorrowLabel;

	/**
	 * Three recycled week pages: weekView1 is the week on screen, weekView0 the one before and
	 * weekView2 the one after; setWeekScrollOffset rotates the references and setWeeks redraws
	 * only a page whose week number changed.
	 */
	private WeekView weekView0;
	private WeekView weekView1;
	private WeekView weekView2;

	private TextView weekLabel;

	/**
	 * Maps "yyyyMM" keys to the selected area's day map for that month, whose keys are unpadded
	 * day numbers as strings and whose values are comma-separated type IDs; a key mapped to null
	 * marks a month with no data, which the pages draw as noData.
	 */
	private HashMap<String, Object> calendars;
	private CalendarView calendarView0;
	private CalendarView calendarView1;
	private CalendarView calendarView2;
	
	/**
	 * Bitmaps by type ID for legend types only, with key "0" holding the fallback icon used when
	 * an ID has no entry.
	 */
	private HashMap<String, Object> typeImages;
	/**
	 * Type records whose "legend" field is "1", in file order; feeds the legend list and decides
	 * which IDs of a day get an icon button and a linked name.
	 */
	private ArrayList<Object> legendArray;
	private ArrayList<Object> itemArray;

	private FrameLayout topView;
	private ScrollView2 coverScrollView;
	private FrameLayout recentDaysView;
	private HashMap<String, String> ad;
	private boolean hasAd;
	private ImageButton adButton;
	private HashMap<String, String> fileNames;

	private View coverScrollViewSpace;
	private FrameLayout coverView;
	private FrameLayout calendarsView;
	private FrameLayout legendView;
	private FrameLayout touchView;
	private ProgressBar loading;
	private GestureDetector gestureDetector;

	private int width;
	private int height;
	private float factor;
	private boolean isSmallDisplay;
	private boolean locked;

	/**
	 * Part of the cover that stays visible when the cover scroll view is at its end: 86 design
	 * units times factor. The spacer is sized so the scroll range equals the viewport height minus
	 * this value.
	 */
	private int coverScrollOffsetY;
	/**
	 * Top margin of the week strip in week mode (cover at scroll 0), set by initializeWeeks;
	 * onScrollChanged interpolates away from it.
	 */
	private int weekScrollViewOffsetY;
	/**
	 * Index into months of the month in the middle calendar page; the first and last indices are
	 * edges with no month beyond them.
	 */
	private int calendarIndex;
	/**
	 * Sorted "yyyyMM" keys of calendars; because the keys are fixed width, string order matches
	 * date order.
	 */
	Object[] months;
	public Date today;

	/**
	 * Year and 1-based month of today, set by initializeCalendars; compared against pages to
	 * decide whether a rebuild is needed.
	 */
	private int yearNow = 0;
	private int monthNow = 0;
	/**
	 * Top margin for the month calendar that lines up the row of the viewed week in week mode;
	 * computed by setCalendarScopeOffset.
	 */
	private int calendarScopeOffsetY = 0;
	/**
	 * Snap chosen by onFling for finger-up: 0 none (snap to nearest), 1 fling up to month mode, 2
	 * down to week mode, 3 and 4 the calendar to the page on the left or right, 5 and 6 the week
	 * strip likewise.
	 */
	private int fling = 0;
	/**
	 * Which scroller is moving: 0 idle, 1 vertical cover, 2 calendar overlay, 3 week overlay.
	 * onFling reads it so a gesture only acts on the axis already in motion.
	 */
	private int scrollingFlg = 0;

	/**
	 * Scales the inflated layout to the screen and loads the ad, the legend types and, through
	 * initialize0, the calendar data; the week and month pages and the gesture handling are built
	 * later by initialize.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_top, container, false);
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		// Every XML size below is scaled by factor, the width over a 320-unit design width; e.g. a
		// 640 px container gives factor 2, so a 44-unit toolbar becomes 88 px. Width and height
		// are read from the container's current size, so it must already be laid out.
		factor = width / 320.0f;
		
		loading = mainActivity.loading;
		
	    topView = (FrameLayout) v.findViewById(R.id.top_view);
		// Kept invisible until the first posted runnable in initializeCalendars fades it in, so
		// the layout set up here is not seen half-built.
		topView.setVisibility(View.INVISIBLE);

		FrameLayout toolbar = (FrameLayout) v.findViewById(R.id.toolbar);
		
		coverScrollView = (ScrollView2) v.findViewById(R.id.cover_scroll_view);
		recentDaysView = (FrameLayout) v.findViewById(R.id.recent_days_view);
		coverScrollViewSpace = v.findViewById(R.id.cover_scroll_view_space);
		LinearLayout touchCalendarContent = (LinearLayout) v.findViewById(R.id.touch_calendar_scroll_view_content);
		LinearLayout touchWeekContent = (LinearLayout) v.findViewById(R.id.touch_week_scroll_view_content);
		
		touchView = (FrameLayout) v.findViewById(R.id.touch_view);
		coverView = (FrameLayout) v.findViewById(R.id.cover_view);
		calendarsView = (FrameLayout) v.findViewById(R.id.calendars_view);
		calendarScrollView = (HorizontalScrollView) v.findViewById(R.id.calendar_scroll_view);
		touchCalendarScrollView = (HorizontalScrollView2) v.findViewById(R.id.touch_calendar_scroll_view);
		weekScrollView = (HorizontalScrollView) v.findViewById(R.id.week_scroll_view);
		weekScrollViewContent = (LinearLayout) v.findViewById(R.id.week_scroll_view_content);
		touchWeekScrollView = (HorizontalScrollView2) v.findViewById(R.id.touch_week_scroll_view);
		calendarScrollViewContent = (LinearLayout) v.findViewById(R.id.calendar_scroll_view_content);
		
		FrameLayout clippedCoverView = (FrameLayout) v.findViewById(R.id.clipped_cover_image_view);
		ImageView coverImageView = (ImageView) v.findViewById(R.id.cover_image_view);
		ImageView weekBgImageView = (ImageView) v.findViewById(R.id.week_bg_image_view);
		ImageView arrowImageView = (ImageView) v.findViewById(R.id.arrow_image_view);
		ImageView recentBgImageView = (ImageView) v.findViewById(R.id.recent_bg_image_view);
		LinearLayout todayView = (LinearLayout) v.findViewById(R.id.today_view);
		LinearLayout tomorrowView = (LinearLayout) v.findViewById(R.id.tomorrow_view);

		TextView todayLabel0 = (TextView) v.findViewById(R.id.today_label0);
		todayLabel = (TextView) v.findViewById(R.id.today_label);
		TextView tomorrowLabel0 = (TextView) v.findViewById(R.id.tomorrow_label0);
		tomorrowLabel = (TextView) v.findViewById(R.id.tomorrow_label);
		todayTypesView = (FrameLayout) v.findViewById(R.id.today_types_view);
		tomorrowTypesView = (FrameLayout) v.findViewById(R.id.tomorrow_types_view);
		todayTypesWebView = (WebView) v.findViewById(R.id.today_types_webview);
		tomorrowTypesWebView = (WebView) v.findViewById(R.id.tomorrow_types_webview);
		legendView = (FrameLayout) v.findViewById(R.id.legend_view);
		
		// The toolbar keeps its XML width and only its height is scaled.
		LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor));
		toolbar.setLayoutParams(toolbarParams);
		
		coverScrollOffsetY = (int) (86 * factor);
		
		adButton = (ImageButton) v.findViewById(R.id.ad_button);
		hasAd = false;
		fileNames = mainActivity.fileNames;
		try {
			// Reads the ad list from the plist file named in fileNames; if the file is missing the
			// exception is swallowed, hasAd stays false and the button is hidden below.
			String path = mainActivity.getFilesDir() + "/" + fileNames.get("data:ad");
			InputStream inputStream = new FileInputStream(path);
			PlistParser parser = new PlistParser();
			ArrayList<Object> ads = (ArrayList<Object>) parser.parse(inputStream);
			hasAd = (ads.size() > 0);
			if (hasAd) {
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				
				// A stored index left from a longer ad list wraps into the current one.
				int adCount = preferences.getInt("adNumber", 0) % ads.size();
				SharedPreferences.Editor editor = preferences.edit();
				// Stores the next index, so each view creation shows the next ad in turn; with 3
				// ads and a stored 5, ad 2 shows now and 0 is stored.
				editor.putInt("adNumber", (adCount + 1) % ads.size());
				editor.commit();
				
				ad = (HashMap<String, String>) ads.get(adCount);
				adButton.setImageBitmap(mainActivity.decodeFile("image:ad" + ad.get("adID")));

				adButton.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						// setLock blocks further taps for 500 ms, so a quick double tap cannot
						// open the ad link twice.
						if (locked) return;
						setLock();
						mainActivity.log("ad" + ad.get("adID"));
						String url = ad.get("url");
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(intent);
					}
				});
			}
		} catch (FileNotFoundException | NullPointerException e) {}
		adButton.setVisibility(hasAd ? View.VISIBLE : View.GONE);
		FrameLayout.LayoutParams adButtonParams = new FrameLayout.LayoutParams(width, (int) (adButton.getLayoutParams().height * factor));
		adButtonParams.gravity = Gravity.LEFT|Gravity.BOTTOM;
		adButton.setLayoutParams(adButtonParams);

		FrameLayout.LayoutParams recentDaysViewParams = new FrameLayout.LayoutParams(width, (int) (recentDaysView.getLayoutParams().height * factor));
		recentDaysViewParams.gravity = Gravity.BOTTOM;
		// With an ad, the strip is lifted by the ad height so it sits directly above the banner.
		recentDaysViewParams.setMargins(0, 0, 0, hasAd ? adButtonParams.height : 0);
		recentDaysView.setLayoutParams(recentDaysViewParams);
		
		// The cover scroll view fills whatever the toolbar, the recent-days strip and the ad
		// leave; e.g. height 1000, toolbar 88, strip 200 and no ad give 712.
		FrameLayout.LayoutParams coverScrollViewParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height - (recentDaysViewParams.height + (hasAd ? adButtonParams.height : 0) + toolbarParams.height));
		coverScrollView.setLayoutParams(coverScrollViewParams);
		
		// The spacer is twice the viewport minus the kept part, so the scroll range is the
		// viewport minus coverScrollOffsetY; with 712 and 172 the cover scrolls from 0 to 540.
		FrameLayout.LayoutParams coverScrollViewSpaceParams = new FrameLayout.LayoutParams(width, coverScrollViewParams.height * 2 - coverScrollOffsetY);
		coverScrollViewSpace.setLayoutParams(coverScrollViewSpaceParams);
		
		// The plain View box gives the overlay a child three pages wide, so HorizontalScrollView2
		// can scroll to x = width and 2*width.
		FrameLayout.LayoutParams touchCalendarContentParams = new FrameLayout.LayoutParams(width * 3, coverScrollViewParams.height);
		touchCalendarContent.setLayoutParams(touchCalendarContentParams);
		
		LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(width * 3, coverScrollViewParams.height);
		View box = new View(mainActivity);
		box.setLayoutParams(boxParams);
		touchCalendarContent.addView(box);

		// The calendar overlay belongs to month mode only: setTouch shows it only at the cover's
		// end, and scrollingFlg starts idle.
		touchCalendarScrollView.setVisibility(View.INVISIBLE);
		scrollingFlg = 0;

		FrameLayout.LayoutParams touchWeekContentParams = new FrameLayout.LayoutParams(width * 3, touchWeekScrollView.getLayoutParams().height);
		touchWeekContent.setLayoutParams(touchWeekContentParams);
		
		boxParams = new LinearLayout.LayoutParams(width * 3, touchWeekScrollView.getLayoutParams().height);
		box = new View(mainActivity);
		box.setLayoutParams(boxParams);
		touchWeekContent.addView(box);
		
		FrameLayout.LayoutParams coverViewParams = new FrameLayout.LayoutParams(width, (int) (coverView.getLayoutParams().height * factor));
		coverViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		// Bottom-aligns the cover view inside the viewport by giving it a top margin of the
		// viewport height minus its own height.
		coverViewParams.setMargins(0, coverScrollViewParams.height - coverViewParams.height, 0, 0);
		coverView.setLayoutParams(coverViewParams);
		
		FrameLayout.LayoutParams touchWeekScrollViewParams = new FrameLayout.LayoutParams(width, (int) (touchWeekScrollView.getLayoutParams().height * factor));
		touchWeekScrollViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		// Places the week overlay along the bottom edge of the cover view.
		touchWeekScrollViewParams.setMargins(0, coverViewParams.height - touchWeekScrollViewParams.height, 0, 0);
		touchWeekScrollView.setLayoutParams(touchWeekScrollViewParams);

		// Height is the space left under the toolbar, the recent-days strip and the scaled top
		// margin, but never less than the XML height multiplied by factor.
		FrameLayout.LayoutParams calendarsViewParams = new FrameLayout.LayoutParams(
			width,
			(int)(height - (recentDaysViewParams.height + toolbarParams.height + ((ViewGroup.MarginLayoutParams) calendarsView.getLayoutParams()).topMargin * factor) > calendarsView.getLayoutParams().height * factor ? height - (recentDaysViewParams.height + toolbarParams.height + ((ViewGroup.MarginLayoutParams) calendarsView.getLayoutParams()).topMargin * factor) : calendarsView.getLayoutParams().height * factor));
		calendarsViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		calendarsViewParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) calendarsView.getLayoutParams()).topMargin * factor), 0, 0);
		calendarsView.setLayoutParams(calendarsViewParams);
		
		FrameLayout.LayoutParams weekScrollViewParams = new FrameLayout.LayoutParams(width, (int) (weekScrollView.getLayoutParams().height * factor));
		weekScrollView.setLayoutParams(weekScrollViewParams);
		
		FrameLayout.LayoutParams clippedCoverViewParams = new FrameLayout.LayoutParams(width, (int) (clippedCoverView.getLayoutParams().height * factor));
		clippedCoverViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		clippedCoverViewParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) clippedCoverView.getLayoutParams()).topMargin * factor), 0, 0);
		clippedCoverView.setLayoutParams(clippedCoverViewParams);
		
		FrameLayout.LayoutParams coverImageViewParams = new FrameLayout.LayoutParams(width, (int) (coverImageView.getLayoutParams().height * factor));
		coverImageView.setLayoutParams(coverImageViewParams);
		
		FrameLayout.LayoutParams weekBgImageViewParams = new FrameLayout.LayoutParams(width, (int) (weekBgImageView.getLayoutParams().height * factor));
		weekBgImageViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		weekBgImageViewParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) weekBgImageView.getLayoutParams()).topMargin * factor), 0, 0);
		weekBgImageView.setLayoutParams(weekBgImageViewParams);
		
		FrameLayout.LayoutParams arrowImageViewParams = new FrameLayout.LayoutParams((int) (arrowImageView.getLayoutParams().width * factor), (int) (arrowImageView.getLayoutParams().height * factor));
		arrowImageViewParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
		arrowImageViewParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) arrowImageView.getLayoutParams()).topMargin * factor), 0, 0);
		arrowImageView.setLayoutParams(arrowImageViewParams);
		
		int[] weekDayLabelIds = new int[] {
			R.id.week_day_label1, R.id.week_day_label2, R.id.week_day_label3, R.id.week_day_label4,
				R.id.week_day_label5, R.id.week_day_label6, R.id.week_day_label7
		};
		for (int i = 0; i < 7; i++) {
			TextView weekDayLabel = (TextView) v.findViewById(weekDayLabelIds[i]);
			
			FrameLayout.LayoutParams weekDayLabelParams = new FrameLayout.LayoutParams((int) (weekDayLabel.getLayoutParams().width * factor), (int) (weekDayLabel.getLayoutParams().height * factor));
			weekDayLabelParams.gravity = Gravity.LEFT|Gravity.TOP;
			weekDayLabelParams.setMargins((int) (((ViewGroup.MarginLayoutParams) weekDayLabel.getLayoutParams()).leftMargin * factor), (int) (((ViewGroup.MarginLayoutParams) weekDayLabel.getLayoutParams()).topMargin * factor), 0, 0);
			weekDayLabel.setLayoutParams(weekDayLabelParams);
			weekDayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekDayLabel.getTextSize() * factor);
		}
		
		weekLabel = (TextView) v.findViewById(R.id.week_label);
		FrameLayout.LayoutParams weekLabelParams = new FrameLayout.LayoutParams((int) (weekLabel.getLayoutParams().width * factor), (int) (weekLabel.getLayoutParams().height * factor));
		weekLabelParams.gravity = Gravity.LEFT|Gravity.TOP;
		weekLabelParams.setMargins((int) (((ViewGroup.MarginLayoutParams) weekLabel.getLayoutParams()).leftMargin * factor), (int) (((ViewGroup.MarginLayoutParams) weekLabel.getLayoutParams()).topMargin * factor), 0, 0);
		weekLabel.setLayoutParams(weekLabelParams);
		weekLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, weekLabel.getTextSize() * factor);
		
		arrowsView = (LinearLayout) v.findViewById(R.id.arrows_view);
		FrameLayout.LayoutParams arrowsViewParams = new FrameLayout.LayoutParams(width, (int) (arrowsView.getLayoutParams().height * factor));
		arrowsViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		// Arrows start at the overlay's top margin plus the cover's top margin, the same sum
		// onScrollChanged uses at t = 1.
		arrowsViewParams.setMargins(0, ((ViewGroup.MarginLayoutParams) touchWeekScrollView.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) coverView.getLayoutParams()).topMargin, 0, 0);
		arrowsView.setLayoutParams(arrowsViewParams);
		
		FrameLayout.LayoutParams todayViewParams = new FrameLayout.LayoutParams(width, (int) (todayView.getLayoutParams().height * factor));
		todayViewParams.gravity = Gravity.BOTTOM;
		todayView.setLayoutParams(todayViewParams);
		
		FrameLayout.LayoutParams tomorrowViewParams = new FrameLayout.LayoutParams(width, (int) (tomorrowView.getLayoutParams().height * factor));
		tomorrowViewParams.gravity = Gravity.BOTTOM;
		tomorrowView.setLayoutParams(tomorrowViewParams);
		
		// These four labels reuse their own LayoutParams and scale margins and text in place, so
		// the scaling is applied once per freshly inflated view.
		FrameLayout.LayoutParams todayLabelParams = (FrameLayout.LayoutParams) todayLabel.getLayoutParams();
		todayLabelParams.gravity = Gravity.LEFT|Gravity.TOP;
		todayLabelParams.setMargins((int) (((ViewGroup.MarginLayoutParams) todayLabel.getLayoutParams()).leftMargin * factor), (int) (((ViewGroup.MarginLayoutParams) todayLabel.getLayoutParams()).topMargin * factor), 0, 0);
		todayLabel.setLayoutParams(todayLabelParams);
		todayLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayLabel.getTextSize() * factor);
		
		FrameLayout.LayoutParams todayLabel0Params = (FrameLayout.LayoutParams) todayLabel0.getLayoutParams();
		todayLabel0Params.gravity = Gravity.LEFT|Gravity.TOP;
		todayLabel0Params.setMargins((int) (((ViewGroup.MarginLayoutParams) todayLabel0.getLayoutParams()).leftMargin * factor), (int) (((ViewGroup.MarginLayoutParams) todayLabel0.getLayoutParams()).topMargin * factor), 0, 0);
		todayLabel0.setLayoutParams(todayLabel0Params);
		todayLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, todayLabel0.getTextSize() * factor);
		
		FrameLayout.LayoutParams tomorrowLabelParams = (FrameLayout.LayoutParams) tomorrowLabel.getLayoutParams();
		tomorrowLabelParams.gravity = Gravity.LEFT|Gravity.TOP;
		tomorrowLabelParams.setMargins((int) (((ViewGroup.MarginLayoutParams) tomorrowLabel.getLayoutParams()).leftMargin * factor), (int) (((ViewGroup.MarginLayoutParams) tomorrowLabel.getLayoutParams()).topMargin * factor), 0, 0);
		tomorrowLabel.setLayoutParams(tomorrowLabelParams);
		tomorrowLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, tomorrowLabel.getTextSize() * factor);
		
		FrameLayout.LayoutParams tomorrowLabel0Params = (FrameLayout.LayoutParams) tomorrowLabel0.getLayoutParams();
		tomorrowLabel0Params.gravity = Gravity.LEFT|Gravity.TOP;
		tomorrowLabel0Params.setMargins((int) (((ViewGroup.MarginLayoutParams) tomorrowLabel0.getLayoutParams()).leftMargin * factor), (int) (((ViewGroup.MarginLayoutParams) tomorrowLabel0.getLayoutParams()).topMargin * factor), 0, 0);
		tomorrowLabel0.setLayoutParams(tomorrowLabel0Params);
		tomorrowLabel0.setTextSize(TypedValue.COMPLEX_UNIT_PX, tomorrowLabel0.getTextSize() * factor);
		
		ImageButton menuButton = (ImageButton) v.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
		// The shared onTouch dims the icon while it is pressed and restores the tint on release;
		// it returns false, so the click listener set next still fires.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					mainActivity.showMenu();
				}
			});
		
		ImageButton legendButton = (ImageButton) v.findViewById(R.id.legend_button);
		legendButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		FrameLayout.LayoutParams legendButtonParams = new FrameLayout.LayoutParams((int) (legendButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT);
		legendButtonParams.gravity = Gravity.RIGHT|Gravity.TOP;
		legendButtonParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) legendButton.getLayoutParams()).topMargin * factor), (int) (((ViewGroup.MarginLayoutParams) legendButton.getLayoutParams()).rightMargin * factor), 0);
		legendButton.setLayoutParams(legendButtonParams);
		legendButton.setPadding((int) (legendButton.getPaddingLeft() * factor), 0, (int) (legendButton.getPaddingRight() * factor), 0);
		legendButton.setOnTouchListener(this);
		legendButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					if (locked) return;
					toggleLegend();
				}
			});
		
		Button legendCloseButton = (Button) v.findViewById(R.id.legend_close_button);
		FrameLayout.LayoutParams legendCloseParams = new FrameLayout.LayoutParams((int) (legendCloseButton.getLayoutParams().width * factor), (int) (legendCloseButton.getLayoutParams().height * factor));
		legendCloseParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
		legendCloseParams.setMargins(0, 0, 0, (int) (((ViewGroup.MarginLayoutParams) legendCloseButton.getLayoutParams()).bottomMargin * factor));
		legendCloseButton.setLayoutParams(legendCloseParams);
		legendCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendCloseButton.getTextSize() * factor);
		legendCloseButton.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					if (locked) return;
					toggleLegend();
				}
			});
		
		ImageButton dictionaryButton = (ImageButton) v.findViewById(R.id.dictionary_button);
		dictionaryButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		FrameLayout.LayoutParams dictionaryButtonParams = new FrameLayout.LayoutParams((int) (dictionaryButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT);
		dictionaryButtonParams.gravity = Gravity.RIGHT|Gravity.TOP;
		dictionaryButtonParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) dictionaryButton.getLayoutParams()).topMargin * factor), (int) (((ViewGroup.MarginLayoutParams) dictionaryButton.getLayoutParams()).rightMargin * factor), 0);
		dictionaryButton.setLayoutParams(dictionaryButtonParams);
		dictionaryButton.setPadding((int) (dictionaryButton.getPaddingLeft() * factor), 0, (int) (dictionaryButton.getPaddingRight() * factor), 0);
		dictionaryButton.setOnTouchListener(this);
		dictionaryButton.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					if (locked) return;
					// Locks without a timed release; the lock stays until a new view is created
					// and onCreateView clears it.
					locked = true;
					mainActivity.changeMainFragment("dictionary");
				}
			});

		isSmallDisplay = toolbarParams.height + ((ViewGroup.MarginLayoutParams) calendarsView.getLayoutParams()).topMargin + calendarsViewParams.height > height - recentDaysViewParams.height;

		legendArray = new ArrayList<Object>();

		fileNames = mainActivity.fileNames;
		try {
			dictionaryButton.setVisibility(View.VISIBLE);
			
			// Key "0" gets the fallback icon first; then each type whose "legend" is "1" is added
			// to legendArray and gets its own icon, so non-legend types never get an icon entry.
			typeImages = new HashMap<String, Object>();
			mainActivity.log("homeGarbage");
			PlistParser parser = new PlistParser();
			File file = new File(mainActivity.getFilesDir() + "/" + fileNames.get("data:type"));
			ArrayList<Object> types = (ArrayList<Object>) parser.parse(new FileInputStream(file));

			typeImages.put("0", mainActivity.decodeFile("image:type0"));
			for (int i = 0; i < types.size(); i++) {
				if (((HashMap<String, String>) types.get(i)).get("legend") != null && ((HashMap<String, String>) types.get(i)).get("legend").equals("1")) {
					// legend
					legendArray.add(types.get(i));
					String typeID = ((HashMap<String, String>) types.get(i)).get("typeID");
					Bitmap bitmap = mainActivity.decodeFile("image:type" + typeID);
					typeImages.put(typeID, bitmap);
				}
			}

			FrameLayout legendBackgroundView = (FrameLayout) v.findViewById(R.id.legend_background_view);
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) legendBackgroundView.getLayoutParams();
			// Margins are scaled in place on the existing LayoutParams.
			params.setMargins((int) (params.leftMargin * factor), (int) (params.topMargin * factor), (int) (params.rightMargin * factor), (int) (params.bottomMargin * factor));
			legendBackgroundView.setLayoutParams(params);

			ListView legendListView = (ListView) v.findViewById(R.id.legend_list_view);
			
			FrameLayout.LayoutParams listViewParams = (FrameLayout.LayoutParams) legendListView.getLayoutParams();
			listViewParams.setMargins((int) (listViewParams.leftMargin * factor), (int) (listViewParams.topMargin * factor), (int) (listViewParams.rightMargin * factor), (int) (listViewParams.bottomMargin * factor));
			legendListView.setLayoutParams(listViewParams);
			
			// Resource id 0 is passed because getView inflates type_cell itself instead of using
			// the adapter's default view.
			ArrayAdapter<Object> legendAdapter = new ArrayAdapter<Object>(mainActivity, 0, legendArray){
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View view;
					if (convertView == null) {
						view = mainActivity.getLayoutInflater().inflate(R.layout.type_cell, null);
						// Size and text scaling are applied only when a cell is first inflated;
						// reused convertView cells already carry them, and scaling again would
						// make the text grow on every reuse.
						view.setLayoutParams(new AbsListView.LayoutParams((int) (240 * factor), (int) (36 * factor)));

						TextView cellLabelView = (TextView) view.findViewById(R.id.type_label);
						cellLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, cellLabelView.getTextSize() * factor);
					} else {
						view = convertView;
					}
					
					HashMap<String, String> item = (HashMap<String, String>) getItem(position);
					
					ImageView iconView = (ImageView) view.findViewById(R.id.icon_view);
					String typeID = item.get("typeID");
					// Falls back to the "0" icon when the type has no stored bitmap.
					Bitmap bitmap = typeImages.containsKey(typeID) ? (Bitmap) typeImages.get(typeID) : (Bitmap) typeImages.get("0");
					iconView.setImageBitmap(bitmap);
					
					TextView label = (TextView) view.findViewById(R.id.type_label);
					label.setText(item.get("name"));
					
					return view;
				}

				// Returning false for every row makes the legend display-only: rows take no
				// selection or clicks.
				@Override
				public boolean isEnabled(int position) {
					return false;
				}
			};
			legendListView.setAdapter(legendAdapter);
			
			// Fills today and calendars from the area and calendar files; this must run before
			// initialize, which reads calendars.
			initialize0();
			
			mainActivity.onFragmentChanged();
			
			Bitmap bitmap = mainActivity.decodeFile("image:cover2");
			coverImageView.setImageBitmap(bitmap);
			bitmap = mainActivity.decodeFile("image:arrow");
			arrowImageView.setImageBitmap(bitmap);
			bitmap = mainActivity.decodeFile("icon:menu@2x");
			menuButton.setImageBitmap(bitmap);
			bitmap = mainActivity.decodeFile("icon:legend@2x");
			legendButton.setImageBitmap(bitmap);
			bitmap = mainActivity.decodeFile("icon:dictionary@2x");
			dictionaryButton.setImageBitmap(bitmap);
			bitmap = mainActivity.decodeFile("image:week_bg");
			weekBgImageView.setImageBitmap(bitmap);
			bitmap = mainActivity.decodeFile("image:recent_bg");
			recentBgImageView.setImageBitmap(bitmap);
			
			ArrayList<Object> menu = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			// Maps the number in each menu code of the form digits followed by "/" to that entry's
			// index, e.g. code "12/" at index 3 gives "12" to 3; "" maps to -1 and "0" to 0
			// beforehand.
			HashMap<String, Integer> menuDetail = new HashMap<String, Integer>();
			menuDetail.put("", -1);
			menuDetail.put("0", 0);
			for (int i = 0; i < menu.size(); i++) {
				Matcher matcher = Pattern.compile("^([0-9]+)/$").matcher(((HashMap<String, String>) menu.get(i)).get("code"));
				if (matcher.find()) menuDetail.put(matcher.group(1), i);
			}
		} catch (FileNotFoundException | NullPointerException e) {}
		
		// Clears any lock left from earlier interaction, including the dictionary button's lock,
		// once the new view is built.
		locked = false;

		return v;
	}

	/**
	 * Open transitions slide this fragment in from the right or out to the left, close transitions
	 * use the mirrored pair, and any other transit falls back to the default.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			} else {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
			}
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (enter) {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			} else {
				return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
			}
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	/**
	 * Sets today to the current time, then fills calendars for the stored area. The stored areaID
	 * is kept only if some area record has the same ID; otherwise areaID stays null, no month's
	 * area entry equals it, calendars stays empty and every month later counts as no data.
	 */
	private void initialize0() {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.setTimeZone(TimeZone.getDefault());
		today = calendar.getTime();

		try {
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			ArrayList<Object> areas = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:area")));

			String areaID = null;
			for (int i = 0; i < areas.size(); i++) {
				if (((HashMap<String, String>) areas.get(i)).get("areaID").equals(preferences.getString("areaID", ""))) {
					areaID = preferences.getString("areaID", "");
					break;
				}
			}

			// Each month entry lists areas; only the dateDictionary of the matching area is kept,
			// under the month's "yearMonth" key, and the inner break stops at the first match.
			calendars = new HashMap<String, Object>();
			ArrayList<Object> calendarArray = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:calendar")));
			String month;
			ArrayList<Object> areaArray;
			for (int i = 0; i < calendarArray.size(); i++) {
				HashMap<String, Object> calendar0 = (HashMap<String, Object>) calendarArray.get(i);
				month = (String) calendar0.get("yearMonth");
				areaArray = (ArrayList<Object>) calendar0.get("areaArray");
				for(int j = 0; j < areaArray.size(); j++) {
					if(((HashMap<String, Object>) areaArray.get(j)).get("areaID").equals(areaID)) {
						calendars.put(month, ((HashMap<String, Object>) areaArray.get(j)).get("dateDictionary"));
						break;
					}
				}
			}
		} catch (FileNotFoundException e) {}
	}

	/**
	 * Builds the week strip, then the month calendar, then the gesture handling. The order
	 * matters: initializeWeeks sets calendarScopeOffsetY, which initializeCalendars uses as the
	 * calendar's top margin. It needs calendars already filled by initialize0 in onCreateView.
	 */
	public void initialize() {
		initializeWeeks();
		initializeCalendars();

		setPager();
		setTouch();
		
		// A non-"0" itemID is reset to "0" on a later turn of the message loop rather than at
		// once, so code still running in the current turn sees the old value.
		if (!mainActivity.itemID.equals("0")) {
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				public void run() {
					mainActivity.itemID = "0";
				}
			}, 0);
		}
	}
	
	/**
	 * Puts the week strip at week 0 (this week) in its week-mode position and rebuilds its three
	 * pages.
	 */
	private void initializeWeeks() {
		// Week-mode top margin: the viewport height minus one 62-unit row minus the calendar
		// area's top margin.
		weekScrollViewOffsetY = (int) (coverScrollView.getLayoutParams().height - 62 * factor - ((ViewGroup.MarginLayoutParams) calendarsView.getLayoutParams()).topMargin);
		FrameLayout.LayoutParams weekScrollViewParams = (FrameLayout.LayoutParams) weekScrollView.getLayoutParams();
		weekScrollViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		weekScrollViewParams.setMargins(0, weekScrollViewOffsetY, 0, 0);
		weekScrollView.setLayoutParams(weekScrollViewParams);
		
		setWeekLabelText(0);
		setCalendarScopeOffset(0);

		// Both scrollers are centred now and again in the posted runnable after the new pages are
		// laid out, because a scrollTo before layout can be clamped by a content width that is
		// still zero.
		weekScrollView.scrollTo(width, 0);
		touchWeekScrollView.scrollTo(width, 0);

		// Nulling the references makes setWeeks create fresh pages for weeks -1, 0 and 1 instead
		// of redrawing old ones.
		weekView0 = null;
		weekView1 = null;
		weekView2 = null;
		
		setWeeks(0);
		weekScrollViewContent.removeAllViews();
		weekScrollViewContent.addView(weekView0);
		weekScrollViewContent.addView(weekView1);
		weekScrollViewContent.addView(weekView2);

		weekScrollView.post(new Runnable() {
			public void run() {
				weekScrollView.scrollTo(width, 0);
				touchWeekScrollView.scrollTo(width, 0);
			}
		});
	}
	
	/**
	 * Computes the calendar margin that aligns the row of the week weekOffset weeks from today.
	 * For a later week it uses that week's first day (add weekOffset*7 + 1 - dayOfWeek), and for
	 * an earlier week its last day (add weekOffset*7 + 7 - dayOfWeek); e.g. on a Wednesday
	 * (DAY_OF_WEEK 4), offset 1 adds 4 days and offset -1 adds -4. The margin changes only for
	 * week 0 or when that day lies in today's month; otherwise the previous value is kept.
	 */
	private void setCalendarScopeOffset(int weekOffset) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(today);
		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		calendar.add(Calendar.DAY_OF_MONTH, weekOffset * 7 + (weekOffset > 0 ? 1 - dayOfWeek : weekOffset < 0 ? 7 - dayOfWeek : 0));
		
		if (weekOffset == 0 || (yearNow == calendar.get(Calendar.YEAR) && monthNow == calendar.get(Calendar.MONTH) + 1)) {
			// Margin is the viewport height minus 43 units minus 62 units per week of the month;
			// e.g. factor 2, viewport 712 and week 3 give 712 - 86 - 372 = 254.
			calendarScopeOffsetY = (int) (coverScrollView.getLayoutParams().height - 43 * factor - 62 * factor * calendar.get(Calendar.WEEK_OF_MONTH));
		}
	}
	
	/**
	 * Runs only with the cover at scroll 0 (week mode); in any other position it returns at once
	 * without rebuilding.
	 */
	private void initializeCalendars() {
		if (coverScrollView.getScrollY() != 0) return;
		
		SimpleDateFormat previewDateFormat = new SimpleDateFormat("(M/d)");
		todayLabel.setText(previewDateFormat.format(today));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(today);
		yearNow = calendar.get(Calendar.YEAR);
		monthNow = calendar.get(Calendar.MONTH) + 1;

		calendar.add(Calendar.DAY_OF_MONTH, 1);
		Date tomorrow = calendar.getTime();
		tomorrowLabel.setText(previewDateFormat.format(calendar.getTime()));
		
		// Previous month by formula: month 1 gives (1 + 10) % 12 + 1 = 12 in the year before, and
		// month 3 gives 2. The next month below turns 12 into 1 of the following year.
		int year = yearNow - (monthNow == 1 ? 1 : 0);
		int month = (monthNow + 10) % 12 + 1;
		// Missing previous, current and next months are added with null, so months always contains
		// them and their pages draw as no data.
		if (!calendars.containsKey(String.format("%04d%02d", year, month))) calendars.put(String.format("%04d%02d", year, month), null);
		if (!calendars.containsKey(String.format("%04d%02d", yearNow, monthNow))) calendars.put(String.format("%04d%02d", yearNow, monthNow), null);
		year = yearNow + (monthNow == 12 ? 1 : 0);
		month = monthNow % 12 + 1;
		if (!calendars.containsKey(String.format("%04d%02d", year, month))) calendars.put(String.format("%04d%02d", year, month), null);
		
		new ItemCondition(mainActivity);

		// Pass 0 fills the today panel and pass 1 the tomorrow panel; each pass clears the old
		// buttons first.
		for (int i = 0; i < 2; i++) {
			FrameLayout typesView = i == 0 ? todayTypesView : tomorrowTypesView;
			typesView.removeAllViews();
			WebView webView = i == 0 ? todayTypesWebView : tomorrowTypesWebView;
			Date date = i == 0 ? today : tomorrow;

			calendar.setTime(date);
			ArrayList<String> typeNames = new ArrayList<String>();
			if (calendars.get(String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1)) != null) {
				// Day keys are unpadded day numbers; a day without an entry becomes the empty
				// string and draws nothing.
				String types = ((HashMap<String, String>) calendars.get(String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1))).get(calendar.get(Calendar.DAY_OF_MONTH) + "");
				if (types == null) types = "";
				String[] typeNumbers = types.split(",");

				// Lays the icons out on a near-square grid inside a 60 by 40 design box with
				// 1-unit gaps. E.g. 3 types give 2 columns and 2 rows, a cell of min(floor(59/2),
				// floor(39/2)) = 19 and offsets (60 - 39) / 2 = 10 and (40 - 39) / 2 = 0.
				int columnCount = (int) Math.ceil(Math.sqrt(typeNumbers.length));

				// "".split(",") still yields one element, so it is the empty-string test, not
				// columnCount, that skips an empty day.
				if (columnCount > 0 && !types.equals("")) {
					float padding = 1;
					float width = 60;
					float height = 40;

					float buttonWidth0 = (float) Math.floor((width - (columnCount - 1) * padding * 1.0f) / columnCount);
					int rowCount = (int) Math.ceil(typeNumbers.length * 1.0f / columnCount);
					float buttonHeight0 = (float) Math.floor((height - (rowCount - 1) * padding * 1.0f) / rowCount);
					float buttonSize = buttonWidth0 < buttonHeight0 ? buttonWidth0 : buttonHeight0;
					
					if (buttonSize == 0) buttonSize = 1;
					// A lone type always gets a 36-unit icon, centred at offsets 12 and 2.
					if (typeNumbers.length == 1) buttonSize = 36;
					
					int offsetX = (int) ((width - (columnCount * (buttonSize + padding) - padding)) / 2.0f);
					int offsetY = (int) ((height - (rowCount * (buttonSize + padding) - padding)) / 2.0f);

					for (int j = 0; j < typeNumbers.length; j++) {
						// Item j goes in column j % columnCount and row j / columnCount; a type ID
						// absent from legendArray leaves its cell empty but still uses it up.
						float leftGutter = (offsetX + (j % columnCount) * (buttonSize + padding));
						float topGutter = (offsetY + (j / columnCount) * (buttonSize + padding));

						for(int k = 0; k < legendArray.size(); k++) {
							String typeID = ((HashMap<String, String>) legendArray.get(k)).get("typeID");
							if (typeID.equals(typeNumbers[j])) {
								
								typeNames.add(String.format("<a href=\"%s\">%s</a>", typeID, ((HashMap<String, String>) legendArray.get(k)).get("name")));
								
								ImageButton typeButton = new ImageButton(mainActivity);
								typeButton.setScaleType(ImageView.ScaleType.FIT_XY);
								typeButton.setImageBitmap((Bitmap) typeImages.get(typeNumbers[j]));
								FrameLayout.LayoutParams typeButtonParams = new FrameLayout.LayoutParams((int) (buttonSize * factor), (int) (buttonSize * factor));
								typeButtonParams.gravity = Gravity.LEFT|Gravity.TOP;
								typeButtonParams.setMargins((int) (leftGutter * factor), (int) (topGutter * factor), 0, 0);
								typeButton.setLayoutParams(typeButtonParams);
								typeButton.setBackgroundColor(Color.TRANSPARENT);
								typeButton.setPadding(0, 0, 0, 0);
								typesView.addView(typeButton);
								final String typeID0 = typeNumbers[j];
								typeButton.setOnClickListener(new ImageButton.OnClickListener() {
									public void onClick(View v) {
										toTypeDetail(typeID0);
									}
								});
								// Dims the icon while pressed and clears the filter on release or
								// cancel; returning false lets the click listener above still run.
								typeButton.setOnTouchListener(new ImageButton.OnTouchListener() {
									public boolean onTouch(View v, MotionEvent event) {
										if (event.getAction() == MotionEvent.ACTION_DOWN) {
											((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
										} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
											((ImageView) v).setColorFilter(null);
										}
										return false;
									}
								});
								break;
							}
						}
					}

					StringBuffer stringBuffer = new StringBuffer();
					for (int j = 0; j < typeNames.size(); j++) {
						// Names are joined with "、" as links whose href is the bare type ID.
						if (j != 0) stringBuffer.append("、");
						stringBuffer.append(typeNames.get(j));
					}
					// An initial scale of 100*factor zooms the 230-pixel-wide body in step with
					// the rest of the scaled layout.
					webView.setInitialScale((int) (100 * factor));
					webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
					
					String html = String.format(
						"<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n<html xmlns=\"http://www.w3.org/1999/xhtml\">\n<style type=\"text/css\">\nbody{width:%dpx;margin:0;padding:0;-webkit-tap-highlight-color: rgba(0, 0, 0, 0);}\ntd{font-size:12px;line-height:18px;}\na:link,a:visited,a:hover,a:active{color:#000;text-decoration:none}\n</style>\n<head>\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n</head>\n<body>\n<table border=\"0\" cellpadding=\"0\" cellpadding=\"0\" height=\"40\"><tr><td>%s</td></tr></table></body></html>",
						230, stringBuffer.toString());
					
					String dataPath = mainActivity.parameters.get("dataPath");
					// With dataPath as the base URL, a tap on a relative href arrives as dataPath
					// followed by the type ID.
					webView.loadDataWithBaseURL(dataPath, html, "text/html", "UTF-8", null);
					
					webView.setWebViewClient(new WebViewClient() {
							public boolean shouldOverrideUrlLoading(WebView view, String url) {
								String typeID = url;
								// Strips the base prefix to get the ID back; returning true keeps
								// the WebView from navigating.
								if (url.indexOf(dataPath) == 0) typeID = url.replace(dataPath, "");
								toTypeDetail(typeID);
								return true;
							}
						});
				}
			}
		}

		SimpleDateFormat yearMonthDateFormat = new SimpleDateFormat("yyyyMM");
		String currentYearMonth = yearMonthDateFormat.format(today);
		// Sorting the fixed-width "yyyyMM" keys puts months in date order; calendarIndex falls
		// back to 1, but the current month key was inserted above, so the search finds it.
		months = calendars.keySet().toArray();
		Arrays.sort(months);
		calendarIndex = 1;
		for (int i = 0; i < months.length; i++) {
			if (currentYearMonth.equals(months[i])) {
				calendarIndex = i;
				break;
			}
		}

		FrameLayout.LayoutParams calendarScrollViewParams = new FrameLayout.LayoutParams(width, calendarsView.getLayoutParams().height);
		calendarScrollViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		// In week mode the calendar sits at the scope offset; onScrollChanged moves it toward 0 as
		// the cover scrolls.
		calendarScrollViewParams.setMargins(0, calendarScopeOffsetY, 0, 0);
		calendarScrollView.setLayoutParams(calendarScrollViewParams);

		// Nulling makes setCalendars build fresh pages for the previous, current and next month.
		calendarView0 = null;
		calendarView1 = null;
		calendarView2 = null;
		setCalendars(yearNow, monthNow);
		calendarScrollViewContent.removeAllViews();
		calendarScrollViewContent.addView(calendarView0);
		calendarScrollViewContent.addView(calendarView1);
		calendarScrollViewContent.addView(calendarView2);

		LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(width, 1);
		View box = new View(mainActivity);
		box.setLayoutParams(boxParams);
		calendarScrollViewContent.addView(box);

		calendarScrollView.post(new Runnable() {
			public void run() {
				// On the first build only, fades the hidden top view in over 500 ms; fillAfter
				// keeps the final alpha.
				if (topView.getVisibility() == View.INVISIBLE) {
					topView.setVisibility(View.VISIBLE);
					AlphaAnimation animation = new AlphaAnimation(0f, 1f);
					animation.setDuration(500);
					animation.setFillAfter(true);
					topView.startAnimation(animation);
				}
				
				// Centring happens after layout, when the content is wide enough to scroll to the
				// middle page.
				calendarScrollView.scrollTo(width, 0);
			}
		});
		touchCalendarScrollView.post(new Runnable() {
			public void run() {
				touchCalendarScrollView.scrollTo(width, 0);
			}
		});
	}

	/**
	 * Runs on finger-up from the touch listeners and applies the direction onFling left in fling.
	 * Fling 0 snaps every scroller to its nearest rest, and 1 and 2 send the cover to its end or
	 * its top. 3 and 5 floor the overlay to the page on the left, and 4 and 6 ceil it to the page
	 * on the right; e.g. x = 1.3*width floors to width and ceils to 2*width.
	 */
	private void flingScroll() {
		if (fling == 0) {
			coverPaging();
			calendarPaging();
			weekPaging();
		} else if (fling == 1) {
			coverScrollView.smoothScrollTo(0, coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height);
			calendarPaging();
			weekPaging();
		} else if (fling == 2) {
			coverScrollView.smoothScrollTo(0, 0);
			calendarPaging();
			weekPaging();
		} else if (fling == 3) {
			touchCalendarScrollView.scrollTo((int) Math.floor(touchCalendarScrollView.getScrollX() * 1.0f / width) * width, 0);
			coverPaging();
			weekPaging();
		} else if (fling == 4) {
			touchCalendarScrollView.scrollTo((int) Math.ceil(touchCalendarScrollView.getScrollX() * 1.0f / width) * width, 0);
			coverPaging();
			weekPaging();
		} else if (fling == 5) {
			touchWeekScrollView.scrollTo((int) Math.floor(touchWeekScrollView.getScrollX() * 1.0f / width) * width, 0);
			coverPaging();
			weekPaging();
		} else if (fling == 6) {
			touchWeekScrollView.scrollTo((int) Math.ceil(touchWeekScrollView.getScrollX() * 1.0f / width) * width, 0);
			coverPaging();
			weekPaging();
		}
	}
	
	/**
	 * Routes touches: the visible calendarScrollView consumes and ignores every touch, so only
	 * code scrolls it. The two overlays and the cover feed events to the shared GestureDetector
	 * and snap on finger-up, while touchView only reports its events to the detector.
	 */
	private void setPager() {
		gestureDetector = new GestureDetector(mainActivity, this);

		calendarScrollView.setOnTouchListener(new HorizontalScrollView.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return true;
				}
			});

		touchCalendarScrollView.setOnScrollViewListener(this);
		touchCalendarScrollView.setOnTouchListener(new HorizontalScrollView2.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					// On finger-up the overlay snaps, lets the cover intercept touches again after
					// onHorizontalScrollChanged blocked it during a long drag, and consumes the
					// event.
					boolean b = gestureDetector.onTouchEvent(event);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						flingScroll();
						coverScrollView.requestDisallowInterceptTouchEvent(false);
						return true;
					}
					return b;
				}
			});

		touchWeekScrollView.setOnScrollViewListener(this);
		touchWeekScrollView.setOnTouchListener(new HorizontalScrollView2.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean b = gestureDetector.onTouchEvent(event);
					if (event.getAction() == MotionEvent.ACTION_UP) {
						flingScroll();
						coverScrollView.requestDisallowInterceptTouchEvent(false);
						return true;
					}
					return b;
				}
			});

		coverScrollView.setOnScrollViewListener(this);
		coverScrollView.setOnTouchListener(new ScrollView2.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					boolean b = gestureDetector.onTouchEvent(event);
					// The cover only snaps on finger-up; it has no interception to restore.
					if (event.getAction() == MotionEvent.ACTION_UP) {
						flingScroll();
						return true;
					}
					return b;
				}
			});

		// Clickable so the frame keeps receiving the rest of a gesture after ACTION_DOWN;
		// returning false leaves the events to the normal handling.
		touchView.setClickable(true);
		touchView.setOnTouchListener(new FrameLayout.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					gestureDetector.onTouchEvent(event);
					return false;
				}
			});
	}

	/**
	 * Jumps the cover to whichever end is nearer, with half the scroll range as the boundary; e.g.
	 * with range 540, y 271 goes to 540 and y 270 goes to 0. coverPaging does the same with a
	 * smooth scroll.
	 */
	private void coverPaging0() {
		int scrollOffsetY = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
		if (coverScrollView.getScrollY() > scrollOffsetY / 2) {
			coverScrollView.scrollTo(0, scrollOffsetY);
		} else {
			coverScrollView.scrollTo(0, 0);
		}
	}
	
	private void coverPaging() {
		int scrollOffsetY = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
		if (coverScrollView.getScrollY() > scrollOffsetY / 2) {
			coverScrollView.smoothScrollTo(0, scrollOffsetY);
		} else {
			coverScrollView.smoothScrollTo(0, 0);
		}
	}
	
	private void calendarPaging() {
		// Rounds to the nearest page: x = 1.4*width gives floor(1.9) = 1, and x = 1.6*width gives
		// floor(2.1) = 2.
		int x = (int) Math.floor(touchCalendarScrollView.getScrollX() * 1.0f / width + 0.5f);
		touchCalendarScrollView.scrollTo(x * width, 0);
	}

	private void weekPaging() {
		int x = (int) Math.floor(touchWeekScrollView.getScrollX() * 1.0f / width + 0.5f);
		touchWeekScrollView.scrollTo(x * width, 0);
	}

	/**
	 * Picks a snap only when the dominant axis is faster than 100*factor pixels per second. A
	 * vertical fling counts when idle or while the cover moves, and negative velocityY (finger
	 * moving up) means fling 1. A horizontal fling counts unless the cover is moving; positive
	 * velocityX (finger moving right) goes to the page on the left, on the calendar when
	 * scrollingFlg is 2 and on the week strip otherwise. Slower flings leave fling unchanged.
	 */
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		if ((scrollingFlg == 1 || scrollingFlg == 0) && Math.abs(velocityY) > factor * 100 && Math.abs(velocityY) > Math.abs(velocityX)) {
			if (velocityY < 0) {
				fling = 1;
			} else {
				fling = 2;
			}
		} else if (scrollingFlg != 1 && Math.abs(velocityX) > factor * 100 && Math.abs(velocityY) < Math.abs(velocityX)) {
			if (velocityX > 0) {
				if (scrollingFlg == 2) {
					fling = 3;
				} else {
					fling = 5;
				}
			} else {
				if (scrollingFlg == 2) {
					fling = 4;
				} else {
					fling = 6;
				}
			}
		}
		return true;
	}
	
	/**
	 * Touch feedback for the toolbar icons: a dark filter while pressed and the tint restored on
	 * release or cancel; returning false keeps the click handling.
	 */
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}

	public boolean onDown(MotionEvent event) {
		return false;
	}

	public void onLongPress(MotionEvent event) {}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent event) {}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	/**
	 * Keeps the host as MainActivity; the cast throws if the fragment is attached to any other
	 * activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity) activity;
	}

	/**
	 * Called as the cover scrolls. t runs from 1 at y = 0 (week mode) to 0 at the end (month
	 * mode); e.g. range 540 and y 135 give t = 0.75. The week strip, calendar, arrows and bottom
	 * strips are placed by t, and the end checks then settle the state.
	 */
	public void onScrollChanged(ScrollView2 view, int x, int y, int oy0, int oy1) {
		scrollingFlg = 1;
		
		float scrollOffsetY = coverScrollViewSpace.getLayoutParams().height - coverScrollView.getLayoutParams().height;
		float t = (scrollOffsetY - y) / scrollOffsetY;

		// In month mode the strip moves to the viewport height minus 83 units minus the scope
		// offset; in between, its margin is linear in t.
		float weekScrollViewOffsetY0 = coverScrollView.getLayoutParams().height - 83 * factor - calendarScopeOffsetY;
		FrameLayout.LayoutParams weekScrollViewParams = (FrameLayout.LayoutParams) weekScrollView.getLayoutParams();
		weekScrollViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		weekScrollViewParams.setMargins(0, (int) (weekScrollViewOffsetY0 + (weekScrollViewOffsetY - weekScrollViewOffsetY0) * t), 0, 0);
		weekScrollView.setLayoutParams(weekScrollViewParams);
		
		// A zero-length AlphaAnimation with fillAfter holds the strip at alpha t.
		AlphaAnimation weekScrollViewAlpha = new AlphaAnimation(t, t);
		weekScrollViewAlpha.setDuration(0);
		weekScrollViewAlpha.setFillAfter(true);
		weekScrollView.startAnimation(weekScrollViewAlpha);
		
		FrameLayout.LayoutParams calendarScrollViewParams = (FrameLayout.LayoutParams) calendarScrollView.getLayoutParams();
		calendarScrollViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		calendarScrollViewParams.setMargins(0, (int) (calendarScopeOffsetY * t), 0, 0);
		calendarScrollView.setLayoutParams(calendarScrollViewParams);

		FrameLayout.LayoutParams arrowsViewParams = new FrameLayout.LayoutParams(width, arrowsView.getLayoutParams().height);
		arrowsViewParams.gravity = Gravity.LEFT|Gravity.TOP;
		int arrowsViewOffsetY = ((ViewGroup.MarginLayoutParams) touchWeekScrollView.getLayoutParams()).topMargin + ((ViewGroup.MarginLayoutParams) coverView.getLayoutParams()).topMargin;
		// Arrows travel down by (1 - t) times the viewport height plus 79 units minus the
		// overlay's top margin, covering that whole distance in month mode.
		arrowsViewOffsetY += (1 - t) * (coverScrollView.getLayoutParams().height + 79 * factor - ((ViewGroup.MarginLayoutParams) touchWeekScrollView.getLayoutParams()).topMargin);
		arrowsViewParams.setMargins(0, arrowsViewOffsetY, 0, 0);
		arrowsView.setLayoutParams(arrowsViewParams);

		// t is clamped only from here on, so the bottom strips never rise above their resting
		// place, while the positions above use the raw t.
		if (t > 1) t = 1;
		
		FrameLayout.LayoutParams recentDaysViewParams = new FrameLayout.LayoutParams(width, recentDaysView.getLayoutParams().height);
		recentDaysViewParams.gravity = Gravity.BOTTOM;
		float offsetY = hasAd ? adButton.getLayoutParams().height : 0;
		// The strip's bottom margin goes from the ad height at t = 1 to minus the strip height at
		// t = 0, which pushes the strip off the bottom.
		offsetY -= (1 - t) * (recentDaysView.getLayoutParams().height + (hasAd ? adButton.getLayoutParams().height : 0));
		recentDaysViewParams.setMargins(0, 0, 0, (int) offsetY);
		recentDaysView.setLayoutParams(recentDaysViewParams);
		
		if (hasAd) {
			FrameLayout.LayoutParams adButtonParams = new FrameLayout.LayoutParams(width, adButton.getLayoutParams().height);
			adButtonParams.gravity = Gravity.BOTTOM;
			// The banner slides down by the same amount, so both leave the screen together at t =
			// 0.
			offsetY = -1 * (1 - t) * (recentDaysView.getLayoutParams().height + (hasAd ? adButton.getLayoutParams().height : 0));
			adButtonParams.setMargins(0, 0, 0, (int) offsetY);
			adButton.setLayoutParams(adButtonParams);
		}

		// Back at the top: if the middle calendar already shows today's month, only the week alpha
		// is reset; otherwise the calendar is rebuilt around today's month, which works because
		// initializeCalendars requires scroll 0.
		if (y == 0) {
			if (yearNow == calendarView1.year && monthNow == calendarView1.month) {
				AlphaAnimation weekScrollViewAlpha2 = new AlphaAnimation(1f, 1f);
				weekScrollViewAlpha2.setDuration(0);
				weekScrollViewAlpha2.setFillAfter(true);
				weekScrollView.startAnimation(weekScrollViewAlpha2);
			} else {
				initializeCalendars();
				loading.setVisibility(View.INVISIBLE);
			}
			
			touchCalendarScrollView.scrollTo(width, 0);
			scrollingFlg = 0;
			fling = 0;
		} else if (y <= 5) {
			// Within 5 px of either end (this branch and the one near the end below), the cover
			// jumps to the nearer end, which calls back here with y exactly 0 or exactly at the
			// end.
			coverPaging0();
		} else if (y - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0) {
			scrollingFlg = 0;
			fling = 0;
			clipCoverView();
		} else if (y - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height >= -5) {
			coverPaging0();
		}

		setTouch();
	}
	
	/**
	 * Swaps the touch targets by cover position. At the top only the week overlay takes drags and
	 * the calendar is hidden; at the end only the calendar overlay does and the week pages are
	 * hidden; in between both overlays are hidden and both scrollers are visible.
	 */
	private void setTouch() {
		weekScrollViewContent.setVisibility(coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0 ? View.INVISIBLE : View.VISIBLE);
		touchWeekScrollView.setVisibility(coverScrollView.getScrollY() == 0 ? View.VISIBLE : View.INVISIBLE);
		calendarScrollView.setVisibility(coverScrollView.getScrollY() == 0 ? View.INVISIBLE : View.VISIBLE);
		touchCalendarScrollView.setVisibility(
			coverScrollView.getScrollY() - coverScrollViewSpace.getLayoutParams().height + coverScrollView.getLayoutParams().height == 0 ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Resets the week strip to this week for month mode: it only recentres if the middle page is
	 * already week 0, and otherwise rebuilds all three pages.
	 */
	private void clipCoverView() {
		if (coverScrollView.getScrollY() == 0) return;

		if (weekView1.week == 0) {
			weekScrollView.scrollTo(width, 0);
			touchWeekScrollView.scrollTo(width, 0);
		} else {
			initializeWeeks();
		}
	}
	
	/**
	 * True when the given week, counted from today, touches a month with no data. It steps week*7
	 * days ahead, goes back to DAY_OF_WEEK 1 and checks that day and the day 6 later; e.g. a week
	 * from Jan 28 to Feb 3 needs both the January and February entries to be non-null.
	 */
	private boolean weekHasNoData(int week) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeZone(TimeZone.getDefault());
		calendar.setTime(today);
		calendar.add(Calendar.DAY_OF_MONTH, week * 7);
		calendar.add(Calendar.DAY_OF_MONTH, 1 - calendar.get(Calendar.DAY_OF_WEEK));
		
		Calendar calendar1 = (Calendar) calendar.clone();
		calendar.add(Calendar.DAY_OF_MONTH, 6);
		
		String key0 = String.format("%04d%02d", calendar1.get(Calendar.YEAR), calendar1.get(Calendar.MONTH) + 1);
		String key1 = String.format("%04d%02d", calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
		return calendars.get(key0) == null || calendars.get(key1) == null;
	}
	
	/**
	 * Makes the three pages show week - 1, week and week + 1, creating a page when it is null and
	 * redrawing it only when its week number differs, so after a rotation only the recycled page
	 * redraws.
	 */
	private void setWeeks(int week) {
		if (weekView0 == null) {
			weekView0 = new WeekView(mainActivity, week - 1, weekHasNoData(week - 1), today, calendars, typeImages, false);
		} else if (week - 1 != weekView0.week) {
			weekView0.redraw(week - 1, weekHasNoData(week - 1), today);
		}

		if (weekView1 == null) {
			weekView1 = new WeekView(mainActivity, week, weekHasNoData(week), today, calendars, typeImages, false);
		} else if (week != weekView1.week) {
			weekView1.redraw(week, weekHasNoData(week), today);
		}

		if (weekView2 == null) {
			weekView2 = new WeekView(mainActivity, week + 1, weekHasNoData(week + 1), today, calendars, typeImages, false);
		} else if (week + 1 != weekView2.week) {
			weekView2.redraw(week + 1, weekHasNoData(week + 1), today);
		}
	}
	
	/**
	 * Handles the week overlay landing on a page at offset -1, 0 or 1 from the middle. The label
	 * and scope offset follow the new week, and in week mode the calendar margin moves with them.
	 * For a move, rotation is skipped when the target page has no data, leaving the strip on the
	 * outer page; otherwise the references rotate, the children are re-added in order, setWeeks
	 * redraws the recycled page and the overlay recentres.
	 */
	private void setWeekScrollOffset(int offset) {
		int week = weekView1.week + offset;
		
		setWeekLabelText(week);
		setCalendarScopeOffset(week);
		
		if (coverScrollView.getScrollY() == 0) {
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, calendarScrollView.getLayoutParams().height);
			params.gravity = Gravity.LEFT|Gravity.TOP;
			params.setMargins(0, calendarScopeOffsetY, 0, 0);
			calendarScrollView.setLayoutParams(params);
		}

		if (offset != 0) {
			if (offset == -1 && weekView0.noData) return;
			if (offset == 1 && weekView2.noData) return;
			
			// Moving forward reuses the old left page as the new right one; e.g. pages for weeks
			// 2, 3, 4 become 3, 4, 2, and setWeeks redraws the last one as 5.
			if (offset == 1) {
				WeekView temp = weekView0;
				weekView0 = weekView1;
				weekView1 = weekView2;
				weekView2 = temp;

				weekScrollViewContent.removeAllViews();
				weekScrollViewContent.addView(weekView0);
				weekScrollViewContent.addView(weekView1);
				weekScrollViewContent.addView(weekView2);
			} else if (offset == -1) {
				WeekView temp = weekView2;
				weekView2 = weekView1;
				weekView1 = weekView0;
				weekView0 = temp;

				weekScrollViewContent.removeAllViews();
				weekScrollViewContent.addView(weekView0);
				weekScrollViewContent.addView(weekView1);
				weekScrollViewContent.addView(weekView2);
			}
			setWeeks(week);
			touchWeekScrollView.scrollTo(width, 0);
		}
	}
	
	/**
	 * Weeks 1, 0 and -1 use fixed strings; other positive weeks fill n週後 with the count, and other
	 * negative weeks fill n週前 with its absolute value, e.g. -3 fills 3.
	 */
	private void setWeekLabelText(int week) {
		if (week == 1) {
			weekLabel.setText(mainActivity.getString(R.string.来週));
		} else if (week == 0) {
			weekLabel.setText(mainActivity.getString(R.string.今週));
		} else if (week == -1) {
			weekLabel.setText(mainActivity.getString(R.string.先週));
		} else if (week > 0) {
			weekLabel.setText(String.format(mainActivity.getString(R.string.n週後), week));
		} else {
			weekLabel.setText(String.format(mainActivity.getString(R.string.n週前), -week));
		}
	}
	
	/**
	 * Handles the calendar overlay landing on a page at index -1, 0 or 1. At an edge month the
	 * overlay rests on an outer page, so the extra +1 at the first index or -1 at the last maps
	 * the landing spot back to a month. E.g. with 5 months and index 4, landing in the middle (0)
	 * gives (4 + 0 + 5 - 1) % 5 = 3, and landing on the right again gives 4, unchanged. Adding
	 * months.length keeps the sum from going negative.
	 */
	private void setCalendarScrollOffset(int index) {
		int calendarIndex0 = calendarIndex;
		calendarIndex = (calendarIndex + index + months.length + ((calendarIndex == 0 ? 1 : calendarIndex == months.length - 1 ? -1 : 0))) % months.length;
		
		// Nothing changes when the month is the same; reaching the first or last month leaves the
		// overlay on its outer page without rotating, since no month lies beyond it.
		if (calendarIndex == calendarIndex0 || calendarIndex == 0 || calendarIndex == months.length - 1) return;
		
		// Splits the key numerically: "202403" gives year 2024 and month 3.
		int ym = Integer.parseInt((String) months[calendarIndex], 10);
		
		// Moving forward reuses the old left page as the new right one, and setCalendars below
		// redraws it for the following month.
		if (index == 1) {
			CalendarView temp = calendarView0;
			calendarView0 = calendarView1;
			calendarView1 = calendarView2;
			calendarView2 = temp;

			calendarScrollViewContent.removeAllViews();
			calendarScrollViewContent.addView(calendarView0);
			calendarScrollViewContent.addView(calendarView1);
			calendarScrollViewContent.addView(calendarView2);

			// The 1-pixel spacer is removed with the other children and added back last.
			LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(width, 1);
			View box = new View(mainActivity);
			box.setLayoutParams(boxParams);
			calendarScrollViewContent.addView(box);
		} else if (index == -1) {
			CalendarView temp = calendarView2;
			calendarView2 = calendarView1;
			calendarView1 = calendarView0;
			calendarView0 = temp;

			calendarScrollViewContent.removeAllViews();
			calendarScrollViewContent.addView(calendarView0);
			calendarScrollViewContent.addView(calendarView1);
			calendarScrollViewContent.addView(calendarView2);

			LinearLayout.LayoutParams boxParams = new LinearLayout.LayoutParams(width, 1);
			View box = new View(mainActivity);
			box.setLayoutParams(boxParams);
			calendarScrollViewContent.addView(box);
		}
		setCalendars(ym / 100, ym % 100);
		
		calendarScrollView.scrollTo(width, 0);
		touchCalendarScrollView.scrollTo(width, 0);
		
		// Hides the loading indicator that setCalendars showed, once the pages are set.
		loading.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Shows the loading indicator and makes the three pages show the previous, given and next
	 * month, each drawn as no data when its calendars entry is missing or null. A page redraws
	 * only when its year or month differs, and the month arithmetic is the same as in
	 * initializeCalendars.
	 */
	private void setCalendars(int year, int month) {
		loading.setVisibility(View.VISIBLE);
		int year0 = year - (month == 1 ? 1 : 0);
		int month0 = (month + 10) % 12 + 1;
		
		if (calendarView0 == null) {
			calendarView0 = new CalendarView(mainActivity, year0, month0, (calendars.get(String.format("%04d%02d", year0, month0)) == null), today, calendars, typeImages, false);
		} else if (year0 != calendarView0.year || month0 != calendarView0.month) {
			calendarView0.redraw(year0, month0, (calendars.get(String.format("%04d%02d", year0, month0)) == null), today);
		}

		if (calendarView1 == null) {
			calendarView1 = new CalendarView(mainActivity, year, month, (calendars.get(String.format("%04d%02d", year, month)) == null), today, calendars, typeImages, false);
		} else if (year != calendarView1.year || month != calendarView1.month) {
			calendarView1.redraw(year, month, (calendars.get(String.format("%04d%02d", year, month)) == null), today);
		}

		int year1 = year + (month == 12 ? 1 : 0);
		int month1 = month % 12 + 1;
		if (calendarView2 == null) {
			calendarView2 = new CalendarView(mainActivity, year1, month1, (calendars.get(String.format("%04d%02d", year1, month1)) == null), today, calendars, typeImages, false);
		} else if (year1 != calendarView2.year || month1 != calendarView2.month) {
			calendarView2.redraw(year1, month1, (calendars.get(String.format("%04d%02d", year1, month1)) == null), today);
		}
	}
	
	/**
	 * Flips the legend between visible and invisible.
	 */
	private void toggleLegend () {
		legendView.setVisibility(legendView.getVisibility() == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * Called as either overlay scrolls. The rest position is the middle page, or an outer page at
	 * an edge (a week neighbour without data, or the first or last month); once the drag is more
	 * than 20*factor px from it, the cover may no longer intercept, so the drag stays horizontal.
	 * The visible scroller follows x, and on a page boundary the page index is passed on.
	 */
	public void onHorizontalScrollChanged(HorizontalScrollView2 view, int x, int y, int oldX, int oldY) {
		int position = width;
		if (view == touchWeekScrollView) {
			if (weekView0.noData) {
				position = 0;
			} else if (weekView2.noData) {
				position = width * 2;
			}
		}
		if (view == touchCalendarScrollView) {
			if (calendarIndex == 0) {
				position = 0;
			} else if (calendarIndex == months.length - 1) {
				position = width * 2;
			}
		}
		if (Math.abs(x - position) > factor * 20) {
			coverScrollView.requestDisallowInterceptTouchEvent(true);
		}
		
		// Keeps the flag from before this call, so the code below knows whether a scroll was in
		// progress.
		int scrollingFlg = this.scrollingFlg;
		
		if (view == this.touchCalendarScrollView) {
			this.scrollingFlg = 2;
			calendarScrollView.smoothScrollTo(x, 0);
		}
		if (view == this.touchWeekScrollView) {
			this.scrollingFlg = 3;
			weekScrollView.smoothScrollTo(x, 0);
		}
		
		// x on a page boundary: 0, width or 2*width give index -1, 0 or 1. The handler is posted
		// rather than called, because it scrolls this same overlay, which calls back into this
		// method.
		if (x % width == 0) {
			final int index = x / width - 1;
			if (view == this.touchWeekScrollView) {
				view.post(new Runnable() {
					public void run() {
						setWeekScrollOffset(index);
					}
				});
			}
			if (view == this.touchCalendarScrollView) {
				view.post(new Runnable() {
					public void run() {
						setCalendarScrollOffset(index);
					}
				});
			}
			fling = 0;
			this.scrollingFlg = 0;

			// Interception by the cover is restored only if something had been scrolling before
			// this call.
			if(scrollingFlg != 0) coverScrollView.requestDisallowInterceptTouchEvent(false);
		}
	}
	
	/**
	 * Blocks the lock-checked actions for 500 ms, then releases them on a later turn of the
	 * message loop.
	 */
	private void setLock() {
		locked = true;
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				locked = false;
			}
		}, 500);
	}
	
	/**
	 * Opens the detail view for a type ID tapped as an icon or a link. It re-reads the type file,
	 * which also holds types that are not in the legend, and adds a TypeDetailFragment with the
	 * matching record and viewCode "type" as a modal. An unknown ID or a missing file does
	 * nothing.
	 */
	private void toTypeDetail(String typeID) {
		if (locked) return;
		setLock();

		try {
			PlistParser parser = new PlistParser();
			File file = new File(mainActivity.getFilesDir() + "/" + fileNames.get("data:type"));
			ArrayList<Object> types = (ArrayList<Object>) parser.parse(new FileInputStream(file));
			for (int i = 0; i < types.size(); i++) {
				if (((HashMap<String, String>) types.get(i)).get("typeID").equals(typeID)) {
					mainActivity.viewCode = "type";
					TypeDetailFragment typeFragment = new TypeDetailFragment();
					Bundle arguments = new Bundle();
					arguments.putSerializable("typeItem", (HashMap<String, String>) types.get(i));
					arguments.putString("viewCode", mainActivity.viewCode);
					typeFragment.setArguments(arguments);
					mainActivity.addModal(typeFragment);
					mainActivity.log("type");
					break;
				}
			}
		} catch (FileNotFoundException e) {}
	}

	/**
	 * Drops the references to views and view data once the view is gone; they are rebuilt by the
	 * next onCreateView and initialize.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		fileNames = null;
		
		// Removes the children of the top view before dropping the reference to it.
		topView.removeAllViews();
		topView = null;
		
		coverScrollView = null;
		recentDaysView = null;
		
		coverView = null;
		calendarsView = null;
		calendarScrollView = null;
		touchCalendarScrollView = null;
		weekScrollView = null;
		touchWeekScrollView = null;
		
		calendarScrollViewContent = null;
		weekScrollViewContent = null;
		
		coverScrollViewSpace = null;
		arrowsView = null;
		legendView = null;
		todayLabel = null;
		tomorrowLabel = null;
		todayTypesView = null;
		tomorrowTypesView = null;
		todayTypesWebView = null;
		tomorrowTypesWebView = null;
		weekLabel = null;
		loading = null;
		calendars = null;
		typeImages = null;
		legendArray = null;
		today = null;
		months = null;
		gestureDetector = null;
		calendarView0 = null;
		calendarView1 = null;
		calendarView2 = null;
		weekView0 = null;
		weekView1 = null;
		weekView2 = null;
	}
}
