public final class GameScreen extends GameBase {
	private static boolean renderFrame;
	private static int lastScreen;
	public static int level;
	static boolean paused = false;
	private static int bombs;
	private static String lastMessage = null;
	private static boolean busy = false;
	public static int[][] tileMap;
	private static int[] currentMenu;
	private static int lastAction;
	private static int nextState;
	private static int menuIndex;
	private static boolean backRequested;
	static Menu activeMenu = null;
	private static byte[] buffer;
	private static int windowWidth;
	private static int lastInput = -1;
	private static int activeSlot = -1;
	private static int bombTimer;
	private static int[] cellFlags2;
	public static int[] scores;
	private static int[] cellFlags;
	private static int[] bonusTable2;
	private static int[] animFrames;
	private static int[] choiceCodes;
	private static int choiceIndex;
	static Entity canvas;
	static int animPos;
	static boolean active2;
	private static boolean muted;
	private static boolean[] boughtFlags;
	private static boolean[] flagsB;
	private static int attemptsUsed;
	static int counter;
	public static int energy;
	static Entity activeMenu2;
	static boolean firstTime;
	static boolean loaded;
	private static boolean firstRun;
	private static boolean confirmPressed;
	private static boolean menuOpen;
	private static int animTick;
	public static boolean showDialog;
	public static int frameDelta;
	public static int cameraY;
	public static int cameraZoom;
	public static ArrayPool[] buttonList;
	public static int[] enemyStates;
	public static int itemCap;
	private static int savedOriginX;
	private static int savedOriginY;
	private static int bossTimer;
	private static int bossHp;
	private static int shotCount;
	private static int anchorPos;
	private static boolean isScrolling;
	private static int comboIndex;
	private static int[][] comboTable;
	private static int[][] comboTable2;
	private static int bgOffset;
	private static boolean comboActive;
	private static int scrollSteps;
	private static int rightLimit;
	private static int coins2;
	private static int bestProgress;
	public static ArrayPool[] sprites;
	public static short[] codes;
	private static int[] bounds;
	private static int buttonCount;
	public static Sprite[] items;
	private static int gridY;
	private static int gridOffset;
	static int gridIndex;
	private static int scrollOffset2;
	private static Sprite[] activeSprites;
	private static int activeCount;
	private static int pendingAction2;
	private static boolean hasKey;
	private static boolean hasBadge;
	private static boolean hasAmulet;
	static int selectedItem;
	static String[] labels;
	static int[] costValues;
	static boolean cashMode;
	static int scrollOffset;
	static int activeParty;
	static boolean adFlag;
	static boolean effectsOn;
	static boolean confirmShown;
	static boolean infoShown;
	static boolean purchaseShown;
	private static boolean effectOn;
	private static boolean autoPlay;
	static boolean effectReady;
	static int[][] layoutTable;
	static int layoutX;
	static int layoutY;
	static int layoutWidth;
	static int cameraX2;
	private static boolean gameOverShown;
	private static short[] ammoTable;
	static int bestScore;
	static int[][] ammoGrid;
	public static boolean confirmed2;
	private static Entity menuView;
	static int[][] cashRows;
	static int[][] blockTable;
	static int[][] blockTable2;
	static byte[] rewardBytes;
	static int[][] bonusTable;
	public static short[][] animFramesA;
	public static short[][] animFramesB;
	private static byte[] achievementFlags;
	static int bonusCount;
	static int bonusIndex;
	static int bonusLimit;
	static int codeMin;

private void updateScene(int mode) {
if (mode == 0) {
            backRequested = false;
            addFlags(128);
            gameOverShown = false;
            setSoftKeys(38, 502, 503);
            openOptionsScreen(38);
            confirmShown = false;
            infoShown = false;
            updateAchievements();
            menuView = new Entity(sprites[17], 200, 90);
           selectSequence();

            setScreenMode(-1, -1);
            openMainScreen(4);
            redrawSlot(4);
            drawAll(4);
            // A value of -1 means no origin has been captured yet. The first entry stores the
            // current texture origin, and every later entry restores that same origin.
            if (savedOriginX == -1) {
                savedOriginX = TextureCache.originX;
            }
            if (savedOriginY == -1) {
                savedOriginY = TextureCache.originY;
            }
            TextureCache.originX = savedOriginX;
            TextureCache.originY = savedOriginY;
            addFlags(8);
            checkAchievement(Controller.currentSlot);
            Sprite.byId[61].setVisible(false);
            Sprite.byId[3].setTextId(539 + skipSlot(Controller.currentSlot));
            Sprite.byId[4].setTextId(552 + skipSlot(Controller.currentSlot));
            updateMusicIcon();
            layoutEntities();
            removeFlags(7168);
            isScrolling = false;
            pendingAction2 = 0;
            scrollOffset2 = 0;
            if (lastScreen == 23 && !hasFlag1(Controller.currentSlot)) {
                drawAllDefault();
            }
            updateSuitView(Controller.activeSlot);
            runQueue();
            comboActive = true;
        }

        if (mode == 1) {
            // While an overlay is consuming input, the rest of the frame logic is skipped.
            if (updateOverlay()) {
                return;
            }
            unlockNextAchievement();
            if (hasFlags(8192)) {
            	triggerPause();
            }

            if (confirmShown) {
                if (isJustPressed(65536)) {
                    clearKeys();
                    sendKey(37, 1);
                    confirmShown = false;
                    updateMusicIcon();
                    return;
                }
                if (isJustPressed(32768)) {
                    sendKey(38, 1);
                    confirmShown = false;
                    updateMusicIcon();
                    saveHeader();
                    exitApp();
                    return;
                }
            }

            if (purchaseShown) {
                if (isJustPressed(65536)) {
                    clearKeys();
                    sendKey(37, 1);
                    purchaseShown = false;
                    updateMusicIcon();
                    return;
                }
                if (isJustPressed(32768)) {
                    sendKey(38, 1);
                    purchaseShown = false;
                    if (isIapEnabled()) {
                        addFlags(4096);
                        setState(24);
                    }
                    return;
                }
            }

            // An open dialog is modal. Without this return, carousel input would also act while
            // the dialog is up.
            if (confirmShown || infoShown || purchaseShown) {
                return;
            }

            // Saved before currentSlot is recomputed, so the check further down can tell whether
            // this frame moved onto a different slot.
            Controller.previousSlot = Controller.currentSlot;

            // wrap the scroll position into a slot index 0..4
            int target = 0;
            if (gridIndex >= 0) {
                // Rounds the scroll position to the nearest slot and wraps it into 0..4; adding
                // half of shotCount before dividing rounds rather than truncates. With shotCount
                // 100: gridIndex 0 gives 50/100 = 0 and slot (5 - 0 + 2) % 5 = 2; gridIndex 100
                // gives 150/100 = 1 and slot 1. So scrolling forward lowers the slot. Since 5 - x
                // % 5 is always 1..5, the sum never goes negative before the final % 5. shotCount
                // must not be zero.
                target = (5 - abs((gridIndex + shotCount / 2) / shotCount) % 5 + 2) % 5;
            } else {
                // Mirror of the positive branch: subtracting half of shotCount rounds away from
                // zero. With shotCount 100, gridIndex -100 gives -150/100 = -1, abs 1, slot (1 +
                // 2) % 5 = 3. So scrolling backward raises the slot.
                target = (abs((gridIndex - shotCount / 2) / shotCount) % 5 + 2) % 5;
            }

            Controller.currentSlot = target;

            if (isScrolling) {
                resetPanels();
                Sprite.byId[5].setEnabled(false);
                Sprite.byId[6].setEnabled(false);
                Sprite.byId[41].setEnabled(false);
                if (comboIndex == 1) {
                    gridIndex += 10;
                    // The carousel moves 10 units per frame. Once it has gone at least scrollSteps
                    // slot widths past anchorPos, it snaps to the exact slot boundary. Without the
                    // clamp the final frame would overshoot, and the slot computed just below
                    // would round onto the wrong suit.
                    if (gridIndex - anchorPos >= scrollSteps * shotCount) {
                        gridIndex = anchorPos + scrollSteps * shotCount;
                        isScrolling = false;
                        if (gridIndex >= 0) {
                            target = (5 - abs((gridIndex + shotCount / 2) / shotCount) % 5 + 2) % 5;
                        } else {
                            target = (abs((gridIndex - shotCount / 2) / shotCount) % 5 + 2) % 5;
                        }
                        Controller.currentSlot = target;
                        updateSuitView(target);
                        sendKey(40, 1);
                        Sprite.byId[5].setEnabled(true);
                        Sprite.byId[6].setEnabled(true);
                        Sprite.byId[41].setEnabled(true);
                    }
                } else if (comboIndex == 0) {
                    gridIndex -= 10;
                    // Same as the forward case with the sign reversed: stop once anchorPos minus
                    // gridIndex reaches a whole slot width.
                    if (anchorPos - gridIndex >= scrollSteps * shotCount) {
                        gridIndex = anchorPos - scrollSteps * shotCount;
                        isScrolling = false;
                        if (gridIndex >= 0) {
                            target = (5 - abs((gridIndex + shotCount / 2) / shotCount) % 5 + 2) % 5;
                        } else {
                            target = (abs((gridIndex - shotCount / 2) / shotCount) % 5 + 2) % 5;
                        }
                        Controller.currentSlot = target;
                        updateSuitView(target % 5);
                        sendKey(40, 1);
                        Sprite.byId[5].setEnabled(true);
                        Sprite.byId[6].setEnabled(true);
                        Sprite.byId[41].setEnabled(true);
                    }
                }

                Sprite[] spriteArr = activeSprites;
                for (int k = 0; k < activeCount; k++) {
                    Sprite sprite;
                    // posX is fixed point with 8 fractional bits, so >> 8 gives pixels. A sprite
                    // that moves past the right edge of the strip (shotCount * bossTimer + bossHp)
                    // jumps back by five slot widths, and one that moves left of bossHp jumps
                    // forward by the same amount. This keeps the five suits cycling endlessly. The
                    // shift is applied in the same fixed-point units.
                    if (((sprite = spriteArr[k]).posX >> 8) + gridIndex > shotCount * bossTimer + bossHp) {
                        sprite.posX -= (5 * shotCount) << 8;
                    }
                    if ((sprite.posX >> 8) + gridIndex < bossHp) {
                        sprite.posX += (5 * shotCount) << 8;
                    }
                }
            }
            if (findButtonValue(1) == 59) {
                Sprite.byId[59].setOffset(110, 0);
            } else {
                Sprite.byId[59].setOffset(100, 0);
            }

            int k;
            for (k = 0; k < 5; k++) {
                if (Sprite.byId[5].isHighlighted() && k == Controller.currentSlot) {
                    activeSprites[k].setFrame(comboTable2[k][1]);
                } else if (!hasFlag1(k)) {
                    activeSprites[k].setFrame(comboTable2[k][2]);
                } else {
                    activeSprites[k].setFrame(comboTable2[k][0]);
                }
            }

            Sprite[] sprL = activeSprites;
            for (k = 0; k < activeCount; k++) {
                sprL[k].updateLayout();
                // Only sprites within one and a half slot widths of the screen centre, after the
                // scroll is applied, are marked visible in attrs[6]. Everything farther out is
                // hidden.
                if (abs(sprL[k].screenX - (screenWidth() >> 1) + gridIndex) > shotCount * 3 / 2) {
                    sprL[k].attrs[6] = 0;
                } else {
                    sprL[k].attrs[6] = 1;
                }
            }

            // Titles are refreshed only when the carousel has settled and the slot really changed,
            // so text does not flicker while it scrolls.
            if (isIdle() && Controller.previousSlot != Controller.currentSlot) {
                checkAchievement(target);
                Sprite.byId[3].setTextId(539 + skipSlot(target));
                Sprite.byId[4].setTextId(552 + skipSlot(target));
            }

            int action = -1;

            handleNavigation();
            if (isJustPressed(16416)) {
                action = choiceCodes[choiceIndex];
            } else if (isJustPressed(4112)) {
                sendKey(39, 1);
                action = 8;
            } else if (isJustPressed(8256)) {
                sendKey(39, 1);
                action = 7;
            } else if (isJustPressed(32768)) {
                action = 44;
            } else if (isJustPressed(65536)) {
                action = 60;
            } else if (isJustPressed(262144) && Sprite.byId[59].attrs[6] == 1) {
                action = 59;
            }

            // The order of these remaps matters. A locked action 19 becomes 25 (the prompt) when
            // hasKey is false and is dropped when hasKey is true. For 17, hasBadge is checked
            // after hasKey, so with both set the result is 15, not 31.
            if (!hasAmulet && action == 19) {
                if (!hasKey) {
                    action = 25;
                } else {
                    action = -1;
                }
            }
            if (hasKey && action == 17) {
                action = 31;
            }
            if (hasBadge && action == 17) {
                action = 15;
            }

            // Plays the confirm sound for most actions and the back sound for 59. Scroll, prompt
            // and purchase actions are excluded because they play their own sound or none.
            if (action != -1 && action != 18 && action != 7 && action != 8 && action != 25 && action != 31 && action != 36) {
                if (action == 59) {
                    sendKey(37, 1);
                } else {
                    sendKey(38, 1);
                }
            }

            int v;
            switch (action) {
                case 1:
                    if (busy) {
                        openUrl(lastMessage);
                    }
                    break;
                case 7:
                    if (!isScrolling) {
                        startScroll(0);
                    }
                    break;
                case 8:
                    if (!isScrolling) {
                        startScroll(1);
                    }
                    break;
                case 19:
                    k = randomInt(0, ammoTable.length);
                    bestScore = ammoTable[k];
                    // paused is set when the random index falls in the upper half of ammoTable.
                    paused = k >= ammoTable.length / 2;
                    for (k = 0; k < 5; k++) {
                        if (hasFlag4(k)) {
                            Controller.activeSlot = k;
                            break;
                        }
                    }
                    effectOn = true;
                    setState(36);
                    loadCell(0, 7);
                    autoPlay = true;
                    break;
                case 43:
                case 42:
                    setState(9);
                    break;
                case 25:
                    sendKey(37, 1);
                    if (adFlag) {
                        Sprite.setText(2048, formatWith(stringFromId(818), "" + (3 - attemptsUsed)));
                        queueCommandB(730, 2048);
                    } else {
                        queueCommandB(789, 788);
                    }
                    break;
                case 17:
                    if (hasFlag1(target) && hasFlag2(target)) {
                        setSlotState(4, 1);
                        for (k = 0; k < 5; k++) {
                            if (hasFlag4(k)) {
                                Controller.activeSlot = k;
                                break;
                            }
                        }
                        autoPlay = false;
                        removeFlags(1);
                        setState(36);
                    }
                    break;
                case 15:
                    Sprite.setText(2048, formatWith(stringFromId(818), "" + (3 - attemptsUsed)));
                    queueCommandB(730, 2048);
                    break;
                case 31:
                case 36:
                    k = target;

                    // Without in-app purchase only the second price, comboTable[k][1], can be
                    // paid, and only for a slot that already has flag 1 but not flag 2.
                    if (!isIapEnabled()) {
                        if (hasFlag1(k) && !hasFlag2(k)) {
                            v = comboTable[k][1];
                            // Coins are spent first and points cover any shortfall. With v 50 and
                            // coins2 30, addPoints(-20) is called and coins2 becomes 0. If coins
                            // plus points cannot cover v, nothing is spent.
                            if (coins2 + bestProgress < v) {
                                sendKeyIfReady(37, 1);
                                queueCommandB(373, 887);
                                break;
                            }
                            if (coins2 >= v) {
                                sendKey(13, 1);
                                coins2 -= v;
                            } else {
                                addPoints(-(v - coins2), true);
                                coins2 = 0;
                            }
                            // Flag bits 0xa are ORed in. The cash purchase below ORs 0xb, which
                            // also sets bit 0x1.
                            achievementFlags[k] |= 0xa;
                            drawAllDefault();
                            // This runs only on the first purchase. It sets entries 2 and 3 of
                            // both arrays together, and later purchases leave them alone.
                            if (!flagsB[2]) {
                                flagsB[2] = true;
                                boughtFlags[2] = true;
                                flagsB[3] = true;
                                boughtFlags[3] = true;
                            }
                            saveHeader();
                            updateSuitView(Controller.currentSlot);
                        }
                        break;
                    }

                    // A slot without flag 1 is bought with money at comboTable[..][0]. If the
                    // player cannot afford it, the shop (state 24) opens with cashMode off.
                    if (!hasFlag1(k)) {
                        if (!Controller.canAfford(comboTable[Controller.currentSlot][0])) {
                            drawAllDefault();
                            cashMode = false;
                            addFlags(4096);
                            setState(24);
                            sendKey(37, 1);
                            break;
                        }
                        Controller.addMoney(-comboTable[Controller.currentSlot][0]);
                        achievementFlags[Controller.currentSlot] |= 0xb;
                        drawAllDefault();
                        if (!flagsB[2]) {
                            flagsB[2] = true;
                            boughtFlags[2] = true;
                            flagsB[3] = true;
                            boughtFlags[3] = true;
                        }
                        saveHeader();
                        updateSuitView(Controller.currentSlot);
                        break;
                    }

                    if (!hasFlag2(k)) {
                        // Slots 1 and 2 take their second price from coins and points and open the
                        // shop in cashMode when short. The other slots pay comboTable[k][2] in
                        // money.
                        if (k == 1 || k == 2) {
                            v = comboTable[k][1];
                            if (coins2 + bestProgress < v) {
                                cashMode = true;
                                addFlags(4096);
                                setState(24);
                                break;
                            }
                            if (coins2 >= v) {
                                coins2 -= v;
                            } else {
                                addPoints(-(v - coins2), true);
                                coins2 = 0;
                            }
                            achievementFlags[k] |= 0xa;
                            drawAllDefault();
                            if (!flagsB[2]) {
                                flagsB[2] = true;
                                boughtFlags[2] = true;
                                flagsB[3] = true;
                                boughtFlags[3] = true;
                            }
                            saveHeader();
                            updateSuitView(Controller.currentSlot);
                        } else {
                            if (!Controller.canAfford(v = comboTable[k][2])) {
                                cashMode = false;
                                addFlags(4096);
                                setState(24);
                                sendKey(37, 1);
                                break;
                            }
                            Controller.addMoney(-v);
                            achievementFlags[k] |= 0xa;
                            drawAllDefault();
                            if (!flagsB[2]) {
                                flagsB[2] = true;
                                boughtFlags[2] = true;
                                flagsB[3] = true;
                                boughtFlags[3] = true;
                            }
                            saveHeader();
                            updateSuitView(Controller.currentSlot);
                        }
                    }
                    break;
                case 59:
                    int id = 0;
                    if (Controller.currentSlot == 1) {
                        id = 890;
                    } else if (Controller.currentSlot == 2) {
                        id = 891;
                    } else if (Controller.currentSlot == 4) {
                        id = 893;
                    }
                    // Slots 0 and 3 fall through with id 0.
                    queueCommandB(894, id);
                    break;
                case 44:
                    setSlotState(4, 1);
                    setState(39);
                    break;
                case 60:
                    confirmShown = true;
                    pushIcons(38);
                    break;
                default:
                    break;
            }

            // comboActive is set when the screen is entered, so the first update starts one
            // forward scroll step automatically and then clears the flag.
            if (comboActive) {
                startScroll(1);
                comboActive = false;
            }
        }

        if (mode == 2) {
            clearArea(0, 0, screenWidth(), screenHeight());

            int d1 = sprites[63].frameWidth(0);
            // The background offset moves 64 units per frame, a quarter pixel in 8-bit fixed
            // point. The modulo keeps it within one frame width.
            if ((bgOffset -= 64) <= -(d1 << 8)) {
                bgOffset %= d1 << 8;
            }
            sprites[63].draw(graphics, 0, 0, 0, 0, 0);

            processEntities();
            renderOverlay();

            if (confirmShown) {
                processSecondaryEntities();
            }
            if (purchaseShown) {
                processQuaternaryEntities();
            }
        }

        if (mode == 3) {
            Sprite.clearLoaded();

            for (int k = 0; k < 5; k++) {
                if (hasFlag4(k)) {
                    Controller.activeSlot = k;
                    break;
                }
            }

            isScrolling = false;
            Controller.activeSlot = Controller.currentSlot;
        }   
   }

    private static void updateMusicIcon() {
        if (!busy) {
            Sprite.byId[1].setVisible(false);
            removeItem(1, true);
        } else {
            Sprite.byId[1].setVisible(true);
        }
        drawAll(4);
    }

    public static void tickAnimation() {
        // The key is sent on every fourth call only.
        if (++animTick % 4 == 0) {
            sendKeyIfReady(79, 1);
        }
    }

    private static void triggerPause() {
        removeFlags(8192);
        sendKeyIfReady(8, 1);
    }

    /**
     * Records where this scroll starts. The update loop then moves gridIndex until it is
     * scrollSteps slot widths away from anchorPos.
     */
    private static void startScroll(int direction) {
        comboIndex = direction;
        anchorPos = gridIndex;
        scrollSteps = 1;
        isScrolling = true;
        resetPanels();
        removeItem(61, true);
        removeItem(1, true);
        removeItem(42, true);
        removeItem(44, true);
    }

    private static int skipSlot(int slot) {
        // Slot indices above 3 skip two text ids, so slot 4 maps to 6. The title ids are therefore
        // 539 to 542 and then 545.
        if (slot > 3) {
            slot += 2;
        }
        return slot;
    }

    private static void shiftSprites(Sprite[] list, int from, int to, int delta) {
        for (; from <= to; from++) {
            // posY is fixed point with 8 fractional bits, while attrs[3] holds whole pixels. Both
            // must move by the same delta to stay consistent.
            list[from].posY += delta << 8;
            list[from].attrs[3] += delta;
        }
    }

    private static void updateSoundToggle() {
        items[52].setChecked(Settings.values[0] == 0);
    }

    private static void runMenuState(int phase) {
        if (phase == 0) {
            setScreenMode(-1, -1);
            clearSprites();
            openOptionsScreen(6);
            Sprite sprite;
            (sprite = Sprite.loaded[0]).updateLayout();
            bounds[0] = sprite.screenX + sprite.attrs[4];
            bounds[1] = sprite.screenY + sprite.attrs[5];
            bounds[2] = sprite.attrs[6];
            bounds[3] = sprite.attrs[7];

            System.arraycopy(Sprite.loaded, 0, items, 0, Sprite.loadedCount);
            buttonCount = Sprite.loadedCount;
            items[11].setTextId(firstRun ? 37 : 38);
            items[8].setTextId(confirmPressed ? 37 : 38);

            int offset = 0;
            // When rows 1 and 3 are hidden, the rows below move by half the height difference
            // between items 1 and 7.
            if (!renderFrame) {
                items[1].setShown(renderFrame);
                items[3].setShown(renderFrame);
                offset = 0 + (items[1].attrs[3] - items[7].attrs[3]) / 2;
                shiftSprites(items, 4, 22, offset);
            }

            for (int k = 23; k < 27; k++) {
                items[k].setShown(muted);
            }
            if (muted) {
                items[26].setToggled(menuOpen);
                shiftSprites(items, 23, 26, offset);
            } else {
                // With rows 23 to 26 hidden, their height is added to the offset so the later rows
                // close the gap.
                offset += items[23].attrs[3] - items[27].attrs[3];
            }

            // Rows from 35 to the end move by the accumulated offset, less the spacing between
            // items 35 and 27.
            offset -= items[35].attrs[3] - items[27].attrs[3];

            if (offset != 0) {
                shiftSprites(items, 35, buttonCount - 1, offset);
            }

            for (int j = 0; j < buttonCount; j++) {
                items[j].updateLayout();
            }

            // gridOffset is set 40 pixels below the last item. It is computed after every item has
            // been laid out again, so shifted positions are included.
            gridOffset = items[buttonCount - 1].screenY + 40;
            gridY = bounds[1];

            updateSoundToggle();
            setSoftKeys(38, 151, 155);
            confirmShown = false;
            openLoadingScreen(63);
            infoShown = false;
            openMainScreen(3);
            redrawSlot(3);
            drawAll(3);

            // Focuses the first shown, focusable item and returns right away, skipping nothing
            // else because this is the last step of phase 0.
            for (int j = 0; j < buttonCount; j++) {
                Sprite item;
                if ((item = items[j]).isShown() && item.isFocusable()) {
                    choiceIndex = j;
                    item.setFocused(true);
                    item.state[0] = 1;
                    return;
                }
            }
        }
        else if (phase == 1) {
            checkButtonPress();
            int btn = findButtonValue(3);
            Sprite[] list;

            if (confirmShown) {
                // Either the back key or button value 2 cancels. Confirming resets state and the
                // controller, and both paths then close the dialog and go to state 9.
                if (isHeld(65536) || btn == 2) {
                    sendKey(37, 1);
                } else if (isJustPressed(32768)) {
                    sendKey(38, 1);
                    resetState3();
                    Controller.reset(0);
                } else {
                    return;
                }
                confirmShown = false;
                updateSoundToggle();
                drawAll(3);
                setState(9);
                return;
            }

            if (isJustPressed(65536)) {
                sendKey(37, 1);
                setState(6);
                return;
            }

            moveCursor();

            int hit = -1;
            list = items;
            for (int k = 0, n = buttonCount; k < n; k++) {
                // An item counts as pressed only when state[0] is 3 and state[6] names its own
                // index. A release that started on another item is therefore ignored.
                if (list[k] != null && list[k].isShown() && !list[k].isLocked() && list[k].state[0] == 3 && list[k].state[6] == k) {
                    hit = k;
                    break;
                }
            }

            if (hit != -1) {
                // Clears the press marker so the same click is not handled again on the next
                // frame.
                items[hit].state[6] = -1;
                // Items 28, 7 and 10 are toggles that play their own sound or none.
                if (hit != 28 && hit != 7 && hit != 10) {
                    sendKey(38, 1);
                }
            }

            if (hit == 1) {
                clearKeys2();
                // Waits one second after clearing keys before opening the link.
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {}
                openUrl(getLinkUrl());
                return;
            }
            if (hit == 52) {
                confirmShown = true;
                pushIcons(38);
                return;
            }
            if (hit == 38) {
                setState(16);
                return;
            }
            if (hit == 42) {
                setSlotState(4, 1);
                setState(15);
                return;
            }
            if (hit == 10) {
                firstRun = !firstRun;
                items[11].setTextId(firstRun ? 37 : 38);
                if (firstRun) {
                    setAllKeys(true);
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex) {}
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ex) {}
                    sendKeyIfReady(38, 1);
                } else {
                    resetCursor();
                }
            } else if (hit == 7) {
                confirmPressed = !confirmPressed;
                items[8].setTextId(confirmPressed ? 37 : 38);
                if (confirmPressed) {
                    if (level == 11) {
                        sendKeyIfReady(7, 1);
                    } else {
                        sendKeyIfReady(8, 1);
                    }
                } else {
                    setAllKeys(true);
                }
            }
        } else if (phase == 2) {
            processEntities();
            renderMenuItems();
            if (confirmShown) {
                processSecondaryEntities();
            }
            if (infoShown) {
                processTertiaryEntities();
            }
        }
    }

private static void updateScrollButtons() {
	// The left button is enabled while item 1 is scrolled past zero, and the right button while it
	// is still above rightLimit.
	Sprite.byId[5].setEnabled(Sprite.byId[1].state[2] < 0);
	Sprite.byId[6].setEnabled(Sprite.byId[1].state[2] > rightLimit);
}

}
