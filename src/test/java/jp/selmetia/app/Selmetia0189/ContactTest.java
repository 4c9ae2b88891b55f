/*
 * Drives MainActivity's contact screens under Robolectric and checks their rows. shownList waits
 * until a ContactFragment in the given container has laid-out rows. row builds a fresh row view
 * from the adapter, and linked reports whether a label's text carries a URLSpan. The first test
 * switches the main screen through the contact, trader and contact3 codes, checking headings,
 * skipped empty fields, link rules and the address button's map intent. The second test pushes
 * contact3 as a modal with category and entry anchors and checks which row the list starts at.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import jp.selmetia.app.Selmetia0189.Generic.ContactFragment;

@RunWith(RobolectricTestRunner.class)
public class ContactTest extends AppTestBase {

	/** The contact list of the screen shown in the container, once it has rows. */
	private static ListView shownList(MainActivity a, int containerId) {
		// The condition needs the fragment, its view and at least one child row, so the list is
		// never read while still empty.
		waitUntil(() -> {
			Fragment f = a.getSupportFragmentManager().findFragmentById(containerId);
			return f instanceof ContactFragment && f.getView() != null
					&& ((ListView) f.getView().findViewById(R.id.contact_list_view)).getChildCount() > 0;
		});
		settle(600);
		// The fragment is looked up again instead of being kept from the wait, so the list
		// returned belongs to whatever fragment holds the container now.
		return a.getSupportFragmentManager().findFragmentById(containerId).getView().findViewById(R.id.contact_list_view);
	}

	private static View row(ListView list, int position) {
		// A null convert view makes the adapter inflate a new row, so the texts read do not depend
		// on which rows the ListView has laid out or scrolled to.
		return list.getAdapter().getView(position, null, list);
	}

	private static boolean linked(View row, int id) {
		CharSequence text = ((TextView) row.findViewById(id)).getText();
		// A label counts as linked only when its text is Spanned and holds at least one URLSpan
		// over its full length; plain String text gives false.
		return text instanceof Spanned && ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length > 0;
	}

	@Test
	public void listsContactsOfEachCodeUnderTheirHeadings() {
		saveArea("1");
		MainActivity a = launch();

		a.changeMainFragment("contact");
		ListView list = shownList(a, R.id.main_container);
		// Five rows: two heading rows, at positions 0 and 3, and three entry rows.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals(List.of("市役所"), texts(row(list, 0)));
		View first = row(list, 1);
		assertEquals(List.of("環境課", "TEL:0120-000-001", "FAX:0120-000-002", "Mail:kankyo@example.jp",
				"Web:http://127.0.0.1:8089/site/kankyo", "平日8:30〜17:15", "本町1-1"), texts(first));
		// 空の項目は出さない
		assertEquals(List.of("清掃センター", "TEL:0120-000-003", "港町10"), texts(row(list, 2)));
		assertEquals(List.of("その他"), texts(row(list, 3)));
		View noAd = row(list, 4);
		assertEquals(List.of("リサイクル協会", "TEL:0120-000-004", "Mail:info@example.jp",
				"Web:http://127.0.0.1:8089/site/recycle", "土日休み"), texts(noAd));
		// ad が 1 なら電話と Web にリンク、0 ならメールだけ
		assertTrue(linked(first, R.id.tel_label) && linked(first, R.id.url_label) && linked(first, R.id.mail_label));
		assertTrue(!linked(noAd, R.id.tel_label) && !linked(noAd, R.id.url_label) && linked(noAd, R.id.mail_label));

		first.findViewById(R.id.address_button).performClick();
		Intent geo = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, geo.getAction());
		// The geo URI centres on 0,0 and puts the coordinates plus the encoded entry name in q, so
		// the name becomes the map's label.
		assertEquals("geo:0,0?q=35.351,136.261(" + Uri.encode("環境課") + ")", geo.getData().toString());

		a.changeMainFragment("trader");
		// Waiting for menuCode first keeps shownList from returning the contact screen still
		// sitting in the container.
		waitUntil(() -> "trader".equals(a.menuCode));
		list = shownList(a, R.id.main_container);
		assertEquals(List.of("一般廃棄物収集運搬業者"), texts(row(list, 0)));
		assertEquals(List.of("青葉クリーン株式会社", "TEL:0120-000-010", "FAX:0120-000-011", "家庭ごみ", "青葉町3-1"), texts(row(list, 1)));

		// contact3 の連絡先は addresses にある
		a.changeMainFragment("contact3");
		waitUntil(() -> "contact3".equals(a.menuCode));
		list = shownList(a, R.id.main_container);
		assertEquals("粗大ごみ・家電の受付", ((TextView) a.mainContainer.findViewById(R.id.title_label)).getText().toString());
		assertEquals(12, list.getAdapter().getCount());
		assertEquals(List.of("指定引取場所", "TEL:0120-100-006", "土曜も受付", "桜台8"), texts(row(list, 5)));
	}

	@Test
	public void pushedListStartsAtTheEntryOrItsCategory() {
		saveArea("1");
		MainActivity a = launch();

		// Category 2 with entry 4 makes the pushed list start at row 5, the entry row itself.
		a.pushMainFragment("contact3", 2, 4);
		ListView list = shownList(a, R.id.modal_container);
		assertEquals(5, list.getFirstVisiblePosition());
		assertEquals("指定引取場所", ((TextView) list.getChildAt(0).findViewById(R.id.text_label)).getText().toString());

		// The first modal is removed and settled before the next push, so shownList finds the new
		// ContactFragment and not the old one.
		a.removeModal(a.getSupportFragmentManager().findFragmentById(R.id.modal_container));
		settle(600);
		// With entry 0 only the category is given, so the list starts at that category's heading,
		// row 6.
		a.pushMainFragment("contact3", 3, 0);
		list = shownList(a, R.id.modal_container);
		assertEquals(6, list.getFirstVisiblePosition());
		assertEquals("事業系ごみ", ((TextView) list.getChildAt(0).findViewById(R.id.text_label)).getText().toString());
	}
}
