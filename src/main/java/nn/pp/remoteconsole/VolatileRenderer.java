/*
 * Renders the console through a VolatileImage buffer, whose contents can be lost at any time.
 * resize recreates the buffer at the new size. markDirty flags that frameImage must be copied into
 * the buffer and requests a repaint. paint validates the buffer, then recreates or clears it as
 * needed, copies the frame when it is dirty, and draws through the base class paintImage,
 * repeating while the buffer reports lost contents. Bilinear interpolation hints are applied in
 * high-quality mode until the graphics pipeline throws ImagingOpException, after which they stay
 * off.
 */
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

public class VolatileRenderer extends ByteColorRFBRenderer {
    /**
     * Shared by all instances: it asks only for bilinear interpolation.
     */
    static RenderingHints HINTS;
    static {
        HINTS =new RenderingHints(RenderingHints.KEY_INTERPOLATION,
                                  RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    }

    /**
     * Cleared after the first ImagingOpException; nothing in this class sets it back to true.
     */
    private boolean hardwareHints = true;
    private boolean hintsEnabled = false;
    private boolean redrawPending;
    private boolean bufferDirty = false;
    private VolatileImage buffer;
    private Graphics bufferGraphics;

    public VolatileRenderer(Component component) {
        super(component);
        // let focus traversal keys (e.g. Tab) reach the console
        component.setFocusTraversalKeysEnabled(false);
    }

    /**
     * Asks for the whole framebuffer, non-incremental, so the first update covers the full screen.
     */
    public void fillFrame() throws IOException {
        client.sendFramebufferRequest(0, 0,
                                      client.framebufferWidth, client.framebufferHeight,
                                      false);
    }

    /**
     * The base class may re-render the banner at the new width; the new buffer starts empty.
     */
    public void resize(Dimension newSize) {
        super.resize(newSize);
        size = newSize;
        createBuffer(newSize);
    }

    public void setHintsEnabled(boolean enabled) {
        if (hintsEnabled != enabled) {
            hintsEnabled = enabled;
            markDirty(); // repaint
        }
    }

    /**
     * paints the image, with bilinear interpolation hints in high quality mode if enabled
     */
    public void paint(Graphics g, boolean hiQuality, Dimension size) {
        // Nothing is painted before the first resize has created the buffer.
        if (buffer == null) {
            return;
        }

        do {
            switch (buffer.validate(component.getGraphicsConfiguration())) {
            // There is no break, so an incompatible buffer is recreated and then handled like a
            // restored one, which is filled with black unless a frame copy is pending.
            case VolatileImage.IMAGE_INCOMPATIBLE:
                System.out.println("VolatileImage.IMAGE_INCOMPATIBLE");
                createBuffer(this.size);
            case VolatileImage.IMAGE_RESTORED:
                System.out.println("VolatileImage.IMAGE_RESTORED");
                if (!bufferDirty) {
                    bufferGraphics.setColor(Color.black);
                    bufferGraphics.fillRect(0, 0, this.size.width, this.size.height);
                }
            }

            if (bufferDirty) {
                bufferGraphics.drawImage(frameImage, 0, 0, null);
            }

            // Hints go on only in high-quality mode, and only while both the pipeline and the
            // caller allow them.
            if (hiQuality) {
                if (hardwareHints && hintsEnabled)
                    ((Graphics2D) g).setRenderingHints(HINTS);

                // disable hints if the graphics pipeline can't handle them
                try {
                    paintImage(g, hiQuality, size);
                } catch (ImagingOpException e) {
                    hardwareHints = false;
                    // paint again without the hints
                    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                            RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
                    paintImage(g, hiQuality, size);
                }

            } else
                paintImage(g, hiQuality, size);
        } while (buffer.contentsLost());
    }

    public void markDirty() {
        bufferDirty = true;
        component.repaint();
    }

    /**
     * Releases the old buffer and its graphics before allocating new ones at the given size.
     */
    private void createBuffer(Dimension size) {
        if (buffer != null)
            buffer.flush();
        if (bufferGraphics != null)
            bufferGraphics.dispose();

        buffer = component.createVolatileImage(size.width, size.height);
        bufferGraphics = buffer.createGraphics();
    }

    /**
     * Reports whether the buffer is accelerated and truly volatile, or "na" before one exists.
     */
    public String toString() {
        String isAccelerated;
        String isTrueVolatile;
        if (null == buffer) {
            isAccelerated = "na";
            isTrueVolatile = "na";
        } else {
            ImageCapabilities capabilities = buffer.getCapabilities();
            isAccelerated = "" + capabilities.isAccelerated();
            isTrueVolatile = "" + capabilities.isTrueVolatile();
        }
        return getClass()+"Console: TrueVolatile="+isTrueVolatile+" isAccelerated="+isAccelerated;
    }
}
