/*
 * Shows a modal screen where the user picks one area from a list read from a plist file, filters
 * that list by typing a keyword, and saves the chosen areaID to the default SharedPreferences.
 * onCreateView scales the layout from a 320px design and reads the menu, area and parameter plists
 * named in the activity's fileNames. It also builds a normalised search key for each area. search
 * normalises the typed text the same way and calls loadArea, which rebuilds the adapter from the
 * matching areas. Tapping a row only changes the areaID field and the check marks; the preference,
 * local notifications and registration change only on Save. mainActivity must be set by onAttach
 * before onCreateView runs.
 */
package jp.selmetia.app.Selmetia0189.Config;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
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

public class ConfigAreaSelectFragment extends Fragment implements View.OnTouchListener {
	
	/**
	 * Set in onAttach; the other methods read the container size, file names and tint colour
	 * through it.
	 */
	private MainActivity mainActivity;
	private String viewCode;
	/**
	 * Maps keys such as "data:area" and "data:menu" to file names under the app's files directory.
	 */
	private HashMap<String, String> fileNames;
	/**
	 * Each entry is a HashMap with at least "areaID" and "name"; onCreateView adds "name_reduced"
	 * to every entry in place.
	 */
	private ArrayList<Object> areaArray;
	private HashMap<String, Object> paramDict;
	private int width;
	private int height;
	/**
	 * Ratio of container width to the 320px design width, used for text sizes, paddings, margins
	 * and heights.
	 */
	private float factor;
	
	/**
	 * Current normalised search text, or null when the box is empty; null means every area is
	 * listed.
	 */
	private String keyword;
	/**
	 * Last keyword that triggered a reload, compared in search to skip reloads that would change
	 * nothing.
	 */
	private String tmpKeyword;
	/**
	 * Checked area; it starts as the saved preference only when some area in the file has that id,
	 * otherwise null.
	 */
	private String areaID;
	
	private EditText keywordSearchBar;
	private Button cancelButton2;
	
	private Button cancelButton;
	private Button saveButton;
	
	private ListView areaListView;
	private ArrayAdapter<Object> adapter = null;
	
	/**
	 * Stays true for 500ms after Cancel or Save, so a second tap in that window is ignored.
	 */
	private boolean locked = false;

	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		
		final ConfigAreaSelectFragment that = this;
		
		// 画面サイズ取得
		View view = layoutInflater.inflate(R.layout.fragment_config_area_select, container, false);
		// The container must already be laid out, because factor comes from its width: 640px gives
		// 2.0, so a 16px title becomes 32px.
		width = mainActivity.mainContainer.getWidth();
		height = mainActivity.mainContainer.getHeight();
		factor = width / 320f; // layoutは320px基準
		
		// 変形
		FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
		toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width,
				(int)(toolbar.getLayoutParams().height * factor)));
		
		// タイトルのフォントサイズ変更
		TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
		titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);
		
		// リードのフォントサイズ変更
		TextView leadTextView = (TextView)view.findViewById(R.id.lead_text_view);
		leadTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, leadTextView.getTextSize() * factor);
		LinearLayout.LayoutParams leadLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		leadLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
		leadLayoutParams.setMargins(
				(int)(((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).leftMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).topMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).rightMargin * factor),
				(int)(((ViewGroup.MarginLayoutParams)leadTextView.getLayoutParams()).bottomMargin * factor));
		leadTextView.setLayoutParams(leadLayoutParams);
		
		// 地域の辞書アイコン（色変更）
		ImageView dictionaryIcon = (ImageView)view.findViewById(R.id.dictionary_icon);
		dictionaryIcon.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		
		cancelButton = (Button)view.findViewById(R.id.cancel_button);
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton.getTextSize() * factor);
		// Left padding is reused for both sides and vertical padding is set to zero.
		cancelButton.setPadding((int)(cancelButton.getPaddingLeft() * factor), 0,(int)(cancelButton.getPaddingLeft() * factor), 0);
		
		saveButton = (Button)view.findViewById(R.id.save_button);
		saveButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, saveButton.getTextSize() * factor);
		saveButton.setPadding((int)(saveButton.getPaddingLeft() * factor), 0,(int)(saveButton.getPaddingLeft() * factor), 0);
		
		keywordSearchBar = (EditText)view.findViewById(R.id.keyword_search_bar);
		cancelButton2 = (Button)view.findViewById(R.id.cancel_button2);
		cancelButton2.setTextSize(TypedValue.COMPLEX_UNIT_PX, cancelButton2.getTextSize() * factor);
		
		cancelButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the keyboard; the typed keyword and the filtered list stay as they
				// are.
				InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(locked) return;
				setLock();
				mainActivity.removeModal(that);
			}
		});
		
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(locked) return;
				setLock();
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
				
				// 地域が変更された場合、登録を更新し、通知を再登録
				if(pref.getString("areaID", "").equals("") || !areaID.equals(pref.getString("areaID", ""))){
					SharedPreferences.Editor editor = pref.edit();
					editor.putString("areaID", areaID);
					editor.commit();
					
					mainActivity.setLocalNotifications();
					mainActivity.updateRegistration();
				}
				
				// Cancel is invisible only when no saved area matched at start, so this is first
				// setup and the app goes to the top screen.
				if(cancelButton.getVisibility() == View.INVISIBLE) mainActivity.changeMainFragment("top");
				else{ // 戻るボタンがあるときはトップに戻らない
					// The fragment in the main container under this modal is asked to refresh its
					// settings when it is a ConfigAreaFragment.
					Fragment configAreaFragment = mainActivity.getSupportFragmentManager().findFragmentById(mainActivity.mainContainer.getId());
					if(configAreaFragment instanceof ConfigAreaFragment) ((ConfigAreaFragment)configAreaFragment).setConfig();
					mainActivity.removeModal(that);
				}
			}
		});
		
		fileNames = mainActivity.fileNames;
		viewCode = mainActivity.viewCode;
		
		try{
			
			// 表示するviewの名前を設定
			ArrayList<Object> menuArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
			
			// Every entry is checked, so if several have a code equal to viewCode the last one's
			// name is used; with none, the layout's title stays.
			for(int i=0; i<menuArray.size(); i++){
				if( ((String)((HashMap<String, Object>)menuArray.get(i)).get("code")).equals(viewCode) ){
					titleLabel.setText((CharSequence)((HashMap<String, Object>)menuArray.get(i)).get("name"));
				}
			}
			
			// 地域データ読み込み
			areaArray = (ArrayList<Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:area")));
			// Supplies "delimiter", used to split area names into two labels, and "areaLead", the
			// text above the list.
			paramDict = (HashMap<String, Object>)new PlistParser().parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:parameter")));
			
			// 各種変数初期化
			keyword = null;
			tmpKeyword = null;
			
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mainActivity);
			
			// areaIDを取得。areaIDが一致するセルのみチェックを付ける
			// 検索の為に地域に加えて全角片仮名化したフィールドを作る
			areaID = null;
			HashMap<String, Object> singleArea;
			
			for(int i=0; i<areaArray.size(); i++){
				singleArea = (HashMap<String, Object>)areaArray.get(i);
				// Same normalisation as search, so matching ignores letter case and width and
				// treats hiragana as katakana: "tokyo" becomes "TOKYO", then full-width letters.
				singleArea.put("name_reduced", h2z(h2k(((String)singleArea.get("name")).toUpperCase())));
				// areaID stays null unless an area's id equals the stored preference.
				if( ((String)singleArea.get("areaID")).equals(pref.getString("areaID", "")) ) areaID = pref.getString("areaID", "");
			}
			
			// 地域が未設定の場合は戻るボタンを隠す
			if(areaID == null){
				cancelButton.setVisibility(View.INVISIBLE);
			}
			
			areaListView = (ListView)view.findViewById(R.id.area_list_view);
			// areaListView has to be assigned before this call, since loadArea sets its adapter
			// and click listener.
			loadArea();
			
			keywordSearchBar.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					try{
						// Runs a search on the Done action or Enter; any exception inside is
						// swallowed, and true is returned for every action.
						if(actionId == EditorInfo.IME_ACTION_DONE || event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
							search(v.getText().toString());
							InputMethodManager imm = (InputMethodManager)mainActivity.getSystemService(mainActivity.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}catch(Exception e){}
					return true;
				}
			});
			
			keywordSearchBar.addTextChangedListener(new TextWatcher() {

				// テキスト変更イベントでの処理
				@Override
				public void afterTextChanged(Editable s) {
					// Each edit calls search, which reloads the list only when the normalised
					// keyword actually changed.
					search(s.toString());
				}

				// 以下、テキスト変更イベントでは未使用
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
			});
			
			leadTextView.setText((String)paramDict.get("areaLead"));
			// Turns web addresses, email addresses and phone numbers in the lead text into
			// tappable links.
			Linkify.addLinks(leadTextView, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
		}catch(FileNotFoundException|NullPointerException e){
			// 何もしない
		}
		
		// 地域が未設定なのでSaveボタンを無効化
		// This also covers a setup that stopped before an area was found.
		if(areaID == null){
			// Save stays disabled until a row is tapped, because saving needs a non-null areaID.
			saveButton.setEnabled(false);
			saveButton.setTextColor(getResources().getColor(R.color.gray));
		}
		
		if(getArguments() == null || !getArguments().getBoolean("pushed", false)){
			// Skipped only when the "pushed" argument is true.
			mainActivity.onFragmentChanged();
		}
		
		return view;
	}
	
	private void search(String searchWord){
		// Example: "Abc" becomes "ABC", then its full-width form, the same shape as the stored
		// "name_reduced" keys.
		keyword = h2z(h2k(searchWord.toUpperCase()));
		if(keyword.equals("")) keyword = null;
		
		// Reload happens on null to text, text to null, or one text to another; typing "a" then
		// replacing it with "A" gives the same keyword, so no reload.
		if((tmpKeyword == null && keyword != null) || (tmpKeyword != null && keyword == null) || (tmpKeyword != null && !keyword.equals(tmpKeyword))){
			tmpKeyword = keyword;
			loadArea();
		}
	}
	
	// ダブルタップ・連打による複数画面表示対応
	private void setLock(){
		locked = true;
		// The Handler uses the calling thread's looper, here the main thread, since only click
		// listeners call setLock.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				locked = false;
			}
		}, 500);
	}

	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// Opening slides the new screen in from the right and the old out to the left; closing
		// does the reverse.
		if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN){
			if(enter) return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
			else return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
		}else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE){
			if(enter) return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
			else return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
		}else return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	// 「ひらがな」を「カタカナ」に変換（全角→全角）
	public static String h2k(String str){
		// Each char from 0x3041 to 0x3093 is shifted up by 0x60; other chars and the length stay
		// unchanged.
		StringBuffer sb = new StringBuffer(str);
		for(int i=0; i<sb.length(); i++){
			char code = sb.charAt(i);
			if(code >= 0x3041 && code <= 0x3093) sb.setCharAt(i, (char)(code + 0x0060));
		}
		return sb.toString();
	}
	
	// 英字を全角に変換
	public static String h2z(String str){
		StringBuffer sb = new StringBuffer(str);
		// 'a' to 'z' map from 65345 upward and 'A' to 'Z' from 65313 upward; e.g. 'B' (66) becomes
		// 66 - 65 + 65313 = 65314, and other chars stay as they are.
		for(int i=0; i<str.length(); i++){
			char ch = str.charAt(i);
			if(ch >= 97 && ch <= 122){
				sb.setCharAt(i, (char)(ch + -97 + 65345));
			}else if(ch >= 65 && ch <= 90){
				sb.setCharAt(i, (char)(ch + -65 + 65313));
			}
		}
		return sb.toString();
	}
	
	// 地域群リストにデータをロードする（既にロードされている場合は消去）
	private void loadArea(){
		// Empties the previous adapter's list before a new adapter replaces it.
		if(adapter != null) adapter.clear();
		
		ArrayList<Object> arrayList = new ArrayList<Object>();
		
		HashMap<String, Object> singleArea;
		String keywordInData;
		for(int i=0; i<areaArray.size(); i++){
			singleArea = (HashMap<String, Object>)areaArray.get(i);
			keywordInData = (String)singleArea.get("name_reduced");
			// Plain substring match on the stored key, keeping the file's order; a null keyword
			// keeps every area.
			if(keyword == null || keywordInData.indexOf(keyword) != -1){
				arrayList.add(singleArea);
			}
		}
		// Final copy so the anonymous adapter below can hold the filtered list.
		final ArrayList<Object> dataArray = arrayList;
		
		// adapter の初期化から関連する一連の処理
		adapter = new ArrayAdapter<Object>(mainActivity, 0, dataArray){
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
		
				View view = convertView;
				// Scaling is done only when a row is inflated, so recycled rows are not scaled a
				// second time.
				if(view == null){ // 初回時のみビューを作る
					LayoutInflater inflater = mainActivity.getLayoutInflater();
					view = inflater.inflate(R.layout.area_cell, null);
					
					// Rows take the container width measured in onCreateView.
					view.setLayoutParams(new AbsListView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
					
					TextView areaLabel = (TextView)view.findViewById(R.id.area_label);
					areaLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, areaLabel.getTextSize() * factor);
					
					CheckedTextView nameLabel = (CheckedTextView)view.findViewById(R.id.name_label);
					nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, nameLabel.getTextSize() * factor);
					
					LinearLayout.LayoutParams nameLayoutParams = (LinearLayout.LayoutParams)nameLabel.getLayoutParams();
					nameLayoutParams.setMargins(
							0,
							(int)(nameLayoutParams.topMargin * factor),
							0,
							(int)(nameLayoutParams.bottomMargin * factor));
					nameLabel.setLayoutParams(nameLayoutParams);
				}
				
				TextView areaLabel = (TextView)view.findViewById(R.id.area_label);
				CheckedTextView nameLabel = (CheckedTextView)view.findViewById(R.id.name_label);
				
				HashMap<String, Object> singleArea = (HashMap<String, Object>)getItem(position);
				
				String areaStr = (String)singleArea.get("name");
				// String.split treats the delimiter as a regular expression; a name that splits
				// into exactly two parts fills both labels.
				String[] splitedAreaStr = areaStr.split((String)paramDict.get("delimiter"));
				if(splitedAreaStr.length == 2){
					areaLabel.setText(splitedAreaStr[0]);
					nameLabel.setText(splitedAreaStr[1]);
				}else{
					// Otherwise the upper label is a string resource followed by the areaID, and
					// the whole name goes in the lower label.
					areaLabel.setText(getString(R.string.パターン) + singleArea.get("areaID"));
					nameLabel.setText((CharSequence)singleArea.get("name"));
				}
				
				// 特定のセルだけチェックを付ける
				nameLabel.setChecked((areaID != null && areaID.equals(singleArea.get("areaID"))));
				
				return view;
			}
			
			@Override
			public boolean isEnabled(int position) {
				return true;
			}
			
		};
		
		areaListView.setAdapter(adapter);
		areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View tappedView, int position, long itemID) {
				
				// The item comes from the filtered list, so the position maps to the matching
				// area, not to the full file order.
				HashMap<String, Object> singleArea = (HashMap<String, Object>)((ListView)adapterView).getItemAtPosition(position);
				areaID = (String)singleArea.get("areaID");
				
				// Redraws every visible row so the check mark moves to the tapped area.
				adapter.notifyDataSetChanged();
				saveButton.setEnabled(true);
				saveButton.setTextColor(getResources().getColor(R.color.tint));
			}
		});
	}
	
	private void clearData(){
		// Detaching the adapter first lets the list view and area data be dropped together.
		if(areaListView != null) areaListView.setAdapter(null);
		adapter = null;
		areaListView = null;
		areaArray = null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releases the list and area data when the view goes; onCreateView reads them again if the
		// view is rebuilt.
		clearData();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a MainActivity, otherwise this cast throws.
		mainActivity = (MainActivity)activity;
	}
	
	// タッチイベント（色変更）
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Pressing darkens the image with a translucent black filter; release or cancel restores
		// the tint colour.
		if(event.getAction() == MotionEvent.ACTION_DOWN){
			((ImageView)v).setColorFilter(Color.argb(100, 0, 0, 0));
		}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			((ImageView)v).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		// Returning false leaves the touch unconsumed, so the view's own click handling still
		// runs.
		return false;
	}

}
