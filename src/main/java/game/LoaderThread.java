/*
 * Performs one loading job on its own thread, chosen by the stage given to the constructor. Stage
 * 2 first loads locale, options, three graphics config files and the sound table and player.
 * Stages 3, 6 and 8 start a new game, optionally restore saved records, and build the towns for
 * the requested level or a random map drawn from the options. Each path that does not throw then
 * loads images, menu state and text tables, sets HG.started, raises progress to 100 and ends with
 * a stage-specific hand-off. Other code sees the outcome through the shared fields: progress
 * becomes 100 on success, and errorCode becomes -1 if anything is thrown.
 */
package game;

import java.io.DataInputStream;
import java.util.Vector;

import unnamed.Building;
import unnamed.CommandActions;
import unnamed.GameMap;
import unnamed.GameWorld;
import unnamed.Gfx;
import unnamed.Menu;
import unnamed.Options;
import unnamed.PointerInput;
import unnamed.ResourcePool;
import unnamed.SettingsSync;
import unnamed.Sound;
import unnamed.TextResources;
import unnamed.Util;
import unnamed.Wave;

/**
 * As a Thread it can be started only once, so each load needs a new instance; run is final, so
 * subclasses cannot replace the job.
 */
final class LoaderThread extends Thread
{

    /**
     * Set to 0 by the constructor and to 100 only after every loading step has finished; it never
     * takes an intermediate value here, because the 0 and 25 milestones go to HG.setLoadProgress
     * instead.
     */
    protected int progress;
    /**
     * Selects the job: 2 adds the one-time resource setup, 0 and 2 set graphics flags, and 3, 6
     * and 8 build a game world (6 and 8 also read saved records); any other value just runs the
     * shared loading steps.
     */
    protected int stage;
    /**
     * Game type to build for stages 3, 6 and 8: -2 skips all town setup, -1 asks for a random map
     * from the options, and 0 to 6 pick a scripted layout.
     */
    protected int level;
    /**
     * Left as the constructor received it on success; overwritten with -1 when run catches any
     * Throwable.
     */
    protected int errorCode;

    /**
     * Stores the job description only; nothing loads until the thread is started and run executes.
     */
    protected LoaderThread(int stage, int level, int errorCode)
    {
        progress = 0;
        this.stage = stage;
        this.level = level;
        this.errorCode = errorCode;
    }

    /**
     * Steps run strictly in order: resource setup, per-stage flag and world setup, shared loading,
     * then the hand-off. Any Throwable stops the remaining steps, so a failure during town setup
     * also skips image loading and leaves HG.started as it was.
     */
    public final void run()
    {
        try
        {
            // Only stage 2 loads locale, options, the three graphics configs and the sound table
            // and player; other stages do not load them here.
            switch(this.stage)
            {
            case 2: // '\002'
                PointerInput.buildKeyMasks();
                TextResources.loadLocale();
                Options.load();
                Gfx.loadConfig("/gt");
                Gfx.loadConfig("/c");
                Gfx.loadConfig("/f");
                Sound.loadTable();
                Sound.createPlayer();
                break;

            default:
                break;
            }
            // The stage and level switches below read these local copies; the final hand-off
            // switch reads this.stage again.
            int stage = this.stage;
            int level = this.level;
            // Reports 0 before the heavy work, then yields and waits 100 ms so other threads get
            // to run before the loader starts.
            HG.setLoadProgress(0);
            Thread.yield();
            HG.sleepMillis(100L);
            // Stages not listed here, including 1, go straight to the shared loading steps.
            switch(stage)
            {
            // Clearing before setFlagsByMask means only this stage's mask is applied to a cleared
            // state; the same order is used for stages 2, 3, 6 and 8.
            case 0: // '\0'
                Sound.markRepeatable(1);
                Gfx.clearAllFlags();
                Gfx.setFlagsByMask(5, true);
                break;

            case 2: // '\002'
                Gfx.clearAllFlags();
                Gfx.setFlagsByMask(1, true);
                break;

            // The three world-building stages share flag mask 3082 plus flag 0 and mark sounds 1
            // to 7 repeatable before startNewGame is called.
            case 3: // '\003'
            case 6: // '\006'
            case 8: // '\b'
                Gfx.clearAllFlags();
                Gfx.setFlagsByMask(3082, true);
                Gfx.setFlag(0, true);
                Sound.markRepeatable(1);
                Sound.markRepeatable(2);
                Sound.markRepeatable(3);
                Sound.markRepeatable(5);
                Sound.markRepeatable(6);
                Sound.markRepeatable(7);
                Sound.markRepeatable(4);
                // startNewGame runs first even for stages 6 and 8, so the record loads below are
                // applied after it.
                GameWorld.startNewGame();
                if(stage == 6)
                {
                    DataInputStream saveStream = Util.openRecordInput(1);
                    try
                    {
                        // If the stream is null or the record holds fewer than four bytes, readInt
                        // throws and the exception is swallowed, leaving SettingsSync.savedValue
                        // unchanged; close is guarded the same way so a failed read still reaches
                        // the load of record 2.
                        SettingsSync.savedValue = saveStream.readInt();
                    }
                    catch(Exception ex) { }
                    try
                    {
                        saveStream.close();
                    }
                    catch(Exception ex) { }
                    // Record 2 is loaded only when its store exists; otherwise the game from
                    // startNewGame is kept.
                    if(Util.recordStoreExists(2))
                        GameWorld.load(2);
                }
                // Stage 8 loads record 3 without an existence check; if that load throws, the
                // outer handler sets errorCode to -1.
                if(stage == 8)
                    GameWorld.load(3);
                // Level -2 leaves gameType and every town as startNewGame and the record loads
                // left them; the 25 milestone below is still reported.
                if(level != -2)
                {
                GameWorld.gameType = level;
                // Option 14 keeps the highest level requested so far and is saved only when it
                // grows: with option 14 at 2, level 4 stores 4, while level 1 or the random-map
                // value -1 changes nothing.
                if(level > HG.getOption(14))
                {
                    HG.setOption(14, GameWorld.gameType);
                    HG.saveOptions();
                }
                // Each scripted layout creates its towns, names town 0 from string 157, calls
                // createBuilding((byte)0) on town 0 and makes it the current town; layouts 3, 5
                // and 6 also send a prebuilt list from their last town. Values outside 0 to 6 hit
                // default, and only -1 then reaches the random map.
                switch(GameWorld.gameType)
                {
                // One town only; initialize gets 24 and 22 in the slots where the random map
                // passes its width and height, and no list is sent against it.
                case 0: // '\0'
                    GameWorld.createTowns(1);
                    GameWorld.getTown(0).initialize(TextResources.getString(157), 24, 22, 0, 0, Util.randomRange(0, 1), Util.randomRange(0, 1), 0, 30, 25, 10);
                    GameWorld.setCurrentTown(GameWorld.getTown(0));
                    GameWorld.getTown(0).createBuilding((byte)0);
                    GameWorld.getTown(0).setAllowedMask(0);
                    GameWorld.getTown(0).setAllowedMask(50);
                    break;

                // From this layout on, town 0 gets fogOfWar set explicitly; layout 0 never sets it
                // on its only town.
                case 1: // '\001'
                    GameWorld.createTowns(2);
                    GameWorld.getTown(0).setAllowedMask(0);
                    GameWorld.getTown(0).setAllowedMask(54);
                    GameWorld.getTown(0).initialize(TextResources.getString(157), 24, 26, 0, 0, Util.randomRange(1, 2), Util.randomRange(0, 1), 1, 32, 22, 15);
                    GameWorld.getTown(1).setAllowedMask(0);
                    GameWorld.getTown(1).setAllowedMask(118);
                    GameWorld.getTown(1).initialize(TextResources.getString(65543), 22, 20, 2, 1, Util.randomRange(0, 1), Util.randomRange(0, 1), Util.randomRange(0, 1), 26, 20, 12);
                    GameWorld.setCurrentTown(GameWorld.getTown(0));
                    GameWorld.getTown(0).fogOfWar = true;
                    GameWorld.getTown(0).createBuilding((byte)0);
                    break;

                case 2: // '\002'
                    GameWorld.createTowns(3);
                    GameWorld.getTown(0).setAllowedMask(0);
                    GameWorld.getTown(0).setAllowedMask(62);
                    GameWorld.getTown(0).initialize(TextResources.getString(157), 28, 24, 0, 1, Util.randomRange(0, 1), 1, Util.randomRange(2, 3), 34, 22, 15);
                    GameWorld.getTown(1).setAllowedMask(0);
                    GameWorld.getTown(1).setAllowedMask(118);
                    GameWorld.getTown(1).initialize(TextResources.getString(65543), 24, 20, 0, 2, Util.randomRange(0, 1), Util.randomRange(0, 1), 1, 26, 20, 12);
                    GameWorld.getTown(2).setAllowedMask(0);
                    GameWorld.getTown(2).setAllowedMask(182);
                    GameWorld.getTown(2).initialize(TextResources.getString(65549), 20, 22, 2, 2, 0, 0, Util.randomRange(1, 2), 20, 20, 12);
                    GameWorld.setCurrentTown(GameWorld.getTown(0));
                    GameWorld.getTown(0).fogOfWar = true;
                    GameWorld.getTown(0).createBuilding((byte)0);
                    break;

                case 3: // '\003'
                    GameWorld.createTowns(4);
                    GameWorld.getTown(0).setAllowedMask(0);
                    GameWorld.getTown(0).setAllowedMask(54);
                    GameWorld.getTown(0).initialize(TextResources.getString(157), 28, 22, 0, 0, Util.randomRange(0, 1), Util.randomRange(1, 2), Util.randomRange(1, 2), 34, 22, 15);
                    GameWorld.getTown(0).createBuilding((byte)0);
                    GameWorld.getTown(1).setAllowedMask(0);
                    GameWorld.getTown(1).setAllowedMask(118);
                    GameWorld.getTown(1).initialize(TextResources.getString(65543), 24, 20, 1, 0, Util.randomRange(0, 1), Util.randomRange(0, 1), 0, 26, 20, 12);
                    GameWorld.getTown(1).createBuilding((byte)0);
                    GameWorld.getTown(2).setAllowedMask(0);
                    GameWorld.getTown(2).setAllowedMask(190);
                    GameWorld.getTown(2).initialize(TextResources.getString(65549), 22, 22, 0, 1, 0, 0, Util.randomRange(1, 2), 20, 20, 12);
                    GameWorld.getTown(3).setAllowedMask(0);
                    GameWorld.getTown(3).setAllowedMask(54);
                    GameWorld.getTown(3).initialize(TextResources.getString(65547), 20, 22, 2, 2, 0, 0, 1, 20, 20, 12);
                    // Sixteen entries, all from Building.create on town 3 with (byte)2: ten with
                    // second argument 1, then one each with 13, 8, 9, 5, 3 and 4.
                    Vector type3Enemies = new Vector();
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 1, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 1, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 1, 1, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 13, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 8, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 9, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 5, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 3, 0, (byte)2));
                    type3Enemies.addElement(Building.create(GameWorld.getTown(3), 4, 0, (byte)2));
                    // The whole list goes to CommandActions.sendUnits together with 2, called only
                    // after all four towns of the layout are initialized.
                    CommandActions.sendUnits(GameWorld.getTown(3), 2, type3Enemies);
                    // Only towns 0 to 2 get fogOfWar here; town 3, the sender, does not.
                    GameWorld.setCurrentTown(GameWorld.getTown(0));
                    GameWorld.getTown(0).fogOfWar = true;
                    GameWorld.getTown(1).fogOfWar = true;
                    GameWorld.getTown(2).fogOfWar = true;
                    break;

                case 4: // '\004'
                    GameWorld.createTowns(5);
                    GameWorld.getTown(0).setAllowedMask(0);
                    GameWorld.getTown(0).setAllowedMask(62);
                    GameWorld.getTown(0).initialize(TextResources.getString(157), 26, 22, 2, 0, Util.randomRange(0, 1), Util.randomRange(1, 2), Util.randomRange(2, 3), 34, 22, 15);
                    GameWorld.getTown(1).setAllowedMask(0);
                    GameWorld.getTown(1).setAllowedMask(118);
                    GameWorld.getTown(1).initialize(TextResources.getString(65543), 24, 20, 0, 0, Util.randomRange(0, 1), Util.randomRange(0, 1), 0, 26, 20, 12);
                    GameWorld.getTown(1).fogOfWar = true;
                    GameWorld.getTown(2).setAllowedMask(0);
                    GameWorld.getTown(2).setAllowedMask(182);
                    GameWorld.getTown(2).initialize(TextResources.getString(65549), 20, 22, 0, 1, 0, 0, Util.randomRange(0, 2), 20, 20, 12);
                    GameWorld.getTown(2).fogOfWar = true;
                    GameWorld.getTown(3).setAllowedMask(0);
                    GameWorld.getTown(3).setAllowedMask(310);
                    GameWorld.getTown(3).initialize(TextResources.getString(65539), 22, 20, 1, 2, 0, 0, Util.randomRange(0, 2), 20, 20, 12);
                    GameWorld.getTown(4).setAllowedMask(0);
                    GameWorld.getTown(4).setAllowedMask(54);
                    GameWorld.getTown(4).initialize(TextResources.getString(65542), 32, 28, 2, 3, 2, 1, Util.randomRange(0, 2), 35, 20, 12);
                    GameWorld.setCurrentTown(GameWorld.getTown(0));
                    GameWorld.getTown(0).createBuilding((byte)0);
                    GameWorld.getTown(0).fogOfWar = true;
                    GameWorld.getTown(1).fogOfWar = true;
                    break;

                case 5: // '\005'
                    GameWorld.createTowns(5);
                    GameWorld.getTown(0).setAllowedMask(0);
                    GameWorld.getTown(0).setAllowedMask(118);
                    GameWorld.getTown(0).initialize(TextResources.getString(157), 28, 22, 0, 0, Util.randomRange(0, 1), Util.randomRange(1, 2), Util.randomRange(1, 2), 34, 22, 15);
                    GameWorld.getTown(0).createBuilding((byte)0);
                    GameWorld.getTown(1).setAllowedMask(0);
                    GameWorld.getTown(1).setAllowedMask(318);
                    GameWorld.getTown(1).initialize(TextResources.getString(65538), 26, 22, 1, 1, Util.randomRange(1, 3), Util.randomRange(0, 1), 2, 26, 20, 12);
                    GameWorld.getTown(2).setAllowedMask(0);
                    GameWorld.getTown(2).setAllowedMask(246);
                    GameWorld.getTown(2).initialize(TextResources.getString(65540), 22, 22, 0, 2, 0, 0, Util.randomRange(0, 2), 20, 20, 12);
                    GameWorld.getTown(3).setAllowedMask(0);
                    GameWorld.getTown(3).setAllowedMask(190);
                    GameWorld.getTown(3).initialize(TextResources.getString(65552), 22, 22, 2, 1, 0, 0, Util.randomRange(1, 2), 20, 20, 12);
                    GameWorld.getTown(4).setAllowedMask(0);
                    GameWorld.getTown(4).setAllowedMask(54);
                    GameWorld.getTown(4).initialize(TextResources.getString(65546), 26, 24, 2, 2, 1, 0, 2, 20, 20, 12);
                    // Twenty-nine entries from town 4, twelve of them with arguments (1, 2),
                    // handed to the same sendUnits call as layout 3.
                    Vector type5Enemies = new Vector();
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 1, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 1, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 1, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 13, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 14, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 18, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 17, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 8, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 9, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 10, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 5, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 7, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 6, 0, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 2, 1, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 4, 1, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 4, 2, (byte)2));
                    type5Enemies.addElement(Building.create(GameWorld.getTown(4), 3, 2, (byte)2));
                    CommandActions.sendUnits(GameWorld.getTown(4), 2, type5Enemies);
                    GameWorld.setCurrentTown(GameWorld.getTown(0));
                    GameWorld.getTown(0).fogOfWar = true;
                    GameWorld.getTown(1).fogOfWar = true;
                    break;

                case 6: // '\006'
                    GameWorld.createTowns(5);
                    GameWorld.getTown(0).setAllowedMask(0);
                    GameWorld.getTown(0).setAllowedMask(118);
                    GameWorld.getTown(0).initialize(TextResources.getString(157), 28, 22, 0, 0, Util.randomRange(0, 1), Util.randomRange(1, 2), Util.randomRange(1, 2), 34, 22, 15);
                    GameWorld.getTown(0).createBuilding((byte)0);
                    GameWorld.getTown(1).setAllowedMask(0);
                    GameWorld.getTown(1).setAllowedMask(190);
                    GameWorld.getTown(1).initialize(TextResources.getString(65545), 26, 22, 1, 0, Util.randomRange(1, 2), Util.randomRange(0, 1), 2, 26, 20, 12);
                    GameWorld.getTown(2).setAllowedMask(0);
                    GameWorld.getTown(2).setAllowedMask(310);
                    GameWorld.getTown(2).initialize(TextResources.getString(65540), 22, 22, 0, 1, 0, 0, Util.randomRange(1, 2), 20, 20, 12);
                    GameWorld.getTown(3).setAllowedMask(0);
                    GameWorld.getTown(3).setAllowedMask(502);
                    GameWorld.getTown(3).initialize(TextResources.getString(65552), 22, 22, 2, 1, 0, 0, Util.randomRange(0, 2), 20, 20, 12);
                    GameWorld.getTown(4).setAllowedMask(0);
                    GameWorld.getTown(4).setAllowedMask(54);
                    GameWorld.getTown(4).initialize(TextResources.getString(65541), 28, 28, 1, 2, 1, 0, Util.randomRange(1, 2), 30, 20, 12);
                    // Thirty-one entries: thirteen with second argument 1 and third argument
                    // stepping through 4, 3, 2 and 1, then eighteen single entries.
                    Vector type6Enemies = new Vector();
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 4, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 4, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 4, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 4, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 3, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 3, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 3, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 2, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 1, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 1, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 1, 1, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 16, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 13, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 14, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 15, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 19, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 18, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 17, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 8, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 9, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 10, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 5, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 7, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 6, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 2, 1, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 2, 2, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 4, 0, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 4, 1, (byte)2));
                    type6Enemies.addElement(Building.create(GameWorld.getTown(4), 3, 2, (byte)2));
                    CommandActions.sendUnits(GameWorld.getTown(4), 2, type6Enemies);
                    GameWorld.setCurrentTown(GameWorld.getTown(0));
                    GameWorld.getTown(0).fogOfWar = true;
                    GameWorld.getTown(1).fogOfWar = true;
                    break;

                // Unlisted game types, including -1, build nothing in this switch.
                default:
                    break;
                }
                // The label lets an unknown map-size option leave through break randomMap,
                // skipping all random-map setup while still reaching setLoadProgress(25).
                randomMap:
                if(GameWorld.gameType == -1)
                {
                    int townWidth;
                    int townHeight;
                    // Option 10 picks the size band; width and height are drawn independently from
                    // the same band, so they can differ.
                    switch(HG.getOption(10))
                    {
                    case 0: // '\0'
                        townWidth = Util.randomRange(18, 20);
                        townHeight = Util.randomRange(18, 20);
                        break;

                    case 1: // '\001'
                        townWidth = Util.randomRange(24, 26);
                        townHeight = Util.randomRange(24, 26);
                        break;

                    case 2: // '\002'
                        townWidth = Util.randomRange(30, 32);
                        townHeight = Util.randomRange(30, 32);
                        break;

                    default:
                        break randomMap;
                    }
                    // Option 9 sets how many towns there are; the loop below initializes each of
                    // them once, in index order.
                    GameWorld.createTowns(HG.getOption(9));
                    // bit set of name offsets not yet given to a town
                    int anchorOffset = 29;
                    for(int i = 0; i < GameWorld.getTownCount(); i++)
                    {
                        int anchorX;
                        int anchorY;
                        if(i >= 4)
                        {
                            // random grid cell, neither the centre nor one of the first four towns' cells
                            pick:
                            while(true)
                            {
                                // Both coordinates come from Util.randomInt(3) and are redrawn
                                // until they miss the centre (1, 1) and the cells of towns 0 to 3;
                                // the check compares only against those four towns.
                                anchorX = Util.randomInt(3);
                                anchorY = Util.randomInt(3);
                                if(anchorX == 1 && anchorY == 1)
                                    continue;
                                // Counts j down from 3 to 0; a match jumps back to pick and draws
                                // a new cell.
                                for(int j = 4; --j >= 0;)
                                    if(GameWorld.getTown(j).locationX == anchorX && GameWorld.getTown(j).locationY == anchorY)
                                        continue pick;

                                break;
                            }
                        } else
                        {
                            // the first four towns take the corners
                            anchorX = (i & 1) << 1;
                            // With anchorX from (i & 1) << 1, indices 0, 1, 2 and 3 land on (0,0),
                            // (2,0), (0,2) and (2,2).
                            anchorY = i >> 1 << 1;
                        }
                        int nameIndex;
                        if(i > 0)
                        {
                            // Each town after the first clears the bit at the returned offset in
                            // anchorOffset, so later towns draw from what remains; the name index
                            // is offset + 156, so offset 3 gives string 159.
                            int randomOffset = Util.findNthSetBit(anchorOffset);
                            anchorOffset &= ~(1 << randomOffset);
                            nameIndex = randomOffset + 156;
                        } else
                        {
                            // Town 0 always takes string 157, the same name index every scripted
                            // layout gives town 0.
                            nameIndex = 157;
                        }
                        // All arguments after the anchor derive from townWidth: width 24 passes 2,
                        // 1, 2, 24, 24, 12 and width 30 passes 2, 2, 2, 30, 30, 15. townHeight is
                        // used only as the second argument.
                        GameWorld.getTown(i).initialize(TextResources.getString(nameIndex), townWidth, townHeight, anchorX, anchorY, townWidth / 12, townWidth / 14, 2, townWidth, townWidth, townWidth / 2);
                        GameWorld.getTown(i).fogOfWar = true;
                    }

                    // As in the scripted layouts, town 0 becomes current and gets
                    // createBuilding((byte)0) only after every town is initialized.
                    GameWorld.setCurrentTown(GameWorld.getTown(0));
                    GameWorld.getTown(0).createBuilding((byte)0);
                    if(GameWorld.getTownCount() > 1 && HG.getOption(13) != 0)
                    {
                        // With option 13 nonzero and at least two towns, the last town is set
                        // apart: it gets a formation, mask 511 and a wave setup chosen by option
                        // 13.
                        GameMap conMap = GameWorld.getTown(GameWorld.getTownCount() - 1);
                        CommandActions.sendFormation(conMap);
                        // 511 has bits 0 to 8 all set, every bit the grant loop below can hand
                        // out; that loop skips this town.
                        conMap.setAllowedMask(511);
                        // Option 13 values other than 1 and 2 still apply the formation and mask
                        // but leave Wave untouched; value 2 also calls setThresholds(16, 8).
                        switch(HG.getOption(13))
                        {
                        case 1: // '\001'
                            Wave.reset(50, 5, 40, 4, 8, 1, 20);
                            break;

                        case 2: // '\002'
                            Wave.reset(40, 4, 40, 6, 12, 1, 50);
                            Wave.setThresholds(16, 8);
                            break;

                        default:
                            break;
                        }
                    }
                    // Both recalculation calls run after every town is initialized and before
                    // setAmounts.
                    ResourcePool.requestRecalc();
                    ResourcePool.recalcResourceCap();
                    // Option 12 selects one of three fixed arrays, of 3, 4 and 6 entries, passed
                    // unchanged to setAmounts; any other value sets no amounts.
                    switch(HG.getOption(12))
                    {
                    case 0: // '\0'
                        ResourcePool.setAmounts(new int[] {
                            65936, 262344, 500
                        });
                        break;

                    case 1: // '\001'
                        ResourcePool.setAmounts(new int[] {
                            66136, 262544, 131272, 1000
                        });
                        break;

                    case 2: // '\002'
                        ResourcePool.setAmounts(new int[] {
                            66536, 262944, 328080, 393416, 131572, 2000
                        });
                        break;

                    default:
                        break;
                    }
                    int totalTown = GameWorld.getTownCount();
                    // When option 13 is nonzero the last town is left out of every mask step
                    // below, even if it was the only town.
                    if(HG.getOption(13) != 0)
                        totalTown--;
                    // At most one grant per town per bit: with 4 towns and option 11 at 1,
                    // enemyCount is 2; with option 11 at 7 it is capped at 4.
                    int enemyCount = Math.min(totalTown, HG.getOption(11) + 1);
                    // Replaces each included town's mask with 55, which is bits 0, 1, 2, 4 and 5
                    // and shares no bit with 0x1c8, so every town starts the grants without bits
                    // 3, 6, 7 and 8.
                    for(int k = totalTown; --k >= 0;)
                        GameWorld.getTown(k).setAllowedMask(55);

                    // each of the bits in 0x1c8 is granted to enemyCount towns, starting at a random one
                    int mask = 9;
                    do
                    {
                        // mask runs from 8 down to 0, and only bits 8, 7, 6 and 3 pass the 0x1c8
                        // test.
                        if(--mask < 0)
                            break;
                        if((1 << mask & 0x1c8) != 0)
                        {
                            int j = enemyCount;
                            do
                            {
                                // The inner loop makes exactly enemyCount grants of the current
                                // bit.
                                if(--j < 0)
                                    break;
                                // When randomInt stays in 0..totalTown-1, index starts at or above
                                // totalTown and counts down to 0, so index % totalTown visits
                                // every town at least once, wrapping backwards from a random
                                // start. As enemyCount never exceeds totalTown, a town lacking the
                                // bit is always found, and each bit lands on enemyCount different
                                // towns. Example: totalTown 3 and random 1 give index 4, checking
                                // towns 1, 0, 2, 1, 0.
                                int index = Util.randomInt(totalTown) + totalTown;
                                do
                                {
                                    GameMap town = GameWorld.getTown(index % totalTown);
                                    // The first town met without the bit receives it through
                                    // getAllowedMask() | bit, keeping its other bits, and the
                                    // search stops.
                                    if((town.getAllowedMask() & 1 << mask) == 0)
                                    {
                                        town.setAllowedMask(town.getAllowedMask() | 1 << mask);
                                        break;
                                    }
                                } while(--index >= 0);
                            } while(true);
                        }
                    } while(true);
                }
                } // end if level != -2
                // Reached by every stage 3, 6 or 8 path that did not throw, including level -2 and
                // an unknown map-size option.
                HG.setLoadProgress(25);
                break;

            default:
                break;
            }
            // Runs for every stage, so for stages 3, 6 and 8 these loads happen after the towns
            // are set up.
            Gfx.loadImages();
            Sound.pauseAll();
            Menu.loadStateData();
            TextResources.refreshTables();
            // HG.started and progress 100 are set only after every load call has returned.
            HG.started = true;
            progress = 100;
            // The 200 ms pause comes after progress reaches 100 and before the stage-specific
            // hand-off.
            HG.sleepMillis(200L);

            // Reads this.stage, not the local copy, to choose the hand-off.
            switch(this.stage)
            {
            // Stage 2 only sets HG.skipIntro; it switches no screen.
            case 2: // '\002'
                HG.skipIntro = true;
                break;

            case 3: // '\003'
            case 6: // '\006'
            case 8: // '\b'
                // World stages switch HG to screen 1 before GameWorld.initWorld runs on the towns
                // set up above.
                HG.setScreen(1);
                GameWorld.initWorld();
                break;

            default:
                break;
            }
            // Requests a collection as the last step of a load that did not throw.
            System.gc();
        }
        catch(Throwable t)
        {
            // Any Throwable, including Errors, lands here; errorCode -1 is the only signal left,
            // and progress stays at 0 because it is raised only after the last load step.
            errorCode = -1;
            t.getMessage();
        }
    }
}
