/*
 * Drives saving through the host harness and checks what lands in the record stores. A save is
 * made at the inn's save point and through the system menu, and the menu refuses when the save
 * item is gone. The raw records in stores "s", "kaka", "duanxin" and "money" are read back and
 * checked byte by byte and field by field. The game state is then changed, and the game-over
 * menu's first entry loads the save again. A text snapshot from saved() must match the one taken
 * right after saving.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Saving (save point, system menu, the refusal without the save item), the stores a save writes
 * (shared/design/DATA.md section 7), and the game-over "try again" that loads them back.
 */
public class SaveTest {

	static final int FIRE = Host.FIRE, RSK = Host.RSK, UP = Host.UP, DOWN = Host.DOWN;
	/**
	 * INN is the map the town's door at (15, 14) leads to; FOREST and PATH are map indices into
	 * doneEvents and switchTiles.
	 */
	static final int TOWN = 22, INN = 54, FOREST = 5, PATH = 6;

	static GameState g;

	static void field() throws Exception {
		MenuTest.field();
		g = Host.game;
	}

	/**
	 * Waits up to 30000 ms for canvas state 30, game state -10 and an idle host, so a save or a
	 * load has finished before any record or field is read.
	 */
	static void waitField() throws Exception {
		Host.waitFor("the field", new Host.Condition() {
			public boolean holds() {
				return Host.canvas.state == 30 && g.state == -10 && Host.idle();
			}
		}, 30000);
	}

	/** System menu entry 2, confirmed: the save item is used up. */
	static void menuSave() throws Exception {
		// RSK opens the system menu and two DOWN presses reach entry 2; the first FIRE only asks
		// (state 100), the second saves.
		Host.press(RSK);
		Host.press(DOWN);
		Host.press(DOWN);
		Host.press(FIRE);
		assertEquals(100, g.state);
		Host.press(FIRE);
		waitField();
	}

	/**
	 * Passing false means a store that was never written throws instead of being created empty;
	 * the store is closed again after each read.
	 */
	static byte[] record(String store, int id) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		byte[] b = rs.getRecord(id);
		rs.closeRecordStore();
		return b;
	}

	/**
	 * Each "kaka" record holds one string written as modified UTF-8 behind a two-byte length, so
	 * readUTF reads all of it.
	 */
	static String text(int id) throws Exception {
		return new DataInputStream(new ByteArrayInputStream(record("kaka", id))).readUTF();
	}

	/**
	 * Big-endian int; the top byte is left signed so the sign carries, while the rest are masked,
	 * e.g. bytes 0, 0, 0x10, 0xE1 give 4321.
	 */
	static int int4(byte[] b, int i) {
		return b[i] << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | b[i + 3] & 0xff;
	}

	/**
	 * Same layout as the item records: {3, 2} becomes "3#2#@".
	 */
	static String list(Vector v) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			int[] e = (int[]) v.elementAt(i);
			s.append(e[0]).append('#').append(e[1]).append("#@");
		}
		return s.toString();
	}

	/** Everything a save keeps. */
	static String saved() throws Exception {
		// Only the first 200 characters of unitStats go in, and substring throws if the text is
		// shorter; list 4 is left out of the snapshot.
		GameRoot e = g.engine;
		StringBuffer s = new StringBuffer();
		s.append(e.mapIndex).append(' ').append(e.heroX).append(',').append(e.heroY).append(" face ")
				.append(e.heroFacing).append(" gold ").append(g.gold).append(" quests ").append(g.mainQuestCount);
		for (int i = 0; i < 7; i++) {
			if (i != 4) {
				s.append(" list").append(i).append(' ').append(list(g.itemLists[i]));
			}
		}
		s.append(Arrays.deepToString(g.unitStats).substring(0, 200)).append(Arrays.deepToString(g.equipped))
				.append(Arrays.toString(g.roster[0])).append(Arrays.deepToString((short[][]) Host.get("skillLevels")))
				.append(Arrays.toString((byte[]) Host.get("skillStages")))
				.append(Arrays.deepToString((short[][]) Host.get("slotIcons")))
				.append(Arrays.toString((byte[]) Host.get("damageFactors"))).append(" acc ").append(g.accessoryFlag)
				.append(" done ").append(e.doneEvents[FOREST]).append(" switch ").append(e.switchTiles[PATH][0]);
		return s.toString();
	}

	@Test
	public void savePointKeepsTheItemTheMenuUsesItAndRefusesWithout() throws Exception {
		field();
		// Holding UP from (15, 14) walks through the inn's door; stepFrames 0 shows the step into
		// the inn has ended.
		Host.stand(15, 14, 1);
		Host.hold(UP, 150);
		Host.waitFor("the inn", new Host.Condition() {
			public boolean holds() {
				return g.engine.mapIndex == INN && g.engine.stepFrames == 0;
			}
		});
		// One save item (list 0, id 14) is given, so the check below shows the save point leaves
		// it untouched.
		g.addItemValue(0, 14, 1);
		Host.stand(10, 3, 1);
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals("the save point", 100, g.state);
		Host.press(FIRE);
		waitField();
		// Byte 0 of record s/2 is the map index, so INN proves this save was written inside the
		// inn.
		assertEquals(1, Host.canvas.saveInfo[0]);
		assertEquals(1, Host.count(0, 14));
		assertEquals(INN, record("s", 2)[0]);

		// Byte 2 of s/2 is the y cell; 10 here tells this save apart from the one at the save
		// point.
		Host.stand(7, 10, 0);
		menuSave();
		assertEquals(0, Host.count(0, 14));
		assertEquals(10, record("s", 2)[2]);

		// With no save item the menu runs through two messages (subStates 1 and 2) and then back
		// to the menu (state 110), and s/2 keeps y 10.
		Host.stand(7, 12, 0);
		Host.press(RSK);
		Host.press(DOWN);
		Host.press(DOWN);
		Host.press(FIRE);
		assertEquals("幻忆丸已用尽", 1, g.subState);
		Host.press(FIRE);
		assertEquals("可在随身商店里购买", 2, g.subState);
		Host.press(FIRE);
		assertEquals(110, g.state);
		assertEquals(0, g.subState);
		assertEquals("nothing saved", 10, record("s", 2)[2]);
		Host.press(RSK);
	}

	@Test
	public void storesAreWrittenAsLaidOutAndTryAgainRestoresThem() throws Exception {
		field();
		short[][] skills = (short[][]) Host.get("skillLevels");
		byte[] stage = (byte[]) Host.get("skillStages");
		short[][] looks = (short[][]) Host.get("slotIcons");
		byte[] block = (byte[]) Host.get("damageFactors");
		// Each value set here differs from a new game, so a store that is not written or not
		// loaded shows up in a record or in the snapshot.
		g.gold = 4321;
		g.addItemValue(0, 3, 2);
		g.addItemValue(0, 14, 1);
		g.addItemValue(1, 9, 1);
		g.addItemValue(6, 4, 3);
		g.setItemValue(5, 1, 2);
		g.equipped[0][1] = 36;
		g.mainQuestCount = 2;
		g.accessoryFlag = 1;
		g.unitStats[0][10] = 77;
		skills[0][5] = 2;
		stage[0] = 2;
		looks[0][3] = 9;
		block[0] = 2;
		g.engine.doneEvents[FOREST] |= 1 << 3;
		g.engine.switchTiles[PATH][0] = 5;
		Host.stand(4, 16, 0);
		// The save item (list 0, id 14) is used up by this save, which is why record 3 below holds
		// only "3#2#@".
		menuSave();
		String before = saved();

		// Record s/2 is 21 bytes, with map, x and y in bytes 0 to 2; s/8 holds one int per map, so
		// FOREST's flags start at 5 * 4 = 20; s/(9 + PATH) holds the switch tiles of PATH.
		byte[] s2 = record("s", 2);
		assertEquals(21, s2.length);
		assertEquals(g.engine.mapIndex, s2[0]);
		assertEquals(4, s2[1]);
		assertEquals(16, s2[2]);
		assertEquals(2, s2[19]);
		assertEquals(4321, int4(record("s", 3), 0));
		assertEquals(1 << 3, int4(record("s", 8), FOREST * 4));
		byte[] tiles = record("s", 9 + PATH);
		assertEquals(20, tiles.length);
		assertEquals(5, tiles[0]);
		String stats = text(1);
		assertTrue(stats.startsWith(g.unitStats[0][0] + "#"));
		// A limit of -1 keeps trailing empty strings, so pieces minus one is the exact separator
		// count: "a#b#" splits into 3, giving 2.
		assertEquals(52, stats.split("#", -1).length - 1);
		assertEquals(4, stats.split("@", -1).length - 1);
		assertEquals("1#0#1#", text(2));
		assertEquals("3#2#@", text(3));
		assertEquals("9#1#@", text(4));
		assertEquals("0#1#1#1#", text(7));
		// Record 8 begins with the first equipped row, where slot 1 was set to 36 and the empty
		// slots read -1.
		assertTrue(text(8).startsWith("-1#36#-1#-1#@"));
		assertTrue(text(9).startsWith("0#0#0#0#0#2#"));
		assertEquals("2#1#1#1#", text(10));
		assertEquals("1#2#@", text(16));
		assertTrue(text(17).startsWith("0#4#6#9#@"));
		assertEquals("2#1#1#1#", text(18));
		assertEquals("4#3#@", text(23));
		// Without a limit split drops trailing empty strings, so the count of 16 does not include
		// a trailing separator.
		assertEquals(16, new DataInputStream(new ByteArrayInputStream(record("duanxin", 1))).readUTF().split("#").length);
		assertEquals(4321, int4(record("money", 1), 0));

		// play on, then lose: "try again" (entry 0 of the game-over menu) loads the save
		g.gold = 1;
		// All seven lists are cleared, list 4 as well, although saved() does not compare it.
		for (int i = 0; i < 7; i++) {
			g.itemLists[i].removeAllElements();
		}
		g.equipped[0][1] = -1;
		g.mainQuestCount = 3;
		g.accessoryFlag = 0;
		g.unitStats[0][10] = 0;
		skills[0][5] = 0;
		stage[0] = 1;
		looks[0][3] = 10;
		block[0] = 1;
		g.engine.doneEvents[FOREST] = 0;
		g.engine.switchTiles[PATH][0] = 0;
		Host.stand(6, 18, 1);
		assertNotEquals(before, saved());
		// The game-over screen is set up by hand: two labels, cursor 0, state 41. FIRE then picks
		// entry 0, which must load the save.
		g.menuLabels = new String[] { "再接再励", "退出游戏" };
		g.buttonCursor = 0;
		g.state = 41;
		Host.press(FIRE);
		waitField();
		assertEquals(before, saved());
	}
}
