public final class GameScreen extends GameBase {
    private static boolean renderFrame;
    private static int lastScreen;
    public static int level;
    private static int currentState;
    public static int[][] tileMap;
    private static int nextState;
    private static int heldFrames;
    private static boolean dragging;
    static Menu activeMenu = null;
    static byte[] bufferData;
    static int bufferLength;
    public static byte[][][] mapLayers;
    private static int[] cacheA;
    private static int[] cacheB;
    private static int[] baseYs;
    private static int[] cellFlags;
    private static int[] rowFlags;
    private static int[] columnFlags;
    private static int[] attackPower;
    private static int[] defenseTable;
    private static int[] itemIds;
    private static int[] choiceCodes;
    private static int choiceIndex;
    static Entity canvas;
    static int primaryCount;
    static int secondaryCount;
    static boolean activeState;
    private static boolean[] progressFlags;
    private static int attemptsUsed;
    private static byte[][] blockCache;
    static int depth;
    public static int displayCount;
    static Entity secondaryEntity;
    static boolean firstToggle;
    static boolean secondToggle;
    static boolean thirdToggle;
    static boolean fourthToggle;
    static boolean fifthToggle;
    private static boolean firstRun;
    private static boolean confirmPressed;
    public static int frameDelta;
    public static int cameraX;
    public static int cameraY;
    public static int cameraZoom;
    private static boolean autoSave;
    public static int itemCap;
    static String targetText;
    static String cashKey;
    private static int progress;
    private static int progressB;
    private static int progressC;
    public static boolean enabled;
    private static boolean timerDone;
    private static int dropX;
    private static int dropY;
    private static int dropSpeed;
    private static int dropTimer;
    private static int currentScore;
    private static int bestTime;
    private static int bestTimeSlot;
    private Sprite[] buttons2 = new Sprite[10];
    private static int bestScore2;
    private static boolean newRecord;
    private static int pendingAction;
    private static int fillB;
    private static int lives;
    private static int bestProgress;
    private static int[] ranges;
    static Sprite[] buttons;
    static int lastKey;
    public static boolean autoSelect;
    public static short[] codes;
    public static boolean dirty;
    private static int[][] buttonStates;
    static boolean codeEntry;
    static boolean infoDialog;
    static boolean active;
    private static boolean actionSent;
    static int animPhase;
    private static boolean effectOn;
    private static boolean autoPlay;
    static boolean effectReady;
    static int worldIndex;
    static int stageKind;
    static int stageIndex;
    static int roundIndex;
    static int bonusIndex;
    static int rewardIndex;
    static int penaltyIndex;
    private static boolean gameOverShown;
    private static int savedCount;
    private static int[] savedEntries;
    private static int previousScreen;
    static int[][] bonusTable;
    public static byte[][] imageBytes;
    public static short[][] animFramesA;
    public static short[][] animFramesB;
    static boolean[] computeCollision;
    static int iconCount;
    static int itemCount;
    static int slotCount;

    /**
     * Event 0 builds the screen, 1 handles input, 2 draws and 3 tears down. Any other value does
     * nothing.
     */
    private void handleEvent(int event){
        if (event==0) {
            // Screens 17 and 13 are opened from this screen by choices 19 and 20. Skipping them
            // here means back (line 237) returns to the screen before those sub-screens, not into
            // them.
            if (lastScreen!=17&&lastScreen!=13) {
                previousScreen=lastScreen;
            }
            int screen;
            int slotStart;
            int slotEnd;
            if (!isIapEnabled()) {
                screen=38;
                slotStart=44;
                slotEnd=889;
            } else {
                screen=38;
                slotStart=44;
                slotEnd=isMode7()?889:823;
            }
            openScreenAndSlots(screen, slotStart, slotEnd);
            codeEntry=false;
            Sprite.resetAll();
            loadState(blockCache[38],7);
            dirty=true;
            int iconScreen = 3;
            int iconStart = 502;
            int iconEnd = 503;
            setIconSlots(iconScreen, iconStart, iconEnd);
            infoDialog=false;
            setScreenMode(-1, -1);
            openMainScreen(13);
            redrawSlot(13);
            if (!renderFrame) {
                Sprite.sprites[26].setVisible(false);
                Sprite.sprites[34].setVisible(false);
                // The offset is read from sprites 26 and 27 before any shift, so sprites 6 to 42
                // move up by the gap between those two.
                int shift=Sprite.sprites[26].attrs[3]-Sprite.sprites[27].attrs[3];
                shiftSprites(Sprite.sprites, 6, 42, shift);
                drawAll(13);
            }

            for (int idx=0;idx<Sprite.count;idx++) {
                Sprite.sprites[idx].prepare();
            }

            Sprite.sprites[11].setFrame(firstRun?37:38);
            Sprite.sprites[9].setFrame(confirmPressed?37:38);
            if (renderFrame) {
                setItems(4, cacheA, 9);
            }else{
                setItems(4, cacheB, 9);
            }

                // Restores the highlight on the first button whose code matches the current
                // choice. The break keeps later duplicates untouched.
                for (int i = 0; i < buttonStates.length; i++) {
                    if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
                        applyState(0, i);
                        buttonStates[i][4] = 0;
                        break;
                    }
                
            }
            return;
        }

        if (event==1) {
          
            handleNavigation();
            int choice=-1;
                
            
                            // A choice is only taken on a fresh press, so holding the key does not
                            // repeat the action every frame.
                            if (isJustPressed(32768) || isJustPressed(16416)) {
                                choice = choiceCodes[choiceIndex];
                            }
            
            // While the code-entry dialog is open, it takes all input. Nothing below runs until it
            // closes.
            if (codeEntry) {
                if (isHeld(65536)||choice==2) {
                    sendKey(37, 1);
                    codeEntry=false;
                    drawAll(13);
                    Sprite.sprites[24].setSelected(false);
                    Sprite.sprites[25].setSelected(false);
                    choiceIndex=0;
                    return;
                }
                if (!isJustPressed(32768)) {
                    return;
                }
                sendKey(38, 1);
                codeEntry=false;
                // 503 is the end value set by choice 25, so this branch handles the dialog opened
                // by that choice. It returns to the previous screen instead of entering state 6.
                if (Sprite.icons[4].attrs[5]==503) {                    if (progressFlags[2]) {
                        // Attempts are only counted while progressFlags[2] is set. The third
                        // attempt sets progressFlags[3], and later attempts keep it set.
                        attemptsUsed++;
                        if (attemptsUsed>=3) {
                            progressFlags[3]=true;
                        }
                    }
                    saveHeader();
                    GameBase.returnToPrevious();
                    return;
                }
                // With autoSave on, the saved entries are dropped before the new state starts.
                if (autoSave) {
                    savedCount=0;
                    savedEntries=null;
                }
                buttons=null;
                if (progressFlags[2]) {
                    attemptsUsed++;
                    if (attemptsUsed>=3) {
                        progressFlags[3]=true;
                    }
                }
                enterState(tileMap[2], 6);
                return;
            }
            if (infoDialog) {
                if (isHeld(65536)||choice==2) {
                    sendKey(37, 1);
                    infoDialog=false;
                    drawAll(13);
                    Sprite.sprites[25].setSelected(false);
                    choiceIndex=0;
                    return;
                }
                if (isHeld(32768)) {
                    sendKey(38, 1);
                    infoDialog=false;
                    GameBase.returnToPrevious();
                    return;
                }
                return;
            }
            // Confirm sound (key 38) for ordinary choices. Back and cancel get key 37 below, and
            // the toggles 7 and 8 choose their own sound.
            if (choice!=-1&&choice!=27&&choice!=3&&!isHeld(196608)&&!isHeld(65536)&&choice!=7&&choice!=8) {
                sendKey(38, 1);
            }
            // Choice 27, choice 3 or the held cancel keys all leave to previousScreen, which was
            // recorded in event 0.
            if (choice==27||choice==3||isHeld(196608)||isHeld(65536)) {
                sendKey(37, 1);
                setState(previousScreen);
                autoSelect=false;
                return;
            }
            if (choice==26) {
                clearKeys();
                // Sleeping blocks the calling thread for a second before the application exits.
                try {
                    Thread.sleep(1000);
                }
                catch (Exception e) {
                }
                GameBase.exitApplication(GameBase.getApplication());
            }else if (choice==7) {
                // Toggling flips the sprite frame between 37 (on) and 38 (off), matching the frame
                // set in event 0.
                firstRun=!firstRun;
                Sprite.sprites[11].setFrame(firstRun?37:38);
                if (firstRun) {
                    setAllKeys(true);
                    try {
                        Thread.sleep(50);
                    }
                    catch (Exception e) {
                    }
                    try {
                        Thread.sleep(500);
                    }
                    catch (Exception e) {
                    }
                    sendKeyIfReady(38, 1);
                    return;
                }
                resetCursor();
                return;
            }else if (choice==19) {
                setState(17);
                return;
            }else if (choice==20) {
                setState(13);
                return;
            }else if (choice==24) {
                codeEntry=true;
                int iconScreen;
                int iconStart;
                int iconEnd;
                if (!isIapEnabled()) {
                    iconScreen=0;
                    iconStart=44;
                    iconEnd=889;
                } else {
                    iconScreen=0;
                    iconStart=44;
                    iconEnd=isMode7()?889:823;
                }
                setIconSlots(iconScreen, iconStart, iconEnd);
                pushIcons(38);
                return;
            }else {
                if (choice==25) {
                    codeEntry=true;
                    int iconScreen = 0;
                    int iconStart = 502;
                    int iconEnd = 503;
                    setIconSlots(iconScreen, iconStart, iconEnd);
                    pushIcons(38);
                    return;
                } 

                if (choice==8) {
                    confirmPressed=!confirmPressed;
                    Sprite.sprites[9].setFrame(confirmPressed?37:38);
                    if (confirmPressed) {
                        sendKeyIfReady(7, 1);
                        return;
                    }
                    setAllKeys(true);
                }
            }
            return;
        }
        else if (event==2) {
            processEntities();
            if (codeEntry) {
                processSecondaryEntities();

                return;
            }
            if (infoDialog) {
                resetViewport();
            
                for (int idx=0;idx<Sprite.overlayCount;idx++) {
                    Sprite sprite;
                    if ((sprite=Sprite.overlays[idx])!=null) {
                        sprite.render();
                    }
            }
        }
        }
        else if (event==3) {
            // Collision flags are cleared only when leaving from or going to state 6.
            if (currentState==6||nextState==6) {
               
                clearFlags(computeCollision, false);
            }
            setAllKeys(true);
        }
    
    }

    static void setTarget(int p) {
        pendingAction=p;
    }
    
    static int getTarget() {
        return pendingAction;
    }

    /**
     * When record is true and computeCollision[2] is set, the base reward doubles on every call.
     * Two calls quadruple it, so it must be called once per result. For example, 150 becomes 300.
     */
    private static void refreshScore(boolean record) {
        int limit = Controller.getBaseReward();
        if (record&&computeCollision[2]) {
            limit<<=1;
        }
        Controller.setBaseReward(limit);
        int current = Controller.getScore();
        targetText = GameBase.formatNumber(pendingAction,0);
        new StringBuffer().append(current).append("");
        new StringBuffer().append(GameBase.getStatValue(0)).append("");
        cashKey = new StringBuffer().append(Controller.getBaseReward()).append("").toString();
        if (record) {
            // A bestScore2 of 0 is treated as no score yet, so any first recorded score counts as
            // a new record, even 0.
            if (bestScore2==0) {
                bestScore2=current;
                newRecord=true;
            }else if (bestScore2< current) {
                bestScore2=current;
                newRecord=true;
            }else {
                newRecord=false;
            }
        }
        currentScore=Controller.getScore();
        // In mode 7 the record flag is decided against bestTime before bestTime is updated below.
        // The order of these two steps matters.
        if (record&&isMode7()) {
            newRecord=bestTime<currentScore;
        }
        if (bestTime< currentScore&&isMode7()) {
            bestTime=currentScore;
            bestTimeSlot=Controller.currentSlot;
        }
    }
    
    private void resetProgress() {
        targetText="0";
        cashKey="0";
        progressB =0;
        progressC =0;
        enabled=false;
        fillB=0;
        progress =0;
        for (int idx=0;idx<buttons2.length;idx++) {
            buttons2[idx]=null;
        }
        dropX=0;
    }
    
    private void handleBattleEvent(int event) {
        // Event 4 sends key 60 on every call until the results are enabled.
        if (event==4&&!enabled) {
            sendKey(60,300);
        }
        if (event==0) {
            buttons=null;
            selectSequence();
            openOptionsScreen(46);
            setScreenMode(-1, -1);
            openMainScreen(5);
            redrawSlot(5);
            refreshScore(false);
            for (int idx=0;idx<Sprite.count;idx++) {
                if (idx>=ranges[0]) {
                    Sprite.sprites[idx].setVisible(false);
                }
                // Sprites from ranges[0] upward start hidden. Levels 34 and 35 then show only
                // their own sub-range, and stage kind 7 on level 35 uses ranges[4..5] instead of
                // ranges[2..3].
                if (level==34&&idx>=ranges[0]&&idx<=ranges[1]) {
                    Sprite.sprites[idx].setVisible(true);
                }
                if (level==35) {
                    Sprite.sprites[34].setFlashing(false);
                    if (stageKind==7) {
                        if (idx>=ranges[4]&&idx<=ranges[5]) {
                            Sprite.sprites[idx].setVisible(true);
                        }
                    }
                    else if (idx>=ranges[2]&&idx<=ranges[3]) {
                        Sprite.sprites[idx].setVisible(true);
                    }
                }
            }
            if (stageKind==7) {
                Sprite.sprites[37].setVisible(false);
                Sprite.sprites[32].setVisible(true);
                Sprite.sprites[28].setVisible(true);
                Sprite.sprites[29].setVisible(true);
            }
            int bonusCount=0;
            if (computeCollision[2]) {
                bonusCount+=2;
            }
            if (bonusCount!=0&&Sprite.sprites[41]!=null) {
                Sprite.sprites[41].setVisible(true);
                Sprite.sprites[41].attrs[5]=86;
            }
            if (Sprite.sprites[42]!=null) {
                int badge=0;
                // The badge is (difficulty-1)*3 plus 88, but only in mode 7 and only when that
                // product is nonzero. Difficulty 1 leaves 0, so no badge is shown. Difficulty 3
                // gives 6+88=94.
                if (isMode7()&&(badge+=(Controller.difficulty-1)*3)!=0) {
               
                badge+=88;
            }
                short s = (short)badge;
                Sprite.sprites[42].attrs[5]= s;
                }
            if (newRecord&&isMode7()) {
                Sprite.sprites[35].attrs[5]=820;
            }
            // Coming from screen 43, the count-up starts at phase 0. From any other screen it
            // jumps straight to phase 4 with progressC already at the score, so only the final
            // total is shown.
            if (lastScreen==43) {
                dropX=0;
                sendKey(60,300);
            }else {
                dropX=4;
                progressC = Controller.getScore();
            }
            enabled=false;
            dropY=15;
            dropSpeed=3;
            timerDone=false;
            dropTimer=0;
            // Sprites 5, 4 and 28 stay locked until the results are enabled (line 574).
            removeFlags(7168);
            saveHeader();
            GameBase.resetAnimations();
                Sprite.sprites[5].setLocked(true);
            Sprite.sprites[4].setLocked(true);
            Sprite.sprites[28].setLocked(true);
            if (lastScreen==45&&!actionSent) {
                active=true;
                setHighlighted(true);
            }
            selectMenuAnim();
        }
        if (event==3) {
            sendKeyIfAllowed(60);
            resetProgress();
        }
        if (event==1) {
            int choice=-1;
            // Later checks overwrite earlier ones, so a fresh 32768 press wins over 65536, and
            // both win over a held 16416. Neither is taken while active is set.
            if (isHeld(16416)) {
                choice=5;
            }
            if (isJustPressed(65536)&&!active) {
                    choice=28;
                }
            if (isJustPressed(32768)&&!active) {
                choice=4;
            }
            // Choices act only after the count-up has finished or been skipped.
            if (enabled) {
                if (autoSave&&handleOverlayInput()) {
                    return;
                }
                if (5==choice) {
                    // For stage kind 7, lanes that are already finished also reload their item
                    // tables.
                    if (stageKind==7) {
                        if (canContinue()) {
                            effectOn=true;
                            loadCell(0,7);
                            autoPlay=true;
                            setState(36);
                            sendKey(38, 1);
                        } else {
                            if (isIapEnabled()) {
                                active=true;
                                setHighlighted(true);
                                pushItems(46);
                            }
                            else {
                                queueCommand(520, 993);
                            }
                            sendKey(37, 1);
                        }
                        // gameOverShown is true on every level except 34, whether or not play can
                        // continue.
                        gameOverShown=level!=34;
                        if (isLaneFinished(0)) {
                            setItems(12, attackPower, 9);
                        }
                        if (isLaneFinished(1)) {
                            setItems(12, defenseTable, 9);
                        }
                        if (isLaneFinished(2)) {
                            setItems(12, itemIds, 9);
                        }
                    }
                    else {
                        if (canContinue()) {
                            if (level==34) {
                                enterState(tileMap[2], 36);
                            }
                            else {
                                effectOn=true;
                                autoPlay=stageKind==7;
                                setItems(12, baseYs, 9);
                                setState(36);
                            }
                            sendKey(38, 1);
                        }
                        else {
                            sendKey(37, 1);
                            if (isIapEnabled()) {
                                active=true;
                                setHighlighted(true);
                                pushItems(46);
                            }
                            else {
                                queueCommand(520, 993);
                            }
                        }
                        // Without in-app purchases, mode 7 always sets autoPlay, even after the
                        // purchase prompt path.
                        if (!isIapEnabled()&&isMode7()) {
                            autoPlay=true;
                        }
                        gameOverShown=level!=34;
                    }
                }
                if (4==choice) {
                    sendKey(38, 1);
                    setState(39);
                }
                if (level!=34&&level==35&&choice==28) {
                    sendKey(37, 1);
                    removeFlags(1);
                    enterState(tileMap[2], stageKind==7?6:36);
                    return;
                }
            }
            // The results become usable once phase 4 has caught up with the score. Pressing 16416
            // skips the count-up at any phase.
            if (!enabled&&(dropX==4&& progressC >=Controller.getScore()||isJustPressed(16416))) {
                enabled=true;
                if (Sprite.sprites[42]!=null&&Sprite.sprites[42].attrs[5]!=0) {
                    Sprite.sprites[42].setFlashing(true);
                }
                boolean value = false;
                Sprite.sprites[5].setLocked(value);
                Sprite.sprites[4].setLocked(value);
                Sprite.sprites[28].setLocked(value);
                selectMenuAnim();
                sendKeyIfAllowed(60);
                if (!active) {
                    drawAll(5);
                }
            }
            // The results count up one after another, speeding up past 100.
            if (dropX==0) {
                // Each phase counts toward its target and clamps any overshoot in the else branch.
                // The phase then advances only after the draw pass has set timerDone, that is
                // after more than 5 drawn frames at the target.
                if (progressB <Controller.getBaseReward()) {
                    // Past 100 the step grows with the value. At progressB=250, dropY becomes
                    // 250/100*5+3=13. Phase 0 itself still steps by dropSpeed, and dropY feeds the
                    // next phase.
                    if ((progressB +=dropSpeed)>100) {
                        dropY=progressB/100*5+3;
                    }
                }else {
                    progressB =Controller.getBaseReward();
                    if (timerDone) {
                        dropTimer=0;
                        dropX=1;
                        timerDone=false;
                    }
                }
            }else if (dropX==1) {
                if (fillB<pendingAction) {
                    // Phase 1 steps by dropY/3. With dropY=13 that is 4. At fillB=250, dropY
                    // becomes 11.
                    if ((fillB +=dropY/3)>100) {
                        dropY=fillB/100*5+1;
                    }
                }else {
                    fillB=pendingAction;
                    if (timerDone) {
                        dropY=3;
                        dropTimer=0;
                        timerDone=false;
                        dropX=2;
                    }
                }
            }else if (dropX==2) {
                if (progress <Controller.getCollected()) {
                    // Phases 2 and 4 step by dropY directly. At 250, dropY becomes 2*5+4=14.
                    if ((progress +=dropY)>100) {
                        dropY=progress/100*5+4;
                    }
                }
                else {
                    progress =Controller.getCollected();
                    if (timerDone) {
                        dropTimer=0;
                        dropX=3;
                        timerDone=false;
                    }
                }
            }
            else if (dropX==4) {
                if (progressC <Controller.getScore()) {
                    if ((progressC +=dropY)>100) {
                        dropY=progressC/100*5+4;
                    }
                }
                else {
                    // Phase 4 is the last phase, so reaching the score only resets the timer.
                    // Enabling happens at line 568.
                    progressC = Controller.getScore();
                    if (timerDone) {
                        dropTimer = 0;
                    }
                }
            }
            handleInputAction(32);
        }
        if (event==2) {
            if (enabled) {
                Sprite.sprites[17].setStyle(3);
                Sprite.sprites[17].setFlashing(true);
                Sprite.sprites[17].setColor(8);
                Sprite.sprites[27].setStyle(3);
                Sprite.sprites[27].setFlashing(true);
                Sprite.sprites[27].setColor(8);
                if (isMode7()) {
                    Sprite.sprites[27].setFlashing(false);
                }
            }
            processEntities();
            if (level==34) {
                Sprite.sprites[23].paint(GameBase.graphics,0,0);
            }
            else if (!isMode7()) {
                Sprite.sprites[30].paint(GameBase.graphics,0,0);
            }
            else {
            Sprite.sprites[35].paint(GameBase.graphics,0,0);
            }
            Sprite.sprites[3].render();
            Sprite.sprites[3].animate(frameDelta);
            // Once enabled, only the overlay and the active menu are drawn over the finished
            // totals.
            if (enabled) {
            if (drawOverlay()) {
                    return;
                }
                if (active) {
                    processQuaternaryEntities();
                }
                return;
            }
            // Each phase keeps drawing the rows of earlier phases. A row's text drops from 150 to
            // 100 once its value reaches its target.
            if (dropX>=0) {
                buttons2[2] = Sprite.sprites[8];
                buttons2[3] = Sprite.sprites[9];
                buttons2[2].render();
                int offset=50;
                if (progressB >=Controller.getBaseReward()) {
                    if (!timerDone&&dropX==0) {
                        if (++dropTimer>5) {
                            timerDone=true;
                        }
                        offset=0;
                    }
                }
                if (progressB >=Controller.getBaseReward()) {
                    offset=0;
                }
                Sprite.sprites[17].setStyle(3);
                Sprite.sprites[17].setFlashing(true);
                if (progressB >=Controller.getBaseReward()) {
                    Sprite.sprites[17].setColor(8);
                }else {
                    Sprite.sprites[17].setColor(7);
                }
                buttons2[3].prepare();
                Sprite.drawText(new StringBuffer().append(GameBase.formatNumber(progressB,0)).append("").toString(),buttons2[3].posX,buttons2[3].posY,buttons2[3].attrs[4],buttons2[3].attrs[9],buttons2[3].attrs[6],100+offset);
            }
            if (dropX>=1) {
                buttons2[4] = Sprite.sprites[6];
                buttons2[5] = Sprite.sprites[7];
                buttons2[4].render();
                if (fillB>=pendingAction&&!timerDone&&dropX==1) {
                    if (++dropTimer>5) {
                        timerDone=true;
                    }
                }
                buttons2[5].prepare();
                Sprite.drawText(new StringBuffer().append(GameBase.formatNumber(fillB,0)).append("").toString(),buttons2[5].posX,buttons2[5].posY,buttons2[5].attrs[4],buttons2[5].attrs[9],buttons2[5].attrs[6],100);
                GameBase.restoreClip();
            }
            if (dropX>=2) {
                buttons2[0] = Sprite.sprites[24];
                if (level==35) {
                    if (!isMode7()) {
                        buttons2[0] = Sprite.sprites[31];
                    }
                    else {
                        buttons2[0] = Sprite.sprites[39];
                    }
                }
                buttons2[1] = Sprite.sprites[19];
                buttons2[0].render();
                int offset = 50;
                int i = 2;
                if (progress >=Controller.getCollected()) {
                    if (!timerDone&&dropX==i) {
                        if (++dropTimer>5) {
                            timerDone=true;
                        }
                        offset=0;
                    }
                }
                if (progress >=Controller.getCollected()) {
                    offset=0;
                }
                buttons2[1].prepare();
                // Outside mode 7, this row always shows zero. Mode 7 shows the distance divided by
                // 16, followed by text 956.
                String s=GameBase.formatNumber(0L,0);
                if (isMode7()) {
                    s=new StringBuffer().append(GameBase.formatNumber(Controller.distance/16,0)).append(getText(956)).toString();
                }
                Sprite.drawText(s,buttons2[1].posX,buttons2[1].posY,buttons2[1].attrs[4],buttons2[1].attrs[9],buttons2[1].attrs[6],100+offset);
                GameBase.restoreClip();
            }
            int i2 = 3;
            // Phase 3 has no counter of its own and moves to phase 4 during the same draw.
            if (dropX>=i2&&dropX==i2) {
                dropX= 4;
            }
            if (dropX>=4) {
                buttons2[6] = Sprite.sprites[26];
                if (level==35) {
                    if (!isMode7()) {
                        buttons2[6] = Sprite.sprites[33];
                    }
                    else {
                        buttons2[6] = Sprite.sprites[38];
                    }
                }
                buttons2[7] = Sprite.sprites[20];
                buttons2[6].render();
                int i = 50;
                Sprite.sprites[27].setStyle(3);
                Sprite.sprites[27].setFlashing(true);
                if (isMode7()) {
                    Sprite.sprites[27].setFlashing(false);
                }
                if (progressC >=Controller.getScore()&&!timerDone&&dropX==4) {
                    if (++dropTimer>5) {
                        timerDone=true;
                    }
                    i=0;
                    Sprite.sprites[27].setColor(8);
                }else {
                    Sprite.sprites[27].setColor(7);
                }
                if (progressC >=Controller.getScore()) {
                    i=0;
                }
                buttons2[7].prepare();
                Sprite.drawText(new StringBuffer().append(GameBase.formatNumber(progressC,0)).append("").toString(),buttons2[7].posX,buttons2[7].posY,buttons2[7].attrs[4],buttons2[7].attrs[9],buttons2[7].attrs[6],100+i);
            }else {
                Sprite.sprites[27].setFlashing(false);
            }
            if (active) {
                processQuaternaryEntities();
        }
        }
    }

    private static void selectMenuAnim() {
        if (active) {
            int p = 46;
            pushItems(p);
            return;
        }
        drawAll(5);
    }
    
    private static void addPoints(int amount,boolean penalize) {
        // Any amount changes the total. Only a positive amount saves the header, and only a
        // negative amount with penalize set sends key 13. Zero does neither.
        bestProgress+=amount;
        if (amount>0) {
            saveHeader();
            return;
        }
        if (amount<0&&penalize) {
            sendKey(13,1);
        }
    }
    
    static void setPoints(int value) {
        bestProgress=value;
    }
    
    static int getPoints() {
        return bestProgress;
    }

    static int getLives() {
        return lives;
    }

    static void setLives(int value) {
        lives=value;
    }


}
