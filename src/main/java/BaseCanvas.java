import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Drawing helpers and 2.dat table parsers shared by GameState.
 * Tables: byte = 1 byte, short = s16, int = s32 (big-endian), String = readUTF layout,
 * every array = u16 count then its elements.
 */
public class BaseCanvas {

	Graphics graphics;//Graphics of the current paint
	DirectGraphics directGraphics;//wraps the same Graphics
	int readPos;//parse cursor in the current 2.dat segment

	static void drawText(Graphics g, String s, int x, int y, int anchor) {
		g.drawString(s, x, y, anchor);
	}

	/**
	 * Draws every part {module, dx, dy, transform} of frames[frame]; a module is an
	 * {x, y, w, h} rect of sheet, put with its top left at (x + dx, y + dy).
	 */
	void drawSprite(Graphics g, Image sheet, short[][] modules, short[][][] frames, int frame, int x, int y) {
		short[][] parts = frames[frame];
		for (int i = 0; i < parts.length; i++) {
			short[] m = modules[parts[i][0]];
			int transform;
			// DirectGraphics manipulation codes
			switch (parts[i][3]) {
			case DirectGraphics.FLIP_HORIZONTAL:
				transform = Sprite.TRANS_MIRROR;
				break;
			case DirectGraphics.FLIP_VERTICAL:
				transform = Sprite.TRANS_MIRROR_ROT180;
				break;
			case DirectGraphics.ROTATE_90:
				transform = Sprite.TRANS_ROT270;
				break;
			case DirectGraphics.ROTATE_180:
				transform = Sprite.TRANS_ROT180;
				break;
			case DirectGraphics.ROTATE_270:
				transform = Sprite.TRANS_ROT90;
				break;
			default:
				transform = Sprite.TRANS_NONE;
			}
			g.drawRegion(sheet, m[0], m[1], m[2], m[3], transform, x + parts[i][1], y + parts[i][2], Graphics.TOP | Graphics.LEFT);
		}
	}

	void drawImageAt(Image img, int x, int y, int anchor) {
		graphics.drawImage(img, x, y, anchor);
	}

	//u16, the count of an array or the length of a string
	private int readCount(byte[] data) {
		return (data[readPos++] & 0xff) << 8 | data[readPos++] & 0xff;
	}

	byte[] readBytes(byte[] data) {
		byte[] t = new byte[readCount(data)];
		for (int i = 0; i < t.length; i++) {
			t[i] = data[readPos++];
		}
		return t;
	}

	short[] readShorts(byte[] data) {
		short[] t = new short[readCount(data)];
		for (int i = 0; i < t.length; i++) {
			t[i] = (short) (data[readPos++] << 8 | data[readPos++] & 0xff);
		}
		return t;
	}

	byte[][] readBytes2D(byte[] data) {
		byte[][] t = new byte[readCount(data)][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readBytes(data);
		}
		return t;
	}

	short[][] readShorts2D(byte[] data) {
		short[][] t = new short[readCount(data)][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readShorts(data);
		}
		return t;
	}

	int[][] readInts2D(byte[] data) {
		int[][] t = new int[readCount(data)][];
		for (int i = 0; i < t.length; i++) {
			t[i] = new int[readCount(data)];
			for (int j = 0; j < t[i].length; j++) {
				t[i][j] = data[readPos++] << 24 | (data[readPos++] & 0xff) << 16 | (data[readPos++] & 0xff) << 8 | data[readPos++] & 0xff;
			}
		}
		return t;
	}

	byte[][][] readBytes3D(byte[] data) {
		byte[][][] t = new byte[readCount(data)][][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readBytes2D(data);
		}
		return t;
	}

	short[][][] readShorts3D(byte[] data) {
		short[][][] t = new short[readCount(data)][][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readShorts2D(data);
		}
		return t;
	}

	short[][][][] readShorts4D(byte[] data) {
		short[][][][] t = new short[readCount(data)][][][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readShorts3D(data);
		}
		return t;
	}

	String[] readStrings(byte[] data) {
		String[] t = new String[readCount(data)];
		for (int i = 0; i < t.length; i++) {
			int length = readCount(data);
			try {
				t[i] = new String(data, readPos, length, "UTF-8");
			} catch (java.io.UnsupportedEncodingException e) {
			}
			readPos += length;
		}
		return t;
	}

	String[][] readStrings2D(byte[] data) {
		String[][] t = new String[readCount(data)][];
		for (int i = 0; i < t.length; i++) {
			t[i] = readStrings(data);
		}
		return t;
	}
}
