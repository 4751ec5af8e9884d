package nn.pp.remoteconsole;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintStream;

import nn.pp.rckbd.KeyEventHandler;

/**
 * A popup menu of the page's hotkeys. With combinations set it takes the hotkeys of several keys
 * (the "KVM keys", such as Ctrl+Alt+Del), otherwise those of a single key.
 */
public class HotkeyMenu extends PopupMenu implements ActionListener {
    private KeyEventHandler handler;
    private PrintStream log;
    private int pause;

    public HotkeyMenu(String label, ServerConsolePanelBase panel, KeyEventHandler handler, String[] names,
                      String[] codes, PrintStream log, boolean combinations, int pause) {
        super(label);
        this.handler = handler;
        this.log = log;
        this.pause = pause;
        for (int i = 0; i < names.length && i < codes.length; i++) {
            if ((codes[i].indexOf('+') >= 0) == combinations) {
                MenuItem item = new MenuItem(names[i]);
                item.setActionCommand(codes[i]);
                item.addActionListener(this);
                add(item);
            }
        }
    }

    public boolean isEmpty() {
        return getItemCount() == 0;
    }

    public void actionPerformed(ActionEvent evt) {
        KeyboardSidePanel.sendHotkey(handler, evt.getActionCommand(), pause, log);
    }
}
