package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A map actor or a battle unit: party members are both.
 */
public final class Actor
{
	/** Walk frames by step: stand, left foot, stand, right foot. */
	private static final int[] WALK = { 0, 1, 0, 2 };
	public int id;
	public String name;
	// Map part: x and y are the pixel place of the tile stood on, stepX and stepY the way into
	// the next one.
	public int x;
	public int y;
	public int stepX;
	public int stepY;
	public int facing;
	private int frame;
	public int state;
	private int animTick;
	public int moveSpeed;
	public int turnSpeed = Screen.aspeedTable[2];
	/** 0..3 the direction walked, 4 waiting. */
	public byte moveType;
	public byte overType;
	/** Pixels (or updates, while waiting) left of the current move. */
	public byte moveCount;
	public Palette palette;
	public String spriteName;
	public CommandHandler behavior;
	public Trigger trigger;
	public Trigger queue;
	public boolean onTop;
	public boolean active = true;
	/** Others may walk through it. */
	public boolean free;
	public boolean auto;
	public boolean finished;
	public boolean isPlayer;
	int mapWidth;
	int mapHeight;
	byte[] collision;
	// Battle part.
	/** [stat][0 base, 1 bonus, 2 percent, 3 effective, 4 running value] */
	public int[][] stats;
	public boolean isEnemy;
	public int characterId;
	public int portraitId;
	public short[] skills = new short[0];
	public short[] drops;
	public int skillIndex;
	public int slot;
	public int layer;
	public int index;
	public boolean fled;
	public boolean dead;
	public boolean onField;
	public byte menuFlag;
	public int action;
	public int targetX;
	public int targetY;
	public int offsetX;
	public int offsetY;
	public int halfWidth;
	public int animationTick;
	public int recoverTime;
	private int animation;
	private int drawX;
	private int drawY;
	private String popupSheet;
	private int popupValue;
	private int popupTimer;

	public Actor(final int id, final String name, final int x, final int y, final byte facing, final byte frame, final byte speed, final byte moveType, final Palette palette, final String spriteName, final CommandHandler behavior, final Trigger trigger, final byte flags, final Object[] params) {
		this.id = id;
		this.name = name;
		this.x = x;
		this.y = y;
		this.facing = facing;
		this.frame = frame;
		this.moveSpeed = Screen.cspeedTable[speed];
		this.moveType = moveType;
		this.overType = moveType;
		this.palette = palette;
		this.spriteName = spriteName;
		this.behavior = behavior;
		this.trigger = trigger;
		// flags: 1 drawn over others, 2 others walk through it, 4 turns and stands by itself
		this.onTop = (flags & 1) != 0;
		this.free = (flags & 2) != 0;
		this.auto = (flags & 4) != 0;
		// The map's params are the first queue.
		if (params != null) {
			this.queue = new Trigger(params.length);
			for (int i = 0; i < params.length; ++i) {
				this.queue.add(params[i]);
			}
		}
	}

	/**
	 * A battle unit from a row of /enemy.txt or /hero.txt: id#name#fighter#portrait#level#exp#
	 * hp#mp#attack#accuracy#defence#speed#critical#evasion#escape#money#skills#drops.
	 */
	public Actor(final String[] row, final boolean enemy) {
		this(Integer.parseInt(row[0]), row[1], 0, 0, (byte)0, (byte)0, (byte)0, (byte)0, null, "fighter_" + row[2], null, null, (byte)0, null);
		this.isEnemy = enemy;
		this.characterId = this.id;
		this.portraitId = Integer.parseInt(row[3]);
		this.stats = new int[19][5];
		final int[] index = { 0, 1, 2, 4, 6, 7, 8, 0xA, 0xB, 0xC, 0xD, 0x12 };
		for (int i = 0; i < index.length; ++i) {
			this.stats[index[i]][0] = Integer.parseInt(row[4 + i]);
		}
		for (int k = 0; k < this.stats.length; ++k) {
			this.stats[k][2] = 100;
			this.stats[k][3] = (this.stats[k][0] + this.stats[k][1]) * this.stats[k][2] / 100;
		}
		if (!enemy) {
			// A member's experience stat holds what the next level needs.
			final int[] table = Options.levelTables[this.characterId - 1];
			this.stats[1][0] = table[(this.stats[0][0] - table[0]) * 8 + 1];
		}
		this.stats[3][0] = this.stats[2][3];
		this.stats[5][0] = this.stats[4][3];
		this.skills = shorts(row[16]);
		this.drops = row.length > 17 ? shorts(row[17]) : null;
	}

	private static short[] shorts(final String list) {
		final String[] parts = list.length() > 0 ? Util.split(list, ',') : new String[0];
		final short[] values = new short[parts.length];
		for (int i = 0; i < values.length; ++i) {
			values[i] = Short.parseShort(parts[i].trim());
		}
		return values;
	}

	// Map part.

	public final void setMap(final int width, final int height, final byte[] collision) {
		this.mapWidth = width;
		this.mapHeight = height;
		this.collision = collision;
	}

	public final void turn(final int direction) {
		this.facing = direction;
	}

	public final void setState(final byte state) {
		this.state = state;
		this.animTick = 0;
	}

	/** Faces the direction and holds the action pose. */
	public final void startAction(final int direction) {
		this.facing = direction;
		this.setState((byte)2);
	}

	/** Stops what the actor was doing when it leaves the map. */
	public final void dispose() {
		this.moveCount = 0;
		this.stepX = 0;
		this.stepY = 0;
	}

	/** Goes on with the current move; when none is left, the behaviour gives the next. */
	public final void update() {
		if (!this.active) {
			return;
		}
		++this.animTick;
		if (this.moveCount > 0) {
			if (this.moveType == 4) {
				--this.moveCount;
			}
			else {
				final int step = Math.min(this.moveSpeed, this.moveCount);
				this.stepX += CommandHandler.DX[this.moveType] * step;
				this.stepY += CommandHandler.DY[this.moveType] * step;
				this.moveCount -= step;
				// A whole tile walked moves the actor's place; the end of a move keeps what is left.
				if (this.moveCount == 0 || Math.abs(this.stepX) >= 16 || Math.abs(this.stepY) >= 16) {
					this.x += this.stepX;
					this.y += this.stepY;
					this.stepX = 0;
					this.stepY = 0;
				}
			}
			if (this.moveCount > 0) {
				return;
			}
		}
		if (this.behavior != null && (this.queue == null || this.queue.size > 0)) {
			this.behavior.runCommands(this);
		}
	}

	public final void paint(final Graphics graphics, final int offsetX, final int offsetY) {
		final SpriteSheet sheet = ImageCache.get(this.spriteName);
		final int w = sheet.getFrameWidth();
		final int columns = sheet.image.getWidth() / w;
		final int column = this.state == 1 ? WALK[this.animTick / this.turnSpeed % 4] : this.state == 2 ? columns - 1 : this.frame;
		sheet.drawFrame(graphics, this.facing * columns + column, offsetX + this.x + this.stepX - (w - 16) / 2, offsetY + this.y + this.stepY - sheet.getFrameHeight() + 16);
		graphics.setClip(0, 0, Screen.width, Screen.height);
	}

	// Battle part.

	public final int getStat(final int stat, final int slot) {
		return this.stats[stat][slot];
	}

	/** Sets (or with set false adds to) one entry; hit and magic points stay in 0..max. */
	public final void setStat(final int stat, final int slot, final int value, final boolean set) {
		this.stats[stat][slot] = set ? value : this.stats[stat][slot] + value;
		if (stat == 3 || stat == 5) {
			this.stats[stat][0] = Math.max(0, Math.min(this.stats[stat - 1][3], this.stats[stat][0]));
		}
	}

	/** The effective value of a stat. */
	public final int attribute(final int stat) {
		return this.stats[stat][3];
	}

	public final void setPosition(final int x, final int y) {
		this.x = x;
		this.y = y;
		this.drawX = x;
		this.drawY = y;
	}

	/** Clears the turn; full also puts the unit home and reads whether it is down. */
	public final void reset(final boolean full) {
		this.action = 0;
		this.recoverTime = 0;
		if (full) {
			this.animation = 0;
			this.offsetX = 0;
			this.offsetY = 0;
			this.targetX = 0;
			this.targetY = 0;
			this.drawX = this.x;
			this.drawY = this.y;
			this.skillIndex = 0;
			this.popupTimer = 0;
			this.dead = this.stats[3][0] <= 0;
			this.onField = !this.dead;
		}
	}

	/** Result 1 hits, 2 and 3 hit twice as hard. */
	public final void takeAttack(final Actor attacker, final int result) {
		int damage = Math.max(1, attacker.attribute(6) - this.attribute(8) / 2);
		if (result > 1) {
			damage *= 2;
		}
		this.change(4, damage);
	}

	public final void takeMagic(final Actor caster, final MenuItem skill) {
		final int type = skill.targetType % 20;
		this.change(type, skill.params[0] + (skill.params[0] > 0 ? caster.attribute(6) / 2 : 0));
	}

	public final void useItem(final MenuItem item) {
		this.change(item.targetType % 20, item.params[0]);
	}

	/**
	 * Types 0 and 1 heal, 2 and 3 revive, 4 and 5 harm; a negative amount works on magic
	 * points instead of hit points.
	 */
	private void change(final int type, int amount) {
		final boolean magic = amount < 0;
		amount = Math.abs(amount);
		if (type >= 4) {
			if (!magic) {
				amount = Math.max(1, amount - this.attribute(8) / 4);
			}
			this.setStat(magic ? 5 : 3, 0, -amount, false);
			this.popup(magic ? "submp" : "subhp", amount);
			return;
		}
		if (type >= 2) {
			this.dead = false;
		}
		this.setStat(magic ? 5 : 3, 0, amount, false);
		this.popup(magic ? "addmp" : "addhp", amount);
	}

	private void popup(final String sheet, final int value) {
		this.popupSheet = sheet;
		this.popupValue = value;
		this.popupTimer = 12;
	}

	/** 3 dodges and 4 misses (both show "miss"), 5 shakes from a hit. */
	public final void playAnimation(final int animation) {
		this.animation = animation;
		this.animationTick = 0;
		if (animation == 3 || animation == 4) {
			this.popup("miss", 0);
		}
	}

	/** One step of the animation; true once it is over. */
	public final boolean updateAnimation() {
		if (this.animation == 0) {
			return true;
		}
		if (++this.animationTick >= 8) {
			this.animation = 0;
			this.offsetX = 0;
			return true;
		}
		final int away = this.isEnemy ? -1 : 1;
		this.offsetX = this.animation == 3 ? away * 2 * this.animationTick : this.animation == 5 ? (this.animationTick % 2 == 0 ? 3 : -3) : 0;
		return false;
	}

	/** Draws the unit, moving it towards targetX, targetY while it acts and home after. */
	public final void draw(final Graphics graphics) {
		final SpriteSheet body = ImageCache.get(this.spriteName);
		if (body == null || this.isEnemy && this.dead && !this.onField) {
			return;
		}
		this.halfWidth = body.getFrameWidth() / 2;
		final boolean going = this.action != 0 && (this.targetX != 0 || this.targetY != 0);
		this.drawX += Math.max(-12, Math.min(12, (going ? this.targetX : this.x) - this.drawX));
		this.drawY += Math.max(-12, Math.min(12, (going ? this.targetY : this.y) - this.drawY));
		if (this.action == 0 && this.drawX == this.x && this.drawY == this.y) {
			this.targetX = 0;
			this.targetY = 0;
		}
		final int pose = this.dead ? 2 : this.action != 0 ? 1 : 0;
		body.drawFrame(graphics, this.isEnemy ? Math.min(pose, 1) : pose, this.drawX + this.offsetX, this.drawY + this.offsetY);
		graphics.setClip(0, 0, Screen.width, Screen.height);
		if (this.popupTimer > 0) {
			--this.popupTimer;
			final SpriteSheet digits = ImageCache.get(this.popupSheet);
			final int top = this.drawY - 12 + this.popupTimer / 2;
			if (this.popupValue == 0 && "miss".equals(this.popupSheet)) {
				digits.draw(graphics, this.drawX, top);
			}
			else {
				final String text = String.valueOf(this.popupValue);
				for (int i = 0; i < text.length(); ++i) {
					digits.drawFrame(graphics, text.charAt(i) - '0', this.drawX + i * digits.getFrameWidth(), top);
				}
			}
			graphics.setClip(0, 0, Screen.width, Screen.height);
		}
	}
}
