package nn.pp.remoteconsole;

/**
 * Releases what the applet leaves behind process-wide when it is destroyed: the timers' thread.
 */
public class ResourceCleaner {
    public static void cleanup() {
        PeriodicTimer.cancelAll();
    }
}
