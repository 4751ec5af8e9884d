package nn.pp.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

/**
 * Base renderer for RFB rectangles with an optional banner line on top.
 */
public abstract class RfbRenderer implements Renderer, ActionListener {
    protected RfbClient client;

    protected Component component;
    protected Dimension size;
    protected Image image; // on display
    protected Graphics graphics;

    // banner stuff
    private final int BANNER_HEIGHT = 20;
    private PeriodicTimer bannerTimer = null;
    private Color bannerBackground = new Color(32,32,128);
    private Color bannerForeground = new Color(96,96,240);
    private Font bannerFont;
    private FontMetrics bannerMetrics;
    private String bannerText;
    private boolean fullscreenBlack = false;
    private Image bannerImage = null;
    private boolean bannerVisible = false;

    abstract void sendPixelFormat() throws IOException;
    abstract void fillFrame() throws IOException;

    abstract void drawRaw(int x, int y, int w, int h) throws IOException;
    abstract void drawHextile(int x, int y, int w, int h) throws IOException;
    abstract void drawTight(int x, int y, int w, int h) throws IOException;
    abstract void drawCachedTiles(int x, int y, int w, int h) throws IOException;
    abstract void drawCopyRect(int sx, int sy, int dx, int dy, int w, int h) throws IOException;

    abstract void reallocateTiles();
    abstract void setTileCacheEnabled(boolean enabled);
    abstract void setColorMax(int redMax, int greenMax, int blueMax);
    public abstract void markDirty();
    public abstract void setHintsEnabled(boolean enabled);
    public abstract void releaseImages();

    public RfbRenderer(Component component) {
        this.component = component;
        // apply banner settings
        bannerFont = new Font("Monospaced", Font.BOLD, BANNER_HEIGHT);
        bannerMetrics = Toolkit.getDefaultToolkit().getFontMetrics(bannerFont);
    }

    public void setClient(RfbClient client) {
        this.client = client;
    }

    public void resize(Dimension newSize) {
        size = newSize;
        // a banner that has timed out stays hidden
        if (bannerVisible) renderBanner();
    }

    public void actionPerformed(ActionEvent evt) {
        bannerVisible = false;
        markDirty();
    }

    /**
     * The old timer is stopped first so an earlier timeout can't hide the new banner. A new timer
     * starts only for a positive timeout and when renderBanner actually produced a banner.
     */
    public void setBanner(boolean fullscreenBlack, String bannerText, int timeoutMs) {
        this.fullscreenBlack = fullscreenBlack;
        this.bannerText = bannerText;

        // cut away existing timer
        if (bannerTimer != null) bannerTimer.stop();

        renderBanner();
        
        // bannerVisible was just set by renderBanner; empty or null text means no timer.
        if (timeoutMs > 0 && bannerVisible) {
            bannerTimer = new PeriodicTimer(timeoutMs,this);
            bannerTimer.start();
        }
        markDirty();
    }
    private void renderBanner() {
        // Uses size, so resize must have run first. Text is centered, e.g. 200 px of text in an
        // 800 px width starts at x=300.
        if (bannerText != null && bannerText.length() > 0) {
            bannerImage = component.createImage(size.width,BANNER_HEIGHT);
            Graphics g = bannerImage.getGraphics();
            g.setColor(bannerBackground);
            g.fillRect(0,0,size.width,BANNER_HEIGHT);
            g.setColor(bannerForeground);
            g.setFont(bannerFont);
            int text_width = bannerMetrics.stringWidth(bannerText);
            int text_height = bannerMetrics.getMaxDescent()+bannerMetrics.getMaxAscent();
            // Baseline centers the text's ascent plus descent vertically inside the 20 px strip.
            g.drawString(bannerText, (size.width-text_width)/2, BANNER_HEIGHT -(BANNER_HEIGHT -text_height)/2-bannerMetrics.getMaxDescent());
            g.dispose();
            bannerVisible = true;
        } else
            bannerVisible = false;
    }

    /**
     * paints the image (or black) scaled to the target size, with the banner on top if visible
     */
    protected void paintImage(Graphics g, boolean hiQuality, Dimension size) {

        // make scaled area smaller by banner height
        Dimension s = hiQuality?size:this.size;
        // this code assumes one vertical scaling factor.. 
        int hiq_banner_height = s.height*BANNER_HEIGHT/this.size.height;
        // hiq_banner_height scales the 20 px banner to the drawn height, e.g. 600 px image height
        // shown at 900 px gives 30 px.
        if (bannerVisible) {
            // clip after bannerheight, or image will be painted over banner
            g.setClip(0,hiq_banner_height,s.width,s.height-hiq_banner_height);

            if (fullscreenBlack) {
                g.setColor(Color.black);
                g.fillRect(0,0,s.width,s.height);
            } else
                g.drawImage(image, 0,0,
                        s.width, s.height,
                        null);
            // clip before bannerheight, image should only be painted over banner
            g.setClip(0,0,s.width,hiq_banner_height);
            // Image first, clipped below the banner, then the banner clipped to the top strip, so
            // neither paints over the other.
            g.drawImage(bannerImage, 0,0,
                        s.width, hiq_banner_height,
                        null);

        } else {
            g.setClip(0,0,s.width,s.height);
            if (fullscreenBlack) {
                g.setColor(Color.black);
                g.fillRect(0,0,s.width,s.height);
            } else
                g.drawImage(image, 0,0,
                        s.width, s.height,
                        null);
        }
    }

    public abstract void paint(Graphics g, boolean hiQuality, Dimension size);
}
