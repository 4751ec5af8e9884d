package nn.pp.rckbd;

import java.net.URL;
import java.util.Locale;

/**
 * One shared factory for keyboard layouts by name, key translators by locale, the list of
 * locales there are translators for, and the soft keyboard.
 */
public class KbdFactory{
	/** The applet's code base, set by the applet; the soft keyboard gets it as its rcdir. */
	public static URL applet_codebase;
	private static KbdFactory instance=null;

	public static synchronized KbdFactory getInstance(){
		if(instance==null)
			instance=new KbdFactory();
		return instance;
	}
	/**
	 * Loads nn.pp.rckbd.KbdLayout_<name>, e.g. "106pc" or "mac". A missing, unknown or failing
	 * name gives the 104pc layout.
	 */
	public KbdLayout getKbdLayout(String name){
		try{
			return (KbdLayout)Class.forName("nn.pp.rckbd.KbdLayout_"+name).getDeclaredConstructor().newInstance();
		}catch(Exception|LinkageError e){
			// no such class (a name that differs only in case fails with a LinkageError)
			return new KbdLayout_104pc();
		}
	}
	/** KeyTranslator (en_US) first, then one of each KeyTranslator_* class. */
	private KeyTranslatorBase[] allTranslators(){
		return new KeyTranslatorBase[]{
			new KeyTranslator(),
			new KeyTranslator_de(),
			new KeyTranslator_de_CH(),
			new KeyTranslator_en_GB(),
			new KeyTranslator_fr(),
			new KeyTranslator_fr_CH(),
			new KeyTranslator_ja(),
			new KeyTranslator_no(),
			new KeyTranslator_sv()
		};
	}
	/** The locales of the local keyboard translators, as java.util.Locale objects. */
	public Object[] getKbdTranslatorNames(){
		KeyTranslatorBase t[]=allTranslators();
		Object names[]=new Object[t.length];
		for(int i=0;i<t.length;i++)
			names[i]=t[i].getLocale();
		return names;
	}
	/** The soft keyboard labels its keys from the same translators. */
	public Object[] getKbdMappingNames(){
		return getKbdTranslatorNames();
	}
	/** The translator whose locale equals the given one; the US KeyTranslator for any other. */
	public KeyTranslatorBase getKeyTranslator(Locale locale){
		KeyTranslatorBase t[]=allTranslators();
		for(int i=1;i<t.length;i++)
			if(t[i].getLocale().equals(locale))
				return t[i];
		return t[0];
	}
	/** Creates the soft keyboard, titled with the session name, on the handler's layout. */
	public SoftKbd getSoftKbd(KeyEventHandler handler,Locale mapping,String title){
		SoftKbd kbd=new SoftKeyboard(title);
		kbd.init(handler,mapping,applet_codebase==null?null:applet_codebase.toString());
		return kbd;
	}
}
