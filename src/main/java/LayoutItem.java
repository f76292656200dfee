/*
 * A menu row that is configured as one of several kinds, measures itself, paints itself and reacts
 * to key input. A setter picks the kind, the base flags and the payload whose type depends on the
 * kind. measure() must run before paintItem(), because painting uses measuredWidth and
 * measuredHeight for alignment, arrows and outlines. Row containers (kind 7) pass measuring,
 * painting, events and keys down to their members. Selections on option lists are written back to
 * ResourceStore under the item's key.
 */
import javax.microedition.lcdui.Graphics;

public final class LayoutItem extends BaseItem {
    // 0 empty, 1 option list, 2 option list with sprite, 3 label, 4 text lines,
    // 5 text chosen by another item, 6 sprite, 7 row of child items
    private int kind;
    /**
     * For kinds 1 to 3 this indexes ResourceStore.strings for the label. For kind 7 it holds the
     * index of the first member with flag 4, or -1 when there is none.
     */
    private short imageIndex;
    /**
     * Holds a different type for each kind: short[] options, Object[] packs, String[] lines, a
     * SpriteSheet, or LayoutItem[] members; it is cast back in every method according to kind.
     */
    private Object payload;
    public byte selectedIndex;
    public byte key;
    /**
     * Besides acting as a width for getMinWidth, this value and maxWidth are handed to the
     * dispatcher as actions in dispatchEvent; -1 means no action is attached.
     */
    private short minWidth = -1;
    private short maxWidth = -1;
    private byte textStyle = 0;
    private byte marginLeft = 0;
    private byte marginTop = 0;
    private byte marginRight = 0;
    private byte marginBottom = 0;
    /**
     * Margins are already included, since measure() adds them after the kind-specific size.
     */
    public int measuredWidth;
    public int measuredHeight;
    /**
     * Static, so every item shares this extra horizontal spacing for the focus arrows.
     */
    public static int arrowGap = 0;

    public LayoutItem() {
    }

    /**
     * The parameters arrive in the order style, top, bottom, left, right and are stored through
     * setMargins.
     */
    public LayoutItem(int style, int top, int bottom, int left, int right) {
        this.setMargins(style, top, bottom, left, right);
    }

    public final void setImageChoice(int boxKey, short labelIndex, short[] options, byte initial, int flags) {
        this.resetFlags();
        // Clears the right-align bit 0x200 and sets the centre bit 0x400, so option lists are
        // always painted centred no matter what the caller passes.
        this.setFlags(flags & ~0x200 | 0x400, true);
        this.kind = 1;
        this.payload = options;
        this.imageIndex = labelIndex;
        this.selectedIndex = initial;
        this.key = (byte)boxKey;
    }

    public final void setImageItem(int boxKey, int flags) {
        // Label id, option range and current choice all come from parallel ResourceStore tables
        // indexed by the same boxKey.
        this.setImageChoice(boxKey, ResourceStore.optionIds[boxKey], ResourceStore.optionRanges[boxKey], ResourceStore.options[boxKey], flags);
    }

    public final void setComplexItem(int boxKey, short labelIndex, short[] options, byte[] frames, SpriteSheet sheet, byte initial, int flags) {
        this.resetFlags();
        this.setFlags(flags & ~0x200 | 0x400 | 0, true);
        this.kind = 2;
        // The pack is read back by index: 0 is the options, 1 is the frame per option, and 2 is
        // the sheet.
        this.payload = new Object[]{options, frames, sheet};
        this.imageIndex = labelIndex;
        this.selectedIndex = initial;
        this.key = (byte)boxKey;
    }

    /**
     * The selector's selectedIndex later picks which row of lines is painted. This item's own
     * selectedIndex is set to -1 and is not used for this kind.
     */
    public final void setGroupItem(int keyShift, LayoutItem selector, String[][] lines, int flags) {
        this.resetFlags();
        this.setFlags(flags, true);
        this.kind = 5;
        this.payload = new Object[]{selector, lines};
        this.imageIndex = 0;
        this.selectedIndex = -1;
        this.key = (byte)keyShift;
    }

    public final void setImage(int keyShift, short textIndex, int flags) {
        this.resetFlags();
        this.setFlags(flags, true);
        this.kind = 3;
        this.imageIndex = textIndex;
        this.payload = null;
        this.selectedIndex = 0;
        this.key = (byte)keyShift;
    }

    public final void setTextItems(int keyShift, String[] lines, int flags) {
        this.resetFlags();
        this.setFlags(flags, true);
        this.kind = 4;
        this.imageIndex = 0;
        this.payload = lines;
        this.selectedIndex = 0;
        this.key = (byte)keyShift;
    }

    public final void setText(int keyShift, String text, int flags) {
        this.setTextItems(keyShift, new String[]{text}, flags);
    }

    public final void setCustomItem(int keyShift, SpriteSheet sheet, byte step, int flags) {
        this.resetFlags();
        this.setFlags(flags, true);
        this.kind = 6;
        this.imageIndex = 0;
        this.payload = sheet;
        this.selectedIndex = step;
        this.key = (byte)keyShift;
    }

    /**
     * Members may be null and are skipped everywhere. The member found by the loop below takes
     * over the min/max widths and the focus of the whole row.
     */
    public final void setContainer(int keyShift, LayoutItem[] members, int flags) {
        this.resetFlags();
        this.setFlags(flags, true);
        this.kind = 7;
        this.imageIndex = -1;
        this.payload = members;
        this.selectedIndex = 0;
        this.key = (byte)keyShift;
        // remember the first member that carries flag 4
        for (short i = 0; i < members.length; ++i) {
            if (members[i] == null || !members[i].hasAllFlags(4)) continue;
            this.imageIndex = i;
            break;
        }
    }

    /**
     * Margins, kind, payload and flags are cleared, but textStyle, the min/max widths and the
     * measured sizes keep their old values.
     */
    public final void reset() {
        this.kind = 0;
        this.imageIndex = 0;
        this.payload = null;
        this.selectedIndex = 0;
        this.key = 0;
        this.marginLeft = 0;
        this.marginTop = 0;
        this.marginRight = 0;
        this.marginBottom = 0;
        this.resetFlags();
    }

    public final void setMargins(int style, int top, int bottom, int left, int right) {
        this.textStyle = (byte)style;
        this.marginLeft = (byte)left;
        this.marginTop = (byte)top;
        this.marginRight = (byte)right;
        this.marginBottom = (byte)bottom;
    }

    public final void setWidths(short min, short max) {
        this.minWidth = min;
        this.maxWidth = max;
    }

    public final short getMinWidth() {
        // A container with a flagged member reports that member's value; a container whose
        // imageIndex is -1 falls back to its own field.
        if (this.kind == 7 && this.imageIndex >= 0) {
            LayoutItem[] members = (LayoutItem[])this.payload;
            return members[this.imageIndex].getMinWidth();
        }
        return this.minWidth;
    }

    public final short getMaxWidth() {
        if (this.kind == 7 && this.imageIndex >= 0) {
            LayoutItem[] members = (LayoutItem[])this.payload;
            return members[this.imageIndex].getMaxWidth();
        }
        return this.maxWidth;
    }

    /**
     * Computes the content size for the current kind and then adds the margins. For containers it
     * also measures every non-null member first, so parents must be measured after, or through,
     * their members.
     */
    public final void measure() {
        int labelWidth;
        int i;
        int j;
        if (this.kind == 0) {
            this.measuredHeight = 0;
            this.measuredWidth = 0;
        } else if (this.kind == 1) {
            this.measuredWidth = GameScreen.stringWidth(ResourceStore.strings[this.imageIndex], 2);
            short[] options = (short[])this.payload;
            for (j = 0; j < options.length; ++j) {
                // The extra 18 pixels leave room for the focus arrows beside the value. For
                // example, a label 40 wide with options 30 and 50 wide gives 48 and then 68, so
                // the width is 68.
                labelWidth = GameScreen.stringWidth(ResourceStore.describeOption(options, j), 0) + 18;
                if (labelWidth <= this.measuredWidth) continue;
                this.measuredWidth = labelWidth;
            }
            this.measuredHeight = GameScreen.fontHeights[2] + GameScreen.fontHeights[0];
        } else {
            int lines;
            int available;
            if (this.kind == 2) {
                available = ScrollMenu.availableWidth(false);
                boolean stacked = this.hasAllFlags(2048);
                this.measuredWidth = GameScreen.stringWidth(ResourceStore.strings[this.imageIndex], 2);
                Object[] pack = (Object[])this.payload;
                short[] options2 = (short[])pack[0];
                SpriteSheet sheet = (SpriteSheet)pack[2];
                for (i = 0; i < options2.length; ++i) {
                    if ((labelWidth = GameScreen.stringWidth(ResourceStore.describeOption(options2, i), 0)) <= this.measuredWidth) continue;
                    this.measuredWidth = labelWidth;
                }
                this.measuredHeight = GameScreen.fontHeights[2] + GameScreen.fontHeights[0];
                // 22 pixels of spacing plus the frame width is the horizontal room the sprite
                // needs next to the text.
                lines = 22 + sheet.frameBounds[2];
                // too wide for one row: put the sprite below the text
                if (this.measuredWidth + lines > available) {
                    // Once set, flag 2048 stays set on later measures until a setter calls
                    // resetFlags. So an item that was stacked once stays stacked even if more
                    // width becomes available.
                    this.setFlags(2048, true);
                    stacked = true;
                }
                if (!stacked) {
                    this.measuredWidth += lines;
                    if (sheet.frameBounds[3] > this.measuredHeight) {
                        this.measuredHeight = sheet.frameBounds[3];
                    }
                } else {
                    // Stacked layout, for example text 60 wide, sprite 20 by 16, available 100:
                    // 60+42 exceeds 100, so the height grows by 16+4 and the width stays 60,
                    // because 42 is not larger.
                    this.measuredHeight += sheet.frameBounds[3] + 4;
                    if (lines > this.measuredWidth) {
                        this.measuredWidth = lines;
                    }
                }
                // A side-by-side item is stretched to the full available width, so the sprite can
                // be drawn flush against the right edge in paintItem.
                if (this.measuredWidth < available && !stacked) {
                    this.measuredWidth = available;
                }
            } else if (this.kind == 3) {
                // A negative index gives an empty label of zero width but still keeps a full line
                // height.
                this.measuredWidth = this.imageIndex < 0 ? 0 : GameScreen.stringWidth(ResourceStore.strings[this.imageIndex], this.textStyle);
                this.measuredHeight = GameScreen.fontHeights[this.textStyle];
                if (this.hasAllFlags(4)) {
                    this.measuredWidth += 18;
                }
            } else if (this.kind == 4) {
                String[] lines2 = (String[])this.payload;
                this.measuredWidth = GameScreen.maxStringWidth(lines2, this.textStyle);
                this.measuredHeight = GameScreen.fontHeights[this.textStyle] * lines2.length;
            } else if (this.kind == 5) {
                // The size is the maximum over every row of lines, not only the selected row. This
                // way the box does not resize when the selector changes.
                Object[] pack = (Object[])this.payload;
                String[][] lines2d = (String[][])pack[1];
                this.measuredWidth = 0;
                this.measuredHeight = 0;
                for (i = 0; i < lines2d.length; ++i) {
                    labelWidth = GameScreen.maxStringWidth(lines2d[i], this.textStyle);
                    if (labelWidth > this.measuredWidth) {
                        this.measuredWidth = labelWidth;
                    }
                    if ((labelWidth = GameScreen.fontHeights[this.textStyle] * lines2d[i].length) <= this.measuredHeight) continue;
                    this.measuredHeight = labelWidth;
                }
            } else if (this.kind == 6) {
                SpriteSheet sheet = (SpriteSheet)this.payload;
                this.measuredWidth = sheet.frameBounds[2];
                this.measuredHeight = sheet.frameBounds[3];
                if (this.hasAllFlags(4)) {
                    this.measuredWidth += 18;
                }
            } else if (this.kind == 7) {
                // Members sit in one horizontal row: the widths add up and the tallest member sets
                // the height.
                this.measuredHeight = 0;
                this.measuredWidth = 0;
                LayoutItem[] members = (LayoutItem[])this.payload;
                for (i = 0; i < members.length; ++i) {
                    if (members[i] == null) continue;
                    members[i].measure();
                    if (members[i].measuredHeight > this.measuredHeight) {
                        this.measuredHeight = members[i].measuredHeight;
                    }
                    this.measuredWidth += members[i].measuredWidth;
                }
            }
        }
        this.measuredWidth += this.marginLeft + this.marginRight;
        this.measuredHeight += this.marginTop + this.marginBottom;
    }

    public final int getMeasuredWidth() {
        return this.measuredWidth;
    }

    public final int getMeasuredHeight() {
        return this.measuredHeight;
    }

    /**
     * Flag 8 is the focus bit tested by dispatchEvent and paintItem; a container also forwards
     * focus to its flagged member.
     */
    public final void setFocused(boolean focused) {
        this.setFlags(8, focused);
        if (this.kind == 7 && this.imageIndex >= 0) {
            LayoutItem[] members = (LayoutItem[])this.payload;
            members[this.imageIndex].setFocused(focused);
        }
    }

    /**
     * Containers broadcast to every non-null member and do nothing themselves. Other items react
     * only while focused and only to the first matching key bit, checked in the order 0x200,
     * 0x400, then 0x24.
     */
    public final void dispatchEvent(ScrollMenu dispatcher) {
        if (this.kind == 7) {
            LayoutItem[] members = (LayoutItem[])this.payload;
            for (int i = 0; i < members.length; ++i) {
                if (members[i] == null) continue;
                members[i].dispatchEvent(dispatcher);
            }
            return;
        }
        int keys;
        if (this.hasAllFlags(8) && (keys = GameScreen.getKeysPressed()) != 0) {
            if ((keys & 0x200) != 0) {
                if (this.minWidth != -1 && dispatcher != null) {
                    // The stored value is passed as the action, and the method returns so that no
                    // option stepping happens on the same press.
                    dispatcher.setAction(this, this.minWidth);
                    return;
                }
            } else if ((keys & 0x400) != 0) {
                if (this.maxWidth != -1 && dispatcher != null) {
                    dispatcher.setAction(this, this.maxWidth);
                    return;
                }
            } else if ((keys & 0x24) != 0) {
                // Bit 4 of the pressed keys makes stepIndex move with left set to true; the other
                // bit in 0x24 moves with it false.
                boolean left = (keys & 4) != 0;
                if (this.kind == 1) {
                    short[] options = (short[])this.payload;
                    this.selectedIndex = (byte)ResourceStore.stepIndex(options, this.selectedIndex, left);
                    // The new index is written back to ResourceStore under this item's key, so the
                    // store and the displayed value stay the same.
                    ResourceStore.setOption(this.key, this.selectedIndex);
                    return;
                }
                if (this.kind == 2) {
                    Object[] pack = (Object[])this.payload;
                    short[] options = (short[])pack[0];
                    this.selectedIndex = (byte)ResourceStore.stepIndex(options, this.selectedIndex, left);
                    ResourceStore.setOption(this.key, this.selectedIndex);
                }
            }
        }
    }

    /**
     * left and top are the anchor point. Flag 1024 makes left the centre and flag 512 makes it the
     * right edge, which is why measure() must have run first. arrowFill colours text and arrows,
     * while arrowColor is used only for the outline rectangles.
     */
    public final void paintItem(Graphics g, int left, int top, int arrowColor, int arrowFill) {
        int rowOffset = 0;
        if (this.hasAllFlags(1024)) {
            left -= this.measuredWidth >> 1;
        } else if (this.hasAllFlags(512)) {
            left -= this.measuredWidth;
        }
        // The unshifted origin, before margins, is kept for the outline rectangles drawn at the
        // end.
        int x = left;
        int y = top;
        top += this.marginTop;
        left += this.marginLeft;
        if (this.kind == 1) {
            int midX = left + (this.measuredWidth >> 1);
            GameScreen.drawShadowText(g, 2, ResourceStore.strings[this.imageIndex], midX, top, Graphics.HCENTER | Graphics.TOP, arrowFill);
            top += GameScreen.fontHeights[2];
            String value = ResourceStore.describeOption((short[])this.payload, this.selectedIndex);
            GameScreen.drawShadowText(g, 0, value, midX, top, Graphics.HCENTER | Graphics.TOP, arrowFill);
            if (this.hasAllFlags(8)) {
                // Each arrow sits 4 pixels plus arrowGap beyond half the value's width, measured
                // from the centre, so the arrows follow the current option's width rather than the
                // item's width.
                int halfValue = (GameScreen.stringWidth(value, 0) >> 1) + 4;
                GameScreen.fillArrow(g, 6, midX - halfValue - arrowGap, top + (GameScreen.fontHeights[0] >> 1), 5, arrowFill);
                GameScreen.fillArrow(g, 2, midX + halfValue + arrowGap, top + (GameScreen.fontHeights[0] >> 1), 5, arrowFill);
            }
        } else {
            int textTop;
            Object[] pack;
            SpriteSheet sheet;
            int tileX;
            if (this.kind == 2) {
                pack = (Object[])this.payload;
                short[] options = (short[])pack[0];
                byte[] frames = (byte[])pack[1];
                sheet = (SpriteSheet)pack[2];
                if (this.hasAllFlags(2048)) {
                    int midX = left + (this.measuredWidth >> 1);
                    GameScreen.drawShadowText(g, 2, ResourceStore.strings[this.imageIndex], midX, top, Graphics.HCENTER | Graphics.TOP, arrowFill);
                    GameScreen.drawShadowText(g, 0, ResourceStore.describeOption(options, this.selectedIndex), midX, top + GameScreen.fontHeights[2], Graphics.HCENTER | Graphics.TOP, arrowFill);
                    tileX = midX - (sheet.frameBounds[2] + 2 >> 1);
                    textTop = top + GameScreen.fontHeights[2] + GameScreen.fontHeights[0] + 4;
                } else {
                    GameScreen.drawShadowText(g, 2, ResourceStore.strings[this.imageIndex], left, top, Graphics.TOP | Graphics.LEFT, arrowFill);
                    GameScreen.drawShadowText(g, 0, ResourceStore.describeOption(options, this.selectedIndex), left, top + GameScreen.fontHeights[2], Graphics.TOP | Graphics.LEFT, arrowFill);
                    // The sprite is drawn against the right edge, inset by 5 and 4 pixels, and
                    // centred vertically within the measured height.
                    tileX = left + this.measuredWidth - 5 - 4 - sheet.frameBounds[2];
                    textTop = top + (this.measuredHeight - sheet.frameBounds[3] - 1 >> 1);
                }
                sheet.drawFrame(g, tileX, textTop, frames[this.selectedIndex], false);
                if (this.hasAllFlags(8)) {
                    // The two arrows sit 4 pixels outside the sprite frame, pulled inward by
                    // arrowGap.
                    GameScreen.fillArrow(g, 2, tileX + sheet.frameBounds[2] + 4 - arrowGap - 1, textTop + (sheet.frameBounds[3] >> 1), 5, arrowFill);
                    GameScreen.fillArrow(g, 6, tileX - 4 + arrowGap, textTop + (sheet.frameBounds[3] >> 1), 5, arrowFill);
                }
            } else if (this.kind == 3) {
                if (this.hasAllFlags(8)) {
                    GameScreen.fillArrow(g, 2, left - arrowGap, top + (GameScreen.fontHeights[this.textStyle] >> 1), 5, arrowFill);
                    // The right arrow is placed at the content's right edge: measuredWidth minus
                    // both margins, added to left, which already includes marginLeft.
                    GameScreen.fillArrow(g, 6, left + this.measuredWidth + arrowGap - this.marginLeft - this.marginRight, top + (GameScreen.fontHeights[this.textStyle] >> 1), 5, arrowFill);
                }
                if (this.hasAllFlags(4)) {
                    // Shifts the label by half of the 18 pixels that measure() added for flag 4,
                    // which centres it in the extra room.
                    left += 9;
                }
                if (this.imageIndex >= 0) {
                    GameScreen.drawShadowText(g, this.textStyle, ResourceStore.strings[this.imageIndex], left, top, Graphics.TOP | Graphics.LEFT, arrowFill);
                }
            } else if (this.kind == 4) {
                // Undoes the shift applied at the start and uses a matching anchor instead, so
                // each line is aligned on its own rather than the block as a whole.
                if (this.hasAllFlags(1024)) {
                    rowOffset = Graphics.HCENTER | Graphics.TOP;
                    left += this.measuredWidth >> 1;
                } else if (this.hasAllFlags(512)) {
                    rowOffset = Graphics.TOP | Graphics.RIGHT;
                    left += this.measuredWidth;
                } else {
                    rowOffset = Graphics.TOP | Graphics.LEFT;
                }
                GameScreen.drawTextLines(g, this.textStyle, (String[])this.payload, left, top, rowOffset, arrowFill);
            } else if (this.kind == 5) {
                if (this.hasAllFlags(1024)) {
                    rowOffset = Graphics.HCENTER | Graphics.TOP;
                    left += this.measuredWidth >> 1;
                } else if (this.hasAllFlags(512)) {
                    rowOffset = Graphics.TOP | Graphics.RIGHT;
                    left += this.measuredWidth;
                } else {
                    rowOffset = Graphics.TOP | Graphics.LEFT;
                }
                pack = (Object[])this.payload;
                LayoutItem selector = (LayoutItem)pack[0];
                String[][] lines = (String[][])pack[1];
                // The selector's current index must be a valid row of lines, otherwise the array
                // access fails.
                GameScreen.drawTextLines(g, this.textStyle, lines[selector.selectedIndex], left, top, rowOffset, arrowFill);
            } else if (this.kind == 6) {
                sheet = (SpriteSheet)this.payload;
                sheet.drawFrame(g, left, top, this.selectedIndex, false);
            } else if (this.kind == 7) {
                int offset = 0;
                LayoutItem[] members = (LayoutItem[])this.payload;
                for (int i = 0; i < members.length; ++i) {
                    if (members[i] == null) continue;
                    if (this.hasAllFlags(128)) {
                        // top already includes marginTop, so it is subtracted here. For example, a
                        // row 30 high with marginTop 2 and a member 10 high gives (30-10>>1)-2, an
                        // offset of 8. Without flag 128 or 256 the offset stays 0.
                        offset = (this.measuredHeight - members[i].measuredHeight >> 1) - this.marginTop;
                    } else if (this.hasAllFlags(256)) {
                        offset = this.measuredHeight - this.marginTop - members[i].measuredHeight;
                    }
                    members[i].paintItem(g, left, top + offset, arrowColor, arrowFill);
                    // Members are placed left to right by their measured widths, which include
                    // their own margins.
                    left += members[i].measuredWidth;
                }
            }
        }
        if (this.hasAllFlags(32)) {
            // Flag 32 outlines the full box including margins; flag 64 below outlines only the
            // content area, grown by 1 pixel on each side.
            GameScreen.drawRoundRect(g, x, y, this.measuredWidth, this.measuredHeight, 1, -1, arrowColor);
        }
        if (this.hasAllFlags(64)) {
            GameScreen.drawRoundRect(g, x + this.marginLeft - 1, y + this.marginTop - 1, this.measuredWidth - this.marginLeft - this.marginRight + 2, this.measuredHeight - this.marginTop - this.marginBottom + 2, 1, -1, arrowColor);
        }
    }

    /**
     * A container forwards the key to all of its members and then re-measures itself, because
     * their sizes may have changed.
     */
    public final void handleKey(int keyCode, int synthetic) {
        if (this.kind == 7) {
            LayoutItem[] members = (LayoutItem[])this.payload;
            for (int i = 0; i < members.length; ++i) {
                if (members[i] == null) continue;
                members[i].handleKey(keyCode, synthetic);
            }
            this.measure();
        }
        if (this.kind == 1 && keyCode == this.key) {
            // Only a plain option list whose key matches takes the given value as its new
            // selection. The value is narrowed to a byte, and no range check is done here.
            this.selectedIndex = (byte)synthetic;
        }
        // Key code 8 triggers a re-measure of the text-based kinds, so their sizes follow the
        // current strings and selection.
        if (keyCode == 8 && (this.kind == 1 || this.kind == 2 || this.kind == 3)) {
            this.measure();
        }
    }
}
