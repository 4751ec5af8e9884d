package nn.pp.remoteconsole;

/**
 * The video settings of the KVM port as message 8 reports them (RfbClient.readPixelFormatInfo).
 * A setting's selector in a change request is its place in that message, kind being 0.
 */
public class PixelFormat {
    public int kind;
    public int flags;
    public int mode;
    public int flag;
    public int width;
    public int height;
    public int xOffset;
    public int yOffset;
    public int rowSize;
    public int colSize;
    public int pad1;
    public int pad2;
}
