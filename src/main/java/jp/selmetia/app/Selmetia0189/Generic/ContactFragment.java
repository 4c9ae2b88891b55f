/*
 * Shows a scrollable contact directory for one menu section, read from plist files in app storage
 * whose names come from the activity's file-name map. onCreateView picks the section either from
 * fragment arguments, when pushed on top of another screen with a back button, or from the
 * activity's current viewCode, as a top-level screen with a menu button. It then sets the title
 * from the menu plist, flattens the section's categories and their entries into one list of rows,
 * and scrolls to the row named by the anchor arguments. Every size is scaled by the container
 * width over 320. A shared locked flag, set by setLock and cleared half a second later, drops
 * repeated taps on the menu and back buttons; onAttach must run first because it supplies
 * mainActivity.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * Implements OnTouchListener only to darken the menu icon while it is pressed.
 */
public class ContactFragment extends Fragment implements View.OnTouchListener {
    /**
     * Key of the section shown: it is matched against "code" in the menu plist and forms the data
     * file key "data:" + viewCode.
     */
    private String viewCode;
    private MainActivity mainActivity;
    private int width;
    private int height;
    /**
     * Container width divided by 320, so layout pixel values act as if designed for a
     * 320-pixel-wide screen; a 720-pixel container gives 2.25, turning a 44-pixel toolbar into 99
     * pixels.
     */
    private float factor;
    /**
     * Maps keys such as "data:menu" to file names under the app's files directory.
     */
    private HashMap<String, String> fileNames;
    /**
     * True for 500 ms after setLock; while set, the menu and back buttons ignore clicks.
     */
    private boolean locked = false;private int anchor = 0;//遷移元のカテゴリーのID
    private int subAnchor = 0;//遷移元の連絡先のID
    private int indexNumber = 0;//遷移元のカテゴリにいる場合の連絡先の位置

    /**
     * Reads mainActivity and its container size, so onAttach must already have run and the
     * container must be laid out; a width of 0 would make factor 0 and collapse every scaled size.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_contact, container, false);

        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();

        factor = width / 320F;

        //タイトルラベル
        final TextView titleLabel = (TextView)view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so the size is set back with COMPLEX_UNIT_PX to avoid
        // converting it a second time.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        //ツールバー
        final FrameLayout toolbar = (FrameLayout)view.findViewById(R.id.toolbar);
        // Only the height is scaled; the width keeps its layout value.
        toolbar.setLayoutParams(new LinearLayout.LayoutParams(toolbar.getLayoutParams().width,  (int)(toolbar.getLayoutParams().height * factor)));

        //メニューボタン
        final ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu_button);
        menuButton.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        menuButton.setLayoutParams(new FrameLayout.LayoutParams( (int) (menuButton.getLayoutParams().width * factor),  ViewGroup.LayoutParams.MATCH_PARENT));
        menuButton.setPadding( (int)(menuButton.getPaddingLeft() * factor), 0,  (int)(menuButton.getPaddingRight() * factor), 0);
        menuButton.setOnTouchListener(this);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Locking before showMenu makes a second tap within 500 ms do nothing.
                if (locked) return;
                setLock();
                mainActivity.showMenu();
            }
        });

        Button backButton = (Button)view.findViewById(R.id.back_button);

        // Builds a left-pointing back arrow by rotating the right_arrow bitmap 180 degrees.
        Bitmap bitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180f);
        Bitmap flippedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        Canvas canvas = new  Canvas(flippedBitmap);
        // SRC_IN paints the tint only where the arrow is opaque, keeping its shape.
        canvas.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable arrow = new BitmapDrawable(mainActivity.getResources(), flippedBitmap);
        // Draws the arrow at a third of the bitmap size times factor; a 60-pixel bitmap at factor
        // 2 becomes 40 pixels.
        arrow.setBounds(0, 0,  (int)(flippedBitmap.getWidth() * factor / 3),  (int)(flippedBitmap.getHeight() * factor / 3));
        // setCompoundDrawables uses the drawable's own bounds, which is why setBounds has to come
        // first.
        backButton.setCompoundDrawables(arrow, null, null, null);

        backButton.setLayoutParams(new FrameLayout.LayoutParams( (int) (backButton.getLayoutParams().width * factor),  ViewGroup.LayoutParams.MATCH_PARENT));
        backButton.setPadding( (int)(backButton.getPaddingLeft() * factor), 0,  (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if (locked) return;
                setLock();
                mainActivity.removeModal(ContactFragment.this);
            }
        });

        fileNames = mainActivity.fileNames;

        // The "pushed" flag marks a screen opened from another screen; anchor and subAnchor
        // default to 0 when absent.
        if (getArguments() != null && getArguments().getBoolean("pushed", false)) {
            viewCode = getArguments().getString("viewCode");
            menuButton.setVisibility(View.INVISIBLE);
            anchor = getArguments().getInt("anchor", 0);
            subAnchor = getArguments().getInt("subAnchor", 0);
        } else {
            // As a top-level screen anchor and subAnchor stay 0, so the list starts at whichever
            // row matches category ID 0, or at the top.
            viewCode = mainActivity.viewCode;
            backButton.setVisibility(View.INVISIBLE);
        }

        try{
            PlistParser parser = new PlistParser();
            // The menu plist is a list of dictionaries; each match of "code" overwrites the title,
            // so the last matching entry wins, and with no match the layout's text stays.
            InputStream is = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu"));
            ArrayList<HashMap<String, String>> menuList = (ArrayList<HashMap<String, String>>) parser.parse(is);
            for (int i = 0;i < menuList.size(); i++) {
                if (menuList.get(i).get("code").equals(viewCode)) {
                    titleLabel.setText(menuList.get(i).get("name"));
                }
            }

            parser = new PlistParser();
            is = new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode));
            // Each category carries "category", a numeric string "categoryID", and a list under
            // "contacts" or "addresses".
            ArrayList<HashMap<String, Object>> categories = (ArrayList<HashMap<String, Object>>) parser.parse(is);
            ArrayList<HashMap<String, Object>> rows = new ArrayList<>();
            for (int i = 0;i < categories.size(); i++){
                HashMap<String, Object> item = new HashMap<>();
                item.put("name", categories.get(i).get("category"));
                // The "isCategory" marker makes getView choose the separator layout; entries never
                // carry this key.
                item.put("isCategory", "1");
                rows.add(item);
                if (Integer.parseInt((String)categories.get(i).get("categoryID")) == anchor) {
                    // Example: category 1 with two entries, then category 2; with anchor 2 the
                    // rows are header 0, entries 1 and 2, header 3, so indexNumber becomes 3.
                    indexNumber = rows.size() - 1;
                }
                {
                    // Entries are read from "contacts" first and from "addresses" only when
                    // "contacts" is absent; with neither key, entries stays null and the loop
                    // throws NullPointerException.
                    ArrayList<HashMap<String, String>> entries = null;
                    if(categories.get(i).get("contacts") != null)
                        entries = (ArrayList<HashMap<String, String>>) categories.get(i).get("contacts");
                    else if(categories.get(i).get("addresses") != null){
                        entries = (ArrayList<HashMap<String, String>>) categories.get(i).get("addresses");
                    }
                    for (int j = 0;j < entries.size(); j++){
                        // Entries are added as they are, so rows interleaves headers and entries
                        // in display order.
                        rows.add((HashMap) entries.get(j));
                        // A later entry match overwrites the header index, so an entry whose
                        // addressID equals subAnchor wins; in the example above, the second entry
                        // of category 2 would give 5.
                        if (Integer.parseInt((String)categories.get(i).get("categoryID")) == anchor &&
                                Integer.parseInt(entries.get(j).get("addressID")) == subAnchor) {
                            indexNumber = rows.size() - 1;
                        }
                    }
                }
            }

            final ListView listView = (ListView) view.findViewById(R.id.contact_list_view);
            // The resource ID 0 is never used because getView inflates its own layouts.
            listView.setAdapter(new ArrayAdapter<Object>(mainActivity, 0, (ArrayList) rows) {
                @Override
                public boolean isEnabled (int position){
                    // Every row is disabled, so rows cannot be selected or clicked, while the
                    // address button inside a cell still takes clicks.
                    return false;
                }

                public View getView(int position, View convertView, ViewGroup parent) {

                    HashMap<String, String> _item = (HashMap<String, String>)getItem(position);

                    int viewId;
                    // Rows without the isCategory key are contacts; headers use the separator
                    // layout.
                    if(_item.get("isCategory") == null)
                        viewId = R.layout.contact_cell;
                    else
                        viewId = R.layout.separator;

                    View view;
                    // Scaling runs only on freshly inflated views, so a reused view is not scaled
                    // again.
                    if(convertView != null && convertView.getId() == viewId)
                        view = convertView;
                    else {
                        // With a null parent the root's layout attributes are not applied, which
                        // is why separators get explicit list layout params.
                        view = mainActivity.getLayoutInflater().inflate(viewId, null);

                        TextView textLabel = (TextView)view.findViewById(R.id.text_label);
                        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textLabel.getTextSize() * factor);
                        // Contact cells get each label's top and bottom margins scaled and side
                        // margins set to 0; separators instead get a fixed 320 by 20 base size,
                        // 640 by 40 at factor 2.
                        if (viewId == R.layout.contact_cell) {
                            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) textLabel.getLayoutParams();
                            layoutParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) textLabel.getLayoutParams()).topMargin * factor),
                                    0, (int) (((ViewGroup.MarginLayoutParams) textLabel.getLayoutParams()).bottomMargin * factor));
                            textLabel.setLayoutParams(layoutParams);

                            final TextView telLabel = (TextView) view.findViewById(R.id.tel_label);
                            telLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, telLabel.getTextSize() * factor);
                            layoutParams = (LinearLayout.LayoutParams) telLabel.getLayoutParams();
                            layoutParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) telLabel.getLayoutParams()).topMargin * factor), 0,
                                    (int) (((ViewGroup.MarginLayoutParams) telLabel.getLayoutParams()).bottomMargin * factor));
                            telLabel.setLayoutParams(layoutParams);

                            final TextView faxLabel = (TextView) view.findViewById(R.id.fax_label);
                            faxLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, faxLabel.getTextSize() * factor);
                            layoutParams = (LinearLayout.LayoutParams) faxLabel.getLayoutParams();
                            layoutParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) faxLabel.getLayoutParams()).topMargin * factor), 0,
                                    (int) (((ViewGroup.MarginLayoutParams) faxLabel.getLayoutParams()).bottomMargin * factor));
                            faxLabel.setLayoutParams(layoutParams);

                            final TextView mailLabel = (TextView) view.findViewById(R.id.mail_label);
                            mailLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, mailLabel.getTextSize() * factor);
                            layoutParams = (LinearLayout.LayoutParams) mailLabel.getLayoutParams();
                            layoutParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) mailLabel.getLayoutParams()).topMargin * factor), 0,
                                    (int) (((ViewGroup.MarginLayoutParams) mailLabel.getLayoutParams()).bottomMargin * factor));
                            mailLabel.setLayoutParams(layoutParams);

                            final TextView urlLabel = (TextView) view.findViewById(R.id.url_label);
                            urlLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, urlLabel.getTextSize() * factor);
                            layoutParams = (LinearLayout.LayoutParams) urlLabel.getLayoutParams();
                            layoutParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) urlLabel.getLayoutParams()).topMargin * factor), 0,
                                    (int) (((ViewGroup.MarginLayoutParams) urlLabel.getLayoutParams()).bottomMargin * factor));
                            urlLabel.setLayoutParams(layoutParams);

                            final TextView commentLabel = (TextView) view.findViewById(R.id.comment_label);
                            commentLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, commentLabel.getTextSize() * factor);
                            layoutParams = (LinearLayout.LayoutParams) commentLabel.getLayoutParams();
                            layoutParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) commentLabel.getLayoutParams()).topMargin * factor), 0,
                                    (int) (((ViewGroup.MarginLayoutParams) commentLabel.getLayoutParams()).bottomMargin * factor));
                            commentLabel.setLayoutParams(layoutParams);

                            final Button addressButton = (Button)view.findViewById(R.id.address_button);
                            addressButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, addressButton.getTextSize() * factor);
                            layoutParams = (LinearLayout.LayoutParams)addressButton.getLayoutParams();
                            layoutParams.setMargins(0, (int) (((ViewGroup.MarginLayoutParams) addressButton.getLayoutParams()).topMargin * factor), 0,
                                    (int) (((ViewGroup.MarginLayoutParams) addressButton.getLayoutParams()).bottomMargin * factor));
                            addressButton.setLayoutParams(layoutParams);
                        }
                        else
                            view.setLayoutParams(new AbsListView.LayoutParams( (int)(320 * factor),  (int)(20 * factor)));
                    }

                    // Runs for new and reused views alike, so text, visibility and listeners are
                    // set on every bind.
                    TextView textLabel = (TextView) view.findViewById(R.id.text_label);
                    textLabel.setText(_item.get("name"));
                    if (viewId == R.layout.contact_cell){
                        ((LinearLayout) view.findViewById(R.id.cell)).setPadding(0,  (int)(8 * factor), 0,  (int)(8 * factor));
                        final Button addressButton = (Button)view.findViewById(R.id.address_button);
                        final TextView telLabel = (TextView) view.findViewById(R.id.tel_label);
                        final TextView faxLabel = (TextView) view.findViewById(R.id.fax_label);
                        final TextView mailLabel = (TextView) view.findViewById(R.id.mail_label);
                        final TextView urlLabel = (TextView) view.findViewById(R.id.url_label);
                        final TextView commentLabel = (TextView) view.findViewById(R.id.comment_label);

                        telLabel.setText("TEL:" + _item.get("tel"));
                        faxLabel.setText("FAX:" + _item.get("fax"));
                        // Mail is the one field whose absence is handled here: it shows as "Mail:"
                        // and is hidden below.
                        mailLabel.setText("Mail:" + (_item.get("mail")!=null?_item.get("mail"):""));
                        urlLabel.setText("Web:" + _item.get("url"));
                        // Phone and web links are added only when "ad" is missing or "1"; the mail
                        // link is added regardless.
                        if (_item.get("ad") == null || _item.get("ad").equals("1")) {
                            Linkify.addLinks(telLabel, Linkify.PHONE_NUMBERS);
                            telLabel.setLinkTextColor(getResources().getColor(R.color.tint));
                            Linkify.addLinks(urlLabel, Linkify.WEB_URLS);
                            urlLabel.setLinkTextColor(getResources().getColor(R.color.tint));
                        }
                        commentLabel.setText(_item.get("comment"));
                        Linkify.addLinks(mailLabel, Linkify.EMAIL_ADDRESSES);
                        mailLabel.setLinkTextColor(getResources().getColor(R.color.tint));

                        // Fields with an empty string are set GONE so the cell shrinks; visibility
                        // is reset on each bind because views are reused.
                        addressButton.setVisibility(_item.get("address").equals("") ? View.GONE : View.VISIBLE);
                        telLabel.setVisibility(_item.get("tel").equals("") ? View.GONE : View.VISIBLE);
                        faxLabel.setVisibility(_item.get("fax").equals("") ? View.GONE : View.VISIBLE);
                        mailLabel.setVisibility(_item.get("mail") == null || _item.get("mail").equals("") ? View.GONE : View.VISIBLE);
                        urlLabel.setVisibility(_item.get("url").equals("") ? View.GONE : View.VISIBLE);
                        commentLabel.setVisibility(_item.get("comment").equals("") ? View.GONE : View.VISIBLE);

                        addressButton.setText(_item.get("address"));
                        addressButton.setPaintFlags(addressButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

                        // Copied into final locals so the click listener keeps this row's values.
                        final String name = _item.get("name");
                        final String lat = _item.get("lat");
                        final String lng = _item.get("lng");
                        addressButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                String addr = "(" + Uri.encode(name) + ")";
                                // Builds a geo URI with 0,0 as the map centre and the coordinates
                                // plus the encoded name in parentheses as the query; a missing lat
                                // or lng shows up as "null".
                                String strUri = "geo:0,0?q=" + lat + "," + lng + addr;
                                intent.setData(Uri.parse(strUri));
                                startActivity(intent);
                            }
                        });
                        // Set on each bind so a reused cell's button is always enabled and tinted.
                        addressButton.setEnabled(true);
                        addressButton.setTextColor(getResources().getColor(R.color.tint));
                    }
                    return view;
                }
            });

            // Scrolls the anchored row to the top; with no match it stays at row 0.
            listView.setSelection(indexNumber);

            // The menu icon is replaced by a bitmap decoded from app files, which happens only
            // when the data above loaded without exception.
            menuButton.setImageBitmap(mainActivity.decodeFile("icon:menu@2x"));
        }
        catch (FileNotFoundException | NullPointerException e) {}
        // Outside the try, so top-level screens notify the activity even when loading stopped
        // early.
        if ( getArguments() == null || !getArguments().getBoolean("pushed", false)) {
            mainActivity.onFragmentChanged();
        }
        return view;
    }

    /**
     * Chooses slide directions by transition: opening slides in from the right and out to the
     * left, closing reverses this, and other transitions use the default.
     */
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            // 新しい画面に変わるときのアニメ
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                // 古い画面が消えるときのアニメ
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            // 前の画面に戻るときのアニメ
            if (enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                // 閉じる画面が消えるときのアニメ
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    // タッチイベントの制御
    private void setLock() {
        // Both button listeners return early while locked, so at most one reset is pending at a
        // time.
        locked = true;
        // A Handler made without a Looper uses the calling thread's, so the reset runs on the UI
        // thread 500 ms later.
        Handler handler = new Handler();
        Runnable r = new Runnable() {
            public void run() {
                locked = false;
            }
        };
        handler.postDelayed(r, 500);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails with ClassCastException if the host activity is not MainActivity.
        mainActivity = (MainActivity)activity;
    }

    /**
     * Only the menu button registers this listener, so the view passed in is an ImageButton and
     * the ImageView cast holds.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // A press darkens the icon, a release or cancel restores the tint; returning false lets
        // the click listener still run.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            ((ImageView) view).setColorFilter(Color.argb(100, 0, 0, 0));
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            ((ImageView) view).setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        return false;
    }
}
