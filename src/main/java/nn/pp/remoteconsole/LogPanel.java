package nn.pp.remoteconsole;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Panel;
import java.awt.TextArea;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * The console's log: every line goes to the Java console and, when the log is enabled, to a text
 * area at the top of the panel, which collapses with the sidebar.
 */
public class LogPanel extends Panel {
    private TextArea textArea;
    private PrintStream stream;

    public LogPanel(String title, Component parent, boolean enabled) {
        super(new BorderLayout());
        if (enabled) {
            textArea = new TextArea(title, 4, 80, TextArea.SCROLLBARS_VERTICAL_ONLY);
            textArea.setEditable(false);
            add(textArea, BorderLayout.CENTER);
        }
        // a plain PrintStream: the RDP handler's constructor is looked up by its runtime class
        stream = new PrintStream(new OutputStream() {
            private StringBuffer line = new StringBuffer();

            public synchronized void write(int b) {
                System.out.write(b);
                if (b == '\n') {
                    System.out.flush();
                    if (textArea != null) textArea.append(line.append('\n').toString());
                    line.setLength(0);
                } else {
                    line.append((char) b);
                }
            }
        }, true);
    }

    public PrintStream getStream() {
        return stream;
    }

    public void setCollapsed(boolean collapsed) {
        if (textArea != null) {
            textArea.setVisible(!collapsed);
            invalidate();
        }
    }

    public void close() {
        stream.flush();
    }
}
