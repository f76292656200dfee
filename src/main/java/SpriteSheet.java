/*
 * Loads a sprite sheet from a binary stream and draws its frames with MIDP Graphics. The
 * constructor reads, in stream order, a frame count, the sheet size, tagged header attributes,
 * then each frame's offset, tagged segments and stored PNG body, and rebuilds each body into a
 * full image. getFrameRect and getFrameArea turn signed 1-based frame numbers into rectangles.
 * drawFrame and drawTiled use those rectangles to place images, and they mirror any frame given as
 * a negative number.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteSheet {
	private static final byte[]		pngHeader		= { (byte) 137, 80, 78, 71, 13, 10, 26, 10 };
	private static final byte[]		pngFooter		= { 0, 0, 0, 0, 73, 69, 78, 68, (byte) 174, 66, 96, (byte) 130 };

	public Image[]					images			= null;

	/**
	 * Either {0, 0, width, height} for the whole sheet, or the shared buffer when either read
	 * dimension is zero; drawFrame tests which one by identity to pick its mirroring offset.
	 */
	public short[]					frameBounds		= null;
	/**
	 * Indexed by frame number minus one, each entry is {x, y, w, h}; a null entry makes
	 * getFrameRect fall back to frameBounds.
	 */
	public short[][]				frameRects		= null;
	/**
	 * Allocated only once some frame has a tag 1 area of its own or the header gave a default one.
	 */
	public short[][]				alternateRects	= null;
	public byte[][]					blobs			= null;
	public byte[]					blobKeys		= null;
	public short[][]				framePoints		= null;
	public short[][][]				frameSegments	= null;

	public int						frameCount		= 0;
	/**
	 * While non-null, frames are cut at draw time from images[0] on a grid of these cell sizes;
	 * the tiled flag makes the constructor cut them up front and clear this.
	 */
	public short[]					tileSize		= null;

	public SpriteSheet(InputStream stream, int alpha) throws IOException {
		frameCount = ResourceStore.readUnsignedByte(stream);

		short left = (short) ResourceStore.readShort(stream);
		short top = (short) ResourceStore.readShort(stream);
		frameBounds = (left == 0 || top == 0) ? GameScreen.shortBuffer : (new short[] { 0, 0, left, top });

		short attributes = ResourceStore.readUnsignedByte(stream);
		short[] defaultArea = null;
		byte[] chunk = null;
		int flags = 0, tag;
		for (int attrib = 0; attrib < attributes; ++attrib) {
			tag = (byte) stream.read();
			// Negative tags carry a wider length field
			int length = (tag < 0) ? ResourceStore.readShort(stream) : ResourceStore.readUnsignedByte(stream);
			switch (tag) {
			case 1:
				defaultArea = new short[] { ResourceStore.readUnsignedByte(stream), ResourceStore.readUnsignedByte(stream), ResourceStore.readUnsignedByte(stream), ResourceStore.readUnsignedByte(stream) };
				break;
			case 2:
				framePoints = new short[length / 2][2];
				for (int a = 0; a < framePoints.length; ++a) {
					framePoints[a][0] = ResourceStore.readUnsignedByte(stream);
					framePoints[a][1] = ResourceStore.readUnsignedByte(stream);
				}
				break;
			case 3:
				tileSize = new short[2];
				tileSize[0] = ResourceStore.readUnsignedByte(stream);
				tileSize[1] = ResourceStore.readUnsignedByte(stream);
				break;
			case 5:
				flags |= 1;// Tiled
				break;
			case -1:
				// Blob list layout is a count, then per entry a key byte, a size byte and that
				// many bytes; a zero size leaves the entry null, and the bytes consumed follow
				// these sizes rather than length.
				short count = ResourceStore.readUnsignedByte(stream);
				blobKeys = new byte[count];
				blobs = new byte[count][];
				for (int a = 0; a < count; ++a) {
					blobKeys[a] = (byte) ResourceStore.readUnsignedByte(stream);

					short blobSize = ResourceStore.readUnsignedByte(stream);
					if (blobSize > 0) {
						blobs[a] = new byte[blobSize];
						ResourceStore.readFully(stream, blobs[a], 0, blobs[a].length);
					} else
						blobs[a] = null;
				}
				break;
			case -2:
				// Kept whole and spliced into every rebuilt PNG right after the fixed header.
				chunk = new byte[length];
				ResourceStore.readFully(stream, chunk, 0, chunk.length);
				break;
			// Skipping unknown tags by their length keeps the stream aligned for the fields that
			// follow.
			default:
				ResourceStore.skipFully(stream, length);
				break;
			}
		}

		// Images loaded
		images = new Image[tileSize == null || (flags & 1) != 0 ? frameCount : 1];
		Image loadedImage = null;

		// images holds one slot per frame unless a tile size is given without tag 5; then it has
		// one slot, because only frame 0 carries PNG data.
		frameRects = new short[frameCount][];
		for (int a = 0; a < frameRects.length; ++a)
			frameRects[a] = null;

		for (int frame = 0; frame < frameCount; ++frame) {
			short px = ResourceStore.readUnsignedByte(stream), py = ResourceStore.readUnsignedByte(stream);
			// Both offsets zero leave the entry null; for example px 3, py 0 gives {3, 0, 0, 0},
			// whose size comes from tag 4 or the decoded image.
			if ((px | py) != 0)
				frameRects[frame] = new short[] { px, py, 0, 0 };

			short[] customArea = null;

			short segments = ResourceStore.readUnsignedByte(stream);
			for (int a = 0; a < segments; ++a) {
				tag = (byte) stream.read();
				int length = (tag < 0) ? ResourceStore.readShort(stream) : ResourceStore.readUnsignedByte(stream);
				switch (tag) {
				case 1:
					customArea = new short[] { ResourceStore.readUnsignedByte(stream), ResourceStore.readUnsignedByte(stream), ResourceStore.readUnsignedByte(stream), ResourceStore.readUnsignedByte(stream) };
					break;
				case 2:
					// length bytes form length / 2 coordinate pairs of one byte each.
					short[][] fsegments = new short[length / 2][2];
					for (int b = 0; b < fsegments.length; ++b) {
						fsegments[b][0] = ResourceStore.readUnsignedByte(stream);
						fsegments[b][1] = ResourceStore.readUnsignedByte(stream);
					}
					if (frameSegments == null) {
						frameSegments = new short[frameCount][][];
						for (int b = 0; b < frameSegments.length; ++b)
							frameSegments[frame] = null;
					}
					frameSegments[frame] = fsegments;
					break;
				case 4:
					short width = ResourceStore.readUnsignedByte(stream), height = ResourceStore.readUnsignedByte(stream);
					if (frameRects[frame] == null)
						frameRects[frame] = new short[] { 0, 0, width, height };
					else {
						frameRects[frame][2] = width;
						frameRects[frame][3] = height;
					}
					break;
				default:
					ResourceStore.skipFully(stream, length);
					break;
				}
			}

			// A frame's own area overrides the header default.
			if (customArea != null || defaultArea != null) {
				if (alternateRects == null) {
					alternateRects = new short[frameCount][];
					for (int a = 0; a < frameCount; ++a)
						alternateRects[a] = null;
				}
				alternateRects[frame] = customArea != null ? customArea : defaultArea;
			}

			// With a tile size, only frame 0 stores image data.
			if (tileSize == null || frame == 0) {
				int pngSize = ResourceStore.readInt(stream);

				// Rebuild a full PNG: signature, stored header, optional shared chunk, stored rest, IEND
				byte[] pngData = new byte[pngHeader.length + pngSize + pngFooter.length + ((chunk != null) ? chunk.length : 0)];
				System.arraycopy(pngHeader, 0, pngData, 0, pngHeader.length);
				int offset = pngHeader.length;
				ResourceStore.readFully(stream, pngData, offset, 8 + 5 + 8 + 4);// 25 Fixed header
				offset += 8 + 5 + 8 + 4;
				if (chunk != null) {
					System.arraycopy(chunk, 0, pngData, offset, chunk.length);
					offset += chunk.length;
				}
				// The rest of the body is pngSize minus the 25 bytes already read. For pngSize 100
				// with no chunk, 75 bytes go at offset 33 and the footer at 108, so the array
				// holds 8 + 100 + 12 = 120 bytes.
				ResourceStore.readFully(stream, pngData, offset, pngSize - (8 + 5 + 8 + 4));
				System.arraycopy(pngFooter, 0, pngData, offset + (pngSize - (8 + 5 + 8 + 4)), pngFooter.length);
				images[frame] = Image.createImage(pngData, 0, pngData.length);

				// For untiled frames with an offset, or whose image differs from the sheet size,
				// the decoded image size replaces any tag 4 size.
				if (tileSize == null && (frameRects[frame] != null || images[frame].getWidth() != frameBounds[2] || images[frame].getHeight() != frameBounds[3])) {
					if (frameRects[frame] == null)
						frameRects[frame] = new short[] { 0, 0, (short) images[frame].getWidth(), (short) images[frame].getHeight() };
					else {
						frameRects[frame][2] = (short) images[frame].getWidth();
						frameRects[frame][3] = (short) images[frame].getHeight();
					}
				}
			}
		}

		// Cuts each tile into its own image, then clears tileSize so drawFrame uses the per-frame
		// images. A frame without its own size (tag 4) takes the sheet's size.
		if (tileSize != null && (flags & 1) != 0) {
			Image image = images[0];
			for (int frame = 0; frame < frameCount; ++frame) {
				int tileX = (image.getWidth() / tileSize[0]);
				// Frames run row by row across the grid. With a 64-pixel-wide image and 16-pixel
				// tiles, tileX is 4, so frame 5 starts at x 16, y 16.
				int x = (frame % tileX) * tileSize[0], y = frame / tileX * tileSize[1];
				short[] rect = frameRects[frame] == null || frameRects[frame][2] == 0 ? frameBounds : frameRects[frame];
				images[frame] = Image.createImage(image, x, y, rect[2], rect[3], 0);
			}
			tileSize = null;
		}
	}

	/**
	 * Frame 0 means no frame; a negative number names the same frame as its positive (mirrored
	 * when drawn), and frame 3 maps to index 2.
	 */
	public final short[] getFrameRect(int frame) {
		if (frame == 0)
			return GameScreen.shortBuffer;

		if (frame < 0)
			frame = -frame;
		frame--;

		if (frameRects == null || frameRects[frame] == null)
			return frameBounds;

		return frameRects[frame];
	}

	public final short[] getFrameArea(int frame) {
		short[] area = GameScreen.shortBuffer;
		if (frame != 0) {
			int areaFrame = frame;
			if (frame < 0)
				areaFrame = -areaFrame;
			areaFrame--;

			// The signed frame is passed on unchanged because getFrameRect does its own sign and
			// offset handling.
			area = alternateRects == null || alternateRects[areaFrame] == null ? getFrameRect(frame) : alternateRects[areaFrame];
		}
		return area;
	}

	public final void drawTiled(Graphics g, int x, int y, int frame, boolean flipped, int viewTilesCol, int viewTilesRow) {
		int startX = g.getClipX() - x, endX = startX + g.getClipWidth();
		int startY = g.getClipY() - y, endY = startY + g.getClipHeight();

		// Subtracting width - 1 before dividing makes the start round down for negative offsets.
		// With width 16, startX -5 gives -20 / 16 = -1, so the partly visible left tile is drawn.
		// endTx is the tile holding the last clipped pixel.
		int startTx = (startX - (frameBounds[2] - 1)) / frameBounds[2], endTx = (endX - 1) / frameBounds[2];
		// A positive count limits tiles to 0 .. n-1, a negative count to n .. -1 (left of x), and
		// zero leaves the range unbounded.
		if (viewTilesCol > 0) {
			if (startTx < 0)
				startTx = 0;
			if (endTx > (viewTilesCol - 1))
				endTx = (viewTilesCol - 1);
		} else if (viewTilesCol < 0) {
			if (startTx < viewTilesCol)
				startTx = viewTilesCol;
			if (endTx > -1)
				endTx = -1;
		}

		// Rows follow the same rounding and limits as the columns above, using the sheet height.
		int startTy = (startY - (frameBounds[3] - 1)) / frameBounds[3], endTy = (endY - 1) / frameBounds[3];
		if (viewTilesRow > 0) {
			if (startTy < 0)
				startTy = 0;
			if (endTy > (viewTilesRow - 1))
				endTy = (viewTilesRow - 1);
		} else if (viewTilesRow < 0) {
			if (startTy < viewTilesRow)
				startTy = viewTilesRow;
			if (endTy > -1)
				endTy = -1;
		}

		for (int ty = startTy; ty <= endTy; ++ty)
			for (int tx = startTx; tx <= endTx; ++tx)
				drawFrame(g, x + (tx * frameBounds[2]), y + (ty * frameBounds[3]), frame, flipped);
	}

	public final void drawFrame(Graphics g, int x, int y, int frame, boolean flipped) {
		if (frame != 0) {
			short[] frameRect = getFrameRect(frame);

			int subFrame;
			// A negative frame toggles flipped, so a negative frame drawn with flipped true comes
			// out unmirrored.
			if (frame < 0) {
				flipped = !flipped;
				subFrame = -frame - 1;
			} else
				subFrame = frame - 1;

			if (tileSize == null) {
				if (flipped) {
					// When mirroring, the offset is reflected within the sheet width: width 32
					// with rect x 4 and w 10 draws at x + 18. With the shared buffer as bounds,
					// the offset is used as is.
					g.drawRegion(images[subFrame], 0, 0, frameRect[2], frameRect[3], Sprite.TRANS_MIRROR, frameBounds == GameScreen.shortBuffer ? x + frameRect[0] : x + (frameBounds[2] - (frameRect[0] + frameRect[2])), y + frameRect[1], 0);
				} else {
					g.drawImage(images[subFrame], x + frameRect[0], y + frameRect[1], 0);
				}
			} else {
				// This path cuts the frame from images[0] at draw time, using the same grid
				// arithmetic as the constructor.
				int tileX = (images[0].getWidth() / tileSize[0]);
				int tx = (subFrame % tileX) * tileSize[0], ty = subFrame / tileX * tileSize[1];

				int transform = Sprite.TRANS_NONE;
				int drawX = x;
				if (flipped) {
					transform = Sprite.TRANS_MIRROR;
					drawX += (frameBounds == GameScreen.shortBuffer ? frameRect[0] : frameBounds[2] - (frameRect[0] + frameRect[2]));
				} else
					drawX += frameRect[0];

				g.drawRegion(images[0], tx, ty, frameRect[2], frameRect[3], transform, drawX, y + frameRect[1], 0);
			}
		}
	}
}
