import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: runs the game in MicroEmulator's headless host (records in memory), once per test
 * JVM, and drives it as a player does, with keys and taps between frames.
 */
class Phone {
    /**
     * Soft-key and direction codes as the game's keyPressed receives them. Digits, '*' and '#' are
     * passed as their characters instead.
     */
    static final int LSK = -6, RSK = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static GameScreen screen;

    /**
     * Synchronized and guarded by screen, so the game boots once per JVM and every test class then
     * shares that one running game and its profile.
     */
    static synchronized void start() {
        if (screen != null) {
            return;
        }
        // Records are kept in memory, so each JVM starts with an empty profile. The 240x320 screen
        // is the space all tap coordinates below are given in.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "--resizableDevice", "240", "320",
                "--propertiesjad", "game.jad", "GameMIDlet"});
        long end = System.currentTimeMillis() + 20000;
        // Key and pointer events go to the GameScreen, so the wait is for that screen to be
        // current, not just for the MIDlet to exist.
        while (GameBase.midlet == null || !(Display.getDisplay(GameBase.midlet).getCurrent() instanceof GameScreen)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game did not start");
            }
            sleep(20);
        }
        screen = (GameScreen) Display.getDisplay(GameBase.midlet).getCurrent();
    }

    /**
     * Boots to the main menu (6) as a returning player: the profile flag of a player who has seen the
     * main menu is set at the sound prompt (3), and sound is switched on.
     */
    static void toMainMenu() {
        start();
        if (!reach(3, 30000)) {
            throw new AssertionError("no sound prompt, state " + GameScreen.gameState);
        }
        // The flag is set before LSK is pressed at the prompt, so the prompt leads to the main
        // menu instead of the first-launch run.
        GameScreen.addFlags(128);
        press(LSK);
        if (!reach(6, 30000)) {
            throw new AssertionError("no main menu, state " + GameScreen.gameState);
        }
    }

    /** From the main menu (6) to a running run (14): Play, then playFirstLevel. */
    static void startRun() {
        frames(10);
        tap(62, 224);
        if (!reach(36, 10000)) {
            throw new AssertionError("no level map, state " + GameScreen.gameState);
        }
        playFirstLevel();
    }

    /**
     * From the level map (36) to a running run (14): the first route node tapped to pick it and,
     * once picked, to open its panel, Play in the panel (LSK), and FIRE on the mission briefing
     * that holds the run until the player is ready.
     */
    static void playFirstLevel() {
        frames(10);
        // At most two taps: the first picks the node, the second opens its panel. It stops early
        // if the panel is already open.
        for (int i = 0; i < 2 && !((Boolean) get("runSetupOpen")).booleanValue(); i++) {
            tap(120, 75);
        }
        press(LSK);
        if (!reach(14, 20000)) {
            throw new AssertionError("no run, state " + GameScreen.gameState);
        }
        press(FIRE);
    }

    /**
     * Plays the run in progress (14) to its end as a careful player who watches the road: when an
     * obstacle is near ahead in the runner's lane, UP or DOWN into a lane clear of obstacles.
     */
    static void playRun() {
        try {
            String[] names = {"objX", "objLane", "objActor", "met", "lapX"};
            java.lang.reflect.Field[] f = new java.lang.reflect.Field[names.length];
            for (int i = 0; i < f.length; i++) {
                f[i] = Controller.class.getDeclaredField(names[i]);
                f[i].setAccessible(true);
            }
            // Gives up after two minutes without failing; callers assert the state they expect.
            long end = System.currentTimeMillis() + 120000;
            while (GameScreen.gameState == 14 && System.currentTimeMillis() < end) {
                // The controller and its arrays may be null between runs; that pass then makes no
                // move.
                Controller c = Controller.instance;
                int move = 0;
                int[] x = c == null ? null : (int[]) f[0].get(c);
                int[] lanes = c == null ? null : (int[]) f[1].get(c);
                Sprite[] actor = c == null ? null : (Sprite[]) f[2].get(c);
                boolean[] met = c == null ? null : (boolean[]) f[3].get(c);
                if (x != null && lanes != null && actor != null && met != null) {
                    // The distance is kept with 8 fraction bits. For example, 0x1F400 >> 8 = 500
                    // and a lapX of 200 give here = 300, so an object at x 420 is 120 ahead and
                    // blocks its lane (under 150).
                    int here = (Controller.distance >> 8) - f[4].getInt(c);
                    boolean[] blocked = new boolean[3];
                    for (int i = 0; i < met.length && i < x.length; i++) {
                        if (actor[i] != null && !met[i] && x[i] > here && x[i] - here < 150) {
                            // lanes[i] must be 0 to 2; any other lane throws, since blocked has
                            // three entries.
                            blocked[lanes[i]] = true;
                        }
                    }
                    int lane = c.values[0];
                    if (blocked[lane]) {
                        // && binds tighter than ||. Lane 2, or lane 1 with lane 0 clear, goes UP;
                        // otherwise DOWN. So lane 0 always goes DOWN, and lane 1 goes DOWN when
                        // lane 0 is blocked, even if lane 2 is too.
                        move = lane == 2 || lane == 1 && !blocked[0] ? UP : DOWN;
                    }
                }
                if (move != 0) {
                    // A press spans four frames, so at most one lane change is made per decision.
                    press(move);
                } else {
                    sleep(10);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Plays as a player who does not dodge until the state; FIRE takes each briefing away. */
    static void runInto(int state) {
        long end = System.currentTimeMillis() + 120000;
        while (GameScreen.gameState != state && System.currentTimeMillis() < end) {
            // FIRE is sent only while a briefing holds the run; otherwise the player just waits
            // and takes every hit.
            if (GameScreen.gameState == 14 && GameScreen.gameHeld) {
                press(FIRE);
            }
            frames(5);
        }
        if (GameScreen.gameState != state) {
            throw new AssertionError("state " + GameScreen.gameState + " instead of " + state);
        }
    }

    /**
     * FIRE on a purchase that opens the store. The purchase confirmation (32) goes on when FIRE is
     * released there: FIRE again unless the first FIRE was released late enough to do so.
     */
    static void pressToBuy() {
        press(FIRE);
        frames(5);
        if (GameScreen.gameState == 32) {
            press(FIRE);
        }
    }

    static void sleep(int ms) {
        try {
            // An interrupt only cuts the wait short; every caller re-checks its own deadline.
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Waits until n more frames have run. */
    static void frames(int n) {
        // The deadline is 10 s plus 100 ms per frame (frames(20) allows 12 s), so a stopped game
        // loop fails the test instead of hanging it.
        int t = GameBase.tick + n;
        long end = System.currentTimeMillis() + 10000 + n * 100;
        while (GameBase.tick < t) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the loop stopped in state " + GameScreen.gameState);
            }
            sleep(5);
        }
    }

    /** Waits up to ms milliseconds for the game to be in the given state; true if it is. */
    static boolean reach(int state, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (GameScreen.gameState != state) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(10);
        }
        // Two more frames let the new state run before the caller acts on it.
        frames(2);
        return true;
    }

    static void press(int keyCode) {
        // Frames between press and release make sure the game loop sees the key down on at least
        // one frame.
        screen.keyPressed(keyCode);
        frames(2);
        screen.keyReleased(keyCode);
        frames(2);
    }

    static void tap(int x, int y) {
        screen.pointerPressed(x, y);
        frames(2);
        screen.pointerReleased(x, y);
        frames(3);
    }

    /** Taps the middle of a screen object. */
    static void tap(Sprite s) {
        int[] r = new int[4];
        // r is read as x, y, width, height.
        s.getBounds(r, 0, 0);
        tap(r[0] + r[2] / 2, r[1] + r[3] / 2);
    }

    /** Taps the object with layout id `id` among the first `count` of a screen group. */
    static void tap(Sprite[] group, int count, int id) {
        for (int i = 0; i < count; i++) {
            // params[1] holds the layout id. Null slots are skipped, and the first match wins.
            if (group[i] != null && group[i].params[1] == id) {
                tap(group[i]);
                return;
            }
        }
        throw new AssertionError("no sprite " + id + " in state " + GameScreen.gameState);
    }

    /** Taps the middle of row i of the list the screen shows (GameScreen.items). */
    static void tapItem(int i) {
        Sprite row = ((Sprite[]) get("items"))[i];
        // Bounds are refreshed first, so the tap uses the row's current place on screen.
        row.refreshBounds();
        tap(row);
    }

    /** A static field of GameScreen (most of its state is private), made accessible. */
    static Field field(String name) {
        try {
            Field f = GameScreen.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    /** The value of a static field of GameScreen. */
    static Object get(String name) {
        try {
            // A null target works because only static fields are read.
            return field(name).get(null);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    static void swipe(int x0, int y0, int x1, int y1) {
        screen.pointerPressed(x0, y0);
        frames(1);
        // The drag goes through the midpoint, so the game sees movement on two frames before the
        // release.
        screen.pointerDragged((x0 + x1) / 2, (y0 + y1) / 2);
        frames(1);
        screen.pointerDragged(x1, y1);
        frames(1);
        screen.pointerReleased(x1, y1);
        frames(3);
    }
}
