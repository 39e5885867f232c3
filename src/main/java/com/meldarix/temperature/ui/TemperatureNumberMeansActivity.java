/*
 * Shows a help page explaining temperature values in a WebView, loaded from a bundled HTML asset.
 * The asset is chosen by the saved unit preference and by the app's language string resource. The
 * title bar's button just closes the screen.
 */
package com.meldarix.temperature.ui;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class TemperatureNumberMeansActivity extends MainActivity {
    private static final String TAG = TemperatureNumberMeansActivity.class.getSimpleName();

    /**
     * Stays null if the layout lacks the view, in which case nothing is loaded.
     */
    WebView wv_tips = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean titleBarInside = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.temperature_sdk_number_means_layout);


        initTitleBarWithRightBtn(
                titleBarInside,
                false,
                this.getString(R.string.data_mean_title),
                this.getString(R.string.strNotificationOff));


        this.findView();
    }


    private void findView() {
        wv_tips = findViewById(R.id.wv_tips);
        if (wv_tips != null) {

            wv_tips.setBackgroundColor(Color.WHITE);
            WebSettings webSettings = wv_tips.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            // Wide viewport with overview mode makes the page lay out at its own width and then
            // scale to fit the screen.
            webSettings.setUseWideViewPort(true);  //將圖片調整到適合webview的大小
            webSettings.setLoadWithOverviewMode(true); // 縮放至螢幕的大小

            String sUrl;

            SharedPreferences shareData = getSharedPreferences("MeasureUnit", 0);
            // Same preference as the modify screen: "0" is Celsius, "1" is Fahrenheit, and the
            // default is 0.
            String unit = String.valueOf(shareData.getInt("temperatureUnit", 0));
            String LANGUAGE_STATUS = getString(R.string.language);

            // Five language codes have their own page; any other language falls back to the
            // English page of the chosen unit.
            if (unit.equals("0")) {
                if ("zh-tw".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_celsius_tw.htm";
                else if ("zh-cn".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_celsius_cn.htm";
                else if ("en-us".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_celsius_en.htm";
                else if ("th-th".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_celsius_th.htm";
                else if ("ja-jp".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_celsius_ja.htm";
                else sUrl = "file:///android_asset/temp_colormean/temp_colormean_celsius_en.htm";

            } else if (unit.equals("1")) {
                if ("zh-tw".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_fahrenheit_tw.htm";
                else if ("zh-cn".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_fahrenheit_cn.htm";
                else if ("en-us".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_fahrenheit_en.htm";
                else if ("th-th".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_fahrenheit_th.htm";
                else if ("ja-jp".equals(LANGUAGE_STATUS))
                    sUrl = "file:///android_asset/temp_colormean/temp_colormean_fahrenheit_ja.htm";
                else sUrl = "file:///android_asset/temp_colormean/temp_colormean_fahrenheit_en.htm";

            } else sUrl = "file:///android_asset/temp_colormean/temp_colormean_celsius_tw.htm";
            Log.i(TAG, "trying open web in asset : " + sUrl);
            wv_tips.loadUrl(sUrl);
        }
    }

    @Override
    protected void onClickTitleBarButton(View v) {
        super.onClickTitleBarButton(v);
        this.finish();
    }

}
