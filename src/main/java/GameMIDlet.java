import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: one full-screen GameScreen; its loop starts when the screen is first shown.
 */
public class GameMIDlet extends MIDlet {
    private GameScreen screen;

    protected void startApp() {
        // startApp runs again after every pause, so the screen is built and shown only once; later
        // calls resume it.
        if (screen == null) {
            screen = new GameScreen(this, Display.getDisplay(this));
            Display.getDisplay(this).setCurrent(screen);
        } else {
            screen.resume();
        }
    }

    protected void pauseApp() {
        screen.pause();
    }

    protected void destroyApp(boolean unconditional) {
        GameBase.quit();
    }
}
