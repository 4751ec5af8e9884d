package nn.pp.remoteconsole;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream to the server; it passes arrays on whole and counts what it wrote.
 */
public class OutputWriter extends FilterOutputStream {
    long bytesWritten;

    public OutputWriter(OutputStream out) {
        super(out);
    }

    public void write(int b) throws IOException {
        out.write(b);
        bytesWritten++;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        bytesWritten += len;
    }

    public String toString() {
        return "wrote " + bytesWritten + " bytes";
    }
}
