/*
 * Runs the KVM server in the test JVM with its log lines collected, and serves the applet its
 * parameters through a dynamic-proxy stub that reads the params map. start() routes System.out
 * into clientLog as well as the real output, then builds the applet in a frame and calls setStub,
 * init, validate and start in that order. Tests await log lines and compare screen() with an
 * expected picture. close() stops the applet, closes the server and puts System.out back.
 */
package nn.pp.remoteconsole;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.CheckboxMenuItem;
import java.awt.Frame;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.DirectColorModel;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kvmstub.KvmServer;

/**
 * Test helper: the stand-in KVM in this JVM and the applet in a frame, started as its host
 * starts it (stub, init, start), with the server's and the console's log lines to wait for.
 */
class ConsoleHarness {
    /**
     * The pictures are loaded when the class initializes, from paths relative to the working
     * directory, and a missing file fails with a RuntimeException.
     */
    static final BufferedImage PICTURE = load("stubs/kvm/picture.png");
    static final BufferedImage HOST_PICTURE = load("stubs/kvm/host.png");

    final Lines serverLog = new Lines();
    final Lines clientLog = new Lines();
    /**
     * This is an autoflushing stream into serverLog, so every line the server prints can be
     * awaited.
     */
    final KvmServer server = new KvmServer(new PrintStream(serverLog, true));
    final Map<String, String> params = new HashMap<String, String>();
    /**
     * This records each URL the applet passes to showDocument, in order.
     */
    final List<URL> shownDocuments = new ArrayList<URL>();
    RemoteConsoleApplet applet;
    Frame frame;
    /**
     * The field stays null until start, so close leaves System.out alone when start never ran.
     */
    private PrintStream savedOut;

    ConsoleHarness(String... nameValues) throws IOException {
        // APPLET_ID is given the same value as the server's token.
        server.setToken("secret");
        server.setPicture(PICTURE);
        params.put("HOST", "localhost");
        // listen(0) returns the port it bound, and that port is stored as text, as parameters are.
        params.put("PORT", "" + server.listen(0));
        params.put("APPLET_ID", "secret");
        set(nameValues);
    }

    /** started and showing the stand-in's picture */
    static ConsoleHarness connected(String... nameValues) throws Exception {
        ConsoleHarness h = new ConsoleHarness(nameValues).start();
        h.awaitPicture(PICTURE);
        return h;
    }

    void set(String... nameValues) {
        for (String nv : nameValues) {
            // A pair is split at its first '=', so "A=b=c" sets A to "b=c", and later pairs
            // replace earlier values and the defaults.
            params.put(nv.substring(0, nv.indexOf('=')), nv.substring(nv.indexOf('=') + 1));
        }
    }

    ConsoleHarness start() throws Exception {
        savedOut = System.out;
        final PrintStream out = savedOut;
        // Each byte goes both to the real output and to clientLog.
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                out.write(b);
                clientLog.write(b);
            }
        }, true));
        final URL codeBase = new File("target/web/").toURI().toURL();
        final AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AppletContext.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showDocument")) shownDocuments.add((URL) args[0]);
                    return null;
                });
        AppletStub stub = (AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[] {AppletStub.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                    // Parameters are read from the map at the time of the call, so a set() made
                    // before start is seen by the applet.
                    case "getParameter": return params.get(args[0]);
                    case "getCodeBase": case "getDocumentBase": return codeBase;
                    case "getAppletContext": return context;
                    case "isActive": return true;
                    default: return null;
                    }
                });
        applet = new RemoteConsoleApplet();
        // The stub is set before init so that parameters and the code base are available during
        // init.
        applet.setStub(stub);
        frame = new Frame("page");
        frame.add(applet);
        frame.setSize(1200, 900);
        frame.setVisible(true);
        applet.init();
        frame.validate(); // as the host lays the applet out after init
        applet.start();
        return this;
    }

    void close() {
        if (applet != null) {
            applet.stop();
            frame.dispose(); // the host takes the applet off the page before destroying it
            applet.destroy();
        }
        // The server is closed even when start never ran.
        server.close();
        if (savedOut != null) System.setOut(savedOut);
    }

    ServerConsolePanelBase panel() {
        return applet.consolePanel;
    }

    /** waits for the console to show this picture, in 8-bit colour or else the nearest colours of a palette */
    void awaitPicture(BufferedImage picture, int... palette) throws InterruptedException {
        // The masks place red in bits 0 to 2, green in bits 3 to 5 and blue in bits 6 and 7.
        DirectColorModel bgr233 = new DirectColorModel(8, 7, 56, 192);
        long end = System.currentTimeMillis() + 10000;
        int wrong;
        do {
            Thread.sleep(100);
            BufferedImage shown = screen();
            // -1 marks a size mismatch and skips the pixel loop; 0 starts the count of differing
            // pixels.
            wrong = shown.getWidth() == picture.getWidth() && shown.getHeight() == picture.getHeight() ? 0 : -1;
            for (int y = 0; wrong >= 0 && y < picture.getHeight(); y++) {
                for (int x = 0; x < picture.getWidth(); x++) {
                    int p = picture.getRGB(x, y);
                    // The index takes the top 3 bits of red and green and the top 2 bits of blue;
                    // pure red 0xff0000 gives index 7, which the model maps back to 0xff0000.
                    int index = (p >> 21 & 7) | (p >> 13 & 7) << 3 | (p >> 6 & 3) << 6;
                    int expected = palette.length == 0 ? bgr233.getRGB(index) : nearest(palette, p);
                    // Alpha is masked off, so only the colour is compared.
                    if ((expected & 0xffffff) != (shown.getRGB(x, y) & 0xffffff)) wrong++;
                }
            }
        } while (wrong != 0 && System.currentTimeMillis() < end);
        if (wrong != 0) throw new AssertionError(wrong < 0 ? "console has another size" : wrong + " pixels differ");
    }

    private static int nearest(int[] palette, int rgb) {
        int best = 0, bestDistance = Integer.MAX_VALUE;
        for (int c : palette) {
            int r = (rgb >> 16 & 0xff) - (c >> 16), g = (rgb >> 8 & 0xff) - (c >> 8 & 0xff), b = (rgb & 0xff) - (c & 0xff);
            // The strict comparison keeps the first of several equally near palette colours.
            if (r * r + g * g + b * b < bestDistance) {
                best = c;
                bestDistance = r * r + g * g + b * b;
            }
        }
        return best;
    }

    /** what the console component paints */
    BufferedImage screen() {
        ConsoleComponent console = panel().console;
        // A resizable console is measured at its actual size, and any other console at its
        // preferred size.
        java.awt.Dimension size = console.resizable ? console.getSize() : console.getPreferredSize();
        // Math.max(1, ...) is needed because BufferedImage rejects a zero width or height.
        BufferedImage image = new BufferedImage(Math.max(1, size.width), Math.max(1, size.height),
                                                BufferedImage.TYPE_INT_RGB);
        // The console paints straight into the image, not from the screen.
        console.paint(image.getGraphics());
        return image;
    }

    /** the Options menu item at this path of labels, such as "Scaling", "50%" */
    MenuItem menuItem(String... path) throws Exception {
        // optionsMenu is private, so reflection reads it from the panel.
        Field field = ServerConsolePanelBase.class.getDeclaredField("optionsMenu");
        field.setAccessible(true);
        MenuItem item = (MenuItem) field.get(panel());
        for (String label : path) {
            // Every label in the path except the last must name a Menu, or the cast throws.
            Menu menu = (Menu) item;
            item = null;
            for (int i = 0; i < menu.getItemCount(); i++) {
                // Labels are matched by prefix and the last match wins, so "50" finds "50%".
                if (menu.getItem(i).getLabel().startsWith(label)) item = menu.getItem(i);
            }
            if (item == null) throw new AssertionError("no menu item " + label);
        }
        return item;
    }

    /** chooses a menu item as a user's click does */
    void choose(String... path) throws Exception {
        MenuItem item = menuItem(path);
        if (item instanceof CheckboxMenuItem) {
            CheckboxMenuItem box = (CheckboxMenuItem) item;
            // The state is flipped before the event is built, and listeners run directly on the
            // calling thread.
            box.setState(!box.getState());
            ItemEvent evt = new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
                                          box.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED);
            for (ItemListener l : box.getItemListeners()) l.itemStateChanged(evt);
        } else {
            ActionEvent evt = new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand());
            for (ActionListener l : item.getActionListeners()) l.actionPerformed(evt);
        }
    }

    static BufferedImage load(String file) {
        try {
            return ImageIO.read(new File(file));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** the lines written to it, to wait for in order */
    static class Lines extends OutputStream {
        private final List<String> lines = new ArrayList<String>();
        private final StringBuilder line = new StringBuilder();
        /**
         * next is the index of the first line that the next await or has examines.
         */
        private int next;

        public synchronized void write(int b) {
            if (b == '\n') {
                lines.add(line.toString());
                line.setLength(0);
                // notifyAll wakes every thread blocked in await so it can search the new line.
                notifyAll();
            } else {
                // Each byte becomes one char, so multi-byte characters arrive as separate chars.
                line.append((char) b);
            }
        }

        /** the next line containing text, after the last line found */
        synchronized String await(String text) throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                // Lines that are skipped over to reach a match can never be matched by a later
                // await.
                for (int i = next; i < lines.size(); i++) {
                    if (lines.get(i).contains(text)) {
                        next = i + 1;
                        return lines.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    throw new AssertionError("no line with \"" + text + "\" after line " + next + " of:\n"
                                             + String.join("\n", lines));
                }
                // wait releases the lock so writes can continue, and the remaining time is
                // recomputed on each pass.
                wait(left);
            }
        }

        /** whether a line after the last one found contains text */
        synchronized boolean has(String text) {
            // Unlike await, has does not advance next.
            for (int i = next; i < lines.size(); i++) {
                if (lines.get(i).contains(text)) return true;
            }
            return false;
        }
    }
}
