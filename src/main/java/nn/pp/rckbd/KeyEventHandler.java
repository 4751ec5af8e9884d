package nn.pp.rckbd;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import nn.pp.remoteconsole.PeriodicTimer;

/**
 * Handles all events, hardware and software generated.
 * <P>Uses a hashtable to store Modifier Options.
 * <P>To resync the KeyEventHandler with the softkeyboard (or hardkeyboard)
 *    use resetAllModifiers().
 */
public class KeyEventHandler{
	/**
	 * Static, so all handler instances serialise against each other, including on the repeat
	 * timer's thread.
	 */
	private static final Object LOCK=new Object();
	private SoftKbd softKbd=null;			// A visual SoftKeyboard for the operator if available, or null
	private Vector pressedKeys=new Vector(); // Keys which Java has already reported pressed as Short
	private Hashtable modifierOptions;		// Hashtable<Short,ModifierOptions>
	private Hashtable keyDefs;				// Hashtable<Short,KeyDef>
	private KbdLayout layout=null;			// Can only work on a layout, this is the reference
	private Short lastModifier=new Short((short)0);// Last modifier key visited
	private Vector listeners=new Vector();	// KeyboardListeners
	private PeriodicTimer ctrlDelayTimer;
	private boolean ctrlPending;
	private boolean ctrlAltMerged=false;
	/**
	 * Compared with equals(), so any Boolean false counts as the hard keyboard and any true as the
	 * soft keyboard.
	 */
	public final static Boolean KEYBOARD=new Boolean(false);
	public final static Boolean SOFTKEYBOARD=new Boolean(true);
	
	/** Creates a new KeyEventHandler using the layout provided*/
	public KeyEventHandler(KbdLayout layout){
		modifierOptions=new Hashtable(3);
		keyDefs=new Hashtable();
		init(layout);
	}
	/** Inits the KeyEventHandler with a new layout. */
	public void init(KbdLayout layout){
		// The tables are rebuilt only for a different layout instance. Passing the same layout
		// keeps the held modifiers, but the repeat timer is still recreated.
		if(this.layout!=layout){
			this.layout=layout;
			KeyDef d_a[]=layout.getKeyDefs();
			keyDefs.clear();
			for(short id=0;id<d_a.length;id++)
				keyDefs.put(new Short(d_a[id].keynr),d_a[id]);
			// Runs after keyDefs holds the new layout, so held modifiers are looked up there.
			resetAllModifiers();
			if(softKbd!=null)
				softKbd.setLayout(layout);
		}
		// One-shot timer, see setRepeats below. If the held-back 0x36 press is still pending when
		// it fires, that press is sent unchanged.
		ctrlDelayTimer=new PeriodicTimer(30, 
			new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					synchronized(LOCK){	
					    if( ctrlPending ){
					    	ctrlPending = false;
							internalPressed(new Short((short)0x36), KEYBOARD);
					    }
					}
				}
			}
	    );
		ctrlDelayTimer.setRepeats(false);
	}
	public void addSoftKbdSupport(SoftKbd softKbd){
		this.softKbd=softKbd;
	}
	public void removeSoftKbdSupport(){
		this.softKbd=null;
	}
	public void pressed(Short key_id,Boolean source){
		synchronized(LOCK){
			// A hard-keyboard press of 0x36 (54, which KeyTranslator assigns to VK_CONTROL) is
			// held back until the timer fires. If the timer is already running, the press passes
			// through directly.
			if (key_id.intValue()==0x36 && source.equals(KEYBOARD)){
				// delay the key briefly on hard keyboards
			    if (!ctrlDelayTimer.isRunning()){
			    	ctrlDelayTimer.start();
			    	ctrlPending = true;
			    	return;
			    }
			}
			// While a 0x36 press is pending, a press of 0x37 or 0x39 replaces both keys with one
			// 0x39 press. ctrlAltMerged then drops further 0x37/0x39 presses until the matching
			// release.
			if ((key_id.intValue()==0x37 || key_id.intValue()==0x39) && source.equals(KEYBOARD)){
			    if (ctrlPending){
			    	key_id = 0x39;
			    	ctrlDelayTimer.stop();
			    	ctrlPending = false;
			    	ctrlAltMerged = true;
			    }
			    else if (ctrlAltMerged) return;
			}
			internalPressed(key_id,source);
		}
	}
	/**
	 * Called with LOCK held, from pressed() and from the timer. Unknown key numbers are ignored.
	 */
	public void internalPressed(Short key_id, Boolean source){
		KeyDef def=(KeyDef)keyDefs.get(key_id);
		if(def==null)
			return;
		if (def.isModifier()){
			ModifierOptions mo;
			// The modifier is already held. A hard key press re-sends the press; a permanent one
			// is also forgotten, so its next press counts as new. A second soft click releases the
			// latched modifier, but a permanent one gets another press instead.
			if (null!=(mo=(ModifierOptions)modifierOptions.get(key_id))){
				if(source.equals(KEYBOARD)){
					mo.source=source;
					sendKey(key_id, true);
					if(def.isPermanentModifier())
						// Permanent modifier are only removed here
						modifierOptions.remove(key_id);
				}else{
					if(def.isPermanentModifier())
						sendKey(key_id, true);
					else
						// modifier down and released, simply release
						sendKey(key_id, false);
					// Modifier is released again ( up-down), remove
					modifierOptions.remove(key_id);
					if(softKbd!=null)
						syncSoftKbdModifiers();
				}
				return;
			}
			// We have a new modifier
			modifierOptions.put(key_id,new ModifierOptions((KeyDef)keyDefs.get(key_id),source));
			if(softKbd!=null)
				syncSoftKbdModifiers();
		}
		sendKey(key_id, true);
	}

	public void released(Short key_id, Boolean source){
		synchronized(LOCK){
			// A 0x36 press still held back by the timer is sent before its release.
			if (key_id.intValue()==0x36 && ctrlPending && source.equals(KEYBOARD)){
				ctrlDelayTimer.stop();
				ctrlPending = false;
				internalPressed(key_id, source);
			}
			// The 0x36 press was merged into 0x39, so its release is dropped.
			if (key_id.intValue()==0x36 && ctrlAltMerged && source.equals(KEYBOARD)){
				return;
			}
			// The release of the merged pair becomes a release of 0x39 and ends the ignore phase.
			if ((key_id.intValue()==0x37 || key_id.intValue()==0x39) && ctrlAltMerged && source.equals(KEYBOARD)){
				key_id = 0x39;
				ctrlAltMerged = false;
			}
			KeyDef def=(KeyDef)keyDefs.get(key_id);
			if(def==null)
				return;
			
			// Permanent modifiers keep their entry when released. Normal soft-keyboard modifiers
			// stay latched here.
			if(def.isModifier() && !def.isPermanentModifier()){
				if(source.equals(SOFTKEYBOARD)){
					// Soft keyboard modifiers stay latched until the next key is released
					return;
				}
				modifierOptions.remove(key_id);
			}
			sendKey(key_id,false);

			// Any release that gets this far releases every normal modifier latched from the soft
			// keyboard. lastModifier ends as the last key enumerated, or 0.
			lastModifier=new Short((short)0);
			
			for(Enumeration e=modifierOptions.keys();e.hasMoreElements();){
				lastModifier=(Short)e.nextElement();
				ModifierOptions mo=(ModifierOptions)modifierOptions.get(lastModifier);
				if(!mo.keydef.isPermanentModifier() && mo.source.equals(SOFTKEYBOARD)){
					// Release normal modifiers pressed on the softkbd
					sendKey(lastModifier,false);
					modifierOptions.remove(lastModifier);
				}
			}
			if(softKbd!=null)
				syncSoftKbdModifiers();
		}
	}
	/** Handles a key event of the hard keyboard and
	* remembers the pressed key_id values. */
	public void handleHardKbdEvent(Short key_id,int type) {
		// The cases are the AWT ids KEY_TYPED (400), KEY_PRESSED (401) and KEY_RELEASED (402). A
		// typed event sends a press and release only for keys not already tracked by a KEY_PRESSED
		// event, so keys that raise both events are not sent twice.
		switch(type){
			case KeyEvent.KEY_TYPED:
				if(!pressedKeys.contains(key_id)){
					pressed(key_id, KEYBOARD);
					released(key_id, KEYBOARD);
				}
				break;
			case KeyEvent.KEY_PRESSED:
				// The first press is recorded. Autorepeat presses are forwarded only for keys that
				// are not modifiers.
				if(!pressedKeys.contains(key_id)){
					pressedKeys.addElement(key_id);
					this.pressed(key_id, KEYBOARD);
				}else{
					KeyDef def=(KeyDef)keyDefs.get(key_id);
					if(def!=null && !def.isModifier() && !def.isPermanentModifier())
						// never forward autorepeat for modifier-keys
						this.pressed(key_id, KEYBOARD);
				}
				break;
			case KeyEvent.KEY_RELEASED:
				int i;
				// A release with no recorded press first sends a press, so the remote side always
				// gets a complete pair.
				if((i=pressedKeys.indexOf(key_id))>=0)
					pressedKeys.removeElementAt(i);
				else
					this.pressed(key_id, KEYBOARD);	// sync!
				this.released(key_id, KEYBOARD);
				break;
		}
	}
	/** Fire "released" for each key in the list of keys which
	* has been pressed but not yet "released". Then do a clear on
	* the list. */
	public void releaseAllKeys(){
		// The count is taken once; released() leaves pressedKeys alone. resetAllModifiers then
		// clears latched and permanent modifiers.
		int i = 0;
		int count = pressedKeys.size();
		while ( i < count ){
			Short key = (Short)pressedKeys.elementAt( i );
			this.released( key, KEYBOARD );
			i++;
		}
		pressedKeys.removeAllElements();
		resetAllModifiers();
	}
	private byte keyCodeOf(Short key_id, boolean down){
		// There is no null check, so callers must pass a key number present in the current layout.
		return ((KeyDef)keyDefs.get(key_id)).getKeyCode(modifierOptions, down);
	}
	private void sendKey(Short key_id, boolean down){
		byte k=keyCodeOf(key_id, down);
		dispatchEvent(new KeyboardEvent(k));
		if(softKbd!=null)
			// inform the softkeyboard depending on key_id
			softKbd.setClicked(key_id,down);
	}
// Event handling follows: //////////////////////////////////////////////
	/** Notifies all registered KeyboardListeners. */
	private void dispatchEvent(KeyboardEvent evt) {
		// Tell those who have registered via addKeyboardListener.
		for(int i = 0; i < listeners.size(); i++)
			((KeyboardListener)listeners.elementAt(i)).fired(evt);
	}
	/** Returns the layout keydescriptor set which is actualy used. */
	public KbdLayout getActualLayout(){ return layout; }
	/** Releases all pressed modifiers and resets/confirms this to/on
	 *  a registered softKeyboard. */
	public void resetAllModifiers(){
		Enumeration m_e;
		Short key_id;
		KeyDef def;
		for(m_e=modifierOptions.keys();m_e.hasMoreElements();){
			key_id=(Short)m_e.nextElement();
			def=(KeyDef)keyDefs.get(key_id);
			if(def.isPermanentModifier())
				sendKey(key_id,true);
			sendKey(key_id,false);
			modifierOptions.remove(key_id);
		}
		if(softKbd!=null)
			// reset the softkeyboard
			syncSoftKbdModifiers();
	}
	// Sets the pressed state of all modifiers
	// held in the hashtable on the softkeyboard,
	// after resetting all of them.
	private void syncSoftKbdModifiers(){
		// Clears all modifier marks on the soft keyboard, then sets the held ones it can show.
		// This also overwrites lastModifier.
		softKbd.changeModifier(KeyDef.SHORTNOP);
		if(modifierOptions.isEmpty())
			return;
		for(Enumeration m_e=modifierOptions.keys();m_e.hasMoreElements();){
			lastModifier=(Short)m_e.nextElement();
			if(softKbd.hasMapping(lastModifier))
				softKbd.changeModifier(lastModifier);
		}
	}
	/** Register something interested in KeyboardEvents generated by this adapter. */
	public synchronized void addKeyboardListener(KeyboardListener l) {
		// Guarded by this instance, not by LOCK.
		listeners.addElement(l);
	}
	/** Cancel the listener from the recipient list. */
	public synchronized void removeKeyboardListener(KeyboardListener l) {
		listeners.removeElement(l);
	}

}
