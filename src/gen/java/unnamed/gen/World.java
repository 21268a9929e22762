package unnamed.gen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The sample world, laid out on one grid of world tiles and cut into zones: sections 1024
 * (metadata: zones, persistent actors, tile index tables) and 2048 (rooms: tiles, room actors,
 * sensors). Files and levels 0 and 2 are the world, 1 the ending scene.
 */
final class World {
	// left, top (tiles), width, height (screens of 11 tiles), lit, tile sheet
	static final int[][] ZONES = {{0, 0, 3, 1, 1, 0}, {33, 0, 3, 1, 1, 0}, {66, 0, 3, 1, 1, 0}, {99, 0, 3, 3, 1, 1},
			{99, 33, 3, 1, 1, 1}, {77, 33, 2, 1, 0, 2}, {77, 44, 1, 3, 1, 3}, {77, 77, 1, 3, 1, 3},
			{77, 110, 1, 3, 1, 3}};
	static final int[][] ENDING = {{0, 0, 1, 1, 1, 0}};
	static final int E = ResourceGenerator.EMPTY;
	static final int S = ResourceGenerator.SOLID;
	static final int L = ResourceGenerator.LADDER;
	static final int O = ResourceGenerator.ONE_WAY;
	static final int R = ResourceGenerator.RAMP;

	static int[][] grid = new int[ResourceGenerator.ROWS][ResourceGenerator.COLS];
	static int[][] over = new int[ResourceGenerator.ROWS][ResourceGenerator.COLS];
	// actor records: packed, link; sensors: row, column, type, arg, value, aux
	static List<int[]> persistent = new ArrayList<int[]>();
	static List<int[]> roomActors = new ArrayList<int[]>();
	static List<int[]> sensors = new ArrayList<int[]>();

	static void fill(int c0, int r0, int c1, int r1, int type) {
		for (int r = r0; r <= r1; r++) {
			for (int c = c0; c <= c1; c++) {
				grid[r][c] = type;
			}
		}
	}

	// a ladder in column c from its one-way top at row top down to the row above the floor
	static void ladder(int c, int top, int bottom) {
		grid[top][c] = O;
		fill(c, top + 1, c, bottom, L);
	}

	// type bits 0-6, variant 7-12, column 13-20, row 21-28, facing left bit 29
	static int pack(int type, int variant, int col, int row, boolean left) {
		return type | variant << 7 | col << 13 | row << 21 | (left ? 1 << 29 : 0);
	}

	static void actor(List<int[]> list, int type, int variant, int col, int row, boolean left, int link) {
		list.add(new int[]{pack(type, variant, col, row, left), link});
	}

	static void sensor(int col, int row, int type, int arg, int value, int aux) {
		sensors.add(new int[]{row, col, type, arg, value, aux});
	}

	static void layOut() {
		fill(0, 0, ResourceGenerator.COLS - 1, ResourceGenerator.ROWS - 1, S);
		// the top halls: zones 0-2, one corridor
		fill(1, 1, 98, 9, E);
		// zone 0: a step, a two-tile ledge, a shelf with a ladder, and a jump-through top in the
		// dead end behind the start (at head height it stops a lead walking under it)
		grid[9][9] = S;
		fill(14, 8, 16, 9, S);
		fill(1, 8, 2, 8, O);
		fill(20, 5, 28, 5, S);
		ladder(24, 5, 9);
		actor(persistent, 0, 0, 3, 9, false, 0);
		actor(roomActors, 45, 0, 1, 9, false, 0);
		actor(persistent, 14, 0, 18, 9, false, 0);
		actor(persistent, 74, 0, 27, 4, true, 0);
		sensor(12, 9, 12, 0, 0, -1);
		// zone 1: a mound with ramps either side, the partner, a hazard, a dialog
		fill(37, 8, 41, 9, S);
		grid[9][36] = R;
		grid[8][37] = R;
		grid[8][41] = R;
		grid[9][42] = R;
		actor(persistent, 1, 0, 58, 9, true, 0);
		actor(roomActors, 26, 1, 50, 9, false, 0);
		actor(persistent, 16, 0, 34, 9, false, 0);
		actor(persistent, 75, 0, 63, 9, true, 0);
		sensor(45, 9, 7, 21, 0, 0);
		// zone 2: stairs, a pit with a moving platform, a shelf with the other way out
		grid[9][70] = S;
		fill(71, 8, 71, 9, S);
		fill(72, 7, 98, 10, S);
		fill(76, 7, 84, 8, E);
		actor(roomActors, 27, 2, 77, 7, false, packPosition(7, 0));
		sensor(73, 6, 7, 22, 0, 0);
		fill(88, 3, 96, 3, S);
		ladder(90, 3, 6);
		actor(persistent, 76, 0, 95, 2, true, 0);
		// the other way out is down a hole: the lead falls past it, so a cutscene that reloads
		// this room does not find the lead on it again
		fill(94, 7, 95, 9, E);
		sensor(94, 8, 6, 0, 0, 0);
		sensor(95, 8, 6, 0, 0, 0);
		over[6][94] = 2;
		over[6][95] = 2;
		// zone 3: the high hall; a shelf holding column 126 row 26, a tunnel only the partner fits
		fill(100, 1, 130, 31, E);
		fill(99, 1, 99, 6, E);
		fill(100, 7, 104, 8, S);
		fill(120, 27, 130, 27, S);
		ladder(120, 27, 31);
		fill(100, 29, 106, 30, S);
		fill(126, 32, 128, 32, E);
		sensor(115, 31, 4, 4, 0, 0);
		sensor(101, 31, 5, 5, 0, 0);
		sensor(103, 31, 8, 10, 0, 0);
		sensor(118, 31, 8, 8, 0, 0);
		sensor(129, 26, 8, 9, 0, 0);
		actor(persistent, 78, 0, 105, 31, true, 0);
		actor(persistent, 77, 0, 128, 26, true, 0);
		actor(persistent, 15, 0, 125, 31, false, 0);
		// zone 4 below it, then zone 5 (dark) to the left with a hole down the shaft
		fill(99, 34, 130, 42, E);
		fill(126, 33, 128, 33, E);
		sensor(110, 42, 1, 0, 137, 3);
		sensor(122, 42, 8, 11, 0, 0);
		fill(78, 34, 98, 42, E);
		fill(80, 43, 84, 43, E);
		actor(persistent, 17, 0, 94, 42, false, 0);
		sensor(90, 42, 7, 23, 0, 0);
		// zones 6-8: the shaft with jump-through ledges, a pool and the way out
		fill(78, 44, 86, 140, E);
		for (int i = 0; i < 6; i++) {
			int row = 56 + i * 14;
			int c0 = i % 2 == 0 ? 78 : 83;
			fill(c0, row, c0 + 3, row, O);
		}
		fill(84, 136, 86, 140, S);
		sensor(86, 135, 6, 0, 0, 0);
		over[135][86] = 2;
		over[10][5] = 1;
		candidates();
	}

	// 29 places a survivor of type 73 may be put, evenly spread over the floors of the world
	static void candidates() {
		List<int[]> floors = new ArrayList<int[]>();
		for (int[] z : ZONES) {
			for (int r = z[1]; r < z[1] + z[3] * 11 - 1; r++) {
				for (int c = z[0]; c < z[0] + z[2] * 11; c++) {
					if (grid[r][c] == E && (grid[r + 1][c] == S || grid[r + 1][c] == O) && grid[r - 1][c] == E) {
						floors.add(new int[]{c, r});
					}
				}
			}
		}
		for (int i = 0; i < 29; i++) {
			int[] f = floors.get(i * floors.size() / 29);
			actor(persistent, 73, 0, f[0], f[1], i % 2 == 0, 0);
		}
	}

	static int packPosition(int x, int y) {
		return (x & 0xffff) << 16 | y & 0xffff;
	}

	static int zoneOf(int col, int row, int[][] zones) {
		for (int i = 0; i < zones.length; i++) {
			int[] z = zones[i];
			if (col >= z[0] && col < z[0] + z[2] * 11 && row >= z[1] && row < z[1] + z[3] * 11) {
				return i;
			}
		}
		throw new IllegalStateException("no zone at " + col + ", " + row);
	}

	static int unpackCol(int packed) {
		return packed >> 13 & 0xff;
	}

	static int unpackRow(int packed) {
		return packed >> 21 & 0xff;
	}

	// ---- section 1024 ----

	static byte[] metadata() throws IOException {
		layOut();
		byte[] world = metadataFile(ZONES, persistent);
		List<int[]> ending = new ArrayList<int[]>();
		ending.add(new int[]{pack(0, 0, 5, 9, false), 0});
		return files(world, metadataFile(ENDING, ending));
	}

	// both sections: a table of offsets for files 0-2 (0 and 2 the world, 1 the ending), a short
	// that is read and ignored, then the files
	static byte[] files(byte[] world, byte[] end) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		ResourceGenerator.shorts(out, new int[]{0, world.length, 0});
		out.writeShort(0);
		out.write(world);
		out.write(end);
		return bytes.toByteArray();
	}

	static byte[] metadataFile(int[][] zones, List<int[]> actors) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(zones.length);
		for (int[] z : zones) {
			out.writeInt(z[0]);
			out.writeInt(z[1]);
			out.writeByte(z[2]);
			out.writeByte(z[3]);
			out.writeBoolean(z[4] != 0);
		}
		out.writeShort(actors.size());
		for (int[] a : actors) {
			out.writeInt(a[0]);
			out.writeInt(a[1]);
		}
		// base entries: picture in bits 6-15 (the tile type's picture), type in bits 3-5, sheet 0-2
		int[] base = new int[32];
		for (int i = 0; i < base.length; i++) {
			base[i] = (i % 8) << 6 | (i % 8) << 3 | i / 8;
		}
		ResourceGenerator.shorts(out, base);
		out.writeShort(3);
		out.write(new byte[]{0, 1, 2});
		return bytes.toByteArray();
	}

	// ---- section 2048 ----

	static byte[] levels() throws IOException {
		byte[] world = level(ZONES, roomActors, sensors, grid);
		int[][] endGrid = new int[11][11];
		for (int r = 0; r < 11; r++) {
			for (int c = 0; c < 11; c++) {
				endGrid[r][c] = r == 10 || c == 0 || c == 10 ? S : E;
			}
		}
		return files(world, level(ENDING, new ArrayList<int[]>(), new ArrayList<int[]>(), endGrid));
	}

	static byte[] level(int[][] zones, List<int[]> actors, List<int[]> sensorList, int[][] tiles) throws IOException {
		ByteArrayOutputStream rooms = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(rooms);
		int[] offsets = new int[zones.length];
		for (int zi = 0; zi < zones.length; zi++) {
			int[] z = zones[zi];
			offsets[zi] = out.size();
			int cols = z[2] * 11;
			int rows = z[3] * 11;
			out.writeShort(rows * cols);
			for (int r = z[1]; r < z[1] + rows; r++) {
				for (int c = z[0]; c < z[0] + cols; c++) {
					int over = tiles == grid ? World.over[r][c] : 0;
					out.writeShort(z[5] * 8 + tiles[r][c] | over << 9);
				}
			}
			List<int[]> here = new ArrayList<int[]>();
			for (int[] a : actors) {
				if (zoneOf(unpackCol(a[0]), unpackRow(a[0]), zones) == zi) {
					here.add(a);
				}
			}
			out.writeShort(here.size());
			for (int[] a : here) {
				out.writeInt(a[0]);
				out.writeInt(a[1]);
			}
			here.clear();
			for (int[] s : sensorList) {
				if (zoneOf(s[1], s[0], zones) == zi) {
					here.add(s);
				}
			}
			out.writeShort(here.size());
			for (int[] s : here) {
				out.writeShort(s[0]);
				out.writeShort(s[1]);
				out.writeByte(s[2]);
				out.writeByte(s[3]);
				out.writeShort(s[4]);
				out.writeByte(s[5]);
			}
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream level = new DataOutputStream(bytes);
		level.writeShort(offsets.length);
		for (int o : offsets) {
			level.writeInt(o);
		}
		level.writeInt(0);
		level.write(rooms.toByteArray());
		return bytes.toByteArray();
	}
}
