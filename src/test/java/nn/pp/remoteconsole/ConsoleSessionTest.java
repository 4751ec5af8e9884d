/*
 * Runs a whole console session in each test through ConsoleHarness. Each test builds the harness
 * with page parameters and starts it. It then blocks until expected lines show up in the server
 * and client logs, or until the console shows the expected picture. Server behaviour is steered
 * with text commands sent to the harness's server. The harness is kept in a field so tearDown can
 * close it even when a test fails partway through.
 */
package nn.pp.remoteconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.After;
import org.junit.Test;

/** Connecting, the decoder paths and the server messages of a session (issue: build, start, connect). */
public class ConsoleSessionTest {
    /**
     * JUnit makes a fresh instance for each test, so this stays null if the ConsoleHarness
     * constructor throws, and tearDown then skips the close.
     */
    private ConsoleHarness h;

    @After
    public void tearDown() {
        if (h != null) h.close();
    }

    @Test
    public void standardEncodingShowsThePicture() throws Exception {
        h = new ConsoleHarness("SelEnc=0").start();
        // SelEnc=0 must produce exactly this negotiation line on the server before the picture is
        // checked.
        h.serverLog.await("encodings 255 7 -250 0: using 7");
        h.awaitPicture(ConsoleHarness.PICTURE);
        // The client logs the renderer class it picked, and this setting must pick the byte-colour
        // one.
        assertTrue(h.clientLog.has("Console: rendering class nn.pp.remoteconsole.J14ByteColorRFBRenderer"));
    }

    @Test
    public void withoutCompressionTilesComeAsHextileAndRawOnCommand() throws Exception {
        h = new ConsoleHarness("SelEnc=1", "AdvEncIndCR=0", "AdvEncIndCD=1").start();
        h.serverLog.await("encoding 5");
        h.awaitPicture(ConsoleHarness.PICTURE);
        // The raw command switches the server's encoding from 5 to 0, and the picture must come
        // out the same after the switch.
        h.server.command("raw");
        h.serverLog.await("encoding 0");
        h.awaitPicture(ConsoleHarness.PICTURE);
    }

    @Test
    public void compressionSixUsesTheTileCacheAcrossScrolls() throws Exception {
        h = new ConsoleHarness("SelEnc=1", "AdvEncIndCR=6", "AdvEncIndCD=1").start();
        h.serverLog.await("encoding 9");
        h.awaitPicture(ConsoleHarness.PICTURE);
        // After a 32-row scroll the expected picture is the original shifted with wraparound, as
        // built by rotated. Scrolling back by -32 must restore the original.
        h.server.command("scroll 32");
        h.serverLog.await("sent scroll 32");
        h.awaitPicture(rotated(ConsoleHarness.PICTURE, 32));
        h.server.command("scroll -32");
        h.awaitPicture(ConsoleHarness.PICTURE);
    }

    @Test
    public void oneAndTwoBitRowsOfAnyWidthKeepTheirLastPixels() throws Exception {
        // The harness is not started yet, so the server's picture can be replaced before the first
        // update.
        h = new ConsoleHarness("SelEnc=1", "AdvEncIndCR=6", "AdvEncIndCD=5");
        // A 138-pixel row is 17.25 bytes at one bit per pixel and 34.5 bytes at two bits, so both
        // depths end each row partway through a byte.
        BufferedImage picture = ConsoleHarness.PICTURE.getSubimage(0, 0, 138, 480); // rows end mid-byte
        h.server.setPicture(picture);
        h.start();
        h.awaitPicture(picture, 0x000000, 0xffffff);
        // Switching to two-bit grays widens the set of colours passed to awaitPicture from two to
        // four.
        h.choose("Encoding", "Color depth", "2 bit - grays");
        h.awaitPicture(picture, 0x000000, 0x808080, 0xc0c0c0, 0xffffff);
    }

    @Test
    public void resizeGivesTheConsoleTheNewSize() throws Exception {
        h = new ConsoleHarness().start();
        h.awaitPicture(ConsoleHarness.PICTURE);
        // After a resize the server sends a full 800x608 update, and the console's preferred size
        // must follow it.
        h.server.command("resize 800 608");
        h.serverLog.await("sent update 0,0 800x608");
        assertEquals(new Dimension(800, 608), h.panel().console.getPreferredSize());
    }

    @Test
    public void serverMessagesAreHandled() throws Exception {
        h = new ConsoleHarness().start();
        h.serverLog.await("sent update");
        h.server.command("bell");
        h.server.command("cut text from the KVM");
        h.clientLog.await("text from the KVM");
        // A ping answer shows the client has read every message sent before the ping.
        h.server.command("ping 77");
        h.serverLog.await("ping answer 0");
        h.server.command("bandwidth 5000");
        h.serverLog.await("bandwidth: 5000 bytes");
        h.clientLog.await("Bandwidth measurement done.");
        h.server.command("info other title");
        // This second ping makes sure the info message that sets the title was read before the
        // title is checked.
        h.server.command("ping 78");
        h.serverLog.await("ping answer 0");
        assertEquals("other title", h.panel().rfbPanel.client.desktopTitle);
    }

    @Test
    public void closeWithAReasonLogsTheTermination() throws Exception {
        h = new ConsoleHarness().start();
        h.serverLog.await("sent update");
        // Close reason 2 must be logged by the client as exclusive access.
        h.server.command("close 2");
        h.clientLog.await("terminated: exclusive access active");
    }

    @Test
    public void aWrongAppletIdFailsAuthentication() throws Exception {
        // A wrong APPLET_ID makes both ends log the authentication failure.
        h = new ConsoleHarness("APPLET_ID=wrong").start();
        h.serverLog.await("authentication failed");
        h.clientLog.await("localhost: authentication failed");
    }

    @Test
    public void inFrameOpensItsOwnWindow() throws Exception {
        // With InFrame the console opens in its own frame. Closing that frame must end the session
        // and show the OnCloseURL page as a URL ending in /closed.html.
        h = new ConsoleHarness("InFrame=yes", "OnCloseURL=closed.html").start();
        h.awaitPicture(ConsoleHarness.PICTURE);
        assertTrue(h.applet.popupFrame.isShowing());
        assertTrue(h.applet.popupFrame.getTitle().endsWith("Remote Console - Norm"));
        h.applet.popupFrame.closeFrame();
        h.serverLog.await("closed");
        assertTrue(h.shownDocuments.get(0).toString().endsWith("/closed.html"));
    }

    /**
     * Builds the picture scrolled by dy rows: output row y takes source row (y + dy + hgt) % hgt,
     * where adding hgt keeps a dy as low as -hgt from going negative. For a 480-row picture and dy
     * = 32, row 0 takes row 32 and row 460 wraps around to row 12.
     */
    static BufferedImage rotated(BufferedImage picture, int dy) {
        int w = picture.getWidth(), hgt = picture.getHeight();
        BufferedImage r = new BufferedImage(w, hgt, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < hgt; y++) {
            for (int x = 0; x < w; x++) r.setRGB(x, y, picture.getRGB(x, (y + dy + hgt) % hgt));
        }
        return r;
    }
}
