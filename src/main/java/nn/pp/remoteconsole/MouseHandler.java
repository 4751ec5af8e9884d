package nn.pp.remoteconsole;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

/**
 * Base class for mouse handling. Maps AWT mouse events to VNC button masks.
 */
public abstract class MouseHandler implements ActionListener {
    protected Point lastPosition = new Point(0,0);
    protected ConsoleHost host = null;
    protected Component component;
    private MouseFilter filter = null;
    
    public abstract boolean isButtonDown();
    public abstract void handleMouseEvent();
    public abstract int getModifiers();
    protected abstract void onMouse(MouseEvent evt);

    public MouseHandler(Component mouseComponent) {
        this.component = mouseComponent;
        // The filter exists only on Java 1.4 or later; otherwise every event goes straight to
        // onMouse.
        if (RemoteConsoleApplet.isJavaAtLeast14()) {
            filter = new MouseFilter(this instanceof MouseHandlerRelative);
        }
    }

    public void setHost(ConsoleHost host) {
        this.host = host;
        if (filter!=null) filter.setHost(host);
    }
    
    /**
     * Press with Alt gives 2, with Meta 4, otherwise 1. A release, or any other event, gives 0, so
     * only one button is ever reported down.
     */
    public int mapButtons(AWTEvent evt) {
        MouseEvent mevt = (MouseEvent) evt;
        int buttonMask = 0;
        if (mevt.getID() == MouseEvent.MOUSE_PRESSED) {
            // getModifiers() holds the Java 1.x masks, where button 2 is ALT_MASK and button 3
            // META_MASK; isAltDown() and isMetaDown() now read only the keys.
            if ((mevt.getModifiers() & InputEvent.ALT_MASK) != 0) {
                buttonMask = 2;
            } else if ((mevt.getModifiers() & InputEvent.META_MASK) != 0) {
                buttonMask = 4;
            } else {
                buttonMask = 1;
            }
        } else if (mevt.getID() == MouseEvent.MOUSE_RELEASED) {
            buttonMask = 0;
        }
        return buttonMask;
    }

    public void dispatchMouse(MouseEvent me) {
        // the filter may consume the event
        if (filter!=null && filter.handle(me,getModifiers())) return;

        // Reached only when there is no filter or the filter did not consume the event.
        onMouse(me);
    }

    public abstract void actionPerformed(ActionEvent e);
}
