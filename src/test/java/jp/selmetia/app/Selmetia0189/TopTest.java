/*
 * Robolectric tests of the top screen shown once an area is saved. They cover today's and
 * tomorrow's collection types, the week pager and its no-data limits, the month calendar opened by
 * scrolling the cover up, the legend, the ad banner, the dictionary button, and the rebuild after
 * a restart on a new day. Expected values are parsed with the app's PlistParser from the same
 * plist stubs the test server serves, so the checks follow the data rather than fixed counts.
 * Pagers are driven by scrolling their touch views by whole container widths and letting the
 * scroll settle; shownPage then works out which child is visible.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.Garbage.DictionaryFragment;
import jp.selmetia.app.Selmetia0189.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0189.Top.CalendarView;
import jp.selmetia.app.Selmetia0189.Top.TopFragment;
import jp.selmetia.app.Selmetia0189.Top.WeekView;
import jp.selmetia.app.Selmetia0189.UI.HorizontalScrollView2;
import jp.selmetia.app.Selmetia0189.UI.ScrollView2;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class TopTest extends AppTestBase {

	/**
	 * The activity of the current test, set by start and read by every view lookup.
	 */
	private MainActivity activity;

	private Fragment main() {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	/**
	 * Looks up an id inside the current main fragment's view; the generic return lets callers
	 * assign the result without a cast.
	 */
	private <T extends View> T view(int id) {
		return main().getView().findViewById(id);
	}

	/**
	 * Saves the area, launches, and waits 600 ms before returning the top screen; a
	 * ClassCastException follows if the main screen is something else.
	 */
	private TopFragment start(String areaID) {
		saveArea(areaID);
		activity = launch();
		settle(600);
		return (TopFragment) main();
	}

	/** The page a drawn pager shows; computeScroll stands for the frame that moves its smooth scroll. */
	private View shownPage(int scrollViewId, int contentId) {
		view(scrollViewId).computeScroll();
		// Each page is one container width wide, so the page index is the scroll offset divided by
		// the width: with a width of 720 and a scrollX of 1440, this gives child 2.
		return ((ViewGroup) view(contentId)).getChildAt(view(scrollViewId).getScrollX() / activity.mainContainer.getWidth());
	}

	private void page(int touchId, int page) {
		((HorizontalScrollView2) view(touchId)).scrollTo(page * activity.mainContainer.getWidth(), 0);
		settle(400);
	}

	private static Object parse(String path) throws Exception {
		// Parses a plist at a path relative to the working directory; the callers cast the result
		// to the ArrayList and HashMap nesting of the file.
		return new PlistParser().parse(new FileInputStream(path));
	}

	/** The rule of the area that has types today, else tomorrow (no area has Sunday collections). */
	private static HashMap<String, Object> ruleWithTypesTodayOrTomorrow() throws Exception {
		Calendar day = Calendar.getInstance();
		// Today is checked first, then tomorrow. Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7
		// for Saturday, and the weekly map is looked up by that number as a string.
		for (int i = 0; i < 2; i++, day.add(Calendar.DAY_OF_MONTH, 1)) {
			for (Object r : (ArrayList<Object>) parse("stubs/data/calendar_rule.plist")) {
				if (((HashMap<String, HashMap<String, String>>) r).get("weekly").containsKey(day.get(Calendar.DAY_OF_WEEK) + "")) return (HashMap<String, Object>) r;
			}
		}
		// Null if no rule has a type on either day; callers then fail at their first use of it.
		return null;
	}

	private int dayIcons() {
		// Icons of both day rows together, compared before and after the month calendar to catch
		// icons that were added twice.
		return ((ViewGroup) view(R.id.today_types_view)).getChildCount() + ((ViewGroup) view(R.id.tomorrow_types_view)).getChildCount();
	}

	@Test
	public void todayAndTomorrowShowTheirTypesAndATypeOpensItsDetail() throws Exception {
		HashMap<String, Object> rule = ruleWithTypesTodayOrTomorrow();
		start((String) rule.get("areaID"));
		HashMap<String, HashMap<String, String>> types = new HashMap<>();
		// Types keyed by typeID from the stub type list, used to look up each type's name and
		// legend flag.
		for (Object type : (ArrayList<Object>) parse("stubs/data/files/ja/type.plist")) types.put(((HashMap<String, String>) type).get("typeID"), (HashMap<String, String>) type);

		// Each row holds the date label, the icon container and the web view that lists the names.
		int[][] ids = {{R.id.today_label, R.id.today_types_view, R.id.today_types_webview}, {R.id.tomorrow_label, R.id.tomorrow_types_view, R.id.tomorrow_types_webview}};
		Calendar day = Calendar.getInstance();
		ImageButton tapped = null;
		String tappedID = null;
		for (int[] row : ids) {
			// The label shows the date as (M/d), so the fifth of January reads (1/5).
			assertEquals(new SimpleDateFormat("(M/d)").format(day.getTime()), ((TextView) view(row[0])).getText().toString());
			String weekly = ((HashMap<String, String>) rule.get("weekly")).get(day.get(Calendar.DAY_OF_WEEK) + "");
			ViewGroup icons = view(row[1]);
			// The web view content is read only when the day has types; a day without types checks
			// no names.
			String html = weekly == null ? null : shadowOf((WebView) view(row[2])).getLastLoadDataWithBaseURL().data;
			int n = 0;
			for (String typeID : weekly == null ? new String[0] : weekly.split(",")) {
				// Only types whose legend is "1" get an icon and a name. Others are skipped
				// without advancing n, so n indexes the current type's icon and ends as the count
				// of shown icons.
				if (!"1".equals(types.get(typeID).get("legend"))) continue;
				assertTrue(html.contains(types.get(typeID).get("name")));
				// The first icon found, today's if there is one, is kept to be tapped after both
				// rows are checked.
				if (tapped == null) {
					tapped = (ImageButton) icons.getChildAt(n);
					tappedID = typeID;
				}
				n++;
			}
			assertEquals(n, icons.getChildCount());
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		tapped.performClick();
		settle(600);
		Fragment modal = activity.getSupportFragmentManager().findFragmentById(R.id.modal_container);
		assertTrue(modal instanceof TypeDetailFragment);
		// The detail fragment receives the tapped type's map as its typeItem argument.
		assertEquals(tappedID, ((HashMap<String, String>) modal.getArguments().getSerializable("typeItem")).get("typeID"));
	}

	@Test
	public void weekPagerMovesByWeeksAndRefusesWeeksWithoutData() {
		start("1");
		TextView label = view(R.id.week_label);
		ViewGroup weeks = view(R.id.week_scroll_view_content);
		assertEquals("今週", label.getText().toString());
		// Forward first, then backward, paging each time until the neighbouring page has no data.
		for (int direction : new int[] {1, -1}) {
			int week = 0;
			// The children are the previous, current and next week. After each move the current
			// week sits at index 1 again, so 1 + direction is always the neighbour in that
			// direction.
			while (!((WeekView) weeks.getChildAt(1 + direction)).noData) {
				page(R.id.touch_week_scroll_view, 1 + direction);
				week += direction;
				assertEquals(week, ((WeekView) weeks.getChildAt(1)).week);
				// The label is 今週, 来週 or 先週 for 0, 1 and -1; otherwise it is the count followed by
				// 週後 or 週前, so 3 gives 3週後 and -2 gives 2週前.
				assertEquals(week == 0 ? "今週" : week == 1 ? "来週" : week == -1 ? "先週" : week > 0 ? week + "週後" : -week + "週前", label.getText().toString());
				assertEquals(week, ((WeekView) shownPage(R.id.week_scroll_view, R.id.week_scroll_view_content)).week);
			}
			// The data must reach at least two weeks in each direction.
			assertTrue(Math.abs(week) >= 2);
			// Into the week without data: the pager shows that page but the weeks don't move.
			page(R.id.touch_week_scroll_view, 1 + direction);
			assertEquals(week, ((WeekView) weeks.getChildAt(1)).week);
			assertTrue(((WeekView) shownPage(R.id.week_scroll_view, R.id.week_scroll_view_content)).noData);
			// Back to this week.
			while (((WeekView) weeks.getChildAt(1)).week != 0 || ((WeekView) shownPage(R.id.week_scroll_view, R.id.week_scroll_view_content)).week != 0) page(R.id.touch_week_scroll_view, 1 - direction);
		}
	}

	@Test
	public void coverScrolledUpOpensTheMonthCalendarWhichPagesAndClosesBackToToday() throws Exception {
		// An area with types today or tomorrow is chosen so the day rows hold icons to compare
		// after the calendar closes.
		String areaID = (String) ruleWithTypesTodayOrTomorrow().get("areaID");
		TopFragment top = start(areaID);
		int dayIcons = dayIcons();
		assertTrue(dayIcons > 0);
		ScrollView2 cover = view(R.id.cover_scroll_view);
		// Scrolling the cover by the space's height minus the viewport height, its full range,
		// opens the calendar.
		cover.scrollTo(0, view(R.id.cover_scroll_view_space).getHeight() - cover.getHeight());
		settle(600);
		assertEquals(View.VISIBLE, view(R.id.calendar_scroll_view).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.touch_calendar_scroll_view).getVisibility());

		// This month, with one icon per type of each day of the area's calendar.
		Calendar month = Calendar.getInstance();
		CalendarView shown = (CalendarView) shownPage(R.id.calendar_scroll_view, R.id.calendar_scroll_view_content);
		assertEquals(month.get(Calendar.YEAR), shown.year);
		assertEquals(month.get(Calendar.MONTH) + 1, shown.month);
		assertTrue(texts(shown).contains(shown.year + "年" + shown.month + "月"));
		int icons = 0;
		// Expected icons come from the entry whose yearMonth matches today's yyyyMM and from this
		// area only; each date's comma-separated types count one apiece, so a date with "1,3" adds
		// 2.
		for (Object entry : (ArrayList<Object>) parse(activity.getFilesDir() + "/" + activity.fileNames.get("data:calendar"))) {
			if (!((HashMap<String, Object>) entry).get("yearMonth").equals(new SimpleDateFormat("yyyyMM").format(top.today))) continue;
			for (Object a : (ArrayList<Object>) ((HashMap<String, Object>) entry).get("areaArray")) {
				if (!((HashMap<String, Object>) a).get("areaID").equals(areaID)) continue;
				for (String types : ((HashMap<String, String>) ((HashMap<String, Object>) a).get("dateDictionary")).values()) icons += types.split(",").length;
			}
		}
		int shownIcons = 0;
		// Only the ImageView children of the calendar are counted as icons; its other children are
		// not.
		for (int i = 0; i < shown.getChildCount(); i++) if (shown.getChildAt(i) instanceof ImageView) shownIcons++;
		assertTrue(icons > 0);
		assertEquals(icons, shownIcons);

		// Each move scrolls the touch view to a page index, and monthsAfter is the month the
		// calendar must then show, relative to this one: one forward, back, one back, forward to
		// this month, then forward again.
		int[] moves = {2, 0, 0, 1, 2};
		int[] monthsAfter = {1, 0, -1, 0, 1};
		for (int i = 0; i < moves.length; i++) {
			page(R.id.touch_calendar_scroll_view, moves[i]);
			// The expected month is computed from now, so a move forward from December is expected
			// to show January of the next year.
			Calendar expected = Calendar.getInstance();
			expected.add(Calendar.MONTH, monthsAfter[i]);
			shown = (CalendarView) shownPage(R.id.calendar_scroll_view, R.id.calendar_scroll_view_content);
			assertEquals(expected.get(Calendar.MONTH) + 1, shown.month);
			assertEquals(expected.get(Calendar.YEAR), shown.year);
		}

		// Closed on next month: today's and tomorrow's icons are built again, not added twice.
		cover.scrollTo(0, 0);
		settle(600);
		assertEquals(dayIcons, dayIcons());
	}

	@Test
	@Config(qualifiers = "w360dp-h800dp-xxhdpi")
	public void monthCalendarFillsATallScreenDownToTheRecentDays() {
		start("1");
		// The space below the toolbar and the calendars' top margin, and above the recent days,
		// must be more than 415/320 of the container width, so this screen is tall enough to test
		// the stretch; the calendars' height must then equal that space within one pixel.
		View calendars = view(R.id.calendars_view);
		int above = view(R.id.toolbar).getLayoutParams().height + ((ViewGroup.MarginLayoutParams) calendars.getLayoutParams()).topMargin;
		int left = activity.mainContainer.getHeight() - above - view(R.id.recent_days_view).getLayoutParams().height;
		assertTrue(left > 415 * activity.mainContainer.getWidth() / 320);
		assertEquals(left, calendars.getLayoutParams().height, 1);
	}

	@Test
	public void legendListsTheLegendTypesAndCloses() {
		start("1");
		view(R.id.legend_button).performClick();
		settle(300);
		assertEquals(View.VISIBLE, view(R.id.legend_view).getVisibility());
		// Only the legend types are listed, in this order.
		assertEquals(java.util.Arrays.asList("燃やすごみ", "燃やさないごみ", "資源ごみ"), texts(view(R.id.legend_list_view)));
		view(R.id.legend_close_button).performClick();
		settle(300);
		assertEquals(View.INVISIBLE, view(R.id.legend_view).getVisibility());
	}

	@Test
	public void adBannerChangesWithEachTopScreenAndOpensItsUrl() {
		// An index stored when the ad list was longer starts over at the first ad.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("adNumber", 2).commit();
		// Each start of the top screen shows the next ad, so the first start shows ad 1 and the
		// second shows ad 2.
		for (String adID : new String[] {"1", "2"}) {
			start("1");
			View ad = view(R.id.ad_button);
			assertEquals(View.VISIBLE, ad.getVisibility());
			ad.performClick();
			// A click opens the ad's URL through an ACTION_VIEW intent and logs code=ad followed
			// by its ID on the server.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertEquals("http://127.0.0.1:8089/ad/" + adID, intent.getDataString());
			waitUntil(() -> server.posts().stream().anyMatch(p -> p.contains("code=ad" + adID + "\n")));
		}
	}

	@Test
	public void dictionaryButtonSwitchesToTheDictionary() {
		start("1");
		view(R.id.dictionary_button).performClick();
		settle(600);
		assertTrue(main() instanceof DictionaryFragment);
	}

	@Test
	public void restartOnANewDaySyncsAgainAndBuildsTheTopScreenForToday() throws Exception {
		TopFragment old = start("1");
		String type = new String(Files.readAllBytes(Paths.get("stubs/data/files/ja/type.plist")), "UTF-8");
		// The type list is renamed on the server, so a rebuilt legend shows 可燃ごみ instead of 燃やすごみ.
		server.replace("ja/type.plist", type.replace("燃やすごみ", "可燃ごみ").getBytes("UTF-8"));
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Backdating the fragment's today makes the restart look like it falls on the next day.
		old.today = yesterday.getTime();
		// Stopping and restarting keeps the same activity, so a new TopFragment can only come from
		// the app's own new-day handling.
		controller.pause().stop();
		controller.restart().resume();
		waitUntil(() -> main() instanceof TopFragment && main() != old && activity.loading.getVisibility() != View.VISIBLE);
		settle(600);
		assertNotSame(old, main());
		// type.plist is downloaded twice: once at the first start and once in the new-day sync.
		assertEquals(2, java.util.Collections.frequency(server.downloads(), "ja/type.plist"));
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new java.util.Date()), new SimpleDateFormat("yyyyMMdd").format(((TopFragment) main()).today));
		assertEquals(new SimpleDateFormat("(M/d)").format(new java.util.Date()), ((TextView) view(R.id.today_label)).getText().toString());
		// The first legend entry comes from the new type list.
		assertEquals("可燃ごみ", ((HashMap<String, String>) ((ListView) view(R.id.legend_list_view)).getAdapter().getItem(0)).get("name"));
		assertEquals(View.VISIBLE, view(R.id.top_view).getVisibility());
		// After the rebuild the activity is no longer locked.
		assertFalse(activity.locked);
	}
}
