import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** A friendly match set up with the pickers, with back stepping back. */
public class FriendlyMatchTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	/** The label id of the picker on screen, -1 when the setup page shows no picker. */
	static short picker() throws Exception {
		Object[] items = Midlet.menuItems();
		// The picker is item 1 of a page with at least three items; kind 2 marks it, and its
		// imageIndex holds the label id.
		return items == null || items.length < 3 || items[1] == null || (Integer) Midlet.get(items[1], "kind") != 2 ? -1
				: (Short) Midlet.get(items[1], "imageIndex");
	}

	/**
	 * Confirms the current picker with the left soft key and waits for the picker with the given
	 * label.
	 */
	static void next(int label) throws Exception {
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.until(() -> picker() == label, 5000);
	}

	@Test
	public void pickedTeamsAndPitchArePlayedAndBackStepsBack() throws Exception {
		Midlet.chooseFromMainMenu(1);
		next(77);
		next(78);
		// Going back from picker 78 returns to picker 77.
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.until(() -> picker() == 77, 5000);
		// RIGHT moves each pick one choice on, which the asserts below expect as team 1 and pitch
		// 1.
		Midlet.press(Midlet.RIGHT);
		next(78);
		next(79);
		Midlet.press(Midlet.RIGHT);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.awaitScene("GameScreen2", 20000);
		assertArrayEquals("your team, then the opponent", new byte[] { 1, 0 }, (byte[]) Midlet.get("Piece", "teamIds"));
		assertEquals("the second pitch", (byte) 1, Midlet.get("GameScreen2", "worldIndex"));
	}
}
