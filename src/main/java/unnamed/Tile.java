/*
 * Map objects: factories build tiles of each kind with a sprite, frame index, flags and an
 * optional building or animator, and the instance methods place, draw and remove them on a GameMap
 * grid. fitsAt records the board and cell before it tests placement, and createAtStructure sets
 * them directly; place, paint, remove and updateConnections all read that recorded board and cell,
 * so one of those two must run first. place writes the tile into board.objects, adds companion
 * cells or queue entries by kind, evicts affected actors and clears every town's render cache.
 * remove undoes the kind-specific part of place, and paint draws the footprint markers before
 * calling drawAt for the tile itself.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

import java.util.Vector;

public final class Tile implements Widget {
	/**
	 * Bit field read by the accessors at the end: 2 is fixed, 4 solid, 8 hidden and 16 locked.
	 * 0x80 marks an extra frame or overlay, and updateConnections counts neighbours that have 0x40
	 * set.
	 */
	public int flags;

	public int spriteId;
	public int spriteIndex;
	
	/**
	 * Animator whose frame either replaces or is added to spriteIndex in drawAt; for kinds 160 and
	 * 161, a frame of -1 makes drawAt unregister and drop it.
	 */
	public Animator overlay;

	/**
	 * Meaning depends on kind: it scales the frame for kinds 33 to 36, picks a variant below 15
	 * for kind 37, is the overlay's sprite id for kinds 160 and 161, and is a bitmask tested by
	 * fitsAt on floor companions of kind 65.
	 */
	public int size;
	/**
	 * Kind 38 keeps a random frame of sprite 156 here; kind 37 keeps the index that drawAt
	 * restores once size reaches 15.
	 */
	public int altSprite;
	
	public int kind;

	public Building structure;

	/**
	 * Bit i is set when the neighbour in direction i carries flag 0x40.
	 */
	public byte linkMask;

	public GameMap board;
	/**
	 * Integer.MIN_VALUE means the tile has no cell yet, and paint skips such tiles.
	 */
	private int gridX = Integer.MIN_VALUE;
	private int gridY = Integer.MIN_VALUE;

	private Tile() {
	}

	/**
	 * Every tile gets sprite 79 and the fixed flag, and kind 160 instead picks one of three sprite
	 * ids, 80 to 82. A size of 185 becomes the overlay sprite id that drawAt uses for kinds 160
	 * and 161, and only non-static kind 161 receives an idle animator.
	 */
	public static Tile createTile(int kind, boolean isStatic) {
		Tile tile = new Tile();

		tile.kind = kind;
		tile.spriteId = 79;
		tile.flags = 2;
		tile.size = 185;
		tile.spriteIndex = 0;

		if (kind == 160) {
			tile.spriteId = Util.randomInt(3) + 80;
		}

		if (!isStatic) {
			switch (kind) {
			case 161:
				tile.overlay = new Animator((byte) 0);
				tile.overlay.setSequence(Animator.idleFrames);
				break;
			}
		}

		return tile;
	}

	/**
	 * Only kind and building are set; the tile has no board or cell until fitsAt records them.
	 */
	public static Tile createStructure(Building building) {
		Tile tile = new Tile();

		tile.kind = 112;
		tile.structure = building;

		return tile;
	}

	/**
	 * The kind comes from column 14 of the upgrade table for the building's type and level. Kinds
	 * 33 to 36 use sprite ids one lower than the kind. Kinds 37 and 38 clamp a negative size to
	 * zero.
	 */
	public static Tile createDecor(Building building, int size) {
		Tile tile = new Tile();

		tile.structure = building;
		tile.kind = UpgradeTable.getValue(building.buildingType, building.level, 14);

		tile.flags |= 2;
		tile.size = size;
		tile.spriteIndex = 0;

		switch (tile.kind) {
		case 33:
		case 34:
		case 35:
		case 36:
			switch (tile.kind) {
			case 33:
				tile.spriteId = 32;
				break;
			case 34:
				tile.spriteId = 33;
				break;
			case 35:
				tile.spriteId = 34;
				break;
			case 36:
				tile.spriteId = 35;
				break;
			}

			// The frame scales with size over a range of ten. For example, a sprite with 5 frames
			// and size 5 gives 5*4/10 = 2. A negative size leaves frame 0.
			if (size >= 0) {
				int count = Gfx.getSpriteAttr(tile.spriteId, 3);
				tile.flags |= 0x80;

				tile.spriteIndex = Gfx.packNibbles(0, tile.size * (count - 1) / 10);
			}
			break;
		case 37:
			tile.spriteId = 30;

			tile.size = Math.max(size, 0);
			break;
		case 38:
			tile.spriteId = 31;

			tile.size = Math.max(size, 0);
			if (tile.size != 0) {
				tile.flags |= 0x80;
				// The random overlay frame is drawn later by drawAt, which alternates between two
				// flip values.
				tile.altSprite = Util.randomInt(Gfx.getSpriteAttr(156, 3));
			}
			break;
		}

		return tile;
	}

	/**
	 * Takes its board and cell from the building's origin, so it can be painted and placed without
	 * calling fitsAt. Sprite -1 is used for the building's anchor cell.
	 */
	public static Tile createAtStructure(Building building) {
		Tile tile = new Tile();

		tile.kind = 128;
		tile.spriteId = -1;
		tile.structure = building;

		tile.board = building.board;
		tile.gridX = building.posX;
		tile.gridY = building.posY;

		return tile;
	}

	/**
	 * Kind 64 covers a 2x2 block: place fills the other three cells with a kind 65 companion that
	 * copies this size.
	 */
	public static Tile createFloor(int size) {
		Tile tile = new Tile();

		tile.kind = 64;
		tile.size = size;
		tile.spriteId = 37;
		tile.spriteIndex = Gfx.packNibbles(0, Util.randomInt(Gfx.getSpriteAttr(37, 3)));

		return tile;
	}

	public static Tile createSprite(int spriteId) {
		Tile tile = new Tile();

		tile.kind = 176;
		tile.flags |= 2;
		tile.spriteId = spriteId;

		return tile;
	}

	/**
	 * One of two frame indices is chosen and copied to altSprite, because drawAt overwrites
	 * spriteIndex while size is below 15. Flags 3 adds bit 1 to the fixed bit.
	 */
	public static Tile createDefaultTile() {
		Tile tile = new Tile();

		tile.kind = 37;
		tile.size = 30;
		tile.spriteId = 30;
		tile.spriteIndex = Util.randomBoolean() ? 16401 : 16402;

		tile.altSprite = tile.spriteIndex;
		tile.flags |= 3;

		return tile;
	}

	public static Tile createPlant() {
		Tile tile = new Tile();
		tile.kind = 48;
		tile.size = Integer.MAX_VALUE;
		tile.spriteId = 36;
		tile.spriteIndex = Gfx.packNibbles(0, Util.randomInt(Gfx.getSpriteAttr(36, 3)));
		tile.flags |= 2;
		return tile;
	}

	/**
	 * Unlike the plant, the fixed flag is not set, so fitsAt and signs do not treat this occupant
	 * as replaceable.
	 */
	public static Tile createPlaceholder() {
		Tile tile = new Tile();
		tile.kind = 49;
		tile.size = Integer.MAX_VALUE;
		tile.spriteId = 38;
		tile.spriteIndex = Gfx.packNibbles(0, Util.randomInt(Gfx.getSpriteAttr(38, 3)));
		tile.overlay = new Animator(Animator.shortSeqD);
		return tile;
	}

	/**
	 * The sprite is offset by the current town's difficulty, and updateConnections later
	 * recomputes it from the board's difficulty. OR-ing 100 sets bits 4, 32 and 64, so the tile is
	 * solid and counts as a link neighbour.
	 */
	public static Tile createSign() {
		Tile tile = new Tile();
		tile.kind = 192;
		tile.size = 10;
		tile.flags |= 100;
		tile.spriteId = GameWorld.getCurrentTown().difficulty + 39;
		return tile;
	}

	@Override
	public final void paint(Graphics g) {
		// gridX and gridY start at Integer.MIN_VALUE, so a tile that has never been placed through
		// fitsAt or a factory fails this test and is not drawn. A placed tile is drawn for
		// cells from -1 up to the map width or height inclusive, one cell of margin on each side.
		if ((this.gridX < -1) || (this.gridY < -1) || (this.gridX >= this.board.mapWidth + 1) || (this.gridY >= this.board.mapHeight + 1)) {
			return;
		}
		
		int startX = this.gridX;
		int startY = this.gridY;
		// The footprint size comes from building stats 10 and 11; a tile without a building covers
		// one cell.
		int xSpan = this.structure == null ? 1 : this.structure.getStat(10);
		int ySpan = this.structure == null ? 1 : this.structure.getStat(11);
		
		// Draw the ground marker under every cell the structure covers; the tile itself is drawn at its origin cell
		for (int sx = xSpan - 1; sx >= 0; sx--) {
			for (int sy = ySpan - 1; sy >= 0; sy--) {
				int px = startX + sx;
				int py = startY + sy;
				// Isometric projection: each x step moves 33 right and 17 up, each y step 33 right
				// and 17 down. Cell (2,1) lands at 99 minus cameraX and -17 minus cameraY.
				int drawX = (px + py) * 33 - this.board.cameraX;
				int drawY = (py - px) * 17 - this.board.cameraY;
				
				// The marker uses frame 0 where the cell fits and 16 where it doesn't. fitsAt
				// overwrites gridX and gridY with each cell it tests, and the loops count down so
				// that the final test at (0,0) restores the origin before drawAt and later calls
				// read it.
				Gfx.drawSprite(g, drawX, drawY, 46, fitsAt(this.board, px, py) ? 0 : 16);
				
				if ((sx == 0) && (sy == 0)) {
					drawAt(g, drawX, drawY);
				}
			}
		}
	}

	public final void drawAt(Graphics g, int px, int py) {
		if (this.kind == 112 && this.structure != null) {
			int sizeFactor = UpgradeTable.getValue(this.structure.buildingType, this.structure.level, 11);
			// A building spanning several cells is shifted by half of the extra span: a size
			// factor of 3 adds 66 to x and 34 to y.
			px += (sizeFactor - 1) * 66 / 2;
			py += (sizeFactor - 1) * 34 / 2;
		}
		
		switch (this.kind) {
		case 33:
		case 34:
		case 35:
		case 36:
			int sz = this.size;
			if (sz < 15 && Gfx.getSpriteAttr(30, 3) <= 2) {
				this.spriteIndex = sz > 8 ? 16404 : 16403;
			}
			Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex);
			break;
		case 37:
			// Below size 15 a small-size frame replaces the random one; from 15 up, the one saved
			// in altSprite is restored.
			if (this.size < 15) {
				this.spriteIndex = this.size > 8 ? 16403 : 16404;
			} else {
				this.spriteIndex = this.altSprite;
			}
			Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex);
			break;
		case 38:
			Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex);
			
			if ((this.flags & 0x80) != 0) {
				// The overlay flips between two frame variants each time the frame counter crosses
				// a multiple of 500.
				int flip = HG.frameCounter / 500 & 1;
				Gfx.drawSprite(g, px, py, 156, Gfx.packNibbles(flip, this.altSprite));
			}
			break;
		case 64:
			px += 33;
			py += 17;
			Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex);
			break;
		case 192:
			return;
		case 112:
			// Image 37 is drawn only if this tile is the object actually stored at its cell.
			if (this.structure.hasFlag(262144)) {
				boolean isMatch = false;
				if (this.board != null) {
					if ((this.gridX >= 0 && this.gridX < this.board.mapWidth)
							&& (this.gridY >= 0 && this.gridY < this.board.mapHeight)) {
						isMatch = (this.board.objects[this.gridX][this.gridY] == this);
					}
				}
				if (isMatch) {
					Gfx.drawImage(g, px, py, 37);
				}
			}

			this.structure.flagged = true;
			if (this.structure.needsUpdate) {
				Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex);

				Building building = this.structure;
				if (building.needsRedraw) {
					int ox = 0;
					int oy = 0;
					
					// Per-type offsets for the animated sprite 183, shown only while the building
					// is powered and active. Adding px and py to the frame shifts its phase by
					// screen position.
					switch (building.buildingType) {
					case 9:
						ox = -14;
						oy = -92;
						break;
					case 5:
						ox = 5;
						oy = -84;
						break;
					case 8:
						ox = -5;
						oy = -98;
						break;
					case 10:
						ox = 19;
						oy = -86;
						break;
					case 12:
						ox = 7;
						oy = -106;
						break;
					case 11:
						ox = -1;
						oy = -115;
						break;
					default:
						ox = 0;
						oy = 0;
					}

					if ((ox != 0) || (oy != 0)) {
						if (building.powered && building.active) {
							int frame = (HG.frameCounter / 100 + px + py) % Gfx.getSpriteAttr(183, 2);
							Gfx.drawSprite(g, ox + px, oy + py, 183, frame);
						}
					}
					
					ox = 0;
					oy = 0;
					
					// The icon offset depends on both type and level; any other type or level
					// leaves zero, and no icon is drawn.
					switch (building.buildingType) {
					case 0:
						switch (building.level) {
						case 0: ox = 20; oy = -124; break;
						case 1: ox = 20; oy = -145; break;
						case 2: ox = 16; oy = -147; break;
						}
						break;
					case 2:
						switch (building.level) {
						case 0: ox = 13; oy = -139; break;
						case 1: ox = 27; oy = -146; break;
						case 2: ox = 78; oy = -133; break;
						}
						break;
					case 3:
						switch (building.level) {
						case 0: ox = 36; oy = -93;  break;
						case 1: ox = 32; oy = -111; break;
						case 2: ox = 33; oy = -114; break;
						}
						break;
					case 4:
						switch (building.level) {
						case 0: ox = -10; oy = -177; break;
						case 1: ox = -1; oy = -196; break;
						case 2: ox = -39; oy = -213; break;
						}
						break;
					}

					if ((ox != 0) || (oy != 0)) {
						Drawing.drawIconAt(g, ox + px, oy + py, building.posX + building.posY);
					}

					// The mode chooses an overlay sprite driven by the first part's animator. Mode
					// 10 falls back to mode 0 once that animator reaches frame 7.
					switch (building.mode) {
					case 1:
						Gfx.drawSprite(g, px, py, 179, building.parts[0].overlay.frame);
						break;
					case 2:
						Gfx.drawSprite(g, px, py, 182, building.parts[0].overlay.frame);
						break;
					case 3:
						Gfx.drawSprite(g, px, py, 181, building.parts[0].overlay.frame);
						break;
					case 10:
						Gfx.drawSprite(g, px, py, 184, building.parts[0].overlay.frame);
						if (building.parts[0].overlay.frame == 7) {
							building.setMode(0);
						}
						break;
					}
				}
			} else if (this.overlay != null) {
				Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex + this.overlay.frame);
			} else {
				Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex);
			}
			break;
		case 160:
		case 161:
			Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex);
			if (this.overlay != null) {
				if (this.overlay.frame == -1) {
					this.overlay.unregister();
					this.overlay = null;
				} else {
					Gfx.drawSprite(g, px, py, this.size, this.overlay.frame);
				}
			}
			break;
		default:
			if (this.overlay != null) {
				Gfx.drawSprite(g, px, py, this.spriteId, this.overlay.frame);
				break;
			}
			Gfx.drawSprite(g, px, py, this.spriteId, this.spriteIndex);
		}
	}

	@Override
	public final boolean fitsAt(GameMap map, int x, int y) {
		// The board and cell are recorded before any test, so they change even when the result is
		// false; paint depends on this.
		this.board = map;
		this.gridX = x;
		this.gridY = y;

		if (!GameWorld.getCurrentTown().isInBounds(x, y)) {
			return false;
		}

		SpriteSlot slot = map.tiles[x][y];
		Tile occupant = map.objects[x][y];
		int stateMask = this.structure == null ? 0 : this.structure.getStat(12);
		int flags = this.structure == null ? 0 : this.structure.getStat(1);

		switch (this.kind) {
		case 64:
			// A floor needs both coordinates even and town tile flag 0x1000 at that cell.
			if ((x & 0x1) != 1 && (y & 0x1) != 1 && (GameWorld.getCurrentTown().tiles[x][y].flags & 0x1000) != 0) {
				break;
			}

			return false;
		case 192:
			if (slot.hasExtra()) {
				// On a slot with an extra layer, only high nibbles 0x50 or 0xA0 are accepted, the
				// same two cases that updateConnections maps to frames for kind 80.
				return ((slot.flags & 0xF0) == 80) || ((slot.flags & 0xF0) == 160);
			}
			return (slot.isPlain()) && ((occupant == null) || (occupant.isSolid()) || (occupant.isFixed()));
		}

		if (stateMask != 0) {
			// Bit index of this cell within the structure's footprint, four cells per row
			int code = x - this.structure.getGridX() + ((this.structure.getGridY() - y << 2));

			if ((1 << code & stateMask) != 0) {
				return slot.isSpecial();
			}

			if ((stateMask & 1 << code << 16) != 0) {
				return (slot.flags & 0x2000) != 0;
			}

		}

		// Stat flag 0x40000 means the building must sit on a floor. A floor origin is accepted
		// only at (posX, posY-1), while a floor companion is accepted at any cell. Either way the
		// floor's size mask must include the bit for the building's kind, and an empty cell ends
		// up false.
		if ((0x40000 & flags) != 0) {
			if (occupant != null) {
				switch (occupant.kind) {
				case 64:
					if ((x == this.structure.posX) && (y == this.structure.posY - 1)) {
						break;
					}
					return false;
				case 65:
					break;
				default:
					return false;
				}
				return (occupant.size & 1 << UpgradeTable.getKind(this.structure.buildingType, this.structure.level)) != 0;
			}
		} else if (map.objects[x][y] == null || map.objects[x][y].isFixed()) {
			return (slot.isNotHidden()) && (slot.isPlain());
		}

		return false;
	}

	public final void remove() {
		Tile target = this;
		// A companion of kind 162 redirects to the kind 161 stored at its recorded origin, and the
		// loop repeats for that tile. Any other companion stops without changes.
		while (target.board != null) {
			switch (target.kind) {
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 38:
				target.board.eventQueue.removeElement(target);
				break;
			case 161:
				// Clears the 2x2 block from (x, y-1) to (x+1, y). This matches the cells
				// place fills for kind 161.
				for (int i = 2; --i >= 0;) {
					for (int j = 2; --j >= 0;) {
						target.board.objects[target.gridX + i][target.gridY - j] = null;
					}
				}
				break;
			case 37:
				target.board.sceneObjects.removeElement(target);
				break;
			case 162:
				target = target.board.objects[target.gridX][target.gridY];
				if ((target != null) && (target.kind == 161)) continue;
				return;
			}

			target.board.objects[target.gridX][target.gridY] = null;
			break;
		}

		// The building's parts are rebuilt without this tile through a Vector copy.
		if (target.structure != null) {
			Building building = target.structure;
			Vector vector = new Vector(building.parts.length);
			for (int i = 0; i < building.parts.length; i++) {
				vector.addElement(building.parts[i]);
			}
			vector.removeElement(target);
			building.setParts(vector);
		}
	}

	public final void updateConnections(GameMap map) {
		switch (this.kind) {
		case 192:
			this.spriteId = (this.board.difficulty + 39);

			this.linkMask = 0;
			// With no linking neighbour and no building, the mask defaults to 10, setting bits 1
			// and 3.
			for (int i = 4; --i >= 0;) {
				int dx = this.gridX + GameWorld.getDirectionDx(i);
				int dy = this.gridY + GameWorld.getDirectionDy(i);

				Tile tile = map.objects[dx][dy];
				if ((tile != null) && ((tile.flags & 0x40) != 0)) {
					this.linkMask = (byte) (this.linkMask | 1 << i);
				}
			}

			if ((this.linkMask != 0) || (this.structure != null)) break;
			this.linkMask = 10;
			break;
		case 80:
			this.spriteId = 45;
			// The frame comes from the slot's high nibble: 0x50 gives 16, 0xA0 gives 0, and
			// anything else gives -1.
			switch (this.board.tiles[this.gridX][this.gridY].flags & 0xF0) {
			case 80:
				this.spriteIndex = 16;
				break;
			case 160:
				this.spriteIndex = 0;
				break;
			default:
				this.spriteIndex = -1;
			}
			break;
		case 112:
		case 128:
			this.linkMask = 0;
			break;
		}
	}

	@Override
	public final boolean place() {
		// Any existing occupant is removed through its own remove, so its companions and queue
		// entries go with it.
		if (this.board.objects[this.gridX][this.gridY] != null) {
			this.board.objects[this.gridX][this.gridY].remove();
		}

		this.board.objects[this.gridX][this.gridY] = this;
		switch (this.kind) {
		case 64:
			Tile project = new Tile();
			project.kind = 65;
			project.size = this.size;
			project.spriteId = -1;

			this.board.objects[this.gridX + 1][this.gridY] = project;
			this.board.objects[this.gridX][this.gridY + 1] = project;
			this.board.objects[this.gridX + 1][this.gridY + 1] = project;
			break;
		case 161:
			Tile overlay = new Tile();
			overlay.kind = 162;
			overlay.spriteId = -1;
			overlay.spriteIndex = 0;
			overlay.flags = 2;
			overlay.board = this.board;
			overlay.gridX = this.gridX;
			overlay.gridY = this.gridY;

			this.board.objects[this.gridX + 1][this.gridY] = overlay;
			this.board.objects[this.gridX][this.gridY - 1] = overlay;
			this.board.objects[this.gridX + 1][this.gridY - 1] = overlay;
			break;
		case 33:
		case 34:
		case 35:
		case 36:
		case 38:
			this.board.eventQueue.addElement(this);
			break;
		case 37:
			this.board.sceneObjects.addElement(this);
			break;
		case 192:
			// A sign placed on a slot with an extra layer becomes kind 80.
			if (this.board.tiles[this.gridX][this.gridY].hasExtra()) {
				this.kind = 80;
			}
			break;
		}

		// The x coordinate goes in the high 16 bits and y in the low 16 bits, so cell (3,5) gives
		// 0x30005. This is compared with route start and end keys.
		int key = this.gridX << 16 | this.gridY;
		int i = this.board.pendingActors.size();

		while (--i >= 0) {
			Townsperson actor = (Townsperson) this.board.pendingActors.elementAt(i);

			// Skips an actor only if it stands elsewhere and its route neither starts nor ends
			// here. Actors without a route are kept unless they stand on this cell.
			if (((actor.tileX != this.gridX) || (actor.tileY != this.gridY)) && (
				((actor.route == null) || (actor.route.endKey != key)) && (
				((actor.route == null) || (actor.route.startKey != key)))
				)) {
				continue;
			}

			actor.removeFromGrid();
			this.board.pendingActors.removeElementAt(i);
		}

		// Every existing town's render cache is cleared, not just the board's own.
		i = GameWorld.getTownCount();
		while (--i >= 0) {

			if (GameWorld.getTown(i) == null) {
				continue;
			}

			GameWorld.getTown(i).renderCache.clear();
		}

		// The result is false on every path.
		return false;
	}

	@Override
	public final int getGridX() {
		return this.gridX;
	}

	@Override
	public final int getGridY() {
		return this.gridY;
	}

	public final String getLabel() {
		String label;

		// Buildings use their own name, floor cells use text 62, and every other kind has no
		// label.
		switch (this.kind) {
		case 112:
		case 128:
			label = this.structure.getName();
			break;
		case 64:
		case 65:
			label = TextResources.getString(62);
			break;
		default:
			label = null;
		}
		return label;
	}

	public final boolean isHidden() {
		return (this.flags & 8) != 0;
	}

	public final boolean isLocked() {
		return (this.flags & 16) != 0;
	}

	/**
	 * fitsAt treats an occupant with this bit as replaceable.
	 */
	public final boolean isFixed() {
		return (this.flags & 2) != 0;
	}

	public final boolean isSolid() {
		return (this.flags & 4) != 0;
	}
}
