import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A run ends on the end-of-run scene (43); a tap there leads through the loading screen (49)
 * to the results, 35 for a failed run and 34 for a finished one, which count up to the score;
 * FIRE skips the count-up, and FIRE then goes back to the map (36). A finished run's reward is
 * counted into the coins and saved, and its node is marked done. The last life lost leads to
 * the continue countdown (12); FIRE pays its price in coins and the same run goes on, and with too
 * few coins the continue is refused.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest {

    /**
     * Methods run in name order: t1 ends on the map (36), where t2 starts, and t3 starts on the
     * map t2 leaves.
     */
    @BeforeClass
    public static void boot() {
        Phone.toMainMenu();
    }

    /** The score row of the results as it counts up. */
    static int shownScore() {
        return ((Integer) Phone.get("countedScore")).intValue();
    }

    static int savedCoins() {
        // The saved coins are an int at offset 24 of the header record.
        return GameBase.readInt(GameBase.loadRecord("RMSHeader"), 24);
    }

    @Test
    public void t1FailedRunGoesToTheFailureResults() {
        Phone.startRun();
        // No dodging, so the runner loses its last life and the countdown comes up.
        Phone.runInto(12);
        // a continue costs 25 coins and a new player has none: refused; the countdown runs out
        Phone.press(Phone.FIRE);
        assertEquals(12, GameScreen.gameState);
        assertEquals(0, GameScreen.getCoins());
        // screenSprites[0] is the continue button.
        assertTrue("the continue is disabled", Sprite.screenSprites[0].isDisabled());
        assertTrue(Phone.reach(43, 10000));
        // Flag 1 marks a failed run.
        assertTrue("failed", GameScreen.hasFlags(1));
        Phone.frames(20);
        Phone.tap(120, 160);
        assertTrue(Phone.reach(35, 10000));
        // Checked just after reaching 35, before the count-up can finish.
        assertFalse("still counting up", GameScreen.countUpDone);
        Phone.press(Phone.FIRE);
        Phone.frames(10);
        // The first FIRE only finishes the count-up; the second leaves.
        assertEquals("FIRE skips the count-up and stays", 35, GameScreen.gameState);
        assertTrue(GameScreen.countUpDone);
        Phone.press(Phone.FIRE);
        assertTrue("FIRE goes back to the map", Phone.reach(36, 20000));
    }

    @Test
    public void t2FinishedRunIsRewardedAndCounted() {
        // the map reopens the run panel of the node played last: Play
        Phone.frames(10);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(14, 20000));
        Phone.press(Phone.FIRE);
        // The node of the run being played, read once the briefing is gone.
        int node = GameScreen.activeSprite.id;
        int coins = GameScreen.getCoins();
        Phone.playRun();
        assertEquals(43, GameScreen.gameState);
        assertFalse("finished, not failed", GameScreen.hasFlags(1));
        assertTrue("reward counted into the coins", GameScreen.getCoins() > coins);
        // The reward is already saved when the run ends, not only later.
        assertEquals("and saved", GameScreen.getCoins(), savedCoins());
        // Route value 4 marks a done node.
        assertEquals("the node is done", 4, GameScreen.getRouteValue(node));

        Phone.frames(20);
        Phone.tap(120, 160);
        assertTrue(Phone.reach(34, 10000));
        int score = Controller.getScore();
        // Assumes the count-up takes more than five frames and the score is above zero.
        Phone.frames(5);
        assertTrue("the results count up", shownScore() < score);
        for (int i = 0; i < 600 && shownScore() != score; i++) {
            Phone.frames(1);
        }
        assertEquals("the count-up ends at the score", score, shownScore());
        Phone.press(Phone.FIRE);
        assertTrue("FIRE goes on to the map", Phone.reach(36, 20000));
    }

    @Test
    public void t3PaidContinueGoesOnWithTheSameRun() {
        Phone.playFirstLevel();
        Phone.runInto(12);
        // The coins rewarded in t2 pay the 25-coin continue here.
        int coins = GameScreen.getCoins();
        int fell = Controller.distance;
        Phone.press(Phone.FIRE);
        assertEquals("the price is paid", coins - 25, GameScreen.getCoins());
        assertEquals(14, GameScreen.gameState);
        Phone.frames(10);
        assertEquals(14, GameScreen.gameState);
        assertTrue("the run goes on from where it fell", Controller.distance > fell);
    }
}
