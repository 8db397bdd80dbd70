/*
 * Turns keypad scrolling, pointer presses and drags into camera motion, a cursor tile, hover picks
 * and tool actions on the current GameMap. All state lives in static fields shared by every
 * method. update() and applyInertia() run each frame to move the pointer and camera, convert the
 * pointer to isometric tile coordinates and refresh what lies under it, while handlePress,
 * handleDrag and updateTool react to input by screen id. Screen 4 holds a placement tool set by
 * setTool, screen 5 holds the path preview that begin() creates, and screen 6 collects two corner
 * tiles for clearRectObjects. updateScrollVolume must run for the current town before
 * clampToVolume has real limits, and initScrollSpeed must run before keypad scrolling has any
 * speed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

import java.util.Vector;

public final class MapInputHandler
{
    private static boolean dragging;           // true while dragging the tool or a path end
    private static int dragAxis;               // 0 = dragging path start, 1 = dragging path end
    private static Widget activeTool;          // Current placement tool
    /**
     * Every add in this class happens only while the vector is empty, so it holds at most one
     * BoardPath and firstElement and lastElement name the same one; clearTargets and a confirmed
     * path set it to null.
     */
    private static Vector paths;               // Vector of BoardPath previews
    private static Object hovered;             // Currently hovered entity
    private static SpriteSlot hoveredFloor;    // Tile under cursor
    private static Tile hoveredEntity;         // Object on the tile under cursor
    private static Building hoveredBuilding;   // Building under cursor
    private static Unit hoveredCreature;       // Unit under cursor
    public static int tileY;                   // Current map Y under cursor (isometric coords)
    public static int corner1X;                // Scroll limit corner 1 (top)
    private static int corner1Y;
    private static int corner2X;               // Scroll limit corner 2 (right)
    private static int corner2Y;
    private static int corner3X;               // Scroll limit corner 3 (bottom)
    private static int corner3Y;
    private static int corner4X;               // Scroll limit corner 4 (left)
    public static int corner4Y;
    /**
     * Lengths of the four scroll-volume edges, set by updateScrollVolume; clampToVolume divides
     * edge cross products by them to compare how far the camera lies beyond two edges.
     */
    private static double edgeLength12;
    private static double edgeLength23;
    private static double edgeLength34;
    private static double edgeLength41;
    public static int tileX;                   // Current map X under cursor (isometric coords)
    /**
     * Set when the cursor tile changes, by reset(), or on a first press; refreshHover does nothing
     * until it is set and clears it on entry.
     */
    private static boolean needsRefresh;
    /**
     * Tile remembered on screen 6; -1 in pressTileX means no first corner is recorded yet, the
     * value resetPressTile(6) restores.
     */
    public static int pressTileX;
    public static int pressTileY;
    /**
     * Offset between the press pixel and the tool's screen anchor at the moment of grabbing: X is
     * pointer minus anchor, Y is anchor minus pointer, and handleDrag undoes both.
     */
    private static int dragStartX;
    private static int dragStartY;
    private static int speedFactor = 1;        // Speed multiplier based on scroll volume corner zone (1x/3x/4x)
    private static int scrollDirX;
    private static int scrollDirY;             // Direction: -1 = left/up, 0 = none, 1 = right/down
    /**
     * True while keypad scrolling drives the pointer; handlePress and disableScroll clear it and
     * direction actions 2 to 5 in updateTool set it again. While false, update() returns at once
     * and applyInertia moves the camera instead.
     */
    private static boolean scrollActive = true;
    /**
     * Last drag movement per axis in pixels, set by handleDrag; applyInertia subtracts it from the
     * camera and decays it, and reset() zeroes it.
     */
    private static int inertiaX;
    private static int inertiaY;
    /**
     * Keypad scroll velocity in pixels per update(); the vertical one may reach maxSpeed times
     * speedFactor, the horizontal one only maxSpeed.
     */
    private static int velocityY;
    /**
     * Pointer position on screen in pixels; update() keeps it on screen by pushing the camera by
     * any overshoot.
     */
    public static int pointerX;
    public static int pointerY;
    private static int velocityX;
    /**
     * Scroll tuning derived from the screen size by initScrollSpeed; all stay 0 until that call,
     * and keypad scrolling cannot move before it.
     */
    private static int maxSpeed;
    private static int acceleration;
    private static int friction;

    /**
     * One keypad-scroll step: acceleration or friction per axis, pointer move, camera push at
     * screen edges, then the cursor tile and hover are recomputed and, on screen 5, the path
     * preview is re-routed to the cursor. With a 240 by 320 screen (maxSpeed 19, acceleration 4,
     * friction 11), holding right gives velocityX 4, 8, 12, 16, then 19 capped; after release it
     * falls from 19 to 8 and then to 0, since 8 is not above friction.
     */
    public static void update()
    {
        if (!scrollActive)
        {
            return;
        }
        GameMap town = GameWorld.getCurrentTown();
        int targetVX;
        if (scrollDirX != 0)
        {
            velocityX += scrollDirX * acceleration;
            if (Math.abs(velocityX) > maxSpeed)
            {
                velocityX = maxSpeed * scrollDirX;
            }
            targetVX = velocityX;
        } else if (Math.abs(velocityX) > friction)
        {
            velocityX -= friction * Util.sign(velocityX);
            targetVX = velocityX;
        } else
        {
            velocityX = 0;
            targetVX = velocityX;
        }
        int targetVY;
        if (scrollDirY != 0)
        {
            // The vertical axis is scaled by speedFactor, which clampToVolume sets to 3 or 4
            // beyond an edge; with maxSpeed 19 and factor 3 the step grows by 12 up to 57.
            velocityY += scrollDirY * acceleration * speedFactor;
            if (Math.abs(velocityY) > maxSpeed * speedFactor)
            {
                velocityY = scrollDirY * maxSpeed * speedFactor;
            }
            targetVY = velocityY;
            PanelRenderer.updateLayoutMode();
        } else if (Math.abs(velocityY) > friction)
        {
            velocityY -= friction * Util.sign(velocityY);
            targetVY = velocityY;
        } else
        {
            velocityY = 0;
            targetVY = velocityY;
        }
        pointerX += targetVX;
        pointerY += targetVY;
        // Any part of the step that would take the pointer off screen moves the camera instead, so
        // the pointer pins to the edge and the map scrolls; pointerX -5 adds -5 to cameraX and
        // sets pointerX to 0.
        if (pointerX < 0)
        {
            town.cameraX += pointerX;
            pointerX = 0;
        }
        if (pointerY < 0)
        {
            town.cameraY += pointerY;
            pointerY = 0;
        }
        if (pointerX > Gfx.width - 2)
        {
            town.cameraX += pointerX - (Gfx.width - 2);
            pointerX = Gfx.width - 2;
        }
        // The bottom limit keeps the pointer above a strip as tall as sprite 9 plus 3 pixels.
        int softKeyH = Gfx.getSpriteHeight(9) + 3;
        if (pointerY > Gfx.height - softKeyH)
        {
            town.cameraY += pointerY - (Gfx.height - softKeyH);
            pointerY = Gfx.height - softKeyH;
        }
        // Same conversion as pixelToTileX and pixelToTileY: halving worldX and taking its
        // difference and sum with worldY undoes the 2:1 isometric projection, and dividing by 33
        // gives the tile. With the camera at 0 and pointer (100, 20), worldX 133 and worldY 37
        // give (66 - 37) / 33 = 0 and (66 + 37) / 33 = 3. Java division truncates toward zero, so
        // small negative sums also give 0.
        int worldX = pointerX + GameWorld.getCurrentTown().cameraX + 33;
        int worldY = pointerY + GameWorld.getCurrentTown().cameraY + 17;
        int newTileX = worldX / 2 - worldY;
        int newTileY = worldX / 2 + worldY;
        int prevTileX = tileX;
        int prevTileY = MapInputHandler.tileY;
        tileX = newTileX / 33;
        tileY = newTileY / 33;
        // Only a tile change moves the tool preview and requests a hover refresh, so a still
        // pointer costs no hit tests.
        if (tileX != prevTileX || tileY != prevTileY)
        {
            if (activeTool != null)
            {
                activeTool.fitsAt(GameWorld.getCurrentTown(), tileX, tileY);
            }
            needsRefresh = true;
        }
        refreshHover();
        // On screen 5 the path follows the cursor: a route from the cursor tile back to the path
        // start is searched, and a straight line from start to cursor is used when none is found.
        switch (HG.getScreenId())
        {
            case 5:
                if (paths.size() > 0)
                {
                    BoardPath lastPath = (BoardPath)paths.lastElement();
                    // first() is used here as the start coordinate of the path, as it is
                    // everywhere else in this class.
                    int tiledX = lastPath.xs.first();
                    int lastY = lastPath.ys.first();
                    BoardPath newPath = BoardPath.findPath(town, tileX, tileY, tiledX, lastY, 2);
                    if (newPath == null || !newPath.hasPath())
                    {
                        newPath = BoardPath.straight(tiledX, lastY, tileX, tileY);
                    }
                    // Removing then adding keeps the vector at a single path.
                    paths.removeElementAt(paths.size() - 1);
                    paths.addElement(newPath);
                }
        }
    }

    /**
     * Recomputes the floor tile, object, building and unit under the pointer, only when
     * needsRefresh is set. Sprites on tiles in front of the cursor tile can cover it, so they are
     * pixel-tested first; the cursor tile's contents are taken without a pixel test only when no
     * sprite was hit. hovered then prefers a building over a unit, a unit over an object and an
     * object over bare floor.
     */
    private static void refreshHover()
    {
        if (!needsRefresh)
        {
            return;
        }
        needsRefresh = false;
        GameMap town = GameWorld.getCurrentTown();
        // All hover fields are cleared first, so failed hit tests leave them null.
        hoveredFloor = null;
        hoveredEntity = null;
        hoveredBuilding = null;
        hoveredCreature = null;
        hovered = null;
        if (town.isInBounds(tileX, tileY))
        {
            hoveredFloor = town.tiles[tileX][tileY];
        }
        // terrainOccluded stays true when the loop breaks on a hit in front and becomes false only
        // when every pass misses, the cursor tile included.
        boolean terrainOccluded = true;
        boolean centerHit = false;
        // Test the tiles in front of the cursor tile first, since they are drawn over it
        int offset = 3;
        // offset runs 2, 1, 0: each pass tests the three tiles beside (tileX - offset, tileY +
        // offset), units before objects, and the first hit ends the search with its fields set.
        do
        {
            if (--offset < 0)
            {
                terrainOccluded = centerHit;
                break;
            }
            int frontX = tileX - offset;
            int frontY = tileY + offset;
            if (!tryHoverCreature(frontX - 1, frontY))
            {
                if (!tryHoverCreature(frontX, frontY + 1))
                {
                    if (!tryHoverCreature(frontX - 1, frontY + 1))
                    {
                        if (!tryHoverEntity(frontX - 1, frontY))
                        {
                            if (!tryHoverEntity(frontX, frontY + 1))
                            {
                                if (!tryHoverEntity(frontX - 1, frontY + 1))
                                {
                                    // On the last pass the cursor tile itself is tested; the
                                    // non-short-circuit | runs both tests, so a unit and an object
                                    // there can both be recorded.
                                    if (offset == 0)
                                    {
                                        centerHit = tryHoverEntity(frontX, frontY) |
                                                tryHoverCreature(frontX, frontY);
                                    }
                                } else
                                {
                                    break;
                                }
                            } else
                            {
                                break;
                            }
                        } else
                        {
                            break;
                        }
                    } else
                    {
                        break;
                    }
                } else
                {
                    break;
                }
            } else
            {
                break;
            }
        } while (true);
        // With no sprite hit, the cursor tile's object and building are taken as they are, fixed
        // objects included, which tryHoverEntity skips; they stay null out of bounds, while the
        // unit lookup runs either way.
        if (!terrainOccluded)
        {
            if (hoveredFloor != null)
            {
                hoveredEntity = town.objects[tileX][tileY];
                hoveredBuilding = hoveredEntity == null ? null : hoveredEntity.structure;
            }
            hoveredCreature = town.getUnitAt(tileX, tileY);
        }
        if (hoveredBuilding != null)
        {
            hovered = hoveredBuilding;
        } else if (hoveredCreature != null)
        {
            hovered = hoveredCreature;
        } else if (hoveredEntity != null)
        {
            hovered = hoveredEntity;
        } else if (hoveredFloor != null)
        {
            hovered = hoveredFloor;
        } else
        {
            hovered = null;
        }
        // Screen 3 leaves the panel alone, screen 4 only updates its layout, and every other
        // screen resets it before updating the layout.
        switch (HG.getScreenId())
        {
            case 3:
                break;
            case 4:
                PanelRenderer.updateLayoutMode();
                break;
            default:
                PanelRenderer.reset();
                PanelRenderer.updateLayoutMode();
        }
    }

    /**
     * Drops every hover, the tool and the path vector; as paths becomes null, begin() has to
     * create it again before any screen-5 handling runs.
     */
    public static void clearTargets()
    {
        hovered = null;
        hoveredFloor = null;
        hoveredEntity = null;
        hoveredBuilding = null;
        hoveredCreature = null;
        activeTool = null;
        paths = null;
    }

    /**
     * Only key 6 restores the -1 marker, so the next action 6 on screen 6 records a first corner
     * instead of clearing a rectangle.
     */
    public static void resetPressTile(int key)
    {
        switch (key)
        {
            case 6:
                pressTileX = -1;
                pressTileY = -1;
        }
    }

    /**
     * For a Building tool, marks every map tile in a band around its footprint whose width in
     * tiles is stat 9; other tools and a width of 0 draw nothing. radius and relY are tile offsets
     * walked from high to low by the pre-decrements, x from structW + maxRadius - 1 down to
     * -maxRadius. A 2 by 2 footprint with width 1 gives 4 by 4 offsets, of which the 4 footprint
     * tiles are skipped and 12 drawn.
     */
    public static void drawOverlays(Graphics g)
    {
        if (activeTool instanceof Building)
        {
            Building building = (Building)activeTool;
            int maxRadius = building.getStat(9);
            int spriteIdx = building.getStat(14);
            if (maxRadius == 0)
            {
                return;
            }
            int structW = building.getStat(10);
            int structH = building.getStat(11);
            int radius = structW + maxRadius;
            do
            {
                if (--radius < -maxRadius)
                {
                    return;
                }
                int relY = structH + maxRadius;
                do
                {
                    if (--relY < -maxRadius)
                    {
                        break;
                    }
                    // Skip the tiles covered by the building itself
                    if (radius < 0 || radius >= structW || relY < 0 || relY >= structH)
                    {
                        int tileAbsX = building.posX + radius;
                        // Y offsets count from the footprint's far row, so the footprint spans
                        // posY - structH + 1 through posY.
                        int tileAbsY = building.posY + relY - structH + 1;
                        // Tile-to-screen projection used throughout: 33 pixels right per step in x
                        // or y, 17 pixels up per x step and down per y step.
                        int screenX = ((tileAbsX + tileAbsY) * 66 / 2) - GameWorld.getCurrentTown().cameraX;
                        int screenY = ((tileAbsY - tileAbsX) * 34 / 2) - GameWorld.getCurrentTown().cameraY;
                        if (GameWorld.getCurrentTown().isInBounds(tileAbsX, tileAbsY))
                        {
                            Tile entity = GameWorld.getCurrentTown().objects[tileAbsX][tileAbsY];
                            SpriteSlot terrain = GameWorld.getCurrentTown().tiles[tileAbsX][tileAbsY];
                            // With stat 14 at 0 every in-bounds tile gets frame 32; otherwise
                            // frame 0 goes only on plain, visible terrain that is empty or holds a
                            // fixed object.
                            if (spriteIdx == 0)
                            {
                                Gfx.drawSprite(g, screenX, screenY, 46, 32);
                            } else if (terrain.isPlain() && terrain.isNotHidden() &&
                                    (entity == null || entity.isFixed()))
                            {
                                Gfx.drawSprite(g, screenX, screenY, 46, 0);
                            }
                        }
                    }
                }
                while (true);
            }
            while (true);
        }
    }

    /**
     * Handles a press at a screen pixel: switches to pointer mode by clearing scrollActive, moves
     * the cursor to the pressed tile, then acts by screen id. Returns true when the press started
     * or re-routed a path, opened a menu, or updateTool(6) reported success. isFireKey lets a
     * press on a grab handle confirm at once, and justPressed gates the hover refresh and path
     * re-routing.
     */
    public static boolean handlePress(int pixelX, int pixelY, boolean justPressed, boolean isFireKey)
    {
        needsRefresh = justPressed;
        scrollActive = false;
        dragging = false;
        pointerX = pixelX;
        pointerY = pixelY;
        tileX = pixelToTileX(pixelX, pixelY);
        tileY = pixelToTileY(pixelX, pixelY);
        switch (HG.getScreenId())
        {
            case 4:
                if (activeTool != null)
                {
                    // The tool's screen anchor comes from its grid position, and the press offset
                    // is tested against the first part's sprite, so only a visible pixel of the
                    // tool grabs it.
                    Building building = (Building)activeTool;
                    int tileCenterX = (activeTool.getGridX() + activeTool.getGridY()) * 33 - GameWorld.getCurrentTown().cameraX;
                    int tileCenterY = (activeTool.getGridY() - activeTool.getGridX()) * 17 - GameWorld.getCurrentTown().cameraY;
                    dragStartX = pixelX - tileCenterX;
                    dragStartY = tileCenterY - pixelY;
                    if (Gfx.isPixelOpaque(building.parts[0].spriteId, building.parts[0].spriteIndex, dragStartX, dragStartY))
                    {
                        if (isFireKey)
                        {
                            return updateTool(6);
                        }
                        dragging = true;
                        return false;
                    }
                }
                break;
            case 5:
                // 1 selects the path end in dragAxis.
                byte axisMode = 1;
                // With no path yet, a press on a walkable tile starts a one-tile path and drags
                // its end; the press counts as consumed even on an unwalkable tile.
                if (paths.size() == 0)
                {
                    if (GameWorld.getCurrentTown().isWalkable(tileX, tileY))
                    {
                        paths.addElement(BoardPath.straight(tileX, tileY, tileX, tileY));
                        dragging = true;
                        dragAxis = axisMode;
                    }
                    return true;
                }
                BoardPath existingPath = (BoardPath)paths.firstElement();
                // A press on either end tile grabs that end; when start and end are the same tile
                // the end check runs second and wins.
                if (tileX == existingPath.xs.first() && tileY == existingPath.ys.first())
                {
                    dragging = true;
                    dragAxis = 0;
                }
                if (tileX == existingPath.xs.last() && tileY == existingPath.ys.last())
                {
                    dragging = true;
                    dragAxis = axisMode;
                }
                if (dragging && isFireKey)
                {
                    dragging = false;
                    return updateTool(6);
                }
                // Any other fresh press on a walkable tile re-routes the path from its existing
                // start to the pressed tile, falling back to a straight line.
                if (!dragging && justPressed && GameWorld.getCurrentTown().isWalkable(tileX, tileY))
                {
                    int fromX = existingPath.xs.first();
                    int fromY = existingPath.ys.first();
                    BoardPath newPath = BoardPath.findPath(GameWorld.getCurrentTown(), tileX, tileY, fromX, fromY, 2);
                    if (newPath == null || !newPath.hasPath())
                    {
                        newPath = BoardPath.straight(fromX, fromY, tileX, tileY);
                    }
                    paths.setElementAt(newPath, 0);
                    return true;
                }
                break;
            // Screen 6 only remembers the pressed tile for updateTool(6) to read.
            case 6:
                pressTileX = tileX;
                pressTileY = tileY;
                return false;
        }
        // On screen 1 selection takes two taps: a tap that changes the hover to a building, unit
        // or movable object returns false, and a tap that leaves a building or unit hover
        // unchanged opens its menu. A tap on floor or a fixed object opens menu 0.
        if (justPressed && HG.getScreenId() == 1)
        {
            Object previousHover = hovered;
            refreshHover();
            if (previousHover == hovered)
            {
                if (hoveredBuilding != null)
                {
                    MenuScreen.openMenuFor(hoveredBuilding);
                    return true;
                }
                if (hoveredCreature != null)
                {
                    MenuScreen.openItemMenu(hoveredCreature);
                    return true;
                }
            }
            if (hoveredBuilding != null || hoveredCreature != null ||
                    hoveredEntity != null && !hoveredEntity.isFixed())
            {
                return false;
            }
            MenuScreen.openMenu(0);
            return true;
        }
        return false;
    }

    /**
     * Starts path placement: the tool becomes a new sign, an empty path vector is made and screen
     * 5 is shown; the first press or confirm then adds the single path.
     */
    public static void begin()
    {
        activeTool = Tile.createSign();
        paths = new Vector();
        HG.setScreen(5);
    }

    /**
     * Switches to pointer mode without a press; update() then does nothing until a direction
     * action sets scrollActive again.
     */
    public static void disableScroll()
    {
        scrollActive = false;
    }

    public static boolean isScrollActive()
    {
        return scrollActive;
    }

    public static Tile getHoveredEntity()
    {
        return hoveredEntity;
    }

    public static Building getHoveredBuilding()
    {
        return hoveredBuilding;
    }

    public static Unit getHoveredCreature()
    {
        return hoveredCreature;
    }

    public static Widget getActiveTool()
    {
        return activeTool;
    }

    /**
     * Builds the quadrilateral of camera positions that clampToVolume keeps the camera inside. By
     * the tile projection, corner1 starts at tile (mapW, 0), corner2 at (0, 0), corner3 at (0,
     * mapH) and corner4 at (mapW, mapH); fixed margins follow, the volume is widened when the map
     * spans under half the screen, and screen sizes are subtracted because the camera is the
     * view's top-left. Does nothing without a current town.
     */
    public static void updateScrollVolume()
    {
        if (GameWorld.getCurrentTown() != null)
        {
            int mapW = GameWorld.getCurrentTown().mapWidth;
            int mapH = GameWorld.getCurrentTown().mapHeight;
            // For a 10 by 10 map this gives corner1 (330, -170), corner2 (0, 0), corner3 (330,
            // 170) and corner4 (660, 0) before margins.
            corner1X = mapW * 66 / 2;
            corner1Y = mapW * 34 / -2;
            corner2X = 0;
            corner2Y = 0;
            corner3X = mapH * 66 / 2;
            corner3Y = mapH * 34 / 2;
            corner4X = corner3X + corner1X;
            corner4Y = corner3Y + corner1Y;
            corner1X -= 33;
            corner1Y -= 34;
            corner2X -= 44;
            corner3X -= 33;
            corner3Y -= 8;
            corner4X -= 22;
            corner4Y -= 17;
            // When the span from corner3 up to the higher of corners 2 and 4 is under half the
            // screen height, corners 1 and 3 are moved apart by the shortfall; the next check does
            // the same horizontally with corners 2 and 4.
            if (corner3Y - Math.max(corner2Y, corner4Y) < Gfx.height / 2)
            {
                int needed = Gfx.height / 2 - (corner3Y - Math.max(corner2Y, corner4Y));
                corner1Y -= needed;
                corner3Y += needed;
            }
            if (corner4X - Math.max(corner1X, corner3X) < Gfx.width / 2)
            {
                int needed = Gfx.width / 2 - (corner4X - Math.max(corner1X, corner3X));
                corner2X -= needed;
                corner4X += needed;
            }
            // Continuing the 10 by 10 map on a 240 by 320 screen, corner3 goes from (297, 162) to
            // (177, -158) and corner4 from (638, -17) to (398, -177).
            corner1X -= Gfx.width / 2;
            corner2Y -= Gfx.height / 2;
            corner3X -= Gfx.width / 2;
            corner3Y -= Gfx.height;
            corner4X -= Gfx.width;
            corner4Y -= Gfx.height / 2;
            edgeLength12 = Math.sqrt((corner1X - corner2X) * (corner1X - corner2X) +
                    (corner1Y - corner2Y) * (corner1Y - corner2Y));
            edgeLength23 = Math.sqrt((corner3X - corner2X) * (corner3X - corner2X) +
                    (corner3Y - corner2Y) * (corner3Y - corner2Y));
            edgeLength34 = Math.sqrt((corner3X - corner4X) * (corner3X - corner4X) +
                    (corner3Y - corner4Y) * (corner3Y - corner4Y));
            edgeLength41 = Math.sqrt((corner1X - corner4X) * (corner1X - corner4X) +
                    (corner1Y - corner4Y) * (corner1Y - corner4Y));
        }
    }

    public static void setPointer(int x, int y)
    {
        pointerX = x;
        pointerY = y;
    }

    /**
     * Paints the input overlays: the tool and its icon bars on screen 4, the path preview on
     * screen 5, and elsewhere the pointer or an edge arrow, which appear only while keypad
     * scrolling is active.
     */
    public static void draw(Graphics g)
    {
        // iconShown serves as the bit index of the first icon bar and as the flag that an edge
        // arrow replaced the pointer.
        int iconShown = 0;
        switch (HG.getScreenId())
        {
            case 4:
                if (activeTool == null)
                {
                    break;
                }
                activeTool.paint(g);
                if (scrollActive)
                {
                    Gfx.drawSprite(g, pointerX, pointerY, 95, 16406);
                }
                if (activeTool instanceof Building)
                {
                    Building building = (Building)activeTool;
                    // Over an object of kind 64 or 65, a Building tool with flag 262144 shows one
                    // icon per bit set in both the object's size field and the town's allowed
                    // mask, and then skips the second bar.
                    if (building.hasFlag(262144) &&
                            GameWorld.getCurrentTown().isInBounds(tileX, tileY))
                    {
                        Tile targetTile = GameWorld.getCurrentTown().objects[tileX][tileY];
                        if (targetTile != null &&
                                (targetTile.kind == 64 ||
                                        targetTile.kind == 65))
                        {
                            int cellW = Gfx.getSpriteWidth(114);
                            int cellH = Gfx.getSpriteHeight(114);
                            int typeMask = targetTile.size;
                            int allowedTypes = GameWorld.getCurrentTown().getAllowedMask() & typeMask;
                            if (allowedTypes != 0)
                            {
                                int iconCount = Util.bitCount(allowedTypes);
                                // Icons are cellW wide with 4-pixel gaps and no trailing gap:
                                // three icons of width 16 give 3 * 20 - 4 = 56.
                                int barWidth = iconCount * (cellW + 4) - 4;
                                int tileCenterX = (activeTool.getGridX() + activeTool.getGridY()) * 66 / 2 - GameWorld.getCurrentTown().cameraX;
                                int tileCenterY = (activeTool.getGridY() - activeTool.getGridX()) * 34 / 2 - GameWorld.getCurrentTown().cameraY;
                                // The bar starts at the tool's anchor but is pulled left and up so
                                // it ends inside the screen, above a strip as tall as sprite 9.
                                int dx = Math.min(tileCenterX, Gfx.width - barWidth);
                                int dy = Math.min(tileCenterY, Gfx.height - cellH - Gfx.getSpriteHeight(9));
                                PanelRenderer.drawFrame(g, dx, dy, barWidth, cellH);
                                // Shifting right visits bits from the lowest; only set bits draw
                                // and advance dx, while iconShown counts every bit, so a mask of
                                // binary 101 draws the icons for bits 0 and 2 side by side.
                                while (allowedTypes != 0)
                                {
                                    if ((allowedTypes & 1) != 0)
                                    {
                                        Gfx.drawSprite(g, dx, dy, 114, ResourcePool.getBaseCost(iconShown << 16));
                                        dx += cellW + 4;
                                    }
                                    allowedTypes >>>= 1;
                                    iconShown++;
                                }
                            }
                            break;
                        }
                    }
                    // For buildingType 1 the bar lists the bits of the town's occupancy mask for
                    // this building that lie in 122880, with frames from UpgradeTable by bit
                    // position.
                    if (building.buildingType == 1 && GameWorld.getCurrentTown().isInBounds(tileX, tileY))
                    {
                        int cellW = Gfx.getSpriteWidth(114);
                        int cellH = Gfx.getSpriteHeight(114);
                        int occupied = GameWorld.getCurrentTown().getOccupancyMask(building);
                        int openTypes = occupied & 122880;
                        if (openTypes != 0)
                        {
                            int iconCount = Util.bitCount(openTypes);
                            int barWidth = iconCount * (cellW + 4) - 4;
                            int tileCenterX = (activeTool.getGridX() + activeTool.getGridY()) * 66 / 2 - GameWorld.getCurrentTown().cameraX;
                            int tileCenterY = (activeTool.getGridY() - activeTool.getGridX()) * 34 / 2 - GameWorld.getCurrentTown().cameraY;
                            int dx = Math.min(tileCenterX, Gfx.width - barWidth);
                            int dy = Math.min(tileCenterY, Gfx.height - cellH - Gfx.getSpriteHeight(9));
                            PanelRenderer.drawFrame(g, dx, dy, barWidth, cellH);
                            int typeIdx = 0;
                            while (openTypes != 0)
                            {
                                if ((openTypes & 1) != 0)
                                {
                                    Gfx.drawSprite(g, dx, dy, 114, UpgradeTable.getValue(typeIdx, 0, 3));
                                    dx += cellW + 4;
                                }
                                openTypes >>>= 1;
                                typeIdx++;
                            }
                        }
                    }
                }
                break;
            case 5:
                for (int p = 0; p < paths.size(); p++)
                {
                    BoardPath segment = (BoardPath)paths.elementAt(p);
                    // One step where the tool does not fit gives the whole segment paletteIndex
                    // 16; otherwise it stays 0.
                    int paletteIndex = 0;
                    for (int s = 0; s < segment.length; s++)
                    {
                        int stepX = segment.xs.get(s);
                        int stepY = segment.ys.get(s);
                        if (!activeTool.fitsAt(GameWorld.getCurrentTown(), stepX, stepY))
                        {
                            paletteIndex = 16;
                            break;
                        }
                    }
                    for (int s = 0; s < segment.length; s++)
                    {
                        int stepX = segment.xs.get(s);
                        int stepY = segment.ys.get(s);
                        Gfx.drawSprite(g, stepX * 33 + stepY * 33 - GameWorld.getCurrentTown().cameraX, stepY * 17 - stepX * 17 - GameWorld.getCurrentTown().cameraY, 46, paletteIndex);
                    }
                    // The start icon is drawn only when start and end differ and the end icon
                    // always, both 17 pixels above the tile anchor, with x + y passed as the third
                    // argument.
                    int fromX = segment.xs.first();
                    int fromY = segment.ys.first();
                    int destX = segment.xs.last();
                    int destY = segment.ys.last();
                    if (fromX != destX || fromY != destY)
                    {
                        Drawing.drawIconAt(g, (fromX + fromY) * 33 - GameWorld.getCurrentTown().cameraX,
                                (fromY - fromX) * 17 - GameWorld.getCurrentTown().cameraY - 17, fromX + fromY);
                    }
                    Drawing.drawIconAt(g, (destX + destY) * 33 - GameWorld.getCurrentTown().cameraX,
                            (destY - destX) * 17 - GameWorld.getCurrentTown().cameraY - 17, destY + destX);
                }
                // The pointer and, before any path exists, the tool preview at the cursor tile
                // appear only while keypad scrolling is active.
                if (!scrollActive)
                {
                    break;
                }
                if (paths.size() == 0)
                {
                    activeTool.fitsAt(GameWorld.getCurrentTown(), tileX, tileY);
                    activeTool.paint(g);
                }
                Gfx.drawSprite(g, pointerX, pointerY, 95, 16406);
                break;
            default:
                if (!scrollActive)
                {
                    break;
                }
                // An edge arrow replaces the pointer only when scrolling toward an edge with the
                // pointer within half an arrow of it; horizontal directions are checked before
                // vertical ones, and the bottom edge allows for the sprite 9 strip.
                if (scrollDirX < 0)
                {
                    if (pointerX < Gfx.getSpriteWidth(18) / 2)
                    {
                        Gfx.drawSprite(g, pointerX, pointerY, 18, 16390);
                        iconShown = 1;
                    }
                } else if (scrollDirX > 0)
                {
                    if (pointerX > Gfx.width - Gfx.getSpriteWidth(18) / 2)
                    {
                        Gfx.drawSprite(g, pointerX, pointerY, 18, 16391);
                        iconShown = 1;
                    }
                } else if (scrollDirY < 0)
                {
                    if (pointerY < Gfx.getSpriteHeight(18) / 2)
                    {
                        Gfx.drawSprite(g, pointerX, pointerY, 18, 16388);
                        iconShown = 1;
                    }
                } else if (scrollDirY > 0 && pointerY > Gfx.height - Gfx.getSpriteHeight(18) / 2 - Gfx.getSpriteHeight(9))
                {
                    Gfx.drawSprite(g, pointerX, pointerY, 18, 16389);
                    iconShown = 1;
                }
                if (iconShown == 0)
                {
                    Gfx.drawSprite(g, pointerX, pointerY, 95, 16405);
                }
        }
    }

    /**
     * Enters screen 4 with the given tool and moves its preview to the cursor tile in keypad mode,
     * or to the tile under the screen centre in pointer mode.
     */
    public static void setTool(Widget tool)
    {
        HG.setScreen(4);
        activeTool = tool;
        if (scrollActive)
        {
            activeTool.fitsAt(GameWorld.getCurrentTown(), tileX, tileY);
        } else
        {
            int centerX = Gfx.width / 2;
            int centerY = Gfx.height / 2;
            activeTool.fitsAt(GameWorld.getCurrentTown(), pixelToTileX(centerX, centerY), pixelToTileY(centerX, centerY));
        }
    }

    /**
     * Moves the camera to the nearest point of one volume edge by projecting onto the segment and
     * clamping t to 0..1. For a segment from (0, 0) to (100, 0), a camera at (40, -20) gets t 0.4
     * and lands on (40, 0); one at (150, 30) gets t 1.5, clamped to 1, and lands on (100, 0). The
     * int casts truncate toward zero.
     */
    private static void clampToSegment(int segStartX, int segStartY, int segEndX, int segEndY)
    {
        GameMap town = GameWorld.getCurrentTown();
        double camX = town.cameraX;
        double camY = town.cameraY;
        double segDX = segEndX - segStartX;
        double segDY = segEndY - segStartY;
        double t = ((camX - segStartX) * segDX + (camY - segStartY) * segDY) / (segDX * segDX + segDY * segDY);
        if (t < 0.0)
        {
            t = 0.0;
        }
        if (t > 1.0)
        {
            t = 1.0;
        }
        town.cameraX = (int)(segStartX + segDX * t);
        town.cameraY = (int)(segStartY + segDY * t);
    }

    /**
     * Sets the building or unit hover directly without a pixel test; hovered and the other fields
     * stay as they are, and a Piece of neither type changes nothing.
     */
    public static void setHoverTarget(Piece target)
    {
        if (target instanceof Building)
        {
            hoveredBuilding = (Building)target;
        }
        if (target instanceof Unit)
        {
            hoveredCreature = (Unit)target;
        }
    }

    /**
     * Places the camera so the widget's tile anchor sits at the screen centre, then clamps it to
     * the volume. A Building raises the view by 34 / 4 per footprint tile: a 2 by 2 footprint
     * gives (2 + 2) * 34 / 2 / 2 = 34 pixels.
     */
    public static void centerOn(Widget widget)
    {
        GameMap town = GameWorld.getCurrentTown();
        town.cameraX = (widget.getGridX() + widget.getGridY()) * 66 / 2 - Gfx.width / 2;
        town.cameraY = (widget.getGridY() - widget.getGridX()) * 34 / 2 - Gfx.height / 2;
        if (widget instanceof Building)
        {
            Building building = (Building)widget;
            int fpW = building.getStat(10);
            int fpH = building.getStat(11);
            town.cameraY -= (fpW + fpH) * 34 / 2 / 2;
        }
        clampToVolume();
    }

    /**
     * Stops keypad motion and inertia on both axes and requests a hover refresh; scrollActive is
     * left unchanged.
     */
    public static void reset()
    {
        needsRefresh = true;
        velocityX = scrollDirX = 0;
        velocityY = scrollDirY = 0;
        inertiaY = inertiaX = 0;
    }

    /**
     * Keeps the camera inside the volume from updateScrollVolume and sets speedFactor. When the
     * camera is beyond two adjacent edges, both values are divided by their edge lengths to get
     * pixel distances and only the larger is kept; on a tie the camera snaps to the shared corner.
     * Otherwise it is projected onto the one edge it is beyond.
     */
    public static void clampToVolume()
    {
        int slowdown = 0;
        GameMap town = GameWorld.getCurrentTown();
        // Signed distances of the camera outside each edge of the scroll volume
        int outside12 = (town.cameraY - corner1Y) * (corner2X - corner1X) - (town.cameraX - corner1X) * (corner2Y - corner1Y);
        int outside23 = (town.cameraY - corner2Y) * (corner3X - corner2X) - (town.cameraX - corner2X) * (corner3Y - corner2Y);
        int outside34 = (town.cameraY - corner3Y) * (corner4X - corner3X) - (town.cameraX - corner3X) * (corner4Y - corner3Y);
        int outside41 = (town.cameraY - corner4Y) * (corner1X - corner4X) - (town.cameraX - corner4X) * (corner1Y - corner4Y);
        // Beyond edge 4-1 or 1-2 the factor becomes 3, beyond 3-4 or 2-3 it becomes 4.
        if (outside41 > 0 || outside12 > 0)
        {
            speedFactor = 3;
        } else if (outside34 > 0 || outside23 > 0)
        {
            speedFactor = 4;
        } else
        {
            speedFactor = 1;
        }
        // Pairs are checked in the order 1-2/2-3, 2-3/3-4, 3-4/4-1, 4-1/1-2, and only the first
        // matching pair is resolved per call.
        if (outside12 > 0 && outside23 > 0)
        {
            // Dividing by edge length turns each cross product into a perpendicular distance, so
            // edges of different lengths compare fairly; zeroing the smaller lets the segment
            // clamp below pick the other edge.
            outside23 = (int)(outside23 / edgeLength23);
            outside12 = (int)(outside12 / edgeLength12);
            if (outside12 > outside23)
            {
                outside23 = 0;
            } else if (outside23 > outside12)
            {
                outside12 = 0;
            } else
            {
                town.cameraX = corner2X;
                town.cameraY = corner2Y;
                // slowdown 1 marks the camera as already on a corner, which skips the segment
                // clamp.
                slowdown = 1;
            }
        } else if (outside23 > 0 && outside34 > 0)
        {
            outside23 = (int)(outside23 / edgeLength23);
            outside34 = (int)(outside34 / edgeLength34);
            if (outside23 > outside34)
            {
                outside34 = 0;
            } else if (outside34 > outside23)
            {
                outside23 = 0;
            } else
            {
                town.cameraX = corner3X;
                town.cameraY = corner3Y;
                slowdown = 1;
            }
        } else if (outside34 > 0 && outside41 > 0)
        {
            outside41 = (int)(outside41 / edgeLength41);
            outside34 = (int)(outside34 / edgeLength34);
            if (outside34 > outside41)
            {
                outside41 = 0;
            } else if (outside41 > outside34)
            {
                outside34 = 0;
            } else
            {
                town.cameraX = corner4X;
                town.cameraY = corner4Y;
                slowdown = 1;
            }
        } else if (outside41 > 0 && outside12 > 0)
        {
            outside41 = (int)(outside41 / edgeLength41);
            outside12 = (int)(outside12 / edgeLength12);
            if (outside41 > outside12)
            {
                outside12 = 0;
            } else if (outside12 > outside41)
            {
                outside41 = 0;
            } else
            {
                town.cameraX = corner1X;
                town.cameraY = corner1Y;
                slowdown = 1;
            }
        }
        // The first edge still exceeded, in order 1-2, 2-3, 3-4, 4-1, is clamped; after the 2-3
        // projection the camera moves one pixel further up.
        if (slowdown == 0)
        {
            if (outside12 > 0)
            {
                clampToSegment(corner1X, corner1Y, corner2X, corner2Y);
            } else if (outside23 > 0)
            {
                clampToSegment(corner2X, corner2Y, corner3X, corner3Y);
                town.cameraY--;
            } else if (outside34 > 0)
            {
                clampToSegment(corner3X, corner3Y, corner4X, corner4Y);
            } else if (outside41 > 0)
            {
                clampToSegment(corner4X, corner4Y, corner1X, corner1Y);
            }
        }
    }

    /**
     * Handles pointer movement to (pixelX, pixelY); the cursor tile always follows. Screen 5 moves
     * a grabbed path end, screen 4 a grabbed tool, screen 6 nothing more, and other screens clear
     * the hover. When nothing is grabbed, pixel minus move is stored as inertia and clamped, so a
     * plain drag pans through applyInertia. Always returns false.
     */
    public static boolean handleDrag(int pixelX, int pixelY, int moveX, int moveY)
    {
        pointerX = pixelX;
        pointerY = pixelY;
        tileX = pixelToTileX(pixelX, pixelY);
        tileY = pixelToTileY(pixelX, pixelY);
        switch (HG.getScreenId())
        {
            case 5:
                if (dragging)
                {
                    BoardPath current = (BoardPath)paths.firstElement();
                    int startX = current.xs.first();
                    int startY = current.ys.first();
                    int endX = current.xs.last();
                    int endY = current.ys.last();
                    // dragAxis 0 moves the start to the cursor tile and 1 the end; the path is
                    // rebuilt only when an end actually changed.
                    switch (dragAxis)
                    {
                        case 0:
                            startX = tileX;
                            startY = tileY;
                            break;
                        case 1:
                            endX = tileX;
                            endY = tileY;
                            break;
                    }
                    if (startX == current.xs.first() && startY == current.ys.first() &&
                            endX == current.xs.last() && endY == current.ys.last())
                    {
                        return false;
                    }
                    // Routing searches from end to start, the same argument order as update() and
                    // handlePress, with a straight line when no route exists.
                    BoardPath updated = BoardPath.findPath(GameWorld.getCurrentTown(), endX, endY, startX, startY, 2);
                    if (updated == null || !updated.hasPath())
                    {
                        updated = BoardPath.straight(startX, startY, endX, endY);
                    }
                    paths.setElementAt(updated, 0);
                    return false;
                }
                break;
            case 4:
                PanelRenderer.updateLayoutMode();
                if (dragging)
                {
                    // Undoes the grab offset from handlePress to get the tool's anchor pixel,
                    // converts it to a tile, and moves the tool only when that tile differs from
                    // its current one.
                    int worldX = pointerX - dragStartX;
                    int worldY = pointerY + dragStartY;
                    int tx = pixelToTileX(worldX, worldY);
                    int ty = pixelToTileY(worldX, worldY);
                    if (tx != activeTool.getGridX() || ty != activeTool.getGridY())
                    {
                        activeTool.fitsAt(GameWorld.getCurrentTown(), tx, ty);
                    }
                    return false;
                }
                break;
            case 6:
                return false;
            default:
                hoveredBuilding = null;
                hoveredCreature = null;
                hoveredEntity = null;
                hoveredFloor = null;
                hovered = null;
                PanelRenderer.reset();
        }
        // A pointer moving 12 pixels right gives inertiaX 12, so applyInertia lowers cameraX by 12
        // and the map moves with the pointer.
        inertiaX = pixelX - moveX;
        inertiaY = pixelY - moveY;
        clampToVolume();
        return false;
    }

    /**
     * X part of the screen-to-tile conversion used in update(); pixelToTileY uses the sum instead
     * of the difference.
     */
    private static int pixelToTileX(int pixelX, int pixelY)
    {
        int worldX = GameWorld.getCurrentTown().cameraX + pixelX + 33;
        int worldY = GameWorld.getCurrentTown().cameraY + pixelY + 17;
        return (worldX / 2 - worldY) / 33;
    }

    /**
     * In pointer mode pans the camera by the inertia and decays it to 90 percent, truncating: 20
     * becomes 18, 16, 14, 12, 10, 9, 8 and so on until 1 becomes 0, with negatives shrinking
     * toward 0 alike. The camera is clamped on every call in either mode.
     */
    public static void applyInertia()
    {
        if (!scrollActive)
        {
            GameWorld.getCurrentTown().cameraX -= inertiaX;
            GameWorld.getCurrentTown().cameraY -= inertiaY;
            inertiaX = inertiaX * 90 / 100;
            inertiaY = inertiaY * 90 / 100;
        }
        clampToVolume();
    }

    /**
     * Applies one action after clearing both keypad directions: 2 to 5 set one direction and
     * resume keypad scrolling, 8 leaves screens 4 to 6 for screen 1 and drops the tool, 6 and 7
     * confirm on the current screen. uncomplete is true after 6 or 7 on screens 4 to 6, after 6 on
     * other screens and after 8 on screens 4 to 6, false otherwise.
     */
    public static boolean updateTool(int action)
    {
        boolean uncomplete = false;
        scrollDirY = 0;
        scrollDirX = scrollDirY;
        switch (action)
        {
            case 6:
            case 7:
                // reset() sets needsRefresh, so this refreshHover really recomputes the hover for
                // the confirm.
                reset();
                refreshHover();
                switch (HG.getScreenId())
                {
                    case 4:
                        // The tool must fit where it stands; otherwise nothing happens and it
                        // stays active.
                        if (activeTool == null ||
                                !activeTool.fitsAt(GameWorld.getCurrentTown(),
                                        activeTool.getGridX(), activeTool.getGridY()))
                        {
                            break;
                        }
                        Building building = (Building)activeTool;
                        // Costs come from UpgradeTable by building type and level; when they
                        // cannot be paid, menu 125 is created and the tool stays in place.
                        int[] costs = UpgradeTable.getScaledEntries(
                                building.buildingType, building.level);
                        if (!ResourcePool.canAfford(costs))
                        {
                            Menu.createFromId(125);
                            break;
                        }
                        ResourcePool.spend(costs);
                        activeTool.place();
                        Widget nextTool;
                        // After placing, buildingType 1 gets a fresh copy with the same board,
                        // type, level and state at the same tile, ready to place again; every
                        // other tool ends placement on screen 1.
                        if (activeTool instanceof Building)
                        {
                            switch (building.buildingType)
                            {
                                case 1:
                                    nextTool = Building.create(building.board,
                                            building.buildingType, building.level,
                                            building.state);
                                    nextTool.fitsAt(GameWorld.getCurrentTown(),
                                            activeTool.getGridX(), activeTool.getGridY());
                                    break;
                                default:
                                    nextTool = null;
                            }
                        } else
                        {
                            nextTool = null;
                        }
                        if (nextTool == null)
                        {
                            HG.setScreen(1);
                        }
                        activeTool = nextTool;
                        break;
                    case 5:
                        // Confirming needs a walkable cursor tile and, when a path exists, a found
                        // route.
                        if (!GameWorld.getCurrentTown().isWalkable(tileX, tileY) ||
                                paths.size() > 0 && !((BoardPath)paths.lastElement()).hasPath())
                        {
                            break;
                        }
                        // With a path, each segment is revealed, sound 23 is queued, the vector is
                        // dropped and the map marked dirty before screen 1; without one, a
                        // one-tile path starts at the cursor, as a first press does.
                        if (paths.size() > 0)
                        {
                            for (int p = 0; p < paths.size(); p++)
                            {
                                BoardPath segment = (BoardPath)paths.elementAt(p);
                                GameWorld.getCurrentTown().revealPath(segment);
                            }
                            SoundManager.queueSound(HG.frameCounter, 23);
                            paths = null;
                            GameWorld.getCurrentTown().markDirty(true, false);
                            HG.setScreen(1);
                            break;
                        }
                        BoardPath singlePath = BoardPath.straight(tileX, tileY, tileX, tileY);
                        paths.addElement(singlePath);
                        break;
                    case 6:
                        // The first confirm stores the cursor tile as a corner; a later one clears
                        // objects between the cursor tile and that corner, queues sound 24 and
                        // returns to screen 1. Only resetPressTile(6) restores the -1 marker.
                        if (pressTileX == -1)
                        {
                            pressTileX = tileX;
                            pressTileY = tileY;
                            break;
                        }
                        GameWorld.getCurrentTown().clearRectObjects(tileX, tileY, pressTileX, pressTileY);
                        SoundManager.queueSound(HG.frameCounter, 24);
                        HG.setScreen(1);
                        PanelRenderer.reset();
                        break;
                    default:
                        // Elsewhere, confirm opens the hovered building's menu, else the hovered
                        // unit's, else menu 0; action 7 returns false here.
                        if (action == 6)
                        {
                            if (hoveredBuilding != null)
                            {
                                MenuScreen.openMenuFor(hoveredBuilding);
                                break;
                            }
                            if (hoveredCreature != null)
                            {
                                MenuScreen.openItemMenu(hoveredCreature);
                                break;
                            }
                            MenuScreen.openMenu(0);
                            break;
                        }
                        return uncomplete;
                }
                uncomplete = true;
                break;
            case 8:
                // Cancel on screens 4 to 6 falls through into the empty screen 1 case; on any
                // other screen it does nothing and returns false.
                switch (HG.getScreenId())
                {
                    case 4:
                    case 5:
                    case 6:
                        HG.setScreen(1);
                        activeTool = null;
                        uncomplete = true;
                    case 1:
                        break;
                }
                break;
            case 2:
                // Directions: 2 up, 3 left, 4 right, 5 down.
                scrollDirY = -1;
                scrollActive = true;
                break;
            case 3:
                scrollDirX = -1;
                scrollActive = true;
                break;
            case 4:
                scrollDirX = 1;
                scrollActive = true;
                break;
            case 5:
                scrollDirY = 1;
                scrollActive = true;
        }
        return uncomplete;
    }

    /**
     * Releasing any direction stops all keypad motion and inertia on both axes through reset();
     * the result is always false.
     */
    public static boolean stopScroll(int action)
    {
        switch (action)
        {
            case 2:
            case 3:
            case 4:
            case 5:
                reset();
                break;
        }
        return false;
    }

    /**
     * Puts the pointer at a quarter of the screen and derives speeds from the smaller side s:
     * maxSpeed s * 60 / 750, acceleration maxSpeed * 60 / 250, friction maxSpeed * 60 / 100, each
     * at least 1. On 240 by 320 this gives 19, 4 and 11, so a released scroll stops within two
     * updates.
     */
    public static void initScrollSpeed()
    {
        pointerX = Gfx.width / 4;
        pointerY = Gfx.height / 4;
        maxSpeed = Gfx.width;
        if (Gfx.height < Gfx.width)
        {
            maxSpeed = Gfx.height;
        }
        maxSpeed = maxSpeed * 60 / 750;
        if (maxSpeed < 1)
        {
            maxSpeed = 1;
        }
        acceleration = maxSpeed * 60 / 250;
        if (acceleration < 1)
        {
            acceleration = 1;
        }
        friction = maxSpeed * 60 / 100;
        if (friction < 1)
        {
            friction = 1;
        }
    }

    /**
     * Whether the tool fits at the tile it already occupies, false without a tool; setTool and
     * handleDrag pass a new tile to the same fitsAt and ignore its result.
     */
    public static boolean isToolUsable()
    {
        boolean canUse = false;
        if (activeTool != null)
        {
            canUse = activeTool.fitsAt(GameWorld.getCurrentTown(),
                    activeTool.getGridX(), activeTool.getGridY());
        }
        return canUse;
    }

    /**
     * Pixel-tests the object on one tile against the pointer and records it with its building when
     * the sprite is opaque there; fixed objects and out-of-bounds tiles never match. An object
     * belonging to a building is tested with the building's anchor, its stat 13 sprite and frame
     * 0, so any tile of a multi-tile building hits the whole building image. The parameters hide
     * the fields of the same names.
     */
    private static boolean tryHoverEntity(int tileX, int tileY)
    {
        boolean found = false;
        GameMap town = GameWorld.getCurrentTown();
        if (town.isInBounds(tileX, tileY))
        {
            int screenX = ((tileX + tileY) * 33 - town.cameraX) - pointerX;
            int screenY = ((tileX - tileY) * 17 * -1 - town.cameraY) - pointerY;
            Tile entity = town.objects[tileX][tileY];
            if (entity != null && !entity.isFixed())
            {
                int spriteId = entity.spriteId;
                int frameOffset = entity.spriteIndex;
                if (entity.structure != null)
                {
                    screenX = (entity.structure.getGridX() + entity.structure.getGridY()) *
                            33 - town.cameraX - pointerX;
                    screenY = (entity.structure.getGridY() - entity.structure.getGridX()) *
                            17 - town.cameraY - pointerY;
                    spriteId = entity.structure.getStat(13);
                    frameOffset = 0;
                }
                if (Gfx.isPixelOpaque(spriteId, frameOffset, screenX, screenY))
                {
                    hoveredEntity = entity;
                    hoveredBuilding = entity.structure;
                    found = true;
                }
            }
        }
        return found;
    }

    /**
     * Pixel-tests the unit on one tile against the pointer with the same anchor offsets as
     * tryHoverEntity and records it when the sprite is opaque there.
     */
    private static boolean tryHoverCreature(int tileX, int tileY)
    {
        Unit c = GameWorld.getCurrentTown().getUnitAt(tileX, tileY);
        if (c != null)
        {
            int screenX = tileX * 33 + tileY * 33 - GameWorld.getCurrentTown().cameraX - pointerX;
            int screenY = tileY * 17 - tileX * 17 - GameWorld.getCurrentTown().cameraY - pointerY;
            if (Gfx.isPixelOpaque(c.getSpriteId(), c.getFrameOffset(), screenX, screenY))
            {
                hoveredCreature = c;
                return true;
            }
        }
        return false;
    }

    /**
     * Y part of the screen-to-tile conversion; with the camera at 0, pixel (100, 20) gives (66 +
     * 37) / 33 = 3.
     */
    private static int pixelToTileY(int pixelX, int pixelY)
    {
        int worldX = GameWorld.getCurrentTown().cameraX + pixelX + 33;
        int worldY = GameWorld.getCurrentTown().cameraY + pixelY + 17;
        return (worldX / 2 + worldY) / 33;
    }
}
