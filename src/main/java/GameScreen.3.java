public final class GameScreen extends GameBase {
    private static boolean supportUrlEnabled;
    public static int level;
    private static boolean loaderIdle;
    private static boolean loaderBlocked;
    private static int loaderTick;
    private static int loaderLimit;
    static boolean useAltAssets = false;
    private static String operatorUrl = null;
    private static boolean operatorUrlEnabled = false;
    public static int[][] tileMap;
    private static int[] currentMenu;
    private static int lastAction;
    private static int nextState;
    private static int menuIndex;
    private static int heldFrames;
    private static boolean busy;
    private static boolean dirtyFlag;
    private static boolean released;
    private static int animFrame;
    private static int animSpeed;
    static Menu currentMenu2 = null;
    static Menu activeMenu = null;
    static byte[] bufferData;
    static byte[] buffer2;
    private static byte[] bufferBytes1;
    private static byte[] buffer;
    static int bufferLength;
    private static int cursorBase;
    private static int activeSlot = 1;
    private static boolean dirty2 = false;
    private static boolean[] activeFlags = new boolean[7];
    private static int lastInput = -1;
    private static int activeSlot2 = -1;
    private static int bombTimer;
    private static int bombRange;
    private static int cursorRow;
    private static int cursorCol;
    private static int cashPending;
    private static int digitBuffer;
    private static int fireDelay;
    private static int fireTimer;
    private static int[] collisionMap = new int[150];
    private static int[] buttonFlags;
    static int[] buttonSlots;
    private static int[] baseXs;
    private static byte[] iapSteps = {2, 14, 43};
    private static int[] slotStates;
    public static int[] scores;
    private static byte[] unavailableFlags;
    private static int[] codeArray;
    static ArrayPool[] sprites2;
    static int frameCounter;
    static int missCount;
    static boolean active2;
    private static byte[][] blockCacheAlt;
    static int transitionTimer;
    public static int scrollOffset;
    static Entity player;
    static boolean sceneReady;
    static boolean clickable;
    public static String playerName;
    private static boolean playerWon;
    public static ArrayPool[] buttonList;
    public static int[] enemyStates;
    public static int itemCap;
    public static int gameMode;
    static Sprite[] buttons;
    public static ArrayPool[] sprites;
    private static Sprite[] activeSprites;
    private static int activeCount;
    static int[] tempBuf;
    public static int infoIndex;
    static String keyName;
    static int bitCount;
    static int bitCursor;
    static boolean bitFlag;
    static String infoText;
    static boolean released2;
    static boolean renderFrame2;
    static boolean bonusActive;
    static boolean adFlag;
    public static int[] bonusPoints;
    private static byte[] stageOffsets;
    private static int[] stageInfo;
    static int[][] layoutTable;
    static int worldIndex;
    static int stageIndex;
    static int cashValue;
    static int scoreDigit;
    static byte[][] stageVariants;
    static int trackedButton;
    static int currentMapId;
    static byte[] cooldowns;
    public static short[][] animFramesA;
    public static short[][] animFramesB;
    public static short[][] animFramesC;
    public static short[][] animFramesD;
    public static short[][] animFramesE;
    private static byte[] fgBytes;
    private static byte[] bgBytes;
    static boolean[] loadedFlags;
    static int bonusCount;
    static int bonusPhase;
    static int bonusCoins;
    static int bonusTarget;
    static int bonusStep;
    static int[] bonusValues;

    private static void resetMenuState() {
        dirtyFlag = false;
        // busy and released are both put in a known state so the first step starts fresh with
        // animFrame treated as its first sub-index.
        busy = true;
        menuIndex = 0;
        // The step count is cached here, so currentMenu must be non-null before this call and must
        // not change length while the sequence runs.
        heldFrames = currentMenu.length;
        released = false;
    }

    private static void resetSprites() {
        Sprite.clearLayers();
        Sprite.clearImages();
        Sprite.clearTiles();
        Sprite.clearEffects();
        clearSprites();
        for (int i = 0; i < activeSprites.length; ++i) {
            activeSprites[i] = null;
        }
        activeCount = 0;
        Sprite.flush();
        buttons = null;
    }

    // Runs one step of the current load sequence; multi-part steps repeat while "released" is set.
    private static void runCurrentStep() {
        try {
            if (currentMenu != null && currentMenu.length > 0) {
                // Dispatches on the step code at the current position of the load sequence; any
                // exception from a step is swallowed below, so a failing step still advances.
                switch (currentMenu[menuIndex]) {
                    case 0: {
                        closePack();
                        break;
                    }
                    case 1: {
                        openPack("/2");
                        break;
                    }
                    case 2: {
                        openPack("/9");
                        break;
                    }
                    case 6: {
                        openPack("/5");
                        break;
                    }
                    case 7: {
                        openPack("/7");
                        break;
                    }
                    case 8: {
                        Menu.clearAll();
                        if (!isMapLoaded()) {
                            if (isMode7()) {
                                loadMenu(currentMapId);
                                Menu.mapIds[0] = currentMapId;
                                Menu.prepare();
                                Menu.buildLayout();
                            }
                            Menu.build(currentMapId, -1, Menu.startSection, 0);
                            currentMenu2 = Menu.first;
                            Menu.finishBuild();
                        }
                        if (isLoading() && !hasSaveSlot()) {
                            clearFlags(activeFlags, false);
                            break;
                        }
                        openPack("/8");
                        clearFlags(activeFlags, false);
                        if (hasSaveSlot()) {
                            activeFlags[3] = true;
                        }
                        // The first menu that has a flag index sets that flag plus flag 3 and ends
                        // the scan; menus before it set their type flag.
                        for (Menu menu = Menu.first; menu != null; menu = menu.next) {
                            int flagIndex = Menu.flagIndexFor(menu.id);
                            if (flagIndex != -1) {
                                activeFlags[flagIndex] = true;
                                activeFlags[3] = true;
                                break;
                            }
                            activeFlags[menu.typeIndex()] = true;
                        }
                        break;
                    }
                    case 9: {
                        // Pack "/13" is opened only when at least one of the four target sprite
                        // slots exists.
                        if (sprites[11] == null && sprites[12] == null && sprites[25] == null && sprites[26] == null) break;
                        openPack("/13");
                        if (sprites[25] != null) {
                            sprites[25].setData(0, readEntry(0));
                            sprites[25].setData(1, readEntry(1));
                        }
                        if (sprites[26] != null) {
                            sprites[26].setData(0, readEntry(2));
                        }
                        if (sprites[3] != null) {
                            sprites[3].setData(0, readEntry(3));
                        }
                        break;
                    }
                    case 20: {
                        for (int i = 0; i < 54; ++i) {
                            if (i == 3 || i == 17) continue;
                            // Slots 3 and 17, and slots with bit 0x04 or 0x40 set, keep their
                            // flags.
                            if ((slotStates[i] & 0x44) != 0) continue;
                            setSlotFlags(i, 65535, 1, 0);
                        }
                        for (int i = findNextDirty(0); i != -1; i = findNextDirty(i)) {
                            refreshSlot(i);
                        }
                        break;
                    }
                    case 21: {
                        for (int i = 0; i < 6; ++i) {
                            Entity.resetSlot(i);
                        }
                        useAltAssets = false;
                        break;
                    }
                    case 22: {
                        resetState();
                        break;
                    }
                    case 23: {
                        bufferBytes1 = null;
                        buffer = null;
                        enemyStates = null;
                        if (buttonList != null) {
                            for (int i = 0; i < buttonList.length; ++i) {
                                if (buttonList[i] != null) {
                                    buttonList[i].release();
                                    buttonList[i] = null;
                                }
                            }
                            buttonList = null;
                        }
                        if (isMode7()) {
                            Menu.releaseShared();
                        }
                        currentMenu2 = null;
                        activeMenu = null;
                        Menu.clearAll();
                        Menu[] menus = Menu.cache;
                        for (int i = 0; i < menus.length; ++i) {
                            menus[i] = null;
                        }
                        clearFlags(loadedFlags, false);
                        clearMenuSprites();
                        for (int m = 0; m < Menu.cache.length; ++m) {
                            if (Menu.cache[m] != null) {
                                Menu.cache[m] = null;
                            }
                        }
                        Menu.layoutData = null;
                        break;
                    }
                    case 25: {
                        for (int i = 0; i < 74; ++i) {
                            if (isClickable(i) && !isSpecialOption(i) || isHoverable(i)) {
                                clearCacheEntry(i);
                            }
                        }
                        releaseModules();
                        break;
                    }
                    case 26: {
                        currentMenu2 = null;
                        activeMenu = null;
                        for (int i = 0; i < 1; ++i) {
                            if (Menu.extraCache[0] == null) continue;
                            Menu.extraCache[0].dispose();
                            Menu.extraCache[0] = null;
                        }
                        for (int i = 0; i < 172; ++i) {
                            if (Menu.cache[i] == null) continue;
                            Menu.cache[i].dispose();
                            Menu.cache[i] = null;
                        }
                        break;
                    }
                    case 27: {
                        resetSprites();
                        if (currentMenu == tileMap[1]) {
                            if (Sprite.background != null) {
                                Sprite.background = null;
                            }
                            if (Overlay.topImage != null) {
                                Overlay.topImage = null;
                            }
                            if (Overlay.bottomImage != null) {
                                Overlay.bottomImage = null;
                            }
                            sprites2[31] = null;
                        }
                        clearMenuSprites();
                        break;
                    }
                    case 28: {
                        if (hasSaveSlot() || currentMenu != tileMap[1]) {
                            if (currentMenu == tileMap[2] && sprites[57] == null) {
                                short[] shorts = (short[]) readObject(7);
                                sprites[57] = buildWidgetSimple(2, 1);
                                sprites[57].setPalette(shorts);
                            }
                            break;
                        }
                        if (sprites[57] != null) {
                            sprites[57] = null;
                        }
                        break;
                    }
                    case 30: {
                        loadPack("/" + currentPackId(), 0);
                        break;
                    }
                    case 31: {
                        for (int i = 55; i <= 61; ++i) {
                            if (i == 55 || i == 56 || i == 59 || sprites[i] != null) continue;
                            sprites[i] = buildWidgetSimple(i - 55, 1);
                        }
                        break;
                    }
                    case 32: {
                        short[] shorts = (short[]) readObject(7);
                        sprites[61].setPalette(shorts);
                        for (int i = 55; i <= 60; ++i) {
                            if (i == 55 || i == 56 || i == 59) continue;
                            sprites[i].setPalette(shorts);
                        }
                        break;
                    }
                    case 34: {
                        // Any of the values "0", "NO" or "DEL", or a missing property, leaves the
                        // operator link disabled.
                        operatorUrlEnabled = (operatorUrl = midlet.getAppProperty("URL-OPERATOR")) != null && !operatorUrl.equals("0") && !operatorUrl.equals("NO") && !operatorUrl.equals("DEL");
                        try {
                            // A missing support property throws on equals, and the catch treats
                            // that as disabled.
                            supportUrlEnabled = !midlet.getAppProperty("URL-SUPPORT").equals("0");
                            break;
                        }
                        catch (Exception e) {
                            supportUrlEnabled = false;
                            break;
                        }
                    }
                    case 36: {
                        nextState = 3;
                        break;
                    }
                    case 37: {
                        openTextPack("/1");
                        break;
                    }
                    case 38: {
                        loadHeader(0);
                        loadHeader(1);
                        break;
                    }
                    case 39: {
                        openIndexPack("/0");
                        KeyQueue.load();
                        for (int i = 0; i < 85; ++i) {
                            int n = i;
                            if (KeyQueue.has(i)) continue;
                            unavailableFlags[n] = 1;
                        }
                        break;
                    }
                    case 40: {
                        openPack("/11");
                        if (!released) {
                            released = true;
                            animSpeed = 74;
                        }
                        // The sub-index runs over 74 blocks; released stays set while
                        // ensureBlockLoaded reports more work to do.
                        if (animFrame >= 74) {
                            released = false;
                            break;
                        }
                        if (isClickable(animFrame) && !isHoverable(animFrame)) {
                            released = ensureBlockLoaded(animFrame);
                        }
                        break;
                    }
                    case 41: {
                        if (blockCacheAlt == null) {
                            openPack("/14");
                            initCache();
                        }
                        if (!released) {
                            released = true;
                            animSpeed = 35;
                        }
                        int animIdx = animFrame;
                        boolean flag;
                        // Each call reads at most one of 35 entries; the step ends once an entry
                        // is already cached or the last one has been read.
                        if (blockCacheAlt[animIdx] == null) {
                            blockCacheAlt[animIdx] = readEntry(animIdx);
                            if (animIdx + 1 < 35) {
                                flag = true;
                            } else flag = false;
                        } else {
                            flag = false;
                        }
                        released = flag;
                        break;
                    }
                    case 42: {
                        if (!released) {
                            released = true;
                            animSpeed = 32;
                        }
                        released = ensureModule(animFrame);
                        break;
                    }
                    case 43: {
                        Sprite.initLayers();
                        Sprite.initImages();
                        break;
                    }
                    case 44: {
                        if (!released) {
                            released = true;
                            animSpeed = iapSteps.length;
                        }
                        byte slotId = iapSteps[animFrame];
                        int itemIdx = buttonSlots[slotId];
                        int xPos = baseXs[slotId << 1];
                        int yPos = baseXs[(slotId << 1) + 1];
                        int x = xPos;
                        int idx = itemIdx;
                        setSlotFlags(itemIdx, x, 0, yPos);
                        openPack("/5");
                        refreshSlot(idx);
                        // The step repeats once for each entry of iapSteps; after the last one,
                        // sprite 43 is published to sprites2[35].
                        if (!(released = animFrame + 1 < animSpeed)) {
                            sprites2[35] = sprites[43];
                        }
                        break;
                    }
                    case 45: {
                        applyAutoOpcodes();
                        break;
                    }
                    case 46: {
                        loadMenuAssets();
                        computeCollisions();
                        break;
                    }
                    case 47: {
                        if (activeFlags[1]) {
                            loadSprite(1, 1, 0);
                        }
                        break;
                    }
                    case 48: {
                        if (activeFlags[0]) {
                            loadSprite(0, 0, 0);
                        }
                        break;
                    }
                    case 50: {
                        if (activeFlags[3]) {
                            loadSprite(3, 3, 0);
                        }
                        break;
                    }
                    case 51: {
                        if (activeFlags[4]) {
                            loadSprite(4, 4, 0);
                        }
                        break;
                    }
                    case 52: {
                        Sprite.beginScene();
                        active2 = currentMenu2.isEnabled();
                        applyLocation(currentMenu2, 0, 0);
                        active2 = activeMenu.isEnabled();
                        applyLocation(activeMenu, 0, 1);
                        Sprite.selectLayer(0);
                        Sprite.setDirty(false);
                        break;
                    }
                    case 53: {
                        openPack("/11");
                        if (!released) {
                            released = true;
                            animSpeed = 74;
                        }
                        if (animFrame >= 74) {
                            released = false;
                            break;
                        }
                        if (isClickable(animFrame) || isMode7() && animFrame == 39) {
                            break;
                        }
                        released = ensureBlockLoaded(animFrame);
                        break;
                    }
                    case 54: {
                        // The first call only arms the step; later calls wait until MenuManager
                        // has no pending work.
                        if (!released) {
                            released = true;
                            break;
                        }
                        if (MenuManager.pending != null) {
                            released = true;
                            break;
                        }
                        released = false;
                        if (enemyStates != null) {
                            enemyStates = null;
                        }
                        enemyStates = new int[11];
                        Entity.setViewport(screenWidth(), screenHeight());
                        break;
                    }
                    case 56: {
                        resetLevelState();
                        Menu.resetSections();
                        if (isLoading()) {
                            Menu.startSection = 0;
                        } else {
                            int cellRow = worldIndex;
                            int cellCol = stageIndex;
                            byte offset = stageVariants[cellRow][cellCol];
                            int packed;
                            // upper bits: start section, low byte: map id, bit 8: alternate assets
                            Menu.startSection = (packed = stageInfo[cellRow * 29 + stageOffsets[cellCol] + offset]) >> 16;
                            currentMapId = packed & 0xff;
                            // Alternate assets are switched on by bit 8 of the packed value or
                            // when the map id appears in animFramesE.
                            useAltAssets = (packed & 0x100) != 0 || Menu.contains(currentMapId, animFramesE);
                        }
                        if (isLoading() || hasSaveSlot()) {
                            openPack("/8");
                            loadSprite(1, 1, 0);
                            loadSprite(3, 3, 0);
                            if (!hasSaveSlot()) {
                                if (useAltAssets) {
                                    loadSprite(4, 4, 0);
                                }
                                else {
                                    loadSprite(0, 0, 0);
                                }
                            }
                            closePack();
                        }
                        break;
                    }
                    case 60: {
                        if (buttonFlags == null) {
                            buttonFlags = new int[108];
                        }
                        copyInts(baseXs, buttonFlags);
                        break;
                    }
                    case 61: {
                        if (!playerWon) {
                            playerWon = true;
                            saveHeader();
                        }
                        break;
                    }
                    case 62: {
                        if (isLoading() && !hasSaveSlot()) {
                            checkSlots();
                        }
                        break;
                    }
                    case 140: {
                        if (!released) {
                            released = true;
                            animSpeed = countLoaded();
                        }
                        // This repeats while valid opcodes remain, then publishes the chosen
                        // sprites into sprites2.
                        if (!(released = hasValidOpcode())) {
                            sprites2[32] = sprites[19];
                            sprites2[33] = sprites[17];
                            sprites2[34] = sprites[0];
                            sprites2[36] = sprites[15];
                        }
                        break;
                    }
                    case 141: {
                        if (!released) {
                            released = true;
                            animSpeed = countPending();
                        }
                        released = allLoaded();
                        break;
                    }
                    case 146: {
                        if (currentMenu != tileMap[1] && sprites[63] == null) {
                            sprites[63] = buildWidget(2, 1, 1);
                        }
                        break;
                    }
                    case 150: {
                        if (useAltAssets) {
                            releaseSprite(62);
                            releaseSprite(63);
                            releaseSprite(64);
                        }
                        else {
                            releaseSprite(65);
                            releaseSprite(66);
                            releaseSprite(67);
                        }
                        openPack("/6");
                        break;
                    }
                    case 152: {
                        Controller.apply(Controller.mode);
                        break;
                    }
                }
            }
        }
        catch (Exception exception) {}
        // dirtyFlag set means the sequence already finished, so no further advancing happens until
        // resetMenuState runs again.
        if (!dirtyFlag) {
            // A multi-part step keeps menuIndex and only bumps animFrame, so the same case runs
            // again next call with the next sub-index.
            if (released) {
                ++animFrame;
                return;
            }
            // Moving to the next step resets animFrame to 0, so every multi-part step starts its
            // sub-index from zero.
            ++menuIndex;
            animFrame = 0;
            // heldFrames holds the sequence length taken in resetMenuState; reaching it marks the
            // whole sequence done.
            if (menuIndex >= heldFrames) {
                dirtyFlag = true;
            }
        }
    }

    /**
     * The sequence begins through state 4; stateCode is kept as nextState, presumably the state to
     * enter once loading ends.
     */
    static void startMenu(int[] menu, int stateCode) {
        currentMenu = menu;
        lastAction = level;
        nextState = stateCode;
        setState(4);
    }

    private static void releaseSprite(int slot) {
        if (sprites[slot] != null) {
            sprites[slot].release();
            sprites[slot] = null;
        }
    }

    private static void clearMenuSprites() {
        for (int slot = 62; slot <= 67; slot++) {
            if (sprites[slot] != null) {
                sprites[slot].release();
                sprites[slot] = null;
            }
        }
    }

    private static void loadMenuAssets() {
        openPack("/18");
        if (!useAltAssets) {
            bufferBytes1 = readEntry(0);
            buffer = readEntry(2);
        } else {
            bufferBytes1 = readEntry(3);
            buffer = readEntry(5);
        }
        closePack();
        if (buttonList == null) {
            buttonList = new ArrayPool[7];
        }
        openPack("/8");
        if (!useAltAssets) {
            loadSprite(5, 5, 0);
        } else {
            loadSprite(6, 6, 0);
        }
        closePack();
        cursorBase = readValue(buffer, 2);
        // Same 100-row convention: the length covers the rows below cursorBase, 16 units per row.
        bufferLength = 16 * (100 - cursorBase);
        if (!useAltAssets) {
            Entity.create(5, buffer, bufferBytes1, null, buttonList[5], 1, 1);
        } else {
            Entity.create(5, buffer, bufferBytes1, null, buttonList[6], 1, 1);
        }
        if (!isLoading()) {
            // collect the distinct menu ids in ascending order, then load each once
            int[] order = new int[30];
            int count = 0;
            removeFlags(9);
            if (hasSaveSlot()) {
                // With a save slot, map 155 is put in first so it gets loaded along with the maps
                // in the chain.
                count++;
                order[0] = 155;
            }
            Menu menu = Menu.first;
            while (true) {
                int j = 0;
                while (j < count) {
                    if (order[j] < menu.id) {
                        j++;
                    }
                    else {
                        if (order[j] > menu.id) {
                            // Shifts the tail right by one slot to keep order ascending; it holds
                            // at most 30 ids.
                            System.arraycopy(order, j, order, j + 1, count - j);
                            order[j] = menu.id;
                            count++;
                        }
                        break;
                    }
                }
                // An id larger than every stored one, or the very first id, goes at the end.
                if (count == 0 || menu.id > order[count - 1]) {
                    order[count++] = menu.id;
                }
                if ((menu = menu.next) == null) {
                    for (int k = 0; k < count; k++) {
                        loadMenu(order[k]);
                    }
                    Menu menu2 = Menu.first;
                    while (true) {
                        // Only menus with no source yet are attached to the cached map, and each
                        // is moved up 16 pixels per row of that map.
                        if (menu2.source == null) {
                            Menu loaded = Menu.cache[menu2.id];
                            menu2.attach(loaded);
                            menu2.offsetY -= 16 * loaded.rows;
                        }
                        if ((menu2 = menu2.next) == null) {
                            break;
                        }
                    }
                    itemCap = Menu.itemCapacity();
                    break;
                }
            }
        }
        closePack();
        loadWorld();
    }

    static Menu loadMenu(int index) {
        if (Menu.cache[index] != null) {
            return Menu.cache[index];
        }
        int dataIdx;
        // Each map uses 5 consecutive entries; indices 96 and up (5 * 96 = 480) come from pack
        // "/10", with the entry index rebased to 0.
        if ((dataIdx = index * 5) >= 480) {
            dataIdx -= 480;
            openPack("/10");
        } else {
            openPack("/9");
        }
        byte[] frameData = readEntry(dataIdx);
        byte[] paletteData = readEntry(dataIdx + 1);
        byte[] maskData = readEntry(dataIdx + 2);
        for (int k = 0; k < maskData.length; k++) {
            // A mask value of -1 is folded to 0 before the menu is built.
            if (maskData[k] == -1) {
                maskData[k] = 0;
            }
        }
        byte[] extraData = readEntry(dataIdx + 3);
        byte[] bitsData = readEntry(dataIdx + 4);
        Menu menu = new Menu(bitsData, frameData, maskData, paletteData, index);
        menu.load(bitsData, extraData);
        // The vertical offset lines the map's bottom up with a 100-row field; for example 20 rows
        // gives 16 * 80 = 1280.
        menu.offsetY = 16 * (100 - menu.rows);
        return menu;
    }

    static void releaseMenu(Menu menu) {
        menu.dispose();
    }

    public static int getEnemyCount() {
        return enemyStates[3];
    }

    // Tile at tile coordinates; columns past the first map's width come from the second map.
    public static int getTile(int x, int y) {
        // Coordinates beyond the combined width of both maps or below enemyStates[1] rows count as
        // empty (0).
        if (x < currentMenu2.width + activeMenu.width && y < enemyStates[1]) {
            if (x >= currentMenu2.width) {
                int offset = activeMenu.getOffsetY() / 16;
                int index;
                // Columns past the first map index the second map, with rows shifted by that map's
                // vertical offset in tiles (offsetY / 16).
                if ((index = x - currentMenu2.width + (y - offset) * activeMenu.width) >= 0 && index < buffer2.length - 1) {
                    // Out-of-range indices, including the final byte of the buffer, read as tile 0
                    // instead of throwing.
                    return buffer2[x - currentMenu2.width + (y - offset) * activeMenu.width];
                }
                return 0;
            }
            int offset = currentMenu2.getOffsetY() / 16;
            // Rows above the first map's top are clamped to its first row, so anything above the
            // map reads as its top edge.
            if (y - offset < 0) {
                y = offset;
            }
            int index;
            if ((index = x + (y - offset) * currentMenu2.width) >= 0 && index < bufferData.length - 1) {
                return bufferData[x + (y - offset) * currentMenu2.width];
            }
            return 0;
        }
        return 0;
    }

    public static int getTileAtCell(int x, int y) {
        // Negative cell coordinates always return 0, since integer division would round them
        // toward zero and wrongly hit column or row 0.
        if (x >= 0 && y >= 0) {
            return getTile(x / 16, y / 16);
        }
        return 0;
    }

    public static int getTileAtPixel(int x, int y) {
        // Pixel coordinates appear to be fixed point with 8 fractional bits; for example x = 4096
        // gives cell 16, then tile column 1.
        return getTileAtCell(x >> 8, y >> 8);
    }

    private static void loadSprite(int slot, int type, int variant) {
        if (buttonList == null) {
            buttonList = new ArrayPool[7];
        }
        // A slot that is already filled is left untouched, so the discard branch below can never
        // fire once this check passes.
        if (buttonList[slot] != null) {
            return;
        }
        int discard = 0;
        switch (type) {
            case 0:
            case 1:
                if (useAltAssets && buttonList[slot] != null) {
                    discard = 1;
                }
                break;
            case 4:
                if (!useAltAssets && buttonList[slot] != null) {
                    discard = 1;
                }
                break;
            default:
                break;
        }
        if (discard != 0) {
            buttonList[slot].release();
            buttonList[slot] = null;
            return;
        }
        // The pool assigned here is replaced at once by the built widget on the next line.
        buttonList[slot] = new ArrayPool();
        buttonList[slot] = buildWidgetFull(type, 1, 0, 0, 0, false, false, false, 1);
        buttonList[slot].setFrame(0);
    }

    private static boolean isTrackedOpcode(int opcode) {
        // Returns true for every opcode not in this list; only those are counted in
        // computeCollisions.
        if (opcode != 67 && opcode != 68 && opcode != 69 && opcode != 41 && opcode != 4 && opcode != 5 && opcode != 6 && opcode != 43 && opcode != 44 && opcode != 45 && opcode != 63 && opcode != 60 && opcode != 71 && opcode != 77) {
            return true;
        }
        return false;
    }

    private static void computeCollisions() {
        // -1 marks each entry of collisionMap as unset before it is recomputed.
        for (int i = 0; i < collisionMap.length; i++) {
            collisionMap[i] = -1;
        }
        int[] countsA = new int[4];
        int[] countsB = new int[4];
        dirty2 = false;
        for (int i = 0; i < Menu.cache.length; i++) {
            Menu menu;
            if ((menu = Menu.cache[i]) != null) {
                short[][] frames = menu.objects;
                for (int j = 0; j < frames.length; j++) {
                    short[] entry = frames[j];
                    short ruleId = entry[0];
                    short slot = entry[4];
                    // Entries with a negative slot or an untracked opcode are ignored; entry[10]
                    // must be in 0..3 to index the count arrays.
                    if (slot < 0 || !isTrackedOpcode(ruleId)) {
                        continue;
                    }

                    if (buttonSlots[slot] == 25) {
                        countsA[entry[10]]++;
                        continue;
                    }
                    if (buttonSlots[slot] == 26) {
                        // A slot of type 26 with category 3 forces lastInput to 3 later, unless
                        // the stage cell already picked a value.
                        if (entry[10] == 3) {
                            dirty2 = true;
                        }
                        countsB[entry[10]]++;
                    }
                }
            }
        }
        lastInput = -1;
        activeSlot2 = -1;
        if (!isLoading()) {
            int cell;
            // A missing cell value (-1) falls back to 9, which matches none of the special cases
            // below.
            if ((cell = cellValue(worldIndex, stageIndex, 9)) == -1) {
                cell = 9;
            }
            if (cell == 8) {
                lastInput = 1;
            } else if (cell == 21) {
                activeSlot2 = 3;
            } else if (cell == 24) {
                activeSlot2 = 3;
            }
        }
        if (dirty2 && lastInput < 0) {
            lastInput = 3;
        }
        // A negative lastInput falls back to 1 for the max search and to 3 for activeSlot2; the
        // min searches get the raw value.
        cashPending = indexOfMax(countsB, lastInput < 0 ? 1 : lastInput);
        digitBuffer = indexOfMaxExcluding(countsB, lastInput < 0 ? 1 : lastInput, cashPending);
        fireDelay = indexOfMin(countsB, lastInput);
        fireTimer = indexOfMinExcluding(countsB, lastInput, fireDelay);
        bombTimer = indexOfMax(countsA, activeSlot2 < 0 ? 3 : activeSlot2);
        bombRange = indexOfMaxExcluding(countsA, activeSlot2 < 0 ? 3 : activeSlot2, bombTimer);
        cursorRow = indexOfMin(countsA, activeSlot2);
        cursorCol = indexOfMinExcluding(countsA, activeSlot2, cursorRow);
        if (!hasSaveSlot() && isLoading()) {
            for (int i = 0; i < Menu.cache.length; i++) {
                refreshLocation(i);
            }
            byte[] codes = useAltAssets ? bgBytes : fgBytes;
            for (int i = 0; i < codes.length; i++) {
                int opcode;
                opcode = codes[i] & 0xFF;
                if (useAltAssets) {
                    activeSlot = 2;
                } else {
                    activeSlot = 1;
                }
                // Codes 8, 9, 25 and 26 ensure slots, code 3 (or 36 with alternate assets) is
                // skipped, and every other code is applied as an opcode.
                if (codes[i] == 8 || codes[i] == 9 || codes[i] == 25 || codes[i] == 26) {
                    ensureSlots(countsA, countsB, activeSlot2, lastInput, cashPending, digitBuffer, bombTimer, bombRange);
                } else if (!useAltAssets && codes[i] == 3 || useAltAssets && codes[i] == 36) {
                } else {
                    applyOpcode(opcode);
                }
            }
            // The loading path returns early, so applyRules never runs for it.
            return;
        } else if (hasSaveSlot()) {
            applyRules(155, activeSlot2, lastInput, cursorRow, bombTimer, cursorCol, bombRange, fireDelay, cashPending, fireTimer, digitBuffer);
        } else {
            if (Settings.isExtraEnabled()) {
                applyOpcode(38);
            }
            activeSlot = 1;
            for (Menu menu = Menu.first; menu != null; menu = menu.next) {
                applyRules(menu.id, activeSlot2, lastInput, cursorRow, bombTimer, cursorCol, bombRange, fireDelay, cashPending, fireTimer, digitBuffer);
            }
            ensureSlots(countsA, countsB, activeSlot2, lastInput, cashPending, digitBuffer, bombTimer, bombRange);
            // Entries 100 and 101 of buttonFlags are a position pair copied from baseXs in step
            // 60, which must run first.
            setSlotFlags(50, buttonFlags[100], 0, buttonFlags[101]);
        }
    }
}
