public final class GameScreen extends BaseCanvas {
   private static boolean renderPending;
   public static int level;
   static boolean paused = false;
   static boolean showFps = false;
   public static int[][] tileMap;
   private static int lastAction;
   private static int nextState;
   private static int menuIndex;
   private static boolean released;
   private static int animFrame;
   private static int animSpeed;
   private static boolean backRequested;
   static Screen currentMenu2 = null;
   static Screen activeMenu = null;
   static byte[] bufferData;
   public static byte[][][] mapLayers;
   public static int[] scores;
   private static int[] cellFlags;
   static SpriteSheet[] sprites2;
   private static Sprite[] menuBanks;
   static Sprite canvas;
   static int activeCount3;
   static Sprite activeMenu2;
   static boolean dirty3;
   static boolean flagA;
   static boolean flagB;
   private static int overlayMode;
   public static int cursorX;
   public static boolean gameOver;
   public static int frameDelta;
   public static int comboTimer;
   public static int cameraX;
   public static int cameraY;
   public static int gridW;
   public static int cameraZoom;
   public static String playerName;
   private static String playerTitle;
   public static int[] enemyStates;
   private static Sprite backupSurface;
   public static int gameMode;
   static String cashKey;
   public static boolean enabled;
   static Widget[] buttons;
   public static boolean autoSelect;
   public static SpriteSheet[] sprites;
   private static int endTimeOffset;
   private static boolean finished;
   private static int sceneIndex;
   private static int sceneCount;
   private static int scenePrev;
   static int scrollOffset;
   static int activeParty;
   static boolean adFlag;
   static int animPhase;
   static int currentChapter;
   static int currentMode;
   static int currentSubMode;
   private static int levelBest;
   private static int counter;
   static int chargeTime;
   private static int chargeDuration;
   private static int hitsLeft;
   private static int dragDistance;
   static byte[][] cooldowns;
   private static int delay;
   private static int spawnTimer;
   static int hudFlags;
   static int powerTimer;
   private static boolean gameOverShown;
   private static int pauseTimer;
   private static int phaseCount;
   private static Sprite pendingItem;
   private static Sprite nextItem;
   private static Sprite lastItem;
   private static int healthA;
   private static int healthB;
   private static int healthMax;
   private static int ammoA;
   private static int ammoB;
   private static int ammoMax;
   static int[][] blockTable2;
   public static byte[][] imageBytes;
   public static short[][] animFramesA;
   public static short[][] animFramesB;
   static boolean[] computeCollision;
   private static int[][] codeGrid;
   static int activeSlot;
   static int extraCount;
   static int bonusCount;
   static int bonusPhase;
   static int bonusStage;
   static int extraIndex;
   static int codeMax;
   static int codeMin;
   static int codeLimit;

   /**
    * Draws one frame, back to front: buttons, player, stage layers, HUD and mode banner, dimming
    * and letterbox, revealed text, overlays, dialog, then the end fade. Later draws cover earlier
    * ones, so keep this order.
    */
   private static void renderFrame() {
      resetClip();
      Widget.beginFrame();
      if (buttons != null && flagB) {
         for (int index = 0; index < buttons.length; index++) {
            // A button is skipped only when props[0] is 2 and props[6] is not 1.
            if (buttons[index] != null && (buttons[index].props[0] != 2 || buttons[index].props[6] == 1)) {
               // Button 4 is left out here because the ring block below paints it after its ring.
               if (index != 4) {
                  buttons[index].paint();
               }

               if (index == 4 && buttons[index].props[6] == 1) {
                  // progress ring drawn behind the button
                  short progress = buttons[index].props[10];
                  BaseCanvas.setColor(3751239);
                  // The ring is a dark full disc, then a white arc of 360 - progress degrees, then
                  // a smaller dark disc on top. This leaves a 4 px band. For progress 90 the band
                  // is white over 270 degrees.
                  BaseCanvas.fillArc(buttons[index].x - 20, buttons[index].y - 20, 40, 40, 360);
                  BaseCanvas.setColor(16777215);
                  BaseCanvas.fillArc(buttons[index].x - 20, buttons[index].y - 20, 40, 40, 360 - progress);
                  BaseCanvas.setColor(3751239);
                  BaseCanvas.fillArc(buttons[index].x - 16, buttons[index].y - 16, 32, 32, 360);
                  buttons[index].paint();
               }
            }
         }
      }

      if (autoSelect) {
         resetViewport();
      }

      // The player is drawn when hudFlags is zero or below, or when bit 2 is set.
      if (hudFlags <= 0 || (hudFlags & 2) == 2) {
         Stage.player.paint();
      }

      Stage.drawEntities();
      Stage.drawEffects();
      Stage.drawForeground();
      if (flagA) {
         if (dirty3) {
            activeMenu2.draw();
            activeMenu2.update(frameDelta);
         }

         hud: {
            if (flagB) {
               // The bar appears only once delay reaches 16300, and never in modes 1 or 5 or while
               // loading.
               if ((currentMode != 4 || currentSubMode != 2) && delay >= 16300 && !isLoading() && currentMode != 1 && currentMode != 5) {
                  sprites[15].drawFrame(BaseCanvas.graphics, 0, 0, 37, 310, 0);
                  // The clip ends 2 px past backupSurface.x, so the fill frame is cut at the
                  // marker.
                  BaseCanvas.setClip(37, 310, backupSurface.x + 2 - 37, 10);
                  sprites[15].drawFrame(BaseCanvas.graphics, 4, 0, 37, 310, 0);
                  resetClip();
                  backupSurface.draw();
               }

               int filled = Stage.player.getReadyCount();
               int capacity = Stage.player.getCapacity();
               sprites2[12].drawPart(BaseCanvas.graphics, 3, 28, 30, 0);

               // Slots sit 24 px apart starting at x 28. Slot 2 is at 76.
               for (int slot = 0; slot < capacity; slot++) {
                  sprites2[12].drawPart(BaseCanvas.graphics, 1, 28 + slot * 24, 30, 0);
               }

               if (powerTimer > 0) {
                  int current = Stage.player.getReadyCount();
                  // The gauge is drawn only when a slot is left to fill and the player state is
                  // not 9.
                  if (Stage.player.state != 9 && current >= 0 && Stage.player.getReadyCount() < Stage.player.getCapacity()) {
                     int slotX = 28 + current * 24;
                     sprites2[12].drawPart(BaseCanvas.graphics, 13, slotX, 30, 0);
                     sprites2[12].drawPart(BaseCanvas.graphics, 14, slotX, 30, 0);
                     sprites2[12].getPartBounds(Widget.bounds, 0, 0, 0);
                     // The clip width scales the gauge fill by powerTimer out of 18000. With a
                     // part 20 px wide and powerTimer 9000, 20 * 9000 / 18000 = 10 px is shown.
                     BaseCanvas.setClip(slotX + Widget.bounds[0], 30 + Widget.bounds[1], (Widget.bounds[2] - Widget.bounds[0]) * powerTimer / 18000, Widget.bounds[3] - Widget.bounds[1]);
                     sprites2[12].drawPart(BaseCanvas.graphics, 0, slotX, 30, 0);
                     resetClip();
                  }
               }

               int readyCount;
               boolean charging;
               // The assignment inside the condition also sets readyCount for the else path.
               if ((readyCount = Stage.player.getReadyCount()) > 0 && isAt(5)) {
                  int chargeX = 28 + readyCount * 24;
                  // The charging slot is the last ready one, readyCount - 1. For readyCount 3 that
                  // is 28 + 3 * 24 - 24 = 76.
                  chargeX -= 24;
                  sprites2[12].drawPart(BaseCanvas.graphics, 13, chargeX, 30, 0);
                  sprites2[12].drawPart(BaseCanvas.graphics, 14, chargeX, 30, 0);
                  sprites2[12].getPartBounds(Widget.bounds, 0, 0, 0);
                  // The fill shrinks as chargeTime nears chargeDuration. chargeDuration must be
                  // nonzero here. With chargeDuration 1000 and chargeTime 250, three quarters of
                  // the width is drawn.
                  BaseCanvas.setClip(chargeX + Widget.bounds[0], 30 + Widget.bounds[1], (Widget.bounds[2] - Widget.bounds[0]) * (chargeDuration - chargeTime) / chargeDuration, Widget.bounds[3] - Widget.bounds[1]);
                  sprites2[12].drawPart(BaseCanvas.graphics, 0, chargeX, 30, 0);
                  resetClip();
                  charging = true;
               } else {
                  charging = false;
               }

               // The charging slot already got its partial fill above, so one fewer slot is drawn
               // full below.
               if (charging) {
                  filled--;
               }

               for (int slot = 0; slot < filled; slot++) {
                  sprites2[12].drawPart(BaseCanvas.graphics, 0, 28 + slot * 24, 30, 0);
               }

               resetClip();
               if (overlayMode != 0
                  && !showFps
                  && !isMode7()
                  && Equipment.selected != null
                  && (!Equipment.selected.isRanged() || Equipment.rangedEnabled())
                  && (!Equipment.selected.isThrown() || Equipment.thrownEnabled())
                  && (!Equipment.selected.isSpecial() || Equipment.specialEnabled())) {
                  if (Equipment.selected.isRanged()) {
                     sprites2[12].drawPart(BaseCanvas.graphics, 16, 216, 295, 0);
                  } else if (Equipment.selected.isThrown()) {
                     sprites2[12].drawPart(BaseCanvas.graphics, 17, 216, 295, 0);
                  } else {
                     sprites2[12].drawPart(BaseCanvas.graphics, 12, 216, 295, 0);
                  }

                  int ammo;
                  if (!Equipment.selected.isRanged() && !Equipment.selected.isThrown()) {
                     ammo = Equipment.selected.data[7];
                  } else {
                     ammo = Equipment.selected.data[12];
                  }

                  // Ammo pips run leftward in 18 px steps from x 216.
                  for (int slot = 0; slot < ammo; slot++) {
                     sprites2[12].drawPart(BaseCanvas.graphics, 11, 216 + slot * -18, 295, 0);
                  }
               }

               if (Stage.player != null && !Settings.minimalHud) {
                  // The five sprites are made once and reused every frame.
                  if (menuBanks == null) {
                     menuBanks = new Sprite[5];

                     for (int index = 0; index < menuBanks.length; index++) {
                        menuBanks[index] = new Sprite(sprites[17], 85, 90);
                     }
                  }

                  // level badge followed by its digits, with a fill gauge on the badge
                  if (Stage.player.data[58] > 0) {
                     int playerLevel = Stage.player.getLevel();
                     int badgeFrame = 22;
                     // The badge frame depends on the level: 21 for levels 1 to 20, 23 for level
                     // 21, 22 otherwise. Only frame 21 gets the fill gauge.
                     if (playerLevel >= 1 && playerLevel <= 20) {
                        badgeFrame = 21;
                     } else if (playerLevel >= 21 && playerLevel <= 21) {
                        badgeFrame = 23;
                     }

                     sprites[17].getFrameBounds(Widget.bounds, 21, 0, 0, 0, 0);
                     String digits = BaseCanvas.formatNumber(playerLevel, 0);
                     int used = 0;
                     // Slot 0 always holds the badge. Digit slots follow at 20 px steps from the x
                     // of button 12.
                     menuBanks[used].setAnimation(badgeFrame, -1);
                     menuBanks[used++].setPosition(buttons[10].props[2], buttons[10].props[3]);
                     int digitX = buttons[12].props[2];

                     for (int index = 0; index < digits.length(); index++) {
                        // Subtracting 48 turns each digit character '0'..'9' into 0..9, which
                        // selects animations 11..20.
                        menuBanks[used].setAnimation(11 + digits.charAt(index) - 48, -1);
                        menuBanks[used++].setPosition(digitX, buttons[12].props[3]);
                        digitX += 20;
                     }

                     for (int index = 0; index < used; index++) {
                        menuBanks[index].draw();
                        if (index == 0 && badgeFrame == 21) {
                           // The overlay borrows the slot just past the last drawn one. With the
                           // badge plus three digits, used is 4 and the overlay takes index 4, the
                           // last of the 5 slots.
                           menuBanks[used].setAnimation(22, -1);
                           menuBanks[used].setPosition(menuBanks[index].x, menuBanks[index].y);
                           int barHeight = Widget.bounds[3] - Widget.bounds[1];
                           // The divisor falls by 10 per level but never drops below 64. Level 3
                           // gives 130. Level 10 gives 60, which is raised to 64.
                           int divisor = Math.max(160 - Stage.player.getLevel() * 10, 64);
                           // The gauge height grows with level times data[58], divided by 21 and
                           // by the divisor. With barHeight 40, level 3 and data[58] 91: 40 * 3 *
                           // 91 = 10920, then / 21 = 520, then / 130 = 4 px.
                           int fill = barHeight * Stage.player.getLevel() * Stage.player.data[58] / 21 / divisor;
                           // The clip keeps only the bottom fill pixels of the badge, so the
                           // overlay rises from the bottom as fill grows.
                           BaseCanvas.setClip(menuBanks[index].x + Widget.bounds[0], menuBanks[index].y + Widget.bounds[1] + (barHeight - fill), Widget.bounds[2] - Widget.bounds[0], fill);
                           menuBanks[used].draw();
                           menuBanks[used].update(frameDelta);
                           resetClip();
                        }

                        menuBanks[index].update(frameDelta);
                     }
                  }
               }

               // mode banner
               if (!isLoading() && currentMenu2.id != 155) {
                  sprites[60].setPalette(0);
                  int messageId;
                  int value;
                  switch (currentMode) {
                     case 0:
                        messageId = 463;
                        value = counter;
                        break;
                     case 1:
                        messageId = 465;
                        value = Stage.getRemaining();
                        // These modes pin phaseCount at 7000 so the banner never waits on its
                        // phase count.
                        phaseCount = 7000;
                        break;
                     case 2:
                        messageId = 464;
                        value = dragDistance;
                        break;
                     case 4:
                        messageId = 483;
                        value = 1;
                        phaseCount = 7000;
                        break;
                     case 5:
                        messageId = 418;
                        value = Stage.getRemaining();
                        phaseCount = 7000;
                        break;
                     case 6:
                        messageId = 464;
                        value = hitsLeft;
                        break;
                     default:
                        phaseCount = 7000;
                        // Modes without a banner mark the phase as done and leave the whole hud
                        // block.
                        break hud;
                  }

                  // A null pendingItem marks the first banner frame. The three sprites are built
                  // once, and auto mode is switched on with flag 256.
                  if (pendingItem == null) {
                     sendKey(78, 1);
                     addFlags(256);
                     autoSelect = true;
                     pendingItem = new Sprite(sprites2[7], 170, 0);
                     pendingItem.setAnimation(0, 1);
                     nextItem = new Sprite(sprites2[7], 170, 0);
                     lastItem = new Sprite(sprites2[7], 120, 0);
                     lastItem.setAnimation(12, 1);
                  }

                  // Flag 512 is consumed here, so this setup runs once per request. autoSelect is
                  // then taken from flag 256.
                  if (hasFlags(512)) {
                     removeFlags(512);
                     autoSelect = hasFlags(256);
                     int itemFrame;
                     // -1 means the cell has no entry; the default frame 9 is used instead.
                     if ((itemFrame = cellValue(currentChapter, currentMode, 9)) == -1) {
                        itemFrame = 9;
                     }

                     int sheetFrame = 0;
                     SpriteSheet sheet = null;
                     int palette = 0;
                     // These frame codes redirect the icon to another sheet, frame and palette.
                     // Any other code is an animation index on the existing sheet.
                     if (itemFrame == 8) {
                        sheet = sprites[26];
                        sheetFrame = 0;
                        palette = 1;
                     } else if (itemFrame == 21) {
                        sheet = sprites[25];
                        sheetFrame = 21;
                        palette = 3;
                     } else if (itemFrame == 24) {
                        sheet = sprites[25];
                        sheetFrame = 0;
                        palette = 3;
                     } else if (itemFrame == 33) {
                        sheet = sprites2[7];
                        sheetFrame = 38;
                        palette = 0;
                     } else {
                        nextItem.setAnimation(itemFrame, -1);
                     }

                     if (sheet != null) {
                        nextItem.setSheet(sheet);
                        nextItem.setAnimation(sheetFrame, -1);
                        nextItem.getSheet().setPalette(palette);
                     }

                     pendingItem.setPosition(170, 0);
                     if ((ammoA = cellValue(currentChapter, currentMode, 10)) == -1) {
                        ammoA = 9;
                     }

                     int mode = currentMode;
                     int titleId;
                     // The bounds check keeps out-of-range modes from indexing codeGrid. Those get
                     // -1.
                     if (mode >= 0 && mode < codeGrid[currentChapter].length) {
                        if (mode == 4) {
                           // In mode 4 the title code is offset by the cooldown byte for the same
                           // chapter.
                           titleId = codeGrid[currentChapter][mode] + cooldowns[currentChapter][mode];
                        } else {
                           titleId = codeGrid[currentChapter][mode];
                        }
                     } else {
                        titleId = -1;
                     }

                     // In mode 4 each party's bonus counter of 1 or 2 replaces the title with a
                     // fixed message. Other counter values keep the grid title.
                     if (activeParty == 0 && isMode4()) {
                        if (bonusCount == 1) {
                           titleId = 446;
                        }

                        if (bonusCount == 2) {
                           titleId = 447;
                        }
                     }

                     if (activeParty == 1 && isMode4()) {
                        if (bonusPhase == 1) {
                           titleId = 452;
                        }

                        if (bonusPhase == 2) {
                           titleId = 453;
                        }
                     }

                     if (activeParty == 2 && isMode4()) {
                        if (bonusStage == 1) {
                           titleId = 458;
                        }

                        if (bonusStage == 2) {
                           titleId = 459;
                        }
                     }

                     // Ids are stored as shorts in widget props, so they must fit 16 bits.
                     Widget.widgets[2].props[5] = (short)titleId;
                     Widget.widgets[1].props[5] = (short)messageId;
                     if (currentMode == 2) {
                        Widget.widgets[3].props[6] = 0;
                        Widget.widgets[5].props[6] = 0;
                        Widget.widgets[10].props[7] = 0;
                        Widget.widgets[11].props[6] = 0;
                        Widget.widgets[12].props[6] = 0;
                        Widget.widgets[14].props[6] = 0;
                        Widget.widgets[16].props[6] = 0;
                        Widget.widgets[17].props[6] = 0;
                        Widget.widgets[18].props[6] = 0;
                        Widget.widgets[13].props[6] = 0;
                     } else if (currentMode == 0) {
                        Widget.widgets[4].props[6] = 0;
                        Widget.widgets[5].props[6] = 0;
                        Widget.widgets[10].props[7] = 0;
                        Widget.widgets[11].props[6] = 0;
                        Widget.widgets[12].props[6] = 0;
                        Widget.widgets[14].props[6] = 0;
                        int iconFrame;
                        if ((iconFrame = cellValue(currentChapter, currentMode, 11)) == -1) {
                           iconFrame = 1;
                        }

                        // Codes 1, 44 and 47 switch widget 3 to another sheet and palette. Codes 1
                        // and 44 also move it down 50 px. Any other code is used as the frame as
                        // is.
                        if (iconFrame == 1) {
                           Widget.widgets[3].loadSheet(26);
                           iconFrame = 2;
                           Widget.widgets[3].getSheet().setPalette(1);
                           Widget.widgets[3].props[3] += 50;
                        } else if (iconFrame == 44) {
                           Widget.widgets[3].loadSheet(25);
                           iconFrame = 76;
                           Widget.widgets[3].getSheet().setPalette(3);
                           Widget.widgets[3].props[3] += 50;
                        } else if (iconFrame == 47) {
                           Widget.widgets[3].loadSheet(25);
                           Widget.widgets[3].getSheet().setPalette(3);
                           iconFrame = 0;
                        }

                        Widget.widgets[3].props[5] = (short)iconFrame;
                        Widget.widgets[16].props[6] = 0;
                        Widget.widgets[17].props[6] = 0;
                        Widget.widgets[18].props[6] = 0;
                        Widget.widgets[13].props[6] = 0;
                     } else if (currentMode == 1) {
                        Widget.widgets[4].props[6] = 0;
                        Widget.widgets[3].props[6] = 0;
                        Widget.widgets[6].props[7] = 0;
                        Widget.widgets[7].props[6] = 0;
                        Widget.widgets[9].props[6] = 0;
                        Widget.widgets[8].props[7] = 0;
                        Widget.widgets[11].props[6] = 0;
                        Widget.widgets[12].props[6] = 0;
                        Widget.widgets[14].props[6] = 0;
                        Widget.widgets[16].props[6] = 0;
                        Widget.widgets[17].props[6] = 0;
                        Widget.widgets[18].props[6] = 0;
                        Widget.widgets[13].props[6] = 0;
                     } else if (currentMode == 5) {
                        Widget.widgets[4].props[6] = 0;
                        Widget.widgets[3].props[6] = 0;
                        Widget.widgets[6].props[7] = 0;
                        Widget.widgets[7].props[6] = 0;
                        Widget.widgets[9].props[6] = 0;
                        Widget.widgets[8].props[7] = 0;
                        Widget.widgets[10].props[7] = 0;
                        Widget.widgets[11].props[6] = 0;
                        Widget.widgets[12].props[6] = 0;
                        Widget.widgets[14].props[6] = 0;
                        Widget.widgets[16].props[6] = 0;
                        Widget.widgets[17].props[6] = 0;
                        Widget.widgets[18].props[6] = 0;
                        Widget.widgets[13].props[6] = 0;
                     } else if (currentMode == 6) {
                        Widget.widgets[15].loadSheet(34);
                        Widget.widgets[15].props[5] = 0;
                        Widget.widgets[4].props[6] = 0;
                        Widget.widgets[3].props[6] = 0;
                        Widget.widgets[6].props[7] = 1;
                        Widget.widgets[8].props[7] = 1;
                        Widget.widgets[7].props[6] = 1;
                        Widget.widgets[9].props[6] = 1;
                        Widget.widgets[10].props[7] = 0;
                        Widget.widgets[11].props[6] = 0;
                        Widget.widgets[12].props[6] = 0;
                        Widget.widgets[14].props[6] = 0;
                        Widget.widgets[5].props[6] = 0;
                        Widget.widgets[15].props[6] = 1;
                        Widget.widgets[16].props[6] = 0;
                        Widget.widgets[17].props[6] = 0;
                        Widget.widgets[18].props[6] = 0;
                        Widget.widgets[13].props[6] = 0;
                     } else if (currentMode == 4) {
                        // Here the variant comes from the cooldowns row of activeParty, while the
                        // title above uses currentChapter.
                        byte variant = cooldowns[activeParty][4];
                        if (variant == 2) {
                           Widget.widgets[12].props[6] = 1;
                           int sheetIndex = 19;
                           int frameIndex = 79;
                           Widget.widgets[14].props[6] = 1;
                           Widget.widgets[14].loadSheet(0);
                           // The widget takes the stage clock as a short, so large clock values
                           // wrap.
                           Widget.widgets[14].props[7] = (short)Stage.clock;
                           Widget.widgets[18].props[6] = 0;
                           if (activeParty == 1) {
                              sheetIndex = 36;
                              frameIndex = 18;
                              Widget.widgets[16].props[6] = 0;
                              Widget.widgets[17].props[6] = 0;
                              Widget.widgets[12].props[6] = 0;
                           }

                           if (activeParty == 2) {
                              sheetIndex = 1;
                              frameIndex = 35;
                              Widget.widgets[16].props[6] = 0;
                              Widget.widgets[17].props[6] = 0;
                              Widget.widgets[12].props[6] = 0;
                              Widget.widgets[18].props[6] = 1;
                              Widget.widgets[18].loadSheet(0);
                              Widget.widgets[18].props[7] = (short)Stage.clock;
                              Widget.widgets[14].props[6] = 0;
                              // Party 2 uses widget 18 in place of widget 11 through the swap.
                              swapWidgets(Widget.widgets[18], Widget.widgets[11], 0, 0);
                           }

                           Widget.widgets[11].loadSheet(sheetIndex);
                           Widget.widgets[11].props[5] = (short)frameIndex;
                           Widget.widgets[11].props[8] = -1;
                           Widget.widgets[3].props[6] = 0;
                           Widget.widgets[4].props[6] = 0;
                           Widget.widgets[5].props[6] = 0;
                           Widget.widgets[4].props[6] = 0;
                           Widget.widgets[3].props[6] = 0;
                           Widget.widgets[6].props[7] = 0;
                           Widget.widgets[7].props[6] = 0;
                           Widget.widgets[9].props[6] = 0;
                           Widget.widgets[8].props[7] = 0;
                           Widget.widgets[10].props[7] = 0;
                           Widget.widgets[16].props[6] = 0;
                           Widget.widgets[17].props[6] = 0;
                           Widget.widgets[13].props[6] = 0;
                        } else if (variant == 1) {
                           Widget.widgets[13].props[6] = 1;
                           int sheetIndex = 19;
                           int frameIndex = 79;
                           if (activeParty == 1) {
                              sheetIndex = 36;
                              frameIndex = 18;
                              Widget.widgets[16].props[6] = 0;
                              Widget.widgets[17].props[6] = 0;
                              Widget.widgets[13].setEnabled(false);
                           }

                           if (activeParty == 2) {
                              sheetIndex = 1;
                              frameIndex = 35;
                              Widget.widgets[16].props[6] = 0;
                              Widget.widgets[17].props[6] = 0;
                              Widget.widgets[13].setEnabled(false);
                              swapWidgets(Widget.widgets[18], Widget.widgets[11], 0, 0);
                           }

                           Widget.widgets[11].loadSheet(sheetIndex);
                           Widget.widgets[11].props[5] = (short)frameIndex;
                           Widget.widgets[11].props[8] = -1;
                           Widget.widgets[3].props[6] = 0;
                           Widget.widgets[4].props[6] = 0;
                           Widget.widgets[5].props[6] = 0;
                           Widget.widgets[4].props[6] = 0;
                           Widget.widgets[3].props[6] = 0;
                           Widget.widgets[6].props[7] = 0;
                           Widget.widgets[7].props[6] = 0;
                           Widget.widgets[9].props[6] = 0;
                           Widget.widgets[8].props[7] = 0;
                           Widget.widgets[10].props[7] = 0;
                           Widget.widgets[12].props[6] = 0;
                           Widget.widgets[14].props[6] = 0;
                           Widget.widgets[16].props[6] = 0;
                           Widget.widgets[17].props[6] = 0;
                           Widget.widgets[18].props[6] = 1;
                           Widget.widgets[18].loadSheet(0);
                           Widget.widgets[18].props[7] = (short)Stage.clock;
                        } else if (variant == 0) {
                           Widget.widgets[16].props[6] = 1;
                           Widget.widgets[17].props[6] = 1;
                           int sheetIndex = 19;
                           int frameIndex = 79;
                           if (activeParty == 1) {
                              sheetIndex = 36;
                              frameIndex = 18;
                              Widget.widgets[16].props[6] = 0;
                              Widget.widgets[17].props[6] = 0;
                           }

                           if (activeParty == 2) {
                              sheetIndex = 1;
                              frameIndex = 35;
                              Widget.widgets[16].props[6] = 0;
                              Widget.widgets[17].props[6] = 0;
                              swapWidgets(Widget.widgets[18], Widget.widgets[11], 0, 0);
                           }

                           Widget.widgets[11].loadSheet(sheetIndex);
                           Widget.widgets[11].props[5] = (short)frameIndex;
                           Widget.widgets[11].props[8] = -1;
                           Widget.widgets[16].loadSheet(16);
                           Widget.widgets[16].props[5] = 14;
                           Widget.widgets[16].props[8] = -1;
                           Widget.widgets[17].loadSheet(16);
                           Widget.widgets[17].props[5] = 14;
                           Widget.widgets[17].props[8] = -1;
                           Widget.widgets[3].props[6] = 0;
                           Widget.widgets[4].props[6] = 0;
                           Widget.widgets[5].props[6] = 0;
                           Widget.widgets[4].props[6] = 0;
                           Widget.widgets[3].props[6] = 0;
                           Widget.widgets[6].props[7] = 0;
                           Widget.widgets[7].props[6] = 0;
                           Widget.widgets[9].props[6] = 0;
                           Widget.widgets[8].props[7] = 0;
                           Widget.widgets[10].props[7] = 0;
                           Widget.widgets[12].props[6] = 0;
                           Widget.widgets[14].props[6] = 0;
                           Widget.widgets[18].props[6] = 1;
                           Widget.widgets[18].loadSheet(0);
                           Widget.widgets[18].props[7] = (short)Stage.clock;
                           Widget.widgets[13].props[6] = 0;
                        }
                     }
                  }

                  if (delay < 20000) {
                     if (delay > 16000) {
                        // step goes from 0 to 80 as delay runs from 16000 to 20000. At delay
                        // 16200, step is 4 and healthA rises by 4 * 4 * 6 = 96. At 17000, step is
                        // 20 and healthA drops by 20 << 4 = 320.
                        int step = 80 * (delay - 16000) / 4000;
                        // Before 16300 the offset eases in and stops at 30. From 16300 on it
                        // slides away, which eventually sends healthA below -1000 and hands over
                        // to the banner branch.
                        if (delay < 16300) {
                           if (healthA < 30) {
                              healthA += step * step * 6;
                           } else {
                              healthA = 30;
                           }
                        } else {
                           healthA -= step << 4;
                        }
                     } else if (isJustPressed(16416)) {
                        // A press jumps straight to 16300, which skips the ease-in and starts the
                        // slide-out at once.
                        delay = 16300;
                        sendKey(38, 1);
                     } else {
                        autoSelect = true;
                     }
                  }

                  // Game over forces the offset far below -1000, so the widget pass is skipped and
                  // only the banner branch runs.
                  if (gameOverShown) {
                     healthA = -2000;
                     delay = 16300;
                  }

                  // healthA is the vertical offset of every HUD widget. Once it falls below -1000
                  // the widgets count as gone and the banner takes over.
                  if (healthA >= -1000) {
                     int alpha = healthMax;

                     for (int index = 0; index < Widget.count; index++) {
                        Widget widget;
                        if ((widget = Widget.widgets[index]) != null) {
                           // Only alpha 100 draws opaque. Any other value, including above 100,
                           // draws translucent.
                           if (alpha == 100) {
                              widget.setTranslucent(false);
                           } else {
                              widget.setTranslucent(true);
                           }

                           widget.layout();
                           if (widget.kind == 2) {
                              widget.data[0] = alpha;
                              widget.drawImage(BaseCanvas.graphics, 0, healthA);
                           } else if (widget.kind == 4) {
                              widget.data[0] = alpha;
                              widget.drawLabel(BaseCanvas.graphics, 0, healthA);
                           } else if (widget.kind == 5) {
                              widget.data[0] = alpha;
                              // Kind 5 content is clipped to its own box, shifted by the same
                              // offset. The full-screen clip is restored afterwards so later draws
                              // are not cut.
                              BaseCanvas.setClip(widget.x, widget.y + healthA, widget.props[7], widget.props[8]);
                              widget.drawContent(BaseCanvas.graphics, 0, healthA + widget.data[2]);
                              BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                           }
                        }
                     }

                     if (currentMode == 0) {
                     }
                  } else {
                     if (pauseTimer < 0) {
                        phaseCount += 90;
                     }

                     // In modes other than 1, 5 and 4 the pending item drops in at y pauseTimer.
                     if (1 != currentMode && 5 != currentMode && 4 != currentMode) {
                        pendingItem.update(frameDelta);
                        pendingItem.setPosition(170, pauseTimer);
                        pendingItem.draw();
                     } else {
                        if (4 != currentMode) {
                           int bannerY = ammoB;
                           sprites[15].drawFrame(BaseCanvas.graphics, 0, 0, 30, bannerY + 130, 0);
                           BaseCanvas.setClip(30, bannerY + 130, backupSurface.x + 2 - 30, 10);
                           sprites[15].drawFrame(BaseCanvas.graphics, 4, 0, 30, bannerY + 130, 0);
                           resetClip();
                           backupSurface.setPosition(backupSurface.x, bannerY + 130);
                           backupSurface.draw();
                        }

                        // The banner slides in 82 px per frame and stops at exactly 170. From 0
                        // that gives 82, 164, then 170.
                        if (ammoB + 82 < 170) {
                           ammoB += 82;
                        } else {
                           ammoB = 170;
                        }
                     }

                     // Modes 1 and 5 count as shown once the slide reaches 170. Other modes wait
                     // for the pending item animation. Mode 4 and game over are always shown.
                     boolean shown = 1 != currentMode && 5 != currentMode ? pendingItem.isAnimationDone() : ammoB >= 170;
                     if (4 == currentMode) {
                        shown = true;
                     }

                     if (gameOverShown) {
                        shown = true;
                     }

                     if (shown) {
                        int bannerWidth = pendingItem.getSheet().getFrameWidth(3);
                        String message = formatMessage(messageId, value, levelBest);
                        sprites[60].measure(message);
                        int offsetX = (bannerWidth - SpriteSheet.lastWidth()) / 2;
                        int iconWidth = nextItem.getSheet().getFrameWidth(nextItem.getSheet().getAnimationFrame(nextItem.getAnimation(), 0));
                        if (nextItem.getScale() > 0 && nextItem.getScale() < 100) {
                           iconWidth = nextItem.getSheet().getFrameWidth(nextItem.getSheet().getAnimationFrame(nextItem.getAnimation(), 0)) * nextItem.getScale() / 100;
                        }

                        int textX = offsetX + 170 - bannerWidth / 2 + iconWidth / 2;
                        // the value inside the message pulses while spawnTimer runs
                        boolean pulsing;
                        if (spawnTimer > 0) {
                           // The value scales from 180 % at spawnTimer 400 down to 100 %. At 200
                           // it is 140 %. Below 5 the integer division gives exactly 100, and the
                           // plain draw takes over.
                           int scale = 100 + 80 * spawnTimer / 400;
                           if (spawnTimer > 0) {
                              spawnTimer -= frameDelta;
                           }

                           if (scale != 100) {
                              SpriteSheet font = sprites[60];
                              font.setPalette(1);
                              String text = formatMessage(messageId, value, levelBest);
                              String valueText = Integer.toString(value);
                              int valueIndex;
                              // The split needs the value text after position 0. If the value is
                              // missing, or is the very first text, this falls back to the plain
                              // draw path.
                              if ((valueIndex = text.indexOf(valueText)) > 0) {
                                 String prefix = text.substring(0, valueIndex);
                                 font.drawString(BaseCanvas.graphics, prefix, textX, 0, 20);
                                 font.measure(prefix);
                                 int valueX = textX + SpriteSheet.lastWidth();
                                 font.measure(valueText);
                                 int valueCenter = valueX + SpriteSheet.lastWidth() / 2;
                                 font.setPalette(1);
                                 font.drawString(BaseCanvas.graphics, text.substring(valueIndex + valueText.length()), valueX + SpriteSheet.lastWidth(), 0, 20);
                                 font.setPalette(2);
                                 // Palette 2 marks the scaled value. Palette 1 is set again before
                                 // the suffix because measure calls run in between.
                                 font.drawScaledString(BaseCanvas.graphics, valueText, valueCenter, 0 + SpriteSheet.lastHeight() / 2, 3, scale);
                                 pulsing = true;
                              } else {
                                 font.setPalette(0);
                                 pulsing = false;
                              }
                           } else {
                              pulsing = false;
                           }
                        } else {
                           pulsing = false;
                        }

                        if (!pulsing) {
                           // Game over in mode 4 of chapter 2 ends the banner hold at once instead
                           // of counting frames.
                           if (gameOverShown && 4 == currentMode && currentChapter == 2) {
                              ammoMax = 30;
                              autoSelect = false;
                              removeFlags(256);
                           }

                           // In modes 1, 5 and 4, ammoMax++ counts frames. Until it passes 30 the
                           // block is left early. At 30 it is pinned and the auto flag (256) is
                           // dropped. Other modes leave early once phaseCount reaches 7000.
                           if (phaseCount >= 7000 || 1 == currentMode || 5 == currentMode || 4 == currentMode) {
                              // The || short-circuits, so ammoMax only advances in modes 1, 5 and
                              // 4.
                              if (1 != currentMode && 5 != currentMode && 4 != currentMode || ammoMax++ < 30) {
                                 break hud;
                              }

                              ammoMax = 30;
                              autoSelect = false;
                              removeFlags(256);
                              break hud;
                           }

                           if (gameOverShown) {
                              ammoMax = 30;
                              autoSelect = false;
                              removeFlags(256);
                           }

                           sprites[60].setPalette(1);
                           sprites[60].drawString(BaseCanvas.graphics, formatMessage(messageId, value, levelBest), offsetX + 170 - (bannerWidth >> 1) + (iconWidth >> 1), 2 + pauseTimer, 20);
                           sprites[60].setPalette(0);
                           updateHint(offsetX + 170 - bannerWidth / 2, 2 + pauseTimer);
                           if (level == 43) {
                              // lastItem.x == 0 is used as "not yet placed", so the position is
                              // set once.
                              if (pauseTimer < -160 && lastItem.x == 0) {
                                 lastItem.setPosition(120, 0);
                              }

                              if (pauseTimer < -160) {
                                 // The key is sent when the icon animation reaches frame 9.
                                 if (lastItem.getFrame() == 9) {
                                    sendKey(78, 1);
                                 }

                                 lastItem.update(frameDelta);
                                 lastItem.draw();
                                 int yShift = 0;
                                 if (ammoA == 18) {
                                    yShift = 5;
                                 }

                                 int iconY = lastItem.getSheet().getFrameHeight(lastItem.getAnimation(), lastItem.getFrame());
                                 int iconX = offsetX + 120 - bannerWidth / 2;
                                 SpriteSheet sheet = null;
                                 int frame = 0;
                                 int palette = 0;
                                 // Listed ammoA values map to a fixed frame on sprites2[7]. Any
                                 // other value draws ammoA itself as the frame number, below.
                                 switch (ammoA) {
                                    case 8:
                                    case 18:
                                       sheet = sprites2[7];
                                       frame = 40;
                                       palette = 1;
                                       break;
                                    case 20:
                                    case 21:
                                       sheet = sprites2[7];
                                       frame = 41;
                                       break;
                                    case 23:
                                    case 24:
                                       sheet = sprites2[7];
                                       frame = 39;
                                       break;
                                    case 30:
                                       sheet = sprites2[7];
                                       frame = 42;
                                       palette = 0;
                                       break;
                                    default:
                                       break;
                                 }

                                 boolean drawn;
                                 if (sheet != null) {
                                    sheet.setPalette(palette);
                                    // This branch applies only if the chosen sheet is sprites[34].
                                    // Every listed case picks sprites2[7].
                                    if (sheet == sprites[34]) {
                                       sheet.drawFrame(BaseCanvas.graphics, frame, 0, iconX - 5, iconY + 13 - 17, 0);
                                    } else {
                                       sheet.drawFrame(BaseCanvas.graphics, frame, 0, iconX, iconY + 13, 0);
                                    }

                                    sheet.setPalette(0);
                                    drawn = true;
                                 } else {
                                    drawn = false;
                                 }

                                 if (!drawn) {
                                    sprites2[7].drawFrame(BaseCanvas.graphics, ammoA, 0, iconX - 5, iconY + 2 + yShift, 0);
                                 }

                                 sprites[60].setPalette(1);
                                 sprites[60].drawString(BaseCanvas.graphics, formatMessage(messageId, value, levelBest), offsetX + 120 - bannerWidth / 2 + iconWidth / 2 + 15, iconY - 10 + yShift, 20);
                                 sprites[60].setPalette(0);
                              }

                              // The banner climbs 12 px per frame. About 14 frames after it
                              // reaches 0, pauseTimer passes -160 and the level 43 icon appears.
                              pauseTimer -= 12;
                           }
                        } else {
                           updateHint(offsetX + 170 - bannerWidth / 2, 2 + pauseTimer);
                        }

                        // The key goes out only on the first shown frame. healthB then counts up
                        // to 20, where auto mode is cleared.
                        if (++healthB == 1) {
                           sendKey(78, 1);
                        }

                        if (healthB >= 20) {
                           healthB = 20;
                           autoSelect = false;
                           removeFlags(256);
                        }
                     }
                  }
               } else {
                  phaseCount = 7000;
               }
            }
         }

         if (Stage.busy && sprites[17] != null) {
            // The modulo keeps the frame inside animation 71 however large cursorX grows.
            sprites[17].drawFrame(BaseCanvas.graphics, 71, cursorX % sprites[17].getFrameCount(71), 50, 270, 0);
         }
      }

      Stage.player.paintEffects();
      if (sceneCount > 0 || scenePrev > 0) {
         // Alpha 80 in the top byte with zero colour bits gives a translucent black wash.
         BaseCanvas.setArgbColor(80 << 24);
         BaseCanvas.fillTranslucentRect(BaseCanvas.graphics, 0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
         sceneCount -= frameDelta;
         scenePrev -= frameDelta;
         // Both timers are clamped at 0 so the wash stops once both have run out.
         if (sceneCount <= 0) {
            sceneCount = 0;
         }

         if (scenePrev <= 0) {
            scenePrev = 0;
         }
      }

      if (comboTimer > 0) {
         BaseCanvas.setColor(0);
         BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), comboTimer);
         // The bars grow from the top and bottom edges. The bottom edge is taken as y 320.
         BaseCanvas.fillRect(0, 320 - comboTimer, BaseCanvas.getScreenWidth(), comboTimer);
      }

      // text revealed one character per frame; '#' marks a line break
      if (cameraX != 0 && playerName != null) {
         // A leading backslash makes the reveal start at 2 characters.
         if (cameraY < 2 && playerName.charAt(0) == '\\') {
            cameraY = 2;
         }

         // cameraY counts revealed characters and cameraX is the limit. Past it the status is
         // cleared.
         if (cameraY < cameraX) {
            // The cut is capped at the string length so substring stays in range.
            playerTitle = cameraY < playerName.length() ? playerName.substring(0, cameraY) : playerName;

            for (int index = 0; index < playerTitle.length(); index++) {
               if (playerTitle.charAt(index) == '#') {
                  // Each '#' becomes a single '\n', so the length stays the same and the loop
                  // index stays valid.
                  playerTitle = new StringBuffer()
                     .append(playerTitle.substring(0, index))
                     .append('\n')
                     .append(playerTitle.substring(index + 1, playerTitle.length()))
                     .toString();
               }
            }

            sprites[60].drawWrappedString(BaseCanvas.graphics, playerTitle, gridW, cameraZoom, 20);
            cameraY++;
         } else {
            clearStatus();
         }
      }

      renderOverlay();
      renderOverlay();
      if (Dialog.current != null) {
         Dialog.current.paint();
      }

      if (finished) {
         BaseCanvas.paintFade(BaseCanvas.graphics);
         // sceneIndex counts faded frames until endTimeOffset, and then the transition ends.
         if (++sceneIndex >= endTimeOffset) {
            endTransition();
         }
      }
   }
}
