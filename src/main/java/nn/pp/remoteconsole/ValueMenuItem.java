package nn.pp.remoteconsole;

import java.awt.CheckboxMenuItem;

/**
 * A checkbox menu item that carries the value it stands for.
 */
public class ValueMenuItem extends CheckboxMenuItem {
    public Object value;

    public ValueMenuItem(String label, Object value, boolean state) {
        super(label, state);
        this.value = value;
    }
}
