package nn.pp.remoteconsole;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Big-endian reads from the server's stream. skipBytes and advance only count: the decoders call
 * them for bytes they have already read or that compression saved.
 */
public class InputReader {
    private InputStream in;
    long bytesRead;
    long bytesSaved;  // uncompressed bytes that arrived compressed
    long headerBytes; // decoder header bytes

    public InputReader(InputStream in) {
        this.in = in;
    }

    /** waits until n bytes can be read, without taking them (the stream supports mark) */
    public void fill(int n) throws IOException {
        in.mark(n);
        for (int i = 0; i < n; i++) {
            if (in.read() < 0) throw new EOFException();
        }
        in.reset();
    }

    public int read() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        bytesRead++;
        return b;
    }

    public void readFully(byte[] buf) throws IOException {
        readFully(buf, 0, buf.length);
    }

    public void readFully(byte[] buf, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(buf, off, len);
            if (n < 0) throw new EOFException();
            bytesRead += n;
            off += n;
            len -= n;
        }
    }

    /** one unsigned byte */
    public int readByte() throws IOException {
        return read();
    }

    /** one byte as it is on the wire */
    public byte readU8() throws IOException {
        return (byte) read();
    }

    public int readU16() throws IOException {
        return read() << 8 | read();
    }

    public int readU32() throws IOException {
        return readU16() << 16 | readU16();
    }

    /** the length of a block: u32 */
    public int readLength() throws IOException {
        return readU32();
    }

    /** u16 length and that many bytes */
    public String readString() throws IOException {
        byte[] buf = new byte[readU16()];
        readFully(buf);
        return new String(buf);
    }

    public void skipBytes(int n) {
        bytesSaved += n;
    }

    public void advance(int n) {
        headerBytes += n;
    }

    public String toString() {
        return "read " + bytesRead + " bytes (" + headerBytes + " in decoder headers, "
            + bytesSaved + " saved by compression)";
    }
}
