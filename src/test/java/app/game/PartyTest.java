/*
 * Checks the hero's menus and bag through keys: spending points, using, quick-setting and dropping
 * a consumable, wearing and removing gear, unlocking skills, cooking and bag stacking. Party's
 * itemCounts and equipped arrays are static and every new Party replaces them, so the values read
 * here belong to the Party made by the last newGame or constructor call.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class PartyTest {
	@Test
	public void statusSpendsAPointOnTheChosenAttribute() throws Exception {
		newGame();
		clearEnemies();
		openTab(1);
		// DOWN picks the second attribute (stat 9); one spend leaves 2 points and raises it to 6.
		tap(DOWN);
		tap(FIRE);
		assertEquals(2, hero().stats[12]);
		assertEquals(1, hero().stats[13]);
		assertEquals(6, hero().stats[9]);
		// With no points left, a second FIRE changes nothing.
		paused(() -> hero().stats[12] = 0);
		tap(FIRE);
		assertEquals(1, hero().stats[13]);
		assertEquals(6, hero().stats[9]);
		closeMenu();
	}

	@Test
	public void aConsumableIsUsedSetAsQuickItemAndDropped() throws Exception {
		newGame();
		clearEnemies();
		paused(() -> hero().stats[0] = 50);
		openTab(2);
		// Slot 4 starts with three consumables that each restore 20 hp: 50 becomes 70 and the
		// stack drops to 2.
		taps(RIGHT, 4);
		tap(FIRE);
		tap(FIRE);
		assertEquals(70, hero().stats[0]);
		assertEquals(2, Party.itemCounts[4]);
		tap(FIRE);
		tap(DOWN);
		tap(FIRE);
		assertEquals(hero().bag[4].getCount(), hero().quickItems[0]);
		tap(FIRE);
		taps(DOWN, 3);
		tap(FIRE);
		assertEquals(1, Party.itemCounts[4]);
		closeMenu();
		// '*' uses quick item 0: the last one heals 70 to 90 and empties slot 4, and a second
		// press heals nothing.
		tap('*');
		assertEquals(90, hero().stats[0]);
		assertNull(hero().bag[4]);
		tap('*');
		assertEquals(90, hero().stats[0]);
	}

	@Test
	public void gearIsWornTakenOffAndRefusedWithAFullBag() throws Exception {
		newGame();
		clearEnemies();
		StringTable claws = hero().bag[0];
		openTab(2);
		tap(FIRE);
		tap(FIRE);
		// Wearing puts the claws in the slot named by their field 2 and adds their bonus: attack
		// 10 to 14, stat 8 from 5 to 6, both undone on removal.
		assertSame(claws, Party.equipped[claws.accessValue(2, 0, null, false)]);
		assertNull(hero().bag[0]);
		assertEquals(14, hero().stats[4]);
		assertEquals(6, hero().stats[8]);
		closeMenu();
		openTab(3);
		tap(FIRE);
		answer(SOFT_LEFT);
		assertNull(Party.equipped[0]);
		assertSame(claws, hero().bag[0]);
		assertEquals(10, hero().stats[4]);
		assertEquals(5, hero().stats[8]);
		// The claws go back on and every empty slot is filled, so taking them off again is refused
		// and they stay worn.
		paused(() -> {
			hero().useItemAt(0, 0);
			for (int i = 0; i < hero().bag.length; i++) {
				hero().bag[i] = hero().bag[i] == null ? Equipment.instances[0] : hero().bag[i];
			}
		});
		tap(FIRE);
		answer(FIRE);
		assertSame(claws, Party.equipped[0]);
		closeMenu();
	}

	@Test
	public void skillsUnlockAtTheirLevel() throws Exception {
		newGame();
		clearEnemies();
		openTab(4);
		tap(RIGHT);
		tap(FIRE);
		answer(FIRE);
		assertEquals(1, hero().unlocks[1][3]);
		// Skill 3 stays locked until the level (stat 15) is raised to 15.
		taps(RIGHT, 2);
		tap(FIRE);
		assertEquals(0, hero().unlocks[3][3]);
		paused(() -> hero().stats[15] = 15);
		tap(FIRE);
		answer(FIRE);
		assertEquals(1, hero().unlocks[3][3]);
		closeMenu();
	}

	@Test
	public void cookingTakesTheIngredientsAndTheFeeAndAddsTheResult() throws Exception {
		enterScene(2, DOWN, 7);
		// The kitchen may open with no selection, below 0; DOWN then selects the first entry.
		if ((Integer) canvasField("selectedIndex") < 0) {
			tap(DOWN);
		}
		tap(FIRE);
		assertEquals(1, ((String[]) canvasField("optionLines")).length);
		tap(FIRE);
		answer(SOFT_LEFT);
		answer(FIRE);
		// Cooking leaves 40 money and one item in slot 2, removes 0x1002 and adds 0x1005.
		assertEquals(40, hero().stats[14]);
		assertEquals(1, Party.itemCounts[2]);
		assertEquals(-1, hero().findItem(0x1002));
		assertTrue(hero().findItem(0x1005) >= 0);
		leaveScene();
	}

	@Test
	public void consumablesStackToNineAndAFullBagTakesNoMore() throws Exception {
		Game.start();
		Party party = new Party(world());
		// Ten equal consumables: nine fill slot 0 and the tenth starts slot 1.
		for (int i = 0; i < 10; i++) {
			party.addItem(Equipment.instances[0]);
		}
		assertEquals(9, Party.itemCounts[0]);
		assertEquals(1, Party.itemCounts[1]);
		assertEquals(-1, party.findItem(Equipment.instances[1].getCount()));
		// Fills every remaining slot, so the bag holds no free slot.
		for (int i = 2; i < party.bag.length; i++) {
			party.addItem(GameCanvas.createObject(1));
		}
		assertTrue(party.isBagFull());
		// A full bag takes no new kind, yet a consumable still joins its own stack in slot 1 while
		// it holds fewer than nine.
		party.addItem(Equipment.instances[1]);
		assertEquals(-1, party.findItem(Equipment.instances[1].getCount()));
		party.addItem(Equipment.instances[0]);
		assertEquals(2, Party.itemCounts[1]);
	}
}
