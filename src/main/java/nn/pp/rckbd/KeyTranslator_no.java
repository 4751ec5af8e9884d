/*
 * Builds a Norwegian translator by adding two tables to the base class, characters and AWT virtual
 * keys, each row paired with a key code.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyTranslator_no extends KeyTranslator
{
	// Extra "character" mappings
	private static int[][] charTranslations5 = {
		{'\u00A7', 0}, {'|', 0}, {'\\', 12}, {'\u00B4', 12}, {'`', 12},
		{'\u00E5', 25}, {'\u00C5', 25}, {'\u00A8', 26}, {'^', 26}, {'~', 26},
		{'\u00F8', 38}, {'\u00D8', 38}, {'\u00E6', 39}, {'\u00C6', 39}, {'<', 42},
		{'>', 42},
	};

	/**
	 * Plus, quote and minus virtual keys each map to one code.
	 */
	private static int[][] keyTranslations5 = {
		{KeyEvent.VK_PLUS, 11},
		{KeyEvent.VK_QUOTE, 40},
		{KeyEvent.VK_MINUS, 52},	// - key
	};

	public KeyTranslator_no()
	{
		super();

		addKeyTranslation(keyTranslations5);
		addCharTranslation(charTranslations5);
	}

	public Locale getLocale()
	{
		return new Locale("no", "NO");
	}
}
