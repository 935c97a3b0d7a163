import java.util.Vector;

/**
 * The rules and the computer player. A square is file + 8 * row, row 0 being rank 8, so a8 = 0
 * and h1 = 63. White pieces are positive and Black negative: 1 pawn, 2 knight, 3 bishop, 4 rook,
 * 5 queen, 6 king. A move is packed as from | to << 6 | promotion << 12, promotion 1..4 giving
 * knight..queen.
 */
final class ChessEngine {
    /**
     * Game plies and search plies share the per-ply arrays, so the game's ply count plus the
     * search depth must stay below this.
     */
    private static final int MAX_PLIES = 1024;
    /**
     * Mate scores lie near plus or minus MATE, inside the root window of MATE + 1 either way.
     */
    private static final int MATE = 100000;
    /**
     * Indexed by piece type: 0 for an empty square, and 0 for the king so it adds nothing to the
     * material score.
     */
    private static final int[] VALUE = {0, 100, 300, 300, 500, 900, 0};
    // Steps as file and row offsets: 0..3 rook, 4..7 bishop, 0..7 king and queen, 8..15 knight.
    private static final int[] DX = {1, -1, 0, 0, 1, 1, -1, -1, 1, 2, 2, 1, -1, -2, -2, -1};
    private static final int[] DY = {0, 0, 1, -1, 1, -1, 1, -1, 2, 1, -1, -2, -2, -1, 1, 2};
    /**
     * Black's back rank from a8 to h8. newGame writes its negation on row 7 for White, so the
     * kings start on squares 4 and 60.
     */
    private static final int[] START = {-4, -2, -3, -5, -6, -3, -2, -4};
    private int[] board = new int[64];
    /**
     * Index 0 is White and 1 is Black. make and unmake keep it current, so attacked never has to
     * search for the king.
     */
    private int[] kingSquare = new int[2];
    private int side;
    // Bits: 1 White short, 2 White long, 4 Black short, 8 Black long castling.
    private int castling;
    /**
     * The square a two-square pawn push just passed over, otherwise -1. e2-e4 (52 to 36) gives 44.
     */
    private int epSquare;
    /**
     * Plies since the last pawn move or capture; 100 triggers the fifty-move rule.
     */
    private int halfMoves;
    private int level;
    private int ply;
    // Per ply: the move, what it took and the rights before it, and the position key after it.
    private int[] moves = new int[MAX_PLIES];
    private int[] captured = new int[MAX_PLIES];
    private int[] oldCastling = new int[MAX_PLIES];
    private int[] oldEpSquare = new int[MAX_PLIES];
    private int[] oldHalfMoves = new int[MAX_PLIES];
    /**
     * keys[n] is the key after n plies. Only play writes it, so positions reached in the search
     * never enter the repetition count.
     */
    private long[] keys = new long[MAX_PLIES + 1];
    /**
     * One move list per search height, so the level must stay below 8. move, hasLegalMove and the
     * search root all use row 0.
     */
    private int[][] lists = new int[8][256];
    private int bestMove;

    public final void newGame(int level) {
        this.level = level;
        for (int i = 0; i < 8; ++i) {
            this.board[i] = START[i];
            this.board[8 + i] = -1;
            this.board[48 + i] = 1;
            this.board[56 + i] = -START[i];
            // Rows 2 to 5 are cleared so nothing from a previous game remains.
            for (int row = 2; row < 6; ++row)
                this.board[i + 8 * row] = 0;
        }

        this.kingSquare[0] = 60;
        this.kingSquare[1] = 4;
        this.side = 0;
        this.castling = 15;
        this.epSquare = -1;
        this.halfMoves = 0;
        this.ply = 0;
        // The start position counts toward threefold repetition.
        this.keys[0] = this.key();
    }

    public final void copyBoard(int[] target) {
        System.arraycopy(this.board, 0, target, 0, 64);
    }

    /**
     * Returns 1 when the move is played, 2 when it is a legal pawn move to the last rank given
     * without a promotion piece, and 0 when it is illegal.
     */
    public final int move(int from, int to, int promotion) {
        int[] list = this.lists[0];
        int count = this.generate(list);

        for (int i = 0; i < count; ++i) {
            int m = list[i];
            // Each promotion piece is a separate move with the same from and to.
            if ((m & 63) == from && (m >> 6 & 63) == to && this.isLegal(m)) {
                if (m >> 12 == 0) {
                    this.play(m);
                    return 1;
                }

                // Returns 2 as soon as one promotion move is legal, before any piece is chosen.
                if (promotion == 0)
                    return 2;

                if (m >> 12 == promotion) {
                    this.play(m);
                    return 1;
                }
            }
        }

        // Also the answer for a promotion code outside 1..4.
        return 0;
    }

    public final String lastMove() {
        if (this.ply == 0)
            return "";

        return moveText(this.moves[this.ply - 1]);
    }

    /**
     * 0 the game goes on, 1 Black won, 2 White won, 3 stalemate, 4 threefold repetition, 5 the
     * fifty-move rule, 6 too little material to mate.
     */
    public final int getResult() {
        // Mate and stalemate are tested first, so a mate given on the hundredth half move still
        // wins.
        if (!this.hasLegalMove()) {
            if (this.inCheck())
                return this.side == 0 ? 1 : 2;

            return 3;
        }

        if (this.halfMoves >= 100)
            return 5;

        int repeats = 0;
        // Only positions since the last pawn move or capture can recur, and only every second ply
        // has the same side to move. The current position counts itself, so 3 means two earlier
        // occurrences.
        for (int i = this.ply; i >= 0 && i >= this.ply - this.halfMoves; i -= 2) {
            if (this.keys[i] == this.keys[this.ply])
                ++repeats;
        }

        if (repeats >= 3)
            return 4;

        // Any pawn, rook or queen leaves mate possible. Otherwise kings with at most one knight or
        // bishop in total is a draw, while two minor pieces, even on opposite sides, play on.
        int minors = 0;
        for (int square = 0; square < 64; ++square) {
            int type = Math.abs(this.board[square]);
            if (type == 1 || type == 4 || type == 5)
                return 0;

            if (type == 2 || type == 3)
                ++minors;
        }

        return minors <= 1 ? 6 : 0;
    }

    public final String computeMove() {
        String text = this.findHint();
        // bestMove stays 0 when no move was chosen. 0 is never a real move, since its from and to
        // would be equal.
        if (this.bestMove != 0)
            this.play(this.bestMove);

        return text;
    }

    public final String findHint() {
        this.bestMove = 0;
        // At level 0 the root never sets bestMove: out of check it returns the evaluation, and in
        // check it returns at the first legal move.
        this.search(this.level, -MATE - 1, MATE + 1, 0);
        return this.bestMove == 0 ? "" : moveText(this.bestMove);
    }

    public final boolean undo() {
        if (this.ply == 0)
            return false;

        this.unmake();
        return true;
    }

    /**
     * state[0] the level, state[1] the side to move (1 Black), state[2] the number of plies kept,
     * then the plies from the start position. A game longer than 257 plies keeps its first 256 or
     * 257, whichever leaves the same side to move.
     */
    public final int[] getState() {
        int[] state = new int[260];
        // A 300-ply game keeps 256 plies and a 301-ply game 257, so the side to move after replay
        // matches state[1].
        int count = this.ply <= 257 ? this.ply : 256 + (this.ply & 1);
        state[0] = this.level;
        state[1] = this.side;
        state[2] = count;
        System.arraycopy(this.moves, 0, state, 3, count);
        return state;
    }

    /**
     * Replays the saved plies from the start position and rewrites the move list as the canvas
     * writes it: "1.e2-e4 e7-e5".
     */
    public final void loadState(int[] state, Vector history) {
        this.newGame(state[0]);
        history.removeAllElements();

        for (int i = 0; i < state[2]; ++i) {
            // play, not make, so the repetition keys are rebuilt.
            this.play(state[3 + i]);
            // Plies at an even index are White's and start a numbered line; Black's plies are
            // appended to the last line.
            if ((i & 1) == 0)
                history.addElement((i / 2 + 1) + "." + this.lastMove());
            else
                history.setElementAt(history.lastElement() + " " + this.lastMove(), history.size() - 1);
        }
    }

    private static String moveText(int m) {
        StringBuffer text = new StringBuffer();
        appendSquare(text, m & 63);
        text.append('-');
        appendSquare(text, m >> 6 & 63);
        if (m >> 12 != 0)
            text.append("NBRQ".charAt((m >> 12) - 1));

        return text.toString();
    }

    private static void appendSquare(StringBuffer text, int square) {
        text.append((char) ('a' + square % 8));
        // Row 0 is rank 8, so square 52 gives e2.
        text.append((char) ('8' - square / 8));
    }

    /**
     * Negamax alpha-beta over material; at depth 0 a side in check still looks for a legal move,
     * so a mate is seen one ply beyond the depth. At the root the best move is kept in bestMove.
     */
    private int search(int depth, int alpha, int beta, int height) {
        // Taken before any move, because the side's check status decides both the depth-0
        // extension and mate versus stalemate.
        boolean check = this.inCheck();
        if (depth <= 0 && !check)
            return this.evaluate();

        int[] list = this.lists[height];
        int count = this.generate(list);
        int legal = 0;

        for (int i = 0; i < count; ++i) {
            this.make(list[i]);
            // make has flipped side, so side ^ 1 is the side that just moved.
            if (!this.attacked(this.kingSquare[this.side ^ 1], this.side)) {
                ++legal;
                // In check at depth 0, one legal move proves it is not mate, and the static score
                // stands.
                if (depth <= 0) {
                    this.unmake();
                    return this.evaluate();
                }

                int score = -this.search(depth - 1, -beta, -alpha, height + 1);
                if (score > alpha) {
                    alpha = score;
                    // Only a strict improvement replaces bestMove, so the first of several equally
                    // scored root moves is kept.
                    if (height == 0)
                        this.bestMove = list[i];
                }
            }

            this.unmake();
            if (alpha >= beta)
                return alpha;
        }

        if (legal == 0)
            return check ? -MATE + height : 0;

        return alpha;
    }

    private int evaluate() {
        int score = 0;
        for (int square = 0; square < 64; ++square) {
            int piece = this.board[square];
            score += piece > 0 ? VALUE[piece] : -VALUE[-piece];
        }

        // Scored from the view of the side to move, as negamax needs.
        return this.side == 0 ? score : -score;
    }

    private boolean inCheck() {
        return this.attacked(this.kingSquare[this.side], this.side ^ 1);
    }

    private boolean isLegal(int m) {
        this.make(m);
        boolean legal = !this.attacked(this.kingSquare[this.side ^ 1], this.side);
        this.unmake();
        return legal;
    }

    private boolean hasLegalMove() {
        int[] list = this.lists[0];
        int count = this.generate(list);
        for (int i = 0; i < count; ++i) {
            if (this.isLegal(list[i]))
                return true;
        }

        return false;
    }

    /** Whether a piece of side by (0 White, 1 Black) attacks the square. */
    private boolean attacked(int square, int by) {
        int sign = by == 0 ? 1 : -1;
        int x = square % 8;
        int y = square / 8;
        // A White pawn attacks from the row below the square, a Black pawn from the row above.
        int pawnRow = y + sign;
        for (int dx = -1; dx <= 1; dx += 2) {
            if (x + dx >= 0 && x + dx < 8 && pawnRow >= 0 && pawnRow < 8 && this.board[x + dx + 8 * pawnRow] == sign)
                return true;
        }

        // Directions 0..7 slide until blocked; 8..15 are single knight jumps.
        for (int d = 0; d < 16; ++d) {
            int tx = x + DX[d];
            int ty = y + DY[d];
            boolean first = true;
            while (tx >= 0 && tx < 8 && ty >= 0 && ty < 8) {
                int piece = this.board[tx + 8 * ty] * sign;
                if (d >= 8) {
                    if (piece == 2)
                        return true;

                    break;
                }

                if (piece != 0) {
                    // Orthogonal directions can meet a rook, diagonal ones a bishop, and a king
                    // only on the first step.
                    if (piece == 5 || piece == (d < 4 ? 4 : 3) || (first && piece == 6))
                        return true;

                    break;
                }

                first = false;
                tx += DX[d];
                ty += DY[d];
            }
        }

        return false;
    }

    /** Fills list with the moves of the side to move, captures first, some leaving the king in check. */
    private int generate(int[] list) {
        int count = 0;
        int sign = this.side == 0 ? 1 : -1;

        for (int from = 0; from < 64; ++from) {
            int type = this.board[from] * sign;
            if (type <= 0)
                continue;

            int x = from % 8;
            int y = from / 8;
            if (type == 1) {
                // White pawns move toward row 0, Black pawns toward row 7.
                int ty = y - sign;
                int to = x + 8 * ty;
                boolean last = ty == 0 || ty == 7;
                if (this.board[to] == 0) {
                    count = addPawnMove(list, count, from, to, last);
                    // Row 6 is rank 2 for White, and row 1 is rank 7 for Black.
                    if (y == (sign == 1 ? 6 : 1) && this.board[to - 8 * sign] == 0)
                        list[count++] = from | (to - 8 * sign) << 6;
                }

                for (int dx = -1; dx <= 1; dx += 2) {
                    // The en passant square is empty, so only the epSquare test admits that
                    // capture.
                    if (x + dx >= 0 && x + dx < 8 && (this.board[to + dx] * sign < 0 || to + dx == this.epSquare))
                        count = addPawnMove(list, count, from, to + dx, last);
                }
            } else {
                int first = type == 2 ? 8 : type == 3 ? 4 : 0;
                int end = type == 2 ? 16 : type == 4 ? 4 : 8;
                for (int d = first; d < end; ++d) {
                    int tx = x + DX[d];
                    int ty = y + DY[d];
                    while (tx >= 0 && tx < 8 && ty >= 0 && ty < 8) {
                        int piece = this.board[tx + 8 * ty] * sign;
                        if (piece > 0)
                            break;

                        list[count++] = from | (tx + 8 * ty) << 6;
                        // Knights and kings take one step, and every piece stops on a capture.
                        if (piece < 0 || type == 2 || type == 6)
                            break;

                        tx += DX[d];
                        ty += DY[d];
                    }
                }
            }
        }

        // Castling: the king's two-square move, with the squares between king and rook empty and
        // the king not in check nor passing an attacked square; make adds the rook's move.
        int king = this.side == 0 ? 60 : 4;
        int rights = this.side == 0 ? this.castling : this.castling >> 2;
        // The rook's presence is not tested here: rightsKept drops the bit whenever anything moves
        // from or to that rook's corner.
        if ((rights & 3) != 0 && this.board[king] == 6 * sign && !this.attacked(king, this.side ^ 1)) {
            // The king's target square is not tested here; the legality test after make rejects
            // castling into check.
            if ((rights & 1) != 0 && this.board[king + 1] == 0 && this.board[king + 2] == 0 && !this.attacked(king + 1, this.side ^ 1))
                list[count++] = king | (king + 2) << 6;

            if ((rights & 2) != 0 && this.board[king - 1] == 0 && this.board[king - 2] == 0 && this.board[king - 3] == 0 && !this.attacked(king - 1, this.side ^ 1))
                list[count++] = king | (king - 2) << 6;
        }

        // Captures to the front, so that alpha-beta cuts sooner.
        int captures = 0;
        for (int i = 0; i < count; ++i) {
            // An en passant capture lands on an empty square, so it stays behind the other
            // captures. The swaps do not keep the original order.
            if (this.board[list[i] >> 6 & 63] != 0) {
                int m = list[i];
                list[i] = list[captures];
                list[captures++] = m;
            }
        }

        return count;
    }

    private static int addPawnMove(int[] list, int count, int from, int to, boolean last) {
        if (!last) {
            list[count++] = from | to << 6;
            return count;
        }

        // Queen first, so move returns 2 on the queen move.
        for (int promotion = 4; promotion >= 1; --promotion)
            list[count++] = from | to << 6 | promotion << 12;

        return count;
    }

    /** Plays a move of the game and records the position's key for the repetition count. */
    private void play(int m) {
        this.make(m);
        // make has already raised ply, so this is the key after the move.
        this.keys[this.ply] = this.key();
    }

    private void make(int m) {
        int from = m & 63;
        int to = m >> 6 & 63;
        int piece = this.board[from];
        int sign = piece > 0 ? 1 : -1;
        int taken = this.board[to];
        this.moves[this.ply] = m;
        this.oldCastling[this.ply] = this.castling;
        this.oldEpSquare[this.ply] = this.epSquare;
        this.oldHalfMoves[this.ply] = this.halfMoves;

        // The pawn taken en passant stands behind the target: e5 takes on d6 (28 to 19) and
        // removes the pawn on d5, square 27.
        if (piece * sign == 1 && to == this.epSquare) {
            taken = -sign;
            this.board[to + 8 * sign] = 0;
        }

        if (piece * sign == 6) {
            // side is still the mover here, because make flips it only at the end.
            this.kingSquare[this.side] = to;
            // A two-file king move is castling. 60 to 62 moves the rook from 63 to 61, the square
            // the king passed.
            if (to - from == 2 || from - to == 2)
                this.moveRook(to > from ? from + 3 : from - 4, (from + to) / 2);
        }

        this.captured[this.ply] = taken;
        // The promotion code plus one is the piece type, so code 4 gives 5, the queen.
        this.board[to] = m >> 12 == 0 ? piece : sign * ((m >> 12) + 1);
        this.board[from] = 0;
        // Moving a king or rook, or capturing a rook on its corner, drops the matching rights.
        this.castling &= rightsKept(from) & rightsKept(to);
        this.epSquare = piece * sign == 1 && (to - from == 16 || from - to == 16) ? (from + to) / 2 : -1;
        this.halfMoves = piece * sign == 1 || taken != 0 ? 0 : this.halfMoves + 1;
        this.side ^= 1;
        ++this.ply;
    }

    private void unmake() {
        --this.ply;
        this.side ^= 1;
        int m = this.moves[this.ply];
        int from = m & 63;
        int to = m >> 6 & 63;
        int sign = this.side == 0 ? 1 : -1;
        // After a promotion, board[to] holds the new piece, so the mover is restored as a pawn.
        int piece = m >> 12 == 0 ? this.board[to] : sign;
        this.castling = this.oldCastling[this.ply];
        this.epSquare = this.oldEpSquare[this.ply];
        this.halfMoves = this.oldHalfMoves[this.ply];
        this.board[from] = piece;
        this.board[to] = this.captured[this.ply];

        // epSquare has already been restored to its value before the move, so a pawn landing on it
        // made an en passant capture. This test must come after that restore.
        if (piece == sign && to == this.epSquare) {
            this.board[to] = 0;
            this.board[to + 8 * sign] = -sign;
        }

        if (piece == 6 * sign) {
            this.kingSquare[this.side] = from;
            if (to - from == 2 || from - to == 2)
                this.moveRook((from + to) / 2, to > from ? from + 3 : from - 4);
        }
    }

    /** The rook's part of castling: it stands on the square the king passed. */
    private void moveRook(int from, int to) {
        this.board[to] = this.board[from];
        this.board[from] = 0;
    }

    /** The castling rights that survive a move from or to the square. */
    private static int rightsKept(int square) {
        // e1 drops both of White's rights, while h1 and a1 drop one each; e8, h8 and a8 do the
        // same for Black.
        switch (square) {
            case 60:
                return 12;
            case 63:
                return 14;
            case 56:
                return 13;
            case 4:
                return 3;
            case 7:
                return 11;
            case 0:
                return 7;
            default:
                return 15;
        }
    }

    private long key() {
        long key = this.side * 31 + this.castling * 131 + this.epSquare;
        for (int square = 0; square < 64; ++square)
            key = key * 1000003L + this.board[square] + 7;

        return key;
    }
}
