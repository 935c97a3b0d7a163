import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts ChessMIDlet in MicroEmulator's headless mode, as the phone does, and presses the default
 * device's keys on its ChessCanvas. One MIDlet serves a test class (each class runs in a JVM of
 * its own, and MicroEmulator does not start a MIDlet again after an exit).
 */
final class Phone {
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int MENU = -7;
    /**
     * Set once by start() and shared by every test in the class.
     */
    static ChessCanvas canvas;

    static ChessCanvas start() throws Exception {
        if (canvas == null) {
            // With the system class loader, the canvas has the same ChessCanvas class that the
            // cast below expects. The emulator runs on a thread of its own so start() can go on to
            // wait.
            new Thread(() -> Headless.main(new String[] {"--usesystemclassloader", "ChessMIDlet"})).start();
            // Waits until the MIDlet is current and its display already shows the canvas, so the
            // cast cannot meet another screen.
            waitFor("the canvas", () -> MIDletBridge.getCurrentMIDlet() instanceof ChessMIDlet
                    && Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof ChessCanvas);
            canvas = (ChessCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        return canvas;
    }

    /** Brings the game to the main menu with the keys a user would press. */
    static ChessCanvas mainMenu() throws Exception {
        start();
        // At most four rounds, each leaving the screen it finds. It waits for the engine before
        // reading the state, so the keys match the screen they land on.
        for (int i = 0; i < 4 && state() != 10; ++i) {
            idle();
            int state = state();
            if (state == 14)
                press(UP, UP, UP, FIRE);
            else if (state == 0 || state == 12 || state == 13)
                press(FIRE);
            else
                gameMenu(1);
        }
        return canvas;
    }

    /** Moves the main menu's cursor to its first row, the colour. */
    static void top() {
        // Eight ups reach row 0 from any of the nine rows.
        press(UP, UP, UP, UP, UP, UP, UP, UP);
    }

    /** From the main menu, moves the cursor to the row (0 colour ... 8 About) and presses fire. */
    static void choose(int row) {
        top();
        for (int i = 0; i < row; ++i)
            press(DOWN);
        press(FIRE);
    }

    /** Starts a game at level 1 from the main menu row 2 (New Game) or 4 (Two Players). */
    static ChessCanvas game(int row, boolean black) throws Exception {
        mainMenu();
        top();
        // Fire on row 0 toggles the colour, so it is pressed only when the colour differs.
        if ((Boolean) get("playAsBlack") != black)
            press(FIRE);
        // On row 1, four lefts bring the level down to 1.
        press(DOWN, LEFT, LEFT, LEFT, LEFT);
        choose(row);
        return canvas;
    }

    /** Opens the game menu and picks the row (0 Back ... 6 Exit). */
    static void gameMenu(int row) {
        // Six ups reach Back from any of the seven rows.
        press(MENU, UP, UP, UP, UP, UP, UP);
        for (int i = 0; i < row; ++i)
            press(DOWN);
        press(FIRE);
    }

    /** Plays moves written as "e2e4 e7e5" with the cursor and fire. */
    static void play(String line) {
        // Each move must be four characters. A double space gives an empty token, and substring
        // then throws.
        for (String m : line.split(" "))
            move(m.substring(0, 2), m.substring(2, 4));
    }

    static void idle() throws Exception {
        waitFor("the computer's move", () -> !canvas.engineThinking && !canvas.searchingHint);
    }

    static void press(int... keys) {
        for (int key : keys)
            canvas.keyPressed(key);
    }

    /** Picks up the piece on one square and puts it down on another, "e2", "e4". */
    static void move(String from, String to) {
        for (String square : new String[] {from, to}) {
            // Index 0 is a8, counting along each rank: e2 is 4 + 8 * 6 = 52.
            int target = square.charAt(0) - 'a' + 8 * ('8' - square.charAt(1));
            while (canvas.cursor != target) {
                // The file is matched first, then the rank. On a flipped board each key moves the
                // other way, so the direction is inverted.
                boolean right = canvas.cursor % 8 < target % 8;
                boolean down = canvas.cursor / 8 < target / 8;
                boolean flipped = (Boolean) get("boardFlipped");
                if (canvas.cursor % 8 != target % 8)
                    press(right ^ flipped ? RIGHT : LEFT);
                else
                    press(down ^ flipped ? DOWN : UP);
            }
            press(FIRE);
        }
    }

    static int state() {
        return (Integer) get("state");
    }

    /** A field of the canvas, private or static, by name. */
    static Object get(String name) {
        try {
            Field field = ChessCanvas.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(canvas);
        } catch (ReflectiveOperationException e) {
            // A wrong field name fails the test instead of returning null.
            throw new AssertionError(e);
        }
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        // Polls every 20 ms and gives up after twenty seconds.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("waited in vain for " + what);
            Thread.sleep(20);
        }
    }
}
