/*
 * Checks that hotkeys given as hotkey_N and hotkeycode_N page parameters become side-panel buttons
 * and menu items that send their key codes. Buttons are found by walking the AWT component tree
 * and are clicked by calling their action listeners directly, so no window events are needed. The
 * menu test leaves out the console and server. It wires a KeyEventHandler for the 104pc layout to
 * a listener that records each fired code and its time, then waits on that list for the expected
 * presses and releases.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import nn.pp.rckbd.KbdFactory;
import nn.pp.rckbd.KeyEventHandler;
import nn.pp.rckbd.KeyboardEvent;
import nn.pp.rckbd.KeyboardListener;

import org.junit.After;
import org.junit.Test;

/** The page's hotkeys as side panel buttons and popup menus (issue: hotkeys). */
public class HotkeyTest {
    private ConsoleHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    /**
     * Searches depth first, so buttons come back in component order, and the tests rely on that
     * order matching the hotkey indexes.
     */
    static List<Button> buttons(Container c) {
        List<Button> found = new ArrayList<Button>();
        for (Component child : c.getComponents()) {
            if (child instanceof Button) found.add((Button) child);
            else if (child instanceof Container) found.addAll(buttons((Container) child));
        }
        return found;
    }

    /**
     * Calls each action listener on the calling thread, with the label as action command, as a
     * click would deliver it.
     */
    static void click(Button b) {
        for (ActionListener l : b.getActionListeners()) {
            l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, b.getLabel()));
        }
    }

    @Test
    public void sidePanelButtonsSendTheHotkeys() throws Exception {
        // Defines three hotkeys: a three-key combination, a single key, and Ctrl plus a code of
        // 200. For that last one only 54 is expected at the server below.
        h = new ConsoleHarness("hotkey_0=Ctrl+Alt+Del", "hotkeycode_0=54+55+78",
                               "hotkey_1=Win", "hotkeycode_1=105", "hotkey_2=Ctrl+?", "hotkeycode_2=54+200",
                               "hotkeypause=20").start();
        h.serverLog.await("sent update");
        List<Button> buttons = buttons(h.panel());
        assertEquals(3, buttons.size());
        // With hotkeys present the side panel sits at the west edge.
        assertEquals(BorderLayout.WEST, h.panel().getLayoutPosition(false));
        String[][] sent = {{"press 54", "press 55", "press 78", "release 78", "release 55", "release 54"},
                           {"press 105", "release 105"}, {"press 54", "release 54"}};
        // Each await returns the next matching server line, which must end with the expected step.
        // A combination is pressed in the given order and released in reverse.
        for (int i = 0; i < sent.length; i++) {
            click(buttons.get(i));
            for (String line : sent[i]) {
                assertTrue(h.serverLog.await("key ").endsWith("key " + line));
            }
        }
    }

    @Test
    public void monitorOnlyDisablesTheButtons() throws Exception {
        // MONITOR_MODE starts with the hotkey buttons disabled. Choosing Monitor Only turns the
        // mode off and enables them.
        h = new ConsoleHarness("hotkey_0=F1", "hotkeycode_0=60", "MONITOR_MODE=yes").start();
        assertFalse(buttons(h.panel()).get(0).isEnabled());
        h.choose("Monitor Only");
        assertTrue(buttons(h.panel()).get(0).isEnabled());
    }

    @Test
    public void hotkeyMenusSplitCombinationsFromSingleKeysAndSendThem() throws Exception {
        // The handler stands alone here, without a console or server, so its fired codes can be
        // read directly.
        KeyEventHandler handler = new KeyEventHandler(KbdFactory.getInstance().getKbdLayout("104pc"));
        final List<Integer> codes = new ArrayList<Integer>();
        final List<Long> times = new ArrayList<Long>();
        handler.addKeyboardListener(new KeyboardListener() {
            public void fired(KeyboardEvent evt) {
                // Both lists are guarded by codes because the test waits on that lock. The
                // notifyAll wakes those waits as soon as a code arrives.
                synchronized (codes) {
                    times.add(System.nanoTime());
                    // Only the low byte is kept. A press arrives as the code ORed with 0x80 and a
                    // release as the plain code, so F1 gives 188 and then 60.
                    codes.add(evt.keycode & 0xff);
                    codes.notifyAll();
                }
            }
        });
        String[] names = {"Ctrl+Alt+Del", "F1"};
        String[] keys = {"54+55+78", "60"};
        // Passing true keeps only combinations, so the KVM keys menu holds just Ctrl+Alt+Del.
        // Passing false gives the single keys, with F1 first. The 40 is the step pause checked at
        // the end.
        HotkeyMenu kvmKeys = new HotkeyMenu("KVM keys", null, handler, names, keys, System.out, true, 40);
        HotkeyMenu hotkeys = new HotkeyMenu("Hotkeys", null, handler, names, keys, System.out, false, 0);
        assertEquals("Ctrl+Alt+Del", kvmKeys.getItem(0).getLabel());
        assertEquals(1, kvmKeys.getItemCount());
        assertEquals("F1", hotkeys.getItem(0).getLabel());
        // No hotkey definitions give an empty menu.
        assertTrue(new HotkeyMenu("none", null, handler, new String[0], new String[0], System.out, true, 0).isEmpty());
        ActionEvent evt = new ActionEvent(hotkeys.getItem(0), ActionEvent.ACTION_PERFORMED, "60");
        hotkeys.getItem(0).getActionListeners()[0].actionPerformed(evt);
        // Waits up to 5 seconds, in 100 ms slices, for the press and the release. wait gives up
        // the lock so the listener can add codes meanwhile.
        synchronized (codes) {
            long end = System.currentTimeMillis() + 5000;
            while (codes.size() < 2 && System.currentTimeMillis() < end) codes.wait(100);
        }
        assertEquals(List.of(60 | 0x80, 60), codes);
        codes.clear();
        times.clear();
        evt = new ActionEvent(kvmKeys.getItem(0), ActionEvent.ACTION_PERFORMED, "54+55+78");
        kvmKeys.getItem(0).getActionListeners()[0].actionPerformed(evt);
        synchronized (codes) {
            long end = System.currentTimeMillis() + 5000;
            while (codes.size() < 6 && System.currentTimeMillis() < end) codes.wait(100);
        }
        // The presses come in order and the releases in reverse order.
        assertEquals(List.of(54 | 0x80, 55 | 0x80, 78 | 0x80, 78, 55, 54), codes);
        for (int i = 1; i < 6; i++) {
            // 39,000,000 ns leaves one millisecond of slack below the 40 ms pause between nanoTime
            // stamps.
            assertTrue("steps 40 ms apart", times.get(i) - times.get(i - 1) >= 39000000L);
        }
    }
}
