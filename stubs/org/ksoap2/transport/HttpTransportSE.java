// Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: posts the envelope over
// HTTP(S) with the platform's trust settings and reads the reply, an error reply included. With the
// setting lanleto.server the request goes to the server stand-in (HttpUtil.serverURL), over the
// app's pinned TLS context, as HttpTransportGolden's do.
package org.ksoap2.transport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

import tw.com.meldarix.commonlibrary.internet.HttpUtil;
import tw.com.meldarix.commonlibrary.internet.webapi.soap.SoapProvider;

public class HttpTransportSE extends Transport {

    public HttpTransportSE(String url) {
        super(url);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        return call(soapAction, envelope, headers, null);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers, File outputFile) throws IOException, XmlPullParserException {
        byte[] data = createRequestData(envelope, "UTF-8");
        ServiceConnection connection = getServiceConnection();
        connection.setRequestProperty("User-Agent", "kSOAP/2.0");
        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
        } else {
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        }
        connection.setRequestProperty("Connection", "close");
        connection.setRequestProperty("Content-Length", String.valueOf(data.length));
        if (headers != null) {
            for (Object header : headers) {
                HeaderProperty property = (HeaderProperty) header;
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        connection.setRequestMethod("POST");
        OutputStream os = connection.openOutputStream();
        os.write(data);
        os.close();

        InputStream is;
        try {
            connection.connect();
            is = connection.openInputStream();
        } catch (IOException e) {
            is = connection.getErrorStream();
            if (is == null) {
                connection.disconnect();
                throw e;
            }
        }
        List responseHeaders = connection.getResponseProperties();
        if (outputFile != null) {
            try (OutputStream fos = new FileOutputStream(outputFile)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = is.read(buf)) != -1) {
                    fos.write(buf, 0, n);
                }
            }
            is.close();
            is = new FileInputStream(outputFile);
        }
        parseResponse(envelope, is);
        connection.disconnect();
        return responseHeaders;
    }

    public ServiceConnection getServiceConnection() throws IOException {
        ServiceConnectionSE connection = new ServiceConnectionSE(HttpUtil.serverURL(url), timeout);
        if (System.getProperty("lanleto.server") != null && SoapProvider.getInstance() != null
                && SoapProvider.getInstance().getSSLContext() != null) {
            connection.setSSLSocketFactory(SoapProvider.getInstance().getSSLContext().getSocketFactory());
        }
        return connection;
    }
}
