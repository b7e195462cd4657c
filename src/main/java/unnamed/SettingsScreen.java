/*
 * Drives the title menus on top of MenuController. Each frame, update reads the action and mode of
 * the current menu and applies the choice. paint hands drawing to the controller, which calls back
 * drawMenuExtras, isCurrentLevel and drawItemExtra. Choices write the static MainCanvas.volume and
 * useProxy, restart the music or send commands to the engine. The text pages share state across
 * calls: update sets a scroll direction and hold count from keys 2 and 3, and the next paint
 * applies the step and clamps the offset. activate(true) loads the title images; activate(false)
 * releases them and stops the music.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Title screen with six menus. Until the static flag started is set it shows only a two-entry
 * sound prompt, and update and paint take that path instead.
 */
public final class SettingsScreen extends MenuScreen {
	private Vector titleItems = new Vector();
	private Vector slotItems = new Vector();
	private Vector aboutItems = new Vector();
	private Vector volumeItems = new Vector();
	private Vector networkItems = new Vector();
	private Vector helpItems = new Vector();
	/**
	 * One placeholder shared by the about and help menus; the constructor sets its menuFlag to -1.
	 */
	private MenuItem emptyItem = new MenuItem(0, (byte)0, "\u65e0", "", (short)0, null, null);
	/**
	 * The array order fixes the menu number used by setCursor(n, ...) in update: 0 titles, 1 slots,
	 * 2 about, 3 volume, 4 network, 5 help.
	 */
	private MenuController menu = new MenuController(new Vector[] { titleItems, slotItems, aboutItems, volumeItems, networkItems, helpItems },
		new short[][] {
			{
				70, 4, 0, 1, 1, -1, -1
			},
			{
				104, 3, 0, 1, 0, -1, -1
			},
			{
				0, 1, 0, 0, 0, -1, -1
			},
			{
				48, 3, 0, 1, 1, -1, -1
			},
			{
				48, 2, 0, 1, 1, -1, -1
			},
			{
				0, 1, 0, 0, 0, -1, -1
			}
		});
	private String scrollText = Options.aboutText;
	/**
	 * Offset in lines, kept between visibleLines - textHeight and 0 by drawMenuExtras.
	 */
	private int scrollY;
	private int scrollDir;
	private int scrollHold;
	// Frames left in which the text page is fully redrawn
	private int aboutRedraw;
	public static boolean started;
	/**
	 * Counts updates; title2 and title3 advance one of four frames every 3 of them.
	 */
	private int frameCount;
	private int timer;
	private Vector soundItems = new Vector();
	private MenuController soundMenu = new MenuController(new Vector[] { soundItems }, new short[][] {
		{
			80, 2, 0, 1, 1, -1, -1
		}
	});
	private String[] labels = new String[3];
	/**
	 * Help-page twins of scrollY, scrollDir, scrollHold and aboutRedraw, used the same way.
	 */
	private int helpScrollY;
	private int helpDir;
	private int helpHold;
	private int helpRedraw;

	public SettingsScreen(GameEngine gameEngine) {
		super(gameEngine);
		Util.addItems(titleItems, Options.titleNames, null, Options.titleMenus);
		Util.addItems(slotItems, new String[] { "\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09" }, null, null);
		emptyItem.menuFlag = -1;
		aboutItems.addElement(emptyItem);
		helpItems.addElement(emptyItem);
		Util.addItems(volumeItems, new String[] { "\u5173\u95ed", "\u8f83\u5c0f", "\u8f83\u5927" }, null, null);
		Util.addItems(networkItems, new String[] { "\u76f4\u8fde", "\u4ee3\u7406" }, null, null);
		Util.addItems(soundItems, new String[] { "\u5f00\u542f\u58f0\u97f3", "\u5173\u95ed\u58f0\u97f3" }, null, null);
		// The first sound entry is preselected.
		this.soundMenu.setCursor(0, 0);
		// menuThick sets the text-page margins computed in drawMenuExtras.
		this.menu.menuThick = 5;
		this.labels[0] = Util.formatSaveInfo(gameEngine.vars[1]);
		this.labels[1] = Util.formatSaveInfo(gameEngine.vars[2]);
		this.labels[2] = Util.formatSaveInfo(gameEngine.vars[3]);
	}

	@Override
	public final void activate(final boolean start) {
		if (start) {
			ImageCache.loadImage("/other/3.png", "title");
			ImageCache.loadFrames("/other/4.png", "title2", 4);
			ImageCache.loadFrames("/other/5.png", "title3", 4);
			// There are two frames per title index, one for the selected icon and one for the
			// plain icon, so the count comes from the last Options.titles entry plus one.
			ImageCache.loadFrames("/other/6.png", "title4", (Options.titles[Options.titles.length - 1] + 1) * 2);
			// Music stays off until the sound prompt is answered; update starts it once a choice
			// is made.
			if (SettingsScreen.started) {
				MusicPlayer.instance().play("0.mid", -1);
			}
			// Any existing save moves the title cursor to entry 1.
			if (Util.readRecord("record1") != null || Util.readRecord("record2") != null || Util.readRecord("record3") != null) {
				this.menu.setCursor(0, 1);
			}
			Game.clearInput();
			return;
		}
		MusicPlayer.instance().stop();
		ImageCache.release("title");
		ImageCache.release("title2");
		ImageCache.release("title3");
		ImageCache.release("title4");
	}

	@Override
	public final void update() {
		--this.timer;
		++this.frameCount;
		if (!SettingsScreen.started) {
			if (this.engine.messageBox.isClosed()) {
				final int action = this.soundMenu.update();
				final int cursor = this.soundMenu.getCursor(0);
				// The choice is read only once soundMenu.update() reaches 2. Entry 0 turns sound on
				// at the stored level; anything else mutes it and stores level 0.
				if (action < 2) {
					return;
				}
				if (action == 2 && cursor == 0) {
					if (MainCanvas.volume == 0) {
						MainCanvas.volume = 1;
					}
					MusicPlayer.instance().setVolume(MainCanvas.volume * 33);
				}
				else {
					MusicPlayer.instance().setVolume(0);
					MainCanvas.volume = 0;
				}
				SettingsScreen.started = true;
				MusicPlayer.instance().play("0.mid", -1);
				Game.clearInput();
			}
			return;
		}
		// While a message box is open, the menus take no input.
		if (!this.engine.messageBox.isClosed()) {
			return;
		}
		final int action = this.menu.update();
		final int mode = this.menu.getMode(MenuController.current);
		final int cursor = this.menu.getCursor(MenuController.current);
		// Cancel is locked only while the title menu is current.
		this.menu.lockCancel = mode == 0;
		switch (mode) {
			case 0: {
				if (action == 2) {
					// Options.titleActions maps the title cursor to an action code. Codes 2, 3
					// and 7 open a submenu with its cursor preset to the current value.
					switch (Options.titleActions[cursor]) {
						case 1: {
							Util.setTime(0L);
							this.engine.runCommand(new String[] { "trigger", "0" }, false);
							return;
						}
						case 2: {
							// The slot cursor starts at vars[0] - 1, so vars[0] of 2 selects the
							// second slot.
							this.menu.setCursor(1, (int)this.engine.vars[0] - 1);
							return;
						}
						case 3: {
							this.menu.setCursor(3, MainCanvas.volume);
							return;
						}
						case 4: {
							this.engine.runCommand(new String[] { "stage", "0", "7" }, false);
							return;
						}
						case 5:
						case 6: {
							return;
						}
						case 7: {
							this.menu.setCursor(4, MainCanvas.useProxy ? 1 : 0);
							return;
						}
						case 8: {
							Util.setTime(0L);
							this.engine.runCommand(new String[] { "trigger", "0" }, false);
							return;
						}
						case 9: {
							// Marks the about page for a full redraw on its first paint.
							this.aboutRedraw = 1;
							return;
						}
						case 10: {
							// The engine advances only when engine.openUrl returns true, after a 1
							// s sleep on the update thread.
							if (this.engine.openUrl(Options.link)) {
								try {
									Thread.sleep(1000L);
								}
								catch (Exception ex) {}
								this.engine.advance();
							}
							return;
						}
						case 11: {
							this.engine.advance();
							return;
						}
						case 12: {
							this.helpRedraw = 1;
							return;
						}
						default: {
							return;
						}
					}
				}
				return;
			}
			case 1: {
				if (action == 2) {
					// Slots are numbered 1..3 for getMessage, as in drawItemExtra's vars[index + 1].
					final String message = this.engine.getMessage(cursor + 1, null);
					if (message != null) {
						// A slot with no message shows nothing.
						this.engine.showMessage(-1, 0, message, null, true);
					}
					return;
				}
				return;
			}
			case 2: {
				// A fresh press sets the hold to 3, and the increment below makes it 4, so the
				// next paint scrolls one line and resets it to 1. The update after that sees 1,
				// clears it to 0, and the one after re-arms. With one paint per update, a held key
				// scrolls every second update.
				if (Game.isHeld(2) && this.scrollHold == 0) {
					this.scrollDir = 1;
					this.scrollHold = 3;
				}
				else if (Game.isHeld(3) && this.scrollHold == 0) {
					this.scrollDir = -1;
					this.scrollHold = 3;
				}
				else {
					this.scrollDir = 0;
				}
				if (this.scrollDir != 0) {
					++this.scrollHold;
					this.aboutRedraw = 2;
				}
				else {
					this.scrollHold = 0;
				}
				if (action == 2) {
					this.menu.back = 1;
					return;
				}
				return;
			}
			case 3: {
				if (action == 2) {
					// Levels 0, 1, 2 give volume 0, 33, 66. The music is restarted so the change
					// is heard at once. MainCanvas.volume keeps the level, and MainCanvas.saveConfig
					// stores it.
					MusicPlayer.instance().setVolume(cursor * 33);
					MusicPlayer.instance().stop();
					MusicPlayer.instance().play("0.mid", -1);
					MainCanvas.volume = cursor;
					this.menu.back = 1;
					return;
				}
				return;
			}
			case 4: {
				if (action != 2) {
					return;
				}
				// Any cursor other than 0 chooses the proxy.
				MainCanvas.useProxy = (cursor != 0);
				this.menu.back = 1;
				return;
			}
			case 5: {
				// Same hold cycle as the about page, using helpHold and helpDir.
				if (Game.isHeld(2) && this.helpHold == 0) {
					this.helpDir = 1;
					this.helpHold = 3;
				}
				else if (Game.isHeld(3) && this.helpHold == 0) {
					this.helpDir = -1;
					this.helpHold = 3;
				}
				else {
					this.helpDir = 0;
				}
				if (this.helpDir != 0) {
					++this.helpHold;
					this.helpRedraw = 2;
				}
				else {
					this.helpHold = 0;
				}
				if (action == 2) {
					this.menu.back = 1;
				}
				return;
			}
			default: {
				return;
			}
		}
	}

	@Override
	public final void paint(final Graphics graphics) {
		// The clip is reset because SpriteSheet.drawFrame leaves it set to a single frame.
		graphics.setClip(0, 0, Screen.width, Screen.height);
		if (!SettingsScreen.started) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, Screen.width, Screen.height);
			// The sound prompt draws on black through its own controller.
			this.soundMenu.draw(this, graphics);
			return;
		}
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(0, 0, Screen.width, Screen.height);
		// The about page paints its own black background, so the title image is skipped there.
		if (this.menu.getMode(MenuController.current) != 2) {
			ImageCache.get("title").draw(graphics, 0, 0);
		}
		this.menu.draw(this, graphics);
	}

	@Override
	public final boolean drawMenuExtras(final Graphics graphics, final int level) {
		int iconX = 74;
		final int mode = this.menu.getMode(level);
		if (SettingsScreen.started && mode == 0) {
			if (MenuController.current == 0) {
				// Keys 4 and 5 move the title cursor from inside paint. clearInput keeps one
				// press to a single step.
				if (Game.isHeld(4)) {
					Game.clearInput();
					this.menu.setCursor(0, this.menu.getCursor(0) - 1);
				}
				if (Game.isHeld(5)) {
					Game.clearInput();
					this.menu.setCursor(0, this.menu.getCursor(0) + 1);
				}
			}
			final SpriteSheet icons = ImageCache.get("title4");
			final int scroll = this.menu.getScroll(0);
			final int cursor = this.menu.getCursor(0);
			// Up to four icons from the scroll position, 26 px apart starting at x 74: 74, 100,
			// 126, 152. A title index of 3 uses frame 6 when selected and frame 7 otherwise.
			for (int j = scroll; j < scroll + 4 && j < this.titleItems.size(); ++j) {
				if (cursor == j) {
					icons.drawFrame(graphics, Options.titles[j] * 2, iconX, 195);
				} else {
					icons.drawFrame(graphics, Options.titles[j] * 2 + 1, iconX, 195);
				}
				iconX += 26;
			}
			final int frame = this.frameCount / 3 % 4;
			ImageCache.get("title2").drawFrame(graphics, frame, 26, 255);
			ImageCache.get("title3").drawFrame(graphics, frame, 193, 255);
			// Reset because drawFrame left the clip on the last icon or animation frame.
			graphics.setClip(0, 0, Screen.width, Screen.height);
			return true;
		}
		else if (mode == 2) {
			// With menuThick 5, the text width is Screen.width - 17, the panel height is
			// Screen.height - 13, and the text sits at x 11, y 7.
			final int textWidth = Screen.width - 7 - this.menu.menuThick * 2;
			final int panelHeight = Screen.height - 3 - this.menu.menuThick * 2;
			final int textX = this.menu.menuThick + 6;
			final int textY = this.menu.menuThick + 2;
			final int barX = textX + textWidth + 2;
			final int visibleLines = panelHeight / Screen.lineHeight;
			// Set to 1 on every paint, so the full-redraw branch below is the one taken.
			this.aboutRedraw = 1;
			int textHeight;
			if (this.aboutRedraw == 1) {
				graphics.setClip(0, 0, Screen.width, Screen.height);
				graphics.setColor(0);
				graphics.fillRect(0, 0, Screen.width, Screen.height);
				MenuController.fillBox(graphics, 4, 2, Screen.width - 8, Screen.height - 5, 0);
				// The height returned is compared with visibleLines, so it counts lines.
				textHeight = Util.drawText(this.scrollText, textWidth - 4, -this.scrollY, 16, graphics, textX, textY + 4);
			}
			else {
				textHeight = Util.drawText(this.scrollText, textWidth - 4, 99, 16, graphics, textX, textY + 4);
			}
			// With 30 lines and 10 visible, scrollY stays in -20..0. Text shorter than the panel
			// gives a positive lower bound, and the second check pulls scrollY back to 0.
			if (this.scrollHold > 3) {
				this.scrollY += this.scrollDir;
				if (this.scrollY < visibleLines - textHeight) {
					this.scrollY = visibleLines - textHeight;
				}
				if (this.scrollY > 0) {
					this.scrollY = 0;
				}
				this.scrollHold = 1;
			}
			if (this.aboutRedraw == 1) {
				graphics.setClip(0, 0, Screen.width, Screen.height);
				graphics.setColor(0x666666);
				graphics.fillRect(barX - 5, textY, 3, panelHeight);
				graphics.setColor(0xAAAAAA);
				// With a panel of 307, 30 lines, 10 visible and scrollY -20, barTop is 204 and
				// barHeight is 102, ending 1 px short. barHeight therefore becomes 103, and the
				// bar reaches the bottom.
				final int barTop = -this.scrollY * panelHeight / textHeight;
				int barHeight = visibleLines * panelHeight / textHeight;
				if (Math.abs(barTop + barHeight - panelHeight) < 2) {
					barHeight = panelHeight - barTop;
				}
				graphics.fillRect(barX - 5, textY + barTop, 3, barHeight);
			}
			// The frame border is drawn over the text on every paint.
			MenuController.drawFrame(graphics, 4, 2, Screen.width - 8, Screen.height - 5, 0, 0);
			if (this.aboutRedraw > 0) {
				--this.aboutRedraw;
			}
			return true;
		}
		else {
			// The help page repeats the about-page layout with Options.helpText and the help
			// fields.
			if (mode == 5) {
				final int textWidth = Screen.width - 7 - this.menu.menuThick * 2;
				final int panelHeight = Screen.height - 3 - this.menu.menuThick * 2;
				final int textX = this.menu.menuThick + 6;
				final int textY = this.menu.menuThick + 2;
				final int barX = textX + textWidth + 2;
				final int visibleLines = panelHeight / Screen.lineHeight;
				this.helpRedraw = 1;
				int textHeight;
				if (this.helpRedraw == 1) {
					graphics.setClip(0, 0, Screen.width, Screen.height);
					graphics.setColor(0);
					graphics.fillRect(0, 0, Screen.width, Screen.height);
					MenuController.fillBox(graphics, 4, 2, Screen.width - 8, Screen.height - 5, 0);
					textHeight = Util.drawText(Options.helpText, textWidth - 4, -this.helpScrollY, 16, graphics, textX, textY + 4);
				}
				else {
					textHeight = Util.drawText(Options.helpText, textWidth - 4, 99, 16, graphics, textX, textY + 4);
				}
				if (this.helpHold > 3) {
					this.helpScrollY += this.helpDir;
					if (this.helpScrollY < visibleLines - textHeight) {
						this.helpScrollY = visibleLines - textHeight;
					}
					if (this.helpScrollY > 0) {
						this.helpScrollY = 0;
					}
					this.helpHold = 1;
				}
				if (this.helpRedraw == 1) {
					graphics.setClip(0, 0, Screen.width, Screen.height);
					graphics.setColor(0x666666);
					graphics.fillRect(barX - 5, textY, 3, panelHeight);
					graphics.setColor(0xAAAAAA);
					final int barTop = -this.helpScrollY * panelHeight / textHeight;
					int barHeight = visibleLines * panelHeight / textHeight;
					if (Math.abs(barTop + barHeight - panelHeight) < 2) {
						barHeight = panelHeight - barTop;
					}
					graphics.fillRect(barX - 5, textY + barTop, 3, barHeight);
				}
				MenuController.drawFrame(graphics, 4, 2, Screen.width - 8, Screen.height - 5, 0, 0);
				if (this.helpRedraw > 0) {
					--this.helpRedraw;
				}
				return true;
			}
			return false;
		}
	}

	@Override
	public final boolean isCurrentLevel(final int level) {
		// The title menu counts as current alongside whichever menu is open.
		return level == 0 || level == MenuController.current;
	}

	@Override
	public final void drawItemExtra(final Graphics graphics, final int level, final Object item, final int index, final int x, final int y) {
		if (this.menu.getMode(MenuController.current) != 1) {
			return;
		}
		// The slot label shows only while vars[index + 1] is positive. The labels were built from
		// vars[1..3] at construction.
		if (this.engine.vars[index + 1] > 0L) {
			// The label is drawn 65 px right of the item, in a width of 104.
			Util.drawText(this.labels[index], 104, 0, 9, graphics, x + 65, y);
		}
	}
}
