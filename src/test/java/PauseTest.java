import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Pausing a run (14 -> 11 -> 14) by the soft key or a tap on the pause icon, the pause menu's help
 * (17) and sub-screen (13), and the phone's interruptions: the MIDlet paused and started again,
 * and another screen shown over the game. Every test starts and ends in the run.
 */
public class PauseTest {

    @BeforeClass
    public static void startRun() {
        // start() boots the game only once per JVM, so this class may find the game where another
        // class left it. The sound prompt check then fails unless this class boots first.
        Phone.start();
        assertTrue("sound prompt", Phone.reach(3, 30000));
        // A fresh profile: the sound prompt leads into the first-launch intro run.
        Phone.press(Phone.LSK);
        assertTrue("run", Phone.reach(14, 30000));
        // The second check makes sure the run is still in 14 after 15 frames, not just passing
        // through it.
        Phone.frames(15);
        assertTrue("run", Phone.reach(14, 3000));
    }

    static void tapButton(int id) {
        // Ten frames first, so the current screen has laid out its sprites before one is looked up
        // by id.
        Phone.frames(10);
        Phone.tap(Sprite.screenSprites, Sprite.screenCount, id);
    }

    static void expect(int state) {
        assertTrue("state " + state + ", not " + GameScreen.gameState, Phone.reach(state, 3000));
    }

    @Test
    public void pauseFreezesTheRunUntilResumed() {
        // LSK pauses; the distance must not move while the pause menu is up.
        Phone.press(Phone.LSK);
        expect(11);
        int distance = Controller.distance;
        Phone.frames(20);
        assertEquals("frozen", distance, Controller.distance);

        // Layout id 19 opens the help (17) and id 20 the sub-screen (13); RSK brings each back to
        // the pause menu.
        tapButton(19);
        expect(17);
        Phone.press(Phone.RSK);
        expect(11);
        tapButton(20);
        expect(13);
        Phone.press(Phone.RSK);
        expect(11);
        assertEquals(distance, Controller.distance);

        // RSK on the pause menu itself resumes the run.
        Phone.press(Phone.RSK);
        expect(14);
        Phone.frames(10);
        assertTrue("running", Controller.distance > distance);
    }

    @Test
    public void aTapOnThePauseIconPausesTheRun() {
        Phone.tap(225, 20);
        expect(11);
        Phone.press(Phone.RSK);
        expect(14);
    }

    @Test
    public void phoneInterruptionsPauseTheRun() throws Exception {
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(GameBase.midlet);
        // The phone's pause is called directly. For 300 ms the frame counter must not move.
        midlet.pauseApp();
        int tick = GameBase.tick;
        Phone.sleep(300);
        assertEquals("suspended", tick, GameBase.tick);
        midlet.startApp();
        // A resumed MIDlet comes back to the pause menu, not straight into the run.
        expect(11);
        Phone.press(Phone.RSK);
        expect(14);

        Display display = Display.getDisplay(GameBase.midlet);
        display.setCurrent(new Form("Incoming call"));
        // The first wait lets the hidden screen stop its loop before the tick is sampled.
        Phone.sleep(300);
        tick = GameBase.tick;
        Phone.sleep(300);
        assertEquals("hidden", tick, GameBase.tick);
        // Showing the game screen again also leaves it paused.
        display.setCurrent(Phone.screen);
        expect(11);
        Phone.press(Phone.RSK);
        expect(14);
    }
}
