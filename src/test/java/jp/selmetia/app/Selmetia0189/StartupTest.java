/*
 * Robolectric tests of MainActivity start-up. They cover the first download of every listed file,
 * later starts that fetch only changed files and delete dropped ones, a server that is down with
 * and without earlier data, the start log post and the notification permission request. Each test
 * launches through AppTestBase, then checks the files in the app's files directory, the server's
 * download and post records, and which fragment fills the main container.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;

import jp.selmetia.app.Selmetia0189.Config.ConfigAreaSelectFragment;
import jp.selmetia.app.Selmetia0189.Top.TopFragment;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTestBase {

	/**
	 * The fragment in the main container, which tells the area selection apart from the top
	 * screen.
	 */
	private static Object mainScreen(MainActivity activity) {
		return activity.getSupportFragmentManager().findFragmentById(R.id.main_container);
	}

	@Test
	public void firstStartDownloadsEverythingAndShowsAreaSelection() {
		MainActivity activity = launch();
		File dir = activity.getFilesDir();
		assertTrue(new File(dir, "files.plist").exists());
		assertTrue(new File(dir, "list_plus.plist").exists());
		// One download per entry of the fileNames map, so no file is fetched twice or skipped.
		assertEquals(activity.fileNames.size(), server.downloads().size());
		assertTrue(new File(dir, "ja/menu.plist").exists());
		assertTrue(new File(dir, "ja/image/type1.png").exists());
		// fileNames maps a data key to a path relative to the files directory.
		assertEquals("ja/calendar.plist", activity.fileNames.get("data:calendar"));
		// No area is saved yet, so the first screen asks for one.
		assertTrue(mainScreen(activity) instanceof ConfigAreaSelectFragment);
	}

	@Test
	public void nextStartFetchesOnlyWhatChanged() {
		saveArea("1");
		launch();
		// The first activity is finished so that the second launch is a fresh start on the files
		// it left behind.
		controller.pause().stop().destroy();
		// The news file gets new content and the mail entry leaves the server's list, so the next
		// start should download only news and delete mail.
		server.replace("ja/news.plist", "<plist><array/></plist>".getBytes(StandardCharsets.UTF_8));
		server.drop("data:mail");
		int before = server.downloads().size();
		MainActivity activity = launch();
		// Only the downloads after the first start are joined, and they must be exactly one name:
		// the changed news file.
		assertEquals("ja/news.plist", String.join(",", server.downloads().subList(before, server.downloads().size())));
		File dir = activity.getFilesDir();
		// The empty plist is under 40 bytes, which shows the new content replaced the old file; no
		// .old backup may remain.
		assertTrue(new File(dir, "ja/news.plist").length() < 40);
		assertFalse(new File(dir, "ja/news.plist.old").exists());
		assertFalse(new File(dir, "ja/mail.plist").exists());
		assertTrue(mainScreen(activity) instanceof TopFragment);
	}

	@Test
	public void serverDownOnFirstStartOffersOnlyRetry() throws Exception {
		server.stop();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// Poll until the failure dialog appears.
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("ダウンロードに失敗しました", shadowOf(dialog).getTitle().toString());
		assertEquals("リトライ", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		// With no earlier data there is nothing to fall back on, so the negative button is hidden
		// and only retry is offered.
		assertTrue(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility() != View.VISIBLE);
		server.start();
		// Retrying after the server restarts completes the first download.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil(() -> mainScreen(activity) instanceof ConfigAreaSelectFragment);
		assertTrue(new File(activity.getFilesDir(), "list_plus.plist").exists());
	}

	@Test
	public void serverDownWithEarlierDataStartsOnIt() {
		saveArea("1");
		launch();
		controller.pause().stop().destroy();
		// With an area saved and files from the earlier start, a start with the server down still
		// reaches the top screen.
		server.stop();
		MainActivity activity = launch();
		assertTrue(mainScreen(activity) instanceof TopFragment);
	}

	@Test
	public void startIsLogged() {
		launch();
		// Each post is recorded as its path and query, followed by a newline.
		assertTrue(server.posts().contains("/log?app=Selmetia0189&code=start\n"));
	}

	@Test
	public void notificationPermissionIsAskedAtStart() {
		// Denying the permission makes the activity request it, with 999 as the request code
		// passed along.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
		MainActivity activity = launch();
		assertEquals(999, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
	}
}
