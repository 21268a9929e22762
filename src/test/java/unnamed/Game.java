package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.microemu.Midlets;
import org.microemu.app.Headless;

import wb.poseidon.game.EngineMIDlet;

/**
 * Starts the MIDlet headless inside the test JVM (each test class has a JVM of its own), presses
 * keys on its canvas and steps the engine's frames by hand once the frame timer is paused.
 */
final class Game {
	static final int UP = Canvas.UP;
	static final int LEFT = Canvas.LEFT;
	static final int RIGHT = Canvas.RIGHT;
	static final int DOWN = Canvas.DOWN;
	static final int FIRE = Canvas.FIRE;
	static final int LEFT_SOFT = -6;
	static final int RIGHT_SOFT = -7;

	interface Check {
		boolean holds();
	}

	static void waitFor(Check check) {
		long end = System.currentTimeMillis() + 20000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static void start(int splashDelay) {
		SplashCanvas.splashDelay = splashDelay;
		Thread thread = new Thread(new Runnable() {
			public void run() {
				Headless.main(new String[]{"--appclassloader", "system", "wb.poseidon.game.EngineMIDlet"});
			}
		});
		thread.setDaemon(true);
		thread.start();
		waitFor(new Check() {
			public boolean holds() {
				return midlet() != null && canvas() != null;
			}
		});
	}

	static EngineMIDlet midlet() {
		return (EngineMIDlet) Midlets.find(EngineMIDlet.class);
	}

	// the MIDlet's splash canvas; Display.getCurrent depends on the asking thread, so it is read
	// from the MIDlet
	static SplashCanvas canvas() {
		try {
			Field splash = EngineMIDlet.class.getDeclaredField("splash");
			splash.setAccessible(true);
			return (SplashCanvas) splash.get(midlet());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	// the menu, with the frame timer paused so the test steps frames
	static void menu() {
		start(0);
		waitFor(new Check() {
			public boolean holds() {
				return midlet().engineStarted && AnimationEngine.frameTime != 0;
			}
		});
		canvas().hideNotify();
	}

	static boolean started;

	// New game at difficulty 1-3 from the menu, the first room loaded: the menu opens on New game:
	// easy after the start, on Continue when opened later, as the left soft key does in a game
	static void newGame(int level) {
		if (!started) {
			started = true;
			menu();
			level--;
		} else {
			AnimationEngine.setPendingMode(33);
			frames(1);
		}
		for (int i = 0; i < level; i++) {
			press(DOWN);
		}
		// survivors are placed at random: the same seed places them alike in every run
		AnimationEngine.random.setSeed(1);
		press(FIRE);
		frames(2);
	}

	// a new game with its start message closed
	static void play() throws InterruptedException {
		newGame(1);
		Thread.sleep(1100);
		press(RIGHT_SOFT);
	}

	// pages the showing message with FIRE until it closes
	static void readMessage() {
		for (int i = 0; i < 10 && Actor.showMessage; i++) {
			press(FIRE);
		}
	}

	// an end screen shows: the game has stopped, and a key leads to the menu
	static void endScreenLeadsToMenu() {
		int tick = Actor.frameTick;
		frames(3);
		assertEquals(tick, Actor.frameTick);
		assertFalse(menuShown());
		press(FIRE);
		assertTrue(menuShown());
	}

	static Actor find(Actor[] actors, int type) {
		for (Actor a : actors) {
			if (a.type == type) {
				return a;
			}
		}
		return null;
	}

	static int code(int key) {
		return key < 0 ? key : canvas().getKeyCode(key);
	}

	static void press(int key) {
		hold(key, 1);
	}

	static void hold(int key, int frames) {
		SplashCanvas canvas = canvas();
		int code = code(key);
		canvas.keyPressed(code);
		frames(frames);
		canvas.keyReleased(code);
	}

	static void frames(int n) {
		for (int i = 0; i < n; i++) {
			AnimationEngine.frame();
		}
	}

	static Actor lead() {
		return Actor.focusActor;
	}

	// puts the focus actor on world tile (col, row) and lets the frame find its room
	static void teleport(int col, int row) {
		Actor a = lead();
		a.worldX = col * 16 + 8;
		a.worldY = row * 16 + 15;
		a.x = a.worldX - AnimationEngine.zoneLeftX;
		a.y = a.worldY - AnimationEngine.zoneTopY;
		a.velX = 0;
		a.velY = 0;
		frames(3);
	}

	// puts the focus actor at world pixel (x, y) of the loaded room without a frame, and builds its
	// contact window there, so a condition can be asked at that spot
	static void place(int x, int y) {
		Actor a = lead();
		a.worldX = x;
		a.worldY = y;
		a.x = x - AnimationEngine.zoneLeftX;
		a.y = y - AnimationEngine.zoneTopY;
		Actor.updateActorGeometry(a);
		Actor.player = a;
		Actor.updateContacts(a);
	}

	static int col(Actor a) {
		return a.worldX / 16;
	}

	static int row(Actor a) {
		return a.worldY / 16;
	}

	// what the screen shows, one 0xRRGGBB int a pixel
	static int[] screen() {
		Image image = Image.createImage(AnimationEngine.viewWidth, AnimationEngine.viewHeight);
		AnimationEngine.render(image.getGraphics());
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < rgb.length; i++) {
			rgb[i] &= 0xffffff;
		}
		return rgb;
	}

	static int pixel(int x, int y) {
		return screen()[y * AnimationEngine.viewWidth + x];
	}

	// the menu's highlight bar is on the screen
	static boolean menuShown() {
		for (int y = 0; y < AnimationEngine.viewHeight; y++) {
			if (pixel(12, y) == 0x204080) {
				return true;
			}
		}
		return false;
	}
}
