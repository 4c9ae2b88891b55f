/*
 * Drives the article, list, PDF, web view and link screens of a launched app against the local
 * data server. It checks shown texts, opened modals, started intents and the read.plist file. Each
 * test calls start first, which clears FileProvider's root cache, saves area 1 and launches.
 * Screens open through changeMainFragment or pushMainFragment and are left with a simulated back
 * key, and started intents are read in order from the shadow activity.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.selmetia.app.Selmetia0189.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0189.Generic.ArticleListFragment;
import jp.selmetia.app.Selmetia0189.Generic.ImageFragment;
import jp.selmetia.app.Selmetia0189.Generic.WebViewFragment;
import jp.selmetia.app.Selmetia0189.Global.ItemFragment;
import jp.selmetia.app.Selmetia0189.Top.TopFragment;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends AppTestBase {
	private MainActivity a;

	private void start() throws Exception {
		// FileProvider keeps the storage roots it first saw in a static cache; each test has its own.
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		saveArea("1");
		a = launch();
	}

	private Fragment main() {
		return a.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	private Fragment modal() {
		return a.getSupportFragmentManager().findFragmentById(R.id.modal_container);
	}

	/** Opens a screen as the side menu does and waits until it shows. */
	private void open(String code, Class<?> type) {
		a.changeMainFragment(code);
		// Waits on the fragment's type, its view and the loading overlay, then settles 600 ms for
		// the transition.
		waitUntil(() -> type.isInstance(main()) && main().getView() != null && a.loading.getVisibility() != View.VISIBLE);
		settle(600);
	}

	private void back() {
		// Back goes through the activity's onKeyDown, which the tests below see closing modals or
		// stepping back in a web view.
		a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		settle(600);
	}

	private ListView list(Fragment fragment) {
		return fragment.getView().findViewById(R.id.article_list_view);
	}

	private void tap(ListView list, int position) {
		// getChildAt takes an index among visible children, so the list position is offset by the
		// first visible one.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
		settle(600);
	}

	private String read() throws Exception {
		// read.plist holds read items as code:itemID strings, as PlistWriter writes them.
		return new String(Files.readAllBytes(new File(a.getFilesDir(), "read.plist").toPath()), StandardCharsets.UTF_8);
	}

	private Intent started() {
		// Each call consumes the next recorded start, so calls must follow the order the app
		// started them.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void articleShowsOpensItsImageAndMapAndIsMarkedRead() throws Exception {
		start();
		open("article", ArticleFragment.class);
		View view = main().getView();
		assertTrue(texts(view).containsAll(Arrays.asList("ごみの出し方", "2026/12/01〜2027/03/31（8:00〜）", "各ごみステーション", "青葉町1-2-3")));
		// The body text carries exactly one link span.
		assertEquals(1, ((TextView) view.findViewById(R.id.text_view)).getUrls().length);
		assertTrue(read().contains("<string>article:1</string>"));

		view.findViewById(R.id.image_button).performClick();
		settle(600);
		assertTrue(modal() instanceof ImageFragment);
		assertNotNull(((ImageView) modal().getView().findViewById(R.id.image_view)).getDrawable());
		back();
		assertNull(modal());

		view.findViewById(R.id.map_button).performClick();
		// The map intent is a geo URI with the coordinates and the encoded place name as its
		// label.
		assertEquals("geo:0,0?q=35.354059,136.2698493(" + Uri.encode("各ごみステーション") + ")", started().getData().toString());
	}

	@Test
	public void articleListOpensEachKindOfItem() throws Exception {
		start();
		open("guide_articleList", ArticleListFragment.class);
		ListView list = list(main());
		// Row 0 gives the category くらし, followed by the first item's date and subject.
		assertEquals(Arrays.asList("くらし", "2026/12/01", "ごみ出しのマナー"), texts(list).subList(0, 3));
		assertTrue(texts(list).contains("リンク"));

		tap(list, 1);
		assertTrue(modal() instanceof ArticleFragment);
		assertTrue(texts(modal().getView()).contains("ネットをかけてください。"));
		back();

		tap(list, 2);
		File pdf = new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ja/guide.pdf");
		// The PDF is copied byte for byte from internal files to external Downloads and shared
		// through the FileProvider content URI.
		assertArrayEquals(Files.readAllBytes(new File(a.getFilesDir(), "ja/guide.pdf").toPath()), Files.readAllBytes(pdf.toPath()));
		Intent intent = started();
		assertEquals("application/pdf", intent.getType());
		assertEquals("content://jp.selmetia.app.Selmetia0189.fileprovider/downloads/ja/guide.pdf", intent.getData().toString());

		// Row 3 opens inside the app in a web view modal.
		tap(list, 3);
		assertTrue(modal() instanceof WebViewFragment);
		assertEquals("http://127.0.0.1:8089/site/kankyo", shadowOf((WebView) modal().getView().findViewById(R.id.web_view)).getLastLoadedUrl());
		back();
		assertNull(modal());

		// Row 5 opens in another app and leaves no modal.
		tap(list, 5);
		assertEquals("http://127.0.0.1:8089/site/recycle", started().getData().toString());
		assertNull(modal());
	}

	@Test
	public void anchorOpensTheListAtItsCategory() throws Exception {
		start();
		a.pushMainFragment("guide_articleList", 2, 0);
		settle(600);
		// Anchor 2 scrolls the list so that its first visible row is position 4.
		assertEquals(4, list(modal()).getFirstVisiblePosition());
	}

	@Test
	public void itemListsMarkUnreadItemsAndOpenThem() throws Exception {
		start();
		String news = new String(Files.readAllBytes(new File("stubs/data/files/ja/news.plist").toPath()), StandardCharsets.UTF_8);
		// Prepends an unread item 3, so it becomes the first news row.
		server.replace("ja/news.plist", news.replace("<array>", "<array><dict><key>itemID</key><string>3</string>"
				+ "<key>date</key><string>2026/12/20</string><key>subject</key><string>新しいお知らせ</string><key>text</key><string>本文</string></dict>")
				.getBytes(StandardCharsets.UTF_8));
		List<String> codes = Arrays.asList("news", "mail", "information", "globalFAQ");
		List<String> subjects = Arrays.asList("新しいお知らせ", "台風による収集の変更", "アプリを更新しました", "通知が届きません");
		for (int i = 0; i < codes.size(); i++) {
			open(codes.get(i), ItemFragment.class);
			ListView list = list(main());
			// The subject is the third text of the first row.
			assertEquals(subjects.get(i), texts(list.getChildAt(0)).get(2));
			assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.mark_label).getVisibility());

			tap(list, 0);
			assertTrue(modal() instanceof ArticleFragment);
			assertTrue(texts(modal().getView()).contains(subjects.get(i)));
			// news is checked by item 3, the others by item 1.
			assertTrue(read().contains(codes.get(i) + ":" + (i == 0 ? "3" : "1")));
			// The unread mark hides as soon as the item is opened.
			assertEquals(View.INVISIBLE, list.getChildAt(0).findViewById(R.id.mark_label).getVisibility());
			back();
		}
	}

	@Test
	public void pdfGoesToDownloadsAndAViewer() throws Exception {
		start();
		a.changeMainFragment("calendar_PDF");
		settle(600);
		assertTrue(new File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ja/calendar.pdf").exists());
		Intent intent = started();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("content://jp.selmetia.app.Selmetia0189.fileprovider/downloads/ja/calendar.pdf", intent.getData().toString());
		assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		// checkActivities(true) makes Robolectric refuse intents nothing resolves, so the second
		// PDF open finds no viewer and shows the dialog.
		shadowOf(a.getApplication()).checkActivities(true);
		a.changeMainFragment("calendar_PDF");
		settle(600);
		assertEquals("No available viewer.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void webViewOpensAsModalStepsBackAndHandsOnMailAndTel() throws Exception {
		start();
		a.changeMainFragment("site_webview");
		settle(600);
		// site_webview opens as a modal over the top screen instead of replacing it.
		assertTrue(main() instanceof TopFragment);
		WebView web = modal().getView().findViewById(R.id.web_view);
		assertEquals("http://127.0.0.1:8089/site/top", shadowOf(web).getLastLoadedUrl());
		modal().getView().findViewById(R.id.close_button).performClick();
		settle(600);
		assertNull(modal());

		a.changeMainFragment("site_webview");
		settle(600);
		web = modal().getView().findViewById(R.id.web_view);
		for (String url : Arrays.asList("mailto:info@example.jp", "tel:0120000000")) {
			// mailto and tel URLs are handed to other apps, and the WebView does not load them.
			assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url));
			assertEquals(url, started().getData().toString());
		}
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:8089/site/top");
		shadowOf(web).pushEntryToHistory("http://127.0.0.1:8089/site/page2");
		back();
		// With two history entries the first back goes back one page and keeps the modal; the
		// second back closes it.
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertNotNull(modal());
		back();
		assertNull(modal());
	}

	@Test
	public void externalLinkGoesToAnotherApp() throws Exception {
		start();
		a.changeMainFragment("link_external");
		settle(600);
		assertEquals("http://127.0.0.1:8089/site/recycle", started().getData().toString());
		assertTrue(main() instanceof TopFragment);
		// An external link leaves the selected menu at top.
		assertEquals("top", a.menuCode);
	}
}
