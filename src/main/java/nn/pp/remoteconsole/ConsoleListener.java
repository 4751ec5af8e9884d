/*
 * Builds a grid of label and text-field pairs, one pair for each entry of NAMES. setPixelFormat
 * writes the reported values into the fields by index. Enter in a field sends that field's index
 * and parsed value through the client given to setClient. setMonitorOnly decides which fields are
 * editable, and that choice also decides whether Enter sends anything.
 */
package nn.pp.remoteconsole;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.PrintStream;

/**
 * The Video Settings window: shows the values of the KVM's last message 8 and sends a value
 * typed into a field (Enter) as the setting's selector and value. With the standard permission
 * only the first four settings can be changed, with the advanced one all; in monitor only mode
 * none.
 */
public class ConsoleListener implements ActionListener {
    /**
     * The position in this array is the selector that is sent, and it must match the order of
     * values in setPixelFormat, so reordering the names changes which setting the KVM is asked to
     * change.
     */
    static final String[] NAMES = {
        "Kind", "Flags", "Mode", "Flag", "Width", "Height",
        "X offset", "Y offset", "Row size", "Column size", "Pad 1", "Pad 2"
    };
    /**
     * Fields with an index below this value (Kind, Flags, Mode and Flag) stay editable with
     * permission 1.
     */
    static final int STANDARD_SETTINGS = 4;

    private Frame window;
    private TextField[] fields = new TextField[NAMES.length];
    private PrintStream log;
    /**
     * Any value above 1 makes every field editable; setMonitorOnly reads it, so it must be stored
     * before that method runs.
     */
    private int permission;  // 1 standard, 2 advanced
    /**
     * This stays null until setClient is called, and while it is null, values entered in the
     * fields are ignored without a log line.
     */
    private RfbClient client;

    public ConsoleListener(ServerConsolePanelBase panel, String name, PrintStream log, boolean visible,
                           boolean monitorOnly, int permission) {
        this.log = log;
        this.permission = permission;
        window = new Frame(name + " Video Settings");
        // Zero rows and two columns put one label and its field on each row, giving twelve rows.
        window.setLayout(new GridLayout(0, 2));
        for (int i = 0; i < NAMES.length; i++) {
            fields[i] = new TextField(6);
            fields[i].addActionListener(this);
            window.add(new Label(NAMES[i]));
            window.add(fields[i]);
        }
        window.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // Closing the window only hides it, so it can be shown again; stop() is what
                // disposes it.
                setVisible(false);
            }
        });
        // This runs after the fields exist and after permission is stored, because editability
        // depends on both.
        setMonitorOnly(monitorOnly);
        window.pack();
        setVisible(visible);
    }

    public void setClient(RfbClient client) {
        this.client = client;
    }

    public void setPixelFormat(PixelFormat pf) {
        int[] values = {pf.kind, pf.flags, pf.mode, pf.flag, pf.width, pf.height,
                        pf.xOffset, pf.yOffset, pf.rowSize, pf.colSize, pf.pad1, pf.pad2};
        for (int i = 0; i < values.length; i++) {
            fields[i].setText("" + values[i]);
        }
    }

    public void setMonitorOnly(boolean monitorOnly) {
        for (int i = 0; i < fields.length; i++) {
            // With permission 1, Flag (index 3) is editable and Width (index 4) is not; with
            // permission 2 all fields are editable; in monitor only mode no field is, whatever the
            // permission.
            fields[i].setEditable(!monitorOnly && (permission > 1 || i < STANDARD_SETTINGS));
        }
    }

    public Window getWindow() {
        return window;
    }

    public void setVisible(boolean visible) {
        window.setVisible(visible);
    }

    public void stop() {
        window.dispose();
    }

    public void actionPerformed(ActionEvent evt) {
        for (int selector = 0; selector < fields.length; selector++) {
            // A read-only field sends nothing on Enter, so the same rule that greys a field out
            // also blocks its value from being sent.
            if (evt.getSource() == fields[selector] && fields[selector].isEditable() && client != null) {
                try {
                    // The selector is the field's index, and the cast to short keeps only the low
                    // 16 bits of the parsed number, so 65535 is sent as -1.
                    client.sendByteShort((byte) selector, (short) Integer.parseInt(fields[selector].getText().trim()));
                } catch (Exception e) {
                    // Text that is not a number, or a failed send, is logged under the setting's
                    // name, and the field keeps the typed text.
                    log.println("Video setting " + NAMES[selector] + ": " + e);
                }
            }
        }
    }
}
