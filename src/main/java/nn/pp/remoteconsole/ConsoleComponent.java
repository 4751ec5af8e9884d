package nn.pp.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.PrintStream;
import java.util.Locale;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyTranslatorBase;

/**
 * The remote screen: paints the renderer of the session attached last, scaled if asked, turns
 * key events into key numbers of the local keyboard for the KeyEventHandler and hands mouse
 * events, in framebuffer coordinates, to the active mouse handler. The mouse sync key goes to
 * the mouse handler instead of the KVM. In monitor only mode all input is dropped.
 */
public class ConsoleComponent extends Canvas {
    public boolean kbdDebug = false;
    /** true while the console follows the window's size (scale to fit) */
    boolean resizable = false;
    KeyEventHandler keyHandler;

    private ServerConsolePanelBase panel;
    private PrintStream log;
    private BaseConsolePanel session;
    private MouseHandler mouseHandler;
    private KeyTranslatorBase translator;
    private Short syncKey;
    private boolean monitorOnly;
    private boolean smoothScaling = false;
    private Dimension fbSize;
    private double scaleX = 1.0;
    private double scaleY = 1.0;

    /**
     * @param syncKeyCode the key number of the mouse sync key (MOUSESYNC_KEYCODE), or null
     */
    public ConsoleComponent(RemoteConsoleApplet applet, ServerConsolePanelBase panel, PrintStream log,
                            int width, int height, boolean monitorOnly, KeyEventHandler keyHandler,
                            String syncKeyCode) {
        this.panel = panel;
        this.log = log;
        this.monitorOnly = monitorOnly;
        this.keyHandler = keyHandler;
        fbSize = new Dimension(width, height);
        translator = KbdFactory.getInstance().getKeyTranslator(Locale.US);
        try {
            syncKey = Short.valueOf(syncKeyCode);
        } catch (NumberFormatException e) {
            syncKey = null;
        }
        setBackground(Color.black);
        enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK
                     | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    public void setConsole(BaseConsolePanel session) {
        this.session = session;
        Renderer renderer = session.getRenderer();
        if (renderer != null) renderer.setHintsEnabled(smoothScaling);
        if (session.remoteSize != null && !session.remoteSize.equals(fbSize)) {
            fbSize = new Dimension(session.remoteSize);
            relayout(true);
        } else {
            repaint();
        }
    }

    /** the attached session's framebuffer has this size now */
    public void setDisplaySize(Dimension size, boolean fullUpdate) {
        session.setRemoteSize(size.width, size.height);
        fbSize = new Dimension(size);
        session.getRenderer().resize(size);
        relayout(fullUpdate);
    }

    // a full relayout also fits the panel (and its frame) to the console
    private void relayout(boolean full) {
        invalidate();
        if (full) {
            panel.resizeToFit(getPreferredSize());
        } else {
            panel.validate();
        }
        repaint();
    }

    public void setMouseHandler(MouseHandler handler) {
        mouseHandler = handler;
    }

    public void setScale(double x, double y) {
        scaleX = x;
        scaleY = y;
        relayout(false);
    }

    public void setScaleToFit(boolean fit) {
        resizable = fit;
        repaint();
    }

    public void setReadabilityFilter(boolean smooth) {
        smoothScaling = smooth;
        if (session != null && session.getRenderer() != null) session.getRenderer().setHintsEnabled(smooth);
    }

    public void setMonitorOnly(boolean monitorOnly) {
        this.monitorOnly = monitorOnly;
    }

    public void setKeyboardLocale(Locale locale) {
        translator = KbdFactory.getInstance().getKeyTranslator(locale);
    }

    /** releases the keys held towards the KVM */
    public void resetInput() {
        keyHandler.releaseAllKeys();
    }

    public Dimension getPreferredSize() {
        return new Dimension((int) (fbSize.width * scaleX), (int) (fbSize.height * scaleY));
    }

    private boolean isScaled() {
        return resizable || scaleX != 1.0 || scaleY != 1.0;
    }

    public void update(Graphics g) {
        paint(g);
    }

    public void paint(Graphics g) {
        Renderer renderer = session == null ? null : session.getRenderer();
        if (renderer == null) {
            g.setColor(Color.black);
            g.fillRect(0, 0, getWidth(), getHeight());
            return;
        }
        Dimension size = resizable ? getSize() : getPreferredSize();
        // update() does not clear, and the scroll pane may make the console larger than the picture
        g.setColor(getBackground());
        g.fillRect(size.width, 0, getWidth() - size.width, getHeight());
        g.fillRect(0, size.height, size.width, getHeight() - size.height);
        renderer.paint(g, isScaled(), size);
    }

    // the panel passes events on too (its own resize, the intelligent sync's move)
    public void processEvent(AWTEvent evt) {
        super.processEvent(evt);
    }

    protected void processKeyEvent(KeyEvent evt) {
        if (!monitorOnly) {
            Short key = translator.translateKeyEvent(evt);
            if (kbdDebug) {
                log.println("Kbd: " + evt.paramString() + " -> " + key);
            }
            if (key != null && key.equals(syncKey)) {
                if (evt.getID() == KeyEvent.KEY_PRESSED) mouseHandler.handleMouseEvent();
            } else if (key != null) {
                keyHandler.handleHardKbdEvent(key, evt.getID());
            }
        }
        evt.consume();
    }

    protected void processMouseEvent(MouseEvent evt) {
        dispatchMouse(evt);
        super.processMouseEvent(evt);
    }

    protected void processMouseMotionEvent(MouseEvent evt) {
        dispatchMouse(evt);
        super.processMouseMotionEvent(evt);
    }

    protected void processMouseWheelEvent(MouseWheelEvent evt) {
        dispatchMouse(evt);
        super.processMouseWheelEvent(evt);
    }

    private void dispatchMouse(MouseEvent evt) {
        if (monitorOnly || mouseHandler == null) return;
        if (isScaled()) {
            double x = resizable ? (double) getWidth() / fbSize.width : scaleX;
            double y = resizable ? (double) getHeight() / fbSize.height : scaleY;
            int fbX = (int) (evt.getX() / x);
            int fbY = (int) (evt.getY() / y);
            if (evt instanceof MouseWheelEvent) {
                MouseWheelEvent wheel = (MouseWheelEvent) evt;
                evt = new MouseWheelEvent(this, evt.getID(), evt.getWhen(), evt.getModifiers(), fbX, fbY,
                                          evt.getClickCount(), evt.isPopupTrigger(), wheel.getScrollType(),
                                          wheel.getScrollAmount(), wheel.getWheelRotation());
            } else {
                evt = new MouseEvent(this, evt.getID(), evt.getWhen(), evt.getModifiers(), fbX, fbY,
                                     evt.getClickCount(), evt.isPopupTrigger(), evt.getButton());
            }
        }
        mouseHandler.dispatchMouse(evt);
    }

    public String toString() {
        return "Console " + fbSize.width + "x" + fbSize.height + " scale " + scaleX + "x" + scaleY
            + (resizable ? " (fit)" : "") + " showing " + session;
    }
}
