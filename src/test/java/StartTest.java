/*
 * Waits for the splash scene to reach state 5, where it asks about sound, then answers with the
 * left soft key. It then checks that sound is on, that the main menu has six items and that the
 * menu's player is the one currently playing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The splash, the sound question, then the main menu with its music. */
public class StartTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	@Test
	public void splashAsksForSoundThenTheMainMenuPlaysItsMusic() throws Exception {
		final Object splash = Midlet.awaitScene("SplashScene", 20000);
		Midlet.until(() -> (Integer) Midlet.get(splash, "state") == 5, 30000);
		Midlet.press(Midlet.LEFT_SOFT);
		Midlet.until(Midlet::onMainMenu, 20000);
		assertEquals("left soft key turns sound on", 0, Midlet.option(0));
		assertEquals(6, ((Object[]) Midlet.get(Midlet.main, "menuItems")).length);
		assertSame("the menu music plays", Midlet.get("ScrollMenu", "soundPlayer"), Midlet.call("Input", "getCurrent"));
	}
}
