/*
 * Stand-in for the JSSE 1.0 provider class that Java 1.3 installed separately and the applet
 * compiles against. It registers under its own name with no services of its own, so that
 * SSLSocketFactory.getDefault() is served by the JDK's built-in JSSE. Not part of the applet's jar.
 */
package com.sun.net.ssl.internal.ssl;

public class Provider extends java.security.Provider {
    public Provider() {
        super("JSSE10-stand-in", "1.0", "stand-in: the JDK's own JSSE serves SSL");
    }
}
