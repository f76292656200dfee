/*
 * Runs one match on a fixed board: it loads world and field graphics, builds the match, advances
 * it one frame at a time and draws it with a heads-up display on top. startLevel clears the old
 * match and then loads the world and the field, in that order, because the field sort reads frame
 * sizes from the world sprites. It then places both sides' pieces, the ball, the cursor and any
 * world vehicles into the shared objects vector. Each frame, update reads typed commands and the
 * pause menu, picks the controlled piece and moves every actor. It scores goals, counts down the
 * half and phase timers and re-sorts objects, which render relies on to layer tiles and actors by
 * depth. State is mostly static and shared through public fields, and methods such as canPlay,
 * isBusy and refreshPieces dereference the singleton, so create must run first.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Singleton scene whose instance flags drive the match phases and whose static fields are read by
 * pieces, vehicles and the ball.
 */
public final class GameScreen2 extends BaseItem {

    /**
     * Size of the whole drawn area, converted to fixed point once; getWidth and getHeight report
     * these values.
     */
    public static final int viewWidth = GameScreen.intToFixed(712);
    public static final int viewHeight = GameScreen.intToFixed(920);
    /**
     * The playing board sits 72 pixels in from the top-left corner of the area and is 568 by 776
     * pixels, all in fixed point.
     */
    public static final int boardLeft = GameScreen.intToFixed(72);
    public static final int boardTop = GameScreen.intToFixed(72);
    public static final int boardWidth = GameScreen.intToFixed(568);
    public static final int boardHeight = GameScreen.intToFixed(776);
    /**
     * Derived edges and centre in fixed point; the pixel values give a right edge at 640 and a
     * bottom at 848, the same pixel bounds the debug grid uses.
     */
    public static final int boardRight = boardLeft + boardWidth;
    public static final int boardBottom = boardTop + boardHeight;
    public static final int boardCenterX = boardLeft + (boardWidth >> 1);
    public static final int boardCenterY = boardTop + (boardHeight >> 1);
    public static final int margin = GameScreen.intToFixed(56);
    /**
     * The board is split into a 5 by 7 grid of cells; the debug overlay draws the boundaries of
     * these cells.
     */
    public static final int cellWidth = boardWidth / 5;
    public static final int cellHeight = boardHeight / 7;
    public static final long cellArea = cellWidth * cellHeight;
    /**
     * One row per world, picked by worldIndex, or by Piece.teamIds for piece dots on the card.
     * Column 0 colours the stripes, column 1 the walls and column 3 the card fill. Column 4 serves
     * as the card outline, the message text and getForeground, column 5 as the ball dot and column
     * 6 as the piece dots.
     */
    public static final int[][] colorPalette = new int[][]{
        {2459187, 11067808, 1728805, 2180132, 16777215, 16777215, 16653340},
        {10970916, 13743760, 7229487, 4469796, 16777215, 16777215, 4885718},
        {9078332, 12693367, 7303232, 6117174, 16777215, 16777215, 8508971},
        {5938406, 13032941, 4684469, 2252169, 16777215, 16777215, 3205072},
        {5460862, 8552354, 3816025, 2960701, 16777215, 16777215, 11551487}
    };
    /**
     * Outer frame pieces as {x, y, width, height} in pixels from the map origin, filled in
     * topColor; each side column is split into two parts with a gap between them.
     */
    private static final short[][] frameRects = new short[][]{
        {0, 0, 24, 408},
        {0, 512, 24, 408},
        {24, 0, 664, 16},
        {688, 0, 24, 408},
        {688, 512, 24, 408},
        {24, 904, 664, 16}
    };
    /**
     * Two-pixel-wide line marks as {x, y, width, height}, drawn in palette column 1: the board
     * outline, the halfway line and two nested boxes at each end.
     */
    private static final short[][] wallRects = new short[][]{
        {71, 71, 570, 2},
        {71, 847, 570, 2},
        {71, 73, 2, 774},
        {639, 73, 2, 774},
        {73, 459, 566, 2},
        {235, 190, 242, 2},
        {235, 73, 2, 118},
        {475, 73, 2, 118},
        {235, 728, 242, 2},
        {235, 730, 2, 118},
        {475, 730, 2, 118},
        {275, 118, 162, 2},
        {275, 73, 2, 46},
        {435, 73, 2, 46},
        {275, 800, 162, 2},
        {275, 802, 2, 46},
        {435, 802, 2, 46}
    };
    /**
     * Six values per row, given in pixels and scaled to fixed point in the static block; the debug
     * view draws each row from values 0 and 1 to values 3 and 4. isFieldTable recognises this
     * table by identity.
     */
    public static final int[][] obstacleLines = new int[][]{
        {-500, 447, -50, 65, 447, 10},
        {65, 63, -50, 65, 447, 10},
        {65, 63, -50, 272, 63, 10},
        {272, 54, -50, 272, 63, 10},
        {272, 54, -50, 438, 54, 10},
        {438, 54, -50, 438, 63, 10},
        {438, 63, -50, 646, 63, 10},
        {646, 63, -50, 646, 447, 10},
        {646, 447, -50, 1000, 447, 10},
        {-500, 480, -50, 65, 480, 10},
        {65, 861, -50, 65, 480, 10},
        {65, 861, -50, 272, 861, 10},
        {272, 872, -50, 272, 861, 10},
        {272, 872, -50, 438, 872, 10},
        {438, 872, -50, 438, 861, 10},
        {438, 861, -50, 646, 861, 10},
        {646, 861, -50, 646, 480, 10},
        {646, 480, -50, 1000, 480, 10}
    };
    /**
     * Same six-value layout as obstacleLines, four rows for each end; drawn in the debug overlay.
     */
    public static final int[][] goalLines = new int[][]{
        {292, 72, -50, 292, 60, 32},
        {420, 72, -50, 420, 60, 32},
        {292, 60, -50, 420, 60, 32},
        {292, 72, 32, 420, 60, 32},
        {292, 848, -50, 292, 860, 32},
        {420, 848, -50, 420, 860, 32},
        {292, 860, -50, 420, 860, 32},
        {292, 848, 32, 420, 860, 32}
    };
    /**
     * Same six-value layout, one row per end, scaled to fixed point in the static block.
     */
    public static final int[][] exitLines = new int[][]{
        {292, 60, -50, 420, 72, 32},
        {292, 848, -50, 420, 860, 32}
    };
    /**
     * Same six-value layout, three rows per end; isFieldTable recognises this table by identity.
     */
    public static final int[][] gateLines = new int[][]{
        {288, 72, -50, 296, 72, 32},
        {416, 72, -50, 424, 72, 32},
        {288, 72, 28, 296, 72, 36},
        {288, 848, -50, 296, 848, 32},
        {416, 848, -50, 424, 848, 32},
        {288, 848, 28, 296, 848, 36}
    };
    /**
     * Four values per row, one row per end, scaled to fixed point in the static block.
     */
    public static final int[][] startZones = new int[][]{
        {236, 72, 476, 192},
        {236, 728, 476, 848}
    };
    /**
     * Indexes 3 to 12 are filled from the shared game pack and 0 to 2 from the world pack. A tile
     * frame number up to sprites[3].frameCount refers to sheet 3, and a larger one refers to sheet
     * 0 minus that count.
     */
    public static final SpriteSheet[] sprites = new SpriteSheet[13];
    /**
     * Set to -1 by releaseSprites, so the next loadWorld call always reloads whatever world is
     * asked for.
     */
    public static byte worldIndex;
    /**
     * Two tile layers with matching x and y arrays in pixels: layer 0 is drawn under all actors,
     * and layer 1 is sorted by bottom edge and drawn interleaved with them. A negative tile number
     * means a mirrored frame.
     */
    private static byte[][] fieldTiles;
    private static int[][] fieldXs;
    private static int[][] fieldYs;
    /**
     * Entries 0 to 9 come from the game pack and entry 10 from the world pack; update plays an
     * entry only if it is not null.
     */
    public static final Input[] sounds = new Input[13];
    /**
     * Serves two purposes: queueSound compares these values to choose between sounds, and update
     * passes the chosen value to play.
     */
    private static final byte[] soundDurations = new byte[]{
        0, 8, 10, 8, 3, 9, 4, 4, 1, 1, 3, 2, 2
    };
    /**
     * A single array shared as physParams by every pooled effect actor.
     */
    private static final short[] spriteParams = new short[]{
        200, 0, 0, -50, 0, 0, 0
    };
    private static GameScreen2 instance = null;
    /**
     * Index into sounds waiting to play at the end of the frame, or -1 for none.
     */
    private static byte pendingSound;
    /**
     * Reused snapshot of objects for the update pass; it is replaced only when it is too short.
     */
    private static Actor[] actors;
    public static Cursor ball;
    public static SpriteSheet leftIcon;
    public static SpriteSheet rightIcon;
    public static int bottomColor;
    public static int topColor;
    public static int iconWidth;
    public static int hudOffset;
    /**
     * Every actor that is updated and drawn; update re-sorts it each frame with isHigher, and
     * render depends on that order.
     */
    public static Vector objects;
    public static Piece[][] pieces;
    /**
     * selected is the piece whose releaseBall is called whenever play stops. target is the sideA
     * piece picked for control each frame. focused, set by selectPiece, is the only actor updated
     * while it is set. aimPoint is where the cursor sprite sits.
     */
    public static Piece selected;
    public static Piece hovered;
    public static Piece target;
    public static Piece focused;
    public static Piece aimPoint;
    public static Actor cursorSprite;
    public static Vehicle marker;
    /**
     * Frames left on the focused piece, set to 200 by selectPiece; it only counts down while
     * canPlay is true.
     */
    public static int focusTimer;
    public static byte activeSide;
    /**
     * Per side, the piece chosen by updateNearest and its squared fixed-point distance to the
     * ball; Long.MAX_VALUE means none.
     */
    public static Piece[] nearest = new Piece[]{null, null};
    public static long[] nearestDist = new long[]{0L, 0L};
    /**
     * Countdown in frames; when it reaches 0, tickPhase moves the match on according to the
     * instance flags that are set.
     */
    private static int phaseTimer;
    /**
     * The world 4 vehicles, linked into a ring in random order by startLevel.
     */
    public static Vehicle[] chain;
    /**
     * One six-value row per world 1 vehicle, handed to Vehicle.newBouncer; isFieldTable accepts it
     * by identity.
     */
    public static int[][] customLayout;
    /**
     * Fixed pool of 20 effect actors; a slot is free while its frameIndex is 0.
     */
    private static Actor[] effects;
    /**
     * A typed numeric command that still waits for its value as the next entry; 0 means none.
     */
    private static int pendingCode;
    private static int slot;
    private static String message;
    private static int messageTimer;
    private static int messageY;
    /**
     * Frames before the intro wait may end; showMessage sets it to 5 and update sets it to -1 once
     * all pieces are ready.
     */
    public static int introTimer;
    public static int frame;
    /**
     * Match length in frames and the frames left in the current half; -1 in both means no clock.
     */
    public static int matchFrames;
    public static int halfTimer;
    public static int holdCounter;
    public static int targetCounter;
    public static byte actionIcon;
    /**
     * sideA is the side controlled from the keys and given the strategy from option 6; sideB takes
     * the opponent strategy. Code 8326 swaps them.
     */
    public static byte kickOffSide;
    public static byte sideA;
    public static byte sideB;
    /**
     * Goals per side index.
     */
    public static int[] scores = new int[]{0, 0};
    /**
     * sideOrder[side] is the end that side defends, 0 at the top and 1 at the bottom, matched
     * against ball.zone; it is swapped at half time.
     */
    public static int[] sideOrder = new int[]{0, 1};
    /**
     * Reused x, y, z vector for the keypad direction command.
     */
    private static int[] scratch = new int[3];

    /**
     * Converts every value in place, so each table must pass through here exactly once; the static
     * initializer, which runs once per class load, guarantees that.
     */
    public static final void scaleValues(int[][] values) {
        for (int i = 0; i < values.length; i++) {
            for (int j = 0; j < values[i].length; j++) {
                values[i][j] = GameScreen.intToFixed(values[i][j]);
            }
        }
    }

    static {
        // Tables are converted before any method can read them as fixed-point coordinates.
        scaleValues(obstacleLines);
        scaleValues(goalLines);
        scaleValues(exitLines);
        scaleValues(gateLines);
        scaleValues(startZones);
        // Starts with no sprites and worldIndex -1, so the first loadWorld always loads.
        releaseSprites();
        fieldTiles = null;
        fieldXs = null;
        fieldYs = null;
    }

    /**
     * Lazily creates the single instance and returns the same one on every later call.
     */
    public static final GameScreen2 create() throws IOException {
        if (instance == null) {
            instance = new GameScreen2();
        }
        return instance;
    }

    public static final GameScreen2 current() {
        return instance;
    }

    /**
     * Clears flag 1, the same flag run clears once the scene loop returns.
     */
    private void restart() {
        setFlags(1, false);
    }

    /**
     * Called when the half clock reaches 0. In the second half, flagged by 0x40000000, it raises
     * 0x10000 and shows the end message; otherwise it raises 0x400000 and shows the half-time
     * message. After 10 frames tickPhase either ends the match or swaps ends.
     */
    private void showResult() {
        if (selected != null) {
            selected.releaseBall();
        }
        hovered = null;
        target = null;
        // 0x40000000 is set only by tickPhase when the second half starts.
        if (hasAllFlags(0x40000000)) {
            setFlags(0x10000, true);
            showMessage(ResourceStore.strings[84]);
        } else {
            setFlags(0x400000, true);
            showMessage(ResourceStore.strings[83]);
        }
        // Ten frames pass before tickPhase acts on the flag just set.
        phaseTimer = 10;
        queueSound(5);
        // Sends every piece back to a chosen target, which also starts the wait for pieces to get
        // there.
        refreshPieces();
    }

    /**
     * Resets the flags, both scores and the clock, with -1 meaning no limit, and resets every
     * object's flags. It then raises a fixed set of instance flags that includes 0x40 for
     * rendering and 0x8000, which tickPhase later turns into a kick-off.
     */
    public final void clearState() {
        resetFlags();
        matchFrames = -1;
        halfTimer = -1;
        scores[0] = 0;
        scores[1] = 0;
        activeSide = 0;
        // tickPhase reacts after 5 frames.
        phaseTimer = 5;
        selected = null;
        hovered = null;
        target = null;
        for (int i = 0, count = objects.size(); i < count; ++i) {
            ((Actor) objects.elementAt(i)).resetFlags();
        }
        setFlags(2523200, true);
        refreshPieces();
    }

    public final void startLevel(byte boardType, byte boardVariant, byte regionX, byte regionY, byte regionWidth, byte regionHeight, byte opponentSlot, byte world, int vehicleCount, int timeLimitSeconds, boolean restartable) throws IOException {
        // References to the previous match are dropped before System.gc so the old objects can be
        // reclaimed before new resources load.
        resetFlags();
        objects = null;
        pieces = (Piece[][]) null;
        actors = null;
        selected = null;
        hovered = null;
        target = null;
        focused = null;
        nearest[0] = null;
        nearest[1] = null;
        chain = null;
        customLayout = (int[][]) null;
        marker = null;
        // The world sound is reloaded by loadWorld, so the previous one is dropped here.
        sounds[10] = null;
        pendingSound = -1;
        System.gc();
        sideOrder[0] = 0;
        sideOrder[1] = 1;
        sideA = 0;
        sideB = 1;
        kickOffSide = 0;
        scores[0] = 0;
        scores[1] = 0;
        // Timer ticks count frames at 20 per second, so matchFrames is the whole match in frames.
        // halfTimer starts at half of it, one half per end, and is -1 when there is no time limit.
        matchFrames = timeLimitSeconds * 20;
        // For example, 90 seconds gives 1800 frames and a first half of 900; 0 gives no clock.
        halfTimer = timeLimitSeconds > 0 ? matchFrames >> 1 : -1;
        frame = 0;
        focusTimer = 0;
        // Must come first: it loads the sprites that loadFieldData uses for its sort and, on a
        // world change, creates the ball and cursor sprite added below.
        GameScreen2.loadWorld(world);
        GameScreen2.loadFieldData();
        Piece.loadTeams(boardType, boardVariant);
        Piece.loadSitTables();
        // Strategy for the key-controlled side comes from option 6; moveBy reloads it when that
        // option changes.
        Piece.loadStrategy(sideA, ResourceStore.getOption(6), true);
        Piece.loadStrategy(sideB, opponentSlot, true);
        GameScreen.advanceProgress();
        // The key-controlled side gets fixed stats, while the opponent takes them from the region
        // arguments.
        Piece.setTeamStats(sideA, 50, 50, 90, 50);
        Piece.setTeamStats(sideB, regionX, regionY, regionWidth, regionHeight);
        objects = new Vector();
        // Six pieces per side. Index 5 is the one that takes the kick-off in showHint(4096), and
        // it is left out of the scan in updateNearest.
        pieces = new Piece[2][6];
        for (byte side = 0; side < 2; ++side) {
            for (int index = 0; index <= 5; ++index) {
                pieces[side][index] = new Piece();
                pieces[side][index].setTeam(side, (byte) index);
                objects.addElement(pieces[side][index]);
            }
        }
        // The cursor starts hidden with flag 1 cleared and shows only while an aim point exists.
        objects.addElement(cursorSprite);
        cursorSprite.resetFlags();
        cursorSprite.setAndClearFlags(4096, 1);
        cursorSprite.setAnim(1, true, false);
        objects.addElement(ball);
        ball.resetFlags();
        // Added only when Piece.loadTeams or the strategy loads produced one.
        if (Piece.tactics != null) {
            objects.addElement(Piece.tactics);
        }
        // World 1: vehicles are spread evenly down the board. For example, 3 vehicles give a
        // spacing of a quarter of the board, so they sit at one quarter, one half and three
        // quarters of its height.
        if (worldIndex == 1) {
            // vehicles spread evenly down the board, each at a free random x
            int spacing = boardHeight / (vehicleCount + 1);
            int rowY = boardTop;
            customLayout = new int[vehicleCount][6];
            for (int i = 0; i < vehicleCount; ++i) {
                Vehicle vehicle;
                (vehicle = Vehicle.newBouncer(customLayout[i])).resetFlags();
                rowY += spacing;
                // The getWidth value is kept clear of each side edge when picking x, and the loop
                // keeps drawing random x values until canSpawnHere accepts the spot.
                int halfWidth = vehicle.getWidth();
                do {
                    vehicle.setPosition(GameScreen.randomRange(boardLeft + halfWidth, boardRight - halfWidth), rowY, 0);
                } while (!vehicle.canSpawnHere());
                objects.addElement(vehicle);
            }
        } else if (worldIndex == 2) {
            // Worlds 2 and 3 only create and add their vehicles; they do no placement here.
            for (int i = 0; i < vehicleCount; ++i) {
                Vehicle runner;
                (runner = Vehicle.newPair()).resetFlags();
                objects.addElement(runner);
            }
        } else if (worldIndex == 3) {
            for (int i = 0; i < vehicleCount; ++i) {
                Vehicle walker;
                (walker = Vehicle.newWalker()).resetFlags();
                objects.addElement(walker);
            }
        } else if (worldIndex == 4 && vehicleCount > 1) {
            chain = new Vehicle[vehicleCount];
            int last = vehicleCount - 1;
            int spacing = boardHeight / (vehicleCount + 1);
            int rowY = boardTop;
            // order[slot] holds the vehicle placed in that ring slot, and -1 marks a free slot.
            int[] order = new int[vehicleCount];
            for (int i = 0; i < vehicleCount; ++i) {
                order[i] = -1;
            }
            for (int i = 0; i < vehicleCount; ++i) {
                chain[i] = Vehicle.newSwarm();
                chain[i].resetFlags();
                rowY += spacing;
                int halfWidth = chain[i].getWidth();
                do {
                    chain[i].setPosition(GameScreen.randomRange(boardLeft + halfWidth, boardRight - halfWidth), rowY, 0);
                } while (!chain[i].canSpawnHere());
                objects.addElement(chain[i]);
                // put this bike into a random free slot of the ring order
                int position = 0;
                // skip counts how many free slots to pass, and the last vehicle takes the only
                // slot left. For example, with 3 vehicles and skip 1 for vehicle 0, the walk
                // passes free slot 0 and stops at slot 1, so order[1] = 0.
                int skip = i == last ? 0 : GameScreen.randomRange(0, last - i);
                while (order[position] >= 0 || skip > 0) {
                    ++position;
                    if (order[position] < 0) {
                        --skip;
                    }
                }
                order[position] = i;
            }
            // Each vehicle links to the one in the next ring slot, and the last links back to the
            // first, closing the cycle.
            for (int i = 0; i < last; ++i) {
                chain[order[i]].setLinked(chain[order[i + 1]]);
            }
            chain[order[last]].setLinked(chain[order[0]]);
        }
        // The pickup is created for every world; the 76937 command positions it.
        marker = Vehicle.newPickup();
        marker.resetFlags();
        objects.addElement(marker);
        activeSide = kickOffSide;
        pendingCode = 0;
        // 0x40 turns rendering on, and 0x8000 makes tickPhase give a kick-off hint once phaseTimer
        // runs out.
        setFlags(0x8040, true);
        // Only a restartable match shows the restart entry in the pause menu.
        setFlags(0x80000000, restartable);
        refreshPieces();
        GameScreen2.phaseTimer = 5;
        // Clears any message but also restarts messageTimer and sets introTimer to 5, delaying the
        // intro check.
        GameScreen2.showMessage(null);
    }

    public final void run() throws IOException {
        // Drives update and render through the shared scene loop; flag 1 is cleared once the loop
        // returns.
        GameScreen.runSceneLoop(this, 50, 1);
        setFlags(1, false);
    }

    /**
     * Opens the pause menu when flag 16 is pending or key 1024 is pressed, unless it is already
     * open (flag 32). The menu call blocks inside dismiss until the menu is closed. Flag 0x20000
     * blocks the key check but not a pending flag 16.
     */
    private void runMenu() {
        int keys = hasAllFlags(0x20000) ? 0 : GameScreen.getKeysPressed();
        if (!hasAllFlags(32) && (hasAllFlags(16) || (keys & 1024) != 0)) {
            // Sets flag 32, so update runs only handlePointer while the menu is up, and consumes
            // flag 16.
            this.setAndClearFlags(32, 16);
            GameScreen.cameraTarget = null;
            ScrollMenu optionsMenu = null;
            ScrollMenu confirmMenu = null;
            ScrollMenu pauseMenu = new ScrollMenu();
            LayoutItem[] items;
            (items = new LayoutItem[6])[0] = new LayoutItem(2, 0, 0, 0, 0);
            items[0].setImage(0, (short) 87, 1028);
            items[0].setWidths((short) -24, (short) -1);
            items[1] = new LayoutItem(2, 5, 0, 0, 0);
            items[1].setImageItem(6, 1028);
            if (hasAllFlags(0x80000000)) {
                items[2] = new LayoutItem(2, 5, 0, 0, 0);
                items[2].setImage(3, (short) 88, 1028);
                items[2].setWidths((short) -24, (short) -1);
            } else {
                items[2] = null;
            }
            items[3] = new LayoutItem(2, 5, 0, 0, 0);
            items[3].setImage(4, (short) 89, 1028);
            items[3].setWidths((short) -24, (short) -1);
            items[4] = new LayoutItem(2, 5, 0, 0, 0);
            items[4].setImage(1, (short) 7, 1028);
            items[4].setWidths((short) -24, (short) -1);
            items[5] = new LayoutItem(2, 5, 0, 0, 0);
            items[5].setImage(2, (short) 110, 1028);
            items[5].setWidths((short) -24, (short) -1);
            pauseMenu.setItems(items, (short) -1, (short) -23, 4, 10368);
            pauseMenu.selectItem(0);
            pauseMenu.child = this;
            short result;
            // Loops while dismiss returns -24, which means an entry was chosen. A choice can close
            // the menu by setting result to something else, and any other dismiss result closes it
            // too.
            do {
                if ((result = pauseMenu.dismiss()) == -24) {
                    pauseMenu.activate(3, false);
                    byte choice;
                    // Choice 0 asks for confirmation; a -20 answer leaves the loop with -20.
                    if ((choice = pauseMenu.getSelectedItem().key) == 0) {
                        if (confirmMenu == null) {
                            confirmMenu = new ScrollMenu();
                        }
                        confirmMenu.setSingleItem((short) -1, (short) -20, (short) -23, 4, 0);
                        confirmMenu.child = this;
                        // While this flag is set, handlePointer lets the direction keys scroll the
                        // map behind the dialog.
                        setFlags(0x2000000, true);
                        if (confirmMenu.dismiss() == -20) {
                            result = -20;
                        }
                        setFlags(0x2000000, false);
                    } else if (choice == 1) {
                        // The options submenu is built only on first use, with entries left null
                        // when option flags 0 or 2 are off.
                        if (optionsMenu == null) {
                            optionsMenu = new ScrollMenu();
                            LayoutItem[] optionItems;
                            (optionItems = new LayoutItem[4])[0] = new LayoutItem(2, 5, 0, 0, 0);
                            optionItems[0].setImageItem(5, 1028);
                            if (ResourceStore.optionFlags[0]) {
                                optionItems[1] = new LayoutItem(2, 5, 0, 0, 0);
                                optionItems[1].setImageItem(0, 1028);
                                optionItems[2] = new LayoutItem(2, 5, 0, 0, 0);
                                optionItems[2].setImageItem(1, 1028);
                            } else {
                                optionItems[1] = null;
                                optionItems[2] = null;
                            }
                            if (ResourceStore.optionFlags[2]) {
                                optionItems[3] = new LayoutItem(2, 5, 0, 0, 0);
                                optionItems[3].setImageItem(2, 1028);
                            } else {
                                optionItems[3] = null;
                            }
                            optionsMenu.setItems(optionItems, (short) -1, (short) -23, 4, 10368);
                            optionsMenu.selectItem(0);
                            optionsMenu.child = this;
                        }
                        optionsMenu.dismiss();
                        optionsMenu.activate(4, false);
                    } else if (choice == 2) {
                        if (confirmMenu == null) {
                            confirmMenu = new ScrollMenu();
                        }
                        confirmMenu.setSingleItem((short) 111, (short) -24, (short) -23, 4, 0);
                        confirmMenu.child = this;
                        if (confirmMenu.dismiss() == -24) {
                            result = -1;
                            restart();
                        }
                    } else if (choice == 3) {
                        // Choice 3 closes the menu and toggles 0x40000, which stops the ball
                        // attaching to a piece at restarts and stops update from picking a target.
                        result = -1;
                        toggleFlags(0x40000);
                    } else if (choice == 4) {
                        // An IOException from the statistics screen is dropped and the menu stays
                        // open.
                        try {
                            GameScreen.midlet.showStatistics(false);
                        } catch (IOException e) {
                        }
                    }
                } else {
                    pauseMenu.activate(4, false);
                }
            } while (result == -24);
            setFlags(32, false);
        }
    }

    public static final boolean canPlay() {
        // Play is live only when none of the blocking state flags are set and the ball carries
        // flag 512.
        if ((!instance.hasAnyFlag(4324864) && ball.hasAllFlags(512))) {
            return true;
        } else {
            return false;
        }
    }

    private void resumeGame() {
        setFlags(256, false);
    }

    /**
     * Chooses, for each side, the piece closest to the ball in squared fixed-point distance,
     * computed in long. A focused piece takes priority, and the side that does not own it gets no
     * nearest at all. Next comes the selected piece at distance 0, then the hovered piece, then a
     * scan. Pieces with 0x8000 or 0x4000 set are skipped.
     */
    private void updateNearest() {
        for (int side = 0; side < 2; ++side) {
            nearest[side] = null;
            nearestDist[side] = Long.MAX_VALUE;
            if (focused != null) {
                if (focused.teamId == side && !focused.hasAnyFlag(49152)) {
                    int dx = focused.pos[0] - ball.pos[0];
                    int dy = focused.pos[1] - ball.pos[1];
                    nearestDist[side] = (long) dx * dx + (long) dy * dy;
                    nearest[side] = focused;
                }
            } else if (selected != null && selected.teamId == side) {
                nearest[side] = selected;
                nearestDist[side] = 0L;
            } else if (hovered != null && hovered.teamId == side && !hovered.hasAnyFlag(49152)) {
                int dx = hovered.pos[0] - ball.pos[0];
                int dy = hovered.pos[1] - ball.pos[1];
                nearestDist[side] = (long) dx * dx + (long) dy * dy;
                nearest[side] = hovered;
            } else {
                // The scan covers indexes 0 to 4 only, so piece 5 is never picked here.
                for (int i = 0; i < 5; ++i) {
                    Piece piece;
                    if (!(piece = pieces[side][i]).hasAnyFlag(49152)) {
                        int dx = piece.pos[0] - ball.pos[0];
                        int dy = piece.pos[1] - ball.pos[1];
                        long dist;
                        // Compares against the slot for piece.teamId. That is the same as side,
                        // because each piece is stored in pieces[side].
                        if ((dist = (long) dx * dx + (long) dy * dy) < nearestDist[piece.teamId]) {
                            nearest[side] = piece;
                            nearestDist[side] = dist;
                        }
                    }
                }
            }
        }
    }

    /**
     * Once play is live and the ball has been out of view for 20 frames in a row, the side that
     * did not send it out restarts. The kind of restart depends on where the ball left the board.
     */
    private void tickHold() {
        if (canPlay() && ball.isOutOfView()) {
            ++holdCounter;
            if (holdCounter >= 20) {
                holdCounter = 0;
                if (selected != null) {
                    selected.releaseBall();
                }
                // The side opposite the ball's exitSide takes the restart.
                activeSide = ball.exitSide == 0 ? (byte) 1 : (byte) 0;
                int end = -1;
                // A hit point on the top edge means end 0 and on the bottom edge end 1. A ball
                // over the restarting side's own end gives mode 4096, and over the other end mode
                // 1024.
                if (ball.hitPoint[1] == boardTop) {
                    end = 0;
                } else if (ball.hitPoint[1] == boardBottom) {
                    end = 1;
                }
                if (end >= 0) {
                    if (end == sideOrder[activeSide]) {
                        showHint(4096);
                    } else {
                        showHint(1024);
                    }
                } else if (ball.hitPoint[0] == boardLeft || ball.hitPoint[0] == boardRight) {
                    showHint(2048);
                }
            }
        } else {
            holdCounter = 0;
        }
    }

    /**
     * Acts when phaseTimer reaches 0. Flag 512, set by a goal, gives a kick-off hint. Otherwise,
     * if any phase flag is up, the branches handle in turn the intro still running (wait 10 more
     * frames), half time, match end, match start, and finally the end of a restart hint.
     */
    private void tickPhase() {
        if (phaseTimer > 0) {
            --phaseTimer;
            if (phaseTimer == 0) {
                if (hasAllFlags(512)) {
                    setFlags(512, false);
                    showHint(16384);
                } else if (hasAnyFlag(4316160)) {
                    // Flag 256 means pieces are still walking to their places, so the timer is
                    // rearmed for another 10 frames.
                    if (hasAllFlags(256)) {
                        phaseTimer = 10;
                    } else if (hasAllFlags(4194304)) {
                        // second half: swap ends
                        setFlags(0x40000000, true);
                        // The second half gets the other half of the match frames, and the
                        // kick-off goes to the side that did not start the match.
                        halfTimer = matchFrames / 2;
                        int order = sideOrder[0];
                        sideOrder[0] = sideOrder[1];
                        sideOrder[1] = order;
                        activeSide = kickOffSide == 0 ? (byte) 1 : (byte) 0;
                        for (int side = 0; side < pieces.length; ++side) {
                            for (int i = 0; i < pieces[side].length; ++i) {
                                pieces[side][i].resetFlags();
                            }
                        }
                        setFlags(0x400000, false);
                        showHint(16384);
                    } else if (hasAllFlags(0x10000)) {
                        // 0x20000000 makes update return at once from now on, and restart clears
                        // flag 1.
                        setFlags(0x20000000, true);
                        restart();
                    } else if (hasAllFlags(32768)) {
                        setFlags(32768, false);
                        showHint(16384);
                    } else {
                        // A restart hint has run out: the ball is stopped and gets flag 512, which
                        // canPlay needs, and the piece whose target is nearest takes charge. The
                        // ball attaches to it only for the key-controlled side and only while
                        // 0x40000 is clear.
                        ball.vel[0] = ball.vel[1] = ball.vel[2] = 0;
                        ball.setFlags(512, true);
                        Piece piece;
                        (piece = nearestPiece(activeSide)).setAndClearFlags(0x8000000, 0x10000000);
                        if (!hasAllFlags(262144) && piece.teamId == sideA) {
                            ball.attachTo(piece);
                            target = piece;
                            aimPoint = piece.findNearestPlayer();
                        }
                    }
                }
            }
        }
    }

    /**
     * Raises the mode flag, places the ball for that restart, shows its message and readies a
     * piece; tickPhase finishes the restart 10 frames later. Clearing ball flag 512 keeps canPlay
     * false until then.
     */
    private void showHint(int mode) {
        setFlags(mode, true);
        phaseTimer = 10;
        // Mode 4096 puts the ball at a random x up to half of intToFixed(160) from the centre, on
        // the same side the ball left. It sits at y 120 or 800 depending on which end the side
        // defends, and piece 5 is sent to it.
        if (mode == 4096) {
            showMessage(ResourceStore.strings[85]);
            boolean leftHalf = ball.hitPoint[0] < boardCenterX;
            int offset = GameScreen.randomRange(0, GameScreen.intToFixed(160) >> 1);
            int kickX = leftHalf ? boardCenterX - offset : boardCenterX + offset;
            int kickY = GameScreen.intToFixed(sideOrder[activeSide] == 0 ? 120 : 800);
            ball.resetFlags();
            ball.setPosition(kickX, kickY, 0);
            refreshPieces();
            pieces[activeSide][5].setFlags(268435456, true);
            pieces[activeSide][5].positionForPass();
            queueSound(5);
            return;
        }
        if (mode == 16384) {
            showMessage(ResourceStore.strings[86]);
            ball.resetFlags();
        } else if (mode == 2048) {
            showMessage(ResourceStore.strings[82]);
            ball.resetFlags();
            ball.setPosition(ball.hitPoint[0], ball.hitPoint[1], 0);
            queueSound(5);
        } else if (mode == 1024) {
            showMessage(ResourceStore.strings[81]);
            // Mode 1024 puts the ball on the nearer corner: left or right by which half it left
            // from, and the bottom when the side defends end 0, otherwise the top.
            boolean leftHalf = ball.hitPoint[0] < boardCenterX;
            ball.resetFlags();
            ball.setPosition(leftHalf ? boardLeft : boardRight, sideOrder[activeSide] == 0 ? boardBottom : boardTop, 0);
            queueSound(5);
        }
        // Targets are refreshed before nearestPiece runs because nearestPiece measures to each
        // piece's targetX and targetY rather than its current position.
        refreshPieces();
        Piece piece = nearestPiece(activeSide);
        ball.setFlags(512, false);
        piece.setFlags(268435456, true);
        piece.positionForPass();
    }

    /**
     * Handles numbers typed by the user. Some run at once, and others store themselves in
     * pendingCode so the next number typed becomes their value. Text that is not a number parses
     * as -1 and is ignored, and enteredText is consumed either way.
     */
    private void handleInput() {
        if (GameScreen.getCurrentScene() != this && (GameScreen.getKeysPressed() & 65536) != 0) {
            GameScreen.clearText();
        }
        // numeric codes typed by the user; some expect a value as the next entry
        if (GameScreen.enteredText != null) {
            int code = -1;
            try {
                code = Integer.parseInt(GameScreen.enteredText);
            } catch (NumberFormatException e) {
            }
            GameScreen.enteredText = null;
            if (code >= 0) {
                // A pending command takes this entry as its value and is cleared before use; 72673
                // and 946287 chain to a second command that waits for one more value.
                if (pendingCode != 0) {
                    int command = pendingCode;
                    pendingCode = 0;
                    if (command == 8463) {
                        // The value is in seconds; for example, 30 gives 600 frames left in the
                        // half.
                        halfTimer = code * 20;
                    } else if (command == 72673) {
                        scores[0] = code;
                        pendingCode = 726732;
                    } else if (command == 726732) {
                        scores[1] = code;
                    } else if (command == 74668) {
                        // keypad digit to direction index
                        int direction = -1;
                        if (code == 1) {
                            direction = 7;
                        } else if (code == 2) {
                            direction = 0;
                        } else if (code == 3) {
                            direction = 1;
                        } else if (code == 4) {
                            direction = 6;
                        } else if (code == 6) {
                            direction = 2;
                        } else if (code == 7) {
                            direction = 5;
                        } else if (code == 8) {
                            direction = 4;
                        } else if (code == 9) {
                            direction = 3;
                        }
                        if (direction >= 0) {
                            scratch[0] = GameScreen.directionVectors[direction][0];
                            scratch[1] = GameScreen.directionVectors[direction][1];
                            // z copies the x part, or the y part when x is 0, and the vector is
                            // scaled to length 7000 before it moves the selected piece or launches
                            // the ball.
                            scratch[2] = scratch[0] != 0 ? scratch[0] : scratch[1];
                            GameScreen.normalize3(scratch, 7000);
                            if (selected != null) {
                                selected.applyMove(scratch);
                            } else {
                                ball.launch(scratch[0], scratch[1], scratch[2]);
                            }
                        }
                    } else if (command == 76937) {
                        if (target != null && code > 0 && code <= 5) {
                            marker.resetFlags();
                            // The pickup is placed below the target by three times its current
                            // frame radius and starts attack 1 to 5.
                            int offset = target.getFrameRadius(target.getFrame());
                            marker.setPosition(target.pos[0], target.pos[1] + offset * 3, 0);
                            marker.startAttack(code);
                        }
                    } else if (command == 4680 && code > 0 && code <= 100) {
                        Piece.teamPower[0] = (byte) code;
                    } else if (command == 77320 && code > 0 && code <= 100) {
                        Piece.teamAggression[0] = (byte) code;
                    } else if (command == 24470 && code > 0 && code <= 100) {
                        Piece.teamSpeed[0] = (byte) code;
                    } else if (command == 773330 && code > 0 && code <= 100) {
                        // Values 1 to 100 scale by 6, so 100 gives a speed factor of 600.
                        Piece.speedFactors[0] = code * 6;
                    } else if (command == 4681 && code > 0 && code <= 100) {
                        Piece.teamPower[1] = (byte) code;
                    } else if (command == 77321 && code > 0 && code <= 100) {
                        Piece.teamAggression[1] = (byte) code;
                    } else if (command == 24471 && code > 0 && code <= 100) {
                        Piece.teamSpeed[1] = (byte) code;
                    } else if (command == 773331 && code > 0 && code <= 100) {
                        Piece.speedFactors[1] = code * 6;
                    } else if (command == 946287) {
                        // Slot numbers 1 to 16 are stored from 0 to 15, and only a valid slot
                        // waits for the value passed to unlockLevels.
                        slot = code - 1;
                        if (slot >= 0 && slot < 16) {
                            pendingCode = 9465278;
                        }
                    } else if (command == 9465278) {
                        GameScreen.midlet.unlockLevels(slot, code);
                    }
                } else if (code != 8463
                        && code != 72673
                        && code != 74668
                        && code != 76937
                        && code != 4680
                        && code != 77320
                        && code != 24470
                        && code != 773330
                        && code != 4681
                        && code != 77321
                        && code != 24471
                        && code != 773331
                        && code != 946287) {
                    if (code == 2886) {
                        toggleFlags(262144);
                    } else if (code == 2255) {
                        bumpPiece();
                    } else if (code == 4466) {
                        this.toggleFlags(0x80000);
                    } else if (code == 2687) {
                        ball.resetFlags();
                    } else if (code == 324) {
                        toggleFlags(1048576);
                    } else if (code == 8326) {
                        byte swap = sideA;
                        sideA = sideB;
                        sideB = swap;
                    } else if (code == 25663) {
                        for (int side = 0; side < pieces.length; ++side) {
                            for (int i = 0; i < 5; ++i) {
                                if (side != sideA || i != 3) {
                                    pieces[side][i].tryKick(0, 0, 0, 0);
                                }
                            }
                        }
                    }
                } else {
                    pendingCode = code;
                }
                // While a value is still awaited, the text state is cleared again.
                if (pendingCode != 0) {
                    GameScreen.clearText();
                }
            }
        }
    }

    /**
     * Runs one frame. It returns at once after the match ends, and while the pause menu is open
     * only map scrolling runs. Otherwise the steps run in this order: menu, message, intro wait,
     * focus timer, nearest pieces, target choice, actor updates and clock, ball and goals,
     * restarts, phases, camera, sound, effects, and the depth sort.
     */
    public final void update() {
        if (hasAllFlags(0x20000000)) {
            return;
        }
        handleInput();
        if (!this.hasAllFlags(32)) {
            // runMenu blocks inside the menu, so the frame resumes only after it closes.
            this.runMenu();
            ++frame;
            if (messageTimer > 0) {
                --messageTimer;
                if (messageTimer == 0) {
                    message = null;
                }
            }
            if (message != null) {
                int targetY = GameScreen.viewY + GameScreen.viewHeight / 3;
                if (messageY != targetY) {
                    // Moves a quarter of the remaining distance each frame; for a target of 120,
                    // the message goes 0, 30, 52, 69 and so on, and stops up to 3 short when
                    // approaching from below.
                    messageY += targetY - messageY >> 2;
                }
            }
            int size = objects.size();
            if (actors == null || actors.length < size) {
                actors = new Actor[size];
            }
            // Updates work on a snapshot, so effects added to or removed from objects during this
            // pass do not disturb the loop.
            objects.copyInto(actors);
            actionIcon = 0;
            // Intro wait while flag 256 is up. After introTimer counts down, key 512 skips the
            // wait by snapping every piece to its target; otherwise the prompt icon shows. The
            // wait ends when every piece reports isFree.
            if (this.hasFlagsExcept(256, 8388608)) {
                target = null;
                boolean skipIntro = false;
                if (introTimer >= 0) {
                    if (introTimer > 0) {
                        --introTimer;
                    } else if (!hasAllFlags(131072)) {
                        if ((GameScreen.getKeysPressed() & 512) != 0) {
                            resetPieceStates();
                            skipIntro = true;
                        } else {
                            actionIcon = 1;
                        }
                    }
                }
                boolean allReady = true;
                for (int side = 0; allReady && side < pieces.length; ++side) {
                    for (int i = 0; i < pieces[side].length; ++i) {
                        if (skipIntro) {
                            pieces[side][i].moveToTarget();
                        } else if (!pieces[side][i].isFree()) {
                            allReady = false;
                            // Setting side past the end also ends the outer loop once the inner
                            // loop breaks.
                            side = pieces.length;
                            break;
                        }
                    }
                }
                if (allReady) {
                    this.resumeGame();
                    GameScreen2.introTimer = -1;
                }
            }
            if (focusTimer > 0) {
                // Focus counts down only during live play; if play stops, the focus ends at once.
                if (canPlay()) {
                    --focusTimer;
                } else {
                    focusTimer = 0;
                }
                if (focusTimer == 0) {
                    focused = null;
                }
            }
            this.updateNearest();
            // Target choice for the key-controlled side, skipped while flag 0x40000 is set. Flag
            // 0x80000 lets it run even while isBusy is true.
            if (!hasAllFlags(262144) && nearest[sideA] != null) {
                if (!isBusy() || hasAllFlags(524288)) {
                    if (target != null) {
                        ++targetCounter;
                    }
                    boolean ownSelected = selected != null && selected.teamId == sideA;
                    // With the selected piece buffed, only an own selected piece can be the
                    // target.
                    if (hasBuff()) {
                        if (ownSelected) {
                            target = selected;
                            targetCounter = 0;
                        } else {
                            target = null;
                        }
                    } else if (target == null || targetCounter > 10) {
                        if (ownSelected) {
                            target = selected;
                            targetCounter = 0;
                        } else if (nearest[sideA].canMove() && !nearest[sideA].hasAllFlags(67108864) && !nearest[sideA].isOutOfView()) {
                            long halfView = Math.min(GameScreen.mapWidth, GameScreen.mapHeight) >> 1;
                            long maxDist = halfView * halfView;
                            target = nearestDist[sideA] < maxDist ? nearest[sideA] : null;
                            targetCounter = 0;
                        }
                    }
                }
            } else {
                target = null;
            }
            // Saved before updates so a change caused by this frame's ball.update() can be
            // spotted below.
            byte previousGoal = ball.zone;
            // While a piece is focused, only it moves and the clock stops.
            if (focused == null) {
                for (int i = 0; i < size; ++i) {
                    if (actors[i] != ball) {
                        actors[i].update();
                    }
                }
                // The clock runs only during live play with no buff; a value of -1 never counts
                // down, and reaching 0 ends the half.
                if (halfTimer > 0 && canPlay() && !hasBuff()) {
                    --halfTimer;
                    if (halfTimer == 0) {
                        this.showResult();
                    }
                }
            } else {
                focused.update();
            }
            // Slots past the current size are cleared so the snapshot does not keep removed
            // actors.
            for (int i = size; i < actors.length; ++i) {
                actors[i] = null;
            }
            // Clears 0x800000 from the flags refreshPieces raised and leaves 256 set, so the intro
            // wait runs on later frames.
            if (hasAllFlags(8388864)) {
                setFlags(8388608, false);
            }
            // The ball moves last, so it sees this frame's movement of every other actor.
            ball.update();
            // A goal counts only while the clock is not at 0, and only on the frame zone
            // changes to a new value. Staying in the goal does not score again.
            if (halfTimer != 0 && ball.zone != -1 && ball.zone != previousGoal) {
                // A ball in the end that sideA defends scores for sideB, and the side that
                // conceded restarts.
                if (ball.zone == sideOrder[sideA]) {
                    ++scores[sideB];
                    activeSide = sideA;
                } else {
                    ++scores[sideA];
                    activeSide = sideB;
                }
                // Raises 512 and 256 among others; after 40 frames, tickPhase sees 512 and gives
                // the kick-off hint.
                setFlags(8389376, true);
                showMessage(ResourceStore.strings[80]);
                queueSound(2);
                phaseTimer = 40;
                if (selected != null) {
                    selected.releaseBall();
                }
            }
            tickHold();
            tickPhase();
            // The cursor shows only while the selected piece is also the target and has an aim
            // point.
            if ((selected == null || target != selected)) {
                cursorSprite.setFlags(1, false);
                aimPoint = null;
            }
            if (aimPoint != null) {
                cursorSprite.setFlags(1, true);
                cursorSprite.pos[0] = aimPoint.pos[0];
                cursorSprite.pos[1] = aimPoint.pos[1];
                GameScreen.cameraTarget = cursorSprite;
                cursorSprite.update();
            } else if (hasAnyFlag(4308992)) {
                GameScreen.cameraTarget = nearest[activeSide];
            } else {
                GameScreen.cameraTarget = ball;
            }
            // At most one sound plays per frame, only with option 0 on, and the pending value is
            // cleared only once it plays.
            if (pendingSound >= 0 && ResourceStore.isOptionOn(0) && sounds[pendingSound] != null) {
                sounds[pendingSound].play(false, soundDurations[pendingSound], 0);
                pendingSound = -1;
            }
            updateEffects();
            // keep objects sorted for drawing
            int count = objects.size();
            // Insertion sort on isHigher, run every frame. The order is mostly unchanged from one
            // frame to the next, so each pass does only a few moves. Paint relies on this order
            // for the depth interleaving.
            for (int i = 1; i < count; ++i) {
                Actor actor = (Actor) objects.elementAt(i);
                int insertAt;
                for (insertAt = i - 1; insertAt >= 0 && actor.isHigher((Actor) objects.elementAt(insertAt)); --insertAt) {
                }
                // insertAt ends just after the first earlier actor this one is not higher than, so
                // equal actors keep their order.
                if (++insertAt < i) {
                    objects.removeElementAt(i);
                    objects.insertElementAt(actor, insertAt);
                }
            }
            return;
        }
        this.handlePointer();
    }

    public static final boolean isLive() {
        return canPlay();
    }

    /**
     * While flag 0x2000000 is up, key bits 4 and 32 move the map 3500 left or right and bits 2 and
     * 64 move it up or down each frame. Flag 131072 stops the keys.
     */
    private void handlePointer() {
        if (hasAllFlags(33554432)) {
            int dx = 0;
            int dy = 0;
            int keys = hasAllFlags(131072) ? 0 : GameScreen.getKeysDown();
            if ((keys & 4) != 0) {
                dx = -3500;
            } else if ((keys & 32) != 0) {
                dx = 3500;
            }
            if ((keys & 2) != 0) {
                dy = -3500;
            } else if ((keys & 64) != 0) {
                dy = 3500;
            }
            if ((dx | dy) != 0) {
                GameScreen.scrollMap(dx, dy, true);
            }
        }
    }

    /**
     * Draws only with flag 64 up. The layers go in order: background, frame, stripes and walls,
     * tile layer 0, shadows, then layer-1 tiles interleaved with actors, and finally the debug
     * overlay when it is on.
     */
    public final void render(Graphics graphics) {
        if (hasAllFlags(64)) {
            // With 268435456 set, this frame only fills the clip and clears the flag.
            if (hasAllFlags(268435456)) {
                GameScreen.fillClip(graphics, 16777215);
                this.setFlags(268435456, false);
                return;
            }
            GameScreen.fillClip(graphics, bottomColor);
            // Screen position of map point 0; every pixel table and tile position is offset from
            // it.
            int originX = GameScreen.fixedToViewX(0);
            int originY = GameScreen.fixedToViewY(0);
            graphics.setColor(topColor);
            for (int i = 0; i < frameRects.length; ++i) {
                if (GameScreen.rectOverlaps(originX, originY, frameRects[i])) {
                    graphics.fillRect(originX + frameRects[i][0], originY + frameRects[i][1], frameRects[i][2], frameRects[i][3]);
                }
            }
            // stripes 24 wide every 48, clipped to the board
            graphics.setColor(colorPalette[worldIndex][0]);
            // Stripes 24 wide start at x 56 and repeat every 48, clipped to x 64 to 648. The first
            // stripe draws from 64 with width 16, and the stripe at 632 passes 624, so it draws 16
            // wide and ends the loop.
            int stripeX = originX + 56;
            int stripeLeft = originX + 64;
            int stripeTop = originY + 48;
            int stripeBottom = originY + 864;
            int stripeRight = originX + 648;
            // Skips stripes left of the view before drawing the ones that overlap it.
            for (; !GameScreen.rectOverlapsView(stripeX, stripeTop, stripeX + 24, stripeBottom); stripeX += 48) {
            }
            for (; GameScreen.rectOverlapsView(stripeX, stripeTop, stripeX + 24, stripeBottom); stripeX += 48) {
                if (stripeX < stripeLeft) {
                    graphics.fillRect(stripeLeft, stripeTop, 24 - (stripeLeft - stripeX), stripeBottom - stripeTop);
                } else {
                    if (stripeX > stripeRight - 24) {
                        graphics.fillRect(stripeX, stripeTop, stripeRight - stripeX, stripeBottom - stripeTop);
                        break;
                    }
                    graphics.fillRect(stripeX, stripeTop, 24, stripeBottom - stripeTop);
                }
            }
            graphics.setColor(colorPalette[worldIndex][1]);
            for (int i = 0; i < wallRects.length; ++i) {
                if (GameScreen.rectOverlaps(originX, originY, wallRects[i])) {
                    graphics.fillRect(originX + wallRects[i][0], originY + wallRects[i][1], wallRects[i][2], wallRects[i][3]);
                }
            }
            // Layer 0 is drawn under every actor and culled by each tile's frame rectangle.
            for (int i = 0; i < fieldTiles[0].length; ++i) {
                int tileX = originX + fieldXs[0][i];
                int tileY = originY + fieldYs[0][i];
                if (GameScreen.rectOverlaps(tileX, tileY, getFrameRect(fieldTiles[0][i]))) {
                    this.drawSprite(graphics, tileX, tileY, fieldTiles[0][i], false);
                }
            }
            int size = objects.size();
            for (int i = 0; i < size; ++i) {
                Actor actor;
                // Lower pass: only actors at or above ground height that match the flag pair are
                // painted here. render runs in the tile pass below.
                if ((actor = (Actor) objects.elementAt(i)).pos[2] >= 0 && actor.hasFlagsExcept(1, 2048)) {
                    actor.drawShadow(graphics);
                }
            }
            // upper tiles are drawn interleaved with objects by depth
            int tile = 0;
            for (int i = 0; i < size; ++i) {
                Actor actor;
                if ((actor = (Actor) objects.elementAt(i)).hasAllFlags(1)) {
                    int actorY = GameScreen.fixedToViewY(actor.pos[1]);
                    for (; tile < fieldTiles[1].length; ++tile) {
                        short[] rect = getFrameRect(fieldTiles[1][tile]);
                        int tileX = originX + fieldXs[1][tile];
                        int tileY = originY + fieldYs[1][tile];
                        if (tileY + rect[1] + rect[3] > actorY) {
                            break;
                        }
                        if (GameScreen.rectOverlaps(tileX, tileY, rect)) {
                            this.drawSprite(graphics, tileX, tileY, fieldTiles[1][tile], false);
                        }
                    }
                    actor.render(graphics);
                }
            }
            // Layer-1 tiles below every actor are drawn last, on top.
            for (; tile < fieldTiles[1].length; ++tile) {
                short[] rect = getFrameRect(fieldTiles[1][tile]);
                int tileX = originX + fieldXs[1][tile];
                int tileY = originY + fieldYs[1][tile];
                if (GameScreen.rectOverlaps(tileX, tileY, rect)) {
                    this.drawSprite(graphics, tileX, tileY, fieldTiles[1][tile], false);
                }
            }
            // Debug overlay, toggled by code 324: a dot per actor, two rings around the selected
            // piece, the cell grid, the obstacle lines, the ball's hit point as a cross and the
            // goal lines.
            if (hasAllFlags(1048576)) {
                graphics.setColor(16711935);
                for (int i = 0; i < size; ++i) {
                    Actor actor = (Actor) objects.elementAt(i);
                    graphics.fillRect(GameScreen.fixedToViewX(actor.pos[0]), GameScreen.fixedToViewY(actor.pos[1]), 1, 1);
                    if (actor == selected) {
                        int centerX = GameScreen.fixedToViewX(actor.pos[0]);
                        int centerY = GameScreen.fixedToViewY(actor.pos[1]);
                        int innerRadius = GameScreen.fixedToInt(7680);
                        graphics.drawArc(centerX - innerRadius, centerY - innerRadius, innerRadius * 2, innerRadius * 2, 0, 360);
                        int outerRadius = GameScreen.fixedToInt(15360);
                        graphics.drawArc(centerX - outerRadius, centerY - outerRadius, outerRadius * 2, outerRadius * 2, 0, 360);
                    }
                }
                graphics.setColor(0);
                for (int i = 0; i < 7; ++i) {
                    int lineY = GameScreen.fixedToInt(cellHeight * i + boardTop);
                    graphics.drawLine(72, lineY, 640, lineY);
                }
                for (int i = 0; i < 5; ++i) {
                    int lineX = GameScreen.fixedToInt(cellWidth * i + boardLeft);
                    graphics.drawLine(lineX, 72, lineX, 848);
                }
                graphics.setColor(16711680);
                for (int i = 0; i < obstacleLines.length; ++i) {
                    graphics.drawLine(GameScreen.fixedToViewX(obstacleLines[i][0]), GameScreen.fixedToViewY(obstacleLines[i][1]), GameScreen.fixedToViewX(obstacleLines[i][3]), GameScreen.fixedToViewY(obstacleLines[i][4]));
                }
                graphics.setColor(16711680);
                // A hit point with x 0 is treated as unset and not drawn.
                if (ball.hitPoint[0] != 0) {
                    int crossX = GameScreen.fixedToViewX(ball.hitPoint[0]) - 5;
                    int crossY = GameScreen.fixedToViewY(ball.hitPoint[1]) - 5;
                    graphics.drawLine(crossX, crossY, crossX + 10, crossY + 10);
                    graphics.drawLine(crossX, crossY + 10, crossX + 10, crossY);
                }
                graphics.setColor(255);
                for (int i = 0; i < goalLines.length; ++i) {
                    graphics.drawLine(GameScreen.fixedToViewX(goalLines[i][0]), GameScreen.fixedToViewY(goalLines[i][1]), GameScreen.fixedToViewX(goalLines[i][3]), GameScreen.fixedToViewY(goalLines[i][4]));
                }
            }
        }
    }

    /**
     * Draws the mini-map inside the given box. unit is a twelfth of the width: for width 36 it is
     * 3, so the centre ring is an octagon 9 pixels across. The goal boxes are width / 3 wide and
     * width / 6 tall.
     */
    public final void paintCard(Graphics graphics, int x, int y, int width, int height) {
        GameScreen.drawRoundRect(graphics, x, y, width, height, 1, colorPalette[worldIndex][3], colorPalette[worldIndex][4]);
        int centerY = y + (height >> 1);
        int centerX = x + (width >> 1);
        int unit = width / 12;
        int unit2 = unit << 1;
        int unit3 = unit * 3;
        int circleTop = centerY - (unit3 + 1 >> 1);
        int circleLeft = centerX - (unit3 + 1 >> 1);
        graphics.fillRect(circleLeft + unit, circleTop, unit, 1);
        graphics.fillRect(circleLeft + unit, circleTop + unit3, unit, 1);
        graphics.fillRect(circleLeft, circleTop + unit, 1, unit);
        graphics.fillRect(circleLeft + unit3, circleTop + unit, 1, unit);
        graphics.drawLine(circleLeft, circleTop + unit, circleLeft + unit, circleTop);
        graphics.drawLine(circleLeft, circleTop + unit2, circleLeft + unit, circleTop + unit3);
        graphics.drawLine(circleLeft + unit2, circleTop, circleLeft + unit3, circleTop + unit);
        graphics.drawLine(circleLeft + unit2, circleTop + unit3, circleLeft + unit3, circleTop + unit2);
        graphics.drawLine(x + 1, centerY, x + width - 2, centerY);
        int boxHalf = width / 6;
        graphics.drawRect(centerX - boxHalf, y, (boxHalf << 1) - 1, boxHalf - 1);
        graphics.drawRect(centerX - boxHalf, y + height - boxHalf, (boxHalf << 1) - 1, boxHalf - 1);
        for (int side = 0; side < pieces.length; ++side) {
            for (int i = 0; i < pieces[side].length; ++i) {
                Piece piece;
                // Maps board coordinates onto 0 to width; a piece at boardLeft gives -1 /
                // boardWidth = 0, and one at boardRight gives (boardWidth * 37 - 1) / boardWidth =
                // 36 for width 36.
                int pieceX = (((piece = pieces[side][i]).pos[0] - boardLeft) * (width + 1) - 1) / boardWidth;
                int pieceY = ((piece.pos[1] - boardTop) * (height + 1) - 1) / boardHeight;
                // The controlling player gets a different outline from the others.
                int outline = piece.isControllingPlayer() ? 16773489 : 0;
                GameScreen.drawRoundRect(graphics, x + pieceX - 2, y + pieceY - 2, 4, 4, 1, colorPalette[Piece.teamIds[side]][6], outline);
            }
        }
        int playerX = ((ball.pos[0] - boardLeft) * (width + 1) - 1) / boardWidth;
        int playerY = ((ball.pos[1] - boardTop) * (height + 1) - 1) / boardHeight;
        graphics.setColor(colorPalette[worldIndex][5]);
        graphics.fillRect(playerX + x - 1, playerY + y - 1, 2, 2);
    }

    /**
     * Shows frames as mm:ss, rounding up to whole seconds: 21 frames give 2 seconds and 20 give 1.
     * Frame 11 of sheet 10 is the separator.
     */
    public final void paintTime(Graphics graphics, int x, int y, int frames) {
        int seconds = (frames + 19) / 20;
        int minutes = seconds / 60;
        int rest = seconds % 60;
        int nextX = drawNumber(graphics, minutes, 2, x, y, sprites[10]);
        sprites[10].drawFrame(graphics, nextX, y, 11, false);
        drawNumber(graphics, rest, 2, nextX + sprites[10].getFrameRect(11)[2], y, sprites[10]);
    }

    /**
     * Draws the heads-up display only while the pause menu is closed: team icons with scores, the
     * half clock, the mini-map, the message, the prompt icon and the focus countdown.
     */
    public final void renderLate(Graphics graphics) {
        if (!this.hasAllFlags(32)) {
            int scoreWidth = iconWidth << 1;
            int timerWidth = hudOffset + (iconWidth << 1) + sprites[10].getFrameRect(12)[2];
            // If the two icon-and-score groups plus the clock are wider than the view, the clock
            // moves to a second row under the scores, and the text is centred on two digit rows
            // instead of one.
            int totalWidth = (leftIcon.frameBounds[2] + scoreWidth + 11 << 1) + timerWidth;
            boolean twoRows = totalWidth > GameScreen.viewWidth;
            short digitHeight = sprites[11].frameBounds[3];
            int leftX = GameScreen.viewX + 1;
            int topY = GameScreen.viewY + 1;
            int textY;
            if (twoRows) {
                textY = topY + (leftIcon.frameBounds[3] - (digitHeight << 1) >> 1);
            } else {
                textY = topY + (leftIcon.frameBounds[3] - digitHeight >> 1);
            }
            int leftScoreX = leftX + leftIcon.frameBounds[2] + 5;
            leftIcon.drawFrame(graphics, leftX, GameScreen.viewY + 1, Piece.teamIds[0] + 1, false);
            drawNumber(graphics, scores[0], 2, leftScoreX, textY, sprites[11]);
            int rightX = GameScreen.viewRight - leftIcon.frameBounds[2] - 1;
            int rightScoreX = rightX - 5 - scoreWidth;
            leftIcon.drawFrame(graphics, rightX, GameScreen.viewY + 1, Piece.teamIds[1] + 1, false);
            drawNumber(graphics, scores[1], 2, rightScoreX, textY, sprites[11]);
            if (halfTimer >= 0) {
                if (twoRows) {
                    textY += digitHeight;
                }
                int timeX = GameScreen.viewCenterX - (timerWidth >> 1);
                int digitsX;
                // The second half uses label frames 3 and 13 and the first half frames 2 and 12.
                if (hasAllFlags(0x40000000)) {
                    sprites[10].drawFrame(graphics, timeX, textY, 3, false);
                    int labelX = timeX + sprites[10].getFrameRect(3)[2];
                    sprites[10].drawFrame(graphics, labelX, textY, 13, false);
                    digitsX = labelX + sprites[10].getFrameRect(13)[2];
                } else {
                    sprites[10].drawFrame(graphics, timeX, textY, 2, false);
                    int labelX = timeX + sprites[10].getFrameRect(2)[2];
                    sprites[10].drawFrame(graphics, labelX, textY, 12, false);
                    digitsX = labelX + sprites[10].getFrameRect(12)[2];
                }
                paintTime(graphics, digitsX + iconWidth, textY, halfTimer);
            }
            // The mini-map is drawn 36 by 46 in the bottom-left corner when option 5 is 0.
            if (ResourceStore.getOption(5) == 0) {
                paintCard(graphics, GameScreen.viewX + 1, GameScreen.viewBottom - 46 - 1, 36, 46);
            }
            if (message != null) {
                graphics.setColor(colorPalette[worldIndex][4]);
                GameScreen.drawShadowText(graphics, 2, message, GameScreen.viewCenterX, messageY - (GameScreen.fontHeights[2] >> 1), 17, 0);
            }
            if (actionIcon > 0) {
                int promptX = GameScreen.viewX + 1;
                int promptY = GameScreen.viewY + leftIcon.frameBounds[3] + 1 + 2;
                sprites[12].drawFrame(graphics, promptX, promptY, actionIcon, false);
            }
            if (focused != null) {
                short focusWidth = sprites[9].frameBounds[2];
                short focusHeight = sprites[9].frameBounds[3];
                int focusX = GameScreen.viewCenterX - (focusWidth + hudOffset >> 1);
                int focusY = GameScreen.viewBottom - focusHeight;
                // The focus icon blinks four frames on and four off while its time counts down.
                if (focusTimer % 8 < 4) {
                    sprites[9].drawFrame(graphics, focusX, focusY, 5, false);
                }
                paintTime(graphics, focusX + focusWidth, focusY + (focusHeight - digitHeight >> 1), focusTimer);
            }
            ScrollMenu.symbolSheet.drawFrame(graphics, GameScreen.viewRight - ScrollMenu.symbolSheet.frameBounds[2], GameScreen.viewBottom - ScrollMenu.symbolSheet.frameBounds[3], 4, false);
        }
    }

    /**
     * Keeps the pending sound with the longest duration, and on a tie the earlier one: with 7
     * pending, 5 replaces it, and a later 4 is ignored.
     */
    public static final void queueSound(int sound) {
        if (pendingSound < 0 || soundDurations[sound] > soundDurations[pendingSound]) {
            pendingSound = (byte) sound;
        }

    }

    /**
     * Counts the digits, pads with leading zeros up to minDigits, then draws each digit as frame
     * digit + 1 and returns the x after the last one. For 7 with two digits, divisor grows to 100,
     * so 0 is drawn and then 7.
     */
    public static final int drawNumber(Graphics graphics, int value, int minDigits, int x, int y, SpriteSheet font) {
        int digits = 1;
        int divisor;
        for (divisor = 10; value / divisor != 0; divisor *= 10) {
            ++digits;
        }

        while (minDigits > digits) {
            ++digits;
            divisor *= 10;
        }
        for (; digits > 0; --digits) {
            divisor /= 10;
            int digit = value / divisor;
            font.drawFrame(graphics, x, y, digit + 1, false);
            x += font.getFrameRect(digit + 1)[2];
            value -= digit * divisor;
        }
        return x;
    }

    /**
     * Does nothing when the world is already loaded. Otherwise it drops all sprites, reloads the
     * shared pack, creating a new ball, cursor sprite and effect pool, then loads the world pack
     * and reads the two background colours.
     */
    private static void loadWorld(byte world) throws IOException {
        if (worldIndex != world) {
            releaseSprites();
            System.gc();
            ResourceStore store = new ResourceStore();
            // The shared game sheets, sounds, ball and effect pool load only once. Every sprite
            // is released first, so this always runs on a world change as well.
            if (sprites[3] == null) {
                store.loadResources("/Game.pak", true);
                sprites[3] = store.getStreamResource(3);
                sprites[4] = store.getStreamResource(4);
                sprites[5] = store.getStreamResource(5);
                sprites[6] = store.getStreamResource(6);
                sprites[7] = store.getStreamResource(7);
                sprites[8] = store.getStreamResource(8);
                sprites[9] = store.getStreamResource(9);
                sprites[10] = store.getStreamResource(10);
                sprites[11] = store.getStreamResource(11);
                sprites[12] = store.getStreamResource(12);
                // Sounds 0 to 9 are blocks 14 to 23 of the game pack.
                for (int i = 0; i < 10; ++i) {
                    sounds[i] = store.getBlock(i + 14);
                }
                pendingSound = -1;
                cursorSprite = new Actor(sprites[6]);
                ball = new Cursor();
                // iconWidth is the width of the digit 0 frame, and hudOffset is four digits plus
                // the separator, the width of mm:ss.
                iconWidth = sprites[10].getFrameRect(1)[2];
                hudOffset = (iconWidth << 2) + sprites[10].getFrameRect(11)[2];
                effects = new Actor[20];
                for (int i = 0; i < 20; ++i) {
                    effects[i] = new Actor(sprites[7]);
                    effects[i].resetFlags();
                    effects[i].physParams = spriteParams;
                    effects[i].setFlags(32, true);
                }
            }
            GameScreen.advanceProgress();
            store.loadResources("/World" + world + ".pak", true);
            sprites[0] = store.getStreamResource(0);
            sprites[1] = store.getStreamResource(1);
            sprites[2] = store.getStreamResource(2);
            sounds[10] = store.getBlock(3);
            store.unloadResources();
            worldIndex = world;
            // background colours are taken from two corner pixels of a world image
            Image image = sprites[0].images[24 - sprites[3].frameCount];
            int[] pixel = new int[1];
            // The bottom-right pixel becomes the background fill and the top-left pixel the frame
            // colour.
            image.getRGB(pixel, 0, 1, image.getWidth() - 1, image.getHeight() - 1, 1, 1);
            bottomColor = pixel[0];
            image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
            topColor = pixel[0];
            GameScreen.advanceProgress();
        }
    }

    private static void releaseSprites() {
        for (int i = 0; i < sprites.length; ++i) {
            sprites[i] = null;
        }
        worldIndex = -1;
    }

    public final int getHeight() {
        return viewHeight;
    }

    public final int getWidth() {
        return viewWidth;
    }

    /**
     * Reads the two tile layers once per class load. Each layer holds a skipped short, a count,
     * then per tile a signed frame byte and x and y in units of 8 pixels; two trailing sections of
     * 3-byte and 4-byte records are skipped. The sort reads frame sizes, so sprites must be loaded
     * first.
     */
    private static void loadFieldData() throws IOException {
        if (fieldTiles == null) {
            fieldTiles = new byte[2][];
            fieldXs = new int[2][];
            fieldYs = new int[2][];
            ResourceStore store;
            (store = new ResourceStore()).loadResources("/Field.pak", true);
            for (int layer = 0; layer < 2; ++layer) {
                InputStream stream;
                ResourceStore.readShort(stream = new ByteArrayInputStream(store.getBytes(layer)));
                int count = ResourceStore.readShort(stream);
                fieldTiles[layer] = new byte[count];
                fieldXs[layer] = new int[count];
                fieldYs[layer] = new int[count];
                for (int i = 0; i < count; ++i) {
                    fieldTiles[layer][i] = (byte) stream.read();
                    fieldXs[layer][i] = ResourceStore.readUnsignedByte(stream) * 8;
                    fieldYs[layer][i] = ResourceStore.readUnsignedByte(stream) * 8;
                }
                int skip = ResourceStore.readUnsignedByte(stream) * 3;
                for (int i = 0; i < skip; ++i) {
                    stream.read();
                }
                skip = ResourceStore.readUnsignedByte(stream) * 4;
                for (int i = 0; i < skip; ++i) {
                    stream.read();
                }
            }
            // sort the upper layer by bottom edge
            for (int first = 0; first < fieldTiles[1].length; ++first) {
                for (int second = first + 1; second < fieldTiles[1].length; ++second) {
                    short[] rect = getFrameRect(fieldTiles[1][first]);
                    int firstBottom = fieldYs[1][first] + rect[1] + rect[3];
                    short[] otherRect = getFrameRect(fieldTiles[1][second]);
                    int secondBottom = fieldYs[1][second] + otherRect[1] + otherRect[3];
                    // All three arrays are swapped together so each tile keeps its own position.
                    if (secondBottom < firstBottom) {
                        byte tile = fieldTiles[1][first];
                        fieldTiles[1][first] = fieldTiles[1][second];
                        fieldTiles[1][second] = tile;
                        int tileX = fieldXs[1][first];
                        fieldXs[1][first] = fieldXs[1][second];
                        fieldXs[1][second] = tileX;
                        int tileY = fieldYs[1][first];
                        fieldYs[1][first] = fieldYs[1][second];
                        fieldYs[1][second] = tileY;
                    }
                }
            }
        }
        GameScreen.advanceProgress();
    }

    /**
     * A negative frame only marks mirroring, so its size is that of the positive frame. With a
     * shared sheet of 20 frames, frame 23 is frame 3 of the world sheet.
     */
    private static short[] getFrameRect(int frame) {
        if (frame < 0) {
            frame = -frame;
        }
        return frame <= sprites[3].frameCount ? sprites[3].getFrameRect(frame) : sprites[0].getFrameRect(frame - sprites[3].frameCount);
    }

    /**
     * Same frame split as getFrameRect; a negative frame flips the mirrored flag.
     */
    private void drawSprite(Graphics graphics, int x, int y, int frame, boolean mirrored) {
        if (frame < 0) {
            mirrored = !mirrored;
            frame = -frame;
        }
        if (frame <= sprites[3].frameCount) {
            sprites[3].drawFrame(graphics, x, y, frame, mirrored);
        } else {
            sprites[0].drawFrame(graphics, x, y, frame - sprites[3].frameCount, mirrored);
        }
    }

    public static final boolean hasBuff() {
        if (selected != null && selected.hasAllFlags(67108864)) {
            return true;
        }
        return false;
    }

    /**
     * Measures to each piece's targetX and targetY rather than its position, over all six pieces,
     * and returns the first of equal distances.
     */
    public static final Piece nearestPiece(byte side) {
        long bestDist = Long.MAX_VALUE;
        Piece best = null;
        for (int i = 0; i < pieces[side].length; i++) {
            Piece candidate;
            int dx = (candidate = pieces[side][i]).targetX - ball.pos[0];
            int dy = candidate.targetY - ball.pos[1];
            long dist;
            if ((dist = (long) dx * dx + (long) dy * dy) < bestDist) {
                best = candidate;
                bestDist = dist;
            }
        }
        return best;
    }

    public static final boolean isBusy() {
        return instance.hasAnyFlag(139067136);
    }

    public final int getForeground() {
        return colorPalette[worldIndex][4];
    }

    public final int getLayer() {
        return colorPalette[worldIndex][3];
    }

    public final int getOffset() {
        return 0;
    }

    /**
     * Reacts only to option 6, reloading the key-controlled side's strategy; an IOException is
     * rethrown unchecked with its message.
     */
    public final void moveBy(int option, int value) {
        if (option == 6) {
            try {
                Piece.loadStrategy(sideA, ResourceStore.getOption(6), false);
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Shows the text for 100 frames and slides it in from y 0; it also restarts the 5-frame intro
     * delay.
     */
    public static final void showMessage(String text) {
        message = text;
        messageTimer = 100;
        messageY = 0;
        introTimer = 5;
    }

    /**
     * Tests by identity, not by contents.
     */
    public static final boolean isFieldTable(int[][] table) {
        if (table != obstacleLines && table != gateLines && table != customLayout) {
            return false;
        }

        return true;
    }

    public static final void resetPieceStates() {
        for (int side = 0; side < pieces.length; ++side) {
            for (int i = 0; i < 6; ++i) {
                pieces[side][i].frameIndex = 1;
            }
        }
    }

    /**
     * Sends every piece to a newly chosen target and raises 256 and 0x800000, which starts the
     * intro wait in update.
     */
    private static void refreshPieces() {
        for (int side = 0; side < pieces.length; ++side) {
            for (int i = 0; i <= 5; ++i) {
                pieces[side][i].chooseTarget();
                pieces[side][i].setFlags(4194304, true);
            }
        }
        instance.setFlags(8388864, true);
    }

    /**
     * Flags the instance, frees the ball from its holder and lifts it to height 10240 at its
     * current x and y.
     */
    public final void bumpPiece() {
        setFlags(67108864, true);
        if (selected != null) {
            selected.releaseBall();
        }
        ball.setFlags(32, true);
        ball.setPosition(ball.pos[0], ball.pos[1], 10240);
    }

    /**
     * Focuses the piece for 200 frames. The target is kept only if it is that piece, and a
     * different selected piece lets go of the ball.
     */
    public static final void selectPiece(Piece piece) {
        queueSound(7);
        focused = piece;
        focusTimer = 200;
        if (target != focused) {
            target = null;
        }
        if (selected != null && selected != focused) {
            selected.releaseBall();
        }
    }

    /**
     * Takes the first free pool slot, with frameIndex 0, and returns false when all 20 are in use.
     * The effect joins objects but is first updated as an actor on the next frame's snapshot.
     */
    public static final boolean spawnEffect(int x, int y, int z, int velocityX, int velocityY, int velocityZ) {
        Actor effect = null;

        for (int i = 0; i < 20; ++i) {
            if (effects[i].frameIndex == 0) {
                effect = effects[i];
                break;
            }
        }

        if (effect != null) {
            effect.setPosition(x, y, z);
            effect.vel[0] = velocityX;
            effect.vel[1] = velocityY;
            effect.vel[2] = velocityZ;
            effect.setAnim(0, false, false);
            objects.addElement(effect);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Active effects move until flag 8 is set or they leave view; then the slot is freed and the
     * effect removed from objects.
     */
    private void updateEffects() {
        for (int i = 0; i < 20; ++i) {
            if (effects[i].frameIndex != 0) {
                if (!effects[i].hasAllFlags(8) && effects[i].isVisible()) {
                    effects[i].updatePhysics();
                } else {
                    effects[i].frameIndex = 0;
                    effects[i].frameDelay = 0;
                    objects.removeElement(effects[i]);
                }
            }
        }

    }
}
