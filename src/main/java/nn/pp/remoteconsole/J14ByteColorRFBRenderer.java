package nn.pp.remoteconsole;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.ImageCapabilities;
import java.awt.RenderingHints;
import java.awt.image.ImagingOpException;
import java.awt.image.VolatileImage;
import java.io.IOException;

/**
 * J14ByteColorRFBRenderer is a Java 1.4 specific version of
 * ByteColorRFBRenderer.
 */
public class J14ByteColorRFBRenderer extends ByteColorRFBRenderer {

    
    /**
     * Shared by all renderers; applied only when smooth scaling is on and the hints have not
     * failed before.
     */
    static RenderingHints interpolationHints = new RenderingHints(
             RenderingHints.KEY_INTERPOLATION,
             RenderingHints.VALUE_INTERPOLATION_BILINEAR);

    /*
     * The framebuffer is held in a <code>VolatileImage</code>
     * which allows 2D hardware acceleration, if possible
     */
    private VolatileImage volatileImage;
    private boolean imageLost;
    /**
     * Cleared for good after the first ImagingOpException, so later paints never set the
     * interpolation hints again.
     */
    private boolean hintsUsable = true;
    private boolean smoothScaling = false;

    /**
     ***********************************
     * Constructor
     */
    public J14ByteColorRFBRenderer(Component comp) {
        super(comp);

        /* allow setting of tab key */
        comp.setFocusTraversalKeysEnabled(false);
    }

    /**
     ***********************************
     * Re-render remote framebuffer on local AWT component
     */
    public void fillFrame() throws IOException {
        markDirty();
    }

    /**
     ***********************************
     * Resizes the framebuffer.
     */
    public void resize(Dimension newsize) {
        // The new size is stored before the buffer is rebuilt so the recovery paths in paint()
        // recreate and clear at the current dimensions.
        super.resize(newsize);
        size = newsize;
        recreateBuffer(newsize);
    }

    /*
     * switches smooth scaling and repaints
     */
    public void setHintsEnabled(boolean smooth) {
        // Repaints only when the setting actually changes.
        if (smoothScaling != smooth) {
            smoothScaling = smooth;
            markDirty();
        }
    }

    public void paint(Graphics g, boolean smooth, Dimension destSize)
    {
        // Nothing to draw until the first resize() has created the buffer; image and volatileImage
        // are always assigned together.
        if (image == null) return;

        // The surface can be lost while drawing, so validation and drawing repeat until the
        // contents survive a full pass.
        do {
            switch (volatileImage.validate(component.getGraphicsConfiguration())) {

            case VolatileImage.IMAGE_INCOMPATIBLE:
            {
                System.out.println("VolatileImage.IMAGE_INCOMPATIBLE");
                // Falls through so that the new surface is also cleared and refilled like a
                // restored one.
                recreateBuffer(size);
                /* no break */
            }

            case VolatileImage.IMAGE_RESTORED:

            {
                System.out.println("VolatileImage.IMAGE_RESTORED");
                /* Contents need to be restored */
                graphics.dispose();
                graphics = volatileImage.createGraphics();
                /* fill the image blank and request a full update */
                graphics.setColor(Color.black);
                graphics.fillRect(0, 0, size.width, size.height);
                // On failure the buffer stays black until the client sends further updates.
                try {
                    client.sendFramebufferRequest(0, 0, client.framebufferWidth, client.framebufferHeight, false);
                } catch (IOException e){
                    /*ignore */
                }
                /* no break */
            }

            case VolatileImage.IMAGE_OK:
            default:
            }

            if (smooth) {
                if (smoothScaling && hintsUsable) {
                    ((Graphics2D) g).setRenderingHints(interpolationHints);
                }

                // If drawing with the hints fails, this pass and all later paints draw without
                // them.
                try {
                    this.paintImage(g, smooth, destSize);
                } catch (ImagingOpException e) {
                    // stop using the rendering hints
                    hintsUsable = false;
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    this.paintImage(g, smooth, destSize);
                }
            }
            else
            {
                paintImage(g, smooth, destSize);
            }
        } while (volatileImage.contentsLost());

    }


    /**
     * repaints the component
     */
    public void markDirty() {
        component.repaint();
    }

    /**
     * recreates the image representing the framebuffer
     *
     * @param size  the size of the new framebuffer
     */
    private void recreateBuffer(Dimension size)
    {
        // release the last buffer image
        if (image != null) {
            image.flush();
        }
        if (graphics != null) {
            graphics.dispose();
        }
        // The old buffer has been flushed and its graphics disposed before this.
        image = volatileImage = component.createVolatileImage(
                                size.width, size.height);

        this.graphics = volatileImage.createGraphics();
    }

    public String toString() {
       String strTrueVolatile = null;
       String strAcceleration = null;

       // Reports "na" before the first resize has created a buffer.
       if (null == volatileImage) {
          strTrueVolatile = "na";
          strAcceleration = "na";
       } else {
          ImageCapabilities caps = volatileImage.getCapabilities();
          strAcceleration = caps.isAccelerated()+"";
          strTrueVolatile   = caps.isTrueVolatile()+"";
       }

       return this.getClass().toString()+ "Console: "+"TrueVolatile="+
              strTrueVolatile+" "+
              "isAccelerated="+strAcceleration;
   }
}
