public final class GameScreen extends GameBase {

    private static int lastScreen;

    public static int level;

    private static int currentState;

    private static boolean sceneReady;

    private static boolean bonusActive;

    private static int frameCounter;

    private static int clearedCount;


    static boolean paused = false;


    static boolean showFps = false;


    public static void resetSession() {

        if (! KeyQueue.isQueued(0))

            sendKey(0, 1);

    }


    public static void pauseGame() {

        setAllKeys(true);

    }


    private static int coins;


    private static int bombs;


    private static String lastMessage = null;


    private static boolean busy = false;


    public static int[][] tileMap;


    private static boolean released;


    static Menu currentMenu2 = null;

    static Menu activeMenu = null;


    static byte[] bufferData;

    static byte[] buffer2;


    private static byte[] buffer;


    public static byte[][][] mapLayers;


    public static int[] scores;


    private static int[] cacheA;

    private static int[] cacheB;


    private static int[] baseXs;


    private static Entity[] menuBanks;


    static Entity player;


    static int animPos;


    static int countP;

    static int countQ;

    static int castCount;

    static boolean active2;


    private static boolean[] boughtFlags;

    static int countU;


    public static int energy;


    static Entity partner;

    static boolean dirty3;


    static boolean flagY;

    static boolean flagA;


    static boolean flagB;


    private static boolean firstRun;

    private static boolean confirmPressed;

    private static int cameraX3;

    private static int cameraY3;

    private static int animTick;

    private static int offsetY;

    private static long elapsedMs;

    private static byte[] dataPacked;


    private static long lastSeed;


    private static int frameCount;


    public static int cursorX;


    public static boolean gameOver;


    public static int hudScale;


    private static int hudAlpha;


    public static int comboTimer;

    public static int comboStep;


    public static int cameraX;

    public static int cameraY;

    public static int cameraZoom;


    public static String playerName;

    private static String playerTitle;


    private static boolean playerDead;


    private static boolean autoSave;


    public static int[] enemyStates;


    public static int itemCap;

    private static Entity itemHead;


    private static Entity backupSurface;


    private static int bossX;

    private static int bossTimer;


    private static int bossHp;

    private static int shotCount;


    private static boolean isScrolling;


    private static int comboCount;


    private static int pendingAction;


    static Sprite[] buttons;


    public static ArrayPool[] sprites;


    private static int[] mapRowsC;


    static int gridIndex;


    private static Sprite[] activeSprites;


    private static int activeCount;


    static int activeParty;


    private static boolean[][] collected;


    static boolean adFlag;


    private static int cost;


    static int initialTimer;

    static int initialStep;

    static int initialPercent;


    static int cameraX2;

    static int cameraY2;


    private static int phaseTimer;

    private static int phaseCount;


    private static Entity pendingItem;


    private static Entity nextItem;


    private static Entity lastItem;


    private static int healthA;

    private static int healthB;

    private static int healthMax;


    private static int ammoB;

    private static int ammoMax;


    static int bestScore;


    static int[][] ammoGrid;


    public static boolean confirmed2;


    private static byte[] itemNames;


    private static byte[] achievementFlags;


    static Sprite activeSprite;


    static int[][] codeGridB;


    static short[] battleOrder;


    private static void setTileHeight(int index, int value) {

        // Indices of 85 and above are silently ignored.
        if (index < 85)

            dataPacked[index] = (byte) value;

    }


    public static void queueKey(int keyCode) {

        sendKey(keyCode, 1);

    }


    /**
     * Forwards a key code to KeyQueue. Code 10 sets flag 32768 even when it is then dropped as
     * blocked. Codes outside 0..85 are dropped before dataPacked is indexed.
     */
    public static void sendKey(int keyCode, int param) {

        if (keyCode == 10)

            addFlags(32768);

        if (isBlockedKey(keyCode))

            return;

        // Runs after isBlockedKey so that blocked codes never reach the range check. Code 85
        // passes this check, but setTileHeight only writes indices below 85.
        if (keyCode < 0 || keyCode > 85)

            return;

        if (isMovementKey(keyCode)) {

            // Movement keys are ignored until confirmPressed is set; other keys wait on firstRun
            // instead.
            if (! confirmPressed)

                return;

            // Release the previous movement key

            if (cameraY3 != -1)

                KeyQueue.release(cameraY3);

            // cameraY3 holds the last movement key so the next one can release it; -1 means none
            // is held.
            cameraY3 = keyCode;

        }

        else if (! firstRun)

            return;

        else if (keyCode == 10)

            addFlags(65536);

        // Map alias keys to their primary code

        switch (keyCode) {

            // Aliases are rewritten before the throttle and before the dataPacked lookup, so both
            // see the primary code.
            case 9: case 52:

                keyCode = 25;

                break;

            case 45:

                keyCode = 77;

                break;

            case 51:

                keyCode = 65;

                break;

            case 63:

                keyCode = 19;

                break;

        }

        // Movement keys are accepted at most once per second

        if (isMovementKey(keyCode) && keyCode != 6 && keyCode != 7) {

            long currentTimeMillis = System.currentTimeMillis();

            if (lastSeed != -1 && currentTimeMillis - lastSeed < 1000)

                return;

            lastSeed = currentTimeMillis;

        }

        // Key 79 cycles through 79..81, starting over after 5 seconds

        if (keyCode == 79) {

            // The first press after reset sends 79, the next 80, then 81, and then it wraps back
            // to 79. A gap of 5 seconds or more restarts the cycle, but the key for this press has
            // already been chosen by then.
            keyCode = offsetY;

            if (++ offsetY > 81)

                offsetY = 79;

            if (System.currentTimeMillis() - elapsedMs >= 5000) {

                elapsedMs = System.currentTimeMillis();

                offsetY = 79;

                animTick = 0;

            }

        }

        // dataPacked must hold at least 86 entries, since keyCode can be up to 85 here.
        KeyQueue.enqueue(0, keyCode, param, dataPacked[keyCode]);

    }


    public static void sendKeyOnce(int keyCode) {

        sendKeyIfReady(keyCode, 1);

    }


    public static void sendKeyIfReady(int keyCode, int param) {

        // Skips the send while the same key is still queued, so repeated calls do not stack.
        if (KeyQueue.isQueued(keyCode))

            return;

        sendKey(keyCode, param);

    }


    public static void sendKeyIfAllowed(int keyCode) {

        if (isBlockedKey(keyCode))

            return;

        // Clears both bits that sendKey may set for key 10: 98304 = 32768 + 65536. This runs
        // before the firstRun check, so the bits are cleared even when nothing is released.
        if (keyCode == 10)

            removeFlags(98304);

        if (! firstRun)

            return;

        KeyQueue.release(keyCode);

    }


    public static void clearKeys2() {

        KeyQueue.clear();

        removeFlags(65536);

    }


    public static void resumeGame() {

        setAllKeys(true);

    }


    private static void resetCursor() {

        removeFlags(65536);

        setAllKeys(false);

    }


    // Releases either the movement keys (on) or all other keys (off)

    private static void setAllKeys(boolean on) {

        for (int key = 0; key < 85; ++ key)

            if (! (on ^ isMovementKey(key)))

                KeyQueue.release(key);

    }


    public static boolean isMovementKey(int keyCode) {

        switch (keyCode) {

            case 0:

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 7:

            case 8:

                return true;

            default:

                return false;

        }

    }


    // Keys that are never forwarded to the queue

    private static boolean isBlockedKey(int keyCode) {

        switch (keyCode) {

            case 10:

            case 12:

            case 15:

            case 17:

            case 21:

            case 23:

            case 24:

            case 26:

            case 28:

            case 29:

            case 31:

            case 33:

            case 36:

            case 40:

            case 42:

            case 43:

            case 44:

            case 46:

            case 47:

            case 48:

            case 49:

            case 50:

            case 55:

            case 57:

            case 60:

            case 61:

            case 62:

            case 64:

            case 66:

            case 68:

            case 72:

            case 73:

            case 74:

            case 75:

            case 76:

            case 78:

                return true;

            default:

                return false;

        }

    }


    // Sends a random key, different from the previous one, once the last one is done

    public static void pollKey() {

        // Waits until the previously sent random key has left the queue.
        if (!KeyQueue.isQueued(cameraX3)) {

            clearKeys2();

            // Rerolls until the key differs from the last one. If itemNames.length allows only one
            // value and that value equals frameCount, this loop never ends.
            while ((cameraX3 = GameBase.randomInt(0, itemNames.length)) == frameCount) {}

            sendKey(cameraX3, 1);

            frameCount = cameraX3;

        }

    }


    static void handleTick() {

        sendKeyIfAllowed(36);

        sendKeyIfAllowed(76);

        sendKeyIfAllowed(10);

        markReady();

        commitCell();

        // The state is set before the slot is marked, so isAt(4) is tested after setState(43).
        setState(43);

        // Mark the first uncollected slot of the active party

        if (isAt(4))

            for (int i = 0; i < collected[activeParty].length; ++ i)

                if (! collected[activeParty][i]) {

                    collected[activeParty][i] = true;

                    break;

                }

    }


    static void handleDeath() {

        sendKeyIfAllowed(36);

        sendKeyIfAllowed(76);

        sendKeyIfAllowed(10);

        if (isRunning())

            setState(43);

        else {

            // Flag 16384 is consumed once. It releases the movement keys and then queues key 6.
            if (hasFlags(16384)) {

                setAllKeys(true);

                removeFlags(16384);

                sendKey(6, 1);

            }

            setState(43);

            addFlags(1);

        }

    }


    static void handleRespawn() {

        sendKeyIfReady(6, 1);

        setState(42);

        autoSave = false;

        saveHeader();

    }


    // Start new level

    private static void startGame() {

        // resetState must run before the menus are loaded, because it nulls the controller, layers
        // and overlay that the later steps rebuild.
        startCell();

        Sprite.clearAll();

        resetState();

        dirty3 = false;

        if (hasFlags(262153))

            playerDead = true;

        Menu.prepare();

        Controller.create();

        countP = 0;

        if (isLoading()) {

            Menu.beginLoad();

            // In mode 7, bestScore selects the secondary menu before the main load and is stored
            // as the first selection.
            if (isMode7()) {

                Menu.loadSecondary();

                getMenu(bestScore);

                Menu.selection[0] = bestScore;

            }

            Menu.load(bestScore, -1, Menu.source, 0);

            currentMenu2 = Menu.current;

            if (isMode7()) {

                Menu.applyValues();

                Menu.applyLabels();

            }

            Menu.finishLoad();

        }

        else {

            Menu.pending = null;

            Menu.pendingIndex = -1;

            itemCap = Menu.loadDefault();

            currentMenu2 = Menu.current;

        }

        loadWorld();

        Sprite.placeAll();

        // active2 is read from each menu right before its location is applied, so applyLocation
        // sees the matching value.
        active2 = currentMenu2.isActive();

        applyLocation(currentMenu2, 0, 0);

        active2 = activeMenu.isActive();

        applyLocation(activeMenu, 0, 1);

        Sprite.selectLayer(0);

        Sprite.setAllVisible(false);

        Controller.instance.attach();

        showFps = false;

        setState(14);

        saveHeader();
    }


    private static void loadWorld() {

        if (isLoading()) {

            // These loading values replace cost, so animPos and countQ start at 65 when loading.
            cost = 65;

            initialTimer = 120;

            initialStep = 1;

            initialPercent = 100;

        }

        countQ = animPos = cost;

        removeFlags(4);

        // When there is no save slot, the current menu is initialised and activeMenu becomes its
        // copy. Otherwise loadChunk has already built both.
        if (! loadChunk()) {

            (currentMenu2 = Menu.current).init();

            activeMenu = currentMenu2.copy();

        }

        activeMenu.link(currentMenu2);

        bufferData = currentMenu2.data;

        buffer2 = activeMenu.data;

        // Map size in pixels and in 16-pixel tiles

        enemyStates[2] = currentMenu2.width

            + activeMenu.width;

        // enemyStates[3] is a fixed 2880, so enemyStates[1] is 2880 / 16 = 180 tiles.
        enemyStates[3]

            = 2880;

        enemyStates[5] = currentMenu2.height

            + activeMenu.height;

        enemyStates[6]

            = 180;

        // Width in tiles is rounded down; for example, 1000 pixels gives 62 tiles. enemyStates[4]
        // is the tile count of the whole map.
        enemyStates[0]

            = enemyStates[2] / 16;

        enemyStates[1]

            = enemyStates[3] / 16;

        enemyStates[4] =

            enemyStates[0] * enemyStates[1];

        enemyStates[7] = 0;

        enemyStates[9] = 0;

        // These are scroll limits. The map size minus a 240 by 320 view gives the largest camera
        // offset, and it is negative if the map is smaller than the view.
        enemyStates[8] = enemyStates[2] - 240;

        enemyStates[10] = enemyStates[3] - 320;

        // Once paused is true, it stays true across loads.
        if (! paused)

            paused = currentMenu2.isPaused();

        MenuManager.reset();

        copyInts(currentMenu2.values, activeMenu.values);

        Sprite.loadImages();

    }


    private static boolean hasSaveSlot() {

        // A save slot counts as present whenever flag 128 is clear.
        if (! hasFlags(128)) {

            return true;

        }

        return false;

    }


    private static boolean loadChunk() {

        if (hasSaveSlot()) {

            getMenu(155);

            currentMenu2 = new Menu(Menu.definitions[155]);

            currentMenu2.init();

            activeMenu = new Menu(Menu.definitions[155]);

            return true;

        }

        return false;

    }


    public static void showOverlay(int x, int y, int w, int h) {

        // Only one overlay exists at a time; the previous one is closed first.
        if (Overlay.active != null) {

            Overlay.active.close();

            Overlay.active = null;

        }

        Overlay.active = new Overlay();

        Overlay.active.show(null, sprites[60], x, y, -1, 0x4000, w, h);

    }


    private static void resetState() {

        pendingAction = 0;

        castCount = 0;

        resetAnim();

        MenuManager.open = false;

        MenuManager.busy = false;

        if (Controller.instance != null)

            Controller.instance.release();

        buttons = null;

        Sprite.releaseAll();

        mapLayers = null;

        scores = null;

        MenuManager.items = null;

        TextureCache.tiles = null;

        Sprite.cursor = 0;

        Sprite.offset = 0;

        Controller.instance = null;

        TextureCache.images = null;

        menuBanks = null;

        itemHead = null;

        player = null;

        flagB = true;

        // backupSurface and partner survive a reset only while flag 128 is set.
        if (! hasFlags(128)) {

            backupSurface = null;

            partner = null;

        }

        if (Overlay.active != null) {

            Overlay.active.close();

            Overlay.active = null;

        }

        cursorX = 0;

        resetZoom();

        endTransition();

        // -1 means no random key is pending, so the first pollKey call always sends one.
        cameraX3 = -1;

        Menu.counters[0] = 0;

        healthMax = 100;

        pendingItem = null;

        healthA = 0;

        healthB = 0;

        phaseTimer = 0;

        phaseCount = 0;

        nextItem = null;

        ammoB = 0;

        ammoMax = 0;

        lastItem = null;

    }


    public static void setZoom(int zoom) {

        // A negative value or 100 means normal scale and clears gameOver; any other value enables
        // scaling.
        if (zoom < 0 || zoom == 100) {

            hudScale = 100;

            gameOver = false;

        }

        else {

            hudScale = zoom;

            gameOver = true;

        }

    }


    public static void resetZoom() {

        gameOver = false;

        hudScale = 100;

        hudAlpha = 0;

    }


    public static void setViewDistance(int distance) {

        // -1 means unlimited, stored as Integer.MAX_VALUE.
        if (distance == -1)

            hudAlpha = Integer.MAX_VALUE;

        else

            hudAlpha = distance;

    }


    public static void setScrollFast() {

        comboTimer = 0;

        comboStep = 3;

    }


    public static void setScrollSlow() {

        comboTimer = 21;

        comboStep = -3;

    }


    public static void clearStatus() {

        playerName = "";

        playerTitle = "";

        cameraX = 0;

        cameraY = 0;

    }


    public static boolean tickHud() {

        if (! hasFlags(4))

            return false;

        // Every tenth tick, count down to 65

        if (GameBase.tick % 10 == 0) {

            if (animPos > 65)

                -- animPos;

            if (animPos <= 65) {

                animPos = 65;

                removeFlags(4);

            }

            Controller.instance.refreshTimer();

        }

        return true;

    }


    private static boolean drawIntro() {

        // bossX selects the phase: below 5000 draws a black screen with sprite 54, below 10000
        // draws a red screen with sprite 74 when it is loaded, and 10000 or more draws nothing and
        // returns false.
        if (bossX < 5000) {

            GameBase.setColor(0xff000000);

            GameBase.fillRect(0, 0, GameBase.screenWidth(), GameBase.screenHeight());

            sprites[54].draw(GameBase.graphics, 0, GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1, 0);

        }

        else if (bossX < 10000) {

            GameBase.setColor(0xff841011);

            GameBase.fillRect(0, 0, GameBase.screenWidth(), GameBase.screenHeight());

            if (sprites[74] != null) {

                sprites[74].draw(GameBase.graphics, 0, GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1, 0);

            }

        }

        if (bossX < 10000)

            return true;

        return false;

    }


    private static void layoutEntities() {

        isScrolling = false;

        // There are three columns between side margins of bossHp. For example, a width of 240 with
        // bossHp 30 gives (240 - 60) / 3 = 60.
        shotCount

            = (GameBase.screenWidth() - (bossHp << 1)) / 3;

        bossTimer = 3;

        activeCount

            = 0;

        // This equals (-selectedSlot - 19) * shotCount, which scrolls the row by the selected
        // slot.
        gridIndex

            = -Controller.selectedSlot * shotCount + shotCount - 20* shotCount;

        int index;
        Sprite sprite;

        for(index = 0; index < Sprite.count;++ index) {

            sprite = Sprite.all[index];

            if (sprite.isRemoved() &&!
                sprite.isKept())continue;

            switch(sprite.type) {

                case 3:

                {

                    if (sprite.params[24] == -1)continue;

                    // The shift applies to the whole sum, giving 24.8 fixed point. activeSprites
                    // must have room for every type-3 sprite.
                    sprite.posX = bossHp + (activeCount * shotCount - shotCount / 2) << 8;

                    activeSprites[activeCount++] = sprite;

                    // Wrap positions that fall outside the visible row

                    if ((sprite.posX >> 8) + gridIndex > shotCount* bossTimer + bossHp)

                        sprite.posX -= 5* shotCount << 8;

                    if ((sprite.posX >> 8) + gridIndex < bossHp)

                        sprite.posX += 5 * shotCount << 8;

                    break;

                }

                case 6:

                {

                    sprite.updateBounds();

                    mapRowsC[0] = sprite.screenX + sprite.params[4];

                    mapRowsC[1] = sprite.screenY + sprite.params[5];

                    mapRowsC[2] = sprite.params[6];

                    mapRowsC[3] = sprite.params[7];

                    break;

                }

                default: {

                }

            }

        }

    }


    private static boolean isSlotLocked(int slot) {

        // Assumes the code is found and is not the last entry, since the value after it is read.
        int index = findIndex(codeGridB[slot][2], battleOrder);

        if (battleOrder[index + 1] == 4)

            return true;

        return false;

    }


    private static void updateAchievements() {

        if (achievementFlags[0] == 0) {

            if (! isIapEnabled()) {

                achievementFlags[0] = 0x0f;

                achievementFlags[3] = 0x08;

            }

            else {

                achievementFlags[0] = 0x0f;

                achievementFlags[3] = 0x09;

            }

        }

        // Nothing is marked while the third purchase is held without the fourth.
        if (boughtFlags[2] && ! boughtFlags[3])

            return;

        // Mark locked slots that are neither marked nor shown yet

        if (isSlotLocked(0) &&

            ! hasFlag1(1) && ! hasFlag8(1)) {

            achievementFlags[1] |= 0x01;

            ++ comboCount;

        }

        if (isSlotLocked(1) &&

            ! hasFlag1(2) && ! hasFlag8(2)) {

            achievementFlags[2] |= 0x01;

            ++ comboCount;

        }

        if (isSlotLocked(2) &&

            ! hasFlag1(4) && ! hasFlag8(4)) {

            achievementFlags[4] |= 0x01;

            ++ comboCount;

        }

    }


    private static void setEntityRange(boolean flag, int from, int to) {

        // Both ends are inclusive.
        for (; from <= to; ++ from)

            Sprite.all[from].setEnabled(flag);

    }


    private static boolean hasFlag1(int slot) {

        if ((achievementFlags[slot] & 0x01) != 0)

            return true;

        return false;

    }


    private static boolean hasFlag8(int slot) {

        if ((achievementFlags[slot] & 0x08) != 0)

            return true;

        return false;

    }


    // Shows the first marked slot that has not been shown yet

    private static void unlockNextAchievement() {

        if (comboCount <= 0)

            return;

        // Bit 0x01 marks a slot and bit 0x08 marks it as shown; only one slot is shown per call.
        for (int index = 0; index < achievementFlags.length; ++ index)

            if ((achievementFlags[index] & 0x01) != 0 &&

                (achievementFlags[index] & 0x08) == 0) {

                achievementFlags[index] |= 0x08;

                int item = 0;

                // Slots other than 1, 2 and 4 send item 0.
                if (index == 1)

                    item = 896;

                else if (index == 2)

                    item = 897;

                else if (index == 4)

                    item = 899;

                --comboCount;

                queueCommandE(index, 895, item);

                break;

            }

    }


    private static boolean hasFlag2(int slot) {

        if ((achievementFlags[slot] & 0x02) != 0)

            return true;

        return false;

    }


    private static boolean hasFlag4(int slot) {

        if ((achievementFlags[slot] & 0x04) != 0)

            return true;

        return false;

    }


    private static void checkAchievement(int slot) {

        // Slots outside 0..4 return without drawing. Otherwise drawAllDefault runs exactly once on
        // every path.
        switch (slot) {

            case 0:

                if (hasFlag4(slot)) {

                    drawAllDefault();

                    return;

                }

                break;

            case 1:

            case 2:

                if ((hasFlag1(slot) && hasFlag2(slot) &&

                    hasFlag4(slot))) {

                    drawAllDefault();

                    return;

                }

                break;

            case 3:

                if ((hasFlag2(slot) && hasFlag4(slot))) {

                    drawAllDefault();

                    return;

                }

                break;

            case 4:

                break;

            default:

                return;

        }

        drawAllDefault();

    }


    private static void resetAchievements(boolean reset) {

        if (reset) {

            for (int index = 0; index < achievementFlags.length; ++ index)

                achievementFlags[index] &= 0xfb;

            achievementFlags[3] |= 0x0f;

            return;

        }

        achievementFlags[3] = 0x09;

    }


}
