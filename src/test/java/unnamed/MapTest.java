/*
 * Checks the town and field maps by pressing keys and running frames on the Phone harness, then
 * reading actor positions, camera offsets and painted pixels. walk() holds a key for two frames
 * and releases it for five, time enough for one 16-pixel tile step. Most tests begin with
 * newGame(), and place() then moves the hero straight onto a tile and sets its facing. The tests
 * cover blocking, draw order, tile animation, touch regions, scripted routes, talking, map entries
 * and the elder's script.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class MapTest extends Phone
{
	/** Holds the key until the hero has walked one tile (or could not). */
	void walk(final int keyCode) throws Exception {
		// The key is released after two frames, and the five later frames let a step already under
		// way finish its 16 pixels.
		canvas.keyPressed(keyCode);
		this.frames(2);
		canvas.keyReleased(keyCode);
		this.frames(5);
	}

	@Test
	public void newGameJoinsThePartyAndShowsTheTown() throws Exception {
		// On the title, fire starts a new game. Two frames then show the town with the hero at
		// (96, 160) and a dialog still open.
		this.press('5');
		this.frames(2);
		assertSame(this.engine.currentMap, this.screen());
		assertEquals(2, this.engine.party.size());
		assertEquals(0, this.engine.currentMap.level);
		final Actor hero = this.engine.currentMap.getObject(0);
		assertEquals(96, hero.x);
		assertEquals(160, hero.y);
		assertFalse(this.engine.messageBox.isClosed());
		// The pixel read is 8 pixels into the hero's tile, moved by the camera offsets, so it
		// lands inside the hero's frame.
		assertEquals(0xC02020 + 0x101010, this.pixel(96 + this.engine.currentMap.offsetX + 8, 160 + this.engine.currentMap.offsetY + 8));
	}

	@Test
	public void theHeroWalksATileAndTheCameraFollows() throws Exception {
		this.newGame();
		final Actor hero = this.engine.currentMap.getObject(0);
		this.walk(RIGHT);
		assertEquals(112, hero.x);
		assertEquals(1, hero.facing);
		// The camera centres the hero's 18x32 frame.
		assertEquals(Screen.width / 2 - 112 - 9, this.engine.currentMap.offsetX);
		// Key '8' moves the hero down one tile, from y 160 to 176.
		this.walk('8');
		assertEquals(176, hero.y);
	}

	@Test
	public void wallsActorsAndMapEdgesBlock() throws Exception {
		this.newGame();
		Actor hero = this.place(1, 5, 3);
		this.walk(LEFT);
		// From column 1, LEFT leaves x at 16, and the camera stays clamped at 0.
		assertEquals(16, hero.x);
		assertEquals(0, this.engine.currentMap.offsetX);
		hero = this.place(5, 7, 0);
		this.walk(UP);
		// At (5, 7) the villager stands just above, so UP only turns the hero, who stays at y 112
		// facing 0.
		assertEquals(112, hero.y);
		assertEquals(0, hero.facing);
		hero = this.place(19, 11, 1);
		this.walk(RIGHT);
		assertEquals(19 * 16, hero.x);
		// Column 19 is the last of a 20-tile row. The camera is clamped to width minus 320 pixels,
		// -80 at a width of 240.
		assertEquals(Screen.width - 20 * 16, this.engine.currentMap.offsetX);
	}

	@Test
	public void theOverlayCoversActorsAndLowerActorsDrawLater() throws Exception {
		this.newGame();
		final MapScene map = this.engine.currentMap;
		this.place(4, 3, 2);
		this.frame();
		// The hero stands at tile (4, 3), yet the tile's center shows 0x105010, so the overlay is
		// painted over the hero there.
		assertEquals(0x105010, this.pixel(map.offsetX + 4 * 16 + 8, map.offsetY + 3 * 16 + 8));
		this.place(5, 7, 0);
		this.frame();
		// The hero's frame overlaps the villager's feet above it and is drawn over them.
		assertEquals(0xC02020, this.pixel(map.offsetX + 5 * 16 + 8, map.offsetY + 6 * 16 + 8));
	}

	@Test
	public void tilesAnimate() throws Exception {
		this.newGame();
		final MapScene map = this.engine.currentMap;
		// The center of tile (12, 15) changes after 4 frames and is back after 8, while
		// tileAnim[1] reads 4 at the halfway point.
		final int x = map.offsetX + 12 * 16 + 8;
		final int y = map.offsetY + 15 * 16 + 8;
		final int first = this.pixel(x, y);
		this.frames(4);
		assertNotEquals(first, this.pixel(x, y));
		assertEquals(4, map.tileAnim[1]);
		this.frames(4);
		assertEquals(first, this.pixel(x, y));
	}

	@Test
	public void touchingARegionPressesItsKey() throws Exception {
		this.newGame();
		final Actor hero = this.engine.currentMap.getObject(0);
		// A touch near the right edge at mid-height acts like RIGHT, so the hero walks from 96 to
		// 112.
		canvas.pointerPressed(Screen.width - 10, Screen.height / 2);
		this.frames(2);
		canvas.pointerReleased(Screen.width - 10, Screen.height / 2);
		this.frames(5);
		assertEquals(112, hero.x);
	}

	@Test
	public void aScriptedActorWalksItsRoute() throws Exception {
		this.newGame();
		final Actor walker = this.engine.currentMap.getObject(2);
		int east = walker.x;
		int west = walker.x;
		// Over 120 frames, object 2 walks between x 128 and 176, three tiles. Its queue is still
		// not empty afterwards.
		for (int i = 0; i < 120; ++i) {
			this.frame();
			east = Math.max(east, walker.x);
			west = Math.min(west, walker.x);
		}
		assertEquals(8 * 16 + 48, east);
		assertEquals(8 * 16, west);
		assertTrue(walker.queue.size > 0);
	}

	@Test
	public void fireTalksToTheActorFacedOnly() throws Exception {
		this.newGame();
		// At (2, 12) facing 2 there is no one in front, so fire opens nothing.
		this.place(2, 12, 2);
		this.press('5');
		assertTrue(this.engine.messageBox.isClosed());
		this.place(5, 7, 0);
		this.press('5');
		assertFalse(this.engine.messageBox.isClosed());
		assertEquals("你好，勇者！", field(this.engine.messageBox, "text"));
		// The villager turns to facing 2 when talked to from below.
		assertEquals(2, this.engine.currentMap.getObject(1).facing);
	}

	@Test
	public void entriesLeadToTheFieldAndBack() throws Exception {
		this.newGame();
		// A step right from (18, 10) enters level 1 at (16, 160). Stepping left goes back to town
		// at x 288 = 18 × 16, facing 3.
		this.place(18, 10, 1);
		this.walk(RIGHT);
		this.frames(2);
		assertEquals(1, this.engine.currentMap.level);
		Actor hero = this.engine.currentMap.getObject(0);
		assertEquals(16, hero.x);
		assertEquals(160, hero.y);
		this.walk(LEFT);
		this.frames(2);
		assertEquals(0, this.engine.currentMap.level);
		hero = this.engine.currentMap.getObject(0);
		assertEquals(288, hero.x);
		assertEquals(3, hero.facing);
	}

	@Test
	public void theEldersScriptRunsTheMapCommands() throws Exception {
		this.newGame();
		final MapScene map = this.engine.currentMap;
		this.place(10, 7, 0);
		this.press('5');
		this.press('5');
		// Index 5 × 20 + 3 is row 5, column 3 of a 20-wide map. The script sets that tile to 8.
		assertEquals(8, map.tiles[5 * 20 + 3]);
		assertEquals(4, this.engine.mapEffects.size());
		assertTrue(this.engine.lockCount > 0);
		// While lockCount is above zero, the camera scrolls until offsetY reaches the height minus
		// 24 rows of 16, -64 at a height of 320.
		for (int i = 0; i < 40 && map.offsetY > Screen.height - 24 * 16; ++i) {
			this.frame();
		}
		assertEquals(Screen.height - 24 * 16, map.offsetY);
		assertTrue(this.untilMessage(200));
		assertEquals(0, this.engine.lockCount);
		assertNotNull(map.player);
		assertEquals("sprite_3", map.getObject(0).spriteName);
		assertNull(map.getObject(4));
		// Each later fire press starts the next script step, and untilMessage waits for its dialog
		// before the next check.
		this.press('5');
		assertTrue(this.untilMessage(5));
		assertNotNull(map.getObject(4));
		assertFalse(map.getObject(1).active);
		this.press('5');
		assertTrue(this.untilMessage(5));
		assertTrue(map.getObject(1).active);
		assertNotNull(this.engine.customBackground);
		this.press('5');
		assertTrue(this.untilMessage(5));
		assertNull(this.engine.customBackground);
		assertEquals(0, this.engine.mapEffects.size());
		assertEquals(3, this.engine.getBattleScene());
		final BattleScreen battle = (BattleScreen)field(this.engine, "battle");
		assertEquals(1, battle.introMessages.size);
		assertEquals(1, battle.outroMessages.size);
		assertEquals("turn", ((String[])map.getObject(2).queue.get(0))[0]);
	}
}
