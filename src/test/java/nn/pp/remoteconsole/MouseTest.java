/*
 * Sends synthetic mouse and key events into a connected console, then checks the pointer, wheel
 * and sync-mode lines the server logs and the cursor the console shows. By default positions go
 * out as absolute coordinates with a button bitmask. With USE_IIP and EXCLUSIVE_MOUSE, a release
 * enters single mouse mode. That mode sends relative motion under a transparent cursor until
 * MOUSESYNC_KEY is typed. Each sync choice, and the sync button, logs its own mode, and the local
 * cursor choice is both applied and stored as a server setting.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

import org.junit.After;
import org.junit.Test;

/** Double and single mouse mode, sync, wheel and local cursor (issue: mouse). */
public class MouseTest {
    private ConsoleHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    private ConsoleComponent connected(String... params) throws Exception {
        // Keeps the harness in h for tearDown and returns its console.
        return (h = ConsoleHarness.connected(params)).panel().console;
    }

    static void mouse(ConsoleComponent console, int id, int x, int y, int modifiers) {
        // Builds an event from modifiers alone, with no button field; it is used for moves, drags
        // and button-1 events.
        console.processEvent(new MouseEvent(console, id, 0, modifiers, x, y, 1, false));
    }

    /** a press of this button as the X11 peer delivers it: the button's mask, no key modifiers */
    static void press(ConsoleComponent console, int x, int y, int button) {
        console.processEvent(new MouseEvent(console, MouseEvent.MOUSE_PRESSED, 0, InputEvent.getMaskForButton(button),
                                            x, y, 1, false, button));
    }

    @Test
    public void movesAndClicksGoToTheKvmAsAbsoluteEvents() throws Exception {
        ConsoleComponent console = connected();
        mouse(console, MouseEvent.MOUSE_MOVED, 100, 50, 0);
        h.serverLog.await("pointer 100,50 buttons 0");
        // Button 1 is bit 1 in the logged mask, and releasing it brings the mask back to 0.
        mouse(console, MouseEvent.MOUSE_PRESSED, 120, 60, InputEvent.BUTTON1_MASK);
        h.serverLog.await("pointer 120,60 buttons 1");
        mouse(console, MouseEvent.MOUSE_DRAGGED, 130, 70, InputEvent.BUTTON1_MASK);
        h.serverLog.await("pointer 130,70 buttons 1");
        mouse(console, MouseEvent.MOUSE_RELEASED, 130, 70, InputEvent.BUTTON1_MASK);
        h.serverLog.await("pointer 130,70 buttons 0");
        // Button 3 logs as 4 and button 2 as 2, so buttons 1, 2 and 3 carry the bits 1, 2 and 4.
        press(console, 10, 20, MouseEvent.BUTTON3);
        h.serverLog.await("pointer 10,20 buttons 4");
        press(console, 10, 20, MouseEvent.BUTTON2);
        h.serverLog.await("pointer 10,20 buttons 2");
    }

    @Test
    public void singleMouseModeSendsRelativeMotionUntilTheSyncKey() throws Exception {
        ConsoleComponent console = connected("USE_IIP=yes", "MOUSESYNC_KEY=F12", "MOUSESYNC_KEYCODE=71",
                                             "EXCLUSIVE_MOUSE=yes");
        // In this configuration, a release inside the console enters single mouse mode.
        mouse(console, MouseEvent.MOUSE_RELEASED, 200, 100, InputEvent.BUTTON1_MASK);
        h.clientLog.await("Single mouse mode entered, press F12 to leave");
        assertEquals("Transparent", h.panel().cursorManager.getCursor("Transparent").name);
        assertSame(h.panel().cursorManager.getCursor("Transparent").cursor, console.getCursor());
        // Moving from 200,100 to 210,105 is sent as the difference, 10,5.
        mouse(console, MouseEvent.MOUSE_MOVED, 210, 105, 0);
        h.serverLog.await("relative pointer 10,5 buttons 0");
        // One wheel unit becomes a relative event with no motion and wheel 1; the position 300,200
        // is not sent.
        console.processEvent(new MouseWheelEvent(console, MouseEvent.MOUSE_WHEEL, 0, 0, 300, 200, 0, false,
                                                 MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
        h.serverLog.await("relative pointer 0,0 buttons 0 wheel 1");
        // F12 is the configured sync key, so typing it leaves the mode and restores the default
        // cursor.
        KeyboardTest.type(console, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED);
        h.clientLog.await("Single mouse mode left");
        assertEquals(Cursor.DEFAULT_CURSOR, console.getCursor().getType());
    }

    @Test
    public void syncControlsSendTheirSyncModes() throws Exception {
        ConsoleComponent console = connected("USE_IIP=yes", "MOUSESYNC_KEY=F12", "MOUSESYNC_KEYCODE=71");
        h.choose("Mouse Handling", "Fast Sync");
        h.serverLog.await("sync mode fast sync");
        mouse(console, MouseEvent.MOUSE_MOVED, 40, 30, 0);
        h.choose("Mouse Handling", "Intelligent Sync");
        h.serverLog.await("sync mode intelligent sync");
        h.serverLog.await("pointer 40,30 buttons 0");
        // Presses the sync button by calling the panel's action handler with the button as source,
        // which logs plain sync.
        h.panel().actionPerformed(new ActionEvent(h.panel().syncButton, ActionEvent.ACTION_PERFORMED, null));
        h.serverLog.await("sync mode sync");
        // Outside single mouse mode, the sync key sends fast sync.
        KeyboardTest.type(console, KeyEvent.VK_F12, KeyEvent.CHAR_UNDEFINED);
        h.serverLog.await("sync mode fast sync");
        // Choosing Single Mouse Mode stores exclusive_mouse on the server.
        h.choose("Mouse Handling", "Mouse Mode", "Single Mouse Mode");
        h.serverLog.await("setting exclusive_mouse = yes");
    }

    @Test
    public void wheelReachesTheKvm() throws Exception {
        ConsoleComponent console = connected();
        // In the default mode, a wheel step of -1 goes out together with the absolute position
        // 100,80.
        console.processEvent(new MouseWheelEvent(console, MouseEvent.MOUSE_WHEEL, 0, 0, 100, 80, 0, false,
                                                 MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -1));
        h.serverLog.await("pointer 100,80 buttons 0 wheel -1");
    }

    @Test
    public void localCursorIsSetAndReported() throws Exception {
        ConsoleComponent console = connected();
        // The choice both sets the console's AWT cursor and stores local_cursor on the server.
        h.choose("Local Cursor", "Crosshair");
        h.serverLog.await("setting local_cursor = Crosshair");
        assertEquals(Cursor.CROSSHAIR_CURSOR, console.getCursor().getType());
    }
}
