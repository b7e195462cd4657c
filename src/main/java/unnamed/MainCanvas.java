/*
 * Runs the game as a full-screen canvas. The run loop runs on its own thread, builds the
 * GameEngine on the first visible frame, updates it, then repaints and sleeps to hold about
 * targetFps frames a second. Presses reach Game only while the canvas is shown. Hiding pauses the
 * music and shows a pause screen, which the loop clears when key 6 is held. Each paint draws into
 * a back buffer that is enlarged onto the screen, or straight onto the screen, and then
 * letterboxes. The static volume and useProxy are loaded from the "config" record and saved by
 * stop().
 */
package unnamed;

import engine.GameMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable
{
	private GameMIDlet midlet;
	private GameEngine game;
	public static boolean exiting;
	public static int volume;
	public static boolean useProxy;
	private boolean running;
	/**
	 * True between hideNotify and showNotify; while it is set, the loop only sleeps in 100 ms
	 * steps.
	 */
	private boolean hidden;
	private boolean loading;
	private int frameCounter;
	/**
	 * The frame budget is 1000 / targetFps ms, which is 62 ms at 16.
	 */
	private int targetFps;
	private Image backBuffer;
	private int[] pixels;
	private int[] scaledPixels;
	private Graphics backGraphics;
	private Graphics realGraphics;
	private boolean pausedScreen;
    private static final String PAUSED = "\u6e38\u620f\u6682\u505c";
    private static final String RESUME = "\u6309(\"5\")\u952e\u7ee7\u7eed";

	static {
		// The sound level 0..2.
		MainCanvas.volume = 2;
		MainCanvas.useProxy = true;
	}

	/**
	 * loadConfig must run before the level reaches MusicPlayer; a saved level of 1 gives volume
	 * 40.
	 */
	public MainCanvas(final GameMIDlet midlet) {
		this.game = null;
		this.targetFps = 16;
		this.pausedScreen = false;
		this.midlet = midlet;
		this.setFullScreenMode(true);
		Screen.init();
		Util.init();
		Options.init();
		IntroScreen.start(this.midlet);
		this.running = true;
		if (Util.verify()) {
			throw new RuntimeException();
		}
		loadConfig();
		MusicPlayer.instance().setVolume(MainCanvas.volume * 40);
	}

	@Override
	public final void pointerPressed(final int x, final int y) {
		if (this.hidden) {
			return;
		}
		Game.pointer(x, y, true);
	}

	@Override
	public final void pointerReleased(final int x, final int y) {
		if (this.hidden) {
			return;
		}
		Game.pointer(x, y, false);
	}

	@Override
	public final void keyPressed(final int keyCode) {
		if (!this.hidden) {
			Game.key(true, keyCode);
		}
	}

	@Override
	public final void keyReleased(final int keyCode) {
		Game.key(false, keyCode);
	}

	@Override
	public final void hideNotify() {
		this.hidden = true;
		Game.clearInput();
		MusicPlayer.instance().pause();
		this.pausedScreen = true;
	}

	@Override
	public final void showNotify() {
		this.hidden = false;
		Game.clearInput();
	}

	@Override
	public final void run() {
        try {
            while (this.running) {
                if (!this.hidden) {
                    final long frameStart = System.currentTimeMillis();
                    // release() sets the engine to null, so the next visible frame builds a fresh
                    // one.
                    if (this.game == null) {
                        this.game = new GameEngine(this);
                    }
                    if (this.pausedScreen) {
                        if (Game.isHeld(6)) {
                            this.pausedScreen = false;
                            Game.clearInput();
                            MusicPlayer.instance().resume();
                        }
                    } else if (!IntroScreen.isFinished()) {
                        this.game.update();
                    }
                    this.repaint();
                    this.serviceRepaints();
                    // At 16 fps the budget is 62 ms. A 20 ms frame leaves 42, and the loop sleeps
                    // 35, keeping 7 ms back. With 7 ms or less left, it does not sleep.
                    final long remaining = 1000 / this.targetFps - System.currentTimeMillis() + frameStart;
                    if (remaining - 7L > 0L) {
                        try {
                            Thread.sleep(remaining - 7L);
                        } catch (Exception ex) {
                        }
                    }
                } else {
                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex2) {
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached after stop() or after an exception in the loop.
        this.midlet.notifyDestroyed();
        this.midlet.destroyApp(true);
	}

	/**
	 * Buffered mode returns the back buffer and keeps the screen Graphics for flushBuffer.
	 * Otherwise the screen Graphics is shifted by the offsets times Screen.scale.
	 */
	private Graphics prepareGraphics(final Graphics graphics) {
		graphics.setFont(Screen.font);
		if (Screen.useBuffer) {
			if (this.backBuffer == null) {
				this.backBuffer = Image.createImage(Screen.width, Screen.height);
				this.pixels = new int[Screen.width * Screen.height];
				this.scaledPixels = new int[Screen.width * 2 * Screen.height * 2];
				this.backGraphics = this.backBuffer.getGraphics();
			}
			this.backGraphics.setFont(Screen.font);
			this.realGraphics = graphics;
			return this.backGraphics;
		}
		graphics.translate(Screen.offsetX * Screen.scale, Screen.offsetY * Screen.scale);
		return graphics;
	}

	private Graphics flushBuffer(Graphics realGraphics) {
		if (Screen.useBuffer) {
			this.backBuffer.getRGB(this.pixels, 0, Screen.width, 0, 0, Screen.width, Screen.height);
			// Each source pixel becomes a 2x2 block in the scaled buffer
			int rowStart = 0;
			int source = 0;
			for (int i = 0; i < Screen.height; ++i) {
				int top = rowStart;
				// With width 3 and scale 2, source row p0 p1 p2 fills indices 0..5 as p0 p0 p1 p1
				// p2 p2 and indices 6..11 the same; rowStart then moves to 12.
				int bottom = rowStart + Screen.width * Screen.scale;
				for (int column = 0; column < Screen.width; ++column) {
					final int pixel = this.pixels[source + column];
					this.scaledPixels[top++] = pixel;
					this.scaledPixels[top++] = pixel;
					this.scaledPixels[bottom++] = pixel;
					this.scaledPixels[bottom++] = pixel;
				}
				rowStart += Screen.width * Screen.scale * 2;
				source += Screen.width;
			}
			this.realGraphics.translate(Screen.offsetX, Screen.offsetY);
			this.realGraphics.drawRGB(this.scaledPixels, 0, Screen.width * Screen.scale, 0, 0, Screen.width * Screen.scale, Screen.height * Screen.scale, false);
			realGraphics = this.realGraphics;
		}
		// Undoes the offset, then paints black over the left, right, top and bottom margins
		// outside clipX and clipY.
		if (Screen.letterbox) {
			realGraphics.translate(-Screen.offsetX, -Screen.offsetY);
			realGraphics.setClip(0, 0, Screen.clipW, Screen.clipH);
			realGraphics.setColor(0);
			realGraphics.fillRect(0, 0, Screen.offsetX, Screen.clipH);
			realGraphics.fillRect(Screen.clipX, 0, Screen.clipW, Screen.clipH);
			realGraphics.fillRect(0, 0, Screen.clipW, Screen.offsetY);
			realGraphics.fillRect(0, Screen.clipY, Screen.clipW, Screen.clipH);
		}
		return realGraphics;
	}

	@Override
	public final void paint(final Graphics graphics) {
		final Graphics target = this.prepareGraphics(graphics);
		if (this.pausedScreen) {
			this.drawPauseScreen(target);
			this.flushBuffer(target);
			return;
		}
		this.drawGame(target);
		// Game.render draws on the screen Graphics after the flush, outside the buffer copy.
		Game.render(this.flushBuffer(target));
		++this.frameCounter;
		// Only game paints are counted; at frameSkip 1, System.gc runs once every 16 of them.
		if (this.frameCounter == this.targetFps * Screen.frameSkip) {
			this.frameCounter = 0;
			System.gc();
		}
	}

    private void drawGame(final Graphics graphics) {
        // The loading text shows while loading is set or before the engine exists, placed 3 px in
        // from the bottom-right corner.
        if (!this.loading && this.game != null) {
            if (!IntroScreen.draw(graphics)) {
                this.game.render(graphics);
            }
            return;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        graphics.setColor(0xFFFFFF);
        graphics.drawString("\u8bfb\u53d6\u4e2d", Screen.width - Screen.charWidth * 3 - 3, Screen.height - Screen.lineHeight - 3, 0);
    }

    private void drawPauseScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Screen.width, Screen.height);
        graphics.setColor(0xFFFFFF);
        // PAUSED is centred on a width of four characters; RESUME is centred on its measured
        // width.
        final int top = (Screen.height - 2 * Screen.lineHeight) / 2;
        final int resumeWidth = Util.stringWidth(RESUME);
        if (game != null) {
            Util.drawText(PAUSED, 0, 0, 1, graphics, (Screen.width - Screen.charWidth * 4) / 2, top);
            Util.drawText(RESUME, 0, 0, 1, graphics, (Screen.width - resumeWidth) / 2, top + Screen.lineHeight);
        }
    }

	/**
	 * Turning loading on repaints at once on the caller's thread, so the text is up before the
	 * caller continues.
	 */
	public final void setLoading(final boolean loading) {
		this.loading = loading;
		if (loading) {
			this.repaint();
			this.serviceRepaints();
		}
	}

	public final void release() {
		ImageCache.clear();
		GameFiles.release();
		this.game = null;
		System.gc();
	}

	/**
	 * The loop ends after its current iteration, and run then destroys the MIDlet.
	 */
	public final void stop() {
		this.running = false;
		saveConfig();
	}

    private static void saveConfig() {
        // Layout: byte 0 is the sound level, byte 1 the proxy flag, bytes 2..3 are zero. loadConfig
        // reads only the first two.
        byte[] record = new byte[]{(byte) volume, (byte) (useProxy ? 1 : 0), 0, 0};
        Util.writeRecord("config", record, record.length);
    }

    /**
     * With no record, the static defaults stay: level 2, proxy on.
     */
    private static void loadConfig() {
        final byte[] record = Util.readRecord("config");
        if (record != null) {
            volume = record[0];
            useProxy = (record[1] != 0);
        }
    }

	/**
	 * Under MIDP, true means the MIDlet must exit before the request is handled; an exception
	 * gives false.
	 */
	public final boolean openUrl(final String url) {
		try {
			return this.midlet.platformRequest(url);
		}
		catch (Exception ex) {
			return false;
		}
	}
}
