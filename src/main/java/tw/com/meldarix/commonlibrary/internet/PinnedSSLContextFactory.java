package tw.com.meldarix.commonlibrary.internet;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds a TLS context that trusts only the given certificates (certificate pinning).
 */
public class PinnedSSLContextFactory {

    /**
     * Each stream holds one X.509 certificate (DER or PEM); the streams are closed.
     */
    public static SSLContext getSSLContext(InputStream[] certificates) throws Exception {
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null, null);
        for (int i = 0; i < certificates.length; i++) {
            try (InputStream is = certificates[i]) {
                Certificate certificate = certificateFactory.generateCertificate(is);
                keyStore.setCertificateEntry("pinned" + i, certificate);
            }
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        return sslContext;
    }
}
