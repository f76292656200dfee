/*
 * Runs the game as a single full-screen canvas. runSceneLoop repeatedly copies buffered key events
 * into per-tick state (snapshotKeys), advances the current scene and camera (updateGame), then
 * paints directly into the canvas Graphics and flushes it (renderFrame, paint). Static state is
 * shared by all helpers: the screen viewport in pixels, the visible map window in 8.8 fixed point
 * with its whole-unit edges, and the level bounds that the camera is clamped to. The class also
 * provides text layout, progress bar, fade and vibration shake rendering, plus fixed-point
 * geometry helpers. getInstance must run first, since instance, random and the view sizes are only
 * set up there.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas {
	/**
	 * Pixel heights of the three fonts, indexed the same way as fonts.
	 */
	public static final int[] fontHeights;

	public static Main midlet;

	private static GameScreen instance;

	/**
	 * Index of the font last set through setFontIndex. A value of -1 forces the next call to set
	 * the font. drawLines reads fontHeights with this index, so a font must be selected before
	 * that call.
	 */
	private static int currentFontIndex = -1;

	/**
	 * The fontIndex parameter of every helper selects one of these three fonts (0 to 2).
	 */
	private static final Font[] fonts;

	/**
	 * Scene that updateGame advances and paint draws. runSceneLoop installs a scene here and
	 * restores the previous one when the loop ends.
	 */
	private static BaseItem currentScene;

	private static int fadeColor;

	/**
	 * Index into ResourceStore.strings that is shown while the fade fully covers the view. A
	 * negative value means no text is shown.
	 */
	private static short fadeMessage;

	/**
	 * Scratch buffer of four shorts, publicly shared by callers.
	 */
	public static final short[] shortBuffer = new short[4];

	public static int viewCenterX;

	public static int viewCenterY;

	/**
	 * Top-left corner of the drawable view in canvas pixels. The view is centred inside the padded
	 * canvas by updateViewport.
	 */
	public static int viewX;

	public static int viewY;

	public static int viewWidth;

	public static int viewHeight;

	public static int viewRight;

	public static int viewBottom;

	/**
	 * Left edge of the visible map window, in 8.8 fixed-point world units. The other map fields
	 * use the same units.
	 */
	public static int mapLeft;

	public static int mapTop;

	public static int mapWidth;

	public static int mapHeight;

	public static int mapRight;

	public static int mapBottom;

	public static int mapCenterX;

	public static int mapCenterY;

	/**
	 * Map window edges converted to whole units with fixedToInt. fixedToViewX and fixedToViewY
	 * subtract these values to turn world positions into screen pixels.
	 */
	public static int tileLeft;

	public static int tileTop;

	public static int tileRight;

	public static int tileBottom;

	/**
	 * View size plus one pixel. paint uses the difference from the view size as a margin, and
	 * fills the margin once when needsRedraw is set.
	 */
	public static int paddedWidth;

	public static int paddedHeight;

	/**
	 * Key flags for the current tick. They are read through getKeysDown and getKeysPressed, and
	 * rewritten only by snapshotKeys and the key-reset paths.
	 */
	private static int keysDown;

	private static int keysPressed;

	/**
	 * Flags collected by the key callbacks between ticks. They are updated under the
	 * GameScreen.class lock, the same lock that the static synchronized snapshotKeys takes.
	 */
	private static int pendingKeysDown;

	private static int pendingKeysUp;

	private static int newKeysDown;

	/**
	 * A non-null buffer means text entry is active. keyPressed then sends raw key codes to
	 * appendChar instead of setting key flags.
	 */
	private static char[] textBuffer;

	private static int textLength;

	public static String enteredText;

	/**
	 * Camera follow rate out of 255, applied per tick in updateGame.
	 */
	public static int cameraSpeed;

	public static Actor cameraTarget;

	/**
	 * A negative value hides the progress bar. Otherwise paint shows (100 * progressTicks +
	 * progressValue) / progressTotal percent.
	 */
	private static int progressValue;

	private static short progressMessage;

	private static int progressTotal;

	private static int progressTicks;

	// 1.0 in 8.8 fixed point
	public static final int unitFixed = intToFixed(1);

	/**
	 * Remaining vibration ticks, or -1 when idle. renderScene also uses this value as the shake
	 * amplitude in pixels.
	 */
	private static int vibrateCountdown;

	private static boolean paused;

	/**
	 * Screen rotation, 0 to 3. Values 1 and 3 swap view width and height, and mapKeyCode rotates
	 * the direction keys to match.
	 */
	private static byte orientation;

	/**
	 * Set by renderFrame before calling paint and cleared at the end of paint. renderScene and the
	 * scene drawing in paint only run while it is true.
	 */
	private static boolean painting;

	/**
	 * Bounds of the focused scene in fixed point. scrollMap keeps the map window inside them when
	 * clamping is requested.
	 */
	public static int levelX;

	public static int levelY;

	public static int levelWidth;

	public static int levelHeight;

	public static int levelRight;

	public static int levelBottom;

	public static boolean needsRedraw;

	/**
	 * Eight direction vectors scaled by 100, indexed 0 = up and then clockwise. These are the same
	 * indices that directionFromVector and directionFromFlags return.
	 */
	public static final byte[][] directionVectors = new byte[][]{{0, -100}, {71, -71}, {100, 0}, {71, 71}, {0, 100}, {-71, 71}, {-100, 0}, {-71, -71}};

	/**
	 * Fade step from 0 to 10, where 10 fully covers the view. A value of -1 means no fade.
	 */
	public static int fadeProgress;

	/**
	 * True while playFade runs. It also makes paint skip the scene, pause screen and text box.
	 */
	public static boolean fadeIn;

	private static Random random;

	private static Image offscreenImage;

	/**
	 * Holds the canvas's own Graphics from getGraphics. paint only does game drawing when it is
	 * handed this exact object.
	 */
	private static Graphics offscreenGraphics;

	static {
		// These use the MIDP font constants: face 32 is monospace, style 0 is plain, 5 is bold
		// plus underlined and 1 is bold, and size 8 is small while 0 is medium.
		fonts = new Font[]{Font.getFont(32, 0, 8), Font.getFont(32, 5, 0), Font.getFont(32, 1, 8)};
		// Must come after fonts is assigned, because fontHeight reads from the fonts array.
		fontHeights = new int[]{fontHeight(0), fontHeight(1), fontHeight(2)};
		int[] fontIndices = new int[]{0, 5, 3, 6};
		instance = null;
	}

	private GameScreen() {
		// Passing false keeps the keyPressed and keyReleased callbacks active, and the input code
		// relies on them.
		super(false);
	}

	/**
	 * Whenever the canvas is hidden, the game pauses. updateGame then waits for the right soft key
	 * flag (1024) before resuming.
	 */
	public final void hideNotify() {
		pauseGame();
		super.hideNotify();
	}

	public final void showNotify() {
		// Forces paint to refill the margins around the view on the next frame.
		needsRedraw = true;
		super.showNotify();
	}

	/**
	 * The first call creates the canvas, resets every static field, shows the canvas and
	 * busy-waits until it is current. It then sizes the view through setOrientation. Every call
	 * clears option flag 1. midlet must be assigned before the first call.
	 */
	public static final GameScreen getInstance() {
		if (instance == null) {
			instance = new GameScreen();
			// The canvas is not yet shown here, so the sizes may still be zero. setOrientation
			// below recomputes the viewport once the canvas is current.
			updateViewport();
			cameraTarget = null;
			cameraSpeed = 42;
			focusScene(null);
			// Hides the progress bar. A total of 1 keeps the divisor in paint nonzero.
			startProgress(-1, 0, 1, (short) -1, false);
			currentScene = null;
			textBuffer = null;
			textLength = 0;
			enteredText = null;
			painting = false;
			vibrateCountdown = -1;
			paused = false;
			needsRedraw = true;
			fadeColor = 0;
			fadeProgress = -1;
			fadeIn = false;
			fadeMessage = -1;
			random = new Random();
			offscreenImage = null;
			offscreenGraphics = null;
			orientation = 0;
			Display display = Display.getDisplay(midlet);
			instance.setFullScreenMode(true);
			display.setCurrent(instance);

			// wait until the canvas is actually shown
			while (display.getCurrent() != instance) {
				Thread.yield();
			}

			ResourceStore.optionFlags[4] = false;
			setOrientation((byte) 0);
			// Display.vibrate returns false when the device cannot vibrate. In that case option 2,
			// which gates vibrate(), is switched off.
			if (!display.vibrate(0)) {
				ResourceStore.optionFlags[2] = false;
			}
		}

		ResourceStore.optionFlags[1] = false;
		return instance;
	}

	public static final BaseItem getCurrentScene() {
		return currentScene;
	}

	public static final void setCurrentScene(BaseItem scene) {
		currentScene = scene;
	}

	/**
	 * Copies the scene's bounds into the level fields and centres the map window on the level
	 * while keeping the window size. If a camera target exists, it then jumps straight to the
	 * target, clamped to the level. Example: a level at 0 with width 51200 and a map width of
	 * 30720 gives mapLeft = 25600 - 15360 = 10240. A null scene zeroes the level bounds and puts
	 * the map window at the origin.
	 */
	public static final void focusScene(BaseItem scene) {
		if (scene != null) {
			levelX = scene.getOriginX();
			levelY = scene.getOriginY();
			levelWidth = scene.getWidth();
			levelHeight = scene.getHeight();
			levelRight = levelX + levelWidth;
			levelBottom = levelY + levelHeight;
			setMapBounds(levelX + (levelWidth >> 1) - (mapWidth >> 1),
					levelY + (levelHeight >> 1) - (mapHeight >> 1), mapWidth, mapHeight);
			if (cameraTarget != null) {
				scrollMap(cameraTarget.getX() - mapCenterX, cameraTarget.getY() - mapCenterY, true);
			}
		} else {
			levelY = levelX = 0;
			levelHeight = levelWidth = 0;
			levelBottom = levelRight = 0;
			setMapBounds(0, 0, mapWidth, mapHeight);
		}

	}

	public static final void pauseGame() {
		Input.pause();
		paused = true;
	}

	/**
	 * Clears all key state and runs the scene until its flag 1 is cleared, then sets flag 2 and
	 * restores the previous scene, so loops can nest. Each frame runs ticksPerFrame key snapshots
	 * and updates, then renders. The remaining frame budget is passed to renderFrame, for example
	 * 50 ms minus 12 ms of updates leaves 38 ms.
	 */
	public static final void runSceneLoop(BaseItem scene, int frameMillis, int ticksPerFrame) {
		keysPressed = 0;
		keysDown = keysPressed;
		newKeysDown = 0;
		pendingKeysUp = 0;
		pendingKeysDown = 0;
		BaseItem previousScene = currentScene;
		setCurrentScene(scene);
		scene.setFlags(1, true);

		while (scene.hasAllFlags(1)) {
			long frameStart = System.currentTimeMillis();

			for (int tick = 0; tick < ticksPerFrame; ++tick) {
				snapshotKeys();
				updateGame();
			}

			renderFrame(true, (long) frameMillis - (System.currentTimeMillis() - frameStart));
		}

		scene.setFlags(2, true);
		setCurrentScene(previousScene);
	}

	/**
	 * Skips setFont when the requested font is already current. This relies on every draw going to
	 * the same Graphics, which is why paint resets currentFontIndex to -1 each frame.
	 */
	public static final void setFontIndex(Graphics graphics, int fontIndex) {
		if (fontIndex != currentFontIndex) {
			currentFontIndex = fontIndex;
			graphics.setFont(fonts[fontIndex]);
		}
	}

	public static final int stringWidth(String text, int fontIndex) {
		return fonts[fontIndex].stringWidth(text);
	}

	/**
	 * Null entries are skipped. An empty array gives 0.
	 */
	public static final int maxStringWidth(String[] lines, int fontIndex) {
		int maxWidth = 0;
		int width = 0;

		for (int index = 0; index < lines.length; ++index) {
			if (lines[index] != null && (width = fonts[fontIndex].stringWidth(lines[index])) > maxWidth) {
				maxWidth = width;
			}
		}

		return maxWidth;
	}

	public static final int fontHeight(int fontIndex) {
		return fonts[fontIndex].getHeight();
	}

	/**
	 * Repaints only when the value actually changes. That repaint passes waitForPaint false, so
	 * painting stays false and only overlays such as the bar are drawn over the old scene image.
	 */
	public static final void setProgress(int value, boolean redraw) {
		if (progressValue != value) {
			progressValue = value;
			if (redraw) {
				renderFrame(false, 0L);
			}
		}

	}

	public static final int getProgress() {
		return progressValue;
	}

	/**
	 * Calls paint synchronously on the canvas Graphics and then sleeps for whatever is left of
	 * frameMillis. A negative or used-up budget gives no sleep. paint clears painting when it
	 * ends, which releases the final wait loop.
	 */
	private static void renderFrame(boolean waitForPaint, long frameMillis) {
		painting = waitForPaint;
		if (offscreenGraphics == null) {
			offscreenGraphics = instance.getGraphics();
		}

		long paintStart = System.currentTimeMillis();
		instance.paint(offscreenGraphics);
		long elapsed;
		long sleepTime;
		if ((elapsed = System.currentTimeMillis() - paintStart) < frameMillis) {
			sleepTime = frameMillis - elapsed;
		} else {
			sleepTime = 0L;
		}

		if (sleepTime > 0L) {
			try {
				Thread.sleep(sleepTime);
			} catch (InterruptedException ignored) {
			}
		}

		while (painting) {
			Thread.yield();
		}

	}

	/**
	 * Message, total and ticks are set before the value, so a redraw triggered by setProgress
	 * already uses them.
	 */
	public static final void startProgress(int value, int ticks, int total, short message, boolean redraw) {
		progressMessage = message;
		progressTotal = total;
		progressTicks = ticks;
		setProgress(value, redraw);
	}

	/**
	 * Each tick adds 100 to the percent numerator. Example: total 4, one tick done, value 50 gives
	 * (100 + 50) / 4 = 37 percent.
	 */
	public static final void advanceProgress() {
		instance.serviceRepaints();
		progressTicks++;
	}

	public static final int fixedToInt(int value) {
		return value >> 8;
	}

	/**
	 * Converts a fixed-point world x to a screen pixel. Example: value 5120 is 20 units, so with
	 * tileLeft 5 and viewX 0 the result is pixel 15.
	 */
	public static final int fixedToViewX(int value) {
		return (value >> 8) - tileLeft + viewX;
	}

	public static final int fixedToViewY(int value) {
		return (value >> 8) - tileTop + viewY;
	}

	public static final int intToFixed(int value) {
		return value << 8;
	}

	/**
	 * While paused, only the right soft key does anything: it clears all key state and resumes.
	 * Otherwise it adjusts the volume, advances a running fade-out, updates the scene, counts down
	 * vibration and moves the camera toward its target.
	 */
	public static final void updateGame() {
		if (paused) {
			// 1024 is the right soft key, which resumes the game
			if ((keysPressed & 1024) != 0) {
				pendingKeysUp = pendingKeysDown = 0;
				newKeysDown = keysDown = keysPressed = 0;
				paused = false;
				Input.resume();
				if (currentScene != null) {
					Input.resume();
					return;
				}
			}
		} else {
			Input.adjustVolume();
			if (currentScene != null) {
				// During a startFade fade-out, fadeProgress drops from 10 to -1, one step per
				// tick. Keys are blanked on each of those ticks, so the scene cannot react
				// mid-fade.
				if (fadeProgress >= 0 && !fadeIn) {
					--fadeProgress;
					keysDown = 0;
					keysPressed = 0;
				}

				currentScene.update();
			}

			if (vibrateCountdown >= 0) {
				--vibrateCountdown;
				// When the countdown passes zero, vibrate(0) stops the device vibration.
				if (vibrateCountdown < 0) {
					Display.getDisplay(midlet).vibrate(0);
				}
			}

			int offsetX = 0;
			int offsetY = 0;
			if (cameraTarget != null) {
				int dx;
				// Distances beyond one fixed-point step are scaled by cameraSpeed / 255, dividing
				// first. Example: dx 2560 with speed 42 becomes 10 * 42 = 420. Any gap of 1 to 254
				// becomes 0. scrollMap then clamps the result to the level.
				if ((dx = cameraTarget.getX() - mapCenterX) > 1 || dx < -1) {
					dx = dx / 255 * cameraSpeed;
				}

				int dy;
				if ((dy = cameraTarget.getY() - mapCenterY) > 1 || dy < -1) {
					dy = dy / 255 * cameraSpeed;
				}

				scrollMap(dx, dy, true);
			}
		}

	}

	/**
	 * Draws the scene only when one exists and a full frame is being painted. It clips to the map
	 * window's pixel size at (x, y) and can fill with the scene's shadow colour first. The
	 * caller's clip is restored afterwards.
	 */
	public static final void renderScene(Graphics graphics, int x, int y, boolean clearBackground) {
		if (currentScene != null && isPainting()) {
			int clipX = graphics.getClipX();
			int clipY = graphics.getClipY();
			int clipWidth = graphics.getClipWidth();
			int clipHeight = graphics.getClipHeight();
			int width = tileRight - tileLeft;
			int height = tileBottom - tileTop;
			graphics.clipRect(x, y, width, height);
			if (clearBackground) {
				graphics.setColor(currentScene.getShadowColor());
				graphics.fillRect(x, y, width, height);
			}

			if (vibrateCountdown > 0) {
				// shake the view while vibrating
				int savedViewX = viewX;
				int savedViewY = viewY;
				viewX += randomRange(-vibrateCountdown, vibrateCountdown);
				viewY += randomRange(-vibrateCountdown, vibrateCountdown);
				currentScene.render(graphics);
				viewX = savedViewX;
				viewY = savedViewY;
			} else {
				currentScene.render(graphics);
			}

			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}

	}

	public static final void fillClip(Graphics graphics, int color) {
		graphics.setColor(color);
		graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
	}

	public final void paint(Graphics graphics) {
		// Repaints from the system go to GameCanvas, which shows the current buffer. Game drawing
		// only happens through renderFrame.
		if (graphics != offscreenGraphics) { super.paint(graphics); return; }
		try {
			int marginY = (paddedHeight - viewHeight) / 2;
			int marginX = (paddedWidth - viewWidth) / 2;
			// The margins are filled once after a viewport change or showNotify, not every frame.
			if (needsRedraw && (marginY > 0 || marginX > 0)) {
				graphics.setColor(currentScene != null ? currentScene.getShadowColor() : 0);
				graphics.setClip(0, 0, paddedWidth, paddedHeight);
				graphics.fillRect(0, 0, paddedWidth, paddedHeight);
				needsRedraw = false;
			}

			graphics.setClip(viewX, viewY, viewWidth, viewHeight);
			if (!fadeIn) {
				currentFontIndex = -1;
				if (paused) {
					graphics.setColor(16777215);
					graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
					graphics.setColor(0);
					// Anchor 65 is HCENTER plus BASELINE: string 9 is centred on the view with a
					// grey shadow. Frame 2 of the symbol sheet is placed in the bottom-right
					// corner.
					drawShadowText(graphics, 2, ResourceStore.strings[9], viewCenterX, viewCenterY, 65, 8421504);
					ScrollMenu.symbolSheet.drawFrame(graphics, viewRight - ScrollMenu.symbolSheet.frameBounds[2],
							viewBottom - ScrollMenu.symbolSheet.frameBounds[3], 2, false);
				} else {
					if (isPainting()) {
						if (currentScene != null) {
							renderScene(graphics, viewX, viewY, false);
							currentScene.renderLate(graphics);
							graphics.setColor(currentScene.getForeground());
						}
						else {
							graphics.setColor(0);
							graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
						}
					}

					// text entry box
					if (textBuffer != null) {
						// The box is wide enough for 13 '0' characters, one more than the
						// 12-character buffer, plus 10 pixels of padding. It is two text lines
						// high. The first box, drawn 3 pixels lower and to the right, acts as a
						// drop shadow.
						int boxWidth = stringWidth("0", 0) * 13 + 10;
						int boxHeight = (fontHeights[0] << 1) + 10;
						int boxX = viewX;
						int boxY = viewY;
						drawRoundRect(graphics, boxX + 3, boxY + 3, boxWidth, boxHeight, 3, 0, 0);
						drawRoundRect(graphics, boxX, boxY, boxWidth, boxHeight, 3, 0, 16777215);
						graphics.setColor(16777215);
						drawShadowText(graphics, 0, "'#' to finish", boxX + 5, boxY + 5 + fontHeights[0], 20, -1);
						graphics.drawChars(textBuffer, 0, textLength, boxX + 5, boxY + 5, 20);
					}
				}
			}

			if (progressValue >= 0) {
				// The bar is two thirds of the view width, centred, 8 pixels high with a 1 pixel
				// border. The optional message sits just above it, anchored HCENTER plus BOTTOM
				// (33).
				int barWidth = viewWidth * 2 / 3;
				int fillColor = 0;
				int barX = viewCenterX - (barWidth >> 1);
				int barY = viewCenterY;
				drawProgressBar(graphics, barX, barY, barWidth, 8, 1, (100 * progressTicks + progressValue) / progressTotal, 16777215,
						fillColor, 16777215);
				if (progressMessage >= 0) {
					graphics.setColor(16777215);
					drawText(graphics, 0, ResourceStore.strings[progressMessage], viewCenterX, barY - 4, 33);
				}
			}

			// A fadeProgress of 0 draws nothing, so an idle or finished fade leaves the frame
			// untouched.
			if (fadeProgress > 0) {
				renderFade(graphics);
			}

			// Copies the canvas's off-screen buffer to the display.
			flushGraphics();
		} catch (Exception ex) {
			ex.printStackTrace();
			showError(ex.toString());
		}

		// This runs even after an exception, so renderFrame's wait loop can end.
		painting = false;
	}

	public static final boolean isPainting() {
		return painting;
	}

	/**
	 * Draws the frame, shrinks the inner area by the border, clamps percent to 0..100, and draws
	 * the bar a further pixel inside on every side. Example: width 80 with border 1 gives an inner
	 * 78; 50 percent gives 39 - 2 = 37 pixels. At 2 percent the width is 1 - 2, which is below
	 * zero, so no bar is drawn.
	 */
	public static final void drawProgressBar(Graphics graphics, int x, int y, int width, int height, int border, int percent, int borderColor, int backColor, int barColor) {
		if (border > 0) {
			drawRoundRect(graphics, x, y, width, height, border, backColor, borderColor);
			x += border;
			y += border;
			width -= border << 1;
			height -= border << 1;
		}

		if (percent > 100) {
			percent = 100;
		} else if (percent < 0) {
			percent = 0;
		}

		int barWidth = width * percent / 100;
		x++;
		y++;
		barWidth -= 2;
		height -= 2;
		if (barWidth > 0) {
			drawRoundRect(graphics, x, y, barWidth, height, 1, barColor, barColor);
		}

	}

	/**
	 * Every text helper lifts y by 4 pixels. A shadowColor of -1 turns the shadow off; otherwise
	 * the shadow is drawn one pixel down and right, and the colour is restored afterwards.
	 */
	public static final void drawShadowText(Graphics graphics, int fontIndex, String text, int x, int y, int anchor, int shadowColor) {
		y -= 4;
		setFontIndex(graphics, fontIndex);
		if (shadowColor != -1) {
			int color = graphics.getColor();
			graphics.setColor(shadowColor);
			graphics.drawString(text, x + 1, y + 1, anchor);
			graphics.setColor(color);
		}

		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Returns the y value after the last line of the main pass, so callers can keep stacking text
	 * below it.
	 */
	public static final int drawTextLines(Graphics graphics, int fontIndex, String[] lines, int x, int y, int anchor, int shadowColor) {
		setFontIndex(graphics, fontIndex);
		if (shadowColor != -1) {
			int color = graphics.getColor();
			graphics.setColor(shadowColor);
			drawLines(graphics, lines, x + 1, y + 1, anchor);
			graphics.setColor(color);
		}

		return drawLines(graphics, lines, x, y, anchor);
	}

	/**
	 * Uses the font height of currentFontIndex, so a font must already be selected. Lines outside
	 * the view's vertical range are skipped but still advance y.
	 */
	private static int drawLines(Graphics graphics, String[] lines, int x, int y, int anchor) {
		y -= 4;

		for (int index = 0; index < lines.length; ++index) {
			// only draw lines that are vertically visible
			if (y < viewBottom && y + fontHeights[currentFontIndex] > viewY) {
				graphics.drawString(lines[index], x, y, anchor);
			}

			y += fontHeights[currentFontIndex];
		}

		return y;
	}

	public static final void drawText(Graphics graphics, int fontIndex, String text, int x, int y, int anchor) {
		y -= 4;
		setFontIndex(graphics, fontIndex);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * A negative colour skips that part. The fill is inset by the border. The four edge bars leave
	 * the corners empty, and corner squares set one pixel inwards make the corners look rounded.
	 * Example: with border 3 and width 20, the top bar spans x+3 to x+17. The corner squares are
	 * drawn only when the box is wider and taller than 2 * border + 2.
	 */
	public static final void drawRoundRect(Graphics graphics, int x, int y, int width, int height, int border, int fillColor, int borderColor) {
		int doubleBorder = border << 1;
		if (fillColor >= 0) {
			graphics.setColor(fillColor);
			graphics.fillRect(x + border, y + border, width - doubleBorder, height - doubleBorder);
		}

		if (borderColor >= 0) {
			graphics.setColor(borderColor);
			graphics.fillRect(x + border, y, width - doubleBorder, border);
			graphics.fillRect(x, y + border, border, height - doubleBorder);
			graphics.fillRect(x + border, y + height - border, width - doubleBorder, border);
			graphics.fillRect(x + width - border, y + border, border, height - doubleBorder);
			if (width > doubleBorder + 2 && height > doubleBorder + 2) {
				graphics.fillRect(x + 1, y + 1, border, border);
				graphics.fillRect(x + width - border - 1, y + 1, border, border);
				graphics.fillRect(x + 1, y + height - border - 1, border, border);
				graphics.fillRect(x + width - border - 1, y + height - border - 1, border, border);
			}
		}

	}

	/**
	 * Returns the exclusive end of the longest prefix from start that fits within maxWidth. It
	 * returns start when even one character is too wide. If no prefix ending before the last
	 * character overflows, it returns the text length.
	 */
	private static int findLineBreak(String text, int start, int maxWidth, Font font) {
		for (int end = start + 1; end < text.length(); ++end) {
			if (font.substringWidth(text, start, end - start) > maxWidth) {
				return end - 1;
			}
		}

		return text.length();
	}

	/**
	 * Only characters at or below a space count as breaks. At each break, the text measured so far
	 * is checked. If it overflows, the position just after the previous break is returned, or
	 * start if there was none. A newline forces a break just after itself.
	 */
	private static int findWordBreak(String text, int start, int maxWidth, Font font) {
		int lastBreak = start;

		for (int index = start; index < text.length(); ++index) {
			char ch;
			if ((ch = text.charAt(index)) <= ' ') {
				if (font.substringWidth(text, start, index - start) > maxWidth) {
					return lastBreak;
				}

				if (ch == '\n') {
					return index + 1;
				}

				lastBreak = index + 1;
			}
		}

		if (font.substringWidth(text, start, text.length() - start) > maxWidth) {
			return lastBreak;
		} else {
			return text.length();
		}
	}

	/**
	 * Example: with "ab cd" where "ab" fits but the whole string does not, the first break is 3
	 * and "ab" is added without the space. The next pass adds "cd". A separator-only line such as
	 * a lone newline is not added.
	 */
	public static final String[] wrapText(String text, int fontIndex, int maxWidth) {
		Vector lines = new Vector();

		int end;
		for (int start = 0; start < text.length(); start = end) {
			if ((end = findWordBreak(text, start, maxWidth, fonts[fontIndex])) == start) {
				// no word fits: break inside the word
				if ((end = findLineBreak(text, start, maxWidth, fonts[fontIndex])) == start) {
					end = start + 1;
				}

				lines.addElement(text.substring(start, end));
			} else if (end < text.length()) {
				if (end - 1 > start) {
					lines.addElement(text.substring(start, end - 1));
				}
			} else {
				lines.addElement(text.substring(start, end));
			}
		}

		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static final void showError(String message) {
		Alert alert;
		(alert = new Alert(null, message, null, AlertType.ERROR)).setTimeout(-2);
		Display display;
		(display = Display.getDisplay(midlet)).setCurrent(alert);

		try {
			Thread.sleep(10000L);
		} catch (InterruptedException ignored) {
		}

	}

	/**
	 * Maps digit keys ('2' is 52, '4' is 52 + 2 and so on), '*' (42), '#' (35) and negative device
	 * key codes to flag bits. 2 is up, 64 down, 4 left, 32 right, 2048, 8192, 4096 and 16384 are
	 * the diagonals, 512 is fire and 1024 the right soft key. The directions are rotated per
	 * orientation, so in orientation 1 the '6' key yields up (2). Unmapped codes give 0.
	 */
	public static final int mapKeyCode(int keyCode) {
		if (orientation == 0) {
			if (keyCode == 52 || keyCode == -3) {
				return 4;
			}

			if (keyCode == 54 || keyCode == -4) {
				return 32;
			}

			if (keyCode == 50 || keyCode == -1) {
				return 2;
			}

			if (keyCode == 56 || keyCode == -2) {
				return 64;
			}

			if (keyCode == 49) {
				return 2048;
			}

			if (keyCode == 51) {
				return 8192;
			}

			if (keyCode == 55) {
				return 4096;
			}

			if (keyCode == 57) {
				return 16384;
			}

			if (keyCode == 53 || keyCode == -5 || keyCode == 0) {
				return 512;
			}

			if (keyCode == -6 || keyCode == 0) {
				return 512;
			}

			if (keyCode == -7 || keyCode == 0) {
				return 1024;
			}

			if (keyCode == 42) {
				return 131072;
			}

			if (keyCode == 35) {
				return 65536;
			}
		} else if (orientation == 1) {
			if (keyCode == 52 || keyCode == -3) {
				return 64;
			}

			if (keyCode == 54 || keyCode == -4) {
				return 2;
			}

			if (keyCode == 50 || keyCode == -1) {
				return 4;
			}

			if (keyCode == 56 || keyCode == -2) {
				return 32;
			}

			if (keyCode == 49) {
				return 4096;
			}

			if (keyCode == 51) {
				return 2048;
			}

			if (keyCode == 55) {
				return 16384;
			}

			if (keyCode == 57) {
				return 8192;
			}

			if (keyCode == 53 || keyCode == -5 || keyCode == 0 || keyCode == 0) {
				return 512;
			}

			if (keyCode == -6 || keyCode == 0) {
				return 1024;
			}

			if (keyCode == 0) {
				return 512;
			}

			if (keyCode == 42) {
				return 131072;
			}

			if (keyCode == 35) {
				return 65536;
			}
		} else {
			if (orientation == 2) {
				if (keyCode == 52 || keyCode == -3) {
					return 32;
				}

				if (keyCode == 54 || keyCode == -4) {
					return 4;
				}

				if (keyCode == 50 || keyCode == -1) {
					return 64;
				}

				if (keyCode == 56 || keyCode == -2) {
					return 2;
				}

				if (keyCode == 49) {
					return 16384;
				}

				if (keyCode == 51) {
					return 4096;
				}

				if (keyCode == 55) {
					return 8192;
				}

				if (keyCode == 57) {
					return 2048;
				}

				if (keyCode == 53 || keyCode == -5 || keyCode == 0) {
					return 512;
				}

				if (keyCode == 0) {
					return 512;
				}

				if (keyCode == 0) {
					return 1024;
				}

				if (keyCode == 42) {
					return 131072;
				}

				if (keyCode == 35) {
					return 65536;
				}
			} else if (orientation == 3) {
				if (keyCode == 52 || keyCode == -3) {
					return 2;
				}

				if (keyCode == 54 || keyCode == -4) {
					return 64;
				}

				if (keyCode == 50 || keyCode == -1) {
					return 32;
				}

				if (keyCode == 56 || keyCode == -2) {
					return 4;
				}

				if (keyCode == 49) {
					return 8192;
				}

				if (keyCode == 51) {
					return 16384;
				}

				if (keyCode == 55) {
					return 2048;
				}

				if (keyCode == 57) {
					return 4096;
				}

				if (keyCode == 53 || keyCode == -5 || keyCode == 0 || keyCode == 0) {
					return 512;
				}

				if (keyCode == -7 || keyCode == 0) {
					return 512;
				}

				if (keyCode == 0) {
					return 1024;
				}

				if (keyCode == 42) {
					return 131072;
				}

				if (keyCode == 35) {
					return 65536;
				}
			}
		}

		return 0;
	}

	/**
	 * The release is only recorded here. snapshotKeys applies it after copying, so a press and
	 * release within one tick still shows the key as down for that tick.
	 */
	public final void keyReleased(int keyCode) {
		synchronized (GameScreen.class) {
			int keyFlag = mapKeyCode(keyCode);
			pendingKeysUp |= keyFlag;
		}
	}

	public final void keyPressed(int keyCode) {
		synchronized (GameScreen.class) {
			if (textBuffer != null) {
				appendChar(keyCode);
			} else {
				int keyFlag = mapKeyCode(keyCode);
				// Also cancels a release of the same key still pending, so a quick re-press keeps
				// the key held.
				pendingKeysDown |= keyFlag;
				pendingKeysUp &= ~keyFlag;
				newKeysDown |= keyFlag;
			}
		}
	}

	/**
	 * Starts text entry with a 12-character buffer. paint shows the entry box until '#' ends it.
	 */
	public static final void clearText() {
		enteredText = null;
		textBuffer = new char[12];
		textLength = 0;
	}

	/**
	 * Non-positive codes are ignored. '#' (35) stores the text and leaves entry mode. Other codes
	 * are stored as characters until the buffer holds 12; further ones are dropped.
	 */
	private static void appendChar(int keyCode) {
		if (keyCode > 0) {
			// '#' finishes the entry
			if (keyCode == 35) {
				enteredText = new String(textBuffer, 0, textLength);
				textBuffer = null;
			} else if (textLength < textBuffer.length) {
				textBuffer[textLength] = (char) keyCode;
				++textLength;
			}
		}

	}

	public static final int getKeysDown() {
		return keysDown;
	}

	public static final int getKeysPressed() {
		return keysPressed;
	}

	/**
	 * Example: if '2' is pressed and released between two ticks, this tick sees keysDown = 2 and
	 * keysPressed = 2, and pendingKeysDown then becomes 0.
	 */
	private static synchronized void snapshotKeys() {
		keysDown = pendingKeysDown;
		keysPressed = newKeysDown;
		pendingKeysDown &= ~pendingKeysUp;
		pendingKeysUp = 0;
		newKeysDown = 0;
	}

	public static final boolean rectOverlaps(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		// Edges are inclusive, so rectangles that only touch count as overlapping.
		return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
	}

	/**
	 * Returns the first index at or after start whose rectangle {left, top, right, bottom}
	 * overlaps, or -1. Calling again with the result plus one walks every overlap.
	 */
	public static final int findOverlap(int left, int top, int right, int bottom, int[][] rects, int start) {
		for (int index = start; index < rects.length; index++) {
			if (rectOverlaps(left, top, right, bottom, rects[index][0], rects[index][1], rects[index][2], rects[index][3])) {
				return index;
			}
		}

		return -1;
	}

	// intersection of the line through (x1,y1)-(x2,y2) with the vertical line at x, limited to [minY, maxY]
	public static final boolean intersectAtX(int x1, int y1, int x2, int y2, int x, int minY, int maxY, int[] out) {
		if (x1 == x2) {
			return false;
		}

		// The slope is kept as 16.16 fixed point in a long, so the shift does not overflow. A
		// vertical line (x1 == x2) was rejected above.
		long slope = ((long) (y2 - y1) << 16) / (x2 - x1);
		int y = (int) (slope * (x - x1) >> 16) + y1;
		// Rejects y only when it lies outside the range between minY and maxY, whichever order the
		// bounds are given in.
		if (y < minY && y < maxY || y > minY && y > maxY) {
			return false;
		}

		out[0] = x;
		out[1] = y;
		return true;
	}

	public static final boolean intersectSegmentAtX(int x1, int y1, int x2, int y2, int x, int minY, int maxY, int[] out) {
		// The plane x must lie between the segment's end x values, in either order.
		if (x < x1 && x < x2 || x > x1 && x > x2) {
			return false;
		}

		return intersectAtX(x1, y1, x2, y2, x, minY, maxY, out);
	}

	/**
	 * First tests the x-z projection and keeps its result in out[2]. Then it tests the x-y
	 * projection, which writes planeX and y into out[0] and out[1]. If the second test fails, out
	 * is still partly written.
	 */
	public static final boolean intersectTwoSegments(int x1, int y1, int z1, int x2, int y2, int z2, int planeX, int minY, int minZ, int maxY, int maxZ, int[] out) {
		if (intersectSegmentAtX(x1, z1, x2, z2, planeX, minZ, maxZ, out)) {
			out[2] = out[1];
			if (intersectSegmentAtX(x1, y1, x2, y2, planeX, minY, maxY, out)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * box holds two corners as {x, y, z, x, y, z}. A box flat in x is tested at that plane. A box
	 * flat in y is tested with the x and y roles swapped, and the result is swapped back.
	 * Otherwise the box must be flat in z, or IllegalArgumentException is thrown. depth extends
	 * the lower z bound.
	 */
	public static final boolean intersectPolygon(int x1, int y1, int z1, int x2, int y2, int z2, int depth, int[] box, int[] out) {
		if (box[2] < box[5]) {
			int swap = box[2];
			box[2] = box[5];
			box[2] = swap;
		}

		if (box[0] == box[3]) {
			return intersectTwoSegments(x1, y1, z1, x2, y2, z2, box[0], box[1], box[2] - depth, box[4], box[5], out);
		}

		if (box[1] == box[4]) {
			if (intersectTwoSegments(y1, x1, z1, y2, x2, z2, box[1], box[0], box[2] - depth, box[3], box[5], out)) {
				int swap = out[0];
				out[0] = out[1];
				out[1] = swap;
				return true;
			}
		} else {
			if (box[2] != box[5]) {
				throw new IllegalArgumentException();
			}

			if (intersectTwoSegments(z1, y1, x1, z2, y2, x2, box[2], box[1], box[0], box[4], box[3], out)) {
				int swap = out[0];
				out[0] = out[2];
				out[2] = swap;
				return true;
			}
		}

		return false;
	}

	/**
	 * bounds holds {offset x, offset y, width, height} relative to (x, y). The test is against the
	 * view in pixels.
	 */
	public static final boolean rectOverlaps(int x, int y, short[] bounds) {
		int left = x + bounds[0];
		int top = y + bounds[1];
		return rectOverlaps(left, top, left + bounds[2], top + bounds[3], viewX, viewY, viewRight, viewBottom);
	}

	public static final boolean rectOverlapsView(int left, int top, int right, int bottom) {
		return rectOverlaps(viewX, viewY, viewRight, viewBottom, left, top, right, bottom);
	}

	public static final boolean rectOverlapsMap(int left, int top, int right, int bottom) {
		return rectOverlaps(mapLeft, mapTop, mapRight, mapBottom, left, top, right, bottom);
	}

	/**
	 * Also derives the centre and the whole-unit tile edges. Example from updateViewport: with
	 * viewX 0 and width 240, mapWidth is 61440, mapCenterX is 30720 and tileRight is 240.
	 */
	public static final void setMapBounds(int left, int top, int width, int height) {
		mapLeft = left;
		mapTop = top;
		mapWidth = width;
		mapHeight = height;
		mapRight = left + width;
		mapBottom = top + height;
		mapCenterX = left + width / 2;
		mapCenterY = top + height / 2;
		tileLeft = fixedToInt(mapLeft);
		tileTop = fixedToInt(mapTop);
		tileRight = fixedToInt(mapRight);
		tileBottom = fixedToInt(mapBottom);
	}

	/**
	 * With clamping, an axis where the level is smaller than the window does not scroll. Otherwise
	 * the move is limited so the window stays inside the level. Example: with levelX 0, mapLeft
	 * 512 and dx -1000, the move is clamped to -512. Only an axis that moved has its tile edges
	 * recomputed.
	 */
	public static final void scrollMap(int dx, int dy, boolean clampToLevel) {
		if (clampToLevel) {
			if (levelWidth < mapWidth) {
				dx = 0;
			} else if (dx < levelX - mapLeft) {
				dx = levelX - mapLeft;
			} else if (dx > levelRight - mapRight) {
				dx = levelRight - mapRight;
			}

			if (levelHeight < mapHeight) {
				dy = 0;
			} else if (dy < levelY - mapTop) {
				dy = levelY - mapTop;
			} else if (dy > levelBottom - mapBottom) {
				dy = levelBottom - mapBottom;
			}
		}

		if (dx != 0) {
			mapCenterX += dx;
			mapRight += dx;
			mapLeft += dx;
			tileRight = fixedToInt(mapRight);
			tileLeft = fixedToInt(mapLeft);
		}

		if (dy != 0) {
			mapCenterY += dy;
			mapBottom += dy;
			mapTop += dy;
			tileBottom = fixedToInt(mapBottom);
			tileTop = fixedToInt(mapTop);
		}

	}

	/**
	 * Only a stronger request restarts the vibration. The strength is used as the tick countdown
	 * and the shake amplitude in pixels, and the device vibrates for strength * 200 ms.
	 */
	public static final void startVibrate(int strength) {
		if (strength > vibrateCountdown) {
			vibrateCountdown = strength;
			vibrate(strength * 200);
		}

	}

	public static final void vibrate(int duration) {
		if (ResourceStore.isOptionOn(2)) {
			Display.getDisplay(midlet).vibrate(duration);
		}

	}

	/**
	 * Both ends are inclusive. Example: min -3 and max 3 give a span of 7 and results from -3 to
	 * 3.
	 */
	public static final int randomRange(int min, int max) {
		return Math.abs(random.nextInt()) % (max + 1 - min) + min;
	}

	// Newton iterations for a fixed-point square root
	public static final long sqrtFixed(long value) {
		// Newton steps move toward the square root of value * 65536, which is 256 times the plain
		// root. At most eight steps run, stopping early at 0. Example: value 16 reaches 1062,
		// close to the exact 1024.
		long root = value >> 1;

		for (int iteration = 0; iteration < 8 && root != 0L; ++iteration) {
			root = root + (value << 16) / root >> 1;
		}

		return root;
	}

	/**
	 * Shifting right by 8 undoes sqrtFixed's factor of 256. Example: components 3, 4, 0 give 25,
	 * and the result is 5.
	 */
	public static final long length3D(long x, long y, long z) {
		return sqrtFixed(x * x + y * y + z * z) >> 8;
	}

	public static final long length2D(long x, long y) {
		return sqrtFixed(x * x + y * y) >> 8;
	}

	public static final void normalize3(int[] vector, int length) {
		scale3(vector, (int) length3D(vector[0], vector[1], vector[2]), length);
	}

	public static final void normalize2(int[] vector, int length) {
		// Uses length3D with z set to 0, and only x and y are changed.
		scale2(vector, (int) length3D(vector[0], vector[1], 0L), length);
	}

	/**
	 * Multiplies in long before dividing to avoid overflow. A zero current length zeroes the
	 * vector. Example: (3, 4, 0) with current length 5 and target 10 becomes (6, 8, 0).
	 */
	public static final void scale3(int[] vector, int currentLength, int length) {
		if (currentLength != 0) {
			vector[0] = (int) ((long) vector[0] * length / currentLength);
			vector[1] = (int) ((long) vector[1] * length / currentLength);
			vector[2] = (int) ((long) vector[2] * length / currentLength);
		} else {
			vector[0] = 0;
			vector[1] = 0;
			vector[2] = 0;
		}

	}

	public static final void scale2(int[] vector, int currentLength, int length) {
		if (currentLength != 0) {
			vector[0] = (int) ((long) vector[0] * length / currentLength);
			vector[1] = (int) ((long) vector[1] * length / currentLength);
		} else {
			vector[0] = 0;
			vector[1] = 0;
		}

	}

	/**
	 * factor is 8.8 fixed point, so unitFixed (256) leaves the vector unchanged.
	 */
	public static final void multiply3(int[] vector, int factor) {
		vector[0] = (int) ((long) vector[0] * factor >> 8);
		vector[1] = (int) ((long) vector[1] * factor >> 8);
		vector[2] = (int) ((long) vector[2] * factor >> 8);
	}

	/**
	 * Cross product divided by the segment length, so the sign tells which side of the line the
	 * point is on. Example: point (0, 5) against (0, 0)-(10, 0) gives -50 / 10 = -5.
	 */
	public static final int signedDistance(int pointX, int pointY, int x1, int y1, int x2, int y2) {
		long dy = y2 - y1;
		long dx = x2 - x1;
		return (int) ((dy * (pointX - x1) - dx * (pointY - y1)) / (sqrtFixed(dx * dx + dy * dy) >> 8));
	}

	/**
	 * Compares squared distances, so no square root is needed. The test is against the infinite
	 * line, not the segment.
	 */
	public static final boolean isNearLine(int pointX, int pointY, int x1, int y1, int x2, int y2, long maxDistance) {
		long dy = y2 - y1;
		long dx = x2 - x1;
		long cross = dy * (pointX - x1) - dx * (pointY - y1);
		return cross * cross / (dx * dx + dy * dy) <= maxDistance * maxDistance;
	}

	public static final boolean withinSphere(int x1, int y1, int z1, int x2, int y2, int z2, int radius) {
		int dx = x1 - x2;
		int dy = y1 - y2;
		int dz = z1 - z2;
		// Uses longs so squared distances cannot overflow. The boundary counts as inside.
		return (long) dx * (long) dx + (long) dy * (long) dy + (long) dz * (long) dz <= (long) radius * (long) radius;
	}

	public static final int dot2D(int x1, int y1, int x2, int y2) {
		return (int) (((long) x1 * (long) x2 + (long) y1 * (long) y2) >> 8);
	}

	/**
	 * The result is positive when the second vector turns clockwise from the first on screen,
	 * where y points down. Example: (256, 0) and (0, 256) give 256.
	 */
	public static final int cross2D(int x1, int y1, int x2, int y2) {
		return (int) (((long) x1 * (long) y2 - (long) x2 * (long) y1) >> 8);
	}

	/**
	 * Up or down combined with left or right gives a diagonal, and up wins when up and down are
	 * both set. Example: flags 2 | 4 give 7. Otherwise the diagonal key flags are checked, and -1
	 * means no direction.
	 */
	public static final byte directionFromFlags(int flags) {
		if ((flags & 2) != 0) {
			if ((flags & 4) != 0) {
				return 7;
			} else {
				return (byte) ((flags & 32) != 0 ? 1 : 0);
			}
		} else if ((flags & 64) != 0) {
			if ((flags & 4) != 0) {
				return 5;
			} else {
				return (byte) ((flags & 32) != 0 ? 3 : 4);
			}
		} else if ((flags & 4) != 0) {
			return 6;
		} else if ((flags & 32) != 0) {
			return 2;
		} else if ((flags & 2048) != 0) {
			return 7;
		} else if ((flags & 4096) != 0) {
			return 5;
		} else if ((flags & 8192) != 0) {
			return 1;
		} else {
			return (byte) ((flags & 16384) != 0 ? 3 : -1);
		}
	}

	// one of eight directions (0 = up, clockwise), -1 for a zero vector
	public static final byte directionFromVector(int dx, int dy) {
		// Each quadrant is split by its diagonal, and then the fixed vectors below mark the sector
		// edges; the sign of cross2D decides the side. Example: (10, -1) gives (-9239 + 38270) >>
		// 8 = 113 > 0, which is 2. (10, -10) gives 211, which is not negative, so the result is 1.
		if (dx > 0) {
			if (dy < 0) {
				if (dx > -dy) {
					if (cross2D(9239, -3827, dx, dy) > 0) {
						return 2;
					}
				} else if (cross2D(3827, -9239, dx, dy) < 0) {
					return 0;
				}

				return 1;
			}

			if (dy > 0) {
				if (dx > dy) {
					if (cross2D(9239, 3827, dx, dy) < 0) {
						return 2;
					}
				} else if (cross2D(3827, 9239, dx, dy) > 0) {
					return 4;
				}

				return 3;
			}

			return 2;
		} else if (dx < 0) {
			if (dy < 0) {
				if (dx < dy) {
					if (cross2D(-9239, -3827, dx, dy) < 0) {
						return 6;
					}
				} else if (cross2D(-3827, -9239, dx, dy) > 0) {
					return 0;
				}

				return 7;
			}

			if (dy > 0) {
				if (dx < -dy) {
					if (cross2D(-9239, 3827, dx, dy) > 0) {
						return 6;
					}
				} else if (cross2D(-3827, 9239, dx, dy) < 0) {
					return 4;
				}

				return 5;
			}

			return 6;
		} else if (dy < 0) {
			return 0;
		} else {
			return (byte) (dy > 0 ? 4 : -1);
		}
	}

	/**
	 * A blocking fade-in. Each 30 ms frame grows the strips, and the loop runs until step 10 and
	 * for as long as Input.getCurrent() is non-null. The scene is not drawn meanwhile because
	 * fadeIn is set.
	 */
	public static final void playFade(int color, short message) {
		fadeMessage = message;
		fadeIn = true;
		fadeColor = color;
		fadeProgress = 0;
		Input.setVolumeOffset(-5);

		while (fadeProgress < 10 || Input.getCurrent() != null) {
			++fadeProgress;
			Input.adjustVolume();
			renderFrame(true, 30L);
		}

		fadeProgress = -1;
	}

	/**
	 * Non-blocking: updateGame counts fadeProgress down from 10 while the scene keeps running.
	 */
	public static final void startFade(int color, short message) {
		fadeMessage = message;
		fadeIn = false;
		fadeColor = color;
		fadeProgress = 10;
	}

	public static final void renderFade(Graphics graphics) {
		graphics.setColor(fadeColor);
		int stripY;
		// Step 10 fills the whole view and shows the fade message, if any, in white.
		if (fadeProgress == 10) {
			graphics.fillRect(viewX, viewY, viewWidth, viewHeight);
			if (fadeMessage >= 0) {
				graphics.setColor(16777215);
				drawText(graphics, 0, ResourceStore.strings[fadeMessage], viewCenterX, viewCenterY, 65);
			}
		} else {
			// horizontal strips that grow or shrink with the fade progress
			for (stripY = viewY; stripY < viewBottom; stripY += 40) {
				if (fadeIn) {
					graphics.fillRect(viewX, stripY, viewWidth, fadeProgress << 2);
				} else {
					graphics.fillRect(viewX, stripY + (10 - fadeProgress << 2), viewWidth, fadeProgress << 2);
				}
			}
		}

	}

	/**
	 * Draws an arrow of size + 1 in shadowColor behind, when shadowColor is non-negative. The
	 * arrow in the current colour on top uses size - 5.
	 */
	public static final void fillArrow(Graphics graphics, int direction, int x, int y, int size, int shadowColor) {
		if (shadowColor >= 0) {
			int color = graphics.getColor();
			graphics.setColor(shadowColor);
			fillArrow(graphics, direction, x, y, size + 1);
			graphics.setColor(color);
		}

		fillArrow(graphics, direction, x, y, size - 5);
	}

	/**
	 * Builds a triangle from one-pixel rows or columns that narrow by 2 each step away from (x,
	 * y). Example: size 3 pointing up gives widths 5, 3 and 1 at y, y - 1 and y - 2. Directions
	 * other than 0, 2, 4 and 6 draw nothing.
	 */
	public static final void fillArrow(Graphics graphics, int direction, int x, int y, int size) {
		if (direction == 0) {
			for (; size > 0; --size) {
				graphics.fillRect(x - size + 1, y, (size << 1) - 1, 1);
				--y;
			}
		} else if (direction == 4) {
			for (; size > 0; --size) {
				graphics.fillRect(x - size + 1, y, (size << 1) - 1, 1);
				++y;
			}
		} else if (direction == 2) {
			for (; size > 0; ++x) {
				graphics.fillRect(x, y - size + 1, 1, (size << 1) - 1);
				--size;
			}
		} else if (direction == 6) {
			for (; size >= 0; --x) {
				graphics.fillRect(x, y - size + 1, 1, (size << 1) - 1);
				--size;
			}
		}

	}

	/**
	 * Recomputes the view whenever offscreenImage is null or the orientation changes. The
	 * off-screen references are dropped so renderFrame fetches the Graphics again.
	 */
	public static final void setOrientation(byte newOrientation) {
		if (offscreenImage == null || newOrientation != orientation) {
			orientation = newOrientation;
			viewWidth = instance.getWidth();
			viewHeight = instance.getHeight();
			// rotated by 90 or 270 degrees: swap width and height
			if (orientation == 1 || orientation == 3) {
				int width = viewWidth;
				viewWidth = viewHeight;
				viewHeight = width;
			}

			paddedWidth = viewWidth + 1;
			paddedHeight = viewHeight + 1;
			if (offscreenImage != null) {
				offscreenImage = null;
				offscreenGraphics = null;
				System.gc();
			}

			updateViewport();
		}

	}

	/**
	 * Centres the view in the padded canvas and resets the map window to the view, in fixed point.
	 * All key state is cleared, so flags captured under the previous layout are discarded.
	 */
	public static final void updateViewport() {
		viewX = (paddedWidth - viewWidth) / 2;
		viewY = (paddedHeight - viewHeight) / 2;
		viewRight = viewX + viewWidth;
		viewBottom = viewY + viewHeight;
		viewCenterX = (viewX + viewRight) / 2;
		viewCenterY = (viewY + viewBottom) / 2;
		needsRedraw = true;
		setMapBounds(intToFixed(viewX), intToFixed(viewY), intToFixed(viewWidth), intToFixed(viewHeight));
		pendingKeysUp = pendingKeysDown = 0;
		newKeysDown = keysDown = keysPressed = 0;
	}

	/**
	 * Passes the coordinates to midlet.handleKey and, when a scene is active, to its moveBy.
	 */
	public static final void onPointerDrag(int x, int y) {
		midlet.handleKey(x, y);
		if (currentScene != null) {
			currentScene.moveBy(x, y);
		}

	}

}
