/*
 * Starts the level 1 match, waits out the intro and presses fire until canPlay is true. The pause
 * menu is opened once for both tests. One test moves a fresh actor across the map's left edge to
 * check visibility against its frame radius. The other places a piece beside the motionless ball
 * and makes the ball's bounce timer run out in a single update.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Rules of a match in play, checked with its pause menu open so that nothing moves meanwhile. */
public class MatchRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
		Midlet.startLevelMatch();
		Midlet.until(() -> (Integer) Midlet.get("GameScreen2", "introTimer") == -1, 30000);
		Midlet.until(() -> {
			Midlet.press(Midlet.FIRE);
			return (Boolean) Midlet.call("GameScreen2", "canPlay");
		}, 30000);
		Midlet.openPauseMenu();
	}

	@Test
	public void anActorIsVisibleWhileAnyOfItOverlapsTheMap() throws Exception {
		// r is the frame radius. At left - r/2 the frame still reaches r/2 onto the map and is
		// visible, while at left - 2r it ends r short of the edge.
		Object actor = PhysicsRulesTest.actor(0, 0, 0);
		int r = (Integer) Midlet.call(actor, "getFrameRadius", Midlet.call(actor, "getFrame"));
		int left = (Integer) Midlet.get("GameScreen", "mapLeft");
		int middle = (Integer) Midlet.get("GameScreen", "mapCenterY");
		Midlet.call(actor, "setPosition", left - r / 2, middle, 0);
		assertTrue("half over the left edge", (Boolean) Midlet.call(actor, "isVisible"));
		Midlet.call(actor, "setPosition", left - 2 * r, middle, 0);
		assertFalse((Boolean) Midlet.call(actor, "isVisible"));
	}

	@Test
	public void theBallKnocksNearbyPiecesAwayWhenItsBounceTimerRunsOut() throws Exception {
		assertTrue((Boolean) Midlet.call("GameScreen2", "canPlay"));
		Object ball = Midlet.get("GameScreen2", "ball");
		Object piece = ((Object[]) ((Object[]) Midlet.get("GameScreen2", "pieces"))[1])[2];
		int[] at = PhysicsRulesTest.pos(ball);
		PhysicsRulesTest.vel(ball)[0] = PhysicsRulesTest.vel(ball)[1] = 0;
		// The piece sits 3000 across and 4000 along from the ball, 5000 away in a 3-4-5 triangle.
		// The ball's speed is zeroed so only the knock changes the piece.
		Midlet.call(piece, "setPosition", at[0] + 3000, at[1] + 4000, 0);
		int[] pushed = PhysicsRulesTest.vel(piece);
		pushed[0] = 0;
		pushed[1] = 1000;
		pushed[2] = 0;
		// A bounce timer of 1 runs out in this one update, pushing the piece 3000 straight away
		// from the ball. That adds 1800 on x and 2400 on y to its own 0 and 1000, so the expected
		// speed is about 1800, 3400, with 500 on z.
		Midlet.set(ball, "bounceTimer", (short) 1);
		Midlet.call(ball, "update");

		int[] from = PhysicsRulesTest.pos(piece);
		double dx = from[0] - at[0], dy = from[1] - at[1], d = Math.hypot(dx, dy);
		assertEquals("3000 away from the ball, on top of its own motion", 3000 * dx / d, pushed[0], 20);
		assertEquals(1000 + 3000 * dy / d, pushed[1], 20);
		assertEquals(500, pushed[2]);
	}
}
