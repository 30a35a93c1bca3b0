import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The field (current map, hero, map events, per-map save blocks) and the paged text box.
 *
 * Field data (data/field.py): 2.dat segment 2 = tables, segment 0 = tile maps (two MapDecoder
 * layers per map: ground, objects), segment 1 = events, switch cells and texts per map;
 * pic.dat = tile, icon and party sheets.
 * An event is 8 shorts {x, y, look, kind, a, b, c, text}: look = icons index (-1: not drawn,
 * walked onto instead of talked to), text = index in the map's texts (-1: none).
 */
public final class GameRoot {

	static Image offscreen;//field buffer, 256x336: the screen plus one tile
	static Graphics bufferGraphics;

	GameState game;

	//text box
	int pageRows;//rows per page
	int lineCount;//number of lines
	int scrollOffset;//first line shown
	boolean pageTurnAsked;//next page asked for, turned by refresh()
	private String[] lines;

	//party
	Image[] portraits;//sheet per portrait id
	short[][][] unitModules;//modules per unit id
	short[][][][] unitFrames;//frames per unit id: 0-3 on the field (down, up, left, right), 6 portrait
	byte[] party;//ids of the members in the party
	Image[] icons;//looks of the map events; the world map marks shops with 7 and 9

	//current map
	byte[] worldRegions;//world-map region per map; -1: that of homeMap, -2: no map
	byte[] bgIds;//battle background per area
	byte mapIndex;//current map; "s" record 2 byte 0, -1 before the first save
	byte homeMap;//map whose music and region an inner map uses
	byte areaIndex;//battle area
	byte spawnRow;//spawnTable row of random encounters, -1 none
	byte encounterRate;//encounter chance per step, in percent
	int stepCount;//steps since the last battle or map entry

	//hero
	int heroX;//pixel position
	int heroY;
	int[][] heroTarget = new int[1][2];//cell the hero stands on or walks to, in pixels
	int mapLeft;//screen position of the map's top left
	int mapTop;
	byte heroFacing;//facing: 0 down, 1 up, 2 left, 3 right
	byte stepFrames;//8-pixel moves left of the current step
	byte walkFrame;//walk frame, 0 or 1
	byte textOpen;//1 while the field text box is open
	byte endingPhase;//-77 hides GameState's message overlays (ending)

	byte instrument;//0 none, 1 guqin (fewer encounters), 2 juyaogu (more)
	byte instrumentFrame;
	Image instrumentImage;

	boolean redrawNeeded;//render the buffer again
	byte timedMessage;//1: the field message ends with waitTimer
	byte waitTimer;

	//per-map state, index = map
	int[] doneEvents;//done events, bit i = event i
	byte[][] switchTiles;//switch cells: 0 as the map has it, else the object tile put there (-1 none)
	short[][] mapEvents;//events, read on the first entry
	short[] savedDoneEvents;//doneEvents as two shorts per map, "s" record 8
	byte[] tilesToSave;//1: savedTiles[map] is to be written as "s" record 9 + map
	byte[][] savedTiles;
	int gold;//the party's gold, "s" record 3

	private byte[][] mapInfo;//per map {width, height, homeMap, areaIndex, spawnRow, encounterRate}
	private byte[][][] layers = new byte[2][][];
	private Image[][] layerImages = new Image[2][];
	private byte[][] layerBlocking = new byte[2][];//0 passable
	private short[] switches;//switch cells {x, y} of the current map
	private String[] texts;
	private int viewX = -1;//cell shown at the buffer's top left
	private int viewY;
	private int talkEvent;

	private static final int[] DX = { 0, 0, -1, 1 };
	private static final int[] DY = { 1, -1, 0, 0 };

	GameRoot(GameState game) {
		this.game = game;
	}

	//text box only (title help)
	GameRoot(GameState game, byte unused) {
		this.game = game;
	}

	static byte[] encodeGold(int gold) {
		return new byte[] { (byte) (gold >> 24), (byte) (gold >> 16), (byte) (gold >> 8), (byte) gold };
	}

	private static int readInt(byte[] b, int i) {
		return b[i] << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff;
	}

	/** Reads the field tables and the saved blocks of "s", and enters the current map. */
	final void load() {
		byte[] data = game.readDataFile(2);
		game.readPos = 2;
		worldRegions = game.readBytes(data);
		bgIds = game.readBytes(data);
		mapInfo = game.readBytes2D(data);
		byte[] sheets = game.readBytes(data);//pic.dat: icons, then portrait 0, 1, ...
		unitModules = game.readShorts3D(data);
		unitFrames = game.readShorts4D(data);
		byte[] start = game.readBytes(data);//new game: map, x, y

		Image sheet = picture(sheets[0]);
		icons = new Image[sheet.getWidth() / 16];
		for (int i = 0; i < icons.length; i++) {
			icons[i] = GameState.cropImage(sheet, (byte) i, 16, 16, (byte) 0);
		}
		portraits = new Image[sheets.length - 1];
		for (int i = 0; i < portraits.length; i++) {
			portraits[i] = picture(sheets[i + 1]);
		}

		int mapCount = worldRegions.length;
		doneEvents = new int[mapCount];
		switchTiles = new byte[mapCount][20];
		mapEvents = new short[mapCount][];
		savedDoneEvents = new short[mapCount * 2];
		tilesToSave = new byte[mapCount];
		savedTiles = new byte[mapCount][];

		byte[] saved = game.accessRecord(2, null, 1);
		if (saved[0] == -1) {
			game.mainQuestCount = 1;//the story opens on main quest 1
			game.gold = 0;//not the gold of a game played before it
			enterMap(start[0], start[1], start[2]);
		} else {
			walkFrame = saved[6];
			game.mainQuestCount = saved[19];
			game.gold = readInt(game.accessRecord(3, null, 1), 0);
			byte[] eventBytes = game.accessRecord(8, null, 1);
			for (int i = 0; i < mapCount; i++) {
				doneEvents[i] = readInt(eventBytes, i * 4);
				byte[] block = game.accessRecord(i + 9, null, 1);
				//a block never saved keeps the store's first size
				if (block.length == 20) {
					switchTiles[i] = block;
				}
			}
			enterMap(saved[0], saved[1], saved[2]);
		}
		buildParty();
		game.playMapMusic();
	}

	private Image picture(int id) {
		byte[] png = game.readResource("pic.dat", id);
		return Image.createImage(png, 0, png.length);
	}

	private void enterMap(int map, int x, int y) {
		mapIndex = (byte) map;
		byte[] info = mapInfo[map];
		homeMap = info[2];
		areaIndex = info[3];
		spawnRow = info[4];
		encounterRate = info[5];

		byte[] data = game.readDataFile(0);
		game.readPos = 2;
		short[] offsets = game.readShorts(data);
		game.readPos = offsets[map];
		MapDecoder decoder = new MapDecoder(this);
		for (int layer = 0; layer < 2; layer++) {
			layers[layer] = decoder.decode(data, info[0], info[1]);
			layerImages[layer] = decoder.images;
			layerBlocking[layer] = decoder.blockFlags;
		}

		data = game.readDataFile(1);
		game.readPos = 2;
		offsets = game.readShorts(data);
		game.readPos = offsets[map];
		short[] events = game.readShorts(data);
		if (mapEvents[map] == null) {
			mapEvents[map] = events;
		}
		switches = game.readShorts(data);
		texts = game.readStrings(data);
		applySwitches();

		heroX = heroTarget[0][0] = x * 16;
		heroY = heroTarget[0][1] = y * 16;
		stepFrames = 0;
		stepCount = 0;
		game.bannerTimer = 3;//area name banner, counted down by steps
	}

	private void applySwitches() {
		for (int k = 0; k < switches.length / 2; k++) {
			if (switchTiles[mapIndex][k] != 0) {
				layers[1][switches[k * 2]][switches[k * 2 + 1]] = switchTiles[mapIndex][k];
			}
		}
		redrawNeeded = true;
	}

	final void buildParty() {
		int n = 0;
		for (int i = 0; i < game.roster[0].length; i++) {
			if (game.roster[0][i] == 0) {
				n++;
			}
		}
		party = new byte[n];
		n = 0;
		for (int i = 0; i < game.roster[0].length; i++) {
			if (game.roster[0][i] == 0) {
				party[n++] = game.roster[1][i];
			}
		}
	}

	/** Back on the field after a battle or a page: the hero stands, the buffer is rendered again. */
	final void reset() {
		heroX = heroTarget[0][0];
		heroY = heroTarget[0][1];
		stepFrames = 0;
		applySwitches();
	}

	/** Puts the live map state where saveGame writes it from. */
	final void flush() {
		gold = game.gold;
		for (int m = 0; m < doneEvents.length; m++) {
			savedDoneEvents[m * 2] = (short) (doneEvents[m] >> 16);
			savedDoneEvents[m * 2 + 1] = (short) doneEvents[m];
			for (int k = 0; k < switchTiles[m].length; k++) {
				if (switchTiles[m][k] != 0) {
					savedTiles[m] = switchTiles[m];
					tilesToSave[m] = 1;
					break;
				}
			}
		}
	}

	/** Per frame: page turn, field message timer, the hero's step. */
	final void refresh() {
		if (pageTurnAsked) {
			pageTurnAsked = false;
			if (scrollOffset + pageRows < lineCount) {
				scrollOffset += pageRows;
			}
		}
		if (waitTimer > 0 && --waitTimer == 0 && timedMessage == 1) {
			timedMessage = 0;
			game.messageFlag = 0;
		}
		if (instrument != 0) {
			instrumentFrame = (byte) ((instrumentFrame + 1) & 3);
		}
		if (stepFrames > 0) {
			heroX += DX[heroFacing] * 8;
			heroY += DY[heroFacing] * 8;
			if (--stepFrames == 0) {
				arrive();
			}
		}
	}

	private void arrive() {
		if (game.bannerTimer > 0) {
			game.bannerTimer--;
		}
		int event = eventAt(heroX / 16, heroY / 16);
		if (event >= 0) {
			startEvent(event);
			return;
		}
		stepCount++;
		int rate = encounterRate;
		if (instrument == 1) {
			rate /= 2;
		} else if (instrument == 2) {
			rate *= 2;
		}
		if (spawnRow >= 0 && stepCount > 4 && GameCanvas.randomInt(100) < rate) {
			battle(0, spawnRow, 0, 0);
		}
	}

	/** Field keys (state -10); held arrows keep walking. */
	final void fieldKeyPressed(int key) {
		if (textOpen != 0) {
			if (key == GameCanvas.KEY_FIRE || key == Canvas.KEY_NUM5) {
				GameState.clearPending();
				if (scrollOffset + pageRows < lineCount) {
					pageTurnAsked = true;
				} else {
					textOpen = 0;
					act(talkEvent);
				}
			}
			return;
		}
		if (stepFrames != 0) {
			return;
		}
		switch (key) {
		case GameCanvas.KEY_UP:
			walk(1);
			break;
		case GameCanvas.KEY_DOWN:
			walk(0);
			break;
		case GameCanvas.KEY_LEFT:
			walk(2);
			break;
		case GameCanvas.KEY_RIGHT:
			walk(3);
			break;
		case GameCanvas.KEY_FIRE:
		case Canvas.KEY_NUM5:
			GameState.clearPending();
			int event = eventAt(heroX / 16 + DX[heroFacing], heroY / 16 + DY[heroFacing]);
			if (event >= 0 && mapEvents[mapIndex][event * 8 + 2] >= 0) {
				startEvent(event);
			}
			break;
		case GameCanvas.KEY_SOFT_LEFT:
			GameState.clearPending();
			game.slotOrder = party;//the role menu pages through the party
			for (int i = 0; i < 4; i++) {
				game.applyEquipment(game.unitStats, i, 0);//taken off again when the menu closes
			}
			game.openMenu((byte) 1);
			break;
		case GameCanvas.KEY_SOFT_RIGHT:
			GameState.clearPending();
			game.openMenu((byte) 0);
			break;
		}
	}

	private void walk(int facing) {
		heroFacing = (byte) facing;
		int x = heroX / 16 + DX[facing];
		int y = heroY / 16 + DY[facing];
		if (x < 0 || y < 0 || x >= layers[0].length || y >= layers[0][0].length) {
			return;
		}
		for (int layer = 0; layer < 2; layer++) {
			int id = layers[layer][x][y];
			if (id >= 0 && layerBlocking[layer][id] != 0) {
				return;
			}
		}
		int event = eventAt(x, y);
		if (event >= 0 && mapEvents[mapIndex][event * 8 + 2] >= 0) {
			return;
		}
		heroTarget[0][0] = x * 16;
		heroTarget[0][1] = y * 16;
		stepFrames = 2;
		walkFrame ^= 1;
	}

	private int eventAt(int x, int y) {
		short[] ev = mapEvents[mapIndex];
		for (int i = 0; i < ev.length / 8; i++) {
			if (ev[i * 8] == x && ev[i * 8 + 1] == y && (doneEvents[mapIndex] & 1 << i) == 0) {
				return i;
			}
		}
		return -1;
	}

	private void startEvent(int event) {
		int text = mapEvents[mapIndex][event * 8 + 7];
		if (text < 0) {
			act(event);
			return;
		}
		showText(texts[text], 214);
		pageRows = 4;
		talkEvent = event;
		textOpen = 1;
	}

	private void act(int event) {
		short[] ev = mapEvents[mapIndex];
		int a = ev[event * 8 + 4];
		int b = ev[event * 8 + 5];
		int c = ev[event * 8 + 6];
		switch (ev[event * 8 + 3]) {
		case 1://exit to map a, cell (b, c)
			enterMap(a, b, c);
			game.playMapMusic();
			break;
		case 2://NPC service page a
			redrawField(game.graphics);//the page draws over the field, without the text box
			game.fromShopMenu = 0;
			game.currentPage = (byte) a;
			game.openPage();
			break;
		case 3://fight: a enemies, ids b and c
			doneEvents[mapIndex] |= 1 << event;
			battle(1, a, b, c);
			break;
		case 4://reward: a item id (40 cash), b count
			doneEvents[mapIndex] |= 1 << event;
			game.addReward(a, b);
			break;
		case 5://SMS offer, chapter a
			game.chapterIndex = (byte) a;
			game.startStage(a);
			game.selectedIndex3 = 0;
			game.animFrame = 0;
			game.subState = 0;
			showText(game.smsOffers[a][1][0], 214);
			pageRows = 6;
			break;
		case 6://the last event: ending scroll
			endingPhase = -77;
			game.state = -69;
			game.animFrame = 0;
			game.scrollPhase = 0;
			game.canvas.frameTick = 0;
			game.canvas.playTrack(2, true);
			break;
		case 7://roster slot a joins the party
			doneEvents[mapIndex] |= 1 << event;
			game.roster[0][a] = 0;
			buildParty();
			break;
		case 8://main quests reached a, side quest b at stage c (b < 0: none)
			doneEvents[mapIndex] |= 1 << event;
			if (game.mainQuestCount < a) {
				game.mainQuestCount = (byte) a;
			}
			game.setItemValue(5, b, c);
			break;
		}
	}

	//mode 0: a = spawnTable row; mode 1: a enemies, ids b and c
	private void battle(int mode, int a, int b, int c) {
		game.battleKind = (byte) mode;
		buildParty();
		game.initBattle(a, b, c, 0);
		game.startBattle();
	}

	/** Paints the field: tiles through the buffer, events, hero, text box. */
	final void drawScene(Graphics g) {
		int w = layers[0].length;
		int h = layers[0][0].length;
		int cx = Math.max(0, Math.min(heroX + 8 - 120, w * 16 - GameCanvas.SCREEN_WIDTH));
		int cy = Math.max(0, Math.min(heroY + 8 - 160, h * 16 - GameCanvas.SCREEN_HEIGHT));
		mapLeft = -cx;
		mapTop = -cy;
		if (redrawNeeded || cx / 16 != viewX || cy / 16 != viewY) {
			redrawNeeded = false;
			viewX = cx / 16;
			viewY = cy / 16;
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, 256, 336);
			for (int i = 0; i < 16 && viewX + i < w; i++) {
				for (int j = 0; j < 21 && viewY + j < h; j++) {
					for (int layer = 0; layer < 2; layer++) {
						int id = layers[layer][viewX + i][viewY + j];
						if (id >= 0) {
							bufferGraphics.drawImage(layerImages[layer][id], i * 16, j * 16, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}
		}
		g.drawImage(offscreen, -(cx % 16), -(cy % 16), Graphics.TOP | Graphics.LEFT);

		short[] ev = mapEvents[mapIndex];
		for (int i = 0; i < ev.length / 8; i++) {
			if (ev[i * 8 + 2] >= 0 && (doneEvents[mapIndex] & 1 << i) == 0) {
				g.drawImage(icons[ev[i * 8 + 2]], mapLeft + ev[i * 8] * 16, mapTop + ev[i * 8 + 1] * 16, Graphics.TOP | Graphics.LEFT);
			}
		}
		//the leader, bobbing while walking
		game.drawSprite(g, portraits[0], unitModules[0], unitFrames[0], heroFacing, mapLeft + heroX,
				mapTop + heroY - (stepFrames > 0 ? walkFrame : 0));
		if (instrument != 0) {
			g.drawImage(instrumentImage, mapLeft + heroX + 8, mapTop + heroY - (instrumentFrame >> 1),
					Graphics.BOTTOM | Graphics.HCENTER);
		}
		if (textOpen != 0) {
			game.drawDialogFrame(0, 228, GameCanvas.SCREEN_WIDTH, 92);
			g.setColor(0);
			drawPage(13, 236, 1);
		}
	}

	//Called after a confirm: the field is drawn again into g, under the page that follows
	//(dialog pages draw over the last frame).
	final void redrawField(Graphics g) {
		redrawNeeded = true;
		drawScene(g);
	}

	/** Sets the text of the box, wrapped to width pixels in the canvas font (also at '\n'). */
	final void showText(String text, int width) {
		Font font = game.canvas.font;
		Vector wrapped = new Vector();
		int from = 0;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				wrapped.addElement(text.substring(from, i));
				from = i + 1;
			} else if (font.substringWidth(text, from, i + 1 - from) > width) {
				wrapped.addElement(text.substring(from, i));
				from = i;
			}
		}
		if (from < text.length()) {
			wrapped.addElement(text.substring(from));
		}
		lines = new String[wrapped.size()];
		wrapped.copyInto(lines);
		lineCount = lines.length;
		scrollOffset = 0;
	}

	/** Draws the current page, pageRows lines 20 pixels apart, in the colour the caller set. */
	final void drawPage(int x, int y, int flag) {
		for (int i = scrollOffset; i < lineCount && i < scrollOffset + pageRows; i++) {
			BaseCanvas.drawText(game.graphics, lines[i], x, y + (i - scrollOffset) * 20, Graphics.TOP | Graphics.LEFT);
		}
	}
}
