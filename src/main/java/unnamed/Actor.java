package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Instance fields describe one entity: zone-relative position x, y, world position worldX, worldY,
 * a collision box stored as offsets from x, y, and animation, script and health state. An entity
 * whose type is -1 is a free pool slot.
 */
public final class Actor {
	public static boolean showMessage;
	public static int tileSize;
	/**
	 * The actor that movePlayer moves. isSubmerged, checkEdgeTiles and the compute*Target helpers
	 * measure this actor, not focusActor.
	 */
	public static Actor player;
	/**
	 * Set by spawnActor to the packed spawn tile of sprite and object actors. linkActors matches
	 * linkSerial against it, and serializeActor stores the linked actor's serial.
	 */
	public int serial;
	public Actor linkedActor;
	/**
	 * Bits 7-12 of the spawn word. Several tables are looked up by it, such as property 7 in
	 * linkActors and property 6 in opcode 3.
	 */
	public byte variant;
	public int counter;
	public byte state;
	public byte actionId;
	public Actor target;
	public byte type;
	public boolean facingLeft;
	/**
	 * For the two leads, the kind of carried object set by opcode 23 (types 14, 15, 16, 17 give 1,
	 * 4, 2, 3); drawMainActor adds it to sprite indexes 61-176. For sprite actors it holds the
	 * extra spawn byte instead. isSideType tests it for values 1 to 4.
	 */
	public int scrollOffset;
	public short spriteIndex;
	public int frame;
	/**
	 * Pixel position relative to the current zone's top-left corner, so x = worldX - zoneLeftX,
	 * with zoneLeftX from AnimationEngine.
	 */
	public int x;
	public int y;
	/**
	 * Snapshot of x and y taken by opcode 96, compared by conditions 104 and 105. reset sets both
	 * to -1.
	 */
	public int lastX;
	public int lastY;
	public int worldX;
	public int worldY;
	/**
	 * Velocity in pixels per frame. movePlayer adds stepDelta to it, and a contact on the matching
	 * side zeroes it.
	 */
	public int velX;
	public int velY;
	/**
	 * Pending flags make applyPendingVelocity copy the animation's speed into velX or velY once,
	 * then clear the flag.
	 */
	public boolean velXPending;
	public boolean velYPending;
	/**
	 * Spawn link word of a sprite actor. Depending on the script it is another actor's serial
	 * (linkActors), a packed tile offset or tile (opcodes 85, 95, condition 104), or a bit number
	 * (opcode 101).
	 */
	public int linkSerial;
	/**
	 * Box edges as offsets from x and y. setBox mirrors left and right for actors facing left.
	 */
	public int boxTop;
	public int boxLeft;
	public int boxBottom;
	public int boxRight;
	/**
	 * Edge bits that setBox keeps still when the box changes size: 1 left, 2 top, 4 right, 8
	 * bottom, 0x10 horizontal centre, 0x20 vertical centre. setBox clears them after use.
	 */
	public byte attachFlags;
	/**
	 * Absolute box in zone pixels, refreshed from x, y and the box offsets by updateBounds.
	 */
	public int top;
	public int left;
	public int bottom;
	public int right;
	/**
	 * Box top and bottom in world pixels. Water tests compare these with waterLevel, which is also
	 * in world pixels.
	 */
	public int worldTop;
	public int worldBottom;
	/**
	 * When set, movePlayer and moveActor skip pushes and the collision sweep and move by the full
	 * amount.
	 */
	public boolean noClip;
	/**
	 * Last result of sweepMove. It holds the tile contact bits 0x100-0x800 with the tile type in
	 * the low byte, or the actor contact bits 0x1000000-0x8000000 with a 12-bit actor reference in
	 * bits 12-23.
	 */
	public int collisionFlags;
	/**
	 * Zone origins in tiles. zoneWidth and zoneHeight count blocks of 11 tiles, so a zone spans
	 * zoneWidth * 11 columns.
	 */
	public static int[] zoneTop;
	public static int[] zoneLeft;
	public static byte[] zoneWidth;
	public static byte[] zoneHeight;
	public static byte roomId;
	/**
	 * Size of the current zone in tiles, set by findZone. getTile and isInBounds check against it.
	 */
	public static short mapRows;
	public static short mapColumns;
	private static byte emptyTile;
	/**
	 * Tiles of the current zone, row-major with mapColumns per row: the over-tile byte sits in
	 * bits 16-23 and the base entry in the low 16 bits. 1089 entries fit 33 by 33 tiles.
	 */
	public static int[] tileData;
	private static int[] roomOffsets;
	/**
	 * Saved actor records per zone, written by saveRoomActors when a zone is left. An empty array
	 * tells loadRoom to spawn from the file definitions instead.
	 */
	public static byte[][][] roomData;
	/**
	 * Up to 21 sensors stored in parallel arrays. The first flags value of -1 ends the list for
	 * getSensor. In flags, the low 6 bits are the type, bits 6-13 the argument and bit 15 the used
	 * mark.
	 */
	public static short[] sensorFlags;
	public static short[] sensorX;
	public static short[] sensorY;
	public static short[] sensorValue;
	public static byte[] sensorAux;
	/**
	 * Packed positions of one-shot type 1 sensors that have fired; 0 marks a free entry.
	 */
	public static int[] triggeredIds;
	public static int[] seenIds;
	/**
	 * Per sensor argument, whether a type 4 or type 8 pickup has been taken.
	 */
	public static boolean[] collected;
	public static short[] baseTileIndex;
	public static byte[] overTileIndex;
	/**
	 * Distance actually moved by the last sweep, read by the callers that apply it to x, y, worldX
	 * and worldY.
	 */
	public static int moveDx;
	public static int moveDy;
	/**
	 * Sum of all computePushes results: [0] and [1] are added to the position this frame, [2] and
	 * [3] to the velocity after the move.
	 */
	public static int[] stepDelta;
	/**
	 * Shared buffer that computePushes clears and returns; callers must copy it before the next
	 * call.
	 */
	private static int[] pushDelta;
	/**
	 * Per zone flag read from the file. render draws a zone whose flag is false with a small lit
	 * window around the focus actor.
	 */
	public static boolean[] activeFlags;
	/**
	 * Tile found by checkEdgeTiles or by conditions 58 and 59; opcodes 8, 40 and 41 snap the actor
	 * onto it, and hitRight sets its facing.
	 */
	public static int hitCol;
	public static int hitRow;
	public static int hitOffsetY;
	public static boolean hitRight;
	/**
	 * Remaining time in milliseconds. It can go below zero after expiry, and drawTimer then shows
	 * a dash.
	 */
	public static long timeMs;
	/**
	 * Timer length in seconds; -1 turns the timer off, and tickTimer, resumeTimer and drawTimer
	 * then return at once.
	 */
	public static int timeSeconds;
	public static boolean timerPaused;
	public static long timerStart;
	/**
	 * Digits drawn last, so drawTimer repaints only the cells that changed; -1 forces the first
	 * draw.
	 */
	private static int lastMinutes;
	private static int lastTensSec;
	private static boolean timerExpired;
	public static int companionSlot;
	public static int hudBarX;
	public static int hudBarY;
	public static int hpBarX;
	public static int hpBarY;
	public static int energyBarX;
	public static int energyBarY;
	public static int iconY;
	public static int iconX;
	public static int clockY;
	public static int clockX;
	public static int clockTextY;
	public static int messageX;
	public static int messageY1;
	public static int messageY2;
	public static int messageY3;
	private static int messageShift;
	private static int delayTarget;
	private static int delayCounter;
	private static boolean delayDone;
	private static boolean releaseHold;
	public static int[] targetKinds;
	/**
	 * Slot number used in cell references to mainActor. initGame sets it to 50, one past the
	 * largest pool size.
	 */
	public static int leadSlot;
	/**
	 * A quarter tile in from each tile edge. Condition 34 needs the actor's leading edge past this
	 * margin.
	 */
	private static int leftEdge;
	private static int rightEdge;
	/**
	 * The actor that gets input, that the camera follows and whose health and energy the HUD
	 * shows. It is usually mainActor or partnerActor, but cutscene events point it at other
	 * actors.
	 */
	public static Actor focusActor;
	public static Actor mainActor;
	/**
	 * Fixed pools of 8 tiled, 29 sprite and 49 object actors, created by initGame. A type of -1
	 * marks a free slot.
	 */
	public static Actor[] tiledActors;
	public static Actor[] spriteActors;
	public static Actor[] objectActors;
	public static boolean paused;
	private static boolean[] unlocked;
	/**
	 * Window geometry set by initGame: 5 columns, 11 rows, with the actor's feet in column 2 of
	 * row 6.
	 */
	public static int tilesPerRow;
	public static int tileRows;
	public static int originCol;
	public static int originRow;
	/**
	 * centerIndex = originRow * tilesPerRow + originCol = 6 * 5 + 2 = 32, the cell holding the
	 * actor's feet.
	 */
	public static int centerIndex;
	public static int halfTile;
	/**
	 * Cells in the feet row just beyond the actor's front and back edges, set by updateContacts
	 * for the current facing.
	 */
	public static int frontIndex;
	public static int backIndex;
	/**
	 * Window row of the actor's top edge; isClearAbove looks above it.
	 */
	public static int topRow;
	public static int frontCol;
	public static int backCol;
	/**
	 * Cell and column of the ground found by the last updateContacts. The defaults are the cell
	 * under the feet and originCol.
	 */
	public static int actorCell;
	public static int actorCol;
	/**
	 * 1 when facing right, -1 when facing left; ground and edge searches step by it.
	 */
	public static int dirSign;
	// per cell: tile type in the low byte, contact bits 0x100-0x800, actor ref in bits 12-23, flags above
	public static int[] cellFlags;
	/**
	 * Map row and column of cellFlags[0], so window cell ci is map tile (tileOriginRow + ci / 5,
	 * tileOriginCol + ci % 5).
	 */
	public static int tileOriginRow;
	public static int tileOriginCol;
	/**
	 * Water surface as a window row. Smaller values mean higher water, so waterRow < originRow
	 * puts the surface above the feet row.
	 */
	public static int waterRow;
	public static int lastInput;
	/**
	 * Mode of the frame loop: 0 normal play, 1 map screen, 2 zone change, 3 and 5 cutscene play, 4
	 * end sequence, 6 partner walking in, 7 lead swap. updateState, render and onInput each switch
	 * on it.
	 */
	public static int gameMode;
	/**
	 * Counts frames that reach the common part of updateState; cooldownUntil is measured against
	 * it.
	 */
	public static int frameTick;
	/**
	 * Pickups taken through opcode 55. It is shown on the map screen and compared with spawnIndex
	 * when sensor type 6 picks an ending.
	 */
	public static int itemCount;
	/**
	 * Tiled-actor spawning: pendingSpawns left to place, spawnIndex next free tiled slot,
	 * visibleCount definitions seen or tiled actors counted this frame.
	 */
	public static int pendingSpawns;
	public static int spawnIndex;
	public static int visibleCount;
	public static int zoneIndex;
	/**
	 * Water in world pixels: a larger y is lower water. waterLevel moves toward waterTargetY by
	 * waterStep per frame.
	 */
	public static int waterTargetY;
	public static int waterLevel;
	public static int waterStep;
	/**
	 * Flood behaviour from the last type 1 or 12 sensor: -1 ties the level to the remaining time,
	 * 0 jumps at once, a positive value spreads the change over that many seconds.
	 */
	public static int floodTimer;
	public static boolean waterFlag;
	/**
	 * True while partnerActor is the focus. swapPending and swapDir carry a swap request and the
	 * facing the partner takes in mode 7.
	 */
	public static boolean swapped;
	public static boolean swapPending;
	public static boolean swapDir;
	public static Actor partnerActor;
	/**
	 * Synthetic input used while skipInput is set. handleSensorType sets it and testCondition
	 * reads it for actors other than the focus.
	 */
	private static int shadowKey;
	private static boolean shadowFlag;
	private static int lastShadowKey;
	private static boolean lastShadowFlag;
	public static boolean inCutscene;
	public static int hudLimit;
	public static int levelFileId;
	public static boolean fastMode;
	public static boolean endScript;
	public static Actor[] attackers;
	private static boolean hudVisible;
	public static boolean redrawNeeded;
	/**
	 * Last nonzero value from setScriptResult: the low 32 bits hold a packed position, and the
	 * high bits carry the slope direction, bit 0x10 for facing, or bit 32 for flipping the facing.
	 */
	private static long scriptResult;
	/**
	 * Frames of screen shake left; while positive, updateState sets shakeX and shakeY to -1, 0 or
	 * 1.
	 */
	private static int shakeTicks;
	/**
	 * Tile of the last type 5 or type 8 sensor, kept so event 12 can clear its used mark.
	 */
	private static int triggerRow;
	private static int triggerCol;
	/**
	 * Point the camera centres on. It follows the focus actor unless a camera script drives it.
	 */
	private static int cameraX;
	private static int cameraY;
	private static boolean goodEnding = false;
	private static boolean restartPending = false;
	/**
	 * True while a cutscene is stepping, which also stops zone changes in updateState.
	 */
	public static boolean transitioning;
	/**
	 * While set, the focus actor is steered by sensors under it through handleSensorType instead
	 * of by keys.
	 */
	public static boolean skipInput;
	/**
	 * Camera path playback from scriptTable: scriptIndex picks the path, scriptStep the entry, and
	 * waitTicks counts a -3 pause, with -1 meaning moving.
	 */
	private static boolean cameraScripted;
	private static int waitTicks;
	private static int scriptIndex;
	private static int scriptStep;
	// camera paths as packed tile positions; -3 pauses, -2 ends the path
	private static int[][] scriptTable = {
			{packPosition(29, 72), packPosition(29, 28), packPosition(5, 28), packPosition(5, 47), packPosition(29, 72),
					-2},
			{packPosition(31, 6), packPosition(31, 6), -2},
			{packPosition(17, 28), packPosition(27, 28), -3, packPosition(22, 22), -3, packPosition(9, 28), -3,
					packPosition(17, 28), -2},
			{packPosition(7, 9), packPosition(14, 9), -2}, {packPosition(14, 9), packPosition(7, 9), -2}};
	/**
	 * Flips between 1 and -1 on each message advance, so in mode 4 the message box alternates
	 * above and below centre.
	 */
	private static int cameraBias = 1;
	/**
	 * Frames to wait before the next cutscene step in modes 3 and 5.
	 */
	private static int delayFrames;
	/**
	 * Blocks key input in modes 3 to 5. When shakeInputPending is also set, the hold is lifted
	 * once shaking ends.
	 */
	private static boolean holdInput;
	private static boolean shakeInputPending;
	/**
	 * Falling effect positions as packed tile coordinates relative to the play area, drawn in mode
	 * 5.
	 */
	private static int[] particleX = new int[4];
	private static int[] particleType = new int[4];
	private static int[] sparkPos = new int[2];
	private static int[] sparkType = new int[2];
	private static boolean showParticles = false;
	private static boolean showSparks = false;
	private static boolean hudShown = true;
	/**
	 * Four key items, indexed by sensor type 8 arguments 9, 8, 11 and 10 in that order.
	 */
	private static boolean[] keysHeld = new boolean[4];
	public static int textX;
	public static int textY;
	public static int cellSize;
	public static boolean blinkOn;
	public static int blinkPeriod;
	public static long nextBlink;
	/**
	 * Per zone, 1 once the focus actor has been in it; the map screen draws only visited or
	 * flagged zones.
	 */
	public static byte[] visited;
	/**
	 * Bit set whose bit n makes zones with map property n show on the map; opcode 101 adds bits,
	 * and initGame starts it at 1.
	 */
	private static byte flagBits;
	/**
	 * Image id recorded for each system handle by attachImage, so saved actors can rebuild their
	 * system.
	 */
	private static byte[] systemImages = new byte[29];
	/**
	 * Health from 0 to 100. targetHealth changes at once on damage, and displayHealth moves 5 per
	 * frame toward it.
	 */
	public int displayHealth;
	public int targetHealth;
	/**
	 * Energy from 0 to 240: updateEnergy drains 1 per falling frame and refills 10 otherwise;
	 * condition 66 tests for 0.
	 */
	public long energy;
	/**
	 * Ramp direction: 1 up-right, 2 up-left, 3 down-right, 4 down-left, matching the velocity
	 * signs setDefaultVelocity gives; 0 means flat.
	 */
	public byte slopeDir;
	/**
	 * Handle of an attached effect system, or -1 for none.
	 */
	public int systemHandle;
	/**
	 * frameTick value at which the damage cooldown ends; 0 means none, and updateState clears it
	 * once passed.
	 */
	public long cooldownUntil;
	public boolean isJumping;
	public boolean isFalling;
	public boolean isStunned;
	public boolean isWalking;
	/**
	 * Ghost actors stamp bit 31 instead of bit 30 into cellFlags, so they are neither ground nor
	 * walls, and checkActorHits ignores them.
	 */
	public boolean ghost;
	public boolean enabled;
	/**
	 * Set by opcode 67; findClimbable returns only actors with this flag.
	 */
	public boolean climbable;
	/**
	 * Set by updateContacts when ground was found under the actor. Gravity applies only when it is
	 * false.
	 */
	public boolean grounded;
	public Actor platform;
	/**
	 * True when platform is of type 27. isBlocking then lets the actor pass through tile type 1.
	 */
	public boolean platformFlag;
	public byte subtype;
	/**
	 * Random offsets for the mode 4 message box, drawn again on each advance.
	 */
	private static int shakeXVal;
	private static int shakeYVal;
	private static int effectToggle = 0;

	/**
	 * The first call only allocates the arrays; later calls reset them for a new map.
	 */
	public static final void initTables() {
		if (tileData == null) {
			tileData = new int[1089];
			sensorFlags = new short[21];
			sensorX = new short[21];
			sensorY = new short[21];
			sensorAux = new byte[21];
			sensorValue = new short[21];
			triggeredIds = new int[48];
			seenIds = new int[24];
			collected = new boolean[27];
			return;
		}
		// -1 marks an empty sensor slot, which ends the getSensor scans.
		for (int idx = 0; idx < 21; idx++) {
			sensorFlags[idx] = -1;
			sensorX[idx] = 0;
			sensorY[idx] = 0;
			sensorAux[idx] = 0;
			sensorValue[idx] = 0;
		}

		for (int idx = 0; idx < 48; idx++) {
			triggeredIds[idx] = 0;
		}

		for (int idx = 0; idx < 24; idx++) {
			seenIds[idx] = 0;
		}

		for (int idx = 0; idx < 1089; idx++) {
			tileData[idx] = 0;
		}
	}

	/**
	 * Reads the zone table, then the room actor definitions, then the base and over tile index
	 * tables. roomData is rebuilt with every room empty, so that loadRoom reads definitions,
	 * unless keepRooms is set and the existing array holds every zone.
	 */
	public static final void loadMetadata(int fileOffset) {
		try {
			// Section 1024 starts with a table of byte offsets, one per file; the short after the
			// table is read and dropped before the skip to this file's data.
			AnimationEngine.seekResourceSection(1024);
			short[] offsets = AnimationEngine.readShortArray();
			AnimationEngine.readShort();
			AnimationEngine.skipBytes(offsets[fileOffset]);
			short zoneCount;
			zoneLeft = new int[zoneCount = AnimationEngine.readShort()];
			zoneTop = new int[zoneCount];
			zoneWidth = new byte[zoneCount];
			zoneHeight = new byte[zoneCount];
			// activeFlags must be sized before the zone loop below fills it through
			// loadActiveFlag.
			initActiveFlags(zoneCount);
			if (roomData == null || !AnimationEngine.keepRooms || roomData.length < zoneCount) {
				roomData = new byte[zoneCount][][];
				for (int zi = 0; zi < zoneCount; zi++) {
					roomData[zi] = new byte[0][];
				}
			}
			// Each zone record is two ints (left, top in tiles), two bytes (width, height in
			// 11-tile blocks) and a boolean.
			for (int zi = 0; zi < zoneCount; zi++) {
				zoneLeft[zi] = AnimationEngine.readInt();
				zoneTop[zi] = AnimationEngine.readInt();
				zoneWidth[zi] = AnimationEngine.readByte();
				zoneHeight[zi] = AnimationEngine.readByte();
				loadActiveFlag(zi);
			}
			// Records listed after the zones spawn at once through loadActorDef; these are actors
			// that do not belong to a single room load.
			short roomCount = AnimationEngine.readShort();
			for (int zi = 0; zi < roomCount; zi++) {
				loadActorDef(AnimationEngine.readInt());
			}
			// loadRoom's loadTileIndex looks up both tables, so they must be loaded before any
			// room.
			baseTileIndex = AnimationEngine.readShortArray();
			overTileIndex = AnimationEngine.readByteArray();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Saved actors replace the room's definitions unless there are none or levelIdx is 1.
	 * loadActorRecord consumes one definition record from the stream for each saved actor, and the
	 * records left over (leads, objects, tiled actors) are read past, so the sensors are read in
	 * step. Any exception ends the load quietly.
	 */
	public static final void loadRoom(int levelIdx, int roomIdx) {
		int roomArg = roomIdx;
		try {
			// Clearing first leaves tiles past the room's stored count at 0.
			for (int ti = 0; ti < 1089; ti++) {
				tileData[ti] = 0;
			}

			// Section 2048 holds one entry per level file; each entry holds an offset table over
			// its rooms.
			AnimationEngine.seekResourceSection(2048);
			short[] offsets = AnimationEngine.readShortArray();
			AnimationEngine.readShort();
			AnimationEngine.skipBytes(offsets[levelIdx]);
			roomOffsets = AnimationEngine.readIntArray();
			AnimationEngine.readInt();
			if (roomIdx > -1) {
				AnimationEngine.skipBytes(roomOffsets[roomIdx]);
			}
			// The room record starts with its tile count, then the actor count, the actor
			// definitions and the sensors.
			loadTileIndex(AnimationEngine.readShort());
			short spriteCount = AnimationEngine.readShort();
			if (roomData[roomArg].length != 0 && levelIdx != 1) {
				for (int ri = 0; ri < roomData[roomArg].length; ri++) {
					loadActorRecord(roomData[roomArg][ri]);
				}
				// Each definition is a packed int and a link int, plus one byte when the type in
				// bits 0-6 is 44, the same layout loadActorDef reads.
				for (int ri = roomData[roomArg].length; ri < spriteCount; ri++) {
					int defPos = AnimationEngine.readInt();
					AnimationEngine.readInt();
					if ((defPos & 0x7f) == 44) {
						AnimationEngine.readByte();
					}
				}
			} else {
				for (int ri = 0; ri < spriteCount; ri++) {
					loadActorDef(AnimationEngine.readInt());
				}
			}
			// Links are resolved only once every actor of the room exists. The sensors come last
			// because they follow the actor records in the stream.
			linkActors();
			loadSensors();
		} catch (Exception e) {
		}

		System.gc();
	}

	/**
	 * Row first, then column, as getTileType; outside the map it returns emptyTile.
	 */
	public static final int getTile(int row, int col) {
		// Both coordinates must lie inside the current zone as set by findZone; anything else gets
		// emptyTile.
		if (row < mapRows && col < mapColumns && row >= 0 && col >= 0) {
			if (row > 176) {
				row -= 176;
			}
			return tileData[row * mapColumns + col];
		}
		return emptyTile;
	}

	public static final boolean isInBounds(int row, int col) {
		if (row >= 0 && row < mapRows && col >= 0 && col < mapColumns) {
			return true;
		}
		return false;
	}

	/**
	 * tileData is row-major, mapColumns to a row. The result is bits 3-5 of the base tile entry, 0
	 * to 7, and 0 outside the map.
	 */
	public static final byte getTileType(int row, int col) {
		if (row >= 0 && row < mapRows && col >= 0 && col < mapColumns) {
			if (row > 176) {
				row -= 176;
			}
			return (byte) (tileData[row * mapColumns + col] >> 3 & 7);
		}
		return 0;
	}

	/**
	 * Returns the whole flags short of the first sensor at the tile, or -1; the scan stops at the
	 * first free slot.
	 */
	public static final short getSensor(int row, int col) {
		for (int si = 0; si < sensorFlags.length && sensorFlags[si] != -1; si++) {
			if (sensorX[si] == col && sensorY[si] == row) {
				return sensorFlags[si];
			}
		}
		return -1;
	}

	public static final void setSensorFlag(int row, int col) {
		for (int si = 0; si < sensorFlags.length && sensorFlags[si] != -1; si++) {
			if (sensorX[si] == col && sensorY[si] == row) {
				// Sets bit 15, which makes the short negative and marks the sensor used for
				// hasFlag, keeping type and argument.
				sensorFlags[si] |= 0xffff8000;
			}
		}
	}

	public static final void clearSensorFlag(int row, int col) {
		for (int si = 0; si < sensorFlags.length && sensorFlags[si] != -1; si++) {
			if (sensorX[si] == col && sensorY[si] == row) {
				// Clears bit 15 only, so the sensor can fire again with the same type and
				// argument.
				sensorFlags[si] &= 0x7fff;
			}
		}
	}

	public static final boolean hasFlag(short flags) {
		if ((flags >>> 15 & 1) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Scans all 21 slots, including empty ones, and returns the slot index rather than the flags.
	 */
	public static final int findSensorIndex(int row, int col) {
		for (int si = 0; si < sensorFlags.length; si++) {
			if (sensorX[si] == col && sensorY[si] == row) {
				return si;
			}
		}
		return -1;
	}

	public static final int getSensorValue(int idx) {
		return sensorValue[idx];
	}

	public static final int getSensorAux(int idx) {
		return sensorAux[idx];
	}

	public static final boolean isTriggered(int id) {
		for (int ti = 0; ti < triggeredIds.length; ti++) {
			if (triggeredIds[ti] == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Takes the first free entry. Once all 48 are used, nothing is recorded and isTriggered stays
	 * false for new ids.
	 */
	public static final void markTriggered(int id) {
		for (int ti = 0; ti < triggeredIds.length; ti++) {
			if (triggeredIds[ti] == 0) {
				triggeredIds[ti] = id;
				return;
			}
		}
	}

	public static final boolean hasSeen(int id) {
		for (int si = 0; si < seenIds.length; si++) {
			if (seenIds[si] == id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Same scheme as markTriggered over 24 entries, used for one-shot dialogs.
	 */
	public static final void markSeen(int id) {
		for (int si = 0; si < seenIds.length; si++) {
			if (seenIds[si] == 0) {
				seenIds[si] = id;
				return;
			}
		}
	}

	/**
	 * Counts live actors first so the zone's record array has no gaps, then serializes them in
	 * pool order. trimRooms runs last so that zones below the water lose their records.
	 */
	public static final void saveRoomActors(Actor[] actors, int room) {
		int count = 0;
		for (int ai = 0; ai < actors.length; ai++) {
			if (actors[ai].type != -1) {
				count++;
			}
		}

		roomData[room] = new byte[count][];
		int slot = 0;
		for (int ai = 0; ai < actors.length; ai++) {
			if (actors[ai].type != -1) {
				// Type 22 actors in state 1 are stored off the map with sprite 280 and state 2.
				if (actors[ai].type == 22 && actors[ai].state == 1) {
					actors[ai].x = -1;
					actors[ai].y = -1;
					actors[ai].worldX = -1;
					actors[ai].worldY = -1;
					actors[ai].spriteIndex = 280;
					actors[ai].state = 2;
				}
				roomData[room][slot++] = serializeActor(actors[ai]);
			}
		}
		trimRooms(roomData);
	}

	/**
	 * Must run before movePlayer, which writes the four entries without checking.
	 */
	public static final void initStepDelta() {
		stepDelta = new int[4];
	}

	// walks the move as a Bresenham line and stops at the first collision
	private static int sweepMove(Actor actor, int dx, int dy) {
		// A zero move leaves moveDx and moveDy as the caller set them.
		if (dx == 0 && dy == 0) {
			return 0;
		}
		// Example: dx 3, dy 1. The line runs along x with deltaA 3 and deltaB 1; errAcc goes 1,
		// then 2 (2 * 2 > 3, so y steps and errAcc becomes -1), then 0, ending at offset (3, 1).
		int endX = actor.x + dx;
		int endY = actor.y + dy;
		int hit = 0;
		int moved = 0;
		int startA = actor.x;
		int endA = endX;
		int startB = actor.y;
		int endB = endY;
		int steep;
		// For a steep move the axes swap, so walkA always follows the longer axis and each loop
		// pass moves one pixel along it.
		if ((steep = Math.abs(endB - startB) > Math.abs(endA - startA) ? 1 : 0) != 0) {
			int tmp = startA;
			startA = startB;
			startB = tmp;
			int tmp2 = endB;
			endB = endA;
			endA = tmp2;
		}
		int deltaA = Math.abs(endA - startA);
		int deltaB = Math.abs(endB - startB);
		int errAcc = 0;
		int errStep = deltaB;
		int walkA = startA;
		int walkB = startB;
		int stepSignA = startA < endA ? 1 : -1;
		int stepSignB = startB < endB ? 1 : -1;
		int resX = walkA;
		int resY = walkB;
		int lastA = startA;
		int lastB = startB;
		// resX and resY keep the last point in x, y order; they start at the start point so a
		// blocked first step reports no movement.
		if (steep != 0) {
			resX = walkB;
			resY = walkA;
		}
		while (walkA != endA) {
			moved = 1;
			lastA = walkA;
			walkA += stepSignA;
			errAcc += errStep;
			// The minor axis steps when the accumulated error passes half the major length, which
			// keeps the line within half a pixel of the ideal.
			if (2 * errAcc > deltaA) {
				lastB = walkB;
				walkB += stepSignB;
				errAcc -= deltaA;
			}
			resX = walkA;
			resY = walkB;
			int baseX = startA;
			int baseY = startB;
			if (steep != 0) {
				resX = walkB;
				resY = walkA;
				baseX = startB;
				baseY = startA;
			}
			// The box is tested at the offset from the start point applied to the current bounds,
			// so the actor's bounds must be up to date before a sweep.
			int offX = resX - baseX;
			int offY = resY - baseY;
			int newLeft = actor.left + offX;
			int newTop = actor.top + offY;
			int newRight = actor.right + offX;
			// The first pixel step that produces any contact ends the walk, and hit keeps those
			// flags.
			if ((hit = computeHitFlags(actor, newTop, newLeft, actor.bottom + offY, newRight, dx, dy)) != 0) {
				break;
			}
		}
		// lastA and lastB hold the last clear point in walking order; for a steep move they swap
		// back to x, y order here.
		int baseX = startA;
		int baseY = startB;
		if (steep != 0) {
			baseX = startB;
			baseY = startA;
			int tmp3 = lastA;
			lastA = lastB;
			lastB = tmp3;
		}
		// With no hit the whole line was clear, so the end point is used instead of the point
		// before it.
		if (hit == 0 && moved != 0) {
			lastA = resX;
			lastB = resY;
		}
		moveDx = lastA - baseX;
		moveDy = lastB - baseY;
		return hit;
	}

	/**
	 * Must follow every change to x, y, worldX, worldY or the box offsets, because sweepMove and
	 * the overlap tests read the derived edges.
	 */
	private static void updateBounds(Actor actor) {
		actor.top = actor.y + actor.boxTop;
		actor.left = actor.x + actor.boxLeft;
		actor.bottom = actor.y + actor.boxBottom;
		actor.right = actor.x + actor.boxRight;
		actor.worldTop = actor.worldY + actor.boxTop;
		actor.worldBottom = actor.worldY + actor.boxBottom;
	}

	/**
	 * Order per frame: reset and sum the pushes, sweep the displacement, apply the velocity
	 * pushes, zero velocity into walls, clamp falling speed, then rebuild the contact window.
	 */
	public static final void movePlayer() {
		stepDelta[0] = 0;
		stepDelta[1] = 0;
		stepDelta[2] = 0;
		stepDelta[3] = 0;
		// Mode 1 is a no-op, so the loop sums gravity, braking, buoyancy and attacker pushes.
		if (!player.noClip) {
			for (int mode = 0; mode < 5; mode++) {
				int[] deltas = computePushes(mode, player);
				stepDelta[0] += deltas[0];
				stepDelta[1] += deltas[1];
				stepDelta[2] += deltas[2];
				stepDelta[3] += deltas[3];
			}
		}
		// The intended displacement is the current velocity plus the direct position pushes; the
		// velocity pushes act only from the next frame.
		int wantX = player.velX + stepDelta[0];
		int wantY = player.velY + stepDelta[1];
		moveDx = 0;
		moveDy = 0;
		if (player.noClip) {
			moveDx = wantX;
			moveDy = wantY;
			player.collisionFlags = 0;
		} else {
			player.collisionFlags = sweepMove(player, wantX, wantY);
		}
		player.x += moveDx;
		player.y += moveDy;
		player.worldX += moveDx;
		player.worldY += moveDy;
		// Example: falling with velY 14 and gravity pushing 4 gives velY 18 here, which is clamped
		// to 16 below once no floor was hit.
		player.velX += stepDelta[2];
		player.velY += stepDelta[3];
		// Each mask joins the tile contact bit with the matching actor contact bit, so a wall or a
		// solid sprite on the side of motion stops that axis.
		if ((player.collisionFlags & 0x8000800) != 0 && player.velX > 0
				|| (player.collisionFlags & 0x4000400) != 0 && player.velX < 0) {
			player.velX = 0;
		}
		if ((player.collisionFlags & 0x2000200) != 0 && player.velY > 0
				|| (player.collisionFlags & 0x1000100) != 0 && player.velY < 0) {
			player.velY = 0;
		}
		updateBounds(player);
		// Limits the fall speed to 16 pixels per frame whatever gravity has added.
		if (player.velY > 16) {
			player.velY = 16;
		}
		// The window is rebuilt after every move, so ground and edge checks always see the new
		// position.
		updateContacts(player);
	}

	/**
	 * Unlike movePlayer this applies no pushes, changes no velocity and does not refresh
	 * cellFlags.
	 */
	public static final void moveActor(Actor actor, int dx, int dy) {
		if (actor.noClip) {
			moveDx = dx;
			moveDy = dy;
			actor.collisionFlags = 0;
		} else {
			actor.collisionFlags = sweepMove(actor, dx, dy);
		}
		actor.x += moveDx;
		actor.y += moveDy;
		actor.worldX += moveDx;
		actor.worldY += moveDy;
		updateBounds(actor);
	}

	/**
	 * Reads the animation's settings for the current sprite; the box and pending speed come from
	 * there, and an actor with no sprite gets an empty box.
	 */
	public static final void updateActorGeometry(Actor actor) {
		if (actor.spriteIndex >= 0) {
			AnimationEngine.applyStateSettings(actor.spriteIndex);
			if (AnimationEngine.hasAnimBox) {
				setBox(actor, AnimationEngine.animBoxLeft, AnimationEngine.animBoxTop, AnimationEngine.animBoxWidth,
						AnimationEngine.animBoxHeight);
			} else {
				clearBox(actor);
			}
			if (AnimationEngine.hasAnimSpeed) {
				applyPendingVelocity(actor, AnimationEngine.animSpeedX, AnimationEngine.animSpeedY);
			}
		} else {
			clearBox(actor);
		}
		updateBounds(actor);
	}

	/**
	 * Edges are inclusive, so boxes that share only a border pixel count as overlapping.
	 */
	public static final boolean overlapsRange(int top1, int left1, int bottom1, int right1, int top2, int left2,
			int bottom2, int right2) {
		if (right1 >= left2 && left1 <= right2 && top1 <= bottom2 && bottom1 >= top2) {
			return true;
		}
		return false;
	}

	public static final boolean overlaps(Actor a1, Actor a2) {
		if (a1.right >= a2.left && a1.left <= a2.right && a1.top <= a2.bottom && a1.bottom >= a2.top) {
			return true;
		}
		return false;
	}

	/**
	 * Facing left mirrors the box about x: left 2 and width 6 give 2..8 facing right and -8..-2
	 * facing left.
	 */
	public static final void setBox(Actor actor, short left, short top, short width, short height) {
		int bl = left;
		int br = left + width;
		if (actor.facingLeft) {
			bl = br * -1;
			br = left * -1;
		}
		short bt = top;
		int bb = top + height;
		// The actor moves so the chosen edge of the old box stays in place. Example: old boxLeft
		// -8, new left -4 with flag 1 gives dx -4, and the left edge stays at x - 8.
		if (actor.attachFlags != 0) {
			int dx = 0;
			int dy = 0;
			if ((actor.attachFlags & 1) != 0) {
				dx = actor.boxLeft - bl;
			}
			if ((actor.attachFlags & 2) != 0) {
				dy = actor.boxTop - bt;
			}
			if ((actor.attachFlags & 4) != 0) {
				dx = actor.boxRight - br;
			}
			if ((actor.attachFlags & 8) != 0) {
				dy = actor.boxBottom - bb;
			}
			if ((actor.attachFlags & 0x10) != 0) {
				// Centre flags align the midpoints; the halved sum is the offset between the old
				// and new centres.
				dx = (actor.boxLeft + actor.boxRight - bl - br) / 2;
			}
			if ((actor.attachFlags & 0x20) != 0) {
				dy = (actor.boxTop + actor.boxBottom - bt - bb) / 2;
			}
			// The applied move is always the full dx, dy that the flags ask for, with no collision
			// limit.
			sweepMove(actor, dx, dy);
			moveDx = dx;
			moveDy = dy;
			actor.x += moveDx;
			actor.y += moveDy;
			actor.worldX += moveDx;
			actor.worldY += moveDy;
		}
		actor.boxLeft = bl;
		actor.boxRight = br;
		actor.boxTop = bt;
		actor.boxBottom = bb;
		actor.attachFlags = 0;
	}

	public static final void clearBox(Actor actor) {
		actor.boxLeft = 0;
		actor.boxRight = 0;
		actor.boxTop = 0;
		actor.boxBottom = 0;
		actor.attachFlags = 0;
	}

	/**
	 * The sign of vx follows the facing, so animation speeds are given for facing right.
	 */
	public static final void applyPendingVelocity(Actor actor, int vx, int vy) {
		if (actor.velXPending) {
			actor.velX = (actor.facingLeft ? -1 : 1) * vx;
			actor.velXPending = false;
		}
		if (actor.velYPending) {
			actor.velY = vy;
			actor.velYPending = false;
		}
	}

	/**
	 * Rebuilds the 5 by 11 cellFlags window around the actor. The window is placed so the actor's
	 * bottom tile is row 6 and the tile under its centre is column 2; tile types come first, then
	 * edge contact bits, then stamps from nearby actors, and last the ground search.
	 */
	public static final void updateContacts(Actor actor) {
		tileOriginRow = actor.bottom / tileSize - originRow;
		tileOriginCol = (actor.left + actor.right) / (2 * tileSize) - originCol;
		// worldTop - top is the zone's pixel offset, so this converts the world water level into
		// zone pixels and then into a window row.
		waterRow = (waterLevel - (actor.worldTop - actor.top)) / tileSize - tileOriginRow;
		topRow = actor.top / tileSize - tileOriginRow;
		// Defaults used when no ground is found: the cell under the feet and the centre column.
		actorCell = centerIndex + tilesPerRow;
		actorCol = originCol;
		int colA = actor.left / tileSize - tileOriginCol;
		int colB = actor.right / tileSize - tileOriginCol;
		// frontIndex is the cell one column past the leading edge in the feet row; dirSign and the
		// front and back columns follow the facing.
		if (actor.facingLeft) {
			frontIndex = originRow * tilesPerRow + actor.left / tileSize - tileOriginCol - 1;
			backIndex = originRow * tilesPerRow + actor.right / tileSize - tileOriginCol + 1;
			frontCol = colA;
			backCol = colB;
			dirSign = -1;
		} else {
			backIndex = originRow * tilesPerRow + actor.left / tileSize - tileOriginCol - 1;
			frontIndex = originRow * tilesPerRow + actor.right / tileSize - tileOriginCol + 1;
			backCol = colA;
			frontCol = colB;
			dirSign = 1;
		}
		// Cells outside the zone read as type 1, so map edges block like solid tiles.
		for (int ci = 0; ci < cellFlags.length; ci++) {
			int row = tileOriginRow + ci / tilesPerRow;
			int col = tileOriginCol + ci % tilesPerRow;
			if (!isInBounds(row, col)) {
				cellFlags[ci] = 1;
			} else {
				cellFlags[ci] = getTileType(row, col);
			}
		}
		// Contact bits go only to neighbours of a box edge lying exactly on a tile boundary. With
		// tileSize 16, left 32 is aligned, and right 47 is aligned because 48 % 16 is 0.
		int alignedLeft = actor.left % tileSize == 0 ? 1 : 0;
		int alignedRight = (actor.right + 1) % tileSize == 0 ? 1 : 0;
		int alignedTop = actor.top % tileSize == 0 ? 1 : 0;
		int alignedBottom = (actor.bottom + 1) % tileSize == 0 ? 1 : 0;
		int topEdge = topRow;
		int botEdge = originRow;
		// Left contact is 0x400 on cells in the column left of the box, for every row from topRow
		// to the feet row that blocks this actor.
		if (alignedLeft != 0 && colA > 0) {
			int edgeCol = colA - 1;
			for (int rr = topEdge; rr <= botEdge; rr++) {
				if (isBlocking(cellFlags[rr * tilesPerRow + edgeCol], actor)) {
					cellFlags[rr * tilesPerRow + edgeCol] |= 0x400;
				}
			}
		}
		// The right, top and bottom neighbours get 0x800, 0x100 and 0x200 the same way, each only
		// when the column or row lies inside the window.
		if (alignedRight != 0 && colB < tilesPerRow - 1) {
			int edgeCol = colB + 1;
			for (int rr = topEdge; rr <= botEdge; rr++) {
				if (isBlocking(cellFlags[rr * tilesPerRow + edgeCol], actor)) {
					cellFlags[rr * tilesPerRow + edgeCol] |= 0x800;
				}
			}
		}
		if (alignedTop != 0 && topEdge > 0) {
			int edgeRow = topEdge - 1;
			for (int cc = colA; cc <= colB; cc++) {
				if (isBlocking(cellFlags[edgeRow * tilesPerRow + cc], actor)) {
					cellFlags[edgeRow * tilesPerRow + cc] |= 0x100;
				}
			}
		}
		// Slope types also take the bottom contact bit, so an actor standing on one is grounded
		// even though isBlocking does not block on types 3, 4 and 6.
		if (alignedBottom != 0 && botEdge < tileRows - 1) {
			int edgeRow = botEdge + 1;
			for (int cc = colA; cc <= colB; cc++) {
				if (isBlocking(cellFlags[edgeRow * tilesPerRow + cc], actor)
						|| isSlopeType(cellFlags[edgeRow * tilesPerRow + cc])) {
					cellFlags[edgeRow * tilesPerRow + cc] |= 0x200;
				}
			}
		}
		// Window bounds in zone pixels, used to skip actors that cannot reach any window cell.
		int rowStart;
		int rowEnd = (rowStart = tileOriginRow * tileSize) + tileRows * tileSize;
		int colStart;
		int colEnd = (colStart = tileOriginCol * tileSize) + tilesPerRow * tileSize;
		// Stamp order matters: a cell already holding a solid actor (bit 30) keeps it, so objects
		// win over sprites, sprites over tiled actors, and those over the leads. Objects and tiled
		// actors count only when inside the current zone.
		for (int si = 0; si < objectActors.length; si++) {
			if (objectActors[si].type != -1) {
				Actor other = objectActors[si];
				if (actor != other && other.enabled && other.worldX >= AnimationEngine.zoneLeftX
						&& other.worldX <= AnimationEngine.zoneRightX && other.worldY >= AnimationEngine.zoneTopY
						&& other.worldY <= AnimationEngine.zoneBottomY) {
					markTileArea(actor, rowStart, rowEnd, colStart, colEnd, si, other, 5);
				}
			}
		}
		for (int si = 0; si < spriteActors.length; si++) {
			if (spriteActors[si].type != -1) {
				Actor other = spriteActors[si];
				// Sprite actors are not limited to the zone, but variant 26 sprites never stamp
				// cells.
				if (actor != other && other.enabled && other.variant != 26) {
					markTileArea(actor, rowStart, rowEnd, colStart, colEnd, si, other, 4);
				}
			}
		}
		for (int si = 0; si < tiledActors.length; si++) {
			if (tiledActors[si].type != -1) {
				Actor other = tiledActors[si];
				if (actor != other && other.enabled && other.worldX >= AnimationEngine.zoneLeftX
						&& other.worldX <= AnimationEngine.zoneRightX && other.worldY >= AnimationEngine.zoneTopY
						&& other.worldY <= AnimationEngine.zoneBottomY) {
					markTileArea(actor, rowStart, rowEnd, colStart, colEnd, si, other, 3);
				}
			}
		}
		// The leads use kinds 1 and 2, which resolveActor maps back to mainActor and partnerActor.
		if (actor != mainActor && mainActor.worldX >= AnimationEngine.zoneLeftX
				&& mainActor.worldX <= AnimationEngine.zoneRightX && mainActor.worldY >= AnimationEngine.zoneTopY
				&& mainActor.worldY <= AnimationEngine.zoneBottomY) {
			markTileArea(actor, rowStart, rowEnd, colStart, colEnd, leadSlot, mainActor, 1);
		}
		if (actor != partnerActor && partnerActor.worldX >= AnimationEngine.zoneLeftX
				&& partnerActor.worldX <= AnimationEngine.zoneRightX
				&& partnerActor.worldY >= AnimationEngine.zoneTopY
				&& partnerActor.worldY <= AnimationEngine.zoneBottomY) {
			markTileArea(actor, rowStart, rowEnd, colStart, colEnd, companionSlot, partnerActor, 2);
		}
		// Ground search: the centre column first, then 1 and 2 columns out, always trying the
		// front side first. The back side is tried only while the actor is not moving vertically,
		// and the first hit ends the search.
		actor.grounded = false;
		actor.platform = null;
		actor.platformFlag = false;
		if (!checkPlatform(actor, originCol)) {
			for (int step = 1; step <= tilesPerRow / 2; step++) {
				if (checkPlatform(actor, originCol + dirSign * step)) {
					return;
				}
				if (actor.velY == 0 && checkPlatform(actor, originCol - dirSign * step)) {
					return;
				}
			}
		}
	}

	/**
	 * Marks the actor grounded when column col has ground: a solid cell below for a flat walker,
	 * or a ramp cell in the feet row for an actor on a slope.
	 */
	private static boolean checkPlatform(Actor actor, int col) {
		int idx = col + originRow * tilesPerRow;
		int below = cellFlags[idx + tilesPerRow];
		if (actor.slopeDir == 0 && isSolid(below) || actor.slopeDir != 0 && isRamp(cellFlags[idx])) {
			actor.grounded = true;
			// All four bits together mean a solid sprite actor (kind 4) touching the actor's
			// bottom, so the actor rides that sprite as a platform.
			if ((below & 0x52400000) == 1379926016) {
				actor.platform = getActorAt(idx + tilesPerRow);
				actor.platformFlag = actor.platform.type == 27;
			}
			// Records where the ground was found, for findLedge and other edge searches.
			actorCell = idx + tilesPerRow;
			actorCol = col;
			return true;
		}
		return false;
	}

	/**
	 * Solid ground is either a non-ghost sprite touching from below, or a cell carrying the bottom
	 * contact bit with tile type 1, 3, 4, 5 or 7.
	 */
	private static boolean isSolid(int flags) {
		if ((flags & 0x52400000) != 1379926016 && ((flags & 0x200) == 0 || (flags & 0xff) != 1
				&& (flags & 0xff) != 3 && (flags & 0xff) != 4 && (flags & 0xff) != 5
				&& (flags & 0xff) != 7)) {
			return false;
		}
		return true;
	}

	/**
	 * Types 3 and 4 are the ramp tiles checked for an actor already on a slope.
	 */
	private static boolean isRamp(int flags) {
		if ((flags & 0xff) != 3 && (flags & 0xff) != 4) {
			return false;
		}
		return true;
	}

	/**
	 * Stamps one actor into every window cell its box covers. Bits 12-19 hold the slot, bits 20-23
	 * the kind, bit 30 solid or bit 31 ghost, and bits 24-29 the relation to the moving actor.
	 */
	private static void markTileArea(Actor actor, int rowStart, int rowEnd, int colStart, int colEnd, int slot,
			Actor other, int kind) {
		// The window's pixel rectangle is passed as top, left, bottom, right, the same order
		// overlapsRange uses for both boxes.
		if (overlapsRange(rowStart, colStart, rowEnd, colEnd, other.top, other.left, other.bottom, other.right)) {
			int firstRow = Math.max(other.top / tileSize, tileOriginRow);
			int lastRow = Math.min(other.bottom / tileSize, tileOriginRow + tileRows - 1);
			int firstCol = Math.max(other.left / tileSize, tileOriginCol);
			int lastCol = Math.min(other.right / tileSize, tileOriginCol + tilesPerRow - 1);
			// Slot and kind sit where getActorAt reads a 12-bit reference: slot in the low 8 bits,
			// kind in the next 4.
			int flags = (slot & 0xff) << 12 | (kind & 0xf) << 20
					| (other.ghost ? Integer.MIN_VALUE : 1073741824);
			// One-pixel strips outside the moving actor test touching: bit 0x10000000 with 0x01
			// above, 0x02 below, 0x04 left and 0x08 right in bits 24-27.
			if (overlapsRange(actor.top - 1, actor.left, actor.top - 1, actor.right, other.top, other.left,
					other.bottom, other.right)) {
				flags |= 0x11000000;
			}
			if (overlapsRange(actor.top, actor.left - 1, actor.bottom, actor.left - 1, other.top, other.left,
					other.bottom, other.right)) {
				flags |= 0x14000000;
			}
			if (overlapsRange(actor.top, actor.right + 1, actor.bottom, actor.right + 1, other.top, other.left,
					other.bottom, other.right)) {
				flags |= 0x18000000;
			}
			if (overlapsRange(actor.bottom + 1, actor.left, actor.bottom + 1, actor.right, other.top, other.left,
					other.bottom, other.right)) {
				flags |= 0x12000000;
			}
			// When nothing touches, bit 0x20000000 with the same direction bits marks each side
			// whose gap to the other actor is under half a tile.
			if ((flags & 0xf000000) == 0) {
				if (actor.left - other.right < halfTile) {
					flags |= 0x24000000;
				}
				if (actor.top - other.bottom < halfTile) {
					flags |= 0x21000000;
				}
				if (other.left - actor.right < halfTile) {
					flags |= 0x28000000;
				}
				if (other.top - actor.bottom < halfTile) {
					flags |= 0x22000000;
				}
			}
			// Only the cells both the actor's box and the window cover are written; the first and
			// last rows and columns are clamped to the window.
			for (int r = firstRow; r <= lastRow; r++) {
				for (int c2 = firstCol; c2 <= lastCol; c2++) {
					int cellIdx = (r - tileOriginRow) * tilesPerRow + (c2 - tileOriginCol);
					// The tile type and contact bits in the low 12 bits survive; the actor bits
					// are replaced unless a solid actor already holds the cell.
					if ((cellFlags[cellIdx] & 0x40000000) == 0) {
						cellFlags[cellIdx] &= 0xfff;
						cellFlags[cellIdx] |= flags;
					}
				}
			}
		}
	}

	/**
	 * Returns null when the cell carries no actor reference.
	 */
	public static final Actor getActorAt(int idx) {
		int ref;
		if ((ref = cellFlags[idx] >> 12 & 0xfff) != 0) {
			return resolveActor(ref);
		}
		return null;
	}

	/**
	 * Kind 1 and 2 ignore the slot; kinds 3 to 5 index the tiled, sprite and object pools.
	 */
	public static final Actor resolveActor(int ref) {
		int slot = ref & 0xff;
		switch (ref >> 8 & 0xf) {
			case 1 :
				return mainActor;
			case 2 :
				return partnerActor;
			case 3 :
				return tiledActors[slot];
			case 4 :
				return spriteActors[slot];
			case 5 :
				return objectActors[slot];
			default :
				return null;
		}
	}

	/**
	 * Only types 1, 5 and 7 can block. Type 1 lets an actor riding a type 27 platform through, and
	 * type 7 blocks only when the actor is not rising, so it can be jumped through from below.
	 */
	public static final boolean isBlocking(int type, Actor actor) {
		switch (type) {
			case 1 :
				if (!actor.platformFlag) {
					return true;
				}
				return false;
			case 5 :
				return true;
			case 7 :
				if (actor.velY >= 0) {
					return true;
				}
				return false;
			default :
				return false;
		}
	}

	/**
	 * Used only for the bottom contact bit, so ramps and tiles of types 3, 4 and 6 still count as
	 * floor under the feet.
	 */
	public static final boolean isSlopeType(int type) {
		switch (type) {
			case 1 :
			case 3 :
			case 4 :
			case 5 :
			case 6 :
				return true;
			default :
				return false;
		}
	}

	/**
	 * Tile contacts and sprite contacts use different bit ranges, so the two results can be ORed
	 * without mixing.
	 */
	public static final int computeHitFlags(Actor actor, int top, int left, int bottom, int right, int dx, int dy) {
		return computeHitMask(top, left, bottom, right, dx, dy, actor)
				| checkActorHits(actor, top, left, bottom, right, dx, dy);
	}

	public static final void initPushDelta() {
		pushDelta = new int[4];
	}

	/**
	 * Returns the shared pushDelta array, overwritten on the next call.
	 */
	public static final int[] computePushes(int mode, Actor actor) {
		pushDelta[0] = 0;
		pushDelta[1] = 0;
		pushDelta[2] = 0;
		pushDelta[3] = 0;
		switch (mode) {
			case 0 :
				computeGravity(actor);
				break;
			case 2 :
				computeBraking(actor);
				break;
			case 3 :
				computeBuoyancy(actor);
				break;
			case 4 :
				computeAttackerPush(actor);
				break;
			default :
				break;
		}
		return pushDelta;
	}

	/**
	 * Tests the tile row or column just beyond each edge the move goes toward. The low byte
	 * reports the blocking tile type, or 255 when different types block.
	 */
	public static final int computeHitMask(int top, int left, int bottom, int right, int dx, int dy, Actor actor) {
		int mask = 0;
		int hitLeft = 0;
		int hitRight = 0;
		int hitTop = 0;
		int hitBottom = 0;
		// The inner range trims one pixel at each end, so a tile the box only touches at a corner
		// does not block a side move.
		int innerTop = (top + 1) / tileSize;
		int innerLeft = (left + 1) / tileSize;
		int innerBottom = (bottom - 1) / tileSize;
		int innerRight = (right - 1) / tileSize;
		int topTile = top / tileSize;
		int leftTile = left / tileSize;
		int bottomTile = bottom / tileSize;
		int rightTile = right / tileSize;
		int tileHit = 0;
		// A rightward move checks the column of the right edge over the rows the box spans; the
		// other three directions follow the same pattern.
		if (dx > 0) {
			for (int t = innerTop; t <= innerBottom; t++) {
				byte tt;
				if (isBlocking(tt = getTileType(t, rightTile), actor)) {
					hitRight = 1;
					// The first blocking type is kept; a second, different type turns the report
					// into 255.
					if (tileHit != 0 && tileHit != tt) {
						tileHit = 255;
					} else {
						tileHit = tt;
					}
				}
			}
		}
		if (dx < 0) {
			for (int t = innerTop; t <= innerBottom; t++) {
				byte tt;
				if (isBlocking(tt = getTileType(t, leftTile), actor)) {
					hitLeft = 1;
					if (tileHit != 0 && tileHit != tt) {
						tileHit = 255;
					} else {
						tileHit = tt;
					}
				}
			}
		}
		if (dy > 0) {
			for (int t = innerLeft; t <= innerRight; t++) {
				byte tt;
				if (isBlocking(tt = getTileType(bottomTile, t), actor)) {
					hitBottom = 1;
					if (tileHit != 0 && tileHit != tt) {
						tileHit = 255;
					} else {
						tileHit = tt;
					}
				}
			}
		}
		if (dy < 0) {
			for (int t = innerLeft; t <= innerRight; t++) {
				byte tt;
				if (isBlocking(tt = getTileType(topTile, t), actor)) {
					hitTop = 1;
					if (tileHit != 0 && tileHit != tt) {
						tileHit = 255;
					} else {
						tileHit = tt;
					}
				}
			}
		}
		// Contact bits: 0x100 top, 0x200 bottom, 0x400 left, 0x800 right, the same bits
		// updateContacts puts on neighbour cells.
		if (hitTop != 0) {
			mask = 256;
		}
		if (hitBottom != 0) {
			mask |= 0x200;
		}
		if (hitLeft != 0) {
			mask |= 0x400;
		}
		if (hitRight != 0) {
			mask |= 0x800;
		}
		return mask | tileHit & 0xff;
	}

	/**
	 * Floating for types 0, 1 and 3: the body settles with pct percent of its height below the
	 * surface. The leads also get jump pushes and underwater drag here.
	 */
	private static void computeBuoyancy(Actor actor) {
		int topY = actor.worldTop;
		int bottomY = actor.worldBottom + 1;
		int deltaMul = 0;
		int pct = 100;
		boolean wasGrounded = actor.grounded;
		switch (actor.type) {
			case 0 :
			case 1 :
				pct = 75;
				// A jumping lead is pushed down 4 pixels while falling above the water, and while
				// rising when less than 30 percent submerged; a rising lead also floats.
				if (actor.isJumping) {
					if (actor.isFalling) {
						if (topY < waterLevel) {
							pushDelta[1] = 4;
						}
					} else {
						if (!isSubmerged(30)) {
							pushDelta[1] = 4;
						}
						deltaMul = 1;
					}
				}
				// Underwater drag for a walking lead that is 30 percent or more under: velX halves
				// toward 0, with velX 1 or -1 stopping outright, and velY loses 4 plus half of any
				// fall faster than 1.
				if (actor.isWalking && isSubmerged(30)) {
					if (actor.velX != 0) {
						pushDelta[2] = -actor.velX / 2;
						if (pushDelta[2] == 0) {
							pushDelta[2] = -actor.velX;
						}
					}
					pushDelta[3] = -4;
					if (actor.velY > 1) {
						pushDelta[3] -= actor.velY / 2;
					}
				}
				break;
			case 2 :
				deltaMul = 0;
				break;
			// Type 3 floats higher at 40 percent, and a type 3 that touches the water in the air
			// has its vertical speed halved.
			case 3 :
				deltaMul = 1;
				pct = 40;
				if (!wasGrounded && bottomY > waterLevel) {
					pushDelta[3] = -actor.velY / 2;
				}
				break;
			default :
				break;
		}
		// Example: top 100, bottom 132 (height 32), pct 75 gives pushAmt 24. With the water at
		// 100, dist is 32, 8 more than pushAmt, so the body moves up 4 this frame; a gap of 2 or
		// less is closed at once.
		if (deltaMul != 0 && bottomY > waterLevel) {
			// dist is how far below the surface the body reaches, capped at its full height when
			// the surface is above its top.
			int dist = Math.abs(bottomY - (waterLevel < topY ? topY : waterLevel));
			int pushAmt = (bottomY - topY) * pct / 100;
			if (dist >= pushAmt) {
				if (Math.abs(dist - pushAmt) <= 2) {
					pushDelta[1] += -(dist - pushAmt);
					return;
				}
				pushDelta[1] += -(dist - pushAmt) / 2;
			}
		}
	}

	/**
	 * Gravity adds 4 to velY per frame for an actor off the ground. Type 27 never falls; types 2,
	 * 3 and 73-78 always do; other types do not while stunned or jumping.
	 */
	private static void computeGravity(Actor actor) {
		int apply = 1;
		switch (actor.type) {
			case 2 :
				apply = 1;
				break;
			case 3 :
				if (actor.worldBottom + 1 < waterLevel) {
					apply = 1;
				}
				break;
			case 27 :
				apply = 0;
				break;
			case 73 :
			case 74 :
			case 75 :
			case 76 :
			case 77 :
			case 78 :
				break;
			default :
				if (!actor.isStunned && !actor.isJumping) {
					break;
				}
				apply = 0;
				break;
		}
		if (apply != 0 && !actor.grounded) {
			pushDelta[3] = 4;
		}
	}

	/**
	 * Adds horizontal pushes from up to 10 registered attackers overlapping the actor; a stunned
	 * actor is not pushed.
	 */
	private static void computeAttackerPush(Actor actor) {
		if (!actor.isStunned) {
			for (int bi = 0; bi < 10; bi++) {
				Actor other;
				if ((other = attackers[bi]) != null && actor != other && overlaps(actor, other)) {
					switch (other.type) {
						case 25 : {
							int push;
							// Type 25 pushes hardest at two tiles ahead of its x and never less
							// than 1. With tileSize 16 and the actor 8 pixels from that point, the
							// push is 32 - 8 = 24.
							if ((push = 2 * tileSize - Math.abs(actor.x - (other.x + 2 * tileSize))) <= 0) {
								push = 1;
							}
							pushDelta[0] += other.facingLeft ? -push : push;
							break;
						}
						case 26 : {
							int push;
							// Type 26 pushes by half the distance left within four tiles. With
							// tileSize 16 and 20 pixels apart, that is (64 - 20) / 2 = 22; in
							// state 4 it doubles and reverses, to -44, toward the attacker's
							// facing.
							if ((push = (4 * tileSize - Math.abs(actor.x - other.x)) / 2) <= 0) {
								push = 1;
							}
							int pushDir = push * (other.state == 4 ? -2 : 1);
							pushDelta[0] += other.facingLeft ? -pushDir : pushDir;
							break;
						}
						default :
							break;
					}
				}
			}
		}
	}

	/**
	 * A walking lead brakes by 2 per frame; with velX 1 or -1 the push becomes -velX, so it stops
	 * at 0.
	 */
	private static void computeBraking(Actor actor) {
		switch (actor.type) {
			case 0 :
			case 1 :
				if (actor.isWalking && Math.abs(actor.velX) > 0) {
					pushDelta[0] = (actor.velX > 0 ? -1 : 1) * 2;
					if (Math.abs(actor.velX) < Math.abs(pushDelta[0])) {
						pushDelta[0] = -actor.velX;
					}
				}
				break;
			default :
				break;
		}
	}

	/**
	 * Returns the contacts with the first non-ghost, enabled sprite hit, with its reference in
	 * bits 12-23. A type 27 actor also collides with mainActor.
	 */
	public static final int checkActorHits(Actor actor, int top, int left, int bottom, int right, int dx, int dy) {
		int mask = 0;
		for (int ai = 0; ai < spriteActors.length; ai++) {
			if (spriteActors[ai].type != -1) {
				Actor other = spriteActors[ai];
				int hit;
				if (actor != other && !other.ghost && other.enabled
						&& (hit = computeBlockHit(other, 0x400 | ai, top, left, bottom, right, dx, dy)) != 0) {
					return hit;
				}
			}
		}
		int hitMain;
		if (actor.type == 27
				&& (hitMain = computeBlockHit(mainActor, 0x100 | leadSlot, top, left, bottom, right, dx, dy)) != 0) {
			return hitMain;
		}
		return 0;
	}

	/**
	 * Tests one-pixel strips at the moved box's edges against the other actor's box. The result
	 * carries the reference ref in bits 12-23 and contact bits 0x1000000 top, 0x2000000 bottom,
	 * 0x4000000 left and 0x8000000 right.
	 */
	private static int computeBlockHit(Actor actor, int ref, int top, int left, int bottom, int right, int dx,
			int dy) {
		int hitLeft = 0;
		int hitRight = 0;
		int hitBottom = 0;
		int hitTop = 0;
		int tag = 0;
		int flags = 0;
		if (dx > 0 && overlapsRange(top, right, bottom, right, actor.top, actor.left, actor.bottom, actor.right)) {
			hitRight = 1;
			tag = ref;
		}
		if (dx < 0 && overlapsRange(top, left, bottom, left, actor.top, actor.left, actor.bottom, actor.right)) {
			hitLeft = 1;
			if (tag != 0 && tag != ref) {
				tag = 255;
			} else {
				tag = ref;
			}
		}
		if (dy > 0 && overlapsRange(bottom, left, bottom, right, actor.top, actor.left, actor.bottom, actor.right)) {
			hitBottom = 1;
			if (tag != 0 && tag != ref) {
				tag = 255;
			} else {
				tag = ref;
			}
		}
		if (dy < 0 && overlapsRange(top, left, top, right, actor.top, actor.left, actor.bottom, actor.right)) {
			hitTop = 1;
			if (tag != 0 && tag != ref) {
				tag = 255;
			} else {
				tag = ref;
			}
		}
		// A zero result means no contact, so the caller can stop at the first nonzero one.
		int res = 0 | (tag & 0xfff) << 12;
		if (hitLeft != 0) {
			res |= 0x4000000;
		}
		if (hitRight != 0) {
			res |= 0x8000000;
		}
		if (hitTop != 0) {
			res |= 0x1000000;
		}
		if (hitBottom != 0) {
			res |= 0x2000000;
		}
		return res;
	}

	public static final void initActiveFlags(int count) {
		activeFlags = new boolean[count];
	}

	/**
	 * defPos carries the type in bits 0-6; the link int that follows it is always read, and type
	 * 44 adds one byte passed on as the scroll value.
	 */
	public static final void loadActorDef(int defPos) throws Exception {
		int posVal = AnimationEngine.readInt();
		byte kind = 0;
		if ((defPos & 0x7f) == 44) {
			kind = AnimationEngine.readByte();
		}
		spawnActor(defPos, kind, posVal);
	}

	public static final void loadActiveFlag(int idx) throws Exception {
		activeFlags[idx] = AnimationEngine.readBoolean();
	}

	/**
	 * Each sprite whose variant has property 7 false links to the sprite whose serial equals its
	 * linkSerial. When serials repeat, the last match in pool order wins.
	 */
	public static final void linkActors() throws Exception {
		for (int ai = 0; ai < spriteActors.length; ai++) {
			if (spriteActors[ai].type != -1) {
				spriteActors[ai].linkedActor = null;
				// The link is cleared first, so a sprite with no match, or one whose variant has
				// property 7 set, ends with none.
				if (!AnimationEngine.readPropertyBoolean(7, spriteActors[ai].variant)) {
					for (int bi = 0; bi < spriteActors.length; bi++) {
						if (spriteActors[ai].linkSerial == spriteActors[bi].serial) {
							spriteActors[ai].linkedActor = spriteActors[bi];
						}
					}
				}
			}
		}
	}

	/**
	 * Each packed short gives a base index in its low 9 bits and an over index in bits 9-15. The
	 * tile value is the over byte shifted to bits 16-23, ORed with the 16-bit base entry.
	 */
	public static final void loadTileIndex(int count) throws Exception {
		for (int ti = 0; ti < count; ti++) {
			short packed;
			int baseIdx = (packed = AnimationEngine.readShort()) & 0x1ff;
			int val = (overTileIndex[packed >> 9 & 0x7f] & 0xff) << 16 | baseTileIndex[baseIdx] & 0xffff;
			tileData[ti] = val;
		}
	}

	/**
	 * Each sensor record is row, column, type byte, argument byte, value short and aux byte. The
	 * argument is shifted to bit 6 above the type.
	 */
	public static final void loadSensors() throws Exception {
		short count = AnimationEngine.readShort();
		for (int si = 0; si < count; si++) {
			sensorY[si] = AnimationEngine.readShort();
			sensorX[si] = AnimationEngine.readShort();
			byte lo = AnimationEngine.readByte();
			byte hi = AnimationEngine.readByte();
			sensorFlags[si] = (short) (hi << 6 | lo);
			sensorValue[si] = AnimationEngine.readShort();
			sensorAux[si] = AnimationEngine.readByte();
		}
	}

	/**
	 * Reads past the file's definition for this actor so the stream stays aligned, then rebuilds
	 * the actor from the saved bytes.
	 */
	public static final void loadActorRecord(byte[] data) throws Exception {
		int posVal = AnimationEngine.readInt();
		AnimationEngine.readInt();
		if ((posVal & 0x7f) == 44) {
			AnimationEngine.readByte();
		}
		spawnFromBytes(data);
	}

	/**
	 * Looks for the drop-off edge on one side of the ground under the actor and returns a packed
	 * point just past it, or 0. The cell past the edge and the one below it must both be free of
	 * tiles and solid actors.
	 */
	public static final int findLedge(int x, int y, boolean leftward, boolean strict) {
		int dirS = leftward ? -1 : 1;
		Actor ledge;
		int idxA;
		int posA;
		// When standing on an actor, the edge is that actor's left or right side.
		if ((ledge = getActorAt(actorCell)) != null) {
			int edgeVal;
			idxA = (edgeVal = leftward ? ledge.left : ledge.right) / tileSize - tileOriginCol + dirS
					+ tilesPerRow * originRow;
			posA = edgeVal + dirS;
		} else {
			// On tiles, the column under x is used, or the column the ground search found when x's
			// column has no floor.
			int colV = x / tileSize - tileOriginCol;
			// The 0x40000fff mask covers the tile type, the contact bits and the solid-actor bit,
			// so a zero result means an empty cell.
			if ((cellFlags[colV + (originRow + 1) * tilesPerRow] & 0x40000fff) == 0) {
				colV = actorCol;
			}
			posA = (tileOriginCol + colV) * tileSize + (leftward ? 1 : tileSize - 1);
			idxA = colV + dirS + tilesPerRow * originRow;
		}
		// Strict mode needs x already past the edge point in the search direction; loose mode
		// accepts x within one tile of it.
		if (strict) {
			if (dirS * (x - posA) <= 0) {
				return 0;
			}
		} else if ((x - posA) / tileSize != 0) {
			return 0;
		}
		// Checks the cell beside the ground and the one below it, so the drop is at least two
		// tiles deep.
		for (int k = 0; k <= 1; k++) {
			if ((cellFlags[idxA] & 0x40000fff) != 0) {
				return 0;
			}
			idxA += tilesPerRow;
		}
		return packPosition(posA, y);
	}

	/**
	 * Fits a lo-wide span, starting margin pixels before pos, into the free run at row y = span
	 * found by scanColumn, and returns the shifted pos or -1 when the run is narrower than lo.
	 * Example: pos 100, lo 32, margin 16, free 90 to 140 gives the span 84 to 116, which is moved
	 * right by 6, so 106 is returned.
	 */
	public static final int clampToSpan(int pos, int span, int lo, int margin) {
		int lowB = scanColumn(pos, span, -1);
		int highB;
		if ((highB = scanColumn(pos, span, 1)) - lowB >= lo) {
			int lowPos;
			int newEnd = (lowPos = pos - margin) + lo;
			if (lowPos < lowB) {
				return pos + lowB - lowPos;
			}
			if (newEnd > highB) {
				return pos - newEnd + highB;
			}
			return pos;
		}
		return -1;
	}

	/**
	 * Walks the window column at x from y toward dir until a tile of type 1, 5 or 7 or a solid
	 * actor. The result is the actor's top or bottom, the facing tile edge, or the window edge
	 * when nothing blocks.
	 */
	public static final int scanSurface(int x, int y, int dir) {
		int rowIdx = y / tileSize - tileOriginRow;
		int colIdx = x / tileSize - tileOriginCol;
		int limit = dir > 0 ? tileRows : -1;
		while (true) {
			int cell = colIdx + rowIdx * tilesPerRow;
			if ((cellFlags[cell] & 0xff) != 1 && (cellFlags[cell] & 0xff) != 7
					&& (cellFlags[cell] & 0xff) != 5 && (cellFlags[cell] & 0x40000000) == 0) {
				if ((rowIdx += dir) != limit) {
					continue;
				}
			} else {
				Actor hitA;
				if ((hitA = getActorAt(cell)) != null) {
					if (dir > 0) {
						return hitA.top;
					}
					return hitA.bottom;
				}
			}
			// Example: going down with tileSize 16 and stopping at map row 20 returns 320, the top
			// of that tile; going up returns the bottom of the blocking tile.
			return (rowIdx + tileOriginRow) * tileSize + (dir > 0 ? 0 : tileSize);
		}
	}

	/**
	 * Height of a 45 degree slope at x within the tile row of y. With tileSize 16, y 40 and x 37:
	 * slopes 2 and 3 give 32 + 5 = 37, and slopes 1 and 4 give 32 + 16 - 5 = 43.
	 */
	private static int slopeSurface(int x, int y, byte slope) {
		switch (slope) {
			case 1 :
			case 4 :
				return y / tileSize * tileSize + tileSize - x % tileSize;
			case 2 :
			case 3 :
				return y / tileSize * tileSize + x % tileSize;
			default : {
				return 0;
			}
		}
	}

	/**
	 * Turns an up (5) or down (6) move into a slope direction from the ramp tiles diagonally
	 * beside the tile, then from the flat or empty tiles on either side. It returns 0 when no
	 * neighbour decides.
	 */
	private static byte resolveSlope(byte slope, int row, int col) {
		if (slope == 5) {
			byte d;
			if ((d = getTileType(row - 1, col - 1)) == 3 || d == 4) {
				return 2;
			}
			byte d1;
			if ((d1 = getTileType(row - 1, col + 1)) == 3 || d1 == 4) {
				return 1;
			}
			byte d2;
			if ((d2 = getTileType(row, col + 1)) == 5 || d2 == 0) {
				return 2;
			}
			byte d3;
			if ((d3 = getTileType(row, col - 1)) == 5 || d3 == 0) {
				return 1;
			}
		} else if (slope == 6) {
			byte d;
			if ((d = getTileType(row + 1, col - 1)) == 3 || d == 4) {
				return 4;
			}
			byte d1;
			if ((d1 = getTileType(row + 1, col + 1)) == 3 || d1 == 4) {
				return 3;
			}
			byte d2;
			if ((d2 = getTileType(row, col + 1)) == 5 || d2 == 0) {
				return 3;
			}
			byte d3;
			if ((d3 = getTileType(row, col - 1)) == 5 || d3 == 0) {
				return 4;
			}
		}
		return 0;
	}

	/**
	 * Horizontal twin of scanSurface: it walks along the row at y and returns an actor's left or
	 * right side, or a tile or window edge.
	 */
	public static final int scanColumn(int x, int y, int dir) {
		int rowIdx = y / tileSize - tileOriginRow;
		int colIdx = x / tileSize - tileOriginCol;
		int limit = dir > 0 ? tilesPerRow : -1;
		while (true) {
			int cell = colIdx + rowIdx * tilesPerRow;
			if ((cellFlags[cell] & 0xff) != 1 && (cellFlags[cell] & 0xff) != 7
					&& (cellFlags[cell] & 0xff) != 5 && (cellFlags[cell] & 0x40000000) == 0) {
				if ((colIdx += dir) != limit) {
					continue;
				}
			} else {
				Actor hitA;
				if ((hitA = getActorAt(cell)) != null) {
					if (dir > 0) {
						return hitA.left;
					}
					return hitA.right;
				}
			}
			return (colIdx + tileOriginCol) * tileSize + (dir > 0 ? 0 : tileSize);
		}
	}

	/**
	 * Each of depth cells above the actor's top row in the centre column must be empty or exactly
	 * type 2 with no contact or actor bits.
	 */
	public static final boolean isClearAbove(int depth) {
		for (int di = 1; di <= depth; di++) {
			if ((cellFlags[originCol + (topRow - di) * tilesPerRow] & 0x40000fff) != 0
					&& (cellFlags[originCol + (topRow - di) * tilesPerRow] & 0x40000fff) != 2) {
				return false;
			}
		}
		return true;
	}

	public static final boolean isSideType(int type) {
		if (type != 1 && type != 4 && type != 2 && type != 3) {
			return false;
		}
		return true;
	}

	/**
	 * True when the point pct percent down the player's body is at or below the water. Example:
	 * worldTop 200, height 40 and pct 30 test 212 against waterLevel.
	 */
	public static final boolean isSubmerged(int pct) {
		if (player.worldTop + (player.bottom - player.top) * pct / 100 >= waterLevel) {
			return true;
		}
		return false;
	}

	/**
	 * Tries the front column in the feet row, then the row above, then frontIndex, and two columns
	 * right when frontCol is the centre column, keeping the first climbable actor.
	 */
	public static final Actor findClimbable() {
		Actor found;
		if ((found = getActorAt(frontCol + originRow * tilesPerRow)) == null || !found.climbable) {
			found = getActorAt(frontCol + (originRow - 1) * tilesPerRow);
		}
		if (found == null || !found.climbable) {
			found = getActorAt(frontIndex);
		}
		if (found != null && !found.climbable && frontCol == originCol) {
			found = getActorAt(frontCol + 2 + originRow * tilesPerRow);
		}
		if (found != null && found.climbable) {
			return found;
		}
		return null;
	}

	/**
	 * Returns a solid sprite touching the actor's front whose bottom is in the same tile row as y
	 * and whose cell just above its top holds no actor. Opcode 6 grabs it, and condition 9 tests
	 * for it.
	 */
	public static final Actor findLedgeActor(int y) {
		int cellVal;
		if (((cellVal = cellFlags[frontIndex]) & 0x10000000) != 0 && (cellVal >> 20 & 0xf) == 4) {
			Actor ledge;
			// span is the sprite's height in tiles, so the cell checked is the one just above its
			// top in the front column.
			int span = ((ledge = getActorAt(frontIndex)).bottom - ledge.top) / tileSize + 1;
			if ((cellFlags[frontIndex - span * tilesPerRow] >> 12 & 0xfff) == 0
					&& ledge.bottom / tileSize == y / tileSize && !ledge.ghost) {
				return ledge;
			}
		}
		return null;
	}

	/**
	 * Searches the front column k tiles up, for k from from to to, for a ledge top to climb. It
	 * returns the packed point just inside and above that edge, or 0; rows above the water surface
	 * are skipped.
	 */
	public static final int findEdgeX(boolean leftward, int from, int to) {
		for (int k = from; k <= to; k++) {
			if (waterRow >= originRow - k - 1) {
				int cellI = frontIndex - tilesPerRow * (k - 1);
				if ((cellFlags[cellI] & 0x40000fff) != 0) {
					int cellJ = cellI - dirSign;
					// Two equal cells belong to one wide actor, so the search steps back one
					// column to its near edge.
					if (cellFlags[cellI] == cellFlags[cellJ]) {
						cellI -= dirSign;
						cellJ -= dirSign;
					}
					// A climbable top has the cell behind and the cell above free, and is a solid
					// tile or a solid actor touching or near the climber.
					if ((cellFlags[cellJ] & 0x40000fff) == 0 && (cellFlags[cellI - tilesPerRow] & 0x40000fff) == 0
							&& ((cellFlags[cellI] & 0xff) == 1 || (cellFlags[cellI] & 0xff) == 7
									|| (cellFlags[cellI] & 0xff) == 5
									|| (cellFlags[cellI] & 0x30000000) != 0 && (cellFlags[cellI] & 0x40000000) != 0)) {
						Actor hitA;
						// The leads are never ledges, so meeting one ends the search with 0.
						if ((hitA = getActorAt(cellI)) != mainActor && hitA != partnerActor) {
							int ex;
							int ey;
							if (hitA != null) {
								ex = leftward ? hitA.right - 1 : hitA.left + 1;
								ey = hitA.top - 1;
							} else {
								ex = (tileOriginCol + cellI % tilesPerRow) * tileSize
										+ (leftward ? tileSize - 1 : 1);
								ey = (tileOriginRow + cellI / tilesPerRow) * tileSize - 1;
							}
							return packPosition(ex, ey);
						}
						return 0;
					}
				}
			}
		}
		return 0;
	}

	/**
	 * Loose mode tries the facing side first and marks its result with bit 32, so opcodes 54 and
	 * 63 turn the actor; a result from the other side has no mark.
	 */
	public static final long computeEdgeTarget(boolean strict) {
		if (strict) {
			return findLedge(player.x, player.y, player.facingLeft, true);
		}
		int hit;
		if ((hit = findLedge(player.x, player.y, player.facingLeft, false)) != 0) {
			return 0x100000000L | hit;
		}
		int hit2;
		if ((hit2 = findLedge(player.x, player.y, !player.facingLeft, false)) != 0) {
			return hit2;
		}
		return 0L;
	}

	/**
	 * When the water surface is above the feet row, finds a two-tile-wide free span a quarter tile
	 * below the player's y, with one tile of margin, and returns its packed position.
	 */
	public static final int computeStandX() {
		int ax;
		if (waterRow < originRow
				&& (ax = clampToSpan(player.x, player.y + tileSize / 4, tileSize * 2, tileSize)) >= 0) {
			return packPosition(ax, player.y + tileSize / 4);
		}
		return 0;
	}

	/**
	 * True when y lies in the upper half of its tile and the actor's top cell is type 6.
	 */
	public static final boolean isOnLowHalf(int y) {
		if (y % tileSize <= tileSize / 2 && (cellFlags[topRow * tilesPerRow + originCol] & 0xff) == 6) {
			return true;
		}
		return false;
	}

	/**
	 * Checks the tiles under the left edge, right edge and x, in that order, in row y / tileSize +
	 * off, for types 2 and 7. A later match overwrites hitCol and hitRight; hitRow stays the row
	 * without off.
	 */
	public static final boolean checkEdgeTiles(int off) {
		boolean found = false;
		int rowA = player.y / tileSize;
		int colA = player.left / tileSize;
		byte d;
		if ((d = getTileType(rowA + off, colA)) == 2 || d == 7) {
			found = true;
			hitRow = rowA;
			hitCol = colA;
			hitRight = false;
		}
		int colB = player.right / tileSize;
		byte d1;
		if ((d1 = getTileType(rowA + off, colB)) == 2 || d1 == 7) {
			found = true;
			hitRow = rowA;
			hitCol = colB;
			hitRight = true;
		}
		int colC = player.x / tileSize;
		byte d2;
		if ((d2 = getTileType(rowA + off, colC)) == 2 || d2 == 7) {
			found = true;
			hitRow = rowA;
			hitCol = colC;
			hitRight = player.facingLeft;
		}
		return found;
	}

	/**
	 * An actor counts as on screen only when its world position is in the current zone and its box
	 * comes within two tiles of the play area.
	 */
	public static final boolean isOffScreen(Actor actor) {
		int l1 = actor.x + actor.boxLeft;
		int r1 = actor.x + actor.boxRight;
		int t1 = actor.y + actor.boxTop;
		int b1 = actor.y + actor.boxBottom;
		if (AnimationEngine.zoneTopY <= actor.worldY && AnimationEngine.zoneBottomY >= actor.worldY
				&& AnimationEngine.zoneLeftX <= actor.worldX && AnimationEngine.zoneRightX >= actor.worldX
				&& AnimationEngine.toScreenX(r1) >= AnimationEngine.playLeft - 2 * tileSize
				&& AnimationEngine.toScreenX(l1) <= AnimationEngine.playRight + 2 * tileSize
				&& AnimationEngine.toScreenY(b1) >= AnimationEngine.playTop - 2 * tileSize
				&& AnimationEngine.toScreenY(t1) <= AnimationEngine.playBottom + 2 * tileSize) {
			return false;
		}
		return true;
	}

	public static final Actor findActorOfKind(int[] kinds) {
		for (int ai = 0; ai < spriteActors.length; ai++) {
			if (spriteActors[ai].type != -1) {
				Actor cand = spriteActors[ai];
				int match = 0;
				for (int ki = 0; ki < kinds.length; ki++) {
					if (cand.type == kinds[ki]) {
						match = 1;
						break;
					}
				}
				if (match != 0 && player != cand && overlaps(player, cand)) {
					return cand;
				}
			}
		}
		return null;
	}

	public static final Actor findActorByFlag(int flag) {
		for (int ai = 0; ai < spriteActors.length; ai++) {
			if (spriteActors[ai].type != -1) {
				Actor cand = spriteActors[ai];
				if (player != cand && cand.variant == flag && overlaps(player, cand)) {
					return cand;
				}
			}
		}
		return null;
	}

	/**
	 * Skips type 28 and the object the player already holds, and only considers objects in the
	 * current zone.
	 */
	public static final Actor findNearbyObject() {
		Actor[] objs = objectActors;
		for (int oi = 0; oi < objs.length; oi++) {
			Actor cand;
			if (objs[oi].type != -1 && objs[oi].type != 28 && findZoneOf(cand = objs[oi]) == zoneIndex
					&& player.linkedActor != cand && overlaps(player, cand)) {
				return cand;
			}
		}
		return null;
	}

	/**
	 * On a type 3 cell in the centre, returns the slope direction, with flag 16 when the slope
	 * runs against the facing, above the packed point on the slope under the box centre.
	 */
	public static final long computeHeightTarget() {
		if ((cellFlags[centerIndex] & 0xff) == 3) {
			int flagA = 0;
			byte side;
			// Slope 4 while facing right, or slope 3 while facing left, sets flag 16 so opcode 7
			// turns the actor.
			if ((side = resolveSlope((byte) 6, originRow + tileOriginRow, originCol + tileOriginCol)) == 4
					&& !player.facingLeft || side == 3 && player.facingLeft) {
				flagA = 16;
			}
			int midX;
			int posY = slopeSurface(midX = (player.left + player.right) / 2, player.bottom, side);
			return (long) (side | flagA) << 32 | packPosition(midX, posY);
		}
		return 0L;
	}

	public static final long computeSideTarget(Actor actor, byte side) {
		if (side == 6 && waterRow <= originRow + 1) {
			return 0L;
		}
		int flagX = 0;
		boolean goLeft;
		// The direction is the sign of velX, or the facing while standing still. Moving with the
		// facing uses the front column and cell, otherwise the back ones.
		int cellCol = (goLeft = player.velX == 0 ? player.facingLeft : player.velX < 0) == player.facingLeft
				? frontCol
				: backCol;
		int cellIdx = goLeft == player.facingLeft ? frontIndex : backIndex;
		int sideY = player.bottom;
		// Side 5 (up) needs a type 3 cell in the feet row; side 6 (down) needs a ramp one row
		// lower with empty space beyond, and then measures a tile lower.
		if (side == 5) {
			if ((cellFlags[originRow * tilesPerRow + cellCol] & 0xff) == 3) {
				side = goLeft ? (byte) 2 : (byte) 1;
				flagX = 1;
			}
		} else {
			int tt;
			if (side == 6 && ((tt = cellFlags[(originRow + 1) * tilesPerRow + cellCol] & 0xff) == 3 || tt == 4)
					&& (cellFlags[cellIdx + tilesPerRow] & 0xff) == 0) {
				side = goLeft ? (byte) 4 : (byte) 3;
				sideY += tileSize;
				flagX = 1;
			}
		}
		if (flagX != 0) {
			int fx = goLeft ? player.left : player.right;
			return (long) side << 32 | packPosition(fx, slopeSurface(fx, sideY, side));
		}
		return 0L;
	}

	/**
	 * Returns the packed point where a lead leaving a slope lands on flat floor, or 0. It gives 0
	 * at the zone's top row when going up, at its bottom row when going down, and near any ramp.
	 */
	public static final int computeFloorY() {
		if (player.bottom / tileSize == 0 && (player.slopeDir == 2 || player.slopeDir == 1)) {
			return 0;
		}
		short rows = (short) (zoneHeight[zoneIndex] * 11);
		if (player.bottom / tileSize == rows && (player.slopeDir == 4 || player.slopeDir == 3)) {
			return 0;
		}
		int cellAbove = centerIndex - tilesPerRow;
		if ((cellFlags[centerIndex] & 0xff) != 4 && (cellFlags[centerIndex] & 0xff) != 3
				&& (cellFlags[cellAbove] & 0xff) != 4 && (cellFlags[cellAbove] & 0xff) != 3) {
			int yFloor;
			// An empty centre cell puts the floor at the bottom pixel of the row below; otherwise
			// it is the bottom pixel of the row above the centre.
			if ((cellFlags[centerIndex] & 0x40000fff) == 0) {
				yFloor = (tileOriginRow + originRow + 1) * tileSize - 1;
			} else {
				yFloor = (tileOriginRow + originRow) * tileSize - 1;
			}
			return packPosition(player.x, yFloor);
		}
		return 0;
	}

	/**
	 * Finds a ramp in the centre column or one column ahead, and returns its slope with flag 0x10
	 * above the packed point on its surface. Going down (6) measures one row lower.
	 */
	public static final long computeFloorTarget(Actor actor, byte side) {
		if (side == 6 && waterRow <= originRow + 1) {
			return 0L;
		}
		int curRow = originRow;
		int curCol = originCol;
		int sy = player.bottom;
		if (side == 6) {
			curRow++;
			sy += tileSize;
		}
		int cellIdx = curCol + curRow * tilesPerRow;
		int onSlope;
		if ((onSlope = (cellFlags[cellIdx] & 0xff) != 4 && (cellFlags[cellIdx] & 0xff) != 3 ? 0 : 1) == 0) {
			int cellIdx2 = (curCol += dirSign) + curRow * tilesPerRow;
			onSlope = (cellFlags[cellIdx2] & 0xff) != 4 && (cellFlags[cellIdx2] & 0xff) != 3 ? 0 : 1;
		}
		if (onSlope != 0) {
			byte slope = resolveSlope(side, tileOriginRow + curRow, tileOriginCol + curCol);
			int px;
			// Off the centre column, x is set one pixel inside the ramp tile on the side nearest
			// the actor.
			if (curCol == originCol) {
				px = player.x;
			} else {
				px = (curCol + tileOriginCol) * tileSize + (curCol < originCol ? tileSize - 1 : 1);
			}
			return (long) (slope | 0x10) << 32 | packPosition(px, slopeSurface(px, sy, slope));
		}
		return 0L;
	}

	/**
	 * Also resets the digit cache and the expiry latch, so the next drawTimer paints every cell.
	 */
	public static final void startTimer(int seconds) {
		timeSeconds = seconds;
		timeMs = seconds * 1000;
		lastMinutes = -1;
		lastTensSec = -1;
		timerExpired = false;
	}

	public static final int getTimerLimit() {
		return timeSeconds;
	}

	public static final int getTimeLeft() {
		return (int) (timeMs / 1000L);
	}

	/**
	 * Restarting the reference time keeps the paused interval out of the next tickTimer.
	 */
	public static final void resumeTimer() {
		if (timeSeconds == -1) {
			return;
		}
		timerStart = System.currentTimeMillis();
		timerPaused = false;
	}

	public static final void suspendTimer() {
		timerPaused = true;
	}

	/**
	 * Subtracts the time since the previous call while running. Expiry clamps to 0 and calls
	 * respawnPlayer once per startTimer.
	 */
	public static final void tickTimer() {
		if (timeSeconds == -1) {
			return;
		}
		long now = System.currentTimeMillis();
		if (!timerPaused) {
			timeMs -= now - timerStart;
			if (timeMs <= 0L && !timerExpired) {
				timeMs = 0L;
				timerExpired = true;
				respawnPlayer();
			}
		}
		// The reference moves even while paused, so paused time is never charged later.
		timerStart = now;
	}

	/**
	 * Draws MM:SS in five glyph cells from x, clearing each cell before drawing. Example: 125
	 * seconds gives minutes 2 and rest 5, drawn as 02:05. force repaints every cell; otherwise the
	 * minutes and tens cells are redrawn only when they change.
	 */
	public static final void drawTimer(Graphics graphics, int x, int y, int spacing, boolean force) {
		if (timeSeconds == -1) {
			return;
		}
		int neg = 0;
		int secs;
		// A negative remaining time is drawn as its magnitude with a short line to the left.
		if ((secs = (int) (timeMs / 1000L)) < 0) {
			neg = 1;
			secs = -secs;
		}
		graphics.setColor(16777215);
		int minutes = secs / 60;
		int rest = secs - minutes * 60;
		graphics.setColor(0);
		int digitW = AnimationEngine.getMaxGlyphWidth();
		int digitH = AnimationEngine.getMaxGlyphHeight();
		if (neg == 1) {
			graphics.setColor(16777215);
			graphics.drawLine(x - 13, y - 4, x - 9, y - 4);
			graphics.setColor(0);
		}
		if (force || minutes != lastMinutes) {
			lastMinutes = minutes;
			graphics.fillRect(x + 0 * digitW, y - digitH, digitW * 2, digitH);
			AnimationEngine.drawChar((char) (minutes / 10 + 48), x + 0 * digitW, y);
			AnimationEngine.drawChar((char) (minutes % 10 + 48), x + 1 * digitW, y);
		}
		if (force || lastTensSec != rest / 10) {
			graphics.fillRect(x + 2 * digitW, y - digitH, digitW, digitH);
			AnimationEngine.drawChar(':', x + 2 * digitW, y);
		}
		if (force) {
			lastTensSec = rest / 10;
			graphics.fillRect(x + 3 * digitW, y - digitH, digitW, digitH);
			AnimationEngine.drawChar((char) (lastTensSec + 48), x + 3 * digitW, y);
		} else if (lastTensSec != rest / 10) {
			lastTensSec = rest / 10;
			graphics.fillRect(x + 3 * digitW, y - digitH, digitW, digitH);
			AnimationEngine.drawChar((char) (lastTensSec + 48), x + 3 * digitW, y);
		}
		graphics.fillRect(x + 4 * digitW, y - digitH, digitW, digitH);
		AnimationEngine.drawChar((char) (rest % 10 + 48), x + 4 * digitW, y);
	}

	/**
	 * Unlike startTimer this leaves the digit cache and the expiry latch as they are.
	 */
	public static final void setTimerValue(int seconds, int start) {
		timeMs = start * 1000;
		timeSeconds = seconds;
	}

	/**
	 * Defaults for a pooled actor: no sprite, no action, no system, full energy, solid box off and
	 * ghost on until a script turns it off.
	 */
	public final void reset() {
		ghost = true;
		enabled = true;
		climbable = false;
		noClip = false;
		energy = 240L;
		isJumping = false;
		isFalling = false;
		isWalking = false;
		isStunned = false;
		slopeDir = 0;
		systemHandle = -1;
		subtype = 0;
		state = -1;
		actionId = -2;
		spriteIndex = -1;
		cooldownUntil = 0L;
		lastX = -1;
		lastY = -1;
	}

	public static final int screenX(int wx) {
		return AnimationEngine.toScreenX(wx);
	}

	public static final int screenY(int wy) {
		return AnimationEngine.toScreenY(wy);
	}

	/**
	 * Puts a lead back into its standing state, with zero velocity and clipping on, and refreshes
	 * its sprite.
	 */
	public static final void resetActor(Actor actor) {
		actor.state = 0;
		actor.actionId = 38;
		actor.isJumping = false;
		actor.grounded = true;
		actor.platform = null;
		actor.isFalling = false;
		actor.isWalking = false;
		actor.isStunned = false;
		actor.slopeDir = 0;
		actor.velX = 0;
		actor.velY = 0;
		actor.counter = 0;
		actor.noClip = false;
		AnimationEngine.updateSprite(actor, true, false);
	}

	/**
	 * Acts only when the focus actor's zone starts at tile row 33 or below. Focus returns to
	 * mainActor, both leads reset, the focus is placed at a fixed tile, the zone reloads through
	 * mode 2, and a cutscene plays in mode 3.
	 */
	public static final void respawnPlayer() {
		int idx = findZoneOf(focusActor);
		if (zoneTop[idx] >= 33) {
			if (focusActor != mainActor) {
				if (focusActor == partnerActor) {
					swapActors();
				} else {
					focusActor = mainActor;
				}
			}
			resetActor(mainActor);
			resetActor(partnerActor);
			// Centre of tile column 126 and bottom pixel of row 26, in world pixels.
			focusActor.worldX = 126 * tileSize + tileSize / 2;
			focusActor.worldY = 27 * tileSize - 1;
			focusActor.x = focusActor.worldX - AnimationEngine.zoneLeftX;
			focusActor.y = focusActor.worldY - AnimationEngine.zoneTopY;
			// Runs the zone change at once, so the map around the new position is loaded before
			// the cutscene starts.
			gameMode = 2;
			updateState();
			gameMode = 3;
			restartPending = true;
			AnimationEngine.playCutscene((byte) 22);
		}
	}

	/**
	 * One frame of game logic. Modes 1, 2, 4, 6 and 7 do their own work and return; modes 0, 3 and
	 * 5 go on to the shared frame update after the switch.
	 */
	public static final void updateState() {
		switch (gameMode) {
			case 0 :
				break;
			case 1 :
				return;
			// Zone change: saves the sprites of the zone being left, which zoneIndex still names,
			// then loads the zone containing the focus actor. After that it recomputes the
			// zone-relative position and reloads the tile images and map.
			case 2 : {
				waterFlag = false;
				if (AnimationEngine.previousSheet >= 17 && AnimationEngine.previousSheet <= 20) {
					AnimationEngine.releaseImage(AnimationEngine.previousSheet, false);
					AnimationEngine.releaseImage(AnimationEngine.previousSheet + 3 + 1, false);
				}
				saveRoomActors(spriteActors, zoneIndex);
				resetActorArray(spriteActors);
				for (int zi = 0; zi < 29; zi++) {
					systemImages[zi] = -1;
				}
				// findZone inside this call updates zoneIndex and the zone's pixel bounds, which
				// the lines below rely on.
				loadRoom(getLevelFile(), findZone(AnimationEngine.zoneLeftX + focusActor.x,
						AnimationEngine.zoneTopY + focusActor.y));
				focusActor.x = Math.abs(focusActor.worldX - AnimationEngine.zoneLeftX);
				focusActor.y = Math.abs(focusActor.worldY - AnimationEngine.zoneTopY);
				focusActor.top = focusActor.y + focusActor.boxTop;
				focusActor.bottom = focusActor.y + focusActor.boxBottom;
				focusActor.left = focusActor.x + focusActor.boxLeft;
				focusActor.right = focusActor.x + focusActor.boxRight;
				focusActor.actionId = 38;
				AnimationEngine.switchTileSheet(getTile(0, 0));
				AnimationEngine.loadImage(roomId);
				AnimationEngine.loadImage(roomId + 3 + 1);
				AnimationEngine.drawTileMap(roomId, tileData, false);
				cameraX = (focusActor.x + focusActor.boxRight + focusActor.x + focusActor.boxLeft) / 2;
				cameraY = focusActor.y + focusActor.boxBottom - tileSize;
				for (int ai = 0; ai < spriteActors.length; ai++) {
					Actor a1;
					// Type 22 sprites in state 1 are set back to state 0 on every zone entry.
					if ((a1 = spriteActors[ai]).type != -1 && a1.variant == 22 && a1.state == 1) {
						a1.state = 0;
					}
				}
				AnimationEngine.previousSheet = 0;
				AnimationEngine.moveCamera(cameraX, cameraY, 1);
				visited[zoneIndex] = 1;
				gameMode = 0;
				// A zone change during a cutscene returns to cutscene mode, not to play.
				if (transitioning) {
					gameMode = 3;
				}
				return;
			}
			case 3 :
			case 5 :
				// While skipInput is set, the sensor under the focus actor drives its input, and
				// the cutscene does not step.
				if (skipInput) {
					int hIdx;
					if ((hIdx = findSensorIndex(focusActor.worldY / tileSize, focusActor.worldX / tileSize)) != -1
							&& !showMessage) {
						handleSensorType(hIdx);
					}
					break;
				}
				// delayFrames counts down only while nothing else holds the cutscene, and a step
				// runs once it reaches 0.
				if (transitioning && !showMessage && !cameraScripted && !holdInput && --delayFrames <= 0) {
					AnimationEngine.stepCutscene();
					if (!transitioning) {
						resumeTimer();
						gameMode = 0;
						restartPending = false;
						if (endScript) {
							endScript = false;
							if (goodEnding) {
								AnimationEngine.showEndScreen(25);
								return;
							}
							AnimationEngine.showEndScreen(24);
							return;
						}
					}
				}
				break;
			// End sequence: steps the cutscene and shows end screen 9 when it finishes.
			case 4 :
				if (transitioning && !showMessage && !holdInput) {
					AnimationEngine.stepCutscene();
					if (!transitioning) {
						showParticles = false;
						hudShown = true;
						AnimationEngine.showEndScreen(9);
						return;
					}
				}
				// With releaseHold set, after delayTarget frames a FIRE is sent each frame. Each
				// advance resets the counter in onInput, so the message moves on about every ten
				// frames.
				if (releaseHold) {
					if (delayDone) {
						onInput(Canvas.FIRE);
					}
					delayCounter++;
					if (delayCounter >= delayTarget) {
						delayDone = true;
						return;
					}
				}
				return;
			// Partner arrival: the partner is placed half a screen behind mainActor and moves with
			// clipping off until the two overlap, then focus swaps to it.
			case 6 :
				redrawNeeded = true;
				// State 26 is checked so the placement runs once, on the frame the partner enters
				// it.
				if (partnerActor.state == 26) {
					mainActor.actionId = 38;
					AnimationEngine.updateActorFrame(mainActor);
					resetActor(partnerActor);
					partnerActor.state = 26;
					partnerActor.facingLeft = mainActor.facingLeft;
					partnerActor.worldY = mainActor.worldY;
					partnerActor.y = mainActor.y;
					partnerActor.noClip = true;
					if (partnerActor.facingLeft) {
						partnerActor.x = mainActor.x + AnimationEngine.screenWidth / 2;
					} else {
						partnerActor.x = mainActor.x - AnimationEngine.screenWidth / 2;
					}
					partnerActor.worldX = partnerActor.x + AnimationEngine.zoneLeftX;
					partnerActor.actionId = 29;
				}
				AnimationEngine.updateActorFrame(partnerActor);
				// Overlap ends the walk, turns clipping back on and returns to play.
				if (overlaps(mainActor, partnerActor)) {
					swapActors();
					transitioning = false;
					partnerActor.noClip = false;
					gameMode = 0;
					return;
				}
				return;
			// Swap: on the first frame focus moves to the other lead, and the partner takes state
			// 27 or 25 depending on whether mainActor is jumping. The mode ends when the partner
			// reaches state 26.
			case 7 :
				redrawNeeded = true;
				if (swapped) {
					swapActors();
					mainActor.actionId = 38;
					AnimationEngine.updateActorFrame(mainActor);
					partnerActor.facingLeft = swapDir;
					if (mainActor.isJumping) {
						partnerActor.isJumping = true;
						partnerActor.state = 27;
					} else {
						partnerActor.isJumping = false;
						partnerActor.state = 25;
					}
					AnimationEngine.updateSprite(partnerActor, true, true);
				}
				AnimationEngine.updateActorFrame(partnerActor);
				if (partnerActor.state == 26) {
					gameMode = 0;
					transitioning = false;
					return;
				}
				return;
			default :
				return;
		}
		// Shared frame update for modes 0, 3 and 5.
		if (gameMode == 0) {
			hudShown = true;
		}
		frameTick++;
		// The level steps only while it is at least one step from the target, so it stops within
		// one step of it.
		if (AnimationEngine.flooding && Math.abs(waterLevel - waterTargetY) >= Math.abs(waterStep)) {
			switch (floodTimer) {
				// Timed flood: the level follows the remaining time over 176 rows. Example: 300
				// seconds, 150000 ms left and tileSize 16 give 150000 * 2816 / 300000 = 1408, row
				// 88.
				case -1 :
					shakeTicks = 1;
					waterLevel = (int) (timeMs * (176 * tileSize) / (timeSeconds * 1000));
					waterTargetY = waterLevel - tileSize;
					break;
				case 0 :
					waterLevel = waterTargetY;
					break;
				default :
					shakeTicks = 1;
					waterLevel -= waterStep;
					break;
			}
		}
		if (endScript) {
			endScript = false;
			if (goodEnding) {
				AnimationEngine.showEndScreen(25);
				return;
			}
			AnimationEngine.showEndScreen(24);
			return;
		}
		if (shakeTicks > 0) {
			shakeTicks--;
			// nextInt() % 2 yields -1, 0 or 1.
			AnimationEngine.shakeX = AnimationEngine.random.nextInt() % 2;
			AnimationEngine.shakeY = AnimationEngine.random.nextInt() % 2;
		} else {
			AnimationEngine.shakeX = 0;
			AnimationEngine.shakeY = 0;
			if (shakeInputPending) {
				holdInput = false;
				shakeInputPending = false;
			}
		}
		if (!paused) {
			AnimationEngine.updateActorFrame(focusActor);
			if (swapped) {
				AnimationEngine.updateActorFrame(mainActor);
			}
			if (focusActor.type == 71 || focusActor.type == 70) {
				focusActor.frame--;
			}
		}
		// Leaving the zone bounds runs the zone change at once, within this same call.
		if (!transitioning && (focusActor.worldX < AnimationEngine.zoneLeftX
				|| focusActor.worldX > AnimationEngine.zoneRightX || focusActor.worldY < AnimationEngine.zoneTopY
				|| focusActor.worldY > AnimationEngine.zoneBottomY)) {
			gameMode = 2;
			lastInput = 0;
			updateState();
			return;
		}
		// When the leads meet on screen, a pending swap starts mode 7; otherwise, in play before
		// the first meeting, startCutscene runs.
		if (!isOffScreen(partnerActor) && overlaps(mainActor, partnerActor)) {
			if (swapped && swapPending) {
				gameMode = 7;
			} else if (!inCutscene && gameMode == 0) {
				startCutscene();
			}
		}
		if ((mainActor.state == -1 || swapped) && mainActor.type != -1) {
			AnimationEngine.updateActorFrame(mainActor);
		}
		if (partnerActor.state == -1 && partnerActor.type != -1) {
			AnimationEngine.updateActorFrame(partnerActor);
		}
		// Camera path: the first entry snaps the camera there, then each frame it moves 16 pixels
		// per axis toward the next tile until both tile coordinates match. -3 waits 5 frames and
		// -2 ends the path and restarts the timer.
		if (cameraScripted) {
			if (scriptStep == 0) {
				suspendTimer();
				cameraX = unpackX(scriptTable[scriptIndex][scriptStep]) * tileSize + tileSize / 2;
				cameraY = unpackY(scriptTable[scriptIndex][scriptStep]) * tileSize;
				scriptStep++;
			}
			int stepVal;
			// waitTicks goes -1 to 5 on meeting -3, counts down to 0, then the path steps past the
			// -3 and moves again.
			if ((stepVal = scriptTable[scriptIndex][scriptStep]) == -3) {
				if (waitTicks == 0) {
					scriptStep++;
					stepVal = scriptTable[scriptIndex][scriptStep];
					waitTicks = -1;
				} else if (waitTicks == -1) {
					waitTicks = 5;
				} else {
					waitTicks--;
				}
			}
			if (waitTicks == -1) {
				short tx = unpackX(stepVal);
				short ty = unpackY(stepVal);
				int dxv = tx - cameraX / tileSize;
				int dyv = ty - cameraY / tileSize;
				int sx = 0;
				int sy = 0;
				if (dxv != 0) {
					sx = dxv > 0 ? 1 : -1;
				}
				if (dyv != 0) {
					sy = dyv > 0 ? 1 : -1;
				}
				cameraX += sx * 16;
				cameraY += sy * 16;
				if (cameraX / tileSize == tx && cameraY / tileSize == ty) {
					scriptStep++;
					if (scriptTable[scriptIndex][scriptStep] == -2) {
						cameraScripted = false;
						resumeTimer();
					}
				}
			}
		} else {
			// Without a script the camera aims at the focus actor's box centre, one tile above its
			// bottom.
			cameraX = (focusActor.right + focusActor.left) / 2;
			cameraY = focusActor.bottom - tileSize;
		}
		AnimationEngine.moveCamera(cameraX, cameraY, 0);
		lastInput = 0;
		// visibleCount is recounted here as the tiled actors not in state 1.
		visibleCount = 0;
		for (int mi = 0; mi < tiledActors.length; mi++) {
			Actor a1;
			if (tiledActors[mi].type != -1 && (a1 = tiledActors[mi]).state != 1) {
				visibleCount++;
				if (!isOffScreen(a1) && gameMode != 3) {
					AnimationEngine.updateActorFrame(a1);
				}
			}
		}
		// Objects of variant 22 update only while time remains.
		for (int oi = 0; oi < objectActors.length; oi++) {
			Actor a1;
			if (objectActors[oi].type != -1 && (objectActors[oi].variant != 22 || getTimeLeft() > 0)
					&& !isOffScreen(a1 = objectActors[oi])) {
				AnimationEngine.updateActorFrame(a1);
			}
		}
		for (int si = 0; si < spriteActors.length; si++) {
			Actor a1;
			// Variant 25 sprites update only in state -1; sprite types 8, 9 and 26 and sprites in
			// state -1 update even off screen.
			if ((a1 = spriteActors[si]).type != -1 && (a1.variant != 25 || a1.state == -1)
					&& (!isOffScreen(a1) || a1.type == 8 || a1.type == 9 || a1.type == 26 || a1.state == -1)) {
				AnimationEngine.updateActorFrame(a1);
				if (a1.type == 72) {
					AnimationEngine.updateActorFrame(a1);
					a1.frame = Math.max(a1.frame - 1, 0);
				}
				// Sprites other than variant 25 take their world position from x, y; variant 25
				// keeps its own world position.
				if (a1.variant != 25) {
					a1.worldY = AnimationEngine.zoneTopY + a1.y;
					a1.worldX = AnimationEngine.zoneLeftX + a1.x;
				}
			}
		}
		focusActor.worldY = AnimationEngine.zoneTopY + focusActor.y;
		focusActor.worldX = AnimationEngine.zoneLeftX + focusActor.x;
		// The trigger is read at the focus actor's world tile, after its world position was
		// refreshed above.
		handleTrigger(focusActor.worldY / tileSize, focusActor.worldX / tileSize);
		tickTimer();
		if (focusActor.cooldownUntil < frameTick) {
			focusActor.cooldownUntil = 0L;
		}
		if (!showMessage) {
			updateEnergy(focusActor);
		}
		updateHealth(focusActor);
	}

	/**
	 * Runs the sensor at a world tile, if any. Types: 1 one-shot water change, 12 repeatable water
	 * change, 4 and 5 cutscenes tied to the swap, 6 ending choice, 7 one-shot dialog, 8 key
	 * pickups; 3 and 13 do nothing.
	 */
	public static final void handleTrigger(int row, int col) {
		short e = getSensor(row, col);
		int h = findSensorIndex(row, col);
		// The argument is bits 6-13 of the flags.
		byte arg = (byte) (e >>> 6);
		if (e == -1) {
			return;
		}
		switch (e & 0x3f) {
			// Type 1 records the tile the first time and then runs the type 12 code; later visits
			// return.
			case 1 :
				if (isTriggered(packPosition(col, row))) {
					return;
				}
				markTriggered(packPosition(col, row));
			case 12 :
				waterTargetY = getSensorValue(h) * tileSize;
				floodTimer = getSensorAux(h);
				if (floodTimer > 0) {
					// Spreads the level change over the flood time. Example: level 4160, target
					// 3200, floodTimer 4, frameMillis 50 gives 960 / (4 * 20) = 12 per frame. The
					// step is clamped to one tile and is never 0: at least a pixel toward the
					// target.
					waterStep = (waterLevel - waterTargetY) / (floodTimer * (1000 / AnimationEngine.frameMillis));
					if (waterStep < -tileSize) {
						waterStep = -tileSize;
					}
					if (waterStep > tileSize) {
						waterStep = tileSize;
					}
					if (waterStep == 0) {
						waterStep = waterLevel > waterTargetY ? 1 : -1;
					}
					return;
				}
				// A negative floodTimer sets only the target; updateState then moves the level
				// with the remaining time.
				if (floodTimer == 0) {
					waterLevel = waterTargetY;
					return;
				}
				break;
			case 3 :
				return;
			// Type 4 fires once per argument, only after the leads have met and while mainActor is
			// the focus; swapDir comes from the sensor value.
			case 4 :
				if (!collected[arg] && inCutscene && !swapped) {
					collected[arg] = true;
					setSensorFlag(row, col);
					swapPending = false;
					swapDir = getSensorValue(h) != 0;
					gameMode = 3;
					AnimationEngine.playCutscene((byte) (e >>> 6));
					return;
				}
				break;
			// Type 5 fires only while the partner is the focus, and only until its used mark is
			// set.
			case 5 :
				if (!hasFlag(e) && swapped) {
					triggerRow = row;
					triggerCol = col;
					redrawNeeded = true;
					gameMode = 3;
					setSensorFlag(row, col);
					AnimationEngine.playCutscene((byte) (e >>> 6));
				}
				break;
			// Type 6 picks the ending cutscene: 3 at tile (135, 86), which also unlocks all six
			// flags and sets the good ending; 23 before the leads have met; 3 with every item; 2
			// above 40 percent with flag 4 unlocked; else 1. Example: 5 of 10 items with flag 4
			// unlocked gives 2.
			case 6 :
				if (!hasFlag(e)) {
					suspendTimer();
					int pick;
					if (row == 135 && col == 86) {
						for (int ui = 0; ui < unlocked.length; ui++) {
							unlocked[ui] = true;
						}
						goodEnding = true;
						pick = 3;
					} else if (!inCutscene) {
						pick = 23;
					} else if (itemCount == spawnIndex) {
						pick = 3;
					} else if (itemCount * 100 / spawnIndex > 40 && unlocked[4]) {
						pick = 2;
					} else {
						pick = 1;
					}
					AnimationEngine.resetInput();
					redrawNeeded = true;
					setSensorFlag(row, col);
					gameMode = 3;
					AnimationEngine.playCutscene((byte) pick);
					return;
				}
				break;
			case 7 :
				if (!hasSeen(packPosition(col, row))) {
					markSeen(packPosition(col, row));
					AnimationEngine.startDialog((byte) (e >>> 6));
					return;
				}
				break;
			// Type 8 takes an item once per argument; arguments 8 to 11 set a key, and a key
			// already held skips the cutscene.
			case 8 :
				if (!collected[arg]) {
					collected[arg] = true;
					int dup = 0;
					triggerRow = row;
					triggerCol = col;
					redrawNeeded = true;
					switch (arg) {
						case 8 :
							if (keysHeld[1]) {
								dup = 1;
							}
							keysHeld[1] = true;
							break;
						case 9 :
							if (keysHeld[0]) {
								dup = 1;
							}
							keysHeld[0] = true;
							break;
						case 10 :
							if (keysHeld[3]) {
								dup = 1;
							}
							keysHeld[3] = true;
							break;
						case 11 :
							if (keysHeld[2]) {
								dup = 1;
							}
							keysHeld[2] = true;
							break;
						default :
							break;
					}
					if (dup == 0) {
						gameMode = 3;
						AnimationEngine.playCutscene(arg);
					}
					return;
				}
				break;
			case 13 :
				return;
			default :
				break;
		}
	}

	/**
	 * Energy drains 1 per frame while falling and refills 10 per frame otherwise, so it refills
	 * from empty to 240 in 24 frames.
	 */
	private static void updateEnergy(Actor actor) {
		if (actor.isFalling) {
			if ((actor.energy -= 1L) < 0L) {
				actor.energy = 0L;
				return;
			}
		} else {
			actor.energy += 10L;
			if (actor.energy > 240L) {
				actor.energy = 240L;
			}
		}
	}

	public static final void resetFlags(Actor actor) {
		actor.isFalling = false;
		actor.isJumping = false;
		actor.isWalking = false;
		actor.isStunned = false;
	}

	/**
	 * Answers one script condition for an actor. Results some conditions find are kept in
	 * scriptResult for the opcodes that follow. Conditions 10 and 11 fall through to the check at
	 * the end, which needs forward input on the ground.
	 */
	public static final boolean testCondition(Actor actor, int cond) {
		int input;
		boolean held;
		// Input comes from the keys for the focus actor, is none for mainActor while the partner
		// is the focus, and comes from the sensor-driven shadow input otherwise.
		if (actor == focusActor && !skipInput) {
			input = lastInput;
			held = AnimationEngine.inputHeld;
		} else if (swapped && mainActor == actor) {
			input = 0;
			held = false;
		} else {
			input = shadowKey;
			held = shadowFlag || AnimationEngine.inputHeld;
		}
		// forward is true when the pressed direction matches the facing.
		boolean forward = input == Canvas.LEFT && actor.facingLeft || input == Canvas.RIGHT && !actor.facingLeft;
		switch (cond) {
			case 1 :
				return true;
			case 3 :
				// True when either the target or the shown health has reached 0.
				if (actor.targetHealth > 0 && actor.displayHealth > 0) {
					return false;
				}
				return true;
			case 7 :
				return isSubmerged(0);
			case 8 :
				return isSubmerged(15);
			case 9 :
				if (!isSideType(actor.scrollOffset) && forward && actor.type == 0
						&& findLedgeActor(actor.bottom) != null) {
					return true;
				}
				return false;
			// Needs at least 75 percent submerged, then falls through to the forward-on-ground
			// check.
			case 10 :
				if (!isSubmerged(75)) {
					return false;
				}
				break;
			case 11 :
				break;
			case 12 :
				if (input == Canvas.LEFT && !actor.facingLeft || input == Canvas.RIGHT && actor.facingLeft) {
					return true;
				}
				return false;
			case 13 :
				if (input == Canvas.UP && setScriptResult(computeFloorTarget(player, (byte) 5))) {
					return true;
				}
				return false;
			case 14 :
				if (input == Canvas.DOWN && setScriptResult(computeFloorTarget(player, (byte) 6))) {
					return true;
				}
				return false;
			case 15 :
				if (input == Canvas.UP && !isSideType(actor.scrollOffset) && checkEdgeTiles(0)) {
					return true;
				}
				return false;
			case 16 :
				if (input == Canvas.DOWN && !isSideType(actor.scrollOffset) && waterLevel - tileSize / 2 > actor.worldY
						&& checkEdgeTiles(1)) {
					return true;
				}
				return false;
			case 17 :
				if (!actor.grounded) {
					return true;
				}
				return false;
			case 18 :
				if (input == Canvas.UP && !isSideType(actor.scrollOffset)
						&& setScriptResult(findEdgeX(actor.facingLeft, 3, 3))) {
					return true;
				}
				return false;
			// Up on a lead, or left or right for the partner under condition 35, climbs to a ledge
			// two tiles up.
			case 19 :
			case 35 :
				if ((input == Canvas.UP && (actor == mainActor || actor == partnerActor && partnerActor.isJumping)
						|| actor == partnerActor && cond == 35 && (input == Canvas.LEFT || input == Canvas.RIGHT))
						&& !isSideType(actor.scrollOffset) && setScriptResult(findEdgeX(actor.facingLeft, 2, 2))) {
					return true;
				}
				return false;
			case 20 :
				if (input != Canvas.UP && input != Canvas.LEFT && input != Canvas.RIGHT
						|| !setScriptResult(findEdgeX(actor.facingLeft, 1, 1))) {
					return false;
				}
				return true;
			case 21 :
				if (input == Canvas.UP) {
					int tr = actor.top / tileSize;
					int tl = actor.left / tileSize;
					if (getTileType(tr - 1, actor.right / tileSize) != 1 && getTileType(tr - 1, tl) != 1) {
						return true;
					}
					return false;
				}
				return false;
			case 22 :
				if (input == Canvas.FIRE && actor.scrollOffset == 4) {
					Actor climb;
					if ((climb = findClimbable()) != null && climb.type == 20 && climb.state == 0) {
						return true;
					}
					return false;
				}
				return false;
			case 23 :
				if (input != Canvas.FIRE && input != Canvas.DOWN || actor.type == 1 || findNearbyObject() == null) {
					return false;
				}
				return true;
			case 24 :
				if (input == Canvas.DOWN && isSideType(actor.scrollOffset)) {
					return true;
				}
				return false;
			// Down finds a two-tile span with one tile of margin at the actor's row and stores its
			// packed position.
			case 25 : {
				if (input != Canvas.DOWN) {
					return false;
				}
				int sx;
				if ((sx = clampToSpan(actor.x, actor.y, tileSize * 2, tileSize)) >= 0) {
					return setScriptResult(packPosition(sx, actor.y));
				}
				return false;
			}
			case 26 :
				if (input == Canvas.FIRE && findActorOfKind(targetKinds) != null) {
					return true;
				}
				return false;
			case 27 :
				if (input == Canvas.FIRE && isSideType(actor.scrollOffset)) {
					return true;
				}
				return false;
			case 28 :
				if (input == Canvas.FIRE && findActorByFlag(12) != null) {
					return true;
				}
				return false;
			// Contact with the focus actor, except in modes 4 and 5.
			case 30 :
				if (gameMode != 5 && gameMode != 4) {
					return overlaps(actor, focusActor);
				}
				return false;
			case 31 :
				if (forward && (actor.facingLeft ? actor.velX > 0 : actor.velX < 0)) {
					return true;
				}
				return false;
			case 32 :
				return setScriptResult(computeSideTarget(player, (byte) 5));
			case 33 :
				return setScriptResult(computeSideTarget(player, (byte) 6));
			// Like 20, but the leading edge must also be past the quarter-tile margin on its side.
			case 34 :
				if (input != Canvas.UP && input != Canvas.LEFT && input != Canvas.RIGHT
						|| !setScriptResult(findEdgeX(actor.facingLeft, 1, 1))
						|| (actor.facingLeft ? actor.left % tileSize >= leftEdge : actor.right % tileSize <= rightEdge)) {
					return false;
				}
				return true;
			case 36 :
				if (forward && held && actor.grounded) {
					return true;
				}
				return false;
			case 37 :
				if (actor.velX == 0) {
					return true;
				}
				return false;
			case 38 :
				if (input == 0) {
					return true;
				}
				return false;
			// True when the cell below the front is empty and the leading edge is within half a
			// tile of the tile edge.
			case 39 : {
				int cell = frontIndex + tilesPerRow;
				int sideOff = actor.facingLeft ? actor.left % tileSize : tileSize - actor.right % tileSize;
				if ((cellFlags[cell] & 0x40000fff) == 0 && sideOff <= tileSize / 2) {
					return true;
				}
				return false;
			}
			case 40 :
				return actor.grounded;
			case 41 :
				return setScriptResult(computeHeightTarget());
			case 42 :
				return forward;
			case 43 :
				if (input != Canvas.DOWN && isOnLowHalf(actor.top)) {
					return false;
				}
				return true;
			case 44 :
				if (input == Canvas.DOWN) {
					return true;
				}
				return false;
			case 45 :
				if (input == Canvas.UP) {
					return true;
				}
				return false;
			case 46 :
				return isSubmerged(30);
			case 47 :
				return isClearAbove(1);
			case 48 :
				if (!isSideType(actor.scrollOffset)
						&& (actor == mainActor && setScriptResult(findEdgeX(mainActor.facingLeft, 3, 3))
								|| actor == partnerActor
										&& setScriptResult(findEdgeX(partnerActor.facingLeft, 1, 1)))) {
					return true;
				}
				return false;
			case 49 :
				return isSubmerged(30);
			case 50 :
				if (actor.frame > 24) {
					return true;
				}
				return false;
			case 51 :
				if (isOnLowHalf(actor.top)) {
					return true;
				}
				return false;
			case 52 :
				if (actor.velY > 10) {
					return true;
				}
				return false;
			case 53 :
				if (actor.velY > 0) {
					return true;
				}
				return false;
			case 54 :
				if (actor.collisionFlags != 0) {
					return true;
				}
				return false;
			case 55 :
				if (actor.velY > 0) {
					return true;
				}
				return false;
			case 56 :
				if (input == Canvas.UP) {
					return true;
				}
				return false;
			case 57 :
				if (input == Canvas.DOWN) {
					return true;
				}
				return false;
			case 58 : {
				int tx = actor.x / tileSize;
				int ty;
				if ((ty = (actor.bottom - (actor.bottom - actor.top) / 2) / tileSize) > 0
						&& getTileType(ty, tx) == 7) {
					hitRow = ty - 1;
					hitCol = tx;
					return true;
				}
				return false;
			}
			case 59 : {
				int tx = actor.x / tileSize;
				int ty = actor.bottom / tileSize;
				if (ty < zoneHeight[zoneIndex] * 11 && getTileType(ty, tx) == 1) {
					hitRow = ty - 1;
					hitCol = tx;
					return true;
				}
				return false;
			}
			case 60 :
				if (isSubmerged(0) && setScriptResult(computeStandX())) {
					return true;
				}
				return false;
			case 61 :
				if (input == Canvas.DOWN && setScriptResult(computeStandX())) {
					return true;
				}
				return false;
			case 62 :
				if (!isSubmerged(45)) {
					setScriptResult(packPosition(actor.x, actor.bottom));
					return true;
				}
				return false;
			case 63 :
				return forward;
			case 64 :
				if (input == Canvas.UP && actor == mainActor && !isSideType(actor.scrollOffset)
						&& setScriptResult(findEdgeX(actor.facingLeft, 4, 4))) {
					return true;
				}
				return false;
			case 65 :
				if (actor.velY <= 0) {
					return true;
				}
				return false;
			case 66 :
				if (actor.energy <= 0L && actor.cooldownUntil == 0L) {
					return true;
				}
				return false;
			case 67 :
				if (forward && isSubmerged(0)) {
					return true;
				}
				return false;
			// Up when less than 32 percent submerged fits a three-tile-high window from one tile
			// above y into the free vertical run. Example: y 200, tileSize 16, free 150 to 260
			// gives 184 to 232, which fits, so y stays.
			case 68 :
				if (input != Canvas.UP) {
					return false;
				}
				if (!isSubmerged(32)) {
					int lowA = scanSurface(actor.x, actor.y, -1);
					int highA;
					if ((highA = scanSurface(actor.x, actor.y, 1)) - lowA >= tileSize * 3) {
						int ny;
						int ny2 = (ny = actor.y - tileSize) + tileSize * 3;
						if (ny < lowA) {
							return setScriptResult(packPosition(actor.x, actor.y + lowA - ny));
						}
						if (ny2 > highA) {
							return setScriptResult(packPosition(actor.x, actor.y - ny2 + highA));
						}
						return setScriptResult(packPosition(actor.x, actor.y));
					}
				}
				return false;
			// Up or down over a floor edge two rows up or less from the water, with three clear
			// cells above, stores the point on the centre column's floor.
			case 69 :
				if (input == Canvas.UP || input == Canvas.DOWN) {
					int cell = centerIndex + tilesPerRow;
					if (waterRow >= originRow - 2 && isClearAbove(3)
							&& ((cellFlags[cell] & 0xff) == 1 || (cellFlags[cell] & 0xff) == 7
									|| (cellFlags[cell] & 0xff) == 5
									|| (cellFlags[cell] & 0x30000000) != 0 && (cellFlags[cell] & 0x40000000) != 0)) {
						Actor a2 = getActorAt(centerIndex + tilesPerRow);
						int px = (tileOriginCol + originCol) * tileSize + tileSize / 2;
						int py;
						if (a2 != null) {
							py = a2.top - 1;
						} else {
							py = (tileOriginRow + originRow + 1) * tileSize - 1;
						}
						return setScriptResult(packPosition(px, py));
					}
					return false;
				}
				return false;
			case 70 :
				if (input == Canvas.UP && isSubmerged(0)) {
					return true;
				}
				return false;
			case 71 :
				if (input == Canvas.DOWN && isSubmerged(0)) {
					return true;
				}
				return false;
			// Pressing up-slope along the current ramp.
			case 72 :
				if (actor.slopeDir == 1 && (input == Canvas.RIGHT || input == Canvas.UP)
						|| actor.slopeDir == 2 && (input == Canvas.LEFT || input == Canvas.UP)) {
					return true;
				}
				return false;
			case 73 :
				if (waterRow >= originRow && (actor.slopeDir == 3 && (input == Canvas.RIGHT || input == Canvas.DOWN)
						|| actor.slopeDir == 4 && (input == Canvas.LEFT || input == Canvas.DOWN))) {
					return true;
				}
				return false;
			case 74 :
			case 76 :
				if (actor.slopeDir == 1 && (input == Canvas.LEFT || input == Canvas.DOWN) || actor.slopeDir == 2 && (input == Canvas.RIGHT || input == Canvas.DOWN)
						|| actor.slopeDir == 3 && (input == Canvas.LEFT || input == Canvas.UP)
						|| actor.slopeDir == 4 && (input == Canvas.RIGHT || input == Canvas.UP)) {
					return true;
				}
				return false;
			case 75 :
				return setScriptResult(computeFloorY());
			case 77 :
				if (actor.velY > 0 && waterRow < originRow) {
					return true;
				}
				return false;
			case 78 :
				if (input == Canvas.UP && isClearAbove(1)) {
					return true;
				}
				return false;
			// Left or right with a strict ledge beyond.
			case 79 :
				if (input != Canvas.LEFT && input != Canvas.RIGHT || !setScriptResult(computeEdgeTarget(true))) {
					return false;
				}
				return true;
			case 80 :
				if (!isSideType(actor.scrollOffset) && input == Canvas.DOWN
						&& (actor.platform == null || actor.platform.velX == 0 && actor.platform.velY == 0)
						&& setScriptResult(computeEdgeTarget(false))) {
					return true;
				}
				return false;
			case 81 :
				return isOffScreen(actor);
			case 82 :
				return isSubmerged(0);
			// Looks for a strict ledge on the facing side, then on the other. The point two pixels
			// past it needs a free run of at least two tiles at foot level, and bit 32 marks a
			// result from the other side.
			case 83 : {
				boolean flipped = false;
				int ledge;
				if ((ledge = findLedge(actor.x, actor.y, actor.facingLeft, true)) == 0) {
					flipped = true;
					ledge = findLedge(actor.x, actor.y, !actor.facingLeft, true);
				}
				if (ledge != 0) {
					short tx = unpackX(ledge);
					short ty = unpackY(ledge);
					int dir = actor.facingLeft ^ flipped ? -1 : 1;
					int tgt = tx + dir * 2;
					if (dir * (scanColumn(actor.x, actor.y + tileSize, dir) - tgt) >= tileSize * 2 - 1) {
						int pk = packPosition(tgt, ty);
						if (flipped) {
							return setScriptResult(0x100000000L | pk);
						}
						return setScriptResult(pk);
					}
				}
				return false;
			}
			case 87 :
				if (waterLevel <= actor.worldY) {
					return true;
				}
				return false;
			// Water surface at or above the actor's feet.
			case 88 :
				if ((cellFlags[centerIndex] >> 20 & 0xf) == 4) {
					Actor a2 = spriteActors[cellFlags[centerIndex] >> 12 & 0xff];
					if (actor.left >= a2.left - 2 && actor.right <= a2.right + 2) {
						return true;
					}
				}
				return false;
			case 90 :
				if (waterLevel <= focusActor.worldY) {
					return true;
				}
				return false;
			// nextInt() % 100 lies in -99..99, so about one call in eight is true.
			case 91 :
				if (AnimationEngine.random.nextInt() % 100 > 75) {
					return true;
				}
				return false;
			case 95 :
				if (actor.linkedActor != null && (actor.linkedActor.state == 1 && actor.linkedActor.variant == 7
						|| actor.linkedActor.state == 1 && actor.linkedActor.variant == 8)) {
					return true;
				}
				return false;
			case 96 :
				if (actor.linkedActor != null && (actor.linkedActor.state == 0 && actor.linkedActor.variant == 7
						|| actor.linkedActor.state == 0 && actor.linkedActor.variant == 8)) {
					return true;
				}
				return false;
			case 99 :
				return actor.grounded;
			// True within one pixel of lastX, lastY plus the link offset in tiles, read as a
			// packed position.
			case 104 :
				if ((actor.x - (actor.lastX + unpackX(actor.linkSerial) * tileSize)) / 2 == 0
						&& (actor.y - (actor.lastY + unpackY(actor.linkSerial) * tileSize)) / 2 == 0) {
					return true;
				}
				return false;
			// True within one pixel of the snapshot taken by opcode 96.
			case 105 :
				if ((actor.lastX - actor.x) / 2 == 0 && (actor.lastY - actor.y) / 2 == 0) {
					return true;
				}
				return false;
			case 106 :
				if (actor.worldY + actor.boxTop < waterLevel && overlaps(actor, focusActor)) {
					return true;
				}
				return false;
			case 107 :
				if (actor.worldY + actor.boxBottom <= waterLevel) {
					return true;
				}
				return false;
			case 111 :
				if (actor.linkedActor != null && (actor.linkedActor.state == 1 && actor.linkedActor.variant == 7
						|| actor.linkedActor.state == 2 && actor.linkedActor.variant == 12)) {
					return true;
				}
				return false;
			case 114 :
				return actor.grounded;
			default :
				return false;
		}
		// Conditions 10 and 11 end here.
		if (forward && actor.grounded) {
			return true;
		}
		return false;
	}

	/**
	 * Drops the carried object at the player's position, or off the map when mainActor is jumping.
	 * The object faces away from the player, and the player's held kind clears.
	 */
	private static void releaseLink() {
		if (mainActor.isJumping) {
			player.linkedActor.x = -1;
			player.linkedActor.y = -1;
		} else {
			player.linkedActor.x = player.x;
			player.linkedActor.y = player.y;
		}
		player.linkedActor.worldX = player.worldX;
		player.linkedActor.worldY = player.worldY;
		player.linkedActor.spriteIndex = -1;
		player.linkedActor.state = -1;
		player.linkedActor.facingLeft = !player.facingLeft;
		player.linkedActor = null;
		player.scrollOffset = 0;
		player.enabled = true;
	}

	// runs the opcodes starting at pos; repeated opcodes keep the loop going
	public static final void runScript(Actor actor, byte[] script, int pos) {
		int op;
		do {
			if (script[pos] == -1) {
				return;
			}
			switch (op = script[pos] & 0xff) {
				case 0 :
					actor.velX = 0;
					break;
				case 1 :
					actor.velY = 0;
					break;
				case 2 :
					if (actor.systemHandle >= 0) {
						AnimationEngine.resetSystem(actor.systemHandle);
						actor.systemHandle = -1;
					}
					break;
				// Damage from property 6 of the target's variant, with a 20-frame cooldown.
				case 3 : {
					byte amt = AnimationEngine.readPropertyByte(6, actor.target.variant);
					actor.targetHealth -= amt * 100 / 100;
					actor.cooldownUntil = frameTick + 20;
					break;
				}
				case 4 :
					if (actor.velX > 0) {
						actor.facingLeft = false;
						break;
					}
					if (actor.velX < 0) {
						actor.facingLeft = true;
					}
					break;
				case 5 :
					actor.velXPending = true;
					break;
				case 6 : {
					actor.attachFlags = actor.facingLeft ? (byte) 1 : (byte) 4;
					Actor a1;
					(a1 = findLedgeActor(actor.bottom)).actionId = 84;
					a1.target = actor;
					break;
				}
				// Moves to scriptResult's packed position with clipping off, taking the slope
				// direction from the high bits. Flag 0x10 sets the facing from that slope.
				case 7 : {
					actor.noClip = true;
					int flagsV = (int) (scriptResult >> 32);
					actor.slopeDir = (byte) (flagsV & 7);
					if ((flagsV & 0x10) != 0) {
						switch (actor.slopeDir) {
							case 2 :
							case 4 :
								actor.facingLeft = true;
								break;
							default :
								actor.facingLeft = false;
								break;
						}
					}
					actor.velX = 0;
					actor.velY = 0;
					teleportToLink(actor);
					break;
				}
				// Snaps to the bottom centre of the hit tile, hitOffsetY pixels lower, facing by
				// hitRight.
				case 8 :
				case 40 :
					actor.noClip = true;
					actor.x = hitCol * tileSize + tileSize / 2;
					actor.y = hitRow * tileSize + (tileSize - 1) + hitOffsetY;
					actor.facingLeft = hitRight;
					break;
				case 9 :
					actor.velY += 4;
					break;
				case 10 :
					if (actor == focusActor) {
						AnimationEngine.repaintNow = true;
					}
					break;
				case 11 : {
					findActorOfKind(targetKinds).actionId = 92;
					break;
				}
				case 12 :
				case 14 :
				case 18 :
				case 20 :
				case 34 :
				case 61 :
				case 64 :
				case 80 :
				case 86 :
				case 87 :
				case 92 : {
					AnimationEngine.readPropertyByte(10, op);
					break;
				}
				case 13 :
					teleportToLink(actor);
					break;
				case 15 :
					actor.facingLeft = !actor.facingLeft;
					break;
				case 17 :
					if (actor.linkedActor != null) {
						releaseLink();
					}
					break;
				case 19 :
					AnimationEngine.showStartMessage();
					break;
				case 21 : {
					findActorByFlag(12).actionId = 94;
					break;
				}
				case 22 :
					actor.attachFlags = 24;
					break;
				// Picks up the object in reach, dropping any held one first. The held kind becomes
				// 1, 4, 2 or 3 for types 14, 15, 16 or 17.
				case 23 : {
					Actor a1 = findNearbyObject();
					if (actor.linkedActor != null) {
						releaseLink();
					}
					actor.linkedActor = a1;
					switch (a1.type) {
						case 14 :
							focusActor.scrollOffset = 1;
							break;
						case 15 :
							focusActor.scrollOffset = 4;
							break;
						case 16 :
							focusActor.scrollOffset = 2;
							break;
						case 17 :
							focusActor.scrollOffset = 3;
							break;
						default :
							break;
					}
					a1.actionId = 93;
					break;
				}
				// Carrying kind 2 attaches effect image 7.
				case 24 :
					switch (actor.scrollOffset) {
						case 2 :
							attachImage(actor, 7, actor.facingLeft);
							continue;
						default :
							continue;
					}
				// Sends an action to the climbable actor in front, chosen by the carried kind and
				// the actor's type. With nothing in front, the whole script stops.
				case 25 : {
					Actor a1;
					if ((a1 = findClimbable()) == null) {
						return;
					}
					switch (actor.scrollOffset) {
						case 1 :
							if (a1.type == 3) {
								a1.actionId = 85;
								continue;
							}
							if (a1.type == 20) {
								a1.actionId = 98;
							}
							continue;
						case 2 :
							if (a1.variant == 3) {
								a1.actionId = 86;
							}
							continue;
						case 4 :
							if (a1.type == 21 && a1.state == 1) {
								a1.actionId = 97;
								continue;
							}
							if (a1.type == 20) {
								a1.actionId = 98;
							}
							continue;
						default :
							continue;
					}
				}
				case 26 :
					actor.attachFlags = 8;
					actor.attachFlags |= actor.facingLeft ? 1 : 4;
					break;
				case 27 :
					actor.isStunned = true;
					break;
				case 28 :
					actor.attachFlags = 8;
					actor.attachFlags |= actor.facingLeft ? 4 : 1;
					break;
				case 29 :
					actor.noClip = true;
					break;
				case 30 :
					actor.noClip = false;
					break;
				case 31 :
					if (actor.type != 1) {
						actor.velY = 4;
					}
					actor.noClip = false;
					break;
				case 32 :
					actor.attachFlags |= actor.facingLeft ? 4 : 1;
					break;
				case 33 :
				case 68 :
				case 71 :
				case 73 :
				case 75 :
				case 88 :
				case 93 :
				case 94 :
				case 98 :
				case 106 :
				case 109 :
					attachImage(actor, AnimationEngine.readPropertyByte(12, op), actor.facingLeft);
					break;
				case 35 :
					actor.attachFlags = 18;
					break;
				case 36 :
					actor.velYPending = true;
					break;
				case 38 :
					actor.isWalking = true;
					break;
				case 39 : {
					actor.targetHealth -= 50;
					actor.cooldownUntil = frameTick + 20;
					break;
				}
				case 41 :
					actor.noClip = false;
					actor.velY = 0;
					actor.velX = 0;
					actor.x = hitCol * tileSize + tileSize / 2;
					actor.y = hitRow * tileSize + (tileSize - 1);
					break;
				case 42 :
					actor.isJumping = true;
					break;
				case 43 :
					actor.isFalling = true;
					break;
				case 45 : {
					actor.targetHealth -= 15;
					actor.cooldownUntil = frameTick + 20;
					break;
				}
				case 46 :
					actor.velY = -(tileSize / 3);
					break;
				case 47 :
					actor.velY = tileSize / 3;
					break;
				// Opcode 50 stops, moves to scriptResult and then runs opcode 49, turning clipping
				// back on and leaving the slope.
				case 50 :
					actor.velX = 0;
					actor.velY = 0;
					teleportToLink(actor);
				case 49 :
					actor.noClip = false;
					actor.slopeDir = 0;
					break;
				case 51 :
					setDefaultVelocity(actor);
					break;
				case 52 :
					if (actor == focusActor && (lastInput == Canvas.UP || lastInput == Canvas.DOWN)) {
						AnimationEngine.repaintNow = true;
					}
					break;
				// Reverses the ramp direction: 1 and 4 swap, and 2 and 3 swap. On flat ground the
				// actor stops. The facing always flips.
				case 53 :
					switch (actor.slopeDir) {
						case 1 :
							actor.slopeDir = 4;
							break;
						case 2 :
							actor.slopeDir = 3;
							break;
						case 3 :
							actor.slopeDir = 2;
							break;
						case 4 :
							actor.slopeDir = 1;
							break;
						default :
							actor.velX = 0;
							actor.velY = 0;
							break;
					}
					actor.facingLeft = !actor.facingLeft;
					break;
				case 54 :
					if ((scriptResult & 0x100000000L) != 0L) {
						actor.facingLeft = !actor.facingLeft;
					}
					break;
				// Counts the pickup and plays the cutscene its subtype selects.
				case 55 : {
					itemCount++;
					int cutscene;
					switch (actor.subtype) {
						case 1 :
							cutscene = 18;
							break;
						case 2 :
							cutscene = 16;
							break;
						case 3 :
							cutscene = 17;
							break;
						case 4 :
							cutscene = 15;
							break;
						case 5 :
							cutscene = 25;
							break;
						default :
							cutscene = 19;
							break;
					}
					gameMode = 3;
					AnimationEngine.playCutscene((byte) cutscene);
					break;
				}
				// Unlocks the flag named by subtype and frees the actor's slot.
				case 57 : {
					unlocked[actor.subtype] = true;
					actor.type = -1;
					actor.worldX = -1;
					actor.worldY = -1;
					actor.x = -1;
					actor.y = -1;
					break;
				}
				case 59 :
					actor.facingLeft = actor.target.facingLeft;
					break;
				case 60 :
					actor.ghost = true;
					break;
				case 62 :
					actor.velX = actor.target.velX;
					break;
				case 63 :
					teleportToLink(actor);
					if ((scriptResult & 0x100000000L) != 0L) {
						actor.facingLeft = !actor.facingLeft;
					}
					if (!actor.facingLeft) {
						actor.x--;
					}
					actor.velXPending = true;
					actor.velYPending = true;
					actor.noClip = true;
					break;
				case 65 :
					actor.enabled = false;
					break;
				case 66 :
					actor.ghost = false;
					break;
				case 67 :
					actor.climbable = true;
					break;
				case 69 :
					if (focusActor.cooldownUntil == 0L) {
						focusActor.actionId = 5;
						focusActor.target = actor;
					}
					attachImage(actor, AnimationEngine.readPropertyByte(12, op), actor.facingLeft);
					break;
				case 70 :
					actor.frame = AnimationEngine.nextRandomInt(10);
					break;
				case 72 :
					if (focusActor.cooldownUntil == 0L) {
						focusActor.actionId = 6;
						focusActor.target = actor;
					}
					break;
				case 74 :
					if (waterLevel <= actor.worldY) {
						waterFlag = true;
					}
					break;
				case 76 :
					if (waterLevel <= actor.worldY) {
						waterFlag = false;
					}
					break;
				case 77 :
					focusActor.displayHealth = 0;
					focusActor.targetHealth = 0;
					break;
				// With a linked actor it sends action 89 and stops. With no link and a positive
				// linkSerial it falls into opcode 85, running the sensor at the packed tile.
				case 79 :
					if (actor.linkedActor != null) {
						actor.linkedActor.actionId = 89;
						return;
					}
					if (actor.linkSerial <= 0) {
						return;
					}
				case 85 : {
					short sx = unpackX(actor.linkSerial);
					handleTrigger(unpackY(actor.linkSerial), sx);
					break;
				}
				case 81 :
					if (actor.linkedActor != null) {
						actor.linkedActor.actionId = 103;
					}
					break;
				case 82 :
					if (actor.linkedActor != null) {
						actor.linkedActor.actionId = 101;
					}
					break;
				case 83 :
					if (actor.linkedActor != null) {
						actor.linkedActor.actionId = 100;
					}
					break;
				case 84 :
					if (actor.linkedActor != null) {
						actor.linkedActor.actionId = 102;
					}
					break;
				case 89 :
					mainActor.targetHealth = Math.min(focusActor.displayHealth + 50, 100);
					partnerActor.targetHealth = mainActor.targetHealth;
					break;
				case 90 : {
					int bi = 0;
					while (true) {
						if (bi >= 10) {
							break;
						}
						if (attackers[bi] == actor) {
							attackers[bi] = null;
							break;
						}
						bi++;
					}
					break;
				}
				// Registers the actor in the first free attacker slot, or keeps its existing slot.
				case 91 :
					for (int bi = 0; bi < 10; bi++) {
						if (attackers[bi] == null || attackers[bi] == actor) {
							attackers[bi] = actor;
							break;
						}
					}
					break;
				// Moving platform: 2 pixels per frame along the sign of each link offset axis,
				// reversed outside state 1. Riders move first so they stay on it; a rider hitting
				// a ceiling, or an actor the platform lands on, gets action 4.
				case 95 : {
					int dirSg = actor.state == 1 ? 1 : -1;
					short sx = unpackX(actor.linkSerial);
					int dxv = 0;
					if (sx != 0) {
						dxv = sx < 0 ? -2 : 2;
					}
					int stepX = dxv * dirSg;
					short sy = unpackY(actor.linkSerial);
					int dyv = 0;
					if (sy != 0) {
						dyv = sy < 0 ? -2 : 2;
					}
					int stepY = dyv * dirSg;
					if (mainActor.platformFlag && mainActor.platform == actor) {
						moveActor(mainActor, stepX, stepY);
						if ((mainActor.collisionFlags & 0x1000100) != 0) {
							mainActor.actionId = 4;
						}
					}
					if (partnerActor.platformFlag && partnerActor.platform == actor) {
						moveActor(partnerActor, stepX, stepY);
						if ((partnerActor.collisionFlags & 0x1000100) != 0) {
							partnerActor.actionId = 4;
						}
					}
					moveActor(actor, stepX, stepY);
					Actor a1;
					if ((actor.collisionFlags & 0x2000200) != 0 && (actor.collisionFlags & ~0xfff) != 0
							&& (a1 = resolveActor(actor.collisionFlags >> 12 & 0xfff)) != null) {
						a1.actionId = 4;
					}
					break;
				}
				case 96 :
					actor.lastX = actor.x;
					actor.lastY = actor.y;
					break;
				// A type 25 actor sets the water to rise from its box bottom to its box top at 8
				// pixels per frame.
				case 97 :
					switch (actor.type) {
						case 25 :
							waterTargetY = actor.worldY + actor.boxTop;
							waterLevel = actor.worldY + actor.boxBottom;
							floodTimer = 1;
							waterStep = 8;
							continue;
						default :
							continue;
					}
				case 99 :
					mainActor.targetHealth = 100;
					partnerActor.targetHealth = 100;
					AnimationEngine.startDialog((byte) 1);
					break;
				// Adds bit linkSerial to flagBits, revealing more zones on the map.
				case 101 :
					flagBits |= 1 << actor.linkSerial;
					AnimationEngine.startDialog((byte) 15);
					break;
				// Keeps the box top fixed and maps the held kind down: 0 and 1 give 0, 2 gives 1,
				// and 3 to 8 give 2 or 3 by parity.
				case 102 :
					actor.attachFlags = 2;
					switch (actor.scrollOffset) {
						case 0 :
						case 1 :
							actor.scrollOffset = 0;
							continue;
						case 2 :
							actor.scrollOffset = 1;
							continue;
						case 3 :
						case 4 :
						case 5 :
						case 6 :
						case 7 :
						case 8 :
							actor.scrollOffset = 2 + actor.scrollOffset % 2;
							continue;
						default :
							continue;
					}
				case 103 :
					actor.velY = -waterStep;
					break;
				case 104 :
					actor.velY = 0;
					actor.worldY = waterLevel;
					actor.y = waterLevel - AnimationEngine.zoneTopY;
					break;
				case 105 :
					endScript = true;
					break;
				case 107 :
					AnimationEngine.setSystemEndpoints(actor.systemHandle, actor, actor, actor.facingLeft);
					break;
				case 108 :
					for (int ai = 0; ai < spriteActors.length; ai++) {
						Actor a1;
						if (spriteActors[ai].type != -1 && ((a1 = spriteActors[ai]).type == 39 || a1.type == 40)) {
							a1.actionId = 108;
						}
					}
					break;
				case 110 :
					swapPending = true;
					break;
				case 112 :
					shakeTicks = 7;
					break;
				case 113 :
					focusActor = mainActor;
					break;
				case 114 :
					holdInput = false;
					break;
				default :
					break;
			}
		} while (op == script[pos++]);
	}

	/**
	 * Moves to scriptResult's low 32 bits as a packed position, and shifts the world position by
	 * the same delta. A zero result leaves the actor in place.
	 */
	private static void teleportToLink(Actor actor) {
		if (scriptResult != 0L) {
			int pos = (int) (scriptResult & ~0L);
			int px = actor.x;
			int py = actor.y;
			actor.x = unpackX(pos);
			actor.y = unpackY(pos);
			actor.worldX += actor.x - px;
			actor.worldY += actor.y - py;
		}
	}

	/**
	 * The image id is recorded per handle in systemImages, so serializeActor can store it and
	 * deserializeActor can rebuild the system.
	 */
	private static void attachImage(Actor actor, int img, boolean flip) {
		if (actor.systemHandle == -1) {
			actor.systemHandle = AnimationEngine.allocateSystem(img);
			systemImages[actor.systemHandle] = (byte) img;
		} else {
			AnimationEngine.loadPattern(actor.systemHandle, img);
		}
		AnimationEngine.setSystemEndpoints(actor.systemHandle, actor, actor, flip);
	}

	// vertical gradient band from c1 to c2, colour channels in fixed point scaled by 1000000
	private static void drawColorBar(Graphics graphics, int x, int y, int height, int lines, int c1, int c2,
			boolean z, boolean framed) {
		// Each channel is scaled by 1000000 so the per-row step keeps precision. Example: a
		// channel going from 16 to 2 over 20 rows steps -700000 per row.
		int r1 = (c1 >>> 16 & 0xff) * 1000000;
		int g1 = (c1 >>> 8 & 0xff) * 1000000;
		int b1 = (c1 & 0xff) * 1000000;
		int r2 = (c2 >>> 16 & 0xff) * 1000000;
		int g2 = (c2 >>> 8 & 0xff) * 1000000;
		int b2 = (c2 & 0xff) * 1000000;
		int h = height;
		int dr = (r2 - r1) / h;
		int dg = (g2 - g1) / h;
		int db = (b2 - b1) / h;
		int cr = r1;
		int cg = g1;
		int cb = b1;
		for (int row = y; row < y + h; row++) {
			graphics.setColor((cr / 1000000 << 16) + (cg / 1000000 << 8) + cb / 1000000);
			graphics.drawLine(AnimationEngine.boxLeft, row, AnimationEngine.viewRight, row);
			cr += dr;
			cg += dg;
			cb += db;
		}
		if (framed) {
			graphics.setColor(4377);
			graphics.fillRect(AnimationEngine.boxLeft, y, AnimationEngine.viewWidth, 2);
			graphics.fillRect(AnimationEngine.boxLeft, y + h, AnimationEngine.viewWidth, 2);
		}
		AnimationEngine.drawMessageLines(x, y, lines, z, messageShift);
	}

	/**
	 * Zero means not found, and leaves the previous result in place.
	 */
	private static boolean setScriptResult(long value) {
		if (value != 0L) {
			scriptResult = value;
			return true;
		}
		return false;
	}

	/**
	 * Gives speed 6, or 4 for type 1, along the slope direction, and zero on flat ground.
	 */
	public static final void setDefaultVelocity(Actor actor) {
		int sp = 6;
		if (actor.type == 1) {
			sp = 4;
		}
		switch (actor.slopeDir) {
			case 1 :
				actor.velX = sp;
				actor.velY = -sp;
				return;
			case 2 :
				actor.velX = -sp;
				actor.velY = -sp;
				return;
			case 3 :
				actor.velX = sp;
				actor.velY = sp;
				return;
			case 4 :
				actor.velX = -sp;
				actor.velY = sp;
				return;
			default :
				actor.velX = 0;
				actor.velY = 0;
				return;
		}
	}

	/**
	 * Draws the frame for the current mode: the world with HUD and message box in play and
	 * cutscene modes, the zone map in mode 1, and the message screen in mode 4.
	 */
	public static final void render(Graphics graphics) {
		AnimationEngine.setFontIndex(0);
		// Draw order in the world modes: behind-sprites, leads outside effect states, tiled
		// actors, other sprites with their systems, objects, then leads in effect states on top.
		switch (gameMode) {
			case 0 :
			case 3 :
			case 5 :
			case 6 :
			case 7 : {
				if (redrawNeeded) {
					AnimationEngine.fillBackground(0);
				}
				short clipL = AnimationEngine.playLeft;
				short clipR = AnimationEngine.playRight;
				short clipT = AnimationEngine.playTop;
				short clipB = AnimationEngine.playBottom;
				short clipTopInPlay = AnimationEngine.playTop;
				int darkRoom = 0;
				int zi = findZoneOf(focusActor);
				// A zone with its active flag off is blacked out and redrawn only inside a square
				// around the focus actor, 3.5 tiles each way when holding kind 3, else 2.
				if (!activeFlags[zi] && zoneLeft[zi] * tileSize == AnimationEngine.zoneLeftX) {
					darkRoom = 1;
					graphics.setColor(0);
					graphics.fillRect(clipL, clipT, clipR - clipL, clipB - clipT);
					int half;
					if (focusActor.scrollOffset == 3) {
						half = tileSize * 7 / 2;
					} else {
						half = tileSize * 4 / 2;
					}
					int yy = screenY(focusActor.top);
					int xx = screenX(focusActor.left);
					int yy1 = screenY(focusActor.bottom);
					int mx = (xx + screenX(focusActor.right)) / 2;
					int my = (yy + yy1) / 2;
					clipL = (short) (mx - half);
					clipR = (short) (mx + half);
					clipT = (short) (my - half);
					clipB = (short) Math.min(AnimationEngine.playBottom, (short) (my + half));
					clipTopInPlay = (short) Math.max(AnimationEngine.playTop, clipT);
				}
				// Clipping is stored in AnimationEngine too, so the later draw calls stay inside
				// the lit area.
				AnimationEngine.drawRoomClipped(clipL, clipR, clipTopInPlay, clipB);
				graphics.setClip(clipL, clipTopInPlay, clipR - clipL, clipB - clipTopInPlay);
				AnimationEngine.clipX = clipL;
				AnimationEngine.clipY = clipTopInPlay;
				AnimationEngine.clipWidth = (short) (clipR - clipL);
				AnimationEngine.clipHeight = (short) (clipB - clipTopInPlay);
				Actor[] objsB = objectActors;
				for (int oi = 0; oi < objsB.length; oi++) {
					Actor a1;
					if (objsB[oi].type == 28 && !isOffScreen(a1 = objsB[oi]) && a1.spriteIndex != -1
							&& getTimeLeft() > 0) {
						int sxp = screenX(a1.x);
						int syp = screenY(a1.y);
						AnimationEngine.drawAnimation(a1.spriteIndex, a1.frame, (short) sxp, (short) syp,
								a1.facingLeft, -1);
					}
				}
				// These types and variant 25 draw before the leads, so they appear behind them.
				for (int si = 0; si < spriteActors.length; si++) {
					Actor a1;
					if (spriteActors[si].type != -1 && !isOffScreen(a1 = spriteActors[si]) && a1.spriteIndex != -1
							&& (a1.type == 21 || a1.type == 10 || a1.type == 18 || a1.type == 11 || a1.type == 12
									|| a1.type == 19 || a1.type == 29 || a1.variant == 25 || a1.type == 72
									|| a1.type == 42 || a1.type == 44)) {
						int sxp = screenX(a1.x);
						int syp = screenY(a1.y);
						AnimationEngine.drawAnimation(a1.spriteIndex, a1.frame, (short) sxp, (short) syp,
								a1.facingLeft, -1);
					}
				}
				if (mainActor.state != -1 && !isEffect(mainActor)) {
					drawMainActor();
				}
				if (partnerActor.state != -1 && !isEffect(partnerActor)) {
					drawPartnerActor();
				}
				if (!showParticles) {
					for (int mi = 0; mi < tiledActors.length; mi++) {
						if (tiledActors[mi].type != -1 && tiledActors[mi].spriteIndex != -1
								&& !isOffScreen(tiledActors[mi])) {
							int sxp = screenX(tiledActors[mi].x);
							int syp = screenY(tiledActors[mi].y);
							AnimationEngine.drawAnimation(tiledActors[mi].spriteIndex, tiledActors[mi].frame,
									(short) sxp, (short) syp, tiledActors[mi].facingLeft, tiledActors[mi].subtype);
						}
					}
				}
				for (int si = 0; si < spriteActors.length; si++) {
					Actor a1;
					if (spriteActors[si].type != -1 && !isOffScreen(a1 = spriteActors[si])) {
						if (a1.spriteIndex != -1 && a1.type != 21 && a1.type != 10 && a1.type != 18 && a1.type != 11
								&& a1.type != 12 && a1.type != 19 && a1.type != 28 && a1.type != 29
								&& a1.variant != 25 && a1.type != 72 && a1.type != 42 && a1.type != 44) {
							int sxp = screenX(a1.x);
							int syp = screenY(a1.y);
							AnimationEngine.drawAnimation(a1.spriteIndex, a1.frame, (short) sxp, (short) syp,
									a1.facingLeft, -1);
						}
						// Systems draw with their owner and are released once finished.
						if (a1.systemHandle >= 0) {
							AnimationEngine.drawSystemClipped(a1.systemHandle);
							// Finished systems are released here, and systemHandle returns to -1.
							if (AnimationEngine.isSystemDone(a1.systemHandle)) {
								AnimationEngine.resetSystem(a1.systemHandle);
								a1.systemHandle = -1;
							}
						}
					}
				}
				for (int oi = 0; oi < objectActors.length; oi++) {
					Actor a1;
					if (objectActors[oi].type != -1 && objectActors[oi].type != 28
							&& !isOffScreen(a1 = objectActors[oi]) && a1.spriteIndex != -1) {
						int sxp = screenX(a1.x);
						int syp = screenY(a1.y);
						AnimationEngine.drawAnimation(a1.spriteIndex, a1.frame, (short) sxp, (short) syp,
								a1.facingLeft, -1);
					}
				}
				// Leads in effect states draw after all other actors.
				if (mainActor.state != -1 && isEffect(mainActor)) {
					drawMainActor();
				}
				if (partnerActor.state != -1 && isEffect(partnerActor)) {
					drawPartnerActor();
				}
				AnimationEngine.updateSystems();
				if (darkRoom == 1) {
					if (focusActor.scrollOffset == 3) {
						AnimationEngine.drawAnimation(298, 0, clipL, clipT, false, -1);
					} else {
						AnimationEngine.drawAnimation(299, 0, clipL, clipT, false, -1);
					}
				}
				if (gameMode == 5 && showParticles) {
					graphics.setClip(clipL, clipTopInPlay, clipR - clipL, clipB - clipTopInPlay);
					if (showSparks) {
						for (int sp = 0; sp < 2; sp++) {
							int sx2 = unpackX(sparkPos[sp]) * tileSize;
							int sy2 = unpackY(sparkPos[sp]) * tileSize;
							AnimationEngine.drawAnimation(sparkType[sp], 0,
									(short) (AnimationEngine.playLeft + sx2 - AnimationEngine.shakeX),
									(short) (AnimationEngine.playTop + sy2 - AnimationEngine.shakeY), false, -1);
							// Sparks fall one tile per frame, except types 325 and 316. On
							// reaching two rows above the play bottom they switch to 316 or 325.
							int row2 = sy2 / tileSize;
							if (sparkType[sp] != 325 && sparkType[sp] != 316) {
								row2++;
							}
							if (row2 == AnimationEngine.playBottom / tileSize - 2) {
								if (sparkType[sp] != 318 && sparkType[sp] != 316) {
									sparkType[sp] = 325;
								} else {
									sparkType[sp] = 316;
								}
							}
							int ry = row2 * tileSize;
							sparkPos[sp] = packPosition(sx2 / tileSize, ry / tileSize);
						}
					}
					for (int pi2 = 0; pi2 < 4; pi2++) {
						int px2 = unpackX(particleX[pi2]) * tileSize;
						int py2 = unpackY(particleX[pi2]) * tileSize;
						AnimationEngine.drawAnimation(particleType[pi2], Math.abs(py2 / tileSize),
								(short) (AnimationEngine.playLeft + px2), (short) (AnimationEngine.playTop + py2),
								false, -1);
						int ny;
						// Particles fall two tiles per frame and restart at a random column, 0 to
						// 9 tiles above the top, once past the drop line.
						if ((ny = py2 + 2 * tileSize) > AnimationEngine.playTop + AnimationEngine.particleDrop
								+ 8 * tileSize) {
							int ax = Math.abs(AnimationEngine.random.nextInt() % (AnimationEngine.viewWidth / tileSize));
							int ay2 = -Math.abs(AnimationEngine.random.nextInt() % 10);
							px2 = ax * tileSize;
							ny = ay2 * tileSize;
						}
						particleX[pi2] = packPosition(px2 / tileSize, ny / tileSize);
					}
				}
				graphics.setClip(AnimationEngine.boxLeft, AnimationEngine.boxTop, AnimationEngine.viewWidth,
						AnimationEngine.viewHeight);
				drawHud(graphics);
				// A pending restart covers the whole view in black.
				if (restartPending) {
					graphics.setClip(AnimationEngine.boxLeft, AnimationEngine.boxTop, AnimationEngine.viewWidth,
							AnimationEngine.viewHeight);
					graphics.setColor(0);
					graphics.fillRect(AnimationEngine.boxLeft, AnimationEngine.boxTop, AnimationEngine.viewWidth,
							AnimationEngine.viewHeight);
				}
				// Message box in play modes, a fixed box near the top in mode 5, else soft-key
				// labels only when redrawing outside mode 3 or when the HUD is hidden.
				if (showMessage) {
					if (gameMode != 5) {
						int ch0 = AnimationEngine.adjustForCharacter(AnimationEngine.message.charAt(0), 0);
						drawColorBar(graphics, messageX, messageY3, messageY2 - messageY1, 0, 1065306, 4130, ch0 < 0,
								true);
					} else {
						drawColorBar(graphics, messageX, AnimationEngine.playTop + 10, messageY2 - messageY1, 0,
								1065306, 4130, true, true);
					}
					if (gameMode == 5) {
						messageBar(7, 3);
					} else {
						messageBar(-1, 3);
					}
				} else if (redrawNeeded && gameMode != 3) {
					messageBar(108, 111);
				} else if (!hudShown) {
					messageBar(7, -1);
				}
				redrawNeeded = false;
				return;
			}
			// Map screen: each 11-tile zone block becomes cellSize pixels. Example: zoneTop 33 and
			// zoneLeft 22 with cellSize 7 draw at 21 down and 14 across.
			case 1 : {
				AnimationEngine.fillBackground(0);
				AnimationEngine.drawString(new StringBuffer().append(AnimationEngine.getString(112).concat(" "))
						.append(itemCount).toString(), textX, textY, Graphics.TOP | Graphics.LEFT);
				int baseY = cellSize * 7;
				int baseX = AnimationEngine.centerX - 22 * cellSize / 2;
				for (int zi = 0; zi < zoneTop.length; zi++) {
					int pid;
					if ((pid = AnimationEngine.readProperty(8, zi)) != -1
							&& ((flagBits >> pid & 1) == 1 || visited[zi] == 1)) {
						int zy = zoneTop[zi] / 11 * cellSize;
						int zx = zoneLeft[zi] / 11 * cellSize;
						int zw = zoneWidth[zi] * cellSize;
						int zh = zoneHeight[zi] * cellSize;
						graphics.setColor(10393490);
						graphics.drawRect(baseX + zx - 1, baseY + zy - 1, zw, zh);
					}
				}
				for (int zi = 0; zi < zoneTop.length; zi++) {
					int pid;
					if ((pid = AnimationEngine.readProperty(8, zi)) != -1
							&& ((flagBits >> pid & 1) == 1 || visited[zi] == 1)) {
						int waterTile = waterLevel / tileSize;
						int zt = zoneTop[zi];
						int zb = zoneTop[zi] + zoneHeight[zi] * 11;
						int zy = zoneTop[zi] / 11 * cellSize;
						int zx = zoneLeft[zi] / 11 * cellSize;
						int zw = zoneWidth[zi] * cellSize;
						int zh = zoneHeight[zi] * cellSize;
						// Unvisited zones shown through flagBits are filled flat. Visited zones
						// are split at the water line: the part above in one colour and the
						// flooded part in another.
						if (visited[zi] != 1) {
							graphics.setColor(2569544);
							graphics.fillRect(baseX + zx, baseY + zy, zw, zh);
						} else if (waterTile < zb && waterTile > zt) {
							int filled = (waterTile - zt) / 11 * cellSize;
							int rest = zh - filled;
							graphics.setColor(5800622);
							graphics.fillRect(baseX + zx, baseY + zy, zw, filled);
							graphics.setColor(4085114);
							graphics.fillRect(baseX + zx, baseY + zy + filled, zw, rest);
						} else if (waterTile >= zb) {
							graphics.setColor(5800622);
							graphics.fillRect(baseX + zx, baseY + zy, zw, zh);
						} else if (waterTile < zb) {
							graphics.setColor(4085114);
							graphics.fillRect(baseX + zx, baseY + zy, zw, zh);
						}
					}
				}
				// Marks the partner's cell on the map before the leads have met, on level 1.
				if (!inCutscene && AnimationEngine.currentLevel == 1) {
					int ry = partnerActor.worldY / (tileSize * 11);
					int rx = partnerActor.worldX / (tileSize * 11);
					graphics.setColor(65411);
					graphics.fillRect(baseX + rx * cellSize + 3, baseY + ry * cellSize, 2, cellSize);
					graphics.fillRect(baseX + rx * cellSize + 2, baseY + ry * cellSize + 2, 4, 2);
				}
				// The marker toggles every blinkPeriod ms of frameTime.
				if (nextBlink <= AnimationEngine.frameTime) {
					blinkOn = !blinkOn;
					nextBlink = AnimationEngine.frameTime + blinkPeriod;
				}
				if (blinkOn) {
					int ry = focusActor.worldY / (tileSize * 11);
					int rx = focusActor.worldX / (tileSize * 11);
					graphics.setColor(16773632);
					graphics.drawRect(baseX + rx * cellSize, baseY + ry * cellSize, cellSize, cellSize);
				}
				// Tiled actors not in state 1 are marked in visited zones, or everywhere on level
				// 1.
				for (int mi = 0; mi < tiledActors.length; mi++) {
					Actor a1;
					if (tiledActors[mi].type != -1 && (a1 = tiledActors[mi]).state != 1
							&& (visited[findZoneOf(a1)] == 1 || AnimationEngine.currentLevel == 1)) {
						int ry = a1.worldY / (tileSize * 11);
						int rx = a1.worldX / (tileSize * 11);
						graphics.setColor(65411);
						graphics.fillRect(baseX + rx * cellSize + 3, baseY + ry * cellSize, 2, cellSize);
						graphics.fillRect(baseX + rx * cellSize + 2, baseY + ry * cellSize + 2, 4, 2);
					}
				}
				for (int oi = 0; oi < objectActors.length; oi++) {
					Actor a1;
					if (objectActors[oi].type != -1 && (a1 = objectActors[oi]).type == 28 && getTimeLeft() > 0
							&& (visited[findZoneOf(a1)] == 1 || AnimationEngine.currentLevel == 1)) {
						int ry = a1.worldY / (tileSize * 11);
						int rx = a1.worldX / (tileSize * 11);
						graphics.setColor(16777215);
						graphics.fillRect(baseX + rx * cellSize + 1, baseY + ry * cellSize + 1, cellSize - 2,
								cellSize - 2);
						graphics.setColor(16711680);
						graphics.fillRect(baseX + rx * cellSize + 3, baseY + ry * cellSize + 2, 2, 4);
						graphics.fillRect(baseX + rx * cellSize + 2, baseY + ry * cellSize + 3, 4, 2);
					}
				}
				messageBar(108, 5);
				break;
			}
			// End sequence screen: black, the message box at a random offset alternating above and
			// below centre, and soft-key labels.
			case 4 :
				graphics.setClip(AnimationEngine.boxLeft, AnimationEngine.boxTop, AnimationEngine.viewWidth,
						AnimationEngine.viewHeight);
				graphics.setColor(0);
				graphics.fillRect(AnimationEngine.boxLeft, AnimationEngine.boxTop, AnimationEngine.viewWidth,
						AnimationEngine.viewHeight);
				if (showMessage) {
					int yPos = AnimationEngine.centerY + cameraBias * (AnimationEngine.viewHeight / 4);
					drawColorBar(graphics, AnimationEngine.centerX + shakeXVal, yPos + shakeYVal, 20, 2, 0, 0, false,
							false);
				}
				if (hudShown) {
					messageBar(7, 6);
					return;
				}
				messageBar(7, -1);
				return;
			default :
				break;
		}
	}

	/**
	 * First meeting of the leads: swaps focus to the partner and enters mode 7.
	 */
	private static void startCutscene() {
		inCutscene = true;
		swapped = false;
		swapPending = false;
		swapActors();
		gameMode = 7;
	}

	private static void drawPartnerActor() {
		if (!isOffScreen(partnerActor) && partnerActor.spriteIndex != -1) {
			AnimationEngine.drawAnimation(partnerActor.spriteIndex, partnerActor.frame,
					(short) screenX(partnerActor.x), (short) screenY(partnerActor.y), partnerActor.facingLeft, -1);
			if (partnerActor.systemHandle >= 0) {
				AnimationEngine.drawSystemClipped(partnerActor.systemHandle);
			}
		}
	}

	/**
	 * Sprites 61 to 176 are offset by the carried kind.
	 */
	private static void drawMainActor() {
		if (!isOffScreen(mainActor)) {
			int n;
			// these sprites have one variant per held item
			if ((n = mainActor.spriteIndex) >= 61 && n <= 176) {
				n += mainActor.scrollOffset;
			}
			AnimationEngine.drawAnimation(n, mainActor.frame, (short) screenX(mainActor.x),
					(short) screenY(mainActor.y), mainActor.facingLeft, -1);
			if (mainActor.systemHandle >= 0) {
				AnimationEngine.drawSystemClipped(mainActor.systemHandle);
			}
		}
	}

	private static boolean isEffect(Actor a1) {
		if (a1.state != 10 && a1.state != 11 && a1.state != 31 && a1.state != 45 && a1.state != 85
				&& a1.state != 30) {
			return false;
		}
		return true;
	}

	/**
	 * Health bar 49 pixels for 100, energy bar 33 pixels for 240, plus portrait and clock. Modes 6
	 * and 7 draw the bars on even frames only.
	 */
	private static void drawHud(Graphics graphics) {
		if (hudVisible) {
			if (gameMode != 7 && gameMode != 6 || frameTick % 2 == 0) {
				// The gap between shown and target health draws as a second segment. Example:
				// shown 60 and target 40 give 29 and 19 pixels, so the last 10 pixels of the bar
				// change colour.
				int hpW = focusActor.displayHealth * 49 / 100;
				int diff;
				int absDiff = Math.abs(diff = focusActor.targetHealth * 49 / 100 - hpW);
				int barColor = 65280;
				if (diff < 0) {
					barColor = 16776960;
				}
				int diffX = diff < 0 ? hpBarX + hpW - absDiff : hpBarX + hpW;
				// Example: energy 120 is 50 percent, which gives 16 pixels.
				int energyPx = (int) (focusActor.energy * 100L / 240L) * 33 / 100;
				graphics.setColor(70430);
				graphics.fillRect(hpBarX, hpBarY - 3, 52, 8);
				graphics.setColor(70430);
				graphics.fillRect(energyBarX, energyBarY - 3, 36, 8);
				graphics.setColor(1393501);
				graphics.drawRect(hpBarX - 1, hpBarY - 2, 51, 5);
				graphics.setColor(16711680);
				graphics.fillRect(hpBarX, hpBarY, hpW, 2);
				graphics.setColor(barColor);
				graphics.fillRect(diffX, hpBarY, absDiff, 2);
				graphics.setColor(1393501);
				graphics.drawRect(energyBarX - 1, energyBarY - 2, 35, 5);
				graphics.setColor(255);
				graphics.fillRect(energyBarX, energyBarY, energyPx, 2);
				int iconId;
				int iconSide;
				if (focusActor == mainActor) {
					iconId = 297;
					iconSide = 0;
				} else {
					iconId = 295;
					iconSide = 18;
				}
				if (inCutscene) {
					AnimationEngine.drawImageRegion(34, iconSide, 0, 18, 21, 0, 0, iconX, iconY, false, false);
				}
				AnimationEngine.drawAnimation(iconId, 0, (short) hudBarX, (short) hudBarY, false, -1);
			}
			graphics.setColor(1065298);
			graphics.drawRect(AnimationEngine.viewRight - 6 - (AnimationEngine.getMaxGlyphWidth() * 5 + 6), clockY,
					AnimationEngine.getMaxGlyphWidth() * 5 + 7, AnimationEngine.getMaxGlyphHeight() + 4);
			drawTimer(graphics, clockX, clockTextY, 24, redrawNeeded);
		}
	}

	/**
	 * Clears the soft-key bar and draws the string ids at 5 and 95 percent of the width; a
	 * negative id leaves that side empty.
	 */
	public static final void messageBar(int leftText, int rightText) {
		int leftX = AnimationEngine.viewWidth * 5 / 100;
		int rightX = AnimationEngine.viewWidth * 95 / 100;
		AnimationEngine.graphics.setColor(0);
		AnimationEngine.graphics.fillRect(AnimationEngine.boxLeft, AnimationEngine.playBottom,
				AnimationEngine.viewWidth, AnimationEngine.softKeyBarHeight);
		if (leftText >= 0) {
			AnimationEngine.drawString(AnimationEngine.getString(leftText), leftX, AnimationEngine.viewHeight - 2,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightText >= 0) {
			AnimationEngine.drawString(AnimationEngine.getString(rightText), rightX, AnimationEngine.viewHeight - 2,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Routes a key press by mode: play keeps direction keys and handles the two soft keys, the map
	 * screen closes or pauses, and cutscene modes advance messages.
	 */
	public static final void onInput(int input) {
		switch (gameMode) {
			case 0 :
				if (!cameraScripted) {
					lastInput = input;
				}
				switch (input) {
					case AnimationEngine.KEY_LEFT_SOFT :
						AnimationEngine.repaintNow = true;
						suspendTimer();
						redrawNeeded = true;
						AnimationEngine.setPendingMode(33);
						break;
					// The right soft key closes a dialog open over a second, opens the map when no
					// dialog is open, and otherwise opens the dialog.
					case AnimationEngine.KEY_RIGHT_SOFT :
						if (gameMode == 0 && AnimationEngine.isDialogOpen() && AnimationEngine.getDialogTime() > 1000L) {
							AnimationEngine.closeDialog();
							break;
						}
						if (!AnimationEngine.isDialogOpen()) {
							AnimationEngine.repaintNow = true;
							suspendTimer();
							gameMode = 1;
							redrawNeeded = true;
							AnimationEngine.closeDialog();
							break;
						}
						AnimationEngine.openDialog();
						break;
					default :
						break;
				}
				return;
			// Map screen: the right soft key resumes play and the timer.
			case 1 :
				AnimationEngine.repaintNow = true;
				switch (input) {
					case AnimationEngine.KEY_LEFT_SOFT :
						AnimationEngine.repaintNow = true;
						AnimationEngine.setPendingMode(33);
						return;
					case AnimationEngine.KEY_RIGHT_SOFT :
						resumeTimer();
						gameMode = 0;
						redrawNeeded = true;
						return;
					default :
						return;
				}
			case 2 :
				return;
			// In modes 4 and 5 the left soft key skips to end screen 9, then runs on into the mode
			// 3 handling.
			case 4 :
			case 5 :
				if (input == AnimationEngine.KEY_LEFT_SOFT) {
					transitioning = false;
					hudVisible = true;
					redrawNeeded = true;
					showParticles = false;
					showMessage = false;
					AnimationEngine.showEndScreen(9);
				}
			case 3 :
				if (!showMessage && !cameraScripted && !holdInput) {
					lastInput = input;
				}
				switch (input) {
					case AnimationEngine.KEY_LEFT_SOFT :
						if (!hudShown && roomId == 25) {
							endScript = true;
						}
						break;
					case AnimationEngine.KEY_RIGHT_SOFT :
					case Canvas.FIRE :
						// Advancing a message scrolls it, picks a new box offset, flips the side
						// and restarts the mode 4 auto-advance count.
						if (showMessage) {
							AnimationEngine.repaintNow = true;
							AnimationEngine.messageLine += messageShift;
							shakeXVal = AnimationEngine.random.nextInt() % (AnimationEngine.viewWidth / 2 - 50);
							shakeYVal = AnimationEngine.random.nextInt() % (AnimationEngine.viewHeight / 2 - 100);
							cameraBias = -cameraBias;
							delayCounter = 0;
							delayDone = false;
						}
						break;
					default :
						break;
				}
				return;
			default :
				break;
		}
	}

	/**
	 * Focus follows swapped, so two calls return it to mainActor.
	 */
	private static void swapActors() {
		AnimationEngine.repaintNow = true;
		redrawNeeded = true;
		swapped = !swapped;
		focusActor = swapped ? partnerActor : mainActor;
	}

	public static final void showMessageLine(int msgId, int x) {
		showMessage = true;
		AnimationEngine.showStringById(msgId, AnimationEngine.screenWidth - 10, 4, true, x, (byte) 0);
	}

	public static final void clearFlags() {
		for (int ci = 0; ci < keysHeld.length; ci++) {
			keysHeld[ci] = false;
		}
	}

	/**
	 * Loads the zone under the actor from level file 0, swaps in its tile images if the sheet
	 * changed, and scrolls the view to the actor.
	 */
	private static void focusCamera(Actor a1) {
		loadRoom(0, findZone(a1.worldX, a1.worldY));
		if (AnimationEngine.switchTileSheet(getTile(a1.y / tileSize, a1.x / tileSize))) {
			if (AnimationEngine.previousSheet > 0) {
				AnimationEngine.releaseImage(AnimationEngine.previousSheet, false);
				AnimationEngine.releaseImage(AnimationEngine.previousSheet + 3 + 1, false);
			}
			AnimationEngine.loadImage(roomId);
			AnimationEngine.loadImage(roomId + 3 + 1);
		}
		AnimationEngine.scrollTo(a1.x, a1.y);
	}

	/**
	 * Handles cutscene events by number: HUD and message flags, zone and mode switches, shakes,
	 * particle effects and camera paths.
	 */
	public static final void triggerScriptEvent(int event, int arg) {
		switch (event) {
			case 1 :
				AnimationEngine.cutsceneId = -1;
				redrawNeeded = true;
				return;
			case 2 :
				skipInput = true;
				return;
			case 4 :
				hudVisible = false;
				redrawNeeded = true;
				return;
			// Event 5 clears both leads and the pools, loads level file 1 with the water at 4096
			// and shows its first zone.
			case 5 :
				gameMode = 3;
				resetActors();
				mainActor.type = -1;
				partnerActor.type = -1;
				waterTargetY = 4096;
				waterLevel = 4096;
				loadMetadata(1);
				loadRoom(1, findZone(0, 0));
				roomId = 25;
				AnimationEngine.releaseImage(AnimationEngine.previousSheet, false);
				AnimationEngine.releaseImage(AnimationEngine.previousSheet + 3 + 1, false);
				AnimationEngine.loadImage(roomId);
				AnimationEngine.drawTileMap(roomId, tileData, false);
				AnimationEngine.moveCamera(focusActor.x, focusActor.y, 1);
				return;
			case 6 :
				endScript = true;
				break;
			case 7 :
				focusActor.actionId = 109;
				return;
			case 8 :
				delayFrames = 50;
				return;
			case 9 :
				hudShown = false;
				messageBar(7, -1);
				return;
			case 10 :
				focusActor.actionId = 110;
				return;
			case 12 :
				clearSensorFlag(triggerRow, triggerCol);
				return;
			case 13 :
				gameMode = 6;
				return;
			case 14 :
				swapPending = true;
				return;
			// Short shake with input held until the shake ends.
			case 15 :
				shakeTicks = 7;
				holdInput = true;
				shakeInputPending = true;
				return;
			case 16 :
				shakeTicks = 14;
				for (int si = 0; si < spriteActors.length; si++) {
					Actor a1;
					if ((a1 = spriteActors[si]).type != -1 && a1.variant == 31) {
						a1.actionId = 113;
						a1.state = 0;
						if (spriteActors[si].type == 71) {
							focusActor = a1;
						}
					}
				}
				holdInput = true;
				return;
			case 17 :
				hudVisible = true;
				redrawNeeded = true;
				return;
			case 18 :
				releaseHold = true;
				return;
			case 19 :
				gameMode = 4;
				return;
			// Events 20 to 24 focus the camera on the first tiled actor of the type property 13
			// gives for the event.
			case 20 :
			case 21 :
			case 22 :
			case 23 :
			case 24 : {
				gameMode = 5;
				int kind = AnimationEngine.readProperty(13, event);
				for (int mi = 0; mi < tiledActors.length; mi++) {
					if (tiledActors[mi].type != -1 && tiledActors[mi].type == kind) {
						focusActor = tiledActors[mi];
						break;
					}
				}
				focusCamera(focusActor);
				return;
			}
			case 25 :
				releaseHold = false;
				return;
			case 26 :
				return;
			case 27 :
				gameMode = 5;
				focusActor = mainActor;
				focusCamera(focusActor);
				return;
			case 28 :
				hudShown = false;
				return;
			case 29 :
				// Seeds four particles at random columns above the top, alternating between two
				// sprites.
				for (int pi = 0; pi < 4; pi++) {
					int absX = Math.abs(AnimationEngine.random.nextInt() % (AnimationEngine.viewWidth / tileSize));
					int negY = -Math.abs(AnimationEngine.random.nextInt() % 10);
					particleX[pi] = packPosition(absX, negY);
					switch (effectToggle++ % 2) {
						case 0 :
							particleType[pi] = 258;
							break;
						case 1 :
							particleType[pi] = 290;
							break;
						default :
							break;
					}
				}
				return;
			case 30 :
				shakeTicks = 20;
				holdInput = true;
				shakeInputPending = true;
				showParticles = true;
				return;
			// Seeds two sparks, pushing the second two columns over when it would land within two
			// columns of the first.
			case 31 : {
				showSparks = true;
				int prevX = 0;
				for (int sp = 0; sp < 2; sp++) {
					int absV;
					if (Math.abs((absV = Math.abs(AnimationEngine.random.nextInt()
							% (AnimationEngine.viewWidth / tileSize))) - prevX) < 2) {
						absV += 2;
					}
					prevX = absV;
					int negV = -Math.abs(AnimationEngine.random.nextInt() % 10);
					sparkPos[sp] = packPosition(absV, negV);
					switch (effectToggle++ % 4) {
						case 0 :
							sparkType[sp] = 326;
							break;
						case 1 :
							sparkType[sp] = 327;
							break;
						case 2 :
							sparkType[sp] = 318;
							break;
						case 3 :
							sparkType[sp] = 319;
							break;
						default :
							break;
					}
				}
				return;
			}
			// Runs camera path 3 and focuses the type 70 sprite, the last one in pool order.
			case 32 :
				scriptIndex = 3;
				cameraScripted = true;
				scriptStep = 0;
				for (int si = 0; si < spriteActors.length; si++) {
					if (spriteActors[si].type == 70) {
						focusActor = spriteActors[si];
						focusActor.frame = 0;
					}
				}
				return;
			case 33 :
				delayFrames = 25;
				focusActor.actionId = 112;
				return;
			case 34 :
				return;
			case 35 :
				scriptIndex = 4;
				cameraScripted = true;
				scriptStep = 0;
				focusActor = mainActor;
				return;
			case 36 :
				startCutscene();
				return;
			default :
				break;
		}
	}

	/**
	 * image 7 and 10 both give 7 + subtype (subtype 2 gives 9); any other image is returned
	 * unchanged.
	 */
	public static final int mapFrame(int subtype, int image) {
		switch (image) {
			case 7 :
				return image + subtype;
			case 10 :
				return image + subtype - 3;
			default :
				return image;
		}
	}

	/**
	 * Sets up a new game: screen layout, window geometry, both leads at full health and energy,
	 * empty pools and no zones visited. tileSize must be passed before anything that divides by
	 * it.
	 */
	public static final void initGame(int ts) {
		tileSize = ts;
		shakeXVal = AnimationEngine.random.nextInt() % (AnimationEngine.viewWidth / 2 - 50);
		shakeYVal = AnimationEngine.random.nextInt() % (AnimationEngine.viewHeight / 2 - 100);
		// This evaluates to 50.
		leadSlot = Math.max(Math.max(29, 8), 49) + 1;
		leftEdge = tileSize / 4;
		rightEdge = tileSize - leftEdge;
		waitTicks = -1;
		scriptStep = 0;
		holdInput = false;
		delayFrames = 0;
		messageShift = 3;
		cameraScripted = false;
		transitioning = false;
		shakeTicks = 0;
		hudVisible = true;
		redrawNeeded = true;
		unlocked = new boolean[6];
		endScript = false;
		// a new game starts with the partner not met and no ending chosen
		goodEnding = false;
		inCutscene = false;
		swapped = false;
		swapPending = false;
		fastMode = false;
		paused = false;
		// The cellFlags window is 5 columns by 11 rows, allocated once.
		tilesPerRow = 5;
		tileRows = 11;
		originCol = 2;
		originRow = 6;
		centerIndex = originRow * tilesPerRow + originCol;
		if (cellFlags == null) {
			cellFlags = new int[tileRows * tilesPerRow];
		}
		halfTile = tileSize / 2;
		showMessage = false;
		itemCount = 0;
		pendingSpawns = 0;
		spawnIndex = 0;
		visibleCount = 0;
		waterTargetY = 4160;
		waterLevel = 4160;
		waterStep = 0;
		floodTimer = 0;
		waterFlag = false;
		hudLimit = 21;
		hudBarX = AnimationEngine.boxLeft + 8;
		hudBarY = AnimationEngine.boxTop + 7;
		hpBarX = AnimationEngine.boxLeft + 37;
		energyBarX = AnimationEngine.boxLeft + 37;
		hpBarY = hudBarY + 3;
		energyBarY = hpBarY + 7;
		iconY = energyBarY + 5;
		iconX = hpBarX;
		clockY = AnimationEngine.boxTop + 5;
		clockX = AnimationEngine.viewRight - 60;
		clockTextY = AnimationEngine.boxTop + 16;
		messageX = AnimationEngine.viewWidth * 2 / 100;
		messageY1 = AnimationEngine.viewHeight * 70 / 100;
		messageY2 = AnimationEngine.viewHeight * 90 / 100;
		messageY3 = AnimationEngine.viewHeight * 71 / 100;
		delayTarget = 10;
		delayCounter = 0;
		delayDone = false;
		releaseHold = false;
		blinkPeriod = 500;
		textX = AnimationEngine.boxLeft + 8;
		textY = AnimationEngine.boxTop + 8;
		cellSize = 7;
		targetKinds = new int[3];
		targetKinds[0] = 10;
		targetKinds[1] = 11;
		targetKinds[2] = 12;
		// The leads and pools are created on the first call and reused after.
		if (mainActor == null) {
			mainActor = new Actor();
		}
		mainActor.reset();
		mainActor.frame = 0;
		mainActor.x = -1;
		mainActor.y = -1;
		mainActor.velX = 0;
		mainActor.velY = 0;
		mainActor.displayHealth = 100;
		mainActor.targetHealth = 100;
		mainActor.energy = 240L;
		mainActor.type = 0;
		mainActor.spriteIndex = -1;
		mainActor.state = -1;
		mainActor.variant = 0;
		mainActor.actionId = -2;
		mainActor.counter = 0;
		mainActor.isJumping = false;
		if (partnerActor == null) {
			partnerActor = new Actor();
		}
		partnerActor.reset();
		partnerActor.frame = 0;
		partnerActor.x = -1;
		partnerActor.y = -1;
		partnerActor.velX = 0;
		partnerActor.velY = 0;
		partnerActor.displayHealth = 100;
		partnerActor.targetHealth = 100;
		partnerActor.energy = 240L;
		partnerActor.type = 1;
		partnerActor.spriteIndex = -1;
		partnerActor.state = -1;
		partnerActor.variant = 0;
		partnerActor.actionId = -2;
		partnerActor.counter = 0;
		partnerActor.isJumping = false;
		if (tiledActors == null) {
			tiledActors = new Actor[8];
		}
		if (objectActors == null) {
			objectActors = new Actor[49];
		}
		if (spriteActors == null) {
			spriteActors = new Actor[29];
		}
		if (attackers == null) {
			attackers = new Actor[10];
		}
		resetActors();
		gameMode = 0;
		visited = new byte[72];
		flagBits = 1;
	}

	public static final void resetActors() {
		clearActorArray(tiledActors);
		clearActorArray(objectActors);
		clearActorArray(spriteActors);
	}

	public static final void resetActorArray(Actor[] actors) {
		clearActorArray(actors);
	}

	/**
	 * Fills empty slots with new actors, releases attached systems and marks every slot free.
	 */
	public static final void clearActorArray(Actor[] actors) {
		for (int ai = 0; ai < actors.length; ai++) {
			if (actors[ai] == null) {
				actors[ai] = new Actor();
			}
			if (actors[ai].systemHandle >= 0) {
				AnimationEngine.resetSystem(actors[ai].systemHandle);
				actors[ai].systemHandle = -1;
			}
			actors[ai].type = -1;
		}
	}

	// packed: type in bits 0-6, variant 7-12, column 13-20, row 21-28, facing in bit 29
	public static final void spawnActor(int packed, int scroll, int link) {
		switch (packed & 0x7f) {
			// Type 0 places mainActor, moved to continueTile when set, restores it to full health
			// and energy, and makes it the focus; its zone is marked visited.
			case 0 : {
				mainActor.type = (byte) (packed & 0x7f);
				mainActor.x = packed >> 13 & 0xff;
				mainActor.y = packed >> 21 & 0xff;
				mainActor.variant = (byte) (packed >> 7 & 0x3f);
				mainActor.facingLeft = (packed >> 29 & 1) == 1;
				if (AnimationEngine.continueTile != 0) {
					mainActor.x = unpackX(AnimationEngine.continueTile);
					mainActor.y = unpackY(AnimationEngine.continueTile);
				}
				mainActor.state = -1;
				mainActor.noClip = false;
				mainActor.displayHealth = 100;
				mainActor.targetHealth = 100;
				mainActor.scrollOffset = 0;
				mainActor.linkedActor = null;
				mainActor.energy = 240L;
				mainActor.cooldownUntil = 0L;
				mainActor.isFalling = false;
				mainActor.slopeDir = 0;
				focusActor = mainActor;
				placeActor(mainActor);
				findZone(mainActor.worldX, mainActor.worldY);
				visited[findZoneOf(mainActor)] = 1;
				return;
			}
			case 1 : {
				partnerActor.type = (byte) (packed & 0x7f);
				partnerActor.x = packed >> 13 & 0xff;
				partnerActor.y = packed >> 21 & 0xff;
				partnerActor.variant = (byte) (packed >> 7 & 0x3f);
				partnerActor.facingLeft = (packed >> 29 & 1) == 1;
				placeActor(partnerActor);
				partnerActor.state = -1;
				partnerActor.noClip = false;
				partnerActor.displayHealth = 100;
				partnerActor.targetHealth = 100;
				partnerActor.scrollOffset = 0;
				partnerActor.linkedActor = null;
				partnerActor.energy = 240L;
				partnerActor.cooldownUntil = 0L;
				partnerActor.isFalling = false;
				partnerActor.slopeDir = 0;
				findZoneOf(partnerActor);
				return;
			}
			// Type 28 spawns only while time remains, then joins the object types in the first
			// free object slot; with no free slot nothing spawns.
			case 28 :
				if (getTimeLeft() <= 0) {
					return;
				}
			case 14 :
			case 15 :
			case 16 :
			case 17 : {
				int si = 0;
				while (si < objectActors.length) {
					if (objectActors[si].type != -1) {
						si++;
						continue;
					}
					objectActors[si].type = (byte) (packed & 0x7f);
					objectActors[si].x = packed >> 13 & 0xff;
					objectActors[si].y = packed >> 21 & 0xff;
					objectActors[si].variant = (byte) (packed >> 7 & 0x3f);
					objectActors[si].facingLeft = (packed >> 29 & 1) == 1;
					objectActors[si].serial = packPosition(objectActors[si].x, objectActors[si].y);
					objectActors[si].reset();
					placeActor(objectActors[si]);
					objectActors[si].spriteIndex = -1;
					objectActors[si].state = -1;
					break;
				}
				return;
			}
			// Types 31 and 34 to 38 spawn only when the unlock flag each one checks is set.
			case 31 :
				if (unlocked[4]) {
					spawnNext(packed, scroll, link);
					return;
				}
				break;
			case 34 :
				if (unlocked[1]) {
					spawnNext(packed, scroll, link);
					return;
				}
				break;
			case 35 :
				if (unlocked[0]) {
					spawnNext(packed, scroll, link);
					return;
				}
				break;
			case 36 :
				if (unlocked[3]) {
					spawnNext(packed, scroll, link);
					return;
				}
				break;
			case 37 :
				if (unlocked[5]) {
					spawnNext(packed, scroll, link);
					return;
				}
				break;
			case 38 :
				if (unlocked[2]) {
					spawnNext(packed, scroll, link);
					return;
				}
				break;
			// Type 41 spawns as a sprite and becomes the focus actor.
			case 41 :
				focusActor = spawnNext(packed, scroll, link);
				return;
			case 73 :
				// Type 73 places a tiled actor with chance currentLevel * 100 / 29 out of 50 per
				// definition, so about 3 in 50 on level 1. It is forced when the spawns still
				// pending, those placed and those seen would overrun 29.
				if (pendingSpawns > 0 && (Math.abs(AnimationEngine.random.nextInt() % 50) < AnimationEngine.currentLevel
						* 100 / 29 || spawnIndex + pendingSpawns + visibleCount + 1 > 29)) {
					tiledActors[spawnIndex].type = (byte) (packed & 0x7f);
					tiledActors[spawnIndex].x = packed >> 13 & 0xff;
					tiledActors[spawnIndex].y = packed >> 21 & 0xff;
					tiledActors[spawnIndex].variant = (byte) (packed >> 7 & 0x3f);
					tiledActors[spawnIndex].facingLeft = (packed >> 29 & 1) == 1;
					tiledActors[spawnIndex].reset();
					placeActor(tiledActors[spawnIndex]);
					tiledActors[spawnIndex].subtype = 0;
					pendingSpawns--;
					spawnIndex++;
				}
				visibleCount++;
				return;
			// Types 74 to 78 always take the next tiled slot, each with a fixed subtype.
			case 74 :
			case 75 :
			case 76 :
			case 77 :
			case 78 :
				tiledActors[spawnIndex].type = (byte) (packed & 0x7f);
				tiledActors[spawnIndex].x = packed >> 13 & 0xff;
				tiledActors[spawnIndex].y = packed >> 21 & 0xff;
				tiledActors[spawnIndex].variant = (byte) (packed >> 7 & 0x3f);
				tiledActors[spawnIndex].facingLeft = (packed >> 29 & 1) == 1;
				tiledActors[spawnIndex].reset();
				placeActor(tiledActors[spawnIndex]);
				switch (tiledActors[spawnIndex].type) {
					case 74 :
						tiledActors[spawnIndex].subtype = 4;
						break;
					case 75 :
						tiledActors[spawnIndex].subtype = 3;
						break;
					case 76 :
						tiledActors[spawnIndex].subtype = 5;
						break;
					case 77 :
						tiledActors[spawnIndex].subtype = 2;
						break;
					case 78 :
						tiledActors[spawnIndex].subtype = 1;
						break;
					default :
						break;
				}
				spawnIndex++;
				return;
			// Everything else goes to the sprite pool, except type 24 on level 3.
			default : {
				if (AnimationEngine.currentLevel == 3 && (packed & 0x7f) == 24) {
					break;
				}
				spawnNext(packed, scroll, link);
				break;
			}
		}
	}

	/**
	 * Returns the filled slot, or null when all 29 are used.
	 */
	private static Actor spawnNext(int packed, int scroll, int link) {
		for (int si = 0; si < spriteActors.length; si++) {
			Actor a1;
			if ((a1 = spriteActors[si]).type == -1) {
				a1.type = (byte) (packed & 0x7f);
				a1.x = packed >> 13 & 0xff;
				a1.y = packed >> 21 & 0xff;
				a1.variant = (byte) (packed >> 7 & 0x3f);
				a1.facingLeft = (packed >> 29 & 1) == 1;
				a1.serial = packPosition(a1.x, a1.y);
				a1.reset();
				placeActor(a1);
				a1.spriteIndex = -1;
				a1.state = -1;
				a1.scrollOffset = scroll;
				a1.linkSerial = link;
				return a1;
			}
		}
		return null;
	}

	/**
	 * Turns tile x, y into the world pixel at the tile's bottom-centre, then into zone pixels.
	 * Example: tileSize 16 and tile (5, 3) give world (88, 63).
	 */
	public static final void placeActor(Actor actor) {
		actor.worldX = actor.x * tileSize + tileSize / 2;
		actor.worldY = actor.y * tileSize + (tileSize - 1);
		// Variant 2 sits on the tile's left edge instead.
		if (actor.variant == 2) {
			actor.worldX = actor.x * tileSize;
		}
		actor.velX = 0;
		actor.velY = 0;
		int zi = findZoneOf(actor);
		int zy = zoneTop[zi] * tileSize;
		int zx = zoneLeft[zi] * tileSize;
		actor.x = actor.worldX - zx;
		actor.y = actor.worldY - zy;
	}

	/**
	 * A zone covers zoneWidth * 11 columns and zoneHeight * 11 rows, starting at tile (zoneLeft,
	 * zoneTop). Example: tileSize 16, zoneLeft 22, width 2 spans pixels 352 to 703. On a hit it
	 * also sets zoneIndex and the camera bounds in pixels: zoneLeftX left, zoneRightX right,
	 * zoneTopY top, zoneBottomY bottom. It sets mapRows and mapColumns, the
	 * zone's size in tiles, which getTile relies on. It returns -1 when no zone holds the point,
	 * leaving all of these unchanged.
	 */
	public static final int findZone(int wx, int wy) {
		for (int zi = 0; zi < zoneTop.length; zi++) {
			short rows = (short) (zoneHeight[zi] * 11);
			short cols = (short) (zoneWidth[zi] * 11);
			int zr;
			int zbot = (zr = zoneTop[zi] * tileSize) + rows * tileSize;
			int zc;
			int zright = (zc = zoneLeft[zi] * tileSize) + cols * tileSize;
			if (wx >= zc && wx < zright && wy >= zr && wy < zbot) {
				AnimationEngine.zoneTopY = zr;
				AnimationEngine.zoneBottomY = zbot;
				AnimationEngine.zoneRightX = zright;
				AnimationEngine.zoneLeftX = zc;
				mapRows = rows;
				mapColumns = cols;
				zoneIndex = zi;
				return zi;
			}
		}
		return -1;
	}

	/**
	 * Same test as findZone without changing any state; -1 when outside every zone.
	 */
	public static final int findZoneOf(Actor actor) {
		for (int zi = 0; zi < zoneTop.length; zi++) {
			short rows = (short) (zoneHeight[zi] * 11);
			short cols = (short) (zoneWidth[zi] * 11);
			int zr;
			int zbot = (zr = zoneTop[zi] * tileSize) + rows * tileSize;
			int zc;
			int zright = (zc = zoneLeft[zi] * tileSize) + cols * tileSize;
			if (actor.worldX >= zc && actor.worldX < zright && actor.worldY >= zr && actor.worldY < zbot) {
				return zi;
			}
		}
		return -1;
	}

	/**
	 * Prepares a level: count tiled spawns, or 34 in fast mode. The water starts at row 177, below
	 * the 176 rows the timed flood covers, unless the level gives a height; visited marks and
	 * sprites are cleared.
	 */
	public static final void resetLevelState(int count) {
		if (fastMode) {
			count = 34;
		}
		spawnIndex = 0;
		pendingSpawns = count;
		visibleCount = 0;
		itemCount = 0;
		waterLevel = waterTargetY = 177 * tileSize;
		if (AnimationEngine.waterHeight > 0) {
			waterTargetY = AnimationEngine.waterHeight * tileSize;
			waterLevel = AnimationEngine.waterHeight * tileSize;
		}
		for (int vi = 0; vi < visited.length; vi++) {
			visited[vi] = 0;
		}
		resetActorArray(spriteActors);
		gameMode = 0;
	}

	/**
	 * The field order must match deserializeActor exactly. The image id from systemImages is stored
	 * alongside the handle, and the linked actor as its serial, or -2 for none. Exceptions are
	 * swallowed, which leaves a shorter record.
	 */
	public static final byte[] serializeActor(Actor actor) {
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		DataOutputStream stream1 = new DataOutputStream(stream);
		byte systemImage = -1;
		if (actor.systemHandle >= 0) {
			systemImage = systemImages[actor.systemHandle];
		}
		try {
			stream1.writeInt(actor.serial);
			stream1.writeByte(actor.variant);
			stream1.writeInt(actor.worldX);
			stream1.writeInt(actor.worldY);
			stream1.writeByte(actor.state);
			stream1.writeInt(actor.linkSerial);
			stream1.writeInt(actor.systemHandle);
			stream1.writeBoolean(actor.ghost);
			stream1.writeBoolean(actor.noClip);
			stream1.writeBoolean(actor.facingLeft);
			stream1.writeByte(actor.type);
			stream1.writeShort(actor.spriteIndex);
			stream1.writeInt(actor.boxLeft);
			stream1.writeInt(actor.boxRight);
			stream1.writeInt(actor.boxTop);
			stream1.writeInt(actor.boxBottom);
			stream1.writeBoolean(actor.enabled);
			stream1.writeBoolean(actor.isStunned);
			stream1.writeBoolean(actor.climbable);
			stream1.writeByte(systemImage);
			stream1.writeInt(actor.linkedActor != null ? actor.linkedActor.serial : -2);
		} catch (Exception e) {
		}
		byte[] data = stream.toByteArray();
		try {
			stream.close();
			stream1.close();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Reads the fields in serializeActor's order and recomputes the zone position and edges. The
	 * linked serial is read and not used; a stored image rebuilds a fresh system.
	 */
	public static final void deserializeActor(Actor actor, byte[] data) {
		ByteArrayInputStream stream = new ByteArrayInputStream(data);
		DataInputStream stream1 = new DataInputStream(stream);
		try {
			actor.serial = stream1.readInt();
			actor.variant = stream1.readByte();
			actor.worldX = stream1.readInt();
			actor.worldY = stream1.readInt();
			actor.state = stream1.readByte();
			actor.linkSerial = stream1.readInt();
			actor.systemHandle = stream1.readInt();
			actor.ghost = stream1.readBoolean();
			actor.noClip = stream1.readBoolean();
			actor.facingLeft = stream1.readBoolean();
			actor.type = stream1.readByte();
			actor.spriteIndex = stream1.readShort();
			actor.boxLeft = stream1.readInt();
			actor.boxRight = stream1.readInt();
			actor.boxTop = stream1.readInt();
			actor.boxBottom = stream1.readInt();
			actor.enabled = stream1.readBoolean();
			actor.isStunned = stream1.readBoolean();
			actor.climbable = stream1.readBoolean();
			byte systemImage = stream1.readByte();
			stream1.readInt();
			int idx = findZoneOf(actor);
			int zr = zoneTop[idx] * tileSize;
			int zc = zoneLeft[idx] * tileSize;
			actor.x = actor.worldX - zc;
			actor.y = actor.worldY - zr;
			actor.velX = 0;
			actor.velY = 0;
			actor.left = actor.x + actor.boxLeft;
			actor.right = actor.x + actor.boxRight;
			actor.top = actor.y + actor.boxTop;
			actor.bottom = actor.y + actor.boxBottom;
			if (systemImage >= 0) {
				actor.systemHandle = -1;
				attachImage(actor, systemImage, actor.facingLeft);
			}
			stream1.close();
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Rebuilds into the first free sprite slot; with no free slot the record is dropped.
	 */
	public static final void spawnFromBytes(byte[] data) {
		for (int ai = 0; ai < spriteActors.length; ai++) {
			if (spriteActors[ai].type == -1) {
				deserializeActor(spriteActors[ai], data);
				spriteActors[ai].actionId = -2;
				return;
			}
		}
	}

	/**
	 * Zones whose top edge lies below the water surface lose their saved actors, and tiled actors
	 * in them are freed.
	 */
	public static final void trimRooms(byte[][][] rooms) {
		for (int ri = 0; ri < rooms.length; ri++) {
			if (zoneTop[ri] * tileSize > waterLevel) {
				rooms[ri] = new byte[0][];
			}
		}
		for (int mi = 0; mi < tiledActors.length; mi++) {
			if (tiledActors[mi].type != -1 && zoneTop[findZoneOf(tiledActors[mi])] * tileSize > waterLevel) {
				tiledActors[mi].type = -1;
			}
		}
	}

	/**
	 * Sensor values 1 to 5 map to shadowKey LEFT, UP, RIGHT, DOWN and DOWN, with shadowFlag set
	 * only for value 1. The focus actor is stopped only when both the key and the flag change. Type
	 * 10 ends skipInput.
	 */
	public static final void handleSensorType(int idx) {
		switch (sensorFlags[idx] & 0x3f) {
			case 3 :
			case 4 :
			case 5 :
			case 8 :
			case 9 : {
				shadowFlag = false;
				if (getSensorValue(idx) == 1) {
					shadowFlag = true;
				}
				switch (getSensorValue(idx)) {
					case 1 :
						shadowKey = Canvas.LEFT;
						break;
					case 2 :
						shadowKey = Canvas.UP;
						break;
					case 3 :
						shadowKey = Canvas.RIGHT;
						break;
					case 4 :
						shadowKey = Canvas.DOWN;
						break;
					case 5 :
						shadowKey = Canvas.DOWN;
						break;
					default :
						break;
				}
				// Both the key and the flag must change from the last sensor before the actor
				// stops.
				if (lastShadowKey != shadowKey && lastShadowFlag != shadowFlag) {
					focusActor.velX = 0;
					focusActor.velY = 0;
				}
				lastShadowKey = shadowKey;
				lastShadowFlag = shadowFlag;
				return;
			}
			case 10 :
				skipInput = false;
				focusActor.velX = 0;
				focusActor.velY = 0;
				focusActor.variant = 0;
				break;
			default :
				break;
		}
	}

	/**
	 * 0 selects file 2.
	 */
	public static final int getLevelFile() {
		if (levelFileId != 0) {
			return levelFileId;
		}
		return 2;
	}

	/**
	 * Moves the shown health 5 per frame toward the target without passing it.
	 */
	private static void updateHealth(Actor actor) {
		if (actor == null) {
			return;
		}
		if (actor.displayHealth != actor.targetHealth) {
			if (actor.targetHealth - actor.displayHealth > 0) {
				actor.displayHealth = Math.min(actor.displayHealth + 5, actor.targetHealth);
				return;
			}
			actor.displayHealth = Math.max(actor.displayHealth - 5, actor.targetHealth);
		}
	}

	/**
	 * x goes in the high 16 bits and y in the low 16. unpackX and unpackY return shorts, so
	 * negative values survive: packPosition(3, -2) unpacks to 3 and -2.
	 */
	public static final int packPosition(int x, int y) {
		return (x & 0xffff) << 16 | y & 0xffff;
	}

	public static final short unpackX(int packed) {
		return (short) (packed >>> 16 & 0xffff);
	}

	public static final short unpackY(int packed) {
		return (short) (packed & 0xffff);
	}
}
