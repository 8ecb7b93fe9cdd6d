import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Missions and pre-run boosts, one player's session in order: a failed mission shows what was
 * missing, a met one moves its stage on and saves the MISSION record, and a boost of the run
 * setup panel is paid when equipped and refunded when taken off.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MissionTest {

    /** Node y of mission mode k on the first page of the level map. */
    private static int node(int k) {
        return 75 + 24 * k;
    }

    private static boolean field(String name) {
        return ((Boolean) Phone.get(name)).booleanValue();
    }

    private static int coins() {
        return ((Integer) Phone.get("coins2")).intValue();
    }

    /** Taps mission node k of the map until its run setup panel is open. */
    private static void openLevel(int k) throws Exception {
        for (int i = 0; i < 2 && !field("flagD"); i++) {
            Phone.tap(120, node(k));
        }
        assertTrue("panel open", field("flagD"));
    }

    /** Leaves the results (34 or 35) for the level map with FIRE. */
    private static void continueToMap(int results) {
        assertTrue(Phone.reach(results, 10000));
        for (int i = 0; i < 5 && GameScreen.level == results; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(20);
        }
        assertTrue(Phone.reach(36, 20000));
        Phone.frames(10);
    }

    @Test
    public void aFailedMissionShowsWhatIsMissing() {
        Phone.toMainMenu();
        Phone.startRun();
        // no dodging: each obstacle costs a life; FIRE on the briefing that holds the run again
        long end = System.currentTimeMillis() + 90000;
        while (GameScreen.level != 43 && System.currentTimeMillis() < end) {
            int d = Controller.distance;
            Phone.frames(10);
            if (GameScreen.level == 14 && Controller.distance == d) {
                Phone.press(Phone.FIRE);
            }
        }
        assertEquals(43, GameScreen.level);
        assertTrue("failed", GameScreen.hasFlags(1));
        Phone.frames(60);
        assertTrue("kill count shortfall", Sprite.getText(2063).indexOf("953") >= 0);
        Phone.tap(120, 160);
        continueToMap(35);
    }

    @Test
    public void bMetMissionMovesItsStageOnAndIsSaved() throws Exception {
        assertEquals(0, GameBase.loadRecord("MISSION")[2]);
        Phone.press(Phone.RSK); // close the panel reopened for the failed level
        Phone.frames(10);
        openLevel(2);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(14, 20000));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(43, 30000));
        assertTrue("met", !GameScreen.hasFlags(1));
        assertEquals("chapter 0, mode 2 (distance) at stage 1", 1, GameBase.loadRecord("MISSION")[2]);
    }

    @Test
    public void cBoostIsPaidWhenEquippedAndRefundedWhenTakenOff() throws Exception {
        Phone.frames(60);
        Phone.tap(120, 160);
        continueToMap(34);
        openLevel(2);
        // the first panel after a won run may explain the boosts first
        Phone.frames(10);
        if (field("actionSent")) {
            Phone.press(Phone.FIRE);
        }

        Sprite boost = Sprite.menuSprites[11];
        int x = boost.x + boost.params[7] / 2;
        int y = boost.y + boost.params[8] / 2;
        int coins = coins();
        int price = Sprite.itemCosts[1];
        Phone.tap(x, y);
        assertEquals(coins - price, coins());
        assertEquals("equipped frame", 44, boost.params[5]);
        Phone.tap(x, y);
        assertEquals(coins, coins());
        assertEquals("unequipped frame", 42, boost.params[5]);

        // the second boost is paid in ISO-8, of which there is none: to the store (24)
        boost = Sprite.menuSprites[12];
        Phone.tap(boost.x + boost.params[7] / 2, boost.y + boost.params[8] / 2);
        assertTrue(Phone.reach(24, 5000));
    }
}
