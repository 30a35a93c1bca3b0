/*
 * Walks the town's NPC services through the host harness: buying and selling at the herbalist, and
 * the refusal of an accessory and of an SMS weapon. It also covers the portable shop's surcharge,
 * forge crafting from materials or with gold, and the gold-shortage offers that open the mall and
 * return. The inn and the world map's zoom are covered last. Every test shares one running game,
 * so field() first walks back to the town field from wherever the last test stopped. Each test
 * also sets its own gold and items before acting; waitMap waits out map changes and pick moves the
 * list cursor to an item id.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;



import org.junit.Test;

/**
 * NPC service pages from the town map of data/field.py (shops, forge, inn), the portable shop and the
 * world map. Prices are those of data/tables.py (item 0: 20, material 15: 400).
 */
public class ShopTest {

	static final int FIRE = Host.FIRE, RSK = Host.RSK, UP = Host.UP, DOWN = Host.DOWN, LEFT = Host.LEFT,
			RIGHT = Host.RIGHT;
	static final int TOWN = 22, INN = 54;

	/** On the town field, whatever an earlier test left. */
	static GameState field() throws Exception {
		// The MIDlet is started only once; later tests reuse it and first leave any screen for the
		// field (state -10).
		if (Host.midlet == null) {
			Host.toField();
		}
		GameState g = Host.game;
		if (g.state != -10) {
			g.returnToField();
		}
		// A test that ended in the inn leaves it from (7, 18) by stepping DOWN, so every test
		// starts on map TOWN.
		if (g.engine.mapIndex == INN) {
			Host.stand(7, 18, 0);
			Host.press(DOWN);
			waitMap(TOWN);
		}
		return g;
	}

	/**
	 * stepFrames 0 means the walk onto map m is finished and keys act again.
	 */
	static void waitMap(final int m) throws Exception {
		Host.waitFor("map " + m, new Host.Condition() {
			public boolean holds() {
				return Host.game.engine.mapIndex == m && Host.game.engine.stepFrames == 0;
			}
		});
	}

	/**
	 * Stops after 20 presses, so an id not in the list fails no assertion here; elementAt throws
	 * if the list is empty.
	 */
	static void pick(int list, int id) throws Exception {
		for (int i = 0; i < 20 && ((int[]) Host.game.itemLists[list].elementAt(Host.game.cursorIndex))[0] != id; i++) {
			Host.press(DOWN);
		}
	}

	@Test
	public void shopBuysAndSells() throws Exception {
		GameState g = field();
		g.gold = 1000;
		g.addItemValue(1, 56, 1);
		g.addItemValue(1, 8, 1);
		int had = Host.count(0, 0);
		// State -19 is the NPC's service page, -121 its buy list. The quantity comes from the FIRE
		// presses, so only more than one is required, at 20 each; e.g. 5 bought leaves 1000 - 100
		// = 900.
		Host.talk(3, 4); // page 0, the herbalist
		assertEquals(-19, g.state);
		Host.press(FIRE);
		assertEquals(-121, g.state);
		Host.draw();
		Host.press(FIRE);
		Host.press(DOWN);
		Host.press(FIRE);
		Host.draw();
		Host.press(FIRE);
		int bought = Host.count(0, 0) - had;
		assertTrue("bought " + bought, bought > 1);
		assertEquals("20 each", 1000 - 20 * bought, g.gold);
		Host.press(FIRE);
		Host.press(RSK);
		assertEquals(-19, g.state);
		// The second page entry is selling (-119), which pays a quarter of the price: 20 / 4 = 5
		// gold each.
		Host.press(DOWN);
		Host.press(FIRE);
		assertEquals(-119, g.state);
		pick(0, 0);
		int gold = g.gold;
		Host.press(FIRE);
		Host.press(DOWN);
		Host.press(FIRE);
		Host.press(FIRE);
		Host.draw();
		Host.press(FIRE);
		int sold = had + bought - Host.count(0, 0);
		assertTrue("sold " + sold, sold > 1);
		assertEquals("a quarter of 20 each", gold + 5 * sold, g.gold);
		gold = g.gold;
		// Two RIGHT presses reach the equipment tab. The accessory (id 56) is refused with
		// subState 4 and the weapon (id 8) with subState 5, and gold and both counts stay the
		// same.
		Host.press(RIGHT);
		Host.press(RIGHT); // equipment
		pick(1, 56);
		Host.press(FIRE);
		assertEquals("an accessory is refused", 4, g.subState);
		Host.draw();
		Host.press(FIRE);
		pick(1, 8);
		Host.press(FIRE);
		assertEquals("an SMS weapon is refused", 5, g.subState);
		Host.press(FIRE);
		assertEquals(gold, g.gold);
		assertEquals(1, Host.count(1, 56));
		assertEquals(1, Host.count(1, 8));
		Host.press(RSK);
		Host.press(RSK);
		assertEquals(-10, g.state);
	}

	@Test
	public void portableShopKeepsItsRate() throws Exception {
		GameState g = field();
		g.gold = 1000;
		Host.press(RSK);
		Host.press(DOWN, 3);
		Host.press(FIRE);
		assertEquals(-112, g.state);
		// Each pass buys one item at 1.2 × 20 = 24. The second pass comes after backing out of the
		// list and shows the rate holds, giving 1000 - 48.
		Host.press(FIRE); // entry 0: page 0
		assertEquals(-19, g.state);
		for (int i = 1; i <= 2; i++) { // the second time after backing out of the list
			Host.press(FIRE);
			Host.press(FIRE);
			Host.press(FIRE);
			Host.press(FIRE);
			assertEquals("1.2 times 20", 1000 - 24 * i, g.gold);
			Host.press(FIRE);
			Host.press(RSK);
		}
		Host.press(RSK);
		assertEquals(-112, g.state);
		Host.press(RSK);
		Host.press(RSK);
		assertEquals(-10, g.state);
		// The herbalist charges the plain 20 again after the portable shop, so gold ends at 1000 -
		// 48 - 20 = 932.
		Host.talk(3, 4); // an NPC shop after the portable one
		Host.press(FIRE);
		Host.press(FIRE);
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals(1000 - 48 - 20, g.gold);
		Host.press(FIRE);
		Host.press(RSK);
		Host.press(RSK);
		assertEquals(-10, g.state);
	}

	@Test
	public void forgeCraftsAndEquips() throws Exception {
		GameState g = field();
		// slotOrder starts null; reading slotOrder[0] after equipping also shows the forge filled
		// it.
		g.slotOrder = null; // as after a new game
		g.addItemValue(6, 9, 1); // equip 0: stone 9 and gold thread 8
		g.addItemValue(6, 8, 1);
		int had = Host.count(1, 0);
		Host.talk(9, 9); // page 4, the smith
		assertEquals(-19, g.state);
		Host.press(FIRE);
		assertEquals(-82, g.state);
		Host.draw();
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals(had + 1, Host.count(1, 0));
		assertEquals(0, Host.count(6, 9));
		assertEquals(0, Host.count(6, 8));
		Host.press(FIRE);
		assertEquals("the offer to equip", 4, g.subState);
		Host.draw();
		Host.press(FIRE);
		assertEquals(0, g.subState);
		assertEquals(0, g.equipped[g.slotOrder[0]][0]);
		Host.press(RSK);
		Host.press(RSK);
		assertEquals(-10, g.state);
	}

	@Test
	public void forgePaysGoldForWhatIsMissing() throws Exception {
		GameState g = field();
		g.gold = 1000;
		// Three stones 15 are needed and two are held, so one is bought at 400: 1000 - 400 = 600.
		// The held materials are used up as well.
		g.addItemValue(6, 15, 2); // equip 6 needs stone 15 x3, thread 8, demon core 17
		g.addItemValue(6, 8, 1);
		g.addItemValue(6, 17, 1);
		Host.talk(9, 9);
		Host.press(FIRE);
		Host.press(DOWN, 6);
		Host.press(FIRE);
		assertEquals("materials short", 1, g.subState);
		Host.press(FIRE);
		assertEquals("the gold offer", 10, g.subState);
		Host.draw();
		Host.press(FIRE);
		assertEquals("one stone at 400", 600, g.gold);
		assertEquals(0, Host.count(6, 15));
		assertEquals(0, Host.count(6, 8));
		assertEquals(0, Host.count(6, 17));
		assertEquals(1, Host.count(1, 6));
		Host.press(FIRE);
		Host.press(FIRE);
		// The crafted item (list 1, id 6) is kept even though the hero's level is too low to equip
		// it.
		assertEquals("level too low", 6, g.subState);
		Host.press(FIRE);
		Host.press(RSK);
		Host.press(RSK);
		Host.press(RSK);
		assertEquals(-10, g.state);
	}

	@Test
	public void goldOffersOpenTheMallAndReturn() throws Exception {
		GameState g = field();
		g.gold = 0;
		Host.talk(3, 4);
		Host.press(FIRE);
		Host.press(DOWN);
		Host.press(FIRE);
		Host.press(FIRE);
		Host.press(FIRE);
		// With 0 gold the buy is refused (subState 2). Two FIREs open the mall (state -86,
		// chapterIndex 1), and RSK returns to the buy list on the same entry (selectedIndex3 1).
		assertEquals("not enough gold", 2, g.subState);
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals("the mall", -86, g.state);
		assertEquals(1, g.chapterIndex);
		Host.draw();
		Host.press(RSK);
		assertEquals(-121, g.state);
		assertEquals("back on the same goods", 1, g.selectedIndex3);
		Host.press(RSK);
		Host.press(RSK);
		// 99 removes whatever earlier tests left, so equip 0 lacks materials and the forge's
		// shortage offer (subState 11) leads to the mall.
		g.consumeItemValue(6, 9, 99); // no materials for equip 0
		g.consumeItemValue(6, 8, 99);
		Host.talk(9, 9);
		Host.press(FIRE);
		Host.press(FIRE);
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals("not enough gold", 11, g.subState);
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals("the mall", -86, g.state);
		Host.press(RSK);
		assertEquals(-82, g.state);
		Host.press(RSK);
		Host.press(RSK);
		assertEquals(-10, g.state);
	}

	@Test
	public void innRefillsForFiveHundred() throws Exception {
		GameState g = field();
		Host.stand(15, 14, 1);
		Host.press(UP); // the inn's door
		waitMap(INN);
		g.gold = 499;
		// This NPC first offers the save point (state 100), then the inn's question (state -126).
		// 499 gold is refused, since a stay costs 500.
		Host.talk(4, 2); // page 10: save first, then the rest
		assertEquals(100, g.state);
		Host.press(FIRE);
		Host.waitFor("the inn's question", new Host.Condition() {
			public boolean holds() {
				return Host.game.state == -126;
			}
		});
		Host.press(FIRE);
		assertEquals("refused", 2, g.subState);
		Host.press(FIRE);
		Host.press(FIRE);
		assertEquals("the mall", -86, g.state);
		Host.press(RSK);
		assertEquals(-126, g.state);
		assertEquals(499, g.gold);
		// Stats 0 and 2 are lowered for four units; a stay at 600 leaves 100 and sets them back to
		// stats 1 and 3.
		g.gold = 600;
		for (int i = 0; i < 4; i++) {
			g.unitStats[i][0] = 1;
			g.unitStats[i][2] = 0;
		}
		Host.press(FIRE);
		assertEquals(100, g.gold);
		for (int i = 0; i < 4; i++) {
			assertEquals(g.unitStats[i][1], g.unitStats[i][0]);
			assertEquals(g.unitStats[i][3], g.unitStats[i][2]);
		}
		Host.press(FIRE);
		assertEquals(-10, g.state);
	}

	@Test
	public void worldMapZoomsIntoTheTowns() throws Exception {
		GameState g = field();
		int[] towns = { 1, 6, 7 };
		for (int t = 0; t < towns.length; t++) {
			// LSK then '0' opens the world map (state 24) on region 1. One RIGHT and two LEFT
			// presses show the cursor stops at 0. Then RIGHT towns[t] times and FIRE set
			// battleResult to t + 1, and the zoom ends at animFrame 3.
			Host.press(Host.LSK);
			Host.press('0');
			assertEquals(24, g.state);
			assertEquals("the current region", 1, g.selectedIndex2);
			Host.press(RIGHT);
			Host.press(LEFT, 2);
			assertEquals(0, g.selectedIndex2);
			Host.press(RIGHT, towns[t]);
			Host.press(FIRE);
			assertEquals(t + 1, g.battleResult);
			Host.waitFor("the zoom", new Host.Condition() {
				public boolean holds() throws Exception {
					return Host.game.animFrame == 3;
				}
			});
			assertNotNull("shop icons", g.engine.icons[9]);
			Host.draw();
			Host.press(RIGHT);
			assertEquals(1, g.selectedIndex2);
			Host.press('0');
			assertEquals(-10, g.state);
		}
	}
}
