/*
 * Renders into an offscreen image the size of the frame, recreated on every resize, and links
 * repainting to paint through a wait and notify on the renderer. markDirty asks the component to
 * repaint and blocks until paint has drawn, and fillFrame asks for a full update that is not
 * incremental.
 */
package nn.pp.remoteconsole;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;

public class J11ByteColorRFBRenderer extends ByteColorRFBRenderer {
  private boolean frameReady;

  /**
   * Constructs a renderer that draws 256-color images
   * created by the specified component.
   *
   * @param component Component that creates the images.
   */
  public J11ByteColorRFBRenderer(Component component) {
    super(component);
  }

  public void fillFrame() throws IOException {
    client.sendFramebufferRequest(0,0,client.framebufferWidth,
                       client.framebufferHeight, false);
  }

  public void resize(Dimension size) {
    super.resize(size);

    // super.resize has already rebuilt the frame buffers; the old image and graphics are released
    // before being replaced.
    if(image!=null) image.flush();
    if(graphics!=null) graphics.dispose();
    image=component.createImage(size.width,size.height);
    graphics=image.getGraphics();
  }

  public void paint(Graphics g, boolean hiQuality, Dimension size) {
    if(image!=null)
        paintImage(g, hiQuality, size);

    synchronized(this) {
      // Wakes any thread waiting in markDirty.
      frameReady=true;
      this.notifyAll();
    }
  }

  public void markDirty() {
    synchronized(this) {
      component.repaint();
      // Because this lock is held until wait releases it, paint cannot set frameReady before the
      // wait begins. An interrupt ends the wait early and restores the interrupt flag.
      frameReady=false;
      while(!frameReady) {
        try  {
          this.wait();
        } catch(InterruptedException ie) {
          Thread.currentThread().interrupt();
          break;
        }
      }
    }
  }

  public void setHintsEnabled(boolean enabled) {
  }

    public String toString() {
        return getClass().toString();
    }
}
