/*
 * Describes one ability entry of a given kind. The constructor sets a cost and localized title and
 * description from TextResources. The entry keeps a lazily created vector of candidate Pieces that
 * callers add to and remove from as the world changes. isExhausted prunes targets that no longer
 * qualify for the kind and reports true once none remain or ready is set. activate either opens a
 * screen behind an upgrade check or jumps the view to the newest target with a hint. Kinds are
 * handled by separate switches in the constructor, activate and isExhausted, so a new kind may
 * need a case in each.
 */
package unnamed;

import game.HG;

import java.util.Vector;

public final class AbilityDef {
    public String title = (String) null;

    public String description = (String) null;

    private GameMap owner = null;

    /**
     * Selects the branch in the constructor, activate and isExhausted; a value without a
     * constructor case keeps cost 0 and a null title.
     */
    public byte kind;

    /**
     * Set only by the constructor's switch, from 1 to 4 for the listed kinds.
     */
    public int cost;

    /**
     * Reference to vector of potential targets.
     */

    public Vector targets;

    /**
     * Forces the ability to count as exhausted.
     */

    public boolean ready;


    /**
     * Create listing entry for specified action.
     */

    protected AbilityDef(byte listing)
    {
        // remember ability kind

        kind = listing;

        // no targets yet

        this.targets = (Vector) null;

        // ready starts false, so isExhausted depends on target pruning until a caller sets it.
        this.ready = false;

        // and appropriate title and description

        switch (listing)
        {
            // Each case sets the cost and looks up text by key in TextResources; kinds 16, 15 and
            // 13 set no description, which keeps its null initializer.
            case 1:
                cost = 4;

                title = TextResources.getString(127);

                description = TextResources.getString(128);

                break;
            case 12:
                cost = 4;

                title = TextResources.getString(143);

                description = TextResources.getString(144);

                break;
            case 16:
                cost = 4;
                title = TextResources.getString(139);
                break;
            case 2:
                cost = 2;
                title = TextResources.getString(147);
                description = TextResources.getString(148);
                break;
            case 3:
                cost = 3;
                title = TextResources.getString(133);
                description = TextResources.getString(134);
                break;
            case 4:
                cost = 3;
                title = TextResources.getString(135);
                description = TextResources.getString(136);
                break;
            // Kinds 5 and 6 share one title key, and 7, 8 and 9 share another, so only the
            // description keys tell them apart; 5 and 8 also share a description key.
            case 5:
                cost = 1;
                title = TextResources.getString(141);
                description = TextResources.getString(131);
                break;
            case 6:
                cost = 1;
                title = TextResources.getString(141);
                description = TextResources.getString(142);
                break;
            case 7:
                cost = 1;
                title = TextResources.getString(129);
                description = TextResources.getString(130);
                break;
            case 8:
                cost = 1;
                title = TextResources.getString(129);
                description = TextResources.getString(131);
                break;
            case 9:
                cost = 1;
                title = TextResources.getString(129);
                description = TextResources.getString(132);
                break;
            case 10:
                cost = 1;
                title = TextResources.getString(137);
                description = TextResources.getString(138);
                break;
            case 11:
                cost = 3;
                title = TextResources.getString(145);
                description = TextResources.getString(146);
                break;
            case 13:
                cost = 2;
                title = TextResources.getString(149);
                break;
            case 15:
                cost = 4;
                title = TextResources.getString(139);
                break;
        }
    }


    /**
     * Activates listing entry.
     */

    public final boolean activate()
    {
        // dispatch by ability kind

        switch (kind)
        {

            // Kind 4 ignores targets: it succeeds only when upgrade 56 is unlocked, and then
            // switches to screen 9.
            case 4:
                {
                    if (UpgradeTable.isUnlocked(56))
                        {
                            HG.setScreen(9);

                            return true;
                        }
                    else
                        {
                            return false;
                        }
                }

            // Kinds 9 and 10 share this branch, gated on upgrade 55, and send command 12 instead
            // of changing screens.
            case 9:
            case 10:
                {
                    if (UpgradeTable.isUnlocked(55))
                        {
                            HG.handleCommand(12, 0);

                            return true;
                        }
                    else
                        {
                            return false;
                        }
                }
            default:
                {
                    // jump to the target if we have one

                    if (targets != null && targets.size() != 0)
                        {
                            // switch to screen 1

                            HG.setScreen(1);

                            // take the first target

                            Piece p = (Piece) targets.firstElement();

                            // firstElement is the newest target because addTarget inserts at index
                            // 0; the view moves to that piece's board before the hint is placed.
                            GameWorld.setCurrentTown(p.board);

                            // show a hint near the target

                            Hint r = new Hint();

                            // activate leaves the target in the vector, so repeated calls jump to
                            // the same piece until it is removed or pruned.
                            r.lifetime = 400;

                            r.positionNear(p);

                            HintQueue.enqueue(r);

                        }
                    else
                        {
                            return false;
                        }
                }

        }


        // Reached only by the default branch after a jump; kinds 4, 9 and 10 return from inside
        // their cases.
        return true;
    }


    /**
     * Removes target from potential target set.
     */

    public final void removeTarget(Piece p)
    {
        // remove target

        if (targets != null)
            {
                // Vector.removeElement drops the first element equal to p and does nothing if p is
                // absent.
                targets.removeElement(p);
            }
    }


    /**
     * Adds valid target into the potential target set.
     */

    public final void addTarget(Piece p)
    {
        // Null pieces are ignored, so every stored element can be dereferenced by activate and
        // isExhausted.
        if (p == null)
            {
                return;
            }

        // create set if neccessary

        if (targets == null)
            {
                // Created on first add; until then the vector is null, which isExhausted treats as
                // having no targets.
                targets = new Vector();
            }

        // don't add duplicates

        if (!targets.contains(p))
            {
                // Inserting at the front keeps newest-first order; contains uses equals, so a
                // piece already present keeps its old position.
                targets.insertElementAt(p, 0);
            }
    }


    /**
     * Checks if the ability has been exhausted.
     */

    public final boolean isExhausted()
    {
        // already marked as done

        if (ready)
            {
                // ready overrides pruning, and the target vector is left untouched in this case.
                return true;
            }

        // drop targets that no longer qualify

        switch (kind)
        {
            // Each pruning case walks indices from the end so removeElementAt never shifts an
            // element that has not been checked yet. The casts assume targets of kinds 1, 2, 3 and
            // 12 are Buildings.
            case 1:
                // drop powered targets

            {

                if (targets != null)
                    {
                        for (int i = targets.size(); --i >= 0;)
                        {
                            if (((Building) targets.elementAt(i)).powered)
                                {
                                    targets.removeElementAt(i);
                                }
                        }
                    }

                break;

            }

            case 2:
                // drop targets below their stat

            {

                if (targets != null)
                    {
                        for (int i = (targets).size(); --i >= 0;)
                        {
                            Building r = (Building) targets
                                    .elementAt(i);

                            // A target is kept only while its amount at index 0 reaches stat 15;
                            // for example amount 3 with stat 5 is dropped, amount 5 is kept.
                            if ((r.amountAt(0) < r.getStat(15)))
                                {
                                    targets.removeElementAt(i);
                                }
                        }
                    }

                break;

            }

            case 3:
                // drop targets whose slots are all below capacity

            {

                if (targets != null)
                    {
                        for (int i = (targets).size(); --i >= 0;)
                        {
                            Building r = (Building) targets
                                    .elementAt(i);

                            // for each slot...

                            int j = r.getSlotCount();

                            // The do-while scans slots from the last one down and stops at the
                            // first whose pool count reaches capacity, keeping the building.
                            // Example: counts 5 and 10 with capacity 8 stop at slot 1 and keep it;
                            // counts 5 and 6 run j to -1 and remove it. A building with no slots
                            // is removed at once.
                            do
                            {
                                if (--j < 0)
                                    {
                                        // ...no slot reached the capacity

                                        targets.removeElementAt(i);

                                        break;
                                    }
                            }
                            while (ResourcePool.getCount(r
                                    .getSlotValue(j))
                                    < r.getCapacity());
                        }
                    }

                break;
            }
            case 4:
                {
                    // exhausted when every pool from 1 to 8 is below the limit

                    int i = 9;

                    // Pools 8 down to 1 are read with the index shifted left 16 bits, and index 0
                    // is skipped by the i == 0 test. Any pool at or above resourceCap ends the
                    // loop and returns false; only when all fall short does i reach -1 and return
                    // true. This case never looks at targets.
                    do
                    {
                        if (--i < 0)
                            {
                                return true;
                            }
                    }
                    while (i == 0 || ResourcePool.getAmount(i << 16) < ResourcePool.resourceCap);

                    return false;
                }
            case 12:
                // drop targets in mode 0

            {
                if (targets != null)
                    {
                        for (int i = (targets).size(); --i >= 0;)
                        {
                            if (((Building) targets.elementAt(i)).mode == 0)
                                {
                                    targets.removeElementAt(i);
                                }
                        }
                    }

                break;
            }
            // Kinds 5 and 6 prune nothing; they are exhausted only when the vector is null or
            // empty.
            case 5:
            case 6:
                {
                    break;
                }

            case 13:
                {
                    if (targets != null)
                        {
                            for (int i = targets.size(); --i >= 0;)
                            {
                                // Unlike the cases above, this cast is to Piece, and a target is
                                // dropped once its assignment is null.
                                if (((Piece) targets
                                        .elementAt(i)).assignment == null)
                                    {
                                        targets.removeElementAt(i);
                                    }
                            }
                        }

                    break;
                }
            // Every other kind, including 7 to 11, 15 and 16, is never exhausted unless ready is
            // set.
            default:

                return false;
        }

        // exhausted once no targets remain

        return targets == null || targets.isEmpty();
    }
}
