/*
 * Builds a Swedish translator by adding two tables to the base class, characters and AWT virtual
 * keys, each row paired with a key code.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyTranslator_sv extends KeyTranslator
{
	// Extra "character" mappings
	private static int[][] charTranslations6 = {
		{'\u00A7', 0}, {'\u00BD', 0}, {'\u00B4', 12}, {'`', 12}, {'\u00E5', 25},
		{'\u00C5', 25}, {'\u00A8', 26}, {'^', 26}, {'~', 26}, {'\u00F6', 38},
		{'\u00D6', 38}, {'\u00E4', 39}, {'\u00C4', 39}, {'<', 42}, {'>', 42},
		{'|', 42},
	};

	/**
	 * Plus, quote and minus virtual keys each map to one code.
	 */
	private static int[][] keyTranslations6 = {
		{KeyEvent.VK_PLUS, 11},
		{KeyEvent.VK_QUOTE, 40},
		{KeyEvent.VK_MINUS, 52},	// - key
	};

	public KeyTranslator_sv()
	{
		super();

		addKeyTranslation(keyTranslations6);
		addCharTranslation(charTranslations6);
	}

	public Locale getLocale()
	{
		return new Locale("sv", "SE");
	}
}
