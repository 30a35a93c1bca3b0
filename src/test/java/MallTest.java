import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;

/** SMS mall (state -86): each trigger unpaid, each paid reward, and the ending behind the full version. */
public class MallTest {

	static final int UP = Host.UP, DOWN = Host.DOWN, LEFT = Host.LEFT, RIGHT = Host.RIGHT, FIRE = Host.FIRE,
			LSK = Host.LSK, RSK = Host.RSK;
	static final int TOWN = 22, INN = 54, FOREST = 5, PATH = 6;

	static GameState g;

	@After
	public void unpaid() {
		PaletteCheck.paid = false;
		PaletteCheck.asked.removeAllElements();
	}

	@Test
	public void probe() throws Exception {
		field();
		Host.press(RSK);
		key(DOWN);
		key(DOWN);
		System.out.println("save? " + g.state + "/" + g.state2 + " sel " + g.selectedIndex3 + " slots " + Host.canvas.saveSlots[0]);
		trace(4);
		System.out.println("saved? " + g.state + "/" + g.state2 + " sel " + g.selectedIndex3 + " slots " + Host.canvas.saveSlots[0]);
		leave();
		stand(9, 22, 0);
		Host.press(DOWN);
		Thread.sleep(500);
		System.out.println("map " + g.engine.mapIndex);
		stand(18, 7, 1);
		Host.press(FIRE);
		Host.press(FIRE);
		waitState(-70);
		int[][] b = (int[][]) get("baseStats");
		int n = ((Byte) get("unitCount")).intValue();
		System.out.println("units " + n + " of " + b.length);
		for (int i = 0; i < n; i++) {
			b[i][0] = 0;
		}
		for (int i = 0; i < 60; i++) {
			System.out.println(g.state + "/" + g.state2 + " step " + g.epilogueStep + "/" + g.actionStep);
			if (g.state == 40) break;
			key(FIRE);
		}
		trace(8);
		key(RSK);
		System.out.println("after rsk " + g.state + "/" + g.state2 + " " + g.facing);
	}

	static void trace(int n) throws Exception {
		for (int i = 0; i < n; i++) {
			System.out.println(g.state + "/" + g.state2 + " step " + g.epilogueStep + "/" + g.actionStep);
			key(i % 2 == 0 ? FIRE : LSK);
		}
	}

	// ------------------------------------------------------------------ helpers

	/** On the field, from wherever the last test left the game. */
	static void field() throws Exception {
		if (Host.midlet == null) {
			Host.toField();
			g = Host.game;
			return;
		}
		if (Host.canvas.state != 30) {
			waitFor("the title", new Host.Condition() {
				public boolean holds() {
					return Host.canvas.state == 60;
				}
			});
			Host.choose(0);
			if (Host.canvas.state == 20) {
				Host.press(LSK);
			}
		}
		waitFor("the field", new Host.Condition() {
			public boolean holds() {
				return Host.canvas.state == 30 && g.state == -10 && g.engine.pathStep == 0;
			}
		});
	}

	/** Presses a key on a screen that takes it (clears the pending key), then releases it. */
	static void key(int k) throws Exception {
		Host.canvas.keyPressed(k);
		long end = System.currentTimeMillis() + 3000;
		while (GameCanvas.keyPending && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		Host.canvas.keyReleased(k);
		Thread.sleep(100);
	}

	/** Right soft key until the field shows. */
	static void leave() throws Exception {
		for (int i = 0; i < 5 && g.state != -10; i++) {
			Host.press(RSK);
		}
		field();
	}

	/** Puts the hero on cell (x, y) of the current map, facing 0 down, 1 up, 2 left, 3 right. */
	static void stand(int x, int y, int facing) throws Exception {
		GameRoot r = g.engine;
		r.cursorX = r.cursorPositions[0][0] = x * 16;
		r.cursorY = r.cursorPositions[0][1] = y * 16;
		r.savedPosition = (byte) facing;
		r.pendingFrames = 0;
		Thread.sleep(100);
	}

	static void waitState(final int state) throws Exception {
		waitFor("logic state " + state, new Host.Condition() {
			public boolean holds() {
				return g.state == state;
			}
		});
	}

	static void waitFor(String what, Host.Condition c) throws Exception {
		Host.waitFor(what, c);
	}

	static Object get(String name) throws Exception {
		Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(g);
	}
}
