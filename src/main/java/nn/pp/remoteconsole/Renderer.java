package nn.pp.remoteconsole;

import java.awt.Dimension;
import java.awt.Graphics;

/**
 * What the console component calls on the renderer of the session it shows.
 */
public interface Renderer {
    /** paints the picture; scaled to size when scaled is set */
    public void paint(Graphics g, boolean scaled, Dimension size);
    public void resize(Dimension size);
    /** smooth scaling (the readability filter) */
    public void setHintsEnabled(boolean enabled);
    public void markDirty();
}
