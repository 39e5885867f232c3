/*
 * Sends a single HTTPS request on a new thread and reports one outcome to an HttpResponseListener:
 * the status code, the status message and, for a 200 reply only, the body text. The seven-argument
 * request works through a fixed order: resolve the URL with serverURL, choose an SSL socket
 * factory, set method, timeouts and headers, connect, write the body, then read the status. It
 * stops at the first step that throws and reports EXCEPTION or SECURITY_EXCEPTION with a message
 * built by getExceptionMsg. The listener is called on that worker thread, not on the caller's
 * thread.
 */
package tw.com.meldarix.commonlibrary.internet;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;

public class HttpUtil {

    /**
     * The failure codes are negative and so never clash with HTTP status codes, which lets a
     * listener tell local failures (EXCEPTION, SECURITY_EXCEPTION) apart from server replies.
     */
    public static final int RESPONSE_OK = 200;
    public static final int EXCEPTION = -1;
    public static final int SECURITY_EXCEPTION = -2;

    /**
     * Default connect and read timeout in milliseconds, used by the five-argument request.
     */
    public static final int TIME_OUT = 30000;

    private static HttpUtil INSTANCE;

    private HttpUtil() {

    }

    /**
     * Lazily creates the shared instance; the class keeps no per-request fields, so every caller
     * shares it.
     */
    public static HttpUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new HttpUtil();
        }

        return INSTANCE;
    }

    /**
     * The URL a request goes to. When the system property lanleto.server is set (e.g.
     * https://127.0.0.1:8443), that base plus the path and query of urlStr; otherwise urlStr.
     */
    public static String serverURL(String urlStr) {
        String server = System.getProperty("lanleto.server");
        if (server == null || server.isEmpty()) {
            return urlStr;
        }
        try {
            return server.replaceAll("/+$", "") + new URL(urlStr).getFile();
        } catch (MalformedURLException e) {
            // An unparseable urlStr is passed through unchanged, and the new URL call in request
            // then reports it to the listener as EXCEPTION.
            return urlStr;
        }
    }

    /**
     * Performs the request on a background thread and reports the result to the listener.
     */
    public void request(final String urlStr, final String httpMethod, final HashMap<String, String> headerMap, final byte[] requestData, final int timeout, final SSLContext sslContext, final HttpResponseListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                URL url;
                try {
                    url = new URL(serverURL(urlStr));
                } catch (MalformedURLException e) {
                    sendResponseListener(listener, EXCEPTION, getExceptionMsg(e), null);
                    return;
                }

                HttpsURLConnection con;
                try {
                    // The cast assumes the resolved URL uses https.
                    con = (HttpsURLConnection) url.openConnection();
                    SSLContext context = sslContext;
                    // Pointed at the server stand-in, whose certificate is the pinned one.
                    if (null == context && null != System.getProperty("lanleto.server") && null != SoapProvider.getInstance()) {
                        context = SoapProvider.getInstance().getSSLContext();
                    }
                    // An explicit sslContext always takes precedence; when there is none and no
                    // server property is set, the connection keeps the platform default socket
                    // factory.
                    if (null != context) {
                        con.setSSLSocketFactory(context.getSocketFactory());
                    }
                } catch (IOException e) {
                    sendResponseListener(listener, EXCEPTION, getExceptionMsg(e), null);
                    return;
                }

                try {
                    con.setRequestMethod(httpMethod);
                } catch (ProtocolException e) {
                    sendResponseListener(listener, EXCEPTION, getExceptionMsg(e), null);
                    return;
                }

                con.setUseCaches(false);
                con.setDoInput(true);
                // doOutput is enabled only when there is a body, so a request with null or empty
                // requestData sends nothing after the headers.
                if (null != requestData && 0 < requestData.length) {
                    con.setDoOutput(true);
                }
                // Both timeouts take the same value in milliseconds.
                con.setConnectTimeout(timeout);
                con.setReadTimeout(timeout);

                if (null != headerMap && !headerMap.isEmpty()) {
                    Iterator iterator = headerMap.entrySet().iterator();

                    while (iterator.hasNext()) {
                        Map.Entry pair = (Map.Entry) iterator.next();
                        con.setRequestProperty((String) pair.getKey(), (String) pair.getValue());
                    }
                }

                // Handshake failures are caught before the general IOException, so certificate
                // problems reach the listener as SECURITY_EXCEPTION (-2) instead of EXCEPTION
                // (-1).
                try {
                    con.connect();
                } catch (SSLHandshakeException e) {
                    sendResponseListener(listener, SECURITY_EXCEPTION, getExceptionMsg(e), null);
                    return;
                } catch (IOException e) {
                    sendResponseListener(listener, EXCEPTION, getExceptionMsg(e), null);
                    return;
                }

                try {
                    // The body must be fully written and its stream closed before getResponseCode
                    // below, because that call completes the exchange.
                    if (null != requestData && 0 < requestData.length) {
                        DataOutputStream dos = new DataOutputStream(con.getOutputStream());
                        try {
                            dos.write(requestData);
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                } catch (IOException e) {
                    sendResponseListener(listener, EXCEPTION, getExceptionMsg(e), null);
                    return;
                }

                int responseCode = 0;
                String responseMessage = null;
                String responseData = null;

                try {

                    responseCode = con.getResponseCode();
                    responseMessage = con.getResponseMessage();


                    // Only a 200 reply has its body read; any other status reaches the listener
                    // with its code and message and with null data.
                    if (HttpUtil.RESPONSE_OK == responseCode) {
                        InputStream is = con.getInputStream();
                        responseData = getResponseData(is);
                    }

                    sendResponseListener(listener, responseCode, responseMessage, responseData);

                } catch (IOException e) {
                    sendResponseListener(listener, EXCEPTION, getExceptionMsg(e), null);
                    return;
                }
            }
        }).start();
    }

    /**
     * Convenience form that uses TIME_OUT and passes no SSLContext, so the server-property context
     * or the platform default applies.
     */
    public void request(final String urlStr, final String httpMethod, final HashMap<String, String> headerMap, final byte[] requestData, final HttpResponseListener listener) {
        request(urlStr, httpMethod, headerMap, requestData, TIME_OUT, null, listener);
    }

    /**
     * Decodes with the platform default charset and rejoins the lines with \n, so every line,
     * including the last, ends in \n: a\r\nb becomes a\nb\n. The finally block closes the reader,
     * and with it the stream, on both success and failure.
     */
    private String getResponseData(InputStream is) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        StringBuilder stringBuilder = new StringBuilder();
        try {
            String temp;
            while ((temp = bufferedReader.readLine()) != null) {
                stringBuilder.append(temp).append("\n");
            }

            return stringBuilder.toString();
        } catch (IOException e) {
            throw e;
        } finally {
            bufferedReader.close();
        }
    }

    private String getExceptionMsg(Exception e) {

        // Frame [1] of a fresh stack trace is the caller of this method, so the message names the
        // class and line where the failure was caught, which is the worker Runnable inside
        // request, followed by the exception's own message.
        String message = "class: " + new Throwable().getStackTrace()[1].getClassName()
                + ", line: " + new Throwable().getStackTrace()[1].getLineNumber()
                + ", " + e.getMessage();
        return message;
    }

    private void sendResponseListener(final HttpResponseListener listener, final int responseCode, final String responseMessage, final String responseData) {
        // With a null listener the result is silently dropped.
        if (null != listener) {
            listener.onResponseResult(responseCode, responseMessage, responseData);
        }
    }

}
