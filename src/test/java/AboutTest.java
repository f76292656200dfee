/*
 * Opens the about page from the main menu and checks that its second item's text starts with
 * string 4 followed by the version given to the start. It then leaves with the right soft key.
 */
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The about page shows the version from the descriptor. */
public class AboutTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("2.7.1");
	}

	@Test
	public void aboutShowsTheMidletVersion() throws Exception {
		Midlet.chooseFromMainMenu(4);
		Midlet.until(() -> Midlet.line(0) == 3, 5000);
		String text = String.join(" ", (String[]) Midlet.get(Midlet.menuItems()[1], "payload"));
		assertTrue(text, text.startsWith(Midlet.string(4) + "2.7.1"));
		Midlet.press(Midlet.RIGHT_SOFT);
		Midlet.until(Midlet::onMainMenu, 10000);
	}
}
