import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/**
 * SMS mall (logic state -86) from each trigger, unpaid as the product's PaletteCheck always answers;
 * then, with the test-only PaletteCheck set to paid, each reward and the ending behind the full
 * version. Places are those of data/field.py.
 */
public class MallTest {

	static final int UP = Host.UP, DOWN = Host.DOWN, LEFT = Host.LEFT, RIGHT = Host.RIGHT, FIRE = Host.FIRE,
			LSK = Host.LSK, RSK = Host.RSK;
	static final int TOWN = 22, INN = 54, FOREST = 5, PATH = 6;

	static GameState g;
	static byte[] counters0;
	static byte[][] counts0;
	static int[] levels0;

	/** Back to the product's check and a phone that bought nothing; the party's first levels. */
	@After
	public void unpaid() {
		PaletteCheck.paid = false;
		PaletteCheck.asked.removeAllElements();
		System.arraycopy(counters0, 0, g.flagCounters, 0, counters0.length);
		for (int i = 0; i < counts0.length; i++) {
			System.arraycopy(counts0[i], 0, g.menuCounts[i], 0, counts0[i].length);
		}
		g.levelCap = 30;
		g.expMultiplier = 1;
		for (int i = 0; i < levels0.length; i++) {
			g.unitStats[i][8] = levels0[i];
		}
	}

	/** System menu entry 0: every page and text of the catalogue; each purchase fails and returns. */
	@Test
	public void systemMenuUnpaid() throws Exception {
		field();
		int gold = g.gold;
		Host.press(RSK);
		Host.waitState(110);
		key(LSK);
		Host.waitState(-86);
		assertStep(0, 0);
		for (int i = 0; i < 4; i++) {
			assertText(0, i);
			key(DOWN);
		}
		assertText(0, 0);
		failedBuy(0, 0);
		for (int ch = 1; ch <= 3; ch++) {
			key(DOWN);
			key(LSK);
			assertStep(ch, 1);
			for (int i = 0; i < g.smsOffers[ch][0].length; i++) {
				assertText(ch, i);
				failedBuy(ch, i);
				key(DOWN);
			}
			key(RSK);
			assertStep(0, 0);
			assertEquals("back on the chapter's entry", ch, g.selectedIndex3);
			assertText(0, ch);
		}
		key(RSK);
		assertEquals(110, g.state);
		assertEquals(gold, g.gold);
		assertEquals(0, Host.count(1, 8));
		assertEquals(1, g.expMultiplier);
		assertEquals(30, g.levelCap);
		leave();
	}

	/** Too little gold in a shop, the forge, the three mini-games and the inn: the gold page, back. */
	@Test
	public void shortPurseUnpaid() throws Exception {
		field();
		go(TOWN);
		g.gold = 0;
		int[][] npcs = { { 9, 5, -121 }, { 9, 10, -82 }, { 7, 14, 21 }, { 10, 19, 22 }, { 4, 19, 23 } };
		for (int i = 0; i < npcs.length; i++) {
			talk(npcs[i][0], npcs[i][1], UP);
			if (g.state == -19) {
				key(LSK);
			}
			Host.waitState(npcs[i][2]);
			offerFailsAndReturns(npcs[i][2]);
		}
		go(INN);
		talk(4, 3, UP);
		offerFailsAndReturns(-126);
		assertEquals(0, g.gold);
		go(TOWN);
	}

	/** A battle lost after a save offers the revive; unpaid, the game-over menu follows. */
	@Test
	public void lostBattleUnpaid() throws Exception {
		loseScriptedFight();
		assertStep(5, 3);
		assertText(5, 0);
		failedBuy(5, 0);
		key(RSK);
		assertEquals(41, g.state);
		assertEquals("再接再励", g.menuLabels[0]);
		key(LSK);//"try again" loads the save
		field();
		assertEquals(INN, g.engine.mapIndex);
	}

	/** The level-cap prompt (a field message at boot level 30) and the sage; unpaid, the cap stays. */
	@Test
	public void levelCapUnpaid() throws Exception {
		field();
		go(FOREST);
		g.capOfferPending = 1;//as the boot sets it when every member is at 30
		g.engine.doneEvents[FOREST] &= ~(1 << 3);
		talk(5, 6, UP);//the chest: a reward message
		assertTrue(g.messageFlag > 0);
		key(FIRE);
		Host.waitState(-86);
		assertStep(4, 3);
		assertText(4, 0);
		failedBuy(4, 0);
		key(RSK);
		field();
		assertEquals(0, g.capOfferPending);
		talk(4, 20, LEFT);//the sage
		assertStep(4, 3);
		failedBuy(4, 0);
		key(RSK);
		field();
		assertEquals(30, g.levelCap);
		assertEquals(0, g.flagCounters[4]);
		setLevels(30);
		Host.press(RSK);
		Host.waitState(110);
		key(LSK);
		Host.waitState(-86);
		key(DOWN, 3);
		key(LSK);
		assertStep(0, 0);//level +1 is closed at the cap
		key(RSK);
		leave();
	}

	/** The guard offers the full version; unpaid, the way past him and the hermit's cell stay closed. */
	@Test
	public void fullVersionUnpaid() throws Exception {
		field();
		go(FOREST);
		talk(12, 20, DOWN);
		assertStep(6, 3);
		assertText(6, 0);
		failedBuy(6, 0);
		key(RSK);
		field();
		assertEquals(0, g.engine.doneEvents[FOREST] & 512);
		Host.step(DOWN);
		assertCell(12, 20);
		go(PATH);
		Host.stand(18, 5, UP);
		Host.step(UP);
		assertCell(18, 5);
		go(TOWN);
	}

	/** Paid from the system menu: the four weapons, the gold packs, triple EXP and level +1. */
	@Test
	public void paidSystemMenuRewards() throws Exception {
		field();
		PaletteCheck.paid = true;
		int gold = g.gold;
		openFromSystemMenu();
		paidBuy(3);
		assertEquals(1, g.flagCounters[5]);
		for (int id = 8; id <= 35; id += 9) {
			assertEquals(1, Host.count(1, id));
		}
		key(LSK);
		assertStep(0, 0);
		key(LSK);
		assertStep(0, 0);//bought once only

		int[] packs = { 30000, 13000, 5000 };
		int[] sms = { 2, 1, 1 };
		for (int i = 0; i < 3; i++) {
			key(DOWN);
			key(LSK);
			key(DOWN, i);
			paidBuy(sms[i]);
			assertEquals(gold += packs[i], g.gold);
			key(LSK);
			assertStep(0, 0);
			assertEquals(1, g.selectedIndex3);
			key(UP);
		}

		key(DOWN, 2);
		key(LSK);
		key(DOWN);
		paidBuy(1);
		assertEquals(50, g.flagCounters[3]);
		assertEquals(3, g.expMultiplier);
		key(LSK);
		key(LSK);
		paidBuy(1);
		assertEquals(1, g.flagCounters[2]);
		key(LSK);
		assertStep(0, 0);
		assertEquals(2, g.selectedIndex3);
		key(LSK);
		assertStep(0, 0);//permanent triple EXP is bought once only

		int[] levels = levels();
		key(DOWN);
		key(LSK);
		paidBuy(1);
		key(LSK);
		Host.waitState(55);//the level-up panel, then back in the mall
		for (int i = 0; i < 8 && g.state != -86; i++) {
			key(LSK);
		}
		assertStep(0, 0);
		for (int i = 0; i < levels.length; i++) {
			assertEquals(levels[i] + 1, g.unitStats[i][8]);
		}
		key(RSK);
		leave();

		//the 50 battles: three times the experience, one battle counted off
		go(FOREST);
		fight();
		assertEquals(3 * experience(), ((Integer) Host.get("expReward")).intValue());
		win();
		assertEquals(49, g.flagCounters[3]);
		go(TOWN);
	}

	/** Paid from a shop, with one of the 30000 pack's two messages sent before a restart: one more. */
	@Test
	public void paidGoldFromAShop() throws Exception {
		field();
		go(TOWN);
		g.gold = 0;
		g.flagCounters[8] = 1;//as the boot reads it back from "duanxin"
		PaletteCheck.paid = true;
		talk(9, 5, UP);
		key(LSK);
		Host.waitState(-121);
		for (int i = 0; i < 8 && g.state != -86; i++) {
			key(LSK);
		}
		paidBuy(1);
		assertEquals(30000, g.gold);
		key(LSK);
		assertEquals(-121, g.state);
		leave();
	}

	/** The paid level cap (from the sage) lets level +1 pass 30. */
	@Test
	public void paidLevelCap() throws Exception {
		field();
		go(FOREST);
		setLevels(30);
		PaletteCheck.paid = true;
		talk(4, 20, LEFT);
		paidBuy(1);
		assertEquals(60, g.levelCap);
		assertEquals(1, g.flagCounters[4]);
		key(LSK);
		field();
		openFromSystemMenu();
		key(DOWN, 3);
		key(LSK);
		assertStep(3, 1);
		paidBuy(1);
		key(LSK);
		Host.waitState(55);
		for (int i = 0; i < 8 && g.state != -86; i++) {
			key(LSK);
		}
		assertEquals(31, g.unitStats[0][8]);
		key(RSK);
		leave();
		go(TOWN);
	}

	/** The paid revive resumes the lost battle with the party restored. */
	@Test
	public void paidRevive() throws Exception {
		loseScriptedFight();
		PaletteCheck.paid = true;
		paidBuy(1);
		key(LSK);
		assertEquals(-70, g.state);
		int[][] b = (int[][]) Host.get("cellStats");
		for (int i = 0; i < units(); i++) {
			assertEquals(b[i][1], b[i][0]);
		}
		win();
		field();
	}

	/** Paid, the guard goes, switch 4 of the path opens, and the hermit behind it ends the story. */
	@Test
	public void paidFullVersionLeadsToTheEnding() throws Exception {
		field();
		go(FOREST);
		PaletteCheck.paid = true;
		talk(12, 20, DOWN);
		paidBuy(2);
		assertEquals(1, g.flagCounters[0]);
		key(LSK);
		field();
		Host.step(DOWN);
		assertCell(12, 21);
		go(PATH);
		Host.stand(18, 5, UP);
		Host.step(UP);
		Host.step(UP);
		Host.step(UP);
		assertCell(18, 2);
		talk(18, 2, UP);
		assertEquals(-69, g.state);
		Host.waitFor("the ending's prompt", new Host.Condition() {
			public boolean holds() {
				return Host.canvas.frameTick == -230;
			}
		}, 60000);
		assertTrue(g.endingLines.length > 0);
		Host.press(FIRE);
		assertEquals(60, Host.canvas.state);
	}

	// ------------------------------------------------------------------ the mall

	static void openFromSystemMenu() throws Exception {
		Host.press(RSK);
		Host.waitState(110);
		key(LSK);
		Host.waitState(-86);
	}

	/** From a short purse's question: the gold page; a purchase fails; back where it was opened. */
	static void offerFailsAndReturns(int screen) throws Exception {
		for (int i = 0; i < 8 && g.state != -86; i++) {
			key(LSK);
		}
		assertStep(1, 1);
		for (int i = 0; i < 3; i++) {
			assertText(1, i);
			key(DOWN);
		}
		failedBuy(1, 0);
		key(RSK);
		assertEquals(screen, g.state);
		leave();
	}

	/** Confirms the entry and the purchase: it asks the check, shows the send failure, and returns. */
	static void failedBuy(int chapter, int entry) throws Exception {
		int back = g.epilogueStep;
		key(LSK);
		assertEquals("asked to buy", 6, g.epilogueStep);
		key(LSK);
		Host.waitFor("信息发送失败", new Host.Condition() {
			public boolean holds() {
				return g.actionStep == 3;
			}
		});
		int[] asked = (int[]) PaletteCheck.asked.lastElement();
		assertEquals(chapter, asked[0]);
		assertEquals(entry, asked[1]);
		key(LSK);
		assertEquals(back, g.epilogueStep);
		assertEquals(chapter, g.chapterIndex);
		assertEquals(entry, g.selectedIndex3);
	}

	/** Confirms the entry and sends n paid messages; waits for the end of the purchase. */
	static void paidBuy(int n) throws Exception {
		PaletteCheck.asked.removeAllElements();
		key(LSK);
		for (int i = 0; i < n; i++) {
			assertEquals(6, g.epilogueStep);
			key(LSK);
			Host.waitFor("a sent message", new Host.Condition() {
				public boolean holds() {
					return g.actionStep == 16 || g.actionStep == 17;
				}
			});
		}
		assertEquals("purchase done", 16, g.actionStep);
		assertEquals(n, PaletteCheck.asked.size());
	}

	static void assertStep(int chapter, int step) {
		assertEquals(-86, g.state);
		assertEquals(chapter, g.chapterIndex);
		assertEquals(step, g.epilogueStep);
	}

	static void assertText(int chapter, int entry) throws Exception {
		Field f = GameRoot.class.getDeclaredField("lines");
		f.setAccessible(true);
		StringBuffer s = new StringBuffer();
		String[] lines = (String[]) f.get(g.engine);
		for (int i = 0; i < lines.length; i++) {
			s.append(lines[i]);
		}
		assertEquals(g.smsOffers[chapter][1][entry], s.toString());
		Host.screen();
	}

	// ------------------------------------------------------------------ battle

	/** Saves at the inn, then loses the forest's scripted fight; the revive page opens. */
	static void loseScriptedFight() throws Exception {
		field();
		go(INN);
		talk(10, 3, UP);//the save point
		key(LSK);
		field();
		assertEquals(1, Host.canvas.saveInfo[0]);
		go(FOREST);
		fight();
		int[][] b = (int[][]) Host.get("cellStats");
		for (int i = 0; i < units(); i++) {
			b[i][0] = 0;
		}
		for (int i = 0; i < 10 && g.state != 40; i++) {
			key(FIRE);
		}
		assertEquals("战斗失败", 40, g.state);
		key(LSK);
	}

	/** The forest's scripted fight (one enemy), up to the party's commands. */
	static void fight() throws Exception {
		g.engine.doneEvents[FOREST] &= ~(1 << 4);
		talk(18, 5, DOWN);
		Host.waitState(-70);
	}

	/** The enemies fall at the next attack; the battle ends on the field. */
	static void win() throws Exception {
		int[][] b = (int[][]) Host.get("cellStats");
		for (int i = units(); i < b.length; i++) {
			b[i][0] = 1;
			b[i][5] = 0;
		}
		for (int i = 0; i < 30 && (g.state != -10 || Host.canvas.state != 30); i++) {
			key(FIRE);
		}
	}

	/** The experience the enemies of this battle give at rate 1. */
	static int experience() throws Exception {
		int[][] b = (int[][]) Host.get("cellStats");
		int lowest = b[0][8];
		for (int i = 1; i < units(); i++) {
			lowest = Math.min(lowest, b[i][8]);
		}
		int sum = 0;
		for (int i = units(); i < b.length; i++) {
			if (lowest - b[i][8] <= 5) {
				sum += b[i][10];
			}
		}
		return sum;
	}

	static int units() throws Exception {
		return ((Byte) Host.get("partySize")).intValue();
	}

	// ------------------------------------------------------------------ party

	static int[] levels() {
		int[] l = new int[g.roster[0].length];
		for (int i = 0; i < l.length; i++) {
			l[i] = g.unitStats[i][8];
		}
		return l;
	}

	static void setLevels(int level) {
		for (int i = 0; i < g.roster[0].length; i++) {
			g.unitStats[i][8] = level;
		}
	}

	// ------------------------------------------------------------------ field

	/** On the field, from wherever the last test left the game (the title: a new game). */
	static void field() throws Exception {
		if (Host.midlet == null) {
			Host.toField();
			g = Host.game;
			counters0 = (byte[]) g.flagCounters.clone();
			counts0 = new byte[g.menuCounts.length][];
			for (int i = 0; i < counts0.length; i++) {
				counts0[i] = (byte[]) g.menuCounts[i].clone();
			}
			levels0 = levels();
		}
		if (Host.canvas.state == 60) {
			Host.choose(0);
			if (Host.canvas.state == 20) {
				Host.press(LSK);
			}
		}
		Host.waitFor("the game", new Host.Condition() {
			public boolean holds() {
				return Host.canvas.state == 30;
			}
		}, 30000);
		for (int i = 0; i < 5 && g.state != -10; i++) {
			key(RSK);
		}
		Host.waitFor("the field", new Host.Condition() {
			public boolean holds() {
				return g.state == -10 && g.engine.stepFrames == 0;
			}
		});
		if (g.messageFlag > 0) {
			key(FIRE);
		}
	}

	/** Right soft key until the field shows. */
	static void leave() throws Exception {
		field();
	}

	/** Talks to the one at the faced cell next to (x, y) and reads the text to its end. */
	static void talk(int x, int y, int key) throws Exception {
		Host.stand(x, y, key == UP ? 1 : key == DOWN ? 0 : key == LEFT ? 2 : 3);
		key(FIRE);
		assertEquals("a text", 1, g.engine.textOpen);
		for (int i = 0; i < 5 && g.engine.textOpen != 0; i++) {
			key(FIRE);
		}
	}

	static void assertCell(int x, int y) {
		assertEquals(x * 16, g.engine.heroX);
		assertEquals(y * 16, g.engine.heroY);
	}

	/** Walks through the exits of data/field.py to map m (town, inn, forest, path). */
	static void go(int m) throws Exception {
		while (g.engine.mapIndex != m) {
			int at = g.engine.mapIndex;
			if (at == INN) {
				exit(7, 18, DOWN, TOWN);
			} else if (at == PATH) {
				exit(1, 10, LEFT, FOREST);
			} else if (at == TOWN) {
				if (m == INN) {
					exit(15, 14, UP, INN);
				} else {
					exit(9, 22, DOWN, FOREST);
				}
			} else if (m == PATH) {
				exit(22, 11, RIGHT, PATH);
			} else {
				exit(11, 1, UP, TOWN);
			}
		}
	}

	static void exit(int x, int y, int k, final int to) throws Exception {
		Host.stand(x, y, 0);
		Host.step(k);
		Host.waitFor("map " + to, new Host.Condition() {
			public boolean holds() {
				return g.engine.mapIndex == to;
			}
		});
		Thread.sleep(100);
	}

	// ------------------------------------------------------------------ keys and waits

	/** Presses a key on a screen that takes it (clears the pending key), then releases it. */
	static void key(int k) throws Exception {
		Host.canvas.keyPressed(k);
		long end = System.currentTimeMillis() + 3000;
		while (GameCanvas.keyPending && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Host.canvas.keyReleased(k);
		Thread.sleep(120);
	}

	static void key(int k, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			key(k);
		}
	}
}
