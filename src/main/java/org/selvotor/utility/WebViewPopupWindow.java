/*
 * Builds a full-width bottom popup that shows itself as soon as it is constructed. Its close
 * button dismisses it, and its optional WebView loads the given URL with JavaScript enabled.
 */
package org.selvotor.utility;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;

import tw.com.lanleto.R;

public class WebViewPopupWindow extends PopupWindow {
    public WebViewPopupWindow(View parent,View view,String url) {
        // Width matches the parent and height wraps the content; the final true makes the popup
        // focusable.
        super(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(false);
        setAnimationStyle(R.style.PopupAnimation);
        // Showing happens inside the constructor, so the parent view must already be attached to a
        // window.
        showAtLocation(parent, Gravity.BOTTOM,0,0);
        update();
        setTouchable(true);
        setFocusable(true);
        // The inflated view must contain btn_close, otherwise setting the listener throws.
        Button btnCancel = view.findViewById(R.id.btn_close);
        btnCancel.setOnClickListener(v -> {
            dismiss();
            setFocusable(false);
        });

        WebView webView = view.findViewById(R.id.wvpopwindows);
        if (webView!= null) {
            // A plain WebViewClient keeps link navigation inside this WebView instead of handing
            // it to another app.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.setClickable(false);
            WebSettings webSettings = webView.getSettings();
            if (webSettings != null)
                webSettings.setJavaScriptEnabled(true);
            webView.loadUrl(url);
        }
    }
}
