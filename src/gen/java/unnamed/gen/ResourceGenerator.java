package unnamed.gen;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Writes the game's resource file d.bin and its flat-colour placeholder images into the build
 * output; the Maven build runs it. Every section is laid out here, the world procedurally.
 */
public final class ResourceGenerator {
	// tile types as Actor.getTileType reads them
	static final int EMPTY = 0;
	static final int SOLID = 1;
	static final int LADDER = 2;
	static final int RAMP = 3;
	static final int ONE_WAY = 7;
	static final int COLS = 132;
	static final int ROWS = 143;

	// lead animation slots: main lead 61 + 5 * slot (+ held item), partner 180 + slot
	static final int STAND = 0, WALK = 1, JUMP_UP = 2, JUMP_FORWARD = 3, FALL = 4, CLIMB = 5, SWIM = 6,
			SWIM_MOVE = 7, DIVE = 8, HURT = 9, DEAD = 10, LEDGE = 11, TURN = 12, CARRY = 13;

	static final ByteArrayOutputStream[] buffers = new ByteArrayOutputStream[7];
	static final List<String> strings = new ArrayList<String>();
	static int behaviourCount;
	static int cutsceneCount;
	static DataOutputStream behaviours;
	static DataOutputStream cutscenes;

	public static void main(String[] args) throws IOException {
		File out = new File(args[0]);
		out.mkdirs();
		images(out);
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(file);
		int[] ids = {1, 2, 3, 4, 5, 6, 1024, 2048};
		byte[][] bodies = {strings(), properties(), animations(), behaviours(), cutscenes(), levels(),
				World.metadata(), World.levels()};
		int offset = 2 + ids.length * 6;
		data.writeShort(ids.length);
		for (int i = 0; i < ids.length; i++) {
			data.writeShort(ids[i]);
			data.writeInt(offset);
			offset += bodies[i].length;
		}
		for (byte[] body : bodies) {
			data.write(body);
		}
		FileOutputStream f = new FileOutputStream(new File(out, "d.bin"));
		f.write(file.toByteArray());
		f.close();
	}

	// ---- strings: new, plain wording ----

	static void string(int id, String text) {
		while (strings.size() <= id) {
			strings.add("");
		}
		strings.set(id, text);
	}

	static byte[] strings() throws IOException {
		string(3, "Next");
		string(5, "Back");
		string(6, "Next");
		string(7, "Skip");
		string(9, "The water kept rising long after you left. Some were never found. THE END");
		string(20, "The water is rising. Find the others before it reaches them.");
		string(21, "Someone is standing over there. Walk up to them.");
		string(22, "A platform rides across the pit. Step on and wait.");
		string(23, "*This ladder goes down to the lower halls.");
		string(24, "You escaped, but not everyone came with you. Try again?");
		string(25, "You reached the way out with everyone you could find. Well done!");
		string(30, "*You climb out into the open air.");
		string(31, "Behind you the halls fill with water.");
		string(32, "You wonder who is still down there.");
		string(33, "*You made it out. A few others followed you.");
		string(34, "They wait by the water, soaked but safe.");
		string(35, "*This is the way out. Daylight at last.");
		string(36, "Outside, the rescued gather round you.");
		string(37, "There's a gap down there. Let me through, I'm smaller.");
		string(38, "Got it! Now back to the others.");
		string(39, "*A key! It opens something in the deep halls.");
		string(40, "The camera shows where it leads.");
		string(41, "*A second key. The floor shakes.");
		string(42, "*A key lay hidden in the tunnel.");
		string(43, "*A key.");
		string(44, "*You found a survivor. They follow your lead out.");
		string(45, "*You found the cook. She is cold but unhurt.");
		string(46, "*You found the guard. He lost his lamp.");
		string(47, "*You found the mechanic. She knows the pumps are dead.");
		string(48, "*You found the old sailor up on the shelf. His boots are full of water and he is shivering, but he says he can still swim better than you. He will follow you out.");
		string(49, "*You found the child. She was hiding in the dark.");
		string(50, "*Out of time! The flood drove you back up to the high hall.");
		string(51, "*You left on your own. Nobody else got out.");
		string(100, "Rising Water");
		string(101, "Continue");
		string(102, "New game: easy");
		string(103, "New game: normal");
		string(104, "New game: hard");
		string(105, "Exit");
		string(106, "Select");
		string(107, "Back");
		string(108, "Menu");
		string(110, "Press a key");
		string(111, "Map");
		string(112, "Rescued:");
		string(113, "Find the survivors and reach the way out at the bottom. Take your time.");
		string(114, "Find the survivors and reach the way out at the bottom before the water does.");
		string(115, "Find the survivors and reach the way out at the bottom. Hurry!");
		DataOutputStream out = section(1);
		out.writeShort(strings.size());
		for (String s : strings) {
			out.writeUTF(s);
		}
		return bytes(1);
	}

	// ---- properties: small int tables read by Actor ----

	static byte[] properties() throws IOException {
		short[][] tables = new short[14][];
		for (int i = 0; i < tables.length; i++) {
			tables[i] = new short[0];
		}
		// 6 damage by variant: the hazard is variant 1
		tables[6] = new short[]{0, 20, 0, 0};
		// 7 variants that link to nothing: none of the sample actors links
		tables[7] = new short[]{1, 1, 1, 1};
		// 8 map group of each zone: shown once visited
		tables[8] = new short[World.ZONES.length];
		for (int i = 0; i < tables[8].length; i++) {
			tables[8][i] = 1;
		}
		// 10 sound of an opcode: there is no sound
		tables[10] = new short[128];
		// 12 effect of an opcode: the spark
		tables[12] = new short[128];
		tables[12][33] = 20;
		// 13 the survivor type each survivors' scene event shows
		tables[13] = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 74, 75, 76, 77, 78};
		DataOutputStream out = section(2);
		out.writeShort(tables.length);
		for (short[] t : tables) {
			shorts(out, t);
		}
		return bytes(2);
	}

	// ---- animations ----

	static final int ANIMATION_COUNT = 328;
	static final int[][] frames = new int[ANIMATION_COUNT][];
	static final int[][] boxes = new int[ANIMATION_COUNT][];
	static final int[][] speeds = new int[ANIMATION_COUNT][];
	static final boolean[] loops = new boolean[ANIMATION_COUNT];

	// one frame: image, source rectangle, offset from the bottom centre, ticks
	static void animation(int id, boolean loop, int image, int sx, int sy, int w, int h, int ticks) {
		frames[id] = new int[]{image, sx, sy, w, h, -w / 2, -h + 1, ticks};
		loops[id] = loop;
	}

	static byte[] animations() throws IOException {
		// leads: a held item (scrollOffset 1-4) picks another cell of image 1
		for (int id = 61; id <= 176; id++) {
			int slot = (id - 61) / 5;
			animation(id, slot != DEAD && slot != HURT, 1, (id - 61) % 5 * 12, 0, 12, 30, ticks(slot));
			leadMotion(id, slot, 29);
		}
		for (int slot = 0; slot <= CARRY; slot++) {
			animation(180 + slot, slot != DEAD && slot != HURT, 2, 0, 0, 12, 16, ticks(slot));
			leadMotion(180 + slot, slot, 14);
		}
		for (int type = 14; type <= 17; type++) {
			animation(200 + type - 14, true, 3, (type - 14) * 12, 0, 12, 12, 8);
			boxes[200 + type - 14] = new int[]{-6, -11, 12, 11};
		}
		animation(205, true, 7, 0, 0, 10, 20, 8);
		boxes[205] = new int[]{-5, -19, 10, 19};
		animation(206, true, 4, 0, 0, 16, 8, 8);
		boxes[206] = new int[]{-8, -7, 16, 7};
		animation(207, true, 5, 0, 0, 32, 16, 8);
		frames[207][5] = -16;
		boxes[207] = new int[]{-16, -15, 31, 15};
		animation(208, true, 16, 0, 0, 12, 16, 8);
		boxes[208] = new int[]{-6, -15, 12, 15};
		// the spark effect plays once
		animation(20, false, 15, 0, 0, 8, 8, 6);
		animation(280, true, 15, 8, 0, 8, 8, 8);
		for (int id : new int[]{258, 290, 316, 318, 319, 325, 326, 327}) {
			animation(id, true, 15, 8, 0, 8, 8, 8);
		}
		// HUD faces and dark-zone masks are drawn from their top left
		animation(297, true, 6, 0, 0, 24, 24, 8);
		animation(295, true, 6, 24, 0, 24, 24, 8);
		animation(298, true, 13, 0, 0, 112, 112, 8);
		animation(299, true, 14, 0, 0, 64, 64, 8);
		for (int id : new int[]{297, 295, 298, 299}) {
			frames[id][5] = 0;
			frames[id][6] = 0;
		}
		DataOutputStream out = section(3);
		out.writeShort(ANIMATION_COUNT);
		for (int a = 0; a < ANIMATION_COUNT; a++) {
			if (frames[a] == null) {
				out.writeByte(0);
				continue;
			}
			out.writeByte(1);
			out.writeBoolean(loops[a]);
			for (int v : frames[a]) {
				out.writeShort(v);
			}
			out.writeBoolean(boxes[a] != null);
			if (boxes[a] != null) {
				for (int v : boxes[a]) {
					out.writeShort(v);
				}
			}
			out.writeBoolean(speeds[a] != null);
			if (speeds[a] != null) {
				out.writeShort(speeds[a][0]);
				out.writeShort(speeds[a][1]);
			}
		}
		return bytes(3);
	}

	static int ticks(int slot) {
		switch (slot) {
			case DEAD :
				return 20;
			case HURT :
				return 6;
			case TURN :
				return 2;
			case LEDGE :
			case CARRY :
				return 4;
			default :
				return 8;
		}
	}

	// a lead's box (height above its feet) and the speeds its states take through ops 5 and 36
	static void leadMotion(int id, int slot, int height) {
		boxes[id] = new int[]{-5, -height, 10, height};
		switch (slot) {
			case WALK :
				speeds[id] = new int[]{4, 0};
				break;
			case JUMP_UP :
				speeds[id] = new int[]{0, -14};
				break;
			case JUMP_FORWARD :
				speeds[id] = new int[]{4, -14};
				break;
			case SWIM_MOVE :
				speeds[id] = new int[]{2, 0};
				break;
			case DIVE :
				speeds[id] = new int[]{0, 2};
				break;
			default :
				break;
		}
	}

	// ---- behaviours: per type and state an animation, an entry script and transitions ----

	static void state(int type, int state, int anim, int[] script, int... moves) throws IOException {
		behaviourCount++;
		behaviours.writeByte(type);
		behaviours.writeByte(state);
		behaviours.writeShort(anim);
		behaviours.writeShort(script.length + 1);
		for (int op : script) {
			behaviours.writeByte(op);
		}
		behaviours.writeByte(-1);
		behaviours.writeShort(moves.length);
		for (int m : moves) {
			behaviours.writeByte(m);
		}
	}

	static int[] ops(int... ops) {
		return ops;
	}

	static byte[] behaviours() throws IOException {
		behaviours = section(4);
		for (int type = 0; type <= 1; type++) {
			leadStates(type);
		}
		// the partner waits where it stands until met, walks out after, and walks in for event 13
		state(1, -1, lead(1, STAND), ops(), 1, 30, 0);
		state(0, -1, lead(0, STAND), ops(), 1, 0, 0);
		state(1, 30, lead(1, STAND), ops(29, 0, 1));
		state(1, 25, lead(1, WALK), ops(29, 5), 81, 26, 0);
		state(1, 27, lead(1, SWIM_MOVE), ops(29, 42, 5), 81, 26, 0);
		state(1, 26, -1, ops(29, 0, 1));
		state(1, 29, lead(1, WALK), ops(29, 5), 30, 0, 0);
		for (int type = 14; type <= 17; type++) {
			state(type, -1, -1, ops(), 1, 0, 0);
			state(type, 0, 200 + type - 14, ops(30));
			// held: hidden until released
			state(type, 93, -1, ops(29));
		}
		for (int type = 73; type <= 78; type++) {
			state(type, -1, -1, ops(), 1, 0, 0);
			state(type, 0, 205, ops(), 30, 1, 0);
			// rescued: counted, its cutscene starts and it leaves the world
			state(type, 1, -1, ops(55, 57));
		}
		// a hazard that pushes whoever overlaps it and hurts the focus actor
		state(26, -1, -1, ops(), 1, 0, 0);
		state(26, 0, 206, ops(91), 30, 1, 0);
		state(26, 1, 206, ops(72, 33), 1, 0, 1);
		// a platform that rides linkSerial tiles out and back
		state(27, -1, -1, ops(), 1, 2, 0);
		state(27, 2, 207, ops(96, 66), 1, 1, 0);
		state(27, 1, 207, ops(95), 104, 0, 0, 1, 1, 0);
		state(27, 0, 207, ops(95), 105, 1, 0, 1, 0, 0);
		// a sign that shows the level's start message
		state(45, -1, -1, ops(), 1, 0, 0);
		state(45, 0, 208, ops(19));
		return counted(behaviourCount, 4);
	}

	static int lead(int type, int slot) {
		return type == 0 ? 61 + 5 * slot : 180 + slot;
	}

	// the play states both leads share; conditions and opcodes are Actor's own
	static void leadStates(int t) throws IOException {
		int[] standMoves = {3, 60, 0, 82, 54, 0, 17, 44, 0, 15, 46, 0, 16, 49, 0, 19, 52, 0, 45, 42, 0, 24, 62, 0, 27,
				62, 0, 23, 61, 0, 12, 41, 0, 20, 53, 0, 63, 40, 0};
		for (int s : new int[]{0, 38, 4}) {
			state(t, s, lead(t, STAND), ops(0), standMoves);
		}
		state(t, 40, lead(t, WALK), ops(5), 3, 60, 0, 82, 54, 0, 32, 65, 0, 33, 65, 0, 17, 44, 0, 20, 53, 0, 19, 52, 0, 15, 46, 0, 45, 43,
				0, 12, 41, 0, 38, 0, 0);
		state(t, 41, lead(t, TURN), ops(15, 0), 3, 60, 0, 1, 0, 1);
		state(t, 42, lead(t, JUMP_UP), ops(36), 3, 60, 0, 46, 54, 0, 53, 44, 0);
		state(t, 43, lead(t, JUMP_FORWARD), ops(5, 36), 3, 60, 0, 46, 54, 0, 53, 44, 0);
		state(t, 44, lead(t, FALL), ops(), 3, 60, 0, 46, 54, 0, 40, 0, 0);
		// ladders: grab (op 8 centres on it), climb without clipping, step off at a top or a floor
		state(t, 46, lead(t, CLIMB), ops(8, 0, 1), 1, 47, 0);
		state(t, 49, lead(t, CLIMB), ops(8, 0, 1), 1, 48, 0);
		state(t, 47, lead(t, CLIMB), ops(29, 46), 3, 60, 0, 58, 50, 0, 44, 48, 0, 38, 45, 0);
		state(t, 48, lead(t, CLIMB), ops(29, 47), 3, 60, 0, 59, 51, 0, 45, 47, 0, 38, 45, 0);
		state(t, 45, lead(t, CLIMB), ops(29, 0, 1), 3, 60, 0, 45, 47, 0, 44, 48, 0);
		state(t, 50, lead(t, STAND), ops(41), 1, 0, 0);
		state(t, 51, lead(t, STAND), ops(41), 1, 0, 0);
		// up onto a ledge or a step: op 13 moves to the point the condition found
		state(t, 52, lead(t, LEDGE), ops(13, 30), 1, 0, 1);
		state(t, 53, lead(t, LEDGE), ops(13, 30), 1, 0, 0);
		// ramps: op 7 puts the lead on the slope the condition found, op 51 moves it along, op 50
		// sets it down on the floor where the slope ends
		int[] slopeMoves = {3, 60, 0, 75, 66, 0, 74, 70, 0, 38, 69, 0};
		state(t, 65, lead(t, WALK), ops(7, 51), slopeMoves);
		state(t, 67, lead(t, WALK), ops(51), slopeMoves);
		state(t, 70, lead(t, WALK), ops(53, 51), slopeMoves);
		state(t, 69, lead(t, STAND), ops(0, 1), 3, 60, 0, 72, 67, 0, 73, 67, 0, 74, 70, 0);
		state(t, 66, lead(t, STAND), ops(50), 1, 0, 0);
		// water: op 42 floats, op 43 dives and spends breath
		int[] swimMoves = {3, 60, 0, 40, 0, 0, 18, 52, 0, 19, 52, 0, 20, 53, 0, 44, 55, 0, 63, 56, 0, 12, 57, 0};
		state(t, 54, lead(t, SWIM), ops(42, 0, 1), swimMoves);
		state(t, 56, lead(t, SWIM_MOVE), ops(42, 5), 3, 60, 0, 40, 0, 0, 18, 52, 0, 19, 52, 0, 20, 53, 0, 44, 55, 0,
				38, 54, 0, 12, 57, 0);
		state(t, 57, lead(t, TURN), ops(42, 15, 0), 1, 54, 0);
		state(t, 55, lead(t, DIVE), ops(42, 43, 0, 36), 3, 60, 0, 66, 59, 0, 45, 54, 0, 63, 58, 0, 12, 63, 0);
		state(t, 58, lead(t, SWIM_MOVE), ops(42, 43, 5), 3, 60, 0, 66, 59, 0, 45, 54, 0, 38, 55, 0, 12, 63, 0);
		state(t, 63, lead(t, TURN), ops(42, 43, 15, 0), 1, 55, 0);
		state(t, 59, lead(t, HURT), ops(42, 43, 45), 3, 60, 0, 1, 55, 1);
		// hurt by a hazard (actions 5 and 6), dead, carrying
		for (int s : new int[]{5, 6}) {
			state(t, s, lead(t, HURT), ops(3, 30, 0), 3, 60, 0, 1, 44, 1);
		}
		state(t, 60, lead(t, DEAD), ops(0, 30), 1, 64, 1);
		state(t, 64, lead(t, DEAD), ops(105));
		state(t, 61, lead(t, CARRY), ops(23), 1, 0, 1);
		state(t, 62, lead(t, CARRY), ops(17), 1, 0, 1);
	}

	// ---- cutscenes: (0, message, x) or (1, event, arg) steps ----

	static void cutscene(int id, int... steps) throws IOException {
		cutsceneCount++;
		cutscenes.writeByte(id);
		shorts(cutscenes, steps);
	}

	static int[] say(int message) {
		return new int[]{0, message, 0};
	}

	static byte[] cutscenes() throws IOException {
		cutscenes = section(5);
		// exits: 1 few rescued (text scene), 2 most rescued (survivors' scene), 3 good, 23 alone
		cutscene(1, 0, 30, 0, 1, 19, 0, 0, 31, 0, 0, 32, 0);
		cutscene(2, 0, 33, 0, 1, 28, 0, 1, 20, 0, 0, 34, 0, 1, 6, 0);
		cutscene(3, 0, 35, 0, 1, 4, 0, 1, 5, 0, 1, 9, 0, 0, 36, 0, 1, 6, 0);
		cutscene(23, 0, 51, 0, 1, 6, 0);
		// the partner: sensor 4 walks it in, sensor 5 lets the leads swap back
		cutscene(4, 0, 37, 0, 1, 13, 0);
		cutscene(5, 0, 38, 0, 1, 14, 0);
		// keys
		cutscene(8, 0, 39, 0, 1, 32, 0, 0, 40, 0);
		cutscene(9, 0, 41, 0, 1, 15, 0);
		cutscene(10, 0, 42, 0, 1, 15, 0);
		cutscene(11, 0, 43, 0);
		// survivors by subtype, and the time-out
		cutscene(19, 0, 44, 0);
		cutscene(18, 0, 45, 0);
		cutscene(16, 0, 46, 0);
		cutscene(17, 0, 47, 0);
		cutscene(15, 0, 48, 0);
		cutscene(25, 0, 49, 0);
		cutscene(22, 0, 50, 0, 1, 1, 0);
		return counted(cutsceneCount, 5);
	}

	// ---- level settings per difficulty: clock seconds, survivors, waterHeight, flood, start message ----

	static byte[] levels() throws IOException {
		DataOutputStream out = section(6);
		out.writeShort(3);
		shorts(out, new int[]{900, 3, 0, 1, 113});
		shorts(out, new int[]{600, 3, 0, 1, 114});
		shorts(out, new int[]{420, 3, 0, 1, 115});
		return bytes(6);
	}

	// ---- placeholder images: flat colours at the sizes the data uses ----

	static void images(File out) throws IOException {
		image(out, "b", 100, 60, 0x2050a0);
		image(out, "1", 60, 30, 0x3060ff, 0x30c0ff, 0xff9030, 0x30ff60, 0xffff40);
		image(out, "2", 12, 16, 0xff60c0);
		image(out, "3", 48, 12, 0x30c0ff, 0xff9030, 0x30ff60, 0xffff40);
		image(out, "4", 16, 8, 0xff2020);
		image(out, "5", 32, 16, 0x906030);
		image(out, "6", 48, 24, 0x3060ff, 0xff60c0);
		for (int i = 7; i <= 12; i++) {
			image(out, "" + i, 10, 20, 0xe0e0e0 - (i - 7) * 0x202000);
		}
		mask(out, 13, 112);
		mask(out, 14, 64);
		image(out, "15", 16, 8, 0xffffa0, 0xa0c0ff);
		image(out, "16", 12, 16, 0xc0a060);
		int[][] sheets = {{0x101828, 0x707070, 0x806040, 0x9a9a78, 0x9a9a78, 0x404040, 0x9a9a78, 0xa08050},
				{0x102018, 0x607060, 0x806040, 0x5a6a5a, 0x5a6a5a, 0x304030, 0x5a6a5a, 0x90a050},
				{0x181018, 0x605868, 0x806040, 0x585068, 0x585068, 0x383040, 0x585068, 0x907090},
				{0x081020, 0x506070, 0x806040, 0x485868, 0x485868, 0x303848, 0x485868, 0x7090a0},
				{0x304868, 0x60a040, 0x806040, 0x60a040, 0x60a040, 0x406030, 0x60a040, 0xa0c060}};
		for (int s = 0; s < 4; s++) {
			image(out, "" + (17 + s), 128, 16, sheets[s]);
			overSheet(out, 21 + s);
		}
		image(out, "25", 128, 16, sheets[4]);
		overSheet(out, 29);
		image(out, "34", 36, 21, 0x3060ff, 0xff60c0);
	}

	// a strip of equal cells, one flat colour each
	static void image(File dir, String name, int w, int h, int... colours) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		int cell = w / colours.length;
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				img.setRGB(x, y, 0xff000000 | colours[Math.min(x / cell, colours.length - 1)]);
			}
		}
		ImageIO.write(img, "png", new File(dir, name + ".png"));
	}

	// over pictures: none, moss, the exit mark; each a flat band over a clear tile
	static void overSheet(File dir, int id) throws IOException {
		BufferedImage img = new BufferedImage(48, 16, BufferedImage.TYPE_INT_ARGB);
		for (int x = 16; x < 48; x++) {
			for (int y = 0; y < 4; y++) {
				img.setRGB(x, y, x < 32 ? 0xff40a040 : 0xffffd020);
			}
		}
		ImageIO.write(img, "png", new File(dir, id + ".png"));
	}

	// black around a clear circle: the spotlight of a dark zone
	static void mask(File dir, int id, int size) throws IOException {
		BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
		int r = size / 2;
		for (int x = 0; x < size; x++) {
			for (int y = 0; y < size; y++) {
				int dx = x - r;
				int dy = y - r;
				img.setRGB(x, y, dx * dx + dy * dy > r * r ? 0xff000000 : 0);
			}
		}
		ImageIO.write(img, "png", new File(dir, id + ".png"));
	}

	// ---- writing ----

	static DataOutputStream section(int i) {
		buffers[i] = new ByteArrayOutputStream();
		return new DataOutputStream(buffers[i]);
	}

	static byte[] bytes(int i) {
		return buffers[i].toByteArray();
	}

	// section i's records behind their count, which is known only once they are written
	static byte[] counted(int count, int i) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(count);
		out.write(bytes(i));
		return bytes.toByteArray();
	}

	static void shorts(DataOutputStream out, short[] values) throws IOException {
		out.writeShort(values.length);
		for (short v : values) {
			out.writeShort(v);
		}
	}

	static void shorts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int v : values) {
			out.writeShort(v);
		}
	}
}
