package jp.selmetia.app.Selmetia0189.Menu;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import jp.selmetia.app.Selmetia0189.MainActivity;

public class MenuFragment extends Fragment {

	private MainActivity mainActivity;

	public void reloadMenu() {
	}

	public void reloadMenuData() {
	}

	public void hideMenu(View view) {
		mainActivity.hideMenu(view);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}
}
