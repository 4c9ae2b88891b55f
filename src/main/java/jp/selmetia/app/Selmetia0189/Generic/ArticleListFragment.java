/*
 * Builds a flat article list from a plist of categories, putting a header row before each
 * category's article rows, and opens a tapped article through MainActivity.pushMainFragment with
 * its category ID and the numeric tail of its itemID. The static setToolbar and setTitle scale the
 * toolbar and find the screen title in the menu data, and ArticleAdapter renders header and
 * article rows as two recycled view types. These members are public static and take the activity
 * as a parameter, so they need no instance of this fragment. Taps on the toolbar and the list
 * share one 500 ms lock set by setLock. The fragment also serves as the touch listener that
 * darkens the menu icon while it is pressed.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
 * 記事一覧。カテゴリ見出しの下に記事を並べ、タップで pushMainFragment に渡す。
 * 引数 anchor のカテゴリがあればその見出しから表示する。
 */
public class ArticleListFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Host activity cast in onAttach and used throughout view creation.
	 */
	private MainActivity mainActivity;
	/**
	 * View code of the data shown, from the arguments when pushed and otherwise from the activity.
	 */
	private String viewCode;
	/**
	 * Main container width divided by 320, set at view creation and passed to the toolbar helper
	 * and the adapter.
	 */
	private float factor;
	/**
	 * Shared by the menu, back and list taps; true for 500 ms after any of them is handled.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_article_list, container, false);
		factor = mainActivity.mainContainer.getWidth() / 320.0f;

		// ツールバー
		ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
		Button backButton = (Button) view.findViewById(R.id.back_button);
		// setToolbar also installs this fragment as the menu button's touch listener for the
		// pressed-state tint.
		TextView titleLabel = setToolbar(mainActivity, view, factor, this);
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
				mainActivity.removeModal(ArticleListFragment.this);
			}
		});

		// Category ID whose header the list scrolls to; stays 0 when the screen is not pushed or
		// no anchor is given.
		int anchor = 0;
		if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
			viewCode = getArguments().getString("viewCode");
			anchor = getArguments().getInt("anchor", 0);
			// A pushed screen hides the menu button and a root screen hides the back button, so
			// only one of them is visible.
			menuButton.setVisibility(View.INVISIBLE);
		} else {
			viewCode = mainActivity.viewCode;
			backButton.setVisibility(View.INVISIBLE);
		}

		// A missing menu or data file aborts this block, leaving the title unset and the list
		// without an adapter.
		try {
			setTitle(mainActivity, viewCode, titleLabel);

			// 見出し行（category）と記事行（itemID と所属の categoryID）を一列に並べる
			ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + viewCode)));
			final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
			// Row position of the anchored header; stays 0 when no category matches, and a later
			// match overrides an earlier one.
			int index = 0;
			for (int i = 0; i < categories.size(); i++) {
				HashMap<String, String> header = new HashMap<String, String>();
				header.put("category", (String) categories.get(i).get("category"));
				// E.g. categories with IDs 1 (two articles) and 5 and anchor 5 give rows header1,
				// article, article, so header5 lands at index 3.
				if (Integer.parseInt((String) categories.get(i).get("categoryID")) == anchor) index = rows.size();
				rows.add(header);
				ArrayList<HashMap<String, String>> articles = (ArrayList<HashMap<String, String>>) categories.get(i).get("articles");
				for (int j = 0; j < articles.size(); j++) {
					// The article map is copied before categoryID is added, so the parsed data is
					// left unchanged.
					HashMap<String, String> row = new HashMap<String, String>(articles.get(j));
					row.put("categoryID", (String) categories.get(i).get("categoryID"));
					rows.add(row);
				}
			}

			ListView listView = (ListView) view.findViewById(R.id.article_list_view);
			// read is null here, so no unread marks are shown on this screen.
			listView.setAdapter(new ArticleAdapter(mainActivity, rows, factor, null, viewCode));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					if (locked) return;
					setLock();
					// 複合ID（12-34）は末尾の番号で照合される
					String itemID = rows.get(position).get("itemID");
					// An itemID without a dash such as "7" still works: lastIndexOf returns -1 and
					// substring(0) keeps "7". Header rows are disabled by the adapter, so every
					// tapped row has an itemID.
					mainActivity.pushMainFragment(viewCode, Integer.parseInt(rows.get(position).get("categoryID")),
							Integer.parseInt(itemID.substring(itemID.lastIndexOf("-") + 1)));
				}
			});
			// Scrolls so the anchored header is the first visible row.
			listView.setSelection(index);
		} catch (FileNotFoundException e) {
		}

		// Same test as for pushed above: only the root screen notifies the activity.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}
		return view;
	}

	/**
	 * 一覧画面共通のツールバー設定（記事一覧とお知らせ一覧）。メニュー・戻るボタンの大きさと色、
	 * 戻る矢印を整え、タイトルラベルを返す。
	 */
	public static TextView setToolbar(MainActivity mainActivity, View view, float factor, View.OnTouchListener listener) {
		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		// The height is scaled by factor while the inflated width is kept.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		// getTextSize is in pixels, so setting it back with COMPLEX_UNIT_PX scales the inflated
		// size, e.g. 17 px at factor 3.375 becomes about 57 px.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		// SRC_IN keeps the icon's shape and paints it in the activity's tint color.
		menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
		// The listener only receives the pressed-state events; callers set the click listener
		// separately.
		menuButton.setOnTouchListener(listener);

		// 右矢印を180度回して戻る矢印にする
		Button backButton = (Button) view.findViewById(R.id.back_button);
		Bitmap bmp0 = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		// The rotated copy is created with filtering on; the decoded bitmap itself is not rotated.
		Bitmap bmp = Bitmap.createBitmap(bmp0, 0, 0, bmp0.getWidth(), bmp0.getHeight(), matrix, true);
		// Painting the tint with SRC_IN recolors only the arrow's opaque pixels.
		new Canvas(bmp).drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		BitmapDrawable arrow = new BitmapDrawable(mainActivity.getResources(), bmp);
		// Bounds are the bitmap size times factor over 3, e.g. a 60 px wide arrow at factor 3.375
		// is drawn 67 px wide; setCompoundDrawables draws nothing without bounds.
		arrow.setBounds(0, 0, (int) (bmp.getWidth() * factor / 3.0f), (int) (bmp.getHeight() * factor / 3.0f));
		backButton.setCompoundDrawables(arrow, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		return titleLabel;
	}

	// タイトルは data:menu で viewCode と同じ code の name
	public static void setTitle(MainActivity mainActivity, String viewCode, TextView titleLabel) throws FileNotFoundException {
		// The menu plist is parsed on every call; a missing file throws FileNotFoundException,
		// which callers must handle.
		ArrayList<HashMap<String, String>> menuList = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu")));
		for (int i = 0; i < menuList.size(); i++) {
			// Every entry is checked, so a later entry with the same code sets the final title.
			if (menuList.get(i).get("code").equals(viewCode)) {
				titleLabel.setText(menuList.get(i).get("name"));
			}
		}
	}

	/**
	 * 見出し行（itemID なし）と記事行（日付・件名）を描く。read があれば、そこに
	 * "<viewCode>:<itemID>" のない記事に未読マークを付ける。
	 */
	public static class ArticleAdapter extends ArrayAdapter<HashMap<String, String>> {
		private final MainActivity mainActivity;
		private final float factor;
		/**
		 * Keys of read articles in "<viewCode>:<itemID>" form; null turns unread marking off.
		 */
		private final ArrayList<Object> read;
		private final String viewCode;

		public ArticleAdapter(MainActivity mainActivity, ArrayList<HashMap<String, String>> rows, float factor, ArrayList<Object> read, String viewCode) {
			super(mainActivity, 0, rows);
			this.mainActivity = mainActivity;
			this.factor = factor;
			this.read = read;
			this.viewCode = viewCode;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types make the list recycle header cells only for headers and article cells
			// only for articles.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Rows without an itemID are category headers (type 0); all other rows are articles
			// (type 1).
			return getItem(position).get("itemID") == null ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Headers are disabled, so they ignore taps and the click handler only sees article
			// rows.
			return getItemViewType(position) == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			HashMap<String, String> item = getItem(position);
			View view = convertView;
			if (getItemViewType(position) == 0) {
				// Scaling happens only when a cell is inflated, so recycled cells are not scaled a
				// second time.
				if (view == null) {
					view = mainActivity.getLayoutInflater().inflate(R.layout.category_cell, parent, false);
					scale((TextView) view);
					// Header cells get a right padding of 0; the other sides are scaled.
					view.setPadding((int) (view.getPaddingLeft() * factor), (int) (view.getPaddingTop() * factor), 0, (int) (view.getPaddingBottom() * factor));
				}
				((TextView) view).setText(item.get("category"));
				return view;
			}
			if (view == null) {
				view = mainActivity.getLayoutInflater().inflate(R.layout.article_cell, parent, false);
				view.setPadding((int) (view.getPaddingLeft() * factor), (int) (view.getPaddingTop() * factor), (int) (view.getPaddingRight() * factor), (int) (view.getPaddingBottom() * factor));
				scale((TextView) view.findViewById(R.id.mark_label));
				scale((TextView) view.findViewById(R.id.date_label));
				scale((TextView) view.findViewById(R.id.subject_label));
				View arrow = view.findViewById(R.id.arrow_image_view);
				arrow.setLayoutParams(new LinearLayout.LayoutParams((int) (arrow.getLayoutParams().width * factor), (int) (arrow.getLayoutParams().height * factor)));
			}
			((TextView) view.findViewById(R.id.date_label)).setText(item.get("date"));
			((TextView) view.findViewById(R.id.subject_label)).setText(item.get("subject"));
			// E.g. with read holding "<viewCode>:12-34", the article with itemID "12-34" hides its
			// mark and the others show it.
			view.findViewById(R.id.mark_label).setVisibility(read != null && !read.contains(viewCode + ":" + item.get("itemID")) ? View.VISIBLE : View.INVISIBLE);
			return view;
		}

		private void scale(TextView label) {
			// Multiplies the current pixel size, so applying it twice to one label would compound
			// the scale.
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, label.getTextSize() * factor);
		}
	}

	private void setLock() {
		// Blocks taps for 500 ms; the Handler posts the reset on the current thread's looper.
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
		// Open transitions slide in from the right and out to the left, and close transitions
		// reverse this.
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
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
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
		// Returning false lets the button go on handling the event, so its click listener still
		// fires.
		return false;
	}
}
