public final class GameScreen extends GameBase {
	public static int level;
	private static int[] defaultTable0;
	private static int[] cellFlags;
	private static int[] bonusTable2;
	private static int[] animFrames;
	private static int[] endFrames;
	private static int[] cellCosts;
	private static int[] idsK;
	private static int[] hitBoxes;
	private static int[] damageTable;
	private static int[] clipData;
	static Entity canvas;
	static boolean active2;
	public static int cameraZoom;
	private static int coins2;
	private static int bestProgress;
	static int attempts;
	static boolean active;
	static boolean confirmed;
	static boolean[] computeCollision;
	static int beCount;
	static int bonusPhase;
	static int bgCount;
	private static int codeE;
	private static int codeF;
	static Sprite activeSprite;
	private static int codeShift;
	private static int codeMask;

	// Saves the controller state and progress values, or restores them.
	private static void switchState(boolean save) {
		if(save) {
			Controller.active = Controller.isEnabled();
			// The save slots codeShift and codeMask hold the progress and coin values until a
			// later restore copies them back.
			codeShift = bestProgress;
			codeMask = coins2;
		} else {
			Controller.setEnabled(Controller.active);
			bestProgress = codeShift;
			coins2 = codeMask;
		}

		// Runs on both save and restore, so the collision flags are always cleared to false
		// whichever way the state moves.
		clearFlags(computeCollision, false);
	}

	private static void begin() {
		if(isIapEnabled()) {
			active = true;
			setHighlighted(true);
			pushItems(46);
		} else {
			queueCommandB(520, 993);
		}

	}

	private static boolean findMatch(int targetId) {
		// Both bounds are inclusive, so the scan covers Sprite.all from codeE through codeF.
		for(int index = codeE; index <= codeF; ++index) {
			Sprite sprite;
			// A sprite matches only when it is alive and ready, its fields[20] is not -1, its
			// fields[11] is not 69, its type is not 4, and its id maps to targetId.
			if((sprite = Sprite.all[index]).isAlive() && sprite.fields[20] != -1 && sprite.fields[11] != 69 && sprite.getType() != 4 && targetId == Sprite.idOf(sprite.id) && sprite.isReady()) {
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
	 * Table 1 picks by bonusPhase, table 2 by bgCount and any other id by beCount; a counter of 2
	 * or more falls to the third table.
	 */
	private static int[] selectTable(int tableId) {
		int[] table;
		switch(tableId) {
			case 1:
				if(bonusPhase == 0) {
					table = animFrames;
				} else if(bonusPhase == 1) {
					table = endFrames;
				} else {
					table = cellCosts;
				}
				break;
			case 2:
				if(bgCount == 0) {
					table = idsK;
				} else if(bgCount == 1) {
					table = hitBoxes;
				} else {
					table = damageTable;
				}
				break;
			default:
				if(beCount == 0) {
					table = defaultTable0;
				} else if(beCount == 1) {
					table = cellFlags;
				} else {
					table = bonusTable2;
				}
		}

		return table;
	}

}
