package nn.pp.remoteconsole;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A socket to host:port through an HTTP proxy's CONNECT method.
 */
public class ProxyTunnel extends Socket {
    public ProxyTunnel(String proxyHost, int proxyPort, String host, int port) throws IOException {
        super(proxyHost, proxyPort);
        try {
            OutputStream out = getOutputStream();
            out.write(("CONNECT " + host + ":" + port + " HTTP/1.0\r\n\r\n").getBytes("ISO-8859-1"));
            out.flush();

            InputStream in = getInputStream();
            String status = readLine(in);
            // "HTTP/1.x 200 Connection established"
            String[] parts = status.split(" ");
            if (parts.length < 2 || !parts[1].equals("200")) {
                throw new IOException("proxy refused CONNECT: " + status);
            }
            // the headers end with an empty line; the tunnel starts after it
            while (readLine(in).length() > 0) {
            }
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    // reads byte by byte so that nothing after the proxy's answer is taken from the stream
    private static String readLine(InputStream in) throws IOException {
        StringBuffer line = new StringBuffer();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) throw new IOException("proxy closed the connection");
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }
}
