/*
 * Drives battles headlessly through the inherited frame and key helpers of Phone. fight() seeds a
 * new game in the field, runs a fight command on the engine and keeps the private BattleScreen,
 * which unit(), current() and untilTurn() then read by reflection. So fight() must run first in a
 * test. untilTurn() pages the log and dialogs until a party member's menu waits, and finish()
 * presses fire until battleDepth drops to zero. Each test then presses keys, runs frames and
 * checks stats, menu state, battleResult and the screen shown.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

public class BattleTest extends Phone
{
	/**
	 * Set only by fight(). Until then it is null, and unit(), current() and untilTurn() throw from
	 * the reflective lookup.
	 */
	BattleScreen battle;

	/** A new game in the field, then the fight command. */
	void fight(final String command) throws Exception {
		this.toField();
		// The command is split on spaces, so "fight 0 0 2 2 1 1" reaches the engine as seven
		// tokens.
		this.engine.runCommand(command.split(" "), false);
		// The private battle field is read only after one frame has run on the command.
		this.frame();
		this.battle = (BattleScreen)field(this.engine, "battle");
	}

	Actor unit(final int index) throws Exception {
		// In these tests the enemies sit at index 2 and up: unit(2) and unit(3) are the two foes
		// the attack and spell tests check.
		return (Actor)((Trigger)field(this.battle, "battleUnits")).get(index);
	}

	Actor current() throws Exception {
		return (Actor)field(this.battle, "currentActor");
	}

	/** Pages logs and dialogs until a member's command menu waits, or the battle ends. */
	boolean untilTurn() throws Exception {
		// The 400-pass cap keeps a stuck battle from hanging the test. A false result means the
		// battle ended or the cap ran out.
		for (int i = 0; i < 400 && this.engine.battleDepth > 0; ++i) {
			// All four checks must hold for a member's menu to be waiting: an actor is up, no
			// action is running, it is not an enemy and no log line is pending.
			if (this.current() != null && (Integer)field(this.battle, "action") == 0 && !this.current().isEnemy && ((Trigger)field(this.battle, "battleLog")).size == 0) {
				return true;
			}
			// A fire press costs two frames and pages the pending log or dialog. With neither
			// showing, one plain frame lets the battle move on.
			if (((Trigger)field(this.battle, "battleLog")).size > 0 || !this.engine.messageBox.isClosed()) {
				this.press('5');
			}
			else {
				this.frame();
			}
		}
		return false;
	}

	/** Runs the battle to its end, paging as a player does. */
	void finish() throws Exception {
		// The engine null check covers the frame after a release, and the 2000-press cap bounds a
		// battle that never ends.
		for (int i = 0; i < 2000 && this.engine != null && this.engine.battleDepth > 0; ++i) {
			this.press('5');
		}
		// Two more frames let the engine move from the ended battle to the next screen before the
		// test asserts.
		this.frames(2);
	}

	/** Command row (1 magic, 2 items), its first entry, then the first target. */
	void command(final int row) throws Exception {
		// DOWN is pressed row times from the top row. A frame follows each fire press so the next
		// submenu opens before the next key.
		this.press(DOWN, row);
		this.press('5');
		this.frame();
		this.press('5');
		this.frame();
		this.press('5');
	}

	@Test
	public void aStepInTheFieldCanStartABattle() throws Exception {
		this.toField();
		// A zero timer makes the next steps start an encounter. toField() puts the hero at x 16,
		// so two right steps of 16 pixels end at 48.
		this.engine.currentMap.encounterTimer = 0;
		final Actor hero = this.engine.currentMap.getObject(0);
		for (int i = 0; i < 2; ++i) {
			canvas.keyPressed(RIGHT);
			this.frames(2);
			canvas.keyReleased(RIGHT);
			this.frames(5);
		}
		assertEquals(1, this.engine.battleDepth);
		assertSame(field(this.engine, "battle"), this.screen());
		assertEquals(1, this.engine.battleMode);
		assertEquals(48, hero.x);
	}

	@Test
	public void theAttackCommandHitsTheChosenEnemy() throws Exception {
		this.fight("fight 0 0 2 2 1 1");
		// The opening log holds three lines, and a single fire press clears all of them.
		assertEquals(3, ((Trigger)field(this.battle, "battleLog")).size);
		this.press('5');
		assertEquals(0, ((Trigger)field(this.battle, "battleLog")).size);
		assertTrue(this.untilTurn());
		assertSame(this.engine.party.elementAt(0), this.current());
		this.press('5');
		// Mode 3 with isAll false is the one-target menu. The DOWN press then moves the mark from
		// unit(2) to unit(3).
		assertEquals(3, ((MenuController)field(this.battle, "menu")).getMode(MenuController.current));
		assertFalse(((MenuController)field(this.battle, "menu")).isAll(MenuController.current));
		this.press(DOWN);
		this.press('5');
		// Up to 40 frames pass until unit(3)'s stat (3, 0) leaves its starting 30, because the hit
		// does not land on the press itself.
		for (int i = 0; i < 40 && this.unit(3).getStat(3, 0) == 30; ++i) {
			this.frame();
		}
		assertTrue(this.unit(3).getStat(3, 0) < 30);
		assertEquals(30, this.unit(2).getStat(3, 0));
	}

	@Test
	public void magicWithoutSkillsOrMagicPointsIsRefused() throws Exception {
		this.fight("fight 0 0 2 1 1");
		assertTrue(this.untilTurn());
		final Actor hero = this.current();
		final MenuController menu = (MenuController)field(this.battle, "menu");
		// The hero has no skills, so the second command row keeps the menu at level 0 and the turn
		// stays with the hero.
		this.press(DOWN);
		this.press('5');
		this.frame();
		assertEquals(0, MenuController.current);
		assertSame(hero, this.current());
		// UP returns to the attack row, and two fire presses attack the first target and end the
		// hero's turn.
		this.press(UP);
		this.press('5');
		this.press('5');
		assertTrue(this.untilTurn());
		final Actor mage = this.current();
		assertEquals(2, mage.characterId);
		// The mage keeps its skills, but stat (5, 0) is cut to 2. Choosing the spell must then
		// leave the menu at level 0, the turn with the mage and that stat unchanged.
		mage.setStat(5, 0, 2, true);
		this.press(DOWN);
		this.press('5');
		this.frame();
		assertEquals(1, menu.getMode(MenuController.current));
		this.press('5');
		this.frame();
		assertEquals(0, MenuController.current);
		assertSame(mage, this.current());
		assertEquals(2, mage.getStat(5, 0));
	}

	@Test
	public void aWholeSideSpellCostsMagicPointsAndHurtsEveryEnemy() throws Exception {
		this.fight("fight 0 0 2 2 1 1");
		assertTrue(this.untilTurn());
		this.press(RIGHT_SOFT);
		this.press('5');
		this.press('5');
		assertTrue(this.untilTurn());
		final Actor mage = this.current();
		// The skill list becomes one skill, id 63, so the first magic entry is that spell.
		mage.skills = new short[] { 63 };
		this.press(DOWN);
		this.press('5');
		this.frame();
		this.press('5');
		this.frame();
		// 烈焰 marks every enemy, where an attack's target menu marks one.
		assertTrue(((MenuController)field(this.battle, "menu")).isAll(MenuController.current));
		this.press('5');
		// The loop waits until stat (5, 0) leaves 40. It then reads 32, so casting took 8.
		for (int i = 0; i < 40 && mage.getStat(5, 0) == 40; ++i) {
			this.frame();
		}
		assertEquals(32, mage.getStat(5, 0));
		this.frames(20);
		assertTrue(this.unit(2).getStat(3, 0) < 30 && this.unit(3).getStat(3, 0) < 30);
	}

	@Test
	public void anItemHealsTheChosenMember() throws Exception {
		this.fight("fight 0 0 2 1 1");
		// One of item 1 is added. Using it must bring stat (3, 0) from 5 to 55 and leave the count
		// at 0.
		ImageCache.addItem(1, 1);
		assertTrue(this.untilTurn());
		final Actor hero = this.current();
		hero.setStat(3, 0, 5, true);
		this.command(2);
		for (int i = 0; i < 40 && hero.getStat(3, 0) == 5; ++i) {
			this.frame();
		}
		assertEquals(55, hero.getStat(3, 0));
		assertEquals(0, ImageCache.getItem(1).count);
	}

	@Test
	public void escapeWorksInModeOneAndReturnsToTheMap() throws Exception {
		this.fight("fight 1 0 2 1 1");
		assertTrue(this.untilTurn());
		// Row 0xD, column 3 of the current actor's stats is raised to 100 before UP and fire pick
		// the command.
		this.current().stats[0xD][3] = 100;
		this.press(UP);
		this.press('5');
		this.finish();
		assertEquals(0, this.engine.battleResult);
		assertSame(this.engine.currentMap, this.screen());
		assertEquals(1, this.engine.currentMap.level);
	}

	@Test
	public void starAttacksByItselfAndPoundEscapes() throws Exception {
		this.fight("fight 0 0 2 1 1");
		// With unit(2) at 1, the auto attacks end the battle in a win, so battleResult is 1.
		this.unit(2).setStat(3, 0, 1, true);
		this.press('5');
		// Each '*' flips autoMode: 1, then 0, then 1 again before finish() runs the battle.
		this.press('*');
		assertEquals(1, field(this.battle, "autoMode"));
		this.press('*');
		assertEquals(0, field(this.battle, "autoMode"));
		this.press('*');
		this.finish();
		assertEquals(1, this.engine.battleResult);
		// Auto escape needs a battle that can be fled.
		this.fight("fight 1 0 2 1 1");
		// Both party members get the same 0xD, 3 value that the escape test sets, before '#'
		// starts the auto escape.
		this.unit(0).stats[0xD][3] = this.unit(1).stats[0xD][3] = 100;
		this.press('5');
		this.press('#');
		this.finish();
		assertEquals(0, this.engine.battleResult);
		assertSame(this.engine.currentMap, this.screen());
	}

	@Test
	public void anEnemyUsesItsSkillOnTheParty() throws Exception {
		this.fight("fight 0 0 2 1 3");
		final Actor snake = this.unit(2);
		// The snake's 0xA, 4 entry is raised to 99 before the wait for its skill.
		snake.stats[0xA][4] = 99;
		this.press('5');
		// The wait runs until the snake's stat (5, 0) leaves 20. It then reads 17, a drop of 3,
		// and frameData is still set while the skill plays.
		for (int i = 0; i < 200 && snake.getStat(5, 0) == 20; ++i) {
			this.frame();
		}
		assertEquals(17, snake.getStat(5, 0));
		assertNotNull(field(this.battle, "frameData"));
		this.frames(40);
		final Actor hero = (Actor)this.engine.party.elementAt(0);
		final Actor mage = (Actor)this.engine.party.elementAt(1);
		// Either member may be hit, so the check passes when the hero is under 60 or the mage is
		// under 45.
		assertTrue(hero.getStat(3, 0) < 60 || mage.getStat(3, 0) < 45);
	}

	@Test
	public void victoryGivesExperienceMoneyDropsALevelAndASkill() throws Exception {
		this.fight("fight 0 0 2 1 3");
		final Actor snake = this.unit(2);
		snake.setStat(3, 0, 1, true);
		// The drop table is replaced by these four values. Item 2 already holds 99 and must still
		// hold 99 afterwards.
		snake.drops = new short[] { 1, 100, 2, 100 };
		ImageCache.addItem(2, 99);
		final int money = this.engine.money;
		this.press('5');
		this.press('*');
		this.finish();
		final Actor hero = (Actor)this.engine.party.elementAt(0);
		assertEquals(1, this.engine.battleResult);
		// After the win the hero is at level 2 and has learned skill 61, the mage has skill 63 as
		// its second, and money has risen by 12.
		assertEquals(2, hero.getStat(0, 0));
		assertEquals(4, hero.getStat(1, 4));
		assertEquals(72, hero.getStat(2, 3));
		assertEquals(72, hero.getStat(3, 0));
		assertEquals(61, hero.skills[0]);
		assertEquals(63, ((Actor)this.engine.party.elementAt(1)).skills[1]);
		assertEquals(money + 12, this.engine.money);
		assertEquals(1, ImageCache.getItem(1).count);
		assertEquals(99, ImageCache.getItem(2).count);
		assertSame(this.engine.currentMap, this.screen());
		assertEquals(1, this.engine.currentMap.level);
	}

	@Test
	public void defeatOutsideStoryModeGoesBackToTheTitle() throws Exception {
		this.fight("fight 0 0 2 1 1");
		// Both members are set to 1 and the enemy's rows 6 and 0xA are raised, so the enemy's
		// first moves end the party.
		for (int i = 0; i < 2; ++i) {
			((Actor)this.engine.party.elementAt(i)).setStat(3, 0, 1, true);
		}
		this.unit(2).stats[6][3] = 200;
		this.unit(2).stats[0xA][4] = 99;
		this.unit(2).stats[0xA][3] = 99;
		this.press('5');
		this.finish();
		// The second fight token here is 0, and the loss leads to the SettingsScreen rather than a
		// revive offer.
		assertTrue(this.screen() instanceof SettingsScreen);
	}
}
