/*
 * Finds tile paths on a GameMap with a best-first search and caches them per map. The search
 * priority is the steps taken so far plus the Manhattan distance to the destination. findPath
 * checks bounds and looks in the map's renderCache; on a miss it calls search. search resets the
 * shared static grids, seeds the start, then repeats goal test, expand and closeCheapest until it
 * reaches a goal or runs out of open tiles; reconstruct turns the stored back-pointers into a
 * BoardPath. evictStale drops old cache entries, and straight builds an L-shaped path without
 * searching.
 */
package unnamed;

import game.HG;

import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Grid path search over a GameMap, a best-first expansion ordered by cost. Results are cached per
 * map in renderCache, keyed by the search mode and the unordered pair of endpoints.
 */
final public class BoardPath {

    /**
     * Frontier flags: true while a tile waits to be expanded; closeCheapest clears it when the
     * tile is taken.
     */
    private static boolean[][] open;
    /**
     * Back-pointer code per tile, 1 to 4 as read by reconstruct, 0 when unreached. The code is
     * stored negated once the tile is closed, and -128 marks a start tile, so any negative value
     * means closed or start.
     */
    private static byte[][] dir;
    /**
     * Accumulated step cost including turn and flag penalties; it is not reset between searches
     * and is only read for tiles that relax has written.
     */
    private static int[][] stepsTo;
    /**
     * Priority used by closeCheapest; Integer.MAX_VALUE means unreached.
     */
    private static int[][] cost;

    /**
     * Written by closeCheapest and by the start setup in search, and read by the search loop as
     * the tile to test and expand.
     */
    private static int curCol, curRow; // current expansion coordinate

    /**
     * Packed as (x << 16) | y by findPath for the search that created this object; a cache hit for
     * the reversed pair returns the same object with these keys unchanged.
     */
    public int startKey;
    public int endKey;

    private int stepCount;
    public IntList xs = new IntList(), ys = new IntList();

    /**
     * Frame counter at creation, refreshed on each cache hit; evictStale compares it with the
     * current counter.
     */
    private int touched = HG.frameCounter;

    /**
     * Number of points in xs and ys, or -1 for the type 1 placeholder returned when no path
     * exists.
     */
    public int length;

    private BoardPath() { }

    public boolean hasPath() { return length != -1; }

    /**
     * Scans the whole grid for the open tile with the lowest cost; ties go to the first found in
     * column-then-row order because the comparison is strict. Returns false when no open tile has
     * a cost below Integer.MAX_VALUE, which ends the search loop.
     */
    private static final boolean closeCheapest() {
        boolean b = false;
        int c = Integer.MAX_VALUE;

        for (int x = 0; x < open.length; ++ x)
            for (int y = 0; y < open[0].length; ++ y)
                if (open[x][y] && cost[x][y] < c) {
                    curCol = x;
                    curRow = y;
                    c = cost[x][y];
                }

        if (c < Integer.MAX_VALUE) {
            open[curCol][curRow] = false;
            // Negating the absolute value marks the tile closed while keeping its code; the -128
            // start marker stays -128 after the byte cast.
            dir[curCol][curRow] = (byte) -Math.abs(dir[curCol][curRow]);
            b = true;
        }

        return b;
    }

    private static int manhattan(int x1, int y1, int x2, int y2) {
        return Math.abs(x1 - x2) + Math.abs(y1 - y2);
    }

    /**
     * @param type search mode (0 to 3), deciding the goal test and which tiles may be entered.
     *
     */
    public static BoardPath findPath(GameMap map, int sx, int sy, int dx, int dy, int type) {
        // Equal endpoints give no path at all, not an empty one.
        if (sx == dx && sy == dy)
            return null;
        try {
            if (!map.isInBounds(sx, sy) || !map.isInBounds(dx, dy))
                return null;

            // cache key independent of the direction of the path, apart for each mode
            Long k = new Long((long) type << 32 | (sx <= dx && (sx != dx || sy <= dy)
                    ? (sx << 24) | (sy << 16) | (dx << 8) | dy
                    : (dx << 24) | (dy << 16) | (sx << 8) | sy) & 0xFFFFFFFFL);

            // The key above puts type in the high 32 bits and the four coordinates in 8 bits each,
            // smaller endpoint first by x then y. For example, type 1 from (3,5) to (2,7) packs
            // 2,7,3,5, the same key as from (2,7) to (3,5).
            BoardPath p = (BoardPath) map.renderCache.get(k);

            if (p == null) {
                p = search(map, sx, sy, dx, dy, type);
                if (p != null)
                    map.renderCache.put(k, p);

                // Failed type 1 searches get an uncached one-point placeholder with length -1, so
                // they are searched again on the next call; other types return null.
                if (p == null && type == 1) {
                    p = new BoardPath();
                    p.xs.add(dx);
                    p.ys.add(dy);
                    p.length = -1;
                }

                if (p != null) {
                    p.endKey = (dx << 16) | dy;
                    p.startKey = (sx << 16) | sy;
                }
            } else
                p.touched = HG.frameCounter;

            return p;
        } catch (Throwable t) {
            // Any error, including an array index outside the grids, becomes a null result.
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Cleans up stale path searches.
     */
    public static void evictStale() {
        // Walks each town's cache and removes entries whose touched value is more than 120000
        // frame counts behind HG.frameCounter.
        for (int i = GameWorld.getTownCount(); --i >= 0; ) {
            Hashtable c = GameWorld.getTown(i).renderCache;
            for (Enumeration e = c.keys(); e.hasMoreElements(); ) {
                Object k = e.nextElement();
                if (HG.frameCounter - ((BoardPath)c.get(k)).touched > 120000)
                    c.remove(k);
            }
        }
    }

    /**
     * Opens or updates a tile when it is not yet open or the new cost is no higher, so equal costs
     * take the later caller's back-pointer. Callers must not pass closed tiles; expand skips them
     * through the negative dir check.
     */
    private static void relax(int x, int y, byte b, int c, int steps) {
        if (!open[x][y] || cost[x][y] >= c) {
            open[x][y] = true;
            dir[x][y] = b;
            cost[x][y] = c;
            stepsTo[x][y] = steps;
        }
    }

    /**
     * Walks along x first, then y, adding the start tile and every intermediate tile, then the
     * destination. For example, (0,0) to (2,1) gives (0,0), (1,0), (2,0), (2,1) with length 4.
     * Unlike reconstruct, the points run from start to destination.
     */
    public static BoardPath straight(int sx, int sy, int dx, int dy) {
        int x = sx, y = sy;
        BoardPath p = new BoardPath();
        p.length = 1;

        while (x != dx) {
            p.xs.add(x);
            p.ys.add(y);
            p.length ++;
            if (x < dx)
                ++ x;
            else
                -- x;
        }
        while (y != dy) {
            p.xs.add(x);
            p.ys.add(y);
            p.length ++;
            if (y < dy)
                ++ y;
            else
                -- y;
        }

        p.xs.add(dx);
        p.ys.add(dy);

        return p;
    }

    private static BoardPath search(GameMap map, int sx, int sy, int dx, int dy, int type) {
        {

            // The grids are shared statics sized to the largest map among this one and all towns,
            // and are reallocated only when this map does not fit.
            if (open == null
                    || open.length  < map.mapWidth
                    || open[0].length < map.mapHeight) {
                int wMax = map.mapWidth, hMax = map.mapHeight;
                if (GameWorld.hasTowns())
                    for (int i = GameWorld.getTownCount(); --i >= 0; ) {
                        GameMap g = GameWorld.getTown(i);
                        if (g != null) {
                            wMax = Math.max(wMax, g.mapWidth);
                            hMax = Math.max(hMax, g.mapHeight);
                        }
                    }
                open    = (boolean[][]) Array.newInstance(boolean.class, new int[] { wMax, hMax });
                dir     = (byte[][])    Array.newInstance(byte.class,    new int[] { wMax, hMax });
                stepsTo = (int[][])     Array.newInstance(int.class,     new int[] { wMax, hMax });
                cost    = (int[][])     Array.newInstance(int.class,     new int[] { wMax, hMax });
            }

            // initialise array open, dir, and cost
            for (int x = 0; x < open.length; ++x)
                for (int y = 0; y < open[x].length; ++y) {
                    open[x][y] =
                        false;
                    dir[x][y] =
                        0;
                    cost[x][y] =
                        Integer.MAX_VALUE;
                }

            Building bFrom = map.getBuildingAt(sx, sy);
            Building bTo   = map.getBuildingAt(dx, dy);

            // mark the start tile; reconstruct() stops at this marker
            stepsTo[sx][sy] = 0;
            cost[sx][sy] = 0;
            // -128 is negative, so expand treats the start tile as closed and never re-enters it.
            dir[sx][sy] = -128;
            curCol = sx;
            curRow = sy;

            switch (type) {
                case 0:
                case 1:
                case 3:
                    // The start building's footprint is bWidth by bHeight tiles reaching upward
                    // from posY. Each border tile becomes a start marker whose cost is its
                    // distance to the destination, and the cheapest one becomes the first current
                    // tile.
                    if (bFrom != null) {
                        int bWidth  = bFrom.getStat(10);
                        int bHeight = bFrom.getStat(10);
                        // every border tile of the start building is a start tile
                        for (int x = bWidth; --x >= 0; )
                            for (int y = bHeight; --y >= 0; )
                                if (x == 0 || x == bWidth - 1 || y == 0 || y == bHeight - 1) {
                                    int rtx = bFrom.posX + x, rty = bFrom.posY - y;
                                    relax(rtx, rty, (byte) -128, manhattan(rtx, rty, dx, dy), 0);
                                }
                        closeCheapest();
                    }
            }

            do {
                int cc = curCol, cr = curRow;

                boolean done;
                switch (type) {
                    case 3:
                        // Mode 3 stops at any solid object; otherwise it falls through to the
                        // building or exact-tile test.
                        if (map.objects[cc][cr] != null && map.objects[cc][cr].isSolid()) {
                            done = true;
                            break;
                        }
                    case 0:
                    case 1:
                        if (bTo != null) {
                            done = map.getBuildingAt(cc, cr) == bTo;
                            break;
                        }
                    default:
                        done = cc == dx && cr == dy;
                }
                if (done) {
                    // A goal that is itself a start tile makes reconstruct, and so the search,
                    // return null.
                    return reconstruct(cc, cr);
                }

                expand(map, cc, cr, dx, dy, type);
            } while (closeCheapest());
        }
        return null;
    }

    private static void expand(GameMap map, int cc, int cr, int dx, int dy, int type) {
        // The column moves read cells at row cr, and the row moves read cells at column cc, so odd
        // i is treated as a column move and even i as a row move.
        for (int i = 4; --i >= 0; ) {
            /* opposite direction of this step */
            int di = GameWorld.oppositeDirection(i);
            /* the neighbour coordinate */
            int nc = cc + GameWorld.getDirectionDx(i), nr = cr + GameWorld.getDirectionDy(i);
            /* dimension along which movement happens */
            int dimension = i & 1;
            /* map the opposite direction to the back-pointer code stored in dir */
            switch (di) {
                // Converts the opposite direction into the code reconstruct follows to step back
                // toward the start.
                case 0:
                    di = 1; break;
                case 1:
                    di = 3; break;
                case 2:
                    di = 2; break;
                case 3:
                    di = 4; break;
            }
            /* do not expand on nodes out of bounds or already closed */
            if (!map.isInBounds(nc, nr)
                    || dir[nc][nr] < 0)
                continue;
            /* ensure the move between the two tiles is allowed */
            if (dimension == 1) {
                int sc, sr;
                sc = Math.min(cc, nc);
                sr = cr;
                Tile
                    t = map.objects[sc][sr];
                if (t != null && t.isHidden())
                    continue;
                t = map.objects[     cc][    cr];
                // A kind 0x50 object on either tile replaces the floor isSpecial test for this
                // edge with its own isHidden flag.
                if (t != null && t.kind == 0x50) {
                    if (t.isHidden())
                        continue;
                } else if ((t = map.objects[nc][cr]) != null && t.kind == 0x50) {
                    if (t.isHidden())
                        continue;
                } else if (map.tiles[nc][cr].isSpecial())
                    continue;
            }
            if (dimension == 0) {
                int sc, sr;
                sc = cc;
                sr = Math.max(cr, nr);
                Tile
                    t = map.objects[sc][sr];
                if (t != null && t.isLocked())
                    continue;
                t = map.objects[cc][cr];
                if (t != null && t.kind == 0x50) {
                    if (t   .isLocked())
                        continue;
                } else if ((t = map.objects[cc][nr]) != null && t.kind == 0x50) {
                    if (t   .isLocked())
                        continue;
                } else if (map.tiles[cc][nr].isSpecial())
                    continue;
            }

            Tile tC = map.objects[nc][nr]; // tile content
            SpriteSlot tF = map.tiles  [nc][nr]; // floor tile
            boolean passable = true;
            switch (type) {
                // Mode 0 is blocked only by objects of kind 112 or 128.
                case 0:
                    if (tC != null) {
                        switch (tC.kind) {
                            case 112:
                            case 128:
                                passable = false;
                        }
                    }
                    break;
                case 1:
                    if (tC != null) {
                        switch (tC.kind) {
                            case 80:
                            case 192:
                                break/* switch */;
                            case 112:
                            case 128: {
                                // may enter the destination building only from outside any building
                                Building bTo = map.getBuildingAt(dx, dy);
                                if (bTo != null && bTo == tC.structure && map.getBuildingAt(cc, cr) == null)
                                    break;
                                passable = false;
                                break;
                            }
                            default:
                                passable = false;
                        }
                        break;
                    }
                    // Mode 1 never enters a tile without an object.
                    passable = false;
                    break;
                case 3:
                    if /**/ (tC != null) {
                        if (tC.isSolid()) {
                            passable = true;
                            break;
                        }
                        Building bTo = map.getBuildingAt(dx, dy);
                        if (bTo != null && bTo == tC.structure && map.getBuildingAt(cc, cr) == null) {
                            passable = true;
                            break;
                        }
                    }
                case 2:
                    // With extra data, the floor blocks this move if either direction bit (0x10
                    // shifted by i or by its opposite) is set. Otherwise the floor must be plain
                    // and any object must be solid or fixed.
                    if (!(tF.hasExtra() ?
                            (tF.flags & ((0x10 << i) | (0x10 << GameWorld.oppositeDirection(i)))) == 0
                        : tF.isPlain()
                            && (tC         == null || tC.isSolid() || tC.isFixed())))
                        passable = false;
                    break;
                default:
                    break;
            }
            // The destination may be entered whatever the mode's rules say of its tile.
            if (nc == dx && nr == dy)
                passable = true;

            // The priority uses the parent's steps plus the neighbour's distance to the
            // destination, so penalties added here only affect the tiles expanded after it.
            // Leaving a start tile always counts as a turn, because 128 differs from every code,
            // so the first step costs 3.
            if (passable) {
                int tStepsTo = stepsTo[cc][cr] + 1;
                // extra cost: turns
                // The current tile is closed, so its back-pointer code is stored negated.
                if (-dir[cc][cr] != di)
                    tStepsTo += 2;
                // extra cost: tiles flagged 0x800
                if ((map.tiles[nc][nr].flags & 0x800) != 0)
                    tStepsTo += 3;
                relax(nc, nr, (byte)di, stepsTo[cc][cr] + manhattan(nc, nr, dx, dy), tStepsTo);
            }
        }
    }

    /**
     * Builds the path by following the direction markers from the given tile back to a start tile.
     */
    private static BoardPath reconstruct(int dx, int dy) {
        // Points are collected from the reached tile back to the start, so they run in reverse
        // travel order.
        if (dir[dx][dy] == -128)
            // the reached tile is itself a start tile
            return null;

        BoardPath p = new BoardPath();

        while (true) {
            p.xs.add(dx);
            p.ys.add(dy);
            switch (Math.abs(dir[dx][dy])) {
                case 1: p.stepCount ++; --dy; break;
                case 2: p.stepCount ++; ++dy; break;
                case 3: p.stepCount ++; ++dx; break;
                case 4: p.stepCount ++; --dx; break;
            }
            if (dir[dx][dy] == -128)
                break;
        }

        p.xs.add(dx);
        p.ys.add(dy);

        // length counts points, one more than stepCount.
        p.length = p.xs.size();
        return p;
    }
}
