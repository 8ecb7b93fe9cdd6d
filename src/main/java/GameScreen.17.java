public final class GameScreen extends GameBase {
   private static int lastScreen;
   public static int level;
   private static int clearedCount;
   static boolean paused = false;
   private static int bombs;
   public static int[][] tileMap;
   private static int[] currentMenu;
   private static int nextState;
   private static boolean backRequested;
   static Menu activeMenu = null;
   private static int[] ammo;
   public static byte[][][] mapLayers;
   public static int[] scores;
   private static int[] baseXs;
   private static int[] baseYs;
   private static int[] defaultTable0;
   private static int[] cellFlags;
   private static int[] bonusTable2;
   private static int[] animFrames;
   private static int[] endFrames;
   private static int[] cellCosts;
   private static int[] choiceCodes;
   private static int choiceIndex;
   static ArrayPool[] sprites2;
   static boolean active2;
   private static boolean[] boughtFlags;
   public static int energy;
   static boolean dirty3;
   static boolean flagY;
   public static boolean gameOver;
   public static int frameDelta;
   public static int comboStep;
   public static int cameraZoom;
   public static ArrayPool[] buttonList;
   public static int itemCap;
   private static int coins2;
   private static int bestProgress;
   static Sprite[] buttons;
   static int lastKey;
   public static boolean autoSelect;
   public static ArrayPool[] sprites;
   private static int[][] buttonStates;
   private static int columns;
   public static Sprite[] items;
   static int attempts;
   static boolean cashMode;
   public static int infoIndex;
   private static boolean clearFlag;
   static int scrollOffset;
   static int activeParty;
   static boolean codeEntry;
   static boolean flagD;
   static boolean active;
   private static boolean actionSent;
   private static int clockB;
   private static boolean audioMuted;
   static boolean hasPending;
   static boolean canReturn;
   static int animPhase;
   public static int[] bonusPoints;
   static boolean effectReady;
   static int panelX;
   static int panelY;
   static int panelStep;
   private static int levelBest;
   static int hitCount;
   static int missCount;
   private static int hitsLeft;
   private static int pauseTimer;
   static boolean confirmed;
   static int cameraX2;
   private static boolean hideHud;
   static int[][] ammoGrid;
   private static int bonusAmount;
   private static int reloadCount;
   public static boolean confirmed2;
   private static boolean aimed;
   private static boolean bgmFlag;
   private static int hintMode;
   private static int[][] cachedCosts;
   private static int[] overlayData;
   private static int actionStep;
   private static Entity menuView;
   private static int deltaA;
   private static int deltaB;
   private static int[][] beatTable;
   static byte[] rewardBytes;
   public static byte[][] imageBytes;
   public static short[][] animFramesB;
   static boolean[] computeCollision;
   static int activeSlot;
   private static int codeCount;
   static int bonusCount;
   static int bgCount;
   static int biCount;
   static int codeMax;
   static int codeMin;
   static int codeLimit;
   private static int codeMask;

   static void resetPlayState(boolean reset) {
      // Only state 5 is affected. Counters clear only on request, but cameraX2 always resets.
      if(isAt(5)) {
         if(reset) {
            hitCount = 0;
            missCount = 0;
         }

         cameraX2 = 0;
      }

   }

   static void updateTimer() {
      if(isAt(6)) {
         TextureCache.start(20, 40);
         sendKeyIfReady(16, 1);
         ++hitsLeft;
         pauseTimer = 400;
         // Once hitsLeft reaches levelBest, the screen is marked ready. Every call also restarts
         // pauseTimer at 400.
         if(hitsLeft >= levelBest) {
            markReady();
         }
      }

   }

   static int getLimit() {
      return levelBest;
   }

   private static void setHighlighted(boolean hideHud1) {
      hideHud = hideHud1;
      int i;
      if(hideHud1) {
         if(remainingScore() > 0) {
            // Toggles 0 to 16 must all exist. With the HUD hidden, 0 to 7 show while score remains
            // and 8 to 11 show once none is left. When it is not hidden, only 12 to 16 show.
            for(i = 0; i <= 16; ++i) {
               if(i < 8) {
                  Sprite.toggles[i].setVisible(true);
               } else {
                  Sprite.toggles[i].setVisible(false);
               }
            }
         } else {
            for(i = 0; i <= 16; ++i) {
               if(i >= 8 && i < 12) {
                  Sprite.toggles[i].setVisible(true);
               } else {
                  Sprite.toggles[i].setVisible(false);
               }
            }
         }
      } else {
         for(i = 0; i <= 16; ++i) {
            if(i < 12) {
               Sprite.toggles[i].setVisible(false);
            } else {
               Sprite.toggles[i].setVisible(true);
            }
         }
      }

   }

   private static String buildBonusText() {
      // A count of exactly one uses its own fixed string (783) instead of filling the number into
      // the plural template.
      if(bonusAmount == 1) {
         return stringFromId(783);
      } else {
         String text;
         // The template must contain the two-character marker "%1", because a missing marker gives
         // index -1 and substring(0, -1) throws. For a bonusAmount of 3, the text before the
         // marker, then "3", a space, and the text after the marker are joined.
         int idx = (text = stringFromId(782)).indexOf("%1");
         return (new StringBuffer()).append(text.substring(0, idx)).append(bonusAmount).append(" ").append(text.substring(idx + 2)).toString();
      }
   }

   private static void applyRequirement(int[] thresholds, Sprite sprite, int kind, boolean setBonus) {
      int owned = 0;
      if(kind == 1) {
         owned = Controller.firstUpgradeLevel;
      } else if(kind == 2) {
         owned = Controller.getSecondUpgradeLevel();
      } else if(kind == 3) {
         owned = Controller.thirdUpgradeLevel;
      } else if(kind == 4) {
         owned = Controller.fourthUpgradeLevel;
      } else if(kind == 5) {
         owned = Controller.fifthUpgradeLevel;
      } else if(kind == 6) {
         owned = Controller.sixthUpgradeLevel;
      }

      // thresholds needs at least five ascending entries. codeCount picks a band, and band i (0 to
      // 4) counts as reached only once the owned level is at least i. Below that, the sprite shows
      // its own frame from data[7] with data[13] = 2. Otherwise it shows frame 73 with data[13] =
      // 1.
      if(codeCount < thresholds[0]) {
         sprite.setFrame(73);
         sprite.data[13] = 1;
         if(setBonus) {
            // bonusAmount is measured from activeSlot, not codeCount. With a threshold of 10 and
            // activeSlot 7, the bonus text reports 3.
            bonusAmount = thresholds[0] - activeSlot;
         }
      } else if(codeCount < thresholds[1]) {
         if(owned < 1) {
            sprite.setFrame(sprite.data[7]);
            sprite.data[13] = 2;
         } else {
            sprite.setFrame(73);
            sprite.data[13] = 1;
            if(setBonus) {
               bonusAmount = thresholds[1] - activeSlot;
            }
         }
      } else if(codeCount < thresholds[2]) {
         if(owned < 2) {
            sprite.setFrame(sprite.data[7]);
            sprite.data[13] = 2;
         } else {
            sprite.setFrame(73);
            sprite.data[13] = 1;
            if(setBonus) {
               bonusAmount = thresholds[2] - activeSlot;
            }
         }
      } else if(codeCount < thresholds[3]) {
         if(owned < 3) {
            sprite.setFrame(sprite.data[7]);
            sprite.data[13] = 2;
         } else {
            sprite.setFrame(73);
            sprite.data[13] = 1;
            if(setBonus) {
               bonusAmount = thresholds[3] - activeSlot;
            }
         }
      } else if(codeCount < thresholds[4]) {
         if(owned < 4) {
            sprite.setFrame(sprite.data[7]);
            sprite.data[13] = 2;
         } else {
            sprite.setFrame(73);
            sprite.data[13] = 1;
            if(setBonus) {
               bonusAmount = thresholds[4] - activeSlot;
            }
         }
      } else if(codeCount >= thresholds[4]) {
         // At or past the last threshold, a fully owned kind (level 5) gets its finishing touches.
         // Kinds 1 and 2 reveal a marker element. Kinds 3 to 6 relabel the item in their column
         // group and hide the item next to it.
         if(owned < 5) {
            sprite.setFrame(sprite.data[7]);
            sprite.data[13] = 2;
         } else if(kind == 1) {
            sprite.setFrame(73);
            Sprite.elements[53].setVisible(true);
         } else if(kind == 2) {
            sprite.setFrame(73);
            Sprite.elements[55].setVisible(true);
         } else if(kind == 3) {
            sprite.setFrame(73);
            sprite.data[13] = 1;
            items[9].setTextId(781);
            items[10].setVisible(false);
         } else if(kind == 4) {
            sprite.setFrame(73);
            sprite.data[13] = 1;
            // Kinds 3 to 6 step through items in blocks of columns. With columns = 4, kind 4
            // touches items 17 and 18.
            items[9 + (columns << 1)].setTextId(781);
            items[10 + (columns << 1)].setVisible(false);
         } else if(kind == 5) {
            sprite.setFrame(73);
            sprite.data[13] = 1;
            items[9 + columns].setTextId(781);
            items[10 + columns].setVisible(false);
         } else if(kind == 6) {
            sprite.setFrame(73);
            sprite.data[13] = 1;
            items[9 + columns * 3].setTextId(781);
            items[10 + columns * 3].setVisible(false);
         }
      }

      // This runs after the band logic, so for kinds 1 and 2 below level 5 it always disables the
      // button and hides the marker. That overrides any visibility set above.
      if(owned < 5) {
         if(kind == 1) {
            Sprite.elements[52].setEnabled(false);
            Sprite.elements[53].setVisible(false);
         } else if(kind == 2) {
            Sprite.elements[54].setEnabled(false);
            Sprite.elements[55].setVisible(false);
         }
      }

   }

   private static void updateLimitLabels() {
      String text;
      int idx;
      String label;
      if(Controller.firstUpgradeLevel <= 5) {
         Sprite.elements[2].setLabelId(2008);
         // Below level 5 the label shows the next limit value from ammoGrid rows 12 and 13. At
         // level 5 it switches to the fixed string 771.
         if(Controller.firstUpgradeLevel < 5) {
            idx = (text = stringFromId(396)).indexOf("%1");
            label = (new StringBuffer()).append(text.substring(0, idx)).append(ammoGrid[12][Controller.firstUpgradeLevel]).append("").append(text.substring(idx + 2)).toString();
         } else {
            label = stringFromId(771);
         }

         Sprite.setString(2008, label);
      }

      if(Controller.getSecondUpgradeLevel() <= 5) {
         Sprite.elements[3].setLabelId(2009);
         if(Controller.getSecondUpgradeLevel() < 5) {
            idx = (text = stringFromId(397)).indexOf("%1");
            label = (new StringBuffer()).append(text.substring(0, idx)).append(ammoGrid[13][Controller.getSecondUpgradeLevel()]).append("").append(text.substring(idx + 2)).toString();
         } else {
            label = stringFromId(771);
         }

         Sprite.setString(2009, label);
      }

   }

   /**
    * States: 0 builds the screen, 1 handles input, 2 draws, 3 saves the header.
    */
   private void runState(int state) {
      int pick;
      if(state == 0) {
         selectSequence();
         setSelection(-1, -1);
         setupScreen(38, 373, 344);
         showPanel(46);
         initPanel(32);
         openPanel(32);
         lockButton(Sprite.elements[8]);
         drawSprite(Sprite.elements[4], 35);
         updateLimitLabels();
         // Items are repositioned unless the previous screen was 37.
         if(lastScreen != 37) {
            setItems(10, baseXs, 9);
         }

         // Elements 14 to 18 and 19 to 23 mark one slot per bought level, so each level must stay
         // within 0 to 5.
         for(pick = 0; pick < Controller.firstUpgradeLevel; ++pick) {
            Sprite.elements[pick + 14].props[5] = 16;
         }

         for(pick = 0; pick < Controller.getSecondUpgradeLevel(); ++pick) {
            Sprite.elements[pick + 19].props[5] = 16;
         }

         // Costs are indexed by the current level, so they are read only while the level is below
         // 5. Each row of ammoGrid needs five entries.
         if(Controller.firstUpgradeLevel < 5) {
            Sprite.elements[32].setVisible(true);
            Sprite.elements[12].setVisible(true);
            Sprite.elements[30].setVisible(true);
            Sprite.elements[32].setTextId(2006);
            Sprite.setString(2006, GameBase.formatNumber(ammoGrid[6][Controller.firstUpgradeLevel], 0));
         } else {
            Sprite.elements[32].setVisible(false);
            Sprite.elements[30].setVisible(false);
         }

         if(Controller.getSecondUpgradeLevel() < 5) {
            Sprite.elements[33].setVisible(true);
            Sprite.elements[31].setVisible(true);
            Sprite.elements[13].setVisible(true);
            Sprite.elements[33].setTextId(2007);
            Sprite.setString(2007, GameBase.formatNumber(ammoGrid[7][Controller.getSecondUpgradeLevel()], 0));
         } else {
            Sprite.elements[31].setVisible(false);
            Sprite.elements[33].setVisible(false);
         }

         // Without in-app purchase, every shop element is hidden, disabled or made unselectable,
         // and the matching buttons are locked so navigation skips them.
         if(!isIapEnabled()) {
            Sprite.elements[40].setVisible(false);
            Sprite.elements[38].setVisible(false);
            Sprite.elements[47].setVisible(false);
            Sprite.elements[46].setVisible(false);
            Sprite.elements[49].setEnabled(false);
            Sprite.elements[44].setEnabled(false);
            Sprite.elements[48].setEnabled(false);
            Sprite.elements[41].setSelectable(false);
            Sprite.elements[42].setSelectable(false);
            Sprite.elements[6].setEnabled(false);
            Sprite.elements[37].setSelectable(false);
            Sprite.elements[1].setVisible(false);
            lockButton(Sprite.elements[49]);
            lockButton(Sprite.elements[44]);
            lockButton(Sprite.elements[48]);
            lockButton(Sprite.elements[6]);
         }
      }

      if(state == 1) {
         // An active overlay consumes input for the whole frame, and menu handling is skipped.
         if(updateOverlay()) {
            return;
         }

         // Requirement frames are recomputed every frame before input, so a purchase shows up at
         // once.
         applyRequirement(ammoGrid[0], Sprite.elements[12], 1, true);
         applyRequirement(ammoGrid[1], Sprite.elements[13], 2, true);
         handleNavigation();
         pick = -1;
         // The first matching key in this order decides the pick. A press of 8256 leaves pick at
         // -1 and blocks all the later keys in this frame.
         if(isJustPressed(32768)) {
            pick = 6;
         } else if(!isJustPressed(8256)) {
            if(isJustPressed(4112)) {
               pick = 9;
            } else if(isJustPressed(65536)) {
               pick = 4;
            } else if(isJustPressed(16416)) {
               pick = choiceCodes[choiceIndex];
            } else if(isJustPressed(262144) && isIapEnabled()) {
               pick = 49;
            } else if(isJustPressed(1) && isIapEnabled()) {
               pick = 44;
            } else if(isJustPressed(524288) && isIapEnabled()) {
               pick = 48;
            }
         }

         // Menu actions run only when code entry, the open menu and a sent action are all
         // inactive, so one press cannot start two flows.
         if(!codeEntry && !active && !actionSent) {
            // A raw 65536 press triggers this even when a higher-priority key already set pick.
            if(4 == pick || isJustPressed(65536)) {
               chooseNextScreen();
            }

            if(49 == pick) {
               sendKey(38, 1);
               active = true;
               setHighlighted(true);
               pushItems(46);
            }

            if(6 == pick) {
               sendKey(39, 1);
               cashMode = false;
               if(isIapEnabled()) {
                  setState(24);
               }

               clearFlag = true;
            }

            if(7 == pick) {
               if(level != 37) {
                  sendKey(39, 1);
               }

               setState(37);
            }

            if(9 == pick) {
               sendKey(39, 1);
               setState(39);
            }

            if(12 == pick) {
               if(Sprite.elements[12].props[5] != 73) {
                  if(Controller.firstUpgradeLevel < 5) {
                     // A purchase needs coins2 and bestProgress together to cover the cost for the
                     // current level. When they fall short, the player is sent to the cash screen
                     // (state 24) if in-app purchase is on, or shown a message if not.
                     if(coins2 + bestProgress < ammoGrid[6][Controller.firstUpgradeLevel]) {
                        sendKey(37, 1);
                        if(isIapEnabled()) {
                           cashMode = true;
                           setState(24);
                        } else {
                           queueCommandB(373, 887);
                        }
                     } else {
                        sendKey(13, 1);
                        // coins2 is spent first, and only the shortfall is taken from points. For
                        // a cost of 500 with coins2 at 200, addPoints(-300) runs and coins2 drops
                        // to 0.
                        if(coins2 >= ammoGrid[6][Controller.firstUpgradeLevel]) {
                           coins2 -= ammoGrid[6][Controller.firstUpgradeLevel];
                        } else {
                           addPoints(-(ammoGrid[6][Controller.firstUpgradeLevel] - coins2), false);
                           coins2 = 0;
                        }

                        // The level rises only after payment. The labels are then refreshed so the
                        // next cost and limit show before switching to state 37.
                        Controller.firstUpgradeLevel++;
                        updateLimitLabels();
                        setState(37);
                     }
                  }
               } else if(Controller.firstUpgradeLevel < 5) {
                  Sprite.setString(2001, buildBonusText());
                  queueCommandB(797, 2001);
                  sendKey(37, 1);
               }
            }

            if(13 == pick) {
               // The level is read once here, so the cost check and the charge both use the same
               // value. The increment rereads it through the getter.
               int secondLevel = Controller.getSecondUpgradeLevel();
               if(Sprite.elements[13].props[5] != 73) {
                  if(secondLevel < 5) {
                     if(coins2 + bestProgress < ammoGrid[7][secondLevel]) {
                        sendKey(37, 1);
                        if(isIapEnabled()) {
                           cashMode = true;
                           setState(24);
                        } else {
                           queueCommandB(373, 887);
                        }
                     } else {
                        sendKey(13, 1);
                        if(coins2 >= ammoGrid[7][secondLevel]) {
                           coins2 -= ammoGrid[7][secondLevel];
                        } else {
                           addPoints(-(ammoGrid[7][secondLevel] - coins2), false);
                           coins2 = 0;
                        }

                        Controller.setSecondUpgradeLevel(Controller.getSecondUpgradeLevel() + 1);
                        updateLimitLabels();
                        setState(37);
                     }
                  }
               } else if(secondLevel < 5) {
                  Sprite.setString(2001, buildBonusText());
                  queueCommandB(797, 2001);
                  sendKey(37, 1);
               }
            }

            if(44 == pick || 48 == pick) {
               sendKey(38, 1);
               // Only pick 44 turns on cashMode. Pick 48 instead sets clearFlag.
               cashMode = 44 == pick;
               if(isIapEnabled()) {
                  setState(24);
               }

               if(!cashMode) {
                  clearFlag = true;
               }
            }
         }

         if(codeEntry) {
            if(isJustPressed(65536)) {
               sendKey(37, 1);
               codeEntry = false;
               closePanel(32);
            }

            if(isJustPressed(32768)) {
               sendKey(38, 1);
               codeEntry = false;
               cashMode = true;
               if(isIapEnabled()) {
                  setState(24);
               }
            }
         }

         updatePanel(32);
      }

      if(state == 2) {
         processEntities();
         renderOverlay();
         if(codeEntry) {
            processSecondaryEntities();
         }

         if(active) {
            processQuaternaryEntities();
         }
      }

      if(state == 3) {
         saveHeader();
      }

   }

   private static boolean renderOverlay() {
      // Returns true only when an overlay targets the current level, which tells the caller it
      // drew.
      if(overlayData == null) {
         return false;
      } else if(level == overlayData[0]) {
         switch(overlayData[1]) {
         case 0:
            GameBase.setColor(-2147483648);
            GameBase.fillRect(GameBase.graphics, 0, 0, GameBase.screenWidth(), GameBase.screenHeight());
            if(Overlay.active != null) {
               Overlay.active.paint();
            }
            break;
         case 1:
            GameBase.setColor(-2147483648);
            if(overlayData[7] == 1) {
               GameBase.fillRect(GameBase.graphics, 0, 0, overlayData[9], GameBase.screenWidth() + 120);
               // Four rectangles cover everything except a hole at x, y, w, h, taken from indices
               // 9 to 12 when index 7 is 1 and from 2 to 5 otherwise. For a hole at 40, 60 size
               // 100x50, the strips are left of x=40, right of x=140, above y=60, and below y=110.
               GameBase.fillRect(GameBase.graphics, overlayData[9] + overlayData[11], 0, GameBase.screenWidth() - (overlayData[9] + overlayData[11]), GameBase.screenHeight());
               GameBase.fillRect(GameBase.graphics, overlayData[9], 0, overlayData[11], overlayData[10]);
               GameBase.fillRect(GameBase.graphics, overlayData[9], overlayData[10] + overlayData[12], overlayData[11], GameBase.screenHeight() - (overlayData[10] + overlayData[12]));
            } else {
               GameBase.fillRect(GameBase.graphics, 0, 0, overlayData[2], GameBase.screenWidth() + 120);
               GameBase.fillRect(GameBase.graphics, overlayData[2] + overlayData[4], 0, GameBase.screenWidth() - (overlayData[2] + overlayData[4]), GameBase.screenHeight());
               GameBase.fillRect(GameBase.graphics, overlayData[2], 0, overlayData[4], overlayData[3]);
               GameBase.fillRect(GameBase.graphics, overlayData[2], overlayData[3] + overlayData[5], overlayData[4], GameBase.screenHeight() - (overlayData[3] + overlayData[5]));
            }

            menuView.draw();
            break;
         case 3:
            sprites2[7].drawFrame(GameBase.graphics, 5, 470, 48);
            int score = GameBase.getCounter(0);
            sprites[60].setStyle(1);
            sprites[60].drawString(GameBase.graphics, formatCell(465, score, levelBest), 136, 0, 20);
            sprites[60].setStyle(0);
            if(clearedCount >= 4000) {
               ((Entity)null).draw();
               sprites[60].setStyle(2);
               sprites[60].drawString(GameBase.graphics, stringFromId(501), 180, 322, 3);
               sprites[60].setStyle(0);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static boolean updateOverlay() {
      if(overlayData == null) {
         audioMuted = false;
         return false;
      } else {
         boolean matches = level == overlayData[0];
         // Target 10000 matches every level except 1, 2, 4, 14, 43 and 47, instead of one specific
         // level.
         if(overlayData[0] == 10000) {
            matches = level != 4 && level != 14 && level != 43 && level != 1 && level != 47 && level != 2;
         }

         if(matches) {
            // audioMuted stays true only while a matching overlay is running. Each non-matching or
            // absent overlay clears it.
            audioMuted = true;
            int pick;
            switch(overlayData[1]) {
            case 0:
               switch(actionStep) {
               case 0:
                  // Sizes are scaled from a 240x320 reference screen. On a 480-wide screen, a
                  // width of 100 becomes 200.
                  showOverlay(overlayData[2], overlayData[3], overlayData[5] * GameBase.screenWidth() / 240, overlayData[6] * GameBase.screenHeight() / 320);
                  actionStep = 1;
                  sendKeyIfReady(39, 1);
                  return true;
               case 1:
                  if(Overlay.active != null && Overlay.active.isBusy()) {
                     Overlay.active.advance();
                  }

                  // Moves on once the overlay is gone or has finished its busy phase, so a null
                  // overlay never stalls here.
                  if(Overlay.active == null || Overlay.active != null && !Overlay.active.isBusy()) {
                     actionStep = 2;
                  }

                  return true;
               case 2:
                  // A different follow-up target (index 4) sets up the route for state 14 before
                  // the step advances.
                  if(overlayData[4] != overlayData[0]) {
                     switch(overlayData[4]) {
                     case 14:
                        nextState = 14;
                        currentMenu = tileMap[1];
                        setState(4);
                     default:
                     }
                  }

                  advanceStep();
                  selectSequence();
                  return true;
               default:
                  return true;
               }
            case 1:
               // The pointer animation is chosen from the highlighted box's centre compared with
               // half the 240 reference width, and near the bottom edge a third animation is used.
               if(overlayData[2] + overlayData[4] / 2 >= 120) {
                  if(menuView.y <= GameBase.screenHeight() - 100) {
                     menuView.setAnimation(42);
                  } else {
                     menuView.setAnimation(70);
                  }
               } else {
                  menuView.setAnimation(43);
               }

               menuView.setPosition(overlayData[2] + overlayData[4] / 2, overlayData[3] + overlayData[5] / 2);
               menuView.update(frameDelta);
               // Only the first button whose code matches the current hint mode is switched on.
               // The break stops any later matches.
               if(audioMuted && cachedCosts == beatTable && flagD && reloadCount == 0) {
                  for(pick = 0; pick < buttonStates.length; ++pick) {
                     if(buttonStates[pick][5] == choiceCodes[2] && hintMode == 1) {
                        applyState(1, pick);
                        buttonStates[pick][4] = 1;
                        break;
                     }

                     if(buttonStates[pick][5] == choiceCodes[3] && hintMode == 2) {
                        applyState(1, pick);
                        buttonStates[pick][4] = 1;
                        break;
                     }
                  }
               }

               if(isJustPressed(overlayData[8])) {
                  switch(overlayData[6]) {
                  case 6:
                     setState(6);
                     advanceStep();
                     return true;
                  case 14:
                     advanceStep();
                     selectSequence();
                     loadRoute(tileMap[1], 14);
                     sendKey(38, 1);
                     codeEntry = false;
                     flagD = false;
                     return true;
                  case 36:
                     setState(36);
                     advanceStep();
                     return true;
                  case 37:
                     setState(37);
                     advanceStep();
                     return true;
                  case 39:
                     setState(39);
                     advanceStep();
                     return true;
                  case 10000:
                     // This upgrade is granted without charge here and capped at level 5. The
                     // header is saved immediately so it persists.
                     if(Controller.thirdUpgradeLevel < 5) {
                        sendKey(13, 1);
                        sendKey(38, 1);
                        Controller.thirdUpgradeLevel++;
                        saveHeader();
                        aimed = false;
                        refreshSlots();
                     }

                     advanceStep();
                     return true;
                  case 10001:
                     advanceStep();
                     selectSequence();
                     return true;
                  case 10002:
                     sendKey(53, 1);
                     computeCollision[2] = true;
                     Sprite.icons[13].setFrame(44);
                     for(pick = 0; pick < buttonStates.length; ++pick) {
                        // This reverses the highlight applied during the hint, again for the first
                        // match only.
                        if(buttonStates[pick][5] == choiceCodes[2] && hintMode == 1) {
                           applyState(0, pick);
                           buttonStates[pick][4] = 0;
                           break;
                        }
                     }

                     confirmed2 = false;
                     advanceStep();
                     return true;
                  default:
                     return true;
                  }
               }

               return true;
            case 3:
               switch(actionStep) {
               case 0:
                  Sprite.resetAll();
                  actionStep = 1;
                  clearedCount = 0;
                  return true;
               case 1:
                  // A touch anywhere in the 240x320 reference area ends this step.
                  if(GameBase.isPointerIn(0, 0, 240, 320)) {
                     actionStep = 2;
                  }

                  // clearedCount adds up elapsed frame time. The draw path checks it against 4000.
                  clearedCount += frameDelta;
                  return true;
               case 2:
                  advanceStep();
                  selectSequence();
                  return true;
               default:
                  return true;
               }
            case 2:
            case 6:
            default:
               return true;
            case 4:
               Sprite.updateAll();
               switch(actionStep) {
               case 0:
                  // String 737 starts the suit flow and saves it. Every other string is queued as
                  // a plain command.
                  if(overlayData[3] == 737) {
                     queueCommandD();
                     Controller.suitState = 3;
                     resetAchievements(true);
                     bgmFlag = true;
                     saveHeader();
                  } else {
                     queueCommandC(overlayData[2], overlayData[3]);
                  }

                  if(overlayData[3] == 736) {
                     aimed = true;
                  }

                  if(overlayData[3] == 735) {
                     confirmed2 = true;
                  }

                  if(overlayData[3] == 946) {
                     resetAchievements(false);
                     if(level == 6) {
                        updateSuitView(Controller.suitState);
                     }

                     Controller.suitState = 0;
                     if(level != 35 && level != 34) {
                        Controller.applySuitState(Controller.suitState);
                     } else if(sprites[0] != null) {
                        // Both references are cleared together, so neither keeps the released
                        // sprite.
                        sprites[0].release();
                        sprites[0] = null;
                        sprites2[34] = null;
                     }

                     bgmFlag = false;
                     saveHeader();
                  }

                  if(overlayData[3] == 922) {
                     // A purchase raises both the spendable balance and the running total. The
                     // slot at reloadCount is then marked bought, so boughtFlags must cover that
                     // index.
                     Controller.setBalance(Controller.getBalance() + deltaB);
                     Controller.balanceTotal += deltaB;
                     boughtFlags[reloadCount] = true;
                     saveHeader();
                  }

                  if(overlayData[3] == 924) {
                     // Coin purchases credit coins2 and codeMask by the same deltaA.
                     coins2 += deltaA;
                     codeMask += deltaA;
                     boughtFlags[reloadCount] = true;
                     saveHeader();
                  }

                  actionStep = 1;
                  return true;
               case 1:
                  checkButtonPress();
                  pick = findButtonValue(3);
                  // clockB selects how the dialog closes. 45 closes on button 3 or a held 65536,
                  // 65 on a fresh 16416 press, and 66 on a held 16416.
                  if(clockB == 45) {
                     if(pick != 3 && !isHeld(65536)) {
                        return true;
                     }

                     sendKey(38, 1);
                     resetState2();
                     advanceStep();
                     return true;
                  }

                  if(clockB == 65) {
                     if(isJustPressed(16416)) {
                        sendKey(38, 1);
                        if(overlayData[3] == 946) {
                           resetState2();
                           advanceStep();
                           removeFlags(1);
                           loadRoute(tileMap[2], 6);
                        }

                        if(overlayData[3] == 736) {
                           setState(39);
                        }

                        resetState2();
                        advanceStep();
                     }

                     return true;
                  }

                  if(clockB == 66 && isHeld(16416)) {
                     sendKey(38, 1);
                     resetState2();
                     advanceStep();
                  }

                  return true;
               default:
                  return true;
               }
            case 5:
               Sprite.updateAll();
               switch(actionStep) {
               case 0:
                  // Which string triggers the suit reset depends on whether in-app purchase is
                  // enabled.
                  if(!isIapEnabled() && overlayData[3] == 946 || isIapEnabled() && overlayData[3] == 738) {
                     Controller.suitState = 0;
                     if(level != 35 && level != 34) {
                        Controller.applySuitState(Controller.suitState);
                     } else if(sprites[0] != null) {
                        sprites[0].release();
                        sprites[0] = null;
                        sprites2[34] = null;
                     }

                     resetAchievements(false);
                     bgmFlag = false;
                     if(level == 6) {
                        updateSuitView(Controller.suitState);
                     }

                     saveHeader();
                  }

                  mapLayersOverlay(overlayData[2], overlayData[3], overlayData[4], overlayData[5]);
                  actionStep = 1;
                  return true;
               case 1:
                  checkButtonPress();
                  pick = findButtonValue(3);
                  if(isJustPressed(32768) && overlayData[6] == 10004) {
                     sendKey(38, 1);
                     Controller.suitState = 3;
                     removeFlags(1);
                     if(sprites2[0] != null && level == 6) {
                        Controller.suitState = 3;
                        layoutEntities();
                        Controller.suitState = 3;
                        updateSuitView(3);
                     } else {
                        loadRoute(tileMap[2], 6);
                     }

                     resetState2();
                     advanceStep();
                  }

                  // Stays on this step until 65536 is held or button 2 is chosen.
                  if(!isHeld(65536) && pick != 2) {
                     return true;
                  }

                  sendKey(37, 1);
                  // On level 6 the suit view is updated in place. Elsewhere the route to state 6
                  // is loaded instead.
                  if(level == 6) {
                     Controller.suitState = 3;
                     updateSuitView(3);
                     resetState2();
                     advanceStep();
                     return true;
                  }

                  resetState2();
                  advanceStep();
                  removeFlags(1);
                  loadRoute(tileMap[2], 6);
                  resetState2();
                  advanceStep();
                  return true;
               default:
                  return true;
               }
            }
         } else {
            audioMuted = false;
            return false;
         }
      }
   }

}
