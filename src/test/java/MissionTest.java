import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Missions and pre-run boosts, one player's session in order: the runner counts the obstacles it
 * clears on a kill mission, met before the goal, and runs the clock of a timed mission; a failed
 * mission shows what was missing, a met one moves its stage on and saves the MISSION record, and a
 * boost of the run setup panel is paid when equipped and refunded when taken off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

    /** Node y of mission mode k on the first page of the level map. */
    private static int node(int k) {
        // Node 0 is at y 75 and node 5 at 75 + 24 x 5 = 195.
        return 75 + 24 * k;
    }

    private static boolean field(String name) {
        return ((Boolean) Phone.get(name)).booleanValue();
    }

    private static int coins() {
        return ((Integer) Phone.get("coinBalance")).intValue();
    }

    /** Taps mission node k of the map until its run setup panel is open. */
    private static void openLevel(int k) {
        // The loop makes at most two taps; if neither opens the panel, the assertion below fails.
        for (int i = 0; i < 2 && !field("runSetupOpen"); i++) {
            Phone.tap(120, node(k));
        }
        assertTrue("panel open", field("runSetupOpen"));
        // the first panel after a won run may explain the boosts first
        Phone.frames(10);
        if (field("actionSent")) {
            Phone.press(Phone.FIRE);
        }
    }

    /** Plays mission node k: a panel the map reopened is closed, k's panel opened, Play, FIRE. */
    private static void playLevel(int k) {
        if (field("runSetupOpen")) {
            Phone.press(Phone.RSK);
            Phone.frames(10);
        }
        openLevel(k);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(14, 20000));
        Phone.press(Phone.FIRE);
    }

    /** Leaves the results (34 or 35) for the level map with FIRE. */
    private static void continueToMap(int results) {
        assertTrue(Phone.reach(results, 10000));
        // The loop presses FIRE at most five times, 20 frames apart, while the results stay on.
        for (int i = 0; i < 5 && GameScreen.gameState == results; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(20);
        }
        assertTrue(Phone.reach(36, 20000));
        Phone.frames(10);
    }

    /** Waits until the runner is past x pixels; FIRE takes the mission briefing away. */
    private static void runTo(int x) {
        long end = System.currentTimeMillis() + 30000;
        // distance counts 1/256 pixels, so 2560 >> 8 = 10. The loop also stops when the run leaves
        // 14 or after 30 seconds.
        while ((Controller.distance >> 8) < x && GameScreen.gameState == 14 && System.currentTimeMillis() < end) {
            if (GameScreen.gameHeld) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(1);
        }
    }

    @Test
    public void aKillAndTimedMissionsAreCountedByTheRunner() {
        Phone.toMainMenu();
        Phone.startRun();
        assertEquals("node 0 is a kill mission", 0, GameScreen.currentMode);
        // FIRE clears the obstacle ahead in the runner's lane (1): at 200, then at 880
        runTo(10);
        Phone.press(Phone.FIRE);
        assertEquals(1, ((Integer) Phone.get("killCount")).intValue());
        runTo(660);
        Phone.press(Phone.FIRE);
        assertEquals(2, ((Integer) Phone.get("killCount")).intValue());
        assertTrue("met before the goal", GameScreen.isObjectiveMet());
        // The runner is still short of 960 pixels when the mission is met.
        assertTrue((Controller.distance >> 8) < 960);
        assertTrue(Phone.reach(43, 10000));
        // Flag 1 marks a failed mission, so a clear flag means the mission was met.
        assertTrue("met", !GameScreen.hasFlags(1));
        // MISSION byte k is the stage of mode k of chapter 0.
        assertEquals("chapter 0, mode 0 at stage 1", 1, GameBase.loadRecord("MISSION")[0]);

        // node 5, a timed mission: its clock takes a life each period while the runner runs
        Phone.frames(60);
        Phone.tap(120, 160);
        continueToMap(34);
        playLevel(5);
        Phone.playRun();
        assertTrue("the clock ran", GameScreen.elapsedTime > 0);
        // The runner starts with 3 lives, and the clock must have taken at least one.
        assertTrue("and took a life", Controller.getRemaining() < 3);
        assertTrue("met at the goal", GameScreen.gameState == 43 && !GameScreen.hasFlags(1));
        Phone.frames(60);
        Phone.tap(120, 160);
        continueToMap(34);
    }

    @Test
    public void bFailedMissionShowsWhatIsMissing() {
        playLevel(0);
        // no dodging: each obstacle costs a life; the continue (12) is left to run out
        Phone.runInto(43);
        assertTrue("failed", GameScreen.hasFlags(1));
        Phone.frames(60);
        // The results text 2063 must contain 953.
        assertTrue("kill count shortfall", Sprite.getText(2063).indexOf("953") >= 0);
        Phone.tap(120, 160);
        continueToMap(35);
    }

    @Test
    public void cMetMissionMovesItsStageOnAndIsSaved() {
        // Mode 2 is still at stage 0 when this test starts.
        assertEquals(0, GameBase.loadRecord("MISSION")[2]);
        playLevel(2);
        Phone.playRun();
        assertEquals(43, GameScreen.gameState);
        assertTrue("met", !GameScreen.hasFlags(1));
        assertEquals("chapter 0, mode 2 (distance) at stage 1", 1, GameBase.loadRecord("MISSION")[2]);
    }

    @Test
    public void dBoostIsPaidWhenEquippedAndRefundedWhenTakenOff() {
        Phone.frames(60);
        Phone.tap(120, 160);
        continueToMap(34);
        openLevel(2);

        Sprite boost = Sprite.menuSprites[11];
        // The tap goes to the middle of the boost, x + width / 2 (params[7] is the width,
        // params[8] the height): x 40 and width 30 give 55.
        int x = boost.x + boost.params[7] / 2;
        int y = boost.y + boost.params[8] / 2;
        int coins = coins();
        int price = Sprite.itemCosts[1];
        Phone.tap(x, y);
        assertEquals(coins - price, coins());
        assertEquals("equipped frame", 44, boost.params[5]);
        Phone.tap(x, y);
        // The second tap refunds the full price.
        assertEquals(coins, coins());
        assertEquals("unequipped frame", 42, boost.params[5]);

        // the second boost is paid in ISO-8, of which there is none: to the store (24)
        boost = Sprite.menuSprites[12];
        Phone.tap(boost.x + boost.params[7] / 2, boost.y + boost.params[8] / 2);
        assertTrue(Phone.reach(24, 5000));
    }
}
