/*
 * Shows the shop site in a WebView, logging in through a background service first when the URL
 * points at the shop host and no valid cookie exists. onCreate takes the URL from an intent extra
 * or from preferences, sets up the WebView and registers the login receiver. It then either starts
 * the login service or loads the page, and shows a wait overlay either way. On success the
 * receiver stores the returned cookies with a two-month expiry; on failure it records a message.
 * In both cases it then loads the page, and the chrome client hides the overlay once loading
 * completes and shows any pending failure alert.
 */
package tw.com.lanritro;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.zendarel.service.LoginByPortalService;
import com.zendarel.utility.MainActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import tw.com.lanleto.R;

/**
 * 商店Activity
 * <p>ShopActivity extends MainActivity</p>
 */
@SuppressWarnings("Convert2Lambda")
public class ShopActivity extends MainActivity {

    private final static String TAG = "ShopActivity";

    /**
     * Broadcast action the login receiver is filtered on.
     */
    public static final String LoginByPortalService = "WowGoHealth_LoginByPortalService";

    /**
     * Failure text set by the receiver and shown by showLoginFailAlert once the page has loaded.
     * It stays empty if no failure was recorded.
     */
    private String message = "";
    private String shopUrl;
    private WebView wvControl;
    /**
     * Set on a failed login so the alert waits until the page finishes loading instead of
     * appearing while the overlay is up.
     */
    private boolean loginFailAlertFlag = false;
    private RelativeLayout rlWaitView;
    /**
     * True only between a loadUrl issued by onCreate or the receiver and its completion. Progress
     * events outside that window, such as links followed inside the page, are ignored.
     */
    private boolean initFlag = false;
    /**
     * Set once a value below 100 is seen for the current load, so a 100 ends the wait only after
     * an earlier lower value.
     */
    private boolean progressFlag = false;
    private long startTimestamp = 0;
    private long startTimestampLogin = 0;

    /**
     * 商店網頁設定客製化
     */
    private static class NewsWebViewClient extends WebViewClient {

        /**
         * 複寫shouldOverrideUrlLoading並回傳true, 網頁不會跳到手機瀏覽器, 會繼續停留在webView
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Reloading the link in the same view and returning true keeps navigation inside the
            // WebView. The class is static, so it cannot touch activity state.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            // Errors are only logged; the overlay logic does not react to them.
            Log.d(TAG, "errorCode: " + errorCode + ", description: " + description);
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    /**
     * 商店網頁設定客製化(顯示等待UI)
     */
    private class NewsWebChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int progress) {
            Log.d(TAG, "progress: " + progress);

            // Trace of a tracked load: progress 10 records startTimestamp and sets progressFlag,
            // 60 does nothing, and 100 clears both flags, hides the overlay, raises any pending
            // alert and logs the time. For example, 2045 ms logs as "2.045", since %03d pads the
            // milliseconds.
            if (initFlag) {
                if (!progressFlag && progress != 100) {
                    startTimestamp = new Date().getTime();
                    progressFlag = true;
                } else if (progressFlag && progress == 100) {
                    long endTimestamp = new Date().getTime();

                    progressFlag = false;
                    initFlag = false;
                    rlWaitView.setVisibility(View.GONE);

                    if (loginFailAlertFlag) {
                        showLoginFailAlert();
                    }

                    long duration = endTimestamp - startTimestamp;
                    Log.d(TAG, "網頁加載時間: " + duration / 1000 + "."
                            + String.format(Locale.US, "%03d", duration % 1000) + "秒");
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        boolean featureOn;

        featureOn = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.app_news_content);

        initTitleBarWithBackAndRightBtn(
                featureOn,
                getString(R.string.strShop),
                "",
                getString(R.string.return_to_home)
        );

        /* init tabbar */
        LinearLayout rlWebcontentbottombar = findViewById(R.id.ll_tabbar);
        initBottomTabBar(rlWebcontentbottombar, 7);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String prefShopUrl = settings.getString("ShopUrl", "");
        // prefShopUrl is kept apart from shopUrl. The cookie lookup and the login service use the
        // stored URL even when an intent extra overrides the page to load.
        shopUrl = prefShopUrl;
        if (getIntent().hasExtra("url")) {
            shopUrl = getIntent().getStringExtra("url");
        }
        Log.d(TAG, "shop: " + shopUrl);

        CookieManager cookieManager;

        rlWaitView = findViewById(R.id.rlWaitView);
        wvControl = findViewById(R.id.wvnews_content);
        if (wvControl != null) {
            wvControl.setBackgroundColor(0xFFFFFFFF);
            wvControl.setWebViewClient(new NewsWebViewClient());
            wvControl.setWebChromeClient(new NewsWebChromeClient());

            WebSettings webSettings = wvControl.getSettings();

            if (webSettings != null) {
                webSettings.setBuiltInZoomControls(true);
                webSettings.setDisplayZoomControls(false);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                webSettings.setUseWideViewPort(true);
                webSettings.setLoadWithOverviewMode(true);

                int dpi = getResources().getDisplayMetrics().densityDpi;
                WebSettings.ZoomDensity zoomDensity;

                // Low density maps to CLOSE and high to FAR. Medium and every other density,
                // including anything above high, use MEDIUM.
                switch (dpi) {
                    case DisplayMetrics.DENSITY_LOW:
                        zoomDensity = WebSettings.ZoomDensity.CLOSE;
                        break;
                    case DisplayMetrics.DENSITY_MEDIUM:
                        zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                        break;
                    case DisplayMetrics.DENSITY_HIGH:
                        zoomDensity = WebSettings.ZoomDensity.FAR;
                        break;
                    default:
                        zoomDensity = WebSettings.ZoomDensity.MEDIUM;
                }
                wvControl.getSettings().setDefaultZoom(zoomDensity);
            }
        }

        IntentFilter filter = new IntentFilter(LoginByPortalService);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ContextCompat.registerReceiver(
                getApplicationContext(),
                onLoginByPortalService,
                filter,
                ContextCompat.RECEIVER_NOT_EXPORTED
        );

        // The host test is a substring match anywhere in the URL. Any other URL skips login and
        // loads directly.
        if (shopUrl.contains("shop.healthapp.example")) {
            cookieManager = CookieManager.getInstance();

            String cookie = cookieManager.getCookie(prefShopUrl);

            // 若使用者尚未登入商店, 或是cookie已過有效期限, 需要重新登入
            if (cookie == null || settings.getLong("Cookie_Expires_Timestamp", 0) <=
                    System.currentTimeMillis()) {

                Intent myIntent = new Intent();
                myIntent.setPackage(getPackageName());
                myIntent.addCategory(Intent.CATEGORY_DEFAULT);
                myIntent.putExtra("shopUrl", prefShopUrl);
                myIntent.setClass(this, LoginByPortalService.class);
                startService(myIntent);
                // initFlag stays false on this path, so nothing is tracked until the receiver
                // issues its own loadUrl.
                startTimestampLogin = new Date().getTime();
            } else {
                initFlag = true;
                wvControl.loadUrl(shopUrl);
            }
        } else {
            initFlag = true;
            wvControl.loadUrl(shopUrl);
        }
        // The overlay is shown on both paths and hidden only by the chrome client when a tracked
        // load reaches 100.
        rlWaitView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Wrapped so that a failed unregister does not crash teardown; the exception is only
            // printed.
            getApplicationContext().unregisterReceiver(onLoginByPortalService);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showLoginFailAlert() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.remind)
                .setMessage(message)
                .setPositiveButton(R.string.submit, null)
                .show();
    }

    private final BroadcastReceiver onLoginByPortalService = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");

            long endTimestampLogin = new Date().getTime();
            long duration = endTimestampLogin - startTimestampLogin;
            // The time is measured from the moment onCreate started the login service.
            Log.d(TAG, "登入時間: " + duration / 1000 + "." + duration % 1000 + "秒");

            if ("0".equals(result)) {
                loginFailAlertFlag = false;

                String Cookie_ASPXANONYMOUS = intent.getStringExtra("Cookie_ASPXANONYMOUS");
                String Cookie_DOTNETNUKE = intent.getStringExtra("Cookie_DOTNETNUKE");

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ShopActivity.this);
                // Each value is committed with its own apply. A missing extra is stored as null.
                settings.edit().putString("Cookie_ASPXANONYMOUS", Cookie_ASPXANONYMOUS).apply();
                settings.edit().putString("Cookie_DOTNETNUKE", Cookie_DOTNETNUKE).apply();

                // 設定cookie的有效期限為兩個月
                Calendar expiresCal = Calendar.getInstance();
                // Calendar.add clamps at the end of a month, so the 31st becomes the last day of a
                // shorter target month.
                expiresCal.add(Calendar.MONTH, 2);
                settings.edit().putLong("Cookie_Expires_Timestamp", expiresCal.getTimeInMillis())
                        .apply();

                CookieManager cookieManager = CookieManager.getInstance();

                cookieManager.setAcceptCookie(true);
                // Both cookies are set against shopUrl, so they apply to the page loaded just
                // below.
                cookieManager.setCookie(shopUrl, Cookie_ASPXANONYMOUS);
                cookieManager.setCookie(shopUrl, Cookie_DOTNETNUKE);

                ShopActivity.this.rlWaitView.setVisibility(View.VISIBLE);

            } else if ("1".equals(result) || "2".equals(result)) {
                loginFailAlertFlag = true;
                message = getString(R.string.login_result_error_code_2);
            } else if ("6".equals(result)) {
                loginFailAlertFlag = true;
                message = getString(R.string.login_result_error_code_6);
            } else {
                loginFailAlertFlag = true;
                message = getString(R.string.shop_login_fail_message);
            }
            // The page loads whatever the login outcome. A failure alert appears only after this
            // load reaches 100.
            initFlag = true;
            wvControl.loadUrl(shopUrl);
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent ev) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && ev.getAction() == KeyEvent.ACTION_DOWN) {
            // Returning true consumes the key. With no history left, the main page is opened and
            // this screen closes.
            if (wvControl.canGoBack()) {
                wvControl.goBack();
            } else {
                Intent mainIntent = new Intent();
                mainIntent.setClass(this, MyMainPage.class);
                startActivity(mainIntent);
                finish();
            }
            return true;
        }
        // If it wasn't the Back key, bubble up to the default system behavior
        return super.onKeyDown(keyCode, ev);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // Unlike the hardware back key, the title back button ignores the WebView history and
        // always returns to the main page.
        Intent mainIntent = new Intent();
        mainIntent.setClass(this, MyMainPage.class);
        startActivity(mainIntent);
        finish();
    }

    @Override
    public void goToTabShop(View v) {

    }
}
