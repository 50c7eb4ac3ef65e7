/*
 * create() returns a socket factory together with the X509 trust manager it was built from, so a
 * client can be given both from one place.
 */
package saas.sdk.internal.common.util;

import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings for the SaaS client: the platform's default trust store.
 */
public class SslHelper {
    public static class SslSettings {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    public static SslSettings create() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory load the platform's default trust anchors.
            factory.init((KeyStore) null);
            SslSettings settings = new SslSettings();
            // If the factory returns more than one X509TrustManager, the last one found is kept.
            for (TrustManager tm : factory.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    settings.trustManager = (X509TrustManager) tm;
                }
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is offered; a null SecureRandom
            // uses the default source.
            sslContext.init(null, new TrustManager[]{settings.trustManager}, null);
            settings.socketFactory = sslContext.getSocketFactory();
            return settings;
        } catch (Exception e) {
            // Any checked failure, such as an unknown algorithm, is rethrown unchecked with its
            // cause kept.
            throw new IllegalStateException("no default TLS trust", e);
        }
    }
}
