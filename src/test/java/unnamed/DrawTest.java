package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DrawTest {
	@Test
	public void cameraFollowsTheLeadInsideTheZone() throws Exception {
		Game.play();
		// the left edge of the zone stays at the left of the screen
		assertEquals(0, AnimationEngine.toScreenX(0));
		Game.teleport(16, 9);
		assertEquals(AnimationEngine.centerX, AnimationEngine.toScreenX(Game.lead().x));
		// the right edge of the zone stays at the right of the screen
		Game.teleport(31, 9);
		assertEquals(AnimationEngine.viewRight, AnimationEngine.toScreenX(33 * 16));
		// a zone lower than the play area starts at its top
		assertEquals(0, AnimationEngine.toScreenY(0));
		// the room is drawn at the camera: the ceiling above the lead, the empty hall beside it
		int x = AnimationEngine.toScreenX(Game.lead().x);
		assertNotEquals(Game.pixel(x, AnimationEngine.toScreenY(8)), Game.pixel(x, AnimationEngine.toScreenY(88)));
	}

	@Test
	public void longMessageWrapsPagesToItsEndAndCloses() throws Exception {
		Game.play();
		Game.teleport(25, 4);
		Game.hold(Game.RIGHT, 6);
		Game.frames(2);
		assertTrue(Actor.showMessage);
		assertEquals('*', AnimationEngine.message.charAt(0));
		Game.press(Game.FIRE);
		assertEquals(3, AnimationEngine.messageLine);
		assertTrue(Actor.showMessage);
		Game.press(Game.FIRE);
		assertFalse(Actor.showMessage);
		Game.frames(2);
		assertEquals(0, Actor.gameMode);
	}

	@Test
	public void dialogClosesWithTheRightSoftKeyAfterASecondAndTheMapOpensWhenNoneShows() throws Exception {
		Game.newGame(1);
		Game.frames(1);
		assertTrue(AnimationEngine.isDialogOpen());
		Game.press(Game.RIGHT_SOFT);
		assertTrue(AnimationEngine.isDialogOpen());
		Thread.sleep(1100);
		Game.press(Game.RIGHT_SOFT);
		assertFalse(Actor.showMessage);
		Game.press(Game.RIGHT_SOFT);
		assertEquals(1, Actor.gameMode);
		// the map: the visited start zone filled in the dry colour, the unvisited next one not drawn
		int baseX = AnimationEngine.centerX - 22 * 7 / 2;
		assertEquals(5800622, Game.pixel(baseX + 1, 7 * 7 + 5));
		assertEquals(0, Game.pixel(baseX + 3 * 7 + 1, 7 * 7 + 5));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(0, Actor.gameMode);
	}

	@Test
	public void darkZoneShowsOnlyTheSpotlight() throws Exception {
		Game.play();
		Game.teleport(95, 42);
		assertFalse(Actor.activeFlags[Actor.zoneIndex]);
		int x = AnimationEngine.toScreenX(Game.lead().x);
		int y = AnimationEngine.toScreenY(Game.lead().y);
		int[] screen = Game.screen();
		assertEquals(0, screen[(y - 40) * AnimationEngine.viewWidth + x - 60]);
		assertNotEquals(0, screen[(y - 8) * AnimationEngine.viewWidth + x - 12]);
	}

	@Test
	public void tileSheetSwitchesOnlyOnAChangeAndRecordsTheOldOne() throws Exception {
		Game.newGame(1);
		assertEquals(17, Actor.roomId);
		assertFalse(AnimationEngine.switchTileSheet(Actor.getTile(0, 0)));
		assertTrue(AnimationEngine.switchTileSheet(2));
		assertEquals(19, Actor.roomId);
		assertEquals(17, AnimationEngine.previousSheet);
	}
}
