package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the headless emulator with the game once, stops its loop, and lets each test run the
 * frames itself: update, then paint into a 240x320 image, as MainCanvas.run does.
 */
public abstract class Phone
{
	static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
	/** The game's own canvas, whose loop idles hidden, and the canvas the tests run. */
	static MainCanvas live;
	static MainCanvas canvas;
	static Image image;
	static Graphics graphics;
	GameEngine engine;

	static Object field(final Object owner, final String name) throws Exception {
		final Field f = (owner instanceof Class ? (Class)owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner instanceof Class ? null : owner);
	}

	static void set(final Object owner, final String name, final Object value) throws Exception {
		final Field f = (owner instanceof Class ? (Class)owner : owner.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		f.set(owner instanceof Class ? null : owner, value);
	}

	@Before
	public void boot() throws Exception {
		if (canvas == null) {
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "engine.GameMIDlet" });
			for (int i = 0; i < 200 && (live == null || field(live, "game") == null); ++i) {
				Thread.sleep(50);
				live = MIDletBridge.getCurrentMIDlet() == null ? null : (MainCanvas)field(MIDletBridge.getCurrentMIDlet(), "canvas");
			}
			set(live, "hidden", Boolean.TRUE);
			canvas = new MainCanvas((engine.GameMIDlet)field(live, "midlet"));
			Thread.sleep(1600);
			image = Image.createImage(Screen.width, Screen.height);
			graphics = image.getGraphics();
		}
		final String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; ++i) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		set(GameEngine.class, "flags", Integer.valueOf(-1));
		set(GameEngine.class, "spent", Integer.valueOf(0));
		GameEngine.billing = new billing.CarrierBilling();
		MainCanvas.exiting = false;
		// A MainCanvas made by a test starts the splash again.
		set(IntroScreen.class, "showing", Boolean.FALSE);
		SettingsScreen.started = true;
		Util.dialogState = 0;
		Game.clearInput();
		this.restart();
	}

	/** What the game does after MainCanvas.release(): a new engine on the title. */
	void restart() throws Exception {
		canvas.release();
		this.frame();
	}

	/** One frame of MainCanvas.run, then its paint. */
	void frame() throws Exception {
		if (field(canvas, "game") == null) {
			set(canvas, "game", new GameEngine(canvas));
		}
		this.engine = (GameEngine)field(canvas, "game");
		this.engine.update();
		canvas.paint(graphics);
		// After MainCanvas.release() the old engine stays until the next frame makes a new one.
		if (field(canvas, "game") != null) {
			this.engine = (GameEngine)field(canvas, "game");
		}
	}

	void frames(final int n) throws Exception {
		for (int i = 0; i < n; ++i) {
			this.frame();
		}
	}

	/** A key pressed for one frame, then released. */
	void press(final int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		this.frame();
		canvas.keyReleased(keyCode);
		this.frame();
	}

	void press(final int keyCode, final int times) throws Exception {
		for (int i = 0; i < times; ++i) {
			this.press(keyCode);
		}
	}

	int pixel(final int x, final int y) {
		final int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	MenuScreen screen() throws Exception {
		return (MenuScreen)field(this.engine, "screen");
	}

	/** Frames until the dialog shows (true) or n frames pass. */
	boolean untilMessage(final int n) throws Exception {
		for (int i = 0; i < n && this.engine.messageBox.isClosed(); ++i) {
			this.frame();
		}
		return !this.engine.messageBox.isClosed();
	}

	/** Closes dialogs page by page until none shows. */
	void closeMessages() throws Exception {
		for (int i = 0; i < 50 && !this.engine.messageBox.isClosed(); ++i) {
			this.press('5');
		}
	}

	/** From the title, new game: the town with the party. */
	void newGame() throws Exception {
		this.press('5');
		this.frames(2);
		this.closeMessages();
	}

	/** From the title, a new game, then the field, with the dice seeded so its battles repeat. */
	void toField() throws Exception {
		Util.random = new java.util.Random(7);
		this.newGame();
		this.engine.runCommand(new String[] { "map", "1", "16", "160", "1" }, false);
		this.frame();
	}

	/** Puts the hero on tile (column, row) facing direction. */
	Actor place(final int column, final int row, final int direction) {
		final Actor hero = this.engine.currentMap.getObject(0);
		hero.x = column * 16;
		hero.y = row * 16;
		hero.turn(direction);
		return hero;
	}
}
