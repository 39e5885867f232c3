/*
 * Shows a local HTML page that explains the meaning of the displayed numbers. The page is loaded
 * from the app's assets, in a folder named by a string resource so that each locale can point to
 * its own copy.
 */
package com.meldarix.ecgbox.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.meldarix.ecgbox.utility.BaseActivity;

import tw.com.lanleto.R;

/**
 * WebView of number means.
 */
public class HeartRhythmNumberMeansActivity extends BaseActivity {
    private static final String TAG = "HR_NM_Activity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The result of requesting the custom title feature is passed on as the title bar's
        // visibility flag.
        boolean isShow_iv_unsync = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.ecg_activity_heart_rhythm_number_means_asset_web);
        initTitleBarWithoutIcon(isShow_iv_unsync,  getString(R.string.data_mean_title));
        findView();
    }

    /**
     * 載入於asset中的Web文件.
     */

    private void findView() {
        WebView wv_tips = findViewById(R.id.wv_tips);
        // If the layout has no WebView with this id, nothing is loaded.
        if (wv_tips != null) {
            WebSettings webSettings = wv_tips.getSettings();
            //WebView 支援 Java Script
            webSettings.setJavaScriptEnabled(true);
            // JavaScript, DOM storage and database storage are all enabled so the page's scripts
            // can run and keep data.
            webSettings.setDomStorageEnabled(true);
            //開啟 db storage API
            webSettings.setDatabaseEnabled(true);
            webSettings.setDatabasePath("/data/data/" + getPackageName() + "/databases");
            // A wide viewport combined with overview mode makes the page fit the screen width.
            webSettings.setUseWideViewPort(true);
            webSettings.setLoadWithOverviewMode(true);
            // The folder name comes from a string resource and the file name is fixed.
            String urlpath = String.format("file:///android_asset/%s/number_mean_w640.html", getString(R.string.ecg_number_means_asset_folder_name));
            Log.i(TAG, "trying open web in asset : " + urlpath);
            wv_tips.loadUrl(urlpath);
        }
    }
}
