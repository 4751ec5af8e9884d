/*
 * Drives the console's menu items, toolbar buttons and their windows end to end through
 * ConsoleHarness, then checks what shows up in the server's log, the client's log or the widgets.
 * Each test connects with its own applet parameters through connected(), which keeps the harness
 * in a field so tearDown can close it. The server and AWT work on other threads, so checks poll
 * with a five-second limit (serverLog.await, end(), the loops in the chat and colour tests) rather
 * than asserting at once. The static helpers find, showing and enter locate components and windows
 * and simulate pressing Enter.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** The Options menu's items (issue: options menu). */
public class OptionsTest {
    private ConsoleHarness h;

    /**
     * Runs after every test, failed ones too; h is still null when a test throws before
     * connected() returns, hence the check.
     */
    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    /**
     * Stores the harness in h as well as returning it, so tearDown closes it.
     */
    private ConsoleHarness connected(String... params) throws Exception {
        return h = ConsoleHarness.connected(params);
    }

    /**
     * Depth-first search in component order; a matching component is returned before its own
     * children are searched, and null means nothing below c matched.
     */
    static <T extends Component> T find(Container c, Class<T> type) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) return type.cast(child);
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Only showing Frames and Dialogs count, and the title need only contain titlePart; the
     * AssertionError, not a null, is what chatLinesGoBothWays catches to retry until the window
     * opens.
     */
    static Window showing(String titlePart) {
        for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof java.awt.Frame && ((java.awt.Frame) w).getTitle().contains(titlePart)) return w;
            if (w.isShowing() && w instanceof java.awt.Dialog && ((java.awt.Dialog) w).getTitle().contains(titlePart)) return w;
        }
        throw new AssertionError("no window " + titlePart);
    }

    /**
     * setText fires no ActionEvent in AWT, so each registered listener is called directly with the
     * text as action command, as pressing Enter would.
     */
    static void enter(TextField field, String text) {
        field.setText(text);
        for (ActionListener l : field.getActionListeners()) {
            l.actionPerformed(new ActionEvent(field, ActionEvent.ACTION_PERFORMED, text));
        }
    }

    @Test
    public void scalingShrinksThePictureAndTheMouseFollows() throws Exception {
        ConsoleComponent console = connected().panel().console;
        h.choose("Scaling", "50%");
        // The screen image holds the scaled picture: 640 pixels wide at 100%, so 320 at 50%.
        BufferedImage plain = h.screen();
        assertEquals(320, plain.getWidth());
        Dimension size = console.getSize(); // the scroll pane's view, larger than the picture
        BufferedImage shown = new BufferedImage(size.width, size.height, BufferedImage.TYPE_INT_RGB);
        Graphics g = shown.getGraphics();
        // The view starts out white and update must paint black to the right of the 320-pixel
        // picture; a white pixel at the right edge would mean the old picture was left there.
        g.setColor(Color.white); // the 100% picture painted before
        g.fillRect(0, 0, size.width, size.height);
        console.update(g);
        assertEquals(0xff000000, shown.getRGB(size.width - 1, 100));
        // A move to view point 50,25 at 50% must reach the server as picture point 100,50, each
        // coordinate divided by 0.5.
        MouseTest.mouse(console, MouseEvent.MOUSE_MOVED, 50, 25, 0);
        h.serverLog.await("pointer 100,50 buttons 0");
        // The filter must change at least one pixel of the 320x240 screen.
        h.choose("Readability Filter");
        assertFalse(Arrays.equals(plain.getRGB(0, 0, 320, 240, null, 0, 320),
                                  h.screen().getRGB(0, 0, 320, 240, null, 0, 320)));
        h.choose("Scaling", "25%");
        // 25% of 640x480 gives a preferred size of 160x120.
        assertEquals(new Dimension(160, 120), console.getPreferredSize());
        h.choose("Scaling", "Scale to fit");
        assertTrue(console.resizable);
        h.choose("Scaling", "100%");
        h.awaitPicture(ConsoleHarness.PICTURE);
    }

    @Test
    public void monitorOnlyDropsInputUntilSwitchedOff() throws Exception {
        // MONITOR_MODE=yes starts with input blocked, so the key and the button press below must
        // not reach the server.
        ConsoleComponent console = connected("MONITOR_MODE=yes").panel().console;
        KeyboardTest.type(console, KeyEvent.VK_A, 'a');
        MouseTest.mouse(console, MouseEvent.MOUSE_PRESSED, 10, 10, InputEvent.BUTTON1_MASK);
        h.choose("Monitor Only");
        KeyboardTest.type(console, KeyEvent.VK_B, 'b');
        // Only the press typed after switching off may appear, and no pointer line at all, so the
        // earlier key and button press were dropped.
        assertEquals("kvm#1: key press 47", h.serverLog.await("key press"));
        assertFalse(h.serverLog.has("pointer"));
    }

    @Test
    public void exclusiveAccessIsAskedForAndGivenUp() throws Exception {
        // The permission makes the client ask for exclusive access while connecting; choosing the
        // item gives it up, each as a setting the server logs.
        connected("EXCLUSIVE_PERM=on");
        h.serverLog.await("setting exclusive = on");
        h.choose("Exclusive Access");
        h.serverLog.await("setting exclusive = off");
    }

    @Test
    public void chatLinesGoBothWays() throws Exception {
        connected();
        // The chat window opens by itself, so the loop retries showing() every 50 ms; the wait for
        // the text below shares the same five-second deadline.
        h.server.command("chat hello from the KVM");
        long end = System.currentTimeMillis() + 5000;
        Window chat = null;
        while (chat == null && System.currentTimeMillis() < end) {
            try {
                chat = showing("Chat");
            } catch (AssertionError e) {
                Thread.sleep(50);
            }
        }
        TextArea text = find(chat, TextArea.class);
        while (!text.getText().contains("hello from the KVM") && System.currentTimeMillis() < end) Thread.sleep(50);
        assertTrue(text.getText().contains("hello from the KVM"));
        // The title is the name the server sends in its handshake followed by Chat.
        assertTrue(chat instanceof java.awt.Dialog && ((java.awt.Dialog) chat).getTitle().equals("KVM stand-in Chat"));
        // The server's log line must end with that name in parentheses, => and the entered text.
        enter(find(chat, TextField.class), "hi there");
        assertTrue(h.serverLog.await("kvm#1: chat ").endsWith("(KVM stand-in)=> hi there"));
    }

    @Test
    public void videoSettingsShowAndChangeTheKvmsValues() throws Exception {
        connected("VS_PERM_STD=yes");
        h.choose("Video Settings");
        Window window = showing("Video Settings");
        // The fields follow the server's twelve video values in order, so index 4 is the width, 1
        // the flags and 6 the x offset, as the logged names confirm.
        h.server.command("video");
        h.serverLog.await("sent video settings");
        TextField[] fields = fields(window);
        end(fields[4], "" + ConsoleHarness.PICTURE.getWidth());
        // Standard permission leaves the width read-only but the flags editable; turning
        // monitor-only on below makes the flags read-only too.
        assertFalse(fields[4].isEditable());
        enter(fields[1], "7");
        h.serverLog.await("video setting flags = 7");
        h.choose("Monitor Only");
        assertFalse(fields[1].isEditable());
    }

    @Test
    public void advancedVideoPermissionChangesGeometryAndExtraButtonAdjusts() throws Exception {
        connected("VS_PERM_ADV=yes");
        h.choose("Video Settings");
        TextField[] fields = fields(showing("Video Settings"));
        // The server answers each setting with all its values, and the field must then read 12.
        enter(fields[6], "12");
        h.serverLog.await("video setting x offset = 12");
        end(fields[6], "12");
        // The button is pressed by calling the panel's listener directly; the server's auto adjust
        // resets both offsets to 0 and sends the values back.
        h.panel().actionPerformed(new ActionEvent(h.panel().extraButton, ActionEvent.ACTION_PERFORMED, null));
        h.serverLog.await("video auto adjust");
        end(fields[6], "0");
        h.choose("Refresh Video");
        h.serverLog.await("refresh video");
        h.serverLog.await("sent update 0,0 640x480");
    }

    @Test
    public void videoSettingsNeedAPermission() throws Exception {
        connected();
        assertFalse(h.menuItem("Video Settings").isEnabled());
        // Without the permission the item stays disabled, yet the extra button still gets the
        // server to send its video settings.
        h.panel().actionPerformed(new ActionEvent(h.panel().extraButton, ActionEvent.ACTION_PERFORMED, null));
        h.serverLog.await("sent video settings");
        // Mode 2 means RDP is not available; the client only logs it, and the answered ping shows
        // the connection stays open.
        h.server.command("mode 2");
        h.clientLog.await("RDP Mode not available");
        assertFalse(h.menuItem("Video Settings").isEnabled());
        h.server.command("ping 1");
        h.serverLog.await("ping answer");
    }

    @Test
    public void colourDepthAndCompressionResendFormatAndEncodings() throws Exception {
        connected("SelEnc=1", "AdvEncIndCR=6", "AdvEncIndCD=1");
        // Compression 9 must reach the server as level 9 and be followed by an update the client
        // still draws correctly.
        h.choose("Encoding", "Compression", "9 - best");
        h.serverLog.await("level 9");
        h.serverLog.await("sent update");
        h.awaitPicture(ConsoleHarness.PICTURE);
        h.choose("Encoding", "Color depth", "4 bit - 16 col");
        h.serverLog.await("pixel format 4 (16 colours)");
        // Polls every 100 ms, up to five seconds, until the screen has at most 16 distinct
        // colours, since the 256-colour picture may still be showing.
        long end = System.currentTimeMillis() + 5000;
        int colours;
        do {
            Thread.sleep(100);
            Set<Integer> seen = new HashSet<Integer>();
            for (int rgb : h.screen().getRGB(0, 0, 640, 480, null, 0, 640)) seen.add(rgb);
            colours = seen.size();
        } while (colours > 16 && System.currentTimeMillis() < end);
        // Between 5 and 16 colours: more than a 2-bit format allows and no more than a 4-bit one.
        assertTrue(colours + " colours", colours <= 16 && colours > 4);
        h.choose("Encoding", "Compression", "0 - none");
        // The trailing space requires the list to start with exactly 5, as in RulesTest's
        // compression 0 case.
        h.serverLog.await("encodings 5 ");
    }

    @Test
    public void toggleButtonTripleClickSwitchesKeyboardDebugOrDumpsState() throws Exception {
        connected();
        // A triple click with no button turns keyboard debugging on, after which the client logs
        // each key event.
        Component toggle = h.panel().getButtonComponent();
        toggle.dispatchEvent(new MouseEvent(toggle, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 3, false));
        h.clientLog.await("Kbd Debug on");
        KeyboardTest.type(h.panel().console, KeyEvent.VK_A, 'a');
        h.clientLog.await("Kbd: KEY_PRESSED");
        // The same triple click with button 3 dumps the connection state to the client log
        // instead.
        toggle.dispatchEvent(new MouseEvent(toggle, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, 3, false, MouseEvent.BUTTON3));
        h.clientLog.await("State of localhost (Norm)");
    }

    /**
     * Only TextFields that are direct children of the window count, in container order; unused
     * slots stay null, and more than 12 would overflow the array.
     */
    private static TextField[] fields(Window window) {
        TextField[] fields = new TextField[12];
        int n = 0;
        for (Component c : window.getComponents()) {
            if (c instanceof TextField) fields[n++] = (TextField) c;
        }
        return fields;
    }

    /** waits until the field shows the text */
    private static void end(TextField field, String text) throws InterruptedException {
        // Polls every 50 ms for up to five seconds, then asserts anyway so a timeout fails showing
        // the expected and last seen text.
        long end = System.currentTimeMillis() + 5000;
        while (!field.getText().equals(text) && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(text, field.getText());
    }
}
