/*
 * Shows the name of the area saved under the preference "areaID" and opens the area selection as a
 * modal so the user can change it. onAttach stores the hosting MainActivity, and onCreateView
 * reads from it the container width, tint color, icons, file names and navigation calls, so the
 * fragment must be attached before its view is built. Layout sizes are multiplied by the container
 * width divided by 320. setConfig fills the name label by matching the saved ID against the
 * data:area plist. The locked flag, set by setLock for 500 ms, makes both buttons ignore repeated
 * taps.
 */
package jp.selmetia.app.Selmetia0189.Config;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Generic.ArticleListFragment;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * Area settings: shows the saved area and opens the area selection as a modal to change it.
 */
public class ConfigAreaFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set in onAttach; onCreateView, setConfig and onTouch all read from it.
	 */
	private MainActivity mainActivity;
	private TextView nameLabel;
	/**
	 * Stays true for 500 ms after a button acts, and both click handlers return early while it is
	 * set.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.fragment_config_area, container, false);
		// Scale factor for the layout's sizes. For example, a 640 px wide container gives 2.0, so
		// a 44 px toolbar height becomes 88 px.
		float factor = mainActivity.mainContainer.getWidth() / 320f; // layoutは320px基準

		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		// Only the height is scaled; the width is kept from the layout.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		// メニューボタン
		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		// This listener only changes the icon's color. Because onTouch returns false, the click
		// listener below still runs.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		nameLabel = (TextView)view.findViewById(R.id.name_label);
		nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);

		// 地域の選択をモーダルで開く
		view.findViewById(R.id.area_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				Fragment fragment = new ConfigAreaSelectFragment();
				Bundle arg = new Bundle();
				arg.putBoolean("pushed", true);
				fragment.setArguments(arg);
				mainActivity.addModal(fragment);
			}
		});

		// If the menu data file is missing, the title keeps its layout text.
		try {
			// 表示するviewの名前を設定
			ArticleListFragment.setTitle(mainActivity, mainActivity.viewCode, titleLabel);
		} catch (FileNotFoundException e) {}
		// Runs after nameLabel is assigned above, because setConfig writes into it.
		setConfig();

		mainActivity.onFragmentChanged();
		return view;
	}

	// 保存されている地域を表示
	public void setConfig() {
		String areaID = PreferenceManager.getDefaultSharedPreferences(mainActivity).getString("areaID", "");
		try {
			ArrayList<HashMap<String, String>> areaArray = (ArrayList<HashMap<String, String>>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:area")));
			// The loop scans every entry without stopping, so if several entries share the ID, the
			// last one's name is shown. With no match, or if the area file is missing, the label
			// keeps its previous text.
			for (int i = 0; i < areaArray.size(); i++) {
				if (areaArray.get(i).get("areaID").equals(areaID)) nameLabel.setText(areaArray.get(i).get("name"));
			}
		} catch (FileNotFoundException e) {}
	}

	// ダブルタップ・連打による複数画面表示対応
	private void setLock() {
		// new Handler() binds to the calling thread's looper. The reset therefore runs on that
		// thread, here the main thread that handles clicks.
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

	// タッチイベント（色変更）
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Darkens the icon while it is pressed and restores the tint color on release or cancel.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		// Not consuming the event lets the button's own click handling still fire.
		return false;
	}
}
