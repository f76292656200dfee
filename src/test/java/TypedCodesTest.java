/*
 * Starts a level match, opens its pause menu and types two codes, each begun with '#': the first
 * sets halfTimer and the second the two scores. Each time it waits for the match fields to show
 * the new values.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Numeric codes typed between two '#', here from the pause menu over a match. */
public class TypedCodesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	@Test
	public void typedCodesSetTheClockAndTheScores() throws Exception {
		Midlet.startLevelMatch();
		Midlet.openPauseMenu();

		Midlet.press('#');
		Midlet.type("8463");
		Midlet.type("5");
		Midlet.until(() -> (Integer) Midlet.get("GameScreen2", "halfTimer") <= 100, 5000);
		assertEquals(100, (int) (Integer) Midlet.get("GameScreen2", "halfTimer"), 5);

		Midlet.press('#');
		Midlet.type("72673");
		Midlet.type("3");
		Midlet.type("2");
		Midlet.until(() -> ((int[]) Midlet.get("GameScreen2", "scores"))[1] == 2, 5000);
		assertArrayEquals(new int[] { 3, 2 }, (int[]) Midlet.get("GameScreen2", "scores"));
	}
}
