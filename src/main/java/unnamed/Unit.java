/*
 * A moving piece that travels between towns through a movement state machine driven by update:
 * DEPARTING walks five cells off its board, APPEARING slides across the world map to the target
 * town, RETURNING walks in from five cells out to the home cell, and DISAPPEARING plays an
 * animation before unregistering. Each arrival calls handleEvent, which resets moveState and picks
 * the next state, so moveTo starts a trip and update must run every tick to finish it. On return,
 * vehicles may create a building and hints can be queued before Wave.onEvent is told.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Unit extends Piece
{
	// Unit kinds
	public static final int VEHICLE = 0, SOLDIER = 1;

	// states
	private static final byte IDLE = 0, INCLUDED = 2;

	// movement states
	private static final byte DEPARTING = 1, RETURNING = 2,
							 APPEARING = 3, DISAPPEARING = 4;

	/**
	 * homeCol/homeRow are the cell the unit returns to; offsetX/offsetY are sub-cell offsets 0..10
	 * while walking and world-map offsets while APPEARING.
	 */
	public int homeRow, homeCol,
				offsetX, offsetY;
	/**
	 * Hold the destination cell while walking and the destination offsets while APPEARING.
	 */
	private int targetOffsetX, targetOffsetY;
	public byte kind;
	public GameMap target;
	/**
	 * frame is the walking direction index, and the animation frame while DISAPPEARING.
	 */
	private byte moveState, frame = 0;

	public Unit(final byte kind)
	{
		this(kind, IDLE);
	}

	public Unit(final byte kind, final byte state)
	{
		this.kind = kind;
		this.state = state;
	}

	/**
	 * Chooses the direction from which side of the anti-diagonal the cell lies on; e.g. with
	 * mapHeight 20, a DEPARTING unit at posX 5, posY 10 has 5 < 10 and gets frame 3.
	 */
	private void updateFrame()
	{
		switch (moveState)
		{
		case DEPARTING:
			if (posX < board.mapHeight - posY)
				frame = 3;
			else
				frame = 2;
			break;
		case RETURNING:
			if (targetOffsetX < board.mapHeight - homeRow)
				frame = 1;
			else
				frame = 0;
			break;
		}
	}

	private void handleEvent(final int firedEvent)
	{
		// Cleared first so an event that sets no new state leaves the unit IDLE.
		moveState = IDLE;		// reset movement state when receiving an event

		switch (firedEvent)
		{
		case DEPARTING:
			setState(APPEARING);
			break;
		case DISAPPEARING: // animation finished -> remove from game
			GameMap.unregisterUnit(this);
			break;
		case RETURNING:
			final GameMap bd = this.board;

			if (kind == VEHICLE)
			{
				// A vehicle returning to a board at mapLevel 1 creates building type 0 there and
				// then disappears.
				if (bd.mapLevel == 1)
				{
					bd.createBuilding((byte)0);
					releaseAll();
				}
			}

			switch (GameWorld.gameType)
			{
			// In game type 3, an INCLUDED soldier returning to town 0 at step 18 queues a run of
			// hints, adds a BUILT goal for target 4 and a UNITS goal needing one unit of kind 1
			// (SOLDIER), sets step 19 and unlocks entries 4 and 52; steps 19 and 22 only add a
			// hint pair while packWithAmount(0) exceeds 1000.
			case 3:
				if (kind == SOLDIER && state == INCLUDED)
				{
					final int town = GameWorld.indexOfTown(board);
					switch (town)
					{
					case 0:
					{
						switch (TaskQueue.step)
						{
						case 18:
						{
							final Hint hint1 = new Hint();
							hint1.addText(TextResources.getString(65654), 1, 0, 0);
							hint1.setLayer(91);
							HintQueue.enqueue(hint1);
							final Hint hint2 = new Hint();
							hint2.addText(TextResources.getString(65655), 1, 0, 0);
							hint2.setLayer(89);
							HintQueue.enqueue(hint2);
							final Hint hint3 = new Hint();
							hint3.addText(TextResources.getString(65656), 1, 0, 0);
							hint3.setLayer(91);
							HintQueue.enqueue(hint3);
							final Hint hint4 = new Hint();
							hint4.addText(TextResources.getString(65657), 1, 0, 0);
							hint4.setLayer(89);
							HintQueue.enqueue(hint4);
							final Hint hint5 = new Hint(16);
							hint5.addText(TextResources.getString(65658), 1, 0, 0);
							hint5.setLayer(91);
							HintQueue.enqueue(hint5);
							final Hint hint6 = new Hint(16);
							hint6.addText(TextResources.getString(65659), 1, 0, 0);
							hint6.setLayer(89);
							HintQueue.enqueue(hint6);
							final Hint hint7 = new Hint(18);
							hint7.addText(TextResources.getString(65660), 1, 0, 0);
							hint7.setLayer(93);
							HintQueue.enqueue(hint7);
							final Hint hint8 = new Hint(18);
							hint8.addText(TextResources.getString(65661), 1, 0, 0);
							hint8.setLayer(89);
							HintQueue.enqueue(hint8);
							final Hint hint9 = new Hint(18);
							hint9.addText(TextResources.getString(65662), 1, 0, 0);
							hint9.setLayer(93);
							HintQueue.enqueue(hint9);
							final Hint hint10 = new Hint(18);
							hint10.addText(TextResources.getString(65663), 1, 0, 0);
							hint10.setLayer(89);
							HintQueue.enqueue(hint10);
							final Hint hint11 = new Hint(18);
							hint11.addText(TextResources.getString(65664), 1, 0, 0);
							hint11.setLayer(93);
							HintQueue.enqueue(hint11);
							final Hint hint12 = new Hint(18);
							hint12.addText(TextResources.getString(65665), 1, 0, 0);
							hint12.setLayer(89);
							HintQueue.enqueue(hint12);
							final Hint hint13 = new Hint(18);
							hint13.addText(TextResources.getString(65666), 1, 0, 0);
							hint13.setLayer(93);
							HintQueue.enqueue(hint13);
							final Hint hint14 = new Hint(18);
							hint14.addText(TextResources.getString(65667), 1, 0, 0);
							hint14.setLayer(91);
							HintQueue.enqueue(hint14);
							final Hint hint15 = new Hint(18);
							hint15.addText(TextResources.getString(65668), 1, 0, 0);
							hint15.setLayer(89);
							HintQueue.enqueue(hint15);
							final Hint hint16 = new Hint(18);
							hint16.addText(TextResources.getString(65669), 1, 0, 0);
							hint16.setLayer(93);
							HintQueue.enqueue(hint16);

							final Hint tutText = new Hint();
							tutText.addText(TextResources.getString(65670), 1, 0, 0);
							tutText.setLayer(91);
							HintQueue.enqueue(tutText);
							tutText.margin = 10;

							final Hint settlerHint = new Hint();
							settlerHint.addText(TextResources.getString(65671), 1, 0, 0);
							settlerHint.setLayer(89);
							HintQueue.enqueue(settlerHint);
							settlerHint.margin = 20;

							final Requirement takeDown = new Requirement(Requirement.BUILT, 11, 65557, 4, null);
							TaskQueue.tasks.addElement(takeDown);
							final Requirement defend = new Requirement(Requirement.UNITS, 10, 65575, 1, new Integer(1));
							TaskQueue.tasks.addElement(defend);

							TaskQueue.step = 19;

							UpgradeTable.setUnlocked(4, true);
							UpgradeTable.setUnlocked(52, true);

							final Hint preBuild = new Hint();
							preBuild.addText(TextResources.getString(102), 1, 0, 0);
							HintQueue.enqueue(preBuild);

							break;
						}
						//  this is to notify that there is enough resources
						case 19:
						{
							if (ResourcePool.packWithAmount(0) > 1000)
							{
								final Hint info = new Hint();
								info.addText(TextResources.getString(65672), 1, 0, 0);
								info.setLayer(93);
								HintQueue.enqueue(info);
								final Hint tutText = new Hint(32);
								tutText.addText(TextResources.getString(65673), 1, 0, 0);
								tutText.setLayer(91);
								HintQueue.enqueue(tutText);
							}
							break;
						}
						case 22:
						{
							if (ResourcePool.packWithAmount(0) > 1000)
							{
								final Hint info = new Hint();
								info.addText(TextResources.getString(65672), 1, 0, 0);
								info.setLayer(93);
								HintQueue.enqueue(info);
								final Hint tutText = new Hint(32);
								tutText.addText(TextResources.getString(65673), 1, 0, 0);
								tutText.setLayer(91);
								HintQueue.enqueue(tutText);
							}
							break;
						}
						}
						break;
					}
					}
				}
				// In town 3 an INCLUDED soldier is removed on return.
				if (kind == SOLDIER && state == INCLUDED)
				{
					final int town = GameWorld.indexOfTown(board);
					switch (town)
					{
					case 3:
						releaseAll();
						break;
					}
				}
				break;
			default:
				break;
			}

			// Every return notifies Wave, including after a vehicle has started disappearing.
			Wave.onEvent(this, this.board);
			break;
		case APPEARING:
			setState(RETURNING);
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the byte order write produces; offsetX and offsetY are not stored and start at 0, and
	 * frame is recomputed from the loaded moveState.
	 */
	public static Unit read(final DataInputStream dis) throws IOException
	{
		final Unit unit = new Unit(dis.readByte());
		unit.state = dis.readByte();
		final byte targetID = dis.readByte();
		unit.target = (targetID == -1 ? null : GameWorld.getTown(targetID));
		unit.homeCol = dis.readByte();
		unit.homeRow = dis.readByte();
		final byte locationID = dis.readByte();
		unit.board = (locationID == -1 ? null : GameWorld.getTown(locationID));
		unit.posX = dis.readByte();
		unit.posY = dis.readByte();
		unit.targetOffsetX = dis.readByte();
		unit.targetOffsetY = dis.readByte();
		unit.moveState = dis.readByte();
		// Restores the carried amount into the slot for the unit's state, mirroring
		// amountAt(state) in write.
		unit.addAmount(dis.readByte(), unit.state);
		unit.updateFrame();
		return unit;
	}

	/**
	 * Sets moveState and lays out the leg it begins; board must be set for DEPARTING and
	 * APPEARING, and target for RETURNING, since their fields are read here.
	 */
	private void setState(final byte inState)
	{
		moveState = inState;
		switch (inState)
		{
		case DEPARTING:
			updateFrame();
			// Destination is five cells along the chosen direction from the current cell.
			targetOffsetX = posX + GameWorld.getDirectionDx(frame) * 5;
			targetOffsetY = posY + GameWorld.getDirectionDy(frame) * 5;
			offsetX = 0;
			offsetY = 0;
			break;
		case RETURNING:
			board = target;
			targetOffsetX = homeCol;
			targetOffsetY = homeRow;
			offsetX = 0;
			offsetY = 0;
			updateFrame();
			// Starts five cells out on the opposite side so walking along frame ends at home; if
			// the opposite direction has dx -1 and dy 0, home (5,10) starts at (0,10).
			posX = targetOffsetX + GameWorld.getDirectionDx(GameWorld.oppositeDirection(frame)) * 5;
			posY = targetOffsetY + GameWorld.getDirectionDy(GameWorld.oppositeDirection(frame)) * 5;
			break;
		case APPEARING:
			// World-map leg starts at the departed board's location and offset, 75 lower in Y,
			// heading for Y offset 100; board is cleared so the unit belongs to no town.
			posX = board.locationX;
			posY = board.locationY;
			offsetX = board.offsetX;
			offsetY = board.offsetY + 75;
			targetOffsetX = offsetX;
			targetOffsetY = 100;
			board = null;
			// snap to grid
			offsetX = offsetX / 4 << 2;
			offsetY = offsetY / 4 << 2;
			targetOffsetX = targetOffsetX / 4 << 2;
			targetOffsetY = targetOffsetY / 4 << 2;
			break;
		case DISAPPEARING:
			frame = 0;
			break;
		}
	}

	@Override
	public final int capacity()
	{
		// Idle soldiers carry 4, 5 once upgrade 4 is set, 6 once upgrade 5 is set; idle vehicles
		// carry 0; INCLUDED units carry 6.
		switch (state)
		{
		case IDLE:
			switch (kind)
			{
			case SOLDIER:
				return UpgradeTable.isSet(5) ? 6 :
					   (UpgradeTable.isSet(4) ? 5 : 4);
			}
			return 0;
		case INCLUDED:
			return 6;
		}
		return 0;
	}

	/**
	 * Maps direction 0..3 to a sprite frame base of 16, 32, 48 or 0; -1 for anything else.
	 */
	public final int getFrameOffset()
	{
		switch (frame)
		{
		case 0:
			return 16;
		case 1:
			return 32;
		case 2:
			return 48;
		case 3:
			return 0;
		}
		return -1;
	}

	@Override
	public final void paint(final javax.microedition.lcdui.Graphics g)
	{
	}

	public final void drawAt(final javax.microedition.lcdui.Graphics g, final int x, final int y)
	{
		switch (moveState)
		{
		case DISAPPEARING:
			Gfx.drawSprite(g, x, y, 185, frame);
			break;
		default:
			// The phase advances with gameTime and is shifted by posX so units in different
			// columns bob out of step; the folded value is doubled and divided by 65536 into a
			// whole-pixel Y offset.
			final int wave = Util.foldWave((((GameWorld.gameTime & 2047) * 205887 >> 10) + posX * 205887 / 5) % 411774);
			final int nx = wave << 1;
			final int div = nx / 65536;
			// Projects sub-cell offsets to the screen: cx is offsetX*3 and cy is offsetY*17/11,
			// e.g. offsetX 4 gives cx 12, shifting x by 12 and y by -6.
			final int cx = (offsetX * 66 / 2) / 11, cy = (offsetY * 34 / 2) / 11;
			Gfx.drawSprite(g,
				x + cx + (cy << 1),
				div + cy + y - cx / 2,
				getSpriteId(), getFrameOffset());
			if (assignment != null)
				assignment.draw(g, x, y);
			break;
		}
	}

	/**
	 * Every field is written as a byte, so cells, offsets and the amount must fit in -128..127.
	 */
	public final void write(final DataOutputStream dos) throws IOException
	{
		dos.writeByte(kind);
		dos.writeByte(state);
		dos.writeByte(GameWorld.indexOfTown(target));
		dos.writeByte(homeCol);
		dos.writeByte(homeRow);
		dos.writeByte(GameWorld.indexOfTown(this.board));
		dos.writeByte(posX);
		dos.writeByte(posY);
		dos.writeByte(targetOffsetX);
		dos.writeByte(targetOffsetY);
		dos.writeByte(moveState);
		dos.writeByte(amountAt(state));
	}

	@Override
	public final boolean fitsAt(final GameMap map, final int tileX, final int tileY)
	{
		// Cells outside the map always fit; inside, the tile must be plain.
		return !map.isInBounds(tileX, tileY) || map.tiles[tileX][tileY].isPlain();
	}

	public final int getSpriteId()
	{
		switch (kind)
		{
		case VEHICLE:
			return 176;
		case SOLDIER:
			return 177;
		}
		return -1;
	}

	/**
	 * Does nothing if already on that town; a unit with no board is between towns and switches
	 * straight to RETURNING, otherwise it records the new target and departs.
	 */
	public final void moveTo(final GameMap inTown)
	{
		if (inTown != this.board)
		{
			if (this.target != null)
				this.target.removeUnit(this);
			inTown.placeUnit(this);
			if (this.board == null)
			{			// rearrange return point
				this.board = inTown;
				this.targetOffsetX = this.homeCol;
				this.targetOffsetY = this.homeRow;
				setState(RETURNING);
			}
			else
			{
				this.target = inTown;
				setState(DEPARTING);
			}
		}
	}

	@Override
	public final void releaseAll()
	{
		super.releaseAll();
		// DISAPPEARING resets frame to 0 so update can run the removal animation.
		setState(DISAPPEARING);
	}

	public final boolean isIdle()
	{
		return moveState == IDLE;
	}

	@Override
	public final boolean place()
	{
		return true;
	}

	/**
	 * Advances one tick of the current leg; moveState IDLE does nothing.
	 */
	public final void update()
	{
		switch (moveState)
		{
		case DISAPPEARING:
			frame++;
			// Ends one frame before the sprite's frame count, then handleEvent unregisters the
			// unit.
			if (frame >= Gfx.getSpriteAttr(185, 2) - 1)
				handleEvent(moveState);
			break;
		case DEPARTING:
		case RETURNING:
			// move one step in the current direction
			offsetX = offsetX + GameWorld.getDirectionDx(frame);
			offsetY = offsetY + GameWorld.getDirectionDy(frame);
			// Carries sub-cell overflow into the cell: offsetX 10 plus dx 1 gives 11, so offsetX
			// becomes 0 and posX grows by 1.
			if (offsetX >= 11)
			{
				offsetX -= 11;
				posX++;
			}
			if (offsetX < 0)
			{
				offsetX += 11;
				posX--;
			}

			if (offsetY >= 11)
			{
				offsetY -= 11;
				posY++;
			}
			if (offsetY < 0)
			{
				offsetY += 11;
				posY--;
			}

			// DEPARTING ends on entering the target cell; RETURNING also needs both offsets back
			// at 0 so the unit stops exactly on the cell origin.
			if (posX == targetOffsetX && posY == targetOffsetY && (moveState == DEPARTING || offsetX == 0 && offsetY == 0))
				handleEvent(moveState);
			break;
		case APPEARING:
			// Re-plans only once the current offset target is reached; offsets of 100 and -100
			// mark crossing into the next world cell, where 100 wraps to -100 with the cell index
			// moved on.
			if (offsetX == targetOffsetX && offsetY == targetOffsetY)
			{
				if (posX != target.locationX || posY != target.locationY)
				{
					if (offsetX == 100)
					{
						offsetX = -100;
						targetOffsetX = -100;
						posX++;
					}
					if (offsetY == 100)
					{
						offsetY = -100;
						targetOffsetY = -100;
						posY++;
					}
				}

				if (posX == target.locationX + 1 && offsetX == -100)
				{
					offsetX = 100;
					targetOffsetX = 100;
					posX--;
				}

				if (posY == target.locationY + 1 && offsetY == -100)
				{
					offsetY = 100;
					targetOffsetY = 100;
					posY--;
				}

				// At the destination cell, finish by sliding to the town's snapped offset and fire
				// the arrival event when it is reached.
				if (posX == target.locationX && posY == target.locationY)
				{
					if (offsetY == -100)
						targetOffsetY = 100;
					else
					{
						targetOffsetX = target.offsetX / 4 << 2;
						targetOffsetY = (target.offsetY + 75) / 4 << 2;
						if (offsetX == targetOffsetX && offsetY == targetOffsetY)
						{
							handleEvent(moveState);
							break;
						}
					}
				}
				else
				{
					// Otherwise steer toward the destination, X before Y, stepping a cell back
					// when the target lies at a lower index.
					if (offsetX != -100)
						targetOffsetX = target.locationX <= posX ? -100:100;
					else
						if (posX < target.locationX)
							targetOffsetX = 100;
						else
							if (posX > target.locationX)
							{
								posX--;
								offsetX = 100;
								targetOffsetX = -100;
							}
							else
								if (posY < target.locationY)
									targetOffsetY = 100;
								else
									if (posY > target.locationY)
									{
										posY--;
										offsetY = 100;
										targetOffsetY = -100;
									}
				}
			}
			// Moves 4 per tick along one axis only, X before Y.
			if (targetOffsetX < offsetX)
			{
				offsetX -= 4;
				break;
			}
			if (targetOffsetX > offsetX)
			{
				offsetX += 4;
				break;
			}
			if (targetOffsetY < offsetY)
			{
				offsetY -= 4;
				break;
			}
			if (targetOffsetY > offsetY)
				offsetY += 4;
			break;
		}
	}
}
