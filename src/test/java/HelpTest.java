/*
 * Opens help from the main menu and waits for text id 89 on the first item. It checks the item
 * count and that the second item begins like string 90, then scrolls once and leaves with the
 * right soft key.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The help pages with the action icons and team moves. */
public class HelpTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	@Test
	public void helpShowsItsPagesAndScrolls() throws Exception {
		Midlet.chooseFromMainMenu(2);
		Midlet.until(() -> Midlet.line(0) == 89, 5000);
		Object menu = Midlet.get("GameScreen", "currentScene");
		assertEquals("heading, texts, 10 actions, heading, 5 team moves", 36, Midlet.menuItems().length);
		assertEquals(Midlet.string(90).substring(0, 8), ((String[]) Midlet.get(Midlet.menuItems()[1], "payload"))[0].substring(0, 8));
		// The array is kept and read again after the key, so its index 8 must change in place.
		int[] scroll = (int[]) Midlet.get(menu, "targetCoords");
		Midlet.press(Midlet.DOWN);
		assertTrue("a page further down", scroll[8] < 0);
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.until(Midlet::onMainMenu, 10000);
	}
}
