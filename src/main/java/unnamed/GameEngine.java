/*
 * Runs the game's screens and a queue of script commands. update gives the open dialog sole
 * control; otherwise it updates the current screen (settings, map or battle), then runs queued
 * String[] commands one at a time while no dialog, lock, pause, battle or release holds them.
 * Commands come from scripts, map entries found at the player's tile, and a loaded save, and
 * execute dispatches on the first field. Saves live in records "record1" to "record3". Unlock
 * flags and the money spent live in the static record "flags", read lazily once.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import billing.CarrierBilling;

/**
 * The game: its screens, the dialog, the party and the script queue.
 */
public final class GameEngine
{
	/** The carrier billing behind every offer. */
	static CarrierBilling billing = new CarrierBilling();
	/**
	 * -1 means the "flags" record has not been read yet; loadFlags replaces it with the stored
	 * bits, or 0.
	 */
	private static int flags = -1;
	private static int spent;
	private final MainCanvas canvas;
	private MenuScreen screen;
	public final MessageBox messageBox;
	public final MapScene currentMap;
	private final BattleScreen battle;
	/** Commands waiting to run, each a String[]. */
	private final Vector queue = new Vector();
	/**
	 * Actors taken off the map by "hide", keyed by the id text exactly as written, so "show" must
	 * repeat the same text ("3" and "03" differ).
	 */
	private final Hashtable hidden = new Hashtable();
	/**
	 * Once set by "stage 0", update never runs queued commands again.
	 */
	private boolean released;
	public final Vector party = new Vector();
	public int money;
	/** [0] the current slot 1..3, [1..3] the play time saved in each slot, 0 empty. */
	public final long[] vars = new long[4];
	public int choice;
	/**
	 * A nonzero lockCount or pauseCount stops both the queue here and the player's keys in
	 * CommandHandler; battleDepth stops only the queue.
	 */
	public int lockCount;
	public int pauseCount;
	public int battleDepth;
	public boolean loadingMap;
	public String playerSprite = "sprite_0";
	public byte playerSpeed = 2;
	public String playerPalette = "";
	/** Four Integers an effect: layer, image number, column, row. */
	public final Vector mapEffects = new Vector();
	public SpriteSheet customBackground;
	public int battleMode;
	public int storyMode;
	public int battleResult;
	private int battleScene;

	public GameEngine(final MainCanvas canvas) {
		this.canvas = canvas;
		ImageCache.engine = this;
		// Slot 1 is the current slot until a save is loaded.
		this.vars[0] = 1;
		for (int slot = 1; slot <= 3; ++slot) {
			final byte[] record = Util.readRecord("record" + slot);
			try {
				// An unreadable record leaves the slot at 0, which counts as empty.
				this.vars[slot] = record == null ? 0L : Util.streamOf(record).readLong();
			}
			catch (Exception e) {
			}
		}
		this.messageBox = new MessageBox(this);
		this.currentMap = new MapScene(this);
		this.battle = new BattleScreen(this);
		this.screen = new SettingsScreen(this);
		this.screen.activate(true);
	}

	/** The dialog while it shows, else the screen, then queued commands while nothing waits. */
	public final void update() {
		// While the dialog shows, neither the screen nor the queue moves on.
		if (!this.messageBox.isClosed()) {
			this.messageBox.update();
			return;
		}
		this.screen.update();
		// The conditions are checked again after each command, so one that opens the dialog or
		// locks the game holds the rest for a later update.
		while (this.queue.size() > 0 && !this.released && this.messageBox.isClosed() && this.lockCount == 0 && this.pauseCount == 0 && this.battleDepth == 0) {
			final String[] command = (String[])this.queue.elementAt(0);
			// The command is removed before it runs, so a script it inserts at the front runs next
			// rather than after it again.
			this.queue.removeElementAt(0);
			this.execute(command);
		}
	}

	public final void render(final Graphics graphics) {
		this.screen.paint(graphics);
		this.messageBox.paint(graphics);
	}

	/** True while commands wait to run; the player stands still meanwhile. */
	public final boolean isBusy() {
		return this.queue.size() > 0;
	}

	public final void showMessage(final int face, final int position, final String text, final String choices, final boolean centred) {
		this.messageBox.show(face, text, choices, centred);
	}

	/** Queues one command: append, or put it first. */
	public final void runCommand(final String[] command, final boolean append) {
		if (append) {
			this.queue.addElement(command);
		}
		else {
			this.queue.insertElementAt(command, 0);
		}
	}

	/** Queues a script's commands in their order: appended, or before all others. */
	public final void startTrigger(final Trigger trigger, final boolean append) {
		for (int i = 0; i < trigger.size; ++i) {
			if (append) {
				this.queue.addElement(trigger.get(i));
			}
			else {
				// Inserting at index i keeps the script's own order at the front: with queue [A],
				// a script X,Y gives [X, Y, A].
				this.queue.insertElementAt(trigger.get(i), i);
			}
		}
	}

	private static int number(final String[] command, final int index) {
		return Integer.parseInt(command[index]);
	}

	private void execute(final String[] c) {
		final String name = c[0];
		if (name.equals("trigger")) {
			this.startTrigger(ImageCache.getTrigger(number(c, 1)), false);
		}
		else if (name.equals("map")) {
			this.loadMap(number(c, 1), number(c, 2), number(c, 3), number(c, 4));
		}
		else if (name.equals("join")) {
			this.party.addElement(new Actor(row("/hero.txt", c[1]), false));
		}
		else if (name.equals("say")) {
			this.showMessage(-1, 0, c[1].replace('_', ' '), null, false);
		}
		else if (name.equals("stage")) {
			// 0 releases the canvas and halts the queue for good, 4 returns to the map, other
			// values do nothing.
			if (number(c, 1) == 0) {
				this.released = true;
				this.canvas.release();
			}
			else if (number(c, 1) == 4) {
				this.showMap();
			}
		}
		else if (name.equals("fight")) {
			this.startBattle(c);
		}
		else if (name.equals("asave")) {
			this.save((int)this.vars[0]);
		}
		else if (name.equals("tile")) {
			this.currentMap.setTile(number(c, 1), number(c, 2), number(c, 3), number(c, 4));
		}
		else if (name.equals("camera")) {
			this.currentMap.startMove(number(c, 1), number(c, 2), number(c, 3));
		}
		else if (name.equals("sprite")) {
			this.currentMap.setSprite(c[1]);
			this.playerSprite = c[1];
		}
		else if (name.equals("hide")) {
			final Actor actor = this.currentMap.getObject(number(c, 1));
			if (actor != null) {
				this.hidden.put(c[1], actor);
				this.currentMap.removeObject(actor.id);
			}
		}
		else if (name.equals("show")) {
			final Actor actor = (Actor)this.hidden.remove(c[1]);
			if (actor != null) {
				this.currentMap.addObject(actor);
			}
		}
		else if (name.equals("freeze")) {
			// "0" passes true and any other text passes false.
			this.currentMap.setAllObjectFlags(c[1].equals("0"));
		}
		else if (name.equals("move")) {
			final Actor actor = this.currentMap.getObject(number(c, 1));
			if (actor != null) {
				// The rest of the command becomes the actor's new queue, each field split on
				// commas into one move.
				actor.queue = new Trigger(c.length);
				for (int i = 2; i < c.length; ++i) {
					actor.queue.add(Util.split(c[i], ','));
				}
				// Cleared so the actor takes up its new moves.
				actor.finished = false;
			}
		}
		else if (name.equals("effect")) {
			// Fewer than four numbers clears every effect; otherwise one effect of four Integers
			// is appended.
			if (c.length < 5) {
				this.mapEffects.removeAllElements();
			}
			else {
				for (int i = 1; i < 5; ++i) {
					this.mapEffects.addElement(new Integer(number(c, i)));
				}
			}
		}
		else if (name.equals("bg")) {
			// Without a number the custom background is dropped.
			this.customBackground = c.length < 2 ? null : GameFiles.getSheet(number(c, 1));
		}
		else if (name.equals("scene")) {
			this.battleScene = number(c, 1);
		}
		else if (name.equals("intro")) {
			this.battle.introMessages.add(c[1].replace('_', ' '));
		}
		else if (name.equals("outro")) {
			this.battle.outroMessages.add(c[1].replace('_', ' '));
		}
	}

	/** The row of a table whose first field is id. */
	private static String[] row(final String path, final String id) {
		final Object[] rows = Util.readTable(path);
		for (int i = 0; i < rows.length; ++i) {
			if (((String[])rows[i])[0].equals(id)) {
				return (String[])rows[i];
			}
		}
		return null;
	}

	private void loadMap(final int id, final int x, final int y, final int direction) {
		this.loadingMap = true;
		this.canvas.setLoading(true);
		this.screen.activate(false);
		this.mapEffects.removeAllElements();
		this.customBackground = null;
		this.hidden.clear();
		// Positions Util.entryStream at map id's entry in /map.bin, which the map then reads.
		Util.openEntry("/map.bin", id);
		this.currentMap.loadMap(Util.entryStream, id, x, y, direction);
		ImageCache.loadFrames("/other/7.png", "menuicon", 2);
		this.screen = this.currentMap;
		this.currentMap.activate(true);
		// Passes loadingMap as it stands after the map has loaded, rather than a fixed false.
		this.canvas.setLoading(this.loadingMap);
	}

	/** Back from a battle: the map as it was, the camera on the hero. */
	private void showMap() {
		this.screen.activate(false);
		// Object 0 is the hero, as save also assumes.
		if (this.currentMap.player == null) {
			this.currentMap.player = this.currentMap.getObject(0);
		}
		this.screen = this.currentMap;
		this.currentMap.activate(true);
	}

	/** fight MODE STORY SCENE COUNT ID... */
	private void startBattle(final String[] c) {
		// Example: "fight 1 0 5 2 7 9" gives mode 1, story 0, map id "5" and two enemies from the
		// /enemy.txt rows with ids 7 and 9.
		this.battleMode = number(c, 1);
		this.storyMode = number(c, 2);
		this.battle.mapId = c[3];
		for (int i = 0; i < this.party.size(); ++i) {
			// Party members join as the same objects, so what the battle does to their stats stays
			// after it.
			this.battle.addActor((Actor)this.party.elementAt(i));
		}
		// The count is parsed again on each pass and must not exceed the ids that follow it.
		for (int i = 0; i < number(c, 4); ++i) {
			this.battle.addActor(new Actor(row("/enemy.txt", c[5 + i]), true));
		}
		ImageCache.loadImage("/other/8.png", "flag");
		this.screen.activate(false);
		this.screen = this.battle;
		this.battle.activate(true);
	}

	public final int getBattleScene() {
		return this.battleScene;
	}

	/** After each step of the player: the map's entries at its tile, else the encounter timer. */
	public final void stepped(final Actor player) {
		// Pixels to tiles: x 40 gives column 2.
		final Object[] commands = this.currentMap.findEntries(player.x >> 4, player.y >> 4);
		if (commands == null) {
			this.currentMap.tickEncounter();
			return;
		}
		for (int i = 0; i < commands.length; ++i) {
			this.runCommand((String[])commands[i], true);
		}
	}

	public final void learnSkill(final int characterId, final boolean learn, final int skillId) {
		for (int i = 0; i < this.party.size(); ++i) {
			final Actor member = (Actor)this.party.elementAt(i);
			if (member.characterId != characterId) {
				continue;
			}
			for (int j = 0; j < member.skills.length; ++j) {
				if (member.skills[j] == skillId) {
					// Returns from the whole method, so later members with the same characterId
					// are not checked.
					return;
				}
			}
			// Grows the skill array by one, keeping the known skills first.
			final short[] skills = new short[member.skills.length + 1];
			System.arraycopy(member.skills, 0, skills, 0, member.skills.length);
			skills[member.skills.length] = (short)skillId;
			member.skills = skills;
		}
	}

	/** Exit: stops the canvas, which ends the MIDlet. */
	public final void advance() {
		MainCanvas.exiting = true;
		this.canvas.stop();
	}

	public final boolean openUrl(final String url) {
		return this.canvas.openUrl(url);
	}

	/**
	 * Saves to record "record" + slot: play time, map, hero place and facing, money, hero sheet,
	 * the party (id, stats, skills) and the owned items.
	 */
	private void save(final int slot) {
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			// At least 1, because a saved time of 0 means an empty slot.
			final long time = Math.max(1L, Util.getTime());
			final Actor hero = this.currentMap.getObject(0);
			out.writeLong(time);
			out.writeInt(this.currentMap.level);
			out.writeInt(hero.x);
			out.writeInt(hero.y);
			out.writeByte(hero.facing);
			out.writeInt(this.money);
			out.writeUTF(this.playerSprite);
			out.writeByte(this.party.size());
			for (int i = 0; i < this.party.size(); ++i) {
				final Actor member = (Actor)this.party.elementAt(i);
				out.writeInt(member.characterId);
				for (int k = 0; k < member.stats.length; ++k) {
					for (int j = 0; j < 5; ++j) {
						out.writeInt(member.stats[k][j]);
					}
				}
				out.writeShort(member.skills.length);
				for (int j = 0; j < member.skills.length; ++j) {
					out.writeShort(member.skills[j]);
				}
			}
			// Every item id from 0 to 255 is checked; the count fits one byte because addItem
			// keeps it in 0..99.
			for (int id = 0; id < 256; ++id) {
				final MenuItem item = ImageCache.getItem(id);
				if (item != null && item.count > 0) {
					out.writeShort(id);
					out.writeByte(item.count);
				}
			}
			// The -1 end mark stops getMessage's item loop, which reads ids while they are not
			// negative.
			out.writeShort(-1);
			Util.writeRecord("record" + slot, bytes.toByteArray(), bytes.size());
			// Set only after the write returned, so a failed save leaves the slot's time
			// unchanged.
			this.vars[slot] = time;
		}
		catch (Exception e) {
		}
	}

	/** Loads a slot for the title's "continue": null when it loaded, else the text to show. */
	public final String getMessage(final int slot, final Object unused) {
		final byte[] record = Util.readRecord("record" + slot);
		if (record == null) {
			// The text shown when the slot has no record.
			return "存档" + slot + "没有记录";
		}
		try {
			final DataInputStream in = Util.streamOf(record);
			Util.setTime(in.readLong());
			// Rebuilds a "map" command from the saved map, x, y and facing.
			final String[] map = { "map", String.valueOf(in.readInt()), String.valueOf(in.readInt()), String.valueOf(in.readInt()), String.valueOf(in.readByte()) };
			this.money = in.readInt();
			this.playerSprite = in.readUTF();
			this.party.removeAllElements();
			for (int i = in.readByte(); i > 0; --i) {
				// Each member is built from its /hero.txt row, then every stat entry is
				// overwritten by the saved values.
				final Actor member = new Actor(row("/hero.txt", String.valueOf(in.readInt())), false);
				for (int k = 0; k < member.stats.length; ++k) {
					for (int j = 0; j < 5; ++j) {
						member.stats[k][j] = in.readInt();
					}
				}
				member.skills = new short[in.readShort()];
				for (int j = 0; j < member.skills.length; ++j) {
					member.skills[j] = in.readShort();
				}
				this.party.addElement(member);
			}
			// Saved counts are added to the counts already held, still capped at 99.
			for (int id = in.readShort(); id >= 0; id = in.readShort()) {
				ImageCache.addItem(id, in.readByte());
			}
			this.vars[0] = slot;
			// Put first in the queue, so the next update loads the saved map.
			this.runCommand(map, false);
			return null;
		}
		catch (Exception e) {
			// The text shown when the record cannot be read to its end.
			return "存档" + slot + "无法读取";
		}
	}

	private static void loadFlags() {
		if (flags < 0) {
			// Set before reading, so a missing or short record leaves 0 for whatever was not read,
			// and the record is not read again.
			flags = 0;
			final byte[] record = Util.readRecord("flags");
			try {
				final DataInputStream in = Util.streamOf(record);
				flags = in.readInt();
				spent = in.readInt();
			}
			catch (Exception e) {
			}
		}
	}

	private static void saveFlags() {
		// Big-endian bytes, matching the readInt calls in loadFlags.
		final byte[] record = { (byte)(flags >> 24), (byte)(flags >> 16), (byte)(flags >> 8), (byte)flags, (byte)(spent >> 24), (byte)(spent >> 16), (byte)(spent >> 8), (byte)spent };
		Util.writeRecord("flags", record, record.length);
	}

	public static boolean hasFlag(final int flag) {
		loadFlags();
		return (flags & 1 << flag) != 0;
	}

	public final void unlock(final int flag) {
		loadFlags();
		// One bit a flag, so flags 0 to 31 fit the int.
		flags |= 1 << flag;
		saveFlags();
	}

	/** Slots 2 and 3 are flags 0 and 1. */
	public static boolean isSlotUnlocked(final int index) {
		// The index is used directly as the flag number.
		return hasFlag(index);
	}

	/** Past the cap on spending, offers are granted without payment. */
	public static boolean isSpendingCapped() {
		loadFlags();
		return spent >= Options.spendingCap;
	}

	/** Charges the price through carrier billing; IntroScreen keeps the result. */
	public final void requestPayment(final boolean repeat, final int price, final int point) {
		// paid is overwritten on every request; spent grows only when the charge succeeds, and is
		// saved at once.
		IntroScreen.paid = billing.charge(price, point);
		if (IntroScreen.paid) {
			spent += price;
			saveFlags();
		}
	}
}
