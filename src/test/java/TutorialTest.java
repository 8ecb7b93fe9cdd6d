import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tutorial scripts open as a new player meets them. Script 0 (after the first finished
 * run, the intro) is a popup over the run setup panel of the level map (36) that holds Play until
 * FIRE closes it. Script 1 (after the second finished run) waits for the main menu: its popup
 * opens over 6, FIRE takes the player to the upgrades (39), dimmed but for the first upgrade, and
 * FIRE there gives that level for free. A finished script is marked done in the saved profile
 * (RMSHeader byte 164 + script).
 */
public class TutorialTest {

    @Test
    public void tutorialsOpenOverTheirStatesAdvanceOnTheirKeysAndClose() {
        // Needs a new profile: it must be the first to boot the game in its JVM, or the sound
        // prompt never comes back.
        Phone.start();
        assertTrue(Phone.reach(3, 30000));
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(14, 30000));
        // The first-launch run; finishing it counts as the first finished run.
        Phone.playRun();
        toLevelMap();

        // the first node of the map and its panel: script 0 opens over it and holds Play
        Phone.frames(10);
        // Two taps: the first picks the node, the second opens its run setup panel.
        Phone.tap(120, 75);
        Phone.tap(120, 75);
        assertTrue("no tutorial popup over the run setup", Sprite.popupCount > 0);
        // Play is held by the popup, so LSK leaves the game on the map.
        Phone.press(Phone.LSK);
        Phone.frames(10);
        assertEquals(36, GameScreen.gameState);
        Phone.press(Phone.FIRE);
        // Byte 164 + 0 marks script 0 done.
        assertEquals("script 0 not marked done", 1, GameBase.loadRecord("RMSHeader")[164]);

        // Play, FIRE on the mission briefing, the second run
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(14, 20000));
        Phone.press(Phone.FIRE);
        Phone.playRun();
        toLevelMap();
        Phone.press(Phone.RSK);
        assertTrue(Phone.reach(6, 20000));
        Phone.frames(5);
        assertTrue("no tutorial popup over the main menu", Sprite.popupCount > 0);
        // Coins before the free level, read from the saved header.
        int coins = GameBase.readInt(GameBase.loadRecord("RMSHeader"), 24);

        Phone.press(Phone.FIRE);
        assertTrue("the tutorial did not open the upgrades", Phone.reach(39, 10000));
        // thirdUpgradeLevel is the first upgrade on page 39.
        assertEquals(0, Controller.thirdUpgradeLevel);
        Phone.press(Phone.FIRE);
        assertEquals(1, Controller.thirdUpgradeLevel);
        byte[] header = GameBase.loadRecord("RMSHeader");
        // The level was free, so the saved coins are unchanged.
        assertEquals("the upgrade was not free", coins, GameBase.readInt(header, 24));
        assertEquals("script 1 not marked done", 1, header[165]);
    }

    /** From the end of a finished run (43) over its results (34) to the level map (36). */
    private static void toLevelMap() {
        assertTrue("the run did not end", Phone.reach(43, 30000));
        Phone.tap(120, 160);
        assertTrue(Phone.reach(34, 10000));
        // Two FIREs: the first ends the count-up, the second leaves for the map.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(36, 20000));
    }
}
