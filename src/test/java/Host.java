import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless host (240x320, record stores in memory) and drives it
 * by keys, as a player does. One game per test JVM (surefire forks a JVM per test class).
 */
final class Host {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

	static GameMidlet midlet;
	static GameCanvas canvas;
	static GameState game;

	private Host() {
	}

	/** Starts the MIDlet once and waits for its canvas. */
	static synchronized void start() throws Exception {
		if (midlet != null) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		Thread t = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--resizableDevice", "240", "320",
						"--appclassloader", "system", "GameMidlet" });
			}
		});
		t.setDaemon(true);
		t.start();
		long end = System.currentTimeMillis() + 20000;
		while (!(Display.getDisplay(midlet()).getCurrent() instanceof GameCanvas)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the canvas was never shown");
			}
			Thread.sleep(50);
		}
		midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) Display.getDisplay(midlet).getCurrent();
		Field f = GameCanvas.class.getDeclaredField("game");
		f.setAccessible(true);
		game = (GameState) f.get(canvas);
	}

	// waits until the MIDlet has made its own Display too: getDisplay would make one, and a second one would race it
	private static GameMidlet midlet() throws InterruptedException {
		while (!(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet)
				|| MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).getDisplayAccess() == null) {
			Thread.sleep(50);
		}
		return (GameMidlet) MIDletBridge.getCurrentMIDlet();
	}

	/** Waits until the condition holds; fails with what was awaited after ms. */
	static void waitFor(String what, Condition c, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				idle();
				throw new AssertionError("timed out waiting for " + what + " (canvas state " + canvas.state
						+ ", logic state " + game.state + "/" + game.subState + ", frame loop "
						+ (loop == null ? "gone" : loop.getState() + " at " + java.util.Arrays.toString(loop.getStackTrace())) + ")");
			}
			Thread.sleep(20);
		}
	}

	static void waitFor(String what, Condition c) throws Exception {
		waitFor(what, c, 15000);
	}

	private static Thread loop;

	/** Whether the frame loop sleeps between frames, so the last key's handler has run. */
	static boolean idle() {
		if (loop == null) {
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().equals("GameCanvas") && e.getMethodName().equals("run")) {
						loop = t;
					}
				}
			}
		}
		return loop == null || loop.getState() == Thread.State.TIMED_WAITING;
	}

	/**
	 * Presses and releases a key once the frame loop has taken it (or after a few frames), then
	 * waits until the loop sleeps between frames: a handler may still run (System.gc() takes a
	 * while), and a confirm key clears a key pressed before it ends.
	 */
	static void press(int key) throws Exception {
		canvas.keyPressed(key);
		long end = System.currentTimeMillis() + 400;
		while (GameCanvas.keyPending && System.currentTimeMillis() < end) {
			Thread.sleep(10);
		}
		canvas.keyReleased(key);
		Thread.sleep(20);
		end = System.currentTimeMillis() + 3000;
		while (!idle() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		Thread.sleep(100);
	}

	static void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Holds a key for ms (the field walks while a direction is held). */
	static void hold(int key, long ms) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(ms);
		canvas.keyReleased(key);
		Thread.sleep(120);
	}

	/** From the start: music prompt answered no, intro skipped, the title shown. */
	static void toTitle() throws Exception {
		start();
		waitFor("the music prompt", new Condition() {
			public boolean holds() {
				return canvas.state == 12;
			}
		}, 30000);
		press(RSK);
		waitFor("the intro", new Condition() {
			public boolean holds() {
				return canvas.state == 13;
			}
		});
		press('0');
		waitFor("the title menu", new Condition() {
			public boolean holds() {
				return canvas.state == 60;
			}
		});
	}

	/** From the title: the entry at cursor position chosen with the left soft key. */
	static void choose(int entry) throws Exception {
		while (canvas.menuCursor != entry) {
			press(RIGHT);
		}
		press(LSK);
	}

	/** From the start: a new game, standing on the field. */
	static void toField() throws Exception {
		toTitle();
		choose(0);
		waitFor("the field", new Condition() {
			public boolean holds() {
				return canvas.state == 30 && game.state == -10;
			}
		}, 30000);
	}

	/** The hero on cell (x, y), facing 0 down, 1 up, 2 left, 3 right; the steps to an encounter start again. */
	static void stand(int x, int y, int facing) {
		GameRoot r = game.engine;
		r.heroX = r.heroTarget[0][0] = x * 16;
		r.heroY = r.heroTarget[0][1] = y * 16;
		r.heroFacing = (byte) facing;
		r.stepCount = 0;
	}

	/** Stands below the NPC at (x, y), facing it, and talks through its words to its page. */
	static void talk(int x, int y) throws Exception {
		stand(x, y + 1, 1);
		press(FIRE);
		press(FIRE);
	}

	/** One step (or a turn where something blocks): the key is held until the field has taken it. */
	static void step(final int key) throws Exception {
		game.lastKey = 0;
		canvas.keyPressed(key);
		waitFor("the key taken", new Condition() {
			public boolean holds() {
				return game.lastKey == key;
			}
		});
		canvas.keyReleased(key);
		Thread.sleep(20);
		waitFor("the step's end", new Condition() {
			public boolean holds() {
				GameRoot e = game.engine;
				return e.stepFrames == 0 && e.heroX == e.heroTarget[0][0] && e.heroY == e.heroTarget[0][1];
			}
		});
		Thread.sleep(150);//the arrival runs on in that frame
	}

	static void waitState(final int s) throws Exception {
		waitFor("logic state " + s, new Condition() {
			public boolean holds() {
				return game.state == s;
			}
		});
	}

	/** How many of item id the bag's list holds. */
	static int count(int list, int id) {
		for (int i = 0; i < game.itemLists[list].size(); i++) {
			int[] e = (int[]) game.itemLists[list].elementAt(i);
			if (e[0] == id) {
				return e[1];
			}
		}
		return 0;
	}

	/** GameCanvas.randomInt answers n from now on (n below every bound asked); -1: real dice again. */
	static void roll(final int n) throws Exception {
		Field f = GameCanvas.class.getDeclaredField("random");
		f.setAccessible(true);
		f.set(null, n < 0 ? new java.util.Random() : new java.util.Random() {
			public int nextInt() {
				return n;
			}
		});
	}

	/** A private GameState field. */
	static Object get(String name) throws Exception {
		Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(game);
	}

	/** Paints the logic's screen; a draw fault throws here (the canvas swallows it). */
	static void draw() {
		paint(false);
	}

	/** What the canvas paints now. */
	static Image screen() {
		return paint(true);
	}

	// painted on the event thread, in turn with the host's own paints (they share the graphics fields)
	private static Image paint(final boolean canvasPaint) {
		final java.util.concurrent.ArrayBlockingQueue<Object> q = new java.util.concurrent.ArrayBlockingQueue<Object>(1);
		Display.getDisplay(midlet).callSerially(new Runnable() {
			public void run() {
				Image img = Image.createImage(240, 320);
				try {
					if (canvasPaint) {
						canvas.paint(img.getGraphics());
					} else {
						game.drawScreen(img.getGraphics());
					}
					q.add(img);
				} catch (Throwable e) {
					q.add(e);
				}
			}
		});
		try {
			Object o = q.take();
			if (o instanceof RuntimeException) {
				throw (RuntimeException) o;
			}
			if (o instanceof Error) {
				throw (Error) o;
			}
			return (Image) o;
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	interface Condition {
		boolean holds() throws Exception;
	}
}
