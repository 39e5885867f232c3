package tw.com.meldarix.commonlibrary.internet;

/**
 * Result of an HttpUtil request: the HTTP status code (or HttpUtil.EXCEPTION /
 * HttpUtil.SECURITY_EXCEPTION), the status message, and the body (null unless the status is 200).
 */
public interface HttpResponseListener {

    void onResponseResult(int code, String message, String data);
}
