/**
 * A level-map section. A run is a chain of
 * sections ({@link #current}, {@link #next}); each section has a tile map read by
 * GameScreen.getTile* and a list of object entries that GameScreen.applyLocation turns into
 * sprites. Templates are read from the packs by GameScreen.loadMenu(id) and kept in
 * {@link #definitions}; the live sections of a run are copies of them.
 *
 * <h3>Data format</h3>
 * Map id N (0..171) has five raw entries in pack "/9" at 5N .. 5N+4 (N &lt; 96) or in pack "/10"
 * at 5(N-96) .. 5(N-96)+4. All multi-byte values are big-endian; "s16" is a signed 16-bit value.
 * <pre>
 * 5N+0  frame    not read by Menu; may be empty (0 bytes)
 * 5N+1  palette  not read by Menu; may be empty (0 bytes)
 * 5N+2  mask     the tiles: width*rows bytes, row after row from the top, one signed byte per
 *                tile, the value getTile returns (0 = empty). loadMenu turns 0xFF into 0.
 * 5N+3  extra    the objects:
 *                  u16 E, then E records    [u8 n][n x s16]  object entries (n &gt;= 12, 16 for
 *                                                            kinds 64, 65 and 71)
 *                  the entry may end here (no choices); otherwise:
 *                  u16 L, then L records    [u8 n][n x s16]  entry list k (k = 0..L-1): indices
 *                                                            of object entries
 *                  u16 C, then C records    [u8 n][n x s16]  choice row: pairs (list number k,
 *                                                            condition bits); n = 0: no row
 * 5N+4  bits     the header, 13 bytes:
 *                  0  s16  width   tile columns
 *                  2  s16  rows    tile rows (at most 100)
 *                  4  s16  next    map id of the next section of this map, -1 = last section
 *                  6  u8   kind    4 = the section raises the round to 2 (GameScreen.applyRules)
 *                  7  u8   type    0..6, index of the object set the section needs (neededObjectSets)
 *                  8  s8   flag    -1, or 0..6: an object set that replaces the type sets of the
 *                                  whole chain (flagIndexFor)
 *                  9  s32  flags   bit 0 (1): enabled (isEnabled); bit 1 (2): alternate assets
 *                                  (hasAlternateAssets); bit 2 (4): cleared, kind-66 objects start
 *                                  disabled (isCleared); bits 16, 17, 18 (0x10000, 0x20000,
 *                                  0x40000): choice group 0, 1, 2 in free runs (hasFlag)
 * </pre>
 * Object entry fields: [0] kind, [1] id, [2] x and [3] y in pixels from the top-left corner of
 * the section, [4] slot (index into slotSpriteIds, or -1), [7] subtype, [8] cast type (kind 64),
 * [9], [10] category 0..3, [11] 1 = a kind-65 subtype-1 group starts inactive on a first visit;
 * the other fields belong to the Sprite made from the entry. Kinds 64, 65 (groups) and 71 (one
 * object) are spawned by TextureCache: [12] kind of each member, [13] member count, [14] x step
 * and [15] y step in pixels between members; each member is a copy of the entry with kind [12],
 * its own x, y, and [12]..[14] = 0, [15] = -1. Kind 64 is spawned only through a choice; 68
 * and 75 never. Entries named in an entry list are spawned only when a choice picks their list.
 * Choices: for choice row r, applyLocation spawns the entries of the list of one column pair whose
 * condition bits share a bit with the mask and hold all bits of the extra mask it passes (picked
 * at random among the columns that qualify).
 * The section sits at the bottom of a 100-row field: offsetY = 16 * (100 - rows) pixels.
 */
final class Menu {

    /** Longest chain of sections a run is built from. */
    private static final int MAX_SECTIONS = 30;

    /** Template section per map id, filled by the loading constructor. */
    static Menu[] definitions = new Menu[172];
    /** The shared section of the endless mode (mode 7). */
    static Menu[] extraCache = new Menu[1];
    /** Head of the chain of sections of the run. */
    static Menu current;
    /** Number of sections of the map's chain that the run skips at its start. */
    static int startSection;
    /** Map ids chosen for the endless mode; [0] is the section it runs on. */
    static int[] selection = new int[1];
    /** Lists of map ids (/17 data 27); rows 0..3 for the normal assets, 5..8 for the alternate. */
    static short[][] slotLists;
    static Object layoutData;
    static boolean loading;
    static boolean loaded;
    /** wasVisited() of the section being spawned. */
    static boolean visitedFlag;
    static int[] counters = new int[1];
    /** Section waiting to be read during the run, or null. */
    static Menu pending;
    static int pendingIndex = -1;
    /** Bits 16..18 lock game-mode slots 0..2. */
    static int lockMask;

    // The run list: the sections of a run, in order, as GameScreen.buildRunList fills them in.
    private static int[] itemSections = new int[8];
    private static int[] itemOrders = new int[8];
    private static int[] itemValues = new int[8];
    private static int itemCount;

    private static int readPos;

    int id;
    Menu next;
    /** Template this live section was made from; null for a template. */
    Menu source;
    int offsetY;
    int rows;
    /** Tile columns. */
    int width;
    /** Height in pixels. */
    int height;
    byte[] data;
    /** [0] position of the section in the chain, [1] its run-list value (or its map id). */
    int[] values = new int[2];
    /**
     * Shared by reference with the template and its other live sections; only removed is a
     * per-section copy.
     */
    short[][] entries;
    short[][] entryLists;
    short[][] choiceTable;
    /**
     * One mark per entry; a marked entry is not spawned.
     */
    boolean[] removed;
    int kind;

    /**
     * -1 means this is the last section of the map.
     */
    private int nextId = -1;
    private int type;
    private int flagIndex = -1;
    private int flags;
    private boolean visited;
    private int item = -1;

    /** Reads the template of map {@code index}: header and tiles (frame and palette are not read). */
    Menu(byte[] bits, byte[] frame, byte[] mask, byte[] palette, int index) {
        id = index;
        width = GameBase.readShort(bits, 0);
        rows = GameBase.readShort(bits, 2);
        // 16 pixels per tile row, e.g. 12 rows give 192 pixels.
        height = 16 * rows;
        data = mask;
        // The loading constructor registers itself as the template of its map id, replacing any
        // earlier one.
        definitions[index] = this;
    }

    /** A live section made from a template. */
    Menu(Menu template) {
        // The template must already have been through load(), because attach copies its removed
        // array.
        attach(template);
        // attach does not copy offsetY, so it is taken here.
        offsetY = template.offsetY;
    }

    /** Reads the rest of the header and the object entries. */
    void load(byte[] bits, byte[] extra) {
        nextId = GameBase.readShort(bits, 4);
        kind = bits[6] & 0xff;
        type = bits[7] & 0xff;
        flagIndex = bits[8];
        flags = GameBase.readInt(bits, 9);
        // readPos is a static cursor shared with readRecords. Resetting it lets the entry, list
        // and choice blocks be read in sequence.
        readPos = 0;
        entries = readRecords(extra);
        removed = new boolean[entries.length];
        // Lists and choices are present only when bytes remain after the object entries.
        if (readPos < extra.length) {
            short[][] lists = readRecords(extra);
            // List k of the file lands at entryLists[k + 5]; slots 0..4 stay null.
            entryLists = new short[lists.length + 5][];
            System.arraycopy(lists, 0, entryLists, 5, lists.length);
            choiceTable = readRecords(extra);
            // Entries of a list are spawned only when a choice picks the list.
            for (int k = 0; k < lists.length; k++) {
                // A list stored with n = 0 is null and marks nothing.
                for (int i = 0; lists[k] != null && i < lists[k].length; i++) {
                    // Every index in a list must be below entries.length.
                    removed[lists[k][i]] = true;
                }
            }
        }
    }

    void attach(Menu template) {
        source = template;
        id = template.id;
        width = template.width;
        rows = template.rows;
        height = template.height;
        data = template.data;
        kind = template.kind;
        // Tiles, entries, lists and choices are shared; only removed is copied, so each live
        // section can mark its own entries.
        entries = template.entries;
        entryLists = template.entryLists;
        choiceTable = template.choiceTable;
        nextId = template.nextId;
        type = template.type;
        flagIndex = template.flagIndex;
        flags = template.flags;
        removed = new boolean[template.removed.length];
        System.arraycopy(template.removed, 0, removed, 0, removed.length);
    }

    void dispose() {
        data = null;
        entries = null;
        entryLists = null;
        choiceTable = null;
        removed = null;
        source = null;
        next = null;
    }

    /** Makes the section ready for a run: no object removed yet, not visited. */
    void init() {
        if (source != null) {
            // Restores the template's marks, which hold only the list members. A template (source
            // null) keeps its own marks.
            System.arraycopy(source.removed, 0, removed, 0, removed.length);
        }
        visited = false;
    }

    /** A second live section of the same map. */
    Menu copy() {
        // The new section is always made from the template, never from another live section.
        Menu menu = new Menu(source != null ? source : this);
        menu.offsetY = offsetY;
        System.arraycopy(values, 0, menu.values, 0, values.length);
        return menu;
    }

    /**
     * Puts this section right after {@code prev} in the world: it becomes the section that
     * follows prev in the chain, or, when prev is the last one, it repeats prev (visited).
     */
    void link(Menu prev) {
        Menu follower = prev.next;
        if (follower != null) {
            // follower must be a live section, since its template is what is reused here.
            attach(follower.source);
            offsetY = follower.offsetY;
            next = follower.next;
            System.arraycopy(follower.values, 0, values, 0, values.length);
            visited = false;
        } else {
            next = null;
            // With no follower, the section keeps its data and is marked visited.
            visited = true;
        }
    }

    int getOffsetY() {
        return offsetY;
    }

    boolean isEnabled() {
        return (flags & 1) != 0;
    }

    boolean hasAlternateAssets() {
        return (flags & 2) != 0;
    }

    boolean hasFlag(int flag) {
        return (flags & flag) != 0;
    }

    int typeIndex() {
        return type;
    }

    boolean wasVisited() {
        return visited;
    }

    /** A column of choice row {@code row} that qualifies (see the class comment), or -1. */
    int selectChoice(int row, int mask, int extra) {
        int[] columns = selectChoices(row, mask, extra);
        if (columns == null) {
            return -1;
        }
        return columns[GameBase.randomInt(0, columns.length)];
    }

    /** Every column of choice row {@code row} that qualifies, or null when none does. */
    int[] selectChoices(int row, int mask, int extra) {
        // choiceTable[row] must be non-null. It is null for a row stored with n = 0, and the whole
        // table is null when the entry has no choices.
        short[] choices = choiceTable[row];
        // Each column is a pair; a trailing odd value is ignored by the loop test.
        int[] columns = new int[choices.length / 2];
        int count = 0;
        for (int c = 0; c + 1 < choices.length; c += 2) {
            int condition = choices[c + 1];
            // Condition 6 with mask 2 and extra 4 qualifies; with extra 0 only the mask test
            // counts.
            if ((condition & mask) != 0 && (condition & extra) == extra) {
                // The even index of the pair is stored; the list number is at c and the condition
                // bits at c + 1.
                columns[count++] = c;
            }
        }
        if (count == 0) {
            return null;
        }
        int[] result = new int[count];
        System.arraycopy(columns, 0, result, 0, count);
        return result;
    }

    static boolean isCleared(Menu menu) {
        return (menu.flags & 4) != 0;
    }

    /** -1, or the object set that map {@code id} asks for in place of the type sets. */
    static int flagIndexFor(int id) {
        Menu template = definitions[id];
        if (template == null) {
            return -1;
        }
        return template.flagIndex;
    }

    static boolean contains(int id, short[][] lists) {
        for (int i = 0; i < lists.length; i++) {
            // Every row of lists must be non-null.
            for (int j = 0; j < lists[i].length; j++) {
                if (lists[i][j] == id) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Drops the chain and the run list. */
    static void clearAll() {
        current = null;
        itemCount = 0;
    }

    static void prepare() {
        itemCount = 0;
        loading = false;
        loaded = false;
    }

    static void beginLoad() {
        pending = null;
        pendingIndex = -1;
        loading = false;
        loaded = false;
    }

    static void resetSections() {
        itemCount = 0;
        startSection = 0;
    }

    /** End of an endless run: the chain and the run list are dropped. */
    static void reset() {
        current = null;
        itemCount = 0;
        loading = false;
        loaded = false;
    }

    /** Endless mode: the run list is the selected sections. */
    static void buildLayout() {
        clear();
        for (int i = 0; i < selection.length; i++) {
            addItem(selection[i], i, 0, 0);
        }
    }

    /** Endless mode: keeps the template of the chosen section as the shared section. */
    static void loadSecondary() {
        extraCache[0] = GameScreen.loadMenu(GameScreen.endlessMapId);
    }

    static void releaseShared() {
        if (extraCache[0] != null) {
            extraCache[0].dispose();
            extraCache[0] = null;
        }
    }

    /**
     * Builds the chain of the run and sets {@link #current}: the sections of the run list when it
     * holds any (items with a negative order lie before the start and are left out), otherwise
     * map {@code mapId} and the sections its headers link to, from section {@code start} on.
     * Every section is read from the packs (GameScreen.loadMenu) when it is not cached.
     */
    static void build(int mapId, int unused, int start, int unused2) {
        current = null;
        Menu last = null;
        int count = 0;
        // A filled run list overrides mapId, and start is then not used.
        if (itemCount > 0) {
            // At most MAX_SECTIONS sections are built; further items are dropped.
            for (int i = 0; i < itemCount && count < MAX_SECTIONS; i++) {
                if (itemOrders[i] < 0) {
                    continue;
                }
                // Each item gets its own live section, even when a map id repeats.
                Menu menu = new Menu(GameScreen.loadMenu(itemSections[i]));
                // Links the section to its run-list value for applyValues.
                menu.item = i;
                if (last == null) {
                    current = menu;
                } else {
                    last.next = menu;
                }
                last = menu;
                count++;
            }
            return;
        }
        Menu template = GameScreen.loadMenu(mapId);
        // Skips start sections; when the chain ends first, the run begins at its last section.
        for (int i = 0; i < start && template.nextId >= 0; i++) {
            template = GameScreen.loadMenu(template.nextId);
        }
        // The cap also ends the chain when next ids lead back to an earlier map.
        while (count < MAX_SECTIONS) {
            Menu menu = new Menu(template);
            if (last == null) {
                current = menu;
            } else {
                last.next = menu;
            }
            last = menu;
            count++;
            if (template.nextId < 0) {
                break;
            }
            template = GameScreen.loadMenu(template.nextId);
        }
    }

    /** Ends a build: values and positions of the sections; nothing is left to read. */
    static void finishBuild() {
        applyValues();
        applyLabels();
        pending = null;
        pendingIndex = -1;
        loading = false;
    }

    /** Builds the chain of a mission run from its run list; returns the course length. */
    static int loadDefault() {
        clear();
        GameScreen.buildRunList();
        build(GameScreen.currentMapId, -1, startSection, 0);
        finishBuild();
        return courseLength();
    }

    /** Stores each section's run-list value (its map id when it has none) in values[1]. */
    static void applyValues() {
        for (Menu menu = current; menu != null; menu = menu.next) {
            // item is -1 for sections built from the map headers.
            menu.values[1] = menu.item >= 0 ? itemValues[menu.item] : menu.id;
        }
    }

    /** Numbers the sections of the chain in values[0]. */
    static void applyLabels() {
        int position = 0;
        for (Menu menu = current; menu != null; menu = menu.next) {
            menu.values[0] = position++;
        }
    }

    /** Reads the pending section, if any; returns true while more loading remains. */
    static boolean loadStep() {
        if (pending != null) {
            // Re-attaching also resets the section's marks to those of the template.
            pending.attach(GameScreen.loadMenu(pending.id));
            pending = null;
            pendingIndex = -1;
        }
        // Everything is read in one step, so no loading ever remains.
        return false;
    }

    /** Length of the chain in 1/256 pixels (16 pixels per tile column). */
    static int courseLength() {
        int columns = 0;
        for (Menu menu = current; menu != null; menu = menu.next) {
            columns += menu.width;
        }
        // For widths 20 and 30: 50 columns, 800 pixels, 204800.
        return columns * 16 * 256;
    }

    /** Empties the run list. */
    static void clear() {
        itemCount = 0;
    }

    /**
     * Appends a section to the run list. {@code order} is its place relative to the start of the
     * run; the second row and the attribute bits are not needed to build the chain.
     */
    static void addItem(int sectionId, int order, int secondRow, int attrs) {
        // Capacity doubles when full, e.g. 8 to 16; the three arrays stay the same length.
        if (itemCount == itemSections.length) {
            itemSections = grow(itemSections);
            itemOrders = grow(itemOrders);
            itemValues = grow(itemValues);
        }
        itemSections[itemCount] = sectionId;
        itemOrders[itemCount] = order;
        // The value defaults to the section id until setItemValue changes it.
        itemValues[itemCount] = sectionId;
        itemCount++;
    }

    static void setItemValue(int value, int index) {
        // index is a run-list position as addItem assigned it.
        itemValues[index] = value;
    }

    private static int[] grow(int[] array) {
        int[] larger = new int[array.length * 2];
        System.arraycopy(array, 0, larger, 0, array.length);
        return larger;
    }

    /** u16 count, then count records [u8 n][n x s16]; a record with n = 0 is read as null. */
    private static short[][] readRecords(byte[] bytes) {
        // Big-endian u16, e.g. bytes 0x01 0x02 give 258 records.
        int count = (bytes[readPos] & 0xff) << 8 | bytes[readPos + 1] & 0xff;
        readPos += 2;
        short[][] records = new short[count][];
        for (int r = 0; r < count; r++) {
            // n is 0..255 values.
            int n = bytes[readPos++] & 0xff;
            if (n == 0) {
                // The record stays null.
                continue;
            }
            short[] record = new short[n];
            for (int i = 0; i < n; i++) {
                record[i] = GameBase.readShort(bytes, readPos);
                readPos += 2;
            }
            records[r] = record;
        }
        return records;
    }
}
