public final class GameScreen extends GameBase {
    public static int level;
    static boolean paused = false;
    public static int[][] levelTables;
    private static int buttonCount;
    static Resource resource = null;
    static int[] buttonSlots;
    private static int[] cellFlags2;
    private static int[] ammo;
    private static int[] bonusCells;
    public static byte[][][] mapLayers;
    public static int[] scores;
    private static byte[] dataBuffer;
    private static int[] rowOffsets;
    private static int[] choiceCodes;
    private static int choiceIndex;
    private static int counterB;
    private static int counterC;
    private static int counterD;
    static int animPos;
    private static int flagBits;
    private static int animFrom;
    private static int animDelta;
    private static int animTime;
    private static int animDuration;
    static boolean hubMenu;
    private static int lastBonus;
    private static int prevBonus;
    private static short[] actionQueue;
    private static int queueHead;
    private static int intervalMs;
    private static long headerTimestampA;
    static int activeCount3;
    private static int headerCounter;
    public static int energy;
    static boolean dirty2;
    static boolean dirty3;
    public static int comboStep;
    public static int itemsCount;
    public static int cursorX;
    public static int zoomTarget;
    public static int cameraZoom;
    private static boolean autoSave;
    public static int[] tileMap;
    static String keyLabel;
    public static ArrayPool[] sprites;
    public static boolean dirty;
    private static int[][] buttonStates;
    static int activeParty;
    static boolean active3;
    static String pinString;
    static int listState;
    static boolean mediaPlaying;
    static boolean smsMatch;
    static boolean active2;
    static boolean screenReady;
    static boolean screenForeground;
    private static boolean actionSent;
    private static int clockA;
    static int introMode;
    static int activeSprite;
    static int animSpeed;
    static int[] itemsInNotice;
    static int flagInt;
    static Sprite focusSprite;
    static int memMax;
    static int counterE;
    static int keyCode;
    static int[][] levelCameras;
    static short[] hotAreas;
    static short[] keyMap;

	private static boolean refreshSlot(int slot) {
		boolean didUpdate = false;
		// Bit 0 marks a pending load: a sprite is built only if none exists, then bits 0 to 2 are
		// cleared so the load runs once.
		if ((ammo[slot] & 1) != 0) {
			if (sprites[slot] == null) {
				// Flag 1024 wins over flag 8 because it is tested last; likewise 512 over 256 over
				// 128 for pScroll.
				int channels = (ammo[slot] &  8) != 0? 1: 0;
					channels = (ammo[slot] &1024) != 0? 2: channels;
				int  mirror = (ammo[slot] &4096) != 0? 1: 0;
				boolean   m = (ammo[slot] &  16) != 0;
				boolean   s = (ammo[slot] &  32) != 0;
				boolean   e = (ammo[slot] &2048) != 0;
				int pScroll = (ammo[slot] & 128) != 0? 2: 0;
					pScroll = (ammo[slot] & 256) != 0? 3: pScroll;
					pScroll = (ammo[slot] & 512) != 0? 4: pScroll;
				if (slot < 54 && mirror != 0) {
					GameBase.log(">>>>>>>>>>>>>>>>>>>>>> cache pool spriteID: "+ slot);
				}
				sprites[slot] = buildWidgetFull(slot, bonusCells[slot], pScroll, 0, channels, m, s, e, mirror);
			}
			ammo[slot] &= ~7;
		} else {
			if ((ammo[slot] & 2) != 0) {
				// A frame mask with all 16 low bits set means every frame goes, so the slot is
				// released and emptied instead of unloading frames one by one.
				if ((bonusCells[slot] & 0xFFFF) == 0xFFFF) {
					// every frame is to be dropped: free the whole slot
					sprites[slot].release();
					sprites[slot] = null;
					ammo[slot] = 0;
				} else {
					// Only frames both loaded and marked in the slot's bits are unloaded; unmarked
					// frames stay.
					int mask = getSlotMask(slot);
					for (int i = 0; i < 16; i++) {
						if ((mask & bonusCells[slot] & (1 << i)) != 0) {
							sprites[slot].unloadFrame(i, -1);
						}
					}
					ammo[slot] &= ~2;
				}
				// The frame bits are consumed whether the slot was freed or trimmed.
				bonusCells[slot] = 0;
				didUpdate = true;
			} else {
				if ((ammo[slot] & 4) != 0) {
					didUpdate = true;
				}
			}
		}
		return didUpdate;
	}

	// queue the slot's stored frame and flag bits for loading
	private static void applySlot(int slot) {
		// cellFlags2 holds two entries per slot: frame bits at 2*slot and flag bits at 2*slot+1.
		setSlotFlags(buttonSlots[slot],
                         cellFlags2[slot << 1], 0,
                         cellFlags2[(slot << 1) + 1]);
	}

    /**
     * set selects the request: 0 asks for a load (bit 0), 1 for an unload (bit 1). For a load,
     * bits names wanted frames and control wanted flag bits above bit 2.
     */
    private static void setSlotFlags(int slot, int bits, int set, int control) {
		if (set == 0) {
			// Wanted frames not yet loaded, and wanted flags not yet held; a load request is
			// skipped only when both are empty and a sprite exists.
			int bmask = ~getSlotMask(slot) & bits;
			int cmask = ~(ammo[slot] & 0xFFFF_FFF8) & control;
			if ((bmask != 0 || cmask != 0) || sprites[slot] == null) {
				// something is missing: load it
			} else {
				// slot needs no update
				return;
			}
		} else {
			if (set == 1) {
				// An unload cancels a load still pending on the same slot.
				if ((ammo[slot] & 1) != 0) {
					// drop a pending load
					ammo[slot] = 0;
				}
				if (sprites[slot] == null) {
					// nothing loaded; nothing to release
					return;
				}
			}
		}
		// The state bits are replaced, not merged, so an earlier request on the slot is
		// overwritten.
		ammo[slot] = (1 << set) | control;
		// Only the low 16 bits of bits survive, one per frame.
		bonusCells[slot] = (short) bits;
	}

	private static int findNextDirty(int slot) {
		// Sprite slots run 0 to 74; -1 means no slot has a pending load or unload.
		while (slot < 75) {
			if ((ammo[slot] & 3) != 0) {
				return slot;
			}
			slot++;
		}
		return -1;
	}

	private static int countLoaded() {
		int loaded = 0;
		for (int i = 0; i< 75; i++) {
			if ((ammo[i] & 1) != 0) {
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
				if (sprites[slot].isFrameLoaded(i)) {
					mask |= 1 << i;
				} else {
					if ((ammo[slot] & 0x20) != 0) {
					}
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
			short  animCount = (short) localData[dataCounter++];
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

	private static boolean allLoaded() {
		int slot;
		boolean notReady;
		// Walks pending slots from 0 and stops at the first not yet ready or when none remain; the
		// result is true only if it stopped on a not-ready slot.
		for (boolean done = (slot = findNextPending(0)) == -1; !done; done = notReady || slot == -1) {
			notReady = !checkSlot(slot);
			slot = findNextPending(slot + 1);
		}
		return slot >= 0;
	}

	private static boolean checkSlot(int slot) {
		boolean ready = false;
		if (dataBuffer[slot] != 0) {
			// Bits 0 or 2 ask for a load; bit 0 is cleared once the load call returns, so a slot
			// is counted by countPending only until then.
			if ((dataBuffer[slot] & 5) != 0) {
				if (KeyQueue.isLoaded(slot)) {
					ready = true;
				} else {
					try {
						KeyQueue.load("/3", slot);
						dataBuffer[slot] &= ~1;
					} catch (Exception ex) {} // disregard
				}
			} else {
				// Bits 1 or 3 ask for an unload; the slot counts as ready whether or not it was
				// loaded.
				if ((dataBuffer[slot] & 0xA) != 0) {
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
			if (dataBuffer[slot] != 0) {
				return slot;
			}
			slot++;
		}
		return -1;
	}

	private static int countPending() {
		int pending = 0;
		for (int i = 0; i < 85; i++) {
			if ((dataBuffer[i] & 1) != 0) {
				pending++;
			}
		}
		return pending;
	}

	// select item from list
	private static void setItems(int index, int[] list, int length) {
		counterC = list.length;
		for (int i = 0; i < counterC; i++) {
			choiceCodes[i] = list[i];
		}
		counterB = 0;
		counterD = 9;
		// A negative index starts at the first choice; an offset past the list end also falls back
		// to 0.
		choiceIndex = index < 0? 0: rowOffsets[index];
		if (choiceIndex > counterC) {
			choiceIndex = 0;
		}
		// With nine visible rows, the list scrolls so the chosen row is the last shown.
		if (choiceIndex > counterD - 1) {
			counterB = choiceIndex - (counterD - 1);
		}
	}

	private static void removeItem(int itemId, boolean bool) {
		// remove single option
		boolean found = false;
		for (int i = 0; i < counterC; i++) {
			if (choiceCodes[i] == itemId) {
				// The top bit marks an option as removed; the match is then overwritten by
				// shifting later codes down one place, so choiceCodes must have room for counterC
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
			counterC--;
			if (choiceIndex > counterC) {
				choiceIndex = 0;
			}
			if (choiceIndex > counterD - 1) {
				counterB = choiceIndex - (counterD - 1);
			}
			if (!active2) {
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
		if (active2 && level != 23) {
			return;
		}
		if (isJustPressed(1028) && level != 26
			|| level == 26 && isJustPressed(4112)) {

			// On level 26 the choices form rows of four; moving back stops at the first column,
			// moving forward at the last.
			if (level == 26 && (choiceIndex+1)%4 == 1) {
				return;
			}

			if (level == 36 && isMode7() && choiceIndex == 3) {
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
				// Level 36 in mode 7 joins index 2 and the last entry when stepping, skipping
				// those between.
				if (level == 36 && isMode7() && next == counterC-1) {
					next = 2;
				} else {
					next--;
				}
				// Only levels 9 and 11 wrap around past the ends; elsewhere the selection stops at
				// the first or last usable choice.
				if (level != 11 && level != 9 || next >= 0) {
					if (next >= 0 && (choiceCodes[next] & 0x8000_0000) != 0x8000_0000) {
						sendKey(39, 1);
						choiceIndex = next;
					}
				} else {
					sendKey(39, 1);
					choiceIndex = next = counterC-1;
				}
			} while (next > 0 && ((choiceCodes[next] & 0x8000_0000) == 0x8000_0000));
			dirty = true;
		}
		if (isJustPressed(2304) && level != 26
			|| level == 26 && isJustPressed(8256)) {

			if (level == 26 && (choiceIndex+1)%4 == 0) {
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
				if (level == 36 && isMode7() && next == 2) {
					next = counterC-1;
				} else {
					next++;
				}
				if (level != 11 && level != 9 || next < counterC) {
					if (next <= counterC-1 && (choiceCodes[next] & 0x8000_0000) != 0x8000_0000) {
						sendKey(39, 1);
						choiceIndex = next;

						if (next > counterB + counterD - 1) {
							counterB++;
						}
					}
				} else {
					sendKey(39, 1);
					next = 0;
					choiceIndex = 0;
				}
			} while (next < counterC-1 && ((choiceCodes[next] & 0x8000_0000) == 0x8000_0000));
			dirty = true;
		}
		// The newly selected option's button is switched on after any move.
		if (!active2 || level == 23) {
			for (int i = 0; i < buttonStates.length; i++) {
				if (buttonStates[i][5] == choiceCodes[choiceIndex]) {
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
		if (duration == 0 || animPos == dest) {
			animPos = dest;
			Controller.view.refresh();
		} else {
			animFrom = animPos;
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
			return GameBase.lookupStringVariant(id, 0);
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
				// A touch inside the 60 by 60 square at y 180 is not counted as a hit.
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
			lastBonus = GameBase.pointerX();
			prevBonus = GameBase.pointerY();
		}
		// A swipe is measured from where the press began to where it ends; it needs at least 80
		// pixels along the chosen axis.
		if (!up && down) {
			int     curBonusX = GameBase.pointerX();
			int     curBonusY = GameBase.pointerY();
			switch (dir) {
				case 0: // right
					if (curBonusX - lastBonus >= 80)  {
						return true;
					} break;
				case 1: // left
					if (lastBonus - curBonusX >= 80)  {
						return true;
					} break;
				case 2: // bottom
					if (curBonusY - prevBonus >= 80) {
						return true;
					} break;
				case 3: // up
					if (prevBonus - curBonusY >= 80)  {
						return true;
					} break;
			}
		}
		// With no pointer active, the start point is cleared to -1.
		if (!up && !down && !hold) {
			lastBonus = -1;
			prevBonus = -1;
		}
		return false;
	}

	public static boolean isFinished() {
		return autoSave;
	}

	private static void queueCommandA(int index, int x, int y, int state) {
		// At most one screen command runs until resetState2 clears actionSent.
		if (actionSent) {
			return;
		}
		openScreenEx(2, index, x, y, state);
		pushMap(2);
		actionSent = true;
	}

	private static void queueCommandB(int index, int x) {
		if (actionSent) {
			return;
		}
		openScreenWith(45, index, x);
		if (clockA == 926 || clockA == 39) {
			Sprite.screens[3].setActive(false);
		}
		pushMap(45);
		actionSent = true;
	}

	public static boolean queueCommandC(int sizeY, int gapSize) {
		if (actionSent) {
			return false;
		}
		openScreenWith(65, sizeY, gapSize);
		pushMap(65);
		actionSent = true;
		return true;
	}

	private static void queueCommandD() {
		if (actionSent) {
			return;
		}
		openScreenWith(66, -1, -1);
		pushMap(65);
		actionSent = true;
	}

	private static void queueCommandE(int colorIdx, int dst, int sizeX) {
		if (actionSent) {
			return;
		}
		openScreenWith(66, dst, sizeX);
		pushMap(65);
		int sheetDst = 0;
		switch (colorIdx) {
			case 1: sheetDst = 27; break;
			case 2: sheetDst = 43; break;
			case 3: sheetDst = 35; break;
			case 4: sheetDst = 39; break;
		}
		actionSent = true;
		Sprite.screens[5].setStyle(sheetDst);
	}

	// execute command queue
	private static void runQueue() {
		if (actionSent || level == 4 || level == 14 && comboStep < 2) {
			return;
		}
		// Each queue entry is six shorts: a kind at the head and up to five arguments; a zero
		// kind, or a head of 0, means nothing is queued.
		if (queueHead == 0 || actionQueue[queueHead] == 0) {
			return;
		}
		switch (actionQueue[queueHead]) {
			case 1:
				queueCommandA(
					actionQueue[queueHead+1],
					actionQueue[queueHead+2],
					actionQueue[queueHead+3],
					actionQueue[queueHead+4]);
				break;
			case 2:
				queueCommandB(
					actionQueue[queueHead+1],
					actionQueue[queueHead+2]);
				break;
			case 3:
				queueCommandC(
					actionQueue[queueHead+1],
					actionQueue[queueHead+2]);
				break;
			case 4:
				queueCommandD();
				break;
			case 5:
				queueCommandE(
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

	private static void resetState2() {
		if (Sprite.screens[1] != null && Sprite.screens[1].params[5] == 0x37F) {
			sendKey(38, 1);
		} else {
			sendKey(37, 1);
		}
		clearKeyBits(1 << 16);
		trimButtons();
		actionSent = false;
	}

	private static void handleKey(int c) {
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
	static boolean containsGame(int[] ids, Sprite target) {
		for (int i = 0; i < ids.length; i++) {
			if (target == Sprite.registry[ids[i]]) {
				return true;
			}
		}
		return false;
	}

	// target is in array
	static boolean containsGameArr(Sprite[] sprites, Sprite target) {
		for (int i = 0; i < sprites.length; i++) {
			if (target == sprites[i]) {
				return true;
			}
		}
		return false;
	}

	static boolean isMode7() {
		if (introMode == 7) {
			return true;
		}
		return false;
	}

	private static boolean isMode4Zero() {
		if (introMode == 4 && activeParty == 0) {
			return true;
		}
		return false;
	}

	private static boolean isMode4One() {
		if (introMode == 4 && activeParty == 1) {
			return true;
		}
		return false;
	}

	private static boolean isMode4Two() {
		if (introMode == 4 && activeParty == 2) {
			return true;
		}
		return false;
	}

	private static boolean isScene36() {
		if (level == 36 && active2) {
			if (isMode7()) {
				return true;
			}
		}
		return false;
	}

	private static boolean isMode4() {
		if (introMode == 4) {
			return true;
		}
		return false;
	}

	static String describeProgress() {
		return Controller.getProgress() + " / " + activeCount3;
	}

	static String formatTime() {
		// Time left is the end stamp plus the interval minus now, in whole seconds, floored at 0.
		int seconds = (int)((headerTimestampA + intervalMs - GameBase.currentTime()) / 1000L);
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

	static boolean timeUp() {
		if (Controller.getProgress() >= activeCount3) {
			return true;
		}
		return false;
	}

	private static boolean canContinue2() {
		if (!isIapEnabled()) {
			return true;
		}
		if (Controller.getProgress() > 0) {
			return true;
		}
		return false;
	}

	private static void adjustTime(int delta) {
		// Lowering the count while it is at its limit restarts the timer from now.
		if (timeUp() && delta < 0) {
			headerTimestampA = GameBase.currentTime();
		}
		// The count is kept within 0 to activeCount3.
		Controller.setProgress(clamp(delta+ Controller.getProgress(), 0, activeCount3));
	}

	static int remainingScore() {
		return (activeCount3 - Controller.getProgress())*10;
	}

	private static void markSeen(int id_index) {
		headerCounter |= id_index;
	}

	public static boolean isUnseen(Sprite sprite) {
		// Only flags 16 to 1024 are checked, and only the lowest one the sprite has decides; a
		// sprite with none of them counts as unseen.
		for (int bmp_id = 1 << 4; bmp_id <= 1024; bmp_id <<= 1) {
			if (sprite.hasFlag(bmp_id)) {
				return (headerCounter & bmp_id) == 0? true:
                        false;
			}
		}
		return true;
	}
}
