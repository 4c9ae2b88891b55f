/*
 * Drives the pressed look and click of one view inside a map info window, from touches that are
 * already in that view's coordinates. A down inside the bounds starts a press. An up while pressed
 * restores the normal background and calls onClickConfirmed. A cancel, or any event outside the
 * bounds, only ends the press.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

/**
 * 情報ウィンドウ内のボタン用。MapWrapperLayoutから渡されたタッチで押下中の背景に替え、
 * ボタンの上で離されたときだけ onClickConfirmed を呼ぶ。
 */
public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

	private final View view;
	private final Drawable bgDrawableNormal;
	private final Drawable bgDrawablePressed;
	/**
	 * Guards the background swaps so they happen once per press. It also lets an up fire a click
	 * only after a matching down.
	 */
	private boolean pressed = false;

	public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
		this.view = view;
		this.bgDrawableNormal = bgDrawableNormal;
		this.bgDrawablePressed = bgDrawablePressed;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Bounds are inclusive at both edges. An event at x = width still counts as on the view.
		if (0 <= event.getX() && event.getX() <= view.getWidth() && 0 <= event.getY() && event.getY() <= view.getHeight()) {
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_DOWN:
					startPress();
					break;
				case MotionEvent.ACTION_UP:
					// マーカーはこのリスナーに渡されないので、呼び出し側が持つものを使う
					if (endPress()) onClickConfirmed(view, null);
					break;
				case MotionEvent.ACTION_CANCEL:
					endPress();
					break;
			}
		} else {
			// ボタンの外へ出たら押下をやめる
			endPress();
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still runs
		// after this listener.
		return false;
	}

	private void startPress() {
		if (!pressed) {
			pressed = true;
			view.setBackground(bgDrawablePressed);
		}
	}

	/**
	 * Returns true only if a press was active. So an up that follows a move outside the view
	 * (which already ended the press) gives no click.
	 */
	private boolean endPress() {
		if (pressed) {
			pressed = false;
			view.setBackground(bgDrawableNormal);
			return true;
		}
		return false;
	}

	protected abstract void onClickConfirmed(View v, Marker marker);
}
