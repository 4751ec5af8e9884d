package nn.pp.remoteconsole;

/**
 * The renderer's cache for one 16 x 16 tile position: a few slots of the tile's encoded bytes
 * that the server can refer to instead of sending the tile again.
 */
public class TileBuffer {
    private byte[][] slots;

    public TileBuffer(int slotCount, int slotSize) {
        slots = new byte[slotCount][slotSize];
    }

    /** stores len bytes of buffer, from bufferOffset on, into the slot at offset */
    public void copyOut(int slot, int offset, int len, byte[] buffer, int bufferOffset) {
        System.arraycopy(buffer, bufferOffset, slots[slot], offset, len);
    }

    /** loads len bytes of the slot, from offset on, into buffer at bufferOffset */
    public void copyIn(int slot, int offset, int len, byte[] buffer, int bufferOffset) {
        System.arraycopy(slots[slot], offset, buffer, bufferOffset, len);
    }
}
