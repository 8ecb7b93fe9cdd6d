public class GameScreen extends GameBase
{
    public static int level;
    
    private static boolean bonusActive = false; 

    static boolean paused = false;
    

    public static int[][] tileMap;

    static Menu activeMenu = null;

    static byte[] bufferData;
    static byte[] buffer2;
    static int bufferLength;

    private static int currentRound = 1;
    private static int lastInput = -1; 

    private static int activeSlot2 = -1;
    
    private static int bombTimer;
    private static int bombRange;
    private static int cashPending;
    private static int digitBuffer;

    private static int[] collisionMap = new int[150];
    
    private static int[] buttonFlags;
    static int[] buttonSlots;

    public static byte[][][] mapLayers;

    public static int[] scores;

    static ArrayPool[] sprites2;

    static Entity canvas;

    static int animPos;
    static int tickCount;
    static int frameCount;
    private static boolean hintShown;
    
    static int castCount; 
    
    static boolean active2;
    
    static int activeCount3;

    static int updateCount;
    
    static boolean redrawFlag;

    public static boolean gameOver;

    public static int frameDelta;

    public static int cameraY;

    public static int[] enemyStates;

    public static int itemCap;
    
    public static ArrayPool[] sprites;

    static String[] labels;

    static int[] costValues;

    static String keyName;
    
    static int scrollOffset;
    
    static int activeParty;

    static boolean altFlag;
    static String keyLabel;

    static boolean adFlag;
    
    static boolean hasPending;
    
    static boolean canReturn;
    
    public static int[] bonusPoints;

    static boolean effectReady;

    
    private static byte[] bitMaskBytes;

    private static int[] bitMaskInts;
    
    static int groupIndex;

    static int areaIndex;
    
    private static int enabledMask;

    static byte[][] cooldowns;
    
    private static short[] ammoTable;

    public static short[][] animFramesA;
    public static short[][] animFramesB;
    public static short[][] animFramesC; 
	public static short[][] animFramesD;
    public static short[][] animFramesE;

    static int activeSlot;
    
    static int bonusCount;

    static int extraCount; 
    
	
	private static void applyRules(int menuIndex, int slotA, int slotB, int slotC, int slotD, int slotE, int slotF, int slotG, int slotH, int slotI, int slotJ)
	{
		short[][] menuEntries = Menu.instances[menuIndex].entries;
		for(int idx = 0; idx < menuEntries.length; idx++)
		{
			short[] entry;
			short kind = (entry = menuEntries[idx])[0];
			short target;
			if((target = entry[4]) < 0 || !isSpecial(kind)) continue;
			Menu menu = Menu.instances[menuIndex];
			short[] entry1 = entry;
			short target1 = target;
			short kind1 = kind;
			int idx1 = idx;
			Menu menu1 = menu;
			applyCacheOpcodes(menu, idx1, target1, slotA, slotB, slotD, slotF, slotH, slotJ);
			// Only slot 0 with no sprite yet takes a fixed first flag of 1.
			if(buttonSlots[target1] == 0 && sprites[buttonSlots[target1]] == null)
			{
				setSlotFlags(buttonSlots[target1], 1, 0, buttonFlags[(target1 << 1) + 1]);
			} else
			if(buttonSlots[target1] == 12 || buttonSlots[target1] == 11)
			{
				// Bit 0x100 of the mask entry, or a menu of kind 4, raises the round to 2.
				if(menu1.kind == 4 || (bitMaskInts[groupIndex * 29 + bitMaskBytes[areaIndex] + cooldowns[groupIndex][areaIndex]] & 0x100) != 0)
				{
					currentRound = 2;
				}
			} else
			if(buttonSlots[target1] == 25 || buttonSlots[target1] == 26) {
			} else
			if(buttonSlots[target1] == 38)
			{
				if(hasOpcodeFor(menu1, 38))
				{
					ensureOpcodeSlot(38);
				}
			} else
			if(buttonSlots[target1] == 1 || buttonSlots[target1] == 36)
			{
				if(menu1.entryLists == null)
				{
					ensureOpcodeSlot(buttonSlots[target1]);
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
				setSlotFlags(buttonSlots[target1], buttonFlags[target1 << 1], 0, buttonFlags[(target1 << 1) + 1]);
			}
			// Slot 25 always also sets slot 48; a kind 66 entry with entry[7] == 3 sets slot 19 as
			// well.
			if(buttonSlots[target1] == 25)
			{
				setSlotFlags(48, buttonFlags[96], 0, buttonFlags[97]);
				if(kind1 == 66 && entry1[7] == 3)
				{
					setSlotFlags(19, buttonFlags[32], 0, buttonFlags[33]);
				}
			}
		}
	}

	
	private static void applyAutoOpcodes()
	{
		for(int i1 = 0; i1 < buttonSlots.length; i1++)
		{
			int flag;
			switch(buttonSlots[i1])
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
		

		int limit = Sprite.mainCount;
		Sprite[] sprites = Sprite.mainSprites;
		if(group == 3)
		{
			limit = Sprite.group3Count;
			sprites = Sprite.group3Sprites;
		} else
		if(group == 4)
		{
			limit = Sprite.group4Count;
			sprites = Sprite.group4Sprites;
		} else
		if(group == 6)
		{
			limit = Sprite.group6Count;
			sprites = Sprite.group6Sprites;
		} else
		if(group == 7)
		{
			limit = Sprite.group7Count;
			sprites = Sprite.group7Sprites;
		} else
		if(group == 5)
		{
			limit = Sprite.group5Count;
			sprites = Sprite.group5Sprites;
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
				sprite.attributes[10] = match.posX;
				sprite.attributes[11] = match.posY;
				sprite.attributes[12] = match.params[4];
				sprite.attributes[13] = match.params[5];
			}
		}
	}

	
	static void applyLocation(Menu menu, int index, int layer)
	{
		Menu.visitedFlag = menu.wasVisited();
		hintShown = Menu.isCleared(menu);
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
		if(isLoading())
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
				// group 1 or group 2 cooldowns is still running.
				for(int i6 = 0; i6 < 7; i6++)
				{
					if(cooldowns[1][i6] > 0)
					{
						i3 |= 2;
					}
					if(cooldowns[2][i6] > 0)
					{
						i3 |= 4;
					}
				}
			}
		}
		if(!isLoading())
		{
			// Outside loading the mask is the group bit plus the area bit shifted by 3; group 1,
			// area 2 gives 2 | 32 = 34.
			i3 = 1 << groupIndex | 8 << areaIndex;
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
		// Only these opcode and state pairs can ever match: 1 or 36 with a save slot, 36 or 38 in
		// group 1, and 1 in group 2.
		if(!(hasSaveSlot() && (opcode == 36 || opcode == 1) ? true : groupIndex == 1 && (opcode == 36 || opcode == 38) ? true : groupIndex == 2 && opcode == 1))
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
				// The choice mask here mirrors applyLocation: while loading it comes from menu
				// flags or from cooldowns, otherwise from the group and area bits.
				int i4 = -1;
				int i5 = 0;
				if(isLoading())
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
							if(cooldowns[1][i7] > 0)
							{
								i4 |= 2;
							}
							if(cooldowns[2][i7] > 0)
							{
								i4 |= 4;
							}
						}

					}
				}
				if(!isLoading())
				{
					i4 = 1 << groupIndex | 8 << areaIndex;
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
			if(s1 == 66 && buttonSlots[s2] == opcode)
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
			if(areaIndex == 4)
			{
				flag1 = true;
			} else
			if(!isMode7() && castCount >= 2)
			{
				flag1 = true;
			} else
			if(Controller.active != null && Controller.active.mode == 7)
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
				if(hintShown)
				{
					sprite1.attributes[10] = -1;
					break;
				}
				if(sprite1.attributes[8] >= 0 && (1 << sprite1.attributes[8] & enabledMask) == 0)
				{
					sprite1.attributes[10] = -1;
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
			if(paused)
			{
				markSlots(flags, animFramesE[i1]);
			} else
			{
				markSlots(flags, animFramesA[i1]);
			}
			markSlots(flags, animFramesC[i1]);
			markSlots(flags, animFramesD[i1]);
		}

		markSlots(flags, ammoTable);
		if(paused)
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
		if(Menu.instances[index] == null)
		{
			return;
		}
		short[][] menuEntries = Menu.instances[index].entries;
		for(int i2 = 0; i2 < menuEntries.length; i2++)
		{
			short[] entry;
			short kind = (entry = menuEntries[i2])[0];
			short target;
			if((target = entry[4]) >= 0 && isSpecial(kind) && (buttonSlots[target] == 26 || buttonSlots[target] == 25))
			{
				applyCacheOpcodes(Menu.instances[index], i2, target, activeSlot2, lastInput, bombTimer, bombRange, cashPending, digitBuffer);
			}
		}

	}

	
	/**
	 * With no save slot and not loading, field 10 is reset to the cash or timer default unless it
	 * already holds the last input or slot value.
	 */
	private static void applyCacheOpcodes(Menu menu, int index, int opcode, int slot2, int lastIn, int timer, int range, int cash, int digit)
	{
		if(!hasSaveSlot() && !isLoading())
		{
			if(buttonSlots[opcode] == 26)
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
			if(buttonSlots[opcode] == 25)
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
		if(!hasSaveSlot() && isLoading())
		{
			// While loading, opcode 26 maps 1 to 0 and 3 to 2, and opcode 25 maps 0 to 1 and 3 to
			// 2.
			if(buttonSlots[opcode] == 26)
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
			if(buttonSlots[opcode] == 25)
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
			setSlotFlags(12, currentRound, 0, buttonFlags[19]);
		}
		if(sprites[11] == null)
		{
			setSlotFlags(11, currentRound, 0, buttonFlags[17]);
		}
		if(!hasSaveSlot() && !isLoading())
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
					setSlotFlags(26, i7, 0, buttonFlags[53]);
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
					setSlotFlags(26, i8, 0, buttonFlags[53]);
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
					setSlotFlags(25, i7, 0, buttonFlags[51]);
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
					setSlotFlags(25, i8, 0, buttonFlags[51]);
				}
			}
		} else
		if(!hasSaveSlot() && isLoading())
		{
			if(sprites[26] == null)
			{
				// While loading, slots 26 and 25 take fixed masks 5 and 6.
				setSlotFlags(26, 5, 0, buttonFlags[53]);
			}
			if(sprites[25] == null)
			{
				setSlotFlags(25, 6, 0, buttonFlags[51]);
			}
		}
	}

	
	private static void ensureOpcodeSlot(int slot)
	{
		// Slot 1 is configured only once; slots 36 and 38 re-mark their ranges each call.
		if(sprites[slot] != null && slot == 1)
		{
			return;
		}
		if(sprites[slot] == null && (slot == 36 || slot == 38))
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
			setSlotFlags(1, buttonFlags[6], 0, buttonFlags[7]);
			break;

		case 36:
			for(int i2 = 0; i2 <= 18; i2++)
			{
				markReachable(sprites[36], i2, collisionMap);
			}

			break;

		case 38:
			for(int i2 = 19; i2 <= 29; i2++)
			{
				markReachable(sprites[36], i2, collisionMap);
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


	// Loads a widget and applies the tint and action modes to every frame whose bit is set in mask.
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
		(widget = new ArrayPool()).load(GameBase.loadResource(id), 0);
		// Stops once no set bits remain above bit or the widget runs out of frames; e.g. mask
		// 0b101 touches frames 0 and 2 only.
		for(int bit = 0; mask >> bit != 0 && bit < widget.size(); bit++)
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
						// Copies a frame from the second half of the widget; with 8 frames, bit 1
						// takes its pixels from frame 1 + 4 = 5.
						widget.copyFrame(bit, bit + (widget.size() + 1) / 2);
					} else
					if(tintMode == 4)
					{
						int index = bit;
						ArrayPool arr = widget;
						if(index >= 0 && index <= arr.size())
						{
							int[] argb = (int[])arr.getPixels(index);
							for(int p = 0; p < argb.length; p++)
							{
								if((argb[p] & 0xffffff) == 0)
								{
									// Pixels whose colour is pure black keep their colour but drop
									// to 40% alpha; alpha 255 becomes 255 * 40 / 100 = 102.
									int alpha = (argb[p] >>> 24) * 40 / 100;
									argb[p] = argb[p] & 0xffffff;
									argb[p] = argb[p] | (alpha & 0xff) << 24;
								}
							}

							arr.setPixels(index, argb);
						}
					}
				}
				if(actionMode == 1)
				{
					widget.setAnchor(bit, 0, -1, -1);
				} else
				if(actionMode == 3)
				{
					int rows = widget.rowCount();
					for(int index = 0; index < rows; index++)
					{
						widget.mirrorRow(bit, index);
					}

				} else
				if(actionMode == 2)
				{
					int cols = widget.columnCount();
					for(int index = 0; index < cols; index++)
					{
						widget.mirrorColumn(bit, index);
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

	
	private static boolean hasValidOpcode()
	{
		int next;
		int skip;
		// Walks dirty slots from 0 upward and stops at the first one refreshSlot rejects or when
		// none remain; returns true only if it stopped on a rejected slot.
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
}
