/*
 * Loads the game's real resources through the canvas's own loaders and checks the counts and
 * values they yield, then checks that cellValue reads a column's full bit width from a table built
 * by hand.
 */
package app.game;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ResourcesTest {
	@Test
	public void theGamesLoadersReadEveryResource() throws Exception {
		Game.start();
		GameCanvas canvas = CatMID.screen;
		assertEquals(31, canvas.values.length);
		assertEquals(7, canvas.scripts.length);
		Vector set = new Vector();
		// Cell edges are read from image set 4, which is then released.
		canvas.loadImageSet(4, set, true);
		assertEquals(28, canvas.getCellRight(set, 6, 0));
		assertEquals(7, canvas.getCellBottom(set, 7, 0));
		canvas.releaseImages(set);

		ShopTable claws = (ShopTable) GameCanvas.createObject(1);
		assertEquals("$3Claws$", claws.describe());
		assertEquals(60, claws.getFlag());
		assertEquals(6, Equipment.instances.length);
		assertEquals(0x1006, Equipment.instances[5].getCount());
		assertEquals("Restores 10 HP", Equipment.instances[0].toString());
		assertEquals(0x1001, ItemTable.instances[0].accessValue(4, 0, null, false));
		assertEquals(0x1005, ItemTable.instances[0].accessValue(6, 0, null, false));

		// Scene 1 loads with 6 rows of 12 tiles, so each layer holds 6 × 12 = 72 cells; for scene
		// 2 loadScene returns false.
		GameWorld world = new GameWorld(canvas, 2);
		assertTrue(canvas.loadScene(1, world, true));
		assertEquals(6, world.tileRows.length);
		assertEquals(12, world.tileRows[0].length);
		assertEquals(72, world.layerData[0].length);
		assertEquals(13, world.mapParams[0]);
		assertArrayEquals(new short[] { 0, 41 }, world.objectData);
		assertArrayEquals(new int[] { 1, 0, 97 }, GameWorld.eventValues[world.layerData[1][12]]);
		assertFalse(canvas.loadScene(2, world, true));

		// loadAll returns 0 and string 65538 holds the about text.
		assertEquals(0, CatMID.instance.loadAll());
		assertTrue(CatMID.instance.getString(65538).startsWith("CatMID"));
		assertEquals("", CatMID.instance.getString(65536));
	}

	@Test
	public void tableColumnsReadTheirWholeWidth() {
		Vector table = new Vector();
		table.addElement(new String[0]);
		table.addElement(new int[] { 32 << 24 | 1, 4 << 24 | 4 << 16 | 1 << 8 | 1 });
		table.addElement(new String[0]);
		table.addElement(new int[] { 0x12345678, 0x1F3 });
		// Column 0 must return the whole word 0x12345678 unchanged, and column 1 the value 0xF.
		assertEquals(0x12345678, GameCanvas.cellValue(table, 0, 0, 0, null, false));
		assertEquals(0xF, GameCanvas.cellValue(table, 0, 1, 0, null, false));
	}
}
