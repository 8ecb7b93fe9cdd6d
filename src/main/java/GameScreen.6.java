public final class GameScreen extends GameBase {

	public static int level;
	private static boolean loadingDone;
	public static int[][] tileMap;
	private static int[] currentMenu;
	private static int loadStep;
	private static int loadTotal;
	static Renderer renderer = null;
	private static int[] gridCells;
	public static byte[][][] levelData;
	public static int[] stageScores;
	static ArrayPool[] sprites2;
	private static int difficulty;
	private static byte[] bonusTable3;
	private static boolean[] boughtFlags;
	private static boolean[] flagsB;
	private static int checkpointCount;
	private static int attemptsUsed;
	private static long headerTimestampA;
	private static int headerCounter;
	private static byte[] byteBuffer;
	private static byte[][] blockCache;
	private static byte[][] blockCacheAlt;
	private static int[] blockOffsets;
	private static int[] blockSizes;
	private static short[] blockFlags;
	static int countU;
	public static int frameCount;
	private static boolean firstRun;
	private static int optionA;
	private static int musicVolume;
	private static boolean menuOpen;
	private static boolean pendingExit;
	public static int screenWidth;
	public static int screenHeight;
	private static int menuStep;
	private static boolean playerWon;
	private static boolean playerDead;
	private static boolean autoSave;
	private static int bestTime;
	private static int bestTimeSlot;
	private static int pendingAction;
	private static int coins2;
	private static int bestProgress;
	public static ArrayPool[] sprites;
	public static boolean dirty;
	private static int[][] buttonStates;
	private static Sprite[][] mapObjects;
	private static byte[] groupIndex;
	private static boolean backPending;
	static int scrollOffset;
	static int activeParty;
	private static boolean[][] collected;
	private static boolean[][] hitGridPrev;
	static boolean adFlag;
	static boolean effectsOn;
	static boolean paused;
	private static boolean actionSent;
	private static int clockA;
	private static int clockB;
	private static short[] counterTable;
	static boolean soundOn;
	static boolean vibrationOn;
	static int selectedIndex;
	public static int[] menuItems;
	static boolean menuVisible;
	static int[][] menuLayout;
	static int selectedRow;
	static int selectedTab;
	static int selectedColumn;
	static byte[][] cooldowns;
	static int[][] ammoGrid;
	public static boolean confirmed2;
	private static boolean bonusActive;
	private static boolean warpActive;
	private static int hintIndex;
	private static int[] itemSlots;
	private static byte[] achievementFlags;
	private static long codeSeed;
	static int activeSlot;
	private static int codeCount;
	static int bonusCount;
	static int beCount;
	static int bonusPhase;
	static int bgCount;
	static int[] codeArray;
	static int biCount;
	static int codeMax;
	static int codeMin;
	static int codeLimit;
	static short[] battleOrder;
	static short[] cellOffsets;

	/**
	 * Maps a layout flag to the unlock bit it grants; any other flag has no effect.
	 */
	public static void applyLayoutFlag(int flag) {
		switch (flag) {
			case 600:
				markUnlocked(16);
				return;
			case 601:
				markUnlocked(64);
				return;
			case 602:
				markUnlocked(128);
				return;
			case 638:
				markUnlocked(32);
				return;
			case 772:
				markUnlocked(256);
				return;
			case 773:
				markUnlocked(512);
				return;
			case 780:
				markUnlocked(1024);
				break;
			default:
				break;
		}
	}

	/**
	 * Draws wrapped text that holds one "%I" marker followed by two digits giving the icon id.
	 * Only ids 0 and 1 pick an icon here.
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
			f2 = sprites2[2];
			iconW = 75;
			break;
		case 1:
			f2 = sprites2[2];
			iconW = 76;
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

		final int iconHeight = f2.getFrameHeight(iconW);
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
				f2 = sprites2[2];
				iconW = 75;
				break;
			case 1:
				n = 60;
				f2 = sprites2[2];
				iconW = 76;
				break;
			case 2:
				n = 100;
				f2 = sprites2[2];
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
	 * Formats the total of coins2, bestProgress and the bonus value when bonusActive is set.
	 * Without IAP, the unlock cost is added once confirmed2 is set.
	 */
	public static String getStatusText() {
		if (!isIapEnabled()) {
			final int unlockCost = (confirmed2 ? Sprite.costs[2] : 0);
			final int bonus = (bonusActive ? ammoGrid[8][0] : 0);
			final int total = coins2 + bestProgress + bonus + unlockCost;
			return GameBase.formatNumber(total, 0);
		}
		final int bonus = (bonusActive ? ammoGrid[8][0] : 0);
		final int total = coins2 + bestProgress + bonus;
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
		GameBase.writeInt(byteBuffer, 0, 0x03000100);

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
		if (autoSave) {
			flags |= 0x20;
		}
		if (hasFlags(128)) {
			flags |= 0x40;
		}
		// The flag bits here must match the bits decoded in loadHeader.
		GameBase.writeInt(byteBuffer, 4, (int)flags);

		GameBase.writeShort(byteBuffer, 18, (short)difficulty);
		GameBase.writeByte(byteBuffer, 8, (byte)Controller.stage);

		GameBase.writeByte(byteBuffer, 9, (byte)Controller.getVolume());
		GameBase.writeByte(byteBuffer, 10, (byte)Controller.getVibration());

		GameBase.writeByte(byteBuffer, 95, (byte)Controller.controlScheme);
		GameBase.writeByte(byteBuffer, 96, (byte)Controller.screenMode);

		GameBase.writeInt(byteBuffer, 24, (int)coins2);

		GameBase.writeByte(byteBuffer, 161, (byte)TextureCache.skinIndex);
		GameBase.writeByte(byteBuffer, 162, (byte)TextureCache.paletteIndex);
		GameBase.writeByte(byteBuffer, 163, (byte)TextureCache.backgroundIndex);
		GameBase.writeByte(byteBuffer, 831, (byte)TextureCache.themeIndex);

		GameBase.writeByte(byteBuffer, 832, (byte)optionA);
		GameBase.writeByte(byteBuffer, 833, (byte)musicVolume);

		// Two shorts are packed into each int
		for (int k = 0; k < 168; k +=2) {
			final int num = battleOrder[k];
			final int num2 = battleOrder[k + 1];
			int num3 = num | num2 << 16;
			GameBase.writeInt(byteBuffer, 182 + (k << 1), num3);
		}

		// 150 shorts become 75 ints at bytes 518..817, so byte 818 is free for activeParty.
		for (int k = 0; k < 150; k +=2) {
			final int num = cellOffsets[k];
			final int num2 = cellOffsets[k + 1];
			int num3 = num | num2 << 16;
			GameBase.writeInt(byteBuffer, 518 + (k << 1), num3);
		}

		GameBase.writeByte(byteBuffer, 818, (byte)activeParty);

		GameBase.writeByte(byteBuffer, 819, (byte)beCount);
		GameBase.writeByte(byteBuffer, 820, (byte)bonusPhase);
		GameBase.writeByte(byteBuffer, 821, (byte)bgCount);

		GameBase.writeShort(byteBuffer, 823, (short)codeMax);
		GameBase.writeShort(byteBuffer, 825, (short)codeMin);
		GameBase.writeShort(byteBuffer, 827, (short)codeLimit);
		GameBase.writeByte(byteBuffer, 86, (byte)(adFlag ? 1 : 0));
		GameBase.writeByte(byteBuffer, 87, (byte)(effectsOn ? 1 : 0));
		GameBase.writeByte(byteBuffer, 829, (byte)activeSlot);
		GameBase.writeByte(byteBuffer, 830, (byte)codeCount);

		GameBase.writeInt(byteBuffer, 52, Controller.getScore());

		GameBase.writeInt(byteBuffer, 56, bestProgress);

		GameBase.writeByte(byteBuffer, 60, (byte)Controller.getLives());
		// These longs take bytes 61..68 and 69..76.
		GameBase.writeLong(byteBuffer, 61, headerTimestampA);
		GameBase.writeLong(byteBuffer, 69, codeSeed);

		// Item slots start at byte 88; keep their length under 7 so they stay below the byte
		// written at 95.
		for (int k = 0; k < itemSlots.length; k++) {
			GameBase.writeByte(byteBuffer, k + 88, (byte)itemSlots[k]);
		}

		GameBase.writeShort(byteBuffer, 97, (short)Controller.gamesPlayed);
		GameBase.writeShort(byteBuffer, 99, (short)Controller.gamesWon);
		GameBase.writeShort(byteBuffer, 101, (short)Controller.gamesLost);
		GameBase.writeShort(byteBuffer, 105, (short)Controller.bestStreak);
		GameBase.writeShort(byteBuffer, 103, (short)Controller.currentStreak);

		// Achievement flags start at 107 and stage stars at 112. These lengths must stay small
		// enough to fit the gaps before 112 and 157.
		for (int k = 0; k < achievementFlags.length; k++) {
			GameBase.writeByte(byteBuffer, k + 107, achievementFlags[k]);
		}

		for (int k = 0; k < Overlay.stageStars.length; k++) {
			GameBase.writeByte(byteBuffer, k + 112, (byte)Overlay.stageStars[k]);
		}

		GameBase.writeInt(byteBuffer, 157, (int)bestTime);
		GameBase.writeByte(byteBuffer, 834, (byte)bestTimeSlot);

		GameBase.writeByte(byteBuffer, 836, (byte)codeArray[0]);
		GameBase.writeByte(byteBuffer, 837, (byte)codeArray[1]);
		GameBase.writeByte(byteBuffer, 838, (byte)codeArray[2]);

		for (int k = 0; k < 6; k++) {
			GameBase.writeByte(byteBuffer, k + 164, (byte)(boughtFlags[k] ? 1 : 0));
		}
		for (int k = 0; k < 6; k++) {
			GameBase.writeByte(byteBuffer, k + 170, (byte)(flagsB[k] ? 1 : 0));
		}

		GameBase.writeByte(byteBuffer, 176, (byte)attemptsUsed);

		GameBase.writeShort(byteBuffer, 177, (short)checkpointCount);

		GameBase.writeByte(byteBuffer, 181, (byte)0);
		GameBase.writeShort(byteBuffer, 179, (short)headerCounter);

		for (int k = 0; k < bonusTable3.length; k++) {
			GameBase.writeByte(byteBuffer, k + 920, bonusTable3[k]);
		}

		byte header[] = byteBuffer;
		final String headerName = "RMSHeader";

		try {		
			// Any failure to save is ignored; the in-memory state stays as it is.
			GameBase.saveRecord(headerName, header);
		} catch (Exception e) {
		}
	}

	/**
	 * Mode 0 restores all state from the "RMSHeader" record. A missing record, or one whose size
	 * is not 933 bytes, starts a fresh profile instead.
	 */
	private static void loadHeader(int mode) {
		byteBuffer = GameBase.loadRecord("RMSHeader");

		if (mode == 0) {
			if ((byteBuffer == null) || (byteBuffer.length != 933)) {
				// The buffer must exist before resetState3, which clears it byte by byte and then
				// saves it through saveHeader.
				byteBuffer = new byte[933];
				firstRun = true;

				menuOpen = false;
				pendingExit = true;
				resetState3();
				return;
			}

			// Bytes 873..888 are read here but never written by saveHeader.
			char[] barray = new char[16];
			for(int k = 0; k<16; k++){			   
				barray[k]=(char)(GameBase.readByte(byteBuffer, k + 873) + '0');
			}

			final int flags = GameBase.readInt(byteBuffer, 4);
			pendingExit = (flags & 0x02) != 0;
			menuOpen = (flags & 0x04) != 0;
			playerWon = (flags & 0x08) != 0;
			playerDead = (flags & 0x10) != 0;
			autoSave = (flags & 0x20) != 0;
			if ((flags & 0x40) != 0) {
				addFlags(128);
			}

			difficulty = GameBase.readShort(byteBuffer, 18);
			Controller.stage = GameBase.readByte(byteBuffer, 8);

			Controller.setVolume(GameBase.readByte(byteBuffer, 9));
			Controller.setVibration(GameBase.readByte(byteBuffer, 10));

			Controller.controlScheme = GameBase.readByte(byteBuffer, 95);
			Controller.screenMode = GameBase.readByte(byteBuffer, 96);
			coins2 = GameBase.readInt(byteBuffer, 24);

			for (int k = 0; k < 168; k +=2) {
				final int num = GameBase.readInt(	byteBuffer, 182 + (k << 1)   );
				final int num3 = num & 0xFFFF;
				// The low 16 bits go to the even entry and the high 16 bits to the odd entry, the
				// reverse of the packing in saveHeader.
				final int num4 = num >> 16 & 0xFFFFF;
				battleOrder[k] = (short)num3;
				battleOrder[k + 1] = (short)num4;
			}
			for (int k = 0; k < 150; k +=2) {
				final int num = GameBase.readInt(	byteBuffer, 518 + (k << 1)   );
				final int num3 = num & 0xFFFF;
				final int num4 = num >> 16 & 0xFFFFF;
				cellOffsets[k] = (short)num3;
				cellOffsets[k + 1] = (short)num4;
			}
			activeParty = GameBase.readByte(byteBuffer, 818);

			beCount = GameBase.readByte(byteBuffer, 819);
			bonusPhase = GameBase.readByte(byteBuffer, 820);
			bgCount = GameBase.readByte(byteBuffer, 821);

			codeMax = GameBase.readShort(byteBuffer, 823);
			codeMin = GameBase.readShort(byteBuffer, 825);
			codeLimit = GameBase.readShort(byteBuffer, 827);
			activeSlot = GameBase.readByte(byteBuffer, 829);
			adFlag = GameBase.readByte(byteBuffer, 86) != 0;
			effectsOn = GameBase.readByte(byteBuffer, 87) != 0;
			codeCount = GameBase.readByte(byteBuffer, 830);

			for (int k = 0; k < itemSlots.length; k++) {
				itemSlots[k] = GameBase.readByte(byteBuffer, k + 88);
			}

			bestProgress = GameBase.readInt(byteBuffer, 56);

			Controller.setScore(GameBase.readInt(byteBuffer, 52));
			Controller.setLives(GameBase.readByte(byteBuffer, 60));
			headerTimestampA = GameBase.readLong(byteBuffer, 61);
			codeSeed = GameBase.readLong(byteBuffer, 69);

			Controller.gamesPlayed = GameBase.readShort(byteBuffer, 97);
			Controller.gamesWon = GameBase.readShort(byteBuffer, 99);
			Controller.gamesLost = GameBase.readShort(byteBuffer, 101);
			Controller.bestStreak = GameBase.readShort(byteBuffer, 105);
			Controller.currentStreak = GameBase.readShort(byteBuffer, 103);

			for (int k = 0; k < achievementFlags.length; k++) {
				achievementFlags[k] = GameBase.readByte(byteBuffer, k + 107);
			}

			for (int k = 0; k < Overlay.stageStars.length; k++) {
				Overlay.stageStars[k] = GameBase.readByte(byteBuffer, k + 112);	
			}

			// The stored best time is merged with the one already in memory rather than replacing
			// it.
			bestTime = GameBase.keepBest(bestTime, GameBase.readInt(byteBuffer, 157));
			bestTimeSlot = GameBase.readByte(byteBuffer, 834);

			TextureCache.skinIndex = GameBase.readByte(byteBuffer, 161);
			TextureCache.paletteIndex = GameBase.readByte(byteBuffer, 162);
			TextureCache.backgroundIndex = GameBase.readByte(byteBuffer, 163);
			TextureCache.themeIndex = GameBase.readByte(byteBuffer, 831);

			optionA = GameBase.readByte(byteBuffer, 832);
			musicVolume = GameBase.readByte(byteBuffer, 833);

			codeArray[0] = GameBase.readByte(byteBuffer, 836);
			codeArray[1] = GameBase.readByte(byteBuffer, 837);
			codeArray[2] = GameBase.readByte(byteBuffer, 838);

			for (int k = 0; k < 6; k++) {
				boughtFlags[k] = GameBase.readByte(byteBuffer, k + 164) == 1;
			}
			for (int k = 0; k < 6; k++) {
				flagsB[k] = GameBase.readByte(byteBuffer, k + 170) == 1;
			}

			attemptsUsed = GameBase.readByte(byteBuffer, 176);

			checkpointCount = GameBase.readShort(byteBuffer, 177);

			headerCounter = GameBase.readShort(byteBuffer, 179);

			backPending = GameBase.isBackPending();

		} else if (!(mode != 1 || (byteBuffer != null && byteBuffer.length == 933))) {

		}

	}

	/**
	 * Resets progress to a new-game state, then writes the header so the record is 933 bytes
	 * again.
	 */
	private static void resetState3() {
		menuStep = 0;

		playerWon = false;
		playerDead = true;
		hintIndex = 0;

		autoSave = true;

		// A second-flag entry survives only where the matching bought flag is set.
		for (int k = 0; k < boughtFlags.length; k++) {
			if (!boughtFlags[k]) {
				flagsB[k] = false;
			}
		}

		headerCounter = 0;

		for (int k = 0; k < cooldowns.length; k++) {
			for (int j = 0; j < cooldowns[k].length; j++) {
				cooldowns[k][j] = 0;
			}
		}

		saveGrid();

		for (int k = 0; k < counterTable.length; k++) {
			counterTable[k] = 0;
		}

		activeParty = 0;

		scrollOffset = 0;

		Controller.resetStats();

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

		for (int k = 0; k < byteBuffer.length; k++) {
			byteBuffer[k] = (byte)0;
		}

		// Byte 34 is the only header byte left non-zero after the wipe.
		byteBuffer[34] = (byte)1;

		attemptsUsed = 0;

		checkpointCount = 0;

		// Coins, purchases, statistics and achievements are reset only when IAP is disabled.
		if (!isIapEnabled()) {

			for (int k = 0; k < achievementFlags.length; k++) {
				achievementFlags[k] = 0;
			}
			achievementFlags[0] = 15;			
			achievementFlags[3] = 9;		
			coins2 = 0;
			if (flagsB[2] && !boughtFlags[3]) {
				flagsB[2] = false;
				boughtFlags[2] = false;
				flagsB[3] = false;
				warpActive = false;
				onFailedWarp(false);
			}

			for (int k = 0; k < 6; k++) {
				flagsB[k] = false;
				boughtFlags[k] = false;
			}

			Controller.gamesPlayed = 0;
			Controller.gamesWon = 0;
			Controller.bestStreak = 0;
			Controller.gamesLost = 0;
			Controller.currentStreak = 0;
			Controller.stage = 0;
			Controller.stageProgress = 0;
			codeCount = 0;
		}
		battleOrder[0] = 0;
		activeParty = 0;
		beCount = 0;
		bonusPhase = 0;
		bgCount = 0;
		bonusCount = 0;
		biCount = 95;
		codeMax = 0;
		codeMin = 0;
		codeLimit = 0;
		biCount = 0;
		activeSlot = 0;

		// This clears every entry, including battleOrder[0] set above.
		for (int k = 0; k < battleOrder.length; k++) {
			battleOrder[k] = 0;
		}

		if (flagsB[2] && !boughtFlags[3]) {
			flagsB[2] = false;
			boughtFlags[2] = false;
			flagsB[3] = false;
			warpActive = false;
			onFailedWarp(false);
		}

		saveHeader();
	}

	/**
	 * Loads module id on demand if the current screen needs it. Returns true while id + 1 is below
	 * 32, so a caller can step through ids 0..31 one per call.
	 */
	private static boolean ensureModule(int id) {
		if (sprites2[id] == null) {
			boolean shouldLoad;

			// Module 31 is always loaded on the tileMap[1] menu at tab 4, row 0, column 0.
			if (currentMenu != tileMap[1] || id != 31 || selectedTab != 4 || selectedRow != 0 || selectedColumn != 0) {
				if (currentMenu == tileMap[0] && hasSaveSlot() || currentMenu == tileMap[1]) {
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
					sprites2[id] = buildWidgetFlagged(id, 0xFFFF, 1, true);
				} else {
					sprites2[id] = buildWidgetFlagged(id, 0, 0, false);
				}
			}
		}
		return id + 1 < 32;
	}

	// The bit mask holds the ids of the modules enabled by default
	private static boolean isModuleEnabled(int id) {
		if (currentMenu == tileMap[1] && isMode7() && id == 7) {
			return false;
		} else if (((1 << id) & 0x40021CC2) != 0) {
			return true;
		} else return false;
	}

	/**
	 * Frees every loaded module that is not enabled. Module 29 is always kept, and module 7 is
	 * kept on level 49 in mode 7.
	 */
	private static void releaseModules() {
		for (int n = 0; n < 32; n++) {
			if (sprites2[n] != null && !isModuleEnabled(n) && n != 29) {
				if (isMode7() && n == 7 && level == 49) {
				} 
				else
				{
					sprites2[n].release();
					sprites2[n] = null;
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

		sprites2 = new ArrayPool[37];

		blockOffsets = new int[74];
		blockSizes = new int[74];
		blockFlags = new short[200];
		buttonStates = new int[120][8];

		mapObjects = new Sprite[5][];
		groupIndex = new byte[5];
		// The tables must be created before GameBase.initResources runs.
		initTables();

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
		blockCache[id] = GameBase.loadBlock(id);
		return id + 1 < 74;
	}

	/**
	 * The block for screenId must already be in blockCache, because it is read without loading.
	 */
	private static void openMainScreen(int screenId) {
		Sprite.prepareMainScreen();

		setSlotState(screenId, 2);
		loadOpcodeBlocks(blockCache[screenId], 1);
		drawAll(screenId);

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
			closeActionScreen();
		}
		if (!actionSent) {
			actionSent = true;
		}
		clockB = screenId;
		clockA = extra;

		Sprite.prepareDialogScreen();
		loadOpcodeBlocks(blockCache[screenId], 5);
		dirty = true;

		int back = backTarget;
		int extId = extra;
		int scr = screenId;
		clockB = screenId;

		// Unlock prompts get their price filled into the text
		if (extId == 735) {
			String t;
			// Without IAP, string 910 is used as the template instead of 735.
			if (!isIapEnabled()) {
				final int cost = Sprite.costs[2];
				t = formatWith(stringFromId(910), "" + GameBase.formatNumber(cost, 0));
			} else {
				final int cost = Sprite.costs[2];
				t = formatWith(stringFromId(extId), "" + GameBase.formatNumber(cost, 0));
			}
			Sprite.setText(2049, t);
			extId = 2049;
		} else if (extId == 736) {
			Sprite.setText(	2050, formatWith(	stringFromId(extId),	"" + GameBase.formatNumber(ammoGrid[8][0],	0)));

			extId =	2050;
		}

		if (scr == 65) {
			if (extId == 2050) {
				Sprite.items[5].setVisible(true);
				Sprite.items[6].setVisible(false);
				Sprite.items[7].setVisible(false);
			} else {
				Sprite.items[5].setVisible(false);
				Sprite.items[6].setVisible(true);
				Sprite.items[7].setEnabled(true);
			}
		}

		if (scr == 45) {
			if (extId == 574 || extId == 926 || extId == 39) {
				Sprite.items[5].setVisible(true);
				final Sprite sprite = Sprite.items[2];
				// Shifts item 2 up for these three prompts while item 5 is shown.
				sprite.posY -= 8960;
			}
			else {
				Sprite.items[5].setVisible(false);
			}
		}

		// Which item takes back, extId, selectedSlot or actionId depends on the screen. Screen 66
		// sets them only when back is not -1.
		for (int i = 0; i < Sprite.itemCount; i++) {
			Sprite s;

			if ((s = Sprite.items[i]) != null) {
				if (scr == 45) {
					if (s == Sprite.items[1]) {
						s.params[5] = (short)back;
					}
					else if (s == Sprite.items[2]) {
						s.params[5] = (short)extId;
					}
				}

				else if (scr == 65) {
					if (s == Sprite.items[1]) {
						s.params[5] = (short)back;
					}
					else if (s == Sprite.items[4]) {
						s.params[5] = (short)extId;
					}
				}
				else if (scr != 2) {

					if (scr == 66) {
						if (s == Sprite.items[1] && back != -1) {
							s.params[5] = (short)back;
						}
						else if (s == Sprite.items[4] && back != -1) {
							s.params[5] = (short)extId;
						}
					}
				} else {
					if (s == Sprite.items[3]) {
						s.params[5] = (short)back;
					}
					else if (s == Sprite.items[4]) {
						s.params[5] = (short)extId;
					}
					else if (s == Sprite.items[5]) {
						s.params[5] = (short)selectedSlot;
					}
					else if (s == Sprite.items[6]) {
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
		Sprite[] objects = Sprite.baseLayer;
		if (type == 1) {
			objects = Sprite.menuLayer;
		}
		else if (type == 2) {
			objects = Sprite.popupLayer;
		} else if(type == 3){
			objects = Sprite.topLayer;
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
}
