/*
 * Runs the whole user interface of a chess game on a MIDP Canvas. A state machine in keyPressed
 * moves between the splash, main menu, options, help, about, in-game menu and board screens, and
 * paint draws whichever screen the int state selects. Player moves reach a ChessEngine through
 * selectSquare and applyMove. Engine replies and hints come back on the thread started by
 * startGame, whose run loop copies the engine's position into the board array that paint reads. A
 * Timer task and that loop charge elapsed time to static clocks from a shared lastTick, and one
 * record in the "chess" record store holds a saved game.
 */
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Painting and key handling run on the platform's UI thread, while run executes on the thread
 * created by startGame; both read and write the fields below.
 */
final class ChessCanvas extends Canvas implements Runnable {
    private HelpScreen helpScreen;
    /**
     * Bit 0 is the vibration setting: it is toggled on the options screen and tested by run after
     * each engine move. No other bit is read.
     */
    private int optionFlags;
    /**
     * Highlighted row on the options screen, clamped to 0..3. Row 0 is Back and row 1 is
     * vibration; rows 2 and 3 are drawn greyed and do nothing when selected.
     */
    private int optionIndex = 0;
    /**
     * Promotion choice 0..3 while in state 4. The preview draws board-image column 2 +
     * promotionPiece, and the engine receives 1 + promotionPiece.
     */
    private static int promotionPiece;
    /**
     * Main-menu row 0..8, starting on row 2 (New Game). Rows sit 20 px apart from y 20, so row 3
     * is Saved Game at y 80.
     */
    private static int menuIndex = 2;
    private static boolean playAsBlack = false;
    /**
     * Engine strength 1..5, clamped after every main-menu key. It is passed to engine.newGame and
     * also picks the piece icon, column (level - 1) * 22, that marks the menu cursor.
     */
    private static int level = 1;
    private static boolean hasSavedGame = false;
    /**
     * Board index of the last move's destination, outlined by drawGameOverlay; -1 means there is
     * nothing to outline.
     */
    private static int lastMoveSquare = -1;
    /**
     * One String per move pair: a new line starts "n." with White's move, and Black's move is
     * appended after a space.
     */
    private static Vector moveHistory = new Vector();
    /**
     * Index of the first history line on screen. Scrolling and new moves keep it between 0 and
     * size - historyLines.
     */
    private static int historyScroll = 0;
    private static boolean showHint = false;
    /**
     * Accumulated thinking time in milliseconds, formatted by formatTime and saved as 8
     * little-endian bytes each.
     */
    private static long whiteTime = 0L;
    private static long blackTime = 0L;
    /**
     * Time up to which the clocks have been charged. Each charge adds now - lastTick and then
     * resets it, so an interval is counted once.
     */
    private static long lastTick;
    /**
     * Left edge of the 176-px board, centring it on screens wider than 176 px.
     */
    private int boardOffsetX;
    private ChessMIDlet midlet;
    private Image boardImage = null;
    private Image menuBackground = null;
    private Image splashBackground = null;
    private Image logoImage = null;
    private Image piecesImage = null;
    /**
     * run keeps looping only while this volatile field still equals the running thread.
     */
    private volatile Thread thread = null;
    private ChessEngine engine = new ChessEngine();
    /**
     * Screen codes used by paint and keyPressed: 0 splash, 3 game against the engine, 4 promotion
     * choice, 6 in-game menu, 8 decisive result, 9 hint, 10 main menu, 11 two players, 12 help, 13
     * about, 14 options, 15 any other result.
     */
    private int state = 0;
    /**
     * State to return to from the in-game menu, the promotion choice or the hint screen.
     */
    private int previousState;
    /**
     * In state 3 this is the human's colour; in state 11 it is the side to move and flips after
     * each accepted move.
     */
    private boolean playerBlack;
    /**
     * When set, every draw reads board[63 - index], so the position is shown turned by 180
     * degrees.
     */
    private boolean boardFlipped;
    /**
     * 0 while play goes on. Values 1..6 come from engine.getResult and map to the status strings
     * in drawGameScreen: 1 and 2 are wins, 3 to 6 are draws.
     */
    private int gameResult = 0;
    /**
     * Copy of the engine's position, refreshed by copyBoard. Index is x + 8 * y, with row 0 at the
     * top and labelled rank 8 when not flipped. The sign selects the colour row in the sprite
     * sheet, the magnitude selects the column, and 0 is empty.
     */
    volatile int[] board = new int[64];
    /**
     * Square painted as the cursor on the previous game paint, so it can be redrawn plain when the
     * cursor moves.
     */
    int prevCursor = 36;
    /**
     * Cursor as a board index in unflipped order; it starts at 36, which parseSquare would give
     * for file e, rank 4.
     */
    int cursor = 36;
    /**
     * Piece lifted by the first select press, 0 when nothing is held. In state 8 it holds the
     * piece that blinks.
     */
    int heldPiece = 0;
    /**
     * Set whenever the whole game screen must be redrawn; drawGameScreen clears it after a full
     * redraw.
     */
    boolean dirty = true;
    /**
     * Flipped by every pass of run; it makes the cursor square, the held piece and the promotion
     * preview alternate.
     */
    boolean blink = false;
    /**
     * Squares of the move being entered. selectSquare fills them, and applyMove reuses them for
     * the promotion retry.
     */
    int fromSquare = -1;
    int toSquare = -1;
    int gameMenuIndex = 0;
    /**
     * Requests for the game thread: the UI sets them, and run clears each one after the engine
     * call returns. Board keys are ignored while engineThinking is set.
     */
    boolean engineThinking = false;
    boolean searchingHint = false;
    /**
     * Text of the last engine move or hint; the hint is shown under the status while showHint is
     * set.
     */
    String engineText = "";
    private Timer clockTimer = null;
    /**
     * Number of history lines that fit below the board, computed once in the constructor.
     */
    private int historyLines = 0;

    public ChessCanvas(ChessMIDlet midlet) {
        // Full-screen mode is set first, so the sizes read below describe the area this canvas
        // fills.
        setFullScreenMode(true);
        this.midlet = midlet;
        // The menu and splash backgrounds are off-screen images of the full canvas size, built
        // once here and then copied whole by paint.
        this.menuBackground = Image.createImage(this.getWidth(), this.getHeight());
        this.logoImage = loadImage("/logo.png");
        this.piecesImage = loadImage("/pieces.png");
        this.splashBackground = Image.createImage(this.getWidth(), this.getHeight());
        Image splashTile1 = loadImage("/spl1.png");
        Image splashTile2 = loadImage("/spl2.png");
        Image menuTile1 = loadImage("/m1.png");
        Image menuTile2 = loadImage("/m2.png");
        Graphics splashGraphics = this.splashBackground.getGraphics();
        Graphics menuGraphics = this.menuBackground.getGraphics();
        int row = 0;
        int width = this.getWidth();

        Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        // 176 is 8 squares of 22 px. On a 240-px-wide screen the offset is (240 - 176) >> 1 = 32;
        // the shift binds more loosely than the minus.
        if (width > 176)
            this.boardOffsetX = width - 176 >> 1;
        else
            this.boardOffsetX = 0;
        int height = this.getHeight();
        // The history area starts just under the board, one font line lower on screens taller than
        // 220 px.
        int historyTop = 176;

        if (height > 220)
            historyTop = 176 + font.getHeight();

        // With a 208-px screen and a 13-px font, (208 - 176) / 13 = 2 lines fit; screens of 220 px
        // or more get at least 3.
        this.historyLines = (height - historyTop) / font.getHeight();
        if (this.historyLines < 3 && height >= 220)
            this.historyLines = 3;

        // Each 88-px cell holds four 44-px quadrants. The first tile goes top-left and
        // bottom-right, and the second fills the other two, giving a checkered background for both
        // screens.
        for (; row < height; row += 88) {
            for (int col = 0; col < width; col += 88) {
                splashGraphics.drawImage(splashTile1, col, row, 20);
                splashGraphics.drawImage(splashTile2, col + 44, row, 20);
                menuGraphics.drawImage(menuTile1, col, row, 20);
                menuGraphics.drawImage(menuTile2, col + 44, row, 20);
                splashGraphics.drawImage(splashTile1, col + 44, row + 44, 20);
                splashGraphics.drawImage(splashTile2, col, row + 44, 20);
                menuGraphics.drawImage(menuTile1, col + 44, row + 44, 20);
                menuGraphics.drawImage(menuTile2, col, row + 44, 20);
            }
        }

        // Adds one more row of tile pairs at y 176, under the board area.
        for (int col = 0; col < width; col += 88) {
            splashGraphics.drawImage(splashTile1, col, 176, 20);
            splashGraphics.drawImage(splashTile2, col + 44, 176, 20);
            menuGraphics.drawImage(menuTile1, col, 176, 20);
            menuGraphics.drawImage(menuTile2, col + 44, 176, 20);
        }

        // Decorations are drawn onto the finished backgrounds at fixed offsets.
        splashGraphics.drawImage(loadImage("/spl3.png"), 8, 188, 20);
        splashGraphics.drawImage(loadImage("/spl4.png"), 17, 21, 20);
        menuGraphics.drawImage(loadImage("/m4.png"), 19, 21, 20);
        // Sprite sheet of four 22-px rows. Rows 0 and 1 show pieces from pieces.png row 0 on the
        // two square shades, and rows 2 and 3 show pieces from row 22. Column 0 stays a bare tile
        // because pieces are pasted from x 22.
        this.boardImage = Image.createImage(155, 88);
        Image boardTile = loadImage("/board.png");
        Graphics boardGraphics = this.boardImage.getGraphics();

        // Seven tile copies 22 px apart, at y 0 and y 44, give the square backgrounds for the two
        // row pairs.
        for (int i = 0; i < 7; ++i) {
            boardGraphics.drawImage(boardTile, 22 * i, 0, 20);
            boardGraphics.drawImage(boardTile, 22 * i, 44, 20);
        }

        // The 131-px strip of piece images goes over columns 1 onward, so column n holds piece
        // type n.
        boardGraphics.drawRegion(this.piecesImage, 0, 0, 131, 22, 0, 22, 0, 20);
        boardGraphics.drawRegion(this.piecesImage, 0, 0, 131, 22, 0, 22, 22, 20);
        boardGraphics.drawRegion(this.piecesImage, 0, 22, 131, 22, 0, 22, 44, 20);
        boardGraphics.drawRegion(this.piecesImage, 0, 22, 131, 22, 0, 22, 66, 20);
        // A game is prepared at once, so board holds a position before the player starts one from
        // the menu.
        this.playerBlack = false;
        this.boardFlipped = false;
        this.engine.newGame(2);
        this.engine.copyBoard(this.board);
        this.optionFlags = 0;
        // The help screen gets the canvas size so it can lay out the text read from /h.txt.
        this.helpScreen = new HelpScreen("/h.txt", this.getWidth(), this.getHeight());
        // The clock timer is started here and runs for the life of the canvas.
        this.startClock();
    }

    /**
     * Returns null when Image.createImage throws IOException for the resource.
     */
    private static Image loadImage(String name) {
        Image image = null;

        try {
            image = Image.createImage(name);
        } catch (IOException e) {
        }

        return image;
    }

    /**
     * Draws one square at screen column x and row y, each 0..7, from the sprite sheet. selected
     * marks the cursor square.
     */
    private void drawSquare(Graphics graphics, int x, int y, boolean selected) {
        byte shade;
        // Shade comes from the parity of the screen square, so the checker pattern stays fixed
        // when the board is flipped.
        if (((x ^ y) & 1) == 0)
            shade = 0;
        else
            shade = 1;

        // With an empty hand, the cursor shows as the square in the opposite shade.
        if (selected && this.heldPiece == 0)
            shade = (byte) (1 - shade);

        int piece;
        // Screen square (x, y) maps to board index 63 - (x + 8y) when flipped, so screen (0, 0)
        // shows board index 63.
        if (this.boardFlipped)
            piece = this.board[63 - (x + 8 * y)];
        else
            piece = this.board[x + 8 * y];

        // While a piece is held, the cursor square shows that piece instead of the board's
        // content, wherever the cursor goes.
        if (selected && this.heldPiece != 0)
            piece = this.heldPiece;

        int colorOffset;
        if (piece < 0)
            colorOffset = 1;
        else
            colorOffset = 0;

        int pieceType;
        if (piece < 0)
            pieceType = -piece;
        else
            pieceType = piece;

        int screenX = this.boardOffsetX + x * 22;
        // Source column is the piece type; source row is shade + 2 * colour. Piece -3 on shade 1
        // reads (66, 22 + 44) = (66, 66).
        graphics.drawRegion(this.boardImage, pieceType * 22, shade * 22 + colorOffset * 22 * 2, 22, 22, 0, screenX, y * 22, 20);
    }

    /**
     * Redraws the board, history and status only while dirty is set; otherwise the screen is left
     * as the last full paint drew it.
     */
    private void drawGameScreen(Graphics graphics) {
        if (this.dirty) {
            graphics.setColor(15781026);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            graphics.setColor(16769727);
            int historyTop;
            int height = this.getHeight();

            // History text here starts at 176, or at 198 on screens taller than 220 px.
            if (height > 220)
                historyTop = 176 + 22;
            else
                historyTop = 176;

            // Stripes go on every second row from historyTop + 1, an odd row because both
            // historyTop values are even.
            int lineY = historyTop + 1;

            for (; lineY < height; lineY += 2)
                graphics.drawLine(0, lineY, this.getWidth(), lineY);

            for (int y = 0; y < 8; ++y) {

                for (int x = 0; x < 8; ++x)
                    this.drawSquare(graphics, x, y, false);
            }

            graphics.setColor(10320465);
            graphics.drawLine(0, historyTop, this.getWidth(), historyTop);
            graphics.setColor(0);
            Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            graphics.setFont(font);
            int fontHeight = font.getHeight();

            graphics.setColor(0);
            // Lines are drawn top-left anchored, one font height apart.
            int size = moveHistory.size();
            int line;
            // With more lines than fit, the window starts at historyScroll. This needs
            // historyScroll + historyLines <= size, which every place that sets historyScroll
            // keeps.
            if (size > this.historyLines) {
                for (line = 0; line < this.historyLines; ++line)
                    graphics.drawString((String) moveHistory.elementAt(historyScroll + line), 0, historyTop + fontHeight * line, 20);
            } else {
                // When all lines fit, they are drawn from the first.
                for (line = 0; line < this.historyLines; ++line) {
                    if (size > line)
                        graphics.drawString((String) moveHistory.elementAt(line), 0, historyTop + fontHeight * line, 20);
                }
            }

            graphics.setColor(32768);
            String status = "white move";
            switch (this.gameResult) {
                case 0:
                    // In an engine game with a white human, the engine thinking means Black is to
                    // move. In state 11 engineThinking is false and playerBlack already names the
                    // side to move.
                    if (this.playerBlack ^ this.engineThinking)
                        status = "black move";

                    // The second status line shows the search in progress or "waiting". The hint
                    // text goes on the third line only while showHint is set and no search is
                    // running.
                    if (this.searchingHint || this.engineThinking) {
                        if (this.searchingHint)
                            graphics.drawString("searching", this.getWidth(), historyTop + fontHeight, 24);
                        else
                            graphics.drawString("thinking", this.getWidth(), historyTop + fontHeight, 24);
                    } else {
                        if (showHint)
                            graphics.drawString(this.engineText, this.getWidth(), historyTop + 2 * fontHeight, 24);
                        graphics.drawString("waiting", this.getWidth(), historyTop + fontHeight, 24);
                    }
                    break;
                case 1:
                    status = "black win";
                    break;
                case 2:
                    status = "white win";
                    break;
                case 3:
                    status = "draw - pat";
                    break;
                case 4:
                    status = "draw - 3x";
                    break;
                case 5:
                    status = "draw - 50";
                    break;
                case 6:
                    status = "draw";
            }

            // Anchor 24 is TOP | RIGHT, so the status is right-aligned to the screen edge one
            // pixel below the divider.
            graphics.drawString(status, this.getWidth(), historyTop + 1, 24);
            this.dirty = false;
        }

    }

    /**
     * Formats milliseconds as minutes:seconds. For example 125000 ms becomes 125 s, giving "2:05";
     * minutes are not wrapped into hours.
     */
    private String formatTime(long millis) {
        long totalSeconds = millis / 1000L;
        int seconds = (int) (totalSeconds % 60L);
        int minutes = (int) (totalSeconds / 60L);
        String sec = Integer.toString(seconds);
        String result;
        if (sec.length() == 1)
            result = "" + minutes + ":0" + sec;
        else
            result = "" + minutes + ":" + sec;

        return result;
    }

    /**
     * Draws the coordinates, the last-move outline and the clocks over the board on every game
     * paint, including those that skip the full redraw.
     */
    private void drawGameOverlay(Graphics graphics) {
        Font labelFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        graphics.setFont(labelFont);
        int labelHeight = labelFont.getHeight();
        graphics.setColor(16711680);
        // With TOP | RIGHT anchoring, the file letters end at y 177, over the bottom row. On tall
        // screens they drop one line into the gap below the board.
        int labelY = 177 - labelHeight;

        if (this.getHeight() > 220)
            labelY += labelFont.getHeight();

        int labelX;
        // Rank digits sit left of the board, by the width of '8', and are clamped to x 0 when the
        // board starts at the left edge.
        if ((labelX = this.boardOffsetX - labelFont.charWidth('8')) < 0)
            labelX = 0;

        int i;
        // Char 56 is '8' and 97 is 'a', so ranks run 8 to 1 down the side and files a to h along
        // the bottom. Flipped, 49 gives '1' to '8' and 104 gives 'h' to 'a'. Each letter is
        // right-aligned one pixel past its square's right edge.
        if (!this.boardFlipped) {
            for (i = 0; i < 8; ++i) {
                graphics.drawChar((char) (56 - i), labelX, i * 22 - 2, 20);
                graphics.drawChar((char) (97 + i), 22 + this.boardOffsetX + i * 22 + 1, labelY, 24);
            }
        } else {
            for (i = 0; i < 8; ++i) {
                graphics.drawChar((char) (49 + i), labelX, i * 22 - 2, 20);
                graphics.drawChar((char) (104 - i), 22 + this.boardOffsetX + i * 22 + 1, labelY, 24);
            }
        }

        // The outline uses the same board-to-screen mapping as drawSquare. drawRect with size 21
        // covers the full 22-px square.
        if (lastMoveSquare != -1) {
            int column;
            int row;
            if (this.boardFlipped) {
                column = (63 - lastMoveSquare) % 8;
                row = (63 - lastMoveSquare) / 8;
            } else {
                column = lastMoveSquare % 8;
                row = lastMoveSquare / 8;
            }

            graphics.setColor(3364095);
            graphics.drawRect(this.boardOffsetX + 22 * column, 22 * row, 21, 21);
        }

        Font clockFont = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        graphics.setFont(clockFont);
        int clockHeight = clockFont.getHeight();
        // The clocks are drawn only while no hint is shown. Their strip, the right half of the
        // bottom font line, is refilled and restriped each time so the changing text does not
        // smear.
        if (!showHint) {
            int width = this.getWidth();
            graphics.setColor(15781026);
            graphics.fillRect(width >> 1, this.getHeight() - clockHeight + 1, width >> 1, clockHeight - 1);
            graphics.setColor(16769727);
            int lastLine;
            int lineY = this.getHeight();
            // Moving to an odd row keeps these stripes on the same rows as drawGameScreen's. A
            // 208-px screen starts at 207.
            if ((lineY & 1) == 0)
                lineY--;

            lastLine = lineY - clockHeight;

            for (; lineY > lastLine; lineY -= 2)
                graphics.drawLine(width >> 1, lineY, width, lineY);

            graphics.setColor(32768);
            // Anchor 40 is BOTTOM | RIGHT, giving text such as "W:2:05, B:0:47" in the
            // bottom-right corner.
            graphics.drawString("W:" + this.formatTime(whiteTime) + ", " + "B:" + this.formatTime(blackTime), width, this.getHeight(), 40);
        }

    }

    /**
     * Marks the screen dirty, so the first paint after the canvas returns redraws everything
     * instead of only the cursor squares.
     */
    protected final void hideNotify() {
        this.dirty = true;
    }

    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                graphics.drawImage(this.splashBackground, 0, 0, 20);
                break;
            case 1:
            case 2:
            case 5:
            case 7:
            default:
                break;
            // The hint screen forces a full redraw on every paint and then shares the game drawing
            // below.
            case 9:
                this.dirty = true;
            case 3:
            case 11:
                this.drawGameScreen(graphics);
                int cursorSquare;
                int prevSquare;
                // The cursor is kept as a board index and is turned into a screen square here, as
                // drawSquare expects.
                if (this.boardFlipped) {
                    cursorSquare = 63 - this.cursor;
                    prevSquare = 63 - this.prevCursor;
                } else {
                    cursorSquare = this.cursor;
                    prevSquare = this.prevCursor;
                }

                // The old cursor square is drawn plain first, then the current one. When the
                // cursor has not moved, the second draw wins and the blink shows.
                this.drawSquare(graphics, prevSquare % 8, prevSquare / 8, false);
                this.drawSquare(graphics, cursorSquare % 8, cursorSquare / 8, this.blink);
                // Records which square now carries the cursor, so the next paint can clear it.
                this.prevCursor = this.cursor;
                this.drawGameOverlay(graphics);
                break;
            case 4:
                // The promotion square is lastMoveSquare, set to toSquare by applyMove. It
                // alternates between the chosen piece and the square's normal content.
                int sourceY = 0;
                int column;
                int row;
                // The sprite-sheet row is picked by orientation: row 44 when flipped, row 0
                // otherwise, always on shade 0.
                if (this.boardFlipped) {
                    sourceY = 44;
                    column = (63 - lastMoveSquare) % 8;
                    row = (63 - lastMoveSquare) / 8;
                } else {
                    column = lastMoveSquare % 8;
                    row = lastMoveSquare / 8;
                }

                if (this.blink)
                    graphics.drawRegion(this.boardImage, (2 + promotionPiece) * 22, sourceY, 22, 22, 0, this.boardOffsetX + column * 22, row * 22, 20);
                else
                    this.drawSquare(graphics, column, row, false);

                this.drawGameOverlay(graphics);
                break;
            case 6:
                graphics.setColor(16777215);
                // The menu box is 126 px tall for seven 18-px rows and is pinned to the
                // bottom-right: y is height - 126 and x is width - 111.
                int menuY = this.getHeight() - 90 - 18 - 18;
                graphics.setColor(15781026);
                int menuX = this.getWidth() - 123 + 32 - 20;
                graphics.fillRect(menuX, menuY, 110, 126);
                graphics.setColor(16769727);

                // Stripes every 2 px match the game screen's background.
                for (int offset = 2; offset < 126; offset += 2)
                    graphics.drawLine(menuX, menuY + offset, this.getWidth(), menuY + offset);

                int textX = this.getWidth() - 120 + 35 - 3 - 20;
                graphics.setColor(0);
                graphics.drawString("Back", textX, menuY, 20);
                graphics.drawString("Main Menu", textX, menuY + 18, 20);
                graphics.drawString("Undo Turn", textX, menuY + 36, 20);
                graphics.drawString("Hint", textX, menuY + 54, 20);
                graphics.drawString("Save Game", textX, menuY + 72, 20);
                graphics.drawString("Rotate board", textX, menuY + 90, 20);
                graphics.drawString("Exit", textX, menuY + 108, 20);
                graphics.setColor(10320465);
                graphics.drawRect(this.getWidth() - 123 + 32 - 20, menuY, 110, 125);
                graphics.setColor(3364095);
                // The highlight box is 17 px tall at the selected row, 18 px per row.
                graphics.drawRect(this.getWidth() - 123 + 32 - 20, menuY + this.gameMenuIndex * 18, 110, 17);
                break;
            // After a win, the piece chosen by showResult blinks at the cursor over a board that
            // no longer contains it.
            case 8:
                this.drawGameScreen(graphics);
                int square;
                if (this.boardFlipped)
                    square = 63 - this.cursor;
                else
                    square = this.cursor;

                this.drawSquare(graphics, square % 8, square / 8, this.blink);
                this.drawGameOverlay(graphics);
                break;
            case 10:
                // Row y values here must match the order used by the main-menu key handler:
                // colour, level, New Game, Saved Game, Two Players, Options, Help, Exit, About.
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                graphics.setColor(0);
                if (playAsBlack)
                    graphics.drawString("Select Color: Black", 25, 20, 20);
                else
                    graphics.drawString("Select Color: White", 25, 20, 20);

                graphics.drawString("Select Level: " + level, 25, 40, 20);
                graphics.drawString("New Game", 25, 60, 20);
                graphics.drawString("Exit", 25, 160, 20);
                graphics.drawString("Help", 25, 140, 20);
                graphics.drawString("Two Players", 25, 100, 20);
                graphics.drawString("About", 25, 180, 20);
                graphics.drawString("Options", 25, 120, 20);
                if (!hasSavedGame)
                    graphics.setColor(8421504);
                else
                    graphics.setColor(0);

                graphics.drawString("Saved Game", 25, 80, 20);
                graphics.setColor(3364095);
                // The highlight sits one pixel above the selected row, at y = 19 + 20 * menuIndex.
                graphics.drawRect(23, 9 + menuIndex * 20 + 10, 147, 20);
                int colorRow = playAsBlack ? 22 : 0;
                // The icon left of the highlight is column level - 1 of pieces.png, from the row
                // for the chosen colour.
                graphics.drawRegion(this.piecesImage, (level - 1) * 22, colorRow, 22, 22, 0, 1, 8 + menuIndex * 20 + 10, 20);
                break;
            case 12:
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                this.helpScreen.draw(graphics);
                break;
            // Credits and logo are drawn on a flat fill. Each string is centred with (width -
            // stringWidth) >> 1, which relies on the shift binding more loosely than the minus.
            case 13:
                Font aboutFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                graphics.setFont(aboutFont);
                graphics.setColor(8158332);
                graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
                int line = 0;
                int lineHeight = aboutFont.getHeight();
                graphics.setColor(144);
                String title = "Mobile Chess v1.0";
                graphics.drawString(title, this.getWidth() - aboutFont.stringWidth(title) >> 1, 10, 20);
                ++line;
                String copyright = "(c) Example Studio";
                graphics.drawString(copyright, this.getWidth() - aboutFont.stringWidth(copyright) >> 1, 10 + lineHeight * line, 20);
                ++line;
                String codeCredit = "code: John Doe";
                graphics.drawString(codeCredit, this.getWidth() - aboutFont.stringWidth(codeCredit) >> 1, 10 + lineHeight * line, 20);
                ++line;
                String artCredit = "gfx: Jane Roe";
                graphics.drawString(artCredit, this.getWidth() - aboutFont.stringWidth(artCredit) >> 1, 10 + lineHeight * line, 20);
                ++line;
                String mail = "mailto: contact@studio.example";
                graphics.drawString(mail, this.getWidth() - aboutFont.stringWidth(mail) >> 1, 10 + lineHeight * line, 20);
                ++line;
                String site = "www.studio.example";
                graphics.drawString(site, this.getWidth() - aboutFont.stringWidth(site) >> 1, 10 + lineHeight * line, 20);
                ++line;
                // The logo is centred both ways in the space left below the last text line.
                graphics.drawImage(this.logoImage, this.getWidth() - this.logoImage.getWidth() >> 1, 10 + lineHeight * line + (this.getHeight() - (10 + lineHeight * line) - this.logoImage.getHeight() >> 1), 20);
                break;
            case 14:
                graphics.drawImage(this.menuBackground, 0, 0, 20);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                graphics.drawString("Back", 25, 20, 20);
                if ((this.optionFlags & 1) == 1)
                    graphics.drawString("Vibroalarm: on", 25, 40, 20);
                else
                    graphics.drawString("Vibroalarm: off", 25, 40, 20);

                graphics.setColor(8421504);
                graphics.drawString("Sound: No", 25, 60, 20);
                graphics.drawString("Backlight: No", 25, 80, 20);
                graphics.setColor(3364095);
                // The highlight sits at y = 19 + 20 * optionIndex, one pixel above the row.
                graphics.drawRect(23, 19 + this.optionIndex * 20, 151, 20);
                break;
            // A drawn game shows the final board with no blinking piece.
            case 15:
                this.drawGameScreen(graphics);
                this.drawGameOverlay(graphics);
        }

    }

    /**
     * Keys handled in every game screen. The raw key codes -7 and -8 open the in-game menu and
     * remember the screen to return to; 3 and 9 scroll the history.
     */
    private void handleSpecialKey(int key) {
        switch (key) {
            case -8:
            case -7:
                this.previousState = this.state;
                this.state = 6;
                break;
            case KEY_NUM3:
                --historyScroll;
                if (historyScroll < 0)
                    historyScroll = 0;

                this.dirty = true;
                break;
            case KEY_NUM9:
                ++historyScroll;
                // The upper bound is size - historyLines. With 5 lines and 3 visible, the scroll
                // stops at 2. With fewer lines than fit, the bound is negative and the next check
                // lifts it to 0.
                if (historyScroll > moveHistory.size() - this.historyLines)
                    historyScroll = moveHistory.size() - this.historyLines;

                if (historyScroll < 0)
                    historyScroll = 0;

                this.dirty = true;
        }

    }

    protected final void keyPressed(int key) {
        int gameAction = 0;

        try {
            // getGameAction throws IllegalArgumentException for a key code the device does not
            // map. Code -6 is then treated like FIRE by the cases below.
            gameAction = this.getGameAction(key);
        } catch (IllegalArgumentException e) {
            gameAction = 0;
            if (key == -6)
                gameAction = -6;
        }

        switch (this.state) {
            case 0:
                // Any key leaves the splash. First the record store is opened, and created if
                // absent, so Saved Game is enabled only when a record exists.
                try {
                    RecordStore store = RecordStore.openRecordStore("chess", true);
                    if (store.getNumRecords() > 0)
                        hasSavedGame = true;

                    store.closeRecordStore();
                } catch (Exception e) {
                }

                this.state = 10;
                this.repaint();
                break;
            default:
                break;
            case 3:
            case 11:
                // History scrolling and the menu keys work even while the engine thinks. Cursor
                // movement and selection wait until it is done.
                this.handleSpecialKey(key);
                if (!this.engineThinking)
                    switch (gameAction) {
                        case -6:
                        case FIRE:
                            this.selectSquare();
                            break;
                        case UP:
                            this.moveCursor(0, -1);
                            break;
                        case LEFT:
                            this.moveCursor(-1, 0);
                            break;
                        case RIGHT:
                            this.moveCursor(1, 0);
                            break;
                        case DOWN:
                            this.moveCursor(0, 1);
                            break;
                        default:
                            // Keys 1 and 7 move diagonally up-left and down-left; they are reached
                            // only when the key has none of the game actions above.
                            switch (key) {
                                case KEY_NUM1:
                                    this.moveCursor(-1, -1);
                                    break;
                                case KEY_NUM7:
                                    this.moveCursor(-1, 1);
                            }
                    }

                this.repaint();
                break;
            case 4:
                switch (gameAction) {
                    case -6:
                    case FIRE:
                        // The move is resubmitted with the same fromSquare and toSquare and the
                        // chosen promotion.
                        this.applyMove(1 + promotionPiece);
                        break;
                    case 0:
                    case 3:
                    case 4:
                    case 7:
                    default:
                        break;
                    case UP:
                    case LEFT:
                        // UP and LEFT step the choice down, RIGHT and DOWN step it up, clamped to
                        // 0..3.
                        --promotionPiece;
                        if (promotionPiece < 0) {
                            promotionPiece = 0;
                            break;
                        }
                        break;
                    case RIGHT:
                    case DOWN:
                        ++promotionPiece;
                        if (promotionPiece > 3)
                            promotionPiece = 3;
                }

                this.repaint();
                break;
            case 6:
                switch (gameAction) {
                    case -6:
                    case FIRE:
                        switch (this.gameMenuIndex) {
                            case 0:
                                // Back returns to the result screen once the game is over,
                                // otherwise to the screen that opened the menu.
                                if (this.gameResult > 0)
                                    this.state = 8;
                                else
                                    this.state = this.previousState;
                                this.dirty = true;
                                break;
                            case 1:
                                // Clears the move list, clocks and result. The jump to the main
                                // menu happens only when the engine is idle; otherwise the menu
                                // stays up.
                                lastMoveSquare = -1;
                                whiteTime = 0L;
                                blackTime = 0L;
                                moveHistory.removeAllElements();
                                this.gameResult = 0;
                                this.heldPiece = 0;
                                if (!this.engineThinking) {
                                    this.state = 10;
                                    this.dirty = true;
                                }
                                break;
                            case 2:
                                // Undo is blocked while the engine searches. The engine takes back
                                // one ply and the local board is refreshed from it.
                                if (!this.engineThinking) {
                                    if (this.engine.undo()) {
                                        this.engine.copyBoard(this.board);
                                        // The outline moves to the destination of the move that is
                                        // now last, or disappears when the engine reports a short
                                        // string.
                                        lastMoveSquare = parseSquare(this.engine.lastMove());
                                        this.playerBlack = !this.playerBlack;
                                        this.heldPiece = 0;
                                        // The human's undo takes back one ply; if White's move was
                                        // undone the whole line goes, otherwise the Black move
                                        // after the line's last space is cut.
                                        int size = moveHistory.size();
                                        if (!this.playerBlack) {
                                            moveHistory.removeElementAt(size - 1);
                                            --size;
                                        } else {
                                            String lastLine = (String) moveHistory.elementAt(size - 1);
                                            moveHistory.setElementAt(lastLine.substring(0, lastLine.lastIndexOf(' ')), size - 1);
                                        }

                                        // After trimming, the view shows the last lines of the
                                        // history.
                                        historyScroll = size - this.historyLines;
                                        if (historyScroll < 0)
                                            historyScroll = 0;
                                    }

                                    this.state = this.previousState;
                                    this.dirty = true;
                                }
                                break;
                            case 3:
                                // The game thread sees searchingHint and runs findHint. showHint
                                // keeps the hint visible until the next move is applied.
                                this.state = 9;
                                showHint = true;
                                this.searchingHint = true;
                                this.dirty = true;
                                break;
                            case 4:
                                // Saving happens while state is 6, so saveGame tells the
                                // two-player mode from previousState.
                                this.saveGame();
                                this.state = this.previousState;
                                this.dirty = true;
                                break;
                            case 5:
                                // Only the view turns; the cursor keeps its board index, so it
                                // moves to the mirrored screen square.
                                this.boardFlipped = !this.boardFlipped;
                                this.state = this.previousState;
                                this.dirty = true;
                                break;
                            case 6:
                                // Leaving during a game saves it first; a finished game is not
                                // saved.
                                if (this.gameResult == 0) {
                                    this.saveGame();
                                }

                                this.midlet.exitApp();
                        }
                        break;
                    case UP:
                        // The menu index stays within 0..6, one per menu row.
                        if (this.gameMenuIndex > 0)
                            --this.gameMenuIndex;
                        break;
                    case LEFT:
                    case 3:
                    case 4:
                    case RIGHT:
                    default:
                        break;
                    case DOWN:
                        if (this.gameMenuIndex < 6)
                            ++this.gameMenuIndex;
                }

                this.repaint();
                break;
            case 8:
            // After the game ends, only history scrolling and the in-game menu respond.
            case 15:
                this.handleSpecialKey(key);
                this.repaint();
                break;
            case 9:
                // Any key closes the hint screen; the hint text stays visible under the status.
                this.state = this.previousState;
                this.dirty = true;
                this.repaint();
                break;
            case 10:
                switch (gameAction) {
                    case -6:
                    case FIRE:
                        switch (menuIndex) {
                            case 0:
                                playAsBlack = !playAsBlack;
                                break;
                            case 1:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                            default:
                                break;
                            case 2:
                                // A black human sees the board flipped, and the engine makes the
                                // first move on the game thread.
                                this.playerBlack = playAsBlack;
                                this.boardFlipped = playAsBlack;
                                this.blink = false;
                                this.state = 3;
                                // previousState is set, so the in-game menu's Back returns to this
                                // game.
                                this.previousState = 3;
                                this.heldPiece = 0;
                                lastTick = System.currentTimeMillis();
                                this.engine.newGame(level);
                                this.engine.copyBoard(this.board);
                                this.dirty = true;
                                if (this.playerBlack)
                                    this.engineThinking = true;
                                break;
                            case 3:
                                if (hasSavedGame) {
                                    // The engine is reset before loadGame passes it the saved
                                    // state. loadGame picks state 3 or 11, and previousState is
                                    // copied afterwards, so Back from the menu returns to the
                                    // restored mode.
                                    this.engine.newGame(0);
                                    this.loadGame();
                                    historyScroll = moveHistory.size() - this.historyLines;
                                    if (historyScroll < 0)
                                        historyScroll = 0;

                                    lastTick = System.currentTimeMillis();
                                    lastMoveSquare = parseSquare(this.engine.lastMove());
                                    this.previousState = this.state;
                                    this.heldPiece = 0;
                                    this.dirty = true;
                                    this.blink = false;
                                }
                                break;
                            case 4:
                                // Two-player games always start with White at the bottom, and
                                // nothing is sent to the engine thread.
                                this.playerBlack = false;
                                this.boardFlipped = false;
                                this.state = 11;
                                this.previousState = 11;
                                lastTick = System.currentTimeMillis();
                                this.engine.newGame(level);
                                this.engine.copyBoard(this.board);
                                this.engineThinking = false;
                                this.dirty = true;
                                break;
                            case 5:
                                this.state = 14;
                                break;
                            case 6:
                                this.state = 12;
                                break;
                            case 7:
                                this.midlet.exitApp();
                                break;
                            case 8:
                                this.state = 13;
                        }
                        break;
                    case UP:
                        --menuIndex;
                        if (menuIndex < 0)
                            menuIndex = 0;
                        break;
                    case LEFT:
                        if (menuIndex == 0)
                            playAsBlack = !playAsBlack;

                        if (menuIndex == 1)
                            --level;
                        break;
                    case 3:
                    case 4:
                    default:
                        break;
                    case RIGHT:
                        if (menuIndex == 0) {

                            playAsBlack = !playAsBlack;
                        }

                        if (menuIndex == 1) {
                            ++level;
                        }
                        break;
                    case DOWN:
                        ++menuIndex;
                        if (menuIndex > 8)
                            menuIndex = 8;
                }

                // The level is clamped after every key, so LEFT and RIGHT on row 1 cannot leave
                // 1..5.
                if (level < 1)
                    level = 1;

                if (level > 5)
                    level = 5;

                this.repaint();
                break;
            // Any key leaves help for the main menu.
            case 12:
                this.state = 10;
                this.repaint();
                break;
            // Any key leaves the about screen for the splash, and the next key rechecks the saved
            // game.
            case 13:
                this.state = 0;
                this.repaint();
                break;
            case 14:
                switch (gameAction) {
                    case -6:
                    case FIRE:
                        // FIRE on row 0 goes back and on row 1 toggles vibration; each branch
                        // repaints and returns, skipping the repaint at the end.
                        switch (this.optionIndex) {
                            case 0:
                                this.state = 10;
                                this.repaint();
                                return;
                            case 1:
                                this.optionFlags ^= 1;
                                this.repaint();
                                return;
                            default:
                                this.repaint();
                                return;
                        }
                    case UP:
                        --this.optionIndex;
                        if (this.optionIndex < 0)
                            this.optionIndex = 0;
                        break;
                    case LEFT:
                    case RIGHT:
                        // LEFT and RIGHT also toggle vibration when its row is highlighted.
                        if (this.optionIndex == 1)
                            this.optionFlags ^= 1;
                        break;
                    case DOWN:
                        ++this.optionIndex;
                        if (this.optionIndex > 3)
                            this.optionIndex = 3;
                }

                this.repaint();
        }

    }

    /**
     * Moves the cursor by screen direction. Flipped, the deltas are negated: from 36 (screen
     * square 27), RIGHT gives 35, which draws at 63 - 35 = 28, one square to the right on screen.
     * Moves off the board are ignored.
     */
    private void moveCursor(int x, int y) {
        int column = this.cursor % 8;
        int row = this.cursor / 8;
        int newColumn;
        int newRow;
        if (this.boardFlipped) {
            newColumn = column - x;
            newRow = row - y;
        } else {
            newColumn = column + x;
            newRow = row + y;
        }

        if (newColumn >= 0 && newColumn < 8 && newRow >= 0 && newRow < 8) {
            this.cursor = newColumn + 8 * newRow;
            this.dirty = true;
        }

    }

    /**
     * Adds a move to the history, either as a new numbered line or appended to the last line, and
     * scrolls to show the newest line.
     */
    private void addMoveToHistory(String move, boolean newLine) {
        String shortMove;
        // Keeps the first five characters of the move text, plus a sixth when that one is not a
        // space.
        if (move.length() > 5 && move.charAt(5) != ' ')
            shortMove = move.substring(0, 6);
        else
            shortMove = move.substring(0, 5);

        int size = moveHistory.size();
        String entry;
        if (newLine) {

            // The move number is the new line's position, so the first line reads "1." followed by
            // the move.
            entry = (new StringBuffer()).append(size + 1).append(".").append(shortMove).toString();
            moveHistory.addElement(entry);
            // With the new size of size + 1, this equals newSize - historyLines, so the last line
            // is at the bottom of the view.
            historyScroll = size - this.historyLines + 1;
        } else {
            // Appending needs an existing line. On an empty history elementAt(-1) throws, and the
            // move becomes its own unnumbered line instead.
            try {
                entry = (new StringBuffer()).append((String) moveHistory.elementAt(size - 1)).append(" ").append(shortMove).toString();
                moveHistory.setElementAt(entry, size - 1);
                historyScroll = size - this.historyLines;
            } catch (ArrayIndexOutOfBoundsException e) {
                System.out.println("blya na xyi");
                moveHistory.addElement(shortMove);
                historyScroll = size - this.historyLines + 1;
            }
        }

        if (historyScroll < 0)
            historyScroll = 0;

    }

    /**
     * Submits fromSquare and toSquare to the engine. Result 1 means the move was played; result 2
     * means a promotion piece must be chosen first. For any other result, only the board refresh
     * happens.
     */
    private void applyMove(int promotion) {
        int result = this.engine.move(this.fromSquare, this.toSquare, promotion);
        // Copying before the switch also undoes the local lift done by selectSquare when the
        // engine rejects the move.
        this.engine.copyBoard(this.board);
        switch (result) {
            case 1:
                // The human's elapsed time goes to the colour that moved.
                if (this.playerBlack)
                    blackTime += System.currentTimeMillis() - lastTick;
                else
                    whiteTime += System.currentTimeMillis() - lastTick;

                lastTick = System.currentTimeMillis();
                lastMoveSquare = this.toSquare;
                // A move by White starts a new history line: the human when playerBlack is false,
                // or the side that moved in state 11.
                this.addMoveToHistory(this.engine.lastMove(), !this.playerBlack);
                // Any shown hint is dropped once a move is played.
                showHint = false;
                this.gameResult = this.engine.getResult();
                if (this.gameResult > 0) {
                    this.showResult();
                } else {
                    this.state = this.previousState;
                    this.blink = false;
                    // In two-player mode the side to move and the view switch to the other player;
                    // against the engine, the game thread is asked for a reply.
                    if (this.state == 11) {
                        this.playerBlack = !this.playerBlack;
                        this.boardFlipped = !this.boardFlipped;
                    } else
                        this.engineThinking = true;
                }
                break;
            case 2:
                // The promotion screen starts on choice 0 and returns to the current screen
                // afterwards. The destination is outlined where the preview blinks.
                promotionPiece = 0;
                this.previousState = this.state;
                this.state = 4;
                lastMoveSquare = this.toSquare;
        }

        this.dirty = true;
        this.repaint();
    }

    /**
     * The first press lifts the piece under the cursor off the local board. An empty square leaves
     * heldPiece at 0, so the next press lifts again. The second press drops on the cursor square
     * and submits with promotion 0; legality is left to the engine.
     */
    private void selectSquare() {
        int square = this.cursor;
        if (this.heldPiece == 0) {
            this.heldPiece = this.board[square];
            this.board[square] = 0;
            this.fromSquare = square;
        } else {
            this.heldPiece = 0;
            this.toSquare = square;
            this.applyMove(0);
        }

    }

    private boolean loadGame() {
        try {
            // Record 1 holds 260 big-endian ints in bytes 0..1039, a mode byte at 1040, and the
            // white and black clocks little-endian at 1041..1048 and 1049..1056, as saveGame
            // writes them.
            RecordStore record = RecordStore.openRecordStore("chess", true);
            if (record.getNumRecords() > 0) {
                byte[] bytes = record.getRecord(1);
                int[] gameState = new int[260];
                // Each int joins four bytes, most significant first, masking each with 0xff so
                // negative bytes do not spread sign bits.
                for (int i = 0; i < 260; ++i)
                    gameState[i] = ((bytes[i * 4] & 0xff) << 24) + ((bytes[i * 4 + 1] & 0xff) << 16) + ((bytes[i * 4 + 2] & 0xff) << 8) + (bytes[i * 4 + 3] & 0xff);

                // The engine receives the decoded state together with the history vector.
                this.engine.loadState(gameState, moveHistory);
                whiteTime = (bytes[1041] & 0xffL) + ((bytes[1042] & 0xffL) << 8) + ((bytes[1043] & 0xffL) << 16) + ((bytes[1044] & 0xffL) << 24) + ((bytes[1045] & 0xffL) << 32) + ((bytes[1046] & 0xffL) << 40) + ((bytes[1047] & 0xffL) << 48) + ((bytes[1048] & 0xffL) << 56);
                blackTime = (bytes[1049] & 0xffL) + ((bytes[1050] & 0xffL) << 8) + ((bytes[1051] & 0xffL) << 16) + ((bytes[1052] & 0xffL) << 24) + ((bytes[1053] & 0xffL) << 32) + ((bytes[1054] & 0xffL) << 40) + ((bytes[1055] & 0xffL) << 48) + ((bytes[1056] & 0xffL) << 56);
                // Element 1 of the engine state equal to 1 makes the human Black, with the board
                // flipped to match.
                if (gameState[1] == 1) {
                    this.playerBlack = true;
                    this.boardFlipped = true;
                } else {
                    this.playerBlack = false;
                    this.boardFlipped = false;
                }

                this.engine.copyBoard(this.board);
                this.state = 3;
                // Mode 0 restores an engine game with the human to move, and mode 2 restores a
                // two-player game in state 11.
                switch (bytes[1040]) {
                    case 0:
                        this.engineThinking = false;
                        break;
                    case 1:
                        this.engineThinking = true;
                        // When the engine was mid-move at save time, the side to move is the
                        // engine, so playerBlack and the board view are flipped back to the
                        // human's colour relative to the stored side.
                        this.playerBlack = !this.playerBlack;
                        this.boardFlipped = this.playerBlack;
                        break;
                    case 2:
                        this.state = 11;
                        this.engineThinking = false;
                        System.out.println("dva");
                }
            }

            record.closeRecordStore();
        } catch (Exception e) {
            // Any failure while reading disables the Saved Game entry.
            System.out.println("vipiska");
            hasSavedGame = false;
        }

        return true;
    }

    private void saveGame() {
        // The state from the engine is written as 260 ints, 4 bytes each, most significant first.
        int[] gameState = this.engine.getState();
        // Record layout: 260 big-endian ints, a mode byte, then white and black clocks (little-endian longs).
        byte[] data = new byte[1057];

        for (int i = 0; i < 260; ++i) {
            data[i * 4] = (byte) (gameState[i] >> 24 & 255);
            data[i * 4 + 1] = (byte) (gameState[i] >> 16 & 255);
            data[i * 4 + 2] = (byte) (gameState[i] >> 8 & 255);
            data[i * 4 + 3] = (byte) (gameState[i] & 255);
        }

        // Mode 2 marks a two-player game, found through previousState when saving from the in-game
        // menu. Otherwise mode 1 records that the engine was due to move.
        if (this.previousState != 11 && this.state != 11) {
            if (this.engineThinking)
                data[1040] = 1;
            else
                data[1040] = 0;
        } else {
            data[1040] = 2;
        }

        // Each clock is stored low byte first; loadGame shifts the bytes back by 0, 8, up to 56
        // bits.
        data[1041] = (byte) ((int) (whiteTime & 255L));
        data[1042] = (byte) ((int) (whiteTime >> 8 & 255L));
        data[1043] = (byte) ((int) (whiteTime >> 16 & 255L));
        data[1044] = (byte) ((int) (whiteTime >> 24 & 255L));
        data[1045] = (byte) ((int) (whiteTime >> 32 & 255L));
        data[1046] = (byte) ((int) (whiteTime >> 40 & 255L));
        data[1047] = (byte) ((int) (whiteTime >> 48 & 255L));
        data[1048] = (byte) ((int) (whiteTime >> 56 & 255L));
        data[1049] = (byte) ((int) (blackTime & 255L));
        data[1050] = (byte) ((int) (blackTime >> 8 & 255L));
        data[1051] = (byte) ((int) (blackTime >> 16 & 255L));
        data[1052] = (byte) ((int) (blackTime >> 24 & 255L));
        data[1053] = (byte) ((int) (blackTime >> 32 & 255L));
        data[1054] = (byte) ((int) (blackTime >> 40 & 255L));
        data[1055] = (byte) ((int) (blackTime >> 48 & 255L));
        data[1056] = (byte) ((int) (blackTime >> 56 & 255L));

        try {
            RecordStore rec = RecordStore.openRecordStore("chess", true);
            // The store keeps a single save: the first save adds record 1, and later saves
            // overwrite it.
            if (rec.getNumRecords() == 0)
                rec.addRecord(data, 0, 1057);
            else
                rec.setRecord(1, data, 0, 1057);

            rec.closeRecordStore();
            hasSavedGame = true;
        } catch (Exception e) {
            System.out.println("zapiska");
        }

    }

    /**
     * Result 1 blinks the piece with value 6 and result 2 the one with value -6, in state 8. Any
     * other result shows the plain final board in state 15.
     */
    private void showResult() {
        if (this.gameResult == 1)
            this.heldPiece = 6;
        else {
            if (this.gameResult != 2) {
                this.state = 15;
                return;
            }

            this.heldPiece = -6;
        }

        this.state = 8;

        // The first square holding that value becomes the cursor and is emptied, so blinking
        // alternates between the piece and an empty square.
        for (int square = 0; square < 64; ++square) {
            if (this.board[square] == this.heldPiece) {
                this.cursor = square;
                this.board[square] = 0;
                break;
            }
        }

        this.dirty = true;
    }

    /**
     * Starts a new game thread. A thread already running stops at its next loop check, because the
     * field now names the new one. lastTick is reset, so paused time is not charged.
     */
    final synchronized void startGame() {
        this.thread = new Thread(this);
        this.thread.start();
        lastTick = System.currentTimeMillis();
    }

    /**
     * Clearing the field ends run after its current search or sleep.
     */
    final synchronized void stopGame() {
        this.thread = null;
    }

    /**
     * Reads characters 3 and 4 as the destination file and rank. For 'e' and '4', x = 4 and y = 56
     * - 52 = 4, giving 36. Text shorter than five characters gives -1.
     */
    private int parseSquare(String move) {
        if (move.length() >= 5) {
            int x = move.charAt(3) - 97;
            int y = 56 - move.charAt(4);
            return x + 8 * y;
        } else
            return -1;
    }

    /**
     * Game loop, until stopGame: runs a pending hint search or engine move, charges elapsed time
     * to the side to move, toggles the blink flag, and repaints about every 300 ms (150 ms while a
     * result is shown in state 8).
     */
    public final void run() {
        // Both loops test the same condition, so they end together once stopGame or a new
        // startGame changes the field.
        while (this.thread == Thread.currentThread()) {
            while (this.thread == Thread.currentThread()) {
                // findHint blocks this thread; its text is shown by drawGameScreen under the
                // status.
                if (this.searchingHint) {
                    this.engineText = this.engine.findHint();
                    this.searchingHint = false;
                    this.repaint();
                }

                if (this.engineThinking) {
                    this.engineText = this.engine.computeMove();
                    synchronized (this) {
                        // The new move is applied to the local board under the canvas lock, the
                        // same monitor as the clock task and startGame/stopGame.
                        lastMoveSquare = parseSquare(this.engineText);
                        this.engine.copyBoard(this.board);
                    }

                    // The engine's move starts a new line when the engine plays White, that is,
                    // when the human is Black.
                    this.addMoveToHistory(this.engineText, this.playerBlack);
                    this.gameResult = this.engine.getResult();
                    if (this.gameResult > 0) {
                        this.showResult();
                    }

                    this.dirty = true;
                    // With vibration enabled, the device vibrates for 500 ms after each engine
                    // move.
                    if ((this.optionFlags & 1) == 1) {
                        Display.getDisplay(this.midlet).vibrate(500);
                    }

                    // playerBlack is the human's colour here, so the engine's thinking time goes
                    // to the opposite clock; the canvas lock keeps the clock task from charging
                    // the same interval.
                    synchronized (this) {
                        this.engineThinking = false;
                        if (!this.playerBlack) {
                            blackTime += System.currentTimeMillis() - lastTick;
                        } else {
                            whiteTime += System.currentTimeMillis() - lastTick;
                        }
                    }
                } else if (this.state == 3 || this.state == 11) {
                    if (this.playerBlack) {
                        blackTime += System.currentTimeMillis() - lastTick;
                    } else {
                        whiteTime += System.currentTimeMillis() - lastTick;
                    }
                }

                // Resetting lastTick on every pass means the next pass charges only the time since
                // this one.
                lastTick = System.currentTimeMillis();
                this.blink = !this.blink;
                // Only screens with blinking parts are repainted from here; menus repaint from
                // keyPressed.
                if (this.state == 3 || this.state == 8 || this.state == 9 || this.state == 4 || this.state == 11) {
                    this.repaint();
                }

                try {
                    // The result screen blinks twice as fast as the rest.
                    if (this.state == 8) {
                        Thread.sleep(150L);
                    } else {
                        Thread.sleep(300L);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * Creates the timer only once, so repeated calls do not add more tasks. The task runs at once
     * and then every 500 ms.
     */
    protected final void startClock() {
        if (clockTimer == null) {
            clockTimer = new Timer();
            clockTimer.schedule(new TimerTask() {
                // Every 500 ms while the engine is thinking, adds elapsed time to the engine's
                // clock and resets lastTick so the clock display keeps moving during a long
                // search; it shares lastTick with the game loop and takes the canvas lock, as the
                // loop does when it charges the engine's move, so the counts do not overlap.
                public final void run() {
                    // The task only acts while the engine is thinking and does nothing on the
                    // human's turn.
                    synchronized (ChessCanvas.this) {
                        if (engineThinking) {
                            if (!playerBlack) {
                                blackTime += System.currentTimeMillis() - lastTick;
                            } else {
                                whiteTime += System.currentTimeMillis() - lastTick;
                            }

                            lastTick = System.currentTimeMillis();
                            repaint();
                        }
                    }
                }
            }, 0L, 500L);
        }

    }
}
