/*
 * Plays one match of level 1 through a chain of waits. Fire is pressed until the ball leaves its
 * kick-off spot, and RIGHT is held on the target piece until it has moved over 1000. The ball is
 * set rolling over the far goal line until our score is 1. Finally the half timer is cut until
 * flag 0x40000000 is set and the ends are checked swapped.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Walk-in, kick-off, steering, a goal, and the ends swapped at half time. */
public class MatchTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	/**
	 * Returns a copy, because the actor changes its pos array in place while the test compares old
	 * and new positions.
	 */
	static int[] pos(Object actor) throws Exception {
		return ((int[]) Midlet.get(actor, "pos")).clone();
	}

	@Test
	public void aKickedOffMatchIsSteeredScoredAndSwapsEndsAtHalfTime() throws Exception {
		Object match = Midlet.startLevelMatch();
		Midlet.until(() -> (Integer) Midlet.get("GameScreen2", "introTimer") == -1, 30000);
		Object ball = Midlet.get("GameScreen2", "ball");
		int[] spot = pos(ball);
		Midlet.until(() -> {
			Midlet.press(Midlet.FIRE);
			return pos(ball)[1] != spot[1] || pos(ball)[0] != spot[0];
		}, 10000);

		// steer our piece nearest the ball to the right
		Object canvas = Midlet.get("GameScreen", "instance");
		Midlet.until(() -> {
			Object piece = Midlet.get("GameScreen2", "target");
			// Waits while there is no target piece or an aim point is set. Only then is RIGHT held
			// for 600 ms and the piece's x checked to have grown by more than 1000.
			if (piece == null || Midlet.get("GameScreen2", "aimPoint") != null) {
				Thread.sleep(100);
				return false;
			}
			int x = pos(piece)[0];
			Midlet.call(canvas, "keyPressed", Midlet.RIGHT);
			Thread.sleep(600);
			Midlet.call(canvas, "keyReleased", Midlet.RIGHT);
			return pos(piece)[0] > x + 1000;
		}, 40000);

		// the ball rolling over the far goal line counts for us
		Midlet.until(() -> {
			// Fire is pressed until no piece is selected and canPlay holds, before the ball is
			// moved by hand.
			if (Midlet.get("GameScreen2", "selected") == null && (Boolean) Midlet.call("GameScreen2", "canPlay")) {
				return true;
			}
			Midlet.press(Midlet.FIRE);
			return false;
		}, 30000);
		// Coordinates are shifted left by 8 here, as in the level tables. The ball starts at 300,
		// 844 shifted, with a y speed of 600 only.
		Midlet.call(ball, "setPosition", 300 << 8, 844 << 8, 0);
		int[] vel = (int[]) Midlet.get(ball, "vel");
		vel[0] = 0;
		vel[1] = 600;
		vel[2] = 0;
		int[] scores = (int[]) Midlet.get("GameScreen2", "scores");
		Midlet.until(() -> scores[0] == 1, 5000);
		assertEquals(0, scores[1]);

		int[] ends = ((int[]) Midlet.get("GameScreen2", "sideOrder")).clone();
		Midlet.until(() -> {
			// Each poll caps halfTimer at 2 so the half ends soon. Fire is pressed until flag
			// 0x40000000, the one playToFullTime treats as the second half, is set.
			Midlet.set("GameScreen2", "halfTimer", Math.min(2, (Integer) Midlet.get("GameScreen2", "halfTimer")));
			Midlet.press(Midlet.FIRE);
			return (Boolean) Midlet.call(match, "hasAllFlags", 0x40000000);
		}, 60000);
		assertNotEquals("ends swapped", ends[0], ((int[]) Midlet.get("GameScreen2", "sideOrder"))[0]);
	}
}
