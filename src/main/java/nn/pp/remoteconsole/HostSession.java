/*
 * Adapts RfbConsolePanel to a host session. reset points the renderer, monitor, I/O handler and
 * frame at the current client and its streams. closing and disconnecting both first send control
 * byte 3 through rfbPanel's client when that panel exists. Short values go out through connection.
 */
package nn.pp.remoteconsole;

import java.io.IOException;

public class HostSession extends RfbConsolePanel {
    public HostSession(BaseConsolePanel panel, ConnectionOptions profile) {
        super(panel, profile);
    }

    public void reset() {
        renderer.setClient(client);
        monitor.setClient(client);
        ioHandler.setStreams(client.reader, client.writer);
        frame.setConsole(this);
    }

    protected void onClosed() {
        // A failed send is swallowed so that the superclass close still runs.
        if (rfbPanel != null) try {

            rfbPanel.client.sendControlByte((byte) 3);
        } catch (IOException ex) {
        }
        super.onClosed();
    }

    protected void disconnect() {
        if (rfbPanel != null) try {
            rfbPanel.client.sendControlByte((byte) 3);
        } catch (IOException ex) {
        }
        super.disconnect();
    }

    protected void checkHostDirectMode() {
    }

    protected void writeShort(short value) throws IOException {
        connection.sendShort(value);
    }

    public String toString() {
        return "Host, " + super.toString();
    }
}
