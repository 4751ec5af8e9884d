/*
 * Runs an RFB console session: it reads server messages in a loop, draws framebuffer rectangles
 * through an RfbRenderer, and passes chat, bell, resize, mode, command and keyboard-layout
 * messages to the owning panel and its helpers. Both constructors create the RfbClient, which is
 * also kept as the connection, along with the renderer and a repaint timer. reset hands that
 * client to the renderer, chat, monitor and listeners and wires the I/O streams. runSession then
 * sends the encodings and pixel format, sizes the display, asks for a full frame and loops until
 * the server closes the session or an unhandled message raises IOException.
 */
package nn.pp.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;

public class RfbConsolePanel extends BaseConsolePanel implements ActionListener {
    RfbClient client;
    RfbRenderer renderer;
    /**
     * Last framebuffer size passed to the frame by resize.
     */
    Dimension size;
    static final int TICK_MS = 300;

    /**
     * Set by actionPerformed and cleared by the session loop; volatile so a write made on another
     * thread is seen by the loop.
     */
    private volatile boolean repaintPending = false;
    private PeriodicTimer repaintTimer; // 300ms delay

    /**
     * createRenderer is always called here with enableVolatile false, so neither constructor picks
     * VolatileRenderer; the renderer does not need the client yet, so it may be created before it.
     */
    public RfbConsolePanel(BaseConsolePanel panel, ConnectionOptions options) {
        super(panel,options);
        renderer = createRenderer(frame,false);
        this.connection = this.client = new RfbClient(options,logStream);
        repaintTimer = new PeriodicTimer(TICK_MS, this);
    }

    public RfbConsolePanel(ServerConsolePanelBase panel,ConsoleComponent frame, ChatWindow chat,
                           ConsoleInput monitor, ConsoleListener connectionListener,
                           MouseHandler mouse,MouseHandler secondaryMouse,PrintStream logStream, ConnectionOptions options) {
        super(panel,frame,chat,monitor,connectionListener,mouse,secondaryMouse, logStream,options);
        this.connection = this.client = new RfbClient(options,logStream);
        renderer = createRenderer(frame,false);
        repaintTimer = new PeriodicTimer(TICK_MS, this);
    }

    public Renderer getRenderer() { return renderer; }
    public RfbClient getClient() {
        return client;
    }

    protected void printTermination(int terminationReason) {
        logStream.println(getTitle()+": terminated: "+RfbClient.describeFailure(terminationReason));
    }

    /**
     * Here an update request means (re)connecting the client.
     */
    protected void requestUpdate() throws IOException {
        client.connect();
    }

    protected void onClosed() {
        panel.onDisconnected(this);
    }

    /**
     * Stops the repaint timer, frees the renderer's images, shuts down the keep-alive if there is
     * one, and then tells the panel.
     */
    protected void disconnect() {
        repaintTimer.stop();
        renderer.releaseImages();
        if (keepAlive!=null) keepAlive.shutdown();
        panel.onDisconnected(this);
    }


    /**
     * Every component that talks to the server gets this same client; the frame is pointed at this
     * console last.
     */
    public void reset() {
        renderer.setClient(client);
        chat.setClient(client);
        monitor.setClient(client);
        if (sessionListener!=null) sessionListener.setClient(client);
        ioHandler.setStreams(client.reader,client.writer);

        if (connectionListener != null)
            connectionListener.setClient(client);
        frame.setConsole(this);

        logStream.println(frame);
    }

    /**
     * Timer callback: it only raises a flag, and the session loop does the actual repaint at its
     * next rectangle.
     */
    public void actionPerformed(ActionEvent evt) {
        repaintPending = true;
    }


    /** tell VNC host about session */
    public void refresh(boolean fullUpdate) throws IOException {
        client.sendSetEncodings(options.encodings,options.encodings.length);
        renderer.sendPixelFormat();
        if (options.tileCache) {
            renderer.setTileCacheEnabled(true);
        } else {
            renderer.setTileCacheEnabled(false);
        }
        if (fullUpdate) {
            client.sendFramebufferRequest(0, 0,
                                          client.framebufferWidth, client.framebufferHeight,
                                          false);
        }
    }

    protected void writeByte(byte value) throws IOException {
        client.sendKeyEventByte(value);
    }

    protected void writeShort(short value) throws IOException {
        client.sendShort(value);
    }

    /**
     * Takes the size from the client's framebuffer fields, so it must run after those are read
     * (initially, or by readServerInit on message 128).
     */
    private void resize(boolean fullUpdate) {
        size = new Dimension(client.framebufferWidth, client.framebufferHeight);
        frame.setDisplaySize(size,fullUpdate);
        panel.setRemoteSize(client.framebufferWidth, client.framebufferHeight);
        checkHostDirectMode();
    }

    /**
     * Only turns host-direct mode on; turning it off is left to mode-change messages.
     */
    protected void checkHostDirectMode() {
        if (client.hostDirect)
            panel.setHostDirectMode(true);
    }

    /**
     * The name is compared case-insensitively, the value is not: rdp_enabled with exactly "yes"
     * enables the item, and any other value disables it. Unknown commands are printed and
     * otherwise ignored.
     */
    protected void handleRfbCommand() {
        if (client.commandName == null || client.commandValue == null)
            return;
        String cmd = client.commandName.toLowerCase();
        String val = client.commandValue;
        if (cmd.equals("rdp_exit")) {
            panel.leaveRdpMode();
        } else if (cmd.equals("rdp_enabled")) {
            if (val.equals("yes"))
                panel.setRemoteDesktopItemEnabled(true);
            else
                panel.setRemoteDesktopItemEnabled(false);
        } else if (cmd.equals("rdp_username")) {
            options.rdpUser = val;
        } else if (cmd.equals("rdp_password")) {
            options.rdpPassword = val;
        } else {
            System.out.println("got unknown RFB command: "+cmd);
        }
    }

    /**
     * Returns the close reason from message type 3; every other way out of the loop is an
     * IOException.
     */
    protected int runSession() throws IOException {
        Stopwatch timer = new Stopwatch();
        int frameCount = 0;

        refresh(false);
        logStream.println("Console: rendering "+renderer);

        resize(true);
        renderer.fillFrame(); // fetch the complete desktop from the server

        renderer.setColorMax(client.redMax,client.greenMax,client.blueMax);

        while (true) {
            // After each message type byte is read, an incremental update request for the whole
            // framebuffer is sent, whatever the type is.
            int message = client.readUnsignedByte();
            client.sendFramebufferRequest(0,0,client.framebufferWidth, client.framebufferHeight, true); // incremental update
            switch(message) {
            case 0: { // framebuffer update
                // The timer runs only while an update's rectangles are being decoded, so
                // mid-update repaints happen only during long updates.
                repaintTimer.start();
                client.readUpdateHeader();
                for (int r=0; r<client.rectCount; r++) {
                    client.readRectHeader();


                    // Each rectangle's encoding number selects the draw method; an unknown number
                    // ends the session with an IOException.
                    switch(client.encoding) {
                    case 0:
                        renderer.drawRaw(client.rectX, client.rectY,client.rectWidth,client.rectHeight);
                        break;

                    case 1:
                        // For copy-rect, the source position is read before drawing from it.
                        client.readCopyRectSource();
                        renderer.drawCopyRect(client.srcX,client.srcY,client.rectX,client.rectY,client.rectWidth,client.rectHeight);
                        break;

                    case 5:
                        renderer.drawHextile(client.rectX, client.rectY,client.rectWidth,client.rectHeight);
                        break;

                    case 7:
                        renderer.drawTight(client.rectX, client.rectY,client.rectWidth,client.rectHeight);
                        break;

                    case 9:
                        renderer.drawCachedTiles(client.rectX, client.rectY,client.rectWidth,client.rectHeight);
                        break;
                       default:
                        throw new IOException("Unknown RFB rectangle encoding "+client.encoding);
                    }

                    // A timer tick during decoding makes the partially updated frame repaint
                    // without waiting for the rest of the update.
                    if (repaintPending) {
                        renderer.markDirty();
                        repaintPending = false;
                    }
                }

                repaintTimer.stop();

                // Each update is marked dirty once it is complete, whether or not a mid-update
                // repaint happened.
                renderer.markDirty();
                // stats
                if (showFps && ++frameCount == 10) {
                    long time = timer.elapsed();
                    if (time == 0)
                        time = 1;

                    logStream.println(" fps="   + 1000.0 * (float) frameCount / (float) time +
                                       " t="     + time/frameCount+"ms" +
                                       " c="     + frameCount
                                        );
                    timer.reset();
                    frameCount = 0;
                }
                break;
            }
            case 2: // bell
                Toolkit.getDefaultToolkit().beep();
                break;

            // Colour-map messages are not supported and end the session.
            case 1:
                throw new IOException("Can't handle SetColourMapEntries message");

            // RDP mode is left before the close reason is read and returned.
            case 3: // session closed by the server
                panel.leaveRdpMode();
                return client.readCloseReason();

            case 7: // chat message
                chat.appendMessage(client.readChatMessage());
                break;

            // Cut text from the server is only written to the log.
            case 131:
                client.readCutTextBlock();
                logStream.println(client.serverCutText);
                break;

            case 128: { // framebuffer size change
                int oldWidth = client.framebufferWidth;
                int oldHeight = client.framebufferHeight;

                client.readServerInit(); // read and set new width, height and bpp

                // re-setup connection (resize windows etc.)
                resize(false);
                
                // the tile cache must match the new size
                if (options.tileCache &&
                    (oldWidth != client.framebufferWidth ||
                     oldHeight != client.framebufferHeight)) {
                    // Old width and height were saved before readServerInit overwrote them. The
                    // tile cache is rebuilt only when tiles are cached and only when the size
                    // really changed.
                    renderer.reallocateTiles();
                }
                break;
            }

            // A new pixel format is passed on to the connection listener, if there is one.
            case 8:
                client.readPixelFormatInfo();
                if (connectionListener != null)
                    connectionListener.setPixelFormat(client.pixelFormat);
                break;
            // Updates the renderer's per-channel maximum colour values from the newly read server
            // info.
            case 16:
                client.readServerInitInfo();
                renderer.setColorMax(client.redMax,client.greenMax,client.blueMax);
                break;
                
            case 9:
                client.readKeyboardLayout();
                panel.setKeyboardLayout(client.keyboardLayout);
                break;
                
            case 132: // command
                client.readCommand();
                handleRfbCommand();
                break;
           
            // Mode codes 0 to 2 switch RDP mode and 3 to 5 switch host-direct mode; any other code
            // is ignored.
            case 161: // mode change
                switch (client.readModeChange()) {
                case 0:
                    logStream.println("Entered RDP Mode");
                    panel.setRdpEnabled(true);
                    break;
                case 1:
                    logStream.println("Left RDP Mode - switching back to RFB Mode");
                    panel.setRdpEnabled(false);
                    break;
                case 2:
                    logStream.println("RDP Mode not available");
                    panel.setRdpEnabled(false);
                    break;
                case 3:
                    logStream.println("Entered Host Direct Mode");
                    panel.setHostFramebufferMode(true);
                    break;
                case 4:
                    logStream.println("Left Host Direct Mode");
                    panel.setHostFramebufferMode(false);
                    break;
                case 5:
                    logStream.println("Host Direct Mode not available");
                    panel.setHostFramebufferMode(false);
                    break;
                default:
                    break;
                }

                break;
                
            // Byte 1 is written before the measurement data is read and byte 2 after it, marking
            // the start and end of the exchange.
            case 150: // bandwidth measurement
                client.sendByte((byte) 1);
                client.readBandwidth();
                client.sendByte((byte) 2);
                System.out.println("Bandwidth measurement done.");
                break;
                
            // Unlike most failures here, a failed ping response is only logged, and the session
            // continues.
            case 0x94: { // ping request
                client.readPingRequest();
                try {
                    client.sendPingResponse(0);
                } catch (Exception pp) {
                    logStream.println("Can't write pingresponse: "+pp);
                }
                break;
            }
                
                default:
                throw new IOException("Unknown RFB message type " + message);
            }
        }
    }

    /**
     * The volatile renderer is chosen only when asked for and on Java 1.4 or later; otherwise the
     * byte-colour renderer matching the Java version is used.
     */
    private RfbRenderer createRenderer(Component component, boolean enableVolatile) {
        RfbRenderer r;
        if (enableVolatile && RemoteConsoleApplet.isJavaAtLeast14())
            r = new VolatileRenderer(component);
        else
            if (RemoteConsoleApplet.isJavaAtLeast14())
                r = new J14ByteColorRFBRenderer(component);
            else
                r = new J11ByteColorRFBRenderer(component);
        return r;
    }

    /**
     * Shows "not connected" only while connection is null; both constructors set it, so this
     * normally reports the client's connection type.
     */
    public String toString() {
        if (this.connection == null) {
            return "not connected";
        } else {
            return client.getConnectionType();
        }
    }
}
