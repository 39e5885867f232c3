/*
 * Shows a bundled HTML page about SSL security in a zoomable WebView, choosing the page from the
 * app's language string. A themed button opens an external reference page through an ACTION_VIEW
 * intent, and the title-bar back button closes the screen.
 */
package tw.com.lanritro;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.zendarel.utility.CustomThemeHelper;
import com.zendarel.utility.MainActivity;

import tw.com.lanleto.R;

/**
 * SSL安全須知頁面
 * <p>SSLSecurityActivity extends MainActivity</p>
 */
public class SSLSecurityActivity extends MainActivity {
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        boolean featureOn = requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.webview_ssl_security);
        initTitleBarWithBackBtn(featureOn, "");

        Button btnReference = findViewById(R.id.btnReference);
        // The theme helper is asked for each colour by key, with the resource colour passed as the
        // default value.
        btnReference.setBackgroundColor(CustomThemeHelper.getInstance().getColor(
                "color_title_background", ContextCompat.getColor(this, R.color.theme_title_bg_color)));
        btnReference.setTextColor(CustomThemeHelper.getInstance().getColor(
                "color_title_text", ContextCompat.getColor(this, R.color.theme_title_text_color)));
        btnReference.setOnClickListener(v -> goToReferenceLink());

        WebView webViewSSLSecurity = findViewById(R.id.webViewSSLSecurity);
        WebSettings settings = webViewSSLSecurity.getSettings();
        settings.setBuiltInZoomControls(true); //開啟zoom in zoom out放大縮小文字功能
        String language = getString(R.string.language);
        // "zh-tw" and "zh-cn" select their own localized pages. Any other language value loads the
        // English page.
        webViewSSLSecurity.loadUrl("file:///android_asset/html/security/".concat(
                "zh-tw".equals(language) ? "security_zh-tw.html" :
                        "zh-cn".equals(language) ? "security_zh-cn.html" : "security_en-us.html")
        );
    }

    /**
     ** 前往更多關於SSL的內容說明連結
     */
    public void goToReferenceLink() {
        Intent referenceLinkIntent = new Intent(Intent.ACTION_VIEW);
        referenceLinkIntent.setData(Uri.parse("https://support.google.com/accounts/answer/9924802"));
        startActivity(referenceLinkIntent);
    }

    @Override
    protected void onTitleBackClick(View v) {
        super.onTitleBackClick(v);
        // Back simply finishes this screen without going through onBackPressed.
        finish();  // end this activity
    }
}
