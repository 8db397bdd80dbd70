/*
 * Reads a binary resource of tagged sections into static tables (fonts and their metrics, a colour
 * palette, a frame table, one layout record per sprite, and short tables), then draws from those
 * tables: single sprite frames, tiled bars and nine-cell boxes, outlined or shadowed text,
 * scrolling text boxes and numbers built from digit sprites. loadConfig must run first, because
 * every other method indexes the arrays it allocates. loadImages then decodes images only for
 * sprites whose load flag is set through setFlag or setFlagsByMask, and it writes each sprite's
 * cell size into its record. A sprite record holds, by slot: 0/1 cell size, 2/3 grid columns and
 * rows, 4 default anchor, 5/6 draw offset, 7 flags, 8 group mask, 9 load flag, 10 source sprite,
 * 11 extra byte. A frame value either indexes the frame table or packs column, row and transform
 * into nibbles.
 */
package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Font;
import game.HG;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class Gfx
{
    // Static fields
    public static int width = 0;
    /**
     * Screen height; together with width it bounds resetClip, fillScreen, the tile clip in
     * drawHorizontalTiles and off-screen culling in drawFrameSprite. Nothing in this class assigns
     * either field, so both stay 0 until set from outside.
     */
    public static int height = 0;
    /**
     * Colours read as four-byte ints from the palette section; while this is null, getPaletteColor
     * answers white (0xFFFFFF).
     */
    private static int[] palette = null;
    /**
     * Indexed by font id and allocated by the font section; getFont and setFont fall back to the
     * default font for ids outside this array.
     */
    private static Font[] fonts = null;
    /**
     * Four signed values per font: x offset, y offset, extra line spacing, and line height, where
     * a file value of -1 asks measureFonts to measure the font. After loading, slot 3 is the
     * height that getFontHeight returns.
     */
    private static int[][] fontMetrics = null;
    /**
     * Parallel to spriteInfo, one image per sprite id; a slot is null when the sprite is
     * unflagged, has no record, or failed to decode.
     */
    private static Image[] images = null;
    /**
     * Twelve shorts per sprite id, or null where the file's header byte was -1.
     */
    private static short[][] spriteInfo = null;
    /**
     * Flat table with seven shorts per frame: width, height, source x (or column), source y (or
     * row), x offset, y offset, transform.
     */
    private static short[] frameData = null;
    private static short[][] shortTables = null;
    /**
     * One-pixel scratch buffer reused by isPixelOpaque, so a pixel query allocates no new array.
     */
    private static int[] pixelBuffer = new int[1];

    // Frames with bit 0x4000 set index the frame table; others encode column, row and transform directly
    private static int decodeFrame(int frame)
    {
        // Example: 16389 (0x4005) gives index 5, while 0x0213 gives -1, and callers then read it
        // as column 3, row 1, transform 2.
        return (frame & 16384) == 0 ? -1 : frame & 16383;
    }

    public static Font getFont(int fontId)
    {
        // Ids below zero or past the table, and any id before the font section has been read, give
        // the default font, so -1 can be passed safely.
        return fonts == null || fontId >= fonts.length || fontId < 0 ? Font.getDefaultFont() : fonts[fontId];
    }

    /**
     * Reads spriteInfo[id], so the id must have a record. Example: id 7 whose flag nibble is 0
     * becomes "/007.png".
     */
    private static String imagePath(int id)
    {
        // Image ids are padded to three digits; the low nibble of the flags selects the file type
        String path;
        if (id < 10)
        {
            path = "/00" + id;
        }
        else if (id < 100)
        {
            path = "/0" + id;
        }
        else
        {
            path = "/" + id;
        }
        // Any nibble value other than 0 or 1 leaves the path without an extension.
        switch (spriteInfo[id][7] & 0xf)
        {
            case 0:
                path = path + ".png";
                break;
            case 1:
                path = path + ".jpg";
                break;
        }
        return path;
    }

    /**
     * True once loadConfig has created a record for the id, whether or not its image has decoded.
     */
    public static boolean isLoaded(int spriteId)
    {
        return spriteInfo[spriteId] != null;
    }

    public static int stringWidth(String text, Font font)
    {
        int total = 0;

        // Adds the width of each character, walking from the last character to the first; an empty
        // string gives 0.
        for (int index = text.length(); --index >= 0; total += font.charWidth(text.charAt(index)))
        {
            ;
        }

        return total;
    }

    public static void clearAllFlags()
    {
        // Mask 65535 matches every sprite whose group mask (slot 8) is nonzero; sprites with mask
        // 0 keep their flag.
        setFlagsByMask(65535, false);
    }

    public static void resetClip(Graphics g)
    {
        g.setClip(0, 0, width, height);
    }

    public static void drawImage(Graphics g, int x, int y, int spriteId)
    {
        // Draws the whole image rather than a frame, placed with the record's offsets and default
        // anchor; it draws nothing while the image is not loaded.
        Image image = images[spriteId];
        if (image != null)
        {
            short[] info = spriteInfo[spriteId];
            g.drawImage(image, x + info[5], y + info[6], info[4]);
        }
    }

    /**
     * Anchor bits follow the LCDUI Graphics values (1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM). The
     * text is positioned by hand and then drawn with TOP|LEFT (20). Vertical centring uses
     * getFontHeight, not the font's own height.
     */
    public static void drawString(Graphics g, int x, int y, String text, int fontId, int anchor, int style, int color, int shadowColor)
    {
        if (text != null)
        {
            Font font;
            if (fontId == -1)
            {
                font = Font.getDefaultFont();
            }
            else
            {
                font = getFont(fontId);
                // These offsets come from the file, as corrected by measureFonts, so the top-left
                // of the ink lands on x,y; fontId -1 skips them.
                x += fontMetrics[fontId][0];
                y += fontMetrics[fontId][1];
            }

            if ((anchor & 1) != 0)
            {
                // Example: text 40 pixels wide centred at x=100 starts at x=80.
                x -= stringWidth(text, font) >> 1;
            }
            else if ((anchor & 8) != 0)
            {
                x -= stringWidth(text, font);
            }

            if ((anchor & 2) != 0)
            {
                y -= getFontHeight(fontId) >> 1;
            }
            else if ((anchor & 32) != 0)
            {
                y -= getFontHeight(fontId);
            }

            setFont(g, fontId);
            // Style 1 draws eight shadow copies around the text as an outline, 2 draws a drop
            // shadow one pixel down-right, and 3 draws the offset copy in color and the final text
            // in shadowColor, the reverse of style 2. Any other style draws plain text, and style
            // 0 also moves it down one pixel.
            switch (style)
            {
                // Shifting by one first makes the outline span from x to x+2, which is why
                // initTextBox adds 2 to the width when style bit 1 is set.
                case 1:
                    ++x;
                    ++y;
                    g.setColor(shadowColor);
                    g.drawString(text, x - 1, y - 1, 20);
                    g.drawString(text, x + 1, y - 1, 20);
                    g.drawString(text, x + 1, y + 1, 20);
                    g.drawString(text, x - 1, y + 1, 20);
                    g.drawString(text, x, y - 1, 20);
                    g.drawString(text, x, y + 1, 20);
                    g.drawString(text, x - 1, y, 20);
                    g.drawString(text, x + 1, y, 20);
                    g.setColor(color);
                    break;
                case 2:
                    g.setColor(shadowColor);
                    g.drawString(text, x + 1, y + 1, 20);
                    g.setColor(color);
                    break;
                case 3:
                    g.setColor(color);
                    g.drawString(text, x + 1, y + 1, 20);
                    g.setColor(shadowColor);
                    break;
                default:
                    g.setColor(color);
                    if (style == 0)
                    {
                        ++y;
                    }
            }

            g.drawString(text, x, y, 20);
        }
    }

    /**
     * Treats frames 0, 1 and 2 (columns 0-2 of row 0) as left cap, repeating middle and right cap.
     * Example: x=10, barWidth=50, tile 8 puts the left cap at 10, middles at 18, 26, 34, 42 and
     * 50, and the right cap at 52.
     */
    public static void drawHorizontalTiles(Graphics g, int x, int y, int barWidth, int spriteId)
    {
        short tileWidth = spriteInfo[spriteId][0];
        int rightX = x + barWidth - tileWidth;
        int tileX = x + tileWidth;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        drawSprite(g, x, y, spriteId, 0);
        // clipRect intersects with the caller's clip, so the middle tiles stay between the caps
        // and the last one (at 50 in the example) is cut at 52 instead of covering the right cap.
        g.clipRect(tileX, 0, barWidth - (tileWidth << 1), height);

        // The do-while always draws one middle tile; when barWidth is less than two tiles the clip
        // width is zero or negative, so that tile shows nothing.
        do
        {
            drawSprite(g, tileX, y, spriteId, 1);
            tileX += tileWidth;
        }
        while (tileX < rightX);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        drawSprite(g, rightX, y, spriteId, 2);
    }

    /**
     * Uses the 3x3 grid of a nine-cell sprite: frames 0/1/2 are the top row, 16/17/18 the middle
     * row and 32/33/34 the bottom row. The border is drawn outside the box, so the frame covers
     * the box plus one tile on each side.
     */
    public static void drawTiledFrame(Graphics g, int x, int y, int boxWidth, int boxHeight, int spriteId, int fillColor)
    {
        short tileWidth = spriteInfo[spriteId][0];
        short tileHeight = spriteInfo[spriteId][1];
        int right = x + boxWidth;
        int bottom = y + boxHeight;
        int top = y - tileHeight;
        int left = x - tileWidth;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        drawSprite(g, left, top, spriteId, 0);
        g.clipRect(left, y, tileWidth, boxHeight);
        int tileY = y;

        do
        {
            // Each edge run is clipped to its own strip and the clip is restored afterwards, so a
            // partial last tile never spills past the corner.
            drawSprite(g, left, tileY, spriteId, 16);
            tileY += tileHeight;
        }
        while (tileY < bottom);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        drawSprite(g, left, bottom, spriteId, 32);
        g.clipRect(x, top, boxWidth, tileHeight);
        int tileX = x;

        do
        {
            drawSprite(g, tileX, top, spriteId, 1);
            tileX += tileWidth;
        }
        while (tileX < right);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // fillColor -1 tiles the centre cell (frame 17) across the box; any other value fills it
        // with that solid colour.
        if (fillColor == -1)
        {
            g.clipRect(x, y, boxWidth, boxHeight);
            int fillX = x;

            do
            {
                int fillY = y;

                do
                {
                    drawSprite(g, fillX, fillY, spriteId, 17);
                    fillY += tileHeight;
                }
                while (fillY < bottom);

                fillX += tileWidth;
            }
            while (fillX < right);

            g.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        else
        {
            g.setColor(fillColor);
            g.fillRect(x, y, boxWidth, boxHeight);
        }

        g.clipRect(x, bottom, boxWidth, tileHeight);

        // x is advanced in place here; right and bottom were computed before it changes, so the
        // right edge and corners after this loop are unaffected.
        do
        {
            drawSprite(g, x, bottom, spriteId, 33);
            x += tileWidth;
        }
        while (x < right);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        drawSprite(g, right, top, spriteId, 2);
        g.clipRect(right, y, tileWidth, boxHeight);

        do
        {
            drawSprite(g, right, y, spriteId, 18);
            y += tileHeight;
        }
        while (y < bottom);

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        drawSprite(g, right, bottom, spriteId, 34);
    }

    /**
     * Expects the 13-int layout from initTextBox: 0-3 box, 4 text width, 5 font height, 6 scroll
     * offset, 7 speed, 8 anchor, 9 style, 10 colour, 11 shadow colour, 12 hold counter. Each call
     * draws once and advances the state, so it is meant to be called once per frame.
     */
    public static void drawScrollingText(Graphics g, int[] box, String text, int fontId)
    {
        int boxX = box[0];
        int boxY = box[1];
        int boxWidth = box[2];
        int boxHeight = box[3];
        int anchor = box[8];
        int offset = box[6];
        int textY;
        if ((anchor & 2) != 0)
        {
            textY = boxHeight / 2 + boxY;
        }
        else if ((anchor & 32) != 0)
        {
            textY = boxY + boxHeight;
        }
        else
        {
            textY = boxY;
        }

        // textY is fixed before trimming, so trimming the box to the caller's vertical clip never
        // moves the text. The clip is trimmed because setClip below replaces the caller's clip
        // instead of intersecting with it; the horizontal extent is not trimmed.
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        if (clipTop > boxY)
        {
            int cut = clipTop - boxY;
            boxHeight -= cut;
            boxY += cut;
        }

        if (clipBottom < boxY + boxHeight)
        {
            boxHeight -= boxY + boxHeight - clipBottom;
        }

        if (boxHeight > 0)
        {
            g.setClip(boxX, boxY, boxWidth, boxHeight);
            drawString(g, boxX - offset, textY, text, fontId, anchor, box[9], box[10], box[11]);
            // The hold counter starts at 1000 and loses 60 per call, so the text stays still for
            // 17 calls (the 17th takes it from 40 to -20) before it starts moving.
            if (box[12] > 0)
            {
                box[12] -= 60;
            }
            else
            {
                // Once the offset passes the text width, it restarts at minus the box width, so
                // the text re-enters from the right edge. Example: box 80, text 120, speed 2 runs
                // the offset 0, 2, …, 122, then -80. With speed 0 (text fits) it never moves.
                offset += box[7];
                if (offset > box[4])
                {
                    offset = -box[2];
                }
            }

            box[6] = offset;
        }
    }

    /**
     * Reuses the given array or allocates one with 13 slots. Text that fits gets speed 0 and
     * anchor 3 (centred both ways); text wider than the box gets speed 2 and anchor 2
     * (left-aligned, vertically centred), which makes drawScrollingText scroll it.
     */
    public static int[] initTextBox(int[] box, String text, int fontId, int x, int y, int boxWidth, int boxHeight, int anchor, int style, int color, int shadowColor)
    {
        if (box == null)
        {
            box = new int[13];
        }

        box[0] = x;
        box[1] = y;
        box[2] = boxWidth;
        // A height of zero or less means one text line: font height plus 2.
        box[3] = boxHeight <= 0 ? getFontHeight(fontId) + 2 : boxHeight;
        box[4] = stringWidth(text, getFont(fontId));
        // Styles 1 and 3 draw a copy shifted one pixel, so two pixels are added to the width.
        box[4] += (style & 1) == 0 ? 0 : 2;
        box[5] = getFontHeight(fontId);
        box[6] = 0;
        box[7] = box[4] > boxWidth ? 2 : 0;
        box[8] = box[4] > boxWidth ? 2 : 3;
        box[9] = style;
        box[10] = color;
        box[11] = shadowColor;
        box[12] = 1000;
        // Example: box 100 wide with text 60 wide gets offset -50, so drawScrollingText centres
        // the text at boxX+50 and it spans boxX+20 to boxX+80.
        if (box[4] <= box[2])
        {
            if ((box[8] & 1) != 0)
            {
                box[6] = -(box[2] / 2);
            }

            if ((box[8] & 8) != 0)
            {
                box[6] = -box[2];
            }
        }

        return box;
    }

    /**
     * Fills the static tables from the named resource and, for the font section, also measures
     * fonts; it does not load any images. A section that appears twice replaces the arrays from
     * its earlier read.
     */
    public static void loadConfig(String name) throws IOException
    {
        InputStream stream = Util.openResource(name);
        if (stream == null)
        {
            // A missing config file is skipped.
        }
        else
        {
            // Any exception, including end of file before the -1 tag, ends parsing silently;
            // sections already read stay in place and the stream is closed in finally.
            try
            {
                DataInputStream input = new DataInputStream(stream);
                short magic = input.readShort();
                short version = input.readShort();
                if (magic == 18260 || version == 1281)
                {
                    // Tagged sections: tag, length, payload; a tag of -1 ends the file
                    while (true)
                    {
                        short tag = input.readShort();
                        if (tag == -1)
                        {
                            break;
                        }

                        // Every section carries a length, but the known sections parse by their
                        // own counts; only tag 20556 and unknown tags use the length to skip.
                        short length = input.readShort();
                        short count;
                        switch (tag)
                        {
                            case 17998:
                                count = input.readShort();
                                fonts = new Font[count];
                                fontMetrics = new int[count][4];

                                for (int i = 0; i < count; ++i)
                                {
                                    // A spec of -1 selects the default font; otherwise its bits
                                    // are passed to Font.getFont. Bits 0x60 give the face, bits
                                    // 0x07 the style and bits 0x18 the size, matching the MIDP
                                    // Font constants.
                                    byte spec = input.readByte();
                                    if (spec == -1)
                                    {
                                        fonts[i] = Font.getDefaultFont();
                                    }
                                    else
                                    {
                                        fonts[i] = Font.getFont(spec & 96, spec & 7, spec & 24);
                                    }

                                    // Metric bytes are read as signed, so offsets can be negative.
                                    fontMetrics[i][0] = input.readByte();
                                    fontMetrics[i][1] = input.readByte();
                                    fontMetrics[i][2] = input.readByte();
                                    fontMetrics[i][3] = input.readByte();
                                }

                                // Runs after all fonts of this section are read, because it
                                // measures each one and folds the spacing into slot 3.
                                measureFonts();
                                break;
                            case 18004:
                                count = input.readShort();
                                frameData = new short[count * 7];

                                for (int i = 0; i < count; ++i)
                                {
                                    int base = i * 7;
                                    // The file order is source x, source y, width, height, but the
                                    // table stores width and height first. Sizes and positions are
                                    // unsigned bytes (0-255); the offsets and transform are
                                    // signed.
                                    frameData[base + 2] = (short)input.readUnsignedByte();
                                    frameData[base + 3] = (short)input.readUnsignedByte();
                                    frameData[base + 0] = (short)input.readUnsignedByte();
                                    frameData[base + 1] = (short)input.readUnsignedByte();
                                    frameData[base + 4] = input.readByte();
                                    frameData[base + 5] = input.readByte();
                                    frameData[base + 6] = input.readByte();
                                }
                                break;
                            case 17231:
                                count = input.readShort();
                                palette = new int[count];
                                for (int i = 0; i < count; ++i)
                                {
                                    palette[i] = input.readInt();
                                }
                                break;
                            // A header byte of -1 leaves the sprite's record null. Otherwise the
                            // header becomes the high byte of the flags, so header bit 0 becomes
                            // flag 256 (has a source sprite) and header bit 1 becomes flag 512
                            // (alias).
                            case 18772:
                                count = input.readShort();
                                spriteInfo = new short[count][];
                                images = new Image[count];

                                for (int i = 0; i < count; ++i)
                                {
                                    byte header = input.readByte();
                                    if (header != -1)
                                    {
                                        short[][] table = spriteInfo;
                                        short[] info = new short[12];
                                        table[i] = info;
                                        short flags = (short)(header << 8);
                                        if ((flags & 512) != 0)
                                        {
                                            // Shares the image and layout of an earlier sprite
                                            short sourceId = input.readShort();
                                            // The source must be a sprite already read earlier in
                                            // this section; a null record makes arraycopy throw,
                                            // and the catch above then ends parsing. The copy
                                            // includes the source's flags, grid and load flag.
                                            System.arraycopy(spriteInfo[sourceId], 0, info, 0, info.length);
                                            info[7] = (short)(flags | info[7]);
                                            info[10] = sourceId;
                                        }
                                        else
                                        {
                                            byte lowFlags = input.readByte();
                                            // High nibble is grid columns and low nibble is grid
                                            // rows. Example: 0x43 gives 4 columns and 3 rows.
                                            // loadImages divides the image size by these values,
                                            // so each must be nonzero.
                                            byte grid = input.readByte();
                                            info[7] = (short)(lowFlags | flags);
                                            info[2] = (short)(grid >> 4 & 15);
                                            info[3] = (short)(grid & 15);
                                            info[4] = input.readByte();
                                            info[5] = input.readShort();
                                            info[6] = input.readShort();
                                            info[8] = input.readShort();
                                            // Flag 256 adds a source sprite id and a byte;
                                            // loadImages takes the source's image unless that byte
                                            // is -1.
                                            if ((flags & 256) != 0)
                                            {
                                                info[10] = input.readShort();
                                                info[11] = input.readByte();
                                            }
                                        }
                                    }
                                }
                                break;
                            case 20556:
                                input.skip(length);
                                break;
                            // Each table stores its declared length plus two more shorts.
                            case 16718:
                                count = input.readShort();
                                shortTables = new short[count][];

                                for (int i = 0; i < count; ++i)
                                {
                                    short tableLength = input.readShort();
                                    short[] values = shortTables[i] = new short[tableLength + 2];

                                    for (int j = 0; j < tableLength + 2; ++j)
                                    {
                                        values[j] = input.readShort();
                                    }
                                }
                                break;
                            default:
                                input.skip(length);
                        }
                    }
                }
            }
            catch (Throwable e)
            {
            }
            finally
            {
                try
                {
                    stream.close();
                }
                catch (Throwable e)
                {
                    ;
                }

            }

        }
    }

    /**
     * First drops images of sprites whose load flag (slot 9) is clear, runs the garbage collector,
     * then decodes flagged sprites that have no image yet. Ids are visited in ascending order, so
     * an alias whose source has a lower id sees that source already loaded.
     */
    public static void loadImages()
    {
        int id;
        for (id = 0; id < images.length; ++id)
        {
            short[] info = spriteInfo[id];
            if (info != null && info[9] == 0)
            {
                images[id] = null;
            }
        }

        System.gc();

        try
        {
            for (id = 0; id < spriteInfo.length; ++id)
            {
                short[] info = spriteInfo[id];
                if (info != null)
                {
                    int flags = info[7];
                    if (info[9] != 0 && images[id] == null)
                    {
                        Image image;
                        try
                        {
                            // A plain sprite, or a sprite with a source whose extra byte is -1,
                            // loads its own file.
                            if ((flags & 512) == 0 && ((flags & 256) == 0 || info[11] == -1))
                            {
                                image = Image.createImage(imagePath(id));
                            }
                            else if ((flags & 512) != 0)
                            {
                                // An alias shares its source's image object; if that source has no
                                // image, the alias gets null.
                                image = images[info[10]];
                            }
                            else
                            {
                                // Loads the source's file when the source has no image yet, but
                                // does not store it in the source's slot.
                                short sourceId = info[10];
                                if (images[sourceId] == null)
                                {
                                    image = Image.createImage(imagePath(sourceId));
                                }
                                else
                                {
                                    image = images[sourceId];
                                }
                            }
                        }
                        catch (Throwable e)
                        {
                            image = null;
                        }

                        // Cell size is image size divided by the grid. Example: a 96x32 image on a
                        // 4x2 grid gives 24x16 cells. On failure slots 0 and 1 keep their previous
                        // values.
                        if (image != null)
                        {
                            info[0] = (short)(image.getWidth() / spriteInfo[id][2]);
                            info[1] = (short)(image.getHeight() / spriteInfo[id][3]);
                        }

                        images[id] = image;
                    }

                    // Reports progress from 33 up to just under 66; id 50 of 100 gives 33 +
                    // 1650/100 = 49.
                    HG.setLoadProgress(33 + 33 * id / images.length);
                }
            }
        }
        catch (Throwable e)
        {
        }

    }

    // Renders a sample string per font to find the real glyph bounds and adjusts the offsets and line height
    private static void measureFonts()
    {
        int count = fonts.length;
        Image scratch = null;
        int[] pixels = null;
        Graphics scratchGraphics = null;

        for (int fontId = 0; fontId < count; ++fontId)
        {
            // Only fonts whose height byte is -1 are measured; the others keep the height from the
            // file.
            if (fontMetrics[fontId][3] == -1)
            {
                // The scratch image is sized from font 0 with a 7-pixel margin on each side; it is
                // created once and reused for every measured font.
                int imageHeight = fonts[0].getHeight() + 14;
                int imageWidth = fonts[0].stringWidth("\u00c4g)") + 14;
                if (scratch == null)
                {
                    pixels = new int[imageHeight * imageWidth];
                    scratch = Image.createImage(imageWidth, imageHeight);
                    scratchGraphics = scratch.getGraphics();
                }

                scratchGraphics.setColor(16777215);
                scratchGraphics.fillRect(0, 0, imageWidth, imageHeight);
                scratchGraphics.setFont(fonts[fontId]);
                scratchGraphics.setColor(0);
                // The sample is drawn with its top-left at (7,7), so the gap between 7 and the
                // first inked column or row becomes the offset correction.
                scratchGraphics.drawString("\u00c4g)", 7, 7, 20);
                scratch.getRGB(pixels, 0, imageWidth, 0, 0, imageWidth, imageHeight);
                // The background colour is taken from a margin pixel and compared without alpha,
                // since getRGB may report it with device-specific alpha.
                int background = pixels[0] & 16777215;
                int maxRow = -1;
                int minRow = -1;
                int minColumn = -1;

                for (int i = 1; i < pixels.length; ++i)
                {
                    int row = i / imageWidth;
                    int column = i % imageWidth;
                    if ((pixels[i] & 16777215) != background)
                    {
                        if (column < minColumn || minColumn == -1)
                        {
                            minColumn = column;
                        }

                        if (row < minRow || minRow == -1)
                        {
                            minRow = row;
                        }

                        if (row > maxRow || maxRow == -1)
                        {
                            maxRow = row;
                        }
                    }
                }

                // Example: ink on rows 9 to 20 gives 11; for a font height of 15, padding is 2 and
                // the glyph height becomes 15.
                int glyphHeight = maxRow - minRow;
                int padding = 0;
                if (glyphHeight < fonts[fontId].getHeight())
                {
                    padding = (fonts[fontId].getHeight() - glyphHeight) / 2;
                    glyphHeight += padding * 2;
                }

                // Example: ink starting at column 8 lowers the x offset by 1; ink starting at row
                // 9 with padding 2 leaves the y offset unchanged.
                fontMetrics[fontId][0] = fontMetrics[fontId][0] + (7 - minColumn);
                fontMetrics[fontId][1] = fontMetrics[fontId][1] + (padding + (7 - minRow));
                fontMetrics[fontId][3] = glyphHeight + 2;
            }

            // Every font, measured or not, adds its spacing byte (slot 2) to its line height.
            fontMetrics[fontId][3] += fontMetrics[fontId][2];
        }

        System.gc();
    }

    public static void fillScreen(Graphics g, int color)
    {
        g.setColor(color);
        g.fillRect(0, 0, width, height);
    }

    /**
     * Frame anchor 0 makes drawFrameSprite use the sprite's default anchor.
     */
    public static void drawSprite(Graphics g, int x, int y, int spriteId, int frame)
    {
        drawFrameSprite(g, x, y, spriteId, frame, 0);
    }

    /**
     * Passing -1 as the fill makes the box centre tiled with the sprite's centre cell.
     */
    public static void drawOutlinedSprite(Graphics g, int x, int y, int boxWidth, int boxHeight, int spriteId)
    {
        drawTiledFrame(g, x, y, boxWidth, boxHeight, spriteId, -1);
    }

    /**
     * Checks only the image of sprite id 2.
     */
    public static boolean isCoreImageLoaded()
    {
        return images[2] != null;
    }

    /**
     * Draws with sprite 96, whose frames 0-9 are digits in row 0 and frame 10 is the minus sign.
     * Returns 2 plus one digit width for each glyph drawn.
     */
    public static int drawNumber(Graphics g, int x, int y, int value, int anchor)
    {
        int digitsWidth = 0;
        int digitWidth = spriteInfo[96][0];
        int digitHeight = spriteInfo[96][1];
        int step = -digitWidth;
        boolean negative = false;
        if (value < 0)
        {
            value = 0 - value;
            negative = true;
        }

        // Without the RIGHT bit, counts one digit width per extra digit. Example: 123 with 8-pixel
        // digits gives 16. LEFT then starts at x+16 so the digits occupy x to x+24; HCENTER adds
        // (16-8)/2=4 so they span x-12 to x+12.
        if ((anchor & 8) == 0)
        {
            int rest = value;

            while (true)
            {
                rest /= 10;
                if (rest <= 0)
                {
                    if ((anchor & 4) != 0)
                    {
                        x += digitsWidth;
                    }
                    else if ((anchor & 1) != 0)
                    {
                        x += (digitsWidth - digitWidth) / 2;
                    }
                    break;
                }

                digitsWidth += digitWidth;
            }
        }
        else
        {
            // With RIGHT, the last digit ends at x.
            x += step;
        }

        if ((anchor & 32) != 0)
        {
            y -= digitHeight;
        }
        else if ((anchor & 2) != 0)
        {
            y -= digitHeight / 2;
        }

        setFont(g, 1);

        // Digits are drawn right to left; frame 10 is the minus sign
        int drawnWidth = 2;
        int digit;
        // The do-while draws one digit even for 0. Each digit is drawn with anchor 20 (TOP|LEFT),
        // overriding the sprite's default anchor.
        do
        {
            digit = value % 10;
            value /= 10;
            drawnWidth += digitWidth;
            drawFrameSprite(g, x, y, 96, digit, 20);
            x += step;
        }
        while (value > 0);

        // The minus sign lands one step left of the most significant digit.
        if (negative)
        {
            drawFrameSprite(g, x, y, 96, 10, 20);
            drawnWidth += digitWidth;
        }

        return drawnWidth;
    }

    /**
     * Anchor 0 takes the sprite's default anchor; if that is also 0, x,y is the frame's top-left.
     * Nothing is drawn for sprite -1, frame -1 or an unloaded image.
     */
    public static void drawFrameSprite(Graphics g, int x, int y, int spriteId, int frame, int anchor)
    {
        if (spriteId != -1)
        {
            Image image = images[spriteId];
            if (image != null && frame != -1)
            {
                short[] info = spriteInfo[spriteId];
                int frameIndex = decodeFrame(frame);
                if (anchor == 0)
                {
                    anchor = info[4];
                }

                int srcX;
                int srcY;
                short frameWidth;
                short frameHeight;
                int transform;
                // A table frame with nonzero width uses pixel coordinates; a zero width treats
                // them as grid column and row. Either way, the frame's own offset is added to x,y.
                if (frameIndex != -1)
                {
                    int base = frameIndex * 7;
                    srcX = frameData[base + 2];
                    srcY = frameData[base + 3];
                    frameWidth = frameData[base + 0];
                    frameHeight = frameData[base + 1];
                    transform = frameData[base + 6];
                    x += frameData[base + 4];
                    y += frameData[base + 5];
                    if (frameWidth == 0)
                    {
                        // Zero size means the frame is a grid cell of the sprite
                        frameWidth = info[0];
                        frameHeight = info[1];
                        srcX *= frameWidth;
                        srcY *= frameHeight;
                    }
                }
                else
                {
                    // Example: frame 0x213 gives column 3, row 1 and transform 2; the transform
                    // value is passed straight to drawRegion.
                    transform = frame >> 8 & 15;
                    frameWidth = info[0];
                    frameHeight = info[1];
                    srcX = frameWidth * (frame & 15);
                    srcY = (frame >> 4 & 15) * frameHeight;
                }

                // Anchoring uses the untransformed frame size.
                if (anchor != 0)
                {
                    if ((anchor & 1) != 0)
                    {
                        x -= frameWidth >> 1;
                    }
                    else if ((anchor & 8) != 0)
                    {
                        x -= frameWidth;
                    }

                    if ((anchor & 2) != 0)
                    {
                        y -= frameHeight >> 1;
                    }
                    else if ((anchor & 32) != 0)
                    {
                        y -= frameHeight;
                    }
                }

                int drawX = x + info[5];
                int drawY = info[6] + y;
                // Skips the draw only when the frame lies wholly outside 0..width by 0..height; a
                // frame touching an edge is still drawn.
                if (drawX <= width && drawY <= height && drawX + frameWidth >= 0 && drawY + frameHeight >= 0)
                {
                    // Uses anchor 20 (TOP|LEFT) because the anchor has already been applied by
                    // hand above.
                    g.drawRegion(image, srcX, srcY, frameWidth, frameHeight, transform, drawX, drawY, 20);
                }

            }
        }
    }

    /**
     * Applies the same range check as getFont.
     */
    private static void setFont(Graphics g, int fontId)
    {
        if (fonts != null && fontId < fonts.length && fontId >= 0)
        {
            g.setFont(fonts[fontId]);
        }
        else
        {
            g.setFont(Font.getDefaultFont());
        }
    }

    // Draws diagonal lines two pixels apart across the given area
    public static final void drawCheckerboard(Graphics g, int areaWidth, int areaHeight)
    {
        // Lines use the current colour, which the caller must set. The first loop starts on the
        // top edge at even x going down-left at 45 degrees and stops at the bottom edge. Example:
        // width 5, height 3: from (4,0) the line ends at (1,3).
        int maxY = areaHeight + 0;
        int startX = (areaWidth & 1) + areaWidth;

        while ((startX -= 2) >= 0)
        {
            int endY = startX + 0;
            int endX;
            if (endY > maxY)
            {
                endX = endY - maxY + 0;
                endY = maxY;
            }
            else
            {
                endX = 0;
            }

            g.drawLine(startX + 0, 0, endX, endY);
        }

        // The parity term keeps the lines from the right edge on the same two-pixel spacing as the
        // first set.
        int startY = (areaWidth + areaHeight & 1) + areaHeight;

        while ((startY -= 2) >= 0)
        {
            int endY = startY + 0 + areaWidth;
            int endX;
            if (endY > maxY)
            {
                endX = endY - maxY + 0;
                endY = maxY;
            }
            else
            {
                endX = 0;
            }

            g.drawLine(areaWidth + 0, startY + 0, endX, endY);
        }
    }

    /**
     * Enabling ORs 1 into slot 9 and disabling clears the whole slot; the change takes effect at
     * the next loadImages. A negative id or a missing record is ignored.
     */
    public static void setFlag(int spriteId, boolean enabled)
    {
        if (spriteId >= 0)
        {
            short[] info = spriteInfo[spriteId];
            if (info != null)
            {
                if (enabled)
                {
                    info[9] = (short)(info[9] | 1);
                }
                else
                {
                    info[9] = 0;
                }
            }
        }
    }

    /**
     * Returns a raw record slot with no checks, so the sprite must have a record.
     */
    public static int getSpriteAttr(int spriteId, int attr)
    {
        return spriteInfo[spriteId][attr];
    }

    /**
     * Visits ids from the highest down; the inner loop leaves only through the return once the ids
     * run out.
     */
    public static void setFlagsByMask(int mask, boolean enabled)
    {
        int spriteId = spriteInfo.length;

        while (true)
        {
            while (true)
            {
                --spriteId;
                if (spriteId < 0)
                {
                    return;
                }

                short[] info = spriteInfo[spriteId];
                if (info != null && (info[8] & mask) != 0)
                {
                    setFlag(spriteId, enabled);
                }
            }
        }
    }

    /**
     * Builds the nibble form of a frame. Example: (3,1) gives 19, read as column 3, row 1; a high
     * value above 15 spills into the transform bits.
     */
    public static final int packNibbles(int low, int high)
    {
        return high << 4 | low;
    }

    /**
     * Interpolates each channel linearly and drops alpha; step 0 gives from, and step equal to
     * steps gives to. Example: black to 0xFF0000 at step 1 of 2 gives 0x7F0000. steps must be
     * nonzero.
     */
    public static final int blendColor(int from, int to, int step, int steps)
    {
        int red = from >> 16 & 255;
        int green = from >> 8 & 255;
        int blue = from & 255;
        return red + ((to >> 16 & 255) - red) * step / steps << 16 | green + ((to >> 8 & 255) - green) * step / steps << 8
                | blue + ((to & 255) - blue) * step / steps;
    }

    /**
     * Positions the frame the same way drawFrameSprite does, but always with the sprite's default
     * anchor and no transform. Returns false for sprite -1, frame -1 or an unloaded image.
     */
    public static boolean isPixelOpaque(int spriteId, int frame, int x, int y)
    {
        if (spriteId == -1)
        {
            return false;
        }
        else
        {
            Image image = images[spriteId];
            if (image != null && frame != -1)
            {
                short[] info = spriteInfo[spriteId];
                int frameIndex = decodeFrame(frame);
                short anchor = info[4];
                short frameWidth;
                short frameHeight;
                int srcX;
                int srcY;
                if (frameIndex != -1)
                {
                    int base = frameIndex * 7;
                    short column = frameData[base + 2];
                    short row = frameData[base + 3];
                    frameWidth = frameData[base + 0];
                    frameHeight = frameData[base + 1];
                    x += frameData[base + 4];
                    y += frameData[base + 5];
                    if (frameWidth == 0)
                    {
                        frameWidth = info[0];
                        frameHeight = info[1];
                        srcX = column * frameWidth;
                        srcY = row * frameHeight;
                    }
                    else
                    {
                        srcX = column;
                        srcY = row;
                    }
                }
                else
                {
                    frameWidth = info[0];
                    frameHeight = info[1];
                    srcX = (frame & 15) * frameWidth;
                    srcY = (frame >> 4 & 15) * frameHeight;
                }

                if (anchor != 0)
                {
                    if ((anchor & 1) != 0)
                    {
                        x -= frameWidth >> 1;
                    }
                    else if ((anchor & 8) != 0)
                    {
                        x -= frameWidth;
                    }

                    if ((anchor & 2) != 0)
                    {
                        y -= frameHeight >> 1;
                    }
                    else if ((anchor & 32) != 0)
                    {
                        y -= frameHeight;
                    }
                }

                int drawX = x + info[5];
                int drawY = y + info[6];
                int pixelX = -drawX + srcX;
                int pixelY = -drawY + srcY;
                // Samples only within the frame's source rectangle, so neighbouring cells of the
                // sheet are never read.
                if (pixelX >= srcX && pixelY >= srcY && pixelX < srcX + frameWidth && pixelY < srcY + frameHeight)
                {
                    image.getRGB(pixelBuffer, 0, 1, pixelX, pixelY, 1, 1);
                    // Only full alpha (0xFF) counts as opaque, so a partly transparent pixel
                    // answers false.
                    return (pixelBuffer[0] & -16777216) == -16777216;
                }
            }

            return false;
        }
    }

    /**
     * The index is not range-checked; without a palette the answer is white.
     */
    public static final int getPaletteColor(int index)
    {
        return palette != null ? palette[index] : 16777215;
    }

    /**
     * Returns the measured height plus spacing for a loaded font, and the default font's height
     * for -1 or an out-of-range id.
     */
    public static int getFontHeight(int fontId)
    {
        return fonts == null || fontId >= fonts.length || fontId < 0 ? Font.getDefaultFont().getHeight() : fontMetrics[fontId][3];
    }

    public static int getSpriteWidth(int spriteId)
    {
        return spriteInfo[spriteId][0];
    }

    public static int getSpriteHeight(int spriteId)
    {
        return spriteInfo[spriteId][1];
    }

    /**
     * A table frame with a nonzero width returns that width; a grid frame or a nibble frame
     * returns the sprite's cell width from slot 0.
     */
    public static int getFrameWidth(int spriteId, int frame)
    {
        int frameIndex = decodeFrame(frame);
        short size;
        if (frameIndex != -1)
        {
            size = frameData[frameIndex * 7 + 0];
            if (size != 0)
            {
                return size;
            }
        }

        size = spriteInfo[spriteId][0];
        return size;
    }

    /**
     * Works like getFrameWidth but uses height slot 1 of the frame and of the sprite.
     */
    public static int getFrameHeight(int spriteId, int frame)
    {
        int frameIndex = decodeFrame(frame);
        short size;
        if (frameIndex != -1)
        {
            size = frameData[frameIndex * 7 + 1];
            if (size != 0)
            {
                return size;
            }
        }

        size = spriteInfo[spriteId][1];
        return size;
    }
}
