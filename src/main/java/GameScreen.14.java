import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameBase {

    // ---- State fields ----
    public static int level;
    static boolean loaded = false;
    public static int[][] levelData;
    static Resource currentResource = null;
    static byte[] buffer;
    static int bufferLength;
    private static int frameCounter;
    private static int speed = 1;
    private static boolean busy = false;
    private static int cursorX;
    private static int cursorY;
    private static int cursorStep;
    private static int cursorMin;
    private static int cursorMax;
    private static int cursorTimer;
    private static int cursorDelay;
    private static int[] codeSlots;
    private static int[] pointSlots;
    private static int[] clipData;
    private static int[] choiceCodes;
    private static int choiceIndex;
    static int tick;
    public static int score;
    static boolean paused;
    public static boolean soundEnabled;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;
    static String message;
    public static ArrayPool[] pools;
    public static short[] valueTable;
    private static int[][] buttonStates;
    private static int[] bounds;
    private static int[] altBounds;
    private static int buttonCount;
    public static Sprite[] items;
    private static int scrollOffset2;
    private static Sprite[] activeSprites;
    private static int activeCount;
    private static boolean iapEnabled;
    private static boolean iapChecked;
    private static boolean tileVisible;
    private static int focusIndex;
    static int attempts;
    static int selectedItem;
    static String[] labels;
    static int[] costValues;
    static String[] descriptions;
    private static boolean[] labelFlags;
    private static int[] labelOffsets;
    static int buyIndex;
    static boolean cashMode;
    private static int[] frames;
    private static boolean exitRequested;
    private static int savedChoiceIndex;
    private static boolean smsFlag;
    private static boolean infoLocked;
    public static int currentPage;
    private static int prevScreen;
    private static int fallbackState;
    private static int nextScreen;
    private static int cashChoice;
    static String keyName;
    private static boolean bannerShown;
    static int levelCount;
    static boolean codeEntry;
    static boolean needsRedraw;
    static int timer;
    static int lives;
    static int[][] mapData;
    static int[][] tileData;
    public static short[][] animFrames;
    public static short[][] animOffsets;
    static int fadeStep;
    static int fadeTimer;
    static int fadeTarget;
    static int[][] pathData;

    private static void drawItemStrip() {
        int curClipX1 = GameBase.getClipX();
        int curClipY1 = GameBase.getClipY();
        int curClipWidth = GameBase.getClipWidth();
        int curClipHeight = GameBase.getClipHeight();
        int[] listBounds = bounds;
        if (isScene36()) {
            listBounds = altBounds;
        }
        int listClipX1 = listBounds[0];
        int listClipY1 = listBounds[1];
        int listClipWidth = listBounds[2];
        int listClipHeight = listBounds[3];
        GameBase.setClip(listClipX1, listClipY1, listClipWidth, listClipHeight);
        int iStartButton = 0;
        int iEndButton = buttonCount;
        Sprite[] spritesPtr = items;

        if (isScene36()) {
            iEndButton = activeCount;
            spritesPtr = activeSprites;
        }

        int y_origin_add = 0;
        if (level == 44 || level == 23) {
            y_origin_add = 40;
        } else if (level == 45) {
            y_origin_add = 50;
        }

        if (spritesPtr != null && iEndButton >= 1) {
            // whole list fits: no scrolling
            if ((spritesPtr[iEndButton - 1].y + y_origin_add) < listClipY1 + listClipHeight) {
                scrollOffset2 = 0;
            }
        }
        for (int i = iStartButton; i < iEndButton; i++) {
            // In scene 36 the first three entries are a fixed header: they are drawn under the
            // caller's clip with no scroll offset, so they stay in place while the rest of the
            // list scrolls.
            if (isScene36() && i < 3) {
                GameBase.setClip(curClipX1, curClipY1, curClipWidth, curClipHeight);
            } else {
                GameBase.setClip(listClipX1, listClipY1, listClipWidth, listClipHeight);
            }
            Sprite sp;
            (sp = spritesPtr[i]).update();
            if (sp.isSelectable() == true) {
                int[] rect = ArrayPool.obtain();
                sp.getButtonBounds(rect, 0, scrollOffset2);
                if (intersects(rect, listBounds)
                        || (isScene36() && i < 3)) {

                    if (isScene36() && i < 3) {
                        sp.drawButton(graphics, 0, 0);
                    } else {
                        sp.drawButton(graphics, 0, scrollOffset2);
                    }
                }
            } else if (sp.type == 2) {
                if (sp.params[6] != 0) {
                    int[] rect = ArrayPool.obtain();
                    sp.getTextBounds(rect, 0, scrollOffset2);
                    if (intersects(rect, listBounds)
                            || (isScene36() && i < 3)) {
                        if (sp.textClip != null
                                && sp.textClip[2] >= 0 && sp.textClip[3] == 0) {
                            GameBase.setClip(sp.textClip[0], listClipY1, sp.textClip[2], listClipHeight);
                        }
                        if (isScene36() && i < 3) {
                            sp.drawText(graphics, 0, 0);
                        } else {
                            sp.drawText(graphics, 0, scrollOffset2);
                        }
                    }
                }
            } else if (sp.type == 5) {
                // For type 5 the clip is cut to the part of the entry, from y to y plus params[8]
                // tall, that overlaps the list window: fully above or fully below gives an empty
                // clip, straddling the top or bottom edge keeps only the inside part, otherwise
                // the entry's own box is used.
                if (sp.y + scrollOffset2 + sp.params[8] <= listClipY1) {
                    GameBase.setClip(0, 0, 0, 0);
                } else if ((sp.y + scrollOffset2 + sp.params[8] > listClipY1)
                        && (sp.y + scrollOffset2 <= listClipY1)) {
                    GameBase.setClip(sp.x, listClipY1, sp.params[7], sp.y + scrollOffset2 + sp.params[8] - listClipY1);
                } else if ((sp.y + scrollOffset2 + sp.params[8] >= listClipY1 + listClipHeight)
                        && (sp.y + scrollOffset2 < listClipY1 + listClipHeight)) {
                    GameBase.setClip(sp.x, sp.y + scrollOffset2, sp.params[7], listClipY1 + listClipHeight - sp.y - scrollOffset2);
                } else if (sp.y + scrollOffset2 >= listClipY1 + listClipHeight) {
                    GameBase.setClip(0, 0, 0, 0);
                } else {
                    GameBase.setClip(sp.x, sp.y + scrollOffset2, sp.params[7], sp.params[8]);
                }
                sp.drawScrollingText(graphics, 0, scrollOffset2 + sp.state[2]);
            } else if (sp.type == 4) {
                // Image entries have no exact bounds test; they are drawn while their top lies
                // within 20 pixels above or below the list window, so partly visible images at
                // either edge still appear.
                if (((sp.y + scrollOffset2 >= listClipY1 - 20)
                        && (sp.y + scrollOffset2 <= listClipY1 + listClipHeight + 20))
                        || (isScene36() && i < 3)) {
                    if (isScene36() && i < 3) {
                        sp.drawImage(graphics, 0, 0);
                    } else {
                        sp.drawImage(graphics, 0, scrollOffset2);
                    }
                }
            }
        }
        // The caller's clip is put back before the scroll bar is drawn, because each entry above
        // may have narrowed it.
        GameBase.setClip(curClipX1, curClipY1, curClipWidth, curClipHeight);

        //draw scroll bar
        if (((level == 44))
                && (spritesPtr != null && iEndButton >= 1 && (spritesPtr[iEndButton - 1].y + 40) <= (listClipY1 + listClipHeight))) {
            // list fits, no scroll bar
        } else if (spritesPtr != null && iEndButton >= 1 && (spritesPtr[iEndButton - 1].y + y_origin_add) < listClipY1 + listClipHeight) {
            // list fits, no scroll bar
        } else {
            Graphics barGraphics = GameBase.graphics;
            int barX = listClipX1 + listClipWidth - 5;
            int barY = listClipY1;
            int barHeight = listClipHeight;
            int viewHeight = listClipHeight;
            int clipX = GameBase.getClipX();
            int clipY = GameBase.getClipY();
            int clipWidth = GameBase.getClipWidth();
            int clipHeight = GameBase.getClipHeight();
            GameBase.setClip(barX, barY, 7, barHeight);
            GameBase.setColor(0x045592);
            GameBase.fillRect(barGraphics, barX, barY, 7, barHeight);
            GameBase.setColor(0xFFEEE2D1);
            // The thumb height is the visible share of the bar, view height times bar height over
            // content height. For example a 200 pixel window over 800 pixels of content gives 1 +
            // 50 - 2 = 49.
            int thumbHeight = 1 + viewHeight * barHeight / getContentHeight() - 2;
            // scrollOffset2 is zero or negative, so negating it maps the scrolled distance over
            // the scrollable range (content minus bar height) onto the free track (bar minus thumb
            // height). The + 1 keeps the thumb inside the bar's edge.
            GameBase.fillRect(barGraphics, barX + 1,
                    barY + -scrollOffset2 * (barHeight - thumbHeight) / (getContentHeight() - barHeight) + 1,
                    6, thumbHeight);
            GameBase.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void resetScreen(int s) {
        setScreenMode(-1, -1);
        openMainScreen(s);
        redrawSlot(s);
    }

    public static boolean isIapEnabled() {
        // The property lookup and the availability check run once; later calls return the cached
        // answer. If the property is missing or is not "1", IAP stays disabled.
        if (!iapChecked) {
            if (GameBase.midlet.getAppProperty("IAP-EnableIAP") != null) {
                if (GameBase.midlet.getAppProperty("IAP-EnableIAP").equals("1")) {
                    iapEnabled = GameBase.isIapAvailable();
                }
            }
            iapChecked = true;
        }
        return iapEnabled;
    }

    private static void clearCaches() {
        if (costValues != null) {
            costValues = null;
        }
        if (labels != null) {
            labels = null;
        }
        if (descriptions != null) {
            descriptions = null;
        }
        if (labelOffsets != null) {
            labelOffsets = null;
        }
        attempts = 0;
        focusIndex = -1;
    }

    private static void resetCounters() {
        // Purchase rows are buyIndex sprites wide; the count of rows is selectedItem in cash mode,
        // otherwise attempts.
        int count = attempts;
        if (cashMode) {
            count = selectedItem;
        }
        for (int i = 0; i < count; i++) {
            int j = 0;
            // Offsets 2, 6 and 8 within a row get their animation state reset. Entries 6 and 8
            // start 85 pixels left of their base and are 170 wide, entry 2 is 300 wide, and all
            // are 50 high.
            int k = buyIndex * i;
            j = k + 2;
            items[j].state[10] = items[j].params[2];
            items[j].state[11] = items[j].y;
            items[j].state[12] = 300;
            items[j].state[13] = 50;
            items[j].params[15] = 0;
            j = k + 6;
            items[j].state[10] = items[j].params[2] - 85;
            items[j].state[11] = items[j].y;
            items[j].state[12] = 170;
            items[j].state[13] = 50;
            items[j].params[15] = 0;
            j = k + 8;
            items[j].state[10] = items[j].params[2] - 85;
            items[j].state[11] = items[j].y;
            items[j].state[12] = 170;
            items[j].state[13] = 50;
            items[j].params[15] = 0;
        }
    }

    private void markCashPaid(int cashCode) {
        startPurchase(labelOffsets[cashCode], "Cash");
        // The payment type strings are compared by reference, so this only matches when the
        // returned string is the same interned literal.
        if (GameBase.getPaymentType(labelOffsets[cashCode], "Cash") == "sms_2d"
                || GameBase.getPaymentType(labelOffsets[cashCode], "Cash") == "cc_2d") {
            smsFlag = true;
        }
        labelFlags[cashCode] = true;
    }

    private void handleItemTap() {
        int slot;
        Sprite sprit;
        for (int i = 0; i < buttonCount; i++) {
            sprit = items[i];
            if (sprit.isSelectable() && !sprit.isDisabled()) {
                if (sprit.state[0] == 3
                        && codeEntry == false) {
                    // Sprites are laid out buyIndex per row, so dividing the button index by
                    // buyIndex gives the row, which is the item slot.
                    slot = i / buyIndex;
                    if (cashMode == false) {
                        cashChoice = slot;
                        sprit.state[0] = -1;
                        // When no confirmation dialog is opened for the current payment method,
                        // the purchase is recorded at once.
                        if (beginCashFlow() == false) {
                            markCashPaid(cashChoice);
                        }
                        sendKey(13, 1);
                        return;
                    } else {
                        sprit.setFocused(false);
                        sprit.state[0] = 0;
                        // In cash mode the cost is paid from in-game money. If the player cannot
                        // afford it, the game moves to screen 23 and remembers the previous screen
                        // unless that was already 23, so a repeated failure does not overwrite it.
                        if (Controller.canAfford(Sprite.itemCosts[slot]) == true) {
                            Controller.addMoney(- Sprite.itemCosts[slot]);
                            addPoints(Sprite.itemValues[slot], true);
                        } else {
                            //switch screen in error case
                            sendKey(37, 1);
                            cashMode = false;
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
                }
            }
        }
    }

    private static boolean beginCashFlow() {
        String[] countryInfo = GameBase.getCountryInfo();
        int cashtMethod = GameBase.getCashMethod();
        boolean no_key_area = false;
        // Spain with the sms_2d payment type gets no key area: the last branch below is skipped,
        // codeEntry stays false and the caller records the purchase directly.
        if (countryInfo != null && countryInfo[0] != null && countryInfo[0].equals("Spain")
                && GameBase.getCurrentPaymentType() == "sms_2d") {
            no_key_area = true;
        }
        if (countryInfo != null && countryInfo[0] != null) {
            System.out.println(" >>> ALEX DEBUG :::" + " " + countryInfo[0] + " is equal: " + countryInfo[0].equals("Spain") + " -- result: " + no_key_area);
        }
        // Each payment method shows a different subset of dialog buttons and a different key-code
        // table for the soft keys; the matching keys are handled in handleSoftKeys.
        if (cashtMethod == 2 || cashtMethod == 5) {
            codeEntry = true;
            for (int i = 0; i < Sprite.dialogButtonCount; i++) {
                if (i > 7) {
                    Sprite.dialogButtons[i].setVisible(false);
                }
            }
            String point = GameBase.formatCashText(cashChoice, "Cash", "" + GameBase.getPrice(cashChoice, "Cash"), 1);
            //set title point
            Sprite.dialogButtons[3].setTextId(2058);
            // set context point + content
            String pointStr = null;
            if (cashtMethod != 0) {
                pointStr = GameBase.formatCashText(0, "Cash", "" + GameBase.getPrice(0, "Cash"), 0);
            }
            if (pointStr != null && !pointStr.equals("")) {
                Sprite.dialogButtons[7].setScrollTextId(2068);
                Sprite.setText(2068, pointStr);
            }
            Sprite.setText(2058, point);
            // The current focus is saved so it can be restored when the dialog closes.
            savedChoiceIndex = choiceIndex;
            setItems(12, pointSlots, 9);
        } else if (3 == cashtMethod) {

            codeEntry = true;
            for (int i = 0; i < Sprite.dialogButtonCount; i++) {
                if (i < 3 || (i > 10 && i < 16)) {
                    Sprite.dialogButtons[i].setVisible(true);
                } else {
                    Sprite.dialogButtons[i].setVisible(false);
                }
            }
            String point = GameBase.formatCashText(cashChoice, "Cash", "" + GameBase.getPrice(cashChoice, "Cash"), 1);

            // set title point
            Sprite.dialogButtons[11].setTextId(2059);
            Sprite.setText(2059, point);
            //hide unuse buttons
            Sprite.dialogButtons[2].setVisible(false);
            tileVisible = false;
            savedChoiceIndex = choiceIndex;
            setItems(12, codeSlots, 9);
        } else if (4 == cashtMethod) {
            codeEntry = true;
            for (int i = 0; i < Sprite.dialogButtonCount; i++) {
                if (i < 3 || (i > 7 && i < 11)) {
                    Sprite.dialogButtons[i].setVisible(true);
                } else {
                    Sprite.dialogButtons[i].setVisible(false);
                }
            }
            String point = GameBase.formatCashText(cashChoice, "Cash", "" + GameBase.getPrice(cashChoice, "Cash"), 1);

            // set title point
            Sprite.dialogButtons[8].setTextId(2060);
            Sprite.dialogButtons[8].params[10] = 1;
            Sprite.setText(2060, point);
            Sprite.dialogButtons[1].params[5] = 945;
            savedChoiceIndex = choiceIndex;
            setItems(12, clipData, 9);
        } else if (!no_key_area) {
            codeEntry = true;
            for (int i = 0; i < Sprite.dialogButtonCount; i++) {
                if (i < 3 || (i > 10 && i < 16)) {
                    Sprite.dialogButtons[i].setVisible(true);
                } else {
                    Sprite.dialogButtons[i].setVisible(false);
                }
            }
            String item_name = labels[cashChoice];
            String point = "";
            if (GameBase.getCashMethod() != 0) {
                point = GameBase.formatCashText(cashChoice, "Cash", "" + GameBase.getPrice(cashChoice, "Cash") + " " + getRes(378), 1);
                if (GameBase.getCashMethod() == 6 && GameBase.getAmount(cashChoice, "Cash") == 1) {
                    point = GameBase.replace(point, "d'", "de ");
                }
            } else {
                // put the item name in place of the "%s0" placeholder
                String template = getRes(876);
                int index;
                // If the template is missing, empty or has no "%s0" placeholder, the title is left
                // empty; the + 3 skips the three placeholder characters.
                if (template == null || template.equals("") || (index = template.indexOf("%s0")) == -1) {
                    point = "";
                } else {
                    point = template.substring(0, index) + item_name + template.substring(index + 3);
                }
            }
            // set title point
            Sprite.dialogButtons[11].setTextId(2059);
            Sprite.setText(2059, point);
            // set subtitle point
            if (GameBase.getCashMethod() != 0) {
                String msubtitle = GameBase.formatCashText(cashChoice, "Cash", "" + GameBase.getPrice(cashChoice, "Cash"), 3);
                Sprite.dialogButtons[14].setScrollTextId(2066);
                Sprite.setText(2066, msubtitle);
                String subtitle = GameBase.formatCashText(cashChoice, "Cash", "" + GameBase.getPrice(cashChoice, "Cash"), 2);
                Sprite.dialogButtons[15].setScrollTextId(2067);
                Sprite.setText(2067, subtitle);
            }
            //hide unuse buttons
            Sprite.dialogButtons[2].setVisible(false);
            tileVisible = false;
            savedChoiceIndex = choiceIndex;
            setItems(12, codeSlots, 9);
        }

        if (codeEntry == true) {
            pushIcons(67);

            return true;
        }

        return false;
    }

    private void handleSoftKeys() {
        if (codeEntry == true) {
            int key = -1;
            // The key code is read before handleNavigation, so it belongs to the entry that had
            // focus when the press happened.
            if (isJustPressed(16416)) {
                key = choiceCodes[choiceIndex];
            }
            int cashtMethod;
            handleNavigation();
            // The back key only closes the dialog when tileVisible is set. It restores the focused
            // button's state and the saved focus index.
            if (tileVisible != false && isJustPressed(65536)) {
                codeEntry = false;
                drawAll(19);
                for (int i = 0; i < buttonStates.length; i++) {
                    if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
                        applyState(0, i);
                        buttonStates[i][4] = 0;
                        break;
                    }
                }
                choiceIndex = savedChoiceIndex;
            }

            String[] countryInfo = GameBase.getCountryInfo();
            // These checks repeat the ones in beginCashFlow so that the confirm and cancel codes
            // match the dialog that is open.
            cashtMethod = GameBase.getCashMethod();
            boolean no_key_area = false;
            if (countryInfo != null && countryInfo[0] != null && countryInfo[0].equals("Spain")
                    && GameBase.getCurrentPaymentType() == "sms_2d") {
                no_key_area = true;
            }

            if (cashtMethod == 2 || cashtMethod == 5) {
                if (key == 5) {
                    sendKey(38, 1);
                    codeEntry = false;
                    markCashPaid(cashChoice);
                    return;
                } else if (key == 4) {
                    codeEntry = false;
                    sendKey(38, 1);
                    //set game in pause status
                    setState(27);
                    exitRequested = true;
                    return;
                }
            } else if (cashtMethod == 3) {
                if (key == 13) {
                    sendKey(38, 1);
                    codeEntry = false;
                    markCashPaid(cashChoice);
                    return;
                } else if (key == 12) {
                    codeEntry = false;
                    sendKey(38, 1);
                    for (int i = 0; i < buttonStates.length; i++) {
                        if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
                            applyState(0, i);
                            buttonStates[i][4] = 0;
                            break;
                        }
                    }
                    drawAll(19);
                    choiceIndex = savedChoiceIndex;
                    return;
                }
            } else if (cashtMethod == 4) {
                if (key == 9) {
                    sendKey(38, 1);
                    codeEntry = false;
                    markCashPaid(cashChoice);
                    return;
                }
            } else {
                if (!no_key_area) {
                    if (key == 13) {
                        sendKey(38, 1);
                        codeEntry = false;
                        markCashPaid(cashChoice);
                        return;
                    } else if (key == 12) {
                        codeEntry = false;
                        sendKey(38, 1);
                        for (int i = 0; i < buttonStates.length; i++) {
                            if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
                                applyState(0, i);
                                buttonStates[i][4] = 0;
                                break;
                            }
                        }
                        drawAll(19);
                        choiceIndex = savedChoiceIndex;
                        return;
                    }
                }
            }
        }
    }

    private static void initPurchaseScreen() {
        clearSprites();
        // labelFlags is sized by attempts even in cash mode, where the row count is selectedItem.
        labelFlags = new boolean[attempts];
        int count = attempts;
        if (cashMode) {
            count = selectedItem;
        }

        for (int i = 0; i < count; i++) {
            buildSprites(9, frames);
        }

        for (int i = 0; i < count; i++) {
            if (!cashMode) {
                // The + 6 - 1 shifts the 1-based icon index from the store into the sprite frame
                // range that starts at 6.
                items[1 + (buyIndex * i)].params[5] = (short) (6 + GameBase.getIconIndex(i, "Cash") - 1);
            } else {
                items[1 + (buyIndex * i)].params[5] = (short) i;
            }
        }

        Sprite sprite;
        for (int i = 0; i < buttonCount; i++) {
            sprite = items[i];
            if (cashMode) {
                for (int j = 0; j < selectedItem; j++) {
                    // The j loops do not change the outcome; they only repeat the same assignment
                    // or visibility change.
                    if ((i - 3) % buyIndex == 0) {
                        sprite.params[5] = 38;
                    }
                }
            } else {
                for (int j = 0; j < attempts; j++) {
                    // The first seven sprites are the screen's default ones; after them every
                    // buyIndex-th sprite is hidden.
                    if (i < 7) {
                        // do nothing with 7 default sprites
                    } else if ((i - 7) % buyIndex == 0) {
                        sprite.setVisible(false);
                    }
                }
            }
        }
        if ((!cashMode) && (attempts >= 1)) {
            for (int i = 0; i < attempts; i++) {
                if (GameBase.getCashMethod() != 0) {
                    String pointStr = null;
                    pointStr = GameBase.formatCashText(i, "Cash", "" + GameBase.getPrice(i, "Cash"), 4);
                    if (pointStr != null && !pointStr.equals("")) {
                        // The entry at row offset 8 is shown only when the store gives a non-empty
                        // extra text (format 4) for that item.
                        items[8 + (buyIndex * i)].setVisible(true);
                    }
                }
            }
        }
        layoutSprites();

        Sprite.fixedButtons[48].setEnabled(!cashMode);
        Sprite.fixedButtons[49].setEnabled(cashMode);

        if (!cashMode) {
            //creditcard
            if (GameBase.getCurrentPaymentType() == "cc_2d") {
                Sprite.fixedButtons[22].setVisible(false);
                Sprite.fixedButtons[21].setVisible(false);
            } else if (!keyName.equals("")) {
                Sprite.fixedButtons[22].setVisible(true);
                Sprite.fixedButtons[21].setVisible(true);
            }
        }
        if (cashMode) {
            for (int i = 0; i < selectedItem; i++) {
                // In cash mode, row offsets 7 and 8 are hidden in every row.
                for (int j = 7; j <= 8; j++) {

                    items[(buyIndex * i) + j].setVisible(false);
                }
            }

            Sprite.fixedButtons[22].setVisible(false);
            Sprite.fixedButtons[21].setVisible(false);
        }
        drawAll(19);
        // Scrolling is reset before focus goes to the first enabled selectable sprite, so the
        // focused entry starts in view.
        scrollOffset2 = 0;
        for (int i = 0; i < buttonCount; i++) {
            if ((sprite = items[i]).isSelectable() && !sprite.isDisabled()) {
                choiceIndex = i;
                sprite.setFocused(true);
                sprite.state[0] = 1;
                break;
            }
        }
    }

}
