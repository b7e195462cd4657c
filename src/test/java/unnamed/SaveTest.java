/*
 * Tests saving, loading and the paid unlocks through the map's save menu, the revive offer after a
 * story-mode defeat and the level-cap break after a win. Phone's boot deletes every record store
 * and sets billing back to CarrierBilling, which these tests treat as the unpaid case. The paid
 * tests put in PaidCarrier first. saveMenu(), defeat() and winAtTheCap() press keys up to the
 * point each test checks.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

import billing.CarrierBilling;

public class SaveTest extends Phone
{
	/** The carrier as it answers when the phone's owner pays. */
	static final class PaidCarrier extends CarrierBilling
	{
		/**
		 * Every charge reports success, so the paid branches run without a carrier.
		 */
		public boolean charge(final int price, final int point) {
			return true;
		}
	}

	/** Soft key, the slot (0-based), then 确定 or 取消 in the map's save menu. */
	void saveMenu(final int slot, final boolean confirm) throws Exception {
		// The left soft key opens the map menu, and DOWN moves to the slot. After the slot opens,
		// '6' moves to 取消 before the last fire press.
		this.press(LEFT_SOFT);
		this.press(DOWN, slot);
		this.press('5');
		this.frame();
		if (!confirm) {
			this.press('6');
		}
		this.press('5');
		this.frames(2);
	}

	@Test
	public void savingOnTheMapKeepsTheSlotAcrossARestart() throws Exception {
		this.newGame();
		this.place(3, 12, 1);
		this.saveMenu(0, true);
		// Slot 0 is written to "record1". The second slot's empty-load message names 存档2, and its
		// record is "record2".
		assertNotNull(Util.readRecord("record1"));
		// vars[1] must be positive. After the restart, the title's first label is formatted from
		// that value.
		assertTrue(this.engine.vars[1] > 0);
		assertEquals(0, this.engine.lockCount);
		this.restart();
		final String label = ((String[])field(this.screen(), "labels"))[0];
		assertEquals(Util.formatSaveInfo(this.engine.vars[1]), label);
		// Drawn 70 pixels into a 104-pixel box, inside its frame.
		assertTrue(70 + Util.stringWidth(label) < 103);
	}

	@Test
	public void cancelSavesNothing() throws Exception {
		this.newGame();
		this.saveMenu(0, false);
		assertNull(Util.readRecord("record1"));
		// The soft key at 确定/取消 goes back to the slot list as 取消 does.
		this.press('5');
		this.press(RIGHT_SOFT);
		assertTrue((Boolean)field(this.engine.currentMap, "menuOpen"));
		assertEquals(0, MenuController.current);
		this.press(RIGHT_SOFT);
		assertNull(Util.readRecord("record1"));
		assertEquals(0, this.engine.lockCount);
	}

	@Test
	public void aLockedSlotAsksForPaymentAndStaysLockedUnpaid() throws Exception {
		this.newGame();
		// Slot 1 is locked, so confirming it leads to the payment prompts instead of a save.
		this.saveMenu(1, true);
		// The confirming press closed the price; the question follows.
		assertEquals("是否开启？", field(this.engine.messageBox, "text"));
		// Under the default carrier, answering yes shows "短信发送失败", and no second record is
		// written.
		this.press('5');
		this.frames(2);
		assertEquals("短信发送失败", field(this.engine.messageBox, "text"));
		this.closeMessages();
		assertFalse(GameEngine.isSlotUnlocked(0));
		assertNull(Util.readRecord("record2"));
	}

	@Test
	public void continueLoadsASavedSlotAndAnEmptySlotSaysSo() throws Exception {
		this.newGame();
		this.place(3, 12, 1);
		// These values are changed before saving so that the load can be seen to restore them:
		// item count 3, money 77, stat (3, 0) 20.
		ImageCache.addItem(1, 3);
		this.engine.money = 77;
		((Actor)this.engine.party.elementAt(0)).setStat(3, 0, 20, true);
		this.saveMenu(0, true);
		this.restart();
		// With a save, the title's cursor starts on "continue".
		this.press('5');
		this.frame();
		// DOWN picks the second slot, which holds no save. The soft key then goes back so fire can
		// load the first slot.
		this.press(DOWN);
		this.press('5');
		this.frame();
		assertEquals("存档2没有记录", field(this.engine.messageBox, "text"));
		this.closeMessages();
		this.press(RIGHT_SOFT);
		this.press('5');
		this.frame();
		this.press('5');
		this.frames(3);
		assertSame(this.engine.currentMap, this.screen());
		final Actor hero = this.engine.currentMap.getObject(0);
		// place(3, 12, 1) before the save puts the loaded hero at 48, 192, facing 1.
		assertEquals(48, hero.x);
		assertEquals(192, hero.y);
		assertEquals(1, hero.facing);
		assertEquals(2, this.engine.party.size());
		assertEquals(20, ((Actor)this.engine.party.elementAt(0)).getStat(3, 0));
		assertEquals(3, ImageCache.getItem(1).count);
		assertEquals(77, this.engine.money);
	}

	/** A story-mode battle that the party loses at once. */
	BattleScreen defeat() throws Exception {
		this.toField();
		for (int i = 0; i < 2; ++i) {
			((Actor)this.engine.party.elementAt(i)).setStat(3, 0, 1, true);
		}
		// This differs from BattleTest's defeat in the second token, 1 here. The loss shows
		// paymentTexts[0] instead of the title.
		this.engine.runCommand("fight 0 1 2 1 1".split(" "), false);
		this.frame();
		final Actor slime = (Actor)((Trigger)field(field(this.engine, "battle"), "battleUnits")).get(2);
		slime.stats[6][3] = 200;
		slime.stats[0xA][4] = 99;
		slime.stats[0xA][3] = 99;
		this.press('5');
		// Fire is pressed until a dialog opens, at most 100 times, which is when the revive offer
		// appears.
		for (int i = 0; i < 100 && this.engine.messageBox.isClosed(); ++i) {
			this.press('5');
		}
		assertEquals(Options.paymentTexts[0], field(this.engine.messageBox, "text"));
		this.press('5');
		assertTrue(this.untilMessage(5));
		return (BattleScreen)field(this.engine, "battle");
	}

	@Test
	public void theReviveOfferComesAgainUnpaidAndItsRefusalLoses() throws Exception {
		this.defeat();
		// Unpaid, accepting the revive shows the failure text and then the same offer again.
		this.press('5');
		assertTrue(this.untilMessage(5));
		assertEquals("短信发送失败", field(this.engine.messageBox, "text"));
		this.press('5');
		assertTrue(this.untilMessage(5));
		assertEquals(Options.paymentTexts[0], field(this.engine.messageBox, "text"));
		this.press('5');
		assertTrue(this.untilMessage(5));
		// DOWN picks the refusal, and the loss then goes on to the SettingsScreen.
		this.press(DOWN);
		this.press('5');
		for (int i = 0; i < 100 && !(this.screen() instanceof SettingsScreen); ++i) {
			this.press('5');
		}
		assertTrue(this.screen() instanceof SettingsScreen);
	}

	@Test
	public void aPaidReviveRaisesTheParty() throws Exception {
		GameEngine.billing = new PaidCarrier();
		this.defeat();
		this.press('5');
		// Paid, the hero comes back within 60 frames with stat (3, 0) equal to stat (2, 3), and
		// the battle is still running at depth 1.
		for (int i = 0; i < 60 && ((Actor)this.engine.party.elementAt(0)).dead; ++i) {
			this.frame();
		}
		final Actor hero = (Actor)this.engine.party.elementAt(0);
		assertFalse(hero.dead);
		assertEquals(hero.getStat(2, 3), hero.getStat(3, 0));
		assertEquals(1, this.engine.battleDepth);
	}

	/** Wins a battle with the hero at the first level cap, up to the break question. */
	void winAtTheCap() throws Exception {
		this.toField();
		final Actor hero = (Actor)this.engine.party.elementAt(0);
		// The hero starts at the first level cap, and the enemy is set to 1 so the auto battle
		// wins.
		hero.setStat(0, 0, Options.levelCaps[0], true);
		this.engine.runCommand("fight 0 0 2 1 1".split(" "), false);
		this.frame();
		final BattleScreen battle = (BattleScreen)field(this.engine, "battle");
		((Actor)((Trigger)field(battle, "battleUnits")).get(2)).setStat(3, 0, 1, true);
		this.press('5');
		this.press('*');
		// Fire is pressed until the dialog shows paymentTexts[2], at most 300 times. The presses
		// after it answer the break question.
		for (int i = 0; i < 300 && !Options.paymentTexts[2].equals(field(this.engine.messageBox, "text")); ++i) {
			this.press('5');
		}
		assertEquals(Options.paymentTexts[2], field(this.engine.messageBox, "text"));
		this.press('5');
		assertTrue(this.untilMessage(5));
		this.press('5');
		this.frames(2);
	}

	@Test
	public void theLevelCapBreakUnlocksNothingUnpaid() throws Exception {
		this.winAtTheCap();
		assertEquals("短信发送失败", field(this.engine.messageBox, "text"));
		// Unpaid, the break shows the failure text and flag 2 stays clear.
		assertFalse(GameEngine.hasFlag(2));
	}

	@Test
	public void aPaidLevelCapBreakUnlocksTheNextFlag() throws Exception {
		GameEngine.billing = new PaidCarrier();
		this.winAtTheCap();
		// Paid, paymentTexts[5] shows and only the next flag, 2, is set. Flag 3 stays clear.
		assertEquals(Options.paymentTexts[5], field(this.engine.messageBox, "text"));
		assertTrue(GameEngine.hasFlag(2));
		assertFalse(GameEngine.hasFlag(3));
	}
}
