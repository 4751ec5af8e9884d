/*
 * Builds SSL socket factories for JSSE 1.0 by registering its provider with java.security and then
 * returning the default factory.
 */
package nn.pp.remoteconsole;

import com.sun.net.ssl.internal.ssl.Provider;

import java.security.GeneralSecurityException;
import java.security.Security;

import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory creator for JSSE-1.0
 */
class JSSE10_SSLConnector extends SslSocketCreator
{
  public JSSE10_SSLConnector()
  {
    label = "JSSE10";
  }

  public SSLSocketFactory getSocketFactory() throws GeneralSecurityException
  {
    /* register Provider */
    Security.addProvider(new Provider());

    // The provider is registered on each call before the default factory is looked up.
    return (SSLSocketFactory)SSLSocketFactory.getDefault();
  }
}
