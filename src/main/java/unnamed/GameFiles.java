package unnamed;

import java.util.Hashtable;

/**
 * Numbered images /other/N.png, loaded once: map effects (3 frames) and portraits (drawn whole).
 */
public final class GameFiles
{
	private static final Hashtable sheets = new Hashtable();

	public static SpriteSheet getSheet(final int number) {
		final Integer key = new Integer(number);
		SpriteSheet sheet = (SpriteSheet)sheets.get(key);
		if (sheet == null) {
			final byte[] data = Util.readResource("/other/" + number + ".png");
			sheet = new SpriteSheet(Util.streamOf(data), data.length, 3);
			sheets.put(key, sheet);
		}
		return sheet;
	}

	public static void release() {
		sheets.clear();
	}
}
