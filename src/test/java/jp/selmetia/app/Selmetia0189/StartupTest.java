package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StartupTest extends AppTestBase {

	@Test
	public void firstStartDownloadsEverything() {
		MainActivity activity = launch();
		assertTrue(new File(activity.getFilesDir(), "files.plist").exists());
		assertTrue(new File(activity.getFilesDir(), "list_plus.plist").exists());
		assertTrue(new File(activity.getFilesDir(), "ja/menu.plist").exists());
	}
}
