import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Progress is written to RMSHeader and MISSION and read back at a restart. A restart here
 * forgets the progress held in memory and boots again from state 1, which loads the records.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {

    /**
     * Methods run in name order: t1 then t2. Each starts and ends on the main menu (6).
     */
    @BeforeClass
    public static void boot() {
        Phone.toMainMenu();
        Phone.frames(30);
    }

    /** A suit bought with the balance is still owned, and the balance still spent, after a restart. */
    @Test
    public void t1BoughtSuitSurvivesARestart() {
        // Marked paid first, so the store opened by the next FIRE ends in a purchase of 100 units.
        Billing.markPurchased(100);
        Phone.press(Phone.RIGHT);
        Phone.frames(15);
        Phone.pressToBuy();
        assertTrue(Phone.reach(6, 10000));
        Phone.frames(10);
        Phone.press(Phone.RIGHT);
        Phone.frames(15);
        // Suit 1 is now bought with the balance just paid in.
        Phone.press(Phone.FIRE);
        int balance = Controller.getBalance();
        assertEquals(0x03, ((byte[]) Phone.get("achievementFlags"))[1] & 0x03);

        restart();
        assertEquals(balance, Controller.getBalance());
        // Suit 1 is owned: Play there goes to the level map, not to the store.
        Phone.press(Phone.RIGHT);
        Phone.frames(15);
        assertEquals(1, Controller.currentSlot);
        Phone.press(Phone.FIRE);
        assertTrue(Phone.reach(36, 10000));
        Phone.press(Phone.RSK);
        assertTrue(Phone.reach(6, 30000));
    }

    /** Coins, upgrades, routes and missions, saved by the game, come back at a restart. */
    @Test
    public void t2ProgressSurvivesARestart() {
        // Values are written straight into the game's fields and saved explicitly, so the restart
        // can only find them in the records.
        GameScreen.setCoins(1234);
        Controller.setUpgradeLevel(3, 2);
        short[] routes = (short[]) Phone.get("routeValues");
        routes[5] = 4;
        byte[][] missions = (byte[][]) Phone.get("missionStages");
        missions[1][2] = 3;
        call("saveHeader");
        call("saveMissionStages");

        restart();
        assertEquals(1234, GameScreen.getCoins());
        assertEquals(2, Controller.getUpgradeLevel(3));
        assertEquals(4, ((short[]) Phone.get("routeValues"))[5]);
        assertArrayEquals(new byte[] {0, 0, 3, 0, 0, 0, 0}, ((byte[][]) Phone.get("missionStages"))[1]);
    }

    /** Forgets the progress in memory, as a new start has none, and boots from state 1 to 6. */
    private static void restart() {
        // Everything is zeroed first, so the checks after the restart pass only if the records
        // were read back.
        Controller.setBalance(0);
        GameScreen.setCoins(0);
        for (int k = 1; k <= 6; k++) {
            Controller.setUpgradeLevel(k, 0);
        }
        java.util.Arrays.fill((byte[]) Phone.get("achievementFlags"), (byte) 0);
        java.util.Arrays.fill((short[]) Phone.get("routeValues"), (short) 0);
        // The flag is removed from memory; only the saved header can bring the player past the
        // first-launch run.
        GameScreen.removeFlags(128);
        set("missionStages", null);
        try {
            // setState is private; state 1 is the boot that loads the records.
            Method m = GameScreen.class.getDeclaredMethod("setState", int.class);
            m.setAccessible(true);
            m.invoke(null, 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        assertTrue(Phone.reach(3, 30000));
        Phone.press(Phone.LSK);
        // The header's flag of a player who has seen the main menu skips the first-launch run.
        assertTrue(Phone.reach(6, 30000));
        Phone.frames(30);
    }

    private static void call(String name) {
        try {
            Method m = GameScreen.class.getDeclaredMethod(name);
            m.setAccessible(true);
            m.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void set(String name, Object value) {
        try {
            Phone.field(name).set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
