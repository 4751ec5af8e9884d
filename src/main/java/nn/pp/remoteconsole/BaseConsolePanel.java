package nn.pp.remoteconsole;

import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintStream;
import java.util.concurrent.ExecutorService;

/**
 * A console session on its own thread: it connects (requestUpdate), points the console at itself
 * (reset), reads the server until it closes the session (runSession) and reports how it ended.
 * The RDP handler in rcrdp.jar extends it too.
 */
public abstract class BaseConsolePanel implements Runnable {
    protected ServerConsolePanelBase panel;
    protected ConsoleComponent frame;
    protected ChatWindow chat;
    protected ConsoleInput monitor;
    protected ConsoleInput ioHandler;
    protected ConsoleListener connectionListener;
    protected ConsoleListener sessionListener = null; // a second settings window; none here
    protected ExecutorService keepAlive = null;       // a session's own worker; none here
    protected MouseHandler mouse;
    protected MouseHandler secondaryMouse;
    protected PrintStream logStream;
    protected ConnectionOptions options;
    protected RfbClient connection;
    protected Dimension remoteSize;
    protected boolean showFps = false;
    /** the primary session a host session belongs to; null once it is detached */
    RfbConsolePanel rfbPanel;

    private Thread thread;
    private volatile boolean stopped = false;

    /** a further session on the collaborators of the given one, such as the host session */
    public BaseConsolePanel(BaseConsolePanel session, ConnectionOptions options) {
        this(session.panel, session.frame, session.chat, session.monitor, session.connectionListener,
             session.mouse, session.secondaryMouse, session.logStream, options);
        if (session instanceof RfbConsolePanel) rfbPanel = (RfbConsolePanel) session;
    }

    public BaseConsolePanel(ServerConsolePanelBase panel, ConsoleComponent frame, ChatWindow chat,
                            ConsoleInput monitor, ConsoleListener connectionListener,
                            MouseHandler mouse, MouseHandler secondaryMouse, PrintStream logStream,
                            ConnectionOptions options) {
        this.panel = panel;
        this.frame = frame;
        this.chat = chat;
        this.monitor = this.ioHandler = monitor;
        this.connectionListener = connectionListener;
        this.mouse = mouse;
        this.secondaryMouse = secondaryMouse;
        this.logStream = logStream;
        this.options = options;
    }

    /** connects */
    protected abstract void requestUpdate() throws IOException;
    /** points the console, its input and the renderer at this session */
    public abstract void reset();
    /** reads the server until it closes the session; returns the close reason */
    protected abstract int runSession() throws IOException;
    protected abstract void printTermination(int terminationReason);
    /** the server closed the session */
    protected abstract void onClosed();
    /** the connection failed or was stopped */
    protected abstract void disconnect();
    public abstract Renderer getRenderer();

    public void start() {
        thread = new Thread(this, "Console " + this);
        thread.start();
    }

    public void stop() {
        stopped = true;
        if (connection != null && connection.isConnected()) connection.closeSocket();
    }

    public void run() {
        try {
            requestUpdate();
            reset();
            panel.onConnected(this);
            panel.setWindowTitle(" - " + this);
            int reason = runSession();
            printTermination(reason);
            onClosed();
        } catch (IOException e) {
            if (!stopped) logStream.println(getTitle() + ": " + e.getMessage());
            disconnect();
        } finally {
            if (connection != null && connection.isConnected()) connection.closeSocket();
        }
    }

    public String getTitle() {
        return options.realHost;
    }

    public MouseHandler getMouseHandler() {
        return mouse;
    }

    public void setRemoteSize(int width, int height) {
        remoteSize = new Dimension(width, height);
    }

    /** the session's state, for the toggle button's triple click */
    public void dumpState() {
        logStream.println("State of " + getTitle() + " (" + this + "): " + options);
        logStream.println("  renderer: " + getRenderer() + ", display " + remoteSize);
        logStream.println("  " + ioHandler + (stopped ? ", stopped" : ""));
    }
}
