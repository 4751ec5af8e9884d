/*
 * Builds a French-locale translator from the base class plus two extra tables, character pairs and
 * virtual-key pairs. The constructor hands both tables to the base class once its constructor has
 * run. Each row is a source value followed by the key code it maps to.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyTranslator_fr extends KeyTranslator
{
	// Extra "character" mappings
	private static int[][] charTranslations2 = {
		{'\u00B2', 0}, {'~', 2}, {'#', 3}, {'{', 4}, {'[', 5}, {'|', 6}, {'-', 6},
		{'`', 7}, {'_', 8}, {'\\', 8}, {'^', 9}, {'@', 10}, {')', 11},
		{'\u00B0', 11}, {']', 11}, {'}', 12}, {'^', 25}, {'\u00A8', 25}, {'$', 26},
		{'\u00A3', 26}, {'\u00A4', 26}, {'\u00B5', 40}, {'*', 40}, {'\u00F9', 39},
		{'%', 39}, {',', 49}, {'?', 49}, {';', 50}, {'.', 50}, {':', 51},
		{'/', 51}, {'!', 52}, {'\u00A7', 52}, {'<', 42}, {'>', 42},
	};

	/**
	 * Each row maps one AWT virtual key constant for a letter to a key code.
	 */
	private static int[][] keyTranslations2 = {
		{KeyEvent.VK_Q, 29},
		{KeyEvent.VK_W, 43},
		{KeyEvent.VK_A, 15},
		{KeyEvent.VK_Z, 16},
		{KeyEvent.VK_M, 38},
	};

	public KeyTranslator_fr()
	{
		super();

		addKeyTranslation(keyTranslations2);
		addCharTranslation(charTranslations2);
	}

	public Locale getLocale()
	{
		return new Locale("fr", "Fr");
	}
}
