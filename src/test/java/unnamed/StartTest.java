/*
 * Checks that frameTime stays still while the menu's timer is paused, moves after showNotify, and
 * stops again after pauseApp, each judged over 300 ms of wall time.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsTheMenuAndHideShowStopAndRestartTheFrameTimer() throws Exception {
		Game.menu();
		assertTrue(Game.menuShown());
		long paused = AnimationEngine.frameTime;
		Thread.sleep(300);
		assertEquals(paused, AnimationEngine.frameTime);
		Game.canvas().showNotify();
		Thread.sleep(300);
		assertNotEquals(paused, AnimationEngine.frameTime);
		Game.midlet().pauseApp();
		Thread.sleep(100);
		paused = AnimationEngine.frameTime;
		Thread.sleep(300);
		assertEquals(paused, AnimationEngine.frameTime);
	}
}
