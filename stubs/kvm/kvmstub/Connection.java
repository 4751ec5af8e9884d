/*
 * Stand-in for the KVM device's server, used for running and testing the console.
 * Connection: one console connection, with the handshake, a reader thread that logs and
 * answers every client message, and the server messages the typed commands push.
 */
package kvmstub;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Random;

/** One console connection of the stand-in server: a primary (KVM port) or a host session one. */
class Connection implements Runnable {
	static final String[] VIDEO_NAMES = {
		"kind", "flags", "mode", "flag", "width", "height",
		"x offset", "y offset", "row size", "column size", "pad 1", "pad 2"
	};
	static final String[] MODES = {
		"in RDP", "out of RDP", "no RDP", "in host direct", "out of host direct", "host direct not available"
	};
	static final Color[] BOX_COLOURS = {
		Color.red, Color.green, Color.blue, Color.yellow, Color.cyan, Color.magenta, Color.white, Color.black, Color.gray
	};

	private final KvmServer server;
	private final Socket socket;
	final String name;
	final boolean host;
	private final String token;
	private final boolean hostDirect;
	private DataInputStream in;
	private OutputStream out;

	private BufferedImage picture;
	private final Encoders encoders = new Encoders();
	private int encoding = 0;
	private Rectangle dirty;
	private boolean requestPending;
	private int[] video = new int[12];
	private int changes;
	private int pingValue;
	private volatile long pingSent;
	private volatile int bandwidthBytes;
	private volatile long bandwidthStart;

	Connection(KvmServer server, Socket socket, String name, boolean host, String token, BufferedImage picture, boolean hostDirect) {
		this.server = server;
		this.socket = socket;
		this.name = name;
		this.host = host;
		this.token = token;
		this.picture = KvmServer.copy(picture);
		this.hostDirect = hostDirect;
		video[0] = 1;
		video[4] = video[8] = this.picture.getWidth();
		video[5] = video[9] = this.picture.getHeight();
	}

	private void log(String text) {
		server.log(name + ": " + text);
	}

	public void run() {
		try {
			in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			out = socket.getOutputStream();
			if (handshake()) {
				server.ready(this);
				while (true)
					readMessage();
			}
		} catch (EOFException e) {
			// the client closed the connection
		} catch (IOException e) {
			if (!socket.isClosed())
				log("connection error: " + e.getMessage());
		} finally {
			close();
			server.closed(this);
			log("closed");
		}
	}

	void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// closing anyway
		}
	}

	// ---- handshake

	private boolean handshake() throws IOException {
		byte[] auth = new byte[75];
		int first = in.readUnsignedByte();
		if (first == 'I') {
			StringBuilder line = new StringBuilder("I");
			for (int c; (c = in.readUnsignedByte()) != ',';)
				line.append((char) c);
			String target = line.toString();
			if (target.startsWith("IPV4TARGET="))
				log("norbox target ipv4 " + target.substring(11));
			else if (target.startsWith("IPV6TARGET="))
				log("norbox target ipv6 " + target.substring(11));
			else
				log("unknown target line " + target);
			in.readFully(auth);
		} else {
			auth[0] = (byte) first;
			in.readFully(auth, 1, auth.length - 1);
		}
		String block = new String(auth, StandardCharsets.ISO_8859_1);
		if (block.indexOf(0) >= 0)
			block = block.substring(0, block.indexOf(0));
		boolean valid = block.startsWith("e-RIC AUTH=");
		if (!valid || token != null && !token.equals(block.substring(11))) {
			send(new byte[] {3, 6});
			log("authentication failed");
			return false;
		}
		log("authenticated");
		Message m = new Message();
		m.bytes("e-RIC RFB 01.00\n".getBytes(StandardCharsets.ISO_8859_1));
		m.u8(0);
		m.u8(0);
		m.text16("KVM stand-in");
		m.u8(0);
		serverInfo(m, host ? "Host session" : "KVM port");
		send(m.toBytes());

		ByteArrayOutputStream version = new ByteArrayOutputStream();
		for (int c; (c = in.readUnsignedByte()) != '\n';)
			version.write(c);
		log("client version " + version.toString(StandardCharsets.ISO_8859_1));
		int shared = in.readUnsignedByte();
		int port = in.readUnsignedByte();
		log("client init shared " + shared + " port " + port);

		m = new Message();
		m.u8(0);
		serverInit(m);
		send(m.toBytes());
		return true;
	}

	/** readServerInitInfo's layout: shared, message count, title */
	private static void serverInfo(Message m, String title) {
		m.u8(0);
		m.u16(0);
		m.text16(title);
	}

	/** readServerInit's layout: host direct flag, size and the BGR233 pixel format */
	private void serverInit(Message m) {
		m.u8(hostDirect ? 1 : 0);
		m.u16(picture.getWidth());
		m.u16(picture.getHeight());
		m.u8(8);
		m.u8(8);
		m.u8(0);
		m.u8(1);
		m.u16(7);
		m.u16(7);
		m.u16(3);
		m.u8(0);
		m.u8(3);
		m.u8(6);
		m.bytes(new byte[3]);
	}

	// ---- client messages

	private void readMessage() throws IOException {
		int type = in.readUnsignedByte();
		if (bandwidthBytes > 0 && bandwidthStart == 0 && type == 1) {
			bandwidthStart = System.nanoTime();
			return;
		}
		if (bandwidthBytes > 0 && bandwidthStart != 0 && type == 2) {
			log("bandwidth: " + bandwidthBytes + " bytes in " + (System.nanoTime() - bandwidthStart) / 1000000 + " ms");
			bandwidthBytes = 0;
			bandwidthStart = 0;
			return;
		}
		switch (type) {
		case 0: {
			byte[] b = new byte[19];
			in.readFully(b);
			setPixelFormat(b[3]);
			break;
		}
		case 2: {
			in.readUnsignedByte();
			int[] list = new int[in.readUnsignedShort()];
			for (int i = 0; i < list.length; i++)
				list[i] = in.readInt();
			setEncodings(list);
			break;
		}
		case 3: {
			boolean incremental = in.readUnsignedByte() != 0;
			Rectangle r = new Rectangle(in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort(), in.readUnsignedShort());
			log("update request " + (incremental ? "incremental " : "full ") + r.x + "," + r.y + " " + r.width + "x" + r.height);
			updateRequest(incremental, r);
			break;
		}
		case 4: {
			int code = in.readUnsignedByte();
			log("key " + ((code & 0x80) != 0 ? "press " : "release ") + (code & 0x7f));
			break;
		}
		case 5:
		case 147: {
			int buttons = in.readUnsignedByte();
			int x = in.readUnsignedShort(), y = in.readUnsignedShort();
			int extra = in.readShort();
			String line = type == 5 ? "pointer " + x + "," + y : "relative pointer " + (short) x + "," + (short) y;
			log(line + " buttons " + buttons + (extra != 0 ? " wheel " + extra : ""));
			break;
		}
		case 7:
			in.readUnsignedByte();
			log("chat " + in.readUTF());
			break;
		case 0x86: {
			int mode = in.readUnsignedByte();
			String[] names = {"sync", "intelligent sync", "fast sync"};
			log("sync mode " + (mode < names.length ? names[mode] : "" + mode));
			break;
		}
		case 0x87: {
			byte[] n = new byte[in.readUnsignedByte()];
			byte[] v = new byte[in.readUnsignedByte()];
			in.readFully(n);
			in.readFully(v);
			log("setting " + new String(n, StandardCharsets.UTF_8) + " = " + new String(v, StandardCharsets.UTF_8));
			break;
		}
		case 0x89:
			in.readUnsignedByte();
			log("short " + in.readShort());
			break;
		case 0x90:
			videoSetting(in.readUnsignedByte(), in.readUnsignedShort());
			break;
		case 0x91:
			log("selector " + in.readUnsignedByte());
			break;
		case 0x92:
			log("refresh video");
			sendWhole(encoding);
			break;
		case 0x95: {
			in.readFully(new byte[3]);
			int value = in.readInt();
			log("ping answer " + value + (pingSent != 0 ? " after " + (System.nanoTime() - pingSent) / 1000000 + " ms" : ""));
			pingSent = 0;
			break;
		}
		case 0x97:
			log("byte " + in.readUnsignedByte());
			break;
		case 0xA0:
			modeRequest(in.readUnsignedByte());
			break;
		default:
			throw new IOException("unknown message type " + type);
		}
	}

	private synchronized void setPixelFormat(int bpp) throws IOException {
		String[] names = {"", "2 colours", "4 grays", "16 grays", "16 colours", "", "", "", "256 colours"};
		if (bpp < 1 || bpp > 8 || names[bpp].isEmpty()) {
			log("pixel format " + bpp + " unknown, using 8");
			bpp = 8;
		} else {
			log("pixel format " + bpp + " (" + names[bpp] + ")");
		}
		encoders.setBpp(bpp);
		// the client does not ask for its first picture
		sendWhole(encoding);
	}

	private synchronized void setEncodings(int[] list) {
		StringBuilder line = new StringBuilder("encodings");
		boolean[] has = new boolean[10];
		int level = -1;
		for (int e : list) {
			line.append(' ').append(e);
			if (e >= 0 && e < has.length)
				has[e] = true;
			else if ((e & 0xffffff00) == 0xffffff00)
				level = e & 0xff;
		}
		encoding = has[9] ? 9 : has[7] ? 7 : has[5] ? 5 : 0;
		line.append(": using ").append(encoding);
		if (level >= 0 && level <= 9) {
			encoders.setLevel(level);
			line.append(", level ").append(level);
		}
		encoders.resetCache();
		log(line.toString());
	}

	private synchronized void updateRequest(boolean incremental, Rectangle r) throws IOException {
		if (incremental) {
			if (dirty != null)
				sendDirty();
			else
				requestPending = true;
			return;
		}
		Rectangle area = r.intersection(bounds());
		if (!area.isEmpty())
			sendUpdate(area, encoding);
		if (dirty != null && area.contains(dirty))
			dirty = null;
	}

	private synchronized void videoSetting(int selector, int value) throws IOException {
		if (selector < 4) {
			video[selector] = value & 0xff;
			log("video setting " + VIDEO_NAMES[selector] + " = " + video[selector]);
		} else if (selector < 12) {
			video[selector] = value;
			log("video setting " + VIDEO_NAMES[selector] + " = " + value);
		} else if (selector == 12) {
			video[4] = picture.getWidth();
			video[5] = picture.getHeight();
			video[6] = video[7] = 0;
			log("video auto adjust");
		} else {
			log("video setting " + selector + " unknown, value " + value);
		}
		sendVideo();
	}

	private synchronized void modeRequest(int request) throws IOException {
		switch (request) {
		case 0:
			log("mode request enter RDP");
			sendMode(0);
			break;
		case 1:
			log("mode request leave RDP");
			sendMode(1);
			break;
		case 2:
			log("mode request enter host direct");
			sendMode(server.hasHostPort() ? 3 : 5);
			break;
		case 3:
			log("mode request leave host direct");
			sendMode(4);
			server.closeHostConnections();
			break;
		default:
			log("mode request " + request + " unknown");
		}
	}

	// ---- server messages

	private synchronized void send(byte[] message) throws IOException {
		out.write(message);
		out.flush();
	}

	private Rectangle bounds() {
		return new Rectangle(0, 0, picture.getWidth(), picture.getHeight());
	}

	private int[] pixels() {
		return ((DataBufferInt) picture.getRaster().getDataBuffer()).getData();
	}

	private void sendWhole(int encoding) throws IOException {
		sendUpdate(bounds(), encoding);
		dirty = null;
	}

	private void sendUpdate(Rectangle area, int encoding) throws IOException {
		encoders.begin(pixels(), picture.getWidth(), picture.getHeight());
		encoders.area(area, encoding);
		byte[] m = encoders.end();
		send(m);
		log("sent update " + area.x + "," + area.y + " " + area.width + "x" + area.height + " encoding " + encoding
			+ ": " + encoders.rects + " rects, " + m.length + " bytes");
	}

	private void sendDirty() throws IOException {
		Rectangle area = dirty.intersection(bounds());
		dirty = null;
		requestPending = false;
		if (!area.isEmpty())
			sendUpdate(area, encoding);
	}

	private void sendVideo() throws IOException {
		Message m = new Message();
		m.u8(8);
		m.u8(0);
		for (int i = 0; i < 4; i++)
			m.u8(video[i]);
		for (int i = 4; i < 12; i++)
			m.u16(video[i]);
		send(m.toBytes());
		StringBuilder line = new StringBuilder("sent video settings");
		for (int v : video)
			line.append(' ').append(v);
		log(line.toString());
	}

	private void sendMode(int mode) throws IOException {
		send(new byte[] {(byte) 161, (byte) mode});
		log("sent mode " + mode + (mode < MODES.length ? " (" + MODES[mode] + ")" : ""));
	}

	/** a typed command for this connection; false when it is not one */
	synchronized boolean command(String cmd, String arg) throws IOException {
		String[] args = arg.isEmpty() ? new String[0] : arg.split("\\s+");
		Message m = new Message();
		switch (cmd) {
		case "bell":
			send(new byte[] {2});
			log("sent bell");
			return true;
		case "close": {
			int reason = Integer.parseInt(args[0]);
			send(new byte[] {3, (byte) reason});
			log("sent close, reason " + reason);
			return true;
		}
		case "chat":
			m.u8(7);
			m.u8(0);
			m.text16(arg);
			send(m.toBytes());
			log("sent chat " + arg);
			return true;
		case "resize":
			resize(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
			return true;
		case "cut": {
			byte[] text = arg.getBytes(StandardCharsets.UTF_8);
			m.u8(131);
			m.bytes(new byte[3]);
			m.u32(text.length);
			m.bytes(text);
			send(m.toBytes());
			log("sent cut text " + arg);
			return true;
		}
		case "command": {
			String key = args[0];
			String value = arg.substring(key.length()).trim();
			byte[] n = key.getBytes(StandardCharsets.UTF_8);
			byte[] v = value.getBytes(StandardCharsets.UTF_8);
			m.u8(132);
			m.u8(0);
			m.u16(n.length);
			m.u16(v.length);
			m.bytes(n);
			m.bytes(v);
			send(m.toBytes());
			log("sent command " + key + " = " + value);
			return true;
		}
		case "mode":
			sendMode(Integer.parseInt(args[0]));
			return true;
		case "ping": {
			pingValue = args.length > 0 ? Integer.parseInt(args[0]) : pingValue + 1;
			m.u8(148);
			m.bytes(new byte[3]);
			m.u32(pingValue);
			pingSent = System.nanoTime();
			send(m.toBytes());
			log("sent ping " + pingValue);
			return true;
		}
		case "bandwidth": {
			int size = args.length > 0 ? Integer.parseInt(args[0]) : 100000;
			byte[] block = new byte[size];
			new Random().nextBytes(block);
			m.u8(150);
			m.u8(0);
			m.u32(size);
			m.bytes(block);
			bandwidthBytes = size;
			bandwidthStart = 0;
			send(m.toBytes());
			log("sent bandwidth block of " + size + " bytes");
			return true;
		}
		case "layout":
			m.u8(9);
			m.u8(0);
			m.text16(arg);
			send(m.toBytes());
			log("sent keyboard layout " + arg);
			return true;
		case "video":
			sendVideo();
			return true;
		case "info":
			m.u8(16);
			serverInfo(m, arg);
			send(m.toBytes());
			log("sent server info " + arg);
			return true;
		case "scroll":
			scroll(Integer.parseInt(args[0]));
			return true;
		case "change":
			change();
			return true;
		case "raw":
			sendWhole(0);
			return true;
		default:
			return false;
		}
	}

	/** message 128 with the new size; the picture is scaled to it and all of it is sent next */
	private void resize(int w, int h) throws IOException {
		if (w < 16 || h < 16 || w > 4096 || h > 4096)
			throw new IllegalArgumentException("size " + w + "x" + h);
		BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = scaled.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(picture, 0, 0, w, h, null);
		g.dispose();
		picture = scaled;
		video[4] = video[8] = w;
		video[5] = video[9] = h;
		encoders.resetCache();
		Message m = new Message();
		m.u8(128);
		serverInit(m);
		send(m.toBytes());
		log("sent new size " + w + "x" + h);
		dirty = bounds();
		if (requestPending)
			sendDirty();
	}

	/** moves the picture up by dy (down if negative), rows leaving one edge come in at the other */
	private void scroll(int dy) throws IOException {
		int w = picture.getWidth(), h = picture.getHeight();
		if (dy == 0 || Math.abs(dy) >= h)
			throw new IllegalArgumentException("scroll " + dy);
		if (dirty != null)
			sendDirty();
		int[] p = pixels();
		int[] old = p.clone();
		for (int y = 0; y < h; y++)
			System.arraycopy(old, ((y + dy + h) % h) * w, p, y * w, w);
		int d = Math.abs(dy);
		encoders.begin(p, w, h);
		if (dy > 0) {
			encoders.copyRect(0, d, new Rectangle(0, 0, w, h - d));
			encoders.area(new Rectangle(0, h - d, w, d), encoding);
		} else {
			encoders.copyRect(0, 0, new Rectangle(0, d, w, h - d));
			encoders.area(new Rectangle(0, 0, w, d), encoding);
		}
		byte[] m = encoders.end();
		send(m);
		requestPending = false;
		log("sent scroll " + dy + ": " + encoders.rects + " rects, " + m.length + " bytes");
	}

	/** paints a numbered box at a new place and sends it */
	private void change() throws IOException {
		int w = picture.getWidth(), h = picture.getHeight();
		int bw = Math.min(112, w), bh = Math.min(72, h);
		int n = changes++;
		int x = 8 + n * 136 % Math.max(1, w - bw - 8);
		int y = 8 + n * 88 % Math.max(1, h - bh - 8);
		x = Math.min(x, w - bw);
		y = Math.min(y, h - bh);
		Color c = BOX_COLOURS[n % BOX_COLOURS.length];
		Graphics2D g = picture.createGraphics();
		g.setColor(c);
		g.fillRect(x, y, bw, bh);
		g.setColor(c.getRed() + c.getGreen() + c.getBlue() > 380 ? Color.black : Color.white);
		g.drawRect(x, y, bw - 1, bh - 1);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString("change " + (n + 1), x + 8, y + bh / 2 + 7);
		g.dispose();
		Rectangle box = new Rectangle(x, y, bw, bh);
		dirty = dirty == null ? box : dirty.union(box);
		sendDirty();
	}

	/** a server message being built: big-endian numbers */
	static class Message {
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		void u8(int v) {
			bytes.write(v);
		}

		void u16(int v) {
			bytes.write(v >> 8);
			bytes.write(v);
		}

		void u32(int v) {
			u16(v >>> 16);
			u16(v & 0xffff);
		}

		void bytes(byte[] b) {
			bytes.write(b, 0, b.length);
		}

		/** u16 length and the UTF-8 bytes */
		void text16(String s) {
			byte[] b = s.getBytes(StandardCharsets.UTF_8);
			u16(b.length);
			bytes(b);
		}

		byte[] toBytes() {
			return bytes.toByteArray();
		}
	}
}
