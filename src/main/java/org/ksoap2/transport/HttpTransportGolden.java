/*
 * Encodes a SOAP envelope as UTF-8, POSTs it over HTTPS and parses the reply back into the same
 * envelope. The two-argument call does all the network work: it uses SoapProvider's SSLContext
 * when one exists, reads the error stream when the server answers with an error status, and always
 * disconnects. A TLS handshake failure is the only exception it lets out; any other failure is
 * printed and swallowed, so the envelope is simply left unparsed. The Context overload turns that
 * handshake failure into a dialog posted to the main thread. The header-list overloads send
 * nothing and return null.
 */
package org.ksoap2.transport;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import tw.com.meldarix.commonlibrary.helper.SSLCheckHelper;
import tw.com.meldarix.commonlibrary.internet.HttpUtil;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;

public class HttpTransportGolden extends Transport {

    public HttpTransportGolden(String paramString) {
        super(paramString);
    }
    @Override
    public void call(String paramString, SoapEnvelope paramSoapEnvelope) throws SSLHandshakeException {
        byte newdata[] = new byte[0];
        try {
            // If encoding fails, the method returns before any connection is opened, so the caller
            // gets no response in the envelope.
            newdata = createRequestData( paramSoapEnvelope, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        HttpsURLConnection conn = null;
        try {
            // The endpoint given to the constructor goes through HttpUtil.serverURL first, and the
            // result must be an https URL because the connection is cast to HttpsURLConnection.
            URL u = new URL(HttpUtil.serverURL(url));
            conn = (HttpsURLConnection) u.openConnection();

            SSLContext sc = SoapProvider.getInstance().getSSLContext();
            // Without a context from SoapProvider, the platform's default socket factory is used.
            if(sc != null)
                conn.setSSLSocketFactory(sc.getSocketFactory());

            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("User-Agent", "kSOAP/2.0");
            conn.setRequestProperty("SOAPAction", paramString);
            conn.setRequestProperty("Content-Type", "text/xml;charset=UTF-8");
            conn.setRequestProperty("Connection", "close");
            // The declared length is the byte count of the encoded body, not its character count.
            conn.setRequestProperty("Content-length", String.valueOf(newdata.length));
            conn.connect();

            OutputStream os = conn.getOutputStream();
            // The finally closes the request stream even when the write fails.
            try {
                os.write(newdata, 0, newdata.length);
                os.flush();
            } finally {
                os.close();
            }
            InputStream is;
            try {
                // Calling connect again on an open connection is ignored. getInputStream throws on
                // HTTP error statuses, and then the error body is read instead, so a SOAP fault
                // can still be parsed.
                conn.connect();
                is = conn.getInputStream();
            } catch (IOException ioe) {
                is = conn.getErrorStream();
                // With no error body either, the IOException is rethrown to the generic catch
                // below, which prints it.
                if (is == null) {
                    conn.disconnect();
                    throw ioe;
                }
            }

            try {
                // parseResponse fills the envelope's bodyIn from the stream, and the stream is
                // closed whatever the outcome.
                parseResponse(paramSoapEnvelope, is);
            } finally {
                is.close();
            }
        } catch (SSLHandshakeException ssl){
            throw  ssl;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * As call(String, SoapEnvelope), but a failed TLS handshake is not thrown: it shows the
     * security-expired dialog on the main thread of the given context, and bodyIn stays null.
     */
    public void call(Context context, String paramString, SoapEnvelope paramSoapEnvelope) {
        try {
            call(paramString, paramSoapEnvelope);
        } catch (SSLHandshakeException ssl) {
            // The dialog is posted through a Handler on the main looper, so it can be shown
            // whichever thread made the call.
            new Handler(context.getMainLooper()).post(() -> SSLCheckHelper.getInstance().showSecurityExpiredDialog());
        }
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return null;
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile) throws IOException, XmlPullParserException {
        return null;
    }

    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        // ServiceConnectionSE is built with a timeout of 50000 for the same url, but the call
        // methods above never use it; they open their own HttpsURLConnection.
        return new ServiceConnectionSE(url,50000);
    }

}
