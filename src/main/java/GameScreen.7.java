public final class GameScreen extends GameBase {
    public static int level;
    static boolean paused = false;
    public static int[][] tileMap;
    static Menu  activeMenu = null;
    static byte[] render_buffer;
    public static byte[][][] mapLayers;
    private static int[] usedIndex;
    static Entity canvas;
    static int offsetY;
    static boolean flagX;
    static int noMatchRounds;
    private static byte[][] slotBuffers;
    private static int[] slotStates;
    private static int[] slotFlags;
    private static short[] redrawAreas;
    static boolean renderDirty;
    static boolean flagZ;
    private static int overlayMode;
    public static boolean gameOver;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    public static boolean enabled;
    static int selectedItem;
    static String[] labels;
    static int[] costValues;
    static int buyIndex;
    static boolean cashMode;
    static boolean flagD;
    public static boolean active;
    private static boolean clockPaused;
    private static int clockTicks;
    private static int clockLimit;
    private static int clockMax;
    private static boolean clockEnabled;
    static int auxValue;
    static int auxIndex;
    static int auxCount;
    static int missCount;
    static byte[][] cooldowns;
    static boolean confirmed;
    static int auxState;
    private static boolean hideHud;
    public static short[][] animFramesB;
    static int bonusCount;
    static int bonusIndex;

    private static void resetViewport() {
        setColor(-1879048192);
        fillRect(graphics, 0, 0, getScreenWidth(), getScreenHeight());
    }

    // keeps the upper 16 bits and replaces the state in the lower 16 bits
    private static void setSlotState(int slot, int state) {
        // The upper 16 bits are kept as-is and only the low 16 bits hold the state, so state must
        // fit in 0..65535; a larger value would spill into the upper half through the OR. Example:
        // 0x00030001 with state 2 becomes 0x00030002.
        slotStates[slot] = (slotStates[slot] >> 16 & 0xffff) << 16 | state;
    }

    private static void redrawSlot(int slot) {
        // Low state 1 means the slot is not redrawn at all; any other state is moved to 2 before
        // the flag test, so the state changes even when no area is recorded.
        if ((slotStates[slot] & 0xffff) == 1) {
            return;
        }
        setSlotState(slot, 2);
        // Only slots with flag bit 4 set record a full-screen redraw area.
        if ((slotFlags[slot] & 4) == 0) {
            return;
        }

        int x1 = getScreenWidth();
        int y1 = getScreenHeight();
        // look for a stored redraw area that already covers the whole screen
        boolean covered = false;
        var clip = ArrayPool.getTempArray();
        // Areas are stored as groups of four shorts (x, y, width, height) and the list ends at the
        // first group whose width is -1.
        for (int i = 0; i + 2 < redrawAreas.length && redrawAreas[i + 2] != -1; i += 4) {
            clip[0] = redrawAreas[i + 0];
            clip[1] = redrawAreas[i + 1];
            clip[2] = redrawAreas[i + 2];
            clip[3] = redrawAreas[i + 3];
            // An area covers the screen when it starts at or before 0,0 and reaches at least to
            // the screen width and height, e.g. 0,0,480,320 covers a 480x320 screen.
            if (0 >= clip[0] && 0 >= clip[1] && x1 <= clip[0] + clip[2] && y1 <= clip[1] + clip[3]) {
                covered = true;
                break;
            }
        }
        if (!covered) {
            // Without a covering area, the first group is overwritten with the full screen and the
            // third group's width (index 6) gets the -1 terminator, so only this one area stays in
            // the list.
            redrawAreas[0] = 0;
            redrawAreas[1] = 0;
            // Screen sizes above 32767 would wrap when cast to short.
            redrawAreas[2] = (short) x1;
            redrawAreas[3] = (short) y1;
            if(6<redrawAreas.length){
                redrawAreas[6] = -1;
            }else{
                // With seven or fewer entries no terminator can be written and the thrown
                // exception is caught at once, so the call goes on without any signal.
                try {
                    throw new Exception("There is no free clots for areas to redraw");
                } catch (Exception e) {
                }
            }
        }
    }

    private static void processEntities() {
        for (int i = 0; i < Sprite.spriteCount; ++i) {
            Sprite gameRole = Sprite.sprites[i];
            if (gameRole == null)
                continue;

            // In levels 34 and 35 sprites are updated here as well as drawn; in other levels this
            // loop only draws.
            if (level == 35 || level == 34) {
                gameRole.update();
                // Sprites in state 4 with posX strictly between 100 and 400 are updated but not
                // drawn while enabled is false.
                if (!enabled && gameRole.state == 4 && gameRole.posX > 100 && gameRole.posX < 400) {
                } else
                    gameRole.draw();
            } else {
                if (level == 36) {
                    // In level 36, sprites 39 and 73 are skipped completely once attribute 18
                    // equals 1.
                    if ((gameRole == Sprite.sprites[39] || gameRole == Sprite.sprites[73]) && gameRole.attributes[18] == 1)
                        continue;

                    if (gameRole == Sprite.sprites[189]) {
                        if (clockPaused) {
                            // While clockPaused is set, sprite 189 is drawn only once accumulated
                            // ticks would reach clockMax; that frame draws it, clears the pause
                            // and resets the count, and the continue keeps it from being drawn a
                            // second time.
                            if (clockTicks + clockLimit < clockMax) {
                                clockTicks += clockLimit;
                            } else {
                                gameRole.draw();
                                clockPaused = false;
                                clockTicks = 0;
                                continue;
                            }
                        } else {
                            resetClip();
                        }
                    } else {
                        resetClip();
                    }
                }
                // A paused sprite 189 still reaches this draw on frames where the tick count is
                // below the limit.
                gameRole.draw();
            }
        }
    }

    private static void processFlaggedEntities() {
        for (int i = 0; i < Sprite.spriteCount; ++i) {
            Sprite gameRole = Sprite.sprites[i];
            if (gameRole != null && gameRole.hasFlag(64))
                gameRole.draw();
        }
    }

    private static void processSecondaryEntities() {
        // Each secondary layer pass starts by filling the whole screen with the same fill color
        // before drawing its sprites.
        resetViewport();

        for (int i = 0; i < Sprite.secondaryCount; ++i) {
            Sprite gameRole = Sprite.secondarySprites[i];
            if (gameRole != null)
                gameRole.draw();
        }
    }

    private static void processTertiaryEntities() {
        resetViewport();

        for (int i = 0; i < Sprite.tertiaryCount; ++i) {
            Sprite gameRole = Sprite.tertiarySprites[i];
            if (gameRole != null)
                gameRole.draw();
        }
    }

    private static void processQuaternaryEntities() {
        resetViewport();

        for (int i = 0; i < Sprite.quaternaryCount; ++i)
            if (Sprite.quaternarySprites[i] != null)
                Sprite.quaternarySprites[i].draw();
    }

    private static boolean handleInputAction(int tickCount) {
        if (!active)
            return false;

        int gtype = findButtonValue(3);
        // Held key 65536 or button type 2 or 10 restarts via begin(); if hideHud is set it instead
        // closes the menu and returns right after drawing.
        if (isHeld(65536) || gtype == 2 || gtype == 10) {
            sendKey(37, 1);
            if (hideHud) {
                active = false;
                drawAll(tickCount);
                return true;
            }

            begin();
        }

        int gold;
        if (isJustPressed(16416)) {
            gold = remainingScore();
            // Gold is taken from both the current gold and totalGold, and the purchase is recorded
            // with noMatchRounds before the header is saved.
            if (PlayerData.hasEnoughGold(gold)) {
                active = false;
                PlayerData.changeGold(-gold);
                PlayerData.totalGold -= gold;
                PlayerData.recordPurchase(noMatchRounds);
                saveHeader();
                saveHeader();
                drawAll(tickCount);
                return true;
            }

            sendKey(37, 1);
            cashMode = false;
            // If there is not enough gold, a command is queued when in-app purchase is off; when
            // it is on, the menu closes and state 24 is entered.
            if (!isIapEnabled()) {
                queueCommandB(520, 993);
            } else {
                active = false;
                if (level == 36) {
                    if (flagD)
                        switchState(false);
                    clockEnabled = flagD;
                    addFlags(131072);
                }

                setState(24);
            }
        } else if (gtype == 13) {
            sendKey(38, 1);
            active = false;
            cashMode = false;
            if (level == 36) {
                if (flagD)
                    switchState(false);
                clockEnabled = flagD;
                addFlags(131072);
            }

            if (isIapEnabled())
                setState(24);
        } else if (gtype == 14) {
            sendKey(37, 1);
            begin();
        }

        // With hideHud set, begin() runs by itself once time is up and quaternary sprite 3 has
        // finished; this requires at least four quaternary sprites.
        if (hideHud && active && timeUp() && Sprite.quaternarySprites[3].isFinished())
            begin();
        return false;
    }

    private static void markReachable(ArrayPool pool, int group, int[] flags) {
        // Out-of-range groups are ignored; link targets are not range-checked against flags.
        if (group < 0 || group >= pool.groupCount())
            return;

        for (int i = 0; i < pool.memberCount(group); ++i) {
            int idx = pool.member(group, i);
            for (int j = 0; j < pool.linkCount(idx); ++j) {
                int octx = pool.link(idx, j);
                // Only targets whose flag is negative are set to 1, so flags already 0 or above
                // are left as they are.
                if (flags[octx] < 0)
                    flags[octx] = 1;
            }
        }
    }

    private static boolean isClickable(int index) {
        switch (index) {
            case 1:
            case 13:
            case 29:
            case 30:
            case 39:
                return false;
            default:
                return true;
        }
    }

    private static boolean isSpecialOption(int index) {
        switch (index) {
            case 16:
            case 17:
            case 38:
            case 45:
            case 46:
            case 65:
                return true;
            default:
                return false;
        }
    }

    private static boolean isHoverable(int index) {
        switch (index) {
            case 34:
            case 42:
            case 43:
            case 49:
            case 55:
            case 62:
                return true;
            default:
                return false;
        }
    }

    private static boolean isUsableOption(int index) {
        switch (index) {
            case 2:
            case 5:
            case 9:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 32:
            case 35:
            case 37:
            case 41:
            case 42:
            case 47:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 67:
                return true;
            default:
                return false;
        }
    }

    private static void clearCacheEntry(int index) {
        if (slotBuffers == null)
            return;

        if (slotBuffers[index] != null)
            slotBuffers[index] = null;
    }

    public static void enableOverlay() {
        overlayMode = 1;
    }

    public static void disableOverlay() {
        overlayMode = 0;
    }

    static void drawViewport() {
        setClip(0, 0, getScreenWidth(), getScreenHeight());
    }
}
