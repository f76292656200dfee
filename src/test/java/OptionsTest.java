/*
 * Saves a best result, then opens options and steps the first option with RIGHT, checking that
 * reloading keeps the change. It then chooses reset and confirms with the left soft key. Options,
 * level record 0 and the current level must all be back at their start values.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.BeforeClass;
import org.junit.Test;

/** The options page, an option stepped and saved, and reset progress after confirmation. */
public class OptionsTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	@Test
	public void soundIsSteppedAndSavedAndResetWipesTheRecords() throws Exception {
		Midlet.toMainMenu();
		// updateBest then saveStats leaves a level record, so the null check after the reset shows
		// it was wiped.
		Midlet.call(Midlet.main, "updateBest", 0, 1, 0);
		Midlet.call(Midlet.main, "saveStats");
		Midlet.chooseFromMainMenu(3);
		Midlet.until(() -> Midlet.line(0) == 7, 5000);
		assertEquals("sound and reset: no vibration here, one language", 3, Midlet.menuItems().length);

		Midlet.press(Midlet.RIGHT);
		assertEquals("sound off", 1, Midlet.option(0));
		// Reloading the options from the store shows the change was written and not only held in
		// memory.
		Midlet.call("ResourceStore", "loadOptions", Midlet.main);
		assertEquals("saved", 1, Midlet.option(0));

		Midlet.press(Midlet.DOWN);
		Midlet.press(Midlet.FIRE);
		Midlet.until(() -> Midlet.line(0) == 13, 5000);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.until(() -> Midlet.line(0) == 7, 5000);
		assertEquals("options back to their defaults", 0, Midlet.option(0));
		assertNull("level records wiped", Midlet.call("ResourceStore", "loadData", 0));
		assertEquals((byte) 0, Midlet.get(Midlet.main, "currentLevel"));

		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.until(Midlet::onMainMenu, 10000);
	}
}
