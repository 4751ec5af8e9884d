/*
 * Stand-in for the maker's RDP client that the console loads from rcrdp.jar beside its own jar.
 * The RDP client and the Windows host are not rebuilt: this session shows and logs what it would
 * connect to with the options it got, logs the mouse, and on stop leaves RDP mode through the
 * KVM (mode request 1), as the real one does.
 */
package nn.pp.rcrdp;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Locale;

import nn.pp.remoteconsole.BaseConsolePanel;
import nn.pp.remoteconsole.ConnectionOptions;
import nn.pp.remoteconsole.ConsoleComponent;
import nn.pp.remoteconsole.ConsoleInput;
import nn.pp.remoteconsole.MouseHandler;
import nn.pp.remoteconsole.Renderer;
import nn.pp.remoteconsole.RfbConsolePanel;
import nn.pp.remoteconsole.ServerConsolePanelBase;

/**
 * Renders and logs instead of connecting: requestUpdate and printTermination print the host, RDP
 * port, user and keyboard, paint fills a blue placeholder, and the mouse handler logs only presses
 * and releases. runSession sets the display size, preferring remoteSize over the given desktop
 * size, then blocks on this object until stop() sends control byte 1 through the KVM client,
 * clears running and calls notifyAll; it always returns 0.
 */
public class RDPHandler extends BaseConsolePanel implements Renderer {
    private RfbConsolePanel kvm;
    private Locale keyboard;
    private Dimension size;
    private boolean running = true;

    public RDPHandler(ServerConsolePanelBase panel, ConsoleComponent console, ConsoleInput input,
                      PrintStream log, ConnectionOptions options, Dimension desktopSize,
                      Locale keyboard, RfbConsolePanel rfbPanel) {
        super(panel, console, null, input, null, new RdpMouse(console, log), null, log, options);
        this.kvm = rfbPanel;
        this.keyboard = keyboard;
        this.size = desktopSize;
    }

    private String target() {
        return options.host + ":" + options.rdpPort + " as " + options.rdpUser + ", keyboard " + keyboard;
    }

    protected void requestUpdate() {
        logStream.println("RDP: would connect to " + target());
    }

    public void reset() {
        frame.setConsole(this);
    }

    protected int runSession() {
        frame.setDisplaySize(remoteSize != null ? remoteSize : size, false);
        synchronized (this) {
            while (running) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return 0;
    }

    protected void printTermination(int reason) {
        logStream.println("RDP: session to " + target() + " ended");
    }

    protected void onClosed() {
    }

    protected void disconnect() {
    }

    /** leaves RDP mode through the KVM, which answers with mode 1 */
    public void stop() {
        try {
            kvm.getClient().sendControlByte((byte) 1);
        } catch (IOException e) {
            logStream.println("RDP: can't leave RDP mode: " + e.getMessage());
        }
        synchronized (this) {
            running = false;
            notifyAll();
        }
    }

    public Renderer getRenderer() {
        return this;
    }

    public void paint(Graphics g, boolean scaled, Dimension target) {
        Dimension d = scaled ? target : size;
        g.setColor(new Color(0, 64, 128));
        g.fillRect(0, 0, d.width, d.height);
        g.setColor(Color.white);
        g.drawString("Remote Desktop (stand-in RDP client)", 20, 30);
        g.drawString("would connect to " + target(), 20, 50);
        g.drawString("desktop " + size.width + "x" + size.height, 20, 70);
    }

    public void resize(Dimension size) {
        this.size = size;
    }

    public void setHintsEnabled(boolean enabled) {
    }

    public void markDirty() {
        frame.repaint();
    }

    public String toString() {
        return "RDP " + options.host + ":" + options.rdpPort;
    }

    /** logs what the RDP client would send */
    static class RdpMouse extends MouseHandler {
        private PrintStream log;

        RdpMouse(ConsoleComponent console, PrintStream log) {
            super(console);
            this.log = log;
        }

        protected void onMouse(MouseEvent evt) {
            if (evt.getID() == MouseEvent.MOUSE_PRESSED || evt.getID() == MouseEvent.MOUSE_RELEASED) {
                log.println("RDP: mouse " + (evt.getID() == MouseEvent.MOUSE_PRESSED ? "press" : "release")
                            + " at " + evt.getX() + "," + evt.getY());
            }
        }

        public boolean isButtonDown() {
            return false;
        }

        public void handleMouseEvent() {
        }

        public int getModifiers() {
            return 0;
        }

        public void actionPerformed(ActionEvent e) {
        }
    }
}
