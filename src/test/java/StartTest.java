/*
 * Drives ChessMIDlet from its splash (state 0) to the main menu (10), the help screen (12) and
 * About (13) using Phone's key presses, and then pauses and resumes the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {
    /**
     * Reads every pixel with a scan length equal to the width; masking off the alpha byte counts
     * any pixel whose RGB is black.
     */
    private static boolean hasBlack(Image screen) {
        int[] pixels = new int[screen.getWidth() * screen.getHeight()];
        screen.getRGB(pixels, 0, screen.getWidth(), 0, 0, screen.getWidth(), screen.getHeight());
        for (int pixel : pixels) {
            if ((pixel & 0xffffff) == 0)
                return true;
        }
        return false;
    }

    @Test
    public void splashKeyShowsMainMenuThenHelpTextAndAbout() throws Exception {
        ChessCanvas canvas = Phone.start();
        assertEquals(0, Phone.state());
        Phone.press(Phone.FIRE);
        assertEquals(10, Phone.state());
        assertFalse((Boolean) Phone.get("hasSavedGame"));

        // Row 6 shows the help text, and LEFT there goes back to the menu.
        Phone.choose(6);
        assertEquals(12, Phone.state());
        Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(screen.getGraphics());
        assertTrue("the help text is drawn in black", hasBlack(screen));
        Phone.press(Phone.LEFT);
        assertEquals(10, Phone.state());

        Phone.choose(8);
        assertEquals(13, Phone.state());
        canvas.paint(screen.getGraphics());
        Phone.press(Phone.FIRE);
        assertEquals(0, Phone.state());

        // A pause ends the game loop; the resume starts one loop, not a second.
        ChessMIDlet midlet = (ChessMIDlet) MIDletBridge.getCurrentMIDlet();
        Thread loop = (Thread) Phone.get("thread");
        midlet.pauseApp();
        midlet.startApp();
        // join waits at most 2000 ms, so an old loop still running then fails the isAlive check.
        loop.join(2000);
        assertFalse(loop.isAlive());
        assertTrue(((Thread) Phone.get("thread")).isAlive());
    }
}
