/*
 * Builds a daily calorie target from the member's plan and shows a localized meal-suggestion page
 * filled with that target and six food-category values. onCreate registers a receiver and then
 * starts GetMemberPlanService. The service's broadcast reply either carries a MemberPlan, which
 * flows through CalculateHealthKal and setDayKal into LoadWebView, or sends the user to plan setup
 * or logout. The progress dialog is shared across these steps: it is shown before the service
 * starts and cancelled by a non-success reply, by the finished page load, or by onStop.
 */
package tw.com.lanritro;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.zendarel.service.GetMemberPlanService;
import com.zendarel.utility.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import tw.com.meldarix.wghserieslibrary.entity.MemberPlan;
import tw.com.meldarix.wghserieslibrary.entity.UserInfo;
import tw.com.lanleto.R;

public class MealSuggest extends MainActivity {
    private static final String TAG = "MealSuggest";
    /**
     * Set only when the network is available and may stay null, so every use checks it first.
     */
    private ProgressDialog progressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        boolean isTitleCreated = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.meal_suggest);
        initTitleBarWithBackBtn(isTitleCreated, getString(R.string.strmealsuggest));

        IntentFilter intentFilter = new IntentFilter("WowGoHealth_GET_MEMBER_PLAN_SERVICE");
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the service is started so the receiver is in place for its reply;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        ContextCompat.registerReceiver(this.getApplicationContext(),onGetMemberPlanService, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);

        getMemberPlanService();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels a dialog still waiting for the page or reply when the screen leaves the
        // foreground.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; the catch lets
        // super.onDestroy still run.
        try{
            getApplicationContext().unregisterReceiver(onGetMemberPlanService);
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        MealSuggest.super.onBackPressed();
    }

    private final BroadcastReceiver onGetMemberPlanService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String result = intent.getStringExtra("result");

            // "0" carries a MemberPlan under "data". "4" sends the user to set up a plan and "2"
            // logs the user out. Any code other than "0" closes the progress dialog.
            if (!"0".equals(result) && progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }
            if ("0".equals(result)) {
                MemberPlan mp = intent.getParcelableExtra("data");
                String normalizedCalorie = CalculateHealthKal(mp);
                LoadWebView(normalizedCalorie);
            }  else if ("4".equals(result)) {
                commonfun.goAndSetMemberPlan(MealSuggest.this, true);
            } else if("2".equals(result)){
                userLogoutAndShowDialog();
            }
        }
    };

    private void getMemberPlanService() {
        // Without a connection nothing is requested, no dialog appears and the page is never
        // loaded.
        if (commonfun.haveInternet(MealSuggest.this)) {
            // Indeterminate dialog. On success it stays up until MyWebViewClient.onPageFinished
            // cancels it.
            progressDialog = ProgressDialog.show(this, "", this.getResources().getString(R.string.processing),true);
            Intent i = new Intent();
            i.setClass(MealSuggest.this, GetMemberPlanService.class);
            startService(i);
        }
    }

    /**
     * Keeps link navigation inside the WebView and closes the progress dialog once a page has
     * finished loading.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if(progressDialog != null && progressDialog.isShowing()){
                progressDialog.cancel();
            }
        }
    }

    protected void LoadWebView(String normalizedCalorie) {

        // Looks up six food-category values for the target; indexes 0 to 5 are placed into the
        // page below.
        String[] dealNo = dbHelper.getSixCategoryOfFoodNobyHealthNeedKal(normalizedCalorie);

        if (dealNo.length != 0) {
            for (int i = 0; i < dealNo.length; i++) {
                Log.i(TAG,"dealNo" + i + "=" + dealNo[i]);
            }
        } else {
            Log.i(TAG,"Get DB fail");
        }

        WebView wv = findViewById(R.id.wvmealsuggest);
        if (wv != null)
        {
            wv.setWebViewClient(new MyWebViewClient());
            wv.setWebChromeClient(new WebChromeClient());
            WebSettings webSettings = wv.getSettings();
            if (webSettings != null)
            {
                webSettings.setDefaultTextEncodingName("utf-8");
                webSettings.setBuiltInZoomControls(true);
                webSettings.setJavaScriptEnabled(true);
            }

            //讀取本機檔案
            String fileName;
            // Picks the asset page by the app's language resource; any value not listed falls back
            // to the English page.
            switch (getResources().getString(R.string.language)) {
                case "zh-tw":
                    fileName = "food_zh-tw.html";
                    break;
                case "zh-cn":
                    fileName = "food_zh-cn.html";
                    break;
                case "ja-jp":
                    fileName = "food_ja-jp.html";
                    break;
                case "th-th":
                    fileName = "food_th-th.html";
                    break;
                default:
                    fileName = "food_en-us.html";

            }
            StringBuilder buf = new StringBuilder();
            BufferedReader in = null;
            // On an IOException the page holds whatever lines were read before the failure,
            // possibly none, and the placeholders are still replaced.
            try {
                in = new BufferedReader(
                        new InputStreamReader(getAssets().open(fileName), "UTF-8"));
                String str;
                while ((str = in.readLine()) != null) {
                    // readLine drops line breaks, so each line gets its newline back.
                    buf.append(str).append('\n');
                }

            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            String loadHtmlStr = buf.toString();
            // Relative image paths become asset URLs because the page is loaded with an empty base
            // URL below.
            loadHtmlStr = loadHtmlStr.replaceAll("images/", "file:///android_asset/images/");
            // The ___name___ markers in the page are placeholders. replaceAll treats each one as a
            // regular expression, which matches literally since they hold no special characters.
            loadHtmlStr = loadHtmlStr.replaceAll("___caloriePart___", normalizedCalorie);
            loadHtmlStr = loadHtmlStr.replaceAll("___category1___", dealNo[0]);
            loadHtmlStr = loadHtmlStr.replaceAll("___category2___", dealNo[1]);
            loadHtmlStr = loadHtmlStr.replaceAll("___category3___", dealNo[2]);
            loadHtmlStr = loadHtmlStr.replaceAll("___category4___", dealNo[3]);
            loadHtmlStr = loadHtmlStr.replaceAll("___category5___", dealNo[4]);
            loadHtmlStr = loadHtmlStr.replaceAll("___category6___", dealNo[5]);

            // Stored weight unit, 0 by default; only 1 converts the gram amounts in the page to
            // pounds.
            int weightUnit = getSharedPreferences("MeasureUnit", 0).getInt("weightUnit", 0);

            if (weightUnit == 1) {//lb
                // Replacement order matters because the patterns overlap. "5g" runs after every
                // larger amount ending in 5g, so "35g" becomes "0.077lb" rather than "30.011lb".
                loadHtmlStr = loadHtmlStr.replaceAll("200g", "0.441lb");
                loadHtmlStr = loadHtmlStr.replaceAll("80g", "0.176lb");
                loadHtmlStr = loadHtmlStr.replaceAll("35g", "0.077lb");
                loadHtmlStr = loadHtmlStr.replaceAll("100g", "0.220lb");
                loadHtmlStr = loadHtmlStr.replaceAll("20g", "0.044lb");
                loadHtmlStr = loadHtmlStr.replaceAll("25g", "0.055lb");
                loadHtmlStr = loadHtmlStr.replaceAll("150g", "0.331lb");
                loadHtmlStr = loadHtmlStr.replaceAll("130g", "0.287lb");
                loadHtmlStr = loadHtmlStr.replaceAll("170g", "0.375lb");
                loadHtmlStr = loadHtmlStr.replaceAll("70g", "0.154lb");
                loadHtmlStr = loadHtmlStr.replaceAll("160g", "0.353lb");
                loadHtmlStr = loadHtmlStr.replaceAll("250g", "0.551lb");
                loadHtmlStr = loadHtmlStr.replaceAll("175g", "0.386lb");
                loadHtmlStr = loadHtmlStr.replaceAll("105g", "0.231lb");
                loadHtmlStr = loadHtmlStr.replaceAll("115g", "0.254lb");
                loadHtmlStr = loadHtmlStr.replaceAll("5g", "0.011lb");
                loadHtmlStr = loadHtmlStr.replaceAll("7-8g", "0.015-0.018lb");
            }

            wv.loadDataWithBaseURL("", loadHtmlStr, "text/html", "utf-8", "");

        }

    }

    /**
     * Derives the target from plan data plus the logged-in user's stored height. BMI comes from
     * height and current weight passed as strings, gender "1" counts as male, and the resulting
     * BMI message text picks the band used by setDayKal.
     */
    private String CalculateHealthKal(MemberPlan mp) {

        float curWeight = mp.getCurWeight();
        int activity = mp.getActivity();
        int cut = mp.getReducingCalorie();
        int age = mp.getAge();
        double bmi;
        UserInfo userInfo = dbHelper.getLoginUserInfo();
        String height = dbHelper.getUserHeight(userInfo.getUserId());
        bmi = commonfun.getBMI(height, String.valueOf(curWeight));

        boolean isMale = "1".equals(mp.getGender());
        String message = commonfun.getBmiMessage(this, bmi, isMale, age);

        return setDayKal(message, activity, curWeight, cut);

    }

    /**
     * Picks calories per unit of weight from the BMI band and the activity level (60, 70 or 80),
     * rounds to the nearest hundred, subtracts the plan's reduction and clamps the result to
     * 1200..2800. Example: weight 60, activity 70 and the normal band give 60*35/100 = 21, so
     * 2100. With a cut of 300 that becomes 1800, returned as "1800".
     */
    private String setDayKal(String message, int activity, float curWeight, int cut) {
        int needCal = 1200;
        int dayCal = 1200;
        int maxCal = 2800;

        // The message is matched by contained text in this order, so the first band string found
        // wins. An unmatched message or any other activity value keeps the 1200 default.
        if (message.contains(getResources().getString(R.string.weight_under))) {
            if (activity == 60) {
                // Math.round rounds half up: weight 50 gives 17.5, then 18, then 1800.
                needCal = Math.round(curWeight * 35.0F / 100.0F) * 100;
            }else if( activity == 70) {
                needCal = Math.round(curWeight * 40.0F / 100.0F) * 100;
            }else if( activity == 80) {
                needCal = Math.round(curWeight * 45.0F / 100.0F) * 100;
            }
        } else if (message.contains(getResources().getString(R.string.weight_good))) {
            if (activity == 60) {
                needCal = Math.round(curWeight * 30.0F / 100.0F) * 100;
            }else if( activity == 70) {
                needCal = Math.round(curWeight * 35.0F / 100.0F) * 100;
            }else if( activity == 80) {
                needCal = Math.round(curWeight * 40.0F / 100.0F) * 100;
            }
        } else if (message.contains(getResources().getString(R.string.weight_over))) {
            if (activity == 60) {
                needCal = Math.round(curWeight * 25.0F / 100.0F) * 100;
            }else if( activity == 70) {
                needCal = Math.round(curWeight * 30.0F / 100.0F) * 100;
            }else if( activity == 80) {
                needCal = Math.round(curWeight * 35.0F / 100.0F) * 100;
            }
        } else if (message.contains(getResources().getString(R.string.obesity))) {
            if (activity == 60) {
                needCal = Math.round(curWeight * 25.0F / 100.0F) * 100;
            }else if( activity == 70) {
                needCal = Math.round(curWeight * 30.0F / 100.0F) * 100;
            }else if( activity == 80) {
                needCal = Math.round(curWeight * 35.0F / 100.0F) * 100;
            }
        }

        // The 1200 floor is applied before the reduction. A base of 900 with a cut of 200 becomes
        // 1200 - 200 = 1000, which then stays at 1200 below.
        if (needCal < dayCal)
            needCal = dayCal;

        needCal = needCal - cut;

        if (needCal < dayCal)
            dayCal = dayCal;
        else
            dayCal = needCal;

        // Upper cap: a base of 3500 with no cut returns "2800".
        if (dayCal > maxCal)
            dayCal = maxCal;

        return String.valueOf(dayCal);
    }
}
