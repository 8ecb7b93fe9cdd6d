public final class GameScreen extends GameBase {
	public static int level;
	static boolean paused = false;
	private static boolean busy = false;
	public static int[][] tileMap;
	static Menu activeMenu = null;
	private static byte[] buffer;
	static int bufferLength;
	private static int cursorBase;
	private static int currentRound = 1;
	private static boolean dirty2 = false;
	private static boolean[] activeFlags = new boolean[7];
	private static int lastInput = -1;
	private static int activeSlot2 = -1;
	public static int[] scores;
	private static int[] costs;
	private static int choiceIndex;
	static boolean active2;
	private static byte[][] blockCache;
	public static int energy;
	static Entity activeMenu2;
	static boolean dirty3;
	public static boolean gameOver;
	public static int frameDelta;
	public static int cameraY;
	public static int gridW;
	public static int cameraZoom;
	private static int[][] comboTable;
	public static boolean enabled;
	private static int coins2;
	private static int bestProgress;
	public static ArrayPool[] sprites;
	private static int[][] buttonStates;
	private static Sprite[][] mapObjects;
	private static int groupDepth;
	private static int[] bounds;
	private static int[] altBounds;
	private static int gridCols;
	private static int columns;
	private static int buttonCount;
	public static Sprite[] items;
	private static int gridX;
	private static int gridY;
	private static int gridOffset;
	private static int scrollOffset2;
	private static int[] slotX;
	private static int[] slotY;
	private static int[] slotPos;
	private static int gapX;
	private static int gapY;
	private static int pendingAction2;
	private static int scrollStep;
	private static boolean hasKey;
	private static boolean hasBadge;
	private static boolean hasAmulet;
	static String[] labels;
	static int[] costValues;
	static int buyIndex;
	private static int[] labelIds;
	static boolean cashMode;
	static boolean adFlag;
	static boolean codeEntry;
	static boolean flagD;
	static boolean active;
	private static boolean actionSent;
	public static int[] bonusPoints;
	static boolean confirmed;
	static int cameraX2;
	static int bestScore;
	static int[][] ammoGrid;
	private static boolean bgmFlag;
	public static short[][] animFramesA;
	public static short[][] animFramesB;
	private static int[] sideA;
	private static int[] sideB;
	static Sprite activeSprite;
	static int codeMax;
	static int codeMin;

	/**
	 * Stores the state of a button slot and updates the selection highlight of its sprite.
	 */
	private static void applyState(int state, int slot) {
		// Without a sprite group the state is only stored when the first slot's third field is
		// 0xf0; otherwise the call is ignored.
		if (mapObjects[groupDepth] == null && buttonStates[0][2] != 0xf0) {
			return;
		}
		buttonStates[slot][4] = state;
		if (mapObjects[groupDepth] == null) {
			return;
		}
		int objectIndex = buttonStates[slot][5];
		Sprite sprite = mapObjects[groupDepth][objectIndex];
		// On screen 36 with flagD and codeEntry both set, the highlight goes to the shared cached
		// sprite with the same index instead of the group's sprite.
		if (level == 36 && flagD && codeEntry) {
			sprite = Sprite.cachedSprites[objectIndex];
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
				if (level != 39) {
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
	private static void loadLevel(int levelIndex) {
		// Scroll, pending scroll and list length are reset before loading so that a failed or
		// partial load leaves no stale list behind.
		pendingAction2 = 0;
		buttonCount = 0;
		scrollOffset2 = 0;
		GameBase.openArchive("/11");
		ensureBlockLoaded(levelIndex);
		// Loaded sprites are cleared before the blocks are decoded, so loadedSprites holds only
		// this layout's sprites afterwards.
		Sprite.clearLoaded();
		loadOpcodeBlocks(blockCache[levelIndex], 1);
		GameBase.closeArchive();
		Sprite sprite;
		(sprite = Sprite.loadedSprites[0]).updateBounds();
		bounds[0] = sprite.x + sprite.params[4];
		bounds[1] = sprite.y + sprite.params[5];
		bounds[2] = sprite.params[6];
		bounds[3] = sprite.params[7];
		if (levelIndex == 15) {
			slotX[0] = Sprite.loadedSprites[1].params[2];
			slotX[5] = Sprite.loadedSprites[1].params[3];
			slotX[1] = Sprite.loadedSprites[2].params[2];
			slotX[2] = Sprite.loadedSprites[3].params[2];
			slotX[3] = Sprite.loadedSprites[4].params[2];
			slotX[4] = Sprite.loadedSprites[5].params[2];
			// This value does not last, because gridY is set from bounds[1] after the branches on
			// every path.
			gridY = slotX[5];
			Sprite.loadedSprites[3].getRect(slotPos, 0, 0);
			short offset = sprite.params[8];
			// gridX is the row spacing added between repeated rows in layoutSprites; here it is
			// the bottom of sprite 3's rect plus the frame's params[8].
			gridX = slotPos[3] + offset;
		} else if (levelIndex == 37) {
			// Each loaded sprite i/2+1 supplies an x,y pair from params 2 and 3, so the array
			// length must be even and at least twice the number of those sprites.
			for (int i = 0; i < slotY.length; i += 2) {
				slotY[i] = Sprite.loadedSprites[i / 2 + 1].params[2];
				slotY[i + 1] = Sprite.loadedSprites[i / 2 + 1].params[3];
			}
			gapX = Sprite.loadedSprites[8].params[7];
			gapY = Sprite.loadedSprites[8].params[8];
			Sprite.loadedSprites[9].getRect(slotPos, 0, 0);
			short offset = sprite.params[8];
			gridX = slotPos[3] + offset + 55;
		} else if (levelIndex == 40) {
			for (int i = 0; i < sideA.length; i += 2) {
				sideA[i] = Sprite.loadedSprites[i / 2 + 1].params[2];
				sideA[i + 1] = Sprite.loadedSprites[i / 2 + 1].params[3];
			}
			// Screens 40, 41 and 57 use a fixed row spacing instead of one measured from a sprite.
			gridX = 64;
		} else if (levelIndex == 41) {
			for (int i = 0; i < sideB.length; i += 2) {
				sideB[i] = Sprite.loadedSprites[i / 2 + 1].params[2];
				sideB[i + 1] = Sprite.loadedSprites[i / 2 + 1].params[3];
			}
			gridX = 74;
		} else if (levelIndex == 57) {
			for (int i = 0; i < labelIds.length; i += 2) {
				labelIds[i] = Sprite.loadedSprites[i / 2 + 1].params[2];
				labelIds[i + 1] = Sprite.loadedSprites[i / 2 + 1].params[3];
			}
			gridX = 84;
		}
		// The list's top edge is the frame's top, which scrollRange and moveCursor compare against
		// gridOffset.
		gridY = bounds[1];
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
				items[buttonCount++] = Sprite.createGroup(values[3]);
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
				items[buttonCount++] = Sprite.createGroup(values[7]);
				items[buttonCount - 1].params[7] = (short) gapX;
				items[buttonCount - 1].params[8] = (short) gapY;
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
		if (level == 39) {
			// Each slotY pair places one of the first slotY.length/2 items and also stores it in
			// params 2 and 3 as the item's home position.
			for (int i = 0; i < slotY.length; i += 2) {
				items[i / 2].setPosition(slotY[i], slotY[i + 1]);
				items[i / 2].params[2] = (short) slotY[i];
				items[i / 2].params[3] = (short) slotY[i + 1];
			}
			// Every item from index columns onward copies the x of the item one row up and adds
			// gridX to its y. For example, with columns 4 and gridX 60, item 5 sits 60 below item
			// 1. This needs buttonCount >= columns.
			for (int i = 0; i < buttonCount - columns; i++) {
				items[columns + i].x = items[i].x;
				items[columns + i].y = items[i].y + gridX;
				items[columns + i].params[2] = (short) items[i].x;
				items[columns + i].params[3] = (short) (items[i].y + gridX);
			}
		} else if (level == 23) {
			for (int i = 0; i < labelIds.length; i += 2) {
				items[i / 2].setPosition(labelIds[i], labelIds[i + 1]);
				items[i / 2].params[2] = (short) labelIds[i];
				items[i / 2].params[3] = (short) labelIds[i + 1];
			}
			for (int i = 0; i < buttonCount - buyIndex; i++) {
				items[buyIndex + i].x = items[i].x;
				items[buyIndex + i].y = items[i].y + gridX;
				items[buyIndex + i].params[2] = (short) items[i].x;
				items[buyIndex + i].params[3] = (short) (items[i].y + gridX);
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
				items[gridCols + j].y = items[j].y + gridX;
			}
		}
		// refresh runs after every position is set, so each sprite sees its final coordinates.
		for (int i = 0; i < buttonCount; i++) {
			items[i].refresh();
		}
		// gridOffset is the list's bottom: the last item's y plus 53 on screen 39 and plus 40
		// elsewhere. This requires buttonCount >= 1.
		if (level == 39) {
			gridOffset = items[buttonCount - 1].y + 53;
			return;
		}
		gridOffset = items[buttonCount - 1].y + 40;
	}

	/**
	 * Returns the distance from the top of the list to its end.
	 */
	private static int scrollRange() {
		// This is gridOffset - gridY. For example, a top of 40 and a bottom of 340 give 300.
		return -(gridY - gridOffset);
	}

	/**
	 * Fills the upgrade labels with the value for the next level, or with the maximum text once level 5 is reached.
	 */
	private static void showStatLabels() {
		// Levels go up to 5; any level above 5 leaves the label untouched.
		if (Controller.firstUpgradeLevel <= 5) {
			items[7].setLabelId(2010);
			String template;
			// The "%1" marker in the template is replaced by the value for the current level. The
			// template must contain it, since indexOf returns -1 otherwise and substring then
			// fails.
			int marker = (template = stringFromId(510)).indexOf("%1");
			String l;
			if (Controller.firstUpgradeLevel < 5) {
				l = template.substring(0, marker) + ammoGrid[14][Controller.firstUpgradeLevel] + "" + template.substring(marker + 2);
			} else {
				l = stringFromId(771);
			}
			Sprite.setText(2010, l);
		}
		if (Controller.secondUpgradeLevel <= 5) {
			// The labels sit at fixed steps of a row (columns) from item 7; the second upgrade is
			// two rows down and the third upgrade one row down.
			items[7 + (columns << 1)].setLabelId(2011);
			String template;
			int marker = (template = stringFromId(512)).indexOf("%1");
			String l;
			if (Controller.secondUpgradeLevel < 5) {
				l = template.substring(0, marker) + ammoGrid[15][Controller.secondUpgradeLevel] + "" + template.substring(marker + 2);
			} else {
				l = stringFromId(771);
			}
			Sprite.setText(2011, l);
		}
		if (Controller.thirdUpgradeLevel <= 5) {
			items[7 + columns].setLabelId(2012);
			String template;
			int marker = (template = stringFromId(511)).indexOf("%1");
			String l;
			if (Controller.thirdUpgradeLevel < 5) {
				l = template.substring(0, marker) + ammoGrid[16][Controller.thirdUpgradeLevel] + "" + template.substring(marker + 2);
			} else {
				l = stringFromId(771);
			}
			Sprite.setText(2012, l);
		}
		if (Controller.fourthUpgradeLevel <= 5) {
			items[7 + columns * 3].setLabelId(2013);
			String template;
			int marker = (template = stringFromId(513)).indexOf("%1");
			String l;
			if (Controller.fourthUpgradeLevel < 5) {
				l = template.substring(0, marker) + ammoGrid[17][Controller.fourthUpgradeLevel] + "" + template.substring(marker + 2);
			} else {
				l = stringFromId(771);
			}
			Sprite.setText(2013, l);
		}
	}

	/**
	 * Pays the given cost, taking what the coins do not cover from the points.
	 * Returns false and offers a way to get more when both together are not enough.
	 */
	private static boolean spendCoins(int cost) {
		// The check uses the combined total of coins and points. For example, 30 coins and 100
		// points can pay a cost of 120.
		if (coins2 + bestProgress < cost) {
			sendKeyIfReady(37, 1);
			if (!isIapEnabled()) {
				queueCommandB(373, 887);
			} else {
				cashMode = true;
				setState(24);
			}
			return false;
		}
		sendKey(13, 1);
		if (coins2 >= cost) {
			coins2 -= cost;
		} else {
			// When coins fall short, only the remainder comes from the points. For example, a cost
			// of 120 with 30 coins deducts 90 points and sets coins to 0.
			addPoints(-(cost - coins2), false);
			coins2 = 0;
		}
		return true;
	}

	/**
	 * Shows or hides the panel with the balance and the given price, updating its labels when shown.
	 */
	private static void setCoinLabels(boolean show, String text) {
		if (show) {
			// Text ids 2016 and 2017 are bound before setText so the new strings reach the panel's
			// label sprites.
			Sprite.loadedSprites[36 + 3].setTextId(2016);
			Sprite.setText(2016, GameBase.formatNumber(Controller.getBalance(), 0));
			Sprite.loadedSprites[36 + 1].setTextId(2017);
			Sprite.setText(2017, "" + text);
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
	private static void setStatusLabels(boolean show, String text) {
		if (show) {
			Sprite.loadedSprites[31 + 3].setTextId(2015);
			Sprite.setText(2015, "" + GameBase.formatNumber(coins2 + bestProgress, 0));
			Sprite.loadedSprites[31 + 1].setTextId(2018);
			Sprite.setText(2018, "" + text);
		}
		setEntityRange(show, 31, 35);
		if (!show) {
			removeItem(31, true);
		}
	}

	/**
	 * Shows or hides panel 17-18; hiding it sets {@code hasKey} unless panel 15-16 is shown.
	 */
	private static void setPanelA(boolean show) {
		setEntityRange(show, 17, 18);
		if (!show) {
			removeItem(17, true);
		}
		// hasKey ends up true only when this panel is hidden while panel 15-16 is also hidden, so
		// it depends on setPanelB being called first.
		if (show) {
			hasKey = false;
		} else if (!hasBadge) {
			hasKey = true;
		} else {
			hasKey = false;
		}
	}

	/**
	 * Shows or hides panel 15-16 and remembers whether it is shown.
	 */
	private static void setPanelB(boolean show) {
		setEntityRange(show, 15, 16);
		// The flag is kept for setPanelA, which checks it to decide hasKey.
		hasBadge = show;
		if (show) {
			hasKey = false;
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
			Sprite.loadedSprites[22 + 1].setTextId(2019);
			Sprite.setText(2019, "" + Controller.getOfferValue());
		}
		setEntityRange(show, 19, 24);
		if (!show) {
			removeItem(19, true);
		}
	}

	/**
	 * Shows or hides sprites 25-30, reusing text 2019. hasAmulet is set only when the row is
	 * hidden while hasKey is false, so setPanelA must already have run.
	 */
	private static void setAltRow(boolean show) {
		if (show) {
			Sprite.loadedSprites[28 + 1].setTextId(2019);
			Sprite.setText(2019, "" + Controller.getOfferValue());
		}
		setEntityRange(show, 25, 30);
		if (!show && !hasKey) {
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
		Sprite.loadedSprites[51 + 8].setVisible(show);
	}

	/**
	 * Hides all optional panels and labels.
	 */
	private static void resetPanels() {
		// Panel B goes first so that the hasKey result from setPanelA sees hasBadge as false.
		setPanelB(false);
		setPanelA(false);
		setCoinLabels(false, "" + 0);
		setStatusLabels(false, "" + 0);
		setBonusRow(false);
		setAltRow(false);
		setFlag(false);
	}

	/**
	 * Shows the panels that match the suit's unlock and ownership state.
	 */
	private static void updateSuitView(int suitId) {
		setItems(0, costs, 9);
		if (!busy) {
			removeItem(1, true);
		}
		if (!busy) {
			removeItem(48 + 13, true);
		}
		if (!isIapEnabled()) {
			// Each branch sets all seven panels, so no panel keeps its state from the previous
			// suit.
			if (!hasFlag1(suitId)) {
				setPanelB(false);
				setPanelA(false);
				setCoinLabels(false, "" + 0);
				setStatusLabels(false, "" + 0);
				setBonusRow(false);
				setAltRow(false);
				setFlag(true);
			} else if (!hasFlag2(suitId)) {
				setPanelB(false);
				setPanelA(false);
				setCoinLabels(false, "" + 0);
				setStatusLabels(true, GameBase.formatNumber(comboTable[suitId][1], 0));
				setBonusRow(false);
				setAltRow(false);
				setFlag(false);
			} else {
				// Whenever bgmFlag is set, every suit except 3 shows panel B instead of A, so
				// setLane only runs on the other path.
				if (bgmFlag && suitId != 3) {
					setPanelA(false);
					setPanelB(true);
					setBonusRow(false);
					setAltRow(true);
				} else {
					setLane(suitId);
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
				setCoinLabels(false, "" + 0);
				setStatusLabels(false, "" + 0);
				setFlag(false);
			}
		} else if (!hasFlag1(suitId)) {
			setPanelB(false);
			setPanelA(false);
			setCoinLabels(true, GameBase.formatNumber(comboTable[suitId][0], 0));
			setStatusLabels(false, "" + 0);
			setBonusRow(false);
			setAltRow(false);
			setFlag(true);
		} else if (!hasFlag2(suitId)) {
			setPanelB(false);
			setPanelA(false);
			// Suits 1 and 2 never offer a coin price here and show only the points price from
			// column 1.
			if (suitId != 1 && suitId != 2) {
				setCoinLabels(true, GameBase.formatNumber(comboTable[suitId][2], 0));
				GameBase.debugLog("---------- FormatNumber(FAKE_DECODE(s_CustomPrice[suitID][IMM.COLUMN_BUY_COINS])): " + suitId);
				setStatusLabels(false, GameBase.formatNumber(comboTable[suitId][1], 0));
			} else {
				setCoinLabels(false, "" + 0);
				setStatusLabels(true, GameBase.formatNumber(comboTable[suitId][1], 0));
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
				setLane(suitId);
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
			setCoinLabels(false, "" + 0);
			setStatusLabels(false, "" + 0);
			setFlag(false);
		}
		// The default redraw is skipped while any of the four entry or action flags is set.
		if (!codeEntry && !flagD && !active && !actionSent) {
			drawAllDefault();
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
					// last entry is never chosen, and on level 9 it wraps to index 0.
					++index;
					sprite = items[index];
					if (index < buttonCount - 1 && sprite.isVisible() && sprite.params[6] == 1
							&& !sprite.isLocked()) {
						(sprite = items[choiceIndex]).setSelected(false);
						sprite.state[0] = 0;
						choiceIndex = index;
						(sprite = items[index]).setSelected(true);
						sprite.state[0] = 1;
						sendKey(34 + 5, 1);
						// The selection is below the visible bottom, so a downward scroll is
						// requested.
						if (sprite.y > bounds[3]) {
							pendingAction2 = 1;
						}
					} else if (index >= buttonCount - 1 && level == 9) {
						index = 0;
					}
				} while (index < buttonCount - 1 && (!sprite.isVisible() || sprite.params[6] == 0 || sprite.isLocked()));
			} else {
				pendingAction2 = 1;
			}
		} else if (isJustPressed(1028)) {
			if (!isScene36()) {
				do {
					// The search steps up in the same way. Index 0 is never chosen, and on level 9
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
						sendKey(34 + 5, 1);
						if (sprite.y + scrollOffset2 - 20 < bounds[1]) {
							pendingAction2 = 2;
						}
					} else if (index <= 0 && level == 9) {
						index = buttonCount - 1;
					}
				} while (index > 0 && (!sprite.isVisible() || sprite.params[6] == 0 || sprite.isLocked()));
			} else {
				pendingAction2 = 2;
			}
		} else if (level != 39 && level != 23 && (isJustPressed(16416) || isJustPressed(32768))
				|| (level == 39 || level == 23) && isJustPressed(16416)) {
			(sprite = items[choiceIndex]).state[0] = 3;
			sprite.state[6] = choiceIndex;
			clearKeys();
		} else if (!isScene36()) {
			items[choiceIndex].state[0] = 1;
		}
		if (pendingAction2 == 1) {
			Entity selected = items[choiceIndex];
			// Scrolling down stops at the lowest offset, where the list end meets area[3]; this
			// sets the value directly instead of stepping past it.
			if (scrollOffset2 - scrollStep < gridY - gridOffset + area[3]) {
				scrollOffset2 = gridY - gridOffset + area[3];
			} else if (isScene36()) {
				if (isKeyPressed(2304)) {
					scrollOffset2 -= scrollStep;
				}
			} else if (selected.y + scrollOffset2 > bounds[3]) {
				scrollOffset2 -= scrollStep;
			}
		} else if (pendingAction2 == 2) {
			Entity selected = items[choiceIndex];
			// Scrolling up stops at 0, the unscrolled top.
			if (scrollOffset2 + scrollStep > 0) {
				scrollOffset2 = 0;
			} else if (isScene36()) {
				if (isKeyPressed(1028)) {
					scrollOffset2 += scrollStep;
				}
			} else if (selected.y + scrollOffset2 - 20 < bounds[1]) {
				scrollOffset2 += scrollStep;
			}
		}
		// The final clamp keeps the offset between gridY - gridOffset + area[3] and 0, whatever
		// happened above.
		if (scrollOffset2 < gridY - gridOffset + area[3]) {
			scrollOffset2 = gridY - gridOffset + area[3];
		}
		if (scrollOffset2 > 0) {
			scrollOffset2 = 0;
		}
	}

}
