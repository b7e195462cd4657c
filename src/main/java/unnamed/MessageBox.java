/*
 * Keeps one dialog at a time. show stores the text, face and choices and resets the page and
 * cursor. update moves the choice cursor with the direction keys; on fire it either turns to the
 * next page or writes the cursor into engine.choice and nulls the text, which is what isClosed
 * reports. paint draws the panel, the face sheet when face is not negative, the current page and,
 * above the panel, the choice box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The engine's dialog: text in pages of three lines, an optional face and choices "a|b". Fire
 * turns the page, and on the last page closes it with the chosen index in engine.choice.
 */
public final class MessageBox
{
	private static final int LINES = 3;
	private final GameEngine engine;
	private String text;
	private int face;
	private String[] choices;
	private boolean centred;
	private int page;
	private int cursor;

	public MessageBox(final GameEngine engine) {
		this.engine = engine;
	}

	public final boolean isClosed() {
		return this.text == null;
	}

	public final void show(final int face, final String text, final String choices, final boolean centred) {
		this.face = face;
		this.text = text;
		this.choices = choices == null ? null : Util.split(choices, '|');
		this.centred = centred;
		this.page = 0;
		this.cursor = 0;
		Game.clearInput();
	}

	private int textWidth() {
		// Leaves 24 px of margin, plus 36 px when a face is drawn, matching paint's text x of 12
		// or 48. update and paint must use the same width, or the page count would not match what
		// is shown.
		return Screen.width - 24 - (this.face >= 0 ? 36 : 0);
	}

	public final void update() {
		if (this.choices != null && (Game.isHeld(2) || Game.isHeld(3) || Game.isHeld(4) || Game.isHeld(5))) {
			// Back is a step of length - 1, so the modulo never goes negative: with 3 choices and
			// the cursor on 0, (0 + 2) % 3 gives 2, the last one.
			final int step = Game.isHeld(2) || Game.isHeld(4) ? this.choices.length - 1 : 1;
			Game.clearInput();
			this.cursor = (this.cursor + step) % this.choices.length;
			return;
		}
		if (!Game.isHeld(6) && !Game.isHeld(0)) {
			return;
		}
		Game.clearInput();
		final int lines = Util.drawText(this.text, this.textWidth(), 99, LINES, Util.bufferGraphics[1], 0, 0);
		if ((this.page + 1) * LINES < lines) {
			++this.page;
			return;
		}
		this.engine.choice = this.cursor;
		this.text = null;
	}

	public final void paint(final Graphics graphics) {
		if (this.text == null) {
			return;
		}
		graphics.setClip(0, 0, Screen.width, Screen.height);
		final int height = LINES * Screen.lineHeight + 10;
		final int y = this.centred ? (Screen.height - height) / 2 : Screen.height - height - 4;
		MenuController.fillBox(graphics, 4, y, Screen.width - 8, height, 0);
		int x = 12;
		if (this.face >= 0) {
			GameFiles.getSheet(this.face).draw(graphics, 10, y + 5);
			graphics.setClip(0, 0, Screen.width, Screen.height);
			x += 36;
		}
		graphics.setColor(0xFFFFFF);
		Util.drawText(this.text, this.textWidth(), this.page * LINES, LINES, graphics, x, y + 5);
		MenuController.drawFrame(graphics, 4, y, Screen.width - 8, height, 0, 0);
		if (this.choices != null) {
			final int w = 64;
			final int h = this.choices.length * Screen.lineHeight + 8;
			// The choice box sits 2 px above the dialog panel, against the right edge.
			final int top = y - h - 2;
			MenuController.fillBox(graphics, Screen.width - w - 4, top, w, h, 0);
			for (int i = 0; i < this.choices.length; ++i) {
				if (i == this.cursor) {
					graphics.setColor(0x3060C0);
					graphics.fillRect(Screen.width - w, top + 4 + i * Screen.lineHeight, w - 8, Screen.lineHeight);
				}
				graphics.setColor(0xFFFFFF);
				Util.drawText(this.choices[i], 0, 0, 1, graphics, Screen.width - w + 2, top + 5 + i * Screen.lineHeight);
			}
			MenuController.drawFrame(graphics, Screen.width - w - 4, top, w, h, 0, 0);
		}
	}
}
