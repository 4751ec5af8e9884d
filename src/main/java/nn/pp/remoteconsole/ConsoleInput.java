package nn.pp.remoteconsole;

import java.io.IOException;

import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;

/**
 * Sends the console's input to the connection of the session that attached it last: the key
 * codes of the KeyEventHandler, and the mouse handlers' events through their host.
 */
public class ConsoleInput implements KeyboardListener {
    private ServerConsolePanelBase panel;
    private RfbClient client;
    private InputReader reader;
    private OutputWriter writer;

    public ConsoleInput(ServerConsolePanelBase panel) {
        this.panel = panel;
        panel.console.keyHandler.addKeyboardListener(this);
    }

    public void setClient(RfbClient client) {
        this.client = client;
        panel.absoluteMouseHandler.setHost(client);
        if (panel.relativeMouseHandler != null) panel.relativeMouseHandler.setHost(client);
    }

    /** the attached connection's streams, for the state dump */
    public void setStreams(InputReader reader, OutputWriter writer) {
        this.reader = reader;
        this.writer = writer;
    }

    public void fired(KeyboardEvent evt) {
        if (client == null) return;
        try {
            client.sendKeyEventByte(evt.keycode);
        } catch (IOException e) {
            panel.logStream.println("Could not write key event: " + e.getMessage());
        }
    }

    public String toString() {
        return "input to " + client + ": " + reader + ", " + writer;
    }
}
