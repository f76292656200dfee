/*
 * Opens the exit item twice. The first time the right soft key must return to the main menu with
 * the MIDlet not destroyed. The second time the left soft key must destroy it and set
 * exitRequested.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit asks first; no returns to the menu, yes ends the MIDlet. */
public class ExitTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	@Test
	public void exitAsksFirst() throws Exception {
		Midlet.chooseFromMainMenu(5);
		// Text id 12 on the first item marks the question page.
		Midlet.until(() -> Midlet.line(0) == 12, 5000);
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.until(Midlet::onMainMenu, 10000);
		assertFalse((Boolean) Midlet.get(Midlet.main, "destroyed"));

		Midlet.chooseFromMainMenu(5);
		Midlet.until(() -> Midlet.line(0) == 12, 5000);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.until(() -> (Boolean) Midlet.get(Midlet.main, "destroyed"), 10000);
		assertTrue((Boolean) Midlet.get(Midlet.main, "exitRequested"));
	}
}
