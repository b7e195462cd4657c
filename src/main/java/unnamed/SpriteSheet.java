/*
 * Holds an image decoded from stream bytes, either whole or cut into a grid of equal frames.
 * computeFrames lists the frames' top-left offsets row by row. drawFrame clips to one frame's cell
 * and draws the whole image shifted so that frame lands at the given point. Every constructor
 * reads through the shared Util.readBuffer before decoding.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{
	public Image image;
	private boolean tiled;
	private int frameWidth;
	private int frameHeight;
	private short[] frameX;
	private short[] frameY;

	private void computeFrames() {
		// Integer division drops partial cells: a 64x32 image with 16x16 frames gives 4 columns, 2
		// rows and frame 5 at (16, 16).
		final int columns = this.image.getWidth() / this.frameWidth;
		final int rows = this.image.getHeight() / this.frameHeight;
		this.frameX = new short[columns * rows];
		this.frameY = new short[columns * rows];
		int frame = 0;
		for (int i = 0; i < rows; ++i) {
			for (int j = 0; j < columns; ++j) {
				this.frameX[frame] = (short)(j * this.frameWidth);
				this.frameY[frame] = (short)(i * this.frameHeight);
				++frame;
			}
		}
	}

	public SpriteSheet(final DataInputStream stream, final int length) {
		this.image = readImage(stream, length);
	}

    private static Image readImage(final DataInputStream stream, final int length) {
        int size = 0;
        try {
            // A positive length reads exactly that many bytes; otherwise a single read fills what
            // it can of the buffer.
            if (length > 0) {
                stream.readFully(Util.readBuffer, 0, length);
                size = length;
            } else {
                size = stream.read(Util.readBuffer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Image.createImage(Util.readBuffer, 0, size);
    }

	public SpriteSheet(final DataInputStream stream, final int length, final int frameWidth, final int frameHeight) {
		this.tiled = true;
		this.frameWidth = frameWidth;
		this.frameHeight = frameHeight;
		this.image = readImage(stream, length);
		this.computeFrames();
	}

	/**
	 * A single strip: each frame spans the full height and width / columns.
	 */
	public SpriteSheet(final DataInputStream stream, final int length, final int columns) {
		this.tiled = true;
		this.image = readImage(stream, length);
		this.frameWidth = this.image.getWidth() / columns;
		this.frameHeight = this.image.getHeight();
		this.computeFrames();
	}

	public final int getFrameWidth() {
		if (this.tiled) {
			return this.frameWidth;
		}
		return this.image.getWidth();
	}

	public final int getFrameHeight() {
		if (this.tiled) {
			return this.frameHeight;
		}
		return this.image.getHeight();
	}

	public final void draw(final Graphics graphics, final int x, final int y) {
		graphics.setClip(0, 0, Screen.width, Screen.height);
		graphics.drawImage(this.image, x, y, 0);
	}

	public final void drawFrame(final Graphics graphics, final int frame, final int x, final int y) {
		// An untiled sheet draws whole for frame 0; frames past the last are skipped.
		if (frame == 0 && this.frameX == null) {
			this.draw(graphics, x, y);
			return;
		}
		if (frame >= this.frameX.length) {
			return;
		}
		// The clip is left set to this cell for the caller to reset.
		graphics.setClip(x, y, this.frameWidth, this.frameHeight);
		graphics.drawImage(this.image, x - this.frameX[frame], y - this.frameY[frame], 0);
	}
}
