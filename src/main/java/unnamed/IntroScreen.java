package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * The splash at start, and the result of the last payment.
 */
public final class IntroScreen
{
	private static final long SPLASH_MILLIS = 1500L;
	private static long started;
	private static boolean showing;
	/** Set by GameEngine.requestPayment. */
	static boolean paid;

	public static void start(final MIDlet midlet) {
		started = System.currentTimeMillis();
		showing = true;
	}

	/** Draws the splash; true while it shows. */
	public static boolean draw(final Graphics graphics) {
		if (!showing) {
			return false;
		}
		if (System.currentTimeMillis() - started > SPLASH_MILLIS) {
			showing = false;
			ImageCache.release("splash");
			return false;
		}
		graphics.setClip(0, 0, Screen.width, Screen.height);
		ImageCache.loadImage("/other/1.png", "splash");
		ImageCache.get("splash").draw(graphics, 0, 0);
		return true;
	}

	/** True once the game is exiting, which stops updates. */
	public static boolean isFinished() {
		return MainCanvas.exiting;
	}

	/** Clears the last result before an offer is made. */
	public static void preparePayment(final int price, final int point, final boolean repeat) {
		paid = false;
	}

	public static boolean paymentSucceeded() {
		return paid;
	}
}
