/*
 * Lists the entries of the plist chosen by viewCode and filters them as the user types. Item names
 * and the keyword pass through the same normalization, and an entry matches when its normalized
 * name contains the normalized keyword. Tapping a row asks MainActivity to push the detail for its
 * dictionaryID. The static helpers scaleView and setToolbar are also used by the detail screens in
 * this package; inflateCell builds the list's rows.
 */
package jp.selmetia.app.Selmetia0189.Garbage;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

import jp.selmetia.app.Selmetia0189.Config.ConfigAreaSelectFragment;
import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Generic.ArticleListFragment;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * ごみ分別辞典の一覧。品目名で絞り込み、タップで品目の詳細を開く。
 * The list is filled by initialize, which MainActivity calls once the menu has closed; a pushed
 * list calls it itself.
 */
public class DictionaryFragment extends Fragment {

	/**
	 * Set in onAttach; onCreateView and the static helpers use it for the width, files, icons and
	 * navigation.
	 */
	private MainActivity mainActivity;
	/**
	 * Taken from the arguments when the screen is pushed, otherwise from the activity. It names
	 * both the data file and the title.
	 */
	private String viewCode;
	/**
	 * Container width, kept so inflateCell can give each row full-width params.
	 */
	private int width;
	/**
	 * The container width divided by 320, kept for scaling rows created later in getView.
	 */
	private float factor;
	private boolean locked = false;

	/**
	 * The normalized filter text; null means every entry is listed.
	 */
	private String keyword;
	/**
	 * The keyword used at the last reload. search compares against it so the list is rebuilt only
	 * when the filter really changes.
	 */
	private String tmpKeyword;
	/**
	 * Filled by initialize. loadDictionary iterates it, so initialize must run before any load.
	 */
	private ArrayList<HashMap<String, String>> dictionaryArray;
	private ListView dictionaryListView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dictionary, container, false);
		width = mainActivity.mainContainer.getWidth();
		factor = width / 320f; // layoutは320px基準
		scaleView(view, factor);

		boolean pushed = getArguments() != null && getArguments().getBoolean("pushed", false);
		viewCode = pushed ? getArguments().getString("viewCode") : mainActivity.viewCode;
		setToolbar(view, mainActivity, viewCode, pushed, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				// One listener serves both toolbar buttons, and the back button is told apart by
				// its ID.
				if (v.getId() == R.id.back_button) mainActivity.removeModal(DictionaryFragment.this);
				else mainActivity.showMenu();
			}
		});

		EditText keywordSearchBar = (EditText)view.findViewById(R.id.keyword_search_bar);
		keywordSearchBar.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit. search reloads only when the normalized keyword changes.
				search(s.toString());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		view.findViewById(R.id.cancel_button2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the keyboard; the typed text and the current filter stay as they are.
				InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});

		dictionaryListView = (ListView)view.findViewById(R.id.dictionary_list_view);
		dictionaryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View tappedView, int position, long id) {
				// Reads from the adapter, so position refers to the filtered list, not to
				// dictionaryArray.
				HashMap<String, String> item = (HashMap<String, String>)adapterView.getItemAtPosition(position);
				// dictionaryID must be an integer string; otherwise parseInt throws
				// NumberFormatException.
				mainActivity.pushMainFragment(viewCode, Integer.parseInt(item.get("dictionaryID")), 0);
			}
		});

		// A root screen only reports the change here, and its list stays empty until initialize is
		// called.
		if (pushed) {
			initialize();
		} else {
			mainActivity.onFragmentChanged();
		}
		return view;
	}

	// 辞書データを読み込み一覧を表示
	public void initialize() {
		try {
			// The file is looked up under "data:" plus viewCode. For example, viewCode X reads
			// fileNames entry "data:X".
			dictionaryArray = (ArrayList<HashMap<String, String>>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + viewCode)));
		} catch (FileNotFoundException e) {
			// A missing file gives an empty list, so search and loadDictionary still run and show
			// nothing.
			dictionaryArray = new ArrayList<HashMap<String, String>>();
		}
		// 検索用に大文字・カタカナ・全角にそろえた品目名を持たせる（地域検索と同じ）
		for (HashMap<String, String> item : dictionaryArray) {
			// Stored once per item, so filtering does not convert the names again on each
			// keystroke. The conversion order (upper case, then h2k, then h2z) matches search.
			item.put("name_reduced", ConfigAreaSelectFragment.h2z(ConfigAreaSelectFragment.h2k(item.get("name").toUpperCase())));
		}
		loadDictionary();
	}

	private void search(String searchWord) {
		keyword = ConfigAreaSelectFragment.h2z(ConfigAreaSelectFragment.h2k(searchWord.toUpperCase()));
		// Empty input clears the filter, so the full list is shown again.
		if (keyword.equals("")) keyword = null;
		// A reload happens when the keyword switches between null and text, or between two
		// different texts. equals is reached only with keyword non-null, because a null keyword is
		// already caught by the second clause. Typing text that normalizes to the same keyword
		// does not reload.
		if ((tmpKeyword == null && keyword != null) || (tmpKeyword != null && keyword == null) || (tmpKeyword != null && !keyword.equals(tmpKeyword))) {
			tmpKeyword = keyword;
			loadDictionary();
		}
	}

	private void loadDictionary() {
		// A fresh filtered list and a new adapter are built on each load.
		ArrayList<HashMap<String, String>> arrayList = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> item : dictionaryArray) {
			// indexOf matches the keyword anywhere in the name, not only at its start.
			if (keyword == null || item.get("name_reduced").indexOf(keyword) != -1) arrayList.add(item);
		}
		// The resource ID is 0 because getView is overridden and builds the rows itself.
		dictionaryListView.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, arrayList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// Recycled rows are reused as they are. New rows are scaled once in inflateCell,
				// so a reused row is never scaled twice.
				if (view == null) view = inflateCell(mainActivity, factor, width);
				((TextView)view.findViewById(R.id.text_label)).setText(getItem(position).get("name"));
				return view;
			}
		});
	}

	/**
	 * Multiplies the 320-px-based sizes of the view and all its children by factor: text sizes,
	 * paddings, fixed widths and heights, and margins. Run it once on a newly inflated view.
	 */
	public static void scaleView(View v, float factor) {
		// The text size is read and written in px. For example, 14 px with factor 1.5 becomes 21
		// px.
		if (v instanceof TextView) ((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, ((TextView)v).getTextSize() * factor);
		// Each scaled value is cast to int, which drops any fraction.
		v.setPadding((int)(v.getPaddingLeft() * factor), (int)(v.getPaddingTop() * factor), (int)(v.getPaddingRight() * factor), (int)(v.getPaddingBottom() * factor));
		ViewGroup.LayoutParams params = v.getLayoutParams();
		if (params != null) {
			// Only positive, fixed sizes are scaled. MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
			// negative and stay unchanged.
			if (params.width > 0) params.width = (int)(params.width * factor);
			if (params.height > 0) params.height = (int)(params.height * factor);
			if (params instanceof ViewGroup.MarginLayoutParams) {
				ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams)params;
				margins.setMargins((int)(margins.leftMargin * factor), (int)(margins.topMargin * factor), (int)(margins.rightMargin * factor), (int)(margins.bottomMargin * factor));
			}
		}
		if (v instanceof ViewGroup) {
			// Recurses into every child, so the whole tree under v is scaled.
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) scaleView(((ViewGroup)v).getChildAt(i), factor);
		}
	}

	// 一覧の1行を作る（アイコンは隠したまま）
	public static View inflateCell(MainActivity mainActivity, float factor, int width) {
		// With a null root, the row's top view has no layout params, so scaleView skips them
		// there.
		View view = mainActivity.getLayoutInflater().inflate(R.layout.text_icon_cell, null);
		scaleView(view, factor);
		// A ListView row needs AbsListView params; here the row is made as wide as the container
		// and as tall as its content.
		view.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
		return view;
	}

	/**
	 * Sets up the toolbar of the garbage and FAQ screens: the title is the name of the data:menu
	 * entry whose code equals viewCode; a pushed screen shows the back button, a root screen the
	 * menu button. Both buttons call listener.
	 */
	public static void setToolbar(View view, MainActivity mainActivity, String viewCode, boolean pushed, View.OnClickListener listener) {
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		try {
			// If the menu data file is missing, the title keeps its layout text.
			ArticleListFragment.setTitle(mainActivity, viewCode, titleLabel);
		} catch (FileNotFoundException e) {}

		ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
		Button backButton = (Button)view.findViewById(R.id.back_button);
		// Both buttons get the same listener, and callers tell them apart by view ID.
		menuButton.setOnClickListener(listener);
		backButton.setOnClickListener(listener);
		if (pushed) {
			// INVISIBLE hides the button but keeps its space, so the title does not shift.
			menuButton.setVisibility(View.INVISIBLE);
		} else {
			backButton.setVisibility(View.INVISIBLE);
			menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
			menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
			// タッチ中は暗くする
			menuButton.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Darkens the icon while it is pressed and restores the tint on release or
					// cancel.
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
					} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
						((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
					}
					// Not consuming the event lets the click listener still run.
					return false;
				}
			});
		}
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
