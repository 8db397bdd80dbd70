/*
 * Models a placed structure on a town grid: it occupies a footprint of cells, may hold its own
 * resource stock, spawns workers, and registers itself in the board's counters and references. Its
 * size, sprite, flags and capacities all come from UpgradeTable by type and level through getStat.
 * A building comes from create or read, then place lays its footprint tiles and calls attach.
 * detach undoes what attach registered, and releaseAll clears the footprint. attach and detach
 * must run as a pair at the same state and level, which is why setState and upgrade wrap their
 * change between them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class Building extends Piece {

	/**
	 * Set only through setMode. Modes 1 to 3 keep the building in board.spareList with a short
	 * overlay, mode 10 shows the long overlay, and any other value clears both.
	 */
	public byte mode;
	public int buildingType;
	public int level;
	public int originLevel;
	/**
	 * Each entry packs a resource kind in the bits of mask 16711680 and an amount in the low 16
	 * bits. It is null when a building has no slots, so hasOutput reports false.
	 */
	public int[] resourceStock;

	public boolean active = true;

	public boolean needsUpdate;
	public boolean needsRedraw;

	/**
	 * parts[0] is the main structure tile, whose sprite syncMainPart resets from stat 13. Any
	 * later entries are decor tiles owned by this building.
	 */
	public Tile[] parts;
	public boolean flagged;
	public int spareIndex;

	public boolean powered = true;
	/**
	 * The three lists are parallel: putSlot keeps the entry for one resource kind at the same
	 * index in each.
	 */
	public IntList indexMap = new IntList(5);
	public IntList valueMap = new IntList(5);
	public IntList stampMap = new IntList(5);
	private Townsperson[] workers;

	protected Building() {
	}

	/**
	 * The worker count comes from UpgradeTable.getCooldown. Workers exist only while powered and
	 * in state 0. Resizing copies over the workers that still fit, so shrinking from 4 to 2 keeps
	 * slots 0 and 1.
	 */
	private void ensureWorkers() {
		int count = UpgradeTable.getCooldown(buildingType, level);
		if (powered && state == 0) {
			if (workers == null)
				workers = new Townsperson[count];
			else if (count > workers.length) {
				Townsperson[] old = workers;
				workers = new Townsperson[count];
				System.arraycopy(old, 0, workers, 0, old.length);
			} else if (count < workers.length) {
				Townsperson[] old = workers;
				workers = new Townsperson[count];
				System.arraycopy(old, 0, workers, 0, workers.length);
			}
			int i = workers.length;
			// Fills each empty slot with a new townsperson homed at this building, standing on its
			// origin cell with zero offset and following the type's waypoint extras.
			while (--i >= 0) {
				if (workers[i] == null) {
					Townsperson t = workers[i] = Townsperson.spawn(board, 0);
					t.setHome(this);
					t.setTarget(this);
					int hx = posX;
					int hy = posY;
					t.tileX = hx;
					t.tileY = hy;
					t.offsetX = 0;
					t.offsetY = 0;
					t.setWaypoints(UpgradeTable.getExtras(buildingType, level, 0));
				}
			}
			return;
		}
	}

	/**
	 * Unlinks each worker from this building, removes it from the grid and board effects, then
	 * drops the array so ensureWorkers rebuilds it from scratch.
	 */
	private void releaseWorkers() {
		if (workers != null) {
			int i = workers.length;
			while (--i >= 0) {
				Townsperson t = workers[i];
				t.setTarget(null);
				t.setHome(null);
				t.removeFromGrid();
				board.effects.removeElement(t);
			}
			workers = null;
		}
	}

	/**
	 * Sets the update and redraw flags for types 0, 2 to 5 and 8 to 12. Other types keep their
	 * current values, so setMode's default branch leaves them cleared.
	 */
	private void updateFlags() {
		switch (buildingType) {
			case 0:
			case 2:
			case 3:
			case 4:
				needsUpdate = true;
				needsRedraw = true;
		}
		switch (buildingType) {
			case 5:
			case 8:
			case 9:
			case 10:
			case 11:
			case 12:
				needsUpdate = true;
				needsRedraw = true;
		}
	}

	public static Building create(GameMap board, int type, int level, byte state) {
		Building bld = new Building();
		bld.state = state;
		bld.level = level;
		bld.originLevel = level;
		bld.buildingType = type;
		bld.board = board;
		// Starts with only the main tile; read and buildAdjacent add decor parts later.
		bld.parts = new Tile[] { Tile.createStructure(bld) };
		bld.syncMainPart();
		return bld;
	}

	/**
	 * The stream order is: type, level, origin level, state, x, y, stock length and stock ints,
	 * then an optional amount byte, optional decor records, and an optional main-part size. Each
	 * condition that decides whether a field is present is evaluated at the stored type and level.
	 */
	public static Building read(GameMap board, DataInputStream dis) throws IOException {
		byte type = dis.readByte();
		byte level = dis.readByte();
		byte originLevel = dis.readByte();
		Building opt = create(board, type, level, dis.readByte());
		opt.originLevel = originLevel;
		opt.fitsAt(board, dis.readByte(), dis.readByte());
		byte len = dis.readByte();
		// A zero length stores null rather than an empty array.
		opt.resourceStock = len == 0 ? null : new int[len];
		for (int i = 0; i < len; i++)
			opt.resourceStock[i] = dis.readInt();

		if (opt.getStat(15) > 0) {
			int i = dis.readByte();
			opt.addAmount(i, opt.state);
		}

		if (opt.getStat(14) != 0) {
			Vector v = new Vector();
			v.addElement(opt.parts[0]);
			// The count includes the main part, so a stored 3 means two decor records follow, each
			// holding a short sprite, byte x, byte y and three ints.
			len = dis.readByte();
			for (int i = 1; i < len; i++) {
				int spriteId = dis.readShort();
				int x = dis.readByte();
				int y = dis.readByte();
				int flags = dis.readInt();
				int size = dis.readInt();
				int altSprite = dis.readInt();
				Tile part = Tile.createDecor(opt, size);
				part.fitsAt(board, x, y);
				part.place();
				part.kind = spriteId;
				part.flags = flags;
				part.size = size;
				part.altSprite = altSprite;
				v.addElement(part);
			}
			opt.setParts(v);
		}
		// Restores the cell size that place captured from under the main tile, which releaseAll
		// hands back through createFloor.
		if (opt.hasFlag(1 << 18))
			opt.parts[0].size = dis.readInt();
		// While board.loadedFromSave is set, place skips adjacent decor and attach skips
		// markDirty.
		opt.place();
		opt.syncMainPart();

		return opt;
	}

	public static Building place(GameMap board, int type, int level, byte state) {
		return create(board, type, level, state);
	}

	private BoardPath findConnector(Building other) {
		// Searches from the other building toward this one with option 1 and returns null when no
		// route exists.
		BoardPath p = BoardPath.findPath(board, other.getGridX(), other.getGridY(), getGridX(), getGridY(), 1);
		return p == null || !p.hasPath() ? null : p;
	}

	@Override
	public final void setState(int newState) {
		// Detaching under the old state and attaching under the new one keeps the state-0 counters
		// balanced. Setting the same state again does nothing.
		if (state != newState) {
			detach(true);
			super.setState(newState);
			attach(true);
			board.changeLevel(newState);
		}
	}

	public final boolean hasFlag(int flag) {
		// Tests bits of stat 1, for example 1 << 18 for floor-preserving buildings, 2 for power
		// sources and 4 for always powered.
		return (getStat(1) & flag) != 0;
	}

	@Override
	public final int capacity() {
		return getStat(15);
	}

	/**
	 * Sums the low 16 bits of every slot. Pool-backed buildings report 9 slots through
	 * getSlotCount.
	 */
	public final int totalResource() {
		int len = getSlotCount();
		int total = 0;
		while (--len >= 0)
			total += getSlotValue(len) & 65535;
		return total;
	}

	public final boolean hasOutput() {
		return resourceStock != null;
	}

	public final void setMode(int point) {
		mode = (byte) point;
		switch (mode) {
			case 1:
			case 2:
			case 3:
				// Modes 1 to 3 put the building on the spare list once, start an overlay, then
				// warn with popup 12 unless some structure whose first extra equals 0x70000000 |
				// point is reachable. Building types 17 to 19 clear that popup in attach.
				if (!board.spareList.contains(this))
					board.spareList.addElement(this);
				parts[0].overlay = new Animator((byte) 0);
				parts[0].overlay.setSequence(Animator.shortSeqB);
				needsUpdate = true;
				needsRedraw = true;
				switch (point) {
					case 1:
						// These sequences replace the one set just above, so mode 1 shows
						// shortSeqB and modes 2 and 3 show shortSeqA.
						parts[0].overlay.setSequence(Animator.shortSeqB);
						break;
					case 2:
						parts[0].overlay.setSequence(Animator.shortSeqA);
						break;
					case 3:
						parts[0].overlay.setSequence(Animator.shortSeqA);
						break;
					default:
						break;
				}

				boolean connected = false;
				int i = board.structures.size();
				while (--i >= 0) {
					Building o = (Building) board.structures.elementAt(i);
					int[] ext = UpgradeTable.getExtras(o.buildingType, o.level, 0);
					if (ext != null && ext[0] == (0x70000000 | point)) {
						BoardPath path = findConnector(o);
						if (path != null && path.hasPath()) {
							connected = true;
							break;
						}
					}
				}
				if (!connected)
					PopupManager.addPopup((byte) 12, this, true);

				if (GameWorld.getCurrentTown() == board)
					switch (point) {
						case 1:
							SoundManager.queueSound(HG.frameCounter, 19);
							break;
						case 2:
							SoundManager.queueSound(HG.frameCounter, 20);
							break;
						case 3:
							SoundManager.queueSound(HG.frameCounter, 21);
							break;
						default:
							break;
					}
				break;
			case 10:
				parts[0].overlay = new Animator((byte) 0);
				parts[0].overlay.setSequence(Animator.longSeq);
				needsUpdate = true;
				needsRedraw = true;
				break;
			default:
				parts[0].overlay = null;
				needsUpdate = false;
				needsRedraw = false;
				board.spareList.removeElement(this);
				// Clearing first and then calling updateFlags restores the flags that certain
				// types always need.
				updateFlags();
				break;
		}
	}

	@Override
	public final void paint(Graphics g) {
		// Refreshes the main sprite before drawing so a level change shows at once. Null parts are
		// skipped.
		syncMainPart();
		for (int i = 0; i < parts.length; i++)
			if (parts[i] != null)
				parts[i].paint(g);
	}

	public final void setParts(Vector v) {
		parts = new Tile[v.size()];
		int i = v.size();
		while (--i >= 0)
			parts[i] = (Tile) v.elementAt(i);
	}

	public final void detach(boolean rebuild) {
		needsUpdate = false;
		if (PopupManager.isTargeted(this))
			HG.setScreen(1);

		// Both counts are decremented only when state is 0. This mirrors attach, which increments
		// both only for state 0.
		if (state == 0) {
			board.tileVariants[buildingType][level]--;
			board.tileDetails[buildingType][level]--;
		}
		releaseWorkers();
		board.releaseBuilding(this);
		PopupManager.updatePopups(this);
		// A boosted building's removal changes pool totals, so a recalculation is requested.
		if (UpgradeTable.isBoosted(buildingType, level))
			ResourcePool.requestRecalc();
		switch (buildingType) {
			case 0:
				if (state == 0)
					board.homeBuilding = null;
				break;
			case 1:
				if (state != 0)
					break;
				// populationStats[level] holds [0] a current value kept no greater than [1], [1]
				// the summed stat 8 capacity, and [2] the number of such buildings.
				int[] i = board.populationStats[level];
				i[1] -= UpgradeTable.getValue(buildingType, level, 8);
				i[2]--;
				if (i[0] > i[1])
					i[0] = i[1];
				board.spareList.removeElement(this);
				break;
			case 3:
				if (state == 0)
					board.castle = null;
				break;
			default:
				break;
		}
		board.markDirty(false, rebuild);
		GameWorld.runDailyUpdate();
	}

	@Override
	public final boolean fitsAt(GameMap board, int x, int y) {
		// The board and position are set even when the fit fails. Every cell is still checked,
		// because the results are combined with &= and the loop never stops early.
		this.board = board;
		posX = x;
		posY = y;
		int w = getStat(10);
		int h = getStat(11);
		boolean accepted = true;
		for (int i = 0; i < parts.length; i++) {
			Tile p = parts[i];
			int tx = w;
			while (--tx >= 0) {
				int ty = h;
				while (--ty >= 0)
					accepted &= p.fitsAt(board, x + tx, y - ty);
			}
			// Each part's last fit is at the footprint's top-left cell. For w 2 and h 3 at (5,
			// 10), the cells are x 5 to 6 and y 8 to 10, ending at (5, 8).
			accepted &= p.fitsAt(board, x, (y - h) + 1);
		}

		return accepted;
	}

	public final void syncMainPart() {
		Tile base = parts[0];
		base.spriteId = UpgradeTable.getValue(buildingType, level, 13);
		base.spriteIndex = 0;
	}

	public final int getCapacity() {
		// Own storage caps each slot at stat 8. Otherwise the shared pool cap applies.
		return usesOwnStorage() ? UpgradeTable.getValue(buildingType, level, 8) : ResourcePool.resourceCap;
	}

	public final int getSlotCount() {
		return usesOwnStorage() ? (resourceStock != null ? resourceStock.length : 0) : 9;
	}

	public final String getName() {
		int type = buildingType;
		String s;
		switch (type) {
			case 48:
			case 49:
				s = TextResources.getString(62);
				break;
			default:
				// Types beyond the upgrade table have no name and return null.
				s = type < UpgradeTable.getUpgradeCount() ? TextResources.getString(UpgradeTable.getValue(type, level, 0)) : null;
		}

		return s;
	}

	public final void attach(boolean rebuild) {
		// Workers are ensured before counting, and ensureWorkers itself requires state 0 and
		// power.
		syncMainPart();
		updateFlags();
		ensureWorkers();

		if (state == 0) {
			++board.tileVariants[buildingType][level];
			++board.tileDetails[buildingType][level];
			if (UpgradeTable.isBoosted(buildingType, level))
				ResourcePool.requestRecalc();
		}

		switch (buildingType) {
			case 0:
				if (state == 0 && board.homeBuilding != this)
					board.homeBuilding = this;
				// A mapLevel of 1 is replaced by the home building's state.
				if (board.mapLevel == 1)
					board.mapLevel = state;
				break;
			case 1:
				if (state != 0)
					break;
				int[] i = board.populationStats[level];
				i[1] += UpgradeTable.getValue(buildingType, level, 8);
				i[2]++;
				if (i[0] == 0)
					i[0] = 1;
				// detach removes the building from the spare list, so a building with a pending
				// mode is added back here.
				if (mode != 0 && !board.spareList.contains(this)) {
					board.spareList.addElement(this);
				}
				break;
			case 3:
				if (state == 0)
					board.castle = this;
				break;
			case 17:
			case 18:
			case 19:
				if (state != 0)
					break;
				// Types 17, 18 and 19 serve modes 1, 2 and 3. When one is attached in state 0,
				// popup 12 is cleared on each spare building of that mode that can reach it.
				int mode = -1;
				switch (buildingType) {
					case 17:
						mode = 1;
						break;
					case 18:
						mode = 2;
						break;
					case 19:
						mode = 3;
						break;
				}

				int backSize = board.spareList.size();
				do {
					if (--backSize < 0)
						break;
					Building v = (Building) board.spareList.elementAt(backSize);
					if (v.mode == mode && v.canConnectTo(this)) {
						PopupManager.removePopup((byte) 12, v);
					}
				} while (true);
				break;
		}

		if (workers != null) {
			int c;
			for (c = 0; c < workers.length; c++)
				if (workers[c] != null)
					workers[c].setWaypoints(UpgradeTable.getExtras(buildingType, level, 0));
			switch (buildingType) {
				case 8:
					boolean sorted;
					// Bubble-sorts parts from index 1 up by kind, leaving the main part in place.
					// Worker i then targets parts[i + 1], stopping at the first empty worker slot.
					do {
						sorted = false;
						for (c = 1; c < parts.length - 1; c++) {
							if (parts[c].kind > parts[c + 1].kind) {
								Tile temp = parts[c];
								parts[c] = parts[c + 1];
								parts[c + 1] = temp;
								sorted = true;
							}
						}
					} while (sorted);
					int worker = 0;
					c = 1;
					while (worker < workers.length && workers[worker] != null) {
						workers[worker].targetObject = parts[c];
						worker++;
						c++;
					}
					break;
				default:
					break;
			}
		}
		if (!board.loadedFromSave) {
			board.markDirty(rebuild, rebuild);
			GameWorld.runDailyUpdate();
		}
	}

	public final void setActive(boolean n) {
		active = n;
		// The daily update runs before workers change.
		GameWorld.runDailyUpdate();
		if (active)
			ensureWorkers();
		else
			releaseWorkers();
	}

	/**
	 * Stat 14 picks the decor style and stat 9 the ring radius r. Cells from -r to w + r - 1 and
	 * -r to h + r - 1 are visited, skipping the footprint. With w 2, h 2 and r 1, that gives 16
	 * cells minus 4, which is 12.
	 */
	protected final void buildAdjacent(boolean remove) {
		int t = getStat(14);
		int r = getStat(9);
		if (t != 0 && r > 0) {
			int styleFlags = 0;
			Vector v = new Vector();
			for (int i = 0; i < parts.length; i++) {
				// Starts at 1 if any existing part carries flag 128.
				styleFlags |= (parts[i].flags & 128) != 0 ? 1 : 0;
				v.addElement(parts[i]);
			}
			int w = getStat(10);
			int h = getStat(11);
			int tx = w + r;
			while (--tx >= -r) {
				int ty = h + r;
				while (--ty >= -r) {
					// Ring cells are offset one row up from the footprint's rows. When the
					// parameter is false, only empty cells are considered.
					if ((tx < 0 || tx >= w || ty < 0 || ty >= h) && (remove || board.objects[posX + tx][posY + (ty - 1)] == null)) {
						int tile = 0;
						switch (getStat(14)) {
							case 37:
								tile = remove ? 30 : -1;
								break;
							case 38:
								// Until one decor tile is placed, style 38 always picks 10. After
								// that, each cell gets 10 or nothing at random.
								tile = !Util.randomBoolean() && styleFlags != 0 ? -1 : 10;
								styleFlags |= tile != -1 ? 1 : 0;
								break;
							default:
								tile = remove ? 10 : -1;
								break;
						}
						Tile e = Tile.createDecor(this, tile);
						e.getClass();
						if (e.fitsAt(board, posX + tx, posY + (ty - 1))) {
							e.place();
							v.addElement(e);
						}
					}
				}
			}
			setParts(v);
		}
	}

	public final int takeResource(int code, int amount) {
		int actual;
		if (usesOwnStorage()) {
			int slot = usesOwnStorage() ? indexOfKind(code & 16711680) : ResourcePool.getKind(code) >> 16;
			int cap = getCapacity();
			// Free space is the cap minus the slot's stored amount. With cap 100, stored 80 and
			// amount 30, free space is 20, popup 3 shows, 20 is added, and the slot reaches 100.
			int empty = cap - (resourceStock[slot] & 65535);
			if (empty <= amount)
				PopupManager.addPopup((byte) 3, this, true);
			actual = Math.max(0, Math.min(empty, amount));
			resourceStock[slot] += actual;
			if (getStock(code) != 0) {
				board.markClaimed(this);
			}
		} else
			actual = ResourcePool.addClamped(code, amount);
		return actual;
	}

	// Finds the stock slot for a resource kind, appending a new slot when none exists.
	private int indexOfKind(int kind) {
		// kind must already be masked. An appended slot starts with an amount of zero.
		if (resourceStock != null) {
			int i = resourceStock.length;
			while (--i >= 0) {
				if ((resourceStock[i] & 16711680) == kind)
					return i;
			}
			int[] grown = new int[resourceStock.length + 1];
			System.arraycopy(resourceStock, 0, grown, 0, resourceStock.length);
			resourceStock = grown;
			resourceStock[resourceStock.length - 1] = kind;
			return resourceStock.length - 1;
		}

		resourceStock = new int[1];
		resourceStock[0] = kind;
		return 0;
	}

	public final boolean canConnectTo(Building other) {
		BoardPath path = BoardPath.findPath(board, other.getGridX(), other.getGridY(), getGridX(), getGridY(), 1);
		return path != null && path.hasPath();
	}

	@Override
	public final void releaseAll() {
		// Cells in the footprint that still point at this building are cleared before the
		// building's own parts are removed.
		super.releaseAll();
		board.structures.removeElement(this);
		detach(true);
		int w = UpgradeTable.getValue(buildingType, level, 10);
		int h = UpgradeTable.getValue(buildingType, level, 11);
		int tx = w;
		while (--tx >= 0) {
			int ty = h;
			while (--ty >= 0) {
				Tile e = board.objects[posX + tx][posY - ty];
				if (e != null && e.structure == this)
					board.objects[posX + tx][posY - ty] = null;
			}
		}

		if (!hasFlag(1 << 18)) {
			int i = parts.length;
			while (--i >= 0)
				if (parts[i] != null)
					parts[i].remove();
			tx = w;
			while (--tx >= 0) {
				int ty = h;
				while (--ty >= 0) {
					// Scatters tile 160 on roughly half of the empty footprint cells, skipping the
					// 2 by 2 corner at the origin, and then places tile 161 on the origin.
					if ((tx >= 2 || ty >= 2) && board.objects[posX + tx][posY - ty] == null && !Util.randomBoolean()) {
						Tile e = Tile.createTile(160, true);
						e.fitsAt(board, posX + tx, posY - ty);
						e.place();
					}
				}
			}

			Tile e = Tile.createTile(161, false);
			e.fitsAt(board, posX, posY);
			e.place();

			if (GameWorld.getCurrentTown() == board)
				SoundManager.queueSound(HG.frameCounter, 24);
		} else {
			// Floor-preserving buildings restore the cell size saved by place, one row above the
			// origin.
			Tile e = Tile.createFloor(parts[0].size);
			e.fitsAt(board, posX, posY - 1);
			e.place();
			board.structures.removeElement(this);
		}
	}

	public final boolean usesOwnStorage() {
		// Bit 2 of stat 1 means the building uses the shared pool instead of resourceStock.
		return (UpgradeTable.getValue(buildingType, level, 1) & 2) == 0;
	}

	@Override
	public final boolean place() {
		int w = UpgradeTable.getValue(buildingType, level, 10);
		int h = UpgradeTable.getValue(buildingType, level, 11);
		if (hasFlag(1 << 18) && !board.loadedFromSave) {
			// Before the main tile covers its cell, the size of the object already there is saved.
			// read restores the same value from the stream when loading.
			int mask = board.objects[parts[0].getGridX()][parts[0].getGridY()].size;
			parts[0].size = mask;
		}
		parts[0].place();
		int tx = w;
		while (--tx >= 0) {
			int ty = h;
			while (--ty >= 0) {
				// The top-left cell is skipped because the main part already sits there after
				// fitsAt.
				if (tx == 0 && ty == h - 1)
					continue;
				Tile e = Tile.createAtStructure(this);
				e.fitsAt(board, posX + tx, posY - ty);
				e.place();
			}
		}

		if (!board.loadedFromSave)
			buildAdjacent(true);
		// The contains check prevents a duplicate entry when place runs again.
		if (!board.structures.contains(this))
			board.structures.addElement(this);
		attach(true);

		if (!board.loadedFromSave) {
			if (GameWorld.getCurrentTown() == board) {
				// Stat 16 gives a per-type sound. A value of -1 falls back to sound 23.
				int sound = getStat(16);
				if (sound != -1)
					SoundManager.queueSound(HG.frameCounter, sound);
				else
					SoundManager.queueSound(HG.frameCounter, 23);
			}
		}
		switch (GameWorld.gameType) {
			case 0:
				switch (buildingType) {
					case 5:
						CommandActions.runCommand(6);
						break;
					default:
						break;
				}
			default:
				break;
		}
		return false;
	}

	public final int getSlotValue(int index) {
		// For pool storage, the slot index is the kind, shifted into the kind bits and combined
		// with the pool's packed amount.
		return usesOwnStorage() ? resourceStock[index] : ((index << 16) | ResourcePool.packWithAmount(index << 16));
	}

	public final int getStock(int kind) {
		int val = 0;
		if (usesOwnStorage()) {
			if (resourceStock != null) {
				// Only the first matching slot counts, and a missing kind yields 0.
				int mask = kind & 16711680;
				int i = resourceStock.length;
				while (--i >= 0) {
					if ((resourceStock[i] & 16711680) == mask) {
						val = resourceStock[i] & 65535;
						break;
					}
				}
			}
		} else {
			val = ResourcePool.getAmount(kind);
		}

		return val;
	}

	public final int getStat(int id) {
		return UpgradeTable.getValue(buildingType, level, id);
	}

	public final void putSlot(int resourceKind, int idx) {
		// An existing kind has its value and time stamp updated in place. A new kind is appended
		// to all three lists so their indexes stay aligned.
		int mapIdx = indexMap.indexOf(resourceKind);
		if (mapIdx != -1) {
			valueMap.set(idx, mapIdx);
			stampMap.set(GameWorld.ticks, mapIdx);
		} else {
			indexMap.add(resourceKind);
			valueMap.add(idx);
			stampMap.add(GameWorld.ticks);
		}
	}

	/**
	 * Detach runs at the old level and attach at the new one, so level-indexed counters and
	 * population totals move to the new level. Always returns false, even when the upgrade
	 * succeeds.
	 */
	public final boolean upgrade() {
		// The cost is the next level's scaled entry list. When it cannot be afforded, nothing
		// changes.
		int[] dat = UpgradeTable.getScaledEntries(buildingType, level + 1);
		if (ResourcePool.canAfford(dat)) {
			ResourcePool.spend(dat);
			detach(false);
			++level;
			attach(false);
			// Mode 10 marks the upgrade with the long overlay animation.
			setMode(10);
			if (GameWorld.getCurrentTown() == board)
				SoundManager.queueSound(HG.frameCounter, 23);
		}
		return false;
	}

	public final boolean updatePower() {
		// Buildings with flag 4 are powered without any path.
		if (hasFlag(4))
			powered = true;
		else {
			powered = false;
			BoardPath p = null;
			// Reaching the home building powers the building first. Otherwise the first reachable
			// other structure with flag 2 does, and the route found is then marked on the board.
			if (board.homeBuilding != null) {
				if ((p = findConnector(board.homeBuilding)) != null)
					powered = true;
			}
			if (!powered) {
				int i = board.structures.size();
				while (--i >= 0) {
					Building o = (Building) board.structures.elementAt(i);
					if (o.hasFlag(2) && o != board.homeBuilding && o != this) {
						if (!powered) {
							if ((p = findConnector(o)) != null) {
								powered = true;
								break;
							}
						}
					}
				}
			}
			if (p != null)
				board.markRouteConnections(p);
		}
		// Losing power releases workers. Regaining it spawns them only when active and none exist.
		if (!powered)
			releaseWorkers();
		else if (active)
			if (workers == null)
				ensureWorkers();
		return powered;
	}
}
