/*
 * Simulates one townsperson walking and working on a GameMap, driven tick by tick through
 * update(). update() first counts down waitTicks, then either runs the current command from the
 * waypoints script (executeCommand), moves the person along its BoardPath route in 1/11-tile
 * offset steps (stepAlongRoute), or applies the finished command's effect (finishCommand) and
 * advances the script (nextWaypoint). A command is a packed int whose high byte, read via
 * ResourcePool.getKindBits, selects a walk, a resource pickup or delivery, arithmetic on the
 * scratch register value, a jump, or a timed work state. setState picks the sprite and sequence
 * through chooseAnimation and keeps the person linked into the per-tile list in world.actorGrid;
 * draw turns tile offsets into isometric screen pixels.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

import java.util.Vector;

public final class Townsperson {
	
	/**
	 * Sprite index passed to Gfx.drawSprite, chosen in chooseAnimation; resetState sets it to -1.
	 */
	private int sprite;
	/**
	 * Added to animator.frame when drawing; updateFrameOffset sets it to 0, 16, 32 or 48 by the
	 * direction of travel.
	 */
	private int frameOffset;
	/**
	 * update runs the script in states 0, 9 and 10, waits for a script in 1, walks in 2, finishes
	 * the command once waitTicks run out in 3 to 6, and plans a new route in 11.
	 */
	private int state;
	private int personType;
	/**
	 * Packed kind and count of the goods being carried; nonzero selects the loaded sprite, and
	 * clearPending turns it into a delivery order.
	 */
	private int carriedState;
	/**
	 * While nonzero, update only counts down: with 50, the first 49 calls return early and the
	 * 50th call acts.
	 */
	private int waitTicks;
	private Animator animator = new Animator((byte) 0);
	
	private GameMap world;
	public Building home;
	private Building target;
	/**
	 * Part of the target building picked by command 0x04000000; the drain commands and work
	 * commands 0x40000000 and 0x41000000 act on it.
	 */
	public Tile targetObject;
	public int tileX;
	public int tileY;
	/**
	 * Tile the person logically occupies on the route; stepAlongRoute copies it back into tileX
	 * and tileY.
	 */
	private int lastTileX;
	private int lastTileY;
	/**
	 * Offsets are in units of 1/11 tile; walking keeps offsetX in 0..11 and offsetY in -11..0.
	 */
	public int offsetX;
	public int offsetY;
	/**
	 * Offset the walker moves toward, one unit per axis per tick in update.
	 */
	private int goalOffsetX;
	private int goalOffsetY;
	/**
	 * +1 or -1: the direction stepIndex moves through route.xs and route.ys.
	 */
	private int stepDirection;
	private int drift;
	private int stepPhase;
	private int stepIndex;
	BoardPath route;
	/**
	 * Script of packed commands run in order; waypointIndex wraps to 0 past the end, and jump
	 * commands set it directly.
	 */
	private int[] waypoints;
	private int waypointIndex;
	/**
	 * Scratch register for the arithmetic and conditional-jump commands; some pickup and delivery
	 * commands also store amounts in it.
	 */
	private int value;
	private int order;
	/**
	 * Set by pathTo; draw lifts the sprite 17 pixels while it is true.
	 */
	private boolean blocked;
	
	// Intrusive linked list for spatial grid
	private int cellX = Integer.MIN_VALUE;
	/**
	 * Integer.MIN_VALUE means the person is in no cell, which removeFromGrid checks first.
	 */
	private int cellY = Integer.MIN_VALUE;
	Townsperson prevInCell;
	Townsperson nextInCell;
	
	/**
	 * Instances come only from spawn.
	 */
	private Townsperson() {
	}
	
	/**
	 * Takes the person off the grid and shows no sprite and no sequence.
	 */
	private final void resetState() {
		removeFromGrid();
		sprite = -1;
		frameOffset = 0;
		carriedState = 0;
		animator.setSequence(null);
	}
	
	/**
	 * Picks sprite and sequence from the home's buildingType and the current state, or from
	 * personType when there is no home; some branches also link into or unlink from the grid, so
	 * calling it decides visibility to actorGrid as well.
	 */
	private void chooseAnimation() {
		if(home != null) {
			switch(home.buildingType) {
				case 0:
				case 2:
					sprite = carriedState == 0 ? 145 : 146;
					switch(state) {
						case 2:
							animator.setSequence(Animator.defaultSeq);
							return;
						default:
							resetState();
							return;
					}
				case 1:
					sprite = home.level + 140;
					switch(state) {
						case 2:
							animator.setSequence(Animator.defaultSeq);
							addToGrid();
							return;
						default:
							removeFromGrid();
							return;
					}
				case 5:
					switch(state) {
						case 2:
							sprite = carriedState != 0 ? 149 : 147;
							animator.setSequence(Animator.defaultSeq);
							return;
						case 3:
						case 4:
							sprite = 148;
							animator.setSequence(Animator.frameSeqB);
							addToGrid();
							return;
						default:
							sprite = 147;
							animator.setSequence(Animator.frameSeqC);
							return;
					}
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
					switch(state) {
						// State 0 freezes the animation on its first frame.
						case 0:
							animator.reset();
							animator.frame = 0;
							sprite = 150;
							frameOffset = 0;
							return;
						case 2:
							sprite = 150;
							animator.setSequence(Animator.defaultSeq);
							return;
						case 3:
							sprite = 151;
							animator.setSequence(Animator.frameSeqA);
							addToGrid();
							return;
						case 4:
							sprite = 151;
							animator.setSequence(Animator.fallbackSeq);
							return;
						default:
							return;
					}
				case 17:
					switch(state) {
						case 2:
							sprite = 152;
							animator.setSequence(Animator.shortSeqC);
							return;
						case 3:
							sprite = 153;
							animator.setSequence(Animator.shortSeqC);
							addToGrid();
							return;
						default:
							return;
					}
				case 18:
					switch(state) {
						case 2:
							sprite = 155;
							animator.setSequence(Animator.defaultSeq);
							return;
						default:
							return;
					}
				case 19:
					switch(state) {
						case 2:
							sprite = 154;
							animator.setSequence(Animator.shortSeqC);
							return;
						default:
							return;
					}
				default:
					resetState();
					return;
			}
		} else {
			// Homeless types 7 and 9 are put on the grid in every state.
			switch(personType) {
				case 7:
					addToGrid();
					switch(state) {
						case 2:
							sprite = 157;
							animator.setSequence(Animator.defaultSeq);
							return;
						default:
							sprite = 158;
							animator.setSequence(Animator.frameSeqD);
							return;
					}
				case 9:
					addToGrid();
					switch(state) {
						case 2:
							sprite = 159;
							animator.setSequence(Animator.defaultSeq);
							return;
						default:
							sprite = 160;
							animator.setSequence(Animator.frameSeqD);
							return;
					}
				default:
					return;
			}
		}
	}
	
	/**
	 * Directions other than 0 to 3 leave the previous frame block in place.
	 */
	private void updateFrameOffset() {
		switch(GameWorld.directionBetween(offsetX, offsetY, goalOffsetX, goalOffsetY)) {
			case 0:
				frameOffset = 16;
				return;
			case 1:
				frameOffset = 32;
				return;
			case 2:
				frameOffset = 48;
				return;
			case 3:
				frameOffset = 0;
				return;
			default:
				return;
		}
	}
	
	/**
	 * Unlinks first so the person is never in two cells or twice in one, then pushes it at the
	 * head of the list for tileX, tileY; those must be valid actorGrid indices.
	 */
	private void addToGrid() {
		removeFromGrid();
		cellX = tileX;
		cellY = tileY;
		nextInCell = world.actorGrid[cellX][cellY];
		prevInCell = null;
		if(nextInCell != null) nextInCell.prevInCell = this;
		world.actorGrid[cellX][cellY] = this;
	}
	
	/**
	 * Types 0 and 1 are added to world.effects and get world.homeBuilding as home; any other type
	 * is returned with neither.
	 */
	public static Townsperson spawn(GameMap m, int i) {
		Townsperson h = new Townsperson();
		h.personType = i;
		h.world = m;
		switch(i) {
			case 0:
				m.effects.addElement(h);
				h.setHome(null);
				return h;
			case 1:
				m.effects.addElement(h);
				h.setHome(null);
				return h;
			default:
				return h;
		}
	}
	
	/**
	 * Every state ends in chooseAnimation; states 2 and 7 call it twice. State 4 falls through
	 * into 3 to queue the home's work sound, so both need a non-null home.
	 */
	private void setState(int i) {
		state = i;
		switch(state) {
			case 1:
				resetState();
				break;
			case 2:
			case 7:
				addToGrid();
				updateFrameOffset();
				chooseAnimation();
				break;
			case 4:
				addToGrid();
				frameOffset = 0;
			case 3:
				if(GameWorld.getCurrentTown() == home.board && home.flagged) { // play the home's work sound while its town is shown
					int sfx = home.getStat(17);
					if(sfx != -1)
						SoundManager.queueSound(HG.frameCounter, sfx);
				}
				break;
			default:
				break;
		}
		chooseAnimation();
		return;
	}
	
	private boolean walkTo(Widget widget) {
		return pathTo(widget.getGridX(), widget.getGridY());
	}
	
	/**
	 * Plans a route from the current tile and always enters state 2, even when nothing is found.
	 * blockedFlag is set when the goal is a building and the start is inside a building or on a
	 * solid object; it becomes findPath's last argument. Returns true only for a route with a
	 * path.
	 */
	private boolean pathTo(int targetX, int targetY) {
		boolean foundPath = true;
		Building targetBuilding = world.getBuildingAt(targetX, targetY);
		Building selfBuilding = world.getBuildingAt(tileX, tileY);
		boolean blockedFlag = targetBuilding != null
			&& (selfBuilding != null || world.objects[tileX][tileY] != null && world.objects[tileX][tileY].isSolid());
		blocked = blockedFlag;
		if(selfBuilding != null) { // start the path from the current building's tile
			tileX = selfBuilding.getGridX();
			tileY = selfBuilding.getGridY();
		}
		route = BoardPath.findPath(world, tileX, tileY, targetX, targetY, blockedFlag ? 1 : 0);
		if(route != null && route.hasPath()) { // found route of some length
			if(route.endKey == (tileX << 16 | tileY)) {
				// the route's end is here: walk it forwards
				stepIndex = 0;
				stepDirection = 1;
			} else {
				// start from the end of the route and walk backwards
				stepIndex = route.xs.size() - 1;
				stepDirection = -1;
			}
			if(selfBuilding != null) { // step past the building's own tile
				stepIndex += stepDirection;
			}
			// The person's tile becomes the first route step it will head for.
			tileX = route.xs.get(stepIndex);
			tileY = route.ys.get(stepIndex);
		}
		// Offsets are left alone, so a person standing mid-tile first slides back to offset 0,0
		// before update calls stepAlongRoute.
		goalOffsetX = 0;
		goalOffsetY = 0;
		stepPhase = 0;
		lastTileX = tileX;
		lastTileY = tileY;
		setState(2);
		return route == null || !route.hasPath() ? false : foundPath;
	}
	
	/**
	 * A pending delivery (0x23000000) is kept; otherwise carried goods become a delivery order,
	 * finished later by finishCommand adding them to the pool; with nothing carried the person
	 * goes idle.
	 */
	private void clearPending() {
		if(ResourcePool.getKindBits(order) == 0x23000000)
			return;
		if(carriedState != 0) {
			order = carriedState | 0x23000000;
		} else {
			order = 0;
			setState(0);
		}
	}
	
	/**
	 * Advances the script, or clears order when there is none. Type 0 enters state 0 or 9 at
	 * random, weighted by ResourcePool.stock; update treats both alike, but chooseAnimation sees a
	 * different state.
	 */
	private void nextWaypoint() {
		if(waypoints == null) {
			waypointIndex = 0;
			order = 0;
		} else {
			waypointIndex++;
			if(waypointIndex >= waypoints.length)
				waypointIndex = 0;
		}
		switch(personType) {
			case 0:
				if(ResourcePool.stock > Util.randomInt(50)) {
					setState(0);
					waitTicks = 0;
					break;
				}
				setState(9);
				break;
			default:
				setState(0);
				break;
		}
	}
	
	/**
	 * Cases that return have started a walk or timed state and complete later in finishCommand;
	 * cases that break change data only and advance the script at once.
	 */
	private void executeCommand() {
		Tile altTile = null;
		int kindBits = ResourcePool.getKindBits(order);
		int kind = ResourcePool.getKind(order);
		int count = ResourcePool.getCount(order);
		switch(kindBits) {
			// Walks to a building picked by findBuildingFor while the world has claims; with none,
			// it keeps or forms a delivery order and retries after 50 ticks.
			case 0x80000000:
				if(world.hasClaims()) {
					target = world.findBuildingFor(this);
					if(target != null) {
						walkTo(target);
						return;
					}
					setState(0);
					waypoints = null;
					return;
				}
				clearPending();
				waitTicks = 50;
				return;
			case 0x90000000: {
				// b masks the building types allowed by the upgrade table and home.spareIndex. The
				// scan starts at random offset d: with c = 5 and d = 3 it visits indices 2, 1, 0,
				// 4, 3. Each failed walkTo still reruns pathTo; with no reachable match the person
				// leaves effects and the grid.
				int b = UpgradeTable.getCost(home.level, 4);
				int c = world.structures.size();
				int d = Util.randomInt(c);
				target = null;
				if((b = b & home.spareIndex) != 0) {
					int i;
					for(i = c; --i >= 0; ) {
						Building candidate = (Building) world.structures.elementAt((i + d) % c);
						if((1 << candidate.buildingType & b) != 0
							&& walkTo(candidate)) {
							target = candidate;
							break;
						}
					}

					if(target == null) {
						world.effects.removeElement(this);
						removeFromGrid();
					}
					return;
				}
				return;
			}
			case 0x91000000:
				if(!walkTo(home)) {
					world.effects.removeElement(this);
					removeFromGrid();
				}
				return;
			case 0xA0000000:
				value = count;
				break;
			case 0xA1000000:
				value += count;
				break;
			// Subtraction stops at zero instead of going negative.
			case 0xA2000000:
				value = Math.max(value - count, 0);
				break;
			case 0xA3000000:
				value *= count;
				break;
			case 0xA4000000:
				value /= count;
				break;
			// Jumps set waypointIndex without running anything; the next update executes the
			// command there. 0xA6000000 jumps when value is nonzero, 0xA7000000 when it is zero,
			// else the script moves on.
			case 0xA5000000:
				waypointIndex = count;
				return;
			case 0xA6000000:
				if(value != 0) {
					waypointIndex = count;
					return;
				}
				nextWaypoint();
				return;
			case 0xA7000000:
				if(value == 0) {
					waypointIndex = count;
					return;
				}
				nextWaypoint();
				return;
			case 0xF0000000:
				setState(0);
				waitTicks = Util.randomRange(2, 15);
				break;
			// Advances the script, then waits in state 1 for 100 to 140 ticks.
			case 0xF1000000:
				nextWaypoint();
				setState(1);
				waitTicks = Util.randomRange(100, 140);
				return;
			case 0xF2000000:
				carriedState = kind | count;
				break;
			case 0xF3000000:
				personType = count;
				break;
			case 0x02000000:
				walkTo(home);
				return;
			case 0x03000000:
				walkTo(target);
				return;
			// Scans target's parts from a random start for collectable ones (kind high nibble 2).
			// A part of size 10 wins, with value 1; otherwise the last unflagged part found,
			// unless its kind is 38, with value 0; if neither, the target is asked to build
			// adjacent parts and the person retries after 50 ticks.
			case 0x04000000: {
				targetObject = null;
				count = target.parts.length;
				int j = Util.randomInt(count);
				Tile tile = null;
				int k = count;
				do {
					if(--k < 0)
						break;
					Tile part = target.parts[(k + j) % count];
					if((part.kind & 0xf0) == 32) {
						if(part.size == 10)
							altTile = part;
						if((part.flags & 0x80) == 0)
							tile = part;
					}
				} while(true);
				if(altTile != null) {
					targetObject = altTile;
					value = 1;
				} else if(tile != null
					&& tile.kind != 38) {
					targetObject = tile;
					value = 0;
				} else {
					target.buildAdjacent(false);
				}
				if(targetObject != null)
					walkTo(targetObject);
				else {
					clearPending(); // wait until something is available to collect
					waitTicks = 50;
				}
				return;
			}
			case 0x06000000:
				if(world.homeBuilding == null) {
					waitTicks = Util.randomRange(2, 15);
					return;
				}
				walkTo(world.homeBuilding);
				return;
			case 0x07000000: {
				int direction = Util.randomInt(4);
				int newTileX = tileX + GameWorld.getDirectionDx(direction);
				int newTileY = tileY + GameWorld.getDirectionDy(direction);
				// Walks one tile in a random direction, only onto a plain tile with no object.
				if(world.tiles[newTileX][newTileY].isPlain() && world.objects[newTileX][newTileY] == null) {
					pathTo(newTileX, newTileY);
					return;
				}
				return;
			}
			case 0x10000000: {
				// Success means carrying the consumed amount to target; failure parks the person
				// in state 10 and flags a slot on target, or on the world home building when the
				// kind part is zero.
				int consumed = ResourcePool.tryConsume(kind, count);
				if(consumed > 0) {
					carriedState = consumed | kind;
					walkTo(target);
					return;
				}
				setState(10);
				if(ResourcePool.getKind(kind) != 0)
					target.putSlot(ResourcePool.getTargetKind(kind), 1);
				else
					world.homeBuilding.putSlot(ResourcePool.getTargetKind(0), 1);
				return;
			}
			case 0x11000000:
				// Fewer than the requested low-nibble amount marks the slot with 0 instead of the
				// failure flag 1.
				value = ResourcePool.takeAmount(kind, count);
				if(value > 0) {
					carriedState = value | kind;
					walkTo(target);
					if(value < (count & 0xf))
						target.putSlot(ResourcePool.getTargetKind(kind), 0);
					return;
				}
				target.putSlot(ResourcePool.getTargetKind(kind), 1);
				setState(10);
				return;
			case 0x12000000:
				value = ResourcePool.drainFrom(count, targetObject);
				if(value > 0) {
					carriedState = value | kind;
					walkTo(target);
					return;
				}
				waitTicks = Util.randomRange(2, 15);
				return;
			case 0x13000000:
				if(carriedState <= 0) {
					setState(10);
					return;
				}
				value = ResourcePool.getCount(carriedState);
				walkTo(target);
				return;
			// Loads the order's goods; if target is already at capacity for that kind, its slot is
			// flagged before the walk.
			case 0x20000000:
				carriedState = kind | count;
				if(target.getStock(kind) >= target.getCapacity())
					target.putSlot(ResourcePool.getTargetKind(kind), 1);
				walkTo(target);
				return;
			case 0x21000000: {
				int valueKind = ResourcePool.getKind(value);
				// Count 0 means carry all of value: value count 7 with count 3 carries 3, with
				// count 0 carries 7.
				int limit = count == 0 ? ResourcePool.getCount(value) : count;
				carriedState = Math.min(ResourcePool.getCount(value), limit) | valueKind;
				if(target.getStock(valueKind) >= target.getCapacity())
					target.putSlot(ResourcePool.getTargetKind(valueKind), 1);
				walkTo(target);
				return;
			}
			case 0x22000000:
				value = ResourcePool.drainFrom(count, targetObject);
				count = count == 0 ? value : count;
				carriedState = kind | Math.min(value, count);
				walkTo(target);
				return;
			// Timed work: update finishes these once waitTicks reach zero, and finishCommand
			// applies the effect.
			case 0x40000000:
				waitTicks = count;
				setState(3);
				return;
			case 0x41000000:
				waitTicks = count;
				setState(4);
				return;
			case 0x42000000:
				setState(5);
				waitTicks = count;
				return;
			case 0x51000000: {
				// Raises the home's amount by one until it reaches stat 15; exactly at the cap, a
				// popup is shown if any type-0 building still has room.
				int level = home.amountAt(home.state);
				int maxLevel = home.getStat(15);
				if(level < maxLevel) {
					CommandActions.runCommand(9);
					home.addAmount(1, home.state);
				}
				if(level == maxLevel) {
					Vector buildings = home.board.getBuildingsOfType(0);
					for(int i = buildings.size(); --i >= 0;) {
						Building building = (Building) buildings.elementAt(i);
						if(building.amountAt(0) < building.capacity()) {
							PopupManager.addPopup((byte) 2, home, true);
							break;
						}
					}
				}
				nextWaypoint();
				return;
			}
			// Among reachable type-1 spare buildings whose mode equals count, picks the one whose
			// first part has the largest size. Setting that size to Integer.MIN_VALUE makes the
			// chosen building rank lowest in later searches. With no candidate the person walks
			// home, or waits 50 ticks if already there.
			case 0x70000000: {
				target = null;
				int spareCount = world.spareList.size();
				for(int i = spareCount; --i >= 0;) {
					Building b = (Building) world.spareList.elementAt(i);
					if(b.buildingType != 1 || b.mode != count) continue;
					BoardPath route = BoardPath.findPath(world, tileX, tileY,
						b.getGridX(), b.getGridY(), 1);
					if(route == null || !route.hasPath())
						continue;
					if(target == null || b.parts[0].size > target.parts[0].size) {
						target = b;
						continue;
					}
				}
				if(target != null) {
					target.parts[0].size = Integer.MIN_VALUE;
					walkTo(target);
					PopupManager.removePopup((byte) 12, target);
					return;
				}
				if(tileX != home.getGridX() || tileY != home.getGridY()) {
					order = 0x02000000;
					walkTo(home);
					return;
				}
				waitTicks = 50;
				return;
			}
			case 0x71000000:
				if(target == null) {
					setState(0);
					waitTicks = 15;
					break;
				}
				// Works only if the target still stands at its tile; otherwise the script simply
				// advances.
				if(target == world.getBuildingAt(target.getGridX(), target.getGridY())) {
					target.parts[0].size = Integer.MIN_VALUE;
					waitTicks = Util.randomRange(2, 15) * 10;
					PopupManager.removePopup((byte) 12, target);
					setState(3);
					return;
				}
				nextWaypoint();
				return;
			default:
				break;
		}
		nextWaypoint();
		return;
	}
	
	/**
	 * Called once the offset has reached the goal; returns true when there is no route or it has
	 * ended. Crossing a tile shows as offsetX 11 or offsetY -11, which shifts both offsets back by
	 * 11 and moves the tile by one.
	 */
	private boolean stepAlongRoute() {
		if(route == null)
			return true;
		int nextTileX = route.xs.get(stepIndex);
		int nextTileY = route.ys.get(stepIndex);
		if(offsetX == 11) { // reached the next tile
			offsetX -= 11;
			goalOffsetX -= 11;
			tileX++;
			lastTileX++;
		}
		if(offsetY == -11) {
			offsetY += 11;
			goalOffsetY += 11;
			tileY--;
			lastTileY--;
		}
		// When the logical tile reaches the current step, stepIndex advances, skipping steps
		// covered by a building; lastTile follows those, so the person passes through the building
		// in one jump.
		if(lastTileX == nextTileX && lastTileY == nextTileY) {
			do {
				stepIndex += stepDirection;
				if(stepIndex >= 0
					&& stepIndex < route.length) {
					nextTileX = route.xs.get(stepIndex);
					nextTileY = route.ys.get(stepIndex);
					if(world.getBuildingAt(nextTileX, nextTileY) != null) {
						lastTileX = nextTileX;
						lastTileY = nextTileY;
					}
					// keep stepping while the tile is inside a building
					if(world.getBuildingAt(nextTileX, nextTileY) == null)
						break;
				} else {
					// End of route: offsets are zeroed and route dropped; without a home, or with
					// a type-17 home, tileX and tileY are not reset to lastTile.
					goalOffsetX = 0;
					offsetX = 0;
					goalOffsetY = 0;
					offsetY = 0;
					route = null;
					if(home == null || home.buildingType == 17) {
						return true;
					}
					tileX = lastTileX;
					tileY = lastTileY;
					return true;
				}
			} while(true);
		}
		tileX = lastTileX;
		tileY = lastTileY;
		// Adds one tile of offset toward the next step, then the loops renormalise: stepping in -x
		// from goal 0 gives -11, which becomes goal 0, offsetX 11 and tileX - 1, leaving the
		// screen position unchanged while the walker counts offsetX down to 0.
		byte direction = GameWorld.directionBetween(tileX, tileY, nextTileX, nextTileY);
		goalOffsetX = goalOffsetX + GameWorld.getDirectionDx(direction) * 11;
		goalOffsetY = GameWorld.getDirectionDy(direction) * 11 + goalOffsetY;
		for(; goalOffsetX > 11; lastTileX++) {
			offsetX = offsetX - 11;
			goalOffsetX = goalOffsetX - 11;
			tileX++;
		}

		for(; goalOffsetX < 0; lastTileX--) {
			offsetX = offsetX + 11;
			goalOffsetX = goalOffsetX + 11;
			tileX--;
		}

		for(; goalOffsetY < -11; lastTileY--) {
			offsetY = offsetY + 11;
			goalOffsetY = goalOffsetY + 11;
			tileY--;
		}

		for(; goalOffsetY > 0; lastTileY++) {
			offsetY = offsetY - 11;
			goalOffsetY = goalOffsetY - 11;
			tileY++;
		}

		updateFrameOffset();
		return false;
	}
	
	/**
	 * Applies the effect of the command just completed, then always advances the script; with
	 * order 0 it only advances.
	 */
	private void finishCommand() {
		if(order != 0) {
			int kindBits = ResourcePool.getKindBits(order);
			int kind = ResourcePool.getKind(order);
			int count = ResourcePool.getCount(order);
			switch(kindBits) {
				case 0x80000000:
					if(target != null && target == world.getBuildingAt(target.getGridX(), target.getGridY())) {
						Building source = target;
						int taken = -1;
						if(source.hasOutput()) {
							// Takes the first slot with a nonzero low 16-bit amount, scanning from
							// the last; the amount is cleared but bits 0xff0000 stay, and the
							// source is re-claimed if it still holds resources.
							for(int slot = source.resourceStock.length; --slot >= 0;) {
								if((source.resourceStock[slot] & 0xffff) > 0) {
									taken = source.resourceStock[slot];
									source.resourceStock[slot] &= 0xff0000;
									source.board.releaseBuilding(source);
									if(source.totalResource() != 0)
										source.board.markClaimed(source);
									break;
								}
							}
						}
						value = taken;
						carriedState = value;
					} else {
						clearPending();
						tileX = home.getGridX();
						tileY = home.getGridY();
					}
					target = home;
					break;
				case 0x90000000:
					waitTicks = Util.randomRange(2, 15) * 5;
					removeFromGrid();
					break;
				case 0x91000000:
					world.effects.removeElement(this);
					removeFromGrid();
					break;
				case 0x02000000:
					tileX = home.getGridX();
					tileY = home.getGridY();
					break;
				case 0x03000000:
					tileX = target.getGridX();
					tileY = target.getGridY();
					break;
				case 0x10000000:
				case 0x11000000:
				case 0x12000000:
				case 0x30000000:
				case 0x31000000:
					carriedState = 0;
					break;
				case 0x20000000: {
					// Delivers and flags the target's slot when less than count is left: 0 if some
					// remains, 1 if none.
					int left = target.takeResource(kind, count);
					carriedState = 0;
					if(left < count)
						target.putSlot(ResourcePool.getTargetKind(kind), left != 0 ? 0 : 1);
					break;
				}
				case 0x21000000:
				case 0x22000000: {
					// value drops by the delivered count, clamped at zero, so a script can loop
					// with a conditional jump until value reaches 0.
					value -= ResourcePool.getCount(carriedState);
					value = Math.max(value, 0);
					int left = target.takeResource(ResourcePool.getKind(carriedState), ResourcePool.getCount(carriedState));
					carriedState = 0;
					if(left < count)
						target.putSlot(ResourcePool.getTargetKind(kind), left != 0 ? 0 : 1);
					break;
				}
				case 0x23000000:
					ResourcePool.addClamped(kind, count);
					carriedState = 0;
					break;
				case 0x40000000:
					// Flagging the part with 0x80 hides it from later 0x04000000 searches for an
					// unflagged part; 0x41000000 clears the flag again except for kinds 37 and 38.
					if(targetObject != null && (targetObject.kind & 0xf0) == 32) {
						targetObject.flags |= 0x80;
						targetObject.size = 0;
					}
					break;
				case 0x41000000:
					switch(targetObject.kind) {
						case 37:
							targetObject.size = 0;
							targetObject.spriteIndex = 0;
							break;
						case 38:
							break;
						default:
							targetObject.flags &= ~0x80;
							targetObject.size = 0;
							targetObject.spriteIndex = 0;
							break;
					}
					break;
				case 0x42000000:
					carriedState = 0;
					break;
				case 0x71000000:
					target.setMode(0);
					target = null;
					break;
				default:
					break;
			}
		}
		nextWaypoint();
	}
	
	/**
	 * One simulation tick. In idle states it runs the current script command, walks home if there
	 * is no script, or waits in state 1 once home.
	 */
	public final void update() {
		boolean commandFinished;
		if(waitTicks != 0) {
			waitTicks--;
			if(waitTicks > 0) {
				return;
			}
			waitTicks = 0;
		}
		commandFinished = false;
		switch(state) {
			case 0:
			case 9:
			case 10:
				if(waypoints != null) {
					order = waypoints[waypointIndex];
					executeCommand();
					return;
				} else if(tileX != home.getGridX()
					|| tileY != home.getGridY()) {
					walkTo(home);
					return;
				}
				/* wait at home until relocated */
				setState(1);
				return;
			case 1:
				if(waypoints != null) {
					setState(0);
					order = waypoints[waypointIndex];
					executeCommand();
				}
				return;
			case 2:
				// A route object with no path moves to state 11, which re-plans toward the route's
				// last tile on the next tick.
				if(route != null && !route.hasPath()) {
					setState(11);
				} else {
					// Unlinking before the move and relinking after keeps the grid cell in step
					// with tileX and tileY changed by stepAlongRoute; a finished walk leaves the
					// grid until a later setState relinks it.
					removeFromGrid();
					if(offsetX == goalOffsetX
						&& offsetY == goalOffsetY
						&& stepAlongRoute()) {
						commandFinished = true;
					} else {
						// One offset unit per axis per tick, so a straight tile takes 11 ticks.
						if(offsetX < goalOffsetX)
							offsetX++;
						else if(offsetX > goalOffsetX)
							offsetX--;
						if(offsetY < goalOffsetY)
							offsetY++;
						else if(offsetY > goalOffsetY)
							offsetY--;
						if(drift > 0)
							drift--;
						else if(drift < 0)
							drift++;
						addToGrid();
					}
				}
				if(commandFinished)
					break;
				return;
			case 3:
			case 4:
			case 5:
			case 6:
				break;
			case 11:
				pathTo(route.xs.last(), route.ys.last());
				return;
			default:
				return;
		}
		finishCommand();
	}
	
	/**
	 * Maps tile offsets to isometric pixels: offsetX 11 gives drawSX = ox + 33 and drawSY = oy -
	 * 16; offsetY -11 gives offSY -17, so drawSX = ox - 34 and drawSY = oy - 17.
	 */
	public final void draw(Graphics g, int ox, int oy) {
		int offSX = offsetX * 66 / 2 / 11;
		int offSY = offsetY * 34 / 2 / 11;
		/* in-tile offset */
		int drawSY = oy + offSY - offSX / 2;
		int drawSX = ox + offSX + (offSY << 1);
		Gfx.drawSprite(g, drawSX, blocked ? drawSY - 17 : drawSY, sprite, frameOffset + animator.frame);
		return;
	}
	
	/**
	 * The same array is a no-op; a new one first keeps or forms a delivery order for carried
	 * goods, then restarts at index 0 and forgets targetObject.
	 */
	public final void setWaypoints(int[] list) {
		if(waypoints == list) {
			return;
		}
		clearPending();
		waypoints = list;
		waypointIndex = 0;
		targetObject = null;
		return;
	}
	
	public final void removeFromGrid() {
		if(cellX == Integer.MIN_VALUE) return;
		// A null cell head means there is nothing to unlink; the links and sentinel are reset in
		// every case.
		if(world.actorGrid[cellX][cellY] != null) {
			if(prevInCell != null) {
				prevInCell.nextInCell = nextInCell;
			} else {
				world.actorGrid[cellX][cellY] = nextInCell;
			}
			if(nextInCell != null) {
				nextInCell.prevInCell = prevInCell;
			}
		}
		prevInCell = null;
		nextInCell = null;
		cellX = Integer.MIN_VALUE;
	}
	
	/**
	 * Wakes a person waiting in state 1; null selects world.homeBuilding.
	 */
	public final void setHome(Building b) {
		if(state == 1)
			setState(0);
		if(b != null) {
			home = b;
			return;
		} else {
			home = world.homeBuilding;
			return;
		}
	}
	
	/**
	 * Clearing the target mid-work in state 3 snaps the person to the old target's tile and drops
	 * the script.
	 */
	public final void setTarget(Building b) {
		if(target != null && b == null) {
			switch(state) {
				case 3:
					tileX = target.getGridX();
					tileY = target.getGridY();
					offsetX = 0;
					offsetY = 0;
			}
			setWaypoints((int[]) null);
		}
		target = b;
	}
}
