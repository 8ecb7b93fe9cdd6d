public final class GameScreen extends GameBase {
  private static int lastScreen;
  public static int level;
  private static int currentState;
  static boolean paused           = false;
  public static int[][] tileMap;
  private static int lastAction;
  private static boolean backRequested;
  static Menu activeMenu          = null;
  private static int activeSlot2  = -1;
  private static int bombTimer;
  private static int bombRange;
  private static int cursorRow;
  private static int cursorCol;
  private static int cashPending;
  private static int digitBuffer;
  private static int fireDelay;
  private static int fireTimer;
  private static int[] collisionMap = new int[0x96];
  private static int[] buttonFlags;
  private static int[] cellFlags2;
  private static byte[] iapSteps = new byte[] { 2, 14, 43 };
  public static byte[][][] mapLayers;
  public static int[] scores;
  private static int[] baseYs;
  private static int[] cellCosts;
  private static int[] attackPower;
  private static int[] defenseTable;
  private static int[] idsP;
  private static int[] codeKeys;
  private static int[] codeSlots;
  private static int[] choiceCodes;
  private static int choiceIndex;
  private static int counterC;
  static ArrayPool[] sprites2;
  static Entity canvas;
  static boolean active2;
  private static boolean[] boughtFlags;
  private static boolean[] flagsB;
  public static int energy;
  static boolean dirty3;
  static boolean flagY;
  public static boolean gameOver;
  public static int frameDelta;
  public static int cameraZoom;
  public static ArrayPool[] buttonList;
  static Sprite[] buttons;
  public static boolean autoSelect;
  public static ArrayPool[] sprites;
  private static int[][] buttonStates;
  private static int buttonCount;
  public static Sprite[] items;
  private static Sprite[] activeSprites;
  private static int activeCount;
  private static int fadeTicks;
  private static int focusIndex;
  static int attempts;
  static int selectedItem;
  static String[] labels;
  static int[] costValues;
  static String[] descriptions;
  private static int[] labelOffsets;
  private static String[] labelNames;
  static int buyIndex;
  static boolean cashMode;
  private static boolean exitRequested;
  // saved previous item cursor
  private static int labelY;
  private String cashText        = null;
  private static boolean smsFlag;
  private static String enteredCode;
  private static int codeMaxLength;
  private static short[] digitMap;
  private static boolean codeActive;
  private static boolean infoLocked;
  private static int prevScreen;
  private static int fallbackState;
  private static int nextScreen;
  private static int fallbackScreen;
  private static int cashChoice;
  static String keyName;
  private static boolean bannerShown;
  private static boolean clearFlag;
  static int activeParty;
  static boolean adFlag;
  static boolean codeEntry;
  static boolean flagD;
  static boolean active;
  private static boolean actionSent;
  static boolean effectReady;
  static int[][] layoutTable;
  static int previousMode;
  static int gameMode;
  static int modeLevel;
  static int modeStage;
  static boolean confirmed;
  static int cameraX2;
  static int cameraY2;
  private static boolean hideHud;
  static int[][] cashRows;
  static int[][] blockTable;
  static int[][] blockTable2;
  static int[][] bonusTable;
  public static byte[][] imageBytes;
  public static short[][] animFramesA;
  public static short[][] animFramesB;
  static int bonusCount;
  static int beCount;
  static int bonusPhase;
  static int bgCount;
  static int biCount;
  static Sprite activeSprite;
  static int[][] codeGridB;
  static short[] battleOrder;
  static short[] cellOffsets;

  // phase 0 sets the cash screen up, 1 handles input, 2 draws, 3 leaves it
  private void setupScreen(int paramInt) {
    if (paramInt == 0) {
      setSoftKeys(-1, -1);
      setBackground(57);
      loadScreenLayout(19);
      initScreenLayout(19);
      loadPopupLayout(0x2e);
      setScreenSoftKeys(67, -1, -1);
      loadMenuData(38);
      setDialogSoftKeys(1, 520, 345);
      flagD = false;
      GameBase.initIap();
      // This compares references, not string contents; a string that is equal but a different
      // object does not match.
      if (GameBase.getBillingType() == "cc_2d") {
        Sprite.screenItems[22].setVisible(false);
        Sprite.screenItems[21].setVisible(false);
      }
      refreshCashTabs();
      if (0x10 == GameBase.getCarrierId())
        Sprite.screenItems[22].params[5] = 879;
      // Focus starts on the first item that is selectable and not disabled; if none qualifies,
      // choiceIndex stays unchanged.
      for (int j = 0; j < buttonCount; j++) {
        Sprite localSprite;
        if ((localSprite = items[j]).isSelectable()) {
          if (!localSprite.isDisabled()) {
            choiceIndex = j;
            localSprite.setFocused(true);
            localSprite.state[0] = 1;
            break;
          }
        }
      }
      if (exitRequested) {
        rebuildItemList();
        exitRequested = false;
        choiceIndex = 0;
        loadResources(12, codeSlots, 9);
      }
      if (active) {
        setInfoPopup(hideHud);
        openPopup(0x2e);
      }
      if (GameBase.getCarrierId() != 0) {
        cashText = GameBase.getItemInfo(0, "Cash", "" + GameBase.getItemPrice(0, "Cash"), 5);
      }
      // The buy button 71 is usable only when the carrier returned non-empty cash text; carrier 0
      // never gets any.
      if ((cashText == null) || (cashText.equals(""))) {
        Sprite.screenItems[71].setEnabled(false);
      } else {
        Sprite.screenItems[71].setTextId(2069);
        Sprite.setText(2069, cashText);
      }
      String str = null;
      if (GameBase.getCarrierId() != 0) {
        str = GameBase.getItemInfo(0, "Cash", "" + GameBase.getItemPrice(0, "Cash"), 0);
      }
      if ((str != null) && (!str.equals(""))) {
        Sprite.screenItems[22].setTextId(2068);
        Sprite.setText(2068, str);
      }
    }
    if (paramInt == 1) {
      if (cashMode) {
        Sprite.screenItems[39].setSelected(false);
        Sprite.screenItems[40].setSelected(true);
      } else {
        Sprite.screenItems[40].setSelected(false);
        Sprite.screenItems[39].setSelected(true);
      }
      if (cashMode) {
        Sprite.screenItems[71].setEnabled(false);
      } else if ((null != cashText) && (!cashText.equals(""))) {
        Sprite.screenItems[71].setEnabled(true);
      }
      if (flagD) {
        int i = findButtonValue(3);
        if ((wasKeyReleased(65536)) || (i == 2)) {
          playSound(37, 1);
          flagD = false;
          restoreScreen(19);
          return;
        }
        if (wasKeyPressed(32768)) {
          playSound(38, 1);
          flagD = false;
          cashMode = false;
          // prevScreen keeps the screen this flow was entered from; it is not overwritten with 23,
          // which would send back to this same screen.
          if (fallbackState != 23) {
            prevScreen = fallbackState;
          }
          nextScreen = 23;
          fallbackState = 23;
          bannerShown = true;
          setState(24);
          infoLocked = false;
        }
        return;
      }
      if (!active) {
        if (!codeEntry) {
          updateCashList();
          updateCashCursor();
        }
      }
      if (!cashMode)
        handleIapState();
      // j turns a key into a button code that is handled by the switch below; -1 means no action.
      int j = -1;
      if ((wasKeyPressed(512)) && (!cashMode)) {
        j = 21;
      } else if ((wasKeyReleased(524288)) && (cashMode)) {
        j = 48;
      } else if ((wasKeyReleased(1)) && (!cashMode)) {
        j = 49;
      } else if (wasKeyReleased(262144)) {
        j = 29;
      }
      if (!active) {
        if (!codeEntry) {
          if (wasKeyPressed(65536)) {
            playSound(37, 1);
            if (backRequested) {
              backRequested = false;
              setState(6);
              return;
            }
            if (!cashMode) {
              clearFlag = false;
              // Back from the list tab goes to fallbackState, then nextScreen, then
              // fallbackScreen, and finally the main menu.
              if (fallbackState > 0) {
                if (fallbackState == 23) {
                  loadResources(12, baseYs, 9);
                  setState(prevScreen);
                } else {
                  if (fallbackState == 36) {
                    loadResources(12, baseYs, 9);
                  }
                  setState(fallbackState);
                }
              } else if (nextScreen != 0) {
                setState(nextScreen);
              } else if (fallbackScreen > 0) {
                setState(fallbackScreen);
              } else {
                returnToMainMenu();
              }
            } else {
              if (fallbackState > 0) {
                if (fallbackState == 23) {
                  // From the cash tab, a fallback of 23 means this screen, so the saved prevScreen
                  // is used instead when it is valid.
                  if ((prevScreen > 0) && (prevScreen != 23)) {
                    setState(prevScreen);
                  } else {
                    setState(fallbackScreen);
                  }
                } else {
                  if (fallbackState == 36) {
                    loadResources(12, baseYs, 9);
                  }
                  setState(fallbackState);
                }
              } else if (fallbackScreen > 0) {
                setState(fallbackScreen);
              } else if (nextScreen != 0) {
                setState(nextScreen);
              } else {
                returnToMainMenu();
              }
            }
          } else {
            boolean bool = cashMode;
            if ((wasKeyReleased(524288)) && (bool)) {
              playSound(39, 1);
              cashMode = false;
              if (fallbackState != 23) {
                prevScreen = fallbackState;
              }
              nextScreen = 23;
              fallbackState = 23;
              bannerShown = true;
              setState(24);
              infoLocked = true;
              return;
            }
            if ((wasKeyReleased(1)) && (!bool)) {
              playSound(39, 1);
              cashMode = true;
              clearFlag = false;
              infoLocked = false;
            }
            // The tabs are refreshed only when cashMode changed during this frame.
            if ((bool ^ cashMode)) {
              if (24 != level) {
                refreshCashTabs();
              }
            }
          }
        }
      }
      if (!active) {
        if (!codeEntry) {
          switch (j) {
          case 12:
            if (Wallet.hasAtLeast(200)) {
              Wallet.add(-200);
              addCoins(10000, true);
            } else {
              playSound(37, 1);
            }
            setState(23);
            break;
          case 29:
            playSound(38, 1);
            active = true;
            setInfoPopup(true);
            openPopup(0x2e);
            break;
          case 21:
            playSound(38, 1);
            setState(27);
            break;
          case 10:
            playSound(38, 1);
            ((GameBase) this).requestPurchase(2, "Cash");
            cashChoice = 2;
            break;
          case 9:
            playSound(38, 1);
            ((GameBase) this).requestPurchase(1, "Cash");
            cashChoice = 1;
            break;
          case 11:
            if (Wallet.hasAtLeast(50)) {
              Wallet.add(-50);
              addCoins(2000, true);
            } else {
              playSound(37, 1);
            }
            setState(23);
            break;
          }
        }
      }
      updateScreenLayout(19);
      updateFocus();
      // The focused item gets its focus and pressed state set again each frame after the layout
      // update.
      Sprite localSprite = items[choiceIndex];
      localSprite.setFocused(true);
      localSprite.state[0] = 1;
    }
    if (paramInt == 2) {
      paintCashScreen();
      paintSoftKeys();
      paintCashItems();
      if (active) {
        paintInfoPopup();
      }
      if (codeEntry) {
        paintCodeDialog();
      }
      if (flagD) {
        paintConfirmDialog();
      }
    }
    if (paramInt == 3) {
      // Cash resources are kept when going to states 24, 32 or 27, which this screen's purchase
      // and shop flows switch to.
      if ((currentState != 24) && (currentState != 32) && (currentState != 27)) {
        unloadCashScreen();
      }
      unloadScreen();
      cashText = null;
      return;
    }
    if (paramInt == 4) {
      if ((!isKeyDown(1024)) && (!isKeyDown(2048))) {
        handlePointerEvents();
      }
      if (codeEntry) {
        choiceIndex = 1;
      }
    }
  }

  private static void updateCodeDigits() {
    // Slots 37 onward hold one digit image each, so a code of codeMaxLength digits uses slots 37
    // to 37+codeMaxLength-1; all of them are blanked before the current digits are drawn again.
    if ((enteredCode == null) || (enteredCode.length() <= codeMaxLength)) {
      for (int i = 0; i < codeMaxLength; i++)
        Sprite.screenItems[(i + 37)].setImageId(-1);
    }
    // Each character is read as a digit, '0' to '9', and used as an index into digitMap; a
    // non-digit character would give an index outside 0 to 9.
    for (int i = 0; (i < enteredCode.length()) && (enteredCode.length() <= codeMaxLength); i++) {
      // A character of '7' gives j = 7, so slot 37+i shows digitMap[7].
      int j = enteredCode.charAt(i) - '0';
      Sprite.screenItems[(i + 37)].setImageId(digitMap[j]);
      Sprite.screenItems[(i + 37)].setVisible(true);
    }
  }

  private static void resumeLastScreen() {
    if (nextScreen == 23) {
      if (infoLocked) {
        infoLocked = false;
        cashMode = false;
        setState(24);
        return;
      }
      cashMode = true;
    } else if (nextScreen == 36) {
      loadResources(12, baseYs, 9);
    }
    setState(nextScreen);
  }

  // phase 0 sets the code entry screen up, 1 handles input, 2 draws
  private void setupCodeScreen(int paramInt) {
    int j;
    if (paramInt == 0) {
      smsFlag = false;
      setSoftKeys(-1, -1);
      setScreenSoftKeys(38, 882, 878);
      loadMenuData(9);
      flagD = false;
      loadScreenLayout(21);
      initScreenLayout(21);
      enteredCode = "";
      loadResources(12, codeKeys, 9);
    }
    if (paramInt == 1) {
      if (!codeActive) {
        updateKeypad();
      }
      StringBuffer localStringBuffer = new StringBuffer();
      j = -1;
      if (wasKeyPressed(0x40000)) {
        j = 11;
      } else if (wasKeyPressed(0x80000)) {
        j = 12;
      } else if (wasKeyPressed(1)) {
        j = 26;
      } else if (wasKeyPressed(512)) {
        j = 25;
      } else if (wasKeyPressed(32768)) {
        j = 13;
      } else if (wasKeyPressed(65536)) {
        j = 14;
      } else if (wasKeyPressed(16416)) {
        j = choiceCodes[choiceIndex];
      } else if (wasKeyPressed(2304)) {
        // Moving down a row adds 4, so the keypad grid is 4 cells wide; the move is made only
        // while the new index stays below counterC.
        if (choiceIndex + 4 < counterC) {
          // Before the cursor moves, the button under the old cursor is released and its pressed
          // flag in column 4 is cleared, so it does not stay highlighted.
          for (int k = 0; k < buttonStates.length; k++) {
            if (buttonStates[k][5] != choiceCodes[choiceIndex])
              continue;
            releaseButton(0, k);
            buttonStates[k][4] = 0;
            break;
          }
          choiceIndex += 4;
        }
      } else if ((wasKeyPressed(1028)) && (choiceIndex - 4 >= 0)) {
        for (int k = 0; k < buttonStates.length; k++) {
          if (buttonStates[k][5] != choiceCodes[choiceIndex])
            continue;
          releaseButton(0, k);
          buttonStates[k][4] = 0;
          break;
        }
        choiceIndex -= 4;
      }
      // Key codes are only acted on when no dialog (code entry, confirm or carrier menu) is open,
      // so keys pressed while a dialog is up do not edit the code.
      if ((j > -1) && (!codeEntry) && (!flagD) && (!codeActive)) {
        int k = 39;
        if ((enteredCode == null) || (enteredCode.length() <= codeMaxLength)) {
          // Digits are only appended while fewer than codeMaxLength are entered; clear, back and
          // submit still work once the code is full.
          if ((enteredCode == null) || (enteredCode.length() < codeMaxLength)) {
            if ((j >= 1) && (j <= 9)) {
              // Codes 1 to 9 append their own digit, and code 10 appends "0", so keypad cells
              // 1..10 map to the digits 1..9 then 0.
              enteredCode = (enteredCode + (j - 1 + 1) + "");
            } else if (j == 10) {
              enteredCode = (enteredCode + "0");
            }
          }
          // Code 11 deletes the last digit; on an empty code a notice is shown and the "nothing to
          // do" sound 40 is played.
          if (j == 11) {
            if (enteredCode.length() == 0)
              showNotice(730, 814);
            if (enteredCode.length() >= 1) {
              enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
            } else {
              k = 40;
            }
          } else if (j == 12) {
            if (enteredCode.length() == 0)
              showNotice(730, 814);
            if ((enteredCode == null) || ("".equals(enteredCode))) {
              k = 40;
            } else {
              enteredCode = "";
            }
          }
          if ((enteredCode != null) && (enteredCode.length() > 0))
            for (int m = 0; m < enteredCode.length(); m++)
              localStringBuffer.append(enteredCode.charAt(m));
          // Submit needs at least 5 digits before the number is checked; shorter input only shows
          // a notice and is never parsed.
          if ((j == 13) && (enteredCode != null)) {
            if (enteredCode.length() == 0) {
              showNotice(730, 814);
            } else if (enteredCode.length() < 5) {
              showNotice(730, 888);
            } else if (GameBase.checkCode(Integer.parseInt(localStringBuffer.toString()))) {
              handleIapState();
            } else {
              showAlert(331, 333);
            }
          }
          // Carrier 7 asks for confirmation in a menu first and keeps the keypad cursor in labelY;
          // the other carriers start the purchase at once.
          if (j == 25) {
            if (GameBase.getCarrierId() == 7) {
              codeActive = true;
              buildMenu(9);
              // labelY keeps the cursor so it can be put back when the carrier menu is cancelled;
              // choiceIndex -1 removes focus from the keypad meanwhile.
              labelY = choiceIndex;
              choiceIndex = -1;
              Sprite.menuItems[3].params[4] = 5;
              Sprite.menuItems[3].params[5] = 878;
            } else {
              if (GameBase.getBillingType() == "sms_2d")
                smsFlag = true;
              GameBase.startPurchase();
              setState(24);
            }
            k = 39;
          }
          if (j == 26) {
            codeActive = false;
            codeEntry = true;
            openDialog(38);
            setDialogSoftKeys(0, 882, 880);
            k = 39;
          }
          // Back goes to screen 6 when backRequested is set; otherwise it follows nextScreen,
          // prevScreen and fallbackState in that order.
          if (j == 14) {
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
              setState(6);
            }
            k = 37;
            clearFlag = false;
          }
        }
        playSound(k, 1);
      }
      if (codeEntry) {
        int localInteger = findButtonValue(3);
        if ((wasKeyReleased(65536)) || (localInteger == 2)) {
          playSound(37, 1);
          codeEntry = false;
          restoreScreen(21);
        }
        if (wasKeyReleased(32768)) {
          playSound(38, 1);
          codeEntry = false;
          // Confirming while the carrier menu is open starts the normal purchase; otherwise the
          // cash screen is unloaded first and the alternate purchase is started.
          if (codeActive) {
            codeActive = false;
            if (GameBase.getBillingType() == "sms_2d")
              smsFlag = true;
            GameBase.startPurchase();
            setState(24);
          } else {
            unloadCashScreen();
            GameBase.startAlternatePurchase();
            setState(24);
          }
        }
      }
      if (codeActive) {
        int localInteger = findButtonValue(3);
        if ((wasKeyReleased(65536)) || (localInteger == 2)) {
          playSound(37, 1);
          codeActive = false;
          restoreScreen(21);
          choiceIndex = labelY;
          labelY = -1;
        }
        if (wasKeyPressed(32768)) {
          playSound(38, 1);
          codeActive = false;
          GameBase.startPurchase();
          setState(24);
        }
      }
    }
    if (paramInt == 2) {
      int k;
      int m;
      updateCodeDigits();
      paintSoftKeys();
      // The cursor dash is drawn only while more digits can be entered, placed under the next
      // empty slot.
      if ((enteredCode == null) || (enteredCode.length() < codeMaxLength)) {
        k = Sprite.screenItems[37].posX;
        m = Sprite.screenItems[37].posY;
        if ((enteredCode != null) && (enteredCode.length() > 0) && (enteredCode.length() < codeMaxLength)) {
          k = Sprite.screenItems[(37 + enteredCode.length())].posX;
          m = Sprite.screenItems[(37 + enteredCode.length())].posY;
        }
        ArrayPool localArrayPool;
        // The font palette is set to 0 for the dash and then put back, so other text drawn with
        // this font keeps its colors.
        int i1 = (localArrayPool = sprites[57]).getPalette();
        localArrayPool.setPalette(0);
        // blinking cursor after the last entered digit
        if ((GameBase.getTime() & 0x200L) != 0L) {
          // Bit 0x200 of the time flips every 512 ms, which makes the dash blink.
          localArrayPool.drawString(GameBase.graphics, "-", k - localArrayPool.charWidth('-') / 2, m, 20);
        }
        localArrayPool.setPalette(i1);
      }
      if (codeEntry) {
        paintCodeDialog();
      }
      if (codeActive) {
        paintConfirmDialog();
      }
    } else if ((paramInt == 4) && (!isKeyDown(1024)) && (!isKeyDown(2048))) {
      handlePointerEvents();
    }
  }

  private void handleIapState() {
    focusIndex = GameBase.getIapState();
    // When entered from one of these screens, that screen is remembered as the place to return to;
    // once, after the banner flow, the old target is kept instead.
    if ((lastScreen == 39) || (lastScreen == 6) || (lastScreen == 37) || (lastScreen == 35)
        || (lastScreen == 34) || (lastScreen == 12) || (lastScreen == 36)) {
      if ((nextScreen == 23) && (bannerShown)) {
        bannerShown = false;
      } else {
        fallbackState = nextScreen = lastScreen;
      }
    }
    // The IAP state decides the next screen: waiting goes to 24, sent to 25 or 26, failed to 29 or
    // 31, ready to the list in 23, purchased to 32.
    switch (focusIndex) {
    case 0:
      GameBase.log("s_stateIAP is in IAP REQUEST NONE");
      GameBase.postRequest(GameBase.getPendingRequest(), 50L);
      break;
    case 1:
    case 9:
      GameBase.log("s_stateIAP is in IAP FEED WAITING");
      if (24 != level) {
        setState(24);
      }
      break;
    case 2:
      GameBase.log("s_stateIAP is in IAP REQUEST SENT");
      if ((level != 25) && (level != 26)) {
        if (smsFlag) {
          setState(25);
        } else {
          setState(26);
        }
      }
      break;
    case 3:
    case 11:
      GameBase.log("s_stateIAP is in IAP FEED FAILED");
      if (level != 29) {
        if (11 == focusIndex) {
          setState(29);
        }
      }
      if ((level != 29) && (3 == focusIndex)) {
        setState(31);
      }
      break;
    case 6:
    case 10:
      GameBase.log("s_stateIAP is in IAP FEED READY");
      int j = 1;
      attempts = GameBase.getItemCount("Cash");
      keyName = GameBase.getShopKey();
      // Item arrays are sized by the first ready package count and never resized; if a later count
      // is higher, the loop indexes past their end.
      if (labelOffsets == null) {
        if (attempts > 0) {
          labelOffsets = new int[GameBase.getItemCount("Cash")];
        }
      }
      if (labels == null) {
        if (attempts > 0) {
          labels = new String[GameBase.getItemCount("Cash")];
        }
      }
      if (costValues == null) {
        if (attempts > 0) {
          costValues = new int[GameBase.getItemCount("Cash")];
        }
      }
      if (descriptions == null) {
        if (attempts > 0) {
          descriptions = new String[GameBase.getItemCount("Cash")];
        }
      }
      if (labelNames == null) {
        if (attempts > 0) {
          labelNames = new String[GameBase.getItemCount("Cash")];
        }
      }
      for (int k = 0; k < GameBase.getItemCount("Cash"); k++) {
        // Item text ids start at 751 and are 1-based, so a text index of 1 gives string 751.
        String str1 = getString(751 + GameBase.getItemTextIndex(k, "Cash") - 1);
        String str2 = GameBase.getItemName(k, "Cash");
        long l = GameBase.getItemPrice(k, "Cash");
        // Only items with a description, a name and a positive price fill their slot; the other
        // slots stay null or 0.
        if (((str1 != null) && (str1.trim() != ""))
            && ((str2 != null) && (str2.trim() != ""))
            && (l > 0L)) {
          labels[k] = str2;
          costValues[k] = ((int) l);
          labelOffsets[k] = k;
          descriptions[k] = str1;
          labelNames[k] = GameBase.getItemCode(k, "Cash");
        }
      }
      j = attempts > 0 ? 1 : 0;
      GameBase.log(new StringBuffer().append("package is ------").append(attempts).toString());
      // The list opens only when there are packages and no fade is running.
      if ((level != 23) && (j != 0) && (fadeTicks <= 0)) {
        cashMode = false;
        setState(23);
      }
      break;
    case 7:
      GameBase.log(" IAP_ITEM_PURCHASED :");
      try {
        Wallet.add((int) GameBase.getPurchasedAmount());
        byte[] arrayOfByte;
        // The record is 10 bytes: the balance as an int at offset 0, a zero short at offset 4 and
        // a zero byte at offset 6.
        GameBase.putInt(arrayOfByte = new byte[10], 0, Wallet.getBalance());
        GameBase.putShort(arrayOfByte, 4, (short) 0);
        GameBase.putByte(arrayOfByte, 6, (byte) 0);
        byte[] dataCopy = arrayOfByte;
        String fileName = "buy.data";
        try {
          GameBase.saveRecord(fileName, dataCopy);
        } catch (Exception localException1) {
          // a failed save is ignored
        }
      } catch (Exception localException2) {
        GameBase.log(new StringBuffer().append("iap buy store error ").append(localException2.getMessage()).toString());
      }
      if (32 != level) {
        setState(32);
      }
      break;
    case 8:
      setState(31);
      return;
    case -5:
      break;
    case 12:
      GameBase.log(new StringBuffer().append(" Now is in GLLib.IAP_SILENT_READY :").append(false).append(" state is:")
          .append(level)
          .toString());
    }
  }

  private static void updateMenuIcons(boolean paramBoolean) {
    for (int i = 0; i < Sprite.menuItemCount; i++) {
      if (paramBoolean) {
        Sprite localSprite = Sprite.menuItems[i];
        // Items above 23 are hidden first, and then only the icon group for the current mode is
        // shown: 29-32, 33-36, 37-40, or 24-28 by default.
        if (i > 23) {
          localSprite.setVisible(false);
        }
        if (isMode4Zero()) {
          if ((i >= 29) && (i <= 32)) {
            localSprite.setVisible(true);
          }
        } else if (isMode4One()) {
          if ((i >= 33) && (i <= 36)) {
            localSprite.setVisible(true);
            localSprite.setFrame(0);
          }
        } else if (isMode4Two()) {
          if ((i >= 37) && (i <= 40)) {
            localSprite.setVisible(true);
          }
        } else if ((i >= 24) && (i <= 28)) {
          localSprite.setVisible(true);
        }
      }
      // Items from 48 on and the last two items are always shown, whatever the flag.
      if (i >= 48) {
        Sprite.menuItems[i].setVisible(true);
      }
    }
    if (isMode7()) {
      Sprite.menuItems[53].setVisible(false);
      Sprite.menuItems[56].setVisible(false);
      Sprite.menuItems[59].setVisible(false);
      Sprite.menuItems[64].setVisible(false);
      Sprite.menuItems[7].params[5] = 932;
    }
    Sprite.menuItems[(Sprite.menuItemCount - 1)].setVisible(true);
    Sprite.menuItems[(Sprite.menuItemCount - 2)].setVisible(true);
  }

  private static void layoutButtons(boolean paramBoolean) {
    if (!isMode7()) {
      Sprite.levelItems[78].setImageId(520);
      Sprite.levelItems[79].setAltImageId(345);
      for (int i = 0; i < Sprite.levelItemCount; i++) {
        Sprite localSprite = Sprite.levelItems[i];
        // Items 0-2 are always shown; of the rest, only the current mode's range is shown.
        if (i < 3) {
          localSprite.setVisible(true);
        }
        if (i >= 3) {
          localSprite.setVisible(false);
        }
        if (isMode4Zero()) {
          if ((i >= 21) && (i <= 37)) {
            localSprite.setVisible(true);
          }
        } else if (isMode4One()) {
          if ((i >= 38) && (i <= 54)) {
            localSprite.setVisible(true);
          }
        } else if (isMode4Two()) {
          if ((i >= 55) && (i <= 74)) {
            localSprite.setVisible(true);
          }
        } else if ((i >= 3) && (i <= 20)) {
          localSprite.setVisible(true);
        }
      }
    } else {
      activeSprites[45].setImageId(520);
      activeSprites[46].setAltImageId(345);
      for (int i = 0; i < activeCount; i++) {
        Sprite localSprite = activeSprites[i];
        // In mode 7 the first 42 active sprites are shown and the rest hidden.
        if (i >= 42) {
          localSprite.setVisible(false);
        } else {
          localSprite.setVisible(true);
        }
      }
    }
  }

  private static boolean isIdle() {
    if ((!actionSent) && (!actionSent) && (!codeEntry) && (!flagD) && (!active)) {
      return true;
    }
    return false;
  }

  private static void refreshMenu() {
    if (isMode7()) {
      if (isLaneFinished(0)) {
        loadResources(12, attackPower, 9);
      }
      if (isLaneFinished(1)) {
        loadResources(12, defenseTable, 9);
      }
      if (isLaneFinished(2)) {
        loadResources(12, idsP, 9);
      }
      loadMenuData(61);
      if (!isLaneFinished(0)) {
        Sprite.menuItems[14].setAnimation(52);
        Sprite.menuItems[14].setDimmed(true);
      }
      // In mode 7, lane 1 is locked while paused and lane 2 is locked unless paused, so at most
      // one of them is open.
      if ((!isLaneFinished(1)) || (paused)) {
        Sprite.menuItems[15].setAnimation(52);
        Sprite.menuItems[15].setDimmed(true);
        setItemLocked(15, true);
      }
      if ((!isLaneFinished(2)) || (!paused)) {
        Sprite.menuItems[16].setAnimation(52);
        Sprite.menuItems[16].setDimmed(true);
        setItemLocked(16, true);
      }
      if ((isMode7()) && (isIapEnabled())) {
        Sprite.menuItems[59].setVisible(false);
      }
      buildMenu(61);
      updateMenuIcons(false);
      layoutButtons(true);
    } else {
      loadMenuData(60);
      setScreenSoftKeys(58, -1, -1);
      if ((!boughtFlags[0]) && (!flagsB[0])) {
        Sprite.menuItems[11].setAnimation(52);
        Sprite.menuItems[11].setDimmed(true);
        Sprite.menuItems[12].setAnimation(52);
        Sprite.menuItems[12].setDimmed(true);
        Sprite.menuItems[13].setAnimation(52);
        Sprite.menuItems[13].setDimmed(true);
        setItemLocked(11, true);
        setItemLocked(12, true);
        setItemLocked(13, true);
      }
      buildMenu(60);
      updateMenuIcons(true);
      layoutButtons(true);
    }
    if (!isIapEnabled()) {
      Sprite.menuItems[7].params[5] = 932;
    }
    Sprite[] arrayOfSprite = Sprite.menuItems;
    // Labels 2020-2026 are filled from the label keys once and kept after that.
    if (Sprite.getText(2020) == null) {
      for (int i = 0; i < 7; i++) {
        Sprite.setText(i + 2020, GameBase.getLabel(Sprite.labelKeys[i], 0));
      }
    }
    if (gameMode == 7) {
      arrayOfSprite[24].setTextId(2023);
      arrayOfSprite[25].setTextId(2021);
      arrayOfSprite[30].setTextId(2022);
      arrayOfSprite[34].setTextId(2024);
      arrayOfSprite[38].setTextId(2025);
      arrayOfSprite[42].setTextId(2026);
    } else {
      arrayOfSprite[22].setTextId(2020);
      arrayOfSprite[23].setTextId(2021);
      arrayOfSprite[32].setTextId(2024);
      arrayOfSprite[36].setTextId(2025);
      arrayOfSprite[40].setTextId(2026);
      arrayOfSprite[28].setTextId(2022);
    }
    if (!isIapEnabled()) {
      if (isMode7()) {
        Sprite.menuItems[53].setVisible(false);
        Sprite.menuItems[55].setVisible(false);
        Sprite.menuItems[56].setVisible(false);
        Sprite.menuItems[57].setVisible(false);
        Sprite.menuItems[59].setSelected(false);
        Sprite.menuItems[60].setSelected(false);
        Sprite.menuItems[61].setSelected(false);
        Sprite.menuItems[64].setEnabled(false);
        Sprite.menuItems[63].setEnabled(false);
        unfocusItem(Sprite.menuItems[59]);
        unfocusItem(Sprite.menuItems[60]);
        unfocusItem(Sprite.menuItems[61]);
        // With IAP off, the hidden shop items drop out of the focus chain, and these items pass
        // focus on to 38 instead.
        Sprite.menuItems[29].setNextFocus(38);
        Sprite.menuItems[33].setNextFocus(38);
        Sprite.menuItems[37].setNextFocus(38);
        Sprite.menuItems[41].setNextFocus(38);
      } else {
        Sprite.menuItems[48].setVisible(false);
        Sprite.menuItems[50].setVisible(false);
        Sprite.menuItems[51].setVisible(false);
        Sprite.menuItems[52].setVisible(false);
        Sprite.menuItems[54].setSelected(false);
        Sprite.menuItems[55].setSelected(false);
        Sprite.menuItems[56].setSelected(false);
        Sprite.menuItems[59].setEnabled(false);
        Sprite.menuItems[58].setEnabled(false);
        unfocusItem(Sprite.menuItems[54]);
        unfocusItem(Sprite.menuItems[55]);
        unfocusItem(Sprite.menuItems[56]);
        Sprite.menuItems[20].setNextFocus(38);
        Sprite.menuItems[27].setNextFocus(38);
        Sprite.menuItems[31].setNextFocus(38);
        Sprite.menuItems[35].setNextFocus(38);
        Sprite.menuItems[39].setNextFocus(38);
      }
    }
  }

}
