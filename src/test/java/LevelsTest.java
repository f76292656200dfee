/*
 * Steps the level chooser from level 1 to another page (text id 71) and back, then plays level 1
 * to a 2 : 0 win. It checks that the first two bytes of stored record 0 hold that score and that
 * the current level moved on. Text ids on the first and fifth items tell the pages apart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** The level chooser, a level played to its result, and the record kept. */
public class LevelsTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	/**
	 * Returns the first line of the second item's text, or an empty string while no menu takes
	 * keys.
	 */
	static String title() throws Exception {
		Object[] items = Midlet.menuItems();
		Object text = items != null && items.length > 1 && items[1] != null ? Midlet.get(items[1], "payload") : null;
		return text instanceof String[] ? ((String[]) text)[0] : "";
	}

	@Test
	public void aWonLevelShowsItsResultAndIsRecorded() throws Exception {
		Midlet.chooseFromMainMenu(0);
		Midlet.until(() -> !Midlet.onMainMenu() && Midlet.line(0) == 1, 5000);
		assertEquals("level 1 not played", 64, Midlet.line(4));
		Midlet.press(Midlet.LEFT);
		Midlet.until(() -> Midlet.line(0) == 71, 5000);
		Midlet.press(Midlet.RIGHT);
		Midlet.until(() -> Midlet.line(0) == 1 && Midlet.line(4) == 64, 5000);

		Midlet.press(Midlet.LEFT_SOFT);
		Object match = Midlet.awaitScene("GameScreen2", 20000);
		// Plays to full time with the score forced to 2 : 0 for our side.
		Midlet.playToFullTime(match, 2, 0);
		Midlet.until(() -> Midlet.get("GameScreen", "currentScene") != match && Midlet.line(0) == 65, 30000);
		assertArrayEquals(new byte[] { 2, 0 }, java.util.Arrays.copyOf((byte[]) Midlet.call("ResourceStore", "loadData", 0), 2));
		assertEquals("level 2 is next", (byte) 1, Midlet.get(Midlet.main, "currentLevel"));

		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.until(() -> Midlet.line(0) == 1 && Midlet.line(4) == 64, 10000);
		// Back on the chooser, presses LEFT until a title starting with "1." shows. That page's
		// fifth item must now carry text id 65 instead of the 64 it showed before the win.
		Midlet.until(() -> {
			if (!title().startsWith("1.")) {
				Midlet.press(Midlet.LEFT);
			}
			return Midlet.line(4) == 65;
		}, 10000);
	}
}
