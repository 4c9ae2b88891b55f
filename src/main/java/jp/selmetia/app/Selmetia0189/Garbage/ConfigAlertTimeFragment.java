/*
 * Lets the user choose when garbage alerts fire: on the collection day or the day before, and at
 * what hour and minute. Each control is loaded from the default shared preferences. Each change is
 * written back with commit and then followed by mainActivity.setLocalNotifications. When nothing
 * is stored, the defaults are the same day at 7:00. onFragmentChanged is called only when the
 * screen is not pushed.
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
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileNotFoundException;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Generic.ArticleListFragment;

/**
 * Sets when to be alerted: the day before or the day itself (alertDay 1 or 0) and the time
 * (alertHour, alertMinute). Every change is stored and sets the alerts again.
 */
public class ConfigAlertTimeFragment extends Fragment {

	/**
	 * Set in onAttach; onCreateView needs it for the width, the tint color, the preferences and
	 * the alert rescheduling.
	 */
	private MainActivity mainActivity;
	/**
	 * True for 500 ms after the menu button acts, so repeated taps are ignored.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_config_alert_time, container, false);
		// layoutは320px基準
		float factor = mainActivity.mainContainer.getWidth() / 320.0f;

		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		// Only the toolbar's height is multiplied by the factor; its width is kept.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		TextView leadTextView = (TextView) view.findViewById(R.id.lead_text_view);
		leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize() * factor);
		// All four paddings are scaled, so the lead text keeps its proportions at any width.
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
				// While a previous tap is still locked, this tap is dropped and the menu is not
				// shown again.
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		try {
			// If the menu data file is missing, the title keeps its layout text.
			ArticleListFragment.setTitle(mainActivity, mainActivity.viewCode, titleLabel);
		} catch (FileNotFoundException e) {}

		// Declared final so the listeners below can capture it.
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);

		// 前日・当日
		RadioGroup dayRadioGroup = (RadioGroup) view.findViewById(R.id.day_radio_group);
		// Only the text size is scaled. The cast requires every child of the group to be a
		// RadioButton.
		for (int i = 0; i < dayRadioGroup.getChildCount(); i++) {
			RadioButton button = (RadioButton) dayRadioGroup.getChildAt(i);
			button.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.getTextSize() * factor);
		}
		// A stored 1 selects the day before, and any other value, including the default 0, selects
		// the same day. The check happens before the listener is attached, so restoring the saved
		// value neither writes it back nor reschedules alerts.
		dayRadioGroup.check(pref.getInt("alertDay", 0) == 1 ? R.id.day_before_button : R.id.same_day_button);
		dayRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any checked ID other than day_before_button stores 0. commit writes
				// synchronously, so the value is stored before the alerts are set again.
				pref.edit().putInt("alertDay", checkedId == R.id.day_before_button ? 1 : 0).commit();
				mainActivity.setLocalNotifications();
			}
		});

		// 時刻
		TimePicker timePicker = (TimePicker) view.findViewById(R.id.time_picker);
		// With the 24-hour view, hourOfDay is 0–23 and is stored unchanged as alertHour.
		timePicker.setIs24HourView(true);
		// The hour and minute are restored before the listener is attached, so loading them does
		// not trigger a save.
		timePicker.setCurrentHour(pref.getInt("alertHour", 7));
		timePicker.setCurrentMinute(pref.getInt("alertMinute", 0));
		timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				// Hour and minute go into one commit, so both are stored together before the
				// alerts are rescheduled.
				pref.edit().putInt("alertHour", hourOfDay).putInt("alertMinute", minute).commit();
				mainActivity.setLocalNotifications();
			}
		});

		// Missing arguments count as a root screen, which reports the change to the activity.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}
		return view;
	}

	// ダブルタップ・連打による複数画面表示対応
	private void setLock() {
		// new Handler() binds to the calling thread's looper, so the unlock runs on that thread
		// 500 ms later.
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
