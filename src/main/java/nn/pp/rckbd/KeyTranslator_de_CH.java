package nn.pp.rckbd;

import java.util.Locale;

public class KeyTranslator_de_CH extends KeyTranslator{
	/**
	 * Checked before key codes, so each character here maps to its key number whatever code the
	 * key sends; for example, '$' maps to 40.
	 */
	private final static int charTableSwiss[][]={
		/*KeyChar,key number*/
		{ (int)'\u00a7',0},	// section sign
		{ (int)'\u00b0',0},	// degree

		{ (int)'\'',11 },
		{ (int)'?',11 },
		{ (int)'\u00b4',11 },	// acute accent
		
		{ (int)'^',12 },
		{ (int)'`',12 },
		{ (int)'~',12 },
		
		{ (int)'\u00e8',25 },	// è
		{ (int)'\u00fc',25 },	// ü
		{ (int)'[',25 },

		{ (int)'\u00a8',26 },	// diaeresis
		{ (int)'!',26 },
		{ (int)']',26 },
		
		{ (int)'\u00e9',38},	// é
		{ (int)'\u00f6',38},	// ö

		{ (int)'\u00e0',39},	// à
		{ (int)'\u00e4',39},	// ä
		{ (int)'{',39},
			
		{ (int)'$',40 },
		{ (int)'\u00a3',40 },	// pound-sign
		{ (int)'}',40 },
		
		{ (int)'<',42 },
		{ (int)'>',42 },
		{ (int)'\\',42 },
		
		{ (int)'-',52 },
		{ (int)'_',52 }
	};
	/**
	 * Only the Y/Z swap is added. All other codes fall back on the US table, with characters
	 * resolved by charTableSwiss first.
	 */
	private final static int keyTableSwiss[][]={
		/* Keys whose VirtualKey values differ from Java VirtualKey, add only real addendum */
		/*KeyCode,key number*/
		{ (int)'Y',43 },
		{ (int)'Z',20 },
	};
	public KeyTranslator_de_CH(){
		addKeyTranslation(keyTableSwiss);
		addCharTranslation(charTableSwiss);
	}
	
	public Locale getLocale() { return new Locale("de", "CH"); }
}
