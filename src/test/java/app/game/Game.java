package app.game;

import java.awt.Graphics2D;
import java.lang.reflect.Field;

import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Starts the real MIDlet once in MicroEmulator's headless host and drives it by keys as a player
 * does.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int KEY_PAUSE = '0';

	interface Condition {
		boolean holds() throws Exception;
	}

	static synchronized void start() throws Exception {
		if (CatMID.screen == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "app.game.CatMID" });
			waitFor(() -> screenState() == 6);
			tap(SOFT_RIGHT);
			waitFor(() -> screenState() == 100 && CatMID.screen.session != null);
		}
	}

	static int screenState() throws Exception {
		return ((Byte) field("screenState").get(CatMID.screen)).intValue();
	}

	static Object canvasField(String name) throws Exception {
		return field(name).get(CatMID.screen);
	}

	private static Field field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	/**
	 * A press and release between two polls: the game reads the key once.
	 */
	static void tap(int key) throws Exception {
		CatMID.screen.keyPressed(key);
		CatMID.screen.keyReleased(key);
		Thread.sleep(200);
	}

	/**
	 * Waits for the message or question panel to slide in, then answers it with key.
	 */
	static void answer(int key) throws Exception {
		waitFor(() -> canvasField("panelLines") != null && (Short) canvasField("panelY")
				+ (Short) canvasField("panelHeight") + 4 == GameCanvas.screenHeight);
		Thread.sleep(100);
		Object panel = canvasField("panelLines");
		tap(key);
		waitFor(() -> canvasField("panelLines") != panel);
	}

	static void taps(int key, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			tap(key);
		}
	}

	static void waitFor(Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(20);
		}
	}

	static GameWorld world() {
		return CatMID.screen.session;
	}

	static Party hero() {
		return CatMID.screen.session.hero;
	}

	/**
	 * Back to the title from a running game, then a new game from the title menu; no save is
	 * left behind.
	 */
	static void newGame() throws Exception {
		start();
		GameWorld.clearSave();
		chooseTitleItem(0);
		waitFor(() -> screenState() == 101 && GameWorld.stageIndex == 0 && world().hero != null
				&& !CatMID.screen.uiSprites.isEmpty());
		Thread.sleep(200);
	}

	/**
	 * Back to the title from a running game, then title item 0-5 (new game, continue, sound, about,
	 * help, exit) is chosen.
	 */
	static void chooseTitleItem(int item) throws Exception {
		start();
		if (screenState() == 101) {
			world().applyMenuChoice(4);
			waitFor(() -> screenState() == 100);
		}
		Thread.sleep(200);
		taps(RIGHT, (item + 6 - CatMID.screen.menuIndex) % 6);
		tap(FIRE);
	}

	/**
	 * The text that the screen shows now, a line for each row drawn, painted into an image of
	 * its own.
	 */
	static String shownText() {
		J2SEMutableImage image = new J2SEMutableImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		StringBuffer text = new StringBuffer();
		int[] rowY = { -1 };
		Graphics2D graphics = (Graphics2D) image.getImage().getGraphics();
		graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		CatMID.screen.paint(new J2SEDisplayGraphics(graphics, image) {
			public void drawChar(char character, int x, int y, int anchor) {
				drawString(String.valueOf(character), x, y, anchor);
			}

			public void drawString(String string, int x, int y, int anchor) {
				text.append(y == rowY[0] ? "" : "\n").append(string);
				rowY[0] = y;
			}
		});
		return text.toString().trim();
	}

	/**
	 * Runs change while the game is paused, so the game thread does not tick meanwhile.
	 */
	static void paused(Runnable change) throws Exception {
		tap(KEY_PAUSE);
		change.run();
		tap(KEY_PAUSE);
	}

	/**
	 * Opens the in-game menu on tab 1-6 (status, bag, equipped, skills, map, system).
	 */
	static void openTab(int tab) throws Exception {
		tap(SOFT_LEFT);
		taps(DOWN, tab - 1);
		tap(FIRE);
	}

	static void closeMenu() throws Exception {
		taps(SOFT_RIGHT, 2);
		waitFor(() -> CatMID.screen.menuIndex == 0 && canvasField("activeMenu") == null);
	}

	/**
	 * One step, then the wait until the player stands again.
	 */
	static void walk(int key, int count) throws Exception {
		for (int i = 0; i < count; i++) {
			tap(key);
			waitFor(() -> !world().isBusy());
		}
	}

	/**
	 * A new game, then steps right and one key onto the shop (scene 6) or kitchen (scene 7) tile.
	 */
	static void enterScene(int stepsRight, int key, int scene) throws Exception {
		newGame();
		clearEnemies();
		walk(RIGHT, stepsRight);
		tap(key);
		waitFor(() -> world().sceneValue(0, 0, false) == scene);
	}

	static void leaveScene() throws Exception {
		tap(SOFT_RIGHT);
		waitFor(() -> world().sceneValue(0, 0, false) == 4);
	}

	/**
	 * Only the enemies that the test places stay on the map.
	 */
	static void clearEnemies() throws Exception {
		paused(() -> world().sceneObjects.removeAllElements());
	}

	/**
	 * The first enemy of the map, alone, standing still on tile facing dir in mode.
	 */
	static Enemy placeEnemy(int tile, int dir, int mode) throws Exception {
		Enemy[] enemy = new Enemy[1];
		paused(() -> {
			GameWorld world = world();
			enemy[0] = (Enemy) world.sceneObjects.elementAt(0);
			world.sceneObjects.removeAllElements();
			world.sceneObjects.addElement(enemy[0]);
			enemy[0].active = false;
			enemy[0].moveTo(tile % world.viewParams[10] * world.step[0] + world.step[0] / 2,
					tile / world.viewParams[10] * world.step[1] + world.step[1] / 2, false);
			enemy[0].setFacing(dir, mode);
		});
		return enemy[0];
	}

	/**
	 * The tile index under the player.
	 */
	static int heroTile() {
		GameWorld world = world();
		return hero().pos[1] / world.step[1] * world.viewParams[10] + hero().pos[0] / world.step[0];
	}
}
