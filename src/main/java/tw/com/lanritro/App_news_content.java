/*
 * Hands a news link to whichever app handles ACTION_VIEW for it and then closes, so this screen
 * does not stay open in either branch. The URL comes from the "NewsURL" intent extra; when that
 * extra is null or empty, a short toast is shown instead. The title bar is set up first, and its
 * back button routes to onBackPressed.
 */
package tw.com.lanritro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

public class App_news_content extends MainActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		boolean isSuccessRequest = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.app_news_content);

		initTitleBarWithBackBtn(isSuccessRequest, getString(R.string.strnews));
		
		Intent intent = getIntent();
		String strNewsURL = intent.getStringExtra("NewsURL");
		Log.d("App_news_content", "NewsURL = " + strNewsURL);
		// Both the null check and the empty check are needed, because getStringExtra returns null
		// when the extra is absent.
		if (strNewsURL != null && !strNewsURL.isEmpty()) {
			Intent it = new Intent(Intent.ACTION_VIEW,
					Uri.parse(strNewsURL));
			startActivity(it);
			finish();
		}else{
			Toast.makeText(getApplicationContext(), getString(R.string.news_not_exit), Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onTitleBackClick(View view) {
		super.onTitleBackClick(view);
		onBackPressed();
	}

    private static class NewsWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			Log.i("NewsWeb", "URL=" + url);

			view.loadUrl(url);
			return true;
		}
	}
}
