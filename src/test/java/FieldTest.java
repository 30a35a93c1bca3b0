/*
 * Drives one running game by simulated keys through the title's help and a new game's first field
 * maps, checking GameRoot's fields after each key. The tests share that game and run in name
 * order: a1 uses the title, a2 starts the new game unless the canvas is already in state 30, and
 * a3 to a5 go on from where the hero was left, with a5 entering the forest itself if needed.
 * Helpers read GameRoot directly, the private wrapped lines by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The title's help, then a new game's field (GameRoot): walking and walls, NPC talk in the paged
 * text box, an exit to the next map and an encounter that starts a battle and ends on the field.
 * One game for the class, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FieldTest {

	static final int TOWN = 22, FOREST = 5;

	static GameRoot engine() {
		return Host.game.engine;
	}

	/**
	 * Positions are pixels, 16 per cell, so cell (9, 19) is heroX 144, heroY 304.
	 */
	static void assertCell(int x, int y) {
		assertEquals(x * 16, engine().heroX);
		assertEquals(y * 16, engine().heroY);
	}

	/**
	 * The wrapped lines are private in GameRoot; this reads the array that showText last built.
	 */
	static String[] lines() throws Exception {
		Field f = GameRoot.class.getDeclaredField("lines");
		f.setAccessible(true);
		return (String[]) f.get(engine());
	}

	/** The topic's text, all of it, in lines no wider than the help's 184 pixels. */
	static void assertHelpText(int topic) throws Exception {
		assertEquals(topic, Host.game.selectedIndex3);
		String[] lines = lines();
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], Host.canvas.font.stringWidth(lines[i]) <= 184);
			all.append(lines[i]);
		}
		// Joining the lines gives the entry back because showText splits at the width without
		// dropping characters; only a '\n' would be dropped.
		assertEquals(Host.game.helpEntries[topic][1], all.toString());
		assertEquals(lines.length, engine().lineCount);
		assertEquals(4, engine().pageRows);
	}

	/**
	 * The alpha byte is masked off so that only the colour is compared.
	 */
	static int pixel(Image img, int x, int y) {
		int[] rgb = new int[1];
		img.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void a1TitleHelpPagesThroughItsTexts() throws Exception {
		Host.toTitle();
		Host.choose(3);
		assertEquals(3, Host.canvas.subState);
		assertHelpText(0);
		// Ten topics, 0 to 9; DOWN from 9 wraps to 0 and UP from 0 wraps to 9, which scrolls the
		// list so that topRow 6 shows topics 6 to 9.
		for (int t = 1; t < 10; t++) {
			Host.press(Host.DOWN);
			assertHelpText(t);
		}
		Host.press(Host.DOWN);
		assertHelpText(0);
		Host.press(Host.UP);
		assertHelpText(9);
		assertEquals("the last four topics listed", 6, Host.game.topRow);
		Host.press(Host.FIRE);
		assertEquals("confirm closes it", 0, Host.canvas.subState);
		Host.choose(3);
		assertHelpText(0);
		Host.press(Host.RSK);
		assertEquals(0, Host.canvas.subState);
	}

	@Test
	public void a2HeroWalksAndWallsStopHim() throws Exception {
		if (Host.canvas.state != 30) {
			Host.choose(0);
			Host.waitFor("the field", new Host.Condition() {
				public boolean holds() {
					return Host.canvas.state == 30 && Host.game.state == -10;
				}
			}, 30000);
		}
		assertEquals(TOWN, engine().mapIndex);
		assertCell(9, 19);
		Host.step(Host.UP);
		assertCell(9, 18);
		Image s = Host.screen();
		// The centre of the hero's cell on screen; the pixel one cell to the right is plain map.
		int hx = engine().mapLeft + engine().heroX + 8, hy = engine().mapTop + engine().heroY + 8;
		assertNotEquals("the map is drawn", 0, pixel(s, hx + 16, hy));
		assertNotEquals("the hero is drawn over it", pixel(s, hx + 16, hy), pixel(s, hx, hy));
		int mapLeft = engine().mapLeft;
		Host.stand(2, 19, 0);
		Host.step(Host.LEFT);
		assertCell(1, 19);
		// Walking left lowers heroX, so cx = heroX + 8 - 120 falls and mapLeft = -cx rises until
		// cx is clamped at 0.
		assertTrue("the view scrolls", engine().mapLeft > mapLeft);
		Host.step(Host.LEFT);
		assertCell(1, 19);
		Host.stand(14, 19, 0);
		// walk sets heroFacing before its checks, so a blocked step still turns the hero towards
		// the NPC.
		Host.step(Host.UP);
		assertCell(14, 19);
		assertEquals("an NPC blocks and the hero faces him", 1, engine().heroFacing);
	}

	@Test
	public void a3NpcTalkShowsPagedText() throws Exception {
		Host.stand(14, 19, 0);
		Host.step(Host.UP);
		Host.press(Host.FIRE);
		GameRoot e = engine();
		assertEquals(1, e.textOpen);
		assertTrue("more than one page", e.lineCount > e.pageRows);
		assertEquals(0, e.scrollOffset);
		// With more lines left, FIRE only sets pageTurnAsked, and the next refresh moves
		// scrollOffset on by pageRows.
		Host.press(Host.FIRE);
		assertEquals(e.pageRows, e.scrollOffset);
		// While the box is open, fieldKeyPressed returns before any walking.
		Host.step(Host.LEFT);
		assertCell(14, 19);
		// On the last page FIRE closes the box and runs the talked-to event's action.
		for (int i = 0; i < 5 && e.textOpen != 0; i++) {
			Host.press(Host.FIRE);
		}
		assertEquals(0, e.textOpen);
		assertEquals(-10, Host.game.state);
		Host.step(Host.LEFT);
		assertCell(13, 19);
	}

	static void throughExit() throws Exception {
		Host.stand(9, 22, 0);
		// The exit is walked onto: arrive finds the event and act enters the map it names.
		Host.step(Host.DOWN);
		assertEquals(FOREST, engine().mapIndex);
		assertCell(11, 1);
	}

	@Test
	public void a4ExitLeadsToAnotherMap() throws Exception {
		throughExit();
		assertEquals(3, Host.game.bannerTimer);
		Host.step(Host.DOWN);
		assertCell(11, 2);
		assertEquals("the name banner counts down by steps", 2, Host.game.bannerTimer);
	}

	@Test
	public void a5EncounterStartsABattleThatEndsOnTheField() throws Exception {
		if (engine().mapIndex != FOREST) {
			throughExit();
		}
		Host.stand(11, 2, 0);
		// An encounter needs stepCount above 4, so the fifth step from (11, 2) is the earliest
		// that can start one.
		engine().encounterRate = 100;
		for (int i = 0; i < 5; i++) {
			assertEquals(-10, Host.game.state);
			Host.step(Host.DOWN);
		}
		Host.waitFor("the battle", new Host.Condition() {
			public boolean holds() {
				return Host.game.state == -70;
			}
		});
		for (long end = System.currentTimeMillis() + 90000; Host.game.state != -10;) {
			assertTrue("the battle ends", System.currentTimeMillis() < end);
			Host.press(Host.FIRE);
		}
		assertEquals(FOREST, engine().mapIndex);
		assertCell(11, 7);
		assertEquals(0, engine().stepCount);
		// No encounter on the next step, so the hero's move can be checked.
		engine().encounterRate = 0;
		Host.step(Host.UP);
		assertCell(11, 6);
	}
}
