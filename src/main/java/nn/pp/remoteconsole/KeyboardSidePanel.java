package nn.pp.remoteconsole;

import java.awt.Button;
import java.awt.GridLayout;
import java.awt.Panel;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;
import java.util.StringTokenizer;

import nn.pp.rckbd.KeyEventHandler;

/**
 * The hotkey buttons beside the console. A hotkey's code is the layout's key numbers joined by
 * '+' ("54+55+78" is Ctrl+Alt+Del): they are pressed in that order and released in reverse,
 * with the hotkey pause between the steps.
 */
public class KeyboardSidePanel extends Panel implements ActionListener {
    private ServerConsolePanelBase panel;
    private KeyEventHandler handler;
    private PrintStream log;
    private int pause;
    private Button[] buttons;
    private String[] codes;

    public KeyboardSidePanel(ServerConsolePanelBase panel, KeyEventHandler handler, String[] names,
                             String[] codes, PrintStream log, boolean monitorOnly, int pause) {
        super(new GridLayout(0, 1));
        this.panel = panel;
        this.handler = handler;
        this.log = log;
        this.pause = pause;
        this.codes = codes;
        buttons = new Button[Math.min(names.length, codes.length)];
        for (int i = 0; i < buttons.length; i++) {
            buttons[i] = new Button(names[i]);
            buttons[i].addActionListener(this);
            add(buttons[i]);
        }
        setMonitorOnly(monitorOnly);
    }

    public void setMonitorOnly(boolean monitorOnly) {
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setEnabled(!monitorOnly);
        }
    }

    public void actionPerformed(ActionEvent evt) {
        for (int i = 0; i < buttons.length; i++) {
            if (evt.getSource() == buttons[i]) sendHotkey(handler, codes[i], pause, log);
        }
        panel.attach(null);
    }

    /** sends the hotkey on its own thread, so that the pauses don't hold up the window */
    static void sendHotkey(final KeyEventHandler handler, final String code, final int pause,
                           final PrintStream log) {
        new Thread("Hotkey " + code) {
            public void run() {
                try {
                    StringTokenizer tokens = new StringTokenizer(code, "+");
                    Short[] keys = new Short[tokens.countTokens()];
                    for (int i = 0; i < keys.length; i++) {
                        keys[i] = Short.valueOf(tokens.nextToken().trim());
                    }
                    // As hard keys, so that each release is sent on its own (soft keyboard
                    // modifiers latch), and past pressed(), which holds a Ctrl press back and
                    // turns Ctrl+Alt into AltGr.
                    for (int i = 0; i < keys.length; i++) {
                        if (i > 0) Thread.sleep(pause);
                        handler.internalPressed(keys[i], KeyEventHandler.KEYBOARD);
                    }
                    for (int i = keys.length - 1; i >= 0; i--) {
                        Thread.sleep(pause);
                        handler.released(keys[i], KeyEventHandler.KEYBOARD);
                    }
                } catch (Exception e) {
                    log.println("Hotkey " + code + ": " + e);
                }
            }
        }.start();
    }
}
