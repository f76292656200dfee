/*
 * Calls the game's input and menu helpers directly through reflection, and builds its own menus
 * and sound objects to drive them. Key codes are checked against their flags in two orientations,
 * flag sets against direction numbers, and wrapping against a measured word width. A menu is
 * checked against its selection and scroll limits. The sound tests clear the shared player pool,
 * current sound and volume control before or after use, because every test in the class shares one
 * running MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under input and menus: key mapping, directions, text wrapping, navigation, sounds. */
public class InputRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
		// Waits past the splash, so every test runs against a game that has reached its main menu.
		Midlet.toMainMenu();
	}

	/**
	 * Returns the flag mapKeyCode gives for a raw key code, which depends on the orientation set
	 * through setOrientation.
	 */
	static int key(int code) throws Exception {
		return (Integer) Midlet.call("GameScreen", "mapKeyCode", code);
	}

	/**
	 * Returns the direction number for a set of key flags, -1 when the flags name no direction.
	 */
	static int direction(int flags) throws Exception {
		return (Byte) Midlet.call("GameScreen", "directionFromFlags", flags);
	}

	@Test
	public void keysFollowTheOrientation() throws Exception {
		// In orientation 0 a digit and the matching navigation key give the same flag: '4' and
		// LEFT both give 4, and FIRE and the left soft key both give 512.
		assertEquals(4, key('4'));
		assertEquals(4, key(Midlet.LEFT));
		assertEquals(512, key(Midlet.FIRE));
		assertEquals(512, key(Midlet.LEFT_SOFT));
		assertEquals(1024, key(Midlet.RIGHT_SOFT));
		assertEquals(65536, key('#'));
		assertEquals("no mapping", 0, key('0'));
		// Orientation 1 turns the direction flags, so '4' gives 64 instead of 4. The finally block
		// puts orientation 0 back so later tests see the default mapping.
		Midlet.call("GameScreen", "setOrientation", (byte) 1);
		try {
			assertEquals("left turns to down", 64, key('4'));
			assertEquals(2, key(Midlet.RIGHT));
			assertEquals(4096, key('1'));
		} finally {
			Midlet.call("GameScreen", "setOrientation", (byte) 0);
		}
	}

	@Test
	public void keyFlagsGiveEightDirections() throws Exception {
		// The numbers run from 0 to 7. The single flags 2, 32, 64 and 4 give the even numbers, and
		// the pair of flags either side gives the odd number between them, e.g. 64|32 gives 3.
		assertEquals(0, direction(2));
		assertEquals(1, direction(2 | 32));
		assertEquals(2, direction(32));
		assertEquals(3, direction(64 | 32));
		assertEquals(4, direction(64));
		assertEquals(5, direction(64 | 4));
		assertEquals(6, direction(4));
		assertEquals(7, direction(2 | 4));
		// The diagonal keys carry their own flags, 2048 and 16384, which map to the same numbers
		// as the pairs 2|4 and 64|32.
		assertEquals("key 1 is up-left", 7, direction(2048));
		assertEquals("key 9 is down-right", 3, direction(16384));
		assertEquals(-1, direction(512));
	}

	/**
	 * Returns the lines wrapText makes of the text at the given pixel width.
	 */
	static String[] wrap(String text, int width) throws Exception {
		return (String[]) Midlet.call("GameScreen", "wrapText", text, 0, width);
	}

	@Test
	public void textWrapsAtSpacesNewlinesAndInsideLongWords() throws Exception {
		// Widths come from the game's own stringWidth, so the cases hold for any font. At word + 2
		// the space and next word don't fit, so each word gets a line. At exactly word the
		// unbroken eight letters are cut after four. Width 1 still gives one character per line,
		// and empty text gives no lines.
		int word = (Integer) Midlet.call("GameScreen", "stringWidth", "abcd", 0);
		assertArrayEquals(new String[] { "abcd", "efgh" }, wrap("abcd efgh", word + 2));
		// A newline breaks the line even when the width, 1000, would fit both parts.
		assertArrayEquals(new String[] { "ab", "cd" }, wrap("ab\ncd", 1000));
		assertArrayEquals(new String[] { "abcd", "efgh" }, wrap("abcdefgh", word));
		assertArrayEquals(new String[] { "a", "b" }, wrap("ab", 1));
		assertEquals(0, wrap("", 100).length);
	}

	/**
	 * The third argument to setImage is 4 for an item the menu can select and 0 for a plain one,
	 * as the menu test shows.
	 */
	static Object item(boolean selectable) throws Exception {
		Object item = Midlet.create("LayoutItem");
		Midlet.call(item, "setImage", 0, (short) 1, selectable ? 4 : 0);
		return item;
	}

	@Test
	public void menuSelectionSkipsPlainItemsAndWrapsOrLeavesAtTheEnds() throws Exception {
		// Three items with the plain one in the middle. The last argument to setItems holds the
		// menu's flags, which decide what happens at the ends.
		Object menu = Midlet.create("ScrollMenu");
		Object items = java.lang.reflect.Array.newInstance(Midlet.classOf("LayoutItem"), 3);
		java.lang.reflect.Array.set(items, 0, item(true));
		java.lang.reflect.Array.set(items, 1, item(false));
		java.lang.reflect.Array.set(items, 2, item(true));
		Midlet.call(menu, "setItems", items, (short) -1, (short) -1, 4, 128);
		Midlet.call(menu, "selectItem", 0);
		// From item 0 a move forward skips the plain item 1 and lands on item 2.
		Midlet.call(menu, "moveSelection", true);
		assertEquals("the plain item is skipped", 2, Midlet.get(menu, "selectedIndex"));
		Midlet.call(menu, "moveSelection", true);
		assertEquals("flag 128 wraps to the first", 0, Midlet.get(menu, "selectedIndex"));

		// With 64|32, moving past either end sets an action code instead: -10 after the last item
		// and -11 before the first.
		Midlet.call(menu, "setItems", items, (short) -1, (short) -1, 4, 64 | 32);
		Midlet.call(menu, "selectItem", 2);
		Midlet.call(menu, "moveSelection", true);
		assertEquals("flag 64 leaves past the end", (short) -10, Midlet.get(menu, "actionCode"));
		Midlet.call(menu, "selectItem", 0);
		Midlet.call(menu, "moveSelection", false);
		assertEquals("flag 32 leaves before the start", (short) -11, Midlet.get(menu, "actionCode"));

		// Index 8 of targetCoords holds the scroll offset, which runs from 0 down to -maxScroll.
		// With maxScroll 30 and step 20, two steps down give -20 and then -30 rather than -40, and
		// two steps up give -10 and then 0.
		int[] target = (int[]) Midlet.get(menu, "targetCoords");
		Midlet.set(menu, "maxScroll", 30);
		Midlet.set(menu, "scrollStep", 20);
		Midlet.call(menu, "scrollBy", true);
		Midlet.call(menu, "scrollBy", true);
		assertEquals("scrolling stops at the end", -30, target[8]);
		Midlet.call(menu, "scrollBy", false);
		Midlet.call(menu, "scrollBy", false);
		assertEquals("and at the top", 0, target[8]);
	}

	@Test
	public void soundsShareThreePlayersAndTheLeastPlayedGivesWay() throws Exception {
		// The pool has three slots. It and the current sound are cleared first, since the game or
		// earlier tests may have left sounds there.
		Object[] pool = (Object[]) Midlet.get("Input", "playerPool");
		java.util.Arrays.fill(pool, null);
		Midlet.set("Input", "current", null);
		Object[] sounds = new Object[4];
		for (int i = 0; i < 4; ++i) {
			// Each Input wraps the data of one of the first four match sounds.
			sounds[i] = Midlet.create("Input", Midlet.get(((Object[]) Midlet.get("GameScreen2", "sounds"))[i], "data"), 1);
		}
		// Sounds 0 to 2 play with priorities 1 to 3 and fill the three slots in order.
		for (int i = 0; i < 3; ++i) {
			Midlet.call(sounds[i], "play", true, (byte) (i + 1), 0);
		}
		// Sound 2 plays again at priority 0 and sound 0 at priority 4. Sounds 0 and 2 have now
		// played twice and sound 1 once.
		Midlet.call(sounds[2], "play", true, (byte) 0, 0);
		Midlet.call(sounds[0], "play", true, (byte) 4, 0);
		assertArrayEquals(new Object[] { sounds[0], sounds[1], sounds[2] }, pool);
		// With no free slot, the fourth sound takes slot 1, the one played least, and the player
		// of sound 1 is closed and set to null.
		Midlet.call(sounds[3], "play", true, (byte) 5, 0);
		assertSame("the least played slot is taken", sounds[3], pool[1]);
		assertNull("its player is closed", Midlet.get(sounds[1], "player"));
		assertSame(sounds[3], Midlet.call("Input", "getCurrent"));
		// Priority 1 is below the 5 of the sound playing, so the current sound stays sound 3.
		Midlet.call(sounds[2], "play", true, (byte) 1, 0);
		assertSame("a lower priority waits", sounds[3], Midlet.call("Input", "getCurrent"));

		Object old = Midlet.get(sounds[3], "player");
		// setData on the current sound stops it and clears current. The next play makes a new
		// player but reuses the slot the sound already holds, so the pool lists it once.
		Midlet.call(sounds[3], "setData", Midlet.get(sounds[0], "data"), 1);
		assertNull("new data stops the sound", Midlet.call("Input", "getCurrent"));
		Midlet.call(sounds[3], "play", true, (byte) 5, 0);
		assertNotSame("and plays through a new player", old, Midlet.get(sounds[3], "player"));
		assertEquals("in one slot", 1, java.util.Collections.frequency(java.util.Arrays.asList(pool), sounds[3]));
	}

	@Test
	public void theVolumeIsSetAndFadedStepByStep() throws Exception {
		// The VolumeControl is a dynamic proxy that records the level passed to setLevel and
		// returns the recorded level from every method.
		Class<?> type = Midlet.classOf("javax.microedition.media.control.VolumeControl");
		int[] level = { 0 };
		Object control = java.lang.reflect.Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, method, args) -> {
			if (method.getName().equals("setLevel")) {
				level[0] = (Integer) args[0];
			}
			return level[0];
		});
		// A fresh Input becomes the current sound and the proxy the volume control. Both are set
		// back to null at the end.
		Midlet.set("Input", "current", Midlet.create("Input"));
		Midlet.set("Input", "volumeControl", control);
		Midlet.call("Input", "setVolume", 20);
		assertEquals(20, level[0]);
		// After an offset of -5, one adjustVolume call moves the level from 20 to 15, and the
		// sound stays current while it fades.
		Midlet.call("Input", "setVolumeOffset", -5);
		Midlet.call("Input", "adjustVolume");
		assertEquals("one step down", 15, level[0]);
		assertNotNull("the sound fades on", Midlet.call("Input", "getCurrent"));
		Midlet.set("Input", "current", null);
		Midlet.set("Input", "volumeControl", null);
	}
}
