/*
 * Opens an SSL connection through the Netscape SSLSocket class and logs the attempt and its
 * result.
 */
package nn.pp.remoteconsole;

import java.net.Socket;

import netscape.net.SSLSocket;

/**
 * Class to create SSLSockets via the Netscape SSL implementation.
 */
class NS_SSLConnector extends SocketConnector
{
  public Socket connect(String host, int port)
  {
    String rhost = host + ":" + port;
    log.println("RFB: trying NS-SSL connection to " + rhost);

    SSLSocket ssls = null;
    // On any failure the exception message is stored in errorMessage and null is returned, so
    // callers must check for null.
    try {
         ssls = new SSLSocket(host, port);
         log.println("RFB: NS-SSL connected successfully to " + rhost);
    } catch( Exception e ){
         log.println("RFB: NS-SSL connect: " + e );
         log.println("RFB: NS-SSL connection FAILED to " + rhost);
         errorMessage = e.getMessage();
    }

    return ssls;
  }
}
