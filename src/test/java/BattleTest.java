import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles started from the field (GameRoot -> initBattle -> GameLoader mode 1), played by keys:
 * win, lose without and with a save, flee, stepping back a member, a scripted fight.
 * One game for the class; the last test leaves it on the title.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

	static final int FOREST_ENEMY = 71;//the only unit of the forest's spawnTable row

	@Test
	public void aWinGivesExpGoldDropsLevelUpAndNewSkills() throws Exception {
		field();
		int[][] u = Host.game.unitStats;
		byte[][] drops = (byte[][]) Host.get("dropTable");
		byte chance = drops[FOREST_ENEMY][0];
		drops[FOREST_ENEMY][0] = 100;
		u[0][4] = 999;
		u[0][8] = 4;
		u[0][10] = Host.game.expTable[3];
		for (int m = 1; m < 4; m++) {
			u[m][8] = 4;//reserves catch up with the party's new level
		}
		int gold = Host.game.gold;
		int material = Host.count(6, drops[FOREST_ENEMY][1]);
		encounter();
		fightUntil(50);
		Host.press(Host.FIRE);
		assertTrue("gold of the enemies", Host.game.gold > gold);
		Host.press(Host.FIRE);
		Host.waitState(-16);
		Host.press(Host.FIRE);
		Host.waitState(45);
		drops[FOREST_ENEMY][0] = chance;
		assertEquals("the drop is in the bag", material + 1, Host.count(6, drops[FOREST_ENEMY][1]));
		assertEquals("level-up panel", 5, u[0][8]);
		assertEquals("defence grows from the member's own attack", u[0][4] / 2 + 5, u[0][5]);
		Host.press(Host.FIRE);
		Host.waitState(-23);
		assertEquals("new skill at level 5", 1, ((short[][]) Host.get("skillLevels"))[0][17]);
		assertEquals("a reserve member caught up", 5, u[1][8]);
		Host.press(Host.FIRE);
		Host.waitState(-10);
	}

	@Test
	public void bLoseWithoutSaveGoesBackToTheField() throws Exception {
		field();
		assertEquals(0, Host.canvas.saveInfo[0]);
		weaken();
		encounter();
		fightUntil(40);
		Host.press(Host.FIRE);
		Host.waitState(-10);
	}

	@Test
	public void cFleeEndsBoostsAndAFailedFleeLetsTheEnemiesAct() throws Exception {
		field();
		int[][] u = Host.game.unitStats;
		strengthen();
		((short[][]) Host.get("skillLevels"))[0][17] = 1;
		int def = u[0][5];
		boolean failed = false;
		for (int b = 0; b < 12 && !failed; b++) {
			encounter();
			for (int cast = 0; b == 0 && cast < 2; cast++) {//the boost on himself, then again while it runs
				Host.press(Host.RIGHT);
				Host.press(Host.FIRE);
				Host.press(Host.RIGHT);//the earth tab
				Host.press(Host.FIRE);
				Host.press(Host.FIRE);
				Host.waitState(-70);
			}
			while (Host.game.state != -10) {
				Host.press(Host.DOWN);
				Host.press(Host.FIRE);
				Host.waitFor("the flee roll", new Host.Condition() {
					public boolean holds() {
						return Host.game.state == -22 && Host.game.battleResult > 2;
					}
				});
				if (Host.game.battleResult == 4) {
					Host.press(Host.FIRE);
					Host.waitState(-10);
					if (b == 0) {
						assertEquals("boosts end with the battle", def, u[0][5]);
					}
				} else {
					int hp = ((int[][]) Host.get("cellStats"))[0][0];
					Host.press(Host.FIRE);
					Host.waitState(-70);
					assertTrue("the enemies acted", ((int[][]) Host.get("cellStats"))[0][0] < hp);
					failed = true;
				}
			}
		}
		assertTrue(failed);
	}

	@Test
	public void dSteppingBackReturnsTheItemOnce() throws Exception {
		field();
		int[][] u = Host.game.unitStats;
		Host.game.roster[0][1] = 0;//member 1 joins
		strengthen();
		u[0][0] = 10;
		u[FOREST_ENEMY][0] = u[FOREST_ENEMY][1] = 999;
		Host.game.addItemValue(0, 0, 1);
		int items = Host.count(0, 0);
		encounter();
		Host.press(Host.UP);//items
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);//the first item, on the hero
		Host.press(Host.FIRE);
		assertEquals(1, ((Byte) Host.get("selectedUnit")).intValue());
		assertEquals(items - 1, Host.count(0, 0));
		Host.press(Host.RSK);
		assertEquals(0, ((Byte) Host.get("selectedUnit")).intValue());
		assertEquals(items, Host.count(0, 0));
		fightUntil(-91);
		Host.waitState(-70);
		u[FOREST_ENEMY][0] = u[FOREST_ENEMY][1] = 26;
		assertEquals("the round's end returns nothing more", items, Host.count(0, 0));
		flee();
	}

	@Test
	public void eScriptedFightFromAFieldEvent() throws Exception {
		field();
		toForest();
		GameRoot r = Host.game.engine;
		int[][] u = Host.game.unitStats;
		strengthen();
		u[0][4] = u[1][4] = 999;
		r.heroX = r.heroTarget[0][0] = 17 * 16;//beside the forest's demon (event 1 at 18, 6)
		r.heroY = r.heroTarget[0][1] = 6 * 16;
		r.heroFacing = 3;
		Host.press(Host.FIRE);
		Host.press(Host.FIRE);
		Host.waitState(-70);
		assertEquals(1, Host.game.battleKind);
		short[][] cells = (short[][]) Host.get("cellMap");
		assertEquals(FOREST_ENEMY, cells[cells.length - 1][0]);
		Host.press(Host.DOWN);
		Host.press(Host.FIRE);
		assertEquals("no fleeing from a scripted fight", -70, Host.game.state);
		Host.press(Host.UP);
		fightUntil(50);
		while (Host.game.state != -10) {
			Host.press(Host.FIRE);
			Thread.sleep(300);
		}
	}

	/** Two skills weighted 20 and 15, then three weighted 10, 10 and 15: a roll of 22 takes the last. */
	@Test
	public void fEnemySkillsFollowTheirWeights() throws Exception {
		field();
		int[][] u = Host.game.unitStats;
		short[][][] skills = (short[][][]) Host.get("enemySkills");
		short[][] had = skills[FOREST_ENEMY];
		strengthen();
		u[FOREST_ENEMY][0] = u[FOREST_ENEMY][1] = 30000;
		encounter();
		short[][] cells = (short[][]) Host.get("cellMap");
		byte[][] actions = (byte[][]) Host.get("actionTable");
		skills[FOREST_ENEMY] = new short[][] { { 0, 1 }, { 20, 15 }, { 5, 5 } };
		Host.roll(22);
		for (int n = 2; n <= 3; n++) {
			round();
			for (int c = 1; c < cells.length; c++) {
				if (cells[c][0] == FOREST_ENEMY) {
					assertEquals("skill " + (n - 1) + " of " + n, n - 1, actions[c][4]);
				}
			}
			skills[FOREST_ENEMY] = new short[][] { { 0, 1, 2 }, { 10, 10, 15 }, { 5, 5, 5 } };
		}
		Host.roll(-1);
		skills[FOREST_ENEMY] = had;
		flee();
		u[FOREST_ENEMY][0] = u[FOREST_ENEMY][1] = 26;
	}

	/** Accessory 59 doubles the plain attack of its member, who stands in cell 1 when member 1 is out. */
	@Test
	public void gAttackDoubledByTheMembersAccessory() throws Exception {
		field();
		int[][] u = Host.game.unitStats;
		byte[] roster = Host.game.roster[0];
		byte[] had = roster.clone();
		byte[] block = (byte[]) Host.get("damageFactors");
		roster[1] = 1;
		roster[2] = 0;
		strengthen();
		u[2][4] = 100;
		u[FOREST_ENEMY][0] = u[FOREST_ENEMY][1] = 30000;
		encounter();
		assertEquals(2, ((short[][]) Host.get("cellMap"))[1][0]);
		int[][] amounts = (int[][]) Host.get("actionAmounts");
		byte[][] actions = (byte[][]) Host.get("actionTable");
		Host.roll(0);
		int[] damage = new int[3];
		for (int b = 1; b <= 2; b++) {
			block[2] = (byte) b;
			round();
			damage[b] = amounts[1][actions[1][1]];
		}
		Host.roll(-1);
		block[2] = 1;
		flee();
		System.arraycopy(had, 0, roster, 0, had.length);
		u[FOREST_ENEMY][0] = u[FOREST_ENEMY][1] = 26;
		assertTrue(damage[1] > 0);
		assertEquals(2 * damage[1], damage[2]);
	}

	@Test
	public void zLoseWithSaveOffersReviveThenTheGameOverMenu() throws Exception {
		field();
		Host.game.addItemValue(0, 14, 1);
		Host.press(Host.RSK);//system menu: save
		Host.waitState(110);
		Host.press(Host.DOWN, 2);
		Host.press(Host.FIRE);
		Host.waitState(100);
		Host.press(Host.FIRE);
		Host.waitFor("the save", new Host.Condition() {
			public boolean holds() {
				return Host.canvas.saveInfo[0] == 1;
			}
		});
		Host.waitState(-10);
		for (int button = 0; button < 2; button++) {
			weaken();
			encounter();
			fightUntil(40);
			Host.press(Host.LSK);
			Host.waitState(-86);
			assertEquals("the revive offer", 5, Host.game.chapterIndex);
			Host.press(Host.LSK, 2);//buy: the check answers unpaid
			Thread.sleep(500);
			assertEquals(-86, Host.game.state);
			Host.press(Host.LSK);
			Host.press(Host.RSK);
			Host.waitState(41);
			assertEquals(2, Host.game.menuLabels.length);
			Host.press(Host.DOWN, button);
			Host.press(Host.FIRE);
			if (button == 0) {//again: the last save is loaded
				Host.waitFor("the saved field", new Host.Condition() {
					public boolean holds() {
						return Host.canvas.state == 30 && Host.game.state == -10;
					}
				}, 30000);
			}
		}
		Host.waitFor("the title", new Host.Condition() {
			public boolean holds() {
				return Host.canvas.state == 60;
			}
		});
	}

	/** The party can only lose: 1 HP, no attack, no defence. */
	private static void weaken() {
		for (int m = 0; m < 4; m++) {
			Host.game.unitStats[m][0] = 1;
			Host.game.unitStats[m][4] = 0;
			Host.game.unitStats[m][5] = 0;
		}
	}

	/** Full HP and a defence the forest's enemies barely scratch. */
	private static void strengthen() {
		for (int m = 0; m < 4; m++) {
			Host.game.unitStats[m][0] = Host.game.unitStats[m][1];
			Host.game.unitStats[m][5] = 100;
		}
	}

	private static void field() throws Exception {
		if (Host.midlet == null) {
			Host.toField();
		}
		Host.waitState(-10);
	}

	/** Walks up and down (into the forest first) until a random encounter reaches the commands. */
	private static void encounter() throws Exception {
		toForest();
		Host.game.engine.encounterRate = 100;//an encounter after the first few steps
		for (int i = 0; i < 200 && Host.game.state == -10; i++) {
			Host.hold(i % 2 == 0 ? Host.DOWN : Host.UP, 600);
		}
		Host.waitState(-70);
	}

	/** From the town's start, south into the forest. */
	private static void toForest() throws Exception {
		for (int i = 0; i < 10 && Host.game.engine.spawnRow < 0; i++) {
			Host.hold(Host.DOWN, 1000);
		}
	}

	/** Every member attacks the first enemy until the battle reaches state s. */
	private static void fightUntil(final int s) throws Exception {
		for (int i = 0; i < 500 && Host.game.state != s; i++) {
			if (Host.game.state == -70 || Host.game.state == -72) {
				Host.press(Host.FIRE);
			} else {
				Thread.sleep(50);
			}
		}
		Host.waitState(s);
	}

	/** Every member attacks; the round runs back to the commands. */
	private static void round() throws Exception {
		while (Host.game.state == -70 || Host.game.state == -72) {
			Host.press(Host.FIRE);
		}
		Host.waitState(-70);
	}

	private static void flee() throws Exception {
		for (int i = 0; i < 1000 && Host.game.state != -10; i++) {
			if (Host.game.state == -70) {
				Host.press(Host.DOWN);
				Host.press(Host.FIRE);
			} else if (Host.game.state == -22 && Host.game.battleResult > 2) {
				Host.press(Host.FIRE);
			} else {
				Thread.sleep(50);
			}
		}
		Host.waitState(-10);
	}
}
