/*
 * Builds a Swiss-French translator from the shared base tables plus character and virtual-key
 * pairs. The constructor passes each table to the base class through its add methods.
 */
package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

public class KeyTranslator_fr_CH extends KeyTranslator
{
	// Extra "character" mappings
	private static int[][] charTranslations3 = {
		{'\u00A7', 0}, {'\u00B0', 0}, {'\'', 11}, {'?', 11}, {'\u00B4', 11},
		{'^', 12}, {'`', 12}, {'~', 12}, {'\u00E8', 25}, {'\u00FC', 25}, {'[', 25},
		{'\u00A8', 26}, {'!', 26}, {']', 26}, {'\u00E9', 38}, {'\u00F6', 38},
		{'\u00E0', 39}, {'\u00E4', 39}, {'{', 39}, {'$', 40}, {'\u00A3', 40},
		{'}', 40}, {'<', 42}, {'>', 42}, {'\\', 42}, {'-', 52}, {'_', 52},
	};

	/**
	 * The Y and Z virtual keys each get their own code here.
	 */
	private static int[][] keyTranslations3 = {
		{KeyEvent.VK_Y, 43},
		{KeyEvent.VK_Z, 20},
	};

	public KeyTranslator_fr_CH()
	{
		super();

		addKeyTranslation(keyTranslations3);
		addCharTranslation(charTranslations3);
	}

	public Locale getLocale()
	{
		return new Locale("fr", "CH");
	}
}
