package nn.pp.rckbd;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * The on-screen keyboard: a Frame holding this canvas, which draws the page 0 keys of the
 * handler's layout on a grid, labelled from the KeyTranslator of the chosen mapping. A mouse
 * press on a key is a soft keyboard press for the KeyEventHandler; keys held down and latched
 * modifiers are shown in their own colours.
 */
public class SoftKeyboard extends Canvas implements SoftKbd{
	private final static int UNIT=36;			// pixels of one grid cell
	private final static int STD=KeyEvent.KEY_LOCATION_STANDARD;
	/**
	 * Virtual keys probed for keys the characters did not label, first match wins:
	 * {virtual key code, key location, printed character, or 0 to use KeyEvent.getKeyText}.
	 */
	private final static int namedKeys[][]={
		{KeyEvent.VK_DEAD_CIRCUMFLEX,STD,'^'},
		{KeyEvent.VK_CIRCUMFLEX,STD,'^'},
		{KeyEvent.VK_DEAD_ACUTE,STD,'\u00b4'},
		{KeyEvent.VK_DEAD_GRAVE,STD,'`'},
		{KeyEvent.VK_NUMBER_SIGN,STD,'#'},
		{KeyEvent.VK_PLUS,STD,'+'},
		{KeyEvent.VK_LESS,STD,'<'},
		{KeyEvent.VK_AT,STD,'@'},
		{KeyEvent.VK_COLON,STD,':'},
		{KeyEvent.VK_BACK_QUOTE,STD,'`'},
		{KeyEvent.VK_MINUS,STD,'-'},
		{KeyEvent.VK_EQUALS,STD,'='},
		{KeyEvent.VK_OPEN_BRACKET,STD,'['},
		{KeyEvent.VK_CLOSE_BRACKET,STD,']'},
		{KeyEvent.VK_BACK_SLASH,STD,'\\'},
		{KeyEvent.VK_SEMICOLON,STD,';'},
		{KeyEvent.VK_QUOTE,STD,'\''},
		{KeyEvent.VK_COMMA,STD,','},
		{KeyEvent.VK_PERIOD,STD,'.'},
		{KeyEvent.VK_SLASH,STD,'/'},
		{KeyEvent.VK_NUMPAD0,KeyEvent.KEY_LOCATION_NUMPAD,'0'},
		{KeyEvent.VK_NUMPAD1,KeyEvent.KEY_LOCATION_NUMPAD,'1'},
		{KeyEvent.VK_NUMPAD2,KeyEvent.KEY_LOCATION_NUMPAD,'2'},
		{KeyEvent.VK_NUMPAD3,KeyEvent.KEY_LOCATION_NUMPAD,'3'},
		{KeyEvent.VK_NUMPAD4,KeyEvent.KEY_LOCATION_NUMPAD,'4'},
		{KeyEvent.VK_NUMPAD5,KeyEvent.KEY_LOCATION_NUMPAD,'5'},
		{KeyEvent.VK_NUMPAD6,KeyEvent.KEY_LOCATION_NUMPAD,'6'},
		{KeyEvent.VK_NUMPAD7,KeyEvent.KEY_LOCATION_NUMPAD,'7'},
		{KeyEvent.VK_NUMPAD8,KeyEvent.KEY_LOCATION_NUMPAD,'8'},
		{KeyEvent.VK_NUMPAD9,KeyEvent.KEY_LOCATION_NUMPAD,'9'},
		{KeyEvent.VK_DIVIDE,KeyEvent.KEY_LOCATION_NUMPAD,'/'},
		{KeyEvent.VK_MULTIPLY,KeyEvent.KEY_LOCATION_NUMPAD,'*'},
		{KeyEvent.VK_SUBTRACT,KeyEvent.KEY_LOCATION_NUMPAD,'-'},
		{KeyEvent.VK_ADD,KeyEvent.KEY_LOCATION_NUMPAD,'+'},
		{KeyEvent.VK_DECIMAL,KeyEvent.KEY_LOCATION_NUMPAD,'.'},
		{KeyEvent.VK_ESCAPE,STD,0},
		{KeyEvent.VK_F1,STD,0},
		{KeyEvent.VK_F2,STD,0},
		{KeyEvent.VK_F3,STD,0},
		{KeyEvent.VK_F4,STD,0},
		{KeyEvent.VK_F5,STD,0},
		{KeyEvent.VK_F6,STD,0},
		{KeyEvent.VK_F7,STD,0},
		{KeyEvent.VK_F8,STD,0},
		{KeyEvent.VK_F9,STD,0},
		{KeyEvent.VK_F10,STD,0},
		{KeyEvent.VK_F11,STD,0},
		{KeyEvent.VK_F12,STD,0},
		{KeyEvent.VK_PRINTSCREEN,STD,0},
		{KeyEvent.VK_SCROLL_LOCK,STD,0},
		{KeyEvent.VK_PAUSE,STD,0},
		{KeyEvent.VK_BACK_SPACE,STD,0},
		{KeyEvent.VK_TAB,STD,0},
		{KeyEvent.VK_ENTER,STD,0},
		{KeyEvent.VK_CAPS_LOCK,STD,0},
		{KeyEvent.VK_SHIFT,KeyEvent.KEY_LOCATION_LEFT,0},
		{KeyEvent.VK_SHIFT,KeyEvent.KEY_LOCATION_RIGHT,0},
		{KeyEvent.VK_CONTROL,KeyEvent.KEY_LOCATION_LEFT,0},
		{KeyEvent.VK_CONTROL,KeyEvent.KEY_LOCATION_RIGHT,0},
		{KeyEvent.VK_ALT_GRAPH,STD,0},
		{KeyEvent.VK_ALT,KeyEvent.KEY_LOCATION_LEFT,0},
		{KeyEvent.VK_ALT,KeyEvent.KEY_LOCATION_RIGHT,0},
		{KeyEvent.VK_WINDOWS,STD,0},
		{KeyEvent.VK_META,STD,0},
		{KeyEvent.VK_CONTEXT_MENU,STD,0},
		{KeyEvent.VK_SPACE,STD,0},
		{KeyEvent.VK_NONCONVERT,STD,0},
		{KeyEvent.VK_CONVERT,STD,0},
		{KeyEvent.VK_ROMAN_CHARACTERS,STD,0},
		{KeyEvent.VK_INSERT,STD,0},
		{KeyEvent.VK_HOME,STD,0},
		{KeyEvent.VK_PAGE_UP,STD,0},
		{KeyEvent.VK_DELETE,STD,0},
		{KeyEvent.VK_END,STD,0},
		{KeyEvent.VK_PAGE_DOWN,STD,0},
		{KeyEvent.VK_UP,STD,0},
		{KeyEvent.VK_LEFT,STD,0},
		{KeyEvent.VK_DOWN,STD,0},
		{KeyEvent.VK_RIGHT,STD,0},
		{KeyEvent.VK_NUM_LOCK,STD,0}
	};
	/**
	 * Keys no translator gives: {key number, virtual key whose name labels it}.
	 */
	private final static int unmappedKeys[][]={
		{98,KeyEvent.VK_ENTER},
		{106,KeyEvent.VK_WINDOWS},
		{107,KeyEvent.VK_CONTEXT_MENU}
	};
	private String title;
	private KeyEventHandler handler;
	private KbdLayout layout=null;
	private Hashtable keys=new Hashtable();		// Hashtable<Short,KeyDef>, the page 0 keys
	private Hashtable labels=new Hashtable();	// Hashtable<Short,String>
	private Hashtable clicked=new Hashtable();	// keys shown down, key to itself
	private Hashtable marked=new Hashtable();	// modifiers shown latched, key to itself
	private Short mouseKey=null;				// the key the mouse holds down
	private Dimension size=new Dimension(UNIT,UNIT);
	private Frame frame=null;
	private Image buffer=null;

	public SoftKeyboard(String title){
		this.title=title;
		addMouseListener(new MouseAdapter(){
			public void mousePressed(MouseEvent e){
				Short key=keyAt(e.getX(),e.getY());
				if(key!=null && mouseKey==null){
					mouseKey=key;
					handler.pressed(key,KeyEventHandler.SOFTKEYBOARD);
				}
			}
			public void mouseReleased(MouseEvent e){
				// The key pressed is released, wherever the mouse is now.
				if(mouseKey!=null){
					Short key=mouseKey;
					mouseKey=null;
					handler.released(key,KeyEventHandler.SOFTKEYBOARD);
				}
			}
		});
	}
	/**
	 * rcdir is not used: the keys are drawn, not loaded.
	 */
	public void init(KeyEventHandler handler,Locale mapping,String rcdir){
		this.handler=handler;
		handler.addSoftKbdSupport(this);
		setLayout(handler.getActualLayout());
		setMapping(mapping);
	}
	/** Loads the layout and gives it to the handler too, so the codes sent follow it. */
	public void setLayout(String name){
		KbdLayout l=KbdFactory.getInstance().getKbdLayout(name);
		handler.init(l);	// calls setLayout(l) back
		if(layout!=l)
			setLayout(l);
	}
	public void setLayout(KbdLayout l){
		Hashtable k=new Hashtable();
		KeyDef d[]=l.getKeyDefs();
		int w=1,h=1;
		for(int i=0;i<d.length;i++){
			if(d[i].page!=0)
				continue;
			k.put(new Short(d[i].keynr),d[i]);
			w=Math.max(w,d[i].pos_x+d[i].size_x);
			h=Math.max(h,d[i].pos_y+d[i].size_y);
		}
		layout=l;
		keys=k;
		clicked.clear();
		size=new Dimension(w*UNIT+1,h*UNIT+1);
		if(frame!=null)
			frame.pack();
		repaint();
	}
	public void setMapping(Locale mapping){
		labels=labelsOf(KbdFactory.getInstance().getKeyTranslator(mapping));
		repaint();
	}
	/** SHORTNOP clears all marks, any other key is marked as latched. */
	public void changeModifier(Short mod){
		if(mod.equals(KeyDef.SHORTNOP))
			marked.clear();
		else
			marked.put(mod,mod);
		repaint();
	}
	public void setClicked(Short skc,boolean down){
		if(down)
			clicked.put(skc,skc);
		else
			clicked.remove(skc);
		repaint();
	}
	public boolean hasMapping(Short skc){
		return keys.containsKey(skc);
	}
	/** The keyboard is a Frame of its own, so parent is not needed. */
	public Window getAsWindow(Component parent){
		if(frame==null){
			frame=new Frame(title);
			frame.setResizable(false);
			frame.add(this);
			frame.addWindowListener(new WindowAdapter(){
				public void windowClosing(WindowEvent e){
					frame.setVisible(false);
					frame.dispose();
				}
			});
			frame.pack();
		}
		return frame;
	}
	public Dimension getPreferredSize(){
		return size;
	}
	/**
	 * Probes the translator with synthetic key events: typed characters first (the characters
	 * the locale places itself), then the letter and digit keys, then the virtual keys of
	 * namedKeys for keys still without a label.
	 */
	private Hashtable labelsOf(KeyTranslatorBase t){
		Hashtable l=new Hashtable();
		for(char c=0x21;c<=0xff;c++)
			if(c<0x7f || c>0xa0)
				addChar(l,t.translateKeyEvent(new KeyEvent(this,KeyEvent.KEY_TYPED,0,0,KeyEvent.VK_UNDEFINED,c)),c);
		for(char c='0';c<='Z';c++)
			if(c<='9' || c>='A')
				addChar(l,t.translateKeyEvent(new KeyEvent(this,KeyEvent.KEY_PRESSED,0,0,c,KeyEvent.CHAR_UNDEFINED,STD)),c);
		for(int i=0;i<namedKeys.length;i++){
			int n[]=namedKeys[i];
			Short key=t.translateKeyEvent(new KeyEvent(this,KeyEvent.KEY_PRESSED,0,0,n[0],KeyEvent.CHAR_UNDEFINED,n[1]));
			if(key!=null && !l.containsKey(key))
				l.put(key,n[2]!=0?String.valueOf((char)n[2]):KeyEvent.getKeyText(n[0]));
		}
		for(int i=0;i<unmappedKeys.length;i++){
			Short key=new Short((short)unmappedKeys[i][0]);
			if(!l.containsKey(key))
				l.put(key,KeyEvent.getKeyText(unmappedKeys[i][1]));
		}
		return l;
	}
	/**
	 * Adds c to the key's label, separated by a space. Both cases of a letter show as the upper
	 * case one.
	 */
	private static void addChar(Hashtable l,Short key,char c){
		if(key==null)
			return;
		String s=(String)l.get(key);
		char u=Character.toUpperCase(c),lo=Character.toLowerCase(c);
		if(s==null)
			s=String.valueOf(c);
		else if(s.indexOf(c)>=0 || (c==lo && s.indexOf(u)>=0))
			return;
		else if(c==u && u!=lo && s.indexOf(lo)>=0)
			s=s.replace(lo,u);
		else
			s=s+" "+c;
		l.put(key,s);
	}
	private Short keyAt(int x,int y){
		for(Enumeration e=keys.elements();e.hasMoreElements();){
			KeyDef k=(KeyDef)e.nextElement();
			if(x>=k.pos_x*UNIT && x<(k.pos_x+k.size_x)*UNIT && y>=k.pos_y*UNIT && y<(k.pos_y+k.size_y)*UNIT)
				return new Short(k.keynr);
		}
		return null;
	}
	/** Paints into an image first, so a click does not flicker the whole keyboard. */
	public void update(Graphics g){
		Dimension d=getSize();
		if(buffer==null || buffer.getWidth(null)!=d.width || buffer.getHeight(null)!=d.height)
			buffer=createImage(d.width,d.height);
		Graphics b=buffer.getGraphics();
		paint(b);
		b.dispose();
		g.drawImage(buffer,0,0,null);
	}
	public void paint(Graphics g){
		Dimension d=getSize();
		g.setColor(Color.darkGray);
		g.fillRect(0,0,d.width,d.height);
		for(Enumeration e=keys.elements();e.hasMoreElements();){
			KeyDef k=(KeyDef)e.nextElement();
			Short nr=new Short(k.keynr);
			int x=k.pos_x*UNIT+2,y=k.pos_y*UNIT+2,w=k.size_x*UNIT-3,h=k.size_y*UNIT-3;
			if(marked.containsKey(nr))
				g.setColor(Color.orange);
			else if(clicked.containsKey(nr))
				g.setColor(Color.gray);
			else
				g.setColor(Color.lightGray);
			g.fillRect(x,y,w,h);
			g.setColor(Color.black);
			g.drawRect(x,y,w,h);
			String label=(String)labels.get(nr);
			if(label!=null)
				drawLabel(g,label,x,y,w,h);
		}
	}
	/**
	 * Wraps the label at its spaces and draws it centred, in the largest font size from 11 down
	 * to 7 where it fits; at 7 it is clipped to the key.
	 */
	private void drawLabel(Graphics g,String label,int x,int y,int w,int h){
		for(int pt=11;;pt--){
			Font f=new Font("SansSerif",Font.PLAIN,pt);
			FontMetrics fm=g.getFontMetrics(f);
			Vector lines=new Vector();
			String line=null;
			int widest=0;
			for(int i=0,j;i<=label.length();i=j+1){
				j=label.indexOf(' ',i);
				if(j<0)
					j=label.length();
				String word=label.substring(i,j);
				if(line!=null && fm.stringWidth(line+" "+word)<=w-4)
					line=line+" "+word;
				else{
					if(line!=null)
						lines.addElement(line);
					line=word;
				}
			}
			lines.addElement(line);
			for(int i=0;i<lines.size();i++)
				widest=Math.max(widest,fm.stringWidth((String)lines.elementAt(i)));
			int th=lines.size()*fm.getHeight();
			if(pt>7 && (widest>w-4 || th>h-2))
				continue;
			Graphics c=g.create(x+1,y+1,w-1,h-1);
			c.setFont(f);
			int ty=(h-th)/2+fm.getAscent();
			for(int i=0;i<lines.size();i++){
				String s=(String)lines.elementAt(i);
				c.drawString(s,(w-fm.stringWidth(s))/2,ty+i*fm.getHeight());
			}
			c.dispose();
			return;
		}
	}
}
