import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * A new player starts the game, answers the sound prompt, plays the first-launch intro
 * run (3 -> 4 -> 14 without the main menu), and goes on from its results over the level map to
 * the main menu; the profile then carries the seen-menu flag, so later launches skip the intro.
 */
public class FirstLaunchTest {

    @Test
    public void aNewPlayerPlaysTheIntroAndReachesTheMainMenu() {
        Phone.start();
        assertTrue("no sound prompt", Phone.reach(3, 30000));
        Phone.press(Phone.LSK);
        assertTrue("no intro run", Phone.reach(14, 30000));
        Phone.playRun();
        assertTrue("the intro did not end", Phone.reach(43, 30000));
        // A tap on the screen centre leaves the end of the run (43) for the results.
        Phone.tap(120, 160);
        assertTrue("no results", Phone.reach(34, 10000));
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue("no level map", Phone.reach(36, 20000));
        Phone.press(Phone.RSK);
        assertTrue("no main menu", Phone.reach(6, 20000));
        // Flag 128 is the seen-menu flag, set once the main menu is reached.
        assertTrue(GameScreen.hasFlags(128));

        // the upgrades and back: leaving them saves the profile
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(39, 10000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.reach(6, 10000));
        // Bit 0x40 of the int at header offset 4 is checked only after leaving the upgrades, which
        // saves the profile.
        assertEquals(0x40, GameBase.readInt(GameBase.loadRecord("RMSHeader"), 4) & 0x40);
    }
}
