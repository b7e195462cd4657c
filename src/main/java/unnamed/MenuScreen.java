package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. The menu callbacks default to plain menus.
 */
public abstract class MenuScreen
{
	public GameEngine engine;

	public MenuScreen(final GameEngine engine) {
		this.engine = engine;
	}

	public abstract void activate(boolean active);

	public abstract void update();

	public abstract void paint(Graphics graphics);

	/** True when the screen drew the level itself, so no plain box is drawn. */
	public boolean drawMenuExtras(final Graphics graphics, final int level) {
		return false;
	}

	public boolean isCurrentLevel(final int level) {
		return true;
	}

	public void drawItemExtra(final Graphics graphics, final int level, final Object item, final int index, final int x, final int y) {
	}
}
