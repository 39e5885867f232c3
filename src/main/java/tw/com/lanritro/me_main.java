/*
 * Shows the user's personal summary page: a WebView filled with cached or bundled HTML, an
 * optional points badge in the title bar, and the bottom tab bar. onCreate renders whatever is
 * available at once. When online, it shows a progress dialog and calls the home-info SOAP service,
 * whose callback caches and displays fresh HTML and then starts the points service. That service's
 * broadcast, caught by ResponseReceiver, closes the progress dialog and updates the points badge.
 * Links in the page are intercepted and turned into activity launches.
 */
package tw.com.lanritro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zendarel.service.GetPointsService;
import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.GetDateTimeUtil;
import com.zendarel.utility.MainActivity;

import java.util.HashMap;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapRequestFinish;
import tw.com.meldarix.wghserieslibrary.entity.PointRecord;
import tw.com.lanleto.R;

public class me_main extends MainActivity
{
    /**
     * Set once in onCreate from the theme. When false, the title bar has no points badge and
     * ResponseReceiver only closes the progress dialog.
     */
    private boolean isPointShow = false;
    /**
     * Shown in onCreate only when online. It is closed by ResponseReceiver, by
     * CallGetPointsService when offline, or in onDestroy.
     */
    private ProgressDialog pd;
    /**
     * These are the points icon and the button showing the number. Both stay null unless
     * isPointShow is true, and every visibility change shows or hides them together.
     */
    private Button titleRightBtn;
    private Button titleSetBtn;
    /**
     * This broadcast action is used both in the receiver's IntentFilter and for the action check
     * in onReceive.
     */
    public static final String GetPointsService = "WowGoHealthGET_POINTS_SERVICE";
    private ResponseReceiver receiver;
    private WebView wvComment;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The custom title must be requested before setContentView; the result is passed on to the
        // title-bar setup.
        boolean bCustomTitle = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

        setContentView(R.layout.me_main_webview);

        try
        {
            isPointShow = CustomThemeHelper.getInstance().getMeProgressShowPoint();

            if(isPointShow)
            {
                initTitleBar(bCustomTitle,
                        getString(R.string.strMe),
                        "",
                        false,
                        false,
                        true, //Right
                        false,
                        false);

                titleRightBtn = getTitleRightBtn();
                titleSetBtn = getTitleSetBtn();
                if(titleRightBtn != null && titleSetBtn != null)
                {
                    titleRightBtn.setBackgroundResource(R.drawable.btn_points);
                    // Seeds the badge from the last locally stored points. A missing record or the
                    // value -1 hides both buttons until the points broadcast arrives.
                    PointRecord pointRecord = dbHelper.selectLastPoints(userinfo.getUserId());
                    if(pointRecord == null || pointRecord.getPoints() == -1)
                    {
                        titleSetBtn.setVisibility(View.INVISIBLE);
                        titleRightBtn.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        titleSetBtn.setText(String.valueOf(pointRecord.getPoints()));
                        titleSetBtn.setVisibility(View.VISIBLE);
                        titleRightBtn.setVisibility(View.VISIBLE);
                    }
                }
            }
            else
            {
                initTitleBarWithoutIcon(bCustomTitle, getString(R.string.strMe));
            }

            initBottomTabBar((LinearLayout) findViewById(R.id.ll_tabbar), 1);

            TextView tvUpdateTime = (TextView)this.findViewById(R.id.tvUpdateTime);
            initSubTitleStyle(tvUpdateTime);
            tvUpdateTime.setText(this.getResources().getString(R.string.strUpdateTime) + GetDateTimeUtil.getDateTime());

            // initWebView
            wvComment = (WebView) this.findViewById(R.id.wvMain);
            wvComment.setBackgroundColor(Color.WHITE);
            wvComment.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
            // This overrides the white set above and leaves the background transparent.
            wvComment.setBackgroundColor(0);
            wvComment.setWebViewClient(new MeMainWebViewClient());
            Configuration scconfig = this.getResources().getConfiguration();
            int screenSize = scconfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
            // Large and extra-large screens start at 200% zoom.
            if ((screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE || screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) && wvComment.getSettings() != null)
            {
                wvComment.setInitialScale(200);
            }

            //don't allow moving
            wvComment.setOnTouchListener(new View.OnTouchListener()
            {
                public boolean onTouch(View v, MotionEvent event)
                {
                    // Only drag moves are consumed, so the page cannot be scrolled by dragging but
                    // taps still reach links.
                    if (event.getAction() == MotionEvent.ACTION_MOVE)
                        return true;
                    else
                        return false;
                }
            });

            receiver = new ResponseReceiver();
            IntentFilter intentFilter = new IntentFilter(GetPointsService);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            // Registered on the application context with RECEIVER_NOT_EXPORTED, so only broadcasts
            // from inside the app reach it. onDestroy must unregister it from that same context.
            ContextCompat.registerReceiver(getApplicationContext(), receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

            String strHtml = dbHelper.GetHtmlData(userinfo.getUserId(), "ol_MeHtml");
            // "anyType{}" is treated like an empty value here and in CallService, so such a cached
            // value falls back to a bundled page.
            if (strHtml == null || strHtml.length() <= 0 || strHtml.equals("anyType{}"))
            {
                // The stored weight unit picks the page set. 0 loads home_*.htm and 1 loads the
                // home_lb_* variants; any other value loads nothing until the service responds.
                // Unlisted languages use the English page in both sets.
                int weightUnit = getSharedPreferences("MeasureUnit",0).getInt("weightUnit", 0);

                if(weightUnit == 0)
                {
                    switch(getResources().getString(R.string.language))
                    {
                        case "zh-tw":
                            wvComment.loadUrl("file:///android_asset/home_zh-tw.htm");
                            break;
                        case "zh-cn":
                            wvComment.loadUrl("file:///android_asset/home_zh-cn.htm");
                            break;
                        case "en-us":
                            wvComment.loadUrl("file:///android_asset/home_en-us.htm");
                            break;
                        case "ja-jp":
                            wvComment.loadUrl("file:///android_asset/home_ja-jp.htm");
                            break;
                        default:
                            wvComment.loadUrl("file:///android_asset/home_en-us.htm");
                            break;
                    }
                }
                else if(weightUnit == 1)
                {
                    switch(getResources().getString(R.string.language))
                    {
                        case "zh-tw":
                            wvComment.loadUrl("file:///android_asset/home_lb_zh-tw.htm");
                            break;
                        case "zh-cn":
                            wvComment.loadUrl("file:///android_asset/home_lb_zh-cn.htm");
                            break;
                        case "en-us":
                            wvComment.loadUrl("file:///android_asset/home_lb_en-us.htm");
                            break;
                        case "ja-jp":
                            wvComment.loadUrl("file:///android_asset/home_lb_ja-jp.htm");
                            break;
                        default:
                            wvComment.loadUrl("file:///android_asset/home_lb_en-us.htm");
                            break;
                    }
                }
            }
            else
            {
                strHtml = getReplaceInfoHtml(strHtml);
                wvComment.loadDataWithBaseURL("file:///android_asset/", strHtml, "text/html", "UTF-8", null);
            }

            // Offline, no dialog is shown and the page keeps the cached or bundled content.
            if (commonfun.haveInternet(this))
            {
                String strPlease = getResources().getString(R.string.processing);
                // Indeterminate and not cancelable.
                pd = ProgressDialog.show(this, "", strPlease, true, false);
                CallService();
            }
        }
        catch (Exception e)
        {
            // Any failure during setup is logged, so the page may show only part of its content.
            commonfun.sendErrLog(e, this, "me_main onCreate Exception");
        };
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Dismisses a dialog that is still showing so it does not outlive the activity.
        if (pd != null && pd.isShowing())
        {
            pd.dismiss();
        }

        if (receiver != null)
        {
            try
            {
                // Unregisters from the application context used for registration. If onCreate
                // failed before registering, this throws IllegalArgumentException, which is
                // swallowed.
                getApplicationContext().unregisterReceiver(receiver);
            }
            catch (IllegalArgumentException e)
            {
                // The receiver was never registered.
            }
        }
    }

    public void onBackPressed()
    {
        // Back always starts the main page and finishes this one, rather than popping the back
        // stack.
        Intent intent = new Intent();
        intent.setClass(this, MyMainPage.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void goToTabMe(View v)
    {
        // The inherited goToTabMe behaviour is replaced by a no-op while this page is shown.
        return; // do nothing
    }

    /**
     * 當右上方的button被按下去時
     * @param v
     */
    protected void onClickTitleBarButton(View v)
    {
        super.onClickTitleBarButton(v);
        // The points icon opens the point detail screen and finishes this page.
        Intent intent = new Intent(this, PointDetailActivity.class);
        startActivity(intent);
        finish();
    }

    private void CallService()
    {
        // Sends the stored user name and password with the app language and the fixed version
        // string "4.0". The result code decides what follows: "0" carries new HTML in "infoHtml",
        // "4" sends the user to set a member plan, and "2" logs the user out with a dialog.
        SoapProvider.getInstance().getHomeAPI().getNewHomeInfoV4(userinfo.getUserName(), userinfo.getUserPwd(), getString(R.string.language), "4.0",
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
                                // Only a non-empty page that is not "anyType{}" is cached under
                                // "ol_MeHtml", where onCreate finds it on the next visit.
                                dbHelper.UpdateHtml(userinfo.getUserId(), "ol_MeHtml", strHtml);
                            }
                        }
                        else if ("4".equals(result))
                        {
                            commonfun.goAndSetMemberPlan(me_main.this, true);
                        }
                        else if ("2".equals(result))
                        {
                            userLogoutAndShowDialog();
                        }

                        // strHtml is only set for result "0", so any other code keeps the page
                        // already on screen.
                        if (strHtml != null && strHtml.length() > 0 && !strHtml.equals("anyType{}"))
                        {
                            strHtml = getReplaceInfoHtml(strHtml);
                            wvComment.loadDataWithBaseURL("file:///android_asset/", strHtml, "text/html", "UTF-8", "");
                        }

                        // Called for every result code, so the progress dialog is closed by the
                        // same path whether or not the HTML request succeeded.
                        CallGetPointsService();
                    }
                });
    }

    private void CallGetPointsService()
    {
        if (commonfun.haveInternet(this))
        {
            Intent i = new Intent();
            // The class literal names the imported service class, not the String constant of the
            // same name; ruleID and typeID are both sent as 0.
            i.setClass(this, GetPointsService.class);
            i.putExtra("ruleID", 0);
            i.putExtra("typeID", 0);
            startService(i);
        }
        else if (pd != null && pd.isShowing())
        {
            // Without a connection no points broadcast will come, so the dialog is cancelled here
            // instead.
            pd.cancel();
        }
    }

    private String getReplaceInfoHtml(String strHtml)
    {
        strHtml = strHtml.replaceAll("href=\"\"", "href='elsewhere'");
        strHtml = strHtml.replaceAll("images/", "file:///android_asset/images/");
        // This must run after the images/ rewrite, because its pattern already contains the
        // rewritten asset path. It drops the class and background attributes from that reward
        // table.
        strHtml = strHtml.replaceAll("<table width=\"87\" align=\"center\" valign=\"top\" class=\"reward\" background=\"file:///android_asset/images/reward1.png\">", "<table width=\"87\" align=\"center\" valign=\"top\">");
        return strHtml;
    }

    //handle every link inside the app
    private class MeMainWebViewClient extends WebViewClient
    {
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every navigation is cancelled by returning true and replaced by an activity launch.
            // URLs containing "awards" open the trophy page and finish this one; all others open
            // the news screen on top of this page.
            Log.i("me_main", "URL = " + url);
            Intent intent = new Intent();
            if(url.contains("awards"))
            {
                intent.setClass(me_main.this, me_trophy.class);
                startActivity(intent);
                finish();
            }
            else
            {
                intent.setClass(me_main.this, NewsActivity.class);
                startActivity(intent);
            }
            return true;
        }
    }

    private class ResponseReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Ignores any other action, although the filter already limits delivery to this one.
            if (!action.equals(GetPointsService))
            {
                return;
            }

            // The dialog is cancelled before the isPointShow check, so it closes even when no
            // badge is shown.
            if(pd != null && pd.isShowing())
            {
                pd.cancel();
            }

            if(!isPointShow)
            {
                return;
            }

            int points = 0;
            String result = intent.getStringExtra("result");
            // Example: result "0" with a points extra of 120 shows 120. Any other result falls
            // back to the last stored record, and a missing record or -1 becomes 0. Only a "0"
            // result carrying -1 leaves the badge unchanged.
            if ("0".equals(result))
            {
                points = intent.getIntExtra("points", 0);
            }
            else
            {
                PointRecord pointRecord = dbHelper.selectLastPoints(userinfo.getUserId());
                if(pointRecord == null || pointRecord.getPoints() == -1)
                {
                    points = 0;
                }
                else
                {
                    points = pointRecord.getPoints();
                }

            }

            if(points != -1)
            {
                // The buttons are null when isPointShow is false or the title bar did not supply
                // them.
                if(titleSetBtn != null && titleRightBtn != null)
                {
                    titleSetBtn.setText(String.valueOf(points));
                    titleSetBtn.setVisibility(View.VISIBLE);
                    titleRightBtn.setVisibility(View.VISIBLE);
                }
            }
        }
    }


}
