/*
 * Builds and shows an AWT chat dialog for a console session and sends each line typed into it
 * through the current RfbClient. getWindow creates the dialog and its widgets on its first call,
 * so the widget fields stay null until then; setVisible and appendMessage go through getWindow,
 * while hide checks for the dialog first. setClient swaps the client and, once the dialog exists,
 * refreshes its label and title from the client's serverName. The label text, made of the user
 * name, a cached local host name and the server name, is also the prefix of every outgoing
 * message.
 */
package nn.pp.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Checkbox;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Point;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * Chat dialog, built lazily on first use. Outgoing lines are sent as chat messages, prefixed
 * with the name label.
 */
public class ChatWindow {
    private TextArea chatLog;
    private TextField inputField;
    private Label nameLabel;
    private Checkbox beepBox;
    private Component parent;
    private PrintStream log;
    private Dialog dialog;
    private RfbClient client;
    /**
     * Cached local host name; buildTitle looks it up again while it is still null or equal to
     * UNKNOWN.
     */
    private String hostName;
    /**
     * Its host and port are the target of the test connection in resolveLocalHost.
     */
    private URL url;
    /**
     * Marker for a failed host lookup; it is both shown in the title and the trigger for a retry.
     */
    private static final String UNKNOWN = "unknown";

    /**
     * Only stores references; no AWT component is created until getWindow is first called.
     */
    public ChatWindow(Component parent, PrintStream log, URL url) {
        this.parent = parent;
        this.log = log;
        this.url = url;
    }

    /**
     * Builds the dialog once and returns the same instance afterwards, even after
     * setVisible(false) has disposed it, so a later show reuses its widgets and its chat history.
     */
    public Window getWindow() {
        if (dialog == null) {
            inputField = new TextField(40);
            inputField.addActionListener(new ChatInputListener());

            // The log is read-only and gets the input field's background, so it does not look
            // greyed out.
            chatLog = new TextArea("", 10,60,TextArea.SCROLLBARS_VERTICAL_ONLY);
            chatLog.setEditable(false);
            chatLog.setBackground(inputField.getBackground());

            Container panel = new Panel();
            panel.setLayout(new BorderLayout());
            nameLabel = new Label(buildTitle());
            beepBox = new Checkbox("Beep", false);
            panel.add(nameLabel, BorderLayout.WEST);
            panel.add(inputField, BorderLayout.CENTER);
            panel.add(beepBox, BorderLayout.EAST);

            // walk up to the enclosing frame, the dialog's owner (null if there is none);
            // setVisible still places the dialog relative to the console
            Component owner = parent;
            while ( !(owner instanceof Frame) ) {
                owner = owner.getParent();
                if (null==owner) break;
            }
            dialog = new Dialog((Frame)owner);
            dialog.setLayout(new BorderLayout());
            dialog.add(chatLog, BorderLayout.CENTER);
            dialog.add(panel, BorderLayout.SOUTH);
            dialog.setTitle(buildDialogTitle());
            // pack gives the dialog its preferred size here, which setVisible needs to compute the
            // lower-right placement before the first show.
            dialog.pack();

            // Closing the window goes through setVisible(false), so it is both hidden and
            // disposed.
            dialog.addWindowListener( new WindowAdapter() {
                    public void windowClosing(WindowEvent e) {
                        setVisible(false);
                    }
                }
            );
        }

        return dialog;
    }

    /**
     * Before the dialog exists there is nothing to relabel; getWindow will use the new client when
     * it builds the label and title.
     */
    public void setClient(RfbClient client) {
        this.client = client;
        if (null!=dialog) {
            nameLabel.setText(buildTitle());
            dialog.setTitle(buildDialogTitle());
        }
    }

    /**
     * The position is set only when the dialog is not yet on screen, so an open dialog the user
     * has moved stays put. Example: console at (100,50) with size 800x600 and a 400x200 dialog
     * gives (100+800-400, 50+600-200) = (500,450).
     */
    public void setVisible(boolean visible) {
        Window w = getWindow();

        // place at the lower right corner of the console (i.e. its parent)
        if (visible && !w.isShowing()) {
            Point pt = parent.getLocationOnScreen();
            Dimension parentSize = parent.getSize();
            Dimension chatSize = w.getSize();
            pt.translate(parentSize.width-chatSize.width, parentSize.height-chatSize.height);
            w.setLocation(pt);
        }

        if (visible) {
            // show only if it's not already visible
            if (!w.isVisible())
                w.setVisible(visible);
        } else {
            w.setVisible(visible);
            w.dispose(); // only dispose on hide, not on show
        }
    }

    public void appendMessage(String s) {
        // Showing first also makes sure chatLog, beepBox and inputField have been created before
        // they are used below.
        setVisible(true);

        chatLog.append(s+'\n');
        // A caret position past the end of the text is placed at the end, which scrolls the log to
        // the newest line.
        chatLog.setCaretPosition(chatLog.getText().length()+8192);

        if (beepBox.getState())
            Toolkit.getDefaultToolkit().beep();

        // Focus goes back to the input field so the user can reply at once.
        inputField.requestFocus();
    }

    /**
     * Unlike setVisible(false), this never creates the dialog; before the first show it does
     * nothing.
     */
    public void hide() {
        if (dialog != null) {
            dialog.setVisible(false);
            dialog.dispose();
        }
    }

    /**
     * Produces user@host(server). For example, user.name "op", local host "ws1" and no client give
     * "op@ws1(unknown)"; if reading the property throws, the "user@" part is dropped.
     */
    private String buildTitle() {
        // Cached name of local machine
        if (null==hostName || hostName.equals(UNKNOWN)) {
            try {
                hostName = InetAddress.getLocalHost().getHostName();
                // localhost is not useful, so we try to resolve our address towards the server
                if (hostName.equals("localhost"))
                    hostName =resolveLocalHost();
            } catch (Exception e) {
                hostName = resolveLocalHost();
            }
        }

        String hostPart = client==null ? UNKNOWN : client.serverName;

        String username;
        try {
            username = System.getProperty("user.name")+'@';
        } catch (Exception e) {
            username = "";
        }

        return username+hostName+"("+hostPart+")";
    }

    /**
     * Opens a TCP connection to the host of url and takes the host name of the socket's local
     * address, the interface that reaches that host. A URL without a port gives -1, so the port
     * falls back to 443 for https and 80 otherwise.
     */
    private String resolveLocalHost() {
        String result;

        Socket s = null;
        try {
            String host = url.getHost();
            int port = url.getPort();
            if (port < 0) {
                // guess from protocol
                if (url.getProtocol().equals("https"))
                    port = 443;
                else
                    port = 80;
            }

            s = new Socket(host, port);
            result = s.getLocalAddress().getHostName();
            s.close();
        } catch (Exception javaHostnameBug) {
            // take the host name quoted in the error message, if there is one
            String errormsg = javaHostnameBug.getMessage();
            // The name is the text between the first and the last double quote in the message; a
            // message with fewer than two quotes leads to UNKNOWN.
            int errorBeg = errormsg.indexOf('"');
            if (errorBeg >= 0 && errormsg.lastIndexOf('"') > errorBeg) {
                result = errormsg.substring(errorBeg+1,errormsg.lastIndexOf('"'));
            } else {
                System.out.println("ERROR: no local hostname: "+javaHostnameBug);
                result = UNKNOWN;
            }
        }

        // Also closes a socket that was opened before a later step threw, and ignores errors from
        // closing.
        if (s != null) {
            try {
                s.close();
            } catch (Exception shutup) {}
        }

        return result;
    }

    private String buildDialogTitle() {
        // For example "not connected Chat" with no client, or the server name followed by " Chat".
        String hostPart = client==null ? "not connected" : client.serverName;
        return hostPart+" Chat";
    }

    // sends the typed line to the server
    class ChatInputListener implements ActionListener {
        /**
         * Runs when Enter is pressed in the input field. The message is the label text, then "=>
         * ", then the typed text. The field is cleared only after a successful send; on an
         * IOException or with no client, the typed text stays in place and a warning goes to the
         * log.
         */
        public void actionPerformed(ActionEvent evt) {
            if (null != client) {
                try {
                    client.sendChatMessage(nameLabel.getText()+"=> "+inputField.getText());
                    inputField.setText("");
                } catch (IOException e) {
                    log.println("WARNING: Chat: "+e);
                }
            } else {
                log.println("WARNING: Chat not connected!");
            }
        }
    }
}
