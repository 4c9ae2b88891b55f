/*
 * Shows one garbage type's icon, name and explanation. The arguments must carry viewCode for the
 * toolbar title and the type map under "typeItem". Both are read without a null check, so the
 * fragment needs arguments. The back button removes this modal, and a 500 ms lock ignores repeated
 * taps.
 */
package jp.selmetia.app.Selmetia0189.Garbage;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;

/**
 * ごみの種類の詳細（アイコン、名前、説明）。Always shown as a modal, opened from the types list or
 * the top screen.
 */
public class TypeDetailFragment extends Fragment {

	private MainActivity mainActivity;
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_type_detail, container, false);
		// Scales every size in the inflated tree by the container width divided by 320.
		DictionaryFragment.scaleView(view, mainActivity.mainContainer.getWidth() / 320f);
		// Passing pushed as true shows the back button and hides the menu button.
		DictionaryFragment.setToolbar(view, mainActivity, getArguments().getString("viewCode"), true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				// The lock makes a double tap remove the modal only once.
				mainActivity.removeModal(TypeDetailFragment.this);
			}
		});

		// The map holds the strings "typeID", "name" and "text". For example, typeID "4" loads the
		// image "image:type4".
		HashMap<String, String> typeItem = (HashMap<String, String>)getArguments().getSerializable("typeItem");
		((ImageView)view.findViewById(R.id.icon_view)).setImageBitmap(mainActivity.decodeFile("image:type" + typeItem.get("typeID")));
		((TextView)view.findViewById(R.id.name_label)).setText(typeItem.get("name"));
		((TextView)view.findViewById(R.id.text_label)).setText(typeItem.get("text"));
		return view;
	}

	// ダブルタップ・連打による複数画面表示対応
	private void setLock() {
		// new Handler() binds to the calling thread's looper, so the unlock runs there 500 ms
		// later.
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
		// When a screen opens, the entering screen slides in from the right and the old one leaves
		// to the left. Closing mirrors this, and other transitions use the default.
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
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		mainActivity = (MainActivity)activity;
	}
}
