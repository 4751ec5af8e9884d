/*
 * Wraps the server console panel in a top-level window titled from the board name; the window's
 * close event and direct calls both go through closeFrame, which closes the panel, disposes the
 * window and then may navigate the browser.
 */
package nn.pp.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

/**
 * The console's own window (InFrame=yes). Closing it closes the console and, if the page named
 * one, opens the OnCloseURL.
 */
public class ConsoleFrame extends Frame {
    private RemoteConsoleApplet applet;
    private ServerConsolePanelBase panel;
    private String onCloseUrl;
    private String onCloseTarget;

    public ConsoleFrame(RemoteConsoleApplet applet, String boardName, ServerConsolePanelBase panel) {
        super(boardName + " Remote Console");
        this.applet = applet;
        this.panel = panel;
        add(panel, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                closeFrame();
            }
        });
    }

    public void setOnCloseUrl(String url, String target) {
        onCloseUrl = url;
        onCloseTarget = target;
    }

    public void closeFrame() {
        // The panel is nulled after the first close, so a second close event or call returns here
        // without closing it twice.
        if (panel == null) return;
        panel.close();
        panel = null;
        dispose();
        if (onCloseUrl != null) {
            try {
                // A relative OnCloseURL resolves against the applet's document base; with no
                // target the page replaces the current one, and a malformed URL is only logged.
                applet.getAppletContext().showDocument(new URL(applet.getDocumentBase(), onCloseUrl),
                        onCloseTarget != null ? onCloseTarget : "_self");
            } catch (Exception e) {
                System.out.println("rca: OnCloseURL: " + e);
            }
        }
    }
}
