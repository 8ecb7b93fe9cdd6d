/**
 * The player's side of the game: the premium balance, the energy, the six upgrade levels, the
 * suit indices, tutorial and tip state, the profile statistics and setting bytes that GameScreen
 * saves in "RMSHeader", and the run itself.
 *
 * The run is one Controller object, {@link #instance}, made by {@link #create()} when a level
 * starts. It runs to the right through
 * the chain of level sections (GameScreen.firstSection and its next sections) on one of three
 * lanes. Each update (GameScreen state 14) advances {@link #distance} by the speed, which is
 * GameScreen.runSpeed; a swipe up or down (or UP / DOWN) changes lane; a tap (or FIRE) spends a
 * charge to clear the next obstacle ahead in the lane. The runner meets the objects of the
 * sections in its lane: group objects (kinds 65 and 71) are ISO-8 pickups, every other object it
 * meets is an obstacle that costs a life. With lives left the run goes on through
 * GameScreen.handleRespawn() (state 42 rebuilds the level and the runner goes on from the same
 * distance); without, the continue countdown (GameScreen state 12) offers a paid continue, whose
 * time-out ends the run as failed; with the mission already met, GameScreen.handleDeath() ends
 * it. A tap in the top-right square is the pause soft key. At the end of the chain the
 * runner finishes and GameScreen.finishRun() ends the run; the endless mode (7) runs the chain
 * again instead, one lap after the other.
 *
 * Distances are in 1/256 pixels, the unit of Menu.courseLength() (GameScreen.courseLength); the
 * results and the HUD show distance / 16.
 */
final class Controller {

    // ------------------------------------------------------------------ premium balance

    /** The premium balance (bought through the store), stored at RMSHeader@52. */
    private static int balance;

    /**
     * A tally that moves with the balance only where the code changes both (the tutorial gift and
     * the energy refill); addMoney leaves it alone. Not saved.
     */
    static int balanceTotal;

    static int getBalance() {
        return balance;
    }

    static void setBalance(int value) {
        balance = value;
    }

    static boolean canAfford(int amount) {
        return balance >= amount;
    }

    /** Adds delta (negative to spend); callers test canAfford first. Does not save. */
    static void addMoney(int delta) {
        // Nothing here stops the balance from going negative.
        balance += delta;
    }

    // ------------------------------------------------------------------ energy

    /**
     * Energy points, 0 .. GameScreen.maxEnergy (5), stored at RMSHeader@60. A new profile
     * starts full; GameScreen keeps the count within its bounds.
     */
    private static int energyPoints = 5;

    static int getEnergyPoints() {
        return energyPoints;
    }

    static void setEnergyPoints(int value) {
        energyPoints = value;
    }

    // ------------------------------------------------------------------ upgrades

    /**
     * Levels 0..5 (5 = maxed) of the six upgrades, by kind as GameScreen.applyRequirement numbers
     * them: kind k has threshold row k-1, price row k+5 and value row k+11 of GameScreen.upgradeTable.
     * Kinds 1 and 2 are bought on upgrade page 37, kinds 3 to 6 on page 39.
     */
    static int firstUpgradeLevel;
    static int secondUpgradeLevel;
    static int thirdUpgradeLevel;
    static int fourthUpgradeLevel;
    static int fifthUpgradeLevel;
    static int sixthUpgradeLevel;

    /** True once upgrade kind (1..6) has been bought at least once. */
    static boolean hasUpgrade(int kind) {
        return getUpgradeLevel(kind) > 0;
    }

    /** Level of upgrade kind (1..6); RMSHeader bytes 88..93 hold kinds 1..6. */
    static int getUpgradeLevel(int kind) {
        switch (kind) {
            case 1:
                return firstUpgradeLevel;
            case 2:
                return secondUpgradeLevel;
            case 3:
                return thirdUpgradeLevel;
            case 4:
                return fourthUpgradeLevel;
            case 5:
                return fifthUpgradeLevel;
            case 6:
                return sixthUpgradeLevel;
            default:
                // Unknown kinds read as level 0, so hasUpgrade is false for them.
                return 0;
        }
    }

    static void setUpgradeLevel(int kind, int level) {
        switch (kind) {
            case 1:
                firstUpgradeLevel = level;
                break;
            case 2:
                secondUpgradeLevel = level;
                break;
            case 3:
                thirdUpgradeLevel = level;
                break;
            case 4:
                fourthUpgradeLevel = level;
                break;
            case 5:
                fifthUpgradeLevel = level;
                break;
            case 6:
                sixthUpgradeLevel = level;
                break;
            default:
                break;
        }
    }

    /**
     * The number shown (text 2019) on the row of an owned suit. Nothing in the program gives it a
     * value, so it is 0.
     */
    static int getOfferValue() {
        return 0;
    }

    // ------------------------------------------------------------------ suits

    /** Suit under the carousel cursor, 0..4. */
    static int currentSlot;
    /** currentSlot of the previous frame. */
    static int previousSlot;
    /** The suit the player wears. */
    static int activeSlot;
    /** Suit the carousel is centred on when it opens. */
    static int selectedSlot;
    /** Suit the tutorial puts on the player: 3 while the trial suit is tried, 0 for none. */
    static int suitState;

    /**
     * Puts suit state on the runner: a non-zero state wears that suit (the trial suit), 0 the
     * player's own suit.
     */
    static void applySuitState(int state) {
        suitState = state;
        if (instance != null) {
            // Changes the suit of a runner already in play; with no runner, create() picks the
            // suit up later.
            instance.suit = wornSuit();
        }
    }

    private static int wornSuit() {
        // A trial suit set by the tutorial takes precedence over the player's own suit.
        return suitState != 0 ? suitState : activeSlot;
    }

    // ------------------------------------------------------------------ tutorial and tips

    /** A tutorial run is pending or under way. */
    static boolean tutorialActive;
    /** Index into GameScreen.rewardTable (prices) of the run's last continue, -1 = none yet. */
    static int continueIndex = -1;
    /** Above 0, tutorial script 1 is marked done instead of being played. */
    static int pendingCount;

    /** Tests a flag bit of the runner (4 = tutorial run, 8 = run-start sound, 32 = objective met). */
    static boolean hasFlag(int bit) {
        // Always false when no run is in progress.
        return instance != null && (instance.flags & bit) != 0;
    }

    /**
     * Pays the price of a continue (an entry of GameScreen.rewardTable) as GameScreen.spendCoins
     * pays one; false when the coins and points together fall short.
     */
    static boolean payContinue(int price) {
        return GameScreen.payCoins(price);
    }

    /** Whether a continue can still be had: it needs an energy point. */
    static boolean isAvailable(int id) {
        // Only the energy count decides; a continue is refused at 0 points.
        return energyPoints > 0;
    }

    // ------------------------------------------------------------------ profile statistics

    static int gamesPlayed;
    static int gamesWon;
    static int gamesLost;
    static int currentStreak;
    static int bestStreak;
    /** Campaign stage index (RMSHeader@8). */
    static int stage;
    /** Progress within the stage. */
    static int stageProgress;

    /**
     * Drops the model's progress on a profile reset: the upgrades, the tally and the tutorial
     * state. The statistics and the balance are GameScreen's to clear (it does so only when in-app
     * purchase is off).
     */
    static void clearProgress() {
        firstUpgradeLevel = 0;
        secondUpgradeLevel = 0;
        thirdUpgradeLevel = 0;
        fourthUpgradeLevel = 0;
        fifthUpgradeLevel = 0;
        sixthUpgradeLevel = 0;
        balanceTotal = 0;
        tutorialActive = false;
        continueIndex = -1;
        pendingCount = 0;
        suitState = 0;
    }

    /** Counts a finished run in the statistics. */
    private static void countRun(boolean won) {
        gamesPlayed++;
        if (won) {
            gamesWon++;
            currentStreak++;
            if (currentStreak > bestStreak) {
                bestStreak = currentStreak;
            }
        } else {
            gamesLost++;
            // A loss ends the current streak; bestStreak keeps the record.
            currentStreak = 0;
        }
    }

    // ------------------------------------------------------------------ setting bytes

    private static int volume;
    private static int vibration;
    /** Control scheme byte (RMSHeader@95). */
    static int controlScheme;
    /** Screen mode byte (RMSHeader@96). */
    static int screenMode;

    static int getVolume() {
        return volume;
    }

    static void setVolume(int value) {
        volume = value;
    }

    static int getVibration() {
        return vibration;
    }

    static void setVibration(int value) {
        vibration = value;
    }

    // ------------------------------------------------------------------ model switch

    private static boolean enabled = true;
    /** Copy of isEnabled() kept by GameScreen.snapshotFunds while the boosts are chosen. */
    static boolean enabledSnapshot;

    static boolean isEnabled() {
        return enabled;
    }

    static void setEnabled(boolean value) {
        enabled = value;
    }

    // ------------------------------------------------------------------ the run (statics)

    /** The screen of the game, 240 x 320. */
    private static final int SCREEN_W = 240;
    private static final int SCREEN_H = 320;
    private static final int LANES = 3;
    /** Screen y of the feet of the runner on each lane. */
    private static final int[] LANE_Y = {150, 205, 260};
    /** Screen x of the runner. */
    private static final int RUNNER_X = 48;
    private static final int RUNNER_W = 16;
    private static final int RUNNER_H = 28;
    /** Lives of a run. */
    private static final int LIVES = 3;
    /** Charge slots of the runner. */
    private static final int CHARGES = 3;
    /** Update ticks without collisions after a respawn (the count GameScreen gives on a revive). */
    private static final int SAFE_TICKS = 47;
    /** How far ahead a charge clears an obstacle, in pixels. */
    private static final int BLAST_RANGE = 240;
    /** Milliseconds the runner runs on past the goal before the run ends. */
    private static final int FINISH_MS = 1000;
    /** Points per ISO-8 picked up. */
    private static final int PICKUP_POINTS = 10;
    /** Runner states: running, finishing (mission timers stop), out of the run. */
    private static final int RUNNING = 0;
    private static final int FINISHING = 8;
    private static final int OUT = 9;
    /** Suit colours of the placeholder drawing. */
    private static final int[] SUIT_COLOURS = {0xC02020, 0xD0A020, 0x808890, 0x3060D0, 0x20A040};

    /** The runner of the run in progress, or null. */
    static Controller instance;

    /** Distance run, in 1/256 pixels. */
    static int distance;
    /** Distance at the start of the run (of the lap, in the endless mode). */
    static int startDistance;
    /** Added to the progress-bar marker. */
    static int markerOffset;
    /** Milliseconds run. */
    static int clock;
    /** Endless difficulty 1..3: it rises with each lap. */
    static int difficulty = 1;
    /** Laps of the chain run in the endless mode. */
    static int lap;
    /**
     * Supply of the pickups of cast types 1, 3, 10 and 11 a run may still spawn (0 = no more);
     * nothing in the program uses one up.
     */
    static int supplyType1 = 1;
    static int supplyType3 = 1;
    static int supplyType10 = 1;
    static int supplyType11 = 1;
    /** Uses left of the consumables in HUD buttons 1, 2 and 3. */
    static int countPrimary;
    static int countSecondary;
    static int countTertiary;
    /** The runner is recovering from a hit (the mission timer waits meanwhile). */
    static boolean shielded;

    private static int runMode;
    private static int lives = LIVES;
    private static int score;
    private static int baseReward;
    /** The runner is coming back through GameScreen.handleRespawn(). */
    private static boolean respawning;
    /** Lane kept across a respawn. */
    private static int runLane = 1;

    /** Makes the runner of a new level (GameScreen.startGame); attach() binds it to the level. */
    static void create() {
        instance = new Controller();
        instance.mode = runMode;
        // Lane and mode come from the statics, so a runner rebuilt after a respawn keeps the lane
        // it fell in.
        instance.suit = wornSuit();
        instance.charges = CHARGES;
        instance.lane = runLane;
    }

    /**
     * Starts the per-run state over before a level is built (GameScreen.startGame then creates the
     * runner); mode is kept for the runner (0 = a fresh run).
     */
    static void reset(int mode) {
        runMode = mode;
        clearRun();
    }

    /**
     * Starts the session of a run whose level a load script has built (GameScreen state 4 on its
     * way to 14, where startGame is not called): the per-run state starts over and the runner is
     * made and bound to the level.
     */
    static void resetSession() {
        // clearRun must come before create, because create reads runLane and runMode.
        clearRun();
        create();
        instance.attach();
    }

    /** Clears the values of the run: distance, lives, score and rewards, clock, laps. */
    private static void clearRun() {
        distance = 0;
        startDistance = 0;
        markerOffset = 0;
        clock = 0;
        difficulty = 1;
        lap = 0;
        lives = LIVES;
        score = 0;
        baseReward = 0;
        respawning = false;
        shielded = false;
        runLane = 1;
        // -1 so the first continue of a run, incremented in step, uses price entry 0.
        continueIndex = -1;
    }

    /** Final score of the run: a point per metre and PICKUP_POINTS per ISO-8. */
    static int getScore() {
        // A metre is distance / 16: a run of 25600 (100 pixels) scores 1600 plus the pickup
        // points.
        return score + distance / 16;
    }

    /** ISO-8 picked up in the run. */
    static int getBaseReward() {
        return baseReward;
    }

    static void setBaseReward(int value) {
        baseReward = value;
    }

    /** Metres run (the distance row of the results). */
    static int getMetresRun() {
        return distance / 16;
    }

    /**
     * ISO-8 a finished run (not endless) earns: the pickups, plus the mission's value when the
     * mission run reached its goal. Counts the run in the statistics (GameScreen state 43 asks
     * once per run).
     */
    static int raceReward() {
        // Each call counts a run, so asking twice for the same run counts it twice. Success means
        // GameScreen flag 1 is clear.
        boolean success = !GameScreen.hasFlags(1);
        countRun(success);
        int reward = baseReward;
        if (success && !GameScreen.isMissionOff()) {
            reward += GameScreen.getModeValue();
        }
        return reward;
    }

    /** ISO-8 an endless run earns: the pickups. Counts the run in the statistics. */
    static int endlessReward() {
        countRun(!GameScreen.hasFlags(1));
        return baseReward;
    }

    /** Id of the level the run is on (of its first section): the HUD shows it as a number. */
    static int getCurrentLevel() {
        return instance != null ? instance.levelId : 0;
    }

    /** Banner value: lives left in the timed mode (5), otherwise metres left to the goal. */
    static int getRemaining() {
        if (GameScreen.currentMode == 5) {
            return lives;
        }
        // Counted from startDistance, so in the endless mode the banner shows what is left of the
        // current lap. With courseLength 51200 and 12800 run, it shows 2400.
        int left = GameScreen.courseLength - (distance - startDistance);
        return left > 0 ? left / 16 : 0;
    }

    /** The runner is in state s. */
    static boolean hasState(int s) {
        return instance != null && instance.state == s;
    }

    /** Advances the run by one frame (GameScreen state 14). */
    static void update() {
        if (instance != null) {
            instance.step();
        }
    }

    /** Draws the objects of the sections in sight. */
    static void drawEntities() {
        if (instance != null) {
            instance.drawObjects();
        }
    }

    /** Draws the burst where a charge cleared an obstacle. */
    static void drawEffects() {
        if (instance != null && instance.blastTime > 0) {
            GameBase.setColor(0xFFFFFF);
            // blastTime counts down from 300, so the burst shrinks from radius 21 to 6.
            int r = instance.blastTime / 20 + 6;
            GameBase.fillArc(instance.blastX - r, instance.blastY - r, 2 * r, 2 * r, 360);
        }
    }

    /** Draws the goal line when it is in sight. */
    static void drawForeground() {
        // The endless mode has no goal line, which is why lapX is not needed in this x.
        if (instance == null || GameScreen.isMode7()) {
            return;
        }
        int x = instance.goalX - instance.cameraX();
        if (x >= 0 && x < SCREEN_W) {
            GameBase.setColor(0xFFFFFF);
            GameBase.fillRect(x, LANE_Y[0] - RUNNER_H - 10, 3, LANE_Y[LANES - 1] - LANE_Y[0] + RUNNER_H + 20);
        }
    }

    // ------------------------------------------------------------------ the runner (instance)

    /** RUNNING, FINISHING or OUT. */
    int state;
    /** The run mode given to reset(). */
    int mode;
    /** Screen position of the runner's feet. */
    int x;
    int y;
    /** Velocity of the last step in pixels per second, horizontal and vertical. */
    int u;
    int v;
    /** Speed: GameScreen.runSpeed, 65 at the normal pace; pixels per second are twice it. */
    int speed;
    /** Heading in degrees (0 = running right). */
    int angle;
    /** [0] the lane the runner is on. */
    int[] values = new int[1];
    /** State array: [2] update ticks left without collisions; [58] HUD level gauge (0 = none). */
    int[] data = new int[64];
    /** Flag bits tested by hasFlag. */
    int flags;

    private int suit;
    private int lane;
    private int charges;
    private int levelId;
    private int finishTime;
    private int blastTime;
    private int blastX;
    private int blastY;
    /** Pointer gesture state: a swipe was used in the current gesture. */
    private boolean swiped;

    // The objects of the chain, sorted by x: world x in pixels (from the start of the chain),
    // lane, the level object of an obstacle (null for a pickup); met[i] once the runner has met
    // or cleared it.
    private int[] objX;
    private int[] objLane;
    private Sprite[] objActor;
    private boolean[] met;
    private int objCount;
    /** Index of the first object not yet passed. */
    private int nextObj;
    /** End of the chain in pixels. */
    private int goalX;
    /** World x of the start of the current lap (endless mode). */
    private int lapX;

    private Controller() {
    }

    /** Binds the runner to the loaded level: reads the objects of the chain of sections. */
    void attach() {
        Menu head = GameScreen.firstSection;
        speed = GameScreen.runSpeed;
        levelId = head != null ? head.id : 0;
        objCount = 0;
        objX = new int[32];
        objLane = new int[32];
        objActor = new Sprite[32];
        int sectionX = 0;
        for (Menu m = head; m != null; m = m.next) {
            addObjects(m, sectionX);
            // Section widths are in units of 16 pixels; each section starts where the previous one
            // ends.
            sectionX += m.width * 16;
        }
        goalX = sectionX;
        met = new boolean[objCount];
        sortObjects();
        // After a respawn in the endless mode, the full laps already run are skipped. With goalX
        // 2000 and 4500 pixels run, lapX is 4000. The guard avoids dividing by zero on an empty
        // chain.
        lapX = GameScreen.isMode7() ? (distance >> 8) / (goalX > 0 ? goalX : 1) * goalX : 0;
        // Must follow sortObjects and the lapX computation, since it walks objects in x order in
        // lap coordinates.
        skipPassed();
        values[0] = lane;
        if (respawning) {
            respawning = false;
            // Only a runner coming back from a hit gets the hit-free ticks; a fresh start gets
            // none.
            data[2] = SAFE_TICKS;
        }
        GameScreen.resetMissionTimer(true);
        place();
    }

    /** Lets go of the level. */
    void release() {
        // The lane is saved before the level goes so that the next create starts in it.
        runLane = lane;
        objX = null;
        objLane = null;
        objActor = null;
        met = null;
        objCount = 0;
        shielded = false;
    }

    /**
     * Sets entry index of the state array. Hit-free ticks (2) given to a runner out of lives are a
     * paid continue: it runs on from where it fell with one life.
     */
    void setValue(int index, int value) {
        data[index] = value;
        // Only while out of lives: otherwise setting entry 2 just grants hit-free ticks.
        if (index == 2 && lives <= 0) {
            lives = 1;
            state = RUNNING;
        }
    }

    /** Takes up a new speed after GameScreen changed runSpeed. */
    void refresh() {
        speed = GameScreen.runSpeed;
    }

    /** Charges ready. */
    int getCharges() {
        return charges;
    }

    /** Charge slots. */
    int getMaxCharges() {
        return CHARGES;
    }

    void addCharges(int n) {
        charges += n;
        if (charges > CHARGES) {
            charges = CHARGES;
        }
    }

    /** Adds delta lives (the timed mission takes one each period). */
    void changeLives(int delta) {
        lives += delta;
    }

    /** Sets flag bits; 32 (objective met) makes the runner finish. */
    void addFlag(int bit) {
        flags |= bit;
        // Only a running runner starts finishing; a runner already finishing or out keeps its
        // finishTime.
        if ((bit & 32) != 0 && state == RUNNING) {
            state = FINISHING;
            finishTime = 0;
        }
    }

    /** The runner has finished its run past the goal. */
    boolean isFinished() {
        return state != RUNNING && finishTime >= FINISH_MS;
    }

    /** HUD level: the endless difficulty. */
    int getLevel() {
        return difficulty;
    }

    void setAngle(int degrees) {
        angle = degrees;
    }

    /** Draws the runner in its suit's colour. */
    void paint() {
        // The modulo keeps suit indices beyond the colour table from throwing.
        GameBase.setColor(SUIT_COLOURS[suit % SUIT_COLOURS.length]);
        GameBase.fillRect(x - RUNNER_W / 2, y - RUNNER_H, RUNNER_W, RUNNER_H);
        GameBase.setColor(0xFFFFFF);
        GameBase.fillRect(x + 2, y - RUNNER_H + 5, 4, 4);
    }

    /** Draws the shield of the runner while it cannot be hit (after a respawn). */
    void paintEffects() {
        if (data[2] > 0) {
            GameBase.setColor(0x80C0FF);
            GameBase.graphics.drawArc(x - RUNNER_H / 2 - 2, y - RUNNER_H - 2, RUNNER_H + 4, RUNNER_H + 4, 0, 360);
        }
    }

    // ---- one frame ----

    private void step() {
        // An OUT runner does nothing until a new runner replaces it or setValue revives it.
        int dt = GameScreen.frameDelta;
        if (state == OUT) {
            return;
        }
        if (blastTime > 0) {
            blastTime -= dt;
        }
        if (state == FINISHING) {
            finishTime += dt;
            advance(dt);
            place();
            // a finish of the runner's own ends the run; a mission's finish is ended by GameScreen
            if ((flags & 32) == 0 && finishTime >= FINISH_MS) {
                state = OUT;
                GameScreen.finishRun();
            }
            return;
        }
        clock += dt;
        readInput();
        int before = distance;
        advance(dt);
        // The difference of whole metres loses no fraction across frames: 15/16 then 17/16 still
        // counts one metre.
        GameScreen.addMissionProgress(distance / 16 - before / 16, 8);
        if (data[2] > 0) {
            // Hit-free time is counted in update ticks, not milliseconds.
            data[2]--;
        }
        shielded = data[2] > 0;
        meetObjects(before >> 8, distance >> 8);
        place();
        // A hit that starts a respawn has set the state to OUT; nothing more runs this frame.
        if (state != RUNNING) {
            return;
        }
        // Reached when the last life is lost, since hit() does not respawn at 0, or when the timed
        // mission took the last life.
        if (lives <= 0) {
            state = OUT;
            // the last life: the continue countdown (12), unless the mission is already met
            if (GameScreen.isObjectiveMet()) {
                GameScreen.handleDeath();
            } else {
                continueIndex++;
                GameScreen.setState(12);
            }
            return;
        }
        // Positions are compared in lap coordinates, so each lap ends at the same goalX.
        if ((distance >> 8) - lapX >= goalX) {
            if (GameScreen.isMode7()) {
                nextLap();
            } else {
                state = FINISHING;
                finishTime = 0;
            }
        }
    }

    private void advance(int dt) {
        // speed is half the pixels per second, scaled to 1/256 pixels. Speed 65 over 50 ms gives
        // 65*2*256*50/1000 = 1664, which is 6.5 pixels. The remainder of the division is lost each
        // frame.
        int step = speed * 2 * 256 * dt / 1000;
        distance += step;
        u = speed * 2;
        TextureCache.offsetX = cameraX();
    }

    /** Swipes and UP / DOWN change lane; a tap or FIRE spends a charge. */
    private void readInput() {
        int w = SCREEN_W;
        int h = SCREEN_H;
        // Clears swiped so each new gesture can change lane at most once.
        if (GameBase.isPointerIn(0, 1, 0, 0, w, h)) {
            swiped = false;
        }
        boolean up = GameScreen.isSwipe(3);
        boolean down = GameScreen.isSwipe(2);
        int move = 0;
        if (!swiped && (up || down)) {
            swiped = true;
            move = up ? -1 : 1;
        }
        // A key press overrides a swipe in the same frame.
        if (GameScreen.isJustPressed(1028)) {
            move = -1;
        } else if (GameScreen.isJustPressed(2304)) {
            move = 1;
        }
        if (move != 0) {
            int to = lane + move;
            if (to >= 0 && to < LANES) {
                lane = to;
                values[0] = lane;
                v = move * speed * 2;
            }
        } else {
            v = 0;
        }
        // a tap is a release that was not a swipe; in the pause square (top right) it is the
        // pause soft key
        boolean pause = GameBase.isPointerIn(0, 2, w - 60, 0, 60, 60) && !swiped;
        boolean tap = GameBase.isPointerIn(0, 2, 0, 0, w, h) && !swiped && !pause;
        if (pause) {
            GameScreen.justPressedBits |= 32768;
        }
        // Without a charge, a tap or key does nothing.
        if ((tap || GameScreen.isJustPressed(16416)) && charges > 0) {
            blast();
        }
    }

    /** Spends a charge on the first obstacle ahead in the lane, if one is in range. */
    private void blast() {
        int here = (distance >> 8) - lapX;
        // Scans only objects not yet passed and within BLAST_RANGE pixels ahead; pickups and other
        // lanes are skipped. A charge is spent only when an obstacle is found.
        for (int i = nextObj; i < objCount && objX[i] <= here + BLAST_RANGE; i++) {
            if (!met[i] && objActor[i] != null && objLane[i] == lane) {
                met[i] = true;
                charges--;
                blastTime = 300;
                // blastX is converted from world to screen x because drawEffects draws it without
                // a camera.
                blastX = objX[i] + lapX - cameraX();
                blastY = LANE_Y[lane] - RUNNER_H / 2;
                // the mission hooks: the obstacle is a destroyed actor and, on a hit mission, a hit
                objActor[i].deactivate();
                GameScreen.countKill(objActor[i]);
                if (objActor[i].hasFlag(32)) {
                    GameScreen.notifyMissionEvent();
                }
                GameScreen.countHit();
                return;
            }
        }
    }

    /** Meets the objects of the lane passed between world x from (excluded) and to. */
    private void meetObjects(int from, int to) {
        // World x to lap coordinates, the frame objX uses.
        from -= lapX;
        to -= lapX;
        // nextObj moves past every object up to to, whatever its lane, so an object passed in
        // another lane is never met later.
        while (nextObj < objCount && objX[nextObj] <= to) {
            int i = nextObj++;
            // from is excluded: objects at or behind the previous position were met, or skipped,
            // in an earlier frame.
            if (met[i] || objX[i] <= from || objLane[i] != lane) {
                continue;
            }
            met[i] = true;
            if (objActor[i] == null) {
                baseReward++;
                score += PICKUP_POINTS;
            } else if (data[2] <= 0) {
                hit();
            }
        }
    }

    /** An obstacle: a life is lost; with lives left the run goes on from here after a respawn. */
    private void hit() {
        changeLives(-1);
        if (lives > 0) {
            // OUT stops this runner; the level is rebuilt and a new runner, through attach, takes
            // over with respawning set.
            state = OUT;
            respawning = true;
            runLane = lane;
            GameScreen.handleRespawn();
        }
    }

    /** Endless mode: the chain is run again, a little harder. */
    private void nextLap() {
        lap++;
        if (difficulty < 3) {
            difficulty++;
        }
        lapX += goalX;
        // startDistance moves to the lap start so getRemaining counts the lap; resetting met lets
        // the objects be met again.
        startDistance = distance;
        nextObj = 0;
        for (int i = 0; i < objCount; i++) {
            met[i] = false;
        }
    }

    /** Objects behind the runner (after a respawn) are not met again. */
    private void skipPassed() {
        int here = (distance >> 8) - lapX;
        nextObj = 0;
        // Objects at or behind the runner are marked met so a rebuilt level does not hit or reward
        // them again.
        while (nextObj < objCount && objX[nextObj] <= here) {
            met[nextObj] = true;
            nextObj++;
        }
    }

    private void place() {
        x = RUNNER_X;
        y = LANE_Y[lane];
    }

    private int cameraX() {
        // The runner is drawn RUNNER_X pixels from the left edge, so the camera trails its
        // distance by that much.
        return (distance >> 8) - RUNNER_X;
    }

    private void drawObjects() {
        int camera = cameraX() - lapX;
        int w = SCREEN_W;
        int first = nextObj;
        // Walks back from nextObj to objects already passed but still within 16 pixels of the left
        // edge. This relies on the objects being sorted by x.
        while (first > 0 && objX[first - 1] - camera >= -16) {
            first--;
        }
        for (int i = first; i < objCount; i++) {
            int sx = objX[i] - camera;
            // Sorted by x, so the first object past the right edge ends the loop.
            if (sx > w + 16) {
                break;
            }
            if (met[i] || sx < -16) {
                continue;
            }
            int sy = LANE_Y[objLane[i]];
            if (objActor[i] == null) {
                GameBase.setColor(0x40E0FF);
                GameBase.fillRect(sx - 4, sy - RUNNER_H / 2 - 4, 8, 8);
            } else {
                GameBase.setColor(0x905020);
                GameBase.fillRect(sx - 8, sy - 20, 16, 20);
            }
        }
    }

    // ---- the objects of the chain ----

    /**
     * Adds the objects of a section that starts sectionX pixels into the chain: the entries not
     * held back for a choice, a group entry (kinds 65 and 71) giving its members (entry[13] of
     * them, entry[14] pixels apart). Kinds 64 (spawned only by a choice), 66, 68 and 75 are not
     * met on the way.
     */
    private void addObjects(Menu m, int sectionX) {
        short[][] entries = m.entries;
        if (entries == null) {
            return;
        }
        for (int k = 0; k < entries.length; k++) {
            short[] e = entries[k];
            // Entries flagged in removed are held back for a choice and are not placed.
            if (e == null || (m.removed != null && m.removed[k])) {
                continue;
            }
            int kind = e[0];
            if (kind == 64 || kind == 66 || kind == 68 || kind == 75) {
                continue;
            }
            if (GameScreen.isMode7() && kind == 10 && e[4] == 29) {
                continue;
            }
            if (kind == 65 || kind == 71) {
                // Kind 71 always gives one member; kind 65 gives e[13] members, stepped by e[14]
                // in x and e[15] in y.
                int members = kind == 71 ? 1 : e[13];
                for (int i = 0; i < members; i++) {
                    addObject(sectionX + e[2] + i * e[14], laneOf(m, e[3] + i * e[15]), null);
                }
            } else {
                // an obstacle is a level object, made from its entry as GameScreen.buildEntry does
                addObject(sectionX + e[2], laneOf(m, e[3]), Sprite.create(kind, 0, e));
            }
        }
    }

    /** Lane of a section y: the section's height is split in three bands. */
    private static int laneOf(Menu m, int sectionY) {
        if (m.height <= 0) {
            return 1;
        }
        // The section height splits into three equal bands. With height 300, y 150 gives lane 1.
        // Negative y and y at or beyond the height are clamped to the edge lanes.
        int l = sectionY * LANES / m.height;
        return l < 0 ? 0 : l >= LANES ? LANES - 1 : l;
    }

    private void addObject(int worldX, int objectLane, Sprite actor) {
        // Doubles the arrays when full, starting from 32.
        if (objCount == objX.length) {
            int[] nx = new int[objCount * 2];
            int[] nl = new int[objCount * 2];
            Sprite[] na = new Sprite[objCount * 2];
            System.arraycopy(objX, 0, nx, 0, objCount);
            System.arraycopy(objLane, 0, nl, 0, objCount);
            System.arraycopy(objActor, 0, na, 0, objCount);
            objX = nx;
            objLane = nl;
            objActor = na;
        }
        objX[objCount] = worldX;
        objLane[objCount] = objectLane;
        objActor[objCount] = actor;
        objCount++;
    }

    /**
     * An insertion sort, which keeps objects at the same x in the order they were added. met is
     * all false at this point, so it need not move with them.
     */
    private void sortObjects() {
        for (int i = 1; i < objCount; i++) {
            int ox = objX[i];
            int ol = objLane[i];
            Sprite oa = objActor[i];
            int j = i - 1;
            while (j >= 0 && objX[j] > ox) {
                objX[j + 1] = objX[j];
                objLane[j + 1] = objLane[j];
                objActor[j + 1] = objActor[j];
                j--;
            }
            objX[j + 1] = ox;
            objLane[j + 1] = ol;
            objActor[j + 1] = oa;
        }
    }
}
