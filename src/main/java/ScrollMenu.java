/*
 * Shows a bordered, scrollable menu of LayoutItem rows over an optional child scene, which
 * supplies its colours and is updated and drawn behind it. setItems or setSingleItem stores the
 * rows and calls layout, which measures them and writes the box geometry into three 9-slot arrays:
 * layoutCoords (resting), targetCoords (destination) and currentCoords (drawn). activate and
 * dismiss choose a target and an animation mode, then hand this object to GameScreen.runSceneLoop,
 * whose frames call update and the render methods. update eases currentCoords toward targetCoords
 * and turns key presses into an action code via setAction, which dismiss returns. layout reads
 * symbolSheet, so symbolSheet must be assigned before the first setItems.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Menu flag bits as the code uses them: 8 and 16 draw side arrows, reserve 10 px and allow actions
 * -13 and -12; 32 and 64 draw up/down arrows and allow actions -11 and -10 at the list ends; 128
 * wraps the selection; 8192 selects regardless of distance; 512 keeps the full-size box; 1024
 * drops the border; 2048 affects cursor space and hint state; 256 sets a minimum height; 4096
 * enables sound; 4 drifts the background map.
 */
public final class ScrollMenu extends BaseItem {
    /** Current animation mode for item movement. */
    private int animMode = 1;
    /** Current animated coordinates: [x, y, w, h, leftSoftkeyX, rightSoftkeyX, cursorX, cursorY, scrollY]. */
    private int[] currentCoords = new int[9];
    /** Target coordinates the animation is moving toward. */
    private int[] targetCoords = new int[9];
    /** Resting layout coordinates. */
    private int[] layoutCoords = new int[9];
    /** Cursor sprite state. 0 = shown, 3 = hidden above the screen. */
    public static int hintState = 3;
    /** Maximum scrollable distance. */
    private int maxScroll = 0;
    /** Frame counter for animation timing. */
    private int frameCount = 0;
    /** Auto-dismiss timeout (negative = no timeout). */
    private int timeout = -1;
    /** Index of the currently selected child item. */
    public int selectedIndex;
    /** Distance scrolled by one page. */
    private int scrollStep = 0;
    /** Horizontal offset for items too wide to fit. */
    private int marqueeOffset = 0;
    /** Globally shared scrolling X drift rate. */
    private static int driftX = 500;
    /** Globally shared scrolling Y drift rate. */
    private static int driftY = 200;
    /** Menu items. */
    public LayoutItem[] items = null;
    /** Left softkey action string ID. */
    private short leftAction = -1;
    /** Right softkey action string ID. */
    private short rightAction = -1;
    /** The item that was selected when the action was set. */
    public LayoutItem actionSource = null;
    /** Action string ID set when an item or softkey is activated. */
    private short actionCode = -1;
    /** Optional child widget rendered behind the menu. */
    public BaseItem child = null;
    /** Navigation cursor sprite (arrows). */
    public static SpriteSheet cursorSprite = null;
    /** Shared symbol sheet for softkey display. */
    public static SpriteSheet symbolSheet = null;
    /** Sound played while the menu is shown, if enabled. */
    public static Input soundPlayer = null;
    /** The animation mode used when showing the menu. */
    public int dismissMode = 3;
    /** The animation mode used when sliding the menu away. */
    public int activateMode = 2;

    public final void setItems(LayoutItem[] items, short left, short right, int startIndex, int flags) {
        // The flags are reset before the new ones are applied, so nothing carries over from the
        // previous menu.
        this.resetFlags();
        this.setFlags(flags, true);
        this.items = items;
        this.leftAction = left;
        this.rightAction = right;
        // With no selection, the scrollToItem call inside layout does nothing and the list starts
        // unscrolled; the caller selects a row afterwards with selectItem.
        this.selectedIndex = -1;
        // startIndex is passed to layout as a placeAt slot (0 to 4), not as an item index, so it
        // chooses where the box slides in from.
        this.layout(startIndex);
    }

    public final void setSingleItem(short titleId, short left, short right, int startIndex, int flags) {
        LayoutItem item;
        (item = new LayoutItem(2, 0, 0, 0, 0)).setImage(0, titleId, 0);
        // Adds 2048 and 1024, so the box has no border and dismiss hides the cursor hint; the
        // repeated 1024 adds nothing.
        this.setItems(new LayoutItem[]{item}, left, right, startIndex, flags | 2048 | 1024 | 1024);
    }

    public static final int availableWidth(boolean hasSideArrows) {
        // The 14 is the same border-plus-padding that layout adds to the widest item, and the 8 is
        // the screen margin layout subtracts; e.g. viewWidth 176 with arrows gives 176-14-8-10 =
        // 144.
        return GameScreen.viewWidth - 14 - 8 - (hasSideArrows ? 10 : 0);
    }

    public final void layout(int slotIndex) {
        // Reserves the softkey symbol height plus 4 px at the top and bottom, so the box never
        // covers the softkey labels.
        int marginY = 4 + ScrollMenu.symbolSheet.frameBounds[3];
        int height;
        int width = GameScreen.viewWidth - 8;
        int natHeight = GameScreen.viewHeight - (marginY << 1);
        int totalHeight = 0;
        short cursorWidth = 0;
        height = natHeight;
        if (ScrollMenu.cursorSprite != null) {
            cursorWidth = ScrollMenu.cursorSprite.frameBounds[2];
            int cursorSpace = ScrollMenu.cursorSprite.frameBounds[3] + 4;
            if (!this.hasAllFlags(2048)) {
                // Unless flag 2048 is set, the cursor sprite's height plus 4 replaces the margin
                // at the top; e.g. marginY 14 and a 12 px cursor cost 16-14 = 2 more pixels.
                height -= cursorSpace - marginY;
            }
            if (this.hasAllFlags(256)) {
                int minH;
                // The minimum is four lines of font 2 plus the 14 px frame, and natHeight follows
                // it so the box is at least that tall before the content fit below.
                if ((minH = (GameScreen.fontHeights[2] << 2) + 14) > height) {
                    height = minH;
                }
                natHeight = height;
            }
        }
        boolean hasSideArrows;
        if (hasSideArrows = this.hasAnyFlag(24)) {
            width -= 10;
        }
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                this.items[i].measure();
            }
        }
        totalHeight = this.totalItemHeight();
        // Without flag 512 the box shrinks to the widest item and the total content height, each
        // plus the 14 px frame; with 512 it keeps the full available size.
        if (!this.hasAllFlags(512)) {
            int maxItemWidth;
            int natWidth;
            if ((natWidth = (maxItemWidth = this.maxItemWidth()) + 14) < width) {
                width = natWidth;
            }
            int natContentHeight;
            if ((natContentHeight = totalHeight + 14) < natHeight) {
                natHeight = natContentHeight;
            }
        }
        int maxWidth = ScrollMenu.availableWidth(hasSideArrows);
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                // Items wider than the menu scroll horizontally instead of being aligned.
                boolean tooWide = this.items[i].measuredWidth > maxWidth;
                // Flag 16 on an item makes renderLate draw it as a repeating marquee, and the
                // alignment flags 1024 and 512 are cleared because that path ignores them.
                this.items[i].setFlags(16, tooWide);
                if (tooWide) {
                    this.items[i].setFlags(1024 | 512, false);
                }
            }
        }
        // maxScroll is how far the content overflows the box, e.g. 200 px of items in a 150 px box
        // gives 200+14-150 = 64.
        this.maxScroll = totalHeight + 14 - natHeight;
        if (this.maxScroll <= 0) {
            this.maxScroll = 0;
        } else if (this.maxScroll < 10 && natHeight > GameScreen.fontHeights[0] + 10) {
            this.maxScroll += GameScreen.fontHeights[0];
            natHeight -= GameScreen.fontHeights[0];
        }
        // All three arrays get the same value, so no animation runs from stale values for the size
        // or softkey positions.
        this.currentCoords[2] = this.targetCoords[2] = this.layoutCoords[2] = width;
        this.currentCoords[3] = this.targetCoords[3] = this.layoutCoords[3] = natHeight;
        this.currentCoords[0] = this.targetCoords[0] = this.layoutCoords[0] = GameScreen.viewCenterX - (width >> 1);
        // If the box is taller than the space left after the cursor, it sits on the bottom margin;
        // otherwise it is centred in that space, e.g. viewBottom 208, natHeight 100, height 160,
        // marginY 14 gives 208-100-30-14 = 64.
        this.currentCoords[1] = this.targetCoords[1] = this.layoutCoords[1] = height < natHeight ? GameScreen.viewBottom - natHeight - marginY : GameScreen.viewBottom - natHeight - (height - natHeight >> 1) - marginY;
        this.currentCoords[4] = this.targetCoords[4] = this.layoutCoords[4] = GameScreen.viewX;
        this.currentCoords[5] = this.targetCoords[5] = this.layoutCoords[5] = GameScreen.viewRight;
        this.currentCoords[8] = this.targetCoords[8] = this.layoutCoords[8] = 0;
        this.layoutCoords[6] = GameScreen.viewCenterX - (cursorWidth >> 1);
        this.layoutCoords[7] = GameScreen.viewY + 4;
        // One page is the visible content height minus one font-0 line, so consecutive pages
        // overlap by a line.
        this.scrollStep = this.layoutCoords[3] - 10 - GameScreen.fontHeights[0];
        // Because targetCoords[8] was just reset to 0, this recomputes the scroll from the top for
        // any selection kept when layout is re-run from moveBy.
        this.scrollToItem(this.selectedIndex, false);
        // Only currentCoords is moved to the slot while the target stays at rest, so update slides
        // the box in from there.
        this.placeAt(this.currentCoords, slotIndex);
        // The cursor is put directly at its shown or hidden position in both arrays, so a relayout
        // never animates it; the hidden y sits the sprite height plus 4 above viewY.
        this.targetCoords[7] = this.currentCoords[7] = hintState == 0 ? this.layoutCoords[7] : (ScrollMenu.cursorSprite != null ? GameScreen.viewY - (ScrollMenu.cursorSprite.frameBounds[3] + 4) : 0);
        this.targetCoords[6] = this.currentCoords[6] = this.layoutCoords[6];
    }

    /** Places the menu at a named screen location. 0 = resting, 1 = off left, 2 = off right, 3 = above the top, 4 = below the bottom. */
    private void placeAt(int[] dst, int slot) {
        // Only x and y are changed, and a slot outside 0 to 4 leaves dst unchanged; slots 1 and 3
        // use the box size so the box sits just off-screen.
        switch (slot) {
            case 0:
                dst[0] = this.layoutCoords[0];
                dst[1] = this.layoutCoords[1];
                break;
            case 1:
                dst[0] = -this.layoutCoords[2];
                dst[1] = this.layoutCoords[1];
                break;
            case 2:
                dst[0] = GameScreen.viewRight;
                dst[1] = this.layoutCoords[1];
                break;
            case 3:
                dst[0] = this.layoutCoords[0];
                dst[1] = -this.layoutCoords[3];
                break;
            case 4:
                dst[0] = this.layoutCoords[0];
                dst[1] = GameScreen.viewHeight;
        }
    }

    /** Sets the animation target to a named screen slot. */
    public final void placeTarget(int slot) {
        // Only the destination changes; update then moves currentCoords toward it using the
        // current animMode.
        this.placeAt(this.targetCoords, slot);
    }

    /** Shows or hides the cursor sprite. */
    public final void setExpanded(boolean expanded) {
        if (expanded) {
            this.targetCoords[7] = this.layoutCoords[7];
        } else {
            // The hidden y is measured from 0 rather than viewY, unlike the one layout uses.
            this.targetCoords[7] = ScrollMenu.cursorSprite != null ? -(ScrollMenu.cursorSprite.frameBounds[3] + 4) : 0;
        }
        // hintState is static, so the next layout of any menu starts its cursor shown or hidden to
        // match.
        hintState = expanded ? 0 : 3;
    }

    public final int getForeground() {
        // Colours and layer come from the child scene when there is one, so the box matches what
        // is drawn behind it; renderLate uses getLayer as the item highlight colour.
        return this.child != null ? this.child.getForeground() : super.getForeground();
    }

    public final int getShadowColor() {
        return this.child != null ? this.child.getShadowColor() : super.getShadowColor();
    }

    public final int getLayer() {
        return this.child != null ? this.child.getLayer() : super.getLayer();
    }

    /**
     * Slides the box toward a slot with activateMode (doubling steps by default) while input is
     * off, because timeout is not negative. update clears flag 1 once frameCount passes 8; with
     * mode 2 the steps 1, 2, 4 up to 256 over frames 1 to 9 cover up to 511 px.
     */
    public final void activate(int slot, boolean fullyExpanded) {
        this.placeTarget(slot);
        this.setFlags(2, false);
        this.animMode = this.activateMode;
        this.frameCount = 0;
        this.timeout = 8;
        // The cursor hint is pulled away unless the caller keeps it shown.
        if (!fullyExpanded && hintState == 0) {
            this.setExpanded(false);
        }
        GameScreen.runSceneLoop(this, 50, 1);
    }

    /**
     * Brings the box to its resting slot with dismissMode (easing by default) and a timeout of -1,
     * which turns on per-frame item events and key handling in update. It returns whatever
     * actionCode setAction last stored once the scene loop returns.
     */
    public final short dismiss() {
        this.setFlags(2, false);
        this.animMode = this.dismissMode;
        this.frameCount = 0;
        this.timeout = -1;
        this.placeAt(this.targetCoords, 0);
        this.playSoundCue();
        if (this.hasAllFlags(2048)) {
            this.setExpanded(false);
        } else {
            this.setExpanded(true);
        }
        GameScreen.runSceneLoop(this, 50, 1);
        return this.actionCode;
    }

    /** Sets the action string ID and deactivates the menu. */
    public final void setAction(LayoutItem activatedItem, short actionId) {
        // Clearing flag 1 is the same step the timeout in update takes; it is how a chosen action
        // ends the interactive phase.
        this.actionSource = activatedItem;
        this.actionCode = actionId;
        this.setFlags(1, false);
    }

    /** Returns the currently selected child item, or null if none. */
    public final LayoutItem getSelectedItem() {
        // Assumes selectedIndex is either -1 or a valid index into items.
        return this.selectedIndex >= 0 ? this.items[this.selectedIndex] : null;
    }

    /** Computes the total height of all items before the given index. */
    private int sumHeightBefore(int index) {
        int height = 0;
        for (int i = 0; i < index; ++i) {
            if (this.items[i] != null) {
                height += this.items[i].measuredHeight;
            }
        }
        return height;
    }

    /**
     * Calculates the change to the scroll offset (in pixels) that brings the
     * given item fully into view.
     */
    private int computeScrollDelta(int index) {
        // Positions use targetCoords[8], a scroll offset that is 0 or negative, so repeated calls
        // during an animation measure from the destination, not from the position on screen. viewH
        // removes the 5 px padding at the top and bottom. Example: 20 px rows, scroll -40 and
        // viewH 90: item 7 has its top at 140-40 = 100, past 90-20 = 70, so the delta is -30. The
        // result is not clamped to maxScroll, and a null item gives 0.
        int delta = 0;
        if (this.items[index] != null) {
            int textH = this.items[index].measuredHeight;
            int viewH = this.targetCoords[3] - 10;
            int absoluteTop = this.sumHeightBefore(index) + this.targetCoords[8];
            if (absoluteTop < 0 || textH > viewH) {
                // Above the viewport or too tall: scroll so the item touches the top.
                delta = -absoluteTop;
            } else {
                // Check if below the viewport.
                int scrollBottom = viewH - textH;
                if (absoluteTop > scrollBottom) {
                    delta = scrollBottom - absoluteTop;
                }
            }
        }
        return delta;
    }

    public final void selectItem(int index) {
        // The old row loses focus first; a non-null index without flag 4 then leaves selectedIndex
        // unchanged with nothing focused.
        if (this.selectedIndex >= 0) {
            this.items[this.selectedIndex].setFocused(false);
        }
        if (index >= 0 && this.items[index] != null) {
            if (this.items[index].hasAllFlags(4)) {
                this.items[index].setFocused(true);
                this.selectedIndex = index;
                this.scrollToItem(index, true);
            }
        } else {
            this.selectedIndex = -1;
        }
    }

    /**
     * Scrolls the item list so the given item fully fits in the viewport.
     * If the item is taller than the viewport, scrolls so its top is visible.
     * Pass animate=false to snap immediately.
     */
    public final void scrollToItem(int index, boolean animate) {
        if (index >= 0) {
            // Deltas are added to the current target, so the result depends on where the scroll
            // was already heading.
            this.targetCoords[8] += this.computeScrollDelta(index);
            if (!animate) {
                this.currentCoords[8] = this.targetCoords[8];
            }
        }
    }

    /** Scrolls the item list by one page in the given direction. */
    public final void scrollBy(boolean forward) {
        // The target is clamped to the range -maxScroll to 0; e.g. a step of 70 from -50 with
        // maxScroll 100 stops at -100.
        if (this.maxScroll > 0) {
            if (forward) {
                this.targetCoords[8] -= this.scrollStep;
                if (this.targetCoords[8] < -this.maxScroll) {
                    this.targetCoords[8] = -this.maxScroll;
                    return;
                }
            } else {
                this.targetCoords[8] += this.scrollStep;
                if (this.targetCoords[8] > 0) {
                    this.targetCoords[8] = 0;
                }
            }
        }
    }

    /**
     * Up and down navigation: the next or previous selectable row (flag 4) is chosen only if it is
     * less than a page away or flag 8192 is set; otherwise the list scrolls one page, so long gaps
     * are passed through gradually. At an end, the list keeps scrolling until it reaches its
     * limit, then wraps with flag 128, or fires action -10 (forward, flag 64) or -11 (backward,
     * flag 32).
     */
    public final void moveSelection(boolean forward) {
        int i;
        if (forward) {
            // Search forward for the next enabled selectable item.
            for (i = this.selectedIndex + 1; i < this.items.length && (this.items[i] == null || !this.items[i].hasAllFlags(4)); ++i) {
            }
            if (i < this.items.length && this.items[i] != null) {
                int delta = this.computeScrollDelta(i);
                if (this.hasAllFlags(8192) || Math.abs(delta) < this.scrollStep) {
                    this.selectItem(i);
                } else {
                    this.scrollBy(forward);
                }
            } else if (this.targetCoords[8] > -this.maxScroll) {
                this.scrollBy(forward);
            } else if (this.hasAllFlags(128)) {
                for (i = 0; i < this.items.length && (this.items[i] == null || !this.items[i].hasAllFlags(4)); ++i) {
                }
                if (i < this.items.length && this.items[i] != null) {
                    this.selectItem(i);
                }
            } else if (this.hasAllFlags(64)) {
                this.setAction(null, (short)-10);
            }
        } else {
            // Search backward for the previous enabled selectable item.
            for (i = this.selectedIndex - 1; i >= 0 && (this.items[i] == null || !this.items[i].hasAllFlags(4)); --i) {
            }
            if (i >= 0 && this.items[i] != null) {
                int delta = this.computeScrollDelta(i);
                if (this.hasAllFlags(8192) || Math.abs(delta) < this.scrollStep) {
                    this.selectItem(i);
                } else {
                    this.scrollBy(forward);
                }
            } else if (this.targetCoords[8] < 0) {
                this.scrollBy(forward);
            } else if (this.hasAllFlags(128)) {
                for (i = this.items.length - 1; i >= 0 && (this.items[i] == null || !this.items[i].hasAllFlags(4)); --i) {
                }
                if (i >= 0 && this.items[i] != null) {
                    this.selectItem(i);
                }
            } else if (this.hasAllFlags(32)) {
                this.setAction(null, (short)-11);
            }
        }
        // Navigation always switches to easing, so both selection and page scrolls glide
        // regardless of the mode set by activate or dismiss.
        this.animMode = 3;
    }

    private int maxItemWidth() {
        int max = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                int textW;
                if ((textW = this.items[i].measuredWidth) > max) {
                    max = textW;
                }
            }
        }
        return max;
    }

    private int totalItemHeight() {
        int total = 0;
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                total += this.items[i].measuredHeight;
            }
        }
        return total;
    }

    public final void update() {
        if (this.child != null) {
            this.child.update();
            // Scroll the background if requested
            if (this.hasAllFlags(4)) {
                // With flag 4 the child's map drifts by the shared rates each frame; an axis that
                // did not move has hit an edge, so its direction flips and the background bounces.
                int prevX = GameScreen.mapLeft;
                int prevY = GameScreen.mapTop;
                GameScreen.scrollMap(driftX, driftY, true);
                if (prevX == GameScreen.mapLeft) {
                    driftX = -driftX;
                }
                if (prevY == GameScreen.mapTop) {
                    driftY = -driftY;
                }
            }
        }
        // Frame 0 after activate or dismiss holds the position; movement starts on the next
        // update.
        if (this.frameCount > 0) {
            for (int i = 0; i < this.currentCoords.length; ++i) {
                if (this.currentCoords[i] != this.targetCoords[i]) {
                    switch (this.animMode) {
                        case 1:
                            this.currentCoords[i] = this.targetCoords[i];
                            break;
                        case 2:
                            if (this.targetCoords[i] - this.currentCoords[i] < 0) {
                                // Mode 2 doubles the step each frame (1, 2, 4, ...) and snaps to
                                // the target instead of overshooting.
                                int step = -1 << this.frameCount - 1;
                                if (step < this.targetCoords[i] - this.currentCoords[i]) {
                                    this.currentCoords[i] = this.targetCoords[i];
                                } else {
                                    this.currentCoords[i] += step;
                                }
                            } else {
                                int step = 1 << this.frameCount - 1;
                                if (step > this.targetCoords[i] - this.currentCoords[i]) {
                                    this.currentCoords[i] = this.targetCoords[i];
                                } else {
                                    this.currentCoords[i] += step;
                                }
                            }
                            break;
                        case 3:
                            int delta;
                            // Mode 3 moves a quarter of the distance, half when 2 or 3 px remain,
                            // and the rest when 1 px remains; e.g. 40 goes 10, then 7, 5, 4...
                            // Integer division truncates toward zero, so the easing is the same in
                            // both directions.
                            if ((delta = this.targetCoords[i] - this.currentCoords[i]) <= 3 && delta >= -3) {
                                if (delta <= 1 && delta >= -1) {
                                    this.currentCoords[i] += delta;
                                } else {
                                    this.currentCoords[i] += delta / 2;
                                }
                            } else {
                                this.currentCoords[i] += delta / 4;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // Item events and keys run only during an interactive phase (timeout -1), and keys only
        // while this menu is the current scene; one key is handled per frame, softkeys first.
        if (this.timeout < 0) {
            for (int i = 0; i < this.items.length; ++i) {
                if (this.items[i] != null) {
                    this.items[i].dispatchEvent(this);
                }
            }

            boolean active;
            int keys;
            if ((active = this == GameScreen.getCurrentScene()) && (keys = GameScreen.getKeysPressed()) != 0) {
                if ((keys & 0x200) != 0) {
                    // A softkey with action -1 does nothing; otherwise the selected row, if any,
                    // is passed along as the source.
                    if (this.leftAction != -1) {
                        this.setAction(this.selectedIndex < 0 ? null : this.items[this.selectedIndex], this.leftAction);
                    }
                } else if ((keys & 0x400) != 0) {
                    if (this.rightAction != -1) {
                        this.setAction(this.selectedIndex < 0 ? null : this.items[this.selectedIndex], this.rightAction);
                    }
                } else if ((keys & 64) != 0) {
                    this.moveSelection(true);
                } else if ((keys & 2) != 0) {
                    this.moveSelection(false);
                } else if ((keys & 4) != 0) {
                    // Key bit 4 triggers -13 only if flag 8 is set, and bit 32 triggers -12 only
                    // if flag 16 is set.
                    if (this.hasAllFlags(8)) {
                        this.setAction(null, (short)-13);
                    }
                } else if ((keys & 32) != 0 && this.hasAllFlags(16)) {
                    this.setAction(null, (short)-12);
                }
            }
        }
        // A positive timeout (set by activate) clears flag 1 on the first frame where frameCount
        // exceeds it.
        if (this.timeout > 0 && this.frameCount > this.timeout) {
            this.setFlags(1, false);
        }
        ++this.frameCount;
    }

    public final void render(Graphics g) {
        if (this.child != null) {
            this.child.render(g);
        } else {
            // With no child, the clip is filled with the shadow colour behind the box.
            GameScreen.fillClip(g, this.getShadowColor());
        }
    }

    public final void renderLate(Graphics g) {
        if (ScrollMenu.cursorSprite != null) {
            ScrollMenu.cursorSprite.drawFrame(g, this.currentCoords[6], this.currentCoords[7], 1, false);
        }
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        int boxX = this.currentCoords[0];
        int boxY = this.currentCoords[1];
        int boxW = this.currentCoords[2];
        int boxH = this.currentCoords[3];
        int textFg = this.getForeground();
        int selBg = this.getLayer();
        int border = this.getShadowColor();
        boolean bordered;
        // The border takes 2 px on each side; the clip is saved before clipRect narrows it to the
        // inner box, and it is restored after the items are drawn.
        if (bordered = !this.hasAllFlags(1024)) {
            GameScreen.drawRoundRect(g, boxX, boxY, boxW, boxH, 2, border, textFg);
            boxX += 2;
            boxY += 2;
            boxW -= 4;
            boxH -= 4;
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            g.clipRect(boxX, boxY, boxW, boxH);
        }
        int hCenter = boxX + (boxW >> 1);
        // The 5 px top padding here matches the 10 px removed from the box height in
        // computeScrollDelta and scrollStep.
        int itemY = boxY + this.currentCoords[8] + 5;
        // Alternates between 0 and -1 every 5 frames, making the arrows bob by one pixel.
        LayoutItem.arrowGap = -(this.frameCount / 5 % 2);
        --this.marqueeOffset;
        g.setColor(textFg);
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                int itemH;
                // Rows entirely above the box are skipped but still advance y; the loop stops at
                // the first row that starts at or below the bottom.
                if ((itemH = this.items[i].measuredHeight) + itemY > boxY) {
                    if (itemY >= boxY + boxH) {
                        break;
                    }
                    if (this.items[i].hasAllFlags(16)) {
                        int period = this.items[i].measuredWidth + 10;
                        // marqueeOffset falls by one each render and Java's % keeps the sign of
                        // the dividend, so the start x becomes negative and the copies spaced one
                        // period apart slide left. E.g. box at 10, offset -30, width 100: the
                        // period is 110, copies are drawn at -15 and 95, and drawing stops at the
                        // right edge.
                        int marqueeX = (boxX + 5 + this.marqueeOffset) % period;
                        for (int clipR = boxX + boxW; marqueeX < clipR; marqueeX += period) {
                            this.items[i].paintItem(g, marqueeX, itemY, textFg, selBg);
                        }
                    } else {
                        // Horizontal alignment: center > right > left (default)
                        int alignX;
                        if (this.items[i].hasAllFlags(1024)) {
                            alignX = hCenter;
                        } else if (this.items[i].hasAllFlags(512)) {
                            alignX = boxX + boxW - 5;
                        } else {
                            alignX = boxX + 5;
                        }
                        this.items[i].paintItem(g, alignX, itemY, textFg, selBg);
                    }
                }
                itemY += itemH;
            }
        }
        if (bordered) {
            g.setClip(clipX, clipY, clipW, clipH);
        }
        // Each arrow is drawn in the border colour at size 8, then in the text colour at size 6
        // shifted 1 px, giving an outline; the arrows use the outer box coordinates.
        if (this.currentCoords[8] < 0 || this.hasAllFlags(32)) { // Up
            g.setColor(border);
            GameScreen.fillArrow(g, 0, hCenter, this.currentCoords[1] - 3 - LayoutItem.arrowGap, 8);
            g.setColor(textFg);
            GameScreen.fillArrow(g, 0, hCenter, this.currentCoords[1] - 4 - LayoutItem.arrowGap, 6);
        }
        if (this.currentCoords[8] > -this.maxScroll || this.hasAllFlags(64)) { // Down
            g.setColor(border);
            GameScreen.fillArrow(g, 4, hCenter, this.currentCoords[1] + this.currentCoords[3] + 2 + LayoutItem.arrowGap, 8);
            g.setColor(textFg);
            GameScreen.fillArrow(g, 4, hCenter, this.currentCoords[1] + this.currentCoords[3] + 3 + LayoutItem.arrowGap, 6);
        }
        if (this.hasAllFlags(8)) { // Left
            g.setColor(border);
            GameScreen.fillArrow(g, 6, this.currentCoords[0] - 3 - LayoutItem.arrowGap, this.currentCoords[1] + (this.currentCoords[3] >> 1), 8);
            g.setColor(textFg);
            GameScreen.fillArrow(g, 6, this.currentCoords[0] - 4 - LayoutItem.arrowGap, this.currentCoords[1] + (this.currentCoords[3] >> 1), 6);
        }
        if (this.hasAllFlags(16)) { // Right
            g.setColor(border);
            GameScreen.fillArrow(g, 2, this.currentCoords[0] + this.currentCoords[2] + 2 + LayoutItem.arrowGap, this.currentCoords[1] + (this.currentCoords[3] >> 1), 8);
            g.setColor(textFg);
            GameScreen.fillArrow(g, 2, this.currentCoords[0] + this.currentCoords[2] + 3 + LayoutItem.arrowGap, this.currentCoords[1] + (this.currentCoords[3] >> 1), 6);
        }
        g.setColor(textFg);
        // Left softkey: item override via getMinWidth() takes priority.
        short leftAct;
        // A selected row can override the softkey with its getMinWidth result when that is not -1.
        if (this.selectedIndex >= 0 && this.items[this.selectedIndex].getMinWidth() != -1) {
            leftAct = this.items[this.selectedIndex].getMinWidth();
        } else {
            leftAct = this.leftAction;
        }
        if (leftAct >= 0) {
            // Anchors 36 and 40 equal Graphics BOTTOM|LEFT and BOTTOM|RIGHT.
            GameScreen.drawShadowText(g, 2, ResourceStore.strings[leftAct], this.currentCoords[4], GameScreen.viewBottom, 36, selBg);
        } else {
            // Negative codes from -24 to -1 map to symbol frames 1 to 24 (e.g. -20 becomes frame
            // 5); a frame is drawn only if i is below the sheet's frameCount.
            int i = leftAct + 24;
            if (i >= 0 && i < ScrollMenu.symbolSheet.frameCount) {
                ScrollMenu.symbolSheet.drawFrame(g, this.currentCoords[4], GameScreen.viewBottom - ScrollMenu.symbolSheet.frameBounds[3], i + 1, false);
            }
        }
        // Right softkey: item override via getMaxWidth() takes priority.
        short rightAct;
        if (this.selectedIndex >= 0 && this.items[this.selectedIndex].getMaxWidth() != -1) {
            rightAct = this.items[this.selectedIndex].getMaxWidth();
        } else {
            rightAct = this.rightAction;
        }
        if (rightAct >= 0) {
            GameScreen.drawShadowText(g, 2, ResourceStore.strings[rightAct], this.currentCoords[5], GameScreen.viewBottom, 40, selBg);
        } else {
            int k = rightAct + 24;
            if (k >= 0 && k < ScrollMenu.symbolSheet.frameCount) {
                // The right symbol is shifted left by its frame width so that it ends at the right
                // softkey x.
                ScrollMenu.symbolSheet.drawFrame(g, this.currentCoords[5] - ScrollMenu.symbolSheet.frameBounds[2], GameScreen.viewBottom - ScrollMenu.symbolSheet.frameBounds[3], k + 1, false);
            }
        }
    }

    public final int getInsetLeft() {
        // The insets follow the child's origin, or are 0 with no child.
        return this.child != null ? this.child.getOriginX() : 0;
    }

    public final int getInsetTop() {
        return this.child != null ? this.child.getOriginY() : 0;
    }

    public final void moveBy(int key, int relayout) {
        for (int i = 0; i < this.items.length; ++i) {
            if (this.items[i] != null) {
                this.items[i].handleKey(key, relayout);
            }
        }
        // Key values 4 and 8 re-run layout with slot 0; the menu snaps back to rest and any
        // selection keeps its scroll.
        if (key == 4 || key == 8) {
            this.layout(0);
        } else if (key == 0) {
            this.playSoundCue();
        }
        if (this.child != null) {
            this.child.moveBy(key, relayout);
        }
    }

    public final void playSoundCue() {
        if (ScrollMenu.soundPlayer != null) {
            // Sound starts only when option 0 is on and flag 4096 is set, and it is not restarted
            // if it is already current; otherwise a current sound only gets a volume offset of -5.
            if (ResourceStore.isOptionOn(0) && this.hasAllFlags(4096)) {
                if (!ScrollMenu.soundPlayer.isCurrent()) {
                    ScrollMenu.soundPlayer.play(true, (byte)127, 1);
                }
            } else if (ScrollMenu.soundPlayer.isCurrent()) {
                Input.setVolumeOffset(-5);
            }
        }
    }
}
