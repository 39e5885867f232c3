/*
 * Shows a localized HTML page from the app's assets in a WebView; judging by the file names, it
 * explains blood pressure colour meanings. onCreate picks the asset file from the "language"
 * string resource, then sets up the WebView and loads that file: zoom controls, JavaScript, a
 * default zoom chosen from screen density, no caching, and fitting to a wide viewport. Links
 * clicked inside the page load in the same WebView through the nested client. The right title bar
 * button closes the activity.
 */
package tw.com.lanritro;

import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.ZoomDensity;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class BPInfoActivity extends MainActivity {

	/**
	 * English page, used as the default until onCreate reassigns it.
	 */
	private String url = "file:///android_asset/bp_colormean_en.htm";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isSuccessRequest = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.app_news_content);

		initTitleBarWithRightBtn(isSuccessRequest, false, getString(R.string.data_mean_title), getString(R.string.strNotificationOff));

		String strLanguage = getString(R.string.language);

		// Maps the language tag to a file suffix; for example, "zh-cn" loads bp_colormean_cn.htm.
		// Any tag not listed here falls back to the English page.
		if ("zh-tw".equals(strLanguage)) {
			url =  "file:///android_asset/bp_colormean_tw.htm";
		} else if ("zh-cn".equals(strLanguage)) {
			url =  "file:///android_asset/bp_colormean_cn.htm";
		} else if ("en-us".equals(strLanguage)) {
			url =  "file:///android_asset/bp_colormean_en.htm";
		} else if ("th-th".equals(strLanguage)) {
			url =  "file:///android_asset/bp_colormean_th.htm";
		} else if ("ja-jp".equals(strLanguage)) {
			url =  "file:///android_asset/bp_colormean_ja.htm";
		} else {
			url =  "file:///android_asset/bp_colormean_en.htm";
		}

		// Reuses the news layout's WebView. If it is not found, all setup is skipped and nothing
		// loads.
		WebView webView = (WebView) findViewById(R.id.wvnews_content);

		if (webView != null) {
			webView.setBackgroundColor(Color.WHITE);
			webView.setWebViewClient(new NewsWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());

			WebSettings mWebSettings = webView.getSettings();

			// Set web view to allow zoom
			if (mWebSettings != null) {

				mWebSettings.setBuiltInZoomControls(true);
				
				mWebSettings.setJavaScriptEnabled(true);

                // Check for DPI of the screen
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                int densityDpi = metrics.densityDpi;

                // Set Zoom status for different DPI screen
                ZoomDensity defaultZoom = ZoomDensity.MEDIUM;
                // Low density gets CLOSE and high density gets FAR. Medium density, and any other
                // density such as xhdpi, keeps the MEDIUM default.
                switch (densityDpi) {
                case DisplayMetrics.DENSITY_MEDIUM:
                    defaultZoom = ZoomDensity.MEDIUM;
                    break;
                case DisplayMetrics.DENSITY_HIGH:
                    defaultZoom = ZoomDensity.FAR;
                    break;
                case DisplayMetrics.DENSITY_LOW:
                	defaultZoom = ZoomDensity.CLOSE;
                    break;
                default:
                    break;
                }

                webView.getSettings().setDefaultZoom(defaultZoom);
	            WebSettings websettings = webView.getSettings();
			    // Always loads the asset fresh instead of reading a cached copy.
			    websettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
	            
	            websettings.setUseWideViewPort(true); // This settings will make auto scaling to the content ---
	            // Together with the wide viewport, this starts the page zoomed out so its full
	            // width fits the screen.
	            websettings.setLoadWithOverviewMode(true);
			}
			
			webView.loadUrl(url);
		}

    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onClickTitleBarButton(View v) {
		super.onClickTitleBarButton(v);
		finish();
	}

    private static class NewsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Loading the URL here and returning true keeps navigation inside this WebView instead
			// of passing it to another app.
			view.loadUrl(url);
			return true;
		}
	}
	
}
