/*
 * Keeps one town's isometric map: a grid of terrain slots taken from shared static tables, a grid
 * of placed objects, a per-cell list of townspeople, the town's buildings and a queue of resource
 * jobs in flight. initialize generates terrain, roads, features, resources and creatures from
 * random numbers. load rebuilds a map from the stream that save writes, reading fields in the same
 * order, and then derives blend and reshaped tiles again. initTiles must run before any terrain
 * work, because every map indexes its static slot tables, and a static unit registry spans every
 * map. markDirty only sets flags that updateDirtyState consumes later, and render draws its layers
 * in a fixed order, ground first and travelling jobs last.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class GameMap {
    /**
     * Only read in render, where difficulty + 39 picks the link sprite for kinds 112 and 128; save
     * and load carry it as one byte.
     */
    public byte difficulty = 0;

    /**
     * Set to 45 by buildMinimapImage whatever the map size, and shared by all maps because the
     * field is static.
     */
    public static int minimapWidth;

    public static int minimapHeight;

    /**
     * Filled once by initTiles with one slot per frame of sprite 20. generateLandscape and load
     * fill plain terrain with random picks from it, and every map shares the same slot objects.
     */
    private static SpriteSlot[] baseTiles;

    /**
     * Slots carrying flag 4096. mergeBlendTiles gives one of them to a whole 2x2 block, and render
     * draws such a slot only at the even-indexed corner of the block, so the sprite appears once.
     */
    private static SpriteSlot[] blendTiles;

    /**
     * Always 32 slots, each with its own two animators. Generation paints cells with
     * groundTiles[0] and ends by giving each isSpecial cell a random entry; render also uses these
     * slots to fill the area outside the map.
     */
    private static SpriteSlot[] groundTiles;

    /**
     * Indexed by a 4-bit link mask with one bit per direction. initTiles stores the index in flag
     * bits 4 to 7, so (flags >> 4) & 15 on any of these slots gives the mask back. Entries 0 and
     * 15 stay null.
     */
    private static SpriteSlot[] edgeTiles;

    /**
     * Indexed by a 4-bit mask of the diagonal quadrants that hold isSpecial cells (see
     * generateLandscape). Entries 0, 5, 10 and 15 are null, and each other slot also holds its
     * index in its low four flag bits.
     */
    private static SpriteSlot[] cornerTiles;

    /**
     * Frames of sprite 26. blendEdges copies entries 0 to 5 onto reshaped cells, so the sprite
     * needs at least six frames.
     */
    private static SpriteSlot[] waterTiles;

    /**
     * Single animators shared by edge slots according to attribute 2 of their sprite: value 2 gets
     * roadTexture and value 4 gets coastTexture. disposeTiles steps each of them once per call.
     */
    private static Animator roadTexture;

    private static Animator coastTexture;

    /**
     * Every registered Unit across all maps. A unit's board says which map draws it and its target
     * says which map lists it among occupants, and the methods here filter on one or the other.
     */
    private static Vector allUnits = new Vector();

    /**
     * Each size is the larger of its two literals: 120 for panelTileWidth, mapCacheHeight,
     * portraitWidth and portraitHeight, and 60 for panelTileHeight and mapCacheWidth.
     */
    public static final int panelTileWidth = Math.max(120, 60);

    public static final int panelTileHeight = Math.max(60, 60);

    public static final int mapCacheWidth = Math.max(60, 60);

    public static final int mapCacheHeight = Math.max(120, 60);

    public static final int portraitWidth = Math.max(120, 60);

    public static final int portraitHeight = Math.max(120, 60);

    /**
     * Pixel scroll of the view. render subtracts cameraX and cameraY from each cell's projected
     * position (col + row) * 33, (row - col) * 17.
     */
    public int cameraY;

    /**
     * World position of the town. findNearestUnit compares it between maps as a squared distance,
     * and save writes it as a byte.
     */
    public byte locationX;

    public int mapHeight;

    /**
     * Indexed [col][row]. Most cells hold references to the shared static slots, so changing a
     * slot's flags in place would change every cell that shares it; blendEdges puts a copy into a
     * cell before setting that cell's own bits.
     */
    public SpriteSlot[][] tiles;

    /**
     * Drawn with Util.randomRange(-100, 100) and cast to byte by initialize; save and load carry
     * both offsets.
     */
    public byte offsetX = 0;

    public byte offsetY = 0;

    /**
     * Compared against unit states in placeUnit and pushed to every building by changeLevel.
     * initialize leaves it at 1, and load overwrites it.
     */
    public byte mapLevel = 1;

    /**
     * Object per cell, or null. Entries with a non-null structure belong to a Building, and save
     * skips them.
     */
    public Tile[][] objects;

    /**
     * Head of each cell's doubly linked Townsperson list (prevInCell/nextInCell). render re-sorts
     * each visible list by offsetY and stores the new head back here.
     */
    public Townsperson[][] actorGrid;

    /**
     * Only read by placeUnit, whose last fallback runs while it is null.
     */
    public Building homeBuilding;

    public boolean fogOfWar = false;

    public int buildTimer;

    /**
     * Set by markDirty and cleared by updateDirtyState. dirtyTiles drives the connection and power
     * pass, and dirtyPaths drives the range pass.
     */
    private boolean dirtyTiles;

    private boolean dirtyPaths;

    /**
     * Built by buildMinimapImage and dropped by clearMinimapImage. drawMinimap and drawBadge read
     * it without a null check, so it has to be built first.
     */
    private Image minimapImage;

    public int cameraX;

    public int mapWidth;

    /**
     * Bit n allows player n. The value -1 sets all 32 bits, so every player index passes
     * isAllowedPlayer until setAllowedMask or load changes it.
     */
    private int allowedMask = -1;

    /**
     * Emptied whenever updateDirtyState handles a tile change.
     */
    Hashtable renderCache = new Hashtable(100);

    /**
     * Buildings of this map, scanned by the power, range, icon, save and selection code.
     */
    protected Vector structures = new Vector(32, 16);

    protected Vector spareList = new Vector();

    public Vector sceneObjects = new Vector(32, 16);

    public String name;

    public Vector eventQueue = new Vector(16, 8);

    /**
     * Array.newInstance with dimensions {n, 5} gives the same int[n][5] as new int[n][5], where n
     * is the upgrade count.
     */
    public int[][] tileVariants = (int[][]) Array.newInstance(int.class,
            new int[]{UpgradeTable.getUpgradeCount(), 5});

    public byte locationY;

    public int[][] tileDetails = (int[][]) Array.newInstance(int.class,
            new int[]{UpgradeTable.getUpgradeCount(), 5});

    /**
     * Maps a Building to the GameWorld.ticks value at which markClaimed first saw it.
     * findBuildingFor uses the age to favour older claims and hands the winner over to
     * claimedBuildings.
     */
    private Hashtable claimTimes = new Hashtable();

    /**
     * Buildings already handed out by findBuildingFor. markClaimed does not claim them again until
     * releaseBuilding drops them.
     */
    private Vector claimedBuildings = new Vector();

    /**
     * When set, placeUnit lines units up below it. getAvailableWorkers returns 0 unless the castle
     * exists and has state 0.
     */
    public Building castle = null;

    /**
     * Units whose target is this map. placeUnit, removeUnit and registerUnit keep this list in
     * step with each unit's target field, and getUnitAt searches only here.
     */
    private Vector occupants = new Vector();

    /**
     * Townsperson entries, updated last first by updateEffects.
     */
    public Vector effects = new Vector(32, 16);

    /**
     * One row per tier with three columns. Column 0 is what save writes and getTotalPopulation
     * sums; column 2 feeds the event chance in spawnRandomEvent.
     */
    public int[][] populationStats = (int[][]) Array.newInstance(int.class, new int[]{5,
            3});

    /**
     * Creatures from spawnCreatures, refilled from scratch on each call and updated in order by
     * updateOrders.
     */
    public Vector pendingActors = new Vector();

    public boolean initialized = false;

    public boolean loadedFromSave = false;

    /**
     * Each job is an int[8] holding amount, source col, source row, destination col, destination
     * row, kind, duration and elapsed time. queueBuildingJob adds jobs, advanceJobs moves and
     * delivers them, render draws them and save flushes them.
     */
    private Vector pendingJobs = new Vector();

    /**
     * Builds the shared slot tables on first use. Every block is guarded by a null check, so later
     * calls from initialize and load keep the existing slots and their animator phases.
     */
    private static void initTiles() {
        if (baseTiles == null) {
            baseTiles = new SpriteSlot[Gfx.getSpriteAttr(20, 3)];

            // One slot per frame, with the frame index packed into the operand by Gfx.packNibbles.
            for (short ti = 0; ti < baseTiles.length; ti = (short) (ti + 1)) {
                baseTiles[ti] = new SpriteSlot();
                (baseTiles[ti]).flags = 0;
                (baseTiles[ti]).opcodeBase = 20;
                (baseTiles[ti]).operand = Gfx.packNibbles(0, ti);
            }

        }

        if (blendTiles == null) {
            blendTiles = new SpriteSlot[Gfx.getSpriteAttr(21, 3)];

            for (short ti = 0; ti < blendTiles.length; ti = (short) (ti + 1)) {
                blendTiles[ti] = new SpriteSlot();
                (blendTiles[ti]).flags = 4096;
                (blendTiles[ti]).opcodeBase = 21;
                (blendTiles[ti]).operand = Gfx.packNibbles(0, ti);
            }

        }

        if (groundTiles == null) {
            // Each ground slot owns two animators that randomizeStart starts at random points, so
            // neighbouring cells are not in the same phase; disposeTiles advances both.
            groundTiles = new SpriteSlot[32];

            for (short ti = 0; ti < groundTiles.length; ti = (short) (ti + 1)) {
                groundTiles[ti] = new SpriteSlot();
                (groundTiles[ti]).flags = 768;
                (groundTiles[ti]).secondaryRef = new Animator(
                        Animator.moveOffsetsC);
                ((groundTiles[ti]).secondaryRef).randomizeStart();
                ((groundTiles[ti]).secondaryRef).unregister();
                (groundTiles[ti]).primaryRef = new Animator(
                        Animator.moveOffsetsA);
                ((groundTiles[ti]).primaryRef).randomizeStart();
                ((groundTiles[ti]).primaryRef).unregister();
            }

        }

        if (edgeTiles == null) {
            edgeTiles = new SpriteSlot[16];
            // The two texture animators are created together with the edge table and shared by the
            // slots that the switch below chooses.
            roadTexture = new Animator(Animator.shortSeqC);
            roadTexture.unregister();
            coastTexture = new Animator(Animator.shortSeqE);
            coastTexture.unregister();
            // Keys are link masks. Masks with two or three bits get slots from sprites 27 and 28,
            // and the four single-bit masks get sprite 29 plus flag 1024; masks 0 and 15 have no
            // slot.
            edgeTiles[10] = new SpriteSlot(27, 0);
            edgeTiles[5] = new SpriteSlot(27, 32);
            edgeTiles[12] = new SpriteSlot(27, 64);
            edgeTiles[9] = new SpriteSlot(27, 80);
            edgeTiles[3] = new SpriteSlot(27, 96);
            edgeTiles[6] = new SpriteSlot(27, 112);
            edgeTiles[14] = new SpriteSlot(28, 0);
            edgeTiles[11] = new SpriteSlot(28, 16);
            edgeTiles[13] = new SpriteSlot(28, 32);
            edgeTiles[7] = new SpriteSlot(28, 48);
            (edgeTiles[1] = new SpriteSlot(29, 0)).flags |= 1024;
            (edgeTiles[4] = new SpriteSlot(29, 16)).flags |= 1024;
            (edgeTiles[8] = new SpriteSlot(29, 32)).flags |= 1024;
            (edgeTiles[2] = new SpriteSlot(29, 48)).flags |= 1024;

            // Walks the table from the top and skips null entries. Each slot gets flag 16384 and
            // its own index shifted into bits 4 to 7, which road building and load read back as
            // (flags >> 4) & 15.
            for (int ti = edgeTiles.length; --ti >= 0; ) {
                SpriteSlot t = edgeTiles[ti];
                if (t != null) {
                    (t).flags |= 16384;
                    (t).flags |= ti << 4;
                    // Slots that now report isFlipped get an animator of their own.
                    if (t.isFlipped()) {
                        (t).primaryRef = new Animator(Animator.moveOffsetsB);
                        ((t).primaryRef).randomizeStart();
                        ((t).primaryRef).unregister();
                    }
                    // Attribute 2 of the slot's sprite picks a shared texture animator; any other
                    // value leaves secondaryRef unset.
                    switch (Gfx.getSpriteAttr((t).opcodeBase, 2)) {
                        case 2:
                            (t).secondaryRef = roadTexture;
                            break;
                        case 4:
                            (t).secondaryRef = coastTexture;
                            break;
                    }
                }
            }

        }

        // Mask bits come from generateLandscape: 1, 2, 4 and 8 each mark isSpecial cells toward
        // one diagonal quadrant. Mask 5 and mask 10 (two opposite quadrants) get no slot, and
        // neither do 0 and 15.
        if (cornerTiles == null) {
            cornerTiles = new SpriteSlot[16];
            cornerTiles[0] = null;
            cornerTiles[5] = null;
            cornerTiles[10] = null;
            cornerTiles[15] = null;
            cornerTiles[1] = new SpriteSlot();
            (cornerTiles[1]).flags = 2048;
            (cornerTiles[1]).operand = Gfx.packNibbles(0, 10);
            cornerTiles[2] = new SpriteSlot();
            (cornerTiles[2]).flags = 2048;
            (cornerTiles[2]).operand = Gfx.packNibbles(0, 9);
            cornerTiles[3] = new SpriteSlot();
            (cornerTiles[3]).flags = 2048;
            (cornerTiles[3]).operand = Gfx.packNibbles(0, 1);
            cornerTiles[4] = new SpriteSlot();
            (cornerTiles[4]).flags = 2048;
            (cornerTiles[4]).operand = Gfx.packNibbles(0, 8);
            cornerTiles[6] = new SpriteSlot();
            (cornerTiles[6]).flags = 2048;
            (cornerTiles[6]).operand = Gfx.packNibbles(0, 3);
            cornerTiles[7] = new SpriteSlot();
            (cornerTiles[7]).flags = 2048;
            (cornerTiles[7]).operand = Gfx.packNibbles(0, 7);
            cornerTiles[8] = new SpriteSlot();
            (cornerTiles[8]).flags = 2048;
            (cornerTiles[8]).operand = Gfx.packNibbles(0, 11);
            cornerTiles[9] = new SpriteSlot();
            (cornerTiles[9]).flags = 1024;
            (cornerTiles[9]).operand = Gfx.packNibbles(0, 2);
            cornerTiles[11] = new SpriteSlot();
            (cornerTiles[11]).flags = 1024;
            (cornerTiles[11]).operand = Gfx.packNibbles(0, 4);
            cornerTiles[12] = new SpriteSlot();
            (cornerTiles[12]).flags = 2048;
            (cornerTiles[12]).operand = Gfx.packNibbles(0, 0);
            cornerTiles[13] = new SpriteSlot();
            (cornerTiles[13]).flags = 2048;
            (cornerTiles[13]).operand = Gfx.packNibbles(0, 5);
            cornerTiles[14] = new SpriteSlot();
            (cornerTiles[14]).flags = 2048;
            (cornerTiles[14]).operand = Gfx.packNibbles(0, 6);

            // Common part of each corner slot: sprite 25, the mask in the low four flag bits (load
            // uses them to pick the slot again), flag 1024 and an animator of its own.
            for (int ti = 0; ti < cornerTiles.length; ti++) {
                if (cornerTiles[ti] != null) {
                    (cornerTiles[ti]).opcodeBase = 25;
                    (cornerTiles[ti]).flags |= ti;
                    (cornerTiles[ti]).flags |= 1024;
                    (cornerTiles[ti]).primaryRef = new Animator(Animator.moveOffsetsB);
                    ((cornerTiles[ti]).primaryRef).randomizeStart();
                    ((cornerTiles[ti]).primaryRef).unregister();
                }
            }

        }

        if (waterTiles == null) {
            // The frame count comes from attribute 3 of sprite 26, and each water slot gets its
            // own animator.
            waterTiles = new SpriteSlot[Gfx.getSpriteAttr(26, 3)];

            for (short ti = 0; ti < waterTiles.length; ti = (short) (ti + 1)) {
                waterTiles[ti] = new SpriteSlot();
                (waterTiles[ti]).flags = 9472;
                (waterTiles[ti]).opcodeBase = 26;
                (waterTiles[ti]).operand = Gfx.packNibbles(0, ti);
                (waterTiles[ti]).primaryRef = new Animator(Animator.moveOffsetsB);
                ((waterTiles[ti]).primaryRef).randomizeStart();
                ((waterTiles[ti]).primaryRef).unregister();
            }

        }
    }

    /**
     * Replaces each aligned 2x2 block of four isPlain cells with one random blend slot that all
     * four cells share. Blocks start at even col and row, so on an odd width or height the last
     * column or row is left alone; for example, width 5 visits only col 0 and col 2.
     */
    private void mergeBlendTiles() {
        for (int ti = 0; ti < mapWidth - 1; ti += 2) {
            for (int tj = 0; tj < mapHeight - 1; tj += 2) {
                if (tiles[ti][tj].isPlain() && tiles[ti][tj + 1].isPlain() &&
                        tiles[ti + 1][tj].isPlain() && tiles[ti + 1][tj + 1].isPlain()) {
                    SpriteSlot tile;
                    tile = blendTiles[Util.randomInt(blendTiles.length)];
                    tiles[ti][tj] = tile;
                    tiles[ti][tj + 1] = tile;
                    tiles[ti + 1][tj] = tile;
                    tiles[ti + 1][tj + 1] = tile;
                }
            }
        }
    }

    /**
     * Reshapes the first isFlipped cell met on each inward line from two borders. It picks one of
     * six water slots according to which sideways neighbours also pass canPlaceAt.
     */
    private void blendEdges() {
        int dir = 4;
        int oppDir, c1Dir, c2Dir;
        int offA, offB, count, dirParity, axis, otherAxis, s1;
        int variant;
        boolean c1Ok, c2Ok;

        // dir runs 3, 2, 1, 0, but the test below limits the work to dir 3 and dir 2.
        while (--dir >= 0) {
            if (dir >= 2) {
                oppDir = GameWorld.oppositeDirection(dir);
                // c1Dir and c2Dir are the two directions at right angles to dir.
                c1Dir = (dir + 3) % 4;
                c2Dir = (dir + 1) % 4;
                dirParity = dir & 1;
                otherAxis = 1 - dirParity;
                // Start of the border line: dir 2 begins at row mapHeight - 1 and dir 3 at column
                // 0, row 0. The do-while then moves the start along that border by otherAxis or
                // dirParity.
                offA = (dir == 1) ? mapWidth - 1 : 0;
                offB = (dir == 2) ? mapHeight - 1 : 0;

                do {
                    count = 0;
                    switch (dir) {
                        case 0:
                        case 2:
                            // At most half the map's extent is searched inward from each border
                            // cell.
                            count = mapHeight / 2;
                            break;
                        case 1:
                        case 3:
                            count = mapWidth / 2;
                            break;
                    }
                    axis = offB;
                    s1 = offA;

                    // walk inwards to the first coast tile of this line and reshape only that one
                    while (--count >= 0) {
                        // The first step is taken before the test, so the border cell itself is
                        // never examined.
                        s1 += GameWorld.getDirectionDx(oppDir);
                        axis += GameWorld.getDirectionDy(oppDir);
                        if (!tiles[s1][axis].isFlipped()) {
                            continue;
                        }
                        // Both side neighbours must pass canPlaceAt; the cells two steps away then
                        // decide the variant.
                        if (canPlaceAt(dir, s1 + GameWorld.getDirectionDx(c1Dir),
                                axis + GameWorld.getDirectionDy(c1Dir)) &&
                                canPlaceAt(dir, s1 + GameWorld.getDirectionDx(c2Dir),
                                        axis + GameWorld.getDirectionDy(c2Dir))) {
                            c1Ok = canPlaceAt(dir, s1 + (GameWorld.getDirectionDx(c1Dir) << 1),
                                    axis + (GameWorld.getDirectionDy(c1Dir) << 1));
                            c2Ok = canPlaceAt(dir, s1 + (GameWorld.getDirectionDx(c2Dir) << 1),
                                    axis + (GameWorld.getDirectionDy(c2Dir) << 1));

                            // Variant 1 when both far sides fit, 0 when only c1Dir fits and 2 when
                            // only c2Dir fits. If neither fits, the line is left as it is.
                            if (c1Ok && c2Ok) {
                                variant = 1;
                            } else if (c1Ok) {
                                variant = 0;
                            } else if (c2Ok) {
                                variant = 2;
                            } else {
                                break;
                            }

                            // Each reshaped cell gets its own slot, as its flags keep its own
                            // coast corner for save.
                            switch (dir) {
                                // dir 2 uses water slots 2, 1 or 0 for variants 0, 1 and 2, and
                                // dir 3 uses slots 3, 4 or 5.
                                case 2:
                                    int flags;
                                    flags = tiles[s1][axis].flags;
                                    tiles[s1][axis] = waterTiles[2 - variant].copy();
                                    (tiles[s1][axis]).flags = flags | 8192;
                                    break;
                                case 3:
                                    flags = tiles[s1][axis].flags;
                                    tiles[s1][axis] = waterTiles[3 + variant].copy();
                                    (tiles[s1][axis]).flags = flags | 8192;
                                    break;
                            }
                        }
                        // Only the first isFlipped cell of a line is considered, whether or not it
                        // was reshaped.
                        break;
                    }
                } while ((offA += otherAxis) < mapWidth && (offB += dirParity) < mapHeight);
            }
        }
    }

    /**
     * Seeds random creatures inside the map. Each isPlain, empty cell off the outer ring has a
     * one-in-a-hundred chance; the type is 9 or 7 with equal odds, and the waypoints come from
     * UpgradeTable.baseCosts.
     */
    private void spawnCreatures() {
        int type;

        // Cleared first, so load, which calls this after restoring objects, starts with a fresh
        // set instead of adding to the old one.
        pendingActors.removeAllElements();

        // Pre-decrementing from mapWidth - 1 makes ti run from mapWidth - 2 down to 1, which skips
        // both border columns; tj does the same for rows.
        for (int ti = mapWidth - 1; --ti > 0; ) {
            for (int tj = mapHeight - 1; --tj > 0; ) {
                if (tiles[ti][tj].isPlain() && objects[ti][tj] == null && Util.randomInt(100) == 0) {
                    switch (Util.randomInt(2)) {
                        case 0:
                            type = 9;
                            break;
                        default:
                            type = 7;
                            break;
                    }
                    Townsperson actor = Townsperson.spawn(this, type);
                    actor.tileX = ti;
                    actor.tileY = tj;
                    actor.setWaypoints(UpgradeTable.baseCosts);
                    pendingActors.addElement(actor);
                }
            }
        }
    }

    /**
     * Returns a 4-bit mask of the directions a road may take from (s1, axis). oppDir is the
     * heading the caller prefers, the direction opposite it is never offered, and oppDir is passed
     * unchanged into the recursion.
     */
    private int openDirections(int s1, int axis, int oppDir, int pathSizeX,
                               int pathSizeY, int stepsLeft, int stepsUp, int recursDepth) {
        int nx, ny, dir, oppDir2, reqType;
        int result = 0;
        int backDir = GameWorld.oppositeDirection(oppDir);
        SpriteSlot s2;
        boolean available;

        // A neighbour qualifies only when it has no object and lies outside both protected zones
        // of isNearStart; one of the three tests below must then accept it.
        for (dir = 4; --dir >= 0; ) {
            oppDir2 = GameWorld.oppositeDirection(dir);
            nx = GameWorld.getDirectionDx(dir) + s1;
            ny = GameWorld.getDirectionDy(dir) + axis;
            s2 = tiles[nx][ny];

            // reqType is the corner mask that an isFlipped neighbour must carry in its low flag
            // bits for that direction, for example 3 for dir 0.
            switch (dir) {
                case 0:
                    reqType = 3;
                    break;
                case 1:
                    reqType = 9;
                    break;
                case 2:
                    reqType = 12;
                    break;
                case 3:
                    reqType = 6;
                    break;
                default:
                    reqType = 0;
            }
            if ((dir != backDir && objects[nx][ny] == null) &&
                    !isNearStart(nx, ny, pathSizeX, pathSizeY, stepsLeft, stepsUp)) {
                available = (s2.isFlipped() && (s2.flags & 15) == reqType);
                // A cell that hasExtra can be joined when it has no link toward us yet (bit 4 +
                // oppDir2), an edge slot exists for its mask plus that link, and it has fewer than
                // three links. Example: links 0101 plus the new bit 0010 give mask 7, which has a
                // slot, while a cell that already has mask 7 has three links and is refused.
                available = ((s2.hasExtra() && (s2.flags & 16 << oppDir2) == 0
                        && edgeTiles[((s2.flags >> 4) & 15) | 1 << oppDir2] != null
                        && Util.bitCount((s2.flags >> 4) & 15) < 3) || available);
                // An isPlain neighbour counts only if, at recursDepth above 0, it has an open
                // direction of its own. This keeps roads away from cells that lead nowhere within
                // recursDepth further steps.
                available = ((s2.isPlain() && (recursDepth == 0 || openDirections(nx,
                        ny, oppDir, pathSizeX, pathSizeY, stepsLeft, stepsUp,
                        recursDepth - 1) != 0)) || available);
                if (available) {
                    result |= 1 << dir;
                }
            }
        }

        return result;
    }

    /**
     * Picks a unit of the given kind on another map whose board equals its target, preferring the
     * map nearest by squared distance between locationX/locationY. For kind 1 a larger amountAt(0)
     * wins first and distance breaks ties. Returns null when no unit qualifies.
     */
    public static Unit findNearestUnit(GameMap board, byte createType) {
        int bestId = -1;
        int bestScore = Integer.MAX_VALUE;
        Unit result = null;
        int ui = allUnits.size();
        Unit unit;
        GameMap target;
        int dx, dy, distScore;

        while (--ui >= 0) {
            target = (unit = (Unit) allUnits.elementAt(ui)).board;
            if (unit.kind != createType || unit.board != unit.target || unit.board == board) {
                continue;
            }
            // Squared distance avoids a square root; for example, map offsets (3, -4) give 25.
            distScore =
                    ((dx = target.locationX - board.locationX) * dx +
                            (dy = target.locationY - board.locationY) * dy);
            switch (createType) {
                case 1:
                    int amount;
                    amount = unit.amountAt(0);
                    // Skips the unit when the best amount so far is higher, or equal with a
                    // distance no greater. Example: amount 3 at distance 9, then amount 3 at
                    // distance 4: the second replaces the first, while amount 5 at distance 100
                    // beats both.
                    if (bestId >= amount) {
                        if (bestId != amount ||
                                bestScore <= distScore) {
                            continue;
                        }
                    }
                    bestScore = distScore;
                    bestId = amount;
                    result = unit;
                    break;
                default:
                    if (bestScore > distScore && unit != null) {
                        result = unit;
                        bestScore = distScore;
                    }
                    break;
            }
        }
        return result;
    }

    /**
     * Both contains checks make repeated registration harmless: the unit appears once in the
     * registry and once among its target map's occupants.
     */
    public static void registerUnit(Unit unit) {
        if (!allUnits.contains(unit)) {
            allUnits.addElement(unit);
        }

        if (unit.target != null && !unit.target.occupants.contains(unit)) {
            unit.target.occupants.addElement(unit);
        }
    }

    /**
     * True when the cell is isFlipped or isPlain, its neighbour in dir is isSpecial and its
     * neighbour in the opposite direction is isPlain. blendEdges uses it to test the cells beside
     * a candidate and the cells two steps beyond.
     */
    private boolean canPlaceAt(int dir, int s1, int axis) {
        int oppDir = GameWorld.oppositeDirection(dir);
        return ((tiles[s1][axis].isFlipped() ||
                tiles[s1][axis].isPlain()) &&
                tiles[GameWorld.getDirectionDx(dir) +
                        s1][GameWorld.getDirectionDy(dir) + axis].isSpecial() &&
                tiles[GameWorld.getDirectionDx(oppDir) +
                        s1][GameWorld.getDirectionDy(oppDir) + axis].isPlain());
    }

    /**
     * Tests two rectangles that generation keeps free: cols pathSizeX - 2 to pathSizeX + 3 by rows
     * pathSizeY - 6 to pathSizeY + 1, and cols stepsLeft - 1 to stepsLeft + 6 by rows stepsUp - 3
     * to stepsUp + 2. With pathSizeX 1 and pathSizeY 20, the first covers cols -1 to 4 and rows 14
     * to 21.
     */
    private static boolean isNearStart(int s1, int axis, int pathSizeX,
                                       int pathSizeY, int stepsLeft, int stepsUp) {
        return (((s1 >= pathSizeX - 2 &&
                s1 <= pathSizeX + 3) && axis >= pathSizeY - 6 &&
                axis <= pathSizeY + 1) ||
                (s1 >= stepsLeft - 1 &&
                        s1 <= stepsLeft + 6) && axis >= stepsUp - 3 &&
                axis <= stepsUp + 2);
    }

    /**
     * Returns the registry itself, so a caller that adds or removes elements changes it for every
     * map.
     */
    public static Vector getAllUnits() {
        return allUnits;
    }

    /**
     * Steps the shared tile animators once: the corner slots, the edge slots that have an
     * animator, both texture animators and both animators of each ground slot. initTiles must have
     * run, because the tables are used without null checks.
     */
    public static void disposeTiles() {
        for (int ti = 0; ti < cornerTiles.length; ti++) {
            if (cornerTiles[ti] != null) {
                (cornerTiles[ti]).primaryRef.advance();
            }
        }

        for (int ti = 0; ti < edgeTiles.length; ti++) {
            if (edgeTiles[ti] != null && (edgeTiles[ti]).primaryRef != null) {
                (edgeTiles[ti]).primaryRef.advance();
            }
        }

        roadTexture.advance();
        coastTexture.advance();

        for (int ti = 0; ti < groundTiles.length; ti++) {
            (groundTiles[ti]).primaryRef.advance();
            (groundTiles[ti]).secondaryRef.advance();
        }

    }

    /**
     * Places num rocks, numForests forests and num plants at random positions, retrying each one
     * at new positions until it fits. A feature that fails more than 100 times in a row ends its
     * own loop, and the rest of that feature type stays unplaced.
     */
    private void generateFeatures(int num, int numForests, int numPtr) {
        int attempts = 0;
        int placedLarge = 0;
        Tile feature;

        for (int ti = 0; ti < num; ti++) {
            int rockSize = 4;
            int largeFlag = 0;
            // until a large rock has been placed, only large ones are tried
            if (placedLarge == 0 || Util.randomBoolean()) {
                rockSize = 12;
                largeFlag = 1;
            }
            feature = Tile.createFloor(rockSize);
            // Clearing bit 0 puts rocks on even cells only; for example, a random 13 becomes 12.
            int rockCol = Util.randomInt(mapWidth) & ~0x1;
            int rockRow = Util.randomInt(mapHeight) & ~0x1;
            // A rock also needs distanceToNearestForest above 3, which means no isFlipped cell
            // within Manhattan distance 3.
            if (feature.fitsAt(this, rockCol, rockRow) &&
                    distanceToNearestForest(rockCol, rockRow) > 3) {
                // fitsAt is called again at the same cell directly before place, as in every
                // placement in this class.
                feature.fitsAt(this, rockCol, rockRow);
                feature.place();
                placedLarge |= largeFlag;
                attempts = 0;
            } else {
                if (++attempts > 100) {
                    (new StringBuffer(
                            "Cannot find a suitable spot for rock after ")).append(
                            attempts).append(" tries and ").append(ti).append(
                            " rocks.").toString();
                    break;
                }
                // Decrementing the index repeats this rock with a new position, so num counts
                // placed rocks, not attempts.
                ti--;
            }
        }

        attempts = 0;

        for (int ti = 0; ti < numForests; ti++) {
            feature = Tile.createDefaultTile();
            int ox = 0;
            int axis = 0;
            // Math.abs(-1) is 1, so one sample is taken and the average is that sample.
            for (int tj = 0; tj < Math.abs(-1); tj++) {
                ox += Util.randomInt(mapWidth);
                axis += Util.randomInt(mapHeight);
            }
            ox /= Math.abs(-1);
            axis /= Math.abs(-1);
            // Shifting by half the size and wrapping negatives keeps the result inside the map:
            // with width 40, a sample of 10 becomes -10 and then 30.
            ox -= (mapWidth / 2);
            axis -= (mapHeight / 2);
            if (ox < 0) {
                ox += mapWidth;
            }
            if (axis < 0) {
                axis += mapHeight;
            }
            if (feature.fitsAt(this, ox, axis)) {
                feature.fitsAt(this, ox, axis);
                feature.place();
                attempts = 0;
            } else {
                if (++attempts > 100) {
                    (new StringBuffer(
                            "Cannot find a suitable spot for forest after ")).append(
                            attempts).append(" tries and ").append(ti).append(
                            " forests.").toString();
                    break;
                }
                ti--;
            }
        }

        attempts = 0;
        // Plants may land on any cell without a spacing rule, with the same retry scheme and
        // 100-failure limit as rocks.
        for (int plantIndex = 0; plantIndex < num; plantIndex++) {
            int plantCol, plantRow;
            feature = Tile.createPlant();
            plantCol = Util.randomInt(mapWidth);
            plantRow = Util.randomInt(mapHeight);
            if (feature.fitsAt(this, plantCol, plantRow)) {
                feature.fitsAt(this, plantCol, plantRow);
                feature.place();
                attempts = 0;
            } else if (++attempts > 100) {
                (new StringBuffer(
                        "Cannot find a suitable spot for rock after ")).append(
                        attempts).append(" tries and ").append(plantIndex).append(
                        " rocks.").toString();
                break;
            } else {
                plantIndex--;
            }
        }
    }

    /**
     * Fills a diamond of sizeX by sizeY cells as two triangles that share a vertical diagonal. A
     * cell is 66 by 34 pixels, so the half sizes are 33 and 17, and col and row here are the
     * screen pixels of the object's cell.
     */
    private static void drawMarker(Graphics g, int col, int row, int sizeX,
                                   int sizeY, int colour) {
        // Moves the anchor to the diamond's bottom vertex for larger objects. For a 1x1 marker
        // nothing moves, and the diamond spans row - 34 to row and col - 33 to col + 33.
        col += (sizeX - 1) * 33;
        row += (sizeY - 1) * 17;
        g.setColor(colour);
        g.fillTriangle(col, row,
                col - sizeX * 33,
                row - sizeY * 17,
                col, row - ((sizeY * 17) << 1));
        g.fillTriangle(col, row,
                col + sizeX * 33,
                row - sizeY * 17,
                col, row - ((sizeY * 17) << 1));
    }

    /**
     * Builds terrain in passes: a random base, optional rectangles and border strips painted with
     * groundTiles[0], random blobs, corner slots around isSpecial cells, blendEdges, roads, 2x2
     * blends and finally random ground variants. polyCount sets the number of rectangles,
     * pathTries the number of roads (by absolute value) and brushSize the number of blobs.
     */
    private void generateLandscape(int polyPoints, int polyCount, int pathTries,
                                   int brushSize) {
        int polyX, polyY, polyOx, polyOy, polyW, polyH, aS;
        int sx, sy, ti, tj;
        SpriteSlot tile;
        boolean dpColDir, dpRowDir;

        for (ti = 0; ti < mapWidth; ti++) {
            for (tj = 0; tj < mapHeight; tj++) {
                tiles[ti][tj] = baseTiles[Util.randomInt(
                        baseTiles.length)];
            }

        }

        // Rectangles take 1/6 to 1/3 of each side and sit against a map corner. Both corner
        // choices flip after each rectangle, so a second one lands in the opposite corner. With
        // width 40, a rectangle is between 6 and 13 cells wide.
        if (polyCount > 0) {
            dpColDir = Util.randomBoolean();
            dpRowDir = Util.randomBoolean();
            Util.randomBoolean();

            for (; --polyCount >= 0; ) {
                polyW = Util.randomRange(mapWidth / 6,
                        mapWidth / 3);
                polyH = Util.randomRange(mapHeight / 6,
                        mapHeight / 3);
                polyOx = (dpColDir) ? 0 : mapWidth - polyW;
                polyOy = (dpRowDir) ? 0 : mapHeight - polyH;

                for (ti = polyOx + polyW; --ti >= polyOx; ) {
                    for (tj = polyOy + polyH; --tj >= polyOy; ) {
                        tiles[ti][tj] = groundTiles[0];
                    }
                }

                dpRowDir = !dpRowDir;
                dpColDir = !dpColDir;
            }
        }

        // aOx and aOy become the first and last isPlain rows of column 0, and bOx and bOy the
        // first and last isPlain columns of the last row. They bound where the two protected zones
        // of isNearStart are placed.
        int aOx = Integer.MAX_VALUE;
        int aOy = Integer.MIN_VALUE;
        int bOx = Integer.MAX_VALUE;
        int bOy = Integer.MIN_VALUE;

        for (ti = 0; ti < mapHeight; ti++) {
            if (tiles[0][ti].isPlain()) {
                aOx = Math.min(aOx, ti);
                aOy = Math.max(aOy, ti);
            }
        }

        for (ti = 0; ti < mapWidth; ti++) {
            if (tiles[ti][mapHeight - 1].isPlain()) {
                bOx = Math.min(bOx, ti);
                bOy = Math.max(bOy, ti);
            }
        }

        // Margins keep the zones inside the plain stretch; for example, plain rows 0 to 30 on
        // column 0 give a pathSizeY between 7 and 26.
        aOy -= 4;
        bOy -= 7;

        int pathSizeX = Util.randomInt(2);
        int pathSizeY = Util.randomRange(aOx + 7,
                aOy);
        int stepsLeft = Util.randomRange(bOx + 4,
                bOy);
        int stepsUp = Util.randomRange(mapHeight - 3,
                mapHeight - 1);

        int ti2;
        for (ti2 = 4; --ti2 >= 0; ) {
            // 1 << ti2 & 0xf is non-zero for every ti2 from 0 to 3, so all four borders get a
            // strip.
            if ((1 << ti2 & 0xf) != 0) {
                int dS = GameWorld.oppositeDirection(ti2);
                int dirParity = ti2 & 1;
                int otherAxis = 1 - dirParity;
                // Start corner of the border: dir 1 begins at the last column and dir 2 at the
                // last row. Odd directions then move down the column, and even ones move along the
                // row.
                polyOx = (ti2 == 1) ? mapWidth - 1 : 0;
                polyOy = (ti2 == 2) ? mapHeight - 1 : 0;

                do {
                    aS = 10;
                    ti = polyOx;
                    tj = polyOy;
                    // Skips up to 10 cells that are already isSpecial, so the strip starts where
                    // the painted area ends.
                    while (--aS >= 0 && tiles[ti][tj].isSpecial()) {
                        ti += GameWorld.getDirectionDx(dS);
                        tj += GameWorld.getDirectionDy(dS);
                    }

                    // Paints up to three cells inward. Outside the protected zones, each further
                    // cell depends on a coin flip; a zone cell ends the strip only right after the
                    // first cell.
                    for (aS = 3; --aS >= 0; ) {
                        tiles[ti][tj] = groundTiles[0];
                        ti += GameWorld.getDirectionDx(dS);
                        tj += GameWorld.getDirectionDy(dS);
                        if (isNearStart(ti, tj, pathSizeX, pathSizeY, stepsLeft,
                                stepsUp)) {
                            if (aS == 2) {
                                break;
                            }
                        } else if (Util.randomBoolean()) {
                            break;
                        }
                    }
                } while ((polyOx += otherAxis) < mapWidth && (polyOy += dirParity) < mapHeight);
            }
        }

        // Only the absolute value of pathTries is used as the road count.
        int numPtrs = Math.abs(pathTries);

        // Each blob is a cell in the middle half of the map, outside both zones, plus each of its
        // four neighbours on a separate coin flip.
        for (ti2 = 0; ti2 < brushSize; ti2++) {
            polyX = Util.randomRange(mapWidth / 4,
                    mapWidth * 3 / 4);
            polyY = Util.randomRange(mapHeight / 4,
                    mapHeight * 3 / 4);
            if (!isNearStart(polyX, polyY, pathSizeX, pathSizeY, stepsLeft,
                    stepsUp)) {
                tiles[polyX][polyY] = groundTiles[0];
                if (Util.randomBoolean()) {
                    tiles[polyX + 1][polyY] = groundTiles[0];
                }

                if (Util.randomBoolean()) {
                    tiles[polyX][polyY + 1] = groundTiles[0];
                }

                if (Util.randomBoolean()) {
                    tiles[polyX][polyY - 1] = groundTiles[0];
                }

                if (Util.randomBoolean()) {
                    tiles[polyX - 1][polyY] = groundTiles[0];
                }
            }
        }

        // For each cell that is not isSpecial, builds a mask from the three cells toward each
        // diagonal quadrant, clamped at the edges: bit 1 for +col -row, 2 for -col -row, 4 for
        // -col +row and 8 for +col +row. Example: if only (col+1, row-1) is isSpecial, the mask is
        // 1 and the cell gets corner slot 1.
        for (ti = 0; ti < mapWidth; ti++) {
            for (tj = 0; tj < mapHeight; tj++) {
                if (!tiles[ti][tj].isSpecial()) {
                    aS = 0;
                    sx = Math.min(ti + 1, mapWidth - 1);
                    sy = Math.max(tj - 1, 0);
                    if (tiles[sx][sy].isSpecial() || tiles[ti][sy].isSpecial() ||
                            tiles[sx][tj].isSpecial()) {
                        aS |= 1;
                    }
                    sx = Math.max(ti - 1, 0);
                    sy = Math.max(tj - 1, 0);
                    if (tiles[sx][sy].isSpecial() || tiles[ti][sy].isSpecial() ||
                            tiles[sx][tj].isSpecial()) {
                        aS |= 2;
                    }
                    sx = Math.max(ti - 1, 0);
                    sy = Math.min(tj + 1, mapHeight - 1);
                    if (tiles[sx][sy].isSpecial() || tiles[ti][sy].isSpecial() ||
                            tiles[sx][tj].isSpecial()) {
                        aS |= 4;
                    }
                    sx = Math.min(ti + 1, mapWidth - 1);
                    sy = Math.min(tj + 1, mapHeight - 1);
                    if (tiles[sx][sy].isSpecial() || tiles[ti][sy].isSpecial() ||
                            tiles[sx][tj].isSpecial()) {
                        aS |= 8;
                    }

                    tile = cornerTiles[aS];
                    if (tile != null) {
                        tiles[ti][tj] = tile;
                    } else if (aS != 0) {
                        // Masks without a slot (5, 10, 15) turn the cell into ground and move both
                        // indices back by two, clamped at 0, so that nearby cells are computed
                        // again against the new cell.
                        tiles[ti][tj] = groundTiles[0];
                        (new StringBuffer(
                                "Mapgen: createLandscape() pushback for: "))
                                .append(ti).append("/").append(tj).toString();
                        ti -= 2;
                        ti = Math.max(ti, 0);
                        tj -= 2;
                        tj = Math.max(tj, 0);
                    }
                }
            }

        }

        blendEdges();

        int roads = 0;

        // Each road gets up to 98 start attempts, because the counter starts at 99 and is
        // pre-decremented. If none succeeds, the remaining roads are given up.
        main_loop:
        while (roads < numPtrs) {
            int attempts = 99;

            while (--attempts != 0) {
                ti = Util.randomInt(mapWidth / 3) +
                        mapWidth / 3;
                tj = Util.randomInt(mapHeight / 3) +
                        mapHeight / 3;
                // A start needs two empty isPlain cells stacked by row. The upper one gets a
                // placeholder object, and the lower one becomes the road head edgeTiles[1].
                if (tiles[ti][tj].isPlain() && objects[ti][tj] == null &&
                        tiles[ti][tj + 1].isPlain() && objects[ti][tj + 1] == null) {
                    Tile start = Tile.createPlaceholder();
                    start.fitsAt(this, ti, tj);
                    start.place();
                    tiles[ti][++tj] = edgeTiles[1];

                    while (true) {
                        int dir = 0;
                        int best = Integer.MAX_VALUE;

                        // prefer heading towards the nearest border
                        for (int cS = 4; --cS >= 0; ) {
                            // Distances to the four borders. Because the loop counts down and the
                            // comparison is strict, a tie keeps the higher direction. Example: col
                            // 10, row 12 on a 40x40 map gives 12, 30, 28 and 10 for dirs 0 to 3,
                            // so dir 3 wins.
                            int dist = Integer.MAX_VALUE;
                            switch (cS) {
                                case 0:
                                    dist = tj;
                                    break;
                                case 1:
                                    dist = mapWidth - ti;
                                    break;
                                case 2:
                                    dist = mapHeight - tj;
                                    break;
                                case 3:
                                    dist = ti;
                                    break;
                            }

                            if (best > dist) {
                                dir = cS;
                                best = dist;
                            }
                        }

                        // Lookahead depth 4 rejects plain cells that have no onward route within
                        // four steps.
                        int open = openDirections(ti, tj, dir, pathSizeX,
                                pathSizeY, stepsLeft, stepsUp, 4);
                        // A head with no open direction ends the road where it is.
                        if (open == 0) {
                            break;
                        }

                        boolean dirOpen = (1 << dir & open) != 0;

                        // The preferred direction is kept only when it is open and a coin flip
                        // allows it; otherwise Util.findNthSetBit chooses from the open mask.
                        if (!Util.randomBoolean() || !dirOpen) {
                            dir = Util.findNthSetBit(open);
                        }

                        int back = GameWorld.oppositeDirection(dir);
                        // Adds the new link to both ends: the current cell gains bit dir and the
                        // next cell gains bit back, each combined with the links it already had,
                        // and the edge slot for each combined mask replaces the cell.
                        int links = (tiles[ti][tj].flags >> 4) & 15;
                        tiles[ti][tj] = edgeTiles[links | 1 << dir];
                        ti += GameWorld.getDirectionDx(dir);
                        tj += GameWorld.getDirectionDy(dir);
                        SpriteSlot reached = tiles[ti][tj];
                        links = (reached.flags >> 4) & 15;
                        tiles[ti][tj] = edgeTiles[1 << back | links];
                        // stop once the road joins another road or the coast
                        if (reached.hasExtra() || reached.isFlipped()) {
                            break;
                        }
                    }

                    // A road counts once it has started, however short it ends up.
                    roads++;
                    continue main_loop;
                }
            }

            break;
        }

        mergeBlendTiles();

        // Gives each isSpecial cell a random slot from groundTiles.
        for (ti = 0; ti < mapWidth; ti++) {
            for (tj = 0; tj < mapHeight; tj++) {
                if (tiles[ti][tj].isSpecial()) {
                    tiles[ti][tj] = groundTiles[Util.randomInt(
                            groundTiles.length)];
                }
            }

        }

    }

    /**
     * Walks the registry from the end, so a unit that removes itself during update does not cause
     * the next one to be skipped.
     */
    public static void tickAllUnits() {
        for (int ui = allUnits.size(); --ui >= 0; ) {
            ((Unit) allUnits.elementAt(ui)).update();
        }
    }

    /**
     * Removes the unit from the registry and, through its target map's removeUnit, from that map's
     * occupants; removeUnit also clears the unit's target and home cell.
     */
    public static void unregisterUnit(Unit unit) {
        allUnits.removeElement(unit);

        if (unit.target != null) {
            unit.target.removeUnit(unit);
        }

    }

    /**
     * Tries the border of dir 3 (column 0) and then dir 2 (last row). From each border cell it
     * steps inward up to 10 cells and places the building at the first cell where fitsAt succeeds.
     * Returns false when no cell fits.
     */
    private boolean tryPlaceBuilding(Building b) {
        boolean result = false;
        int ti, tj, offA, offB, dirParity, otherAxis, dir, steps, dS;

        for (dir = 3; dir >= 2; dir--) {
            dS = GameWorld.oppositeDirection(dir);
            dirParity = dir & 1;
            otherAxis = 1 - dirParity;
            offA = (dir == 1) ? mapWidth - 1 : 0;
            offB = (dir == 2) ? mapHeight - 1 : 0;

            do {
                tj = offB;
                ti = offA;

                steps = 10;
                while (--steps >= 0) {
                    if (b.fitsAt(this, ti, tj)) {
                        b.place();
                        return true;
                    }

                    ti += GameWorld.getDirectionDx(dS);
                    tj += GameWorld.getDirectionDy(dS);
                }

                offA += otherAxis;
            } while (offA < mapWidth && (offB += dirParity) < mapHeight);
        }

        return result;
    }

    /**
     * num and numPtr are per-cent chances per cell. Empty, isPlain, isNotHidden cells get a sprite
     * object from 127 to 135, and empty isSpecial cells get one from 136 to 139. A num of 10 fills
     * about one eligible cell in ten.
     */
    private void placeResources(int num, int numPtr) {
        int ti, tj;

        for (ti = 0; ti < mapWidth; ti++) {
            for (tj = 0; tj < mapHeight; tj++) {
                if (objects[ti][tj] == null && tiles[ti][tj].isPlain() &&
                        tiles[ti][tj].isNotHidden() && Util.randomInt(100) < num) {
                    Tile tree = Tile.createSprite(Util.randomInt(9) + 127);

                    tree.fitsAt(this, ti, tj);
                    tree.place();
                }
            }

        }

        for (ti = 0; ti < mapWidth; ti++) {
            for (tj = 0; tj < mapHeight; tj++) {
                if (objects[ti][tj] == null && tiles[ti][tj].isSpecial() &&
                        Util.randomInt(100) < numPtr) {
                    Tile pointer =
                            Tile.createSprite(Util.randomInt(4) + 136);
                    pointer.fitsAt(this, ti, tj);
                    pointer.place();
                }
            }

        }

    }

    /**
     * Manhattan distance to the nearest isFlipped cell in the 11x11 window around the cell, capped
     * at 5 when none is nearer. Example: an isFlipped cell at offset (2, -1) gives 3.
     */
    private int distanceToNearestForest(int col, int row) {
        int originX, originY, result = 5;

        for (originX = -5; originX <= 5; originX++) {
            for (originY = -5; originY <= 5; originY++) {
                if (isInBounds(col + originX, row + originY) &&
                        tiles[col + originX][row + originY].isFlipped()) {
                    result =
                            Math.min(result, Math.abs(originX) + Math.abs(originY));
                }
            }
        }

        return result;
    }

    /**
     * Returns the state's buildings from getBuildingsOfType, followed by units on this map that
     * have capacity, are idle and share the state. The Vector is new on each call.
     */
    public final Vector collectUnitsByType(int state) {
        Vector result = getBuildingsOfType(state);

        for (int ui = allUnits.size(); --ui >= 0; ) {
            Unit unit = (Unit) allUnits.elementAt(ui);
            if (unit.board == this && unit.capacity() > 0 && unit.isIdle() &&
                    unit.state == state) {
                result.addElement(unit);
            }
        }

        return result;
    }

    /**
     * Handles the flags set by markDirty. A tile change clears the render cache, refreshes every
     * object's connections and recomputes building power, posting or removing popup 1 for state-0
     * buildings that lose or regain power. A path change recomputes which powered buildings reach
     * each type-1 building.
     */
    public final void updateDirtyState() {
        int si;

        if (dirtyTiles) {
            dirtyTiles = false;
            renderCache.clear();
            for (si = objects.length; --si >= 0; ) {
                Tile[] column = objects[si];
                for (int i2 = column.length; --i2 >= 0; ) {
                    if (column[i2] != null) {
                        column[i2].updateConnections(this);
                    }
                }
            }

            for (si = structures.size(); --si >= 0; ) {
                Building b = (Building) structures.elementAt(si);
                boolean oldPower = b.powered;
                b.updatePower();

                if (b.state == 0) {
                    if (oldPower && !b.powered) {
                        PopupManager.addPopup((byte) 1, b, true);
                    } else if (!oldPower && b.powered) {
                        PopupManager.removePopup((byte) 1, b);
                    }
                }
            }

        }

        if (dirtyPaths) {
            dirtyPaths = false;

            // spareIndex is rebuilt from zero as a bit set, where bit n means a powered building
            // of type n reaches this building.
            for (si = structures.size(); --si >= 0; ) {
                (((Building) structures.elementAt(si))).spareIndex = 0;
            }

            for (int ti = structures.size(); --ti >= 0; ) {
                Building src = (Building) structures.elementAt(ti);

                if (src.powered) {
                    int maxDistToUpgrade = src.getStat(9);
                    if (maxDistToUpgrade != 0) {
                        int w = src.getStat(10);
                        int h = src.getStat(11);
                        // Centres are posX + w/2 and posY - h/2. Example: a 2x2 source at (10, 10)
                        // has its centre at (11, 9); with range 3, a 2x2 target counts when its
                        // centre is within 5 columns and 5 rows of that.
                        int cx = src.posX + w / 2;
                        int cy = src.posY - h / 2;

                        for (int tj = structures.size(); --tj >= 0; ) {
                            Building dst = (Building) structures.elementAt(tj);
                            if (dst.buildingType == 1) {
                                int w2 = dst.getStat(10);
                                int h2 = dst.getStat(11);
                                int dcx = dst.posX + w2 / 2;
                                int dcy = dst.posY - h2 / 2;

                                if (Math.abs(dcx - cx) <= w2 + maxDistToUpgrade &&
                                        Math.abs(dcy - cy) <= h2 + maxDistToUpgrade) {
                                    dst.spareIndex |= 1 << src.buildingType;
                                }

                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Counts units whose target is this map, unlike countUnitsOwnedBy, which goes by board.
     */
    public final int countUnitsOfType(int state) {
        int numOfThis = 0;

        for (int ti = allUnits.size(); --ti >= 0; ) {
            Unit u = (Unit) allUnits.elementAt(ti);
            if (u.target == this && u.state == state) {
                numOfThis++;
            }
        }

        return numOfThis;
    }

    public final void updateEffects() {
        for (int ti = effects.size(); --ti >= 0; ) {
            ((Townsperson) effects.elementAt(ti)).update();
        }
    }

    /**
     * Adds column 2 of each tier's stats, then starts an event with a chance of about 1 in 1000 /
     * (population * 1.2). Example: population 5 gives 6 and a 1-in-166 draw; population 0 gives no
     * event.
     */
    public final void spawnRandomEvent() {
        int population = 0;
        int ti = UpgradeTable.getTierCount();
        while (--ti >= 0) {
            population += populationStats[ti][2];
        }

        int chance = (population * 10 * 120) / 1000;

        if (chance == 0 || Util.randomInt(1000 / chance) != 0) {
            return;
        }

        // Visits every building once, in wrap-around order from a random offset; for example, four
        // buildings with offset 2 are tried as 1, 0, 3, 2. The first building of type 1 found
        // becomes the home of a new type-1 townsperson.
        int count = structures.size();
        int at = Util.randomInt(count);
        int attempt = count;
        Building created;
        do {
            attempt--;
            if (attempt < 0) {
                created = null;
                break;
            }
            created = (Building) structures.elementAt((attempt + at) % count);
        } while (created.buildingType != 1);

        if (created != null) {
            Townsperson actor = Townsperson.spawn(this, 1);
            actor.tileX = created.posX;
            actor.tileY = created.posY;
            actor.setHome(created);
            actor.setWaypoints(UpgradeTable.extraFlags);
        }

    }

    /**
     * After this call, drawMinimap and drawBadge need buildMinimapImage to run again.
     */
    public final void clearMinimapImage() {
        minimapImage = null;
    }

    /**
     * Sums column 0 over all five rows, whereas save and load handle only getTierCount rows.
     */
    public final int getTotalPopulation() {
        int ti = populationStats.length;
        int hh = 0;
        while (--ti >= 0) {
            hh += populationStats[ti][0];
        }

        return hh;
    }

    public final boolean hasClaims() {
        return claimTimes.size() != 0;
    }

    public final int getAllowedMask() {
        return allowedMask;
    }

    public final void setAllowedMask(int allowed) {
        allowedMask = allowed;
    }

    /**
     * Sums the amounts of queued jobs of this kind whose destination is the target's grid cell,
     * whether or not they have started moving.
     */
    public final int countPendingAt(Piece target, int kind) {
        int total = 0;
        int[] job;
        for (int ti = pendingJobs.size(); --ti >= 0; ) {
            job = (int[]) pendingJobs.elementAt(ti);
            if ((job[5]) == kind && (job[3]) == target.getGridX() &&
                    (job[4]) == target.getGridY()) {
                total += (job[0]);
            }
        }

        return total;
    }

    /**
     * Chooses among claimed buildings that can connect to the worker's home. The score is path
     * length / 5, minus the claim's age in 12000-tick units, minus ten times the fill ratio, plus
     * 50 when the pool for slot 0 is at resourceCap; the lowest score wins.
     */
    public final Building findBuildingFor(Townsperson worker) {
        Enumeration iter = claimTimes.keys();
        Building bestReverse = null;
        int bestBait = Integer.MAX_VALUE;

        while (iter.hasMoreElements()) {
            Building candidate = (Building) iter.nextElement();
            if (!candidate.canConnectTo(worker.home)) {
                continue;
            }
            // Example: path length 20, claimed 24000 ticks ago, 5 of 10 stored: 4 - 2 - 5 = -3.
            int candidateFavorited =
                    (GameWorld.ticks - ((Integer) claimTimes.get(candidate)).intValue()) /
                            12000;
            int baitBonus = 0;
            BoardPath bt =
                    BoardPath.findPath(this, worker.home.getGridX(),
                            worker.home.getGridY(),
                            candidate.getGridX(), candidate.getGridY(), 1);
            // Candidates without a path from the home are skipped entirely.
            if (bt != null && bt.hasPath()) {
                baitBonus += bt.length / 5;
                baitBonus -= candidateFavorited;
                if (candidate.getCapacity() > 0) {
                    baitBonus -=
                            (candidate.totalResource()) * 10 / candidate.getCapacity();
                }
                if (ResourcePool.getAmount(candidate.getSlotValue(0)) >=
                        ResourcePool.resourceCap) {
                    baitBonus += 50;
                }
                if (bestReverse == null ||
                        baitBonus < bestBait) {
                    bestReverse = candidate;
                    bestBait = baitBonus;
                }
            }
        }

        // The winner leaves claimTimes and joins claimedBuildings, so markClaimed does not add it
        // again until releaseBuilding.
        if (bestReverse != null) {
            releaseBuilding(bestReverse);
            claimedBuildings.addElement(bestReverse);
        }
        return bestReverse;
    }

    /**
     * Draws the visible part of the map in layers: ground, object links, screen overlays, objects
     * together with the townspeople on each cell, building icons, units and travelling jobs.
     * flagged is cleared first, and only buildings whose flag is set again before the icon pass
     * get icons.
     */
    public final void render(Graphics g) {
        for (int si = 0; si < structures.size(); si++) {
            ((Building) structures.elementAt(si)).flagged = false;
        }

        int camX = cameraX;
        int camY = cameraY;
        // Inverts the projection x = (col + row) * 33, y = (row - col) * 17: half of x minus y is
        // about 33 * col, and half of x plus y is about 33 * row. The margins of 1 and 3 cells
        // start drawing off screen.
        int startCol = (camX / 2 - camY) / 33 - 1;
        int startRow = (camX / 2 + camY) / 33 - 3;
        // Each line walks diagonally, with col and row both rising, and moves 66 pixels right per
        // cell; lines are 17 pixels apart. Even lines shift the next start by lowering lineCol and
        // odd lines by raising lineRow, so line starts zigzag by half a cell and odd lines draw
        // one extra cell.
        int rowLength = Gfx.width / 66 + 5;
        int rowCount = Gfx.height / 17 + 7;
        int lineCol, lineRow, line, odd, count, col, row, sx, sy;

        // ground layer
        lineCol = startCol;
        lineRow = startRow;
        for (line = 0; line < rowCount; line++) {
            odd = line & 1;
            count = rowLength + odd;
            row = lineRow;
            col = lineCol;

            while (--count >= 0) {
                sx = (col + row) * 33 - cameraX;
                sy = (row - col) * 17 - cameraY;

                if (isInBounds(col, row)) {
                    SpriteSlot tile = tiles[col][row];
                    // Blend slots cover 2x2 blocks and are drawn only at the even corner; other
                    // slots are drawn on every cell.
                    if ((tile.flags & 4096) == 0 ||
                            (col & 1) == 0 && (row & 1) == 0) {
                        tile.emit(g, sx, sy);
                    }
                } else {
                    // Outside the map a ground slot is chosen from col + row, so the same cell
                    // shows the same slot every frame.
                    groundTiles[(col + row + 8) % groundTiles.length].emit(g, sx, sy);
                }

                col++;
                row++;
            }

            if (odd == 0) {
                lineCol--;
            } else {
                lineRow++;
            }
        }

        // links between connected objects
        lineCol = startCol;
        lineRow = startRow;
        for (line = 0; line < rowCount; line++) {
            odd = line & 1;
            count = rowLength + odd;
            row = lineRow;
            col = lineCol;

            while (--count >= 0) {
                sx = (col + row) * 33 - cameraX;
                sy = (row - col) * 17 - cameraY;

                links:
                {
                    if (isInBounds(col, row)) {
                        Tile object = objects[col][row];
                        if (object != null && object.linkMask != 0) {
                            int sprite = object.spriteId;
                            // Only kinds 112 and 128 (sprite taken from difficulty) and kind 192
                            // (its own sprite) draw links; other kinds leave the labelled block.
                            // One frame is drawn per set bit of linkMask, with frame number
                            // direction << 4.
                            switch (object.kind) {
                                case 112:
                                case 128:
                                    sprite = object.board.difficulty + 39;
                                    break;
                                case 192:
                                    break;
                                default:
                                    break links;
                            }
                            for (int tj = 0; tj < 4; tj++) {
                                if ((object.linkMask & (1 << tj)) != 0) {
                                    Gfx.drawSprite(g, sx, sy, sprite, tj << 4);
                                }
                            }
                        }
                    }
                }

                row++;
                col++;
            }

            if (odd == 0) {
                lineCol--;
            } else {
                lineRow++;
            }
        }

        // Screen 4 draws overlays and then falls through to screen 5's grid lines. Screen 6 marks
        // either the cursor cell or the dragged rectangle.
        switch (HG.getScreenId()) {
            case 4:
                MapInputHandler.drawOverlays(g);
            case 5:
                g.setColor(0);
                // One black line per column and one per row across the whole map, mapWidth +
                // mapHeight lines in all.
                for (int ti = 0; ti < mapWidth; ti++) {
                    g.drawLine(((ti - 1) * 33 - cameraX),
                            (-1 - ti) * 17 - cameraY,
                            ((mapHeight + ti) * 33 - cameraX),
                            (mapHeight - ti) * 17 - cameraY);
                }

                for (int ti = 0; ti < mapHeight; ti++) {
                    g.drawLine(((ti - 1) * 33 - cameraX),
                            (ti + 1) * 17 - cameraY,
                            ((mapWidth + ti) * 33 - cameraX),
                            (ti - mapWidth) * 17 - cameraY);
                }

                break;
            case 6:
                if (MapInputHandler.pressTileX == -1) {
                    if (MapInputHandler.isScrollActive()) {
                        Gfx.drawSprite(g,
                                ((MapInputHandler.tileX + MapInputHandler.tileY) *
                                        33 - cameraX),
                                ((MapInputHandler.tileY - MapInputHandler.tileX) *
                                        17 - cameraY), 46, 16);
                    }
                    break;
                }

                // The rectangle between the press cell and the current cell is normalised so that
                // the loops run low to high, with both ends included.
                int minX = ((MapInputHandler.pressTileX <
                        MapInputHandler.tileX) ? MapInputHandler.pressTileX :
                        MapInputHandler.tileX);
                int maxX = ((MapInputHandler.pressTileX <
                        MapInputHandler.tileX) ? MapInputHandler.tileX :
                        MapInputHandler.pressTileX);
                int minY = ((MapInputHandler.pressTileY <
                        MapInputHandler.tileY) ? MapInputHandler.pressTileY :
                        MapInputHandler.tileY);
                int maxY = ((MapInputHandler.pressTileY <
                        MapInputHandler.tileY) ? MapInputHandler.tileY :
                        MapInputHandler.pressTileY);

                for (; minX <= maxX; minX++) {
                    for (int i2 = minY; i2 <= maxY; i2++) {
                        Gfx.drawSprite(g,
                                (minX + i2) * 33 -
                                        cameraX,
                                (i2 - minX) * 17 -
                                        cameraY, 46, 16);
                    }
                }
                break;
            default:
                break;
        }

        // objects and the townspeople standing on each cell
        lineCol = startCol;
        lineRow = startRow;
        for (line = 0; line < rowCount; line++) {
            odd = line & 1;
            count = rowLength + odd;
            row = lineRow;
            col = lineCol;

            while (--count >= 0) {
                if (isInBounds(col, row)) {
                    sx = (col + row) * 33 - cameraX;
                    sy = (row - col) * 17 - cameraY;

                    Tile tile = objects[col][row];
                    if (tile != null) {
                        draw_object:
                        switch (HG.getScreenId()) {
                            case 4:
                            case 5:
                            case 6:
                                // On screens 4 to 6, kinds 32 to 38 that belong to a structure
                                // draw as a one-cell marker, and kind 112 draws as a marker the
                                // size of its building, coloured by the top byte of stat 1. Fixed
                                // objects are hidden on screens 4 and 5.
                                switch (tile.kind) {
                                    case 32:
                                    case 33:
                                    case 34:
                                    case 35:
                                    case 36:
                                    case 37:
                                    case 38:
                                        if (tile.structure != null) {
                                            drawMarker(g, sx, sy, 1, 1, 16771214);
                                            break draw_object;
                                        }
                                        break;
                                    case 112: {
                                        int w = tile.structure.getStat(10);
                                        int h = tile.structure.getStat(11);
                                        int colour;
                                        // Masking off the low 24 bits leaves only the top byte;
                                        // for example, 0x02000000 (33554432) selects the second
                                        // colour.
                                        switch (tile.structure.getStat(1) & ~0xffffff) {
                                            case 16777216:
                                                colour = 16544802;
                                                break;
                                            case 33554432:
                                                colour = 16767804;
                                                break;
                                            case 50331648:
                                                colour = 4360702;
                                                break;
                                            case 67108864:
                                                colour = 829074;
                                                break;
                                            default:
                                                colour = 12003368;
                                                break;
                                        }
                                        drawMarker(g, sx, sy, w, h, colour);
                                        break draw_object;
                                    }
                                    default:
                                        break;
                                }

                                if (tile.isFixed() && HG.getScreenId() != 6) {
                                    break;
                                }
                                tile.drawAt(g, sx, sy);
                                break;
                            default:
                                tile.drawAt(g, sx, sy);
                                break;
                        }
                    }

                    Townsperson[] column = actorGrid[col];
                    // Keeps the cell's list ordered by offsetY before drawing, so townspeople with
                    // a lower offsetY are drawn first.
                    Townsperson first = actorGrid[col][row];
                    if (first != null) {
                        // sort the cell's list by offsetY
                        Townsperson pawn = first;
                        while (pawn != null) {
                            // Swaps a pawn with the following one when that one's offsetY is
                            // smaller, then resumes one element before the pair, so the smaller
                            // value keeps moving forward. Example: 5, 3, 1 becomes 3, 5, 1, then
                            // 3, 1, 5, then 1, 3, 5.
                            if (pawn.nextInCell != null &&
                                    pawn.nextInCell.offsetY < pawn.offsetY) {
                                if (pawn.prevInCell != null) {
                                    (pawn.prevInCell).nextInCell =
                                            pawn.nextInCell;
                                }

                                (pawn.nextInCell).prevInCell = pawn.prevInCell;
                                pawn.prevInCell = pawn.nextInCell;
                                Townsperson following =
                                        (pawn.nextInCell).nextInCell;
                                (pawn.nextInCell).nextInCell = pawn;
                                pawn.nextInCell = following;
                                if (following != null) {
                                    following.prevInCell = pawn;
                                }

                                if ((pawn.prevInCell).prevInCell != null) {
                                    pawn = (pawn.prevInCell).prevInCell;
                                }
                                continue;
                            }
                            pawn = pawn.nextInCell;
                        }

                        // Swaps can move another townsperson ahead of the old head, so the head is
                        // found again by walking back.
                        while (first.prevInCell != null) {
                            first = first.prevInCell;
                        }
                    }
                    // Stores the head back so that actorGrid keeps pointing at the first element
                    // of the list.
                    column[row] = first;

                    for (Townsperson temp2 = first;
                         temp2 != null; temp2 = temp2.nextInCell) {
                        temp2.draw(g, sx, sy);
                    }
                }

                row++;
                col++;
            }

            if (odd == 0) {
                lineCol--;
            } else {
                lineRow++;
            }
        }

        for (int bi = 0; bi < structures.size(); bi++) {
            Building building = (Building) structures.elementAt(bi);
            if (building.flagged) {
                // Drops entries older than 5000 ticks from the three parallel lists together;
                // decrementing ei reads again the slot that shifted down into place.
                if (building.valueMap.size() > 0) {
                    for (int ei = 0; ei < building.stampMap.size(); ei++) {
                        if (GameWorld.ticks - building.stampMap.get(ei) > 5000) {
                            building.indexMap.removeAt(ei);
                            building.valueMap.removeAt(ei);
                            building.stampMap.removeAt(ei);
                            ei--;
                        }
                    }
                }

                // The icon anchor is the building's cell raised by (w + h) * 34 / 4 pixels, for
                // example 17 pixels for a 1x1 building.
                sx = building.posX * 33 + building.posY * 33 - cameraX;
                sy = building.posY * 17 - building.posX * 17 - cameraY -
                        (building.getStat(10) + building.getStat(11)) * 34 / 4;
                if (building.assignment != null) {
                    building.assignment.draw(g, sx, sy);
                } else if (building.state == 2) {
                    if (building.getStat(15) != 0) {
                        Gfx.drawSprite(g, sx, sy, 168, building.state);
                    }
                } else {
                    // Icon bits: bits 1 to 3 for modes 1 to 3, bit 4 when unpowered, bit 5 for a
                    // type-1 building whose level state is 2, and bit 6 when a storage slot
                    // reaches capacity.
                    int icons = 0;
                    if (building.assignment != null) {
                        icons = 128;
                    } else {
                        switch (building.mode) {
                            case 1:
                            case 2:
                            case 3:
                                icons = 1 << building.mode | 0;
                                break;
                        }
                        if (!building.powered) {
                            icons |= 16;
                        }

                        switch (building.buildingType) {
                            case 1:
                                if (GameWorld.getLevelState(building.level) == 2) {
                                    icons |= 32;
                                }
                                break;
                        }

                        // flag a storage building once any of its slots is full
                        if (building.usesOwnStorage()) {
                            int slot = building.getSlotCount();
                            while (--slot >= 0) {
                                if (ResourcePool.getCount(building.getSlotValue(slot)) >=
                                        building.getCapacity()) {
                                    icons |= 64;
                                    break;
                                }
                            }
                        }
                    }

                    // Icons sit in a row centred on the anchor; for example, three icons start one
                    // icon width left of it. The row bobs with the sine and cosine of the frame
                    // counter, scaled by 3/65536 and 2/65536, and the phase includes the
                    // building's position so that nearby buildings do not move together.
                    if (icons != 0) {
                        int iconWidth = Gfx.getSpriteWidth(109);
                        int wobbleY = Util.sinFixed(
                                HG.frameCounter + building.posX * 205887 / 5 +
                                        building.posY * 205887 / 3);
                        int phase = HG.frameCounter + building.posX * 205887 / 5;
                        int baseX = Util.cosFixed(building.posY * 205887 / 3 + phase) *
                                2 / 65536 + sx;
                        int iconY = sy + wobbleY * 3 / 65536;
                        int iconX = baseX -
                                (Util.bitCount(icons) - 1) * iconWidth / 2;

                        // bit tracks the position of the bit just shifted out, and bits 1 to 7 map
                        // to sprites 105, 107, 106, 104, 108, 109 and 110.
                        for (int bit = 0; icons != 0; icons >>= 1) {
                            if ((icons & 1) != 0) {
                                int sprite = -1;
                                switch (bit) {
                                    case 1:
                                        sprite = 105;
                                        break;
                                    case 2:
                                        sprite = 107;
                                        break;
                                    case 3:
                                        sprite = 106;
                                        break;
                                    case 4:
                                        sprite = 104;
                                        break;
                                    case 5:
                                        sprite = 108;
                                        break;
                                    case 6:
                                        sprite = 109;
                                        break;
                                    case 7:
                                        sprite = 110;
                                        break;
                                }

                                Gfx.drawImage(g, iconX, iconY, sprite);
                                iconX += iconWidth;
                            }

                            bit++;
                        }
                    }
                }
            }
        }

        // Units on this board are drawn after every cell layer, at their grid cells.
        for (int ui = allUnits.size(); --ui >= 0; ) {
            Unit p = (Unit) allUnits.elementAt(ui);
            if (p.board == this) {
                int px = p.getGridX();
                int py = p.getGridY();
                p.drawAt(g, (px + py) * 33 - cameraX, (py - px) * 17 - cameraY);
            }
        }

        // Each job's position is interpolated between its source and destination cells by elapsed
        // over duration. Kind 0 uses image 112 and other kinds image 111, with the amount drawn 26
        // pixels above.
        for (int ji = pendingJobs.size(); --ji >= 0; ) {
            int[] job = (int[]) pendingJobs.elementAt(ji);
            int elapsed = job[7];
            int duration = job[6];
            int amount = job[0];
            int fromX = job[1];
            int fromY = job[2];
            int toX = job[3];
            int toY = job[4];
            int kind = job[5];
            int jx = Util.interpolate(0, (fromX + fromY) * 33, (toX + toY) * 33,
                    elapsed, duration) - cameraX;
            int jy = Util.interpolate(0, (fromY - fromX) * 17, (toY - toX) * 17,
                    elapsed, duration) - cameraY;
            Gfx.drawImage(g, jx, jy, kind == 0 ? 112 : 111);
            Gfx.drawNumber(g, jx, jy - 26, amount, 3);
        }

    }

    /**
     * Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, so (col, row) is the centre of the image.
     */
    public final void drawMinimap(Graphics g, int col, int row) {
        g.drawImage(minimapImage, col, row, 3);
    }

    /**
     * Writes the map in the order load reads it: size, tile flags, loose objects, buildings,
     * population, then settings and name. Jobs in flight are first delivered to their destination,
     * or back to their source if the destination is gone, and then dropped.
     */
    public final void save(DataOutputStream dos) throws IOException {
        int oi, si;
        Tile t;

        // deliver in-flight jobs before they are dropped
        for (oi = pendingJobs.size(); --oi >= 0; ) {
            int[] job = (int[]) pendingJobs.elementAt(oi);
            Piece pc1 = getEntityAt(job[3], job[4]);
            if (pc1 == null) {
                pc1 = getEntityAt(job[1], job[2]);
            }

            if (pc1 != null) {
                pc1.addAmount(job[0], job[5]);
            }
        }

        pendingJobs.removeAllElements();
        // Sizes are written as bytes and load reads them with readByte, so each must lie between 1
        // and 127.
        dos.writeByte(mapWidth);
        dos.writeByte(mapHeight);
        // Only flags are stored. load picks the slots again from these bits, so random variants
        // and blends come out new.
        for (int ti = 0; ti < tiles.length; ti++) {
            for (int tj = 0; tj < tiles[ti].length; tj++) {
                dos.writeShort((tiles[ti][tj]).flags);
            }
        }

        for (int ti = 0; ti < objects.length; ti++) {
            for (int tj = 0; tj < objects[ti].length; tj++) {
                // Objects owned by a building are covered by the building records. One short is
                // written per cell, -1 for no object or an unsaved kind, and kind 64 adds its size
                // as an int.
                if (objects[ti][tj] != null &&
                        objects[ti][tj].structure == null) {
                    t = objects[ti][tj];
                    switch (t.kind) {
                        case 37:
                            dos.writeShort(t.structure == null ?
                                    t.kind : -1);
                            break;
                        case 48:
                        case 49:
                        case 80:
                        case 160:
                        case 161:
                        case 192:
                            dos.writeShort(t.kind);
                            break;
                        case 64:
                            dos.writeShort(t.kind);
                            dos.writeInt(t.size);
                            break;
                        default:
                            dos.writeShort(-1);
                    }
                } else {
                    dos.writeShort(-1);
                }
            }
        }

        // Per building: type, level, origin level, state, position and resource stock, then
        // optional fields whose presence depends on stat 15, stat 14 and flag 262144, so a reader
        // has to apply the same tests.
        dos.writeInt(structures.size());
        Building building;

        for (oi = 0; oi < structures.size(); oi++) {
            building = (Building) structures.elementAt(oi);
            dos.writeByte(building.buildingType);
            dos.writeByte(building.level);
            dos.writeByte(building.originLevel);
            dos.writeByte(building.state);
            dos.writeByte(building.posX);
            dos.writeByte(building.posY);
            int re;

            re = (building.resourceStock == null ?
                    0 : building.resourceStock.length);
            dos.writeByte(re);
            for (si = 0; si < re; si++) {
                dos.writeInt(building.resourceStock[si]);
            }

            if (building.getStat(15) > 0) {
                dos.writeByte(building.assignment == null ?
                        building.amountAt(building.state) : 0);

            }

            if (building.getStat(14) != 0) {
                dos.writeByte(building.parts.length);
                // The count written is parts.length, while the records start at index 1.
                for (si = 1; si < building.parts.length; si++) {
                    dos.writeShort((building.parts[si]).kind);
                    dos.writeByte((building.parts[si]).getGridX());
                    dos.writeByte((building.parts[si]).getGridY());
                    dos.writeInt((building.parts[si]).flags);
                    dos.writeInt((building.parts[si]).size);
                    dos.writeInt((building.parts[si]).altSprite);
                }

            }

            if (building.hasFlag(262144)) {
                dos.writeInt(building.parts[0].size);
            }
        }

        // Only column 0 of the first getTierCount rows is stored.
        for (int ti = 0; ti < UpgradeTable.getTierCount(); ti++) {
            dos.writeShort(populationStats[ti][0]);
        }

        dos.writeBoolean(fogOfWar);
        dos.writeInt(allowedMask);
        dos.writeByte(difficulty);
        dos.writeByte(mapLevel);
        dos.writeByte(locationX);
        dos.writeByte(locationY);
        dos.writeByte(offsetX);
        dos.writeByte(offsetY);
        dos.writeUTF(name);
    }

    /**
     * Generates a new map. x and y become its location, radius the road count, objRadius the
     * number of blobs, unitSpeed the rock and plant count, coefficient the forest count, and
     * treeChance and shoreChance the per-cent chances in placeResources.
     */
    public final void initialize(String name, int width, int height, int x,
                                 int y, int radius, int objRadius, int unitSpeed,
                                 int coefficient, int treeChance, int shoreChance) {
        GameWorld.setCurrentTown(this);

        // Load progress reaches 25 percent when the last town starts; for example, town 2 of 4
        // reports 12.
        HG.setLoadProgress(
                GameWorld.indexOfTown(this) * 25 / GameWorld.getTownCount());

        this.name = name;
        mapWidth = width;
        mapHeight = height;
        locationX = (byte) x;
        locationY = (byte) y;
        offsetX = (byte) Util.randomRange(-100, 100);
        offsetY = (byte) Util.randomRange(-100, 100);

        // Grids are sized [width][height], which matches the checks in isInBounds.
        tiles = new SpriteSlot[width][height];
        objects = new Tile[width][height];
        actorGrid = new Townsperson[width][height];
        new Vector();
        initTiles();

        // The steps run in this order because placeResources and spawnCreatures only use cells
        // that still have no object. polyCount is 0 or 1.
        generateLandscape(15, Util.randomInt(2), radius, objRadius);
        generateFeatures(unitSpeed, coefficient, -1);
        placeResources(treeChance, shoreChance);
        spawnCreatures();
    }

    /**
     * Puts a sign object on every path cell where one fits, then runs command 0 unless
     * TaskQueue.step is 2. A null or empty path does nothing.
     */
    public final void revealPath(BoardPath fr) {
        if (fr == null || !fr.hasPath()) {
            return;
        }

        int fi = 0;
        for (; fi < fr.length; fi++) {
            int tx2 = fr.xs.get(fi);
            int ty2 = fr.ys.get(fi);
            Widget tp2 = Tile.createSign();

            if (tp2.fitsAt(this, tx2, ty2)) {
                tp2.place();
            }

        }

        if (TaskQueue.step != 2) {
            CommandActions.runCommand(0);
        }

    }

    public final void markDirty(boolean tiles, boolean paths) {
        dirtyTiles |= tiles;
        // A tile change also sets dirtyPaths, because the range pass counts only powered buildings
        // and the tile pass recomputes power. Both flags stay set until updateDirtyState runs.
        dirtyPaths |= (tiles | paths);
    }

    /**
     * Returns the last-listed occupant of kind 1 in state 2, or null.
     */
    public final Unit findFreeSettler() {
        for (int ui = occupants.size(); --ui >= 0; ) {
            Unit u = (Unit) occupants.elementAt(ui);
            if (u.kind == 1 && u.state == 2) {
                return u;
            }

        }
        return null;
    }

    public final void updateOrders() {
        for (int ui = 0; ui < pendingActors.size(); ui++) {
            ((Townsperson) pendingActors.elementAt(ui)).update();
        }

    }

    /**
     * Renders terrain and objects into a square isometric pixel buffer of side (w + h + 2) * 3,
     * three pixels per cell, then shrinks it fourfold by averaging opaque pixels into an RGB
     * image. Example: a 20x20 map gives a 126-pixel buffer and a 31x31 image.
     */
    public final void buildMinimapImage() {
        minimapWidth = 45;
        minimapHeight = 45;
        int fullWidth = (mapWidth + mapHeight + 2) * 3;
        int fullHeight = (mapWidth + mapHeight + 2) * 3;
        int[][] ia = new int[fullWidth][fullHeight];

        for (int x = 0; x < mapWidth; x++) {
            for (int y = 0; y < mapHeight; y++) {
                SpriteSlot tile = tiles[x][y];
                Tile obj = objects[x][y];
                int color;

                // isSpecial cells get 255, which has no alpha bits, so the downsampling treats
                // them as transparent. Other cells are opaque, and plain land is shaded by
                // distanceToNearestForest.
                if (tile.isSpecial()) {
                    color = 255;
                } else if (tile.isFlipped() || tile.hasExtra()) {
                    color = -8441088;
                } else {
                    color = Gfx.blendColor(-8441088, -2973601,
                            distanceToNearestForest(x, y), 5);
                    color |= 0xFF000000;
                }

                if (obj != null) {
                    if (obj.isSolid()) {
                        color = -6250336;
                    } else {
                        switch (obj.kind) {
                            case 112:
                            case 128:
                                color = -11788800;
                                break;
                        }
                    }
                }

                // Cell (x, y) maps to buffer column (x + y) * 3 and buffer row (y - x) * 3 plus
                // half the height, so the map appears as a diamond.
                int a = (x + y) * 3;
                int b = (y - x) * 3 + fullHeight / 2;

                // a failed write ends the tile's block
                block:
                for (int i = 0; i < 3; i++) {
                    for (int j = 0; j < 3; j++) {
                        try {
                            // Each step writes two horizontally adjacent pixels along a diagonal.
                            // A write outside the buffer throws, which ends that cell's block.
                            ia[a + i + j][b + j - i] = color;
                            ia[a + i + j + 1][b + j - i] = color;
                        } catch (Throwable thr) {
                            break block;
                        }
                    }
                }
            }
        }

        int imageWidth = fullWidth / 4;
        int imageHeight = fullHeight / 4;
        int[][] smallImage = new int[imageWidth][imageHeight];
        int[] imageData;

        for (int i = imageWidth; --i >= 0; ) {
            for (int j = imageHeight; --j >= 0; ) {
                int couWhite = 0;
                int sumR = 0, sumG = 0, sumB = 0;

                for (int sx = 4; --sx >= 0; ) {
                    for (int sy = 4; --sy >= 0; ) {
                        int sc = ia[(i << 2) + sx][(j << 2) + sy];
                        if ((~0xFFFFFF & sc) != 0) {
                            sumR += (sc >> 16) & 255;
                            sumG += (sc >> 8) & 255;
                            sumB += sc & 255;
                            couWhite++;
                        }
                    }
                }

                // A pixel of the small image is set only when at least 8 of its 16 source pixels
                // are opaque, and then their colour channels are averaged; otherwise it stays 0,
                // which is transparent.
                if (couWhite >= 8) {
                    smallImage[i][j] = 0xFF000000 | ((sumR / couWhite) << 16) | ((sumG / couWhite) << 8) | (sumB / couWhite);
                }
            }
        }

        // Transposes into row-major order, as Image.createRGBImage expects, with alpha processing
        // turned on.
        imageData = new int[imageWidth * imageHeight];
        for (int i = imageWidth; --i >= 0; ) {
            for (int j = imageHeight; --j >= 0; ) {
                imageData[j * imageWidth + i] = smallImage[i][j];
            }
        }

        minimapImage = Image.createRGBImage(imageData, imageWidth, imageHeight, true);
    }

    /**
     * Draws the level badge a third of the minimap height below the given point. One stacked
     * marker per state-0 unit goes to its right and one per state-2 unit to its left, each 2
     * pixels up and along from the previous marker.
     */
    public final void drawBadge(Graphics g, int col, int row) {
        row += minimapImage.getHeight() / 3;
        Gfx.drawSprite(g, col, row, 168, mapLevel);
        int badgeWidth = Gfx.getSpriteWidth(168);

        int own = countUnitsOwnedBy(0);
        int enemy = countUnitsOwnedBy(2);
        while (--own >= 0) {
            Gfx.drawSprite(g, col + badgeWidth + (own << 1), row - (own << 1), 169, 0);
        }

        while (--enemy >= 0) {
            Gfx.drawSprite(g, col - badgeWidth - (enemy << 1), row - (enemy << 1), 169, 1);
        }

    }

    /**
     * Buildings of type 0 and 3 go to tryPlaceBuilding near the borders. Anything else is tried at
     * random cells, up to 101 times, and stays unplaced if no cell fits.
     */
    public final void placeObject(Widget placeable) {
        if (placeable instanceof Building) {
            Building b = (Building) placeable;
            switch (b.buildingType) {
                case 0:
                case 3:
                    tryPlaceBuilding(b);
                    return;
            }

        }

        int attempts = 0;
        boolean retry;

        do {
            int bx = Util.randomInt(mapWidth);
            int by = Util.randomInt(mapHeight);
            for (int abc = 0; abc < Math.abs(0); abc++) {
                int tx = Util.randomInt(mapWidth);
                int ty = Util.randomInt(mapHeight);

                if (placeable.fitsAt(this, tx, ty) &&
                        Math.abs(bx) >= Math.abs(tx) &&
                        Math.abs(by) >= Math.abs(ty)) {
                    by = ty;
                    bx = tx;
                }
            }

            if (placeable.fitsAt(this, bx, by)) {
                placeable.place();
                retry = false;
            } else {
                if (++attempts > 100) {
                    (new StringBuffer(
                            "Cannot find a suitable spot for Placeable after ")).append(
                            attempts).append(" tries.").toString();
                    break;
                }
                retry = true;
            }
        } while (retry);

    }

    /**
     * Reads the stream that save writes, in the same order, and rebuilds derived state. Tile slots
     * come from their flag bits, blends and reshaped cells from running mergeBlendTiles and
     * blendEdges again, and creatures from spawnCreatures.
     */
    public final void load(DataInputStream dis) throws IOException {
        GameWorld.setCurrentTown(this);

        HG.setLoadProgress(
                GameWorld.indexOfTown(this) * 25 / GameWorld.getTownCount());

        loadedFromSave = true;
        // readByte is signed, so only sizes up to 127 come back as written.
        mapWidth = dis.readByte();
        mapHeight = dis.readByte();

        tiles = new SpriteSlot[mapWidth][mapHeight];
        objects = new Tile[mapWidth][mapHeight];
        actorGrid = new Townsperson[mapWidth][mapHeight];
        new Vector();
        initTiles();

        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                short aux = dis.readShort();
                // Link bits 4 to 7 pick an edge slot. Otherwise the low four bits pick a corner
                // slot (bits 4 to 7 are zero here, so aux & 255 equals aux & 15). Failing both,
                // bit 512 chooses a random ground slot and its absence a random base slot.
                if ((aux & 240) != 0) {
                    tiles[i][j] = edgeTiles[(aux >> 4) & 15];
                } else if ((aux & 15) != 0) {
                    tiles[i][j] = cornerTiles[aux & 255];
                } else if ((aux & 512) == 0) {
                    tiles[i][j] = baseTiles[Util
                            .randomInt(baseTiles.length)];
                } else {
                    tiles[i][j] = groundTiles[Util
                            .randomInt(groundTiles.length)];
                }
            }
        }

        mergeBlendTiles();
        blendEdges();

        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                short tileIndex = dis.readShort();
                Tile tile = null;
                // Kinds 80 and 192 both come back as signs, and unknown values, including -1,
                // leave the cell empty.
                switch (tileIndex) {
                    case 37:
                        tile = Tile.createDefaultTile();
                        break;
                    case 48:
                        tile = Tile.createPlant();
                        break;
                    case 49:
                        tile = Tile.createPlaceholder();
                        break;
                    case 64:
                        tile = Tile.createFloor(dis.readInt());
                        break;
                    case 80:
                    case 192:
                        tile = Tile.createSign();
                        break;
                    case 160:
                    case 161:
                        tile = Tile.createTile(tileIndex, true);
                        break;
                }
                if (tile != null) {
                    tile.fitsAt(this, i, j);
                    tile.place();
                }
            }
        }

        int sc = dis.readInt();
        for (int i = 0; i < sc; i++) {
            Building.read(this, dis);
        }

        for (int i = 0; i < UpgradeTable.getTierCount(); i++) {
            populationStats[i][0] = dis.readShort();
        }
        // Creatures are not stored, so a new random set is made once the objects are back in
        // place.
        spawnCreatures();
        fogOfWar = dis.readBoolean();
        allowedMask = dis.readInt();
        difficulty = dis.readByte();
        mapLevel = dis.readByte();
        locationX = dis.readByte();
        locationY = dis.readByte();
        offsetX = dis.readByte();
        offsetY = dis.readByte();
        name = dis.readUTF();
    }

    /**
     * Sets a linkMask bit on both objects of each step along the path: the direction on the
     * earlier cell and its opposite on the later one, so render draws the connection from both
     * ends. Every path cell needs an object.
     */
    public final void markRouteConnections(BoardPath path) {
        int startX, startY, x, y, lastD;
        startX = path.xs.get(0);
        startY = path.ys.get(0);
        int aux = 1;
        while (aux < path.length) {
            x = path.xs.get(aux);
            y = path.ys.get(aux);
            lastD = GameWorld.directionBetween(startX, startY, x, y);
            objects[startX][startY].linkMask |= 1 << lastD;
            objects[x][y].linkMask |= 1 << GameWorld
                    .oppositeDirection(lastD);
            startX = x;
            startY = y;
            aux++;
        }

    }

    /**
     * Queues resources to move between cells. Returns false when getEntityAt finds no entity at
     * the destination.
     */
    public final boolean queueBuildingJob(int fromX, int fromY, int toX, int toY,
                                          int amount, int kind) {
        if (getEntityAt(toX, toY) == null) {
            return false;
        }

        // merge with a matching job that has not started moving yet
        for (int ti = pendingJobs.size(); --ti >= 0; ) {
            int[] job = (int[]) pendingJobs.elementAt(ti);
            if (job[1] == fromX && job[2] == fromY && job[3] == toX && job[4] == toY &&
                    job[5] == kind && job[7] == 0) {
                job[0] += amount;
                return true;
            }
        }

        int[] job = new int[8];
        job[0] = amount;
        job[1] = fromX;
        job[2] = fromY;
        job[3] = toX;
        job[4] = toY;
        job[5] = kind;
        // Duration is the larger of the column and row distances times 360. advanceJobs adds 120
        // per call, so each cell takes 3 calls; for example, (2, 3) to (6, 4) gives 1440, and the
        // job arrives on the 12th call.
        job[6] = Math.max(Math.abs(fromX - toX), Math.abs(fromY - toY)) * 360;
        pendingJobs.addElement(job);
        return true;
    }

    /**
     * Gives the unit a home cell on this map, chosen by how GameWorld.compareState ranks its state
     * against mapLevel. Result 0 uses slots below the castle, and result 2 uses slots beside a
     * random type-0 building for kind 1. Result 1 and a failed result 2 fall through to a border
     * search for a first kind-0 unit, and any other result fails.
     */
    public final boolean placeUnit(Unit unit) {
        switch (GameWorld.compareState(unit.state, mapLevel)) {
            case 0:
                if (castle != null) {
                    // try spots alternating left and right below the castle
                    for (int slot = 0; slot < 5; slot++) {
                        int baseCol = castle.getGridX();
                        int row = castle.getGridY() + 3;
                        // Slots alternate sides at growing odd offsets of +1, -1, +3, -3 and +5
                        // columns from the castle, three rows below it.
                        int col = baseCol + ((slot & 1) == 0 ? 1 : -1) * ((slot / 2 << 1) + 1);
                        boolean taken = false;
                        // A slot counts as taken when any occupant already has it as its home.
                        for (int ui = occupants.size(); --ui >= 0; ) {
                            Unit other = (Unit) occupants.elementAt(ui);
                            if (other.homeCol == col && other.homeRow == row) {
                                taken = true;
                                break;
                            }
                        }
                        // Moves the unit: it leaves its previous map's occupants, then becomes an
                        // occupant and a registered unit here.
                        if (!taken) {
                            if (unit.target != null) {
                                unit.target.removeUnit(unit);
                            }
                            unit.target = this;
                            unit.homeCol = col;
                            unit.homeRow = row;
                            occupants.addElement(unit);
                            if (!allUnits.contains(unit)) {
                                allUnits.addElement(unit);
                            }
                            return true;
                        }
                    }
                }
                return false;
            case 1:
                break;
            case 2:
                if (unit.kind == 1) {
                    Building anchor = pickRandomBuilding(0, -1);
                    if (anchor != null) {
                        for (int slot = 0; slot < 9; slot++) {
                            int col = anchor.getGridX() - 3;
                            // Nine slots three columns left of the anchor, at row offsets +1, -1,
                            // +3, -3 and so on up to +9.
                            int row = anchor.getGridY() + ((slot & 1) == 0 ? 1 : -1) * ((slot / 2 << 1) + 1);
                            boolean taken = false;
                            for (int ui = occupants.size(); --ui >= 0; ) {
                                Unit other = (Unit) occupants.elementAt(ui);
                                if (other.homeCol == col && other.homeRow == row) {
                                    taken = true;
                                    break;
                                }
                            }
                            if (!taken) {
                                if (unit.target != null) {
                                    unit.target.removeUnit(unit);
                                }
                                unit.target = this;
                                unit.homeCol = col;
                                unit.homeRow = row;
                                occupants.addElement(unit);
                                if (!allUnits.contains(unit)) {
                                    allUnits.addElement(unit);
                                }
                                return true;
                            }
                        }
                    }
                }
                break;
            default:
                return false;
        }

        // Last resort, only for a kind-0 unit on a map with no home building and no occupants. A
        // probe from Building.place for mapLevel is tested with fitsAt from column 0 of each row,
        // stepping inward up to 10 cells, and the first fit becomes the unit's home.
        if (homeBuilding == null && occupants.size() == 0 && unit.kind == 0) {
            Building probe = Building.place(this, 0, 0, mapLevel);
            int inward = GameWorld.oppositeDirection(3);
            int startRow = 0;
            do {
                int steps = 10;
                int row = startRow;
                int col = 0;
                while (--steps >= 0) {
                    if (probe.fitsAt(this, col, row)) {
                        unit.homeCol = col;
                        unit.homeRow = row;
                        unit.target = this;
                        occupants.addElement(unit);
                        if (!allUnits.contains(unit)) {
                            allUnits.addElement(unit);
                        }
                        return true;
                    }
                    col += GameWorld.getDirectionDx(inward);
                    row += GameWorld.getDirectionDy(inward);
                }
                if (mapWidth <= 0) {
                    break;
                }
                startRow++;
            } while (startRow < mapHeight);
        }

        return false;
    }

    public final boolean isInBounds(int col, int row) {
        return col >= 0 &&
                row >= 0 && col < mapWidth && row < mapHeight;
    }

    /**
     * Clears both sides of the link: the unit leaves occupants and loses its target and its home
     * cell, which becomes (-1, -1).
     */
    public final void removeUnit(Unit u) {
        occupants.removeElement(u);
        u.target = null;
        u.homeCol = -1;
        u.homeRow = -1;
    }

    /**
     * Records only the tick of the first claim, and ignores buildings that are already claimed or
     * that findBuildingFor has handed out.
     */
    public final void markClaimed(Building b) {
        if (!claimTimes.containsKey(b) &&
                !claimedBuildings.contains(b)) {
            claimTimes.put(b, new Integer(GameWorld.ticks));
        }

    }

    /**
     * Returns null when no cell near the borders fits.
     */
    public final Building createBuilding(byte kind) {
        Building created = Building.place(this, 0, 0, kind);
        if (!tryPlaceBuilding(created)) {
            return null;
        }

        return created;
    }

    /**
     * Removes loose objects that are solid or fixed inside the rectangle between two corners given
     * in either order, ends included. A -1 in any coordinate means there is no rectangle, and
     * nothing happens. Objects that belong to a building stay, and the cells are read from the
     * current town's grid.
     */
    public final void clearRectObjects(int sX, int sY, int eX, int eY) {
        int sX2, sY2, eX2, eY2;
        if (sX != -1 && eX != -1 && sY != -1 && eY != -1) {
            sX2 = sX < eX ? sX : eX;
            eX2 = sX < eX ? eX : sX;
            sY2 = sY < eY ? sY : eY;
            eY2 = sY < eY ? eY : sY;

            for (sX = sX2; sX <= eX2; sX++) {
                for (sY = sY2; sY <= eY2; sY++) {
                    Tile object = GameWorld.getCurrentTown().objects[sX][sY];
                    if (object != null && object.structure == null &&
                            (object.isSolid() || object.isFixed())) {
                        object.remove();
                    }

                }
            }

            // Counts as a tile change, which also schedules the range pass.
            markDirty(true, false);
        }

    }

    /**
     * Lets markClaimed claim the building again.
     */
    public final void releaseBuilding(Building building) {
        claimTimes.remove(building);
        claimedBuildings.removeElement(building);
    }

    /**
     * Advances every job by 120 ticks and delivers each job that reaches its duration. A job whose
     * destination has gone is queued back to its source; the new job is appended, so this backward
     * loop does not visit it in the same call.
     */
    public final void advanceJobs() {
        for (int ti = pendingJobs.size(); --ti >= 0; ) {
            int[] job = (int[]) pendingJobs.elementAt(ti);
            job[7] += 120;

            if (job[7] >= job[6]) {
                Piece target = getEntityAt(job[3], job[4]);
                pendingJobs.removeElement(job);
                if (target == null) {
                    // the destination is gone: send the goods back
                    queueBuildingJob(job[3], job[4],
                            job[1], job[2], job[0], job[5]);
                } else {
                    target.addAmount(job[0], job[5]);
                }

            }
        }

    }

    /**
     * Stock of the kind from sumResourceYield plus the amounts still travelling in jobs.
     */
    public final int countJobsOfType(byte state) {
        int baseline = sumResourceYield(state);
        int total = 0;
        int[] job;
        for (int ti = pendingJobs.size(); --ti >= 0; ) {
            job = (int[]) pendingJobs.elementAt(ti);
            if ((job[5]) == state) {
                total += (job[0]);
            }

        }

        return baseline + total;
    }

    /**
     * Free worker slots: the lower of this castle's stat 8 minus the state-0 units assigned here,
     * and the summed stat 8 of every state-0 castle minus all state-0 units anywhere. Example: 4 -
     * 1 = 3 locally and 10 - 8 = 2 overall give 2.
     */
    public final int getAvailableWorkers(byte cs) {
        if (castle == null || castle.state != 0) {
            return 0;
        }

        int townsAssignedCastle = GameWorld.getTownCount();
        int totalHp = 0;

        while (--townsAssignedCastle >= 0) {
            GameMap t = GameWorld.getTown(townsAssignedCastle);
            if (t.castle == null ||
                    t.castle.state != 0) {
                continue;
            }

            totalHp += t.castle.getStat(8);
        }

        int units = castle.getStat(8) - countUnitsOfType(0);
        int done = 0;
        for (int ui = allUnits.size(); --ui >= 0; ) {
            if ((((Unit) allUnits.elementAt(ui)).state == 0)) {
                done++;
            }

        }

        int result = totalHp - done;

        return Math.min(units, result);
    }

    /**
     * Bit n is set when a powered building of type n with range stat 9 reaches b. It uses the same
     * centre test as updateDirtyState, with b's size added to the range.
     */
    public final int getOccupancyMask(Building b) {
        Building other;
        int mask = 0;
        for (int ti = structures.size(); --ti >= 0; ) {
            other = (Building) structures.elementAt(ti);
            if (!other.powered) {
                continue;
            }

            int range = other.getStat(9);
            if (range != 0) {
                int width = other.getStat(10);
                int depth = other.getStat(11);
                int otherCentreX = other.posX + width / 2;
                int otherCentreY = other.posY - depth / 2;

                width = b.getStat(10);
                depth = b.getStat(11);
                int centreX = b.posX + width / 2;
                int centreY = b.posY - depth / 2;

                if (Math.abs(centreX - otherCentreX) <=
                        width + range &&
                        Math.abs(centreY - otherCentreY) <=
                                depth + range) {
                    mask |= 1 << other.buildingType;
                }

            }
        }

        return mask;
    }

    /**
     * Sums amountAt(cs) over all buildings and over idle units on this board.
     */
    public final int sumResourceYield(int cs) {
        int numJobs = 0;
        int ti;
        Building b;
        for (ti = structures.size(); --ti >= 0; ) {
            b = (Building) structures.elementAt(ti);
            numJobs += b.amountAt(cs);
        }

        Unit u;
        for (ti = allUnits.size(); --ti >= 0; ) {
            u = (Unit) allUnits.elementAt(ti);
            if (u.board == this && u.isIdle()) {
                numJobs += u.amountAt(cs);
            }

        }

        return numJobs;
    }

    /**
     * Needs a free worker slot, enough resources (otherwise it opens menu 125) and a spot from
     * placeUnit. Resources are spent only after the spot is found, and then the unit's board and
     * position are taken from its new target and home cell.
     */
    public final boolean spawnUnit(byte kind) {
        if (getAvailableWorkers((byte) 0) == 0) {
            return false;
        }

        int[] totals = UpgradeTable.bonusRanges[kind];
        if (!ResourcePool.canAfford(totals)) {
            Menu.createFromId(125);
            return false;
        }
        Unit newUnit = new Unit(kind);
        // Nothing is paid for a unit that finds no free spot.
        if (!placeUnit(newUnit)) {
            return false;
        }
        ResourcePool.spend(totals);
        newUnit.board = newUnit.target;
        newUnit.posX = newUnit.homeCol;
        newUnit.posY = newUnit.homeRow;
        SoundManager.queueSound(HG.frameCounter, 9);
        return true;
    }

    /**
     * Out-of-bounds and isSpecial cells are blocked. An object blocks the cell unless it is kind
     * 192 or isFixed, and empty cells are open.
     */
    public final boolean isWalkable(int tx, int ty) {
        if (!isInBounds(tx, ty) || tiles[tx][ty].isSpecial()) {
            return false;
        }

        Tile o = objects[tx][ty];
        if (o != null) {
            switch (o.kind) {
                case 192:
                    return true;
            }

            if (!o.isFixed()) {
                return false;
            }

        }

        return true;
    }

    /**
     * -1 stands for no particular player and always passes; for example, mask 5 allows players 0
     * and 2.
     */
    public final boolean isAllowedPlayer(int player) {
        return player == -1 ||
                (allowedMask & 1 << player) != 0;
    }

    /**
     * Only objects of kinds 112 and 128 report their structure; other objects and empty cells give
     * null.
     */
    public final Building getBuildingAt(int col, int row) {
        if (isInBounds(col, row)) {
            Tile tile = objects[col][row];
            if (tile != null) {
                switch (tile.kind) {
                    case 112:
                    case 128:
                        return tile.structure;
                }

            }

        }

        return null;
    }

    /**
     * Prefers a building at the cell with positive stat 15, then a unit there with positive
     * capacity, and returns null otherwise; queueBuildingJob and advanceJobs use this to find
     * where a job delivers.
     */
    public final Piece getEntityAt(int tx, int ty) {
        Building building = getBuildingAt(tx, ty);
        Piece target = building;

        if (target == null || building.getStat(15) <= 0) {
            Unit unit = getUnitAt(tx, ty);
            target = unit;
            if (target == null || unit.capacity() <= 0) {
                target = null;
            }
        }

        return target;
    }

    /**
     * Searches only this map's occupants and returns the last match.
     */
    public final Unit getUnitAt(int col, int row) {
        for (int ui = occupants.size(); --ui >= 0; ) {
            Unit u = (Unit) occupants.elementAt(ui);
            if (u.getGridX() == col && u.getGridY() == row) {
                return u;
            }

        }

        return null;
    }

    /**
     * With bType set, matches the type and, unless buildState is -1, the state. With bType -1 it
     * matches any type except 0 and requires the state to equal buildState exactly. Picks
     * uniformly among the matches, or returns null when none match.
     */
    public final Building pickRandomBuilding(int bType, int buildState) {
        Building building;
        Vector buildings = new Vector();
        if (bType != -1) {
            for (int ti = 0; ti < structures.size(); ti++) {
                building = (Building) structures.elementAt(ti);
                if (building.buildingType != bType ||
                        buildState != -1 && building.state != buildState) {
                    continue;
                }

                buildings.addElement(building);
            }

        } else {
            for (int ti = 0; ti < structures.size(); ti++) {
                building = (Building) structures.elementAt(ti);
                if (building.buildingType != 0 &&
                        (building.state == buildState)) {
                    buildings.addElement(building);
                }

            }

        }

        return buildings.size() > 0 ?
                (Building) buildings.elementAt(Util
                        .randomInt(buildings.size())) : null;
    }

    /**
     * Counts units on this board (not target) in the given state.
     */
    public final int countUnitsOwnedBy(int state) {
        int numOwned = 0;
        Piece sp;

        for (int ti = allUnits.size(); --ti >= 0; ) {
            sp = (Piece) allUnits.elementAt(ti);
            if (sp.board == this && sp.state == state) {
                numOwned++;
            }

        }

        return numOwned;
    }

    /**
     * Returns false if any building with non-zero stat 15 has a different state. Otherwise it sets
     * mapLevel and every building's state and queues hints: 112 when no town remains at level 0,
     * else 111 when leaving level 0 and 124 when leaving level 2 with gameType -1. Returns true
     * even when the level was already set.
     */
    public final boolean changeLevel(int level) {
        int ti;

        Building b;
        for (ti = structures.size(); --ti >= 0; ) {
            b = (Building) structures.elementAt(ti);
            if (b.getStat(15) != 0 &&
                    b.state != level) {
                return false;
            }

        }

        if (mapLevel != level) {
            byte previous = mapLevel;
            mapLevel = (byte) level;

            for (ti = structures.size(); --ti >= 0; ) {
                b = (Building) structures.elementAt(ti);
                b.setState(level);
            }

            Hint hint;
            boolean hasHiddenMap = false;
            for (int fi = GameWorld.getTownCount(); --fi >= 0; ) {
                GameMap town = GameWorld.getTown(fi);
                if (town.mapLevel == 0) {
                    hasHiddenMap = true;
                }

            }

            if (!hasHiddenMap) {
                hint = new Hint();
                hint.addText(
                        TextResources.getString(112),
                        1,
                        0,
                        0);

                hint.setLayer(91);

                // This hint gets no board, unlike the two hints below.
                hint.margin = Integer.MIN_VALUE;
                HintQueue.enqueue(hint);
            } else {
                if (previous == 0) {
                    hint = new Hint();
                    hint.addText(
                            TextResources.getString(111),
                            1,
                            0,
                            0);

                    hint.setLayer(91);

                    hint.setBoard(this);

                    HintQueue.enqueue(hint);
                }

                if (previous == 2 && GameWorld.gameType == -1) {
                    hint = new Hint();

                    hint.addText(
                            TextResources.getString(124),
                            1,
                            0,
                            0);

                    hint.setLayer(91);

                    hint.setBoard(this);

                    HintQueue.enqueue(hint);
                }

            }
        }

        return true;
    }

    /**
     * Buildings with positive stat 15 in the given state, collected into a new Vector.
     */
    public final Vector getBuildingsOfType(int buildState) {
        Vector result = new Vector();
        Building b;
        for (int ti = structures.size(); --ti >= 0; ) {
            b = (Building) structures.elementAt(ti);
            if (b.getStat(15) > 0 &&
                    (b.state == buildState)) {
                result.addElement(b);
            }

        }

        return result;
    }
}
