/*
 * Runs a timed contest on a piece between two of its per-resource counts, index 0 and index 2, and
 * keeps those counts in place of the piece's own amount while the record exists. The constructor
 * links the record to the piece, adds it to the shared static registry and opens popup 13. tickAll
 * walks the registry and moves each record through stages 0, 1 and 2 once GameWorld.ticks reaches
 * its nextTime. Stage 1 takes one from count 0 or count 2 each round until either is empty, and
 * stage 2 hands the remaining counts back to the piece and removes the record. save and load write
 * and rebuild the registry, and draw shows both counts on the map.
 */
package unnamed;

import game.HG;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Assignment
{
    /**
     * Tick at which tickAll next acts on this record: 170 ticks after creation, then 2400 per
     * round and 1200 before the final stage.
     */
    private int nextTime;
    private Piece piece;
    /**
     * Stage 0 waits, 1 runs rounds and 2 settles; it is not saved, so a loaded record starts again
     * at 0 and reaches stage 1 at its loaded nextTime.
     */
    private int stage;
    /**
     * Counts per resource index 0 to 2; rounds touch only 0 and 2, while detach returns all three
     * to the piece.
     */
    private int[] counts;
    private Animator tracker;
    /**
     * Every live record in creation order; tickAll, save, load and clearAll all work on this
     * shared list.
     */
    public static Vector registry = new Vector(8, 4);
    
    public Assignment(Piece piece) {
        counts = new int[3];
        this.tracker = new Animator();
        this.piece = piece;
        // The back link makes Piece.amountAt and addAmount read and write these counts instead of
        // the piece's own amount.
        piece.assignment = this;
        if (piece instanceof Building) {
            ((Building)piece).detach(false);
        }
        if (MapInputHandler.getHoveredBuilding() == piece && HG.getScreenId() != 1) {
            MapInputHandler.setHoverTarget(piece);
        }
        nextTime = GameWorld.ticks + 170;
        Assignment.registry.addElement(this);
        // When the board is flagged as loaded from a save, the task change and ambient sound are
        // skipped, but the popup is still added.
        if (!piece.board.loadedFromSave) {
            switch (GameWorld.gameType) {
                case 3: {
                    // In game type 3, unless the queue is already at step 20, 21 or 23, it is
                    // cleared and replaced by one resource requirement, and step 23 then stops
                    // later records from doing it again.
                    if (TaskQueue.step != 21 && TaskQueue.step != 20 && TaskQueue.step != 23) {
                        TaskQueue.tasks.removeAllElements();
                        TaskQueue.deferredTasks.removeAllElements();
                        final Requirement requirement = new Requirement(Requirement.RESOURCE_HELD, 270, 65567, 377680, null);
                        TaskQueue.tasks.addElement(requirement);
                        TaskQueue.step = 23;
                        break;
                    }
                    break;
                }
            }
            SoundManager.playAmbient();
        }
        PopupManager.addPopup((byte)13, piece, true);
    }
    
    /**
     * Ends the record and sets the piece to the given state; the previous state is kept first so
     * that a unit whose state changed can release its amounts afterwards.
     */
    private void detach(final int stage) {
        final byte state = piece.state;
        if (piece instanceof Building) {
            ((Building)piece).attach(false);
        }
        // Clearing the link before crediting makes addAmount below add to the piece itself instead
        // of back into this record.
        piece.assignment = null;
        // setState zeroes the amount when the state changes, so it must run before the counts are
        // credited or they would be wiped.
        piece.setState(stage);
        Assignment.registry.removeElement(this);
        // Counts at zero or below are dropped, not credited.
        for (int i = this.counts.length; --i >= 0; ) {
            if (this.counts[i] > 0) {
                piece.addAmount(this.counts[i], i);
            }
        }
        // A unit whose state changed pushes all of resources 0 and 2 out to other pieces through
        // releaseAll.
        if (piece instanceof Unit && state != stage) {
            piece.releaseAll();
        }
        if (PopupManager.isTargeted(piece)) {
            MapInputHandler.setHoverTarget(piece);
        }
        tracker.unregister();
        resetCounts();
        PopupManager.removePopup((byte)13, piece);
        SoundManager.playAmbient();
    }
    
    /**
     * Moves every record whose nextTime has been reached on by one stage step.
     */
    public static void tickAll() {
        for (int i = 0; i < Assignment.registry.size(); ++i) {
            final Assignment assignment = (Assignment)Assignment.registry.elementAt(i);
            if (assignment.nextTime > GameWorld.ticks) {
                continue;
            }
            switch (assignment.stage) {
                case 0: {
                    assignment.nextTime = GameWorld.ticks + 2400;
                    assignment.stage = 1;
                    continue;
                }
                case 1: {
                    final int count0 = assignment.counts[0];
                    final int count2 = assignment.counts[2];
                    // Once either side is at zero, the final stage follows 1200 ticks later.
                    if (count0 <= 0 || count2 <= 0) {
                        assignment.nextTime = GameWorld.ticks + 1200;
                        assignment.stage = 2;
                        continue;
                    }
                    int weighted0 = count0;
                    // Upgrade 3 weights side 0 by one and a half with integer division: a count of
                    // 4 rolls as 6, a count of 5 as 7.
                    if (UpgradeTable.isSet(3)) {
                        weighted0 = count0 * 150 / 100;
                    }
                    // Random roll between both sides; the losing side loses one
                    boolean secondLoses;
                    // A tie in the roll goes to side 0, so count 2 loses one.
                    if (Util.randomInt(weighted0) >= Util.randomInt(count2)) {
                        secondLoses = true;
                    }
                    else {
                        secondLoses = false;
                    }
                    if (secondLoses) {
                        final int[] counts = assignment.counts;
                        final int index = 2;
                        --counts[index];
                    }
                    else {
                        final int[] counts = assignment.counts;
                        final int index = 0;
                        --counts[index];
                    }
                    SoundManager.queueSound(HG.frameCounter, 22);
                    assignment.nextTime = GameWorld.ticks + 2400;
                    assignment.stage = 1;
                    continue;
                }
                case 2: {
                    final int count0 = assignment.counts[0];
                    // Count 2 still above zero wins: the piece is set to state 2, and sendTarget
                    // gets false if its state changed and true if it stayed.
                    if (assignment.counts[2] > 0) {
                        SoundManager.queueSound(HG.frameCounter, 10);
                        final byte state = assignment.piece.state;
                        assignment.detach(2);
                        if (state != assignment.piece.state) {
                            if (assignment.piece instanceof Building) {
                                Wave.maybeRandomize((Building)assignment.piece);
                            }
                            CommandActions.sendTarget(assignment.piece, false);
                        }
                        else {
                            CommandActions.sendTarget(assignment.piece, true);
                        }
                        TaskQueue.visit(assignment.piece);
                        continue;
                    }
                    // Otherwise count 0 wins and the piece is set to state 0; sendSelection gets
                    // true when the state changed.
                    if (count0 > 0) {
                        SoundManager.queueSound(HG.frameCounter, 27);
                        final byte state = assignment.piece.state;
                        assignment.detach(0);
                        if (state != assignment.piece.state) {
                            CommandActions.sendSelection(assignment.piece, true);
                        }
                        else {
                            CommandActions.sendSelection(assignment.piece, false);
                        }
                        TaskQueue.render(assignment.piece);
                        continue;
                    }
                    // Both sides empty: the record is torn down as in detach, but no counts are
                    // credited and the state stays as it is.
                    if (assignment.piece instanceof Building) {
                        ((Building)assignment.piece).attach(false);
                    }
                    assignment.piece.assignment = null;
                    assignment.piece.setState(assignment.piece.state);
                    if (PopupManager.isTargeted(assignment.piece)) {
                        MapInputHandler.setHoverTarget(assignment.piece);
                    }
                    Assignment.registry.removeElement(assignment);
                    assignment.tracker.unregister();
                    assignment.resetCounts();
                    PopupManager.removePopup((byte)13, assignment.piece);
                    continue;
                }
                default: {
                    continue;
                }
            }
        }
    }
    
    /**
     * Each record is town index, structure index, next tick and one byte per count; counts outside
     * the byte range lose their high bits. A unit's index is negative: -1 for the first unit that
     * load reads back, which is the last one in the list, as the units are written in reverse.
     */
    public static void save(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(Assignment.registry.size());
        for (int i = 0; i < Assignment.registry.size(); ++i) {
            final Assignment assignment = (Assignment)Assignment.registry.elementAt(i);
            dataOutputStream.writeByte(GameWorld.indexOfTown(assignment.piece.board));
            // Example: with 5 units, the unit at list index 3 is written as 3 - 5 = -2.
            dataOutputStream.writeShort(assignment.piece instanceof Unit ? GameMap.getAllUnits().indexOf(assignment.piece) - GameMap.getAllUnits().size() : assignment.piece.board.structures.indexOf(assignment.piece));
            dataOutputStream.writeInt(assignment.nextTime);
            for (int j = 0; j < assignment.counts.length; ++j) {
                dataOutputStream.writeByte(assignment.counts[j]);
            }
        }
    }
    
    public static void clearAll() {
        Assignment.registry.removeAllElements();
    }
    
    public static void load(final DataInputStream dataInputStream) throws IOException {
        // Each record is rebuilt through the constructor, so it is registered, linked and given a
        // popup again before nextTime and the counts overwrite the defaults.
        for (int count = dataInputStream.readInt(), i = 0; i < count; ++i) {
            final byte town = dataInputStream.readByte();
            final short index = dataInputStream.readShort();
            // A negative index n picks unit -1 - n: the -2 written for list index 3 of 5 units
            // reads back as element 1.
            final Assignment assignment = new Assignment(index < 0 ? (Piece)GameMap.getAllUnits().elementAt(-1 - index) : (Piece)GameWorld.getTown(town).structures.elementAt(index));
            assignment.nextTime = dataInputStream.readInt();
            for (int j = 0; j < assignment.counts.length; ++j) {
                // Bytes are read back signed, so a restored count lies between -128 and 127.
                assignment.counts[j] = dataInputStream.readByte();
            }
        }
    }
    
    private void resetCounts() {
        for (int i = this.counts.length; --i >= 0; ) {
            this.counts[i] = 0;
        }
    }
    
    /**
     * For units the badge centre is clamped to stay inside the screen width and above the height
     * of sprite 9 at the bottom; the top edge is not clamped.
     */
    public final void draw(final javax.microedition.lcdui.Graphics graphics, int x, int y) {
        final int count0 = this.counts[0];
        final int count2 = this.counts[2];
        if (this.piece instanceof Unit) {
            final int spriteWidth = Gfx.getSpriteWidth(113);
            final int spriteHeight = Gfx.getSpriteHeight(113);
            final int halfWidth = spriteWidth / 2;
            final int halfHeight = spriteHeight / 2;
            final int maxY = Gfx.height - Gfx.getSpriteHeight(9) - halfHeight;
            final int maxX = Gfx.width - halfWidth;
            if (x < halfWidth) {
                x = halfWidth;
            }
            if (x > maxX) {
                x = maxX;
            }
            if (y > maxY) {
                y = maxY;
            }
        }
        Gfx.drawImage(graphics, x, y, 113);
        // Count 0 is drawn above the icon centre and count 2 below it, both 12 pixels right of x.
        Gfx.drawNumber(graphics, x + 4 + 8, y - 17 + 7, count0, 3);
        Gfx.drawNumber(graphics, x + 4 + 8, y + 4 + 7, count2, 3);
    }
    
    /**
     * No bounds check: index must be 0 to 2.
     */
    public final void addCount(final int amount, final int index) {
        this.counts[index] += amount;
    }
    
    public final int getCount(final int index) {
        return this.counts[index];
    }
}
