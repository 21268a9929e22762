package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
	@Test
	public void menuStartsEachDifficultyGoesBackToTheGameAndExits() throws Exception {
		Game.newGame(3);
		assertEquals(3, AnimationEngine.currentLevel);
		assertEquals(0, Actor.gameMode);
		// pausing the MIDlet stops the game's clock, starting it again resumes it
		Game.midlet().pauseApp();
		assertTrue(Actor.timerPaused);
		Game.midlet().startApp();
		assertFalse(Actor.timerPaused);
		Game.canvas().hideNotify();
		// the left soft key opens the menu, and the clock stops there
		Game.press(Game.LEFT_SOFT);
		Game.frames(1);
		assertTrue(Game.menuShown());
		assertTrue(Actor.timerPaused);
		Game.press(Game.RIGHT_SOFT);
		assertFalse(Game.menuShown());
		assertFalse(Actor.timerPaused);
		// the menu opens at Continue; New game: normal is two down
		Game.press(Game.LEFT_SOFT);
		Game.frames(1);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(2, AnimationEngine.currentLevel);
		Game.press(Game.LEFT_SOFT);
		Game.frames(1);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(1, AnimationEngine.currentLevel);
		// Exit is last: up from Continue
		Game.press(Game.LEFT_SOFT);
		Game.frames(1);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		Game.waitFor(new Game.Check() {
			public boolean holds() {
				return Game.midlet() == null;
			}
		});
		assertNull(Game.midlet());
	}
}
