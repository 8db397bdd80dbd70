/*
 * Game goals that test world state through static counters over towns, units, buildings and
 * resources, then render themselves as a colored hint line. Each goal holds a type code, a target,
 * an optional extra value and an optional town, and a null town makes every counter sum over all
 * towns from GameWorld. isMet evaluates the condition, and drawGoal fills placeholders such as
 * CURRENT, GOAL and DIFF from the same counters. The on* hooks advance progress for GATHERED and
 * MOVEMENTS, and write and the stream constructor share one field order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Requirement
{
	/**
	 * Type codes are 0x1000 apart; isMet and drawGoal switch on them, and any other value is never
	 * met and adds no placeholders.
	 */
	public static final int BUILT = 0x1000;
	public static final int BUILT_COUNT = 0x2000;
	public static final int ALL_POWERED = 0x3000;
	public static final int RESOURCE_HELD = 0x4000;
	public static final int POPULATION = 0x5000;
	public static final int TOWN_LEVEL = 0x6000;
	public static final int UNITS = 0x7000;
	public static final int GATHERED = 0x8000;
	public static final int MOVEMENTS = 0x9000;
	public static final int TOWN_OWNED = 0xA000;
	public static final int JOBS = 0xB000;

	/**
	 * progress is only advanced by onItemAdded and the entity hooks, and is read for GATHERED and
	 * MOVEMENTS.
	 */
	private int progress, priority,
				target, labelId, type;

	private Integer extra;	// generic extra value used in some conditions
	private GameMap town;

	private Requirement()
	{
	}

	/**
	 * Town-specific goal with default priority 10; extra starts null unless initExtra fills it for
	 * the resource types.
	 */
	public Requirement(int inType, int labelId, GameMap inTown, int inTarget)
	{
		this.town = inTown;
		type = inType;
		priority = 10;
		this.labelId = labelId;
		target = inTarget;
		extra = null;
		initExtra();
	}

	/**
	 * Builds a goal with no town, so counters cover all towns; for RESOURCE_HELD and GATHERED,
	 * initExtra replaces the passed extra.
	 */
	public Requirement(int inType, int inPriority, int inLabelId, int inTarget, Integer inExtra)
	{
		type = inType;
		priority = inPriority;
		labelId = inLabelId;
		target = inTarget;
		extra = inExtra;
		initExtra();
	}

	/**
	 * Reads fields in the order write emits them; initExtra is not called, so a loaded extra keeps
	 * its saved value instead of the current resource amount.
	 */
	public Requirement(final DataInputStream dis) throws IOException
	{
		type = dis.readInt();
		priority = dis.readInt();
		labelId = dis.readInt();
		target = dis.readInt();
		progress = dis.readInt();

		if (dis.readBoolean())
			extra = new Integer(dis.readInt());
		final byte townId = dis.readByte();
		if (townId != -1)
			town = GameWorld.getTown(townId);
		else	// not town-specific
			town = null;
	}

	/**
	 * Counts units in state 0 across GameMap.getAllUnits(); a null code counts every kind,
	 * otherwise only units whose kind equals it.
	 */
	private static final int countUnits(final Integer vehicleCode)
	{
		int i = GameMap.getAllUnits().size(),
			sum = 0;

		while (--i >= 0)
		{
			final Unit unit = (Unit)GameMap.getAllUnits().elementAt(i);
			if ((vehicleCode == null || unit.kind == vehicleCode.intValue()) && unit.state == 0)
				sum++;
		}

		return sum;
	}

	/**
	 * Sums region.tileDetails[countryCode] from index endY to the end of the row; a null region
	 * recurses over every town. E.g. a row {0, 2, 1} with endY 1 gives 3.
	 */
	private static final int countTiles(final GameMap region, final int countryCode, int endY)
	{
		if (region == null)
		{
			int i = GameWorld.getTownCount(),
				sum = 0;

			while (--i >= 0)
				sum += countTiles(GameWorld.getTown(i), countryCode, endY);

			return sum;
		}
		else
		{
			int sum = 0;
			while (endY < region.tileDetails[countryCode].length)
				sum += region.tileDetails[countryCode][endY++];

			return sum;
		}
	}

	/**
	 * Counts structures of the given type, or of any type when null, skipping buildings with flag
	 * 4; a null region sums all towns.
	 */
	private static final int countBuildings(final GameMap region, final Integer buildingType)
	{
		if (region == null)
		{
			int i = GameWorld.getTownCount(),
				sum = 0;

			while (--i >= 0)
				sum += countBuildings(GameWorld.getTown(i), buildingType);

			return sum;
		}
		else
		{
			int i = region.structures.size(),
				sum = 0;

			while (--i >= 0)
			{
				final Building b = (Building)region.structures.elementAt(i);
				if ((buildingType == null || b.buildingType == buildingType.intValue()) && !b.hasFlag(4))
					sum++;
			}

			return sum;
		}
	}

	/**
	 * Like countBuildings but counts buildings whose powered field is false, and without the
	 * flag-4 skip.
	 */
	private static final int countUnpowered(final GameMap region, final Integer buildingType)
	{
		if (region == null)
		{
			int i = GameWorld.getTownCount(),
				sum = 0;

			while (--i >= 0)
				sum += countUnpowered(GameWorld.getTown(i), buildingType);

			return sum;
		}
		else
		{
			int i = region.structures.size(),
				sum = 0;

			while (--i >= 0)
			{
				final Building b = (Building)region.structures.elementAt(i);
				if ((buildingType == null || b.buildingType == buildingType.intValue()) && !b.powered)
					sum++;
			}

			return sum;
		}
	}

	/**
	 * RESOURCE_HELD and GATHERED snapshot ResourcePool.getAmount(target) into extra at creation;
	 * other types keep extra as given.
	 */
	private void initExtra()
	{
		switch (type)
		{
		case RESOURCE_HELD:
			extra = new Integer(ResourcePool.getAmount(target));
			break;			// store initial collected amount

		case GATHERED:
			extra = new Integer(ResourcePool.getAmount(target));
			break;
		}
	}

	/**
	 * Sums jobs of type 0 over every town, or for one town when region is set.
	 */
	private static int countJobs(final GameMap region)
	{
		int sum = 0;

		if (region == null)
		{
			int i = GameWorld.getTownCount();
			while (--i >= 0)
				sum += countJobs(GameWorld.getTown(i));
		}
		else
			sum += region.countJobsOfType((byte) 0);
		return sum;
	}

	/**
	 * A null building type takes the town's total population; otherwise column 0 of
	 * populationStats for that type.
	 */
	private static int countPopulation(final GameMap region, final Integer buildingType)
	{
		int sum = 0;

		if (region == null)
		{
			int i = GameWorld.getTownCount();
			while (--i >= 0)
				sum += countPopulation(GameWorld.getTown(i), buildingType);
		}
		else
		{
			if (buildingType == null)
			{
				sum += region.getTotalPopulation();
			}
			else
			{
				sum += region.populationStats[buildingType.intValue()][0];
			}
		}

		return sum;
	}

	/**
	 * Fills placeholders for the goal's type, then clears msg and adds the label text with those
	 * placeholders substituted.
	 */
	public final void drawGoal(final Hint msg, final boolean completed)
	{
		final Hashtable textParams = new Hashtable();

		if (town != null)		// town-specific
			textParams.put("MAP", town.name);

		// Palette 29 when met now, else 31 if the caller marks it completed, else 30.
		final int completeColor = isMet() ?
								  Gfx.getPaletteColor(29) :
								(completed ?
								  Gfx.getPaletteColor(31) :
								  Gfx.getPaletteColor(30));

		switch (type)
		{
		case BUILT:
			{
				// DIFF is 1 - current, so it drops to zero or below once any counted tile exists,
				// matching isMet's > 0 test.
				final int current = countTiles(town, target, extra == null ? 0 : extra.intValue());
				textParams.put("BUILDING", TextResources.getString(UpgradeTable.getValue(target, 0, 0)));
				textParams.put("CURRENT", new Integer(current));
				textParams.put("GOAL", new Integer(1));
				textParams.put("DIFF", new Integer(1 - current));
			}
			break;
		case BUILT_COUNT:
			{
				// extra holds the required count here and must be non-null, as in isMet.
				final int current = countTiles(town, target, 0), goal = extra.intValue();
				textParams.put("BUILDING", TextResources.getString(UpgradeTable.getValue(target, 0, 0)));
				textParams.put("CURRENT", new Integer(current));
				textParams.put("GOAL", new Integer(goal));
				textParams.put("DIFF", new Integer(goal - current));
			}
			break;
		case ALL_POWERED:
			{
				// DIFF reports the number of unpowered buildings rather than a gap to a target.
				final int current = countUnpowered(town, extra);
				textParams.put("DIFF", new Integer(current));
			}
			break;
		case RESOURCE_HELD:
		case GATHERED:
			{
				// GATHERED shows progress counted since creation; RESOURCE_HELD shows the display
				// value of the packed amount for target.
				final int stringId = ResourcePool.getField(target, 0),
					goal = ResourcePool.getDisplayValue(target),
					current = type == GATHERED ? progress : ResourcePool.getDisplayValue(ResourcePool.packWithAmount(target)),
					diff = goal - current;
				textParams.put("RESOURCE", TextResources.getString(stringId));
				textParams.put("CURRENT", new Integer(current));
				textParams.put("GOAL", new Integer(goal));
				textParams.put("DIFF", new Integer(diff));
			}
			break;
		case POPULATION:
			{
				// String 234 labels the whole population when no building type is given.
				final int string = extra == null ? 234 : UpgradeTable.getCost(extra.intValue(), 0),
						  goal = target,
						  current = countPopulation(town, extra),
						  diff = goal - current;
				textParams.put("PGROUP", TextResources.getString(string));
				textParams.put("CURRENT", new Integer(current));
				textParams.put("GOAL", new Integer(goal));
				textParams.put("DIFF", new Integer(diff));
			}
			break;
		case TOWN_LEVEL:
			{
				// target is a 1-based level, so target 1 reads thresholds[0].
				final int goal = UpgradeTable.thresholds[target - 1],
					current = town == null ? 0 : town.getTotalPopulation(),
					diff = goal - current;
				// Level names start at string 41, so target 2 reads string 42; CURRENT shows
				// population while isMet compares difficulty.
				textParams.put("CLEVEL", TextResources.getString(target + 40));
				textParams.put("CURRENT", new Integer(current));
				textParams.put("GOAL", new Integer(goal));
				textParams.put("DIFF", new Integer(diff));
			}
			break;
		case UNITS:
			{
				final int current = countUnits(extra),
						  goal = target;
				textParams.put("CURRENT", new Integer(current));
				textParams.put("GOAL", new Integer(goal));
				textParams.put("DIFF", new Integer(goal - current));
			}
			break;
		case MOVEMENTS:
			{
				final int goal = target, current = progress;
				textParams.put("CURRENT", new Integer(current));
				textParams.put("GOAL", new Integer(goal));
				textParams.put("DIFF", new Integer(goal - current));
			}
			break;
		case TOWN_OWNED:
			// Requires a town; a null town throws here and in isMet.
			textParams.put("GOAL", town.name);
			break;
		case JOBS:
			{
				final int current = countJobs(town);
				final int goal = target;
				textParams.put("CURRENT", new Integer(current));
				textParams.put("GOAL", new Integer(goal));
				textParams.put("DIFF", new Integer(goal - current));
			}
			break;
		}

		// flushContent runs before addText so msg holds only this goal's line on each redraw.
		msg.flushContent();
		msg.addText(TextResources.fillPlaceholders(TextResources.getString(labelId), textParams), 2, completeColor, completeColor);
	}

	/**
	 * Order must match the stream constructor: five ints, an extra presence flag with optional
	 * int, then the town index byte or -1.
	 */
	public final void write(final DataOutputStream dos) throws IOException
	{
		dos.writeInt(type);
		dos.writeInt(priority);
		dos.writeInt(labelId);
		dos.writeInt(target);
		dos.writeInt(progress);

		dos.writeBoolean(extra != null);
		if (extra != null)
			dos.writeInt(extra.intValue());
		if (town == null)	// not town-specific
			dos.writeByte(-1);
		else
			dos.writeByte(GameWorld.indexOfTown(town));
	}

	/**
	 * Only GATHERED goals accumulate, and only positive amounts of the same resource kind as target.
	 */
	public final void onItemAdded(final int item, final int numUnits)
	{
		switch (type)
		{
		case GATHERED:
			if (ResourcePool.getKind(item) == ResourcePool.getKind(target) && numUnits > 0)
				progress += numUnits;
			break;
		}
	}

	/**
	 * Entering and leaving both advance progress, so a MOVEMENTS goal counts movements in either
	 * direction.
	 */
	public final void onEntityEnter(final Piece entity)
	{
		switch (type)
		{
		case MOVEMENTS:
			// A town-specific goal counts only pieces whose board is that town.
			if (town == null || town == entity.board)
				progress++;
			break;
		}
	}

	public final void onEntityLeave(final Piece entity)
	{
		switch (type)
		{
		case MOVEMENTS:
			if (town == null || town == entity.board)
				progress++;
			break;
		}
	}

	public final boolean isMet()
	{
		boolean met = false;
		switch (type)
		{
		case BUILT:
			if (countTiles(town, target, extra == null ? 0 : extra.intValue()) > 0)
				met = true;
			break;
		case BUILT_COUNT:
			if (countTiles(town, target, 0) >= extra.intValue())
				met = true;
			break;
		case ALL_POWERED:
			// Needs at least one counted building, so a town with no matching buildings is not
			// treated as all powered.
			if (countUnpowered(town, extra) == 0 && countBuildings(town, extra) > 0)
				met = true;
			break;
		case RESOURCE_HELD:
			// Compares the count of the packed amount with the count of target itself.
			if (ResourcePool.getCount(ResourcePool.packWithAmount(target)) >= ResourcePool.getCount(target))
				met = true;
			break;
		case POPULATION:
			if (countPopulation(town, extra) >= target)
				met = true;
			break;
		case TOWN_LEVEL:
			{
				// highest level over all towns when not town-specific
				int c;
				// Uses difficulty, not population; e.g. towns with difficulty 1 and 3 meet a
				// target of 2.
				if (town != null)
					c = town.difficulty;
				else
				{
					int i = GameWorld.getTownCount();
					c = 0;
					while (--i >= 0)
						c = Math.max(c, GameWorld.getTown(i).difficulty);
				}
				if (c >= target)
					met = true;
			}
			break;
		case UNITS:
			if (countUnits(extra) >= target)
				met = true;
			break;
		case GATHERED:
			if (progress >= ResourcePool.getCount(target))
				met = true;
			break;
		case MOVEMENTS:
			if (progress >= target)
				met = true;
			break;
		case TOWN_OWNED:
			// Met once the town's mapLevel is 0.
			if (town.mapLevel == 0)
				met = true;
			break;
		case JOBS:
			if (countJobs(town) >= target)
				met = true;
			break;
		}

		return met;
	}
}
