/*
 * Lifecycle wrapper for the game: the constructor builds the game screen and starts its thread
 * once, startApp shows that screen on each start or resume, pauseApp hides it, and destroyApp
 * stops the game and clears the display before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {

    public MainMidlet() {
        midlet = this;
        display = Display.getDisplay(this);
        try {
            gameScreen = new GameScreen(this);
            // The thread is a static of GameScreen started only here, so a resume through startApp
            // never starts it a second time.
            GameScreen.gameThread.start();
        } catch (Exception e) {
            e.printStackTrace();
            // Rethrowing unchecked makes construction fail outright rather than leave a MIDlet
            // with no screen.
            throw new RuntimeException(e.toString());
        }
    }



    public final void startApp() {
        // Runs on every resume as well as the first start.
        display.setCurrent(gameScreen);
    }

    public final void pauseApp() {
        if (gameScreen != null) {
            gameScreen.hideNotify();
        }
        notifyPaused();
    }

    public final void destroyApp(boolean unconditional) {
        if (gameScreen != null) {
            GameScreen.stopGame();
        }
        gameScreen = null;
        if (display != null) {
            display.setCurrent(null);
        }
        display = null;
        notifyDestroyed();
    }

    /**
     * Quitting goes through destroyApp so the same stop and cleanup run before notifyDestroyed.
     */
    public final void quit() {
        destroyApp(false);
    }
    public static Display display;
    public static GameScreen gameScreen;
    public static MIDlet midlet;

}
