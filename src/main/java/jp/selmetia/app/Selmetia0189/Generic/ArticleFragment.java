/*
 * Builds the screen for one article: it inflates the article layout, scales every size from the
 * layout by the container width divided by 320, fills the labels from an article map and hides the
 * ones that have no value. The article comes either from the fragment arguments, when the screen
 * was pushed on top of another, or from a plist file found through mainActivity.fileNames, and the
 * title comes from the menu plist entry whose code matches viewCode. The menu, back, image and
 * news buttons share the locked flag, which setLock raises for 500 ms so repeated taps are
 * dropped. The article is recorded as read in read.plist. onAttach must run before onCreateView
 * because it sets mainActivity, which onCreateView uses throughout.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

public class ArticleFragment extends Fragment implements View.OnTouchListener {

	/**
	 * Set by onAttach; onCreateView and every click listener dereference it.
	 */
	private MainActivity mainActivity;

	private int width;
	private int height;
	/**
	 * Scale from a 320-unit design width to the real width: a width of 1080 gives 3.375, so a
	 * layout value of 44 becomes (int)148.5 = 148.
	 */
	private float factor;

	/**
	 * Shared by all button listeners; while true, taps on menu, back, image and news are ignored.
	 */
	private boolean locked = false;

	/**
	 * Selects the article file ("data:" + viewCode), the matching menu entry for the title, the
	 * image key and the read entry.
	 */
	private String viewCode;
	/**
	 * Maps codes such as "data:menu" or "image:..." to file names in the app's files directory.
	 */
	private HashMap<String, String> fileNames;
	/**
	 * String fields read here: date, date2, time, time2, subject, lat, lng, place, address, text
	 * and itemID.
	 */
	private HashMap<String, String> article;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_article, container, false);
		
		// If mainContainer has not been laid out yet, getWidth returns 0, so factor is 0 and every
		// scaled size collapses to 0.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = width / 320.0f;

		// ツールバー
		final FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		// Only the height is scaled; the width from the layout is kept as is.
		LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(toolbar.getLayoutParams().width, (int)(toolbar.getLayoutParams().height * factor));
		toolbar.setLayoutParams(toolbarParams);

		// テキストオブジェクト設定
		TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
		// getTextSize returns pixels, so the size is set back in COMPLEX_UNIT_PX to scale it
		// without a unit change.
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

		TextView dateLabel = (TextView) view.findViewById(R.id.date_label);
		dateLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, dateLabel.getTextSize() * factor);
		// New params replace the ones from the layout, so each margin is read from the old params
		// and scaled before the replacement.
		LinearLayout.LayoutParams dateLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dateLabelParams.gravity = Gravity.TOP|Gravity.LEFT;
		dateLabelParams.setMargins((int)(((ViewGroup.MarginLayoutParams)dateLabel.getLayoutParams()).leftMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)dateLabel.getLayoutParams()).topMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)dateLabel.getLayoutParams()).rightMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)dateLabel.getLayoutParams()).bottomMargin * factor));
		dateLabel.setLayoutParams(dateLabelParams);

		TextView subjectLabel = (TextView) view.findViewById(R.id.subject_label);
		subjectLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, subjectLabel.getTextSize() * factor);
		LinearLayout.LayoutParams subjectLabelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		subjectLabelParams.gravity = Gravity.TOP|Gravity.LEFT;
		subjectLabelParams.setMargins((int)(((ViewGroup.MarginLayoutParams)subjectLabel.getLayoutParams()).leftMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)subjectLabel.getLayoutParams()).topMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)subjectLabel.getLayoutParams()).rightMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)subjectLabel.getLayoutParams()).bottomMargin * factor));
		subjectLabel.setLayoutParams(subjectLabelParams);

		LinearLayout locationView = (LinearLayout) view.findViewById(R.id.location_view);
		locationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(locationView.getLayoutParams().height * factor)));

		TextView placeLabel = (TextView) view.findViewById(R.id.place_label);
		placeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, placeLabel.getTextSize() * factor);

		TextView addressLabel = (TextView) view.findViewById(R.id.address_label);
		addressLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressLabel.getTextSize() * factor);

		TextView textView = (TextView) view.findViewById(R.id.text_view);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize() * factor);

		FrameLayout lineView = (FrameLayout) view.findViewById(R.id.line_view);
		LinearLayout.LayoutParams lineViewParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(lineView.getLayoutParams().height * factor));
		lineViewParams.gravity = Gravity.TOP|Gravity.LEFT;
		lineViewParams.setMargins((int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).leftMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).topMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).rightMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)lineView.getLayoutParams()).bottomMargin * factor));
		lineView.setLayoutParams(lineViewParams);

		// 地図ボタン
		ImageButton mapButton = (ImageButton) view.findViewById(R.id.map_button);
		mapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The map button is hidden further down when lat or lng is empty, so a click here
				// always has both coordinates.
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				// With "geo:0,0?q=lat,lng(label)", map apps centre on the query point. The place
				// name is appended, encoded, as the label only when it is non-empty.
				Uri uri = Uri.parse("geo:0,0?q=" + article.get("lat") + "," + article.get("lng") + (article.get("place") != null && !article.get("place").equals("") ? "(" + Uri.encode(article.get("place")) + ")" : ""));
				intent.setData(uri);
				startActivity(intent);
			}
		});

		// メニューボタン
		ImageButton menuButton = (ImageButton) view.findViewById(R.id.menu_button);
		menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		menuButton.setLayoutParams(new FrameLayout.LayoutParams((int)(menuButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		menuButton.setPadding( (int)(menuButton.getPaddingLeft() * factor), 0, (int)(menuButton.getPaddingRight() * factor), 0);
		// onTouch only changes the colour filter and returns false, so the click listener below
		// still runs.
		menuButton.setOnTouchListener(this);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.showMenu();
			}
		});

		// 戻るボタン
		final Button backButton = (Button)view.findViewById(R.id.back_button);
		// The back arrow is the right arrow rotated by 180 degrees and painted with SRC_IN, so
		// only its opaque pixels take the tint colour.
		Bitmap mBmp0 = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
		Matrix matrix = new Matrix();
		matrix.postRotate(180);
		Bitmap mBmp = Bitmap.createBitmap(mBmp0, 0, 0, mBmp0.getWidth(), mBmp0.getHeight(), matrix, true);
		Canvas mCanvas = new Canvas(mBmp);
		mCanvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		final Drawable mDrawable = new BitmapDrawable(mainActivity.getResources(), mBmp);
		// Bounds are a third of the bitmap size times factor: a 66 px bitmap with factor 3 gives
		// 66 px.
		mDrawable.setBounds(0, 0, (int)(mBmp.getWidth() * factor / 3.0f), (int)(mBmp.getHeight() * factor / 3.0f));
		backButton.setCompoundDrawables(mDrawable,null,null,null);
		backButton.setLayoutParams(new FrameLayout.LayoutParams( (int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT));
		backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
		backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
		// Inside the anonymous listener, this means the listener, so the fragment is kept in that
		// for removeModal.
		final ArticleFragment that = this;
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});

		fileNames = mainActivity.fileNames;

		// A missing file skips every step after it up to the catch below, leaving those views as
		// the layout defines them.
		try{
			// A pushed screen gets viewCode and the article from the arguments, shows the back
			// button and hides the menu button. The main screen reads both from mainActivity and
			// the data file, and hides the back button.
			if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
				viewCode = getArguments().getString("viewCode");
				menuButton.setVisibility(View.INVISIBLE);
				article = (HashMap<String, String>)getArguments().getSerializable("article");
			} else {
				viewCode = mainActivity.viewCode;
				backButton.setVisibility(View.INVISIBLE);
				article = (HashMap<String, String>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode) ));
			}

			ArrayList<HashMap<String, String>> menuList = (ArrayList<HashMap<String, String>>) new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));

			// Every entry is checked, so if several codes match, the last name wins. If none
			// matches, the title keeps its layout text.
			for (int i = 0; i < menuList.size(); i++) {
				if (menuList.get(i).get("code").equals(viewCode)) {
					titleLabel.setText(menuList.get(i).get("name"));
				}
			}

			// date, then "〜"date2 when date2 is non-empty, then a bracketed time range when either
			// time is non-empty. With date "A", date2 "B", time "T" and an empty time2, the text
			// is "A〜B（T〜）".
			dateLabel.setText((article.get("date") != null ? article.get("date") : "") +
					(article.get("date2") != null && !article.get("date2").equals("") ? "〜" + article.get("date2") : "") +
					((article.get("time") != null && !article.get("time").equals("")) || (article.get("time2") != null && !article.get("time2").equals("")) ? "（" +
							(article.get("time") != null && !article.get("time").equals("") ? article.get("time") : "") +
							"〜" +
							(article.get("time2") != null && !article.get("time2").equals("") ? article.get("time2") : "") +
							"）" : "")
			);

			if(dateLabel.getText().equals("")) {
				dateLabel.setVisibility(View.GONE);
			}

			if ( article.get("subject") != null && !article.get("subject").equals("")) {
				subjectLabel.setText(article.get("subject"));
			} else {
				subjectLabel.setVisibility(View.GONE);
			}

			// Without coordinates, the map button and its spacer go away. The location view then
			// wraps its content with 8 × factor bottom padding instead of keeping its scaled fixed
			// height.
			if ( article.get("lat") == null || article.get("lat").equals(""	) || article.get("lng") == null || article.get("lng").equals("")) {
				mapButton.setVisibility(View.GONE);
				view.findViewById(R.id.map_spacing).setVisibility(View.GONE);
				locationView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				locationView.setPadding(0, 0, 0, (int)(factor * 8));
			}

			if ( article.get("place") != null && !article.get("place").equals("")) {
				placeLabel.setText(article.get("place"));
				placeLabel.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				placeLabel.setVisibility(View.GONE);
			}

			if ( article.get("address") != null && !article.get("address").equals("")) {
				addressLabel.setText(article.get("address"));
				addressLabel.setEllipsize(TextUtils.TruncateAt.END);
			} else {
				addressLabel.setVisibility(View.GONE);
			}

			textView.setText(article.get("text"));

			// Runs after setText so the URLs, e-mail addresses and phone numbers in the final text
			// become tappable links.
			Linkify.addLinks(textView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);

			// The same key checks that an image exists, decodes it and is passed to ImageFragment.
			String code = "image:" + viewCode + "/" + article.get("itemID");

			ImageButton imageButton = (ImageButton) view.findViewById(R.id.image_button);
			FrameLayout.LayoutParams imageParams;

			if (fileNames.get(code) != null) {
				Bitmap bmp = mainActivity.decodeFile(code);
				int imageWidth = imageButton.getLayoutParams().width;
				int imageHeight = imageButton.getLayoutParams().height;
				// Images wider than 4:3 keep the layout width and derive the height; others keep
				// the layout height and derive the width. For a 280×210 layout, an 800×400 bitmap
				// gives a height of 280*400/800 = 140, and a 300×400 bitmap gives a width of
				// 300*210/400 = 157 (integer division). The result is then scaled by factor.
				if (bmp.getHeight() < bmp.getWidth() * 0.75f) {
					imageHeight = imageWidth * bmp.getHeight() / bmp.getWidth();
				} else {
					imageWidth = bmp.getWidth() * imageHeight / bmp.getHeight();
				}
				imageButton.setImageBitmap(bmp);

				imageParams = new FrameLayout.LayoutParams( (int)(imageWidth * factor), (int)(imageHeight * factor) );
				imageParams.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
				imageParams.setMargins((int)(((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).leftMargin * factor),
						(int)(((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).topMargin * factor),
						(int)(((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).rightMargin * factor),
						(int)(((ViewGroup.MarginLayoutParams)imageButton.getLayoutParams()).bottomMargin * factor));
				imageButton.setLayoutParams(imageParams);

				imageButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (locked) return;
						// Also checks the activity's own lock, so the image cannot open while
						// mainActivity is locked.
						if (mainActivity.locked) return;
						setLock();
						Bundle bundle = new Bundle();
						Fragment fragment = new ImageFragment();
						bundle.putSerializable(   "code", code);
						bundle.putBoolean("pushed", true);
						fragment.setArguments(bundle);
						mainActivity.addModal(fragment);
					}
				});
			} else {
				imageButton.setVisibility(View.GONE);
			}

			// read.plist holds "viewCode:itemID" strings. A new entry is added only when it is
			// absent, so each article is stored once.
			ArrayList<Object> objects = (ArrayList<Object>)new PlistParser().parse(mainActivity.openFileInput("read.plist"));

			if (!objects.contains(viewCode + ":" + article.get("itemID"))) {
				objects.add(viewCode + ":" + article.get("itemID"));
				// MODE_PRIVATE overwrites the whole file, so the complete list, old entries plus the
				// new one, is written each time; the file is closed also when the write fails.
				try (FileOutputStream outputStream = mainActivity.openFileOutput("read.plist", Context.MODE_PRIVATE)) {
					StringBuffer stringBuffer = new StringBuffer();
					for (int i = 0; i < objects.size(); i++) {
						// Each entry becomes one string element inside the plist array.
						stringBuffer.append("<string>" + objects.get(i) + "</string>\n");
					}
					outputStream.write(	(
							"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
									"<!DOCTYPE plist PUBLIC \"-//Apple//DTD PLIST 1.0//EN\" \"http://www.apple.com/DTDs/PropertyList-1.0.dtd\">\n" +
									"<plist version=\"1.0\">\n" +
									"<array>\n" +
									stringBuffer.toString() +
									"</array>\n" +
									"</plist>"
					).getBytes());
				} catch (IOException e) {
				}
			}

		} catch ( FileNotFoundException e) {
		}

		ImageButton newsButton = (ImageButton) view.findViewById(R.id.news_button);

		// The news button appears only on the "news" screen while the menu code is "top". Tapping
		// it replaces the main fragment with news.
		if (mainActivity.menuCode.equals("top") && viewCode.equals("news")) {
			newsButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
			FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams( (int)(newsButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.MATCH_PARENT );
			params2.gravity = Gravity.RIGHT;
			newsButton.setLayoutParams(params2);
			newsButton.setPadding((int)(newsButton.getPaddingLeft() * factor), 0, (int)(newsButton.getPaddingRight() * factor), 0);
			newsButton.setOnTouchListener(this);
			newsButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (locked) return;
					setLock();
					mainActivity.changeMainFragment( "news");
				}
			});
		} else {
			newsButton.setVisibility(View.INVISIBLE);
		}

		// Icons are set even when a button is hidden, so a later visibility change shows the right
		// image.
		newsButton.setImageBitmap(mainActivity.decodeFile("icon:news@2x"));
		menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
		mapButton.setImageBitmap(mainActivity.decodeFile("image:to_map"));
		
		// Only the main, non-pushed screen reports a fragment change to the activity.
		if (getArguments() == null || !getArguments().getBoolean("pushed", false)) {
			mainActivity.onFragmentChanged();
		}

		return view;
	}

	/**
	 * Holds locked for 500 ms from the last tap. The Handler posts to the looper of the calling
	 * thread, here the UI thread where the click listeners run.
	 */
	private void setLock() {
		locked = true;
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	// アニメーション設定
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// The screen slides in from the right when opening and out to the right when closing.
		// Every other transition uses the default.
		if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
		} else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
			return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		}
		return super.onCreateAnimation(transit, enter, nextAnim);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Casts the host, so a host activity that is not a MainActivity throws ClassCastException
		// here.
		mainActivity = (MainActivity)activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		// On press, a translucent black filter (alpha 100) darkens the icon. Release or cancel
		// restores the tint, and returning false lets the click be handled.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			((ImageView)view).setColorFilter(Color.argb(100, 0, 0, 0));
		} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			((ImageView)view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		return false;
	}

}
