package nn.pp.remoteconsole;

import java.awt.Cursor;

/**
 * A cursor of the Local Cursor menu and its name, which the menu shows and the server is told.
 */
public class NamedCursor {
    public String name;
    public Cursor cursor;

    public NamedCursor(String name, Cursor cursor) {
        this.name = name;
        this.cursor = cursor;
    }

    public String toString() {
        return name;
    }
}
