/*
 * Lists FAQ questions grouped under category headers read from the plist data file for the view
 * code, and passes a tapped question's category ID and QAID to MainActivity.pushMainFragment.
 * Headers and questions are flattened into one list of string maps that a two-type adapter
 * renders, with headers disabled. An optional anchor argument picks the header the list first
 * scrolls to. Toolbar taps share a 500 ms lock set by setLock, and the pushed flag decides the
 * view code source and whether onFragmentChanged is called.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.Garbage.DictionaryFragment;
import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * よくある質問の一覧。カテゴリ見出しの下に質問を並べ、タップで回答を開く。
 * Opened with the argument anchor, the list starts at the heading of that category.
 */
public class FAQFragment extends Fragment {

	/**
	 * Host activity cast in onAttach.
	 */
	private MainActivity mainActivity;
	/**
	 * View code of the data shown, from the arguments when pushed and otherwise from the activity.
	 */
	private String viewCode;
	/**
	 * True for 500 ms after a toolbar tap.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_faq, container, false);
		// Kept final because the adapter reuses it to size header cells and question cells.
		final int width = mainActivity.mainContainer.getWidth();
		final float factor = width / 320f; // layoutは320px基準
		DictionaryFragment.scaleView(view, factor);

		boolean pushed = getArguments() != null && getArguments().getBoolean("pushed", false);
		viewCode = pushed ? getArguments().getString("viewCode") : mainActivity.viewCode;
		// The anchor is read whenever arguments exist, even if the screen is not pushed.
		int anchor = getArguments() != null ? getArguments().getInt("anchor", 0) : 0; //遷移元のカテゴリーのID
		DictionaryFragment.setToolbar(view, mainActivity, viewCode, pushed, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				// One listener serves both toolbar buttons: back closes this modal and the other
				// button opens the menu.
				if (v.getId() == R.id.back_button) mainActivity.removeModal(FAQFragment.this);
				else mainActivity.showMenu();
			}
		});

		// カテゴリ見出し（category）と質問（QAID、所属カテゴリのcategoryIDを付ける）を1つのリストに並べる
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// Row position of the anchored header; stays 0 if none matches, and the last match wins.
		int indexNumber = 0;
		// A missing data file is swallowed and leaves rows empty, so the list shows nothing.
		try {
			ArrayList<HashMap<String, Object>> faqs = (ArrayList<HashMap<String, Object>>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + viewCode)));
			for (int i = 0; i < faqs.size(); i++) {
				HashMap<String, String> header = new HashMap<String, String>();
				header.put("category", (String)faqs.get(i).get("category"));
				// E.g. category 2 with three questions, then category 4, and anchor 4: header 4 is
				// at index 4.
				if (Integer.parseInt((String)faqs.get(i).get("categoryID")) == anchor) indexNumber = rows.size();
				rows.add(header);
				ArrayList<HashMap<String, String>> qandas = (ArrayList<HashMap<String, String>>)faqs.get(i).get("QandA");
				for (int j = 0; j < qandas.size(); j++) {
					// The question map is copied before categoryID is added, so the parsed data is
					// left unchanged.
					HashMap<String, String> row = new HashMap<String, String>(qandas.get(j));
					row.put("categoryID", (String)faqs.get(i).get("categoryID"));
					rows.add(row);
				}
			}
		} catch (FileNotFoundException e) {}

		ListView faqListView = (ListView)view.findViewById(R.id.faq_list_view);
		faqListView.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, rows) {
			@Override
			public int getViewTypeCount() {
				return 2;
			}

			@Override
			public int getItemViewType(int position) {
				// Rows with a QAID are questions (type 0) and headers are type 1, the reverse of
				// ArticleAdapter's numbering.
				return getItem(position).containsKey("QAID") ? 0 : 1;
			}

			// 見出しはタップできない
			@Override
			public boolean isEnabled(int position) {
				return getItemViewType(position) == 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				if (getItemViewType(position) == 0) {
					// A question cell comes from the shared helper only when none can be recycled.
					if (view == null) view = DictionaryFragment.inflateCell(mainActivity, factor, width);
					((TextView)view.findViewById(R.id.text_label)).setText(getItem(position).get("question"));
				} else {
					if (view == null) {
						// The header cell is inflated without a parent, so layout params at the
						// full list width are set explicitly.
						view = mainActivity.getLayoutInflater().inflate(R.layout.faq_category_cell, null);
						DictionaryFragment.scaleView(view, factor);
						view.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
					}
					((TextView)view).setText(getItem(position).get("category"));
				}
				return view;
			}
		});
		faqListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View tappedView, int position, long id) {
				HashMap<String, String> row = (HashMap<String, String>)adapterView.getItemAtPosition(position);
				// Both IDs must parse as integers; the row is always a question because headers
				// are disabled.
				mainActivity.pushMainFragment(viewCode, Integer.parseInt(row.get("categoryID")), Integer.parseInt(row.get("QAID")));
			}
		});
		// Scrolls so the anchored header is at the top.
		faqListView.setSelection(indexNumber);

		// Only the root screen notifies the activity.
		if (!pushed) mainActivity.onFragmentChanged();
		return view;
	}

	// ダブルタップ・連打による複数画面表示対応
	private void setLock() {
		locked = true;
		// The lock is cleared on the calling thread's looper after 500 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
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

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, otherwise this cast throws ClassCastException.
		mainActivity = (MainActivity)activity;
	}
}
