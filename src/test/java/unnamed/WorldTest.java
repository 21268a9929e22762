/*
 * Each test starts a game through the Game helpers and reads static world state: the zone tables
 * and tiles of the generated world, a zone reloaded with its actors where they were, and string
 * and property lookups with their answers for missing ids.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WorldTest {
	@Test
	public void newGameLoadsTheGeneratedWorld() throws Exception {
		Game.newGame(1);
		assertEquals(9, Actor.zoneLeft.length);
		assertEquals(99, Actor.zoneLeft[3]);
		assertEquals(33, Actor.zoneTop[4]);
		assertFalse(Actor.activeFlags[5]);
		// the start room: walls, the ladder to the shelf, the flood trigger, the leads on their tiles
		assertEquals(0, Actor.zoneIndex);
		assertEquals(33, Actor.mapColumns);
		assertEquals(1, Actor.getTileType(0, 0));
		assertEquals(7, Actor.getTileType(5, 24));
		assertEquals(2, Actor.getTileType(9, 24));
		// The mask keeps the low six bits of the sensor value, 0 to 63, dropping the top two.
		assertEquals(12, Actor.getSensor(9, 12) & 0x3f);
		assertEquals(3, Game.col(Actor.mainActor));
		assertEquals(9, Game.row(Actor.mainActor));
		assertEquals(58, Game.col(Actor.partnerActor));
		assertEquals(45, Game.find(Actor.spriteActors, 45).type);
	}

	@Test
	public void leavingAZoneLoadsTheNextAndReturningFindsItsActorsAsTheyWere() throws Exception {
		Game.play();
		Game.teleport(74, 6);
		assertEquals(2, Actor.zoneIndex);
		Game.frames(20);
		Actor platform = Game.find(Actor.spriteActors, 27);
		int left = platform.worldX;
		// After 20 frames the platform is more than 30 px right of tile 77's left edge, pixel
		// 1232, so worldX exceeds 1262.
		assertTrue(left > 77 * 16 + 30);
		Game.teleport(60, 9);
		assertEquals(1, Actor.zoneIndex);
		// Zone 1 loads no type-27 actor, so find returns null.
		assertEquals(null, Game.find(Actor.spriteActors, 27));
		Game.teleport(74, 6);
		platform = Game.find(Actor.spriteActors, 27);
		// The 6 px tolerance allows for the frames teleport runs after the return.
		assertTrue(Math.abs(platform.worldX - left) <= 6);
		// the sign of the first room, back in its shown state, does not show the start message again
		Game.teleport(5, 9);
		assertEquals(0, Game.find(Actor.spriteActors, 45).state);
		assertFalse(Actor.showMessage);
	}

	@Test
	public void stringsAndPropertiesAnswerByIdAndMinusOneOrEmptyWhereAbsent() throws Exception {
		Game.newGame(1);
		assertEquals("Map", AnimationEngine.getString(111));
		assertEquals("Rescued:", AnimationEngine.getString(112));
		// Ids beyond either end of the table give an empty string rather than an exception.
		assertEquals("", AnimationEngine.getString(5000));
		assertEquals("", AnimationEngine.getString(-1));
		assertEquals(20, AnimationEngine.readProperty(6, 1));
		assertEquals(20, AnimationEngine.readPropertyByte(6, 1));
		// -1 answers both a second argument past the end and a first argument of 50;
		// readPropertyBoolean gives false for the latter.
		assertEquals(-1, AnimationEngine.readProperty(6, 100));
		assertEquals(-1, AnimationEngine.readProperty(50, 0));
		assertTrue(AnimationEngine.readPropertyBoolean(7, 0));
		assertFalse(AnimationEngine.readPropertyBoolean(50, 0));
	}
}
