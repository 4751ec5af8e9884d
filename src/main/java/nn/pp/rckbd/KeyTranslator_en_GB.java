/*
 * Adds British character mappings on top of the inherited US key code table. Characters are looked
 * up before key codes, so these rows decide which key a typed symbol hits.
 */
package nn.pp.rckbd;

import java.util.Locale;

/**
 * The British English locale.
 */
public class KeyTranslator_en_GB extends KeyTranslator{
	/**
	 * Each row is {character, key number}. Several characters share one key, e.g. '#' and '~' both
	 * give 40.
	 */
	private final static int charTable[][]={
		/*KeyChar,key number*/
		{ (int)'`',0 },
		{ (int)'\u00ac',0 },
		{ (int)'\u00a6',0 },

		{ (int)'!',1 },
		{ (int)'"',2 },

		{ (int)'\u00a3',3 },

		{ (int)'$',4 },
		{ (int)'\u0080',4 },

		{ (int)'%',5 },
		{ (int)'^',6 },
		{ (int)'&',7 },
		
		{ (int)'(',9 },
		{ (int)')',10 },
		{ (int)'_',11 },

		{ (int)'[',25 },
		{ (int)'{',25 },
		
		{ (int)'\'',39 },
		{ (int)'@',39 },

		{ (int)'#',40},
		{ (int)'~',40},
		
		{ (int)'\\',42 },
		{ (int)'|',42 }
	};
	
	public KeyTranslator_en_GB(){ addCharTranslation(charTable); }
	
	public Locale getLocale() { return new Locale("en", "GB"); }

}
