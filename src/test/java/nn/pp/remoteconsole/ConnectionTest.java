/*
 * Each test starts the harness with its own applet parameters, waits in order for lines in the
 * client and server logs, and then, where a connection is expected, checks the painted picture.
 * Keys are made once for the whole class in a temporary folder. tearDown undoes the JVM-wide
 * settings that tests change, the default proxy selector and the trust store properties, so they
 * don't carry over into the next test.
 */
package nn.pp.remoteconsole;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** SSL, the HTTP proxy tunnel and the NORBOX target line (issue: connections). */
public class ConnectionTest {
    /**
     * The folder lives for the whole class and is deleted after it, so the keys made in makeKeys
     * serve every test.
     */
    @ClassRule
    public static TemporaryFolder dir = new TemporaryFolder();
    private static File keystore;
    private static File truststore;

    private ConsoleHarness h;
    private Process tinyproxy;
    /**
     * The default selector is captured when the test instance is made, before any test replaces
     * it, so tearDown can restore it.
     */
    private ProxySelector savedSelector = ProxySelector.getDefault();

    /** a key pair for the stand-in's TLS port, and a trust store holding its certificate */
    @BeforeClass
    public static void makeKeys() throws Exception {
        // The keystore holds the server's private key and certificate, while the truststore holds
        // only the exported certificate.
        keystore = new File(dir.getRoot(), "kvm.p12");
        truststore = new File(dir.getRoot(), "trust.p12");
        File cert = new File(dir.getRoot(), "kvm.crt");
        // The common name localhost is the host the harness gives the console to connect to.
        keytool("-genkeypair", "-alias", "kvm", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", keystore.getPath(), "-storepass", "changeit");
        keytool("-exportcert", "-alias", "kvm", "-keystore", keystore.getPath(), "-storepass", "changeit",
                "-file", cert.getPath());
        // The -noprompt option keeps the import from stopping to ask for confirmation.
        keytool("-importcert", "-noprompt", "-alias", "kvm", "-file", cert.getPath(), "-storetype", "PKCS12",
                "-keystore", truststore.getPath(), "-storepass", "changeit");
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        // This uses the keytool of the JDK that runs the tests.
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        // Its output appears in the test output, and a nonzero exit fails the class setup before
        // any test runs.
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
    }

    @After
    public void tearDown() {
        if (h != null) h.close();
        if (tinyproxy != null) tinyproxy.destroy();
        ProxySelector.setDefault(savedSelector);
        // Clearing these properties means the next test starts with the default trust store again.
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    /**
     * Binding port 0 lets the OS choose a port, and closing the socket leaves a port that nothing
     * listens on at that moment; it serves both as an unreachable port and as the proxy's port.
     */
    private static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    public void sslForceConnectsOverSslToATrustedServer() throws Exception {
        // These properties are set before start, so that the default SSL setup finds the
        // truststore holding the server's certificate.
        System.setProperty("javax.net.ssl.trustStore", truststore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        h = new ConsoleHarness("SSL=force");
        // listenSsl returns the port it bound, and SSLPORT is added before start so the applet
        // finds it among its parameters.
        h.set("SSLPORT=" + h.server.listenSsl(0, keystore, "changeit"));
        h.start();
        h.clientLog.await("JSSE14-SSL handshake successful");
        h.serverLog.await("(tls)");
        h.awaitPicture(ConsoleHarness.PICTURE);
    }

    @Test
    public void sslForceRefusesAnUntrustedServerAndTriesNothingElse() throws Exception {
        // No trust store is set here, so the server's self-signed certificate is not in the
        // default one and the handshake fails.
        h = new ConsoleHarness("SSL=force");
        h.set("SSLPORT=" + h.server.listenSsl(0, keystore, "changeit"));
        h.start();
        h.clientLog.await("JSSE14-SSL connection FAILED");
        h.clientLog.await("(no connect options left)");
        // has only looks at lines after the last awaited one.
        if (h.clientLog.has("trying connection to")) throw new AssertionError("tried a plain connection");
    }

    @Test
    public void sslTryFallsBackToThePlainPort() throws Exception {
        // SSLPORT points at a port with no listener, so the SSL attempt fails and the console
        // falls back to PORT.
        h = new ConsoleHarness("SSL=try", "SSLPORT=" + freePort()).start();
        h.clientLog.await("JSSE14-SSL connection FAILED");
        h.clientLog.await("connected successfully to localhost:" + h.params.get("PORT"));
        h.awaitPicture(ConsoleHarness.PICTURE);
    }

    @Test
    public void anUnreachablePortGoesThroughTheProxyTunnel() throws Exception {
        h = new ConsoleHarness();
        final int kvmPort = Integer.parseInt(h.params.get("PORT"));
        final SocketAddress nowhere = new InetSocketAddress("localhost", freePort());
        // the console's own sockets can't reach the KVM's port: they would go through a proxy that isn't there
        ProxySelector.setDefault(new ProxySelector() {
            public List<Proxy> select(URI uri) {
                // Only URIs with the KVM's port go to a SOCKS proxy at a dead address; every other
                // connection, including the one to the local HTTP proxy, goes direct.
                return List.of(uri.getPort() == kvmPort ? new Proxy(Proxy.Type.SOCKS, nowhere) : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        int proxyPort = freePort();
        File conf = new File(dir.getRoot(), "tinyproxy.conf");
        try (FileWriter w = new FileWriter(conf)) {
            // The configuration listens on loopback, admits only loopback clients and allows
            // CONNECT only to the KVM's port.
            w.write("Port " + proxyPort + "\nListen 127.0.0.1\nAllow 127.0.0.1\nConnectPort " + kvmPort + "\n");
        }
        tinyproxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).inheritIO().start();
        // This gives the proxy process time to start listening; nothing checks that it is ready.
        Thread.sleep(500);
        h.set("PROXY_HOST=localhost", "PROXY_PORT=" + proxyPort);
        h.start();
        // Because await searches only after the last match, the failed direct attempt must be
        // logged before the tunnel line.
        h.clientLog.await("connection FAILED to localhost:" + kvmPort);
        h.clientLog.await("tunneled successfully to localhost:" + kvmPort);
        h.awaitPicture(ConsoleHarness.PICTURE);
    }

    @Test
    public void norboxSendsTheTargetLineFirst() throws Exception {
        // Awaiting the target line before "authenticated" checks that the server saw the target
        // line first.
        h = new ConsoleHarness("NORBOX=ipv6", "NORBOX_IPV6TARGET=kvm-port-2").start();
        h.serverLog.await("norbox target ipv6 kvm-port-2");
        h.serverLog.await("authenticated");
    }
}
