package jp.selmetia.app.Selmetia0189.UI;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Slides a view by offsets from where it is laid out. The view is not held at the end position:
 * once the slide ends it stands where its layout puts it, which the caller moves (margins) in its
 * end listener.
 */
public class TranslateAnimationEx extends TranslateAnimation {

	private View view;

	public TranslateAnimationEx(View view, int duration, int fromX, int toX, int fromY, int toY) {
		super(fromX, toX, fromY, toY);
		this.view = view;
		setDuration(duration);
	}

	// 今の位置から(dx, dy)だけ動かす
	public TranslateAnimationEx(View view, int duration, int dx, int dy) {
		this(view, duration, 0, dx, 0, dy);
	}

	public void animate() {
		// 閉じた後に隠されたメニューも、開くときは見える（触れる）ようにする
		view.setVisibility(View.VISIBLE);
		view.startAnimation(this);
	}
}
