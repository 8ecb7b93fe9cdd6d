/**
 * Plays the animations of a sheet (ArrayPool) at a pixel position. The static tile layers
 * (background maps built on a sheet) keep nothing: their art is missing and nothing reads them.
 */
public class Entity {

    public int x;
    public int y;
    private ArrayPool sheet;
    /** Animation played, -1 before the first setAnimation. */
    private int animation = -1;
    private int frame;
    private int frameTime;
    /** Plays left; -1 plays forever. */
    private int loops = -1;
    private boolean done;
    private int scale = 100;
    /**
     * Every getTouchArea call reuses this array, so a returned rect is overwritten by the next
     * call.
     */
    private final int[] touchArea = new int[4];

    public Entity() {
    }

    public Entity(ArrayPool sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /** Builds the tile layer of slot from map and flag bytes on the tile sheet (blank: nothing). */
    public static void buildTileLayer(int slot, byte[] map, byte[] flags, Object data, ArrayPool tiles, int a, int b) {
    }

    /** Drops the tile layer of slot. */
    public static void resetSlot(int slot) {
    }

    public static void setViewport(int width, int height) {
    }

    public ArrayPool getSheet() {
        return sheet;
    }

    public void setSheet(ArrayPool sheet) {
        this.sheet = sheet;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Plays animation forever. */
    public void setAnimation(int animation) {
        setAnimation(animation, -1);
    }

    /** Plays animation from its first step, loops times (-1 = forever). */
    public void setAnimation(int animation, int loops) {
        this.animation = animation;
        this.loops = loops;
        // The animation restarts from step 0 even when it is the one already playing.
        frame = 0;
        frameTime = 0;
        done = false;
    }

    public int getAnimation() {
        return animation;
    }

    /** Step of the current animation being shown. */
    public int getFrameIndex() {
        return frame;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        // The new step gets its full duration.
        frameTime = 0;
    }

    public int getScale() {
        return scale;
    }

    public boolean isAnimationDone() {
        return done;
    }

    /** Advances the animation by ms milliseconds, using the step durations of the sheet. */
    public void update(int ms) {
        if (sheet == null || done || animation < 0) {
            return;
        }
        int steps = sheet.getFrameCount(animation);
        frameTime += ms;
        while (true) {
            int duration = sheet.getFrameDuration(animation, frame);
            // A step whose duration is not positive is held, so the animation stops advancing
            // there and the loop cannot spin.
            if (duration <= 0 || frameTime < duration) {
                return;
            }
            // The surplus carries over, so a long ms can pass several steps. With 100 ms steps and
            // frameTime 250, two steps pass and 50 is left.
            frameTime -= duration;
            if (frame + 1 < steps) {
                frame++;
            } else if (loops < 0 || --loops > 0) {
                frame = 0;
            } else {
                // the last play stops on its last step
                done = true;
                frameTime = 0;
                return;
            }
        }
    }

    /** Draws the current step of the animation at x, y. */
    public void draw() {
        sheet.drawFrame(GameBase.graphics, animation, frame, x, y, 0);
    }

    /** Rect x, y, width, height of the current frame at x, y. */
    private int[] getTouchArea() {
        sheet.getFrameRect(touchArea, sheet.getAnimationFrame(animation, frame), x, y);
        // Entries 2 and 3 become width and height by subtracting the left and top.
        touchArea[2] -= touchArea[0];
        touchArea[3] -= touchArea[1];
        return touchArea;
    }

    /** Whether the pointer was released inside the current frame. */
    public boolean isTapped() {
        int[] r = getTouchArea();
        return GameBase.isReleasedIn(r[0], r[1], r[2], r[3]);
    }
}
