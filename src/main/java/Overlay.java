import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A popup box: it opens over a few frames, then stays up until one of
 * its keys is pressed or the box is tapped, and closes. {@link #active} is the tutorial box opened
 * by GameScreen.showOverlay, {@link #current} the modal box of the run (state 14).
 * The class also keeps a few statics of the game: the stage stars saved in the header, the table
 * of /17 data 23 and two decoration images.
 */
final class Overlay {

    static Overlay active;
    static Overlay current;
    /** /17 data 23; Overlay does not read it. */
    static short[] data;
    static Image topImage;
    static Image bottomImage;
    /** Star rating per stage, saved at header bytes 112..147. */
    static int[] stageStars = new int[36];

    /** Frames the box takes to open. */
    private static final int OPEN_FRAMES = 6;

    boolean visible;
    /** Key mask of the box when a key or a tap closed it. */
    int exitKey;
    /** Key bits pressed when the box closed (0 for a tap). */
    int keysAtClose;

    private String text;
    private ArrayPool font;
    private int x;
    private int y;
    private int width;
    private int height;
    private int keys;
    private int frame;
    private boolean open;

    Overlay() {
    }

    /**
     * Opens the box at x, y (top-left), w by h pixels. It shows {@code text}, or text
     * {@code textId} when text is null and textId is not -1; {@code keys} is the key mask that
     * closes it.
     */
    void show(String text, ArrayPool font, int x, int y, int textId, int keys, int w, int h) {
        // With text null and textId -1 the text stays null: the box then draws only its frame,
        // unfilled.
        this.text = text == null && textId != -1 ? GameScreen.stringFromId(textId) : text;
        this.font = font;
        this.x = x;
        this.y = y;
        this.width = w;
        this.height = h;
        this.keys = keys;
        // Everything from the last showing is reset, so a reused box opens again from frame 0 and
        // reports no earlier close.
        frame = 0;
        open = true;
        visible = true;
        exitKey = 0;
        keysAtClose = 0;
    }

    /** True from show until the box closes. */
    boolean isActive() {
        return open;
    }

    /** One frame: the box opens, then waits for one of its keys or a tap inside it. */
    void advance() {
        if (!open) {
            return;
        }
        // For the first OPEN_FRAMES (6) calls keys and taps are ignored; they close the box only
        // once it is fully open.
        if (frame < OPEN_FRAMES) {
            frame++;
            return;
        }
        if (GameScreen.isJustPressed(keys)) {
            // exitKey is the box's whole mask; the bits actually pressed are kept in keysAtClose.
            exitKey = keys;
            keysAtClose = GameScreen.justPressedBits;
            close();
        } else if (GameBase.isReleasedIn(x, y, width, height)) {
            exitKey = keys;
            keysAtClose = 0;
            close();
        }
    }

    /** Draws the frame of the box, growing while it opens; a box with text is filled first. */
    void paint() {
        if (!open || !visible) {
            return;
        }
        Graphics g = GameBase.graphics;
        // The box grows from its centre: width 120 at frame 3 gives w 60 and left = x + 30. At
        // frame 0 both sizes are 0.
        int w = width * frame / OPEN_FRAMES;
        int h = height * frame / OPEN_FRAMES;
        int left = x + (width - w) / 2;
        int top = y + (height - h) / 2;
        if (text != null) {
            g.setColor(0x000000);
            g.fillRect(left, top, w, h);
        }
        g.setColor(0xFFFFFF);
        g.drawRect(left, top, w - 1, h - 1);
        g.drawRect(left + 1, top + 1, w - 3, h - 3);
        // Text shows only once the box is fully open, centred, 4 pixels below the top.
        if (text != null && frame == OPEN_FRAMES) {
            font.drawString(g, text, x + width / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }

    void close() {
        open = false;
        visible = false;
    }
}
