package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class ResourcePool
{
	// Per-kind data rows; column 0 is the name text id, column 1 the icon frame.
	private static final int[][] unitTable = {
		{267,    5,              -1,		    1,		 1		},
		{273,    0,              -1,			20,      2      },
		{272,	 1,              -1,		    50,		 5		},
		{269,    2,              -1,		    100,	 10 	},
		{265,	 18,			 -1,		    40,     	 4		},
		{270,	 17,			 -1,		    80,     	 8		},
		{268,	 24,			 -1,			120,	 12		},
		{271,	 8,             -1,		 	200, 	 20		},
		{266,    22,            -1,		    400, 	 40		},
	};

	/**
	 * Get the display divisor for a resource kind: 1 for kind 0, 100 for others.
	 */
	public static int getMultiplier(int kind) {
		// Only the kind bits (16-23) are tested, so the amount in the low 16 bits never changes
		// the result; e.g. 0x010005 gives 100, 0x000005 gives 1.
		switch (kind & 0xff0000) {
			default:
				return 100;
			case 0:
				return 1;
		}
	}

	/**
	 * Get the display name string for a resource unit.
	 */
	public static String getName(int kind) {
		return TextResources.getString(unitTable[kind >> 16][0]);
	}

	/**
	 * Pack a resource kind's accumulator value into (kind|amount) format.
	 */
	public static int packWithAmount(int target) {
		target &= 0xff0000;
		// The table value is ORed in unmasked, so an amount wider than 16 bits would spill into
		// the kind bits of the packed result.
		return amounts[target >> 16] | target;
	}

	/**
	 * Get the accumulated amount for the given resource kind.
	 */
	public static int getAmount(int target) {
		return amounts[((target) & 0xff0000) >> 16];
	}

	/**
	 * Add an amount to a resource accumulator. Encoding:
	 * (resourceKind << 16) | amount. Also triggers task queue updates.
	 */
	public static void addAmount(int encoded) {
		int valueVolume = encoded & 0xffff;
		// The kind index is masked to 8 bits, but a value outside 0-8 still throws, since the
		// accumulator array has 9 entries.
		amounts[encoded >> 16 & 0xff] += valueVolume;
		// Clamping runs before the task queue is told, while the tick still gets the full
		// requested amount even when the clamp cut the actual change.
		clampAmounts();
		TaskQueue.tick(encoded, valueVolume);
	}

	/**
	 * Remove an amount from a resource accumulator. Encoding same as addAmount.
	 */
	public static void removeAmount(int keycode) {
		int valueVolume = keycode & 0xffff;
		amounts[keycode >> 16 & 0xff] -= valueVolume;
		clampAmounts();
		TaskQueue.tick(keycode, -valueVolume);
	}

	/**
	 * Remove an amount from a tile's stock, clamping at 0. Returns the
	 * requested amount.
	 */
	public static int drainFrom(int targetAmount, Tile target) {
		// The tile's stock floors at 0, but the full request is returned even when less was there;
		// e.g. size 3 and a request of 5 leave 0 and return 5.
		target.size = Math.max(0, target.size - targetAmount);
		return targetAmount;
	}

	/**
	 * Reset all resource values.
	 */
	public static final void reset() {
		stock = 110;
		resourceCap = 0;
		UpgradeTable.enableUpgrades();
		
		for (int i = 0; i < amounts.length; i++) {
			amounts[i] = 0;
		}
		
		onPhase = false;
		
		// The loop bound is the length of amounts, so this relies on limits, onLevels and
		// offLevels being at least as long; after load the arrays take their lengths from the
		// stream.
		for (int i = 0; i < amounts.length; i++) {
			limits[i] = 0;
			onLevels[i] = 0;
			offLevels[i] = 0;
		}
		
		onSlots = null;
		offSlots = null;
		nextTick = -1;
		activeTicks = 0;
		activeRange = 0;
		idleTicks = 0;
		idleRange = 0;
	}

	/**
	 * Serialize resource state to the stream.
	 */
	public static void save(DataOutputStream out) throws IOException {
		// The amounts are clamped before writing, so a save never stores values outside the caps.
		clampAmounts();
		Util.writeIntArray(out, amounts);
		Util.writeIntArray(out, offLevels);
		Util.writeIntArray(out, onLevels);
		out.writeInt(resourceCap);
		out.writeInt(stock);
		out.writeBoolean(onPhase);
		out.writeInt(nextTick);
		out.writeInt(activeTicks);
		out.writeInt(activeRange);
		out.writeInt(idleTicks);
		out.writeInt(idleRange);
		Util.writeIntArray(out, offSlots);
		Util.writeIntArray(out, onSlots);
		// Field order here must match load exactly; adding or moving a field without changing both
		// breaks existing saves.
		out.writeInt(Progress.value);
	}

	/**
	 * Set resource amounts from an encoded array. Each value encodes
	 * (kind << 16) | amount.
	 */
	public static void setAmounts(final int[] newAmounts) {
		for (int i = 0; i < newAmounts.length; i++) {
			int kind = (newAmounts[i] >> 16) & 0xff;
			int amount = newAmounts[i] & 0xffff;
			// A kind that repeats keeps its last value; kinds left out of newAmounts keep their
			// old amounts.
			amounts[kind] = amount;
		}

		clampAmounts();
	}

	/**
	 * Mark the resourceCap as needing recalculation on next recalcResourceCap.
	 */
	public static void requestRecalc() {
		dirty = true;
	}

	/**
	 * Deserialize resource state from the stream.
	 */
	public static void load(DataInputStream in) throws IOException {
		// The stream replaces the arrays themselves, so their sizes come from the saved data, not
		// the initial size of 9.
		amounts = Util.readIntArray(in);
		offLevels = Util.readIntArray(in);
		onLevels = Util.readIntArray(in);
		resourceCap = in.readInt();
		stock = in.readInt();
		onPhase = in.readBoolean();
		nextTick = in.readInt();
		activeTicks = in.readInt();
		activeRange = in.readInt();
		idleTicks = in.readInt();
		idleRange = in.readInt();
		offSlots = Util.readIntArray(in);
		onSlots = Util.readIntArray(in);
		Progress.value = in.readInt();
	}

	/**
	 * Check whether an array of costs can be afforded against the current
	 * accumulator.
	 */
	public static boolean canAfford(int[] costs) {
		boolean result = false;

		for (int i = 0; i < costs.length; ++i) {
			int kind = (costs[i] >> 16) & 0xff;
			int required = costs[i] & 0xffff;

			// Only the low 16 bits of the stock are compared. An empty cost array is always
			// affordable.
			if ((amounts[kind] & 0xffff) < required)
				return result;
		}

		result = true;
		return result;
	}

	/**
	 * Deduct an array of costs. Skips entries with value -1.
	 */
	public static void spend(int[] costs) {
		for (int i = 0; i < costs.length; ++i) {
			// -1 marks an unused slot; any other negative entry is still decoded and deducted.
			if (costs[i] != -1) {
				int encoded = costs[i];
				int valueVolume = encoded & 0xffff;
				amounts[encoded >> 16 & 0xff] -= valueVolume;
				clampAmounts();
				TaskQueue.tick(encoded, -valueVolume);
			}
		}
	}

	/**
	 * Clamp all amounts to their caps: 50,000 for kind 0, resourceCap for others.
	 */
	private static void clampAmounts() {
		for (int i = 0; i < amounts.length; i++) {
			if (i == 0) {
				// Kind 0 has its own fixed ceiling of 50000, apart from the storage cap, and every
				// kind floors at 0.
				amounts[i] = Math.min(amounts[i], 50000);
				amounts[i] = Math.max(amounts[i], 0);
			} else {
				// While resourceCap is 0, for example after reset before a recalc, every kind
				// except 0 clamps to 0.
				amounts[i] = Math.min(amounts[i], resourceCap);
				amounts[i] = Math.max(amounts[i], 0);
			}
		}
	}

	/**
	 * Set resource storage limits from a limit array.
	 */
	public static void setLimits(final int[] newLimits) {
		for (int i = 0; i < newLimits.length; i++) {
			int kind = newLimits[i] >> 16 & 0xff;
			int amount = newLimits[i] & 0xffff;
			limits[kind] = amount;
		}
	}

	// --- Internal state ---
	private static int[] amounts		= new int[9];
	public static int resourceCap;
	private static int[] offLevels  = new int[9];
	private static int[] onLevels   = new int[9];
	private static int[] limits     = new int[9];
	public static int stock;
	private static boolean onPhase  = false;
	private static int nextTick;
	private static int activeTicks;
	private static int activeRange;
	private static int idleTicks;
	private static int idleRange;
	private static int[] onSlots;
	private static int[] offSlots;
	private static boolean dirty;

	/**
	 * Take up to the low byte of encodedAmount from a resource, but only if at
	 * least the second byte's amount is available. Returns the amount taken,
	 * or 0.
	 */
	public static int takeAmount(final int encoded, final int encodedAmount) {
		int targetKind = encoded >> 16;
		// Bits 0-7 of encodedAmount hold the most to take and bits 8-15 the least. E.g. 0x0305
		// with 4 in stock takes 4, and with 2 in stock takes 0, since 2 < 3.
		int taken = Math.min(encodedAmount & 0xff, amounts[targetKind]);
		
		if (taken < (encodedAmount >> 8 & 0xff)) {
			taken = 0;
		} else {
			amounts[targetKind] -= taken;
			clampAmounts();
			TaskQueue.tick(encoded, -taken);
		}
		
		return taken;
	}

	/**
	 * Add 1000 to every resource accumulator except kind 0.
	 */
	public static void addDefaultAmounts() {
		int i = 9;
		// This counts down from 8 to 1 and skips kind 0, so each kind gets its own addAmount call
		// and its own task queue tick.
		while (--i >= 0) {
			if (i != 0) {
				addAmount(i << 16 | 1000);
			}
		}
	}

	/**
	 * Consume a fixed amount of a resource. Returns the amount consumed.
	 */
	public static int tryConsume(int resourceKind, int amountToLose) {
		int amountKind = resourceKind >> 16;
		
		// It takes all or nothing: nothing is removed unless the whole amount is in stock.
		if (amountToLose <= amounts[amountKind]) {
			amounts[amountKind] -= amountToLose;
			clampAmounts();
			TaskQueue.tick(resourceKind, -amountToLose);
		} else {
			amountToLose = 0;
		}
		
		return amountToLose;
	}

	/**
	 * Recalculate the global storage capacity by summing stat 8 of the
	 * matching buildings in all towns.
	 */
	public static void recalcResourceCap() {
		// The sum is rebuilt only after requestRecalc, and the result is clamped straight away, so
		// lowering the cap drops stored amounts.
		if (dirty) {
			dirty = false;
			resourceCap = 0; 
			
			for (int i = GameWorld.getTownCount(); --i >= 0;) {
				final GameMap worldAt = GameWorld.getTown(i);
				int sz = worldAt.structures.size();
				
				while (--sz >= 0) {
					final Building get = (Building) worldAt.structures.elementAt(sz);
					// Only buildings in state 0 with flag 2 add to the cap.
					if ((get.state == 0) && get.hasFlag(2)) {
						resourceCap += get.getStat(8);
					}
				}
			}
			
			clampAmounts();
		}
	}

	/**
	 * Extract the top byte from a packed value.
	 */
	public static int getKindBits(int encoded) {
		// This keeps bits 24-31, not the kind, which is in bits 16-23.
		return encoded &= ~0xffffff;
	}

	/**
	 * Extract the amount count from a packed (kind|amount) value.
	 */
	public static int getCount(int encoded) {
		return encoded & 0xffff;
	}

	/**
	 * Extract the kind from a packed (kind|amount) value, masked.
	 */
	public static int getKind(int encoded) {
		return encoded &= 0xff0000;
	}

	/**
	 * Get the icon frame for a resource kind.
	 */
	public static int getBaseCost(int target) {
		// The kind in bits 16-23 picks the row and column 1 gives the icon frame; a kind of 9 or
		// more throws.
		return unitTable[target >> 16][1];
	}

	/**
	 * Get column 2 of the unit table for a resource kind.
	 */
	public static int getTargetKind(final int resourceKind) {
		return unitTable[resourceKind >> 16][2];
	}

	/**
	 * Get the display value: the raw amount for kind 0, the amount / 100 for others.
	 */
	public static int getDisplayValue(int target) {
		int encoded;
		switch (target & 0xff0000) {
			case 0:
				encoded = target & 0xffff;
				break;
			default:
				encoded = (target & 0xffff) / 100;
				break;
		}
		return encoded;
	}

	/**
	 * Add up to amount to a resource accumulator, capped by resourceCap.
	 * Shows popup 4 when the cap is reached.
	 */
	public static int addClamped(int keycode, int amount) {
		int headroom = resourceCap - amounts[keycode >> 16];
		// The popup shows whenever the request would reach or pass the cap, even if some of it is
		// still added.
		if (headroom <= amount) {
			PopupManager.addPopup((byte) 4, null, true);
		}
		// A negative headroom, when the amount is already over the cap, is floored to 0 so nothing
		// is added or taken away.
		int clamped = Math.max(0, Math.min(headroom, amount));
		amounts[keycode >> 16] += clamped;
		clampAmounts();
		TaskQueue.tick(keycode, clamped);
		return clamped;
	}

	/**
	 * Access unit table by resource kind and field offset.
	 */
	public static int getField(int kind, int field) {
		return unitTable[kind >> 16][field];
	}

	/**
	 * Advance the resource tick timer. On expiry, toggles the phase; when
	 * switching on, loads the levels from the slot arrays. Then plays a sound.
	 */
	public static void tick() {
		int i = 0;

		if (nextTick != -1) {
			if (onPhase) {
				if (GameWorld.day < nextTick) return;
				// Each phase lasts a random span from its own pair of values, counted from the day
				// it switches, not from the old deadline.
				nextTick = GameWorld.day + Util.randomRange(activeTicks, activeRange);
				onPhase = false;
			} else {
				if (GameWorld.day < nextTick) return;
				nextTick = GameWorld.day + Util.randomRange(idleTicks, idleRange);
				onPhase = true;
				// Levels are reloaded only when the phase switches on; switching off keeps the
				// levels already there.
				int[] array = onSlots;
				if (array != null) {
					for (int j = 0; j < onLevels.length; j++) {
						onLevels[j] = 0;
					}
					for (int j = 0; j < array.length; j++) {
						int kind = array[j] >> 16 & 0xff;
						int amount = array[j] & 0xffff;
						onLevels[kind] = amount;
					}
				}
				array = offSlots;
				if (array != null) {
					for (int j = 0; j < offLevels.length; j++) {
						offLevels[j] = 0;
					}
					while (i < array.length) {
						int kind = array[i] >> 16 & 0xff;
						int amount = array[i] & 0xffff;
						offLevels[kind] = amount;
						i++;
					}
				}
			}
			// The sound plays on every switch, both on and off, and never plays while waiting;
			// nextTick == -1 turns the timer off.
			Sound.playSound(8);
		}
	}
}
