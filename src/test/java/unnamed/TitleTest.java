/*
 * Tests for the title flow that drive the game through key presses, frames and real waits, then
 * check screen pixels, private fields read by reflection, and static settings. The static settings
 * and the canvas and engine helpers from Phone carry over between tests, so each test first sets
 * the static flags it asserts on. The `open` helper finds a title entry by its code and selects
 * it, and most menu tests start from it.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

public class TitleTest extends Phone
{
	@Test
	public void startShowsTheSplashThenTheSoundPrompt() throws Exception {
		// The flag is static, so an earlier test may have left it true; clearing it lets the final
		// check show that the splash and sound prompt never start the settings screen.
		SettingsScreen.started = false;
		this.restart();
		IntroScreen.start(null);
		canvas.paint(graphics);
		assertEquals(0x203060, this.pixel(120, 10));
		// A real wait, since the splash is timed by the clock and not by frames; the next frame
		// then draws the black sound prompt in place of the splash colour.
		Thread.sleep(1600);
		this.frame();
		assertEquals(0x000000, this.pixel(120, 10));
		assertFalse(SettingsScreen.started);
	}

	@Test
	public void anImageThatArrivesInPiecesIsReadWhole() throws Exception {
		final byte[] png = Util.readResource("/other/1.png");
		// A stream that hands out at most 7 bytes a read, as a slow connection or file does.
		final InputStream pieces = new ByteArrayInputStream(png) {
			public synchronized int read(final byte[] b, final int off, final int len) {
				// Capping each read at 7 bytes forces the sheet to loop until all png.length bytes
				// arrive; zero bytes left afterwards shows nothing was left unread.
				return super.read(b, off, Math.min(len, 7));
			}
		};
		final SpriteSheet sheet = new SpriteSheet(new DataInputStream(pieces), png.length);
		assertEquals(Screen.width, sheet.getFrameWidth());
		assertEquals(0, pieces.available());
	}

	@Test
	public void soundOnRaisesLevelZeroToOneAndOffStoresZero() throws Exception {
		SettingsScreen.started = false;
		MainCanvas.volume = 0;
		this.restart();
		// '#' must not confirm the prompt, but '5' does; the cursor starts on "on", which raises
		// volume 0 to 1, while DOWN then '5' picks "off" and stores 0.
		this.press('#');
		assertFalse(SettingsScreen.started);
		this.press('5');
		assertTrue(SettingsScreen.started);
		assertEquals(1, MainCanvas.volume);
		SettingsScreen.started = false;
		this.restart();
		this.press(DOWN);
		this.press('5');
		assertTrue(SettingsScreen.started);
		assertEquals(0, MainCanvas.volume);
	}

	@Test
	public void leftAndRightMoveTheIconsAndTheSidesAnimate() throws Exception {
		final MenuController menu = (MenuController)field(this.screen(), "menu");
		this.press('6');
		assertEquals(1, menu.getCursor(0));
		// '*' leaves the cursor alone; two presses of '4' from entry 1 go to 0 and then wrap to
		// the last entry.
		this.press('*');
		assertEquals(1, menu.getCursor(0));
		this.press('4');
		this.press('4');
		assertEquals(Options.titles.length - 1, menu.getCursor(0));
		final int first = this.pixel(30, 260);
		this.frames(3);
		assertNotEquals(first, this.pixel(30, 260));
	}

	/** Opens title entry with the code, from the first entry. */
	MenuController open(final int code) throws Exception {
		final MenuController menu = (MenuController)field(this.screen(), "menu");
		int index = 0;
		// Runs past the end of Options.titles and throws if no entry has the code.
		while (Options.titles[index] != code) {
			++index;
		}
		this.press('6', index);
		this.press('5');
		this.frame();
		return menu;
	}

	@Test
	public void volumeSetsTheLevelAndRestartsTheMusic() throws Exception {
		MainCanvas.volume = 2;
		final MenuController menu = this.open(3);
		assertEquals(3, menu.getMode(MenuController.current));
		// The cursor starts on the stored level 2; UP then '5' picks level 1, restarts "0.mid" and
		// returns to entry 0.
		assertEquals(2, menu.getCursor(MenuController.current));
		this.press(UP);
		this.press('5');
		this.frame();
		assertEquals(1, MainCanvas.volume);
		assertEquals("0.mid", MusicPlayer.instance().current);
		assertEquals(0, MenuController.current);
	}

	@Test
	public void networkModeIsStoredInVibrateOn() throws Exception {
		MainCanvas.useProxy = false;
		MenuController menu = this.open(7);
		assertEquals(4, menu.getMode(MenuController.current));
		this.press(DOWN);
		this.press('5');
		assertTrue(MainCanvas.useProxy);
		this.restart();
		menu = this.open(7);
		// After restart the cursor sits on row 1 because useProxy was saved as true; the right
		// soft key backs out without changing it.
		assertEquals(1, menu.getCursor(MenuController.current));
		this.press(RIGHT_SOFT);
		assertEquals(0, MenuController.current);
		assertTrue(MainCanvas.useProxy);
	}

	@Test
	public void aboutAndHelpScrollAndClose() throws Exception {
		// Each pair holds an entry code and the mode it opens; the first page scrolls scrollY and
		// closes with '5', the second scrolls helpScrollY and closes with the right soft key.
		final int[][] pages = { { 9, 2 }, { 12, 5 } };
		for (int i = 0; i < pages.length; ++i) {
			this.restart();
			final MenuController menu = this.open(pages[i][0]);
			assertEquals(pages[i][1], menu.getMode(MenuController.current));
			final String scroll = i == 0 ? "scrollY" : "helpScrollY";
			this.press(UP);
			assertEquals(0, field(this.screen(), scroll));
			canvas.keyPressed('8');
			this.frames(6);
			canvas.keyReleased('8');
			assertTrue((Integer)field(this.screen(), scroll) < 0);
			this.press(i == 0 ? '5' : RIGHT_SOFT);
			this.frame();
			assertEquals(0, MenuController.current);
		}
	}

	@Test
	public void moreGamesOpensTheLinkAndExits() throws Exception {
		// A platform that takes the link, as a phone with a browser does.
		final MicroEmulator phone = MIDletBridge.getMicroEmulator();
		// A one-slot array lets the lambda record the request; the proxy answers true for a
		// non-null link and hands every other call to the real emulator, which the finally block
		// puts back for later tests.
		final String[] asked = new String[1];
		MIDletBridge.setMicroEmulator((MicroEmulator)Proxy.newProxyInstance(MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class },
				(proxy, method, args) -> method.getName().equals("platformRequest") ? (asked[0] = (String)args[0]) != null : method.invoke(phone, args)));
		try {
			this.open(10);
		}
		finally {
			MIDletBridge.setMicroEmulator(phone);
		}
		assertEquals(Options.link, asked[0]);
		assertTrue(MainCanvas.exiting);
	}

	@Test
	public void exitStopsTheCanvasAndKeepsTheSettings() throws Exception {
		// The engine is shared with a second canvas so exiting must also clear that canvas's
		// running flag.
		final MainCanvas other = new MainCanvas((engine.GameMIDlet)field(canvas, "midlet"));
		set(other, "game", this.engine = new GameEngine(other));
		set(canvas, "game", this.engine);
		set(IntroScreen.class, "showing", Boolean.FALSE);
		MainCanvas.volume = 1;
		MainCanvas.useProxy = true;
		this.open(11);
		assertTrue(MainCanvas.exiting);
		assertFalse((Boolean)field(other, "running"));
		MainCanvas.volume = 2;
		MainCanvas.useProxy = false;
		// A new canvas reloads the saved settings, overwriting the 2 and false set just before.
		new MainCanvas((engine.GameMIDlet)field(canvas, "midlet"));
		assertEquals(1, MainCanvas.volume);
		assertTrue(MainCanvas.useProxy);
	}

	@Test
	public void hidingPausesAndFiveResumes() throws Exception {
		// The game's own loop runs for this test.
		live.hideNotify();
		live.paint(graphics);
		assertEquals(0x000000, this.pixel(2, 2));
		live.showNotify();
		live.keyPressed('#');
		// Keys are held for 300 ms so the game's own loop, not the test, sees them.
		Thread.sleep(300);
		live.keyReleased('#');
		assertTrue((Boolean)field(live, "pausedScreen"));
		live.keyPressed('5');
		Thread.sleep(300);
		live.keyReleased('5');
		set(live, "hidden", Boolean.TRUE);
		Thread.sleep(300);
		assertFalse((Boolean)field(live, "pausedScreen"));
	}

	@Test
	public void thePauseShowsOnADisplayTwiceTheSize() throws Exception {
		final MainCanvas doubled = new MainCanvas((engine.GameMIDlet)field(canvas, "midlet"));
		set(doubled, "game", this.engine);
		final Image display = Image.createImage(480, 640);
		final Graphics g = display.getGraphics();
		g.setColor(0x808080);
		g.fillRect(0, 0, 480, 640);
		// The grey fill makes the black pixel at 4,4 come only from the doubled pause drawing; the
		// finally block resets scale and buffering for later tests.
		Screen.scale = 2;
		Screen.useBuffer = true;
		try {
			doubled.hideNotify();
			doubled.paint(g);
		}
		finally {
			Screen.scale = 1;
			Screen.useBuffer = false;
		}
		final int[] rgb = new int[1];
		display.getRGB(rgb, 0, 1, 4, 4, 1, 1);
		// The mask drops the alpha byte that getRGB returns.
		assertEquals(0x000000, rgb[0] & 0xFFFFFF);
	}
}
