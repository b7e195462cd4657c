package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Key and touch state. Keys: 0 left soft, 1 right soft, 2 up, 3 down, 4 left, 5 right, 6 fire,
 * 8 star, 9 pound.
 */
public final class Game
{
	private static final boolean[] held = new boolean[10];
	private static int touched = -1;

	/** The index of a MIDP key code, -1 for keys the game does not use. */
	private static int indexOf(final int keyCode) {
		switch (keyCode) {
			case -6: return 0;
			case -7: return 1;
			case -1: case '2': return 2;
			case -2: case '8': return 3;
			case -3: case '4': return 4;
			case -4: case '6': return 5;
			case -5: case '5': case 10: case 13: return 6;
			case '*': return 8;
			case '#': return 9;
			default: return -1;
		}
	}

	public static void key(final boolean pressed, final int keyCode) {
		final int index = indexOf(keyCode);
		if (index >= 0) {
			held[index] = pressed;
		}
	}

	/** True from a press until its release or clearInput. */
	public static boolean isHeld(final int index) {
		return held[index];
	}

	public static void clearInput() {
		for (int i = 0; i < held.length; ++i) {
			held[i] = false;
		}
		touched = -1;
	}

	/**
	 * The bottom corners are the soft keys; the rest is a 3x3 grid of up, down, left, right
	 * and fire in the middle.
	 */
	private static int region(final int x, final int y) {
		if (y >= Screen.height - 24 && (x < 48 || x >= Screen.width - 48)) {
			return x < 48 ? 0 : 1;
		}
		final int column = x * 3 / Screen.width;
		final int row = y * 3 / Screen.height;
		if (column == 1) {
			return row == 0 ? 2 : row == 2 ? 3 : 6;
		}
		return row == 1 ? (column == 0 ? 4 : 5) : -1;
	}

	public static void pointer(final int x, final int y, final boolean pressed) {
		if (!pressed) {
			if (touched >= 0) {
				held[touched] = false;
			}
			touched = -1;
			return;
		}
		touched = region((x - Screen.offsetX) / Screen.scale, (y - Screen.offsetY) / Screen.scale);
		if (touched >= 0) {
			held[touched] = true;
		}
	}

	/** Outlines the region being touched. */
	public static void render(final Graphics graphics) {
		if (touched < 0) {
			return;
		}
		int x = 0;
		int y = Screen.height - 24;
		int w = 48;
		int h = 24;
		if (touched == 1) {
			x = Screen.width - 48;
		}
		else if (touched > 1) {
			w = Screen.width / 3;
			h = Screen.height / 3;
			x = touched == 4 ? 0 : touched == 5 ? w * 2 : w;
			y = touched == 2 ? 0 : touched == 3 ? h * 2 : h;
		}
		graphics.setClip(0, 0, Screen.clipW, Screen.clipH);
		graphics.setColor(0xFFFF00);
		graphics.drawRect(Screen.offsetX + x * Screen.scale, Screen.offsetY + y * Screen.scale, w * Screen.scale - 1, h * Screen.scale - 1);
	}
}
