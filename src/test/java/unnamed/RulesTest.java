/*
 * Unit tests of the game's rules and utilities, run in the same emulator as the other classes so
 * that record stores, resources and graphics tables are live. The first tests call static helpers
 * directly. From the resource tests on, each test first resets campaign level 1 through
 * Play.level1, or free play through Play.freePlay, and then works on the towns that result.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.util.NoSuchElementException;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest {

	@BeforeClass
	public static void start() throws Exception {
		Play.start();
	}

	@Test
	public void fixedPointMath() {
		// Angles use 512 steps per turn and results are 16.16 fixed point: 0 gives 65536 (1.0),
		// 256 (half a turn) gives -65536, and -1 wraps to 511.
		assertEquals(65536, Util.cosFixed(0));
		assertEquals(-65536, Util.cosFixed(256));
		assertEquals(Util.cosFixed(511), Util.cosFixed(-1));
		assertEquals(65536, Util.sinFixed(128));
		// With mode 0, t = 1 of 4 gives 100 + (200 − 100)·1/4 = 125. With mode 1, t = 0 gives the
		// start and t = 9, past n = 4, still gives the end.
		assertEquals(125, Util.interpolate(0, 100, 200, 1, 4));
		assertEquals(200, Util.interpolate(0, 100, 200, 4, 4));
		assertEquals(100, Util.interpolate(1, 100, 200, 0, 4));
		assertEquals(200, Util.interpolate(1, 100, 200, 9, 4));
		// 205887/65536 is about 3.1416, so foldWave goes from about +1.0 at 0 to about −1.0 there,
		// each within 200/65536.
		assertTrue(Math.abs(Util.foldWave(0) - 65536) < 200);
		assertTrue(Math.abs(Util.foldWave(205887) + 65536) < 200);
		assertEquals(3, Util.bitCount(0b1011));
		// 0 has no set bit and gives -1; 16 has only bit 4 set and gives 4.
		assertEquals(-1, Util.findNthSetBit(0));
		assertEquals(4, Util.findNthSetBit(16));
	}

	@Test
	public void recordStoresKeepWhatIsFlushed() throws Exception {
		// Nothing is pending at first, so the flush reports false; after the writes to store 9 it
		// reports true.
		assertFalse(Util.flushRecords());
		DataOutputStream out = Util.openRecordOutput(9);
		out.writeInt(123456);
		Util.writeIntArray(out, new int[] { 4, 5 });
		assertTrue(Util.flushRecords());
		assertTrue(Util.recordStoreExists(9));
		java.io.DataInputStream in = Util.openRecordInput(9);
		assertEquals(123456, in.readInt());
		assertArrayEquals(new int[] { 4, 5 }, Util.readIntArray(in));
		// Once the store is deleted, openRecordInput returns null instead of a stream.
		Util.deleteRecordStore(9);
		assertFalse(Util.recordStoreExists(9));
		assertNull(Util.openRecordInput(9));
	}

	@Test
	public void textsComeFromTheirTablesAndWrap() {
		assertEquals("Play", TextResources.getString(201));
		// The high 16 bits choose the text table and the low bits the index; index 500 of table 1
		// gives the empty string.
		assertEquals("Level", TextResources.getString(1 << 16 | 22));
		assertEquals("", TextResources.getString(1 << 16 | 500));
		javax.microedition.lcdui.Font font = Gfx.getFont(1);
		// Every wrapped line fits within the width of "one two three", and the explicit newline
		// splits even text that would fit in 200 pixels.
		String[] lines = TextResources.wrapLines("one two three four five six seven", font, font.stringWidth("one two three"));
		assertTrue(lines.length >= 3);
		for (String line : lines)
			assertTrue(font.stringWidth(line.trim()) <= font.stringWidth("one two three"));
		assertEquals(2, TextResources.wrapLines("up\ndown", font, 200).length);
	}

	@Test
	public void graphicsConfigFillsItsTables() throws Exception {
		Gfx.loadConfig("/c");
		assertEquals(0x87CEEB, Gfx.getPaletteColor(9));
		// A missing resource leaves the tables as /c filled them.
		Gfx.loadConfig("/missing");
		assertEquals(0x87CEEB, Gfx.getPaletteColor(9));
		assertEquals(6, Gfx.getSpriteAttr(26, 3));
		assertEquals(20, Gfx.getSpriteWidth(5));
		assertEquals(14, Gfx.getFontHeight(0));
	}

	@Test
	public void intListGrowsInsertsAndRemoves() {
		// Starting at capacity 1 forces the adds to grow the array. Trace: the adds give [0, 10,
		// 20, 30, 40], insert(99, 5) appends, insert(7, 0) puts 7 first and removeAt(1) drops the
		// 0.
		IntList list = new IntList(1, 0);
		for (int i = 0; i < 5; i++)
			list.add(i * 10);
		list.insert(99, 5);
		list.insert(7, 0);
		list.removeAt(1);
		assertEquals("[7, 10, 20, 30, 40, 99]", list.toString());
		assertEquals(7, list.first());
		assertEquals(99, list.last());
		assertEquals(2, list.indexOf(20));
		assertEquals(-1, list.indexOf(5));
		// Index 6 is one past the last of the six elements, so get throws.
		try {
			list.get(6);
			throw new AssertionError();
		} catch (ArrayIndexOutOfBoundsException expected) {
		}
		list.clear();
		try {
			// first on an emptied list throws NoSuchElementException.
			list.first();
			throw new AssertionError();
		} catch (NoSuchElementException expected) {
		}
	}

	@Test
	public void resourcesAreAffordedSpentAndCapped() throws Exception {
		Play.level1();
		// An entry packs the resource kind in the high 16 bits and the amount in the low 16, with
		// kind 0 read as money, so {300, wood | 50} sets 300 money and 50 wood.
		int wood = 1 << 16;
		ResourcePool.setAmounts(new int[] { 300, wood | 50 });
		assertTrue(ResourcePool.canAfford(new int[] { 200, wood | 50 }));
		// 51 wood is one more than is held, so the cost is refused even though the money suffices.
		assertFalse(ResourcePool.canAfford(new int[] { 200, wood | 51 }));
		ResourcePool.spend(new int[] { 200, wood | 20 });
		assertEquals(100, ResourcePool.getAmount(0));
		assertEquals(30, ResourcePool.getAmount(wood));
		ResourcePool.recalcResourceCap();
		int cap = ResourcePool.resourceCap;
		// addClamped returns what it actually added: holding 30 and adding cap stores cap and
		// returns cap − 30, and a further 5 adds 0.
		assertEquals(cap - 30, ResourcePool.addClamped(wood, cap));
		assertEquals(cap, ResourcePool.getAmount(wood));
		assertEquals(0, ResourcePool.addClamped(wood, 5));
	}

	@Test
	public void upgradesFollowTheirUnlockAndLevelRules() throws Exception {
		GameMap town = Play.level1();
		// Upgrade 0 is refused here. Upgrade 5 follows its unlock flag: locked it is refused,
		// unlocked it passes at level 0 but not at 3 or past its max level.
		assertFalse(UpgradeTable.canUpgrade(0, 0));
		UpgradeTable.setUnlocked(5, false);
		assertFalse(UpgradeTable.isUnlocked(5));
		assertFalse(UpgradeTable.canUpgrade(5, 0));
		UpgradeTable.setUnlocked(5, true);
		assertTrue(UpgradeTable.canUpgrade(5, 0));
		assertFalse(UpgradeTable.canUpgrade(5, 3));
		assertFalse(UpgradeTable.canUpgrade(5, UpgradeTable.getMaxLevel(5) + 1));
		// A running build timer blocks the upgrade, and the timer is set back to 0 afterwards.
		town.buildTimer = 1;
		assertFalse(UpgradeTable.canUpgrade(5, 0));
		town.buildTimer = 0;
	}

	@Test
	public void goalsAreMetByWhatTheTownHolds() throws Exception {
		GameMap town = Play.level1();
		// The first task of level 1 is met once a building of type 1 stands.
		Requirement home = (Requirement) TaskQueue.tasks.elementAt(0);
		assertFalse(home.isMet());
		Play.build(town, 1);
		assertTrue(home.isMet());
		// RESOURCE_HELD with 1<<16 | 900 needs 900 wood held: 100 fails and exactly 900 passes.
		Requirement wood = new Requirement(Requirement.RESOURCE_HELD, 10, 65562, 1 << 16 | 900, null);
		ResourcePool.setAmounts(new int[] { 1 << 16 | 100 });
		assertFalse(wood.isMet());
		ResourcePool.setAmounts(new int[] { 1 << 16 | 900 });
		assertTrue(wood.isMet());
	}

	@Test
	public void routesGoRoundWhatBlocksThem() throws Exception {
		GameMap town = Play.level1();
		Building home = town.homeBuilding;
		int x = home.getGridX(), y = home.getGridY();
		// A route from a tile to itself gives null rather than an empty path.
		assertNull(BoardPath.findPath(town, x, y, x, y, 2));
		BoardPath route = null;
		// d runs from 3 to 11 beside the town hall until both tiles, two rows apart, are walkable
		// and a path joins them.
		for (int d = 3; d < 12 && (route == null || !route.hasPath()); d++)
			if (town.isWalkable(x + d, y + 1) && town.isWalkable(x + d, y + 3))
				route = BoardPath.findPath(town, x + d, y + 1, x + d, y + 3, 2);
		assertNotNull(route);
		assertTrue(route.hasPath());
		for (int i = 0; i < route.xs.size(); i++)
			assertTrue(town.isWalkable(route.xs.get(i), route.ys.get(i)));
		// Mode 1 keeps to roads, of which the level has none, but may step onto its destination.
		int fromX = route.xs.get(0), fromY = route.ys.get(0), toX = route.xs.last(), toY = route.ys.last();
		// Between the same two ends mode 1 finds nothing, yet a single step to the route's next
		// tile succeeds.
		assertFalse(BoardPath.findPath(town, fromX, fromY, toX, toY, 1).hasPath());
		assertTrue(BoardPath.findPath(town, fromX, fromY, route.xs.get(1), route.ys.get(1), 1).hasPath());
		// A start off the map at x = -1 gives null.
		assertNull(BoardPath.findPath(town, -1, 0, x, y, 2));
	}

	@Test
	public void raidsLeaveTheEnemyTownOnlyWhenTheirDayComes() throws Exception {
		Play.freePlay(2, 0, 1);
		// Town 1's buildings in state 2 that have room are filled with kind 2, so the enemy town
		// has a yield.
		for (Object o : GameWorld.getTown(1).structures)
			if (((Building) o).state == 2 && ((Building) o).capacity() > 0)
				((Building) o).addAmount(((Building) o).capacity(), 2);
		assertTrue(GameWorld.getTown(1).sumResourceYield(2) > 0);
		int units = GameMap.getAllUnits().size();
		Wave.reset(3, 2, 40, 4, 8, 1, 20);
		Wave.setThresholds(0, 8);
		GameWorld.day += 3;
		Wave.tick();
		// Three days on, the wave has not left. One more day sends a unit in state 2 toward town
		// 0.
		assertEquals(units, GameMap.getAllUnits().size());
		GameWorld.day++;
		Wave.tick();
		assertTrue(GameMap.getAllUnits().size() > units);
		Unit raid = (Unit) GameMap.getAllUnits().lastElement();
		assertEquals(2, raid.state);
		assertEquals(GameWorld.getTown(0), raid.target);
	}
}
