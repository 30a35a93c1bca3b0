import java.lang.reflect.Field;

import org.junit.Test;

public class BattleTest {

	static Object get(String name) throws Exception {
		Field f = GameState.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(Host.game);
	}

	static void waitState(final int s) throws Exception {
		Host.waitFor("state " + s, new Host.Condition() {
			public boolean holds() {
				return Host.game.state == s;
			}
		});
	}

	static void encounter() throws Exception {
		for (int i = 0; i < 200 && Host.game.state == -10; i++) {
			Host.hold(i % 2 == 0 ? Host.DOWN : Host.UP, 600);
		}
		waitState(-70);
	}

	static void log(int frames) throws Exception {
		int last = 999, last2 = 999;
		for (int i = 0; i < frames; i++) {
			Thread.sleep(30);
			if (Host.game.state != last || Host.game.state2 != last2) {
				last = Host.game.state;
				last2 = Host.game.state2;
				System.out.println("  state " + last + "/" + last2 + " br " + Host.game.battleResult);
				shot("p" + (n++));
			}
		}
	}
	static int n;

	@Test
	public void probe() throws Exception {
		Host.toField();
		Host.hold(Host.DOWN, 2000);
		short[][] eff = (short[][]) get("effectTable");
		eff[0][19] = 1;
		eff[0][17] = 1;
		Host.game.cellAttrs[0][1] = 0;
		Host.game.unitStats[0][0] = 10;
		Host.game.addItemValue(0, 0, 1);
		encounter();
		int[][] bs = (int[][]) get("baseStats");
		for (int[] r : bs) System.out.println(java.util.Arrays.toString(r));
		System.out.println("item");
		Host.press(Host.UP);
		Host.press(Host.FIRE);
		log(20);
		Host.press(Host.FIRE);
		log(20);
		Host.press(Host.FIRE);
		log(20);
		shot("c1");
		System.out.println("items " + Host.game.itemLists[0].size() + " sel " + get("selectedUnit"));
		Host.press(Host.RSK);
		log(20);
		System.out.println("items " + ((int[]) Host.game.itemLists[0].elementAt(0))[1] + " sel " + get("selectedUnit"));
		Host.press(Host.FIRE);
		log(20);
		Host.press(Host.FIRE);
		log(20);
		Host.press(Host.FIRE);
		log(20);
		Host.press(Host.FIRE);
		log(300);
		System.out.println("items " + ((int[]) Host.game.itemLists[0].elementAt(0))[1] + " sel " + get("selectedUnit"));
	}

	static java.awt.image.BufferedImage toBuffered(javax.microedition.lcdui.Image img) {
		int[] rgb = new int[240 * 320];
		img.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
		b.setRGB(0, 0, 240, 320, rgb, 0, 240);
		return b;
	}

	static void shot(String n) throws Exception {
		javax.imageio.ImageIO.write(toBuffered(Host.screen()), "png", new java.io.File("/tmp/battle/" + n + ".png"));
	}
}
