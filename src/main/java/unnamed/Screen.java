package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The 240x320 layout that MainCanvas draws into, fitted to the display by init().
 */
public final class Screen
{
	public static int width = 240;
	public static int height = 320;
	public static int scale = 1;
	public static boolean useBuffer;
	public static boolean letterbox;
	// Offsets and clip edges are in display pixels: the game area and the display's size.
	public static int offsetX;
	public static int offsetY;
	public static int clipX;
	public static int clipY;
	public static int clipW;
	public static int clipH;
	public static Font font;
	public static int fontHeight;
	public static int lineHeight;
	public static int charWidth;
	public static int frameSkip = 4;
	public static boolean swapSoftKeys;
	/** Pixels an actor walks per update; each divides the 16 px tile. */
	public static final int[] cspeedTable = { 1, 2, 4, 8, 16 };
	/** Updates per walk frame. */
	public static final int[] aspeedTable = { 8, 6, 4, 2, 1 };

	public static void init() {
		final Canvas probe = new Canvas() {
			protected void paint(final Graphics graphics) {
			}
		};
		probe.setFullScreenMode(true);
		final int displayWidth = probe.getWidth();
		final int displayHeight = probe.getHeight();
		// MainCanvas doubles pixels only by 2, so larger displays use scale 2 and black bars.
		if (displayWidth >= width * 2 && displayHeight >= height * 2) {
			scale = 2;
			useBuffer = true;
		}
		clipW = displayWidth;
		clipH = displayHeight;
		offsetX = (displayWidth - width * scale) / 2;
		offsetY = (displayHeight - height * scale) / 2;
		if (offsetX < 0) {
			offsetX = 0;
		}
		if (offsetY < 0) {
			offsetY = 0;
		}
		clipX = offsetX + width * scale;
		clipY = offsetY + height * scale;
		letterbox = offsetX > 0 || offsetY > 0;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
		fontHeight = font.getHeight();
		lineHeight = fontHeight + 2;
		charWidth = font.charWidth('\u4e2d');
	}
}
