/*
 * Drives the game's level-progress and option rules through reflective calls on the main object
 * and the ResourceStore class, then checks the fields those calls change. Before each test no
 * level has been played, so records, the current level and the level marks depend only on that
 * test's own calls. The option tests take one range from the shared optionRanges table and pass it
 * to the checking, stepping and describing methods.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under the levels and the options: records, level marks, option ranges. */
public class ProgressRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0");
		Midlet.toMainMenu();
	}

	@Before
	public void noLevelPlayed() throws Exception {
		// Two bytes per level, goals1 then goals2, so these 32 bytes hold 16 levels; -1 marks a
		// level never played.
		byte[] stats = new byte[32];
		Arrays.fill(stats, (byte) -1);
		Midlet.set(Midlet.main, "levelStats", stats);
		Midlet.set(Midlet.main, "currentLevel", (byte) 0);
	}

	/**
	 * Returns updateBest's flag, which in the progress test turns true when the win at level index
	 * 3 completes the first group of four.
	 */
	static boolean record(int level, int goals1, int goals2) throws Exception {
		return (Boolean) Midlet.call(Midlet.main, "updateBest", level, goals1, goals2);
	}

	static byte[] stats() throws Exception {
		return (byte[]) Midlet.get(Midlet.main, "levelStats");
	}

	static byte current() throws Exception {
		return (Byte) Midlet.get(Midlet.main, "currentLevel");
	}

	static short mark(int level) throws Exception {
		return (Short) Midlet.call(Midlet.main, "getStatusCode", level);
	}

	@Test
	public void onlyABetterGoalDifferenceReplacesARecord() throws Exception {
		record(2, 1, 3);
		assertEquals(1, stats()[4]);
		// A 0-3 result gives a goal difference of -3, below the stored 1-3 at -2, so byte 4 keeps
		// 1.
		record(2, 0, 3);
		assertEquals("a worse result is not kept", 1, stats()[4]);
		// 4-6 also gives -2, and a tie does not replace the record.
		record(2, 4, 6);
		assertEquals("an equal difference is not kept", 1, stats()[4]);
		// 2-1 gives +1, better than -2, so both bytes become 2 and 1.
		record(2, 2, 1);
		assertEquals(2, stats()[4]);
		assertEquals(1, stats()[5]);
	}

	@Test
	public void theNextLevelIsTheFirstNotWonAndProgressCountsWholeGroups() throws Exception {
		assertFalse(record(0, 1, 0));
		assertFalse(record(1, 2, 2));
		// currentLevel is the first level index without a win: level 0 is won and level 1 drawn
		// 2-2, so it stays 1.
		assertEquals("a draw does not open the next level", 1, current());
		assertFalse(record(1, 3, 2));
		assertFalse(record(2, 1, 0));
		assertTrue("winning level 4 opens the next group", record(3, 5, 0));
		// Levels 0 to 3 are now all won, so the first unwon index is 4.
		assertEquals(4, current());
	}

	@Test
	public void levelMarksFollowTheRecordsAndTheOpenGroups() throws Exception {
		record(0, 3, 1);
		record(1, 1, 1);
		record(2, 0, 2);
		// A win, a draw and a loss each get their own mark: 65, 67 and 66.
		assertEquals(65, mark(0));
		assertEquals(67, mark(1));
		assertEquals(66, mark(2));
		// Level 3 has no record but belongs to the open group of levels 0 to 3, while level 4 lies
		// in the next, still closed group.
		assertEquals("unplayed in the open group", 64, mark(3));
		assertEquals("unplayed in a closed group", 63, mark(4));
	}

	@Test
	public void unlockingWinsTheLevelsUpToTheLastOne() throws Exception {
		// Called with 4 and 99, levels from index 4 on get a 1-0 record, and 99 goes no further
		// than the last of the 16 levels.
		Midlet.call(Midlet.main, "unlockLevels", 4, 99);
		assertEquals("earlier levels stay unplayed", -1, stats()[6]);
		assertEquals(1, stats()[8]);
		assertEquals(0, stats()[31]);
		Midlet.call(Midlet.main, "unlockLevels", 0, 4);
		// Once levels 0 to 3 are won too, no level is unwon, so currentLevel moves one past the
		// last index, to 16.
		assertEquals(16, current());
	}

	/**
	 * Option 9 has no range, so every check on it below comes back false or null.
	 */
	static short[] range(int option) throws Exception {
		return ((short[][]) Midlet.get("ResourceStore", "optionRanges"))[option];
	}

	static boolean valid(int option, int index) throws Exception {
		return (Boolean) Midlet.call("ResourceStore", "isValidIndex", range(option), index);
	}

	static int step(int option, int index, boolean back) throws Exception {
		return (Integer) Midlet.call("ResourceStore", "stepIndex", range(option), index, back);
	}

	@Test
	public void optionIndexesStayInsideTheirRangeAndWrap() throws Exception {
		assertTrue(valid(7, 2));
		assertFalse("percent ranges hold count values", valid(7, 3));
		assertTrue(valid(6, 3));
		assertFalse(valid(6, 4));
		assertFalse(valid(3, -1));
		assertTrue(valid(8, 0));
		assertFalse("one language", valid(8, 1));
		assertFalse("no range", valid(9, 0));
		// Stepping wraps at both ends: forward from the last index 2 of option 7 gives 0 and back
		// from 0 gives 2. Option 8 has a single index, so a forward step stays at 0.
		assertEquals(0, step(7, 2, false));
		assertEquals(2, step(7, 0, true));
		assertEquals(3, step(6, 0, true));
		assertEquals(0, step(6, 3, false));
		assertEquals(0, step(8, 0, false));
	}

	@Test
	public void settingAnOptionKeepsOnlyValidChangesAndDescribesThem() throws Exception {
		byte[] options = (byte[]) Midlet.get("ResourceStore", "options");
		// setOption returns false when the new index equals the current one or lies outside the
		// option's range.
		assertFalse("unchanged", (Boolean) Midlet.call("ResourceStore", "setOption", 3, (int) options[3]));
		assertFalse("out of range", (Boolean) Midlet.call("ResourceStore", "setOption", 3, 3));
		assertTrue((Boolean) Midlet.call("ResourceStore", "setOption", 7, 2));
		assertEquals(2, options[7]);
		// Index 2 of option 7 stands for the value 9, which describeOption prints as digits, while
		// indexes of options 3 and 8 are described by entries of the loaded string table.
		assertEquals(9, (int) (Integer) Midlet.call("ResourceStore", "getOptionValue", 7));
		assertEquals("9", Midlet.call("ResourceStore", "describeOption", range(7), 2));
		assertEquals(Midlet.string(21), Midlet.call("ResourceStore", "describeOption", range(3), 2));
		assertEquals(Midlet.string(0), Midlet.call("ResourceStore", "describeOption", range(8), 0));
		assertNull(Midlet.call("ResourceStore", "describeOption", range(9), 0));
		// Reloading the options from storage still gives 2, so setOption also saved the change.
		Midlet.call("ResourceStore", "loadOptions", Midlet.main);
		assertEquals("saved", 2, Midlet.option(7));
	}
}
