/*
 * Runs the whole app in one activity. At launch it downloads a remote file list and fetches every
 * listed data file whose serial changed into internal storage. It records serials in files.plist
 * and the list in list_plus.plist, then shows either the top screen or area selection. After that,
 * a navigation code is split by a trailing-segment regex. The result picks a fragment for the main
 * container (changeMainFragment) or for the modal container (pushMainFragment). A side menu slides
 * in and out by moving the main and menu containers. The locked and locked2 flags block input
 * during animations and reloads. fileNames maps data codes to stored file names for every screen.
 */
package jp.selmetia.app.Selmetia0189;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.selmetia.app.Selmetia0189.Config.ConfigAreaFragment;
import jp.selmetia.app.Selmetia0189.Config.ConfigAreaSelectFragment;
import jp.selmetia.app.Selmetia0189.Garbage.ConfigAlertTimeFragment;
import jp.selmetia.app.Selmetia0189.Garbage.ConfigTypeAlertFragment;
import jp.selmetia.app.Selmetia0189.Garbage.DictionaryDetailFragment;
import jp.selmetia.app.Selmetia0189.Garbage.DictionaryFragment;
import jp.selmetia.app.Selmetia0189.Garbage.TypeDetailFragment;
import jp.selmetia.app.Selmetia0189.Garbage.TypeFragment;
import jp.selmetia.app.Selmetia0189.Generic.ArticleFragment;
import jp.selmetia.app.Selmetia0189.Generic.ArticleListFragment;
import jp.selmetia.app.Selmetia0189.Generic.ContactFragment;
import jp.selmetia.app.Selmetia0189.Generic.FAQDetailFragment;
import jp.selmetia.app.Selmetia0189.Generic.FAQFragment;
import jp.selmetia.app.Selmetia0189.Generic.MapAddressFragment;
import jp.selmetia.app.Selmetia0189.Generic.MapDetailFragment;
import jp.selmetia.app.Selmetia0189.Generic.MapListFragment;
import jp.selmetia.app.Selmetia0189.Generic.WebViewFragment;
import jp.selmetia.app.Selmetia0189.Global.ItemFragment;
import jp.selmetia.app.Selmetia0189.Menu.MenuFragment;
import jp.selmetia.app.Selmetia0189.Top.TopFragment;
import jp.selmetia.app.Selmetia0189.UI.TranslateAnimationEx;
import jp.selmetia.app.Selmetia0189.Util.FcmIntentService;
import jp.selmetia.app.Selmetia0189.Util.LocalNotificationManager;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;
import jp.selmetia.app.Selmetia0189.Util.PlistWriter;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Startup runs in a fixed order: onCreate posts load after 1000 ms, load posts loadData, loadData
 * fetches the list and starts loadFile, loadFile calls itself once per list entry, then
 * allFilesLoaded writes both plists and calls start. The same load, loadFile, start chain runs
 * again for news, mail and information screens and after a day change in onRestart. In that case
 * start takes its reload branch instead of building the first screens.
 */
public class MainActivity extends FragmentActivity
{
    /**
     * Maps each list entry's code, such as data:area, data:menu or pdf:<code>, to its file name
     * under getFilesDir(). It is rebuilt from list_plus.plist each time start runs and stays null
     * until then, so every path lookup through it needs start to have completed once.
     */
    public HashMap<String, String> fileNames;
    public ProgressBar loading;
    public FrameLayout menuContainer;
    public FrameLayout mainContainer;
    public FrameLayout modalContainer;
    /**
     * True while the side menu slides or a day-change reload runs. showMenu, hideMenu,
     * pushMainFragment and changeMainFragment all return at once while it is set; the menu
     * animation end or start clears it.
     */
    public boolean locked;
    /**
     * Code of the screen now shown in the main container. onFragmentChanged copies it from
     * viewCode. changeMainFragment compares it so that picking the current screen just closes the
     * menu. The back key returns to top unless it already equals top.
     */
    public String menuCode;
    /**
     * Code of the screen being opened. It is set before the fragment is built, passed to pushed
     * fragments as their viewCode argument, and parsed again by hideMenu to decide which fragment
     * needs initialize.
     */
    public String viewCode;
    private HttpClient httpClient;
    /**
     * Index into newList of the next entry loadFile examines. loadData resets it to 0, and it
     * moves up by one after each entry that is skipped or downloaded. Retry resumes from the same
     * index.
     */
    private int counter;
    /**
     * Filled from list_plus.plist in load, or left empty when no earlier sync finished. The error
     * dialogs check it for size zero to decide whether earlier data exists to fall back on. start
     * sets both lists back to null.
     */
    private ArrayList<Object> list; //既存isuデータ
    private ArrayList<Object> newList; //新isuデータ
    /**
     * Stored file name mapped to its serial, as last saved in files.plist. loadFile updates it and
     * writes it back after each finished download, so a sync broken off halfway skips the files
     * already saved on the next try.
     */
    private HashMap<String, String> files; //既存データファイル名
    /**
     * The first fragment placed in the modal container, or null when no modal is open. Later
     * modals replace it on the back stack without changing this field, so it always names the
     * bottom modal.
     */
    private Fragment modalFragment;
    /**
     * The fragment that goToNextFragment puts into the main container. It also stays as the
     * current top-level fragment, so hideMenu, onFragmentChanged and onRestart can call initialize
     * on it or read its date.
     */
    private Fragment nextFragment;
    private ProgressBar progressView;
    private FrameLayout initialView;
    /**
     * Short navigation lock that stops a quick second tap from stacking screens. setLock clears it
     * after 500 ms. onFragmentChanged, hideMenu and the menu animation end clear it when a
     * main-screen switch completes.
     */
    private boolean locked2;
    private MenuFragment menuFragment;
    /**
     * Serial of the data:menu entry seen by the last start. A different serial on a later reload
     * makes start call reloadMenuData.
     */
    private String menuSerial;
    //定数
    public final int tintColor = 0xff11a687;
    private final String SENDER_ID = "000000000000";

    /**
     * Key-value settings read from the bundled ParametersCommon.plist. The code uses the keys
     * dataPath (base URL for the list and files) and res_version. It stays null if the asset can't
     * be read.
     */
    public HashMap<String, String> parameters;
    private String readPath;

    private Context context;
    public boolean back_locked = false;

    public String itemID = "0";

    /**
     * Code saved by toPDF while the storage permission request is open. onRequestPermissionsResult
     * passes it to toPDF0 once the permission is granted.
     */
    private String pdf;

    /**
     * 表示準備表示されたあと
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets up the HTTP client, clears restored fragments, sizes the splash image, and resets
        // the stored language data when the language changed. It asks for the notification
        // permission and schedules load; no data is read here apart from the bundled parameters.
        super.onCreate(savedInstanceState);
        // One client serves the list download, every file download and the log posts. The 120000
        // ms limits, two minutes each, apply both to connecting and to waiting for data on the
        // socket.
        httpClient = new DefaultHttpClient();
        HttpParams httpParams = httpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 120000); //タイムアウト時間
        HttpConnectionParams.setSoTimeout(httpParams, 120000); //タイムアウト時間
        HttpConnectionParams.setTcpNoDelay(httpParams, true); //データをためずにすぐ送信してよい設定
        setContentView(R.layout.activity_main);
        FragmentManager fm = getSupportFragmentManager();
        // Empties the back stack and removes any fragments restored from a saved state. Every
        // launch then starts with empty containers, and start adds the menu and first screen
        // itself; without this they could be added twice.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (fm.findFragmentById(R.id.modal_container) != null) {
            fm.beginTransaction().remove(fm.findFragmentById(R.id.modal_container)).commit();
        }
        if (fm.findFragmentById(R.id.menu_container) != null) {
            fm.beginTransaction().remove(fm.findFragmentById(R.id.menu_container)).commit();
        }
        if (fm.findFragmentById(R.id.main_container) != null) {
            fm.beginTransaction().remove(fm.findFragmentById(R.id.main_container)).commit();
        }
        mainContainer = findViewById(R.id.main_container);
        menuContainer = findViewById(R.id.menu_container);
        modalContainer = findViewById(R.id.modal_container);
        mainContainer.removeAllViews();
        menuContainer.removeAllViews();
        modalContainer.removeAllViews();
        // The modal container starts unclickable, so touches reach the main container below.
        // addModal makes it clickable and removeModal makes it unclickable again.
        mainContainer.setClickable(true);
        menuContainer.setClickable(true);
        modalContainer.setClickable(false);
        initialView = findViewById(R.id.initial_view);
        loading = findViewById(R.id.loading);
        progressView = findViewById(R.id.progress_view);
        loading.setVisibility(View.INVISIBLE);
        progressView.setVisibility(View.INVISIBLE);
        final ImageView splashImage = findViewById(R.id.splash_image_view);
        ViewTreeObserver vto = splashImage.getViewTreeObserver();
        // Bitmap and screen sizes are only known once layout has run, so the resize happens in the
        // first global-layout callback. The flag stops later layout passes, including the one that
        // setLayoutParams triggers, from resizing the image again.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean splashImageViewResized = false;
            @Override @SuppressWarnings("deprecation")
            public void onGlobalLayout() {
                if (!this.splashImageViewResized) {
                    this.splashImageViewResized = true; //layoutが実体を持っていないとwidthとheightが取れないので
                    //画像リサイズ
                    ImageView iv = (ImageView) MainActivity.this.findViewById(R.id.splash_image_view);
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                    options.inPurgeable = true;
                    options.inDither = true;
                    BitmapDrawable drawable = (BitmapDrawable) iv.getDrawable();
                    Bitmap org = drawable.getBitmap();
                    int originalHeight = org.getHeight();
                    int originalWidth = org.getWidth();
                    // Scales the splash to the screen width and keeps its aspect ratio. For
                    // example, a 640x960 image on a 1080-wide screen becomes 1080 by 1080*960/640
                    // = 1620.
                    Bitmap bitmap = Bitmap.createScaledBitmap(org, MainActivity.this.getDisplaySize().x, (int) (MainActivity.this.getDisplaySize().x * 1.0f * originalHeight / originalWidth), true);
                    iv.setImageBitmap(bitmap);
                    float dp = MainActivity.this.getDisplaySize().x / 320.0f;
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
                    // Screens wider than 2:3 (width*3 > height*2) pin the image to the top left
                    // and lift it by 20 units of width/320. A 1080x1500 screen gives 3240 > 3000,
                    // so the top margin is -20*3.375, truncated to -67 px.
                    if (MainActivity.this.getDisplaySize().x * 3 > MainActivity.this.getDisplaySize().y * 2) {
                        params.gravity = Gravity.TOP | Gravity.LEFT;
                        params.setMargins(0, (int) (-20 * dp), 0, 0);
                    }
                    MainActivity.this.findViewById(R.id.splash_image_view).setLayoutParams(params);
                }
            }
        });
        AssetManager assetManager = getResources().getAssets();
        try {
            // If the asset can't be read the exception is ignored and parameters stays null, so
            // later lookups of dataPath and res_version cannot succeed.
            this.parameters = (HashMap<String, String>) (new PlistParser().parse(assetManager.open("plist/ParametersCommon.plist")));
        } catch (IOException e) {}
        this.context = getApplicationContext();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        // When no language is stored, or it differs from the build's lang string, res_version and
        // areaID are cleared and the new language is saved. Registration is refreshed and
        // read.plist is deleted, so area choice and data checks start over for that language.
        if (prefs.getString("lang", "").equals("") || !prefs.getString("lang", "").equals(getString(R.string.lang))) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("res_version", "");
            editor.putString("areaID", "");
            editor.putString("lang", getString(R.string.lang));
            editor.commit();
            updateRegistration();
            this.readPath = "read.plist";
            if (getFileStreamPath(this.readPath).exists()) deleteFile(this.readPath);
        } else {
            // With the same language, registration is only retried until the FCMregistered
            // preference becomes true.
            if (!prefs.getBoolean("FCMregistered", false)) updateRegistration();
        }
        // Above S_V2, meaning Android 13 and later, posting notifications needs a runtime
        // permission. The request is only made when the rationale flag is false. Code 999 has no
        // case in onRequestPermissionsResult, so its result goes to the superclass.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2){
            // Permission is not granted
            if (ApiHelper.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED && !ApiHelper.shouldShowRequestPermissionRationale(this, Manifest.permission.POST_NOTIFICATIONS)
            ) {
                // 許可をもらっていないときは許可ダイアログを表示する
                ApiHelper.requestPermissions(this,
                        new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        999);
            }
        }
        modalFragment = null;
        locked = false;
        locked2 = false;

        this.menuCode = "";
        // load runs 1000 ms after onCreate, while the splash and initial view are still shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }, 1000);
        // Sends a start hit through log; no other code calls log with this value.
        log("start");
    }

    /**
     * Prepares local state for a sync: files.plist goes into files and list_plus.plist into list,
     * each left empty when the file is missing or unreadable. It creates the language folder,
     * shows the spinner and posts loadData. Callers are the startup delay, the news, mail and
     * information menu items, and onRestart.
     */
    private void load() {
        this.list = new ArrayList<Object>();
        this.newList = new ArrayList<Object>();
        this.files = new HashMap<String, String>();
        if (this.getFileStreamPath("files.plist").exists()) {
            try {
                this.files = (HashMap<String, String>)(new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + "files.plist")));
            } catch (IOException e) {}
        }
        if (this.getFileStreamPath("list_plus.plist").exists()) {
            try {
                this.list = (ArrayList<Object>)(new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + "list_plus.plist")));
            } catch (IOException e) {}
        }
        String lang = this.getString(R.string.lang);
        File dir = new File(this.getFilesDir() + "/" + lang);
        if (!dir.exists()) dir.mkdirs();
        this.loading.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadData();
            }
        }, 0);

    }

    /**
     * Ends a sync. It drops both lists and saves res_version, then rebuilds fileNames from
     * list_plus.plist. On the first run, with the splash still visible, it fades the splash and
     * adds the first screen and the menu. On later runs it swaps nextFragment in and reloads menu
     * data if the menu serial changed.
     */
    private void start(){
        this.list = null;
        this.newList = null;
        this.loading.setVisibility(View.INVISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String resVersion = prefs.getString("res_version", "");

        //res_versionが初回の場合は設定保存
        if (resVersion.equals("") || !resVersion.equals(this.parameters.get("res_version"))) {
            // Once res_version matches the bundled value, the error dialogs can offer earlier data
            // instead of forcing a retry.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("res_version", this.parameters.get("res_version"));
            editor.commit();
        }

        //既存データの読み込み
        ArrayList<Object> list;
        String menuSerial = "";
        try {
            // The plist is read from disk because both list fields were just set to null. A
            // missing file ends start silently in the FileNotFoundException handler, leaving
            // locked and the spinner as they were.
            list = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + "list_plus.plist")));
            this.fileNames = new HashMap<String, String>();
            for (int i=0; i < list.size(); i++) {
                this.fileNames.put(((HashMap<String, String>) list.get(i)).get("code"), ((HashMap<String, String>) list.get(i)).get("name"));
                //menu.plistが更新されていたらサイドメニューをリロード
                if (((HashMap<String, String>) list.get(i)).get("code").equals("data:menu")) {
                    // The entry with code data:menu supplies the serial that a reload compares to
                    // decide whether the side menu must be rebuilt.
                    menuSerial = ((HashMap<String, String>) list.get(i)).get("serial");
                }
            }
            // The initial view is still visible only on the first start after launch;
            // hideInitialView hides it at the end of the fade. Reloads from changeMainFragment or
            // onRestart take the else branch.
            if (initialView.getVisibility() == View.VISIBLE) {
                //init画面消す
                AlphaAnimation animation = new AlphaAnimation(1, 0);//AlphaAnimation(float fromAlpha, float toAlpha)
                animation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        hideInitialView();
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                animation.setDuration(500);
                // fillAfter keeps the initial view fully transparent after the 500 ms fade until
                // hideInitialView hides it and removes its children.
                animation.setFillAfter(true);
                initialView.startAnimation(animation);
                // The saved areaID must match an areaID in the data:area file. If none matches,
                // areaID stays null and the user is sent to area selection instead of the top
                // screen.
                ArrayList<Object> areaList = (ArrayList<Object>) (new PlistParser().parse(new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get("data:area"))));
                String areaID = null;
                for (int i = 0; i < areaList.size(); i++) {
                    if (((HashMap<String, String>) areaList.get(i)).get("areaID").equals(prefs.getString("areaID", ""))) {
                        areaID = prefs.getString("areaID", "");
                        break;
                    }
                }
                this.menuSerial = menuSerial;
                menuFragment = new MenuFragment();

                if (areaID != null)
                {
                    //パラメータ初期化
                    itemID= this.getIntent().getStringExtra("itemID");
                    // The launching intent's itemID extra is kept for the top screen; it falls
                    // back to 0 when the extra is absent.
                    if (itemID == null) itemID = "0";
                    nextFragment = new TopFragment();
                    viewCode = "top";
                    menuCode = "top";
                    loading.setVisibility(View.VISIBLE);
                } else {
                    nextFragment = new ConfigAreaSelectFragment();
                    viewCode = "1/area";
                }

                // Commits are skipped when the activity is finishing. commitAllowingStateLoss lets
                // the commit run even after state was saved, because start is reached from posted
                // and background-task callbacks.
                if (!isFinishing()) {
                    //サイトページ追加
                    getSupportFragmentManager().beginTransaction().add(R.id.main_container, nextFragment).commitAllowingStateLoss();
                    //サイドメニュー追加
                    getSupportFragmentManager().beginTransaction().add(R.id.menu_container, menuFragment).commitAllowingStateLoss();
                }
            } else {
                // Reload path: puts nextFragment, chosen by changeMainFragment or onRestart, into
                // the main container, or just closes the menu when it is null.
                this.goToNextFragment();
                if (!this.menuSerial.equals(menuSerial)) {
                    this.menuSerial = menuSerial;
                    this.reloadMenuData();
                }
            }
            // Clears the lock that onRestart set before its reload; the first-start path leaves it
            // false anyway.
            this.locked = false;
        } catch (FileNotFoundException fne) {
        } catch (IllegalStateException ise) {}
    }

    public void reloadMenu() {
        menuFragment.reloadMenu();
    }

    public void reloadMenuData() {
        menuFragment.reloadMenuData();
    }

    /**
     * Runs at the end of the fade. Removing the children drops the splash image and its scaled
     * bitmap from the view tree.
     */
    private void hideInitialView() {
        this.initialView.setVisibility(View.INVISIBLE);
        this.initialView.removeAllViews();
    }

    /**
     * Makes sure read.plist exists, writing an empty list if it doesn't; a write failure shows the
     * storage error and stops. It then fetches list_<lang>.plist from dataPath on a background
     * thread. For a lang of en the URL is the dataPath value followed by list_en.plist.
     */
    private void loadData() {
        this.counter = 0;
        this.readPath = "read.plist";
        if (!this.getFileStreamPath(this.readPath).exists()) {
            if (!(new PlistWriter()).write(this.context, new ArrayList<Object>(), this.readPath)) {
                this.showStorageError();
                return;
            }
        }
        new AsyncTask<Void, Void, Void>() {

            private boolean error = true;

            @Override
            protected Void doInBackground(Void... params) {
                HttpGet httpGet = new HttpGet(parameters.get("dataPath") + "list_" + getString(R.string.lang) + ".plist");
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    // Only a 200 response whose body parses clears the error flag. Any other
                    // status, or an IOException, leaves it true.
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        newList = (ArrayList<Object>) (new PlistParser().parse(httpResponse.getEntity().getContent()));
                        error = false;
                    }
                } catch (IOException e) {}
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // On failure newList becomes an empty list, which the error dialogs read as "the
                // list itself failed" and which makes Retry call loadData again. On success the
                // per-file loop starts at counter 0.
                if (error || newList == null) {
                    newList = new ArrayList<Object>();
                    showLoadingError();
                } else {
                    loadFile();
                }
            }
        }.execute();
    }


    /**
     * Handles one newList entry per call. An entry whose name is in files with the same serial,
     * and whose file exists, is skipped; otherwise it is downloaded. Each success raises counter
     * and posts the next call, and counter reaching newList.size() hands over to allFilesLoaded.
     * Example with three entries where only the second changed: call 0 skips, call 1 downloads,
     * call 2 skips, call 3 finishes.
     */
    private void loadFile() {
        if (this.newList.size() > 0) {
            // Progress shows counter out of the list size, for example 2 of 5 entries done fills
            // 40% of the bar.
            this.progressView.setMax(this.newList.size());
            this.progressView.setProgress(this.counter);
        }
        // The check comes after the bar update, so an empty list goes straight to allFilesLoaded
        // without any download.
        if (this.counter == this.newList.size()) {
            this.allFilesLoaded();
            return;
        }

        final HashMap<String, String> file = (HashMap<String, String>) this.newList.get(this.counter);
        if (this.files.containsKey(file.get("name")) && this.files.get(file.get("name")).equals(file.get("serial")) && new File(this.getFilesDir() + "/" + file.get("name")).exists()) {
            this.counter++;
            // Posting the next call instead of calling it directly means long runs of unchanged
            // entries don't build a deep chain of nested calls.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadFile();
                }
            }, 0);
            return;
        }
        // The progress bar fades in only the first time a real download starts. Runs where every
        // file is unchanged never show it.
        if (this.progressView.getVisibility() == View.INVISIBLE) {
            this.progressView.setVisibility(View.VISIBLE);
            AlphaAnimation animation = new AlphaAnimation(0, 1);//AlphaAnimation(float fromAlpha, float toAlpha)
            animation.setDuration(500);
            animation.setFillAfter(true);
            this.progressView.startAnimation(animation);
        }
        new AsyncTask<Void, Void, Void>() {

            // Result code read in onPostExecute: 0 success, 1 a local write failed (storage error
            // dialog), 2 a non-200 status or IOException (loading error dialog).
            private int error = 0;

            @Override
            protected Void doInBackground(Void... params) {
                // A name that resolves outside getFilesDir, for example one containing ../,
                // returns with error still 0. onPostExecute then counts the entry as done although
                // nothing was written.
                if (!isInsideDir(getFilesDir(), new File(getFilesDir() + "/" + file.get("name")))) {
                    return null;
                }
                HttpGet httpGet = new HttpGet(parameters.get("dataPath") + "files/" + file.get("name"));
                try {
                    HttpResponse httpResponse = httpClient.execute(httpGet);
                    if (httpResponse.getStatusLine().getStatusCode() == 200) {
                        // Before an existing file is overwritten it is copied to <name>.old, and
                        // that copy is recorded in files under the current serial. Since no list
                        // entry names the .old file, allFilesLoaded deletes it once the whole sync
                        // completes.
                        if (new File(getFilesDir() + "/" + file.get("name")).exists()) {
                            String filenameOld = file.get("name") + ".old";
                            if (new File(getFilesDir() + "/" + filenameOld).exists()) {
                                new File(getFilesDir() + "/" + filenameOld).delete();
                            }
                            FileInputStream inputStream = new FileInputStream(getFilesDir() + "/" + file.get("name"));
                            FileOutputStream outputStream = new FileOutputStream(getFilesDir() + "/" + filenameOld);
                            // Closing the streams, also when the copy fails, closes their channels.
                            try (inputStream; outputStream) {
                                FileChannel inChannel  = inputStream.getChannel();
                                FileChannel outChannel = outputStream.getChannel();
                                inChannel.transferTo(0, inChannel.size(), outChannel);
                                MainActivity.this.files.put(filenameOld, MainActivity.this.files.get(file.get("name")));
                                // If the map holding the .old entry can't be saved, the copy is
                                // deleted and error 1 stops the task before the download is
                                // written.
                                if (!(new PlistWriter()).write(context, MainActivity.this.files, "files.plist")) {
                                    new File(getFilesDir() + "/" + filenameOld).delete();
                                    error = 1;
                                }
                            } catch (Exception ex) {
                                error = 1;
                            }
                        }
                        if (error == 0) {
                            InputStream is = httpResponse.getEntity().getContent();
                            String dirPath = getFilesDir() + "/" + file.get("name");
                            // Names may contain slashes, so the parent folders are created first.
                            // For name a/b.png the folder is getFilesDir()/a.
                            File dir = new File(dirPath.substring(0, dirPath.lastIndexOf("/")));
                            if (!dir.exists()) dir.mkdirs();
                            try (is; OutputStream os = new FileOutputStream(getFilesDir() + "/" + file.get("name"))) {
                                byte[] buf = new byte[4096];//バッファーを作成
                                int i = 0;
                                // Streams the response body in 4096-byte chunks until read returns -1.
                                while (-1 != (i = is.read(buf))) {//使ったバイト数(i)を帰す
                                    os.write(buf, 0, i);
                                }
                            }
                            // The new serial is saved to files.plist straight after each file. A
                            // failed save deletes the new file and reports error 1, so the map on
                            // disk never names a file that isn't there.
                            MainActivity.this.files.put(file.get("name"), file.get("serial"));
                            if (!(new PlistWriter()).write(context, MainActivity.this.files, "files.plist")) {
                                new File(getFilesDir() + "/" + file.get("name")).delete();
                                error = 1;
                            }
                        }
                    } else error = 2;
                } catch (IOException e) {error = 2;}
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Only success continues the loop. Both failure kinds stop it and leave counter on
                // the failed entry, so Retry in the dialogs resumes at that entry.
                if (error == 0) {
                    MainActivity.this.counter++;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFile();
                        }
                    }, 0);
                } else if (error == 1) {
                    MainActivity.this.showStorageError();
                } else if (error == 2) {
                    MainActivity.this.showLoadingError();
                }
            }
        }.execute();
    }

    /**
     * Chooses how to recover from a network failure. With no earlier data (empty list) or a
     * res_version that doesn't match the bundled one, only Retry is offered. Otherwise a failed
     * list fetch (empty newList) falls back to start without asking. A failure partway through the
     * files offers Retry or the earlier data.
     */
    private void showLoadingError() {
        this.loading.setVisibility(View.INVISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String resVersion = prefs.getString("res_version", "");
        if (this.list.size() == 0 || resVersion.equals("") || !resVersion.equals(this.parameters.get("res_version"))) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.ダウンロードに失敗しました)).setPositiveButton(getString(R.string.リトライ), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    loading.setVisibility(View.VISIBLE);
                    if (newList.size() == 0) loadData();
                    else loadFile();
                }
            }).show();
        } else {
            if (this.newList.size() == 0) this.start();
            else {
                new AlertDialog.Builder(this).setTitle(getString(R.string.ダウンロードに失敗しました))
                        .setPositiveButton(getString(R.string.リトライ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loading.setVisibility(View.VISIBLE);
                                if (newList.size() == 0) loadData();
                                else loadFile();
                            }
                        }).setNegativeButton(getString(R.string.以前のデータを使う), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loading.setVisibility(View.VISIBLE);
                        start();
                    }
                }).show();
            }
        }
    }

    /**
     * Same choice as showLoadingError for local write failures. A missing read.plist also forces
     * the retry-only dialog.
     */
    private void showStorageError() {
        this.loading.setVisibility(View.INVISIBLE);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.context);
        String resVersion = prefs.getString("res_version", "");
        if (this.list.size() == 0 || !this.getFileStreamPath(this.readPath).exists() || resVersion.equals("") || !resVersion.equals(this.parameters.get("res_version"))) {
            new AlertDialog.Builder(this).setTitle(getString(R.string.データを保存する領域が足りません))
                    .setPositiveButton(getString(R.string.リトライ), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            loading.setVisibility(View.VISIBLE);
                            if (newList.size() == 0) loadData();
                            else loadFile();
                        }
                    }).show();
        } else {
            if (this.newList.size() == 0) this.start();
            else {
                new AlertDialog.Builder(this).setTitle(getString(R.string.データを保存する領域が足りません))
                        .setPositiveButton(getString(R.string.リトライ), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                loading.setVisibility(View.VISIBLE);
                                if (newList.size() == 0) loadData();
                                else loadFile();
                            }
                        }).setNegativeButton(getString(R.string.以前のデータを使う), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        loading.setVisibility(View.VISIBLE);
                        start();
                    }
                }).show();
            }
        }
    }

    /**
     * Commits a finished sync. It writes newList as list_plus.plist, then builds a name-to-serial
     * map from it. Every file named in files but absent from that map is deleted if it lies inside
     * getFilesDir. The map is saved as files.plist and start runs; either write failing shows the
     * storage error and stops before start.
     */
    private void allFilesLoaded() {
        if (!(new PlistWriter()).write(this.context, this.newList, "list_plus.plist")) {
            showStorageError();
            return;
        }
        HashMap<String, String> newFiles = new HashMap<String, String>();
        for (int i = 0; i < this.newList.size(); i++) {
            HashMap<String, String> item = (HashMap<String, String>) this.newList.get(i);
            newFiles.put(item.get("name"), item.get("serial"));
        }
        for (Map.Entry<String, String> entry : this.files.entrySet()) {
            if (!newFiles.containsKey(entry.getKey())) {
                File target = new File(this.getFilesDir() + "/" + entry.getKey());
                if (isInsideDir(this.getFilesDir(), target)) {
                    target.delete();
                }
            }
        }
        if (!(new PlistWriter()).write(this.context, newFiles, "files.plist")) {
            showStorageError();
            return;
        }
        start();
    }

    /**
     * On API 23 through 32, writing to shared Downloads needs WRITE_EXTERNAL_STORAGE. If it isn't
     * granted, the code is kept in pdf and request code 2 resumes in onRequestPermissionsResult.
     * Other versions, or an existing grant, go straight to toPDF0.
     */
    public void toPDF(String code) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                pdf = code;
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
                return;
            }
        }
        toPDF0(code);
    }
    /**
     * Copies the stored PDF that fileNames lists under pdf:<code> to a Downloads folder and opens
     * it in an external viewer. A missing viewer and a failed copy each show a one-button dialog.
     */
    private void toPDF0(String code) {
        File in = new File(this.getFilesDir() + "/" + this.fileNames.get("pdf:" + code));
        Log.e("hoge", in.getPath());
        Log.e("hoge", in.exists() + "");

        File dir;
        File out;
        String outBase;
        // Above API 29 the app's own external Downloads folder is used. Earlier versions write to
        // a subfolder of the public Downloads folder, which is why the storage permission is
        // requested only on the older versions.
        if(Build.VERSION.SDK_INT> 29){
            outBase = this.context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "";
        } else {
            outBase = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Gomisuke0189";
        }
        out = new File(outBase + "/" + this.fileNames.get("pdf:" + code));
        // Both paths must resolve inside their base folders; otherwise the method returns without
        // copying or showing anything.
        if (!isInsideDir(this.getFilesDir(), in) || !isInsideDir(new File(outBase), out)) {
            return;
        }
        //保存先ディレクトリの作成
        String path = out.getPath();
        dir = new File(path.substring(0, path.lastIndexOf("/")));
        if (!dir.exists()) dir.mkdirs();

        try
        {
            //ファイルのコピー
            copy(in, out);

            //閲覧インテントを生成して起動
            Uri uri = FileProvider.getUriForFile(this,getPackageName() + ".fileprovider", out);
            // The content URI from FileProvider uses the authority packageName + .fileprovider.
            // FLAG_GRANT_READ_URI_PERMISSION lets the chosen viewer read the copied file.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivity(intent);
            }
            catch (Exception e) {
                new AlertDialog.Builder(this).setTitle("No available viewer.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).show();
            }
        } catch (IOException e) {
            new AlertDialog.Builder(this).setTitle("Failed to save the file.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            e.printStackTrace();
        }
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved before the prefix
     * check. Adding the separator keeps a sibling such as files2 from matching base files.
     * Example: /data/x/files/../y resolves to /data/x/y, which doesn't start with /data/x/files/,
     * giving false. Any IOException counts as outside.
     */
    private boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) base = base + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    private void copy(File src, File dst) throws IOException {
        try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
            byte[] buf = new byte[1024];
            int len;
            // Copies in 1024-byte chunks and stops at the first read that returns 0 or less.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Opens a detail screen in the modal container over the current page. For most codes anchor
     * and subAnchor are IDs looked up in the data file for data:<code>. When anchor is 0 or
     * nothing matches, the list fragment for that code is shown instead. PDF and external entries
     * leave the screen flow and return without opening a modal.
     */
    public void pushMainFragment(String code, int anchor, int subAnchor) {
        if (this.locked || this.locked2) return;
        if (!this.mainContainer.isClickable()) return;
        // Group 2 is the text after the last _ or /, or the whole code if neither appears. So
        // 1/garbage_dictionary gives dictionary and top gives top. A code ending in _ or / doesn't
        // match, method stays empty and no branch opens anything.
        String rex = "(_|^|/)([^_/]+)$";
        Pattern p = Pattern.compile(rex);
        Matcher m = p.matcher(code);
        String method = "";
        if (m.find()) {
            method = m.group(2);
        }
        Fragment fragment = null;
        Bundle arg = new Bundle();
        // A missing data file is caught and falls back to the list fragment. IDs are stored as
        // strings and compared after Integer.parseInt.
        if (method.equals("dictionary")) {
            this.viewCode = code;
            if (anchor != 0) {
                try {
                    PlistParser parser = new PlistParser();
                    String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode);
                    FileInputStream fi = new FileInputStream(path);
                    ArrayList<HashMap<String, String>> dictionary = (ArrayList<HashMap<String, String>>)parser.parse(fi); //dictionarys
                    for (int i = 0; i < dictionary.size(); i++) {
                        if (Integer.parseInt(dictionary.get(i).get("dictionaryID")) == anchor) {
                            fragment = new DictionaryDetailFragment();
                            arg.putSerializable("dictionary", dictionary.get(i));
                            break;
                        }
                    }
                } catch (FileNotFoundException fne) {
                }
            }
            if (fragment == null) {
                fragment = new DictionaryFragment();
            }
        } else if (method.equals("type")) {
            this.viewCode = code;
            if (anchor != 0) {
                Log.e("hoge", "type anchor:" + anchor);
                try {
                    PlistParser parser = new PlistParser();
                    String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode);
                    FileInputStream fi = new FileInputStream(path);
                    ArrayList<HashMap<String, String>> garbageTypes = (ArrayList<HashMap<String, String>>)parser.parse(fi); //garbageTypes
                    for (int i = 0; i < garbageTypes.size(); i++) {
                        if (Integer.parseInt(garbageTypes.get(i).get("typeID")) == anchor) {
                            fragment = new TypeDetailFragment();
                            arg.putSerializable("typeItem", garbageTypes.get(i));
                            break;
                        }
                    }
                } catch (FileNotFoundException fne) {
                }
            }
            if (fragment == null) {
                fragment = new TypeFragment();
            }
        } else if (method.equals("FAQ")) {
            this.viewCode = code;
            if (anchor != 0) {
                try {
                    PlistParser parser = new PlistParser();
                    String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode);
                    FileInputStream fi = new FileInputStream(path);
                    ArrayList<HashMap<String,Object>> faqs = (ArrayList<HashMap<String,Object>>)parser.parse(fi);
                    for (int i = 0; i < faqs.size(); i++) {
                        if (Integer.parseInt((String) faqs.get(i).get("categoryID")) == anchor) {
                            // With a matching category, subAnchor selects one Q&A for the detail
                            // view. If subAnchor is 0 or no QAID matches, the list still receives
                            // the category anchor, unlike the plain list used when the category
                            // isn't found.
                            if (subAnchor != 0) {
                                ArrayList<HashMap<String,String>> qandas = (ArrayList<HashMap<String,String>>)faqs.get(i).get("QandA");
                                for (int j = 0; j < qandas.size(); j++) {
                                    if (Integer.parseInt(qandas.get(j).get("QAID")) == subAnchor) {
                                        fragment = new FAQDetailFragment();
                                        arg.putSerializable("faq", qandas.get(j));
                                        break;
                                    }
                                }
                            }
                            //該当するQ&Aがなければカテゴリ位置の一覧を表示
                            if (fragment == null) {
                                fragment = new FAQFragment();
                                arg.putInt("anchor", anchor);
                            }
                            break;
                        }
                    }
                } catch (FileNotFoundException fne) {
                }
            }
            if (fragment == null) {
                fragment = new FAQFragment();
            }
        } else if (method.equals("map")) {
            this.viewCode = code;
            if (anchor != 0) {
                try {
                    PlistParser parser = new PlistParser();
                    String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode);
                    FileInputStream fi = new FileInputStream(path);
                    ArrayList<HashMap<String,Object>> categories = (ArrayList<HashMap<String,Object>>)parser.parse(fi);
                    for (int i = 0; i < categories.size(); i++) {
                        if (Integer.parseInt((String) categories.get(i).get("categoryID")) == anchor) {
                            if (subAnchor != 0) {
                                ArrayList<HashMap<String,String>> addresses = (ArrayList<HashMap<String,String>>)categories.get(i).get("addresses");
                                for (int j = 0; j < addresses.size(); j++) {
                                    if (Integer.parseInt(addresses.get(j).get("addressID")) == subAnchor) {
                                        fragment = new MapDetailFragment();
                                        // The detail screen receives list positions i and j under
                                        // the keys categoryID and addressID, not the IDs read from
                                        // the file. Category ID 7 in the third position arrives as
                                        // 2.
                                        arg.putInt("categoryID", i);
                                        arg.putInt("addressID", j);
                                        break;
                                    }
                                }
                            }
                            //該当する住所がなければカテゴリの住所一覧を表示
                            if (fragment == null) {
                                // The category's own addresses list is passed along with its
                                // position, so the address screen doesn't need to reread the file.
                                fragment = new MapAddressFragment();
                                arg.putInt("categoryID", i);
                                arg.putSerializable("addresses", (ArrayList<HashMap<String,String>>) categories.get(i).get("addresses"));
                            }
                            break;
                        }
                    }
                } catch (FileNotFoundException fne) {
                }
            }
            if (fragment == null) {
                fragment = new MapListFragment();
            }
        } else if (method.equals("contact") || method.equals("contact3") || method.equals("trader")) {
            this.viewCode = code;
            // Contact screens get both anchors unchanged and receive no data from the file here.
            fragment = new ContactFragment();
            arg.putInt("anchor", anchor);
            arg.putInt("subAnchor", subAnchor);

        } else if (method.equals("article")) {
            this.viewCode = code;
            fragment = new ArticleFragment();
        } else if (method.equals("news")) {
            this.viewCode = code;
            if (anchor != 0) {
                try {
                    PlistParser parser = new PlistParser();
                    String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode);
                    FileInputStream fi = new FileInputStream(path);
                    ArrayList<HashMap<String, String>> news = (ArrayList<HashMap<String, String>>) parser.parse(fi);
                    for (int i = 0; i < news.size(); i++) {
                        if (Integer.parseInt(news.get(i).get("itemID")) == anchor) {
                            fragment = new ArticleFragment();
                            arg.putSerializable("article", news.get(i));
                            break;
                        }
                    }
                } catch (FileNotFoundException fne) {
                }
            }
            if (fragment == null) {
                // With no anchor, or no itemID matching it, news and mail open the item list; a
                // match opens that single item as an article.
                fragment = new ItemFragment();
            }
        } else if (method.equals("mail")) {
            this.viewCode = code;
            if (anchor != 0) {
                try {
                    PlistParser parser = new PlistParser();
                    String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode);
                    FileInputStream fi = new FileInputStream(path);
                    ArrayList<HashMap<String, String>> mails = (ArrayList<HashMap<String, String>>) parser.parse(fi);
                    for (int i = 0; i < mails.size(); i++) {
                        if (Integer.parseInt(mails.get(i).get("itemID")) == anchor) {
                            fragment = new ArticleFragment();
                            arg.putSerializable("article", mails.get(i));
                            break;
                        }
                    }
                } catch (FileNotFoundException fne) {
                }
            }
            if (fragment == null) {
                fragment = new ItemFragment();
            }
        } else if (method.equals("articleList")) {
            this.viewCode = code;
            if (anchor != 0) {
                try {
                    PlistParser parser = new PlistParser();
                    String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + this.viewCode);
                    FileInputStream fi = new FileInputStream(path);
                    ArrayList<HashMap<String,Object>> categories = (ArrayList<HashMap<String,Object>>)parser.parse(fi);
                    for (int i = 0; i < categories.size(); i++) {
                        if (Integer.parseInt((String) categories.get(i).get("categoryID")) == anchor) {
                            if (subAnchor != 0) {
                                ArrayList<HashMap<String,String>> articles = (ArrayList<HashMap<String,String>>)categories.get(i).get("articles");
                                for (int j = 0; j < articles.size(); j++) {
                                    int id = 0;
                                    // Article IDs may be composite, such as 12-34, and those match
                                    // on their suffix: subAnchor 34 matches 12-34. Plain IDs are
                                    // parsed as integers, and one that doesn't parse stays 0,
                                    // which never equals a nonzero subAnchor.
                                    if (!articles.get(j).get("itemID").contains("-")) {
                                        try {
                                            id = Integer.parseInt(articles.get(j).get("itemID"));
                                        } catch (Exception e) {}
                                    }
                                    if (id == subAnchor || articles.get(j).get("itemID").endsWith("-" + subAnchor)) {
                                        String type = articles.get(j).get("type") == null ? "" : articles.get(j).get("type");
                                        // The article's type picks the action. PDF passes
                                        // viewCode/itemID to toPDF, which looks up
                                        // pdf:<viewCode>/<itemID>. webview shows the URL in a
                                        // modal web view. external hands the URL to another app
                                        // and returns. Anything else opens the article itself.
                                        if (type.equals("PDF")) {
                                            this.toPDF(this.viewCode + "/" + articles.get(j).get("itemID"));
                                            return;
                                        } else if (type.equals("webview")) {
                                            String url = articles.get(j).get("url");
                                            fragment = new WebViewFragment();
                                            arg.putSerializable("url", url);
                                            break;
                                        } else if (type.equals("external")) {
                                            Uri uri = Uri.parse(articles.get(j).get("url"));
                                            startActivity(new Intent(Intent.ACTION_VIEW, uri));
                                            return;
                                        } else {
                                            fragment = new ArticleFragment();
                                            arg.putSerializable("article", articles.get(j));
                                            break;
                                        }
                                    }
                                }
                            }
                            //該当する記事がなければカテゴリ位置の一覧を表示
                            if (fragment == null) {
                                fragment = new ArticleListFragment();
                                arg.putInt("anchor", anchor);
                            }
                            break;
                        }
                    }
                } catch (FileNotFoundException fne) {
                }
            }
            if (fragment == null) {
                fragment = new ArticleListFragment();
            }
        } else if (method.equals("PDF")) {
            this.toPDF(code);
            return;
        } else if (method.equals("external")) {
            try {
                PlistParser parser = new PlistParser();
                String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + code);
                FileInputStream fi = new FileInputStream(path);
                HashMap<String, String> element = (HashMap<String, String>) parser.parse(fi);
                Uri uri = Uri.parse(element.get("url"));
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            } catch (FileNotFoundException fne) {}
            return;
        }
        // Every pushed fragment gets pushed=true and the current viewCode. setLock then blocks
        // further pushes and menu changes for 500 ms.
        if (fragment != null) {
            this.setLock();
            arg.putBoolean("pushed", true);
            arg.putString("viewCode", this.viewCode);
            fragment.setArguments(arg);
            this.addModal(fragment);
        }
    }

    /**
     * Holds locked2 for 500 ms after a modal push so a fast second tap can't open another modal on
     * top.
     */
    private void setLock() {
        this.locked2 = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                locked2 = false;
            }
        }, 500);
    }

    /**
     * Switches the top-level screen in the main container. locked2 stays set until
     * onFragmentChanged or hideMenu clears it. Most codes create nextFragment and post
     * goToNextFragment. news, mail and information post load instead, so a full sync runs first
     * and start swaps the screen in. PDF, webview and external leave the main screen alone and
     * release the locks at once.
     */
    public void changeMainFragment(String code) {
        if (this.locked || this.locked2) return;
        if (!this.mainContainer.isClickable()) return;
        this.locked2 = true;
        this.nextFragment = null;
        // Choosing the screen already shown only closes the menu. hideMenu then clears locked2,
        // either directly or when its animation ends.
        if (this.menuCode.equals(code)) {
            this.hideMenu(null);
            return;
        }
        String rex = "(_|^|/)([^_/]+)$";
        Pattern p = Pattern.compile(rex);
        Matcher m = p.matcher(code);
        String method = "";
        if (m.find()) {
            method = m.group(2);
        }
        // The spinner stays up until the new screen is initialized in hideMenu or
        // onFragmentChanged. The branches that don't change screens hide it themselves.
        loading.setVisibility(View.VISIBLE);
        if (method.equals("top")) {
            this.viewCode = code;
            this.nextFragment = new TopFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("dictionary")) {
            this.viewCode = code;
            this.nextFragment = new DictionaryFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("type")) {
            this.viewCode = code;
            this.nextFragment = new TypeFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else  if (method.equals("FAQ") || method.equals("garbageFAQ")) {
            this.viewCode = code;
            // garbageFAQ also opens the FAQ list here. pushMainFragment only recognises FAQ.
            this.nextFragment = new FAQFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("map")) {
            this.viewCode = code;
            this.nextFragment = new MapListFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("configTypeAlert")) {
            this.viewCode = code;
            this.nextFragment = new ConfigTypeAlertFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("contact") || method.equals("contact3") || method.equals("trader")) {
            this.viewCode = code;
            this.nextFragment = new ContactFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("news")) {
            // These screens re-sync all data before being shown. load shows the spinner and
            // start's reload branch calls goToNextFragment with the ItemFragment set here.
            this.viewCode = code;
            this.nextFragment = new ItemFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            }, 0);
        } else if (method.equals("mail")) {
            this.viewCode = code;
            this.nextFragment = new ItemFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            }, 0);
        } else if (method.equals("information")) {
            this.viewCode = code;
            this.nextFragment = new ItemFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    load();
                }
            }, 0);
        } else if (method.equals("globalFAQ")) {
            this.viewCode = code;
            this.nextFragment = new ItemFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("area")) {
            this.viewCode = code;
            this.nextFragment = new ConfigAreaFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("areaSelect")) {
            this.viewCode = code;
            this.nextFragment = new ConfigAreaSelectFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("alertTime")) {
            this.viewCode = code;
            this.nextFragment = new ConfigAlertTimeFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("article")) {
            this.viewCode = code;
            this.nextFragment = new ArticleFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("articleList")) {
            this.viewCode = code;
            this.nextFragment = new ArticleListFragment();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    goToNextFragment();
                }
            }, 0);
        } else if (method.equals("PDF")) {
            // Only toPDF runs for this branch, so the main screen and the open menu stay as they
            // were.
            toPDF(code);
            this.locked = false;
            this.locked2 = false;
            this.loading.setVisibility(View.INVISIBLE);
        } else if (method.equals("webview")) {
            try {
                PlistParser parser = new PlistParser();
                String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + code);
                FileInputStream fi = new FileInputStream(path);
                HashMap<String, String> element = (HashMap<String, String>) parser.parse(fi);
                String url = element.get("url");
                // A webview chosen from the menu opens in the modal container with pushed=true,
                // over the current main screen.
                Bundle arg = new Bundle();
                Fragment fragment = new WebViewFragment();
                arg.putSerializable("url", url);
                arg.putBoolean("pushed", true);
                fragment.setArguments(arg);
                this.addModal(fragment);
            } catch (FileNotFoundException fne) {}
            this.locked = false;
            this.locked2 = false;
            this.loading.setVisibility(View.INVISIBLE);
        } else if (method.equals("external")) {
            try {
                PlistParser parser = new PlistParser();
                String path = this.getFilesDir() + "/" + this.fileNames.get("data:" + code);
                FileInputStream fi = new FileInputStream(path);
                HashMap<String, String> element = (HashMap<String, String>) parser.parse(fi);
                String url = element.get("url");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (FileNotFoundException fne) {}
            this.locked = false;
            this.locked2 = false;
            this.loading.setVisibility(View.INVISIBLE);
        } else {
            this.locked = false;
            this.locked2 = false;
            this.loading.setVisibility(View.INVISIBLE);
            // Unknown codes, including the empty method from a non-matching code, only show a
            // Coming soon dialog.
            new AlertDialog.Builder(this).setTitle("Coming soon...").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
        // Every code that reaches here is logged, including ones that only showed a dialog. log
        // itself skips top.
        this.log(code);

    }

    /**
     * Puts nextFragment into the main container with a fade transition. When changeMainFragment
     * cleared it to null and nothing set a new one, the menu is simply closed.
     */
    private void goToNextFragment() {
        if (this.nextFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).replace(R.id.main_container, nextFragment);
            transaction.commit();
        } else {
            this.hideMenu(null);
        }
    }

    /**
     * Only request code 2, the storage request from toPDF, is handled. A denial drops the saved
     * PDF request without a message. Other codes, such as the notification request 999, go to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            // requestPermissionで設定したコードが呼ばれる
            case 2: {
                // 永続ストレージのパーミッションが許可された場合
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    toPDF0(pdf);
                }
                return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Public callback that completes a main-screen switch. It clears locked2, makes viewCode
     * current and closes any open modal. An x position of 0 means the main container isn't
     * shifted, so the menu is closed. On the top screen in that state TopFragment is initialized
     * here; in every other case hideMenu finishes the job.
     */
    public void onFragmentChanged() {
        this.locked2 = false;
        this.menuCode = this.viewCode;
        int position[] = new int[2];
        mainContainer.getLocationInWindow(position);
        if (this.modalFragment != null) this.removeModal(this.modalFragment);
        boolean alreadyVisible = position[0] == 0;
        if (alreadyVisible && "top".equals(this.viewCode)) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (nextFragment instanceof TopFragment) {
                        ((TopFragment)nextFragment).initialize();
                        loading.setVisibility(View.INVISIBLE);
                    }
                }
            }, 0);
        } else {
            hideMenu(null);
        }
    }

    /**
     * Slides the menu in from 80% of the screen width to the left while the main container moves
     * right by the same amount, both with a duration argument of 200. locked stays set until the
     * menu animation ends.
     */
    public void showMenu() {
        if (this.locked) return;
        if (!this.mainContainer.isClickable()) return;
        this.menuContainer.setClickable(true);
        this.menuContainer.setFocusable(true);
        this.menuContainer.setEnabled(true);
        this.locked = true;
        TranslateAnimationEx anim =
                new TranslateAnimationEx(this.menuContainer, 200, (int) (-this.getDisplaySize().x * 0.8), 0, 0, 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                locked = false;
                // Once the slide ends, the moved position is written into layout parameters. A
                // left margin of 0.8 times the width (864 px on a 1080-wide screen) keeps the main
                // container shifted, so getLocationInWindow reports a nonzero x and other methods
                // see the menu as open.
                mainContainer.layout(0, 0, mainContainer.getWidth(), mainContainer.getHeight());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDisplaySize().x, mainContainer.getHeight());
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.setMargins((int) (getDisplaySize().x * 0.8f), 0, 0, 0);
                mainContainer.setLayoutParams(params);
            }
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.animate();
        anim = new TranslateAnimationEx(mainContainer, 200, (int)(this.getDisplaySize().x * 0.8), 0);
        anim.animate();
    }

    /**
     * Closes the menu and finishes any pending screen switch. If the main container already sits
     * at x 0, nothing animates. Otherwise both containers slide left by 80% of the width. At the
     * end the margin returns to 0, a new top or dictionary screen is initialized, and the menu
     * stops taking touches and is hidden.
     */
    public void hideMenu(View view) {
        if (this.locked) return;

        int position[] = new int[2];
        mainContainer.getLocationInWindow(position);
        boolean isClosed = position[0] == 0;
        // When already closed, only a dictionary screen is initialized here. The top screen is
        // initialized by onFragmentChanged itself in that state, and every other screen just hides
        // the spinner.
        if (isClosed)
        {
            // 閉じている時はアニメ無しで済ませる
            this.locked2 = false;
            String rex = "(_|^|/)([^_/]+)$";
            Pattern p = Pattern.compile(rex);
            Matcher m = p.matcher(this.viewCode);
            String method = "";
            if (m.find()) {
                method = m.group(2);
            }
            if (method.equals("dictionary")) {
                //初期化を呼ぶ
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (nextFragment instanceof DictionaryFragment) {
                            ((DictionaryFragment)nextFragment).initialize();
                            loading.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 0);

            } else {
                loading.setVisibility(View.INVISIBLE);
            }
            return;
        }
        this.locked = true;

        // Both locks are released only when the menu's slide ends, not when the main container's
        // slide ends.
        TranslateAnimationEx anim = new TranslateAnimationEx(mainContainer, 200, (int)(-this.getDisplaySize().x * 0.8), 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                mainContainer.layout(0, 0, mainContainer.getWidth(), mainContainer.getHeight());
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(getDisplaySize().x, mainContainer.getHeight());
                params.gravity = Gravity.TOP | Gravity.LEFT;
                params.setMargins(0, 0, 0, 0);
                mainContainer.setLayoutParams(params);

                String rex = "(_|^|/)([^_/]+)$";
                Pattern p = Pattern.compile(rex);
                Matcher m = p.matcher(viewCode);
                String method = "";
                if (m.find()) {
                    method = m.group(2);
                }
                // initialize runs in a posted task after the main container is back at x 0. The
                // instanceof checks skip screens whose nextFragment type doesn't match the code.
                if (nextFragment != null) {
                    if ("top".equals(viewCode)) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (nextFragment instanceof TopFragment) {
                                    ((TopFragment)nextFragment).initialize();
                                    loading.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 0);
                    } else if (method.equals("dictionary")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (nextFragment instanceof DictionaryFragment) {
                                    ((DictionaryFragment) nextFragment).initialize();
                                    loading.setVisibility(View.INVISIBLE);
                                }
                            }
                        }, 0);
                    } else {
                        loading.setVisibility(View.INVISIBLE);
                    }
                } else {
                    loading.setVisibility(View.INVISIBLE);
                }
            }
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.animate();
        anim = new TranslateAnimationEx(menuContainer,200, (int)(-this.getDisplaySize().x * 0.8), 0);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationEnd(Animation animation) {
                locked = false;
                locked2 = false;
                menuContainer.setClickable(false);
                menuContainer.setFocusable(false);
                menuContainer.setFocusable(false);
                menuContainer.setVisibility(View.INVISIBLE);
            }
            public void onAnimationStart(Animation animation) {
            }
            public void onAnimationRepeat(Animation animation) {
            }
        });
        anim.animate();
    }

    //デバイスサイズを取得
    public Point getDisplaySize() {
        // Returns the full display width and the display height minus frame.top, the top edge of
        // the visible window frame. For example, 1080x2340 with a frame top of 63 gives 1080x2277.
        // It is measured again on every call, so sizes follow rotation.
        Display disp = this.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        int deviceHeight;
        disp.getSize(size);
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        deviceHeight = size.y - frame.top;
        return new Point(size.x, deviceHeight);
    }

    /**
     * Only creates a LocalNotificationManager for this activity and keeps no reference to it.
     */
    public void setLocalNotifications() {
        new LocalNotificationManager(this);
    }

    /**
     * The first modal is added, makes the modal container clickable and slides the main container
     * out, except for web views. Further modals replace the shown one and go on the back stack, so
     * the back key pops them one by one back to the first.
     */
    public void addModal(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        if (this.modalFragment != null) {
            fm.beginTransaction().addToBackStack(null).replace(R.id.modal_container, fragment).setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).commit();
        } else {
            this.modalFragment = fragment;
            this.modalContainer.setClickable(true);
            Animation animation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.slide_out_left);
            animation.setFillAfter(true);
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN).add(R.id.modal_container, fragment).commit();
            if (!(this.modalFragment instanceof WebViewFragment)) {
                this.mainContainer.startAnimation(animation);
            }
        }
    }

    /**
     * With an empty back stack the given fragment is removed, the main container slides back and
     * the modal container stops taking touches. Otherwise only the top stacked modal is popped and
     * the argument is not used.
     */
    public void removeModal(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() == 0) {
            Animation animation = android.view.animation.AnimationUtils.loadAnimation(this, R.anim.slide_in_left);
            animation.setFillAfter(true);
            fm.beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE).remove(fragment).commit();
            if (!(this.modalFragment instanceof WebViewFragment)) {
                this.mainContainer.startAnimation(animation);
            }
            this.modalFragment = null;
            this.modalContainer.setClickable(false);
        } else {
            fm.popBackStack();
        }
    }

    //Androidバックボタン処理
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes things in order. A web-view modal steps back in its own history, and a
        // single modal is removed. An open menu closes, and any screen other than top returns to
        // top. Stacked modals and the top screen with nothing open fall through to the default
        // handling, which pops the back stack or leaves the activity.
        int position[] = new int[2];
        mainContainer.getLocationInWindow(position);
        boolean isClosed = position[0] == 0;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.modalFragment != null) {
                if (this.modalFragment instanceof WebViewFragment) {
                    ((WebViewFragment) this.modalFragment).goBack();
                    return true;
                }
                if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                    this.removeModal(this.modalFragment);
                    return true;
                }
            } else if (!isClosed) {
                this.hideMenu(null);
                return true;
            } else {
                if (!this.menuCode.equals("top")) {
                    this.changeMainFragment("top");
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // The menu key opens the menu only when it is closed and no modal is shown.
            if (isClosed && this.modalFragment == null) this.showMenu();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Loads the stored image for key through fileNames. Images wider than the screen are scaled
     * down to the screen width at the same aspect ratio and the original is recycled; 2000x1000 on
     * a 1080-wide screen becomes 1080x540. Any exception, including a missing file or data that
     * decodes to null, returns null.
     */
    public Bitmap decodeFile(String key) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;
        options.inPurgeable = true;
        options.inDither = true;
        try {
            InputStream is = new FileInputStream(this.getFilesDir() + "/" + this.fileNames.get(key));
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            try {
                is.close();
            } catch (IOException e) {}
            if (bitmap.getWidth() > this.getDisplaySize().x) {
                Bitmap ret = Bitmap.createScaledBitmap(bitmap, this.getDisplaySize().x, (int)(1.0f * this.getDisplaySize().x * bitmap.getHeight() / bitmap.getWidth()), true);
                bitmap.recycle();
                return ret;
            } else {
                return bitmap;
            }

        } catch (Exception e) {return null;}
    }

    /**
     * When the app returns on a different calendar day with the top screen shown, the top screen's
     * date is stale and the whole screen is reloaded. Days are compared as yyyyMMdd strings in the
     * default time zone.
     */
    @Override
    public void onRestart() {
        super.onRestart();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getDefault());
        Date now = calendar.getTime();

        if (this.menuCode.equals("top") && this.nextFragment instanceof TopFragment) {
            if (!sdf.format(((TopFragment)this.nextFragment).today).equals(sdf.format(now))) {
                // A reload already in progress skips this one. Clearing menuCode makes sure a
                // later menu tap on top isn't taken as the screen already shown.
                if (this.locked || this.locked2) return;
                this.locked = true;
                this.locked2 = true;
                this.menuContainer.setClickable(false);
                ((ViewGroup)this.nextFragment.getView()).removeAllViews();
                if (this.modalFragment != null) ((ViewGroup)this.modalFragment.getView()).removeAllViews();
                this.menuCode = "";
                this.loading.setVisibility(View.VISIBLE);
                this.nextFragment = new TopFragment();
                // load runs a full sync; start's reload branch then puts the new TopFragment in
                // place and clears locked.
                this.load();

            }
        }
    }

    /**
     * Passes the result of the Play services check to the map detail screen. This only happens
     * while a modal is open and the modal container holds a MapDetailFragment.
     */
    public void mapInitialize(boolean isAvailable) {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.modal_container);
        if (this.modalFragment != null && fragment instanceof MapDetailFragment) {
            ((MapDetailFragment)fragment).initialize(isAvailable);
        }
    }

    /**
     * Success initializes the map at once. A user-recoverable error shows the Play services dialog
     * with request code 1; its result is checked again in onActivityResult, and cancelling it
     * initializes with false. Any other error initializes with false.
     */
    public void checkGooglePlayAvailability() {
        int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (errorCode == ConnectionResult.SUCCESS) {
            this.mapInitialize(true);
        } else if (GooglePlayServicesUtil.isUserRecoverableError(errorCode)) {
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, 1, new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    mapInitialize(false);
                }
            });
            errorDialog.show();
        } else {
            this.mapInitialize(false);
        }
    }

    public void updateRegistration() {
        new FcmIntentService().updateRegistration(this);
    }

    /**
     * Request code 1 matches the dialog from checkGooglePlayAvailability. Availability is checked
     * again instead of trusting resultCode.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1) {
            int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
            if (errorCode == ConnectionResult.SUCCESS) {
                this.mapInitialize(true);
            } else {
                this.mapInitialize(false);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Sends a POST in the background to logPath followed by &code= and the code, not encoded.
     * Failures and the status code are ignored. The parameters are read again from the bundled
     * asset instead of using the field.
     */
    public void log(final String code) {
        if (code.equals("top")) return;
        Log.e("hoge", "log:" + code);
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    AssetManager assetManager = getResources().getAssets();
                    HashMap<String,String> parameters = (HashMap<String,String>)(new PlistParser().parse(assetManager.open("plist/ParametersCommon.plist")));
                    HttpPost request = new HttpPost(parameters.get("logPath") + "&code=" + code);
                    HttpResponse response = httpClient.execute(request);
                    // The shared client holds one connection; it is free again only once the
                    // answer has been read.
                    if (response.getEntity() != null) response.getEntity().consumeContent();
                } catch (IOException e) {}
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {}
        }.execute();
    }
}
