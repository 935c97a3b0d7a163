/*
 * Opens ChessMIDlet's main menu, picks row 7, and waits until the emulator's current MIDlet is the
 * launcher.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class MainMenuExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        Phone.mainMenu();
        Phone.choose(7);
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }
}
