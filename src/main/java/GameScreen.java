import com.nokia.mid.ui.DeviceControl;
import javax.microedition.lcdui.Graphics;

/**
 * Screen and game-state holder built almost entirely from static fields, so every instance shares
 * the same state, score, pools and settings; only currentTime, cooldown, resultRows and cashText
 * are per instance.
 */
public final class GameScreen extends GameBase {
    private static boolean supportUrlEnabled;
    private static int lastScreen;
    public static int gameState;
    private static int pendingState;
    private static boolean stateChangePending;
    private static boolean stateEnterPending;
    private static int frameCounter;
    private static int timeInState;
    static boolean useAltAssets = false;
    static boolean showFps = false;
    private static int updatesInState;
    private static int ticksInState;
    private static String operatorUrl = null;
    private static boolean operatorUrlEnabled = false;
    public static int[][] loadScripts;
    private static int[] loadScript;
    private static int stateBeforeLoad;
    private static int nextState;
    private static int loadStepIndex;
    private static int loadStepCount;
    private static boolean loadEndPending;
    private static boolean loadDone;
    private static boolean stepRepeats;
    private static int stepPart;
    private static int stepPartCount;
    private static boolean backRequested;
    static Menu firstSection = null;
    static Menu secondSection = null;
    static byte[] firstSectionTiles;
    static byte[] secondSectionTiles;
    private static byte[] layerFlags;
    private static byte[] layerMap;
    static int layerTop;
    private static int layerRows;
    private static int currentRound = 1;
    private static boolean category3In26 = false;
    /**
     * Seven flags: the object sets (0..6) the sections of the map need.
     */
    private static boolean[] neededObjectSets = new boolean[7];
    /**
     * -1 means no forced category for the category-26 entries.
     */
    private static int forcedCategory26 = -1;
    private static int forcedCategory25 = -1;
    private static int mostUsedCategory25;
    private static int secondMostUsedCategory25;
    private static int leastUsedCategory25;
    private static int secondLeastUsedCategory25;
    private static int mostUsedCategory26;
    private static int secondMostUsedCategory26;
    private static int leastUsedCategory26;
    private static int secondLeastUsedCategory26;
    /**
     * Fixed capacity of 150 module marks (sprite 36), set by markReachable.
     */
    private static int[] linkTargetMarks = new int[150];
    private static int[] slotLoadBitsCopy;
    static int[] slotSpriteIds;
    private static int[] slotLoadBits;
    private static byte[] iapSteps = {2, 14, 43};
    private static int[] spriteRequests;
    private static int[] spriteRequestFrames;
    public static byte[][][] mapLayers;
    public static int[] scores;
    private static byte[] soundRequests;
    private static int[] soundPriorityPairs;
    private static int[] mainMenuChoices;
    private static int[] pauseChoicesWithQuit;
    private static int[] pauseChoices;
    private static int[] upgradePage37Choices;
    private static int[] runSetupChoices;
    private static int[] defaultTable0;
    private static int[] cellFlags;
    private static int[] bonusTable2;
    private static int[] animFrames;
    private static int[] endFrames;
    private static int[] cellCosts;
    private static int[] idsK;
    private static int[] hitBoxes;
    private static int[] damageTable;
    private static int[] endlessSetupChoices1;
    private static int[] endlessSetupChoices2;
    private static int[] endlessSetupChoices3;
    private static int[] idsQ;
    private static int[] codeKeys;
    private static int[] idsS;
    private static int[] codeSlots;
    private static int[] pointSlots;
    private static int[] clipData;
    private static int[] rowOffsets;
    private static int[] choiceCodes;
    private static int choiceIndex;
    private static int firstVisibleChoice;
    private static int choiceCount;
    private static int visibleChoices;
    static ArrayPool[] moduleSheets;
    private static Entity[] levelBadgeParts;
    static Entity player;
    private static int difficulty;
    static int runSpeed;
    static int countP;
    static int startSpeed;
    private static int flagBits;
    private static int animFrom;
    private static int animDelta;
    private static int animTime;
    private static int animDuration;
    private static boolean sectionCleared;
    static int castCount;
    static boolean sectionEnabled;
    private static boolean pushNotificationsOn;
    private static byte[] bonusTable3;
    private static int touchStartX;
    private static int touchStartY;
    private static int panelX;
    private static int panelY;
    private static short[] actionQueue;
    private static int queueHead;
    private static boolean[] tutorialDone;
    private static boolean[] tutorialUnlocked;
    private static int finishedRuns;
    private static int attemptsUsed;
    private static int intervalMs;
    private static long energyRefillStart;
    static int maxEnergy;
    private static int unlockBits;
    private static long lastGcTime;
    private long currentTime = 0L;
    private static byte[] headerRecord;
    private static byte[][] blockCache;
    private static byte[][] blockCacheAlt;
    private static int[] slotStates;
    private static int[] slotFlags;
    private static short[] redrawAreas;
    static int countU;
    public static int energy;
    static Entity activeMenu2;
    static boolean dirty3;
    static boolean flagY;
    static boolean flagZ;
    static boolean flagA;
    static boolean flagB;
    private static int overlayMode;
    private static boolean sfxOn;
    private static int optionA;
    private static int musicVolume;
    private static boolean musicOn;
    private static boolean menuOpen;
    private static boolean pendingExit;
    private static int musicTrack;
    private static int currentMusic;
    private static int animTick;
    private static int nextCycleSound;
    private static long cycleStartMs;
    private static byte[] soundPriorities;
    private static long lastMusicTime;
    private static int lastTrack;
    public static int busyTick;
    public static boolean slowMotion;
    public static int timeScale;
    private static int slowMotionFrames;
    public static int frameDelta;
    public static int letterboxHeight;
    public static int letterboxStep;
    public static int revealLimit;
    public static int revealCount;
    public static int statusX;
    public static int statusY;
    public static String statusText;
    private static String revealedText;
    private static int loadingStep;
    private static boolean playerWon;
    private static boolean playerDead;
    private static boolean tutorialsOn;
    public static ArrayPool[] buttonList;
    public static int[] mapSize;
    public static int courseLength;
    private static Entity goalMarker;
    private static Entity progressMarker;
    public static int progressScale;
    private static int introTime;
    private static int savedOriginX;
    private static int savedOriginY;
    private static int visibleSlots;
    private static int slotMargin;
    private static int slotWidth;
    private static int anchorPos;
    private static boolean isScrolling;
    private static int comboCount;
    private static int[][] suitPrices;
    private static int itemCount;
    private static int[][] suitIcons;
    private static int scrollLimit;
    private static boolean autoScrollPending;
    private static int scrollSteps;
    private static int rightLimit;
    private int cooldown = 0;
    static String targetText;
    static String cashKey;
    private static int countedCollected;
    private static int countedReward;
    private static int countedScore;
    public static boolean countUpDone;
    private static boolean rowSettled;
    private static int countPhase;
    private static int countStep;
    private static int rewardStep;
    private static int settleFrames;
    private static int currentScore;
    private static int endlessBest;
    private static int endlessBestSlot;
    /**
     * Holds at most 10 results rows at once.
     */
    private Sprite[] resultRows = new Sprite[10];
    private static int bestScore2;
    private static boolean newRecord;
    private static int pendingAction;
    private static int countedTarget;
    private static int coinBalance;
    private static int pointBalance;
    private static int[] ranges;
    private static int stepIndex;
    private static int stepCount;
    private static int loadingTarget;
    private static Entity barWidget;
    private static Entity barWidgetAlt;
    private static Sprite focusItem;
    private static byte[] allowedIds;
    private static int scrollSpeed;
    private static int scrollDelay;
    static Sprite[] buttons;
    private static long startMs;
    private static long nowMs;
    private static long pausedMs;
    private static int rightSoftKey;
    private static int leftSoftKey;
    static int justPressedBits;
    private static int keyDownBits;
    private static int keyHeldBits;
    private static int keyLastBits;
    private static int pressTicks;
    private static int keyReleasedBits;
    private static int keyUpBits;
    private static int framesSincePress;
    public static boolean gameHeld;
    public static ArrayPool[] sprites;
    private static String aboutText;
    public static short[] aboutLines;
    public static boolean dirty;
    private static long startTime;
    private static int transitionLength;
    private static boolean transitionActive;
    private static int transitionFrame;
    private static int sceneCount;
    private static int scenePrev;
    private static int[][] buttonStates;
    private static Sprite[][] groupSprites;
    private static byte[] groupLastSlot;
    private static int groupDepth;
    private static int buttonsAdded;
    private static int[] bounds;
    private static int[] altBounds;
    private static int[] attackRect;
    private static int gridCols;
    private static int columns;
    private static int poolGroupSize;
    private static int buttonCount;
    public static Sprite[] items;
    private static int rowSpacing;
    private static int listTop;
    private static int listBottom;
    static int carouselOffset;
    private static int listScroll;
    private static int[] slotX;
    private static int[] upgradePositions;
    private static int[] slotPos;
    private static Sprite[] activeSprites;
    private static int activeCount;
    private static int[][] buttonGroups;
    private static int fadeTicks;
    private static int scrollDirection;
    private static int mapScroll;
    private static int scrollStep;
    private static boolean panelsHidden;
    private static boolean panelBShown;
    private static boolean hasAmulet;
    private static boolean iapEnabled;
    private static boolean iapChecked;
    private static int iapState;
    private static boolean touchControls;
    private static int controlScheme;
    static int packageCount;
    static int cashRowCount;
    static String[] labels;
    static int[] costValues;
    static String[] descriptions;
    private static boolean[] packagePaid;
    private static int[] labelOffsets;
    private static String[] packageCodes;
    static int purchaseRowSize;
    private static int[] cashPositions;
    static boolean cashMode;
    private static int[] purchaseRowContents;
    private static boolean backPending;
    private static int savedChoiceIndex;
    private static int dialogY;
    private String cashText = null;
    private static boolean smsFlag;
    private static boolean dialogResult;
    private static String enteredCode;
    private static int codeMaxLength;
    private static short[] digitMap;
    private static boolean codeActive;
    private static boolean infoLocked;
    private static int[] infoCodes;
    private static boolean rewardShown;
    public static int billingCode;
    private static int prevScreen;
    private static int returnState;
    private static int nextScreen;
    private static int previousState;
    private static int cashChoice;
    static String keyName;
    private static boolean state24Ready;
    private static boolean clearFlag;
    static int scrollOffset;
    static int activeChapter;
    private static boolean storeBusy;
    static boolean flagA2;
    static String infoText;
    static int flagInt;
    private static boolean[][] collected;
    private static boolean[][] hitGridPrev;
    static boolean adFlag;
    static boolean effectsOn;
    static boolean iconDialogOpen;
    static boolean runSetupOpen;
    static boolean energyPopupOpen;
    private static boolean actionSent;
    private static int dialogExtra;
    private static int dialogScreenId;
    private static boolean overlayRunning;
    private static boolean transitionOut;
    private static int clockTicks;
    private static int clockStep;
    private static int clockMax;
    private static short[] counterTable;
    static boolean hasPending;
    static boolean canReturn;
    static int animPhase;
    private static boolean reopenRunSetup;
    private static boolean endlessPending;
    private static int[][] effectTable;
    public static int[] bonusPoints;
    static boolean spending;
    private static short[] scoreTable;
    private static byte[] cellRowOffsets;
    private static short[][] missionData;
    private static int[] missionMapInfo;
    private static int[][] missionRunLists;
    static int[][] layoutTable;
    private static int missionState;
    static int currentChapter;
    static int currentMode;
    static int missionStage;
    private static int missionTextId;
    private static int missionTarget;
    private static int colorIndex;
    private static int killCount;
    private static int enabledMask;
    static int missionTimer;
    static int elapsedTime;
    private static int chargeDuration;
    private static int hitsMade;
    private static int distanceCovered;
    static byte[][] missionStages;
    private static int delay;
    private static int pulseTimer;
    static boolean objectiveAnnounced;
    private static int missionStartSpeed;
    static int initialTimer;
    static int currentMapId;
    static int initialPercent;
    private static Entity timerAnimation;
    static int flashTicks;
    static int refillTimer;
    private static boolean gameOverShown;
    private static int bannerTop;
    private static int phaseCount;
    private static Entity missionBanner;
    private static Entity missionIcon;
    private static Entity missionEndIcon;
    private static int hudOffsetY;
    private static int bannerFrames;
    private static int widgetAlpha;
    private static int missionEndFrame;
    private static int bannerSlideY;
    private static int bannerHoldFrames;
    private static short[] endlessMapIds;
    static int endlessMapId;
    private static boolean hideHud;
    static int[][] upgradeTable;
    private static int winsNeeded;
    private static int scriptSlot;
    public static boolean freeBoostPending;
    private static boolean freeUpgradePending;
    private static boolean bgmFlag;
    private static int scriptStep;
    private static int[][] currentScript;
    private static int[] currentStep;
    private static int actionStep;
    private static Entity stepPointer;
    private static int coinGift;
    private static int cashGift;
    private static Entity[] successSprites;
    private static Entity[] failureSprites;
    private static int frameCounter2;
    private static int slotCount;
    private static Sprite successMarker;
    private static Sprite banner;
    private static Entity hudSprite;
    private static int[][] script0;
    private static int[][] script1;
    private static int[][] script2;
    private static int[][] script3;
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
    private static int[][] cashGiftScript;
    private static int[][] coinGiftScript;
    private static byte[] trackList;
    private static int[] rewardTable;
    private static int[] sideA;
    private static int[] suitLevels;
    static boolean[] boostEquipped;
    private static int[] sideB;
    private static byte[] achievementFlags;
    private static long codeSeed;
    private static int[][] missionTitleIds;
    static int winCount;
    private static int bestWinCount;
    static int currentPage;
    static int party0Page;
    static int party1Page;
    static int party2Page;
    private static int pageFirst;
    private static int pageLast;
    static int[] codeArray;
    static int selectedNodeId;
    static Sprite activeSprite;
    static int party0NodeId;
    static int party1NodeId;
    static int party2NodeId;
    private static int[][] pageRanges;
    static int[][] pageGoalIds;
    private static int[][] chapterMarkerOffsets;
    private static int[][] counterRanges;
    private static int codeShift;
    static short[] routeValues;
    private static int coinsBackup;
    static short[] nodeLinks;
    private static int stringCount;
    private static int[] buttonSize;
    private static int buttonX;
    private static int buttonY;
    private static boolean buttonPressed;

    static {
        // The arrays declared as locals in this block are discarded when the initializer ends;
        // only the assignments to fields survive.
        int[] keySequence = {80, 68, 161, 76, 77, 73, 70};
        mainMenuChoices = new int[]{15, 17, 19, 25, 31, 36, 1, 42, 44};
        pauseChoicesWithQuit = new int[]{26, 8, 7, 19, 24, 25};
        pauseChoices = new int[]{8, 7, 19, 24, 25};
        int[] extraFramePair = {37, 38};
        int[] idleFramePair = {6, 7};
        int[] walkFrameSet = {9, 10, 11, 12};
        int[] tripleFrameSet = {52, 53, 54};
        int[] reverseFramePair = {67, 50};
        int[] soundBankFull = {272, 273, 274, 275, 276, 277, 278, 279, 280};
        int[] soundBankShort = {272, 273, 274, 275, 277};
        int[] shortWalkFrames = {9, 10, 11};
        upgradePage37Choices = new int[]{12, 13};
        runSetupChoices = new int[]{11, 12, 13, 6};
        defaultTable0 = new int[]{35, 36, 37, 38, 39, 40, 41, 42, 43, 44};
        cellFlags = new int[]{55, 56, 57, 58, 59, 60, 61, 62, 63};
        bonusTable2 = new int[]{71, 72, 73, 74, 75, 76};
        animFrames = new int[]{86, 87, 88, 89, 90, 91, 92, 93};
        endFrames = new int[]{105, 106, 107, 108, 109, 110, 111, 112, 113, 114};
        cellCosts = new int[]{123, 124, 125, 126, 127, 128, 129};
        idsK = new int[]{137, 138, 139, 140, 141, 142};
        hitBoxes = new int[]{153, 154, 155, 156, 157, 158, 159, 160, 161};
        damageTable = new int[]{173, 174, 175, 176, 177, 178, 179, 180, 181, 182};
        endlessSetupChoices1 = new int[]{11, 12, 13, 14, 6};
        endlessSetupChoices2 = new int[]{11, 12, 13, 14, 15, 6};
        endlessSetupChoices3 = new int[]{11, 12, 13, 14, 15, 16, 6};
        idsQ = new int[]{1, 2};
        codeKeys = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        idsS = new int[]{13, 12};
        codeSlots = new int[]{5, 4};
        pointSlots = new int[]{9};
        clipData = new int[1];
        rowOffsets = new int[13];
        choiceCodes = new int[120];
        moduleSheets = null;
        levelBadgeParts = null;
        player = null;
        int[] originPair = {0, 0};
        runSpeed = 65;
        startSpeed = 65;
        flagBits = 0;
        sectionCleared = false;
        castCount = 0;
        sectionEnabled = false;
        pushNotificationsOn = false;
        bonusTable3 = new byte[12];
        // -1 means no touch is in progress; 0 would be a valid screen coordinate.
        touchStartX = -1;
        touchStartY = -1;
        panelX = 201;
        panelY = 200;
        // Bounds are {left, top, right, bottom} around the panel origin: {201 - 100, 200 - 100,
        // 201 + 58 + 200, 200 + 58 + 200} = {101, 100, 459, 458}.
        int[] panelBounds = {panelX - 100, panelY - 100, panelX + 58 + 200, panelY + 58 + 200};
        // Same top, left and bottom as panelBounds but a wider right edge: 201 + 397 = 598.
        int[] widePanelBounds = {panelX - 100, panelY - 100, panelX + 397, panelY + 58 + 200};
        actionQueue = new short[60];
        queueHead = 0;
        tutorialDone = new boolean[6];
        tutorialUnlocked = new boolean[6];
        finishedRuns = 0;
        attemptsUsed = 0;
        // 360000 equals 6 minutes when counted in milliseconds; the 40 in energy gives 25 frames
        // per second if it is used as the per-frame wait in milliseconds.
        intervalMs = 360000;
        maxEnergy = 5;
        lastGcTime = 0L;
        blockCache = null;
        blockCacheAlt = null;
        countU = 0;
        energy = 40;
        dirty3 = false;
        flagY = true;
        flagZ = true;
        flagA = true;
        flagB = true;
        overlayMode = 0;
        optionA = 100;
        musicVolume = 100;
        menuOpen = false;
        // -1 means no music is playing.
        currentMusic = -1;
        animTick = 0;
        // Sound 79 cycles through 79, 80 and 81, starting at 79.
        nextCycleSound = 79;
        cycleStartMs = 0L;
        soundPriorities = new byte[85];
        // -1 means no input has been recorded yet, so it cannot be mistaken for a real timestamp.
        lastMusicTime = -1L;
        statusText = "";
        revealedText = "";
        int[] cheatMasks = {524288, 8, 16, 128, 256, 512, 524288};
        int[] cheatDefaults = {1, 1, 0, 0, 1, 1};
        // Each pair is a bit value and a group value; the first fifteen pairs line up one to one
        // with cheatCodes, and the sixteenth pair has no code.
        int[][] cheatKeyPairs = {{262144, 2}, {2, 2}, {4, 2}, {8, 2}, {16, 2}, {32, 2}, {64, 2}, {128, 2}, {256, 2}, {512, 2},
                {2, 4}, {4, 4}, {8, 4}, {16, 4}, {32, 4}, {64, 4}};
        // There are 16 labels but 15 codes; the first label has no matching code entry.
        String[] cheatLabels = {"Goblin bomb", "Show Rect", "Show Phy", "close bomb", "Golden", "fps", "call time", "weapon",
                "Level Complete", "Level Failed", "Life add", "Change Suit", "Hide UI", "add Gem", "Unlock All Levels",
                "Change Controls"};
        // Codes follow the labels from the second label onward, e.g. "RECT" pairs with "Show Rect"
        // and "CONTRL" with "Change Controls".
        String[] cheatCodes = {"RECT", "PHY", "BOMB", "GOD", "FPS", "TIME", "BULLET", "COMP", "FAIL", "LIFE", "SUIT", "HIDEUI",
                "GEE", "ALLLVL", "CONTRL"};
        tutorialsOn = true;
        courseLength = 160000;
        progressScale = 0;
        introTime = 0;
        // -1 in savedOriginX and savedOriginY means the origin has not been captured yet; comboCount
        // starts at -1 too.
        savedOriginX = -1;
        savedOriginY = -1;
        visibleSlots = 0;
        slotMargin = 26;
        slotWidth = 0;
        anchorPos = 0;
        isScrolling = false;
        comboCount = -1;
        itemCount = 0;
        scrollLimit = 0;
        autoScrollPending = false;
        scrollSteps = 0;
        coinBalance = 0;
        // Three difficulty rows of seven values each; the default difficulty 1 selects the middle
        // row if the value is used as a row index.
        int[][] difficultyTable = {{1, 1, 2, 2, 3, 4, 1}, {1, 1, 2, 2, 2, 4, 1}, {1, 2, 2, 3, 3, 4, 1}};
        int[] stepSizes = {1, 2, 3, 5};
        ranges = new int[]{23, 27, 28, 34, 35, 39};
        stepIndex = 0;
        stepCount = 8;
        loadingTarget = 49;
        barWidget = null;
        barWidgetAlt = null;
        allowedIds = new byte[]{13, 16, 31, 41, 40, 46};
        scrollSpeed = 1;
        scrollDelay = 0;
        short[] roundTimes = {300, 360, 420};
        short[] scoreSteps = {500, 400, 200, 100};
        // -1 means no key has been seen yet; 0 could be a valid key code.
        rightSoftKey = -1;
        leftSoftKey = -1;
        startTime = 0L;
        sceneCount = 0;
        scenePrev = 0;
        buttonsAdded = 0;
        bounds = new int[4];
        altBounds = new int[4];
        attackRect = new int[4];
        gridCols = 10;
        columns = 13;
        poolGroupSize = 300;
        // The pool holds gridCols * poolGroupSize = 10 * 300 = 3000 slots. Changing either
        // constant resizes both this array and activeSprites together.
        items = new Sprite[gridCols * poolGroupSize];
        carouselOffset = 0;
        listScroll = 0;
        slotX = new int[6];
        // Two ints per upgrade slot, one x and one y; columns << 1 gives 13 * 2 = 26 entries.
        upgradePositions = new int[columns << 1];
        slotPos = new int[4];
        // activeSprites is sized the same as items, 3000 entries, so every pooled sprite fits in one
        // draw pass.
        activeSprites = new Sprite[gridCols * poolGroupSize];
        scrollStep = 15;
        panelsHidden = false;
        panelBShown = false;
        hasAmulet = false;
        iapEnabled = false;
        iapChecked = false;
        touchControls = true;
        cashRowCount = 6;
        purchaseRowSize = 9;
        cashPositions = new int[18];
        purchaseRowContents = new int[]{23, 6, 515, 55, 515, 77, 515, 55, 873};
        enteredCode = "";
        // Entered text is limited to 5 characters.
        codeMaxLength = 5;
        // Ten consecutive glyph ids, one per digit, indexed 0 to 9.
        digitMap = new short[]{359, 360, 361, 362, 363, 364, 365, 366, 367, 368};
        infoCodes = new int[]{3, 4, 6, 8, 1};
        billingCode = 0;
        infoText = "";
        flagInt = 255;
        int[][] storeGrid = {{2, 4}, {1, 4}, {1, 3}};
        // A 3 by 3 grid of flags; it matches three chapters with three goal ids each in
        // pageGoalIds.
        collected = new boolean[][]{{false, false, false}, {false, false, false}, {false, false, false}};
        hitGridPrev = new boolean[][]{{false, false, false}, {false, false, false}, {false, false, false}};
        int[] defaultOwned = {1, 1, 1, 1, 1, 1};
        int[] defaultLocked = {0, 1, 1, 1, 1, 1};
        int[] defaultHidden = {0, 1, 1, 1, 1, 1};
        clockTicks = 0;
        // While actionSent, sprite 189 waits until clockTicks, in steps of 10, would reach 255.
        clockStep = 10;
        clockMax = 255;
        counterTable = new short[]{0, 0, 0};
        spending = false;
        int[] bonusThresholds = {1000, 2000, 3000, 5000, 8000};
        // Six values, read by getModeValue at the chapter's page (3 further on in expert mode), so
        // an index past 5 falls outside this array.
        scoreTable = new short[]{50, 100, 200, 80, 150, 250};
        int[] suitIconFrames = {54, 59, 56, 55, 55};
        // Cumulative start offsets of each cell's rows inside a 29-row mission block; seven entries
        // give the boundaries for the cells, e.g. the second cell begins at 5 and the last is 24.
        cellRowOffsets = new byte[]{0, 5, 10, 15, 16, 19, 24};
        // 27000 is 7.5 minutes if counted in milliseconds, or 1080 frames at 25 frames per second.
        chargeDuration = 27000;
        delay = 0;
        pulseTimer = 0;
        objectiveAnnounced = false;
        missionStartSpeed = 0;
        initialTimer = 0;
        currentMapId = 0;
        initialPercent = 0;
        // -1 in refillTimer marks it as unset, unlike flashTicks, which keeps the default 0.
        refillTimer = -1;
        missionBanner = null;
        missionIcon = null;
        missionEndIcon = null;
        widgetAlpha = 100;
        // Endless start map ids: 24 and 58 in the lower half, 131 and 58 in the upper half, which
        // also sets useAltAssets.
        endlessMapIds = new short[]{24, 58, 131, 58};
        endlessMapId = 0;
        int[] rankThresholds = {1000, 2000, 3000, 5000, 8000};
        scriptSlot = 0;
        freeBoostPending = false;
        freeUpgradePending = false;
        bgmFlag = false;
        actionStep = 0;
        coinGift = 500;
        cashGift = 40;
        successSprites = new Entity[4];
        failureSprites = new Entity[4];
        slotCount = 0;
        // The two scripts differ only in the last value, the string id: 922 cash, 924 coin gift.
        cashGiftScript = new int[][]{{36, 4, 734, 922}};
        coinGiftScript = new int[][]{{36, 4, 734, 924}};
        trackList = new byte[]{0, 1, 2, 3, 4};
        sideA = new int[18];
        suitLevels = new int[7];
        boostEquipped = new boolean[7];
        sideB = new int[26];
        int[] packGems = {0, 10, 20, 50, 60};
        int[] packCosts = {0, 100, 200, 500, 600};
        achievementFlags = new byte[5];
        String[] packNames = {"Fistful of ISO-8", "Mask Full of ISO-8", "Bombastic Bagful of ISO-8",
                "Spider-Mobile full of ISO-8", "Apartment full of ISO-8", "Subway Train full of ISO-8"};
        codeArray = new int[3];
        // Three chapters of six ids each, read as three start/end pairs per chapter, e.g. 25-45,
        // 46-64 and 65-77 for the first chapter.
        pageRanges = new int[][]{{25, 45, 46, 64, 65, 77}, {78, 94, 95, 115, 116, 130}, {131, 143, 144, 162, 163, 183}};
        // chapterMarkerOffsets holds these same positions shifted left, by 8 to 10 units per
        // entry, e.g. 103 against 95.
        pageGoalIds = new int[][]{{103, 126, 172}, {217, 240, 262}, {285, 351, 373}};
        chapterMarkerOffsets = new int[][]{{95, 116, 163}, {207, 230, 253}, {276, 341, 363}};
        // Same layout as pageRanges with the same start values, but the second value of each
        // pair is the start plus 4, e.g. 25 and 29.
        counterRanges = new int[][]{{25, 29, 46, 50, 65, 69}, {78, 82, 95, 99, 116, 120}, {131, 135, 144, 148, 163, 167}};
        routeValues = new short[168];
        nodeLinks = new short[150];
        buttonSize = new int[]{39, 73};
        buttonPressed = false;
        int[] comboSteps = {1, 2, 3};
        int[] comboScores = {10, 100, 50};
    }

    /**
     * Requests a switch to the given state. When cashMode is set, state 24 is
     * entered through 23, and the current state is remembered for returning.
     */
    public static void setState(int newState) {
        // Entering 24 from any state other than 23 clears state24Ready, so state 24 is only left
        // ready when it is reached directly from 23.
        if (24 == newState && gameState != 23) {
            state24Ready = false;
        }
        // With cashMode set, a request for 24 is rewritten to 23; the check above has
        // already run against the original 24, so state24Ready is cleared before the redirect
        // takes effect.
        if (cashMode && 24 == newState) {
            newState = 23;
        }
        // Covers both a direct request for 23 and a 24 rewritten to 23. States 32, 45, 26 and 25
        // are excluded, so entering 23 from them keeps the earlier returnState and previousState
        // instead of overwriting them.
        if (cashMode && 23 == newState && gameState != 32 && gameState != 45 && gameState != 26 && gameState != 25) {
            returnState = previousState = gameState;
        }
        // The switch is deferred: only pendingState and stateChangePending are set here, and
        // gameState itself is left unchanged by this method. A second call before the pending
        // change is consumed overwrites pendingState, so the last request wins.
        pendingState = newState;
        stateChangePending = true;
    }


    /**
     * Runs one event for the current state: 0 enters it, 1 updates it, 2 paints it,
     * 3 leaves it, 4 resumes and 5 suspends the application.
     */
    private void dispatchEvent(int event) {
        // Any exception thrown while handling an event is swallowed here, so a failing step
        // quietly ends that event and skips the popup repaint at the bottom.
        try {
            // While a dialog is up (actionSent and not overlayRunning), the update event goes to the
            // dialog first. Afterwards only states 4 and 43 go on to their own update, so every
            // other state stays frozen until the dialog closes.
            if (event == 1) {
                runQueue();
                if (actionSent && !overlayRunning) {
                    checkButtonPress();
                    Sprite.updatePopups();
                    int button = findButtonValue(3);
                    // With dialogScreenId at 45, only the value-3 button or a released back key closes the
                    // dialog. In state 12 that close also moves on to state 43 and leaves code
                    // entry.
                    if (dialogScreenId == 45) {
                        if (button == 3 || wasReleased(65536)) {
                            dismissDialog();
                            if (gameState == 12) {
                                setState(43);
                                flagBits |= 1;
                                iconDialogOpen = false;
                            }
                        }
                    } else if (dialogScreenId == 65) {
                        // Read the top popup's id before dismissDialog, because handlePopupAction needs it
                        // and the popup may be gone afterwards. The null check below guards the
                        // second read.
                        if (button == 2 || isJustPressed(16416)) {
                            handlePopupAction(Sprite.popups[4].params[5]);
                            dismissDialog();
                            if (Sprite.popups[4] != null && Sprite.popups[4].params[5] == 333) {
                                enteredCode = "";
                            }
                        }
                    } else {
                        // The id is read once here so it stays usable after dismissDialog clears
                        // the popup.
                        short topId = Sprite.popups[4].params[5];
                        if (isJustPressed(32768)) {
                            playSound(39, 1);
                            dismissDialog();
                            handlePopupAction(topId);
                        }
                        // The else branch below runs when button 2 was hit, or when a released key
                        // counts as a choice. A released back key counts unless the top id is 2061 or
                        // popup 1 shows 895. A released 16416 key counts only when popup 1 shows 895
                        // and the top id is not 2061.
                        if (button != 2 && (!wasReleased(65536) || topId == 2061 || Sprite.popups[1] != null && Sprite.popups[1].params[5] == 895)
                                && (!wasReleased(16416) || topId == 2061 || Sprite.popups[1] == null || Sprite.popups[1].params[5] != 895)) {
                            // Id 2061 treats a released back key as a plain close and opens no
                            // popup.
                            if (button == 10 || wasReleased(65536) && topId == 2061) {
                                dismissDialog();
                            }
                        } else {
                            // The sound is skipped when popup 1 shows 895.
                            if (Sprite.popups[1] == null || Sprite.popups[1].params[5] != 895) {
                                playSound(37, 1);
                            }
                            dismissDialog();
                            switch (topId) {
                                // Ids 769 and 770 open the same popup, and 768 and 2061 share
                                // another.
                                case 768, 2061 ->
                                    showConfirmPopup(44, 770, 6, 7);
                                case 769 ->
                                    showConfirmPopup(767, 768, 6, 7);
                                case 770 ->
                                    showConfirmPopup(767, 768, 6, 7);
                                default -> {
                                }
                            }
                        }
                    }
                    // Return here so no other state updates underneath an open dialog.
                    if (gameState != 4 && gameState != 43) {
                        return;
                    }
                }
            }
            switch (gameState) {
                case 1:
                    if (event == 0) {
                        DeviceControl.setLights(0, 100);
                        // Every table used by later states is read from this one resource.
                        // getData(4) and getData(38) are read only to step past them, so the index
                        // order must match the resource layout.
                        GameBase.openPack("/17");
                        missionMapInfo = (int[]) GameBase.getData(0);
                        missionTitleIds = (int[][]) GameBase.getData(1);
                        missionRunLists = (int[][]) GameBase.getData(2);
                        missionData = (short[][]) GameBase.getData(3);
                        GameBase.getData(4);
                        script0 = (int[][]) GameBase.getData(5);
                        script1 = (int[][]) GameBase.getData(24);
                        script2 = (int[][]) GameBase.getData(25);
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
                        buttonGroups = (int[][]) GameBase.getData(19);
                        slotSpriteIds = (int[]) GameBase.getData(20);
                        slotLoadBits = (int[]) GameBase.getData(21);
                        TextureCache.frameIds = (short[]) GameBase.getData(22);
                        Overlay.data = (short[]) GameBase.getData(23);
                        Menu.slotLists = (short[][]) GameBase.getData(27);
                        Sprite.labelKeys = (int[]) GameBase.getData(29);
                        Sprite.itemValues = (int[]) GameBase.getData(28);
                        suitIcons = (int[][]) GameBase.getData(30);
                        // The IAP build and the non-IAP build read different indices for script3,
                        // suitPrices, itemCosts and rewardTable. Both sets of entries must exist in
                        // the resource.
                        if (isIapEnabled()) {
                            script3 = (int[][]) GameBase.getData(26);
                            suitPrices = (int[][]) GameBase.getData(31);
                            Sprite.itemCosts = (int[]) GameBase.getData(41);
                            rewardTable = (int[]) GameBase.getData(43);
                        } else {
                            script3 = (int[][]) GameBase.getData(45);
                            suitPrices = (int[][]) GameBase.getData(40);
                            Sprite.itemCosts = (int[]) GameBase.getData(42);
                            rewardTable = (int[]) GameBase.getData(44);
                        }
                        layoutTable = (int[][]) GameBase.getData(32);
                        upgradeTable = (int[][]) GameBase.getData(33);
                        loadScripts = (int[][]) GameBase.getData(34);
                        soundPriorityPairs = (int[]) GameBase.getData(39);
                        GameBase.getData(38);
                        TextureCache.sizes = (int[]) GameBase.getData(36);
                        effectTable = (int[][]) GameBase.getData(35);
                        bonusPoints = (int[]) GameBase.getData(37);
                        GameBase.closePack();

                        GameBase.setEncoding("UTF-8");
                        sprites = new ArrayPool[75];
                        spriteRequests = new int[75];
                        spriteRequestFrames = new int[75];
                        soundRequests = new byte[85];
                        // All 85 sounds default to priority 1. The pairs in soundPriorityPairs then
                        // override single sounds, so a pair {3, 5} sets sound 3 to priority 5 and
                        // leaves the others at 1.
                        for (int idx = 0; idx < 85; idx++) {
                            setSoundPriority(idx, 1);
                        }
                        // soundPriorityPairs holds (index, value) pairs
                        for (int idx = 0; idx < soundPriorityPairs.length / 2; idx++) {
                            setSoundPriority(soundPriorityPairs[idx << 1], soundPriorityPairs[(idx << 1) + 1]);
                        }

                        GameBase.prepareData();
                        gameHeld = false;

                        if (isIapEnabled()) {
                            GameBase.postRequest(GameBase.getLocaleCode(), 50L);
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
                            // then throws, the catch absorbs it, and pushNotificationsOn keeps its
                            // previous value.
                            pushNotificationsOn = !GameBase.midlet.getAppProperty("Has-Push-Notification").equals("0");
                        } catch (Exception ex) {
                        }

                        // Mission progress is stored flattened; copy it row by row.
                        if (missionStages == null) {
                            missionStages = new byte[3][7];
                            byte[] mission;
                            // The saved bytes are row-major: 3 rows of 7, 21 bytes in all. Row n
                            // starts at byte n*7.
                            if ((mission = GameBase.loadRecord("MISSION")) != null && mission.length == missionDataLength()) {
                                int off = 0;
                                for (int n = 0; n < missionStages.length; n++) {
                                    System.arraycopy(mission, off, missionStages[n], 0, missionStages[n].length);
                                    off += missionStages[n].length;
                                }
                            }
                        }
                        missionTextId = -1;
                        // headerRecord is written back later at offset 52 in state 32, so that state
                        // depends on this load.
                        headerRecord = GameBase.loadRecord("RMSHeader");
                    }

                    // The first update of state 1 loads the header and moves straight on to state
                    // 2.
                    if (event == 1) {
                        loadHeader(0);
                        setState(2);
                        // bgmFlag is true only when tutorial script 2 is done and script 3 is not.
                        if (tutorialDone[2] && !tutorialDone[3]) {
                            bgmFlag = true;
                        } else {
                            bgmFlag = false;
                        }
                    }

                    if (event == 4) {
                        gameHeld = false;
                    }
                    if (event == 5) {
                        gameHeld = true;
                    }
                    break;
                case 2:
                    if (event == 0) {
                        GameBase.openPack("/4");
                        sprites[54] = buildWidgetFlagged(0, 1, 1, true);
                        dirty = true;
                        loadingStep = 0;
                    }

                    if (event == 1) {
                        // Loading is split across frames, with one loadingStep per update. Once steps
                        // 0 to 4 have run, the default case enters state 4 with the first menu.
                        switch (loadingStep) {
                            case 0:
                                timeInState = 0;
                                GameBase.setInputMode(1);
                                introTime = 0;
                                break;
                            case 1:
                                sprites[74] = buildWidgetFlagged(1, 1, 1, true);
                                GameBase.closePack();
                                break;
                            case 2: {
                                // Texts come from a path built from the locale code, so "/" plus
                                // the code.
                                GameBase.loadTexts(new StringBuffer().append("/").append(GameBase.getLocaleCode()).toString(), 0);
                                GameBase.openPack("/2");
                                sprites[60] = buildWidgetSimple(5, 0);
                                sprites[60].setMapping((short[]) GameBase.getData(7));
                                GameBase.closePack();
                                break;
                            }
                            case 3:
                                GameBase.openPack("/11");
                                initArrays();
                                ensureBlockLoaded(16);
                                GameBase.closePack();
                                break;
                            case 4:
                                GameBase.openPack("/7");
                                if (moduleSheets[30] == null) {
                                    ensureModule(30);
                                }
                                moduleSheets[29] = buildWidgetFlagged(29, 0, 0, false);
                                GameBase.closePack();
                                break;
                            default:
                                addFlags(8192);
                                loadScript = loadScripts[0];
                                setState(4);
                                break;
                        }
                        // introTime is reset to 0 at step 0 and keeps growing for as long as
                        // loading continues.
                        introTime += frameDelta;
                        loadingStep++;
                    }

                    // Leaving the state resets loadingStep so that a later entry runs the full
                    // loading sequence again.
                    if (event == 2) {
                        drawIntro();
                    } else if (event == 3) {
                        loadingStep = 0;
                    }
                    break;
                case 3:
                    if (event == 0) {
                        setSoftKeys(-1, -1);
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
                        // The confirm key and a released back key override the touched button value.
                        // Any value above -1 then leaves the screen.
                        if (isJustPressed(32768)) {
                            btn = 2;
                            playSound(38, 1);
                            musicOn = true;
                            sfxOn = true;
                        } else if (wasReleased(65536)) {
                            btn = 3;
                            clearKeyBits(65536);
                            musicOn = false;
                            sfxOn = false;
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
                            } else if (isFirstLaunch()) {
                                nextState = 14;
                                loadScript = loadScripts[1];
                                setState(4);
                                resetLoadSequence();
                            } else {
                                setState(6);
                            }
                        }
                    }

                    if (event == 2) {
                        drawScreenSprites();
                    }
                    if (event == 3 && moduleSheets[29] != null && pendingState == 6) {
                        moduleSheets[29].release();
                        moduleSheets[29] = null;
                    }
                    break;
                case 4:
                    if (event == 0) {
                        // moduleSheets[30] is released and then reloaded below, so this state always
                        // starts with a freshly built copy.
                        if (moduleSheets[30] != null) {
                            moduleSheets[30].release();
                            moduleSheets[30] = null;
                        }
                        setSoftKeys(-1, -1);
                        resetLoadSequence();
                        GameBase.setInputMode(1);
                        if (loadScript != loadScripts[0]) {
                            stopMusicOrEffects(true);
                        }
                        if (moduleSheets[30] == null) {
                            GameBase.openPack("/7");
                            ensureModule(30);
                            GameBase.closePack();
                        }
                        openMainScreen(16);
                        // The first menu shows only element 1. The second menu does the same
                        // unless flag 128 is set, and every other case shows elements 0, 2, 3 and
                        // 5 with a random value from randomInt(614, 619) on element 5.
                        boolean isMenuA = loadScript == loadScripts[0] || !hasFlags(128) && loadScript == loadScripts[1];
                        Sprite.screenSprites[0].setVisible(!isMenuA);
                        Sprite.screenSprites[1].setVisible(isMenuA);
                        Sprite.screenSprites[2].setVisible(!isMenuA);
                        Sprite.screenSprites[3].setVisible(!isMenuA);
                        Sprite.screenSprites[5].setVisible(!isMenuA);
                        if (!isMenuA) {
                            Sprite.screenSprites[5].params[5] = (short) GameBase.randomInt(614, 619);
                        }
                    }

                    if (event == 3) {
                        GameBase.setInputMode(-1);
                        if (loadScript == loadScripts[1]) {
                            if (barWidget != null) {
                                barWidget = null;
                            }
                            // Except on the first launch, modules 0 to 3 and 9 of sheet 30 free their
                            // palette 0 images once the second menu closes.
                            if (moduleSheets[30] != null && !isFirstLaunch()) {
                                moduleSheets[30].freePaletteImages(0, 0);
                                moduleSheets[30].freePaletteImages(0, 1);
                                moduleSheets[30].freePaletteImages(0, 2);
                                moduleSheets[30].freePaletteImages(0, 3);
                                moduleSheets[30].freePaletteImages(0, 9);
                            }
                        }
                        loadScript = null;
                        if (actionSent) {
                            dismissDialog();
                        }
                        // Module 29 is kept when the next state is 3, which uses it.
                        if (moduleSheets[29] != null && pendingState != 3) {
                            moduleSheets[29].release();
                            moduleSheets[29] = null;
                        }
                    }

                    if (event == 1) {
                        // The move into game state 14 waits for loadDone. When it is set, timers
                        // and the session are reset first so the run starts from zero elapsed and
                        // paused time.
                        if (nextState == 14) {
                            if (loadDone) {
                                startMs = 0L;
                                nowMs = 0L;
                                pausedMs = 0L;
                                Controller.resetSession();
                                stopMusicOrEffects(true);
                                resetTimeScale();
                                musicTrack = -1;
                                setState(nextState);
                                nextState = -1;
                            } else {
                                runCurrentStep();
                            }
                        } else {
                            runCurrentStep();
                        }
                        // Any other pending target state is entered only while loadEndPending is
                        // still set and loadDone is set; loadEndPending is then cleared.
                        if (loadEndPending && loadDone) {
                            if (nextState != 14) {
                                setState(nextState);
                                nextState = -1;
                            }
                            loadEndPending = false;
                        }
                        if (loadScript == loadScripts[0]) {
                            introTime += frameDelta;
                        }
                    }

                    if (event == 2) {
                        if (loadScript == loadScripts[0]) {
                            // While drawIntro returns true, painting stops here, so the screen
                            // sprites are not drawn and the intro sprites stay loaded. They are
                            // released on the first frame the intro reports it is done.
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
                        clipToScreen();
                        drawScreenSprites();
                    }
                    break;
                case 5:
                    if (event == 0) {
                        setSoftKeys(-1, -1);
                        openMainScreen(0);
                        playSoundIfNotPlaying(8, 1);
                        clearButtons();
                        // The single button covers the whole screen, so any touch counts.
                        // groupDepth goes up by one on each entry.
                        groupDepth++;
                        addButton(0, 0, 0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
                    }

                    if (event == 1) {
                        checkButtonPress();
                        // A tap on the full-screen button, or 16416 released, leaves this screen.
                        if (findButtonValue(3) == 0 || wasReleased(16416)) {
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
                                playSound(38, 1);
                            }
                        }
                        dirty = true;
                    }

                    if (event == 2) {
                        drawScreenSprites();
                        drawFlaggedScreenSprites();
                    }
                    if (event == 3 && moduleSheets[29] != null) {
                        moduleSheets[29].release();
                        moduleSheets[29] = null;
                    }
                    break;
                case 6:
                    runMainMenu(event);
                    break;
                case 8:
                    if (event == 0) {
                        setSoftKeys(-1, -1);
                        openMainScreen(2);
                    }

                    if (event == 1) {
                        checkButtonPress();
                        if (findButtonValue(3) > -1) {
                            setSlotState(2, 1);
                            setState(5);
                        }
                    }

                    if (event == 2) {
                        drawScreenSprites();
                        drawFlaggedScreenSprites();
                    }
                    break;
                case 9:
                    runOptionsMenu(event);
                    break;
                case 11:
                    runPauseMenu(event);
                    break;
                case 12: {
                    GameScreen self = this;
                    if (event == 0) {
                        stopMusic();
                        setSoftKeys(-1, -1);
                        openMainScreen(30);
                        // The continue index is clamped to the last entry of rewardTable, so an
                        // index past the end reuses the final price.
                        int tipSlot = GameBase.minOf(Controller.continueIndex, rewardTable.length - 1);
                        int textId;
                        if (Controller.tutorialActive && Controller.hasFlag(4)) {
                            textId = 0;
                        } else {
                            textId = rewardTable[tipSlot];
                        }
                        // The IAP and non-IAP builds show the same text id 2014 through different
                        // element slots: 3 and 4 versus 1 and 2.
                        if (!isIapEnabled()) {
                            Sprite.setText(2014, GameBase.formatNumber(textId, 0));
                            Sprite.screenSprites[4].setVisible(true);
                            Sprite.screenSprites[3].setVisible(true);
                            Sprite.screenSprites[3].setContent(2014);
                        } else {
                            Sprite.setText(2014, GameBase.formatNumber(textId, 0));
                            Sprite.screenSprites[2].setVisible(true);
                            Sprite.screenSprites[1].setVisible(true);
                            Sprite.screenSprites[1].setContent(2014);
                        }
                        redrawSlot(30);
                        // 120 update ticks go by before the screen moves on to state 43 by itself.
                        self.cooldown = 120;
                        setSoftKeys(-1, -1);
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
                            if (isMode7() && moduleSheets[9] == null) {
                                GameBase.openPack("/7");
                                moduleSheets[9] = buildWidgetFlagged(9, 0, 0, false);
                                GameBase.closePack();
                            }
                            setState(43);
                            flagBits |= 1;
                            stopMusicOrEffects(false);
                        }
                        if (isJustPressed(16416)) {
                            KeyQueue.stopPlayback(58);
                            if (Controller.tutorialActive && Controller.hasFlag(4)) {
                                Controller.tutorialActive = false;
                                Controller.continueIndex = -1;
                            } else {
                                // A continue the player cannot pay stops here with a message and
                                // disables element 0. In the IAP build the second message appears
                                // only when no continue can be had either (no energy point).
                                if (!Controller.payContinue(rewardTable[GameBase.minOf(Controller.continueIndex, rewardTable.length - 1)])) {
                                    if (isMode7() && moduleSheets[9] == null) {
                                        GameBase.openPack("/7");
                                        moduleSheets[9] = buildWidgetFlagged(9, 0, 0, false);
                                        GameBase.closePack();
                                    }
                                    playSound(37, 1);
                                    if (!isIapEnabled()) {
                                        showMessagePopup(373, 887);
                                        // This break leaves the whole state case, skipping the
                                        // touch check below for this frame.
                                        break;
                                    }
                                    int tipSlot = GameBase.minOf(Controller.continueIndex, rewardTable.length - 1);
                                    if ((!Controller.tutorialActive || !Controller.hasFlag(4)) && !Controller.isAvailable(rewardTable[tipSlot])) {
                                        showMessagePopup(520, 993);
                                    }
                                    Sprite.screenSprites[0].setEnabled(false);
                                    break;
                                }
                                // The header is saved once the continue is paid, before the game
                                // starts.
                                saveHeader();
                            }
                            setState(14);
                            Controller.instance.setValue(2, 47);
                            break;
                        }
                        playSoundIfNotPlaying(58, 1);
                        // Each frame with a screen touch takes 24 ticks off the countdown, with a
                        // floor of 0. A touch held through 5 frames clears the full 120.
                        if (isTapIn(1, GameBase.getScreenWidth(), GameBase.getScreenHeight())) {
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
                        drawScreenSprites();
                        if (iconDialogOpen) {
                            drawIconSprites();
                        }
                    }
                    break;
                }
                case 13:
                    runMenuStep(event);
                    break;
                case 14:
                    if (event == 0) {
                        addFlags(16384);
                        TextureCache.enabled = true;
                        if (moduleSheets[9] != null) {
                            moduleSheets[9].release();
                            moduleSheets[9] = null;
                        }
                        if (moduleSheets[2] != null) {
                            moduleSheets[2].release();
                            moduleSheets[2] = null;
                        }
                        if (moduleSheets[28] != null) {
                            moduleSheets[28].release();
                            moduleSheets[28] = null;
                        }
                        if (moduleSheets[3] != null) {
                            moduleSheets[3].release();
                            moduleSheets[3] = null;
                        }
                        runSetupOpen = false;

                        // The buttons are copied from the screen once and reused on later entries.
                        if (buttons == null) {
                            openMainScreen(1);
                            buttons = new Sprite[Sprite.screenCount];
                            System.arraycopy(Sprite.screenSprites, 0, buttons, 0, Sprite.screenCount);
                            int nextIdx = 1;
                            // Unlocked slots are packed leftward: each one takes the x of the next
                            // free button, starting at button 1. The shift by 8 stores it in fixed
                            // point with 8 fraction bits. If only slot 5 is unlocked, button 2
                            // moves to button 1's x.
                            if (boostEquipped[4]) {
                                buttons[1].posX = buttons[nextIdx].params[2] << 8;
                                buttons[1].setHighlighted(true);
                                nextIdx++;
                            }
                            if (boostEquipped[5]) {
                                buttons[2].posX = buttons[nextIdx].params[2] << 8;
                                buttons[2].setHighlighted(true);
                                nextIdx++;
                            }
                            if (boostEquipped[6]) {
                                buttons[3].posX = buttons[nextIdx].params[2] << 8;
                                buttons[3].setHighlighted(true);
                            }
                            buttons[6].params[5] = 2000;
                            Sprite.setText(2000, GameBase.formatNumber(Controller.getCurrentLevel(), 0));
                            buttons[8].resetAnimation();
                            buttons[13].resetAnimation();
                        }
                        pickNextScript();

                        cycleStartMs = 0L;
                        nextCycleSound = 79;
                        animTick = 0;
                        setSoftKeys(-4, MenuManager.enabled ? 5 : -1);
                        loadScript = null;

                        // The progress track runs 180 units, from x 37 to the goal at x 217, so
                        // progressScale is course units per unit of track.
                        if (progressMarker == null || goalMarker == null) {
                            progressMarker = new Entity(sprites[15], 0, 0);
                            goalMarker = new Entity(sprites[15], 0, 0);
                            if (currentMode == 1 || currentMode == 5) {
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
                            activeMenu2.setPosition(GameBase.getScreenWidth() >> 1, 160);
                        }

                        // Paused time counts from zero only when the game is entered from state 4.
                        if (lastScreen == 4) {
                            pausedMs = 0L;
                        }
                        if (endlessPending) {
                            currentMode = 7;
                            endlessPending = false;
                        }

                        // The first launch forces track 8. Otherwise the game type picks the track, and
                        // types -1 and 7 pick a random index into trackList.
                        if (isFirstLaunch()) {
                            musicTrack = 8;
                        } else {
                            switch (currentMode) {
                                case -1:
                                case 7:
                                    // Returning from states 11 or 12 keeps the current music
                                    // instead of choosing a new track.
                                    if (lastScreen != 11 && lastScreen != 12) {
                                        musicTrack = GameBase.randomInt(0, trackList.length);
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
                            playSound(musicTrack, 1);
                            lastTrack = musicTrack;
                        }
                        // The delay and flag 256 survive a return from state 11. Flag 256 also
                        // survives re-entry from state 14, and gameHeld is then restored from it.
                        if (lastScreen != 11) {
                            delay = 0;
                            if (lastScreen != 14) {
                                removeFlags(256);
                            }
                        }
                        gameHeld = hasFlags(256);
                        if (!isMode7()) {
                            openMainScreen(39);
                            redrawSlot(39);
                        }

                        addFlags(512);
                        if (Controller.hasFlag(8)) {
                            playSoundIfNotPlaying(76, 0);
                        }
                    } else if (event == 1) {
                        // The labelled block lets an active overlay skip the rest of the game tick
                        // with a single break.
                        update: {
                            if (!gameHeld) {
                                if (!Menu.loading) {
                                    busyTick++;
                                    if (Overlay.current != null) {
                                        Overlay.current.advance();
                                        // An open dialog is closed by a released back key while
                                        // dialogs are enabled. In every other case the overlay
                                        // alone is updated this frame.
                                        if (!wasReleased(65536) || MenuManager.dialog == null || !MenuManager.enabled) {
                                            if (!Overlay.current.isActive()) {
                                                if (Sprite.hasPopup(4)) {
                                                    // The overlay's keysAtClose is kept as
                                                    // justPressedBits unless the overlay was left
                                                    // with key 16416.
                                                    if (Overlay.current.exitKey != 16416) {
                                                        justPressedBits = Overlay.current.keysAtClose;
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
                                    // The runSpeed tween interpolates linearly. From 100 with
                                    // delta 50, at 500 of 1000 ms it shows 125, and at the end it
                                    // lands exactly on 150.
                                    if (animDuration > 0) {
                                        if (animTime >= animDuration) {
                                            runSpeed = animFrom + animDelta;
                                            resetAnim();
                                        } else {
                                            runSpeed = animFrom + animDelta * animTime / animDuration;
                                            animTime += frameDelta;
                                        }
                                        Controller.instance.refresh();
                                    }
                                    if (slowMotion && --slowMotionFrames <= 0) {
                                        resetTimeScale();
                                    }
                                    if (!updateOverlay()) {
                                        Sprite.animateAll();
                                        // Charges refill 1 per 18000 ms below the maximum.
                                        // The leftover time carries over, and a negative
                                        // refillTimer turns refilling off.
                                        if (refillTimer >= 0 && Controller.instance.getCharges() < Controller.instance.getMaxCharges()
                                                && (refillTimer += frameDelta) > 18000) {
                                            refillTimer -= 18000;
                                            Controller.instance.addCharges(1);
                                        }
                                        Controller.update();
                                        updateMission();
                                        // letterboxHeight climbs by letterboxStep and stops at 21. A
                                        // negative value stays untouched.
                                        if (letterboxHeight >= 0 && (letterboxHeight += letterboxStep) >= 21) {
                                            letterboxHeight = 21;
                                        }
                                        if (transitionActive) {
                                            GameBase.advanceFade(frameDelta);
                                        }
                                    }
                                } else if (!Menu.loadStep()) {
                                    Menu.loading = false;
                                    Menu.loaded = true;
                                    GameBase.closePack();
                                }
                            }
                        }
                        // The left soft key opens state 11 only while leftSoftKey is -4.
                        if (isJustPressed(32768) && leftSoftKey == -4) {
                            Sprite.dragActive = false;
                            Sprite.dragMoved = false;
                            if (gameHeld) {
                                TextureCache.release();
                            }
                            stopMusic();
                            playSound(38, 1);
                            setState(11);
                        }
                        int angle;
                        // Game type 1 scales the travelled distance straight to 0..180. The other
                        // types divide by progressScale instead.
                        if (!isMissionOff() && currentMode == 1) {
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
                        if (currentMode == 1 || currentMode == 5) {
                            progressMarker.setPosition(clamped + 30, 60);
                        } else {
                            progressMarker.setPosition(clamped + 37, 310);
                        }
                    } else if (event == 2) {
                        drawBackground();
                        renderFrame();
                        if (Menu.loading) {
                            if (barWidget == null) {
                                (barWidget = new Entity(moduleSheets[30], GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1)).setFrame(0);
                            }
                            barWidget.draw();
                            barWidget.update(frameDelta);
                        }
                    } else if (event == 4) {
                        // On resume, the time spent suspended is added to pausedMs, measured from
                        // startMs, which was stored when the app was suspended.
                        nowMs = GameBase.timeMillis();
                        pausedMs += nowMs - startMs;
                        gameHeld = false;
                        Sprite.dragActive = false;
                        Sprite.dragMoved = false;
                        if (gameHeld) {
                            TextureCache.release();
                        }
                        if (leftSoftKey == -4) {
                            setState(11);
                        }
                    } else if (event == 5) {
                        startMs = GameBase.timeMillis();
                        gameHeld = true;
                    }
                    // Leaving the game without isMode7 rebuilds the menu modules that were
                    // released on entry. Modules 2 and 28 are rebuilt only when the next state is
                    // not 11.
                    if (event == 3 && !isMode7()) {
                        GameBase.openPack("/7");
                        moduleSheets[9] = buildWidgetFlagged(9, 0, 0, false);
                        if (pendingState != 11) {
                            moduleSheets[2] = buildWidgetFlagged(2, 0, 0, false);
                            moduleSheets[28] = buildWidgetFlagged(28, 0, 0, false);
                        }
                        GameBase.closePack();
                    }
                    break;
                case 15:
                    if (event == 0) {
                        openMainScreen(8);
                        redrawSlot(8);
                        if (lastScreen == 4) {
                            // Entry from state 4 pauses at once. Entry from any other state first
                            // blocks the thread for 500 ms.
                            startMenuMusic();
                        } else {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {
                            }
                            startMenuMusic();
                        }
                        aboutText = stringFromId(210);
                        // The version property is inserted into the about text before it is
                        // wrapped and shown.
                        aboutText = formatWith(aboutText, GameBase.midlet.getAppProperty("MIDlet-Version"));
                        aboutText = GameBase.replace(aboutText, "\\3", "\\2");
                        aboutLines = sprites[60].wrapText(aboutText, 220, 0);
                        Sprite.setText(2057, aboutText);
                        Sprite.screenSprites[7].setContent(2057);
                        // This offset is overwritten two lines below, so the text always starts at
                        // offset 10.
                        Sprite.screenSprites[7].state[2] = Sprite.screenSprites[7].baseY + Sprite.screenSprites[7].params[8];
                        scrollSpeed = 1;
                        Sprite.screenSprites[7].state[2] = 10;
                        scrollDelay = 45;
                    }
                    if (event == 1) {
                        // The hold at the top counts down only while sound 38 is not playing. The
                        // text stays at offset 10 until the count reaches 0.
                        if (!KeyQueue.isSoundPlaying(38)) {
                            scrollDelay--;
                        }
                        if (scrollDelay > 0) {
                            Sprite.screenSprites[7].state[2] = 10;
                        }
                        // Key 2304 scrolls faster and key 1028 scrolls backward. With neither
                        // held, the text scrolls by 1 per frame.
                        if (isKeyPressed(2304) || isJustPressed(2304)) {
                            scrollSpeed = 4;
                        } else if (isKeyPressed(1028) || isJustPressed(1028)) {
                            scrollSpeed = -5;
                        } else {
                            scrollSpeed = 1;
                        }

                        checkButtonPress();
                        int btn = findButtonValue(3);
                        GameBase.log(new StringBuffer().append(btn).toString());
                        if (btn == 3 || wasReleased(65536)) {
                            if (lastScreen == 36) {
                                setState(6);
                                playSound(37, 1);
                            } else {
                                setState(9);
                                playSound(37, 1);
                            }
                        }
                        int wide = sprites[60].getLineHeight() + sprites[60].getLineSpacing();
                        // Once the text has moved up by its full height (line count times line
                        // pitch, with aboutLines[0] as the line count), it restarts from offset
                        // 288.
                        if (Sprite.screenSprites[7].state[2] > -wide * aboutLines[0]) {
                            Sprite.screenSprites[7].state[2] -= scrollSpeed;
                        } else {
                            Sprite.screenSprites[7].state[2] = 288;
                        }
                    }
                    if (event == 2) {
                        drawScreenSprites();
                    }
                    if (event == 3) {
                        Sprite.setText(2057, "");
                    }
                    break;
                case 16:
                case 17:
                    if (event == 0) {
                        setSoftKeys(-1, -1);
                        openMainScreen(17);
                        redrawSlot(17);
                        Sprite sprite;
                        (sprite = Sprite.screenSprites[1]).resetScroll();
                        sprite.state[3] = 1;
                        if (!isIapEnabled()) {
                            sprite.setContent(886);
                        } else {
                            sprite.setContent(925);
                        }
                        // scrollLimit is the visible height minus the content height, capped at 0,
                        // so content shorter than the view does not scroll.
                        if ((scrollLimit = sprite.params[8] - sprite.contentHeight()) > 0) {
                            scrollLimit = 0;
                        }
                        updateScrollButtons();
                    }

                    if (event == 1) {
                        checkButtonPress();
                        if (findButtonValue(3) == 3 || wasReleased(65536)) {
                            playSound(37, 1);
                            setSlotState(17, 1);
                            setState(lastScreen);
                        } else {
                            Sprite sprite = Sprite.screenSprites[1];
                            int shift = 0;
                            if (isKeyPressed(2304)) {
                                shift = -4;
                            } else if (isKeyPressed(1028)) {
                                shift = 4;
                            }
                            if (shift != 0) {
                                sprite.state[2] += shift;
                                // The offset stays between scrollLimit - 5 and 0.
                                sprite.state[2] = clamp(sprite.state[2], scrollLimit - 5, 0);
                                updateScrollButtons();
                            }
                        }
                    }

                    if (event == 2) {
                        drawScreenSprites();
                    }
                    break;
                case 20:
                    if (event == 4) {
                        gameHeld = false;
                    }
                    if (event == 5) {
                        gameHeld = true;
                    }
                    break;
                case 23:
                    runCashScreen(event);
                    break;
                case 24: {
                    GameScreen self = this;
                    if (event == 0) {
                        GameBase.clearCommands();
                        setSoftKeys(-1, -1);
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
                        drawScreenSprites();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        startMenuMusic();
                    }
                    break;
                }
                case 25: {
                    GameScreen self = this;
                    if (event == 0) {
                        openScreenAndSlots(38, 502, 503);
                        resetScreen(23);
                        if (GameBase.getBillingType() == "cc_2d") {
                            Sprite.screenSprites[2].setVisible(false);
                            Sprite.screenSprites[6].setVisible(false);
                            Sprite.screenSprites[9].params[5] = 871;
                            pushMainScreen(23);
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
                        } else if (wasReleased(65536)) {
                            code = 10;
                        }
                        // During code entry the keys only cancel (back) or confirm. Confirming
                        // saves the header and quits the application.
                        if (iconDialogOpen) {
                            if (wasReleased(65536)) {
                                clearKeys();
                                playSound(37, 1);
                                iconDialogOpen = false;
                                resetScreen(23);
                            } else if (isJustPressed(32768)) {
                                playSound(38, 1);
                                iconDialogOpen = false;
                                smsFlag = false;
                                saveHeader();
                                GameBase.quit();
                            }
                        } else if (code > -1) {
                            if (code == 1) {
                                smsFlag = false;
                                setState(26);
                                playSound(38, 1);
                            } else if (code == 2) {
                                playSound(38, 1);
                                iconDialogOpen = true;
                                showDialog(38);
                            } else if (code == 10) {
                                // Return order: state 6 if back was requested. Otherwise, with a
                                // nextScreen set, the previous screen when it is 23, then
                                // returnState if positive, then the last resumed screen. With no
                                // nextScreen, the last state.
                                if (backRequested) {
                                    backRequested = false;
                                    setState(6);
                                } else if (nextScreen != 0) {
                                    if (nextScreen == 23) {
                                        setState(prevScreen);
                                    } else if (returnState > 0) {
                                        setState(returnState);
                                    } else {
                                        resumeLastScreen();
                                    }
                                } else {
                                    setState(lastScreen);
                                }
                                playSound(37, 1);
                                clearFlag = false;
                            }
                        }
                    } else if (event == 2) {
                        drawScreenSprites();
                        if (iconDialogOpen) {
                            drawIconSprites();
                        }
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        startMenuMusic();
                    }
                    break;
                }
                case 26:
                    runCodeScreen(event);
                    break;
                case 27:
                    if (event == 0) {
                        setSoftKeys(-1, -1);
                        openMainScreen(20);
                        redrawSlot(20);
                        GameBase.clearCommands();
                        String cashText = null;
                        if (GameBase.getOfferCount() != 0) {
                            cashText = GameBase.getItemInfo(0, "Cash", new StringBuffer().append("").append(GameBase.getItemPrice(0, "Cash")).toString(), 0);
                        }
                        if (cashText != null && !cashText.equals("")) {
                            Sprite.screenSprites[4].setContent(2068);
                            Sprite.setText(2068, cashText);
                        }
                    }
                    if (event == 1 && isJustPressed(16416)) {
                        playSound(38, 1);
                        // Billing is restarted only after the wait has run out and only once. A
                        // second press, or a press while still waiting, goes to state 23.
                        if (GameBase.getRemainingWait() <= 0L) {
                            if (!codeActive) {
                                clearCaches();
                                GameBase.clearBillingState();
                                setState(24);
                                codeActive = true;
                            } else {
                                setState(23);
                            }
                        } else {
                            codeActive = false;
                            setState(23);
                        }
                    }
                    if (event == 2) {
                        drawScreenSprites();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        startMenuMusic();
                    }
                    break;
                case 28:
                    if (event == 0) {
                        setSoftKeys(-1, -1);
                        openMainScreen(25);
                        redrawSlot(25);
                    }
                    if (event == 2) {
                        // The full repaint happens only when something is marked dirty. Flagged
                        // screen sprites are redrawn on every frame.
                        if (dirty || GameBase.repaintAll) {
                            drawScreenSprites();
                            dirty = false;
                        }
                        drawFlaggedScreenSprites();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        startMenuMusic();
                    }
                    break;
                case 29:
                    if (event == 0) {
                        energyPopupOpen = false;
                        hideHud = true;
                        resetScreen(24);
                        Sprite.screenSprites[infoCodes[0]].setHighlighted(false);
                        Sprite.screenSprites[infoCodes[1]].setSelected(false);
                        Sprite.screenSprites[infoCodes[2]].setContent(612);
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
                        Sprite.screenSprites[infoCodes[3]].setContent(imgId);
                    }
                    if (event == 1) {
                        checkButtonPress();
                        int btn = findButtonValue(3);
                        if (isJustPressed(65536)) {
                            playSound(37, 1);
                            if (backRequested) {
                                backRequested = false;
                                setState(6);
                            } else if (nextScreen != 0) {
                                if (nextScreen == 23) {
                                    setState(prevScreen);
                                } else if (returnState > 0) {
                                    setState(returnState);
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
                            playSound(38, 1);
                            if (backRequested) {
                                backRequested = false;
                                setState(6);
                            } else if (nextScreen != 0) {
                                if (nextScreen == 23) {
                                    setState(prevScreen);
                                } else if (returnState > 0) {
                                    setState(returnState);
                                } else {
                                    resumeLastScreen();
                                }
                            } else {
                                setState(lastScreen);
                            }
                        }
                    }
                    if (event == 2) {
                        drawScreenSprites();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        startMenuMusic();
                    }
                    break;
                case 30:
                    if (event == 0) {
                        resetScreen(26);
                    }
                    if (event == 1) {
                        checkButtonPress();
                        if (1 == findButtonValue(3) || wasReleased(65536)) {
                            playSound(38, 1);
                            GameBase.cancelBilling();
                            setState(24);
                        }
                    }
                    if (event == 2) {
                        drawScreenSprites();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        startMenuMusic();
                    }
                    break;
                case 31: {
                    GameScreen self = this;
                    if (event == 0) {
                        smsFlag = false;
                        energyPopupOpen = false;
                        hideHud = true;
                        resetScreen(24);
                        Sprite.screenSprites[infoCodes[0]].setHighlighted(false);
                        Sprite.screenSprites[infoCodes[1]].setSelected(false);
                        Sprite.screenSprites[infoCodes[2]].setContent(610);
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
                        Sprite.screenSprites[infoCodes[3]].setContent(imgId);
                    }
                    if (event == 1) {
                        checkButtonPress();
                        if (isJustPressed(16416)) {
                            playSound(38, 1);
                            self.handleIapState();
                            setState(24);
                        }
                    }
                    if (event == 2) {
                        drawScreenSprites();
                    } else if (event == 4 && !hasFlags(1024) && !hasFlags(2048)) {
                        startMenuMusic();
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
                            Sprite.screenSprites[infoCodes[3]].setActive(false);
                            Sprite.screenSprites[3].setVisible(false);
                            // The unlock state goes into the header at byte offset 52 before the
                            // header is saved. If headerRecord was never loaded, the outer catch
                            // only logs the failure.
                            GameBase.writeInt(headerRecord, 52, Controller.getBalance());
                            try {
                                GameBase.saveRecord("RMSHeader", headerRecord);
                            } catch (Exception exception) {
                            }
                            // The billing code is read before clearBillingState, which comes right
                            // after.
                            billingCode = (int) GameBase.getBillingCode();
                            GameBase.clearBillingState();
                        } catch (Exception ex) {
                            GameBase.log(new StringBuffer().append("message error is").append(ex.getMessage()).toString());
                        }
                    }
                    if (event == 1) {
                        checkButtonPress();
                        if (wasReleased(16416)) {
                            playSound(38, 1);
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
                        drawScreenSprites();
                    }
                    break;
                }
                case 34:
                    runResultsScreen(event);
                    break;
                case 35:
                    runResultsScreen(event);
                    break;
                case 36:
                    runMapScreen(event);
                    break;
                case 37:
                    secondUpgradeScreen(event);
                    break;
                case 38: {
                    int evt = event;
                    if (event == 0) {
                        setSoftKeys(-1, -1);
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
                        drawScreenSprites();
                    }
                    break;
                }
                case 39:
                    upgradeScreen(event);
                    break;
                case 41:
                case 42:
                    if (event == 1) {
                        startGame();
                        restoreSnapshot();
                    }
                    break;
                case 43:
                    runEndOfRunScreen(event);
                    break;
                case 49:
                    runLoadingScreen(event);
                    break;
                default:
                    break;
            }
            // Popups are drawn after the state's own painting so they appear on top of it.
            if (event == 2 && actionSent) {
                dimScreen();
                Sprite.drawPopups();
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }


    private static void resetLoadSequence() {
        loadDone = false;
        // loadEndPending and stepRepeats are both put in a known state so the first step starts
        // fresh with stepPart treated as its first sub-index.
        loadEndPending = true;
        loadStepIndex = 0;
        // The step count is cached here, so loadScript must be non-null before this call and must
        // not change length while the sequence runs.
        loadStepCount = loadScript.length;
        stepRepeats = false;
    }

    private static void resetSprites() {
        Sprite.clearLayers();
        Sprite.clearImages();
        Sprite.clearTiles();
        Sprite.clearEffects();
        clearSprites();
        for (int i = 0; i < activeSprites.length; ++i) {
            activeSprites[i] = null;
        }
        activeCount = 0;
        Sprite.flush();
        buttons = null;
    }

    // Runs one step of the current load sequence; multi-part steps repeat while stepRepeats is set.
    private static void runCurrentStep() {
        try {
            if (loadScript != null && loadScript.length > 0) {
                // Dispatches on the step code at the current position of the load sequence; any
                // exception from a step is swallowed below, so a failing step still advances.
                switch (loadScript[loadStepIndex]) {
                    case 0: {
                        closePack();
                        break;
                    }
                    case 1: {
                        openPack("/2");
                        break;
                    }
                    case 2: {
                        openPack("/9");
                        break;
                    }
                    case 6: {
                        openPack("/5");
                        break;
                    }
                    case 7: {
                        openPack("/7");
                        break;
                    }
                    case 8: {
                        Menu.clearAll();
                        if (!isFirstLaunch()) {
                            if (isMode7()) {
                                loadMenu(currentMapId);
                                Menu.selection[0] = currentMapId;
                                Menu.prepare();
                                Menu.buildLayout();
                            }
                            Menu.build(currentMapId, -1, Menu.startSection, 0);
                            firstSection = Menu.current;
                            Menu.finishBuild();
                        }
                        if (isMissionOff() && !isFirstLaunch()) {
                            clearFlags(neededObjectSets, false);
                            break;
                        }
                        openPack("/8");
                        clearFlags(neededObjectSets, false);
                        if (isFirstLaunch()) {
                            neededObjectSets[3] = true;
                        }
                        // The first menu that has a flag index sets that flag plus flag 3 and ends
                        // the scan; menus before it set their type flag.
                        for (Menu menu = Menu.current; menu != null; menu = menu.next) {
                            int flagIndex = Menu.flagIndexFor(menu.id);
                            if (flagIndex != -1) {
                                neededObjectSets[flagIndex] = true;
                                neededObjectSets[3] = true;
                                break;
                            }
                            neededObjectSets[menu.typeIndex()] = true;
                        }
                        break;
                    }
                    case 9: {
                        // Pack "/13" is opened only when at least one of the four target sprite
                        // slots exists.
                        if (sprites[11] == null && sprites[12] == null && sprites[25] == null && sprites[26] == null) break;
                        openPack("/13");
                        if (sprites[25] != null) {
                            sprites[25].setData(0, readEntry(0));
                            sprites[25].setData(1, readEntry(1));
                        }
                        if (sprites[26] != null) {
                            sprites[26].setData(0, readEntry(2));
                        }
                        if (sprites[3] != null) {
                            sprites[3].setData(0, readEntry(3));
                        }
                        break;
                    }
                    case 20: {
                        for (int i = 0; i < 54; ++i) {
                            if (i == 3 || i == 17) continue;
                            // Slots 3 and 17, and slots with bit 0x04 or 0x40 set, keep their
                            // flags.
                            if ((spriteRequests[i] & 0x44) != 0) continue;
                            setSlotFlags(i, 65535, 1, 0);
                        }
                        for (int i = findNextDirty(0); i != -1; i = findNextDirty(i)) {
                            refreshSlot(i);
                        }
                        break;
                    }
                    case 21: {
                        for (int i = 0; i < 6; ++i) {
                            Entity.resetSlot(i);
                        }
                        useAltAssets = false;
                        break;
                    }
                    case 22: {
                        resetRunState();
                        break;
                    }
                    case 23: {
                        layerFlags = null;
                        layerMap = null;
                        mapSize = null;
                        if (buttonList != null) {
                            for (int i = 0; i < buttonList.length; ++i) {
                                if (buttonList[i] != null) {
                                    buttonList[i].release();
                                    buttonList[i] = null;
                                }
                            }
                            buttonList = null;
                        }
                        if (isMode7()) {
                            Menu.releaseShared();
                        }
                        firstSection = null;
                        secondSection = null;
                        Menu.clearAll();
                        Menu[] menus = Menu.definitions;
                        for (int i = 0; i < menus.length; ++i) {
                            menus[i] = null;
                        }
                        clearFlags(boostEquipped, false);
                        clearMenuSprites();
                        for (int m = 0; m < Menu.definitions.length; ++m) {
                            if (Menu.definitions[m] != null) {
                                Menu.definitions[m] = null;
                            }
                        }
                        Menu.layoutData = null;
                        break;
                    }
                    case 25: {
                        for (int i = 0; i < 74; ++i) {
                            if (isClickable(i) && !isSpecialOption(i) || isHoverable(i)) {
                                clearCacheEntry(i);
                            }
                        }
                        releaseModules();
                        break;
                    }
                    case 26: {
                        firstSection = null;
                        secondSection = null;
                        for (int i = 0; i < 1; ++i) {
                            if (Menu.extraCache[0] == null) continue;
                            Menu.extraCache[0].dispose();
                            Menu.extraCache[0] = null;
                        }
                        for (int i = 0; i < 172; ++i) {
                            if (Menu.definitions[i] == null) continue;
                            Menu.definitions[i].dispose();
                            Menu.definitions[i] = null;
                        }
                        break;
                    }
                    case 27: {
                        resetSprites();
                        if (loadScript == loadScripts[1]) {
                            if (Sprite.background != null) {
                                Sprite.background = null;
                            }
                            if (Overlay.topImage != null) {
                                Overlay.topImage = null;
                            }
                            if (Overlay.bottomImage != null) {
                                Overlay.bottomImage = null;
                            }
                            moduleSheets[31] = null;
                        }
                        clearMenuSprites();
                        break;
                    }
                    case 28: {
                        if (isFirstLaunch() || loadScript != loadScripts[1]) {
                            if (loadScript == loadScripts[2] && sprites[57] == null) {
                                short[] shorts = (short[]) getData(7);
                                sprites[57] = buildWidgetSimple(2, 1);
                                sprites[57].setMapping(shorts);
                            }
                            break;
                        }
                        if (sprites[57] != null) {
                            sprites[57] = null;
                        }
                        break;
                    }
                    case 30: {
                        loadTexts("/" + getLocaleCode(), 0);
                        break;
                    }
                    case 31: {
                        for (int i = 55; i <= 61; ++i) {
                            if (i == 55 || i == 56 || i == 59 || sprites[i] != null) continue;
                            sprites[i] = buildWidgetSimple(i - 55, 1);
                        }
                        break;
                    }
                    case 32: {
                        short[] shorts = (short[]) getData(7);
                        sprites[61].setMapping(shorts);
                        for (int i = 55; i <= 60; ++i) {
                            if (i == 55 || i == 56 || i == 59) continue;
                            sprites[i].setMapping(shorts);
                        }
                        break;
                    }
                    case 34: {
                        // Any of the values "0", "NO" or "DEL", or a missing property, leaves the
                        // operator link disabled.
                        operatorUrlEnabled = (operatorUrl = midlet.getAppProperty("URL-OPERATOR")) != null && !operatorUrl.equals("0") && !operatorUrl.equals("NO") && !operatorUrl.equals("DEL");
                        try {
                            // A missing support property throws on equals, and the catch treats
                            // that as disabled.
                            supportUrlEnabled = !midlet.getAppProperty("URL-SUPPORT").equals("0");
                            break;
                        }
                        catch (Exception e) {
                            supportUrlEnabled = false;
                            break;
                        }
                    }
                    case 36: {
                        nextState = 3;
                        break;
                    }
                    case 37: {
                        openTextPack("/1");
                        break;
                    }
                    case 38: {
                        loadHeader(0);
                        loadHeader(1);
                        break;
                    }
                    case 39: {
                        openIndexPack("/0");
                        KeyQueue.load();
                        for (int i = 0; i < 85; ++i) {
                            int n = i;
                            if (KeyQueue.isLoaded(i)) continue;
                            soundRequests[n] = 1;
                        }
                        break;
                    }
                    case 40: {
                        openPack("/11");
                        if (!stepRepeats) {
                            stepRepeats = true;
                            stepPartCount = 74;
                        }
                        // The sub-index runs over 74 blocks; stepRepeats stays set while
                        // ensureBlockLoaded reports more work to do.
                        if (stepPart >= 74) {
                            stepRepeats = false;
                            break;
                        }
                        if (isClickable(stepPart) && !isHoverable(stepPart)) {
                            stepRepeats = ensureBlockLoaded(stepPart);
                        }
                        break;
                    }
                    case 41: {
                        if (blockCacheAlt == null) {
                            openPack("/14");
                            initCache();
                        }
                        if (!stepRepeats) {
                            stepRepeats = true;
                            stepPartCount = 35;
                        }
                        int animIdx = stepPart;
                        boolean flag;
                        // Each call reads at most one of 35 entries; the step ends once an entry
                        // is already cached or the last one has been read.
                        if (blockCacheAlt[animIdx] == null) {
                            blockCacheAlt[animIdx] = readEntry(animIdx);
                            if (animIdx + 1 < 35) {
                                flag = true;
                            } else flag = false;
                        } else {
                            flag = false;
                        }
                        stepRepeats = flag;
                        break;
                    }
                    case 42: {
                        if (!stepRepeats) {
                            stepRepeats = true;
                            stepPartCount = 32;
                        }
                        stepRepeats = ensureModule(stepPart);
                        break;
                    }
                    case 43: {
                        Sprite.initLayers();
                        Sprite.loadImages();
                        break;
                    }
                    case 44: {
                        if (!stepRepeats) {
                            stepRepeats = true;
                            stepPartCount = iapSteps.length;
                        }
                        byte slotId = iapSteps[stepPart];
                        int itemIdx = slotSpriteIds[slotId];
                        int xPos = slotLoadBits[slotId << 1];
                        int yPos = slotLoadBits[(slotId << 1) + 1];
                        int x = xPos;
                        int idx = itemIdx;
                        setSlotFlags(itemIdx, x, 0, yPos);
                        openPack("/5");
                        refreshSlot(idx);
                        // The step repeats once for each entry of iapSteps; after the last one,
                        // sprite 43 is published to moduleSheets[35].
                        if (!(stepRepeats = stepPart + 1 < stepPartCount)) {
                            moduleSheets[35] = sprites[43];
                        }
                        break;
                    }
                    case 45: {
                        applyAutoOpcodes();
                        break;
                    }
                    case 46: {
                        loadMenuAssets();
                        computeCollisions();
                        break;
                    }
                    case 47: {
                        if (neededObjectSets[1]) {
                            loadSprite(1, 1, 0);
                        }
                        break;
                    }
                    case 48: {
                        if (neededObjectSets[0]) {
                            loadSprite(0, 0, 0);
                        }
                        break;
                    }
                    case 50: {
                        if (neededObjectSets[3]) {
                            loadSprite(3, 3, 0);
                        }
                        break;
                    }
                    case 51: {
                        if (neededObjectSets[4]) {
                            loadSprite(4, 4, 0);
                        }
                        break;
                    }
                    case 52: {
                        Sprite.placeAll();
                        sectionEnabled = firstSection.isEnabled();
                        applyLocation(firstSection, 0, 0);
                        sectionEnabled = secondSection.isEnabled();
                        applyLocation(secondSection, 0, 1);
                        Sprite.selectLayer(0);
                        Sprite.setAllVisible(false);
                        break;
                    }
                    case 53: {
                        openPack("/11");
                        if (!stepRepeats) {
                            stepRepeats = true;
                            stepPartCount = 74;
                        }
                        if (stepPart >= 74) {
                            stepRepeats = false;
                            break;
                        }
                        if (isClickable(stepPart) || isMode7() && stepPart == 39) {
                            break;
                        }
                        stepRepeats = ensureBlockLoaded(stepPart);
                        break;
                    }
                    case 54: {
                        // The first call only arms the step; later calls wait until MenuManager
                        // has no pending work.
                        if (!stepRepeats) {
                            stepRepeats = true;
                            break;
                        }
                        if (MenuManager.pending != null) {
                            stepRepeats = true;
                            break;
                        }
                        stepRepeats = false;
                        if (mapSize != null) {
                            mapSize = null;
                        }
                        mapSize = new int[11];
                        Entity.setViewport(getScreenWidth(), getScreenHeight());
                        break;
                    }
                    case 56: {
                        startMission();
                        Menu.resetSections();
                        if (isMissionOff()) {
                            Menu.startSection = 0;
                        } else {
                            int cellRow = currentChapter;
                            int cellCol = currentMode;
                            byte offset = missionStages[cellRow][cellCol];
                            int packed;
                            // upper bits: start section, low byte: map id, bit 8: alternate assets
                            Menu.startSection = (packed = missionMapInfo[cellRow * 29 + cellRowOffsets[cellCol] + offset]) >> 16;
                            currentMapId = packed & 0xff;
                            // Alternate assets are switched on by bit 8 of the packed value or
                            // when the map id appears in animFramesE.
                            useAltAssets = (packed & 0x100) != 0 || Menu.contains(currentMapId, animFramesE);
                        }
                        if (isMissionOff() || isFirstLaunch()) {
                            openPack("/8");
                            loadSprite(1, 1, 0);
                            loadSprite(3, 3, 0);
                            if (!isFirstLaunch()) {
                                if (useAltAssets) {
                                    loadSprite(4, 4, 0);
                                }
                                else {
                                    loadSprite(0, 0, 0);
                                }
                            }
                            closePack();
                        }
                        break;
                    }
                    case 60: {
                        if (slotLoadBitsCopy == null) {
                            slotLoadBitsCopy = new int[108];
                        }
                        copyInts(slotLoadBits, slotLoadBitsCopy);
                        break;
                    }
                    case 61: {
                        if (!playerWon) {
                            playerWon = true;
                            saveHeader();
                        }
                        break;
                    }
                    case 62: {
                        if (isMissionOff() && !isFirstLaunch()) {
                            checkSlots();
                        }
                        break;
                    }
                    case 140: {
                        if (!stepRepeats) {
                            stepRepeats = true;
                            stepPartCount = countPendingLoads();
                        }
                        // This repeats while dirty sprite slots remain, then publishes the chosen
                        // sprites into moduleSheets.
                        if (!(stepRepeats = refreshDirtySlots())) {
                            moduleSheets[32] = sprites[19];
                            moduleSheets[33] = sprites[17];
                            moduleSheets[34] = sprites[0];
                            moduleSheets[36] = sprites[15];
                        }
                        break;
                    }
                    case 141: {
                        if (!stepRepeats) {
                            stepRepeats = true;
                            stepPartCount = countPending();
                        }
                        stepRepeats = loadPendingSounds();
                        break;
                    }
                    case 146: {
                        if (loadScript != loadScripts[1] && sprites[63] == null) {
                            sprites[63] = buildWidget(2, 1, 1);
                        }
                        break;
                    }
                    case 150: {
                        if (useAltAssets) {
                            releaseSprite(62);
                            releaseSprite(63);
                            releaseSprite(64);
                        }
                        else {
                            releaseSprite(65);
                            releaseSprite(66);
                            releaseSprite(67);
                        }
                        openPack("/6");
                        break;
                    }
                    case 152: {
                        Controller.applySuitState(Controller.suitState);
                        break;
                    }
                }
            }
        }
        catch (Exception exception) {}
        // loadDone set means the sequence already finished, so no further advancing happens until
        // resetLoadSequence runs again.
        if (!loadDone) {
            // A multi-part step keeps loadStepIndex and only bumps stepPart, so the same case runs
            // again next call with the next sub-index.
            if (stepRepeats) {
                ++stepPart;
                return;
            }
            // Moving to the next step resets stepPart to 0, so every multi-part step starts its
            // sub-index from zero.
            ++loadStepIndex;
            stepPart = 0;
            // loadStepCount holds the sequence length taken in resetLoadSequence; reaching it marks the
            // whole sequence done.
            if (loadStepIndex >= loadStepCount) {
                loadDone = true;
            }
        }
    }

    /**
     * The sequence begins through state 4; stateCode is kept as nextState, presumably the state to
     * enter once loading ends.
     */
    static void startLoadSequence(int[] menu, int stateCode) {
        loadScript = menu;
        stateBeforeLoad = gameState;
        nextState = stateCode;
        setState(4);
    }

    private static void releaseSprite(int slot) {
        if (sprites[slot] != null) {
            sprites[slot].release();
            sprites[slot] = null;
        }
    }

    private static void clearMenuSprites() {
        for (int slot = 62; slot <= 67; slot++) {
            if (sprites[slot] != null) {
                sprites[slot].release();
                sprites[slot] = null;
            }
        }
    }

    private static void loadMenuAssets() {
        openPack("/18");
        if (!useAltAssets) {
            layerFlags = readEntry(0);
            layerMap = readEntry(2);
        } else {
            layerFlags = readEntry(3);
            layerMap = readEntry(5);
        }
        closePack();
        if (buttonList == null) {
            buttonList = new ArrayPool[7];
        }
        openPack("/8");
        if (!useAltAssets) {
            loadSprite(5, 5, 0);
        } else {
            loadSprite(6, 6, 0);
        }
        closePack();
        layerRows = GameBase.readShort(layerMap, 2);
        // Same 100-row convention: the length covers the rows below layerRows, 16 units per row.
        layerTop = 16 * (100 - layerRows);
        if (!useAltAssets) {
            Entity.buildTileLayer(5, layerMap, layerFlags, null, buttonList[5], 1, 1);
        } else {
            Entity.buildTileLayer(5, layerMap, layerFlags, null, buttonList[6], 1, 1);
        }
        if (!isMissionOff()) {
            // collect the distinct menu ids in ascending order, then load each once
            int[] order = new int[30];
            int count = 0;
            removeFlags(9);
            if (isFirstLaunch()) {
                // On the first launch, map 155 is put in first so it gets loaded along with the maps
                // in the chain.
                count++;
                order[0] = 155;
            }
            Menu menu = Menu.current;
            while (true) {
                int j = 0;
                while (j < count) {
                    if (order[j] < menu.id) {
                        j++;
                    }
                    else {
                        if (order[j] > menu.id) {
                            // Shifts the tail right by one slot to keep order ascending; it holds
                            // at most 30 ids.
                            System.arraycopy(order, j, order, j + 1, count - j);
                            order[j] = menu.id;
                            count++;
                        }
                        break;
                    }
                }
                // An id larger than every stored one, or the very first id, goes at the end.
                if (count == 0 || menu.id > order[count - 1]) {
                    order[count++] = menu.id;
                }
                if ((menu = menu.next) == null) {
                    for (int k = 0; k < count; k++) {
                        loadMenu(order[k]);
                    }
                    Menu menu2 = Menu.current;
                    while (true) {
                        // Only menus with no source yet are attached to the cached map, and each
                        // is moved up 16 pixels per row of that map.
                        if (menu2.source == null) {
                            Menu loaded = Menu.definitions[menu2.id];
                            menu2.attach(loaded);
                            menu2.offsetY -= 16 * loaded.rows;
                        }
                        if ((menu2 = menu2.next) == null) {
                            break;
                        }
                    }
                    courseLength = Menu.courseLength();
                    break;
                }
            }
        }
        closePack();
        loadWorld();
    }

    static Menu loadMenu(int index) {
        if (Menu.definitions[index] != null) {
            return Menu.definitions[index];
        }
        int dataIdx;
        // Each map uses 5 consecutive entries; indices 96 and up (5 * 96 = 480) come from pack
        // "/10", with the entry index rebased to 0.
        if ((dataIdx = index * 5) >= 480) {
            dataIdx -= 480;
            openPack("/10");
        } else {
            openPack("/9");
        }
        byte[] frameData = readEntry(dataIdx);
        byte[] paletteData = readEntry(dataIdx + 1);
        byte[] maskData = readEntry(dataIdx + 2);
        for (int k = 0; k < maskData.length; k++) {
            // A mask value of -1 is folded to 0 before the menu is built.
            if (maskData[k] == -1) {
                maskData[k] = 0;
            }
        }
        byte[] extraData = readEntry(dataIdx + 3);
        byte[] bitsData = readEntry(dataIdx + 4);
        Menu menu = new Menu(bitsData, frameData, maskData, paletteData, index);
        menu.load(bitsData, extraData);
        // The vertical offset lines the map's bottom up with a 100-row field; for example 20 rows
        // gives 16 * 80 = 1280.
        menu.offsetY = 16 * (100 - menu.rows);
        return menu;
    }

    static void releaseMenu(Menu menu) {
        menu.dispose();
    }

    public static int getMapHeight() {
        return mapSize[3];
    }

    // Tile at tile coordinates; columns past the first map's width come from the second map.
    public static int getTile(int x, int y) {
        // Coordinates beyond the combined width of both maps or below mapSize[1] rows count as
        // empty (0).
        if (x < firstSection.width + secondSection.width && y < mapSize[1]) {
            if (x >= firstSection.width) {
                int offset = secondSection.getOffsetY() / 16;
                int index;
                // Columns past the first map index the second map, with rows shifted by that map's
                // vertical offset in tiles (offsetY / 16).
                if ((index = x - firstSection.width + (y - offset) * secondSection.width) >= 0 && index < secondSectionTiles.length - 1) {
                    // Out-of-range indices, including the final byte of the buffer, read as tile 0
                    // instead of throwing.
                    return secondSectionTiles[x - firstSection.width + (y - offset) * secondSection.width];
                }
                return 0;
            }
            int offset = firstSection.getOffsetY() / 16;
            // Rows above the first map's top are clamped to its first row, so anything above the
            // map reads as its top edge.
            if (y - offset < 0) {
                y = offset;
            }
            int index;
            if ((index = x + (y - offset) * firstSection.width) >= 0 && index < firstSectionTiles.length - 1) {
                return firstSectionTiles[x + (y - offset) * firstSection.width];
            }
            return 0;
        }
        return 0;
    }

    public static int getTileAtPixel(int x, int y) {
        // Negative pixel coordinates always return 0, since integer division would round them
        // toward zero and wrongly hit column or row 0.
        if (x >= 0 && y >= 0) {
            return getTile(x / 16, y / 16);
        }
        return 0;
    }

    public static int getTileAtPosition(int x, int y) {
        // Positions are fixed point in 1/256 pixels (8 fractional bits); for example x = 4096
        // gives pixel 16, then tile column 1.
        return getTileAtPixel(x >> 8, y >> 8);
    }

    private static void loadSprite(int slot, int type, int variant) {
        if (buttonList == null) {
            buttonList = new ArrayPool[7];
        }
        // A slot that is already filled is left untouched, so the discard branch below can never
        // fire once this check passes.
        if (buttonList[slot] != null) {
            return;
        }
        int discard = 0;
        switch (type) {
            case 0:
            case 1:
                if (useAltAssets && buttonList[slot] != null) {
                    discard = 1;
                }
                break;
            case 4:
                if (!useAltAssets && buttonList[slot] != null) {
                    discard = 1;
                }
                break;
            default:
                break;
        }
        if (discard != 0) {
            buttonList[slot].release();
            buttonList[slot] = null;
            return;
        }
        // The pool assigned here is replaced at once by the built widget on the next line.
        buttonList[slot] = new ArrayPool();
        buttonList[slot] = buildWidgetFull(type, 1, 0, 0, 0, false, false, false, 1);
        buttonList[slot].setPalette(0);
    }

    private static boolean isTrackedOpcode(int opcode) {
        // Returns true for every opcode not in this list; only those are counted in
        // computeCollisions.
        if (opcode != 67 && opcode != 68 && opcode != 69 && opcode != 41 && opcode != 4 && opcode != 5 && opcode != 6 && opcode != 43 && opcode != 44 && opcode != 45 && opcode != 63 && opcode != 60 && opcode != 71 && opcode != 77) {
            return true;
        }
        return false;
    }

    private static void computeCollisions() {
        // -1 marks each entry of linkTargetMarks as unset before it is recomputed.
        for (int i = 0; i < linkTargetMarks.length; i++) {
            linkTargetMarks[i] = -1;
        }
        int[] countsA = new int[4];
        int[] countsB = new int[4];
        category3In26 = false;
        for (int i = 0; i < Menu.definitions.length; i++) {
            Menu menu;
            if ((menu = Menu.definitions[i]) != null) {
                short[][] frames = menu.entries;
                for (int j = 0; j < frames.length; j++) {
                    short[] entry = frames[j];
                    short ruleId = entry[0];
                    short slot = entry[4];
                    // Entries with a negative slot or an untracked opcode are ignored; entry[10]
                    // must be in 0..3 to index the count arrays.
                    if (slot < 0 || !isTrackedOpcode(ruleId)) {
                        continue;
                    }

                    if (slotSpriteIds[slot] == 25) {
                        countsA[entry[10]]++;
                        continue;
                    }
                    if (slotSpriteIds[slot] == 26) {
                        // A slot of type 26 with category 3 forces forcedCategory26 to 3 later, unless
                        // the stage cell already picked a value.
                        if (entry[10] == 3) {
                            category3In26 = true;
                        }
                        countsB[entry[10]]++;
                    }
                }
            }
        }
        forcedCategory26 = -1;
        forcedCategory25 = -1;
        if (!isMissionOff()) {
            int cell;
            // A missing cell value (-1) falls back to 9, which matches none of the special cases
            // below.
            if ((cell = missionValue(currentChapter, currentMode, 9)) == -1) {
                cell = 9;
            }
            if (cell == 8) {
                forcedCategory26 = 1;
            } else if (cell == 21) {
                forcedCategory25 = 3;
            } else if (cell == 24) {
                forcedCategory25 = 3;
            }
        }
        if (category3In26 && forcedCategory26 < 0) {
            forcedCategory26 = 3;
        }
        // A negative forcedCategory26 falls back to 1 for the max search, a negative forcedCategory25
        // to 3; the min searches get the raw value.
        mostUsedCategory26 = indexOfMax(countsB, forcedCategory26 < 0 ? 1 : forcedCategory26);
        secondMostUsedCategory26 = indexOfMaxExcluding(countsB, forcedCategory26 < 0 ? 1 : forcedCategory26, mostUsedCategory26);
        leastUsedCategory26 = indexOfMin(countsB, forcedCategory26);
        secondLeastUsedCategory26 = indexOfMinExcluding(countsB, forcedCategory26, leastUsedCategory26);
        mostUsedCategory25 = indexOfMax(countsA, forcedCategory25 < 0 ? 3 : forcedCategory25);
        secondMostUsedCategory25 = indexOfMaxExcluding(countsA, forcedCategory25 < 0 ? 3 : forcedCategory25, mostUsedCategory25);
        leastUsedCategory25 = indexOfMin(countsA, forcedCategory25);
        secondLeastUsedCategory25 = indexOfMinExcluding(countsA, forcedCategory25, leastUsedCategory25);
        if (!isFirstLaunch() && isMissionOff()) {
            for (int i = 0; i < Menu.definitions.length; i++) {
                refreshLocation(i);
            }
            byte[] codes = useAltAssets ? fgBytes : bgBytes;
            for (int i = 0; i < codes.length; i++) {
                int opcode;
                opcode = codes[i] & 0xFF;
                if (useAltAssets) {
                    currentRound = 2;
                } else {
                    currentRound = 1;
                }
                // Codes 8, 9, 25 and 26 ensure slots, code 3 (or 36 with alternate assets) is
                // skipped, and every other code is applied as an opcode.
                if (codes[i] == 8 || codes[i] == 9 || codes[i] == 25 || codes[i] == 26) {
                    ensureSlots(countsA, countsB, forcedCategory25, forcedCategory26, mostUsedCategory26, secondMostUsedCategory26, mostUsedCategory25, secondMostUsedCategory25);
                } else if (!useAltAssets && codes[i] == 3 || useAltAssets && codes[i] == 36) {
                } else {
                    ensureOpcodeSlot(opcode);
                }
            }
            // The path without a mission returns early, so applyRules never runs for it.
            return;
        } else if (isFirstLaunch()) {
            applyRules(155, forcedCategory25, forcedCategory26, leastUsedCategory25, mostUsedCategory25, secondLeastUsedCategory25, secondMostUsedCategory25, leastUsedCategory26, mostUsedCategory26, secondLeastUsedCategory26, secondMostUsedCategory26);
        } else {
            if (Settings.isExtraEnabled()) {
                ensureOpcodeSlot(38);
            }
            currentRound = 1;
            for (Menu menu = Menu.current; menu != null; menu = menu.next) {
                applyRules(menu.id, forcedCategory25, forcedCategory26, leastUsedCategory25, mostUsedCategory25, secondLeastUsedCategory25, secondMostUsedCategory25, leastUsedCategory26, mostUsedCategory26, secondLeastUsedCategory26, secondMostUsedCategory26);
            }
            ensureSlots(countsA, countsB, forcedCategory25, forcedCategory26, mostUsedCategory26, secondMostUsedCategory26, mostUsedCategory25, secondMostUsedCategory25);
            // Entries 100 and 101 of slotLoadBitsCopy are slot 50's palette and flag bits, copied
            // from slotLoadBits in step 60, which must run first.
            setSlotFlags(50, slotLoadBitsCopy[100], 0, slotLoadBitsCopy[101]);
        }
    }
 
    
	
	private static void applyRules(int menuIndex, int slotA, int slotB, int slotC, int slotD, int slotE, int slotF, int slotG, int slotH, int slotI, int slotJ)
	{
		short[][] menuEntries = Menu.definitions[menuIndex].entries;
		for(int idx = 0; idx < menuEntries.length; idx++)
		{
			short[] entry;
			short kind = (entry = menuEntries[idx])[0];
			short target;
			if((target = entry[4]) < 0 || !isTrackedOpcode(kind)) continue;
			Menu menu = Menu.definitions[menuIndex];
			short[] entry1 = entry;
			short target1 = target;
			short kind1 = kind;
			int idx1 = idx;
			Menu menu1 = menu;
			applyCacheOpcodes(menu, idx1, target1, slotA, slotB, slotD, slotF, slotH, slotJ);
			// Only slot 0 with no sprite yet takes a fixed first flag of 1.
			if(slotSpriteIds[target1] == 0 && sprites[slotSpriteIds[target1]] == null)
			{
				setSlotFlags(slotSpriteIds[target1], 1, 0, slotLoadBitsCopy[(target1 << 1) + 1]);
			} else
			if(slotSpriteIds[target1] == 12 || slotSpriteIds[target1] == 11)
			{
				// Bit 0x100 of the mask entry, or a menu of kind 4, raises the round to 2.
				if(menu1.kind == 4 || (missionMapInfo[currentChapter * 29 + cellRowOffsets[currentMode] + missionStages[currentChapter][currentMode]] & 0x100) != 0)
				{
					currentRound = 2;
				}
			} else
			if(slotSpriteIds[target1] == 25 || slotSpriteIds[target1] == 26) {
			} else
			if(slotSpriteIds[target1] == 38)
			{
				if(hasOpcodeFor(menu1, 38))
				{
					ensureOpcodeSlot(38);
				}
			} else
			if(slotSpriteIds[target1] == 1 || slotSpriteIds[target1] == 36)
			{
				if(menu1.entryLists == null)
				{
					ensureOpcodeSlot(slotSpriteIds[target1]);
				} else
				{
					if(hasOpcodeFor(menu1, 1))
					{
						ensureOpcodeSlot(1);
					}
					if(hasOpcodeFor(menu1, 36))
					{
						ensureOpcodeSlot(36);
					}
				}
			} else
			{
				setSlotFlags(slotSpriteIds[target1], slotLoadBitsCopy[target1 << 1], 0, slotLoadBitsCopy[(target1 << 1) + 1]);
			}
			// Slot 25 always also sets slot 48; a kind 66 entry with entry[7] == 3 sets slot 19 as
			// well.
			if(slotSpriteIds[target1] == 25)
			{
				setSlotFlags(48, slotLoadBitsCopy[96], 0, slotLoadBitsCopy[97]);
				if(kind1 == 66 && entry1[7] == 3)
				{
					setSlotFlags(19, slotLoadBitsCopy[32], 0, slotLoadBitsCopy[33]);
				}
			}
		}
	}

	
	private static void applyAutoOpcodes()
	{
		for(int i1 = 0; i1 < slotSpriteIds.length; i1++)
		{
			int flag;
			switch(slotSpriteIds[i1])
			{
			case 10:
			case 15:
			case 16:
			case 17:
			case 18:
			case 19:
			case 24:
			case 33:
			case 40:
			case 41:
				// These slot types are applied automatically on every call.
				flag = 1;
				break;

			default:
				flag = 0;
				break;
			}
			if(flag != 0)
			{
				applySlot(i1);
			}
		}
	}
	
	
	// Each block is a length byte followed by that many shorts; the first short is the sprite kind.
	static void loadOpcodeBlocks(byte[] data, int group)
	{
		int pos = 0;
		while(pos < data.length)
		{
			int len;
			short[] block;
			// The length byte is read as unsigned, so a block holds 0 to 255 shorts, each taking
			// two data bytes.
			for(block = new short[len = data[pos++] & 0xff]; len-- > 0; pos += 2)
			{
				block[block.length - len - 1] = GameBase.readShort(data, pos);
			}

			Sprite.create(block[0], group, block);
		}
		

		int limit = Sprite.screenCount;
		Sprite[] sprites = Sprite.screenSprites;
		if(group == 3)
		{
			limit = Sprite.iconCount;
			sprites = Sprite.iconSprites;
		} else
		if(group == 4)
		{
			limit = Sprite.menuCount;
			sprites = Sprite.menuSprites;
		} else
		if(group == 6)
		{
			limit = Sprite.itemCount;
			sprites = Sprite.itemSprites;
		} else
		if(group == 7)
		{
			limit = Sprite.overlayCount;
			sprites = Sprite.overlays;
		} else
		if(group == 5)
		{
			limit = Sprite.popupCount;
			sprites = Sprite.popups;
		}
		// Kind 4 sprites that name another sprite by id in params[15] copy that sprite's position
		// and params 4 and 5; -1 means no link.
		for(int k = 0; k < limit; k++)
		{
			Sprite sprite;
			if((sprite = sprites[k]) == null || sprite.type != 4 || sprite.params[15] == -1)
			{
				continue;
			}
			Sprite match = null;
			// If several sprites share the id, the last one found wins.
			for(int m = 0; m < limit; m++)
			{
				if(sprites[m].id == sprite.params[15])
				{
					match = sprites[m];
				}
			}

			if(match != null)
			{
				match.updatePosition();
				sprite.state[10] = match.posX;
				sprite.state[11] = match.posY;
				sprite.state[12] = match.params[4];
				sprite.state[13] = match.params[5];
			}
		}
	}

	
	static void applyLocation(Menu menu, int index, int layer)
	{
		Menu.visitedFlag = menu.wasVisited();
		sectionCleared = Menu.isCleared(menu);
		short[][] menuEntries = menu.entries;
		for(int k = 0; k < menuEntries.length; k++)
		{
			if(!menu.removed[k])
			{
				buildEntry(menuEntries[k], 0, layer, false);
			}
		}

		short[][] entries = menu.entries;
		short[][] j1 = menu.entryLists;
		short[][] k1 = menu.choiceTable;
		if(entries == null || j1 == null)
		{
			return;
		}
		int i3 = -1;
		int i4 = 0;
		if(isMissionOff())
		{
			int i5 = -1;
			if(menu.hasFlag(65536))
			{
				i5 = 0;
			} else
			if(menu.hasFlag(131072))
			{
				i5 = 1;
			} else
			if(menu.hasFlag(262144))
			{
				i5 = 2;
			}
			if(i5 != -1)
			{
				// A flagged menu selects one bit 0 to 2 plus 0x80; e.g. flag 131072 gives 1 << 1 |
				// 0x80 = 0x82 with i4 256.
				i3 = 1 << i5 | 0x80;
				i4 = 256;
			} else
			{
				i4 = 384;
				i3 = 1;
				// Without a flag, bit 1 is always set and bits 2 and 4 join when any of the seven
				// group 1 or group 2 missionStages has progress.
				for(int i6 = 0; i6 < 7; i6++)
				{
					if(missionStages[1][i6] > 0)
					{
						i3 |= 2;
					}
					if(missionStages[2][i6] > 0)
					{
						i3 |= 4;
					}
				}
			}
		}
		if(!isMissionOff())
		{
			// With a mission on, the mask is the group bit plus the area bit shifted by 3; group 1,
			// area 2 gives 2 | 32 = 34.
			i3 = 1 << currentChapter | 8 << currentMode;
		}
		for(int i5 = 0; i5 < k1.length; i5++)
		{
			int a1;
			short[] ss;
			// Choice tables may hold null rows; a row contributes only if selectChoice returns an
			// index and the referenced entry list exists.
			if(k1[i5] != null && (a1 = menu.selectChoice(i5, i3, i4)) != -1 && (ss = j1[k1[i5][a1] + 5]) != null)
			{
				for(int i6 = 0; i6 < ss.length; i6++)
				{
					buildEntry(entries[ss[i6]], 0, layer, true);
				}

			}
		}

	}

	
	private static boolean hasOpcodeFor(Menu menu, int opcode)
	{
		// Only these opcode and state pairs can ever match: 1 or 36 on the first launch, 36 or 38 in
		// group 1, and 1 in group 2.
		if(!(isFirstLaunch() && (opcode == 36 || opcode == 1) || currentChapter == 1 && (opcode == 36 || opcode == 38) || currentChapter == 2 && opcode == 1))
		{
			return false;
		}
		short[][] entries = menu.entries;
		short[][] j1 = menu.entryLists;
		short[][] k1 = menu.choiceTable;
		if(entries == null || j1 == null)
		{
			return false;
		}
		for(int i2 = 0; i2 < k1.length; i2++)
		{
			if(k1[i2] == null)
			{
				continue;
			}
			int i3 = i2;
			Menu menu1 = menu;
			short[][] entries1 = menu.entries;
			short[][] j2 = menu1.entryLists;
			short[][] k2 = menu1.choiceTable;
			int[] is;
			if(entries1 == null || j2 == null || k2[i3] == null)
			{
				is = null;
			} else
			{
				// The choice mask here mirrors applyLocation: with no mission it comes from menu
				// flags or from missionStages, otherwise from the group and area bits.
				int i4 = -1;
				int i5 = 0;
				if(isMissionOff())
				{
					int i6 = -1;
					if(menu1.hasFlag(65536))
					{
						i6 = 0;
					} else
					if(menu1.hasFlag(131072))
					{
						i6 = 1;
					} else
					if(menu1.hasFlag(262144))
					{
						i6 = 2;
					}
					if(i6 != -1)
					{
						i4 = 1 << i6 | 0x80;
						i5 = 256;
					} else
					{
						i5 = 384;
						i4 = 1;
						for(int i7 = 0; i7 < 7; i7++)
						{
							if(missionStages[1][i7] > 0)
							{
								i4 |= 2;
							}
							if(missionStages[2][i7] > 0)
							{
								i4 |= 4;
							}
						}

					}
				}
				if(!isMissionOff())
				{
					i4 = 1 << currentChapter | 8 << currentMode;
				}
				is = menu1.selectChoices(i3, i4, i5);
			}
			int[] is1 = is;
			if(is == null)
			{
				continue;
			}
			for(int i4 = 0; i4 < is1.length; i4++)
			{
				if(matchesOpcode(entries, j1, k1, i2, is1[i4], opcode))
				{
					return true;
				}
			}

		}

		return false;
	}


	static boolean matchesOpcode(short[][] entries, short[][] ss1, short[][] ss2, int i1, int i2, int opcode)
	{
		if(entries == null || ss1 == null || ss2[i1] == null)
		{
			return false;
		}
		short[] ss3;
		// Entry lists are indexed with an offset of 5 from the choice table value.
		if((ss3 = ss1[ss2[i1][i2] + 5]) == null)
		{
			return false;
		}
		for(int i4 = 0; i4 < ss3.length; i4++)
		{
			short[] ss4;
			short s1 = (ss4 = entries[ss3[i4]])[0];
			short s2 = ss4[4];
			if(s1 == 66 && slotSpriteIds[s2] == opcode)
			{
				return true;
			}
		}

		return false;
	}

	
	// Cast entries are skipped in some areas, at random, or when their supply is used up.
	private static Sprite buildEntry(short[] entry, int index, int layer, boolean flag)
	{
		short kind = entry[0];
		Sprite sprite = null;
		if(isCastOpcode(entry))
		{
			boolean flag1 = false;
			// Cast entries are dropped in area 4, after two casts outside mode 7, while the active
			// controller is in mode 7, or by a roll that passes 50% of the time, 75% with upgrade
			// 3.
			if(currentMode == 4)
			{
				flag1 = true;
			} else
			if(!isMode7() && castCount >= 2)
			{
				flag1 = true;
			} else
			if(Controller.instance != null && Controller.instance.mode == 7)
			{
				flag1 = true;
			} else
			if(GameBase.randomInt(0, 100) >= 50 + (Controller.hasUpgrade(3) ? 25 : 0))
			{
				flag1 = true;
			} else
			{
				switch(entry[8])
				{
				case 1:
					if(Controller.supplyType1 <= 0)
					{
						flag1 = true;
					}
					break;

				case 3:
					if(Controller.supplyType3 <= 0)
					{
						flag1 = true;
					}
					break;

				case 10:
					if(Controller.supplyType10 <= 0)
					{
						flag1 = true;
					}
					break;

				case 11:
					if(Controller.supplyType11 <= 0)
					{
						flag1 = true;
					}
					break;
				}
			}
			if(flag1)
			{
				return null;
			}
		}
		// Kind 64 is built only from choice lists (flag true); kinds 75 and 68 are never built
		// here.
		if(kind == 64 && !flag || kind == 75 || kind == 68)
		{
			return null;
		}
		if(kind == 64)
		{
			TextureCache.spawnGroup(entry, layer, flag);
		} else
		if(kind == 65)
		{
			if(entry[7] == 1)
			{
				Sprite[] sprites = TextureCache.spawnGroup(entry, layer, flag);
				// On a first visit, group entries flagged with entry[11] == 1 start inactive.
				if(!Menu.visitedFlag && entry[11] == 1)
				{
					for(int i4 = 0; i4 < sprites.length; i4++)
					{
						sprites[i4].deactivate();
					}

				}
			} else
			{
				TextureCache.spawnGroup(entry, layer, flag);
			}
		} else
		if(kind == 71)
		{
			TextureCache.spawnSingle(entry, layer);
		} else
		{
			if(isMode7() && kind == 10 && entry[4] == 29)
			{
				return null;
			}
			sprite = Sprite.create(kind, 0, entry);
		}
		if(sprite != null)
		{
			if(flag)
			{
				sprite.setFlag(512);
			}
			sprite.setLayer(layer);
			if(isCastOpcode(sprite.params))
			{
				// The cast count feeds the limit of two cast entries checked above.
				castCount++; 
			}
		}

		Sprite sprite1 = sprite; 
		if(sprite != null)
		{
			switch(sprite1.type)
			{
			case 66:
				// A cleared menu disables every kind 66 sprite; otherwise one whose attribute 8
				// bit is missing from enabledMask is disabled too.
				if(sectionCleared)
				{
					sprite1.state[10] = -1;
					break;
				}
				if(sprite1.state[8] >= 0 && (1 << sprite1.state[8] & enabledMask) == 0)
				{
					sprite1.state[10] = -1;
				}
				break; 

			}
		}
		return sprite;
	}

	
	static boolean isCastOpcode(short[] entry)
	{
		if(entry[0] == 64)
		{
			switch(entry[8])
			{
			case 1:
			case 3:
			case 10:
			case 11:
				return true;
			}
		}
		return false;
	}


	private static boolean checkSlots()
	{
		// Holds one flag per slot, so every listed slot must lie in 0 to 171; an index outside
		// that range throws.
		boolean[] flags = new boolean[172];
		for(int i1 = 0; i1 < 4; i1++)
		{
			if(useAltAssets)
			{
				markSlots(flags, animFramesE[i1]);
			} else
			{
				markSlots(flags, animFramesA[i1]);
			}
			markSlots(flags, animFramesC[i1]);
			markSlots(flags, animFramesD[i1]);
		}

		markSlots(flags, endlessMapIds);
		if(useAltAssets)
		{
			markSlots(flags, Menu.slotLists[5]);
			markSlots(flags, Menu.slotLists[6]);
			markSlots(flags, Menu.slotLists[7]);
			markSlots(flags, Menu.slotLists[8]);
		} else
		{
			markSlots(flags, Menu.slotLists[0]);
			markSlots(flags, Menu.slotLists[1]);
			markSlots(flags, Menu.slotLists[2]);
			markSlots(flags, Menu.slotLists[3]);
		}

		return true;
	}

	
	private static void markSlots(boolean[] flags, short[] slots)
	{
		for(int i1 = 0; i1 < slots.length; i1++)
		{
			// Duplicate slots simply mark the same flag again.
			flags[slots[i1]] = true;
		}

	}

	
	private static int indexOfMax(int[] values, int exclude)
	{
		// Starts at 0, so only positive values win; with all values zero or negative, index 0 is
		// returned even if it is excluded.
		int best = 0;
		int bestIndex = 0;
		for(int i4 = 0; i4 < values.length; i4++)
		{
			if(i4 != exclude && best < values[i4])
			{
				best = values[i4];
				bestIndex = i4;
			}
		}

		return bestIndex;
	}

	
	private static int indexOfMaxExcluding(int[] values, int exclude1, int exclude2)
	{
		int best = 0;
		int bestIndex = 0;
		for(int i5 = 0; i5 < values.length; i5++)
		{
			if(i5 != exclude1 && i5 != exclude2 && best < values[i5])
			{
				best = values[i5];
				bestIndex = i5;
			}
		}

		return bestIndex;
	}

	
	private static int indexOfMin(int[] values, int exclude)
	{
		// Starts at 999, so values of 999 or more are never chosen and index 0 is returned when
		// nothing is smaller.
		int best = 999;
		int bestIndex = 0;
		for(int i4 = 0; i4 < values.length; i4++)
		{
			if(i4 != exclude && best > values[i4])
			{
				best = values[i4];
				bestIndex = i4;
			}
		}

		return bestIndex;
	}

	
	private static int indexOfMinExcluding(int[] values, int exclude1, int exclude2)
	{
		int best = 999;
		int bestIndex = 0;
		for(int i5 = 0; i5 < values.length; i5++)
		{
			if(i5 != exclude1 && i5 != exclude2 && best > values[i5])
			{
				best = values[i5];
				bestIndex = i5;
			}
		}

		return bestIndex;
	}

	
	static void refreshLocation(int index)
	{
		if(Menu.definitions[index] == null)
		{
			return;
		}
		short[][] menuEntries = Menu.definitions[index].entries;
		for(int i2 = 0; i2 < menuEntries.length; i2++)
		{
			short[] entry;
			short kind = (entry = menuEntries[i2])[0];
			short target;
			if((target = entry[4]) >= 0 && isTrackedOpcode(kind) && (slotSpriteIds[target] == 26 || slotSpriteIds[target] == 25))
			{
				applyCacheOpcodes(Menu.definitions[index], i2, target, forcedCategory25, forcedCategory26, mostUsedCategory25, secondMostUsedCategory25, mostUsedCategory26, secondMostUsedCategory26);
			}
		}

	}

	
	/**
	 * When it is not the first launch and a mission is on, field 10 is reset to the cash or timer
	 * default unless it already holds the last input or slot value.
	 */
	private static void applyCacheOpcodes(Menu menu, int index, int opcode, int slot2, int lastIn, int timer, int range, int cash, int digit)
	{
		if(!isFirstLaunch() && !isMissionOff())
		{
			if(slotSpriteIds[opcode] == 26)
			{
				if(lastIn < 0)
				{
					if(menu.entries[index][7] != 19)
					{
						menu.entries[index][10] = (short) cash;
					} else
					{
						menu.entries[index][10] = (short) digit;
					}
				} else
				if(menu.entries[index][10] != lastIn && menu.entries[index][10] != cash)
				{
					menu.entries[index][10] = (short) cash;
				}
			}
			if(slotSpriteIds[opcode] == 25)
			{
				if(slot2 < 0)
				{
					if(menu.entries[index][7] == 20)
					{
						menu.entries[index][10] = (short) range;
					} else
					{
						menu.entries[index][10] = (short) timer;
					}
				} else
				if((menu.entries[index][10] != slot2 && menu.entries[index][10] != timer || (1 << menu.entries[index][7] & enabledMask) == 0 || menu.entries[index][9] != 1))
				{
					menu.entries[index][10] = (short) timer;
				}
			}
		} else
		if(!isFirstLaunch() && isMissionOff())
		{
			// With no mission, opcode 26 maps 1 to 0 and 3 to 2, and opcode 25 maps 0 to 1 and 3 to
			// 2.
			if(slotSpriteIds[opcode] == 26)
			{
				if(menu.entries[index][10] == 1)
				{
					menu.entries[index][10] = 0;
				}
				if(menu.entries[index][10] == 3)
				{
					menu.entries[index][10] = 2;
				}
			}
			if(slotSpriteIds[opcode] == 25)
			{
				if(menu.entries[index][10] == 0)
				{
					menu.entries[index][10] = 1;
				}
				if(menu.entries[index][10] == 3)
				{
					menu.entries[index][10] = 2;
				}
			}
		}
	}

	
	private static void ensureSlots(int[] counts, int[] counts1, int i1, int i2, int i3, int i4, int i5, int i6)
	{
		if(sprites[12] == null)
		{
			setSlotFlags(12, currentRound, 0, slotLoadBitsCopy[19]);
		}
		if(sprites[11] == null)
		{
			setSlotFlags(11, currentRound, 0, slotLoadBitsCopy[17]);
		}
		if(!isFirstLaunch() && !isMissionOff())
		{
			if(sprites[26] == null)
			{
				int i7 = 0;
				if(i2 == -1)
				{
					// The mask gets one bit for each of the two indexes whose count is positive;
					// with both counts zero it stays 0.
					if(counts1[i3] > 0 && counts1[i4] > 0)
					{
						i7 = 1 << i3 | 1 << i4;
					} else
					if(counts1[i3] > 0 && counts1[i4] == 0)
					{
						i7 = 1 << i3;
					} else
					if(counts1[i3] == 0 && counts1[i4] > 0)
					{
						i7 = 1 << i4;
					}
					setSlotFlags(26, i7, 0, slotLoadBitsCopy[53]);
				} else
				{
					int i8;
					if(counts1[i3] > 0)
					{
						i8 = 1 << i3 | 1 << i2;
					} else
					{
						i8 = 1 << i2;
					}
					setSlotFlags(26, i8, 0, slotLoadBitsCopy[53]);
				}
			}
			if(sprites[25] == null)
			{
				int i7 = 0;
				if(i1 == -1)
				{
					if(counts[i5] > 0 && counts[i6] > 0)
					{
						i7 = 1 << i5 | 1 << i6;
					} else
					if(counts[i5] > 0 && counts[i6] == 0)
					{
						i7 = 1 << i5;
					} else
					if(counts[i5] == 0 && counts[i6] > 0)
					{
						i7 = 1 << i6;
					}
					setSlotFlags(25, i7, 0, slotLoadBitsCopy[51]);
				} else
				{
					int i8;
					if(counts[i5] > 0)
					{
						i8 = 1 << i5 | 1 << i1;
					} else
					{
						i8 = 1 << i1;
					}
					setSlotFlags(25, i8, 0, slotLoadBitsCopy[51]);
				}
			}
		} else
		if(!isFirstLaunch() && isMissionOff())
		{
			if(sprites[26] == null)
			{
				// With no mission, slots 26 and 25 take fixed masks 5 and 6.
				setSlotFlags(26, 5, 0, slotLoadBitsCopy[53]);
			}
			if(sprites[25] == null)
			{
				setSlotFlags(25, 6, 0, slotLoadBitsCopy[51]);
			}
		}
	}

	
	private static void ensureOpcodeSlot(int slot)
	{
		// Slot 1 is configured only once; slots 36 and 38 build their shared widget once and
		// re-mark their ranges each call.
		if(sprites[slot] != null && slot == 1)
		{
			return;
		}
		if(sprites[36] == null && (slot == 36 || slot == 38))
		{
			// The path must be set before the build so the mode 7 substitution sees "/5", and
			// restored right after so later loads use the previous path.
			GameBase.setResourcePath("/5");
			// Both 36 and 38 share the widget held in sprites[36]; slot 38 marks ranges 19 to 29
			// on that same widget.
			sprites[36] = buildWidgetFlagged(36, 0, 0, false);
			GameBase.restoreResourcePath();
		}
		switch(slot)
		{
		case 1:
			setSlotFlags(1, slotLoadBitsCopy[6], 0, slotLoadBitsCopy[7]);
			break;

		case 36:
			for(int i2 = 0; i2 <= 18; i2++)
			{
				markReachable(sprites[36], i2, linkTargetMarks);
			}

			break;

		case 38:
			for(int i2 = 19; i2 <= 29; i2++)
			{
				markReachable(sprites[36], i2, linkTargetMarks);
			}

			break;
		}
	}

	
	public static ArrayPool buildWidget(int widgetId, int mask, int tintMode)
	{
		return buildWidgetFull(widgetId, mask, 0, 0, tintMode, true, false, false, 0);
	}


	private static ArrayPool buildWidgetFlagged(int widgetId, int mask, int tintMode, boolean applyFlag)
	{
		return buildWidgetFull(widgetId, mask, 0, 0, tintMode, applyFlag, false, false, 0);
	}

	
	
	private static ArrayPool buildWidgetSimple(int widgetId, int mask)
	{
		return buildWidgetFull(widgetId, 0, 0, 0, mask, false, false, false, 1);
	}


	// Loads a widget and applies the tint and action modes to every palette whose bit is set in mask.
	private static ArrayPool buildWidgetFull(int widgetId, int mask, int tintMode, int extraA, int actionMode, boolean applyFlag, boolean extraB, boolean extraC, int extraD) 	
	{
		int id = widgetId;
		// In mode 7, widget 36 is loaded as resource 53 only while the resource path is "/5", as
		// ensureOpcodeSlot sets it.
		if(widgetId == 36 && isMode7() && GameBase.getResourcePath().equals("/5"))
		{
			id = 53;
		}
		ArrayPool widget;
		(widget = new ArrayPool()).load(GameBase.readEntry(id), 0);
		// Stops once no set bits remain above bit or the widget runs out of palettes; e.g. mask
		// 0b101 touches palettes 0 and 2 only.
		for(int bit = 0; mask >> bit != 0 && bit < widget.getPaletteCount(); bit++)
		{
			if((mask >> bit & 1) != 0)
			{
				if(tintMode != 0)
				{
					if(tintMode == 1)
					{
						widget.setTint(bit, 0);
					} else
					if(tintMode == 2)
					{
						widget.desaturate(bit);
					} else
					if(tintMode == 3)
					{
						// Copies a palette from the second half of the widget; with 8 palettes, bit 1
						// takes its colours from palette 1 + 4 = 5.
						widget.copyPalette(bit, bit + (widget.getPaletteCount() + 1) / 2);
					} else
					if(tintMode == 4)
					{
						int index = bit;
						ArrayPool arr = widget;
						if(index >= 0 && index <= arr.getPaletteCount())
						{
							int[] argb = arr.getPaletteColors(index);
							for(int p = 0; p < argb.length; p++)
							{
								if((argb[p] & 0xffffff) == 0)
								{
									// Palette colours that are pure black keep their colour but drop
									// to 40% alpha; alpha 255 becomes 255 * 40 / 100 = 102.
									int alpha = (argb[p] >>> 24) * 40 / 100;
									argb[p] = argb[p] & 0xffffff;
									argb[p] = argb[p] | (alpha & 0xff) << 24;
								}
							}

							arr.setPaletteColors(index, argb);
						}
					}
				}
				if(actionMode == 1)
				{
					widget.buildPaletteImages(bit, 0, -1, -1);
				} else
				if(actionMode == 3)
				{
					int rows = widget.getModuleCount();
					for(int index = 0; index < rows; index++)
					{
						widget.buildModuleImage(bit, index);
					}

				} else
				if(actionMode == 2)
				{
					int cols = widget.getSheetFrameCount();
					for(int index = 0; index < cols; index++)
					{
						widget.buildFrameImage(bit, index);
					}

				}
			}
		}

		// Rebuild runs only when an action mode was requested and the caller asked for it;
		// buildWidgetSimple always passes false.
		if(actionMode != 0 && applyFlag)
		{
			widget.rebuild();
		}
		return widget;
	}

	
	private static boolean refreshDirtySlots()
	{
		int next;
		int skip;
		// Walks dirty slots from 0 upward and stops at the first one refreshSlot rejects or when
		// none remain; returns true if dirty slots follow the one it stopped on. refreshSlot has
		// just built that one and cleared its bits, so the last slot needs no further pass.
		for(int done = (next = findNextDirty(0)) == -1 ? 1 : 0; done == 0; done = (skip == 0) && next != -1 ? 0 : 1)
		{
			skip = ((done == 0) && refreshSlot(next)) ? 0 : 1;
			next = findNextDirty(next + 1);
		}

		if(next >= 0)
		{
			return true;
		}
		return false;
	}


	private static boolean refreshSlot(int slot) {
		boolean didUpdate = false;
		// Bit 0 marks a pending load: a sprite is built only if none exists, then bits 0 to 2 are
		// cleared so the load runs once.
		if ((spriteRequests[slot] & 1) != 0) {
			if (sprites[slot] == null) {
				// Flag 1024 wins over flag 8 because it is tested last; likewise 512 over 256 over
				// 128 for pScroll.
				int channels = (spriteRequests[slot] &  8) != 0? 1: 0;
					channels = (spriteRequests[slot] &1024) != 0? 2: channels;
				int  mirror = (spriteRequests[slot] &4096) != 0? 1: 0;
				boolean   m = (spriteRequests[slot] &  16) != 0;
				boolean   s = (spriteRequests[slot] &  32) != 0;
				boolean   e = (spriteRequests[slot] &2048) != 0;
				int pScroll = (spriteRequests[slot] & 128) != 0? 2: 0;
					pScroll = (spriteRequests[slot] & 256) != 0? 3: pScroll;
					pScroll = (spriteRequests[slot] & 512) != 0? 4: pScroll;
				if (slot < 54 && mirror != 0) {
					GameBase.log(">>>>>>>>>>>>>>>>>>>>>> cache pool spriteID: "+ slot);
				}
				sprites[slot] = buildWidgetFull(slot, spriteRequestFrames[slot], pScroll, 0, channels, m, s, e, mirror);
			}
			spriteRequests[slot] &= ~7;
		} else {
			if ((spriteRequests[slot] & 2) != 0) {
				// A palette mask with all 16 low bits set means every palette goes, so the slot is
				// released and emptied instead of freeing palettes one by one.
				if ((spriteRequestFrames[slot] & 0xFFFF) == 0xFFFF) {
					// every palette is to be dropped: free the whole slot
					sprites[slot].release();
					sprites[slot] = null;
					spriteRequests[slot] = 0;
				} else {
					// Only palettes both built and marked in the slot's bits are freed; unmarked
					// palettes stay.
					int mask = getSlotMask(slot);
					for (int i = 0; i < 16; i++) {
						if ((mask & spriteRequestFrames[slot] & (1 << i)) != 0) {
							sprites[slot].freePaletteImages(i, -1);
						}
					}
					spriteRequests[slot] &= ~2;
				}
				// The palette bits are consumed whether the slot was freed or trimmed.
				spriteRequestFrames[slot] = 0;
				didUpdate = true;
			} else {
				if ((spriteRequests[slot] & 4) != 0) {
					didUpdate = true;
				}
			}
		}
		return didUpdate;
	}

	// queue the slot's stored palette and flag bits for loading
	private static void applySlot(int slot) {
		// slotLoadBits holds two entries per slot: palette bits at 2*slot and flag bits at 2*slot+1.
		setSlotFlags(slotSpriteIds[slot],
                         slotLoadBits[slot << 1], 0,
                         slotLoadBits[(slot << 1) + 1]);
	}

    /**
     * set selects the request: 0 asks for a load (bit 0), 1 for an unload (bit 1). For a load,
     * bits names wanted palettes and control wanted flag bits above bit 2.
     */
    private static void setSlotFlags(int slot, int bits, int set, int control) {
		if (set == 0) {
			// Wanted palettes not yet built, and wanted flags not yet held; a load request is
			// skipped only when both are empty and a sprite exists.
			int bmask = ~getSlotMask(slot) & bits;
			int cmask = ~(spriteRequests[slot] & 0xFFFF_FFF8) & control;
			if ((bmask != 0 || cmask != 0) || sprites[slot] == null) {
				// something is missing: load it
			} else {
				// slot needs no update
				return;
			}
		} else {
			if (set == 1) {
				// An unload cancels a load still pending on the same slot.
				if ((spriteRequests[slot] & 1) != 0) {
					// drop a pending load
					spriteRequests[slot] = 0;
				}
				if (sprites[slot] == null) {
					// nothing loaded; nothing to release
					return;
				}
			}
		}
		// The state bits are replaced, not merged, so an earlier request on the slot is
		// overwritten.
		spriteRequests[slot] = (1 << set) | control;
		// Only the low 16 bits of bits survive, one per frame.
		spriteRequestFrames[slot] = (short) bits;
	}

	private static int findNextDirty(int slot) {
		// Sprite slots run 0 to 74; -1 means no slot has a pending load or unload.
		while (slot < 75) {
			if ((spriteRequests[slot] & 3) != 0) {
				return slot;
			}
			slot++;
		}
		return -1;
	}

	private static int countPendingLoads() {
		int loaded = 0;
		for (int i = 0; i< 75; i++) {
			if ((spriteRequests[i] & 1) != 0) {
				loaded++;
			}
		}
		return loaded;
	}

	private static int getSlotMask(int slot) {
		if (sprites[slot] == null) {
			return 0;
		} else {
			int mask = 0;
			for (int i = 0; i < 16; i++) {
				if (sprites[slot].isPaletteBuilt(i)) {
					mask |= 1 << i;
				}
			}
			return mask;
		}
	}

	public static void loadFrames(byte[] data, byte[] data2) {
		mapLayers = new byte[data[0] + data2[0]][][];
		scores = new int[data[0] + data2[0]];

		// Both tables are parsed in one pass: a == 0 reads data, a == 1 reads data2 and stores its
		// entries after data's data[0] entries; dataCounter restarts at 0 for each table.
		for (int dataCounter = 0, a = 0; a < 2; a++, dataCounter = 0) {
			byte[] localData = a == 0 ? data : data2;
			short  animCount = localData[dataCounter++];
			for (int i = 0 ; i < animCount ; i++) {
				int dataOffset = a == 0 ? 0 : data[0];
				// Each score packs the table in bit 16 (0 or 1) over a little-endian 16-bit id;
				// for example bytes 0x34, 0x12 from data2 give 0x11234.
				scores[i + dataOffset] = (a == 0 ? 0 : 1) << 16 |
							(localData[dataCounter++] & 0xFF) + ((localData[dataCounter++] & 0xFF) << 8);
				byte frameCount = 0;
				frameCount = localData[dataCounter++];

				// Two header bytes after the frame count are skipped and not kept.
				dataCounter += 2;

				mapLayers[i + dataOffset] = new byte[frameCount][];
				int[] frameSize = new int[frameCount];

				for (int frame = 0; frame < frameCount; frame++) {
					// Start of this frame's record; the copy below runs from here, so the frame
					// header bytes stay in the stored frame.
					final int _dataCounter = dataCounter;
					byte frameInfoByte = localData[dataCounter++];
					dataCounter++;
					switch(frameInfoByte) {
						case 2:
							dataCounter += 2;
							break;
						case 3:
							dataCounter += 2;
							break;
						default: break;
					}
					// number of actions/objects
					short actionsInFrame = (short) ((localData[dataCounter] & 0xFF) + ((localData[dataCounter + 1] & 0xFF) << 8));
					dataCounter += 2;

					int _da = dataCounter;
					// skip each command's arguments to find the frame length
					for (int i1 = 0 ; i1 < actionsInFrame ; i1++) {
						dataCounter += 2;
						byte objectsInFrame = localData[dataCounter++];
						for (int o = 0; o < objectsInFrame; o++) {
							final int actionID = localData[dataCounter++];
							if (actionID >= 100) {
								dataCounter += MenuManager.commandLength(actionID);
								continue;
							}
							switch (actionID) {
								case 11:
								case 12:
								case 21:
								case 41:
								case 61:
									dataCounter += 2;
									dataCounter += 2;
									break;
								case 22:
								case 62:
									dataCounter += 4;
									break;
								case 23:
								case 24:
								case 63:
								case 64:
									dataCounter += 4;
									break;
								case 26:
									dataCounter += 2;
									break;
								case 42:
									dataCounter += 1;
									break;
								case 44:
								case 45:
								case 46:
									// Argument length grows with the id: 44 skips 4 bytes, 45
									// skips 6, 46 skips 8.
									dataCounter += ((actionID - 44) % 3 + 1 << 1) + 2;
									break;
								case 47:
								case 48:
								case 49:
									// Shift binds looser than +, so 47 skips 2 bytes, 48 skips 4,
									// 49 skips 6.
									dataCounter += (actionID - 44) % 3 + 1 << 1;
									break;
                                default:
								break;
							}

						}
					}

					final int frameLen = dataCounter - _dataCounter;
					// Two bytes more than the record: the last two hold, little-endian, the header
					// length up to the first command, so a reader can find where commands begin.
					mapLayers[i + dataOffset][frame] = new byte[frameLen + 2];
					frameSize[frame] = _da - _dataCounter;
					System.arraycopy(localData, _dataCounter, mapLayers[i + dataOffset][frame], 0, frameLen);
					mapLayers[i + dataOffset][frame][frameLen] = (byte) (frameSize[frame]);
					mapLayers[i + dataOffset][frame][frameLen + 1] = (byte) (frameSize[frame] >> 8);
				}
			}
		}
		MenuManager.finishLoading();
	}

	private static boolean loadPendingSounds() {
		int slot;
		boolean notReady;
		// Walks pending slots from 0 and stops at the first not yet ready or when none remain; the
		// result is true if pending slots follow the one it stopped on. updateSoundSlot has just loaded
		// that one, so the last slot needs no further pass.
		for (boolean done = (slot = findNextPending(0)) == -1; !done; done = notReady || slot == -1) {
			notReady = !updateSoundSlot(slot);
			slot = findNextPending(slot + 1);
		}
		return slot >= 0;
	}

	private static boolean updateSoundSlot(int slot) {
		boolean ready = false;
		if (soundRequests[slot] != 0) {
			// Bits 0 or 2 ask for a load; bit 0 is cleared once the load call returns, so a slot
			// is counted by countPending only until then.
			if ((soundRequests[slot] & 5) != 0) {
				if (KeyQueue.isLoaded(slot)) {
					ready = true;
				} else {
					try {
						KeyQueue.load("/3", slot);
						soundRequests[slot] &= ~1;
					} catch (Exception ex) {} // disregard
				}
			} else {
				// Bits 1 or 3 ask for an unload; the slot counts as ready whether or not it was
				// loaded.
				if ((soundRequests[slot] & 0xA) != 0) {
					if (KeyQueue.isLoaded(slot)) {
						try {
							KeyQueue.unload(slot);
						} catch (Exception ex) {} // disregard
					}
					ready = true;
				}
			}
		} else {
			ready = true;
		}
		return ready;
	}

	private static int findNextPending(int slot) {
		// Loader slots run 0 to 84, more than the 75 sprite slots.
		while (slot < 85) {
			if (soundRequests[slot] != 0) {
				return slot;
			}
			slot++;
		}
		return -1;
	}

	private static int countPending() {
		int pending = 0;
		for (int i = 0; i < 85; i++) {
			if ((soundRequests[i] & 1) != 0) {
				pending++;
			}
		}
		return pending;
	}

	// select item from list
	private static void setItems(int index, int[] list, int length) {
		choiceCount = list.length;
		for (int i = 0; i < choiceCount; i++) {
			choiceCodes[i] = list[i];
		}
		firstVisibleChoice = 0;
		visibleChoices = 9;
		// A negative index starts at the first choice; an offset past the list end also falls back
		// to 0.
		choiceIndex = index < 0? 0: rowOffsets[index];
		if (choiceIndex >= choiceCount) {
			choiceIndex = 0;
		}
		// With nine visible rows, the list scrolls so the chosen row is the last shown.
		if (choiceIndex > visibleChoices - 1) {
			firstVisibleChoice = choiceIndex - (visibleChoices - 1);
		}
	}

	private static void removeItem(int itemId, boolean bool) {
		// remove single option
		boolean found = false;
		for (int i = 0; i < choiceCount; i++) {
			if (choiceCodes[i] == itemId) {
				// The top bit marks an option as removed; the match is then overwritten by
				// shifting later codes down one place, so choiceCodes must have room for choiceCount
				// + 1 entries.
				choiceCodes[i] |= 0x8000_0000;
				found = true;
			}
			if (found) {
				choiceCodes[i] = choiceCodes[i + 1];
			}
		}
		// upkeep
		if (found) {
			choiceCount--;
			if (choiceIndex >= choiceCount) {
				choiceIndex = 0;
			}
			if (choiceIndex > visibleChoices - 1) {
				firstVisibleChoice = choiceIndex - (visibleChoices - 1);
			}
			if (!iconDialogOpen) {
				for (int i = 0; i < buttonStates.length; i++) {
					if (buttonStates[i][5] == itemId) {
						// The button showing the removed option is turned off, at most one.
						applyState(0, i); // needs deselection
						buttonStates[i][4] = 0;
						return;
					}
				}
			}
		}
	}

	// move the selection with the navigation keys
	private static void handleNavigation() {
		if (iconDialogOpen && gameState != 23) {
			return;
		}
		if (isJustPressed(1028) && gameState != 26
			|| gameState == 26 && isJustPressed(4112)) {

			// In state 26 the choices form rows of four; moving back stops at the first column,
			// moving forward at the last.
			if (gameState == 26 && (choiceIndex+1)%4 == 1) {
				return;
			}

			if (gameState == 36 && isMode7() && choiceIndex == 3) {
				return;
			}

			for (int i = 0; i < buttonStates.length; i++) {
				if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
					applyState(0, i);
					buttonStates[i][4] = 0;
					break;
				}
			}

			int next = choiceIndex;
			do {
				// State 36 in mode 7 joins index 2 and the last entry when stepping, skipping
				// those between.
				if (gameState == 36 && isMode7() && next == choiceCount-1) {
					next = 2;
				} else {
					next--;
				}
				// Only states 9 and 11 wrap around past the ends; elsewhere the selection stops at
				// the first or last usable choice.
				if (gameState != 11 && gameState != 9 || next >= 0) {
					if (next >= 0 && (choiceCodes[next] & 0x8000_0000) != 0x8000_0000) {
						playSound(39, 1);
						choiceIndex = next;

						if (next < firstVisibleChoice) {
							firstVisibleChoice = next;
						}
					}
				} else {
					playSound(39, 1);
					choiceIndex = next = choiceCount-1;
					if (choiceIndex > visibleChoices - 1) {
						firstVisibleChoice = choiceIndex - (visibleChoices - 1);
					}
				}
			} while (next > 0 && ((choiceCodes[next] & 0x8000_0000) == 0x8000_0000));
			dirty = true;
		}
		if (isJustPressed(2304) && gameState != 26
			|| gameState == 26 && isJustPressed(8256)) {

			if (gameState == 26 && (choiceIndex+1)%4 == 0) {
				return;
			}

			for (int i = 0; i < buttonStates.length; i++) {
				if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
					applyState(0, i);
					buttonStates[i][4] = 0;
					break;
				}
			}

			int next = choiceIndex;
			do {
				if (gameState == 36 && isMode7() && next == 2) {
					next = choiceCount-1;
				} else {
					next++;
				}
				if (gameState != 11 && gameState != 9 || next < choiceCount) {
					if (next <= choiceCount-1 && (choiceCodes[next] & 0x8000_0000) != 0x8000_0000) {
						playSound(39, 1);
						choiceIndex = next;

						if (next > firstVisibleChoice + visibleChoices - 1) {
							firstVisibleChoice++;
						}
					}
				} else {
					playSound(39, 1);
					next = 0;
					choiceIndex = 0;
					firstVisibleChoice = 0;
				}
			} while (next < choiceCount-1 && ((choiceCodes[next] & 0x8000_0000) == 0x8000_0000));
			dirty = true;
		}
		// The newly selected option's button is switched on after any move; an idle one only, so
		// a touch on the focused button can run through its states.
		if (!iconDialogOpen || gameState == 23) {
			for (int i = 0; i < buttonStates.length; i++) {
				if (buttonStates[i][5] == choiceCodes[choiceIndex] && buttonStates[i][4] == 0) {
					applyState(1, i);
					buttonStates[i][4] = 1;
					return;
				}
			}
		}
	}

	// start a transition to dest, or jump there at once when there is nothing to animate
	static void animateTo(int dest, int duration) {
		// With no duration, or already at dest, the position is set at once and the view redrawn;
		// otherwise only the start, distance and length are stored.
		if (duration == 0 || runSpeed == dest) {
			runSpeed = dest;
			Controller.instance.refresh();
		} else {
			animFrom = runSpeed;
			animDelta = dest-animFrom;
			animDuration = duration;
			animTime = 0;
		}
	}

	private static void resetAnim() {
		animFrom = 0;
		animDelta = 0;
		animDuration = 0;
		animTime = 0;
	}

    public static final String keepString(final String s) {
		String str;
		return (str = s) == null? null: str;
	}

	public static final String keepStringNull(String str) {
		return (str == null)? null: str;
	}

	public static String keepText(final String str) {
	    String str1;
	    return (str1 = str) == null? null: str1;
	}

	public static final String keepLabel(String s) {
		return (s == null)? null: s;
	}

	public static final String stringFromId(final int id) {
		String str;
		return ((str = GameBase.lookupString(id)) == null)? null: str;
	}

	public static final String stringById(int id) {
			return GameBase.lookupString(id);
	}

	public static String formatWith(String msg, String arg1) {
		return formatArgs(msg, new String[] {arg1});
	}

	// replace %Sarg_num for String array values
	public static String formatArgs(final String s, final String[] args) {
		String res = "";
		if (s.indexOf('%') < 0) {
			return s;
		}

		int start = 0;
		int stop = 0;
		do {
			// A trailing % or none left copies the rest and ends the loop.
			if ((stop = s.indexOf('%', stop)) < 0 || stop == s.length() - 1) {
				res = res + s.substring(start);
				stop = -1;
			} else if (s.charAt(stop + 1) == 'S' || s.charAt(stop + 1) == 's') {
				int num = -1;
				if (stop + 2 < s.length()) {
					// Only one digit follows %S or %s, so at most ten arguments, 0 to 9; a larger
					// index in args throws.
					num = s.charAt(stop + 2) - '0';
				}
				if (num < 0 || num > 9) {
					++stop;
				} else {
					res = res +s.substring(start, stop)+ args[num];
					start = (stop += 3); // skip N
				}
			} else {
				++stop;
			}
		} while(stop >= 0);
		return res;
	}

	public static int clamp(int val, int a, int b) {
		return Math.min(Math.max(val, a),b);
	}

	public static void copyInts(int[] src, int[] dest) {
		System.arraycopy(src, 0, dest, 0, src.length);
	}

	public static void copyShorts(short[] src, short[] dest) {
		System.arraycopy(src, 0, dest, 0, src.length);
	}

	public static void drawArrowLine(int x1, int y1, int x2, int y2) {
		x1 -= TextureCache.offsetX;
		y1 -= TextureCache.offsetY;
		x2 -= TextureCache.offsetX;
		y2 -= TextureCache.offsetY;

		int angle = GameBase.angleOf(x2 - x1, y2 - y1);
		int width = 256;
		int x = GameBase.toOffset(GameBase.fixedSin(angle));
		int y = GameBase.toOffset(GameBase.fixedCos(angle));
		// The offset is rounded to the nearest whole pixel by adding half of 256 before dividing.
		x += width >> 1;
		y += width >> 1;
		x /= width;
		y /= width;
		// border left
		GameBase.setColor(0xB08031);
		GameBase.drawLine(x1-x, y1-y, x2-x, y2-y);
		// color
		GameBase.setColor(0x6D4D1D);
		GameBase.drawLine(x1, y1, x2, y2);
		// border right
		GameBase.setColor(0x3C2300);
		GameBase.drawLine(x1+x, y1+y, x2+x, y2+y);
	}

	public static void addFlags(int flag) {
		// Flags 0x400, 0x800 and 0x1000 exclude each other: setting any of them clears the others
		// first.
		if ((flag & 0x1C00) != 0) {
			flagBits &= ~0x1C00;
		}
		flagBits |= flag;
	}

	public static void removeFlags(int flag) {
		flagBits &= ~flag;
	}

	public static boolean hasFlags(int flag) {
		if ((flagBits & flag) != 0) {
			return true;
		}
		return false;
	}

	private static boolean isTapIn(int id, int x, int y) {
		for (int i = 0; i < 1; i++) {
			if (GameBase.isPointerIn(0, 2, 0, 0, x, y)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTouchedIn(int id, int x, int y, int width) {
		for (int i = 0; i < 1; ++i) {
			if (GameBase.isPointerIn(0, x, y, 0, width, 320)) {
				// Pointer state x inside the 60 by 60 square at x 180, y 0 is not counted as a hit.
				if (GameBase.isPointerIn(0, x, 180, 0, 60, 60)) {
					continue;
				}
				return true;
			}
		}
		return false;
	}

	public static boolean isSwipe(int dir) {
		final boolean up	= GameBase.isPointerIn(0, 1, 0, 0, 240, 320);
		final boolean hold	= GameBase.isPointerIn(0, 4, 0, 0, 240, 320);
		final boolean down	= GameBase.isPointerIn(0, 3, 0,  0, 240, 320);
		if (up && !down) {
			touchStartX = GameBase.pointerX();
			touchStartY = GameBase.pointerY();
		}
		// A swipe is measured from where the press began to where it ends; it needs at least 80
		// pixels along the chosen axis.
		if (!up && down) {
			int     curBonusX = GameBase.pointerX();
			int     curBonusY = GameBase.pointerY();
			switch (dir) {
				case 0: // right
					if (curBonusX - touchStartX >= 80)  {
						return true;
					} break;
				case 1: // left
					if (touchStartX - curBonusX >= 80)  {
						return true;
					} break;
				case 2: // bottom
					if (curBonusY - touchStartY >= 80) {
						return true;
					} break;
				case 3: // up
					if (touchStartY - curBonusY >= 80)  {
						return true;
					} break;
			}
		}
		// With no pointer active, the start point is cleared to -1.
		if (!up && !down && !hold) {
			touchStartX = -1;
			touchStartY = -1;
		}
		return false;
	}

	public static boolean isFinished() {
		return tutorialsOn;
	}

	private static void showConfirmPopup(int index, int x, int y, int state) {
		// At most one popup is shown until dismissDialog clears actionSent.
		if (actionSent) {
			return;
		}
		openScreenEx(2, index, x, y, state);
		pushPopup(2);
		actionSent = true;
	}

	private static void showMessagePopup(int index, int x) {
		if (actionSent) {
			return;
		}
		openScreenWith(45, index, x);
		if (dialogExtra == 926 || dialogExtra == 39) {
			Sprite.popups[3].setActive(false);
		}
		pushPopup(45);
		actionSent = true;
	}

	public static boolean showInfoPopup(int sizeY, int gapSize) {
		if (actionSent) {
			return false;
		}
		openScreenWith(65, sizeY, gapSize);
		pushPopup(65);
		actionSent = true;
		return true;
	}

	private static void showBannerPopup() {
		if (actionSent) {
			return;
		}
		openScreenWith(66, -1, -1);
		pushPopup(65);
		actionSent = true;
	}

	private static void showStyledBannerPopup(int colorIdx, int dst, int sizeX) {
		if (actionSent) {
			return;
		}
		openScreenWith(66, dst, sizeX);
		pushPopup(65);
		int sheetDst = 0;
		switch (colorIdx) {
			case 1: sheetDst = 27; break;
			case 2: sheetDst = 43; break;
			case 3: sheetDst = 35; break;
			case 4: sheetDst = 39; break;
		}
		actionSent = true;
		Sprite.popups[5].setStyle(sheetDst);
	}

	// execute command queue
	private static void runQueue() {
		if (actionSent || gameState == 4 || gameState == 14 && letterboxStep < 2) {
			return;
		}
		// Each queue entry is six shorts: a kind at the head and up to five arguments; a zero
		// kind means nothing is queued.
		if (actionQueue[queueHead] == 0) {
			return;
		}
		switch (actionQueue[queueHead]) {
			case 1:
				showConfirmPopup(
					actionQueue[queueHead+1],
					actionQueue[queueHead+2],
					actionQueue[queueHead+3],
					actionQueue[queueHead+4]);
				break;
			case 2:
				showMessagePopup(
					actionQueue[queueHead+1],
					actionQueue[queueHead+2]);
				break;
			case 3:
				showInfoPopup(
					actionQueue[queueHead+1],
					actionQueue[queueHead+2]);
				break;
			case 4:
				showBannerPopup();
				break;
			case 5:
				showStyledBannerPopup(
					actionQueue[queueHead+1],
					actionQueue[queueHead+2],
					actionQueue[queueHead+3]);
				break;
		}
		actionQueue[queueHead] = 0;
		// After running, the entry is cleared and the head moves six places, wrapping at the array
		// end.
		queueHead = (queueHead+6)%actionQueue.length;
	}

	private static void dismissDialog() {
		if (Sprite.popups[1] != null && Sprite.popups[1].params[5] == 0x37F) {
			playSound(38, 1);
		} else {
			playSound(37, 1);
		}
		clearKeyBits(1 << 16);
		trimButtons();
		actionSent = false;
	}

	private static void handlePopupAction(int c) {
		switch(c) {
			case 0x362: setState(15); break;
			case 0x810: break;
		}
	}

	static int echoInt(int c) {
		return c;
	}

	static int echoIntAlt(int c) {
		return c;
	}

	static int sumInts(int a, int b) {
		return a + b;
	}

	// slots contain target
	static boolean idsContainSprite(int[] ids, Sprite target) {
		for (int i = 0; i < ids.length; i++) {
			if (target == Sprite.registry[ids[i]]) {
				return true;
			}
		}
		return false;
	}

	// target is in array
	static boolean containsSprite(Sprite[] sprites, Sprite target) {
		for (int i = 0; i < sprites.length; i++) {
			if (target == sprites[i]) {
				return true;
			}
		}
		return false;
	}

	static boolean isMode7() {
		if (currentMode == 7) {
			return true;
		}
		return false;
	}

	private static boolean isMode4Zero() {
		if (currentMode == 4 && activeChapter == 0) {
			return true;
		}
		return false;
	}

	private static boolean isMode4One() {
		if (currentMode == 4 && activeChapter == 1) {
			return true;
		}
		return false;
	}

	private static boolean isMode4Two() {
		if (currentMode == 4 && activeChapter == 2) {
			return true;
		}
		return false;
	}

	private static boolean isScene36() {
		if (gameState == 36 && iconDialogOpen) {
			if (isMode7()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isMode4() {
		if (currentMode == 4) {
			return true;
		}
		return false;
	}

	static String describeEnergy() {
		return Controller.getEnergyPoints() + " / " + maxEnergy;
	}

	static String formatTime() {
		// Time left is the end stamp plus the interval minus now, in whole seconds, floored at 0.
		int seconds = (int)((energyRefillStart + intervalMs - GameBase.timeMillis()) / 1000L);
		if (seconds < 0) {
			seconds = 0;
		}
		StringBuffer buff = new StringBuffer();

		// Hours are dropped: 3725 seconds shows as 02:05.
		int minutes = seconds % 3600 / 60;
		   seconds = seconds % 60;
		if (minutes < 10) {
			buff.append('0');
		}
		buff.append(minutes);
		buff.append(':');
		if (seconds < 10) {
			buff.append('0');
		}
		buff.append(seconds);
		return buff.toString();

	}

	static boolean isEnergyFull() {
		if (Controller.getEnergyPoints() >= maxEnergy) {
			return true;
		}
		return false;
	}

	private static boolean canStartRun() {
		if (!isIapEnabled()) {
			return true;
		}
		if (Controller.getEnergyPoints() > 0) {
			return true;
		}
		return false;
	}

	private static void changeEnergy(int delta) {
		// Lowering the count while it is at its limit restarts the timer from now.
		if (isEnergyFull() && delta < 0) {
			energyRefillStart = GameBase.timeMillis();
		}
		// The count is kept within 0 to maxEnergy.
		Controller.setEnergyPoints(clamp(delta+ Controller.getEnergyPoints(), 0, maxEnergy));
	}

	static int energyRefillPrice() {
		return (maxEnergy - Controller.getEnergyPoints())*10;
	}

	private static void markSeen(int id_index) {
		unlockBits |= id_index;
	}

	public static boolean isUnseen(Sprite sprite) {
		// Only flags 16 to 1024 are checked, and only the lowest one the sprite has decides; a
		// sprite with none of them counts as unseen.
		for (int bmp_id = 1 << 4; bmp_id <= 1024; bmp_id <<= 1) {
			if (sprite.hasFlag(bmp_id)) {
				return (unlockBits & bmp_id) == 0;
			}
		}
		return true;
	}


	/**
	 * Maps a layout flag to the unlock bit it grants; any other flag has no effect.
	 */
	public static void applyLayoutFlag(int flag) {
		switch (flag) {
			case 600:
				markSeen(16);
				return;
			case 601:
				markSeen(64);
				return;
			case 602:
				markSeen(128);
				return;
			case 638:
				markSeen(32);
				return;
			case 772:
				markSeen(256);
				return;
			case 773:
				markSeen(512);
				return;
			case 780:
				markSeen(1024);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws wrapped text that holds one "%I" marker followed by two digits giving the icon id.
	 * Ids 0, 1 and 2 pick an icon, as in drawIconText; any other id draws no icon.
	 */
	public static void drawIconLines(ArrayPool font, String text, int x, int y, int wrapWidth, int wrapHeight, int flags) {
		short[] lines;
		int r;
		// wrapText returns the line count in slot 0, then five shorts per line: start offset
		// first, then length. For line 2 the start is lines[11] and the length is lines[12].
		r = (lines = font.wrapText(text, wrapWidth, wrapHeight))[0];
		int pos = 0;
		int iconPos = text.indexOf("%I");
		final int iconStart = iconPos + 2;
		final int iconEnd = iconPos + 4;

		// The marker is "%I" plus exactly two digits, so the id is the two characters after it; a
		// missing marker or non-digits make parseInt throw.
		final int iconId = Integer.parseInt(text.substring(iconStart,
				iconEnd));
		int iconW = 0;
		ArrayPool f2 = null;
		switch(iconId) {
		case 0:
			f2 = moduleSheets[2];
			iconW = 75;
			break;
		case 1:
			f2 = moduleSheets[2];
			iconW = 76;
			break;
		case 2:
			f2 = moduleSheets[2];
			iconW = 127;
			break;
		default:
			break;
		}

		int targetIconLine = 0;

		// If several lines hold the marker, the last one wins.
		for (int i = 0; i < r; i++) {
			String str = text.substring(lines[1 + i * 5],
					lines[1 + i * 5] + lines[1 + i * 5 + 1]);
			if (str.indexOf("%I") != -1) {
				targetIconLine = i;
			}
		}	

		// With no icon the two lines around the marker keep the plain line height.
		final int iconHeight = f2 == null ? 2 * font.getLineHeight() : f2.getFrameHeight(iconW);
		// Flag 0x02 centres the block vertically. For example, 3 lines with height 20 and spacing
		// 4 start at y - 36.
		if ((flags & 0x02) != 0) {
			pos = y - r * (font.getLineHeight() + font.getLineSpacing()) / 2;
		} else {
			pos = y;
		}

		for (int i = 0; i < r; i++) {
			String str = text.substring(lines[1 + i * 5],
					lines[1 + i * 5] + lines[1 + i * 5 + 1]);
			drawIconText(font, str, x, pos, flags);

			// The lines around the icon share its height
			if (i == targetIconLine || i == targetIconLine - 1) {
				pos += iconHeight / 2 + font.getLineSpacing();
			} else {
				pos += font.getLineHeight() + font.getLineSpacing();
			}
		}
	}

	/**
	 * Draws one line, putting an icon where "%Ixx" appears. Lines without a marker, or with an
	 * unknown id, are drawn as plain text.
	 */
	public static void drawIconText(ArrayPool font, String str, int x, int y, int flags) {
		int idx;
		if ((idx = str.indexOf("%I")) == -1) {
			font.drawString(GameBase.graphics, str, x, y, flags);
		} else {
			if(idx == -1) return;
			int id = Integer.parseInt(str.substring(idx + 2, idx + 4));

			int iconW = 0;
			// n is the icon scale in percent; 100 draws it unscaled.
			int n = 100;
			ArrayPool f2 = null;
			switch (id) {
			case 0:
				n = 60;
				f2 = moduleSheets[2];
				iconW = 75;
				break;
			case 1:
				n = 60;
				f2 = moduleSheets[2];
				iconW = 76;
				break;
			case 2:
				n = 100;
				f2 = moduleSheets[2];
				iconW = 127;
				break;
			default:
				break;
			}	

			int idx2;
			if ((idx2 = str.indexOf("%I")) == -1 || f2 == null) {
				font.drawString(GameBase.graphics, str, x, y, flags);
			} else {
				StringBuffer sb = new StringBuffer();
				final String part1 = str.substring(0, idx2);
				// Skipping idx2 + 4 drops the marker and its two digits from the output.
				final String part2 = str.substring(idx2 + 4);

				int carCost = font.charWidth(' ');
				int actualPadding = (f2.getFrameWidth(iconW) * n) / 100;
				// This is the number of spaces needed to cover the scaled icon, rounded up by one.
				// A 40 px icon at 60% is 24 px; with 5 px spaces, 24 / 5 + 1 = 5 spaces.
				int codeRespectIconW = (actualPadding / carCost) + 1;

				// Spaces leave room for the icon inside the text
				sb.append(part1);
				for (int i = 0; i < codeRespectIconW; i++) {
					sb.append(" ");
				}
				sb.append(part2);

				font.measure(part1);
				final int wp0 = ArrayPool.getMeasuredWidth();
				font.measure(part2);
				final int wp2 = ArrayPool.getMeasuredWidth();
				font.measure(sb.toString());
				int x2 = x;
				int y2 = y;

				// The icon x follows the text anchor. With 0x04 it starts after the left part,
				// with 0x08 it sits before the right part, and with 0x01 it is offset from the
				// centred padded string.
				if ((flags & 0x04) != 0) {
					x2 = x + wp0;
				}
				if ((flags & 0x08) != 0) {
					x2 = x - wp2;
				}
				if ((flags & 0x01) != 0) {
					font.measure(sb.toString());
					x2 = x + wp0 - ArrayPool.getMeasuredWidth() / 2;
				}

				// The padded string is drawn at the original anchor; only the icon uses x2.
				font.drawString(GameBase.graphics, sb.toString(), x, y, flags);
				if (font == sprites[55]||font == sprites[56]||font == sprites[57]||
						font == sprites[58]||font == sprites[59]) {
				} else if (font == sprites[60]) {
					y2 += 8;
				}

				// Scaled icons get a fixed 4 px nudge to the right; unscaled icons do not.
				if (n != 100) {
					f2.drawFrameScaled(GameBase.graphics, iconW, x2 + 4, y2, n);
				} else {
					f2.drawFrame(GameBase.graphics, iconW, x2, y2, 0);
				}
			}

		}
	}

	/**
	 * Formats the total of coinBalance, pointBalance and the bonus value when freeUpgradePending is set.
	 * Without IAP, the unlock cost is added once freeBoostPending is set.
	 */
	public static String getStatusText() {
		if (!isIapEnabled()) {
			final int unlockCost = (freeBoostPending ? Sprite.itemCosts[2] : 0);
			final int bonus = (freeUpgradePending ? upgradeTable[8][0] : 0);
			final int total = coinBalance + pointBalance + bonus + unlockCost;
			return GameBase.formatNumber(total, 0);
		}
		final int bonus = (freeUpgradePending ? upgradeTable[8][0] : 0);
		final int total = coinBalance + pointBalance + bonus;
		return GameBase.formatNumber(total, 0);
	}

	/**
	 * Hints the VM to collect garbage. The loop only repeats when sleep or gc throws, giving at
	 * most 14 tries; the first clean pass returns.
	 */
	private static void collectGarbage() {
		for (int k = 19; k >= 6; k--) {
			try {
				Thread.sleep(1);
				System.gc();
				Thread.sleep(1);
				return;
			} catch (Throwable t) {}
		}
	}

	// Writes the persistent state into the 933-byte header record
	private static void saveHeader() {
		// This constant is always stored at offset 0 of the record.
		GameBase.writeInt(headerRecord, 0, 0x03000100);

		int flags = 0;
		if (pendingExit) {
			flags |= 0x02;
		}
		if (menuOpen) {
			flags |= 0x04;
		}
		if (playerWon) {
			flags |= 0x08;
		}
		if (playerDead) {
			flags |= 0x10;
		}
		if (tutorialsOn) {
			flags |= 0x20;
		}
		if (hasFlags(128)) {
			flags |= 0x40;
		}
		// The flag bits here must match the bits decoded in loadHeader.
		GameBase.writeInt(headerRecord, 4, flags);

		GameBase.writeShort(headerRecord, 18, (short)difficulty);
		GameBase.writeByte(headerRecord, 8, (byte)Controller.stage);

		GameBase.writeByte(headerRecord, 9, (byte)Controller.getVolume());
		GameBase.writeByte(headerRecord, 10, (byte)Controller.getVibration());

		GameBase.writeByte(headerRecord, 95, (byte)Controller.controlScheme);
		GameBase.writeByte(headerRecord, 96, (byte)Controller.screenMode);

		GameBase.writeInt(headerRecord, 24, coinBalance);

		GameBase.writeByte(headerRecord, 161, (byte)TextureCache.skinIndex);
		GameBase.writeByte(headerRecord, 162, (byte)TextureCache.paletteIndex);
		GameBase.writeByte(headerRecord, 163, (byte)TextureCache.backgroundIndex);
		GameBase.writeByte(headerRecord, 831, (byte)TextureCache.themeIndex);

		GameBase.writeByte(headerRecord, 832, (byte)optionA);
		GameBase.writeByte(headerRecord, 833, (byte)musicVolume);

		// Two shorts are packed into each int
		for (int k = 0; k < 168; k +=2) {
			final int num = routeValues[k];
			final int num2 = routeValues[k + 1];
			GameBase.writeInt(headerRecord, 182 + (k << 1), num & 0xFFFF | num2 << 16);
		}

		// 150 shorts become 75 ints at bytes 518..817, so byte 818 is free for activeChapter.
		for (int k = 0; k < 150; k +=2) {
			final int num = nodeLinks[k];
			final int num2 = nodeLinks[k + 1];
			GameBase.writeInt(headerRecord, 518 + (k << 1), num & 0xFFFF | num2 << 16);
		}

		GameBase.writeByte(headerRecord, 818, (byte)activeChapter);

		GameBase.writeByte(headerRecord, 819, (byte)party0Page);
		GameBase.writeByte(headerRecord, 820, (byte)party1Page);
		GameBase.writeByte(headerRecord, 821, (byte)party2Page);

		GameBase.writeShort(headerRecord, 823, (short)party0NodeId);
		GameBase.writeShort(headerRecord, 825, (short)party1NodeId);
		GameBase.writeShort(headerRecord, 827, (short)party2NodeId);
		GameBase.writeByte(headerRecord, 86, (byte)(adFlag ? 1 : 0));
		GameBase.writeByte(headerRecord, 87, (byte)(effectsOn ? 1 : 0));
		GameBase.writeByte(headerRecord, 829, (byte)winCount);
		GameBase.writeByte(headerRecord, 830, (byte)bestWinCount);

		GameBase.writeInt(headerRecord, 52, Controller.getBalance());

		GameBase.writeInt(headerRecord, 56, pointBalance);

		GameBase.writeByte(headerRecord, 60, (byte)Controller.getEnergyPoints());
		// These longs take bytes 61..68 and 69..76.
		GameBase.writeLong(headerRecord, 61, energyRefillStart);
		GameBase.writeLong(headerRecord, 69, codeSeed);

		// Item slots start at byte 88; keep their length under 7 so they stay below the byte
		// written at 95.
		for (int k = 0; k < 6; k++) {
			GameBase.writeByte(headerRecord, k + 88, (byte)Controller.getUpgradeLevel(k + 1));
		}

		GameBase.writeShort(headerRecord, 97, (short)Controller.gamesPlayed);
		GameBase.writeShort(headerRecord, 99, (short)Controller.gamesWon);
		GameBase.writeShort(headerRecord, 101, (short)Controller.gamesLost);
		GameBase.writeShort(headerRecord, 105, (short)Controller.bestStreak);
		GameBase.writeShort(headerRecord, 103, (short)Controller.currentStreak);

		// Achievement flags start at 107 and stage stars at 112. These lengths must stay small
		// enough to fit the gaps before 112 and 157.
		for (int k = 0; k < achievementFlags.length; k++) {
			GameBase.writeByte(headerRecord, k + 107, achievementFlags[k]);
		}

		for (int k = 0; k < Overlay.stageStars.length; k++) {
			GameBase.writeByte(headerRecord, k + 112, (byte)Overlay.stageStars[k]);
		}

		GameBase.writeInt(headerRecord, 157, endlessBest);
		GameBase.writeByte(headerRecord, 834, (byte)endlessBestSlot);

		GameBase.writeByte(headerRecord, 836, (byte)codeArray[0]);
		GameBase.writeByte(headerRecord, 837, (byte)codeArray[1]);
		GameBase.writeByte(headerRecord, 838, (byte)codeArray[2]);

		for (int k = 0; k < 6; k++) {
			GameBase.writeByte(headerRecord, k + 164, (byte)(tutorialDone[k] ? 1 : 0));
		}
		for (int k = 0; k < 6; k++) {
			GameBase.writeByte(headerRecord, k + 170, (byte)(tutorialUnlocked[k] ? 1 : 0));
		}

		GameBase.writeByte(headerRecord, 176, (byte)attemptsUsed);

		GameBase.writeShort(headerRecord, 177, (short)finishedRuns);

		GameBase.writeByte(headerRecord, 181, (byte)0);
		GameBase.writeShort(headerRecord, 179, (short)unlockBits);

		for (int k = 0; k < bonusTable3.length; k++) {
			GameBase.writeByte(headerRecord, k + 920, bonusTable3[k]);
		}


		try {		
			// Any failure to save is ignored; the in-memory state stays as it is.
			GameBase.saveRecord("RMSHeader", headerRecord);
		} catch (Exception e) {
		}
	}

	/**
	 * Mode 0 restores all state from the "RMSHeader" record. A missing record, or one whose size
	 * is not 933 bytes, starts a fresh profile instead.
	 */
	private static void loadHeader(int mode) {
		headerRecord = GameBase.loadRecord("RMSHeader");

		if (mode == 0) {
			if ((headerRecord == null) || (headerRecord.length != 933)) {
				// The buffer must exist before resetGameProgress, which clears it byte by byte and then
				// saves it through saveHeader.
				headerRecord = new byte[933];
				sfxOn = true;

				menuOpen = false;
				pendingExit = true;
				resetGameProgress();
				return;
			}

			final int flags = GameBase.readInt(headerRecord, 4);
			pendingExit = (flags & 0x02) != 0;
			menuOpen = (flags & 0x04) != 0;
			playerWon = (flags & 0x08) != 0;
			playerDead = (flags & 0x10) != 0;
			tutorialsOn = (flags & 0x20) != 0;
			if ((flags & 0x40) != 0) {
				addFlags(128);
			}

			difficulty = GameBase.readShort(headerRecord, 18);
			Controller.stage = GameBase.readByte(headerRecord, 8);

			Controller.setVolume(GameBase.readByte(headerRecord, 9));
			Controller.setVibration(GameBase.readByte(headerRecord, 10));

			Controller.controlScheme = GameBase.readByte(headerRecord, 95);
			Controller.screenMode = GameBase.readByte(headerRecord, 96);
			coinBalance = GameBase.readInt(headerRecord, 24);

			for (int k = 0; k < 168; k +=2) {
				final int num = GameBase.readInt(	headerRecord, 182 + (k << 1)   );
				final int num3 = num & 0xFFFF;
				// The low 16 bits go to the even entry and the high 16 bits to the odd entry, the
				// reverse of the packing in saveHeader.
				final int num4 = num >> 16 & 0xFFFFF;
				routeValues[k] = (short)num3;
				routeValues[k + 1] = (short)num4;
			}
			for (int k = 0; k < 150; k +=2) {
				final int num = GameBase.readInt(	headerRecord, 518 + (k << 1)   );
				final int num3 = num & 0xFFFF;
				final int num4 = num >> 16 & 0xFFFFF;
				nodeLinks[k] = (short)num3;
				nodeLinks[k + 1] = (short)num4;
			}
			activeChapter = GameBase.readByte(headerRecord, 818);

			party0Page = GameBase.readByte(headerRecord, 819);
			party1Page = GameBase.readByte(headerRecord, 820);
			party2Page = GameBase.readByte(headerRecord, 821);

			party0NodeId = GameBase.readShort(headerRecord, 823);
			party1NodeId = GameBase.readShort(headerRecord, 825);
			party2NodeId = GameBase.readShort(headerRecord, 827);
			winCount = GameBase.readByte(headerRecord, 829);
			adFlag = GameBase.readByte(headerRecord, 86) != 0;
			effectsOn = GameBase.readByte(headerRecord, 87) != 0;
			bestWinCount = GameBase.readByte(headerRecord, 830);

			for (int k = 0; k < 6; k++) {
				Controller.setUpgradeLevel(k + 1, GameBase.readByte(headerRecord, k + 88));
			}

			pointBalance = GameBase.readInt(headerRecord, 56);

			Controller.setBalance(GameBase.readInt(headerRecord, 52));
			Controller.setEnergyPoints(GameBase.readByte(headerRecord, 60));
			energyRefillStart = GameBase.readLong(headerRecord, 61);
			codeSeed = GameBase.readLong(headerRecord, 69);

			Controller.gamesPlayed = GameBase.readShort(headerRecord, 97);
			Controller.gamesWon = GameBase.readShort(headerRecord, 99);
			Controller.gamesLost = GameBase.readShort(headerRecord, 101);
			Controller.bestStreak = GameBase.readShort(headerRecord, 105);
			Controller.currentStreak = GameBase.readShort(headerRecord, 103);

			for (int k = 0; k < achievementFlags.length; k++) {
				achievementFlags[k] = GameBase.readByte(headerRecord, k + 107);
			}

			for (int k = 0; k < Overlay.stageStars.length; k++) {
				Overlay.stageStars[k] = GameBase.readByte(headerRecord, k + 112);	
			}

			// The stored best time is merged with the one already in memory rather than replacing
			// it.
			endlessBest = GameBase.keepBest(endlessBest, GameBase.readInt(headerRecord, 157));
			endlessBestSlot = GameBase.readByte(headerRecord, 834);

			TextureCache.skinIndex = GameBase.readByte(headerRecord, 161);
			TextureCache.paletteIndex = GameBase.readByte(headerRecord, 162);
			TextureCache.backgroundIndex = GameBase.readByte(headerRecord, 163);
			TextureCache.themeIndex = GameBase.readByte(headerRecord, 831);

			optionA = GameBase.readByte(headerRecord, 832);
			musicVolume = GameBase.readByte(headerRecord, 833);

			codeArray[0] = GameBase.readByte(headerRecord, 836);
			codeArray[1] = GameBase.readByte(headerRecord, 837);
			codeArray[2] = GameBase.readByte(headerRecord, 838);

			for (int k = 0; k < 6; k++) {
				tutorialDone[k] = GameBase.readByte(headerRecord, k + 164) == 1;
			}
			for (int k = 0; k < 6; k++) {
				tutorialUnlocked[k] = GameBase.readByte(headerRecord, k + 170) == 1;
			}

			attemptsUsed = GameBase.readByte(headerRecord, 176);

			finishedRuns = GameBase.readShort(headerRecord, 177);

			unlockBits = GameBase.readShort(headerRecord, 179);

			for (int k = 0; k < bonusTable3.length; k++) {
				bonusTable3[k] = GameBase.readByte(headerRecord, k + 920);
			}

			backPending = GameBase.isBackPending();

		}

	}

	/**
	 * Resets progress to a new-game state, then writes the header so the record is 933 bytes
	 * again.
	 */
	private static void resetGameProgress() {
		loadingStep = 0;

		playerWon = false;
		playerDead = true;
		scriptStep = 0;

		tutorialsOn = true;

		// A tutorialUnlocked entry survives only where the matching tutorialDone flag is set.
		for (int k = 0; k < tutorialDone.length; k++) {
			if (!tutorialDone[k]) {
				tutorialUnlocked[k] = false;
			}
		}

		unlockBits = 0;

		for (int k = 0; k < missionStages.length; k++) {
			for (int j = 0; j < missionStages[k].length; j++) {
				missionStages[k][j] = 0;
			}
		}

		saveMissionStages();

		for (int k = 0; k < counterTable.length; k++) {
			counterTable[k] = 0;
		}

		activeChapter = 0;

		scrollOffset = 0;

		Controller.clearProgress();

		pendingAction = 0;

		for (int k = 0; k < collected.length; k++) {
			for (int j = 0; j < collected[0].length; j++) {
				collected[k][j] = false;
			}
		}
		adFlag = false;
		effectsOn = false;

		codeArray[0] = 0;
		codeArray[1] = 0;
		codeArray[2] = 0;
		for (int k = 0; k < hitGridPrev.length; k++) {
			for (int j = 0; j < hitGridPrev[0].length; j++) {
				hitGridPrev[k][j] = false;
			}
		}
		for (int k = 0; k < 36; k++) {
			Overlay.stageStars[k] = 0;
		}

		for (int k = 0; k < headerRecord.length; k++) {
			headerRecord[k] = 0;
		}

		// Byte 34 is the only header byte left non-zero after the wipe.
		headerRecord[34] = 1;

		attemptsUsed = 0;

		finishedRuns = 0;

		// Coins, purchases, statistics and achievements are reset only when IAP is disabled.
		if (!isIapEnabled()) {

			for (int k = 0; k < achievementFlags.length; k++) {
				achievementFlags[k] = 0;
			}
			achievementFlags[0] = 15;			
			achievementFlags[3] = 9;		
			coinBalance = 0;
			if (tutorialUnlocked[2] && !tutorialDone[3]) {
				tutorialUnlocked[2] = false;
				tutorialDone[2] = false;
				tutorialUnlocked[3] = false;
				bgmFlag = false;
				resetAchievements(false);
			}

			for (int k = 0; k < 6; k++) {
				tutorialUnlocked[k] = false;
				tutorialDone[k] = false;
			}

			Controller.gamesPlayed = 0;
			Controller.gamesWon = 0;
			Controller.bestStreak = 0;
			Controller.gamesLost = 0;
			Controller.currentStreak = 0;
			Controller.stage = 0;
			Controller.stageProgress = 0;
			bestWinCount = 0;
		}
		routeValues[0] = 0;
		activeChapter = 0;
		party0Page = 0;
		party1Page = 0;
		party2Page = 0;
		currentPage = 0;
		selectedNodeId = 95;
		party0NodeId = 0;
		party1NodeId = 0;
		party2NodeId = 0;
		selectedNodeId = 0;
		winCount = 0;

		// This clears every entry, including routeValues[0] set above.
		for (int k = 0; k < routeValues.length; k++) {
			routeValues[k] = 0;
		}

		if (tutorialUnlocked[2] && !tutorialDone[3]) {
			tutorialUnlocked[2] = false;
			tutorialDone[2] = false;
			tutorialUnlocked[3] = false;
			bgmFlag = false;
			resetAchievements(false);
		}

		saveHeader();
	}

	/**
	 * Loads module id on demand if the current screen needs it. Returns true while id + 1 is below
	 * 32, so a caller can step through ids 0..31 one per call.
	 */
	private static boolean ensureModule(int id) {
		if (moduleSheets[id] == null) {
			boolean shouldLoad;

			// Module 31 is always loaded on the loadScripts[1] menu at tab 4, row 0, column 0.
			if (loadScript != loadScripts[1] || id != 31 || currentMode != 4 || currentChapter != 0 || missionStage != 0) {
				if (loadScript == loadScripts[0] && isFirstLaunch() || loadScript == loadScripts[1]) {
					shouldLoad = isModuleEnabled(id);
				} else if (id == 29) {
					shouldLoad = false;
				} else {
					shouldLoad = true;
				}
			} else {
				shouldLoad = true;
			}
			if (shouldLoad) {
				if (id == 3 || id == 13 || id == 0 || id == 23 || id == 25
						|| id == 24 || id == 31) {
					moduleSheets[id] = buildWidgetFlagged(id, 0xFFFF, 1, true);
				} else {
					moduleSheets[id] = buildWidgetFlagged(id, 0, 0, false);
				}
			}
		}
		return id + 1 < 32;
	}

	// The bit mask holds the ids of the modules enabled by default
	private static boolean isModuleEnabled(int id) {
		if (loadScript == loadScripts[1] && isMode7() && id == 7) {
			return false;
		} else if (((1 << id) & 0x40021CC2) != 0) {
			return true;
		} else return false;
	}

	/**
	 * Frees every loaded module that is not enabled. Module 29 is always kept, and module 7 is
	 * kept in state 49 in mode 7.
	 */
	private static void releaseModules() {
		for (int n = 0; n < 32; n++) {
			if (moduleSheets[n] != null && !isModuleEnabled(n) && n != 29) {
				if (isMode7() && n == 7 && gameState == 49) {
				} 
				else
				{
					moduleSheets[n].release();
					moduleSheets[n] = null;
				}
			}
		}
	}

	private static void initCache() {
		blockCacheAlt = new byte[74][];
		// Entries of a new array are already null; the loop only repeats that for the first 35.
		for (int i = 0; i < 35; i++) {		
			blockCacheAlt[i] = null;
		}
	}

	private static void initArrays() {
		blockCache = new byte[74][];
		for (int i = 0; i < 74; i++) {		
			blockCache[i] = null;
		}		

		moduleSheets = new ArrayPool[37];

		slotStates = new int[74];
		slotFlags = new int[74];
		redrawAreas = new short[200];
		buttonStates = new int[120][8];

		groupSprites = new Sprite[5][];
		groupLastSlot = new byte[5];
		// The tables must be created before GameBase.initResources runs.
		initCache();

		GameBase.initResources();
	}

	/**
	 * Loads block id once and caches it. Returns true while more of the 74 blocks remain, so
	 * loading can advance one step at a time.
	 */
	private static boolean ensureBlockLoaded(int id) {
		if (blockCache[id] != null) {
			return id + 1 < 74;
		}
		blockCache[id] = GameBase.readEntry(id);
		return id + 1 < 74;
	}

	/**
	 * The block for screenId must already be in blockCache, because it is read without loading.
	 */
	private static void openMainScreen(int screenId) {
		Sprite.prepareMainScreen();

		setSlotState(screenId, 2);
		loadOpcodeBlocks(blockCache[screenId], 1);
		pushMainScreen(screenId);

		dirty = true;			
	}

	private static void openScreenWith(int screenId, int backTarget, int extra) {
		openScreenEx(screenId, backTarget, extra, -1, -1);
	}

	/**
	 * Opens a dialog screen. Any open action screen is closed first, so only one is active at a
	 * time. backTarget and extra are stored in the item params the screen acts on.
	 */
	private static void openScreenEx(int screenId, int backTarget, int extra, int selectedSlot, int actionId) {
		if (actionSent) {
			dismissDialog();
		}
		if (!actionSent) {
			actionSent = true;
		}
		dialogScreenId = screenId;
		dialogExtra = extra;

		Sprite.prepareDialogScreen();
		loadOpcodeBlocks(blockCache[screenId], 5);
		dirty = true;

		int back = backTarget;
		int extId = extra;
		int scr = screenId;
		dialogScreenId = screenId;

		// Unlock prompts get their price filled into the text
		if (extId == 735) {
			String t;
			// Without IAP, string 910 is used as the template instead of 735.
			if (!isIapEnabled()) {
				t = formatWith(stringFromId(910), GameBase.formatNumber(Sprite.itemCosts[2], 0));
			} else {
				t = formatWith(stringFromId(extId), GameBase.formatNumber(Sprite.itemCosts[2], 0));
			}
			Sprite.setText(2049, t);
			extId = 2049;
		} else if (extId == 736) {
			Sprite.setText(	2050, formatWith(	stringFromId(extId),	GameBase.formatNumber(upgradeTable[8][0],	0)));

			extId =	2050;
		}

		if (scr == 65) {
			if (extId == 2050) {
				Sprite.popups[5].setVisible(true);
				Sprite.popups[6].setVisible(false);
				Sprite.popups[7].setVisible(false);
			} else {
				Sprite.popups[5].setVisible(false);
				Sprite.popups[6].setVisible(true);
				Sprite.popups[7].setEnabled(true);
			}
		}

		if (scr == 45) {
			if (extId == 574 || extId == 926 || extId == 39) {
				Sprite.popups[5].setVisible(true);
				final Sprite sprite = Sprite.popups[2];
				// Shifts item 2 up for these three prompts while item 5 is shown.
				sprite.posY -= 8960;
			}
			else {
				Sprite.popups[5].setVisible(false);
			}
		}

		// Which item takes back, extId, selectedSlot or actionId depends on the screen. Screen 66
		// sets them only when back is not -1.
		for (int i = 0; i < Sprite.popupCount; i++) {
			Sprite s;

			if ((s = Sprite.popups[i]) != null) {
				if (scr == 45) {
					if (s == Sprite.popups[1]) {
						s.params[5] = (short)back;
					}
					else if (s == Sprite.popups[2]) {
						s.params[5] = (short)extId;
					}
				}

				else if (scr == 65) {
					if (s == Sprite.popups[1]) {
						s.params[5] = (short)back;
					}
					else if (s == Sprite.popups[4]) {
						s.params[5] = (short)extId;
					}
				}
				else if (scr != 2) {

					if (scr == 66) {
						if (s == Sprite.popups[1] && back != -1) {
							s.params[5] = (short)back;
						}
						else if (s == Sprite.popups[4] && back != -1) {
							s.params[5] = (short)extId;
						}
					}
				} else {
					if (s == Sprite.popups[3]) {
						s.params[5] = (short)back;
					}
					else if (s == Sprite.popups[4]) {
						s.params[5] = (short)extId;
					}
					else if (s == Sprite.popups[5]) {
						s.params[5] = (short)selectedSlot;
					}
					else if (s == Sprite.popups[6]) {
						s.params[5] = (short)actionId;
					}
				}
			}
		}
		countU = 0;
	}

	/**
	 * type 1, 2 and 3 pick the menu, popup and top layers; any other value picks the base layer. A
	 * value of -1 leaves that slot's param unchanged.
	 */
	private static void setIconSlots(int type, int a, int b) {
		Sprite s1;
		Sprite[] objects = Sprite.iconSprites;
		if (type == 1) {
			objects = Sprite.menuSprites;
		}
		else if (type == 2) {
			objects = Sprite.popups;
		} else if(type == 3){
			objects = Sprite.overlays;
		}
		if (a != -1 && objects != null && objects[3] != null) {
			s1 = objects[3];
			s1.params[5] = (short)a;
		}

		Sprite s2;
		if (b != -1 && objects != null && objects[4] != null) {
			s2 = objects[4];
			s2.params[5] = (short)b;
		}
	}

	private static void openScreenAndSlots(int screenId, int a, int b) {
		Sprite.prepareIconScreen();
		loadOpcodeBlocks(blockCache[screenId], 3);
		dirty = true;
		setIconSlots(0, a, b);
	}

	private static void openLoadingScreen(int screenId) {		
		Sprite.prepareLoadingScreen();
		loadOpcodeBlocks(blockCache[screenId], 4);
		dirty = true;
	}

	private static void openOptionsScreen(int screenId) {
		Sprite.prepareOptionsScreen();
		loadOpcodeBlocks(blockCache[screenId], 6);
		dirty = true;
	}


    private static void dimScreen() {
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
        var clip = ArrayPool.obtainRect();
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

    private static void drawScreenSprites() {
        for (int i = 0; i < Sprite.screenCount; ++i) {
            Sprite gameRole = Sprite.screenSprites[i];
            if (gameRole == null)
                continue;

            // In states 34 and 35 sprites are updated here as well as drawn; in other states this
            // loop only draws.
            if (gameState == 35 || gameState == 34) {
                gameRole.update();
                // Sprites in state 4 with posX strictly between 100 and 400 are updated but not
                // drawn while countUpDone is false.
                if (!countUpDone && gameRole.getStatus() == 4 && gameRole.posX > 100 && gameRole.posX < 400) {
                } else
                    gameRole.draw();
            } else {
                if (gameState == 36) {
                    // In state 36, sprites 39 and 73 are skipped completely once attribute 18
                    // equals 1.
                    if ((gameRole == Sprite.screenSprites[39] || gameRole == Sprite.screenSprites[73]) && gameRole.state[18] == 1)
                        continue;

                    if (gameRole == Sprite.screenSprites[189]) {
                        if (actionSent) {
                            // While actionSent is set, sprite 189 is hidden until accumulated
                            // ticks would reach clockMax; that frame draws it, clears actionSent
                            // and resets the count, and the continue keeps it from being drawn a
                            // second time.
                            if (clockTicks + clockStep < clockMax) {
                                clockTicks += clockStep;
                                continue;
                            } else {
                                gameRole.draw();
                                actionSent = false;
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
                gameRole.draw();
            }
        }
    }

    private static void drawFlaggedScreenSprites() {
        for (int i = 0; i < Sprite.screenCount; ++i) {
            Sprite gameRole = Sprite.screenSprites[i];
            if (gameRole != null && gameRole.hasFlag(64))
                gameRole.draw();
        }
    }

    private static void drawIconSprites() {
        // Each icon, menu and panel pass starts by filling the whole screen with the same fill color
        // before drawing its sprites.
        dimScreen();

        for (int i = 0; i < Sprite.iconCount; ++i) {
            Sprite gameRole = Sprite.iconSprites[i];
            if (gameRole != null)
                gameRole.draw();
        }
    }

    private static void drawMenuSprites() {
        dimScreen();

        for (int i = 0; i < Sprite.menuCount; ++i) {
            Sprite gameRole = Sprite.menuSprites[i];
            if (gameRole != null)
                gameRole.draw();
        }
    }

    private static void drawPanelSprites() {
        dimScreen();

        for (int i = 0; i < Sprite.itemCount; ++i)
            if (Sprite.itemSprites[i] != null)
                Sprite.itemSprites[i].draw();
    }

    private static boolean handleEnergyPopup(int tickCount) {
        if (!energyPopupOpen)
            return false;

        int gtype = findButtonValue(3);
        // Released key 65536 or button type 2 or 10 reopens via openEnergyPopup(); if hideHud is set
        // it instead closes the energy popup and returns right after drawing.
        if (wasReleased(65536) || gtype == 2 || gtype == 10) {
            playSound(37, 1);
            if (hideHud) {
                energyPopupOpen = false;
                pushMainScreen(tickCount);
                return true;
            }

            openEnergyPopup();
        }

        int gold;
        if (isJustPressed(16416)) {
            gold = energyRefillPrice();
            // Gold is taken from both the current gold and Controller.balanceTotal, and the energy
            // is refilled to maxEnergy before the header is saved.
            if (Controller.canAfford(gold)) {
                energyPopupOpen = false;
                Controller.addMoney(-gold);
                Controller.balanceTotal -= gold;
                Controller.setEnergyPoints(maxEnergy);
                saveHeader();
                saveHeader();
                pushMainScreen(tickCount);
                return true;
            }

            playSound(37, 1);
            cashMode = false;
            // If there is not enough gold, a message popup is shown when in-app purchase is off; when
            // it is on, the energy popup closes and state 24 is entered.
            if (!isIapEnabled()) {
                showMessagePopup(520, 993);
            } else {
                energyPopupOpen = false;
                if (gameState == 36) {
                    if (runSetupOpen)
                        snapshotFunds(false);
                    reopenRunSetup = runSetupOpen;
                    addFlags(131072);
                }

                setState(24);
            }
        } else if (gtype == 13) {
            playSound(38, 1);
            energyPopupOpen = false;
            cashMode = false;
            if (gameState == 36) {
                if (runSetupOpen)
                    snapshotFunds(false);
                reopenRunSetup = runSetupOpen;
                addFlags(131072);
            }

            if (isIapEnabled())
                setState(24);
        } else if (gtype == 14) {
            playSound(37, 1);
            openEnergyPopup();
        }

        // With hideHud set, openEnergyPopup() runs by itself once energy is full and itemSprites[3]
        // has finished; this requires at least four item sprites.
        if (hideHud && energyPopupOpen && isEnergyFull() && Sprite.itemSprites[3].isAnimationDone())
            openEnergyPopup();
        return false;
    }

    private static void markReachable(ArrayPool pool, int group, int[] flags) {
        // Out-of-range groups are ignored; part modules are not range-checked against flags.
        if (group < 0 || group >= pool.getAnimationCount())
            return;

        for (int i = 0; i < pool.getFrameCount(group); ++i) {
            int idx = pool.getAnimationFrame(group, i);
            for (int j = 0; j < pool.getPartCount(idx); ++j) {
                int octx = pool.getPartModule(idx, j);
                // Only modules whose flag is negative are set to 1, so flags already 0 or above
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
        if (blockCache == null)
            return;

        if (blockCache[index] != null)
            blockCache[index] = null;
    }

    public static void enableOverlay() {
        overlayMode = 1;
    }

    public static void disableOverlay() {
        overlayMode = 0;
    }

    static void clipToScreen() {
        setClip(0, 0, getScreenWidth(), getScreenHeight());
    }


   /**
    * Draws one frame, back to front: buttons, player, stage layers, HUD and mode banner, dimming
    * and letterbox, revealed text, overlays, dialog, then the end fade. Later draws cover earlier
    * ones, so keep this order.
    */
   private static void renderFrame() {
      resetClip();
      Sprite.beginFrame();
      if (buttons != null && flagB) {
         for (int index = 0; index < buttons.length; index++) {
            // A button is skipped only when props[0] is 2 and props[6] is not 1.
            if (buttons[index] != null && (buttons[index].params[0] != 2 || buttons[index].params[6] == 1)) {
               // Button 4 with a ring is left out here because the ring block below paints it
               // after its ring.
               if (index != 4 || buttons[index].params[6] != 1) {
                  buttons[index].draw();
               }

               if (index == 4 && buttons[index].params[6] == 1) {
                  // progress ring drawn behind the button
                  short progress = buttons[index].params[10];
                  GameBase.setColor(3751239);
                  // The ring is a dark full disc, then a white arc of 360 - progress degrees, then
                  // a smaller dark disc on top. This leaves a 4 px band. For progress 90 the band
                  // is white over 270 degrees.
                  GameBase.fillArc(buttons[index].x - 20, buttons[index].y - 20, 40, 40, 360);
                  GameBase.setColor(16777215);
                  GameBase.fillArc(buttons[index].x - 20, buttons[index].y - 20, 40, 40, 360 - progress);
                  GameBase.setColor(3751239);
                  GameBase.fillArc(buttons[index].x - 16, buttons[index].y - 16, 32, 32, 360);
                  buttons[index].draw();
               }
            }
         }
      }

      if (gameHeld) {
         dimScreen();
      }

      // The player is drawn when flashTicks is zero or below, or when bit 2 is set.
      if (flashTicks <= 0 || (flashTicks & 2) == 2) {
         Controller.instance.paint();
      }

      Controller.drawEntities();
      Controller.drawEffects();
      Controller.drawForeground();
      if (flagA) {
         if (dirty3) {
            activeMenu2.draw();
            activeMenu2.update(frameDelta);
         }

         hud: {
            if (flagB) {
               // The bar appears only once delay reaches 16300, and never in modes 1 or 5 or with
               // no mission.
               if ((currentMode != 4 || missionStage != 2) && delay >= 16300 && !isMissionOff() && currentMode != 1 && currentMode != 5) {
                  sprites[15].drawFrame(GameBase.graphics, 0, 0, 37, 310, 0);
                  // The clip ends 2 px past progressMarker.x, so the fill frame is cut at the
                  // marker.
                  GameBase.setClip(37, 310, progressMarker.x + 2 - 37, 10);
                  sprites[15].drawFrame(GameBase.graphics, 4, 0, 37, 310, 0);
                  resetClip();
                  progressMarker.draw();
               }

               int filled = Controller.instance.getCharges();
               int capacity = Controller.instance.getMaxCharges();
               moduleSheets[12].drawPart(GameBase.graphics, 3, 28, 30, 0);

               // Slots sit 24 px apart starting at x 28. Slot 2 is at 76.
               for (int slot = 0; slot < capacity; slot++) {
                  moduleSheets[12].drawPart(GameBase.graphics, 1, 28 + slot * 24, 30, 0);
               }

               if (refillTimer > 0) {
                  int current = Controller.instance.getCharges();
                  // The gauge is drawn only when a slot is left to fill and the player state is
                  // not 9.
                  if (Controller.instance.state != 9 && current >= 0 && Controller.instance.getCharges() < Controller.instance.getMaxCharges()) {
                     int slotX = 28 + current * 24;
                     moduleSheets[12].drawPart(GameBase.graphics, 13, slotX, 30, 0);
                     moduleSheets[12].drawPart(GameBase.graphics, 14, slotX, 30, 0);
                     moduleSheets[12].getPartBounds(Sprite.bounds, 0, 0, 0);
                     // The clip width scales the gauge fill by refillTimer out of 18000. With a
                     // part 20 px wide and refillTimer 9000, 20 * 9000 / 18000 = 10 px is shown.
                     GameBase.setClip(slotX + Sprite.bounds[0], 30 + Sprite.bounds[1], (Sprite.bounds[2] - Sprite.bounds[0]) * refillTimer / 18000, Sprite.bounds[3] - Sprite.bounds[1]);
                     moduleSheets[12].drawPart(GameBase.graphics, 0, slotX, 30, 0);
                     resetClip();
                  }
               }

               int readyCount;
               boolean charging;
               // The assignment inside the condition also sets readyCount for the else path.
               if ((readyCount = Controller.instance.getCharges()) > 0 && isMissionMode(5)) {
                  int chargeX = 28 + readyCount * 24;
                  // The charging slot is the last ready one, readyCount - 1. For readyCount 3 that
                  // is 28 + 3 * 24 - 24 = 76.
                  chargeX -= 24;
                  moduleSheets[12].drawPart(GameBase.graphics, 13, chargeX, 30, 0);
                  moduleSheets[12].drawPart(GameBase.graphics, 14, chargeX, 30, 0);
                  moduleSheets[12].getPartBounds(Sprite.bounds, 0, 0, 0);
                  // The fill shrinks as elapsedTime nears chargeDuration. chargeDuration must be
                  // nonzero here. With chargeDuration 1000 and elapsedTime 250, three quarters of
                  // the width is drawn.
                  GameBase.setClip(chargeX + Sprite.bounds[0], 30 + Sprite.bounds[1], (Sprite.bounds[2] - Sprite.bounds[0]) * (chargeDuration - elapsedTime) / chargeDuration, Sprite.bounds[3] - Sprite.bounds[1]);
                  moduleSheets[12].drawPart(GameBase.graphics, 0, chargeX, 30, 0);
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
                  moduleSheets[12].drawPart(GameBase.graphics, 0, 28 + slot * 24, 30, 0);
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
                     moduleSheets[12].drawPart(GameBase.graphics, 16, 216, 295, 0);
                  } else if (Equipment.selected.isThrown()) {
                     moduleSheets[12].drawPart(GameBase.graphics, 17, 216, 295, 0);
                  } else {
                     moduleSheets[12].drawPart(GameBase.graphics, 12, 216, 295, 0);
                  }

                  int ammo;
                  if (!Equipment.selected.isRanged() && !Equipment.selected.isThrown()) {
                     ammo = Equipment.selected.data[7];
                  } else {
                     ammo = Equipment.selected.data[12];
                  }

                  // Ammo pips run leftward in 18 px steps from x 216.
                  for (int slot = 0; slot < ammo; slot++) {
                     moduleSheets[12].drawPart(GameBase.graphics, 11, 216 + slot * -18, 295, 0);
                  }
               }

               if (Controller.instance != null && !Settings.minimalHud) {
                  // The five sprites are made once and reused every frame.
                  if (levelBadgeParts == null) {
                     levelBadgeParts = new Entity[5];

                     for (int index = 0; index < levelBadgeParts.length; index++) {
                        levelBadgeParts[index] = new Entity(sprites[17], 85, 90);
                     }
                  }

                  // level badge followed by its digits, with a fill gauge on the badge
                  if (Controller.instance.data[58] > 0) {
                     int playerLevel = Controller.instance.getLevel();
                     int badgeFrame = 22;
                     // The badge frame depends on the level: 21 for levels 1 to 20, 23 for level
                     // 21, 22 otherwise. Only frame 21 gets the fill gauge.
                     if (playerLevel >= 1 && playerLevel <= 20) {
                        badgeFrame = 21;
                     } else if (playerLevel >= 21 && playerLevel <= 21) {
                        badgeFrame = 23;
                     }

                     sprites[17].getFrameBounds(Sprite.bounds, 21, 0, 0, 0, 0);
                     String digits = GameBase.formatNumber(playerLevel, 0);
                     int used = 0;
                     // Slot 0 always holds the badge. Digit slots follow at 20 px steps from the x
                     // of button 12.
                     levelBadgeParts[used].setAnimation(badgeFrame, -1);
                     levelBadgeParts[used++].setPosition(buttons[10].params[2], buttons[10].params[3]);
                     int digitX = buttons[12].params[2];

                     for (int index = 0; index < digits.length(); index++) {
                        // Subtracting 48 turns each digit character '0'..'9' into 0..9, which
                        // selects animations 11..20.
                        levelBadgeParts[used].setAnimation(11 + digits.charAt(index) - 48, -1);
                        levelBadgeParts[used++].setPosition(digitX, buttons[12].params[3]);
                        digitX += 20;
                     }

                     for (int index = 0; index < used; index++) {
                        levelBadgeParts[index].draw();
                        if (index == 0 && badgeFrame == 21) {
                           // The overlay borrows the slot just past the last drawn one. With the
                           // badge plus three digits, used is 4 and the overlay takes index 4, the
                           // last of the 5 slots.
                           levelBadgeParts[used].setAnimation(22, -1);
                           levelBadgeParts[used].setPosition(levelBadgeParts[index].x, levelBadgeParts[index].y);
                           int barHeight = Sprite.bounds[3] - Sprite.bounds[1];
                           // The divisor falls by 10 per level but never drops below 64. Level 3
                           // gives 130. Level 10 gives 60, which is raised to 64.
                           int divisor = Math.max(160 - Controller.instance.getLevel() * 10, 64);
                           // The gauge height grows with level times data[58], divided by 21 and
                           // by the divisor. With barHeight 40, level 3 and data[58] 91: 40 * 3 *
                           // 91 = 10920, then / 21 = 520, then / 130 = 4 px.
                           int fill = barHeight * Controller.instance.getLevel() * Controller.instance.data[58] / 21 / divisor;
                           // The clip keeps only the bottom fill pixels of the badge, so the
                           // overlay rises from the bottom as fill grows.
                           GameBase.setClip(levelBadgeParts[index].x + Sprite.bounds[0], levelBadgeParts[index].y + Sprite.bounds[1] + (barHeight - fill), Sprite.bounds[2] - Sprite.bounds[0], fill);
                           levelBadgeParts[used].draw();
                           levelBadgeParts[used].update(frameDelta);
                           resetClip();
                        }

                        levelBadgeParts[index].update(frameDelta);
                     }
                  }
               }

               // mode banner
               if (!isMissionOff() && firstSection.id != 155) {
                  sprites[60].setPalette(0);
                  int messageId;
                  int value;
                  switch (currentMode) {
                     case 0:
                        messageId = 463;
                        value = killCount;
                        break;
                     case 1:
                        messageId = 465;
                        value = Controller.getRemaining();
                        // These modes pin phaseCount at 7000 so the banner never waits on its
                        // phase count.
                        phaseCount = 7000;
                        break;
                     case 2:
                        messageId = 464;
                        value = distanceCovered;
                        break;
                     case 4:
                        messageId = 483;
                        value = 1;
                        phaseCount = 7000;
                        break;
                     case 5:
                        messageId = 418;
                        value = Controller.getRemaining();
                        phaseCount = 7000;
                        break;
                     case 6:
                        messageId = 464;
                        value = hitsMade;
                        break;
                     default:
                        phaseCount = 7000;
                        // Modes without a banner mark the phase as done and leave the whole hud
                        // block.
                        break hud;
                  }

                  // A null missionBanner marks the first banner frame. The three sprites are built
                  // once, and gameHeld is switched on with flag 256.
                  if (missionBanner == null) {
                     playSound(78, 1);
                     addFlags(256);
                     gameHeld = true;
                     missionBanner = new Entity(moduleSheets[7], 170, 0);
                     missionBanner.setAnimation(0, 1);
                     missionIcon = new Entity(moduleSheets[7], 170, 0);
                     missionEndIcon = new Entity(moduleSheets[7], 120, 0);
                     missionEndIcon.setAnimation(12, 1);
                  }

                  // Flag 512 is consumed here, so this setup runs once per request. gameHeld is
                  // then taken from flag 256.
                  if (hasFlags(512)) {
                     removeFlags(512);
                     gameHeld = hasFlags(256);
                     int itemFrame;
                     // -1 means the cell has no entry; the default frame 9 is used instead.
                     if ((itemFrame = missionValue(currentChapter, currentMode, 9)) == -1) {
                        itemFrame = 9;
                     }

                     int sheetFrame = 0;
                     ArrayPool sheet = null;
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
                        sheet = moduleSheets[7];
                        sheetFrame = 38;
                        palette = 0;
                     } else {
                        missionIcon.setAnimation(itemFrame, -1);
                     }

                     if (sheet != null) {
                        missionIcon.setSheet(sheet);
                        missionIcon.setAnimation(sheetFrame, -1);
                        missionIcon.getSheet().setPalette(palette);
                     }

                     missionBanner.setPosition(170, 0);
                     if ((missionEndFrame = missionValue(currentChapter, currentMode, 10)) == -1) {
                        missionEndFrame = 9;
                     }

                     int mode = currentMode;
                     int titleId;
                     // The bounds check keeps out-of-range modes from indexing missionTitleIds. Those get
                     // -1.
                     if (mode >= 0 && mode < missionTitleIds[currentChapter].length) {
                        if (mode == 4) {
                           // In mode 4 the title code is offset by the missionStages byte for the same
                           // chapter.
                           titleId = missionTitleIds[currentChapter][mode] + missionStages[currentChapter][mode];
                        } else {
                           titleId = missionTitleIds[currentChapter][mode];
                        }
                     } else {
                        titleId = -1;
                     }

                     // In mode 4 each party's page of 1 or 2 replaces the title with a
                     // fixed message. Other page values keep the grid title.
                     if (activeChapter == 0 && isMode4()) {
                        if (party0Page == 1) {
                           titleId = 446;
                        }

                        if (party0Page == 2) {
                           titleId = 447;
                        }
                     }

                     if (activeChapter == 1 && isMode4()) {
                        if (party1Page == 1) {
                           titleId = 452;
                        }

                        if (party1Page == 2) {
                           titleId = 453;
                        }
                     }

                     if (activeChapter == 2 && isMode4()) {
                        if (party2Page == 1) {
                           titleId = 458;
                        }

                        if (party2Page == 2) {
                           titleId = 459;
                        }
                     }

                     // Ids are stored as shorts in widget props, so they must fit 16 bits.
                     Sprite.screenSprites[2].params[5] = (short)titleId;
                     Sprite.screenSprites[1].params[5] = (short)messageId;
                     if (currentMode == 2) {
                        Sprite.screenSprites[3].params[6] = 0;
                        Sprite.screenSprites[5].params[6] = 0;
                        Sprite.screenSprites[10].params[7] = 0;
                        Sprite.screenSprites[11].params[6] = 0;
                        Sprite.screenSprites[12].params[6] = 0;
                        Sprite.screenSprites[14].params[6] = 0;
                        Sprite.screenSprites[16].params[6] = 0;
                        Sprite.screenSprites[17].params[6] = 0;
                        Sprite.screenSprites[18].params[6] = 0;
                        Sprite.screenSprites[13].params[6] = 0;
                     } else if (currentMode == 0) {
                        Sprite.screenSprites[4].params[6] = 0;
                        Sprite.screenSprites[5].params[6] = 0;
                        Sprite.screenSprites[10].params[7] = 0;
                        Sprite.screenSprites[11].params[6] = 0;
                        Sprite.screenSprites[12].params[6] = 0;
                        Sprite.screenSprites[14].params[6] = 0;
                        int iconFrame;
                        if ((iconFrame = missionValue(currentChapter, currentMode, 11)) == -1) {
                           iconFrame = 1;
                        }

                        // Codes 1, 44 and 47 switch widget 3 to another sheet and palette. Codes 1
                        // and 44 also move it down 50 px. Any other code is used as the frame as
                        // is.
                        if (iconFrame == 1) {
                           Sprite.screenSprites[3].setStyle(26);
                           iconFrame = 2;
                           Sprite.screenSprites[3].getSheet().setPalette(1);
                           Sprite.screenSprites[3].params[3] += 50;
                        } else if (iconFrame == 44) {
                           Sprite.screenSprites[3].setStyle(25);
                           iconFrame = 76;
                           Sprite.screenSprites[3].getSheet().setPalette(3);
                           Sprite.screenSprites[3].params[3] += 50;
                        } else if (iconFrame == 47) {
                           Sprite.screenSprites[3].setStyle(25);
                           Sprite.screenSprites[3].getSheet().setPalette(3);
                           iconFrame = 0;
                        }

                        Sprite.screenSprites[3].params[5] = (short)iconFrame;
                        Sprite.screenSprites[16].params[6] = 0;
                        Sprite.screenSprites[17].params[6] = 0;
                        Sprite.screenSprites[18].params[6] = 0;
                        Sprite.screenSprites[13].params[6] = 0;
                     } else if (currentMode == 1) {
                        Sprite.screenSprites[4].params[6] = 0;
                        Sprite.screenSprites[3].params[6] = 0;
                        Sprite.screenSprites[6].params[7] = 0;
                        Sprite.screenSprites[7].params[6] = 0;
                        Sprite.screenSprites[9].params[6] = 0;
                        Sprite.screenSprites[8].params[7] = 0;
                        Sprite.screenSprites[11].params[6] = 0;
                        Sprite.screenSprites[12].params[6] = 0;
                        Sprite.screenSprites[14].params[6] = 0;
                        Sprite.screenSprites[16].params[6] = 0;
                        Sprite.screenSprites[17].params[6] = 0;
                        Sprite.screenSprites[18].params[6] = 0;
                        Sprite.screenSprites[13].params[6] = 0;
                     } else if (currentMode == 5) {
                        Sprite.screenSprites[4].params[6] = 0;
                        Sprite.screenSprites[3].params[6] = 0;
                        Sprite.screenSprites[6].params[7] = 0;
                        Sprite.screenSprites[7].params[6] = 0;
                        Sprite.screenSprites[9].params[6] = 0;
                        Sprite.screenSprites[8].params[7] = 0;
                        Sprite.screenSprites[10].params[7] = 0;
                        Sprite.screenSprites[11].params[6] = 0;
                        Sprite.screenSprites[12].params[6] = 0;
                        Sprite.screenSprites[14].params[6] = 0;
                        Sprite.screenSprites[16].params[6] = 0;
                        Sprite.screenSprites[17].params[6] = 0;
                        Sprite.screenSprites[18].params[6] = 0;
                        Sprite.screenSprites[13].params[6] = 0;
                     } else if (currentMode == 6) {
                        Sprite.screenSprites[15].setStyle(34);
                        Sprite.screenSprites[15].params[5] = 0;
                        Sprite.screenSprites[4].params[6] = 0;
                        Sprite.screenSprites[3].params[6] = 0;
                        Sprite.screenSprites[6].params[7] = 1;
                        Sprite.screenSprites[8].params[7] = 1;
                        Sprite.screenSprites[7].params[6] = 1;
                        Sprite.screenSprites[9].params[6] = 1;
                        Sprite.screenSprites[10].params[7] = 0;
                        Sprite.screenSprites[11].params[6] = 0;
                        Sprite.screenSprites[12].params[6] = 0;
                        Sprite.screenSprites[14].params[6] = 0;
                        Sprite.screenSprites[5].params[6] = 0;
                        Sprite.screenSprites[15].params[6] = 1;
                        Sprite.screenSprites[16].params[6] = 0;
                        Sprite.screenSprites[17].params[6] = 0;
                        Sprite.screenSprites[18].params[6] = 0;
                        Sprite.screenSprites[13].params[6] = 0;
                     } else if (currentMode == 4) {
                        // Here the variant comes from the missionStages row of activeChapter, while the
                        // title above uses currentChapter.
                        byte variant = missionStages[activeChapter][4];
                        if (variant == 2) {
                           Sprite.screenSprites[12].params[6] = 1;
                           int sheetIndex = 19;
                           int frameIndex = 79;
                           Sprite.screenSprites[14].params[6] = 1;
                           Sprite.screenSprites[14].setStyle(0);
                           // The widget takes the stage clock as a short, so large clock values
                           // wrap.
                           Sprite.screenSprites[14].params[7] = (short)Controller.clock;
                           Sprite.screenSprites[18].params[6] = 0;
                           if (activeChapter == 1) {
                              sheetIndex = 36;
                              frameIndex = 18;
                              Sprite.screenSprites[16].params[6] = 0;
                              Sprite.screenSprites[17].params[6] = 0;
                              Sprite.screenSprites[12].params[6] = 0;
                           }

                           if (activeChapter == 2) {
                              sheetIndex = 1;
                              frameIndex = 35;
                              Sprite.screenSprites[16].params[6] = 0;
                              Sprite.screenSprites[17].params[6] = 0;
                              Sprite.screenSprites[12].params[6] = 0;
                              Sprite.screenSprites[18].params[6] = 1;
                              Sprite.screenSprites[18].setStyle(0);
                              Sprite.screenSprites[18].params[7] = (short)Controller.clock;
                              Sprite.screenSprites[14].params[6] = 0;
                              // Party 2 uses widget 18 in place of widget 11 through the swap.
                              swapPositions(Sprite.screenSprites[18], Sprite.screenSprites[11], 0, 0);
                           }

                           Sprite.screenSprites[11].setStyle(sheetIndex);
                           Sprite.screenSprites[11].params[5] = (short)frameIndex;
                           Sprite.screenSprites[11].params[8] = -1;
                           Sprite.screenSprites[3].params[6] = 0;
                           Sprite.screenSprites[4].params[6] = 0;
                           Sprite.screenSprites[5].params[6] = 0;
                           Sprite.screenSprites[4].params[6] = 0;
                           Sprite.screenSprites[3].params[6] = 0;
                           Sprite.screenSprites[6].params[7] = 0;
                           Sprite.screenSprites[7].params[6] = 0;
                           Sprite.screenSprites[9].params[6] = 0;
                           Sprite.screenSprites[8].params[7] = 0;
                           Sprite.screenSprites[10].params[7] = 0;
                           Sprite.screenSprites[16].params[6] = 0;
                           Sprite.screenSprites[17].params[6] = 0;
                           Sprite.screenSprites[13].params[6] = 0;
                        } else if (variant == 1) {
                           Sprite.screenSprites[13].params[6] = 1;
                           int sheetIndex = 19;
                           int frameIndex = 79;
                           if (activeChapter == 1) {
                              sheetIndex = 36;
                              frameIndex = 18;
                              Sprite.screenSprites[16].params[6] = 0;
                              Sprite.screenSprites[17].params[6] = 0;
                              Sprite.screenSprites[13].setEnabled(false);
                           }

                           if (activeChapter == 2) {
                              sheetIndex = 1;
                              frameIndex = 35;
                              Sprite.screenSprites[16].params[6] = 0;
                              Sprite.screenSprites[17].params[6] = 0;
                              Sprite.screenSprites[13].setEnabled(false);
                              swapPositions(Sprite.screenSprites[18], Sprite.screenSprites[11], 0, 0);
                           }

                           Sprite.screenSprites[11].setStyle(sheetIndex);
                           Sprite.screenSprites[11].params[5] = (short)frameIndex;
                           Sprite.screenSprites[11].params[8] = -1;
                           Sprite.screenSprites[3].params[6] = 0;
                           Sprite.screenSprites[4].params[6] = 0;
                           Sprite.screenSprites[5].params[6] = 0;
                           Sprite.screenSprites[4].params[6] = 0;
                           Sprite.screenSprites[3].params[6] = 0;
                           Sprite.screenSprites[6].params[7] = 0;
                           Sprite.screenSprites[7].params[6] = 0;
                           Sprite.screenSprites[9].params[6] = 0;
                           Sprite.screenSprites[8].params[7] = 0;
                           Sprite.screenSprites[10].params[7] = 0;
                           Sprite.screenSprites[12].params[6] = 0;
                           Sprite.screenSprites[14].params[6] = 0;
                           Sprite.screenSprites[16].params[6] = 0;
                           Sprite.screenSprites[17].params[6] = 0;
                           Sprite.screenSprites[18].params[6] = 1;
                           Sprite.screenSprites[18].setStyle(0);
                           Sprite.screenSprites[18].params[7] = (short)Controller.clock;
                        } else if (variant == 0) {
                           Sprite.screenSprites[16].params[6] = 1;
                           Sprite.screenSprites[17].params[6] = 1;
                           int sheetIndex = 19;
                           int frameIndex = 79;
                           if (activeChapter == 1) {
                              sheetIndex = 36;
                              frameIndex = 18;
                              Sprite.screenSprites[16].params[6] = 0;
                              Sprite.screenSprites[17].params[6] = 0;
                           }

                           if (activeChapter == 2) {
                              sheetIndex = 1;
                              frameIndex = 35;
                              Sprite.screenSprites[16].params[6] = 0;
                              Sprite.screenSprites[17].params[6] = 0;
                              swapPositions(Sprite.screenSprites[18], Sprite.screenSprites[11], 0, 0);
                           }

                           Sprite.screenSprites[11].setStyle(sheetIndex);
                           Sprite.screenSprites[11].params[5] = (short)frameIndex;
                           Sprite.screenSprites[11].params[8] = -1;
                           Sprite.screenSprites[16].setStyle(16);
                           Sprite.screenSprites[16].params[5] = 14;
                           Sprite.screenSprites[16].params[8] = -1;
                           Sprite.screenSprites[17].setStyle(16);
                           Sprite.screenSprites[17].params[5] = 14;
                           Sprite.screenSprites[17].params[8] = -1;
                           Sprite.screenSprites[3].params[6] = 0;
                           Sprite.screenSprites[4].params[6] = 0;
                           Sprite.screenSprites[5].params[6] = 0;
                           Sprite.screenSprites[4].params[6] = 0;
                           Sprite.screenSprites[3].params[6] = 0;
                           Sprite.screenSprites[6].params[7] = 0;
                           Sprite.screenSprites[7].params[6] = 0;
                           Sprite.screenSprites[9].params[6] = 0;
                           Sprite.screenSprites[8].params[7] = 0;
                           Sprite.screenSprites[10].params[7] = 0;
                           Sprite.screenSprites[12].params[6] = 0;
                           Sprite.screenSprites[14].params[6] = 0;
                           Sprite.screenSprites[18].params[6] = 1;
                           Sprite.screenSprites[18].setStyle(0);
                           Sprite.screenSprites[18].params[7] = (short)Controller.clock;
                           Sprite.screenSprites[13].params[6] = 0;
                        }
                     }
                  }

                  if (delay < 20000) {
                     if (delay > 16000) {
                        // step goes from 0 to 80 as delay runs from 16000 to 20000. At delay
                        // 16200, step is 4 and hudOffsetY rises by 4 * 4 * 6 = 96. At 17000, step is
                        // 20 and hudOffsetY drops by 20 << 4 = 320.
                        int step = 80 * (delay - 16000) / 4000;
                        // Before 16300 the offset eases in and stops at 30. From 16300 on it
                        // slides away, which eventually sends hudOffsetY below -1000 and hands over
                        // to the banner branch.
                        if (delay < 16300) {
                           if (hudOffsetY < 30) {
                              hudOffsetY += step * step * 6;
                           } else {
                              hudOffsetY = 30;
                           }
                        } else {
                           hudOffsetY -= step << 4;
                        }
                     } else if (isJustPressed(16416)) {
                        // A press jumps straight to 16300, which skips the ease-in and starts the
                        // slide-out at once.
                        delay = 16300;
                        playSound(38, 1);
                     } else {
                        gameHeld = true;
                     }
                  }

                  // Game over forces the offset far below -1000, so the widget pass is skipped and
                  // only the banner branch runs.
                  if (gameOverShown) {
                     hudOffsetY = -2000;
                     delay = 16300;
                  }

                  // hudOffsetY is the vertical offset of every HUD widget. Once it falls below -1000
                  // the widgets count as gone and the banner takes over.
                  if (hudOffsetY >= -1000) {
                     int alpha = widgetAlpha;

                     for (int index = 0; index < Sprite.screenCount; index++) {
                        Sprite widget;
                        if ((widget = Sprite.screenSprites[index]) != null) {
                           // Only alpha 100 draws opaque. Any other value, including above 100,
                           // draws translucent.
                           if (alpha == 100) {
                              widget.setTranslucent(false);
                           } else {
                              widget.setTranslucent(true);
                           }

                           widget.refreshBounds();
                           if (widget.type == 2) {
                              widget.state[0] = alpha;
                              widget.drawText(GameBase.graphics, 0, hudOffsetY);
                           } else if (widget.type == 4) {
                              widget.state[0] = alpha;
                              widget.drawImage(GameBase.graphics, 0, hudOffsetY);
                           } else if (widget.type == 5) {
                              widget.state[0] = alpha;
                              // Kind 5 content is clipped to its own box, shifted by the same
                              // offset. The full-screen clip is restored afterwards so later draws
                              // are not cut.
                              GameBase.setClip(widget.x, widget.y + hudOffsetY, widget.params[7], widget.params[8]);
                              widget.drawScrollingText(GameBase.graphics, 0, hudOffsetY + widget.state[2]);
                              GameBase.setClip(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
                           }
                        }
                     }

                     if (currentMode == 0) {
                     }
                  } else {
                     if (bannerTop < 0) {
                        phaseCount += 90;
                     }

                     // In modes other than 1, 5 and 4 the mission banner drops in at y bannerTop.
                     if (1 != currentMode && 5 != currentMode && 4 != currentMode) {
                        missionBanner.update(frameDelta);
                        missionBanner.setPosition(170, bannerTop);
                        missionBanner.draw();
                     } else {
                        if (4 != currentMode) {
                           int bannerY = bannerSlideY;
                           sprites[15].drawFrame(GameBase.graphics, 0, 0, 30, bannerY + 130, 0);
                           GameBase.setClip(30, bannerY + 130, progressMarker.x + 2 - 30, 10);
                           sprites[15].drawFrame(GameBase.graphics, 4, 0, 30, bannerY + 130, 0);
                           resetClip();
                           progressMarker.setPosition(progressMarker.x, bannerY + 130);
                           progressMarker.draw();
                        }

                        // The banner slides in 82 px per frame and stops at exactly 170. From 0
                        // that gives 82, 164, then 170.
                        if (bannerSlideY + 82 < 170) {
                           bannerSlideY += 82;
                        } else {
                           bannerSlideY = 170;
                        }
                     }

                     // Modes 1 and 5 count as shown once the slide reaches 170. Other modes wait
                     // for the mission banner animation. Mode 4 and game over are always shown.
                     boolean shown = 1 != currentMode && 5 != currentMode ? missionBanner.isAnimationDone() : bannerSlideY >= 170;
                     if (4 == currentMode) {
                        shown = true;
                     }

                     if (gameOverShown) {
                        shown = true;
                     }

                     if (shown) {
                        int bannerWidth = missionBanner.getSheet().getFrameWidth(3);
                        String message = formatMessage(messageId, value, missionTarget);
                        sprites[60].measure(message);
                        int offsetX = (bannerWidth - ArrayPool.getMeasuredWidth()) / 2;
                        int iconWidth = missionIcon.getSheet().getFrameWidth(missionIcon.getSheet().getAnimationFrame(missionIcon.getAnimation(), 0));
                        if (missionIcon.getScale() > 0 && missionIcon.getScale() < 100) {
                           iconWidth = missionIcon.getSheet().getFrameWidth(missionIcon.getSheet().getAnimationFrame(missionIcon.getAnimation(), 0)) * missionIcon.getScale() / 100;
                        }

                        int textX = offsetX + 170 - bannerWidth / 2 + iconWidth / 2;
                        // the value inside the message pulses while pulseTimer runs
                        boolean pulsing;
                        if (pulseTimer > 0) {
                           // The value scales from 180 % at pulseTimer 400 down to 100 %. At 200
                           // it is 140 %. Below 5 the integer division gives exactly 100, and the
                           // plain draw takes over.
                           int scale = 100 + 80 * pulseTimer / 400;
                           if (pulseTimer > 0) {
                              pulseTimer -= frameDelta;
                           }

                           if (scale != 100) {
                              ArrayPool font = sprites[60];
                              font.setPalette(1);
                              String text = formatMessage(messageId, value, missionTarget);
                              String valueText = Integer.toString(value);
                              int valueIndex;
                              // The split needs the value text after position 0. If the value is
                              // missing, or is the very first text, this falls back to the plain
                              // draw path.
                              if ((valueIndex = text.indexOf(valueText)) > 0) {
                                 String prefix = text.substring(0, valueIndex);
                                 font.drawString(GameBase.graphics, prefix, textX, 0, 20);
                                 font.measure(prefix);
                                 int valueX = textX + ArrayPool.getMeasuredWidth();
                                 font.measure(valueText);
                                 int valueCenter = valueX + ArrayPool.getMeasuredWidth() / 2;
                                 font.setPalette(1);
                                 font.drawString(GameBase.graphics, text.substring(valueIndex + valueText.length()), valueX + ArrayPool.getMeasuredWidth(), 0, 20);
                                 font.setPalette(2);
                                 // Palette 2 marks the scaled value. Palette 1 is set again before
                                 // the suffix because measure calls run in between.
                                 font.drawScaledString(GameBase.graphics, valueText, valueCenter, 0 + ArrayPool.lastHeight() / 2, 3, scale);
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
                              bannerHoldFrames = 30;
                              gameHeld = false;
                              removeFlags(256);
                           }

                           // In modes 1, 5 and 4, bannerHoldFrames++ counts frames. Until it passes 30 the
                           // block is left early. At 30 it is pinned and gameHeld and flag 256 are
                           // dropped. Other modes leave early once phaseCount reaches 7000.
                           if (phaseCount >= 7000 || 1 == currentMode || 5 == currentMode || 4 == currentMode) {
                              // The || short-circuits, so bannerHoldFrames only advances in modes 1, 5 and
                              // 4.
                              if (1 != currentMode && 5 != currentMode && 4 != currentMode || bannerHoldFrames++ < 30) {
                                 break hud;
                              }

                              bannerHoldFrames = 30;
                              gameHeld = false;
                              removeFlags(256);
                              break hud;
                           }

                           if (gameOverShown) {
                              bannerHoldFrames = 30;
                              gameHeld = false;
                              removeFlags(256);
                           }

                           sprites[60].setPalette(1);
                           sprites[60].drawString(GameBase.graphics, formatMessage(messageId, value, missionTarget), offsetX + 170 - (bannerWidth >> 1) + (iconWidth >> 1), 2 + bannerTop, 20);
                           sprites[60].setPalette(0);
                           drawMissionIcon(offsetX + 170 - bannerWidth / 2, 2 + bannerTop);
                           if (gameState == 43) {
                              // missionEndIcon.x == 0 is used as "not yet placed", so the position is
                              // set once.
                              if (bannerTop < -160 && missionEndIcon.x == 0) {
                                 missionEndIcon.setPosition(120, 0);
                              }

                              if (bannerTop < -160) {
                                 // The sound is played when the icon animation reaches frame 9.
                                 if (missionEndIcon.getFrameIndex() == 9) {
                                    playSound(78, 1);
                                 }

                                 missionEndIcon.update(frameDelta);
                                 missionEndIcon.draw();
                                 int yShift = 0;
                                 if (missionEndFrame == 18) {
                                    yShift = 5;
                                 }

                                 int iconY = missionEndIcon.getSheet().getFrameHeight(missionEndIcon.getAnimation(), missionEndIcon.getFrameIndex());
                                 int iconX = offsetX + 120 - bannerWidth / 2;
                                 ArrayPool sheet = null;
                                 int frame = 0;
                                 int palette = 0;
                                 // Listed missionEndFrame values map to a fixed frame on moduleSheets[7]. Any
                                 // other value draws missionEndFrame itself as the frame number, below.
                                 switch (missionEndFrame) {
                                    case 8:
                                    case 18:
                                       sheet = moduleSheets[7];
                                       frame = 40;
                                       palette = 1;
                                       break;
                                    case 20:
                                    case 21:
                                       sheet = moduleSheets[7];
                                       frame = 41;
                                       break;
                                    case 23:
                                    case 24:
                                       sheet = moduleSheets[7];
                                       frame = 39;
                                       break;
                                    case 30:
                                       sheet = moduleSheets[7];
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
                                    // Every listed case picks moduleSheets[7].
                                    if (sheet == sprites[34]) {
                                       sheet.drawFrame(GameBase.graphics, frame, 0, iconX - 5, iconY + 13 - 17, 0);
                                    } else {
                                       sheet.drawFrame(GameBase.graphics, frame, 0, iconX, iconY + 13, 0);
                                    }

                                    sheet.setPalette(0);
                                    drawn = true;
                                 } else {
                                    drawn = false;
                                 }

                                 if (!drawn) {
                                    moduleSheets[7].drawFrame(GameBase.graphics, missionEndFrame, 0, iconX - 5, iconY + 2 + yShift, 0);
                                 }

                                 sprites[60].setPalette(1);
                                 sprites[60].drawString(GameBase.graphics, formatMessage(messageId, value, missionTarget), offsetX + 120 - bannerWidth / 2 + iconWidth / 2 + 15, iconY - 10 + yShift, 20);
                                 sprites[60].setPalette(0);
                              }

                              // The banner climbs 12 px per frame. About 14 frames after it
                              // reaches 0, bannerTop passes -160 and the state 43 icon appears.
                              bannerTop -= 12;
                           }
                        } else {
                           drawMissionIcon(offsetX + 170 - bannerWidth / 2, 2 + bannerTop);
                        }

                        // The sound plays only on the first shown frame. bannerFrames then counts up
                        // to 20, where gameHeld is cleared.
                        if (++bannerFrames == 1) {
                           playSound(78, 1);
                        }

                        if (bannerFrames >= 20) {
                           bannerFrames = 20;
                           gameHeld = false;
                           removeFlags(256);
                        }
                     }
                  }
               } else {
                  phaseCount = 7000;
               }
            }
         }

         if (Controller.shielded && sprites[17] != null) {
            // The modulo keeps the frame inside animation 71 however large busyTick grows.
            sprites[17].drawFrame(GameBase.graphics, 71, busyTick % sprites[17].getFrameCount(71), 50, 270, 0);
         }
      }

      Controller.instance.paintEffects();
      if (sceneCount > 0 || scenePrev > 0) {
         // Alpha 80 in the top byte with zero colour bits gives a translucent black wash.
         GameBase.setColor(80 << 24);
         GameBase.fillRect(GameBase.graphics, 0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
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

      if (letterboxHeight > 0) {
         GameBase.setColor(0);
         GameBase.fillRect(0, 0, GameBase.getScreenWidth(), letterboxHeight);
         // The bars grow from the top and bottom edges. The bottom edge is taken as y 320.
         GameBase.fillRect(0, 320 - letterboxHeight, GameBase.getScreenWidth(), letterboxHeight);
      }

      // text revealed one character per frame; '#' marks a line break
      if (revealLimit != 0 && statusText != null) {
         // A leading backslash makes the reveal start at 2 characters.
         if (revealCount < 2 && statusText.charAt(0) == '\\') {
            revealCount = 2;
         }

         // revealCount counts revealed characters and revealLimit is the limit. Past it the status is
         // cleared.
         if (revealCount < revealLimit) {
            // The cut is capped at the string length so substring stays in range.
            revealedText = revealCount < statusText.length() ? statusText.substring(0, revealCount) : statusText;

            for (int index = 0; index < revealedText.length(); index++) {
               if (revealedText.charAt(index) == '#') {
                  // Each '#' becomes a single '\n', so the length stays the same and the loop
                  // index stays valid.
                  revealedText = new StringBuffer()
                     .append(revealedText.substring(0, index))
                     .append('\n')
                     .append(revealedText.substring(index + 1, revealedText.length()))
                     .toString();
               }
            }

            sprites[60].drawWrappedString(GameBase.graphics, revealedText, statusX, statusY, 20);
            revealCount++;
         } else {
            clearStatus();
         }
      }

      renderOverlay();
      renderOverlay();
      if (Overlay.current != null) {
         Overlay.current.paint();
      }

      if (transitionActive) {
         GameBase.paintFade(GameBase.graphics);
         // transitionFrame counts faded frames until transitionLength, and then the transition ends.
         if (++transitionFrame >= transitionLength) {
            endTransition();
         }
      }
   }



    public static void resetSession() {

        if (! KeyQueue.isSoundPlaying(0))

            playSound(0, 1);

    }


    public static void stopMusic() {

        stopMusicOrEffects(true);

    }


    private static void setSoundPriority(int index, int value) {

        // Indices of 85 and above are silently ignored.
        if (index < 85)

            soundPriorities[index] = (byte) value;

    }


    public static void playSoundOnce(int keyCode) {

        playSound(keyCode, 1);

    }


    /**
     * Plays a sound through KeyQueue. Code 10 sets flag 32768 even when it is then dropped as
     * blocked. Codes outside 0..85 are dropped before soundPriorities is indexed.
     */
    public static void playSound(int keyCode, int param) {

        if (keyCode == 10)

            addFlags(32768);

        if (isBlockedSound(keyCode))

            return;

        // Runs after isBlockedSound so that blocked codes never reach the range check. Code 85
        // passes this check, but setSoundPriority only writes indices below 85.
        if (keyCode < 0 || keyCode > 85)

            return;

        if (isMusicTrack(keyCode)) {

            // Music tracks are ignored until musicOn is set; other sounds wait on sfxOn
            // instead.
            if (! musicOn)

                return;

            // Stop the previous music track

            if (currentMusic != -1)

                KeyQueue.stopPlayback(currentMusic);

            // currentMusic holds the last music track so the next one can stop it; -1 means none
            // is playing.
            currentMusic = keyCode;

        }

        else if (! sfxOn)

            return;

        else if (keyCode == 10)

            addFlags(65536);

        // Map alias sounds to their primary code

        switch (keyCode) {

            // Aliases are rewritten before the throttle and before the soundPriorities lookup, so both
            // see the primary code.
            case 9: case 52:

                keyCode = 25;

                break;

            case 45:

                keyCode = 77;

                break;

            case 51:

                keyCode = 65;

                break;

            case 63:

                keyCode = 19;

                break;

        }

        // Music tracks are accepted at most once per second

        if (isMusicTrack(keyCode) && keyCode != 6 && keyCode != 7) {

            long currentTimeMillis = System.currentTimeMillis();

            if (lastMusicTime != -1 && currentTimeMillis - lastMusicTime < 1000)

                return;

            lastMusicTime = currentTimeMillis;

        }

        // Sound 79 cycles through 79..81, starting over after 5 seconds

        if (keyCode == 79) {

            // The first call after reset plays 79, the next 80, then 81, and then it wraps back
            // to 79. A gap of 5 seconds or more restarts the cycle, but the sound for this call has
            // already been chosen by then.
            keyCode = nextCycleSound;

            if (++ nextCycleSound > 81)

                nextCycleSound = 79;

            if (System.currentTimeMillis() - cycleStartMs >= 5000) {

                cycleStartMs = System.currentTimeMillis();

                nextCycleSound = 79;

                animTick = 0;

            }

        }

        // soundPriorities must hold at least 86 entries, since keyCode can be up to 85 here.
        KeyQueue.playOnChannel(0, keyCode, param, soundPriorities[keyCode]);

    }


    public static void playSoundOnceIfNotPlaying(int keyCode) {

        playSoundIfNotPlaying(keyCode, 1);

    }


    public static void playSoundIfNotPlaying(int keyCode, int param) {

        // Skips the call while the same sound is still playing, so repeated calls do not stack.
        if (KeyQueue.isSoundPlaying(keyCode))

            return;

        playSound(keyCode, param);

    }


    public static void stopSound(int keyCode) {

        // Clears both bits that playSound may set for sound 10: 98304 = 32768 + 65536. This runs
        // before the blocked and sfxOn checks, so the bits are cleared even when nothing is
        // stopped.
        if (keyCode == 10)

            removeFlags(98304);

        if (isBlockedSound(keyCode))

            return;

        if (! sfxOn)

            return;

        KeyQueue.stopPlayback(keyCode);

    }


    public static void stopAllSounds() {

        KeyQueue.stopAllPlayback();

        removeFlags(65536);

    }


    public static void resumeGame() {

        stopMusicOrEffects(true);

    }


    private static void stopEffects() {

        removeFlags(65536);

        stopMusicOrEffects(false);

    }


    // Stops either the music tracks (on) or all other sounds (off)

    private static void stopMusicOrEffects(boolean on) {

        for (int key = 0; key < 85; ++ key)

            if (! (on ^ isMusicTrack(key)))

                KeyQueue.stopPlayback(key);

    }


    public static boolean isMusicTrack(int keyCode) {

        switch (keyCode) {

            case 0:

            case 1:

            case 2:

            case 3:

            case 4:

            case 5:

            case 6:

            case 7:

            case 8:

                return true;

            default:

                return false;

        }

    }


    // Sounds that are never played

    private static boolean isBlockedSound(int keyCode) {

        switch (keyCode) {

            case 10:

            case 12:

            case 15:

            case 17:

            case 21:

            case 23:

            case 24:

            case 26:

            case 28:

            case 29:

            case 31:

            case 33:

            case 36:

            case 40:

            case 42:

            case 43:

            case 44:

            case 46:

            case 47:

            case 48:

            case 49:

            case 50:

            case 55:

            case 57:

            case 60:

            case 61:

            case 62:

            case 64:

            case 66:

            case 68:

            case 72:

            case 73:

            case 74:

            case 75:

            case 76:

            case 78:

                return true;

            default:

                return false;

        }

    }


    // Plays a random music track, different from the previous one, once the last one is done

    public static void playRandomTrack() {

        // Waits until the previous random track has stopped playing.
        if (!KeyQueue.isSoundPlaying(musicTrack)) {

            stopAllSounds();

            // Rerolls until the track differs from the last one. If trackList.length allows only one
            // value and that value equals lastTrack, this loop never ends.
            while ((musicTrack = GameBase.randomInt(0, trackList.length)) == lastTrack) {}

            playSound(musicTrack, 1);

            lastTrack = musicTrack;

        }

    }


    static void finishRun() {

        stopSound(36);

        stopSound(76);

        stopSound(10);

        markObjectiveMet();

        commitMission();

        // The state is set before the slot is marked, so isMissionMode(4) is tested after setState(43).
        setState(43);

        // Mark the first uncollected slot of the active chapter

        if (isMissionMode(4))

            for (int i = 0; i < collected[activeChapter].length; ++ i)

                if (! collected[activeChapter][i]) {

                    collected[activeChapter][i] = true;

                    break;

                }

    }


    static void handleDeath() {

        stopSound(36);

        stopSound(76);

        stopSound(10);

        if (isObjectiveMet())

            setState(43);

        else {

            // Flag 16384 is consumed once. It stops the music tracks and then plays sound 6.
            if (hasFlags(16384)) {

                stopMusicOrEffects(true);

                removeFlags(16384);

                playSound(6, 1);

            }

            setState(43);

            addFlags(1);

        }

    }


    static void handleRespawn() {

        playSoundIfNotPlaying(6, 1);

        setState(42);

        tutorialsOn = false;

        saveHeader();

    }


    // Start new level

    private static void startGame() {

        // resetRunState must run before the menus are loaded, because it nulls the controller, layers
        // and overlay that the later steps rebuild.
        startMission();

        Sprite.clearAll();

        resetRunState();

        dirty3 = false;

        if (hasFlags(262153))

            playerDead = true;

        Menu.prepare();

        Controller.create();

        countP = 0;

        if (isMissionOff()) {

            Menu.beginLoad();

            // In mode 7, endlessMapId selects the secondary menu before the main load and is stored
            // as the first selection.
            if (isMode7()) {

                Menu.loadSecondary();

                loadMenu(endlessMapId);

                Menu.selection[0] = endlessMapId;

            }

            Menu.build(endlessMapId, -1, Menu.startSection, 0);

            firstSection = Menu.current;

            if (isMode7()) {

                Menu.applyValues();

                Menu.applyLabels();

            }

            Menu.finishBuild();

        }

        else {

            Menu.pending = null;

            Menu.pendingIndex = -1;

            courseLength = Menu.loadDefault();

            firstSection = Menu.current;

        }

        loadWorld();

        Sprite.placeAll();

        // sectionEnabled is taken from each menu right before its location is applied; applyLocation
        // does not read it.
        sectionEnabled = firstSection.isEnabled();

        applyLocation(firstSection, 0, 0);

        sectionEnabled = secondSection.isEnabled();

        applyLocation(secondSection, 0, 1);

        Sprite.selectLayer(0);

        Sprite.setAllVisible(false);

        Controller.instance.attach();

        showFps = false;

        setState(14);

        saveHeader();
    }


    private static void loadWorld() {

        if (isMissionOff()) {

            // With no mission these values fill missionStartSpeed and the rest, so runSpeed and
            // startSpeed start at 65.
            missionStartSpeed = 65;

            initialTimer = 120;

            currentMapId = 1;

            initialPercent = 100;

        }

        startSpeed = runSpeed = missionStartSpeed;

        removeFlags(4);

        // When it is not the first launch, the current menu is initialised and secondSection
        // becomes its copy. Otherwise loadIntroMap has already built both.
        if (! loadIntroMap()) {

            (firstSection = Menu.current).init();

            secondSection = firstSection.copy();

        }

        secondSection.link(firstSection);

        firstSectionTiles = firstSection.data;

        secondSectionTiles = secondSection.data;

        // Map size in pixels and in 16-pixel tiles

        mapSize[2] = firstSection.width

            + secondSection.width;

        // mapSize[3] is a fixed 2880, so mapSize[1] is 2880 / 16 = 180 tiles.
        mapSize[3]

            = 2880;

        mapSize[5] = firstSection.height

            + secondSection.height;

        mapSize[6]

            = 180;

        // Width in tiles is rounded down; for example, 1000 pixels gives 62 tiles. mapSize[4]
        // is the tile count of the whole map.
        mapSize[0]

            = mapSize[2] / 16;

        mapSize[1]

            = mapSize[3] / 16;

        mapSize[4] =

            mapSize[0] * mapSize[1];

        mapSize[7] = 0;

        mapSize[9] = 0;

        // These are scroll limits. The map size minus a 240 by 320 view gives the largest camera
        // offset, and it is negative if the map is smaller than the view.
        mapSize[8] = mapSize[2] - 240;

        mapSize[10] = mapSize[3] - 320;

        // Once useAltAssets is true, it stays true across loads.
        if (! useAltAssets)

            useAltAssets = firstSection.hasAlternateAssets();

        MenuManager.reset();

        copyInts(firstSection.values, secondSection.values);

        Sprite.loadImages();

    }


    private static boolean isFirstLaunch() {

        // It is the first launch whenever flag 128 is clear.
        if (! hasFlags(128)) {

            return true;

        }

        return false;

    }


    private static boolean loadIntroMap() {

        if (isFirstLaunch()) {

            loadMenu(155);

            firstSection = new Menu(Menu.definitions[155]);

            firstSection.init();

            secondSection = new Menu(Menu.definitions[155]);

            return true;

        }

        return false;

    }


    public static void showOverlay(int x, int y, int w, int h) {

        // Only one overlay exists at a time; the previous one is closed first.
        if (Overlay.active != null) {

            Overlay.active.close();

            Overlay.active = null;

        }

        Overlay.active = new Overlay();

        Overlay.active.show(null, sprites[60], x, y, -1, 0x4000, w, h);

    }


    private static void resetRunState() {

        pendingAction = 0;

        castCount = 0;

        resetAnim();

        MenuManager.open = false;

        MenuManager.busy = false;

        if (Controller.instance != null)

            Controller.instance.release();

        buttons = null;

        Sprite.clearAll();

        mapLayers = null;

        scores = null;

        MenuManager.items = null;

        TextureCache.tiles = null;

        Sprite.cursor = 0;

        Sprite.offset = 0;

        Controller.instance = null;

        TextureCache.images = null;

        levelBadgeParts = null;

        goalMarker = null;

        player = null;

        flagB = true;

        // progressMarker and activeMenu2 survive a reset only while flag 128 is set.
        if (! hasFlags(128)) {

            progressMarker = null;

            activeMenu2 = null;

        }

        if (Overlay.active != null) {

            Overlay.active.close();

            Overlay.active = null;

        }

        busyTick = 0;

        resetTimeScale();

        endTransition();

        // -1 means no random track is playing, so the first playRandomTrack call always plays one.
        musicTrack = -1;

        Menu.counters[0] = 0;

        widgetAlpha = 100;

        missionBanner = null;

        hudOffsetY = 0;

        bannerFrames = 0;

        bannerTop = 0;

        phaseCount = 0;

        missionIcon = null;

        bannerSlideY = 0;

        bannerHoldFrames = 0;

        missionEndIcon = null;

    }


    public static void setTimeScale(int zoom) {

        // A negative value or 100 means normal scale and clears slowMotion; any other value enables
        // scaling.
        if (zoom < 0 || zoom == 100) {

            timeScale = 100;

            slowMotion = false;

        }

        else {

            timeScale = zoom;

            slowMotion = true;

        }

    }


    public static void resetTimeScale() {

        slowMotion = false;

        timeScale = 100;

        slowMotionFrames = 0;

    }


    public static void setTimeScaleFrames(int distance) {

        // -1 means unlimited, stored as Integer.MAX_VALUE.
        if (distance == -1)

            slowMotionFrames = Integer.MAX_VALUE;

        else

            slowMotionFrames = distance;

    }


    public static void showLetterbox() {

        letterboxHeight = 0;

        letterboxStep = 3;

    }


    public static void hideLetterbox() {

        letterboxHeight = 21;

        letterboxStep = -3;

    }


    public static void clearStatus() {

        statusText = "";

        revealedText = "";

        revealLimit = 0;

        revealCount = 0;

    }


    public static boolean tickHud() {

        if (! hasFlags(4))

            return false;

        // Every tenth tick, count down to 65

        if (GameBase.tick % 10 == 0) {

            if (runSpeed > 65)

                -- runSpeed;

            if (runSpeed <= 65) {

                runSpeed = 65;

                removeFlags(4);

            }

            Controller.instance.refresh();

        }

        return true;

    }


    private static boolean drawIntro() {

        // introTime selects the phase: below 5000 draws a black screen with sprite 54, below 10000
        // draws a red screen with sprite 74 when it is loaded, and 10000 or more draws nothing and
        // returns false.
        if (introTime < 5000) {

            GameBase.setColor(0xff000000);

            GameBase.fillRect(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());

            sprites[54].drawFrame(GameBase.graphics, 0, GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1, 0);

        }

        else if (introTime < 10000) {

            GameBase.setColor(0xff841011);

            GameBase.fillRect(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());

            if (sprites[74] != null) {

                sprites[74].drawFrame(GameBase.graphics, 0, GameBase.getScreenWidth() >> 1, GameBase.getScreenHeight() >> 1, 0);

            }

        }

        if (introTime < 10000)

            return true;

        return false;

    }


    private static void layoutEntities() {

        isScrolling = false;

        // There are three columns between side margins of slotMargin. For example, a width of 240 with
        // slotMargin 30 gives (240 - 60) / 3 = 60.
        slotWidth

            = (GameBase.getScreenWidth() - (slotMargin << 1)) / 3;

        visibleSlots = 3;

        activeCount

            = 0;

        // This equals (-selectedSlot - 19) * slotWidth, which scrolls the row by the selected
        // slot.
        carouselOffset

            = -Controller.selectedSlot * slotWidth + slotWidth - 20* slotWidth;

        int index;
        Sprite sprite;

        for(index = 0; index < Sprite.screenCount;++ index) {

            sprite = Sprite.screenSprites[index];

            if (sprite.isHidden() &&!
                sprite.isKept())continue;

            switch(sprite.type) {

                case 3:

                {

                    if (sprite.params[24] == -1)continue;

                    // The shift applies to the whole sum, giving 24.8 fixed point. activeSprites
                    // must have room for every type-3 sprite.
                    sprite.posX = slotMargin + (activeCount * slotWidth - slotWidth / 2) << 8;

                    activeSprites[activeCount++] = sprite;

                    // Wrap positions that fall outside the visible row

                    if ((sprite.posX >> 8) + carouselOffset > slotWidth* visibleSlots + slotMargin)

                        sprite.posX -= 5* slotWidth << 8;

                    if ((sprite.posX >> 8) + carouselOffset < slotMargin)

                        sprite.posX += 5 * slotWidth << 8;

                    break;

                }

                case 6:

                {

                    sprite.refreshBounds();

                    bounds[0] = sprite.x + sprite.params[4];

                    bounds[1] = sprite.y + sprite.params[5];

                    bounds[2] = sprite.params[6];

                    bounds[3] = sprite.params[7];

                    break;

                }

                default: {

                }

            }

        }

    }


    private static boolean isChapterNodeDone(int slot) {

        // Assumes the code is found and is not the last entry, since the value after it is read.
        if (routeValues[findIndex(pageGoalIds[slot][2], routeValues) + 1] == 4)

            return true;

        return false;

    }


    private static void updateAchievements() {

        if (achievementFlags[0] == 0) {

            if (! isIapEnabled()) {

                achievementFlags[0] = 0x0f;

                achievementFlags[3] = 0x08;

            }

            else {

                achievementFlags[0] = 0x0f;

                achievementFlags[3] = 0x09;

            }

        }

        // Nothing is marked while tutorial script 2 is done without script 3.
        if (tutorialDone[2] && ! tutorialDone[3])

            return;

        // Mark locked slots that are neither marked nor shown yet

        if (isChapterNodeDone(0) &&

            ! hasFlag1(1) && ! hasFlag8(1)) {

            achievementFlags[1] |= 0x01;

            ++ comboCount;

        }

        if (isChapterNodeDone(1) &&

            ! hasFlag1(2) && ! hasFlag8(2)) {

            achievementFlags[2] |= 0x01;

            ++ comboCount;

        }

        if (isChapterNodeDone(2) &&

            ! hasFlag1(4) && ! hasFlag8(4)) {

            achievementFlags[4] |= 0x01;

            ++ comboCount;

        }

    }


    private static void setEntityRange(boolean flag, int from, int to) {

        // Both ends are inclusive.
        for (; from <= to; ++ from)

            Sprite.screenSprites[from].setEnabled(flag);

    }


    private static boolean hasFlag1(int slot) {

        if ((achievementFlags[slot] & 0x01) != 0)

            return true;

        return false;

    }


    private static boolean hasFlag8(int slot) {

        if ((achievementFlags[slot] & 0x08) != 0)

            return true;

        return false;

    }


    // Shows the first marked slot that has not been shown yet

    private static void unlockNextAchievement() {

        if (comboCount <= 0)

            return;

        // Bit 0x01 marks a slot and bit 0x08 marks it as shown; only one slot is shown per call.
        for (int index = 0; index < achievementFlags.length; ++ index)

            if ((achievementFlags[index] & 0x01) != 0 &&

                (achievementFlags[index] & 0x08) == 0) {

                achievementFlags[index] |= 0x08;

                int item = 0;

                // Slots other than 1, 2 and 4 send item 0.
                if (index == 1)

                    item = 896;

                else if (index == 2)

                    item = 897;

                else if (index == 4)

                    item = 899;

                --comboCount;

                showStyledBannerPopup(index, 895, item);

                break;

            }

    }


    private static boolean hasFlag2(int slot) {

        if ((achievementFlags[slot] & 0x02) != 0)

            return true;

        return false;

    }


    private static boolean hasFlag4(int slot) {

        if ((achievementFlags[slot] & 0x04) != 0)

            return true;

        return false;

    }


    private static void checkAchievement(int slot) {

        // Slots outside 0..4 return doing nothing. Otherwise pushMainScreenDefault runs exactly once on
        // every path.
        switch (slot) {

            case 0:

                if (hasFlag4(slot)) {

                    pushMainScreenDefault();

                    return;

                }

                break;

            case 1:

            case 2:

                if ((hasFlag1(slot) && hasFlag2(slot) &&

                    hasFlag4(slot))) {

                    pushMainScreenDefault();

                    return;

                }

                break;

            case 3:

                if ((hasFlag2(slot) && hasFlag4(slot))) {

                    pushMainScreenDefault();

                    return;

                }

                break;

            case 4:

                break;

            default:

                return;

        }

        pushMainScreenDefault();

    }


    private static void resetAchievements(boolean reset) {

        if (reset) {

            for (int index = 0; index < achievementFlags.length; ++ index)

                achievementFlags[index] &= 0xfb;

            achievementFlags[3] |= 0x0f;

            return;

        }

        achievementFlags[3] = 0x09;

    }


private void runMainMenu(int mode) {
if (mode == 0) {
            backRequested = false;
            addFlags(128);
            gameOverShown = false;
            openScreenAndSlots(38, 502, 503);
            openOptionsScreen(38);
            iconDialogOpen = false;
            runSetupOpen = false;
            updateAchievements();
            stepPointer = new Entity(sprites[17], 200, 90);
           pickNextScript();

            setSoftKeys(-1, -1);
            openMainScreen(4);
            redrawSlot(4);
            pushMainScreen(4);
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
            Sprite.screenSprites[61].setVisible(false);
            Sprite.screenSprites[3].setContent(539 + slotTextOffset(Controller.currentSlot));
            Sprite.screenSprites[4].setContent(552 + slotTextOffset(Controller.currentSlot));
            updateOperatorLink();
            layoutEntities();
            removeFlags(7168);
            isScrolling = false;
            scrollDirection = 0;
            listScroll = 0;
            if (lastScreen == 23 && !hasFlag1(Controller.currentSlot)) {
                pushMainScreenDefault();
            }
            updateSuitView(Controller.activeSlot);
            runQueue();
            autoScrollPending = true;
        }

        if (mode == 1) {
            // While an overlay is consuming input, the rest of the frame logic is skipped.
            if (updateOverlay()) {
                return;
            }
            unlockNextAchievement();
            if (hasFlags(8192)) {
            	startMenuMusic();
            }

            if (iconDialogOpen) {
                if (isJustPressed(65536)) {
                    clearKeys();
                    playSound(37, 1);
                    iconDialogOpen = false;
                    updateOperatorLink();
                    return;
                }
                if (isJustPressed(32768)) {
                    playSound(38, 1);
                    iconDialogOpen = false;
                    updateOperatorLink();
                    saveHeader();
                    GameBase.quit();
                    return;
                }
            }

            if (energyPopupOpen) {
                if (isJustPressed(65536)) {
                    clearKeys();
                    playSound(37, 1);
                    energyPopupOpen = false;
                    updateOperatorLink();
                    return;
                }
                if (isJustPressed(32768)) {
                    playSound(38, 1);
                    energyPopupOpen = false;
                    if (isIapEnabled()) {
                        addFlags(4096);
                        setState(24);
                    }
                    return;
                }
            }

            // An open dialog is modal. Without this return, carousel input would also act while
            // the dialog is up.
            if (iconDialogOpen || runSetupOpen || energyPopupOpen) {
                return;
            }

            // Saved before currentSlot is recomputed, so the check further down can tell whether
            // this frame moved onto a different slot.
            Controller.previousSlot = Controller.currentSlot;

            // wrap the scroll position into a slot index 0..4
            int target = 0;
            if (carouselOffset >= 0) {
                // Rounds the scroll position to the nearest slot and wraps it into 0..4; adding
                // half of slotWidth before dividing rounds rather than truncates. With slotWidth
                // 100: carouselOffset 0 gives 50/100 = 0 and slot (5 - 0 + 2) % 5 = 2; carouselOffset 100
                // gives 150/100 = 1 and slot 1. So scrolling forward lowers the slot. Since 5 - x
                // % 5 is always 1..5, the sum never goes negative before the final % 5. slotWidth
                // must not be zero.
                target = (5 - abs((carouselOffset + slotWidth / 2) / slotWidth) % 5 + 2) % 5;
            } else {
                // Mirror of the positive branch: subtracting half of slotWidth rounds away from
                // zero. With slotWidth 100, carouselOffset -100 gives -150/100 = -1, abs 1, slot (1 +
                // 2) % 5 = 3. So scrolling backward raises the slot.
                target = (abs((carouselOffset - slotWidth / 2) / slotWidth) % 5 + 2) % 5;
            }

            Controller.currentSlot = target;

            if (isScrolling) {
                resetPanels();
                Sprite.screenSprites[5].setEnabled(false);
                Sprite.screenSprites[6].setEnabled(false);
                Sprite.screenSprites[41].setEnabled(false);
                if (comboCount == 1) {
                    carouselOffset += 10;
                    // The carousel moves 10 units per frame. Once it has gone at least scrollSteps
                    // slot widths past anchorPos, it snaps to the exact slot boundary. Without the
                    // clamp the final frame would overshoot, and the slot computed just below
                    // would round onto the wrong suit.
                    if (carouselOffset - anchorPos >= scrollSteps * slotWidth) {
                        carouselOffset = anchorPos + scrollSteps * slotWidth;
                        isScrolling = false;
                        if (carouselOffset >= 0) {
                            target = (5 - abs((carouselOffset + slotWidth / 2) / slotWidth) % 5 + 2) % 5;
                        } else {
                            target = (abs((carouselOffset - slotWidth / 2) / slotWidth) % 5 + 2) % 5;
                        }
                        Controller.currentSlot = target;
                        updateSuitView(target);
                        playSound(40, 1);
                        Sprite.screenSprites[5].setEnabled(true);
                        Sprite.screenSprites[6].setEnabled(true);
                        Sprite.screenSprites[41].setEnabled(true);
                    }
                } else if (comboCount == 0) {
                    carouselOffset -= 10;
                    // Same as the forward case with the sign reversed: stop once anchorPos minus
                    // carouselOffset reaches a whole slot width.
                    if (anchorPos - carouselOffset >= scrollSteps * slotWidth) {
                        carouselOffset = anchorPos - scrollSteps * slotWidth;
                        isScrolling = false;
                        if (carouselOffset >= 0) {
                            target = (5 - abs((carouselOffset + slotWidth / 2) / slotWidth) % 5 + 2) % 5;
                        } else {
                            target = (abs((carouselOffset - slotWidth / 2) / slotWidth) % 5 + 2) % 5;
                        }
                        Controller.currentSlot = target;
                        updateSuitView(target % 5);
                        playSound(40, 1);
                        Sprite.screenSprites[5].setEnabled(true);
                        Sprite.screenSprites[6].setEnabled(true);
                        Sprite.screenSprites[41].setEnabled(true);
                    }
                }

                Sprite[] spriteArr = activeSprites;
                for (int k = 0; k < activeCount; k++) {
                    Sprite sprite;
                    // posX is fixed point with 8 fractional bits, so >> 8 gives pixels. A sprite
                    // that moves past the right edge of the strip (slotWidth * visibleSlots + slotMargin)
                    // jumps back by five slot widths, and one that moves left of slotMargin jumps
                    // forward by the same amount. This keeps the five suits cycling endlessly. The
                    // shift is applied in the same fixed-point units.
                    if (((sprite = spriteArr[k]).posX >> 8) + carouselOffset > slotWidth * visibleSlots + slotMargin) {
                        sprite.posX -= (5 * slotWidth) << 8;
                    }
                    if ((sprite.posX >> 8) + carouselOffset < slotMargin) {
                        sprite.posX += (5 * slotWidth) << 8;
                    }
                }
            }
            checkButtonPress();
            if (findButtonValue(1) == 59) {
                Sprite.screenSprites[59].setOffset(110, 0);
            } else {
                Sprite.screenSprites[59].setOffset(100, 0);
            }

            int k;
            for (k = 0; k < 5; k++) {
                if (Sprite.screenSprites[5].isHighlighted() && k == Controller.currentSlot) {
                    activeSprites[k].setContent(suitIcons[k][1]);
                } else if (!hasFlag1(k)) {
                    activeSprites[k].setContent(suitIcons[k][2]);
                } else {
                    activeSprites[k].setContent(suitIcons[k][0]);
                }
            }

            Sprite[] sprL = activeSprites;
            for (k = 0; k < activeCount; k++) {
                sprL[k].refreshBounds();
                // Only sprites within one and a half slot widths of the screen centre, after the
                // scroll is applied, are marked visible in attrs[6]. Everything farther out is
                // hidden.
                if (abs(sprL[k].x - (getScreenWidth() >> 1) + carouselOffset) > slotWidth * 3 / 2) {
                    sprL[k].params[6] = 0;
                } else {
                    sprL[k].params[6] = 1;
                }
            }

            // Titles are refreshed only when the carousel has settled and the slot really changed,
            // so text does not flicker while it scrolls.
            if (isIdle() && Controller.previousSlot != Controller.currentSlot) {
                checkAchievement(target);
                Sprite.screenSprites[3].setContent(539 + slotTextOffset(target));
                Sprite.screenSprites[4].setContent(552 + slotTextOffset(target));
            }

            int action = findButtonValue(2);

            handleNavigation();
            if (isJustPressed(16416)) {
                action = choiceCodes[choiceIndex];
            } else if (isJustPressed(4112)) {
                playSound(39, 1);
                action = 8;
            } else if (isJustPressed(8256)) {
                playSound(39, 1);
                action = 7;
            } else if (isJustPressed(32768)) {
                action = 44;
            } else if (isJustPressed(65536)) {
                action = 60;
            } else if (isJustPressed(262144) && Sprite.screenSprites[59].params[6] == 1) {
                action = 59;
            }

            // The order of these remaps matters. A locked action 19 becomes 25 (the prompt) when
            // panelsHidden is false and is dropped when panelsHidden is true. For 17, panelBShown is checked
            // after panelsHidden, so with both set the result is 15, not 31.
            if (!hasAmulet && action == 19) {
                if (!panelsHidden) {
                    action = 25;
                } else {
                    action = -1;
                }
            }
            if (panelsHidden && action == 17) {
                action = 31;
            }
            if (panelBShown && action == 17) {
                action = 15;
            }

            // Plays the confirm sound for most actions and the back sound for 59. Scroll, prompt
            // and purchase actions are excluded because they play their own sound or none.
            if (action != -1 && action != 18 && action != 7 && action != 8 && action != 25 && action != 31 && action != 36) {
                if (action == 59) {
                    playSound(37, 1);
                } else {
                    playSound(38, 1);
                }
            }

            int v;
            switch (action) {
                case 1:
                    if (operatorUrlEnabled) {
                        openUrl(operatorUrl);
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
                    k = randomInt(0, endlessMapIds.length);
                    endlessMapId = endlessMapIds[k];
                    // useAltAssets is set when the random index falls in the upper half of endlessMapIds.
                    useAltAssets = k >= endlessMapIds.length / 2;
                    for (k = 0; k < 5; k++) {
                        if (hasFlag4(k)) {
                            Controller.activeSlot = k;
                            break;
                        }
                    }
                    reopenRunSetup = true;
                    setState(36);
                    loadMission(0, 7);
                    endlessPending = true;
                    break;
                case 43:
                case 42:
                    setState(9);
                    break;
                case 25:
                    playSound(37, 1);
                    if (adFlag) {
                        Sprite.setText(2048, formatWith(stringFromId(818), "" + (3 - attemptsUsed)));
                        showMessagePopup(730, 2048);
                    } else {
                        showMessagePopup(789, 788);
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
                        endlessPending = false;
                        removeFlags(1);
                        setState(36);
                    }
                    break;
                case 15:
                    Sprite.setText(2048, formatWith(stringFromId(818), "" + (3 - attemptsUsed)));
                    showMessagePopup(730, 2048);
                    break;
                case 31:
                case 36:
                    k = target;

                    // Without in-app purchase only the second price, suitPrices[k][1], can be
                    // paid, and only for a slot that already has flag 1 but not flag 2.
                    if (!isIapEnabled()) {
                        if (hasFlag1(k) && !hasFlag2(k)) {
                            v = suitPrices[k][1];
                            // Coins are spent first and points cover any shortfall. With v 50 and
                            // coinBalance 30, addPoints(-20) is called and coinBalance becomes 0. If coins
                            // plus points cannot cover v, nothing is spent.
                            if (coinBalance + pointBalance < v) {
                                playSoundIfNotPlaying(37, 1);
                                showMessagePopup(373, 887);
                                break;
                            }
                            if (coinBalance >= v) {
                                playSound(13, 1);
                                coinBalance -= v;
                            } else {
                                addPoints(-(v - coinBalance), true);
                                coinBalance = 0;
                            }
                            // Flag bits 0xa are ORed in. The cash purchase below ORs 0xb, which
                            // also sets bit 0x1.
                            achievementFlags[k] |= 0xa;
                            pushMainScreenDefault();
                            // This runs only on the first purchase. It sets entries 2 and 3 of
                            // both arrays together, and later purchases leave them alone.
                            if (!tutorialUnlocked[2]) {
                                tutorialUnlocked[2] = true;
                                tutorialDone[2] = true;
                                tutorialUnlocked[3] = true;
                                tutorialDone[3] = true;
                            }
                            saveHeader();
                            updateSuitView(Controller.currentSlot);
                        }
                        break;
                    }

                    // A slot without flag 1 is bought with money at suitPrices[..][0]. If the
                    // player cannot afford it, the shop (state 24) opens with cashMode off.
                    if (!hasFlag1(k)) {
                        if (!Controller.canAfford(suitPrices[Controller.currentSlot][0])) {
                            pushMainScreenDefault();
                            cashMode = false;
                            addFlags(4096);
                            setState(24);
                            playSound(37, 1);
                            break;
                        }
                        Controller.addMoney(-suitPrices[Controller.currentSlot][0]);
                        achievementFlags[Controller.currentSlot] |= 0xb;
                        pushMainScreenDefault();
                        if (!tutorialUnlocked[2]) {
                            tutorialUnlocked[2] = true;
                            tutorialDone[2] = true;
                            tutorialUnlocked[3] = true;
                            tutorialDone[3] = true;
                        }
                        saveHeader();
                        updateSuitView(Controller.currentSlot);
                        break;
                    }

                    if (!hasFlag2(k)) {
                        // Slots 1 and 2 take their second price from coins and points and open the
                        // shop in cashMode when short. The other slots pay suitPrices[k][2] in
                        // money.
                        if (k == 1 || k == 2) {
                            v = suitPrices[k][1];
                            if (coinBalance + pointBalance < v) {
                                cashMode = true;
                                addFlags(4096);
                                setState(24);
                                break;
                            }
                            if (coinBalance >= v) {
                                coinBalance -= v;
                            } else {
                                addPoints(-(v - coinBalance), true);
                                coinBalance = 0;
                            }
                            achievementFlags[k] |= 0xa;
                            pushMainScreenDefault();
                            if (!tutorialUnlocked[2]) {
                                tutorialUnlocked[2] = true;
                                tutorialDone[2] = true;
                                tutorialUnlocked[3] = true;
                                tutorialDone[3] = true;
                            }
                            saveHeader();
                            updateSuitView(Controller.currentSlot);
                        } else {
                            if (!Controller.canAfford(v = suitPrices[k][2])) {
                                cashMode = false;
                                addFlags(4096);
                                setState(24);
                                playSound(37, 1);
                                break;
                            }
                            Controller.addMoney(-v);
                            achievementFlags[k] |= 0xa;
                            pushMainScreenDefault();
                            if (!tutorialUnlocked[2]) {
                                tutorialUnlocked[2] = true;
                                tutorialDone[2] = true;
                                tutorialUnlocked[3] = true;
                                tutorialDone[3] = true;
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
                    showMessagePopup(894, id);
                    break;
                case 44:
                    setSlotState(4, 1);
                    setState(39);
                    break;
                case 60:
                    iconDialogOpen = true;
                    pushIcons(38);
                    break;
                default:
                    break;
            }

            // autoScrollPending is set when the screen is entered, so the first update starts one
            // forward scroll step automatically and then clears the flag.
            if (autoScrollPending) {
                startScroll(1);
                autoScrollPending = false;
            }
        }

        if (mode == 2) {
            GameBase.clearArea(0, 0, getScreenWidth(), getScreenHeight());

            int d1 = sprites[63].getFrameWidth(0);
            // The background offset moves 64 units per frame, a quarter pixel in 8-bit fixed
            // point. The modulo keeps it within one frame width.
            if ((scrollLimit -= 64) <= -(d1 << 8)) {
                scrollLimit %= d1 << 8;
            }
            sprites[63].drawFrame(graphics, 0, 0, 0, 0, 0);

            drawScreenSprites();
            renderOverlay();

            if (iconDialogOpen) {
                drawIconSprites();
            }
            if (energyPopupOpen) {
                drawPanelSprites();
            }
        }

        if (mode == 3) {
            Sprite.prepareMainScreen();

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

    private static void updateOperatorLink() {
        if (!operatorUrlEnabled) {
            Sprite.screenSprites[1].setVisible(false);
            removeItem(1, true);
        } else {
            Sprite.screenSprites[1].setVisible(true);
        }
        pushMainScreen(4);
    }

    public static void tickAnimation() {
        // The sound is played on every fourth call only.
        if (++animTick % 4 == 0) {
            playSoundIfNotPlaying(79, 1);
        }
    }

    private static void startMenuMusic() {
        removeFlags(8192);
        playSoundIfNotPlaying(8, 1);
    }

    /**
     * Records where this scroll starts. The update loop then moves carouselOffset until it is
     * scrollSteps slot widths away from anchorPos.
     */
    private static void startScroll(int direction) {
        comboCount = direction;
        anchorPos = carouselOffset;
        scrollSteps = 1;
        isScrolling = true;
        resetPanels();
        removeItem(61, true);
        removeItem(1, true);
        removeItem(42, true);
        removeItem(44, true);
    }

    private static int slotTextOffset(int slot) {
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
            list[from].params[3] += delta;
        }
    }

    private static void updateResetItem() {
        items[52].setChecked(Settings.values[0] == 0);
    }

    private static void runOptionsMenu(int phase) {
        if (phase == 0) {
            setSoftKeys(-1, -1);
            clearSprites();
            openOptionsScreen(6);
            Sprite sprite;
            (sprite = Sprite.itemSprites[0]).refreshBounds();
            bounds[0] = sprite.x + sprite.params[4];
            bounds[1] = sprite.y + sprite.params[5];
            bounds[2] = sprite.params[6];
            bounds[3] = sprite.params[7];

            System.arraycopy(Sprite.itemSprites, 0, items, 0, Sprite.itemCount);
            buttonCount = Sprite.itemCount;
            items[11].setContent(sfxOn ? 37 : 38);
            items[8].setContent(musicOn ? 37 : 38);

            int offset = 0;
            // When rows 1 and 3 are hidden, the rows below move by half the height difference
            // between items 1 and 7.
            if (!supportUrlEnabled) {
                items[1].setVisible(supportUrlEnabled);
                items[3].setVisible(supportUrlEnabled);
                offset = (items[1].params[3] - items[7].params[3]) / 2;
                shiftSprites(items, 4, 22, offset);
            }

            for (int k = 23; k < 27; k++) {
                items[k].setVisible(pushNotificationsOn);
            }
            if (pushNotificationsOn) {
                items[26].setToggled(menuOpen);
                shiftSprites(items, 23, 26, offset);
            } else {
                // With rows 23 to 26 hidden, their height is added to the offset so the later rows
                // close the gap.
                offset += items[23].params[3] - items[27].params[3];
            }

            // Rows from 35 to the end move by the accumulated offset, less the spacing between
            // items 35 and 27.
            offset -= items[35].params[3] - items[27].params[3];

            if (offset != 0) {
                shiftSprites(items, 35, buttonCount - 1, offset);
            }

            for (int j = 0; j < buttonCount; j++) {
                items[j].refreshBounds();
            }

            // listBottom is set 40 pixels below the last item. It is computed after every item has
            // been laid out again, so shifted positions are included.
            listBottom = items[buttonCount - 1].y + 40;
            listTop = bounds[1];

            updateResetItem();
            openScreenAndSlots(38, 151, 155);
            iconDialogOpen = false;
            openLoadingScreen(63);
            runSetupOpen = false;
            openMainScreen(3);
            redrawSlot(3);
            pushMainScreen(3);

            // Focuses the first shown, focusable item and returns right away, skipping nothing
            // else because this is the last step of phase 0.
            for (int j = 0; j < buttonCount; j++) {
                Sprite item;
                if ((item = items[j]).isVisible() && item.isFocusable()) {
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

            if (iconDialogOpen) {
                // Either the back key or button value 2 cancels. Confirming resets state and the
                // controller, and both paths then close the dialog and go to state 9.
                if (wasReleased(65536) || btn == 2) {
                    playSound(37, 1);
                } else if (isJustPressed(32768)) {
                    playSound(38, 1);
                    resetGameProgress();
                    Controller.reset(0);
                } else {
                    return;
                }
                iconDialogOpen = false;
                updateResetItem();
                pushMainScreen(3);
                setState(9);
                return;
            }

            if (isJustPressed(65536)) {
                playSound(37, 1);
                setState(6);
                return;
            }

            moveCursor();

            int hit = -1;
            list = items;
            for (int k = 0, n = buttonCount; k < n; k++) {
                // An item counts as pressed only when state[0] is 3 and state[6] names its own
                // index. A release that started on another item is therefore ignored.
                if (list[k] != null && list[k].isVisible() && !list[k].isLocked() && list[k].state[0] == 3 && list[k].state[6] == k) {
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
                    playSound(38, 1);
                }
            }

            if (hit == 1) {
                stopAllSounds();
                // Waits one second after clearing keys before opening the link.
                try {
                    Thread.sleep(1000L);
                } catch (Exception ex) {}
                openUrl(getLinkUrl());
                return;
            }
            if (hit == 52) {
                iconDialogOpen = true;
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
                sfxOn = !sfxOn;
                items[11].setContent(sfxOn ? 37 : 38);
                if (sfxOn) {
                    stopMusicOrEffects(true);
                    try {
                        Thread.sleep(50L);
                    } catch (Exception ex) {}
                    try {
                        Thread.sleep(500L);
                    } catch (Exception ex) {}
                    playSoundIfNotPlaying(38, 1);
                } else {
                    stopEffects();
                }
            } else if (hit == 7) {
                musicOn = !musicOn;
                items[8].setContent(musicOn ? 37 : 38);
                if (musicOn) {
                    if (gameState == 11) {
                        playSoundIfNotPlaying(7, 1);
                    } else {
                        playSoundIfNotPlaying(8, 1);
                    }
                } else {
                    stopMusicOrEffects(true);
                }
            }
        } else if (phase == 2) {
            drawScreenSprites();
            drawItemStrip();
            if (iconDialogOpen) {
                drawIconSprites();
            }
            if (runSetupOpen) {
                drawMenuSprites();
            }
        }
    }

private static void updateScrollButtons() {
	// The left button is enabled while item 1 is scrolled past zero, and the right button while it
	// is still above rightLimit.
	Sprite.screenSprites[5].setEnabled(Sprite.screenSprites[1].state[2] < 0);
	Sprite.screenSprites[6].setEnabled(Sprite.screenSprites[1].state[2] > rightLimit);
}


    /**
     * Event 0 builds the screen, 1 handles input, 2 draws and 3 tears down. Any other value does
     * nothing.
     */
    private void runPauseMenu(int event){
        if (event==0) {
            // Screens 17 and 13 are opened from this screen by choices 19 and 20. Skipping them
            // here means back returns to the screen before those sub-screens, not into them.
            if (lastScreen!=17&&lastScreen!=13) {
                actionStep=lastScreen;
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
            iconDialogOpen=false;
            Sprite.resetAll();
            loadOpcodeBlocks(blockCache[38],7);
            dirty=true;
            int iconScreen = 3;
            int iconStart = 502;
            int iconEnd = 503;
            setIconSlots(iconScreen, iconStart, iconEnd);
            runSetupOpen=false;
            setSoftKeys(-1, -1);
            openMainScreen(13);
            redrawSlot(13);
            if (!supportUrlEnabled) {
                Sprite.screenSprites[26].setVisible(false);
                Sprite.screenSprites[34].setVisible(false);
                // The offset is read from sprites 26 and 27 before any shift, so sprites 6 to 42
                // move up by the gap between those two.
                int shift=Sprite.screenSprites[26].params[3]-Sprite.screenSprites[27].params[3];
                shiftSprites(Sprite.screenSprites, 6, 42, shift);
                pushMainScreen(13);
            }

            for (int idx=0;idx<Sprite.screenCount;idx++) {
                Sprite.screenSprites[idx].refreshBounds();
            }

            Sprite.screenSprites[11].setContent(sfxOn?37:38);
            Sprite.screenSprites[9].setContent(musicOn?37:38);
            if (supportUrlEnabled) {
                setItems(4, pauseChoicesWithQuit, 9);
            }else{
                setItems(4, pauseChoices, 9);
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
          
            checkButtonPress();
            int choice=findButtonValue(3);
            handleNavigation();
                
            
                            // A choice is only taken on a fresh press, so holding the key does not
                            // repeat the action every frame.
                            if (isJustPressed(32768) || isJustPressed(16416)) {
                                choice = choiceCodes[choiceIndex];
                            }
            
            // While the code-entry dialog is open, it takes all input. Nothing below runs until it
            // closes.
            if (iconDialogOpen) {
                if (wasReleased(65536)||choice==2) {
                    playSound(37, 1);
                    iconDialogOpen=false;
                    pushMainScreen(13);
                    Sprite.screenSprites[24].setSelected(false);
                    Sprite.screenSprites[25].setSelected(false);
                    choiceIndex=0;
                    return;
                }
                if (!isJustPressed(32768)) {
                    return;
                }
                playSound(38, 1);
                iconDialogOpen=false;
                // 503 is the end value set by choice 25, so this branch handles the dialog opened
                // by that choice. It returns to the previous screen instead of entering state 6.
                if (Sprite.iconSprites[4].params[5]==503) {                    if (tutorialDone[2]) {
                        // Attempts are only counted while tutorialDone[2] is set. The third
                        // attempt sets tutorialDone[3], and later attempts keep it set.
                        attemptsUsed++;
                        if (attemptsUsed>=3) {
                            tutorialDone[3]=true;
                        }
                    }
                    saveHeader();
                    GameBase.quit();
                    return;
                }
                // With tutorialsOn on, currentStep and bannerTop are cleared before the new state starts.
                if (tutorialsOn) {
                    bannerTop=0;
                    currentStep=null;
                }
                buttons=null;
                if (tutorialDone[2]) {
                    attemptsUsed++;
                    if (attemptsUsed>=3) {
                        tutorialDone[3]=true;
                    }
                }
                startLoadSequence(loadScripts[2], 6);
                return;
            }
            if (runSetupOpen) {
                if (wasReleased(65536)||choice==2) {
                    playSound(37, 1);
                    runSetupOpen=false;
                    pushMainScreen(13);
                    Sprite.screenSprites[25].setSelected(false);
                    choiceIndex=0;
                    return;
                }
                if (wasReleased(32768)) {
                    playSound(38, 1);
                    runSetupOpen=false;
                    GameBase.quit();
                    return;
                }
                return;
            }
            // Confirm sound 38 for ordinary choices. Back and cancel get sound 37 below, and
            // the toggles 7 and 8 choose their own sound.
            if (choice!=-1&&choice!=27&&choice!=3&&!wasReleased(196608)&&!wasReleased(65536)&&choice!=7&&choice!=8) {
                playSound(38, 1);
            }
            // Choice 27, choice 3 or the released cancel keys all leave to actionStep, which was
            // recorded in event 0.
            if (choice==27||choice==3||wasReleased(196608)||wasReleased(65536)) {
                playSound(37, 1);
                setState(actionStep);
                gameHeld=false;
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
                GameBase.quit();
            }else if (choice==7) {
                // Toggling flips the sprite frame between 37 (on) and 38 (off), matching the frame
                // set in event 0.
                sfxOn=!sfxOn;
                Sprite.screenSprites[11].setContent(sfxOn?37:38);
                if (sfxOn) {
                    stopMusicOrEffects(true);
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
                    playSoundIfNotPlaying(38, 1);
                    return;
                }
                stopEffects();
                return;
            }else if (choice==19) {
                setState(17);
                return;
            }else if (choice==20) {
                setState(13);
                return;
            }else if (choice==24) {
                iconDialogOpen=true;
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
                    iconDialogOpen=true;
                    int iconScreen = 0;
                    int iconStart = 502;
                    int iconEnd = 503;
                    setIconSlots(iconScreen, iconStart, iconEnd);
                    pushIcons(38);
                    return;
                } 

                if (choice==8) {
                    musicOn=!musicOn;
                    Sprite.screenSprites[9].setContent(musicOn?37:38);
                    if (musicOn) {
                        playSoundIfNotPlaying(7, 1);
                        return;
                    }
                    stopMusicOrEffects(true);
                }
            }
            return;
        }
        else if (event==2) {
            drawScreenSprites();
            if (iconDialogOpen) {
                drawIconSprites();

                return;
            }
            if (runSetupOpen) {
                dimScreen();
            
                for (int idx=0;idx<Sprite.overlayCount;idx++) {
                    Sprite sprite;
                    if ((sprite=Sprite.overlays[idx])!=null) {
                        sprite.draw();
                    }
            }
        }
        }
        else if (event==3) {
            // Collision flags are cleared only when leaving from or going to state 6.
            if (pendingState==6||nextState==6) {
               
                clearFlags(boostEquipped, false);
            }
            stopMusicOrEffects(true);
        }
    
    }

    static void setTarget(int p) {
        pendingAction=p;
    }
    
    static int getTarget() {
        return pendingAction;
    }

    /**
     * When record is true and boostEquipped[2] is set, the base reward doubles on every call.
     * Two calls quadruple it, so it must be called once per result. For example, 150 becomes 300.
     */
    private static void refreshScore(boolean record) {
        int limit = Controller.getBaseReward();
        if (record&&boostEquipped[2]) {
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
        // In mode 7 the record flag is decided against endlessBest before endlessBest is updated below.
        // The order of these two steps matters.
        if (record&&isMode7()) {
            newRecord=endlessBest<currentScore;
        }
        if (endlessBest< currentScore&&isMode7()) {
            endlessBest=currentScore;
            endlessBestSlot=Controller.currentSlot;
        }
    }
    
    private void resetProgress() {
        targetText="0";
        cashKey="0";
        countedReward =0;
        countedScore =0;
        countUpDone=false;
        countedTarget=0;
        countedCollected =0;
        for (int idx=0;idx<resultRows.length;idx++) {
            resultRows[idx]=null;
        }
        countPhase=0;
    }
    
    private void runResultsScreen(int event) {
        // Event 4 plays sound 60 on every call until countUpDone is set.
        if (event==4&&!countUpDone) {
            playSound(60,300);
        }
        if (event==0) {
            buttons=null;
            pickNextScript();
            openOptionsScreen(46);
            setSoftKeys(-1, -1);
            openMainScreen(5);
            redrawSlot(5);
            refreshScore(false);
            for (int idx=0;idx<Sprite.screenCount;idx++) {
                if (idx>=ranges[0]) {
                    Sprite.screenSprites[idx].setVisible(false);
                }
                // Sprites from ranges[0] upward start hidden. States 34 and 35 then show only
                // their own sub-range, and stage kind 7 in state 35 uses ranges[4..5] instead of
                // ranges[2..3].
                if (gameState==34&&idx>=ranges[0]&&idx<=ranges[1]) {
                    Sprite.screenSprites[idx].setVisible(true);
                }
                if (gameState==35) {
                    Sprite.screenSprites[34].setFlashing(false);
                    if (currentMode==7) {
                        if (idx>=ranges[4]&&idx<=ranges[5]) {
                            Sprite.screenSprites[idx].setVisible(true);
                        }
                    }
                    else if (idx>=ranges[2]&&idx<=ranges[3]) {
                        Sprite.screenSprites[idx].setVisible(true);
                    }
                }
            }
            if (currentMode==7) {
                Sprite.screenSprites[37].setVisible(false);
                Sprite.screenSprites[32].setVisible(true);
                Sprite.screenSprites[28].setVisible(true);
                Sprite.screenSprites[29].setVisible(true);
            }
            int bonusCount=0;
            if (boostEquipped[2]) {
                bonusCount+=2;
            }
            if (bonusCount!=0&&Sprite.screenSprites[41]!=null) {
                Sprite.screenSprites[41].setVisible(true);
                Sprite.screenSprites[41].params[5]=86;
            }
            if (Sprite.screenSprites[42]!=null) {
                int badge=0;
                // The badge is (difficulty-1)*3 plus 88, but only in mode 7 and only when that
                // product is nonzero. Difficulty 1 leaves 0, so no badge is shown. Difficulty 3
                // gives 6+88=94.
                if (isMode7()&&(badge+=(Controller.difficulty-1)*3)!=0) {
               
                badge+=88;
            }
                Sprite.screenSprites[42].params[5]= (short)badge;
                }
            if (newRecord&&isMode7()) {
                Sprite.screenSprites[35].params[5]=820;
            }
            // Coming from a run (43, through the loading screen 49), the count-up starts at
            // phase 0. From any other screen it jumps straight to phase 4 with countedScore already
            // at the score, so only the final total is shown.
            if (lastScreen==49) {
                countPhase=0;
                playSound(60,300);
            }else {
                countPhase=4;
                countedScore = Controller.getScore();
            }
            countUpDone=false;
            countStep=15;
            rewardStep=3;
            rowSettled=false;
            settleFrames=0;
            // Sprites 5, 4 and 28 stay locked until countUpDone is set (in the update below).
            removeFlags(7168);
            saveHeader();
            GameBase.resetAnimations();
                Sprite.screenSprites[5].setLocked(true);
            Sprite.screenSprites[4].setLocked(true);
            Sprite.screenSprites[28].setLocked(true);
            if (lastScreen==45&&!actionSent) {
                energyPopupOpen=true;
                setHighlighted(true);
            }
            pushResultsButtons();
        }
        if (event==3) {
            stopSound(60);
            resetProgress();
        }
        if (event==1) {
            int choice=-1;
            // Later checks overwrite earlier ones, so a fresh 32768 press wins over 65536, and
            // both win over 16416. Neither is taken while energyPopupOpen is set. 16416 acts on
            // its press, so the release of the press that skipped the count-up does not continue.
            if (isJustPressed(16416)) {
                choice=5;
            }
            if (isJustPressed(65536)&&!energyPopupOpen) {
                    choice=28;
                }
            if (isJustPressed(32768)&&!energyPopupOpen) {
                choice=4;
            }
            // Choices act only after the count-up has finished or been skipped.
            if (countUpDone) {
                if (tutorialsOn&&updateOverlay()) {
                    return;
                }
                if (5==choice) {
                    // For stage kind 7, lanes that are already finished also reload their item
                    // tables.
                    if (currentMode==7) {
                        if (canStartRun()) {
                            reopenRunSetup=true;
                            loadMission(0,7);
                            endlessPending=true;
                            setState(36);
                            playSound(38, 1);
                        } else {
                            if (isIapEnabled()) {
                                energyPopupOpen=true;
                                setHighlighted(true);
                                pushItems(46);
                            }
                            else {
                                showMessagePopup(520, 993);
                            }
                            playSound(37, 1);
                        }
                        // gameOverShown is true on every state except 34, whether or not play can
                        // continue.
                        gameOverShown=gameState!=34;
                        if (isLaneFinished(0)) {
                            setItems(12, endlessSetupChoices1, 9);
                        }
                        if (isLaneFinished(1)) {
                            setItems(12, endlessSetupChoices2, 9);
                        }
                        if (isLaneFinished(2)) {
                            setItems(12, endlessSetupChoices3, 9);
                        }
                    }
                    else {
                        if (canStartRun()) {
                            if (gameState==34) {
                                startLoadSequence(loadScripts[2], 36);
                            }
                            else {
                                reopenRunSetup=true;
                                endlessPending=currentMode==7;
                                setItems(12, runSetupChoices, 9);
                                setState(36);
                            }
                            playSound(38, 1);
                        }
                        else {
                            playSound(37, 1);
                            if (isIapEnabled()) {
                                energyPopupOpen=true;
                                setHighlighted(true);
                                pushItems(46);
                            }
                            else {
                                showMessagePopup(520, 993);
                            }
                        }
                        // Without in-app purchases, mode 7 always sets endlessPending, even after the
                        // purchase prompt path.
                        if (!isIapEnabled()&&isMode7()) {
                            endlessPending=true;
                        }
                        gameOverShown=gameState!=34;
                    }
                }
                if (4==choice) {
                    playSound(38, 1);
                    setState(39);
                }
                if (gameState!=34&&gameState==35&&choice==28) {
                    playSound(37, 1);
                    removeFlags(1);
                    startLoadSequence(loadScripts[2], currentMode==7?6:36);
                    return;
                }
            }
            // The results become usable once phase 4 has caught up with the score. Pressing 16416
            // skips the count-up at any phase.
            if (!countUpDone&&(countPhase==4&& countedScore >=Controller.getScore()||isJustPressed(16416))) {
                countUpDone=true;
                if (Sprite.screenSprites[42]!=null&&Sprite.screenSprites[42].params[5]!=0) {
                    Sprite.screenSprites[42].setFlashing(true);
                }
                boolean value = false;
                Sprite.screenSprites[5].setLocked(value);
                Sprite.screenSprites[4].setLocked(value);
                Sprite.screenSprites[28].setLocked(value);
                pushResultsButtons();
                stopSound(60);
                if (!energyPopupOpen) {
                    pushMainScreen(5);
                }
            }
            // The results count up one after another, speeding up past 100.
            if (countPhase==0) {
                // Each phase counts toward its target and clamps any overshoot in the else branch.
                // The phase then advances only after the draw pass has set rowSettled, that is
                // after more than 5 drawn frames at the target.
                if (countedReward <Controller.getBaseReward()) {
                    // Past 100 the step grows with the value. At countedReward=250, countStep becomes
                    // 250/100*5+3=13. Phase 0 itself still steps by rewardStep, and countStep feeds the
                    // next phase.
                    if ((countedReward +=rewardStep)>100) {
                        countStep=countedReward/100*5+3;
                    }
                }else {
                    countedReward =Controller.getBaseReward();
                    if (rowSettled) {
                        settleFrames=0;
                        countPhase=1;
                        rowSettled=false;
                    }
                }
            }else if (countPhase==1) {
                if (countedTarget<pendingAction) {
                    // Phase 1 steps by countStep/3. With countStep=13 that is 4. At
                    // countedTarget=250, countStep becomes 11.
                    if ((countedTarget +=countStep/3)>100) {
                        countStep=countedTarget/100*5+1;
                    }
                }else {
                    countedTarget=pendingAction;
                    if (rowSettled) {
                        countStep=3;
                        settleFrames=0;
                        rowSettled=false;
                        countPhase=2;
                    }
                }
            }else if (countPhase==2) {
                if (countedCollected <Controller.getMetresRun()) {
                    // Phases 2 and 4 step by countStep directly. At 250, countStep becomes 2*5+4=14.
                    if ((countedCollected +=countStep)>100) {
                        countStep=countedCollected/100*5+4;
                    }
                }
                else {
                    countedCollected =Controller.getMetresRun();
                    if (rowSettled) {
                        settleFrames=0;
                        countPhase=3;
                        rowSettled=false;
                    }
                }
            }
            else if (countPhase==4) {
                if (countedScore <Controller.getScore()) {
                    if ((countedScore +=countStep)>100) {
                        countStep=countedScore/100*5+4;
                    }
                }
                else {
                    // Phase 4 is the last phase, so reaching the score only resets the timer.
                    // countUpDone is set above, once phase 4 has caught up.
                    countedScore = Controller.getScore();
                    if (rowSettled) {
                        settleFrames = 0;
                    }
                }
            }
            handleEnergyPopup(32);
        }
        if (event==2) {
            if (countUpDone) {
                Sprite.screenSprites[17].setStyle(3);
                Sprite.screenSprites[17].setFlashing(true);
                Sprite.screenSprites[17].setColor(8);
                Sprite.screenSprites[27].setStyle(3);
                Sprite.screenSprites[27].setFlashing(true);
                Sprite.screenSprites[27].setColor(8);
                if (isMode7()) {
                    Sprite.screenSprites[27].setFlashing(false);
                }
            }
            drawScreenSprites();
            if (gameState==34) {
                Sprite.screenSprites[23].draw(GameBase.graphics,0,0);
            }
            else if (!isMode7()) {
                Sprite.screenSprites[30].draw(GameBase.graphics,0,0);
            }
            else {
            Sprite.screenSprites[35].draw(GameBase.graphics,0,0);
            }
            Sprite.screenSprites[3].draw();
            Sprite.screenSprites[3].update(frameDelta);
            // Once countUpDone, only the overlay and the energy popup are drawn over the finished
            // totals.
            if (countUpDone) {
            if (renderOverlay()) {
                    return;
                }
                if (energyPopupOpen) {
                    drawPanelSprites();
                }
                return;
            }
            // Each phase keeps drawing the rows of earlier phases. A row's text drops from 150 to
            // 100 once its value reaches its target.
            if (countPhase>=0) {
                resultRows[2] = Sprite.screenSprites[8];
                resultRows[3] = Sprite.screenSprites[9];
                resultRows[2].draw();
                int offset=50;
                if (countedReward >=Controller.getBaseReward()) {
                    if (!rowSettled&&countPhase==0) {
                        if (++settleFrames>5) {
                            rowSettled=true;
                        }
                        offset=0;
                    }
                }
                if (countedReward >=Controller.getBaseReward()) {
                    offset=0;
                }
                Sprite.screenSprites[17].setStyle(3);
                Sprite.screenSprites[17].setFlashing(true);
                if (countedReward >=Controller.getBaseReward()) {
                    Sprite.screenSprites[17].setColor(8);
                }else {
                    Sprite.screenSprites[17].setColor(7);
                }
                resultRows[3].refreshBounds();
                Sprite.drawText(new StringBuffer().append(GameBase.formatNumber(countedReward,0)).append("").toString(),resultRows[3].posX,resultRows[3].posY,resultRows[3].params[4],resultRows[3].params[9],resultRows[3].params[6],100+offset);
            }
            if (countPhase>=1) {
                resultRows[4] = Sprite.screenSprites[6];
                resultRows[5] = Sprite.screenSprites[7];
                resultRows[4].draw();
                if (countedTarget>=pendingAction&&!rowSettled&&countPhase==1) {
                    if (++settleFrames>5) {
                        rowSettled=true;
                    }
                }
                resultRows[5].refreshBounds();
                Sprite.drawText(new StringBuffer().append(GameBase.formatNumber(countedTarget,0)).append("").toString(),resultRows[5].posX,resultRows[5].posY,resultRows[5].params[4],resultRows[5].params[9],resultRows[5].params[6],100);
                GameBase.resetClip();
            }
            if (countPhase>=2) {
                resultRows[0] = Sprite.screenSprites[24];
                if (gameState==35) {
                    if (!isMode7()) {
                        resultRows[0] = Sprite.screenSprites[31];
                    }
                    else {
                        resultRows[0] = Sprite.screenSprites[39];
                    }
                }
                resultRows[1] = Sprite.screenSprites[19];
                resultRows[0].draw();
                int offset = 50;
                if (countedCollected >=Controller.getMetresRun()) {
                    if (!rowSettled&&countPhase==2) {
                        if (++settleFrames>5) {
                            rowSettled=true;
                        }
                        offset=0;
                    }
                }
                if (countedCollected >=Controller.getMetresRun()) {
                    offset=0;
                }
                resultRows[1].refreshBounds();
                // Outside mode 7, this row always shows zero. Mode 7 shows the distance divided by
                // 16, followed by text 956.
                String s=GameBase.formatNumber(0L,0);
                if (isMode7()) {
                    s=new StringBuffer().append(GameBase.formatNumber(Controller.distance/16,0)).append(stringFromId(956)).toString();
                }
                Sprite.drawText(s,resultRows[1].posX,resultRows[1].posY,resultRows[1].params[4],resultRows[1].params[9],resultRows[1].params[6],100+offset);
                GameBase.resetClip();
            }
            int i2 = 3;
            // Phase 3 has no counter of its own and moves to phase 4 during the same draw.
            if (countPhase>=i2&&countPhase==i2) {
                countPhase= 4;
            }
            if (countPhase>=4) {
                resultRows[6] = Sprite.screenSprites[26];
                if (gameState==35) {
                    if (!isMode7()) {
                        resultRows[6] = Sprite.screenSprites[33];
                    }
                    else {
                        resultRows[6] = Sprite.screenSprites[38];
                    }
                }
                resultRows[7] = Sprite.screenSprites[20];
                resultRows[6].draw();
                int i = 50;
                Sprite.screenSprites[27].setStyle(3);
                Sprite.screenSprites[27].setFlashing(true);
                if (isMode7()) {
                    Sprite.screenSprites[27].setFlashing(false);
                }
                if (countedScore >=Controller.getScore()&&!rowSettled&&countPhase==4) {
                    if (++settleFrames>5) {
                        rowSettled=true;
                    }
                    i=0;
                    Sprite.screenSprites[27].setColor(8);
                }else {
                    Sprite.screenSprites[27].setColor(7);
                }
                if (countedScore >=Controller.getScore()) {
                    i=0;
                }
                resultRows[7].refreshBounds();
                Sprite.drawText(new StringBuffer().append(GameBase.formatNumber(countedScore,0)).append("").toString(),resultRows[7].posX,resultRows[7].posY,resultRows[7].params[4],resultRows[7].params[9],resultRows[7].params[6],100+i);
            }else {
                Sprite.screenSprites[27].setFlashing(false);
            }
            if (energyPopupOpen) {
                drawPanelSprites();
        }
        }
    }

    private static void pushResultsButtons() {
        if (energyPopupOpen) {
            pushItems(46);
            return;
        }
        pushMainScreen(5);
    }
    
    private static void addPoints(int amount,boolean penalize) {
        // Any amount changes the total. Only a positive amount saves the header, and only a
        // negative amount with penalize set plays sound 13. Zero does neither.
        pointBalance+=amount;
        if (amount>0) {
            saveHeader();
            return;
        }
        if (amount<0&&penalize) {
            playSound(13,1);
        }
    }
    
    static void setPoints(int value) {
        pointBalance=value;
    }
    
    static int getPoints() {
        return pointBalance;
    }

    static int getCoins() {
        return coinBalance;
    }

    static void setCoins(int value) {
        coinBalance=value;
    }


	// Loading screen: 0 sets up, 1 runs one loading step per call, 2 draws, 3 cleans up.
	private static void runLoadingScreen(int i) {
		switch (i) {
		case 0: {
				stepIndex = 0;
				focusItem = Sprite.createItem((short) GameBase.randomInt(614, 619));
				// Module 30 is always reloaded fresh when the loading screen starts, because the
				// bar widgets draw from it.
				if (moduleSheets[30] != null) {
					moduleSheets[30].release();
					moduleSheets[30] = null;
				}
				if (moduleSheets[30] == null) {
					GameBase.openPack("/7");
					ensureModule(30);
					GameBase.closePack();
				}
			}
			break;
		case 1:
			// Once every loading step has run, the loading screen moves on to the screen that
			// loadingTarget names. For 14 this means clearing flag 1, adjusting time outside mode 7,
			// resetting the controller and starting the game.
			if (stepIndex >= stepCount) {
				if (loadingTarget == 34) {
					setState(34);
				} else if (loadingTarget == 35) {
					setState(35);
				} else if (loadingTarget == 14) {
					removeFlags(1);
					if (!isMode7()) {
						changeEnergy(-1);
					}
					Controller.reset(0);
					startGame();
				}
				return;
			}
			// One loading step per call, each followed by a garbage collection, so releases and
			// loads are spread over frames. Mode 14 frees menu resources and loads game buttons;
			// every other mode frees game resources and loads menu ones.
			switch (stepIndex) {
			case 0: {
				if (loadingTarget != 14) {
					for (int j = 0; j < 52; j++) {
						if (sprites[slotSpriteIds[j]] != null && isAllowed(j)) {
							sprites[slotSpriteIds[j]].release();
							sprites[slotSpriteIds[j]] = null;
						}
					}
					if (!isMode7() && moduleSheets[7] != null) {
						moduleSheets[7].release();
						moduleSheets[7] = null;
					}
				} else {
					for (int j = 0; j < 74; j++) {
						if (isClickable(j) && !isSpecialOption(j) || isHoverable(j)) {
							clearCacheEntry(j);
						}
					}
					releaseModules();
					if (moduleSheets[31] != null) {
						// In group 4, sub-index 0, module 31 keeps its data except parts 0 and 2
						// to 4 instead of being released whole.
						if (4 == currentMode && currentChapter == 0) {
							moduleSheets[31].freePaletteImages(0, 0);
							moduleSheets[31].freePaletteImages(0, 2);
							moduleSheets[31].freePaletteImages(0, 3);
							moduleSheets[31].freePaletteImages(0, 4);
						} else {
							moduleSheets[31].release();
							moduleSheets[31] = null;
						}
					}
					if (moduleSheets[9] != null) {
						moduleSheets[9].release();
						moduleSheets[9] = null;
					}
					if (moduleSheets[2] != null) {
						moduleSheets[2].release();
						moduleSheets[2] = null;
					}
					if (moduleSheets[28] != null) {
						moduleSheets[28].release();
						moduleSheets[28] = null;
					}
					clearMenuSprites();
					for (int j = 0; j < 32; j++) {
						if (moduleSheets[j] != null && isSlotEnabled(j)) {
							moduleSheets[j].release();
							moduleSheets[j] = null;
						}
					}
					if (sprites[57] != null) {
						 sprites[57] = null;
					}
				}
				stepIndex++;
				collectGarbage();
				break;
			}
			case 1: {
				if (loadingTarget != 14) {
					clearCacheEntry(39);
				} else {
					for (int j = 0; j < 74; j++) {
						if (isUsableOption(j)) {
							clearCacheEntry(j);
						}
					}
				}
				stepIndex++;
				collectGarbage();
				break;
			}
			case 2: {
				if (loadingTarget == 14) {
					for (int j = 0; j < 32; j++) {
						if (moduleSheets[j] != null && isSlotEnabled(j)) {
							moduleSheets[j].release();
							moduleSheets[j] = null;
						}
					}
				}
				stepIndex++;
				collectGarbage();
				break;
			}
			case 3: {
				if (loadingTarget != 14) {
					resetSprites();
				}
				stepIndex++;
				collectGarbage();
				GameBase.releaseUnused();
				break;
			}
			case 4: {
				if (loadingTarget == 14) {
					GameBase.openPack("/5");
					for (int j = 0; j < 52; j++) {
						if (sprites[slotSpriteIds[j]] == null && isAllowed(j)) {
							// Each button slot has two flag words: the even one is passed as is,
							// and bit 3 of the odd one becomes the 0/1 argument.
							sprites[slotSpriteIds[j]] = buildWidgetFlagged(slotSpriteIds[j], slotLoadBitsCopy[j << 1], (slotLoadBitsCopy[(j << 1) | 1] & 8) >> 3, true);
						}
					}
					GameBase.closePack();
				}
				stepIndex++;
				collectGarbage();
				break;
			}
			case 5: {
				if (loadingTarget != 14) {
					GameBase.openPack("/11");
					for (int j = 0; j < 74; j++) {
						if (isUsableOption(j)) {
							ensureBlockLoaded(j);
						}
					}
					GameBase.closePack();
				} else if (!isMode7()) {
					GameBase.openPack("/11");
					ensureBlockLoaded(39);
					GameBase.closePack();
				}
				stepIndex++;
				collectGarbage();
				break;
			}
			case 6: {
				if (loadingTarget != 14) {
					GameBase.openPack("/7");
					for (int j = 0; j < 32; j++) {
						if (moduleSheets[j] == null && isSlotEnabled(j)) {
							moduleSheets[j] = buildWidgetFlagged(j, 65535, 0, true);
						}
					}
					if (sprites[57] == null) {
						// Pack "/2" is opened while "/7" is still open, and a single closePack
						// follows.
						GameBase.openPack("/2");
						short[] s = (short[]) GameBase.getData(7);
						sprites[57] = buildWidgetSimple(2, 1);
						sprites[57].setMapping(s);
					}
					GameBase.closePack();
				} else if (!isMode7()) {
					GameBase.openPack("/7");
					moduleSheets[7] = buildWidgetFlagged(7, 0, 0, false);
					GameBase.closePack();
				}
				stepIndex++;
				collectGarbage();
				break;
			}
			case 7:
				stepIndex++;
				collectGarbage();
				break;
			}
			return;
		case 2:
			if (barWidget == null) {
				// The bar is centred horizontally at two thirds of the screen height.
				barWidget = new Entity(moduleSheets[30], GameBase.getScreenWidth() >> 1, (GameBase.getScreenHeight() << 1) / 3);
				barWidget.setAnimation(0);
			}
			if (loadingTarget == 14) {
				if (barWidgetAlt == null) {
					barWidgetAlt = new Entity(moduleSheets[30], 0, 0);
					barWidgetAlt.setAnimation(1);
				}
				barWidgetAlt.draw();
				focusItem.draw(GameBase.graphics, 2, 112);
			}
			barWidget.draw();
			barWidget.update(frameDelta);
			break;
		case 3:
			if (loadingTarget == 14) {
				if (moduleSheets[30] != null) {
					moduleSheets[30].freePaletteImages(0, 0);
					moduleSheets[30].freePaletteImages(0, 1);
					moduleSheets[30].freePaletteImages(0, 2);
					moduleSheets[30].freePaletteImages(0, 3);
					moduleSheets[30].freePaletteImages(0, 9);
				}
				barWidgetAlt = null;
				focusItem = null;
			}
			barWidget = null;
			break;
		}
	}

	private static boolean isAllowed(int id) {
		for (int i = 0; i < allowedIds.length; i++) {
			if (id == allowedIds[i]) return true;
		}
		return false;
	}

	private static boolean isSlotEnabled(int slot) {
		// The mask enables only slots 2 and 28 of moduleSheets.
		if ((0x10000004 & (1 << slot)) != 0) return true;
		return false;
	}
	
	static boolean wasBackReleased() {
		return wasReleased(65536);
	}
	
	static void updateHudBars() {
		int barIndex = 1;
		if (Controller.countPrimary > 0) {
			// Visible bars are packed left to right. Each takes the x of the next button in
			// sequence, so a hidden bar leaves no gap. The frame index is the count minus one,
			// offset by 0, 3 or 6 per bar type.
			buttons[1].posX = buttons[barIndex++].params[2] << 8;
			buttons[1].params[5] = (short)(0 + Controller.countPrimary - 1);
		} else {
			buttons[1].setVisible(false);
		}
		if (Controller.countSecondary > 0) {
			buttons[2].posX = buttons[barIndex++].params[2] << 8;
			buttons[2].params[5] = (short)(3 + Controller.countSecondary - 1);
		} else {
			buttons[2].setVisible(false);
		}
		if (Controller.countTertiary > 0) {
			buttons[3].posX = buttons[barIndex].params[2] << 8;
			buttons[3].params[5] = (short)(6 + Controller.countTertiary - 1);
		} else {
			buttons[3].setVisible(false);
		}
	}

	static void setHighlight(int i) {
		if (i == -1) return;
		buttons[4].params[5] = (short) i;
		buttons[4].setVisible(true);
	}
	
	static void clearHighlight() {
		buttons[4].setVisible(false);
	}

	private static void runMenuStep(int evt) {
		if (evt == 0) {
			setSoftKeys(-1, -1);
			openMainScreen(12);
			redrawSlot(12);
			int d = 0;
			if (pushNotificationsOn){
				Sprite.screenSprites[9].setChecked(menuOpen);
			} else {
				for (int i = 7; i <= 9; i++) {
					Sprite.screenSprites[i].setEnabled(pushNotificationsOn);
				}
				d = Sprite.screenSprites[9].params[3] - Sprite.screenSprites[11].params[3];
			}
			if (d != 0) {
				for (int i = 11; i <= 13; i++) {
					// Sprite positions hold x and y shifted left by 8, while attrs[3] holds the
					// plain value, so both are moved together.
					Sprite.screenSprites[i].posY += d << 8;
					Sprite.screenSprites[i].params[3] += d;
				}
			}
			pushMainScreen(12);
		} else if (evt == 1) {
			checkButtonPress();
			// Leaving this screen plays sound 0x25 and returns to the screen active before it.
			if (findButtonValue(3) == 3 || wasReleased(65536)) {
				playSound(0x25, 0x01);
				setState(lastScreen);
			}
		} else if (evt == 2) {
			drawScreenSprites();
		}
	}
	
	public static void setSoftKeys(int a, int b) {
		if (buttons != null) {
			if (a == 5 || b == 5) {
				buttons[8].setPressed(true);
				buttons[9].setMarked(true);
			} else {
				buttons[8].setPressed(false);
				buttons[9].setMarked(false);
			}
		}
		rightSoftKey = b;
		leftSoftKey = a;
	}
	
	private static void updateSoftKey(int code) {
		if (code == -4) {
			buttons[13].resetAnimation();
			buttons[13].setPressed(true);
			buttons[13].update();
			buttons[13].setPressed(false);
		}
		
	}
	
	private static void updateSoftKeys() {
		// While the base is busy, states 11 and 20 skip refreshing the button animations.
		if (!GameBase.isBusy() || (pendingState != 11 && pendingState != 20)) {
			if (rightSoftKey != -1) {
				if (rightSoftKey == 5) {
					// Code 5 drives buttons 8 and 9 together. Their animation restarts only while
					// no popup is up (actionSent).
					if (!actionSent)
						buttons[8].resetAnimation();
					buttons[8].update();	
					buttons[9].update();	
				} else {
					updateSoftKey(rightSoftKey);
				}
			}
			if (leftSoftKey != -1 && leftSoftKey != 5) {
				updateSoftKey(leftSoftKey);
			}
		}
	}
	
	// Maps a key code to its bit in the key masks.
	private static int keyToBit(int key) {
		switch (key) {
			case -8:
				return 131072;
	
			case -7:
				return 65536;
	
			case -6:
				return 32768;
	
			case -5:
				return 16384;
	
			case -4:
				return 8192;
	
			case -3:
				return 4096;
	
			case -2:
				return 2048;
	
			case -1:
				return 1024;
	
			case 35:
				return 524288;
	
			case 42:
				return 262144;
	
			case 48:
				return 1;
	
			case 49:
				return 2;
	
			case 50:
				return 4;
	
			case 51:
				return 8;
	
			case 52:
				return 16;
	
			case 53:
				return 32;
	
			case 54:
				return 64;
	
			case 55:
				return 128;
	
			case 56:
				return 256;
	
			case 57:
				return 512;
		}
	
		return 0;
	}
	
	protected final void keyPressed(int i) {
		keyDownBits |= keyToBit(i);
		keyLastBits |= keyDownBits;
		keyHeldBits |= keyDownBits;
	}
	
	/**
	 * Releasing only records the bit in keyUpBits; update clears it from the held set, so a press
	 * and release within one frame still show up as pressed in justPressedBits only if the release came in
	 * a later frame.
	 */
	protected final void keyReleased(int i) {
		keyUpBits |= keyToBit(i);
		keyUpBits |= keyToBit(i);
		keyHeldBits &= ~keyUpBits;
	}
	
	public static boolean isKeyPressed(int k) {
		if ((keyLastBits & k) != 0) return true;
		return false;
	}
	
	public static boolean isJustPressed(int k) {
		if ((justPressedBits & k) != 0) return true;
		return false;
	}
	
	public static boolean wasReleased(int k) {
		if ((keyReleasedBits & k) != 0) return true;
		return false;
	}
	
	public static void clearKeys() {
		keyReleasedBits = justPressedBits = keyLastBits = keyHeldBits = 0;
		keyDownBits = keyUpBits = 0;
		pressTicks = -1;
	}

	public static void clearKeyBits(int k) {
		keyLastBits &= ~k;
		justPressedBits &= ~k;
		keyReleasedBits &= ~k;
	}
	
	GameScreen(Object obj, Object obj1) {
		super(obj, obj1);
		GameBase.bindKey(false, 50, 8);
		GameBase.bindKey(false, 52, 10);
		GameBase.bindKey(false, 54, 12);
		GameBase.bindKey(false, 56, 14);
		GameBase.bindKey(false, 53, 11);
		gameState = 1;
		lastScreen = -1;
		pendingState = -1;
		stateChangePending = false;
		stateEnterPending = true;
		frameCounter = 0;
		timeInState = 0;
	}

	public final void onTick() {
		dispatchEvent(2);
		ticksInState++;
		currentTime = System.currentTimeMillis();
		// Garbage is collected at most about once a second from the tick callback.
		if (currentTime - lastGcTime > 1000L) {
			collectGarbage();
			lastGcTime = currentTime;
		}
	}
	
	public final void update() {
		if (GameBase.lastInput() != -1) {
			startTime = GameBase.timeMillis();
		}
		if (GameBase.timeMillis() - startTime > 2000L) {
			startTime = GameBase.timeMillis();
		}
		frameDelta = GameBase.frameMillis;
		if (slowMotion) {
			// While slowMotion is set, frame time is scaled by timeScale percent. For example, 40 ms
			// at timeScale 50 gives 20 ms.
			frameDelta = (frameDelta * timeScale) / 100;
		}
		// A pending switch first sends event 3 to the old state. It then records the old state as
		// lastScreen and makes pendingState the new state. stateEnterPending then makes the same update
		// send event 0 to it.
		if (stateChangePending) {
			dispatchEvent(3);
			stateChangePending = false;
			stateEnterPending = true;
			lastScreen = gameState;
			gameState = pendingState;
			pendingState = -1;
		}
		
		if (stateEnterPending) {
			stateEnterPending = false;
			frameCounter = 0;
			timeInState = 0;
			dispatchEvent(0);
			updatesInState = 0;
			ticksInState = 0;
		}

		if (GameBase.resetInput) {
			clearKeys();
		}
		// framesSincePress counts frames since the last fresh key press.
		if (justPressedBits != 0) {
			framesSincePress = 0;
		}
		framesSincePress++;
		// pressTicks restarts from -1 whenever the held set changes, so it counts frames the same
		// keys have stayed down.
		if (keyLastBits != keyHeldBits) {
			pressTicks = -1;
		}
		if (keyLastBits != 0) {
			pressTicks++;
		}
		// Per-frame key latch. The bits gathered by keyPressed and keyReleased since the last
		// update become this frame's snapshot: keyLastBits takes the held set, justPressedBits the keys
		// pressed and not released this frame, keyReleasedBits the keys released this frame.
		keyLastBits = keyHeldBits;
		justPressedBits = keyDownBits & ~keyUpBits;
		keyReleasedBits = keyUpBits;
		keyHeldBits &= ~keyUpBits;
		keyDownBits = 0;
		keyUpBits = 0;
		dispatchEvent(1);
		updatesInState++;
		frameCounter++;
		timeInState += frameDelta;
		// Timed refill: whole intervals elapsed since energyRefillStart are credited, and the
		// remainder carries over. For example, with intervalMs 60000 and 150000 ms elapsed, count
		// is 2, changeEnergy(2) is called and the stamp advances by 120000, leaving 30000 ms toward
		// the next one. A negative elapsed time, from the clock going back, resets the stamp and
		// credits nothing.
		if (isIapEnabled() && !isEnergyFull()) {
			int elapsed = (int)(GameBase.timeMillis() - energyRefillStart);
			if (elapsed < 0) {
				energyRefillStart = GameBase.timeMillis();
			} else if (elapsed >= intervalMs) {
				int count = elapsed / intervalMs;
				changeEnergy(count);
				energyRefillStart += count * intervalMs;
			}
		}
	}

	public final void pause() {
		super.pause();
		// States above 4, except 49, drop any held touch buttons and stop all sounds when hidden.
		if(gameState > 4 && gameState != 49) {
			releaseButtons();
			stopAllSounds();
		}
		GameBase.clearPointerEvents();
		GameBase.log("-------------------------------------test.................hideNotify");
		dispatchEvent(5);
		stopMusicOrEffects(true);
		GameBase.hidden = true;
	}

	public final void resume() {
		super.resume();
		GameBase.log("-------------------------------------test.................resume");
		dispatchEvent(4);
		if(gameState > 4 && gameState != 49)
			releaseButtons();
		GameBase.hidden = false;
	}

	public final void hideNotify() {
		try {
			super.hideNotify();
		} catch(Exception exception) {}
		if(gameState > 4 && gameState != 49) {
			releaseButtons();
			stopAllSounds();
		}
		GameBase.clearPointerEvents();
		GameBase.log("-------------------------------------test.................hideNotify");
		dispatchEvent(5);
		stopMusicOrEffects(true);
		GameBase.hidden = true;
	}

	public final void showNotify() {
		try {
			super.showNotify();
		} catch(Exception exception) {}
		GameBase.log("-------------------------------------test.................showNotify");
		dispatchEvent(4);
		if(gameState > 4 && gameState != 49)
			releaseButtons();
		GameBase.hidden = false;
	}

	public static void startTransition(int i) {
		beginTransition(i, 0, 100, GameBase.getScreenWidth(), GameBase.getScreenHeight());
	}

	public static void beginTransition(int t, int x, int y, int w, int h) {
		// A negative id does nothing; 0 means the default of 31.
		if (t < 0) return;
		if (t == 0) {
			transitionLength = 31;
		} else {
			transitionLength = t;
		}
		GameBase.openLayer(0, true);
		GameBase.setLayerBounds(0, 0, w, h);
		GameBase.setLayerOffset(x, y);
		transitionFrame = 0;
		transitionActive = true;
	}

	private static void endTransition() {
		GameBase.removeLayer(0);
		GameBase.resetLayers();
		transitionActive = false;
	}

	static void showDialog(int id) {
		GameBase.openLayer(12, true);
		GameBase.setLayerValue(12, 1, id);
		GameBase.setLayerValue(12, 0, 2);
	}


	static void hideDialog() {
		GameBase.closeLayer(12, true);
	}

	private static boolean rectsOverlap(int[] a, int[] b) {
		int ax1 = a[0];
		int ax2 = b[0];
		int ax3 = a[0] + a[2];
		int ax4 = b[0] + b[2];
		int ay1 = a[1];
		int ay2 = b[1];
		int ay3 = a[1] + a[3];
		int ay4 = b[1] + b[3];
		// Edges that only touch count as overlapping, because the comparisons are strict.
		if (ay3 < ay2) return false;
		if (ay1 > ay4) return false;
		if (ax3 < ax2) return false;
		if (ax1 > ax4) return false;
		return true;
	}

	private static void clearButtons() {
		for (int j = 0; j < buttonStates.length; j++) {
			resetButton(j);
		}
		for (int j = 0; j < 5; j++) {
			groupSprites[j] = null;
			groupLastSlot[j] = -1;
		}
		groupDepth = -1;
	}

	private static void trimButtons() {
		if (groupDepth < 0) return;
		// Pops the top button group, resetting exactly the slots it owns.
		int i = (groupDepth == 0) ? 0 : (groupLastSlot[groupDepth - 1] + 1);
		for (int j = groupLastSlot[groupDepth]; i <= j; i++) {
			resetButton(i);
		}
		groupSprites[groupDepth] = null;
		groupLastSlot[groupDepth] = -1;
		groupDepth--;
	}

	private static void resetButton(int i) {
		buttonStates[i][0] = 0;
		buttonStates[i][1] = 0;
		buttonStates[i][2] = 0;
		buttonStates[i][3] = 0;
		buttonStates[i][4] = -1;
		buttonStates[i][5] = -1;
		buttonStates[i][6] = -1;
		buttonStates[i][7] = 0;
	}

	private static void addButton(int index, int group, int x, int y, int w, int h) {
		// When the slot table is full the button is dropped: id becomes -1 and nothing is stored.
		byte id = groupLastSlot[groupDepth] + 1 < buttonStates.length? ++groupLastSlot[groupDepth] : -1;
		if (id > -1) {
			buttonStates[id][0] = x;
			buttonStates[id][1] = y;
			buttonStates[id][2] = w;
			buttonStates[id][3] = h;
			buttonStates[id][4] = 0;
			buttonStates[id][5] = index;
			buttonStates[id][6] = group;
			// Field 7 records the insertion order across all groups.
			buttonStates[id][7] = buttonsAdded++;
			// The slot index is written back into the sprite's vars[12] so that lockButton can
			// find it later.
			if (isIdle() && Sprite.screenSprites != null && Sprite.screenSprites[index] != null) {
				Sprite.screenSprites[index].state[12] = id;
				return;
			}
			if (runSetupOpen && !energyPopupOpen && !iconDialogOpen && Sprite.menuSprites != null
					&& Sprite.menuSprites[index] != null && Sprite.menuSprites[index].isVisible()) {
				Sprite.menuSprites[index].state[12] = id;
			}
		}
	}

	/**
	 * Polling waits until ticksInState reaches 10; ticksInState is zeroed on each state entry and
	 * bumped once per onTick, so the first ten ticks after entering a state ignore the pointer.
	 */
	private static void checkButtonPress() {
		if (groupDepth < 0 || ticksInState < 10) return;
		// The active group's slots run from one past the previous group's last index up to its own
		// last index; group 0 starts at slot 0.
		int slot = (groupDepth == 0) ? 0 : (groupLastSlot[groupDepth - 1] + 1);
		for (; slot <= groupLastSlot[groupDepth]; slot++) {
			if (buttonStates[slot] == null) continue;
			// State -1 marks an empty slot and 4 a locked one; neither reacts to the pointer.
			if (buttonStates[slot][4] == -1 || buttonStates[slot][4] == 4) continue;
			if (gameState == 36 && isIdle() && scrollOffset != -240 * activeChapter && slot == Sprite.screenSprites[190].state[12]) continue;
			int idx = slot;
			// A set top bit in the choice code disables this slot's press handling.
			if ((choiceCodes[idx] & 0x80000000) == 0x80000000) continue;
			int left = buttonStates[idx][0];
			int top = buttonStates[idx][1];
			int width = buttonStates[idx][2];
			int height = buttonStates[idx][3];
			// Button state machine: 0 idle, 1 held, 2 released inside, 3 one tick after release. A
			// release reaches state 2 for one tick, then 3, then returns to 0 on the next tick,
			// except in state 39 where it stays in 3.
			switch (buttonStates[idx][4]) {
			case 0:
				if (GameBase.isPointerIn(left, top, width, height)) {
					if (GameBase.isPointerDown()) {
						applyState(1, idx);
						GameBase.log( "\t\tButton idx " + idx + " set to HELD!" );
						break;
					}
					if (GameBase.isPointerReleased()) {
						applyState(2, idx);
					}
				}
				break;
			case 1:
				// While the pointer stays down inside the bounds the button remains held; lifting
				// inside counts as a release, anything else drops it back to idle.
				if (GameBase.isPointerIn(left, top, width, height) && GameBase.isPointerDown()) break;
				if (GameBase.isReleasedIn(left, top, width, height)) {
					applyState(2, idx);
				} else {
					applyState(0, idx);
				}
				break;
			case 2:
				applyState(3, idx);
				break;
			case 3:
				if (gameState != 39) {
					applyState(0, idx);
				}
				break;
			}
		}
	}

	private static void releaseButtons() {
		GameBase.clearPointerState();
		GameBase.clearPointerEvents();
		if (groupDepth <= -1) return;
		int i = (groupDepth == 0) ? 0 : (groupLastSlot[groupDepth - 1] + 1);
		for (; i <= groupLastSlot[groupDepth]; i++) {
			if (buttonStates[i] == null) continue;
			if (buttonStates[i][4] == 4 || buttonStates[i][4] == 0) continue;
			buttonStates[i][4] = 0;
			applyState(0, i);
			GameBase.log("button state " + buttonStates[i][4]);
		}
	}

	private static int findButtonValue(int state) {
		if (groupDepth < 0) return -1;
		int i = (groupDepth == 0) ? 0 : (groupLastSlot[groupDepth - 1] + 1);
		for (int j = groupLastSlot[groupDepth]; i <= j; i++) {
			if (buttonStates[i][4] == state) {
				return buttonStates[i][5];
			}
		}
		return -1;
	}
	
	private static void pushIcons(int id) {
		pushSprites(id, Sprite.iconSprites, Sprite.iconCount, true);
	}

	private static void pushMenu(int id) {
		pushSprites(id, Sprite.menuSprites, Sprite.menuCount, true);
	}

	private static void pushItems(int id) {
		// The id argument is ignored here; item buttons always use group 46.
		pushSprites(46, Sprite.itemSprites, Sprite.itemCount, true);
	}

	private static void pushPopup(int id) {
		pushSprites(id, Sprite.popups, Sprite.popupCount, false);
	}

	private static void pushSprites(int id, Sprite[] list, int count, boolean checkAccess) {
		if (checkAccess) {
			clearButtons();
		}
		groupSprites[++groupDepth] = list;
		// A new group starts right after the previous group's last slot, or at the start of the
		// table for the first group.
		groupLastSlot[groupDepth] = (groupDepth == 0) ? -1 : groupLastSlot[groupDepth - 1];
		for (int j = 0; j < count; j++) {
			Sprite obj = list[j];
			if (obj.isVisible() && !obj.isLocked() && obj.isTouchable()) {
				obj.refreshBounds();
				int[] rect = ArrayPool.obtainRect();
				obj.getBounds(rect, 0, 0);
				addButton(j, id, rect[0], rect[1], rect[2], rect[3]);
			}
		}
	}
	
	private static void pushMainScreen(int id) {
		pushMainScreenRange(id, 0, Sprite.screenCount - 1);
	}
	
	private static void pushMainScreenDefault() {
		pushMainScreenRange(4, 0, Sprite.screenCount - 1);
	}
	
	
	private static void pushMainScreenRange(int id, int index, int last) {
		clearButtons();
		groupSprites[++groupDepth] = Sprite.screenSprites;

		for (int j = 0; j <= last; j++) {
			Sprite obj = Sprite.screenSprites[j];
			
			// Only sprites whose attrs[24] is -1 become buttons.
			if (obj.isVisible() && obj.isTouchable() && !obj.isLocked() && obj.params[24] == -1) {
				obj.refreshBounds();
				int[] rect = ArrayPool.obtainRect();
				obj.getBounds(rect, 0, 0);
				addButton(j, id, rect[0], rect[1], rect[2], rect[3]);
			}
		}
	}
	
	static void addSpriteButton(Sprite dst, int id) {
		dst.refreshBounds();
		int[] rect = ArrayPool.obtainRect();
		dst.getBounds(rect, 0, 0);
		addButton(Sprite.indexOf(dst.id), id, rect[0], rect[1], rect[2], rect[3]);
	}
	
	static void lockButton(Sprite party) {
		int slot = party.state[12];
		// Empty slots, with state -1, are left untouched.
		if (buttonStates[slot][4] != -1) {
			GameBase.log("lock slot " + slot);
			buttonStates[slot][4] = 4;
		}
	}


	/**
	 * Stores the state of a button slot and updates the selection highlight of its sprite.
	 */
	private static void applyState(int state, int slot) {
		// Without a sprite group the state is only stored when the first slot's third field is
		// 0xf0; otherwise the call is ignored.
		if (groupSprites[groupDepth] == null && buttonStates[0][2] != 0xf0) {
			return;
		}
		buttonStates[slot][4] = state;
		if (groupSprites[groupDepth] == null) {
			return;
		}
		int objectIndex = buttonStates[slot][5];
		Sprite sprite = groupSprites[groupDepth][objectIndex];
		// On screen 36 with runSetupOpen and iconDialogOpen both set, the highlight goes to the shared cached
		// sprite with the same index instead of the group's sprite.
		if (gameState == 36 && runSetupOpen && iconDialogOpen) {
			sprite = Sprite.menuSprites[objectIndex];
		}
		if (sprite == null) {
			return;
		}
		// The switch reads the value just stored, so state 0 clears and 1 sets the highlight; 2
		// and 4 leave it unchanged.
		switch (buttonStates[slot][4]) {
			case 0:
				sprite.setSelected(false);
				return;
			case 1:
				sprite.setSelected(true);
				return;
			case 2:
				return;
			case 3:
				// On screen 39 state 3 keeps the highlight; on every other screen it is cleared.
				if (gameState != 39) {
					sprite.setSelected(false);
				}
				break;
			case 4:
				return;
			default:
				break;
		}
	}

	/**
	 * Loads the layout for the given screen from resource {@code /11} and records
	 * its visible area and slot positions.
	 */
	private static void loadListLayout(int levelIndex) {
		// Scroll, pending scroll and list length are reset before loading so that a failed or
		// partial load leaves no stale list behind.
		scrollDirection = 0;
		buttonCount = 0;
		listScroll = 0;
		GameBase.openPack("/11");
		ensureBlockLoaded(levelIndex);
		// Loaded sprites are cleared before the blocks are decoded, so Sprite.screenSprites holds only
		// this layout's sprites afterwards.
		Sprite.prepareMainScreen();
		loadOpcodeBlocks(blockCache[levelIndex], 1);
		GameBase.closePack();
		Sprite sprite;
		(sprite = Sprite.screenSprites[0]).refreshBounds();
		bounds[0] = sprite.x + sprite.params[4];
		bounds[1] = sprite.y + sprite.params[5];
		bounds[2] = sprite.params[6];
		bounds[3] = sprite.params[7];
		if (levelIndex == 15) {
			slotX[0] = Sprite.screenSprites[1].params[2];
			slotX[5] = Sprite.screenSprites[1].params[3];
			slotX[1] = Sprite.screenSprites[2].params[2];
			slotX[2] = Sprite.screenSprites[3].params[2];
			slotX[3] = Sprite.screenSprites[4].params[2];
			slotX[4] = Sprite.screenSprites[5].params[2];
			// This value does not last, because listTop is set from bounds[1] after the branches on
			// every path.
			listTop = slotX[5];
			Sprite.screenSprites[3].getBounds(slotPos, 0, 0);
			// rowSpacing is the row spacing added between repeated rows in layoutSprites; here it is
			// the bottom of sprite 3's rect plus the frame's params[8].
			rowSpacing = slotPos[3] + sprite.params[8];
		} else if (levelIndex == 37) {
			// Each loaded sprite i/2+1 supplies an x,y pair from params 2 and 3, so the array
			// length must be even and at least twice the number of those sprites.
			for (int i = 0; i < upgradePositions.length; i += 2) {
				upgradePositions[i] = Sprite.screenSprites[i / 2 + 1].params[2];
				upgradePositions[i + 1] = Sprite.screenSprites[i / 2 + 1].params[3];
			}
			activeCount = Sprite.screenSprites[8].params[7];
			fadeTicks = Sprite.screenSprites[8].params[8];
			Sprite.screenSprites[9].getBounds(slotPos, 0, 0);
			rowSpacing = slotPos[3] + sprite.params[8] + 55;
		} else if (levelIndex == 40) {
			for (int i = 0; i < sideA.length; i += 2) {
				sideA[i] = Sprite.screenSprites[i / 2 + 1].params[2];
				sideA[i + 1] = Sprite.screenSprites[i / 2 + 1].params[3];
			}
			// Screens 40, 41 and 57 use a fixed row spacing instead of one measured from a sprite.
			rowSpacing = 64;
		} else if (levelIndex == 41) {
			for (int i = 0; i < sideB.length; i += 2) {
				sideB[i] = Sprite.screenSprites[i / 2 + 1].params[2];
				sideB[i + 1] = Sprite.screenSprites[i / 2 + 1].params[3];
			}
			rowSpacing = 74;
		} else if (levelIndex == 57) {
			for (int i = 0; i < cashPositions.length; i += 2) {
				cashPositions[i] = Sprite.screenSprites[i / 2 + 1].params[2];
				cashPositions[i + 1] = Sprite.screenSprites[i / 2 + 1].params[3];
			}
			rowSpacing = 84;
		}
		// The list's top edge is the frame's top, which scrollRange and moveCursor compare against
		// listBottom.
		listTop = bounds[1];
	}

	/**
	 * Releases the sprites built for the current list.
	 */
	private static void clearSprites() {
		// Only the first buttonCount entries are nulled; later entries are left as they are.
		for (int i = 0; i < buttonCount; i++) {
			items[i] = null;
		}
		buttonCount = 0;
	}

	/**
	 * Builds the list sprites for the layout {@code variant}, taking their ids from {@code values}.
	 */
	private static void buildSprites(int variant, int[] values) {
		switch (variant) {
			case 0:
				// buttonCount is advanced after each store, so items[buttonCount - 1] always
				// refers to the sprite just created.
				items[buttonCount++] = Sprite.createOfType(1, values[0]);
				items[buttonCount++] = Sprite.createOfType(13, values[1]);
				items[buttonCount++] = Sprite.createItem(values[2]);
				// params[6] == 1 marks an entry the cursor can stop on; moveCursor skips entries
				// where it is 0.
				items[buttonCount - 1].params[6] = 1;
				items[buttonCount++] = Sprite.createHeading(values[3]);
				items[buttonCount - 1].params[6] = 1;
				items[buttonCount - 1].params[4] = 3;
				items[buttonCount++] = Sprite.createFramed(10, values[4]);
				items[buttonCount++] = Sprite.createItem(values[5]);
				items[buttonCount++] = Sprite.createItem(values[6]);
				items[buttonCount++] = Sprite.createOfType(2, values[7]);
				items[buttonCount++] = Sprite.createFramed(10, values[8]);
				items[buttonCount - 1].params[6] = 0;
				items[buttonCount++] = Sprite.createItem(values[9]);
				items[buttonCount - 1].params[7] = 0;
				items[buttonCount++] = Sprite.createOfType(2, values[10]);
				items[buttonCount - 1].params[6] = 0;
				items[buttonCount++] = Sprite.createItem(values[11]);
				items[buttonCount - 1].params[7] = 0;
				items[buttonCount++] = Sprite.createOfType(10, values[12]);
				items[buttonCount - 1].params[6] = 0;
				return;
			case 1:
				return;
			case 2:
				items[buttonCount++] = Sprite.createOfType(1, values[0]);
				items[buttonCount++] = Sprite.createItem(values[1]);
				items[buttonCount - 1].params[6] = 0;
				items[buttonCount++] = Sprite.createOfType(11, values[2]);
				items[buttonCount++] = Sprite.createOfType(11, values[3]);
				items[buttonCount++] = Sprite.createOfType(11, values[4]);
				items[buttonCount++] = Sprite.createOfType(11, values[5]);
				items[buttonCount++] = Sprite.createOfType(11, values[6]);
				items[buttonCount++] = Sprite.createHeading(values[7]);
				items[buttonCount - 1].params[7] = (short) activeCount;
				items[buttonCount - 1].params[8] = (short) fadeTicks;
				items[buttonCount - 1].params[6] = 0;
				items[buttonCount - 1].params[4] = 3;
				items[buttonCount++] = Sprite.createFramed(10, values[8]);
				items[buttonCount++] = Sprite.createItem(values[9]);
				items[buttonCount++] = Sprite.createOfType(2, values[10]);
				items[buttonCount++] = Sprite.createOfType(10, values[11]);
				items[buttonCount - 1].params[6] = 0;
				items[buttonCount++] = Sprite.createOfType(2, values[12]);
				items[buttonCount - 1].setStyle(3);
				return;
			case 3:
				return;
			// Variants 1, 3 and 5 add nothing, which leaves buttonCount at 0 after clearSprites.
			case 5:
				return;
			case 9:
				items[buttonCount++] = Sprite.createOfType(1, values[0]);
				items[buttonCount++] = Sprite.createOfType(28, values[1]);
				items[buttonCount++] = Sprite.createItem(values[2]);
				items[buttonCount - 1].params[6] = 0;
				items[buttonCount - 1].params[4] = 5;
				items[buttonCount++] = Sprite.createOfType(2, values[3]);
				items[buttonCount++] = Sprite.createItem(values[4]);
				items[buttonCount - 1].params[6] = 4;
				items[buttonCount - 1].params[4] = 5;
				items[buttonCount++] = Sprite.createFramed(10, values[5]);
				items[buttonCount - 1].params[22] = 110;
				items[buttonCount - 1].params[21] = 105;
				items[buttonCount++] = Sprite.createItem(values[6]);
				items[buttonCount - 1].params[4] = 5;
				items[buttonCount++] = Sprite.createOfType(2, values[7]);
				items[buttonCount++] = Sprite.createItem(values[8]);
				items[buttonCount - 1].setVisible(false);
				items[buttonCount - 1].params[6] = 4;
				items[buttonCount - 1].params[4] = 3;
				break;
		}
	}

	/**
	 * Positions the list sprites from the loaded slot positions and records where the list ends.
	 */
	private static void layoutSprites() {
		if (gameState == 39) {
			// Each upgradePositions pair places one of the first upgradePositions.length/2 items
			// and also stores it in params 2 and 3 as the item's home position.
			for (int i = 0; i < upgradePositions.length; i += 2) {
				items[i / 2].setPosition(upgradePositions[i], upgradePositions[i + 1]);
				items[i / 2].params[2] = (short) upgradePositions[i];
				items[i / 2].params[3] = (short) upgradePositions[i + 1];
			}
			// Every item from index columns onward copies the x of the item one row up and adds
			// rowSpacing to its y. For example, with columns 4 and rowSpacing 60, item 5 sits 60 below item
			// 1. This needs buttonCount >= columns.
			for (int i = 0; i < buttonCount - columns; i++) {
				items[columns + i].x = items[i].x;
				items[columns + i].y = items[i].y + rowSpacing;
				items[columns + i].params[2] = (short) items[i].x;
				items[columns + i].params[3] = (short) (items[i].y + rowSpacing);
			}
		} else if (gameState == 23) {
			for (int i = 0; i < cashPositions.length; i += 2) {
				items[i / 2].setPosition(cashPositions[i], cashPositions[i + 1]);
				items[i / 2].params[2] = (short) cashPositions[i];
				items[i / 2].params[3] = (short) cashPositions[i + 1];
			}
			for (int i = 0; i < buttonCount - purchaseRowSize; i++) {
				items[purchaseRowSize + i].x = items[i].x;
				items[purchaseRowSize + i].y = items[i].y + rowSpacing;
				items[purchaseRowSize + i].params[2] = (short) items[i].x;
				items[purchaseRowSize + i].params[3] = (short) (items[i].y + rowSpacing);
			}
		} else {
			// The first five items share the row's y from slotX[5]; items 1, 3 and 4 sit 20 pixels
			// lower.
			int i = slotX[5];
			items[0].setPosition(slotX[0], i);
			items[1].setPosition(slotX[1], i + 20);
			items[2].setPosition(slotX[2], i);
			items[3].setPosition(slotX[3], i + 20);
			items[4].setPosition(slotX[4], i + 20);
			for (int j = 0; j < buttonCount - gridCols; j++) {
				items[gridCols + j].x = items[j].x;
				items[gridCols + j].y = items[j].y + rowSpacing;
			}
		}
		// refresh runs after every position is set, so each sprite sees its final coordinates.
		for (int i = 0; i < buttonCount; i++) {
			items[i].refresh();
		}
		// listBottom is the list's bottom: the last item's y plus 53 on screen 39 and plus 40
		// elsewhere. This requires buttonCount >= 1.
		if (gameState == 39) {
			listBottom = items[buttonCount - 1].y + 53;
			return;
		}
		listBottom = items[buttonCount - 1].y + 40;
	}

	/**
	 * Returns the distance from the top of the list to its end.
	 */
	private static int scrollRange() {
		// This is listBottom - listTop. For example, a top of 40 and a bottom of 340 give 300.
		return -(listTop - listBottom);
	}

	/**
	 * Fills the upgrade labels with the value for the next level, or with the maximum text once level 5 is reached.
	 */
	private static void showStatLabels() {
		// Levels go up to 5; any level above 5 leaves the label untouched.
		if (Controller.thirdUpgradeLevel <= 5) {
			items[7].setContent(2010);
			String template;
			// The "%1" marker in the template is replaced by the value for the current level. The
			// template must contain it, since indexOf returns -1 otherwise and substring then
			// fails.
			int marker = (template = stringFromId(510)).indexOf("%1");
			String l;
			if (Controller.thirdUpgradeLevel < 5) {
				l = template.substring(0, marker) + upgradeTable[14][Controller.thirdUpgradeLevel] + template.substring(marker + 2);
			} else {
				l = stringFromId(771);
			}
			Sprite.setText(2010, l);
		}
		if (Controller.fourthUpgradeLevel <= 5) {
			// The labels sit at fixed steps of a row (columns) from item 7; the second upgrade is
			// two rows down and the third upgrade one row down.
			items[7 + (columns << 1)].setContent(2011);
			String template;
			int marker = (template = stringFromId(512)).indexOf("%1");
			String l;
			if (Controller.fourthUpgradeLevel < 5) {
				l = template.substring(0, marker) + upgradeTable[15][Controller.fourthUpgradeLevel] + template.substring(marker + 2);
			} else {
				l = stringFromId(771);
			}
			Sprite.setText(2011, l);
		}
		if (Controller.fifthUpgradeLevel <= 5) {
			items[7 + columns].setContent(2012);
			String template;
			int marker = (template = stringFromId(511)).indexOf("%1");
			String l;
			if (Controller.fifthUpgradeLevel < 5) {
				l = template.substring(0, marker) + upgradeTable[16][Controller.fifthUpgradeLevel] + template.substring(marker + 2);
			} else {
				l = stringFromId(771);
			}
			Sprite.setText(2012, l);
		}
		if (Controller.sixthUpgradeLevel <= 5) {
			items[7 + columns * 3].setContent(2013);
			String template;
			int marker = (template = stringFromId(513)).indexOf("%1");
			String l;
			if (Controller.sixthUpgradeLevel < 5) {
				l = template.substring(0, marker) + upgradeTable[17][Controller.sixthUpgradeLevel] + template.substring(marker + 2);
			} else {
				l = stringFromId(771);
			}
			Sprite.setText(2013, l);
		}
	}

	/**
	 * Pays the given cost as payCoins does, with the purchase sound.
	 * Returns false and offers a way to get more when both together are not enough.
	 */
	private static boolean spendCoins(int cost) {
		if (!payCoins(cost)) {
			playSoundIfNotPlaying(37, 1);
			if (!isIapEnabled()) {
				showMessagePopup(373, 887);
			} else {
				cashMode = true;
				setState(24);
			}
			return false;
		}
		playSound(13, 1);
		return true;
	}

	/**
	 * Pays the given cost, taking what the coins do not cover from the points; false, paying
	 * nothing, when both together are not enough.
	 */
	static boolean payCoins(int cost) {
		// The check uses the combined total of coins and points. For example, 30 coins and 100
		// points can pay a cost of 120.
		if (coinBalance + pointBalance < cost) {
			return false;
		}
		if (coinBalance >= cost) {
			coinBalance -= cost;
		} else {
			// When coins fall short, only the remainder comes from the points. For example, a cost
			// of 120 with 30 coins deducts 90 points and sets coins to 0.
			addPoints(-(cost - coinBalance), false);
			coinBalance = 0;
		}
		return true;
	}

	/**
	 * Shows or hides the panel with the balance and the given price, updating its labels when shown.
	 */
	private static void setBalancePanel(boolean show, String text) {
		if (show) {
			// Text ids 2016 and 2017 are bound before setText so the new strings reach the panel's
			// label sprites.
			Sprite.screenSprites[36 + 3].setContent(2016);
			Sprite.setText(2016, GameBase.formatNumber(Controller.getBalance(), 0));
			Sprite.screenSprites[36 + 1].setContent(2017);
			Sprite.setText(2017, text);
		}
		// The panel covers loaded sprites 36 to 40; hiding it also removes item 36.
		setEntityRange(show, 36, 40);
		if (!show) {
			removeItem(36, true);
		}
	}

	/**
	 * Shows or hides the panel with the coins and the given price, updating its labels when shown.
	 */
	private static void setCoinPanel(boolean show, String text) {
		if (show) {
			Sprite.screenSprites[31 + 3].setContent(2015);
			Sprite.setText(2015, GameBase.formatNumber(coinBalance + pointBalance, 0));
			Sprite.screenSprites[31 + 1].setContent(2018);
			Sprite.setText(2018, text);
		}
		setEntityRange(show, 31, 35);
		if (!show) {
			removeItem(31, true);
		}
	}

	/**
	 * Shows or hides panel 17-18; hiding it sets {@code panelsHidden} unless panel 15-16 is shown.
	 */
	private static void setPanelA(boolean show) {
		setEntityRange(show, 17, 18);
		if (!show) {
			removeItem(17, true);
		}
		// panelsHidden ends up true only when this panel is hidden while panel 15-16 is also hidden, so
		// it depends on setPanelB being called first.
		if (show) {
			panelsHidden = false;
		} else if (!panelBShown) {
			panelsHidden = true;
		} else {
			panelsHidden = false;
		}
	}

	/**
	 * Shows or hides panel 15-16 and remembers whether it is shown.
	 */
	private static void setPanelB(boolean show) {
		setEntityRange(show, 15, 16);
		// The flag is kept for setPanelA, which checks it to decide panelsHidden.
		panelBShown = show;
		if (show) {
			panelsHidden = false;
		}
		if (!show) {
			removeItem(15, true);
		}
	}

	/**
	 * Shows or hides loaded sprites 19-24 and writes the current offer value into text 2019 when
	 * shown.
	 */
	private static void setBonusRow(boolean show) {
		if (show) {
			Sprite.screenSprites[22 + 1].setContent(2019);
			Sprite.setText(2019, "" + Controller.getOfferValue());
		}
		setEntityRange(show, 19, 24);
		if (!show) {
			removeItem(19, true);
		}
	}

	/**
	 * Shows or hides sprites 25-30, reusing text 2019. hasAmulet is set only when the row is
	 * hidden while panelsHidden is false, so setPanelA must already have run.
	 */
	private static void setAltRow(boolean show) {
		if (show) {
			Sprite.screenSprites[28 + 1].setContent(2019);
			Sprite.setText(2019, "" + Controller.getOfferValue());
		}
		setEntityRange(show, 25, 30);
		if (!show && !panelsHidden) {
			hasAmulet = true;
			removeItem(25, true);
		} else {
			hasAmulet = false;
			if (!show) {
				removeItem(25, true);
			}
		}
	}

	/**
	 * Shows or hides loaded sprite 59 on its own.
	 */
	private static void setFlag(boolean show) {
		Sprite.screenSprites[51 + 8].setVisible(show);
	}

	/**
	 * Hides all optional panels and labels.
	 */
	private static void resetPanels() {
		// Panel B goes first so that the panelsHidden result from setPanelA sees panelBShown as false.
		setPanelB(false);
		setPanelA(false);
		setBalancePanel(false, "0");
		setCoinPanel(false, "0");
		setBonusRow(false);
		setAltRow(false);
		setFlag(false);
	}

	/**
	 * Shows the panels that match the suit's unlock and ownership state.
	 */
	private static void updateSuitView(int suitId) {
		setItems(0, mainMenuChoices, 9);
		if (!operatorUrlEnabled) {
			removeItem(1, true);
		}
		if (!operatorUrlEnabled) {
			removeItem(48 + 13, true);
		}
		if (!isIapEnabled()) {
			// Each branch sets all seven panels, so no panel keeps its state from the previous
			// suit.
			if (!hasFlag1(suitId)) {
				setPanelB(false);
				setPanelA(false);
				setBalancePanel(false, "0");
				setCoinPanel(false, "0");
				setBonusRow(false);
				setAltRow(false);
				setFlag(true);
			} else if (!hasFlag2(suitId)) {
				setPanelB(false);
				setPanelA(false);
				setBalancePanel(false, "0");
				setCoinPanel(true, GameBase.formatNumber(suitPrices[suitId][1], 0));
				setBonusRow(false);
				setAltRow(false);
				setFlag(false);
			} else {
				// Whenever bgmFlag is set, every suit except 3 shows panel B instead of A, so
				// selectSuit only runs on the other path.
				if (bgmFlag && suitId != 3) {
					setPanelA(false);
					setPanelB(true);
					setBonusRow(false);
					setAltRow(true);
				} else {
					selectSuit(suitId);
					setPanelA(true);
					setPanelB(false);
					if (adFlag) {
						setBonusRow(true);
						setAltRow(false);
					} else {
						setBonusRow(false);
						setAltRow(true);
					}
				}
				setBalancePanel(false, "0");
				setCoinPanel(false, "0");
				setFlag(false);
			}
		} else if (!hasFlag1(suitId)) {
			setPanelB(false);
			setPanelA(false);
			setBalancePanel(true, GameBase.formatNumber(suitPrices[suitId][0], 0));
			setCoinPanel(false, "0");
			setBonusRow(false);
			setAltRow(false);
			setFlag(true);
		} else if (!hasFlag2(suitId)) {
			setPanelB(false);
			setPanelA(false);
			// Suits 1 and 2 never offer a coin price here and show only the points price from
			// column 1.
			if (suitId != 1 && suitId != 2) {
				setBalancePanel(true, GameBase.formatNumber(suitPrices[suitId][2], 0));
				GameBase.log("---------- FormatNumber(FAKE_DECODE(s_CustomPrice[suitID][IMM.COLUMN_BUY_COINS])): " + suitId);
				setCoinPanel(false, GameBase.formatNumber(suitPrices[suitId][1], 0));
			} else {
				setBalancePanel(false, "0");
				setCoinPanel(true, GameBase.formatNumber(suitPrices[suitId][1], 0));
			}
			setFlag(false);
			setBonusRow(false);
			setAltRow(false);
		} else {
			if (bgmFlag && suitId != 3) {
				setPanelA(false);
				setPanelB(true);
				setBonusRow(false);
				setAltRow(true);
			} else {
				selectSuit(suitId);
				setPanelA(true);
				setPanelB(false);
				if (adFlag) {
					setBonusRow(true);
					setAltRow(false);
				} else {
					setBonusRow(false);
					setAltRow(true);
				}
			}
			setBalancePanel(false, "0");
			setCoinPanel(false, "0");
			setFlag(false);
		}
		// The default redraw is skipped while any of the four entry or action flags is set.
		if (!iconDialogOpen && !runSetupOpen && !energyPopupOpen && !actionSent) {
			pushMainScreenDefault();
			return;
		}
	}

	/**
	 * Moves the selection through the list, confirms it on the select key,
	 * and scrolls the list to keep the selection in view.
	 */
	private static void moveCursor() {
		int index = choiceIndex;
		Sprite sprite;
		// Screen 36 scrolls freely against altBounds instead of moving a selection.
		int[] area = isScene36() ? altBounds : bounds;
		if (isJustPressed(2304)) {
			if (!isScene36()) {
				do {
					// The search steps down to the next visible, selectable, unlocked entry. The
					// last entry is never chosen, and in state 9 it wraps to index 0.
					++index;
					sprite = items[index];
					if (index < buttonCount - 1 && sprite.isVisible() && sprite.params[6] == 1
							&& !sprite.isLocked()) {
						(sprite = items[choiceIndex]).setSelected(false);
						sprite.state[0] = 0;
						choiceIndex = index;
						(sprite = items[index]).setSelected(true);
						sprite.state[0] = 1;
						playSound(34 + 5, 1);
						// The selection is below the visible bottom, so a downward scroll is
						// requested.
						if (sprite.y > bounds[3]) {
							scrollDirection = 1;
						}
					} else if (index >= buttonCount - 1 && gameState == 9) {
						index = 0;
					}
				} while (index < buttonCount - 1 && (!sprite.isVisible() || sprite.params[6] == 0 || sprite.isLocked()));
			} else {
				scrollDirection = 1;
			}
		} else if (isJustPressed(1028)) {
			if (!isScene36()) {
				do {
					// The search steps up in the same way. Index 0 is never chosen, and in state 9
					// it wraps to the last entry.
					--index;
					sprite = items[index];
					if (index > 0 && sprite.isVisible() && sprite.params[6] == 1
							&& !sprite.isLocked()) {
						(sprite = items[choiceIndex]).setSelected(false);
						sprite.state[0] = 0;
						choiceIndex = index;
						(sprite = items[index]).setSelected(true);
						sprite.state[0] = 1;
						playSound(34 + 5, 1);
						if (sprite.y + listScroll - 20 < bounds[1]) {
							scrollDirection = 2;
						}
					} else if (index <= 0 && gameState == 9) {
						index = buttonCount - 1;
					}
				} while (index > 0 && (!sprite.isVisible() || sprite.params[6] == 0 || sprite.isLocked()));
			} else {
				scrollDirection = 2;
			}
		} else if (gameState != 39 && gameState != 23 && (isJustPressed(16416) || isJustPressed(32768))
				|| (gameState == 39 || gameState == 23) && isJustPressed(16416)) {
			(sprite = items[choiceIndex]).state[0] = 3;
			sprite.state[6] = choiceIndex;
			clearKeys();
		} else if (!isScene36()) {
			items[choiceIndex].state[0] = 1;
		}
		if (scrollDirection == 1) {
			Entity selected = items[choiceIndex];
			// Scrolling down stops at the lowest offset, where the list end meets area[3]; this
			// sets the value directly instead of stepping past it.
			if (listScroll - scrollStep < listTop - listBottom + area[3]) {
				listScroll = listTop - listBottom + area[3];
			} else if (isScene36()) {
				if (isKeyPressed(2304)) {
					listScroll -= scrollStep;
				}
			} else if (selected.y + listScroll > bounds[3]) {
				listScroll -= scrollStep;
			}
		} else if (scrollDirection == 2) {
			Entity selected = items[choiceIndex];
			// Scrolling up stops at 0, the unscrolled top.
			if (listScroll + scrollStep > 0) {
				listScroll = 0;
			} else if (isScene36()) {
				if (isKeyPressed(1028)) {
					listScroll += scrollStep;
				}
			} else if (selected.y + listScroll - 20 < bounds[1]) {
				listScroll += scrollStep;
			}
		}
		// The final clamp keeps the offset between listTop - listBottom + area[3] and 0, whatever
		// happened above.
		if (listScroll < listTop - listBottom + area[3]) {
			listScroll = listTop - listBottom + area[3];
		}
		if (listScroll > 0) {
			listScroll = 0;
		}
	}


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
        if (gameState == 44 || gameState == 23) {
            y_origin_add = 40;
        } else if (gameState == 45) {
            y_origin_add = 50;
        }

        if (spritesPtr != null && iEndButton >= 1) {
            // whole list fits: no scrolling
            if ((spritesPtr[iEndButton - 1].y + y_origin_add) < listClipY1 + listClipHeight) {
                listScroll = 0;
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
            if (sp.isSelectable()) {
                int[] rect = ArrayPool.obtainRect();
                sp.getBounds(rect, 0, listScroll);
                if (rectsOverlap(rect, listBounds)
                        || (isScene36() && i < 3)) {

                    if (isScene36() && i < 3) {
                        sp.drawButton(graphics, 0, 0);
                    } else {
                        sp.drawButton(graphics, 0, listScroll);
                    }
                }
            } else if (sp.type == 2) {
                if (sp.params[6] != 0) {
                    int[] rect = ArrayPool.obtainRect();
                    sp.getBounds(rect, 0, listScroll);
                    if (rectsOverlap(rect, listBounds)
                            || (isScene36() && i < 3)) {
                        if (sp.textClip != null
                                && sp.textClip[2] >= 0 && sp.textClip[3] == 0) {
                            GameBase.setClip(sp.textClip[0], listClipY1, sp.textClip[2], listClipHeight);
                        }
                        if (isScene36() && i < 3) {
                            sp.drawText(graphics, 0, 0);
                        } else {
                            sp.drawText(graphics, 0, listScroll);
                        }
                    }
                }
            } else if (sp.type == 5) {
                // For type 5 the clip is cut to the part of the entry, from y to y plus params[8]
                // tall, that overlaps the list window: fully above or fully below gives an empty
                // clip, straddling the top or bottom edge keeps only the inside part, otherwise
                // the entry's own box is used.
                if (sp.y + listScroll + sp.params[8] <= listClipY1) {
                    GameBase.setClip(0, 0, 0, 0);
                } else if ((sp.y + listScroll + sp.params[8] > listClipY1)
                        && (sp.y + listScroll <= listClipY1)) {
                    GameBase.setClip(sp.x, listClipY1, sp.params[7], sp.y + listScroll + sp.params[8] - listClipY1);
                } else if ((sp.y + listScroll + sp.params[8] >= listClipY1 + listClipHeight)
                        && (sp.y + listScroll < listClipY1 + listClipHeight)) {
                    GameBase.setClip(sp.x, sp.y + listScroll, sp.params[7], listClipY1 + listClipHeight - sp.y - listScroll);
                } else if (sp.y + listScroll >= listClipY1 + listClipHeight) {
                    GameBase.setClip(0, 0, 0, 0);
                } else {
                    GameBase.setClip(sp.x, sp.y + listScroll, sp.params[7], sp.params[8]);
                }
                sp.drawScrollingText(graphics, 0, listScroll + sp.state[2]);
            } else if (sp.type == 4) {
                // Image entries have no exact bounds test; they are drawn while their top lies
                // within 20 pixels above or below the list window, so partly visible images at
                // either edge still appear.
                if (((sp.y + listScroll >= listClipY1 - 20)
                        && (sp.y + listScroll <= listClipY1 + listClipHeight + 20))
                        || (isScene36() && i < 3)) {
                    if (isScene36() && i < 3) {
                        sp.drawImage(graphics, 0, 0);
                    } else {
                        sp.drawImage(graphics, 0, listScroll);
                    }
                }
            }
        }
        // The caller's clip is put back before the scroll bar is drawn, because each entry above
        // may have narrowed it.
        GameBase.setClip(curClipX1, curClipY1, curClipWidth, curClipHeight);

        //draw scroll bar
        if (((gameState == 44))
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
            int thumbHeight = 1 + viewHeight * barHeight / scrollRange() - 2;
            // listScroll is zero or negative, so negating it maps the scrolled distance over
            // the scrollable range (content minus bar height) onto the free track (bar minus thumb
            // height). The + 1 keeps the thumb inside the bar's edge.
            GameBase.fillRect(barGraphics, barX + 1,
                    barY + -listScroll * (barHeight - thumbHeight) / (scrollRange() - barHeight) + 1,
                    6, thumbHeight);
            GameBase.setClip(clipX, clipY, clipWidth, clipHeight);
        }
    }

    private static void resetScreen(int s) {
        setSoftKeys(-1, -1);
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
        packageCount = 0;
        iapState = -1;
    }

    private static void resetCounters() {
        // Purchase rows are purchaseRowSize sprites wide; the count of rows is cashRowCount in cash mode,
        // otherwise packageCount.
        int count = packageCount;
        if (cashMode) {
            count = cashRowCount;
        }
        for (int i = 0; i < count; i++) {
            int j = 0;
            // Offsets 2, 6 and 8 within a row get their animation state reset. Entries 6 and 8
            // start 85 pixels left of their base and are 170 wide, entry 2 is 300 wide, and all
            // are 50 high.
            int k = purchaseRowSize * i;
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

    private void startCashPurchase(int cashCode) {
        startPurchase(labelOffsets[cashCode], "Cash");
        // The payment type strings are compared by reference, so this only matches when the
        // returned string is the same interned literal.
        if (GameBase.getPaymentType(labelOffsets[cashCode], "Cash") == "sms_2d"
                || GameBase.getPaymentType(labelOffsets[cashCode], "Cash") == "cc_2d") {
            smsFlag = true;
        }
        packagePaid[cashCode] = true;
    }

    private void handleItemTap() {
        int slot;
        Sprite sprit;
        for (int i = 0; i < buttonCount; i++) {
            sprit = items[i];
            if (sprit.isSelectable() && !sprit.isDisabled()) {
                if (sprit.state[0] == 3
                        && iconDialogOpen == false) {
                    // Sprites are laid out purchaseRowSize per row, so dividing the button index by
                    // purchaseRowSize gives the row, which is the item slot.
                    slot = i / purchaseRowSize;
                    if (cashMode == false) {
                        cashChoice = slot;
                        sprit.state[0] = -1;
                        // When no confirmation dialog is opened for the current payment method,
                        // the purchase is recorded at once.
                        if (beginCashFlow() == false) {
                            startCashPurchase(cashChoice);
                        }
                        playSound(13, 1);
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
                            playSound(37, 1);
                            cashMode = false;
                            if (returnState != 23) {
                                prevScreen = returnState;
                            }
                            nextScreen = 23;
                            returnState = 23;
                            state24Ready = true;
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
        // iconDialogOpen stays false and the caller records the purchase directly.
        if (countryInfo != null && countryInfo[0] != null && countryInfo[0].equals("Spain")
                && GameBase.getBillingType() == "sms_2d") {
            no_key_area = true;
        }
        if (countryInfo != null && countryInfo[0] != null) {
            System.out.println(" >>> ALEX DEBUG :::" + " " + countryInfo[0] + " is equal: " + countryInfo[0].equals("Spain") + " -- result: " + no_key_area);
        }
        // Each payment method shows a different subset of dialog buttons and a different key-code
        // table for the soft keys; the matching keys are handled in handleSoftKeys.
        if (cashtMethod == 2 || cashtMethod == 5) {
            iconDialogOpen = true;
            for (int i = 0; i < Sprite.iconCount; i++) {
                if (i > 7) {
                    Sprite.iconSprites[i].setVisible(false);
                }
            }
            String point = GameBase.getItemInfo(cashChoice, "Cash", "" + GameBase.getItemPrice(cashChoice, "Cash"), 1);
            //set title point
            Sprite.iconSprites[3].setContent(2058);
            // set context point + content
            String pointStr = null;
            if (cashtMethod != 0) {
                pointStr = GameBase.getItemInfo(0, "Cash", "" + GameBase.getItemPrice(0, "Cash"), 0);
            }
            if (pointStr != null && !pointStr.equals("")) {
                Sprite.iconSprites[7].setContent(2068);
                Sprite.setText(2068, pointStr);
            }
            Sprite.setText(2058, point);
            // The current focus is saved so it can be restored when the dialog closes.
            savedChoiceIndex = choiceIndex;
            setItems(12, pointSlots, 9);
        } else if (3 == cashtMethod) {

            iconDialogOpen = true;
            for (int i = 0; i < Sprite.iconCount; i++) {
                if (i < 3 || (i > 10 && i < 16)) {
                    Sprite.iconSprites[i].setVisible(true);
                } else {
                    Sprite.iconSprites[i].setVisible(false);
                }
            }
            String point = GameBase.getItemInfo(cashChoice, "Cash", "" + GameBase.getItemPrice(cashChoice, "Cash"), 1);

            // set title point
            Sprite.iconSprites[11].setContent(2059);
            Sprite.setText(2059, point);
            //hide unuse buttons
            Sprite.iconSprites[2].setVisible(false);
            hasAmulet = false;
            savedChoiceIndex = choiceIndex;
            setItems(12, codeSlots, 9);
        } else if (4 == cashtMethod) {
            iconDialogOpen = true;
            for (int i = 0; i < Sprite.iconCount; i++) {
                if (i < 3 || (i > 7 && i < 11)) {
                    Sprite.iconSprites[i].setVisible(true);
                } else {
                    Sprite.iconSprites[i].setVisible(false);
                }
            }
            String point = GameBase.getItemInfo(cashChoice, "Cash", "" + GameBase.getItemPrice(cashChoice, "Cash"), 1);

            // set title point
            Sprite.iconSprites[8].setContent(2060);
            Sprite.iconSprites[8].params[10] = 1;
            Sprite.setText(2060, point);
            Sprite.iconSprites[1].params[5] = 945;
            savedChoiceIndex = choiceIndex;
            setItems(12, clipData, 9);
        } else if (!no_key_area) {
            iconDialogOpen = true;
            for (int i = 0; i < Sprite.iconCount; i++) {
                if (i < 3 || (i > 10 && i < 16)) {
                    Sprite.iconSprites[i].setVisible(true);
                } else {
                    Sprite.iconSprites[i].setVisible(false);
                }
            }
            String item_name = labels[cashChoice];
            String point = "";
            if (GameBase.getCashMethod() != 0) {
                point = GameBase.getItemInfo(cashChoice, "Cash", "" + GameBase.getItemPrice(cashChoice, "Cash") + " " + stringFromId(378), 1);
                if (GameBase.getCashMethod() == 6 && GameBase.getAmount(cashChoice, "Cash") == 1) {
                    point = GameBase.replace(point, "d'", "de ");
                }
            } else {
                // put the item name in place of the "%s0" placeholder
                String template = stringFromId(876);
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
            Sprite.iconSprites[11].setContent(2059);
            Sprite.setText(2059, point);
            // set subtitle point
            if (GameBase.getCashMethod() != 0) {
                String msubtitle = GameBase.getItemInfo(cashChoice, "Cash", "" + GameBase.getItemPrice(cashChoice, "Cash"), 3);
                Sprite.iconSprites[14].setContent(2066);
                Sprite.setText(2066, msubtitle);
                String subtitle = GameBase.getItemInfo(cashChoice, "Cash", "" + GameBase.getItemPrice(cashChoice, "Cash"), 2);
                Sprite.iconSprites[15].setContent(2067);
                Sprite.setText(2067, subtitle);
            }
            //hide unuse buttons
            Sprite.iconSprites[2].setVisible(false);
            hasAmulet = false;
            savedChoiceIndex = choiceIndex;
            setItems(12, codeSlots, 9);
        }

        if (iconDialogOpen == true) {
            pushIcons(67);

            return true;
        }

        return false;
    }

    private void handleSoftKeys() {
        if (iconDialogOpen == true) {
            int key = -1;
            // The key code is read before handleNavigation, so it belongs to the entry that had
            // focus when the press happened.
            if (isJustPressed(16416)) {
                key = choiceCodes[choiceIndex];
            }
            int cashtMethod;
            handleNavigation();
            // The back key only closes the dialog when hasAmulet is set. It restores the focused
            // button's state and the saved focus index.
            if (hasAmulet != false && isJustPressed(65536)) {
                iconDialogOpen = false;
                pushMainScreen(19);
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
                    && GameBase.getBillingType() == "sms_2d") {
                no_key_area = true;
            }

            if (cashtMethod == 2 || cashtMethod == 5) {
                if (key == 5) {
                    playSound(38, 1);
                    iconDialogOpen = false;
                    startCashPurchase(cashChoice);
                    return;
                } else if (key == 4) {
                    iconDialogOpen = false;
                    playSound(38, 1);
                    //set game in pause status
                    setState(27);
                    backPending = true;
                    return;
                }
            } else if (cashtMethod == 3) {
                if (key == 13) {
                    playSound(38, 1);
                    iconDialogOpen = false;
                    startCashPurchase(cashChoice);
                    return;
                } else if (key == 12) {
                    iconDialogOpen = false;
                    playSound(38, 1);
                    for (int i = 0; i < buttonStates.length; i++) {
                        if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
                            applyState(0, i);
                            buttonStates[i][4] = 0;
                            break;
                        }
                    }
                    pushMainScreen(19);
                    choiceIndex = savedChoiceIndex;
                    return;
                }
            } else if (cashtMethod == 4) {
                if (key == 9) {
                    playSound(38, 1);
                    iconDialogOpen = false;
                    startCashPurchase(cashChoice);
                    return;
                }
            } else {
                if (!no_key_area) {
                    if (key == 13) {
                        playSound(38, 1);
                        iconDialogOpen = false;
                        startCashPurchase(cashChoice);
                        return;
                    } else if (key == 12) {
                        iconDialogOpen = false;
                        playSound(38, 1);
                        for (int i = 0; i < buttonStates.length; i++) {
                            if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
                                applyState(0, i);
                                buttonStates[i][4] = 0;
                                break;
                            }
                        }
                        pushMainScreen(19);
                        choiceIndex = savedChoiceIndex;
                        return;
                    }
                }
            }
        }
    }

    private static void initPurchaseScreen() {
        clearSprites();
        // packagePaid is sized by packageCount even in cash mode, where the row count is cashRowCount.
        packagePaid = new boolean[packageCount];
        int count = packageCount;
        if (cashMode) {
            count = cashRowCount;
        }

        for (int i = 0; i < count; i++) {
            buildSprites(9, purchaseRowContents);
        }

        for (int i = 0; i < count; i++) {
            if (!cashMode) {
                // The + 6 - 1 shifts the 1-based icon index from the store into the sprite frame
                // range that starts at 6.
                items[1 + (purchaseRowSize * i)].params[5] = (short) (6 + GameBase.getIconIndex(i, "Cash") - 1);
            } else {
                items[1 + (purchaseRowSize * i)].params[5] = (short) i;
            }
        }

        Sprite sprite;
        for (int i = 0; i < buttonCount; i++) {
            sprite = items[i];
            if (cashMode) {
                for (int j = 0; j < cashRowCount; j++) {
                    // The j loops do not change the outcome; they only repeat the same assignment
                    // or visibility change.
                    if ((i - 3) % purchaseRowSize == 0) {
                        sprite.params[5] = 38;
                    }
                }
            } else {
                for (int j = 0; j < packageCount; j++) {
                    // The first seven sprites are the screen's default ones; after them every
                    // purchaseRowSize-th sprite is hidden.
                    if (i < 7) {
                        // do nothing with 7 default sprites
                    } else if ((i - 7) % purchaseRowSize == 0) {
                        sprite.setVisible(false);
                    }
                }
            }
        }
        if ((!cashMode) && (packageCount >= 1)) {
            for (int i = 0; i < packageCount; i++) {
                if (GameBase.getCashMethod() != 0) {
                    String pointStr = null;
                    pointStr = GameBase.getItemInfo(i, "Cash", "" + GameBase.getItemPrice(i, "Cash"), 4);
                    if (pointStr != null && !pointStr.equals("")) {
                        // The entry at row offset 8 is shown only when the store gives a non-empty
                        // extra text (format 4) for that item.
                        items[8 + (purchaseRowSize * i)].setVisible(true);
                    }
                }
            }
        }
        layoutSprites();

        Sprite.screenSprites[48].setEnabled(!cashMode);
        Sprite.screenSprites[49].setEnabled(cashMode);

        if (!cashMode) {
            //creditcard
            if (GameBase.getBillingType() == "cc_2d") {
                Sprite.screenSprites[22].setVisible(false);
                Sprite.screenSprites[21].setVisible(false);
            } else if (!keyName.equals("")) {
                Sprite.screenSprites[22].setVisible(true);
                Sprite.screenSprites[21].setVisible(true);
            }
        }
        if (cashMode) {
            for (int i = 0; i < cashRowCount; i++) {
                // In cash mode, row offsets 7 and 8 are hidden in every row.
                for (int j = 7; j <= 8; j++) {

                    items[(purchaseRowSize * i) + j].setVisible(false);
                }
            }

            Sprite.screenSprites[22].setVisible(false);
            Sprite.screenSprites[21].setVisible(false);
        }
        pushMainScreen(19);
        // Scrolling is reset before focus goes to the first enabled selectable sprite, so the
        // focused entry starts in view.
        listScroll = 0;
        for (int i = 0; i < buttonCount; i++) {
            if ((sprite = items[i]).isSelectable() && !sprite.isDisabled()) {
                choiceIndex = i;
                sprite.setFocused(true);
                sprite.state[0] = 1;
                break;
            }
        }
    }


  // phase 0 sets the cash screen up, 1 handles input, 2 draws, 3 leaves it
  private void runCashScreen(int paramInt) {
    if (paramInt == 0) {
      setSoftKeys(-1, -1);
      loadListLayout(57);
      openMainScreen(19);
      redrawSlot(19);
      openOptionsScreen(0x2e);
      openScreenAndSlots(67, -1, -1);
      openLoadingScreen(38);
      setIconSlots(1, 520, 345);
      runSetupOpen = false;
      GameBase.initIap();
      // This compares references, not string contents; a string that is equal but a different
      // object does not match.
      if (GameBase.getBillingType() == "cc_2d") {
        Sprite.screenSprites[22].setVisible(false);
        Sprite.screenSprites[21].setVisible(false);
      }
      initPurchaseScreen();
      if (0x10 == GameBase.getCarrierId())
        Sprite.screenSprites[22].params[5] = 879;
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
      if (backPending) {
        initPurchaseScreen();
        backPending = false;
        choiceIndex = 0;
        setItems(12, codeSlots, 9);
      }
      if (energyPopupOpen) {
        setHighlighted(hideHud);
        pushItems(0x2e);
      }
      if (GameBase.getCarrierId() != 0) {
        cashText = GameBase.getItemInfo(0, "Cash", "" + GameBase.getItemPrice(0, "Cash"), 5);
      }
      // The buy button 71 is usable only when the carrier returned non-empty cash text; carrier 0
      // never gets any.
      if ((cashText == null) || (cashText.equals(""))) {
        Sprite.screenSprites[71].setEnabled(false);
      } else {
        Sprite.screenSprites[71].setContent(2069);
        Sprite.setText(2069, cashText);
      }
      String str = null;
      if (GameBase.getCarrierId() != 0) {
        str = GameBase.getItemInfo(0, "Cash", "" + GameBase.getItemPrice(0, "Cash"), 0);
      }
      if ((str != null) && (!str.equals(""))) {
        Sprite.screenSprites[22].setContent(2068);
        Sprite.setText(2068, str);
      }
    }
    if (paramInt == 1) {
      if (cashMode) {
        Sprite.screenSprites[39].setSelected(false);
        Sprite.screenSprites[40].setSelected(true);
      } else {
        Sprite.screenSprites[40].setSelected(false);
        Sprite.screenSprites[39].setSelected(true);
      }
      if (cashMode) {
        Sprite.screenSprites[71].setEnabled(false);
      } else if ((null != cashText) && (!cashText.equals(""))) {
        Sprite.screenSprites[71].setEnabled(true);
      }
      if (runSetupOpen) {
        int i = findButtonValue(3);
        if ((wasReleased(65536)) || (i == 2)) {
          playSound(37, 1);
          runSetupOpen = false;
          pushMainScreen(19);
          return;
        }
        if (isJustPressed(32768)) {
          playSound(38, 1);
          runSetupOpen = false;
          cashMode = false;
          // prevScreen keeps the screen this flow was entered from; it is not overwritten with 23,
          // which would send back to this same screen.
          if (returnState != 23) {
            prevScreen = returnState;
          }
          nextScreen = 23;
          returnState = 23;
          state24Ready = true;
          setState(24);
          infoLocked = false;
        }
        return;
      }
      if (!energyPopupOpen) {
        if (!iconDialogOpen) {
          handleItemTap();
          moveCursor();
        }
      }
      if (!cashMode)
        handleIapState();
      // j turns a key into a button code that is handled by the switch below; -1 means no action.
      int j = -1;
      if ((isJustPressed(512)) && (!cashMode)) {
        j = 21;
      } else if ((wasReleased(524288)) && (cashMode)) {
        j = 48;
      } else if ((wasReleased(1)) && (!cashMode)) {
        j = 49;
      } else if (wasReleased(262144)) {
        j = 29;
      }
      if (!energyPopupOpen) {
        if (!iconDialogOpen) {
          if (isJustPressed(65536)) {
            playSound(37, 1);
            if (backRequested) {
              backRequested = false;
              setState(6);
              return;
            }
            if (!cashMode) {
              clearFlag = false;
              // Back from the list tab goes to returnState, then nextScreen, then
              // previousState, and finally the main menu.
              if (returnState > 0) {
                if (returnState == 23) {
                  setItems(12, runSetupChoices, 9);
                  setState(prevScreen);
                } else {
                  if (returnState == 36) {
                    setItems(12, runSetupChoices, 9);
                  }
                  setState(returnState);
                }
              } else if (nextScreen != 0) {
                setState(nextScreen);
              } else if (previousState > 0) {
                setState(previousState);
              } else {
                setState(6);
              }
            } else {
              if (returnState > 0) {
                if (returnState == 23) {
                  // From the cash tab, a fallback of 23 means this screen, so the saved prevScreen
                  // is used instead when it is valid.
                  if ((prevScreen > 0) && (prevScreen != 23)) {
                    setState(prevScreen);
                  } else {
                    setState(previousState);
                  }
                } else {
                  if (returnState == 36) {
                    setItems(12, runSetupChoices, 9);
                  }
                  setState(returnState);
                }
              } else if (previousState > 0) {
                setState(previousState);
              } else if (nextScreen != 0) {
                setState(nextScreen);
              } else {
                setState(6);
              }
            }
          } else {
            boolean bool = cashMode;
            if ((wasReleased(524288)) && (bool)) {
              playSound(39, 1);
              cashMode = false;
              if (returnState != 23) {
                prevScreen = returnState;
              }
              nextScreen = 23;
              returnState = 23;
              state24Ready = true;
              setState(24);
              infoLocked = true;
              return;
            }
            if ((wasReleased(1)) && (!bool)) {
              playSound(39, 1);
              cashMode = true;
              clearFlag = false;
              infoLocked = false;
            }
            // The tabs are refreshed only when cashMode changed during this frame.
            if ((bool ^ cashMode)) {
              if (24 != gameState) {
                initPurchaseScreen();
              }
            }
          }
        }
      }
      if (!energyPopupOpen) {
        if (!iconDialogOpen) {
          switch (j) {
          case 12:
            if (Controller.canAfford(200)) {
              Controller.addMoney(-200);
              addPoints(10000, true);
            } else {
              playSound(37, 1);
            }
            setState(23);
            break;
          case 29:
            playSound(38, 1);
            energyPopupOpen = true;
            setHighlighted(true);
            pushItems(0x2e);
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
            if (Controller.canAfford(50)) {
              Controller.addMoney(-50);
              addPoints(2000, true);
            } else {
              playSound(37, 1);
            }
            setState(23);
            break;
          }
        }
      }
      handleEnergyPopup(19);
      handleSoftKeys();
      // The focused item gets its focus and pressed state set again each frame after the layout
      // update.
      Sprite localSprite = items[choiceIndex];
      localSprite.setFocused(true);
      localSprite.state[0] = 1;
    }
    if (paramInt == 2) {
      drawBackground();
      drawScreenSprites();
      drawItemStrip();
      if (energyPopupOpen) {
        drawPanelSprites();
      }
      if (iconDialogOpen) {
        drawIconSprites();
      }
      if (runSetupOpen) {
        drawMenuSprites();
      }
    }
    if (paramInt == 3) {
      // Cash resources are kept when going to states 24, 32 or 27, which this screen's purchase
      // and shop flows switch to.
      if ((pendingState != 24) && (pendingState != 32) && (pendingState != 27)) {
        clearCaches();
      }
      clearSprites();
      cashText = null;
      return;
    }
    if (paramInt == 4) {
      if ((!hasFlags(1024)) && (!hasFlags(2048))) {
        startMenuMusic();
      }
      if (iconDialogOpen) {
        choiceIndex = 1;
      }
    }
  }

  private static void updateCodeDigits() {
    // Slots 37 onward hold one digit image each, so a code of codeMaxLength digits uses slots 37
    // to 37+codeMaxLength-1; all of them are blanked before the current digits are drawn again.
    if ((enteredCode == null) || (enteredCode.length() <= codeMaxLength)) {
      for (int i = 0; i < codeMaxLength; i++)
        Sprite.screenSprites[(i + 37)].setContent(-1);
    }
    // Each character is read as a digit, '0' to '9', and used as an index into digitMap; a
    // non-digit character would give an index outside 0 to 9.
    for (int i = 0; (i < enteredCode.length()) && (enteredCode.length() <= codeMaxLength); i++) {
      // A character of '7' gives j = 7, so slot 37+i shows digitMap[7].
      int j = enteredCode.charAt(i) - '0';
      Sprite.screenSprites[(i + 37)].setContent(digitMap[j]);
      Sprite.screenSprites[(i + 37)].setVisible(true);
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
      setItems(12, runSetupChoices, 9);
    }
    setState(nextScreen);
  }

  // phase 0 sets the code entry screen up, 1 handles input, 2 draws
  private void runCodeScreen(int paramInt) {
    int j;
    if (paramInt == 0) {
      smsFlag = false;
      setSoftKeys(-1, -1);
      openScreenAndSlots(38, 882, 878);
      openLoadingScreen(9);
      runSetupOpen = false;
      openMainScreen(21);
      redrawSlot(21);
      enteredCode = "";
      setItems(12, codeKeys, 9);
    }
    if (paramInt == 1) {
      if (!codeActive) {
        handleNavigation();
      }
      StringBuffer localStringBuffer = new StringBuffer();
      j = -1;
      if (isJustPressed(0x40000)) {
        j = 11;
      } else if (isJustPressed(0x80000)) {
        j = 12;
      } else if (isJustPressed(1)) {
        j = 26;
      } else if (isJustPressed(512)) {
        j = 25;
      } else if (isJustPressed(32768)) {
        j = 13;
      } else if (isJustPressed(65536)) {
        j = 14;
      } else if (isJustPressed(16416)) {
        j = choiceCodes[choiceIndex];
      } else if (isJustPressed(2304)) {
        // Moving down a row adds 4, so the keypad grid is 4 cells wide; the move is made only
        // while the new index stays below choiceCount.
        if (choiceIndex + 4 < choiceCount) {
          // Before the cursor moves, the button under the old cursor is released and its pressed
          // flag in column 4 is cleared, so it does not stay highlighted.
          for (int k = 0; k < buttonStates.length; k++) {
            if (buttonStates[k][5] != choiceCodes[choiceIndex])
              continue;
            applyState(0, k);
            buttonStates[k][4] = 0;
            break;
          }
          choiceIndex += 4;
        }
      } else if ((isJustPressed(1028)) && (choiceIndex - 4 >= 0)) {
        for (int k = 0; k < buttonStates.length; k++) {
          if (buttonStates[k][5] != choiceCodes[choiceIndex])
            continue;
          applyState(0, k);
          buttonStates[k][4] = 0;
          break;
        }
        choiceIndex -= 4;
      }
      // Key codes are only acted on when no dialog (code entry, confirm or carrier menu) is open,
      // so keys pressed while a dialog is up do not edit the code.
      if ((j > -1) && (!iconDialogOpen) && (!runSetupOpen) && (!codeActive)) {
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
              showMessagePopup(730, 814);
            if (enteredCode.length() >= 1) {
              enteredCode = enteredCode.substring(0, enteredCode.length() - 1);
            } else {
              k = 40;
            }
          } else if (j == 12) {
            if (enteredCode.length() == 0)
              showMessagePopup(730, 814);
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
              showMessagePopup(730, 814);
            } else if (enteredCode.length() < 5) {
              showMessagePopup(730, 888);
            } else if (GameBase.checkCode(Integer.parseInt(localStringBuffer.toString()))) {
              handleIapState();
            } else {
              showInfoPopup(331, 333);
            }
          }
          // Carrier 7 asks for confirmation in a menu first and keeps the keypad cursor in
          // savedChoiceIndex; the other carriers start the purchase at once.
          if (j == 25) {
            if (GameBase.getCarrierId() == 7) {
              codeActive = true;
              pushMenu(9);
              // savedChoiceIndex keeps the cursor so it can be put back when the carrier menu is cancelled;
              // choiceIndex -1 removes focus from the keypad meanwhile.
              savedChoiceIndex = choiceIndex;
              choiceIndex = -1;
              Sprite.menuSprites[3].params[4] = 5;
              Sprite.menuSprites[3].params[5] = 878;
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
            iconDialogOpen = true;
            showDialog(38);
            setIconSlots(0, 882, 880);
            k = 39;
          }
          // Back goes to screen 6 when backRequested is set; otherwise it follows nextScreen,
          // prevScreen and returnState in that order.
          if (j == 14) {
            if (backRequested) {
              backRequested = false;
              setState(6);
            } else if (nextScreen != 0) {
              if (nextScreen == 23) {
                setState(prevScreen);
              } else if (returnState > 0) {
                setState(returnState);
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
      if (iconDialogOpen) {
        int localInteger = findButtonValue(3);
        if ((wasReleased(65536)) || (localInteger == 2)) {
          playSound(37, 1);
          iconDialogOpen = false;
          pushMainScreen(21);
        }
        if (wasReleased(32768)) {
          playSound(38, 1);
          iconDialogOpen = false;
          // Confirming while the carrier menu is open starts the normal purchase; otherwise the
          // cash screen is unloaded first and the alternate purchase is started.
          if (codeActive) {
            codeActive = false;
            if (GameBase.getBillingType() == "sms_2d")
              smsFlag = true;
            GameBase.startPurchase();
            setState(24);
          } else {
            clearCaches();
            GameBase.startAlternatePurchase();
            setState(24);
          }
        }
      }
      if (codeActive) {
        int localInteger = findButtonValue(3);
        if ((wasReleased(65536)) || (localInteger == 2)) {
          playSound(37, 1);
          codeActive = false;
          pushMainScreen(21);
          choiceIndex = savedChoiceIndex;
          savedChoiceIndex = -1;
        }
        if (isJustPressed(32768)) {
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
      drawScreenSprites();
      // The cursor dash is drawn only while more digits can be entered, placed under the next
      // empty slot.
      if ((enteredCode == null) || (enteredCode.length() < codeMaxLength)) {
        k = Sprite.screenSprites[37].x;
        m = Sprite.screenSprites[37].y;
        if ((enteredCode != null) && (enteredCode.length() > 0) && (enteredCode.length() < codeMaxLength)) {
          k = Sprite.screenSprites[(37 + enteredCode.length())].x;
          m = Sprite.screenSprites[(37 + enteredCode.length())].y;
        }
        ArrayPool localArrayPool;
        // The font palette is set to 0 for the dash and then put back, so other text drawn with
        // this font keeps its colors.
        int i1 = (localArrayPool = sprites[57]).getPalette();
        localArrayPool.setPalette(0);
        // blinking cursor after the last entered digit
        if ((GameBase.timeMillis() & 0x200L) != 0L) {
          // Bit 0x200 of the time flips every 512 ms, which makes the dash blink.
          localArrayPool.drawString(GameBase.graphics, "-", k - localArrayPool.charWidth('-') / 2, m, 20);
        }
        localArrayPool.setPalette(i1);
      }
      if (iconDialogOpen) {
        drawIconSprites();
      }
      if (codeActive) {
        drawMenuSprites();
      }
    } else if ((paramInt == 4) && (!hasFlags(1024)) && (!hasFlags(2048))) {
      startMenuMusic();
    }
  }

  private void handleIapState() {
    iapState = GameBase.getIapState();
    // When entered from one of these screens, that screen is remembered as the place to return to;
    // once, after the banner flow, the old target is kept instead.
    if ((lastScreen == 39) || (lastScreen == 6) || (lastScreen == 37) || (lastScreen == 35)
        || (lastScreen == 34) || (lastScreen == 12) || (lastScreen == 36)) {
      if ((nextScreen == 23) && (state24Ready)) {
        state24Ready = false;
      } else {
        returnState = nextScreen = lastScreen;
      }
    }
    // The IAP state decides the next screen: waiting goes to 24, sent to 25 or 26, failed to 29 or
    // 31, ready to the list in 23, purchased to 32.
    switch (iapState) {
    case 0:
      GameBase.log("s_stateIAP is in IAP REQUEST NONE");
      GameBase.postRequest(GameBase.getPendingRequest(), 50L);
      break;
    case 1:
    case 9:
      GameBase.log("s_stateIAP is in IAP FEED WAITING");
      if (24 != gameState) {
        setState(24);
      }
      break;
    case 2:
      GameBase.log("s_stateIAP is in IAP REQUEST SENT");
      if ((gameState != 25) && (gameState != 26)) {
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
      if (gameState != 29) {
        if (11 == iapState) {
          setState(29);
        }
      }
      if ((gameState != 29) && (3 == iapState)) {
        setState(31);
      }
      break;
    case 6:
    case 10:
      GameBase.log("s_stateIAP is in IAP FEED READY");
      int j = 1;
      packageCount = GameBase.getItemCount("Cash");
      keyName = GameBase.getShopKey();
      // Item arrays are sized by the first ready package count and never resized; if a later count
      // is higher, the loop indexes past their end.
      if (labelOffsets == null) {
        if (packageCount > 0) {
          labelOffsets = new int[GameBase.getItemCount("Cash")];
        }
      }
      if (labels == null) {
        if (packageCount > 0) {
          labels = new String[GameBase.getItemCount("Cash")];
        }
      }
      if (costValues == null) {
        if (packageCount > 0) {
          costValues = new int[GameBase.getItemCount("Cash")];
        }
      }
      if (descriptions == null) {
        if (packageCount > 0) {
          descriptions = new String[GameBase.getItemCount("Cash")];
        }
      }
      if (packageCodes == null) {
        if (packageCount > 0) {
          packageCodes = new String[GameBase.getItemCount("Cash")];
        }
      }
      for (int k = 0; k < GameBase.getItemCount("Cash"); k++) {
        // Item text ids start at 751 and are 1-based, so a text index of 1 gives string 751.
        String str1 = stringFromId(751 + GameBase.getItemTextIndex(k, "Cash") - 1);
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
          packageCodes[k] = GameBase.getItemCode(k, "Cash");
        }
      }
      j = packageCount > 0 ? 1 : 0;
      GameBase.log(new StringBuffer().append("package is ------").append(packageCount).toString());
      // The list opens only when there are packages and no fade is running.
      if ((gameState != 23) && (j != 0) && (fadeTicks <= 0)) {
        cashMode = false;
        setState(23);
      }
      break;
    case 7:
      GameBase.log(" IAP_ITEM_PURCHASED :");
      try {
        Controller.addMoney((int) GameBase.getPurchasedAmount());
        byte[] arrayOfByte;
        // The record is 10 bytes: the balance as an int at offset 0, a zero short at offset 4 and
        // a zero byte at offset 6.
        GameBase.writeInt(arrayOfByte = new byte[10], 0, Controller.getBalance());
        GameBase.writeShort(arrayOfByte, 4, (short) 0);
        GameBase.writeByte(arrayOfByte, 6, (byte) 0);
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
      if (32 != gameState) {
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
          .append(gameState)
          .toString());
    }
  }

  private static void updateMenuIcons(boolean paramBoolean) {
    for (int i = 0; i < Sprite.menuCount; i++) {
      if (paramBoolean) {
        Sprite localSprite = Sprite.menuSprites[i];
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
            localSprite.setContent(0);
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
        Sprite.menuSprites[i].setVisible(true);
      }
    }
    if (isMode7()) {
      Sprite.menuSprites[53].setVisible(false);
      Sprite.menuSprites[56].setVisible(false);
      Sprite.menuSprites[59].setVisible(false);
      Sprite.menuSprites[64].setVisible(false);
      Sprite.menuSprites[7].params[5] = 932;
    }
    Sprite.menuSprites[(Sprite.menuCount - 1)].setVisible(true);
    Sprite.menuSprites[(Sprite.menuCount - 2)].setVisible(true);
  }

  private static void layoutButtons(boolean paramBoolean) {
    if (!isMode7()) {
      Sprite.screenSprites[78].setContent(520);
      Sprite.screenSprites[79].setAltImageId(345);
      for (int i = 0; i < Sprite.screenCount; i++) {
        Sprite localSprite = Sprite.screenSprites[i];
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
      activeSprites[45].setContent(520);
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
    if ((!actionSent) && (!actionSent) && (!iconDialogOpen) && (!runSetupOpen) && (!energyPopupOpen)) {
      return true;
    }
    return false;
  }

  private static void refreshMenu() {
    if (isMode7()) {
      if (isLaneFinished(0)) {
        setItems(12, endlessSetupChoices1, 9);
      }
      if (isLaneFinished(1)) {
        setItems(12, endlessSetupChoices2, 9);
      }
      if (isLaneFinished(2)) {
        setItems(12, endlessSetupChoices3, 9);
      }
      openLoadingScreen(61);
      if (!isLaneFinished(0)) {
        Sprite.menuSprites[14].setAnimation(52);
        Sprite.menuSprites[14].setDimmed(true);
      }
      // In mode 7, lane 1 is locked with useAltAssets and lane 2 is locked without it, so at most
      // one of them is open.
      if ((!isLaneFinished(1)) || (useAltAssets)) {
        Sprite.menuSprites[15].setAnimation(52);
        Sprite.menuSprites[15].setDimmed(true);
        setItemLocked(15, true);
      }
      if ((!isLaneFinished(2)) || (!useAltAssets)) {
        Sprite.menuSprites[16].setAnimation(52);
        Sprite.menuSprites[16].setDimmed(true);
        setItemLocked(16, true);
      }
      if ((isMode7()) && (isIapEnabled())) {
        Sprite.menuSprites[59].setVisible(false);
      }
      pushMenu(61);
      updateMenuIcons(false);
      layoutButtons(true);
    } else {
      openLoadingScreen(60);
      openScreenAndSlots(58, -1, -1);
      if ((!tutorialDone[0]) && (!tutorialUnlocked[0])) {
        Sprite.menuSprites[11].setAnimation(52);
        Sprite.menuSprites[11].setDimmed(true);
        Sprite.menuSprites[12].setAnimation(52);
        Sprite.menuSprites[12].setDimmed(true);
        Sprite.menuSprites[13].setAnimation(52);
        Sprite.menuSprites[13].setDimmed(true);
        setItemLocked(11, true);
        setItemLocked(12, true);
        setItemLocked(13, true);
      }
      pushMenu(60);
      updateMenuIcons(true);
      layoutButtons(true);
    }
    if (!isIapEnabled()) {
      Sprite.menuSprites[7].params[5] = 932;
    }
    Sprite[] arrayOfSprite = Sprite.menuSprites;
    // Labels 2020-2026 are filled from the label keys once and kept after that.
    if (Sprite.getText(2020) == null) {
      for (int i = 0; i < 7; i++) {
        Sprite.setText(i + 2020, GameBase.lookupString(Sprite.labelKeys[i]));
      }
    }
    if (currentMode == 7) {
      arrayOfSprite[24].setContent(2023);
      arrayOfSprite[25].setContent(2021);
      arrayOfSprite[30].setContent(2022);
      arrayOfSprite[34].setContent(2024);
      arrayOfSprite[38].setContent(2025);
      arrayOfSprite[42].setContent(2026);
    } else {
      arrayOfSprite[22].setContent(2020);
      arrayOfSprite[23].setContent(2021);
      arrayOfSprite[32].setContent(2024);
      arrayOfSprite[36].setContent(2025);
      arrayOfSprite[40].setContent(2026);
      arrayOfSprite[28].setContent(2022);
    }
    if (!isIapEnabled()) {
      if (isMode7()) {
        Sprite.menuSprites[53].setVisible(false);
        Sprite.menuSprites[55].setVisible(false);
        Sprite.menuSprites[56].setVisible(false);
        Sprite.menuSprites[57].setVisible(false);
        Sprite.menuSprites[59].setSelected(false);
        Sprite.menuSprites[60].setSelected(false);
        Sprite.menuSprites[61].setSelected(false);
        Sprite.menuSprites[64].setEnabled(false);
        Sprite.menuSprites[63].setEnabled(false);
        lockButton(Sprite.menuSprites[59]);
        lockButton(Sprite.menuSprites[60]);
        lockButton(Sprite.menuSprites[61]);
        // With IAP off, the hidden shop items drop out of the focus chain, and these items pass
        // focus on to 38 instead.
        Sprite.menuSprites[29].setNextFocus(38);
        Sprite.menuSprites[33].setNextFocus(38);
        Sprite.menuSprites[37].setNextFocus(38);
        Sprite.menuSprites[41].setNextFocus(38);
      } else {
        Sprite.menuSprites[48].setVisible(false);
        Sprite.menuSprites[50].setVisible(false);
        Sprite.menuSprites[51].setVisible(false);
        Sprite.menuSprites[52].setVisible(false);
        Sprite.menuSprites[54].setSelected(false);
        Sprite.menuSprites[55].setSelected(false);
        Sprite.menuSprites[56].setSelected(false);
        Sprite.menuSprites[59].setEnabled(false);
        Sprite.menuSprites[58].setEnabled(false);
        lockButton(Sprite.menuSprites[54]);
        lockButton(Sprite.menuSprites[55]);
        lockButton(Sprite.menuSprites[56]);
        Sprite.menuSprites[20].setNextFocus(38);
        Sprite.menuSprites[27].setNextFocus(38);
        Sprite.menuSprites[31].setNextFocus(38);
        Sprite.menuSprites[35].setNextFocus(38);
        Sprite.menuSprites[39].setNextFocus(38);
      }
    }
  }


    /**
     * In the trial every slot is paid with credits. In the full version only slots 1 and 3 are,
     * and the rest use the player's money.
     */
    private static void toggleEquipment(int slot, Sprite button) {
        int price = Sprite.itemCosts[slot];
        boolean creditsAllowed;
        if (!isIapEnabled()) {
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
        if (boostEquipped[slot]) {
            boostEquipped[slot] = false;
            if (useCredits) {
                // Refunds fill the credits up to the cap; the rest goes to the reserve.
                int cap = codeShift;
                int refunded;
                if ((refunded = pointBalance + price) > cap) {
                    pointBalance = cap;
                    coinBalance = coinBalance + refunded - cap;
                } else {
                    pointBalance = refunded;
                }
            } else {
                Controller.addMoney(price);
            }
            playSound(54, 1);
            button.setContent(42);
            return;
        }
        // Credits can pay only when the reserve and the credits together cover the price.
        if (useCredits && coinBalance + pointBalance >= price || !useCredits && Controller.canAfford(price)) {
            boostEquipped[slot] = true;
            if (useCredits) {
                // The reserve is spent before the credits.
                if (coinBalance >= price) {
                    coinBalance -= price;
                } else {
                    int rest = price - coinBalance;
                    coinBalance = 0;
                    pointBalance -= rest;
                }
            } else {
                // spending is true only for the length of the money change, so code reached from
                // addMoney can tell a purchase apart.
                spending = true;
                Controller.addMoney(-price);
                spending = false;
            }
            playSound(53, 1);
            button.setContent(44);
            return;
        }
        // When the player cannot afford the item, the full version opens the purchase state, while
        // the trial only shows a message.
        if (isIapEnabled()) {
            cashMode = useCredits;
            if (!isIdle()) {
                setState(24);
                reopenRunSetup = true;
                snapshotFunds(false);
            } else {
                setState(24);
                reopenRunSetup = true;
            }
        } else {
            showMessagePopup(373, 887);
        }
        playSound(37, 1);
    }

    /**
     * Each upgrade has 5 levels, 0 to 4, and level 5 means maxed. Group g owns buttons from 2 + g
     * times the group length, so that many leading buttons are marked as bought. The price shown
     * is the entry for the next level.
     */
    private static void refreshUpgradeButtons() {
        for (int i = 0; i < Controller.thirdUpgradeLevel; i++) {
            items[i + 2].params[5] = 16;
        }
        for (int i = 0; i < Controller.fifthUpgradeLevel; i++) {
            items[i + 2 + buttonGroups[0].length].params[5] = 16;
        }
        for (int i = 0; i < Controller.fourthUpgradeLevel; i++) {
            items[i + 2 + (buttonGroups[0].length << 1)].params[5] = 16;
        }
        for (int i = 0; i < Controller.sixthUpgradeLevel; i++) {
            items[i + 2 + buttonGroups[0].length * 3].params[5] = 16;
        }
        if (Controller.thirdUpgradeLevel < 5) {
            items[9].setContent(2002);
            Sprite.setText(2002, GameBase.formatNumber(upgradeTable[8][Controller.thirdUpgradeLevel], 0));
        }
        if (Controller.fourthUpgradeLevel < 5) {
            items[9 + (columns << 1)].setContent(2003);
            Sprite.setText(2003, GameBase.formatNumber(upgradeTable[9][Controller.fourthUpgradeLevel], 0));
        }
        if (Controller.fifthUpgradeLevel < 5) {
            items[9 + columns].setContent(2004);
            Sprite.setText(2004, GameBase.formatNumber(upgradeTable[10][Controller.fifthUpgradeLevel], 0));
        }
        if (Controller.sixthUpgradeLevel < 5) {
            items[9 + columns * 3].setContent(2005);
            Sprite.setText(2005, GameBase.formatNumber(upgradeTable[11][Controller.sixthUpgradeLevel], 0));
        }
        // A maxed upgrade shows text 781 instead of a price and hides its buy button.
        if (Controller.thirdUpgradeLevel == 5) {
            items[9].setContent(781);
            items[10].setVisible(false);
        }
        if (Controller.fourthUpgradeLevel == 5) {
            items[9 + (columns << 1)].setContent(781);
            items[10 + (columns << 1)].setVisible(false);
        }
        if (Controller.fifthUpgradeLevel == 5) {
            items[9 + columns].setContent(781);
            items[10 + columns].setVisible(false);
        }
        if (Controller.sixthUpgradeLevel == 5) {
            items[9 + columns * 3].setContent(781);
            items[10 + columns * 3].setVisible(false);
        }
    }

    // Phase 0 sets the screen up, 1 handles input, 2 paints, 3 saves.
    private static void upgradeScreen(int phase) {
        if (phase == 0) {
            clearButtons();
            setSoftKeys(-1, -1);
            openScreenAndSlots(38, 373, 344);
            openOptionsScreen(46);
            loadListLayout(37);
            clearSprites();
            for (int i = 0; i < buttonGroups.length; i++) {
                buildSprites(2, buttonGroups[i]);
            }
            layoutSprites();
            refreshUpgradeButtons();
            showStatLabels();
            openMainScreen(35);
            resetScreen(35);
            lockButton(Sprite.screenSprites[7]);
            addSpriteButton(Sprite.screenSprites[2], 35);
            // Coming back from screen 45 with no popup up (actionSent) reopens the overlay right away.
            if (lastScreen == 45 && !actionSent) {
                effectsOn = true;
                setHighlighted(true);
                pushItems(46);
            }
            switch (lastScreen) {
                case 6:
                    addFlags(4096);
                    break;
                case 34:
                    addFlags(2048);
                    break;
                case 35:
                    addFlags(1024);
                    break;
                default:
                    break;
            }
            // Focus starts on the first visible, enabled button.
            for (int i = 0; i < buttonCount; i++) {
                Sprite button;
                if ((button = items[i]).isVisible() && !button.isDisabled()) {
                    choiceIndex = i;
                    button.setFocused(true);
                    button.state[0] = 1;
                    break;
                }
            }
            if (!isIapEnabled()) {
                Sprite.screenSprites[16].setVisible(false);
                Sprite.screenSprites[14].setVisible(false);
                Sprite.screenSprites[20].setVisible(false);
                Sprite.screenSprites[21].setVisible(false);
                Sprite.screenSprites[23].setEnabled(false);
                Sprite.screenSprites[24].setEnabled(false);
                Sprite.screenSprites[25].setEnabled(false);
                Sprite.screenSprites[19].setFocusable(false);
                Sprite.screenSprites[18].setFocusable(false);
                Sprite.screenSprites[3].setEnabled(false);
                Sprite.screenSprites[13].setFocusable(false);
                Sprite.screenSprites[1].setVisible(false);
                lockButton(Sprite.screenSprites[23]);
                lockButton(Sprite.screenSprites[24]);
                lockButton(Sprite.screenSprites[25]);
                lockButton(Sprite.screenSprites[3]);
            }
        }
        if (phase == 1) {
            Sprite.screenSprites[32].setVisible(true);
            Sprite.screenSprites[33].setVisible(true);
            // The up arrow hides at the top of the scroll, and the down arrow hides at -87 or
            // lower.
            if (listScroll == 0) {
                Sprite.screenSprites[32].setVisible(false);
            } else if (listScroll <= -87) {
                Sprite.screenSprites[33].setVisible(false);
            }
            if (updateOverlay()) {
                return;
            }
            checkButtonPress();
            if (!adFlag && !effectsOn) {
                moveCursor();
            }
            applyRequirement(upgradeTable[3], items[8 + (columns << 1)], 4, false);
            applyRequirement(upgradeTable[4], items[8 + columns], 5, false);
            applyRequirement(upgradeTable[5], items[8 + columns * 3], 6, false);
            applyRequirement(upgradeTable[2], items[8], 3, false);
            for (int i = 0; i < buttonCount; i++) {
                Sprite button;
                if ((button = items[i]).isVisible() && !button.isDisabled() && button.state[0] == 3 && !adFlag) {
                    int group;
                    // The group comes from the button index: group 1 is the first block of
                    // buttons, group 2 the next and so on. Its price text sits at 9 plus (group -
                    // 1) times columns.
                    if ((group = i / buttonGroups[0].length + 1) == 1) {
                        // A button marked 73 does not buy. It shows the price message for that
                        // upgrade instead.
                        if (button.params[5] != 73) {
                            if (Controller.thirdUpgradeLevel < 5) {
                                if (spendCoins(upgradeTable[8][Controller.thirdUpgradeLevel])) {
                                    Controller.thirdUpgradeLevel++;
                                    showStatLabels();
                                    if (tutorialUnlocked[1] && !tutorialDone[1]) {
                                        tutorialDone[1] = true;
                                        currentScript = null;
                                    }
                                    if (Controller.thirdUpgradeLevel < 5) {
                                        items[9].setContent(2002);
                                        Sprite.setText(2002, GameBase.formatNumber(upgradeTable[8][Controller.thirdUpgradeLevel], 0));
                                    }
                                    // Progress is saved right after each level bought, before the
                                    // buttons are refreshed.
                                    saveHeader();
                                    refreshUpgradeButtons();
                                } else {
                                    button.setFocused(true);
                                    button.state[0] = 1;
                                }
                            }
                        } else if (Controller.thirdUpgradeLevel < 5) {
                            applyRequirement(upgradeTable[2], items[8], 3, true);
                            Sprite.setText(2001, buildBonusText());
                            showMessagePopup(797, 2001);
                            playSound(37, 1);
                            button.setFocused(true);
                            button.state[0] = 1;
                        }
                    }
                    if (group == 3) {
                        if (button.params[5] != 73) {
                            if (Controller.fourthUpgradeLevel < 5) {
                                if (spendCoins(upgradeTable[9][Controller.fourthUpgradeLevel])) {
                                    Controller.fourthUpgradeLevel++;
                                    showStatLabels();
                                    if (Controller.fourthUpgradeLevel < 5) {
                                        items[9 + (columns << 1)].setContent(2003);
                                        Sprite.setText(2003, GameBase.formatNumber(upgradeTable[9][Controller.fourthUpgradeLevel], 0));
                                    }
                                    saveHeader();
                                    refreshUpgradeButtons();
                                } else {
                                    button.setFocused(true);
                                    button.state[0] = 1;
                                }
                            }
                        } else if (Controller.fourthUpgradeLevel < 5) {
                            applyRequirement(upgradeTable[3], items[8 + (columns << 1)], 4, true);
                            Sprite.setText(2001, buildBonusText());
                            showMessagePopup(797, 2001);
                            playSound(37, 1);
                            button.setFocused(true);
                            button.state[0] = 1;
                        }
                    }
                    if (group == 2) {
                        if (button.params[5] != 73) {
                            if (Controller.fifthUpgradeLevel < 5) {
                                if (spendCoins(upgradeTable[10][Controller.fifthUpgradeLevel])) {
                                    Controller.fifthUpgradeLevel++;
                                    showStatLabels();
                                    if (Controller.fifthUpgradeLevel < 5) {
                                        items[9 + columns].setContent(2004);
                                        Sprite.setText(2004, GameBase.formatNumber(upgradeTable[10][Controller.fifthUpgradeLevel], 0));
                                    }
                                    saveHeader();
                                    refreshUpgradeButtons();
                                } else {
                                    button.setFocused(true);
                                    button.state[0] = 1;
                                }
                            }
                        } else if (Controller.fifthUpgradeLevel < 5) {
                            applyRequirement(upgradeTable[4], items[8 + columns], 5, true);
                            Sprite.setText(2001, buildBonusText());
                            showMessagePopup(797, 2001);
                            playSound(37, 1);
                            button.setFocused(true);
                            button.state[0] = 1;
                        }
                    }
                    if (group == 4) {
                        if (button.params[5] != 73) {
                            if (Controller.sixthUpgradeLevel < 5) {
                                if (spendCoins(upgradeTable[11][Controller.sixthUpgradeLevel])) {
                                    Controller.sixthUpgradeLevel++;
                                    showStatLabels();
                                    if (Controller.sixthUpgradeLevel < 5) {
                                        items[9 + columns * 3].setContent(2005);
                                        Sprite.setText(2005, Integer.toString(upgradeTable[11][Controller.sixthUpgradeLevel]));
                                    }
                                    saveHeader();
                                    refreshUpgradeButtons();
                                } else {
                                    button.setFocused(true);
                                    button.state[0] = 1;
                                }
                            }
                        } else if (Controller.sixthUpgradeLevel < 5) {
                            applyRequirement(upgradeTable[5], items[8 + columns * 3], 6, true);
                            Sprite.setText(2001, buildBonusText());
                            showMessagePopup(797, 2001);
                            playSound(37, 1);
                            button.setFocused(true);
                            button.state[0] = 1;
                        }
                    }
                }
            }
            int action = -1;
            if (isJustPressed(32768)) {
                action = 3;
            } else if (isJustPressed(8256)) {
                action = 6;
            } else if (isJustPressed(262144) && isIapEnabled()) {
                action = 23;
            } else if (isJustPressed(1) && isIapEnabled()) {
                action = 24;
            } else if (isJustPressed(524288) && isIapEnabled()) {
                action = 25;
            }
            if (isJustPressed(65536) && !adFlag && !effectsOn) {
                chooseNextScreen();
            }
            // Actions are ignored while the confirm box or the overlay is open.
            if (action != -1 && !adFlag && !effectsOn) {
                if (23 == action) {
                    playSound(38, 1);
                    effectsOn = true;
                    setHighlighted(true);
                    pushItems(46);
                }
                if (2 == action) {
                    chooseNextScreen();
                }
                if (3 == action) {
                    cashMode = false;
                    if (isIapEnabled()) {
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
                    cashMode = 24 == action;
                    if (isIapEnabled()) {
                        setState(24);
                    }
                    if (!cashMode) {
                        clearFlag = true;
                    }
                }
            }
            // While the confirm box is open, only its two keys count. One cancels back to screen
            // 35, and the other confirms payment with credits.
            if (adFlag) {
                if (isJustPressed(65536)) {
                    action = 2;
                } else if (isJustPressed(32768)) {
                    action = 1;
                }
                if (action == 2) {
                    playSound(37, 1);
                    adFlag = false;
                    setState(39);
                    pushMainScreen(35);
                }
                if (action > -1 && action == 1) {
                    playSound(38, 1);
                    adFlag = false;
                    cashMode = true;
                    if (isIapEnabled()) {
                        setState(24);
                    }
                }
            }
            handleEnergyPopup(35);
        }
        if (phase == 2) {
            drawScreenSprites();
            drawItemStrip();
            if (adFlag) {
                drawIconSprites();
            }
            if (effectsOn) {
                drawPanelSprites();
            }
            renderOverlay();
        }
        if (phase == 3) {
            saveHeader();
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
        switch (currentChapter) {
            case 0:
                index += party0Page;
                break;
            case 1:
                index += party1Page;
                break;
            case 2:
                index += party2Page;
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
    private static void saveMissionStages() {
        byte[] save = new byte[missionDataLength()];
        int index = 0;
        for (int i = 0; i < missionStages.length; i++) {
            int length = missionStages[i].length;
            System.arraycopy(missionStages[i], 0, save, index, length);
            index += length;
        }
        try {
            GameBase.saveRecord("MISSION", save);
        } catch (Exception e) {
        }
    }

    private static int missionDataLength() {
        int len = 0;
        for (int i = 0; i < missionStages.length; i++) {
            len += missionStages[i].length;
        }
        return len;
    }

    private static void loadMission(int block, int cell) {
        currentChapter = block;
        currentMode = cell;
        // For cell 7 or -1 nothing is loaded, so missionTextId and the reward fields keep their earlier
        // values.
        if (cell != 7 && currentMode != -1) {
            byte idx;
            // A stored stage at or past the maximum, meaning every stage is done, replays stage 0.
            if ((idx = missionStages[block][cell]) >= missionStageCount(cell)) {
                idx = 0;
            }
            short[] data = missionRow(block, cell, idx);
            missionStage = idx;
            missionTextId = data[0];
            missionTarget = data[1];
            colorIndex = data[2];
            formatMessage(missionTextId, missionTarget, colorIndex);
            missionStartSpeed = missionValueOrZero(block, cell, 5);
            initialTimer = missionValueOrZero(block, cell, 6);
            currentMapId = missionValueOrZero(block, cell, 7);
            initialPercent = missionValueOrZero(block, cell, 8);
        }
    }

    /**
     * Cell 4 has 3 stages and every other cell has 5. This also bounds the offset into each block
     * of 29 rows.
     */
    private static int missionStageCount(int x) {
        return x == 4 ? 3 : 5;
    }

    private static short[] missionRow(int a, int b, int c) {
        return missionData[(a * 29) + cellRowOffsets[b] + c];
    }

    /**
     * Returns -1 once all stages of the cell are done. Callers treat -1 as "no value".
     */
    private static int missionValue(int a, int b, int c) {
        byte idx;
        if ((idx = missionStages[a][b]) >= missionStageCount(b)) {
            return -1;
        }
        return missionRow(a, b, idx)[c];
    }

    /**
     * Returns an empty string for no cell or cell 7, and null once every stage is done, so callers
     * must tell these two apart.
     */
    static String missionText(int a, int b) {
        if (b < 0 || b == 7) {
            return "";
        }
        byte idx;
        if ((idx = missionStages[a][b]) >= missionStageCount(b)) {
            return null;
        }
        short[] data = missionRow(a, b, idx);
        return formatMessage(data[0], data[1], data[2]);
    }

    private static String formatMessage(int a, int b, int c) {
        return formatArgs(stringFromId(a), new String[]{GameBase.formatNumber(b, 0), GameBase.formatNumber(c, 0)});
    }

    /**
     * A real table value of -1 is also reported as 0 here.
     */
    private static int missionValueOrZero(int a, int b, int c) {
        int value = missionValue(a, b, c);
        return value == -1 ? 0 : value;
    }

    static void countKill(Sprite actor) {
        if (!isMissionOff() && !isMissionFailed()) {
            // Each destroyed actor is counted once; flag 32 marks it as counted.
            if (actor.isDestroyed() && !actor.hasFlag(32)) {
                actor.setFlag(32);
                killCount++;
                // Each bit of progress sets pulseTimer back to 400.
                pulseTimer = 400;
                if (killCount >= missionTarget) {
                    markObjectiveMet();
                }
            }
        }
    }

    static void notifyMissionEvent() {
        playSoundIfNotPlaying(61, 1);
        if (!isMissionOff() && !isMissionFailed()) {
            return;
        }
    }

    static void addMissionProgress(int amount, int kind) {
        if (!isMissionOff() && !isMissionFailed()) {
            // Only mission type 2 counts progress, and only for kind 8.
            if (currentMode == 2 && kind == 8) {
                distanceCovered += amount;
                pulseTimer = 400;
                if (distanceCovered >= missionTarget) {
                    markObjectiveMet();
                }
            }
        }
    }

    private static void updateMission() {
        if (isMissionOff()) {
            return;
        }
        // missionTimer starts at -1 in startMission, so the countdown stays idle until it is set
        // to zero or more. It also pauses while the player is shielded or in state 8.
        if (isMissionMode(5) && (!Controller.shielded && !Controller.hasState(8)) && missionTimer >= 0) {
            timerAnimation.update(frameDelta);
            // The timer keeps its flash animation for 10 updates after a lost life, then goes back
            // to animation 3.
            if (flashTicks > 0 && --flashTicks == 0) {
                timerAnimation.setAnimation(3, -1);
            }
            // When the timer is frozen, only the life timer stops. elapsedTime still counts.
            if (!Settings.timerFrozen) {
                missionTimer += frameDelta;
            }
            elapsedTime += frameDelta;
            // Subtracting rather than resetting keeps the overshoot. With a limit of 3000 and a
            // timer of 3040, the next period starts at 40.
            if (missionTimer > chargeDuration) {
                missionTimer -= chargeDuration;
                flashTicks = 10;
                Controller.instance.changeLives(-1);
                playSound(51, 1);
            } else if (chargeDuration - missionTimer < 1000 && timerAnimation.getAnimation() != 2) {
                timerAnimation.setAnimation(2, -1);
            }
        }
        if (isMissionFailed()) {
            endMission();
            return;
        }
        if (isObjectiveMet()) {
            if (hasFlags(16384)) {
                stopMusicOrEffects(true);
                removeFlags(16384);
                playSound(7, 1);
            }
            // The first update after success only announces it and blocks input. The mission is
            // ended on a later update, once no dialog is open.
            if (!objectiveAnnounced) {
                setTimeScale(15);
                setTimeScaleFrames(30);
                objectiveAnnounced = true;
                Sprite.acceptInput = false;
                Controller.instance.addFlag(32);
                return;
            }
            if (slowMotionFrames == 1 && Controller.instance.isFinished()) {
                slowMotionFrames++;
            }
            if (objectiveAnnounced && !slowMotion) {
                endMission();
                if (isMissionMode(4)) {
                    // Only the first uncollected entry of the active chapter is marked, so each
                    // successful mission of this type marks exactly one.
                    for (int i = 0; i < collected[activeChapter].length; i++) {
                        if (!collected[activeChapter][i]) {
                            collected[activeChapter][i] = true;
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
     * set and no tutorial step (currentStep) is pending. Most mission queries return early while it is
     * unavailable.
     */
    static boolean isMissionOff() {
        if (missionStages != null && missionState != 0 && currentStep == null) {
            return false;
        }
        return true;
    }

    /**
     * missionState holds the mission state: 0 means no objective, 1 active, 2 failed and 3 objective
     * met.
     */
    private static boolean isMissionFailed() {
        return missionState == 2;
    }

    static void markObjectiveMet() {
        // Only an active mission can become met, so a failed or idle mission never turns into a
        // success.
        if (missionState == 1) {
            missionState = 3;
        }
    }

    private static void advanceMissionStage() {
        // The saved stage only ever rises. Replaying an earlier stage does not lower the progress.
        if (missionStages[currentChapter][currentMode] <= missionStage) {
            missionStages[currentChapter][currentMode] = (byte) (missionStage + 1);
        }
        saveMissionStages();
    }

    static boolean isObjectiveMet() {
        return missionState == 3;
    }

    private static void startMission() {
        objectiveAnnounced = false;
        // Cell 7 and cells without data have no objective. missionState 0 keeps the kill and
        // progress counters from acting.
        if (currentMode == 7) {
            missionTextId = -1;
            missionState = 0;
            return;
        }
        if (missionTextId == -1) {
            missionState = 0;
            return;
        }
        missionState = 1;
        killCount = 0;
        distanceCovered = 0;
        delay = 0;
        missionTimer = -1;
        elapsedTime = 0;
        flashTicks = 0;
        hitsMade = 0;
        enabledMask = 0;
        // The timed mission returns early, so the enabledMask switch below never applies to it.
        if (currentMode == 5) {
            if (timerAnimation == null) {
                (timerAnimation = new Entity()).setSheet(moduleSheets[12]);
            }
            timerAnimation.setAnimation(3, -1);
            // The table value is doubled. A stored 1500 gives a 3000 ms limit per life.
            chargeDuration = (chargeDuration = missionValue(currentChapter, currentMode, 11)) << 1;
            return;
        }
        if (currentMode == 0) {
            // Only certain kinds enable parts through the mask. Every other kind keeps the mask at
            // 0.
            switch (missionValue(currentChapter, currentMode, 9)) {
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
    private static void swapPositions(Sprite first, Sprite second, int fromSlot, int toSlot) {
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
        return missionTarget + 110;
    }

    private static void drawMissionIcon(int x, int y) {
        int kind;
        // A cell with no value, because it is finished, falls back to icon 9.
        if ((kind = missionValue(currentChapter, currentMode, 9)) == -1) {
            kind = 9;
        }
        int animation = 0;
        ArrayPool set = null;
        int flip = 0;
        if (kind == 8) {
            set = moduleSheets[7];
            animation = 36;
            flip = 1;
        } else if (kind == 21) {
            set = moduleSheets[7];
            animation = 37;
        } else if (kind == 24) {
            set = moduleSheets[7];
            animation = 35;
        } else if (kind == 33) {
            set = moduleSheets[7];
            animation = 38;
            flip = 0;
        } else {
            missionIcon.setAnimation(kind, -1);
        }
        // The sprite set is only switched while the objective is not yet met.
        if (set != null && missionState != 3) {
            missionIcon.setSheet(set);
            missionIcon.setAnimation(animation, -1);
            missionIcon.getSheet().setPalette(flip);
        }
        if (currentMode == 6) {
            missionIcon.setPosition(x - 10, y + 4);
        } else if (currentMode == 0) {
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
        return endlessMapId;
    }

    private static boolean isSlotUnlocked(int slot) {
        // Slots use bits 16 to 18 of the lock mask. slot % 3 maps slot 3 back onto bit 16, and a
        // clear bit means unlocked.
        return (Menu.lockMask & 65536 << slot % 3) == 0;
    }

    static boolean noModeAvailable() {
        if (isModeAvailable(0) && isSlotUnlocked(0) || !useAltAssets && isModeAvailable(1) && isSlotUnlocked(1) || useAltAssets && isModeAvailable(2) && isSlotUnlocked(2)) {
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
                if (useAltAssets) {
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
        if (!useAltAssets) {
            if (isSlotUnlocked(1) && isModeAvailable(1)) {
                return 1;
            }
            return -1;
        }
        return -1;
    }

    static boolean buildRunList() {
        if (isMissionOff()) {
            return false;
        }
        int tile = currentChapter;
        int cell = currentMode;
        byte state = missionStages[tile][cell];
        int[] hitBoxes;
        // Rows of missionRunLists and missionData are grouped in blocks of 29 per mission group. Inside a
        // block, the cellRowOffsets entry for the cell picks the start and the saved stage is added
        // to it, so both tables must keep this same layout.
        if ((hitBoxes = isMissionOff() ? missionRunLists[0] : missionRunLists[(tile * 29) + cellRowOffsets[cell] + state]) != null && hitBoxes.length >= 2) {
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
                        firstRows[row] = GameBase.randomInt(hitBoxes[i] & 0xff, (hitBoxes[i + 1] & 0xff) + 1);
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
                    int lastFirstRow = GameBase.randomInt(hitBoxes[i], hitBoxes[i + 1] + 1);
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
        return !isMissionOff() && currentMode == 2;
    }

    static boolean isMissionMode(int cell) {
        if (isMissionOff()) {
            return false;
        }
        return currentMode == cell;
    }


   static void resetMissionTimer(boolean reset) {
      // Only mission mode 5 is affected. Counters clear only on request, but flashTicks always resets.
      if(isMissionMode(5)) {
         if(reset) {
            missionTimer = 0;
            elapsedTime = 0;
         }

         flashTicks = 0;
      }

   }

   static void countHit() {
      if(isMissionMode(6)) {
         TextureCache.startShake(20, 40);
         playSoundIfNotPlaying(16, 1);
         ++hitsMade;
         pulseTimer = 400;
         // Once hitsMade reaches missionTarget, the objective is marked met. Every call also restarts
         // pulseTimer at 400.
         if(hitsMade >= missionTarget) {
            markObjectiveMet();
         }
      }

   }

   static int getLimit() {
      return missionTarget;
   }

   private static void setHighlighted(boolean hideHud1) {
      hideHud = hideHud1;
      int i;
      if(hideHud1) {
         if(energyRefillPrice() > 0) {
            // Toggles 0 to 16 must all exist. With the HUD hidden, 0 to 7 show while score remains
            // and 8 to 11 show once none is left. When it is not hidden, only 12 to 16 show.
            for(i = 0; i <= 16; ++i) {
               if(i < 8) {
                  Sprite.itemSprites[i].setVisible(true);
               } else {
                  Sprite.itemSprites[i].setVisible(false);
               }
            }
         } else {
            for(i = 0; i <= 16; ++i) {
               if(i >= 8 && i < 12) {
                  Sprite.itemSprites[i].setVisible(true);
               } else {
                  Sprite.itemSprites[i].setVisible(false);
               }
            }
         }
      } else {
         for(i = 0; i <= 16; ++i) {
            if(i < 12) {
               Sprite.itemSprites[i].setVisible(false);
            } else {
               Sprite.itemSprites[i].setVisible(true);
            }
         }
      }

   }

   private static String buildBonusText() {
      // A count of exactly one uses its own fixed string (783) instead of filling the number into
      // the plural template.
      if(winsNeeded == 1) {
         return stringFromId(783);
      } else {
         String text;
         // The template must contain the two-character marker "%1", because a missing marker gives
         // index -1 and substring(0, -1) throws. For a winsNeeded of 3, the text before the
         // marker, then "3", a space, and the text after the marker are joined.
         int idx = (text = stringFromId(782)).indexOf("%1");
         return new StringBuffer().append(text.substring(0, idx)).append(winsNeeded).append(" ").append(text.substring(idx + 2)).toString();
      }
   }

   private static void applyRequirement(int[] thresholds, Sprite sprite, int kind, boolean setBonus) {
      int owned = 0;
      if(kind == 1) {
         owned = Controller.firstUpgradeLevel;
      } else if(kind == 2) {
         owned = Controller.secondUpgradeLevel;
      } else if(kind == 3) {
         owned = Controller.thirdUpgradeLevel;
      } else if(kind == 4) {
         owned = Controller.fourthUpgradeLevel;
      } else if(kind == 5) {
         owned = Controller.fifthUpgradeLevel;
      } else if(kind == 6) {
         owned = Controller.sixthUpgradeLevel;
      }

      // thresholds needs at least five ascending entries. bestWinCount picks a band, and band i (0 to
      // 4) counts as reached only once the owned level is at least i. Below that, the sprite shows
      // its own frame from data[7] with data[13] = 2. Otherwise it shows frame 73 with data[13] =
      // 1.
      if(bestWinCount < thresholds[0]) {
         sprite.setContent(73);
         sprite.state[13] = 1;
         if(setBonus) {
            // winsNeeded is measured from winCount, not bestWinCount. With a threshold of 10 and
            // winCount 7, the bonus text reports 3.
            winsNeeded = thresholds[0] - winCount;
         }
      } else if(bestWinCount < thresholds[1]) {
         if(owned < 1) {
            sprite.setContent(sprite.state[7]);
            sprite.state[13] = 2;
         } else {
            sprite.setContent(73);
            sprite.state[13] = 1;
            if(setBonus) {
               winsNeeded = thresholds[1] - winCount;
            }
         }
      } else if(bestWinCount < thresholds[2]) {
         if(owned < 2) {
            sprite.setContent(sprite.state[7]);
            sprite.state[13] = 2;
         } else {
            sprite.setContent(73);
            sprite.state[13] = 1;
            if(setBonus) {
               winsNeeded = thresholds[2] - winCount;
            }
         }
      } else if(bestWinCount < thresholds[3]) {
         if(owned < 3) {
            sprite.setContent(sprite.state[7]);
            sprite.state[13] = 2;
         } else {
            sprite.setContent(73);
            sprite.state[13] = 1;
            if(setBonus) {
               winsNeeded = thresholds[3] - winCount;
            }
         }
      } else if(bestWinCount < thresholds[4]) {
         if(owned < 4) {
            sprite.setContent(sprite.state[7]);
            sprite.state[13] = 2;
         } else {
            sprite.setContent(73);
            sprite.state[13] = 1;
            if(setBonus) {
               winsNeeded = thresholds[4] - winCount;
            }
         }
      } else if(bestWinCount >= thresholds[4]) {
         // At or past the last threshold, a fully owned kind (level 5) gets its finishing touches.
         // Kinds 1 and 2 reveal a marker element. Kinds 3 to 6 relabel the item in their column
         // group and hide the item next to it.
         if(owned < 5) {
            sprite.setContent(sprite.state[7]);
            sprite.state[13] = 2;
         } else if(kind == 1) {
            sprite.setContent(73);
            Sprite.screenSprites[53].setVisible(true);
         } else if(kind == 2) {
            sprite.setContent(73);
            Sprite.screenSprites[55].setVisible(true);
         } else if(kind == 3) {
            sprite.setContent(73);
            sprite.state[13] = 1;
            items[9].setContent(781);
            items[10].setVisible(false);
         } else if(kind == 4) {
            sprite.setContent(73);
            sprite.state[13] = 1;
            // Kinds 3 to 6 step through items in blocks of columns. With columns = 4, kind 4
            // touches items 17 and 18.
            items[9 + (columns << 1)].setContent(781);
            items[10 + (columns << 1)].setVisible(false);
         } else if(kind == 5) {
            sprite.setContent(73);
            sprite.state[13] = 1;
            items[9 + columns].setContent(781);
            items[10 + columns].setVisible(false);
         } else if(kind == 6) {
            sprite.setContent(73);
            sprite.state[13] = 1;
            items[9 + columns * 3].setContent(781);
            items[10 + columns * 3].setVisible(false);
         }
      }

      // This runs after the band logic, so for kinds 1 and 2 below level 5 it always disables the
      // button and hides the marker. That overrides any visibility set above.
      if(owned < 5) {
         if(kind == 1) {
            Sprite.screenSprites[52].setEnabled(false);
            Sprite.screenSprites[53].setVisible(false);
         } else if(kind == 2) {
            Sprite.screenSprites[54].setEnabled(false);
            Sprite.screenSprites[55].setVisible(false);
         }
      }

   }

   private static void updateLimitLabels() {
      String text;
      int idx;
      String label;
      if(Controller.firstUpgradeLevel <= 5) {
         Sprite.screenSprites[2].setContent(2008);
         // Below level 5 the label shows the next limit value from upgradeTable rows 12 and 13. At
         // level 5 it switches to the fixed string 771.
         if(Controller.firstUpgradeLevel < 5) {
            idx = (text = stringFromId(396)).indexOf("%1");
            label = (new StringBuffer()).append(text.substring(0, idx)).append(upgradeTable[12][Controller.firstUpgradeLevel]).append("").append(text.substring(idx + 2)).toString();
         } else {
            label = stringFromId(771);
         }

         Sprite.setText(2008, label);
      }

      if(Controller.secondUpgradeLevel <= 5) {
         Sprite.screenSprites[3].setContent(2009);
         if(Controller.secondUpgradeLevel < 5) {
            idx = (text = stringFromId(397)).indexOf("%1");
            label = (new StringBuffer()).append(text.substring(0, idx)).append(upgradeTable[13][Controller.secondUpgradeLevel]).append("").append(text.substring(idx + 2)).toString();
         } else {
            label = stringFromId(771);
         }

         Sprite.setText(2009, label);
      }

   }

   /**
    * States: 0 builds the screen, 1 handles input, 2 draws, 3 saves the header.
    */
   private void secondUpgradeScreen(int state) {
      int pick;
      if(state == 0) {
         pickNextScript();
         setSoftKeys(-1, -1);
         openScreenAndSlots(38, 373, 344);
         openOptionsScreen(46);
         openMainScreen(32);
         redrawSlot(32);
         lockButton(Sprite.screenSprites[8]);
         addSpriteButton(Sprite.screenSprites[4], 35);
         updateLimitLabels();
         // Items are repositioned unless the previous screen was 37.
         if(lastScreen != 37) {
            setItems(10, upgradePage37Choices, 9);
         }

         // Elements 14 to 18 and 19 to 23 mark one slot per bought level, so each level must stay
         // within 0 to 5.
         for(pick = 0; pick < Controller.firstUpgradeLevel; ++pick) {
            Sprite.screenSprites[pick + 14].params[5] = 16;
         }

         for(pick = 0; pick < Controller.secondUpgradeLevel; ++pick) {
            Sprite.screenSprites[pick + 19].params[5] = 16;
         }

         // Costs are indexed by the current level, so they are read only while the level is below
         // 5. Each row of upgradeTable needs five entries.
         if(Controller.firstUpgradeLevel < 5) {
            Sprite.screenSprites[32].setVisible(true);
            Sprite.screenSprites[12].setVisible(true);
            Sprite.screenSprites[30].setVisible(true);
            Sprite.screenSprites[32].setContent(2006);
            Sprite.setText(2006, GameBase.formatNumber(upgradeTable[6][Controller.firstUpgradeLevel], 0));
         } else {
            Sprite.screenSprites[32].setVisible(false);
            Sprite.screenSprites[30].setVisible(false);
         }

         if(Controller.secondUpgradeLevel < 5) {
            Sprite.screenSprites[33].setVisible(true);
            Sprite.screenSprites[31].setVisible(true);
            Sprite.screenSprites[13].setVisible(true);
            Sprite.screenSprites[33].setContent(2007);
            Sprite.setText(2007, GameBase.formatNumber(upgradeTable[7][Controller.secondUpgradeLevel], 0));
         } else {
            Sprite.screenSprites[31].setVisible(false);
            Sprite.screenSprites[33].setVisible(false);
         }

         // Without in-app purchase, every shop element is hidden, disabled or made unselectable,
         // and the matching buttons are locked so navigation skips them.
         if(!isIapEnabled()) {
            Sprite.screenSprites[40].setVisible(false);
            Sprite.screenSprites[38].setVisible(false);
            Sprite.screenSprites[47].setVisible(false);
            Sprite.screenSprites[46].setVisible(false);
            Sprite.screenSprites[49].setEnabled(false);
            Sprite.screenSprites[44].setEnabled(false);
            Sprite.screenSprites[48].setEnabled(false);
            Sprite.screenSprites[41].setSelectable(false);
            Sprite.screenSprites[42].setSelectable(false);
            Sprite.screenSprites[6].setEnabled(false);
            Sprite.screenSprites[37].setSelectable(false);
            Sprite.screenSprites[1].setVisible(false);
            lockButton(Sprite.screenSprites[49]);
            lockButton(Sprite.screenSprites[44]);
            lockButton(Sprite.screenSprites[48]);
            lockButton(Sprite.screenSprites[6]);
         }
      }

      if(state == 1) {
         // An active overlay consumes input for the whole frame, and menu handling is skipped.
         if(updateOverlay()) {
            return;
         }

         // Requirement frames are recomputed every frame before input, so a purchase shows up at
         // once.
         applyRequirement(upgradeTable[0], Sprite.screenSprites[12], 1, true);
         applyRequirement(upgradeTable[1], Sprite.screenSprites[13], 2, true);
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

         // Menu actions run only when code entry, the energy popup and a popup (actionSent) are
         // all inactive, so one press cannot start two flows.
         if(!iconDialogOpen && !energyPopupOpen && !actionSent) {
            // A raw 65536 press triggers this even when a higher-priority key already set pick.
            if(4 == pick || isJustPressed(65536)) {
               chooseNextScreen();
            }

            if(49 == pick) {
               playSound(38, 1);
               energyPopupOpen = true;
               setHighlighted(true);
               pushItems(46);
            }

            if(6 == pick) {
               playSound(39, 1);
               cashMode = false;
               if(isIapEnabled()) {
                  setState(24);
               }

               clearFlag = true;
            }

            if(7 == pick) {
               if(gameState != 37) {
                  playSound(39, 1);
               }

               setState(37);
            }

            if(9 == pick) {
               playSound(39, 1);
               setState(39);
            }

            if(12 == pick) {
               if(Sprite.screenSprites[12].params[5] != 73) {
                  if(Controller.firstUpgradeLevel < 5) {
                     // A purchase needs coinBalance and pointBalance together to cover the cost for the
                     // current level. When they fall short, the player is sent to the cash screen
                     // (23, a request for 24 with cashMode set) if in-app purchase is on, or shown a
                     // message if not.
                     if(coinBalance + pointBalance < upgradeTable[6][Controller.firstUpgradeLevel]) {
                        playSound(37, 1);
                        if(isIapEnabled()) {
                           cashMode = true;
                           setState(24);
                        } else {
                           showMessagePopup(373, 887);
                        }
                     } else {
                        playSound(13, 1);
                        // coinBalance is spent first, and only the shortfall is taken from points. For
                        // a cost of 500 with coinBalance at 200, addPoints(-300) runs and coinBalance drops
                        // to 0.
                        if(coinBalance >= upgradeTable[6][Controller.firstUpgradeLevel]) {
                           coinBalance -= upgradeTable[6][Controller.firstUpgradeLevel];
                        } else {
                           addPoints(-(upgradeTable[6][Controller.firstUpgradeLevel] - coinBalance), false);
                           coinBalance = 0;
                        }

                        // The level rises only after payment. The labels are then refreshed so the
                        // next cost and limit show before switching to state 37.
                        Controller.firstUpgradeLevel++;
                        updateLimitLabels();
                        setState(37);
                     }
                  }
               } else if(Controller.firstUpgradeLevel < 5) {
                  Sprite.setText(2001, buildBonusText());
                  showMessagePopup(797, 2001);
                  playSound(37, 1);
               }
            }

            if(13 == pick) {
               // The level is read once here, so the cost check and the charge both use the same
               // value. The increment rereads it through the getter.
               int secondLevel = Controller.secondUpgradeLevel;
               if(Sprite.screenSprites[13].params[5] != 73) {
                  if(secondLevel < 5) {
                     if(coinBalance + pointBalance < upgradeTable[7][secondLevel]) {
                        playSound(37, 1);
                        if(isIapEnabled()) {
                           cashMode = true;
                           setState(24);
                        } else {
                           showMessagePopup(373, 887);
                        }
                     } else {
                        playSound(13, 1);
                        if(coinBalance >= upgradeTable[7][secondLevel]) {
                           coinBalance -= upgradeTable[7][secondLevel];
                        } else {
                           addPoints(-(upgradeTable[7][secondLevel] - coinBalance), false);
                           coinBalance = 0;
                        }

                        Controller.secondUpgradeLevel++;
                        updateLimitLabels();
                        setState(37);
                     }
                  }
               } else if(secondLevel < 5) {
                  Sprite.setText(2001, buildBonusText());
                  showMessagePopup(797, 2001);
                  playSound(37, 1);
               }
            }

            if(44 == pick || 48 == pick) {
               playSound(38, 1);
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

         if(iconDialogOpen) {
            if(isJustPressed(65536)) {
               playSound(37, 1);
               iconDialogOpen = false;
               pushMainScreen(32);
            }

            if(isJustPressed(32768)) {
               playSound(38, 1);
               iconDialogOpen = false;
               cashMode = true;
               if(isIapEnabled()) {
                  setState(24);
               }
            }
         }

         handleEnergyPopup(32);
      }

      if(state == 2) {
         drawScreenSprites();
         renderOverlay();
         if(iconDialogOpen) {
            drawIconSprites();
         }

         if(energyPopupOpen) {
            drawPanelSprites();
         }
      }

      if(state == 3) {
         saveHeader();
      }

   }

   private static boolean renderOverlay() {
      // Returns true only when an overlay targets the current state, which tells the caller it
      // drew.
      if(currentStep == null) {
         return false;
      } else if(gameState == currentStep[0]) {
         switch(currentStep[1]) {
         case 0:
            GameBase.setColor(-2147483648);
            GameBase.fillRect(GameBase.graphics, 0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
            if(Overlay.active != null) {
               Overlay.active.paint();
            }
            break;
         case 1:
            GameBase.setColor(-2147483648);
            if(currentStep[7] == 1) {
               GameBase.fillRect(GameBase.graphics, 0, 0, currentStep[9], GameBase.getScreenWidth() + 120);
               // Four rectangles cover everything except a hole at x, y, w, h, taken from indices
               // 9 to 12 when index 7 is 1 and from 2 to 5 otherwise. For a hole at 40, 60 size
               // 100x50, the strips are left of x=40, right of x=140, above y=60, and below y=110.
               GameBase.fillRect(GameBase.graphics, currentStep[9] + currentStep[11], 0, GameBase.getScreenWidth() - (currentStep[9] + currentStep[11]), GameBase.getScreenHeight());
               GameBase.fillRect(GameBase.graphics, currentStep[9], 0, currentStep[11], currentStep[10]);
               GameBase.fillRect(GameBase.graphics, currentStep[9], currentStep[10] + currentStep[12], currentStep[11], GameBase.getScreenHeight() - (currentStep[10] + currentStep[12]));
            } else {
               GameBase.fillRect(GameBase.graphics, 0, 0, currentStep[2], GameBase.getScreenWidth() + 120);
               GameBase.fillRect(GameBase.graphics, currentStep[2] + currentStep[4], 0, GameBase.getScreenWidth() - (currentStep[2] + currentStep[4]), GameBase.getScreenHeight());
               GameBase.fillRect(GameBase.graphics, currentStep[2], 0, currentStep[4], currentStep[3]);
               GameBase.fillRect(GameBase.graphics, currentStep[2], currentStep[3] + currentStep[5], currentStep[4], GameBase.getScreenHeight() - (currentStep[3] + currentStep[5]));
            }

            stepPointer.draw();
            break;
         case 3:
            moduleSheets[7].drawFrame(GameBase.graphics, 5, 470, 48);
            int score = GameBase.getCounter(0);
            sprites[60].setPalette(1);
            sprites[60].drawString(GameBase.graphics, formatMessage(465, score, missionTarget), 136, 0, 20);
            sprites[60].setPalette(0);
            if(timeInState >= 4000) {
               sprites[60].setPalette(2);
               sprites[60].drawString(GameBase.graphics, stringFromId(501), 180, 322, 3);
               sprites[60].setPalette(0);
            }
         }

         return true;
      } else {
         return false;
      }
   }

   private static boolean updateOverlay() {
      if(currentStep == null) {
         overlayRunning = false;
         return false;
      } else {
         boolean matches = gameState == currentStep[0];
         // Target 10000 matches every state except 1, 2, 4, 14, 43 and 47, instead of one specific
         // state.
         if(currentStep[0] == 10000) {
            matches = gameState != 4 && gameState != 14 && gameState != 43 && gameState != 1 && gameState != 47 && gameState != 2;
         }

         if(matches) {
            // overlayRunning stays true only while a matching overlay is running. Each non-matching or
            // absent overlay clears it.
            overlayRunning = true;
            int pick;
            switch(currentStep[1]) {
            case 0:
               switch(actionStep) {
               case 0:
                  // Sizes are scaled from a 240x320 reference screen. On a 480-wide screen, a
                  // width of 100 becomes 200.
                  showOverlay(currentStep[2], currentStep[3], currentStep[5] * GameBase.getScreenWidth() / 240, currentStep[6] * GameBase.getScreenHeight() / 320);
                  actionStep = 1;
                  playSoundIfNotPlaying(39, 1);
                  return true;
               case 1:
                  if(Overlay.active != null && Overlay.active.isActive()) {
                     Overlay.active.advance();
                  }

                  // Moves on once the overlay is gone or has finished its busy phase, so a null
                  // overlay never stalls here.
                  if(Overlay.active == null || Overlay.active != null && !Overlay.active.isActive()) {
                     actionStep = 2;
                  }

                  return true;
               case 2:
                  // A different follow-up target (index 4) sets up the route for state 14 before
                  // the step advances.
                  if(currentStep[4] != currentStep[0]) {
                     switch(currentStep[4]) {
                     case 14:
                        nextState = 14;
                        loadScript = loadScripts[1];
                        setState(4);
                     default:
                     }
                  }

                  advanceScript();
                  pickNextScript();
                  return true;
               default:
                  return true;
               }
            case 1:
               // The pointer animation is chosen from the highlighted box's centre compared with
               // half the 240 reference width, and near the bottom edge a third animation is used.
               if(currentStep[2] + currentStep[4] / 2 >= 120) {
                  if(stepPointer.y <= GameBase.getScreenHeight() - 100) {
                     stepPointer.setAnimation(42);
                  } else {
                     stepPointer.setAnimation(70);
                  }
               } else {
                  stepPointer.setAnimation(43);
               }

               stepPointer.setPosition(currentStep[2] + currentStep[4] / 2, currentStep[3] + currentStep[5] / 2);
               stepPointer.update(frameDelta);
               // Only the first button whose code matches choiceCodes[2] at scriptStep 1 is switched on.
               // The break stops any later matches.
               if(overlayRunning && currentScript == script0 && runSetupOpen && scriptSlot == 0) {
                  for(pick = 0; pick < buttonStates.length; ++pick) {
                     if(buttonStates[pick][5] == choiceCodes[2] && scriptStep == 1) {
                        applyState(1, pick);
                        buttonStates[pick][4] = 1;
                        break;
                     }

                     if(buttonStates[pick][5] == choiceCodes[3] && scriptStep == 2) {
                        applyState(1, pick);
                        buttonStates[pick][4] = 1;
                        break;
                     }
                  }
               }

               if(isJustPressed(currentStep[8])) {
                  switch(currentStep[6]) {
                  case 6:
                     setState(6);
                     advanceScript();
                     return true;
                  case 14:
                     advanceScript();
                     pickNextScript();
                     startLoadSequence(loadScripts[1], 14);
                     playSound(38, 1);
                     iconDialogOpen = false;
                     runSetupOpen = false;
                     return true;
                  case 36:
                     setState(36);
                     advanceScript();
                     return true;
                  case 37:
                     setState(37);
                     advanceScript();
                     return true;
                  case 39:
                     setState(39);
                     advanceScript();
                     return true;
                  case 10000:
                     // This upgrade is granted without charge here and capped at level 5. The
                     // header is saved immediately so it persists.
                     if(Controller.thirdUpgradeLevel < 5) {
                        playSound(13, 1);
                        playSound(38, 1);
                        Controller.thirdUpgradeLevel++;
                        saveHeader();
                        freeUpgradePending = false;
                        refreshUpgradeButtons();
                     }

                     advanceScript();
                     return true;
                  case 10001:
                     advanceScript();
                     pickNextScript();
                     return true;
                  case 10002:
                     playSound(53, 1);
                     boostEquipped[2] = true;
                     Sprite.iconSprites[13].setContent(44);
                     for(pick = 0; pick < buttonStates.length; ++pick) {
                        // This reverses the highlight applied during the hint, again for the first
                        // match only.
                        if(buttonStates[pick][5] == choiceCodes[2] && scriptStep == 1) {
                           applyState(0, pick);
                           buttonStates[pick][4] = 0;
                           break;
                        }
                     }

                     freeBoostPending = false;
                     advanceScript();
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
                  timeInState = 0;
                  return true;
               case 1:
                  // A touch anywhere in the 240x320 reference area ends this step.
                  if(GameBase.isPointerIn(0, 0, 240, 320)) {
                     actionStep = 2;
                  }

                  // timeInState adds up elapsed frame time. The draw path checks it against 4000.
                  timeInState += frameDelta;
                  return true;
               case 2:
                  advanceScript();
                  pickNextScript();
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
                  // String 737 starts the suit flow and saves it. Every other string is shown in
                  // an info popup.
                  if(currentStep[3] == 737) {
                     showBannerPopup();
                     Controller.suitState = 3;
                     resetAchievements(true);
                     bgmFlag = true;
                     saveHeader();
                  } else {
                     showInfoPopup(currentStep[2], currentStep[3]);
                  }

                  if(currentStep[3] == 736) {
                     freeUpgradePending = true;
                  }

                  if(currentStep[3] == 735) {
                     freeBoostPending = true;
                  }

                  if(currentStep[3] == 946) {
                     resetAchievements(false);
                     if(gameState == 6) {
                        updateSuitView(Controller.suitState);
                     }

                     Controller.suitState = 0;
                     if(gameState != 35 && gameState != 34) {
                        Controller.applySuitState(Controller.suitState);
                     } else if(sprites[0] != null) {
                        // Both references are cleared together, so neither keeps the released
                        // sprite.
                        sprites[0].release();
                        sprites[0] = null;
                        moduleSheets[34] = null;
                     }

                     bgmFlag = false;
                     saveHeader();
                  }

                  if(currentStep[3] == 922) {
                     // The cash gift raises both the spendable balance and the running total. The
                     // script at scriptSlot is then marked done, so tutorialDone must cover that
                     // index.
                     Controller.setBalance(Controller.getBalance() + cashGift);
                     Controller.balanceTotal += cashGift;
                     tutorialDone[scriptSlot] = true;
                     saveHeader();
                  }

                  if(currentStep[3] == 924) {
                     // Coin purchases credit coinBalance and coinsBackup by the same coinGift.
                     coinBalance += coinGift;
                     coinsBackup += coinGift;
                     tutorialDone[scriptSlot] = true;
                     saveHeader();
                  }

                  actionStep = 1;
                  return true;
               case 1:
                  checkButtonPress();
                  pick = findButtonValue(3);
                  // dialogScreenId selects how the dialog closes. 45 closes on button 3 or a released
                  // 65536, 65 on a fresh 16416 press, and 66 on a released 16416.
                  if(dialogScreenId == 45) {
                     if(pick != 3 && !wasReleased(65536)) {
                        return true;
                     }

                     playSound(38, 1);
                     dismissDialog();
                     advanceScript();
                     return true;
                  }

                  if(dialogScreenId == 65) {
                     if(isJustPressed(16416)) {
                        playSound(38, 1);
                        if(currentStep[3] == 946) {
                           dismissDialog();
                           advanceScript();
                           removeFlags(1);
                           startLoadSequence(loadScripts[2], 6);
                        }

                        if(currentStep[3] == 736) {
                           setState(39);
                        }

                        dismissDialog();
                        advanceScript();
                     }

                     return true;
                  }

                  if(dialogScreenId == 66 && wasReleased(16416)) {
                     playSound(38, 1);
                     dismissDialog();
                     advanceScript();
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
                  if(!isIapEnabled() && currentStep[3] == 946 || isIapEnabled() && currentStep[3] == 738) {
                     Controller.suitState = 0;
                     if(gameState != 35 && gameState != 34) {
                        Controller.applySuitState(Controller.suitState);
                     } else if(sprites[0] != null) {
                        sprites[0].release();
                        sprites[0] = null;
                        moduleSheets[34] = null;
                     }

                     resetAchievements(false);
                     bgmFlag = false;
                     if(gameState == 6) {
                        updateSuitView(Controller.suitState);
                     }

                     saveHeader();
                  }

                  showConfirmPopup(currentStep[2], currentStep[3], currentStep[4], currentStep[5]);
                  actionStep = 1;
                  return true;
               case 1:
                  checkButtonPress();
                  pick = findButtonValue(3);
                  if(isJustPressed(32768) && currentStep[6] == 10004) {
                     playSound(38, 1);
                     Controller.suitState = 3;
                     removeFlags(1);
                     if(moduleSheets[0] != null && gameState == 6) {
                        Controller.suitState = 3;
                        layoutEntities();
                        Controller.suitState = 3;
                        updateSuitView(3);
                     } else {
                        startLoadSequence(loadScripts[2], 6);
                     }

                     dismissDialog();
                     advanceScript();
                  }

                  // Stays on this step until 65536 is released or button 2 is chosen.
                  if(!wasReleased(65536) && pick != 2) {
                     return true;
                  }

                  playSound(37, 1);
                  // In state 6 the suit view is updated in place. Elsewhere the route to state 6
                  // is loaded instead.
                  if(gameState == 6) {
                     Controller.suitState = 3;
                     updateSuitView(3);
                     dismissDialog();
                     advanceScript();
                     return true;
                  }

                  dismissDialog();
                  advanceScript();
                  removeFlags(1);
                  startLoadSequence(loadScripts[2], 6);
                  dismissDialog();
                  advanceScript();
                  return true;
               default:
                  return true;
               }
            }
         } else {
            overlayRunning = false;
            return false;
         }
      }
   }


    /**
     * Chooses the first unfinished script (the highest eligible slot when several qualify after
     * slot 0) and loads its current step into currentStep, or clears currentStep when the step's
     * state does not match gameState.
     */
    private static void pickNextScript() {
        if (currentScript == null) {
            // scriptSlot stays -1 when no slot qualifies, so advanceScript must not run without a
            // loaded table.
            scriptSlot = -1;
            for (int i = 0; i < 6; ++i) {
                if (i == 0) {
                    // Slot 0 is the only one that stops the scan with break; slots 2 to 5 keep
                    // scanning, so a later eligible slot overwrites currentScript and scriptSlot
                    // and the highest-indexed eligible script wins.
                    if (tutorialUnlocked[i] && runSetupOpen && !tutorialDone[i]) {
                        currentScript = script0;
                        scriptStep = 0;
                        scriptSlot = 0;
                        break;
                    }
                } else if (i == 1) {
                    if (tutorialUnlocked[i] && !tutorialDone[i]) {
                        // With pending items outstanding, slot 1 is marked done instead of being
                        // played, so it is never offered again.
                        if (Controller.pendingCount > 0) {
                            tutorialDone[i] = true;
                        } else {
                            currentScript = script1;
                            scriptStep = 0;
                            scriptSlot = 1;
                        }
                    }
                } else if (i == 2) {
                    if (tutorialUnlocked[i] && runSetupOpen && !tutorialDone[i]) {
                        currentScript = script2;
                        scriptStep = 0;
                        attemptsUsed = 0;
                        scriptSlot = 2;
                    }
                } else if (i == 3) {
                    if (tutorialUnlocked[i] && !tutorialDone[i]) {
                        currentScript = script3;
                        scriptStep = 0;
                        scriptSlot = 3;
                    }
                } else if (!GameScreen.isIapEnabled() && i == 4) {
                    if (tutorialUnlocked[i] && !tutorialDone[i]) {
                        currentScript = coinGiftScript;
                        scriptStep = 0;
                        scriptSlot = 4;
                        tutorialUnlocked[5] = true;
                        tutorialDone[5] = true;
                    }
                } else if (i == 4) {
                    if (tutorialUnlocked[i] && !tutorialDone[i]) {
                        currentScript = cashGiftScript;
                        scriptStep = 0;
                        scriptSlot = 4;
                    }
                } else if (i == 5 && tutorialDone[4] && !tutorialUnlocked[i]) {
                    tutorialUnlocked[i] = true;
                    currentScript = coinGiftScript;
                    scriptStep = 0;
                    scriptSlot = 5;
                }
            }
        }
        if (currentScript == null) {
            return;
        }
        // A step only starts while tutorialsOn is on; with tutorialsOn off currentStep always ends as
        // null even though currentScript stays loaded.
        if (tutorialsOn && scriptStep >= 0 && scriptStep < currentScript.length) {
            // Column 0 of each step row is the state that gameState must equal for the step to be
            // shown.
            boolean matches = gameState == currentScript[scriptStep][0];
            // 10000 matches every state except the listed ones
            if (currentScript[scriptStep][0] == 10000) {
                matches = gameState != 4 && gameState != 14 && gameState != 43 && gameState != 1 && gameState != 47 && gameState != 2;
            }
            if (!matches) {
                currentStep = null;
                return;
            }
            currentStep = currentScript[scriptStep];
            actionStep = 0;
            return;
        }
        currentStep = null;
    }

    /**
     * Moves to the next step of the loaded script; after the last step it marks the script's slot
     * as done, saves, and immediately picks the next script.
     */
    private static void advanceScript() {
        currentStep = null;
        // Requires currentScript to be non-null and scriptSlot to be a valid slot, otherwise this
        // throws.
        if (++scriptStep >= currentScript.length) {
            tutorialDone[scriptSlot] = true;
            int done = 0;
            // Counts only the leading run of finished slots, so a gap stops the count; done equals
            // the length only when every slot is finished.
            for (int i = 0; i < tutorialDone.length && tutorialDone[i]; ++i) {
                ++done;
            }
            if (tutorialDone[3]) {
                bgmFlag = false;
            }
            if (done == tutorialDone.length) {
                overlayRunning = false;
                tutorialsOn = false;
            }
            // Progress is saved before currentScript is cleared, so a restart resumes after the
            // finished script.
            saveHeader();
            currentScript = null;
            scriptSlot = -1;
            pickNextScript();
            return;
        }
        currentStep = currentScript[scriptStep];
        actionStep = 0;
    }

    /**
     * Runs one phase of this state: 0 sets up the result screen, 1 handles taps, 2 draws, 3 tears
     * down.
     */
    private void runEndOfRunScreen(int n) {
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
                coinBalance += Controller.endlessReward();
            } else {
                coinBalance += Controller.raceReward();
            }
            saveHeader();
            hudSprite = new Entity(sprites[17], 120, 160);
            hudSprite.setAnimation(67, 1);
            frameCounter2 = 0;
            // Flag bit 0 selects the failure layout, which uses failureSprites and banner; otherwise
            // the success layout uses successSprites and successMarker.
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
                        switch (currentMode) {
                            case 0: {
                                textId = 953;
                                // diff is the shortfall shown to the player, for example missionTarget
                                // 10 minus killCount 7 gives "3".
                                diff = missionTarget - killCount;
                                break;
                            }
                            case 2: {
                                textId = 954;
                                diff = missionTarget - distanceCovered;
                                break;
                            }
                            case 6: {
                                textId = 955;
                                diff = missionTarget - hitsMade;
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
                    Sprite.setText(2063, string);
                    banner.setContent(2063);
                }
                int n2 = 0;
                // The loop is bounded by successSprites.length but fills failureSprites, so
                // failureSprites must be at least as long as successSprites.
                while (n2 < successSprites.length) {
                    failureSprites[n2] = new Entity(moduleSheets[6], 0, 0);
                    if (n2 <= 2) {
                        // Items 0 to 2 use animations 6 to 8 and later items use n2 + 2, so item 3
                        // gets animation 5.
                        failureSprites[n2].setAnimation(n2 + 6, 1);
                    } else {
                        failureSprites[n2].setAnimation(n2 + 2, 1);
                    }
                    ++n2;
                }
            } else {
                ++winCount;
                // bestWinCount keeps the highest winCount ever reached.
                if (bestWinCount < winCount) {
                    bestWinCount = winCount;
                }
                // Writing 4 into the value slot marks this lane's route as finished;
                // isLaneFinished tests for the same 4.
                routeValues[GameScreen.findIndex(selectedNodeId, routeValues) + 1] = 4;
                // The first-launch intro run (3 -> 14) picked no node on the map.
                if (activeSprite != null) {
                    GameScreen.lockButton(activeSprite);
                    if (!GameScreen.isMode7()) {
                        GameScreen.unlockNext(1);
                    }
                }
                saveHeader();
                successMarker = Sprite.createMarker(478);
                successMarker.params[4] = 0;
                successMarker.params[6] = 4;
                successMarker.params[9] = 1;
                for (int i = 0; i < successSprites.length; ++i) {
                    successSprites[i] = new Entity(moduleSheets[6], 0, 0);
                    successSprites[i].setAnimation(i, 1);
                }
            }
            GameScreen.setSoftKeys(-1, -1);
            GameBase.clearKeys();
        }
        if (n == 1) {
            if (hasFlags(1)) {
                // failureSprites[2] acts as the retry button here.
                if (failureSprites[2].isTapped()) {
                    if (tutorialUnlocked[2]) {
                        ++attemptsUsed;
                        if (attemptsUsed >= 3) {
                            tutorialUnlocked[3] = true;
                        }
                    }
                    loadingTarget = 35;
                    setState(49);
                }
            } else if (successSprites[1].isTapped()) {
                // Each finished run left through the success screen raises finishedRuns, which
                // unlocks tutorial slots at 1, 2, 4 and 9 finished runs.
                ++finishedRuns;
                tutorialUnlocked[0] = true;
                if (finishedRuns >= 2) {
                    tutorialUnlocked[1] = true;
                }
                if (finishedRuns >= 9) {
                    tutorialUnlocked[2] = true;
                }
                // After slot 2 is unlocked, three more retries unlock slot 3.
                if (tutorialUnlocked[2]) {
                    ++attemptsUsed;
                    if (attemptsUsed >= 3) {
                        tutorialUnlocked[3] = true;
                    }
                }
                if (finishedRuns >= 4) {
                    tutorialUnlocked[4] = true;
                }
                loadingTarget = 34;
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
                    for (n4 = 0; n4 < failureSprites.length; ++n4) {
                        failureSprites[n4].update(frameDelta);
                        if (n4 != 3) {
                            failureSprites[n4].draw();
                            continue;
                        }
                        // Item 3 is not drawn itself; it is only a touch zone, and a touch while
                        // bit 14 is set plays sound 6 once, because the bit is then cleared.
                        if (hasFlags(1 << 14) && failureSprites[n4].isTapped()) {
                            GameScreen.stopMusicOrEffects(true);
                            GameScreen.removeFlags(1 << 14);
                            GameScreen.playSoundIfNotPlaying(6, 1);
                        }
                        banner.setPosition(40, GameBase.getScreenHeight() >> 1);
                        if (banner.alpha == 0) continue;
                        banner.draw(GameBase.graphics, -40, -30);
                    }
                } else {
                    for (int i = 0; i < successSprites.length; ++i) {
                        successSprites[i].update(frameDelta);
                        if (i != 3) {
                            successSprites[i].draw();
                            continue;
                        }
                        // The marker follows the anchor point of successSprites[3]'s current frame.
                        successMarker.setPosition(successSprites[i].getSheet().pointX(successSprites[i].getAnimation(), successSprites[i].getFrameIndex()), successSprites[i].getSheet().pointY(successSprites[i].getAnimation(), successSprites[i].getFrameIndex()));
                        if (successMarker.alpha == 0) continue;
                        successMarker.drawCentered(GameBase.graphics, -80, 37);
                    }
                }
            }
            updateSoftKeys();
        }
        if (n == 3) {
            hudSprite = null;
            dismissDialog();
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
    private static void selectSuit(int n) {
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
        playSoundIfNotPlaying(37, 1);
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
        Controller.instance.x = ((int[])null)[1];
        Controller.instance.y = ((int[])null)[2];
        Controller.instance.u = ((int[])null)[3];
        Controller.instance.v = ((int[])null)[4];
        Controller.instance.setAngle(((int[])null)[6]);
        Controller.instance.speed = ((int[])null)[7];
        Controller.instance.values[0] = ((int[])null)[8];
        Controller.lap = ((int[])null)[9];
    }

    /**
     * For each object in n to n2, inclusive: enabled objects with a route show their routeValues
     * value, or the bonus count when selected; disabled type-2 objects take their link from
     * nodeLinks.
     */
    private static void updateObjectRange(int n, int n2) {
        for (int i = n; i <= n2; ++i) {
            Sprite sprite = Sprite.screenSprites[i];
            if (sprite.isEnabled() && sprite.params[20] != -1) {
                if (sprite.type == 1) {
                    // findIndex returns -1 for a missing id, which would read routeValues[0], so
                    // every route object's id must appear in routeValues.
                    int n3 = GameScreen.findIndex(sprite.id, routeValues);
                    short s = routeValues[n3 + 1];
                    if (activeSprite == sprite) {
                        // For example params[28] 10 with currentPage 2 gives 10 + 6 - 4 = 12.
                        sprite.state[11] = (short)(sprite.params[28] + 6 - (currentPage << 1));
                        continue;
                    }
                    sprite.setStatus(s);
                    continue;
                }
                if (sprite.getMode() != 2) continue;
                if (activeSprite == sprite) {
                    sprite.state[11] = sprite.state[9] + 1;
                    sprite.state[11] = 255;
                    continue;
                }
                updateCounter();
                continue;
            }
            if (sprite.type != 2 || 0 == sprite.params[15]) continue;
            sprite.setLink(nodeLinks[GameScreen.findIndex(sprite.id, nodeLinks) + 1]);
        }
    }

    /**
     * Shows only the objects of the active chapter's current page and hides the lanes that are
     * switched off, then highlights done objects and the page's goal.
     */
    private static void refreshLanes() {
        currentPage = activeChapter == 0 ? party0Page : (activeChapter == 1 ? party1Page : party2Page);
        selectedNodeId = activeChapter == 0 ? party0NodeId : (activeChapter == 1 ? party1NodeId : party2NodeId);
        // pageRanges stores pairs: the first and last object index of each page, so page b uses
        // entries 2b and 2b+1.
        int n = pageRanges[activeChapter][currentPage << 1];
        int n2 = pageRanges[activeChapter][(currentPage << 1) + 1];
        pageFirst = n;
        pageLast = n2;
        int i;
        if (activeChapter == 0) {
            i = 25;
            // Party 0 owns objects 25 to 77, party 1 owns 78 to 130, and party 2 owns 131 to 183.
            while (i <= 77) {
                if (i < n || i > n2) {
                    Sprite.screenSprites[i].setVisible(false);
                } else {
                    Sprite.screenSprites[i].setVisible(true);
                }
                ++i;
            }
        } else if (activeChapter == 1) {
            i = 78;
            while (i <= 130) {
                if (i < n || i > n2) {
                    Sprite.screenSprites[i].setVisible(false);
                } else {
                    Sprite.screenSprites[i].setVisible(true);
                }
                ++i;
            }
        } else if (activeChapter == 2) {
            i = 131;
            while (i <= 183) {
                if (i < n || i > n2) {
                    Sprite.screenSprites[i].setVisible(false);
                } else {
                    Sprite.screenSprites[i].setVisible(true);
                }
                ++i;
            }
        }
        // These checks come after the per-party loop, so a disabled lane stays hidden even when it
        // is the active chapter.
        if (!adFlag) {
            i = 78;
            while (i <= 130) {
                Sprite.screenSprites[i].setVisible(false);
                ++i;
            }
            Sprite.screenSprites[18].setVisible(false);
        } else {
            Sprite.screenSprites[18].setVisible(true);
        }
        if (!effectsOn) {
            i = 131;
            while (i <= 183) {
                Sprite.screenSprites[i].setVisible(false);
                ++i;
            }
            Sprite.screenSprites[19].setVisible(false);
        } else {
            Sprite.screenSprites[19].setVisible(true);
        }
        i = pageFirst;
        while (i <= pageLast) {
            Sprite sprite = Sprite.screenSprites[i];
            if (sprite.isEnabled() && sprite.params[20] != -1) {
                if (sprite.params[11] == 69 || sprite.getStatus() == 4) {
                    sprite.setHighlighted(true);
                }
                if (sprite.id == pageGoalIds[activeChapter][currentPage]) {
                    sprite.setHighlighted(true);
                    updateCounter();
                }
            }
            ++i;
        }
    }

    /**
     * Falls back to the stored id selectedNodeId when nothing is selected; -1 means none. Returns whether
     * a selection exists.
     */
    private static boolean ensureSelected() {
        if (null == activeSprite) {
            if (-1 != selectedNodeId) {
                activeSprite = Sprite.byId(selectedNodeId);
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
     * Requires n to be present in routeValues; a missing key reads index 0.
     */
    static int getRouteValue(int n) {
        return routeValues[GameScreen.findIndex(n, routeValues) + 1];
    }

    /**
     * Unlike refreshLanes, this also resets activeSprite from the stored id before the page is
     * refreshed.
     */
    private static void loadArea() {
        selectedNodeId = activeChapter == 0 ? party0NodeId : (activeChapter == 1 ? party1NodeId : party2NodeId);
        activeSprite = Sprite.byId(selectedNodeId);
        currentPage = activeChapter == 0 ? party0Page : (activeChapter == 1 ? party1Page : party2Page);
        int n = pageRanges[activeChapter][currentPage << 1];
        int n2 = pageRanges[activeChapter][(currentPage << 1) + 1];
        int i = n;
        while (i <= n2) {
            Sprite sprite = Sprite.screenSprites[i];
            int n3;
            if (sprite.isEnabled() && sprite.params[20] != -1) {
                if (sprite.type == 1) {
                    n3 = GameScreen.findIndex(sprite.id, routeValues);
                    sprite.setStatus(routeValues[n3 + 1]);
                } else if (sprite.getMode() == 2) {
                    updateCounter();
                }
            } else if (sprite.type == 2 && 0 != sprite.params[15]) {
                n3 = GameScreen.findIndex(sprite.id, nodeLinks);
                sprite.setLink(nodeLinks[n3 + 1]);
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
    private static boolean countDone(int n, int n2) {
        codeShift = 0;
        int n3 = n;
        while (n3 <= n2) {
            if (Sprite.screenSprites[n3].isDone()) {
                ++codeShift;
            }
            ++n3;
        }
        if (codeShift == 5) {
            return true;
        }
        return false;
    }

    private static boolean tryFinishCounter() {
        // counterRanges holds the counter group bounds as pairs per page, like pageRanges.
        int n = pageGoalIds[activeChapter][currentPage];
        int n2 = counterRanges[activeChapter][currentPage << 1];
        int n3 = counterRanges[activeChapter][(currentPage << 1) + 1];
        if (GameScreen.countDone(n2, n3)) {
            Sprite.byId(n).setHighlighted(false);
            GameScreen.addSpriteButton(Sprite.byId(n), 64);
            return true;
        }
        return false;
    }

    private static void updateCounter() {
        GameScreen.countDone(counterRanges[activeChapter][currentPage << 1], counterRanges[activeChapter][(currentPage << 1) + 1]);
        Sprite sprite = Sprite.byId(pageGoalIds[activeChapter][currentPage]);
        if (sprite.getStatus() == 4) {
            sprite.setAnimation(79 + activeChapter);
            return;
        }
    }

    private static void checkBonus() {
        switch (activeChapter) {
            case 0: {
                Sprite sprite2 = Sprite.byId(172);
                // Lane 0 completes on page 2 when object 172 shows animation 79, which matches 79
                // + activeChapter in updateCounter; lanes 1 and 2 use 80 and 81.
                if (party0Page != 2 || sprite2.params[11] != 79) break;
                GameScreen.lockButton(Sprite.screenSprites[190]);
                break;
            }
            case 1: {
                Sprite sprite3 = Sprite.byId(262);
                if (party1Page != 2 || sprite3.params[11] != 80) break;
                GameScreen.lockButton(Sprite.screenSprites[190]);
                break;
            }
            case 2: {
                Sprite sprite = Sprite.byId(373);
                if (party2Page != 2 || sprite.params[11] != 81) break;
                GameScreen.lockButton(Sprite.screenSprites[190]);
            }
        }
    }

    private static boolean isLaneFinished(int n) {
        // A lane counts as finished when its first goal's route value is 4.
        if (routeValues[GameScreen.findIndex(pageGoalIds[n][0], routeValues) + 1] == 4) {
            return true;
        }
        return false;
    }

    private static void selectFirstObject() {
        if (activeChapter == 0) {
            // An id of 0 means no object is stored yet, so the lane's entry object is picked only
            // if its status is 2.
            if (party0NodeId == 0) {
                Sprite sprite = Sprite.byId(95);
                if (sprite.getStatus() == 2) {
                    selectedNodeId = 95;
                    activeSprite = sprite;
                    activeSprite.select();
                }
            } else if (Sprite.byId(party0NodeId).getStatus() != 4) {
                activeSprite = Sprite.byId(party0NodeId);
                activeSprite.select();
            }
        }
        if (adFlag && activeChapter == 1) {
            if (party1NodeId == 0) {
                Sprite sprite = Sprite.byId(207);
                if (sprite.getStatus() == 2) {
                    selectedNodeId = 207;
                    activeSprite = sprite;
                    activeSprite.select();
                }
            } else if (Sprite.byId(party1NodeId).getStatus() != 4) {
                activeSprite = Sprite.byId(party1NodeId);
                activeSprite.select();
            }
        }
        if (effectsOn && activeChapter == 2) {
            if (party2NodeId == 0) {
                Sprite sprite = Sprite.byId(276);
                if (sprite.getStatus() == 2) {
                    selectedNodeId = 276;
                    activeSprite = sprite;
                    activeSprite.select();
                }
            } else if (Sprite.byId(party2NodeId).getStatus() != 4) {
                activeSprite = Sprite.byId(party2NodeId);
                activeSprite.select();
            }
        }
    }

    private static void updateIconFrames() {
        // Frame 29 marks the active chapter's tab and 28 marks the inactive ones.
        Sprite.screenSprites[20].params[5] = activeChapter == 0 ? (short)29 : 28;
        Sprite.screenSprites[21].params[5] = activeChapter == 1 ? (short)29 : 28;
        Sprite.screenSprites[22].params[5] = activeChapter == 2 ? (short)29 : 28;
    }


	// Saves the controller state and progress values, or restores them.
	private static void snapshotFunds(boolean save) {
		if(save) {
			Controller.enabledSnapshot = Controller.isEnabled();
			// The save slots codeShift and coinsBackup hold the progress and coin values until a
			// later restore copies them back.
			codeShift = pointBalance;
			coinsBackup = coinBalance;
		} else {
			Controller.setEnabled(Controller.enabledSnapshot);
			pointBalance = codeShift;
			coinBalance = coinsBackup;
		}

		// Runs on both save and restore, so the collision flags are always cleared to false
		// whichever way the state moves.
		clearFlags(boostEquipped, false);
	}

	private static void openEnergyPopup() {
		if(isIapEnabled()) {
			energyPopupOpen = true;
			setHighlighted(true);
			pushItems(46);
		} else {
			showMessagePopup(520, 993);
		}

	}

	private static boolean findMatch(int targetId) {
		// Both bounds are inclusive, so the scan covers Sprite.screenSprites from pageFirst through pageLast.
		for(int index = pageFirst; index <= pageLast; ++index) {
			Sprite sprite;
			// A sprite matches only when it is alive and ready, its params[20] is not -1, its
			// params[11] is not 69, its type is not 4, and its id maps to targetId.
			if((sprite = Sprite.screenSprites[index]).isEnabled() && sprite.params[20] != -1 && sprite.params[11] != 69 && sprite.getStatus() != 4 && targetId == Sprite.idOf(sprite.id) && sprite.isReady()) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Returns the first position of the active sprite's id in the selected table, or -1 when it is
	 * absent.
	 */
	private static int indexOfTarget(int tableId) {
		int[] table = selectTable(tableId);

		for(int index = 0; index < table.length; ++index) {
			if(table[index] == Sprite.idOf(activeSprite.id)) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Table 1 picks by party1Page, table 2 by party2Page and any other id by party0Page; a page of 2
	 * or more falls to the third table.
	 */
	private static int[] selectTable(int tableId) {
		int[] table;
		switch(tableId) {
			case 1:
				if(party1Page == 0) {
					table = animFrames;
				} else if(party1Page == 1) {
					table = endFrames;
				} else {
					table = cellCosts;
				}
				break;
			case 2:
				if(party2Page == 0) {
					table = idsK;
				} else if(party2Page == 1) {
					table = hitBoxes;
				} else {
					table = damageTable;
				}
				break;
			default:
				if(party0Page == 0) {
					table = defaultTable0;
				} else if(party0Page == 1) {
					table = cellFlags;
				} else {
					table = bonusTable2;
				}
		}

		return table;
	}

    /**
     * Fills the whole screen with black before a state paints over it.
     */
    private static void drawBackground() {
        GameBase.setColor(0);
        GameBase.fillRect(0, 0, GameBase.getScreenWidth(), GameBase.getScreenHeight());
    }

    /**
     * The support link of the options screen, from the descriptor property URL-SUPPORT.
     */
    private static String getLinkUrl() {
        return GameBase.midlet.getAppProperty("URL-SUPPORT");
    }

    /**
     * Difficulty 2 is the expert level.
     */
    private static boolean isExpertMode() {
        return currentRound == 2;
    }

    /**
     * In-run ability slots 0 to 2 are the equipped boosts 4 to 6, the ones shown as HUD buttons 1
     * to 3.
     */
    private static boolean isModeAvailable(int slot) {
        return boostEquipped[4 + slot];
    }

    /**
     * A locked item of the run setup menu gets no touch button when the menu's buttons are pushed.
     */
    private static void setItemLocked(int item, boolean locked) {
        Sprite.menuSprites[item].setLocked(locked);
    }

    /**
     * Ends the run once the mission is over: failed missions end as a failed run.
     */
    private static void endMission() {
        setState(43);
        if (isMissionFailed()) {
            addFlags(1);
        }
    }

    /**
     * At the goal, a met objective moves the mission on to its next stage.
     */
    private static void commitMission() {
        if (isObjectiveMet()) {
            advanceMissionStage();
        }
    }

    /**
     * Opens the route nodes that follow the finished node (its links params[15] and params[26])
     * by raising their route value in routeValues to at least value.
     */
    static void unlockNext(int value) {
        short[] next = {activeSprite.params[15], activeSprite.params[26]};
        for (int i = 0; i < next.length; i++) {
            int index = findIndex(next[i], routeValues);
            if (next[i] != -1 && index != -1 && routeValues[index + 1] < value) {
                routeValues[index + 1] = (short) value;
            }
        }
    }

    /**
     * Opens the run setup panel over the map: the mission of the chosen node (story), a snapshot
     * of the money for the boosts, and menu 60 (61 in endless mode).
     */
    private static void openRunSetup() {
        if (!isMode7()) {
            loadMission(activeChapter, activeSprite.getMode());
        }
        runSetupOpen = true;
        snapshotFunds(true);
        setItems(12, runSetupChoices, 9);
        refreshMenu();
        pickNextScript();
    }

    /**
     * Shows the active chapter's page of the level map: its route nodes, the picked node and the
     * tabs.
     */
    private static void showChapter() {
        scrollOffset = -240 * activeChapter;
        loadArea();
        selectFirstObject();
        updateIconFrames();
        checkBonus();
    }

    /**
     * State 36, run setup. Screen 59 is the level map: chapter tabs 20 to 22, the route nodes of
     * the active chapter's page (pageFirst to pageLast), next page 190, energy clock 189. The panel of
     * menu 60 (61 in endless mode) has boost toggles 11 to 13 (in endless mode also the in-run
     * abilities 14 to 16) and Play 6. Phase 0 opens it, 1 handles input, 2 paints.
     */
    private static void runMapScreen(int event) {
        if (event == 0) {
            pickNextScript();
            setSoftKeys(-1, -1);
            openMainScreen(59);
            redrawSlot(59);
            runSetupOpen = false;
            if (!isMode7()) {
                showChapter();
            }
            if (isIapEnabled()) {
                Sprite.screenSprites[189].setContent(2070);
            }
            // Coming back from the results or the shop reopens the panel at once.
            boolean reopen = reopenRunSetup;
            reopenRunSetup = false;
            if (reopen && (isMode7() || ensureSelected())) {
                openRunSetup();
            }
            return;
        }
        if (event == 1) {
            if (isIapEnabled()) {
                Sprite.setText(2070, formatTime());
            }
            if (updateOverlay()) {
                return;
            }
            checkButtonPress();
            if (energyPopupOpen) {
                handleEnergyPopup(59);
                return;
            }
            int pick = findButtonValue(3);
            if (runSetupOpen) {
                handleNavigation();
                if (isJustPressed(16416)) {
                    pick = choiceCodes[choiceIndex];
                } else if (isJustPressed(32768)) {
                    pick = 6;
                }
                if (pick >= 11 && pick <= (isMode7() ? 16 : 13)) {
                    toggleEquipment(pick - 10, Sprite.menuSprites[pick]);
                } else if (pick == 6) {
                    // Without energy the energy popup opens instead of the run.
                    if (canStartRun()) {
                        playSound(38, 1);
                        loadingTarget = 14;
                        setState(49);
                    } else {
                        playSound(37, 1);
                        openEnergyPopup();
                    }
                } else if (wasReleased(65536)) {
                    // Closing the panel refunds the boosts bought in it.
                    playSound(37, 1);
                    snapshotFunds(false);
                    runSetupOpen = false;
                    if (isMode7()) {
                        startLoadSequence(loadScripts[2], 6);
                    } else {
                        // the panel's layout hid the map: it is opened again
                        setState(36);
                    }
                }
                return;
            }
            int party = activeChapter;
            if (pick >= 20 && pick <= 22) {
                party = pick - 20;
            } else if (isJustPressed(4112) && party > 0) {
                party--;
            } else if (isJustPressed(8256) && party < 2) {
                party++;
            }
            // Chapter 2 needs adFlag and chapter 3 needs effectsOn.
            if (party != activeChapter && (party == 0 || party == 1 && adFlag || party == 2 && effectsOn)) {
                playSound(39, 1);
                activeChapter = party;
                showChapter();
                pushMainScreen(59);
            } else if (pick == 190) {
                playSound(39, 1);
                int page = (currentPage + 1) % 3;
                if (activeChapter == 0) {
                    party0Page = page;
                } else if (activeChapter == 1) {
                    party1Page = page;
                } else {
                    party2Page = page;
                }
                loadArea();
                selectFirstObject();
                checkBonus();
                pushMainScreen(59);
            } else if (pick >= pageFirst && pick <= pageLast && Sprite.screenSprites[pick].type == 1) {
                Sprite node = Sprite.screenSprites[pick];
                if (node == activeSprite) {
                    playSound(38, 1);
                    openRunSetup();
                } else {
                    playSound(39, 1);
                    activeSprite = node;
                    selectedNodeId = node.id;
                    if (activeChapter == 0) {
                        party0NodeId = node.id;
                    } else if (activeChapter == 1) {
                        party1NodeId = node.id;
                    } else {
                        party2NodeId = node.id;
                    }
                    node.select();
                    updateObjectRange(pageFirst, pageLast);
                }
            } else if ((isJustPressed(16416) || isJustPressed(32768)) && ensureSelected()) {
                playSound(38, 1);
                openRunSetup();
            } else if (wasReleased(65536)) {
                playSound(37, 1);
                startLoadSequence(loadScripts[2], 6);
            }
            return;
        }
        if (event == 2) {
            drawScreenSprites();
            if (runSetupOpen) {
                drawMenuSprites();
            }
            if (energyPopupOpen) {
                drawPanelSprites();
            }
            renderOverlay();
        }
    }
}
