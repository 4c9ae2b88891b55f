/*
 * Tests the map screens: the category list, the address list pushed as a modal, and the detail
 * with a Google map whose markers, info window and legend are checked. Native graphics give text
 * its real size, which lets tapInInfoWindow work out where a view of the info window sits on
 * screen and send touches there. openDetail pushes the detail with a category and address id,
 * waits for the SupportMapFragment and its markers, and hands the map back from the async
 * callback. The location test gives the shadow LocationManager a last known fix, then an update,
 * and reads the distance label after each.
 */
package jp.selmetia.app.Selmetia0189;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.selmetia.app.Selmetia0189.Generic.MapAddressFragment;
import jp.selmetia.app.Selmetia0189.Generic.MapDetailFragment;
import jp.selmetia.app.Selmetia0189.Generic.MapListFragment;

/** Native graphics, so that text has its real size in the info window's layout. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class MapTest extends AppTestBase {

	/**
	 * Null when no modal is shown.
	 */
	private static Fragment modal(MainActivity a) {
		return a.getSupportFragmentManager().findFragmentById(R.id.modal_container);
	}

	private static ListView mapList(Fragment f) {
		return f.getView().findViewById(R.id.map_list_view);
	}

	private static void tapRow(ListView list, String text) {
		// Only rows the ListView has laid out as children are searched, so the wanted row must be
		// on screen; otherwise the test fails naming the text.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(text)) {
				// The adapter position is the child index plus the first visible position; the id
				// passed is 0.
				list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
				return;
			}
		}
		fail("no row " + text);
	}

	private static List<List<String>> rows(ListView list) {
		List<List<String>> out = new ArrayList<>();
		// Only laid-out children are collected, one list of texts per row, so the result is what
		// the screen shows.
		for (int i = 0; i < list.getChildCount(); i++) out.add(texts(list.getChildAt(i)));
		return out;
	}

	/** Opens the detail as the address list does; returns its map. */
	private static GoogleMap openDetail(MainActivity a, int categoryID, int addressID) {
		a.pushMainFragment("1/map", categoryID, addressID);
		// Both the detail and its child map fragment must exist before getMapAsync can be called
		// on the latter.
		waitUntil(() -> modal(a) instanceof MapDetailFragment && modal(a).getChildFragmentManager().findFragmentById(R.id.map_container) != null);
		// A one-element array lets the callback store the map, since a local captured by a lambda
		// must be effectively final.
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) modal(a).getChildFragmentManager().findFragmentById(R.id.map_container)).getMapAsync(m -> map[0] = m);
		// The callback alone is not enough; the markers must also be placed before the map is
		// returned.
		waitUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty());
		settle(600);
		return map[0];
	}

	/** Taps the view of the shown info window where it sits on the screen: bottom centre above the marker. */
	private static void tapInInfoWindow(MainActivity a, GoogleMap map, int id) {
		View window = map.getInfoWindow();
		View target = window.findViewById(id);
		// p is the marker's point in map-view coordinates; adding the map container's window
		// location below turns it into window coordinates.
		Point p = map.getProjection().toScreenLocation(map.getInfoWindowMarker().getPosition());
		int[] wrapper = new int[2];
		modal(a).getView().findViewById(R.id.map_container).getLocationInWindow(wrapper);
		// The info window is centred on the marker, so its left edge is half its width left of
		// p.x, and half the target's width aims at the target's middle; e.g. p.x 200, window 160,
		// target 40 gives 200 - 80 + 20 = 140 before offsets.
		int x = wrapper[0] + p.x - window.getWidth() / 2 + target.getWidth() / 2;
		// The window's bottom sits above the marker by a gap of 10 scaled by main container width
		// over 320, e.g. 20 px on a 640 px container; subtracting the window height reaches its
		// top.
		int y = wrapper[1] + p.y - window.getHeight() - (int) (10 * a.mainContainer.getWidth() / 320f) + target.getHeight() / 2;
		// Adds each view's left and top on the way from target up to the window, turning the
		// target's place in its parent into a place in the window.
		for (View v = target; v != window; v = (View) v.getParent()) {
			x += v.getLeft();
			y += v.getTop();
		}
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point, 80 ms apart, through the decor view make one tap that the
		// real touch path handles.
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		a.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
		settle(100);
	}

	private static String distance(GoogleMap map) {
		return ((TextView) map.getInfoWindow().findViewById(R.id.distance_label)).getText().toString();
	}

	@Test
	public void categoriesThenAddressesThenDetail() {
		saveArea("1");
		MainActivity a = launch();
		a.changeMainFragment("1/map");
		waitUntil(() -> "1/map".equals(a.menuCode));
		settle(600);
		Fragment list = a.getSupportFragmentManager().findFragmentById(R.id.main_container);
		assertTrue(list instanceof MapListFragment);
		assertEquals("ごみ・資源回収拠点マップ", ((TextView) list.getView().findViewById(R.id.title_label)).getText().toString());
		// Each row is the list of its texts; the category list has two rows of one text each.
		assertEquals(List.of(List.of("回収拠点"), List.of("清掃センター")), rows(mapList(list)));

		tapRow(mapList(list), "清掃センター");
		waitUntil(() -> modal(a) instanceof MapAddressFragment && mapList(modal(a)).getChildCount() > 0);
		settle(600);
		assertEquals(List.of(List.of("市清掃センター", "港町10")), rows(mapList(modal(a))));

		tapRow(mapList(modal(a)), "市清掃センター");
		waitUntil(() -> modal(a) instanceof MapDetailFragment);
		assertEquals("ごみ・資源回収拠点マップ", ((TextView) modal(a).getView().findViewById(R.id.title_label)).getText().toString());
	}

	@Test
	public void detailShowsMarkersFocusedWindowAndLegend() {
		saveArea("1");
		MainActivity a = launch();
		GoogleMap map = openDetail(a, 1, 2);

		List<String> titles = new ArrayList<>();
		for (Marker m : map.getMarkers()) titles.add(m.getTitle());
		// 1/map には避難場所も（名前のない地点はタイトルなし）
		assertEquals(Arrays.asList("回収拠点：青葉公民館", "古紙回収：桜台小学校", "回収拠点：市清掃センター", "避難場所：中央公園", null), titles);
		// Marker 1 must be the focused one: the checks below require it to hold the info window
		// and be the camera target.
		Marker focused = map.getMarkers().get(1);
		// Markers 1 and 4 use legend images point2 and point3; the icon's centre pixel must equal
		// pixel (10, 10) of that image.
		for (int i : new int[] {1, 4}) { // 凡例 2 と 3 の画像
			Bitmap icon = map.getMarkers().get(i).getIcon().bitmap;
			assertEquals(a.decodeFile("image:point" + (i == 1 ? 2 : 3)).getPixel(10, 10), icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2));
		}
		assertSame(focused, map.getInfoWindowMarker());
		// assertSame requires the camera target to be the very position object of the marker, not
		// just an equal value.
		assertSame(focused.getPosition(), map.getCameraTarget());
		// With no known location the distance line shows "?" under its label.
		assertEquals(List.of("古紙回収：桜台小学校", "桜台4-5", "古紙", "直線距離\n?", "車での経路", "ルート案内", "閉じる", "▼"), texts(map.getInfoWindow()));

		map.clickMarker(map.getMarkers().get(0));
		assertTrue(texts(map.getInfoWindow()).contains("http://127.0.0.1:8089/site/aoba"));
		map.clickMarker(map.getMarkers().get(3));
		assertEquals(List.of("避難場所：中央公園", "本町1", "広域避難場所", "直線距離\n?", "車での経路", "ルート案内", "閉じる", "▼"), texts(map.getInfoWindow()));

		View legend = modal(a).getView().findViewById(R.id.legend_view);
		modal(a).getView().findViewById(R.id.legend_button).performClick();
		settle(100);
		assertEquals(View.VISIBLE, legend.getVisibility());
		assertEquals(List.of(List.of("回収拠点"), List.of("古紙回収"), List.of("避難場所")), rows(legend.findViewById(R.id.legend_list_view)));
		legend.findViewById(R.id.legend_close_button).performClick();
		assertEquals(View.INVISIBLE, legend.getVisibility());
	}

	@Test
	public void knownLocationShowsDistanceAndUpdatesRefreshIt() {
		saveArea("1");
		MainActivity a = launch();
		LocationManager lm = a.getSystemService(LocationManager.class);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// 桜台小学校 (35.36, 136.28) の約500m北
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, at(35.3645, 136.28));
		GoogleMap map = openDetail(a, 1, 2);
		assertEquals("直線距離\n約500m", distance(map));

		// 0.02 degrees north is about 2.2 km; the label must follow the update without the detail
		// being reopened.
		shadowOf(lm).simulateLocation(at(35.38, 136.28));
		settle(100);
		assertEquals("直線距離\n約2.2km", distance(map));
	}

	private static Location at(double lat, double lng) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		// Stamps the fix with the current elapsed realtime.
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		return l;
	}

	@Test
	public void infoWindowButtonsRouteAndCloseThenBackClosesMap() {
		saveArea("1");
		MainActivity a = launch();
		// Pushing the address list first leaves a MapAddressFragment beneath the detail, which the
		// back key must return to at the end.
		a.pushMainFragment("1/map", 1, 0);
		waitUntil(() -> modal(a) instanceof MapAddressFragment);
		settle(600);
		GoogleMap map = openDetail(a, 1, 1);
		Marker focused = map.getInfoWindowMarker();

		tapInInfoWindow(a, map, R.id.route_button);
		Intent route = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, route.getAction());
		// The route intent takes the focused marker's coordinates as destination, with dirflg=d.
		assertEquals("http://maps.google.com/maps?daddr=" + focused.getPosition().latitude + "," + focused.getPosition().longitude + "&dirflg=d", route.getData().toString());

		tapInInfoWindow(a, map, R.id.close_button);
		// The close button dismisses the info window, so no marker holds it.
		assertNull(map.getInfoWindowMarker());

		// A down and an up event on the activity make one back press.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitUntil(() -> modal(a) instanceof MapAddressFragment);
	}
}
