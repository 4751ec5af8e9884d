/*
 * Builds SSL socket factories from a TLS context whose only trust manager is the plugin's X509
 * trust manager, so certificate checks go through that manager.
 */
package nn.pp.remoteconsole;

import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import sun.plugin.security.X509PluginTrustManager;

/**
 * Socket factory creator for JSSE-1.4
 */
class JSSE14_SSLConnector extends SslSocketCreator
{
  public JSSE14_SSLConnector()
  {
    label = "JSSE14";
  }

  public SSLSocketFactory getSocketFactory() throws GeneralSecurityException
  {
    TrustManager[] tms = new TrustManager[] {new X509PluginTrustManager()};

    SSLContext sc = SSLContext.getInstance("TLS");
    // Passing null key managers and a null random source leaves both to the installed providers'
    // defaults.
    sc.init(null, tms, null);


    return sc.getSocketFactory();
  }
}
