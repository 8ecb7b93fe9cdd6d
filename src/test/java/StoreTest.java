import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The ISO-8 store and unlock codes. The billing stand-in answers "unpaid" unless the test itself
 * marks a purchase as paid. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoreTest {

    /**
     * Methods run in name order: t1 then t2. Each starts and ends on the main menu (6).
     */
    @BeforeClass
    public static void boot() {
        Phone.toMainMenu();
        Phone.frames(60);
    }

    private static void toUpgrades() {
        assertEquals(6, GameScreen.gameState);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(39, 5000));
    }

    private static void backToMainMenu() {
        assertTrue(Phone.reach(39, 5000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.reach(6, 5000));
    }

    /**
     * The store from a locked suit shows the unlock-code keypad (26); a typed code is
     * refused and cleared; a purchase from there or from the store list fails and comes back.
     */
    @Test
    public void t1PurchaseAndUnlockCodeAreRefused() {
        int balance = Controller.getBalance();
        // RIGHT moves to the next suit, which is locked; 40 frames let it settle before FIRE.
        Phone.press(Phone.RIGHT);
        Phone.frames(40);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(26, 5000));

        // Digits by FIRE on the focused key ('1', then '2' to its right); '*' deletes one.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.press('*');
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(361, Sprite.screenSprites[41].params[5]);
        // LSK submits the code; it is refused, and popup 4 shows the message.
        Phone.press(Phone.LSK);
        assertEquals(333, Sprite.popups[4].params[5]);
        // FIRE closes the message and the field reads -1, cleared.
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(-1, Sprite.screenSprites[37].params[5]);

        // '9' buys: the purchase ends on 29, whose back returns to the main menu.
        Phone.press('9');
        assertTrue(Phone.reach(29, 5000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.reach(6, 5000));

        // The store list (23) from the upgrades ('0'); '#' asks for packs, which fails too.
        toUpgrades();
        Phone.press('0');
        assertTrue(Phone.reach(23, 5000));
        Phone.press('#');
        assertTrue(Phone.reach(29, 5000));
        Phone.press(Phone.RSK);
        backToMainMenu();
        // Nothing was paid, so the balance is the same as before.
        assertEquals(balance, Controller.getBalance());
    }

    /** ISO-8 bought (marked paid by the test) are exchanged for coins on store tab B. */
    @Test
    public void t2IsoSpentOnCoins() {
        int balance = Controller.getBalance();
        toUpgrades();
        // Marked paid before LSK, so the purchase from the upgrades succeeds with 15 units.
        Billing.markPurchased(15);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(32, 5000));
        assertEquals(balance + 15, Controller.getBalance());
        // The balance is saved at once, as an int at offset 52 of the header.
        assertEquals(balance + 15, GameBase.readInt(GameBase.loadRecord("RMSHeader"), 52));
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(29, 5000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.reach(39, 5000));

        // Row 0 of tab B: 10 ISO-8 for 100 coins.
        int points = GameScreen.getPoints();
        Phone.press('0');
        assertTrue(Phone.reach(23, 5000));
        Phone.tapItem(0);
        // 10 ISO-8 are spent: balance + 15 becomes balance + 5, and 100 points come in.
        assertEquals(balance + 5, Controller.getBalance());
        assertEquals(points + 100, GameScreen.getPoints());
        // Not enough ISO-8 left: the store turns to the packs, which fail.
        Phone.tapItem(0);
        assertTrue(Phone.reach(29, 5000));
        assertEquals(balance + 5, Controller.getBalance());
        Phone.press(Phone.RSK);
        backToMainMenu();
    }
}
