/*
 * Tests ChessEngine only through its public methods. Games are replayed from the start position
 * with move, and the board is read back with copyBoard. The tests cover refused moves, castling,
 * en passant, promotion, each getResult code, undo and saved state, and the computer's search on a
 * mate in one.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class ChessEngineTest {
    private final ChessEngine engine = new ChessEngine();

    /**
     * Uses the engine's numbering, where row 0 is rank 8: "e2" gives 4 + 8 * ('8' - '2') = 52.
     */
    private static int square(String name) {
        return name.charAt(0) - 'a' + 8 * ('8' - name.charAt(1));
    }

    /** Plays moves written as "e2e4 e7e5 b7a8q" from the start position; each must be legal. */
    private void play(String line) {
        engine.newGame(1);
        // A move with no fifth letter reads a space, which indexOf turns into -1, so the promotion
        // is 0; "q" gives 3 + 1 = 4, the queen.
        for (String m : line.split(" "))
            assertEquals(m, 1, engine.move(square(m.substring(0, 2)), square(m.substring(2, 4)), "nbrq".indexOf((m + " ").charAt(4)) + 1));
    }

    private int at(String name) {
        int[] board = new int[64];
        engine.copyBoard(board);
        return board[square(name)];
    }

    @Test
    public void illegalMovesAreRefusedAndChangeNothing() {
        play("e2e4 e7e5 g1f3 b8c6 f1b5 d7d6 a2a3");
        // Once d7 is empty, the bishop on b5 sees e8 through c6, so the knight may not leave.
        assertEquals("pinned knight", 0, engine.move(square("c6"), square("d4"), 0));
        assertEquals("a rook does not move diagonally", 0, engine.move(square("a8"), square("b7"), 0));
        assertEquals("not the side to move", 0, engine.move(square("a3"), square("a4"), 0));
        assertEquals(-2, at("c6"));
        assertEquals("a2-a3", engine.lastMove());

        // Bc5 reaches e3 over the empty d4.
        play("e2e4 e7e5 e1e2 f8c5");
        assertEquals("king into check", 0, engine.move(square("e2"), square("e3"), 0));

        // Ba6 reaches f1 once e2 has moved, so the king would cross an attacked square; e6-e5 only
        // passes the move back to White.
        play("e2e4 b7b6 g2g3 c8a6 g1f3 e7e6 f1g2 e6e5");
        assertEquals("castling through check", 0, engine.move(square("e1"), square("g1"), 0));
        assertEquals(6, at("e1"));

        // Ke2 clears both White rights through rightsKept(60) = 12, and going back to e1 does not
        // give them back.
        play("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 e1e2 g8f6 e2e1 f6g8");
        assertEquals("castling after the king moved", 0, engine.move(square("e1"), square("g1"), 0));
    }

    @Test
    public void castlingEnPassantAndPromotion() {
        play("e2e4 e7e5 g1f3 b8c6 f1c4 f8c5 e1g1");
        assertEquals(6, at("g1"));
        assertEquals(4, at("f1"));
        assertEquals("e1-g1", engine.lastMove());

        // d7-d5 sets epSquare to d6, so e5xd6 removes the pawn on d5; undo puts it back there.
        play("e2e4 a7a6 e4e5 d7d5 e5d6");
        assertEquals(0, at("d5"));
        assertEquals(1, at("d6"));
        assertTrue(engine.undo());
        assertEquals(-1, at("d5"));
        assertEquals(1, at("e5"));
        assertEquals(0, at("d6"));

        play("h2h4 g7g5 h4g5 h7h6 g5h6 f8g7 h6g7 g8f6");
        // Code 2 means the move was not played, so the pawn stays on g7 until a piece is given.
        assertEquals(2, engine.move(square("g7"), square("h8"), 0));
        assertEquals(1, at("g7"));
        assertEquals(1, engine.move(square("g7"), square("h8"), 4));
        assertEquals(5, at("h8"));
        assertEquals("g7-h8Q", engine.lastMove());
    }

    @Test
    public void resultsOfMateStalemateRepetitionAndBareKings() {
        // Before Qh4 the game goes on; after it White is mated, and code 1 means Black won.
        play("f2f3 e7e5 g2g4");
        assertEquals(0, engine.getResult());
        play("f2f3 e7e5 g2g4 d8h4");
        assertEquals(1, engine.getResult());
        play("e2e3 a7a5 d1h5 a8a6 h5a5 h7h5 h2h4 a6h6 a5c7 f7f6 c7d7 e8f7 d7b7 d8d3 b7b8 d3h7 b8c8 f7g6 c8e6");
        assertEquals(3, engine.getResult());
        // The position after ply 7 has occurred only twice so far; the next Ng8 brings back the
        // start position, keys[0], for a third time.
        play("g1f3 g8f6 f3g1 f6g8 g1f3 g8f6 f3g1");
        assertEquals(0, engine.getResult());
        engine.move(square("f6"), square("g8"), 0);
        assertEquals(4, engine.getResult());
        // A line of trades that leaves only the kings and at most one minor piece, which getResult
        // reports as 6.
        play("c2c4 f7f5 d2d4 h7h5 d1d3 g7g5 d3f5 b8c6 f5d7 c8d7 c1g5 c6d4 g5e7 d8e7 a2a4 e7e2 f1e2 d4e2 "
                + "g1e2 d7a4 a1a4 a8c8 a4a7 f8c5 a7b7 c5f2 e1f2 h8h6 b7c7 c8c7 b2b4 c7c4 e2g3 c4b4 g3h5 b4b1 "
                + "h1b1 h6h5 b1b6 h5h2 f2g1 h2g2 g1g2 e8e7 b6g6 e7f8 g6g8 f8g8");
        assertEquals(6, engine.getResult());
    }

    @Test
    public void undoAndSavedStateRestoreTheGame() {
        int[] start = new int[64];
        engine.newGame(1);
        engine.copyBoard(start);
        assertFalse(engine.undo());

        play("e2e4 d7d5 e4d5 g8f6 f1b5 c7c6 d5c6 d8d2 b1d2 a7a6 c6b7 c8d7 b7a8q e7e6 g1f3 f8c5 e1g1 e8g8");
        int[] state = engine.getState();
        ChessEngine loaded = new ChessEngine();
        Vector history = new Vector();
        history.addElement("old");
        loaded.newGame(0);
        loaded.loadState(state, history);
        int[] board = new int[64];
        int[] board2 = new int[64];
        engine.copyBoard(board);
        loaded.copyBoard(board2);
        assertArrayEquals(board, board2);
        assertEquals(0, state[1]);
        assertEquals(9, history.size());
        assertEquals("1.e2-e4 d7-d5", history.elementAt(0));
        assertEquals("7.b7-a8Q e7-e6", history.elementAt(6));
        assertEquals("9.e1-g1 e8-g8", history.elementAt(8));
        assertEquals(1, loaded.getState()[0]);

        while (engine.undo())
            ;
        engine.copyBoard(board);
        assertArrayEquals(start, board);
        assertEquals("", engine.lastMove());
    }

    @Test
    public void computerTakesMateInOneAndHintPlaysNothing() {
        play("e2e4 e7e5 f1c4 b8c6 d1h5 g8f6");
        // At level 1 the search scores Qxf7 as mate, because Black is in check at depth 0 and has
        // no legal move; findHint leaves the board untouched.
        assertEquals("h5-f7", engine.findHint());
        assertEquals(1, at("e4"));
        assertEquals(0, engine.getResult());
        assertEquals("h5-f7", engine.computeMove());
        assertEquals(2, engine.getResult());
    }
}
