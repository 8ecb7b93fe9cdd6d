import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The upgrade pages 39 and 37, opened from the main menu. */
public class UpgradeTest {

    /** Row of the buy button of the first upgrade on page 39. */
    private static final int BUY_FIRST = 8;

    @Test
    public void buyingAnUpgradeLevelRaisesItAndSpendsCoins() {
        Phone.toMainMenu();
        Phone.frames(60);
        // 1000 coins cover one level at 100, with a round 900 left to check.
        GameScreen.setCoins(1000);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(39, 5000));

        // One tap buys one level: the level rises, the price (100) leaves the coins, the header
        // is saved, and no message comes up.
        Phone.tapItem(BUY_FIRST);
        assertEquals(1, Controller.thirdUpgradeLevel);
        assertEquals(900, GameScreen.getCoins());
        assertEquals(0, Sprite.popupCount);
        byte[] header = GameBase.loadRecord("RMSHeader");
        assertEquals(900, GameBase.readInt(header, 24));
        // Upgrade levels are saved from header byte 88: byte 88 + 2 holds thirdUpgradeLevel, and
        // byte 88 holds firstUpgradeLevel.
        assertEquals(1, header[88 + 2]);

        // The next level needs more progress: the message 797 shows and nothing is spent.
        Phone.tapItem(BUY_FIRST);
        // popups[1] carries the message; the level and coins stay as they were.
        assertEquals(797, Sprite.popups[1].params[5]);
        assertEquals(1, Controller.thirdUpgradeLevel);
        assertEquals(900, GameScreen.getCoins());
        Phone.press(Phone.RSK);

        // Page 37 (RIGHT) buys with FIRE; LEFT goes back, RSK returns to the main menu.
        Phone.press(Phone.RIGHT);
        assertTrue(Phone.reach(37, 5000));
        Phone.press(Phone.FIRE);
        assertEquals(1, Controller.firstUpgradeLevel);
        // This level also costs 100: 900 becomes 800.
        assertEquals(800, GameScreen.getCoins());
        Phone.press(Phone.LEFT);
        assertTrue(Phone.reach(39, 5000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.reach(6, 5000));
        assertEquals(1, GameBase.loadRecord("RMSHeader")[88]);
    }
}
