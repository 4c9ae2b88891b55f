/*
 * First screen for a map view code. It builds and scales the toolbar, sets the title from the menu
 * data, and then calls fillList, which subclasses override. The base fillList lists the categories
 * from data:<viewCode> and passes a tapped category's ID to MainActivity.pushMainFragment. The
 * toolbar, the pressed-state tint in onTouch, inflateCell and the 500 ms lock of setLock are
 * shared with MapAddressFragment through protected members. onAttach and the start of onCreateView
 * must set the fields before fillList runs, because subclasses read them there.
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
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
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

/** 地図コードの最初の画面。data:<viewCode> のカテゴリを並べ、タップでその住所一覧を開く。住所一覧（MapAddressFragment）も同じ作り。 */
public class MapListFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Host activity cast in onAttach; subclasses use it to build rows and navigate.
	 */
	protected MainActivity mainActivity;
	/**
	 * View code from the arguments when pushed, otherwise from the activity.
	 */
	protected String viewCode;
	/**
	 * Container width over 320, set before fillList so that inflateCell can scale cells.
	 */
	protected float factor;
	/**
	 * True for 500 ms after a handled tap; the menu, back and list taps all check it.
	 */
	protected boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map_list, container, false);
		// layoutは320px基準
		factor = mainActivity.mainContainer.getWidth() / 320f;

		// Missing arguments count as not pushed.
		boolean pushed = getArguments() != null && getArguments().getBoolean("pushed", false);
		viewCode = pushed ? getArguments().getString("viewCode") : mainActivity.viewCode;

		FrameLayout toolbar = (FrameLayout) view.findViewById(R.id.toolbar);
		// The toolbar height is scaled while the inflated width is kept.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int) (toolbar.getLayoutParams().height * factor)));

		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		// メニューボタン
		ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
		// SRC_IN paints the icon's shape in the activity's tint color.
		menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int) (menuButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
		menuButton.setPadding((int) (menuButton.getPaddingLeft() * factor), 0, (int) (menuButton.getPaddingRight() * factor), 0);
		// This fragment's onTouch darkens the icon while it is pressed and returns false, so the
		// click still arrives.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		// 戻るボタン（右矢印を反転して色を付ける）
		Button backButton = (Button) view.findViewById(R.id.back_button);
		Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180f);
		// A rotated copy replaces the decoded bitmap; filtering smooths the rotation.
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		// Painting with SRC_IN recolors only the arrow's opaque pixels in the tint color.
		new Canvas(bitmap).drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		Drawable arrow = new BitmapDrawable(mainActivity.getResources(), bitmap);
		// E.g. a 60 px wide arrow at factor 3.375 gets bounds 67 px wide; setCompoundDrawables
		// needs bounds to draw.
		arrow.setBounds(0, 0, (int) (bitmap.getWidth() * factor / 3), (int) (bitmap.getHeight() * factor / 3));
		backButton.setCompoundDrawables(arrow, null, null, null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams((int) (backButton.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
		backButton.setPadding((int) (backButton.getPaddingLeft() * factor), 0, (int) (backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(MapListFragment.this);
			}
		});

		// 積まれた画面は戻るボタン、最初の画面はメニューボタン
		if (pushed) menuButton.setVisibility(View.INVISIBLE);
		else backButton.setVisibility(View.INVISIBLE);

		// A missing file or a NullPointerException in this block is swallowed, leaving the title,
		// the list or the menu icon unset, depending on where it stopped.
		try {
			// タイトルは data:menu で viewCode と同じコードの名前
			ArrayList<Object> menu = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu")));
			for (int i = 0; i < menu.size(); i++) {
				HashMap<String, Object> item = (HashMap<String, Object>) menu.get(i);
				// Calling equals on viewCode handles entries without "code"; the last matching
				// entry sets the title.
				if (viewCode.equals(item.get("code"))) titleLabel.setText((String) item.get("name"));
			}

			// Subclasses supply the rows here; MapAddressFragment reads them from its arguments
			// instead of a file.
			fillList((ListView) view.findViewById(R.id.map_list_view));
			// The icon is set only after fillList returns without throwing.
			menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		} catch (FileNotFoundException | NullPointerException e) {
		}

		// Only the root screen notifies the activity.
		if (!pushed) {
			mainActivity.onFragmentChanged();
		}
		return view;
	}

	/** data:<viewCode> のカテゴリを並べる。タップでカテゴリの住所一覧。 */
	protected void fillList(ListView listView) throws FileNotFoundException {
		// A missing file throws FileNotFoundException up to the catch in onCreateView.
		final ArrayList<Object> categories = (ArrayList<Object>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + viewCode)));
		listView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, categories) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) convertView = inflateCell();
				((TextView) convertView.findViewById(R.id.text_label)).setText((String) ((HashMap<String, Object>) getItem(position)).get("category"));
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (locked) return;
				setLock();
				// categoryID must parse as an integer; the third argument is always 0.
				mainActivity.pushMainFragment(viewCode, Integer.parseInt((String) ((HashMap<String, Object>) categories.get(position)).get("categoryID")), 0);
			}
		});
	}

	/** 一覧の行（作ったときだけ縮尺を掛ける） */
	protected View inflateCell() {
		// Inflated without a parent, so the layout params are set explicitly below.
		View cell = mainActivity.getLayoutInflater().inflate(R.layout.map_list_cell, null);
		cell.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		// E.g. factor 3.375 gives a 148 px minimum height and 20 px top and bottom padding.
		cell.setMinimumHeight((int) (44 * factor));
		cell.setPadding((int) (cell.getPaddingLeft() * factor), (int) (6 * factor), (int) (cell.getPaddingRight() * factor), (int) (6 * factor));
		TextView textLabel = (TextView) cell.findViewById(R.id.text_label);
		textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
		TextView addressLabel = (TextView) cell.findViewById(R.id.address_label);
		addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize() * factor);
		return cell;
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Open transitions slide in from the right and close transitions reverse the direction.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
			if (enter) return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			else return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
			if (enter) return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			else return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		} else return super.onCreateAnimation(transit, enter, nextAnim);
	}

	// ダブルタップ・連打による複数画面表示対応
	protected void setLock() {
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
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		mainActivity = (MainActivity) activity;
	}

	// タッチイベント（色変更）
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// ACTION_DOWN darkens the icon with translucent black, and UP or CANCEL restores the tint.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView) v).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView) v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		// Returning false lets click handling continue.
		return false;
	}
}
