package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ActorsTest {
	@Test
	public void walkStepsUpTakesRampsAndStopsAtAWall() throws Exception {
		Game.play();
		Game.hold(Game.RIGHT, 60);
		// up the one-tile step at column 9 and on to the two-tile ledge at column 14
		assertEquals(14 * 16 - 6, Game.lead().x);
		assertEquals(9, Game.row(Game.lead()));
		Game.hold(Game.LEFT, 6);
		assertTrue(Game.lead().facingLeft);
		assertTrue(Game.lead().x < 14 * 16 - 6);
		// up the ramp onto the mound of the next room and down the other side
		Game.teleport(34, 9);
		Game.hold(Game.RIGHT, 14);
		assertEquals(7, Game.row(Game.lead()));
		Game.hold(Game.RIGHT, 24);
		assertEquals(9, Game.row(Game.lead()));
		assertTrue(Game.col(Game.lead()) >= 43);
		assertFalse(Game.lead().noClip);
	}

	@Test
	public void jumpLeavesTheFloorAndLandsOnAOneWayTop() throws Exception {
		Game.play();
		Game.press(Game.UP);
		assertTrue(Game.lead().y < 159);
		Game.frames(15);
		assertEquals(159, Game.lead().y);
		assertEquals(0, Game.lead().state);
		// a one-way top lets a jump through from below and holds the lead when it comes down
		Game.teleport(2, 9);
		Game.press(Game.UP);
		Game.frames(15);
		assertEquals(7, Game.row(Game.lead()));
		assertTrue(Game.lead().grounded);
	}

	@Test
	public void climbLadderAndLedge() throws Exception {
		Game.play();
		Game.teleport(24, 9);
		Game.hold(Game.UP, 12);
		assertEquals(4, Game.row(Game.lead()));
		assertFalse(Game.lead().noClip);
		Game.hold(Game.DOWN, 20);
		Game.frames(1);
		assertEquals(9, Game.row(Game.lead()));
		assertEquals(0, Game.lead().state);
		// UP against the two-tile ledge pulls the lead up onto it
		Game.teleport(13, 9);
		Game.hold(Game.RIGHT, 2);
		Game.press(Game.UP);
		assertEquals(7, Game.row(Game.lead()));
		assertEquals(14, Game.col(Game.lead()));
		// over a drop with none ahead, the ledge behind is found
		Game.lead().facingLeft = false;
		Game.place(13 * 16, 5 * 16 + 15);
		assertTrue(Actor.testCondition(Game.lead(), 83));
	}

	@Test
	public void swimDiveLoseBreathDrownAndGetItBack() throws Exception {
		Game.play();
		Actor.waterLevel = Actor.waterTargetY = 137 * 16;
		Game.teleport(80, 128);
		Game.frames(20);
		assertEquals(54, Game.lead().state);
		Game.press(Game.DOWN);
		Game.frames(40);
		assertTrue(Game.lead().isFalling);
		assertEquals(140, Game.row(Game.lead()));
		assertTrue(Game.lead().energy < 240);
		Game.frames(220);
		assertEquals(0, Game.lead().energy);
		assertTrue(Game.lead().targetHealth < 100);
		Game.hold(Game.UP, 20);
		Game.frames(30);
		assertEquals(54, Game.lead().state);
		assertEquals(240, Game.lead().energy);
		// out of the pool onto the ledge beside it
		Game.hold(Game.RIGHT, 20);
		Game.press(Game.UP);
		assertEquals(135, Game.row(Game.lead()));
		// on the floor of shallow water, DOWN finds the floor to stand on
		Actor.waterLevel = 139 * 16;
		Game.place(80 * 16 + 8, 140 * 16 + 15);
		Actor.lastInput = 6;
		assertTrue(Actor.testCondition(Game.lead(), 69));
	}

	@Test
	public void waterTriggerBringsTheLevelToItsTarget() throws Exception {
		Game.play();
		// the water stands a little higher than the target: it goes down to it
		Actor.waterLevel = Actor.waterTargetY = 137 * 16 - 20;
		Game.teleport(110, 42);
		Game.frames(30);
		assertEquals(137 * 16, Actor.waterLevel);
	}

	@Test
	public void carryAnObjectAndPutItDown() throws Exception {
		Game.play();
		Game.teleport(18, 9);
		Actor object = Game.find(Actor.objectActors, 14);
		Game.press(Game.DOWN);
		assertEquals(1, Game.lead().scrollOffset);
		assertEquals(object, Game.lead().linkedActor);
		Game.frames(5);
		assertEquals(-1, object.spriteIndex);
		Game.hold(Game.RIGHT, 5);
		Game.frames(3);
		Game.press(Game.FIRE);
		Game.frames(5);
		assertNull(Game.lead().linkedActor);
		assertEquals(0, Game.lead().scrollOffset);
		assertEquals(Game.lead().x, object.x);
		assertNotEquals(-1, object.spriteIndex);
	}

	@Test
	public void walkingIntoASurvivorRescuesIt() throws Exception {
		Game.play();
		Game.teleport(25, 4);
		Actor survivor = Game.find(Actor.tiledActors, 74);
		Game.hold(Game.RIGHT, 6);
		assertEquals(1, Actor.itemCount);
		assertEquals(-1, survivor.type);
		assertEquals(15, AnimationEngine.cutsceneId);
		assertEquals(3, Actor.gameMode);
	}

	@Test
	public void hazardHurtsAndPushesAndAnEffectEndsAndIsFreed() throws Exception {
		Game.play();
		Game.teleport(46, 9);
		Actor hazard = Game.find(Actor.spriteActors, 26);
		Game.hold(Game.RIGHT, 14);
		assertEquals(80, Game.lead().targetHealth);
		assertTrue(Game.lead().x > hazard.x + 8);
		// the spark it shows plays once and is released by the drawing
		assertTrue(hazard.systemHandle >= 0);
		for (int i = 0; i < 7; i++) {
			Game.screen();
		}
		assertEquals(-1, hazard.systemHandle);
	}

	@Test
	public void movingPlatformCarriesTheLead() throws Exception {
		Game.play();
		Game.teleport(75, 6);
		Actor platform = Game.find(Actor.spriteActors, 27);
		while (platform.state != 1 || platform.x > platform.lastX + 4) {
			Game.frames(1);
		}
		Game.hold(Game.RIGHT, 3);
		Game.frames(40);
		assertTrue(Game.lead().platformFlag);
		assertEquals(platform.x - 16, Game.lead().x);
		assertEquals(6, Game.row(Game.lead()));
	}

	@Test
	public void deathEndsTheGame() throws Exception {
		Game.play();
		Game.lead().targetHealth = 10;
		Game.teleport(46, 9);
		Game.hold(Game.RIGHT, 14);
		Game.frames(40);
		Game.endScreenLeadsToMenu();
	}

	@Test
	public void transitionsWaitForTheirAnimationActionsEnterStatesAndResetFlagsOnAChange() throws Exception {
		Game.play();
		// turning waits for its two-tick animation before standing
		Game.press(Game.LEFT);
		assertEquals(41, Game.lead().state);
		Game.frames(1);
		assertEquals(41, Game.lead().state);
		Game.frames(1);
		assertEquals(0, Game.lead().state);
		// an action enters its state; only another state clears the flags
		Game.lead().isStunned = true;
		Game.lead().actionId = 0;
		Game.frames(1);
		assertTrue(Game.lead().isStunned);
		Game.lead().actionId = 40;
		Game.frames(1);
		assertEquals(40, Game.lead().state);
		assertFalse(Game.lead().isStunned);
		assertEquals(-2, Game.lead().actionId);
	}
}
