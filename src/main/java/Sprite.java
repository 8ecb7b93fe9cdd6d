import javax.microedition.lcdui.Graphics;

/**
 * A screen object built from one layout record (GameScreen.loadOpcodeBlocks), a list row built
 * by code (createOfType and the other factories), or a level object built from a map entry
 * (GameScreen.buildEntry, TextureCache.spawnGroup). It keeps its record as {@link #params}.
 *
 * Layout record (short values, as loadOpcodeBlocks reads them):
 * <pre>
 *  [0]  kind   0 blank (nothing drawn, not touchable)
 *              1 button: touch rect x, y, [7] wide, [8] high; label [5] drawn centred in it.
 *                With [7] = 0 the rect is the label's text box.
 *              2 text: text [5] in font [4], palette [9], at x, y with anchor [6]
 *              3, 4 image: frame [5] of sheet [4] (art missing: draws nothing);
 *                kind 4 with [15] != -1 is placed relative to the sprite whose id is [15]
 *              5 text box: text [5] in font [4], palette [9], wrapped to [7] and clipped to
 *                x, y, [7] wide, [8] high; scrolled by state[2]
 *              6 area: x + [4], y + [5], [6] wide, [7] high, [8] spacing (list frames); not drawn
 *              7 and above: buttons like kind 1 (list rows made by code use 10, 11, 13, 28)
 *  [1]  id     layout id (links, byId, indexOf)
 *  [2]  x, [3] y   pixels
 *  [4]  font of texts (0..6 = sheet GameScreen.sprites[55 + font]; a font not loaded, or any
 *       other number, draws with sheet 60) or sheet index of images (GameScreen.sprites[n])
 *  [5]  content: text id (-1 none; 2000..2070 are set by setText) or frame
 *  [6]  anchor of texts (Graphics bits: 1 centred, 4 left, 8 right; 0 = not drawn);
 *       GameScreen also reads [6] == 1 as "the cursor stops here"
 *  [9]  palette of texts
 *  [11] animation (setAnimation writes it)
 *  [12] mode (getMode; 2 = counter on the level map)
 *  [15] link id (kind 4), -1 = none
 *  [16] flag bits (hasFlag)
 *  [24] -1 = a button of the main screen (GameScreen.pushMainScreenRange)
 * </pre>
 * Slots not listed are free for GameScreen ([8], [10], [20]..[28]). A record may stop before the
 * slots it does not use: params is padded to {@link #PARAMS} slots with 0, except [15] = -1 and,
 * for kinds 1 and 7 and above, [24] = -1.
 *
 * Groups (the second argument of create) each keep one list, in record order:
 * 0 level objects, 1 main screen, 3 icon / soft-key bar, 4 menu, 5 popup (dialog),
 * 6 panel, 7 top layer.
 */
public class Sprite extends Entity {

    /** Slots of params and of state. */
    static final int PARAMS = 32;
    /** The groups of screens (group 2 shares the list of group 1). */
    private static final int[] SCREENS = {1, 3, 4, 5, 6, 7};
    /** Capacity of each group list. */
    private static final int CAPACITY = 512;

    /** Group 0: objects of the level sections, as buildEntry and TextureCache make them. */
    static Sprite[] levelSprites = new Sprite[CAPACITY];
    static int levelCount;
    /** Group 1: the main screen. */
    static Sprite[] screenSprites = new Sprite[CAPACITY];
    static int screenCount;
    /** Group 3: icon / soft-key bar. */
    static Sprite[] iconSprites = new Sprite[CAPACITY];
    static int iconCount;
    /** Group 4: menu. */
    static Sprite[] menuSprites = new Sprite[CAPACITY];
    static int menuCount;
    /** Group 5: popup (dialog) screen. */
    static Sprite[] popups = new Sprite[CAPACITY];
    static int popupCount;
    /** Group 6: panel. */
    static Sprite[] itemSprites = new Sprite[CAPACITY];
    static int itemCount;
    /** Group 7: top layer. */
    static Sprite[] overlays = new Sprite[CAPACITY];
    static int overlayCount;

    /** Last sprite made with each id. */
    static Sprite[] registry = new Sprite[1024];
    /** Layer (section) of the level the objects are updated for. */
    static int currentLayer;

    /** Texts 2000..2070, set by code. */
    private static String[] texts = new String[71];

    /** Scratch rect used by GameScreen. */
    static int[] bounds = new int[4];
    /** Prices by slot (/17 data 41 or 42). */
    static int[] itemCosts;
    /** Coins given by slot (/17 data 28). */
    static int[] itemValues;
    /** Label keys of texts 2020.. (/17 data 29). */
    static int[] labelKeys;
    static Object background;
    static int cursor;
    static int offset;
    static boolean acceptInput;
    static StringBuffer inputBuffer;
    static boolean dragActive;
    static boolean dragMoved;

    /** The record. */
    short[] params;
    /** Runtime values: [0] touch state (0 idle, 1 held / focused, 3 clicked), [2] scroll
     * offset, [6] index of the clicked sprite, [7] own frame ([5] of the record), [10]..[13]
     * position and [4], [5] of the linked sprite (kind 4), [11] value shown by a level-map node,
     * [12] button slot (GameScreen.addButton). */
    int[] state = new int[PARAMS];
    int type;
    int id;
    /** Position in 1/256 pixels; x, y follow it when the sprite is laid out. */
    int posX;
    int posY;
    /** Y of the first line of a text box inside the box. */
    int baseY;
    int alpha = 100;
    int[] textClip;
    /** Index in its group list, -1 for sprites made by code. */
    private int index = -1;
    private int group = -1;
    private int layer;
    private int flags;
    private int offsetX;
    private int offsetY;
    private int nextFocus = -1;
    private int altContent = -1;

    private boolean visible = true;
    private boolean enabled = true;
    private boolean dimmed;
    private boolean locked;
    private boolean active = true;
    private boolean selected;
    private boolean focused;
    private boolean highlighted;
    private boolean focusable = true;
    private boolean selectable = true;
    private boolean checked;
    private boolean toggled;
    private boolean marked;
    private boolean pressed;
    private boolean flashing;
    private boolean translucent;

    private Sprite(int kind, short[] record) {
        // A record of PARAMS slots or more is kept, not copied: setContent, setStyle, setColor and
        // setAnimation then write into the layout data itself.
        if (record.length >= PARAMS) {
            params = record;
        } else {
            // slots after the end of a short record read as 0, except the link id (-1 = none)
            // and, for buttons, the main-screen button mark (-1)
            params = new short[PARAMS];
            System.arraycopy(record, 0, params, 0, record.length);
            // A length of 15 means slots 0..14, so slot 15 is missing and gets -1; the same holds
            // for slot 24 below.
            if (record.length <= 15) {
                params[15] = -1;
            }
            if (record.length <= 24 && (kind == 1 || kind >= 7)) {
                params[24] = -1;
            }
        }
        type = kind;
        id = params[1];
        // Flags are read once here; later writes to params[16] are not seen by hasFlag, only
        // setFlag adds bits.
        flags = params[16];
        // Position before bounds, so x and y are valid as soon as the sprite exists.
        updatePosition();
        refreshBounds();
        // -1 means no click yet.
        state[6] = -1;
        // state[7] keeps the frame the record started with; setContent changes only params[5].
        state[7] = params[5];
    }

    // ---- factories ----

    /** Makes the sprite of a record and appends it to the list of group. */
    static Sprite create(int kind, int group, short[] record) {
        Sprite s = new Sprite(kind, record);
        s.group = group;
        // No capacity check: the 513th sprite of one group throws ArrayIndexOutOfBoundsException.
        int n = count(group);
        s.index = n;
        list(group)[n] = s;
        setCount(group, n + 1);
        // Ids outside 0..1023, such as -1, are not registered; a later sprite with the same id
        // takes over the entry.
        if (s.id >= 0 && s.id < registry.length) {
            registry[s.id] = s;
        }
        // Screen images take sheet [4] as it is loaded now; a sheet loaded later is picked up only
        // through setStyle. Level objects are not bound here.
        if ((kind == 3 || kind == 4) && group != 0) {
            s.bindSheet();
        }
        return s;
    }

    /** A sprite made by code, in no list: kind with content (text id) content. */
    private static Sprite make(int kind, int font, int content, int anchor) {
        short[] p = new short[PARAMS];
        p[0] = (short) kind;
        // Id -1 and no call to create: rows made by code are in no list and no registry, and a
        // click reports index -1 in state[6].
        p[1] = -1;
        p[4] = (short) font;
        p[5] = (short) content;
        p[6] = (short) anchor;
        // A full-length record gets no padding defaults from the constructor, and [15] = 0 would
        // count as a link for kind 4.
        p[15] = -1;
        return new Sprite(kind, p);
    }

    /** A list row of kind with content id. */
    static Sprite createOfType(int kind, int content) {
        return make(kind, 0, content, Graphics.LEFT);
    }

    /** A left aligned text row. */
    static Sprite createItem(int textId) {
        return make(2, 0, textId, Graphics.LEFT);
    }

    /** A centred heading row in the main font. */
    static Sprite createHeading(int textId) {
        return make(2, 5, textId, Graphics.HCENTER);
    }

    /** A framed row of kind (a button). */
    static Sprite createFramed(int kind, int textId) {
        return make(kind, 0, textId, Graphics.HCENTER);
    }

    /** A banner text. */
    static Sprite createBanner(int textId) {
        return make(2, 5, textId, Graphics.LEFT);
    }

    /** A marker text. */
    static Sprite createMarker(int textId) {
        return make(2, 0, textId, Graphics.HCENTER);
    }

    // ---- groups ----

    private static Sprite[] list(int group) {
        switch (group) {
            case 0:
                return levelSprites;
            case 3:
                return iconSprites;
            case 4:
                return menuSprites;
            case 5:
                return popups;
            case 6:
                return itemSprites;
            case 7:
                return overlays;
            // Group 1, group 2 and any unknown number all share the main-screen list.
            default:
                return screenSprites;
        }
    }

    private static int count(int group) {
        switch (group) {
            case 0:
                return levelCount;
            case 3:
                return iconCount;
            case 4:
                return menuCount;
            case 5:
                return popupCount;
            case 6:
                return itemCount;
            case 7:
                return overlayCount;
            default:
                return screenCount;
        }
    }

    private static void setCount(int group, int n) {
        switch (group) {
            case 0:
                levelCount = n;
                break;
            case 3:
                iconCount = n;
                break;
            case 4:
                menuCount = n;
                break;
            case 5:
                popupCount = n;
                break;
            case 6:
                itemCount = n;
                break;
            case 7:
                overlayCount = n;
                break;
            default:
                screenCount = n;
                break;
        }
    }

    /** Empties the list of group. */
    private static void clearGroup(int group) {
        Sprite[] l = list(group);
        // Only slots below the count are nulled, letting the dropped sprites be collected.
        for (int i = count(group) - 1; i >= 0; i--) {
            l[i] = null;
        }
        setCount(group, 0);
    }

    static void prepareMainScreen() {
        clearGroup(1);
    }

    static void prepareIconScreen() {
        clearGroup(3);
    }

    static void prepareLoadingScreen() {
        clearGroup(4);
    }

    static void prepareDialogScreen() {
        clearGroup(5);
    }

    static void prepareOptionsScreen() {
        clearGroup(6);
    }

    /** Whether group holds sprites. */
    static boolean hasPopup(int group) {
        return count(group) > 0;
    }

    /** Empties group. */
    static void closePopup(int group) {
        clearGroup(group);
    }

    /** One frame of the popup screen: animation and touch of its sprites. */
    static void updatePopups() {
        for (int i = 0; i < popupCount; i++) {
            popups[i].update();
        }
    }

    /** Draws the popup screen over everything else. */
    static void drawPopups() {
        for (int i = 0; i < popupCount; i++) {
            popups[i].draw();
        }
    }

    /** Advances the animations of the screen sprites by one frame. */
    static void animateAll() {
        // Group 5 is in SCREENS, so popups animate here as well as in updatePopups.
        for (int k = 0; k < SCREENS.length; k++) {
            Sprite[] l = list(SCREENS[k]);
            for (int i = count(SCREENS[k]) - 1; i >= 0; i--) {
                // Entity's animation step only; touch is handled by update() alone.
                l[i].update(GameScreen.frameDelta);
            }
        }
    }

    /** One frame of the level objects: each active object advances its animation. */
    static void updateAll() {
        for (int i = 0; i < levelCount; i++) {
            Sprite s = levelSprites[i];
            // Only enabled is checked: active, dimmed, visible and currentLayer do not stop an
            // object here.
            if (s.enabled) {
                s.update(GameScreen.frameDelta);
            }
        }
    }

    /** Drops the touch and focus state of every screen sprite. */
    static void resetAll() {
        for (int k = 0; k < SCREENS.length; k++) {
            Sprite[] l = list(SCREENS[k]);
            for (int i = count(SCREENS[k]) - 1; i >= 0; i--) {
                Sprite s = l[i];
                // Group 0 is not touched; level objects keep their state.
                s.state[0] = 0;
                s.state[6] = -1;
                s.selected = false;
                s.focused = false;
            }
        }
    }

    /** Called at the start of every game frame: the level objects are laid out again. */
    static void beginFrame() {
        for (int i = 0; i < levelCount; i++) {
            // x, y are derived again from posX, posY each frame, so an x or y set directly without
            // refresh() is undone here.
            levelSprites[i].refreshBounds();
        }
    }

    // ---- level objects ----

    /** Drops the level objects. */
    static void clearLayers() {
        clearGroup(0);
    }

    /** Drops the background image. */
    static void clearImages() {
        background = null;
    }

    /** Drops the tile layers. */
    static void clearTiles() {
        for (int i = 0; i < 6; i++) {
            Entity.resetSlot(i);
        }
    }

    /** Drops the visual effects of the level; the art is missing, so none are kept. */
    static void clearEffects() {
    }

    /** Forgets the sprites made so far by id. */
    static void flush() {
        for (int i = 0; i < registry.length; i++) {
            registry[i] = null;
        }
    }

    /**
     * Drops what a level leaves behind: level objects, background, tile layers and the id table.
     * The screens on show (the loading screen, a popup) stay.
     */
    static void clearAll() {
        clearLayers();
        clearImages();
        clearTiles();
        clearEffects();
        // flush empties the whole id table, including entries of the screens that stay.
        flush();
    }

    /** Makes the level lists ready before the objects of a level are placed. */
    static void initLayers() {
        clearLayers();
        currentLayer = 0;
    }

    /** Loads the images of the level objects; the art is missing, so there are none to load. */
    static void loadImages() {
    }

    /** Starts placing the objects of the sections: the list starts empty. */
    static void placeAll() {
        clearLayers();
    }

    /** The layer (section) whose objects the runner is on. */
    static void selectLayer(int layer) {
        currentLayer = layer;
    }

    /** Shows or hides every level object. */
    static void setAllVisible(boolean shown) {
        for (int i = 0; i < levelCount; i++) {
            levelSprites[i].visible = shown;
        }
    }

    // ---- lookups ----

    /** The main-screen sprite with layout id, the last one when several share it; null if none. */
    static Sprite byId(int id) {
        int i = indexOf(id);
        return i < 0 ? null : screenSprites[i];
    }

    /** Index in the main screen of the sprite with layout id, -1 if none. */
    static int indexOf(int id) {
        int found = -1;
        // No break: with duplicate ids the last one wins. Only the main-screen list is searched.
        for (int i = 0; i < screenCount; i++) {
            if (screenSprites[i].id == id) {
                found = i;
            }
        }
        return found;
    }

    /** The id tables of GameScreen hold layout ids as they are. */
    static int idOf(int id) {
        return id;
    }

    // ---- texts ----

    /** Sets text id (2000..2070) to s. */
    static void setText(int id, String s) {
        // An id outside 2000..2070 throws ArrayIndexOutOfBoundsException; the same holds for
        // getText.
        texts[id - 2000] = s;
    }

    /** Text id (2000..2070), or null when not set. */
    static String getText(int id) {
        return texts[id - 2000];
    }

    /** The text of text id: set by code for 2000 and above, else from the text pack. */
    private static String textOf(int id) {
        // Negative ids, such as -1, mean no text.
        if (id < 0) {
            return null;
        }
        if (id >= 2000) {
            return texts[id - 2000];
        }
        return GameScreen.stringFromId(id);
    }

    /** Font sheet number font (0..6: GameScreen.sprites[55..61]); one not loaded is the main font 60. */
    private static ArrayPool font(int font) {
        // Font 5 maps to sheet 60, the same as the fallback; if sheet 60 is not loaded either, the
        // result is null.
        ArrayPool f = font >= 0 && font <= 6 ? GameScreen.sprites[55 + font] : null;
        return f != null ? f : GameScreen.sprites[60];
    }

    /**
     * Draws s with font sheet number font, palette palette and anchor at posX, posY (1/256
     * pixels), scaled by scale percent.
     */
    static void drawText(String s, int posX, int posY, int font, int palette, int anchor, int scale) {
        ArrayPool f = font(font);
        // The palette is restored because the font sheet is shared by every text drawn with it.
        int old = f.getPalette();
        f.setPalette(palette);
        // Shifting drops the 1/256 fraction, rounding down: 2560 gives 10 pixels, -1 gives -1.
        f.drawScaledString(GameBase.graphics, s, posX >> 8, posY >> 8, anchor, scale);
        f.setPalette(old);
    }

    // ---- position ----

    /** Sets the position from the record: posX, posY = [2], [3] pixels. */
    void updatePosition() {
        // Pixels to 1/256 pixels: [2] = 10 gives posX 2560. A short always fits.
        posX = params[2] << 8;
        posY = params[3] << 8;
    }

    /** Lays the sprite out: x, y follow posX, posY (and the linked sprite for kind 4). */
    void refreshBounds() {
        x = posX >> 8;
        y = posY >> 8;
        // The linked sprite's offset, in 1/256 pixels, is added to x, y only; posX, posY stay as
        // they are.
        if (type == 4 && params[15] != -1) {
            x += state[10] >> 8;
            y += state[11] >> 8;
        }
    }

    /** Takes x, y (set by code) as the new position. */
    void refresh() {
        // Keeps beginFrame and draw, which rebuild x, y from posX, posY, from moving the sprite
        // back.
        posX = x << 8;
        posY = y << 8;
    }

    public void setPosition(int x, int y) {
        super.setPosition(x, y);
        refresh();
    }

    /** Offset added when drawing. */
    void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
    }

    /** Rect x, y, width, height of the sprite (moved by dx, dy), into rc. */
    void getBounds(int[] rc, int dx, int dy) {
        if (type == 6) {
            rc[0] = x + params[4];
            rc[1] = y + params[5];
            rc[2] = params[6];
            rc[3] = params[7];
        } else if (type == 5 || isButtonKind() && params[7] > 0) {
            rc[0] = x;
            rc[1] = y;
            rc[2] = params[7];
            rc[3] = params[8];
        } else if (type == 3 || type == 4 || group == 0) {
            ArrayPool sheet = getSheet();
            if (sheet != null) {
                // getFrameRect fills right and bottom edges; subtracting turns them into width and
                // height: 10, 20, 40, 50 becomes 10, 20, 30, 30.
                sheet.getFrameRect(rc, params[5], x, y);
                rc[2] -= rc[0];
                rc[3] -= rc[1];
            } else {
                // No sheet gives an empty rect at x, y.
                rc[0] = x;
                rc[1] = y;
                rc[2] = 0;
                rc[3] = 0;
            }
        } else {
            textBox(rc);
        }
        // The draw offset applies to every kind, so the rect follows where the sprite is drawn.
        rc[0] += dx + offsetX;
        rc[1] += dy + offsetY;
    }

    /** Box of the text at x, y with its anchor, in its font. */
    private void textBox(int[] rc) {
        String s = textOf(params[5]);
        ArrayPool f = font(params[4]);
        int w = 0;
        int h = 0;
        if (s != null && f != null) {
            // measure leaves its result in ArrayPool statics, read straight after.
            f.measure(s);
            w = ArrayPool.getMeasuredWidth();
            h = ArrayPool.lastHeight();
        }
        int anchor = params[6];
        // Anchor bits shift the box: HCENTER with w 40 at x 100 gives left 80; RIGHT gives 60.
        rc[0] = x - ((anchor & Graphics.HCENTER) != 0 ? w / 2 : (anchor & Graphics.RIGHT) != 0 ? w : 0);
        rc[1] = y - ((anchor & Graphics.VCENTER) != 0 ? h / 2 : (anchor & Graphics.BOTTOM) != 0 ? h : 0);
        rc[2] = w;
        rc[3] = h;
    }

    // ---- content ----

    /** Shows content id (text id or frame) in [5]. */
    void setContent(int content) {
        // Written into params, which may be the layout record itself.
        params[5] = (short) content;
    }

    /** Secondary content id, shown in place of [5] while the sprite is dimmed. */
    void setAltImageId(int content) {
        altContent = content;
    }

    /** Font (texts) or sheet (images) number; the sheet is GameScreen.sprites[style]. */
    void setStyle(int style) {
        params[4] = (short) style;
        bindSheet();
    }

    private void bindSheet() {
        int n = params[4];
        // A sheet number out of range leaves no sheet: the image draws nothing and has an empty
        // rect.
        setSheet(n >= 0 && n < GameScreen.sprites.length ? GameScreen.sprites[n] : null);
    }

    /** Palette of texts. */
    void setColor(int palette) {
        params[9] = (short) palette;
    }

    /** Plays animation (kept in [11]). */
    public void setAnimation(int animation) {
        // params[11] holds the animation; state[11] is the level-map status, a different array.
        params[11] = (short) animation;
        super.setAnimation(animation, -1);
    }

    /** Restarts the animation. */
    void resetAnimation() {
        super.setAnimation(getAnimation(), -1);
    }

    /** Height of the wrapped text of a text box. */
    int contentHeight() {
        String s = textOf(params[5]);
        ArrayPool f = font(params[4]);
        if (s == null) {
            return 0;
        }
        // wrapText's [0] is the line count: 3 lines of height 10 with spacing 2 give 36.
        return f.wrapText(s, params[7], 0)[0] * (f.getLineHeight() + f.getLineSpacing());
    }

    void resetScroll() {
        state[2] = 0;
        state[3] = 0;
    }

    // ---- flags ----

    void setVisible(boolean b) {
        visible = b;
    }

    boolean isVisible() {
        return visible;
    }

    void setEnabled(boolean b) {
        enabled = b;
    }

    boolean isEnabled() {
        // Dimmed counts as disabled for taps, yet drawString checks only enabled, so a dimmed
        // sprite still draws.
        return enabled && !dimmed;
    }

    boolean isDisabled() {
        return !isEnabled();
    }

    /** A dimmed sprite is still drawn, but takes no taps; a disabled one is not drawn. */
    void setDimmed(boolean b) {
        dimmed = b;
    }

    void activate() {
        enabled = true;
    }

    void deactivate() {
        enabled = false;
    }

    /** A level object that was put out of play. */
    boolean isDestroyed() {
        // The same flag as enabled: deactivate puts a level object out of play and updateAll stops
        // animating it.
        return !enabled;
    }

    void setLocked(boolean b) {
        locked = b;
    }

    boolean isLocked() {
        return locked;
    }

    void setActive(boolean b) {
        active = b;
    }

    void setSelected(boolean b) {
        selected = b;
    }

    void select() {
        selected = true;
    }

    void setFocused(boolean b) {
        focused = b;
    }

    void setHighlighted(boolean b) {
        highlighted = b;
    }

    boolean isHighlighted() {
        return highlighted;
    }

    void setFocusable(boolean b) {
        focusable = b;
    }

    boolean isFocusable() {
        return focusable && isButtonKind();
    }

    void setSelectable(boolean b) {
        selectable = b;
    }

    boolean isSelectable() {
        return selectable && isButtonKind();
    }

    void setChecked(boolean b) {
        checked = b;
    }

    void setToggled(boolean b) {
        toggled = b;
    }

    void setMarked(boolean b) {
        marked = b;
    }

    void setPressed(boolean b) {
        pressed = b;
    }

    void setFlashing(boolean b) {
        flashing = b;
    }

    void setTranslucent(boolean b) {
        translucent = b;
    }

    void setFlag(int bit) {
        flags |= bit;
    }

    boolean hasFlag(int bit) {
        return (flags & bit) != 0;
    }

    /** Hidden sprites are left out of the layout of the carousel unless kept (flag 1). */
    boolean isHidden() {
        return !visible;
    }

    boolean isKept() {
        return hasFlag(1);
    }

    void setLayer(int layer) {
        this.layer = layer;
    }

    void setNextFocus(int index) {
        nextFocus = index;
    }

    /** Value shown by a level-map node; 2 = open, 4 = finished. */
    void setStatus(int value) {
        state[11] = value;
    }

    int getStatus() {
        return state[11];
    }

    boolean isDone() {
        return state[11] == 4;
    }

    boolean isReady() {
        return state[11] == 2;
    }

    int getMode() {
        return params[12];
    }

    /** Link of a level-map node. */
    void setLink(int link) {
        state[15] = link;
    }

    private boolean isButtonKind() {
        // && binds before ||: kind 1 is a button in every group, kinds 7 and above only outside
        // group 0.
        return type == 1 || type >= 7 && group != 0;
    }

    /** Buttons that are visible, enabled, not dimmed and active take taps. */
    boolean isTouchable() {
        // Visibility is not part of this test; update() checks it separately.
        return isButtonKind() && isEnabled() && active;
    }

    // ---- update ----

    /**
     * One frame: the animation advances, and a visible button follows the pointer: state[0] is 1
     * while it is held inside, 3 once released inside (state[6] = its index).
     */
    void update() {
        update(GameScreen.frameDelta);
        if (visible && isTouchable()) {
            // Bounds are rebuilt first so the hit rect matches this frame's position.
            refreshBounds();
            int[] r = ArrayPool.obtainRect();
            getBounds(r, 0, 0);
            // A release inside wins over a held pointer. state[0] = 3 lasts one update; the next
            // one drops it to 0, or to 1 if held inside again. A 1 is not cleared when the pointer
            // leaves, and state[6] is never reset here.
            if (GameBase.isReleasedIn(r[0], r[1], r[2], r[3])) {
                state[0] = 3;
                state[6] = index;
            } else if (GameBase.isPointerIn(r[0], r[1], r[2], r[3]) && GameBase.isPointerDown()) {
                state[0] = 1;
            } else if (state[0] == 3) {
                state[0] = 0;
            }
        }
    }

    // ---- drawing ----

    /** Draws the sprite where it stands. */
    public void draw() {
        draw(GameBase.graphics, 0, 0);
    }

    /** Draws the sprite moved by dx, dy: buttons and texts show their text, images nothing. */
    void draw(Graphics g, int dx, int dy) {
        if (!visible) {
            return;
        }
        // x, y are rebuilt from posX, posY before every draw.
        refreshBounds();
        // The button test comes first, so kinds 7 and above draw as buttons outside group 0; kinds
        // 0 and 6 outside group 0 draw nothing, and any non-button kind in group 0 draws as an
        // image.
        if (isButtonKind()) {
            drawButton(g, dx, dy);
        } else if (type == 2) {
            drawText(g, dx, dy);
        } else if (type == 5) {
            int cx = g.getClipX();
            int cy = g.getClipY();
            int cw = g.getClipWidth();
            int ch = g.getClipHeight();
            // clipRect narrows the current clip; the saved clip is restored after, so later
            // drawing is not cut to the box.
            g.clipRect(x + dx + offsetX, y + dy + offsetY, params[7], params[8]);
            // state[2] shifts the lines: a negative value scrolls the text up.
            drawScrollingText(g, dx, dy + state[2]);
            g.setClip(cx, cy, cw, ch);
        } else if (type == 3 || type == 4 || group == 0) {
            drawImage(g, dx, dy);
        }
    }

    /** Draws a text with its content centred on x + dx, y + dy. */
    void drawCentered(Graphics g, int dx, int dy) {
        if (!visible) {
            return;
        }
        refreshBounds();
        if (type == 2) {
            // Kind 2 here ignores anchor [6] and the secondary content.
            drawString(g, textOf(params[5]), x + dx + offsetX, y + dy + offsetY, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            draw(g, dx, dy);
        }
    }

    /** The text shown: the secondary content while dimmed, if one is set. */
    private String shownText() {
        return textOf(dimmed && altContent != -1 ? altContent : params[5]);
    }

    private void drawString(Graphics g, String s, int tx, int ty, int anchor) {
        // Flashing text is hidden while bit 3 (value 8) of GameBase.tick is set; disabled text is
        // never drawn.
        if (s == null || !enabled || flashing && (GameBase.tick & 8) != 0) {
            return;
        }
        ArrayPool f = font(params[4]);
        int old = f.getPalette();
        f.setPalette(params[9]);
        f.drawString(g, s, tx, ty, anchor);
        f.setPalette(old);
    }

    /** A text (kind 2); anchor [6] = 0 draws nothing. */
    void drawText(Graphics g, int dx, int dy) {
        if (params[6] == 0) {
            return;
        }
        drawString(g, shownText(), x + dx + offsetX, y + dy + offsetY, params[6]);
    }

    /** A button: its label centred in its rect. */
    void drawButton(Graphics g, int dx, int dy) {
        if (params[7] > 0) {
            // Label centred in the rect: x 20 with [7] = 100 puts the centre at 70.
            drawString(g, shownText(), x + dx + offsetX + params[7] / 2, y + dy + offsetY + params[8] / 2,
                    Graphics.HCENTER | Graphics.VCENTER);
        } else {
            drawString(g, shownText(), x + dx + offsetX, y + dy + offsetY, params[6]);
        }
    }

    /** An image: the art is missing, so the frame draws nothing. */
    void drawImage(Graphics g, int dx, int dy) {
        ArrayPool sheet = getSheet();
        if (sheet != null && enabled) {
            sheet.drawFrame(g, params[5], x + dx + offsetX, y + dy + offsetY, 0);
        }
    }

    /** A text box: its text wrapped to [7], lines from y + dy + baseY. */
    void drawScrollingText(Graphics g, int dx, int dy) {
        String s = shownText();
        if (s == null || !enabled || flashing && (GameBase.tick & 8) != 0) {
            return;
        }
        ArrayPool f = font(params[4]);
        int old = f.getPalette();
        f.setPalette(params[9]);
        short[] lines = f.wrapText(s, params[7], 0);
        int pitch = f.getLineHeight() + f.getLineSpacing();
        // Anchor 0 falls back to LEFT here, where drawText draws nothing for it.
        int anchor = params[6] == 0 ? Graphics.LEFT : params[6];
        // HCENTER lines centre on the box: [7] = 100 puts them at x + 50.
        int lx = x + dx + offsetX + ((anchor & Graphics.HCENTER) != 0 ? params[7] / 2 : (anchor & Graphics.RIGHT) != 0 ? params[7] : 0);
        int ly = y + dy + offsetY + baseY;
        for (int i = 0; i < lines[0]; i++) {
            // wrapText gives [0] the count, then five shorts per line: [1 + 5i] start and [2 + 5i]
            // length.
            int start = lines[1 + i * 5];
            // Only the horizontal anchor bits are passed; the line's y comes from ly.
            f.drawString(g, s.substring(start, start + lines[2 + i * 5]), lx, ly, anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER));
            ly += pitch;
        }
        f.setPalette(old);
    }
}
