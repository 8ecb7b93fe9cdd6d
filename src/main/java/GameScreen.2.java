import com.nokia.mid.ui.DeviceControl;

public final class GameScreen extends GameBase {
    private static boolean renderFrame;
    private static int lastScreen;
    public static int level;
    private static int currentState;
    private static boolean bonusActive;
    private static int clearedCount;
    static boolean paused = false;
    private static int coins;
    private static String lastMessage = null;
    public static int[][] tileMap;
    private static int[] currentMenu;
    private static int lastAction;
    private static int nextState;
    private static int menuIndex;
    private static boolean dragging;
    private static boolean dirtyFlag;
    private static int animFrame;
    private static boolean backRequested;
    static Menu activeMenu = null;
    static byte[] bufferData;
    private static int bombRange;
    private static int[] collisionMap = new int[150];
    private static int[] buttonFlags;
    static int[] buttonSlots;
    private static int[] cellFlags2;
    private static int[] ammo;
    private static int[] bonusCells;
    public static byte[][][] mapLayers;
    public static int[] scores;
    private static byte[] dataBuffer;
    private static int[] animIndex;
    private static int[] bonusTable2;
    private static int[] animFrames;
    private static int[] idsK;
    private static int[] idsQ;
    private static int[] choiceCodes;
    private static int choiceIndex;
    static ArrayPool[] sprites2;
    static Entity canvas;
    static int animPos;
    static int countP;
    private static int flagBits;
    private static int animFrom;
    private static int animDelta;
    private static int animTime;
    private static int animDuration;
    static boolean active2;
    private static boolean pushNotifications;
    private static boolean[] boughtFlags;
    private static byte[] byteBuffer;
    static int countU;
    static Entity activeMenu2;
    static boolean dirty3;
    static boolean flagY;
    static boolean flagZ;
    static boolean flagB;
    private static boolean firstRun;
    private static boolean confirmPressed;
    private static int musicTrack;
    private static int animTick;
    private static int offsetY;
    private static long elapsedMs;
    private static int currentTrack;
    public static int tickCount;
    public static boolean gameOver;
    public static int hudScale;
    private static int hudAlpha;
    public static int frameDelta;
    public static int comboTimer;
    public static int comboStep;
    public static int cameraY;
    public static int cameraZoom;
    private static int menuStep;
    public static int[] enemyStates;
    public static int courseLength;
    private static Entity goalMarker;
    private static Entity progressMarker;
    public static int progressScale;
    private static int introTime;
    private static int[][] comboTable;
    private static int[][] comboTable2;
    private static int scrollLimit;
    private int cooldown = 0;
    static String cashKey;
    private static Entity barWidget;
    private static int scrollSpeed;
    private static int scrollDelay;
    static Sprite[] buttons;
    private static long startMs;
    private static long nowMs;
    private static long pausedMs;
    private static int missCount2;
    static int lastKey;
    public static boolean suspended;
    public static ArrayPool[] sprites;
    private static String aboutText;
    public static short[] aboutLines;
    public static boolean dirty;
    private static boolean finished;
    private static int groupDepth;
    public static Sprite[] items;
    private static int[][] layout;
    private static int fadeTicks;
    static int selectedItem;
    static String[] labels;
    static int[] costValues;
    static boolean cashMode;
    private static boolean backPending;
    private static boolean smsFlag;
    private static String enteredCode;
    private static boolean infoDirty;
    private static int[] infoCodes;
    public static int infoIndex;
    private static int prevScreen;
    private static int fallbackState;
    private static int nextScreen;
    static String keyName;
    private static boolean clearFlag;
    static int scrollOffset;
    static int activeParty;
    static boolean flagA2;
    static int flagInt;
    static boolean adFlag;
    static boolean effectsOn;
    static boolean codeEntry;
    static boolean flagD;
    static boolean active;
    private static boolean actionSent;
    private static int clockB;
    private static boolean audioMuted;
    static boolean hasPending;
    static boolean canReturn;
    static int animPhase;
    private static boolean autoPlay;
    private static int[][] effectTable;
    public static int[] bonusPoints;
    static boolean overlayShown;
    private static short[][] scoreGrid;
    private static int[] bitMaskInts;
    private static int[][] doorTable;
    static int[][] layoutTable;
    static int gameType;
    private static int baseX;
    static int stageIndex;
    static int missCount;
    static byte[][] missionData;
    private static int delay;
    static boolean confirmed;
    static int selectedSlot;
    static int cameraX2;
    static int refillTimer;
    static int bestScore;
    private static boolean hideHud;
    static int[][] ammoGrid;
    public static boolean confirmed2;
    private static boolean bgmFlag;
    private static int[][] beatTable;
    private static int[][] nodeTable;
    private static int[][] edgeTable;
    private static int[][] linkTable;
    static int[][] cashRows;
    static int[][] blockTable;
    static int[][] blockTable2;
    static byte[] rewardBytes;
    static int[][] bonusTable;
    public static byte[][] imageBytes;
    public static short[][] animFramesA;
    public static short[][] animFramesB;
    public static short[][] animFramesC;
    public static short[][] animFramesD;
    public static short[][] animFramesE;
    private static byte[] bgBytes;
    private static byte[] fgBytes;
    private static byte[] trackList;
    private static int[] rewardTable;
    static boolean[] slotUnlocked;
    private static int[][] codeGrid;
    static int bonusCount;
    static int bonusIndex;
    static int bonusTotal;
    static Sprite selectedSprite;
    static int pageIndex;
    static int pageCount;
    static int pageOffset;
    static short[] battleOrder;
    static short[] enemyOrder;

    /**
     * Runs one event for the current state: 0 enters it, 1 updates it, 2 paints it,
     * 3 leaves it, 4 resumes and 5 suspends the application.
     */
    private void dispatchEvent(int event) {
        // Any exception thrown while handling an event is swallowed here, so a failing step
        // quietly ends that event and skips the popup repaint at the bottom.
        try {
            // While a dialog is up (actionSent and not audioMuted), the update event goes to the
            // dialog first. Afterwards only states 4 and 43 go on to their own update, so every
            // other state stays frozen until the dialog closes.
            if (event == 1) {
                runQueue();
                if (actionSent && !audioMuted) {
                    checkButtonPress();
                    Sprite.updatePopups();
                    int button = findButtonValue(3);
                    // With clockB at 45, only the value-3 button or a held back key closes the
                    // dialog. In state 12 that close also moves on to state 43 and leaves code
                    // entry.
                    if (clockB == 45) {
                        if (button == 3 || isHeld(65536)) {
                            dismissDialog();
                            if (level == 12) {
                                setState(43);
                                flagBits |= 1;
                                codeEntry = false;
                            }
                        }
                    } else if (clockB == 65) {
                        // Read the top popup's id before dismissDialog, because handleKey needs it
                        // and the popup may be gone afterwards. The null check below guards the
                        // second read.
                        if (button == 2 || isJustPressed(16416)) {
                            handleKey(Sprite.popups[4].props[5]);
                            dismissDialog();
                            if (Sprite.popups[4] != null && Sprite.popups[4].props[5] == 333) {
                                enteredCode = "";
                            }
                        }
                    } else {
                        // The id is read once here so it stays usable after dismissDialog clears
                        // the popup.
                        short topId = Sprite.popups[4].props[5];
                        if (isJustPressed(32768)) {
                            sendKey(39, 1);
                            dismissDialog();
                            handleKey(topId);
                        }
                        // The else branch below runs when button 2 was hit, or when a held key
                        // counts as a choice. A held back key counts unless the top id is 2061 or
                        // popup 1 shows 895. A held 16416 key counts only when popup 1 shows 895
                        // and the top id is not 2061.
                        if (button != 2 && (!isHeld(65536) || topId == 2061 || Sprite.popups[1] != null && Sprite.popups[1].props[5] == 895)
                                && (!isHeld(16416) || topId == 2061 || Sprite.popups[1] == null || Sprite.popups[1].props[5] != 895)) {
                            // Id 2061 treats a held back key as a plain close and queues no
                            // command.
                            if (button == 10 || isHeld(65536) && topId == 2061) {
                                dismissDialog();
                            }
                        } else {
                            // The sound is skipped when popup 1 shows 895.
                            if (Sprite.popups[1] == null || Sprite.popups[1].props[5] != 895) {
                                sendKey(37, 1);
                            }
                            dismissDialog();
                            switch (topId) {
                                // Ids 769 and 770 queue the same command, and 768 and 2061 share
                                // another.
                                case 768, 2061 ->
                                    queueCommand(44, 770, 6, 7);
                                case 769 ->
                                    queueCommand(767, 768, 6, 7);
                                case 770 ->
                                    queueCommand(767, 768, 6, 7);
                                default -> {
                                }
                            }
                        }
                    }
                    // Return here so no other state updates underneath an open dialog.
                    if (level != 4 && level != 43) {
                        return;
                    }
                }
            }
            switch (level) {
                case 1:
                    if (event == 0) {
                        DeviceControl.setLights(0, 100);
                        // Every table used by later states is read from this one resource.
                        // getData(4) and getData(38) are read only to step past them, so the index
                        // order must match the resource layout.
                        GameBase.openResource("/17");
                        bitMaskInts = (int[]) GameBase.getData(0);
                        codeGrid = (int[][]) GameBase.getData(1);
                        doorTable = (int[][]) GameBase.getData(2);
                        scoreGrid = (short[][]) GameBase.getData(3);
                        GameBase.getData(4);
                        beatTable = (int[][]) GameBase.getData(5);
                        nodeTable = (int[][]) GameBase.getData(24);
                        edgeTable = (int[][]) GameBase.getData(25);
                        cashRows = (int[][]) GameBase.getData(6);
                        blockTable = (int[][]) GameBase.getData(7);
                        blockTable2 = (int[][]) GameBase.getData(8);
                        rewardBytes = (byte[]) GameBase.getData(9);
                        bonusTable = (int[][]) GameBase.getData(10);
                        imageBytes = (byte[][]) GameBase.getData(11);
                        animFramesA = (short[][]) GameBase.getData(12);
                        animFramesB = (short[][]) GameBase.getData(13);
                        animFramesC = (short[][]) GameBase.getData(14);
                        animFramesD = (short[][]) GameBase.getData(15);
                        animFramesE = (short[][]) GameBase.getData(16);
                        bgBytes = (byte[]) GameBase.getData(17);
                        fgBytes = (byte[]) GameBase.getData(18);
                        layout = (int[][]) GameBase.getData(19);
                        buttonSlots = (int[]) GameBase.getData(20);
                        cellFlags2 = (int[]) GameBase.getData(21);
                        TextureCache.frameIds = (short[]) GameBase.getData(22);
                        Overlay.data = (short[]) GameBase.getData(23);
                        Menu.layouts = (short[][]) GameBase.getData(27);
                        Sprite.frameTable = (int[]) GameBase.getData(29);
                        Sprite.offsetTable = (int[]) GameBase.getData(28);
                        comboTable2 = (int[][]) GameBase.getData(30);
                        // The IAP build and the non-IAP build read different indices for the link,
                        // combo, tip and reward tables. Both sets of entries must exist in the
                        // resource.
                        if (isIapEnabled()) {
                            linkTable = (int[][]) GameBase.getData(26);
                            comboTable = (int[][]) GameBase.getData(31);
                            Sprite.tipTable = (int[]) GameBase.getData(41);
                            rewardTable = (int[]) GameBase.getData(43);
                        } else {
                            linkTable = (int[][]) GameBase.getData(45);
                            comboTable = (int[][]) GameBase.getData(40);
                            Sprite.tipTable = (int[]) GameBase.getData(42);
                            rewardTable = (int[]) GameBase.getData(44);
                        }
                        layoutTable = (int[][]) GameBase.getData(32);
                        ammoGrid = (int[][]) GameBase.getData(33);
                        tileMap = (int[][]) GameBase.getData(34);
                        animIndex = (int[]) GameBase.getData(39);
                        GameBase.getData(38);
                        TextureCache.sizes = (int[]) GameBase.getData(36);
                        effectTable = (int[][]) GameBase.getData(35);
                        bonusPoints = (int[]) GameBase.getData(37);
                        GameBase.closeResource();

                        GameBase.setEncoding("UTF-8");
                        sprites = new ArrayPool[75];
                        ammo = new int[75];
                        bonusCells = new int[75];
                        dataBuffer = new byte[85];
                        // All 85 tiles default to height 1. The pairs in animIndex then override
                        // single tiles, so a pair {3, 5} sets tile 3 to height 5 and leaves the
                        // others at 1.
                        for (int idx = 0; idx < 85; idx++) {
                            setTileHeight(idx, 1);
                        }
                        // animIndex holds (index, value) pairs
                        for (int idx = 0; idx < animIndex.length / 2; idx++) {
                            setTileHeight(animIndex[idx << 1], animIndex[(idx << 1) + 1]);
                        }

                        GameBase.prepareData();
                        suspended = false;

                        if (isIapEnabled()) {
                            GameBase.openPack(GameBase.getLocaleCode(), 50L);
                        }

                        // Each property read has its own try, so a failure in one does not skip
                        // the others.
                        try {
                            GameBase.midlet.getAppProperty("Enable-Cheat");
                        } catch (Exception ex) {
                        }
                        try {
                            GameBase.midlet.getAppProperty("IAP-GameCodeIGP");
                        } catch (Exception ex) {
                        }
                        try {
                            // getAppProperty returns null for an absent property. The equals call
                            // then throws, the catch absorbs it, and pushNotifications keeps its
                            // previous value.
                            pushNotifications = !GameBase.midlet.getAppProperty("Has-Push-Notification").equals("0");
                        } catch (Exception ex) {
                        }

                        // Mission progress is stored flattened; copy it row by row.
                        if (missionData == null) {
                            missionData = new byte[3][7];
                            byte[] mission;
                            // The saved bytes are row-major: 3 rows of 7, 21 bytes in all. Row n
                            // starts at byte n*7.
                            if ((mission = GameBase.loadRecord("MISSION")) != null && mission.length == getMissionDataSize()) {
                                int off = 0;
                                for (int n = 0; n < missionData.length; n++) {
                                    System.arraycopy(mission, off, missionData[n], 0, missionData[n].length);
                                    off += missionData[n].length;
                                }
                            }
                        }
                        baseX = -1;
                        // byteBuffer is written back later at offset 52 in state 32, so that state
                        // depends on this load.
                        byteBuffer = GameBase.loadRecord("RMSHeader");
                    }

                    // The first update of state 1 loads the header and moves straight on to state
                    // 2.
                    if (event == 1) {
                        loadHeader(0);
                        setState(2);
                        // bgmFlag is true only when flag 2 is bought and flag 3 is not.
                        if (boughtFlags[2] && !boughtFlags[3]) {
                            bgmFlag = true;
                        } else {
                            bgmFlag = false;
                        }
                    }

                    if (event == 4) {
                        suspended = false;
                    }
                    if (event == 5) {
                        suspended = true;
                    }
                    break;
                case 2:
                    if (event == 0) {
                        GameBase.openResource("/4");
                        sprites[54] = buildWidgetFlagged(0, 1, 1, true);
                        dirty = true;
                        menuStep = 0;
                    }

                    if (event == 1) {
                        // Loading is split across frames, with one menuStep per update. Once steps
                        // 0 to 4 have run, the default case enters state 4 with the first menu.
                        switch (menuStep) {
                            case 0:
                                clearedCount = 0;
                                GameBase.setInputMode(1);
                                introTime = 0;
                                break;
                            case 1:
                                sprites[74] = buildWidgetFlagged(1, 1, 1, true);
                                GameBase.closeResource();
                                break;
                            case 2: {
                                // Texts come from a path built from the locale code, so "/" plus
                                // the code.
                                GameBase.loadTexts(new StringBuffer().append("/").append(GameBase.getLocaleCode()).toString(), 0);
                                GameBase.openResource("/2");
                                sprites[60] = buildWidgetSimple(5, 0);
                                short[] data = (short[]) GameBase.getData(7);
                                sprites[60].setMapping(data);
                                GameBase.closeResource();
                                break;
                            }
                            case 3:
                                GameBase.openResource("/11");
                                initArrays();
                                ensureBlockLoaded(16);
                                GameBase.closeResource();
                                break;
                            case 4:
                                GameBase.openResource("/7");
                                if (sprites2[30] == null) {
                                    ensureModule(30);
                                }
                                sprites2[29] = buildWidgetFlagged(29, 0, 0, false);
                                GameBase.closeResource();
                                break;
                            default:
                                addFlags(8192);
                                currentMenu = tileMap[0];
                                setState(4);
                                break;
                        }
                        // introTime is reset to 0 at step 0 and keeps growing for as long as
                        // loading continues.
                        introTime += frameDelta;
                        menuStep++;
                    }

                    // Leaving the state resets menuStep so that a later entry runs the full
                    // loading sequence again.
                    if (event == 2) {
                        drawIntro();
                    } else if (event == 3) {
                        menuStep = 0;
                    }
                    break;
                case 3:
                    if (event == 0) {
                        setScreenMode(-1, -1);
                        openMainScreen(73);
                        // Only sprites[54] is checked. Both slots are released together because
                        // both are built during the intro loading.
                        if (sprites[54] != null) {
                            sprites[54].release();
                            sprites[54] = null;
                            sprites[74].release();
                            sprites[74] = null;
                        }
                    }

                    if (event == 1) {
                        checkButtonPress();
                        int btn = findButtonValue(3);
                        // The confirm key and a held back key override the touched button value.
                        // Any value above -1 then leaves the screen.
                        if (isJustPressed(32768)) {
                            btn = 2;
                            sendKey(38, 1);
                            confirmPressed = true;
                            firstRun = true;
                        } else if (isHeld(65536)) {
                            btn = 3;
                            clearKeyBits(65536);
                            confirmPressed = false;
                            firstRun = false;
                        }
                        if (btn > -1) {
                            // When a purchase is pending in the IAP build, go to the shop state
                            // 24. backRequested makes the shop return to state 6 afterwards.
                            if (isIapEnabled() && backPending) {
                                addFlags(8);
                                backPending = false;
                                backRequested = true;
                                nextScreen = 6;
                                if (GameBase.getBillingType() == "sms_2d") {
                                    smsFlag = true;
                                }
                                cashMode = false;
                                setState(24);
                            } else if (hasSaveSlot()) {
                                nextState = 14;
                                currentMenu = tileMap[1];
                                setState(4);
                                prepareBattle();
                            } else {
                                setState(6);
                            }
                        }
                    }

                    if (event == 2) {
                        processEntities();
                    }
                    if (event == 3 && sprites2[29] != null && currentState == 6) {
                        sprites2[29].release();
                        sprites2[29] = null;
                    }
                    break;
                case 4:
                    if (event == 0) {
                        // sprites2[30] is released and then reloaded below, so this state always
                        // starts with a freshly built copy.
                        if (sprites2[30] != null) {
                            sprites2[30].release();
                            sprites2[30] = null;
                        }
                        setScreenMode(-1, -1);
                        prepareBattle();
                        GameBase.setInputMode(1);
                        if (currentMenu != tileMap[0]) {
                            setAllKeys(true);
                        }
                        if (sprites2[30] == null) {
                            GameBase.openResource("/7");
                            ensureModule(30);
                            GameBase.closeResource();
                        }
                        openMainScreen(16);
                        // The first menu shows only element 1. The second menu does the same
                        // unless flag 128 is set, and every other case shows elements 0, 2, 3 and
                        // 5 with a random value from randomRange(614, 619) on element 5.
                        boolean isMenuA = currentMenu == tileMap[0] || !hasFlags(128) && currentMenu == tileMap[1];
                        Sprite.elements[0].setVisible(!isMenuA);
                        Sprite.elements[1].setVisible(isMenuA);
                        Sprite.elements[2].setVisible(!isMenuA);
                        Sprite.elements[3].setVisible(!isMenuA);
                        Sprite.elements[5].setVisible(!isMenuA);
                        if (!isMenuA) {
                            Sprite.elements[5].props[5] = (short) GameBase.randomRange(614, 619);
                        }
                    }

                    if (event == 3) {
                        GameBase.setInputMode(-1);
                        if (currentMenu == tileMap[1]) {
                            if (barWidget != null) {
                                barWidget = null;
                            }
                            // Without a save slot, frames 0 to 3 and frame 9 of module 30 are
                            // unloaded from memory once the second menu closes.
                            if (sprites2[30] != null && !hasSaveSlot()) {
                                sprites2[30].unloadFrame(0, 0);
                                sprites2[30].unloadFrame(0, 1);
                                sprites2[30].unloadFrame(0, 2);
                                sprites2[30].unloadFrame(0, 3);
                                sprites2[30].unloadFrame(0, 9);
                            }
                        }
                        currentMenu = null;
                        if (actionSent) {
                            dismissDialog();
                        }
                        // Module 29 is kept when the next state is 3, which uses it.
                        if (sprites2[29] != null && currentState != 3) {
                            sprites2[29].release();
                            sprites2[29] = null;
                        }
                    }

                    if (event == 1) {
                        // The move into game state 14 waits for dirtyFlag. When it is set, timers
                        // and the session are reset first so the run starts from zero elapsed and
                        // paused time.
                        if (nextState == 14) {
                            if (dirtyFlag) {
                                startMs = 0L;
                                nowMs = 0L;
                                pausedMs = 0L;
                                Controller.resetSession();
                                setAllKeys(true);
                                resetGameView();
                                musicTrack = -1;
                                setState(nextState);
                                nextState = -1;
                            } else {
                                updateSoundToggle();
                            }
                        } else {
                            updateSoundToggle();
                        }
                        // Any other pending target state is entered only once dragging has ended
                        // and dirtyFlag is set.
                        if (dragging && dirtyFlag) {
                            if (nextState != 14) {
                                setState(nextState);
                                nextState = -1;
                            }
                            dragging = false;
                        }
                        if (currentMenu == tileMap[0]) {
                            introTime += frameDelta;
                        }
                    }

                    if (event == 2) {
                        if (currentMenu == tileMap[0]) {
                            // While drawIntro returns true, painting stops here, so the viewport
                            // is not drawn and the intro sprites stay loaded. They are released on
                            // the first frame the intro reports it is done.
                            if (drawIntro()) {
                                break;
                            }
                            if (sprites[54] != null) {
                                sprites[54].release();
                                sprites[54] = null;
                                sprites[74].release();
                                sprites[74] = null;
                            }
                        }
                        drawViewport();
                        processEntities();
                    }
                    break;
                case 5:
                    if (event == 0) {
                        setScreenMode(-1, -1);
                        openMainScreen(0);
                        sendKeyIfReady(8, 1);
                        clearButtons();
                        // The single button covers the whole screen, so any touch counts.
                        // groupDepth goes up by one on each entry.
                        groupDepth++;
                        addButton(0, 0, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
                    }

                    if (event == 1) {
                        checkButtonPress();
                        // Every update frame in which 16416 is not held leaves this screen.
                        if (!isHeld(16416)) {
                            if (isIapEnabled() && backPending) {
                                addFlags(8);
                                backPending = false;
                                backRequested = true;
                                nextScreen = 6;
                                if (GameBase.getBillingType() == "sms_2d") {
                                    smsFlag = true;
                                }
                                cashMode = false;
                                setState(24);
                            } else {
                                setState(6);
                                sendKey(38, 1);
                            }
                        }
                        dirty = true;
                    }

                    if (event == 2) {
                        processEntities();
                        processFlaggedEntities();
                    }
                    if (event == 3 && sprites2[29] != null) {
                        sprites2[29].release();
                        sprites2[29] = null;
                    }
                    break;
                case 6:
                    runMenuState(event);
                    break;
                case 8:
                    if (event == 0) {
                        setScreenMode(-1, -1);
                        openMainScreen(2);
                    }

                    if (event == 1) {
                        checkButtonPress();
                        int btn = findButtonValue(3);
                        if (btn > -1) {
                            setSlotState(2, 1);
                            setState(5);
                        }
                    }

                    if (event == 2) {
                        processEntities();
                        processFlaggedEntities();
                    }
                    break;
                case 9:
                    runMenuStep(event);
                    break;
                case 11:
                    handleEvent(event);
                    break;
                case 12: {
                    GameScreen self = this;
                    if (event == 0) {
                        releaseKeys();
                        setScreenMode(-1, -1);
                        openMainScreen(30);
                        // The tip index is clamped to the last entry of rewardTable, so an index
                        // past the end reuses the final tip.
                        int tipSlot = GameBase.minOf(Controller.tipIndex, rewardTable.length - 1);
                        int textId;
                        if (Controller.tutorialActive && Controller.hasFlag(4)) {
                            textId = 0;
                        } else {
                            textId = rewardTable[tipSlot];
                        }
                        // The IAP and non-IAP builds show the same text id 2014 through different
                        // element slots: 3 and 4 versus 1 and 2.
                        if (!isIapEnabled()) {
                            Sprite.setText(2014, GameBase.textFor(textId, 0));
                            Sprite.elements[4].setVisible(true);
                            Sprite.elements[3].setVisible(true);
                            Sprite.elements[3].setContent(2014);
                        } else {
                            Sprite.setText(2014, GameBase.textFor(textId, 0));
                            Sprite.elements[2].setVisible(true);
                            Sprite.elements[1].setVisible(true);
                            Sprite.elements[1].setContent(2014);
                        }
                        redrawSlot(30);
                        // 120 update ticks go by before the screen moves on to state 43 by itself.
                        self.cooldown = 120;
                        setScreenMode(-1, -1);
                        GameBase.clearCommands();
                    }
                    if (event == 1) {
                        checkButtonPress();
                        if (self.cooldown > 0) {
                            self.cooldown--;
                        }
                        // When the countdown runs out, the screen moves on to state 43. Module 9
                        // is built first if it is missing and isMode7 is true.
                        if (self.cooldown <= 0) {
                            if (isMode7() && sprites2[9] == null) {
                                GameBase.openResource("/7");
                                sprites2[9] = buildWidgetFlagged(9, 0, 0, false);
                                GameBase.closeResource();
                            }
                            setState(43);
                            flagBits |= 1;
                            setAllKeys(false);
                        }
                        if (isJustPressed(16416)) {
                            Audio.stop(58);
                            if (Controller.tutorialActive && Controller.hasFlag(4)) {
                                Controller.tutorialActive = false;
                                Controller.tipIndex = -1;
                            } else {
                                // A locked reward stops here with a message and disables element
                                // 0. In the IAP build the second message appears only when the
                                // reward is also unavailable.
                                if (!Controller.isUnlocked(rewardTable[GameBase.minOf(Controller.tipIndex, rewardTable.length - 1)])) {
                                    if (isMode7() && sprites2[9] == null) {
                                        GameBase.openResource("/7");
                                        sprites2[9] = buildWidgetFlagged(9, 0, 0, false);
                                        GameBase.closeResource();
                                    }
                                    sendKey(37, 1);
                                    if (!isIapEnabled()) {
                                        showMessage(373, 887);
                                        // This break leaves the whole state case, skipping the
                                        // touch check below for this frame.
                                        break;
                                    }
                                    int tipSlot = GameBase.minOf(Controller.tipIndex, rewardTable.length - 1);
                                    if ((!Controller.tutorialActive || !Controller.hasFlag(4)) && !Controller.isAvailable(rewardTable[tipSlot])) {
                                        showMessage(520, 993);
                                    }
                                    Sprite.elements[0].setEnabled(false);
                                    break;
                                }
                                // The header is saved before the game starts, whether or not the
                                // tip was unlocked earlier.
                                saveHeader();
                            }
                            setState(14);
                            Controller.instance.setValue(2, 47);
                            break;
                        }
                        sendKeyIfReady(58, 1);
                        // Each frame with a screen touch takes 24 ticks off the countdown, with a
                        // floor of 0. A touch held through 5 frames clears the full 120.
                        if (isAreaTouched(1, GameBase.screenWidth(), GameBase.screenHeight())) {
                            self.cooldown -= 24;
                            if (self.cooldown < 0) {
                                self.cooldown = 0;
                            }
                        }
                    }
                    if (event == 2) {
                        drawBackground();
                        GameBase.setColor(0);
                        GameBase.fillArc(83, 107, 74, 74, 360);
                        if (self.cooldown > 0) {
                            GameBase.setColor(16777215);
                            // 3 times the cooldown gives the arc's sweep in degrees. 120 ticks
                            // gives 360, a full circle, and the arc shrinks by 3 degrees each
                            // tick.
                            GameBase.fillArc(83, 107, 74, 74, 3 * self.cooldown);
                        }
                        processEntities();
                        if (codeEntry) {
                            processSecondaryEntities();
                        }
                    }
                    break;
                }
                case 13:
                    runSubMenu(event);
                    break;
                case 14:
                    if (event == 0) {
                        addFlags(16384);
                        TextureCache.enabled = true;
                        if (sprites2[9] != null) {
                            sprites2[9].release();
                            sprites2[9] = null;
                        }
                        if (sprites2[2] != null) {
                            sprites2[2].release();
                            sprites2[2] = null;
                        }
                        if (sprites2[28] != null) {
                            sprites2[28].release();
                            sprites2[28] = null;
                        }
                        if (sprites2[3] != null) {
                            sprites2[3].release();
                            sprites2[3] = null;
                        }
                        flagD = false;

                        // The buttons are copied from the screen once and reused on later entries.
                        if (buttons == null) {
                            openMainScreen(1);
                            buttons = new Sprite[Sprite.elementCount];
                            System.arraycopy(Sprite.elements, 0, buttons, 0, Sprite.elementCount);
                            int nextIdx = 1;
                            // Unlocked slots are packed leftward: each one takes the x of the next
                            // free button, starting at button 1. The shift by 8 stores it in fixed
                            // point with 8 fraction bits. If only slot 5 is unlocked, button 2
                            // moves to button 1's x.
                            if (slotUnlocked[4]) {
                                buttons[1].fixedX = buttons[nextIdx].props[2] << 8;
                                buttons[1].setHighlighted(true);
                                nextIdx++;
                            }
                            if (slotUnlocked[5]) {
                                buttons[2].fixedX = buttons[nextIdx].props[2] << 8;
                                buttons[2].setHighlighted(true);
                                nextIdx++;
                            }
                            if (slotUnlocked[6]) {
                                buttons[3].fixedX = buttons[nextIdx].props[2] << 8;
                                buttons[3].setHighlighted(true);
                            }
                            buttons[6].props[5] = 2000;
                            Sprite.setText(2000, GameBase.textFor(Controller.getCurrentLevel(), 0));
                            buttons[8].reset();
                            buttons[13].reset();
                        }
                        selectSequence();

                        elapsedMs = 0L;
                        offsetY = 79;
                        animTick = 0;
                        setScreenMode(-4, MenuManager.enabled ? 5 : -1);
                        currentMenu = null;

                        // The progress track runs 180 units, from x 37 to the goal at x 217, so
                        // progressScale is course units per unit of track.
                        if (progressMarker == null || goalMarker == null) {
                            progressMarker = new Entity(sprites[15], 0, 0);
                            goalMarker = new Entity(sprites[15], 0, 0);
                            if (gameType == 1 || gameType == 5) {
                                progressMarker.setAnimation(9, -1);
                            } else {
                                progressMarker.setAnimation(1, -1);
                            }
                            goalMarker.setAnimation(2, -1);
                            progressMarker.setPosition(37, 310);
                            goalMarker.setPosition(217, 310);
                            progressScale = courseLength / 180;
                        }
                        if (activeMenu2 == null) {
                            (activeMenu2 = new Entity(sprites[17], 0, 0)).setAnimation(27, -1);
                            activeMenu2.setPosition(GameBase.screenWidth() >> 1, 160);
                        }

                        // Paused time counts from zero only when the game is entered from state 4.
                        if (lastScreen == 4) {
                            pausedMs = 0L;
                        }
                        if (autoPlay) {
                            gameType = 7;
                            autoPlay = false;
                        }

                        // A save slot forces track 8. Otherwise the game type picks the track, and
                        // types -1 and 7 pick a random index into trackList.
                        if (hasSaveSlot()) {
                            musicTrack = 8;
                        } else {
                            switch (gameType) {
                                case -1:
                                case 7:
                                    // Returning from states 11 or 12 keeps the current music
                                    // instead of choosing a new track.
                                    if (lastScreen != 11 && lastScreen != 12) {
                                        musicTrack = GameBase.randomRange(0, trackList.length);
                                    }
                                    break;
                                case 0:
                                    musicTrack = 0;
                                    break;
                                case 1:
                                    musicTrack = 4;
                                    break;
                                case 2:
                                    musicTrack = 1;
                                    break;
                                case 3:
                                    musicTrack = 1;
                                    break;
                                case 4:
                                    musicTrack = 5;
                                    break;
                                case 5:
                                    musicTrack = 3;
                                    break;
                                case 6:
                                    musicTrack = 2;
                                    break;
                                default:
                                    break;
                            }
                        }
                        // A track of -1 or below means no music change.
                        if (musicTrack >= 0 && lastScreen != 11 && lastScreen != 12) {
                            sendKey(musicTrack, 1);
                            currentTrack = musicTrack;
                        }
                        // The delay and flag 256 survive a return from state 11. Flag 256 also
                        // survives re-entry from state 14, and suspended is then restored from it.
                        if (lastScreen != 11) {
                            delay = 0;
                            if (lastScreen != 14) {
                                removeFlags(256);
                            }
                        }
                        suspended = hasFlags(256);
                        if (!isMode7()) {
                            openMainScreen(39);
                            redrawSlot(39);
                        }

                        addFlags(512);
                        if (Controller.checkOption(8)) {
                            sendKeyIfReady(76, 0);
                        }
                    } else if (event == 1) {
                        // The labelled block lets an active overlay skip the rest of the game tick
                        // with a single break.
                        update: {
                            if (!suspended) {
                                if (!Menu.loading) {
                                    tickCount++;
                                    if (Overlay.current != null) {
                                        Overlay.current.update();
                                        // An open dialog is closed by a held back key while
                                        // dialogs are enabled. In every other case the overlay
                                        // alone is updated this frame.
                                        if (!isHeld(65536) || MenuManager.dialog == null || !MenuManager.enabled) {
                                            if (!Overlay.current.isActive()) {
                                                if (Sprite.hasPopup(4)) {
                                                    // The overlay's value is kept as lastKey unless the
                                                    // overlay was left with key 16416.
                                                    if (Overlay.current.exitKey != 16416) {
                                                        lastKey = Overlay.current.value;
                                                    }
                                                    Sprite.closePopup(4);
                                                    Controller.instance.refresh();
                                                }
                                                Overlay.current = null;
                                            }
                                            break update;
                                        }
                                        MenuManager.dialog.visible = false;
                                        MenuManager.close();
                                    }
                                    Sprite.updateAll();
                                    // The score animation interpolates linearly. From 100 with
                                    // delta 50, at 500 of 1000 ms it shows 125, and at the end it
                                    // lands exactly on 150.
                                    if (animDuration > 0) {
                                        if (animTime >= animDuration) {
                                            animPos = animFrom + animDelta;
                                            resetAnim();
                                        } else {
                                            animPos = animFrom + animDelta * animTime / animDuration;
                                            animTime += frameDelta;
                                        }
                                        Controller.instance.updateScore();
                                    }
                                    if (gameOver && --hudAlpha <= 0) {
                                        resetZoom();
                                    }
                                    if (!updateOverlay()) {
                                        Sprite.animateAll();
                                        // Energy refills 1 point per 18000 ms below the maximum.
                                        // The leftover time carries over, and a negative
                                        // refillTimer turns refilling off.
                                        if (refillTimer >= 0 && Controller.instance.getEnergy() < Controller.instance.getMaxEnergy()
                                                && (refillTimer += frameDelta) > 18000) {
                                            refillTimer -= 18000;
                                            Controller.instance.addEnergy(1);
                                        }
                                        updateTimers();
                                        // comboTimer climbs by comboStep and stops at 21. A
                                        // negative value stays untouched.
                                        if (comboTimer >= 0 && (comboTimer += comboStep) >= 21) {
                                            comboTimer = 21;
                                        }
                                        if (finished) {
                                            GameBase.updateTimer(frameDelta);
                                        }
                                    }
                                } else if (!Menu.loadStep()) {
                                    Menu.loading = false;
                                    Menu.loaded = true;
                                    GameBase.closeResource();
                                }
                            }
                        }
                        // The confirm key opens state 11 only while missCount2 is -4.
                        if (isJustPressed(32768) && missCount2 == -4) {
                            Sprite.dragActive = false;
                            Sprite.dragMoved = false;
                            if (suspended) {
                                TextureCache.release();
                            }
                            releaseKeys();
                            sendKey(38, 1);
                            setState(11);
                        }
                        int angle;
                        // Game type 1 scales the travelled distance straight to 0..180. The other
                        // types divide by progressScale instead.
                        if (!isLoading() && gameType == 1) {
                            angle = (Controller.distance - Controller.startDistance) * 180 / courseLength;
                        } else {
                            angle = (Controller.distance - Controller.startDistance) / progressScale;
                        }
                        int clamped;
                        // The marker stops at the end of the 180-unit track.
                        if ((clamped = angle + Controller.markerOffset) >= 180) {
                            clamped = 180;
                        }
                        // Types 1 and 5 draw the track at the top (y 60). The others draw it at
                        // the bottom (y 310).
                        if (gameType == 1 || gameType == 5) {
                            progressMarker.setPosition(clamped + 30, 60);
                        } else {
                            progressMarker.setPosition(clamped + 37, 310);
                        }
                    } else if (event == 2) {
                        drawBackground();
                        drawGame();
                        if (Menu.loading) {
                            if (barWidget == null) {
                                (barWidget = new Entity(sprites2[30], GameBase.screenWidth() >> 1, GameBase.screenHeight() >> 1)).setFrame(0);
                            }
                            barWidget.draw();
                            barWidget.update(frameDelta);
                        }
                    } else if (event == 4) {
                        // On resume, the time spent suspended is added to pausedMs, measured from
                        // startMs, which was stored when the app was suspended.
                        nowMs = GameBase.now();
                        pausedMs += nowMs - startMs;
                        suspended = false;
                        Sprite.dragActive = false;
                        Sprite.dragMoved = false;
                        if (suspended) {
                            TextureCache.release();
                        }
                        if (missCount2 == -4) {
                            setState(11);
                        }
                    } else if (event == 5) {
                        startMs = GameBase.now();
                        suspended = true;
                    }
                    // Leaving the game without isMode7 rebuilds the menu modules that were
                    // released on entry. Modules 2 and 28 are rebuilt only when the next state is
                    // not 11.
                    if (event == 3 && !isMode7()) {
                        GameBase.openResource("/7");
                        sprites2[9] = buildWidgetFlagged(9, 0, 0, false);
                        if (currentState != 11) {
                            sprites2[2] = buildWidgetFlagged(2, 0, 0, false);
                            sprites2[28] = buildWidgetFlagged(28, 0, 0, false);
                        }
                        GameBase.closeResource();
                    }
                    break;
                case 15:
                    if (event == 0) {
                        openMainScreen(8);
                        redrawSlot(8);
                        if (lastScreen == 4) {
                            // Entry from state 4 pauses at once. Entry from any other state first
                            // blocks the thread for 500 ms.
                            triggerPause();
                        } else {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {
                            }
                            triggerPause();
                        }
                        aboutText = getText(210);
                        // The version property is inserted into the about text before it is
                        // wrapped and shown.
                        aboutText = insertParam(aboutText, GameBase.midlet.getAppProperty("MIDlet-Version"));
                        aboutText = GameBase.replace(aboutText, "\\3", "\\2");
                        aboutLines = sprites[60].wrapText(aboutText, 220, 0);
                        Sprite.setText(2057, aboutText);
                        Sprite.elements[7].setLabel(2057);
                        // This offset is overwritten two lines below, so the text always starts at
                        // offset 10.
                        Sprite.elements[7].offsets[2] = Sprite.elements[7].baseY + Sprite.elements[7].props[8];
                        scrollSpeed = 1;
                        Sprite.elements[7].offsets[2] = 10;
                        scrollDelay = 45;
                    }
                    if (event == 1) {
                        // The hold at the top counts down only while sound 38 is not playing. The
                        // text stays at offset 10 until the count reaches 0.
                        if (!Audio.isPlaying(38)) {
                            scrollDelay--;
                        }
                        if (scrollDelay > 0) {
                            Sprite.elements[7].offsets[2] = 10;
                        }
                        // Key 2304 scrolls faster and key 1028 scrolls backward. With neither
                        // held, the text scrolls by 1 per frame.
                        if (isKeyDown(2304) || isJustPressed(2304)) {
                            scrollSpeed = 4;
                        } else if (isKeyDown(1028) || isJustPressed(1028)) {
                            scrollSpeed = -5;
                        } else {
                            scrollSpeed = 1;
                        }

                        checkButtonPress();
                        int btn = findButtonValue(3);
                        GameBase.log(new StringBuffer().append("").append(btn).toString());
                        if (btn == 3 || isHeld(65536)) {
                            if (lastScreen == 36) {
                                setState(6);
                                sendKey(37, 1);
                            } else {
                                setState(9);
                                sendKey(37, 1);
                            }
                        }
                        int wide = sprites[60].lineHeight() + sprites[60].lineSpacing();
                        // Once the text has moved up by its full height (line count times line
                        // pitch, with aboutLines[0] as the line count), it restarts from offset
                        // 288.
                        if (Sprite.elements[7].offsets[2] > -wide * aboutLines[0]) {
                            Sprite.elements[7].offsets[2] -= scrollSpeed;
                        } else {
                            Sprite.elements[7].offsets[2] = 288;
                        }
                    }
                    if (event == 2) {
                        processEntities();
                    }
                    if (event == 3) {
                        Sprite.setText(2057, "");
                    }
                    break;
                case 16:
                case 17:
                    if (event == 0) {
                        setScreenMode(-1, -1);
                        openMainScreen(17);
                        redrawSlot(17);
                        Sprite sprite;
                        (sprite = Sprite.elements[1]).resetScroll();
                        sprite.offsets[3] = 1;
                        if (!isIapEnabled()) {
                            sprite.setContent(886);
                        } else {
                            sprite.setContent(925);
                        }
                        // scrollLimit is the visible height minus the content height, capped at 0,
                        // so content shorter than the view does not scroll.
                        if ((scrollLimit = sprite.props[8] - sprite.contentHeight()) > 0) {
                            scrollLimit = 0;
                        }
                        updateScrollButtons();
                    }

                    if (event == 1) {
                        checkButtonPress();
                        if (findButtonValue(3) == 3 || isHeld(65536)) {
                            sendKey(37, 1);
                            setSlotState(17, 1);
                            setState(lastScreen);
                        } else {
                            Sprite sprite = Sprite.elements[1];
                            int shift = 0;
                            if (isKeyDown(2304)) {
                                shift = -4;
                            } else if (isKeyDown(1028)) {
                                shift = 4;
                            }
                            if (shift != 0) {
                                sprite.offsets[2] += shift;
                                // The offset stays between scrollLimit - 5 and 0.
                                sprite.offsets[2] = clamp(sprite.offsets[2], scrollLimit - 5, 0);
                                updateScrollButtons();
                            }
                        }
                    }

                    if (event == 2) {
                        processEntities();
                    }
                    break;
                case 20:
                    if (event == 4) {
                        suspended = false;
                    }
                    if (event == 5) {
                        suspended = true;
                    }
                    break;
                case 23:
                    setupScreen(event);
                    break;
                case 24: {
                    GameScreen self = this;
                    if (event == 0) {
                        GameBase.clearCommands();
                        setScreenMode(-1, -1);
                        // fadeTicks counts down by frame time from 1000 and may go below zero.
                        fadeTicks = 1000;
                        openMainScreen(25);
                        redrawSlot(25);
                    }

                    if (event == 1) {
                        checkButtonPress();
                        if (fadeTicks > 0) {
                            fadeTicks -= frameDelta;
                        }
                        if (GameBase.getBillingType() == "sms_2d") {
                            smsFlag = true;
                        }
                        self.handleIapState();
                    }

                    if (event == 2) {
                        processEntities();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        triggerPause();
                    }
                    break;
                }
                case 25: {
                    GameScreen self = this;
                    if (event == 0) {
                        openScreenAndSlots(38, 502, 503);
                        resetScreen(23);
                        if (GameBase.getBillingType() == "cc_2d") {
                            Sprite.elements[2].setVisible(false);
                            Sprite.elements[6].setVisible(false);
                            Sprite.elements[9].props[5] = 871;
                            drawAll(23);
                        }
                        // A back key counts as choice code 10, and 16416 takes the code of the
                        // current choice.
                        setItems(12, idsQ, 9);
                    }
                    if (event == 1) {
                        checkButtonPress();
                        self.handleIapState();
                        handleNavigation();
                        int code = -1;
                        if (isJustPressed(16416)) {
                            code = choiceCodes[choiceIndex];
                        } else if (isHeld(65536)) {
                            code = 10;
                        }
                        // During code entry the keys only cancel (back) or confirm. Confirming
                        // saves the header and quits the application.
                        if (codeEntry) {
                            if (isHeld(65536)) {
                                clearKeys();
                                sendKey(37, 1);
                                codeEntry = false;
                                resetScreen(23);
                            } else if (isJustPressed(32768)) {
                                sendKey(38, 1);
                                codeEntry = false;
                                smsFlag = false;
                                saveHeader();
                                GameBase.quit();
                            }
                        } else if (code > -1) {
                            if (code == 1) {
                                smsFlag = false;
                                setState(26);
                                sendKey(38, 1);
                            } else if (code == 2) {
                                sendKey(38, 1);
                                codeEntry = true;
                                showDialog(38);
                            } else if (code == 10) {
                                // Return order: state 6 if back was requested. Otherwise, with a
                                // nextScreen set, the previous screen when it is 23, then
                                // fallbackState if positive, then the last resumed screen. With no
                                // nextScreen, the last state.
                                if (backRequested) {
                                    backRequested = false;
                                    setState(6);
                                } else if (nextScreen != 0) {
                                    if (nextScreen == 23) {
                                        setState(prevScreen);
                                    } else if (fallbackState > 0) {
                                        setState(fallbackState);
                                    } else {
                                        resumeLastScreen();
                                    }
                                } else {
                                    setState(lastScreen);
                                }
                                sendKey(37, 1);
                                clearFlag = false;
                            }
                        }
                    } else if (event == 2) {
                        processEntities();
                        if (codeEntry) {
                            processSecondaryEntities();
                        }
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        triggerPause();
                    }
                    break;
                }
                case 26:
                    setupCodeScreen(event);
                    break;
                case 27:
                    if (event == 0) {
                        setScreenMode(-1, -1);
                        openMainScreen(20);
                        redrawSlot(20);
                        GameBase.clearCommands();
                        String cashText = null;
                        if (GameBase.getOfferCount() != 0) {
                            cashText = GameBase.formatPrice(0, "Cash", new StringBuffer().append("").append(GameBase.getPrice(0, "Cash")).toString(), 0);
                        }
                        if (cashText != null && !cashText.equals("")) {
                            Sprite.elements[4].bindText(2068);
                            Sprite.setText(2068, cashText);
                        }
                    }
                    if (event == 1 && isJustPressed(16416)) {
                        sendKey(38, 1);
                        // Billing is restarted only after the wait has run out and only once. A
                        // second press, or a press while still waiting, goes to state 23.
                        if (GameBase.getRemainingWait() <= 0L) {
                            if (!infoDirty) {
                                clearCaches();
                                GameBase.clearBillingState();
                                setState(24);
                                infoDirty = true;
                            } else {
                                setState(23);
                            }
                        } else {
                            infoDirty = false;
                            setState(23);
                        }
                    }
                    if (event == 2) {
                        processEntities();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        triggerPause();
                    }
                    break;
                case 28:
                    if (event == 0) {
                        setScreenMode(-1, -1);
                        openMainScreen(25);
                        redrawSlot(25);
                    }
                    if (event == 2) {
                        // The full repaint happens only when something is marked dirty. Flagged
                        // entities are redrawn on every frame.
                        if (dirty || GameBase.repaintAll) {
                            processEntities();
                            dirty = false;
                        }
                        processFlaggedEntities();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        triggerPause();
                    }
                    break;
                case 29:
                    if (event == 0) {
                        active = false;
                        hideHud = true;
                        resetScreen(24);
                        Sprite.elements[infoCodes[0]].setHighlighted(false);
                        Sprite.elements[infoCodes[1]].setSelected(false);
                        Sprite.elements[infoCodes[2]].setLabel(612);
                        int status = GameBase.getBillingStatus();
                        int imgId = 611;
                        // Billing statuses -1 to -9 map to labels 900 to 908 in order. Any other
                        // status keeps 611.
                        switch (status) {
                            case -9:
                                imgId = 908;
                                break;
                            case -8:
                                imgId = 907;
                                break;
                            case -7:
                                imgId = 906;
                                break;
                            case -6:
                                imgId = 905;
                                break;
                            case -5:
                                imgId = 904;
                                break;
                            case -4:
                                imgId = 903;
                                break;
                            case -3:
                                imgId = 902;
                                break;
                            case -2:
                                imgId = 901;
                                break;
                            case -1:
                                imgId = 900;
                                break;
                            default:
                                break;
                        }
                        Sprite.elements[infoCodes[3]].setLabel(imgId);
                    }
                    if (event == 1) {
                        checkButtonPress();
                        int btn = findButtonValue(3);
                        if (isJustPressed(65536)) {
                            sendKey(37, 1);
                            if (backRequested) {
                                backRequested = false;
                                setState(6);
                            } else if (nextScreen != 0) {
                                if (nextScreen == 23) {
                                    setState(prevScreen);
                                } else if (fallbackState > 0) {
                                    setState(fallbackState);
                                } else {
                                    resumeLastScreen();
                                }
                            } else {
                                setState(lastScreen);
                            }
                        }
                        // Both the back key and the button named by infoCodes[4] leave by the same
                        // return order. They differ only in the sound.
                        if (infoCodes[4] == btn) {
                            sendKey(38, 1);
                            if (backRequested) {
                                backRequested = false;
                                setState(6);
                            } else if (nextScreen != 0) {
                                if (nextScreen == 23) {
                                    setState(prevScreen);
                                } else if (fallbackState > 0) {
                                    setState(fallbackState);
                                } else {
                                    resumeLastScreen();
                                }
                            } else {
                                setState(lastScreen);
                            }
                        }
                    }
                    if (event == 2) {
                        processEntities();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        triggerPause();
                    }
                    break;
                case 30:
                    if (event == 0) {
                        resetScreen(26);
                    }
                    if (event == 1) {
                        checkButtonPress();
                        int btn = findButtonValue(3);
                        if (1 == btn || isHeld(65536)) {
                            sendKey(38, 1);
                            GameBase.cancelBilling();
                            setState(24);
                        }
                    }
                    if (event == 2) {
                        processEntities();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        triggerPause();
                    }
                    break;
                case 31: {
                    GameScreen self = this;
                    if (event == 0) {
                        smsFlag = false;
                        active = false;
                        hideHud = true;
                        resetScreen(24);
                        Sprite.elements[infoCodes[0]].setHighlighted(false);
                        Sprite.elements[infoCodes[1]].setSelected(false);
                        Sprite.elements[infoCodes[2]].setLabel(610);
                        int status = GameBase.getBillingStatus();
                        int imgId = 611;
                        switch (status) {
                            case -9:
                                imgId = 908;
                                break;
                            case -8:
                                imgId = 907;
                                break;
                            case -7:
                                imgId = 906;
                                break;
                            case -6:
                                imgId = 905;
                                break;
                            case -5:
                                imgId = 904;
                                break;
                            case -4:
                                imgId = 903;
                                break;
                            case -3:
                                imgId = 902;
                                break;
                            case -2:
                                imgId = 901;
                                break;
                            case -1:
                                imgId = 900;
                                break;
                            default:
                                break;
                        }
                        Sprite.elements[infoCodes[3]].setLabel(imgId);
                    }
                    if (event == 1) {
                        checkButtonPress();
                        if (isJustPressed(16416)) {
                            sendKey(38, 1);
                            self.handleIapState();
                            setState(24);
                        }
                    }
                    if (event == 2) {
                        processEntities();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        triggerPause();
                    }
                    break;
                }
                case 32: {
                    GameScreen self = this;
                    if (event == 0) {
                        smsFlag = false;
                        Sprite.inputBuffer = new StringBuffer();
                        try {
                            resetScreen(24);
                            Sprite.elements[infoCodes[3]].setActive(false);
                            Sprite.elements[3].setVisible(false);
                            // The unlock state goes into the header at byte offset 52 before the
                            // header is saved. If byteBuffer was never loaded, the outer catch
                            // only logs the failure.
                            GameBase.writeInt(byteBuffer, 52, Controller.getUnlockState());
                            byte[] header = byteBuffer;
                            String headerKey = "RMSHeader";
                            try {
                                GameBase.saveRecord(headerKey, header);
                            } catch (Exception exception) {
                            }
                            // The billing code is read before clearBillingState, which comes right
                            // after.
                            infoIndex = (int) GameBase.getBillingCode();
                            GameBase.clearBillingState();
                        } catch (Exception ex) {
                            GameBase.log(new StringBuffer().append("message error is").append(ex.getMessage()).toString());
                        }
                    }
                    if (event == 1) {
                        checkButtonPress();
                        if (isHeld(16416)) {
                            sendKey(38, 1);
                            if (backRequested) {
                                backRequested = false;
                                setState(6);
                            } else if (nextScreen > 0) {
                                if (clearFlag) {
                                    setState(24);
                                    self.handleIapState();
                                } else {
                                    resumeLastScreen();
                                }
                            } else {
                                setState(39);
                            }
                            clearCaches();
                        }
                    }
                    if (event == 2) {
                        processEntities();
                    }
                    break;
                }
                case 34:
                    handleBattleEvent(event);
                    break;
                case 35:
                    handleBattleEvent(event);
                    break;
                case 36:
                    runState2(event);
                    break;
                case 37:
                    runState(event);
                    break;
                case 38: {
                    int evt = event;
                    if (event == 0) {
                        setScreenMode(-1, -1);
                        openMainScreen(33);
                        redrawSlot(33);
                    }
                    if (evt == 1) {
                        checkButtonPress();
                        if (4 == findButtonValue(3)) {
                            startGame();
                        }
                    }
                    if (evt == 2) {
                        processEntities();
                    }
                    break;
                }
                case 39:
                    runPhase2(event);
                    break;
                case 41:
                case 42:
                    if (event == 1) {
                        startGame();
                        restoreSnapshot();
                    }
                    break;
                case 43:
                    updateState(event);
                    break;
                case 49:
                    runPhase(event);
                    break;
                default:
                    break;
            }
            // Popups are drawn after the state's own painting so they appear on top of it.
            if (event == 2 && actionSent) {
                resetViewport();
                Sprite.drawPopups();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
