/*
 * Opens the pause menu in a level 1 match and checks the match is kept as the menu's child. It
 * switches option 5 on the options page inside the match. It then picks text id 110 and confirms
 * with the left soft key, which ends on the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu of a match, its options, and quitting after confirmation. */
public class PauseMenuTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	/** Moves the pause menu's selection to the item with the given text id and picks it. */
	static void pick(int text) throws Exception {
		// Presses DOWN until the selected item's text id equals the one wanted, then FIRE. The
		// poll returns false while no menu takes keys or nothing is selected.
		Midlet.until(() -> {
			Object menu = Midlet.get("GameScreen", "currentScene");
			Object[] items = Midlet.menuItems();
			int selected = (Integer) Midlet.get(menu, "selectedIndex");
			if (items == null || selected < 0) {
				return false;
			}
			boolean here = Midlet.line(selected) == text;
			Midlet.press(here ? Midlet.FIRE : Midlet.DOWN);
			return here;
		}, 10000);
	}

	@Test
	public void optionsChangeInTheMatchAndQuitEndsItAfterConfirmation() throws Exception {
		Object match = Midlet.startLevelMatch();
		Midlet.openPauseMenu();
		assertSame("the match shows under the menu", match, Midlet.get(Midlet.get("GameScreen", "currentScene"), "child"));

		pick(7);
		// The options page inside a match has four items, where the main menu's options page has
		// three.
		Midlet.until(() -> Midlet.menuItems() != null && Midlet.menuItems().length == 4, 5000);
		Midlet.press(Midlet.RIGHT);
		assertEquals("mini map switched off", 1, Midlet.option(5));
		// The right soft key closes options, and the pause menu with text id 87 must show again.
		Midlet.press(Midlet.RIGHT_SOFT);

		Midlet.until(() -> Midlet.line(0) == 87, 5000);
		pick(110);
		Midlet.until(() -> Midlet.line(0) == 111, 5000);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.until(Midlet::onMainMenu, 20000);
	}
}
