package nn.pp.rckbd;

import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import nn.pp.remoteconsole.RemoteConsoleApplet;

/**
 * Base translator which maps key chars and Java virtual key
 * codes to key numbers.
 */
public abstract class KeyTranslatorBase{
	/**
	 * Both maps are built lazily on the first translation. After that the translation vectors are
	 * null, so tables can only be added before the first translateKeyEvent call.
	 */
	private Hashtable keyMap = null;
	private Hashtable charMap = null;
	private Vector keyTranslations = null;
	private Vector charTranslations = null;
	private KeyLocationHelper locationHelper = null;
	private boolean keypadPressed = false;
	
	public KeyTranslatorBase(){
		keyTranslations=new Vector();
		charTranslations=new Vector();
		// KeyEvent.getKeyLocation exists only from Java 1.4. Without the helper, left and right
		// keys are not told apart.
		if (RemoteConsoleApplet.isJavaAtLeast14())
			locationHelper = new KeyLocationHelper();
	}

	/**
	 * Translate the given key event to a key number.
	 * This function checks the char translations first
	 * and then the key code translations.
	 * @param key the key event
	 * @return the key number, or null
	 */
	public Short translateKeyEvent(KeyEvent key){
		if (null == keyMap)
			buildMaps();
		// The character map is checked first, so a layout's printed character wins over the key
		// code. In KeyTranslator_de, '#' maps to 40 whatever code the key sends. Keypad keys
		// (VK_NUMPAD0 to VK_DIVIDE) go by key code, and so does the character their press types,
		// so the keypad '-' stays the keypad key.
		char c = key.getKeyChar();		
		int code = key.getKeyCode();
		boolean keypad = code >= KeyEvent.VK_NUMPAD0 && code <= KeyEvent.VK_DIVIDE;
		if (key.getID() == KeyEvent.KEY_PRESSED)
			keypadPressed = keypad;
		Short vkc = null;
		if (!keypad && !(keypadPressed && key.getID() == KeyEvent.KEY_TYPED))
			vkc = (Short)charMap.get(new Character(c));
		if (vkc == null)
			vkc = (Short)keyMap.get(new Integer(key.getKeyCode()));
		if (vkc != null && locationHelper != null){
			int keyLocation = locationHelper.keyLocation(key);
			// Right-hand variants move to other key numbers: 41 (0x29) becomes 53, 54 becomes 58
			// and 55 becomes 57. KeyTranslator gives VK_SHIFT, VK_CONTROL and VK_ALT the numbers
			// 41, 54 and 55.
			if( keyLocation == KeyEvent.KEY_LOCATION_RIGHT ){
			    switch(vkc.intValue()){
			    case 0x29:
			    	vkc = new Short((short) 0x35);
				    break;
			    case 0x36:
			    	vkc = new Short((short) 0x3a);
				    break;
			    case 0x37:
			    	vkc = new Short((short) 0x39);
		    		break;
			    }
			}
		}
		return vkc;
	}
	
	/**
	 * Stored by reference and read only in buildMaps.
	 */
	protected void addKeyTranslation(int[][] keyTranslation){
		keyTranslations.addElement(keyTranslation);
	}

	protected void addCharTranslation(int[][] charTranslation){
		charTranslations.addElement(charTranslation);
	}

	public abstract Locale getLocale();
	
	/**
	 * Tables are merged in the order they were added, so a later entry for the same code replaces
	 * an earlier one.
	 */
	private void buildMaps(){
		keyMap = new Hashtable();
		charMap = new Hashtable();
		int i, j;
		int[][] keys;
		for (i = 0; i < keyTranslations.size(); i++) {
			keys = (int[][])keyTranslations.elementAt(i);
			for (j = 0; j < keys.length; j++)
				keyMap.put(new Integer(keys[j][0]), new Short((short)keys[j][1]));
		}
		for (i = 0; i < charTranslations.size(); i++) {
			keys = (int[][])charTranslations.elementAt(i);
			for (j = 0; j < keys.length; j++)
				charMap.put(new Character((char)keys[j][0]), new Short((short)keys[j][1]));
		}
		
		// Released once the maps exist; a later add call would fail on the null vector.
		keyTranslations = null;
		charTranslations = null;
	}
	
	public class KeyLocationHelper {
		int keyLocation(KeyEvent keyEvent){
			return keyEvent.getKeyLocation();
		}
	}
	
}
