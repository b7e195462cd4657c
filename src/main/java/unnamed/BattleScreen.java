/*
 * Runs a turn-based battle between party members and enemies on a tile map: activate sets the
 * field up or tears it down, update advances the battle by one step per call, and paint draws the
 * result. Each idle step picks the living unit with the most remaining speed. A party member then
 * gets the command menu through handleMenu, and an enemy gets a scripted move through enemyTurn;
 * both paths end in startAction, which fills targets and hitResults. update then plays the effect
 * frames, applies the outcome through performAttack, performMagic or performItem, and waits in
 * action 4 for target animations. Effect frames raise effectState values that paint turns into
 * shakes, flashes and hidden units. When one side is gone, a wiped party may be offered a paid
 * revive, then finishBattle hands out rewards and may start a paid level-cap break, and update
 * walks both through message boxes.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends MenuScreen
{
	/**
	 * Screen effect requested by an effect frame event. 2 shakes the map, 3 to 6 flash a solid
	 * colour over the field for one paint, 7 to 10 toggle the background, and 11 or 12 toggle
	 * hideMode; paint sets it back to 0 once handled.
	 */
	private int effectState;
	/**
	 * Paint count since the last setEffectState; the shake reads shakeOffsets pair number
	 * effectFrame, so each new state restarts it from the first pair.
	 */
	private int effectFrame;
	/**
	 * Item categories handed to ImageCache.listItems when the item command is chosen.
	 */
	private static final short[] ITEM_CATEGORIES = { 0, 1, 2, 3, 4, 5 };
	public String mapId;
	/**
	 * Tile indices read by readMap, row-major, mapWidth by mapHeight; dropped when the screen is
	 * deactivated.
	 */
	private byte[] mapTiles;
	private int mapWidth;
	private int mapHeight;
	/**
	 * Shown one per message box before the first turn; while any remain, battle mode 0 keeps the
	 * intro track playing.
	 */
	public Trigger introMessages = new Trigger(20);
	/**
	 * Shown one per message box after a side is gone, before finishBattle runs.
	 */
	public Trigger outroMessages = new Trigger(20);
	/**
	 * All units in the order addActor received them; each actor's index is its position here, and
	 * startAction matches a single target by that index.
	 */
	private Trigger battleUnits = new Trigger(10);
	/**
	 * Units of each side still on the field, kept in step with the actors' active flags by the
	 * idle step of update; a successful flee sets partyCount to 0 to end the battle.
	 */
	private int partyCount;
	private int enemyCount;
	private int screenWidth = Screen.width;
	private int screenHeight = Screen.height;
	private Vector partyMenu = new Vector();
	private Vector magicMenu = new Vector();
	private Vector itemMenu = new Vector();
	private Vector targetMenu = new Vector();
	/**
	 * Lowest y the menus use, three pixels below the top of the four-line log box that paint
	 * draws.
	 */
	private final short menuBottom = (short)(this.screenHeight - 4 * Screen.lineHeight - 5);
	/**
	 * The four menu levels in this order, so getMode values 0 to 3 mean the command, magic, item
	 * and target lists that handleMenu switches on; each row of shorts configures the matching
	 * level.
	 */
	private MenuController menu = new MenuController(new Vector[] {this.partyMenu, this.magicMenu, this.itemMenu, this.targetMenu},
			new short[][] { {34, 4, 0, 1, 1, 4, this.menuBottom}, {228, 4, 0, 1, 0, 6, this.menuBottom}, {228, 4, 0, 1, 0, 6, this.menuBottom},
			{127, 3, 0, 1, 0, 45, this.menuBottom}});
	/**
	 * Height in pixels of the party panel at the bottom; drawStatusPanel, drawCommandBar and the
	 * colour flash in paint all place themselves relative to it.
	 */
	private int panelHeight = 51;
	/**
	 * x, y pairs for sides of one, two or three units, stored back to back: a side of n starts at
	 * index n*n - n, so one unit uses index 0, two use 2 and 4, and three use 6, 8 and 10.
	 */
	private short[] enemyPositions = { 40, 152, 46, 94, 46, 210, 46, 94, 40, 152, 46, 210 };
	/**
	 * Same layout as enemyPositions, for the party side.
	 */
	private short[] partyPositions = { 200, 152, 194, 94, 194, 210, 194, 94, 200, 152, 194, 210 };
	/**
	 * Party member whose command menu is open, or the enemy during enemyTurn; setAction clears it,
	 * which closes the menu.
	 */
	private Actor currentActor;
	/**
	 * Unit whose turn it is; unlike currentActor it survives setAction, so the effect and result
	 * steps in update can still read it.
	 */
	private Actor actingActor;
	private boolean escaped;
	private boolean battleOver;
	/**
	 * 0 idle or choosing a command, 1 attack, 2 magic, 3 item, 4 waiting for target animations to
	 * end.
	 */
	private int action;
	/**
	 * Skill or item id for actions 2 and 3.
	 */
	private int actionId;
	/**
	 * Short texts shown one at a time at the top, each for ten update calls.
	 */
	private Trigger notices = new Trigger(30);
	/**
	 * Lines shown four at a time in the bottom box; while any remain the battle waits, and key 6
	 * drops four at once.
	 */
	private Trigger battleLog = new Trigger(20);
	private String currentNotice;
	/**
	 * Units affected by the current action; hitResults holds each one's result at the same
	 * position.
	 */
	private Vector targets = new Vector(4);
	/**
	 * 0 miss, 1 hit, 2 critical by a party member, 3 critical by an enemy; sized for four targets.
	 */
	private int[] hitResults = new int[4];
	private String previousMusic;
	/**
	 * Last cursor position per party slot (row) and menu level (column), created fresh on each
	 * activation.
	 */
	private int[][] menuMemory;
	/**
	 * x, y map offsets used on consecutive paints while effectState is 2; after the fifth pair the
	 * shake ends.
	 */
	private static byte[] shakeOffsets = { -2, -2, 2, -2, -2, 2, 2, -2, 0, 0 };
	/**
	 * Current effect frame from ImageCache, five bytes per sprite, read by drawEffect.
	 */
	private byte[] frameData;
	/**
	 * Placement modes of the current effect, refreshed each frame; drawEffect uses them to choose
	 * between target-relative and fixed coordinates, and paint offsets layers by the target's
	 * layer when effectOrigin is 0.
	 */
	private int effectOrigin;
	private int effectAnchor;
	/**
	 * Counts down from 10 while a notice shows; update does nothing else until it reaches 0.
	 */
	private int noticeTimer;
	/**
	 * update calls since the last setAction; it also drives the blinking health bar and the cursor
	 * animations.
	 */
	private int tick;
	private int effectFrameIndex;
	/**
	 * True while the intro track plays; update switches to the regular track once introMessages is
	 * empty.
	 */
	private boolean introMusic;
	private boolean hideBackground;
	/**
	 * Last background state from 7 to 10; paint fills the whole screen in its colour before
	 * drawing the map.
	 */
	private int backgroundState;
	/**
	 * 0 draws every unit, 1 hides the acting unit, 2 hides the acting unit's whole side;
	 * startAction sets it back to 0.
	 */
	private int hideMode;
	/**
	 * 0 manual commands, 1 party members attack the first enemy on their own, 2 party members try
	 * to flee each turn in battle mode 1; keys 8 and 9 toggle it.
	 */
	private int autoMode;
	/**
	 * Step of the paid revive dialogue in update; 0 means not started.
	 */
	private int reviveStep;
	/**
	 * Step of the paid level-cap break dialogue, set to 1 by finishBattle and advanced by update.
	 */
	private int levelBreakStep;
	/**
	 * Side sizes at activation; placement indices use these so that stand positions stay put after
	 * units fall.
	 */
	private int startEnemyCount;
	private int startPartyCount;
	/**
	 * Frames spent on the current attack; 0 means the attack has not begun, and update zeroes it
	 * when the action ends.
	 */
	public int attackTimer;
	/**
	 * Set by activate so that drawMap renders the tiles into the back buffer once per battle.
	 */
	private boolean redrawMap;
	/**
	 * Names of effect sprites this screen loaded itself; only these are drawn by drawEffect and
	 * released by unloadEffects.
	 */
	private Trigger loadedEffects = new Trigger(12);
	/**
	 * Whether the current effect has had its first update, when its sprites get loaded.
	 */
	private boolean effectStarted;
	/**
	 * Set when startAction already loaded an attack's sprites, so the first effect update does not
	 * load them again.
	 */
	private boolean effectsPreloaded;

	/**
	 * Fills the top menu level with the four commands; handleMenu treats their positions 0 to 3 as
	 * attack, magic, item and flee.
	 */
	public BattleScreen (GameEngine gameEngine)
	{
		super (gameEngine);
		Util.addItems(this.partyMenu, new String[] {"攻击","魔法","物品","逃跑"}, null, new int[] {3,1,2,-1});
		this.menu.menuThick = 2;
	}

	/**
	 * Sets up the battle when active is true and tears it down when false. All units must come
	 * through addActor, and mapId must be set, before activation, because placement and sprite
	 * loading walk battleUnits only here.
	 */
	public final void activate(boolean active)
	{
		if (active)
		{
			// Remembered so the previous music resumes when the battle ends.
			this.previousMusic = MusicPlayer.instance().current;
			MusicPlayer.instance().stop();
		}

		if (active)
		{
			// mapId must parse as an integer; it selects the map entry to read.
			Util.openEntry("/mapdata.bin", Integer.parseInt(this.mapId));
			this.readMap(Util.entryStream);
			Util.closeEntry();
		}
		else
		{
			this.mapTiles = null;
		}

		System.gc();
		MenuController.current = 0;

		for (int i = 0; i < this.battleUnits.size; ++i)
		{
			Actor actor = (Actor)this.battleUnits.get(i);

			if (!active)
			{
				// Sprites are released here, before the unit list is emptied further down.
				ImageCache.release(actor.spriteName);
			}
			else if (actor.isEnemy)
			{
				ImageCache.loadFrames("/fighter.bin", actor.spriteName, 2);
			}
			else
			{
				ImageCache.loadFrames("/fighter.bin", actor.spriteName, 3);
			}

			System.gc();
		}

		if (active)
		{
			// Matched by the decrement update performs once battleOver is set.
			this.engine.battleDepth++;

			this.menuMemory = new int[4][4];
			// Start idle, with no menu open.
			this.setAction(0, 0);
			this.notices.clear();
			this.battleLog.clear();
			this.redrawMap = true;

			int enemySlot = 0;
			int partySlot = 0;

			// Place every unit on its side of the field.
			for (int i = 0; i < this.battleUnits.size; ++i)
			{
				Actor actor = (Actor)this.battleUnits.get(i);

				if (actor.isEnemy)
				{
					// Example: with two enemies the second gets position 2 + 2 = 4, i.e. (46,
					// 210). For two units the layer counter skips 1, giving layers 0 and 2, and a
					// lone unit takes the middle layer 1.
					int position = ((this.enemyCount * this.enemyCount) - this.enemyCount) + (2 * enemySlot);
					actor.slot = enemySlot;

					if (this.enemyCount == 2 && enemySlot == 1)
					{
						++enemySlot;
					}

					actor.layer = enemySlot++;

					if (this.enemyCount == 1)
					{
						actor.layer = 1;
					}

					actor.setPosition(this.enemyPositions[position], this.enemyPositions[position + 1]);
					this.battleLog.add(actor.name + "出现");
				}
				else
				{
					int position = ((this.partyCount * this.partyCount) - this.partyCount) + (2 * partySlot);
					actor.slot = partySlot;

					if (this.partyCount == 2 && partySlot == 1)
					{
						++partySlot;
					}

					actor.layer = partySlot++;

					if (this.partyCount == 1)
					{
						actor.layer = 1;
					}

					actor.setPosition(this.partyPositions[position], this.partyPositions[position + 1]);
				}

				// Every unit starts with its remaining speed (stat 0xA, column 4) full, so the
				// first turn goes to the fastest unit.
				actor.reset(true);
				actor.setStat(0xA, 4, actor.attribute(0xA), true);
			}

			this.battleLog.add("进入战斗");

			// Per-battle state is reset here rather than on deactivation.
			this.hideBackground = false;
			this.startEnemyCount = this.enemyCount;
			this.startPartyCount = this.partyCount;
			this.autoMode = 0;
			this.reviveStep = 0;
		}
		else
		{
			// Deactivation empties all unit and message lists, so the next battle is built from
			// addActor calls again.
			this.introMessages.clear();
			this.outroMessages.clear();
			this.battleUnits.clear();

			this.enemyCount = 0;
			this.partyCount = 0;
			this.escaped = false;
			this.battleOver = false;
		}

		System.gc();

		if (active)
		{
			// Battle mode 1 uses a single track and skips the intro music switch.
			if (this.engine.battleMode == 1)
			{
				MusicPlayer.instance().play("2.mid", -1);
				this.introMusic = false;
				return;
			}

			// With intro messages the intro track plays until update switches to 1.mid after the
			// last one.
			if (this.introMessages.size > 0)
			{
				MusicPlayer.instance().play("4.mid", -1);
			}
			else
			{
				MusicPlayer.instance().play("1.mid", -1);
			}

			this.introMusic = true;
		}
		else if (this.previousMusic != null)
		{
			MusicPlayer.instance().play(this.previousMusic, -1);
		}
		else
		{
			MusicPlayer.instance().stop();
		}
	}

	/**
	 * Switches the battle state; clearing currentActor closes the command menu, and resetting tick
	 * restarts the timing.
	 */
	private void setAction(int newAction, int newActionId)
	{
		this.action = newAction;
		this.actionId = newActionId;
		this.currentActor = null;
		this.tick = 0;

		return;
	}


	/**
	 * Starts a screen effect from its first frame.
	 */
	private void setEffectState(int state)
	{
		this.effectState = state;
		this.effectFrame = 0;
	}

	/**
	 * The index becomes the unit's position in battleUnits, and the side counter decides which
	 * placement row activate uses.
	 */
	public final void addActor(Actor actor)

	{
		actor.index = this.battleUnits.size;

		if (actor.isEnemy)
		{
			++this.enemyCount;
		}
		else
		{
			++this.partyCount;
		}

		actor.active = true;
		actor.fled = false;

		this.battleUnits.add(actor);

		return;
	}

	/**
	 * Rebuilds list with the non-fled units of one side that are fallen or living as asked. Each
	 * unit's menuFlag is set to 0, so after a target is confirmed handleMenu moves the cursor on
	 * level 0.
	 */
	private void collectTargets(Vector list, boolean enemies, boolean dead)
	{
		int i;
		Actor unit;

		list.removeAllElements();

		for (i = 0; i < this.battleUnits.size; ++i)
		{
			unit = (Actor)this.battleUnits.get(i);

			if (unit.isEnemy == enemies && unit.dead == dead && !unit.fled)
			{
				unit.menuFlag = 0;

				list.addElement(unit);
			}
		}

		return;
	}

	/**
	 * Picks the n-th living, non-fled unit of a side, with n drawn below that side's count. For
	 * example, with enemyCount 3 a draw of 1 returns the second such enemy. The count must match
	 * the living units; when no unit matches, it throws.
	 */
	private int randomTarget(boolean enemies)
	{
		int i;
		int remaining = Util.random(enemies ? this.enemyCount : this.partyCount);
		Actor unit;

		for (i = 0; i < this.battleUnits.size; ++i)
		{
			unit = (Actor)this.battleUnits.get(i);

			if (unit.isEnemy == enemies && !unit.fled && !unit.dead)
			{
				if (remaining == 0)
				{
					return unit.index;
				}

				--remaining;
			}
		}

		throw new RuntimeException();
	}

	/**
	 * Index of the first living, non-fled unit of a side; throws when there is none.
	 */
	private int firstTarget(boolean enemies)
	{
		Actor unit;
		int i;

		for (i = 0; i < this.battleUnits.size; ++i)
		{
			unit = (Actor)this.battleUnits.get(i);

			if (unit.isEnemy == enemies && !unit.fled && !unit.dead)
			{
				return unit.index;
			}
		}

		throw new RuntimeException();
	}

	/**
	 * Runs once after a side is gone: it sends stage commands to the engine, sets
	 * engine.battleResult to 1 for victory or 0 for escape or defeat, and on victory hands out
	 * rewards and log lines.
	 */
	private void finishBattle()
	{
		// The first stage command runs for an escape, a win, or any result when storyMode is 0;
		// the second runs for every defeat, so a defeat with storyMode 0 sends both.
		if (this.escaped || this.partyCount > 0 || this.engine.storyMode == 0)
		{
			this.engine.runCommand(new String[] { "stage", "4", "0"}, true);
		}

		if (!this.escaped && this.partyCount == 0)
		{
			this.engine.runCommand(new String[] { "stage", "0", "2"}, true);
		}

		if (this.escaped)
		{
			this.engine.battleResult = 0;

			this.battleLog.add("逃离战斗");
			return;
		}

		if (this.partyCount > 0)
		{
			this.engine.battleResult = 1;

			this.battleLog.add("敌人全灭，战斗胜利");

			MusicPlayer.instance().play("3.mid", 1);

			// Only enemies that did not flee give experience, money and drops.
			int experience = 0;
			int money = 0;
			Trigger drops = new Trigger(20);

			for (int i = 0; i < this.battleUnits.size; ++i)
			{
				Actor enemy = (Actor)this.battleUnits.get(i);

				if (enemy.isEnemy && !enemy.fled)
				{
					if (Options.expBonusEnabled)
					{
						// Flags 9, 8 and 7 give four, three and two times the experience, checked
						// from the highest down; flag 6 triples the money.
						int multiplier = 1;

						if (GameEngine.hasFlag(9))
						{
							multiplier = 4;
						}
						else if (GameEngine.hasFlag(8))
						{
							multiplier = 3;
						}
						else if (GameEngine.hasFlag(7))
						{
							multiplier = 2;
						}

						experience += (enemy.getStat(1, 0) * multiplier);
					}
					else
					{
						experience += enemy.getStat(1, 0);
					}

					int multiplier = 1;

					if (Options.expBonusEnabled && GameEngine.hasFlag(6))
					{
						multiplier = 3;
					}

					money += (enemy.getStat(0x12, 0) * multiplier);

					// drops holds pairs of item id and chance in percent, each rolled on its own,
					// so one enemy can yield several items; a chance of 25 adds the item when the
					// roll is below 25.
					for (int j = 0; enemy.drops != null && j < enemy.drops.length; j += 2)
					{
						if (Util.random(100) < enemy.drops[j + 1])
						{
							drops.add(enemy.drops[j]);
						}
					}
				}
			}

			this.battleLog.add("获得经验" + experience);

			for (int i = 0; i < this.battleUnits.size; ++i)
			{
				Actor member = (Actor)this.battleUnits.get(i);

				if (member.isEnemy)
				{
					continue;
				}

				// A level table starts with the first level it covers, followed by eight values
				// per level. With table[0] = 1 and 40 rows (321 values), maxLevel is 41, so members
				// can still reach level 40.
				int nextLevel = member.getStat(0, 0) + 1;
				// Level tables are indexed from characterId 1, while skillsByLevel below is
				// indexed by characterId directly.
				int[] table = Options.levelTables[member.characterId - 1];
				int maxLevel = table[0] + ((table.length - 1) / 8);
				boolean canBreak = false;

				// levelCaps holds one cap per tier: flag 3 selects tier 2, flag 2 tier 1,
				// otherwise tier 0, and flag 4 lifts the cap, as does a cap of 0. A cap of 30
				// makes maxLevel 31, so a member at level 29 still earns experience and one at
				// level 30 does not.
				if (Options.levelCapEnabled && !GameEngine.hasFlag(4))
				{
					if (GameEngine.hasFlag(3))
					{
						if (Options.levelCaps[2] != 0)
						{
							maxLevel = Options.levelCaps[2] + 1;
							canBreak = true;
						}
					}
					else if (GameEngine.hasFlag(2))
					{
						if (Options.levelCaps[1] != 0)
						{
							maxLevel = Options.levelCaps[1] + 1;
							canBreak = true;
						}
					}
					else if (Options.levelCaps[0] != 0)
					{
						maxLevel = Options.levelCaps[0] + 1;
						canBreak = true;
					}
				}

				// Members at the cap earn nothing from this battle.
				if (nextLevel < maxLevel)
				{
					member.setStat(1, 4, experience, false);
				}
				else if (canBreak && Util.random(1) == 0)
				{
					// Offer to break through the level cap.
					this.levelBreakStep = 1;
				}

				// At most one level is gained per battle; the leftover is the remainder of the old
				// threshold. With a threshold of 100 and 130 points, 30 points carry over.
				if (member.getStat(1, 4) >= member.getStat(1, 0))
				{
					// Example: with table[0] = 1 and nextLevel 5, row is 33, so table[33] to
					// table[40] give the new threshold and seven stat values.
					int row = (nextLevel - table[0]) * 8 + 1;
					member.setStat(0, 0, nextLevel, true);
					member.setStat(1, 4, member.getStat(1, 4) % member.getStat(1, 0), true);
					member.setStat(1, 0, table[row], true);
					member.setStat(2, 0, table[row + 1], false);
					member.setStat(4, 0, table[row + 2], false);
					member.setStat(6, 0, table[row + 3], false);
					member.setStat(7, 0, table[row + 4], false);
					member.setStat(8, 0, table[row + 5], false);
					member.setStat(0xC, 0, table[row + 6], false);
					member.setStat(0xA, 0, table[row + 7], false);

					// Recomputes the derived column 3 of stats 2 onward as base plus bonus, scaled
					// by percent: (100 + 20) * 110 / 100 = 132.
					for (int k = 2; k < member.stats.length; ++k)
					{
						int[] stat = member.stats[k];
						stat[3] = (((stat[0] + stat[1]) * stat[2]) / 100);
					}

					// Stats 3 and 5 are refilled from the new derived values of stats 2 and 4;
					// stat 3 is the value shown as health, so a fallen member who levels up comes
					// back at full health.
					member.setStat(3, 0, member.getStat(2, 3), true);
					member.setStat(5, 0, member.getStat(4, 3), true);

					member.dead = false;

					this.battleLog.add(member.name + "(等级提升");

					// Pairs of level and skill id; every pair that matches the new level is
					// learned.
					short[] learnable = Options.skillsByLevel[member.characterId];
					int level = member.getStat(0, 0);

					for (int k = 0; k < learnable.length; k += 2)
					{
						if (learnable[k] == level)
						{
							MenuItem skill = ImageCache.getItem(learnable[k + 1]);
							this.engine.learnSkill(member.characterId, true, skill.id);
							this.battleLog.add("领悟(" + skill.name);
						}
					}
				}
			}

			this.engine.money += money;

			this.battleLog.add("获得金钱" + money);

			// Each drop adds one item, unless the stack already holds 99.
			for (int i = 0; i < drops.size; ++i)
			{
				MenuItem item = ImageCache.getItem((Short)drops.get(i));

				this.battleLog.add("获得(" + item.name);

				if (item.count >= 99)
				{
					this.battleLog.add("已达该物品上限");
				}
				else
				{
					ImageCache.addItem(item.id, 1);
				}
			}

			return;
		}

		// Reached only when the party is wiped out without escaping.
		this.engine.battleResult = 0;

		this.battleLog.add("我方全灭，战斗失败");
	}

	/**
	 * Position of actor in engine.party, or -1; menuMemory rows are chosen by it, so the current
	 * actor must be in the party list.
	 */
	private int partyIndex(Actor actor)
	{
		int i;

		for (i = 0; i < this.engine.party.size(); ++i)
		{
			if (this.engine.party.elementAt(i) == actor)
			{
				return i;
			}
		}

		return -1;
	}

	/**
	 * Drives the command menu for currentActor on each update while action is 0. In manual mode
	 * the player goes from commands to a magic or item list and then to a target list, and
	 * confirming a target calls startAction; auto modes act without the menu.
	 */
	private void handleMenu()
	{
		if (!this.engine.messageBox.isClosed())
		{
			return;
		}

		if (this.autoMode == 0)
		{
			if (this.menu.current == 0)
			{
				this.menu.lockCancel = true;
			}
			else
			{
				this.menu.lockCancel = false;
			}

			// Only results 2 and 3 change state below; 2 is handled as a confirmed choice.
			int result = this.menu.update();
			int level = this.menu.current;
			int kind = this.menu.getMode(level);
			int selection = this.menu.getCursor(level);
			Object selected = this.menu.selectedItem(level);
			Actor actor = this.currentActor;

			switch (kind)
			{
				case 0:
				{
					if (result == 2)
					{
						switch (selection)
						{
							case 0:
								this.collectTargets(this.targetMenu, true, false);
								break;

							case 1:
								if (this.currentActor.skills.length < 1)
								{
									this.menu.back = 1;
									break;
								}

								ImageCache.listSkills(this.currentActor.skills, this.magicMenu, 3);

								// Skills costing more than the member's stat 5 get menuFlag -1,
								// which blocks choosing them at the next level.
								for (int i = 0; i < this.magicMenu.size(); ++i)
								{
									MenuItem skill = ImageCache.getItem(((MenuItem)this.magicMenu.elementAt(i)).id);

									if (skill.params[2] > this.currentActor.getStat(5, 0))
									{
										skill.menuFlag = -1;
									}
								}
								break;

							case 2:
								ImageCache.listItems(ITEM_CATEGORIES, this.itemMenu, 3);
								break;

							case 3:
							{
								// Fleeing works only in battle mode 1. The chance is the member's
								// attribute 0xD in percent, and success sets partyCount to 0,
								// which the idle step keeps because it only recounts units whose
								// state changed.
								if (this.engine.battleMode == 1)
								{
									if (Util.random(100) < this.currentActor.attribute(0xD))
									{
										this.escaped = true;
										this.partyCount = 0;
									}
									else
									{
										this.notices.add("逃跑失败");
									}

									this.currentActor = null;
								}

								break;
							}

							default:
								break;
						}
					}

					break;
				}

				case 1:
				case 2:
				{
					MenuItem entry;

					if (result == 2 && (entry = (MenuItem)selected).menuFlag != -1)
					{
						// Magic target types are 20 higher than item types, so both map onto 0 to
						// 5: above 3 aims at enemies, 2 and 3 at fallen units, odd values at a
						// whole side. A spell of type 25 becomes 5, listing living enemies, and
						// the push flag marks the list as whole-side.
						int targetType = kind == 1 ? entry.targetType - 20 : entry.targetType;

						this.collectTargets(this.targetMenu, targetType > 3, targetType == 2 || targetType == 3);

						this.menu.push(this.menu.current + 1, entry.targetType % 2 > 0);

						if (this.targetMenu.size() < 1)
						{
							this.menu.back = 1;
						}
					}

					break;
				}

				case 3:
				{
					if (result == 2)
					{
						// The command-level cursor tells whether the target is for an attack (0),
						// a spell (1) or an item (2); for the last two, command + 1 gives
						// startAction mode 2 or 3.
						int command = this.menu.getCursor(0);

						if (command == 0)
						{
							this.startAction(1, ((Actor)selected).index, false, 0);
						}

						if (command > 0)
						{
							MenuItem entry = (MenuItem)this.menu.selectedItem(level - 1);
							int targetType = command == 1 ? entry.targetType - 20 : entry.targetType;
							int target = ((Actor)selected).index;

							// Odd target types hit a whole side.
							if (targetType % 2 == 1)
							{
								target = targetType > 3 ? -2 : -1;
							}

							this.startAction(command + 1, target, targetType == 2 || targetType == 3, entry.id);
						}
					}
					break;
				}

				default:
					break;
			}

			if (result != 0)
			{
				// Cursor memory per member and level: a new choice is stored and the next level
				// starts at the top, while repeating the stored choice reopens the next level at
				// its remembered position. A negative menuFlag counts as level 0.
				int memberIndex = this.partyIndex(actor);

				if (result == 2)
				{
					byte nextLevel = selected instanceof MenuItem ? ((MenuItem)selected).menuFlag : ((Actor)selected).menuFlag;

					if (nextLevel < 0)
					{
						nextLevel = 0;
					}

					// Remember the last choice of each party member.
					if (this.menuMemory[memberIndex][kind] != selection)
					{
						this.menuMemory[memberIndex][kind] = selection;

						this.menu.setCursor(nextLevel, 0);
					}
					else
					{
						this.menu.setCursor(nextLevel, this.menuMemory[memberIndex][nextLevel]);
					}
				}

				if (result == 3)
				{
					this.menuMemory[memberIndex][kind] = selection;
				}
			}

			return;
		}

		if (this.autoMode == 1)
		{
			// Auto mode 1 attacks the first living enemy without opening the menu.
			this.startAction(1, this.firstTarget(true), false, 0);
			return;
		}

		// Auto mode 2 tries to flee each turn, with the same chance as the flee command.
		if (this.engine.battleMode == 1)
		{
			if (Util.random(100) < this.currentActor.attribute(0xD))
			{
				this.escaped = true;
				this.partyCount = 0;
			}
			else
			{
				this.notices.add("逃跑失败");
			}

			this.currentActor = null;
		}
	}

	/**
	 * Chooses and starts an enemy's move from its skills script, a cyclic list read at skillIndex:
	 * 0 is a plain attack, -1 makes the enemy flee, another negative value -n picks one of the
	 * next n entries at random, and a positive value is a skill id.
	 */
	private void enemyTurn(Actor enemy)
	{
		// In battle mode 1 any enemy may flee before acting, with attribute 0xD as its percent
		// chance.
		if (this.engine.battleMode == 1 && Util.random(100) < enemy.attribute(0xD))
		{
			enemy.fled = true;

			this.notices.add(enemy.name + "逃走了");

			return;
		}

		short skill = enemy.skills[enemy.skillIndex];

		if (skill < 0)
		{
			if (skill == -1)
			{
				enemy.fled = true;

				this.notices.add(enemy.name + "逃走了");

				return;
			}

			// A negative entry picks one of the following entries at random.
			int span = -skill;
			// Example: skills {0, -2, 5, 7, 3} with skillIndex 1 picks entry 2 or 3, and
			// skillIndex becomes 3; the step below then moves it to 4, so the next turn uses skill
			// 3.
			int pick = enemy.skillIndex + Util.random(span) + 1;
			enemy.skillIndex += span;
			skill = enemy.skills[pick];
		}

		// A plain attack hits a random party member; a skill the enemy cannot afford with stat 5
		// falls back to that attack.
		int mode = skill == 0 ? 1 : 2;
		int target = this.randomTarget(false);

		if (mode == 2)
		{
			MenuItem entry = ImageCache.getItem(skill);

			if (entry.params[2] <= enemy.getStat(5, 0))
			{
				// Types below 24 aim at the enemy's own side: one random ally, or -1 for all of
				// it. Other types aim at the party, with -2 for all of it.
				if (entry.targetType < 24)
				{
					target = entry.targetType % 2 == 0 ? this.randomTarget(true) : -1;
				}
				else
				{
					target = entry.targetType % 2 == 0 ? this.randomTarget(false) : -2;
				}
			}
			else
			{
				mode = 1;
			}
		}

		// Advances the script one entry and wraps to the start.
		enemy.skillIndex = ++enemy.skillIndex % enemy.skills.length;

		this.currentActor = enemy;

		this.startAction(mode, target, false, skill);

		return;
	}

	/**
	 * Starts an action for currentActor: mode 1 attack, 2 magic, 3 item. target is a unit index,
	 * -1 for currentActor's own side or -2 for the other side, and dead selects fallen rather than
	 * living units. It fills targets and hitResults, sets the acting unit's stand position, then
	 * enters the action state that update plays out.
	 */
	private void startAction(int mode, int target, boolean dead, int id)
	{
		this.hideMode = 0;
		this.targets.removeAllElements();

		// Attacks look up id 0 too, but the entry is only read for modes 2 and 3.
		MenuItem entry = ImageCache.getItem(id);

		switch (mode)
		{
			case 2:
				this.notices.add(entry.name);
				break;
			case 3:
				this.notices.add(entry.name);
				break;
			default:
				break;
		}

		for (int i = 0; i < this.battleUnits.size; ++i)
		{
			Actor unit = (Actor)this.battleUnits.get(i);

			if ((target == -1 && this.currentActor.isEnemy == unit.isEnemy || target == -2 && this.currentActor.isEnemy != unit.isEnemy || target == unit.index)
					&& unit.dead == dead && !unit.fled)
			{
				this.targets.addElement(unit);

				int slot = this.targets.size() - 1;

				// Items always hit.
				if (mode != 1 && mode != 2)
				{
					this.hitResults[slot] = 1;
				}
				else
				{
					// Target evasion is cut by the attacker's attribute 7 in percent: evasion 20
					// against 25 gives 20 - 5 = 15, so an attack hits when the roll exceeds 15.
					int evasion = unit.attribute(0xC) - unit.attribute(0xC) * this.currentActor.attribute(7) / 100;

					if (mode == 1)
					{
						if (Util.random(100) > evasion)
						{
							// A critical needs a roll below the attacker's attribute 0xB.
							if (Util.random(100) < this.currentActor.attribute(0xB))
							{
								this.hitResults[slot] = this.currentActor.isEnemy ? 3 : 2;
							}
							else
							{
								this.hitResults[slot] = 1;
							}

							// The effect id follows the same rule as in update; its sprites are
							// loaded once here, and effectsPreloaded tells update not to load them
							// again.
							boolean normalHit = this.hitResults[0] < 2;
							int effect;

							if (this.currentActor.isEnemy)
							{
								effect = normalHit ? 0xA : 0xB;
							}
							else
							{
								effect = normalHit ? this.currentActor.characterId * 2 : this.currentActor.characterId * 2 + 1;
							}

							if (!this.effectsPreloaded)
							{
								this.preloadEffects(effect);

								this.effectsPreloaded = true;
							}
						}
						else
						{
							this.hitResults[slot] = 0;
							unit.playAnimation(3);
						}
					}
					else if (entry.targetType >= 24 && Util.random(100) <= evasion)
					{
						this.hitResults[slot] = 0;
					}
					else
					{
						this.hitResults[slot] = 1;
					}
				}
			}
		}

		this.currentActor.action = mode;

		// Move the acting unit next to its target, or forward for a spell or item.
		if (mode == 1)
		{
			// Example: a party member attacking the third of three enemies uses index 10, (46,
			// 210), and stands at (119, 210).
			int distance = this.currentActor.isEnemy ? 50 : 73;

			Actor first = (Actor)this.targets.elementAt(0);

			if (this.currentActor.isEnemy)
			{
				int position = (this.startPartyCount * this.startPartyCount) - this.startPartyCount + (2 * first.slot);
				this.currentActor.targetX = this.partyPositions[position] - distance;
				this.currentActor.targetY = this.partyPositions[position + 1];
			}
			else
			{
				int position = (this.startEnemyCount * this.startEnemyCount) - this.startEnemyCount + (2 * first.slot);
				this.currentActor.targetX = this.enemyPositions[position] + distance;
				this.currentActor.targetY = this.enemyPositions[position + 1];
			}
		}
		else
		{
			// Spells and items are cast from the unit's own placement; enemies stand 8 pixels
			// further right.
			int offset = this.currentActor.isEnemy ? 16 : 0;

			if (this.currentActor.isEnemy)
			{
				int position = (this.startEnemyCount * this.startEnemyCount) - this.startEnemyCount + (2 * this.currentActor.slot);
				this.currentActor.targetX = this.enemyPositions[position] + offset / 2;
				this.currentActor.targetY = this.enemyPositions[position + 1];
			}
			else
			{
				int position = (this.startPartyCount * this.startPartyCount) - this.startPartyCount + (2 * this.currentActor.slot);
				this.currentActor.targetX = this.partyPositions[position];
				this.currentActor.targetY = this.partyPositions[position + 1];
			}
		}

		this.setAction(mode, id);

		return;
	}

	/**
	 * Advances the battle by one step per call. Guards run in order, and most return early: a
	 * showing notice, an open message box, level-break steps, intro messages, the battle log, then
	 * the end of battle. After those it either picks the next turn when idle or advances the
	 * current action.
	 */
	public final void update()
	{
		++this.tick;

		// Auto-mode keys only work when no log or intro text is pending.
		if (this.battleLog.size == 0 && this.introMessages.size == 0)
		{
			if (Game.isHeld(8))
			{
				Game.clearInput();

				this.autoMode = this.autoMode == 0 ? 1 : 0;
			}

			if (Game.isHeld(9))
			{
				Game.clearInput();

				this.autoMode = this.autoMode == 0 ? 2 : 0;
			}
		}

		if (this.notices.size > 0 && this.noticeTimer == 0)
		{
			this.noticeTimer = 10;
			this.currentNotice = (String)this.notices.poll();
		}

		if (this.noticeTimer > 0)
		{
			if (--this.noticeTimer == 0)
			{
				this.currentNotice = null;
			}

			return;
		}

		if (!this.engine.messageBox.isClosed())
		{
			return;
		}

		// Paid level cap break.
		if (this.levelBreakStep > 0 && Options.paymentsEnabled)
		{
			if (this.levelBreakStep == 1)
			{
				this.levelBreakStep = 2;

				if (GameEngine.hasFlag(3))
				{
					if (GameEngine.isSpendingCapped())
					{
						this.engine.showMessage(-1, 0, "角色已达等级上限。已达消费额上限，永久突破" + Options.levelCaps[2] + "级上限,无需付费。", null, false);
						return;
					}

					IntroScreen.preparePayment(2, 0, false);

					this.engine.showMessage(-1, 0, Options.paymentTexts[4], null, false);

					return;
				}

				if (GameEngine.hasFlag(2))
				{
					if (GameEngine.isSpendingCapped())
					{
						this.engine.showMessage(-1, 0, "角色已达等级上限。已达消费额上限，永久突破" + Options.levelCaps[1] + "级上限,无需付费。", null, false);
						return;
					}

					IntroScreen.preparePayment(2, 0, false);

					this.engine.showMessage(-1, 0, Options.paymentTexts[3], null, false);

					return;
				}

				if (GameEngine.isSpendingCapped())
				{
					this.engine.showMessage(-1, 0, "角色已达等级上限。已达消费额上限，永久突破" + Options.levelCaps[0] + "级上限,无需付费。", null, false);
					return;
				}

				IntroScreen.preparePayment(2, 0, false);

				this.engine.showMessage(-1, 0, Options.paymentTexts[2], null, false);

				return;
			}

			if (this.levelBreakStep == 2)
			{
				this.levelBreakStep = 3;

				this.engine.showMessage(-1, 0, "是否突破？", "突破|取消", false);

				return;
			}

			if (this.levelBreakStep == 3)
			{
				if (this.engine.choice == 0)
				{
					// With spending capped, no payment is requested and step 5 unlocks at once.
					if (!GameEngine.isSpendingCapped())
					{
						this.engine.requestPayment(false, Options.breakPrice, 11);

						this.levelBreakStep = 4;

						return;
					}

					this.engine.showMessage(-1, 0, Options.paymentTexts[1], null, true);
					this.levelBreakStep = 5;

					return;
				}

				this.levelBreakStep = 0;

				return;
			}

			if (this.levelBreakStep == 4)
			{
				if (IntroScreen.paymentSucceeded())
				{
					this.levelBreakStep = 5;

					return;
				}

				this.engine.showMessage(-1, 0, "短信发送失败", null, true);
				this.levelBreakStep = 0;

				return;
			}

			if (this.levelBreakStep == 5)
			{
				this.levelBreakStep = 0;

				if (!GameEngine.hasFlag(2))
				{
					this.engine.unlock(2);

					this.engine.showMessage(-1, 0, Options.paymentTexts[5], null, false);
				}
				else if (!GameEngine.hasFlag(3))
				{
					this.engine.unlock(3);

					this.engine.showMessage(-1, 0, Options.paymentTexts[6], null, false);
				}
				else if (!GameEngine.hasFlag(4))
				{
					this.engine.unlock(4);

					this.engine.showMessage(-1, 0, Options.paymentTexts[7], null, false);
				}
			}
		}

		// Intro messages wait until the log is empty.
		if (this.battleLog.size == 0 && this.introMessages.size > 0)
		{
			this.engine.showMessage(-1, 0, (String)this.introMessages.poll(), null, false);

			return;
		}

		if (this.introMusic && this.introMessages.size == 0)
		{
			this.introMusic = false;

			MusicPlayer.instance().play("1.mid", -1);
		}

		// The battle does not advance while log lines remain.
		if (this.battleLog.size > 0)
		{
			if (Game.isHeld(6))
			{
				Game.clearInput();

				for (int i = 0; i < 4 && this.battleLog.size > 0; ++i)
				{
					this.battleLog.poll();
				}
			}

			return;
		}

		// Every later call lowers engine.battleDepth, the counter that activate raised.
		if (this.battleOver)
		{
			--this.engine.battleDepth;

			return;
		}

		if (this.currentActor == null && this.action == 0)
		{
			// Re-syncs active flags and side counts with dead and fled states; a revived unit
			// becomes active again and is counted once more.
			for (int i = 0; i < this.battleUnits.size; ++i)
			{
				Actor unit = (Actor)this.battleUnits.get(i);

				if (unit.active && (unit.dead || unit.fled))
				{
					unit.active = false;

					if (unit.isEnemy)
					{
						unit.onField = false;
						--this.enemyCount;
					}
					else
					{
						--this.partyCount;
					}
				}

				if (!unit.dead && !unit.active && !unit.fled)
				{
					unit.active = true;

					if (unit.isEnemy)
					{
						unit.onField = true;
						++this.enemyCount;
					}
					else
					{
						++this.partyCount;
					}
				}
			}

			if (this.partyCount > 0 && this.enemyCount > 0)
			{
				Actor next;

				// Pick the unit with the highest remaining speed; refill everyone when all are spent.
				while (true)
				{
					// The search starts from the first unit even if it is down, and any living
					// unit replaces a down candidate; ties keep the earlier unit, so remaining
					// speeds 0, 7, 7 pick the second unit.
					next = (Actor)this.battleUnits.get(0);

					for (int i = 1; i < this.battleUnits.size; ++i)
					{
						Actor other = (Actor)this.battleUnits.get(i);

						if (!other.dead && !other.fled
								&& (other.getStat(0xA, 4) > next.getStat(0xA, 4) || next.dead || next.fled))
						{
							next = other;
						}
					}

					// When every living unit has 0 left, all units are refilled and reset, and the
					// search repeats.
					if (next.getStat(0xA, 4) != 0)
					{
						break;
					}

					for (int i = 0; i < this.battleUnits.size; ++i)
					{
						Actor unit = (Actor)this.battleUnits.get(i);
						unit.setStat(0xA, 4, unit.attribute(0xA), true);
						unit.reset(false);
					}
				}

				// The chosen unit's speed is spent now, so it acts once per round.
				next.setStat(0xA, 4, 0, true);

				if (next.isEnemy)
				{
					try
					{
						// Short pause before an enemy acts; it blocks the calling thread.
						Thread.sleep(300L);
					}
					catch (Exception e)
					{
					}

					this.enemyTurn(next);
				}
				else
				{
					this.currentActor = next;

					this.menu.reset();
					// The menu reopens at the member's last top-level command.
					this.menu.setCursor(0, this.menuMemory[this.partyIndex(this.currentActor)][0]);
				}

				this.actingActor = next;
				return;
			}

			// Paid revive after the party is wiped out.
			if (Options.paymentsEnabled && this.partyCount == 0 && !this.escaped && this.engine.storyMode == 1)
			{
				// Same pattern as the level break: each box returns, and the next step runs after
				// it closes. A capped spending limit revives at no cost.
				if (this.reviveStep == 0)
				{
					this.reviveStep = 1;
					if (GameEngine.isSpendingCapped())
					{
						this.engine.showMessage(-1, 0, "队伍全灭。可就地复活，体力法力全满。已达消费额上限，无需付费。", null, false);
						return;
					}

					IntroScreen.preparePayment(Options.revivePrice, 0, false);

					this.engine.showMessage(-1, 0, Options.paymentTexts[0], null, false);
					return;
				}

				if (this.reviveStep == 1)
				{
					this.reviveStep = 2;

					this.engine.showMessage(-1, 0, "是否复活？", "复活|取消", false);
					return;
				}

				if (this.reviveStep == 2)
				{
					if (this.engine.choice == 0)
					{
						if (GameEngine.isSpendingCapped())
						{
							this.reviveStep = 4;
							return;
						}

						this.engine.requestPayment(false, Options.revivePrice, 2);

						this.reviveStep = 3;
						return;
					}
					// A refusal ends the offer (step 5 matches no step) and the battle is lost below.
					this.reviveStep = 5;
				}

				if (this.reviveStep == 3)
				{
					if (IntroScreen.paymentSucceeded())
					{
						this.reviveStep = 4;
					}
					else
					{
						this.reviveStep = 0;
						this.engine.showMessage(-1, 0, "短信发送失败", null, true);
						return;
					}
				}

				if (this.reviveStep == 4)
				{
					this.reviveStep = 0;

					// The first party member uses the revive item on all fallen members (target -1
					// with dead true); two are added, and performItem takes one back.
					this.currentActor = (Actor)this.engine.party.elementAt(0);

					ImageCache.addItem(Options.reviveItem, 2);

					this.autoMode = 0;

					this.startAction(3, -1, true, Options.reviveItem);
					return;
				}
			}

			if (!this.battleOver)
			{
				// Outro messages come first, then finishBattle runs exactly once.
				if (this.outroMessages.size > 0)
				{
					this.engine.showMessage(-1, 0, (String)this.outroMessages.poll(), null, false);
					return;
				}

				this.battleOver = true;
				this.finishBattle();

				this.actingActor = null;
				return;
			}
		}
		else
		{
			// finished stays true only if no effect frame played and every target's animation has
			// ended this call.
			boolean finished = true;
			int effect = 0;

			switch (this.action)
			{
				case 0:
					if (this.currentActor != null)
					{
						this.handleMenu();
					}
					break;

				case 1:
				{
					if (this.attackTimer == 0)
					{
						this.attackTimer = 1;
						this.actingActor.animationTick = 0;
					}

					// hitResults 2 and 3 choose the critical effect, which is the odd id for party
					// members and 0xB for enemies.
					boolean normalHit = this.hitResults[0] < 2;

					if (this.actingActor.isEnemy)
					{
						effect = normalHit ? 0xA : 0xB;
						break;
					}

					effect = normalHit ? this.actingActor.characterId * 2 : this.actingActor.characterId * 2 + 1;
					break;
				}

				case 2:
					effect = ImageCache.getItem(this.actionId).params[1];
					break;

				case 3:
					effect = ImageCache.getItem(this.actionId).params[1];
					break;

				default:
					break;
			}

			// Idle and action 4 have effect 0, which resets the frame index and the started flag
			// for the next action.
			if (effect != 0)
			{
				int delay = this.actingActor.isEnemy ? 7 : 1;

				// Enemy attacks wait until attackTimer reaches 7 before effect frames run. Party
				// attacks start at once, and spells and items never wait.
				if (this.action != 1 || ++this.attackTimer >= delay)
				{
					// After the last frame the outcome is applied once; a missed attack applies
					// nothing, and the state moves to 4.
					if (this.effectFrameIndex >= ImageCache.frameCount(effect))
					{
						switch (this.action)
						{
							case 1:
								if (this.hitResults[0] > 0)
								{
									this.performAttack();
								}
								this.actingActor.recoverTime = 5;
								break;

							case 2:
								this.performMagic();
								break;

							case 3:
								this.performItem();
								break;

							default:
								break;
						}

						this.actingActor.action = 0;

						this.setAction(4, 0);
					}
					else
					{
						this.effectOrigin = ImageCache.originMode(effect);
						this.effectAnchor = ImageCache.anchorMode(effect);
						this.frameData = ImageCache.frame(effect, this.effectFrameIndex);

						// Positive frame events start a screen effect for paint; negative ones
						// play animation -event on each hit target, and missed targets of spells
						// or items play animation 4.
						int event = ImageCache.frameEvent(effect, this.effectFrameIndex);

						if (event > 0)
						{
							this.setEffectState(event);
						}

						if (event < 0)
						{
							for (int i = 0; i < this.targets.size(); ++i)
							{
								Actor target = (Actor)this.targets.elementAt(i);

								if (this.hitResults[i] > 0)
								{
									target.playAnimation(-event);
								}
								else if (this.action != 1)
								{
									target.playAnimation(4);
								}
							}
						}
					}

					finished = false;
					++this.effectFrameIndex;
				}

				// The first update of an effect loads its sprites, unless startAction already did.
				if (!this.effectStarted)
				{
					if (!this.effectsPreloaded)
					{
						this.preloadEffects(effect);
					}

					this.effectsPreloaded = false;
					this.effectStarted = true;
				}
			}
			else
			{
				this.effectStarted = false;
				this.effectFrameIndex = 0;
			}

			// Any target still animating keeps the action open.
			for (int i = 0; i < this.targets.size(); ++i)
			{
				Actor target = (Actor)this.targets.elementAt(i);

				if (!target.updateAnimation())
				{
					finished = false;
				}
			}

			// When action 4 ends, target offsets are cleared and any target with stat 3 at 0 falls
			// with a notice; then the battle returns to idle.
			if (this.action == 4 && finished)
			{
				for (int i = 0; i < this.targets.size(); ++i)
				{
					Actor target = (Actor)this.targets.elementAt(i);
					target.offsetY = 0;
					target.offsetX = 0;

					if (target.getStat(3, 0) == 0)
					{
						target.dead = true;
						target.onField = false;

						if (target.isEnemy)
						{
							this.notices.add(target.name + "被消灭了");
						}
						else
						{
							this.notices.add(target.name + "无法战斗");
						}
					}
				}

				this.setEffectState(0);
				this.setAction(0, 0);

				this.attackTimer = 0;
			}
		}

		return;
	}

	/**
	 * Only the first target takes the attack; hitResults[0] tells a normal hit from a critical.
	 */
	private void performAttack()
	{
		final Actor target = (Actor)this.targets.elementAt(0);
		target.takeAttack(this.actingActor, this.hitResults[0]);
		target.playAnimation(5);
	}

	/**
	 * Each hit target takes the spell, then the caster's stat 5 drops by the cost in params[2],
	 * even when every target dodged.
	 */
	private void performMagic()
	{
		Actor target;
		MenuItem skill;

		skill = ImageCache.getItem(this.actionId);

		for (int i = 0; i < this.targets.size(); ++i)
		{
			target = (Actor)this.targets.elementAt(i);

			if (this.hitResults[i] > 0)
			{
				target.takeMagic(this.actingActor, skill);
				target.playAnimation(5);
			}
		}

		this.actingActor.setStat(5, 0, -skill.params[2], false);
	}

	/**
	 * Every target uses the item, and one is removed from the inventory.
	 */
	private void performItem()
	{
		MenuItem item;
		Actor target;
		int i;

		item = ImageCache.getItem(this.actionId);

		for (i = 0; i < this.targets.size(); ++i)
		{
			target = (Actor)this.targets.elementAt(i);
			target.useItem(item);
			target.playAnimation(5);
		}

		ImageCache.addItem(item.id, -1);
	}

	/**
	 * Draws one column per party member, 78 pixels apart: portrait, health bar and value, and a
	 * second bar and value below.
	 */
	private void drawStatusPanel(Graphics g)
	{
		g.setClip(0, 0, this.screenWidth, this.screenHeight);

		MenuController.fillBox(g, 4, this.screenHeight - this.panelHeight + 2, this.screenWidth - 8, this.panelHeight - 5, 0);

		SpriteSheet digits = ImageCache.get("fightnums");
		int top = this.screenHeight - this.panelHeight - 3;

		for (int i = 0; i < this.engine.party.size(); ++i)
		{
			int x = 10 + (i * 78);

			Actor member = (Actor)this.engine.party.elementAt(i);
			int hp = member.getStat(3, 0);
			int maxHp = member.getStat(2, 3);

			GameFiles.getSheet(member.portraitId + 20).draw(g, x - 1, top + 4);

			ImageCache.get("barback").draw(g, x - 1, top + 36);

			// A member with no health gets no health bar, only its value. Example: 25 of 100 is
			// under 30 percent, so the flashing bar shows on ticks 4 to 7, 12 to 15 and so on.
			if (hp > 0)
			{
				// Blink the bar when health is low.
				if (hp * 100 / maxHp < 30 && this.tick / 4 % 2 == 1)
				{
					Util.drawBarFlash(member, g, x + 8, top + 39, 49, 2);
				}
				else
				{
					Util.drawBar(member, true, g, x + 8, top + 39, 49, 2);
				}
			}

			Util.drawBarValue(member, true, true, g, digits, x + 43, top + 35);

			Util.drawBar(member, false, g, x + 13, top + 45, 49, 2);

			Util.drawBarValue(member, false, true, g, digits, x + 43 + 5, top + 41);
		}

		MenuController.drawFrame(g, 4, this.screenHeight - this.panelHeight + 2, this.screenWidth - 8, this.panelHeight - 5, 0, 2);
	}

	/**
	 * Draws the sprites of the current effect frame that sit on one layer, from last to first,
	 * placed by effectAnchor and effectOrigin relative to the first target or at fixed points.
	 */
	private void drawEffect(Graphics screen, int layer)
	{
		if (this.frameData == null)
		{
			return;
		}

		// Each sprite of an effect frame takes five bytes: sprite, frame, x, y, layer.
		for (int i = (this.frameData.length / 5) - 1; i >= 0; --i)
		{
			if (this.frameData[(i * 5) + 4] == layer)
			{
				Actor target = (Actor)this.targets.elementAt(0);
				int base = i * 5;
				int x = this.frameData[base + 2];
				int y = this.frameData[base + 3] + 6;

				// Anchor 0 with origin 0 adds the target's position and stand position and lifts
				// the sprite by half the body height; anchor 0 with another origin keeps the raw
				// frame coordinates.
				if (this.effectAnchor == 0)
				{
					SpriteSheet body = ImageCache.get(target.spriteName);

					if (this.effectOrigin == 0)
					{
						x += (target.x + target.targetX);
						y += (target.y + target.targetY - body.getFrameHeight() / 2);
					}
				}
				else if (this.effectOrigin == 0)
				{
					if (target.targetX == 0 && target.targetY == 0)
					{
						x += target.x;
						y += target.y;
					}
					else
					{
						x += target.targetX;
						y += target.targetY;
					}
				}
				else if (target.isEnemy)
				{
					x += 46;
					y += 152;
				}
				else
				{
					x += 194;
					y += 152;
				}

				// Sprites that this screen did not load give null and are skipped.
				SpriteSheet sprite = this.getEffectSprite(this.frameData[base]);

				if (sprite != null)
				{
					sprite.drawFrame(screen, this.frameData[base + 1], x, y);
				}
			}
		}
	}

	/**
	 * Draws the units of one side on one layer, from last to first, plus an animated cursor over
	 * the member whose menu is open.
	 */
	private void drawActors(Graphics screen, int layer, boolean enemies)
	{
		Actor unit;
		SpriteSheet cursor;

		for (int i = this.battleUnits.size - 1; i >= 0; --i)
		{
			unit = (Actor)this.battleUnits.get(i);

			// hideMode 1 skips the acting unit, and 2 skips every unit on its side.
			if (unit.layer == layer
					&& (this.hideMode < 2 || this.actingActor.isEnemy != unit.isEnemy)
					&& (this.hideMode != 1 || unit != this.actingActor))
			{
				if (unit.isEnemy)
				{
					if (enemies)
					{
						unit.draw(screen);
					}
				}
				else if (!enemies)
				{
					unit.draw(screen);

					if (unit == this.currentActor)
					{
						cursor = ImageCache.get("cursor1");
						cursor.drawFrame(screen, this.tick / 4 % 4, unit.x + unit.halfWidth - cursor.getFrameWidth() / 2, unit.y - cursor.getFrameHeight());
					}
				}
			}
		}
	}

	public final void paint(Graphics screen)
	{
		// States 7 to 10 toggle the background off or on. The colour stays in backgroundState until
		// the next such state.
		if (this.effectState == 7 || this.effectState == 10 || this.effectState == 8 || this.effectState == 9)
		{
			this.hideBackground = !this.hideBackground;
			this.backgroundState = this.effectState;

			this.setEffectState(0);
		}

		if (this.effectState == 0xB || this.effectState == 0xC)
		{
			if (this.hideMode > 0)
			{
				this.hideMode = 0;
			}
			else
			{
				this.hideMode = this.effectState == 0xB ? 1 : 2;
			}

			this.setEffectState(0);
		}

		screen.setClip(0, 0, this.screenWidth, this.screenHeight);

		switch (this.backgroundState)
		{
			// BLACK.
			case 0x7:
				screen.setColor(0x0);
				break;

			// WHITE.
			case 0x8:
				screen.setColor(0xFFFFFF);
				break;

			// RED.
			case 0x9:
				screen.setColor(0xFF0000);
				break;

			// BLUE.
			case 0xA:
				screen.setColor(0xFF);
				break;

			default:
				break;
		}

		screen.fillRect(0, 0, this.screenWidth, this.screenHeight);

		if (!this.hideBackground)
		{
			if (this.effectState == 2)
			{
				if (this.effectFrame * 2 >= shakeOffsets.length)
				{
					this.setEffectState(0);
				}
				else
				{
					this.drawMap(screen, shakeOffsets[this.effectFrame * 2], shakeOffsets[1 + (this.effectFrame * 2)]);
				}
			}

			if (this.effectState != 2)
			{
				this.drawMap(screen, 0, 0);
			}
		}

		// Layers -1 to 2 are drawn in order, enemies before the party on each; with origin 0
		// effects are offset by the first target's layer so they stack with it.
		for (int i = 0; i < 4; ++i)
		{
			this.drawActors(screen, i - 1, true);
			this.drawActors(screen, i - 1, false);

			if (this.action != 0)
			{
				Actor target = (Actor)this.targets.elementAt(0);

				if (this.effectOrigin == 0)
				{
					this.drawEffect(screen, i - target.layer);
				}
				else
				{
					this.drawEffect(screen, i);
				}
			}
		}

		this.drawStatusPanel(screen);

		screen.setClip(0, 0, this.screenWidth, this.screenHeight);

		if (this.currentActor != null)
		{
			this.drawCommandBar(screen, true);
		}
		else
		{
			this.drawCommandBar(screen, false);
		}

		screen.setClip(0, 0, Screen.width, Screen.height);

		if (this.currentNotice != null)
		{
			MenuController.fillBox(screen, 4, 2, this.screenWidth - 8, Screen.fontHeight + 5, 0);
			Util.drawText(this.currentNotice, this.screenWidth - 8, 0, 1, screen, (this.screenWidth - Util.stringWidth(this.currentNotice)) / 2, 4);

			MenuController.drawFrame(screen, 4, 2, this.screenWidth - 8, Screen.fontHeight + 5, 0, 0);
		}

		if (this.battleLog.size > 0)
		{
			int width = this.screenWidth - 8;
			int top = this.screenHeight - (Screen.lineHeight * 4) - 8;

			MenuController.fillBox(screen, 4, top, width, (Screen.lineHeight * 4) + 5, 0);

			screen.setColor(0xFFFFFF);

			for (int i = 0; i < 4 && i < this.battleLog.size; ++i)
			{
				Util.drawText((String)this.battleLog.get(i), width, 0, 1, screen, 10, top + 4 + (i * Screen.lineHeight));
			}

			MenuController.drawFrame(screen, 4, top, width, (Screen.lineHeight * 4) + 5, 0, 0);

			ImageCache.get("flag").draw(screen, this.screenWidth / 2 - 5, this.screenHeight - 12 + this.tick % 4);
		}

		if (this.currentActor != null)
		{
			this.menu.draw(this, screen);
		}

		// Flash states 3 to 6 cover the field above the panel in one colour for a single paint.
		boolean fill = false;
		int color = 0;

		switch (this.effectState)
		{
			case 3:
				fill = true;
				color = 0;
				break;

			case 4:
				fill = true;
				color = 0xFFFFFF;
				break;

			case 5:
				fill = true;
				color = 0xFF0000;
				break;

			case 6:
				fill = true;
				color = 0xFF;
				break;

			default:
				break;
		}

		if (fill)
		{
			screen.setColor(color);

			screen.setClip(0, 0, this.screenWidth, this.screenHeight - this.panelHeight);
			screen.fillRect(0, 0, this.screenWidth, this.screenHeight);

			screen.setClip(0, 0, this.screenWidth, this.screenHeight);

			this.setEffectState(0);
		}

		// Advances the screen effect once per paint.
		this.effectFrame++;

		return;
	}

	/**
	 * Draws what a menu level needs beyond its list: the command bar for level 0, cursors and
	 * health gauges for target lists, and the description for magic and item lists. It returns
	 * true for level 0 and for a target list with a selection.
	 */
	public final boolean drawMenuExtras(Graphics screen, int level)
	{
		int current = this.menu.current;
		int kind = this.menu.getMode(current);

		if (level == 0)
		{
			this.drawCommandBar(screen, true);
			return true;
		}

		if (kind != 1 && kind != 2)
		{
			Actor selected;

			if (kind == 3 && (selected = (Actor)this.menu.selectedItem(current)) != null)
			{
				SpriteSheet cursor = ImageCache.get("cursor");
				int selection = this.menu.getCursor(current);

				for (int i = 0; i < this.targetMenu.size(); ++i)
				{
					Actor target = (Actor)this.targetMenu.elementAt(i);

					if (this.menu.isAll(current) || i == selection)
					{
						SpriteSheet body = ImageCache.get(target.spriteName);
						// Cursors bounce over four positions, changing every two ticks.
						int bounce = this.tick / 2 % 4;

						cursor.drawFrame(screen, selected.isEnemy ? 1 : 0,
								selected.isEnemy ? target.x + body.getFrameWidth() / 2 + bounce
								: target.x - 24 - cursor.getFrameWidth() - bounce,
								target.y - body.getFrameHeight() / 2);
					}
				}

				screen.setClip(0, 0, this.screenWidth, this.screenHeight);

				if (selected.isEnemy)
				{
					boolean all = this.menu.isAll(level);
					String title = all ? "全体法术" : selected.name;
					Vector group = this.menu.items(level);

					// The gauge width is the width of a five-character string plus 6.
					int barWidth = Util.stringWidth("一二三四五") + 6;
					int barTop = Screen.lineHeight + 4;

					MenuController.drawTitleBar(screen, 2, 1, barWidth - 3);

					Util.drawText(title, 0, 0, 0, screen, 5, 2);

					if (all)
					{
						for (int i = 0; i < group.size(); ++i)
						{
							Actor member = (Actor)group.elementAt(i);
							int maxHp = member.getStat(2, 3);

							// The fill scales health to the gauge: 30 of 120 on a 60-pixel gauge
							// fills 15 pixels.
							drawGauge(screen, member.getStat(3, 0) * (barWidth - 1) / maxHp, barWidth - 1, 2, barTop + 1 + (i * 5));
						}
					}
					else
					{
						int maxHp = selected.getStat(2, 3);

						drawGauge(screen, selected.getStat(3, 0) * (barWidth - 1) / maxHp, barWidth - 1, 2, barTop + 1);
					}

					screen.setClip(0, 0, this.screenWidth, this.screenHeight);
				}

				return true;
			}

			return false;
		}

		MenuItem entry = (MenuItem)this.menu.selectedItem(level);

		if (entry != null)
		{
			MenuController.drawTitleBar(screen, 2, 0, this.screenWidth - 6);

			Util.drawText(entry.description, this.screenWidth - 16, 0, 1, screen, 8, 2);
		}

		return false;
	}

	/**
	 * fillWidth is the filled width in pixels and must not exceed width.
	 */
	private static void drawGauge(Graphics g, int fillWidth, int width, int x, int y)
	{
		g.setColor(0x370606);
		g.drawRect(x - 1, y - 1, width + 1, 3);

		g.setColor(0x99160C);
		g.fillRect(x, y, width, 2);

		g.setColor(0xE8C862);
		g.fillRect(x, y, fillWidth, 2);

		return;
	}

	/**
	 * Draws the right-aligned number beside a list row: the stat 5 cost for skills and the held
	 * count for items.
	 */
	public final void drawItemExtra(Graphics g, int level, Object item, int index, int x, int y)
	{
		int kind = this.menu.getMode(level);
		int offset = this.menu.width - this.menu.menuThick - 6;

		if (kind == 1)
		{
			MenuItem skill = (MenuItem)item;
			Util.drawNumber(skill.params[2], false, 2, g, x + offset, y);
			return;
		}

		if (kind == 2)
		{
			MenuItem entry = (MenuItem)item;
			Util.drawNumber(entry.count, false, 2, g, x + offset, y);
			return;
		}
	}

	/**
	 * True when level is the menu level that currently has focus.
	 */
	public final boolean isCurrentLevel(int level)
	{
		if (this.menu.current != level)
		{
			return false;
		}

		return true;
	}

	/**
	 * Draws the four command glyphs, 54 pixels apart; frames 0 to 3 are the highlighted forms and
	 * 4 to 7 the dim ones, and only the selected command is highlighted while a menu is open.
	 */
	private void drawCommandBar(Graphics g, boolean active)
	{
		int width = this.screenWidth - 8;
		int top = Screen.height - this.panelHeight - 24;
		SpriteSheet font;

		MenuController.fillBox(g, 4, top, width, Screen.fontHeight + 5, 0);

		MenuController.drawFrame(g, 4, top, width, Screen.fontHeight + 5, 0, 0);

		font = ImageCache.get("menufont");

		if (active)
		{
			int selection = this.menu.getCursor(0);
			int x;

			for (int i = 0; i < 4; ++i)
			{
				x = 22 + (54 * i);

				if (i == selection)
				{
					font.drawFrame(g, i, x, top + 2);
				}
				else
				{
					font.drawFrame(g, i + 4, x, top + 2);
				}
			}

			return;
		}

		for (int i = 0; i < 4; ++i)
		{
			font.drawFrame(g, i + 4, 22 + (54 * i), top + 2);
		}
	}

	/**
	 * Reads the width, the height, one skipped byte and then width times height tile bytes; a read
	 * error leaves whatever was read so far.
	 */
	private void readMap(DataInputStream stream)
	{
		try
		{
			this.mapWidth = stream.readInt();
			this.mapHeight = stream.readInt();
			stream.readByte();
			this.mapTiles = new byte[this.mapWidth * this.mapHeight];
			stream.readFully(this.mapTiles, 0, this.mapWidth * this.mapHeight);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Tiles are 16 pixels square, and tile 0 is left undrawn; the offsets move the whole copied
	 * image for the shake.
	 */
	private void drawMap(Graphics g, int offsetX, int offsetY)
	{
		// The map is drawn once into the back buffer, then copied each frame.
		if (this.redrawMap)
		{
			this.redrawMap = false;

			Graphics buffer = Util.bufferGraphics[0];
			SpriteSheet tiles = ImageCache.get(this.engine.currentMap.mapName);

			buffer.setClip(0, 0, this.screenWidth, this.screenHeight);

			int y = 0;

			for (int row = 0; row < this.mapHeight; ++row)
			{
				int x = 0;
				int rowStart = row * this.mapWidth;

				for (int column = 0; column < this.mapWidth; ++column)
				{
					byte tile = this.mapTiles[rowStart + column];

					if (tile > 0)
					{
						tiles.drawFrame(buffer, tile, x, y);
					}

					x += 16;
				}

				y += 16;
			}
		}

		g.setClip(0, 0, this.screenWidth, this.screenHeight);
		g.drawImage(Util.bufferImages[0], offsetX, offsetY, 0);
	}

	/**
	 * Returns the sprite for an effect sprite index only if this screen loaded it; otherwise null.
	 */
	private SpriteSheet getEffectSprite(int index)
	{
		String name = ImageCache.spriteNames[index];

		for (int i = 0; i < this.loadedEffects.size; ++i)
		{
			if (this.loadedEffects.get(i).equals(name))
			{
				return ImageCache.get(name);
			}
		}

		return null;
	}

	/**
	 * Releases the previous effect's sprites, then loads every sprite used by any frame of effect;
	 * frames without data are skipped.
	 */
	private void preloadEffects(int effect)
	{
		byte[] data;
		String name;
		int frames;

		this.unloadEffects();

		frames = ImageCache.frameCount(effect);

		for (int frame = 0; frame < frames; ++frame)
		{
			data = ImageCache.frame(effect, frame);

			if (data == null)
			{
				continue;
			}

			for (int i = 0; i < data.length; i += 5)
			{
				// Only sprites not already cached are loaded and recorded, so unloadEffects never
				// unloads sprites loaded elsewhere.
				name = ImageCache.spriteNames[data[i]];

				if (ImageCache.get(name) == null)
				{
					ImageCache.loadFrames("/effect.bin", name, ImageCache.spriteIndices[data[i]]);
					System.gc();

					this.loadedEffects.add(name);
				}
			}
		}
	}

	/**
	 * Releases every sprite this screen loaded and empties the list.
	 */
	private void unloadEffects()
	{
		while (this.loadedEffects.size > 0)
		{
			ImageCache.release((String)this.loadedEffects.poll());
		}

		System.gc();
	}

}
