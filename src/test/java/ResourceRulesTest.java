/*
 * Checks the loaders of ResourceStore and SpriteSheet, with the test resources on the classpath
 * next to the game's own. Broken or missing language files must fail with a message. A repeated
 * load of the same pack keeps the store's table, while another pack replaces it. A sprite sheet
 * built from a hand-written byte stream that wraps a real PNG is then checked for its cut frames,
 * rects and areas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/** The loaders: language files, packs and sprite sheets. Test resources add lang1 and lang2. */
public class ResourceRulesTest {
	@BeforeClass
	public static void start() throws Exception {
		Midlet.start("1.0.0", "target/classes", "target/test-classes");
		Midlet.toMainMenu();
	}

	/**
	 * Runs a reflective call that is expected to throw and returns the game code's own exception,
	 * unwrapped from InvocationTargetException; a call that returns normally fails the test.
	 */
	static Throwable failure(Object owner, String method, Object... args) throws Exception {
		try {
			Midlet.call(owner, method, args);
		} catch (InvocationTargetException e) {
			return e.getCause();
		}
		fail(method + " should fail");
		return null;
	}

	@Test
	public void aBrokenLanguageFileIsRefused() throws Exception {
		assertEquals("lang0 to lang2 are counted", (byte) 3, Midlet.get("ResourceStore", "languageCount"));
		// lang1 is refused for its length and lang2 for its content; lang3 does not exist, so the
		// test only checks that some failure occurs.
		assertTrue(failure("ResourceStore", "loadStrings", 1).getMessage().contains("too short"));
		assertTrue(failure("ResourceStore", "loadStrings", 2).getMessage().contains("Invalid language file"));
		assertNotNull("a missing file", failure("ResourceStore", "loadStrings", 3));
		Midlet.call("ResourceStore", "loadStrings", 0);
		assertEquals("Levels", Midlet.string(1));
		assertEquals("the last string", "Quit this match?", Midlet.string(111));
	}

	@Test
	public void packsLoadTheirSheetsSoundsAndBytesOnce() throws Exception {
		Object store = Midlet.create("ResourceStore");
		Midlet.call(store, "loadResources", "/Game.pak", false);
		Object table = Midlet.get(store, "resources");
		assertEquals(13, Midlet.get(Midlet.call(store, "getStreamResource", 10), "frameCount"));
		for (int id = 14; id < 24; ++id) {
			assertNotNull(Midlet.call(store, "getBlock", id));
		}
		Midlet.call(store, "loadResources", "/Game.pak", false);
		// Identity, not equality: reloading the same pack name must keep the very same table
		// object.
		assertSame("the same pack is not read again", table, Midlet.get(store, "resources"));

		Midlet.call(store, "loadResources", "/Field.pak", false);
		assertNull("another pack drops the first", Midlet.call(store, "getStreamResource", 10));
		byte[] layer = (byte[]) Midlet.call(store, "getBytes", 1);
		assertEquals(4 + 4 * 3 + 2, layer.length);

		assertTrue(failure(store, "loadResources", "/Missing.pak", false).getMessage().contains("not found"));
	}

	@Test
	public void aTiledSheetIsCutIntoFramesWithRectsAndAreas() throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 8; ++y) {
			for (int x = 0; x < 8; ++x) {
				// Four 4x4 quadrants: red top left, green top right, blue bottom left and white
				// bottom right, so each tile of a 2x2 cut has a single colour.
				image.setRGB(x, y, x < 4 ? (y < 4 ? 0xff0000 : 0x0000ff) : (y < 4 ? 0x00ff00 : 0xffffff));
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		// Drops the 8-byte PNG signature and the 12-byte closing IEND chunk, leaving the chunks in
		// between, which follow frame 0's record.
		byte[] stored = Arrays.copyOfRange(png.toByteArray(), 8, png.size() - 12);

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { 4, 0, 4, 0, 4, 3, 3, 2, 4, 4, 5, 0, 1, 4, 2, 4, 2, 4 });
		for (int frame = 0; frame < 4; ++frame) {
			// Frame 3's record is three zero bytes, the frame without a size of its own; frame 2
			// adds six more bytes, and frame 0 is followed by the image length and data.
			out.write(frame == 3 ? new byte[] { 0, 0, 0 } : new byte[] { 0, 0, (byte) (frame == 2 ? 2 : 1), 4, 2, 4, 4 });
			if (frame == 2) {
				out.write(new byte[] { 1, 4, 1, 1, 3, 3 });
			}
			if (frame == 0) {
				out.writeInt(stored.length);
				out.write(stored);
			}
		}
		Object sheet = Midlet.create("SpriteSheet", new ByteArrayInputStream(bytes.toByteArray()), 0);

		Object[] images = (Object[]) Midlet.get(sheet, "images");
		assertEquals(4, images.length);
		assertNull("tiles are cut once", Midlet.get(sheet, "tileSize"));
		int[] pixel = new int[1];
		// MIDP getRGB arguments: target array, offset 0, scan length 1, then x, y, width 1 and
		// height 1, so one pixel is read; the mask drops alpha.
		Midlet.call(images[1], "getRGB", pixel, 0, 1, 0, 0, 1, 1);
		assertEquals("frame 2 is the second tile of the first row", 0x00ff00, pixel[0] & 0xffffff);
		Midlet.call(images[2], "getRGB", pixel, 0, 1, 3, 3, 1, 1);
		assertEquals(0x0000ff, pixel[0] & 0xffffff);
		Midlet.call(images[3], "getRGB", pixel, 0, 1, 3, 3, 1, 1);
		assertEquals("a frame without a size takes the sheet's", 0xffffff, pixel[0] & 0xffffff);

		assertArrayEquals(new short[] { 0, 0, 4, 4 }, (short[]) Midlet.call(sheet, "getFrameRect", 2));
		assertArrayEquals("a mirrored frame keeps its rect", new short[] { 0, 0, 4, 4 }, (short[]) Midlet.call(sheet, "getFrameRect", -2));
		// Frame 0 gives an all-zero rect, and a negative index mirrors a frame without changing
		// its rect.
		assertArrayEquals(new short[] { 0, 0, 0, 0 }, (short[]) Midlet.call(sheet, "getFrameRect", 0));
		assertArrayEquals("the sheet's area", new short[] { 2, 4, 2, 4 }, (short[]) Midlet.call(sheet, "getFrameArea", 1));
		assertArrayEquals("a frame's own area", new short[] { 1, 1, 3, 3 }, (short[]) Midlet.call(sheet, "getFrameArea", -3));
	}
}
