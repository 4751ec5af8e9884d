/*
 * Checks three rules without a console running: the encoding list buildEncodings derives from the
 * encoding options, how ProxyTunnel treats a proxy's answer to CONNECT, and how InputReader
 * decodes big-endian numbers and strings.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/** The rules the jobs rest on: the encodings asked for, the proxy's answer, the server's numbers. */
public class RulesTest {

    /**
     * Sets only the three encoding options on a fresh ConnectionOptions; buildEncodings writes
     * encodings, bitsPerPixel, tileCache and even colorDepth back into the same object.
     */
    private static ConnectionOptions encodings(int selEnc, int compression, int colorDepth) {
        ConnectionOptions o = new ConnectionOptions();
        o.selectedEncoding = selEnc;
        o.compression = compression;
        o.colorDepth = colorDepth;
        new RemoteConsoleApplet().buildEncodings(o);
        return o;
    }

    @Test
    public void encodingsFollowTheEncodingSettings() {
        // Four slots padded with zeros; the compression level travels as the level minus 256, so 6
        // becomes -250 and 3 becomes -253, which the server reads back as e & 0xff.
        assertArrayEquals(new int[] {255, 7, -250, 0}, encodings(0, 6, 1).encodings);
        ConnectionOptions none = encodings(1, 0, 4);
        // Compression 0 leaves only encoding 5 and drops the requested depth back to 1.
        assertArrayEquals(new int[] {5, 0, 0, 0}, none.encodings);
        assertEquals(1, none.colorDepth);
        ConnectionOptions three = encodings(1, 3, 2);
        assertArrayEquals(new int[] {7, -253, 0, 0}, three.encodings);
        // Depths 2 and 5 give 4 and 1 bits per pixel; compression 6, unlike 3, adds 9 to the list
        // and turns the tile cache on.
        assertEquals(4, three.bitsPerPixel);
        assertFalse(three.tileCache);
        ConnectionOptions six = encodings(1, 6, 5);
        assertArrayEquals(new int[] {7, -250, 9, 0}, six.encodings);
        assertTrue(six.tileCache);
        assertEquals(1, six.bitsPerPixel);
        assertEquals(8, encodings(1, 9, 1).bitsPerPixel);
    }

    /** a proxy that answers the CONNECT line with the given text and then sends "K" */
    private static int proxy(final String answer) throws IOException {
        // Port 0 lets the system pick a free port; the thread reads only up to the first newline,
        // answers, then waits for one byte or the close before closing the listener.
        final ServerSocket server = new ServerSocket(0);
        new Thread() {
            public void run() {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    while (in.read() != '\n') {
                    }
                    OutputStream out = s.getOutputStream();
                    // K is the first byte after the answer, so reading K proves ProxyTunnel
                    // consumed the headers up to the empty line and nothing more.
                    out.write((answer + "K").getBytes("ISO-8859-1"));
                    out.flush();
                    in.read();
                    server.close();
                } catch (IOException e) {
                }
            }
        }.start();
        return server.getLocalPort();
    }

    @Test
    public void proxyTunnelStartsAfterTheProxysHeadersOrFailsOnRefusal() throws Exception {
        int port = proxy("HTTP/1.0 200 Connection established\r\nProxy-agent: test\r\n\r\n");
        try (Socket tunnel = new ProxyTunnel("localhost", port, "kvm", 5900)) {
            assertEquals('K', tunnel.getInputStream().read());
        }
        try {
            new ProxyTunnel("localhost", proxy("HTTP/1.0 403 Forbidden\r\n\r\n"), "kvm", 5900);
            fail("a refused CONNECT gave a tunnel");
        } catch (IOException e) {
            // The refusing status line is quoted in the exception message.
            assertEquals("proxy refused CONNECT: HTTP/1.0 403 Forbidden", e.getMessage());
        }
    }

    @Test
    public void inputReaderReadsBigEndianWaitsWithoutTakingAndEndsWithEof() throws Exception {
        byte[] data = {(byte) 0x81, 0x02, (byte) 0xff, (byte) 0xfe, 0x00, 0x01, 0x00, 0x02, 'h', 'i', 7};
        InputReader reader = new InputReader(new BufferedInputStream(new ByteArrayInputStream(data)));
        // fill(2) buffers bytes without consuming them, so the next readU16 still starts at 0x81.
        reader.fill(2);
        // 0x81 0x02 reads as 34050: unsigned, high byte first.
        assertEquals(0x8102, reader.readU16());
        // ff fe 00 01 comes back as the int 0xfffe0001, negative in Java.
        assertEquals(0xfffe0001, reader.readU32());
        // A string is a u16 length, here 2, followed by its bytes.
        assertEquals("hi", reader.readString());
        assertEquals(7, reader.readByte());
        try {
            // Reading past the last byte must throw EOFException instead of returning a value.
            reader.readU16();
            fail("read past the end");
        } catch (EOFException e) {
        }
    }
}
