import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Choose a level and play a run: main menu Play, a level of the map, its Play; the runner goes on
 * under keys, swipes and taps and the run ends on the end-of-run scene (43). Back on the map, the
 * back key leads to a working main menu.
 */
public class RunTest {

    @Test
    public void aRunChosenOnTheMapIsPlayedToItsEnd() {
        // Boots the game only if no other class in this JVM already did.
        Phone.toMainMenu();
        int energy = Controller.getEnergyPoints();
        Phone.startRun();
        assertEquals(14, GameScreen.gameState);
        assertEquals("a story run costs one energy", energy - 1, Controller.getEnergyPoints());

        // the runner advances; UP takes it a lane up, a tap spends a charge on the obstacle ahead, a
        // swipe down takes it a lane down
        int start = Controller.distance;
        Phone.frames(30);
        assertTrue("the runner advances", Controller.distance > start);
        Phone.press(Phone.UP);
        // UP moves toward lane 0, and a swipe down moves back to lane 1.
        assertEquals(0, Controller.instance.values[0]);
        // The distance has 8 fraction bits; this waits for 215 whole units.
        while ((Controller.distance >> 8) < 215) {
            Phone.frames(1);
        }
        int charges = Controller.instance.getCharges();
        Phone.tap(120, 200);
        assertEquals("a tap clears the obstacle ahead", charges - 1, Controller.instance.getCharges());
        Phone.swipe(120, 120, 120, 240);
        assertEquals(1, Controller.instance.values[0]);

        Phone.playRun();
        assertEquals(43, GameScreen.gameState);
        assertFalse("the run was finished, not failed", GameScreen.hasFlags(1));

        // results, back to the map, and back to the main menu
        Phone.frames(60);
        Phone.tap(120, 160);
        assertTrue(Phone.reach(34, 10000));
        // Up to five FIREs: the first may only end the count-up.
        for (int i = 0; i < 5 && GameScreen.gameState == 34; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(20);
        }
        assertTrue(Phone.reach(36, 20000));
        Phone.frames(10);
        Phone.press(Phone.RSK);
        assertTrue(Phone.reach(6, 20000));
        // Layout id 17 is Play on the main menu.
        assertNotNull("the main menu has its Play button", Sprite.byId(17));
    }
}
