import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The class the phone starts: it makes the ChessCanvas once and shows it; the canvas's game loop
 * runs while the MIDlet is active.
 */
public final class ChessMIDlet extends MIDlet {
    private ChessCanvas canvas = null;

    protected final void startApp() {
        // startApp runs again after pauseApp, so the canvas and its game survive a pause.
        if (this.canvas == null)
            this.canvas = new ChessCanvas(this);

        Display.getDisplay(this).setCurrent(this.canvas);
        this.canvas.startGame();
    }

    protected final void pauseApp() {
        this.canvas.stopGame();
    }

    protected final void destroyApp(boolean unconditional) {
        this.canvas.stopGame();
    }

    final void exitApp() {
        // notifyDestroyed does not call destroyApp, so the game is stopped here first.
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
