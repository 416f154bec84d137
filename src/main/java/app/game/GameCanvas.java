/*
 * Loads the game's packed resources, keeps a reference count per image, draws sprite cells and
 * frame groups, and runs the title, menu, dialog and shop screens as blocking loops on its own
 * thread. The constructor reads the header tables from the image pack, loads the first image sets
 * and starts run. run plays the logo and intro, loads the data tables, builds the GameWorld and
 * then dispatches on screenState every 50 ms. The loops poll the key state that keyPressed and
 * keyReleased write, change shared fields such as selectedIndex, panelLines or activeMenu, and
 * call refreshScreen, whose repaint and serviceRepaints make paint draw those fields before the
 * loop goes on.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
	/**
	 * Resource paths: the header pack read by the constructor, the length-prefixed image records
	 * read by updateImageRefs, the image-set file read by loadImageSet and the data-set file read
	 * by loadDataSet.
	 */
	private String imagePackPath = "/res.png";
	private String imageSetPath = "/resimg.png";
	private String overlayPath = "/resUI.bin";
	private String scriptPath = "/resDataSets.bin";
	/**
	 * Loaded images by id. An entry stays null until its reference count is positive and
	 * updateImageRefs runs with bit 1, and drawImageCell skips cells whose image is null.
	 */
	private Image[] images;
	private boolean loadingVisible = true;
	/**
	 * Per-image reference counts, raised by loadImageSet and loadScene and lowered by
	 * releaseImages and resetScene. An image is dropped only when a later updateImageRefs call
	 * with bit 1 finds its count at zero or below.
	 */
	private byte[] referenceCounts;
	/**
	 * Offset tables from the pack header. Row 1 gives each data set's byte offset in the data-set
	 * file, row 3 each image's offset in the image file and row 4 each image set's offset in the
	 * image-set file. The length of row 5 is the number of maps.
	 */
	private int[][] resolutionTable;
	/**
	 * Two ints per sprite cell. The first packs the image id in the top byte and the source x and
	 * y in 12-bit fields biased by 2048. The second packs the transform in the top byte and the
	 * width and height in 12-bit fields.
	 */
	private int[] spriteIndex;
	private int[] valueTable;
	/**
	 * One vector per image set, filled on first use by drawTileGroup when a frame refers to a
	 * nested group.
	 */
	private Vector[] cellGroups;
	/**
	 * One entry per nested reference: the image set in the high byte and the frame within it in
	 * the low byte.
	 */
	private short[] cellTable;
	/**
	 * Frame sequences indexed by frame id. Each int is a packed cell, as decoded in drawTileGroup,
	 * unionCellBounds and getMarker.
	 */
	private int[][] frameSeqs;
	protected short[][][] scripts;
	protected int[] scriptIds;
	protected String[] values;
	protected int[] intValues;
	private Image logoImage;
	private String[] helpLines;
	private String[] hintLines = null;
	/**
	 * Static so other classes can read the size; initScreenSize overwrites both from the canvas at
	 * construction and on every paint.
	 */
	static short screenWidth = 128;
	static short screenHeight = 128;
	/**
	 * Pairs of device key code and game key code, applied by keyPressed before any other handling.
	 */
	private byte[] keyMap = null;
	private Thread loaderThread;
	/**
	 * Key repeat state shared by keyPressed, keyReleased and pollKey and cleared by resetKeys;
	 * pollKey describes the timing.
	 */
	private int heldKey = 0;
	private byte repeatDelay = 0;
	private byte repeatTimer = 0;
	private int releasePending = 0;
	private int frameCounter = 0;
	private int selectedIndex;
	int menuIndex;
	private String[] optionLines;
	/**
	 * Cursor, entry count, option set (0 equipment, 1 ShopTable item) and labels of the pop-up
	 * action menu. subSelected -1 means the pop-up is closed, which is what paint checks before
	 * drawing it.
	 */
	private int subSelected = -1;
	private int subCount = -1;
	private int subMode = 0;
	private String[] subItems;
	private int pageCount;
	/**
	 * Loading progress in percent. Above 0, paint covers the screen with the loading bar; -1 hides
	 * it and clears hintLines.
	 */
	private byte loadPercent;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 8);
	/**
	 * Row pitch for panel and list text: the font height plus 2 pixels.
	 */
	protected byte lineHeight = (byte) (font.getHeight() + 2);
	/**
	 * Current screen: 0 logo, 1 intro, 6 sound prompt, 100 title menu, 101 in game. Values 3 and 4
	 * are set while the about and help pages run. paint, run and playBgm all branch on it.
	 */
	private byte screenState;
	private byte prevScreenState;
	/**
	 * Image set 2, which holds the frame, soft-key and arrow cells; frame boxes, panels and soft
	 * keys all rely on it being loaded.
	 */
	private Vector dialogFrame = new Vector();
	public Vector menuPanels = new Vector();
	private Vector logoFrame = new Vector();
	protected Vector uiSprites = new Vector();
	protected Vector buttonSprites = new Vector();
	private Vector introFrames = new Vector();
	private boolean introPlaying = false;
	/**
	 * Eight image sets, 6 to 13, filled by loadMenus. Only the last call loads images into memory
	 * at once; the others just add references.
	 */
	protected Vector[] slotLists = new Vector[8];
	protected boolean loadAll = true;
	protected Vector extraSprites = new Vector();
	protected GameWorld session;
	private boolean stopFlag = false;
	private boolean hiddenFlag = false;
	private boolean idleFlag = false;
	private boolean allowCancel = true;
	private String[] activeMenu = null;
	Vector skillTable;
	Vector itemTable;
	Vector spellTable;
	Vector partyTable;
	Vector bagTable;
	private Vector mapTable;
	Vector questTable;
	/**
	 * Maps a record's name to the id that loadMenus writes into the tables.
	 */
	private Hashtable idMap;
	private boolean paused;
	private boolean helpOpen;
	private boolean aboutOpen;
	private boolean soundMenuOpen;
	/**
	 * Draw counters bumped by drawImageCell: index 0 counts plain draws and index 1 transformed
	 * ones.
	 */
	private static int[] tileCounts = new int[2];
	private static String[] nameTable;
	private int[] attrTable;
	private short stringFieldCount;
	private short intFieldCount;
	private short fieldCount;
	private short recordCount;
	/**
	 * Toggles coloured spans in text. An opening one is followed by a one-character colour code.
	 */
	private char markupChar;
	String markupString;
	private Vector wrapBuffer;
	/**
	 * Colours for markup codes. Digits map to entries 0 to 9 and letters start at entry 9, so 'a'
	 * selects the same colour as '9'.
	 */
	private int[] colorPalette;
	/**
	 * Navigation modes for wrapIndex: FLAG_HORIZ enables left and right, FLAG_VERT enables up and
	 * down, and FLAG_WRAP lets the index wrap at the ends.
	 */
	private static int FLAG_HORIZ = 1;
	private static int FLAG_VERT = 2;
	private static int FLAG_WRAP = 4;
	private static int FLAG_MENU_NAV = FLAG_HORIZ | FLAG_WRAP;
	private static int FLAG_LIST_NAV = FLAG_VERT | FLAG_WRAP;
	private static int FLAG_SUB_NAV = FLAG_HORIZ | FLAG_VERT | FLAG_WRAP;
	private int listCount;
	/**
	 * Maps each row of the recipe list to its ItemTable.instances index; the first listCount rows
	 * are in use.
	 */
	private int[] listIndices;
	/**
	 * Focus in the shop screen. Normally exactly one of shopIndex and bagIndex is not -1, which
	 * selects the shop grid or the bag grid.
	 */
	private int shopIndex;
	private int bagIndex;
	/**
	 * Shop grid size, computed by drawShopScreen during paint and used by runMode for navigation.
	 */
	private int gridCols;
	private int gridRows;
	/**
	 * Wrapped text and option labels of the sliding text panel; paint draws the panel only while
	 * panelLines is non-null.
	 */
	private static String[] panelLines = null;
	private static String[] optionLabels = null;
	private static short panelWidth;
	private static short panelHeight;
	private short panelY;
	/**
	 * Flags passed to runTextPanel. Bits 0 to 2 choose which keys close the panel and bit 3 forces
	 * a full redraw after it closes.
	 */
	private byte panelFlags;
	private byte optionCursor;
	private short[] panelIcon;
	/**
	 * Direction 0 to 3 of the stripe transition drawn in paint, or -1 when none runs; slideOffset
	 * is the stripe thickness.
	 */
	private byte slideDir;
	private byte slideOffset;
	/**
	 * Scroll position in a paged text panel. pageCount is the panel's line count, or the row count
	 * of the help and about lists.
	 */
	private int pageIndex;
	/**
	 * Cell indices in frame 2 of dialogFrame for the soft-key labels; -1 hides one. paint sets
	 * both for each screen before calling drawSoftKeys.
	 */
	private int leftSoftKey;
	private int rightSoftKey;
	private int ratioColumn;
	private int gapColumn;
	/**
	 * Each layoutTable row holds an upper share, a lower share and a gap. The upper height is its
	 * share out of layoutUnits of the height left after the gap, and gapColumn picks the gap
	 * column.
	 */
	private int layoutUnits;
	private short[][] layoutTable;
	private short[] panelRect;
	private short[] tabRect;
	private short padding;
	private short spacing;
	private short colX;
	private short textX;
	private short rowTop;
	private short textTop;
	private short rowStep;
	/**
	 * Number of rows in the menu tab column.
	 */
	private short visibleRows;
	private short[] contentRect;
	private short[] upperRect;
	private short[] lowerRect;
	private short[] softKeyRect;
	/**
	 * Bag grid geometry, computed by computeGrid and read by drawBag, runMenuLoop and runMode.
	 */
	private int gridX;
	private int gridY;
	private int cellW;
	private int cellH;
	private int innerX;
	private int innerY;
	private int iconX;
	private int iconY;
	private int statY;
	private int statX;
	private int statIconX;
	private int statIconY;
	private int statDigits;
	private int digitWidth;
	private int bagCols;
	private int bagRows;
	/**
	 * Sine values for whole degrees 0 to 359, loaded from /sin.bin in the static initializer and
	 * indexed by sin and cos.
	 */
	private static int[] sinTable = new int[360];
	private static Player bgmPlayer;
	private static Player hitSound1;
	private static Player hitSound2;
	/**
	 * Whether sound is enabled; startMusic also turns it on.
	 */
	private static boolean soundOn;

	static {
		// Reads 360 ints. A failed read prints the stack trace and leaves the remaining entries at
		// 0.
		int tableSize = sinTable.length;
		String fileName = "/sin.bin";
		DataInputStream dis = null;
		try {
			dis = new DataInputStream(fileName.getClass().getResourceAsStream(fileName));
			for (int i = 0; i < tableSize; i++) {
				sinTable[i] = dis.readInt();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (dis != null) {
					dis.close();
				}
				System.gc();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		soundOn = false;
	}

	public GameCanvas() {
		skillTable = new Vector();
		itemTable = new Vector();
		spellTable = new Vector();
		partyTable = new Vector();
		bagTable = new Vector();
		mapTable = new Vector();
		questTable = new Vector();
		idMap = new Hashtable();
		paused = false;
		helpOpen = false;
		aboutOpen = false;
		soundMenuOpen = false;
		markupChar = '$';
		markupString = "$";
		wrapBuffer = null;
		// Entries are indexed by drawMarkedText's colour codes and by the bag highlight colour
		// that bag items read from column 12.
		colorPalette = new int[] { -1, 3537664, 7191807, 15584768, 14834400, 16711680, 15859696, 16773264, 16125696,
				15793920, 1045248, 15732480, 16711680, 1044480, 986880, 1048560, 15793935, 16715760, 1048560, 1044720,
				3840, 15728640, 16711920, 65535 };
		listCount = 0;
		listIndices = new int[20];
		shopIndex = -1;
		bagIndex = -1;
		gridCols = 0;
		gridRows = 0;
		panelIcon = null;
		slideDir = -1;
		// Initial soft-key cells; paint replaces them for each screen.
		leftSoftKey = 6;
		rightSoftKey = 5;
		ratioColumn = 0;
		gapColumn = 2;
		layoutUnits = 12;
		// Each row gives the upper share out of 12, the lower share and the gap in pixels. The
		// last row gives the whole height to the upper part, with no gap.
		layoutTable = new short[][] { { 6, 6, 5 }, { 8, 4, 5 }, { 9, 3, 5 }, { 5, 7, 5 }, { 4, 8, 5 }, { 12, 0, 0 } };
		panelRect = new short[4];
		tabRect = new short[4];
		padding = 3;
		spacing = 2;
		colX = 0;
		textX = 0;
		rowTop = 0;
		textTop = 0;
		rowStep = 0;
		visibleRows = 6;
		contentRect = new short[4];
		upperRect = new short[4];
		lowerRect = new short[4];
		softKeyRect = new short[4];
		gridX = 0;
		gridY = 0;
		cellW = 0;
		cellH = 0;
		innerX = 0;
		innerY = 0;
		iconX = 0;
		iconY = 0;
		statY = 0;
		statX = 0;
		statIconX = 0;
		statIconY = 0;
		statDigits = 0;
		digitWidth = 0;
		bagCols = 0;
		bagRows = 0;
		// The pack header is read in a fixed order, and each read depends on the previous one
		// consuming exactly its bytes.
		try {
			InputStream fs0 = this.getClass().getResourceAsStream(imagePackPath);
			DataInputStream dis = new DataInputStream(fs0);
			// The top byte is the number of offset tables. Bit 23 says an extended block with the
			// screen size and key map follows the scripts.
			int flags = dis.readInt();
			boolean ext = ((flags >> 23 & 1) != 0);
			resolutionTable = new int[flags >> 24][];
			for (int i = 0; i < resolutionTable.length; i++) {
				resolutionTable[i] = (int[]) readArray(dis, 0, 1);
			}
			// The image, reference-count and image-set arrays are sized from the offset tables, so
			// every id in those tables has a slot.
			images = new Image[resolutionTable[3].length];
			referenceCounts = new byte[images.length];
			cellGroups = new Vector[resolutionTable[4].length];
			for (int i = 0; i < cellGroups.length; i++) {
				cellGroups[i] = new Vector();
			}
			for (int i = 0; i < referenceCounts.length; i++) {
				referenceCounts[i] = 0;
			}
			dis.readUTF();
			values = (String[]) readArray(dis, 0, 0);
			intValues = (int[]) readArray(dis, 0, 1);
			valueTable = (int[]) readArray(dis, 0, 1);
			cellTable = (short[]) readArray(dis, 0, 2);
			int spriteCount;
			// A stored count of 0 or less gets 256 added, so 0 means 256 sprites.
			if ((spriteCount = dis.readShort()) <= 0) {
				spriteCount += 256;
			}
			// Two ints per sprite. This array is used only for its length and is replaced by the
			// one readArray returns.
			spriteIndex = new int[spriteCount << 1];
			spriteIndex = (int[]) readArray(dis, spriteIndex.length, 1);

			// read cells
			short cellCount = dis.readShort();
			frameSeqs = new int[cellCount][];
			for (int i = 0; i < cellCount; i++) {
				frameSeqs[i] = (int[]) readArray(dis, 0, 1);
			}

			// Each script record is an int id, a byte count and that many short arrays.
			byte scriptCount = dis.readByte();
			scriptIds = new int[scriptCount];
			scripts = new short[scriptCount][][];
			for (int i = 0; i < scriptCount; i++) {
				scriptIds[i] = dis.readInt();
				short count2 = (short) dis.readByte();
				scripts[i] = new short[count2][];
				for (int m = 0; m < count2; m++) {
					scripts[i][m] = (short[]) readArray(dis, 0, 2);
				}
			}

			// The stored screen size is overwritten later by initScreenSize; the key map holds
			// size2 pairs of bytes.
			if (ext) {
				dis.readByte();
				screenWidth = dis.readShort();
				screenHeight = dis.readShort();
				byte size2;
				if ((size2 = dis.readByte()) > 0) {
					keyMap = (byte[]) readArray(dis, size2 << 1, 3);
				}
			}
			dis.close();

			// Full-screen mode is set before initScreenSize so that getWidth and getHeight report
			// the full area.
			this.setFullScreenMode(true);
			initScreenSize();
			// Set 0 supplies the title menu art and set 3 the loading bar, so both must be in
			// memory before the loader thread starts painting progress.
			loadImageSet(0, menuPanels, true);
			loadImageSet(3, logoFrame, true);
			CatMID.instance.loadAll();
			// The help text is wrapped once here; showTextPage and paint reuse helpLines.
			helpLines = wrapMarkup(values[3], '|', screenWidth - 28);
			// All remaining loading happens in run, on this new thread.
			loaderThread = new Thread(this);
			loaderThread.start();
		} catch (Exception e) {
		}
	}

	private void initScreenSize() {
		// Called from the constructor and on every paint, so the static size and softKeyRect
		// follow the canvas. With lineHeight 12, softKeyRect[3] is 29 and softKeyRect[1] is
		// screenWidth minus 29.
		screenWidth = (short) this.getWidth();
		screenHeight = (short) this.getHeight();
		softKeyRect[3] = (short) (5 + 2 * lineHeight);
		softKeyRect[0] = 0;
		softKeyRect[1] = (short) (screenWidth - softKeyRect[3]);
		softKeyRect[2] = screenWidth;
	}

	private void loadMenus() {
		// Each setLoadPercent call repaints at once.
		setLoadPercent(15);
		// Data set ids map to tables: 4 partyTable, 3 itemTable, 0 shop entries, 1 skillTable, 2
		// spellTable, 7 bagTable, 6 equipment entries, 5 ItemTable entries and 8 mapTable. The
		// quest set 9 is loaded further down.
		loadDataSet(4, partyTable);
		loadDataSet(3, itemTable);
		loadDataSet(0, ShopTable.getEntries());
		setLoadPercent(25);
		loadDataSet(1, skillTable);
		loadDataSet(2, spellTable);
		setLoadPercent(30);
		loadDataSet(7, bagTable);
		loadDataSet(6, Equipment.getEntries());
		setLoadPercent(40);
		loadDataSet(5, ItemTable.getEntries());
		loadDataSet(8, mapTable);
		setLoadPercent(45);
		// With loadAll set, sets 6 to 12 only add references; the call for set 13 then loads every
		// image referenced so far.
		if (loadAll) {
			for (int i = 0; i < slotLists.length; i++) {
				slotLists[i] = new Vector();
				if (i == slotLists.length - 1) {
					loadImageSet(i + 6, slotLists[i], true);
				} else {
					loadImageSet(i + 6, slotLists[i], false);
				}
			}
		}

		// assign ids to the named rows of each table
		int count = (ShopTable.getEntries().size() - 2) / 2;
		// (size - 2) / 2 counts the records, so a vector of 8 elements holds 3. Shop rows get ids
		// 1, 2, 3 and so on. Each id goes into the row's last column and into idMap under the name
		// in column 0, so that createObject can decode it: id >> 12 picks the table and (id &
		// 0xFFF) - 1 is the row.
		for (int row = 0; row < count; row++) {
			for (int col = 0; col < 1; col++) {
				if (isStringField(ShopTable.getEntries(), col)) {
					String[] name = { "" };
					cellValue(ShopTable.getEntries(), row, col, 0, name, false);
					int id = row + 1;
					cellValue(ShopTable.getEntries(), row, ((int[]) ShopTable.getEntries().elementAt(1)).length - 1, id, null, true);
					idMap.put(name[0], new Integer(id));
				}
			}
		}

		setLoadPercent(58);
		// Equipment ids carry 1 in bits 12 and up, so row 2 gets 4099.
		count = (Equipment.getEntries().size() - 2) / 2;
		for (int row = 0; row < count; row++) {
			for (int col = 0; col < 1; col++) {
				if (isStringField(Equipment.getEntries(), col)) {
					String[] name = { "" };
					cellValue(Equipment.getEntries(), row, col, 0, name, false);
					int id = 4096 + (row + 1);
					cellValue(Equipment.getEntries(), row, ((int[]) Equipment.getEntries().elementAt(1)).length - 1, id, null, true);
					idMap.put(name[0], new Integer(id));
				}
			}
		}

		setLoadPercent(65);
		// Each bag row stores the id of the name in column 0 into column 2. The name must already
		// be in idMap, because a missing one makes get return null and intValue throw.
		count = (bagTable.size() - 2) / 2;
		for (int row = 0; row < count; row++) {
			String[] name = { "" };
			cellValue(bagTable, row, 0, 0, name, false);
			int id = ((Integer) idMap.get(name[0])).intValue();
			cellValue(bagTable, row, 2, id, null, true);
		}

		setLoadPercent(73);
		// Each ItemTable row names three records in columns 1 to 3, and their ids are written into
		// columns 4 to 6.
		count = (ItemTable.getEntries().size() - 2) / 2;
		for (int row = 0; row < count; row++) {
			for (int col = 1; col <= 3; col++) {
				String[] name = { "" };
				cellValue(ItemTable.getEntries(), row, col, 0, name, false);
				int id = ((Integer) idMap.get(name[0])).intValue();
				cellValue(ItemTable.getEntries(), row, col + 3, id, null, true);
			}
		}

		// Each quest row resolves the name in column 0 into column 1.
		loadDataSet(9, questTable);
		count = (questTable.size() - 2) / 2;
		for (int row = 0; row < count; row++) {
			for (int col = 0; col <= 0; col++) {
				String[] name = { "" };
				cellValue(questTable, row, col, 0, name, false);
				int id = ((Integer) idMap.get(name[0])).intValue();
				cellValue(questTable, row, 1, id, null, true);
			}
		}
		// Called only after every id above has been written into the tables.
		Equipment.initAll();
		ItemTable.initAll();
	}

	final void resetScene(GameWorld gw) {
		// Clears the scene lists and lowers the reference counts of the current map's images
		// without freeing them. loadScene's later updateImageRefs call with opts 3 frees images
		// that are no longer counted and loads the new ones, so images shared by both maps stay in
		// memory.
		gw.sceneObjects.removeAllElements();
		gw.sceneSprites.removeAllElements();
		gw.sceneEvents.removeAllElements();
		gw.sceneEffects.removeAllElements();
		updateImageRefs(gw.imageIds, 0, false);
		gw.imageIds = null;
		gw.mapHeader = null;
		gw.mapParams = null;
		gw.objectData = null;
		gw.eventStrings = null;
		GameWorld.eventValues = null;
		gw.tileRows = null;
	}

	final boolean loadScene(int nMap, GameWorld session, boolean initObjects) {
		resetScene(session);
		// Only indices inside offset table 5 are valid maps. Any other index returns false after
		// the scene has already been reset.
		if (resolutionTable[5] != null && nMap >= 0 && nMap < resolutionTable[5].length) {
			// Map n is read from /resmap<n>.bin; for example, map 3 reads /resmap3.bin.
			String mapFile = new StringBuffer().append("/resmap").append(nMap).append(".bin").toString();
			InputStream stream = this.getClass().getResourceAsStream(mapFile);
			DataInputStream dis = new DataInputStream(stream);
			try {
				try {
					dis.readUTF();
					// Image ids are read first so that their references can be added after the
					// file is closed.
					session.imageIds = (short[]) readArray(dis, 0, 2);
					String[] strArr = (String[]) readArray(dis, 0, 0);
					int[] intArr = (int[]) readArray(dis, 0, 1);
					// Header bytes 6 to 9 are the per-tile x and y steps used below to compute the
					// map's pixel size.
					session.mapHeader = new byte[12];
					dis.read(session.mapHeader);
					session.mapParams = (int[]) readArray(dis, 5, 1);
					short maxObjects;
					if ((maxObjects = dis.readShort()) > 0) {
						// Two shorts per object.
						session.objectData = (short[]) readArray(dis, maxObjects << 1, 2);
					}
					for (int layer = 0; layer < 2; layer++) {
						short layerSize = dis.readShort();
						session.layerData[layer] = new byte[layerSize];
						dis.read(session.layerData[layer]);
					}
					short totalEvents = dis.readShort();
					// Event index 0 holds the map-level strings and ints read above; events 1 to n
					// follow in the file.
					session.eventStrings = new String[totalEvents + 1][];
					GameWorld.eventValues = new int[totalEvents + 1][];
					session.eventStrings[0] = strArr;
					GameWorld.eventValues[0] = intArr;
					for (int event = 0; event < totalEvents; event++) {
						session.eventStrings[event + 1] = (String[]) readArray(dis, 0, 0);
						GameWorld.eventValues[event + 1] = (int[]) readArray(dis, 0, 1);
					}
					byte mapW = dis.readByte();
					byte mapH = dis.readByte();
					session.tileRows = new int[mapH][];
					for (int row = 0; row < mapH; row++) {
						session.tileRows[row] = (int[]) readArray(dis, mapW, 1);
					}
					// Pixel extent of the map: with mapW 10, mapH 8, header[6] 16 and header[9] 0,
					// the width is 160.
					session.viewParams[8] = (short) (mapW * session.mapHeader[6] + mapH * session.mapHeader[9]);
					session.viewParams[9] = (short) (mapH * session.mapHeader[8] + mapW * session.mapHeader[7]);
					session.viewParams[10] = (short) mapW;
					session.viewParams[11] = (short) mapH;
					// Indices 12 and 13 start at the screen centre.
					session.viewParams[12] = (short) (screenWidth >> 1);
					session.viewParams[13] = (short) (screenHeight >> 1);
				} catch (Exception e) {
				}
				// A failure inside the read keeps whatever fields were already filled. The method
				// still adds the references, loads the images and returns true.
				dis.close();
				updateImageRefs(session.imageIds, 3, true);
			} catch (Exception e) {
			}
			return true;
		}
		return false;
	}

	static StringTable createObject(int objId) {
		StringTable o = null;
		// The high bits of an id pick the table and the low 12 bits hold the row plus 1. For
		// example, 4099 gives Equipment.instances[2], and 1 loads shop row 0 into a new ShopTable.
		// Id 0 and unknown groups give null.
		if (objId != 0) {
			switch (objId >> 12) {
			case 0:
				(o = new ShopTable()).load((objId & 0xFFF) - 1);
				break;
			case 1:
				o = Equipment.instances[(objId & 0xFFF) - 1];
				break;
			case 2:
				o = ItemTable.instances[(objId & 0xFFF) - 1];
				break;
			default:
				break;
			}
		}
		return o;
	}

	protected final Object readArray(DataInputStream dis, int count, int dataType) {
		try {
			// A count of 0 or less makes the length be read from the stream as a short. A stored
			// length of 0 or less returns null, so empty arrays come back as null.
			if (count <= 0) {
				count = dis.readShort();
			}
			if (count <= 0) {
				return null;
			}
			switch (dataType) {
			case 0: { // string
				String[] arr = new String[count];
				for (int k = 0; k < count; k++) {
					arr[k] = dis.readUTF();
				}
				return arr;
			}
			case 1: { // int
				int[] arr = new int[count];
				for (int k = 0; k < count; k++) {
					arr[k] = dis.readInt();
				}
				return arr;
			}
			case 2: { // short
				short[] arr = new short[count];
				for (int k = 0; k < count; k++) {
					arr[k] = dis.readShort();
				}
				return arr;
			}
			case 3: { // byte
				byte[] arr = new byte[count];
				dis.read(arr);
				return arr;
			}
			case 4: { // stringTable
				// A zero id leaves the entry null. Otherwise the object from createObject receives
				// the short array and the string array that follow the id.
				StringTable[] arr = new StringTable[count];
				for (int k = 0; k < arr.length; k++) {
					int objId;
					if ((objId = dis.readInt()) != 0) {
						arr[k] = createObject(objId);
						arr[k].setShorts((short[]) readArray(dis, 0, 2));
						arr[k].setStrings((String[]) readArray(dis, 0, 0));
					}
				}
				return arr;
			}
			case 5: { // boolean
				boolean[] arr = new boolean[count];
				for (int k = 0; k < count; k++) {
					arr[k] = dis.readBoolean();
				}
				return arr;
			}
			default:
				return null;
			}
		} catch (Throwable t) {
			// Checked stream errors leave as unchecked throwables, so callers need no throws
			// clause and a truncated file surfaces as an exception at the call site.
			throw rethrowUnchecked(t);
		}
	}

	protected final void writeArray(DataOutputStream dos, Object data, int dataType) {
		try {
			// Null is written as length 0, which readArray reads back as null.
			if (data == null) {
				dos.writeShort(0);
				return;
			}
			// Type codes match readArray (0 String, 1 int, 2 short, 3 byte, 4 StringTable, 5
			// boolean), each written with a short length prefix.
			switch (dataType) {
			case 0: { // string
				String[] arr = (String[]) data;
				dos.writeShort(arr.length);
				for (int k = 0; k < arr.length; k++) {
					dos.writeUTF(arr[k]);
				}
				return;
			}
			case 1: { // int
				int[] arr = (int[]) data;
				dos.writeShort(arr.length);
				for (int k = 0; k < arr.length; k++) {
					dos.writeInt(arr[k]);
				}
				return;
			}
			case 2: { // short
				short[] arr = (short[]) data;
				dos.writeShort(arr.length);
				for (int k = 0; k < arr.length; k++) {
					dos.writeShort(arr[k]);
				}
				return;
			}
			case 3: { // byte
				byte[] arr = (byte[]) data;
				dos.writeShort(arr.length);
				dos.write(arr);
				return;
			}
			case 4: { // stringTable
				StringTable[] arr = (StringTable[]) data;
				dos.writeShort(arr.length);
				for (int k = 0; k < arr.length; k++) {
					// Null entries are written as a 0 int, which readArray leaves as null.
					if (arr[k] == null) {
						dos.writeInt(0);
					} else {
						dos.writeInt(arr[k].getCount());
						writeArray(dos, arr[k].getShorts(), 2);
						writeArray(dos, arr[k].getStrings(), 0);
					}
				}
				return;
			}
			case 5: { // boolean
				boolean[] arr = (boolean[]) data;
				dos.writeShort(arr.length);
				for (int k = 0; k < arr.length; k++) {
					dos.writeBoolean(arr[k]);
				}
				break;
			}
			default:
				break;
			}
		} catch (Throwable t) {
			throw rethrowUnchecked(t);
		}
	}

	static boolean isStringField(Vector table, int column) {
		// Column descriptors sit at element 1 of a table vector. A low byte of 0 marks a string
		// column, and a column past the end counts as not a string.
		int[] descriptors = (int[]) table.elementAt(1);
		if (column >= descriptors.length) {
			return false;
		}
		int descriptor = descriptors[column];
		if ((descriptor & 0xFF) == 0) {
			return true;
		}
		return false;
	}

	// each column descriptor packs type, slot index, bit shift and bit width
	static int cellValue(Vector table, int row, int column, int value, String[] text, boolean write) {
		// Table vectors hold field names at index 0 and column descriptors at index 1, then two
		// elements per record: its String[] at 2*row+2 and its int[] at 2*row+3. For example,
		// descriptor 0x08100301 is an int column in slot 3, shifted 16 and 8 bits wide, so reading
		// returns bits 16-23 of that record's int[3].
		int record;
		// Rows whose int[] would lie past the end of the vector read as 0 and ignore writes. With
		// three records the vector has 8 elements, so row 3 (record 8) is rejected.
		if ((record = (row << 1) + 2) + 1 >= table.size()) {
			return 0;
		}
		int[] descriptors = (int[]) table.elementAt(1);
		if (column >= descriptors.length) {
			return 0;
		}
		int descriptor = descriptors[column];
		int slot = descriptor >> 8 & 0xFF;
		int shift = descriptor >> 16 & 0xFF;
		int width = descriptor >>> 24;
		// String columns pass the value through text[0]. With a null text nothing is read or
		// written and the result is 0.
		if ((descriptor & 0xFF) == 0) {
			if (text != null) {
				if (write) {
					((String[]) table.elementAt(record))[slot] = text[0];
				} else {
					text[0] = ((String[]) table.elementAt(record))[slot];
				}
			}
		} else {
			int[] slots = (int[]) table.elementAt(record + 1);
			if (!write) {
				int val = slots[slot] >> shift;
				// Widths 8 and 16 come back sign-extended through the byte and short casts, so an
				// 8-bit field holding 0xFF reads as -1. Other widths below 32 are masked; 32 reads the
				// whole slot.
				if (width == 8) {
					val = (byte) val & (byte) ((1 << width) - 1);
				} else if (width == 16) {
					val = (short) val & (short) ((1 << width) - 1);
				} else if (width < 32) {
					val &= (1 << width) - 1;
				}
				return val;
			}
			// A width of 32 or more replaces the whole slot with the value.
			if (width >= 32) {
				slots[slot] = value;
			} else {
				// Narrower writes keep the slot's other bits. Width 8 at shift 16 with value 0x1FF
				// stores 0xFF into bits 16-23 and leaves the rest untouched.
				int mask = (1 << width) - 1;
				slots[slot] &= ~(mask << shift);
				slots[slot] |= (value & mask) << shift;
			}
		}
		return 0;
	}

	// bit 0 of opts adds references, bit 1 loads or frees images to match the counts
	private void updateImageRefs(short[] ids, int opts, boolean showProgress) {
		if (ids != null) {
			for (int i = 0; i < ids.length; i++) {
				short id;
				// Ids outside the image range are skipped. Without bit 0 each count drops by one,
				// so every adding call for a set of ids needs a matching removing call.
				if ((id = ids[i]) >= 0 && id < images.length) {
					if ((opts & 1) != 0) {
						referenceCounts[id]++;
					} else {
						referenceCounts[id]--;
					}
				}
			}
		}
		if ((opts & 2) != 0) {
			// With bit 1, every image whose count is 0 or less is dropped, and every counted image
			// that is not yet loaded is tallied as missing.
			int missing = 0;
			for (int j = 0; j < referenceCounts.length; j++) {
				if (referenceCounts[j] <= 0) {
					images[j] = null;
				} else if (images[j] == null) {
					missing++;
				}
			}
			// Garbage is collected after dropping images so that memory is freed before new images
			// are decoded.
			System.gc();
			if (missing > 0) {
				// Once the screen state is past 2, a random line of text 25 is shown as a hint
				// under the loading bar, which starts at 5%.
				if (screenState > 2 && showProgress) {
					hintLines = wrapLines(takeLine(values[25], session.random(splitNewlines(getText(25, -1)).length)),
							screenWidth - 20);
					setLoadPercent(5);
				}
				int loaded = 0;
				try {
					InputStream fs0 = this.getClass().getResourceAsStream(imageSetPath);
					DataInputStream dis;
					(dis = new DataInputStream(fs0)).skipBytes(resolutionTable[3][0]);
					// Needed images are read in file order and the others are skipped by the
					// difference between their offsets. The stream stays aligned only while each
					// offset span equals the record's 2-byte length plus its bytes.
					for (int j = 0; j < referenceCounts.length; j++) {
						if (referenceCounts[j] > 0 && images[j] == null) {
							short size;
							byte[] data = new byte[size = dis.readShort()];
							dis.read(data);
							images[j] = Image.createImage(data, 0, size);
							loaded++;
							if (screenState > 2 && showProgress) {
								// Progress runs from 5 to 100: the second of four missing images
								// gives 5 + 2 * 95 / 4 = 52.
								setLoadPercent(5 + loaded * 95 / missing);
							}
						} else if (j + 1 < referenceCounts.length) {
							dis.skipBytes(resolutionTable[3][j + 1] - resolutionTable[3][j]);
						}
					}
					// Hides the bar whether or not it was shown.
					if (loadPercent >= 0) {
						setLoadPercent(-1);
					}
					dis.close();
					return;
				} catch (Exception e) {
					return;
				}
			}
		}
	}

	final void releaseImages(Vector c) {
		// Element 0 of an image-set vector is its image id array. The references are dropped
		// without freeing anything, and emptying the vector makes drawGroup draw nothing for it.
		if (c.size() > 0) {
			updateImageRefs((short[]) c.elementAt(0), 0, false);
		}
		c.removeAllElements();
	}

	final boolean loadImageSet(int id, Vector vector, boolean loadNow) {
		// The vector's previous set is released first, so reloading does not count its references
		// twice.
		releaseImages(vector);
		InputStream fs0 = this.getClass().getResourceAsStream(overlayPath);
		DataInputStream dis = new DataInputStream(fs0);
		short[] idArr = null;
		try {
			try {
				// Two short arrays follow the set's offset: the image ids, stored as element 0,
				// and the frame ids, stored as element 1.
				dis.skip(resolutionTable[4][id]);
				idArr = (short[]) readArray(dis, 0, 2);
				short[] cellIndex = (short[]) readArray(dis, 0, 2);
				vector.addElement(idArr);
				vector.addElement(cellIndex);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			dis.close();
			// loadNow passes opts 3, which adds the references and loads the images at once.
			// Otherwise opts 1 only counts them, and a later call with bit 1 loads them. A failed
			// read leaves idArr null, so no references are added.
			updateImageRefs(idArr, loadNow ? 3 : 1, false);
		} catch (Exception e) {
		}
		// Returns true in every case, including a failed read.
		return true;
	}

	private boolean loadDataSet(int id, Vector v) {
		// Table vector layout: element 0 holds the field names, element 1 the column descriptors,
		// then a String[] and an int[] per record, as cellValue expects.
		v.removeAllElements();
		InputStream fs0 = this.getClass().getResourceAsStream(scriptPath);
		DataInputStream dis = new DataInputStream(fs0);
		try {
			try {
				dis.skip(resolutionTable[1][id]);
				// The counts and the name and descriptor arrays also stay in these fields until
				// the next data set is read.
				fieldCount = dis.readShort();
				recordCount = dis.readShort();
				nameTable = (String[]) readArray(dis, fieldCount, 0);
				attrTable = (int[]) readArray(dis, fieldCount, 1);
				v.addElement(nameTable);
				v.addElement(attrTable);
				stringFieldCount = dis.readShort();
				intFieldCount = dis.readShort();
				for (int cnt = 0; cnt < recordCount; cnt++) {
					String[] strArr = new String[stringFieldCount];
					for (int k = 0; k < stringFieldCount; k++) {
						strArr[k] = dis.readUTF();
					}
					v.addElement(strArr);
					int[] intArr = new int[intFieldCount];
					for (int k = 0; k < intFieldCount; k++) {
						intArr[k] = dis.readInt();
					}
					v.addElement(intArr);
				}
			} catch (Exception e) {
			}
			// A read failure stops the loop, but the vector keeps the records added so far.
			dis.close();
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * frame is taken modulo the frame count; a negative frame draws nothing. index < 0 draws
	 * every cell of that frame, otherwise only cell index.
	 */
	final void drawTileGroup(Graphics g, short[] frames, int x, int y, int frame, int index, short[] clip) {
		int idx;
		if ((idx = frame % frames.length) < 0) {
			return;
		}
		// frames maps a frame number to a sequence id in frameSeqs.
		int[] cells = frameSeqs[frames[idx]];
		for (int k = 0; k < cells.length; k++) {
			if (index < 0 || k == index) {
				// Bit 31 marks a special entry. Only entries that also have bit 30 set are nested
				// references; entries whose top bits are 10, such as the marker getMarker reads,
				// are skipped here.
				if (cells[k] >> 31 != 0) {
					// nested group reference
					if (cells[k] >> 30 == -1) {
						// In a nested entry, bits 20 to 29 index cellTable, and the x and y
						// offsets are 10-bit fields biased by 512, so a field of 520 moves the
						// group 8 pixels right.
						int cellId = cells[k] >> 20 & 0x3FF;
						int offsetX = (cells[k] >> 10 & 0x3FF) - 512;
						int offsetY = (cells[k] & 0x3FF) - 512;
						int group = cellTable[cellId] >> 8 & 0xFF;
						int cellFrame = cellTable[cellId] & 0xFF;
						// The nested set is loaded on its first draw and stays loaded.
						if (cellGroups[group].size() <= 0) {
							loadImageSet(group, cellGroups[group], true);
						}
						drawGroup(g, cellGroups[group], x + offsetX, y + offsetY, cellFrame, -1);
					}
				} else {
					// In a plain entry, bits 20 to 30 are the sprite cell id, and the same biased
					// offsets place the cell's centre.
					drawImageCell(g, cells[k] >> 20 & 0x7FF, x + ((cells[k] >> 10 & 0x3FF) - 512),
							y + ((cells[k] & 0x3FF) - 512), clip, 0);
				}
			}
		}
	}

	final void drawGroup(Graphics g, Vector c, int x, int y, int frame, int index) {
		drawGroupClipped(g, c, x, y, frame, index, null);
	}

	final void drawGroupClipped(Graphics g, Vector c, int x, int y, int frame, int index, short[] clip) {
		// A set vector needs both the id array and the frame array. A released set or one whose
		// read failed has fewer elements and draws nothing.
		if (c.size() < 2) {
			return;
		}
		drawTileGroup(g, (short[]) c.elementAt(1), x, y, frame, index, clip);
	}

	final void drawImageCell(Graphics g, int cellId, int x, int y, short[] clip, int options) {
		int idx = cellId << 1;
		// The sprite cell is centred on x and y; its source rectangle inside the image is cellX,
		// cellY, cellW, cellH.
		Image img = images[spriteIndex[idx] >>> 24];
		int cellX = (spriteIndex[idx] >> 12 & 0xFFF) - 2048;
		int cellY = (spriteIndex[idx] & 0xFFF) - 2048;
		int transform = spriteIndex[idx + 1] >>> 24;
		int cellW = spriteIndex[idx + 1] >> 12 & 0xFFF;
		int cellH = spriteIndex[idx + 1] & 0xFFF;
		// Images that are not loaded yet are skipped without drawing.
		if (img == null) {
			return;
		}
		int imgX = x - (cellW >> 1);
		int imgY = y - (cellH >> 1);
		int clipX = imgX;
		int clipY = imgY;
		int clipX2 = cellW + imgX;
		int clipY2 = cellH + imgY;
		// The caller's clip is given as left, top, right, bottom, and the drawn area is cut to it.
		if (clip != null) {
			if (imgX < clip[0]) {
				clipX = clip[0];
			}
			if (imgY < clip[1]) {
				clipY = clip[1];
			}
			if (clipX2 > clip[2]) {
				clipX2 = clip[2];
			}
			if (clipY2 > clip[3]) {
				clipY2 = clip[3];
			}
		}
		// Only cells with a non-empty area whose right and bottom edges are on screen are drawn.
		if (clipX2 > clipX && clipY2 > clipY) {
			if (clipX2 > 0 && clipY2 > 0) {
				// Source rectangles that reach past the image are trimmed, and the destination
				// moves by the same amount so the visible part stays in place.
				if (cellX < 0) {
					cellW += cellX;
					imgX -= cellX;
					cellX = 0;
				}
				if (cellY < 0) {
					cellH += cellY;
					imgY -= cellY;
					cellY = 0;
				}
				if (cellX + cellW > img.getWidth()) {
					cellW = img.getWidth() - cellX;
				}
				if (cellY + cellH > img.getHeight()) {
					cellH = img.getHeight() - cellY;
				}
				// Quarter-turn transforms swap width and height about the centre. A 20 by 10 cell
				// gets a clip moved 5 right and 5 up and sized 10 by 20.
				if (transform == 3 && cellW != cellH) {
					g.setClip(clipX + (cellW - cellH) / 2, clipY + (cellH - cellW) / 2, cellH, cellW);
				} else if (transform == 1 && cellW != cellH) {
					g.setClip(clipX + (cellW - cellH) / 2, clipY + (cellH - cellW) / 2, cellH, cellW);
				} else {
					g.setClip(clipX, clipY, clipX2 - clipX, clipY2 - clipY);
				}
				// tileCounts[0] counts plain draws and tileCounts[1] counts transformed ones.
				switch (transform) {
				case 0:
					tileCounts[0]++;
					// The whole image is drawn at an offset so that the cell's source point lands
					// at imgX, imgY; the clip set above hides the rest of the image.
					g.drawImage(img, imgX - cellX, imgY - cellY, Graphics.TOP | Graphics.LEFT);
					break;
				case 1:
					tileCounts[1]++;
					g.drawRegion(img, cellX, cellY, cellW, cellH, Sprite.TRANS_ROT270, imgX + (cellW - cellH) / 2,
							imgY + (cellH - cellW) / 2, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
					tileCounts[1]++;
					g.drawRegion(img, cellX, cellY, cellW, cellH, Sprite.TRANS_ROT180, imgX, imgY,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 3:
					tileCounts[1]++;
					g.drawRegion(img, cellX, cellY, cellW, cellH, Sprite.TRANS_ROT90, imgX + (cellW - cellH) / 2,
							imgY + (cellH - cellW) / 2, Graphics.TOP | Graphics.LEFT);
					break;
				case 4:
					tileCounts[1]++;
					g.drawRegion(img, cellX, cellY, cellW, cellH, Sprite.TRANS_MIRROR, imgX, imgY,
							Graphics.TOP | Graphics.LEFT);
					break;
				case 5:
					tileCounts[1]++;
					g.drawRegion(img, cellX, cellY, cellW, cellH, Sprite.TRANS_MIRROR_ROT180, imgX, imgY,
							Graphics.TOP | Graphics.LEFT);
					break;
				default:
					break;
				}
				// The clip is restored to the full screen after every cell so that later drawing
				// is not cut.
				g.setClip(0, 0, screenWidth, screenHeight);
			}
		}
	}

	final void getGroupBounds(int x, int y, Vector c, int cellId, short[] clip, int index) {
		// Places the frame's cells at x and y and writes their union into clip as left, top,
		// right, bottom. The frame index wraps modulo the frame count.
		if (c.size() < 2) {
			return;
		}
		short[] cells = (short[]) c.elementAt(1);
		unionCellBounds(x, y, cells[cellId % cells.length], clip, index);
	}

	private void getGroupSize(Vector c, int spriteId, short[] clip, int index) {
		// Writes the size of frame 2 of the set, cell 0 only, as 0, 0, width, height; layoutPanels
		// uses it for the tab column width. Errors are printed rather than thrown.
		if (c.size() < 2) {
			return;
		}
		try {
			short[] cells = (short[]) c.elementAt(1);
			unionBoundsOf(cells[2 % cells.length], clip, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the largest width among the frame's cells, or the width of that one cell when cell
	 * is 0 or more. Returns 0 when nothing matches or the set is not loaded.
	 */
	final short getCellRight(Vector c, int frame, int cell) {
		if (c.size() < 2) {
			return 0;
		}
		short[] cells = (short[]) c.elementAt(1);
		frame %= cells.length;
		short[] rect = new short[4];
		unionBoundsOf(cells[frame], rect, cell);
		return rect[2];
	}

	final short getCellBottom(Vector c, int frame, int cell) {
		// Works like getCellRight but returns the tallest height, so cells 16 and 24 pixels high
		// give 24.
		if (c.size() < 2) {
			return 0;
		}
		short[] cells = (short[]) c.elementAt(1);
		frame %= cells.length;
		short[] rect = new short[4];
		unionBoundsOf(cells[frame], rect, cell);
		return rect[3];
	}

	private void computeCellBounds(int x, int y, int cellId, short[] outRect) {
		// The result is left, top, right, bottom, centred on x and y. Transforms 1 and 3 turn the
		// cell a quarter, so a 20 by 10 cell at 50, 50 gives 45, 40, 55, 60.
		int idx = cellId << 1;
		int cellW = spriteIndex[idx + 1] >> 12 & 0xFFF;
		int cellH = spriteIndex[idx + 1] & 0xFFF;
		int transform;
		if ((transform = spriteIndex[idx + 1] >>> 24) == 1 || transform == 3) {
			int temp = cellW;
			cellW = cellH;
			cellH = temp;
		}
		outRect[0] = (short) (x - (cellW >> 1));
		outRect[1] = (short) (y - (cellH >> 1));
		outRect[2] = (short) (outRect[0] + cellW);
		outRect[3] = (short) (outRect[1] + cellH);
	}

	private void computeCellSize(int cellId, short[] outRect) {
		// Works like computeCellBounds but anchors the rectangle at 0, 0, so only the width and
		// height carry information.
		int idx = cellId << 1;
		int cellW = spriteIndex[idx + 1] >> 12 & 0xFFF;
		int cellH = spriteIndex[idx + 1] & 0xFFF;
		int transform;
		if ((transform = spriteIndex[idx + 1] >>> 24) == 1 || transform == 3) {
			int temp = cellW;
			cellW = cellH;
			cellH = temp;
		}
		outRect[0] = 0;
		outRect[1] = 0;
		outRect[2] = (short) cellW;
		outRect[3] = (short) cellH;
	}

	final void unionCellBounds(int x, int y, int spriteId, short[] outRect, int index) {
		// outRect is written only when at least one cell matches; otherwise it keeps its old
		// contents.
		short[] orect = { 0, 0, 0, 0 };
		boolean firstTile = false;
		int[] cells;
		// The sign bit of spriteId is masked off before frameSeqs is indexed.
		if ((cells = frameSeqs[spriteId & 0x7FFFFFFF]).length <= 0) {
			return;
		}
		for (int k = 0; k < cells.length; k++) {
			// Entries with bit 31 set, which are nested groups and markers, add nothing to the
			// bounds.
			if ((index < 0 || k == index) && cells[k] >= 0) {
				int cellId = cells[k] >> 20 & 0x7FF;
				int offsetX = (cells[k] >> 10 & 0x3FF) - 512;
				int offsetY = (cells[k] & 0x3FF) - 512;
				if (!firstTile) {
					computeCellBounds(x + offsetX, y + offsetY, cellId, outRect);
					firstTile = true;
				} else {
					computeCellBounds(x + offsetX, y + offsetY, cellId, orect);
					if (outRect[0] > orect[0]) {
						outRect[0] = orect[0];
					}
					if (outRect[1] > orect[1]) {
						outRect[1] = orect[1];
					}
					if (outRect[2] < orect[2]) {
						outRect[2] = orect[2];
					}
					if (outRect[3] < orect[3]) {
						outRect[3] = orect[3];
					}
				}
			}
		}
	}

	private void unionBoundsOf(int spriteId, short[] outRect, int index) {
		// Every size rectangle starts at 0, 0, so the union is the largest width and the largest
		// height among the matching cells.
		short[] orect = { 0, 0, 0, 0 };
		boolean firstTile = false;
		int[] cells;
		if ((cells = frameSeqs[spriteId & 0x7FFFFFFF]).length <= 0) {
			return;
		}
		for (int k = 0; k < cells.length; k++) {
			if ((index < 0 || k == index) && cells[k] >= 0) {
				int cellId = cells[k] >> 20 & 0x7FF;
				if (!firstTile) {
					computeCellSize(cellId, outRect);
					firstTile = true;
				} else {
					computeCellSize(cellId, orect);
					if (outRect[0] > orect[0]) {
						outRect[0] = orect[0];
					}
					if (outRect[1] > orect[1]) {
						outRect[1] = orect[1];
					}
					if (outRect[2] < orect[2]) {
						outRect[2] = orect[2];
					}
					if (outRect[3] < orect[3]) {
						outRect[3] = orect[3];
					}
				}
			}
		}
	}

	static boolean clipRect(short[] r1, short[] r2) {
		// Intersects r2 with r1 in place, both given as left, top, right, bottom. It returns false
		// as soon as one axis is empty, leaving the other axis untouched. For example, r1
		// 0,0,10,10 and r2 5,5,20,20 give 5,5,10,10 and true.
		r2[0] = (short) Math.max(r1[0], r2[0]);
		r2[2] = (short) Math.min(r1[2], r2[2]);
		if (r2[2] <= r2[0]) {
			return false;
		}
		r2[1] = (short) Math.max(r1[1], r2[1]);
		r2[3] = (short) Math.min(r1[3], r2[3]);
		if (r2[3] <= r2[1]) {
			return false;
		}
		return true;
	}

	static String fillTemplate(String template, String[] values) {
		// Replaces %0 to %9 with the matching values entries and copies any other character after
		// % as it is, so %% yields %. An index past the array or a null entry drops the
		// placeholder: "HP %0/%1" with {"5", "9"} gives "HP 5/9".
		String re = "";
		for (int t = 0; t < template.length(); t++) {
			char c;
			if ((c = template.charAt(t)) != '%') {
				re = new StringBuffer().append(re).append(c).toString();
			} else {
				t++;
				char c2;
				if ((c2 = template.charAt(t)) >= '0' && c2 <= '9') {
					int vIndex;
					if ((vIndex = c2 - '0') < values.length && values[vIndex] != null) {
						re = new StringBuffer().append(re).append(values[vIndex]).toString();
					}
				} else {
					re = new StringBuffer().append(re).append(c2).toString();
				}
			}
		}
		return re;
	}

	final void refreshScreen() {
		// serviceRepaints blocks until paint has run, so the blocking loops show each change of
		// state before they pause.
		this.repaint();
		this.serviceRepaints();
	}

	final void pause(int m) {
		// An interruption just ends the sleep early.
		try {
			Thread.sleep(m);
			return;
		} catch (Exception e) {
			return;
		}
	}

	final String getText(int i, int language) {
		// Out-of-range indices give null.
		if (i >= 0 && i < values.length) {
			return values[i];
		}
		return null;
	}

	static String takeLine(String param, int line) {
		while (param.length() > 0) {
			int x;
			String re;
			if ((x = param.indexOf('\n')) < 0) {
				re = param;
				param = "";
			} else {
				re = param.substring(0, x);
				param = param.substring(x + 1);
			}
			if (line <= 0) {
				return re;
			}
			line--;
		}
		return "";
	}

	private int measureWidest(String[] lines, int[] widths, boolean removeMarkup) {
		// Returns the widest line in pixels and, when widths is given, fills it per line; with
		// removeMarkup the markup codes are not measured. lines must hold at least one entry.
		if (lines == null) {
			return 0;
		}
		int maxWidth = font.stringWidth(removeMarkup ? stripMarkup(lines[0]) : lines[0]);
		if (widths != null) {
			widths[0] = maxWidth;
		}
		for (int i = 1; i < lines.length; i++) {
			int lineWidth = font.stringWidth(removeMarkup ? stripMarkup(lines[i]) : lines[i]);
			if (widths != null) {
				widths[i] = lineWidth;
			}
			if (maxWidth < lineWidth) {
				maxWidth = lineWidth;
			}
		}
		return maxWidth;
	}

	static String[] splitNewlines(String s) {
		// Splits only at a newline after position 0. "a\nb" gives two entries, but in "a\n\nb" the
		// remainder "\nb" starts with its newline, so the result is "a" and "\nb".
		Vector c = new Vector();
		int x;
		for (; (x = s.indexOf('\n')) > 0; s = s.substring(x + 1)) {
			c.addElement(s.substring(0, x));
		}
		c.addElement(s);
		String[] re = new String[c.size()];
		for (int i = 0; i < c.size(); i++) {
			re[i] = (String) c.elementAt(i);
		}
		c.removeAllElements();
		return re;
	}

	private String[] wrapLines(String str, int maxW) {
		// Wraps per character, with no regard for word boundaries. A newline forces a break and
		// consecutive newlines give empty lines, while a trailing empty line is dropped.
		Vector c = new Vector();
		int length = str.length();
		String s = "";
		for (int i = 0; i < length; i++) {
			char ch;
			if ((ch = str.charAt(i)) == '\n') {
				c.addElement(s);
				s = "";
			} else {
				String longer = new StringBuffer().append(s).append(ch).toString();
				// When adding a character overflows the width, the current line is emitted and the
				// character starts the next one.
				if (font.stringWidth(longer) > maxW) {
					c.addElement(s);
					s = String.valueOf(ch);
				} else {
					s = longer;
				}
			}
		}
		if (s.length() > 0) {
			c.addElement(s);
		}
		String[] re = new String[c.size()];
		for (int i = 0; i < c.size(); i++) {
			re[i] = (String) c.elementAt(i);
		}
		c.removeAllElements();
		return re;
	}

	public final void drawLines(Graphics g, String[] lines, int x, int y) {
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				// Lines are spaced by the font height rather than lineHeight and drawn in the
				// current colour.
				drawMarkedText(g, lines[i], x, y + i * font.getHeight(), 0, g.getColor());
			}
		}
	}

	/**
	 * The anchor's low nibble aligns x (1 centre, 2 right) and its high nibble aligns y (16
	 * middle, 32 bottom): 17 centres both ways and 34 is bottom-right. Style bits 0-2 select plain
	 * (0), a shadow (1), a raised look (2) or an eight-way outline (3); bit 3 adds the flame
	 * behind the text.
	 */
	public final void drawStyledString(Graphics g, int x, int y, String s, int anchor, int style, int color,
			int shadowColor) {
		if (s == null) {
			return;
		}
		// The vertical adjustment uses lineHeight, while the horizontal one measures the string.
		switch (anchor & 0xF0) {
		case 16:
			y -= lineHeight >> 1;
			break;
		case 32:
			y -= lineHeight;
			break;
		default:
			break;
		}
		g.setFont(font);
		switch (anchor & 0xF) {
		case 1:
			x -= font.stringWidth(s) >> 1;
			break;
		case 2:
			x -= font.stringWidth(s);
			break;
		default:
			break;
		}
		// flame effect behind the text
		if ((style & 8) == 8) {
			// Three passes draw randomly jittered copies in red to yellow tones, each pass
			// brighter than the one before. session must exist, because its random generator is
			// used.
			for (int i = 0; i < 4; i++) {
				g.setColor(255, session.random(8) * 15, 0);
				g.drawString(s, x - 2 + session.random(5), y - session.random(8) - 4, Graphics.TOP | Graphics.LEFT);
			}
			for (int i = 0; i < 4; i++) {
				g.setColor(255, (session.random(8) + 4) * 15, 0);
				g.drawString(s, x - 2 + session.random(5), y - session.random(6) - 2, Graphics.TOP | Graphics.LEFT);
			}
			for (int i = 0; i < 5 + session.random(5); i++) {
				g.setColor(255, (session.random(8) + 8) * 15, 0);
				g.drawString(s, x - 2 + session.random(5), y + 2 - session.random(6), Graphics.TOP | Graphics.LEFT);
			}
		}
		switch (style & 7) {
		case 1:
			g.setColor(shadowColor);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			break;
		case 2:
			// The raised style draws the main colour offset by one pixel, then the shadow colour
			// on top, and returns without the final draw below.
			g.setColor(color);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.setColor(shadowColor);
			g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		case 3:
			g.setColor(shadowColor);
			g.drawString(s, x - 1, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x + 1, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x - 1, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x, y - 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x, y + 1, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x - 1, y, Graphics.TOP | Graphics.LEFT);
			g.drawString(s, x + 1, y, Graphics.TOP | Graphics.LEFT);
			break;
		default:
			break;
		}
		g.setColor(color);
		g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
	}

	// text between two markup characters starts with a colour code
	private void drawMarkedText(Graphics g, String s, int x, int y, int anchor, int color) {
		boolean inMarkup = false;
		int offset = 0;
		if (s == null) {
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char ch;
			if ((ch = s.charAt(i)) == markupChar) {
				// Each markup character flips the mode. An opening one consumes the next character
				// as the colour code, and a string that ends right after it stops drawing there.
				if (inMarkup = !inMarkup) {
					i++;
					if (i >= s.length()) {
						return;
					}
					char code;
					if ((code = s.charAt(i)) >= '0' && code <= '9') {
						g.setColor(colorPalette[code - '0']);
					} else if (code >= 'a' && code <= 'z') {
						g.setColor(colorPalette[code - 'a' + 9]);
					}
				}
			} else {
				// Outside markup the caller's colour is restored for every character, so "$3HP$ 5"
				// draws HP in palette colour 3 and " 5" in color.
				if (!inMarkup) {
					g.setColor(color);
				}
				// Characters are drawn one at a time, each advancing x by its own width.
				g.drawChar(ch, x + offset, y, 0);
				offset += g.getFont().charWidth(ch);
			}
		}
	}

	public final String[] wrapMarkup(String text, char delimiter, int maxWidth) {
		// Splits at '|' or a newline and wherever the visible width would exceed maxWidth; markup
		// characters and colour codes add no width. A line cut inside markup gets a closing '$',
		// and the next line reopens the same colour with the saved two-character code.
		int pos = 0;
		int lineStart = 0;
		int width = 0;
		int length = text.length();
		boolean inMarkup = false;
		String carry = "";
		String markup = "";
		if (wrapBuffer == null) {
			wrapBuffer = new Vector();
		}
		wrapBuffer.removeAllElements();
		while (true) {
			if (pos >= length) {
				wrapBuffer.addElement(new StringBuffer().append(carry).append(text.substring(lineStart, pos))
						.append(inMarkup ? "$" : "").toString());
				int size;
				String[] lines = new String[size = wrapBuffer.size()];
				for (int i = 0; i < size; i++) {
					lines[i] = (String) wrapBuffer.elementAt(i);
				}
				wrapBuffer.removeAllElements();
				// The buffer is dropped after each call and rebuilt on the next one.
				wrapBuffer = null;
				System.gc();
				return lines;
			}
			char ch;
			// An opening markup character skips its colour code through the pos++ at the bottom of
			// the loop; a closing one continues straight on.
			if ((ch = text.charAt(pos)) == markupChar) {
				inMarkup = !inMarkup;
				pos++;
				if (!inMarkup) {
					markup = "";
					continue;
				}
				markup = text.substring(pos - 1, pos - 1 + 2);
			} else {
				width += font.charWidth(ch);
				// An explicit break closes any open markup, so colour does not carry past it.
				if (ch == '|' || ch == '\n') {
					wrapBuffer.addElement(new StringBuffer().append(carry).append(text.substring(lineStart, pos))
							.append(inMarkup ? "$" : "").toString());
					inMarkup = false;
					carry = "";
					width = 0;
					pos++;
					lineStart = pos;
					continue;
				}
				// The character that overflows starts the next line and seeds its width: with
				// 6-pixel characters and maxWidth 30, five characters fit and the sixth begins a
				// new line.
				if (width > maxWidth) {
					wrapBuffer.addElement(new StringBuffer().append(carry).append(text.substring(lineStart, pos))
							.append(inMarkup ? "$" : "").toString());
					carry = inMarkup ? markup : "";
					width = font.charWidth(ch);
					lineStart = pos++;
					continue;
				}
			}
			pos++;
		}
	}

	public final String stripMarkup(String s) {
		// Removes each markup character and the colour code after each opening one; null gives an
		// empty string.
		if (s == null) {
			return "";
		}
		StringBuffer buffer = new StringBuffer();
		boolean inMarkup = false;
		for (int i = 0; i < s.length(); i++) {
			char ch;
			if ((ch = s.charAt(i)) == markupChar) {
				if (inMarkup = !inMarkup) {
					i++;
				}
			} else {
				buffer.append(ch);
			}
		}
		return buffer.toString();
	}

	private void drawPanelText(Graphics g, int x, int y, int w, int h, String[] lines, int topRow, short[] icon) {
		// The frame is drawn 4 pixels outside the text area on every side.
		drawFrame(g, x - 4, y - 4, w + 8, h + 8, dialogFrame, 1);
		int lead = 0;
		// An icon is drawn at the left, and its width shifts the centred text to the right.
		if (icon != null) {
			short[] boundsArr = { 0, 0, 0, 0 };
			unionCellBounds(0, 0, icon[0], boundsArr, -1);
			drawTileGroup(g, icon, x - boundsArr[0], y - boundsArr[1], frameCounter, -1, null);
			lead = boundsArr[2] - boundsArr[0];
		}
		int textX = lead + (w - lead - measureWidest(lines, new int[lines.length], true) - 8) / 2;
		g.setClip(x, y, w, h);
		int rowY = y + 1;
		int visible = h / lineHeight;
		// One row is reserved only when bit 2 is set and bits 0, 1 and 3 are clear; flags 4
		// reserve it but flags 11 do not.
		if (panelLines != null && (panelFlags & 7) != 0 && (panelFlags & 0xB) == 0) {
			visible--;
		}
		for (int ln = 0; ln < visible; ln++) {
			int row;
			if ((row = ln + topRow) >= lines.length) {
				break;
			}
			drawMarkedText(g, lines[row], textX + x + 1, rowY, 0, 0);
			rowY += lineHeight;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		// Arrow cells 0 and 1 of frame 2 show when there are earlier or later rows. They bob by
		// one pixel in an 8-tick cycle of timers[0].
		if (pageIndex > 0) {
			drawGroup(g, dialogFrame, x + w - getCellRight(dialogFrame, 2, 0),
					y + 1 + (session.timers[0] % 8 / 4 == 0 ? 0 : 1), 2, 0);
		}
		if (pageIndex + 1 < pageCount) {
			drawGroup(g, dialogFrame, x + w - getCellRight(dialogFrame, 2, 1),
					rowY - getCellBottom(dialogFrame, 2, 1) - (session.timers[0] % 8 / 4 == 0 ? 0 : 1), 2, 1);
		}
	}

	public final void drawDigits(Graphics g, int x, int y, int digits, int frame, int step, int number, int indexBase,
			boolean padLeft) {
		// Each digit is drawn as cell digit + indexBase of the given frame in uiSprites, step
		// pixels apart. With padLeft the number is zero-padded and only the last digits are kept,
		// so 12345 in 3 digits shows 345. Otherwise it is right-aligned, so 42 in 5 digits fills
		// positions 3 and 4, and a longer number starts left of x.
		int first = 0;
		String text;
		if (padLeft) {
			StringBuffer stringbuffer = new StringBuffer();
			for (int i = 0; i < digits; i++) {
				stringbuffer.append(0);
			}
			stringbuffer.append(number);
			text = stringbuffer.toString().substring(stringbuffer.length() - digits);
		} else {
			text = String.valueOf(number);
			first = digits - text.length();
		}
		for (int i = first; i < digits; i++) {
			drawGroup(g, uiSprites, x + i * step, y, frame,
					Integer.parseInt(text.substring(i - first, i - first + 1)) + indexBase);
		}
	}

	private int stepIndex(int index, int limit, int key, int mode) {
		// Single-step navigation in which a vertical wrap treats all limit entries as one column.
		return wrapIndex(index, limit, key, mode, 1, limit);
	}

	private static int wrapIndex(int index, int limit, int key, int mode, int step, int count) {
		// Down (-2 or the 8 key) moves by step and wraps to the same column of the first row: with
		// step 4 and limit 10, index 9 gives 1.
		if ((key == -2 || key == KEY_NUM8) && (mode & FLAG_VERT) != 0) {
			if (index + step < limit) {
				index += step;
			} else if ((mode & FLAG_WRAP) != 0) {
				index %= step;
			}
		}
		// Right and left move by one and wrap across the whole range, not within a row.
		if ((key == -4 || key == KEY_NUM6) && (mode & FLAG_HORIZ) != 0) {
			if (index + 1 < limit) {
				index++;
			} else if ((mode & FLAG_WRAP) != 0) {
				index = 0;
			}
		}
		// Up wraps to the same column of the last row, or one row higher when the last row is
		// short. With step 4, count 3 and limit 10, index 1 becomes 9 and index 2 becomes 6.
		if ((key == -1 || key == KEY_NUM2) && (mode & FLAG_VERT) != 0) {
			if (index - step >= 0) {
				index -= step;
			} else if ((mode & FLAG_WRAP) != 0 && (index = step * count - (step - index % step)) >= limit) {
				index -= step;
			}
		}
		if ((key == -3 || key == KEY_NUM4) && (mode & FLAG_HORIZ) != 0) {
			if (index - 1 >= 0) {
				index--;
			} else if ((mode & FLAG_WRAP) != 0) {
				index = limit - 1;
			}
		}
		return index;
	}

	private int runMenuLoop(String[] menuItems, int menuType, int startIndex, int posY, boolean cancellable) {
		// Blocks this thread until a choice is made, polling keys and repainting every 50 ms;
		// paint reads activeMenu and menuIndex to draw the menu. The confirm keys are -5, -6 and
		// 5, and the back keys are -7 and -8.
		this.allowCancel = cancellable;
		this.activeMenu = menuItems;
		frameCounter = 0;
		session.dirtyFlags = 127;
		resetKeys();
		boolean loop = true;
		session.timers[3] = 0;
		while (loop) {
			int key;
			if ((key = pollKey()) != 0) {
				// In game, the active tab in GameWorld.menuTab decides the handling. Tab 0 moves
				// between sections and re-lays out the panels for the section under the cursor.
				if (screenState == 101) {
					switch (GameWorld.menuTab) {
					case 0:
						menuIndex = stepIndex(menuIndex, activeMenu.length, key, FLAG_LIST_NAV);
						layoutSection(menuIndex);
						switch (key) {
						case -8:
						case -7:
							if (allowCancel) {
								menuIndex = -1;
								loop = false;
							}
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							// Opening a section selects tab menuIndex + 1, and setMenuTab then
							// resets selectedIndex to 0.
							setMenuTab((byte) (menuIndex + 1));
							break;
						default:
							resetKeys();
							break;
						}
						break;
					case 1:
						selectedIndex = stepIndex(selectedIndex, 4, key, FLAG_LIST_NAV);
						switch (key) {
						case -8:
						case -7:
							setMenuTab((byte) 0);
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							// Spends one point from stat 12 to raise stat 13 and one of stats 8 to
							// 11, picked by the cursor.
							if (session.party.stats[12] > 0) {
								session.party.addStat(-1, 12, false);
								session.party.addStat(1, 13, false);
								session.party.addStat(1, 8 + selectedIndex, false);
							}
							resetKeys();
							break;
						default:
							resetKeys();
							break;
						}
						break;
					case 2: {
						int prev = selectedIndex;
						// The bag cursor moves over a bagCols by bagRows grid, and any change
						// restarts the description scroll kept in timers[4].
						selectedIndex = wrapIndex(selectedIndex, session.party.bag.length, key, FLAG_SUB_NAV, bagCols,
								bagRows);
						if (prev != selectedIndex) {
							session.timers[4] = 0;
						}
						switch (key) {
						case -8:
						case -7:
							setMenuTab((byte) 0);
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							if (session.party.bag[selectedIndex] != null) {
								resetKeys();
								subSelected = 0;
								// Equipment and ShopTable entries open different action lists,
								// values[11] and values[12]. The nested loop blocks until an
								// action or back is chosen, and paint draws subItems while
								// subSelected is not -1.
								if (session.party.bag[selectedIndex] instanceof Equipment) {
									subCount = splitNewlines(values[11]).length;
									subItems = splitNewlines(values[11]);
									subMode = 0;
									boolean loop2 = true;
									while (loop2) {
										int key2 = pollKey();
										subSelected = wrapIndex(subSelected, subCount, key2, FLAG_LIST_NAV, 1, subCount);
										keys2: switch (key2) {
										case -8:
										case -7:
											loop2 = false;
											break;
										case -6:
										case -5:
										case KEY_NUM5:
											switch (subSelected) {
											case 0:
												session.party.takeItem(selectedIndex, true);
												break;
											case 1:
												session.party.applySlotAction(0, selectedIndex);
												break;
											case 2:
												session.party.applySlotAction(1, selectedIndex);
												break;
											case 3:
												session.party.takeItem(selectedIndex, false);
												break;
											case 4:
												break;
											default:
												break keys2;
											}
											loop2 = false;
											break;
										default:
											break;
										}
										resetKeys();
										refreshScreen();
										pause(50);
									}
								} else if (session.party.bag[selectedIndex] instanceof ShopTable) {
									subCount = splitNewlines(values[12]).length;
									subItems = splitNewlines(values[12]);
									// The entry's column 2 value is read once and passed to
									// whichever action is chosen.
									int effect = session.party.bag[selectedIndex].accessValue(2, 0, null, false);
									subMode = 1;
									boolean loop2 = true;
									while (loop2) {
										int key2 = pollKey();
										subSelected = wrapIndex(subSelected, subCount, key2, FLAG_LIST_NAV, 1, subCount);
										// the first entry is a title and cannot stay selected
										if (subSelected == 0) {
											if (key2 == 0) {
												subSelected = wrapIndex(subSelected, subCount, -2, FLAG_LIST_NAV, 1,
														subCount);
											} else {
												subSelected = wrapIndex(subSelected, subCount, key2, FLAG_LIST_NAV, 1,
														subCount);
											}
										}
										keys2: switch (key2) {
										case -8:
										case -7:
											loop2 = false;
											break;
										case -6:
										case -5:
										case KEY_NUM5:
											switch (subSelected) {
											case 0:
												session.party.applyItem(effect);
												break;
											case 1:
												session.party.useItemAt(effect, selectedIndex);
												break;
											case 2:
												session.party.takeItem(selectedIndex, false);
												break;
											case 3:
												break;
											default:
												break keys2;
											}
											loop2 = false;
											break;
										default:
											break;
										}
										resetKeys();
										refreshScreen();
										pause(50);
									}
								}
								// Closing the pop-up hides it from paint.
								subSelected = -1;
							}
							break;
						default:
							resetKeys();
							break;
						}
						break;
					}
					case 3: {
						int prev = selectedIndex;
						selectedIndex = stepIndex(selectedIndex, 6, key, FLAG_LIST_NAV);
						if (prev != selectedIndex) {
							session.timers[4] = 0;
						}
						switch (key) {
						case -8:
						case -7:
							setMenuTab((byte) 0);
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							// A filled slot among the six equipped slots can be taken off only
							// after confirmation and only when the bag has room; otherwise text 24
							// is shown.
							if (selectedIndex != -1 && Party.equipped[selectedIndex] != null) {
								if (!session.party.isBagFull()) {
									int dst = selectedIndex;
									if (confirm(getText(23, -1))) {
										session.party.applyItem(dst);
									}
									selectedIndex = dst;
								} else {
									showMessage(getText(24, -1), null);
								}
							}
							break;
						default:
							resetKeys();
							break;
						}
						break;
					}
					case 4:
						selectedIndex = stepIndex(selectedIndex, 4, key, FLAG_MENU_NAV);
						switch (key) {
						case -8:
						case -7:
							setMenuTab((byte) 0);
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							// Entries 1 and 3 unlock when stat 15 reaches 8 and 15 respectively.
							if (selectedIndex == 1 && session.party.stats[15] >= 8) {
								session.party.unlocks[1][3] = 1;
								showMessage(getText(21, -1), null);
							}
							if (selectedIndex == 3 && session.party.stats[15] >= 15) {
								session.party.unlocks[3][3] = 1;
								showMessage(getText(22, -1), null);
							}
							break;
						default:
							resetKeys();
							break;
						}
						break;
					case 5:
						switch (key) {
						case -8:
						case -7:
							setMenuTab((byte) 0);
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							break;
						default:
							resetKeys();
							break;
						}
						break;
					case 6:
						selectedIndex = stepIndex(selectedIndex, 5, key, FLAG_LIST_NAV);
						switch (key) {
						case -8:
						case -7:
							setMenuTab((byte) 0);
							break;
						case -6:
						case -5:
						case KEY_NUM5:
							// Entries 0, 1 and 4 leave the menu at once and return the entry index
							// to the caller; entry 2 opens help and entry 3 toggles sound.
							switch (selectedIndex) {
							case 0:
							case 4:
								activeMenu = null;
								session.dirtyFlags = 127;
								resetKeys();
								return selectedIndex;
							case 1:
								activeMenu = null;
								session.dirtyFlags = 127;
								resetKeys();
								return selectedIndex;
							case 2:
								helpOpen = true;
								showTextPage(helpLines.length, screenState);
								break;
							case 3:
								soundOn = !soundOn;
								playBgm();
								break;
							default:
								break;
							}
							break;
						default:
							resetKeys();
							break;
						}
						break;
					default:
						break;
					}
				} else {
					// Outside the game the menu moves horizontally. Confirm returns menuIndex, and
					// back returns -1 when cancelling is allowed.
					menuIndex = stepIndex(menuIndex, activeMenu.length, key, FLAG_MENU_NAV);
					switch (key) {
					case -8:
					case -7:
						if (allowCancel) {
							loop = false;
							menuIndex = -1;
						}
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						loop = false;
						break;
					default:
						resetKeys();
						break;
					}
				}
			}
			// Keys are cleared after every iteration, so a held key acts once per press.
			resetKeys();
			if (loop) {
				refreshScreen();
				pause(50);
			}
			session.timers[3]++;
		}
		resetKeys();
		activeMenu = null;
		session.dirtyFlags = 127;
		if (screenState != 100) {
			refreshScreen();
		}
		return menuIndex;
	}

	// mode 0 is the equipment shop, mode 1 the recipe menu
	private void runMode(int mode) {
		// Blocks until the player leaves, while paint draws the same state from shopIndex,
		// bagIndex, selectedIndex and optionLines. Mode 0 navigates the equipment shop and the
		// bag; mode 1 navigates the recipe lists.
		boolean loop = true;
		shopIndex = 0;
		while (loop) {
			int key;
			if ((key = pollKey()) != 0) {
				switch (mode) {
				case 0:
					if (shopIndex != -1) {
						// Down from the last shop row moves focus to the bag, and up from the
						// first bag row moves it back. gridCols and gridRows come from the last
						// drawShopScreen paint.
						if ((key == -2 || key == KEY_NUM8) && shopIndex >= gridCols * (gridRows - 1)) {
							shopIndex = -1;
							bagIndex = 0;
							break;
						}
						shopIndex = wrapIndex(shopIndex, gridCols * gridRows, key, FLAG_SUB_NAV, gridCols, gridRows);
					} else if (bagIndex != -1) {
						if ((key == -1 || key == KEY_NUM2) && bagIndex < bagCols) {
							shopIndex = 0;
							bagIndex = -1;
							break;
						}
						bagIndex = wrapIndex(bagIndex, session.party.bag.length, key, FLAG_SUB_NAV, bagCols, bagRows);
					}
					switch (key) {
					case -8:
					case -7:
						shopIndex = -1;
						bagIndex = -1;
						loop = false;
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						if (bagIndex != -1 && bagIndex < session.party.bag.length && session.party.bag[bagIndex] != null
								|| shopIndex != -1 && shopIndex < Equipment.instances.length
										&& Equipment.instances[shopIndex] != null) {
							resetKeys();
							subSelected = 0;
							// With focus in the bag the action list is values[30] and the action
							// sells; in the shop it is values[29] and the action buys.
							boolean buying = bagIndex == -1;
							int count = splitNewlines(values[shopIndex != -1 ? 29 : 30]).length;
							boolean loop2 = true;
							while (loop2) {
								int key2 = pollKey();
								subSelected = wrapIndex(subSelected, count, key2, FLAG_LIST_NAV, 1, count);
								switch (key2) {
								case -8:
								case -7:
									loop2 = false;
									break;
								case -6:
								case -5:
								case KEY_NUM5:
									switch (subSelected) {
									case 0:
										if (!buying) {
											Party party = session.party;
											StringTable item = null;
											for (int k = 0; k < party.bag.length; k++) {
												if (party.bag[k] != null && k == bagIndex) {
													item = party.bag[k];
													break;
												}
											}
											// Selling pays half the price into stat 14, rounded
											// down: a price of 25 pays 12, which matches the half
											// price the bottom box shows.
											session.party.addStat(item.getFlag() >> 1, 14, false);
											session.party.takeItem(bagIndex, false);
										} else if (session.party.stats[14] < Equipment.instances[shopIndex].getFlag()) {
											showMessage(getText(16, -1), null);
										} else if (session.party.isBagFull()) {
											showMessage(getText(24, -1), null);
										} else {
											session.party.addItem(Equipment.instances[shopIndex]);
											session.party.addStat(-Equipment.instances[shopIndex].getFlag(), 14,
													false);
										}
										loop2 = false;
										break;
									case 1:
										loop2 = false;
										break;
									default:
										break;
									}
									break;
								default:
									break;
								}
								resetKeys();
								refreshScreen();
								pause(50);
							}
							subSelected = -1;
						}
						break;
					default:
						break;
					}
					break;
				case 1:
					// The top list comes from values[13]. Entries 0 and 1 open the recipe list in
					// two modes, and entry 2 leaves.
					selectedIndex = wrapIndex(selectedIndex, splitNewlines(values[13]).length, key, FLAG_LIST_NAV, 1,
							splitNewlines(values[13]).length);
					switch (key) {
					case -8:
					case -7:
						selectedIndex = 0;
						loop = false;
						break;
					case -6:
					case -5:
					case KEY_NUM5:
						switch (selectedIndex) {
						case 0:
						case 1: {
							session.shopPage = 1;
							session.shopMode = selectedIndex;
							selectedIndex = 0;
							int prev = selectedIndex;
							session.timers[4] = 0;
							resetKeys();
							boolean cooking = session.shopMode == 0;
							Vector labels = new Vector();
							listCount = 0;
							// Only rows whose column 7 is non-zero are listed, and in cooking mode
							// (shopMode 0) the party must also own both ingredients. listIndices
							// maps each visible row back to its instance and holds up to 20 rows.
							for (int k = 0; k < ItemTable.instances.length; k++) {
								if (ItemTable.instances[k].accessValue(7, 0, null, false) != 0) {
									if (!cooking || session.party.hasItems(ItemTable.instances[k].accessValue(4, 0, null, false),
											ItemTable.instances[k].accessValue(5, 0, null, false))) {
										labels.addElement(optionLabel(k, cooking));
										listIndices[listCount++] = k;
									}
								}
							}
							String[] labelArr = new String[labels.size()];
							for (int k = 0; k < labels.size(); k++) {
								labelArr[k] = (String) labels.elementAt(k);
							}
							optionLines = labelArr;
							if (optionLines != null && optionLines.length > 0) {
								boolean listLoop = true;
								while (listLoop) {
									int key2 = pollKey();
									selectedIndex = wrapIndex(selectedIndex, optionLines.length, key2, FLAG_LIST_NAV, 1,
											optionLines.length);
									if (prev != selectedIndex) {
										prev = selectedIndex;
										session.timers[4] = 0;
									}
									switch (key2) {
									case -8:
									case -7:
										listLoop = false;
										break;
									case -6:
									case -5:
									case KEY_NUM5:
										// Cooking asks to confirm the fee from spellTable row 0,
										// column 11, and checks the money again. It then takes one
										// of each ingredient, adds the product built from its id
										// and deducts the fee. In the other mode confirm does
										// nothing, so the list can only be browsed.
										if (session.shopMode == 0 && confirm(new StringBuffer().append(getText(17, -1))
												.append(cellValue(spellTable, 0, 11, 0, null, false)).toString())) {
											if (session.party.stats[14] < cellValue(spellTable, 0, 11, 0, null, false)) {
												showMessage(getText(16, -1), null);
												break;
											}
											int[] recipe;
											if (listCount > 0) {
												int itemId = listIndices[selectedIndex];
												if (session.party.hasItems(ItemTable.instances[itemId].accessValue(4, 0, null, false),
														ItemTable.instances[itemId].accessValue(5, 0, null, false))) {
													recipe = new int[4];
													recipe[0] = ItemTable.instances[itemId].accessValue(8, 0, null, false);
													recipe[1] = ItemTable.instances[itemId].accessValue(4, 0, null, false);
													recipe[2] = ItemTable.instances[itemId].accessValue(5, 0, null, false);
													recipe[3] = ItemTable.instances[itemId].accessValue(6, 0, null, false);
												} else {
													recipe = null;
												}
											} else {
												recipe = null;
											}
											if (recipe != null) {
												session.party.takeItem(session.party.findItem(recipe[1]), false);
												session.party.takeItem(session.party.findItem(recipe[2]), false);
												session.party.addItem(createObject(recipe[3]));
												session.party.addStat(-cellValue(spellTable, 0, 11, 0, null, false), 14,
														false);
												// The success message names the label up to its '='.
												showMessage(new StringBuffer().append(getText(18, -1))
														.append(optionLines[selectedIndex].substring(0,
																optionLines[selectedIndex].indexOf("=")))
														.toString(), null);
											}
											listLoop = false;
										}
										break;
									default:
										break;
									}
									resetKeys();
									if (loop) {
										refreshScreen();
										pause(50);
									}
								}
							} else {
								// With nothing to list, an explanatory text replaces the list, and
								// selectedIndex -1 switches paint to the text layout until back is
								// pressed.
								optionLines = wrapLines(getText(session.shopMode == 0 ? 15 : 14, -1), screenWidth - 20);
								selectedIndex = -1;
								boolean waitLoop = true;
								while (waitLoop) {
									switch (pollKey()) {
									case -8:
									case -7:
										waitLoop = false;
										break;
									default:
										break;
									}
									resetKeys();
									if (loop) {
										refreshScreen();
										pause(50);
									}
								}
							}
							// Returning puts the top-list cursor back on the mode just used.
							selectedIndex = session.shopMode;
							session.shopPage = 0;
							break;
						}
						case 2:
							selectedIndex = 0;
							loop = false;
							break;
						default:
							break;
						}
						break;
					default:
						resetKeys();
						break;
					}
					break;
				default:
					break;
				}
			}
			resetKeys();
			if (loop) {
				refreshScreen();
				pause(50);
			}
		}
	}

	private static String optionLabel(int itemIdx, boolean isCooking) {
		// Cooking labels read "product=first+second", built from columns 3, 1 and 2; other labels
		// are column 0.
		String[] arg = { "" };
		if (isCooking) {
			StringBuffer sb = new StringBuffer();
			ItemTable.instances[itemIdx].accessValue(3, 0, arg, false);
			sb.append(arg[0]);
			sb.append("=");
			ItemTable.instances[itemIdx].accessValue(1, 0, arg, false);
			sb.append(arg[0]);
			sb.append("+");
			ItemTable.instances[itemIdx].accessValue(2, 0, arg, false);
			sb.append(arg[0]);
			arg[0] = sb.toString();
		} else {
			ItemTable.instances[itemIdx].accessValue(0, 0, arg, false);
		}
		return arg[0];
	}

	private void drawShopScreen(Graphics g) {
		short itemCellW = getCellRight(uiSprites, 6, 0);
		short itemCellH = getCellBottom(uiSprites, 6, 0);
		short equipCellW = getCellRight(uiSprites, 6, 1);
		short equipCellH = getCellBottom(uiSprites, 6, 1);
		int itemCount;
		// With more shop items than bag columns, the grid keeps the bag's width and adds rows, so
		// 11 items and 4 columns give 3 rows. Fewer items fill a single row, with gridRows taken
		// from bagRows.
		if ((itemCount = (Equipment.getEntries().size() - 2) / 2) > bagCols) {
			gridCols = bagCols;
			gridRows = itemCount / gridCols + (itemCount % gridCols == 0 ? 0 : 1);
		} else {
			gridCols = itemCount;
			gridRows = bagRows;
		}
		int startX = (screenWidth - gridCols * itemCellW) / 2;
		int startX2 = startX + (itemCellW - equipCellW) / 2;
		int startY = 5 + (itemCellH - equipCellH) / 2;
		// The screen is split into the shop grid at the top, two text rows plus 10 pixels at the
		// bottom, and the bag in between.
		short[] topRect = { 0, 0, screenWidth, (short) (10 + gridRows * itemCellH) };
		short[] bottomRect = { 0, (short) (screenHeight - (lineHeight << 1) - 10), screenWidth,
				(short) ((lineHeight << 1) + 10) };
		short[] middleRect = { 0, topRect[3], screenWidth, (short) (screenHeight - topRect[3] - bottomRect[3]) };
		short moneyH = getCellBottom(uiSprites, 3, 10);
		short moneyW = getCellRight(uiSprites, 3, 10);
		short digitH = getCellBottom(uiSprites, 7, 0);
		short digitW = getCellRight(uiSprites, 7, 0);
		int cols = bagCols;
		int rows = bagRows;
		int bagX = middleRect[0] + (middleRect[2] - itemCellW * cols) / 2;
		int bagY = middleRect[1] + (middleRect[3] - moneyH - 2 - itemCellH * rows) / 2;
		int bagIconX = bagX + (itemCellW - equipCellW) / 2;
		int bagIconY = bagY + (itemCellH - equipCellH) / 2;
		int moneyX = middleRect[0] + (middleRect[2] - moneyW - 2 - digitW * statDigits) / 2;
		int moneyY = bagY + itemCellH * bagRows + 2;
		int moneyDigitX = moneyX + moneyW + 2;
		int moneyDigitY = moneyY + (moneyH - digitH) / 2;
		int countX = bagIconX + itemCellW - digitW - 1;
		int countY = bagIconY + itemCellH - digitH - 1;
		drawFrameBox(g, topRect, dialogFrame, 1);
		for (int row = 0; row < gridRows; row++) {
			for (int col = 0; col < gridCols; col++) {
				drawGroup(g, uiSprites, startX + col * itemCellH, 5 + row * itemCellW, 6, 0);
				// Grid cells past the item count draw only the background cell.
				if (col + row * gridCols < itemCount) {
					drawGroup(g, uiSprites, startX2 + col * itemCellH, startY + row * itemCellW, 6,
							1 + Equipment.instances[col + row * gridCols].getKind());
				}
				if (shopIndex / gridCols == row && shopIndex % gridCols == col) {
					g.setClip(startX + col * itemCellH, 5 + row * itemCellW, itemCellW, itemCellH);
					g.setColor(colorPalette[0]);
					g.drawRect(startX + col * itemCellH, 5 + row * itemCellW, itemCellW - 1, itemCellH - 1);
				}
			}
		}
		drawFrameBox(g, middleRect, dialogFrame, 1);
		for (int col = 0; col < cols; col++) {
			for (int row = 0; row < rows && col + row * bagCols < session.party.bag.length; row++) {
				drawGroup(g, uiSprites, bagX + col * itemCellH, bagY + row * itemCellW, 6, 0);
				if (session.party.bag[col + row * cols] != null) {
					drawGroup(g, uiSprites, bagIconX + col * itemCellH, bagIconY + row * itemCellW, 6,
							1 + session.party.bag[col + row * cols].getKind());
				}
				// ShopTable items pick the highlight colour from column 12; other entries use
				// palette colour 0.
				int color = 0;
				if (session.party.bag[col + row * cols] != null) {
					if (session.party.bag[col + row * cols] instanceof Equipment) {
						// Equipment shows a count badge from Party.itemCounts in frame 7.
						drawGroup(g, uiSprites, countX + col * itemCellH, countY + row * itemCellW, 7,
								20 + Party.itemCounts[col + row * cols]);
					}
					if (session.party.bag[col + row * cols] instanceof ShopTable) {
						color = session.party.bag[col + row * cols].accessValue(12, 0, null, false);
					}
				}
				if (bagIndex / cols == row && bagIndex % cols == col) {
					g.setClip(bagX + col * itemCellH, bagY + row * itemCellW, itemCellW, itemCellH);
					g.setColor(colorPalette[color]);
					g.drawRect(bagX + col * itemCellH, bagY + row * itemCellW, itemCellW - 1, itemCellH - 1);
				}
			}
		}
		drawGroup(g, uiSprites, moneyX, moneyY, 3, 10);
		drawDigits(g, moneyDigitX, moneyDigitY, 7, 7, digitW, session.party.stats[14], 20, false);
		drawFrameBox(g, bottomRect, dialogFrame, 1);
		// The bottom box shows half the price for bag items and the full price for shop items,
		// followed by the item's text.
		if (bagIndex != -1 && session.party.bag[bagIndex] != null) {
			drawTitledBox(g, bottomRect, session.party.bag[bagIndex].describe(),
					new StringBuffer().append("\u4ef7\u683c").append(session.party.bag[bagIndex].getFlag() / 2)
							.append("\uff0c").append(session.party.bag[bagIndex].toString()).toString());
		}
		if (shopIndex != -1 && shopIndex < itemCount && Equipment.instances[shopIndex] != null) {
			drawTitledBox(g, bottomRect, Equipment.instances[shopIndex].describe(),
					new StringBuffer().append("\u4ef7\u683c").append(Equipment.instances[shopIndex].getFlag())
							.append("\uff0c").append(Equipment.instances[shopIndex].toString()).toString());
		}
		if (subSelected != -1) {
			drawSubMenu(g, -1, -1, splitNewlines(values[shopIndex != -1 ? 29 : 30]), 0);
		}
	}

	private void drawScrollList(Graphics g, int x, int y, int width, int height, String[] strings, int rowIndex) {
		int[] widths = new int[strings.length];
		int maxWidth = measureWidest(strings, widths, false);
		// The rows that fit are (height - 50) / lineHeight, which is 6 for height 128 and
		// lineHeight 12. A longer list scrolls so that the selected row stays last in view and
		// shows bobbing arrows; a shorter one is centred vertically.
		int rows = (height - 50) / lineHeight;
		drawFrame(g, 0, 0, width, height, dialogFrame, 1);
		int offsetX = (width - maxWidth) / 2;
		int offsetY = (height - 50 - strings.length * lineHeight) / 2;
		int firstRow = 0;
		if (strings.length > rows) {
			if (rowIndex >= rows) {
				firstRow = rowIndex - rows + 1;
			}
			if (rowIndex < strings.length - 1) {
				drawGroup(g, dialogFrame, width - getCellRight(dialogFrame, 2, 1),
						height - getCellBottom(dialogFrame, 2, 1) - (session.timers[3] % 8 / 4 == 0 ? 0 : 1), 2, 1);
			}
			if (rowIndex > 0) {
				drawGroup(g, dialogFrame, width - getCellRight(dialogFrame, 2, 0),
						1 + (session.timers[3] % 8 / 4 == 0 ? 0 : 1), 2, 0);
			}
			offsetY = 30;
		}
		g.setClip(0, 0, screenWidth, screenHeight);
		for (int i = firstRow; i < rows + firstRow && i < strings.length; i++) {
			// The selected row is red and the others are black, each centred on the widest entry.
			if (i == rowIndex) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0);
			}
			g.drawString(strings[i], offsetX + (maxWidth - widths[i]) / 2, offsetY + (i - firstRow) * lineHeight, 0);
		}
	}

	final void showMessage(String message, short[] icon) {
		// Flags 8 set no button bits, so either confirm or back closes the panel, and bit 3
		// redraws the scene afterwards.
		runTextPanel(message, 8, 0, null, icon);
	}

	final boolean confirm(String message) {
		// Flags 11 set bits 0, 1 and 3: confirm returns 1 and back returns 2.
		if (runTextPanel(message, 11, 0, null, null) == 1) {
			return true;
		}
		return false;
	}

	final int askOption(String message, String[] options) {
		int ans;
		// A low byte of 1 means the player confirmed, and bits 8 and up carry the option, so 0x201
		// returns 2; back returns -1.
		if (((ans = runTextPanel(message, 11, 0, options, null)) & 0xFF) != 1) {
			return -1;
		}
		return ans >> 8;
	}

	// slides a message panel up from the bottom and waits for a key; the option index is returned in bits 8 and up
	private int runTextPanel(String text, int optionFlags, int bgStyle, String[] options, short[] icon) {
		// The panel spans the screen width less 8 pixels. An icon narrows the text and raises the
		// minimum height to the icon's own height.
		panelWidth = (short) (screenWidth - 8);
		this.panelIcon = icon;
		int textWidth = panelWidth - 8;
		int minHeight = lineHeight << 1;
		if (this.panelIcon != null) {
			short[] cornerBounds = { 0, 0, 0, 0 };
			unionCellBounds(0, 0, this.panelIcon[0], cornerBounds, -1);
			textWidth -= cornerBounds[2] - cornerBounds[0];
			minHeight = Math.max(cornerBounds[3] - cornerBounds[1], minHeight);
		}
		panelFlags = (byte) optionFlags;
		panelHeight = (short) Math.max((panelLines = wrapMarkup(text, '|', textWidth)).length * lineHeight, minHeight);
		// Text taller than 40 pixels, or than the icon, is capped to that height and paged: 6
		// lines of 12 pixels make 72, giving pageCount 6 and height 40.
		int maxHeight = Math.max(40, minHeight);
		if (panelHeight > maxHeight) {
			pageCount = panelHeight / lineHeight;
			panelHeight = (short) maxHeight;
		} else {
			pageCount = 0;
		}
		if (options != null) {
			optionLabels = options;
			panelHeight += options.length * lineHeight;
		}
		// Any button bit adds 12 pixels for the soft-key row.
		if ((panelFlags & 7) != 0) {
			panelHeight += 12;
		}
		int result = 0;
		pageIndex = 0;
		optionCursor = 0;
		// The panel slides up in growing steps of 4, 8, 12 pixels and so on. Screen height 128 and
		// panel height 52 give 124, 116, 104, 88, then 72 after clamping.
		int revealStep = 4;
		panelY = screenHeight;
		int targetY = screenHeight - panelHeight - 4;
		while (panelY > targetY) {
			panelY -= revealStep;
			if (panelY < targetY) {
				panelY = (short) targetY;
			}
			revealStep += 4;
			refreshScreen();
			pause(10);
		}
		resetKeys();
		while (result == 0) {
			int key;
			if ((key = pollKey()) != 0) {
				// With options, up and down move the option cursor without wrapping and page down
				// when the options need more room; without options they page the text.
				if (options != null) {
					optionCursor = (byte) wrapIndex(optionCursor, options.length, key, FLAG_VERT, 1, options.length);
					if (pageCount > 0 && options.length - optionCursor > pageCount - pageIndex) {
						pageIndex++;
					}
				} else if (pageCount > 0) {
					pageIndex = wrapIndex(pageIndex, pageCount, key, FLAG_VERT, 1, pageCount);
				}
				// With no button bits either key returns 4. Bit 1 makes back return 2, bit 0 makes
				// confirm return 1, and bit 2 makes either key return 4, overriding bit 0.
				switch (key) {
				case -8:
				case -7:
					if ((panelFlags & 7) == 0) {
						result = 4;
					}
					if ((panelFlags & 2) == 2) {
						result = 2;
						break;
					}
					if ((panelFlags & 4) == 4) {
						result = 4;
					}
					break;
				case -6:
				case -5:
				case KEY_NUM5:
					if ((panelFlags & 7) == 0) {
						result = 4;
					}
					if ((panelFlags & 1) == 1) {
						result = 1;
					}
					if ((panelFlags & 4) == 4) {
						result = 4;
					}
					break;
				default:
					break;
				}
			}
			refreshScreen();
			pause(50);
		}
		resetKeys();
		this.panelIcon = null;
		// optionLabels is still set here only when options were passed, so the cursor is added to
		// the result only in that case.
		if (optionLabels != null) {
			result |= optionCursor << 8;
		}
		// Clearing panelLines removes the panel from paint.
		panelLines = null;
		optionLabels = null;
		if ((optionFlags & 8) != 0) {
			session.dirtyFlags = 127;
			refreshScreen();
		}
		return result;
	}

	public final void run() {
		// Shows /logo1.png, /logo2.png and so on, each for 10 ticks of 200 ms, until a file cannot
		// be loaded. screenState is still 0 during this, which makes paint draw logoImage.
		frameCounter = 10;
		int logoIndex = 1;
		try {
			logoImage = Image.createImage("/logo1.png");
		} catch (IOException e) {
		}
		while (frameCounter > 0) {
			frameCounter--;
			if (frameCounter <= 0) {
				frameCounter = 10;
				logoIndex++;
				try {
					logoImage = Image.createImage(new StringBuffer().append("/logo").append(logoIndex).append(".png")
							.toString());
				} catch (IOException e) {
					frameCounter = 0;
				}
			}
			if (frameCounter <= 0) {
				loadImageSet(1, menuPanels, true);
				resetKeys();
				setScreen((byte) 6);
				// ask whether to enable sound
				while (true) {
					int key;
					// The -6 key turns sound on and starts the music; -7 leaves it off.
					if ((key = pollKey()) == -6) {
						soundOn = true;
						playBgm();
						break;
					}
					if (key == -7) {
						soundOn = false;
						break;
					}
					refreshScreen();
					pause(50);
				}
				setScreen((byte) 1);
				logoImage = null;
				break;
			}
			pause(200);
			refreshScreen();
		}
		// Each intro frame shows for two 50 ms ticks, and an empty set ends the intro at once.
		loadImageSet(14, introFrames, true);
		introPlaying = true;
		int introLength = 0;
		if (introFrames.size() >= 2) {
			introLength = ((short[]) introFrames.elementAt(1)).length;
		}
		frameCounter = 0;
		while (introPlaying) {
			if (introLength == frameCounter / 2) {
				introPlaying = false;
				releaseImages(introFrames);
				setScreen((byte) 2);
				break;
			}
			refreshScreen();
			pause(50);
			frameCounter++;
		}
		frameCounter = 0;
		refreshScreen();
		// The loading order matters: dialogFrame is needed by every panel, loadMenus fills the
		// tables, and the GameWorld is then built with the map count.
		setLoadPercent(2);
		loadImageSet(2, dialogFrame, true);
		loadMenus();
		setLoadPercent(80);
		session = new GameWorld(this, resolutionTable[5] == null ? 0 : resolutionTable[5].length);
		setLoadPercent(100);
		setLoadPercent(-1);
		refreshScreen();
		setScreen((byte) 100);
		menuIndex = 0;
		refreshScreen();
		try {
			long timer = System.currentTimeMillis();
			// The main loop is paced to one tick per 50 ms and sleeps only for the time left after
			// the work.
			while (!stopFlag) {
				// While the canvas is hidden the loop only idles.
				if (hiddenFlag) {
					pause(50);
				} else {
					switch (screenState) {
					case 100:
						playBgm();
						// The title menu blocks in runMenuLoop, and the chosen entry is handled
						// before the next tick.
						handleMenuAction(runMenuLoop(wrapMarkup(values[0], '|', screenWidth - 8), 3, -1,
								screenHeight - lineHeight * 3 - 10, false));
						resetKeys();
						break;
					case 101: {
						int key = pollKey();
						if (paused) {
							refreshScreen();
							break;
						}
						// A true result from the world sends the player back to the title menu.
						if (session.handleKey(key)) {
							setScreen((byte) 100);
							menuIndex = 0;
							break;
						}
						if (key != 0 && !session.isBusy()) {
							switch (key) {
							case -9:
							case -6:
								// The in-game menu is not offered on stage 100. Save slots 0 to 4
								// are suspended while it is open and resumed afterwards.
								if (GameWorld.stageIndex != 100) {
									for (int i = 0; i < 5; i++) {
										SaveSlot.suspend(i);
									}
									resetKeys();
									setMenuTab((byte) 0);
									layoutSection(0);
									session.applyMenuChoice(runMenuLoop(wrapMarkup(values[1], '|', screenWidth - 8),
											values[1].length(), -1, -1, true));
									for (int i = 0; i < 5; i++) {
										SaveSlot.resume(i);
									}
									menuIndex = 0;
								}
								resetKeys();
								break;
							default:
								break;
							}
							break;
						}
						// Scene value 7 runs the recipe screens and 6 the shop; both call
						// sceneValue(0, 4, true) when they end.
						if (session.sceneValue(0, 0, false) == 7) {
							runMode(1);
							session.sceneValue(0, 4, true);
							break;
						}
						if (session.sceneValue(0, 0, false) == 6) {
							runMode(0);
							session.sceneValue(0, 4, true);
						}
						break;
					}
					default:
						break;
					}
				}
				long now;
				if ((now = System.currentTimeMillis()) - timer < 50L) {
					Thread.sleep(50L - (now - timer));
				}
				timer = System.currentTimeMillis();
				frameCounter++;
			}
			return;
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
	}

	private void showTextPage(int nMax, byte prevState) {
		// Blocks until back is pressed. selectedIndex is the scroll row that drawScrollList uses,
		// and leaving restores prevState and clears the help and about flags.
		System.out.println(new StringBuffer().append("nMax=").append(nMax).toString());
		pageCount = nMax;
		selectedIndex = 0;
		boolean loop = true;
		frameCounter = 0;
		refreshScreen();
		while (loop) {
			int key;
			if ((key = pollKey()) != 0) {
				selectedIndex = stepIndex(selectedIndex, nMax, key, FLAG_VERT);
				switch (key) {
				case -8:
				case -7:
					loop = false;
					this.screenState = prevState;
					resetKeys();
					helpOpen = false;
					aboutOpen = false;
					session.dirtyFlags = 127;
					break;
				default:
					break;
				}
				refreshScreen();
			}
			frameCounter++;
			pause(50);
		}
	}

	private void handleMenuAction(int menuResult) {
		// Entries: 0 new game, 1 continue, 2 sound toggle, 3 about, 4 help, 5 exit.
		switch (menuResult) {
		case 0: {
			refreshScreen();
			// An existing save must be confirmed before it is cleared.
			if (GameWorld.hasSave() && !GameWorld.confirmNewGame()) {
				break;
			}
			GameWorld.clearSave();
			releaseImages(menuPanels);
			session.startNewGame();
			setScreen((byte) 101);
			// The in-game image sets must be loaded before layoutPanels, which measures their
			// cells.
			loadImageSet(4, uiSprites, true);
			loadImageSet(5, buttonSprites, true);
			layoutPanels();
			return;
		}
		case 1:
			refreshScreen();
			if (GameWorld.hasSave()) {
				releaseImages(menuPanels);
				if (session.loadGame(false)) {
					loadImageSet(4, uiSprites, true);
					loadImageSet(5, buttonSprites, true);
					layoutPanels();
					setScreen((byte) 101);
					menuIndex = 0;
					return;
				}
				// A failed load restores the title art released above.
				loadImageSet(1, menuPanels, true);
				break;
			}
			showMessage(getText(10, -1), null);
			return;
		case 2:
			soundMenuOpen = true;
			// Loops until back is pressed, toggling sound on confirm; paint draws the sound list
			// while soundMenuOpen is set.
			while (soundMenuOpen) {
				switch (pollKey()) {
				case -8:
				case -7:
					session.dirtyFlags = 127;
					soundMenuOpen = false;
					break;
				case -6:
				case -5:
				case KEY_NUM5:
					soundOn = !soundOn;
					playBgm();
					break;
				default:
					break;
				}
				resetKeys();
				refreshScreen();
			}
			break;
		case 3:
		case 4: {
			if (menuResult == 3) {
				aboutOpen = true;
			} else {
				helpOpen = true;
			}
			byte prevState = this.screenState;
			setScreen((byte) menuResult);
			if (menuResult == 3) {
				showTextPage(wrapMarkup(CatMID.instance.getString(65538), '|', screenWidth - 8).length, prevState);
				return;
			}
			showTextPage(helpLines.length, prevState);
			break;
		}
		case 5:
			if (GameWorld.confirmExit()) {
				// Stops the run loop and ends the application through the CatMID instance.
				stopFlag = true;
				CatMID.instance.destroyApp(true);
				CatMID.instance.notifyDestroyed();
				CatMID.instance = null;
				return;
			}
			setScreen((byte) 100);
			menuIndex = 0;
			return;
		default:
			break;
		}
	}

	final void slideTransition(int speed) {
		// A positive speed shrinks the stripes from 9 pixels to below 0, repainting every 10 ms,
		// then clears slideDir. A negative speed grows them from 1 to past 10 and leaves slideDir
		// set, so the screen stays covered until a later call clears it.
		slideDir = (byte) session.random(4);
		if (speed > 0) {
			slideOffset = 9;
			while (slideOffset >= 0) {
				session.dirtyFlags = 127;
				refreshScreen();
				pause(10);
				slideOffset -= speed;
			}
			slideDir = -1;
			session.dirtyFlags = 127;
			return;
		}
		slideOffset = 1;
		while (slideOffset <= 10) {
			refreshScreen();
			pause(10);
			slideOffset -= speed;
		}
	}

	protected final void paint(Graphics g) {
		// Re-reads the canvas size on every paint so the layout follows any change.
		initScreenSize();
		g.setFont(font);
		// While paused, only the scene and two fixed text lines are shown.
		if (paused) {
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			if (screenState == 101) {
				session.drawScene(g);
			}
			g.setColor(0xFFFFFF);
			g.drawString("\u6682\u505c", screenWidth >> 1, screenHeight - g.getFont().getHeight() * 3,
					Graphics.TOP | Graphics.HCENTER);
			g.drawString("\u6309\u952e\uff1a0", screenWidth >> 1, screenHeight - (g.getFont().getHeight() << 1),
					Graphics.TOP | Graphics.HCENTER);
			return;
		}
		// The help and about pages take the whole screen and are drawn by the code at the end of
		// this method.
		if (!helpOpen && !aboutOpen) {
			if (soundMenuOpen) {
				drawScrollList(g, 0, 0, screenWidth, screenHeight,
						wrapMarkup(new StringBuffer().append("\u58f0\u97f3        ")
								.append(soundOn ? "\u5f00" : "\u5173").toString(), '|', screenWidth - 8),
						selectedIndex);
				leftSoftKey = 6;
				rightSoftKey = 5;
				drawSoftKeys(g);
				return;
			}
			switch (screenState) {
			// The title and logo screens draw only once the menu panel set has entries. The title
			// draws background frame 0 and the highlighted entry frame 1 + menuIndex.
			case 0:
			case 100:
				leftSoftKey = 6;
				rightSoftKey = -1;
				if (menuPanels.size() > 0) {
					g.setColor(0xFFFFFF);
					g.fillRect(0, 0, screenWidth, screenHeight);
					if (screenState == 0 && logoImage != null) {
						g.drawImage(logoImage, screenWidth >> 1, screenHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
					}
					if (screenState != 0) {
						drawGroup(g, menuPanels, screenWidth >> 1, screenHeight >> 1, 0, -1);
						drawGroup(g, menuPanels, screenWidth >> 1, screenHeight >> 1, 1 + menuIndex, -1);
					}
				}
				break;
			case 1:
				g.setColor(0x000000);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// Intro frames advance once every two ticks of frameCounter.
				drawGroup(g, introFrames, screenWidth >> 1, screenHeight >> 1, frameCounter / 2, -1);
				break;
			case 6:
				g.setColor(0xFFFFFF);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// The sound prompt takes its text lines from values[4] and values[5].
				g.drawString(takeLine(values[4], 6), 0, 0, 0);
				drawStyledString(g, screenWidth >> 1, screenHeight >> 1, takeLine(values[4], 6), 17, 0, 0, 0);
				drawStyledString(g, 0, screenHeight, takeLine(values[5], 4), 32, 0, 0, 0);
				drawStyledString(g, screenWidth, screenHeight, takeLine(values[5], 5), 34, 0, 0, 0);
				break;
			case 101: {
				leftSoftKey = 4;
				rightSoftKey = -1;
				// timers[4] drives the scrolling description text and advances 2 pixels per paint.
				session.timers[4] += 2;
				if (GameWorld.stageIndex == 100) {
					leftSoftKey = -1;
					rightSoftKey = -1;
					g.setColor(0x000000);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.fillRect(0, 0, screenWidth, screenHeight);
				}
				session.paintWorld(g);
				// On the recipe screens, page 0 is the top list and page 1 the recipe list. In
				// mode 1 the bottom box shows the selected entry's name and recipe label.
				if (session.sceneValue(0, 0, false) == 7) {
					leftSoftKey = 6;
					rightSoftKey = 5;
					switch (session.shopPage) {
					case 0:
						drawScrollList(g, 0, 0, screenWidth, screenHeight, splitNewlines(values[13]), selectedIndex);
						break;
					case 1:
						if (optionLines != null) {
							switch (session.shopMode) {
							case 0:
								drawScrollList(g, 0, 0, screenWidth, screenHeight, optionLines, selectedIndex);
								if (selectedIndex == -1) {
									leftSoftKey = -1;
									rightSoftKey = 5;
								}
								break;
							case 1:
								if (selectedIndex != -1) {
									drawScrollList(g, 0, 0, screenWidth, screenHeight - ((lineHeight << 1) + 20),
											optionLines, selectedIndex);
									drawTitledBox(g, new short[] { 0, (short) (screenHeight - (lineHeight << 1) - 20),
											screenWidth, (short) ((lineHeight << 1) + 20) },
											optionLabel(listIndices[selectedIndex], false),
											optionLabel(listIndices[selectedIndex], true));
									break;
								}
								leftSoftKey = -1;
								rightSoftKey = 5;
								drawScrollList(g, 0, 0, screenWidth, screenHeight, optionLines, selectedIndex);
								break;
							default:
								break;
							}
						}
						break;
					default:
						break;
					}
					break;
				}
				if (session.sceneValue(0, 0, false) == 6) {
					leftSoftKey = 6;
					rightSoftKey = 5;
					drawShopScreen(g);
					break;
				}
				// While the world is busy and no menu is open, nothing more is drawn.
				if (session.isBusy() && activeMenu == null) {
					break;
				}
				if (activeMenu != null) {
					if (screenState != 100 && screenState != 2) {
						g.setColor(0xAD9B7A);
						g.fillRect(0, 0, screenWidth, screenHeight);
						leftSoftKey = 6;
						rightSoftKey = 5;
						drawGroup(g, uiSprites, screenWidth / 2, screenHeight / 2, 0, -1);
						drawTabColumn(g, tabRect, menuIndex);
						drawPanel(g, upperRect);
						drawPanel(g, lowerRect);
						// Sections 1 to 6 are: status and attributes, bag, equipment, unlocks, map
						// text, and the system menu.
						switch (menuIndex + 1) {
						case 1:
							drawStatus(g, upperRect);
							drawAttributes(g, lowerRect);
							break;
						case 2:
							drawBag(g, upperRect);
							if (selectedIndex != -1 && session.party.bag[selectedIndex] != null) {
								drawTitledBox(g, lowerRect, session.party.bag[selectedIndex].describe(),
										session.party.bag[selectedIndex].toString());
							}
							if (subSelected != -1) {
								drawSubMenu(g, -1, -1, subItems, subMode);
							}
							break;
						case 3:
							drawEquipped(g, upperRect);
							if (selectedIndex != -1 && Party.equipped[selectedIndex] != null) {
								drawTitledBox(g, lowerRect, Party.equipped[selectedIndex].describe(),
										Party.equipped[selectedIndex].toString());
							}
							break;
						case 4:
							drawUnlockGrid(g, upperRect);
							if (selectedIndex != -1) {
								drawListBox(g, lowerRect, Party.helpTexts[selectedIndex][0],
										wrapMarkup(Party.helpTexts[selectedIndex][1], '|', lowerRect[2] - 10));
							}
							break;
						case 5: {
							String[] text = { "" };
							cellValue(mapTable, GameWorld.stageIndex, 0, 0, text, false);
							drawWrappedText(g, upperRect, text[0]);
							cellValue(mapTable, GameWorld.stageIndex, 1, 0, text, false);
							drawWrappedText(g, lowerRect, text[0]);
							drawListBox(g, lowerRect, null, wrapMarkup(text[0], '|', lowerRect[2] - 10));
							break;
						}
						case 6:
							drawSystemMenu(g, upperRect);
							break;
						default:
							break;
						}
						break;
					}
					drawGroup(g, menuPanels, screenWidth >> 1, screenHeight >> 1, 1 + menuIndex, -1);
				}
				break;
			}
			default:
				break;
			}
			// The loading bar is the logo frame's second cell clipped to loadPercent of its width,
			// so 50% of 80 px shows 40.
			if (loadPercent > 0 && loadingVisible) {
				// loading bar
				leftSoftKey = -1;
				rightSoftKey = -1;
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				short logoW = getCellRight(logoFrame, 0, 0);
				short logoH = getCellBottom(logoFrame, 0, 0);
				int logoX = screenWidth - logoW >> 1;
				int logoY = screenHeight - logoH >> 1;
				drawGroup(g, logoFrame, logoX, logoY, 0, 0);
				int filled = loadPercent * logoW / 100;
				drawGroupClipped(g, logoFrame, logoX, logoY, 0, 1, new short[] { (short) logoX, (short) logoY,
						(short) (filled + logoX), (short) (logoH + logoY) });
				if (hintLines != null) {
					// Draws in the bitwise complement of the current colour; with black set above,
					// this gives white text.
					g.setColor(~g.getColor());
					int[] widths = new int[hintLines.length];
					int maxWidth = measureWidest(hintLines, widths, false);
					int textX = (screenWidth - maxWidth) / 2;
					for (int i = 0; i < hintLines.length; i++) {
						drawMarkedText(g, hintLines[i], textX, (screenHeight - logoH >> 1) + logoH + i * lineHeight, 0,
								g.getColor());
					}
				}
			} else if (panelLines != null) {
				// Options are listed below the text rows, with the selected one highlighted and
				// bracketed by arrow cells; rows past the panel bottom are not drawn.
				int panelX = (screenWidth - panelWidth) / 2;
				short top = this.panelY;
				int y1 = top + panelHeight;
				drawPanelText(g, panelX, top, panelWidth, panelHeight, panelLines, pageIndex, panelIcon);
				g.setClip(panelX, top, panelWidth, panelHeight);
				if (optionLabels != null) {
					int optionY = top + (panelLines.length * lineHeight + 2);
					int optionX = panelX + panelWidth / 2;
					for (int i = 0; i < optionLabels.length && optionY < y1; optionY += lineHeight, i++) {
						int halfWidth = font.stringWidth(optionLabels[i]) / 2;
						String label = optionLabels[i];
						int labelColor = i == optionCursor ? 0x9200B1 : 0x700088;
						g.setColor(0xCFCFCF);
						g.drawString(label, optionX - halfWidth + 1, optionY + 1, Graphics.TOP | Graphics.LEFT);
						g.setColor(labelColor);
						g.drawString(label, optionX - halfWidth, optionY, Graphics.TOP | Graphics.LEFT);
						if (i == optionCursor) {
							drawGroup(g, dialogFrame, optionX - halfWidth - 2, optionY + lineHeight / 2, 2, 0);
							drawGroup(g, dialogFrame, optionX + halfWidth + 2, optionY + lineHeight / 2, 2, 1);
						}
					}
				}
				g.setClip(0, 0, screenWidth, screenHeight);
				// Without button bits a continue marker blinks, visible in two of every three
				// 3-tick phases.
				if ((panelFlags & 7) == 0 && frameCounter / 3 % 3 != 0) {
					drawGroup(g, dialogFrame, screenWidth - 1, y1 + 2, 1, 3);
				}
				if ((panelFlags & 7) != 0) {
					leftSoftKey = 6;
					rightSoftKey = 5;
				} else {
					leftSoftKey = -1;
					rightSoftKey = -1;
				}
			}
			// The stripe transition draws bands slideOffset thick every 10 pixels across the
			// screen, running top-down (1), bottom-up (3), left to right (0) or right to left (2).
			if (slideDir >= 0) {
				boolean loop = true;
				int progress = 0;
				while (loop) {
					int x;
					int y;
					short w;
					short h;
					switch (slideDir) {
					case 1:
					case 3:
						if (progress + 10 >= screenHeight) {
							loop = false;
						}
						y = slideDir == 1 ? progress : screenHeight - progress - slideOffset;
						x = 0;
						w = screenWidth;
						h = slideOffset;
						break;
					default:
						if (progress + 10 >= screenWidth) {
							loop = false;
						}
						x = slideDir == 0 ? progress : screenWidth - progress - slideOffset;
						y = 0;
						w = slideOffset;
						h = screenHeight;
						break;
					}
					g.setColor(0);
					g.fillRect(x, y, w, h);
					progress += 10;
				}
			}
			// The soft keys are drawn last, over everything else.
			drawSoftKeys(g);
			return;
		}
		drawScrollList(g, 0, 0, screenWidth, screenHeight,
				aboutOpen ? wrapMarkup(CatMID.instance.getString(65538), '|', screenWidth - 8) : helpLines,
				selectedIndex);
		leftSoftKey = -1;
		rightSoftKey = 5;
		drawSoftKeys(g);
	}

	private void drawSoftKeys(Graphics g) {
		// The left cell sits at the bottom-left corner and the right cell is aligned to the
		// bottom-right, both from frame 2 of dialogFrame.
		if (leftSoftKey != -1) {
			drawGroup(g, dialogFrame, 0, screenHeight - getCellBottom(dialogFrame, 2, leftSoftKey), 2, leftSoftKey);
		}
		if (rightSoftKey != -1) {
			drawGroup(g, dialogFrame, screenWidth - getCellRight(dialogFrame, 2, rightSoftKey),
					screenHeight - getCellBottom(dialogFrame, 2, rightSoftKey), 2, rightSoftKey);
		}
	}

	protected final void resetKeys() {
		// Forgets the held key and all repeat timers; the loops call this after acting so that a
		// key is handled once.
		releasePending = 0;
		heldKey = 0;
		repeatDelay = 0;
		repeatTimer = 0;
	}

	// returns the held key, or -1000 while the repeat delay runs
	private int pollKey() {
		// Called once per loop tick. A fresh press (repeatDelay -1) returns its key and sets a
		// delay of 4; the next 4 polls return -1000, after which the key repeats on every poll. A
		// pending release clears the key and starts a 16-poll window in which a new press skips
		// the delay. While paused, only KEY_NUM0 gets through.
		int key = 0;
		if (repeatTimer > 0) {
			repeatTimer--;
		}
		if (repeatDelay > 0) {
			repeatDelay--;
			key = -1000;
		} else if (heldKey != 0) {
			key = heldKey;
			if (repeatDelay < 0) {
				repeatDelay = 4;
			}
		}
		if (releasePending != 0) {
			releasePending = 0;
			heldKey = 0;
			repeatDelay = 0;
			repeatTimer = 16;
		}
		if (paused && key != KEY_NUM0) {
			return 0;
		}
		return key;
	}

	protected final void keyReleased(int keyCode) {
		// Only marks the release; pollKey clears the key on its next call, so a tap between two
		// polls is still seen once.
		if (heldKey != 0) {
			releasePending = -1;
			if (repeatTimer <= 0) {
				repeatTimer = 8;
			}
		}
	}

	protected final void keyPressed(int keyCode) {
		// The key code is first remapped through keyMap, using the first matching pair.
		if (keyMap != null) {
			for (int i = 0; i < keyMap.length; i += 2) {
				if (keyCode == keyMap[i]) {
					keyCode = keyMap[i + 1];
					break;
				}
			}
		}
		// The 0 key toggles pause: music stops on pause and restarts on resume.
		if (keyCode == KEY_NUM0) {
			paused = !paused;
			if (paused) {
				stopMusic();
			} else {
				playBgm();
				if (session != null) {
					session.dirtyFlags = 7;
				}
			}
		}
		// Repeated press events of the held key change nothing. A new key pressed after an idle
		// spell gets the initial delay, while one pressed while another is held, or just after a
		// release, repeats at once.
		if (heldKey != keyCode) {
			if (heldKey == 0 && repeatTimer <= 0) {
				repeatDelay = -1;
			} else {
				repeatDelay = 0;
			}
			heldKey = keyCode;
			releasePending = 0;
		}
	}

	protected final void hideNotify() {
		// Leaving the screen pauses the game and stops the music. showNotify does not unpause, so
		// the player resumes with the 0 key.
		hiddenFlag = true;
		stopMusic();
		paused = true;
	}

	protected final void showNotify() {
		// Forces a full redraw when the canvas returns.
		hiddenFlag = false;
		if (session != null) {
			session.dirtyFlags = 127;
		}
	}

	public final int getMarker(int seqIndex) {
		// Returns the last entry of a frame sequence when its top two bits are 10, as in
		// 0x80000005, and -1 otherwise.
		int last;
		if ((last = frameSeqs[seqIndex][frameSeqs[seqIndex].length - 1]) >> 30 == -2) {
			return last;
		}
		return -1;
	}

	public final int getValue(int index) {
		// Negative indices give 0.
		if (index < 0) {
			return 0;
		}
		return valueTable[index];
	}

	private void layoutPanels() {
		// Screens up to 176 pixels wide use the whole screen; wider ones get a centred 176 by 204
		// panel.
		if (screenWidth <= 176) {
			panelRect[2] = screenWidth;
			panelRect[3] = screenHeight;
		} else {
			panelRect[2] = 176;
			panelRect[3] = 204;
		}
		panelRect[0] = (short) ((screenWidth - panelRect[2]) / 2);
		panelRect[1] = (short) ((screenHeight - panelRect[3]) / 2);
		short[] boundsArr2 = new short[4];
		// The tab column is as wide as frame 2 of uiSprites plus the padding.
		getGroupSize(uiSprites, 2, boundsArr2, 0);
		tabRect[0] = panelRect[0];
		tabRect[1] = panelRect[1];
		tabRect[2] = (short) (boundsArr2[2] + padding);
		tabRect[3] = panelRect[3];
		colX = (short) (tabRect[0] + padding);
		textX = (short) (colX + (getCellRight(uiSprites, 2, 0) - getCellRight(uiSprites, 1, 0)) / 2);
		// The tab rows are centred vertically: six 20-pixel rows with spacing 2 in a 204-pixel
		// column start 37 pixels down.
		rowTop = (short) (tabRect[1]
				+ (tabRect[3] - spacing * (visibleRows - 1) - getCellBottom(uiSprites, 2, 0) * visibleRows) / 2);
		textTop = (short) (rowTop + (getCellBottom(uiSprites, 2, 0) - getCellBottom(uiSprites, 1, 0)) / 2);
		rowStep = (short) (spacing + getCellBottom(uiSprites, 2, 0));
		contentRect[0] = (short) (panelRect[0] + tabRect[2]);
		contentRect[1] = panelRect[1];
		contentRect[2] = (short) (panelRect[2] - tabRect[2]);
		contentRect[3] = panelRect[3];
		upperRect[0] = (short) (panelRect[0] + tabRect[2]);
		upperRect[1] = panelRect[1];
		upperRect[2] = (short) (panelRect[2] - tabRect[2]);
		upperRect[3] = panelRect[3];
		// The bag grid is sized for section 1's layout, and then the layout for the current
		// section is restored.
		layoutSection(1);
		computeGrid(upperRect);
		layoutSection(menuIndex);
	}

	// splits the content area into an upper and lower part using the layout table row
	private void layoutSection(int idx) {
		// With row 1 {8, 4, 5} and a 204-pixel panel, the upper part is (204 - 5) * 8 / 12 = 132
		// pixels high, and the lower part starts 5 pixels below it with 67 pixels. Row 5 makes the
		// lower part 0 high, which drawFrameBox skips. idx must be a valid layoutTable row.
		resetKeys();
		upperRect[0] = (short) (panelRect[0] + tabRect[2]);
		upperRect[1] = panelRect[1];
		upperRect[2] = (short) (panelRect[2] - tabRect[2]);
		upperRect[3] = (short) ((panelRect[3] - layoutTable[idx][gapColumn]) * layoutTable[idx][0] / layoutUnits);
		lowerRect[0] = (short) (panelRect[0] + tabRect[2]);
		lowerRect[1] = (short) (upperRect[1] + upperRect[3] + layoutTable[idx][gapColumn]);
		lowerRect[2] = (short) (panelRect[2] - tabRect[2]);
		lowerRect[3] = (short) (panelRect[3] - layoutTable[idx][gapColumn] - upperRect[3]);
	}

	private void drawTabColumn(Graphics g, short[] area, int selected) {
		// A zero-height area draws nothing.
		if (area[3] == 0) {
			return;
		}
		short hw = getCellBottom(uiSprites, 2, 3);
		short ww = getCellRight(uiSprites, 2, 3);
		short dirH = getCellBottom(uiSprites, 2, 7);
		short dirW = getCellRight(uiSprites, 2, 6);
		short cornerH = getCellBottom(uiSprites, 2, 6);
		// The edges are tiled with cells 6 and 7 of frame 2, with a last tile placed flush with
		// the end; the corners use cells 2 and 3.
		for (int y = hw + area[1]; y < area[3] + area[1] - hw - dirH; y += dirH) {
			drawGroup(g, uiSprites, area[0], y, 2, 7);
		}
		drawGroup(g, uiSprites, area[0], area[3] + area[1] - hw - dirH, 2, 7);
		for (int x = ww + area[0]; x < area[2] + area[0] - dirW; x += dirW) {
			drawGroup(g, uiSprites, x, area[1], 2, 6);
			drawGroup(g, uiSprites, x, area[1] + area[3] - cornerH, 2, 6);
		}
		drawGroup(g, uiSprites, area[0] + area[2] - dirW, area[1], 2, 6);
		drawGroup(g, uiSprites, area[0] + area[2] - dirW, area[1] + area[3] - cornerH, 2, 6);
		drawGroup(g, uiSprites, area[0], area[1], 2, 2);
		drawGroup(g, uiSprites, area[0], area[1] + area[3] - hw, 2, 3);
		// Each row draws background cell 0, or 1 when selected, and label cell k of frame 1, or k
		// + visibleRows when selected. Cell 9 marks the selected row while a section is open.
		for (int k = 0; k < visibleRows; k++) {
			int rowHighlighted = k == selected ? 1 : 0;
			int idx2 = k == selected ? k + visibleRows : k;
			drawGroup(g, uiSprites, colX, rowTop + k * rowStep, 2, rowHighlighted);
			drawGroup(g, uiSprites, textX, textTop + k * rowStep, 1, idx2);
			if (k == selected && GameWorld.menuTab != 0) {
				drawGroup(g, uiSprites, colX, rowTop + k * rowStep, 2, 9);
			}
		}
	}

	private void drawFrame(Graphics g, int x, int y, int w, int h, Vector spr, int set) {
		// Packs the rectangle as x, y, width, height and always draws with set 1.
		drawFrameBox(g, new short[] { (short) x, (short) y, (short) w, (short) h }, spr, 1);
	}

	private void drawFrameBox(Graphics g, short[] area, Vector spr, int set) {
		if (area[3] == 0) {
			return;
		}
		// The area is x, y, width, height. Fills it, tiles the left and right edges with cells 6
		// and 7 and the top and bottom with cells 4 and 5, then places corners 0 to 3. The final
		// tiles are placed flush so that the edges end exactly at the corners.
		g.setColor(0xA48367);
		g.setClip(area[0], area[1], area[2], area[3]);
		g.fillRect(area[0], area[1], area[2], area[3]);
		short hw = getCellBottom(spr, set, 1);
		short ww = getCellRight(spr, set, 1);
		short dirH = getCellBottom(spr, set, 6);
		short dirW = getCellRight(spr, set, 4);
		short cornerH = getCellBottom(spr, set, 4);
		short cornerW = getCellRight(spr, set, 7);
		for (int y1 = hw + area[1]; y1 < area[3] + area[1] - hw - dirH; y1 += dirH) {
			drawGroup(g, spr, area[0], y1, set, 6);
			drawGroup(g, spr, area[0] + area[2] - cornerW, y1, set, 7);
		}
		drawGroup(g, spr, area[0], area[3] + area[1] - hw - dirH, set, 6);
		drawGroup(g, spr, area[0] + area[2] - cornerW, area[3] + area[1] - hw - dirH, set, 7);
		for (int x1 = ww + area[0]; x1 < area[2] + area[0] - dirW; x1 += dirW) {
			drawGroup(g, spr, x1, area[1], set, 4);
			drawGroup(g, spr, x1, area[1] + area[3] - cornerH, set, 5);
		}
		drawGroup(g, spr, area[0] + area[2] - dirW, area[1], set, 4);
		drawGroup(g, spr, area[0] + area[2] - dirW, area[1] + area[3] - cornerH, set, 5);
		drawGroup(g, spr, area[0], area[1], set, 0);
		drawGroup(g, spr, area[0], area[1] + area[3] - hw, set, 1);
		drawGroup(g, spr, area[0] + area[2] - ww, area[1], set, 2);
		drawGroup(g, spr, area[0] + area[2] - ww, area[1] + area[3] - hw, set, 3);
	}

	private void drawPanel(Graphics g, short[] area) {
		// Uses frame 4 of uiSprites for the borders.
		drawFrameBox(g, area, uiSprites, 4);
	}

	private void drawSubMenu(Graphics g, int x, int y, String[] options, int firstLine) {
		// Draws a centred box sized to the widest option plus 16 pixels. Rows before firstLine are
		// skipped but still count in the height, and the subSelected row is red.
		int[] widths = new int[options.length];
		int maxWidth;
		int width = (maxWidth = measureWidest(options, widths, false)) + 16;
		int height = options.length * lineHeight + 16;
		int posX = (screenWidth - width) / 2;
		int posY = (screenHeight - height) / 2;
		int textX = posX + 8;
		int textY = posY + (height - (options.length - firstLine) * lineHeight) / 2;
		drawFrame(g, posX, posY, width, height, dialogFrame, 1);
		for (int i = firstLine; i < options.length; i++) {
			if (i == subSelected) {
				g.setColor(255, 0, 0);
			} else {
				g.setColor(0);
			}
			g.drawString(options[i], textX + (maxWidth - widths[i]) / 2, textY + (i - firstLine) * lineHeight, 0);
		}
	}

	private void drawTitledBox(Graphics g, short[] area, String title, String scrollText) {
		// The title is centred on the first row. The second row starts at the box centre and
		// scrolls left by timers[4] pixels, restarting once it has moved past: a 100-pixel box
		// with an 80-pixel text resets after 130.
		int textY = (area[3] - 2 * lineHeight + 5) / 2 + area[1];
		int textX = area[0] + (area[2] - g.getFont().stringWidth(stripMarkup(title))) / 2;
		drawFrame(g, area[0], area[1], area[2], area[3], dialogFrame, 1);
		g.setColor(0);
		drawMarkedText(g, title, textX, textY, 0, 0);
		g.setClip(area[0] + 4, area[1], area[2] - 8, area[3]);
		drawMarkedText(g, scrollText, area[0] + (area[2] >> 1) - session.timers[4], textY + lineHeight, 0, 0);
		if (session.timers[4] > (area[2] >> 1) + g.getFont().stringWidth(stripMarkup(scrollText))) {
			session.timers[4] = 0;
		}
	}

	private void drawListBox(Graphics g, short[] area, String title, String[] lines) {
		// title may be null, in which case the list starts on the first row.
		int maxWidth = measureWidest(lines, null, true);
		int titleX = area[0] + (area[2] - g.getFont().stringWidth(stripMarkup(title))) / 2;
		int titleY = 2 + area[1];
		int textTop = (title == null ? 0 : 1) * lineHeight + titleY;
		int textX = area[0] + (area[2] - maxWidth) / 2;
		drawFrame(g, area[0], area[1], area[2], area[3], dialogFrame, 1);
		g.setColor(0);
		drawMarkedText(g, title, titleX, titleY, 0, 0);
		int visibleH;
		int fitRows = (visibleH = area[3] + area[1] - textTop - 5) / lineHeight;
		g.setClip(area[0] + 4, textTop, area[2] - 8, visibleH);
		int offsetY;
		// scroll the text when it does not fit
		if (fitRows < lines.length) {
			// The scroll starts half the visible height down, rises one pixel per 4 units of
			// timers[4] and restarts once every line has passed.
			offsetY = visibleH / 2 - (session.timers[4] >> 2);
		} else {
			offsetY = visibleH - lines.length * lineHeight >> 1;
		}
		for (int i = 0; i < lines.length; i++) {
			drawMarkedText(g, lines[i], textX, textTop + i * lineHeight + offsetY, 0, 0);
		}
		if (session.timers[4] >> 2 > lineHeight * lines.length) {
			session.timers[4] = 0;
		}
	}

	private void drawWrappedText(Graphics g, short[] area, String text) {
		// Wraps at the area width less 8 and centres the block on its widest visible line.
		String[] array = wrapMarkup(text, '|', area[2] - 8);
		int rowY = (area[3] - array.length * lineHeight) / 2 + area[1];
		int rowW = 0;
		g.setClip(area[0], area[1], area[2], area[3]);
		for (int i = 0; i < array.length; i++) {
			rowW = font.stringWidth(stripMarkup(array[i])) > rowW ? font.stringWidth(stripMarkup(array[i])) : rowW;
		}
		int rowX = (area[2] - rowW) / 2 + area[0];
		for (int i = 0; i < array.length; i++) {
			drawMarkedText(g, array[i], rowX, rowY + i * lineHeight, 0, 0);
		}
	}

	private void drawUnlockGrid(Graphics g, short[] area) {
		// Four entries sit in a row. The horizontal gap shrinks from 10 and the vertical gap from
		// 5 until the block fits the area or the gap reaches 0.
		short hw = getCellBottom(uiSprites, 5, 0);
		short ww = getCellRight(uiSprites, 5, 0);
		int yw = 10;
		int yh = 5;
		short bgH = getCellBottom(uiSprites, 9, 0);
		short bgW = getCellRight(uiSprites, 9, 0);
		int mw = ww > bgW << 1 ? ww : bgW << 1;
		int width = mw * 4 + 30;
		int height = hw + 5 + bgH;
		for (; width > area[2] && yw > 0; yw--, width = mw * 4 + yw * 3) {
		}
		for (; height > area[3] && yh > 0; yh--, height = hw + yh + bgH) {
		}
		int baseX = area[0] + (area[2] - width + mw - ww) / 2;
		int baseY = area[1] + (area[3] - height) / 2;
		int bgX = area[0] + (area[2] - width + mw - (bgW << 1)) / 2;
		int bgY = baseY + hw + yh;
		for (int k = 0; k < 4; k++) {
			drawGroup(g, uiSprites, baseX + k * (mw + yw), baseY, 5, k);
			// Locked entries are covered with cell 4. Unlocked ones show the frame 9 cell chosen
			// by unlocks[k][6], with cell 0 of frame 9 beside it.
			if (session.party.unlocks[k][3] == 0) {
				drawGroup(g, uiSprites, baseX + k * (mw + yw), baseY, 5, 4);
			} else {
				drawGroup(g, uiSprites, bgX + k * (mw + yw), bgY, 9, session.party.unlocks[k][6]);
				drawGroup(g, uiSprites, bgX + bgW + k * (mw + yw), bgY, 9, 0);
			}
			// The selected entry is outlined in white.
			if (k == selectedIndex) {
				g.setClip(baseX + k * (mw + yw), baseY, ww, hw);
				g.setColor(-1);
				g.drawRect(baseX + k * (mw + yw), baseY, ww - 1, hw - 1);
			}
		}
	}

	private void drawSystemMenu(Graphics g, short[] area) {
		// Five entries from frame 8 are stacked with a gap that shrinks from 15 until they fit.
		// Entry 3 also shows the sound switch, cell 5 when on and 6 when off, and the cursor is
		// cell 8 of frame 2.
		short hw = getCellBottom(uiSprites, 8, 0);
		short ww = getCellRight(uiSprites, 8, 0);
		short marginR = getCellRight(uiSprites, 8, 5);
		short cursorH = getCellBottom(uiSprites, 2, 8);
		short cursorW = getCellRight(uiSprites, 2, 8);
		int offset = 15;
		int height = hw * 5 + 60;
		for (; height > area[3] && offset > 0; offset--, height = hw * 5 + (offset << 2)) {
		}
		int startX = area[0] + (area[2] - ww) / 2;
		int startY = area[1] + (area[3] - height) / 2;
		int switchX = startX + ww - marginR;
		int step = offset + hw;
		int cursorX = startX + (ww - cursorW) / 2;
		int cursorY = startY + (hw - cursorH) / 2;
		for (int k = 0; k < 5; k++) {
			if (k == selectedIndex) {
				drawGroup(g, uiSprites, cursorX, cursorY + k * step, 2, 8);
			}
			drawGroup(g, uiSprites, startX, startY + k * step, 8, k);
			if (3 == k) {
				drawGroup(g, uiSprites, switchX, startY + k * step, 8, soundOn ? 5 : 6);
			}
		}
	}

	private void drawEquipped(Graphics g, short[] area) {
		// Measures the party's first animation to place it left of a six-slot list. The horizontal
		// gap shrinks from 6 and the vertical gap from 2 until the block fits.
		short[] spriteBox = new short[area.length];
		GameWorld.canvas.unionCellBounds(0, 0, session.party.frames[0][0], spriteBox, -1);
		spriteBox[2] -= spriteBox[0];
		spriteBox[3] -= spriteBox[1];
		spriteBox[0] = area[0];
		spriteBox[1] = area[1];
		short hwMid = getCellBottom(uiSprites, 3, 12);
		short wwMid = getCellRight(uiSprites, 3, 12);
		short butH = getCellBottom(uiSprites, 6, 1);
		short butW = getCellRight(uiSprites, 6, 1);
		short hwSmall = getCellBottom(uiSprites, 2, 8);
		short wwSmall = getCellRight(uiSprites, 2, 8);
		int xw = 6;
		int gapY = 2;
		int width = 6 + spriteBox[2] + wwSmall;
		int height = hwSmall * 6 + 10;
		for (; width > area[2] && xw > 0; xw--, width = xw + spriteBox[2] + wwSmall) {
		}
		for (; height > area[3] && gapY > 0; gapY--, height = hwSmall * 6 + gapY * 5) {
		}
		int offsetX = spriteBox[2] / 2 + (area[2] - width) / 2;
		int offsetY = spriteBox[3] + (area[3] - spriteBox[3] - hwMid) / 2;
		int spriteX = area[0] + offsetX;
		int spriteY = area[1] + offsetY;
		int listX = area[0] + (area[2] - width) / 2 + spriteBox[2] + xw;
		int listY = area[1] + (area[3] - height) / 2;
		int headX = listX + (wwSmall - xw - wwMid - butW) / 2;
		int headY = listY + (hwSmall - butH) / 2;
		int labelX = headX + xw + butW;
		int labelY = listY + (hwSmall - hwMid) / 2;
		int listGap = hwSmall + gapY;
		// The animation advances one frame per 4 units of timers[3] and is clipped to
		// session.clipRect.
		GameWorld.canvas.drawTileGroup(g, session.party.frames[0], spriteX, spriteY,
				session.timers[3] / 4 % session.party.frames[0].length, -1, session.clipRect);
		for (int k = 0; k < 6; k++) {
			if (k == selectedIndex) {
				drawGroup(g, uiSprites, listX, listY + k * listGap, 2, 8);
			}
			drawGroup(g, uiSprites, labelX, labelY + k * listGap, 3, k + 12);
			// Filled slots show the item's kind icon, cell kind + 1 of frame 6.
			if (Party.equipped[k] != null) {
				drawGroup(g, uiSprites, headX, headY + k * listGap, 6, Party.equipped[k].getKind() + 1);
			}
		}
	}

	private void computeGrid(short[] area) {
		// Sizes the bag grid to the area. The columns are the area width divided by the cell
		// width, so 140 pixels with 20-pixel cells give 7, and the rows fit above the money row.
		// uiSprites must be loaded, since a zero cell width divides by zero. drawBag and the
		// navigation loops read the results.
		cellW = getCellRight(uiSprites, 6, 0);
		cellH = getCellBottom(uiSprites, 6, 0);
		short hlW = getCellRight(uiSprites, 6, 1);
		short hlH = getCellBottom(uiSprites, 6, 1);
		short statH = getCellBottom(uiSprites, 3, 10);
		short statW = getCellRight(uiSprites, 3, 10);
		short digitH = getCellBottom(uiSprites, 7, 0);
		digitWidth = getCellRight(uiSprites, 7, 0);
		statDigits = 7;
		bagCols = area[2] / cellW;
		bagRows = (area[3] - statH - 2) / cellH;
		gridX = area[0] + (area[2] - cellW * bagCols) / 2;
		gridY = area[1] + (area[3] - statH - 2 - cellH * bagRows) / 2;
		innerX = gridX + (cellW - hlW) / 2;
		innerY = gridY + (cellH - hlH) / 2;
		statX = area[0] + (area[2] - statW - 2 - digitWidth * statDigits) / 2;
		statY = gridY + cellH * bagRows + 2;
		statIconX = statX + statW + 2;
		statIconY = statY + (statH - digitH) / 2;
		iconX = innerX + cellW - digitWidth - 1;
		iconY = innerY + cellH - digitH - 1;
	}

	private void drawBag(Graphics g, short[] area) {
		// The grid is recomputed for the area being drawn, so bagCols and bagRows follow the
		// current layout.
		computeGrid(area);
		for (int col = 0; col < bagCols; col++) {
			// Cells are indexed row by row (col + row * bagCols), and only indices inside the bag
			// are drawn.
			for (int row = 0; row < bagRows && col + row * bagCols < session.party.bag.length; row++) {
				drawGroup(g, uiSprites, gridX + col * cellW, gridY + row * cellH, 6, 0);
				int color = 0;
				if (session.party.bag[col + row * bagCols] != null) {
					drawGroup(g, uiSprites, innerX + col * cellW, innerY + row * cellH, 6,
							1 + session.party.bag[col + row * bagCols].getKind());
				}
				if (session.party.bag[col + row * bagCols] != null) {
					if (session.party.bag[col + row * bagCols] instanceof Equipment) {
						drawGroup(g, uiSprites, iconX + col * cellW, iconY + row * cellH, 7,
								20 + Party.itemCounts[col + row * bagCols]);
					}
					if (session.party.bag[col + row * bagCols] instanceof ShopTable) {
						color = session.party.bag[col + row * bagCols].accessValue(12, 0, null, false);
					}
				}
				if (selectedIndex / bagCols == row && selectedIndex % bagCols == col) {
					g.setClip(gridX + col * cellW, gridY + row * cellH, cellW, cellH);
					g.setColor(colorPalette[color]);
					g.drawRect(gridX + col * cellW, gridY + row * cellH, cellW - 1, cellH - 1);
				}
			}
		}
		// The money from stat 14 is shown in 7 digits below the grid.
		drawGroup(g, uiSprites, statX, statY, 3, 10);
		drawDigits(g, statIconX, statIconY, statDigits, 7, digitWidth, session.party.stats[14], 20, false);
	}

	private void drawStatus(Graphics g, short[] area) {
		// Five stat rows sit beside the party's sprite, and the gaps xw and yh shrink together
		// from 5 until the block fits.
		short[] spriteBox = new short[area.length];
		int xw = 5;
		int yh = 5;
		GameWorld.canvas.unionCellBounds(0, 0, session.party.frames[0][0], spriteBox, -1);
		spriteBox[2] -= spriteBox[0];
		spriteBox[3] -= spriteBox[1];
		spriteBox[0] = area[0];
		spriteBox[1] = area[1];
		short hwMid = getCellBottom(uiSprites, 3, 0);
		short wwMid = getCellRight(uiSprites, 3, 0);
		short hwTiny = getCellBottom(uiSprites, 7, 0);
		short wwTiny = getCellRight(uiSprites, 7, 0);
		int dist = 0;
		int width;
		for (width = spriteBox[2] + 5 + 5 + 2 + wwMid + wwTiny * 9; width > area[2] && xw > 0;
				width = spriteBox[2] + xw + yh + 2 + wwMid + wwTiny * 9) {
			xw--;
			yh--;
		}
		int offsetX = spriteBox[2] / 2 - 4 + (area[2] - width) / 2;
		int offsetY = spriteBox[3] + (area[3] - spriteBox[3] - hwMid) / 2;
		int spriteX = area[0] + offsetX;
		int spriteY = area[1] + offsetY;
		int baseX = area[0] + (area[2] - width) / 2 + spriteBox[2] + xw;
		int baseY = area[1] + (area[3] - xw * 4 - hwMid * 5) / 2;
		int digitY = baseY + (hwMid - hwTiny) / 2;
		int digitX = baseX + wwMid + yh + 10;
		int infoX = area[0] + (baseX - area[0] - wwMid - wwTiny * 3) / 2;
		int infoY = area[1] + area[3] - hwMid - 5;
		int levelX = infoX + wwMid + (wwTiny << 1);
		int levelY = infoY + (hwMid - hwTiny) / 2;
		GameWorld.canvas.drawTileGroup(g, session.party.frames[0], spriteX, spriteY,
				session.timers[3] / 4 % session.party.frames[0].length, -1, session.clipRect);
		drawGroup(g, uiSprites, infoX, infoY, 3, 11);
		// The level from stat 15 is shown in two digits.
		drawDigits(g, levelX, levelY, 2, 7, wwTiny, session.party.stats[15], 20, false);
		// Stats are read in order from index 0. Rows 0, 1 and 4 show a current and maximum pair
		// and rows 2 and 3 a single value, using indices 0-1, 2-3, 4, 5 and 6-7. Maximum values
		// use the digit cells from 10, and row 4's maximum sits 10 pixels lower.
		for (int k = 0; k < 5; k++) {
			drawGroup(g, uiSprites, baseX, baseY + k * (hwMid + xw), 3, k);
			if (k != 2 && k != 3) {
				int current = session.party.stats[dist++];
				int max = session.party.stats[dist++];
				int rowY = digitY + k * (hwMid + xw);
				drawDigits(g, digitX, rowY, 5, 7, wwTiny, current, 0, false);
				if (k == 4) {
					rowY += 10;
				}
				drawDigits(g, digitX + (wwTiny << 2), rowY, 5, 7, wwTiny, max, 10, false);
			} else {
				drawDigits(g, digitX + (wwTiny << 2), digitY + k * (hwMid + xw), 5, 7, wwTiny,
						session.party.stats[dist++], 10, false);
			}
		}
	}

	private void drawAttributes(Graphics g, short[] area) {
		// Shows stats 8 to 12 in four-digit rows. Rows 0 to 3, the stats that tab 1 raises, get a
		// button that lights up under the cursor; row 4 is the point pool in stat 12 and has no
		// button.
		int labelX = area[0] + getCellRight(uiSprites, 4, 6);
		short labelH = getCellBottom(uiSprites, 3, 0);
		short labelW = getCellRight(uiSprites, 3, 4);
		short buttonH = getCellBottom(uiSprites, 12, 0);
		int top = area[1] + (area[3] - 12 - labelH * 5) / 2;
		short digitH = getCellBottom(uiSprites, 7, 0);
		short digitW = getCellRight(uiSprites, 7, 0);
		int digitX = labelX + labelW + (area[2] - (labelX - area[0]) - labelW - digitW * 4) / 2;
		int digitY = top + (labelH - digitH) / 2;
		int buttonX = digitX + digitW * 5;
		int buttonY = top + (labelH - buttonH) / 2;
		int statIndex = 8;
		for (int k = 0; k < 5; k++) {
			drawGroup(g, uiSprites, labelX, top + k * (labelH + 3), 3, k + 5);
			drawDigits(g, digitX, digitY + k * (labelH + 3), 4, 7, digitW, session.party.stats[statIndex++], 20, false);
			if (k != 4) {
				drawGroup(g, uiSprites, buttonX, buttonY + k * (labelH + 3), 12, k == selectedIndex ? 0 : 1);
			}
		}
	}

	final void setMenuTab(byte tab) {
		// Tab 0 is the section list and has no item cursor, so selectedIndex becomes -1; any other
		// tab starts at 0.
		GameWorld.menuTab = tab;
		if (tab == 0) {
			selectedIndex = -1;
			return;
		}
		selectedIndex = 0;
	}

	final void setScreen(byte nextScreen) {
		// Music stops when switching between the title menu (100) and the game (101) in either
		// direction; playBgm later picks the track for the new screen.
		prevScreenState = this.screenState;
		this.screenState = nextScreen;
		switch (nextScreen) {
		case 100:
			if (prevScreenState == 101) {
				stopMusic();
				return;
			}
			break;
		case 101:
			if (prevScreenState == 100) {
				stopMusic();
			}
			break;
		default:
			break;
		}
	}

	final void setLoadPercent(int percent) {
		// Repaints at once; -1 hides the bar and drops the hint lines.
		loadPercent = (byte) percent;
		if (percent == -1) {
			hintLines = null;
		}
		refreshScreen();
	}

	public static int sin(int angle) {
		// Looks up whole degrees after reducing any int angle to the table range.
		return sinTable[normalizeAngle(angle)];
	}

	public static int cos(int angle) {
		// cos(a) is sin(a + 90), so cos(0) reads entry 90.
		return sinTable[(normalizeAngle(angle) + 360 + 90) % 360];
	}

	private static int normalizeAngle(int angle) {
		// Maps any angle into 0 to 359: -30 gives (360 - 390 % 360) % 360 = 330, and -360 gives 0.
		if (angle < 0) {
			angle = (360 - (360 - angle) % 360) % 360;
		} else if (angle >= 360) {
			angle %= 360;
		}
		return angle;
	}

	public static void playSound(boolean type) {
		// false plays the first hit sound and true the second. A sound that is already playing is
		// stopped and restarted. Any error is swallowed, including a player that playBgm has not
		// created yet.
		if (soundOn) {
			if (!type) {
				try {
					if (hitSound1.getState() == Player.STARTED) {
						hitSound1.stop();
						hitSound1.deallocate();
					}
					hitSound1.start();
					return;
				} catch (Exception e) {
					return;
				}
			}
			try {
				if (hitSound2.getState() == Player.STARTED) {
					hitSound2.stop();
					hitSound2.deallocate();
				}
				hitSound2.start();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	public final void playBgm() {
		// Always stops the current track first. With sound on, it starts /music_main.mid for
		// screen 100, /mid_fight1_1.mid for screen 101 and /music_main.mid otherwise. The two
		// hit-sound players are created once and then kept.
		stopMusic();
		if (soundOn) {
			switch (screenState) {
			case 100:
				loadMusic("/music_main.mid");
				startMusic();
				break;
			case 101:
				loadMusic("/mid_fight1_1.mid");
				startMusic();
				break;
			default:
				loadMusic("/music_main.mid");
				startMusic();
				break;
			}
			try {
				if (hitSound1 == null) {
					(hitSound1 = Manager.createPlayer(CatMID.screen.getClass().getResourceAsStream("/sound_hit1.wav"),
							"audio/x-wav")).prefetch();
					hitSound1.setLoopCount(1);
				}
				if (hitSound2 == null) {
					(hitSound2 = Manager.createPlayer(CatMID.screen.getClass().getResourceAsStream("/sound_hit2.wav"),
							"audio/x-wav")).prefetch();
					hitSound2.setLoopCount(1);
				}
				return;
			} catch (Exception e) {
				System.out.println(e.toString());
				return;
			}
		}
	}

	private void loadMusic(String bgmFile) {
		// stopMusic leaves bgmPlayer null, so a new player is always created here; a loop count of
		// -1 loops it without end.
		stopMusic();
		try {
			if (bgmPlayer == null) {
				(bgmPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(bgmFile), "audio/midi")).prefetch();
				bgmPlayer.setLoopCount(-1);
			}
			return;
		} catch (Exception e) {
			return;
		}
	}

	private static void startMusic() {
		// Sound is marked on even if start throws.
		if (bgmPlayer != null) {
			try {
				bgmPlayer.start();
			} catch (Exception e) {
			}
			soundOn = true;
		}
	}

	private static void stopMusic() {
		// Closing releases the player, so it cannot be restarted and the next track creates a new
		// one.
		if (bgmPlayer != null) {
			bgmPlayer.close();
			bgmPlayer = null;
		}
	}

	// rethrows a checked exception without declaring it
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// T is inferred as RuntimeException at the call sites, so the compiler asks for no throws
		// clause while the original throwable is thrown unchanged. The return type lets callers
		// write throw rethrowUnchecked(t) to end their flow.
		throw (T) thrown;
	}
}
