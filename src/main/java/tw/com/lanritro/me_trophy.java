/*
 * Shows the user's trophy page in a WebView, first from HTML cached under "ol_MeAwardHtml" or from
 * a localized bundled asset. When online, it refreshes the page from the award-info SOAP service.
 * The service callback caches non-empty HTML and loads it into the same WebView field. Back
 * navigation, from either the title bar or the back key, returns to me_main. Of the intercepted
 * links, only two exact URLs do anything, and they open the instruction page.
 */
package tw.com.lanritro;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;

import java.util.HashMap;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.lanleto.R;

public class me_trophy extends MainActivity
{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView; the result is passed on to the
        // title-bar setup.
        boolean bCustomTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.me_awardinfo);

        try
        {
            initTitleBarWithBackBtn(bCustomTitle, getString(R.string.strMyTrophy));

            TextView tvUpdateTime = (TextView)this.findViewById(R.id.tvUpdateTime);
            initSubTitleStyle(tvUpdateTime);
            tvUpdateTime.setText(this.getResources().getString(R.string.strUpdateTime) + GetDateTimeUtil.getDateTime());

            // initWebView
            wvComment = (WebView) this.findViewById(R.id.wvMain);
            wvComment.setBackgroundColor(Color.WHITE);
            wvComment.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // This overrides the white set above and leaves the background transparent.
            wvComment.setBackgroundColor(0);
            wvComment.setWebViewClient(new AwardWebViewClient());
            Configuration scconfig = this.getResources().getConfiguration();
            int screenSize = scconfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // Large and extra-large screens start at 200% zoom.
            if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) && wvComment.getSettings() != null)
            {
                wvComment.setInitialScale(200);
            }

            // The request is sent before the cached page is loaded. With no connection,
            // CallService returns without a request and only the cached or bundled page is shown.
            CallService();

            String strHtml = dbHelper.GetHtmlData(userinfo.getUserId(), "ol_MeAwardHtml");
            // A missing, empty or "anyType{}" cache falls back to the bundled page for the
            // language; unlisted languages use the English page.
            if (strHtml == null || strHtml.length() <= 0 || strHtml.equals("anyType{}"))
            {
                String currentlanguage = getString(R.string.language);
                if ("zh-tw".equals(currentlanguage))
                    wvComment.loadUrl("file:///android_asset/award_zh-tw.htm");
                else if ("zh-cn".equals(currentlanguage))
                    wvComment.loadUrl("file:///android_asset/award_zh-cn.htm");
                else if ("en-us".equals(currentlanguage))
                    wvComment.loadUrl("file:///android_asset/award_en-us.htm");
                else if ("th-th".equals(currentlanguage))
                    wvComment.loadUrl("file:///android_asset/award_th-th.htm");
                else if ("ja-jp".equals(currentlanguage))
                    wvComment.loadUrl("file:///android_asset/award_ja-jp.htm");
                else
                    wvComment.loadUrl("file:///android_asset/award_en-us.htm");
            }
            else
            {
                // Relative images/ references are pointed into the app's asset folder; unlike
                // me_main, no href or table rewriting is done.
                strHtml = strHtml.replaceAll("images/", "file:///android_asset/images/");
                wvComment.loadDataWithBaseURL("file:///android_asset/", strHtml, "text/html", "UTF-8", "");
            }
        }
        catch (Exception e)
        {
            commonfun.sendErrLog(e, this, "me_trophy onCreate Exception");
        };
    }

    /**
     * Assigned in onCreate and also loaded by the service callback.
     */
    private WebView wvComment;

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    private void CallService()
    {
        if(!commonfun.haveInternet(this))
        {
            return;
        }

        // Sends the stored credentials, the app language and the fixed version string "a1.2". The
        // result codes act as in me_main: "0" carries "infoHtml", "4" opens member plan setup and
        // "2" logs out with a dialog.
        SoapProvider.getInstance().getHomeAPI().getNewAwardInfoV2(userinfo.getUserName(), userinfo.getUserPwd(), getString(R.string.language), "a1.2",
                new SoapRequestFinish()
                {
                    public void onRequestFinish(String requestName, String result, HashMap<String, Object> objMap)
                    {
                        String strHtml = null;
                        if ("0".equals(result))
                        {
                            strHtml = (String)objMap.get("infoHtml");

                            if(strHtml != null && !strHtml.equals("anyType{}") && strHtml.length() > 0)
                            {
                                // The page is cached for the next visit only when it is non-empty
                                // and not "anyType{}".
                                dbHelper.UpdateHtml(userinfo.getUserId(), "ol_MeAwardHtml", strHtml);
                            }
                        }
                        else if ("4".equals(result))
                            commonfun.goAndSetMemberPlan(me_trophy.this, true);
                        else if ("2".equals(result))
                            userLogoutAndShowDialog();

                        // Any result other than "0" leaves strHtml null, so the page on screen
                        // stays.
                        if (strHtml != null && strHtml.length() > 0 && !strHtml.equals("anyType{}"))
                        {
                            strHtml = strHtml.replaceAll("images/", "file:///android_asset/images/");
                            wvComment.loadDataWithBaseURL("file:///android_asset/", strHtml, "text/html", "UTF-8", "");
                        }
                    }
                });
    }

    /**
     * 點選left title的back button時，會呼叫這個函式
     * @param v
     */
    protected void onTitleBackClick(View v)
    {
        super.onTitleBackClick(v);
        // The title back button follows the back-key path, which here leads to me_main.
        onBackPressed();    //call self-define logic
    }

    @Override
    public void onBackPressed()
    {
        // Starts me_main anew and finishes this page instead of popping the back stack.
        Intent intent = new Intent();
        intent.setClass(this, me_main.class);
        startActivity(intent);
        finish();
    }

    private class AwardWebViewClient extends WebViewClient
    {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            if (url.equals("file:///android_asset/awards") || url.equals("file:///android_asset/me_main_big/awards"))
            {
                Intent intent = new Intent();
                intent.setClass(me_trophy.this, me_instruction.class);
                startActivity(intent);
            }
            return true;
        }
    }
}
