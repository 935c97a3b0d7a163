import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class ExitTest {
    @Test
    public void exitFromMainMenuAndFromGameMenuEndsTheMidletSavingTheGame() throws Exception {
        Phone.mainMenu();
        Phone.choose(7);
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);

        Phone.game(2, false);
        Phone.move("e2", "e4");
        Phone.idle();
        Phone.gameMenu(6);
        Phone.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher);
        byte[] saved = RecordStore.openRecordStore("chess", false).getRecord(1);
        assertEquals("two plies saved", 2, saved[11]);
    }
}
