/*
 * Base class for the SOAP service wrappers. It fixes the namespace and builds each subclass's
 * endpoint from a shared server address plus getWebName, then sends every request through one
 * SoapUtil with a 30-second default timeout. Subclass callbacks use getSoapResult to read the
 * "<method>Result" code and isSecurityException to spot status -2. They then call runOnUiThread or
 * showSecurityExpiredDialog, which move results and the expired-security dialog onto the main
 * looper. Outgoing and incoming text passes through the shared CryptoUtil instance, because
 * needCrypto is set to true.
 */
package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;

import javax.net.ssl.SSLContext;

import org.ksoap2.serialization.SoapObject;

import tw.com.meldarix.commonlibrary.helper.SSLCheckHelper;
import tw.com.meldarix.wghserieslibrary.crypto.CryptoUtil;

/**
 * SOAP WebService API
 */
public abstract class SoapAPI {

    /**
     * Result of one SoapUtil request, on the request's thread: the HTTP status (or
     * HttpUtil.EXCEPTION / HttpUtil.SECURITY_EXCEPTION), the reply text, and the reply body (null
     * when none could be read).
     */
    public interface SoapResponseListener {
        void onResponseResult(int statusCode, String rawData, SoapObject result);
    }

    private static final String TAG = "SoapAPI";

    private final SoapUtil soapUtil;
    private final String nameSpace;
    private final Handler mHandler;
    private final boolean needCrypto = true;
    private final CryptoUtil cryptoUtil = CryptoUtil.getInstance();
    private final String serverURL;

    public SoapAPI(SSLContext sslContext) {
        // The handler is bound to the main looper, so anything posted from a request thread runs
        // on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        nameSpace = "http://tempuri.org/";
        // getWebName is called here, before any subclass constructor body has run.
        serverURL = "https://api.example/WebService/" + getWebName();
        this.soapUtil = new SoapUtil(sslContext);
    }

    /**
     * 取得web概述名稱，僅輸入asmx顯示檔名(不含路徑)
     *
     * @return web概述名稱
     */
    protected abstract String getWebName();

    protected void call(String methodName, HashMap<String, Object> params, SoapResponseListener responseListener) {
        // Defaults the timeout to 30000 ms, that is, 30 seconds.
        call(methodName, params, 30000, responseListener);
    }

    protected void call(String methodName, HashMap<String, Object> params, int timeoutMillis, SoapResponseListener responseListener) {
        soapUtil.request(serverURL, nameSpace, methodName, params, timeoutMillis, responseListener);
    }

    protected void runOnUiThread(SoapRequestFinish listener, String methodName, String returnCode, HashMap<String, Object> extra) {
        // A null listener means the result is dropped and nothing is posted.
        if (listener != null) {
            mHandler.post(() -> listener.onRequestFinish(methodName, returnCode, extra));
        }
    }

    protected String encryptIFNeed(String text){
        return needCrypto ? cryptoUtil.encrypt(text) : text;
    }

    protected String decryptIFNeed(String text){
        return needCrypto ? cryptoUtil.decrypt(text) : text;
    }

    protected String getSoapResult(SoapObject result,String methodName) {
        // "-1" marks a missing reply body, so callers can compare the code with "0" without
        // checking result for null.
        String returnCode = "-1";
        if (result != null) {
            returnCode = result.getPropertyAsString(methodName + "Result");
        }
        Log.d(TAG, String.format(Locale.US, "%sResult = %s", methodName, returnCode));
        return returnCode;
    }

    protected boolean isSecurityException(int code) {
        // Only -2 counts here; other failure statuses fall through to getSoapResult.
        return code == -2;
    }

    protected void showSecurityExpiredDialog() {
        mHandler.post(()-> SSLCheckHelper.getInstance().showSecurityExpiredDialog());
    }
}
