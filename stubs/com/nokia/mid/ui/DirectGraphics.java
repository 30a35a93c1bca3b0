package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: draws flipped and
 * rotated images through MIDP 2.0 drawRegion, and sets the colour of the wrapped Graphics. MIDP
 * Graphics have no alpha, so the alpha byte of setARGBColor is left to the host.
 */
public final class DirectGraphics {

	public static final int FLIP_HORIZONTAL = 0x2000;
	public static final int FLIP_VERTICAL = 0x4000;
	public static final int ROTATE_90 = 90;
	public static final int ROTATE_180 = 180;
	public static final int ROTATE_270 = 270;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	/** Draws img at x, y with the anchor, flipped or rotated (counter-clockwise) by manipulation. */
	public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
		if (anchor == 0) {
			anchor = Graphics.TOP | Graphics.LEFT;
		}
		int transform;
		switch (manipulation) {
		case 0:
			g.drawImage(img, x, y, anchor);
			return;
		case FLIP_HORIZONTAL:
			transform = Sprite.TRANS_MIRROR;
			break;
		case FLIP_VERTICAL:
			transform = Sprite.TRANS_MIRROR_ROT180;
			break;
		case ROTATE_90:
			transform = Sprite.TRANS_ROT270;
			break;
		case ROTATE_180:
			transform = Sprite.TRANS_ROT180;
			break;
		case ROTATE_270:
			transform = Sprite.TRANS_ROT90;
			break;
		default:
			throw new IllegalArgumentException("manipulation " + manipulation);
		}
		g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
	}

	public void setARGBColor(int argb) {
		g.setColor(argb);
	}
}
