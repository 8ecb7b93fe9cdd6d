/**
 * Screen and game-state holder built almost entirely from static fields, so every instance shares
 * the same state, score, pools and settings; only pauseStartTime, repaintCount, activeActors and
 * dialogText are per instance.
 */
public final class GameScreen extends GameBase {
    private static boolean pauseRequested;
    private static int frameCounter;
    public static int state;
    private static int nextState;
    private static boolean stateChangePending;
    private static boolean stateInitialized;
    private static int stateTimer;
    private static int subState;
    static boolean debugMode = false;
    static boolean cheatsEnabled = false;
    private static int menuIndex;
    private static int menuCount;
    private static String pendingMessage = null;
    private static boolean messageShown = false;
    public static int[][] tileMap;
    private static int[] tileFlags;
    private static int mapWidth;
    private static int mapHeight;
    private static int viewX;
    private static int viewY;
    private static boolean scrollLocked;
    private static boolean scrollLockedX;
    private static boolean scrollLockedY;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static boolean cameraFollow;
    static Background mainBackground = null;
    static Background secondBackground = null;
    static byte[] levelData;
    static byte[] objectData;
    private static byte[] collisionData;
    private static byte[] layerData;
    static int levelIndex;
    private static int chapterIndex;
    private static int difficulty = 1;
    private static boolean hintShown = false;
    /**
     * Seven suit flags, matching suitOwned and suitLevels.
     */
    private static boolean[] suitFlags = new boolean[7];
    /**
     * -1 means no suit is selected or previewed.
     */
    private static int selectedSuit = -1;
    private static int previewSuit = -1;
    private static int cursorX;
    private static int cursorY;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int pageIndex;
    private static int pageCount;
    private static int listOffset;
    private static int listSize;
    /**
     * Fixed capacity of 150 effect entries.
     */
    private static int[] effectBuffer = new int[150];
    private static int[] effectTypes;
    static int[] animFrames;
    private static int[] animTimers;
    private static byte[] specialFrameIds = {2, 14, 43};
    private static int[] hudValues;
    private static int[] hudPositions;
    public static byte[][][] levelLayers;
    public static int[] palette;
    private static byte[] spawnData;
    private static int[] spawnPositions;
    private static int[] attackFrames;
    private static int[] jumpFrames;
    private static int[] fallFrames;
    private static int[] hurtFrames;
    private static int[] dieFrames;
    private static int[] swingFrames;
    private static int[] webFrames;
    private static int[] climbFrames;
    private static int[] runFrames;
    private static int[] kickFrames;
    private static int[] punchFrames;
    private static int[] blockFrames;
    private static int[] throwFrames;
    private static int[] specialFrames;
    private static int[] recoverFrames;
    private static int[] knockdownFrames;
    private static int[] knockoutFrames;
    private static int[] blinkFrames;
    private static int[] countdownFrames;
    private static int[] reverseHurtFrames;
    private static int[] landFrames;
    private static int[] idleFrames;
    private static int[] scoreTable;
    private static int[] pathPoints;
    private static int pathLength;
    private static int pathIndex;
    private static int pathStep;
    private static int pathTimer;
    static Sprite[] sprites;
    private static Entity[] entities;
    static Entity player;
    private static int playerLives;
    static int marginLeft;
    static int marginMid;
    static int marginRight;
    private static int comboCount;
    private static int comboTimer;
    private static int hitCount;
    private static int hitTimer;
    private static int damageTaken;
    private static boolean invulnerable;
    static int score;
    static boolean scoreChanged;
    private static boolean bonusActive;
    private static byte[] bonusCounts;
    private static int touchStartX;
    private static int touchStartY;
    private static int panelX;
    private static int panelY;
    private static short[] particleData;
    private static int particleCount;
    private static boolean[] keyDown;
    private static boolean[] keyPressed;
    private static int idleTime;
    private static int elapsedTime;
    private static int timeLimit;
    private static long lastTick;
    static int lives;
    private static int continues;
    private static long levelStartTime;
    private long pauseStartTime = 0L;
    private static byte[] saveData;
    private static byte[][] saveSlots;
    private static byte[][] backupSlots;
    private static int[] highScores;
    private static int[] bestTimes;
    private static short[] levelStars;
    static int loadProgress;
    public static int frameDelay;
    static Entity boss;
    static boolean settingsChanged;
    static boolean soundOn;
    static boolean musicOn;
    static boolean vibrationOn;
    static boolean hintsOn;
    private static int loadStep;
    private static boolean loadingDone;
    private static int volumeMusic;
    private static int volumeEffects;
    private static boolean fadeIn;
    private static boolean fadeOut;
    private static boolean fading;
    private static int fadeLevel;
    private static int fadeTargetState;
    private static int fadeStep;
    private static int fadeMax;
    private static long lastSaveTime;
    private static byte[] settingsData;
    private static long lastInputTime;
    private static int inputRepeat;
    public static int screenWidth;
    public static boolean touchEnabled;
    public static int screenHeight;
    private static int halfWidth;
    public static int centerX;
    public static int centerY;
    public static int softKeyLeft;
    public static int softKeyRight;
    public static int keyCode;
    public static int keyState;
    public static int keyRepeat;
    public static String playerName;
    private static String statusText;
    private static int statusTimer;
    private static boolean statusVisible;
    private static boolean dialogVisible;
    private static boolean firstRun;
    public static Sprite[] uiSprites;
    public static int[] fontWidths;
    public static int currency;
    private static Entity cursorEntity;
    private static Entity pointerEntity;
    public static int gemCount;
    private static int gemTarget;
    private static int selectedItem;
    private static int focusedItem;
    private static int itemScroll;
    private static int itemRowHeight;
    private static int shopTab;
    private static int shopScroll;
    private static boolean purchasePending;
    private static int purchaseItem;
    private static int[][] itemPrices;
    private static int itemCount;
    private static int[][] itemStats;
    private static int upgradeLevel;
    private static boolean upgradeShown;
    private static int upgradeTimer;
    private static int upgradeCost;
    private int repaintCount = 0;
    static String titleText;
    static String subtitleText;
    private static int textScroll;
    private static int textLines;
    private static int textWidth;
    public static boolean paused;
    private static boolean pauseMenuOpen;
    private static int pauseSelection;
    private static int enemyCount;
    private static int enemiesKilled;
    private static int enemiesTotal;
    private static int waveIndex;
    private static int waveTimer;
    private static int waveCount;
    /**
     * Holds at most 10 active actors at once.
     */
    private Actor[] activeActors = new Actor[10];
    private static int spawnTimer;
    private static boolean spawnEnabled;
    private static int spawnX;
    private static int spawnY;
    private static int spawnIndex;
    private static int spawnDelay;
    private static int[] bossFrames;
    private static int bossPhase;
    private static int bossSpeed;
    private static int bossHealth;
    private static Entity bossShadow;
    private static Entity bossEffect;
    private static Actor bossActor;
    private static byte[] bossAttackFrames;
    private static int bossDirection;
    private static int bossTimer;
    static Actor[] projectiles;
    private static long comboStartTime;
    private static long levelTime;
    private static long pausedTime;
    private static int lastKey;
    private static int lastKeyState;
    static int keyHoldTime;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int shakePower;
    private static int flashTimer;
    private static int flashColor;
    private static int flashAlpha;
    public static boolean godMode;
    public static Sprite[] effectSprites;
    private static String loadingText;
    public static short[] soundIds;
    public static boolean showFps;
    private static long fpsTime;
    private static int fpsCount;
    private static boolean showTime;
    private static int fps;
    private static int worldX;
    private static int worldY;
    private static int[][] collisionRects;
    private static Actor[][] actorGrid;
    private static byte[] gridData;
    private static int gridWidth;
    private static int gridHeight;
    private static int[] clipRect;
    private static int[] hitRect;
    private static int[] attackRect;
    private static int poolGroups;
    private static int markerCount;
    private static int poolGroupSize;
    private static int poolUsed;
    public static Actor[] actorPool;
    private static int actorCount;
    private static int drawCount;
    private static int updateCount;
    static int activeCount;
    private static int removedCount;
    private static int[] layerOffsets;
    private static int[] markerPositions;
    private static int[] viewRect;
    private static Actor[] drawList;
    private static int drawListSize;
    private static int[][] sortKeys;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int mapScroll;
    private static int scrollSpeed;
    private static boolean touchLeft;
    private static boolean touchRight;
    private static boolean touchUp;
    private static boolean touchDown;
    private static boolean touchFire;
    private static int touchId;
    private static boolean touchControls;
    private static int controlScheme;
    static int tutorialStep;
    static int tutorialCount;
    static String[] tutorialTexts;
    static int[] tutorialIds;
    static String[] menuItems;
    private static boolean[] menuEnabled;
    private static int[] menuActions;
    private static String[] menuLabels;
    static int menuSize;
    private static int[] achievementProgress;
    static boolean redirectState24;
    private static int[] layoutValues;
    private static boolean layoutReady;
    private static int dialogX;
    private static int dialogY;
    private String dialogText = null;
    private static boolean dialogYesNo;
    private static boolean dialogResult;
    private static String inputText;
    private static int inputMaxLength;
    private static short[] digitGlyphs;
    private static boolean inputActive;
    private static boolean inputDone;
    private static int[] rewardTiers;
    private static boolean rewardShown;
    public static int rewardAmount;
    private static int rewardTimer;
    private static int returnState;
    private static int returnSubState;
    private static int previousState;
    private static int stateDelay;
    static String versionText;
    private static boolean state24Ready;
    private static boolean storeLoaded;
    static int storeIndex;
    static int storeOffset;
    private static boolean storeBusy;
    static boolean storeAvailable;
    static String storeMessage;
    static int storeAlpha;
    private static boolean[][] levelUnlocked;
    private static boolean[][] levelCleared;
    static boolean levelStarted;
    static boolean levelPaused;
    static boolean levelWon;
    static boolean levelLost;
    static boolean levelExiting;
    private static boolean transitionActive;
    private static int transitionX;
    private static int transitionY;
    private static boolean transitionIn;
    private static boolean transitionOut;
    private static int transitionStep;
    private static int transitionSteps;
    private static int transitionAlpha;
    private static short[] transitionColor;
    static boolean cutsceneActive;
    static boolean cutsceneSkippable;
    static int cutsceneIndex;
    private static boolean cutsceneDone;
    private static boolean cutsceneWaiting;
    private static int[][] cutsceneData;
    public static int[] suitStats;
    static boolean suitChanged;
    private static short[] suitPrices;
    private static byte[] suitFrameOffsets;
    private static short[][] suitPalettes;
    private static int[] suitColors;
    private static int[][] suitAbilities;
    static int[][] enemyStats;
    private static int enemyType;
    static int playerX;
    static int playerY;
    static int playerDir;
    private static int playerSpeed;
    private static int playerJump;
    private static int playerState;
    private static int playerFrame;
    private static int playerTimer;
    static int playerHealth;
    static int playerMaxHealth;
    private static int levelDuration;
    private static int levelRemaining;
    private static int levelBonus;
    static byte[][] levelScripts;
    private static int scriptIndex;
    private static int scriptTimer;
    static boolean scriptRunning;
    private static int scriptWait;
    static int cameraX;
    static int cameraY;
    static int cameraMode;
    private static Entity cameraTarget;
    static int cameraLimitX;
    static int cameraLimitY;
    private static boolean cameraLocked;
    private static int cameraShakeX;
    private static int cameraShakeY;
    private static Entity webLine;
    private static Entity webAnchor;
    private static Entity webTarget;
    private static int webLength;
    private static int webAngle;
    private static int webMaxLength;
    private static int webTimer;
    private static int swingSpeed;
    private static int swingAngle;
    private static short[] hudBarRect;
    static int hudMode;
    private static boolean hudHidden;
    static int[][] hudIcons;
    private static int hudBlink;
    private static int hudTimer;
    public static boolean allLevelsUnlocked;
    private static boolean controlsSwapped;
    private static boolean bulletMode;
    private static int bulletTimer;
    private static int[][] bulletData;
    private static int[] bulletTypes;
    private static int bulletCount;
    private static Entity reticle;
    private static int reticleRange;
    private static int reticleSize;
    private static Entity[] slotEntities;
    private static Entity[] slotIcons;
    private static int slotIndex;
    private static int slotCount;
    private static Actor grabbedActor;
    private static Actor targetActor;
    private static Entity targetMarker;
    private static int[][] pathNodes;
    private static int[][] pathLinks;
    private static int[][] pathCosts;
    private static int[][] pathRoutes;
    static int[][] zoneRects;
    static int[][] triggerRects;
    static int[][] exitRects;
    static byte[] zoneTypes;
    static int[][] enemySpawns;
    public static byte[][] animData;
    public static short[][] frameRects;
    public static short[][] frameOffsets;
    public static short[][] frameTimes;
    public static short[][] frameFlags;
    public static short[][] frameBoxes;
    private static byte[] tileAttribs;
    private static byte[] tileTypes;
    private static int[][] portraitBounds;
    private static int[][] landscapeBounds;
    private static byte[] rankOrder;
    private static int[] rankScores;
    private static int[] statValues;
    private static int[] suitLevels;
    static boolean[] suitOwned;
    private static int[] itemCounts;
    private static byte[] packCounts;
    private static long purchaseTime;
    private static int[][] purchaseLog;
    static int packIndex;
    private static int packPrice;
    static int resultScore;
    static int resultBonus;
    static int resultTime;
    static int resultRank;
    private static int resultStep;
    private static int resultTimer;
    static int[] medalCounts;
    static int medalIndex;
    static Actor medalActor;
    static int mapCursor;
    static int mapSelection;
    static int mapChapter;
    private static int[][] chapterLevelIds;
    static int[][] chapterMarkersX;
    private static int[][] chapterMarkerOffsets;
    private static int[][] chapterSubLevelIds;
    private static int chapterProgress;
    static short[] textIndex;
    private static int textCount;
    static short[] stringOffsets;
    private static int stringCount;
    private static int[] buttonSize;
    private static int buttonX;
    private static int buttonY;
    private static boolean buttonPressed;

    static {
        // The arrays declared as locals in this block are discarded when the initializer ends;
        // only the assignments to fields survive.
        int[] keySequence = {80, 68, 161, 76, 77, 73, 70};
        attackFrames = new int[]{15, 17, 19, 25, 31, 36, 1, 42, 44};
        jumpFrames = new int[]{26, 8, 7, 19, 24, 25};
        fallFrames = new int[]{8, 7, 19, 24, 25};
        int[] extraFramePair = {37, 38};
        int[] idleFramePair = {6, 7};
        int[] walkFrameSet = {9, 10, 11, 12};
        int[] tripleFrameSet = {52, 53, 54};
        int[] reverseFramePair = {67, 50};
        int[] soundBankFull = {272, 273, 274, 275, 276, 277, 278, 279, 280};
        int[] soundBankShort = {272, 273, 274, 275, 277};
        int[] shortWalkFrames = {9, 10, 11};
        hurtFrames = new int[]{12, 13};
        dieFrames = new int[]{11, 12, 13, 6};
        swingFrames = new int[]{35, 36, 37, 38, 39, 40, 41, 42, 43, 44};
        webFrames = new int[]{55, 56, 57, 58, 59, 60, 61, 62, 63};
        climbFrames = new int[]{71, 72, 73, 74, 75, 76};
        runFrames = new int[]{86, 87, 88, 89, 90, 91, 92, 93};
        kickFrames = new int[]{105, 106, 107, 108, 109, 110, 111, 112, 113, 114};
        punchFrames = new int[]{123, 124, 125, 126, 127, 128, 129};
        blockFrames = new int[]{137, 138, 139, 140, 141, 142};
        throwFrames = new int[]{153, 154, 155, 156, 157, 158, 159, 160, 161};
        specialFrames = new int[]{173, 174, 175, 176, 177, 178, 179, 180, 181, 182};
        recoverFrames = new int[]{11, 12, 13, 14, 6};
        knockdownFrames = new int[]{11, 12, 13, 14, 15, 6};
        knockoutFrames = new int[]{11, 12, 13, 14, 15, 16, 6};
        blinkFrames = new int[]{1, 2};
        countdownFrames = new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        reverseHurtFrames = new int[]{13, 12};
        landFrames = new int[]{5, 4};
        idleFrames = new int[]{9};
        (new int[1])[0] = 0;
        scoreTable = new int[13];
        pathPoints = new int[120];
        sprites = null;
        entities = null;
        player = null;
        int[] originPair = {0, 0};
        marginLeft = 65;
        marginRight = 65;
        comboCount = 0;
        invulnerable = false;
        score = 0;
        scoreChanged = false;
        bonusActive = false;
        bonusCounts = new byte[12];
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
        particleData = new short[60];
        particleCount = 0;
        keyDown = new boolean[6];
        keyPressed = new boolean[6];
        idleTime = 0;
        elapsedTime = 0;
        // 360000 equals 6 minutes when counted in milliseconds; frameDelay of 40 gives 25 frames
        // per second if it is used as the per-frame wait in milliseconds.
        timeLimit = 360000;
        lives = 5;
        levelStartTime = 0L;
        saveSlots = null;
        backupSlots = null;
        loadProgress = 0;
        frameDelay = 40;
        settingsChanged = false;
        soundOn = true;
        musicOn = true;
        vibrationOn = true;
        hintsOn = true;
        loadStep = 0;
        volumeMusic = 100;
        volumeEffects = 100;
        fadeOut = false;
        // -1 means no fade target state has been chosen.
        fadeTargetState = -1;
        fadeStep = 0;
        // A fade runs from fadeStep 0 up to fadeMax 79.
        fadeMax = 79;
        lastSaveTime = 0L;
        settingsData = new byte[85];
        // -1 means no input has been recorded yet, so it cannot be mistaken for a real timestamp.
        lastInputTime = -1L;
        playerName = "";
        statusText = "";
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
        firstRun = true;
        currency = 160000;
        gemCount = 0;
        gemTarget = 0;
        // -1 in selectedItem, focusedItem and purchaseItem means no item is selected, focused or
        // pending.
        selectedItem = -1;
        focusedItem = -1;
        itemScroll = 0;
        itemRowHeight = 26;
        shopTab = 0;
        shopScroll = 0;
        purchasePending = false;
        purchaseItem = -1;
        itemCount = 0;
        upgradeLevel = 0;
        upgradeShown = false;
        upgradeTimer = 0;
        spawnIndex = 0;
        // Three difficulty rows of seven values each; the default difficulty 1 selects the middle
        // row if the value is used as a row index.
        int[][] difficultyTable = {{1, 1, 2, 2, 3, 4, 1}, {1, 1, 2, 2, 2, 4, 1}, {1, 2, 2, 3, 3, 4, 1}};
        int[] stepSizes = {1, 2, 3, 5};
        bossFrames = new int[]{23, 27, 28, 34, 35, 39};
        bossPhase = 0;
        bossSpeed = 8;
        bossHealth = 49;
        bossShadow = null;
        bossEffect = null;
        bossAttackFrames = new byte[]{13, 16, 31, 41, 40, 46};
        bossDirection = 1;
        bossTimer = 0;
        short[] roundTimes = {300, 360, 420};
        short[] scoreSteps = {500, 400, 200, 100};
        // -1 means no key has been seen yet; 0 could be a valid key code.
        lastKey = -1;
        lastKeyState = -1;
        fpsTime = 0L;
        worldX = 0;
        worldY = 0;
        gridHeight = 0;
        clipRect = new int[4];
        hitRect = new int[4];
        attackRect = new int[4];
        poolGroups = 10;
        markerCount = 13;
        poolGroupSize = 300;
        // The pool holds poolGroups * poolGroupSize = 10 * 300 = 3000 slots. Changing either
        // constant resizes both this array and drawList together.
        actorPool = new Actor[poolGroups * poolGroupSize];
        activeCount = 0;
        removedCount = 0;
        layerOffsets = new int[6];
        // Two ints per marker, one x and one y; markerCount << 1 gives 13 * 2 = 26 entries.
        markerPositions = new int[markerCount << 1];
        viewRect = new int[4];
        // drawList is sized the same as actorPool, 3000 entries, so every pooled actor fits in one
        // draw pass.
        drawList = new Actor[poolGroups * poolGroupSize];
        scrollSpeed = 15;
        touchLeft = false;
        touchRight = false;
        touchUp = false;
        touchDown = false;
        touchFire = false;
        touchControls = true;
        tutorialCount = 6;
        menuSize = 9;
        achievementProgress = new int[18];
        layoutValues = new int[]{23, 6, 515, 55, 515, 77, 515, 55, 873};
        inputText = "";
        // Entered text is limited to 5 characters.
        inputMaxLength = 5;
        // Ten consecutive glyph ids, one per digit, indexed 0 to 9.
        digitGlyphs = new short[]{359, 360, 361, 362, 363, 364, 365, 366, 367, 368};
        rewardTiers = new int[]{3, 4, 6, 8, 1};
        rewardAmount = 0;
        storeMessage = "";
        storeAlpha = 255;
        int[][] storeGrid = {{2, 4}, {1, 4}, {1, 3}};
        // A 3 by 3 grid of flags; it matches three chapters with three markers each in
        // chapterMarkersX.
        levelUnlocked = new boolean[][]{{false, false, false}, {false, false, false}, {false, false, false}};
        levelCleared = new boolean[][]{{false, false, false}, {false, false, false}, {false, false, false}};
        int[] defaultOwned = {1, 1, 1, 1, 1, 1};
        int[] defaultLocked = {0, 1, 1, 1, 1, 1};
        int[] defaultHidden = {0, 1, 1, 1, 1, 1};
        transitionStep = 0;
        // A transition takes 10 steps and starts fully opaque at alpha 255.
        transitionSteps = 10;
        transitionAlpha = 255;
        transitionColor = new short[]{0, 0, 0};
        suitChanged = false;
        int[] bonusThresholds = {1000, 2000, 3000, 5000, 8000};
        // Six prices against seven suit slots in suitFlags, suitOwned and suitLevels, so indexing
        // by suit past 5 falls outside this array.
        suitPrices = new short[]{50, 100, 200, 80, 150, 250};
        int[] suitIconFrames = {54, 59, 56, 55, 55};
        // Cumulative start offsets into a shared frame list per suit; seven entries give the
        // boundaries for the suits, e.g. the second suit begins at 5 and the last boundary is 24.
        suitFrameOffsets = new byte[]{0, 5, 10, 15, 16, 19, 24};
        // 27000 is 7.5 minutes if counted in milliseconds, or 1080 frames at 25 frames per second.
        levelDuration = 27000;
        scriptIndex = 0;
        scriptTimer = 0;
        scriptRunning = false;
        scriptWait = 0;
        cameraX = 0;
        cameraY = 0;
        cameraMode = 0;
        // -1 in cameraLimitY marks it as unset, unlike cameraLimitX, which keeps the default 0.
        cameraLimitY = -1;
        webLine = null;
        webAnchor = null;
        webTarget = null;
        webMaxLength = 100;
        // The second and fourth values are both 58, so the bar sits on a single row from 24 to
        // 131.
        hudBarRect = new short[]{24, 58, 131, 58};
        hudMode = 0;
        int[] rankThresholds = {1000, 2000, 3000, 5000, 8000};
        hudTimer = 0;
        allLevelsUnlocked = false;
        controlsSwapped = false;
        bulletMode = false;
        bulletCount = 0;
        reticleRange = 500;
        reticleSize = 40;
        slotEntities = new Entity[4];
        slotIcons = new Entity[4];
        slotCount = 0;
        // The landscape bounds differ from these only in the last value, 924 against 922.
        portraitBounds = new int[][]{{36, 4, 734, 922}};
        landscapeBounds = new int[][]{{36, 4, 734, 924}};
        rankOrder = new byte[]{0, 1, 2, 3, 4};
        statValues = new int[18];
        suitLevels = new int[7];
        suitOwned = new boolean[7];
        itemCounts = new int[26];
        int[] packGems = {0, 10, 20, 50, 60};
        int[] packCosts = {0, 100, 200, 500, 600};
        packCounts = new byte[5];
        String[] packNames = {"Fistful of ISO-8", "Mask Full of ISO-8", "Bombastic Bagful of ISO-8",
                "Spider-Mobile full of ISO-8", "Apartment full of ISO-8", "Subway Train full of ISO-8"};
        medalCounts = new int[3];
        // Three chapters of six ids each, read as three start/end pairs per chapter, e.g. 25-45,
        // 46-64 and 65-77 for the first chapter.
        chapterLevelIds = new int[][]{{25, 45, 46, 64, 65, 77}, {78, 94, 95, 115, 116, 130}, {131, 143, 144, 162, 163, 183}};
        // chapterMarkerOffsets holds these same positions shifted left, by 8 to 10 units per
        // entry, e.g. 103 against 95.
        chapterMarkersX = new int[][]{{103, 126, 172}, {217, 240, 262}, {285, 351, 373}};
        chapterMarkerOffsets = new int[][]{{95, 116, 163}, {207, 230, 253}, {276, 341, 363}};
        // Same layout as chapterLevelIds with the same start values, but the second value of each
        // pair is the start plus 4, e.g. 25 and 29.
        chapterSubLevelIds = new int[][]{{25, 29, 46, 50, 65, 69}, {78, 82, 95, 99, 116, 120}, {131, 135, 144, 148, 163, 167}};
        textIndex = new short[168];
        stringOffsets = new short[150];
        buttonSize = new int[]{39, 73};
        buttonPressed = false;
        int[] comboSteps = {1, 2, 3};
        int[] comboScores = {10, 100, 50};
    }

    /**
     * Requests a switch to the given state. When redirectState24 is set, state 24 is
     * entered through 23, and the current state is remembered for returning.
     */
    public static void setState(int newState) {
        // Entering 24 from any state other than 23 clears state24Ready, so state 24 is only left
        // ready when it is reached directly from 23.
        if (24 == newState && state != 23) {
            state24Ready = false;
        }
        // With redirectState24 set, a request for 24 is rewritten to 23; the check above has
        // already run against the original 24, so state24Ready is cleared before the redirect
        // takes effect.
        if (redirectState24 && 24 == newState) {
            newState = 23;
        }
        // Covers both a direct request for 23 and a 24 rewritten to 23. States 32, 45, 26 and 25
        // are excluded, so entering 23 from them keeps the earlier returnState and previousState
        // instead of overwriting them.
        if (redirectState24 && 23 == newState && state != 32 && state != 45 && state != 26 && state != 25) {
            returnState = previousState = state;
        }
        // The switch is deferred: only nextState and the pending flag are set here, and state
        // itself is left unchanged by this method. A second call before the pending change is
        // consumed overwrites nextState, so the last request wins.
        nextState = newState;
        stateChangePending = true;
    }
}
