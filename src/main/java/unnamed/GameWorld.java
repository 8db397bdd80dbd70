/*
 * Keeps the whole running game as static state and drives it: an array of town maps, the town on
 * screen, the clock, nine shared stats, per-tier averages, targets and levels, and the daily money
 * figures. The town array must exist before initWorld runs, either from createTowns or from load.
 * initWorld then places the camera and, for a game not restored from a save, sets up the chosen
 * scenario. Each call to tick advances gameTime by 60. A simulation step runs for every 120 units
 * of gameTime that lastTickMark lags behind, and a daily pass runs whenever ticks / 12000 grows.
 * save and load write and read the same fields in the same order, and clearState drops the towns
 * and empties the shared registries.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class GameWorld {
    /**
     * Drifting overhead sprite: 0 means none is on screen, and -1 or 1 gives its horizontal
     * direction. tick sets it and moves the sprite, and paint sets it back to 0 once the sprite
     * has passed below the screen.
     */
    private static byte eventState = 0;
    /**
     * Every map of the current game, indexed the way indexOfTown and getTown report. clearState
     * sets it to null, and hasTowns tests exactly that.
     */
    private static GameMap[] towns;
    /**
     * The map that paint renders, the one the camera belongs to, and the only one on which tick
     * spawns random events and updates orders. load and clearState also set it.
     */
    private static GameMap currentTown;
    /**
     * Set to 0 for a new game and kept across save and load. This global value is separate from
     * each GameMap's own difficulty, which tick uses as the town level.
     */
    public static int difficulty;
    /**
     * Scenario selector. Values 0 to 6 get their own setup in initWorld, and -1 gets its own
     * unlock rules. The value also picks record store 3 (for -1) or 2 (for any other value) in
     * save.
     */
    public static int gameType;
    /**
     * Grows by 60 on every tick call. lastTickMark follows it in steps of 120, and the gap between
     * them decides how many simulation slices run.
     */
    public static int gameTime;
    /**
     * gameTime as of the last simulation slice. load sets it equal to gameTime so that no catch-up
     * slices run right after a restore.
     */
    private static int lastTickMark;
    public static byte rank;
    /**
     * initWorld sets this to -1 for gameType -1 and to 0 for any other type. It is saved and
     * restored as a long.
     */
    public static long seed;
    /**
     * World-space origin of the drifting sprite. It is kept at 130/100 of the camera scale, so
     * paint subtracts cameraX * 130 / 100 and the sprite moves at a different rate from the map.
     */
    private static int eventBaseX;
    private static int eventBaseY;
    /**
     * startNewGame sets this to true. save and load persist it as the boolean that follows rank.
     */
    public static boolean loaded;
    /**
     * Simulation time: each step adds 120, and day is derived as ticks / 12000, so 100 steps make
     * one day.
     */
    public static int ticks;
    /**
     * Counts catch-up slices inside tick. On every thirtieth count, starting with the first, tick
     * returns before the daily pass and input handling.
     */
    private static int frameCounter;
    /**
     * Number of simulation steps run per 120-unit slice. initWorld sets it to 1.
     */
    private static int updatesPerTick;
    /**
     * Whole days elapsed, derived from ticks. The daily pass runs when a newly computed value is
     * larger than the stored one.
     */
    public static int day;
    /**
     * Nine stat values, indexed by the bit position that the tier masks from
     * UpgradeTable.getCost(tier, 2) use. The daily pass keeps each one in 0 to 100, and initWorld
     * starts stat 4 at 50.
     */
    public static int[] stats;
    /**
     * Per tier: the tier's own stat average plus the average of the stats only the next tier asks
     * for. This gives 0 to 200, and tick allows an upgrade only at exactly 200.
     */
    public static int[] statTargets;
    /**
     * Per tier: the integer average of the stats in the tier's own mask, recomputed by
     * runDailyUpdate.
     */
    public static int[] statAverages;
    /**
     * Per tier: a level value that initWorld starts at 50. It scales the limits in getLevelStatus
     * and the income in runDailyUpdate, and it is saved as a short per tier.
     */
    public static int[] levels;
    public static int score;
    /**
     * Sum of getStat(7) over active, state-0 buildings in level-0 towns, rebuilt by each
     * runDailyUpdate.
     */
    public static int dailyExpected;
    /**
     * Income computed by runDailyUpdate from population and levels. The daily pass moves the
     * difference between this and dailyExpected into or out of the resource pool.
     */
    public static int dailyIncome;

    /**
     * Prepares the world right after the towns are created or loaded. It places the camera and,
     * only when towns[0] did not come from a save, resets the clock and stats and sets up the
     * scenario for gameType. After that it computes daily figures, marks every town ready and
     * starts ambient sound. Running the scenario setup while the towns are still marked as loaded
     * is what keeps a restored game from being re-seeded.
     */
    public static void initWorld() {
        GameMap town = currentTown;
        MapInputHandler.updateScrollVolume();
        MapInputHandler.initScrollSpeed();
        // With no home building the camera goes to a fixed corner. Otherwise the grid position is
        // projected isometrically and centred on the screen: gridX 2, gridY 3 on a 240 by 320
        // screen give cameraX 66 + 99 - 120 = 45 and cameraY 51 - 34 - 160 = -143.
        if (currentTown.homeBuilding == null) {
            town.cameraX = MapInputHandler.corner1X;
            town.cameraY = MapInputHandler.corner4Y;
        } else {
            town.cameraX = currentTown.homeBuilding.getGridX() * 33 + currentTown.homeBuilding.getGridY() * 33 - Gfx.width / 2;
            town.cameraY = currentTown.homeBuilding.getGridY() * 17 - currentTown.homeBuilding.getGridX() * 17 - Gfx.height / 2;
        }

        updatesPerTick = 1;
        // The resource cap is recomputed before scenario setup, so the starting amounts passed to
        // setAmounts are applied against a current cap.
        ResourcePool.requestRecalc();
        ResourcePool.recalcResourceCap();
        // Only towns[0] is checked. Its loadedFromSave flag decides whether the whole new-game
        // setup below runs for every town.
        if (!towns[0].loadedFromSave) {
            ticks = 0;
            day = 0;
            lastTickMark = 0;
            gameTime = 0;
            // The per-tier arrays are sized from UpgradeTable.getTierCount(), and every per-tier
            // loop in this class relies on that same count.
            stats = new int[9];
            statAverages = new int[UpgradeTable.getTierCount()];
            statTargets = new int[UpgradeTable.getTierCount()];
            levels = new int[UpgradeTable.getTierCount()];
            // Every stat except stat 4 starts at 0, and every tier level starts at 50 through the
            // countdown loop below.
            stats[4] = 50;
            int levelIndex = levels.length;

            while(--levelIndex >= 0) {
                levels[levelIndex] = 50;
            }

            difficulty = 0;
            // gameType -1 starts with seed -1 and with upgrade 58 locked. Every other type starts
            // with seed 0.
            if (gameType == -1) {
                seed = -1L;
                UpgradeTable.setUnlocked(58, false);
            } else {
                seed = 0L;
            }

            rank = 0;
            // Types 0 to 6 each set unlocks, starting amounts, a queue of hints and the first
            // tasks. Type -1 and any other value fall into the empty default and keep whatever
            // UpgradeTable already holds.
            switch(gameType) {
                case -1:
                default:
                    break;
                case 0:
                    UpgradeTable.setUnlocked(58, false);
                    UpgradeTable.setUnlocked(57, false);
                    UpgradeTable.setUnlocked(60, false);
                    UpgradeTable.setUnlocked(55, false);
                    UpgradeTable.setUnlocked(56, false);
                    UpgradeTable.setUnlocked(59, false);
                    // Type 0 passes four starting entries. Types 1 to 5 pass three, and type 6
                    // passes four again.
                    ResourcePool.setAmounts(new int[]{65936, 262444, 131372, 600});
                    // Hints enter HintQueue in the order they are built here, so moving one of
                    // these blocks changes the order the player sees them in. Each hint gets its
                    // text before its layer is set.
                    Hint hint = new Hint(18);
                    hint.addText(TextResources.getString(65577), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65578), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65579), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65580), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65581), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65582), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65583), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65584), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    // The tutorial's single opening task goes straight into the active task list,
                    // and TaskQueue.step is set to 1 beside it.
                    Requirement requirement = new Requirement(Requirement.BUILT, 28, 65557, 1, null);
                    TaskQueue.step = 1;
                    TaskQueue.tasks.addElement(requirement);
                    UpgradeTable.setUnlocked(1, true);
                    hint = new Hint();
                    // This hint is anchored to a building picked from the current town, which is
                    // why currentTown must be set before initWorld runs.
                    hint.anchorTo(currentTown.pickRandomBuilding(0, 0));
                    hint.addText(TextResources.getString(71), 1, 0, 0);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    // Unlike the other hints, this text comes from CommandActions.pickText rather
                    // than from TextResources.
                    hint.addText(CommandActions.pickText(73), 1, 0, 0);
                    HintQueue.enqueue(hint);
                    break;
                case 1:
                    // From type 1 on, most of the upgrades that type 0 locked are unlocked.
                    // Upgrade 56 stays locked until tick reaches town level 2.
                    UpgradeTable.setUnlocked(58, true);
                    UpgradeTable.setUnlocked(57, true);
                    UpgradeTable.setUnlocked(60, true);
                    UpgradeTable.setUnlocked(55, true);
                    UpgradeTable.setUnlocked(56, false);
                    UpgradeTable.setUnlocked(59, true);
                    UpgradeTable.setUnlocked(1, true);
                    UpgradeTable.setUnlocked(5, true);
                    UpgradeTable.setUnlocked(9, true);
                    UpgradeTable.setUnlocked(13, true);
                    UpgradeTable.setUnlocked(8, true);
                    UpgradeTable.setUnlocked(50, true);
                    UpgradeTable.setUnlocked(49, true);
                    UpgradeTable.setUnlocked(48, true);
                    UpgradeTable.setUnlocked(47, true);
                    ResourcePool.setAmounts(new int[]{66136, 262444, 1000});
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65595), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65596), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65597), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65598), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65599), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65600), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    // Two requirements go into the active tasks and five into deferredTasks. The
                    // step value is set after all of them are queued.
                    requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 1, null);
                    TaskQueue.tasks.addElement(requirement);
                    requirement = new Requirement(Requirement.BUILT, 26, 65557, 6, null);
                    TaskQueue.tasks.addElement(requirement);
                    requirement = new Requirement(Requirement.BUILT, 22, 65557, 5, null);
                    TaskQueue.deferredTasks.addElement(requirement);
                    requirement = new Requirement(Requirement.BUILT, 18, 65557, 8, null);
                    TaskQueue.deferredTasks.addElement(requirement);
                    requirement = new Requirement(Requirement.BUILT, 15, 65557, 9, null);
                    TaskQueue.deferredTasks.addElement(requirement);
                    requirement = new Requirement(Requirement.BUILT, 14, 65557, 13, null);
                    TaskQueue.deferredTasks.addElement(requirement);
                    requirement = new Requirement(Requirement.BUILT, 19, 65557, 17, null);
                    TaskQueue.deferredTasks.addElement(requirement);
                    TaskQueue.step = 10;
                    UpgradeTable.setUnlocked(6, true);
                    hint = new Hint();
                    hint.addText(TextResources.getString(91), 1, 0, 0);
                    HintQueue.enqueue(hint);
                    break;
                case 2:
                    UpgradeTable.setUnlocked(58, true);
                    UpgradeTable.setUnlocked(57, true);
                    UpgradeTable.setUnlocked(60, true);
                    UpgradeTable.setUnlocked(55, true);
                    UpgradeTable.setUnlocked(56, false);
                    UpgradeTable.setUnlocked(59, true);
                    UpgradeTable.setUnlocked(1, true);
                    UpgradeTable.setUnlocked(5, true);
                    UpgradeTable.setUnlocked(9, true);
                    UpgradeTable.setUnlocked(13, true);
                    UpgradeTable.setUnlocked(8, true);
                    UpgradeTable.setUnlocked(6, true);
                    UpgradeTable.setUnlocked(3, true);
                    UpgradeTable.setUnlocked(2, true);
                    UpgradeTable.setUnlocked(10, true);
                    UpgradeTable.setUnlocked(53, true);
                    UpgradeTable.setUnlocked(50, true);
                    UpgradeTable.setUnlocked(49, true);
                    UpgradeTable.setUnlocked(48, true);
                    UpgradeTable.setUnlocked(47, true);
                    ResourcePool.setAmounts(new int[]{66036, 262444, 1000});
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65605), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65606), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65607), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65608), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65609), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65610), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65611), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65612), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65613), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65614), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65615), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65616), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65617), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65618), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65619), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65620), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65621), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    // Type 2 opens with one town-level requirement at step 15. Its later tasks are
                    // added by tick when the first town reaches level 1.
                    requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 2, null);
                    TaskQueue.step = 15;
                    TaskQueue.tasks.addElement(requirement);
                    break;
                case 3:
                    UpgradeTable.setUnlocked(58, true);
                    UpgradeTable.setUnlocked(57, true);
                    UpgradeTable.setUnlocked(60, true);
                    UpgradeTable.setUnlocked(55, true);
                    UpgradeTable.setUnlocked(56, false);
                    UpgradeTable.setUnlocked(59, true);
                    UpgradeTable.setUnlocked(1, true);
                    UpgradeTable.setUnlocked(5, true);
                    UpgradeTable.setUnlocked(9, true);
                    UpgradeTable.setUnlocked(13, true);
                    UpgradeTable.setUnlocked(8, true);
                    UpgradeTable.setUnlocked(6, true);
                    UpgradeTable.setUnlocked(3, true);
                    UpgradeTable.setUnlocked(2, true);
                    UpgradeTable.setUnlocked(10, true);
                    UpgradeTable.setUnlocked(14, true);
                    UpgradeTable.setUnlocked(11, true);
                    UpgradeTable.setUnlocked(7, true);
                    UpgradeTable.setUnlocked(53, true);
                    UpgradeTable.setUnlocked(50, true);
                    UpgradeTable.setUnlocked(49, true);
                    UpgradeTable.setUnlocked(48, true);
                    UpgradeTable.setUnlocked(51, true);
                    UpgradeTable.setUnlocked(47, true);
                    ResourcePool.setAmounts(new int[]{66136, 262444, 1000});
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65645), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65646), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65647), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65648), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65649), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65650), 1, 0, 0);
                    hint.setLayer(90);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65651), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65652), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65653), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    // Type 3 starts with a resource-held requirement at step 18. tick's raid check
                    // skips steps 18, 20, 21 and 23.
                    requirement = new Requirement(Requirement.RESOURCE_HELD, 267, 65572, 6000, null);
                    TaskQueue.step = 18;
                    TaskQueue.tasks.addElement(requirement);
                    break;
                case 4:
                    UpgradeTable.setUnlocked(58, true);
                    UpgradeTable.setUnlocked(57, true);
                    UpgradeTable.setUnlocked(60, true);
                    UpgradeTable.setUnlocked(55, true);
                    UpgradeTable.setUnlocked(56, false);
                    UpgradeTable.setUnlocked(59, true);
                    UpgradeTable.setUnlocked(1, true);
                    UpgradeTable.setUnlocked(5, true);
                    UpgradeTable.setUnlocked(9, true);
                    UpgradeTable.setUnlocked(13, true);
                    UpgradeTable.setUnlocked(8, true);
                    UpgradeTable.setUnlocked(6, true);
                    UpgradeTable.setUnlocked(3, true);
                    UpgradeTable.setUnlocked(2, true);
                    UpgradeTable.setUnlocked(10, true);
                    UpgradeTable.setUnlocked(14, true);
                    UpgradeTable.setUnlocked(11, true);
                    UpgradeTable.setUnlocked(7, true);
                    UpgradeTable.setUnlocked(12, true);
                    UpgradeTable.setUnlocked(15, true);
                    UpgradeTable.setUnlocked(16, true);
                    UpgradeTable.setUnlocked(53, true);
                    UpgradeTable.setUnlocked(52, true);
                    UpgradeTable.setUnlocked(51, true);
                    UpgradeTable.setUnlocked(50, true);
                    UpgradeTable.setUnlocked(49, true);
                    UpgradeTable.setUnlocked(48, true);
                    UpgradeTable.setUnlocked(47, true);
                    ResourcePool.setAmounts(new int[]{66136, 262444, 1000});
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65685), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65686), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65687), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65688), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65689), 1, 0, 0);
                    hint.setLayer(88);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65690), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65691), 1, 0, 0);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65692), 1, 0, 0);
                    hint.setLayer(92);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65693), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65694), 1, 0, 0);
                    hint.setLayer(92);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65695), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    // Here step 24 is set between the two active tasks, and the deferred tasks
                    // refer to towns[1] and towns[2]. Type 4 therefore needs at least three towns
                    // here, and tick later uses towns[3] and towns[4] as well.
                    requirement = new Requirement(Requirement.RESOURCE_HELD, 267, 65572, 20000, null);
                    TaskQueue.tasks.addElement(requirement);
                    TaskQueue.step = 24;
                    requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 5, null);
                    TaskQueue.tasks.addElement(requirement);
                    requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[1], 1);
                    TaskQueue.deferredTasks.addElement(requirement);
                    requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[2], 1);
                    TaskQueue.deferredTasks.addElement(requirement);
                    break;
                case 5:
                    UpgradeTable.setUnlocked(58, true);
                    UpgradeTable.setUnlocked(57, true);
                    UpgradeTable.setUnlocked(60, true);
                    UpgradeTable.setUnlocked(55, true);
                    UpgradeTable.setUnlocked(56, false);
                    UpgradeTable.setUnlocked(59, true);
                    UpgradeTable.setUnlocked(1, true);
                    UpgradeTable.setUnlocked(5, true);
                    UpgradeTable.setUnlocked(9, true);
                    UpgradeTable.setUnlocked(13, true);
                    UpgradeTable.setUnlocked(8, true);
                    UpgradeTable.setUnlocked(6, true);
                    UpgradeTable.setUnlocked(3, true);
                    UpgradeTable.setUnlocked(2, true);
                    UpgradeTable.setUnlocked(10, true);
                    UpgradeTable.setUnlocked(14, true);
                    UpgradeTable.setUnlocked(11, true);
                    UpgradeTable.setUnlocked(7, true);
                    UpgradeTable.setUnlocked(12, true);
                    UpgradeTable.setUnlocked(15, true);
                    UpgradeTable.setUnlocked(16, true);
                    UpgradeTable.setUnlocked(4, true);
                    UpgradeTable.setUnlocked(53, true);
                    UpgradeTable.setUnlocked(52, true);
                    UpgradeTable.setUnlocked(50, true);
                    UpgradeTable.setUnlocked(49, true);
                    UpgradeTable.setUnlocked(48, true);
                    UpgradeTable.setUnlocked(51, true);
                    UpgradeTable.setUnlocked(47, true);
                    ResourcePool.setAmounts(new int[]{66536, 262444, 1500});
                    // Only type 5 resets Wave during setup. The other types keep the reset done by
                    // startNewGame.
                    Wave.reset(10, 10, 40, 4, 6, 1, 30);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65699), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65700), 1, 0, 0);
                    hint.setLayer(94);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65701), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65702), 1, 0, 0);
                    hint.setLayer(94);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65703), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65704), 1, 0, 0);
                    hint.setLayer(94);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65705), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(17);
                    hint.addText(TextResources.getString(65706), 1, 0, 0);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65707), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65708), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65709), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    hint = new Hint();
                    hint.addText(TextResources.getString(65710), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    requirement = new Requirement(Requirement.RESOURCE_HELD, 270, 65564, 377680, null);
                    TaskQueue.tasks.addElement(requirement);
                    TaskQueue.step = 27;
                    requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 2, null);
                    TaskQueue.deferredTasks.addElement(requirement);
                    // Type 5 defers an ownership requirement on towns[1], so it needs at least two
                    // towns.
                    requirement = new Requirement(Requirement.TOWN_OWNED, 65568, towns[1], 0);
                    TaskQueue.deferredTasks.addElement(requirement);
                    break;
                case 6:
                    UpgradeTable.setUnlocked(58, true);
                    UpgradeTable.setUnlocked(57, true);
                    UpgradeTable.setUnlocked(60, true);
                    UpgradeTable.setUnlocked(55, true);
                    UpgradeTable.setUnlocked(56, false);
                    UpgradeTable.setUnlocked(59, true);
                    UpgradeTable.setUnlocked(1, true);
                    UpgradeTable.setUnlocked(5, true);
                    UpgradeTable.setUnlocked(9, true);
                    UpgradeTable.setUnlocked(13, true);
                    UpgradeTable.setUnlocked(8, true);
                    UpgradeTable.setUnlocked(6, true);
                    UpgradeTable.setUnlocked(3, true);
                    UpgradeTable.setUnlocked(2, true);
                    UpgradeTable.setUnlocked(10, true);
                    UpgradeTable.setUnlocked(14, true);
                    UpgradeTable.setUnlocked(11, true);
                    UpgradeTable.setUnlocked(7, true);
                    UpgradeTable.setUnlocked(12, true);
                    UpgradeTable.setUnlocked(15, true);
                    UpgradeTable.setUnlocked(16, true);
                    UpgradeTable.setUnlocked(4, true);
                    UpgradeTable.setUnlocked(53, true);
                    UpgradeTable.setUnlocked(52, true);
                    UpgradeTable.setUnlocked(50, true);
                    UpgradeTable.setUnlocked(49, true);
                    UpgradeTable.setUnlocked(48, true);
                    UpgradeTable.setUnlocked(51, true);
                    UpgradeTable.setUnlocked(47, true);
                    // Type 6 passes four starting entries, like type 0.
                    ResourcePool.setAmounts(new int[]{66536, 262444, 131372, 2000});
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65716), 1, 0, 0);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65717), 1, 0, 0);
                    hint.setLayer(92);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65718), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65719), 1, 0, 0);
                    hint.setLayer(94);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65720), 1, 0, 0);
                    hint.setLayer(92);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65721), 1, 0, 0);
                    hint.setLayer(94);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65722), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65723), 1, 0, 0);
                    hint.setLayer(94);
                    HintQueue.enqueue(hint);
                    hint = new Hint(18);
                    hint.addText(TextResources.getString(65724), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    // Hint(1) is used only by these three type-6 hints. The other hints use
                    // Hint(), Hint(17) or Hint(18).
                    hint = new Hint(1);
                    hint.addText(TextResources.getString(65725), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    hint = new Hint(1);
                    hint.addText(TextResources.getString(65726), 1, 0, 0);
                    hint.setLayer(89);
                    HintQueue.enqueue(hint);
                    hint = new Hint(1);
                    hint.addText(TextResources.getString(65727), 1, 0, 0);
                    hint.setLayer(91);
                    HintQueue.enqueue(hint);
                    // The step is set to 31 after the active task is added. The town-level
                    // requirement on towns[1] below needs at least two towns.
                    requirement = new Requirement(Requirement.RESOURCE_HELD, 270, 65563, 377680, null);
                    TaskQueue.tasks.addElement(requirement);
                    TaskQueue.step = 31;
                    requirement = new Requirement(Requirement.JOBS, 10, 65576, 15, null);
                    TaskQueue.deferredTasks.addElement(requirement);
                    requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 3, null);
                    TaskQueue.deferredTasks.addElement(requirement);
                    requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[1], 1);
                    TaskQueue.deferredTasks.addElement(requirement);
            }

            // After the switch, type -1 also locks 54, 56, 17, 18 and 19. tick later unlocks 17 to
            // 19 on house upgrades and 54 and 56 on town levels.
            if (gameType == -1) {
                UpgradeTable.setUnlocked(56, false);
                UpgradeTable.setUnlocked(54, false);
                UpgradeTable.setUnlocked(17, false);
                UpgradeTable.setUnlocked(18, false);
                UpgradeTable.setUnlocked(19, false);
            }
        }

        // Runs for saved and new games alike, so statAverages, statTargets and the daily totals
        // are valid before the first frame or tick.
        runDailyUpdate();

        // Clearing loadedFromSave here means that a second initWorld on the same towns would run
        // the new-game setup again.
        int townIndex = towns.length;
        while (--townIndex >= 0) {
            GameMap map = towns[townIndex];
            map.initialized = true;
            map.loadedFromSave = false;
            // Only towns at map level 0 get fog of war switched on. The daily code uses the same
            // level-0 test to decide which towns count toward population.
            if (map.mapLevel == 0) {
                map.fogOfWar = true;
            }
            // Each town is marked fully dirty and then has its dirty state updated straight away,
            // so its derived data is current before the first paint.
            map.markDirty(true, true);
            map.updateDirtyState();
        }

        SoundManager.resetTimers();
        // Ambient sound starts only when Sound reports no current track (-1), so a track that is
        // already playing is left alone.
        if (Sound.getCurrent() == -1) {
            SoundManager.playAmbient();
        }

        MapInputHandler.disableScroll();
    }

    /**
     * Passes fixed arguments to HG's loader. Unlike restart and save, it leaves the world state in
     * place.
     */
    public static void openMenuScreen() {
        HG.startLoading(6, -2, -1);
    }

    /**
     * Always clears the world first. With advance set, a non-final state costs a life, may sync
     * settings and launches gameType + 1 through command 21, while the final state goes to the
     * loader. Without advance, type -1 goes to the loader and any other type relaunches itself.
     */
    public static void restart(boolean advance) {
        clearState();
        if (advance) {
            if (!UpgradeTable.isFinalState()) {
                Options.decrementLives();
                if (!Options.isEnabled()) {
                    SettingsSync.sendSaved();
                }

                // gameType is read after clearState, which does not touch it, so the next scenario
                // number is still correct here.
                HG.handleCommand(21, gameType + 1);
            } else {
                HG.startLoading(0, 0, 12288);
            }
        } else if (gameType == -1) {
            HG.startLoading(0, 0, 12288);
        } else {
            HG.handleCommand(21, gameType);
        }

    }

    /**
     * Drops both town references and empties the unit list, hints, animators, assignments, tasks,
     * popups and input targets. After this, getTownCount, getTown and indexOfTown cannot be used
     * until createTowns or load runs again.
     */
    private static void clearState() {
        towns = null;
        currentTown = null;
        GameMap.getAllUnits().removeAllElements();
        HintQueue.clearAll();
        Animator.clearRegistry();
        Assignment.clearAll();
        TaskQueue.clear();
        SoundManager.resetTimers();
        PopupManager.reset();
        PanelRenderer.reset();
        MapInputHandler.clearTargets();
        System.gc();
    }

    /**
     * Reads a save from the given record slot in exactly the order save writes it, and any change
     * to either method must be mirrored in the other. stats and levels are filled in place, so
     * they must already be allocated, as startNewGame does. Any exception stops reading quietly:
     * fields read so far keep their new values and the rest keep their old ones.
     */
    public static void load(int slot) {
        try {
            int tier = 0;
            DataInputStream stream = Util.openRecordInput(slot);
            // The gameType and the town count are each one signed byte, so only values from -128
            // to 127 read back unchanged.
            gameType = stream.readByte();
            towns = new GameMap[stream.readByte()];

            // Each GameMap reads its own section of the stream, in array order.
            for (int index = 0; index < towns.length; ++index) {
                (towns[index] = new GameMap()).load(stream);
            }

            // The unit count is a single signed byte, so the unit list reads back correctly only
            // when it held 0 to 127 units at save time.
            int unitCount = stream.readByte();
            while (--unitCount >= 0) {
                GameMap.registerUnit(Unit.read(stream));
            }

            // Nine stat ints come next, then one short per tier. The tier count comes from
            // UpgradeTable at load time, not from the stream.
            for (int index = 0; index < 9; ++index) {
                stats[index] = stream.readInt();
            }

            for (; tier < UpgradeTable.getTierCount(); ++tier) {
                levels[tier] = stream.readShort();
            }

            // towns[0] always becomes the current town after a load, whichever town was on screen
            // when the game was saved.
            currentTown = towns[0];
            ResourcePool.load(stream);
            Wave.load(stream);
            TaskQueue.load(stream);
            Assignment.load(stream);
            ticks = stream.readInt();
            day = stream.readInt();
            // lastTickMark is set equal to gameTime, so the first tick after loading does not run
            // a burst of catch-up steps.
            lastTickMark = gameTime = stream.readInt();
            difficulty = stream.readInt();
            rank = stream.readByte();
            loaded = stream.readBoolean();
            seed = stream.readLong();
            score = stream.readInt();
        } catch (Throwable ignored) {
        }

    }

    /**
     * With write false, the game is left without saving. With write true, the record store is
     * deleted and rewritten, then the world is cleared and the loader starts either way. Type -1
     * uses store 3 and every other type uses store 2, matching the slot the caller passes to load.
     */
    public static void save(boolean write) {
        int fallbackSlot = 3;
        if (write) {
            if (gameType != -1 && !Options.isEnabled()) {
                SettingsSync.sendSaved();
            }

            // The old store is deleted first, so the new save never shares a store with leftover
            // records.
            Util.deleteRecordStore(gameType == -1 ? 3 : 2);

            try {
                DataOutputStream stream = Util.openRecordOutput(gameType == -1 ? 3 : 2);
                stream.writeByte(gameType);
                stream.writeByte(towns.length);

                for (int index = 0; index < towns.length; ++index) {
                    towns[index].save(stream);
                }

                // The unit count is written as a byte before the units. load reads it back as a
                // signed byte.
                stream.writeByte(GameMap.getAllUnits().size());
                int unitIndex = GameMap.getAllUnits().size();

                // Units are written from the last element down to the first. When the index drops
                // below zero, the remaining fields are written once in load's order, and the loop
                // ends.
                while(true) {
                    --unitIndex;
                    if (unitIndex < 0) {
                        for (int index = 0; index < 9; ++index) {
                            stream.writeInt(stats[index]);
                        }

                        for (int index = 0; index < UpgradeTable.getTierCount(); ++index) {
                            stream.writeShort(levels[index]);
                        }

                        ResourcePool.save(stream);
                        Wave.save(stream);
                        TaskQueue.save(stream);
                        Assignment.save(stream);
                        stream.writeInt(ticks);
                        stream.writeInt(day);
                        stream.writeInt(gameTime);
                        stream.writeInt(difficulty);
                        stream.writeByte(rank);
                        stream.writeBoolean(loaded);
                        stream.writeLong(seed);
                        stream.writeInt(score);
                        // Records are flushed only after the final field. An IOException before
                        // that point reaches the catch, which deletes the same store so no partial
                        // save remains.
                        Util.flushRecords();
                        break;
                    }

                    ((Unit)GameMap.getAllUnits().elementAt(unitIndex)).write(stream);
                }
            } catch (IOException exception) {
                StringBuffer message = new StringBuffer("EXCEPTION: ");
                message.append(exception.toString()).append(" / ").append(exception.getMessage()).toString();
                Util.deleteRecordStore(gameType != -1 ? 2 : fallbackSlot);
            }
        }

        // Runs after either branch, so the towns are gone when the loader starts, even if saving
        // failed.
        clearState();
        HG.startLoading(0, 0, 12288);
    }

    /**
     * Scans from the last town down, comparing references rather than contents. It returns -1 when
     * the map is not in the array, and for duplicates it finds the highest index.
     */
    public static int indexOfTown(GameMap town) {
        int index = towns.length;

        do {
            --index;
            if (index < 0) {
                return -1;
            }
        } while(towns[index] != town);

        return index;
    }

    public static int getTownCount() {
        // Fails with a NullPointerException between clearState and the next createTowns or load.
        return towns.length;
    }

    public static GameMap getTown(int index) {
        return towns[index];
    }

    public static GameMap getCurrentTown() {
        return currentTown;
    }

    /**
     * Fills the array from the end with fresh maps. currentTown is left unchanged, so callers set
     * it separately.
     */
    public static void createTowns(int count) {
        towns = new GameMap[count];

        while (--count >= 0) {
            towns[count] = new GameMap();
        }
    }

    /**
     * The scroll volume is recomputed for each new town, just as initWorld does before it
     * positions the camera.
     */
    public static void setCurrentTown(GameMap town) {
        currentTown = town;
        MapInputHandler.updateScrollVolume();
    }

    public static boolean hasTowns() {
        return towns != null;
    }

    /**
     * Clears the screen to a fixed colour, renders the current town, then draws the drifting
     * sprite if one is active. Its frame is HG.frameCounter / 200 modulo the sprite's frame count,
     * and 16 is ORed into that argument when eventState is 1. With eventBaseX 500 and cameraX 100,
     * the sprite lands at x = 500 - 130 = 370.
     */
    public static void paint(javax.microedition.lcdui.Graphics graphics) {
        Gfx.fillScreen(graphics, 495829);
        currentTown.render(graphics);
        if (eventState != 0) {
            int x = eventBaseX - currentTown.cameraX * 130 / 100;
            int y = eventBaseY - currentTown.cameraY * 130 / 100;
            int frameCount = Gfx.getSpriteAttr(161, 2);
            int frame = HG.frameCounter / 200 % frameCount;
            Gfx.drawSprite(graphics, x, y, 161, frame | (eventState == 1 ? 16 : 0));
            // Once the sprite is more than 50 pixels below the screen, eventState returns to 0,
            // which lets tick start a new one.
            if (y > Gfx.height + 50) {
                eventState = 0;
            }
        }

    }

    /**
     * Clears the previous world and resets resources and Wave, then allocates zeroed stat and tier
     * arrays. load and initWorld write into these arrays, so this must run before either of them
     * for a new session.
     */
    public static void startNewGame() {
        clearState();
        ResourcePool.reset();
        Wave.reset(-1, 0, 0, 0, 5, 0, 0);
        loaded = true;
        score = 0;
        stats = new int[9];
        statAverages = new int[UpgradeTable.getTierCount()];
        statTargets = new int[UpgradeTable.getTierCount()];
        levels = new int[UpgradeTable.getTierCount()];
    }

    /**
     * Judges a tier against a level value. Status 2 (lacking) applies when the average is below
     * half the level, status 0 (ahead) when the target reaches 125 percent of it, and 1 otherwise.
     * For level 50, the limits are 25 and 62, so an average of 20 gives 2, and an average of 40
     * with a target of 70 gives 0.
     */
    public static int getLevelStatus(int tier, int level) {
        int lowLimit = level * 50 / 100;
        int highLimit = level * 125 / 100;
        return statAverages[tier] < lowLimit ? 2 : (statTargets[tier] >= highLimit ? 0 : 1);
    }

    /**
     * Applies getLevelStatus to the tier's stored level. The daily growth code uses the result to
     * choose between growing and shrinking.
     */
    public static int getLevelState(int tier) {
        return getLevelStatus(tier, levels[tier]);
    }

    /**
     * Advances time by 60 and runs simulation slices while gameTime leads lastTickMark by more
     * than 120. Starting from 0, the third call (gameTime 180) runs the first slice and moves
     * lastTickMark to 120, and after that a slice runs every second call. A daily pass follows
     * when ticks crosses a multiple of 12000, and input is then updated on some screens.
     */
    public static void tick() {
        gameTime += 60;
        Animator.updateAll();
        GameMap.disposeTiles();
        SoundManager.playQueuedSounds();
        SoundManager.triggerRandomEvent();

        while (gameTime - lastTickMark > 120) {
            int update = 0;
            while (update < updatesPerTick) {
                // Towns are processed from the last index to the first. Effects update only in
                // towns that have a home building.
                for (int townIndex = towns.length - 1; townIndex >= 0; townIndex--) {
                    GameMap town = towns[townIndex];
                    if (town.homeBuilding != null) {
                        town.updateEffects();
                    }

                    town.advanceJobs();

                    // The spare list is walked backwards by index, so if releaseAll removes the
                    // building from spareList, no unvisited element shifts.
                    int spareIndex = town.spareList.size();
                    while (--spareIndex >= 0) {
                        Building building = (Building) town.spareList.elementAt(spareIndex);
                        switch (building.mode) {
                            case 1:
                            case 2:
                            case 3:
                                // Spare buildings in modes 1 to 3 add 120 to their first part's size per step and
                                // release everything once size reaches 30000, which is 250 steps.
                                if ((building.parts[0].size += 120) >= 30000) {
                                    building.releaseAll();
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // occasionally switch a random idle house to another mode
                    if (UpgradeTable.isUnlocked(47)) {
                        // total is the sum of column 2 of populationStats over all tiers. The
                        // bound 100000 / total shrinks as total grows: 100 gives 1000 and 1000
                        // gives 100, so a switch becomes more likely in larger towns.
                        int total = 0;
                        int tier = UpgradeTable.getTierCount();
                        while (--tier >= 0) {
                            total += town.populationStats[tier][2];
                        }

                        if (total != 0 && Util.randomInt(100000 / total) < 5) {
                            // pick counts down over type-1, mode-0 houses. If the chosen house has
                            // no set bit in its cost column 5, pick has already reached zero, no
                            // later house can match, and nothing changes this step.
                            int pick = Util.randomInt(total) + 1;
                            int structureIndex = town.structures.size();
                            while (--structureIndex >= 0) {
                                Building house = (Building) town.structures.elementAt(structureIndex);
                                if (house.buildingType == 1 && house.mode == 0 && --pick == 0) {
                                    int mode = Util.findNthSetBit(UpgradeTable.getCost(house.level, 5));
                                    if (mode != -1) {
                                        house.setMode(mode);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Each town's dirty state is settled after its own updates and before the next
                    // town is processed.
                    town.updateDirtyState();
                }

                currentTown.spawnRandomEvent();
                currentTown.updateOrders();
                // A new drifting sprite starts only when none is active. Its direction, -1 or 1,
                // is picked at random.
                if (eventState == 0 && Util.randomInt(1000) <= 416) {
                    eventState = Util.randomBoolean() ? (byte) -1 : (byte) 1;
                    // For direction 1 the start is the scaled left edge of the view, and for -1 it
                    // is one screen width further right. A random offset pushes it further outward
                    // in the same direction, and another moves it up by up to half the screen
                    // width.
                    eventBaseX = currentTown.cameraX * 130 / 100 + Gfx.width / 2 - Gfx.width / 2 * eventState;
                    eventBaseY = currentTown.cameraY * 130 / 100;
                    eventBaseX -= Util.randomInt(Gfx.height / 2) * eventState;
                    eventBaseY -= Util.randomInt(Gfx.width / 2);
                }

                if (eventState != 0) {
                    // Each step moves the sprite 3 units sideways in its direction and 2 units
                    // down, so it crosses the view diagonally until paint clears it.
                    eventBaseX += eventState * 3;
                    eventBaseY += 2;
                }

                // Units, assignments and the resource cap update once per step, after all towns
                // and events. Each step adds 120 to ticks, so 100 steps make one day.
                GameMap.tickAllUnits();
                Assignment.tickAll();
                ResourcePool.recalcResourceCap();
                ticks += 120;
                update++;
            }

            // The task queue and the full popup tick run only on the last slice of a catch-up
            // burst, when at most 120 units of lag remain. Earlier slices call
            // PopupManager.tick(false).
            lastTickMark += 120;
            if (gameTime - lastTickMark <= 120) {
                TaskQueue.update();
                PopupManager.tick(true);
            } else {
                PopupManager.tick(false);
            }

            // Every thirtieth slice, counting from the first, returns from tick at once. The daily
            // check and input handling are skipped, and any remaining lag is worked off on the
            // next call.
            if (frameCounter++ % 30 == 0) {
                return;
            }
        }

        int previousDay = day;
        // If ticks crossed several day boundaries at once, day jumps to the new value but the
        // daily pass below still runs only once.
        if ((day = ticks / 12000) > previousDay) {
            for (int townIndex = towns.length - 1; townIndex >= 0; townIndex--) {
                GameMap town = towns[townIndex];

                // Each scene object's size grows by one per day and stops at 30.
                for (int index = 0; index < town.sceneObjects.size(); ++index) {
                    Tile tile = (Tile) town.sceneObjects.elementAt(index);
                    if (tile.size < 30) {
                        ++tile.size;
                    }
                }

                for (int index = 0; index < town.eventQueue.size(); ++index) {
                    Tile tile = (Tile) town.eventQueue.elementAt(index);
                    // Event tiles without flag 128 are reset to size 0. Flagged tiles grow to 10,
                    // and their frame is scaled to the size: with 5 frames and size 5, the frame
                    // is 4 * 5 / 10 = 2.
                    if ((tile.flags & 128) == 0) {
                        tile.spriteIndex = 0;
                        tile.size = 0;
                    } else if (tile.size < 10) {
                        ++tile.size;
                        tile.spriteIndex = Gfx.packNibbles(0, (Gfx.getSpriteAttr(tile.spriteId, 3) - 1) * tile.size / 10);
                    }
                }
            }

            // The daily popups are marked dismissed up front. The negated results go into addPopup
            // as its third argument, so each kind is passed the opposite of what markDismissed
            // reported.
            boolean notifyMissingService = !PopupManager.markDismissed((byte) 5);
            boolean notifyNoMaterial = !PopupManager.markDismissed((byte) 6);
            PopupManager.markDismissed((byte) 8);
            boolean notifyShortage = !PopupManager.markDismissed((byte) 7);
            boolean notifyDecline = !PopupManager.markDismissed((byte) 9);
            int tierCount = UpgradeTable.getTierCount();

            // supply each stat from the stock, depending on the population that needs it
            int stat = 9;
            while (--stat >= 0) {
                int demand = 0;
                // The stat index sits in the high 16 bits of the key, and the cost is ORed into
                // the low bits in the call to removeAmount. The cost must therefore stay below
                // 65536 to keep the two parts separate.
                int resourceKey = stat << 16;
                boolean needed = false;
                int tier = tierCount;
                while (--tier >= 0) {
                    int mask = UpgradeTable.getCost(tier, 2);
                    // Demand counts the population of tiers whose own mask or next tier's mask
                    // includes this stat. needed is set only when the stat is in the tier's own
                    // mask and that tier has people.
                    if (((tier < tierCount - 1 ? UpgradeTable.getCost(tier + 1, 2) | mask : mask) & 1 << stat) != 0) {
                        int townIndex = towns.length;
                        while (--townIndex >= 0) {
                            GameMap town = towns[townIndex];
                            demand += town.populationStats[tier][0];
                            if (town.populationStats[tier][0] != 0 && (1 << stat & mask) != 0) {
                                needed = true;
                            }
                        }
                    }
                }

                if (demand != 0) {
                    // The cost is demand / 10 rounded up, so 45 people cost 5. With UpgradeTable
                    // flag 2 set, it becomes 5 * 75 / 100 = 3.
                    int cost = (demand + 9) / 10;
                    if (UpgradeTable.isSet(2)) {
                        cost = cost * 75 / 100;
                    }

                    // The stock must be strictly greater than the cost. Paying raises the stat by
                    // 10, and failing lowers it by 10, with a shortage popup only when the stat
                    // was needed.
                    if (ResourcePool.getAmount(resourceKey) > cost) {
                        ResourcePool.removeAmount(cost | resourceKey);
                        stats[stat] += 10;
                    } else {
                        stats[stat] -= 10;
                        if (needed) {
                            PopupManager.addPopup((byte) 7, null, notifyShortage);
                        }
                    }

                    // Each stat is clamped to 0 to 100, so a tier average also stays within 0 to
                    // 100 and a target within 0 to 200.
                    stats[stat] = Math.min(stats[stat], 100);
                    stats[stat] = Math.max(stats[stat], 0);
                }
            }

            // move at most one house per town up or down a tier
            nextTown:
            for (int townIndex = towns.length - 1; townIndex >= 0; townIndex--) {
                GameMap town = towns[townIndex];
                for (int tier = 0; tier < UpgradeTable.getTierCount(); ++tier) {
                    int population = town.populationStats[tier][0];
                    int capacity = town.populationStats[tier][1];
                    int houses = town.populationStats[tier][2];
                    int average = statAverages[tier];
                    int target = statTargets[tier];
                    if (capacity != 0) {
                        // With capacity 100, an upgrade needs more than 55 people and a target of
                        // exactly 200, and it is never allowed on the top tier. A downgrade needs
                        // tier above 0, an average below 65 and fewer than 45 people.
                        boolean canUpgrade = tier < UpgradeTable.getTierCount() - 1 && target == 200 && population > capacity * 55 / 100;
                        boolean mustDowngrade = tier > 0 && average < 65 && population < capacity * 45 / 100;
                        int upgradeMask = canUpgrade ? UpgradeTable.getCost(tier + 1, 3) : 0;
                        int requiredMask = UpgradeTable.getCost(tier, 3);
                        int count = town.structures.size();
                        // The scan starts at a random offset and wraps with modulo count, so when
                        // several houses qualify, a different one may be chosen each day.
                        int offset = Util.randomInt(count);
                        int index = count;

                        while (--index >= 0) {
                            Building house = (Building) town.structures.elementAt((index + offset) % count);
                            if (house.state == 0 && house.buildingType == 1 && house.level == tier) {
                                // A house is also downgraded when its spareIndex lacks any bit of
                                // its current tier's required mask, whatever the population.
                                if (mustDowngrade || (house.spareIndex & requiredMask) != requiredMask) {
                                    // An equal share of the tier's people moves with the house: 90
                                    // people in 3 houses moves 30 down one tier.
                                    int moved = population / houses;
                                    town.populationStats[tier][0] -= moved;
                                    house.detach(false);
                                    // The level is lowered between detach(false) and
                                    // attach(false), so the house is taken out and put back around
                                    // the change. syncMainPart runs while it is detached.
                                    house.level--;
                                    house.syncMainPart();
                                    house.attach(false);
                                    town.populationStats[tier - 1][0] += moved;
                                    // Jumping to nextTown ends this town's daily pass, so at most
                                    // one house per town changes tier each day.
                                    continue nextTown;
                                }

                                if (canUpgrade && house.mode == 0 && house.powered) {
                                    if ((house.spareIndex & upgradeMask) == upgradeMask) {
                                        // When the next tier's scaled costs cannot be paid, a
                                        // material popup is raised for this house and the scan
                                        // moves on to the next house.
                                        if (!ResourcePool.canAfford(UpgradeTable.getScaledEntries(1, tier + 1))) {
                                            StringBuffer message = new StringBuffer(String.valueOf(TextResources.getString(UpgradeTable.getCost(tier, 0))));
                                            message.append(" cannot upgrade, because they have no material to build a new home!").toString();
                                            PopupManager.addPopup((byte) 6, house, notifyNoMaterial);
                                            continue;
                                        }

                                        int moved = population / houses;
                                        town.populationStats[tier][0] -= moved;
                                        house.upgrade();
                                        town.populationStats[tier + 1][0] += moved;
                                        // After an upgrade, the house's new level 1, 2 or 3 runs
                                        // command 3, 4 or 5 and unlocks 17, 18 or 19. Level 1
                                        // skips the unlock in gameType 0.
                                        switch (house.level) {
                                            case 0:
                                            default:
                                                break;
                                            case 1:
                                                CommandActions.runCommand(3);
                                                if (gameType != 0) {
                                                    UpgradeTable.setUnlocked(17, true);
                                                }
                                                break;
                                            case 2:
                                                CommandActions.runCommand(4);
                                                UpgradeTable.setUnlocked(18, true);
                                                break;
                                            case 3:
                                                CommandActions.runCommand(5);
                                                UpgradeTable.setUnlocked(19, true);
                                                break;
                                        }
                                        continue nextTown;
                                    }

                                    // When the house lacks some bits of the upgrade mask, a
                                    // missing-service popup appears only if at least one of those
                                    // missing entries is available in UpgradeTable.
                                    if (UpgradeTable.anyAvailable(~house.spareIndex & upgradeMask)) {
                                        PopupManager.addPopup((byte) 5, house, notifyMissingService);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // grow or shrink the population of each tier
            int tier = tierCount;
            while (--tier >= 0) {
                // Powered houses of this tier are counted across every level-0 town first. The
                // same growth bound then applies to each of those towns.
                int poweredHouses = 0;
                int townIndex = towns.length;
                while (--townIndex >= 0) {
                    GameMap town = towns[townIndex];
                    if (town.mapLevel == 0) {
                        int index = town.structures.size();
                        while (--index >= 0) {
                            Building house = (Building) town.structures.elementAt(index);
                            if (house.buildingType == 1 && house.level == tier && house.powered) {
                                ++poweredHouses;
                            }
                        }
                    }
                }

                townIndex = towns.length;
                while (--townIndex >= 0) {
                    GameMap town = towns[townIndex];
                    if (town.mapLevel == 0) {
                        int capacity = town.populationStats[tier][1];
                        int population = town.populationStats[tier][0];
                        // Growth is the smaller of the powered-house count and value * (houses +
                        // 1) / (population + 1) + 2. With value 10, 4 houses and 9 people, this is
                        // min(4, 10 * 5 / 10 + 2) = 4.
                        int growth = Math.min(poweredHouses, UpgradeTable.getValue(1, tier, 8) * (poweredHouses + 1) / (population + 1) + 2);
                        if (capacity != 0) {
                            // The level state uses the shared stats, so every town's tier moves in
                            // the same direction. State 0 grows up to capacity, state 2 shrinks to
                            // no less than 1 and raises a decline popup, and state 1 leaves the
                            // population unchanged.
                            switch (getLevelState(tier)) {
                                case 0:
                                    town.populationStats[tier][0] += growth;
                                    if (town.populationStats[tier][0] > capacity) {
                                        town.populationStats[tier][0] = capacity;
                                    }
                                    break;
                                case 2:
                                    town.populationStats[tier][0] -= growth;
                                    if (town.populationStats[tier][0] <= 0) {
                                        town.populationStats[tier][0] = 1;
                                    }

                                    PopupManager.addPopup((byte) 9, null, notifyDecline);
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }

            // raise town levels whose population reached the next threshold
            for (int townIndex = towns.length - 1; townIndex >= 0; townIndex--) {
                GameMap town = towns[townIndex];
                // A town gains at most one level per day, and its population is compared with the
                // threshold for its current level.
                if (town.getTotalPopulation() >= UpgradeTable.thresholds[town.difficulty]) {
                    ++town.difficulty;
                    // reached counts the towns, including this one, that are now at or above the
                    // new level, so a value of 1 means this is the first town to get there.
                    int reached = 0;
                    int other = towns.length;
                    while (--other >= 0) {
                        if (towns[other].difficulty >= town.difficulty) {
                            ++reached;
                        }
                    }

                    Hint hint;
                    Requirement requirement;
                    switch (town.difficulty) {
                        case 1:
                            switch (gameType) {
                                // In type 2, the first town to reach level 1 clears the fog flag
                                // on towns[1] and defers an ownership task for it.
                                case 2:
                                    if (reached == 1) {
                                        towns[1].fogOfWar = true;
                                        hint = new Hint();
                                        hint.addText(TextResources.getString(139), 1, 0, 0);
                                        HintQueue.enqueue(hint);
                                        requirement = new Requirement(Requirement.TOWN_OWNED, 65568, towns[1], 0);
                                        TaskQueue.deferredTasks.addElement(requirement);
                                    }
                                    break;
                                // In type 4, the first town at level 1 opens towns[3] at step 25.
                                // The second clears every task, opens towns[4] and queues the
                                // final goals at step 26.
                                case 4:
                                    switch (reached) {
                                        case 1:
                                            towns[3].fogOfWar = true;
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(139), 1, 0, 0);
                                            HintQueue.enqueue(hint);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[3], 1);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            TaskQueue.step = 25;
                                            break;
                                        case 2:
                                            TaskQueue.deferredTasks.removeAllElements();
                                            TaskQueue.tasks.removeAllElements();
                                            towns[4].fogOfWar = true;
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(65696), 1, 0, 0);
                                            hint.setLayer(91);
                                            HintQueue.enqueue(hint);
                                            requirement = new Requirement(Requirement.RESOURCE_HELD, 267, 65572, 20000, null);
                                            TaskQueue.tasks.addElement(requirement);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 5, null);
                                            TaskQueue.tasks.addElement(requirement);
                                            TaskQueue.step = 26;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // In type 5, each further town at level 1 replaces the deferred
                                // tasks. The third clears all tasks and requires ownership of
                                // towns[4] at step 30.
                                case 5:
                                    switch (reached) {
                                        case 1:
                                            towns[2].fogOfWar = true;
                                            TaskQueue.deferredTasks.removeAllElements();
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(139), 1, 0, 0);
                                            HintQueue.enqueue(hint);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[2], 1);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            TaskQueue.step = 28;
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[1], 1);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 3, null);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            break;
                                        case 2:
                                            towns[3].fogOfWar = true;
                                            TaskQueue.deferredTasks.removeAllElements();
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(139), 1, 0, 0);
                                            HintQueue.enqueue(hint);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 3, null);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            TaskQueue.step = 29;
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[1], 1);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[2], 1);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[3], 1);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            break;
                                        case 3:
                                            towns[4].fogOfWar = true;
                                            TaskQueue.deferredTasks.removeAllElements();
                                            TaskQueue.tasks.removeAllElements();
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(65711), 1, 0, 0);
                                            hint.setLayer(89);
                                            HintQueue.enqueue(hint);
                                            requirement = new Requirement(Requirement.TOWN_OWNED, 65561, towns[4], 0);
                                            TaskQueue.tasks.addElement(requirement);
                                            TaskQueue.step = 30;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                // In type 6, the first and second towns at level 1 replace both
                                // task lists. The second also queues four hints and resets Wave
                                // with new thresholds at step 33.
                                case 6:
                                    switch (reached) {
                                        case 1:
                                            towns[2].fogOfWar = true;
                                            TaskQueue.tasks.removeAllElements();
                                            TaskQueue.deferredTasks.removeAllElements();
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(139), 1, 0, 0);
                                            HintQueue.enqueue(hint);
                                            requirement = new Requirement(Requirement.RESOURCE_HELD, 270, 65563, 377680, null);
                                            TaskQueue.tasks.addElement(requirement);
                                            TaskQueue.step = 32;
                                            requirement = new Requirement(Requirement.JOBS, 10, 65576, 15, null);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 3, null);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[1], 1);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 65560, towns[2], 1);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            break;
                                        case 2:
                                            towns[3].fogOfWar = true;
                                            TaskQueue.tasks.removeAllElements();
                                            TaskQueue.deferredTasks.removeAllElements();
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(65728), 1, 0, 0);
                                            hint.setLayer(90);
                                            HintQueue.enqueue(hint);
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(65729), 1, 0, 0);
                                            hint.setLayer(89);
                                            HintQueue.enqueue(hint);
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(65730), 1, 0, 0);
                                            hint.setLayer(90);
                                            HintQueue.enqueue(hint);
                                            hint = new Hint();
                                            hint.addText(TextResources.getString(65731), 1, 0, 0);
                                            hint.setLayer(89);
                                            HintQueue.enqueue(hint);
                                            requirement = new Requirement(Requirement.RESOURCE_HELD, 270, 65562, 377680, null);
                                            TaskQueue.tasks.addElement(requirement);
                                            TaskQueue.step = 33;
                                            requirement = new Requirement(Requirement.JOBS, 10, 65576, 15, null);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            requirement = new Requirement(Requirement.TOWN_LEVEL, 10, 65559, 3, null);
                                            TaskQueue.deferredTasks.addElement(requirement);
                                            Wave.reset(-1, 4, 40, 5, 8, 1, 50);
                                            Wave.setThresholds(16, 6);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // From level 2 up, rewards do not depend on gameType. The first, second or
                        // third town to reach a level gets a different unlock or flag, and counts
                        // with no case get nothing.
                        case 2:
                            switch (reached) {
                                case 1:
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(96), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    UpgradeTable.setUnlocked(56, true);
                                    break;
                                case 2:
                                    UpgradeTable.setFlag(0);
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(117), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    break;
                                case 3:
                                    UpgradeTable.setFlag(1);
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(118), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 3:
                            switch (reached) {
                                case 1:
                                    UpgradeTable.setUnlocked(54, true);
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(106), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    break;
                                case 2:
                                    UpgradeTable.setFlag(2);
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(119), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (reached) {
                                case 1:
                                    UpgradeTable.setFlag(4);
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(120), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    break;
                                case 2:
                                    UpgradeTable.setFlag(3);
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(121), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 5:
                            switch (reached) {
                                case 1:
                                    UpgradeTable.setFlag(5);
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(122), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    break;
                                case 2:
                                    // Level 5's second town sets flag 2 again, the same flag level
                                    // 3's second town sets.
                                    UpgradeTable.setFlag(2);
                                    hint = new Hint();
                                    hint.addText(TextResources.getString(123), 1, 0, 0);
                                    HintQueue.enqueue(hint);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                }
            }

            // Daily figures are recomputed after the day's population changes, so the payout below
            // reflects the new numbers.
            runDailyUpdate();
            PopupManager.markDismissed((byte) 11);
            // Only the difference is applied: 300 income against 200 expected adds 100. A deficit
            // of 50 with 400 in stock removes 50 and warns, because 500 > 400, so a warning
            // appears when the stock covers fewer than ten days of that deficit.
            if (dailyIncome > dailyExpected) {
                ResourcePool.addAmount(dailyIncome - dailyExpected);
            } else if (dailyIncome < dailyExpected) {
                ResourcePool.removeAmount(dailyExpected - dailyIncome);
                if ((dailyExpected - dailyIncome) * 10 > ResourcePool.getAmount(0)) {
                    PopupManager.addPopup((byte) 11, null, true);
                }
            }

            switch(gameType) {
                case 3:
                    // In type 3, a raid can start when the packed amount exceeds 1999, a random
                    // roll hits 0, the step is not 18, 20, 21 or 23, and towns[0] has no units
                    // owned by 2.
                    if (ResourcePool.packWithAmount(0) > 1999 && Util.randomRange(0, 10) == 0 && TaskQueue.step != 21 && TaskQueue.step != 18 && TaskQueue.step != 20 && TaskQueue.step != 23 && towns[0].countUnitsOwnedBy(2) == 0) {
                        Hint raidHint = new Hint();
                        raidHint.positionNear(towns[0].pickRandomBuilding(0, 0));
                        raidHint.setBoard(towns[0]);
                        HintQueue.enqueue(raidHint);
                        // The raider is created with 1 and 2, given an amount, and sent to
                        // towns[0], after a hint placed near one of that town's buildings.
                        Unit raider = new Unit((byte)1, (byte)2);
                        raider.addAmount(4, 2);
                        raider.moveTo(towns[0]);
                    }
                    break;
                default:
                    break;
            }

            // The resource pool, waves and path cache each advance once per day, after all daily
            // game logic.
            ResourcePool.tick();
            Wave.tick();
            BoardPath.evictStale();
        }

        // Input and camera inertia update only on screens 1, 4, 5 and 6, and only while towns
        // exist. This runs even on calls that ran no simulation step.
        if (towns != null) {
            switch(HG.getScreenId()) {
                case 1:
                case 4:
                case 5:
                case 6:
                    MapInputHandler.update();
                    MapInputHandler.applyInertia();
                    break;
                default:
                    break;
            }

            if (towns == null) {
            }
        }
    }

    /**
     * Rebuilds each tier's stat average and target from the current stats, then the day's expected
     * costs and income across level-0 towns. Both tick and initWorld rely on it running before
     * statAverages, statTargets or the daily totals are read.
     */
    public static void runDailyUpdate() {
        dailyExpected = 0;
        dailyIncome = 0;
        int tierCount = UpgradeTable.getTierCount();

        // average stat level each tier has and the extra the next tier asks for
        for (int tier = tierCount; --tier >= 0; ) {
            int nextTier = tier + 1;
            int ownMask = UpgradeTable.getCost(tier, 2);
            int nextMask;
            if (nextTier < tierCount) {
                // nextMask keeps only the bits the next tier asks for that this tier does not, so
                // no stat counts toward both sums. The top tier has no next mask.
                nextMask = UpgradeTable.getCost(nextTier, 2) & ~ownMask;
            } else {
                nextMask = 0;
            }

            int bit = 0;
            int nextSum = 0;
            int ownCount = 0;
            int ownSum = 0;
            int mask = ownMask | nextMask;
            int nextCount = 0;
            // The mask is shifted right one bit at a time, and bit tracks the position. For
            // example, own bits 0 and 1 with stats 80 and 60 average 70, and a next-only bit 2
            // with stat 40 makes the target 70 + 40 = 110.
            while (mask != 0) {
                if ((mask & 1) == 1) {
                    if ((1 << bit & nextMask) == 0) {
                        ownSum += stats[bit];
                        ++ownCount;
                    } else {
                        nextSum += stats[bit];
                        ++nextCount;
                    }
                }

                mask >>>= 1;
                ++bit;
            }

            // An empty mask gives 0 instead of dividing by zero. A target reaches 200 only when
            // every stat in both masks is 100.
            statAverages[tier] = ownCount == 0 ? 0 : ownSum / ownCount;
            statTargets[tier] = (nextCount == 0 ? 0 : nextSum / nextCount) + statAverages[tier];
        }

        // The over-supply popup is dismissed before the loop below, which may raise it again.
        PopupManager.markDismissed((byte)10);

        int townIndex = towns.length;
        while (--townIndex >= 0) {
            GameMap town = towns[townIndex];
            if (town.mapLevel == 0) {
                int index = town.structures.size();
                while (--index >= 0) {
                    Building building = (Building) town.structures.elementAt(index);
                    // Only active buildings in state 0 add their stat 7 to the expected daily
                    // cost.
                    if (building.active && building.state == 0) {
                        dailyExpected += building.getStat(7);
                    }
                }

                int tier = UpgradeTable.getTierCount();
                while (--tier >= 0) {
                    int population = town.populationStats[tier][0];
                    int level = levels[tier];
                    int threshold = level * 125 / 100;
                    // Each tier adds level * population * cost column 6 / 10000, truncated per
                    // tier. Level 50, 200 people and column value 10 give 100000 / 10000 = 10.
                    dailyIncome += level * population * UpgradeTable.getCost(tier, 6) / 10000;
                    // For level 50 the limit is 62 + 20 = 82. A populated tier whose target
                    // reaches that raises popup 10.
                    if (population != 0 && statTargets[tier] >= threshold + 20) {
                        PopupManager.addPopup((byte) 10, null, true);
                    }
                }
            }
        }
    }

    /**
     * Returns 1 whenever other is 1, 0 when the two values are equal, and 2 otherwise. Because the
     * case for 1 comes first, state 1 against other 1 gives 1, not 0.
     */
    public static byte compareState(int state, int other) {
        switch(other) {
            default:
                return (byte)(state == other ? 0 : 2);
            case 1:
                return 1;
        }
    }

    /**
     * Horizontal movement wins: a negative dx gives 3 and a positive dx gives 1. Only when dx is 0
     * is dy used, giving 0 for negative and 2 for positive. From (0,0) to (-2,5) the result is 3,
     * and identical points give -1.
     */
    public static byte directionBetween(int fromX, int fromY, int toX, int toY) {
        int dx = toX - fromX;
        int dy = toY - fromY;
        return (byte)(dx < 0 ? 3 : (dx > 0 ? 1 : (dy < 0 ? 0 : (dy > 0 ? 2 : -1))));
    }

    /**
     * Reverses directionBetween on the x axis: 1 gives +1, 3 gives -1, and any other value,
     * including -1, gives 0.
     */
    public static int getDirectionDx(int direction) {
        switch(direction) {
            case 1:
                direction = 1;
                break;
            case 3:
                direction = -1;
                break;
            default:
                direction = 0;
        }

        return direction;
    }

    /**
     * Reverses directionBetween on the y axis: 0 gives -1, 2 gives +1, and any other value gives
     * 0.
     */
    public static int getDirectionDy(int direction) {
        switch(direction) {
            case 0:
                direction = -1;
                break;
            case 2:
                direction = 1;
                break;
            default:
                direction = 0;
        }

        return direction;
    }

    /**
     * For the four directions 0 to 3, this pairs 0 with 2 and 1 with 3, which matches the dx and
     * dy signs above.
     */
    public static int oppositeDirection(int direction) {
        return (direction + 2) % 4;
    }
}
