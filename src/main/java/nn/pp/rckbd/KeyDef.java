package nn.pp.rckbd;

import java.util.Hashtable;

/**
 * Defines a key of a keyboard layout. The special key
 * numbers NOP, PAGE and POPUP are -1, -2 and -3
 * respectively.
 * 
 * <P>!All Modifiers are defined as a normal key, but with set
 *    first bit of the modifier.
 */
public class KeyDef{
	public short keynr;							// Number of the Key (used as Key for Hashtables)
	public byte page;
	public byte pos_x,pos_y,size_x,size_y; 		// Position and Size of the Key
	public byte keycode;						// Key code; the Hi Bit is added for a press
	public byte modifier;						// !Keys with first bit = 1 are Modifiers, they have to be handled special
	final public static short NOP=-1,PAGE=-2,POPUP=-3;			// For normal Keys, there the nr is >= 0
	/**
	 * PERMANENTMOD sets both bits, so a permanent modifier also counts as a modifier. For 3, 3&1=1
	 * and 3&3=3; for 1, 1&3=1, which is not 3, so it is not permanent.
	 */
	final public static byte NOMOD=0,NORMALMOD=1,PERMANENTMOD=3,MODMASK=1,PERMANENTMODMASK=3;
	public final static Short SHORTNOP=new Short(NOP);
	/**
	 * Every value is cut down to a byte, except keynr, which becomes a short. Positions and sizes
	 * must lie within -128..127.
	 */
	public KeyDef(int keynr,int page,int pos_x,int pos_y,int size_x,int size_y,byte keycode,int modifier){
		this.keynr=(short)keynr;
		this.page=(byte)page;
		this.pos_x=(byte)pos_x;
		this.pos_y=(byte)pos_y;
		this.size_x=(byte)size_x;
		this.size_y=(byte)size_y;
		this.keycode=keycode;
		this.modifier=(byte)modifier;
	}
	/**
	 * Shorthand for a 1x1 key that is not a modifier.
	 */
	public KeyDef(int keynr,int page,int pos_x,int pos_y,int keycode){
		this(keynr,page,pos_x,pos_y,1,1,(byte)keycode,KeyDef.NOMOD);
	}
	public KeyDef(int keynr,int page,int pos_x,int pos_y,int size_x,int size_y,int keycode,int modifier){
		this(keynr,page,pos_x,pos_y,size_x,size_y,(byte)keycode, modifier);
	}
	public boolean isModifier(){
		if((modifier&MODMASK)==0) return false;
		return true;
	}
	public boolean isPermanentModifier(){
		if((modifier&PERMANENTMODMASK)==PERMANENTMODMASK) return true;
		return false;
	}
	/**
	 * modifierOptions is not used here. A press sends the code with the high bit set, and a
	 * release sends the plain code.
	 */
	public byte getKeyCode(Hashtable modifierOptions,boolean down){
		if (down) return makePressCode(keycode);
		return keycode;
	}
	/**
	 * For example, 0x36 becomes 0xB6 (the byte -74). A keycode of 0x80 or above would give the
	 * same byte for press and release.
	 */
	static byte makePressCode(byte keycode)			// Press code ( Hi Bit set );
		{ return (byte)(keycode|0x80); }
}
