/*
 * Shows an explanatory page in a WebView, choosing a bundled HTML asset from the app's language
 * string resource and falling back to the English page for any other value. Both the back key and
 * the title bar button simply finish the activity.
 */
package tw.Calsanix;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class OximeterInfo extends MainActivity{

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, and its result is passed to the
        // title bar setup.
        boolean isURL= requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.oximeter_info);
        //initialize title bar
        String title =getString(R.string.data_mean_title);
        String right=getString(R.string.strNotificationOff);
        initTitleBarWithRightBtn(isURL,false, title,right);


        WebView webview1= findViewById(R.id.webView1);
        webview1.setBackgroundColor(Color.WHITE);

        String strLanguage=getResources().getString(R.string.language);
        // The match is exact and case-sensitive, so "zh-TW" or an empty string would load the
        // English page.
        switch (strLanguage) {
            case "zh-tw":
                webview1.loadUrl("file:///android_asset/Oximeter_info_tw.html");
                break;
            case "zh-cn":
                webview1.loadUrl("file:///android_asset/Oximeter_info_cn.html");
                break;
            case "ja-jp":
                webview1.loadUrl("file:///android_asset/Oximeter_info_ja.html");
                break;
            default:
                webview1.loadUrl("file:///android_asset/Oximeter_info_en.html");
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        // Only finish is called, so the activity closes at once.
        finish();
    }


    @Override
    protected void onClickTitleBarButton(View view){
        super.onClickTitleBarButton(view);
        finish();
    }
}
