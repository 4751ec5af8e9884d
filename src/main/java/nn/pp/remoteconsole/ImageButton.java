/*
 * A push button drawn directly on a Canvas, showing a text, one cell of a horizontal strip image,
 * or that cell with the text to its right. Each constructor stores the content and then calls
 * initLayout, which picks the colours and font and fixes the preferred size from them. Mouse
 * events move a state between normal, rollover and pressed, and each change repaints. update draws
 * paint into an offscreen buffer sized to the component. A release while enabled sends one
 * ActionEvent to each registered action listener.
 */
package nn.pp.remoteconsole;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Vector;

//--------------------------
//
// A button drawn on a Canvas showing text, an image cell, or both
//

public class ImageButton extends Canvas implements MouseListener, ImageObserver {


	// // //
	//
	// Constructors
	//

	public ImageButton(String text) {
		this.text=text;
		// Only this constructor sets state; the image constructors leave it at the byte default 0,
		// which equals STATE_NORMAL.
		state = STATE_NORMAL;
		initLayout();
		addMouseListener(this);
		// lastSize starts at 0x0, so the first update on any nonzero size sees a mismatch and
		// creates the offscreen buffer.
		lastSize = new Dimension(0,0);
	}

	/**
	 * imageIndex selects a cell in image, which is read as a strip of cells, each imageCellSize
	 * wide, laid side by side from x=0.
	 */
	public ImageButton(Image image, Dimension imageCellSize, int imageIndex) {
		this.image = image;
		this.imageCellSize = imageCellSize;
		this.imageIndex = imageIndex;
		initLayout();
		addMouseListener(this);
		lastSize = new Dimension(0,0);
	}

	public ImageButton(String text, Image image, Dimension imageCellSize, int imageIndex) {
		this.text=text;
		this.image = image;
		this.imageCellSize = imageCellSize;
		this.imageIndex = imageIndex;
		initLayout();
		addMouseListener(this);
		lastSize = new Dimension(0,0);
	}

	/**
	 * The vector is created lazily, so actionListeners stays null until the first add, and
	 * mouseReleased checks for that null. Adding the same listener twice stores it twice, and it
	 * is then called twice per release.
	 */
	public void addActionListener(ActionListener l) {
    if (actionListeners == null) {
      actionListeners = new java.util.Vector();
    }
    actionListeners.addElement(l);
  }

	public void removeActionListener(ActionListener l) {
    if (actionListeners == null) {
      return;
    }
    // removeElement drops only the first matching entry.
    actionListeners.removeElement(l);
  }

	//
	// Constructors
	//
	// // //

	// // //
	//
	// Utility methods
	//

	public void setImageIndex(int index) {
		// The repaint is needed because paint reads imageIndex to pick its source rectangle.
		imageIndex = index;
		repaint();
	}

	/**
	 * Must run after text, image and imageCellSize are set, since both the branch taken and the
	 * computed size depend on them.
	 */
	public void initLayout() {

		// Set colours
		backgroundColor=SystemColor.control;
		textColor=SystemColor.controlText;
		lightColor=SystemColor.controlLtHighlight;
		highlightColor=SystemColor.controlHighlight;
		shadowColor=SystemColor.controlShadow;
		darkColor=SystemColor.controlDkShadow;

		// Set font
		font=new Font("SansSerif", Font.PLAIN, 12);

		// Set size
		fontMetrics = getFontMetrics(font);
		// With both, width is text width plus ascent as padding plus cell width. For example, text
		// 40, ascent 11 and a 16x20 cell give 67 wide, and height is the larger of getHeight 15
		// plus leading 1 and 20, which is 20.
		if (image!=null && text!=null) {
			int width = fontMetrics.stringWidth(text) +
				fontMetrics.getAscent() + imageCellSize.width;
			int height = fontMetrics.getHeight() + fontMetrics.getLeading();
			if (height < imageCellSize.height) { height=imageCellSize.height; } 
			preferredSize = new Dimension(width, height);
		} else if (image!=null) {
			preferredSize = new Dimension(imageCellSize.width,imageCellSize.height);
		} else if (text!=null) {
			preferredSize = new Dimension(
				fontMetrics.stringWidth(text) + fontMetrics.getAscent(),
				fontMetrics.getHeight() + fontMetrics.getLeading()
			);
		}
	}

	public void setEnabled(boolean value) { enabled=value; }

	public void addNotify() {
		super.addNotify();
	}

	/**
	 * Fixed by initLayout and not recomputed later; the same object is also returned as the
	 * minimum size.
	 */
	public Dimension getPreferredSize() {
		return preferredSize;
	}

	public Dimension getMinimumSize() {
		return preferredSize;
	}

	// reduce flicker by double buffering

	public void update(Graphics g) {

		// The buffer is recreated only when the component size changes and is reused on other
		// repaints. Overriding update without first clearing the background avoids the default
		// clear-then-paint flicker.
		if ((lastSize.width != getSize().width) || 
			(lastSize.height != getSize().height)) {

			offscreenImage = createImage(getSize().width, getSize().height);

			lastSize.setSize(getSize().width, getSize().height);
		}

		Graphics offscreenGraphics = offscreenImage.getGraphics();
		paint(offscreenGraphics);
		offscreenGraphics.dispose();
		g.drawImage(offscreenImage, 0, 0, null);
	}

	//
	// Utility methods
	//
	// // //

	// // //
	//
	// Rendering
	//
	public void paint(Graphics g) {

		int centrex=0; int centrey=0;
		int textx=0; int texty=0;
		int imx=0; int imy=0 ;

		g.setFont(font);

		// Paint background
		g.setColor(backgroundColor);
		g.fillRect(0, 0, getSize().width-1, getSize().height-1);

		// Paint border
		switch (state) {
			// Top and left edges get the lighter colour and bottom and right the darker one for a
			// raised look. Pressed swaps them so the button looks sunken, and rollover uses the
			// strongest pair.
			case STATE_NORMAL: g.setColor(highlightColor); break;
			case STATE_ROLLOVER: g.setColor(lightColor); break;
			case STATE_PRESSED: g.setColor(darkColor); break;
		}
		g.drawLine(0, 0, getSize().width-1, 0);
		g.drawLine(0, 0, 0, getSize().height-1);
		switch (state) {
			case STATE_NORMAL: g.setColor(shadowColor); break;
			case STATE_ROLLOVER: g.setColor(darkColor); break;
			case STATE_PRESSED: g.setColor(lightColor); break;
		}
		g.drawLine(getSize().width-1,0,
			getSize().width-1,getSize().height-1);
		g.drawLine(0,getSize().height-1,
			getSize().width-1,getSize().height-1);

		g.setColor(textColor);

		// Image and text side by side
		if (text!=null && image!=null) {

			int width = fontMetrics.stringWidth(text) + imageCellSize.width;
			int height = fontMetrics.getHeight() + fontMetrics.getAscent() + fontMetrics.getLeading();
			if (fontMetrics.getHeight() < imageCellSize.height) { height=imageCellSize.height; } 

			// The image-plus-text group, stringWidth plus cell width wide, is centred
			// horizontally, and the text starts just after the cell.
			imx=(getSize().width - width) / 2;
			imy=(getSize().height - height) / 2 + 1;
			textx=(getSize().width - width) / 2 + imageCellSize.width;
			// Centres a font-height box vertically, then moves down to the baseline by ascent plus
			// leading, minus one. For example, height 20, font height 15, ascent 11 and leading 1
			// give (20-15)/2+11+1-1 = 13.
			texty=(getSize().height - fontMetrics.getHeight()) / 2 +
				fontMetrics.getAscent() + fontMetrics.getLeading() - 1;

			// The source rectangle copies cell imageIndex from the strip: with cell width 16 and
			// index 2 it takes x 32..47. Passing this as observer makes imageUpdate run while the
			// image is still loading.
			g.drawImage(image, 
				imx, imy, imx+imageCellSize.width-1, imy+imageCellSize.height-1,	imageIndex * imageCellSize.width, 0, (imageIndex + 1) * imageCellSize.width - 1, imageCellSize.height - 1, this);

			g.drawString(text, textx, texty);

		} else if (text!=null) {

			textx=(getSize().width - fontMetrics.stringWidth(text)) / 2;
			texty=(getSize().height - fontMetrics.getHeight()) / 2 +
				fontMetrics.getAscent() + fontMetrics.getLeading() - 1;

			g.drawString(text, textx, texty);

		} else if (image!=null) {

			centrex=(getSize().width - imageCellSize.width) / 2;
			centrey=(getSize().height - imageCellSize.height) / 2;

			g.drawImage(image, 
				centrex, centrey, centrex + imageCellSize.width - 1,
				centrey + imageCellSize.height - 1, imageIndex * (imageCellSize.width), 0, (imageIndex + 1) * (imageCellSize.width) - 1, imageCellSize.height - 1, this);
		}
	}
	/**
	 * Returning false once ALLBITS is set tells the image producer no more updates are wanted;
	 * true keeps them coming while loading.
	 */
	public boolean imageUpdate(Image image, int infoflags, int x, int y, int width, int height) {
		// Repaint once the image is completely loaded
		if ((ALLBITS & infoflags) != 0) {
			repaint();
			return false;
		} 
		return true;
	}

  static final byte STATE_NORMAL  = 0;
  static final byte STATE_ROLLOVER= 1;
  static final byte STATE_PRESSED = 2;

  /**
   * Release goes back to rollover, not normal, since the pointer is taken to be still over the
   * button. Iterating inside synchronized on the Vector makes add and remove calls, which lock the
   * same monitor, wait until delivery ends.
   */
  public void mouseReleased(MouseEvent evt) {
		// Don't paint if disabled
    if (!enabled) { return; }
		state = STATE_ROLLOVER;
		repaint();
		// notify listeners
    if (actionListeners != null && !actionListeners.isEmpty()) {
      ActionEvent ae = new ActionEvent(this, 0, null);
			synchronized(actionListeners) {
				Enumeration e = actionListeners.elements();
				while (e.hasMoreElements()) {
					ActionListener l=(ActionListener) e.nextElement();
					l.actionPerformed(ae);
				}
			}
    }
	}
	public void mousePressed(MouseEvent e) {
		// Don't paint if disabled
    if (!enabled) { return; }
		state = STATE_PRESSED;
		repaint();
	}
	public void mouseEntered(MouseEvent e) {
		// Don't paint if disabled
    if (!enabled) { return; }
		state = STATE_ROLLOVER;
		repaint();
	}
	public void mouseExited(MouseEvent e) {
		// Don't paint if disabled
    if (!enabled) { return; }
		state = STATE_NORMAL;
		repaint();
	}
  public void onDoubleClick(java.awt.event.MouseEvent mouseEvent) {}
  public void onMouseMove(java.awt.event.MouseEvent mouseEvent) {}


  /**
   * Clicks are forwarded to each entry in mouseListeners when that vector exists.
   */
  public void mouseClicked(MouseEvent event) {
		if (mouseListeners==null) return;
		if (!mouseListeners.isEmpty()) {
			synchronized(mouseListeners) {
				Enumeration e = mouseListeners.elements();
				while (e.hasMoreElements()) {
					MouseListener l=(MouseListener) e.nextElement();
					l.mouseClicked(event);
				}
			}
		}
	}

	private byte flags;

	private Dimension lastSize;

	// Preferred size and size of one image cell
	private Dimension preferredSize;
	private Dimension imageCellSize;

	// Image to render
	private Image image=null;

	// Image offscreen buffer
	private Image offscreenImage = null;

	// Text to render
	private String text=null;

	/**
	 * Cell number in the image strip; cell n spans x from n times the cell width.
	 */
	private int imageIndex;

	// Colours
	private Color backgroundColor;
	private Color textColor;
	private Color highlightColor;
	private Color lightColor;
	private Color shadowColor;
	private Color darkColor;

	// Font
	private java.awt.Font font;
	private java.awt.FontMetrics fontMetrics;

	// Listeners
	private transient java.util.Vector actionListeners = null;
	private transient java.util.Vector mouseListeners = null;

	// Enabled/disabled
	private boolean enabled = true;

	// State
	private byte state;

}
