/*
 * Stand-in for the browser Java plug-in's trust manager, which the applet compiles against and
 * which this JDK does not have. It hands on to the JDK's default trust manager, so the trust
 * store (javax.net.ssl.trustStore, else the JDK's cacerts) decides which servers are trusted.
 * Not part of the applet's jar.
 */
package sun.plugin.security;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class X509PluginTrustManager implements X509TrustManager {
    private X509TrustManager trustManager;

    public X509PluginTrustManager() throws java.security.GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) trustManager = (X509TrustManager) tm;
        }
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }
}
