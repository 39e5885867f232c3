package tw.com.meldarix.commonlibrary.internet.webapi.soap;

import java.util.HashMap;

/**
 * Called on the main thread when a SoapAPI call is done: the method name, the result code the
 * service returned ("-1" when no reply came) and the values read from the reply.
 */
public interface SoapRequestFinish {

    void onRequestFinish(String methodName, String code, HashMap<String, Object> extra);
}
