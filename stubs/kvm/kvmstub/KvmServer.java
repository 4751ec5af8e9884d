/*
 * Stand-in for the KVM device's server, used for running and testing the console.
 * KvmServer: the listening ports (plain, TLS, host session), the typed commands and main.
 */
package kvmstub;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The stand-in KVM server. Listens on loopback; each connection gets a copy of the picture and
 * its own reader thread. Commands (typed on standard input, or given to command()) go to the
 * newest primary connection. Every event is one line on the log stream.
 */
public class KvmServer {
	static final String USAGE = "commands: bell | close <reason> | chat <text> | resize <w> <h> | cut <text>"
		+ " | command <name> <value> | mode <n> | ping [value] | bandwidth [bytes] | layout <name> | video"
		+ " | info <title> | scroll <dy> | change | raw";

	private final PrintStream log;
	private String token;
	private BufferedImage picture;
	private boolean hostDirect;
	private String hostToken;
	private BufferedImage hostPicture;
	private boolean hostPort;
	private final List<ServerSocket> listeners = new ArrayList<>();
	private final List<Connection> connections = new ArrayList<>();
	private final List<Connection> ready = new ArrayList<>();
	private int primaryCount;
	private int hostCount;

	public KvmServer(PrintStream log) {
		this.log = log;
	}

	/** the token the AUTH block must carry; null accepts any */
	public void setToken(String token) {
		this.token = token;
	}

	public void setPicture(BufferedImage picture) {
		this.picture = copy(picture);
	}

	/** the host direct flag of the server init for primary connections */
	public void setHostDirect(boolean hostDirect) {
		this.hostDirect = hostDirect;
	}

	void log(String line) {
		synchronized (log) {
			log.println(line);
			log.flush();
		}
	}

	static BufferedImage copy(BufferedImage source) {
		BufferedImage image = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
		image.createGraphics().drawImage(source, 0, 0, null);
		return image;
	}

	/** the primary (KVM) port; 0 takes a free one. Returns the bound port. */
	public int listen(int port) throws IOException {
		return accept(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), false, "");
	}

	/** a primary port with TLS, the key from a PKCS12 keystore */
	public int listenSsl(int port, File keystore, String password) throws IOException, GeneralSecurityException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keys.load(in, password.toCharArray());
		}
		KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		managers.init(keys, password.toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(managers.getKeyManagers(), null, null);
		return accept(context.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getLoopbackAddress()), false, " (tls)");
	}

	/** the host session port with its own token (null accepts any) and picture */
	public int listenHost(int port, String token, BufferedImage picture) throws IOException {
		hostToken = token;
		hostPicture = copy(picture);
		hostPort = true;
		return accept(new ServerSocket(port, 50, InetAddress.getLoopbackAddress()), true, " (host session)");
	}

	private int accept(ServerSocket listener, boolean host, String kind) {
		synchronized (this) {
			listeners.add(listener);
		}
		log("listening on " + listener.getInetAddress().getHostAddress() + ":" + listener.getLocalPort() + kind);
		Thread t = new Thread(() -> {
			while (!listener.isClosed()) {
				try {
					Socket socket = listener.accept();
					Connection c;
					synchronized (this) {
						c = host
							? new Connection(this, socket, "host#" + ++hostCount, true, hostToken, hostPicture, false)
							: new Connection(this, socket, "kvm#" + ++primaryCount, false, token, picture, hostDirect);
						connections.add(c);
					}
					log(c.name + ": connection from " + socket.getRemoteSocketAddress() + kind);
					Thread reader = new Thread(c, c.name);
					reader.setDaemon(true);
					reader.start();
				} catch (IOException e) {
					if (!listener.isClosed())
						log("accept: " + e.getMessage());
				}
			}
		}, "accept " + listener.getLocalPort());
		t.start();
		return listener.getLocalPort();
	}

	synchronized void ready(Connection c) {
		ready.add(c);
	}

	synchronized void closed(Connection c) {
		connections.remove(c);
		ready.remove(c);
	}

	synchronized boolean hasHostPort() {
		return hostPort;
	}

	synchronized void closeHostConnections() {
		for (Connection c : connections)
			if (c.host)
				c.close();
	}

	/** one typed command, applied to the newest primary connection */
	public void command(String line) {
		line = line.trim();
		if (line.isEmpty())
			return;
		int space = line.indexOf(' ');
		String cmd = space < 0 ? line : line.substring(0, space);
		String arg = space < 0 ? "" : line.substring(space + 1).trim();
		Connection target = null;
		synchronized (this) {
			for (Connection c : ready)
				if (!c.host)
					target = c;
		}
		try {
			if (target == null)
				log("no connection for: " + line);
			else if (!target.command(cmd, arg))
				log(USAGE);
		} catch (IOException e) {
			log(target.name + ": " + cmd + ": " + e.getMessage());
		} catch (RuntimeException e) {
			log("bad arguments: " + line + "; " + USAGE);
		}
	}

	public void close() {
		List<Object> all;
		synchronized (this) {
			all = new ArrayList<>(listeners);
			all.addAll(connections);
			listeners.clear();
		}
		for (Object o : all) {
			try {
				if (o instanceof ServerSocket)
					((ServerSocket) o).close();
				else
					((Connection) o).close();
			} catch (IOException e) {
				// closing anyway
			}
		}
	}

	public static void main(String[] args) throws Exception {
		int port = 5900, sslPort = -1, hostPortNumber = -1;
		String token = null, hostToken = null, keystore = null, storepass = "";
		String picture = "stubs/kvm/picture.png", hostPicture = "stubs/kvm/host.png";
		boolean hostDirect = false;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
			case "--port": port = Integer.parseInt(args[++i]); break;
			case "--token": token = args[++i]; break;
			case "--picture": picture = args[++i]; break;
			case "--ssl-port": sslPort = Integer.parseInt(args[++i]); break;
			case "--keystore": keystore = args[++i]; break;
			case "--storepass": storepass = args[++i]; break;
			case "--host-port": hostPortNumber = Integer.parseInt(args[++i]); break;
			case "--host-token": hostToken = args[++i]; break;
			case "--host-picture": hostPicture = args[++i]; break;
			case "--host-direct": hostDirect = true; break;
			default:
				System.err.println("usage: KvmServer [--port N] [--token T] [--picture FILE]"
					+ " [--ssl-port N --keystore FILE.p12 --storepass PW]"
					+ " [--host-port N] [--host-token T] [--host-picture FILE] [--host-direct]");
				System.exit(2);
			}
		}
		KvmServer server = new KvmServer(System.out);
		server.setToken(token);
		server.setPicture(read(picture));
		server.setHostDirect(hostDirect);
		server.listen(port);
		if (sslPort >= 0)
			server.listenSsl(sslPort, new File(keystore), storepass);
		if (hostPortNumber >= 0)
			server.listenHost(hostPortNumber, hostToken, read(hostPicture));
		BufferedReader commands = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = commands.readLine()) != null;)
			server.command(line);
		// without standard input the server goes on until it is killed
	}

	private static BufferedImage read(String file) throws IOException {
		BufferedImage image = ImageIO.read(new File(file));
		if (image == null)
			throw new IOException("not a picture: " + file);
		return image;
	}
}
