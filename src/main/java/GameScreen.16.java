public final class GameScreen extends GameBase {
    private static int lastScreen;
    public static int level;
    static boolean bonusModes = false;
    public static int[][] tileMap;
    private static boolean backRequested;
    static Menu activeMenu = null;
    private static int cursorBase;
    private static int currentRound = 1;
    private static boolean[] sectionFlags = new boolean[7];
    private static int activeSlot2 = -1;
    private static int bombTimer;
    private static int[] ammo;
    private static int[] bonusCells;
    public static byte[][][] mapLayers;
    public static int[] scores;
    private static byte[] dataBuffer;
    private static int[] animIndex;
    private static int[] costs;
    private static int[] cacheA;
    private static int[] cacheB;
    private static int[] baseXs;
    private static int[] baseYs;
    private static int[] cellFlags;
    private static int[] bonusTable2;
    private static int[] animFrames;
    private static int[] cellCosts;
    private static int choiceIndex;
    static SpriteSet[] spriteSets;
    static Animation mainAnimation;
    static int pendingValue;
    static boolean statusFlag;
    private static boolean[] noticeShown;
    private static boolean[] noticePending;
    static int tick;
    public static int viewMode;
    static Animation effectAnimation;
    static boolean introDone;
    public static int selectedIndex;
    public static boolean dialogOpen;
    private static int stageStep;
    public static int frameTime;
    public static int viewWidth;
    public static int viewHeight;
    public static int layoutMode;
    public static String titleText;
    public static SpriteSet[] uiSprites;
    public static int[] colors;
    public static int originX;
    public static int originY;
    static String headerText;
    static String footerText;
    public static boolean refreshNeeded;
    private static int reserveCredits;
    private static int credits;
    static Widget[] dialogWidgets;
    public static SpriteSet[] iconSprites;
    private static int columns;
    private static int buttonCount;
    public static Widget[] shopButtons;
    private static int scrollOffset2;
    private static int[][] buttonGroups;
    static int dialogResult;
    static String[] menuLabels;
    static boolean payWithCredits;
    private static boolean clearFlag;
    static int campaignIndex;
    private static boolean[][] collected;
    static boolean confirmVisible;
    static boolean overlayShown;
    private static boolean actionSent;
    static boolean hintShown;
    static boolean tipShown;
    private static boolean effectOn;
    public static int[] bonusPoints;
    static boolean spending;
    private static short[] scoreTable;
    private static byte[] bitMaskBytes;
    private static short[][] scoreGrid;
    private static int[][] doorTable;
    private static int scoreIndex;
    static int missionGroup;
    static int missionType;
    static int missionStage;
    private static int baseX;
    private static int levelBest;
    private static int colorIndex;
    private static int counter;
    private static int enabledMask;
    static int missionTimer;
    static int elapsedTime;
    private static int spawnTimer;
    private static int hitsLeft;
    private static int dragDistance;
    static byte[][] missionStages;
    private static int delay;
    private static int pauseTimer;
    static boolean objectiveAnnounced;
    private static int cost;
    static int rewardCash;
    static int rewardBonus;
    static int rewardExtra;
    private static Animation timerAnimation;
    static int flashTicks;
    private static Animation missionIcon;
    static int missionValue;
    static int[][] priceTable;
    private static int[][] cachedLayout;
    private static int[] loadingData;
    static boolean[] equipped;
    static int firstGroupLevel;
    static int secondGroupLevel;
    static int thirdGroupLevel;
    static int selectedRow;
    static Widget focusedWidget;
    static int keyRepeat;
    private static int codeShift;

    /**
     * In the trial every slot is paid with credits. In the full version only slots 1 and 3 are,
     * and the rest use the player's money.
     */
    private static void toggleEquipment(int slot, Widget button) {
        int price = Widget.itemCosts[slot];
        boolean creditsAllowed;
        if (!isFullVersion()) {
            creditsAllowed = true;
        } else {
            switch (slot) {
                case 1:
                case 3:
                    creditsAllowed = true;
                    break;
                default:
                    creditsAllowed = false;
                    break;
            }
        }
        boolean useCredits = creditsAllowed;
        if (equipped[slot]) {
            equipped[slot] = false;
            if (useCredits) {
                // Refunds fill the credits up to the cap; the rest goes to the reserve.
                int cap = codeShift;
                int refunded;
                if ((refunded = credits + price) > cap) {
                    credits = cap;
                    reserveCredits = reserveCredits + refunded - cap;
                } else {
                    credits = refunded;
                }
            } else {
                Player.addMoney(price);
            }
            playSound(54, 1);
            button.setFrame(42);
            return;
        }
        // Credits can pay only when the reserve and the credits together cover the price.
        if (useCredits && reserveCredits + credits >= price || !useCredits && Player.canAfford(price)) {
            equipped[slot] = true;
            if (useCredits) {
                // The reserve is spent before the credits.
                if (reserveCredits >= price) {
                    reserveCredits -= price;
                } else {
                    int rest = price - reserveCredits;
                    reserveCredits = 0;
                    credits -= rest;
                }
            } else {
                // spending is true only for the length of the money change, so code reached from
                // addMoney can tell a purchase apart.
                spending = true;
                Player.addMoney(-price);
                spending = false;
            }
            playSound(53, 1);
            button.setFrame(44);
            return;
        }
        // When the player cannot afford the item, the full version opens the purchase state, while
        // the trial only shows a message.
        if (isFullVersion()) {
            payWithCredits = useCredits;
            if (!isPopupShown()) {
                setState(24);
                effectOn = true;
                openDialog(false);
            } else {
                setState(24);
                effectOn = true;
            }
        } else {
            showMessage(373, 887);
        }
        playSound(37, 1);
    }

    /**
     * Each upgrade has 5 levels, 0 to 4, and level 5 means maxed. Group g owns buttons from 2 + g
     * times the group length, so that many leading buttons are marked as bought. The price shown
     * is the entry for the next level.
     */
    private static void refreshUpgradeButtons() {
        for (int i = 0; i < Player.firstUpgradeLevel; i++) {
            shopButtons[i + 2].params[5] = 16;
        }
        for (int i = 0; i < Player.secondUpgradeLevel; i++) {
            shopButtons[i + 2 + buttonGroups[0].length].params[5] = 16;
        }
        for (int i = 0; i < Player.thirdUpgradeLevel; i++) {
            shopButtons[i + 2 + (buttonGroups[0].length << 1)].params[5] = 16;
        }
        for (int i = 0; i < Player.fourthUpgradeLevel; i++) {
            shopButtons[i + 2 + buttonGroups[0].length * 3].params[5] = 16;
        }
        if (Player.firstUpgradeLevel < 5) {
            shopButtons[9].setTextId(2002);
            Widget.setText(2002, GameBase.formatNumber(priceTable[8][Player.firstUpgradeLevel], 0));
        }
        if (Player.thirdUpgradeLevel < 5) {
            shopButtons[9 + (columns << 1)].setTextId(2003);
            Widget.setText(2003, GameBase.formatNumber(priceTable[9][Player.thirdUpgradeLevel], 0));
        }
        if (Player.secondUpgradeLevel < 5) {
            shopButtons[9 + columns].setTextId(2004);
            Widget.setText(2004, GameBase.formatNumber(priceTable[10][Player.secondUpgradeLevel], 0));
        }
        if (Player.fourthUpgradeLevel < 5) {
            shopButtons[9 + columns * 3].setTextId(2005);
            Widget.setText(2005, GameBase.formatNumber(priceTable[11][Player.fourthUpgradeLevel], 0));
        }
        // A maxed upgrade shows text 781 instead of a price and hides its buy button.
        if (Player.firstUpgradeLevel == 5) {
            shopButtons[9].setTextId(781);
            shopButtons[10].setVisible(false);
        }
        if (Player.thirdUpgradeLevel == 5) {
            shopButtons[9 + (columns << 1)].setTextId(781);
            shopButtons[10 + (columns << 1)].setVisible(false);
        }
        if (Player.secondUpgradeLevel == 5) {
            shopButtons[9 + columns].setTextId(781);
            shopButtons[10 + columns].setVisible(false);
        }
        if (Player.fourthUpgradeLevel == 5) {
            shopButtons[9 + columns * 3].setTextId(781);
            shopButtons[10 + columns * 3].setVisible(false);
        }
    }

    // Phase 0 sets the screen up, 1 handles input, 2 paints, 3 saves.
    private static void upgradeScreen(int phase) {
        if (phase == 0) {
            resetLayout();
            setSoftKeys(-1, -1);
            setSoftKey(38, 373, 344);
            openMenu(46);
            prepareLayout(37);
            initButtons();
            for (int i = 0; i < buttonGroups.length; i++) {
                fillButtonGroup(2, buttonGroups[i]);
            }
            layoutButtons();
            refreshUpgradeButtons();
            refreshUpgrades();
            attachScreen(35);
            resetScreen(35);
            refreshWidget(Widget.all[7]);
            bindWidget(Widget.all[2], 35);
            // Coming back from screen 45 without a sent action reopens the overlay right away.
            if (lastScreen == 45 && !actionSent) {
                overlayShown = true;
                setOverlay(true);
                pushScreen(46);
            }
            switch (lastScreen) {
                case 6:
                    setFlags(4096);
                    break;
                case 34:
                    setFlags(2048);
                    break;
                case 35:
                    setFlags(1024);
                    break;
                default:
                    break;
            }
            // Focus starts on the first visible, enabled button.
            for (int i = 0; i < buttonCount; i++) {
                Widget button;
                if ((button = shopButtons[i]).isVisible() && !button.isDisabled()) {
                    choiceIndex = i;
                    button.setFocused(true);
                    button.states[0] = 1;
                    break;
                }
            }
            if (!isFullVersion()) {
                Widget.all[16].setVisible(false);
                Widget.all[14].setVisible(false);
                Widget.all[20].setVisible(false);
                Widget.all[21].setVisible(false);
                Widget.all[23].setEnabled(false);
                Widget.all[24].setEnabled(false);
                Widget.all[25].setEnabled(false);
                Widget.all[19].setFocusable(false);
                Widget.all[18].setFocusable(false);
                Widget.all[3].setEnabled(false);
                Widget.all[13].setFocusable(false);
                Widget.all[1].setVisible(false);
                refreshWidget(Widget.all[23]);
                refreshWidget(Widget.all[24]);
                refreshWidget(Widget.all[25]);
                refreshWidget(Widget.all[3]);
            }
        }
        if (phase == 1) {
            Widget.all[32].setVisible(true);
            Widget.all[33].setVisible(true);
            // The up arrow hides at the top of the scroll, and the down arrow hides at -87 or
            // lower.
            if (scrollOffset2 == 0) {
                Widget.all[32].setVisible(false);
            } else if (scrollOffset2 <= -87) {
                Widget.all[33].setVisible(false);
            }
            if (handleBackKey()) {
                return;
            }
            updateButtons();
            if (!confirmVisible && !overlayShown) {
                updateSelection();
            }
            updateCostLabel(priceTable[3], shopButtons[8 + (columns << 1)], 4, false);
            updateCostLabel(priceTable[4], shopButtons[8 + columns], 5, false);
            updateCostLabel(priceTable[5], shopButtons[8 + columns * 3], 6, false);
            updateCostLabel(priceTable[2], shopButtons[8], 3, false);
            for (int i = 0; i < buttonCount; i++) {
                Widget button;
                if ((button = shopButtons[i]).isVisible() && !button.isDisabled() && button.states[0] == 3 && !confirmVisible) {
                    int group;
                    // The group comes from the button index: group 1 is the first block of
                    // buttons, group 2 the next and so on. Its price text sits at 9 plus (group -
                    // 1) times columns.
                    if ((group = i / buttonGroups[0].length + 1) == 1) {
                        // A button marked 73 does not buy. It shows the price message for that
                        // upgrade instead.
                        if (button.params[5] != 73) {
                            if (Player.firstUpgradeLevel < 5) {
                                if (tryPurchase(priceTable[8][Player.firstUpgradeLevel])) {
                                    Player.firstUpgradeLevel++;
                                    refreshUpgrades();
                                    if (noticePending[1] && !noticeShown[1]) {
                                        noticeShown[1] = true;
                                        cachedLayout = null;
                                    }
                                    if (Player.firstUpgradeLevel < 5) {
                                        shopButtons[9].setTextId(2002);
                                        Widget.setText(2002, GameBase.formatNumber(priceTable[8][Player.firstUpgradeLevel], 0));
                                    }
                                    // Progress is saved right after each level bought, before the
                                    // buttons are refreshed.
                                    saveProgress();
                                    refreshUpgradeButtons();
                                } else {
                                    button.setFocused(true);
                                    button.states[0] = 1;
                                }
                            }
                        } else if (Player.firstUpgradeLevel < 5) {
                            updateCostLabel(priceTable[2], shopButtons[8], 3, true);
                            Widget.setText(2001, getPriceText());
                            showMessage(797, 2001);
                            playSound(37, 1);
                            button.setFocused(true);
                            button.states[0] = 1;
                        }
                    }
                    if (group == 3) {
                        if (button.params[5] != 73) {
                            if (Player.thirdUpgradeLevel < 5) {
                                if (tryPurchase(priceTable[9][Player.thirdUpgradeLevel])) {
                                    Player.thirdUpgradeLevel++;
                                    refreshUpgrades();
                                    if (Player.thirdUpgradeLevel < 5) {
                                        shopButtons[9 + (columns << 1)].setTextId(2003);
                                        Widget.setText(2003, GameBase.formatNumber(priceTable[9][Player.thirdUpgradeLevel], 0));
                                    }
                                    saveProgress();
                                    refreshUpgradeButtons();
                                } else {
                                    button.setFocused(true);
                                    button.states[0] = 1;
                                }
                            }
                        } else if (Player.thirdUpgradeLevel < 5) {
                            updateCostLabel(priceTable[3], shopButtons[8 + (columns << 1)], 4, true);
                            Widget.setText(2001, getPriceText());
                            showMessage(797, 2001);
                            playSound(37, 1);
                            button.setFocused(true);
                            button.states[0] = 1;
                        }
                    }
                    if (group == 2) {
                        if (button.params[5] != 73) {
                            if (Player.secondUpgradeLevel < 5) {
                                if (tryPurchase(priceTable[10][Player.secondUpgradeLevel])) {
                                    Player.secondUpgradeLevel++;
                                    refreshUpgrades();
                                    if (Player.secondUpgradeLevel < 5) {
                                        shopButtons[9 + columns].setTextId(2004);
                                        Widget.setText(2004, GameBase.formatNumber(priceTable[10][Player.secondUpgradeLevel], 0));
                                    }
                                    saveProgress();
                                    refreshUpgradeButtons();
                                } else {
                                    button.setFocused(true);
                                    button.states[0] = 1;
                                }
                            }
                        } else if (Player.secondUpgradeLevel < 5) {
                            updateCostLabel(priceTable[4], shopButtons[8 + columns], 5, true);
                            Widget.setText(2001, getPriceText());
                            showMessage(797, 2001);
                            playSound(37, 1);
                            button.setFocused(true);
                            button.states[0] = 1;
                        }
                    }
                    if (group == 4) {
                        if (button.params[5] != 73) {
                            if (Player.fourthUpgradeLevel < 5) {
                                if (tryPurchase(priceTable[11][Player.fourthUpgradeLevel])) {
                                    Player.fourthUpgradeLevel++;
                                    refreshUpgrades();
                                    if (Player.fourthUpgradeLevel < 5) {
                                        shopButtons[9 + columns * 3].setTextId(2005);
                                        Widget.setText(2005, Integer.toString(priceTable[11][Player.fourthUpgradeLevel]));
                                    }
                                    saveProgress();
                                    refreshUpgradeButtons();
                                } else {
                                    button.setFocused(true);
                                    button.states[0] = 1;
                                }
                            }
                        } else if (Player.fourthUpgradeLevel < 5) {
                            updateCostLabel(priceTable[5], shopButtons[8 + columns * 3], 6, true);
                            Widget.setText(2001, getPriceText());
                            showMessage(797, 2001);
                            playSound(37, 1);
                            button.setFocused(true);
                            button.states[0] = 1;
                        }
                    }
                }
            }
            int action = -1;
            if (isKeyPressed(32768)) {
                action = 3;
            } else if (isKeyPressed(8256)) {
                action = 6;
            } else if (isKeyPressed(262144) && isFullVersion()) {
                action = 23;
            } else if (isKeyPressed(1) && isFullVersion()) {
                action = 24;
            } else if (isKeyPressed(524288) && isFullVersion()) {
                action = 25;
            }
            if (isKeyPressed(65536) && !confirmVisible && !overlayShown) {
                showHelp();
            }
            // Actions are ignored while the confirm box or the overlay is open.
            if (action != -1 && !confirmVisible && !overlayShown) {
                if (23 == action) {
                    playSound(38, 1);
                    overlayShown = true;
                    setOverlay(true);
                    pushScreen(46);
                }
                if (2 == action) {
                    showHelp();
                }
                if (3 == action) {
                    payWithCredits = false;
                    if (isFullVersion()) {
                        setState(24);
                        playSound(39, 1);
                    }
                    clearFlag = true;
                }
                if (6 == action) {
                    playSound(39, 1);
                    setState(37);
                }
                if (24 == action || 25 == action) {
                    playSound(38, 1);
                    payWithCredits = 24 == action;
                    if (isFullVersion()) {
                        setState(24);
                    }
                    if (!payWithCredits) {
                        clearFlag = true;
                    }
                }
            }
            // While the confirm box is open, only its two keys count. One cancels back to screen
            // 35, and the other confirms payment with credits.
            if (confirmVisible) {
                if (isKeyPressed(65536)) {
                    action = 2;
                } else if (isKeyPressed(32768)) {
                    action = 1;
                }
                if (action == 2) {
                    playSound(37, 1);
                    confirmVisible = false;
                    setState(39);
                    returnToScreen(35);
                }
                if (action > -1 && action == 1) {
                    playSound(38, 1);
                    confirmVisible = false;
                    payWithCredits = true;
                    if (isFullVersion()) {
                        setState(24);
                    }
                }
            }
            handleScreenInput(35);
        }
        if (phase == 2) {
            drawBackground();
            drawButtons();
            if (confirmVisible) {
                drawConfirmDialog();
            }
            if (overlayShown) {
                drawOverlayPanel();
            }
            drawForeground();
        }
        if (phase == 3) {
            saveProgress();
        }
    }

    /**
     * Expert mode moves the lookup by 3. In expert mode, a first-group level of 1 reads
     * scoreTable[4].
     */
    static int getModeValue() {
        int index = 0;
        if (isExpertMode()) {
            index = 3;
        }
        switch (missionGroup) {
            case 0:
                index += firstGroupLevel;
                break;
            case 1:
                index += secondGroupLevel;
                break;
            case 2:
                index += thirdGroupLevel;
                break;
            default:
                break;
        }
        return scoreTable[index];
    }

    /**
     * The rows are written end to end in row order with no length markers. Reading them back needs
     * the same row lengths. A failed save is ignored without notice.
     */
    private static void saveGrid() {
        byte[] save = new byte[gridLength()];
        int index = 0;
        for (int i = 0; i < missionStages.length; i++) {
            int length = missionStages[i].length;
            System.arraycopy(missionStages[i], 0, save, index, length);
            index += length;
        }
        String name = "MISSION";
        try {
            GameBase.saveRecord(name, save);
        } catch (Exception e) {
        }
    }

    private static int gridLength() {
        int len = 0;
        for (int i = 0; i < missionStages.length; i++) {
            len += missionStages[i].length;
        }
        return len;
    }

    private static void loadCell(int block, int cell) {
        missionGroup = block;
        missionType = cell;
        // For cell 7 or -1 nothing is loaded, so baseX and the reward fields keep their earlier
        // values.
        if (cell != 7 && missionType != -1) {
            byte idx;
            // A stored stage at or past the maximum, meaning every stage is done, replays stage 0.
            if ((idx = missionStages[block][cell]) >= maxStateFor(cell)) {
                idx = 0;
            }
            short[] data = cellData(block, cell, idx);
            missionStage = idx;
            baseX = data[0];
            levelBest = data[1];
            colorIndex = data[2];
            formatCell(baseX, levelBest, colorIndex);
            cost = cellValueOrZero(block, cell, 5);
            rewardCash = cellValueOrZero(block, cell, 6);
            rewardBonus = cellValueOrZero(block, cell, 7);
            rewardExtra = cellValueOrZero(block, cell, 8);
        }
    }

    /**
     * Cell 4 has 3 stages and every other cell has 5. This also bounds the offset into each block
     * of 29 rows.
     */
    private static int maxStateFor(int x) {
        return x == 4 ? 3 : 5;
    }

    private static short[] cellData(int a, int b, int c) {
        return scoreGrid[(a * 29) + bitMaskBytes[b] + c];
    }

    /**
     * Returns -1 once all stages of the cell are done. Callers treat -1 as "no value".
     */
    private static int cellValue(int a, int b, int c) {
        byte idx;
        if ((idx = missionStages[a][b]) >= maxStateFor(b)) {
            return -1;
        }
        return cellData(a, b, idx)[c];
    }

    /**
     * Returns an empty string for no cell or cell 7, and null once every stage is done, so callers
     * must tell these two apart.
     */
    static String cellText(int a, int b) {
        if (b < 0 || b == 7) {
            return "";
        }
        byte idx;
        if ((idx = missionStages[a][b]) >= maxStateFor(b)) {
            return null;
        }
        short[] data = cellData(a, b, idx);
        return formatCell(data[0], data[1], data[2]);
    }

    private static String formatCell(int a, int b, int c) {
        return formatArgs(getText(a), new String[]{GameBase.formatNumber(b, 0), GameBase.formatNumber(c, 0)});
    }

    /**
     * A real table value of -1 is also reported as 0 here.
     */
    private static int cellValueOrZero(int a, int b, int c) {
        int value = cellValue(a, b, c);
        return value == -1 ? 0 : value;
    }

    static void countKill(Actor actor) {
        if (!isLoading() && !isMissionFailed()) {
            // Each destroyed actor is counted once; flag 32 marks it as counted.
            if (actor.isDestroyed() && !actor.hasFlag(32)) {
                actor.setFlag(32);
                counter++;
                // Each bit of progress sets pauseTimer back to 400.
                pauseTimer = 400;
                if (counter >= levelBest) {
                    markObjectiveMet();
                }
            }
        }
    }

    static void notifyMissionEvent() {
        playEffect(61, 1);
        if (!isLoading() && !isMissionFailed()) {
            return;
        }
    }

    static void addMissionProgress(int amount, int kind) {
        if (!isLoading() && !isMissionFailed()) {
            // Only mission type 2 counts progress, and only for kind 8.
            if (missionType == 2 && kind == 8) {
                dragDistance += amount;
                pauseTimer = 400;
                if (dragDistance >= levelBest) {
                    markObjectiveMet();
                }
            }
        }
    }

    private static void updateMission() {
        if (isLoading()) {
            return;
        }
        // missionTimer starts at -1 in startMission, so the countdown stays idle until it is set
        // to zero or more. It also pauses while the player is busy or in state 8.
        if (isAt(5) && (!Player.isBusy() && !Player.hasState(8)) && missionTimer >= 0) {
            timerAnimation.update(frameTime);
            // The timer keeps its flash animation for 10 updates after a lost life, then goes back
            // to animation 3.
            if (flashTicks > 0 && --flashTicks == 0) {
                timerAnimation.playAnimation(3, -1);
            }
            // When the timer is frozen, only the life timer stops. elapsedTime still counts.
            if (!Options.timerFrozen) {
                missionTimer += frameTime;
            }
            elapsedTime += frameTime;
            // Subtracting rather than resetting keeps the overshoot. With a limit of 3000 and a
            // timer of 3040, the next period starts at 40.
            if (missionTimer > spawnTimer) {
                missionTimer -= spawnTimer;
                flashTicks = 10;
                Player.avatar.changeLives(-1);
                playSound(51, 1);
            } else if (spawnTimer - missionTimer < 1000 && timerAnimation.getAnimation() != 2) {
                timerAnimation.setAnimation(2, -1);
            }
        }
        if (isMissionFailed()) {
            endMission();
            return;
        }
        if (isObjectiveMet()) {
            if (hasFlags(16384)) {
                setPaused(true);
                removeFlags(16384);
                playSound(7, 1);
            }
            // The first update after success only announces it and blocks input. The mission is
            // ended on a later update, once no dialog is open.
            if (!objectiveAnnounced) {
                setPhase(15);
                setCountdown(30);
                objectiveAnnounced = true;
                Widget.acceptInput = false;
                Player.avatar.addFlag(32);
                return;
            }
            if (stageStep == 1 && Player.avatar.isFinished()) {
                stageStep++;
            }
            if (objectiveAnnounced && !dialogOpen) {
                endMission();
                if (isAt(4)) {
                    // Only the first uncollected entry of the current campaign is marked, so each
                    // successful mission of this type marks exactly one.
                    for (int i = 0; i < collected[campaignIndex].length; i++) {
                        if (!collected[campaignIndex][i]) {
                            collected[campaignIndex][i] = true;
                            break;
                        }
                    }
                }
                advanceMissionStage();
            }
        }
    }

    /**
     * The mission data counts as unavailable until the stages are loaded, a mission state has been
     * set and no loading data is pending. Most mission queries return early while it is
     * unavailable.
     */
    static boolean isLoading() {
        if (missionStages != null && scoreIndex != 0 && loadingData == null) {
            return false;
        }
        return true;
    }

    /**
     * scoreIndex holds the mission state: 0 means no objective, 1 active, 2 failed and 3 objective
     * met.
     */
    private static boolean isMissionFailed() {
        return scoreIndex == 2;
    }

    static void markObjectiveMet() {
        // Only an active mission can become met, so a failed or idle mission never turns into a
        // success.
        if (scoreIndex == 1) {
            scoreIndex = 3;
        }
    }

    private static void advanceMissionStage() {
        // The saved stage only ever rises. Replaying an earlier stage does not lower the progress.
        if (missionStages[missionGroup][missionType] <= missionStage) {
            missionStages[missionGroup][missionType] = (byte) (missionStage + 1);
        }
        saveGrid();
    }

    private static boolean isObjectiveMet() {
        return scoreIndex == 3;
    }

    private static void startMission() {
        objectiveAnnounced = false;
        // Cell 7 and cells without data have no objective. scoreIndex 0 keeps the kill and
        // progress counters from acting.
        if (missionType == 7) {
            baseX = -1;
            scoreIndex = 0;
            return;
        }
        if (baseX == -1) {
            scoreIndex = 0;
            return;
        }
        scoreIndex = 1;
        counter = 0;
        dragDistance = 0;
        delay = 0;
        missionTimer = -1;
        elapsedTime = 0;
        flashTicks = 0;
        hitsLeft = 0;
        enabledMask = 0;
        // The timed mission returns early, so the enabledMask switch below never applies to it.
        if (missionType == 5) {
            if (timerAnimation == null) {
                (timerAnimation = new Animation()).setSpriteSet(spriteSets[12]);
            }
            timerAnimation.playAnimation(3, -1);
            // The table value is doubled. A stored 1500 gives a 3000 ms limit per life.
            spawnTimer = (spawnTimer = cellValue(missionGroup, missionType, 11)) << 1;
            return;
        }
        if (missionType == 0) {
            // Only certain kinds enable parts through the mask. Every other kind keeps the mask at
            // 0.
            switch (cellValue(missionGroup, missionType, 9)) {
                case 8:
                    enabledMask = 385;
                    return;
                case 21:
                    enabledMask = 32;
                    return;
                case 24:
                    enabledMask = 8;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Swaps the positions of the two widgets. The slot arguments do not take part.
     */
    private static void swapPositions(Widget first, Widget second, int fromSlot, int toSlot) {
        int firstX = first.x;
        int firstY = first.y;
        first.x = second.x;
        first.y = second.y;
        second.x = firstX;
        second.y = firstY;
        second.x = second.x;
        second.y = second.y;
        first.x = first.x;
        first.y = first.y;
    }

    public static int getTargetTextId() {
        return levelBest + 110;
    }

    private static void drawMissionIcon(int x, int y) {
        int kind;
        // A cell with no value, because it is finished, falls back to icon 9.
        if ((kind = cellValue(missionGroup, missionType, 9)) == -1) {
            kind = 9;
        }
        int animation = 0;
        SpriteSet set = null;
        int flip = 0;
        if (kind == 8) {
            set = spriteSets[7];
            animation = 36;
            flip = 1;
        } else if (kind == 21) {
            set = spriteSets[7];
            animation = 37;
        } else if (kind == 24) {
            set = spriteSets[7];
            animation = 35;
        } else if (kind == 33) {
            set = spriteSets[7];
            animation = 38;
            flip = 0;
        } else {
            missionIcon.setAnimation(kind, -1);
        }
        // The sprite set is only switched while the objective is not yet met.
        if (set != null && scoreIndex != 3) {
            missionIcon.setSpriteSet(set);
            missionIcon.setAnimation(animation, -1);
            missionIcon.getSprite().setFlip(flip);
        }
        if (missionType == 6) {
            missionIcon.setPosition(x - 10, y + 4);
        } else if (missionType == 0) {
            if (missionIcon.getFrameIndex() > 0 && missionIcon.getFrameIndex() < 100) {
                y += 8;
            }
            missionIcon.setPosition(x - 10, y + 8);
        } else {
            missionIcon.setPosition(x, y + 8);
        }
        missionIcon.draw();
    }

    static int getMissionValue() {
        return missionValue;
    }

    private static boolean isSlotUnlocked(int slot) {
        // Slots use bits 16 to 18 of the lock mask. slot % 3 maps slot 3 back onto bit 16, and a
        // clear bit means unlocked.
        return (Menu.lockMask & 65536 << slot % 3) == 0;
    }

    static boolean noModeAvailable() {
        if (isModeAvailable(0) && isSlotUnlocked(0) || !bonusModes && isModeAvailable(1) && isSlotUnlocked(1) || bonusModes && isModeAvailable(2) && isSlotUnlocked(2)) {
            return false;
        }
        return true;
    }

    /**
     * Mode 4 becomes 3 only while slot 0 is usable. Otherwise it falls through to the same
     * fallback as mode 0: slot 0 first, then slot 1 without bonus modes, else -1.
     */
    static int resolveMode(int mode) {
        switch (mode) {
            case 0:
                break;
            case 1:
            case 3:
                return -1;
            case 2:
                if (bonusModes) {
                    if (isSlotUnlocked(2) && isModeAvailable(2)) {
                        return 2;
                    }
                    return -1;
                }
                return -1;
            case 4:
                if (isSlotUnlocked(0) && isModeAvailable(0)) {
                    return 3;
                }
                break;
            default:
                return -1;
        }
        if (isSlotUnlocked(0) && isModeAvailable(0)) {
            return 0;
        }
        if (!bonusModes) {
            if (isSlotUnlocked(1) && isModeAvailable(1)) {
                return 1;
            }
            return -1;
        }
        return -1;
    }

    static boolean applyHitBoxes() {
        if (isLoading()) {
            return false;
        }
        int tile = missionGroup;
        int cell = missionType;
        byte state = missionStages[tile][cell];
        int[] hitBoxes;
        // Rows of doorTable and scoreGrid are grouped in blocks of 29 per mission group. Inside a
        // block, the bitMaskBytes entry for the cell picks the start and the saved stage is added
        // to it, so both tables must keep this same layout.
        if ((hitBoxes = isLoading() ? doorTable[0] : doorTable[(tile * 29) + bitMaskBytes[cell] + state]) != null && hitBoxes.length >= 2) {
            int length;
            int[] firstRows = new int[length = hitBoxes.length >> 1];
            int[] merged = new int[length];
            int firstSelectableRow = 0;
            int shiftBack = 0;
            Menu.clear();
            for (int i = 0; i < hitBoxes.length; i++) {
                // If any entry has bits above the low 16 set, the whole table is read in the
                // packed format. One such entry switches every pair.
                if ((hitBoxes[i] & ~0xffff) != 0) {
                    shiftBack = 1;
                    break;
                }
            }
            if (shiftBack != 0) {
                // Entries carry a second row in the high bits and attributes in 0xff00.
                int[] secondRows = new int[length];
                int row = 0;
                for (int i = 0; i < hitBoxes.length; i += 2) {
                    // In the packed format the high half of the first word of each pair is a
                    // second row. Bits 0xff00 hold attributes, and only the low byte takes part in
                    // the random range.
                    secondRows[row] = hitBoxes[i] >> 16;
                    do {
                        // The value is drawn again until it differs from the previous row. A range
                        // of a single value is exempt, since that could never produce a different
                        // value and the loop would not end.
                        firstRows[row] = GameBase.randomRange(hitBoxes[i] & 0xff, (hitBoxes[i + 1] & 0xff) + 1);
                    } while (row > 0 && firstRows[row] == firstRows[row - 1] && (hitBoxes[i] & 0xff) != (hitBoxes[i + 1] & 0xff));
                    merged[row] = hitBoxes[i] & 0xff00 | firstRows[row];
                    // A first selectable row of 0 also means "not found yet", so row 0 can never
                    // be recorded here. Once set, later rows are numbered relative to it.
                    if (firstSelectableRow == 0 && (hitBoxes[i] & 0x800) != 0) {
                        firstSelectableRow = row;
                    }
                    Menu.addItem(firstRows[row], row - firstSelectableRow, secondRows[row], hitBoxes[i] & 0xff00);
                    row++;
                    // Menu items get the raw packed word, so the attribute and second-row bits
                    // travel with the value.
                    Menu.setItemValue(hitBoxes[i], i / 2);
                }
            } else {
                int row = 0;
                for (int i = 0; i < hitBoxes.length; i += 2) {
                    int lastFirstRow = GameBase.randomRange(hitBoxes[i], hitBoxes[i + 1] + 1);
                    // Avoid repeating the previous pick when the range allows it.
                    if (row > 0 && firstRows[row - 1] == lastFirstRow && hitBoxes[i] != hitBoxes[i + 1]) {
                        lastFirstRow++;
                        if (lastFirstRow > hitBoxes[i + 1]) {
                            lastFirstRow = hitBoxes[i];
                        }
                    }
                    // firstRows keeps only the low byte for the menu row. merged and the item
                    // value keep the full drawn number.
                    firstRows[row] = lastFirstRow & 0xff;
                    merged[row] = lastFirstRow;
                    Menu.addItem(firstRows[row], row, 0, merged[row]);
                    row++;
                    Menu.setItemValue(lastFirstRow, i / 2);
                }
            }
            return true;
        }
        return false;
    }

    static boolean isSelectionMode() {
        return !isLoading() && missionType == 2;
    }

    static boolean isAt(int cell) {
        if (isLoading()) {
            return false;
        }
        return missionType == cell;
    }
}
