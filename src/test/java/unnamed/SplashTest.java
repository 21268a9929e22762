/*
 * Starts with a 60-second splash and checks that key code -8 on the splash canvas ends the MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SplashTest {
	@Test
	public void centreSoftKeyOnTheSplashQuits() {
		Game.start(60000);
		Game.canvas().keyPressed(-8);
		Game.waitFor(new Game.Check() {
			public boolean holds() {
				return Game.midlet() == null;
			}
		});
		assertNull(Game.midlet());
	}
}
