/*
 * Carries one key code as a byte, next to constants for press, release and 128.
 */
package nn.pp.rckbd;

public class KeyboardEvent
{
        public static final boolean PRESSED = true;
        public static final boolean RELEASED = false;

	public static final int RELEASEADD = 128;

	public byte keycode;

	KeyboardEvent(byte keycode)	{ this.keycode = keycode; }
}
