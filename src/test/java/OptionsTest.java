/*
 * Drives the options screen through the phone harness and checks each effect in game state: screen
 * numbers in GameScreen.gameState, toggle marks in sprite params, stars in Overlay and the saved
 * RMSHeader record. The class boots to the main menu once and the tests share that running game,
 * so openOptions asserts state 6 before tapping record 42 of the main menu. A test that left
 * another screen current would make the next one fail there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.DisplayGraphics;

/**
 * The options screen (9) from the main menu (6): sound toggles, reset progress, help (16),
 * about (15) and the support link. Every test starts and ends on the main menu.
 */
public class OptionsTest {

    @BeforeClass
    public static void boot() {
        Phone.toMainMenu();
    }

    /** Taps a row of the options list. */
    static void tapItem(int id) {
        Phone.tap(Sprite.itemSprites, Sprite.itemCount, id);
    }

    static void openOptions() {
        assertEquals(6, GameScreen.gameState);
        Phone.frames(10);
        Phone.tap(Sprite.screenSprites, Sprite.screenCount, 42);
        assertTrue("options", Phone.reach(9, 3000));
    }

    static void back(int state) {
        // RSK goes back one screen; the assertion fails if the given state is not reached within
        // 3000 ms.
        Phone.press(Phone.RSK);
        assertTrue("back to " + state, Phone.reach(state, 3000));
    }

    /** Each frame starts from black: the options list leaves the main menu's bottom rows blank. */
    @Test
    public void theMainMenuDoesNotShowThroughTheOptions() {
        openOptions();
        Phone.frames(5);
        int[] rgb = new int[240 * 35];
        ((DisplayGraphics) GameBase.graphics).getImage().getRGB(rgb, 0, 240, 0, 285, 240, 35);
        for (int i = 0; i < rgb.length; i++) {
            assertEquals("black at " + i % 240 + ", " + (285 + i / 240), 0, rgb[i] & 0xFFFFFF);
        }
        back(6);
    }

    @Test
    public void togglesSoundAndMusicByTapAndKeys() {
        openOptions();
        Sprite sfxMark = Sprite.itemSprites[11];
        Sprite musicMark = Sprite.itemSprites[8];
        int sfx = sfxMark.params[5];
        int music = musicMark.params[5];

        tapItem(10);
        // params[5] is the mark's frame, which alternates between 37 and 38; the expected frame is
        // the one not read before the tap.
        assertEquals(sfx == 37 ? 38 : 37, sfxMark.params[5]);

        // The cursor starts on the support link; DOWN moves it to music, FIRE toggles it.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(music == 37 ? 38 : 37, musicMark.params[5]);
        assertEquals(9, GameScreen.gameState);

        back(6);
    }

    @Test
    public void resetProgressAsksFirstThenClearsTheSavedProgress() throws Exception {
        // Setting 3 stars first lets the test tell a cancel, which keeps them, from a reset, which
        // zeroes them.
        Overlay.stageStars[0] = 3;
        openOptions();

        tapItem(52);
        back(9);
        assertEquals("cancelled", 3, Overlay.stageStars[0]);

        tapItem(52);
        Phone.press(Phone.LSK);
        assertTrue(Phone.reach(9, 3000));
        assertEquals(0, Overlay.stageStars[0]);
        byte[] header = GameBase.loadRecord("RMSHeader");
        assertEquals(933, header.length);
        // The reset is saved at once: byte 112 of the 933-byte header reads 0 and byte 34 reads 1.
        assertEquals("stars of stage 0", 0, header[112]);
        assertEquals(1, header[34]);

        back(6);
    }

    @Test
    public void helpScrollsAndAboutShowsTheVersion() {
        openOptions();

        tapItem(38);
        assertTrue("help", Phone.reach(16, 3000));
        Sprite text = Sprite.screenSprites[1];
        // state[2] is the text's vertical position, which holding DOWN for three frames must
        // lower.
        int top = text.state[2];
        Phone.screen.keyPressed(Phone.DOWN);
        Phone.frames(3);
        Phone.screen.keyReleased(Phone.DOWN);
        assertTrue("scrolled", text.state[2] < top);
        back(9);

        tapItem(42);
        assertTrue("about", Phone.reach(15, 3000));
        String version = GameBase.midlet.getAppProperty("MIDlet-Version");
        // The about text must contain the MIDlet-Version property as the running MIDlet reports
        // it.
        assertTrue(Sprite.getText(2057).indexOf(version) >= 0);
        Sprite about = Sprite.screenSprites[7];
        int y = about.state[2];
        Phone.frames(60);
        assertTrue("auto-scroll", about.state[2] != y);
        back(9);

        back(6);
    }

    @Test
    public void supportLinkLeavesTheGameRunning() {
        openOptions();
        tapItem(1);
        // Ten frames after the tap the state must still be 9.
        Phone.frames(10);
        assertEquals(9, GameScreen.gameState);
        back(6);
    }
}
