package jp.selmetia.app.Selmetia0189.Util;

import android.os.Handler;

import jp.selmetia.app.Selmetia0189.MainActivity;

/**
 * Made by the top screen while mainActivity.itemID still holds the item of the launching intent.
 * For an itemID other than "0" it opens that item of news once the top screen is set up.
 */
public class ItemCondition {

	public ItemCondition(final MainActivity mainActivity) {
		final String itemID = mainActivity.itemID;
		if (itemID.equals("0")) return;
		// トップ画面の初期化が終わってから記事を開く
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mainActivity.pushMainFragment("news", Integer.parseInt(itemID), 0);
			}
		});
	}
}
