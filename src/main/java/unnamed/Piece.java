/*
 * Base for anything on a board that holds an amount of one resource, whose index is the piece's
 * state. When a piece must hold a resource other than its state, addAmount attaches an Assignment,
 * and amounts then live in its per-resource counts until it ends. fillFrom and pull move resource
 * one unit at a time between this piece and other pieces of the board, queueing a board job per
 * unit and picking the richest source or the least loaded receiver. capacity is left to subclasses
 * and caps the plain amount.
 */
package unnamed;

import java.util.Vector;

public abstract class Piece implements Widget
{
    public GameMap board;
    public int posX;
    public int posY;
    public byte state;
    public Assignment assignment;
    /**
     * Amount of the resource matching state; used only while assignment is null.
     */
    private int amount;
    
    public Piece() {
        // MIN_VALUE marks a piece with no position yet; getGridX and getGridY return these
        // coordinates.
        this.posX = Integer.MIN_VALUE;
        this.posY = Integer.MIN_VALUE;
    }
    
    /**
     * Changing state drops the amount, as it belonged to the old resource; setting the same state
     * keeps it.
     */
    public void setState(final int newState) {
        if (this.state != newState) {
            this.state = (byte)newState;
            this.amount = 0;
        }
    }
    
    /**
     * Draws up to limit units of resource toward this piece until it reaches the target: capacity
     * without an assignment, the board's yield sum with one.
     */
    public final void fillFrom(int limit, final int resource) {
        final Vector unitsByType = this.board.collectUnitsByType(resource);
        unitsByType.removeElement(this);
        int target;
        if (this.assignment == null) {
            target = this.capacity();
        }
        else {
            target = this.board.sumResourceYield(resource);
        }
        // Pending deliveries count toward the amount, as the amount rises only when they arrive.
        while (this.amountAt(resource) + this.board.countPendingAt(this, resource) < target && limit > 0) {
            Piece source = null;
            int bestAmount = Integer.MAX_VALUE;
            int pass = 3;
            // The first pass only considers type-4 buildings and units off map level 0
            while (true) {
                --pass;
                if (pass < 0) {
                    break;
                }
                for (int i = unitsByType.size(); --i >= 0; ) {
                    final Piece candidate = (Piece)unitsByType.elementAt(i);
                    final int amountAt = candidate.amountAt(resource);
                    // Pieces under an assignment are never used as sources.
                    if (candidate.assignment != null) {
                        continue;
                    }
                    switch (pass) {
                        case 2: {
                            if ((candidate instanceof Building && ((Building)candidate).buildingType == 4) || (candidate instanceof Unit && this.board.mapLevel != 0)) {
                                break;
                            }
                            continue;
                        }
                    }
                    // Empty candidates are removed for later rounds; in pass 2, candidates outside
                    // the filter are skipped before this check and stay in the list.
                    if (amountAt <= 0) {
                        unitsByType.removeElementAt(i);
                        continue;
                    }
                    // Keeps the richest candidate; on a tie the first met, the highest list index,
                    // stays.
                    if (source == null || bestAmount < amountAt) {
                        bestAmount = amountAt;
                        source = candidate;
                    }
                }
                if (source != null) {
                    break;
                }
            }
            // With no source in any pass, the fill stops below target.
            if (source == null) {
                return;
            }
            // The source is debited at once, so the next round sees its lower amount.
            this.board.queueBuildingJob(source.posX, source.posY, this.posX, this.posY, 1, resource);
            source.addAmount(-1, resource);
            --limit;
        }
    }
    
    public abstract int capacity();
    
    /**
     * Only state 2 gives anything: asking for 8 with amount 5 returns 5 and leaves 0; other states
     * return 0 and keep the amount.
     */
    public final int takeAmount(int amount) {
        if (2 != this.state) {
            amount = 0;
        }
        else {
            if (amount > this.amount) {
                amount = this.amount;
            }
            this.amount -= amount;
        }
        return amount;
    }
    
    /**
     * Pushes out everything of resources 0 and 2, with no limit.
     */
    public void releaseAll() {
        this.pull(Integer.MAX_VALUE, 0);
        this.pull(Integer.MAX_VALUE, 2);
    }
    
    @Override
    public final int getGridX() {
        return this.posX;
    }
    
    /**
     * Sends up to limit units of resource from this piece to other pieces, one queued job per
     * unit, while it still holds some.
     */
    public final void pull(int limit, final int resource) {
        if (this.board != null) {
            final Vector unitsByType = this.board.collectUnitsByType(resource);
            unitsByType.removeElement(this);
            while (this.amountAt(resource) > 0 && limit > 0) {
                Piece target = null;
                int bestLoad = 0;
                int pass = 3;
                // Pass 2 runs only while assigned; pass 1 skips type-4 buildings and units off map level 0
                while (true) {
                    --pass;
                    if (pass < 0) {
                        break;
                    }
                    for (int i = unitsByType.size(); --i >= 0; ) {
                        final Piece candidate = (Piece)unitsByType.elementAt(i);
                        final int amountAt = candidate.amountAt(resource);
                        // Load counts jobs still on their way, so several pushes in a row do not
                        // overfill one receiver.
                        final int load = amountAt + this.board.countPendingAt(candidate, resource);
                        switch (pass) {
                            case 2: {
                                if (this.assignment == null) {
                                    continue;
                                }
                                break;
                            }
                            case 1: {
                                if ((candidate instanceof Building && ((Building)candidate).buildingType == 4) || (candidate instanceof Unit && this.board.mapLevel != 0)) {
                                    continue;
                                }
                                break;
                            }
                        }
                        // Full candidates are dropped for the rest of the call.
                        if (load >= candidate.capacity()) {
                            unitsByType.removeElementAt(i);
                            continue;
                        }
                        // Picks the emptiest receiver; ties keep the first one met.
                        if (target == null || bestLoad > load) {
                            bestLoad = load;
                            target = candidate;
                        }
                    }
                    if (target != null) {
                        break;
                    }
                }
                // When no piece has room, the rest stays on this piece.
                if (target == null) {
                    return;
                }
                this.board.queueBuildingJob(this.posX, this.posY, target.posX, target.posY, 1, resource);
                this.addAmount(-1, resource);
                --limit;
            }
        }
    }
    
    @Override
    public final int getGridY() {
        return this.posY;
    }
    
    public final int amountAt(final int resource) {
        // Without an assignment, only the resource equal to state can be non-zero.
        return (this.assignment != null) ? this.assignment.getCount(resource) : ((resource == this.state) ? this.amount : 0);
    }
    
    public final void addAmount(final int amount, final int resource) {
        if (amount != 0) {
            // A resource other than state needs per-resource counts: an Assignment is attached,
            // which registers it and opens its popup, and the current amount moves to the count at
            // the state index. Resource and state must then be 0 to 2, or addCount throws
            // ArrayIndexOutOfBoundsException.
            if (resource != this.state && this.assignment == null) {
                if (this.assignment == null) {
                    this.assignment = new Assignment(this);
                }
                if (this.amount != 0) {
                    this.assignment.addCount(this.amount, this.state);
                    this.amount = 0;
                }
            }
            if (this.assignment != null) {
                this.assignment.addCount(amount, resource);
            }
            else {
                this.amount += amount;
                // Overflow goes out through pull: capacity 10, amount 8 and 5 added gives 13, so 3
                // units are pushed to other pieces.
                if (this.amount > this.capacity()) {
                    this.pull(this.amount - this.capacity(), resource);
                }
            }
        }
    }
}
