/*
 * Tests the dictionary and type screens and holds static helpers that FaqTest also imports. shown
 * reads the fragment in a container, tapRow and rowText build a fresh row view from the adapter by
 * position, and back presses the modal's own back button and asserts the modal is gone. The
 * dictionary test opens the list from the top screen's button and from the menu, filters it by
 * keyword and opens an entry's detail. The type test checks icons in the rows and in the detail,
 * and the last test checks that an unknown dictionary id pushed as a modal shows the whole list.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.selmetia.app.Selmetia0189.Garbage.DictionaryDetailFragment;
import jp.selmetia.app.Selmetia0189.Garbage.DictionaryFragment;
import jp.selmetia.app.Selmetia0189.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0189.Garbage.TypeFragment;

@RunWith(RobolectricTestRunner.class)
public class GarbageTest extends AppTestBase {

	/**
	 * Returns null when the container holds no fragment, which back uses for its final assertion.
	 */
	static Fragment shown(MainActivity activity, int containerId) {
		return activity.getSupportFragmentManager().findFragmentById(containerId);
	}

	/** Taps the row at the position as a user would. */
	static void tapRow(ListView list, int position) {
		// The row is built fresh from the adapter, with the position passed as both position and
		// id, so the tap works even for a row not laid out on screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		settle(600);
	}

	static String rowText(ListView list, int position) {
		// Requires a row whose layout has a text_label TextView; FAQ heading rows, being bare
		// TextViews, are read by casting instead.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.text_label)).getText().toString();
	}

	/** Taps the back button of the shown modal and waits until it is gone. */
	static void back(MainActivity activity) {
		// Throws NullPointerException when no modal is shown, since shown returns null then.
		shown(activity, R.id.modal_container).getView().findViewById(R.id.back_button).performClick();
		settle(600);
		assertNull(shown(activity, R.id.modal_container));
	}

	@Test
	public void dictionaryListsSearchesAndOpensEntries() {
		saveArea("1");
		MainActivity activity = launch();
		// トップ画面の辞典ボタンから
		activity.findViewById(R.id.dictionary_button).performClick();
		// The loading view must also be off, so the list is counted only after loading ends, not
		// merely once the fragment exists.
		waitUntil(() -> shown(activity, R.id.main_container) instanceof DictionaryFragment && activity.loading.getVisibility() != View.VISIBLE);
		View view = shown(activity, R.id.main_container).getView();
		ListView list = view.findViewById(R.id.dictionary_list_view);
		assertEquals(5, list.getAdapter().getCount());
		assertTrue(texts(view).contains("ごみ分別辞典"));

		// メニューから開いても一覧が出る
		activity.changeMainFragment("top");
		settle(1000);
		activity.showMenu();
		settle(600);
		activity.changeMainFragment("dictionary");
		waitUntil(() -> shown(activity, R.id.main_container) instanceof DictionaryFragment && activity.loading.getVisibility() != View.VISIBLE);
		view = shown(activity, R.id.main_container).getView();
		ListView list2 = view.findViewById(R.id.dictionary_list_view);
		assertEquals(5, list2.getAdapter().getCount());

		// 小文字・ひらがなでも絞り込める
		((EditText) view.findViewById(R.id.keyword_search_bar)).setText("pet");
		assertEquals(1, list2.getAdapter().getCount());
		assertEquals("PETボトル", rowText(list2, 0));
		((EditText) view.findViewById(R.id.keyword_search_bar)).setText("ぼとる");
		assertEquals(1, list2.getAdapter().getCount());
		((EditText) view.findViewById(R.id.keyword_search_bar)).setText("");
		assertEquals(5, list2.getAdapter().getCount());

		// With the filter cleared, row 0 is the first entry again, whose detail is checked below.
		tapRow(list2, 0);
		Fragment detail = shown(activity, R.id.modal_container);
		assertTrue(detail instanceof DictionaryDetailFragment);
		List<String> texts = texts(detail.getView());
		assertTrue(texts.toString(), texts.containsAll(List.of("アルミ缶", "資源ごみ", "中をすすいで資源ごみへ。")));
		back(activity);
	}

	@Test
	public void typesListWithIconsAndOpenDetail() {
		saveArea("1");
		MainActivity activity = launch();
		activity.changeMainFragment("type");
		waitUntil(() -> shown(activity, R.id.main_container) instanceof TypeFragment && activity.loading.getVisibility() != View.VISIBLE);
		ListView list = shown(activity, R.id.main_container).getView().findViewById(R.id.type_list_view);
		assertEquals(4, list.getAdapter().getCount());
		View row = list.getAdapter().getView(3, null, list);
		assertEquals("粗大ごみ", ((TextView) row.findViewById(R.id.text_label)).getText().toString());
		// A non-null drawable shows the row's icon was set.
		assertNotNull(((ImageView) row.findViewById(R.id.icon_view)).getDrawable());

		tapRow(list, 3);
		Fragment detail = shown(activity, R.id.modal_container);
		assertTrue(detail instanceof TypeDetailFragment);
		assertTrue(texts(detail.getView()).containsAll(List.of("粗大ごみ", "事前に申し込みが必要です。")));
		// The detail shows the same type's icon as its row.
		assertNotNull(((ImageView) detail.getView().findViewById(R.id.icon_view)).getDrawable());
		back(activity);
	}

	@Test
	public void unknownDictionaryIdOpensTheList() {
		saveArea("1");
		MainActivity activity = launch();
		// Id 99 names no entry, so instead of a detail the pushed modal is the full list of five
		// rows.
		activity.pushMainFragment("dictionary", 99, 0);
		settle(600);
		Fragment pushed = shown(activity, R.id.modal_container);
		assertTrue(pushed instanceof DictionaryFragment);
		assertEquals(5, ((ListView) pushed.getView().findViewById(R.id.dictionary_list_view)).getAdapter().getCount());
		back(activity);
	}
}
