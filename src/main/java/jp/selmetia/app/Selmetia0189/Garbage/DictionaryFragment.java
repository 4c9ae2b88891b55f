package jp.selmetia.app.Selmetia0189.Garbage;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;

import jp.selmetia.app.Selmetia0189.MainActivity;

public class DictionaryFragment extends Fragment {

	private MainActivity mainActivity;

	public void initialize() {
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mainActivity = (MainActivity)activity;
	}
}
