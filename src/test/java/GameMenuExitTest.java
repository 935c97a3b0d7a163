/*
 * Checks that the game menu's exit entry ends the MIDlet, making the emulator's launcher current,
 * and that the game is left saved in the "chess" record store with its two plies.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class GameMenuExitTest {
    @Test
    public void exitFromTheGameMenuSavesTheGameAndEndsTheMidlet() throws Exception {
        Phone.game(2, false);
        Phone.move("e2", "e4");
        Phone.idle();
        Phone.gameMenu(6);
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        byte[] saved = RecordStore.openRecordStore("chess", false).getRecord(1);
        assertEquals("two plies saved", 2, saved[11]);
    }
}
