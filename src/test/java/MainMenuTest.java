import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** The main menu (6): browse suits, try a suit, buy a suit, exit. In this order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /** Records of screen 4: the title, the arrows. */
    private static final int TITLE = 3, RIGHT_ARROW = 7, LEFT_ARROW = 8;

    @BeforeClass
    public static void boot() {
        // The tests run by name (t1, t1b, t2, t3, t4), and each starts where the one before left
        // the menu.
        Phone.toMainMenu();
        Phone.frames(30);
    }

    @Test
    public void t1BrowseSuits() {
        assertEquals(0, Controller.currentSlot);
        Phone.press(Phone.RIGHT);
        settle();
        assertEquals(1, Controller.currentSlot);
        // The titles read 539, 540 and 545 for slots 0, 1 and 4.
        assertEquals(540, title());
        tap(LEFT_ARROW);
        settle();
        assertEquals(0, Controller.currentSlot);
        assertEquals(539, title());
        // Left from slot 0 wraps to 4, and right from 4 wraps back to 0.
        tap(LEFT_ARROW);
        settle();
        assertEquals(4, Controller.currentSlot);
        assertEquals(545, title());
        tap(RIGHT_ARROW);
        settle();
        assertEquals(0, Controller.currentSlot);
        // suit 0 is owned: its offer value (29) shows, suit 4's price (37) and balance (39) not
        assertTrue(drawn(29));
        assertFalse(drawn(37) || drawn(39));
    }

    /**
     * The numbers of the suit panels (offer value, prices, coins, balance) each have their own
     * place, apart from each other and from the texts of the main menu.
     */
    @Test
    public void t1bPanelNumbersApart() {
        int[] numbers = {23, 29, 32, 34, 37, 39};
        for (int i = 0; i < numbers.length; i++) {
            Sprite a = Sprite.screenSprites[numbers[i]];
            for (int j = 0; j < Sprite.screenCount; j++) {
                Sprite b = Sprite.screenSprites[j];
                // Another record counts when it is a text (type 2, params[5] not -1) or one of the
                // other panel numbers.
                boolean other = j != numbers[i] && b.type == 2 && b.params[5] != -1;
                for (int k = 0; k < numbers.length; k++) {
                    other |= k != i && j == numbers[k];
                }
                // No two such records may share both x (params[2]) and y (params[3]).
                assertTrue(numbers[i] + " on " + j,
                        !other || a.params[2] != b.params[2] || a.params[3] != b.params[3]);
            }
        }
    }

    /**
     * The trial of suit 3 is offered in the run setup once 9 runs are finished (tutorialUnlocked[2], set
     * here); while it lasts the other suits show the tries left (818), and a run given up counts.
     */
    @Test
    public void t2TrySuit() {
        ((boolean[]) Phone.get("tutorialUnlocked"))[2] = true;
        Phone.tap(62, 224);
        assertTrue(Phone.reach(36, 10000));
        Phone.tap(120, 75);
        Phone.tap(120, 75);
        Phone.press(Phone.FIRE);
        assertEquals(3, Controller.suitState);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(14, 20000));
        // FIRE takes the briefing away; after 30 frames LSK pauses the run (11).
        Phone.press(Phone.FIRE);
        Phone.frames(30);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(11, 5000));
        int[] choices = (int[]) Phone.get("choiceCodes");
        // At most six DOWNs move the pause choice to code 24, the one that gives the run up.
        for (int i = 0; i < 6 && choices[((Integer) Phone.get("choiceIndex")).intValue()] != 24; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(6, 30000));
        Phone.frames(20);
        assertEquals(0, Controller.currentSlot);
        Phone.press(Phone.FIRE);
        assertEquals(6, GameScreen.gameState);
        // Text 2048 ends in the tries left: 2 after the given-up run.
        assertTrue(Sprite.getText(2048).endsWith("2"));
        Phone.press(Phone.RSK);
    }

    /** A locked suit: short of money the store opens; a purchase there pays for the suit. */
    @Test
    public void t3BuySuitFromBalance() {
        // The price is read before buying, so the checks hold for any price up to 100.
        int price = ((int[][]) Phone.get("suitPrices"))[1][0];
        Billing.markPurchased(100);
        Phone.press(Phone.RIGHT);
        settle();
        Phone.pressToBuy();
        assertTrue(Phone.reach(6, 10000));
        assertEquals(100, Controller.getBalance());
        Phone.frames(10);
        // RIGHT again selects suit 1 before FIRE pays for it from the balance.
        Phone.press(Phone.RIGHT);
        settle();
        Phone.press(Phone.FIRE);
        assertEquals(100 - price, Controller.getBalance());
        byte[] header = GameBase.loadRecord("RMSHeader");
        // The balance is saved as the int at header offset 52.
        assertEquals(100 - price, GameBase.readInt(header, 52));
        assertEquals(0x03, header[107 + 1] & 0x03);
    }

    @Test
    public void t4ExitSavesAndQuits() throws Exception {
        // The header record is deleted first, so its 933 bytes can only come from the save on
        // exit.
        RecordStore.deleteRecordStore("RMSHeader");
        Phone.press(Phone.RSK);
        Phone.screen.keyPressed(Phone.LSK);
        Phone.sleep(1000);
        // After a second the MIDlet has no context left, so the exit destroyed it.
        assertNull(MIDletBridge.getMIDletContext(GameBase.midlet));
        assertEquals(933, GameBase.loadRecord("RMSHeader").length);
    }

    private static int title() {
        return Sprite.screenSprites[TITLE].params[5];
    }

    private static void settle() {
        Phone.frames(15);
    }

    /** Whether the record draws anything on an image of one colour. */
    private static boolean drawn(int record) {
        // The image starts as one plain 0x102030 fill, so any pixel unlike pixel 0 means the
        // record drew something.
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0x102030);
        g.fillRect(0, 0, 240, 320);
        Sprite.screenSprites[record].draw(g, 0, 0);
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            if (pixels[i] != pixels[0]) {
                return true;
            }
        }
        return false;
    }

    private static void tap(int record) {
        Sprite s = Sprite.screenSprites[record];
        // The bounds are refreshed first so the tap lands where the arrow is now.
        s.refreshBounds();
        Phone.tap(s);
    }
}
