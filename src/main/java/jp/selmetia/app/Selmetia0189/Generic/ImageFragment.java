/*
 * Displays an image decoded by MainActivity.decodeFile from the key in the "code" argument, with a
 * close button that removes the fragment through removeModal. Arguments are required. The close
 * tap is locked for 500 ms by setLock so that repeated taps do not close twice.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;

/**
 * 記事の画像（引数 code の画像キー）を画面いっぱいに表示する。閉じるボタンで閉じる。
 */
public class ImageFragment extends Fragment {

	/**
	 * Host activity cast in onAttach.
	 */
	private MainActivity mainActivity;
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_image, container, false);
		// Scaled from the display width, not the main container, e.g. a 1080 px wide display gives
		// 3.375.
		float factor = mainActivity.getDisplaySize().x / 320.0f;

		ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
		// getArguments() must be non-null here or view creation throws.
		imageView.setImageBitmap(mainActivity.decodeFile(getArguments().getString("code")));

		Button closeButton = (Button) view.findViewById(R.id.close_button);
		// The pixel text size is multiplied by factor, e.g. 15 px becomes about 50 px at 3.375.
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButton.getTextSize() * factor);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(ImageFragment.this);
			}
		});
		return view;
	}

	private void setLock() {
		// The lock is cleared on the calling thread's looper after 500 ms.
		locked = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			// Open transitions slide in from the right and close transitions slide out to the
			// right.
			if (enter) return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			else return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (enter) return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			else return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		mainActivity = (MainActivity) activity;
	}
}
