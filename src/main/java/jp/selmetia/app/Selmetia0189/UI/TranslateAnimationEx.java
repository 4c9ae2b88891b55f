package jp.selmetia.app.Selmetia0189.UI;

import android.view.View;
import android.view.animation.TranslateAnimation;

public class TranslateAnimationEx extends TranslateAnimation {

	private View view;

	public TranslateAnimationEx(View view, int duration, int fromX, int toX, int fromY, int toY) {
		super(fromX, toX, fromY, toY);
		this.view = view;
		setDuration(duration);
	}

	public TranslateAnimationEx(View view, int duration, int dx, int dy) {
		this(view, duration, 0, dx, 0, dy);
	}

	public void animate() {
		view.startAnimation(this);
	}
}
