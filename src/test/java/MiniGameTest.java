import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * The three mini-games from their NPCs on the town map of data/field.py: fishing (page 8, state 21),
 * the couplet quiz (page 9, state 22) and dice (page 7, state 23). Too little gold: MallTest.
 */
public class MiniGameTest {

	static final int FIRE = Host.FIRE, RSK = Host.RSK, DOWN = Host.DOWN, RIGHT = Host.RIGHT;

	static GameState g;

	@After
	public void realDice() throws Exception {
		Host.roll(-1);
	}

	static void field() throws Exception {
		if (Host.midlet == null) {
			Host.toField();
		}
		g = Host.game;
		if (g.state != -10) {
			g.returnToField();
		}
	}

	/** Talks to the NPC at (x, y) through its words to its page. */
	static void talk(int x, int y, int state) throws Exception {
		Host.talk(x, y);
		assertEquals(state, g.state);
		assertEquals(0, g.subState);
	}

	static int get(String name) throws Exception {
		return ((Number) Host.get(name)).intValue();
	}

	/** Fishing: 100 gold, ten rounds of the moving marker, one fish (item 11) for each hit. */
	@Test
	public void fishingPaysAFishPerHit() throws Exception {
		field();
		g.gold = 150;
		int fish = Host.count(0, 11);
		talk(7, 13, 21);
		Host.press(FIRE);
		assertEquals(50, g.gold);
		int hits = 0;
		for (int round = 1; round <= 10; round++) {
			assertEquals("round " + round, 1, g.subState);
			Host.draw();
			if (round % 2 == 1) {
				aim();
			} else {
				Host.press(FIRE);
			}
			Host.waitFor("the round's end", new Host.Condition() {
				public boolean holds() {
					return g.subState == 2 || g.subState == 3;
				}
			});
			if (g.subState == 2) {
				hits++;
			}
			Host.draw();
			Host.press(FIRE);
		}
		assertTrue("hits " + hits, hits > 0);
		assertEquals("the catch after ten rounds", 4, g.subState);
		Host.draw();
		Host.press(FIRE);
		assertEquals(fish + hits, Host.count(0, 11));
		assertEquals(5, g.subState);
		Host.press(RSK);
		assertEquals(-10, g.state);
		assertEquals(50, g.gold);
	}

	/** Presses FIRE while the marker is over the fish (the window of the fishing tables). */
	static void aim() throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			int round = get("fishRoundIndex");
			int kind = ((byte[]) Host.get("fishKinds"))[round];
			int target = ((short[][]) Host.get("fishPositions"))[kind][get("fishSpot")];
			byte[] margin = ((byte[][]) Host.get("hitMargins"))[kind];
			int range = ((byte[]) Host.get("hitWindows"))[round];
			int lap = get("markerX");
			if (lap + 7 > target + margin[0] && lap + 13 < target + range - margin[1] - 4) {
				Host.canvas.keyPressed(FIRE);
				while (g.subState == 1 && System.currentTimeMillis() < end) {
					Thread.sleep(1);
				}
				Host.canvas.keyReleased(FIRE);
				return;
			}
			Thread.sleep(1);
		}
	}

	/** Picks the right second line of the couplet shown. */
	static void answer(boolean right) throws Exception {
		int[][] f = (int[][]) Host.get("quizOptions");
		int pick = 0;
		while ((f[pick][2] == 1) != right) {
			pick++;
		}
		Host.press(DOWN, pick);
		assertEquals(pick, get("selectedIndex3"));
		Host.press(FIRE);
	}

	/** Couplets: 100 gold, a wrong line ends the streak and pays 10 gold a line. */
	@Test
	public void quizPaysTheStreak() throws Exception {
		field();
		g.gold = 100;
		talk(10, 18, 22);
		Host.press(FIRE);
		assertEquals(0, g.gold);
		for (int i = 0; i < 3; i++) {
			assertEquals(1, g.subState);
			Host.draw();
			answer(true);
		}
		answer(false);
		assertEquals(2, g.subState);
		assertEquals(3, get("combo"));
		Host.press(FIRE);
		assertEquals(5, g.subState);
		Host.draw();
		Host.press(FIRE);
		assertEquals(-10, g.state);
		assertEquals(30, g.gold);
	}

	/** Ten right lines win a prize of prizeTable; row 3 is material 0 (list 6), not item 0. */
	@Test
	public void quizTenInARowWinsTheMaterial() throws Exception {
		field();
		g.gold = 100;
		int items = Host.count(0, 0);
		int materials = Host.count(6, 0);
		talk(10, 18, 22);
		Host.press(FIRE);
		for (int i = 0; i < 10; i++) {
			answer(true);
		}
		assertEquals(3, g.subState);
		Host.roll(3);
		Host.press(FIRE);
		assertEquals(4, g.subState);
		Host.draw();
		Host.press(FIRE);
		assertEquals(-10, g.state);
		assertEquals(materials + 1, Host.count(6, 0));
		assertEquals(items, Host.count(0, 0));
		assertEquals(0, g.gold);
	}

	/** Places the two chips at buttons a and b (0 big, 1 small, 2..7 totals 3..8). */
	static void bet(int a, int b) throws Exception {
		Host.press(FIRE);
		assertEquals(-1, g.subState);
		Host.press(RIGHT, a);
		Host.press(FIRE);
		assertEquals(3, g.subState);
		Host.press(FIRE);
		Host.press(RIGHT, b);
		Host.press(FIRE);
	}

	/** Rolls the cup (RSK) to rollTable[n] and waits for the result. */
	static void shake(int n) throws Exception {
		Host.roll(n);
		Host.press(RSK);
		Host.waitFor("the dice", new Host.Condition() {
			public boolean holds() {
				return g.subState == 7 || g.subState == 8;
			}
		});
		Host.draw();
	}

	/** Dice: big pays 200 and the exact total 400 for a 100-gold chip. */
	@Test
	public void diceBigAndTotalPay() throws Exception {
		field();
		g.gold = 1000;
		talk(4, 18, 23);
		bet(0, 6);
		assertEquals(5, g.subState);
		assertEquals(800, g.gold);
		shake(3); // a 7
		assertEquals(7, g.subState);
		Host.press(FIRE);
		assertEquals(9, g.subState);
		assertEquals(1400, g.gold);
		Host.press(RSK);
		assertEquals(-10, g.state);
	}

	/** Big and small together are refused without a second stake; a roll matching no chip loses both. */
	@Test
	public void diceRefusesBothSidesAndLoses() throws Exception {
		field();
		g.gold = 1000;
		talk(4, 18, 23);
		bet(0, 1);
		assertEquals(4, g.subState);
		assertEquals(900, g.gold);
		Host.press(FIRE);
		assertEquals(2, g.subState);
		Host.press(RIGHT, 2);
		Host.press(FIRE);
		assertEquals(5, g.subState);
		shake(0); // a 4: neither big nor 3
		assertEquals(8, g.subState);
		Host.press(FIRE);
		assertEquals(800, g.gold);
		Host.press(FIRE);
		assertEquals("another round", -1, g.subState);
		Host.press(RSK);
		Host.press(RSK);
		assertEquals(-10, g.state);
	}
}
