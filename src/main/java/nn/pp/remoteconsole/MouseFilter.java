package nn.pp.remoteconsole;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.io.IOException;

/**
 * Takes the mouse events that only Java 1.4 and later know, the wheel, before the handler sees
 * them. A wheel turn goes to the KVM as a pointer event whose extra field is the rotation; for
 * the single mouse mode's handler a relative one with no motion, as it sends its buttons.
 */
public class MouseFilter {
    private ConsoleHost host;
    private boolean relative;

    public MouseFilter(boolean relative) {
        this.relative = relative;
    }

    public void setHost(ConsoleHost host) {
        this.host = host;
    }

    /** true when the event was taken */
    public boolean handle(MouseEvent evt, int buttons) {
        if (evt.getID() != MouseEvent.MOUSE_WHEEL) return false;
        if (host != null) {
            try {
                host.writePointerEvent(relative, relative ? 0 : evt.getX(), relative ? 0 : evt.getY(),
                        ((MouseWheelEvent) evt).getWheelRotation(), buttons);
            } catch (IOException e) {
                System.out.println("Could not write MouseWheelEvent: " + e.getMessage());
            }
        }
        return true;
    }
}
