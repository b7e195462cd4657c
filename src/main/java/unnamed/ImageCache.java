package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Named sprite sheets, and the game's tables: items and skills, scripts, behaviours and battle
 * effects.
 */
public final class ImageCache
{
	private static final Hashtable sheets = new Hashtable();
	/** Set by GameEngine: behaviours and scripts run against it. */
	static GameEngine engine;
	private static Hashtable items;
	private static String[] scripts;
	public static String[] spriteNames;
	/** The columns of each effect sprite. */
	public static int[] spriteIndices;
	private static byte[][][] frames;
	private static byte[][] frameEvents;
	private static byte[] origins;
	private static byte[] anchors;

	/**
	 * Opens the image: a pack entry (the number after the name's last '_') or a plain file.
	 */
	private static int open(final String path, final String name) {
		if (path.endsWith(".bin")) {
			Util.openEntry(path, Integer.parseInt(name.substring(name.lastIndexOf('_') + 1)));
			return Util.entryLength;
		}
		final byte[] data = Util.readResource(path);
		Util.entryStream = Util.streamOf(data);
		return data.length;
	}

	private static void put(final String name, final SpriteSheet sheet) {
		Util.closeEntry();
		sheets.put(name, sheet);
	}

	public static void loadImage(final String path, final String name) {
		if (!sheets.containsKey(name)) {
			final int length = open(path, name);
			put(name, new SpriteSheet(Util.entryStream, length));
		}
	}

	public static void loadFrames(final String path, final String name, final int columns) {
		if (!sheets.containsKey(name)) {
			final int length = open(path, name);
			put(name, new SpriteSheet(Util.entryStream, length, columns));
		}
	}

	public static void loadSheet(final String path, final String name, final int width, final int height) {
		if (!sheets.containsKey(name)) {
			final int length = open(path, name);
			put(name, new SpriteSheet(Util.entryStream, length, width, height));
		}
	}

	public static SpriteSheet get(final String name) {
		return name == null ? null : (SpriteSheet)sheets.get(name);
	}

	public static void release(final String name) {
		sheets.remove(name);
	}

	/** Drops every sheet and the item table, so a new game starts with no items. */
	public static void clear() {
		sheets.clear();
		items = null;
	}

	/**
	 * /item.txt: id#name#description#targetType#power#effect#cost. Items and skills share ids.
	 */
	public static MenuItem getItem(final int id) {
		if (items == null) {
			items = new Hashtable();
			final Object[] rows = Util.readTable("/item.txt");
			for (int i = 0; i < rows.length; ++i) {
				final String[] f = (String[])rows[i];
				final short[] params = { Short.parseShort(f[4]), Short.parseShort(f[5]), Short.parseShort(f[6]) };
				final int itemId = Integer.parseInt(f[0]);
				items.put(new Integer(itemId), new MenuItem(itemId, (byte)0, f[1], f[2], Short.parseShort(f[3]), params, null));
			}
		}
		return (MenuItem)items.get(new Integer(id));
	}

	/** Changes the owned count, kept in 0..99. */
	public static void addItem(final int id, final int n) {
		final MenuItem item = getItem(id);
		item.count = (byte)Math.max(0, Math.min(99, item.count + n));
	}

	/** Fills menu with the owned items whose targetType is in types, in id order. */
	public static void listItems(final short[] types, final Vector menu, final int flag) {
		menu.removeAllElements();
		for (int id = 0; id < 256; ++id) {
			final MenuItem item = getItem(id);
			if (item == null || item.count <= 0) {
				continue;
			}
			for (int i = 0; i < types.length; ++i) {
				if (types[i] == item.targetType) {
					item.menuFlag = (byte)flag;
					menu.addElement(item);
					break;
				}
			}
		}
	}

	public static void listSkills(final short[] ids, final Vector menu, final int flag) {
		menu.removeAllElements();
		for (int i = 0; i < ids.length; ++i) {
			final MenuItem skill = getItem(ids[i]);
			skill.menuFlag = (byte)flag;
			menu.addElement(skill);
		}
	}

	/** A fresh Trigger of script n (line n of /trigger.txt). */
	public static Trigger getTrigger(final int n) {
		if (scripts == null) {
			try {
				scripts = Util.split(new String(Util.readResource("/trigger.txt"), "UTF-8"), '\n');
			}
			catch (Exception e) {
				scripts = new String[0];
			}
		}
		return Util.toTrigger(Util.splitGroups(scripts[n], ';', ' '));
	}

	/** "manual" is the player's control; any other name runs the actor's script. */
	public static CommandHandler getBehavior(final String name) {
		if ("manual".equals(name)) {
			return new CommandHandler(engine);
		}
		return new ScriptRunner(engine);
	}

	public static Palette getPalette(final String name) {
		return new Palette(name);
	}

	/**
	 * The head of /effect.bin: short sprites, each (UTF name, byte columns); short effects, each
	 * (byte origin, byte anchor, byte frames, each frame (byte event, byte parts, 5 bytes a part)).
	 */
	public static void loadEffects(final DataInputStream stream) {
		try {
			final int count = stream.readShort();
			spriteNames = new String[count];
			spriteIndices = new int[count];
			for (int i = 0; i < count; ++i) {
				spriteNames[i] = stream.readUTF();
				spriteIndices[i] = stream.readByte();
			}
			final int effects = stream.readShort();
			frames = new byte[effects][][];
			frameEvents = new byte[effects][];
			origins = new byte[effects];
			anchors = new byte[effects];
			for (int i = 0; i < effects; ++i) {
				origins[i] = stream.readByte();
				anchors[i] = stream.readByte();
				final int n = stream.readByte();
				frames[i] = new byte[n][];
				frameEvents[i] = new byte[n];
				for (int j = 0; j < n; ++j) {
					frameEvents[i][j] = stream.readByte();
					frames[i][j] = new byte[stream.readByte() * 5];
					stream.readFully(frames[i][j]);
				}
			}
		}
		catch (Exception e) {
		}
	}

	public static void releaseEffects() {
		frames = null;
		frameEvents = null;
	}

	public static int frameCount(final int effect) {
		return frames == null || effect < 0 || effect >= frames.length ? 0 : frames[effect].length;
	}

	public static byte[] frame(final int effect, final int index) {
		return frames[effect][index];
	}

	public static int frameEvent(final int effect, final int index) {
		return frameEvents[effect][index];
	}

	public static int originMode(final int effect) {
		return origins[effect];
	}

	public static int anchorMode(final int effect) {
		return anchors[effect];
	}
}
