/*
 * Plays whole flows through the title menu and the in-game menu: saving and continuing, a new game
 * over a save, walls, shop and gate tiles, the title's sound, about, help and exit items, question
 * panels and death. saveByMenu and quitByMenu both go through the system tab (6). The tile checks
 * rely on a new game placing the hero on tile 32 of stage 0.
 */
package app.game;

import static app.game.Game.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class GameWorldTest {
	/**
	 * The system tab's first item asks a question; FIRE answers it, a save is written and the menu
	 * closes.
	 */
	private static void saveByMenu() throws Exception {
		openTab(6);
		tap(FIRE);
		answer(FIRE);
		assertTrue(GameWorld.hasSave());
		waitFor(() -> canvasField("activeMenu") == null);
	}

	private static void quitByMenu() throws Exception {
		openTab(6);
		// The fifth item of the system tab goes back to the title (state 100).
		taps(DOWN, 4);
		tap(FIRE);
		waitFor(() -> screenState() == 100);
	}

	@Test
	public void newGameOverASaveAsksAndDeletesIt() throws Exception {
		newGame();
		clearEnemies();
		walk(RIGHT, 2);
		saveByMenu();
		quitByMenu();
		// FIRE on the title's new game item over a save brings a question; SOFT_LEFT agrees, the
		// save is deleted and play starts again on tile 32.
		tap(FIRE);
		answer(SOFT_LEFT);
		waitFor(() -> screenState() == 101);
		assertFalse(GameWorld.hasSave());
		assertEquals(32, heroTile());
		assertEquals(0, GameWorld.stageIndex);
	}

	@Test
	public void continueRestoresStagePositionMoneyAndBag() throws Exception {
		newGame();
		clearEnemies();
		walk(RIGHT, 3);
		paused(() -> {
			// Adds 7 money and takes one item from slot 0, so the saved state differs from a fresh
			// game.
			hero().addStat(7, 14, false);
			hero().takeItem(0, false);
		});
		int money = hero().stats[14];
		saveByMenu();
		// These steps come after the save, so continue must undo them: the saved tile is 35, three
		// steps right of 32.
		walk(DOWN, 2);
		quitByMenu();
		// RIGHT moves the title cursor from new game to continue.
		tap(RIGHT);
		tap(FIRE);
		waitFor(() -> screenState() == 101 && hero().stats[14] == money);
		assertEquals(35, heroTile());
		assertEquals(0, GameWorld.stageIndex);
		assertNull(hero().bag[0]);
		assertNotNull(hero().bag[1]);
		// Continue brings back two enemies even though clearEnemies had emptied the list before
		// saving.
		assertEquals(2, world().sceneObjects.size());
	}

	@Test
	public void continueWithAnUnreadableSaveKeepsTheTitle() throws Exception {
		start();
		GameWorld.clearSave();
		RecordStore store = RecordStore.openRecordStore("save", true);
		// A one-byte record that loading cannot read; continue must leave the title showing.
		store.addRecord(new byte[] { 1 }, 0, 1);
		store.closeRecordStore();
		Party before = world().hero;
		chooseTitleItem(1);
		// The hero is replaced even when loading fails; the menu panels reappearing mark the end
		// of the attempt.
		waitFor(() -> world().hero != before && !CatMID.screen.menuPanels.isEmpty());
		GameWorld.clearSave();
		assertEquals(100, screenState());
	}

	@Test
	public void walkingStopsAtWallsAndTheMapEdge() throws Exception {
		newGame();
		clearEnemies();
		walk(LEFT, 1);
		assertEquals(32, heroTile());
		walk(UP, 1);
		assertEquals(32, heroTile());
		// The digit keys '6' and '8' walk too, and the down step leaves the hero facing direction
		// 0.
		walk('6', 3);
		walk('8', 1);
		assertEquals(51, heroTile());
		assertEquals(0, hero().state[9]);
	}

	@Test
	public void aShopTileOpensTheShopAndLeavingReturnsToWalking() throws Exception {
		// From tile 32 six steps right reach tile 38, where UP enters the shop (scene 6); after
		// leaving, back in scene 4, the hero is still expected on 38 after a DOWN step.
		enterScene(6, UP, 6);
		leaveScene();
		walk(DOWN, 1);
		assertEquals(38, heroTile());
	}

	@Test
	public void aGateLoadsTheOtherStageAndBack() throws Exception {
		newGame();
		clearEnemies();
		// One step right, four down and one left enter the gate: the hero arrives on stage 1's
		// tile 13, and one more step left returns to stage 0's tile 97.
		walk(RIGHT, 1);
		walk(DOWN, 4);
		walk(LEFT, 1);
		assertEquals(1, GameWorld.stageIndex);
		assertEquals(13, heroTile());
		walk(LEFT, 1);
		assertEquals(0, GameWorld.stageIndex);
		assertEquals(97, heroTile());
	}

	@Test
	public void theMapTabShowsTheCurrentStage() throws Exception {
		newGame();
		clearEnemies();
		openTab(5);
		waitFor(() -> shownText().startsWith("Garden\nFind the gate"));
		closeMenu();
		walk(RIGHT, 1);
		walk(DOWN, 4);
		walk(LEFT, 1);
		openTab(5);
		waitFor(() -> shownText().startsWith("Yard\nThe way back"));
		closeMenu();
	}

	@Test
	public void theSoundItemFlipsTheSettingBothWays() throws Exception {
		chooseTitleItem(2);
		// Sound starts off; FIRE sets soundOn and the last character drawn changes.
		waitFor(() -> shownText().endsWith("\u5173"));
		tap(FIRE);
		assertTrue((Boolean) canvasField("soundOn"));
		assertTrue(shownText().endsWith("\u5f00"));
		// A key pressed while the music loads is dropped: the player presses again.
		waitFor(() -> {
			tap(FIRE);
			return !(Boolean) canvasField("soundOn");
		});
		tap(SOFT_RIGHT);
		waitFor(() -> screenState() == 100 && shownText().isEmpty());
	}

	@Test
	public void aboutShowsItsTextUntilBack() throws Exception {
		chooseTitleItem(3);
		waitFor(() -> shownText().startsWith("CatMID\nPlaceholder art"));
		tap(SOFT_RIGHT);
		waitFor(() -> screenState() == 100 && shownText().isEmpty());
	}

	@Test
	public void helpShowsItsTextUntilBack() throws Exception {
		chooseTitleItem(4);
		waitFor(() -> shownText().startsWith("Arrows or"));
		tap(SOFT_RIGHT);
		waitFor(() -> screenState() == 100 && shownText().isEmpty());
	}

	@Test
	public void panelsShowEveryOptionAndCloseEveryColouredLine() throws Exception {
		newGame();
		// hideNotify and the pause key hold the game thread, so askOption runs on its own thread
		// and returns only once the test has answered it.
		CatMID.screen.hideNotify();
		tap(KEY_PAUSE);
		int[] chosen = { -2 };
		Thread asker = new Thread(() -> chosen[0] = CatMID.screen.askOption("Take which?",
				new String[] { "Fish", "Milk", "Yarn" }));
		try {
			asker.start();
			waitFor(() -> shownText().contains("Yarn"));
			answer(FIRE);
			asker.join();
		} finally {
			CatMID.screen.showNotify();
		}
		// FIRE picks the first option, index 0; -2 would remain if no answer were stored.
		assertEquals(0, chosen[0]);
		// Each wrapped line must hold an even count of '$' signs, so no line leaves a colour run
		// open.
		for (String line : CatMID.screen.wrapMarkup("$3Claws Claws$ Fish Fish Fish|Milk", '|', 40)) {
			assertEquals(line, 0, (line.length() - line.replace("$", "").length()) % 2);
		}
	}

	@Test
	public void exitAsksAndNoKeepsTheTitle() throws Exception {
		chooseTitleItem(5);
		waitFor(() -> shownText().equals("Leave the game?"));
		// SOFT_RIGHT answers no: the MIDlet stays and the title cursor returns to item 0.
		answer(SOFT_RIGHT);
		waitFor(() -> CatMID.screen.menuIndex == 0);
		assertNotNull(CatMID.instance);
		assertEquals(100, screenState());
	}

	@Test
	public void hpAtZeroEndsAtTheTitle() throws Exception {
		newGame();
		clearEnemies();
		paused(() -> {
			// More damage than any hp plus the dying mode (3) lead to stage index 100, whose panel
			// ends at the title.
			hero().takeDamage(1000);
			hero().setFacing(hero().state[9], 3);
		});
		waitFor(() -> GameWorld.stageIndex == 100);
		answer(FIRE);
		waitFor(() -> screenState() == 100);
	}
}
