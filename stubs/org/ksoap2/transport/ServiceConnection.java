// Stand-in for ksoap2-android's org.ksoap2.transport.ServiceConnection: one HTTP exchange as the
// transports see it.
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public interface ServiceConnection {

    void connect() throws IOException;

    void disconnect() throws IOException;

    void setRequestProperty(String name, String value) throws IOException;

    void setRequestMethod(String method) throws IOException;

    OutputStream openOutputStream() throws IOException;

    InputStream openInputStream() throws IOException;

    InputStream getErrorStream();

    /** The reply headers as HeaderProperty items. */
    List getResponseProperties() throws IOException;
}
