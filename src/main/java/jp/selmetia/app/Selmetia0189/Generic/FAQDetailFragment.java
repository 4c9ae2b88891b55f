/*
 * Shows a single question and its answer passed in the arguments, under a toolbar whose button
 * closes the screen through MainActivity.removeModal. Arguments must hold "viewCode" and a
 * serializable "faq" map with "question" and "answer"; without arguments, view creation throws.
 * The close tap is guarded by a lock that setLock holds for 500 ms.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.Garbage.DictionaryFragment;
import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;

/**
 * よくある質問の回答（質問と回答）。Always shown as a modal.
 */
public class FAQDetailFragment extends Fragment {

	/**
	 * Host activity cast in onAttach.
	 */
	private MainActivity mainActivity;
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_faq_detail, container, false);
		// Scales the inflated layout against a 320 px wide design, e.g. 3.375 for a 1080 px
		// container.
		DictionaryFragment.scaleView(view, mainActivity.mainContainer.getWidth() / 320f);
		// The listener ignores which button was tapped and always removes this fragment.
		DictionaryFragment.setToolbar(view, mainActivity, getArguments().getString("viewCode"), true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(FAQDetailFragment.this);
			}
		});

		// The map must have been stored with putSerializable under "faq".
		HashMap<String, String> faq = (HashMap<String, String>)getArguments().getSerializable("faq");
		((TextView)view.findViewById(R.id.question_label)).setText(faq.get("question"));
		((TextView)view.findViewById(R.id.answer_label)).setText(faq.get("answer"));
		return view;
	}

	// ダブルタップ・連打による複数画面表示対応
	private void setLock() {
		locked = true;
		// The lock is cleared on the calling thread's looper after 500 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Open transitions slide in from the right and close transitions slide back out to the
		// right.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			else return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (enter) return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			else return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		} else return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		mainActivity = (MainActivity)activity;
	}
}
