package com.zendarel.utility;

import android.util.Log;

import com.zendarel.entity.SoHappyParameter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Blocking HTTP calls made from the services' worker threads. The request itself goes through the
 * common library's HttpUtil, so it follows the same server setting and SSL context.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";

    /**
     * The text remark of a downloaded sport record (the BioFit session JSON that the detail
     * screens read), fetched by GET from the web service host. Blocks until the reply arrives;
     * returns "" when the request fails or does not answer with 200.
     */
    public static String executeGetMethod(String serverId, String ptnKey, String autoMeasure) {
        String url = SoHappyParameter.WSServerURL + "/" + SoHappyParameter.WSServername + "/SportRemark.ashx"
                + "?ServerId=" + encode(serverId) + "&PtnKey=" + encode(ptnKey) + "&AutoMeasure=" + encode(autoMeasure);

        final String[] remark = {""};
        final CountDownLatch latch = new CountDownLatch(1);
        tw.com.meldarix.commonlibrary.internet.HttpUtil.getInstance().request(url, "GET", null, null, (code, message, data) -> {
            if (code == tw.com.meldarix.commonlibrary.internet.HttpUtil.RESPONSE_OK && data != null) {
                remark[0] = data.trim();
            } else {
                Log.d(TAG, "executeGetMethod " + code + " " + message);
            }
            latch.countDown();
        });
        try {
            latch.await(tw.com.meldarix.commonlibrary.internet.HttpUtil.TIME_OUT * 2L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return remark[0];
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value == null ? "" : value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }
}
