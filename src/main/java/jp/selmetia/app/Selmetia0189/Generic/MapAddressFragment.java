/*
 * Reuses MapListFragment's toolbar, title and lifecycle and replaces only the list. The
 * "addresses" argument supplies rows that show a name and an address, and a tap opens a
 * MapDetailFragment as a modal with the row position as addressID. The inherited fields
 * mainActivity, viewCode, factor and locked are set by the parent's onCreateView before it calls
 * fillList.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.R;

/**
 * カテゴリの住所一覧（引数 categoryID, addresses, viewCode）。タップでその住所を中心にした地図を開く。
 * ツールバーなどは地図のカテゴリ一覧と同じ。
 */
public class MapAddressFragment extends MapListFragment {

	@Override
	protected void fillList(ListView listView) {
		final ArrayList<HashMap<String, String>> addresses = (ArrayList<HashMap<String, String>>) getArguments().getSerializable("addresses");
		final int categoryID = getArguments().getInt("categoryID");
		// The raw cast lets the typed list back an ArrayAdapter of Object.
		listView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, (ArrayList) addresses) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The inherited inflateCell scales only newly built cells.
				if (convertView == null) convertView = inflateCell();
				HashMap<String, String> address = (HashMap<String, String>) getItem(position);
				((TextView) convertView.findViewById(R.id.text_label)).setText(address.get("name"));
				TextView addressLabel = (TextView) convertView.findViewById(R.id.address_label);
				addressLabel.setText(address.get("address"));
				// GONE rather than INVISIBLE, so rows without an address leave no empty second
				// line.
				addressLabel.setVisibility(address.get("address") == null || address.get("address").equals("") ? View.GONE : View.VISIBLE);
				return convertView;
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (locked) return;
				setLock();
				// 地図詳細は pushMainFragment と同じく一覧上の位置で受け取る（categoryID もカテゴリの位置）
				Bundle arg = new Bundle();
				arg.putInt("categoryID", categoryID);
				// The list position is used as the address ID, e.g. the third row sends 2.
				arg.putInt("addressID", position);
				arg.putBoolean("pushed", true);
				arg.putString("viewCode", viewCode);
				Fragment fragment = new MapDetailFragment();
				fragment.setArguments(arg);
				// Opened as a modal with addModal, while the category list goes through
				// pushMainFragment.
				mainActivity.addModal(fragment);
			}
		});
	}
}
