import javax.microedition.lcdui.Image;

/**
 * World holder of a run: the camera (world minus offset = screen), the background origin, the
 * theme indices saved in the header (bytes 161, 162, 163, 831), and the spawner of the object
 * groups of map entries (kinds 64, 65 and 71, see Menu for their fields).
 */
final class TextureCache {

    /** /17 data 22; not read here. */
    static short[] frameIds;
    /** /17 data 36; not read here. */
    static int[] sizes;
    static boolean enabled;
    static Image[] images;
    static byte[][] tiles;
    /** Camera offset in pixels: screen = world - offset. */
    static int offsetX;
    static int offsetY;
    /** Background origin. */
    static int originX;
    static int originY;
    static int skinIndex;
    static int paletteIndex;
    static int backgroundIndex;
    static int themeIndex;

    /** Frees the images while the game is suspended. */
    static void release() {
        images = null;
        tiles = null;
        enabled = false;
    }

    /**
     * A camera shake of {@code duration} frames and {@code amplitude} pixels; the camera follows
     * the runner only (Controller), so nothing shakes.
     */
    static void startShake(int duration, int amplitude) {
    }

    /**
     * Spawns the group of a map entry: entry[13] objects of kind entry[12], the first at the
     * entry's x, y ([2], [3]), each next one entry[14], entry[15] pixels further. Returns the
     * objects made (never null).
     */
    static Sprite[] spawnGroup(short[] entry, int layer, boolean fromChoice) {
        // entry[13] is the member count: 0 gives an empty group, and a negative count throws
        // NegativeArraySizeException.
        Sprite[] group = new Sprite[entry[13]];
        for (int i = 0; i < group.length; i++) {
            group[i] = spawn(entry, i, layer, fromChoice);
        }
        return group;
    }

    /** Spawns the one object of kind entry[12] of a map entry at its x, y. */
    static void spawnSingle(short[] entry, int layer) {
        spawn(entry, 0, layer, false);
    }

    private static Sprite spawn(short[] entry, int index, int layer, boolean fromChoice) {
        // Each member works on its own copy, so the overrides below never change the map entry
        // that all members share.
        short[] params = new short[entry.length];
        System.arraycopy(entry, 0, params, 0, entry.length);
        params[0] = entry[12];
        // Offsets grow with the index: x 100 and step 24 put member 2 at 148. The short cast wraps
        // past 32767.
        params[2] = (short) (entry[2] + index * entry[14]);
        params[3] = (short) (entry[3] + index * entry[15]);
        // the group fields are not the member's: its mode is 0 and it links to nothing
        params[12] = 0;
        params[13] = 0;
        params[14] = 0;
        params[15] = -1;
        Sprite sprite = Sprite.create(entry[12], 0, params);
        // Only spawnGroup can pass true, so spawnSingle never sets flag 512.
        if (fromChoice) {
            sprite.setFlag(512);
        }
        sprite.setLayer(layer);
        return sprite;
    }
}
