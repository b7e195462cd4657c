/*
 * Plays MIDI through one lazily created instance. play closes any earlier player before building a
 * new one from the named resource. Each platform call is wrapped, so on failure midi is null and
 * pause, resume and volume do nothing.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * One MIDI player. A platform with no sound throws, which is caught: the game goes on silent.
 */
public final class MusicPlayer
{
	private static MusicPlayer player;
	public String current;
	private Player midi;
	private int volume = 100;

	public static MusicPlayer instance() {
		if (player == null) {
			player = new MusicPlayer();
		}
		return player;
	}

	/** Plays /name; loops -1 repeats for ever. */
	public final void play(final String name, final int loops) {
		// stop clears current, so the name is set after it.
		this.stop();
		this.current = name;
		try {
			this.midi = Manager.createPlayer(MusicPlayer.class.getResourceAsStream("/" + name), "audio/midi");
			this.midi.realize();
			this.midi.setLoopCount(loops);
			// Runs after realize so the volume control can be read, and carries the stored level
			// over to each new track.
			this.applyVolume();
			this.midi.start();
		}
		catch (Throwable t) {
			// current still names the track, although nothing plays.
			this.midi = null;
		}
	}

	public final void stop() {
		this.current = null;
		if (this.midi != null) {
			try {
				this.midi.close();
			}
			catch (Throwable t) {
			}
			this.midi = null;
		}
	}

	public final void pause() {
		try {
			if (this.midi != null) {
				this.midi.stop();
			}
		}
		catch (Throwable t) {
		}
	}

	public final void resume() {
		try {
			if (this.midi != null) {
				this.midi.start();
			}
		}
		catch (Throwable t) {
		}
	}

	public final void setVolume(final int volume) {
		// Kept even with no player, so the next play uses it.
		this.volume = volume;
		this.applyVolume();
	}

	private void applyVolume() {
		try {
			if (this.midi != null) {
				((VolumeControl)this.midi.getControl("VolumeControl")).setLevel(this.volume);
			}
		}
		catch (Throwable t) {
		}
	}
}
