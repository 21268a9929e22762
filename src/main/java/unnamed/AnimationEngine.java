package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import wb.poseidon.game.EngineMIDlet;

/**
 * The loop, input, drawing, the resource file, animations, behaviours, effects, cutscenes, dialogs
 * and the menu. Everything is static: there is one game on one canvas.
 */
public final class AnimationEngine {
	public static int viewWidth;
	public static int viewHeight;
	public static int softKeyBarHeight;
	public static int viewRight;
	public static int boxLeft;
	public static int boxTop;
	public static int centerX;
	public static int centerY;
	public static int screenWidth;
	public static int frameMillis;
	public static int shakeX;
	public static int shakeY;
	public static int particleDrop;
	public static int previousSheet;
	public static int continueTile;
	public static int zoneBottomY;
	public static int zoneRightX;
	public static int zoneLeftX;
	public static int zoneTopY;
	public static int currentLevel;
	public static int waterHeight;
	public static int animSpeedX;
	public static int animSpeedY;
	public static int messageLine;
	public static int cutsceneId = -1;
	public static int inputState;
	public static short playLeft;
	public static short playRight;
	public static short playTop;
	public static short playBottom;
	public static short animBoxLeft;
	public static short animBoxTop;
	public static short animBoxWidth;
	public static short animBoxHeight;
	public static short clipX;
	public static short clipY;
	public static short clipWidth;
	public static short clipHeight;
	public static boolean repaintNow;
	public static boolean inputHeld;
	public static boolean flooding;
	public static boolean hasAnimBox;
	public static boolean hasAnimSpeed;
	public static boolean keepRooms;
	public static long frameTime;
	public static String message = "";
	public static Graphics graphics;
	public static Random random;

	// soft key codes as SplashCanvas.mapKey hands them on
	static final int KEY_LEFT_SOFT = -897646383;
	static final int KEY_RIGHT_SOFT = -897646382;
	// section ids of the engine's own data in the resource file
	private static final int SECTION_STRINGS = 1;
	private static final int SECTION_PROPERTIES = 2;
	private static final int SECTION_ANIMATIONS = 3;
	private static final int SECTION_BEHAVIOURS = 4;
	private static final int SECTION_CUTSCENES = 5;
	private static final int SECTION_LEVELS = 6;
	private static final int SCREEN_MENU = 0;
	private static final int SCREEN_GAME = 1;
	private static final int SCREEN_END = 2;
	// menu entries are string ids: Continue, New game at three difficulties, Exit
	private static final int[] MENU_ITEMS = {101, 102, 103, 104, 105};
	private static final int WATER_COLOUR = 0x602060c0;

	private static EngineMIDlet midlet;
	private static SplashCanvas splash;
	private static Timer timer;
	private static boolean stopped;
	private static final Object lock = new Object();
	private static int screen;
	private static int menuIndex;
	private static boolean gameRunning;
	private static boolean gameEnded;
	private static int endStringId;
	private static int pendingMode;
	private static long dialogStart;
	private static boolean dialogActive;
	private static int savedTile;
	private static int savedTime;

	private static byte[] resource;
	private static DataInputStream input;
	private static String[] strings = new String[0];
	private static short[][] properties = new short[0][];
	// per animation: frames of image, source x, y, w, h, offset x, y and ticks; box; speed
	private static short[][] animFrames = new short[0][];
	private static short[][] animBox;
	private static short[][] animSpeed;
	private static boolean[] animLoop;
	private static int[] animTotal;
	// per actor type and state + 1: animation, entry script and transitions (cond, target, at end)
	private static short[][] stateAnim = new short[128][];
	private static byte[][][] stateScript = new byte[128][][];
	private static byte[][][] stateMoves = new byte[128][][];
	private static short[][] cutscenes = new short[128][];
	private static int cutsceneStep;
	// per difficulty: clock seconds, survivors, waterHeight, flood, start message
	private static short[][] levelSettings;

	private static Image[] images = new Image[64];
	private static Image roomImage;
	private static Image waterImage;
	private static int cameraX;
	private static int cameraY;
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static String[] lines = new String[0];

	// effect systems: animation (-1 free), frame, actor drawn at, mirrored
	private static short[] systemAnim = new short[29];
	private static int[] systemFrame = new int[29];
	private static Actor[] systemActor = new Actor[29];
	private static boolean[] systemFlip = new boolean[29];

	/**
	 * Runs on the MIDlet's loader thread: lays out the view, loads the data, waits out the splash,
	 * then shows the menu and starts the frame timer.
	 */
	public static final void start(EngineMIDlet m, SplashCanvas s, long splashEnd) {
		midlet = m;
		splash = s;
		stopped = false;
		boxLeft = 0;
		boxTop = 0;
		viewWidth = s.width;
		viewHeight = s.height;
		viewRight = boxLeft + viewWidth;
		softKeyBarHeight = font.getHeight() + 4;
		playLeft = (short) boxLeft;
		playRight = (short) viewRight;
		playTop = (short) boxTop;
		playBottom = (short) (viewHeight - softKeyBarHeight);
		centerX = boxLeft + viewWidth / 2;
		centerY = boxTop + viewHeight / 2;
		screenWidth = viewWidth;
		// falling particles restart 8 tiles down plus the rest of the play area
		particleDrop = playBottom - playTop - 8 * 16;
		random = new Random();
		frameMillis = 50;
		for (int h = 0; h < 29; h++) {
			systemAnim[h] = -1;
		}
		int[] water = new int[viewWidth * 16];
		for (int i = 0; i < water.length; i++) {
			water[i] = WATER_COLOUR;
		}
		waterImage = Image.createRGBImage(water, viewWidth, 16, true);
		try {
			loadData();
		} catch (Exception e) {
		}
		Actor.initTables();
		Actor.initStepDelta();
		Actor.initPushDelta();
		long wait;
		while ((wait = splashEnd - System.currentTimeMillis()) > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				break;
			}
		}
		screen = SCREEN_MENU;
		menuIndex = 1;
		s.ready = true;
		m.engineStarted = true;
		startTask(null);
	}

	/**
	 * (Re)starts the frame timer with the given task, or the engine's frame for null.
	 */
	public static final void startTask(TimerTask task) {
		synchronized (lock) {
			if (stopped) {
				return;
			}
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			if (task == null) {
				task = new TimerTask() {
					public void run() {
						frame();
					}
				};
			}
			timer.schedule(task, 0, frameMillis);
			if (screen == SCREEN_GAME) {
				Actor.resumeTimer();
			}
		}
	}

	/**
	 * pauseApp and hideNotify call it; startTask starts the timer again.
	 */
	public static final void pause() {
		synchronized (lock) {
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
			if (screen == SCREEN_GAME) {
				Actor.suspendTimer();
			}
		}
	}

	public static final void stopTimer(boolean unconditional) {
		synchronized (lock) {
			stopped = true;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}
		}
	}

	// one frame of the timer: a pending menu, the held direction, the game's step, then a repaint
	static void frame() {
		synchronized (lock) {
			frameTime = System.currentTimeMillis();
			if (pendingMode == 33) {
				pendingMode = 0;
				screen = SCREEN_MENU;
				menuIndex = 0;
			}
			if (screen == SCREEN_GAME) {
				// Actor clears lastInput every frame, so a held direction is sent again
				if (inputHeld && (inputState == Canvas.UP || inputState == Canvas.LEFT || inputState == Canvas.RIGHT
						|| inputState == Canvas.DOWN)) {
					Actor.onInput(inputState);
				}
				Actor.updateState();
				if (Actor.showMessage && messageLine >= lines.length) {
					Actor.showMessage = false;
				}
			}
		}
		splash.repaint();
		if (repaintNow) {
			repaintNow = false;
			splash.serviceRepaints();
		}
	}

	public static final void beginInput(int code) {
		synchronized (lock) {
			inputState = code;
			inputHeld = true;
			switch (screen) {
				case SCREEN_GAME :
					Actor.onInput(code);
					break;
				case SCREEN_MENU :
					menuInput(code);
					break;
				default :
					// after an end screen the menu opens on Continue
					screen = SCREEN_MENU;
					menuIndex = 0;
					break;
			}
		}
	}

	public static final void endInput(int code) {
		inputHeld = false;
		inputState = 0;
	}

	public static final void resetInput() {
		inputHeld = false;
		inputState = 0;
	}

	public static final void setPendingMode(int mode) {
		pendingMode = mode;
	}

	public static final void render(Graphics g) {
		synchronized (lock) {
			graphics = g;
			switch (screen) {
				case SCREEN_GAME :
					// the room is drawn anew every frame, so the HUD and the soft keys are too
					Actor.redrawNeeded = true;
					Actor.render(g);
					break;
				case SCREEN_MENU :
					drawMenu(g);
					break;
				default :
					drawEndScreen(g);
					break;
			}
		}
	}

	// UP and DOWN move, FIRE or the left soft key choose, the right soft key returns to the game
	private static void menuInput(int code) {
		switch (code) {
			case Canvas.UP :
				menuIndex = (menuIndex + MENU_ITEMS.length - 1) % MENU_ITEMS.length;
				break;
			case Canvas.DOWN :
				menuIndex = (menuIndex + 1) % MENU_ITEMS.length;
				break;
			case KEY_RIGHT_SOFT :
				if (gameRunning) {
					backToGame();
				}
				break;
			case Canvas.FIRE :
			case KEY_LEFT_SOFT :
				switch (menuIndex) {
					case 0 :
						if (gameRunning) {
							backToGame();
						} else if (gameEnded) {
							newGame(currentLevel, true);
						}
						break;
					case 4 :
						midlet.quit();
						break;
					default :
						newGame(menuIndex, false);
						break;
				}
				break;
			default :
				break;
		}
	}

	private static void backToGame() {
		screen = SCREEN_GAME;
		if (Actor.gameMode == 0) {
			Actor.resumeTimer();
		}
	}

	/**
	 * Starts a game at difficulty level; resume restarts at the last room entered, with the
	 * saved rooms and the clock as it was then.
	 */
	private static void newGame(int level, boolean resume) {
		short[] settings = levelSettings[level - 1];
		currentLevel = level;
		Actor.initGame(16);
		Actor.initTables();
		Actor.clearFlags();
		waterHeight = settings[2];
		flooding = settings[3] != 0;
		keepRooms = resume;
		continueTile = resume ? savedTile : 0;
		Actor.resetLevelState(settings[1]);
		Actor.startTimer(settings[0]);
		if (resume) {
			Actor.setTimerValue(Actor.getTimerLimit(), savedTime);
		}
		Actor.loadMetadata(Actor.getLevelFile());
		if (resume) {
			// the room's saved actors go back into their slots, so that the room change below
			// saves them again and not an empty room
			Actor.loadRoom(Actor.getLevelFile(), Actor.zoneIndex);
		}
		Actor.gameMode = 2;
		Actor.resumeTimer();
		cutsceneId = -1;
		dialogActive = false;
		messageLine = 0;
		lines = new String[0];
		screen = SCREEN_GAME;
		gameRunning = true;
		gameEnded = false;
	}

	private static void drawMenu(Graphics g) {
		g.setClip(boxLeft, boxTop, viewWidth, viewHeight);
		fillBackground(0);
		setFontIndex(1);
		drawString(getString(100), centerX, boxTop + viewHeight / 6, Graphics.TOP | Graphics.HCENTER);
		setFontIndex(0);
		int step = font.getHeight() + 4;
		int y = centerY - MENU_ITEMS.length * step / 2;
		for (int i = 0; i < MENU_ITEMS.length; i++) {
			if (i == menuIndex) {
				g.setColor(0x204080);
				g.fillRect(boxLeft + 10, y + i * step - 1, viewWidth - 20, step - 2);
			}
			drawString(getString(MENU_ITEMS[i]), centerX, y + i * step, Graphics.TOP | Graphics.HCENTER);
		}
		g.setColor(0);
		g.fillRect(boxLeft, playBottom, viewWidth, softKeyBarHeight);
		drawString(getString(106), viewWidth * 5 / 100, viewHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
		if (gameRunning) {
			drawString(getString(107), viewWidth * 95 / 100, viewHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static void drawEndScreen(Graphics g) {
		g.setClip(boxLeft, boxTop, viewWidth, viewHeight);
		fillBackground(0);
		setFontIndex(0);
		String[] text = wrap(getString(endStringId), viewWidth - 10);
		int step = font.getHeight() + 2;
		int y = centerY - text.length * step / 2;
		for (int i = 0; i < text.length; i++) {
			drawString(text[i], centerX, y + i * step, Graphics.TOP | Graphics.HCENTER);
		}
		drawString(getString(110), centerX, viewHeight - 2, Graphics.BOTTOM | Graphics.HCENTER);
	}

	/**
	 * An end screen: the text of string id over the whole screen; a key leads to the menu. The
	 * game is over, so Continue restarts at the last room entered.
	 */
	public static final void showEndScreen(int id) {
		endStringId = id;
		screen = SCREEN_END;
		gameRunning = false;
		gameEnded = true;
		Actor.suspendTimer();
		Actor.showMessage = false;
		dialogActive = false;
		resetInput();
	}

	// ---- the resource file ----

	private static void loadData() throws Exception {
		InputStream in = AnimationEngine.class.getResourceAsStream("/d.bin");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		resource = bytes.toByteArray();
		seekResourceSection(SECTION_STRINGS);
		strings = new String[readShort()];
		for (int i = 0; i < strings.length; i++) {
			strings[i] = input.readUTF();
		}
		seekResourceSection(SECTION_PROPERTIES);
		properties = new short[readShort()][];
		for (int i = 0; i < properties.length; i++) {
			properties[i] = readShortArray();
		}
		seekResourceSection(SECTION_ANIMATIONS);
		int count = readShort();
		animFrames = new short[count][];
		animBox = new short[count][];
		animSpeed = new short[count][];
		animLoop = new boolean[count];
		animTotal = new int[count];
		for (int a = 0; a < count; a++) {
			int frames = readByte();
			if (frames == 0) {
				continue;
			}
			animLoop[a] = readBoolean();
			short[] f = animFrames[a] = new short[frames * 8];
			for (int i = 0; i < f.length; i++) {
				f[i] = readShort();
				if (i % 8 == 7) {
					animTotal[a] += f[i];
				}
			}
			if (readBoolean()) {
				animBox[a] = new short[]{readShort(), readShort(), readShort(), readShort()};
			}
			if (readBoolean()) {
				animSpeed[a] = new short[]{readShort(), readShort()};
			}
		}
		seekResourceSection(SECTION_BEHAVIOURS);
		count = readShort();
		for (int i = 0; i < count; i++) {
			int type = readByte();
			int state = readByte() + 1;
			if (stateAnim[type] == null) {
				stateAnim[type] = new short[129];
				stateScript[type] = new byte[129][];
				stateMoves[type] = new byte[129][];
			}
			stateAnim[type][state] = readShort();
			stateScript[type][state] = readByteArray();
			stateMoves[type][state] = readByteArray();
		}
		seekResourceSection(SECTION_CUTSCENES);
		count = readShort();
		for (int i = 0; i < count; i++) {
			int id = readByte();
			cutscenes[id] = readShortArray();
		}
		seekResourceSection(SECTION_LEVELS);
		levelSettings = new short[readShort()][];
		for (int i = 0; i < levelSettings.length; i++) {
			levelSettings[i] = readShortArray();
		}
	}

	/**
	 * The file starts with a table of sections (short count; short id, int offset each); the
	 * reads that follow come from the start of section id.
	 */
	public static final void seekResourceSection(int id) throws Exception {
		input = new DataInputStream(new ByteArrayInputStream(resource));
		int count = input.readShort();
		for (int i = 0; i < count; i++) {
			int sid = input.readShort();
			int offset = input.readInt();
			if (sid == id) {
				input = new DataInputStream(new ByteArrayInputStream(resource, offset, resource.length - offset));
				return;
			}
		}
		throw new Exception("no section " + id);
	}

	public static final void skipBytes(int n) throws Exception {
		input.skipBytes(n);
	}

	public static final byte readByte() throws Exception {
		return input.readByte();
	}

	public static final short readShort() throws Exception {
		return input.readShort();
	}

	public static final int readInt() throws Exception {
		return input.readInt();
	}

	public static final boolean readBoolean() throws Exception {
		return input.readBoolean();
	}

	public static final short[] readShortArray() throws Exception {
		short[] values = new short[input.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = input.readShort();
		}
		return values;
	}

	public static final int[] readIntArray() throws Exception {
		int[] values = new int[input.readShort()];
		for (int i = 0; i < values.length; i++) {
			values[i] = input.readInt();
		}
		return values;
	}

	public static final byte[] readByteArray() throws Exception {
		byte[] values = new byte[input.readShort()];
		input.readFully(values);
		return values;
	}

	// -1 for a missing table or index
	public static final int readProperty(int table, int index) {
		if (table < 0 || table >= properties.length || index < 0 || index >= properties[table].length) {
			return -1;
		}
		return properties[table][index];
	}

	public static final byte readPropertyByte(int table, int index) {
		return (byte) readProperty(table, index);
	}

	public static final boolean readPropertyBoolean(int table, int index) {
		return readProperty(table, index) > 0;
	}

	public static final String getString(int id) {
		if (id < 0 || id >= strings.length) {
			return "";
		}
		return strings[id];
	}

	// ---- text ----

	// 0 small, 1 medium, 2 large
	public static final void setFontIndex(int index) {
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				index == 0 ? Font.SIZE_SMALL : index == 1 ? Font.SIZE_MEDIUM : Font.SIZE_LARGE);
	}

	// white text that leaves the caller's colour as it was, since drawTimer blanks in black between
	// characters
	public static final void drawChar(char c, int x, int y) {
		int colour = graphics.getColor();
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		graphics.drawChar(c, x, y, Graphics.BOTTOM | Graphics.LEFT);
		graphics.setColor(colour);
	}

	public static final void drawString(String s, int x, int y, int anchor) {
		int colour = graphics.getColor();
		graphics.setFont(font);
		graphics.setColor(0xffffff);
		graphics.drawString(s, x, y, anchor);
		graphics.setColor(colour);
	}

	public static final int getMaxGlyphWidth() {
		int width = 0;
		for (char c = '0'; c <= '9'; c++) {
			width = Math.max(width, font.charWidth(c));
		}
		return width;
	}

	public static final int getMaxGlyphHeight() {
		return font.getHeight();
	}

	// '*' opening a message centres it
	public static final int adjustForCharacter(char c, int fontIndex) {
		if (c == '*') {
			return -1;
		}
		return font.charWidth(c);
	}

	/**
	 * Makes string id the current message, wrapped to width, from its first line.
	 */
	public static final void showStringById(int id, int width, int maxLines, boolean wrap, int x, byte fontIndex) {
		message = getString(id);
		String text = message.length() > 0 && adjustForCharacter(message.charAt(0), fontIndex) < 0
				? message.substring(1)
				: message;
		setFontIndex(fontIndex);
		lines = wrap ? wrap(text, width) : new String[]{text};
		messageLine = 0;
	}

	// greedy word wrap; a word wider than width gets a line of its own
	private static String[] wrap(String text, int width) {
		java.util.Vector out = new java.util.Vector();
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			String word = text.substring(start, end);
			String joined = line.length() == 0 ? word : line + " " + word;
			if (font.stringWidth(joined) > width && line.length() > 0) {
				out.addElement(line);
				line = word;
			} else {
				line = joined;
			}
			start = end + 1;
		}
		if (line.length() > 0) {
			out.addElement(line);
		}
		String[] result = new String[out.size()];
		out.copyInto(result);
		return result;
	}

	/**
	 * Draws count lines of the message from messageLine, the first at y; x is clamped so a
	 * line stays on the screen.
	 */
	public static final void drawMessageLines(int x, int y, int spacing, boolean centred, int count) {
		int step = font.getHeight() + spacing;
		for (int i = 0; i < count && messageLine + i < lines.length; i++) {
			String line = lines[messageLine + i];
			int ly = y + 2 + i * step;
			if (centred) {
				drawString(line, centerX, ly, Graphics.TOP | Graphics.HCENTER);
			} else {
				int lx = Math.max(boxLeft + 2, Math.min(x, viewRight - 2 - font.stringWidth(line)));
				drawString(line, lx, ly, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	// ---- dialogs over the running game ----

	public static final void startDialog(byte id) {
		Actor.showMessageLine(id, 0);
		openDialog();
	}

	public static final void showStartMessage() {
		startDialog((byte) levelSettings[currentLevel - 1][4]);
	}

	public static final boolean isDialogOpen() {
		return dialogActive && Actor.showMessage;
	}

	public static final long getDialogTime() {
		return System.currentTimeMillis() - dialogStart;
	}

	public static final void openDialog() {
		dialogActive = true;
		dialogStart = System.currentTimeMillis();
	}

	public static final void closeDialog() {
		dialogActive = false;
		Actor.showMessage = false;
	}

	// ---- images, tiles, water ----

	public static final Image loadImage(int id) {
		if (images[id] == null) {
			try {
				images[id] = Image.createImage("/" + id + ".png");
			} catch (Exception e) {
			}
		}
		return images[id];
	}

	public static final void releaseImage(int id, boolean flag) {
		images[id] = null;
	}

	/**
	 * The sheet is 17 plus bits 0-2 of the room's first tile. On a change the old sheet goes into
	 * previousSheet, so the caller can drop it.
	 */
	public static final boolean switchTileSheet(int tile) {
		int sheet = 17 + (tile & 7);
		if (sheet == Actor.roomId) {
			return false;
		}
		previousSheet = Actor.roomId;
		Actor.roomId = (byte) sheet;
		return true;
	}

	/**
	 * Draws the room once into an off-screen image: base pictures (bits 6-15 of the entry) from
	 * sheet, over pictures (bits 16-23) from sheet + 4. The room is remembered for Continue.
	 */
	public static final void drawTileMap(int sheet, int[] tiles, boolean flag) {
		int rows = Actor.mapRows;
		int cols = Actor.mapColumns;
		int size = Actor.tileSize;
		roomImage = Image.createImage(cols * size, rows * size);
		Graphics g = roomImage.getGraphics();
		Image base = loadImage(sheet);
		Image over = loadImage(sheet + 4);
		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int tile = tiles[r * cols + c];
				if (base != null) {
					g.drawRegion(base, (tile >> 6 & 0x3ff) * size, 0, size, size, 0, c * size, r * size,
							Graphics.TOP | Graphics.LEFT);
				}
				int picture = tile >> 16 & 0xff;
				if (over != null && picture != 0) {
					g.drawRegion(over, picture * size, 0, size, size, 0, c * size, r * size,
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (Actor.gameMode == 2) {
			savedTile = Actor.packPosition(Actor.focusActor.worldX / size, Actor.focusActor.worldY / size);
			savedTime = Actor.getTimeLeft();
		}
	}

	/**
	 * Clips to the rectangle and draws the room there: the off-screen room at the camera, then
	 * the water below Actor.waterLevel.
	 */
	public static final void drawRoomClipped(int left, int right, int top, int bottom) {
		Graphics g = graphics;
		g.setClip(left, top, right - left, bottom - top);
		g.setColor(0);
		g.fillRect(left, top, right - left, bottom - top);
		if (roomImage != null) {
			g.drawImage(roomImage, toScreenX(0), toScreenY(0), Graphics.TOP | Graphics.LEFT);
		}
		int surface = toScreenY(Actor.waterLevel - zoneTopY);
		for (int y = Math.max(surface, top); y < bottom; y += 16) {
			g.drawImage(waterImage, playLeft, y, Graphics.TOP | Graphics.LEFT);
		}
		if (surface >= top && surface < bottom) {
			g.setColor(0x80c0ff);
			g.drawLine(left, surface, right, surface);
		}
	}

	public static final void fillBackground(int colour) {
		graphics.setColor(colour);
		graphics.fillRect(boxLeft, boxTop, viewWidth, viewHeight);
	}

	public static final void drawImageRegion(int image, int srcX, int srcY, int width, int height, int transform,
			int anchor, int x, int y, boolean flipX, boolean flipY) {
		Image img = loadImage(image);
		if (img == null) {
			return;
		}
		if (flipX) {
			transform = flipY ? 3 : 2;
		} else if (flipY) {
			transform = 1;
		}
		graphics.drawRegion(img, srcX, srcY, width, height, transform, x, y,
				anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	// ---- camera ----

	/**
	 * Centres the play area on zone-local (x, y), kept inside the zone; both modes jump.
	 */
	public static final void moveCamera(int x, int y, int mode) {
		int width = playRight - playLeft;
		int height = playBottom - playTop;
		cameraX = Math.max(0, Math.min(x - width / 2, zoneRightX - zoneLeftX - width));
		cameraY = Math.max(0, Math.min(y - height / 2, zoneBottomY - zoneTopY - height));
	}

	// focusCamera loads a room without drawing it, so it is drawn here
	public static final void scrollTo(int x, int y) {
		drawTileMap(Actor.roomId, Actor.tileData, false);
		moveCamera(x, y, 1);
	}

	public static final int toScreenX(int x) {
		return playLeft + x - cameraX + shakeX;
	}

	public static final int toScreenY(int y) {
		return playTop + y - cameraY + shakeY;
	}

	public static final int nextRandomInt(int n) {
		return Math.abs(random.nextInt() % n);
	}

	// ---- animations ----

	/**
	 * Draws frame (in ticks, wrapping) of anim with its bottom centre at screen (x, y). With
	 * subtype >= 0 each image id goes through Actor.mapFrame.
	 */
	public static final void drawAnimation(int anim, int frame, short x, short y, boolean flip, int subtype) {
		if (anim < 0 || anim >= animFrames.length || animFrames[anim] == null) {
			return;
		}
		short[] f = animFrames[anim];
		int i = frameAt(anim, frame);
		int image = subtype >= 0 ? Actor.mapFrame(subtype, f[i]) : f[i];
		Image img = loadImage(image);
		if (img == null) {
			return;
		}
		int width = f[i + 3];
		int dx = flip ? x - f[i + 5] - width : x + f[i + 5];
		graphics.drawRegion(img, f[i + 1], f[i + 2], width, f[i + 4], flip ? 2 : 0, dx, y + f[i + 6],
				Graphics.TOP | Graphics.LEFT);
	}

	// index into animFrames[anim] of the frame shown at tick
	private static int frameAt(int anim, int tick) {
		short[] f = animFrames[anim];
		int t = animTotal[anim] > 0 ? tick % animTotal[anim] : 0;
		int i = 0;
		while (i + 8 < f.length && t >= f[i + 7]) {
			t -= f[i + 7];
			i += 8;
		}
		return i;
	}

	private static boolean hasAnimation(int anim) {
		return anim >= 0 && anim < animFrames.length && animFrames[anim] != null;
	}

	// loads the box and speed of anim for Actor.updateActorGeometry
	public static final void applyStateSettings(int anim) {
		hasAnimBox = hasAnimation(anim) && animBox[anim] != null;
		hasAnimSpeed = hasAnimation(anim) && animSpeed[anim] != null;
		if (hasAnimBox) {
			animBoxLeft = animBox[anim][0];
			animBoxTop = animBox[anim][1];
			animBoxWidth = animBox[anim][2];
			animBoxHeight = animBox[anim][3];
		}
		if (hasAnimSpeed) {
			animSpeedX = animSpeed[anim][0];
			animSpeedY = animSpeed[anim][1];
		}
	}

	// ---- behaviours ----

	private static boolean hasState(int type, int state) {
		return type >= 0 && stateAnim[type] != null && state >= -1 && state < 128
				&& stateScript[type][state + 1] != null;
	}

	/**
	 * One step of an actor: an action sent to it enters that state, else the first transition
	 * whose condition holds; then the physics move it.
	 */
	public static final void updateActorFrame(Actor actor) {
		Actor.player = actor;
		Actor.updateContacts(actor);
		if (actor.actionId != -2) {
			int state = actor.actionId;
			actor.actionId = -2;
			if (hasState(actor.type, state)) {
				enterState(actor, state);
			}
		} else if (hasState(actor.type, actor.state)) {
			byte[] moves = stateMoves[actor.type][actor.state + 1];
			for (int i = 0; i + 2 < moves.length; i += 3) {
				// a move flagged "at the end" waits for the state's animation to play through
				if (moves[i + 2] != 0 && hasAnimation(actor.spriteIndex)
						&& actor.frame < animTotal[actor.spriteIndex]) {
					continue;
				}
				if (Actor.testCondition(actor, moves[i])) {
					enterState(actor, moves[i + 1]);
					break;
				}
			}
		}
		Actor.movePlayer();
		actor.frame++;
	}

	// the entry script runs before updateSprite, since pending speeds and attach flags act there
	private static void enterState(Actor actor, int state) {
		if (state != actor.state) {
			Actor.resetFlags(actor);
		}
		actor.state = (byte) state;
		Actor.runScript(actor, stateScript[actor.type][state + 1], 0);
		if (actor.type >= 0) {
			updateSprite(actor, true, false);
		}
	}

	public static final void updateSprite(Actor actor, boolean restart, boolean runEntry) {
		if (hasState(actor.type, actor.state)) {
			actor.spriteIndex = stateAnim[actor.type][actor.state + 1];
			if (runEntry) {
				Actor.runScript(actor, stateScript[actor.type][actor.state + 1], 0);
			}
		}
		if (restart) {
			actor.frame = 0;
		}
		Actor.updateActorGeometry(actor);
	}

	// ---- effect systems ----

	public static final int allocateSystem(int effect) {
		for (int h = 0; h < systemAnim.length; h++) {
			if (systemAnim[h] == -1) {
				systemAnim[h] = (short) effect;
				systemFrame[h] = 0;
				return h;
			}
		}
		return -1;
	}

	public static final void loadPattern(int handle, int effect) {
		systemAnim[handle] = (short) effect;
		systemFrame[handle] = 0;
	}

	public static final void setSystemEndpoints(int handle, Actor from, Actor to, boolean flip) {
		systemActor[handle] = from;
		systemFlip[handle] = flip;
	}

	public static final void drawSystemClipped(int handle) {
		Actor at = systemActor[handle];
		if (systemAnim[handle] >= 0 && at != null) {
			drawAnimation(systemAnim[handle], systemFrame[handle], (short) toScreenX(at.x), (short) toScreenY(at.y),
					systemFlip[handle], -1);
		}
	}

	public static final boolean isSystemDone(int handle) {
		int anim = systemAnim[handle];
		return !hasAnimation(anim) || !animLoop[anim] && systemFrame[handle] >= animTotal[anim];
	}

	public static final void resetSystem(int handle) {
		systemAnim[handle] = -1;
		systemActor[handle] = null;
	}

	public static final void updateSystems() {
		for (int h = 0; h < systemAnim.length; h++) {
			if (systemAnim[h] != -1) {
				systemFrame[h]++;
			}
		}
	}

	// ---- cutscenes ----

	/**
	 * Starts cutscene id; Actor then calls stepCutscene for one step at a time.
	 */
	public static final void playCutscene(byte id) {
		Actor.transitioning = true;
		cutsceneId = id;
		cutsceneStep = 0;
		Actor.suspendTimer();
	}

	/**
	 * Runs one step of the running cutscene: steps are (0, message, x) or (1, event, arg). Once
	 * they or cutsceneId run out, Actor.transitioning ends.
	 */
	public static final void stepCutscene() {
		short[] steps = cutsceneId >= 0 && cutsceneId < cutscenes.length ? cutscenes[cutsceneId] : null;
		if (steps == null || cutsceneStep + 2 >= steps.length) {
			cutsceneId = -1;
			Actor.transitioning = false;
			return;
		}
		int kind = steps[cutsceneStep];
		int a = steps[cutsceneStep + 1];
		int b = steps[cutsceneStep + 2];
		cutsceneStep += 3;
		if (kind == 0) {
			Actor.showMessageLine(a, b);
		} else {
			Actor.triggerScriptEvent(a, b);
		}
	}
}
