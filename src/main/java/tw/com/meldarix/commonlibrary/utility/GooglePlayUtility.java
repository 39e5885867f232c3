/*
 * Decides whether a Google Play link can be opened and opens it in the Play Store app.
 * isGooglePlaySupport first runs two local checks, the link prefix and an installed, enabled Play
 * Store package, and only then probes the link over HTTPS on a new thread. The callback runs on
 * the caller's thread when a local check fails and on the worker thread after a probe, so UI code
 * receiving it must switch to the main thread.
 */
package tw.com.meldarix.commonlibrary.utility;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Google Play的Utility
 */
public class GooglePlayUtility {
    public interface OnSupportResult{
        void onResult(boolean support);
    }

    /**
     * 確認URL Link資訊是否存在
     * @param context Context
     * @param platformLink Google Play Link
     * @param mResult OnSupportResult
     */
    public static void isGooglePlaySupport(Context context, String platformLink, OnSupportResult mResult) {
        // Check url is google play link
        if (isLinkSupport(platformLink) && hasGooglePlay(context)) {
            checkUrlIsValid(platformLink, mResult);
        } else {
            if (mResult != null) {
                // A null callback is skipped here, and checkUrlIsValid also returns early for
                // null, so passing null does nothing.
                mResult.onResult(false);
            }
        }
    }

    /**
     * 確認Link資訊是否有效
     * @param platformLink Google Play Link
     * @return 是否支援Google Play Store
     */
    public static boolean isLinkSupport(String platformLink) {
        // Only https links on play.google.com pass; null, http or other hosts are rejected.
        return platformLink != null && platformLink.startsWith("https://play.google.com/");
    }

    /**
     * 確認是否有Google Play Store的存在
     * @param context Context
     * @return 是否支援Google Play Store
     */
    public static boolean hasGooglePlay(Context context) {
        boolean result;

        try {
            PackageManager packageManager = context.getPackageManager();
            // 判斷系統中是否存在GooglePlay
            packageManager.getPackageInfo("com.android.vending", 0);
            // getPackageInfo throws when the package is missing, landing in the catch; the enabled
            // flag additionally rejects a Play Store the user has disabled.
            result = packageManager.getApplicationInfo("com.android.vending", 0).enabled;
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    private static void checkUrlIsValid(String urlText, OnSupportResult mResult) {
        // Without a callback the result has nowhere to go, so the network probe is not started.
        if (mResult == null) {
            return;
        }

        new Thread(() -> {
            boolean isValid = false;
            HttpsURLConnection urlConnection = null;

            try {
                URL url = new URL(urlText);
                // The cast assumes an https URL, which isLinkSupport guarantees on the public
                // path; an http URL would throw here and be reported as false.
                urlConnection = (HttpsURLConnection) url.openConnection();
                urlConnection.setUseCaches(false);
                // Connect and read are each limited to 3000 ms, so a dead network yields false
                // instead of blocking the thread.
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(3000);

                int code = urlConnection.getResponseCode();
                // Only 200 counts as valid; a 404 for a removed listing, or any other status,
                // yields false.
                if (HttpURLConnection.HTTP_OK == code) {
                    isValid = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            // Runs once, after the connection is closed, whether the probe succeeded, failed or
            // threw.
            mResult.onResult(isValid);
        }).start();
    }

    /**
     * 引導Google Play至指定網頁
     * @param context Context
     * @param platformLinkUri Google Play Link
     */
    public static void goToGooglePlay(Activity context, Uri platformLinkUri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(platformLinkUri);
        // Pinning the package sends the link to the Play Store app rather than a browser; if no
        // activity matches, startActivity throws ActivityNotFoundException, which hasGooglePlay
        // can rule out beforehand.
        intent.setPackage("com.android.vending");
        context.startActivity(intent);
    }
}
