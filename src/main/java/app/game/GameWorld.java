/*
 * Runs one stage of play. loadStage has the canvas fill the map fields, places the enemies from
 * objectData and places the hero. Each tick, handleKey advances the world clock, turns the key
 * into a move, attack, skill or quick item, ticks the enemies and effects, moves the camera and
 * asks for a repaint; paintWorld then draws tiles, enemies, effects, the hero and the bars. save
 * and loadGame share one record in a record store and must read and write the same fields in the
 * same order.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The running game: the stage, its map, enemies and skill effects, and the player. GameCanvas
 * calls handleKey once a tick and draws through paintWorld.
 */
public final class GameWorld {
	private static final String SAVE_NAME = "save";
	/**
	 * Set by the constructor; the static confirm methods use it, so they need a world to exist
	 * first.
	 */
	static GameCanvas canvas;
	static byte menuTab;
	// the map and mapTable row; 100 is the game-over state
	static int stageIndex;
	/**
	 * Rows are indexed by the event layer value: kind 1 in [0] is a gate to stage [1] at tile [2],
	 * and any other kind is copied into sceneVars[0].
	 */
	static int[][] eventValues;
	short[] imageIds;
	byte[] mapHeader;
	int[] mapParams;
	short[] objectData;
	byte[][] layerData = new byte[2][];
	String[][] eventStrings;
	int[][] tileRows;
	short[] viewParams = new short[14];
	Vector sceneObjects = new Vector();
	Vector sceneSprites = new Vector();
	Vector sceneEvents = new Vector();
	Vector sceneEffects = new Vector();
	Party party;
	Party hero;
	// [0] world ticks, [3] menu ticks, [4] scroll ticks
	int[] timers = new int[5];
	int dirtyFlags;
	int clear;
	// [6] and [7] place the map on the screen
	int[] offsets = new int[8];
	/**
	 * Tile width and height in pixels, taken from header bytes 6 and 8; PackTool writes 16 to
	 * both.
	 */
	int[] step = new int[2];
	short[] clipRect;
	int shopPage;
	int shopMode;
	// [0] 4 walking, 6 shop open, 7 recipe menu open
	private int[] sceneVars = new int[1];
	private boolean quit;
	private Random rand = new Random();

	GameWorld(GameCanvas canvas, int mapCount) {
		GameWorld.canvas = canvas;
		clipRect = new short[] { 0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight };
	}

	final int random(int n) {
		return rand.nextInt(n);
	}

	/**
	 * Inclusive at both ends: (2, 5) gives 2, 3, 4 or 5. With b below a, nextInt gets a
	 * non-positive bound and throws.
	 */
	final int randomRange(int a, int b) {
		return a + random(b - a + 1);
	}

	static boolean hasSave() {
		try {
			// Any failure, including a store that does not exist, counts as no save.
			RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
			boolean has = store.getNumRecords() > 0;
			store.closeRecordStore();
			return has;
		} catch (Exception e) {
			return false;
		}
	}

	static void clearSave() {
		try {
			RecordStore.deleteRecordStore(SAVE_NAME);
		} catch (Exception e) {
		}
	}

	static boolean confirmNewGame() {
		return canvas.confirm(canvas.getText(2, -1));
	}

	static boolean confirmExit() {
		return canvas.confirm(canvas.getText(6, -1));
	}

	/**
	 * The player as data sets 4 (stats and animation), 7 (starting bag) and 1 (skills) give it.
	 */
	private void createParty() {
		party = hero = new Party(this);
		for (int i = 0; i < party.stats.length; i++) {
			// partyTable row 0 fills the stats in column order, and columns 16 and 17 hold the
			// animation id and the speed code.
			party.stats[i] = GameCanvas.cellValue(canvas.partyTable, 0, i, 0, null, false);
		}
		party.frames = animation(GameCanvas.cellValue(canvas.partyTable, 0, 16, 0, null, false));
		party.speedCode = GameCanvas.cellValue(canvas.partyTable, 0, 17, 0, null, false);
		party.state[12] = 2;
		for (int row = 0; row < (canvas.bagTable.size() - 2) / 2; row++) {
			party.bag[row] = GameCanvas.createObject(GameCanvas.cellValue(canvas.bagTable, row, 2, 0, null, false));
			Party.itemCounts[row] = GameCanvas.cellValue(canvas.bagTable, row, 1, 0, null, false);
		}
		// Skill rows 0 to 3 fill columns 2 to 5 into unlocks[k][0..3], which cast reads as [1] mp
		// cost, [2] animation id and [3] unlocked flag.
		for (int k = 0; k < 4; k++) {
			GameCanvas.cellValue(canvas.skillTable, k, 0, 0, Party.helpTexts[k], false);
			String[] text = { "" };
			GameCanvas.cellValue(canvas.skillTable, k, 1, 0, text, false);
			Party.helpTexts[k][1] = text[0];
			for (int i = 0; i < 4; i++) {
				party.unlocks[k][i] = GameCanvas.cellValue(canvas.skillTable, k, 2 + i, 0, null, false);
			}
			party.unlocks[k][6] = GameCanvas.cellValue(canvas.skillTable, k, 6, 0, null, false);
		}
	}

	private short[][] animation(int id) {
		// A linear search by id; an unknown id leaves the actor with null frames, and Actor.update
		// then does nothing.
		for (int i = 0; i < canvas.scriptIds.length; i++) {
			if (canvas.scriptIds[i] == id) {
				return canvas.scripts[i];
			}
		}
		return null;
	}

	final void startNewGame() {
		createParty();
		loadStage(0, -1);
	}

	/**
	 * Loads a map, places its enemies and the player (tile -1: the map's start tile and
	 * direction), and restarts stopwatch 4, the grace time in which enemies do no harm.
	 */
	private void loadStage(int stage, int tile) {
		stageIndex = stage;
		canvas.loadScene(stage, this, true);
		// Must be set before any tileX, tileY or tileAt call, all of which divide or multiply by
		// step.
		step[0] = mapHeader[6];
		step[1] = mapHeader[8];
		// objectData holds (kind, tile) pairs. itemTable columns 1 to 5 become hp (also stored as
		// stats[7]), attack, defence (subtracted in takeDamage), and the exp and money that
		// Actor.attack gives the player.
		for (int k = 0; objectData != null && k < objectData.length; k += 2) {
			Enemy enemy = new Enemy(this, tileX(objectData[k + 1]), tileY(objectData[k + 1]));
			int kind = objectData[k];
			enemy.stats[0] = enemy.stats[7] = GameCanvas.cellValue(canvas.itemTable, kind, 1, 0, null, false);
			enemy.stats[4] = GameCanvas.cellValue(canvas.itemTable, kind, 2, 0, null, false);
			enemy.stats[5] = GameCanvas.cellValue(canvas.itemTable, kind, 3, 0, null, false);
			enemy.stats[6] = GameCanvas.cellValue(canvas.itemTable, kind, 4, 0, null, false);
			enemy.stats[14] = GameCanvas.cellValue(canvas.itemTable, kind, 5, 0, null, false);
			enemy.frames = animation(GameCanvas.cellValue(canvas.itemTable, kind, 6, 0, null, false));
			enemy.speedCode = GameCanvas.cellValue(canvas.itemTable, kind, 7, 0, null, false);
			enemy.active = true;
			enemy.engaged = true;
			enemy.state[12] = 2;
			enemy.setFacing(0, 0);
			sceneObjects.addElement(enemy);
		}
		if (tile < 0) {
			tile = mapParams[0];
			hero.state[9] = (byte) mapParams[1];
		}
		// Unchecked, so the start tile is used even if the map marks it blocked.
		hero.moveTo(tileX(tile), tileY(tile), false);
		hero.setFacing(hero.state[9], 0);
		sceneVars[0] = 4;
		SaveSlot.start(4);
		follow();
	}

	private int tileX(int tile) {
		// The centre of the tile's cell: with 20 tiles per row and step 16, tile 45 gives x = 5 *
		// 16 + 8 = 88.
		return tile % viewParams[10] * step[0] + step[0] / 2;
	}

	private int tileY(int tile) {
		return tile / viewParams[10] * step[1] + step[1] / 2;
	}

	/**
	 * The tile under a map point, or -1 off the map.
	 */
	private int tileAt(int x, int y) {
		// Off-map points, including negative ones, return -1, which isBlocked treats as blocked so
		// the hero cannot walk off the map.
		if (x < 0 || y < 0 || x / step[0] >= viewParams[10] || y / step[1] >= viewParams[11]) {
			return -1;
		}
		return y / step[1] * viewParams[10] + x / step[0];
	}

	final boolean isBlocked(int x, int y) {
		int tile = tileAt(x, y);
		return tile < 0 || layerData[0][tile] != 0;
	}

	// the camera keeps the player centred without showing past the map's edges
	private void follow() {
		offsets[6] = follow(GameCanvas.screenWidth, viewParams[8], hero.pos[0]);
		offsets[7] = follow(GameCanvas.screenHeight, viewParams[9], hero.pos[1]);
	}

	private static int follow(int screen, int extent, int at) {
		// A map narrower than the screen is centred. Otherwise the offset is clamped: with screen
		// 176 and extent 320, at 300 gives max(-144, -212) = -144, so the map's right edge meets
		// the screen's right edge.
		if (extent <= screen) {
			return (screen - extent) / 2;
		}
		return Math.max(screen - extent, Math.min(0, screen / 2 - at));
	}

	private void save() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(bytes);
		dos.writeInt(stageIndex);
		// The tile under the hero, which loadGame passes to loadStage and tileX and tileY turn
		// back into that tile's centre.
		dos.writeInt(tileAt(hero.pos[0], hero.pos[1]));
		dos.writeByte(hero.state[9]);
		canvas.writeArray(dos, hero.stats, 1);
		canvas.writeArray(dos, hero.bag, 4);
		canvas.writeArray(dos, Party.equipped, 4);
		canvas.writeArray(dos, Party.itemCounts, 1);
		for (int k = 0; k < 4; k++) {
			canvas.writeArray(dos, hero.unlocks[k], 1);
		}
		canvas.writeArray(dos, hero.quickItems, 1);
		byte[] data = bytes.toByteArray();
		RecordStore store = RecordStore.openRecordStore(SAVE_NAME, true);
		// The first save adds record 1; later saves overwrite it.
		if (store.getNumRecords() == 0) {
			store.addRecord(data, 0, data.length);
		} else {
			store.setRecord(1, data, 0, data.length);
		}
		store.closeRecordStore();
	}

	/**
	 * Restores the saved game; without one, inGame shows the no-save text.
	 */
	final boolean loadGame(boolean inGame) {
		try {
			RecordStore store = RecordStore.openRecordStore(SAVE_NAME, false);
			DataInputStream dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			store.closeRecordStore();
			// Rebuilds the party from the tables first, so texts, frames and speed come from the
			// tables, and only the fields read next come from the save.
			createParty();
			int stage = dis.readInt();
			int tile = dis.readInt();
			hero.state[9] = dis.readByte();
			hero.stats = (int[]) canvas.readArray(dis, 0, 1);
			hero.bag = (StringTable[]) canvas.readArray(dis, 0, 4);
			Party.equipped = (StringTable[]) canvas.readArray(dis, 0, 4);
			Party.itemCounts = (int[]) canvas.readArray(dis, 0, 1);
			for (int k = 0; k < 4; k++) {
				hero.unlocks[k] = (int[]) canvas.readArray(dis, 0, 1);
			}
			hero.quickItems = (int[]) canvas.readArray(dis, 0, 1);
			loadStage(stage, tile);
			return true;
		} catch (Exception e) {
			if (inGame) {
				canvas.showMessage(canvas.getText(10, -1), null);
			}
			return false;
		}
	}

	/**
	 * One tick of play. Returns true to go back to the title: after game over or the system
	 * menu's quit.
	 */
	final boolean handleKey(int key) {
		// Advances even on quitting ticks; Actor.update paces animations with timers[0] modulo
		// their speed.
		timers[0]++;
		// quit was set on an earlier tick, so the game-over message or the menu choice shows
		// before the title returns.
		if (quit) {
			quit = false;
			canvas.loadImageSet(1, canvas.menuPanels, true);
			return true;
		}
		// A finished hero animation row means the dying row has ended; stage 100 makes paintWorld
		// draw nothing.
		if (hero.state[7] < 0) {
			stageIndex = 100;
			canvas.showMessage(canvas.getText(8, -1), null);
			quit = true;
			return false;
		}
		hero.update(1, 1);
		int dir = -1;
		switch (key) {
		case -2:
		case Canvas.KEY_NUM8:
			dir = 0;
			break;
		case -4:
		case Canvas.KEY_NUM6:
			dir = 1;
			break;
		case -1:
		case Canvas.KEY_NUM2:
			dir = 2;
			break;
		case -3:
		case Canvas.KEY_NUM4:
			dir = 3;
			break;
		default:
			break;
		}
		// MIDP number, star and pound key codes equal their characters' codes, so keys 1, 3, 7 and
		// 9 give skills 0 to 3 and any other key gives -1.
		int skill = "1379".indexOf(key);
		int quick = "*#".indexOf(key);
		// Input is ignored while the hero's mode is not 0.
		if (!isBusy()) {
			if (dir >= 0) {
				hero.setFacing(dir, 1);
				// arrive only runs when the step succeeded, so events fire on entering a tile.
				if (hero.moveTo(hero.pos[0] + Actor.directions[dir][0] * step[0],
						hero.pos[1] + Actor.directions[dir][1] * step[1], true)) {
					arrive();
				}
			} else if (key == -5 || key == Canvas.KEY_NUM5) {
				hero.setFacing(hero.state[9], 4);
				hero.attack(true, hero.getStatValue(true, 0));
			} else if (skill >= 0) {
				cast(skill);
			} else if (quick >= 0 && hero.quickItems[quick] != 0 && hero.findItem(hero.quickItems[quick]) >= 0) {
				hero.takeItem(hero.findItem(hero.quickItems[quick]), true);
			}
		}
		// Phase 0 once the hero's hp is gone.
		update(sceneObjects, hero.stats[0] > 0 ? 1 : 0);
		update(sceneEffects, 1);
		follow();
		canvas.refreshScreen();
		return false;
	}

	// ticks each actor and drops those that have finished
	private void update(Vector actors, int phase) {
		for (int i = 0; i < actors.size(); i++) {
			Actor actor = (Actor) actors.elementAt(i);
			actor.update(phase, 1);
			if (actor.state[7] < 0) {
				// Steps back after a removal so the next actor is not skipped.
				actors.removeElementAt(i--);
			}
		}
	}

	/**
	 * An unlocked skill with mp enough for its cost sets its effect in front of the player.
	 */
	private void cast(int k) {
		int[] skill = hero.unlocks[k];
		if (skill[3] != 0 && hero.stats[2] >= skill[1]) {
			hero.addStat(-skill[1], 2, false);
			short[] d = Actor.directions[hero.state[9]];
			// Placed one tile ahead in the facing direction without a blocked check, and ticked
			// with the enemies' list left alone.
			Hero effect = new Hero(this, hero.pos[0] + d[0] * step[0], hero.pos[1] + d[1] * step[1], true);
			effect.frames = animation(skill[2]);
			effect.setLevel(k);
			effect.speedCode = hero.speedCode;
			effect.state[12] = 2;
			effect.setFacing(0, 0);
			sceneEffects.addElement(effect);
		}
	}

	// the event of the tile the player has stepped on: a shop, the recipe menu or a gate
	private void arrive() {
		// The layer stores event index + 1, so 0 means no event.
		int event = layerData[1][tileAt(hero.pos[0], hero.pos[1])];
		if (event > 0) {
			if (eventValues[event][0] == 1) {
				loadStage(eventValues[event][1], eventValues[event][2]);
			} else {
				sceneVars[0] = eventValues[event][0];
			}
		}
	}

	final boolean isBusy() {
		return hero.state[10] != 0;
	}

	final int sceneValue(int index, int value, boolean write) {
		if (write) {
			sceneVars[index] = value;
		}
		return sceneVars[index];
	}

	/**
	 * The system menu's choices: 0 saves, 1 loads, 4 quits to the title; -1 is a closed menu.
	 */
	final void applyMenuChoice(int choice) {
		// Save failures are silent and show no message; other choices do nothing.
		switch (choice) {
		case 0:
			try {
				save();
				canvas.showMessage(canvas.getText(7, -1), null);
			} catch (Exception e) {
			}
			break;
		case 1:
			loadGame(true);
			break;
		case 4:
			quit = true;
			break;
		default:
			break;
		}
	}

	/**
	 * The scene with hp and mp bars; nothing in the game-over state.
	 */
	final void paintWorld(Graphics g) {
		if (stageIndex != 100) {
			drawScene(g);
			g.setColor(0xFF0000);
			// Bar width is 40 * current / maximum: 30 hp of 120 gives 10 pixels.
			g.fillRect(2, 2, 40 * hero.stats[0] / hero.stats[1], 3);
			g.setColor(0x0000FF);
			g.fillRect(2, 6, 40 * hero.stats[2] / hero.stats[3], 3);
		}
	}

	final void drawScene(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
		// Each tile is drawn at its cell centre, then enemies and effects, with the hero last so
		// it is on top.
		for (int row = 0; row < tileRows.length; row++) {
			for (int col = 0; col < tileRows[row].length; col++) {
				canvas.drawImageCell(g, tileRows[row][col], offsets[6] + col * step[0] + step[0] / 2,
						offsets[7] + row * step[1] + step[1] / 2, clipRect, 0);
			}
		}
		for (int i = 0; i < sceneObjects.size(); i++) {
			((Actor) sceneObjects.elementAt(i)).draw(g, clipRect);
		}
		for (int i = 0; i < sceneEffects.size(); i++) {
			((Actor) sceneEffects.elementAt(i)).draw(g, clipRect);
		}
		hero.draw(g, clipRect);
	}
}
