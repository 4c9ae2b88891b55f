package jp.selmetia.app.Selmetia0189;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the data server replacement, launches MainActivity in Robolectric (the app's host
 * here), waits for the first screen after the sync, prints its texts and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainActivity activity = launch();
		settle(1000);
		for (String text : texts(activity.mainContainer)) System.out.println(text);
		for (String text : texts(activity.modalContainer)) System.out.println(text);
		// Draws the shown layers of the window in their places, as the screen shows them.
		ViewGroup root = (ViewGroup) activity.mainContainer.getParent();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < root.getChildCount(); i++) {
			View layer = root.getChildAt(i);
			if (layer.getVisibility() != View.VISIBLE) continue;
			canvas.save();
			canvas.translate(layer.getLeft(), layer.getTop());
			layer.draw(canvas);
			canvas.restore();
		}
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/screen.png");
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
