package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Locale;

/**
 * Japanese translator; adds the input method keys and replaces the base result for the
 * alphanumeric key.
 */
public class KeyTranslator_ja extends KeyTranslator
{
	// Extra "character" mappings
	private static int[][] charTranslations4 = {
		{'_', 114}, {'|', 112},
	};

	// Translate a virtual key into a key code
	private static int[][] keyTranslations4 = {
		{KeyEvent.VK_CONVERT, 109},		// Henkan
		{KeyEvent.VK_NONCONVERT, 108},	// Muhenkan
		{KeyEvent.VK_KATAKANA, 28},		// Katakana
		{KeyEvent.VK_HIRAGANA, 28},		// Hiragana
		{KeyEvent.VK_FULL_WIDTH, 0},	// Zenkaku
		{KeyEvent.VK_HALF_WIDTH, 0},	// Hankaku
		{KeyEvent.VK_ROMAN_CHARACTERS, 110},	// Romaji
		{KeyEvent.VK_AT, 25},		// @
		{KeyEvent.VK_COLON, 39},	// :
		{KeyEvent.VK_CIRCUMFLEX, 12},	// ^
		{KeyEvent.VK_OPEN_BRACKET, 26},	// [
		{KeyEvent.VK_BACK_SLASH, 112},	// Backslash
		{KeyEvent.VK_CLOSE_BRACKET, 40},	// ]
	};

	public KeyTranslator_ja()
	{
		super();

		// The result of this call is discarded.
		System.getProperty("java.vendor");
		addKeyTranslation(keyTranslations4);
		addCharTranslation(charTranslations4);
	}

	public Short translateKeyEvent(KeyEvent ke)
	{
		Short tk = super.translateKeyEvent(ke);

		// The alphanumeric key maps to different codes on press and release
		if (ke.getKeyCode() == KeyEvent.VK_ALPHANUMERIC) {
                   // Press gives 28, the Katakana/Hiragana code; release gives 110, the Romaji
                   // code. Any other event ID keeps the base result.
                   if (ke.getID() == ke.KEY_PRESSED) {
                      tk = new Short((short) 28);
                   } else if (ke.getID() == ke.KEY_RELEASED) {
                      tk = new Short((short) 110);
                   }
                }
                return tk;
	}

	public Locale getLocale()
	{
		return new Locale("ja", "JP");
	}
}
