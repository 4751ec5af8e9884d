/*
 * Declares what a soft keyboard provides: setup with a handler, locale and directory string, then
 * layout and mapping changes, modifier and per-key click state, and a window.
 */
package nn.pp.rckbd;

import java.awt.Component;
import java.awt.Window;
import java.util.Locale;

public interface SoftKbd
{
	public void init(KeyEventHandler handler, Locale mapping, String rcdir);
	public void setLayout(KbdLayout layout);
	public void setLayout(String layout);
	public void setMapping(Locale mapping);
	public void changeModifier(Short mod);
	public void setClicked(Short skc, boolean clicked);
	public boolean hasMapping(Short skc);
	public Window getAsWindow(Component parent);
}
