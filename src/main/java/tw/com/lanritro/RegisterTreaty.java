/*
 * Shows the terms page from the app's assets in a WebView, picking the HTML file by the language
 * resource string. The file is read into a string and loaded with the asset folder as base URL. If
 * reading yields an empty string, the asset URL is loaded directly instead.
 */
package tw.com.lanritro;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;

import com.zendarel.utility.MainActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import tw.com.lanleto.R;

public class RegisterTreaty extends MainActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final boolean customTitle = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.my_treaty);
        Intent it = getIntent();
        // The extra defaults to false and is passed on to choose the title-bar style.
        boolean defaultTitleStyle = it.getBooleanExtra("defaultTitleStyle", false);

        initTitleBarWithBackBtn(customTitle, getString(R.string.strSPTreaty), defaultTitleStyle);

        WebView wvDestination = (WebView) findViewById(R.id.wvMyContract);
        wvDestination.setBackgroundColor(Color.WHITE);
        wvDestination.getSettings().setBuiltInZoomControls(true);
        String strHtmlFileName = "";
        // A language value not listed here, say "ko-kr", falls back to the en-us file.
        String currentLanguage = getString(R.string.language);
        if ("zh-tw".equals(currentLanguage)) {
            strHtmlFileName = "conditions_zh-tw.htm";
        }
        else if ("zh-cn".equals(currentLanguage)) {
            strHtmlFileName = "conditions_zh-cn.htm";
        }
        else if ("en-us".equals(currentLanguage)) {
            strHtmlFileName = "conditions_en-us.htm";
        }
        else if ("th-th".equals(currentLanguage)) {
            strHtmlFileName = "conditions_th-th.htm";
        }
        else if ("ja-jp".equals(currentLanguage)) {
            strHtmlFileName = "conditions_ja-jp.htm";
        }
        else {
            strHtmlFileName = "conditions_en-us.htm";
        }
        String condition = readWebText(strHtmlFileName);
        // An empty string means reading failed or the file was empty; in either case the WebView
        // loads the asset itself. With the asset base URL, relative links in the page resolve to
        // other asset files.
        if ("".equals(condition))
            wvDestination.loadUrl("file:///android_asset/" + strHtmlFileName);
        else
            wvDestination.loadDataWithBaseURL("file:///android_asset/", condition, "text/html", "UTF-8", null);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        onBackPressed();
    }

    /**
     * Returns the whole asset as one string, or "" on IOException. readLine drops line ends, so
     * each line is followed by a newline: "a" and "b" become "a\nb\n". Text is decoded with
     * the default charset, which on Android is UTF-8.
     */
    private String readWebText(String fileName) {
        BufferedReader reader = null;
        try {
            // A missing asset name makes open throw IOException, which the catch below handles.
            reader = new BufferedReader(new InputStreamReader(getAssets().open(fileName)));
            StringBuilder sb = new StringBuilder();
            String line;
            while((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
        catch(IOException e) {
            e.printStackTrace();
        }
        finally {
            // close runs on both the success and the failure path. reader is still null when the
            // open itself failed.
            if (reader != null)
                try
                {
                    reader.close();
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }
        }
        return "";
    }
}
