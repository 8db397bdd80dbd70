package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Wave {
    /**
     * nextTick == -1 turns spawning off. threshold starts at Integer.MAX_VALUE so that the spawn
     * branch stays off until setThresholds is called.
     */
    private static int minCount, maxCount, mode, rate, cap, threshold,
            limit, pending, interval, nextTick;

    private static IntList list = new IntList(10, 20);


    /**
     * Periodically called to update all towns.
     */

    public static void tick()
    {
        // return immediately if we shouldn't spawn

        if (nextTick == -1 || GameWorld.day <= nextTick)
            {
                return;
            }

        // The next tick counts from the current day, not from the planned day, so a late tick
        // pushes back the later ones.
        nextTick = GameWorld.day + interval;

        // go through all towns

        int i = GameWorld.getTownCount();

        while (--i >= 0)
        {
            GameMap map = GameWorld.getTown(i);

            trimExcess(map);

            decay(map);

            // Only towns with a resource 2 yield above zero get a visit or spawn.
            if (map.sumResourceYield(2) > 0)
                {
                    spawnUnits(map);
                }
        }
    }


    public static void reset(int delay, int interval, int mode,
                             int minCount, int maxCount, int capcity, int limit)
    {
        list.clear();

        // The new settings take effect only after delay days have passed.
        nextTick = GameWorld.day + delay;

        Wave.interval = interval;

        Wave.mode = mode;

        // reset always sets rate to 0, so maybeRandomize never fires until a load brings in
        // another rate.
        rate = 0;

        Wave.minCount = minCount;

        Wave.maxCount = maxCount;

        cap = capcity;

        Wave.limit = limit;

        threshold = Integer.MAX_VALUE;

        pending = 0;
    }


    /**
     * Serializes all state to stream.
     */

    public static void save(DataOutputStream out) throws IOException {
        out.writeInt(interval);

        out.writeInt(nextTick);

        out.writeInt(mode);

        out.writeInt(minCount);

        out.writeInt(maxCount);

        out.writeInt(rate);

        out.writeInt(cap);

        out.writeInt(limit);

        out.writeInt(threshold);

        out.writeInt(pending);

        // The field order here must match load exactly; the list is written as a count followed by
        // its entries.
        out.writeInt(list.size());

        for (int i = 0; i < list.size(); i++)
        {
            out.writeInt(list.get(i));
        }
    }


    /**
     * Spawns units for a town of level 0 when the unit is in state 2.
     */

    public static void onEvent(Unit d, GameMap map)
    {
        if (d.state == 2)
            {
                if (map.mapLevel == 0 && pending != 0)
                    {
                        spawnUnits(map);
                    }
            }
    }


    /**
     * Sets the job threshold and the pending amount.
     */

    public static void setThresholds(int itemCount, int amount)
    {
        threshold = itemCount;

        pending = amount;
    }


    /**
     * Deserializes all state from stream.
     */

    public static void load(DataInputStream in) throws IOException {
        interval = in.readInt();

        nextTick = in.readInt();

        mode = in.readInt();

        minCount = in.readInt();

        maxCount = in.readInt();

        rate = in.readInt();

        cap = in.readInt();

        limit = in.readInt();

        threshold = in.readInt();

        pending = in.readInt();

        int size = in.readInt();

        // The entries of a game played before this load are dropped.
        list.clear();

        for (int i = 0; i < size; i++)
        {
            list.add(in.readInt());
        }
    }


    /**
     * Adds resources to pickups until the limit is reached.
     */

    public static void trimExcess(GameMap map)
    {
        // get amount still missing

        int need = limit - map.countJobsOfType((byte) 2);

        if (need <= 0)
            {
                return;
            }

        // get the buildings

        Vector rdt = map.structures;

        // distribute over all pickups

        for (int j = rdt.size(); --j >= 0;)
        {
            Building r = (Building) rdt.elementAt(j);

            // only unassigned buildings of type 4 in state 2

            if (r.buildingType != 4 || r.state != 2
                    || r.assignment != null)
                {
                    continue;
                }

            // also don't overfill the pickup

            int toPut = Math.min(Math.min(cap, r.getStat(15)
                            - r.amountAt(2)), need);

            r.addAmount(toPut, 2);

            need -= toPut;

            if (need <= 0)
                {
                    return;
                }
        }
    }


    /**
     * Rolls against the rate and releases the building on success.
     */

    public static void maybeRandomize(Building r)
    {
        // roll randomizer

        if (Util.randomInt(100) < rate)
            {
                r.releaseAll();
            }
    }


    /**
     * Fills assigned buildings and drains one unit from each pickup.
     */

    private static void decay(GameMap map)
    {
        Vector toFill = new Vector();

        // go through all buildings

        for (int k = map.structures.size(); --k >= 0;)
        {
            Building r = (Building) map.structures.elementAt(k);

            // fill assigned buildings up to their stat

            if (r.assignment != null)
                {
                    // Assigned buildings are filled up to stat 15 of resource 2; unassigned type-4
                    // pickups lose one unit, but never fall below 0.
                    r.fillFrom(r.getStat(15), 2);
                }
            else
                {
                    if (r.buildingType == 4)
                        {
                            r.pull(Math.max(0, r.amountAt(2) - 1), 2);
                        }
                }
        }
    }


    /**
     * Sends resources to a courier or spawns units towards another town.
     */

    public static void spawnUnits(GameMap map)
    {
        Piece courier = null;

        // collect candidate units of type 0

        Vector couriers = map.collectUnitsByType(0);

        // drop the home building unless it is the only one

        if (couriers.size() > 1 && map.homeBuilding != null)
            {
                couriers.removeElement(map.homeBuilding);
            }

        // and pick someone randomly if have more than one

        if (couriers.size() > 0)
            {
                courier = (Piece) couriers
                        .elementAt(Util.randomInt(couriers.size()));
            }

        // or fall back to the home building unless its state is 2

        if (courier == null && map.homeBuilding != null
                && map.homeBuilding.state != 2)
            {
                courier = map.homeBuilding;
            }

        if (courier != null)
            {
                // get resource provider count

                int courierCount = map.collectUnitsByType(2).size();

                // get available resources

                int avail = map.sumResourceYield(2);

                // subtract the providers at map level 2

                if (map.mapLevel == 2)
                    {
                        // At map level 2, one unit is kept back for each provider. For example, 10
                        // available with 3 providers leaves 7.
                        avail -= courierCount;
                    }

                // now see if we have enough for the visit

                if (avail < minCount)
                    {
                        return;
                    }

                // fill the courier with up to the maximum

                courier
                        .fillFrom(Math.min(avail, maxCount), 2);
            }
        else
            {
                // Spawning needs pending > 0, no type-0 jobs, and at least threshold type-2 jobs.
                if (pending > 0 && map.countJobsOfType((byte) 0) == 0
                        && map.countJobsOfType((byte) 2) >= threshold)
                    {
                        // resource providers

                        Vector rdt = map.collectUnitsByType(2);

                        int amount = 0;

                        // spawned unit

                        Unit d;

                        // search for some destination towns

                        Vector towns = new Vector();

                        // collect other towns of level 0

                        for (int k = GameWorld.getTownCount(); --k >= 0;)
                        {
                            if (GameWorld.getTown(k).mapLevel == 0
                                    && GameWorld.getTown(k) != map)
                                {
                                    towns.addElement(GameWorld.getTown(k));
                                }
                        }

                        GameMap dest = null;

                        if (towns.size() > 0)
                            {
                                dest = (GameMap) towns.elementAt(Util
                                        .randomInt(towns.size()));
                            }

                        if (dest != null)
                            {
                                // take up to the pending amount from the providers

                                for (int j = rdt.size(); --j >= 0;)
                                {
                                    Piece r = (Piece) rdt
                                            .elementAt(j);

                                    int delta = r.amountAt(2);

                                    if (delta <= 0)
                                        {
                                            continue;
                                        }

                                    // Takes only what is still missing from the pending amount;
                                    // takeAmount reports how much it actually gave.
                                    delta = r.takeAmount(pending - amount);

                                    amount += delta;

                                    if (amount >= pending)
                                        {
                                            break;
                                        }
                                }

                                // decay excessive resources

                                decay(map);

                                // don't spawn without resources

                                while (amount > 0)
                                {
                                    // use maximum packet size per unit

                                    d = new Unit((byte) 1, (byte) 2);

                                    // The amount is split into packets no larger than a unit's
                                    // capacity. For example, 25 with capacity 10 gives units of
                                    // 10, 10 and 5.
                                    int toPut = amount > d
                                            .capacity() ? d.capacity() : amount;

                                    amount -= toPut;

                                    d.addAmount(toPut, 2);

                                    // and place the unit in the town

                                    map.placeUnit(d);

                                    // send it to the destination town

                                    d.moveTo(dest);
                                }
                            }
                    }
            }
    }
}
