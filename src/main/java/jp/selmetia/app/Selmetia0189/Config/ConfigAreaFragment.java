package jp.selmetia.app.Selmetia0189.Config;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import jp.selmetia.app.Selmetia0189.MainActivity;

public class ConfigAreaFragment extends Fragment {

	private MainActivity mainActivity;

	public void setConfig() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}
}
