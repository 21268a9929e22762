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
		long paused = AnimationEngine.pauseTime;
		Thread.sleep(300);
		assertEquals(paused, AnimationEngine.pauseTime);
		Game.canvas().showNotify();
		Thread.sleep(300);
		assertNotEquals(paused, AnimationEngine.pauseTime);
		Game.midlet().pauseApp();
		Thread.sleep(100);
		paused = AnimationEngine.pauseTime;
		Thread.sleep(300);
		assertEquals(paused, AnimationEngine.pauseTime);
	}
}
