/*
 * Feeds synthetic AWT key and mouse events straight into a connected console or the soft keyboard,
 * and checks the key press and release lines that the KVM server logs. type and press imitate the
 * events AWT sends for one key. The tests check the codes produced under the default 104pc layout,
 * a German local keyboard, the soft keyboard, and a layout sent by the server. Soft keyboard keys
 * are clicked at positions computed from the layout's key definitions. The keyboard is also
 * repainted and compared pixel by pixel to show that a new mapping changed what it draws.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyDef;
import nn.pp.rckbd.SoftKeyboard;

import org.junit.After;
import org.junit.Test;

/** Local keys, the local keyboard menu, the soft keyboard and the layout message (issue: keyboard). */
public class KeyboardTest {
    private ConsoleHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    /** a key pressed and released on the console as AWT delivers it */
    static void type(ConsoleComponent console, int keyCode, char keyChar) throws InterruptedException {
        // processEvent runs on the calling thread, so the events are handled in the order given,
        // without the event queue.
        console.processEvent(new KeyEvent(console, KeyEvent.KEY_PRESSED, 0, 0, keyCode, keyChar,
                                          KeyEvent.KEY_LOCATION_STANDARD));
        // Keys without a character, such as Delete or F12, get no KEY_TYPED event, just as AWT
        // sends none for them.
        if (keyChar != KeyEvent.CHAR_UNDEFINED) {
            console.processEvent(new KeyEvent(console, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, keyChar,
                                              KeyEvent.KEY_LOCATION_UNKNOWN));
        }
        console.processEvent(new KeyEvent(console, KeyEvent.KEY_RELEASED, 0, 0, keyCode, keyChar,
                                          KeyEvent.KEY_LOCATION_STANDARD));
    }

    /**
     * Used for modifier keys: sends one left-location event with no character, then waits.
     */
    static void press(ConsoleComponent console, int id, int keyCode) throws InterruptedException {
        console.processEvent(new KeyEvent(console, id, 0, 0, keyCode, KeyEvent.CHAR_UNDEFINED,
                                          KeyEvent.KEY_LOCATION_LEFT));
        Thread.sleep(100); // longer than the handler's Ctrl delay
    }

    @Test
    public void typedKeysReachTheKvmAsCodesOfTheLayout() throws Exception {
        ConsoleComponent console = (h = ConsoleHarness.connected()).panel().console;
        // On the default 104pc layout, 'a' arrives as key 29.
        type(console, KeyEvent.VK_A, 'a');
        h.serverLog.await("key press 29");
        h.serverLog.await("key release 29");
        // Holding Shift around 'B' must wrap it: press 41, press 47, release 47, release 41.
        press(console, KeyEvent.KEY_PRESSED, KeyEvent.VK_SHIFT);
        type(console, KeyEvent.VK_B, 'B');
        press(console, KeyEvent.KEY_RELEASED, KeyEvent.VK_SHIFT);
        for (String line : new String[] {"press 41", "press 47", "release 47", "release 41"}) {
            h.serverLog.await("key " + line);
        }
        // Ctrl and Alt held while Delete is typed must give the same 54, 55, 78 sequence as the
        // Ctrl+Alt+Del hotkey.
        press(console, KeyEvent.KEY_PRESSED, KeyEvent.VK_CONTROL);
        press(console, KeyEvent.KEY_PRESSED, KeyEvent.VK_ALT);
        type(console, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED);
        press(console, KeyEvent.KEY_RELEASED, KeyEvent.VK_ALT);
        press(console, KeyEvent.KEY_RELEASED, KeyEvent.VK_CONTROL);
        for (String line : new String[] {"press 54", "press 55", "press 78", "release 78", "release 55", "release 54"}) {
            h.serverLog.await("key " + line);
        }
        // a Ctrl let go within the handler's Ctrl delay is pressed before it is released
        for (int id : new int[] {KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED}) {
            // Unlike press, there is no pause between this press and release, so the release falls
            // within the Ctrl delay.
            console.processEvent(new KeyEvent(console, id, 0, 0, KeyEvent.VK_CONTROL, KeyEvent.CHAR_UNDEFINED,
                                              KeyEvent.KEY_LOCATION_LEFT));
        }
        h.serverLog.await("key press 54");
        h.serverLog.await("key release 54");
    }

    @Test
    public void germanLocalKeyboardSendsTheKeysOfAGermanKeyboard() throws Exception {
        ConsoleComponent console = (h = ConsoleHarness.connected()).panel().console;
        // Choosing the German local keyboard also stores the localkbd_mapping setting on the
        // server.
        h.choose("Local Keyboard", "German (Germany)");
        h.serverLog.await("setting localkbd_mapping = de_DE");
        // Key code 0 with a character, so the German mapping has to find the key from 'ö' alone.
        type(console, 0, '\u00f6');
        h.serverLog.await("key press 38");
        type(console, KeyEvent.VK_Z, 'z');
        h.serverLog.await("key press 20");
        type(console, KeyEvent.VK_LESS, '<');
        h.serverLog.await("key press 42");
        type(console, KeyEvent.VK_SUBTRACT, '-'); // the keypad's minus, not the German '-' key
        h.serverLog.await("key press 99");
        // The next key line must be the keypad key's own release, which shows no other key was
        // pressed in between.
        assertEquals("kvm#1: key release 99", h.serverLog.await("key "));
        type(console, KeyEvent.VK_MINUS, '-');
        h.serverLog.await("key press 52");
    }

    @Test
    public void softKeyboardKeysSendCodesAndTheMappingRelabelsIt() throws Exception {
        h = ConsoleHarness.connected();
        // The soft keyboard opens in a frame, and softKeyboard finds it among the showing frames.
        h.choose("Soft Keyboard", "Show");
        SoftKeyboard keyboard = softKeyboard();
        click(keyboard, "104pc", 41); // Shift latches until the next key is released
        click(keyboard, "104pc", 29);
        for (String line : new String[] {"press 41", "press 29", "release 29", "release 41"}) {
            h.serverLog.await("key " + line);
        }
        // Painted before the mapping change so the two renders can be compared.
        BufferedImage us = paint(keyboard);
        h.choose("Soft Keyboard", "Mapping", "German (Germany)");
        h.serverLog.await("setting softkbd_mapping = de_DE");
        // A different render shows the keys were redrawn for the German mapping; the exact labels
        // are not checked.
        assertFalse(Arrays.equals(pixels(us), pixels(paint(keyboard))));
    }

    @Test
    public void layoutMessageSwitchesTheLayout() throws Exception {
        h = ConsoleHarness.connected();
        assertEquals("104pc", h.panel().console.keyHandler.getActualLayout().getName());
        // The layout message takes effect some time later, so the loop polls the layout name for
        // up to 5 seconds before asserting.
        h.server.command("layout 106pc");
        h.serverLog.await("sent keyboard layout 106pc");
        long end = System.currentTimeMillis() + 5000;
        while (!h.panel().console.keyHandler.getActualLayout().getName().equals("106pc")
               && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertEquals("106pc", h.panel().console.keyHandler.getActualLayout().getName());
        // Local keys now go through the 106pc layout, where Enter is 27.
        type(h.panel().console, KeyEvent.VK_ENTER, '\n');
        h.serverLog.await("key press 27");
        h.choose("Soft Keyboard", "Show");
        click(softKeyboard(), "106pc", 41); // the left Shift latches as the right one does
        click(softKeyboard(), "106pc", 29);
        for (String line : new String[] {"press 41", "press 29", "release 29", "release 41"}) {
            h.serverLog.await("key " + line);
        }
    }

    /**
     * Returns the first SoftKeyboard that is a direct child of a showing frame, or null. Only the
     * top-level children of each frame are searched.
     */
    private static SoftKeyboard softKeyboard() {
        for (Frame f : Frame.getFrames()) {
            for (Component c : f.getComponents()) {
                if (c instanceof SoftKeyboard && f.isShowing()) return (SoftKeyboard) c;
            }
        }
        return null;
    }

    /**
     * Finds the key by number in the layout's definitions and presses and releases button 1 inside
     * the key's grid cell. Each grid step is 36 pixels, plus 10 to land inside the key, so
     * position 2,1 is clicked at 82,46. Throws an AssertionError if the layout has no such key.
     */
    private static void click(SoftKeyboard keyboard, String layout, int keyNumber) {
        for (KeyDef d : KbdFactory.getInstance().getKbdLayout(layout).getKeyDefs()) {
            if (d.keynr == keyNumber) {
                int x = d.pos_x * 36 + 10, y = d.pos_y * 36 + 10;
                keyboard.dispatchEvent(new MouseEvent(keyboard, MouseEvent.MOUSE_PRESSED, 0, 0, x, y, 1, false,
                                                      MouseEvent.BUTTON1));
                keyboard.dispatchEvent(new MouseEvent(keyboard, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false,
                                                      MouseEvent.BUTTON1));
                return;
            }
        }
        throw new AssertionError("no key " + keyNumber);
    }

    private static BufferedImage paint(Component c) {
        // The component must already have a non-zero size, because BufferedImage rejects a width
        // or height of 0.
        BufferedImage image = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        c.paint(image.getGraphics());
        return image;
    }

    private static int[] pixels(BufferedImage image) {
        // Returns all pixels as packed RGB ints in row order, using the image width as the scan
        // size.
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }
}
