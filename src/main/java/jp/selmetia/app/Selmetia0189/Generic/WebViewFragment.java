/*
 * Shows a web page from the "url" argument inside a modal fragment, with a toolbar of close, back
 * and forward buttons scaled to the screen width. It depends on its host being MainActivity, which
 * supplies the display size, the tint colour, a shared loading indicator and removeModal. While a
 * page loads, the WebViewClient disables the navigation buttons. When the page finishes or its
 * title arrives, setNavigation re-enables them and shows only the directions the history allows. A
 * 500 ms lock drops repeated taps on the toolbar buttons.
 */
package jp.selmetia.app.Selmetia0189.Generic;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import java.io.IOException;
import java.util.HashMap;

import jp.selmetia.app.Selmetia0189.MainActivity;
import jp.selmetia.app.Selmetia0189.R;
import jp.selmetia.app.Selmetia0189.Util.PlistParser;

/**
 * Serves as the touch listener for its own toolbar buttons, so it can dim an icon while it is
 * pressed.
 */
public class WebViewFragment extends Fragment implements View.OnTouchListener {

    /**
     * Filled from the common parameters plist in onCreateView.
     */
    public HashMap<String,String> parameters;
    /**
     * Set in onAttach, which the fragment lifecycle runs before onCreateView, so the view setup
     * can already use it.
     */
    private MainActivity mainActivity;
    private WebView webView;
    private ImageButton backButton;
    private ImageButton forwardButton;
    /**
     * Ratio of the display width to a 320-pixel reference width; toolbar sizes are multiplied by
     * it.
     */
    private float factor;
    /**
     * Raised by setLock and cleared 500 ms later; while it is true, toolbar clicks are ignored.
     */
    private boolean locked = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // フラグメントの画面をインフレーションさせる
        final View view = inflater.inflate(R.layout.fragment_web_view, container, false);

        // For example, a display 720 pixels wide gives 720 / 320 = 2.25, and one 1080 pixels wide
        // gives 3.375.
        this.factor = this.mainActivity.getDisplaySize().x / 320.0f;

        LinearLayout navigationView = (LinearLayout) view.findViewById(R.id.navigation_view);
        // Only the height is scaled and the layout width is kept; for example, a height of 44 at
        // factor 2.25 becomes (int) 99.0 = 99.
        navigationView.setLayoutParams(new LinearLayout.LayoutParams(navigationView.getLayoutParams().width, (int) (navigationView.getLayoutParams().height * this.factor)));

        final TextView titleLabel = (TextView) view.findViewById(R.id.title_label);
        // getTextSize is already in pixels, so the scaled value is set with COMPLEX_UNIT_PX to
        // avoid applying display density a second time; for example, 17 px × 2.25 gives 38.25 px.
        titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX ,titleLabel.getTextSize() * this.factor);

        // 引数を取得
        Bundle arguments = getArguments();
        // The fragment must be given an arguments Bundle; if it carries no "url" entry, getString
        // returns null.
        final String url = arguments.getString("url");
        // Inside the anonymous listeners, `this` refers to the listener, so the fragment is
        // captured here for removeModal.
        final WebViewFragment fragment = this;

        // 閉じるボタン
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.close_button);
        // SRC_IN replaces the icon's colour with the tint and keeps the icon's alpha as its shape.
        closeButton.setColorFilter(this.mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        closeButton.setOnTouchListener(this);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A tap within 500 ms of an accepted one returns here; setLock is not called
                // again, so at most one unlock from clicks is pending.
                if (locked) {
                    return;
                }

                setLock();

                mainActivity.removeModal(fragment);
            }
        });

        // 戻るボタン
        this.backButton = (ImageButton) view.findViewById(R.id.back_button);
        this.backButton.setColorFilter(this.mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        this.backButton.setOnTouchListener(this);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (locked) {
                    return;
                }

                setLock();

                // When there is no history, the tap only takes the lock and does nothing else.
                if (webView.canGoBack()) {
                    // Both buttons stay disabled until the new page calls setNavigation.
                    backButton.setEnabled(false);
                    forwardButton.setEnabled(false);
                    webView.goBack();
                }
            }
        });

        // 進むボタン
        this.forwardButton = (ImageButton) view.findViewById(R.id.forward_button);
        this.forwardButton.setColorFilter(this.mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        this.forwardButton.setOnTouchListener(this);
        this.forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (locked) {
                    return;
                }

                setLock();

                if (webView.canGoForward()) {
                    backButton.setEnabled(false);
                    forwardButton.setEnabled(false);
                    webView.goForward();
                }
            }
        });

        // Both buttons start hidden, and the first setNavigation call decides from the history
        // which of them to show.
        this.backButton.setVisibility(View.INVISIBLE);
        this.forwardButton.setVisibility(View.INVISIBLE);

        // パラメーターを取得
        AssetManager assetManager = this.getResources().getAssets();
        try {
            // If opening or parsing the plist throws IOException, the rest of this block is
            // skipped, including the WebView setup and the load of the url.
            this.parameters = (HashMap) new PlistParser().parse(assetManager.open("plist/ParametersCommon.plist"));

            this.webView = (WebView) view.findViewById(R.id.web_view);
            this.webView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // mailto: and tel: links go to the system through ACTION_VIEW, and returning
                    // true stops the WebView from loading them itself.
                    if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                    // Any other URL shows the loading indicator, freezes navigation and returns
                    // false, so the WebView loads the URL in place.
                    mainActivity.loading.setVisibility(View.VISIBLE);
                    backButton.setEnabled(false);
                    forwardButton.setEnabled(false);
                    return false;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    titleLabel.setText(webView.getTitle());
                    mainActivity.loading.setVisibility(View.INVISIBLE);
                    setNavigation();
                }

                @Override
                public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                    // Hides the indicator and offers a dialog; Retry reloads the failed URL in the
                    // same view, and Cancel only closes the dialog.
                    super.onReceivedError(view, errorCode, description, failingUrl);
                    mainActivity.loading.setVisibility(View.INVISIBLE);
                    AlertDialog dialog = new AlertDialog.Builder(mainActivity)
                            .setTitle(getString(R.string.接続に失敗しました))
                            .setPositiveButton(getString(R.string.リトライ), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // 失敗したURLを再読み込み
                                    view.loadUrl(failingUrl);
                                }
                            })
                            .setNegativeButton(getString(R.string.キャンセル), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
            this.webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
                    // 位置情報の取得を許可するかユーザーに確認
                    new AlertDialog.Builder(mainActivity)
                            .setTitle(origin)
                            .setMessage("位置情報の利用を許可しますか？")
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The third argument, false, means the decision is not
                                    // retained, so the same origin is asked again next time.
                                    callback.invoke(origin, true, false);
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                }
                            })
                            .show();
                }

                @Override
                public void onReceivedTitle(WebView view, String title) {
                    super.onReceivedTitle(view, title);
                    // The title can arrive before the page finishes loading, so the label, the
                    // indicator and the buttons update here as well as in onPageFinished.
                    titleLabel.setText(title);
                    mainActivity.loading.setVisibility(View.INVISIBLE);
                    setNavigation();
                }

            });
            // Overview mode together with a wide viewport fits the page to the view width on first
            // display.
            this.webView.getSettings().setLoadWithOverviewMode(true);
            this.webView.getSettings().setUseWideViewPort(true);
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setGeolocationEnabled(true);
            this.webView.getSettings().setBuiltInZoomControls(true);
            this.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
            // With multiple windows turned off, links that target a new window open in this same
            // WebView.
            this.webView.getSettings().setSupportMultipleWindows(false);
            this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

            this.webView.loadUrl(url);

        } catch (IOException e) {}

        return view;
    }

    /**
     * Enables both buttons and shows each one only if its direction exists; on the first page both
     * stay hidden, and after one link is followed only back is visible.
     */
    private void setNavigation() {
        this.backButton.setEnabled(true);
        this.forwardButton.setEnabled(true);
        this.backButton.setVisibility(this.webView.canGoBack() ? View.VISIBLE : View.INVISIBLE);
        this.forwardButton.setVisibility(this.webView.canGoForward() ? View.VISIBLE : View.INVISIBLE);
    }

    // フラグメントが追加・削除されたときのアニメーション
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // Opening slides the fragment up and closing slides it down; any other transition falls
        // back to the default animation for nextAnim.
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && enter) {
            return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_in_up);
        }
        if (transit == FragmentTransaction.TRANSIT_FRAGMENT_CLOSE && !enter) {
            return AnimationUtils.loadAnimation(this.getActivity(), R.anim.slide_out_down);
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    // フラグメントが親アクティビティに関連づけられたときに呼び出される
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity is not MainActivity.
        this.mainActivity = (MainActivity) activity;
    }

    /**
     * new Handler() binds to the looper of the calling thread, the UI thread when called from a
     * click, so the unlock runs on the same thread that reads the flag.
     */
    private void setLock() {
        this.locked = true;
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                locked = false;
            }
        }, 500);
    }

    /**
     * Lets a caller step back through the history without the tap lock; with no history left, it
     * closes the modal instead.
     */
    public void goBack() {

        if (this.webView.canGoBack()) {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
            this.webView.goBack();
        } else {
            this.mainActivity.removeModal(this);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // タッチ中はアイコンを暗くし、離したら元の色に戻す
        if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            ImageView imageView = (ImageView) view;
            // ImageView.setColorFilter(int) uses SRC_ATOP, so a translucent black (alpha 100 of
            // 255) is laid over the icon's visible pixels.
            imageView.setColorFilter(Color.argb(100, 0, 0, 0));
        } else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
            ImageView imageView = (ImageView) view;
            // Restores the same tint the button was given when the view was created.
            imageView.setColorFilter(mainActivity.tintColor, PorterDuff.Mode.SRC_IN);
        }
        // Returning false lets the click listener still receive the event.
        return false;
    }
}
