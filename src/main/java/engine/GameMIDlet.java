package engine;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas;

/**
 * The start: shows the game canvas and runs its loop on a thread of its own.
 */
public final class GameMIDlet extends MIDlet
{
	private MainCanvas canvas;

	protected final void startApp() {
		// startApp runs again after a pause; the canvas and its thread are made once.
		if (this.canvas == null) {
			this.canvas = new MainCanvas(this);
			new Thread(this.canvas).start();
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(final boolean unconditional) {
		if (this.canvas != null) {
			this.canvas.stop();
		}
	}
}
