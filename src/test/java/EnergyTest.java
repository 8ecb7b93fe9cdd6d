import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Energy (5 points) pays for a story run and refills one point per interval, counted from
 * the header's timestamp; the map (36) shows the time to the next point. With no energy, Play on
 * the map opens the refill popup: without ISO-8 its FIRE goes to the store, with enough it buys
 * the missing points ((5 - energy) x 10 ISO-8).
 */
public class EnergyTest {

    @Test
    public void energyIsSpentRefilledAndBought() throws Exception {
        Phone.toMainMenu();
        assertEquals(5, Controller.getEnergyPoints());
        Phone.startRun();
        assertEquals("a run costs one energy", 4, Controller.getEnergyPoints());

        // one interval later, as the refill clock reads it from the header timestamp
        Field stamp = Phone.field("energyRefillStart");
        // Moving the stamp back by one interval makes the refill clock see a full interval passed;
        // two frames let it add the point.
        stamp.setLong(null, stamp.getLong(null) - Phone.field("intervalMs").getInt(null));
        Phone.frames(2);
        assertEquals("refilled", 5, Controller.getEnergyPoints());

        // quit the run from the pause menu, and back to the map: it shows the time to the next point
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(11, 3000));
        Phone.frames(10);
        // Screen record 24 of the pause menu quits the run, and the LSK after it leads to the main
        // menu (6).
        Phone.tap(Sprite.screenSprites, Sprite.screenCount, 24);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(6, 20000));
        Phone.frames(10);
        // The map opens from the main menu at 62, 224, as in MainMenuTest.
        Phone.tap(62, 224);
        assertTrue(Phone.reach(36, 10000));
        // Minutes 00 to 06 and seconds 00 to 59: the wait for the next point shows as mm:ss, under
        // seven minutes.
        assertTrue(Sprite.getText(2070), Sprite.getText(2070).matches("0[0-6]:[0-5][0-9]"));

        // all energy used up: Play opens the refill popup, whose FIRE, short of ISO-8, goes to the
        // store; there 50 ISO-8 are bought (the billing stand-in told to accept) and the store
        // returns to the map's run panel
        Controller.setEnergyPoints(0);
        Billing.markPurchased(50);
        // Node 0 of the map (y 75) is tapped twice to reach its run panel. LSK there is Play,
        // which with no energy stays on the map.
        Phone.tap(120, 75);
        Phone.tap(120, 75);
        Phone.press(Phone.LSK);
        assertEquals(36, GameScreen.gameState);
        assertTrue("refill popup", Phone.field("energyPopupOpen").getBoolean(null));
        Phone.press(Phone.FIRE);
        // FIRE on the store's "bought" screen (32) returns; the stand-in answers so fast that the
        // release of the popup's FIRE may already do it
        for (int i = 0; i < 200 && GameScreen.gameState != 36; i++) {
            if (GameScreen.gameState == 32) {
                Phone.press(Phone.FIRE);
            }
            Phone.frames(1);
        }
        assertEquals(36, GameScreen.gameState);
        int balance = Controller.getBalance();
        assertEquals("bought in the store", 50, balance);
        Phone.frames(5);

        // the popup again; FIRE now buys the five points for 50 ISO-8, saved
        Phone.press(Phone.LSK);
        assertTrue("refill popup", Phone.field("energyPopupOpen").getBoolean(null));
        Phone.press(Phone.FIRE);
        assertEquals(5, Controller.getEnergyPoints());
        // Five missing points at 10 ISO-8 each: 5 x 10 = 50.
        assertEquals(balance - 50, Controller.getBalance());
        // Header byte 60 holds the saved energy points.
        assertEquals(5, GameBase.loadRecord("RMSHeader")[60]);
        assertEquals(36, GameScreen.gameState);
    }
}
