/*
 * Shows a map screen for one viewCode. onCreateView scales the toolbar, legend and back button by
 * factor, reads the menu and legend plist files named in mainActivity.fileNames, and fills a
 * legend list with one icon and name per legend ID. initialize(hasAddress) then either shows
 * noMapLabel or adds InnerMapFragment as a child. That child builds the location client and, once
 * the map is ready, places one marker per address from the viewCode data file, plus refuge points
 * for "1/map". The static fields mainActivity, that and mapWrapperLayout let the nested fragment
 * reach the current instance, so onAttach and onCreateView must run before it is created. Location
 * fixes feed getDistance, which rewrites the distance field of a marker's tab-separated snippet;
 * getInfoContents splits that snippet into the info window labels.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.legacy.widget.Space;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * Serves as its own location-client callback, location listener, marker click listener and info
 * window adapter, so InnerMapFragment registers this instance, reached through that, for all of
 * them.
 */
public class MapDetailFragment extends Fragment implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener, GoogleMap.OnMarkerClickListener, GoogleMap.InfoWindowAdapter {

    /**
     * Set in onAttach and shared by every instance; onCreateView and the nested fragment read the
     * container size, fileNames, decodeFile and tintColor through it.
     */
    private static MainActivity mainActivity;
    /**
     * Points at the instance whose onCreateView ran last; the back button and InnerMapFragment
     * read and write this fragment's fields through it.
     */
    private static MapDetailFragment that;
    /**
     * Map container found in onCreateView; onMapReady initialises it with the map, and
     * getInfoContents hands it each inflated info window view.
     */
    private static MapWrapperLayout mapWrapperLayout;

    private int width;
    private int height;
    /**
     * Scale from a 320-pixel-wide design to the real container width; a 1080-pixel container gives
     * 3.375, so a 10-unit legend icon becomes 33 pixels.
     */
    private float factor;

    /**
     * Together with addressID, indexes the data file's outer list and that entry's addresses list;
     * onMapReady focuses the marker built at this (i, j) pair.
     */
    private int categoryID;
    private int addressID;
    /**
     * Maps resource keys such as "data:menu" or "image:..." to file names under the app files
     * directory.
     */
    private HashMap<String, String> fileNames;
    /**
     * Legend ID to Bitmap; key "0" holds the fallback icon that the legend list uses when an ID
     * has no entry.
     */
    private HashMap<String, Object> mapLegendImages;
    /**
     * Legend ID to display name, used as the prefix of each marker title.
     */
    private HashMap<String, String> mapLegendTypes;
    private FrameLayout legendView;
    /**
     * Stays null if the legend file could not be read, which toggleLegend checks before notifying.
     */
    private ArrayAdapter<Object> adapter;
    private TextView noMapLabel;

    /**
     * Static and read by InnerMapFragment.onMapReady to pick the data file, so the last created
     * instance's value is the one used.
     */
    private static String viewCode;

    private GoogleMap map;
    private GoogleApiClient mLocationClient;
    private LocationRequest mLocationRequest;
    /**
     * Latest fix. It is null until the last-known location or the first update arrives, and
     * onLocationChanged and the getLastLocation callback test it so the camera moves to a fix only
     * once.
     */
    private Location location;
    /**
     * Marker whose info window follows location updates: at first the (categoryID, addressID)
     * marker, later any titled marker the user taps.
     */
    private Marker focusedMarker;

    public MapDetailFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_detail, container, false);
        width = mainActivity.mainContainer.getWidth();
        height = mainActivity.mainContainer.getHeight();
        // Every layout size below is multiplied by factor, so layout values act as design units
        // for a 320-wide screen; a container that is not laid out yet has width 0 and makes every
        // scaled size 0.
        factor = width / 320.0f;

        // The arguments carry categoryID, addressID and viewCode; getInt returns 0 when a key is
        // absent.
        categoryID = this.getArguments().getInt("categoryID");
        addressID = this.getArguments().getInt("addressID");

        FrameLayout menuFrame = (FrameLayout) view.findViewById(R.id.toolbar);
        // Only the height is scaled; the toolbar keeps its layout width.
        menuFrame.setLayoutParams(new LinearLayout.LayoutParams(menuFrame.getLayoutParams().width, (int)(menuFrame.getLayoutParams().height * factor)));

        TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // getTextSize returns pixels, so setting pixels times factor scales the layout's text
        // size; the same pattern repeats for every label and button in this class.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLabel.getTextSize() * factor);

        noMapLabel = (TextView) view.findViewById(R.id.no_map_label);
        noMapLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, noMapLabel.getTextSize() * factor);

        legendView = (FrameLayout) view.findViewById(R.id.legend_view);

        ImageButton legendButton = (ImageButton) view.findViewById(R.id.legend_button);
        // The rebuilt params scale width, height and the right and bottom margins, and pin the
        // button to the bottom-right corner.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)(legendButton.getLayoutParams().width * factor), (int)(legendButton.getLayoutParams().height * factor));
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.setMargins(0, 0, (int)(((ViewGroup.MarginLayoutParams)legendButton.getLayoutParams()).rightMargin * factor), (int)(((ViewGroup.MarginLayoutParams)legendButton.getLayoutParams()).bottomMargin * factor));
        legendButton.setLayoutParams(params);
        // The legend button and the legend's close button flip the same visibility, so either one
        // can open or close the legend.
        legendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });

        Button legendCloseButton = (Button) view.findViewById(R.id.legend_close_button);
        params = new FrameLayout.LayoutParams((int)(legendCloseButton.getLayoutParams().width * factor), (int)(legendCloseButton.getLayoutParams().height * factor));
        params.gravity = Gravity.CENTER | Gravity.BOTTOM;
        params.setMargins(0, 0, 0, (int)(((ViewGroup.MarginLayoutParams)legendCloseButton.getLayoutParams()).bottomMargin * factor));
        legendCloseButton.setLayoutParams(params);
        legendCloseButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, legendCloseButton.getTextSize() * factor);
        legendCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLegend();
            }
        });

        mapWrapperLayout = (MapWrapperLayout) view.findViewById(R.id.map_container);

        fileNames = mainActivity.fileNames;
        viewCode = this.getArguments().getString("viewCode");

        // Reset before parsing, so a failed legend load leaves toggleLegend with nothing to
        // notify.
        adapter = null;

        // A FileNotFoundException or NullPointerException anywhere in this block skips the rest of
        // it, so the title, legend maps, legend list and legend button image can remain at their
        // previous or layout state.
        try {
            PlistParser p = new PlistParser();
            ArrayList<Object> data = (ArrayList<Object>) p.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:menu")));
            // Every menu entry whose code equals viewCode sets the title, so with duplicate codes
            // the last match wins.
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, Object> hash = (HashMap<String, Object>) data.get(i);
                if (((String) hash.get("code")).equals(viewCode)) {
                    titleLabel.setText((String) hash.get("name"));
                }
            }

            p = new PlistParser();
            // The legend file key is built from viewCode; viewCode "1/map" reads
            // "data:1/map_legend".
            data = (ArrayList<Object>) p.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + fileNames.get("data:" + viewCode + "_legend")));
            this.mapLegendImages = new HashMap<>();
            this.mapLegendTypes = new HashMap<>();

            // デフォルトのやつ
            this.mapLegendImages.put("0", mainActivity.decodeFile((fileNames.get("image:" + viewCode + "_point0") != null) ? "image:" + viewCode + "_point0" : "image:point0"));

            // Each legend row's icon is scaled to 10 design units square, and a viewCode-specific
            // image key is preferred over the shared image:point key; the fallback "0" icon above
            // is stored unscaled.
            for (int i = 0; i < data.size(); i++) {
                HashMap<String, Object> hash = (HashMap<String, Object>) data.get(i);
                String code = (String) hash.get("mapLegendID");
                if (fileNames.containsKey("image:" + viewCode + "_point" + code)) {
                    // viewCode専用のアイコンがある場合
                    this.mapLegendImages.put(code, Bitmap.createScaledBitmap(mainActivity.decodeFile("image:" + viewCode + "_point" + code), (int)(10 * factor), (int)(10 * factor), false));
                } else {
                    // 共通のアイコンを使う場合
                    this.mapLegendImages.put(code, Bitmap.createScaledBitmap(mainActivity.decodeFile("image:point" + code), (int)(10 * factor), (int)(10 * factor), false));
                }
                this.mapLegendTypes.put(code, (String) hash.get("name"));
            }

            FrameLayout legendBackgroundView = (FrameLayout) view.findViewById(R.id.legend_background_view);
            FrameLayout.LayoutParams lParams = (FrameLayout.LayoutParams) legendBackgroundView.getLayoutParams();
            // The margins are scaled in place on the existing params object before it is
            // reapplied.
            lParams.setMargins((int)(lParams.leftMargin * factor), (int)(lParams.topMargin * factor), (int)(lParams.rightMargin * factor), (int)(lParams.bottomMargin * factor));
            legendBackgroundView.setLayoutParams(lParams);

            ListView listView = (ListView) view.findViewById(R.id.legend_list_view);
            lParams = (FrameLayout.LayoutParams) listView.getLayoutParams();
            lParams.setMargins((int)(lParams.leftMargin * factor), (int)(lParams.topMargin * factor), (int)(lParams.rightMargin * factor), (int)(lParams.bottomMargin * factor));
            listView.setLayoutParams(lParams);
            // Resource id 0 is passed because getView inflates its own cells; the adapter is also
            // kept in the field so toggleLegend can refresh it.
            listView.setAdapter(adapter = new ArrayAdapter<Object>(mainActivity, 0, data) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Sizing and text scaling happen only when a cell is first inflated, so
                    // recycled cells are not scaled twice.
                    if (convertView == null) {
                        convertView = mainActivity.getLayoutInflater().inflate(R.layout.map_legend_cell, null);
                        convertView.setLayoutParams(new AbsListView.LayoutParams((int)(240 * factor), (int)(36 * factor)));
                        TextView typeLabel = (TextView) convertView.findViewById(R.id.type_label);
                        typeLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, typeLabel.getTextSize() * factor);
                    }

                    HashMap<String, Object> data = (HashMap<String, Object>)getItem(position);
                    ImageView iconView = (ImageView) convertView.findViewById(R.id.icon_view);
                    Bitmap bitmap;
                    String id = (String)data.get("mapLegendID");
                    // IDs above 100 look up a "-2" variant, so ID "105" looks for key "105-2"; a
                    // non-numeric ID makes Integer.parseInt throw NumberFormatException.
                    if(Integer.parseInt(id) > 100) {
                        id = id + "-2";
                    }
                    // When the possibly suffixed ID has no entry, the "0" icon is shown instead.
                    bitmap = (mapLegendImages.containsKey(id)) ? (Bitmap) mapLegendImages.get(id) : (Bitmap) mapLegendImages.get("0");
                    iconView.setImageBitmap(bitmap);

                    TextView label = (TextView) convertView.findViewById(R.id.type_label);
                    label.setText((String) data.get("name"));

                    return convertView;
                }

                @Override
                public boolean isEnabled(int position) {
                    return false;
                }
            });

            // Runs last in the try block, so any earlier failure leaves the button with its layout
            // image.
            legendButton.setImageBitmap(mainActivity.decodeFile("image:" + viewCode + "_legend"));
        } catch (FileNotFoundException e) {
        } catch (NullPointerException e) {
        }

        Button backButton = (Button) view.findViewById(R.id.back_button);

        // The right arrow is rotated 180 degrees to point left, then SRC_IN recolours its opaque
        // pixels with tintColor while keeping their alpha.
        Bitmap arrowBitmap = BitmapFactory.decodeResource(mainActivity.getResources(), R.drawable.right_arrow);
        Matrix matrix = new Matrix();
        matrix.postRotate(180);
        arrowBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
        Canvas c = new Canvas(arrowBitmap);
        c.drawColor(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        Drawable arrow = new BitmapDrawable(mainActivity.getResources(), arrowBitmap);
        // Bounds are one third of the bitmap size times factor, so a 60-pixel arrow at factor 3
        // draws 60 pixels wide.
        arrow.setBounds(0, 0, (int) (arrowBitmap.getWidth() * factor / 3), (int) (arrowBitmap.getHeight() * factor / 3));
        backButton.setCompoundDrawables(arrow, null, null, null);
        // The width is scaled and the height fills the toolbar.
        backButton.setLayoutParams(new FrameLayout.LayoutParams((int)(backButton.getLayoutParams().width * factor), FrameLayout.LayoutParams.FILL_PARENT));
        backButton.setPadding((int)(backButton.getPaddingLeft() * factor), 0, (int)(backButton.getPaddingRight() * factor), 0);
        backButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, backButton.getTextSize() * factor);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the instance stored in that, the one whose onCreateView ran last.
                mainActivity.removeModal(that);
            }
        });

        // Must be set before InnerMapFragment is created, since its onCreateView writes through
        // that.
        that = this;

        // map is cleared and noMapLabel hidden until initialize or onMapReady decides which of
        // them to show.
        map = null;
        noMapLabel.setVisibility(View.INVISIBLE);
        mainActivity.checkGooglePlayAvailability();

        return view;
    }

    /* InnerMapFragment子フラグメント */
    public void initialize(boolean hasAddress) {
        // Without an address only noMapLabel appears; otherwise an InnerMapFragment is added into
        // map_container and fills this fragment's map fields through that.
        if(!hasAddress) {
            noMapLabel.setVisibility(View.VISIBLE);
        } else {
            InnerMapFragment f = new InnerMapFragment();
            // commit schedules the transaction, so the child's onCreateView and onMapReady run
            // later on the main thread.
            getChildFragmentManager().beginTransaction().add(R.id.map_container, f).commit();
        }
    }

    /**
     * Nested map fragment that wires the map, the location client and the markers into the outer
     * instance held in that; it keeps no state of its own.
     */
    public static class InnerMapFragment extends SupportMapFragment implements OnMapReadyCallback {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            // Clearing the fix lets the first new location move the camera again.
            that.location = null;
            // onMapReady arrives later; the location client below is built now and connected in
            // onStart.
            this.getMapAsync(this);

            // Location request
            that.mLocationRequest = LocationRequest.create();
            // Asks for updates every 5 seconds, at most once a second, and only after at least 10
            // metres of movement.
            that.mLocationRequest.setInterval(5000);
            that.mLocationRequest.setFastestInterval(1000);
            that.mLocationRequest.setSmallestDisplacement(10);
            // The outer fragment receives the connection callbacks, the failures and, once
            // connected, the location updates.
            that.mLocationClient = new GoogleApiClient.Builder(mainActivity)
                    .addConnectionCallbacks(that)
                    .addOnConnectionFailedListener(that)
                    .addApi(LocationServices.API)
                    .build();

            return view;
        }

        @Override
        public void onMapReady(GoogleMap googleMap) {
            that.map = googleMap;
            if (that.map != null) {
                // The location client may have connected before the map arrived.
                if (that.mLocationClient != null && that.mLocationClient.isConnected()) that.map.setMyLocationEnabled(true);
                // mapWrapperLayout gets the map and 10 design units in pixels before any info
                // window is built, because getInfoContents passes views to it.
                mapWrapperLayout.init(that.map,(int)(10 * that.factor));
                that.map.getUiSettings().setZoomControlsEnabled(false);
                // Zoom 18 is set first; the moveCamera calls further down change only the centre.
                that.map.moveCamera(CameraUpdateFactory.zoomTo(18.0f));
                that.focusedMarker = null;
                try {
                    PlistParser p = new PlistParser();
                    // Marker data comes from "data:" plus viewCode: a list of entries, each
                    // holding an addresses list whose items have lat, lng, name, address, comment,
                    // an optional url and mapLegendID.
                    ArrayList<Object> data = (ArrayList<Object>) p.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + that.fileNames.get("data:" + viewCode)));
                    for (int i = 0; i < data.size(); i++) {
                        HashMap<String, Object> thisData = (HashMap<String, Object>) data.get(i);
                        ArrayList<Object> addresses = (ArrayList<Object>) thisData.get("addresses");
                        for (int j = 0; j < addresses.size(); j++) {
                            HashMap<String, Object> geo = (HashMap<String, Object>) addresses.get(j);
                            // The snippet packs six tab-separated fields: label, distance
                            // placeholder "?", address, comment, url or empty, and a trailing
                            // space. updateInfoWindow replaces index 1 and getInfoContents reads 0
                            // to 4. The trailing " " keeps split from dropping an empty url field.
                            LatLng pos = new LatLng(Float.parseFloat((String) geo.get("lat")), Float.parseFloat((String) geo.get("lng")));
                            // 距離は"?"にしておき、後でupdateInfoWindowで書き換える
                            Marker m = that.map.addMarker(new MarkerOptions()
                                    .position(pos)
                                    .anchor(0.5f, 0.5f)
                                    .infoWindowAnchor(0.5f, 0.5f)
                                    .title(that.mapLegendTypes.get(geo.get("mapLegendID")) + "：" + geo.get("name"))
                                    .snippet(getString(R.string.直線距離) + "\t" + "?" + "\t" + geo.get("address") + "\t" + geo.get("comment") + "\t" + (geo.get("url") != null ? geo.get("url") : "") + "\t ")
                                    .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) that.mapLegendImages.get(geo.get("mapLegendID")))));
                            // The marker is chosen by its position in both lists, so reordering
                            // the data file changes which marker is focused.
                            if (i == that.categoryID && j == that.addressID)
                                that.focusedMarker = m;
                        }
                    }

                    // Only viewCode "1/map" adds points from the "data:1/refuge" file, which is a
                    // flat list rather than entries with addresses.
                    if (viewCode.equals("1/map")) {
                        // 避難場所
                        p = new PlistParser();
                        data = (ArrayList<Object>) p.parse(new FileInputStream(mainActivity.getFilesDir() + "/" + that.fileNames.get("data:1/refuge")));
                        for (int i = 0; i < data.size(); i++) {
                            HashMap<String, Object> thisData = (HashMap<String, Object>) data.get(i);
                            LatLng pos = new LatLng(Float.parseFloat((String) thisData.get("lat")), Float.parseFloat((String) thisData.get("lng")));
                            String code = (String) thisData.get("mapLegendID");
                            // A point without a name gets no title or snippet, so onMarkerClick
                            // and getInfoContents ignore it.
                            if (thisData.get("name") == null || ((String) thisData.get("name")).equals("")) {
                                // 名前のない地点は情報ウィンドウなしのマーカーのみ
                                that.map.addMarker(new MarkerOptions().position(pos)
                                        .anchor(0.5f, 0.5f)
                                        .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) that.mapLegendImages.get(code))));
                            } else {
                                // Refuge snippets leave the url field empty, and the trailing
                                // space again keeps that empty field after split.
                                that.map.addMarker(new MarkerOptions()
                                        .position(pos)
                                        .anchor(0.5f, 0.5f)
                                        .infoWindowAnchor(0.5f, 0.5f)
                                        .title(that.mapLegendTypes.get(thisData.get("mapLegendID")) + "：" + thisData.get("name"))
                                        .snippet(getString(R.string.直線距離) + "\t" + "?" + "\t" + thisData.get("address") + "\t" + thisData.get("comment") + "\t" + "\t ")
                                        .icon(BitmapDescriptorFactory.fromBitmap((Bitmap) that.mapLegendImages.get(code))));
                            }
                        }
                    }
                } catch (FileNotFoundException e) {
                } catch (NullPointerException e) {
                }
                // Set after the markers exist; getInfoWindow returns null, so getInfoContents
                // supplies only the contents inside the map's default frame.
                that.map.setInfoWindowAdapter(that);
                // With a focused marker the camera centres on it; otherwise on a fix that came
                // before the map, else on a fixed default position until a location fix may move it.
                if (that.focusedMarker != null) {
                    that.map.moveCamera(CameraUpdateFactory.newLatLng(that.focusedMarker.getPosition()));
                    that.focusedMarker.showInfoWindow();
                } else if (that.location != null) {
                    that.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(that.location.getLatitude(), that.location.getLongitude())));
                } else {
                    that.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(35.354059, 136.2698493)));
                }
                // Registered last, so taps go through onMarkerClick only once markers and the
                // adapter are in place.
                that.map.setOnMarkerClickListener(that);
            } else {
                that.noMapLabel.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onStart() {
            super.onStart();
            if(that.mLocationClient != null) {
                // On Android 6 and later both the fine and the coarse permission must be granted
                // before connecting; otherwise the outer fragment asks with request code 1 and
                // onRequestPermissionsResult connects.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
                    that.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                } else {
                    that.mLocationClient.connect();
                }
            }
        }

        @Override
        public void onStop() {
            if(that.mLocationClient != null) {
                // Removing updates needs a connected client, so it is skipped when the connection
                // never completed.
                if(that.mLocationClient.isConnected())
                    LocationServices.FusedLocationApi.removeLocationUpdates(that.mLocationClient, that);
                that.mLocationClient.disconnect();
            }
            super.onStop();
        }
    }

    private void toggleLegend() {
        // Any state other than INVISIBLE, including GONE, becomes INVISIBLE.
        legendView.setVisibility(legendView.getVisibility() == FrameLayout.INVISIBLE? FrameLayout.VISIBLE : FrameLayout.INVISIBLE);
        if(adapter != null) adapter.notifyDataSetChanged();
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Open and close transitions slide in matching directions; any other transit falls through
        // to the default.
        if(transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN) {
            if(enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_right);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_left);
            }
        } else if(transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE) {
            if(enter) {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_left);
            } else {
                return AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_right);
            }
        }

        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException for any activity that is not a MainActivity; the
        // static field is shared with the nested fragment.
        mainActivity = (MainActivity)activity;
    }

    /* ロケーションサービス関係 */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // With a resolution, the activity starts it with request code 9000; without one, a dialog
        // appears whose only button just dismisses it.
        if(connectionResult.hasResolution()) {
            // 解決用の画面を起動
            try {
                int requestCode = 9000;
                connectionResult.startResolutionForResult(mainActivity, requestCode);
            } catch (IntentSender.SendIntentException e2) {
            }
        } else {
            // Both the dialog title and the button text come from string resources.
            new AlertDialog.Builder(mainActivity).setTitle(getString(R.string.位置情報取得に失敗しました)).setPositiveButton(getString(R.string.位置情報サービスをオフにしている場合), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // The same permission test as InnerMapFragment.onStart, inverted; without both permissions
        // nothing is requested here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || (ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            // Until onMapReady delivers the map, fixes are only kept and the map is set up there.
            if (map != null) map.setMyLocationEnabled(true);
            FusedLocationProviderClient fusedLocationClient = LocationServices.getFusedLocationProviderClient(mainActivity);
            // The last known location can arrive before or after onLocationChanged. It moves the
            // camera only while no fix is stored, and it always overwrites location, even with
            // null or an older fix.
            fusedLocationClient.getLastLocation().addOnSuccessListener(mainActivity, new OnSuccessListener<Location>() {
                @Override
                public void onSuccess(Location location) {
                    // The result can be null, in which case the camera is left alone but location
                    // is still set to null.
                    if ((MapDetailFragment.this.map != null) && (MapDetailFragment.this.focusedMarker == null) && (MapDetailFragment.this.location == null) && (location != null)) {
                        MapDetailFragment.this.map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
                    }
                    MapDetailFragment.this.location = location;
                    // A focused marker gets its distance refreshed and its window shown even if
                    // the window was hidden, whereas onLocationChanged refreshes only a window
                    // that is showing.
                    if(MapDetailFragment.this.focusedMarker != null) {
                        updateInfoWindow(MapDetailFragment.this.focusedMarker);
                        MapDetailFragment.this.focusedMarker.showInfoWindow();
                    }
                }
            });
            // onLocationChanged()が呼ばれ続ける
            LocationServices.FusedLocationApi.requestLocationUpdates(mLocationClient, mLocationRequest, this);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 matches the request in InnerMapFragment.onStart; only grantResults[0],
        // fine location in that request's order, decides whether to connect.
        switch(requestCode){
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mLocationClient.connect();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        // Moves the camera on the first fix only, and only when no marker is focused and the map
        // has arrived.
        if ((map != null) && (this.focusedMarker == null) && (this.location == null)) {
            map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(location.getLatitude(), location.getLongitude())));
        }
        this.location = location;
        // A hidden window is not reopened by a plain location update.
        if(this.focusedMarker != null && this.focusedMarker.isInfoWindowShown()) {
            updateInfoWindow(this.focusedMarker);
            this.focusedMarker.showInfoWindow();
        }
    }

    private void updateInfoWindow(Marker m) {
        // Splitting on tabs and joining back keeps every field except index 1. The six fields
        // label, "?", address, comment, "", " " come back with only the second changed, because
        // the trailing " " keeps the empty url from being dropped.
        String[] fields = m.getSnippet().split("\t");
        fields[1] = getDistance(m.getPosition());
        StringBuffer sb = new StringBuffer();
        for(String s: fields) {
            if(sb.length() > 0) {
                sb.append("\t");
            }
            sb.append(s);
        }
        m.setSnippet(sb.toString());
    }

    /**
     * Returns "?" without a fix. Over 1000 m it rounds to 100 m and shows kilometres with one
     * decimal: 1234 m gives round(12.34) = 12, then 12 / 10 = 1.2km. Otherwise it rounds to 10 m:
     * 347 m gives round(34.7) = 35, then 35 × 10 = 350m. Exactly 1000 m falls in the metre branch,
     * and both results start with the R.string.約 text.
     */
    private String getDistance(LatLng target) {
        if(this.location == null) return "?";
        // The provider string plays no part in distanceTo, which uses only the coordinates.
        Location location2 = new Location("A");
        location2.setLatitude(target.latitude);
        location2.setLongitude(target.longitude);
        double dist = this.location.distanceTo(location2);
        if(dist > 1000) {
            return String.format(getString(R.string.約) + "%.1fkm", (Math.round(dist / 100) / 10f));
        } else {
            return String.format(getString(R.string.約) + "%dm", (Math.round(dist / 10) * 10));
        }
    }

	/* OnMarkerClickListener*/
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.e("hoge", "infoWindow:" + marker.isInfoWindowShown());
        // Untitled markers, such as nameless refuge points, never become focused.
        if (marker.getTitle() != null && !marker.getTitle().equals("")) {
            this.focusedMarker = marker;
            updateInfoWindow(this.focusedMarker);
        }
        // Returning false lets the map run its default click handling, which centres on the marker
        // and opens its info window through getInfoContents.
        return false;
    }

	/* InfoWindowAdapter */
    @Override
    public View getInfoContents(final Marker marker) {
        // Untitled markers get no custom contents.
        if (marker.getTitle() == null || marker.getTitle().equals(""))
            return null;

        String[] snippet = marker.getSnippet().split("\t");
        // A fresh view is inflated on every call, and each sized element is scaled by factor like
        // the fragment's own views.
        View copy = LayoutInflater.from(mainActivity).inflate(R.layout.info_window, null);
        FrameLayout calloutContainer = (FrameLayout) copy.findViewById(R.id.callout_container);
        ViewGroup.LayoutParams params = calloutContainer.getLayoutParams();
        calloutContainer.setLayoutParams(new FrameLayout.LayoutParams((int)(params.width * factor), ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout calloutView = (LinearLayout) copy.findViewById(R.id.callout_view);
        LinearLayout.LayoutParams params2 = ((LinearLayout.LayoutParams) calloutView.getLayoutParams());
        calloutView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(params2.height * factor)));
        TextView name = (TextView) copy.findViewById(R.id.name_label);
        name.setTextSize(TypedValue.COMPLEX_UNIT_PX, name.getTextSize() * factor);
        TextView address = (TextView) copy.findViewById(R.id.address_label);
        address.setTextSize(TypedValue.COMPLEX_UNIT_PX, address.getTextSize() * factor);
        TextView types = (TextView) copy.findViewById(R.id.types_label);
        types.setTextSize(TypedValue.COMPLEX_UNIT_PX, types.getTextSize() * factor);
        TextView route = (TextView) copy.findViewById(R.id.route_label);
        route.setTextSize(TypedValue.COMPLEX_UNIT_PX, route.getTextSize() * factor);
        Button routeButton = (Button) copy.findViewById(R.id.route_button);
        routeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, routeButton.getTextSize() * factor);
        TextView web = (TextView) copy.findViewById(R.id.web_label);
        web.setTextSize(TypedValue.COMPLEX_UNIT_PX, web.getTextSize() * factor);
        TextView distance = (TextView) copy.findViewById(R.id.distance_label);
        distance.setTextSize(TypedValue.COMPLEX_UNIT_PX, distance.getTextSize() * factor);
        Button closeButton = (Button) copy.findViewById(R.id.close_button);
        closeButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, closeButton.getTextSize() * factor);
        params2 = (LinearLayout.LayoutParams) closeButton.getLayoutParams();
        closeButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(params2.height * factor)));
        closeButton.setPadding((int)(closeButton.getPaddingLeft() * factor), (int)(closeButton.getPaddingTop() * factor), (int)(closeButton.getPaddingRight() * factor), (int)(closeButton.getPaddingBottom() * factor));
        TextView triangle = (TextView) copy.findViewById(R.id.triangle_label);
        FrameLayout.LayoutParams params3 = (FrameLayout.LayoutParams) triangle.getLayoutParams();
        params3.gravity = Gravity.CENTER | Gravity.BOTTOM;
        params3.setMargins(0, 0, 0, (int)(params3.bottomMargin * factor));
        triangle.setTextSize(TypedValue.COMPLEX_UNIT_PX, triangle.getTextSize() * factor);
        Space spacer = (Space) copy.findViewById(R.id.callout_spacer);
        params2 = (LinearLayout.LayoutParams) spacer.getLayoutParams();
        spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int)(params2.height * factor)));

        // The snippet must have at least five fields: 0 and 1 go to the distance label on two
        // lines, 2 to address, 3 (the comment) to types_label and 4 to the web label.
        distance.setText(snippet[0] + "\n" + snippet[1]);
        name.setText(marker.getTitle());
        address.setText(snippet[2]);
        types.setText(snippet[3]);

        // An empty url hides the web label; otherwise web, email and phone links in it are made
        // tappable.
        if(snippet[4].equals("")) {
            web.setVisibility(View.GONE);
        } else {
            web.setVisibility(View.VISIBLE);
            web.setText(snippet[4]);
            Linkify.addLinks(web, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        }

        // The route button's touch listener receives the two drawables passed here; on a confirmed
        // click it opens a view intent for a maps URL with the marker's coordinates as daddr.
        OnInfoWindowElemTouchListener btn = new OnInfoWindowElemTouchListener(routeButton, getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_normal), getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_focused)) {
            @Override
            protected void onClickConfirmed(View v, Marker clickedMarker) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + marker.getPosition().latitude + "," + marker.getPosition().longitude + "&dirflg=d"));
                MapDetailFragment.this.startActivity(intent);
            }
        };
        routeButton.setOnTouchListener(btn);

        // The close button hides this marker's window; both listeners capture the final parameter
        // marker rather than clickedMarker.
        OnInfoWindowElemTouchListener clsBtn = new OnInfoWindowElemTouchListener(closeButton, getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_normal), getResources().getDrawable(R.drawable.common_google_signin_btn_icon_light_focused)) {
            @Override
            protected void onClickConfirmed(View v, Marker clickedMarker) {
                marker.hideInfoWindow();
            }
        };
        closeButton.setOnTouchListener(clsBtn);

        // The view is passed with its marker to mapWrapperLayout before it is returned to the map.
        mapWrapperLayout.setMarkerWithInfoWindow(marker, copy);
        return copy;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Null keeps the map's default window frame around the view from getInfoContents.
        return null;
    }
}
