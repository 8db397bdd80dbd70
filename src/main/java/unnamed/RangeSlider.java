/*
 * A horizontal slider menu item that draws a bar between arrow or icon sprites and changes a
 * bounded integer by key steps or by pointer position. When type is zero or more, the value is
 * kept in a game option through HG; when type is negative, it is kept in barValue. mode picks the
 * layout: a plain bar with a percent label, a bar with icons and a text label when focused, or an
 * extended view with town statistics and a colour scale. layout sizes the item, and draw paints it
 * while shifting the shared Menu bounds. The pointer, key and action handlers route changes
 * through setValue.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

public final class RangeSlider extends MenuItem {
    /**
     * Packed sprite reference: the low 16 bits are the sprite id and the high 16 bits the frame,
     * as draw unpacks them; -1 means no icon in mode 1.
     */
    private int leftIcon;
    private int rightIcon;
    /**
     * Holds the value only when type is negative; otherwise getValue reads the HG option.
     */
    private int barValue;
    private int step;
    private int barMax;
    private int barMin;
    /**
     * When zero or more, this is an HG option index; when negative, -type - 1 is the slot used for
     * upgrade costs and town stats in mode 2.
     */
    private byte type;
    /**
     * 0 is the plain layout, 1 the icon layout and 2 the extended layout, set by the constructors
     * and setExtended.
     */
    private byte mode;
    /**
     * Vertical shift that centres the bar against a taller icon in mode 1; layout computes it and
     * draw reads it.
     */
    private int barOffset;

    private RangeSlider() {
        barOffset = 0;
        mode = 0;
    }

    public RangeSlider(byte t, int minVal, int maxVal, int val, int steps) {
        barOffset = 0;
        mode = 0;
        visible = true;
        // A non-zero steps splits the range, e.g. 0 to 100 in 10 steps gives a step of 10;
        // otherwise val itself becomes the step.
        if (steps != 0) {
            val = (maxVal - minVal) / steps;
        }
        type = t;
        barMin = minVal;
        barMax = maxVal;
        step = val;
    }

    public RangeSlider(byte t, int minVal, int maxVal, int val, int steps, int leftSprite, int rightSprite) {
        this(t, minVal, maxVal, val, steps);
        // If both icons are -1, a default pair is used; if only one is -1, that side stays empty.
        if ((leftSprite == -1) && (rightSprite == -1)) {
            leftSprite = 120;
            rightSprite = 65656;
        }
        leftIcon = leftSprite;
        rightIcon = rightSprite;
        mode = 1;
    }

    public final int getType() {
        return type;
    }

    /**
     * Call this before layout so the item height matches the extended drawing.
     */
    public final void setExtended() {
        mode = 2;
    }

    public final int getValue() {
        // Negative types never touch HG and use the locally stored value.
        if (type >= 0) {
            return (int) HG.getOption(type);
        }
        return barValue;
    }

    @Override
    public final void layout() {
        // Every mode starts from the height of the bar sprite.
        height = Gfx.getSpriteHeight(16);
        super.height = height;
        switch (mode) {
            case 0:
                height += Gfx.getFontHeight(2);
                break;

            case 1:
                height = Math.max(Gfx.getSpriteHeight(16), Gfx.getSpriteHeight(120));
                super.height = height;
                // Half the height difference between icon and bar, e.g. an icon 30 high and a bar
                // 10 high give 10; it is clamped to 0 when the bar is taller.
                barOffset = (Gfx.getSpriteHeight(120) - Gfx.getSpriteHeight(16)) / 2;
                if (barOffset < 0) {
                    barOffset = 0;
                }
                // A focused item reserves room under the bar for the label line that draw paints
                // last.
                if (isFocused()) {
                    height = Math.max(Gfx.getSpriteHeight(120), Gfx.getSpriteHeight(16) + Gfx.getFontHeight(1) + barOffset + 4);
                }
                height += 10;
                break;

            case 2:
                // The frame sprite, a 3-pixel gap and the progress bar, stacked as draw places
                // them; the item takes the larger of this and the bar-plus-text height.
                int frameH = 0;
                frameH += Gfx.getSpriteHeight(87);
                frameH += 0;
                frameH += Gfx.getSpriteHeight(101);
                frameH = frameH + 3;
                height += Gfx.getFontHeight(2);
                height += Gfx.getSpriteHeight(15) / 2;
                height = Math.max(height, frameH);
                height += 10;
                break;
        }
    }

    @Override
    public final void draw(Graphics g) {
        // Arrow width reserved on each side of the bar; modes 1 and 2 replace it with icon widths.
        int rightSpriteW = Gfx.getSpriteWidth(18);
        int leftW = rightSpriteW;
        int cur = getValue();
        switch (mode) {
            case 2:
                // Maps negative types to slots: -1 gives 0, and -2 gives 1.
                int itemSlot = -type - 1;
                int prog = UpgradeTable.getCost(itemSlot, 1);
                int pad7X = Gfx.getSpriteWidth(7);
                int pad7Y = Gfx.getSpriteHeight(7);
                int barH    = Gfx.getSpriteHeight(101);
                int frameW  = Gfx.getSpriteWidth(87);
                int frameH  = Gfx.getSpriteHeight(87);
                // centered block: frame + gap + bar stacked
                int blockY  = Menu.itemStart + (Menu.itemExtent - frameH - barH - 3) / 2;
                int totalAvg   = 0;
                int slotW      = 0;
                int townCount  = GameWorld.getTownCount();
                // Sums both population columns for this slot over all towns; the first sum is
                // drawn as a number and used in the value text.
                while (--townCount >= 0) {
                    slotW      += GameWorld.getTown(townCount).populationStats[itemSlot][0];
                    totalAvg   += GameWorld.getTown(townCount).populationStats[itemSlot][1];
                }
                if (isFocused()) {
                    Gfx.drawTiledFrame(g, Menu.menuLeft + pad7X, Menu.itemStart + pad7Y,
                        Menu.columnWidth - (pad7X * 2), Menu.itemExtent - (pad7Y * 2),
                        7, Gfx.getPaletteColor(12));
                }
                // These changes move the shared Menu bounds inward, and the bar placement after
                // this switch reads the shifted values.
                Menu.menuLeft   += 5;
                Menu.columnWidth -= 10;
                Menu.itemStart  += 5;
                Menu.itemExtent -= 10;
                Gfx.drawFrameSprite(g, Menu.menuLeft, blockY, 87,
                    Gfx.packNibbles(prog, GameWorld.getLevelStatus(itemSlot, cur)), 20);
                // Steps past the frame and the 3-pixel gap to place the progress bar.
                blockY += frameH + 3;
                Drawing.drawProgressBar(g, Menu.menuLeft, blockY, slotW, totalAvg, 101);
                int numCY = Menu.menuLeft + frameW / 2;
                int numCX = barH / 2 + blockY;
                Gfx.drawNumber(g, numCY, numCX, slotW, 3);
                // The part of the row right of the frame holds the icons and the slider bar.
                Menu.menuLeft += frameW + 4;
                Menu.columnWidth -= frameW + 4;
                Menu.itemMid = Menu.itemStart;
                rightSpriteW = Gfx.getSpriteWidth(120);
                leftW = rightSpriteW;
                Gfx.drawFrameSprite(g, Menu.menuLeft, Menu.itemStart + Menu.itemExtent / 2,
                    65535 & leftIcon, (65535 & leftIcon >> 16), 6);
                Gfx.drawFrameSprite(g, Menu.menuLeft + Menu.columnWidth, Menu.itemStart + Menu.itemExtent / 2,
                    65535 & rightIcon, (65535 & rightIcon >> 16), 10);
                Menu menu = screen;
                // Integer math, e.g. 50 * 40 * 500 / 10000 = 100.
                Menu.paintCenteredString(g, String.valueOf(slotW * cur * UpgradeTable.getCost(itemSlot, 6) / 10000),
                    isFocused() ? 1 : 0, isFocused() ? Gfx.getPaletteColor(22) : Gfx.getPaletteColor(21),
                    Gfx.getPaletteColor(23), Menu.itemMid);
                // Moves the bar below the text line, plus half the cursor height, as layout
                // reserved.
                Menu.itemStart += Gfx.getFontHeight(2);
                Menu.itemStart += Gfx.getSpriteHeight(15) / 2;
                break;

            case 1:
                int padX = Gfx.getSpriteWidth(7);
                int padY = Gfx.getSpriteHeight(7);
                // Icons sit at the middle of the taller of bar and icon, plus the 5-pixel inset.
                int iconY   = Math.max(Gfx.getSpriteHeight(16), Gfx.getSpriteHeight(120)) / 2 + 5;
                // A -1 icon takes no width, so the bar widens to that edge.
                int leftIconW  = leftIcon == -1 ? 0 : Gfx.getSpriteWidth(65535 & leftIcon);
                int rightIconW = rightIcon == -1 ? 0 : Gfx.getSpriteWidth(65535 & rightIcon);
                if (isFocused()) {
                    Gfx.drawTiledFrame(g, Menu.menuLeft + padX, Menu.itemStart + padY,
                        Menu.columnWidth - (padX * 2), Menu.itemExtent - (padY * 2),
                        7, Gfx.getPaletteColor(12));
                }
                Menu.columnWidth -= 10;
                Menu.menuLeft    += 5;
                if (leftIcon != -1) {
                    Gfx.drawFrameSprite(g, Menu.menuLeft, Menu.itemStart + iconY,
                        65535 & leftIcon, (65535 & leftIcon >> 16), 6);
                }
                if (rightIcon != -1) {
                    Gfx.drawFrameSprite(g, Menu.menuLeft + Menu.columnWidth, Menu.itemStart + iconY,
                        65535 & rightIcon, (65535 & rightIcon >> 16), 10);
                }
                // The bar below is spaced by the actual icon widths instead of the arrow width.
                leftW  = leftIconW;
                rightSpriteW = rightIconW;
                break;

            default:
                Menu.itemMid = Menu.itemStart;
                Menu.paintCenteredString(g, new StringBuffer(String.valueOf(cur)).append("%").toString(),
                    isFocused() ? 1 : 0, isFocused() ? Gfx.getPaletteColor(22) : Gfx.getPaletteColor(18),
                    Gfx.getPaletteColor(23), Menu.itemMid);
                if (isFocused()) {
                    // Arrows show only where the value can still move, so there is none on the
                    // left at barMin and none on the right at barMax.
                    if (cur > barMin) {
                        Gfx.drawFrameSprite(g, Menu.menuLeft, Menu.itemStart + Menu.itemExtent / 2, 18, 16392, 6);
                    }
                    if (cur < barMax) {
                        Gfx.drawFrameSprite(g, Menu.menuLeft + Menu.columnWidth, Menu.itemStart + Menu.itemExtent / 2, 18, 16393, 10);
                    }
                }
                Menu.itemStart += Gfx.getFontHeight(2);
                break;
        }
        int barH    = Gfx.getSpriteHeight(16);
        // The bar spans the column minus 2 pixels on each side and minus the side widths.
        int barW    = Menu.columnWidth - 4 - leftW - rightSpriteW;
        int barX    = Menu.menuLeft + 2 + leftW;
        int barY    = Menu.itemStart;
        Gfx.drawHorizontalTiles(g, barX, Menu.itemStart + barH / 2 + barOffset, barW, 16);
        if (isFocused()) {
            // The inner area is inset by 4 pixels, and the value fill below uses the same inset.
            g.setColor(20480);
            g.fillRect(barX + 4, Menu.itemStart + 4 + barOffset, barW - 8, barH - 8);
        }
        switch (mode) {
            case 2:
                int statIdx   = -type - 1;
                // avgVal is twice the average, and maxVal is the target scaled by 100/125; both
                // are placed as shares of barMax.
                int avgVal    = GameWorld.statAverages[statIdx] * 100 / 50;
                int maxVal    = GameWorld.statTargets[statIdx]  * 100 / 125;
                int barInnerW = barW - 8;
                int barInnerX = barX + 4;
                int barInnerY = barY + 4;
                int barInnerH = barH - 8;
                // avgX is placed from maxVal and totalX from avgVal, each as a share of barMax
                // across the inner width.
                int avgX      = barInnerX + barInnerW * maxVal / barMax;
                int totalX    = barInnerX + barInnerW * avgVal / barMax;
                int midX      = avgX / 2 + totalX / 2;
                // Layers the scale: the whole inner area in one colour, up to avgX in a second,
                // and from totalX to the end in a third; the gradients then cover avgX to totalX.
                g.setColor(16776960);
                g.fillRect(barInnerX, barInnerY, barInnerW + barInnerX - barInnerX, barInnerH);
                g.setColor(65280);
                g.fillRect(barInnerX, barInnerY, avgX - barInnerX, barInnerH);
                g.setColor(16711680);
                g.fillRect(totalX, barInnerY, barInnerW + barInnerX - totalX, barInnerH);
                int gradX = avgX;
                // Draws one vertical line per pixel, blending across avgX to midX; the loop runs
                // zero times when midX is not past avgX.
                while (gradX < midX) {
                    g.setColor(Gfx.blendColor(65280, 16776960, gradX - avgX, midX - avgX));
                    g.drawLine(gradX, barInnerY, gradX, (barInnerY + barInnerH) - 1);
                    gradX++;
                }
                int gradX2 = midX;
                while (gradX2 < totalX) {
                    g.setColor(Gfx.blendColor(16776960, 16711680, gradX2 - midX, totalX - midX));
                    g.drawLine(gradX2, barInnerY, gradX2, (barInnerY + barInnerH) - 1);
                    gradX2++;
                }
                // The cursor sprite sits at cur's share of barMax across the inner width, centred
                // on the bar height.
                int cursorX = barX + (barW - 8) * cur / barMax;
                Gfx.drawImage(g, cursorX, barH / 2 + barY, 15);
                break;
            default:
                // There is no fill at barMin; otherwise the width is the value's share of the
                // range, e.g. inner width 100, range 0 to 100 and value 25 give 25.
                if (cur > barMin) {
                    g.setColor(isFocused() ? 65280 : 40960);
                    int fillY = Menu.itemStart + 4 + barOffset;
                    int fillW  = (barW - 8) * (cur - barMin) / (barMax - barMin);
                    int fillH = barH - 8;
                    g.fillRect(barX + 4, fillY, fillW, fillH);
                    break;
                }
                break;
        }
        switch (mode) {
            case 1:
                if (isFocused()) {
                    int lineH = Gfx.getFontHeight(1);
                    // Uses the bottom font line of the item, 5 pixels above its lower edge and
                    // between the icons, as the label area.
                    Menu.itemStart  = (Menu.itemStart + Menu.itemExtent) - lineH;
                    Menu.itemStart -= 5;
                    Menu.itemExtent = lineH;
                    Menu.itemMid    = Menu.itemStart + Menu.itemExtent / 2;
                    Menu.menuLeft      += leftW;
                    Menu.columnWidth   -= leftW + rightSpriteW;
                    String str = null;
                    int id = -1;
                    byte b = type;
                    // Type 9 shows the number, and types 10 to 13 map values 0 to 2 to text ids;
                    // other types or values draw no label.
                    switch (b) {
                        case 9:
                            str = Integer.toString(cur);
                            break;
                        case 10:
                            switch (cur) {
                                case 0: id = 197; break;
                                case 1: id = 196; break;
                                case 2: id = 195; break;
                            }
                            break;
                        case 11:
                            switch (cur) {
                                case 0: id = 186; break;
                                case 1: id = 187; break;
                                case 2: id = 185; break;
                            }
                            break;
                        case 12:
                            switch (cur) {
                                case 0: id = 191; break;
                                case 1: id = 193; break;
                                case 2: id = 192; break;
                            }
                            break;
                        case 13:
                            switch (cur) {
                                case 0: id = 183; break;
                                case 1: id = 182; break;
                                case 2: id = 181; break;
                            }
                            break;
                    }
                    if (id != -1) {
                        str = TextResources.getString(id);
                    }
                    if (str != null) {
                        screen.paintTextItem(g, str, 1, 3, 0, Gfx.getPaletteColor(18), 0, true);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public final boolean handlePointer(int pX, int pY, boolean drag) {
        // Recomputes the same side widths as draw so the hit zones line up with the drawn arrows
        // or icons.
        int left = screen.contentLeft;
        int right = screen.contentRight;
        int rightW = Gfx.getSpriteWidth(18);
        int leftW;
        switch (mode) {
            case 1:
                leftW = this.leftIcon == -1 ? 0 : Gfx.getSpriteWidth(65535 & this.leftIcon);
                rightW = rightIcon == -1 ? 0 : Gfx.getSpriteWidth(65535 & rightIcon);
                break;
            case 2:
                int frameW = Gfx.getSpriteWidth(87);
                // Mode 2 moves the left edge past the frame sprite.
                left += frameW;
                rightW = Gfx.getSpriteWidth(120);
                leftW = rightW;
                break;
            default:
                leftW = rightW;
                break;
        }
        int hitLeftEnd   = left + leftW;
        int hitRightStart = right - rightW;
        // A tap in a side zone acts like a step key, left lowering and right raising the value,
        // and skips the bar branch.
        if ((leftW != 0) && (pX >= left) && (pX <= hitLeftEnd)) {
            return handleKey(3, false);
        }
        if ((rightW != 0) && (pX >= hitRightStart) && (pX <= right)) {
            return handleKey(4, false);
        }
        if ((pX >= hitLeftEnd) && (pX <= hitRightStart)) {
            // Maps the tap to 0 to 100 across the bar and then to 0 to barMax; setValue later
            // clamps the result up to barMin.
            int pct = ((pX - hitLeftEnd) * 100) / (hitRightStart - hitLeftEnd);
            if (pct < 0) {
                pct = 0;
            } else if (pct > 100) {
                pct = 100;
            }
            int newVal = pct * barMax / 100;
            // Snaps to the nearest multiple of step when step exceeds 1, e.g. step 10 and 47 give
            // (47 + 5) / 10 * 10 = 50.
            setValue((step > 1)
                ? (((newVal + (step / 2)) / step) * step)
                : newVal);
        }
        return super.handlePointer(pX, pY, drag);
    }

    /**
     * Key 3 lowers and key 4 raises the value by step, clamped to barMin and barMax; action
     * presses and other keys change nothing. setValue runs only on a real change, and the method
     * returns false.
     */
    @Override
    public final boolean handleKey(int keyCode, boolean isAction) {
        int cur    = getValue();
        int newVal = cur;
        if (!isAction) {
            switch (keyCode) {
                case 3:
                    newVal -= step;
                    if (newVal < barMin) {
                        newVal = barMin;
                    }
                    break;
                case 4:
                    newVal += step;
                    if (newVal > barMax) {
                        newVal = barMax;
                    }
                    break;
            }
        }
        if (cur != newVal) {
            setValue(newVal);
        }
        return false;
    }

    /**
     * Clamps to barMin to barMax, keeps the result in barValue and, for types zero or more, writes
     * it to the HG option.
     */
    public final void setValue(int vl) {
        int out;
        if (vl > barMax) {
            vl = barMax;
        }
        if (vl < barMin) {
            vl = barMin;
        }
        barValue = vl;
        if (type >= 0) {
            HG.setOption(type, vl);
            // Options 4 and 5 exclude each other: setting one notifies Sound and then sets the
            // other slider's option to that slider's barMin.
            switch (type) {
                case 4:
                    Sound.setPlayerParam(type, !screen.hasSavedType13() ? 2 : 1);
                    out = 5;
                    break;
                case 5:
                    Sound.resetPlaying();
                    Sound.setPlayerParam(type, 25);
                    out = 4;
                    break;
                default:
                    out = -1;
                    break;
            }
            if (out != -1) {
                // Searches this screen's items for the paired slider; only the first match is
                // reset, and nothing happens if none is present.
                for (int i = 0; i < screen.getItemCount(); i++) {
                    if (screen.getItem(i) instanceof RangeSlider) {
                        RangeSlider ls = (RangeSlider) screen.getItem(i);
                        if (ls.type == out) {
                            HG.setOption(ls.type, ls.barMin);
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Like the bar branch of handlePointer but without arrow zones: any x maps to a clamped
     * percentage of the bar and then to a value snapped to step.
     */
    @Override
    public final boolean handleAction(int pX) {
        int ls;
        int left = screen.contentLeft;
        int right = screen.contentRight;
        int rightW = Gfx.getSpriteWidth(18);
        switch (mode) {
            case 1:
                ls = leftIcon == -1 ? 0 : Gfx.getSpriteWidth(65535 & leftIcon);
                rightW = rightIcon == -1 ? 0 : Gfx.getSpriteWidth(65535 & rightIcon);
                break;
            case 2:
                left += Gfx.getSpriteWidth(87);
                rightW = Gfx.getSpriteWidth(120);
                ls = rightW;
                break;
            default:
                ls = rightW;
                break;
        }
        int barLeft = ls + left;
        int barRightG = right - rightW;
        // An x left of the bar gives a negative share that clamps to 0, and an x right of it
        // clamps to 100.
        int pct = ((pX - barLeft) * 100) / (barRightG - barLeft);
        if (pct < 0) {
            pct = 0;
        } else if (pct > 100) {
            pct = 100;
        }
        int nv = pct * barMax / 100;
        setValue((step > 1)
            ? (((nv + (step / 2)) / step) * step)
            : nv);
        return false;
    }
}
