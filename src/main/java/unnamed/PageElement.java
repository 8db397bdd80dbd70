/*
 * Lays out and draws a text item with an optional sprite frame. layout decides whether the text
 * wraps beside or below the sprite, stores the indent and the count of side lines, and wraps the
 * text to match. draw reads those fields, so layout must run first. As it paints, draw moves the
 * shared Menu cursor down.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PageElement extends TextItem {
    private int slot; // sprite id
    private int row; // frame id
    private int textWidth; // indent of the text beside the sprite
    private int lineCount; // lines drawn beside the sprite

    public PageElement(int textRef, short spriteIdx, short frameIdx) {
        super(textRef);
        this.slot = spriteIdx;
        this.row = frameIdx;
    }

    @Override
    public final void layout() {
        int defaultHeight = 0; // sprite height, 0 without a sprite
        int lineHeight = Gfx.getFontHeight(this.fontId);

        if (Gfx.isLoaded(this.slot)) {
            int sprWidth = Gfx.getFrameWidth(this.slot, this.row);
            int sprHeight = Gfx.getFrameHeight(this.slot, this.row);

            this.textWidth = sprWidth + 5;
            // Text goes beside the sprite only if more than 40 px remain right of it and its 5 px
            // gap. A 30x20 sprite with 12 px lines and content width 100 leaves 65, so lineCount =
            // 1 + 20/12 = 2.
            if (this.screen.contentWidth - sprWidth - 5 > 40) {
                // Enough room: text runs beside the sprite for its height
                this.lineCount = 1 + sprHeight / lineHeight;
            } else {
                this.lineCount = 0;
            }

            defaultHeight = sprHeight;
        } else {
            this.textWidth = 0;
            this.lineCount = 0;
        }

        // The first lineCount lines are wrapped narrower and indented by textWidth. With lineCount
        // 0, every line uses the full width.
        this.lines = TextResources.wrapText(this.text, Gfx.getFont(this.fontId), this.screen.contentWidth, this.lineCount, this.textWidth);

        if (this.lineCount == 0) {
            // In the stacked layout, the sprite and its 5 px gap sit on top of all the lines.
            this.height = defaultHeight + this.lines.length * lineHeight;
            if (Gfx.isLoaded(this.slot)) {
                this.height += 5;
            }
        } else {
            // In the side layout, the height is the taller of text and sprite: 5 lines of 12 px
            // beside a 20 px sprite give 60.
            this.height = Math.max(this.lines.length * lineHeight, defaultHeight);
        }
    }

    @Override
    public final void draw(Graphics g) {
        int sprWidth = 0;
        int fontHeight = Gfx.getFontHeight(this.fontId);
        int sprHeight = 0;

        if (Gfx.isLoaded(this.slot)) {
            sprWidth = Gfx.getFrameWidth(this.slot, this.row);
            sprHeight = Gfx.getFrameHeight(this.slot, this.row);
        }

        // Draw image with text wrapping around it
        if (this.lineCount != 0) {
            // Sprite at the left edge, text beside it
            Gfx.drawFrameSprite(g,
                                Menu.menuLeft,
                                Menu.itemStart,
                                this.slot,
                                this.row,
                                20);

            // Text moves to the right by sprite width + padding
            Menu.menuLeft += sprWidth + 5;
            this.screen.paintLines(g,
                              this.lines,
                              0,
                              this.lineCount,
                              1,
                              4,
                              this.style,
                              this.color,
                              this.shadowColor);
            // menuLeft is shared by every item, so the shift must be undone before anything else
            // draws.
            Menu.menuLeft -= sprWidth + 5;

            // The cursor moves down by the side lines only, so the remaining lines continue right
            // under them.
            Menu.itemStart += this.lineCount * fontHeight;
        } else if (Gfx.isLoaded(this.slot)) {
            // Sprite centred above the text
            Gfx.drawFrameSprite(g,
                                Menu.menuLeft
                                    + Menu.columnWidth
                                    / 2,
                                Menu.itemStart,
                                this.slot,
                                this.row,
                                17);
            // Text starts below the sprite and its 5 px gap, which matches the height computed by
            // layout.
            Menu.itemStart += sprHeight + 5;
        }

        // Draw remaining text lines
        this.screen.paintLines(g,
                          this.lines,
                          this.lineCount,
                          this.lines.length,
                          1,
                          4,
                          this.style,
                          this.color,
                          this.shadowColor);
    }
}
