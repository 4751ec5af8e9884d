package nn.pp.remoteconsole;

/**
 * Makes the console panel the applet shows.
 */
public class PanelFactory {
    public static ServerConsolePanelBase create() {
        return new KvmConsolePanel();
    }
}
