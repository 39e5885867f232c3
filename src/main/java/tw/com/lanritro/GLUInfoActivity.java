/*
 * Shows a localized help page from the app's assets in a WebView. The page is picked from the
 * language string resource, and zoom is set from the screen density. The title bar button closes
 * the screen, and every link followed in the page loads inside the same WebView.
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

public class GLUInfoActivity extends MainActivity{
	/**
	 * Default page; onCreate always replaces it through the language checks below.
	 */
	private String url = "file:///android_asset/glucose_colormean_en.htm";

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        boolean showTitleBar = this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.app_news_content);
        initTitleBarWithRightBtn(showTitleBar, false, getString(R.string.data_mean_title), getString(R.string.strNotificationOff));
        String language = this.getString(R.string.language);

		// Five language codes map to their own asset pages; any other code falls back to the
		// English page.
		if("zh-tw".equals(language))
			url = "file:///android_asset/glucose_colormean_tw.htm";
		else if("zh-cn".equals(language))
			url = "file:///android_asset/glucose_colormean_cn.htm";
		else if("en-us".equals(language))
			url = "file:///android_asset/glucose_colormean_en.htm";
		else if("th-th".equals(language))
			url = "file:///android_asset/glucose_colormean_th.htm";
		else if("ja-jp".equals(language))
			url = "file:///android_asset/glucose_colormean_ja.htm";
		else
			url = "file:///android_asset/glucose_colormean_en.htm";
		
		WebView webView = (WebView) findViewById(R.id.wvnews_content);
		if (webView != null) {
			webView.setBackgroundColor(Color.WHITE);
			webView.setWebViewClient(new NewsWebViewClient());
			webView.setWebChromeClient(new WebChromeClient());

			WebSettings settings = webView.getSettings();
			if (settings != null) {
				settings.setBuiltInZoomControls(true);
				settings.setJavaScriptEnabled(true);

				// Low density zooms close, medium stays at medium, and high zooms far; every other
				// density, including extra-high, keeps the MEDIUM default.
				int densityDpi = getResources().getDisplayMetrics().densityDpi;
				ZoomDensity dense = WebSettings.ZoomDensity.MEDIUM;
				switch (densityDpi) {
				case DisplayMetrics.DENSITY_LOW:
					dense = WebSettings.ZoomDensity.CLOSE;
					break;
				case DisplayMetrics.DENSITY_MEDIUM:
					dense = WebSettings.ZoomDensity.MEDIUM;
					break;
				case DisplayMetrics.DENSITY_HIGH:
					dense = WebSettings.ZoomDensity.FAR;
					break;
				}
				// Set through a fresh getSettings() call, which reaches the same settings the
				// block already holds.
				webView.getSettings().setDefaultZoom(dense);

				settings = webView.getSettings();
				// With no caching, the asset page is loaded fresh each time the screen opens.
				settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				settings.setUseWideViewPort(true);
				settings.setLoadWithOverviewMode(true);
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
		this.finish();
	}
	
	private static class NewsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}

}
