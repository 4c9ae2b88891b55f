/*
 * Builds one row per entry of the data:type plist, showing the type's name and a switch that turns
 * alerts for that type on or off. Each switch's state lives in the default shared preferences
 * under "alertType" plus the type's typeID and defaults to on. Every toggle commits the new value
 * and calls mainActivity.setLocalNotifications. Sizes are scaled by the container width divided by
 * 320, as in the other settings screens. A 500 ms lock guards the menu button.
 */
package jp.selmetia.app.Selmetia0189.Garbage;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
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
 * Lists the types of data:type with a switch each. A switch stores alertType<typeID> and sets the
 * alerts again.
 */
public class ConfigTypeAlertFragment extends Fragment {

	/**
	 * Set in onAttach; onCreateView uses it for sizes, file paths, preferences and rescheduling.
	 */
	private MainActivity mainActivity;
	/**
	 * True for 500 ms after the menu button acts; repeated taps are dropped meanwhile.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_config_type_alert, container, false);
		// layoutは320px基準
		float factor = mainActivity.mainContainer.getWidth() / 320.0f;

		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		// Only the toolbar height is scaled, and its width is kept.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		TextView leadTextView = (TextView) view.findViewById(R.id.lead_text_view);
		leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize() * factor);
		// All four paddings are scaled so the lead text block keeps its proportions.
		leadTextView.setPadding((int) (leadTextView.getPaddingLeft() * factor), (int) (leadTextView.getPaddingTop() * factor), (int) (leadTextView.getPaddingRight() * factor), (int) (leadTextView.getPaddingBottom() * factor));

		// メニューボタン
		ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		// Declared final so each row's switch listener can capture it.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
		LinearLayout typeListView = (LinearLayout) view.findViewById(R.id.type_list_view);
		// The title and the type file share one try block. A FileNotFoundException from either
		// skips the rest of the block and leaves the list empty; if it comes from the title, the
		// type file is never read.
		try {
			ArticleListFragment.setTitle(mainActivity, mainActivity.viewCode, titleLabel);

			// ごみの種類ごとにスイッチを並べる
			ArrayList<HashMap<String, String>> types = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:type")));
			// The loop variable is final so each listener refers to its own row's type.
			for (final HashMap<String, String> type : types) {
				// Inflated against the list for its layout params but not attached yet; addView
				// below attaches the row once it is filled.
				View cell = inflater.inflate(R.layout.type_alert_cell, typeListView, false);
				// The row's paddings are scaled here because it is inflated separately from the
				// fragment's view.
				cell.setPadding((int) (cell.getPaddingLeft() * factor), (int) (cell.getPaddingTop() * factor), (int) (cell.getPaddingRight() * factor), (int) (cell.getPaddingBottom() * factor));
				TextView nameLabel = (TextView) cell.findViewById(R.id.name_label);
				nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
				nameLabel.setText(type.get("name"));
				Switch alertSwitch = (Switch) cell.findViewById(R.id.alert_switch);
				// For example, typeID "3" reads the key "alertType3", and a missing key means
				// alerts are on. The value is set before the listener, so restoring it saves
				// nothing.
				alertSwitch.setChecked(pref.getBoolean("alertType" + type.get("typeID"), true));
				alertSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// Writes the same key that was read above, so the switch and the stored
						// state stay in step. commit finishes before the alerts are set again.
						pref.edit().putBoolean("alertType" + type.get("typeID"), isChecked).commit();
						mainActivity.setLocalNotifications();
					}
				});
				typeListView.addView(cell);
			}
		} catch (FileNotFoundException e) {}

		// Missing arguments count as a root screen, which reports the change to the activity.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}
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
