/*
 * Shows the localized medal instruction page from bundled HTML assets in a WebView, under a title
 * bar with a back button. The asset is chosen by the app's language string resource, and any
 * unlisted value falls back to the Traditional Chinese page.
 */
package tw.com.lanritro;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class me_instruction extends MainActivity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title feature must be requested before setContentView. Its result tells
        // initTitleBarWithBackBtn whether the custom title is available.
        boolean bCustomTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.me_instruction);

        try
        {
            initTitleBarWithBackBtn(bCustomTitle, getString(R.string.strMedalInstruction));

            WebView wv = (WebView) this.findViewById(R.id.wvMedalInstruction);
            wv.setBackgroundColor(0xffffffff);
            wv.setWebViewClient(new WebViewClient());
            wv.setWebChromeClient(new WebChromeClient());
            wv.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // This overrides the white set above and leaves the WebView background fully
            // transparent.
            wv.setBackgroundColor(0);
            WebSettings webSettings = wv.getSettings();
            Configuration scconfig = this.getResources().getConfiguration();
            int screenSize = scconfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // Large and extra-large screens start at 200% zoom; smaller screens keep the WebView
            // default.
            if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) && webSettings != null)
            {
                wv.setInitialScale(200);
            }
            String currentlanguage = getString(R.string.language);
            if ("zh-tw".equals(currentlanguage))
                wv.loadUrl("file:///android_asset/awards_zh-tw.htm");
            else if ("zh-cn".equals(currentlanguage))
                wv.loadUrl("file:///android_asset/awards_zh-cn.htm");
            else if ("en-us".equals(currentlanguage))
                wv.loadUrl("file:///android_asset/awards_en-us.htm");
            else if ("th-th".equals(currentlanguage))
                wv.loadUrl("file:///android_asset/awards_th-th.htm");
            else if ("ja-jp".equals(currentlanguage))
                wv.loadUrl("file:///android_asset/awards_ja-jp.htm");
            else
                wv.loadUrl("file:///android_asset/awards_zh-tw.htm");
        }
        catch (Exception e)
        {
            // Any failure while building the page is sent to the error log, and the activity stays
            // open with whatever was set up before the failure.
            commonfun.sendErrLog(e, this, "me_instruction onCreate Exception");
        };
    }

    @Override
    protected void onTitleBackClick(View v)
    {
        super.onTitleBackClick(v);
        // The title-bar back button is routed through the same back handling as the hardware back
        // key.
        onBackPressed();    //call self-define logic
    }
}
