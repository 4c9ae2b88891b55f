package jp.selmetia.app.Selmetia0189.Generic;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.Marker;

public abstract class OnInfoWindowElemTouchListener implements View.OnTouchListener {

	public OnInfoWindowElemTouchListener(View view, Drawable bgDrawableNormal, Drawable bgDrawablePressed) {
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}

	protected abstract void onClickConfirmed(View v, Marker marker);
}
