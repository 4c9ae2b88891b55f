/*
 * Scales the menu layout from its 320-unit design to the main container's width, then fills the
 * list from the plist that the activity maps to "data:menu". menuArray belongs to this fragment
 * and backs the adapter. reloadMenuData refills it in place, and reloadMenu only asks the adapter
 * to redraw. onAttach must run before onCreateView, because every step reads mainActivity.
 */
package jp.selmetia.app.Selmetia0189.Menu;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * Side menu listing the entries of data:menu. A code of the form N/ is a section heading; any
 * other entry switches the main screen through changeMainFragment.
 */
public class MenuFragment extends Fragment {

	private MainActivity mainActivity;
	private float factor;
	/**
	 * The adapter holds this same list object, so it is cleared and refilled rather than replaced.
	 * A new list would leave the adapter showing the old one.
	 */
	private final ArrayList<HashMap<String, String>> menuArray = new ArrayList<HashMap<String, String>>();
	private ArrayAdapter<HashMap<String, String>> adapter;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		View view = layoutInflater.inflate(R.layout.fragment_menu, container, false);
		factor = mainActivity.mainContainer.getWidth() / 320f; // layoutは320px基準

		// メニューの幅はメイン画面がずれる幅（画面の8割）
		view.setLayoutParams(new FrameLayout.LayoutParams((int)(view.getLayoutParams().width * factor), ViewGroup.LayoutParams.MATCH_PARENT));
		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		// The toolbar keeps full width, and its XML height in design units is multiplied by
		// factor. For example, 44 units at factor 2.0 gives 88 px.
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(toolbar.getLayoutParams().height * factor)));
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		// getTextSize returns pixels, so setting the result back in pixel units scales it exactly
		// once.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		titleLabel.setPadding((int)(titleLabel.getPaddingLeft() * factor), 0, 0, 0);
		// 閉じるボタンはXMLのonClickでMainActivity.hideMenuを呼ぶ
		Button closeButton = (Button)view.findViewById(R.id.close_button);
		closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButton.getTextSize() * factor);
		closeButton.setPadding((int)(closeButton.getPaddingLeft() * factor), 0, (int)(closeButton.getPaddingRight() * factor), 0);

		// Resource id 0 is never used, because getView inflates its own cell layout.
		adapter = new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, menuArray) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = convertView;
				if (cell == null) { // 初回時のみビューを作る
					cell = mainActivity.getLayoutInflater().inflate(R.layout.menu_cell, parent, false);
					TextView nameLabel = (TextView)cell.findViewById(R.id.name_label);
					// Scaling is done only on a newly inflated cell. A recycled cell is already
					// scaled, and scaling it again would multiply the size once more.
					nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
					nameLabel.setPadding((int)(nameLabel.getPaddingLeft() * factor), (int)(nameLabel.getPaddingTop() * factor),
							(int)(nameLabel.getPaddingRight() * factor), (int)(nameLabel.getPaddingBottom() * factor));
				}
				// Looked up again because a recycled cell skips the block above.
				TextView nameLabel = (TextView)cell.findViewById(R.id.name_label);
				nameLabel.setText(getItem(position).get("name"));
				// 見出しは色を変える
				if (isEnabled(position)) {
					// Colours are set on every call, since a recycled cell may last have shown a
					// heading.
					cell.setBackgroundColor(Color.WHITE);
					nameLabel.setTextColor(0xFF333333);
				} else {
					cell.setBackgroundColor(0xFFEEEEEE);
					nameLabel.setTextColor(mainActivity.tintColor);
				}
				return cell;
			}

			@Override
			public boolean isEnabled(int position) {
				// The whole code must match, so "12/" is a heading while "12/3" and "news" are
				// not. Because disabled rows are not clickable, the click listener never sees a
				// heading.
				return !getItem(position).get("code").matches("[0-9]+/");
			}
		};
		ListView listView = (ListView)view.findViewById(R.id.menu_list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View tappedView, int position, long id) {
				// The tapped entry's code is passed on as is. The activity decides which screen it
				// stands for.
				mainActivity.changeMainFragment(menuArray.get(position).get("code"));
			}
		});
		reloadMenuData();
		return view;
	}

	// 行を描き直す
	public void reloadMenu() {
		// adapter is null until onCreateView has run, so an earlier call does nothing.
		if (adapter != null) adapter.notifyDataSetChanged();
	}

	// data:menuを読み直して描き直す
	public void reloadMenuData() {
		// The list is cleared first, so a missing data:menu file leaves an empty menu rather than
		// stale entries.
		menuArray.clear();
		try {
			menuArray.addAll((ArrayList<HashMap<String, String>>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:menu"))));
		} catch (FileNotFoundException e) {}
		reloadMenu();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}
}
