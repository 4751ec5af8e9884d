/*
 * Stand-in for the SSL socket of Netscape's Java VM, which the applet compiles against. Only that
 * VM had it, so here a connection always fails with a reason. Not part of the applet's jar.
 */
package netscape.net;

import java.io.IOException;
import java.net.Socket;

public class SSLSocket extends Socket {
    public SSLSocket(String host, int port) throws IOException {
        throw new IOException("Netscape SSL is only in Netscape's Java VM");
    }
}
