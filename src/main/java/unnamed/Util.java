package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: buffers, records, packs, map readers, text, battle bars and the save menu's
 * locked-slot dialog.
 */
public final class Util
{
	public static Image[] bufferImages;
	public static Graphics[] bufferGraphics;
	/** Big enough for the largest image. */
	public static byte[] readBuffer;
	public static DataInputStream entryStream;
	public static int entryLength;
	/** The save slot chosen in the map's save menu, 1..3. */
	public static int selectedSlot;
	public static int dialogState;
	static Random random = new Random();
	private static long startTime;

	public static void init() {
		bufferImages = new Image[2];
		bufferGraphics = new Graphics[2];
		for (int i = 0; i < 2; ++i) {
			bufferImages[i] = Image.createImage(Screen.width, Screen.height);
			bufferGraphics[i] = bufferImages[i].getGraphics();
		}
		readBuffer = new byte[65536];
	}

	/** True when the game's data cannot be read. */
	public static boolean verify() {
		final String[] needed = { "/map.bin", "/mapdata.bin", "/item.txt", "/trigger.txt" };
		for (int i = 0; i < needed.length; ++i) {
			if (Util.class.getResourceAsStream(needed[i]) == null) {
				return true;
			}
		}
		return false;
	}

	/** 0..n-1; 0 when n is not positive. */
	public static int random(final int n) {
		return n > 0 ? random.nextInt(n) : 0;
	}

	public static int sign(final int value) {
		return value > 0 ? 1 : value < 0 ? -1 : 0;
	}

	/** Sets the play time in milliseconds. */
	public static void setTime(final long time) {
		startTime = System.currentTimeMillis() - time;
	}

	public static long getTime() {
		return System.currentTimeMillis() - startTime;
	}

	/** A slot's saved play time as h:mm, which fits the slot box. */
	public static String formatSaveInfo(final long time) {
		final long minutes = time / 60000L;
		return minutes / 60L + ":" + (minutes % 60L < 10L ? "0" : "") + minutes % 60L;
	}

	/** The record's bytes, null when absent. */
	public static byte[] readRecord(final String name) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getNumRecords() > 0 ? store.getRecord(1) : null;
			}
			finally {
				store.closeRecordStore();
			}
		}
		catch (Exception e) {
			return null;
		}
	}

	public static void writeRecord(final String name, final byte[] data, final int length) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, length);
			}
			else {
				store.setRecord(1, data, 0, length);
			}
			store.closeRecordStore();
		}
		catch (Exception e) {
		}
	}

	/** A whole resource, or an empty array when it is missing. */
	public static byte[] readResource(final String path) {
		try {
			final InputStream in = Util.class.getResourceAsStream(path);
			final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
			int n;
			while ((n = in.read(readBuffer)) > 0) {
				out.write(readBuffer, 0, n);
			}
			in.close();
			return out.toByteArray();
		}
		catch (Exception e) {
			return new byte[0];
		}
	}

	public static DataInputStream streamOf(final byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/**
	 * Opens entry n of a pack (int headLength, head, int count, count x (int length, bytes));
	 * -1 is the head. Read through entryStream, entryLength bytes long.
	 */
	public static void openEntry(final String path, final int n) {
		final byte[] pack = readResource(path);
		try {
			final DataInputStream in = streamOf(pack);
			int length = in.readInt();
			int offset = 4;
			if (n >= 0) {
				in.skipBytes(length);
				offset += length + 4;
				final int count = in.readInt();
				length = n < count ? in.readInt() : 0;
				for (int i = 0; i < n; ++i) {
					offset += length + 4;
					in.skipBytes(length);
					length = in.readInt();
				}
				offset += 4;
			}
			entryLength = length;
			entryStream = new DataInputStream(new ByteArrayInputStream(pack, offset, length));
		}
		catch (Exception e) {
			entryLength = 0;
			entryStream = streamOf(new byte[0]);
		}
	}

	public static void closeEntry() {
		try {
			entryStream.close();
		}
		catch (Exception e) {
		}
		entryStream = null;
	}

	public static String readString(final DataInputStream stream) {
		try {
			return stream.readUTF();
		}
		catch (Exception e) {
			return null;
		}
	}

	/** A short count then the shorts; a count of 0 gives null. */
	public static short[] readShorts(final DataInputStream stream) {
		try {
			final int count = stream.readShort();
			if (count <= 0) {
				return null;
			}
			final short[] values = new short[count];
			for (int i = 0; i < count; ++i) {
				values[i] = stream.readShort();
			}
			return values;
		}
		catch (Exception e) {
			return null;
		}
	}

	/** A string of commands split by ';' and words by ' '; empty gives null. */
	public static Object[] readObjects(final DataInputStream stream) {
		final String text = readString(stream);
		return text == null || text.length() == 0 ? null : splitGroups(text, ';', ' ');
	}

	/** A string of commands as a Trigger of String[]; empty gives null. */
	public static Trigger readTrigger(final DataInputStream stream) {
		final Object[] commands = readObjects(stream);
		return commands == null ? null : toTrigger(commands);
	}

	static Trigger toTrigger(final Object[] commands) {
		final Trigger trigger = new Trigger(commands.length);
		for (int i = 0; i < commands.length; ++i) {
			trigger.add(commands[i]);
		}
		return trigger;
	}

	/** Splits text into groups and each group into fields: an Object[] of String[]. */
	public static Object[] splitGroups(final String text, final char groupSeparator, final char fieldSeparator) {
		final String[] groups = split(text, groupSeparator);
		final Vector result = new Vector();
		for (int i = 0; i < groups.length; ++i) {
			if (groups[i].trim().length() > 0) {
				result.addElement(split(groups[i].trim(), fieldSeparator));
			}
		}
		final Object[] array = new Object[result.size()];
		result.copyInto(array);
		return array;
	}

	static String[] split(final String text, final char separator) {
		final Vector parts = new Vector();
		int start = 0;
		int end;
		while ((end = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, end));
			start = end + 1;
		}
		parts.addElement(text.substring(start));
		final String[] array = new String[parts.size()];
		parts.copyInto(array);
		return array;
	}

	/** A UTF-8 table: one record a line, fields split by '#'. */
	public static Object[] readTable(final String path) {
		try {
			return splitGroups(new String(readResource(path), "UTF-8"), '\n', '#');
		}
		catch (Exception e) {
			return new Object[0];
		}
	}

	/** Adds plain entries; menuFlags null opens nothing but returns to level 0. */
	public static void addItems(final Vector menu, final String[] names, final String[] descriptions, final int[] menuFlags) {
		for (int i = 0; i < names.length; ++i) {
			final MenuItem item = new MenuItem(i, (byte)0, names[i], descriptions == null ? "" : descriptions[i], (short)0, null, null);
			if (menuFlags != null) {
				item.menuFlag = (byte)menuFlags[i];
			}
			menu.addElement(item);
		}
	}

	public static int stringWidth(final String text) {
		return Screen.font.stringWidth(text);
	}

	/**
	 * Draws lines firstLine.. (at most maxLines, 0 all) of text wrapped at wrapWidth (0 none),
	 * in the current colour. Returns the number of lines of the whole text.
	 */
	public static int drawText(final String text, final int wrapWidth, final int firstLine, final int maxLines, final Graphics graphics, final int x, final int y) {
		graphics.setFont(Screen.font);
		int line = 0;
		int start = 0;
		final int length = text.length();
		while (start < length || line == 0) {
			int end = start;
			int width = 0;
			while (end < length && text.charAt(end) != '\n') {
				final int w = Screen.font.charWidth(text.charAt(end));
				if (wrapWidth > 0 && width + w > wrapWidth && end > start) {
					break;
				}
				width += w;
				++end;
			}
			if (line >= firstLine && (maxLines == 0 || line < firstLine + maxLines)) {
				graphics.drawString(text.substring(start, end), x, y + (line - firstLine) * Screen.lineHeight, Graphics.TOP | Graphics.LEFT);
			}
			++line;
			start = end < length && text.charAt(end) == '\n' ? end + 1 : end;
			if (start >= length) {
				break;
			}
		}
		return line;
	}

	/** Draws value right-aligned to x, padded with zeros to digits when pad is set. */
	public static void drawNumber(final int value, final boolean pad, final int digits, final Graphics graphics, final int x, final int y) {
		String text = String.valueOf(value);
		while (pad && text.length() < digits) {
			text = "0" + text;
		}
		graphics.setFont(Screen.font);
		graphics.setColor(0xFFFFFF);
		graphics.drawString(text, x, y, Graphics.TOP | Graphics.RIGHT);
	}

	/** The hit point bar (hp) or the magic bar, filled to the member's share. */
	public static void drawBar(final Actor actor, final boolean hp, final Graphics graphics, final int x, final int y, final int width, final int height) {
		final int max = hp ? actor.getStat(2, 3) : actor.getStat(4, 3);
		final int value = hp ? actor.getStat(3, 0) : actor.getStat(5, 0);
		graphics.setColor(hp ? 0xD02020 : 0x2040D0);
		graphics.fillRect(x, y, max > 0 ? value * width / max : 0, height);
	}

	public static void drawBarFlash(final Actor actor, final Graphics graphics, final int x, final int y, final int width, final int height) {
		graphics.setColor(0xFFFFFF);
		graphics.fillRect(x, y, actor.getStat(2, 3) > 0 ? actor.getStat(3, 0) * width / actor.getStat(2, 3) : 0, height);
	}

	/** The bar's current value in the digit sheet, right-aligned to x. */
	public static void drawBarValue(final Actor actor, final boolean hp, final boolean max, final Graphics graphics, final SpriteSheet digits, final int x, final int y) {
		final String text = String.valueOf(hp ? actor.getStat(3, 0) : actor.getStat(5, 0));
		final int w = digits.getFrameWidth();
		for (int i = 0; i < text.length(); ++i) {
			digits.drawFrame(graphics, text.charAt(i) - '0', x - (text.length() - i) * w, y);
		}
		graphics.setClip(0, 0, Screen.width, Screen.height);
	}

	/**
	 * The map save menu's locked-slot dialog: 1 shows the price, 2 asks, 3 pays, 4 checks and
	 * unlocks the slot, 5 closes the menu. A refusal or a failed payment ends at 0.
	 */
	public static void handleMenuInput(final GameEngine engine) {
		switch (dialogState) {
			case 1:
				IntroScreen.preparePayment(Options.slotPrice, 0, false);
				engine.showMessage(-1, 0, GameEngine.isSpendingCapped() ? Options.paymentTexts[1] : Options.paymentTexts[8], null, false);
				dialogState = 2;
				return;
			case 2:
				engine.showMessage(-1, 0, "是否开启？", "开启|取消", false);
				dialogState = 3;
				return;
			case 3:
				if (engine.choice != 0) {
					dialogState = 0;
					return;
				}
				if (GameEngine.isSpendingCapped()) {
					IntroScreen.paid = true;
				}
				else {
					engine.requestPayment(false, Options.slotPrice, 3);
				}
				dialogState = 4;
				return;
			case 4:
				if (!IntroScreen.paymentSucceeded()) {
					engine.showMessage(-1, 0, "短信发送失败", null, true);
					dialogState = 0;
					return;
				}
				// Slots 2 and 3 are flags 0 and 1.
				engine.unlock(selectedSlot - 2);
				engine.showMessage(-1, 0, "存档位已开启", null, true);
				dialogState = 5;
				return;
			default:
				return;
		}
	}
}
