/*
 * Checks the rules a match rests on by driving its objects directly: ring and crown scoring, the
 * terrain ray trace, dart flight, the computer's choice of dart, the winning condition, the
 * special darts, level loading and fixed-point acos. Coordinates are 16.16 fixed point, with 65536
 * as one unit, as the acos checks show. One lawn match is started and its loop stopped, so each
 * test calls update and the scoring methods itself. Before each test every dart is removed and the
 * mode and wind are reset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules a match rests on, on a lawn match whose game loop is stopped so the test drives it. */
public class RulesTest {

	static GameScreen screen;

	@BeforeClass
	public static void pausedMatch() throws Exception {
		LawnDarts game = Phone.start();
		screen = MatchTest.startMatch("Lawn darts");
		// With the loop stopped, only the test moves the world; the pause lets a frame in progress
		// finish.
		game.canvas.stop();
		Thread.sleep(200);
	}

	@Before
	public void noDarts() {
		// Each dispose takes the dart out of Dart.darts, so the list shrinks and the loop ends.
		while (!Dart.darts.isEmpty()) {
			((Dart) Dart.darts.elementAt(0)).dispose();
		}
		// Mode 0 scores by rings; the crown test sets mode 2 itself.
		screen.gameMode = 0;
		screen.world.setWind(VecMath.zero);
	}

	/** A dart of the player lying at this offset from the target's centre. */
	static Dart dart(int player, int kind, int x, int y) {
		Dart d = new Dart(screen.stage);
		d.setThrow(screen.players[player], kind);
		screen.world.addChild(d);
		d.setPosition(new Vec3(screen.targetCenter.x + x, screen.targetCenter.y + y, 0));
		d.location.set(d.position);
		return d;
	}

	@Test
	public void ringScoringGivesTwoInsideTheYellowRingAndOneInsideTheRed() {
		assertEquals(2, screen.scoreDart(dart(0, 0, 0, 0)));
		assertEquals(2, screen.scoreDart(dart(0, 0, GameScreen.BULLSEYE_RANGE - 300, 0)));
		assertEquals(1, screen.scoreDart(dart(0, 0, 0, GameScreen.BULLSEYE_RANGE + 300)));
		assertEquals(0, screen.scoreDart(dart(1, 0, GameScreen.NEAR_RANGE + 300, 0)));
		// Player 0 has 2 + 2 + 1 = 5, and player 1's only dart lies beyond NEAR_RANGE.
		assertEquals(5, screen.scorePlayer(0));
		assertEquals(0, screen.scorePlayer(1));
	}

	@Test
	public void crownDartsScoreOnlyTheDartsCloserThanEveryOpponentDart() {
		// Player 0's dart at 2000 is closer than player 1's at 5000 and scores 1. Player 1's dart
		// at 5000 loses to that 2000, and player 0's at 9000 loses to the 5000, so both score 0.
		screen.gameMode = 2;
		dart(1, Dart.KIND_CROWN, 10, 0);
		Dart nearest = dart(0, 0, 0, 2000);
		Dart second = dart(1, 0, 0, 5000);
		Dart third = dart(0, 0, 9000, 0);
		assertEquals(1, screen.scoreDart(nearest));
		assertEquals(0, screen.scoreDart(second));
		assertEquals(0, screen.scoreDart(third));
	}

	@Test
	public void theRayTraceFindsTheGroundOfTheLevelsCollisionFile() {
		Vec3 normal = new Vec3();
		// The trace returns a 16.16 fraction: 32768 is 0.5, so this downward ray meets the ground
		// half way, and -65536 (-1) is the result for the upward ray that hits nothing.
		int t = screen.terrain.traceRay(new Vec3(0, 0, 262144), new Vec3(0, 0, -262144), 0, normal);
		assertEquals(32768, t, 100);
		assertTrue(normal.isEqualTo(VecMath.unitZ));
		assertEquals(-65536, screen.terrain.traceRay(new Vec3(0, 0, 262144), new Vec3(65536, 0, 65536), 0, normal));
	}

	static Dart launch() {
		Dart d = new Dart(screen.stage);
		d.setThrow(screen.players[0], Dart.KIND_DART);
		screen.world.addChild(d);
		d.setPosition(new Vec3(0, VecMath.milliToFixed(800), VecMath.milliToFixed(300)));
		d.setVelocity(new Vec3(0, -VecMath.milliToFixed(1600), VecMath.milliToFixed(1600)));
		d.launch();
		// At most 500 steps of 10 ms, five seconds of flight, so a dart that never lands cannot
		// hang the test.
		for (int i = 0; i < 500 && d.stage == Dart.STATE_FLYING; i++) {
			screen.world.update(10);
		}
		return d;
	}

	@Test
	public void aDartFliesUnderGravityAndTheWindAndSticksInTheGround() {
		Dart calm = launch();
		// The wind of 3 units along x applies to the second throw only; noDarts resets it before
		// the next test.
		screen.world.setWind(new Vec3(VecMath.intToFixed(3), 0, 0));
		Dart windy = launch();
		assertEquals(Dart.STATE_STUCK, calm.stage);
		assertEquals(Dart.STATE_STUCK, windy.stage);
		// The calm dart sticks at ground level past y = -1 unit with no sideways drift, while the
		// wind carries the other more than a tenth of a unit along x.
		assertEquals(0, calm.location.z, VecMath.milliToFixed(60));
		assertTrue(calm.location.y < -VecMath.milliToFixed(1000));
		assertEquals(0, calm.location.x, VecMath.milliToFixed(10));
		assertTrue(windy.location.x > VecMath.milliToFixed(100));
	}

	@Test
	public void theComputerPicksItsDartFromTheScoreAndWhatItHasLeft() {
		ThrowController computer = screen.players[1];
		int[] expected = { Dart.KIND_NUKE, Dart.KIND_FIRE, Dart.KIND_BOMB };
		computer.dartCounts[5] = computer.dartCounts[6] = computer.dartCounts[4] = 1;
		// Each pass rebuilds the same losing position, with two opponent darts at the centre and
		// four throws gone, so the picks show the order in which the computer spends its special
		// darts when behind.
		for (int i = 0; i < expected.length; i++) {
			noDarts();
			dart(0, 0, 0, 0);
			dart(0, 0, 0, 0);
			screen.throwCount = 4;
			// State 0 with nextState 2 makes update(0) enter state 2, where the assertions find
			// the chosen dart.
			computer.state = 0;
			computer.nextState = 2;
			computer.update(0);
			assertEquals(expected[i], computer.activeDart.kind);
			assertEquals(0, computer.dartCounts[expected[i]]);
		}
		noDarts();
		// With only its own dart at the centre, it picks the magnet instead.
		dart(1, 0, 0, 0);
		computer.dartCounts[2] = 1;
		computer.state = 0;
		computer.nextState = 2;
		computer.update(0);
		assertEquals(Dart.KIND_MAGNET, computer.activeDart.kind);
	}

	@Test
	public void theFirstTo21AndAheadWinsTheMatch() {
		// Each row holds player 0's score, player 1's score and the state that follows state 8: 12
		// for 21-20, 11 for a 21-21 tie or for 20-19 below 21, and 14 when player 1 leads 23-22.
		int[][] cases = { { 21, 20, 12 }, { 21, 21, 11 }, { 20, 19, 11 }, { 22, 23, 14 } };
		for (int[] c : cases) {
			screen.players[0].score = c[0];
			screen.players[1].score = c[1];
			// State 0 with nextState 8 makes update enter state 8, where the result is checked.
			screen.state = 0;
			screen.nextState = 8;
			screen.update(1);
			assertEquals(c[2], screen.nextState);
		}
	}

	@Test
	public void specialDartsActOnTheDartsAroundThem() {
		Dart near = dart(1, 0, 0, 0);
		Dart far = dart(1, 0, 0, Dart.BLAST_RADIUS * 2);
		Dart bomb = dart(0, Dart.KIND_BOMB, 1000, 0);
		// The bomb takes away itself and the dart beside it, but not the one at twice
		// BLAST_RADIUS; resolveHit returns 3.
		assertEquals(3, bomb.resolveHit(0));
		assertFalse(Dart.darts.contains(near) || Dart.darts.contains(bomb));
		assertTrue(Dart.darts.contains(far));

		Dart crown = dart(1, Dart.KIND_CROWN, VecMath.milliToFixed(100), 0);
		dart(0, 0, 0, 0);
		// The nuke leaves only the crown on the field.
		dart(1, Dart.KIND_NUKE, 0, 0).resolveHit(0);
		assertEquals(1, Dart.darts.size());
		crown.resolveHit(0);
		// A crown that resolves becomes the target, so the centre moves to it.
		assertTrue(screen.targetCenter.isEqualTo(crown.position));

		Dart pulled = dart(0, 0, VecMath.milliToFixed(200), 0);
		Dart magnet = dart(1, Dart.KIND_MAGNET, 0, 0);
		magnet.resolveHit(1);
		assertEquals(Dart.STATE_MAGNET, magnet.stage);
		// When the cooldown ends, the magnet pulls the dart to BOND_LENGTH from itself and is
		// done.
		magnet.onCooldownExpired();
		assertEquals(Dart.BOND_LENGTH, VecMath.distance(pulled.position, magnet.position), 200);
		assertEquals(Dart.STATE_DONE, magnet.stage);

		Dart burnt = dart(0, 0, 0, VecMath.milliToFixed(100));
		Dart fire = dart(1, Dart.KIND_FIRE, 0, 0);
		// Once set to done, the flame takes away the three darts around it, while the fire dart
		// and the crown stay.
		fire.stage = Dart.STATE_DONE;
		fire.spawnFlame();
		assertFalse(Dart.darts.contains(burnt) || Dart.darts.contains(pulled) || Dart.darts.contains(magnet));
		assertTrue(Dart.darts.contains(fire) && Dart.darts.contains(crown));

		int before = Dart.darts.size();
		Dart splitter = dart(0, Dart.KIND_SPLITTER, 0, 0);
		splitter.setVelocity(new Vec3(0, -65536, 65536));
		// The splitter adds three darts to the field when its cooldown ends.
		splitter.onCooldownExpired();
		assertEquals(before + 3, Dart.darts.size());

		Dart laser = dart(0, Dart.KIND_LASER, 0, 0);
		laser.setVelocity(new Vec3(0, -65536, 65536));
		// The first cooldown end fixes the laser to a plane with no gravity; the second frees it,
		// still moving forward and up.
		laser.onCooldownExpired();
		assertTrue(laser.attached);
		assertNotNull(laser.plane);
		assertEquals(0, laser.gravityScale);
		laser.onCooldownExpired();
		assertFalse(laser.attached);
		assertNull(laser.plane);
		assertTrue(laser.velocity.y < 0 && laser.velocity.z > 0);
	}

	@Test
	public void eachLevelLoadsItsGroundTargetAndWind() {
		String[] levels = { "lawn", "forest", "ocean", "moon" };
		for (int i = 0; i < levels.length; i++) {
			// Setting up the match and showing the screen loads the level's files again.
			screen.setUpMatch(0, 0, "sally", "rick", levels[i]);
			screen.onShow();
			assertEquals(2, screen.terrain.nodes.length);
			// The target lies 1.5 units away on the lawn, 2 on the moon and 1.4 on the rest;
			// gravity is 1.0 on the moon and 2.5 elsewhere.
			assertEquals(-VecMath.milliToFixed(i == 0 ? 1500 : i == 3 ? 2000 : 1400), screen.targetCenter.y, 200);
			assertEquals(0, screen.targetCenter.z, VecMath.milliToFixed(60));
			assertEquals(-VecMath.milliToFixed(i == 3 ? 1000 : 2500), screen.world.gravity.z);
			assertNotNull(screen.musicName);
		}
	}

	@Test
	public void fixedAcosGivesTheAngleOfACosineOverTheWholeHalfTurn() {
		// In 16.16, acos(1) = 0, acos(0) = pi/2 = 102944 and acos(-1) = pi = 205887, each within
		// 300.
		assertEquals(0, VecMath.fixedAcos(65536), 300);
		assertEquals(102944, VecMath.fixedAcos(0), 300);
		assertEquals(205887, VecMath.fixedAcos(-65536), 300);
	}
}
