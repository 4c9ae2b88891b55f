/*
 * Forwards touches on the map to the view of the info window that is showing, so that buttons
 * drawn inside it can react. init supplies the map and the gap between the marker and the window,
 * and setMarkerWithInfoWindow supplies the marker and the window view. Until all of these are set
 * and the window is shown, each touch goes straight to the map.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * 地図を包むレイアウト。情報ウィンドウは地図に画像として描かれるだけなので、表示中の
 * 情報ウィンドウのビューへタッチを渡し、その中のボタンが押せるようにする。
 */
public class MapWrapperLayout extends RelativeLayout {

	private GoogleMap map;
	// 情報ウィンドウの下端とマーカー位置の間隔
	private int bottomOffsetPixels;
	/**
	 * Marker and view are replaced together by setMarkerWithInfoWindow, so the view is always
	 * matched with its marker.
	 */
	private Marker marker;
	private View infoWindow;

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		boolean ret = false;
		if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
			// 情報ウィンドウはマーカー位置の上に、左右中央で置かれる
			Point point = map.getProjection().toScreenLocation(marker.getPosition());
			// A copy is shifted so the original event keeps screen coordinates for the map. The
			// copy is recycled after use.
			MotionEvent copyEv = MotionEvent.obtain(ev);
			// Example: marker at (200, 300), window 160×80, offset 20. The window spans x 120–280
			// and y 200–280, so a touch at (210, 240) becomes (90, 40) inside the window view.
			copyEv.offsetLocation(-point.x + (infoWindow.getWidth() / 2), -point.y + infoWindow.getHeight() + bottomOffsetPixels);
			ret = infoWindow.dispatchTouchEvent(copyEv);
			copyEv.recycle();
		}
		// 情報ウィンドウのボタンが受けなかったタッチは地図へ
		return ret || super.dispatchTouchEvent(ev);
	}
}
