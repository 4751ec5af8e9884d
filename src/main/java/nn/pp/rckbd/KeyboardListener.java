package nn.pp.rckbd;

/**
 * Receives every key code a KeyEventHandler sends.
 */
public interface KeyboardListener{
	public void fired(KeyboardEvent evt);
}
