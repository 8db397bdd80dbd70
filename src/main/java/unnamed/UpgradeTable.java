/*
 * Holds the fixed data for twenty upgrades in a nested array indexed by upgrade, level and slot,
 * and answers queries about it. Each level has an 18-int attribute row, a packed cost list that
 * may be null, and sometimes an extra list, which several levels share by reference. canUpgrade
 * combines a level's attributes with the current town from GameWorld, Progress.value and the
 * unlock bits kept in GameWorld.seed. getScaledEntries discounts costs using flag bits in
 * GameWorld.score, which setFlag turns on. anyAvailable answers false until enableUpgrades has set
 * GameWorld.loaded.
 */
package unnamed;

// UpgradeTable holds the data for every upgrade: flag lists, lookup tables
// and the per-upgrade level definitions.
public final class UpgradeTable {

	/**
	 * Several levels hold these two arrays by reference in their third slot, so changing either
	 * array changes that slot for every level that points at it.
	 */
	private static final int[]
		defaultFlags = {0x80000000, 0xf0000000, 0x21000000, 0xf0000000},
		altFlags     = {0x400000c8, 0x51000000};

	public static final int[] baseCosts = {
		0xf0000000, 0xf0000000, 0x07000000
	};

	public static final int[] extraFlags = {
		0x90000000, 0x91000000
	};

	/* Level data for an upgrade: [upgrade][level][0] holds the level's
	   attributes, [1] its packed cost list (may be null) and the optional
	   [2] extra data. */
	private static final int[][][][] levels = {
		// upgrade 0
		{
			// level 1
			{
				{
					25, 7, -1, -1, 0,
					1, 2, 0, 2000, 14,
					3, 3, 0x22221111, 47, 0,
					4, -1, -1
				},
				null,
				defaultFlags
			},
			// level 2
			{
				{
					25, 7, -1, -1, 0,
					1, 3, 0, 4000, 14,
					3, 3, 0x22221111, 48, 0,
					5, -1, -1
				},
				{0xc8},
				defaultFlags
			},
			// level 3
			{
				{
					25, 7, -1, -1, 0,
					1, 3, 0, 7000, 14,
					3, 3, 0x22221111, 49, 0,
					6, -1, -1
				},
				{0xc8},
				defaultFlags
			},
		},
		// upgrade 1
		{
			// level 1
			{
				{
					29, 0x01000001, 52, -1, 0,
					256, 0, 0, 12, 0,
					2, 2, 0, 58, 0,
					0, -1, -1
				},
				{0x10064}
			},
			// level 2
			{
				{
					30, 0x01000001, 52, -1, 0,
					256, 0, 0, 20, 0,
					2, 2, 0, 59, 0,
					0, -1, -1
				},
				{0x10064}
			},
			// level 3
			{
				{
					31, 0x01000001, 52, -1, 0,
					256, 0, 0, 30, 0,
					2, 2, 0, 60, 0,
					0, -1, -1
				},
				{0x100c8, 0x20064}
			},
			// level 4
			{
				{
					32, 0x01000001, 52, -1, 0,
					256, 0, 0, 40, 0,
					2, 2, 0, 61, 0,
					0, -1, -1
				},
				{0x1012c, 0x200c8, 0x30064}
			},
			// level 5
			{
				{
					33, 0x01000001, 52, -1, 0,
					256, 0, 0, 50, 0,
					2, 2, 0, 62, 0,
					0, -1, -1
				},
				{0x10190, 0x2012c, 0x300c8}
			},
		},
		// upgrade 2
		{
			// level 1
			{
				{
					23, 3, 51, -1, 0,
					10, 2, 10, 500, 0,
					4, 4, 0, 67, 0,
					4, 8, -1
				},
				{0xc8, 0x10258},
				defaultFlags
			},
			// level 2
			{
				{
					23, 3, 51, -1, 0,
					10, 3, 15, 1000, 0,
					4, 4, 0, 68, 0,
					4, 8, -1
				},
				{0x64},
				defaultFlags
			},
			// level 3
			{
				{
					23, 3, 51, -1, 0,
					10, 3, 20, 1500, 0,
					4, 4, 0, 69, 0,
					6, 8, -1
				},
				{0x64},
				defaultFlags
			}
		},
		// upgrade 3
		{
			// level 1
			{
				{
					34, 1, 50, -1, 0,
					2, 1, 20, 1, 0,
					3, 3, 0x000f0000, 73, 0,
					4, 9, -1
				},
				{0x258, 0x104b0, 0x2012c}
			},
			// level 2
			{
				{
					34, 1, -1, -1, 0,
					2, 1, 30, 2, 0,
					3, 3, 0x000f0000, 74, 0,
					5, 9, -1
				},
				{0x12c}
			},
			// level 3
			{
				{
					34, 1, -1, -1, 0,
					2, 1, 40, 3, 0,
					3, 3, 0x000f0000, 75, 0,
					6, 9, -1
				},
				{0x12c}
			}
		},
		// upgrade 4
		{
			// level 1
			{
				{
					11, 1, 49, -1, 0,
					5, 1, 100, 0, 0,
					3, 3, 0, 70, 0,
					4, 10, -1
				},
				{0x190, 0x103e8, 0x200c8, 0x300c8},
				altFlags
			},
			// level 2
			{
				{
					11, 1, -1, -1, 0,
					5, 1, 150, 0, 0,
					3, 3, 0, 71, 0,
					5, 10, -1
				},
				{0xc8},
				altFlags
			},
			// level 3
			{
				{
					11, 1, -1, -1, 0,
					5, 1, 200, 0, 0,
					3, 3, 0, 72, 0,
					6, 10, -1
				},
				{0xc8},
				altFlags
			}
		},
		// upgrade 5
		{
			// level 1
			{
				{
					22, 0x02000001, 2, -1, 0,
					10, 1, 4, 500, 1,
					2, 2, 0, 50, 37,
					0, -1, 11
				},
				{0x64},
				{0x10064, 0xf3000005, 0x04000000, 0x41000046,
				 0x20010064, 0xf0000000}
			}
		},
		// upgrade 6
		{
			// level 1
			{
				{
					26, 0x02040001, 1, -1, 0,
					10, 1, 12, 500, 0,
					2, 2, 0, 51, 0,
					0, -1, 12
				},
				{0x96, 0x101f4},
				{0x20064, 0x03000000, 0x400000b4, 0x20020064,
					0xf0000000}
			}
		},
		// upgrade 7
		{
			// level 1
			{
				{
					24, 0x02040001, 0, -1, 0,
					10, 1, 18, 500, 0,
					2, 2, 0, 52, 0,
					0, -1, 12
				},
				{0x258, 0x101f4, 0x201f4},
				{0x30064, 0x03000000, 0x400000dc, 0x20030064,
					0xf0000000}
			}
		},
		// upgrade 8
		{
			// level 1
			{
				{
					18, 0x02000001, 3, -1, 0,
					10, 1, 8, 500, 1,
					2, 2, 0, 53, 33,
					0, 14, -1
				},
				{0x78, 0x10190},
				{0x40064, 0x04000000, 0xa6000005, 0x4000000a, 0xa5000009,
				 0x41000028, 0xf2040064, 0x41000028, 0x22040064, 0xf0000000}
			}
		},
		// upgrade 9
		{
			// level 1
			{
				{
					15, 0x02000001, 4, -1, 0,
					10, 1, 12, 500, 1,
					2, 2, 0, 54, 38,
					0, 13, -1
				},
				{0x96, 0x10190},
				{0x50064, 0x04000000, 0xa6000005, 0xf0000032, 0xa5000009,
				 0x4100002d, 0xf2050064, 0x4100002d, 0x22050064, 0xf0000000}
			}
		},
		// upgrade 10
		{
			// level 1
			{
				{
					20, 0x02000001, 16, -1, 0,
					10, 1, 24, 500, 1,
					2, 2, 0, 55, 34,
					0, 14, -1
				},
				{0xc8, 0x10190, 0x200c8},
				{0x60064, 0x04000000, 0xa6000005, 0x4000000a, 0xa5000009,
				 0x41000032, 0xf2060064, 0x41000032, 0x22060064, 0xf0000000}
			}
		},
		// upgrade 11
		{
			// level 1
			{
				{
					35, 0x02000001, 17, -1, 0,
					10, 1, 36, 500, 1,
					2, 2, 0, 56, 35,
					0, 14, -1
				},
				{0x12c, 0x10190, 0x20258, 0x300c8},
				{0x70064, 0x04000000, 0xa6000005, 0x4000000a, 0xa5000009,
				 0x41000037, 0xf2070064, 0x41000037, 0x22070064, 0xf0000000}
			}
		},
		// upgrade 12
		{
			// level 1
			{
				{
					16, 0x02000001, 18, -1, 0,
					10, 1, 48, 500, 1,
					2, 2, 0, 57, 36,
					0, 14, -1
				},
				{0x1f4, 0x101f4, 0x20320, 0x30190},
				{0x80064, 0x04000000, 0xa6000005, 0x4000000a, 0xa5000009,
				 0x4100003c, 0xf2080064, 0x4100003c, 0x22080064, 0xf0000000}
			}
		},
		// upgrade 13
		{
			// level 1
			{
				{
					14, 0x03000001, 19, 6, 0,
					10, 0, 8, 0, 6,
					2, 2, 0, 63, 0,
					0, 15, -1
				},
				{0x96, 0x101f4}
			}
		},
		// upgrade 14
		{
			// level 1
			{
				{
					36, 0x03000001, 20, 19, 0,
					10, 0, 16, 0, 8,
					3, 3, 0, 64, 0,
					0, 16, -1
				},
				{0x1f4, 0x10190, 0x20258}
			}
		},
		// upgrade 15
		{
			// level 1
			{
				{
					12, 0x03000001, 32, 7, 0,
					10, 0, 28, 0, 10,
					3, 3, 0, 65, 0,
					0, 17, -1
				},
				{0x4b0, 0x10258, 0x203e8, 0x3012c}
			}
		},
		// upgrade 16
		{
			// level 1
			{
				{
					37, 0x03000001, 33, 23, 0,
					10, 0, 48, 0, 12,
					3, 3, 0, 66, 0,
					0, 18, -1
				},
				{0x640, 0x10258, 0x2076c, 0x301f4}
			}
		},
		// upgrade 17
		{
			// level 1
			{
				{
					19, 0x04000001, 35, -1, 0,
					1, 1, 15, 0, 0,
					2, 2, 0, 76, 0,
					0, 19, -1
				},
				{0x96, 0x101f4, 0x2012c},
				{0x70000001, 0x71000000}
			}
		},
		// upgrade 18
		{
			// level 1
			{
				{
					27, 0x04000001, 36, -1, 0,
					1, 1, 30, 0, 0,
					2, 2, 0, 77, 0,
					0, 20, -1
				},
				{0x190, 0x101f4, 0x20190, 0x300c8},
				{0x70000002, 0x71000000}
			}
		},
		// upgrade 19
		{
			// level 1
			{
				{
					21, 0x04000001, 48, -1, 0,
					1, 1, 40, 0, 0,
					2, 2, 0, 78, 0,
					0, 21, -1
				},
				{0x2bc, 0x101f4, 0x20320, 0x30190},
				{0x70000003, 0x71000000}
			}
		}
	};

	public static final int[][] bonusRanges = {
		{0xc8, 0x101f4},
		{0x1f4, 0x103e8, 0x301f4}
	};

	/**
	 * Five rows of seven ints, read by getCost as [row][column] and counted by getTierCount.
	 */
	private static int[][] tierTable = {
		{0x2e, 0, 0x10, 0, 0x2000, 0, 0x23},
		{0x2f, 0x01, 0x30, 0x2000, 0x6000, 0x02, 0x30},
		{0x30, 0x02, 0x70, 0x6000, 0xe000, 0x06, 0x3c},
		{0x31, 0x03, 0xf0, 0xe000, 0x1c000, 0x0e, 0x4b},
		{0x32, 0x04, 0x1f0, 0x1e000, 0x18000, 0x0e, 0x5a}
	};

	/**
	 * The values ascend and end at Integer.MAX_VALUE, so every int is at most the last entry.
	 */
	public static final int[]
		thresholds = new int[]{200, 400, 800, 1300, 2000, 0x7fffffff};

	static {
		// Tables built here but never used.
		int[] steps = {2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 22, 24};
		int[] falloff = {30, 20, 10};
		int[] order = {0, 1, 2};
		int[] percents = {100, 150, 200};
		int[] smallPercents = {100, 125, 150};
	}

	//===========================================================


	public static int getValue(int upgradeId, int level, int field) {
		// There is no bounds check, so each index must exist; field runs 0 to 17 because every
		// attribute row has 18 entries.
		return levels[upgradeId][level][0][field];
	}

	/**
	 * Returns field 5 of the level data, clamping the level to the highest
	 * one defined.
	 */
	public static int getThreshold(int upgradeId, int level) {
		// The clamp only caps high levels: upgrade 5 has one level, so getThreshold(5, 2) reads
		// level 0 and returns 10, while a negative level still throws.
		return levels[upgradeId][Math.min(level, getMaxLevel(upgradeId))][0][5];
	}

	public static int getTierCount() {
		return tierTable.length;
	}

	public static int getUpgradeCount() {
		return levels.length;
	}

	/**
	 * Returns a copy of the level's cost list, scaled down to 75% when the
	 * matching flag is set.
	 */
	public static int[] getScaledEntries(int upgradeId, int level) {
		int[] out;

		// The list is copied, so the scaling below never changes the shared table.
		if (levels[upgradeId][level][1] != null) {
			out = new int[levels[upgradeId][level][1].length];
			System.arraycopy(levels[upgradeId][level][1], 0, out, 0, out.length);
			int percent;
			// The top byte of attribute field 1 picks the discount: 0x01 (upgrade 1) uses score
			// bit 0 and exempts level 0, 0x03 (upgrades 13 to 16) uses bit 1 at every level, and
			// any other top byte pays full price.
			switch (getValue(upgradeId, level, 1) & 0xff000000) {
				case 0x01000000:
					percent = (level <= 0 || !isSet(0)) ? 100 : 75;
					break;
				case 0x03000000:
					percent = !isSet(1) ? 100 : 75;
					break;
				default:
					percent = 100;
			}
			if (percent != 100) {
				for (int i = out.length; --i >= 0;) {
					int kind = ResourcePool.getKind(out[i]);
					int count = ResourcePool.getCount(out[i]);
					int step = ResourcePool.getMultiplier(kind);
					// The scaled count is rounded down to a multiple of step, for example count
					// 100 with step 30 gives 100*75/100 = 75, 75/30 = 2, and 2*30 = 60, then the
					// kind bits are ORed back on.
					out[i] = kind | (count * percent / 100 / step * step);
				}
			}
		} else {
			// A null cost list becomes an empty array, so callers can loop over the result without
			// a null check.
			out = new int[0];
		}
		return out;
	}

	/**
	 * Return whether the current town can build the upgrade.
	 */
	public static boolean canUpgrade(int upgradeId, int level) {
		boolean canBuild = false;
		// Only levels 0 to 2 ever pass, so upgrade 1's levels 3 and 4 are refused here even though
		// getMaxLevel reports 4.
		if ((level >= 0 && level <= 2) && level <= getMaxLevel(upgradeId)) {
			boolean baseOkay;
			switch (upgradeId) {
				case 0:
					// Upgrade 0 is allowed only while the town has no home building and only at
					// level 0, and every other upgrade needs the opposite.
					baseOkay = (GameWorld.getCurrentTown().homeBuilding == null) && (level == 0);
					break;
				default:
					// Other upgrades also need a zero build timer and a sum of their three
					// tileVariants counters below field 5; for upgrade 2 at level 0 that threshold
					// is 10, so sums 0 to 9 pass.
					baseOkay = (GameWorld.getCurrentTown().homeBuilding != null)
						&& (GameWorld.getCurrentTown().buildTimer == 0)
						&& (GameWorld.getCurrentTown().tileVariants[upgradeId][0]
								+GameWorld.getCurrentTown().tileVariants[upgradeId][1]
								+GameWorld.getCurrentTown().tileVariants[upgradeId][2] < getThreshold(upgradeId, level));
					break;
			}
			// Field 4 of the level is the minimum Progress.value, and the upgrade's bit must also
			// be set in the seed.
			if (Progress.value >= levels[upgradeId][Math.min(level,
					getMaxLevel(upgradeId))][0][4] && isUnlocked(upgradeId) &&
					baseOkay) {
				canBuild = true;
			}
		}
		return canBuild;
	}

	/**
	 * Returns the kind index of the first extra entry, or -1 if there is
	 * none or it carries high flag bits.
	 */
	public static int getKind(int upgradeId, int level) {
		int index = -1;
		int[] extras = getExtras(upgradeId, level, 0);
		// Only an entry whose top byte is zero counts, so upgrade 0, whose first extra is
		// 0x80000000 from defaultFlags, gives -1, and so does any level without extras.
		if (extras != null && (extras[0] & 0xff000000) == 0) {
			index = ResourcePool.getKind(extras[0]) >> 16;
		}
		return index;
	}

	/**
	 * Sums the level 0 cost entries by kind and returns them packed as
	 * (kind << 16) | total.
	 */
	public static int[] summarizeByTier(int upgradeId) {
		int[] tally = new int[9];
		// Start and end are both 0, so this loop runs exactly once.
		for (int start = 0, end = 0; start <= end; ++start) {
			int[] extras = getScaledEntries(upgradeId, 0);
			for (int i = 0; i < extras.length; ++i) {
				// Counts come from getScaledEntries and so already carry any discount; a kind
				// index of 9 or more would throw ArrayIndexOutOfBoundsException.
				tally[ResourcePool.getKind(extras[i]) >> 16] += ResourcePool.getCount(extras[i]);
			}
		}
		int count = 0;
		int i = 0;
		// The first pass sizes the array and the second fills it, so kinds come out in ascending
		// order with zero totals dropped: tally[0] = 200 and tally[2] = 500 give {200, (2 << 16) |
		// 500}.
		for (i = 0; i < tally.length; ++i) {
			if (tally[i] > 0) {
				++count;
			}
		}
		int[] list = new int[count];
		for (i = 0, count = 0; i < tally.length; ++i) {
			if (tally[i] > 0) {
				list[count++] = (i << 16) | tally[i];
			}
		}
		return list;
	}

	/**
	 * Returns true if any unlocked upgrade selected by the filter can be
	 * built at level 0.
	 */
	public static boolean anyAvailable(long filter) {
		boolean match = false;
		// The result stays false until enableUpgrades has set the loaded flag.
		if (!GameWorld.loaded) {
			return match;
		}
		// Bit i of seed & filter selects upgrade i, so filter 0b101 with only seed bit 2 set
		// checks just upgrade 2.
		long mask = GameWorld.seed & filter;
		// Because >>= keeps the sign bit, a mask with bit 63 set never reaches zero, and the
		// levels.length bound ends the loop instead.
		for (int i = 0; mask != 0L && i < levels.length; mask >>= 1, ++i) {
			if ((1L & mask) != 0L && canUpgrade(i, 0)) {
				return true;
			}
		}
		return match;
	}

	/**
	 * Returns the extra data list of the level, or null if the level or
	 * list doesn't exist.
	 */
	public static int[] getExtras(int upgradeId, int level, int flags) {
		// Only a level with a third slot has extras; level 1 of upgrade 1 has two slots and gives
		// null, a level past the end also gives null, but a negative level throws.
		return level < levels[upgradeId].length && levels[upgradeId][level].length - 2 > 0
				? levels[upgradeId][level][2]
				: null;
	}

	public static boolean isFinalState() {
		// True only when gameType equals 6.
		return GameWorld.gameType == 6;
	}

	public static boolean isBoosted(int upgradeId, int level) {
		// Tests bit 0x02 in the low bits of attribute field 1, not the top byte that
		// getScaledEntries reads.
		return (getValue(upgradeId, level, 1) & 0x02) != 0;
	}

	public static int getCost(int upgradeId, int level) {
		// upgradeId picks one of the five rows and level one of the seven columns, so both must
		// stay inside those ranges.
		return tierTable[upgradeId][level];
	}

	public static final boolean isSet(int shift) {
		// Java uses only the low five bits of an int shift, so shift 32 reads the same bit as
		// shift 0.
		return (GameWorld.score & (1 << shift)) != 0;
	}

	public static void enableUpgrades() {
		// This must run before anyAvailable can return true.
		GameWorld.loaded = true;
	}

	public static final void setFlag(int shift) {
		// Bits 0 and 1 set here turn on the 75% costs in getScaledEntries.
		GameWorld.score |= 1 << shift;
	}

	public static boolean isUnlocked(int upgradeId) {
		// There is one seed bit per upgrade, and the long shift uses the low six bits of
		// upgradeId.
		return (GameWorld.seed & (1L << upgradeId)) != 0L;
	}

	/**
	 * Sets the upgrade's bit in the seed if allowed, clears it if not.
	 */
	public static void setUnlocked(int upgradeId, boolean state) {
		if (state) {
			GameWorld.seed |= (1L << upgradeId);
		} else {
			// Clearing the bit makes canUpgrade refuse the upgrade at every level.
			GameWorld.seed &= ~(1L << upgradeId);
		}
	}

	public static int getMaxLevel(int upgradeId) {
		// Single-level upgrades give 0, and upgrade 1 gives 4.
		return levels[upgradeId].length - 1;
	}

	public static int getCooldown(int upgradeId, int level) {
		// Reads attribute field 6 of the level without clamping, so the level must exist.
		return getValue(upgradeId, level, 6);
	}
}
