import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import javax.imageio.ImageIO;
import javax.sound.midi.*;
import javax.sound.sampled.*;

/**
 * Build-time resource tool. Reads the readable source in a directory (texts.txt, data.txt,
 * art.txt, map0.txt, map1.txt, ..., media.txt) and writes the game's resource files, in the
 * formats the loaders in GameCanvas and CatMID read, into an output directory:
 *
 * <pre>
 * java src/build/PackTool.java src/build/res target/classes
 * </pre>
 *
 * Every source file is lines of tokens: words, or "quoted strings" in which \n is a new line and
 * \" and \\ stand for themselves. A '#' outside quotes starts a comment.
 */
public class PackTool {
	// The palette sheet starts a new shelf of blocks beyond this width (four screen-sized blocks).
	static final int SHEET_WIDTH = 704;
	static final int TILE = 16;
	static final Pattern CELL = Pattern.compile("(\\w+):(\\d+)x(\\d+)(?:@(-?\\d+),(-?\\d+))?");

	static Path srcDir;
	static Path outDir;
	// the file and line being read, for error messages
	static String where = "";
	static List<String> values;
	static List<Integer> dataOffsets = new ArrayList<>();
	static List<Integer> uiOffsets;
	static int mapCount;
	static List<String> colourNames = new ArrayList<>();
	static List<Integer> colourRgb = new ArrayList<>();
	// per sprite: colour index, width, height; the key "colour:WxH" gives its id
	static List<int[]> sprites = new ArrayList<>();
	static Map<String, Integer> spriteIds = new HashMap<>();
	// the cell ints of each frame sequence
	static List<List<Integer>> frameSeqs = new ArrayList<>();
	// animation sets: script id, and per row its frame sequence indices
	static List<Integer> scriptIds = new ArrayList<>();
	static List<List<List<Integer>>> scripts = new ArrayList<>();
	// map character: tile sprite id, blocked flag
	static Map<String, int[]> tiles = new HashMap<>();

	// A DataOutputStream into a byte array.
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println("usage: java PackTool.java <resDir> <outDir>");
			System.exit(2);
		}
		srcDir = Path.of(args[0]);
		outDir = Path.of(args[1]);
		try {
			Files.createDirectories(outDir);
			texts();
			data();
			art();
			for (mapCount = 0; Files.exists(srcDir.resolve("map" + mapCount + ".txt")); mapCount++) {
				write("resmap" + mapCount + ".bin", map("map" + mapCount + ".txt"));
			}
			media();
			sine();
			pack();
		} catch (Exception e) {
			System.err.println("PackTool: " + where + ": " + e);
			System.exit(1);
		}
	}

	// the pack texts ("value") and the entries of the two .lng tables
	static void texts() throws IOException {
		Map<String, List<String>> lists = new HashMap<>();
		for (List<String> t : read("texts.txt")) {
			need(List.of("value", "sms", "main").contains(t.get(0)) && t.size() == 2, "expected value, sms or main and a string");
			lists.computeIfAbsent(t.get(0), k -> new ArrayList<>()).add(t.get(1));
		}
		values = lists.get("value");
		write("EN.SMS.lng", lng(lists.get("sms")));
		write("EN.MAIN.lng", lng(lists.get("main")));
	}

	/**
	 * Little-endian 16-bit total size (these two bytes included), then the data: encoding 1
	 * (UTF-16LE), the entry count, N + 1 offsets within the data (each entry's start and the last
	 * one's end), the strings.
	 */
	static byte[] lng(List<String> entries) throws IOException {
		int n = entries.size();
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		int[] offsets = new int[n + 1];
		for (int i = 0; i <= n; i++) {
			offsets[i] = 3 + 2 * (n + 1) + text.size();
			if (i < n) {
				text.writeBytes(entries.get(i).getBytes(StandardCharsets.UTF_16LE));
			}
		}
		need(2 + offsets[n] <= 0xFFFF, "text table too big");
		Out d = new Out();
		d.writeShort(Short.reverseBytes((short) (2 + offsets[n])));
		d.writeByte(1);
		d.writeShort(Short.reverseBytes((short) n));
		for (int o : offsets) {
			d.writeShort(Short.reverseBytes((short) o));
		}
		d.write(text.toByteArray());
		return d.bytes();
	}

	// data sets: "table N COLUMNS..." then its "row VALUES..." lines
	static void data() throws IOException {
		List<List<String>> columns = new ArrayList<>();
		List<List<List<String>>> rows = new ArrayList<>();
		for (List<String> t : read("data.txt")) {
			if (t.get(0).equals("table")) {
				need(num(t.get(1)) == columns.size(), "tables must be numbered 0, 1, 2, ... in order");
				columns.add(t.subList(2, t.size()));
				rows.add(new ArrayList<>());
			} else {
				need(t.get(0).equals("row") && !columns.isEmpty(), "expected table or row");
				need(t.size() - 1 == columns.get(columns.size() - 1).size(), "a row needs one value per column");
				rows.get(rows.size() - 1).add(t.subList(1, t.size()));
			}
		}
		Out d = new Out();
		for (int i = 0; i < columns.size(); i++) {
			dataOffsets.add(d.size());
			dataSet(d, columns.get(i), rows.get(i));
		}
		write("resDataSets.bin", d.bytes());
	}

	/**
	 * fieldCount, recordCount, the names, one descriptor per column, string and int field counts,
	 * then per record its strings and its ints. String columns come first; a string descriptor is
	 * slot << 8, an int one a 16-bit field at shift 0 of its own int slot.
	 */
	static void dataSet(Out d, List<String> columns, List<List<String>> rows) throws IOException {
		int strings = 0;
		while (strings < columns.size() && columns.get(strings).endsWith(":s")) {
			strings++;
		}
		d.writeShort(columns.size());
		d.writeShort(rows.size());
		for (String c : columns) {
			d.writeUTF(c.replace(":s", ""));
		}
		for (int i = 0; i < columns.size(); i++) {
			need(i < strings || !columns.get(i).endsWith(":s"), "string columns must come first in " + columns);
			d.writeInt(i < strings ? i << 8 : 16 << 24 | (i - strings) << 8 | 1);
		}
		d.writeShort(strings);
		d.writeShort(columns.size() - strings);
		for (List<String> row : rows) {
			for (int i = 0; i < row.size(); i++) {
				if (i < strings) {
					d.writeUTF(row.get(i));
				} else {
					need(num(row.get(i)) == (short) num(row.get(i)), "value out of 16-bit range: " + row.get(i));
					d.writeInt(num(row.get(i)));
				}
			}
		}
	}

	// palette colours, UI sets (written to /resUI.bin), animation sets and the map tile legend
	static void art() throws IOException {
		TreeMap<Integer, List<Integer>> sets = new TreeMap<>();
		Map<Integer, Integer> same = new HashMap<>();
		List<Integer> set = null;
		List<Integer> frame = null;
		List<List<Integer>> script = null;
		for (List<String> t : read("art.txt")) {
			String key = t.get(0);
			if (!key.equals("+")) {
				frame = null;
			}
			switch (key) {
			case "colour":
				need(!colourNames.contains(t.get(1)), "colour defined twice");
				colourNames.add(t.get(1));
				colourRgb.add(Integer.parseInt(t.get(2), 16));
				break;
			case "set":
				need(!sets.containsKey(num(t.get(1))) && !same.containsKey(num(t.get(1))), "set defined twice");
				if (t.size() == 4 && t.get(2).equals("same")) {
					same.put(num(t.get(1)), num(t.get(3)));
					set = null;
				} else {
					sets.put(num(t.get(1)), set = new ArrayList<>());
				}
				break;
			case "frame":
			case "+":
				need(set != null && t.size() > 1, "a frame needs a set and at least one cell (- for none)");
				need(frame != null || key.equals("frame"), "+ continues a frame line");
				if (frame == null) {
					set.add(frameSeqs.size());
					frameSeqs.add(frame = new ArrayList<>());
				}
				cells(frame, t.subList(1, t.size()), true);
				break;
			case "anim":
				scriptIds.add(num(t.get(1)));
				scripts.add(script = new ArrayList<>());
				set = null;
				break;
			case "row":
			case "rows":
				need(script != null, "a row needs an anim");
				int from = key.equals("rows") ? 2 : 1;
				List<Integer> row = new ArrayList<>();
				for (int i = from; i <= t.size(); i++) {
					if (i == t.size() || t.get(i).equals("|")) {
						need(i > from, "empty frame in a row");
						row.add(frameSeqs.size());
						frameSeqs.add(new ArrayList<>());
						cells(frameSeqs.get(frameSeqs.size() - 1), t.subList(from, i), false);
						from = i + 1;
					}
				}
				for (int i = key.equals("rows") ? num(t.get(1)) : 1; i > 0; i--) {
					script.add(row);
				}
				break;
			case "tile":
				need(t.get(1).length() == 1, "a tile is one character");
				tiles.put(t.get(1), new int[] { sprite(t.get(2), TILE, TILE), num(t.get(3)) });
				break;
			default:
				throw new IllegalArgumentException("unknown keyword " + key);
			}
		}
		// each set: image ids [0] (the one palette sheet), then its frame sequence indices
		Out d = new Out();
		TreeSet<Integer> all = new TreeSet<>(sets.keySet());
		all.addAll(same.keySet());
		uiOffsets = new ArrayList<>(Collections.nCopies(all.last() + 1, 0));
		for (int n : sets.keySet()) {
			need(!sets.get(n).isEmpty(), "set " + n + " has no frames");
			uiOffsets.set(n, d.size());
			shorts(d, List.of(0));
			shorts(d, sets.get(n));
		}
		for (int n = 0; n < uiOffsets.size(); n++) {
			need(sets.containsKey(n) || sets.containsKey(same.getOrDefault(n, -1)), "set " + n + " or the set it shares is missing");
			if (same.containsKey(n)) {
				uiOffsets.set(n, uiOffsets.get(same.get(n)));
			}
		}
		write("resUI.bin", d.bytes());
	}

	/**
	 * Adds cell ints: spriteId << 20 | (x + 512) << 10 | (y + 512), the sprite centred on the draw
	 * point + (x, y), or the marker 0x80000000 for "-". Without @x,y a UI cell is placed by its
	 * top-left corner and an animation cell is centred.
	 */
	static void cells(List<Integer> frame, List<String> tokens, boolean ui) {
		for (String token : tokens) {
			if (token.equals("-")) {
				frame.add(0x80000000);
				continue;
			}
			Matcher m = CELL.matcher(token);
			need(m.matches(), "bad cell " + token);
			int w = num(m.group(2));
			int h = num(m.group(3));
			int x = m.group(4) != null ? num(m.group(4)) : ui ? w / 2 : 0;
			int y = m.group(5) != null ? num(m.group(5)) : ui ? h / 2 : 0;
			need(x >= -512 && x < 512 && y >= -512 && y < 512, "offset out of range in " + token);
			frame.add(sprite(m.group(1), w, h) << 20 | (x + 512) << 10 | (y + 512));
		}
	}

	static int sprite(String colour, int w, int h) {
		String key = colour + ":" + w + "x" + h;
		if (!spriteIds.containsKey(key)) {
			need(colourNames.contains(colour), "unknown colour " + colour);
			need(w > 0 && h > 0 && w < 4096 && h < 4096 && sprites.size() < 2048, "bad sprite " + key);
			spriteIds.put(key, sprites.size());
			sprites.add(new int[] { colourNames.indexOf(colour), w, h });
		}
		return spriteIds.get(key);
	}

	/**
	 * Name, image ids [0], no map-wide strings or ints, 12 header bytes (tile width and height), 5
	 * params (start tile, direction), the enemies as (kind, tile) pairs, the blocked layer, the
	 * event layer, each event's ints, then W, H and the tile sprite id of every tile.
	 */
	static byte[] map(String file) throws IOException {
		String name = "";
		String start = "";
		int direction = 0;
		Map<String, Integer> enemies = new HashMap<>();
		List<String> eventChars = new ArrayList<>();
		List<List<Integer>> events = new ArrayList<>();
		List<String> rows = new ArrayList<>();
		for (List<String> t : read(file)) {
			switch (t.get(0)) {
			case "name":
				name = t.get(1);
				break;
			case "start":
				start = t.get(1);
				direction = num(t.get(2));
				break;
			case "enemy":
				enemies.put(t.get(1), num(t.get(2)));
				break;
			case "event":
				need(t.size() > 2, "an event needs at least one int");
				eventChars.add(t.get(1));
				events.add(new ArrayList<>());
				for (String v : t.subList(2, t.size())) {
					events.get(events.size() - 1).add(num(v));
				}
				break;
			case "row":
				rows.add(t.get(1));
				break;
			default:
				throw new IllegalArgumentException("unknown keyword " + t.get(0));
			}
		}
		int w = rows.get(0).length();
		int h = rows.size();
		need(w < 128 && h < 128, "map too big");
		byte[] blocked = new byte[w * h];
		byte[] eventLayer = new byte[w * h];
		int[] tileIds = new int[w * h];
		List<Integer> objects = new ArrayList<>();
		int startTile = -1;
		for (int i = 0; i < w * h; i++) {
			need(rows.get(i / w).length() == w, "rows differ in length");
			String c = rows.get(i / w).substring(i % w, i % w + 1);
			need(tiles.containsKey(c), "no tile for " + c);
			tileIds[i] = tiles.get(c)[0];
			blocked[i] = (byte) tiles.get(c)[1];
			eventLayer[i] = (byte) (eventChars.indexOf(c) + 1);
			if (c.equals(start)) {
				startTile = i;
			}
			if (enemies.containsKey(c)) {
				objects.addAll(List.of(enemies.get(c), i));
			}
		}
		need(startTile >= 0, "no start tile");
		Out d = new Out();
		d.writeUTF(name);
		shorts(d, List.of(0));
		d.writeShort(0);
		d.writeShort(0);
		d.write(new byte[] { 0, 0, 0, 0, 0, 0, TILE, 0, TILE, 0, 0, 0 });
		for (int v : new int[] { startTile, direction, 0, 0, 0 }) {
			d.writeInt(v);
		}
		// the object count, then the pairs without a length
		d.writeShort(objects.size() / 2);
		for (int v : objects) {
			d.writeShort(v);
		}
		d.writeShort(w * h);
		d.write(blocked);
		d.writeShort(w * h);
		d.write(eventLayer);
		d.writeShort(events.size());
		for (List<Integer> e : events) {
			d.writeShort(0);
			ints(d, e);
		}
		d.writeByte(w);
		d.writeByte(h);
		for (int v : tileIds) {
			d.writeInt(v);
		}
		return d.bytes();
	}

	// the logo, the music and the hit sounds
	static void media() throws Exception {
		for (List<String> t : read("media.txt")) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			switch (t.get(0)) {
			case "logo":
				BufferedImage image = new BufferedImage(num(t.get(2)), num(t.get(3)), BufferedImage.TYPE_INT_RGB);
				fill(image, 0, 0, num(t.get(2)), num(t.get(3)), Integer.parseInt(t.get(4), 16));
				ImageIO.write(image, "png", b);
				break;
			case "midi":
				// one quarter note (four ticks) per note number
				Sequence sequence = new Sequence(Sequence.PPQ, 4);
				Track track = sequence.createTrack();
				for (int i = 2; i < t.size(); i++) {
					track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, num(t.get(i)), 96), (i - 2) * 4));
					track.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, num(t.get(i)), 0), (i - 2) * 4 + 4));
				}
				MidiSystem.write(sequence, 0, b);
				break;
			case "wav":
				// 0.1 s of a sine tone, 8-bit unsigned mono at 8000 Hz
				byte[] pcm = new byte[800];
				for (int i = 0; i < pcm.length; i++) {
					pcm[i] = (byte) (128 + 48 * Math.sin(2 * Math.PI * num(t.get(2)) * i / 8000));
				}
				AudioFormat format = new AudioFormat(8000, 8, 1, false, false);
				AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length), AudioFileFormat.Type.WAVE, b);
				break;
			default:
				throw new IllegalArgumentException("unknown keyword " + t.get(0));
			}
			write(t.get(1), b.toByteArray());
		}
	}

	// 360 ints: round(sin(degree) * 1024)
	static void sine() throws IOException {
		Out d = new Out();
		for (int degree = 0; degree < 360; degree++) {
			d.writeInt((int) Math.round(Math.sin(Math.toRadians(degree)) * 1024));
		}
		write("sin.bin", d.bytes());
	}

	/**
	 * Writes /resimg.png (a short length, then the PNG of the one palette sheet) and returns the two
	 * sprite ints of each sprite. Each colour gets one solid block as large as its largest sprite,
	 * laid left to right in shelves; a sprite is the top-left part of its colour's block.
	 */
	static int[] sheet() throws IOException {
		int n = colourNames.size();
		int[][] blocks = new int[n][4];
		for (int[] s : sprites) {
			blocks[s[0]][2] = Math.max(blocks[s[0]][2], s[1]);
			blocks[s[0]][3] = Math.max(blocks[s[0]][3], s[2]);
		}
		int x = 0, y = 0, shelf = 0, width = 1;
		for (int[] block : blocks) {
			if (x > 0 && x + block[2] > SHEET_WIDTH) {
				x = 0;
				y += shelf;
				shelf = 0;
			}
			block[0] = x;
			block[1] = y;
			need(x < 2048 && y < 2048, "palette sheet too big");
			x += block[2];
			shelf = Math.max(shelf, block[3]);
			width = Math.max(width, x);
		}
		BufferedImage image = new BufferedImage(width, Math.max(1, y + shelf), BufferedImage.TYPE_INT_RGB);
		for (int c = 0; c < n; c++) {
			fill(image, blocks[c][0], blocks[c][1], blocks[c][2], blocks[c][3], colourRgb.get(c));
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		need(png.size() < 32767, "palette sheet PNG too big: " + png.size() + " bytes");
		Out d = new Out();
		d.writeShort(png.size());
		png.writeTo(d);
		write("resimg.png", d.bytes());
		// image 0 and the sheet x and y, biased by 2048; transform 0, width and height
		int[] ints = new int[sprites.size() * 2];
		for (int i = 0; i < sprites.size(); i++) {
			int[] s = sprites.get(i);
			ints[2 * i] = (blocks[s[0]][0] + 2048) << 12 | (blocks[s[0]][1] + 2048);
			ints[2 * i + 1] = s[1] << 12 | s[2];
		}
		return ints;
	}

	static void fill(BufferedImage image, int x, int y, int w, int h, int rgb) {
		for (int i = 0; i < w * h; i++) {
			image.setRGB(x + i % w, y + i / w, rgb);
		}
	}

	/**
	 * /res.png (not a PNG): header, six offset tables, pack name, texts, three empty arrays,
	 * sprites, frame sequences and animation sets.
	 */
	static void pack() throws IOException {
		int[] spriteInts = sheet();
		where = "res.png";
		need(!sprites.isEmpty() && frameSeqs.size() < 32768 && scripts.size() < 128, "sprite, frame or anim count out of range");
		Out d = new Out();
		// six tables in the top byte; bit 23 clear: no screen size and key map trailer
		d.writeInt(6 << 24);
		for (List<Integer> table : Arrays.asList(null, dataOffsets, null, List.of(0), uiOffsets, Collections.nCopies(mapCount, 0))) {
			ints(d, table);
		}
		d.writeUTF("pack");
		d.writeShort(values.size());
		for (String s : values) {
			d.writeUTF(s);
		}
		// intValues, valueTable and cellTable: none
		d.write(new byte[6]);
		d.writeShort(sprites.size());
		for (int v : spriteInts) {
			d.writeInt(v);
		}
		d.writeShort(frameSeqs.size());
		for (List<Integer> f : frameSeqs) {
			ints(d, f);
		}
		d.writeByte(scripts.size());
		for (int i = 0; i < scripts.size(); i++) {
			need(scripts.get(i).size() < 128, "too many rows in anim " + scriptIds.get(i));
			d.writeInt(scriptIds.get(i));
			d.writeByte(scripts.get(i).size());
			for (List<Integer> row : scripts.get(i)) {
				shorts(d, row);
			}
		}
		write("res.png", d.bytes());
	}

	// a short length and the ints; null is written as length 0 (and reads back as null)
	static void ints(Out d, List<Integer> a) throws IOException {
		d.writeShort(a == null ? 0 : a.size());
		for (int i = 0; a != null && i < a.size(); i++) {
			d.writeInt(a.get(i));
		}
	}

	static void shorts(Out d, List<Integer> a) throws IOException {
		d.writeShort(a.size());
		for (int v : a) {
			d.writeShort(v);
		}
	}

	static void write(String name, byte[] bytes) throws IOException {
		Files.write(outDir.resolve(name), bytes);
		System.out.println("PackTool: " + name + " " + bytes.length + " bytes");
	}

	static int num(String s) {
		return Integer.parseInt(s);
	}

	static void need(boolean ok, String message) {
		if (!ok) {
			throw new IllegalArgumentException(message);
		}
	}

	// The token lines of a source file; iterating sets where to the file and line of each.
	static Iterable<List<String>> read(String name) throws IOException {
		List<String> lines = Files.readAllLines(srcDir.resolve(name), StandardCharsets.UTF_8);
		List<List<String>> result = new ArrayList<>();
		List<String> places = new ArrayList<>();
		for (int n = 0; n < lines.size(); n++) {
			where = name + " line " + (n + 1);
			List<String> t = tokens(lines.get(n));
			if (!t.isEmpty()) {
				result.add(t);
				places.add(where);
			}
		}
		return () -> new Iterator<List<String>>() {
			int i = 0;

			public boolean hasNext() {
				where = name;
				return i < result.size();
			}

			public List<String> next() {
				where = places.get(i);
				return result.get(i++);
			}
		};
	}

	static List<String> tokens(String line) {
		List<String> tokens = new ArrayList<>();
		int i = 0;
		while (i < line.length() && line.charAt(i) != '#') {
			StringBuilder token = new StringBuilder();
			if (line.charAt(i) <= ' ') {
				i++;
				continue;
			} else if (line.charAt(i) == '"') {
				for (i++; line.charAt(i) != '"'; i++) {
					char c = line.charAt(i);
					if (c == '\\') {
						c = line.charAt(++i) == 'n' ? '\n' : line.charAt(i);
					}
					token.append(c);
				}
				i++;
			} else {
				while (i < line.length() && line.charAt(i) > ' ') {
					token.append(line.charAt(i++));
				}
			}
			tokens.add(token.toString());
		}
		return tokens;
	}
}
