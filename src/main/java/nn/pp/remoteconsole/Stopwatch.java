package nn.pp.remoteconsole;

/**
 * Measures milliseconds since it was made or last reset.
 */
public class Stopwatch {
    private long start = System.currentTimeMillis();

    public long elapsed() {
        return System.currentTimeMillis() - start;
    }

    public void reset() {
        start = System.currentTimeMillis();
    }
}
