package nn.pp.remoteconsole;

import java.net.Socket;

import netscape.net.SSLSocket;

/**
 * Class to create SSLSockets via the Netscape SSL implementation.
 */
class NS_SSLConnector extends SocketConnector
{
  public Socket createSocket(String host, int port)
  {
    // Returns null on any failure and leaves the reason in errorMessage, so callers must check for
    // null.
    String rhost = host + ":" + port;
    logStream.println("RFB: trying NS-SSL connection to " + rhost);

    SSLSocket ssls = null;
    try {
         ssls = new SSLSocket(host, port);
         logStream.println("RFB: NS-SSL connected successfully to " + rhost);
    } catch( Exception e ){
         logStream.println("RFB: NS-SSL connect: " + e );
         logStream.println("RFB: NS-SSL connection FAILED to " + rhost);
         errorMessage = e.getMessage();
    }

    return ssls;
  }
}
