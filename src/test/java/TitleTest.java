import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

/**
 * The title entries (new game, continue, sound, help, about, exit) and the pause box, one game
 * played through in method order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest {

	private static final int GREY = 0x808080;// placeholder colour of the greyed continue icon

	private static GameCanvas c;
	private static GameState g;

	private static void start() throws Exception {
		if (c == null) {
			Host.toTitle();
			c = Host.canvas;
			g = Host.game;
		}
	}

	private static int pixel(int x, int y) {
		int[] p = new int[1];
		Host.screen().getRGB(p, 0, 240, x, y, 1, 1);
		return p[0] & 0xffffff;
	}

	private static String list(Vector v) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < v.size(); i++) {
			int[] e = (int[]) v.elementAt(i);
			s.append(e[0]).append('x').append(e[1]).append(' ');
		}
		return s.toString();
	}

	/** What continue must bring back: map, cell, facing, gold, bag, equipment, party, quests, stats. */
	private static String saved() {
		GameRoot e = g.engine;
		return e.mapIndex + " " + e.heroX / 16 + "," + e.heroY / 16 + " face " + e.heroFacing + " gold " + g.gold
				+ " items " + list(g.itemLists[0]) + "| mats " + list(g.itemLists[6]) + "| side " + list(g.itemLists[5])
				+ "| party " + java.util.Arrays.toString(g.roster[0]) + " quests " + g.mainQuestCount
				+ " equipped " + java.util.Arrays.deepToString(g.equipped) + " stats " + java.util.Arrays.toString(g.unitStats[0]);
	}

	private static void toField() throws Exception {
		Host.waitFor("the field", new Host.Condition() {
			public boolean holds() {
				return c.state == 30 && g.state == -10;
			}
		}, 30000);
	}

	private static final Host.Condition left98 = new Host.Condition() {
		public boolean holds() {
			return g.state != 98;
		}
	};

	/** Holds a key until it has done what is awaited, then lets it go. */
	private static void tap(int key, Host.Condition done) throws Exception {
		c.keyPressed(key);
		Host.waitFor("key " + key, done);
		c.keyReleased(key);
	}

	/** System menu (right soft key) -> back to the title -> yes. */
	private static void toTitleFromGame() throws Exception {
		Host.press(Host.RSK);
		assertEquals(110, g.state);
		Host.press(Host.UP);
		Host.press(Host.LSK);
		Host.press(Host.LSK);
		Host.waitFor("the title", new Host.Condition() {
			public boolean holds() {
				return c.state == 60 && c.subState == 0;
			}
		});
	}

	@Test
	public void a_titleEntriesWithoutASave() throws Exception {
		start();
		// continue: greyed and dead
		assertEquals(0, c.saveInfo[0]);
		assertEquals(GREY, pixel(37 + 5, 239 + 5));
		Host.choose(1);
		assertEquals(60, c.state);
		assertEquals(0, c.subState);

		// sound: the prompt said no; confirm turns the title music on, DOWN on the entry off again
		assertFalse(c.musicOn);
		Host.choose(2);
		assertTrue(c.musicOn);
		Host.waitFor("the track started", new Host.Condition() {
			public boolean holds() {
				return c.musicPlaying;
			}
		});
		assertEquals(1, c.soundPlayer.currentTrack);
		Host.press(Host.DOWN);
		assertFalse(c.musicOn);
		assertFalse("track stopped", c.musicPlaying);
		Host.press(Host.UP);
		assertTrue(c.musicOn);

		// help: ten topics, wrapping both ways; the text box follows the topic
		Host.choose(3);
		assertEquals(3, c.subState);
		assertEquals(10, g.helpEntries.length);
		for (int i = 1; i < 10; i++) {
			Host.press(Host.DOWN);
			assertEquals(i, g.selectedIndex3);
			assertTrue("topic row shown", g.topRow <= i && i < g.topRow + 4);
		}
		Host.press(Host.DOWN);
		assertEquals(0, g.selectedIndex3);
		assertEquals(0, g.topRow);
		Host.press(Host.UP);
		assertEquals(9, g.selectedIndex3);
		assertEquals(6, g.topRow);
		assertEquals(4, g.engine.pageRows);
		Host.press(Host.LEFT);
		assertEquals("other keys stay in help", 3, c.subState);
		Host.press(Host.RSK);
		assertEquals(0, c.subState);
		assertEquals(60, c.state);

		// about: only the right soft key returns
		Host.choose(4);
		assertEquals(4, c.subState);
		Host.press(Host.LSK);
		assertEquals(4, c.subState);
		Host.press(Host.RSK);
		assertEquals(0, c.subState);
	}

	@Test
	public void b_newGamePauseSaveAndContinue() throws Exception {
		start();
		// music on (left from a_ or turned on here), then a new game with no save loads the field
		if (!c.musicOn) {
			Host.choose(2);
		}
		g.loadingFrames = null;// as when boot ends before the loop's first loading frame
		Host.choose(0);
		assertNotEquals("no save: no overwrite question", 20, c.state);
		toField();
		assertEquals(0, c.saveInfo[0]);

		// pause on the field and in the system menu: 0 returns to the same screen, music as it was
		int track = c.soundPlayer.currentTrack;
		c.hideNotify();
		assertEquals(98, g.state);
		assertEquals(0, pixel(120, 60));
		c.showNotify();
		Host.press('5');
		assertEquals("only 0 leaves the pause box", 98, g.state);
		tap('0', left98);
		assertEquals(-10, g.state);
		assertTrue(c.musicOn);
		assertTrue(c.musicPlaying);
		assertEquals(track, c.soundPlayer.currentTrack);
		Host.press(Host.RSK);
		String[] labels = g.menuLabels;
		c.hideNotify();
		c.hideNotify();
		tap('0', left98);
		assertEquals(110, g.state);
		assertTrue("the menu's own labels", labels == g.menuLabels);
		Host.press(Host.RSK);
		assertEquals(-10, g.state);

		// save through the system menu (with its save item), with some gold and a walk done first
		g.gold = 1234;
		Host.hold(Host.UP, 400);
		Host.waitFor("a stop", new Host.Condition() {
			public boolean holds() {
				return g.engine.stepFrames == 0;
			}
		});
		g.addItemValue(0, 14, 1);
		g.addItemValue(0, 3, 2);
		Host.press(Host.RSK);
		Host.press(Host.DOWN, 2);
		Host.press(Host.LSK);
		assertEquals(100, g.state);
		Host.press(Host.LSK);
		Host.waitFor("the save", new Host.Condition() {
			public boolean holds() {
				return c.saveInfo[0] == 1 && g.state == -10 && Host.idle();
			}
		});
		String saved = saved();

		// play on: everything continue restores is changed
		g.gold = 7;
		g.addItemValue(0, 3, 5);
		g.addItemValue(6, 2, 1);
		g.addItemValue(5, 1, 2);
		g.roster[0][2] = 0;
		g.mainQuestCount = 3;
		g.equipped[0][0] = 8;
		g.unitStats[0][8] += 4;
		Host.hold(Host.RIGHT, 300);
		assertNotEquals(saved, saved());

		// back at the title continue is lit and chosen first; help closes only by its keys
		toTitleFromGame();
		assertEquals(1, c.menuCursor);
		assertNotEquals(GREY, pixel(37 + 5, 239 + 5));
		Host.choose(3);
		Host.press(Host.LEFT);
		assertEquals("a key left over from the game does not close help", 3, c.subState);
		Host.press(Host.FIRE);
		assertEquals(0, c.subState);
		Host.choose(1);
		toField();
		assertEquals(saved, saved());

		// new game over a save: the overwrite question; right + confirm and RSK both go back
		g.roster[0][2] = 0;// a member has joined
		toTitleFromGame();
		Host.choose(0);
		assertEquals(20, c.state);
		Host.press(Host.RIGHT);
		Host.press(Host.LSK);
		assertEquals(60, c.state);
		Host.choose(0);
		Host.press(Host.RSK);
		assertEquals(60, c.state);
		Host.choose(0);
		Host.press(Host.LEFT);
		// a short tap: a key still held when the quick load ends would open the role menu
		tap(Host.LSK, new Host.Condition() {
			public boolean holds() {
				return c.state != 20;
			}
		});
		toField();
		assertEquals("the save is given up", 0, c.saveInfo[0]);
		assertEquals(0, g.gold);
		assertEquals("", list(g.itemLists[0]));
		assertEquals("the hero alone", "[0]", java.util.Arrays.toString(g.engine.party));
		toTitleFromGame();
		assertEquals(GREY, pixel(37 + 5, 239 + 5));
	}

	@Test
	public void c_exitEndsTheMidletOnce() throws Exception {
		start();
		final int[] destroyed = new int[1];
		Logger.addAppender(new LoggerAppender() {
			public void append(LoggingEvent e) {
				if ("notifyDestroyed".equals(e.getMessage())) {
					destroyed[0]++;
				}
			}
		});
		assertEquals("on the title", 60, c.state);
		Host.choose(5);
		Host.waitFor("the end", new Host.Condition() {
			public boolean holds() {
				return destroyed[0] > 0;
			}
		});
		Thread.sleep(500);
		assertEquals(1, destroyed[0]);
		assertTrue("records closed", g.recordStore == null);
		assertFalse(c.musicPlaying);
	}
}
