/*
 * Calls hideNotify on the canvas during a running match and checks that the frame counter stops
 * and that fire leaves the game paused. The right soft key must then unpause it, after which the
 * frame count rises again.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Hidden by the device, the game shows "paused" until the right soft key. */
public class PauseWhenHiddenTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
	}

	@Test
	public void theRightSoftKeyResumesAPausedMatch() throws Exception {
		Midlet.startLevelMatch();
		Midlet.until(() -> (Integer) Midlet.get("GameScreen2", "introTimer") == -1, 30000);
		Midlet.call(Midlet.get("GameScreen", "instance"), "hideNotify");
		assertTrue((Boolean) Midlet.get("GameScreen", "paused"));
		int frame = (Integer) Midlet.get("GameScreen2", "frame");
		Thread.sleep(300);
		// The frame is read before the 300 ms sleep, so any advance would mean the match still
		// ran.
		assertTrue("the match stands still", frame == (Integer) Midlet.get("GameScreen2", "frame"));
		Midlet.press(Midlet.FIRE);
		assertTrue((Boolean) Midlet.get("GameScreen", "paused"));
		Midlet.press(Midlet.RIGHT_SOFT);
		assertFalse((Boolean) Midlet.get("GameScreen", "paused"));
		Midlet.until(() -> frame < (Integer) Midlet.get("GameScreen2", "frame"), 5000);
	}
}
