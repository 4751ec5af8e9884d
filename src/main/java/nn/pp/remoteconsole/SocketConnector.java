package nn.pp.remoteconsole;

import java.io.PrintStream;
import java.net.Socket;

/**
 * Base of the SSL connectors. getInstance("JSSE14") gives a JSSE14_SSLConnector, "JSSE10" a
 * JSSE10_SSLConnector and "NS" an NS_SSLConnector.
 */
abstract class SocketConnector {
    protected PrintStream log;
    protected String errorMessage;

    /** the connected socket, or null with the reason in errorMessage */
    public abstract Socket connect(String host, int port);

    /** null when the implementation can't be loaded here */
    public static SocketConnector getInstance(String name, PrintStream log) {
        try {
            SocketConnector connector = (SocketConnector)
                    Class.forName("nn.pp.remoteconsole." + name + "_SSLConnector").newInstance();
            connector.log = log;
            return connector;
        } catch (Throwable e) {
            log.println("RFB: SSL: " + name + " not available: " + e);
            return null;
        }
    }
}
