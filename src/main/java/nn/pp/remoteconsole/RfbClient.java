/*
 * Runs the client side of an RFB-style remote console protocol over one socket. connect tries SSL,
 * direct, tunnelled and fallback-port transports in a fixed order. It wraps the chosen socket's
 * streams in reader, writer and output, sends an optional target line and a fixed-size auth block,
 * and then runs the handshake: server version, name, init info, client version, client init and
 * server init. After that, each read method parses one message body and leaves its result in
 * fields such as the rect fields or serverCutText for the caller. Each synchronized send method
 * builds one whole message, writes it to output and flushes.
 */
package nn.pp.remoteconsole;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;

public class RfbClient implements ConsoleHost {
    private static final boolean debug = false;

    // Prefix of the version line sent to the server
    final String versionBanner = "e-RIC RFB ";

    // Server -> Client
    static final int SERVER_FRAMEBUFFER_UPDATE = 0;

    static final int SERVER_COLOUR_MAP_ENTRIES = 1;

    static final int SERVER_BELL = 2;

    static final int SERVER_CUT_TEXT = 3;

    static final int SERVER_MODIFIER_KEY = 7;

    static final int SERVER_KEY_UP = 9;

    static final int SERVER_END_SESSION = 16;

    static final int SERVER_RESET_DISPLAY = 3;

    static final int SERVER_REMOTE_MEDIA = 128;

    static final int SERVER_CHAT_MESSAGE = 129;

    static final int SERVER_VIDEO_ENABLE = 130;

    static final int SERVER_VIDEO_PAUSE = 131;

    static final int SERVER_VIDEO_CLOSE = 132;

    // Client -> Server
    static final int CLIENT_SET_PIXEL_FORMAT = 0;

    static final int CLIENT_SET_COLOUR_MAP = 1;

    static final int CLIENT_SET_ENCODINGS = 2;

    static final int CLIENT_FRAMEBUFFER_REQUEST = 3;

    static final int CLIENT_KEY_EVENT = 4;

    static final int CLIENT_POINTER_EVENT = 5;

    static final int CLIENT_ERROR_MESSAGE = 6;

    static final int CLIENT_SIMPLE_COMMAND = 128;

    static final int CLIENT_SUSPEND_RESUME = 129;

    static final int CLIENT_CAPTURE_SCREEN = 130;

    static final int CLIENT_UTF8_TEXT = 131;

    static final int CLIENT_COMMAND_84 = 132;

    static final int CLIENT_COMMAND_85 = 133;

    static final int CLIENT_COMMAND_BYTE = 134;

    static final int CLIENT_KEY_STRINGS = 135;

    static final int CLIENT_TEXT = 136;

    static final int CLIENT_RELATIVE_POINTER = 147;

    static final int CLIENT_TRANSFER_94 = 148;

    static final int CLIENT_PING_RESPONSE = 149;

    static final int CLIENT_TRANSFER_96 = 150;

    static final int CLIENT_TRANSFER_97 = 151;

    static final int CLIENT_SCAN_METHOD = 8;

    static final int CLIENT_LEARNED_STATE = 137;

    static final int CLIENT_VIDEO_SETTING = 144;

    static final int CLIENT_REMOTE_MEDIA_91 = 145;

    static final int CLIENT_REFRESH_VIDEO = 146;

    static final byte MEDIA_TYPE_DRIVE = 1;

    static final byte MEDIA_TYPE_ISO_IMAGE = 2;

    static final int CLIENT_MODE_REQUEST = 160;

    static final int CLIENT_VIDEO_PAUSE = 161;

    static final byte MEDIA_STATE_NONE = 0;

    public static final byte MEDIA_STATE_FALSE = 1;

    static final byte MEDIA_STATE_BUSY = 2;

    public static final byte MEDIA_STATE_TRUE = 3;

    static final byte VIDEO_DISABLE = 0;

    static final byte VIDEO_ENABLE = 1;

    static final byte VIDEO_PAUSE = 2;

    static final byte VIDEO_UNPAUSE = 3;

    static final byte SET_HID_PROTOCOL = 4;

    static final byte HID_PROTOCOL_REPORT = 5;

    static final int STATUS_RDP_READY = 1;

    static final int STATUS_REMOTE_MEDIA_READY = 2;

    static final int STATUS_DESKTOP_SIZE = 3;

    static final int STATUS_CDROM_INSERTED = 4;

    static final int STATUS_VIDEO_ENABLED = 5;

    static final int STATUS_SECURITY = 6;

    static final int STATUS_RESET_MOUSE = 7;

    static final int VIDEO_PRE_ENCODING_NONE = 0;

    static final int VIDEO_PRE_ENCODING_RLE = 1;

    static final int VIDEO_PRE_ENCODING_LZ = 2;

    static final int SERVER_DEFAULTS = 0;

    static final int LPT_REDIR_UNSUPPORTED = 0;

    static final int LPT_REDIR_SUPPORTED = 1;

    static final int FLOPPY_ISO_IMAGE = 0;

    static final int ISO_IMAGE_ENABLED = 1;

    static final int ISO_IMAGE_REMOTE_WRITE = 2;

    static final int OTHER_REMOTE_DRIVES = 4;

    static final int COMPLETE_REMOTE_DRIVE = 5;

    static final int CREATE_REMOTE = 6;

    static final int REMOTE_IDE_DEVICE = 7;

    static final int NESTED_SUB_COMMAND = 9;

    static final int NOT_USED = 255;

    /**
     * These values are negative; if passed to sendSetEncodings they are written as 32-bit two's
     * complement, so -256 goes out as FF FF FF 00.
     */
    static final int PSEUDO_NOT_USED = -256;

    static final int PSEUDO_FLOPPY = -254;

    static final int PSEUDO_FLOPPY_STATUS = -252;

    static final int PSEUDO_VIDEO_ACCEL = -250;

    static final int PSEUDO_VIDEO_ACCEL_INIT = -249;

    static final int PSEUDO_VIDEO_ACCEL_UPDATE = -248;

    static final int PSEUDO_VIDEO_ACCEL_DELTA = -247;

    static final int INPUT_KEYBOARD = 1;

    static final int INPUT_MOUSE_DOWN = 2;

    static final int INPUT_MOUSE_UP = 4;

    static final int INPUT_MOUSE_SCROLL = 8;

    static final int INPUT_GENERIC_BUTTON = 16;

    static final int MESSAGE_ONLY = 3;

    static final int REMOTE_IP_POPULATION = 7;

    static final int REMOTE_IP_VENDOR = 8;

    static final int REQUEST_NEW_FRAMEBUFFER = 8;

    static final int SPECIAL_DISPLAY_COMMAND = 10;

    static final int VIDEO_COMMAND = 11;

    static final int REQUEST_DEVICE_INFO = 12;

    static final int REQUEST_USB_DESCRIPTORS = 13;

    static final int ADD_HID_ABS_MAP_ENTRY = 15;

    static final int GET_HID_ABS_MAP_TABLE = 15;

    static final int ENCODING_HEXTILE = 0;

    static final int ENCODING_RR = 1;

    static final int ENCODING_PSEUDO_CURSOR = 2;

    static final int ENCODING_PSEUDO_AUTODETECT = 12;

    static final int ENCODING_PSEUDO_COMPRESSION_0 = 65536;

    static final int ENCODING_TYPE_HEXTILE = 1;

    static final int ENCODING_TYPE_RRE = 2;

    static final int ENCODING_TYPE_COPY_RECT = 3;

    static final int ENCODING_TYPE_RAW = 4;

    static final int COMPRESSION_LEVEL_8 = 8;

    static final int COMPRESSION_LEVEL_6 = 6;

    static final int COMPRESSION_BITS_8 = 8;

    static final int COMPRESSION_LEVEL_16 = 16;

    static final int COMPRESSION_LEVEL_12 = 12;

    static final int PSEUDO_SOCKET_PROXY = 127;

    static final int JAVA_RDP = 128;

    static final int HID_STATUS_NONE = 0;

    static final int HID_USB_ERROR = 0;

    static final int HID_PS2_ERROR = 4;

    static final int HID_REIP_ERROR = 8;

    static final int PIXEL_FORMAT_TRUE_COLOR = 0;

    static final int PIXEL_FORMAT_COLOR_MAP = 1;

    static final byte VIDEO_PARAM_PAUSE = 1;

    static final byte VIDEO_PARAM_RESUME = 2;

    static final byte SERIAL_COM1 = 1;

    static final byte SERIAL_COM2 = 2;

    static final byte NO_PROXY_REDIRECT = 0;

    static final byte NETWORK_PROXY = 1;

    static final byte MEDIA_CONNECT_START = 0;

    static final byte MEDIA_SELECTOR = 1;

    static final byte MEDIA_IP = 2;

    /**
     * Kept as one object whose fields are overwritten by each readPixelFormatInfo call.
     */
    PixelFormat pixelFormat = new PixelFormat();

    /**
     * Set by readServerVersion from the two-digit banner fields; for example "03.08" gives major 3
     * and minor 8.
     */
    int serverMajorVersion;

    int serverMinorVersion;

    String serverName;

    /**
     * framebufferWidth through blueShift are filled by readServerInit in wire order; the width and
     * height stay 0 until then, so requestFullUpdate would ask for an empty area.
     */
    int framebufferWidth;

    int framebufferHeight;

    int bitsPerPixel;

    int depth;

    boolean bigEndian;

    boolean trueColour;

    /**
     * True when the first byte of the server init message is nonzero.
     */
    boolean hostDirect;

    int redMax;

    int greenMax;

    int blueMax;

    int redShift;

    int greenShift;

    int blueShift;

    /**
     * The 16-bit value stored by readServerCutText.
     */
    int extraLength;

    /**
     * Source corner of a copy rectangle, stored by readCopyRectSource.
     */
    int srcX;

    int srcY;

    /**
     * The rect fields and encoding are replaced by every readRectHeader call, so they describe
     * only the latest rectangle.
     */
    int rectX;

    int rectY;

    int rectWidth;

    int rectHeight;

    int encoding;

    int reserved;

    boolean initialized = false;

    /**
     * Set only as the last step of readServerInit, so true means every field there has been read.
     */
    boolean serverInitDone = false;

    /**
     * tunneled and connectionType describe a transport attempt: connectDirect and connectTunnel
     * set them only on success, while connectSsl sets them before connecting.
     */
    boolean tunneled = false;

    String connectionType = "";

    String serverCutText;

    /**
     * Scratch result of readTextBlock, which readChatMessage and readKeyboardLayout copy right
     * after calling it; each call replaces it.
     */
    String blockText;

    /**
     * desktopTitle, shared and messageCount come from readServerInitInfo during connect.
     */
    String desktopTitle;

    boolean shared;

    int messageCount;

    public ConnectionOptions profile;

    private PrintStream logStream;

    private Socket socket;

    /**
     * Message from the latest failed direct or SSL attempt; connect puts it into the final
     * IOException.
     */
    private String errorMessage;

    /**
     * Raw socket stream; reader reads the same bytes through a 32 KiB buffer.
     */
    public InputStream inputStream;

    public InputReader reader;

    public OutputWriter writer;

    /**
     * DataOutputStream over writer; every send method writes its message here and flushes.
     */
    DataOutputStream output;

    /**
     * Becomes true only after the whole handshake in connect has succeeded.
     */
    private boolean connected;

    /**
     * commandName and commandValue are both replaced by each readCommand call.
     */
    String commandName;

    String commandValue;

    /**
     * Number of rectangles announced by the latest readUpdateHeader.
     */
    int rectCount;

    String keyboardLayout;

    /**
     * Only stores the settings and the log stream; no network I/O happens until connect.
     */
    RfbClient(ConnectionOptions options, PrintStream logStream) {
        this.profile = options;
        this.logStream = logStream;
        this.connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * The handshake order below is fixed: the server speaks first, and the client sends its
     * version and init only after reading the server's name and init info. This method must
     * succeed before any read or send method is used, because reader and output are created here.
     */
    public void connect() throws IOException {
        logStream.println("RFB: construct RFB with the followig profile: " + profile);
        // SSL is tried only when proxyOnly is set or allowDirect is off. With proxyOnly, SSL is
        // the only option. Otherwise a direct connection to port follows, then a tunnel if
        // useTunnel is set, then a direct connection to fallbackPort if allowDirect is off. For
        // example, allowDirect=true with useTunnel=true tries a direct connection and then a
        // tunnel.
        if (profile.proxyOnly || !profile.allowDirect) socket = connectSsl(profile.host, profile.sslPort);
        if (socket == null && !profile.proxyOnly) socket = connectDirect(profile.host, profile.port);
        if (socket == null && !profile.proxyOnly && profile.useTunnel) socket = connectTunnel(profile.proxyHost, profile.proxyPort, profile.host, profile.port);
        if (socket == null && !profile.proxyOnly && !profile.allowDirect) socket = connectDirect(profile.host, profile.fallbackPort);
        // The message comes from the last direct or SSL failure, because connectTunnel does not
        // set errorMessage.
        if (socket == null) throw new IOException(errorMessage + " (no connect options left)");

        try {
            writer = new OutputWriter(socket.getOutputStream());
            inputStream = socket.getInputStream();
            reader = new InputReader(new BufferedInputStream(inputStream, 32 * 1024));
            output = new DataOutputStream(writer);
            // A target prefix is written ahead of the auth block only when norbox is exactly
            // "ipv4" or "ipv6"; norbox must not be null, since equals is called on it.
            String targetLine = null;
            if (profile.norbox.equals("ipv4")) targetLine = "IPV4TARGET=" + profile.norboxIpv4Target + ",";
            else if (profile.norbox.equals("ipv6")) targetLine = "IPV6TARGET=" + profile.norboxIpv6Target + ",";
            if (targetLine != null) output.write(targetLine.getBytes("ISO-8859-1"));
            byte[] bytes = ("e-RIC AUTH=" + this.profile.authToken).getBytes("ISO-8859-1");
            // The auth text is zero-padded to a fixed 75 bytes; a token whose ISO-8859-1 text
            // exceeds 75 bytes makes arraycopy throw.
            byte[] buf = new byte[75];
            System.arraycopy(bytes, 0, buf, 0, bytes.length);
            this.output.write(buf);
            this.output.flush();
            int firstByte = readUnsignedByte();
            byte b = (byte) firstByte;
            // 3 instead of the banner's first byte means the connection was refused
            if (b == 3) {
                int reason = readByte();
                throw new IOException(describeFailure(reason));
            }
            // The byte already consumed is passed in so that the version check covers it together
            // with the next 15.
            readServerVersion((byte) firstByte);
            logStream.println("RFB: server supports protocol version " + serverMajorVersion + "." + serverMinorVersion);
            // This byte, and the single bytes read before readServerInitInfo and before
            // readServerInit, are consumed without being examined.
            readUnsignedByte();
            serverName = readServerName();
            readUnsignedByte();
            readServerInitInfo();
            // The client version and client init are sent only after the server's init info has
            // been read.
            writeClientVersion(); // write client version
            sendClientInit(); // send client init
            readUnsignedByte();
            readServerInit();
            // A timeout of 0 disables the read timeout, so later reads block until data arrives.
            socket.setSoTimeout(0);
            connected = true;
        } catch (IOException e) {
            closeSocket();
            throw e;
        }
    }

    /**
     * Never throws: any exception is logged, its message is stored in errorMessage, and null is
     * returned so that connect can try its next option.
     */
    private Socket connectDirect(String host, int port) {
        String address = "" + host + ':' + port;
        logStream.println("RFB: trying connection to " + address);
        Socket socket = null;
        try {
            socket = new Socket(host, port);
            logStream.println("RFB: connected successfully to " + address);
            this.tunneled = false;
            this.connectionType = "Norm";
        } catch (Exception e) {
            logStream.println("RFB: connect: " + e);
            logStream.println("RFB: connection FAILED to " + address);
            this.errorMessage = e.getMessage();
        }
        return socket;
    }

    /**
     * The ProxyTunnel is used as a plain Socket. On failure this returns null and, unlike the
     * other helpers, leaves errorMessage unchanged.
     */
    private Socket connectTunnel(String proxyHost, int proxyPort, String host, int port) {
        String targetAddress = "" + host + ':' + port;
        String proxyAddress = "" + proxyHost + ':' + proxyPort;
        logStream.println("RFB: trying to TUNNEL over proxy " + proxyAddress + " to " + targetAddress);
        Socket tunnel = null;
        try {
            tunnel = new ProxyTunnel(proxyHost, proxyPort, host, port);
            logStream.println("RFB: tunneled successfully to " + targetAddress);
            this.tunneled = true;
            this.connectionType = "tunneld SSL";
        } catch (Exception e) {
            logStream.println("RFB: TUNNEL connect: " + e);
            logStream.println("RFB: TUNNEL connection FAILED to " + targetAddress);
        }
        return tunnel;
    }

    /**
     * The first of isJavaAtLeast14, isJavaAtLeast13 and isNetscape that returns true selects
     * "JSSE14", "JSSE10" or "NS". If none does, or no factory is returned, null comes back with
     * errorMessage set. A null socket from factory.connect also makes connect move on.
     */
    private Socket connectSsl(String host, int port) {
        SocketConnector factory = null;
        String implName = null;
        if (RemoteConsoleApplet.isJavaAtLeast14()) implName = "JSSE14";
        else if (RemoteConsoleApplet.isJavaAtLeast13()) implName = "JSSE10";
        else if (RemoteConsoleApplet.isNetscape()) implName = "NS";
        if (implName != null) factory = SocketConnector.getInstance(implName, logStream);
        if (null == factory) {
            errorMessage = "no SSL implementation available";
            logStream.println("RFB: SSL: WARNING: " + errorMessage);
            return null;
        }
        this.tunneled = true;
        this.connectionType = "SSL";
        Socket sslSocket = factory.connect(host, port);
        this.errorMessage = factory.errorMessage;
        return sslSocket;
    }

    /**
     * Maps the refusal code that follows a leading 3 in connect to text; for example, 6 gives
     * "authentication failed", and any code outside 1 to 7 gives an empty string.
     */
    public static String describeFailure(int code) {
        switch (code) {
            case 1:
                return "no permission";
            case 2:
                return "exclusive access active";
            case 3:
                return "manually rejected";
            case 4:
                return "server password disabled";
            case 5:
                return "loopback connection is senseless";
            case 6:
                return "authentication failed";
            case 7:
                return "access to this kvm port denied";
            default:
                return "";
        }
    }

    public boolean isTunneled() {
        return this.tunneled;
    }

    public String getConnectionType() {
        return this.connectionType;
    }

    /**
     * Close errors are printed to logStream rather than thrown.
     */
    public void closeSocket() {
        try {
            this.socket.close();
        } catch (IOException e) {
            e.printStackTrace(logStream);
        }
    }

    // This method reads the ProtocolVersion message.
    void readServerVersion(byte first) throws IOException {
        // Together with the byte passed in, the 15 bytes must form the whole banner. The two
        // two-digit groups are parsed as decimals; any other byte pattern throws.
        byte[] buf = new byte[15];
        this.reader.readFully(buf);
        // expect "-RIC RFB xx.yy\n"
        if (first == 0x65 && buf[0] == 0x2D && buf[1] == 0x52 && buf[2] == 0x49 && buf[3] == 0x43 && buf[4] == 0x20 && buf[5] == 0x52 && buf[6] == 0x46 && buf[7] == 0x42 && buf[8] == 0x20 && buf[9] >= '0' && buf[9] <= '9' && buf[10] >= '0' && buf[10] <= '9' && buf[11] == '.' && buf[12] >= '0' && buf[12] <= '9' && buf[13] >= '0' && buf[13] <= '9' && buf[14] == '\n') {
            this.serverMajorVersion = (buf[9] - '0') * 10 + (buf[10] - '0');
            this.serverMinorVersion = (buf[12] - '0') * 10 + (buf[13] - '0');
        } else {
            throw new IOException("Host " + profile.host + " hasn't a valid server version");
        }
    }

    /**
     * Sends versionBanner, profile.protocolVersion and a newline, encoded in the platform default
     * charset, and flushes at once.
     */
    void writeClientVersion() throws IOException {
        String line = versionBanner + this.profile.protocolVersion + "\n";
        byte[] buf = line.getBytes();
        output.write(buf);
        output.flush();
    }

    /**
     * Skips one byte before the string; the string's own format is left to InputReader.readString.
     */
    String readServerName() throws IOException {
        this.reader.readByte();
        return this.reader.readString();
    }

    /**
     * Writes type byte 7 and a zero byte, then writeUTF's two-byte length and its modified UTF-8
     * text.
     */
    void sendChatMessage(String text) throws IOException {
        byte[] b = new byte[2];
        b[0] = 7;
        this.output.write(b);
        this.output.writeUTF(text);
    }

    /**
     * Sends two bytes: 1 if profile.shared is set, else 0, then portId cut to its low 8 bits, so
     * 258 is sent as 2.
     */
    void sendClientInit() throws IOException {
        if (profile.shared) output.write(1);
        else output.write(0);
        // write client flags here
        output.write((byte) profile.portId);
        output.flush();
    }

    /** Reads protocol initialization message sent by the server. */
    void readServerInit() throws IOException {
        hostDirect = reader.readByte() != 0;
        framebufferWidth = reader.readU16();
        framebufferHeight = reader.readU16();
        bitsPerPixel = reader.readByte();
        depth = reader.readByte();
        bigEndian = reader.readByte() != 0;
        trueColour = reader.readByte() != 0;
        redMax = reader.readU16();
        greenMax = reader.readU16();
        blueMax = reader.readU16();
        redShift = reader.readByte();
        greenShift = reader.readByte();
        blueShift = reader.readByte();
        // The three trailing bytes are read only to consume them, so the next message starts at
        // the right place.
        byte[] buf = new byte[3];
        reader.readFully(buf);
        serverInitDone = true;
    }

    int readUnsignedByte() throws IOException {
        reader.fill(1);
        return reader.read();
    }

    /**
     * Skips one byte and stores the readU16 value in extraLength; the text itself is not read
     * here.
     */
    void readServerCutText() throws IOException {
        reader.readU8();
        extraLength = reader.readU16();
    }

    int readByte() throws IOException {
        return reader.readU8();
    }

    /**
     * Reads four readU16 values and one readU32 encoding, in that order, into the rect fields.
     */
    void readRectHeader() throws IOException {
        this.rectX = reader.readU16();
        this.rectY = reader.readU16();
        this.rectWidth = reader.readU16();
        this.rectHeight = reader.readU16();
        this.encoding = reader.readU32();
    }

    void readCopyRectSource() throws IOException {
        srcX = reader.readU16();
        srcY = reader.readU16();
    }

    // Reads a length of up to three bytes, 7 + 7 + 8 bits, low bits first.
    int readCompactLength() throws IOException {
        // The top bit of each of the first two bytes marks that another byte follows. For example,
        // 0x85 0x01 gives 5 | 1 << 7 = 133, and the largest value three bytes can give is 4194303.
        int length = 0;
        int b1 = reader.readByte();
        length = b1 & 0x7F;
        if ((b1 & 0x80) != 0) {
            int b2 = reader.readByte();
            length |= (b2 & 0x7F) << 7;
            if ((b2 & 0x80) != 0) {
                int b3 = reader.readByte();
                length |= (b3 & 0xFF) << 14;
            }
        }
        return length;
    }

    /**
     * Skips three padding bytes, then reads a readU32 length; a negative value is rejected before
     * anything is allocated.
     */
    void readCutTextBlock() throws IOException {
        byte[] padBuffer = new byte[3];
        reader.readFully(padBuffer);
        final int length = reader.readU32();
        if (length < 0) {
            throw new IOException("invalid cut text length: " + length);
        }
        // Reads in chunks of at most 8192 bytes, so memory grows only as bytes actually arrive;
        // for example, a length of 20000 is read as 8192, 8192 and 3616. A length of 0 gives an
        // empty string, and the text is decoded with the platform default charset.
        ByteArrayOutputStream collected = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            reader.readFully(chunk, 0, n);
            collected.write(chunk, 0, n);
            remaining -= n;
        }
        serverCutText = new String(collected.toByteArray());
    }

    /**
     * Layout: one skipped byte, the name length, the value length, then the name bytes and the
     * value bytes; a zero length gives an empty string.
     */
    void readCommand() throws IOException {
        reader.readByte();
        int vlen = reader.readU16();
        int plen = reader.readU16();
        byte vBytes[] = new byte[vlen];
        byte pBytes[] = new byte[plen];
        reader.readFully(vBytes, 0, vlen);
        reader.readFully(pBytes, 0, plen);
        commandName = new String(vBytes);
        commandValue = new String(pBytes);
    }

    void readServerInitInfo() throws IOException {
        // shared is true only when this byte is exactly 1; the title that follows is a readU16
        // length and then that many bytes.
        shared = reader.readByte() == 0x01;
        messageCount = reader.readU16();
        int slen = reader.readU16();
        byte sBytes[] = new byte[slen];
        reader.readFully(sBytes, 0, slen);
        desktopTitle = new String(sBytes);
    }

    /**
     * Stores the text in blockText instead of returning it; layout: one skipped byte, a readU16
     * length, then the bytes.
     */
    void readTextBlock() throws IOException {
        reader.readByte();
        int tlen = reader.readU16();
        byte tmp[] = new byte[tlen];
        reader.readFully(tmp, 0, tlen);
        blockText = new String(tmp);
    }

    // update header: a pad byte and the number of rectangles that follow
    void readUpdateHeader() throws IOException {
        reader.readByte();
        rectCount = reader.readU16();
    }

    int readCloseReason() throws IOException {
        return reader.readByte();
    }

    int readModeChange() throws IOException {
        return reader.readByte();
    }

    String readChatMessage() throws IOException {
        readTextBlock();
        return blockText;
    }

    // the server names the keyboard layout to use
    void readKeyboardLayout() throws IOException {
        readTextBlock();
        keyboardLayout = blockText;
    }

    /**
     * Skips one byte, then fills pixelFormat with four single-byte fields and eight readU16 fields
     * in this fixed order.
     */
    void readPixelFormatInfo() throws IOException {
        reader.readByte();
        pixelFormat.kind = reader.readByte();
        pixelFormat.flags = reader.readByte();
        pixelFormat.mode = reader.readByte();
        pixelFormat.flag = reader.readByte();
        pixelFormat.width = reader.readU16();
        pixelFormat.height = reader.readU16();
        pixelFormat.xOffset = reader.readU16();
        pixelFormat.yOffset = reader.readU16();
        pixelFormat.rowSize = reader.readU16();
        pixelFormat.colSize = reader.readU16();
        pixelFormat.pad1 = reader.readU16();
        pixelFormat.pad2 = reader.readU16();
    }

    byte readRawByte() throws IOException {
        return reader.readU8();
    }

    /**
     * Ten bytes: type 3, the incremental flag, then x, y, w and h as big-endian 16-bit values; for
     * example, w = 1280 is sent as 0x05 0x00, and values above 65535 lose their high bits. Being
     * synchronized on this client, it cannot interleave with another synchronized sender.
     */
    synchronized void sendFramebufferRequest(int x, int y, int w, int h, boolean incremental) throws IOException {
        byte[] buf = new byte[10];
        buf[0] = CLIENT_FRAMEBUFFER_REQUEST;
        buf[1] = (byte) (incremental ? 1 : 0);
        buf[2] = (byte) (x >> 8 & 0xff);
        buf[3] = (byte) (x >> 0 & 0xff);
        buf[4] = (byte) (y >> 8 & 0xff);
        buf[5] = (byte) (y >> 0 & 0xff);
        buf[6] = (byte) (w >> 8 & 0xff);
        buf[7] = (byte) (w >> 0 & 0xff);
        buf[8] = (byte) (h >> 8 & 0xff);
        buf[9] = (byte) (h >> 0 & 0xff);
        output.write(buf);
        output.flush();
    }

    /**
     * Asks for the whole screen non-incrementally, using the size taken from readServerInit.
     */
    void requestFullUpdate() throws IOException {
        sendFramebufferRequest(0, 0, framebufferWidth, framebufferHeight, false);
    }

    // FIXME: all use INT, but send BYTE. Info can be lost!
    // Set PixelFormat
    synchronized void sendSetPixelFormat(int bitsPerPixel, int depth, boolean bigEndian, boolean trueColour, int redMax, int greenMax, int blueMax, int redShift, int greenShift, int blueShift) throws IOException {
        byte[] buf = new byte[20];
        buf[0] = CLIENT_SET_PIXEL_FORMAT; // msg type
        buf[1] = 0; // padding
        buf[2] = 0; // padding
        buf[3] = 0; // padding

        buf[4] = (byte) bitsPerPixel;
        buf[5] = (byte) depth;
        buf[6] = (byte) (bigEndian ? 1 : 0);
        buf[7] = (byte) (trueColour ? 1 : 0);

        // The max values are 16-bit big-endian, so redMax 255 goes out as 0x00 0xFF; the shift
        // fields are one byte each.
        buf[8] = (byte) ((redMax >> 8) & 0xff);
        buf[9] = (byte) (redMax & 0xff);
        buf[10] = (byte) ((greenMax >> 8) & 0xff);
        buf[11] = (byte) (greenMax & 0xff);
        buf[12] = (byte) ((blueMax >> 8) & 0xff);
        buf[13] = (byte) (blueMax & 0xff);
        buf[14] = (byte) redShift;
        buf[15] = (byte) greenShift;
        buf[16] = (byte) blueShift;
        buf[17] = 0; // padding
        buf[18] = 0; // padding
        buf[19] = 0; // padding

        output.write(buf);
        output.flush();
    }

    synchronized void sendColorMap(int firstColor, int numColors, int[] red, int[] green, int[] blue) throws IOException {
        // The message is 6 + 6 * numColors bytes, so 2 colours give 18; buf[1] stays 0 from array
        // initialisation. Each array needs at least numColors entries, and each component is sent
        // as a 16-bit big-endian value.
        byte[] buf = new byte[6 + numColors * 6];
        buf[0] = CLIENT_SET_COLOUR_MAP;
        buf[2] = (byte) ((firstColor >> 8) & 0xff);
        buf[3] = (byte) (firstColor & 0xff);
        buf[4] = (byte) ((numColors >> 8) & 0xff);
        buf[5] = (byte) (numColors & 0xff);
        for (int i = 0; i < numColors; i++) {
            buf[6 + i * 6] = (byte) ((red[i] >> 8) & 0xff);
            buf[6 + i * 6 + 1] = (byte) (red[i] & 0xff);
            buf[6 + i * 6 + 2] = (byte) ((green[i] >> 8) & 0xff);
            buf[6 + i * 6 + 3] = (byte) (green[i] & 0xff);
            buf[6 + i * 6 + 4] = (byte) ((blue[i] >> 8) & 0xff);
            buf[6 + i * 6 + 5] = (byte) (blue[i] & 0xff);
        }

        output.write(buf);
        output.flush();
    }

    // only 4 byte ints used
    synchronized void sendSetEncodings(int[] encodings, int numEncodings) throws IOException {
        // Only the first numEncodings entries are sent, each as a 32-bit big-endian value; buf[1]
        // stays 0, and the count takes two bytes.
        byte[] buf = new byte[4 + 4 * numEncodings];
        buf[0] = CLIENT_SET_ENCODINGS;
        buf[2] = ((byte) ((numEncodings >> 8) & 0xff));
        buf[3] = ((byte) (numEncodings & 0xff));
        for (int i = 0; i < numEncodings; i++) {
            buf[4 + 4 * i] = (byte) ((encodings[i] >> 24) & 0xff);
            buf[5 + 4 * i] = (byte) ((encodings[i] >> 16) & 0xff);
            buf[6 + 4 * i] = (byte) ((encodings[i] >> 8) & 0xff);
            buf[7 + 4 * i] = (byte) (encodings[i] & 0xff);
        }
        output.write(buf);
        output.flush();
    }

    // Mouse movement; negative coordinates are only sent in relative mode
    public synchronized void writePointerEvent(boolean relative, int x, int y, int extra, int buttons) throws IOException {
        if (!relative) {
            if (x < 0) x = 0;
            if (y < 0) y = 0;
        }
        byte[] buf = new byte[8];
        // Relative and absolute moves share the same 8-byte layout and differ only in the type
        // byte, 147 versus 5.
        buf[0] = (byte) (relative ? CLIENT_RELATIVE_POINTER : CLIENT_POINTER_EVENT);
        buf[1] = (byte) buttons;
        // In absolute mode negative coordinates have already become 0; in relative mode -1 is sent
        // as 0xFF 0xFF, the low 16 bits of its two's complement.
        buf[2] = (byte) (x >> 8 & 0xff);
        buf[3] = (byte) (x & 0xff);
        buf[4] = (byte) (y >> 8 & 0xff);
        buf[5] = (byte) (y & 0xff);
        buf[6] = (byte) (extra >> 8 & 0xff);
        buf[7] = (byte) (extra & 0xff);
        output.write(buf);
        output.flush();
    }

    /**
     * Skips three bytes and returns the 32-bit value; sendPingResponse writes a value in the same
     * layout behind type 149.
     */
    int readPingRequest() throws IOException {
        reader.readU8();
        reader.readU8();
        reader.readU8();
        return reader.readU32();
    }

    // --- binary messages ------------------------------
    // send a four byte MSB first word: 0x95 000 xxxx
    synchronized void sendPingResponse(int value) throws IOException {
        byte[] buf = new byte[8];
        buf[0] = (byte) CLIENT_PING_RESPONSE;
        buf[1] = 0;
        buf[2] = 0;
        buf[3] = 0;
        buf[4] = (byte) ((value >> 24) & 0xFF);
        buf[5] = (byte) ((value >> 16) & 0xFF);
        buf[6] = (byte) ((value >> 8) & 0xFF);
        buf[7] = (byte) ((value >> 0) & 0xFF);
        output.write(buf);
        output.flush();
    }

    /**
     * Only consumes the message: the subcommand byte is ignored, and a payload of readLength bytes
     * is read and dropped.
     */
    void readBandwidth() throws IOException {
        @SuppressWarnings("unused")
        int subcommand = reader.readU8();
        int blockLength = reader.readLength();
        byte[] tmp = new byte[blockLength];
        reader.readFully(tmp);
    }

    // a single raw byte, the markers around a bandwidth measurement
    synchronized void sendByte(byte datum) throws IOException {
        output.write(datum);
        output.flush();
    }

    // send a single (MSB 8-bit) byte: 0x97 datum
    synchronized void sendBytePair(byte datum) throws IOException {
        byte[] buf = new byte[2];
        // 0x97 is 151, the value of CLIENT_TRANSFER_97.
        buf[0] = (byte) 0x97;
        buf[1] = datum;
        output.write(buf);
        output.flush();
    }

    /**
     * Two bytes: type 4 and the key byte.
     */
    public synchronized void sendKeyEventByte(byte key) throws IOException {
        byte[] buf = new byte[2];
        buf[0] = CLIENT_KEY_EVENT;
        buf[1] = key;
        output.write(buf);
        output.flush();
    }

    // send a scancode string
    synchronized void sendKeyEvent(String code, String utf8) throws IOException {
        // Both strings use the platform default charset, and each length is sent in one byte, so
        // each must encode to at most 255 bytes; 300 bytes would be announced as 44 while all 300
        // still follow.
        byte[] scanCode = code.getBytes();
        byte[] utfCode = utf8.getBytes();
        int lengthCode = scanCode.length;
        int lengthUtf8 = utfCode.length;
        byte[] buf = new byte[3];
        buf[0] = (byte) CLIENT_KEY_STRINGS;
        buf[1] = (byte) lengthCode;
        buf[2] = (byte) lengthUtf8;
        output.write(buf);
        output.write(scanCode, 0, lengthCode);
        output.write(utfCode, 0, lengthUtf8);
        output.flush();
    }

    public synchronized void writeMessage(byte key) throws IOException {
        byte[] buf = new byte[2];
        // CLIENT_COMMAND_BYTE is 134; the key byte follows it.
        buf[0] = (byte) CLIENT_COMMAND_BYTE;
        buf[1] = key;
        output.write(buf);
        output.flush();
    }

    // send a length-prefixed string
    synchronized void sendUtf8Text(String code) throws IOException {
        // The type is CLIENT_TEXT (136). The length takes one byte, so the text must encode to at
        // most 255 bytes.
        byte[] tmp = code.getBytes();
        int length = tmp.length;
        byte[] buf = new byte[2];
        buf[0] = (byte) CLIENT_TEXT;
        buf[1] = ((byte) length);
        output.write(buf);
        output.write(tmp, 0, length);
        output.flush();
    }

    // send a two byte MSB word: 0x89 0 xxxx xxxx
    synchronized void sendShort(short value) throws IOException {
        byte[] buf = new byte[4];
        // 0x89 is 137, the value of CLIENT_LEARNED_STATE; the second byte is always 0, and -1 goes
        // out as 0xFF 0xFF.
        buf[0] = (byte) 0x89;
        buf[1] = 0;
        buf[2] = (byte) ((value >> 8) & 0xFF);
        buf[3] = (byte) ((value) & 0xFF);
        output.write(buf);
        output.flush();
    }

    // send a selector byte and a two byte MSB word: 0x90 selector xxxx xxxx
    synchronized void sendByteShort(byte selector, short value) throws IOException {
        byte[] buf = new byte[4];
        buf[0] = (byte) CLIENT_VIDEO_SETTING;
        buf[1] = selector;
        // The byte casts keep the low 8 bits, so value 300 goes out as 0x01 0x2C.
        buf[2] = (byte) (value >> 8);
        buf[3] = (byte) (value);
        output.write(buf);
        output.flush();
    }

    // send a single selector byte: 0x91 selector
    synchronized void sendByteCommand(byte selector) throws IOException {
        byte[] buf = new byte[2];
        // 0x91 is 145, the value of CLIENT_REMOTE_MEDIA_91.
        buf[0] = (byte) 0x91;
        buf[1] = selector;
        output.write(buf);
        output.flush();
    }

    synchronized void sendRefreshVideo() throws IOException {
        // The message is the type byte alone.
        byte[] buf = new byte[1];
        buf[0] = (byte) CLIENT_REFRESH_VIDEO;
        output.write(buf);
        output.flush();
    }

    // send a single control byte: 0xA0 data
    public synchronized void sendControlByte(byte data) throws IOException {
        byte[] buf = new byte[2];
        buf[0] = (byte) CLIENT_MODE_REQUEST;
        buf[1] = data;
        output.write(buf);
        output.flush();
    }

}
