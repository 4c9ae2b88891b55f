/*
 * Vertical scroll view that reports every change of scroll position to one listener, passing
 * itself with the new and old offsets. Setting a listener replaces the previous one, and null
 * stops the reports.
 */
package jp.selmetia.app.Selmetia0189.UI;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollView2 extends ScrollView {

	public interface ScrollViewListener {
		void onScrollChanged(ScrollView2 view, int x, int y, int oldX, int oldY);
	}

	private ScrollViewListener scrollViewListener;

	public ScrollView2(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrollViewListener(ScrollViewListener listener) {
		scrollViewListener = listener;
	}

	// スクロール位置が変わるたびに（ドラッグ、fling、scrollTo とも）通知する
	@Override
	protected void onScrollChanged(int x, int y, int oldX, int oldY) {
		super.onScrollChanged(x, y, oldX, oldY);
		// Called after the base class handling, so the view's own scroll work is done before the
		// listener runs.
		if (scrollViewListener != null) scrollViewListener.onScrollChanged(this, x, y, oldX, oldY);
	}
}
