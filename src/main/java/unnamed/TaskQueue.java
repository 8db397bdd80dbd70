/*
 * Runs a scripted sequence of objectives. The current step, together with GameWorld.gameType,
 * decides which hints to queue, which requirements become the next objectives and which upgrades
 * or towns to unlock once every requirement in tasks is met. Game events reach the requirement
 * lists through tick (items added), visit (a Piece entering) and render (a Piece leaving). update
 * tests for completion and reacts to unmet overlay requirements, and encode gathers the goals of
 * all three lists into one Hint for display. save and load write and read the same static state in
 * a fixed order, so the two must be changed together.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * All members are static, so there is a single objective set shared by every caller; the three
 * Vectors are created in the static initializer and the methods here only empty or fill them,
 * never reassign them.
 */
public final class TaskQueue {

    /**
     * Current script position. The handled values are 1-14 for game type 0 (10-14 through the
     * fall-through), 10-14 for type 1, 15-17 for type 2, 18-22 for type 3, 26 for type 4, 30 for
     * type 5 and 34 for type 6. The first step of each script is never assigned in this class,
     * only restored by load or set from outside through this public field.
     */
    public static int step;
    /**
     * Written first by save and read back first by load; the other methods here leave it
     * untouched.
     */
    private static int serial;
    public static Vector tasks;        // Current active objectives (must complete all)
    public static Vector deferredTasks; // Extra objectives, not required to advance a step
    private static Vector overlays;    // Objectives checked on every update
    private static int pendingId;     // String id to display for pending objective

    /**
     * First tests every overlay requirement and reacts to each unmet one. Then, only if tasks is
     * non-empty and every entry isMet, the block for the current gameType and step replaces the
     * objectives. There is no loop around the transition, so one call advances at most one step,
     * and the next call waits on the newly added set.
     */
    public static void update() {
        // The failure response runs once per unmet overlay, so two unmet overlays queue two hints
        // in game type 5 and play the sound twice. Nothing in this loop removes an overlay, so the
        // response repeats on later calls for as long as it stays unmet.
        for (int i = 0; i < overlays.size(); i++) {
            if (!((Requirement) overlays.elementAt(i)).isMet()) {
                // Only game type 5 reacts with a hint; other types skip this switch, and gameType
                // -1 restarts instead.
                switch (GameWorld.gameType) {
                    case 5:
                        Hint failure = new Hint();
                        // Integer.MIN_VALUE is also the margin tick gives the hint shown once rank
                        // passes 3, while the closing hint of each script below gets
                        // Integer.MAX_VALUE.
                        failure.margin = Integer.MIN_VALUE;
                        HintQueue.enqueue(failure);
                        break;
                }
                // gameType -1 restarts with false here and with true after a completed step, so
                // that flag is what separates the two outcomes for this mode.
                if (GameWorld.gameType == -1)
                    GameWorld.restart(false);
                // Sound 29 follows an unmet overlay and sound 27 follows a completed step; the
                // timers are reset before either plays.
                SoundManager.resetTimers();
                Sound.playSound(29);
            }
        }
        // Steps that add no new requirement (9, 14, 17, 18, 20, 22, 26, 30, 34) leave tasks empty,
        // so after them this whole block is skipped and only the overlay check still runs.
        if (tasks.size() > 0) {
            // tutorial current objective
            for (int i = 0; i < tasks.size(); i++)
                if (!((Requirement) tasks.elementAt(i)).isMet()) {
                    // One unmet requirement is enough to wait. deferredTasks is never consulted
                    // here, which is why its entries can be shown as goals without blocking a
                    // step.
                    return;
                }
            // gameType selects the script and the inner switch on step picks the transition. A
            // step with no case here changes nothing in the lists, but still reaches the restart
            // and sound code after this switch.
            switch (GameWorld.gameType) {
                case 0:
                    // Every step value assigned in this inner switch is below 10, so after the
                    // fall-through into the case 1 switch none of its cases 10-14 can match in the
                    // same call. Assigning 10 or more here would run two transitions in one call.
                    switch (step) {
                        case 2:

                            // Clearing first is needed because the completed requirements would
                            // otherwise stay in the list and be checked and drawn alongside the
                            // new ones.
                            tasks.removeAllElements();
                            Hint hint2a = new Hint();
                            // The hint is placed relative to a building picked from the current
                            // town; steps 3, 4 and 6 do the same with other first arguments (5, 8,
                            // 9 and 1).
                            hint2a.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(1, 0));
                            hint2a.addText(TextResources.getString(65586), 1, 0, 0);
                            hint2a.setLayer(91);
                            HintQueue.enqueue(hint2a);
                            // These two requirements are what case 3 waits on: step becomes 3 in
                            // this same block, so once both are met a later call enters case 3.
                            tasks.addElement(new Requirement(Requirement.BUILT,
                                    22, 65557, 5, null));
                            tasks.addElement(new Requirement(Requirement.GATHERED,
                                    273, 65573, 65636, null));
                            step = 3;
                            // The last argument of each BUILT requirement matches an id unlocked
                            // in the same block: 5 here, then 8 in case 3, 9 in case 5, 13 in case
                            // 6, 17 in case 7 and 3 in case 10.
                            UpgradeTable.setUnlocked(5, true);
                            Hint hint2b = new Hint();
                            hint2b.addText(CommandActions.pickText(80), 1, 0, 0);
                            HintQueue.enqueue(hint2b);
                            UpgradeTable.setUnlocked(49, true);
                            Hint hint2c = new Hint();
                            hint2c.addText(TextResources.getString(81), 1, 0, 0);
                            HintQueue.enqueue(hint2c);
                            break;
                        case 1:

                            // Step 1 is the only transition that changes the screen, switching to
                            // screen 1 before its hints are queued.
                            HG.setScreen(1);
                            tasks.removeAllElements();
                            Hint hint1a = new Hint();
                            // This hint uses anchorTo, while the other building-linked hints use
                            // positionNear.
                            hint1a.anchorTo(GameWorld.getCurrentTown().pickRandomBuilding(1, 0));
                            hint1a.addText(TextResources.getString(65585), 1, 0, 0);
                            hint1a.setLayer(91);
                            HintQueue.enqueue(hint1a);
                            // A single ALL_POWERED requirement gates the move from step 2 to step
                            // 3.
                            tasks.addElement(new Requirement(
                                    Requirement.ALL_POWERED, 10, 65571, 0, null));
                            step = 2;
                            UpgradeTable.setUnlocked(58, true);
                            UpgradeTable.setUnlocked(60, true);
                            Hint hint1b = new Hint();
                            hint1b.addText(CommandActions.pickText(77), 1, 0, 0);
                            HintQueue.enqueue(hint1b);

                            break;
                        case 3:

                            tasks.removeAllElements();
                            Hint hint3a = new Hint();
                            hint3a.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(5, 0));
                            hint3a.addText(TextResources.getString(65587), 1, 0, 0);
                            hint3a.setLayer(91);
                            HintQueue.enqueue(hint3a);

                            tasks.addElement(new Requirement(Requirement.BUILT,
                                    18, 65557, 8, null));
                            tasks.addElement(new Requirement(Requirement.GATHERED,
                                    265, 65573, 262244, null));
                            step = 4;
                            UpgradeTable.setUnlocked(8, true);
                            Hint hint3b = new Hint();
                            hint3b.addText(TextResources.getString(82), 1, 0, 0);
                            HintQueue.enqueue(hint3b);

                            break;

                        case 4:

                            tasks.removeAllElements();
                            Hint hint4a = new Hint();
                            hint4a.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(8, 0));
                            hint4a.addText(TextResources.getString(65588), 1, 0, 0);
                            hint4a.setLayer(91);
                            HintQueue.enqueue(hint4a);

                            // Step 5 waits on one GATHERED requirement only, with 20 as its last
                            // argument.
                            tasks.addElement(new Requirement(Requirement.GATHERED,
                                    267, 65565, 20, null));
                            step = 5;
                            UpgradeTable.setUnlocked(55, true);
                            Hint hint4b = new Hint();
                            hint4b.addText(TextResources.getString(85), 1, 0, 0);
                            HintQueue.enqueue(hint4b);

                            break;
                        case 5:

                            tasks.removeAllElements();
                            Hint hint5 = new Hint();
                            hint5.addText(TextResources.getString(65589), 1, 0, 0);
                            hint5.setLayer(91);
                            HintQueue.enqueue(hint5);
                            // As in step 2, a BUILT and a GATHERED requirement are added together,
                            // and both must be met before step 6 runs.
                            tasks.addElement(new Requirement(Requirement.BUILT,
                                    15, 65557, 9, null));
                            tasks.addElement(new Requirement(Requirement.GATHERED,
                                    270, 65573, 327780, null));
                            step = 6;
                            UpgradeTable.setUnlocked(9, true);

                            UpgradeTable.setUnlocked(48, true);
                            break;

                        case 6:

                            tasks.removeAllElements();
                            Hint hint6a = new Hint();
                            hint6a.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(9, 0));
                            hint6a.addText(TextResources.getString(65590), 1, 0, 0);
                            hint6a.setLayer(91);
                            HintQueue.enqueue(hint6a);
                            Hint hint6b = new Hint();
                            hint6b.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(1, 0));
                            hint6b.addText(TextResources.getString(65591), 1, 0, 0);
                            hint6b.setLayer(91);
                            HintQueue.enqueue(hint6b);

                            tasks.addElement(new Requirement(Requirement.BUILT,
                                    14, 65557, 13, null));
                            // POPULATION takes an Integer extra argument, here 1; step 15 passes 2
                            // for the same kind of requirement with amount 100.
                            tasks.addElement(new Requirement(Requirement.POPULATION, 10, 65569, 40,
                                    new Integer(1)));
                            step = 7;
                            UpgradeTable.setUnlocked(13, true);
                            Hint hint6c = new Hint();
                            hint6c.addText(TextResources.getString(87), 1, 0, 0);
                            HintQueue.enqueue(hint6c);
                            Hint hint6d = new Hint();
                            hint6d.addText(TextResources.getString(88), 1, 0, 0);
                            HintQueue.enqueue(hint6d);

                            break;

                        case 7:

                            tasks.removeAllElements();
                            Hint hint7a = new Hint();
                            hint7a.addText(TextResources.getString(65592), 1, 0, 0);
                            hint7a.setLayer(91);
                            HintQueue.enqueue(hint7a);

                            // One BUILT requirement gates step 8, and upgrades 17 and 47 are
                            // unlocked for it.
                            tasks.addElement(new Requirement(Requirement.BUILT,
                                    19, 65557, 17, null));
                            step = 8;
                            UpgradeTable.setUnlocked(17, true);
                            UpgradeTable.setUnlocked(47, true);
                            Hint hint7b = new Hint();
                            hint7b.addText(TextResources.getString(97), 1, 0, 0);
                            HintQueue.enqueue(hint7b);

                            break;

                        case 8:

                            tasks.removeAllElements();
                            Hint hint8a = new Hint();
                            hint8a.addText(TextResources.getString(65593), 1, 0, 0);
                            hint8a.setLayer(91);
                            HintQueue.enqueue(hint8a);
                            // A single TOWN_LEVEL requirement with amount 1 gates step 9; step 13
                            // adds the same kind with 2, but only as a deferred goal.
                            tasks.addElement(new Requirement(Requirement.TOWN_LEVEL, 10, 65559,
                                    1, null));
                            step = 9;
                            Hint hint8b = new Hint();
                            hint8b.addText(TextResources.getString(90), 1, 0, 0);
                            HintQueue.enqueue(hint8b);

                            break;

                        case 9:

                            tasks.removeAllElements();
                            Hint hint9 = new Hint();
                            hint9.addText(TextResources.getString(65594), 1, 0, 0);
                            hint9.setLayer(91);
                            HintQueue.enqueue(hint9);
                            // Step 9 adds no requirement and does not reassign step, so tasks
                            // stays empty and this script stops advancing. Because step is still
                            // 9, the case 1 switch reached by the fall-through matches nothing.
                            // The closing margin is set after enqueue.
                            hint9.margin = Integer.MAX_VALUE;
                            break;
                    }
                    // falls through: steps 10-14 are handled for game types 0 and 1
                case 1:
                    switch (step) {
                        case 10:

                            tasks.removeAllElements();
                            // Besides tasks, this step also empties deferredTasks; steps 15 and 16
                            // do the same, while the other steps leave it as it is.
                            deferredTasks.removeAllElements();
                            Hint hint10a = new Hint();
                            hint10a.addText(TextResources.getString(65601), 1, 0, 0);
                            hint10a.setLayer(91);
                            HintQueue.enqueue(hint10a);

                            tasks.addElement(new Requirement(Requirement.BUILT,
                                    34, 65557, 3, null));
                            step = 11;
                            Hint hint10b = new Hint();
                            hint10b.addText(TextResources.getString(92), 1, 0, 0);
                            HintQueue.enqueue(hint10b);
                            UpgradeTable.setUnlocked(3, true);
                            UpgradeTable.setUnlocked(2, true);
                            // Town 1 gets fogOfWar here, and step 12 then requires owning that
                            // same town.
                            GameWorld.getTown(1).fogOfWar = true;
                            break;

                        case 11:

                            tasks.removeAllElements();
                            Hint hint11 = new Hint();
                            hint11.addText(TextResources.getString(93), 1, 0, 0);
                            HintQueue.enqueue(hint11);
                            // UNITS takes an Integer extra argument of 0; meeting this single
                            // requirement moves the script to step 13.
                            tasks.addElement(new Requirement(Requirement.UNITS, 10, 65574,
                                    1, new Integer(0)));
                            step = 12;
                            UpgradeTable.setUnlocked(53, true);
                            break;

                        case 12:

                            tasks.removeAllElements();
                            Hint hint12a = new Hint();
                            hint12a.addText(TextResources.getString(65602),1, 0, 0);
                            hint12a.setLayer(91);
                            HintQueue.enqueue(hint12a);
                            // TOWN_OWNED uses the four-argument constructor, which takes the Town
                            // object itself rather than a numeric id.
                            tasks.addElement(new Requirement(Requirement.TOWN_OWNED,
                                    65568, GameWorld.getTown(1), 0));
                            step = 13;
                            Hint hint12b = new Hint();
                            hint12b.addText(CommandActions.pickText(95), 1, 0, 0);
                            HintQueue.enqueue(hint12b);
                            break;

                        case 13:

                            tasks.removeAllElements();
                            Hint hint13 = new Hint();
                            hint13.addText(TextResources.getString(65603), 1, 0, 0);
                            hint13.setLayer(91);
                            HintQueue.enqueue(hint13);

                            // Only this RESOURCE_HELD requirement is required for step 14; the
                            // BUILT and TOWN_LEVEL goals added below are deferred.
                            tasks.addElement(new Requirement(Requirement.RESOURCE_HELD,
                                    268, 65572, 394216, null));
                            step = 14;
                            // Deferred goals are drawn as extras by encode, but step 14 follows as
                            // soon as the RESOURCE_HELD requirement alone is met.
                            deferredTasks.addElement(new Requirement(Requirement.BUILT,
                                    20, 65557, 10, null));
                            deferredTasks.addElement(new Requirement(
                                    Requirement.TOWN_LEVEL, 10, 65559, 2, null));
                            UpgradeTable.setUnlocked(10, true);
                            break;

                        case 14:

                            tasks.removeAllElements();
                            Hint hint14 = new Hint();
                            hint14.addText(TextResources.getString(65604), 1, 0, 0);
                            hint14.setLayer(91);
                            HintQueue.enqueue(hint14);
                            // Closing hint of the type 0/1 script; tasks is left empty, so no
                            // later transition happens here.
                            hint14.margin = Integer.MAX_VALUE;
                            break;
                    }
                    // This break ends both the direct type 1 path and the fall-through from type
                    // 0, so type 0 never enters the type 2 block.
                    break;


                case 2:
                    switch (step) {
                        case 15:

                            // Step 15 opens the type 2 script, resetting both lists before
                            // queueing its hints.
                            tasks.removeAllElements();
                            deferredTasks.removeAllElements();
                            Hint hint15a = new Hint();
                            hint15a.addText(TextResources.getString(65622), 1, 0, 0);
                            hint15a.setLayer(91);
                            HintQueue.enqueue(hint15a);
                            Hint hint15b = new Hint();
                            hint15b.addText(TextResources.getString(65623),
                                    1, 0, 0);
                            hint15b.setLayer(89);
                            HintQueue.enqueue(hint15b);

                            // Some hints take a constructor argument (16, 18 or 2 in this file);
                            // encode builds its goal hint with 16 as well.
                            Hint hint15c = new Hint(16);
                            hint15c.addText(TextResources.getString(65624), 1, 0, 0);
                            HintQueue.enqueue(hint15c);

                            Hint hint15d = new Hint(18);
                            hint15d.addText(TextResources.getString(65625),
                                    1, 0, 0);
                            hint15d.setLayer(94);
                            HintQueue.enqueue(hint15d);
                            Hint hint15e = new Hint(18);
                            hint15e.addText(TextResources.getString(65626),
                                    1, 0, 0);
                            hint15e.setLayer(89);
                            HintQueue.enqueue(hint15e);
                            Hint hint15f = new Hint(18);
                            hint15f.addText(TextResources.getString(65627),
                                    1, 0, 0);
                            hint15f.setLayer(94);
                            HintQueue.enqueue(hint15f);
                            Hint hint15g = new Hint(18);
                            hint15g.addText(TextResources.getString(65628),
                                    1, 0, 0);
                            hint15g.setLayer(89);
                            HintQueue.enqueue(hint15g);
                            Hint hint15h = new Hint(18);
                            hint15h.addText(TextResources.getString(65629),
                                    1, 0, 0);
                            hint15h.setLayer(94);
                            HintQueue.enqueue(hint15h);

                            Hint hint15i = new Hint();
                            hint15i.addText(TextResources.getString(65630), 1, 0, 0);
                            hint15i.setLayer(91);
                            HintQueue.enqueue(hint15i);
                            Hint hint15j = new Hint();
                            hint15j.addText(TextResources.getString(65631), 1, 0, 0);
                            hint15j.setLayer(89);
                            HintQueue.enqueue(hint15j);
                            Hint hint15k = new Hint();
                            hint15k.addText(TextResources.getString(65632), 1, 0, 0);
                            hint15k.setLayer(91);
                            HintQueue.enqueue(hint15k);

                            // There are two required goals: RESOURCE_HELD with amount 2000, and
                            // POPULATION 100 with extra 2. Step 16 deducts exactly that 2000 when
                            // this set completes.
                            tasks.addElement(new Requirement(Requirement.RESOURCE_HELD,
                                    267, 65572, 2000, null));
                            tasks.addElement(new Requirement(Requirement.POPULATION, 10, 65569, 100,
                                    new Integer(2)));
                            step = 16;
                            // Five deferred goals are added, including the BUILT 3 and town 1
                            // ownership goals from the type 0/1 script. They are drawn, but they
                            // never block step 16, and step 16 clears them.
                            deferredTasks.addElement(new Requirement(Requirement.BUILT,
                                    34, 65557, 3, null));
                            deferredTasks.addElement(new Requirement(Requirement.BUILT,
                                    36, 65557, 14, null));
                            deferredTasks.addElement(new Requirement(Requirement.TOWN_OWNED,
                                    65568, GameWorld.getTown(1), 0));
                            deferredTasks.addElement(new Requirement(Requirement.BUILT,
                                    24, 65557, 7, null));
                            deferredTasks.addElement(new Requirement(Requirement.BUILT,
                                    27, 65557, 18, null));
                            UpgradeTable.setUnlocked(14, true);
                            UpgradeTable.setUnlocked(7, true);
                            Hint hint15l = new Hint();
                            hint15l.addText(TextResources.getString(99), 1, 0, 0);
                            HintQueue.enqueue(hint15l);
                            break;

                        case 16:

                            tasks.removeAllElements();
                            deferredTasks.removeAllElements();
                            // Deducts the 2000 that step 15's RESOURCE_HELD requirement asked for.
                            // It runs once, because step moves to 17 in the same block.
                            ResourcePool.removeAmount(2000);
                            Hint hint16a = new Hint();
                            hint16a.addText(TextResources.getString(65633), 1, 0, 0);
                            hint16a.setLayer(91);
                            HintQueue.enqueue(hint16a);
                            Hint hint16b = new Hint(16);
                            hint16b.addText(TextResources.getString(65634),
                                    1, 0, 0);
                            hint16b.setLayer(89);
                            HintQueue.enqueue(hint16b);

                            Hint hint16c = new Hint(16);
                            hint16c.addText(TextResources.getString(65635), 1, 0, 0);
                            hint16c.setLayer(91);
                            HintQueue.enqueue(hint16c);

                            Hint hint16d = new Hint(2);
                            hint16d.addText(TextResources.getString(65636),
                                    1, 0, 0);
                            hint16d.setLayer(94);
                            HintQueue.enqueue(hint16d);
                            Hint hint16e = new Hint(18);
                            hint16e.addText(TextResources.getString(65637),
                                    1, 0, 0);
                            hint16e.setLayer(89);
                            HintQueue.enqueue(hint16e);
                            Hint hint16f = new Hint(18);
                            hint16f.addText(TextResources.getString(65638),
                                    1, 0, 0);
                            hint16f.setLayer(94);
                            HintQueue.enqueue(hint16f);
                            Hint hint16g = new Hint(18);
                            hint16g.addText(TextResources.getString(65639),
                                    1, 0, 0);
                            hint16g.setLayer(89);
                            HintQueue.enqueue(hint16g);
                            Hint hint16h = new Hint(18);
                            hint16h.addText(TextResources.getString(65640),
                                    1, 0, 0);
                            hint16h.setLayer(94);
                            HintQueue.enqueue(hint16h);

                            Hint hint16i = new Hint();
                            hint16i.addText(TextResources.getString(65641), 1, 0, 0);
                            hint16i.setLayer(91);
                            HintQueue.enqueue(hint16i);
                            Hint hint16j = new Hint();
                            hint16j.addText(TextResources.getString(65642), 1, 0, 0);
                            hint16j.setLayer(89);
                            HintQueue.enqueue(hint16j);
                            Hint hint16k = new Hint();
                            hint16k.addText(TextResources.getString(65643), 1, 0, 0);
                            hint16k.setLayer(91);
                            HintQueue.enqueue(hint16k);

                            // Three required goals (GATHERED, BUILT 11 and ownership of town 2)
                            // plus one deferred BUILT 7 repeated from step 15. Mixing additions to
                            // tasks and deferredTasks is harmless, since each list keeps its own
                            // order.
                            tasks.addElement(new Requirement(Requirement.GATHERED, 271,
                                    65573, 458852, null));
                            deferredTasks.addElement(new Requirement(
                                    Requirement.BUILT, 24, 65557, 7,
                                    null));
                            tasks.addElement(new Requirement(
                                    Requirement.BUILT, 35, 65557, 11,
                                    null));
                            tasks.addElement(new Requirement(Requirement.TOWN_OWNED,
                                    65568, GameWorld.getTown(2), 0));
                            step = 17;
                            // Town 2 gets fog and an allowed mask, alongside the TOWN_OWNED
                            // requirement on that town just added.
                            GameWorld.getTown(2).fogOfWar = true;
                            GameWorld.getTown(2).setAllowedMask(182);
                            UpgradeTable.setUnlocked(11, true);
                            break;

                        case 17:

                            tasks.removeAllElements();
                            Hint hint17 = new Hint();
                            hint17.addText(TextResources.getString(65644), 1, 0, 0);
                            hint17.setLayer(91);
                            HintQueue.enqueue(hint17);
                            // Step stays 17 and tasks is empty. deferredTasks still holds the
                            // BUILT 7 entry from step 16, because this case clears only tasks, so
                            // encode keeps listing it.
                            hint17.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;


                case 3:
                    switch (step) {
                        case 18:

                            // Step 18 clears tasks, queues a hint bound to town 0 and sends a new
                            // Unit there. It adds no requirement and keeps step at 18, so tasks
                            // stays empty and later calls do not advance from here.
                            tasks.removeAllElements();
                            Hint hint18 = new Hint();
                            hint18.setBoard(GameWorld.getTown(0));
                            hint18.positionNear(GameWorld.getTown(0).pickRandomBuilding(0, 0));
                            HintQueue.enqueue(hint18);
                            Unit pu = new Unit((byte) 1, (byte) 2);
                            pu.moveTo(GameWorld.getTown(0));
                            break;

                        case 19:

                            tasks.removeAllElements();
                            Hint hint19 = new Hint();
                            hint19.addText(TextResources.getString(65682), 1, 0, 0);
                            hint19.setLayer(89);
                            HintQueue.enqueue(hint19);
                            tasks.addElement(new Requirement(Requirement.RESOURCE_HELD,
                                    270, 65567, 377680, null));
                            // step is set to 22, whose case queues the same two closing hints
                            // (65683 and 65684) as case 20. Both RESOURCE_HELD requirements, one
                            // added before this line and one after, belong to the set that step 22
                            // waits on.
                            step = 22;
                            tasks.addElement(new Requirement(Requirement.RESOURCE_HELD,
                                    267, 65572, 6000, null));

                            break;

                        case 20:

                            tasks.removeAllElements();
                            Hint hint20a = new Hint();
                            hint20a.addText(TextResources.getString(65683), 1, 0, 0);
                            hint20a.setLayer(93);
                            HintQueue.enqueue(hint20a);

                            Hint hint20b = new Hint();
                            hint20b.addText(TextResources.getString(65684), 1, 0, 0);
                            hint20b.setLayer(91);
                            HintQueue.enqueue(hint20b);
                            hint20b.margin = Integer.MAX_VALUE;
                            break;
                        case 22:

                            tasks.removeAllElements();
                            Hint hint22a = new Hint();
                            hint22a.addText(TextResources.getString(65683), 1, 0, 0);
                            hint22a.setLayer(93);
                            HintQueue.enqueue(hint22a);

                            Hint hint22b = new Hint();
                            hint22b.addText(TextResources.getString(65684), 1, 0, 0);
                            hint22b.setLayer(91);
                            HintQueue.enqueue(hint22b);
                            hint22b.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;
                // Game types 4, 5 and 6 each handle a single step (26, 30, 34). Each one clears
                // tasks, queues closing hints and gives the last of them Integer.MAX_VALUE.
                case 4:
                    switch (step) {
                        case 26:
                            tasks.removeAllElements();
                            Hint hint26a = new Hint();
                            hint26a.addText(TextResources.getString(65697), 1, 0, 0);
                            hint26a.setLayer(91);
                            HintQueue.enqueue(hint26a);
                            Hint hint26b = new Hint();
                            hint26b.addText(TextResources.getString(65698), 1, 0, 0);
                            HintQueue.enqueue(hint26b);
                            hint26b.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;
                // For game type 5, an unmet overlay also queues the Integer.MIN_VALUE hint at the
                // top of this method.
                case 5:
                    switch (step) {
                        case 30:
                            tasks.removeAllElements();
                            Hint hint30a = new Hint();
                            hint30a.addText(TextResources.getString(65712), 1, 0, 0);
                            hint30a.setLayer(92);
                            HintQueue.enqueue(hint30a);
                            Hint hint30b = new Hint();
                            hint30b.addText(TextResources.getString(65713), 1, 0, 0);
                            hint30b.setLayer(89);
                            HintQueue.enqueue(hint30b);
                            Hint hint30c = new Hint();
                            hint30c.addText(TextResources.getString(65714), 1, 0, 0);
                            hint30c.setLayer(92);
                            HintQueue.enqueue(hint30c);
                            Hint hint30d = new Hint();
                            hint30d.addText(TextResources.getString(65715), 1, 0, 0);
                            hint30d.setLayer(89);
                            HintQueue.enqueue(hint30d);
                            hint30d.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;
                case 6:
                    switch (step) {
                        case 34:
                            tasks.removeAllElements();

                            Hint hint34a = new Hint();
                            hint34a.addText(TextResources.getString(65732), 1, 0, 0);
                            hint34a.setLayer(90);
                            HintQueue.enqueue(hint34a);

                            Hint hint34b = new Hint();
                            hint34b.addText(TextResources.getString(65733), 1, 0, 0);
                            hint34b.setLayer(89);
                            HintQueue.enqueue(hint34b);

                            // From here to the end of step 34, every hint is built with the
                            // constructor argument 2.
                            Hint hint34c = new Hint(2);
                            hint34c.addText(TextResources.getString(65734), 1, 0, 0);
                            hint34c.setLayer(89);
                            HintQueue.enqueue(hint34c);

                            Hint hint34d = new Hint(2);
                            hint34d.addText(TextResources.getString(65735), 1, 0, 0);
                            hint34d.setLayer(88);
                            HintQueue.enqueue(hint34d);

                            Hint hint34e = new Hint(2);
                            hint34e.addText(TextResources.getString(65736), 1, 0, 0);
                            hint34e.setLayer(90);
                            HintQueue.enqueue(hint34e);
                            Hint hint34f = new Hint(2);
                            hint34f.addText(TextResources.getString(65737), 1, 0, 0);
                            hint34f.setLayer(88);
                            HintQueue.enqueue(hint34f);

                            Hint hint34g = new Hint(2);
                            hint34g.addText(TextResources.getString(65738), 1, 0, 0);
                            hint34g.setLayer(89);
                            HintQueue.enqueue(hint34g);
                            Hint hint34h = new Hint(2);
                            hint34h.addText(TextResources.getString(65739), 1, 0, 0);
                            hint34h.setLayer(92);
                            HintQueue.enqueue(hint34h);

                            Hint hint34i = new Hint(2);
                            hint34i.addText(TextResources.getString(65740), 1, 0, 0);
                            hint34i.setLayer(88);
                            HintQueue.enqueue(hint34i);
                            Hint hint34j = new Hint(2);
                            hint34j.addText(TextResources.getString(65741), 1, 0, 0);
                            hint34j.setLayer(89);
                            HintQueue.enqueue(hint34j);
                            Hint hint34k = new Hint(2);
                            hint34k.addText(TextResources.getString(65742), 1, 0, 0);
                            hint34k.setLayer(92);
                            HintQueue.enqueue(hint34k);

                            Hint hint34l = new Hint(2);
                            hint34l.addText(TextResources.getString(65743), 1, 0, 0);
                            hint34l.setLayer(89);
                            HintQueue.enqueue(hint34l);
                            Hint hint34m = new Hint(2);
                            hint34m.addText(TextResources.getString(65744), 1, 0, 0);
                            hint34m.setLayer(94);
                            HintQueue.enqueue(hint34m);


                            Hint hint34n = new Hint(2);
                            hint34n.addText(TextResources.getString(65745), 1, 0, 0);
                            hint34n.setLayer(88);
                            HintQueue.enqueue(hint34n);
                            hint34n.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;
            }
            // Runs after any completed set of tasks, even when the inner switch had no case for
            // the step; true marks the success path for gameType -1.
            if (GameWorld.gameType == -1)
                GameWorld.restart(true);
            SoundManager.resetTimers();
            Sound.playSound(27);
        }
    }

    /**
     * Writes serial, step and pendingId, then each list as a count followed by its Requirement
     * records, then GameWorld.loaded. For example, two tasks and empty other lists give three
     * ints, count 2, two records, counts 0 and 0, and one boolean. load reads in exactly this
     * order.
     */
    public static void save(DataOutputStream out) throws IOException {
        out.writeInt(serial);
        out.writeInt(step);
        out.writeInt(pendingId);
        out.writeInt(tasks.size());
        for (int i = 0; i < tasks.size(); i++)
            ((Requirement) tasks.elementAt(i)).write(out);
        out.writeInt(deferredTasks.size());
        for (int i = 0; i < deferredTasks.size(); i++)
            ((Requirement) deferredTasks.elementAt(i)).write(out);
        out.writeInt(overlays.size());
        for (int i = 0; i < overlays.size(); i++)
            ((Requirement) overlays.elementAt(i)).write(out);
        // GameWorld.loaded is stored in this record, so load restores it together with the
        // objectives.
        out.writeBoolean(GameWorld.loaded);
    }

    /**
     * Empties all three lists and removes the header line encode would show; step and serial keep
     * their values.
     */
    public static void clear() {
        tasks.removeAllElements();
        deferredTasks.removeAllElements();
        overlays.removeAllElements();
        pendingId = -1;
    }

    /**
     * Forwards an item event to every requirement in the three lists. Then, when ResourcePool
     * reports kind 0 for the id and its amount is 0 or below, it queues a message and, depending
     * on GameWorld.rank, refills the pool.
     */
    public static void tick(int id, int level) {
        // Walking each list from the end means a callback that removes the current element would
        // not cause the next one to be skipped.
        for (int i = tasks.size() - 1; i >= 0; i--)
            ((Requirement) tasks.elementAt(i)).onItemAdded(id, level);
        for (int i = deferredTasks.size() - 1; i >= 0; i--)
            ((Requirement) deferredTasks.elementAt(i)).onItemAdded(id, level);
        for (int i = overlays.size() - 1; i >= 0; i--)
            ((Requirement) overlays.elementAt(i)).onItemAdded(id, level);
        switch (ResourcePool.getKind(id)) {
            case 0:
                // The test uses <= 0, so a negative amount triggers the same response as an empty
                // one.
                if (ResourcePool.getAmount(id) <= 0) {
                    Hint h = new Hint();
                    // The text id uses rank before the increment: rank 0 shows text 107, rank 3
                    // shows text 110.
                    h.addText(TextResources.getString(GameWorld.rank + 107), 1, 0, 0);
                    h.setLayer(91);
                    HintQueue.enqueue(h);
                    // Starting from rank 0, the first three emptyings raise rank to 1, 2 and 3,
                    // and each is refilled with 1000. The fourth raises it to 4, which is above 3,
                    // so the hint gets Integer.MIN_VALUE and the break skips the refill.
                    if (++GameWorld.rank > 3) {
                        h.margin = Integer.MIN_VALUE;
                        break;
                    }
                    // Reached only when the incremented rank is 3 or less.
                    ResourcePool.addAmount(1000);
                }
                break;
        }
    }

    /**
     * Forwards a Piece entering to every requirement, walking the three lists backwards in the
     * same order as tick.
     */
    public static void visit(Piece p) {
        for (int i = tasks.size() - 1; i >= 0; i--)
            ((Requirement) tasks.elementAt(i)).onEntityEnter(p);
        for (int i = deferredTasks.size() - 1; i >= 0; i--)
            ((Requirement) deferredTasks.elementAt(i)).onEntityEnter(p);
        for (int i = overlays.size() - 1; i >= 0; i--)
            ((Requirement) overlays.elementAt(i)).onEntityEnter(p);
    }

    /**
     * Reads fields in the order save wrote them. List entries are appended, so the lists must be
     * empty beforehand (clear() does this), or the restored entries land after whatever is already
     * there.
     */
    public static void load(DataInputStream in) throws IOException {
        serial = in.readInt();
        step = in.readInt();
        pendingId = in.readInt();
        // Each count is read just before its entries, and the same local is reused for all three
        // lists.
        int size = in.readInt();
        for (int i = 0; i < size; i++)
            tasks.addElement(new Requirement(in));
        size = in.readInt();
        for (int i = 0; i < size; i++)
            deferredTasks.addElement(new Requirement(in));
        size = in.readInt();
        for (int i = 0; i < size; i++)
            overlays.addElement(new Requirement(in));
        // The last field read is GameWorld.loaded, matching the boolean save writes last.
        GameWorld.loaded = in.readBoolean();
    }

    /**
     * Mirrors visit, but calls onEntityLeave on every requirement in the three lists.
     */
    public static void render(Piece p) {
        for (int i = tasks.size() - 1; i >= 0; i--)
            ((Requirement) tasks.elementAt(i)).onEntityLeave(p);
        for (int i = deferredTasks.size() - 1; i >= 0; i--)
            ((Requirement) deferredTasks.elementAt(i)).onEntityLeave(p);
        for (int i = overlays.size() - 1; i >= 0; i--)
            ((Requirement) overlays.elementAt(i)).onEntityLeave(p);
    }

    /**
     * Builds one Hint(16) holding an optional header line, then the goals of tasks, deferredTasks
     * and overlays in that order, and queues it. Only deferredTasks entries are drawn with true,
     * so that flag is the only thing that separates extra goals from the others in drawGoal.
     */
    public static void encode() {
        Hint h = new Hint(16);
        // pendingId is -1 after clear and after the static initializer, which omits the header.
        // Otherwise its text is added with 2 and palette colour 28 passed for both colour
        // arguments.
        if (pendingId != -1)
            h.addText(TextResources.getString(pendingId),
                    2, Gfx.getPaletteColor(28), Gfx.getPaletteColor(28));
        for (int i = 0; i < tasks.size(); i++)
            ((Requirement) tasks.elementAt(i)).drawGoal(h, false);
        for (int i = 0; i < deferredTasks.size(); i++)
            ((Requirement) deferredTasks.elementAt(i)).drawGoal(h, true);
        for (int i = 0; i < overlays.size(); i++)
            ((Requirement) overlays.elementAt(i)).drawGoal(h, false);
        HintQueue.enqueue(h);
    }

    static {
        // pendingId starts at -1, so encode shows no header until it is set. The three lists are
        // created here once, and this class never reassigns them.
        pendingId = -1;
        tasks = new Vector();
        deferredTasks = new Vector();
        overlays = new Vector();
    }
}
