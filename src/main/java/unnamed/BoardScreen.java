/*
 * Draws and drives a scrollable overview board of towns and lets the player pick one. show()
 * builds each town's minimap image and selects the current town, paint() lays out the panel and
 * the grid and places towns, free units and a marker, and hide() releases the images and the
 * selection. Key presses move the selection by grid search, taps select or enter towns, and drags
 * feed a velocity that update() turns into decaying scroll. The static fields hold the shared
 * state, so paint must only run between show and hide while selectedTown is non-null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

/**
 * Board view that shows the discovered towns on a scrollable grid.
 * <p>
 * Area that has not been explored yet is covered; the bounding box of all
 * towns defines the scrollable area.
 */
public final class BoardScreen {
    /**
     * Town currently highlighted; paint, key and tap handlers all dereference it without a null
     * check.
     */
    private static GameMap selectedTown;
    /**
     * Town selected before the last select call; it is only read while transition is non-zero,
     * which keeps its null value after hide harmless.
     */
    private static GameMap previousTown;
    /**
     * Grid offset in pixels; in manual mode it is the scroll position, otherwise paint copies the
     * computed offset here so onPointer's hit test matches what is on screen.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Per-tick scroll delta set by onDrag and decayed by update.
     */
    private static int velocityX;
    private static int velocityY;
    /**
     * True after a tap or drag, so paint uses scrollX/scrollY; a key move clears it and paint
     * re-centres on the selected town.
     */
    private static boolean manualScroll;
    /**
     * Slide progress from 200 down to 0; at 200 the view sits on previousTown, at 0 on
     * selectedTown.
     */
    private static int transition;

    public static void show() {
        for (int i = GameWorld.getTownCount(); --i >= 0; )
            GameWorld.getTown(i).buildMinimapImage();
        select(GameWorld.getCurrentTown());
        // select() starts a slide, but on entry previousTown is null after hide, so the slide is
        // cancelled here before paint could read it.
        transition = 0;
        manualScroll = false;
    }

    /**
     * Code 29 is the confirm action that the mapLevel-2 branch of keyPressed passes to
     * Menu.create.
     */
    public static void onMenuAction(int i) {
        switch (i) {
            case 29: {
                // Confirmed dialog: send a ferry to the selected town.
                Unit unit = GameMap.findNearestUnit(selectedTown, (byte) 1);
                if (unit != null)
                    unit.moveTo(selectedTown);
                break;
            }
        }
    }

    public static void paint(Graphics g) {
        GameScene.paintBackground(g, false);

        // Panel spans from just below sprite 100 down to above the bottom buttons (sprite 121),
        // with an 8-pixel side margin.
        final int panelY = Gfx.getSpriteHeight(100) - 8;
        final int panelW = Gfx.width - 16;
        final int panelH = Gfx.height - panelY - Gfx.getSpriteHeight(121) - 4;

        // One grid cell is a tile scaled by 5/4.
        final int cellW = (GameMap.minimapWidth * 5) / 4;
        final int cellH = (GameMap.minimapHeight * 5) / 4;

        final int frameW = Gfx.getSpriteWidth(7);
        final int frameH = Gfx.getSpriteHeight(7);
        final int borderW = Gfx.getSpriteWidth(162);
        final int borderH = Gfx.getSpriteHeight(162);
        final int iconW = Gfx.getSpriteWidth(114);
        final int iconH = Gfx.getSpriteHeight(114);

        Gfx.drawTiledFrame(g, frameW + 8, panelY + frameH, panelW - (frameW << 1), panelH - (frameH << 1), 7,
                Gfx.getPaletteColor(12));

        final int innerY = panelY + 4;
        final int innerW = panelW - 8;
        final int innerH = panelH - (iconH + 12);

        final int tiledW = innerW - (borderW << 1);
        final int tiledH = innerH - (borderH << 1);
        // Tiled area is shrunk to a multiple of 4 and the remainder split as a left offset; e.g.
        // tiledW 103 draws 100 pixels wide starting 1 pixel further right.
        final int tiledX = (tiledW & 3) / 2 + (borderW + 12);
        final int tiledY = innerY + borderH + (tiledH & 3) / 2;
        final int tiledWAligned = tiledW & ~3;
        final int tiledHAligned = tiledH & ~3;

        Gfx.drawOutlinedSprite(g, tiledX, tiledY, tiledWAligned, tiledHAligned, 162);

        final int mapY = innerY + 8;
        final int mapW = innerW - 16;
        final int mapH = innerH - 16;
        // Only bits 3, 6, 7 and 8 of the allowed mask get icons; the bit position is the resource
        // field id, shifted into the high half.
        int features = selectedTown.getAllowedMask() & 0x1c8;
        int featureCount = Util.bitCount(features);
        int featureIndex = 0;

        final int iconY = mapY + mapH + 8 + 4;
        // Centres the icon row: count icons with 4-pixel gaps, minus the trailing gap, then add
        // the 20-pixel left edge of the map area.
        int iconX = (mapW - (featureCount * (iconW + 4) - 4)) / 2 + 20;

        while (features != 0) {
            if ((features & 1) != 0) {
                Gfx.drawSprite(g, iconX, iconY, 114,
                        ResourcePool.getField(featureIndex << 16, 1));
                iconX += iconW + 4;
            }
            features >>>= 1;
            ++featureIndex;
        }

        // Explored cells, 8 bits per row.
        int explored = 0;
        int maxX = 0;
        int maxY = 0;
        int fog = 0;
        // Towns whose fogOfWar flag is set mark the rectangle from cell (0,0) to their own cell as
        // explored; a town with it clear only raises the cover flag. E.g. a town at (2,1) sets
        // bits 0-2 and 8-10. Rows above 3 fall outside the 32-bit int.
        for (int i = GameWorld.getTownCount(); --i >= 0; ) {
            final GameMap m = GameWorld.getTown(i);
            maxX = Math.max(maxX, m.locationX);
            maxY = Math.max(maxY, m.locationY);
            if (!m.fogOfWar)
            {
                fog = 1;
                continue;
            }
            for (int x = 0; x <= m.locationX; x++)
                for (int y = 0; y <= m.locationY; y++)
                    explored |= 1 << x << (y << 3);
        }

        // Total map dimensions in pixels
        final int totalWidth = cellW * (maxX + 1) + 20;
        final int totalHeight = cellH * (maxY + 1) + 20;

        // Selected town marker coordinates
        int markerX = selectedTown.locationX * cellW + cellW / 2 + selectedTown.offsetX * cellW / 400;
        int markerY = selectedTown.locationY * cellH + cellH / 2 + selectedTown.offsetY * cellH / 400;

        int gridX = (mapW - totalWidth) / 2; // pixels, where grid x=0 sits
        int gridY = (mapH - totalHeight) / 2; // pixels, where grid y=0 sits
        if (manualScroll) {
            // A press or drag ends the slide, so direction keys work again.
            transition = 0;
            // Clamp manual scroll to the map extent.
            final int overflowX = totalWidth - mapW;
            final int overflowY = totalHeight - mapH;
            if (overflowX >= 0) {
                // Keeps the grid between flush-left (0) and flush-right (-overflowX); if the map
                // fits, the centred position is written back instead.
                if (scrollX < -overflowX)
                    scrollX = -overflowX;
                if (scrollX > 0)
                    scrollX = 0;
                gridX = scrollX;
            } else
                scrollX = gridX;
            if (overflowY >= 0) {
                if (scrollY < -overflowY)
                    scrollY = -overflowY;
                if (scrollY > 0)
                    scrollY = 0;
                gridY = scrollY;
            } else
                scrollY = gridY;
        } else {
            // When the map is wider than the view, the offset scales with the selected column:
            // column 0 aligns the left edge, column maxX the right. E.g. mapW 200, totalWidth 300,
            // maxX 4, column 2 gives -50.
            gridX = (totalWidth <= mapW) ? (mapW - totalWidth) / 2
                    : ((mapW - totalWidth) * selectedTown.locationX) / maxX;
            gridY = (totalHeight <= mapH) ? (mapH - totalHeight) / 2
                    : ((mapH - totalHeight) * selectedTown.locationY) / maxY;

            if (transition != 0) {
                int targetX = (totalWidth <= mapW) ? (mapW - totalWidth) / 2
                        : ((mapW - totalWidth) * previousTown.locationX) / maxX;
                int targetY = (totalHeight <= mapH) ? (mapH - totalHeight) / 2
                        : ((mapH - totalHeight) * previousTown.locationY) / maxY;

                int fromX = previousTown.locationX * cellW + cellW / 2 + previousTown.offsetX * cellW / 400;
                int fromY = previousTown.locationY * cellH + cellH / 2 + previousTown.offsetY * cellH / 400;

                // Blends both grid and marker toward the previous town by transition/200; with
                // steps of 60 the paints use 200, 140, 80 and 20 before the slide ends.
                gridX += (targetX - gridX) * transition / 200;
                gridY += (targetY - gridY) * transition / 200;

                markerX += (fromX - markerX) * transition / 200;
                markerY += (fromY - markerY) * transition / 200;

                transition -= 60;
                if (transition < 0)
                    transition = 0;
            }

            // Stored so a following tap or drag starts from the current view rather than an old
            // scroll value.
            scrollX = gridX;
            scrollY = gridY;
        }

        final int drawOriginX = gridX + 10;
        final int drawOriginY = gridY + 10;

        // Cover unexplored territory -- drawn first so towns sit on top.
        if (fog != 0) {
            for (int y = 0; y <= maxY; y++) {
                // Counts trailing set bits to find the first unexplored column of row y; e.g. bits
                // 0b0111 gives column 3, and the clip then covers everything right of and below
                // that cell with sprite 163.
                int bits = explored >> (y << 3) & 0xFF;
                int firstUnexplored = 0;
                while ((bits & 1) == 1) {
                    bits >>= 1;
                    firstUnexplored++;
                }
                if (firstUnexplored <= maxX) {
                    final int fx =
                            (firstUnexplored == 0) ? 0 : firstUnexplored * cellW + drawOriginX + 20;
                    final int fy =
                            (y == 0) ? 0 : y * cellH + drawOriginY + mapY;
                    g.setClip(fx, fy, Gfx.width - fx, Gfx.height - fy);
                    Gfx.drawOutlinedSprite(g, tiledX, tiledY, tiledWAligned, tiledHAligned, 163);
                }
            }
        }

        // Clip to the map area so towns, units and the marker scrolled past the edge are cut off.
        g.setClip(20, mapY, mapW, mapH);

        for (int i = GameWorld.getTownCount(); --i >= 0; ) {
            final GameMap m = GameWorld.getTown(i);
            if (!m.fogOfWar)
                continue;
            m.drawMinimap(g, m.locationX * cellW + cellW / 2 + m.offsetX * cellW / 400 + 20 + drawOriginX,
                    m.locationY * cellH + cellH / 2 + m.offsetY * cellH / 400 + mapY + drawOriginY);
        }
        // Badges are drawn in a second pass so no minimap image covers another town's badge.
        for (int i = GameWorld.getTownCount(); --i >= 0; ) {
            final GameMap m = GameWorld.getTown(i);
            if (!m.fogOfWar)
                continue;
            m.drawBadge(g, m.locationX * cellW + cellW / 2 + m.offsetX * cellW / 400 + 20 + drawOriginX,
                    m.locationY * cellH + cellH / 2 + m.offsetY * cellH / 400 + mapY + drawOriginY);
        }

        // Units that are not carried by anything.
        for (int i = GameMap.getAllUnits().size(); --i >= 0; ) {
            // Units with a board are carried and not drawn; only units in state 0 get a sprite.
            final Unit ui = (Unit) GameMap.getAllUnits().elementAt(i);
            if (ui.board != null)
                continue;
            switch (ui.state) {
                case 0: {
                    Gfx.drawSprite(
                            g,
                            drawOriginX + 20
                                    + ui.posX * cellW + cellW / 2 + ui.offsetX * cellW / 200,
                            mapY + drawOriginY
                                    + ui.posY * cellH + cellH / 2
                                    + ui.offsetY * cellH / 200, 169,
                            ui.state == 0 ? 0 : 1);
                    break;
                }
            }
        }

        // Highlight on the selected town.
        Gfx.drawSprite(g, markerX + 20 + drawOriginX + GameMap.minimapWidth / 8, markerY + mapY + drawOriginY
                + GameMap.minimapHeight / 8, 95, 0x4015);

        Gfx.resetClip(g);

        // Scroll hints: more map out in that direction.
        if (drawOriginX < -10)
            Gfx.drawFrameSprite(g, 20, mapY + mapH / 2, 18, 0x4006, 10);
        if (drawOriginX > mapW - totalWidth + 10)
            Gfx.drawFrameSprite(g, mapW + 20, mapY + mapH / 2, 18, 0x4007, 6);
        if (drawOriginY < -10)
            Gfx.drawFrameSprite(g, mapW / 2 + 20, mapY, 18, 0x4004, 33);
        if (drawOriginY > mapH - totalHeight + 10)
            Gfx.drawFrameSprite(g, mapW / 2 + 20, mapY + mapH, 18, 0x4005, 17);

        Gfx.drawImage(g, Gfx.width, 0, 165);
        // Header shows the selected town's total population, a frame chosen by its difficulty, and
        // a label chosen by mapLevel 1 or 2.
        Gfx.drawNumber(g, Gfx.width - 28, 13, selectedTown.getTotalPopulation(), 24);

        Gfx.drawImage(g, 0, 0, 166);
        Gfx.drawFrameSprite(g, 0, 0, 167, selectedTown.difficulty, 3);
        Gfx.drawHorizontalTiles(g, 0, Gfx.height, Gfx.width, 9);
        switch (selectedTown.mapLevel) {

            case 1:
                Drawing.drawLabel(g, 117, 33);
                break;
            case 2:
                Drawing.drawLabel(g, 117, 34);
                break;
        }
        Drawing.drawFooter(g, 2);
        PanelRenderer.drawText(g);

        Gfx.drawFrameSprite(g, Gfx.width / 2, 0, 126, 0, 17);
    }

    public static boolean onPointer(int x, int y, boolean pressed) {
        boolean handled = true;
        if (pressed) {
            // A press in the bottom strip is routed as key 7 (left button) or key 8 (right button)
            // through the game's key handler.
            final int buttonW = Gfx.getSpriteWidth(121);
            final int buttonH = Gfx.getSpriteHeight(121);
            if (y > Gfx.height - 2 - buttonH) {
                if (x <= buttonW + 2)
                    return HG.handleKeyPress(
                            7, false, false);
                if (x >= Gfx.width - buttonW - 2)
                    return HG.handleKeyPress(
                            8, false, false);
            }
            // Tap on a town: tapping the selected one enters it, another one gets selected.
            final int cellW = (GameMap.minimapWidth * 5) / 4;
            final int cellH = (GameMap.minimapHeight * 5) / 4;
            // Converts the tap to a grid cell by undoing the map origin and the current scroll,
            // then dividing by cell size.
            final int dx = x - (cellW / 2 + 8
                    + 4);
            final int dy = y - (cellH / 2 - 8
                    + 4)
                    - Gfx.getSpriteHeight(100);
            final int tx = (dx - scrollX) / cellW;
            final int ty = (dy - scrollY) / cellH;

            for (int j = GameWorld.getTownCount(); --j >= 0; ) {
                final GameMap m = GameWorld.getTown(j);
                if (!m.fogOfWar || m.locationX != tx || m.locationY != ty)
                    continue;
                // Tapping the already selected town makes it current and switches to screen 1; any
                // other visible town is selected without a slide.
                if (m == selectedTown) {
                    GameWorld.setCurrentTown(m);
                    HG.setScreen(1);
                } else {
                    select(m);
                    transition = 0;
                }
            }
            // Any press, hit or miss, switches paint to manual scroll mode; presses report
            // handled, releases do not.
            manualScroll = true;
            return handled;
        }

        return false;
    }

    public static void hide() {
        for (int i = GameWorld.getTownCount(); --i >= 0; )
            GameWorld.getTown(i).clearMinimapImage();
        PanelRenderer.reset();
        selectedTown = null;
        previousTown = null;
    }

    private static void select(GameMap m) {
        previousTown = selectedTown;
        selectedTown = m;
        transition = 200;
        PanelRenderer.setText(m.name);
    }

    public static boolean onDrag(int x, int y, int prevX, int prevY) {
        // The drag delta becomes a velocity that update() applies, so drags scroll with momentum;
        // returning false leaves the event unhandled by this screen.
        velocityX = x - prevX;
        velocityY = y - prevY;
        manualScroll = true;
        return false;
    }

    /**
     * Searches outward from the selected cell in direction dir and selects the first other visible
     * town found; with no match the selection stays unchanged.
     */
    private static void moveSelection(int dir) {
        final byte sx = selectedTown.locationX;
        final byte sy = selectedTown.locationY;
        final int ddx = GameWorld.getDirectionDx(dir);
        final int ddy = GameWorld.getDirectionDy(dir);

        manualScroll = false;
        // span 1 only checks the selected cell itself (another town sharing it); span 5 starts at
        // cells stepped diagonally forward to either side, slot times, then walks straight along
        // dir. E.g. slot 2 starts two diagonal steps out and checks 3 cells.
        for (int span = 1; span <= 5; span += 4)
            for (int slot = 0; slot < span; slot++)
                for (int side = 1; side < 4; side += 2) {
                    int tx = sx
                            + (GameWorld.getDirectionDx((dir + side) % 4) + ddx)
                            * slot;
                    int ty = sy
                            + (GameWorld.getDirectionDy((dir + side) % 4) + ddy)
                            * slot;
                    for (int j = slot; j < span; j++) {
                        for (int k = GameWorld.getTownCount(); --k >= 0; ) {
                            final GameMap town = GameWorld.getTown(k);
                            if (selectedTown == town || !town.fogOfWar
                                    || town.locationX != tx || town.locationY != ty)
                                continue;
                            select(town);
                            return;
                        }
                        tx += ddx;
                        ty += ddy;
                    }
                }
    }

    public static void update() {
        // Inertia -- velocity decays and finally stops.
        scrollX += velocityX;
        scrollY += velocityY;
        // Integer decay reaches zero in either sign; a velocity of 5 goes 4, 3, 2, 1, 0.
        velocityX = velocityX * 90 / 100;
        velocityY = velocityY * 90 / 100;
    }

    public static boolean keyPressed(int key) {
        boolean handled = true;
        switch (key) {
            case 2: {
                // Direction keys are ignored during a slide so previousTown and the animation stay
                // consistent.
                if (transition == 0)
                    moveSelection(0);
                break;
            }
            case 3: {
                if (transition == 0)
                    moveSelection(3);
                break;
            }
            case 4: {
                if (transition == 0)
                    moveSelection(1);
                break;
            }
            case 5: {
                if (transition == 0)
                    moveSelection(2);
                break;
            }
            // Falls through: the selected town becomes current and then case 8 switches to screen
            // 1.
            case 6: {
                GameWorld.setCurrentTown(selectedTown);
            }
            case 8: {
                HG.setScreen(1);
            }
            default: {
                handled = false;
                break;
            }
            // dialog buttons
            case 7: {
                // At mapLevel 1 the nearest type-0 unit is sent only if none is already in the
                // town; otherwise dialog 151 (no unit found) or 152 (one present) opens.
                switch (selectedTown.mapLevel) {
                    case 1: {
                        if (selectedTown.countUnitsOfType(0) == 0) {
                            final Unit s = GameMap.findNearestUnit(selectedTown,
                                    (byte) 0);
                            if (s != null) {
                                s.moveTo(selectedTown);
                            } else {
                                Menu.createFromId(151);
                            }
                        } else {
                            Menu.createFromId(152);
                        }
                        break;
                    }
                    case 2: {
                        // At mapLevel 2, while fewer than 3 type-0 units are in the town, the
                        // nearest type-1 unit is sent; if it holds nothing at index 0, a dialog
                        // with action 29 asks first and onMenuAction sends it on confirm.
                        if (selectedTown.countUnitsOfType(0) < 3) {
                            final Unit s = GameMap.findNearestUnit(selectedTown,
                                    (byte) 1);
                            if (s != null) {
                                if (s.amountAt(0) == 0) {
                                    Menu.create(TextResources.getString(155), 29, -1);
                                } else {
                                    s.moveTo(selectedTown);
                                }
                            } else {
                                Menu.createFromId(153);
                            }
                        } else {
                            Menu.createFromId(154);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
        }
        return handled;
    }
}
