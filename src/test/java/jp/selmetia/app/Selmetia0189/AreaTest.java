/*
 * Checks area selection under Robolectric: the list shown on first start, keyword search, saving a
 * picked area, and changing or keeping it from the area settings. The helpers read rows through
 * the adapter, read the saved areaID from the default preferences, and count this week's type
 * icons on the top screen.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selmetia.app.Selmetia0189.Config.ConfigAreaSelectFragment;
import jp.selmetia.app.Selmetia0189.Top.TopFragment;
import jp.selmetia.app.Selmetia0189.Top.WeekView;

@RunWith(RobolectricTestRunner.class)
public class AreaTest extends AppTestBase {

	/**
	 * Each row draws its district then its area, so each pair of entries is one row, five rows in
	 * all.
	 */
	static final List<String> ALL = Arrays.asList("あおば地区", "青葉町1丁目", "あおば地区", "青葉町2丁目", "さくら地区", "桜台",
			"みなと地区", "港町ABC団地", "パターン5", "山手");

	/** The texts of every row of the list, as its adapter draws them. */
	static List<String> rows(ListView list) {
		List<String> out = new ArrayList<>();
		// getView draws each row afresh, so rows outside the screen are included.
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	@Test
	public void firstStartShowsEveryAreaToPick() {
		MainActivity a = launch();
		assertTrue(a.getSupportFragmentManager().findFragmentById(R.id.main_container) instanceof ConfigAreaSelectFragment);
		assertEquals(ALL, rows(a.findViewById(R.id.area_list_view)));
		assertTrue(texts(a.mainContainer).contains("お住まいの地域を選んでください。\n分からないときは市役所 0120-000-000 へ。"));
		// With nothing picked yet saving is disabled, and with no saved area there is no cancel.
		assertFalse(a.findViewById(R.id.save_button).isEnabled());
		assertEquals(View.INVISIBLE, a.findViewById(R.id.cancel_button).getVisibility());
	}

	@Test
	public void searchFindsTheSameAreasInAnyKanaOrCase() {
		MainActivity a = launch();
		EditText bar = a.findViewById(R.id.keyword_search_bar);
		ListView list = a.findViewById(R.id.area_list_view);
		for (String q : new String[] {"あおば", "アオバ"}) {
			bar.setText(q);
			settle(100);
			// Hiragana and katakana queries both give the two あおば地区 rows.
			assertEquals(ALL.subList(0, 4), rows(list));
		}
		for (String q : new String[] {"abc", "ABC"}) {
			bar.setText(q);
			settle(100);
			// Latin case is ignored too: both queries give the single 港町ABC団地 row.
			assertEquals(ALL.subList(6, 8), rows(list));
		}
		bar.setText("");
		settle(100);
		assertEquals(ALL, rows(list));
	}

	static String savedArea(MainActivity a) {
		return PreferenceManager.getDefaultSharedPreferences(a).getString("areaID", "");
	}

	/** The type icons of this week's page of the top screen. */
	static int weekIcons(View view, boolean inWeek) {
		// An ImageView counts only below a WeekView of week 0; once set, the flag passes down to
		// every child.
		if (view instanceof ImageView) return inWeek ? 1 : 0;
		int n = 0;
		inWeek |= view instanceof WeekView && ((WeekView) view).week == 0;
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) n += weekIcons(((ViewGroup) view).getChildAt(i), inWeek);
		return n;
	}

	@Test
	public void savingAPickedAreaStoresItAndTopShowsItsDays() {
		MainActivity a = launch();
		ListView list = a.findViewById(R.id.area_list_view);
		list.performItemClick(null, 1, 1); // 青葉町2丁目: 火・水に1種類、金に2種類
		assertTrue(a.findViewById(R.id.save_button).isEnabled());
		a.findViewById(R.id.save_button).performClick();
		// Waits until the top screen shows, loading has ended and this week's icons are drawn.
		waitUntil(() -> MenuTest.shown(a) instanceof TopFragment && a.loading.getVisibility() != View.VISIBLE && weekIcons(a.mainContainer, false) > 0);
		assertEquals("2", savedArea(a));
		assertFalse(shadowOf((AlarmManager) a.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
		// A form POST to the data server must carry areaID=2.
		waitUntil(() -> server.posts().stream().anyMatch(p -> p.contains("areaID=2")));
		// Tuesday and Wednesday give one icon each and Friday two, 4 in all.
		assertEquals(4, weekIcons(a.mainContainer, false));
	}

	@Test
	public void areaSettingsChangeTheAreaOnSaveAndKeepItOnCancel() {
		saveArea("1");
		MainActivity a = launch();
		MenuTest.openMenu(a);
		MenuTest.tap(a, "area");
		assertTrue(texts(a.mainContainer).contains("あおば地区：青葉町1丁目"));
		FragmentManager fm = a.getSupportFragmentManager();
		for (String button : new String[] {"save", "cancel"}) {
			settle(500);
			a.findViewById(R.id.area_button).performClick();
			settle(500);
			View modal = fm.findFragmentById(R.id.modal_container).getView();
			assertEquals(View.VISIBLE, modal.findViewById(R.id.cancel_button).getVisibility());
			((ListView) modal.findViewById(R.id.area_list_view)).performItemClick(null, button.equals("save") ? 3 : 0, 0);
			modal.findViewById(button.equals("save") ? R.id.save_button : R.id.cancel_button).performClick();
			settle(500);
			assertNull(fm.findFragmentById(R.id.modal_container));
			// Both passes expect 4: the save pass stores it and the cancel pass must leave it.
			assertEquals("4", savedArea(a));
			assertTrue(texts(a.mainContainer).contains("みなと地区：港町ABC団地"));
		}
	}
}
