import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends BaseCanvas {

	byte mode;
	RecordStore saveStore;
	private byte[][] dataRows;
	private byte[] statThresholds;
	private String[][] itemNames;
	private byte[] bufferData;
	short[][] equippedItems;
	private byte[][][] levelData;
	private byte[][][] animData;
	private byte[][][] collisionData;
	private boolean enabled;
	GameCanvas game;
	GameRoot engine;
	byte state2;
	byte selectedIndex;
	short action;
	int gold;
	String[] textBox;
	Image image20;
	Image[][] frameImages;
	private Image[] itemImages;
	Image coinIcon;
	private Image backdrop;
	Vector[] collisionMaps;
	private byte phase;
	private byte subPhase;
	private byte tick;
	private byte blinkTick;
	String[] rankNames;
	byte fontSize;
	byte selectedIndex2;
	byte menuRow;
	byte menuColumn;
	byte menuPage;
	public int cache;
	private byte menuDepth;
	private String[] mapNames;
	private byte bombFlag;
	private byte dirty;
	private byte dialogState;
	private short[][] buttonPositions;
	private byte[] betChoices;
	private byte cancelFlag;
	private short bonus;
	private short bonusGold;
	private short stake;
	private Image[] buffImages;
	private int[][] barColors;
	private String[] statLabels;
	private short[][] equipFrames;
	private byte combo;
	private byte[][] mapLayers;
	int[][] unitStats;
	private short[] costs;
	private short[] colOffsets;
	private short[][][] collisionBoxes;
	private short[][][][] hitGrids;
	private byte[][][] cellFlags;
	private String[][] questionTexts;
	private String[][] choiceTable;
	private byte hudMode;
	private int[][] formation;
	private short bestLap;
	private byte autoSave;
	private byte bossDirection;
	private int elapsed;
	private byte[] bossAttackLevels;
	private byte[] attackRange;
	private byte[][] damageTable2;
	private short[][] damageTable;
	private short bossAttackLevel;
	private byte autoPlay;
	int[] counterTable;
	private short[][] equipStats;
	private int[][] delayTable;
	String[] endingTexts;
	private String[][] dialogTable;
	private byte[][] itemTable;
	byte chapterIndex;
	String[][][] dialogs;
	private byte nextMode;

	final void initTables() {
		byte[] bytes = loadBytes(3);
		this.stage = 2;
		short[][][][] grids = loadHitGrids(bytes);

		byte[] bytes2 = loadBytes(6);
		this.stage = 2;
		short[][][][] grids2 = loadHitGrids(bytes2);

		// merge both grid sets into one deep copy
		this.hitGrids = new short[grids.length + grids2.length][][][];

		// Every level is copied into new arrays, so hitGrids shares no row with the loader's
		// arrays.
		for (int i = 0; i < grids.length; ++i) {
			this.hitGrids[i] = new short[grids[i].length][][];

			for (int j = 0; j < grids[i].length; ++j) {
				this.hitGrids[i][j] = new short[grids[i][j].length][];

				for (int k = 0; k < grids[i][j].length; ++k) {
					this.hitGrids[i][j][k] = new short[grids[i][j][k].length];
					System.arraycopy(grids[i][j][k], 0, this.hitGrids[i][j][k], 0, grids[i][j][k].length);
				}
			}
		}

		// Entries from the second set are placed after the first. With 4 grids in the first set,
		// grids2[0] lands at hitGrids[4].
		for (int i = grids.length; i < this.hitGrids.length; ++i) {
			this.hitGrids[i] = new short[grids2[i - grids.length].length][][];

			for (int j = 0; j < grids2[i - grids.length].length; ++j) {
				this.hitGrids[i][j] = new short[grids2[i - grids.length][j].length][];

				for (int k = 0; k < grids2[i - grids.length][j].length; ++k) {
					this.hitGrids[i][j][k] = new short[grids2[i - grids.length][j][k].length];
					System.arraycopy(grids2[i - grids.length][j][k], 0, this.hitGrids[i][j][k], 0, grids2[i - grids.length][j][k].length);
				}
			}
		}

		this.mapNames = new String[]{"\u540e\u5c71\u5c0f\u5f84", "\u8001\u5b85\u524d\u9662", "\u8001\u5b85\u540e\u9662",
				"\u5357\u90ca\u9999\u5c45", "\u5357\u90ca\u6c34\u5cb8", "\u5357\u90ca\u6811\u6797",
				"\u674f\u82b1\u5c0f\u8def", "\u5357\u90ca\u6e14\u573a", "\u897f\u90ca\u5c94\u8def",
				"\u897f\u90ca\u6811\u6797", "\u897f\u90ca\u836f\u8c37", "\u897f\u90ca\u91ce\u5c45",
				"\u6df1\u5e7d\u6d1e1\u5c42", "\u6df1\u5e7d\u6d1e2\u5c42", "\u6df1\u5e7d\u6d1e3\u5c42",
				"\u6df1\u5e7d\u6d1e4\u5c42", "\u6df1\u5e7d\u6d1e5\u5c42", "\u4e1c\u6e56\u5c0f\u5c9b",
				"\u5c71\u6d1e1\u5c42", "\u5c71\u6d1e2\u5c42", "\u5c71\u6d1e3\u5c42", "\u6cd7\u6c34\u9547\u5317",
				"\u6cd7\u6c34\u9547\u5357", "\u4e1c\u6e56\u9547\u897f", "\u4e1c\u6e56\u9547\u4e1c",
				"\u674f \u82b1 \u6751", "\u674f \u82b1 \u6797", "\u4e1c\u90ca\u5c0f\u5f84", "\u4e1c\u90ca\u91ce\u5916",
				"\u4e1c\u90ca\u7eff\u6797", "\u4e1c\u90ca\u66f2\u5f84", "\u4e1c\u90ca\u5bc6\u6797",
				"\u4e1c\u6e56\u5c0f\u8def", "\u6df1\u5e7d\u5e9f\u5b85", "\u6df1\u5e7d\u50fb\u5f84",
				"\u6df1\u5e7d\u4e71\u575f", "\u6df1\u5e7d\u67af\u5730", "\u6df1\u5e7d\u5c0f\u5f84",
				"\u674f\u82b1\u5c0f\u8def", "\u8fd8\u9633\u6d1e1\u5c42", "\u8fd8\u9633\u6d1e2\u5c42",
				"\u8fd8\u9633\u6d1e3\u5c42", "\u8bd5\u70bc\u7a9f1\u5c42", "\u8bd5\u70bc\u7a9f2\u5c42",
				"\u8bd5\u70bc\u7a9f3\u5c42", "\u8bd5\u70bc\u7a9f4\u5c42", "\u8bd5\u70bc\u7a9f5\u5c42",
				"\u84ec\u83b1\u5c0f\u8def", "\u84ec\u83b1\u4e91\u5f84", "\u84ec\u83b1\u4e91\u5cf0",
				"\u84ec\u83b1\u4ed9\u9601", "\u836f  \u94fa", "\u6c11  \u5b85", "\u6c11  \u5b85", "\u5ba2  \u6808",
				"\u94c1 \u5320 \u94fa", "\u540e\u5c71\u53e4\u5b85", "\u5c0f \u7fe0 \u5bb6", "\u9634 \u9633 \u9053",
				"\u76d8\u5996\u5c0f\u5f84", "\u767e \u76ee \u6751", "\u767e\u76ee\u5d16\u5317",
				"\u767e\u76ee\u5d16\u5357", "\u8206  \u53f0", "\u8206  \u53f0", "\u8206  \u53f0",
				"\u4eea \u5f0f \u573a", "\u9690 \u79d8 \u5d16", "\u5343 \u5996 \u5f84", "\u5343 \u5996 \u5f84",
				"\u5343 \u5996 \u5f84", "\u6c11  \u5b85", "\u6c11  \u5b85", "\u738b\u9756\u4e4b\u5b85",
				"\u6c11  \u5b85", "\u767e \u82b1 \u574a", "\u6768  \u5b85", "\u4e1c\u6e56\u4e66\u9662",
				"\u5ba2  \u6808", "\u5546 \u94fa \u884c"};
		Vector[] collisionMaps = this.collisionMaps;

		// The counter is a byte, so this loop only covers maps up to index 127.
		for (byte i = (byte) (collisionMaps.length - 1); i >= 0; --i) {
			this.collisionMaps[i].removeAllElements();
		}

	}

	final void loadTables() {
		// The order of these reads must match the layout of resource 5, because each loader takes
		// the next section.
		byte[] bytes = loadBytes(5);

		this.stage = 2;
		collisionBoxes = loadCollisionBoxes(bytes);

		this.unitStats = loadStats(bytes);
		this.itemNames = loadNames(bytes);
		this.bufferData = loadBuffer(bytes);
		this.equipStats = loadShortTable(bytes);
		this.levelData = loadLayers(bytes);
		this.damageTable = loadShortTable(bytes);
		this.delayTable = loadStats(bytes);
		this.endingTexts = loadStrings(bytes);
		this.dialogTable = loadNames(bytes);
		this.itemTable = loadByteTable(bytes);
		this.costs = loadShortRow(bytes);
		this.colOffsets = loadShortRow(bytes);
		// The result is dropped, but the call must stay. Every loader reads the same array in
		// sequence, so removing it would shift every table read after it.
		loadShortRow(bytes);
		this.cellFlags = loadLayers(bytes);
		this.animData = loadLayers(bytes);
		this.collisionData = loadLayers(bytes);
	}

	public final void drawLeftIcon() {
		// Anchor 20 is TOP | LEFT, so the icon starts at the left edge.
		this.graphics.drawImage(this.game.iconImages[0], 0, 298, 20);
	}

	public final void drawRightIcon() {
		// Anchor 24 is TOP | RIGHT, so the icon's right edge sits at x 240.
		this.graphics.drawImage(this.game.iconImages[1], 240, 298, 24);
	}

	private void updateRound() {
		if (this.isConfirmKey()) {
			GameCanvas.keyPressed = false;
			switch (this.state2) {
				case 0:
					// One round costs 100 gold. With less, the flow goes to 6 and then 10, which
					// opens the chapter 1 dialog.
					if (this.gold >= 100) {
						this.bossAttackLevel = (short) GameCanvas.randomInt(this.damageTable[this.bossAttackLevels[this.autoPlay]].length);
						this.state2 = 1;
						this.gold -= 100;
						this.engine.drawFrame(this.graphics);
					} else {
						this.state2 = 6;
						this.engine.drawFrame(this.graphics);
					}
					break;
				case 1:
					// A hit needs bestLap inside an open window around the target. With target 50,
					// damageTable2 margins 2 and 3 and attackRange 20, the test becomes bestLap >
					// 45 and bestLap < 54, so 46 to 53 scores.
					if ((int) this.bestLap + 7 > (int) this.damageTable[this.bossAttackLevels[this.autoPlay]][this.bossAttackLevel] + (int) this.damageTable2[this.bossAttackLevels[this.autoPlay]][0] && (int) this.bestLap + 13 < (int) this.damageTable[this.bossAttackLevels[this.autoPlay]][this.bossAttackLevel] + (int) this.attackRange[this.autoPlay] - (int) this.damageTable2[this.bossAttackLevels[this.autoPlay]][1]) {
						this.state2 = 2;
						++this.autoSave;
					} else {
						this.state2 = 3;
					}
					break;
				case 2:
				case 3:
					// Ten rounds are played. The tenth goes to the payout state instead of rolling
					// a new target.
					if (this.bossDirection != 10) {
						this.state2 = 1;
						this.bestLap = 0;
						this.elapsed = 0;
						++this.bossDirection;
						++this.autoPlay;
						// autoPlay is incremented before it indexes bossAttackLevels. After the
						// reset in case 5, autoPlay runs 0 to 9 while bossDirection runs 1 to 10,
						// so bossAttackLevels and attackRange need at least ten entries.
						this.bossAttackLevel = (short) GameCanvas.randomInt(this.damageTable[this.bossAttackLevels[this.autoPlay]].length);
						this.engine.drawFrame(this.graphics);
					} else {
						this.state2 = 4;
						this.engine.drawFrame(this.graphics);
					}
					break;
				case 4:
					// autoSave counts the hits from case 1. It is only paid out when at least one
					// round hit.
					if (this.autoSave > 0) {
						this.addItemValue(0, 11, this.autoSave);
					}

					this.state2 = 5;
					this.engine.drawFrame(this.graphics);
					break;
				case 5:
					// The target is rolled while autoPlay still holds its old value, before the
					// counters reset.
					this.bossAttackLevel = (short) GameCanvas.randomInt(this.damageTable[this.bossAttackLevels[this.autoPlay]].length);
					this.autoPlay = 0;
					this.elapsed = 0;
					this.bossDirection = 1;
					this.bestLap = 5;
					this.autoSave = 0;
					this.state2 = 0;
					this.engine.drawFrame(this.graphics);
					break;
				case 6:
					this.state2 = 10;
					break;
				case 10:
					this.chapterIndex = 1;
					this.nextMode = 4;
					this.initMode(this.chapterIndex);
					this.selectedIndex = 0;
					this.action = 0;
					this.engine.showDialog(this.dialogs[this.chapterIndex][1][this.selectedIndex], 214);
					this.engine.nextScreen = 6;
			}
		} else if (this.cache != -1 && this.cache != -2 && this.cache == -7) {
			GameCanvas.keyPressed = false;
			switch (this.state2) {
				case 0:
					this.clearSelection();
					this.game.recordStore = null;
					this.backdrop = null;
					this.state2 = 0;
					break;
				case 5:
					this.clearSelection();
					this.game.recordStore = null;
					this.backdrop = null;
					this.state2 = 0;
					this.autoPlay = 0;
					this.elapsed = 0;
					this.bossDirection = 1;
					this.bestLap = 5;
					this.autoSave = 0;
					break;
				case 10:
					this.clearSelection();
					this.game.recordStore = null;
					this.backdrop = null;
					this.state2 = 0;
			}
		}
	}

	private static int rollRandom(int bound) {
		return GameCanvas.randomInt(bound);
	}

	private void updateSelection() {
		if (this.isConfirmKey()) {
			GameCanvas.keyPressed = false;
			switch (this.state2) {
				case 0:
					if (this.gold >= 100) {
						this.state2 = 1;
						this.gold -= 100;
						this.engine.drawFrame(this.graphics);
					} else {
						this.state2 = 6;
						this.engine.drawFrame(this.graphics);
					}
					break;
				case 1:
					// Column 2 equal to 1 marks the correct pick. Ten correct picks in a row lead
					// to the item prize in state 3.
					if (this.formation[this.selectedIndex][2] == 1) {
						++this.combo;
						if (this.combo == 10) {
							this.state2 = 3;
							this.engine.drawFrame(this.graphics);
							break;
						}

						this.hudMode = (byte) GameCanvas.randomInt(2);
						this.selectedIndex = 0;
						this.buildFormation();
					} else {
						this.state2 = 2;
						this.engine.drawFrame(this.graphics);
					}
					break;
				case 2:
					this.state2 = 5;
					break;
				case 3:
					this.state2 = 4;
					// A random row of mapLayers is chosen. Its column 0 becomes the item index
					// given to addItemValue in case 4.
					this.bombFlag = (byte) GameCanvas.randomInt(this.mapLayers.length);
					this.dirty = mapLayers[this.bombFlag][1];
					this.bombFlag = mapLayers[this.bombFlag][0];
					this.dirty = 0;
					break;
				case 4:
					this.addItemValue(this.dirty, this.bombFlag, 1);
					this.clearSelection();

					this.questionTexts = null;
					this.choiceTable = null;

					this.game.recordStore = null;
					this.state2 = 0;
					break;
				case 5:
					// Payout is 10 gold per correct pick, so a streak of 4 pays 40.
					this.gold += this.combo * 10;
					this.clearSelection();

					this.questionTexts = null;
					this.choiceTable = null;

					this.game.recordStore = null;
					this.state2 = 0;
					this.combo = 0;
					break;
				case 6:
					this.state2 = 10;
					break;
				case 10:
					this.chapterIndex = 1;
					this.nextMode = 5;
					this.initMode(this.chapterIndex);
					this.selectedIndex = 0;
					this.action = 0;
					this.engine.showDialog(this.dialogs[this.chapterIndex][1][this.selectedIndex], 214);
					this.engine.nextScreen = 6;
			}
		} else if (this.cache == -7) {
			switch (this.state2) {
				case 0:
					this.clearSelection();

					this.questionTexts = null;
					this.choiceTable = null;

					this.game.recordStore = null;
					this.state2 = 0;
					GameCanvas.keyPressed = false;
					break;
				case 10:
					GameCanvas.keyPressed = false;
					this.questionTexts = null;
					this.choiceTable = null;
					this.clearSelection();
					this.game.recordStore = null;
					this.state2 = 0;
			}
		} else if (this.cache == -1) {
			GameCanvas.keyPressed = false;
			switch (this.state2) {
				case 1:
					// Movement is clamped to 0 through formation.length - 1 and does not wrap.
					if (this.selectedIndex != 0) {
						--this.selectedIndex;
					}
			}
		} else if (this.cache == -2) {
			GameCanvas.keyPressed = false;
			switch (this.state2) {
				case 1:
					if (this.selectedIndex < this.formation.length - 1) {
						++this.selectedIndex;
					}
			}
		}
	}

	private void updateShop() {
		// Cleared before any check, so every key is consumed this frame, including keys that match
		// no branch.
		GameCanvas.keyPressed = false;
		if (this.isConfirmKey()) {
			switch (this.state2) {
				case -1:
					this.betChoices[0] = this.dialogState;
					this.gold -= 100;
					this.stake += 100;
					this.state2 = 3;
					break;
				case 0:
					// Entry needs 200 gold because a round takes two separate 100 stakes.
					if (this.gold < 200) {
						this.state2 = 1;
					} else {
						this.state2 = -1;
						this.dialogState = 0;
					}
					break;
				case 1:
					this.state2 = 10;
					break;
				case 2:
					this.betChoices[1] = this.dialogState;
					// With the choices summing to 1, the second choice is reset and asked again
					// rather than staked.
					if (this.betChoices[0] + this.betChoices[1] == 1) {
						this.state2 = 4;
					} else {
						this.state2 = 5;
						this.dialogState = 0;
						this.gold -= 100;
						this.stake += 100;
					}
					break;
				case 3:
					this.state2 = 2;
					this.dialogState = 0;
					break;
				case 4:
					this.state2 = 2;
					this.dialogState = 0;
					this.betChoices[1] = 8;
					break;
				case 5:
					this.state2 = -1;
					this.dialogState = 0;
					this.betChoices[0] = 8;
					this.betChoices[1] = 8;
					this.gold += 200;
					break;
				default:
					break;
				case 7:
					this.gold += this.bonus + this.bonusGold;
					this.state2 = 9;
					break;
				case 8:
					this.state2 = 9;
					break;
				case 9:
					if (this.gold < 200) {
						this.state2 = 1;
					} else {
						this.state2 = -1;
						this.dialogState = 0;
						this.betChoices[0] = 8;
						this.betChoices[1] = 8;
						this.bonus = 0;
						this.bonusGold = 0;
						this.stake = 0;
					}
					break;
				case 10:
					this.chapterIndex = 1;
					this.nextMode = 3;
					this.initMode(this.chapterIndex);
					this.selectedIndex = 0;
					this.action = 0;
					this.engine.showDialog(this.dialogs[this.chapterIndex][1][this.selectedIndex], 214);
					this.engine.nextScreen = 6;
			}
		} else if (this.cache == -1 || this.cache == -2) {
			// up and down do nothing here
		} else if (this.cache == -3) {
			switch (this.state2) {
				case -1:
				case 2:
					if (this.dialogState != 0) {
						--this.dialogState;
					} else {
						// dialogState wraps over 0 to buttonPositions.length - 2, so the last
						// button position is never selected. With 6 positions it cycles 0 to 4.
						this.dialogState = (byte) (this.buttonPositions.length - 2);
					}
				default:
					break;
			}
		} else if (this.cache == -4) {
			switch (this.state2) {
				case -1:
				case 2:
					if (this.dialogState != this.buttonPositions.length - 2) {
						++this.dialogState;
					} else {
						this.dialogState = 0;
					}
				default:
					break;
			}
		} else if (this.cache == -7) {
			GameCanvas.keyPressed = false;
			switch (this.state2) {
				case -1:
					this.state2 = 0;
					break;
				case 0:
					this.clearSelection();
					this.game.recordStore = null;
					this.backdrop = null;
					this.state2 = 0;
					break;
				case 3:
					this.state2 = -2;
					this.cancelFlag = 0;
					break;
				case 5:
					this.state2 = -2;
					this.cancelFlag = 0;
					break;
				case 9:
					this.clearSelection();
					this.game.recordStore = null;
					this.backdrop = null;
					this.state2 = 0;
					this.dialogState = 0;
					this.betChoices[0] = 8;
					this.betChoices[1] = 8;
					this.bonus = 0;
					this.bonusGold = 0;
					this.stake = 0;
					break;
				case 10:
					this.clearSelection();
					this.game.recordStore = null;
					this.backdrop = null;
					this.state2 = 0;
			}
		}

	}

	private boolean isConfirmKey() {
		// 53 is the key code for the 5 key in MIDP.
		return this.cache == -6 || this.cache == 53 || this.cache == -5;
	}

	/**
	 * The x, y and anchor arguments are not read. Position and anchor come from the literals
	 * below.
	 */
	private void drawShadowText(String text, int x, int y, int anchor) {
		if (GameCanvas.isBusy()) {
			return;
		}

		// outline drawn around the centred text
		this.graphics.setColor(15466218);
		// These eight calls draw the text one pixel off in every direction around (120, 268). The
		// final centred call then sits on top of that outline. Anchor 17 is TOP | HCENTER.
		drawText(this.graphics, text, 119, 267, 17);
		drawText(this.graphics, text, 119, 269, 17);
		drawText(this.graphics, text, 121, 267, 17);
		drawText(this.graphics, text, 121, 269, 17);
		drawText(this.graphics, text, 119, 268, 17);
		drawText(this.graphics, text, 120, 269, 17);
		drawText(this.graphics, text, 121, 268, 17);
		drawText(this.graphics, text, 120, 267, 17);
		this.graphics.setColor(4129131);
		drawText(this.graphics, text, 120, 268, 17);
	}

	final void loadBuffImages() {
		this.buffImages = new Image[6];

		for (int i = 0; i < this.buffImages.length; ++i) {
			// Loads /buff/0.png through /buff/5.png.
			this.buffImages[i] = GameCanvas.loadImage(new StringBuffer().append("/buff/").append(i).append(".png").toString());
		}

	}

	private void drawCharacterInfo(int unit) {
		int offset = 62;
		String[] elements = new String[]{"\u91d1", "\u6728", "\u6c34", "\u706b", "\u571f"};
		this.graphics.setColor(15000746);
		drawText(this.graphics, this.rankNames[unit], 186 - offset, 36, 40);
		drawText(this.graphics, elements[this.unitStats[unit][9]], 174 - offset, 91, 33);
		// The shown level never exceeds 60.
		if (this.unitStats[unit][8] >= 60) {
			drawText(this.graphics, "60 \u7ea7", 186 - offset, 59, 40);
		} else {
			drawText(this.graphics, new StringBuffer().append(this.unitStats[unit][8]).append(" \u7ea7").toString(), 186 - offset, 59, 40);
		}

		this.graphics.drawImage(this.coinIcon, 12, 108, 20);
		this.drawDigits(this.graphics, 70, 110, String.valueOf(this.gold));
		// The bar maximum comes from counterTable[level - 1], so levels start at 1. At or above
		// fontSize the index stops at fontSize - 1. For example, level 12 with fontSize 10 reads
		// counterTable[9].
		if (this.unitStats[unit][8] >= this.fontSize) {
			this.drawProgressBar(43, 141, this.unitStats[unit][10], this.counterTable[this.fontSize - 1], 1, 70);
			this.drawDigits(this.graphics, 47, 131, new StringBuffer().append(String.valueOf(this.unitStats[unit][10])).append("/").append(String.valueOf(this.counterTable[this.fontSize - 1])).toString());
		} else {
			this.drawProgressBar(43, 141, this.unitStats[unit][10], this.counterTable[this.unitStats[unit][8] - 1], 1, 70);
			this.drawDigits(this.graphics, 47, 131, new StringBuffer().append(String.valueOf(this.unitStats[unit][10])).append("/").append(String.valueOf(this.counterTable[this.unitStats[unit][8] - 1])).toString());
		}

	}

	private void drawProgressBar(int x, int y, int value, int max, int colorIndex, int width) {
		if (value < 0) {
			value = 0;
		}

		// Integer division truncates. Value 30 of 120 at width 70 fills 17 pixels. A max of 0
		// throws ArithmeticException.
		int filled = value * width / max;
		this.graphics.setColor(5650199);
		// The background is width + 3 wide starting at x - 1, so it frames the fill line on both
		// sides.
		this.graphics.fillRect(x - 1, y, width + 3, 4);
		this.graphics.setColor(this.barColors[colorIndex][0]);
		this.graphics.drawLine(x, y + 1, x + filled, y + 1);
		this.graphics.setColor(this.barColors[colorIndex][1]);
		this.graphics.drawLine(x, y + 2, x + filled, y + 2);
	}

	private void drawItemList(int unit) {
		this.graphics.setColor(3284998);

		for (int row = 0; row < this.equippedItems[unit].length; ++row) {
			// Rows are 26 pixels apart, starting at y 162.
			this.graphics.drawImage(this.itemImages[this.equipFrames[unit][row]], 124, 162 + row * 26, 17);
			// -1 marks an empty slot. The slot image is still drawn but no name is.
			if (this.equippedItems[unit][row] != -1) {
				drawText(this.graphics, this.itemNames[2][this.equippedItems[unit][row]], 184, 163 + row * 26, 17);
			}
		}

	}

	private void drawStatPanel(int unit) {
		// Text columns are shifted 62 pixels left of the literal x values.
		int offset = 62;
		this.graphics.setColor(3284998);

		// Only the first five labels are shown. statLabels needs at least five entries.
		for (int row = 0; row < 5; ++row) {
			drawText(this.graphics, this.statLabels[row], 200 - offset, 14 + row * 26, 20);
		}

		this.drawProgressBar(162, 29, this.unitStats[unit][0], this.unitStats[unit][1], 0, 46);
		this.drawProgressBar(162, 55, this.unitStats[unit][2], this.unitStats[unit][3], 1, 46);
		this.drawDigits(this.graphics, 166, 18, new StringBuffer().append(String.valueOf(this.unitStats[unit][0])).append("/").append(String.valueOf(this.unitStats[unit][1])).toString());
		this.drawDigits(this.graphics, 166, 44, new StringBuffer().append(String.valueOf(this.unitStats[unit][2])).append("/").append(String.valueOf(this.unitStats[unit][3])).toString());
		this.drawDigits(this.graphics, 170, 72, String.valueOf(this.unitStats[unit][4]));
		this.drawDigits(this.graphics, 170, 98, String.valueOf(this.unitStats[unit][5]));
		this.drawDigits(this.graphics, 170, 124, String.valueOf(this.unitStats[unit][12]));
	}

}
