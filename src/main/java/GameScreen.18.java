public final class GameScreen
extends GameBase {
    private static boolean frameReady;
    public static int gridW;
    static boolean paused = false;
    public static int[][] tileMap;
    private static boolean dirtyFlag;
    static Menu activeMenu = null;
    public static int[] scores;
    private static int[] animFrames;
    private static int[] endFrames;
    private static int[] cellCosts;
    private static int[] idsK;
    private static int[] hitBoxes;
    private static int[] damageTable;
    private static int[] attackPower;
    private static int[] defenseTable;
    private static int[] idsP;
    private static int[] idsQ;
    private static int[] codeKeys;
    private static int[] idsS;
    private static int[] codeSlots;
    static ArrayPool[] sprites2;
    static Entity canvas;
    static boolean active2;
    private static boolean[] boughtFlags;
    private static boolean[] flagsB;
    private static int checkpointCount;
    private static int attemptsUsed;
    static int activeCount3;
    static boolean flagY;
    static boolean flagZ;
    public static boolean gameOver;
    public static int hudScale;
    public static int frameDelta;
    public static int cameraZoom;
    public static int hudMode;
    private static boolean autoSave;
    public static int itemCap;
    static String textOne;
    static String cashKey;
    private static int coins2;
    private static int modeId;
    public static ArrayPool[] sprites;
    public static Sprite[] items;
    static int buyIndex;
    static int scrollOffset;
    static int activeParty;
    static boolean adFlag;
    static boolean effectsOn;
    static boolean flagD;
    private static boolean audioMuted;
    static boolean hasPending;
    static int animPhase;
    public static int[] bonusPoints;
    static int raceMode;
    private static int levelBest;
    private static int counter;
    static int stageId;
    private static int hitsLeft;
    private static int dragDistance;
    static int stageCount;
    private static int phaseCount;
    private static int reloadCount;
    private static boolean bgmFlag;
    private static int scriptStep;
    private static int[][] cachedCosts;
    private static int[] currentStep;
    private static int actionStep;
    private static Entity[] carSprites;
    private static Entity[] pickItems;
    private static int frameCounter2;
    private static Sprite pickA;
    private static Sprite banner;
    private static Entity hudSprite;
    private static int[][] beatTable;
    private static int[][] nodeTable;
    private static int[][] edgeTable;
    private static int[][] linkTable;
    public static short[][] animFramesA;
    public static short[][] animFramesD;
    private static int[][] bgRects;
    private static int[][] fgRects;
    private static byte[] achievementFlags;
    static int activeSlot;
    private static int codeCount;
    static int bonusCount;
    static int beCount;
    static int bonusPhase;
    static int bgCount;
    private static int codeE;
    private static int codeF;
    static int biCount;
    static Sprite activeSprite;
    static int codeMax;
    static int codeMin;
    static int codeLimit;
    private static int[][] codeGridA;
    static int[][] codeGridB;
    private static int[][] codeGridD;
    private static int activeCount2;
    static short[] battleOrder;
    static short[] cellOffsets;

    /**
     * Chooses the first unfinished script (the highest eligible slot when several qualify after
     * slot 0) and loads its current step into currentStep, or clears currentStep when the step's
     * state does not match gridW.
     */
    private static void pickNextScript() {
        if (cachedCosts == null) {
            // reloadCount stays -1 when no slot qualifies, so advanceScript must not run without a
            // loaded table.
            reloadCount = -1;
            for (int i = 0; i < 6; ++i) {
                if (i == 0) {
                    // Slot 0 is the only one that stops the scan with break; slots 2 to 5 keep
                    // scanning, so a later eligible slot overwrites cachedCosts and reloadCount
                    // and the highest-indexed eligible script wins.
                    if (flagsB[i] && flagD && !boughtFlags[i]) {
                        cachedCosts = beatTable;
                        scriptStep = 0;
                        reloadCount = 0;
                        break;
                    }
                } else if (i == 1) {
                    if (flagsB[i] && !boughtFlags[i]) {
                        // With pending items outstanding, slot 1 is marked done instead of being
                        // played, so it is never offered again.
                        if (Controller.pendingCount > 0) {
                            boughtFlags[i] = true;
                        } else {
                            cachedCosts = nodeTable;
                            scriptStep = 0;
                            reloadCount = 1;
                        }
                    }
                } else if (i == 2) {
                    if (flagsB[i] && flagD && !boughtFlags[i]) {
                        cachedCosts = edgeTable;
                        scriptStep = 0;
                        attemptsUsed = 0;
                        reloadCount = 2;
                    }
                } else if (i == 3) {
                    if (flagsB[i] && !boughtFlags[i]) {
                        cachedCosts = linkTable;
                        scriptStep = 0;
                        reloadCount = 3;
                    }
                } else if (!GameScreen.isIapEnabled() && i == 4) {
                    if (flagsB[i] && !boughtFlags[i]) {
                        cachedCosts = fgRects;
                        scriptStep = 0;
                        reloadCount = 4;
                        flagsB[5] = true;
                        boughtFlags[5] = true;
                    }
                } else if (i == 4) {
                    if (flagsB[i] && !boughtFlags[i]) {
                        cachedCosts = bgRects;
                        scriptStep = 0;
                        reloadCount = 4;
                    }
                } else if (i == 5 && boughtFlags[4] && !flagsB[i]) {
                    flagsB[i] = true;
                    cachedCosts = fgRects;
                    scriptStep = 0;
                    reloadCount = 5;
                }
            }
        }
        if (cachedCosts == null) {
            return;
        }
        // A step only starts while autoSave is on; with autoSave off currentStep always ends as
        // null even though cachedCosts stays loaded.
        if (autoSave && scriptStep >= 0 && scriptStep < cachedCosts.length) {
            // Column 0 of each step row is the state that gridW must equal for the step to be
            // shown.
            boolean matches = gridW == cachedCosts[scriptStep][0];
            // 10000 matches every state except the listed ones
            if (cachedCosts[scriptStep][0] == 10000) {
                matches = gridW != 4 && gridW != 14 && gridW != 43 && gridW != 1 && gridW != 47 && gridW != 2;
            }
            if (!matches) {
                currentStep = null;
                return;
            }
            currentStep = cachedCosts[scriptStep];
            actionStep = 0;
            return;
        }
        currentStep = null;
    }

    /**
     * Moves to the next step of the loaded script; after the last step it marks the script's slot
     * as bought, saves, and immediately picks the next script.
     */
    private static void advanceScript() {
        currentStep = null;
        // Requires cachedCosts to be non-null and reloadCount to be a valid slot, otherwise this
        // throws.
        if (++scriptStep >= cachedCosts.length) {
            boughtFlags[reloadCount] = true;
            int done = 0;
            // Counts only the leading run of finished slots, so a gap stops the count; done equals
            // the length only when every slot is finished.
            for (int i = 0; i < boughtFlags.length && boughtFlags[i]; ++i) {
                ++done;
            }
            if (boughtFlags[3]) {
                bgmFlag = false;
            }
            if (done == boughtFlags.length) {
                audioMuted = false;
                autoSave = false;
            }
            // Progress is saved before cachedCosts is cleared, so a restart resumes after the
            // finished script.
            saveHeader();
            cachedCosts = null;
            reloadCount = -1;
            pickNextScript();
            return;
        }
        currentStep = cachedCosts[scriptStep];
        actionStep = 0;
    }

    /**
     * Runs one phase of this state: 0 sets up the result screen, 1 handles taps, 2 draws, 3 tears
     * down.
     */
    private void updateState(int n) {
        if (n == 0) {
            if (GameScreen.isMode7()) {
                GameBase.log("FREEE TRACK ENDLESSS");
                Menu.reset();
            }
            // Bit 15 is cleared before the reward is added, so the reward is credited once per
            // entry into phase 0.
            removeFlags(1 << 15);
            GameScreen.refreshScore(true);
            if (GameScreen.isMode7()) {
                coins2 += Controller.endlessReward();
            } else {
                coins2 += Controller.raceReward();
            }
            saveHeader();
            hudSprite = new Entity(sprites[17], 120, 160);
            hudSprite.setAnimation(67, 1);
            frameCounter2 = 0;
            // Flag bit 0 selects the failure layout, which uses pickItems and banner; otherwise
            // the success layout uses carSprites and pickA.
            if (hasFlags(1)) {
                banner = Sprite.createBanner(102);
                banner.params[4] = 0;
                banner.params[6] = 4;
                banner.params[10] = 1;
                banner.params[11] = 3;
                banner.params[7] = (short)GameBase.getFontId();
                if (!hasFlags(1 << 18)) {
                    String string;
                    block: {
                        int textId;
                        int diff;
                        switch (raceMode) {
                            case 0: {
                                textId = 953;
                                // diff is the shortfall shown to the player, for example levelBest
                                // 10 minus counter 7 gives "3".
                                diff = levelBest - counter;
                                break;
                            }
                            case 2: {
                                textId = 954;
                                diff = levelBest - dragDistance;
                                break;
                            }
                            case 6: {
                                textId = 955;
                                diff = levelBest - hitsLeft;
                                break;
                            }
                            default: {
                                string = stringFromId(102);
                                break block;
                            }
                        }
                        String text = stringFromId(textId);
                        // With diff 1, "LAP(S)" becomes "LAP"; with any other value, including 0
                        // or negative, it becomes "LAPS".
                        int indexOf = text.indexOf("(S)");
                        // drop the plural marker for one, spell it out otherwise
                        if (indexOf != -1) {
                            if (diff == 1) {
                                text = new StringBuffer().append(text.substring(0, indexOf))
                                        .append(text.substring(indexOf + "(S)".length())).toString();
                            } else {
                                text = new StringBuffer().append(text.substring(0, indexOf)).append("S")
                                        .append(text.substring(indexOf + "(S)".length())).toString();
                            }
                        }
                        string = formatArgs(text, new String[]{GameBase.formatNumber(diff, 0)});
                    }
                    Sprite.setString(2063, string);
                    banner.setTextId(2063);
                }
                int n2 = 0;
                // The loop is bounded by carSprites.length but fills pickItems, so pickItems must
                // be at least as long as carSprites.
                while (n2 < carSprites.length) {
                    pickItems[n2] = new Entity(sprites2[6], 0, 0);
                    if (n2 <= 2) {
                        // Items 0 to 2 use animations 6 to 8 and later items use n2 + 2, so item 3
                        // gets animation 5.
                        pickItems[n2].setAnimation(n2 + 6, 1);
                    } else {
                        pickItems[n2].setAnimation(n2 + 2, 1);
                    }
                    ++n2;
                }
            } else {
                ++activeSlot;
                // codeCount keeps the highest activeSlot ever reached.
                if (codeCount < activeSlot) {
                    codeCount = activeSlot;
                }
                int n3 = GameScreen.findIndex(biCount, battleOrder);
                // Writing 4 into the value slot marks this lane's route as finished;
                // isLaneFinished tests for the same 4.
                battleOrder[n3 + 1] = (short)4;
                GameScreen.lockButton(activeSprite);
                if (!GameScreen.isMode7()) {
                    GameScreen.unlockNext(1);
                }
                saveHeader();
                pickA = Sprite.createMarker(478);
                pickA.params[4] = 0;
                pickA.params[6] = 4;
                pickA.params[9] = 1;
                for (int i = 0; i < carSprites.length; ++i) {
                    carSprites[i] = new Entity(sprites2[6], 0, 0);
                    carSprites[i].setAnimation(i, 1);
                }
            }
            GameScreen.setScreenMode(-1, -1);
            GameBase.clearKeys();
        }
        if (n == 1) {
            if (hasFlags(1)) {
                // pickItems[2] acts as the retry button here.
                if (pickItems[2].isTapped()) {
                    if (flagsB[2]) {
                        ++attemptsUsed;
                        if (attemptsUsed >= 3) {
                            flagsB[3] = true;
                        }
                    }
                    modeId = 35;
                    setState(49);
                }
            } else if (carSprites[1].isTapped()) {
                // Each retry from the success screen raises checkpointCount, which unlocks
                // tutorial slots at 1, 2, 4 and 9 retries.
                ++checkpointCount;
                flagsB[0] = true;
                if (checkpointCount >= 2) {
                    flagsB[1] = true;
                }
                if (checkpointCount >= 9) {
                    flagsB[2] = true;
                }
                // After slot 2 is unlocked, three more retries unlock slot 3.
                if (flagsB[2]) {
                    ++attemptsUsed;
                    if (attemptsUsed >= 3) {
                        flagsB[3] = true;
                    }
                }
                if (checkpointCount >= 4) {
                    flagsB[4] = true;
                }
                modeId = 34;
                setState(49);
            }
            // frameCounter2 saturates at 20, so it counts the first 20 frames only.
            if (frameCounter2 < 20) {
                ++frameCounter2;
            }
        }
        if (n == 2) {
            int n4;
            renderFrame();
            // Nothing but the frame and sprites is drawn until phaseCount reaches 7000.
            if (phaseCount >= 7000) {
                drawBackground();
                if (hudSprite != null) {
                    hudSprite.draw();
                    hudSprite.update(frameDelta);
                }
                if (hasFlags(1)) {
                    for (n4 = 0; n4 < pickItems.length; ++n4) {
                        pickItems[n4].update(frameDelta);
                        if (n4 != 3) {
                            pickItems[n4].draw();
                            continue;
                        }
                        // Item 3 is not drawn itself; it is only a touch zone, and a touch while
                        // bit 14 is set fires key 6 once, because the bit is then cleared.
                        if (hasFlags(1 << 14) && pickItems[n4].hitZone.find(pickItems[n4].getTouchArea(), 0, null) != null) {
                            GameScreen.setAllKeys(true);
                            GameScreen.removeFlags(1 << 14);
                            GameScreen.sendKeyIfReady(6, 1);
                        }
                        banner.setPosition(40, GameBase.getScreenHeight() >> 1);
                        if (banner.alpha == 0) continue;
                        banner.drawAt(GameBase.graphics, -40, -30);
                    }
                } else {
                    for (int i = 0; i < carSprites.length; ++i) {
                        carSprites[i].update(frameDelta);
                        if (i != 3) {
                            carSprites[i].draw();
                            continue;
                        }
                        // The marker follows the anchor point of car 3's current animation frame.
                        pickA.setPosition(carSprites[i].getAnimation().pointX(carSprites[i].getAnimIndex(), carSprites[i].getFrameIndex()), carSprites[i].getAnimation().pointY(carSprites[i].getAnimIndex(), carSprites[i].getFrameIndex()));
                        if (pickA.alpha == 0) continue;
                        pickA.drawCentered(GameBase.graphics, -80, 37);
                    }
                }
            }
            refreshSprites();
        }
        if (n == 3) {
            hudSprite = null;
            resetState2();
        }
    }

    /**
     * The second argument is ignored; every entry is set to false.
     */
    private static void clearFlags(boolean[] flags, boolean unused) {
        for (int i = 0; i < flags.length; ++i) {
            flags[i] = false;
        }
    }

    /**
     * Sets bit 2 of slot n and clears it in the other four of slots 0 to 4; an n outside 0 to 4
     * clears the bit in all of them.
     */
    private static void highlightSlot(int n) {
        for (int i = 0; i < 5; ++i) {
            if (i == n) {
                achievementFlags[i] = (byte)(achievementFlags[i] | 4);
                continue;
            }
            achievementFlags[i] = (byte)(achievementFlags[i] & 0xFFFFFFFB);
        }
    }

    /**
     * Flags are tested in order 2048, 1024, 4096, so a higher-priority flag hides the others.
     */
    private static void chooseNextScreen() {
        playEffect(37, 1);
        if (hasFlags(2048)) {
            setState(34);
        } else if (hasFlags(1024)) {
            setState(35);
        } else if (hasFlags(4096)) {
            setState(6);
        } else {
            setState(36);
        }
    }

    private static void restoreSnapshot() {
        TextureCache.offsetX = ((int[])null)[0];
        TextureCache.offsetY = ((int[])null)[1];
        Controller.player.x = ((int[])null)[1];
        Controller.player.y = ((int[])null)[2];
        Controller.player.u = ((int[])null)[3];
        Controller.player.v = ((int[])null)[4];
        Controller.player.setAngle(((int[])null)[6]);
        Controller.player.speed = ((int[])null)[7];
        Controller.player.values[0] = ((int[])null)[8];
        Controller.lap = ((int[])null)[9];
    }

    /**
     * For each object in n to n2, inclusive: enabled objects with a route show their battleOrder
     * value, or the bonus count when selected; disabled type-2 objects take their link from
     * cellOffsets.
     */
    private static void updateObjectRange(int n, int n2) {
        for (int i = n; i <= n2; ++i) {
            Sprite sprite = Sprite.objects[i];
            if (sprite.isEnabled() && sprite.params[20] != -1) {
                if (sprite.getKind() == 1) {
                    // findIndex returns -1 for a missing id, which would read battleOrder[0], so
                    // every route object's id must appear in battleOrder.
                    int n3 = GameScreen.findIndex(sprite.id, battleOrder);
                    short s = battleOrder[n3 + 1];
                    if (activeSprite == sprite) {
                        // For example params[28] 10 with bonusCount 2 gives 10 + 6 - 4 = 12.
                        sprite.vars[11] = (short)(sprite.params[28] + 6 - (bonusCount << 1));
                        continue;
                    }
                    sprite.setProgress(s);
                    continue;
                }
                if (sprite.getMode() != 2) continue;
                if (activeSprite == sprite) {
                    sprite.vars[11] = sprite.vars[9] + 1;
                    sprite.vars[11] = 255;
                    continue;
                }
                updateCounter();
                continue;
            }
            if (sprite.type != 2 || 0 == sprite.params[15]) continue;
            int n4 = GameScreen.findIndex(sprite.id, cellOffsets);
            sprite.setLink(cellOffsets[n4 + 1]);
        }
    }

    /**
     * Shows only the objects of the active party's current page and hides the lanes that are
     * switched off, then highlights done objects and the page's goal.
     */
    private static void refreshLanes() {
        bonusCount = activeParty == 0 ? beCount : (activeParty == 1 ? bonusPhase : bgCount);
        biCount = activeParty == 0 ? codeMax : (activeParty == 1 ? codeMin : codeLimit);
        // codeGridA stores pairs: the first and last object index of each page, so page b uses
        // entries 2b and 2b+1.
        int n = codeGridA[activeParty][bonusCount << 1];
        int n2 = codeGridA[activeParty][(bonusCount << 1) + 1];
        codeE = n;
        codeF = n2;
        int i;
        if (activeParty == 0) {
            i = 25;
            // Party 0 owns objects 25 to 77, party 1 owns 78 to 130, and party 2 owns 131 to 183.
            while (i <= 77) {
                if (i < n || i > n2) {
                    Sprite.objects[i].setVisible(false);
                } else {
                    Sprite.objects[i].setVisible(true);
                }
                ++i;
            }
        } else if (activeParty == 1) {
            i = 78;
            while (i <= 130) {
                if (i < n || i > n2) {
                    Sprite.objects[i].setVisible(false);
                } else {
                    Sprite.objects[i].setVisible(true);
                }
                ++i;
            }
        } else if (activeParty == 2) {
            i = 131;
            while (i <= 183) {
                if (i < n || i > n2) {
                    Sprite.objects[i].setVisible(false);
                } else {
                    Sprite.objects[i].setVisible(true);
                }
                ++i;
            }
        }
        // These checks come after the per-party loop, so a disabled lane stays hidden even when it
        // is the active party.
        if (!adFlag) {
            i = 78;
            while (i <= 130) {
                Sprite.objects[i].setVisible(false);
                ++i;
            }
            Sprite.objects[18].setVisible(false);
        } else {
            Sprite.objects[18].setVisible(true);
        }
        if (!effectsOn) {
            i = 131;
            while (i <= 183) {
                Sprite.objects[i].setVisible(false);
                ++i;
            }
            Sprite.objects[19].setVisible(false);
        } else {
            Sprite.objects[19].setVisible(true);
        }
        i = codeE;
        while (i <= codeF) {
            Sprite sprite = Sprite.objects[i];
            if (sprite.isEnabled() && sprite.params[20] != -1) {
                int n3;
                if (sprite.params[11] == 69 || sprite.getStatus() == 4) {
                    sprite.setHighlighted(true);
                }
                if (sprite.id == (n3 = codeGridB[activeParty][bonusCount])) {
                    sprite.setHighlighted(true);
                    updateCounter();
                }
            }
            ++i;
        }
    }

    /**
     * Falls back to the stored id biCount when nothing is selected; -1 means none. Returns whether
     * a selection exists.
     */
    private static boolean ensureSelected() {
        if (null == activeSprite) {
            if (-1 != biCount) {
                activeSprite = Sprite.byId(biCount);
            }
            if (null == activeSprite) {
                return false;
            }
        }
        return true;
    }

    private static void releaseSelected() {
        short s;
        if (!ensureSelected()) {
            return;
        }
        short s2 = activeSprite.params[15];
        s = activeSprite.params[26];
        short s3 = activeSprite.params[25];
        if (s2 != -1) {
            Sprite.byId(s2).activate();
        }
        if (s != -1) {
            Sprite.byId(s).activate();
        }
        if (s3 != -1) {
            Sprite.byId(s3).deactivate();
        }
    }

    /**
     * Requires n to be present in battleOrder; a missing key reads index 0.
     */
    static int getRouteValue(int n) {
        int n2 = GameScreen.findIndex(n, battleOrder);
        return battleOrder[n2 + 1];
    }

    /**
     * Unlike refreshLanes, this also resets activeSprite from the stored id before the page is
     * refreshed.
     */
    private static void loadArea() {
        biCount = activeParty == 0 ? codeMax : (activeParty == 1 ? codeMin : codeLimit);
        activeSprite = Sprite.byId(biCount);
        bonusCount = activeParty == 0 ? beCount : (activeParty == 1 ? bonusPhase : bgCount);
        int n = codeGridA[activeParty][bonusCount << 1];
        int n2 = codeGridA[activeParty][(bonusCount << 1) + 1];
        int i = n;
        while (i <= n2) {
            Sprite sprite = Sprite.objects[i];
            int n3;
            if (sprite.isEnabled() && sprite.params[20] != -1) {
                if (sprite.getKind() == 1) {
                    n3 = GameScreen.findIndex(sprite.id, battleOrder);
                    sprite.setProgress(battleOrder[n3 + 1]);
                } else if (sprite.getMode() == 2) {
                    updateCounter();
                }
            } else if (sprite.type == 2 && 0 != sprite.params[15]) {
                n3 = GameScreen.findIndex(sprite.id, cellOffsets);
                sprite.setLink(cellOffsets[n3 + 1]);
            }
            ++i;
        }
        refreshLanes();
    }

    // Searches the even slots of a key/value table; returns the key's index or -1.
    static int findIndex(int n, short[] sArray) {
        for (int i = 0; i < sArray.length; i += 2) {
            if (n != sArray[i]) continue;
            return i;
        }
        return -1;
    }

    /**
     * A range is complete only when exactly five objects in it are done; five is assumed to be the
     * size of every counter group.
     */
    private static boolean countActive(int n, int n2) {
        activeCount2 = 0;
        int n3 = n;
        while (n3 <= n2) {
            if (Sprite.objects[n3].isDone()) {
                ++activeCount2;
            }
            ++n3;
        }
        if (activeCount2 == 5) {
            return true;
        }
        return false;
    }

    private static boolean tryFinishCounter() {
        // codeGridD holds the counter group bounds as pairs per page, like codeGridA.
        int n = codeGridB[activeParty][bonusCount];
        int n2 = codeGridD[activeParty][bonusCount << 1];
        int n3 = codeGridD[activeParty][(bonusCount << 1) + 1];
        if (GameScreen.countActive(n2, n3)) {
            Sprite.byId(n).setHighlighted(false);
            GameScreen.drawSprite(Sprite.byId(n), 64);
            return true;
        }
        return false;
    }

    private static void updateCounter() {
        int n2 = codeGridD[activeParty][bonusCount << 1];
        int n3 = codeGridD[activeParty][(bonusCount << 1) + 1];
        GameScreen.countActive(n2, n3);
        Sprite sprite = Sprite.byId(codeGridB[activeParty][bonusCount]);
        if (sprite.getStatus() == 4) {
            sprite.setAnimation(79 + activeParty);
            return;
        }
    }

    private static void checkBonus() {
        switch (activeParty) {
            case 0: {
                Sprite sprite2 = Sprite.byId(172);
                // Lane 0 completes on page 2 when object 172 shows animation 79, which matches 79
                // + activeParty in updateCounter; lanes 1 and 2 use 80 and 81.
                if (beCount != 2 || sprite2.params[11] != 79) break;
                GameScreen.lockButton(Sprite.objects[190]);
                break;
            }
            case 1: {
                Sprite sprite3 = Sprite.byId(262);
                if (bonusPhase != 2 || sprite3.params[11] != 80) break;
                GameScreen.lockButton(Sprite.objects[190]);
                break;
            }
            case 2: {
                Sprite sprite = Sprite.byId(373);
                if (bgCount != 2 || sprite.params[11] != 81) break;
                GameScreen.lockButton(Sprite.objects[190]);
            }
        }
    }

    private static boolean isLaneFinished(int n) {
        // A lane counts as finished when its first goal's route value is 4.
        int n2 = GameScreen.findIndex(codeGridB[n][0], battleOrder);
        if (battleOrder[n2 + 1] == 4) {
            return true;
        }
        return false;
    }

    private static void selectFirstObject() {
        if (activeParty == 0) {
            // An id of 0 means no object is stored yet, so the lane's entry object is picked only
            // if its status is 2.
            if (codeMax == 0) {
                Sprite sprite = Sprite.byId(95);
                if (sprite.getStatus() == 2) {
                    biCount = 95;
                    activeSprite = sprite;
                    activeSprite.select();
                }
            } else if (Sprite.byId(codeMax).getStatus() != 4) {
                activeSprite = Sprite.byId(codeMax);
                activeSprite.select();
            }
        }
        if (adFlag && activeParty == 1) {
            if (codeMin == 0) {
                Sprite sprite = Sprite.byId(207);
                if (sprite.getStatus() == 2) {
                    biCount = 207;
                    activeSprite = sprite;
                    activeSprite.select();
                }
            } else if (Sprite.byId(codeMin).getStatus() != 4) {
                activeSprite = Sprite.byId(codeMin);
                activeSprite.select();
            }
        }
        if (effectsOn && activeParty == 2) {
            if (codeLimit == 0) {
                Sprite sprite = Sprite.byId(276);
                if (sprite.getStatus() == 2) {
                    biCount = 276;
                    activeSprite = sprite;
                    activeSprite.select();
                }
            } else if (Sprite.byId(codeLimit).getStatus() != 4) {
                activeSprite = Sprite.byId(codeLimit);
                activeSprite.select();
            }
        }
    }

    private static void updateIconFrames() {
        // Frame 29 marks the active party's tab and 28 marks the inactive ones.
        Sprite.objects[20].params[5] = activeParty == 0 ? (short)29 : 28;
        Sprite.objects[21].params[5] = activeParty == 1 ? (short)29 : 28;
        Sprite.objects[22].params[5] = activeParty == 2 ? (short)29 : 28;
    }

}
