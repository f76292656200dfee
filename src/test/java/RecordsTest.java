/*
 * Saves a sound choice and a level record, then restarts under the same MIDlet-Version and checks
 * that both came back. A restart under a new version brings back the defaults instead.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

/** Options and level records survive a restart; another MIDlet-Version starts clean. */
public class RecordsTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	@Test
	public void recordsSurviveARestartButNotANewVersion() throws Exception {
		Midlet.chooseFromMainMenu(3);
		Midlet.until(() -> Midlet.line(0) == 7, 5000);
		// On the screen opened from menu entry 3, RIGHT turns sound off, which sets option 0 to 1.
		Midlet.press(Midlet.RIGHT);
		Midlet.call(Midlet.main, "updateBest", 0, 3, 1);
		Midlet.call(Midlet.main, "saveStats");

		Midlet.restart("1.0.0");
		assertEquals("sound stays off", 1, Midlet.option(0));
		Midlet.toMainMenu();
		byte[] stats = (byte[]) Midlet.get(Midlet.main, "levelStats");
		assertArrayEquals(new byte[] { 3, 1, -1 }, new byte[] { stats[0], stats[1], stats[2] });
		// Level 0 was won 3-1, so the first unwon level is 1.
		assertEquals((byte) 1, Midlet.get(Midlet.main, "currentLevel"));

		Midlet.restart("1.1.0");
		assertEquals("default sound", 0, Midlet.option(0));
		Midlet.toMainMenu();
		assertEquals(-1, ((byte[]) Midlet.get(Midlet.main, "levelStats"))[0]);
	}
}
