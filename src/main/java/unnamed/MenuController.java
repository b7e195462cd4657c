package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A stack of menus. Level 0 shows menu 0; choosing an entry opens the menu its menuFlag names
 * at the next update, cancel goes back a level. Rows: {width, visible rows, 0, -, -, x, y}; -1
 * centres, and a y given is the box's bottom edge.
 */
public final class MenuController
{
	/** The current level, shared by every menu: one screen shows menus at a time. */
	public static int current;
	/** Set to go back one level at the next update. */
	public int back;
	/** Cancel does not close level 0. */
	public boolean lockCancel;
	/** Inner margin of the boxes. */
	public int menuThick = 3;
	/** Width of the box being drawn, for drawItemExtra. */
	public int width;
	private final Vector[] menus;
	private final short[][] rows;
	private final int[] modes = new int[8];
	private final int[] cursors = new int[8];
	private final int[] scrolls = new int[8];
	private final boolean[] all = new boolean[8];
	private int pending = -1;

	public MenuController(final Vector[] menus, final short[][] rows) {
		this.menus = menus;
		this.rows = rows;
		MenuController.current = 0;
	}

	public final int getMode(final int level) {
		return this.modes[level];
	}

	public final int getCursor(final int level) {
		return this.cursors[level];
	}

	public final int getScroll(final int level) {
		return this.scrolls[level];
	}

	public final Vector items(final int level) {
		return this.menus[this.modes[level]];
	}

	public final Object selectedItem(final int level) {
		final Vector items = this.items(level);
		return this.cursors[level] < items.size() ? items.elementAt(this.cursors[level]) : null;
	}

	public final boolean isAll(final int level) {
		return this.all[level];
	}

	/** Marks whether the choice at level takes every entry at once; it holds until the next push or reset. */
	public final void push(final int level, final boolean all) {
		this.all[level] = all;
	}

	/** Back to menu 0 alone. */
	public final void reset() {
		MenuController.current = 0;
		this.modes[0] = 0;
		this.back = 0;
		this.pending = -1;
		for (int i = 0; i < this.all.length; ++i) {
			this.all[i] = false;
		}
	}

	/** The level of the menu in the stack, or opens it one level up. */
	private int open(final int menu) {
		for (int level = 0; level <= MenuController.current; ++level) {
			if (this.modes[level] == menu) {
				return MenuController.current = level;
			}
		}
		final int level = ++MenuController.current;
		this.modes[level] = menu;
		this.cursors[level] = 0;
		this.scrolls[level] = 0;
		return level;
	}

	/** Opens menu (or goes back to it) and puts its cursor on index, wrapping at the ends. */
	public final void setCursor(final int menu, final int index) {
		final int level = this.open(menu);
		final int size = this.menus[menu].size();
		int cursor = index;
		if (cursor < 0) {
			cursor = size - 1;
		}
		if (cursor >= size) {
			cursor = 0;
		}
		this.cursors[level] = cursor < 0 ? 0 : cursor;
		final int visible = this.rows[menu][1];
		if (this.cursors[level] < this.scrolls[level]) {
			this.scrolls[level] = this.cursors[level];
		}
		if (this.cursors[level] >= this.scrolls[level] + visible) {
			this.scrolls[level] = this.cursors[level] - visible + 1;
		}
	}

	/** One input step: 0 none, 1 moved, 2 chosen, 3 cancelled. */
	public final int update() {
		if (this.back > 0) {
			this.back = 0;
			this.pending = -1;
			if (MenuController.current > 0) {
				--MenuController.current;
			}
			return 0;
		}
		if (this.pending >= 0) {
			this.open(this.pending);
			this.pending = -1;
			return 0;
		}
		final int level = MenuController.current;
		final int menu = this.modes[level];
		// Row entry 3 set: up and down move the cursor; else left and right, and up and down only
		// past one entry, which leaves them to the pages that scroll.
		final int previous = this.rows[menu][3] != 0 || this.menus[menu].size() > 1 && (Game.isHeld(2) || Game.isHeld(3)) ? 2 : 4;
		if (Game.isHeld(previous) || Game.isHeld(previous + 1)) {
			final int step = Game.isHeld(previous) ? -1 : 1;
			Game.clearInput();
			this.setCursor(menu, this.cursors[level] + step);
			return 1;
		}
		if ((Game.isHeld(6) || Game.isHeld(0)) && this.menus[menu].size() > 0) {
			Game.clearInput();
			final Object item = this.selectedItem(level);
			this.pending = item instanceof MenuItem ? ((MenuItem)item).menuFlag : ((Actor)item).menuFlag;
			return 2;
		}
		if (Game.isHeld(1)) {
			Game.clearInput();
			if (level == 0 && this.lockCancel) {
				return 0;
			}
			// The level drops at the next update, so the screen still reads the cancelled menu.
			this.back = level > 0 ? 1 : 0;
			return 3;
		}
		return 0;
	}

	/** Draws each level the screen shows: its own drawing, else the plain box. */
	public final void draw(final MenuScreen screen, final Graphics graphics) {
		for (int level = 0; level <= MenuController.current; ++level) {
			if (screen.isCurrentLevel(level) && !screen.drawMenuExtras(graphics, level)) {
				this.drawBox(screen, graphics, level);
			}
		}
	}

	private void drawBox(final MenuScreen screen, final Graphics graphics, final int level) {
		final int menu = this.modes[level];
		final short[] row = this.rows[menu];
		final Vector items = this.menus[menu];
		this.width = row[0] > 0 ? row[0] : Screen.width - 8;
		final int height = row[1] * Screen.lineHeight + this.menuThick * 2;
		final int x = row[5] < 0 ? (Screen.width - this.width) / 2 : row[5];
		final int y = row[6] < 0 ? (Screen.height - height) / 2 : row[6] - height;
		graphics.setClip(0, 0, Screen.width, Screen.height);
		fillBox(graphics, x, y, this.width, height, 0);
		final int scroll = this.scrolls[level];
		for (int i = scroll; i < items.size() && i < scroll + row[1]; ++i) {
			final Object item = items.elementAt(i);
			final int textX = x + this.menuThick + 2;
			final int textY = y + this.menuThick + (i - scroll) * Screen.lineHeight;
			if (i == this.cursors[level] || this.all[level]) {
				graphics.setColor(0x3060C0);
				graphics.fillRect(x + this.menuThick, textY, this.width - this.menuThick * 2, Screen.lineHeight);
			}
			final boolean greyed = item instanceof MenuItem && ((MenuItem)item).menuFlag == -1;
			graphics.setColor(greyed ? 0x808080 : 0xFFFFFF);
			final String name = item instanceof MenuItem ? ((MenuItem)item).name : ((Actor)item).name;
			// Row entry 4 set centres the labels.
			Util.drawText(name, 0, 0, 1, graphics, row[4] != 0 ? x + (this.width - Util.stringWidth(name)) / 2 : textX, textY + 1);
			screen.drawItemExtra(graphics, level, item, i, textX, textY + 1);
			graphics.setClip(0, 0, Screen.width, Screen.height);
		}
		drawFrame(graphics, x, y, this.width, height, 0, 0);
	}

	/** A dark panel; leaves the colour white for the text drawn on it. */
	public static void fillBox(final Graphics graphics, final int x, final int y, final int w, final int h, final int style) {
		graphics.setColor(0x102040);
		graphics.fillRect(x, y, w, h);
		graphics.setColor(0xFFFFFF);
	}

	/** A border; kind 2 doubles it. */
	public static void drawFrame(final Graphics graphics, final int x, final int y, final int w, final int h, final int style, final int kind) {
		graphics.setColor(0xC0C0C0);
		graphics.drawRect(x, y, w - 1, h - 1);
		if (kind == 2) {
			graphics.drawRect(x + 2, y + 2, w - 5, h - 5);
		}
		graphics.setColor(0xFFFFFF);
	}

	/** A one-line bar for a title. */
	public static void drawTitleBar(final Graphics graphics, final int x, final int y, final int w) {
		fillBox(graphics, x, y, w, Screen.fontHeight + 4, 0);
		drawFrame(graphics, x, y, w, Screen.fontHeight + 4, 0, 0);
	}
}
