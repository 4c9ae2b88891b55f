/*
 * Shows a list of garbage types read from the plist data file for the current view code, each row
 * with an icon and a name, and passes a tapped type's ID to MainActivity.pushMainFragment.
 * onAttach stores the host activity before onCreateView uses it for sizing, file lookup, image
 * decoding and navigation. Toolbar taps are gated by a lock flag that setLock sets and a posted
 * runnable clears 500 ms later. Whether the screen was pushed decides where the view code comes
 * from and whether onFragmentChanged is called.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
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
 * ごみの種類の一覧（アイコンと名前）。タップで種類の詳細を開く。
 */
public class TypeFragment extends Fragment {

	/**
	 * Host activity cast in onAttach; null until the fragment is attached.
	 */
	private MainActivity mainActivity;
	/**
	 * View code of the data shown, taken from the arguments when pushed and otherwise from the
	 * activity.
	 */
	private String viewCode;
	/**
	 * True for 500 ms after a toolbar tap; further toolbar taps in that window are ignored.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_type, container, false);
		// Width and factor are final because the adapter below reuses them for every new cell;
		// e.g. a 1080 px container gives a factor of 3.375.
		final int width = mainActivity.mainContainer.getWidth();
		final float factor = width / 320f; // layoutは320px基準
		DictionaryFragment.scaleView(view, factor);

		// Missing arguments count as not pushed, so the screen then follows the activity's current
		// view code.
		boolean pushed = getArguments() != null && getArguments().getBoolean("pushed", false);
		viewCode = pushed ? getArguments().getString("viewCode") : mainActivity.viewCode;
		DictionaryFragment.setToolbar(view, mainActivity, viewCode, pushed, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				// One listener serves both toolbar buttons: the back button closes this screen as
				// a modal and any other button opens the menu.
				if (v.getId() == R.id.back_button) mainActivity.removeModal(TypeFragment.this);
				else mainActivity.showMenu();
			}
		});

		ArrayList<HashMap<String, String>> types = new ArrayList<HashMap<String, String>>();
		// If the data file is missing, the exception is swallowed and the list stays empty.
		try {
			// The file name comes from the activity's fileNames map under "data:" plus the view
			// code and is resolved inside the app's files directory.
			types = (ArrayList<HashMap<String, String>>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + mainActivity.fileNames.get("data:" + viewCode)));
		} catch (FileNotFoundException e) {}
		ListView typeListView = (ListView)view.findViewById(R.id.type_list_view);
		typeListView.setAdapter(new ArrayAdapter<HashMap<String, String>>(mainActivity, 0, types) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = convertView;
				// A new cell is built and scaled only when the list has none to recycle.
				if (view == null) view = DictionaryFragment.inflateCell(mainActivity, factor, width);
				ImageView iconView = (ImageView)view.findViewById(R.id.icon_view);
				iconView.setVisibility(View.VISIBLE);
				// The icon key is "image:type" plus the row's typeID, e.g. typeID "3" looks up
				// "image:type3".
				iconView.setImageBitmap(mainActivity.decodeFile("image:type" + getItem(position).get("typeID")));
				((TextView)view.findViewById(R.id.text_label)).setText(getItem(position).get("name"));
				return view;
			}
		});
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View tappedView, int position, long id) {
				HashMap<String, String> item = (HashMap<String, String>)adapterView.getItemAtPosition(position);
				// typeID must be a decimal integer string or parseInt throws; the third argument
				// is always 0 here.
				mainActivity.pushMainFragment(viewCode, Integer.parseInt(item.get("typeID")), 0);
			}
		});

		// Only the root screen notifies the activity; pushed screens skip this call.
		if (!pushed) mainActivity.onFragmentChanged();
		return view;
	}

	// ダブルタップ・連打による複数画面表示対応
	private void setLock() {
		locked = true;
		// The Handler uses the calling thread's looper, so the flag is cleared on the UI thread
		// after 500 ms.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Open transitions slide the new screen in from the right and the old one out to the left,
		// close transitions reverse this, and any other transit falls back to the default.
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
