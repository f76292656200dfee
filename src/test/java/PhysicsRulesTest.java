/*
 * Exercises the game's Actor and Cursor physics one call at a time, on objects built here after
 * the MIDlet reaches its main menu. Drag, gravity and landing are checked through updatePhysics
 * with hand-made parameter arrays. Swept hits are checked through collidesWith, wall and post
 * responses through onHit with the match's line tables, and cell weights through setPosition on
 * the board grid.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The physics the match rests on: drag, gravity and bounces, collisions, walls, ball cells. */
public class PhysicsRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
		Midlet.toMainMenu();
	}

	/** An actor with the ball's sheet (radius 4, height 8) at x, y, z. */
	static Object actor(int x, int y, int z) throws Exception {
		Object actor = Midlet.create("Actor", ((Object[]) Midlet.get("GameScreen2", "sprites"))[4]);
		Midlet.call(actor, "setPosition", x, y, z);
		return actor;
	}

	/**
	 * Returns the actor's own array, not a copy, so tests set speeds by writing into it.
	 */
	static int[] vel(Object actor) throws Exception {
		return (int[]) Midlet.get(actor, "vel");
	}

	static int[] pos(Object actor) throws Exception {
		return (int[]) Midlet.get(actor, "pos");
	}

	@Test
	public void groundedActorsSlowDownAndStopAirborneOnesFallAndBounce() throws Exception {
		Object actor = actor(0, 0, 0);
		// With these parameters x goes from 1000 to 1000 × 128/256 = 500, then to 250 with the
		// second factor, and the position moves by 250. y goes 300 to 150 to 75, under the 100
		// stop speed, so it becomes 0. z stays 0 while grounded.
		Midlet.set(actor, "physParams", new short[] { 128, 128, 100, 50, -400, -128, 0 });
		vel(actor)[0] = 1000;
		vel(actor)[1] = 300;
		vel(actor)[2] = 500;
		Midlet.call(actor, "updatePhysics");
		assertArrayEquals("drag and ground drag; below the stop speed stops; z stays on the floor",
				new int[] { 250, 0, 0 }, vel(actor));
		assertArrayEquals(new int[] { 250, 0, 0 }, pos(actor));

		// With flag 32 the actor is airborne. Its z speed of 1000 loses 50 to gravity, giving 950,
		// then halves with drag to 475.
		Midlet.call(actor, "setFlags", 32, true);
		vel(actor)[2] = 1000;
		Midlet.call(actor, "updatePhysics");
		assertEquals("gravity, then drag", 475, vel(actor)[2]);

		// A landing at -2000 bounces back up, keeps the actor at or above the floor and keeps flag
		// 32 set.
		Midlet.call(actor, "setPosition", 0, 0, 100);
		vel(actor)[2] = -2000;
		Midlet.call(actor, "updatePhysics");
		assertTrue("a fast landing bounces up", vel(actor)[2] > 0);
		assertTrue(pos(actor)[2] >= 0);
		assertTrue((Boolean) Midlet.call(actor, "hasAllFlags", 32));

		// At -300 the actor lands instead: z speed and height become 0 and flag 32 is cleared.
		Midlet.call(actor, "setPosition", 0, 0, 100);
		vel(actor)[2] = -300;
		Midlet.call(actor, "updatePhysics");
		assertEquals("a slow one lands", 0, vel(actor)[2]);
		assertEquals(0, pos(actor)[2]);
		assertFalse((Boolean) Midlet.call(actor, "hasAllFlags", 32));
	}

	@Test
	public void movesHitActorsTheyReachOrPassThrough() throws Exception {
		Object target = actor(10000, 0, 0);
		Object mover = actor(0, 0, 0);
		// The mover sweeps from its position to the given end point, with 256 passed as the last
		// argument each time. The target at x 10000 counts when the end lies within reach or the
		// path crosses it. It does not count when the path stops 5000 short, or passes 5000 to the
		// side or above.
		int r = 256;
		assertFalse("stops short", (Boolean) Midlet.call(mover, "collidesWith", target, 5000, 0, 0, r));
		assertTrue("ends inside", (Boolean) Midlet.call(mover, "collidesWith", target, 9500, 0, 0, r));
		assertTrue("passes through", (Boolean) Midlet.call(mover, "collidesWith", target, 20000, 0, 0, r));
		assertFalse("passes beside", (Boolean) Midlet.call(mover, "collidesWith", target, 20000, 5000, 0, r));
		assertFalse("passes above", (Boolean) Midlet.call(actor(0, 0, 5000), "collidesWith", target, 20000, 0, 5000, r));
		Object on = actor(10100, 100, 0);
		// An actor that starts and ends overlapping the target, a move of zero length, also
		// collides.
		assertTrue("already inside", (Boolean) Midlet.call(on, "collidesWith", target, 10100, 100, 0, r));
	}

	@Test
	public void theBallBouncesOffBoardWallsAndStopsAtOthers() throws Exception {
		// A bare Cursor with its own parameters. Only the x speed and position matter in the onHit
		// cases.
		Object ball = Midlet.create("Cursor");
		int[][] walls = (int[][]) Midlet.get("GameScreen2", "obstacleLines");
		int wallX = walls[1][0];
		Midlet.set(ball, "physParams", new short[] { 246, 248, 75, 240, -400, -200, 0, 0 });
		// The ball starts 500 before the wall at walls[1][0], and its x is then set 300 past it,
		// as if one move crossed. onHit reflects it to 300 before the wall and turns x speed 1000
		// into -782, matching 1000 × -200 shifted right by 8.
		Midlet.call(ball, "setPosition", wallX - 500, 100 << 8, 0);
		pos(ball)[0] = wallX + 300;
		vel(ball)[0] = 1000;
		Midlet.call(ball, "onHit", walls, 1, new int[] { wallX, 100 << 8, 0 }, 0);
		assertEquals("mirrored across the wall", wallX - 300, pos(ball)[0]);
		assertEquals("reversed and damped", -782, vel(ball)[0]);

		int[][] goal = (int[][]) Midlet.get("GameScreen2", "goalLines");
		// Against goalLines the same crossing stops the ball one unit before the post's x with x
		// speed 0 instead of bouncing.
		Midlet.call(ball, "setPosition", goal[0][0] - 500, goal[0][1] - 100, 0);
		pos(ball)[0] = goal[0][0] + 300;
		vel(ball)[0] = 1000;
		Midlet.call(ball, "onHit", goal, 0, new int[] { goal[0][0], goal[0][1] - 100, 0 }, 0);
		assertEquals("stopped at the post", goal[0][0] - 1, pos(ball)[0]);
		assertEquals(0, vel(ball)[0]);
	}

	@Test
	public void theBallWeighsTheFourCellsAroundIt() throws Exception {
		Object ball = Midlet.create("Cursor");
		int left = (Integer) Midlet.get("GameScreen2", "boardLeft");
		int top = (Integer) Midlet.get("GameScreen2", "boardTop");
		int w = (Integer) Midlet.get("GameScreen2", "cellWidth");
		int h = (Integer) Midlet.get("GameScreen2", "cellHeight");
		// The centre of the cell in column 1, row 2. With five cells to a row the indices are 11,
		// 12, 16 and 17: 2 × 5 + 1 = 11, then the cells right, below and below-right. The whole
		// weight, 1024, sits on the first.
		Midlet.call(ball, "setPosition", left + w / 2 + w, top + h / 2 + 2 * h, 0);
		assertArrayEquals("centre of the cell in row 2, column 1", new byte[] { 11, 12, 16, 17 }, (byte[]) Midlet.get(ball, "tileIndices"));
		assertArrayEquals(new short[] { 1024, 0, 0, 0 }, (short[]) Midlet.get(ball, "tileWeights"));
		// Moving up half a cell to the row boundary splits the weight about 512 and 512 between
		// the first and third indices, which lie one row apart. Nothing goes to the other column.
		Midlet.call(ball, "setPosition", left + w + w / 2, top + h * 2, 0);
		short[] half = (short[]) Midlet.get(ball, "tileWeights");
		assertEquals("half way up to the row above", 512, half[0], 1);
		assertEquals(512, half[2], 1);
		assertEquals(0, half[1] + half[3]);
		// Position 0, 0 lies off the board, so the ball clamps to the corner cells 0, 1, 5 and 6
		// with the full weight on the first.
		Midlet.call(ball, "setPosition", 0, 0, 0);
		assertArrayEquals("off the board it takes the corner cell", new byte[] { 0, 1, 5, 6 }, (byte[]) Midlet.get(ball, "tileIndices"));
		assertEquals(1024, ((short[]) Midlet.get(ball, "tileWeights"))[0]);
	}
}
