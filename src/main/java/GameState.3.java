import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameState extends BaseCanvas{

	byte mode;

	private byte[] categories;
	private byte[] groupTypes;

	short[][] board;
	private byte[][][] collisionData;
	private int cache;

	private boolean paused;
	byte difficulty2;
	GameCanvas game;
	GameRoot gamePlay;
	
	byte health;
	int gold;
	private short[][] cellMap;

	private RecordStore rs;

	Image background;

	Image cursorImage;

	Vector[] itemLists;
	private byte[][] pathSteps;
	short[][][] spawnData;
	String[][] dialogLines;

	private int[][] scoreTable;
	private int keyHeld;
	public int selectedValue;

	byte glowTimer;

	private short[][] equipFrames;

	int[][] unitStats;

	byte[][] cellAttrs;
	private byte[] auxBuffer;
	private short[][] effectTable;
	private byte[] flagsE;
	private byte[] flagsF;
	byte mapSize;
	private byte[] images;
	byte[] flagCounters;

	private byte[] blockBytes;
	byte difficulty;

	private void applyDefaults() {
		game.setState(1, false);
		game.frameRate = 60;
		game.menuState = 0;
		game.pageIndex = 0;
		game.selection = 0;
		game.cursorFrame = 9;
		if (game.flags[0] == 0) {
			game.soundOn = 0;
		} else {
			game.soundOn = 1;
		}
	}

	final void update() {
		if (null != gamePlay) {
			gamePlay.reset();
		}
	}
	final void initGame() {
		gamePlay = new GameRoot(this);
		this.game.chapter = 15;
		this.difficulty2=2;
		this.glowTimer=3;
		gamePlay.load();
		GameRoot.offscreen = Image.createImage(256, 336);
		GameRoot.graphics = GameRoot.offscreen.getGraphics();
	}
	private void saveGame(){
		// Bytes 7 to 15 and 20 are never set and stay 0.
		byte[] data = new byte[21];
		data[0] = gamePlay.health;
		data[5] = gamePlay.pathStep;
		data[6] = gamePlay.animation;

		// This also moves the live cursor to the first saved position.
		gamePlay.cursorX = gamePlay.cursorPositions[0][0];
		gamePlay.cursorY = gamePlay.cursorPositions[0][1];
		// Pixels are stored as 16-pixel cells, e.g. x 80 becomes 5; cells above 127 wrap in the
		// byte cast.
		data[1] = (byte) (gamePlay.cursorX / 16); //光标横坐标
		data[2] = (byte) (gamePlay.cursorY / 16); //光标纵坐标
		data[3] = gamePlay.paused;
		data[4] = gamePlay.background;

		gamePlay.gameState.saveMoney();
		data[16] = gamePlay.levelIndex;
		data[17] = gamePlay.category;
		data[18] = gamePlay.groupType;

		data[19] = gamePlay.gameState.mapSize;
		//存储主数据
		gamePlay.gameState.storeBlock(2, data, 2);
		gamePlay.flush();
		// Only slots flagged 1 are written, and each flag is cleared before its write, so block 1
		// saved below always records every slot as 0.
		for (int i = 0; i < gamePlay.slotLimits.length / 2; i++) {
			if (gamePlay.slotStates[i] == 1) {
				gamePlay.slotStates[i] = 0;
				gamePlay.gameState.storeBlock(i + 9, gamePlay.slotData[i], 2);
			}
		}
		//释放数据
		gamePlay.slotData = null;
		// Slot data is dropped after writing and replaced by 82 empty entries.
		gamePlay.slotData = new byte[82][];

		gamePlay.gameState.storeBlock(8, gamePlay.gameState.
				encodeSlots(gamePlay.slotLimits), 2);
		gamePlay.gameState.
				storeBlock(3, GameRoot.encodeGold(gamePlay.gold), 2);
		gamePlay.gameState.storeBlock(1, gamePlay.slotStates, 2);

		this.scoreTable = new int[4][13];
		for (int i = 0; i < 4; i++) {
			// Needs at least 4 unitStats rows of at most 13 values each, or this throws; shorter
			// rows leave trailing zeros that are still serialized.
			System.arraycopy(this.unitStats[i], 0, this.scoreTable[i], 0,
					this.unitStats[i].length);

		}

		// 将分数表序列化为 "值#...@" 文本后写入记录库
		try {
			String v = "";
			int[][] m = this.scoreTable;
			StringBuffer s = new StringBuffer(v);
			for (byte i = 0; i < m.length; i++) {
				for (byte j = 0; j < m[i].length; j++) {
					// A row {5, 0, ...} starts "5#0#"; each row holds 13 values and ends with "@",
					// giving 52 "#" and 4 "@".
					s.append(m[i][j] + "#");
				}
				s.append("@");
			}
			v = s.toString();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(b);
			d.writeUTF(v);
			byte[] bs = b.toByteArray();
			this.rs = RecordStore.openRecordStore("kaka", true);
			// Record 1 must already exist; any failure here is only printed and the save carries
			// on.
			this.rs.setRecord(1, bs, 0, bs.length);
			this.rs.closeRecordStore();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// applyDefaults sets soundOn to 1 only when this flag is nonzero.
		this.game.flags[0] = 1;
		this.game.flags[1] = gamePlay.keyHeld;
		this.game.flags[2] = this.difficulty;
		this.applyEffect(game.flags,2);
		this.saveVectorRecord(this.itemLists[0],3);
		this.saveVectorRecord(this.itemLists[1],4);
		this.saveVectorRecord(this.itemLists[2],5);
		this.saveVectorRecord(this.itemLists[3],6);
		this.saveVectorRecord(this.itemLists[6],23);
		this.saveByteRecord(this.cellAttrs[0],7);
		this.saveShortRecord(this.board,8);
		this.saveShortRecord(this.effectTable,9);
		this.saveByteRecord(this.auxBuffer,10);
		this.saveVectorRecord(this.itemLists[5],16);
		this.saveShortRecord(this.equipFrames,17);
		this.saveByteRecord(this.blockBytes,18);
		this.saveRecord(this.flagCounters,1);
		this.storeBlock(0,null,4);
	}
}
