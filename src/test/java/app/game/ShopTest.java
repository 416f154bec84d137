/*
 * Drives the game through simulated key taps to check shop buying and selling, saving and loading
 * a mixed item array, and a delay before a placed enemy acts. Each test sets up its own state
 * through the shared Game helpers.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;

public class ShopTest {
	@Test
	public void buyingStacksAndSellingPaysHalfThePrice() throws Exception {
		enterScene(6, UP, 6);
		taps(RIGHT, 1);
		tap(FIRE);
		tap(FIRE);
		assertEquals(35, hero().stats[14]);
		int slot = hero().findItem(Equipment.instances[1].getCount());
		tap(FIRE);
		tap(FIRE);
		// The second purchase drops stats[14] from 35 to 20, so one buy costs 15, and the same
		// slot now counts 3.
		assertEquals(20, hero().stats[14]);
		assertEquals(slot, hero().findItem(Equipment.instances[1].getCount()));
		assertEquals(3, Party.itemCounts[slot]);
		taps(RIGHT, 4);
		tap(FIRE);
		tap(FIRE);
		answer(FIRE);
		assertEquals(20, hero().stats[14]);
		tap(DOWN);
		tap(FIRE);
		tap(FIRE);
		assertEquals(50, hero().stats[14]);
		assertNull(hero().bag[0]);
		leaveScene();
	}

	@Test
	public void aBagOfBothKindsIsWrittenAndReadBack() throws Exception {
		Game.start();
		StringTable[] bag = { GameCanvas.createObject(2), null, Equipment.instances[3] };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// A null sits between a generated table and a shared equipment instance, so reading back
		// must keep position, type and identity.
		CatMID.screen.writeArray(new DataOutputStream(bytes), bag, 4);
		StringTable[] read = (StringTable[]) CatMID.screen
				.readArray(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), 0, 4);
		assertEquals(3, read.length);
		assertTrue(read[0] instanceof ShopTable);
		assertEquals(2, read[0].getCount());
		assertArrayEquals(bag[0].getShorts(), read[0].getShorts());
		assertArrayEquals(bag[0].getStrings(), read[0].getStrings());
		assertNull(read[1]);
		assertSame(Equipment.instances[3], read[2]);
		assertEquals(0x1004, read[2].getCount());
		assertEquals(30, read[2].getFlag());
	}

	@Test
	public void enemiesAreHarmlessForThreeSecondsNotCountingAnOpenMenu() throws Exception {
		newGame();
		placeEnemy(33, 3, 4);
		tap(SOFT_LEFT);
		Thread.sleep(3200);
		tap(SOFT_RIGHT);
		waitFor(() -> canvasField("activeMenu") == null);
		// The 3.2 second sleep ran with the menu open, yet elapsed stays under 3000 ms, so menu
		// time is not counted.
		assertTrue(SaveSlot.getElapsed(4) < 3000);
		assertEquals(hero().stats[1], hero().stats[0]);
		waitFor(() -> hero().stats[0] < hero().stats[1]);
	}
}
