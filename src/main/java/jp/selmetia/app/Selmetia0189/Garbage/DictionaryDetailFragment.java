/*
 * Shows one garbage dictionary item: its name, explanation, type icon and type name. The arguments
 * must carry viewCode for the toolbar title and the item map under "dictionary". Both are read
 * without a null check, so the fragment needs arguments. The type name is found by matching the
 * item's typeID against the data:type plist. The back button removes this modal.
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

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * 辞典の品目詳細（品目名、ごみの種類とそのアイコン、出し方）。Always shown as a modal.
 */
public class DictionaryDetailFragment extends Fragment {

	private MainActivity mainActivity;
	/**
	 * True for 500 ms after the back button acts, so a double tap removes the modal only once.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dictionary_detail, container, false);
		// Scales every size in the inflated tree by the container width divided by 320.
		DictionaryFragment.scaleView(view, mainActivity.mainContainer.getWidth() / 320f);
		// Passing pushed as true shows the back button and hides the menu button.
		DictionaryFragment.setToolbar(view, mainActivity, getArguments().getString("viewCode"), true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(DictionaryDetailFragment.this);
			}
		});

		// The map holds the strings "name", "text" and "typeID" used below.
		HashMap<String, String> dictionary = (HashMap<String, String>)getArguments().getSerializable("dictionary");
		((TextView)view.findViewById(R.id.name_label)).setText(dictionary.get("name"));
		((TextView)view.findViewById(R.id.text_label)).setText(dictionary.get("text"));
		// ごみの種類は種類データから名前を引く
		((ImageView)view.findViewById(R.id.icon_view)).setImageBitmap(mainActivity.decodeFile("image:type" + dictionary.get("typeID")));
		try {
			ArrayList<HashMap<String, String>> types = (ArrayList<HashMap<String, String>>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:type")));
			// Scans every type without stopping, so the last match wins. With no match, or if the
			// file is missing, the type label keeps its layout text.
			for (int i = 0; i < types.size(); i++) {
				if (types.get(i).get("typeID").equals(dictionary.get("typeID"))) {
					((TextView)view.findViewById(R.id.type_label)).setText(types.get(i).get("name"));
				}
			}
		} catch (FileNotFoundException e) {}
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
