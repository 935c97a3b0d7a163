/*
 * Drives ChessCanvas through Phone with key presses and reads its fields back. The tests cover the
 * menus, games against the computer and between two players, promotion, mate, the game menu,
 * saving and loading, the move list's scrolling and the options screen. The computer's replies are
 * checked only for their form.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** One test for each thing the game does, driven with the phone's keys on ChessCanvas. */
public class GameTest {
    /**
     * The form moveText gives to a move without promotion, such as "e2-e4".
     */
    private static final String MOVE = "[a-h][1-8]-[a-h][1-8]";

    private static Vector history() {
        return (Vector) Phone.get("moveHistory");
    }

    @Test
    public void mainMenuTogglesColourAndKeepsLevelInOneToFive() throws Exception {
        Phone.mainMenu();
        // FIRE and then RIGHT each flip playAsBlack, so it ends where it began.
        Phone.top();
        Object black = Phone.get("playAsBlack");
        Phone.press(Phone.FIRE);
        assertNotEquals(black, Phone.get("playAsBlack"));
        Phone.press(Phone.RIGHT);
        assertEquals(black, Phone.get("playAsBlack"));

        // Five LEFT presses from any level stop on 1, and five RIGHT presses from 1 stop on 5.
        Phone.press(Phone.DOWN, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.LEFT);
        assertEquals(1, Phone.get("level"));
        Phone.press(Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT);
        assertEquals(5, Phone.get("level"));
    }

    @Test
    public void gameAsWhiteRefusesAnIllegalMoveAndGetsTheComputersReply() throws Exception {
        ChessCanvas canvas = Phone.game(2, false);
        int[] start = canvas.board.clone();
        // d2-d5 is not a pawn move, so the board stays the same, no piece is held and no line is
        // written.
        Phone.move("d2", "d5");
        assertArrayEquals(start, canvas.board);
        assertEquals(0, canvas.heldPiece);
        assertEquals(0, history().size());

        // Lets time pass before White's move, so whiteTime can be checked above zero at the end.
        Thread.sleep(350);
        Phone.move("e2", "e4");
        Phone.idle();
        // Square 36 is e4 and square 52 is e2.
        assertEquals(1, canvas.board[36]);
        assertEquals(0, canvas.board[52]);
        assertTrue(history().elementAt(0).toString().matches("1\\.e2-e4 " + MOVE));
        assertTrue((Long) Phone.get("whiteTime") > 0);
    }

    @Test
    public void gameAsBlackTheComputerOpens() throws Exception {
        ChessCanvas canvas = Phone.game(2, true);
        Phone.idle();
        // The computer, playing White, writes the first line, and the board is shown flipped for
        // the human's Black.
        assertTrue(history().elementAt(0).toString().matches("1\\." + MOVE));
        assertEquals(true, Phone.get("boardFlipped"));
        assertEquals(3, Phone.state());
    }

    @Test
    public void twoPlayersSwapSideAndViewAfterEachMove() throws Exception {
        Phone.game(4, false);
        Phone.move("e2", "e4");
        // After each move, playerBlack and boardFlipped both follow the side to move.
        assertEquals(true, Phone.get("playerBlack"));
        assertEquals(true, Phone.get("boardFlipped"));
        Phone.move("e7", "e5");
        assertEquals(false, Phone.get("playerBlack"));
        assertEquals(false, Phone.get("boardFlipped"));
        assertEquals("1.e2-e4 e7-e5", history().elementAt(0));
    }

    @Test
    public void promotionTakesThePieceChosenOnItsScreen() throws Exception {
        ChessCanvas canvas = Phone.game(4, false);
        Phone.play("h2h4 g7g5 h4g5 h7h6 g5h6 f8g7 h6g7 g8f6 g7h8");
        assertEquals(4, Phone.state());
        Phone.press(Phone.RIGHT, Phone.FIRE);
        assertEquals(3, canvas.board[7]);
        assertEquals("5.g7-h8B", history().elementAt(4));
        assertEquals(11, Phone.state());
    }

    @Test
    public void mateShowsTheWinnerAndTheNextGameStartsClean() throws Exception {
        ChessCanvas canvas = Phone.game(4, false);
        Phone.play("f2f3 e7e5 g2g4 d8h4");
        // Fool's mate: gameResult 1 is Black's win, and heldPiece is left at 6.
        assertEquals(8, Phone.state());
        assertEquals(1, Phone.get("gameResult"));
        assertEquals(6, canvas.heldPiece);

        // A new game clears gameResult and heldPiece, and moves are accepted again.
        Phone.game(4, false);
        assertEquals(0, Phone.get("gameResult"));
        assertEquals(0, canvas.heldPiece);
        Phone.move("e2", "e4");
        assertEquals(1, canvas.board[36]);
    }

    @Test
    public void gameMenuUndoHintRotateAndBack() throws Exception {
        ChessCanvas canvas = Phone.game(2, false);
        Phone.move("e2", "e4");
        Phone.idle();
        Phone.gameMenu(2);
        assertEquals("1.e2-e4", history().elementAt(0));
        Phone.move("d7", "d5");
        Phone.idle();
        assertEquals("1.e2-e4 d7-d5", history().elementAt(0));

        // Entry 3 asks for a hint: after the search, engineText holds a move, and FIRE returns to
        // state 3.
        Phone.gameMenu(3);
        assertEquals(9, Phone.state());
        Phone.idle();
        assertTrue(canvas.engineText.matches(MOVE));
        Phone.press(Phone.FIRE);
        assertEquals(3, Phone.state());

        // Entry 5 flips the view, and entry 0 goes back to state 3.
        Phone.gameMenu(5);
        assertEquals(true, Phone.get("boardFlipped"));
        Phone.gameMenu(0);
        assertEquals(3, Phone.state());
    }

    @Test
    public void savedGameRestoresBoardListClocksAndTurn() throws Exception {
        ChessCanvas canvas = Phone.game(2, false);
        Thread.sleep(350);
        Phone.move("e2", "e4");
        Phone.idle();
        long white = (Long) Phone.get("whiteTime");
        // Entry 4 saves the game; main menu choice 3 loads it, bringing back the board, the first
        // line, White's clock no lower than before, and the turn.
        Phone.gameMenu(4);
        int[] board = canvas.board.clone();
        Object line = history().elementAt(0);
        Phone.mainMenu();
        assertEquals(true, Phone.get("hasSavedGame"));
        Phone.choose(3);
        assertArrayEquals(board, canvas.board);
        assertEquals(line, history().elementAt(0));
        assertTrue((Long) Phone.get("whiteTime") >= white);
        assertEquals(false, Phone.get("playerBlack"));
        assertEquals(3, Phone.state());

        // Saved while the computer thinks on its opening move: the human's Black stays at the bottom.
        Phone.game(2, true);
        // Byte 1040 of the saved record reads 1 here; after loading, the human is Black and the
        // view is flipped.
        Phone.gameMenu(4);
        assertEquals(1, RecordStore.openRecordStore("chess", false).getRecord(1)[1040]);
        Phone.mainMenu();
        Phone.choose(3);
        assertEquals(true, Phone.get("playerBlack"));
        assertEquals(true, Phone.get("boardFlipped"));
    }

    @Test
    public void moveListScrollsWithThreeAndNine() throws Exception {
        Phone.game(4, false);
        Phone.play("a2a3 a7a6 b2b3 b7b6 c2c3 c7c6 d2d3 d7d6 e2e3 e7e6 f2f3 f7f6");
        // Twelve plies make six lines, more than fit on screen, and the list starts scrolled to
        // the last page.
        int last = history().size() - (Integer) Phone.get("historyLines");
        assertTrue(last > 0);
        assertEquals(last, Phone.get("historyScroll"));
        // One press more than needed shows that '3' stops at 0 and '9' stops at last.
        for (int i = 0; i <= last; ++i)
            Phone.press('3');
        assertEquals(0, Phone.get("historyScroll"));
        for (int i = 0; i <= last; ++i)
            Phone.press('9');
        assertEquals(last, Phone.get("historyScroll"));
    }

    @Test
    public void vibroalarmTogglesAndTheComputerStillMoves() throws Exception {
        Phone.mainMenu();
        // Choice 5 opens state 14; the key presses set optionFlags to 1, LEFT clears it, RIGHT
        // sets it again, and UP, FIRE leaves in state 10.
        Phone.choose(5);
        assertEquals(14, Phone.state());
        Phone.press(Phone.UP, Phone.UP, Phone.UP, Phone.DOWN, Phone.FIRE);
        assertEquals(1, Phone.get("optionFlags"));
        Phone.press(Phone.LEFT);
        assertEquals(0, Phone.get("optionFlags"));
        Phone.press(Phone.RIGHT);
        assertEquals(1, Phone.get("optionFlags"));
        Phone.press(Phone.UP, Phone.FIRE);
        assertEquals(10, Phone.state());

        // With the option on, the computer still answers e2-e4.
        Phone.game(2, false);
        Phone.move("e2", "e4");
        Phone.idle();
        assertTrue(history().elementAt(0).toString().matches("1\\.e2-e4 " + MOVE));
    }
}
