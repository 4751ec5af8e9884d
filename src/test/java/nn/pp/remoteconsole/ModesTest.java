/*
 * Switches the console between normal, Remote Desktop and Host Acceleration modes, through menu
 * choices, server commands and a connect flag. Each test checks the mode requests the server logs
 * and the picture shown. The Remote Desktop tests share rdp, which connects with the RDP
 * parameters, and awaitRdpScreen, which waits for the client's RDP log line and a screen colour.
 * The Host Acceleration tests open a second listener on the harness's server and pass its port and
 * id as parameters before start.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Remote Desktop and Host Acceleration modes (issue: modes). */
public class ModesTest {
    private ConsoleHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    private ConsoleHarness rdp() throws Exception {
        // Stores the harness in h as well as returning it, so tearDown closes it.
        return h = ConsoleHarness.connected("RDP_ENABLED=yes", "RDP_KVM_ENABLED=yes", "SSLPORT=1", "RDP_PORT=3389",
                                            "RDP_USER=admin");
    }

    private void awaitRdpScreen() throws InterruptedException {
        // The client logs the RDP target instead of connecting, and the screen turns a fixed
        // colour some time later. The loop polls pixel 5,5 for up to 5 seconds.
        h.clientLog.await("RDP: would connect to localhost:3389 as admin");
        long end = System.currentTimeMillis() + 5000;
        while (h.screen().getRGB(5, 5) != 0xff004080 && System.currentTimeMillis() < end) Thread.sleep(50);
        assertEquals(0xff004080, h.screen().getRGB(5, 5));
    }

    @Test
    public void remoteDesktopModeComesAndGoesThroughTheKvm() throws Exception {
        rdp();
        h.choose("Remote Console Mode", "Remote Desktop Mode");
        h.serverLog.await("mode request enter RDP");
        h.clientLog.await("Entered RDP Mode");
        awaitRdpScreen();
        h.choose("Remote Console Mode", "Normal Mode");
        h.serverLog.await("mode request leave RDP");
        h.clientLog.await("Left RDP Mode");
        h.awaitPicture(ConsoleHarness.PICTURE);
    }

    @Test
    public void pageAndServerCommandsDriveRemoteDesktop() throws Exception {
        rdp();
        // rdp_username changes the user in the panel's options, and rdp_enabled no disables the
        // Remote Desktop menu item. The ping answer shows both commands were read before the
        // asserts.
        h.server.command("command rdp_username bob");
        h.server.command("command rdp_enabled no");
        h.serverLog.await("sent command rdp_enabled");
        h.server.command("ping 1");
        h.serverLog.await("ping answer");
        assertEquals("bob", h.panel().rfbPanel.options.rdpUser);
        assertFalse(h.menuItem("Remote Console Mode", "Remote Desktop Mode").isEnabled());
        // Set back so the RDP log line names admin again. After setFocusEnabled the RDP screen
        // must appear without any menu choice.
        h.panel().rfbPanel.options.rdpUser = "admin";
        h.applet.setFocusEnabled(true);
        awaitRdpScreen();
        // rdp_exit from the server makes the client ask to leave RDP and show the KVM picture
        // again.
        h.server.command("command rdp_exit yes");
        h.serverLog.await("mode request leave RDP");
        h.awaitPicture(ConsoleHarness.PICTURE);
    }

    @Test
    public void hostAccelerationShowsTheHostSessionAndReturns() throws Exception {
        h = new ConsoleHarness();
        // listenHost returns the port it listens on. That port and the matching SRV_ID are set
        // before start, so the client has them when it connects.
        int hostPort = h.server.listenHost(0, "hostsecret", ConsoleHarness.HOST_PICTURE);
        h.set("SRV_ID=hostsecret", "SRV_PORT=" + hostPort);
        h.start();
        h.awaitPicture(ConsoleHarness.PICTURE);
        h.choose("Remote Console Mode", "Host Acceleration Mode");
        h.serverLog.await("mode request enter host direct");
        h.serverLog.await("host#1: authenticated");
        h.awaitPicture(ConsoleHarness.HOST_PICTURE);
        // The panel holds a HostSession only while the mode lasts. It is null again after leaving,
        // and keys then reach the KVM once more.
        assertTrue(h.panel().hostSession instanceof HostSession);
        h.choose("Remote Console Mode", "Normal Mode");
        h.serverLog.await("mode request leave host direct");
        h.awaitPicture(ConsoleHarness.PICTURE);
        assertEquals(null, h.panel().hostSession);
        KeyboardTest.type(h.panel().console, java.awt.event.KeyEvent.VK_A, 'a');
        h.serverLog.await("kvm#1: key press 29");
    }

    @Test
    public void hostDirectFlagEntersTheModeAtConnect() throws Exception {
        h = new ConsoleHarness();
        int hostPort = h.server.listenHost(0, "hostsecret", ConsoleHarness.HOST_PICTURE);
        // With the host-direct flag set on the server, the client enters Host Acceleration at
        // connect, without a menu choice.
        h.server.setHostDirect(true);
        h.set("SRV_ID=hostsecret", "SRV_PORT=" + hostPort);
        h.start();
        h.serverLog.await("mode request enter host direct");
        h.awaitPicture(ConsoleHarness.HOST_PICTURE);
    }
}
