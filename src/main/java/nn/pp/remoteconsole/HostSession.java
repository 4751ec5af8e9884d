package nn.pp.remoteconsole;

import java.io.IOException;

public class HostSession extends RemoteConsoleSession {
    public HostSession(BaseConsolePanel panel, ConnectionOptions profile) {
        super(panel, profile);
    }

    public void reset() {
        renderer.attach(client);
        timer.attach(client);
        inputPipe.attach(client.reader, client.writer);
        eventDispatcher.attach(this);
    }

    protected void onClosed() {
        if (connection != null) try {

            ((RfbClient) connection.host).sendControlByte((byte) 3);
        } catch (IOException ex) {
        }
        super.onClosed();
    }

    protected void disconnect() {
        if (connection != null) try {
            ((RfbClient) connection.host).sendControlByte((byte) 3);
        } catch (IOException ex) {
        }
        super.disconnect();
    }

    protected void checkRdpMode() {
    }

    protected void writeShort(short value) throws IOException {
        connection.sendShort(value);
    }

    public String toString() {
        return "Host, " + super.toString();
    }
}
