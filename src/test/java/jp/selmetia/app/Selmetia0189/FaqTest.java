/*
 * Checks the FAQ screen. Its list mixes category heading rows, whose whole view is a TextView,
 * with question rows read through a text label. Tapping a question opens its answer as a modal.
 * The second test pushes garbage_FAQ with anchor pairs: a category alone scrolls the list to its
 * heading, a category with an answer id opens the detail directly, and an unknown category shows
 * the list from the top. Row, tap and back helpers come from GarbageTest.
 */
package jp.selmetia.app.Selmetia0189;

import static jp.selmetia.app.Selmetia0189.GarbageTest.back;
import static jp.selmetia.app.Selmetia0189.GarbageTest.rowText;
import static jp.selmetia.app.Selmetia0189.GarbageTest.shown;
import static jp.selmetia.app.Selmetia0189.GarbageTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.selmetia.app.Selmetia0189.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0189.Generic.FAQFragment;

@RunWith(RobolectricTestRunner.class)
public class FaqTest extends AppTestBase {

	@Test
	public void questionsUnderCategoriesOpenTheirAnswers() {
		saveArea("1");
		MainActivity activity = launch();
		activity.changeMainFragment("garbage_FAQ");
		waitUntil(() -> shown(activity, R.id.main_container) instanceof FAQFragment && activity.loading.getVisibility() != View.VISIBLE);
		ListView list = shown(activity, R.id.main_container).getView().findViewById(R.id.faq_list_view);
		// Heading rows are read by casting the row view itself to TextView, while question rows go
		// through rowText and its text label, because the two kinds use different layouts.
		assertEquals("出し方", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
		assertEquals("何時までに出せばいいですか？", rowText(list, 1));
		assertEquals("分別", ((TextView) list.getAdapter().getView(3, null, list)).getText().toString());
		assertEquals("電池はどうしますか？", rowText(list, 4));

		// Row 4 is the first question under the second heading, which sits at row 3.
		tapRow(list, 4);
		Fragment detail = shown(activity, R.id.modal_container);
		assertTrue(detail instanceof FAQDetailFragment);
		assertTrue(texts(detail.getView()).containsAll(List.of("電池はどうしますか？", "販売店の回収箱へ入れてください。")));
		// back asserts the modal container is empty, so each later push starts with no modal
		// shown.
		back(activity);
	}

	@Test
	public void anchorsPickCategoryOrAnswer() {
		saveArea("1");
		MainActivity activity = launch();
		// カテゴリ指定: 一覧がそのカテゴリ（見出しは4行目）から始まる
		activity.pushMainFragment("garbage_FAQ", 2, 0);
		settle(600);
		assertTrue(shown(activity, R.id.modal_container) instanceof FAQFragment);
		// Position 3 is category 2's heading row, the same row read as a heading in the first
		// test.
		assertEquals(3, ((ListView) shown(activity, R.id.modal_container).getView().findViewById(R.id.faq_list_view)).getFirstVisiblePosition());
		back(activity);

		// カテゴリとQAID: 回答を直接開く
		activity.pushMainFragment("garbage_FAQ", 3, 6);
		settle(600);
		// A category paired with a non-zero answer id skips the list and shows the detail.
		assertTrue(shown(activity, R.id.modal_container) instanceof FAQDetailFragment);
		assertTrue(texts(shown(activity, R.id.modal_container).getView()).contains("清掃センターへ平日に持ち込めます。"));
		back(activity);

		// ないカテゴリ: 先頭からの一覧
		activity.pushMainFragment("garbage_FAQ", 99, 0);
		settle(600);
		assertTrue(shown(activity, R.id.modal_container) instanceof FAQFragment);
		// Category 99 matches no heading, so the list is not scrolled and starts at position 0.
		assertEquals(0, ((ListView) shown(activity, R.id.modal_container).getView().findViewById(R.id.faq_list_view)).getFirstVisiblePosition());
		back(activity);
	}
}
