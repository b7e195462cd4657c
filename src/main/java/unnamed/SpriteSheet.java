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

	/**
	 * Frames are numbered row by row. Pixels beyond whole frames are ignored. Example: a 100x40
	 * image with 32x20 frames gives 3x2 = 6 frames, and frame 4 sits at (32,20).
	 */
	private void computeFrames() {
		final int n = this.image.getWidth() / this.frameWidth;
		final int n2 = this.image.getHeight() / this.frameHeight;
		this.frameX = new short[n * n2];
		this.frameY = new short[n * n2];
		int n3 = 0;
		for (int i = 0; i < n2; ++i) {
			for (int j = 0; j < n; ++j) {
				this.frameX[n3] = (short)(j * this.frameWidth);
				this.frameY[n3] = (short)(i * this.frameHeight);
				++n3;
			}
		}
	}

	public SpriteSheet(final DataInputStream dataInputStream, final int n) {
		this.image = readImage(dataInputStream, n);
	}

    /**
     * Reads into the shared Util.readBuffer, so the image bytes must fit it. After a read error
     * size stays 0.
     */
    private static Image readImage(final DataInputStream stream, final int length) {
        int size = 0;
        try {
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
	 * A single row: frame height is the full image height.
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

	public final void draw(final Graphics graphics, final int n, final int n2) {
		graphics.setClip(0, 0, Screen.width, Screen.height);
		graphics.drawImage(this.image, n, n2, 0);
	}

	public final void drawFrame(final Graphics graphics, final int n, final int n2, final int n3) {
		// Sheets from the two-argument constructor have no frame table. Frame 0 draws the whole
		// image.
		if (n == 0 && this.frameX == null) {
			this.draw(graphics, n2, n3);
			return;
		}
		// Frame numbers past the table draw nothing.
		if (n >= this.frameX.length) {
			return;
		}
		// Clips to the frame rectangle and shifts the image so that frame lands at (x, y). The
		// clip is left set for the caller.
		graphics.setClip(n2, n3, this.frameWidth, this.frameHeight);
		graphics.drawImage(this.image, n2 - this.frameX[n], n3 - this.frameY[n], 0);
	}
}
