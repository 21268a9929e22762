/*
 * Drives the game's scripted scenes headless through the Game helpers: teleport drops the lead on
 * a tile and runs three frames, and readMessage pages with FIRE. Each test checks the cutscene id,
 * message, gameMode or focus actor. All of this is static state on Actor and AnimationEngine
 * shared by the tests, so each test first calls play for a fresh new game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CutsceneTest {
	// walks the focus actor while paging the cutscenes it starts, until done holds
	static void walk(int key, Game.Check done) {
		// The 40-pass cap ends a walk whose condition never holds, leaving the assertions after it
		// to fail; each pass is four held frames, paging, then one more frame.
		for (int i = 0; i < 40 && !done.holds(); i++) {
			Game.hold(key, 4);
			Game.readMessage();
			Game.frames(1);
		}
	}

	static void meetPartner() {
		// Tile 56,9 is world pixel 904,159; walking right from there and waiting 60 frames leaves
		// the partner in state 26 with a cutscene running.
		Game.teleport(56, 9);
		Game.hold(Game.RIGHT, 8);
		Game.frames(60);
	}

	@Test
	public void partnerJoinsWalksInSwapsAndWalksOut() throws Exception {
		Game.play();
		meetPartner();
		assertTrue(Actor.inCutscene);
		assertEquals(26, Actor.partnerActor.state);
		assertEquals(0, Actor.gameMode);
		// sensor 4: the partner walks in and takes the lead
		Game.teleport(115, 31);
		// Teleport's three frames have already crossed the sensor, so cutscene 4 is active here.
		assertEquals(4, AnimationEngine.cutsceneId);
		Game.readMessage();
		Game.frames(40);
		// From here the partner has focus, so the walks below move it rather than the main actor.
		assertSame(Actor.partnerActor, Actor.focusActor);
		assertEquals(0, Actor.gameMode);
		// through the tunnel only the partner fits, to sensor 5, and back to swap
		walk(Game.LEFT, new Game.Check() {
			public boolean holds() {
				return Actor.swapPending;
			}
		});
		assertTrue(Actor.collected[10]);
		walk(Game.RIGHT, new Game.Check() {
			public boolean holds() {
				return Actor.gameMode == 7;
			}
		});
		Game.frames(60);
		assertSame(Actor.mainActor, Actor.focusActor);
		assertEquals(26, Actor.partnerActor.state);
		assertEquals(0, Actor.gameMode);
	}

	@Test
	public void keyPlaysItsCutscene() throws Exception {
		Game.play();
		Game.teleport(118, 31);
		assertTrue(Actor.collected[8]);
		assertEquals(8, AnimationEngine.cutsceneId);
		assertEquals(AnimationEngine.getString(39), AnimationEngine.message);
		Game.readMessage();
		Game.frames(30);
		assertEquals(AnimationEngine.getString(40), AnimationEngine.message);
		Game.readMessage();
		Game.frames(2);
		assertEquals(0, Actor.gameMode);
		assertFalse(Actor.transitioning);
	}

	@Test
	public void runningOutOfTimeSendsTheLeadUpToColumn126Row26() throws Exception {
		Game.play();
		Game.teleport(105, 42);
		// A one-millisecond clock plus 5 ms of wall time make the next frame find time run out,
		// which moves the lead to tile 126,26 and starts cutscene 22.
		Actor.timeMs = 1;
		Thread.sleep(5);
		Game.frames(1);
		assertEquals(126, Game.col(Game.lead()));
		assertEquals(26, Game.row(Game.lead()));
		assertEquals(22, AnimationEngine.cutsceneId);
		Game.frames(2);
		Game.readMessage();
		Game.frames(2);
		assertEquals(0, Actor.gameMode);
		assertEquals(3, Actor.zoneIndex);
	}

	@Test
	public void wayOutAtTheBottomPlaysTheGoodEndingThenTheMenu() throws Exception {
		Game.play();
		Game.teleport(86, 135);
		assertEquals(3, AnimationEngine.cutsceneId);
		Game.readMessage();
		Game.frames(4);
		assertEquals(25, Actor.roomId);
		Game.readMessage();
		Game.frames(3);
		Game.endScreenLeadsToMenu();
	}

	@Test
	public void textSceneOfTheOtherWayOutSkipsToItsEndScreen() throws Exception {
		Game.play();
		meetPartner();
		// LEFT_SOFT is negative, so Game.code passes it on as a raw key code rather than mapping a
		// game action.
		Game.teleport(94, 8);
		assertEquals(1, AnimationEngine.cutsceneId);
		Game.readMessage();
		Game.frames(2);
		assertEquals(4, Actor.gameMode);
		assertTrue(Actor.showMessage);
		Game.press(Game.LEFT_SOFT);
		Game.endScreenLeadsToMenu();
	}

	@Test
	public void continueRestartsInTheLastRoomWithItsSavedRoomsAndClock() throws Exception {
		Game.play();
		Game.teleport(74, 6);
		Game.frames(20);
		int platformX = Game.find(Actor.spriteActors, 27).worldX;
		// leaving saves the room; the lead comes back into it and dies there
		Game.teleport(60, 9);
		Game.teleport(74, 6);
		int timeLeft = Actor.getTimeLeft();
		// With target health 0 the lead dies within the 40 frames; the first FIRE leaves the end
		// screen, the second picks Continue.
		Game.lead().targetHealth = 0;
		Game.frames(40);
		// the end screen, then the menu on Continue: the room entered last, as it was saved
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(2, Actor.zoneIndex);
		assertTrue(Math.abs(Game.find(Actor.spriteActors, 27).worldX - platformX) <= 6);
		Game.frames(3);
		assertTrue(AnimationEngine.keepRooms);
		assertEquals(74, Game.col(Game.lead()));
		assertEquals(6, Game.row(Game.lead()));
		assertTrue(Math.abs(Actor.getTimeLeft() - timeLeft) <= 1);
	}

	@Test
	public void cutsceneRunsOneStepATickAndEventOneEndsIt() throws Exception {
		Game.play();
		// playCutscene only sets the scene up; no message shows until stepCutscene runs its first
		// step.
		AnimationEngine.playCutscene((byte) 8);
		assertTrue(Actor.transitioning);
		assertFalse(Actor.showMessage);
		AnimationEngine.stepCutscene();
		assertTrue(Actor.showMessage);
		assertEquals(AnimationEngine.getString(39), AnimationEngine.message);
		Actor.showMessage = false;
		// Event 1 ends the cutscene at the next step, before its second message, string 40, can
		// show.
		Actor.triggerScriptEvent(1, 0);
		AnimationEngine.stepCutscene();
		assertFalse(Actor.transitioning);
		assertNotEquals(AnimationEngine.getString(40), AnimationEngine.message);
	}
}
