/*
 * Opens an SSL connection to a host and port through the factory that the subclass returns from
 * getSocketFactory, logging each step with the label as prefix. Any failure while getting the
 * factory, connecting or handshaking is caught, so connect returns null and leaves the exception
 * message in the inherited errorMessage.
 */
package nn.pp.remoteconsole;

import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

//
// Here we connect over SSL using the SSL socket factory supplied
// by the subclass.
//

abstract class SslSocketCreator extends SocketConnector {
	protected String label;

	/**
	 * May throw; connect catches that like any other failure and returns null.
	 */
	public abstract SSLSocketFactory getSocketFactory() throws GeneralSecurityException;

	public Socket connect (String host, int port) {
		String hpstr = host + ":" + port;
		log.println("RFB: trying " + label + "-SSL connection to " + hpstr);

		SSLSocket sslSocket = null;
		SSLSocketFactory sslSocketFactory;
		try {
			sslSocketFactory = getSocketFactory();
			sslSocket = (SSLSocket) sslSocketFactory.createSocket(host, port);
			log.println("RFB: " + label + "-SSL connected successfully to " + hpstr);

			log.println("RFB: " + label + "-SSL running handshake...");
			// Starting the handshake here makes certificate or protocol failures surface inside
			// this try block rather than at the first read or write.
			sslSocket.startHandshake();
			log.println("RFB: " + label + "-SSL handshake successful :-)");
			log.println("RFB: " + label + "-SSL " + sslSocket.getSession());

		} catch(Exception e) {
			log.println("RFB: " + label + "-SSL connect: " + e);
			log.println("RFB: " + label + "-SSL connection FAILED to " + hpstr);
			errorMessage = e.getMessage();
			sslSocket = null;
		}

		return sslSocket;
	}
}
