import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Holds battle, menu and mini-game state for the canvas. update2() advances one frame of whichever
 * screen the value in state selects.
 */
public final class GameState extends BaseCanvas {

	private byte blinkFrame;

	private byte[][] grid;

	short[][] board;

	private byte[][][] spriteFrames;

	private byte cursor;

	private boolean paused;

	GameCanvas game;

	GameRoot engine;

	byte state;
	byte state2;

	byte selectedIndex2;

	byte battleResult;

	byte selectedIndex3;

	short animFrame;

	byte health;

	int gold;

	private short[][] cellMap;

	Image[] backgrounds;

	byte gameMode;

	private RecordStore saveStore;

	Image[] backgroundFrames;

	Image cursorImage2;

	private byte fightState;

	private byte downPressed;

	byte scrollPhase;

	private byte dirty;

	byte pendingAction;

	private byte[][] pathSteps;

	Image[] doorFrames;

	byte itemSel;

	private int keyHeld;

	private Image background2;

	private byte bombFlag;

	private byte exitFlag2;

	private byte[] activeSlots;

	private byte exitFlag;

	private byte enemyPattern[];

	private byte cooldown;

	private byte[] frameOrder;

	private short bonus;

	private short bonusGold;

	private short cameraZoom;

	private byte animCounter;

	byte cursorX;

	private byte flashTimer;

	private byte[] ammoTable;

	int[][] unitStats;

	private int[][] baseStats;

	byte[][] cellAttrs;

	private byte unitCount;

	private byte currentIndex;

	private byte selectedUnit;

	byte[] slotOrder;

	byte[] actionQueue;

	private byte[][] actionTable;

	private byte[] actionFlags;

	private int[] timers;

	private byte[] holdTimers;

	private int[] attackBonus2;

	private int[] defenseBonus;

	private byte[] attackFlag;

	private byte[] countdownB;

	private byte[] enemyTargets;

	private byte[] activeUnits;

	private byte animFrames[];

	private byte[][][] animationData;

	private short bestLap;

	private int elapsed;

	private byte[] autoPattern;

	private byte autoPlay;

	private Image[] armorImages;

	private short[][] animTable;

	private byte counter;

	private byte frameMap[][];

	private boolean dirtyFlag;

	private boolean allIdle;

	private boolean isFinished;

	private boolean anyKilled2;

	private byte flagsE[];

	private short[][] equipStats;

	private byte bossAttackLevels[];

	private byte[] slotFlags;

	private byte alarm;

	private byte hintShown;

	byte purchaseMode;

	byte epilogueStep;

	byte chapterIndex;

	byte menuCounts[][];

	byte actionStep;

	byte flushFlag;

	byte[] flagCounters;

	private byte lockFlag;

	private byte[] equipmentIds;

	byte maxSms;

	// per-frame update for the current state
	public final void update2() {
		switch (state) {
			case 24:
				// game.tick cycles 0, 1, 2, 0.
				if (game.tick != 2) {
					game.tick++;
				} else
					game.tick = 0;
				// Toggles between 0 and 1.
				blinkFrame ^= 1;
				if (paused && animFrame != 3) {
					animFrame++;
				}
				// The armor images are no longer needed once the count reaches 3, so the reference
				// is dropped.
				if (animFrame == 3) {
					armorImages = null;
				}
				break;
			case 55:
				engine.refresh();
				break;

			case -85:
				for (int x = 0; x < cellMap.length; x++) {
					// Each unit plays the sequence chosen by cellMap[x][3] up to its last frame.
					// Units whose pose is 4 keep their last frame and are never reset or looped by
					// these blocks.
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else {
						switch (actionTable[slotOrder[currentIndex]][0]) {
							case 0:
								if (x == actionTable[slotOrder[currentIndex]][1]) {
									state = -87;
									applyAction();
									if (cellMap[actionTable[slotOrder[currentIndex]][1]][3] != 4) {
										cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
									}
									clearInactiveSlots();
									animFrame = 0;
								}
								break;
							case 1:
								switch (actionTable[slotOrder[currentIndex]][2]) {
									case 0:
										if (x == actionTable[slotOrder[currentIndex]][1]) {
											state = -87;
											applyAction();
											updateUnit();
											if (cellMap[actionTable[slotOrder[currentIndex]][1]][3] != 4) {
												cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 0;
											}
											clearInactiveSlots();
											animFrame = 0;
										}
										break;
									case 1:
									case 2:
									case 3:
										// animFrame rises once per unit whose animation has
										// finished, not once per tick. Several idle units can
										// therefore bring it to 3 within one frame.
										if (animFrame != 3) {
											animFrame++;
											break;
										}
										state = -87;
										applyAction();
										updateUnit();
										// Slots below unitCount belong to the first side. An actor
										// from that side resets poses on indices unitCount and
										// above, and the other side resets 0..unitCount-1.
										if (slotOrder[currentIndex] < unitCount) {
											for (int k = unitCount; k < cellMap.length; k++) {
												if (cellMap[k][3] != 4) {
													cellMap[k][3] = 0;
												}
											}

										} else {
											for (int k = 0; k < unitCount; k++) {
												if (cellMap[k][3] != 4) {
													cellMap[k][3] = 0;
												}
											}

										}
										clearInactiveSlots();
										animFrame = 0;
										break;
								}
								break;
						}
					}
				}

				break;
			case -91:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else {
						// Only the actor's own animation finishing moves the turn on. Before
						// branching, every pose except 4 is reset to 0 so the next phase starts
						// from frame 0.
						if (x == slotOrder[currentIndex]) {
							for (int k = 0; k < cellMap.length; k++) {
								if (cellMap[k][3] != 4) {
									animFrames[k] = 0;
									cellMap[k][3] = 0;
								}
							}

							switch (actionTable[slotOrder[currentIndex]][0]) {
								case 0:
									state = -85;
									clearInactiveSlots();
									animFrame = 0;
									cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 3;
									break;
								case 1:
									state = -73;
									for (int k = 0; k < cellMap.length; k++) {
										clearInactiveSlots();
									}
									animFrame = 0;
									break;
							}

						} else if (cellMap[x][3] != 4) {
							animFrames[x] = 0;
						}
					}
				}

				break;
			case -72:
			case 50:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < frameMap[counter].length - 1) {
					animFrame++;
				}
				break;
			case -73:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				// animTable is indexed by column 4 of the action. The effect animation runs to its
				// last frame before the targets are put into the hit pose 3.
				if (animFrame < animTable[actionTable[slotOrder[currentIndex]][4]].length - 1) {
					animFrame++;
				} else {
					state = -85;
					animFrame = 0;
					for (int k = 0; k < cellMap.length; k++) {
						if (cellMap[k][3] != 4) {
							animFrames[k] = 0;
							cellMap[k][3] = 0;
						}
					}

					switch (actionTable[slotOrder[currentIndex]][2]) {
						case 0:
							cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 3;
							break;
						case 1:
							if (slotOrder[currentIndex] < unitCount) {
								for (int k = unitCount; k < cellMap.length; k++) {
									if (cellMap[k][3] != 4) {
										cellMap[k][3] = 3;
									}
								}

							} else {
								for (int k = 0; k < unitCount; k++) {
									if (cellMap[k][3] != 4) {
										cellMap[k][3] = 3;
									}
								}

							}
							break;
						case 3:
						case 2:
							for (int x = 0; x < cellMap.length; x++) {
								if (cellMap[x][3] != 4) {
									animFrames[x] = 0;
									cellMap[x][3] = 0;
								}
							}

							break;
					}
				}
				break;
			case -75:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				break;

			case 51:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (allIdle) {
					state = 50;
					background2 = null;
					battleResult = 0;
					for (int x = 0; x < cellMap.length; x++) {
						if (cellMap[x][3] != 4) {
							animFrames[x] = 0;
						}
					}

					// The background image was released just before this call, so it can be
					// collected before the next screen loads its own images.
					java.lang.System.gc();
					engine.pendingFrames = 0;
					// Items marked 1 in pathSteps are returned with addItemValue and unmarked.
					// Both outcomes do this, so nothing reserved during the battle is lost.
					for (int k = 0; k < pathSteps.length; k++) {
						if (pathSteps[k][0] == 1) {
							addItemValue(0, pathSteps[k][1], 1);
							pathSteps[k][0] = 0;
						}
					}

				} else if (isFinished) {
					state = 40;
					background2 = null;
					for (int x = 0; x < cellMap.length; x++) {
						if (cellMap[x][3] != 4) {
							animFrames[x] = 0;
						}
					}

					java.lang.System.gc();
					engine.pendingFrames = 0;
					for (int k = 0; k < pathSteps.length; k++) {
						if (pathSteps[k][0] == 1) {
							addItemValue(0, pathSteps[k][1], 1);
							pathSteps[k][0] = 0;
						}
					}

				}
				break;


			case -60:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < 10) {
					animFrame++;
				} else {
					state = -70;
					selectedIndex2 = 6;
					animFrame = 0;
				}
				break;
			case -24:
				setupBattle(unitStats, engine.freeCells, actionQueue, 0);
				break;

			case -70:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < frameMap[counter].length - 1) {
					animFrame++;
				}
				break;
			case -50:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				animFrame++;
				if (animFrame == 10) {
					state = -60;
					dirtyFlag = true;
					animFrame = 0;
				}
				break;
			case -51:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame != 6) {
					animFrame++;

				} else {
					for (int k = 0; k < cellMap.length; k++) {
						if (actionFlags[k] == 1) {
							// A unit with an active effect loses timers[k] from stat 0 once per
							// round. A unit brought to 0 or below is marked 4 and the round jumps
							// to state -93. The break skips the countdowns of all later units for
							// this round.
							baseStats[k][0] -= timers[k];

						}

						if (actionFlags[k] == 1 && baseStats[k][0] <= 0) {
							animFrame = 0;

							alarm = 1;
							hintShown = (byte) 1;
							state = -93;
							cellMap[k][3] = 4;
							animFrames[k] = 0;
							actionFlags[k] = 0;
							holdTimers[k] = 0;
							timers[k] = 0;
							clearInactiveSlots();

							break;
						}

						// Each countdown runs down to 0 and then expires. On expiry, attackBonus2
						// is taken back out of stat 5 and defenseBonus out of stat 4, so each
						// bonus is removed exactly once.
						if (holdTimers[k] != 0) {
							holdTimers[k]--;
						} else {
							actionFlags[k] = 0;
							holdTimers[k] = 0;
							timers[k] = 0;
						}
						if (attackFlag[k] != 0) {
							attackFlag[k]--;
						} else {
							baseStats[k][5] -= attackBonus2[k];
							attackBonus2[k] = 0;
							attackFlag[k] = 0;
						}
						if (countdownB[k] != 0) {
							countdownB[k]--;
						} else {
							baseStats[k][4] -= defenseBonus[k];
							defenseBonus[k] = 0;
							countdownB[k] = 0;
						}

						hintShown = (byte) 0;

						alarm = 1;

						animFrame = 0;

						dirtyFlag = true;

						currentIndex = -1;
						selectedUnit = 0;
						// Picks the lowest-indexed unit whose stat 0 is above 0. At least one such
						// unit must exist, or the index runs past the array.
						while (baseStats[selectedUnit][0] <= 0) {
							selectedUnit++;

						}
						resetTurn();

					}
				}

				break;

			case -22:
				if (battleResult == 2) {
					if (animFrame < 15) {
						animFrame++;
					} else {
						final int range = 10;
						// A roll below 6 revives the party, which is 6 of the 10 values if
						// random(range) returns 0..range-1. A roll of 6 or more sets battleResult
						// 3 instead.
						final int roll = GameCanvas.random(range);
						if (roll < 6) {
							for (int i1 = 0; i1 < unitCount; i1++) {
								if (baseStats[i1][0] <= 0) {
									// Fallen units come back at 20% of their maximums, using
									// integer division. For example, a maximum of 250 gives 50 and
									// a maximum of 7 gives 1.
									baseStats[i1][0] = (short) ((baseStats[i1][1] * 20) / 100);
									baseStats[i1][2] = (short) ((baseStats[i1][3] * 20) / 100);
								}
							}

							for (int i1 = 0; i1 < unitCount; i1++) {
								// baseStats is copied back into each unit's permanent record. The
								// loop below then subtracts the equipment bonuses that baseStats
								// carried during the battle.
								System.arraycopy(baseStats[i1], 0, unitStats[cellMap[i1][0]], 0, baseStats[i1].length);
							}

							for (int i1 = 0; i1 < unitCount; i1++) {
								// A board entry of -1 marks an empty equipment slot. Slot 0 feeds
								// stat 4, slots 1 and 2 both feed stat 5, and slot 3 feeds stats 1
								// and 3.
								if (board[cellMap[i1][0]][0] != -1) {
									unitStats[cellMap[i1][0]][4] -= equipStats[board[cellMap[i1][0]][0]][0];
								}
								if (board[cellMap[i1][0]][1] != -1) {
									unitStats[cellMap[i1][0]][5] -= equipStats[board[cellMap[i1][0]][1]][1];
								}
								if (board[cellMap[i1][0]][2] != -1) {
									unitStats[cellMap[i1][0]][5] -= equipStats[board[cellMap[i1][0]][2]][1];
								}
								if (board[cellMap[i1][0]][3] != -1) {
									unitStats[cellMap[i1][0]][1] -= equipStats[board[cellMap[i1][0]][3]][2];
									unitStats[cellMap[i1][0]][3] -= equipStats[board[cellMap[i1][0]][3]][3];
								}
							}

							state = -22;
							battleResult = 4;
							selectedIndex2 = 0;
						} else {
							state = -22;
							battleResult = 3;
						}
					}
				}
				break;

			case -82:
			case -119:
			case -121:
			case -23:
				// fightState and downPressed share game.phase. Each one runs it 0..2 and clears
				// itself when it wraps.
				if (fightState == 1) {
					if (game.phase != 2) {
						game.phase++;
					} else {
						game.phase = 0;
						fightState = 0;
					}
				}
				if (downPressed == 1) {
					if (game.phase != 2) {
						game.phase++;
					} else {
						game.phase = 0;
						downPressed = 0;
					}
				}
				break;
			case 111:
				if (game.tick != 2) {
					game.tick++;
				} else
					game.tick = 0;
				if (fightState == 1) {
					if (game.phase != 2) {
						game.phase++;
					} else {
						game.phase = 0;
						fightState = 0;
					}
				}
				if (downPressed == 1) {
					if (game.phase != 2) {
						game.phase++;
					} else {
						game.phase = 0;
						downPressed = 0;
					}
				}
				break;
			case -86:
				if (epilogueStep == 7) {
					switch (actionStep) {
						case 1:
							actionStep++;
							break;
						case 2:
							// lockFlag starts from the remaining count for this entry. The count
							// is only decremented when it is non-zero and PaletteCheck accepts the
							// chapter and entry.
							if (chapterIndex == 3 && allLevelsReached(60)) {
								actionStep = -1;
								closeMenu();
								if (itemSel != 60) {
									engine.reset();
								}
							} else {
								lockFlag = menuCounts[chapterIndex][selectedIndex3];
								if (lockFlag != 0
										&& PaletteCheck.forMidlet(game.midlet).isValid(chapterIndex, selectedIndex3,
										game.midlet.getAppProperty("palnum"))) {
									menuCounts[chapterIndex][selectedIndex3]--;
									lockFlag--;
									// Chapters 0 and 6, and entry 0 of chapter 1, save immediately
									// and skip to step 17 while uses remain. Every other case
									// waits at step 3, or at step 4 when the count has run out.
									if (chapterIndex == 0 && lockFlag != 0) {
										epilogueStep = 6;
										flagCounters[7]++;
										equipmentIds[chapterIndex] = flagCounters[7];
										maxSms = 3;
										saveGame();
										actionStep = 17;
									} else if (chapterIndex == 1 && selectedIndex3 == 0 && lockFlag != 0) {
										flagCounters[8]++;
										equipmentIds[chapterIndex] = flagCounters[8];
										epilogueStep = 6;
										actionStep = 17;
										if (chapterIndex != 5) {
											saveGame();
										}
									} else if (chapterIndex == 6 && lockFlag != 0) {
										flagCounters[13]++;
										equipmentIds[chapterIndex] = flagCounters[13];
										maxSms = 2;
										epilogueStep = 6;
										if (chapterIndex != 5) {
											saveGame();
										}
										actionStep = 17;
									} else {
										actionStep = lockFlag == 0 ? (byte) 4 : (byte) 3;
										epilogueStep = 7;
									}
								} else {
									actionStep = lockFlag == 0 ? (byte) 4 : (byte) 3;
									epilogueStep = 7;
								}
							}
							break;
						case 4:
						case 5:
						case 6:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12:
						case 13:
						case 14:
							// Post-increment compares the old value. Steps 4..14 give eleven
							// waiting ticks, the reward is granted when the old value is 14, and
							// actionStep then moves on to 15 for saving.
							if (actionStep++ == 14) {
								switch (chapterIndex) {
									case 2:
										if (selectedIndex3 == 0) {
											flagCounters[2] = 1;

											purchaseMode = 3;
										} else {
											flagCounters[3] = 50;
											purchaseMode = 3;
											menuCounts[chapterIndex][selectedIndex3] = 1;
										}
										break;
									case 3: {
										// Row 0 of cellAttrs is a flag and row 1 the value. Flag 0
										// entries are rebuilt into freeCells and flag 1 entries
										// into actionQueue, each array sized by a first counting
										// pass.
										byte freeCount = 0;
										for (int i = 0; i < cellAttrs[0].length; i++) {
											if (cellAttrs[0][i] == 0) {
												freeCount++;
											}
										}

										engine.freeCells = null;
										engine.freeCells = new byte[freeCount];
										int freePos = 0;
										for (int i = 0; i < cellAttrs[0].length; i++) {
											if (cellAttrs[0][i] == 0) {
												engine.freeCells[freePos] = cellAttrs[1][i];

												freePos++;
											}
										}

										byte queuedCount = 0;
										for (int i = 0; i < cellAttrs[0].length; i++) {
											if (cellAttrs[0][i] == 1) {
												queuedCount++;
											}
										}

										actionQueue = null;
										actionQueue = new byte[queuedCount];

										int queuePos = 0;
										for (int i = 0; i < cellAttrs[0].length; i++) {
											if (cellAttrs[0][i] == 1) {
												actionQueue[queuePos] = cellAttrs[1][i];

												queuePos++;
											}
										}

										// This uses the column count of cellAttrs as a row count
										// for unitStats, so unitStats needs at least that many
										// rows. Units below level itemSel are raised through
										// levelUp.
										for (int i = 0; i < cellAttrs[0].length; i++) {
											if (unitStats[i][8] < itemSel) {
												levelUp(i);
											}
										}

										menuCounts[chapterIndex][selectedIndex3] = 1;

										break;
									}
									case 4:
										flagCounters[4] = 1;
										flushFlag = 0;
										itemSel = 60;
										menuCounts[chapterIndex][selectedIndex3] = 1;
										break;
									case 5:
										applyUnlockPurchase();
										menuCounts[chapterIndex][selectedIndex3] = 1;
										break;
									case 6:
										flagCounters[0] = 1;
										engine.tiles[6][4] = -1;
										engine.flags[5] |= 512;
										if (engine.spriteData[2] != null) {
											engine.spriteData[2][9] = 24224;
										}
										break;
									case 1:
										if (selectedIndex3 == 0) {
											gold += 30000;
											flagCounters[8] = 0;
											menuCounts[chapterIndex][selectedIndex3] = 2;
										} else if (selectedIndex3 == 1) {
											gold += 13000;
											menuCounts[chapterIndex][selectedIndex3] = 1;
										} else {
											gold += 5000;
											menuCounts[chapterIndex][selectedIndex3] = 1;
											selectedIndex3 = 1;
										}
										break;
									case 0:
										addItemValue(1, 8, 1);
										addItemValue(1, 17, 1);
										addItemValue(1, 26, 1);
										addItemValue(1, 35, 1);
										flagCounters[5] = 1;
										break;
								}

							}
							break;
						case 15:
							// Chapter 1 saves only the gold and chapter 5 saves nothing. Every
							// other chapter writes a full save.
							if (chapterIndex == 1) {
								saveGold();
							} else if (chapterIndex != 5) {
								saveGame();
							}
							actionStep = 16;
							break;
					}

				}
				break;
			case -16:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				break;

			case -30:
				// Runs only when health is -1. The term 240 - animFrame*8 goes negative at
				// animFrame 31 (240 - 248 = -8). Because animFrame is incremented after the reset,
				// state -50 begins at 1 and reaches 10 after nine ticks.
				if (health == -1 && (240 - (animFrame << 3)) < 0) {
					state = -50;
					animFrame = 0;
				}
				animFrame++;
				break;

			case 127:
				if (game.frame < doorFrames.length - 1) {
					game.frame++;
				} else
					game.frame = 0;
				break;
			case 35:
				break;


			case -79:
			case -88:
			case -113:
			case -26:
				if (game.tick != 2) {
					game.tick++;
				} else
					game.tick = 0;
				// Advances in steps of 3 and returns to 0 once it reaches keyHeld. If keyHeld is 0
				// or below, the value stays at 0.
				if (animFrame < keyHeld) {
					animFrame += 3;
				} else {
					animFrame = 0;
				}
				if (fightState == 1) {
					if (game.phase != 2) {
						game.phase++;
					} else {
						game.phase = 0;
						fightState = 0;
					}
				}
				if (downPressed == 1) {
					if (game.phase != 2) {
						game.phase++;
					} else {
						game.phase = 0;
						downPressed = 0;
					}
				}
				break;

			case 45:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				break;

			case -87:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < 6) {
					animFrame++;
				} else {
					switch (actionTable[slotOrder[currentIndex]][0]) {
						case 0:
							// A target at 0 or below is clamped to 0 and given pose 4, and the
							// turn passes through state -93. Otherwise the next move is planned at
							// once.
							if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] <= 0) {
								baseStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
								state = -93;
								cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 4;
								animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
								clearInactiveSlots();
							} else {
								clearInactiveSlots();
								planMoves();
							}
							break;
						case 1:
							switch (actionTable[slotOrder[currentIndex]][2]) {
								case 0:
									if (baseStats[actionTable[slotOrder[currentIndex]][1]][0] <= 0) {
										baseStats[actionTable[slotOrder[currentIndex]][1]][0] = 0;
										state = -93;
										cellMap[actionTable[slotOrder[currentIndex]][1]][3] = 4;
										animFrames[actionTable[slotOrder[currentIndex]][1]] = 0;
										clearInactiveSlots();
									} else {
										clearInactiveSlots();
										planMoves();
									}
									break;
								case 1:
									if (actionTable[slotOrder[currentIndex]][1] < unitCount) {
										for (int k = 0; k < activeUnits.length; k++) {
											if (baseStats[activeUnits[k]][0] <= 0) {
												baseStats[activeUnits[k]][0] = 0;
												cellMap[activeUnits[k]][3] = 4;
												animFrames[activeUnits[k]] = 0;
												anyKilled2 = true;
											}
										}

										if (anyKilled2) {
											animFrame = 0;
											clearInactiveSlots();
											state = -93;
										} else {
											clearInactiveSlots();
											planMoves();
										}
									} else {
										for (int k = 0; k < enemyTargets.length; k++) {
											if (baseStats[enemyTargets[k]][0] <= 0) {
												baseStats[enemyTargets[k]][0] = 0;
												cellMap[enemyTargets[k]][3] = 4;
												animFrames[enemyTargets[k]] = 0;
												anyKilled2 = true;
											}
										}

										if (anyKilled2) {
											animFrame = 0;
											clearInactiveSlots();
											state = -93;
										} else {
											clearInactiveSlots();
											planMoves();
										}
									}
									break;
								case 3:
								case 2:
									clearInactiveSlots();
									planMoves();
									break;
							}
							break;
						case 2:
							clearInactiveSlots();
							planMoves();
							break;


					}
				}
				break;

			case -93:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (hintShown == 1) {
						if (animFrame == 3) {
							hintShown = 0;
							clearInactiveSlots();
							planMoves();
							return;
						} else {
							animFrame++;
						}
					} else {
						switch (actionTable[slotOrder[currentIndex]][0]) {
							case 0:
								if (x == actionTable[slotOrder[currentIndex]][1]) {
									clearInactiveSlots();
									planMoves();
									return;
								}

								break;
							case 1:
								switch (actionTable[slotOrder[currentIndex]][2]) {
									case 0:
										if (x == actionTable[slotOrder[currentIndex]][1]) {
											clearInactiveSlots();
											planMoves();
											return;
										}

										break;
									case 1:
										if (animFrame != 4) {
											animFrame++;
											break;
										}
										clearInactiveSlots();
										dirtyFlag = true;
										planMoves();
										return;
								}
								break;
						}
					}
				}

				break;

			case 25:
				if (fightState == 1) {
					if (game.phase != 2) {
						game.phase++;
					} else {
						game.phase = 0;
						fightState = 0;
					}
				}
				if (downPressed == 1) {
					if (game.phase != 2) {
						game.phase++;
					} else {
						game.phase = 0;
						downPressed = 0;
					}
				}
				break;
			case -10:
				engine.refresh();
				break;
			case 23:
				switch (state2) {
					case 6:
						if (animFrame != 6) {
							animFrame++;

						} else {
							// A slot equal to animCounter adds 200. A slot one below exitFlag adds
							// 400. Anything else resets that score to 0. The sum is then checked
							// against cameraZoom to choose state2 7 or 8.
							if (activeSlots[0] == animCounter) {
								bonus += 200;
							} else {
								if ((exitFlag - activeSlots[0]) == 1) {
									bonus += 400;

								} else {
									bonus = 0;
								}
							}
							if (activeSlots[1] == animCounter) {
								bonusGold += 200;
							} else {
								if ((exitFlag - activeSlots[1]) == 1) {
									bonusGold += 400;

								} else {
									bonusGold = 0;
								}
							}
							if ((bonus + bonusGold) >= cameraZoom) {
								state2 = 7;
							} else {
								state2 = 8;
							}
						}
						break;
					case -2:
						if (cooldown < frameOrder.length - 1) {
							cooldown++;
						} else {
							animCounter = -1;


							animFrame = 0;
							state2 = 6;
							// exitFlag is drawn from enemyPattern. Values above 5 make animCounter
							// 0, and lower values make it 1.
							exitFlag = enemyPattern[(byte) GameCanvas.random(enemyPattern.length)];
							if (exitFlag > 5) {
								animCounter = 0;

							} else {
								animCounter = 1;
							}
							cooldown = 0;
						}
						break;
				}
				break;
			case -80:
				if (game.tick != 2) {
					game.tick++;
				} else {
					game.tick = 0;
				}
				break;
			case 21:
				if (flashTimer < ammoTable.length - 1) {
					flashTimer++;
				} else {
					flashTimer = 0;
				}
				if (state2 == 1) {
					switch (autoPattern[autoPlay]) {
						case 0:
							setMode(2);
							elapsed++;
							// Pattern 0 adds 2 every second tick and pattern 1 adds 4 every third
							// tick. Anything past 150 starts again from 0.
							if (elapsed % 2 == 0) {
								bestLap += 2;
							}
							break;
						case 1:
							setMode(1);
							elapsed++;
							if (elapsed % 3 == 0) {
								bestLap += 4;
							}
							break;

					}
					if (bestLap > 150) {
						bestLap = 0;
					}
				}
				break;
			case -76:
				for (int x = 0; x < cellMap.length; x++) {
					if (animFrames[x] < animationData[x][cellMap[x][3]].length - 1) {
						animFrames[x]++;
					} else if (cellMap[x][3] != 4) {
						animFrames[x] = 0;
					}
				}

				if (animFrame < 15) {
					animFrame++;
				} else {
					state = -87;
					clearInactiveSlots();
					animFrame = 0;
					// Once the 15-frame wait ends, the actor's pathSteps mark is cleared so the
					// item is not returned again when the battle ends.
					pathSteps[slotOrder[currentIndex]][0] = 0;
				}
				break;
			case -69:
				// Moves in steps of 2 until it equals -230 exactly. From 0 that takes 115 ticks. A
				// start value that differs from -230 by an odd amount never matches, and the
				// scroll never starts.
				if (animFrame != -230) {
					animFrame -= 2;
				} else {
					scrollPhase = 1;
				}
				if (scrollPhase == 1 && game.phase != -230) {
					game.phase -= 2;
				}
				break;
			case -11:
				if (animFrame >= 4) {
					closeMenu();
				}
				break;
			case 65:
				setupBattle(unitStats, slotOrder, actionQueue, 1);
				break;
			case 100:
				if (state2 == 1 && animFrame == 1) {
					animFrame = 0;
					// pendingAction 0 uses up one of item 14 and goes back to the map. Any other
					// value switches to state -126. Both branches then save the game.
					if (pendingAction == 0) {
						consumeItemValue(0, 14, 1);
						closeMenu();
						returnToMap();
					} else {
						state = -126;
						state2 = 0;
						pendingAction = 0;
					}
					saveGame();
				}
				break;

		}

	}

}
