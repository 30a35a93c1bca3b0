/*
 * Drives the role menu and the system menu of the running game through Host's key presses,
 * checking the logic state codes, cursor fields and stats after each step. Every test first calls
 * field(), which starts the game once per JVM and backs out to the field (state -10). All tests
 * share that one GameState, so a test that changes HP, MP, levels or equipment sets them back
 * before it ends. pixel() paints the logic's screen into an image of its own to read one colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The role menu (left soft key: party page, equipment, items, spells, quests, world map key) and the
 * system menu (right soft key: its seven entries), from the field of a new game.
 */
public class MenuTest {

	static final int FIRE = Host.FIRE, LSK = Host.LSK, RSK = Host.RSK, UP = Host.UP, DOWN = Host.DOWN,
			LEFT = Host.LEFT, RIGHT = Host.RIGHT;

	/**
	 * The shared game's logic, set anew by each field() call.
	 */
	static GameState g;

	/** On the field of a new game; menus an earlier test left open are closed by their own key. */
	static GameState field() throws Exception {
		// Only the first test pays for starting the emulator; later tests reuse the same game.
		if (Host.midlet == null) {
			Host.toField();
		}
		g = Host.game;
		// Each right soft key closes one menu level; six presses cover any nesting an earlier test
		// left, and the assertion fails if the field still isn't reached.
		for (int i = 0; i < 6 && g.state != -10; i++) {
			Host.press(RSK);
		}
		assertEquals(-10, g.state);
		return g;
	}

	/** Paints the logic's screen directly, so a fault in a draw shows as an exception. */
	static int pixel(int x, int y) {
		Image img = Image.createImage(240, 320);
		g.drawScreen(img.getGraphics());
		int[] p = new int[1];
		img.getRGB(p, 0, 240, x, y, 1, 1);
		// The mask drops the alpha byte, so a pixel read as 0xFFDD3C2F compares equal to the
		// 0xDD3C2F constants below.
		return p[0] & 0xffffff;
	}

	/**
	 * The search has no bound, so the id must be in the list; then one key per step moves the
	 * cursor, and each press waits for the frame loop, so cursorIndex is current before the next
	 * comparison.
	 */
	static void cursorTo(int list, int id) throws Exception {
		int i = 0;
		while (((int[]) g.itemLists[list].elementAt(i))[0] != id) {
			i++;
		}
		while (g.cursorIndex != i) {
			Host.press(g.cursorIndex < i ? DOWN : UP);
		}
	}

	/** Member 2 joins: the role menu pages through members 0 and 2. */
	static void twoMembers() {
		g.roster[0][2] = 0;
		g.engine.party = new byte[] { 0, 2 };
	}

	@Test
	public void partyPageShowsEachMemberAndKeepsTheStats() throws Exception {
		field();
		twoMembers();
		int[] stats = g.unitStats[0].clone();
		// With the weapon on, stat 4 (attack) must show the base value plus equipStats[0][0].
		g.equipped[0][0] = 0;//a weapon on: the page shows the stats with it
		Host.press(LSK);
		assertEquals(111, g.state);
		int atk = ((short[][]) Host.get("equipStats"))[0][0];
		assertEquals(stats[4] + atk, g.unitStats[0][4]);
		assertEquals("full HP bar", 0xDD3C2F, pixel(200, 30));
		Host.press(RIGHT);
		assertEquals(2, g.slotOrder[g.selectedIndex2]);
		g.unitStats[2][0] = 1;
		// At 1 HP the bar's pixel turns to the empty colour; HP is restored at once so later
		// paints and tests see a full bar.
		assertEquals("short HP bar", 0x563717, pixel(200, 30));
		g.unitStats[2][0] = g.unitStats[2][1];
		Host.press(RIGHT);
		// RIGHT past the second member wraps to index 0, and LEFT goes back to 1.
		assertEquals(0, g.selectedIndex2);
		Host.press(LEFT);
		assertEquals(1, g.selectedIndex2);
		Host.press(UP);
		assertEquals("entries wrap", 2, g.selectedIndex3);
		Host.press(DOWN);
		assertEquals(0, g.selectedIndex3);
		Host.press(RSK);
		assertEquals(-10, g.state);
		Host.press(LSK);
		Host.press(RSK);
		assertEquals("menu visits leave the stats alone", stats[4], g.unitStats[0][4]);
		// Taking the weapon off must leave every stat exactly as it was before the menu was
		// opened.
		g.equipped[0][0] = -1;
		assertTrue(Arrays.equals(stats, g.unitStats[0]));
	}

	@Test
	public void equipAndUnequipChangeTheStatsAndLevelsAreChecked() throws Exception {
		field();
		g.addItemValue(1, 0, 1);//weapon of member 0, level 1
		g.addItemValue(1, 1, 1);//level 4
		int atk = g.unitStats[0][4];
		int bonus = ((short[][]) Host.get("equipStats"))[0][0];
		// Precondition for the refusal below: item 1 needs a higher level than member 0 has.
		assertTrue(g.requiredLevels[1] > g.unitStats[0][8]);
		Host.press(LSK);
		Host.press(FIRE);
		assertEquals(-88, g.state);
		Host.press(FIRE);
		assertEquals(-26, g.state);
		cursorTo(2, 0);
		Host.press(FIRE);
		assertEquals(-88, g.state);
		assertEquals(0, g.equipped[0][0]);
		assertEquals(atk + bonus, g.unitStats[0][4]);
		assertEquals(0, Host.count(1, 0));

		Host.press(FIRE);
		cursorTo(2, 1);
		Host.press(FIRE);
		assertEquals("要N级才能装备", 1, g.subState);
		assertEquals(0, g.equipped[0][0]);
		Host.press(FIRE);
		assertEquals(0, g.subState);

		// Choosing the entry with id 100 takes the weapon off, and the weapon goes back into the
		// bag.
		cursorTo(2, 100);
		Host.press(FIRE);
		assertEquals(-1, g.equipped[0][0]);
		assertEquals(atk, g.unitStats[0][4]);
		assertEquals(1, Host.count(1, 0));
		field();
		assertEquals(atk, g.unitStats[0][4]);
	}

	@Test
	public void itemsHealInTheFieldAndBattleOnlyOnesAreRefused() throws Exception {
		field();
		g.addItemValue(0, 0, 2);//HP
		g.addItemValue(0, 8, 1);//revive: battle only
		g.addItemValue(0, 11, 1);//fish: +50 HP and MP
		int[] s = g.unitStats[0];
		// HP at 1 gives the potion something to heal.
		s[0] = 1;
		Host.press(LSK);
		Host.press(DOWN);
		Host.press(FIRE);
		assertEquals(25, g.state);
		cursorTo(0, 0);
		Host.press(FIRE);
		assertEquals("choose the member", 1, g.subState);
		Host.press(FIRE);
		assertEquals(s[1], s[0]);
		Host.press(FIRE);
		assertEquals(1, Host.count(0, 0));

		// A second potion at full HP is refused (subState 8), and backing out with two right soft
		// keys leaves the count at 1.
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals("无需使用此物品", 8, g.subState);
		Host.press(RSK);
		Host.press(RSK);
		assertEquals(1, Host.count(0, 0));

		cursorTo(0, 8);
		Host.press(FIRE);
		assertEquals("只能在战斗中使用", 2, g.subState);
		Host.press(FIRE);
		assertEquals(1, Host.count(0, 8));

		s[0] = 1;
		s[2] = 1;
		cursorTo(0, 11);
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals(5, g.subState);
		// From 1 HP the fish adds 50, giving 51 unless the maximum is lower: with a maximum of 40
		// the result is 40.
		assertEquals(Math.min(s[1], 51), s[0]);
		assertEquals(Math.min(s[3], 51), s[2]);
		Host.press(FIRE);
		assertEquals(0, Host.count(0, 11));
		s[0] = s[1];
		s[2] = s[3];
	}

	@Test
	public void fieldHealsWorkOtherSpellsAndShortMpAreRefused() throws Exception {
		field();
		twoMembers();
		short[][] levels = (short[][]) Host.get("skillLevels");
		levels[2][7] = 1;//heal one
		levels[2][8] = 1;//a battle spell of the same group
		int cost = ((short[][]) Host.get("skillCosts"))[7][0];
		int power = ((short[][]) Host.get("skillPowers"))[7][0];
		int[] m0 = g.unitStats[0], m2 = g.unitStats[2];
		m0[0] = 1;
		Host.press(LSK);
		Host.press(RIGHT);
		Host.press(DOWN, 2);
		Host.press(FIRE);
		assertEquals(-80, g.state);
		Host.press(RIGHT);//the water group
		assertEquals(7, ((int[]) g.itemLists[4].elementAt(0))[0]);
		Host.press(FIRE);
		assertEquals("choose the member", 1, g.subState);
		Host.press(FIRE);
		// Heals power tenths of the maximum on top of 1 HP, capped: with maximum 200 and power 3,
		// 1 + 60 = 61.
		assertEquals(Math.min(m0[1], 1 + m0[1] * power / 10), m0[0]);
		assertEquals(m2[3] - cost, m2[2]);
		Host.press(FIRE);

		Host.press(DOWN);
		Host.press(FIRE);
		assertEquals("只能在战斗中使用", 3, g.subState);
		Host.press(FIRE);
		Host.press(UP);
		// MP one below the cost triggers the short-MP refusal.
		m2[2] = cost - 1;
		Host.press(FIRE);
		assertEquals("心力不足", 2, g.subState);
		Host.press(FIRE);
		m0[0] = m0[1];
		m2[2] = m2[3];
		levels[2][7] = levels[2][8] = 0;
	}

	@Test
	public void questListsAndWorldMapKeys() throws Exception {
		field();
		Host.press(LSK);
		// Digit keys jump straight from the role menu: '1' to the quests, '3' to tab 1 of the
		// quest screen (pressed again it closes), '0' to state 24.
		Host.press('1');
		assertEquals(-79, g.state);
		assertEquals("a new game is on main quest 1", 0, g.selectedIndex3);
		assertTrue(g.engine.lineCount > 0);
		pixel(0, 0);
		Host.press(RSK);
		assertEquals(-10, g.state);

		g.setItemValue(5, 0, 1);
		Host.press(LSK);
		Host.press('3');
		assertEquals(-79, g.state);
		assertEquals(1, g.questTab);
		pixel(0, 0);
		Host.press('3');
		assertEquals(-10, g.state);

		Host.press(LSK);
		Host.press('0');
		assertEquals(24, g.state);
		// field() closes state 24 with its own right soft key.
		field();
	}

	@Test
	public void systemMenuEntriesOpenTheirScreens() throws Exception {
		field();
		Host.press(RSK);
		assertEquals(110, g.state);
		assertEquals(7, g.menuLabels.length);
		Host.press(UP);
		assertEquals(6, g.selectedIndex3);
		Host.press(DOWN);
		assertEquals(0, g.selectedIndex3);

		// sound: the marker and the music follow
		boolean on = Host.canvas.musicOn;
		// Entry 4 toggles the sound twice; if it started off, one more press turns it on, so the
		// wait for musicPlaying can end and the last press leaves it off.
		Host.press(DOWN, 4);
		Host.press(FIRE);
		assertEquals(!on, Host.canvas.musicOn);
		Host.press(FIRE);
		assertEquals(on, Host.canvas.musicOn);
		if (!on) {
			Host.press(FIRE);
		}
		Host.waitFor("the map's music", new Host.Condition() {
			public boolean holds() {
				return Host.canvas.musicPlaying;
			}
		});
		Host.press(FIRE);
		assertFalse(Host.canvas.musicOn);
		assertFalse("music stopped", Host.canvas.musicPlaying);

		// help: ten topics; reopened at the top after scrolling
		Host.press(DOWN);
		Host.press(FIRE);
		assertEquals(-113, g.state);
		// Nine DOWN presses from the first of ten topics scroll topRow to 6.
		Host.press(DOWN, 9);
		assertEquals(6, g.topRow);
		Host.press(RSK);
		assertEquals(110, g.state);
		Host.press(DOWN, 5);
		Host.press(FIRE);
		assertEquals(0, g.topRow);
		Host.press(RSK);

		// portable shop and SMS mall open, and come back here
		Host.press(DOWN, 3);
		Host.press(FIRE);
		assertEquals(-112, g.state);
		Host.press(RSK);
		assertEquals(110, g.state);
		assertEquals(3, g.selectedIndex3);
		// Three UP presses from entry 3 reach entry 0, the mall.
		Host.press(UP, 3);
		Host.press(FIRE);
		assertEquals(-86, g.state);
		Host.press(RSK);
		assertEquals(110, g.state);

		// back to the field
		Host.press(DOWN);
		Host.press(FIRE);
		assertEquals(-10, g.state);
	}
}
