/*
 * Tests MainActivity's slide-out menu. isOpen treats the menu as open when the main container has
 * moved right of the window's left edge; openMenu, tap and the tests wait on that together with
 * the activity's locked flag and loading view. menuWith builds a menu plist from the stub file
 * with one more entry, served through the server replacement. The tests match the menu rows to the
 * stub plist, switch through every entry whose code maps to a known screen while counting
 * downloads, check the back and menu keys with and without a modal, and check that a new menu
 * arrives only with a resync.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.selmetia.app.Selmetia0189.Config.*;
import jp.selmetia.app.Selmetia0189.Garbage.*;
import jp.selmetia.app.Selmetia0189.Generic.*;
import jp.selmetia.app.Selmetia0189.Global.ItemFragment;
import jp.selmetia.app.Selmetia0189.Top.TopFragment;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

@RunWith(RobolectricTestRunner.class)
public class MenuTest extends AppTestBase {

	static boolean isOpen(MainActivity a) {
		int[] p = new int[2];
		a.mainContainer.getLocationInWindow(p);
		// The menu pushes the main container aside, so a left edge past 0 in the window means
		// open.
		return p[0] > 0;
	}

	static Fragment shown(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	static void key(MainActivity a, int code) {
		// Calls onKeyDown directly rather than dispatching, so only the activity's own key
		// handling runs.
		a.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	static void openMenu(MainActivity a) {
		key(a, KeyEvent.KEYCODE_MENU);
		waitUntil(() -> isOpen(a) && !a.locked);
	}

	/** Taps the open menu's entry of the code and waits until the switch ends (a screen without a view reports itself as root screens do). */
	static void tap(MainActivity a, String code) {
		Fragment before = shown(a);
		ListView list = a.findViewById(R.id.menu_list_view);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row whose code matches is clicked, with a null view and the position as id.
			if (code.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("code"))) list.performItemClick(null, i, i);
		}
		// Ends when a new screen is resumed, or, for the entry of the screen already shown, when
		// the menu has closed and unlocked.
		waitUntil(() -> (shown(a) != before && shown(a).isResumed()) || (!isOpen(a) && !a.locked));
		// onFragmentChanged is called by hand when the shown screen has no view.
		if (shown(a).getView() == null) a.onFragmentChanged();
		waitUntil(() -> !isOpen(a) && !a.locked && a.loading.getVisibility() != View.VISIBLE);
	}

	/** The sample menu with one more entry. */
	static byte[] menuWith(String code, String name) throws Exception {
		String menu = new String(Files.readAllBytes(Paths.get("stubs/data/files/ja/menu.plist")), StandardCharsets.UTF_8);
		// String.replace inserts the entry before every closing array tag; with the menu's single
		// array it becomes the last entry.
		return menu.replace("</array>", "<dict><key>code</key><string>" + code + "</string><key>name</key><string>" + name + "</string></dict>\n</array>")
				.getBytes(StandardCharsets.UTF_8);
	}

	static List<String> menuTexts(MainActivity a) {
		ListView list = a.findViewById(R.id.menu_list_view);
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) out.addAll(texts(list.getAdapter().getView(i, null, list)));
		return out;
	}

	@Test
	public void theMenuButtonOpensTheMenuWithItsSectionsAgainAndAgain() throws Exception {
		saveArea("1");
		MainActivity a = launch();
		List<HashMap<String, String>> menu = (List<HashMap<String, String>>) new PlistParser().parse(Files.newInputStream(Paths.get("stubs/data/files/ja/menu.plist")));
		// Two rounds check that the menu opens again with the same rows after being closed.
		for (int round = 0; round < 2; round++) {
			a.findViewById(R.id.menu_button).performClick();
			waitUntil(() -> isOpen(a) && !a.locked);
			ListView list = a.findViewById(R.id.menu_list_view);
			List<String> rows = menuTexts(a);
			assertEquals(menu.size(), rows.size());
			for (int i = 0; i < menu.size(); i++) {
				assertEquals(menu.get(i).get("name"), rows.get(i));
				// Codes of digits followed by a slash, such as "1/", are section headings and must
				// be disabled; every other row must be enabled.
				assertEquals(!menu.get(i).get("code").matches("[0-9]+/"), list.getAdapter().isEnabled(i));
			}
			assertTrue(texts(a.menuContainer).containsAll(List.of(menu.get(0).get("name"), menu.get(1).get("name"))));
			a.findViewById(R.id.close_button).performClick();
			waitUntil(() -> !isOpen(a) && !a.locked);
		}
	}

	@Test
	public void anEntrySwitchesTheMainScreen() throws Exception {
		// The extra quiz entry has no screen in the table, so the loop skips it.
		server.replace("ja/menu.plist", menuWith("quiz", "クイズ"));
		saveArea("1");
		MainActivity a = launch();
		Map<String, Class<?>> screens = new HashMap<>();
		Object[] table = {"top", TopFragment.class, "dictionary", DictionaryFragment.class, "type", TypeFragment.class,
				"FAQ", FAQFragment.class, "garbageFAQ", FAQFragment.class, "map", MapListFragment.class, "contact", ContactFragment.class,
				"contact3", ContactFragment.class, "trader", ContactFragment.class, "news", ItemFragment.class, "mail", ItemFragment.class,
				"information", ItemFragment.class, "globalFAQ", ItemFragment.class, "area", ConfigAreaFragment.class,
				"areaSelect", ConfigAreaSelectFragment.class, "configTypeAlert", ConfigTypeAlertFragment.class,
				"alertTime", ConfigAlertTimeFragment.class, "article", ArticleFragment.class, "articleList", ArticleListFragment.class};
		// Reads the table two items at a time as code and class pairs.
		for (int i = 0; i < table.length; i += 2) screens.put((String) table[i], (Class<?>) table[i + 1]);
		List<String> codes = new ArrayList<>();
		// Codes come from the menu file the app stored, whose name fileNames gives under
		// "data:menu".
		for (Map<String, String> entry : (List<Map<String, String>>) new PlistParser().parse(Files.newInputStream(Paths.get(a.getFilesDir() + "/" + a.fileNames.get("data:menu"))))) {
			codes.add(entry.get("code"));
		}
		// top is added last so the loop ends back on the top screen.
		codes.add("top");
		for (String code : codes) {
			// Strips everything up to the last underscore or slash, so "garbage_FAQ" becomes "FAQ"
			// and "1/map" becomes "map".
			String method = code.replaceAll(".*[_/]", "");
			if (!screens.containsKey(method)) continue;
			Fragment before = shown(a);
			openMenu(a);
			if (code.equals(a.menuCode)) { // 表示中の画面の項目はメニューを閉じるだけ
				tap(a, code);
				assertSame(before, shown(a));
				continue;
			}
			String stored = a.fileNames.get("data:" + code);
			// news, mail and information must download their file again: the served copy gets a
			// trailing newline and the count must rise by one, while for other codes it must not
			// change.
			boolean resync = method.matches("news|mail|information");
			int downloads = Collections.frequency(server.downloads(), stored);
			if (resync) server.replace(stored, (new String(Files.readAllBytes(Paths.get("stubs/data/files/" + stored)), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
			tap(a, code);
			assertTrue(code, screens.get(method).isInstance(shown(a)));
			assertEquals(code, resync ? downloads + 1 : downloads, Collections.frequency(server.downloads(), stored));
		}
		// メニューにない地域の選択
		a.changeMainFragment("areaSelect");
		waitUntil(() -> shown(a) instanceof ConfigAreaSelectFragment && !a.locked && a.loading.getVisibility() != View.VISIBLE);

		openMenu(a);
		ListView list = a.findViewById(R.id.menu_list_view);
		// The last menu row, tapped while areaSelect is shown, must raise an alert titled "Coming
		// soon...".
		list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
		settle(100);
		assertEquals("Coming soon...", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void backClosesTheMenuThenReturnsToTopAndMenuKeyOpensItUnlessAModalIsOpen() {
		saveArea("1");
		MainActivity a = launch();
		openMenu(a);
		// Back with the menu open only closes it; the top screen stays.
		key(a, KeyEvent.KEYCODE_BACK);
		waitUntil(() -> !isOpen(a) && !a.locked);
		assertTrue(shown(a) instanceof TopFragment);

		openMenu(a);
		tap(a, "area");
		settle(500);
		a.findViewById(R.id.area_button).performClick();
		settle(500);
		// With a modal open the menu key must leave the menu closed.
		key(a, KeyEvent.KEYCODE_MENU);
		settle(500);
		assertFalse(isOpen(a));
		key(a, KeyEvent.KEYCODE_BACK); // モーダルを閉じる
		settle(500);
		assertNull(a.getSupportFragmentManager().findFragmentById(R.id.modal_container));
		// With no modal, a second back returns to the top screen.
		key(a, KeyEvent.KEYCODE_BACK);
		waitUntil(() -> shown(a) instanceof TopFragment && a.loading.getVisibility() != View.VISIBLE);
	}

	@Test
	public void aResyncWithANewMenuShowsItsEntries() throws Exception {
		saveArea("1");
		MainActivity a = launch();
		server.replace("ja/menu.plist", menuWith("quiz", "クイズ"));
		openMenu(a);
		// Replacing the served menu after launch changes nothing until the app syncs again.
		assertFalse(menuTexts(a).contains("クイズ"));
		// Opening news resyncs, which also fetches the new menu and adds its entry.
		tap(a, "news");
		assertTrue(menuTexts(a).contains("クイズ"));
	}
}
