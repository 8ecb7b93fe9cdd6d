public final class GameScreen extends GameBase
{
	private static int lastScreen;
	public static int level;
	private static int currentState;
	private static boolean waitNextFrame;
	private static boolean bonusActive;
	private static int frameCounter;
	private static int clearedCount;
	static boolean paused = false;
	private static int coins;
	private static int bombs;
	public static int[][] tileMap;
	private static boolean dirtyFlag;
	private static boolean released;
	private static int animFrame;
	private static int animSpeed;
	private static boolean backRequested;
	static Menu activeMenu = null;
	static byte[] buffer2;
	private static byte[] bufferBytes;
	private static byte[] buffer;
	static int bufferLength;
	private static int[] buttonFlags;
	static int[] buttonSlots;
	private static int[] cellFlags2;
	public static byte[][][] mapLayers;
	public static int[] scores;
	private static int[] choiceCodes;
	static ArrayPool[] sprites2;
	static Entity canvas;
	static int animPos;
	static int countQ;
	static boolean active2;
	private static boolean muted;
	private static int intervalMs;
	private static long headerTimestampA;
	private static long lastFrameTime;
	private long currentTime = 0L;
	public static int energy;
	static Entity activeMenu2;
	static boolean dirty3;
	static boolean flagY;
	static boolean flagZ;
	static boolean flagA;
	static boolean flagB;
	private static boolean menuOpen;
	public static int cursorX;
	public static boolean gameOver;
	public static int hudScale;
	public static int frameDelta;
	public static int comboTimer;
	public static int comboStep;
	public static int cameraX;
	public static int cameraY;
	public static int gridW;
	public static int cameraZoom;
	public static String playerName;
	public static int gameMode;
	private static int stepIndex;
	private static int stepCount;
	private static int modeId;
	private static Entity barWidget;
	private static Entity barWidgetAlt;
	private static Sprite focusItem;
	private static byte[] allowedIds;
	static Sprite[] buttons;
	private static int hitCount;
	private static int missCount2;
	static int lastKey;
	private static int keyDownBits;
	private static int keyHeldBits;
	private static int keyLastBits;
	private static int pressTicks;
	private static int redrawY;
	private static int keyUpBits;
	private static int frameNo;
	public static ArrayPool[] sprites;
	private static long startTime;
	private static int endTimeOffset;
	private static boolean finished;
	private static int sceneIndex;
	private static int[][] buttonStates;
	private static Sprite[][] mapObjects;
	private static byte[] groupIndex;
	private static int groupDepth;
	private static int mapHeight;
	public static Sprite[] items;
	static String[] labels;
	static int[] costValues;
	static String[] descriptions;
	static boolean cashMode;
	static String keyName;
	static int scrollOffset;
	static int activeParty;
	static int flagInt;
	static boolean codeEntry;
	static boolean flagD;
	static boolean active;
	private static boolean actionSent;
	static boolean canReturn;
	static int animPhase;
	public static int[] bonusPoints;
	static boolean effectReady;
	static int currentSubIndex;
	static int currentGroup;
	static int pendingValue;
	static int missCount;
	static byte[][] cooldowns;
	static boolean confirmed;
	static int selectedValue;
	public static short[][] animFramesA;
	public static short[][] animFramesB;
	public static short[][] animFramesC;
	public static short[][] animFramesD;
	public static short[][] animFramesE;
	static boolean[] computeCollision;
	static int activeSlot;
	static int bonusCount;
	static int beCount;
	static int bonusPhase;
	static int bgCount;
	static int[] codeArray;
	static int biCount;

	// Loading screen: 0 sets up, 1 runs one loading step per call, 2 draws, 3 cleans up.
	private static void runPhase(int i) {
		switch (i) {
		case 0: {
				stepIndex = 0;
				focusItem = Sprite.create((short) GameBase.pickValue(614, 619));
				// Module 30 is always reloaded fresh when the loading screen starts, because the
				// bar widgets draw from it.
				if (sprites2[30] != null) {
					sprites2[30].release();
					sprites2[30] = null;
				}
				if (sprites2[30] == null) {
					GameBase.openPack("/7");
					ensureModule(30);
					GameBase.closePack();
				}
			}
			break;
		case 1:
			// Once every loading step has run, the loading screen moves on to the screen that
			// modeId names. For 14 this means clearing flag 1, adjusting time outside mode 7,
			// resetting the controller and starting the game.
			if (stepIndex >= stepCount) {
				if (modeId == 34) {
					setState(34);
				} else if (modeId == 35) {
					setState(35);
				} else if (modeId == 14) {
					removeFlags(1);
					if (!isMode7()) {
						adjustTime(-1);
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
				if (modeId != 14) {
					for (int j = 0; j < 52; j++) {
						if (sprites[buttonSlots[j]] != null && isAllowed(j)) {
							sprites[buttonSlots[j]].release();
							sprites[buttonSlots[j]] = null;
						}
					}
					if (!isMode7() && sprites2[7] != null) {
						sprites2[7].release();
						sprites2[7] = null;
					}
				} else {
					for (int j = 0; j < 74; j++) {
						if (isClickable(j) && !isSpecialOption(j) || isHoverable(j)) {
							clearCacheEntry(j);
						}
					}
					releaseModules();
					if (sprites2[31] != null) {
						// In group 4, sub-index 0, module 31 keeps its data except parts 0 and 2
						// to 4 instead of being released whole.
						if (4 == currentGroup && currentSubIndex == 0) {
							sprites2[31].unload(0, 0);
							sprites2[31].unload(0, 2);
							sprites2[31].unload(0, 3);
							sprites2[31].unload(0, 4);
						} else {
							sprites2[31].release();
							sprites2[31] = null;
						}
					}
					if (sprites2[9] != null) {
						sprites2[9].release();
						sprites2[9] = null;
					}
					if (sprites2[2] != null) {
						sprites2[2].release();
						sprites2[2] = null;
					}
					if (sprites2[28] != null) {
						sprites2[28].release();
						sprites2[28] = null;
					}
					clearSpriteArrays();
					for (int j = 0; j < 32; j++) {
						if (sprites2[j] != null && isSlotEnabled(j)) {
							sprites2[j].release();
							sprites2[j] = null;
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
				if (modeId != 14) {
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
				if (modeId == 14) {
					for (int j = 0; j < 32; j++) {
						if (sprites2[j] != null && isSlotEnabled(j)) {
							sprites2[j].release();
							sprites2[j] = null;
						}
					}
				}
				stepIndex++;
				collectGarbage();
				break;
			}
			case 3: {
				if (modeId != 14) {
					resetMenuSprites();
				}
				stepIndex++;
				collectGarbage();
				GameBase.releaseUnused();
				break;
			}
			case 4: {
				if (modeId == 14) {
					GameBase.openPack("/5");
					for (int j = 0; j < 52; j++) {
						if (sprites[buttonSlots[j]] == null && isAllowed(j)) {
							// Each button slot has two flag words: the even one is passed as is,
							// and bit 3 of the odd one becomes the 0/1 argument.
							sprites[buttonSlots[j]] = buildWidgetFlagged(buttonSlots[j], buttonFlags[j << 1], (buttonFlags[(j << 1) | 1] & 8) >> 3, true);
						}
					}
					GameBase.closePack();
				}
				stepIndex++;
				collectGarbage();
				break;
			}
			case 5: {
				if (modeId != 14) {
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
				if (modeId != 14) {
					GameBase.openPack("/7");
					for (int j = 0; j < 32; j++) {
						if (sprites2[j] == null && isSlotEnabled(j)) {
							sprites2[j] = buildWidgetFlagged(j, 65535, 0, true);
						}
					}
					if (sprites[57] == null) {
						// Pack "/2" is opened while "/7" is still open, and a single closePack
						// follows.
						GameBase.openPack("/2");
						short[] s = (short[]) GameBase.loadResource(7);
						sprites[57] = buildWidgetSimple(2, 1);
						sprites[57].setData(s);
					}
					GameBase.closePack();
				} else if (!isMode7()) {
					GameBase.openPack("/7");
					sprites2[7] = buildWidgetFlagged(7, 0, 0, false);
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
				barWidget = new Entity(sprites2[30], GameBase.getScreenWidth() >> 1, (GameBase.getScreenHeight() << 1) / 3);
				barWidget.setAnimation(0);
			}
			if (modeId == 14) {
				if (barWidgetAlt == null) {
					barWidgetAlt = new Entity(sprites2[30], 0, 0);
					barWidgetAlt.setAnimation(1);
				}
				barWidgetAlt.draw();
				focusItem.draw(GameBase.graphics, 2, 112);
			}
			barWidget.draw();
			barWidget.animate(frameDelta);
			break;
		case 3:
			if (modeId == 14) {
				if (sprites2[30] != null) {
					sprites2[30].unload(0, 0);
					sprites2[30].unload(0, 1);
					sprites2[30].unload(0, 2);
					sprites2[30].unload(0, 3);
					sprites2[30].unload(0, 9);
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
		// The mask enables only slots 2 and 28 of sprites2.
		if ((0x10000004 & (1 << slot)) != 0) return true;
		return false;
	}
	
	static boolean isFireHeld() {
		return isHeld(65536);
	}
	
	static void updateHudBars() {
		int barIndex = 1;
		if (Controller.countPrimary() > 0) {
			// Visible bars are packed left to right. Each takes the x of the next button in
			// sequence, so a hidden bar leaves no gap. The frame index is the count minus one,
			// offset by 0, 3 or 6 per bar type.
			buttons[1].posX = buttons[barIndex++].attrs[2] << 8;
			buttons[1].attrs[5] = (short)(0 + Controller.countPrimary() - 1);
		} else {
			buttons[1].setVisible(false);
		}
		if (Controller.countSecondary > 0) {
			buttons[2].posX = buttons[barIndex++].attrs[2] << 8;
			buttons[2].attrs[5] = (short)(3 + Controller.countSecondary - 1);
		} else {
			buttons[2].setVisible(false);
		}
		if (Controller.countTertiary > 0) {
			buttons[3].posX = buttons[barIndex].attrs[2] << 8;
			buttons[3].attrs[5] = (short)(6 + Controller.countTertiary - 1);
		} else {
			buttons[3].setVisible(false);
		}
	}

	static void setHighlight(int i) {
		if (i == -1) return;
		buttons[4].attrs[5] = (short) i;
		buttons[4].setVisible(true);
	}
	
	static void clearHighlight() {
		buttons[4].setVisible(false);
	}

	private static void runMenuStep(int evt) {
		if (evt == 0) {
			setScreenMode(-1, -1);
			openMainScreen(12);
			redrawSlot(12);
			int d = 0;
			if (muted){
				Sprite.screenSprites[9].setChecked(menuOpen);
			} else {
				for (int i = 7; i <= 9; i++) {
					Sprite.screenSprites[i].setEnabled(muted);
				}
				d = Sprite.screenSprites[9].attrs[3] - Sprite.screenSprites[11].attrs[3];
			}
			if (d != 0) {
				for (int i = 11; i <= 13; i++) {
					// Sprite positions hold x and y shifted left by 8, while attrs[3] holds the
					// plain value, so both are moved together.
					Sprite.screenSprites[i].posY += d << 8;
					Sprite.screenSprites[i].attrs[3] += d;
				}
			}
			drawAll(12);
		} else if (evt == 1) {
			checkButtonPress();
			// Leaving this screen sends key 0x25 and returns to the screen active before it.
			if (findButtonValue(3) == 3 || isHeld(65536)) {
				sendKey(0x25, 0x01);
				setState(lastScreen);
			}
		} else if (evt == 2) {
			processEntities();
		}
	}
	
	public static void setScreenMode(int a, int b) {
		if (buttons != null) {
			if (a == 5 || b == 5) {
				buttons[8].setPressed(true);
				buttons[9].setMarked(true);
			} else {
				buttons[8].setPressed(false);
				buttons[9].setMarked(false);
			}
		}
		hitCount = b;
		missCount2 = a;
	}
	
	private static void refreshSprite(int code) {
		if (code == -4) {
			buttons[13].resetAnimation();
			buttons[13].setPressed(true);
			buttons[13].tick();
			buttons[13].setPressed(false);
		}
		
	}
	
	private static void refreshSprites() {
		// While the base is busy, states 11 and 20 skip refreshing the button animations.
		if (!GameBase.isBusy() || (currentState != 11 && currentState != 20)) {
			if (hitCount != -1) {
				if (hitCount == 5) {
					// Code 5 drives buttons 8 and 9 together. Their animation restarts only until
					// an action has been sent.
					if (!actionSent)
						buttons[8].resetAnimation();
					buttons[8].tick();	
					buttons[9].tick();	
				} else {
					refreshSprite(hitCount);
				}
			}
			if (missCount2 != -1 && missCount2 != 5) {
				refreshSprite(missCount2);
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
	 * and release within one frame still show up as pressed in lastKey only if the release came in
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
		if ((lastKey & k) != 0) return true;
		return false;
	}
	
	public static boolean isHeld(int k) {
		if ((redrawY & k) != 0) return true;
		return false;
	}
	
	public static void clearKeys() {
		redrawY = lastKey = keyLastBits = keyHeldBits = 0;
		keyDownBits = keyUpBits = 0;
		pressTicks = -1;
	}

	public static void clearKeyBits(int k) {
		keyLastBits &= ~k;
		lastKey &= ~k;
		redrawY &= ~k;
	}
	
	GameScreen(Object obj, Object obj1) {
		super(obj, obj1);
		GameBase.bindKey(false, 50, 8);
		GameBase.bindKey(false, 52, 10);
		GameBase.bindKey(false, 54, 12);
		GameBase.bindKey(false, 56, 14);
		GameBase.bindKey(false, 53, 11);
		level = 1;
		lastScreen = -1;
		currentState = -1;
		waitNextFrame = false;
		bonusActive = true;
		frameCounter = 0;
		clearedCount = 0;
	}

	public final void onTick() {
		dispatchEvent(2);
		bombs++;
		currentTime = System.currentTimeMillis();
		// Garbage is collected at most about once a second from the tick callback.
		if (currentTime - lastFrameTime > 1000L) {
			collectGarbage();
			lastFrameTime = currentTime;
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
		if (gameOver) {
			// While gameOver is set, frame time is scaled by hudScale percent. For example, 40 ms
			// at hudScale 50 gives 20 ms.
			frameDelta = (frameDelta * hudScale) / 100;
		}
		// A pending switch first sends event 3 to the old state. It then records the old level as
		// lastScreen and makes currentState the new level. bonusActive then makes the same update
		// send event 0 to it.
		if (waitNextFrame) {
			dispatchEvent(3);
			waitNextFrame = false;
			bonusActive = true;
			lastScreen = level;
			level = currentState;
			currentState = -1;
		}
		
		if (bonusActive) {
			bonusActive = false;
			frameCounter = 0;
			clearedCount = 0;
			dispatchEvent(0);
			coins = 0;
			bombs = 0;
		}

		if (GameBase.resetInput) {
			clearKeys();
		}
		// frameNo counts frames since the last fresh key press.
		if (lastKey != 0) {
			frameNo = 0;
		}
		frameNo++;
		// pressTicks restarts from -1 whenever the held set changes, so it counts frames the same
		// keys have stayed down.
		if (keyLastBits != keyHeldBits) {
			pressTicks = -1;
		}
		if (keyLastBits != 0) {
			pressTicks++;
		}
		// Per-frame key latch. The bits gathered by keyPressed and keyReleased since the last
		// update become this frame's snapshot: keyLastBits takes the held set, lastKey the keys
		// pressed and not released this frame, redrawY the keys released this frame.
		keyLastBits = keyHeldBits;
		lastKey = keyDownBits & ~keyUpBits;
		redrawY = keyUpBits;
		keyHeldBits &= ~keyUpBits;
		keyDownBits = 0;
		keyUpBits = 0;
		dispatchEvent(1);
		coins++;
		frameCounter++;
		clearedCount += frameDelta;
		// Timed refill: whole intervals elapsed since headerTimestampA are credited, and the
		// remainder carries over. For example, with intervalMs 60000 and 150000 ms elapsed, count
		// is 2, adjustTime(2) is called and the stamp advances by 120000, leaving 30000 ms toward
		// the next one. A negative elapsed time, from the clock going back, resets the stamp and
		// credits nothing.
		if (isIapEnabled() && !timeUp()) {
			int elapsed = (int)(GameBase.timeMillis() - headerTimestampA);
			if (elapsed < 0) {
				headerTimestampA = GameBase.timeMillis();
			} else if (elapsed >= intervalMs) {
				int count = elapsed / intervalMs;
				adjustTime(count);
				headerTimestampA += count * intervalMs;
			}
		}
	}

	public final void pause() {
		super.pause();
		// Levels above 4, except 49, drop any held touch buttons and keys when hidden.
		if(level > 4 && level != 49) {
			releaseButtons();
			clearKeys2();
		}
		GameBase.clearPointerEvents();
		GameBase.log("-------------------------------------test.................hideNotify");
		dispatchEvent(5);
		setAllKeys(true);
		GameBase.hidden = true;
	}

	public final void resume() {
		super.resume();
		GameBase.log("-------------------------------------test.................resume");
		dispatchEvent(4);
		if(level > 4 && level != 49)
			releaseButtons();
		GameBase.hidden = false;
	}

	public final void hideNotify() {
		try {
			super.hideNotify();
		} catch(Exception exception) {}
		if(level > 4 && level != 49) {
			releaseButtons();
			clearKeys2();
		}
		GameBase.clearPointerEvents();
		GameBase.log("-------------------------------------test.................hideNotify");
		dispatchEvent(5);
		setAllKeys(true);
		GameBase.hidden = true;
	}

	public final void showNotify() {
		try {
			super.showNotify();
		} catch(Exception exception) {}
		GameBase.log("-------------------------------------test.................showNotify");
		dispatchEvent(4);
		if(level > 4 && level != 49)
			releaseButtons();
		GameBase.hidden = false;
	}

	public static void startScreen(int i) {
		beginTransition(i, 0, 100, GameBase.getScreenWidth(), GameBase.getScreenHeight());
	}

	public static void beginTransition(int t, int x, int y, int w, int h) {
		// A negative id does nothing; 0 means the default of 31.
		if (t < 0) return;
		if (t == 0) {
			endTimeOffset = 31;
		} else {
			endTimeOffset = t;
		}
		GameBase.openLayer(0, true);
		GameBase.setLayerBounds(0, 0, w, h);
		GameBase.setLayerOffset(x, y);
		sceneIndex = 0;
		finished = true;
	}

	private static void endTransition() {
		GameBase.removeLayer(0);
		GameBase.resetLayers();
		finished = false;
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
			mapObjects[j] = null;
			groupIndex[j] = -1;
		}
		groupDepth = -1;
	}

	private static void trimButtons() {
		if (groupDepth < 0) return;
		// Pops the top button group, resetting exactly the slots it owns.
		int i = (groupDepth == 0) ? 0 : (groupIndex[groupDepth - 1] + 1);
		for (int j = groupIndex[groupDepth]; i <= j; i++) {
			resetButton(i);
		}
		mapObjects[groupDepth] = null;
		groupIndex[groupDepth] = -1;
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
		byte id = groupIndex[groupDepth] + 1 < buttonStates.length?(byte) ++groupIndex[groupDepth] : -1;
		if (id > -1) {
			buttonStates[id][0] = x;
			buttonStates[id][1] = y;
			buttonStates[id][2] = w;
			buttonStates[id][3] = h;
			buttonStates[id][4] = 0;
			buttonStates[id][5] = index;
			buttonStates[id][6] = group;
			// Field 7 records the insertion order across all groups.
			buttonStates[id][7] = mapHeight++;
			// The slot index is written back into the sprite's vars[12] so that lockButton can
			// find it later.
			if (isIdle() && Sprite.screenSprites != null && Sprite.screenSprites[index] != null) {
				Sprite.screenSprites[index].vars[12] = id;
				return;
			}
			if (flagD && !active && !codeEntry && Sprite.menuSprites != null
					&& Sprite.menuSprites[index] != null && Sprite.menuSprites[index].isVisible()) {
				Sprite.menuSprites[index].vars[12] = id;
			}
		}
	}

	/**
	 * Polling waits until bombs reaches 10; bombs is zeroed on each screen entry and bumped once
	 * per onTick, so the first ten ticks after entering a screen ignore the pointer.
	 */
	private static void checkButtonPress() {
		if (groupDepth < 0 || bombs < 10) return;
		// The active group's slots run from one past the previous group's last index up to its own
		// last index; group 0 starts at slot 0.
		int slot = (groupDepth == 0) ? 0 : (groupIndex[groupDepth - 1] + 1);
		for (; slot <= groupIndex[groupDepth]; slot++) {
			if (buttonStates[slot] == null) continue;
			// State -1 marks an empty slot and 4 a locked one; neither reacts to the pointer.
			if (buttonStates[slot][4] == -1 || buttonStates[slot][4] == 4) continue;
			if (level == 36 && isIdle() && scrollOffset != -240 * activeParty && slot == Sprite.screenSprites[190].vars[12]) continue;
			int idx = slot;
			// A set top bit in the choice code disables this slot's press handling.
			if ((choiceCodes[idx] & 0x80000000) == 0x80000000) continue;
			int left = buttonStates[idx][0];
			int top = buttonStates[idx][1];
			int width = buttonStates[idx][2];
			int height = buttonStates[idx][3];
			// Button state machine: 0 idle, 1 held, 2 released inside, 3 one tick after release. A
			// release reaches state 2 for one tick, then 3, then returns to 0 on the next tick,
			// except on level 39 where it stays in 3.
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
				if (level != 39) {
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
		int i = (groupDepth == 0) ? 0 : (groupIndex[groupDepth - 1] + 1);
		for (; i <= groupIndex[groupDepth]; i++) {
			if (buttonStates[i] == null) continue;
			if (buttonStates[i][4] == 4 || buttonStates[i][4] == 0) continue;
			buttonStates[i][4] = 0;
			applyState(0, i);
			GameBase.log("button state " + buttonStates[i][4]);
		}
	}

	private static int findButtonValue(int state) {
		if (groupDepth < 0) return -1;
		int i = (groupDepth == 0) ? 0 : (groupIndex[groupDepth - 1] + 1);
		for (int j = groupIndex[groupDepth]; i <= j; i++) {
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

	private static void pushMap(int id) {
		pushSprites(id, Sprite.mapSprites, Sprite.mapCount, false);
	}

	private static void pushSprites(int id, Sprite[] list, int count, boolean checkAccess) {
		if (checkAccess) {
			clearButtons();
		}
		mapObjects[++groupDepth] = list;
		// A new group starts right after the previous group's last slot, or at the start of the
		// table for the first group.
		groupIndex[groupDepth] = (groupDepth == 0) ? -1 : groupIndex[groupDepth - 1];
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
	
	private static void drawAll(int id) {
		drawRange(id, 0, Sprite.screenCount - 1);
	}
	
	private static void drawAllDefault() {
		drawRange(4, 0, Sprite.screenCount - 1);
	}
	
	
	private static void drawRange(int id, int index, int last) {
		clearButtons();
		mapObjects[++groupDepth] = Sprite.screenSprites;

		for (int j = 0; j <= last; j++) {
			Sprite obj = Sprite.screenSprites[j];
			
			// Only sprites whose attrs[24] is -1 become buttons.
			if (obj.isVisible() && obj.isTouchable() && !obj.isLocked() && obj.attrs[24] == -1) {
				obj.refreshBounds();
				int[] rect = ArrayPool.obtainRect();
				obj.getBounds(rect, 0, 0);
				addButton(j, id, rect[0], rect[1], rect[2], rect[3]);
			}
		}
	}
	
	static void drawSprite(Sprite dst, int id) {
		dst.refreshBounds();
		int[] rect = ArrayPool.obtainRect();
		dst.getBounds(rect, 0, 0);
		addButton(Sprite.indexOf(dst.id), id, rect[0], rect[1], rect[2], rect[3]);
	}
	
	static void lockButton(Sprite party) {
		int slot = party.vars[12];
		// Empty slots, with state -1, are left untouched.
		if (buttonStates[slot][4] != -1) {
			GameBase.log("lock slot " + slot);
			buttonStates[slot][4] = 4;
		}
	}
}
