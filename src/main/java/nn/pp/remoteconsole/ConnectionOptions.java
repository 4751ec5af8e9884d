package nn.pp.remoteconsole;

/**
 * The settings of one connection, filled from the applet parameters by
 * RemoteConsoleApplet.buildSettings and read by RfbClient, the panels and the renderers.
 */
public class ConnectionOptions {
    public String host;
    public String realHost;          // shown in the window title
    public int port;
    public int sslPort;
    public int fallbackPort;         // last plain port tried when plain connections are allowed
    public int rdpPort;
    public String rdpUser;
    public String rdpPassword;
    public String authToken;         // APPLET_ID or SRV_ID, sent in the AUTH block

    public String norbox = "no";     // "ipv4", "ipv6" or "no"
    public String norboxIpv4Target;
    public String norboxIpv6Target;

    public String proxyHost;
    public int proxyPort;
    public boolean useTunnel;        // HTTP CONNECT through the proxy
    public boolean proxyOnly;        // SSL=force: nothing but SSL
    public boolean allowDirect = true; // false for SSL=try: SSL first, then the plain ways

    public int selectedEncoding;     // SelEnc: 0 standard, else advanced
    public int compression;          // 0..9
    public int colorDepth = 1;       // 1..5, the Color depth menu's place + 1
    public int bitsPerPixel = 8;      // bpp code of SetPixelFormat: 1, 2, 3, 4 or 8
    public boolean tileCache;        // encoding 9 asked: the renderer keeps a tile cache
    public int[] encodings;

    public String protocolVersion = "01.00";
    public int portId;
    public boolean shared;

    public String toString() {
        return "host=" + host + " port=" + port + " sslPort=" + sslPort
            + " norbox=" + norbox + " proxy=" + (useTunnel ? proxyHost + ":" + proxyPort : "none")
            + " sslOnly=" + proxyOnly + " sslFirst=" + !allowDirect
            + " encoding=" + selectedEncoding + "/" + compression + "/" + colorDepth
            + " bpp=" + bitsPerPixel + " tileCache=" + tileCache;
    }
}
