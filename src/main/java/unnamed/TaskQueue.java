package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Holds the scripted objective sequence as static state. `step` selects which script branch runs
 * next. The three lists hold the objectives checked against game events.
 */
public final class TaskQueue {

    public static int step;
    /**
     * Only written by save and read back by load. Nothing here changes it.
     */
    private static int serial;
    public static Vector tasks;        // Current active objectives (must complete all)
    public static Vector deferredTasks; // Extra objectives, not required to advance a step
    private static Vector overlays;    // Objectives checked on every update
    /**
     * -1 means no pending text. encode skips the heading line in that case.
     */
    private static int pendingId;     // String id to display for pending objective

    /**
     * Runs once per update. First, every unmet overlay triggers the failure handling. Then, if all
     * current tasks are met, the script for (gameType, step) is run once and the success handling
     * follows.
     */
    public static void update() {
        // The loop does not stop at the first unmet overlay. Each unmet overlay repeats the
        // failure handling in the same call, so two unmet overlays play sound 29 twice.
        for (int i = 0; i < overlays.size(); i++) {
            if (!((Requirement) overlays.elementAt(i)).isMet()) {
                switch (GameWorld.gameType) {
                    case 5:
                        Hint h3 = new Hint();
                        // A margin of Integer.MIN_VALUE is the failure marker. The tick handler
                        // uses the same value for the final out-of-funds hint.
                        h3.margin = Integer.MIN_VALUE;
                        HintQueue.enqueue(h3);
                        break;
                }
                // For gameType -1, a failed overlay restarts with false. A completed step restarts
                // with true, at the end of this method.
                if (GameWorld.gameType == -1)
                    GameWorld.restart(false);
                SoundManager.resetTimers();
                Sound.playSound(29);
            }
        }
        // With an empty task list no step ever advances. A branch that clears `tasks` and adds
        // nothing back is therefore terminal until something else refills the list.
        if (tasks.size() > 0) {
            // tutorial current objective
            for (int i = 0; i < tasks.size(); i++)
                if (!((Requirement) tasks.elementAt(i)).isMet()) {
                    return;
                }
            switch (GameWorld.gameType) {
                case 0:
                    // Each branch follows the same pattern: clear the tasks, queue the hints, add
                    // the next requirements, advance `step`, then unlock upgrades. Unlocking
                    // happens after `step` changes but within the same call, so nothing observes
                    // the state in between.
                    switch (step) {
                        case 2:

                            // Step 2 is reached from step 1, which sets step = 2 below. Case 1 is
                            // listed after case 2 but runs first in the sequence.
                            tasks.removeAllElements();
                            Hint h2 = new Hint();
                            h2.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(1, 0));
                            h2.addText(TextResources.getString(65586), 1, 0, 0);
                            h2.setLayer(91);
                            HintQueue.enqueue(h2);
                            tasks.addElement(new Requirement(4096,
                                    22, 65557, 5, null));
                            tasks.addElement(new Requirement(32768,
                                    273, 65573, 65636, null));
                            step = 3;
                            UpgradeTable.setUnlocked(5, true);
                            Hint h222 = new Hint();
                            h222.addText(CommandActions.pickText(80), 1, 0, 0);
                            HintQueue.enqueue(h222);
                            UpgradeTable.setUnlocked(49, true);
                            Hint h2222 = new Hint();
                            h2222.addText(TextResources.getString(81), 1, 0, 0);
                            HintQueue.enqueue(h2222);
                            break;
                        case 1:

                            // Only step 1 switches the screen before its hints are queued.
                            HG.setScreen(1);
                            tasks.removeAllElements();
                            Hint h1 = new Hint();
                            h1.anchorTo(GameWorld.getCurrentTown().pickRandomBuilding(1, 0));
                            h1.addText(TextResources.getString(65585), 1, 0, 0);
                            h1.setLayer(91);
                            HintQueue.enqueue(h1);
                            // Completing this single requirement moves the script on to step 2.
                            tasks.addElement(new Requirement(
                                    0x3000, 10, 65571, 0, null));
                            step = 2;
                            UpgradeTable.setUnlocked(58, true);
                            UpgradeTable.setUnlocked(60, true);
                            Hint h22 = new Hint();
                            h22.addText(CommandActions.pickText(77), 1, 0, 0);
                            HintQueue.enqueue(h22);

                            break;
                        case 3:

                            tasks.removeAllElements();
                            Hint h3 = new Hint();
                            h3.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(5, 0));
                            h3.addText(TextResources.getString(65587), 1, 0, 0);
                            h3.setLayer(91);
                            HintQueue.enqueue(h3);

                            tasks.addElement(new Requirement(4096,
                                    18, 65557, 8, null));
                            tasks.addElement(new Requirement(32768,
                                    265, 65573, 262244, null));
                            step = 4;
                            UpgradeTable.setUnlocked(8, true);
                            Hint h33 = new Hint();
                            h33.addText(TextResources.getString(82), 1, 0, 0);
                            HintQueue.enqueue(h33);

                            break;

                        case 4:

                            tasks.removeAllElements();
                            Hint h4 = new Hint();
                            h4.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(8, 0));
                            h4.addText(TextResources.getString(65588), 1, 0, 0);
                            h4.setLayer(91);
                            HintQueue.enqueue(h4);

                            tasks.addElement(new Requirement(32768,
                                    267, 65565, 20, null));
                            step = 5;
                            UpgradeTable.setUnlocked(55, true);
                            Hint h44 = new Hint();
                            h44.addText(TextResources.getString(85), 1, 0, 0);
                            HintQueue.enqueue(h44);

                            break;
                        case 5:

                            tasks.removeAllElements();
                            Hint h5 = new Hint();
                            h5.addText(TextResources.getString(65589), 1, 0, 0);
                            h5.setLayer(91);
                            HintQueue.enqueue(h5);
                            tasks.addElement(new Requirement(4096,
                                    15, 65557, 9, null));
                            tasks.addElement(new Requirement(32768,
                                    270, 65573, 327780, null));
                            step = 6;
                            UpgradeTable.setUnlocked(9, true);

                            UpgradeTable.setUnlocked(48, true);
                            break;

                        case 6:

                            tasks.removeAllElements();
                            Hint h6 = new Hint();
                            h6.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(9, 0));
                            h6.addText(TextResources.getString(65590), 1, 0, 0);
                            h6.setLayer(91);
                            HintQueue.enqueue(h6);
                            Hint h66 = new Hint();
                            h66.positionNear(GameWorld.getCurrentTown().pickRandomBuilding(1, 0));
                            h66.addText(TextResources.getString(65591), 1, 0, 0);
                            h66.setLayer(91);
                            HintQueue.enqueue(h66);

                            tasks.addElement(new Requirement(4096,
                                    14, 65557, 13, null));
                            // The trailing Integer argument is an extra parameter passed to
                            // Requirement. Step 11 passes 0, step 15 passes 2, and here it is 1.
                            tasks.addElement(new Requirement(0x5000, 10, 65569, 40,
                                    new Integer(1)));
                            step = 7;
                            UpgradeTable.setUnlocked(13, true);
                            Hint h666 = new Hint();
                            h666.addText(TextResources.getString(87), 1, 0, 0);
                            HintQueue.enqueue(h666);
                            Hint h6666 = new Hint();
                            h6666.addText(TextResources.getString(88), 1, 0, 0);
                            HintQueue.enqueue(h6666);

                            break;

                        case 7:

                            tasks.removeAllElements();
                            Hint h7 = new Hint();
                            h7.addText(TextResources.getString(65592), 1, 0, 0);
                            h7.setLayer(91);
                            HintQueue.enqueue(h7);

                            tasks.addElement(new Requirement(4096,
                                    19, 65557, 17, null));
                            step = 8;
                            UpgradeTable.setUnlocked(17, true);
                            UpgradeTable.setUnlocked(47, true);
                            Hint h77 = new Hint();
                            h77.addText(TextResources.getString(97), 1, 0, 0);
                            HintQueue.enqueue(h77);

                            break;

                        case 8:

                            tasks.removeAllElements();
                            Hint h8 = new Hint();
                            h8.addText(TextResources.getString(65593), 1, 0, 0);
                            h8.setLayer(91);
                            HintQueue.enqueue(h8);
                            tasks.addElement(new Requirement(0x6000, 10, 65559,
                                    1, null));
                            // Step 8 unlocks no upgrade. It only swaps the requirement and hint.
                            step = 9;
                            Hint h88 = new Hint();
                            h88.addText(TextResources.getString(90), 1, 0, 0);
                            HintQueue.enqueue(h88);

                            break;

                        case 9:

                            tasks.removeAllElements();
                            Hint h9 = new Hint();
                            h9.addText(TextResources.getString(65594), 1, 0, 0);
                            h9.setLayer(91);
                            HintQueue.enqueue(h9);
                            // The field is set after enqueue, on the same Hint object. Step 9 sets
                            // no new tasks and leaves `step` at 9, so the type-0 script stops
                            // here.
                            h9.margin = Integer.MAX_VALUE;
                            break;
                    }
                    // falls through: steps 10-14 are handled for game types 0 and 1
                case 1:
                    switch (step) {
                        case 10:

                            tasks.removeAllElements();
                            // Step 10 starts a new phase, so the optional objectives from before
                            // are also dropped.
                            deferredTasks.removeAllElements();
                            Hint h10 = new Hint();
                            h10.addText(TextResources.getString(65601), 1, 0, 0);
                            h10.setLayer(91);
                            HintQueue.enqueue(h10);

                            tasks.addElement(new Requirement(4096,
                                    34, 65557, 3, null));
                            step = 11;
                            Hint h1010 = new Hint();
                            h1010.addText(TextResources.getString(92), 1, 0, 0);
                            HintQueue.enqueue(h1010);
                            UpgradeTable.setUnlocked(3, true);
                            UpgradeTable.setUnlocked(2, true);
                            // Town 1 must be active before step 12 adds a requirement that refers
                            // to it.
                            GameWorld.getTown(1).fogOfWar = true;
                            break;

                        case 11:

                            tasks.removeAllElements();
                            Hint h11 = new Hint();
                            h11.addText(TextResources.getString(93), 1, 0, 0);
                            HintQueue.enqueue(h11);
                            tasks.addElement(new Requirement(0x7000, 10, 65574,
                                    1, new Integer(0)));
                            step = 12;
                            UpgradeTable.setUnlocked(53, true);
                            break;

                        case 12:

                            tasks.removeAllElements();
                            Hint h12 = new Hint();
                            h12.addText(TextResources.getString(65602),1, 0, 0);
                            h12.setLayer(91);
                            HintQueue.enqueue(h12);
                            // This four-argument form takes a town object instead of the trailing
                            // Integer.
                            tasks.addElement(new Requirement(40960,
                                    65568, GameWorld.getTown(1), 0));
                            step = 13;
                            Hint h1212 = new Hint();
                            h1212.addText(CommandActions.pickText(95), 1, 0, 0);
                            HintQueue.enqueue(h1212);
                            break;

                        case 13:

                            tasks.removeAllElements();
                            Hint h13 = new Hint();
                            h13.addText(TextResources.getString(65603), 1, 0, 0);
                            h13.setLayer(91);
                            HintQueue.enqueue(h13);

                            tasks.addElement(new Requirement(16384,
                                    268, 65572, 394216, null));
                            step = 14;
                            // Deferred requirements are shown in the objective list but never gate
                            // `update`. Only `tasks` are checked before advancing.
                            deferredTasks.addElement(new Requirement(4096,
                                    20, 65557, 10, null));
                            deferredTasks.addElement(new Requirement(
                                    0x6000, 10, 65559, 2, null));
                            UpgradeTable.setUnlocked(10, true);
                            break;

                        case 14:

                            tasks.removeAllElements();
                            Hint h14 = new Hint();
                            h14.addText(TextResources.getString(65604), 1, 0, 0);
                            h14.setLayer(91);
                            HintQueue.enqueue(h14);
                            // Terminal for gameType 1: `tasks` stays empty and `step` stays 14.
                            h14.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;


                case 2:
                    switch (step) {
                        case 15:

                            tasks.removeAllElements();
                            // Step 15 is the first scripted step for gameType 2. Both lists are
                            // emptied so that no leftover objective blocks it or appears alongside
                            // it.
                            deferredTasks.removeAllElements();
                            Hint h15 = new Hint();
                            h15.addText(TextResources.getString(65622), 1, 0, 0);
                            h15.setLayer(91);
                            HintQueue.enqueue(h15);
                            Hint h1515 = new Hint();
                            h1515.addText(TextResources.getString(65623),
                                    1, 0, 0);
                            h1515.setLayer(89);
                            HintQueue.enqueue(h1515);

                            // The int constructor argument differs between hints in this block
                            // (16, 18 or none). It is passed as given.
                            Hint h155 = new Hint(16);
                            h155.addText(TextResources.getString(65624), 1, 0, 0);
                            HintQueue.enqueue(h155);

                            Hint h15555 = new Hint(18);
                            h15555.addText(TextResources.getString(65625),
                                    1, 0, 0);
                            h15555.setLayer(94);
                            HintQueue.enqueue(h15555);
                            Hint h155555 = new Hint(18);
                            h155555.addText(TextResources.getString(65626),
                                    1, 0, 0);
                            h155555.setLayer(89);
                            HintQueue.enqueue(h155555);
                            Hint h1555511 = new Hint(18);
                            h1555511.addText(TextResources.getString(65627),
                                    1, 0, 0);
                            h1555511.setLayer(94);
                            HintQueue.enqueue(h1555511);
                            Hint h1555522 = new Hint(18);
                            h1555522.addText(TextResources.getString(65628),
                                    1, 0, 0);
                            h1555522.setLayer(89);
                            HintQueue.enqueue(h1555522);
                            Hint h1555533 = new Hint(18);
                            h1555533.addText(TextResources.getString(65629),
                                    1, 0, 0);
                            h1555533.setLayer(94);
                            HintQueue.enqueue(h1555533);

                            Hint h155553 = new Hint();
                            h155553.addText(TextResources.getString(65630), 1, 0, 0);
                            h155553.setLayer(91);
                            HintQueue.enqueue(h155553);
                            Hint h1555533m = new Hint();
                            h1555533m.addText(TextResources.getString(65631), 1, 0, 0);
                            h1555533m.setLayer(89);
                            HintQueue.enqueue(h1555533m);
                            Hint h1555533mm = new Hint();
                            h1555533mm.addText(TextResources.getString(65632), 1, 0, 0);
                            h1555533mm.setLayer(91);
                            HintQueue.enqueue(h1555533mm);

                            // The amount 2000 here matches the removeAmount(2000) run when step 16
                            // starts.
                            tasks.addElement(new Requirement(0x4000,
                                    267, 65572, 2000, null));
                            tasks.addElement(new Requirement(0x5000, 10, 65569, 100,
                                    new Integer(2)));
                            step = 16;
                            deferredTasks.addElement(new Requirement(4096,
                                    34, 65557, 3, null));
                            deferredTasks.addElement(new Requirement(4096,
                                    36, 65557, 14, null));
                            deferredTasks.addElement(new Requirement(40960,
                                    65568, GameWorld.getTown(1), 0));
                            deferredTasks.addElement(new Requirement(4096,
                                    24, 65557, 7, null));
                            deferredTasks.addElement(new Requirement(4096,
                                    27, 65557, 18, null));
                            UpgradeTable.setUnlocked(14, true);
                            UpgradeTable.setUnlocked(7, true);
                            Hint h1515m = new Hint();
                            h1515m.addText(TextResources.getString(99), 1, 0, 0);
                            HintQueue.enqueue(h1515m);
                            break;

                        case 16:

                            tasks.removeAllElements();
                            deferredTasks.removeAllElements();
                            // Takes back the 2000 that the step-15 requirement asked the player to
                            // gather.
                            ResourcePool.removeAmount(2000);
                            Hint h16 = new Hint();
                            h16.addText(TextResources.getString(65633), 1, 0, 0);
                            h16.setLayer(91);
                            HintQueue.enqueue(h16);
                            Hint h1616 = new Hint(16);
                            h1616.addText(TextResources.getString(65634),
                                    1, 0, 0);
                            h1616.setLayer(89);
                            HintQueue.enqueue(h1616);

                            Hint h161 = new Hint(16);
                            h161.addText(TextResources.getString(65635), 1, 0, 0);
                            h161.setLayer(91);
                            HintQueue.enqueue(h161);

                            Hint h16155 = new Hint(2);
                            h16155.addText(TextResources.getString(65636),
                                    1, 0, 0);
                            h16155.setLayer(94);
                            HintQueue.enqueue(h16155);
                            Hint h161555 = new Hint(18);
                            h161555.addText(TextResources.getString(65637),
                                    1, 0, 0);
                            h161555.setLayer(89);
                            HintQueue.enqueue(h161555);
                            Hint h1615555 = new Hint(18);
                            h1615555.addText(TextResources.getString(65638),
                                    1, 0, 0);
                            h1615555.setLayer(94);
                            HintQueue.enqueue(h1615555);
                            Hint h16155556 = new Hint(18);
                            h16155556.addText(TextResources.getString(65639),
                                    1, 0, 0);
                            h16155556.setLayer(89);
                            HintQueue.enqueue(h16155556);
                            Hint h161555567 = new Hint(18);
                            h161555567.addText(TextResources.getString(65640),
                                    1, 0, 0);
                            h161555567.setLayer(94);
                            HintQueue.enqueue(h161555567);

                            Hint h1615555675m = new Hint();
                            h1615555675m.addText(TextResources.getString(65641), 1, 0, 0);
                            h1615555675m.setLayer(91);
                            HintQueue.enqueue(h1615555675m);
                            Hint h1615555675mm = new Hint();
                            h1615555675mm.addText(TextResources.getString(65642), 1, 0, 0);
                            h1615555675mm.setLayer(89);
                            HintQueue.enqueue(h1615555675mm);
                            Hint h1615555675mmm = new Hint();
                            h1615555675mmm.addText(TextResources.getString(65643), 1, 0, 0);
                            h1615555675mmm.setLayer(91);
                            HintQueue.enqueue(h1615555675mmm);

                            tasks.addElement(new Requirement(0x8000, 271,
                                    65573, 458852, null));
                            // The one entry re-added to `deferredTasks` after it was cleared at
                            // the start of this step.
                            deferredTasks.addElement(new Requirement(
                                    4096, 24, 65557, 7,
                                    null));
                            tasks.addElement(new Requirement(
                                    4096, 35, 65557, 11,
                                    null));
                            tasks.addElement(new Requirement(40960,
                                    65568, GameWorld.getTown(2), 0));
                            step = 17;
                            // Town 2 is activated and its state is set in the same step that adds
                            // a requirement on it.
                            GameWorld.getTown(2).fogOfWar = true;
                            GameWorld.getTown(2).setAllowedMask(182);
                            UpgradeTable.setUnlocked(11, true);
                            break;

                        case 17:

                            tasks.removeAllElements();
                            Hint h17 = new Hint();
                            h17.addText(TextResources.getString(65644), 1, 0, 0);
                            h17.setLayer(91);
                            HintQueue.enqueue(h17);
                            h17.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;


                // gameType 3 has no script for step 21, and step 19 jumps to 22. Step 20 is
                // reached only if `step` is already 20 when this runs.
                case 3:
                    switch (step) {
                        case 18:

                            tasks.removeAllElements();
                            Hint h18 = new Hint();
                            h18.setBoard(GameWorld.getTown(0));
                            h18.positionNear(GameWorld.getTown(0).pickRandomBuilding(0, 0));
                            HintQueue.enqueue(h18);
                            // Step 18 adds no new task and does not change `step`. It places a
                            // unit in town 0 and shows a board hint.
                            Unit pu = new Unit((byte) 1, (byte) 2);
                            pu.moveTo(GameWorld.getTown(0));
                            break;

                        case 19:

                            tasks.removeAllElements();
                            Hint h19 = new Hint();
                            h19.addText(TextResources.getString(65682), 1, 0, 0);
                            h19.setLayer(89);
                            HintQueue.enqueue(h19);
                            tasks.addElement(new Requirement(16384,
                                    270, 65567, 377680, null));
                            // `step` is set between the two addElement calls. Both requirements
                            // still belong to the step being started, which is 22, not 20.
                            step = 22;
                            tasks.addElement(new Requirement(16384,
                                    267, 65572, 6000, null));

                            break;

                        case 20:

                            tasks.removeAllElements();
                            Hint h20 = new Hint();
                            h20.addText(TextResources.getString(65683), 1, 0, 0);
                            h20.setLayer(93);
                            HintQueue.enqueue(h20);

                            Hint h2020 = new Hint();
                            h2020.addText(TextResources.getString(65684), 1, 0, 0);
                            h2020.setLayer(91);
                            HintQueue.enqueue(h2020);
                            h2020.margin = Integer.MAX_VALUE;
                            break;
                        // The same two texts and layers as case 20. This is the case that step 19
                        // leads to.
                        case 22:

                            tasks.removeAllElements();
                            Hint h22 = new Hint();
                            h22.addText(TextResources.getString(65683), 1, 0, 0);
                            h22.setLayer(93);
                            HintQueue.enqueue(h22);

                            Hint h222 = new Hint();
                            h222.addText(TextResources.getString(65684), 1, 0, 0);
                            h222.setLayer(91);
                            HintQueue.enqueue(h222);
                            h222.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;
                case 4:
                    switch (step) {
                        // gameTypes 4, 5 and 6 each have a single terminal step that only queues
                        // hints and sets the margin on the last one.
                        case 26:
                            tasks.removeAllElements();
                            Hint h26a = new Hint();
                            h26a.addText(TextResources.getString(65697), 1, 0, 0);
                            h26a.setLayer(91);
                            HintQueue.enqueue(h26a);
                            Hint h26b = new Hint();
                            h26b.addText(TextResources.getString(65698), 1, 0, 0);
                            HintQueue.enqueue(h26b);
                            h26b.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;
                case 5:
                    switch (step) {
                        case 30:
                            tasks.removeAllElements();
                            Hint h30a = new Hint();
                            h30a.addText(TextResources.getString(65712), 1, 0, 0);
                            h30a.setLayer(92);
                            HintQueue.enqueue(h30a);
                            Hint h30b = new Hint();
                            h30b.addText(TextResources.getString(65713), 1, 0, 0);
                            h30b.setLayer(89);
                            HintQueue.enqueue(h30b);
                            Hint h30c = new Hint();
                            h30c.addText(TextResources.getString(65714), 1, 0, 0);
                            h30c.setLayer(92);
                            HintQueue.enqueue(h30c);
                            Hint h30d = new Hint();
                            h30d.addText(TextResources.getString(65715), 1, 0, 0);
                            h30d.setLayer(89);
                            HintQueue.enqueue(h30d);
                            h30d.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;
                case 6:
                    switch (step) {
                        case 34:
                            tasks.removeAllElements();

                            Hint h34a = new Hint();
                            h34a.addText(TextResources.getString(65732), 1, 0, 0);
                            h34a.setLayer(90);
                            HintQueue.enqueue(h34a);

                            Hint h34ab = new Hint();
                            h34ab.addText(TextResources.getString(65733), 1, 0, 0);
                            h34ab.setLayer(89);
                            HintQueue.enqueue(h34ab);

                            Hint h34b = new Hint(2);
                            h34b.addText(TextResources.getString(65734), 1, 0, 0);
                            h34b.setLayer(89);
                            HintQueue.enqueue(h34b);

                            Hint h34bb = new Hint(2);
                            h34bb.addText(TextResources.getString(65735), 1, 0, 0);
                            h34bb.setLayer(88);
                            HintQueue.enqueue(h34bb);

                            Hint h34c = new Hint(2);
                            h34c.addText(TextResources.getString(65736), 1, 0, 0);
                            h34c.setLayer(90);
                            HintQueue.enqueue(h34c);
                            Hint h34cc = new Hint(2);
                            h34cc.addText(TextResources.getString(65737), 1, 0, 0);
                            h34cc.setLayer(88);
                            HintQueue.enqueue(h34cc);

                            Hint h34d = new Hint(2);
                            h34d.addText(TextResources.getString(65738), 1, 0, 0);
                            h34d.setLayer(89);
                            HintQueue.enqueue(h34d);
                            Hint h34dd = new Hint(2);
                            h34dd.addText(TextResources.getString(65739), 1, 0, 0);
                            h34dd.setLayer(92);
                            HintQueue.enqueue(h34dd);

                            Hint h34e = new Hint(2);
                            h34e.addText(TextResources.getString(65740), 1, 0, 0);
                            h34e.setLayer(88);
                            HintQueue.enqueue(h34e);
                            Hint h34ee = new Hint(2);
                            h34ee.addText(TextResources.getString(65741), 1, 0, 0);
                            h34ee.setLayer(89);
                            HintQueue.enqueue(h34ee);
                            Hint h34eee = new Hint(2);
                            h34eee.addText(TextResources.getString(65742), 1, 0, 0);
                            h34eee.setLayer(92);
                            HintQueue.enqueue(h34eee);

                            Hint h34e_5_dif = new Hint(2);
                            h34e_5_dif.addText(TextResources.getString(65743), 1, 0, 0);
                            h34e_5_dif.setLayer(89);
                            HintQueue.enqueue(h34e_5_dif);
                            Hint h34e_5_mis = new Hint(2);
                            h34e_5_mis.addText(TextResources.getString(65744), 1, 0, 0);
                            h34e_5_mis.setLayer(94);
                            HintQueue.enqueue(h34e_5_mis);


                            Hint h34f = new Hint(2);
                            h34f.addText(TextResources.getString(65745), 1, 0, 0);
                            h34f.setLayer(88);
                            HintQueue.enqueue(h34f);
                            h34f.margin = Integer.MAX_VALUE;
                            break;
                    }
                    break;
            }
            // The success handling runs whenever all tasks are met and the list is non-empty, even
            // if no inner case matched the current step. It then repeats on every update until the
            // tasks change.
            if (GameWorld.gameType == -1)
                GameWorld.restart(true);
            SoundManager.resetTimers();
            Sound.playSound(27);
        }
    }

    /**
     * Field order here must match load exactly: serial, step, pendingId, then each list as a count
     * followed by its entries, then the loaded flag.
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
        out.writeBoolean(GameWorld.loaded);
    }

    /**
     * Empties all three lists and resets pendingId to -1. `step` and `serial` are left unchanged.
     */
    public static void clear() {
        tasks.removeAllElements();
        deferredTasks.removeAllElements();
        overlays.removeAllElements();
        pendingId = -1;
    }

    /**
     * Passes the item event to every requirement, then handles running out of a kind-0 resource.
     * The lists are walked backwards, so the walk does not skip entries if a handler removes its
     * own entry.
     */
    public static void tick(int id, int level) {
        for (int i = tasks.size() - 1; i >= 0; i--)
            ((Requirement) tasks.elementAt(i)).onItemAdded(id, level);
        for (int i = deferredTasks.size() - 1; i >= 0; i--)
            ((Requirement) deferredTasks.elementAt(i)).onItemAdded(id, level);
        for (int i = overlays.size() - 1; i >= 0; i--)
            ((Requirement) overlays.elementAt(i)).onItemAdded(id, level);
        switch (ResourcePool.getKind(id)) {
            case 0:
                // Zero counts as empty, and so does a negative amount.
                if (ResourcePool.getAmount(id) <= 0) {
                    Hint h = new Hint();
                    // The text id is GameWorld.rank + 107, read before rank is incremented. For
                    // example, rank 0 shows string 107, sets rank to 1, and adds 1000. Rank 3
                    // shows string 110, sets rank to 4, and adds nothing.
                    h.addText(TextResources.getString(GameWorld.rank + 107), 1, 0, 0);
                    h.setLayer(91);
                    HintQueue.enqueue(h);
                    // Up to three refills are given. The fourth empty event gets the MIN_VALUE
                    // failure margin and no refill.
                    if (++GameWorld.rank > 3) {
                        h.margin = Integer.MIN_VALUE;
                        break;
                    }
                    ResourcePool.addAmount(1000);
                }
                break;
        }
    }

    /**
     * Passes an entity-enter event for p to every requirement, walking each list backwards like
     * tick.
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
     * Reads in the same order that save writes. Entries are appended to the existing lists, so the
     * lists end up holding only saved entries only if they were empty beforehand, as clear leaves
     * them.
     */
    public static void load(DataInputStream in) throws IOException {
        serial = in.readInt();
        step = in.readInt();
        pendingId = in.readInt();
        int size = in.readInt();
        for (int i = 0; i < size; i++)
            tasks.addElement(new Requirement(in));
        size = in.readInt();
        for (int i = 0; i < size; i++)
            deferredTasks.addElement(new Requirement(in));
        size = in.readInt();
        for (int i = 0; i < size; i++)
            overlays.addElement(new Requirement(in));
        GameWorld.loaded = in.readBoolean();
    }

    /**
     * Despite the name, this passes an entity-leave event for p to every requirement.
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
     * Builds one Hint listing all objectives: the pending heading if set, then tasks, then
     * deferred tasks. The true flag is passed only for deferred tasks.
     */
    public static void encode() {
        Hint h = new Hint(16);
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
        // Starts with no pending heading and three empty, non-null lists, so the other methods can
        // run before any load.
        pendingId = -1;
        tasks = new Vector();
        deferredTasks = new Vector();
        overlays = new Vector();
    }
}
