package nn.pp.remoteconsole;

import java.io.IOException;

/**
 * Where the mouse handlers send their events: the connection to the KVM.
 */
public interface ConsoleHost {
    public void writePointerEvent(boolean relative, int x, int y, int extra, int buttons) throws IOException;
    /** a sync mode message: 0 sync, 1 intelligent sync, 2 fast sync */
    public void writeMessage(byte mode) throws IOException;
}
