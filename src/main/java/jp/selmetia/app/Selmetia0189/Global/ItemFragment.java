/*
 * Shows a dated list for one view code, marks unread items, and pushes a tapped item as an article
 * screen. A pushed screen takes its code from the arguments and shows a back button. The main
 * screen uses the activity's current code and shows the menu button. The items and the read
 * markers are parsed into lists that the adapter shares, so adding to read and notifying redraws
 * the marks. A 500 ms lock after each tap ignores repeat taps, so one press cannot open the menu,
 * go back or push an article twice.
 */
package jp.selmetia.app.Selmetia0189.Global;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0189.Generic.ArticleListFragment;
import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * news・mail・information・globalFAQ の一覧。日付と件名を並べ、read.plist に
 * "<viewCode>:<itemID>" のない項目に未読マークを付ける。タップで記事を開く。
 */
public class ItemFragment extends Fragment implements View.OnTouchListener {

	private MainActivity mainActivity;
	private String viewCode;
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_article_list, container, false);
		// Layouts use a 320-unit design width. A 640 px container gives a factor of 2.0.
		float factor = mainActivity.mainContainer.getWidth() / 320.0f;

		// ツールバー
		ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
		Button backButton = (Button) view.findViewById(R.id.back_button);
		TextView titleLabel = ArticleListFragment.setToolbar(mainActivity, view, factor, this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(ItemFragment.this);
			}
		});

		if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
			viewCode = getArguments().getString("viewCode");
			menuButton.setVisibility(View.INVISIBLE);
		} else {
			viewCode = mainActivity.viewCode;
			backButton.setVisibility(View.INVISIBLE);
		}

		try {
			ArticleListFragment.setTitle(mainActivity, viewCode, titleLabel);

			// The file name is looked up under "data:" plus the view code and read from the app
			// files directory. The cast expects a plist array of string dictionaries.
			final ArrayList<HashMap<String, String>> items = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + viewCode)));
			// If either file is missing, FileNotFoundException skips the rest, and the list gets
			// no adapter and stays empty. The title is already set by that point.
			final ArrayList<Object> read = (ArrayList<Object>) new PlistParser().parse(mainActivity.openFileInput("read.plist"));

			ListView listView = (ListView) view.findViewById(R.id.article_list_view);
			final ArrayAdapter<HashMap<String, String>> adapter = new ArticleListFragment.ArticleAdapter(mainActivity, items, factor, read, viewCode);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					if (locked) return;
					// The activity-wide lock is also checked, so taps are ignored while the
					// activity itself is busy.
					if (mainActivity.locked) return;
					setLock();
					// 記事画面が read.plist に既読を書くので、一覧の印も既読にする
					if (!read.contains(viewCode + ":" + items.get(position).get("itemID"))) {
						read.add(viewCode + ":" + items.get(position).get("itemID"));
					}
					adapter.notifyDataSetChanged();
					Bundle bundle = new Bundle();
					Fragment fragment = new ArticleFragment();
					bundle.putSerializable("article", items.get(position));
					bundle.putBoolean("pushed", true);
					bundle.putString("viewCode", viewCode);
					fragment.setArguments(bundle);
					mainActivity.addModal(fragment);
				}
			});
		} catch (FileNotFoundException e) {
		}

		// Only the main screen reports a change to the activity. A pushed screen leaves the main
		// state as it is.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}
		return view;
	}

	/**
	 * The Handler is bound to the calling (UI) thread's looper. Taps within 500 ms are dropped,
	 * and the flag clears by itself afterwards.
	 */
	private void setLock() {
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
		// On open, the entering screen slides in from the right and the leaving one slides out to
		// the left. On close, both directions are reversed.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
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
		mainActivity = (MainActivity) activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// 押している間はアイコンを暗くする
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}
}
