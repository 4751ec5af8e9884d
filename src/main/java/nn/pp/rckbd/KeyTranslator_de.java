package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_de extends KeyTranslator{
	/**
	 * Checked before key codes. Upper and lower case of a letter map to the same key, e.g. 'ö' and
	 * 'Ö' to 38.
	 */
	private final static int charTableGerman[][]={
		/*KeyChar,key number*/
		{ (int)'?',11 },
		{ (int)'\\',11 },

		{ (int)'-',52 },
		{ (int)'_',52 },

		{ (int)'<',42 },
		{ (int)'>',42 },
		{ (int)'|',42 },

		{ (int)'+',26 },
		{ (int)'*',26 },
		{ (int)'~',26 },
		
		{ (int)'#',40 },
		{ (int)'\'',40 },

		{ (int)'\u00f6',38},	// ö
		{ (int)'\u00d6',38},	// Ö

		{ (int)'\u00e4',39},	// ä
		{ (int)'\u00c4',39},	// Ä

		{ (int)'\u00fc',25},	// ü
		{ (int)'\u00dc',25},	// Ü		

		{ (int)'\u00df',11},			// ß
		{ (int)'\u00b4',12},	// acute accent
		{ (int)'`',12}			// `
	};
	/**
	 * Added after the US table, so these entries replace it on equal codes: 'Y' (89) becomes 43
	 * and 'Z' (90) becomes 20, swapping the two.
	 */
	private final static int keyTableDefault[][]={
		/* Keys whose VirtualKey values differ from Java VirtualKey*/
		/*KeyCode,key number*/
		{ (int)'Y',43 },
		{ (int)'Z',20 },
		{ (int)'-',52 },
		{ 520,40 },
		{ 65406,57 },
		{ 130,0 },
		{ 514,0 },
		{ 129,12 },
		{ 153,42 },
		{ (int)'\\',0 },
		{ (int)']',12 },
		{ (int)'=',26 },
		{ (int)'/',40 },
		{ 521,26 },
		{ 0x15,57 },
		{ 187,12 }
	};
	/**
	 * Used instead of keyTableDefault when the running JVM's vendor string starts with
	 * "Microsoft".
	 */
	private final static int keyTableMicrosoft[][]={
		/* Keys whose VirtualKey values differ from Java VirtualKey*/
		/*KeyCode,key number*/
		{ (int)'Y',43 },
		{ (int)'Z',20 },
		{ (int)'-',52 },
		{ 520,40 },
		{ 220,0 },
		{ 219,11 },
		{ 221,12 },
		{ 187,26 },
		{ 191,40 },
		{ 226,42 },
		{ 189,52 },
		{ 186,25 },
	};
	public KeyTranslator_de(){
		// The vendor is checked once per translator, at construction.
		if(System.getProperty("java.vendor").startsWith("Microsoft"))
			addKeyTranslation(keyTableMicrosoft);
		else
			addKeyTranslation(keyTableDefault);
		// The character table is added whichever key table was chosen.
		addCharTranslation(charTableGerman);
	}
	
	public Locale getLocale() { return new Locale("de", "DE"); }
}
