/*
 * Tests of the player's town actions on campaign level 1, which @Before restarts for each test;
 * some tests switch to free play. Most actions go through HG.handleCommand with a building's
 * packed grid position from at, or through MapInputHandler presses placed by tap. tap uses the
 * isometric grid, where tile (x, y) is drawn at ((x + y)·33, (y − x)·17) less the camera. Tests
 * that need the game loop's own movement call Play.resume and wait with Play.until. Each test then
 * checks the resources, structures, units or screen id left behind.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import game.HG;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TownJobsTest {

	private GameMap town;

	@BeforeClass
	public static void start() throws Exception {
		Play.start();
	}

	@Before
	public void level1() throws Exception {
		town = Play.level1();
	}

	/** Taps the tile (x, y) of the town at the centre of its drawn ground sprite. */
	private static void tap(GameMap town, int x, int y, boolean drag) {
		// Attributes 5 and 6 of sprite 20 offset the ground sprite from the tile origin, and
		// adding half its size hits its centre. With the camera at 0, tile (1, 2) gives px = 99
		// plus that offset.
		int px = (x + y) * 33 - town.cameraX + Gfx.getSpriteAttr(20, 5) + Gfx.getSpriteWidth(20) / 2;
		int py = (y - x) * 17 - town.cameraY + Gfx.getSpriteAttr(20, 6) + Gfx.getSpriteHeight(20) / 2;
		// A drag sends the point with zero deltas; otherwise the point is sent as a press.
		if (drag)
			MapInputHandler.handleDrag(px, py, 0, 0);
		else
			MapInputHandler.handlePress(px, py, true, false);
	}

	private int count(int kind) {
		int n = 0;
		for (int x = 0; x < town.mapWidth; x++)
			for (int y = 0; y < town.mapHeight; y++)
				if (town.objects[x][y] != null && (kind < 0 ? town.objects[x][y].structure == null : town.objects[x][y].kind == kind))
					n++;
		return n;
	}

	private static int at(Building b) {
		// x goes in the high 16 bits and y in the low, the argument form that commands 5 to 8 and
		// 15 take here.
		return b.getGridX() << 16 | b.getGridY();
	}

	@Test
	public void buildingPaysItsCostAndIsRefusedWhenShort() {
		int money = ResourcePool.getAmount(0);
		// The cost is the count of the first scaled entry for type 5 at level 0, and building
		// takes exactly that from money.
		int cost = ResourcePool.getCount(UpgradeTable.getScaledEntries(5, 0)[0]);
		assertNotNull(Play.build(town, 5));
		assertEquals(money - cost, ResourcePool.getAmount(0));

		// With money set to 0 the build is refused, nothing is added and the screen shows text
		// 125.
		ResourcePool.setAmounts(new int[] { 0 });
		int count = town.structures.size();
		assertNull(Play.build(town, 5));
		assertEquals(count, town.structures.size());
		assertEquals(TextResources.getString(125), ((TextWidget) HG.currentScreen().getItem(0)).getText());
	}

	@Test
	public void upgradeRaisesTheLevelAndPays() {
		Building house = Play.build(town, 1);
		Play.stock();
		// getAmount reads the kind packed in the entry and getCount its amount; command 6 raises
		// the house to level 1 and takes that cost.
		int cost = UpgradeTable.getScaledEntries(1, 1)[0];
		int before = ResourcePool.getAmount(cost);
		HG.handleCommand(6, at(house));
		assertEquals(1, house.level);
		assertEquals(before - ResourcePool.getCount(cost), ResourcePool.getAmount(cost));
	}

	@Test
	public void demolishClearsTheBuilding() {
		Building mill = Play.build(town, 5);
		int count = town.structures.size();
		// Command 5 demolishes: the structure count drops by one and the tile no longer holds a
		// building.
		HG.handleCommand(5, at(mill));
		assertEquals(count - 1, town.structures.size());
		assertNull(town.getBuildingAt(mill.getGridX(), mill.getGridY()));
	}

	@Test
	public void demolishedFieldsLeaveTheDailyGrowth() {
		Play.stock();
		Building farm = Play.build(town, 8);
		// Building type 8 puts work into eventQueue, and demolishing it removes all of that work.
		assertTrue(town.eventQueue.size() > 0);
		HG.handleCommand(5, at(farm));
		assertEquals(0, town.eventQueue.size());
	}

	@Test
	public void switchingOffAndOnStopsAndRestartsTheBuilding() {
		Building mill = Play.build(town, 5);
		// Command 8 switches the building off and command 7 switches it on again.
		HG.handleCommand(8, at(mill));
		assertFalse(mill.active);
		HG.handleCommand(7, at(mill));
		assertTrue(mill.active);
	}

	@Test
	public void recruitedUnitReachesAnotherTown() throws Exception {
		town = Play.freePlay(2, 0, 0);
		Play.stock();
		assertNotNull(Play.build(town, 3));
		int units = GameMap.getAllUnits().size();
		// Command 9 recruits one unit on the current town.
		HG.handleCommand(9, 0);
		assertEquals(units + 1, GameMap.getAllUnits().size());
		Unit unit = (Unit) GameMap.getAllUnits().lastElement();
		assertEquals(town, unit.board);

		GameMap other = GameWorld.getTown(1);
		MapInputHandler.setHoverTarget(unit);
		// With the unit hovered, command 30 with argument 1 sends it to town 1, and the loop has
		// to run for the unit to arrive.
		HG.handleCommand(30, 1);
		assertEquals(other, unit.target);
		Play.resume();
		Play.until(() -> unit.board == other);
	}

	@Test
	public void marketTradesGoodsAgainstMoney() {
		HG.handleCommand(0x3009, 0);
		// Key 6 on the screen that 0x3009 opens leads to screen 10. Keys 4 then 6 buy wood for
		// money, and keys 6, 3, 3, 6 sell it.
		MenuScreen.handleKey(6, false);
		assertEquals(10, HG.getScreenId());
		int wood = 1 << 16;
		int goods = ResourcePool.getAmount(wood), money = ResourcePool.getAmount(0);
		MenuScreen.handleKey(4, false);
		MenuScreen.handleKey(6, false);
		assertTrue(ResourcePool.getAmount(wood) > goods);
		assertTrue(ResourcePool.getAmount(0) < money);

		goods = ResourcePool.getAmount(wood);
		money = ResourcePool.getAmount(0);
		MenuScreen.handleKey(6, false);
		MenuScreen.handleKey(3, false);
		MenuScreen.handleKey(3, false);
		MenuScreen.handleKey(6, false);
		assertTrue(ResourcePool.getAmount(wood) < goods);
		assertTrue(ResourcePool.getAmount(0) > money);
	}

	@Test
	public void taxLevelsChangeTheDailyIncome() {
		Play.build(town, 1);
		// The population stats give the daily update something to tax. The slider on command 12's
		// screen is set to twice levels[0], command 13 applies it, and income rises.
		town.populationStats[0][0] = 400;
		GameWorld.runDailyUpdate();
		int income = GameWorld.dailyIncome;
		HG.handleCommand(12, 0);
		((RangeSlider) HG.currentScreen().getItem(0)).setValue(GameWorld.levels[0] * 2);
		HG.handleCommand(13, 0);
		assertTrue(GameWorld.dailyIncome > income);
	}

	@Test
	public void fullStoreRaisesANotificationThatLeadsToTheMarket() {
		UpgradeTable.setUnlocked(48, true);
		UpgradeTable.setUnlocked(56, true);
		ResourcePool.recalcResourceCap();
		// With upgrades 48 and 56 unlocked and wood filled to the cap, the popup screen opens as
		// screen 9.
		ResourcePool.addClamped(1 << 16, ResourcePool.resourceCap);
		assertEquals(ResourcePool.resourceCap, ResourcePool.getAmount(1 << 16));
		PopupManager.openPopupScreen();
		assertEquals(9, HG.getScreenId());
	}

	@Test
	public void troopsTakeAnEnemyBuildingAndTheResultIsShown() throws Exception {
		Play.freePlay(2, 0, 1);
		Building enemy = null;
		for (Object o : GameWorld.getTown(1).structures)
			if (((Building) o).state == 2)
				enemy = (Building) o;
		assertNotNull(enemy);
		// tileVariants counts town 1's buildings by type and level, and taking the building adds
		// one to its entry.
		int[] counted = GameWorld.getTown(1).tileVariants[enemy.buildingType];
		int before = counted[enemy.level];
		enemy.addAmount(5, 0);
		assertNotNull(enemy.assignment);
		// Five troops of kind 0 start a fight. Each round moves ticks on by 2400 and runs all
		// assignments, for at most 100 rounds.
		for (int round = 0; round < 100 && enemy.assignment != null; round++) {
			GameWorld.ticks += 2400;
			Assignment.tickAll();
		}
		assertEquals(0, enemy.state);
		assertEquals(before + 1, counted[enemy.level]);
		assertEquals(TextResources.getString(55), Play.hintText());
	}

	@Test
	public void aFightWithNoSideLeftGivesTheBuildingBack() {
		Building mill = Play.build(town, 5);
		int counted = town.tileVariants[5][0];
		// One unit of kind 1 starts a fight that takes the mill out of tileVariants[5][0] until
		// the fight ends.
		mill.addAmount(1, 1);
		assertEquals(counted - 1, town.tileVariants[5][0]);
		for (int round = 0; round < 5 && mill.assignment != null; round++) {
			GameWorld.ticks += 2400;
			Assignment.tickAll();
		}
		assertNull(mill.assignment);
		assertEquals(counted, town.tileVariants[5][0]);
	}

	@Test
	public void roadJoinsTheTwoTappedTiles() {
		int x = town.homeBuilding.getGridX(), y = town.homeBuilding.getGridY();
		HG.handleCommand(4, 0);
		// The town hall stands on a border, so the road is looked for on both of its sides, between
		// walkable tiles that take a road.
		int d = 2, e = y < 3 ? 3 : -3;
		// d runs 2, −2, 3, −3, 4 and so on, as a positive d flips sign and a negative d becomes 1
		// − d. e is +3 when the hall's row is below 3 and −3 otherwise, so the second tile keeps a
		// row of 0 or more.
		while (!roadFits(x + d, y) || !roadFits(x + d, y + e) || BoardPath.findPath(town, x + d, y, x + d, y + e, 2) == null)
			d = d > 0 ? -d : 1 - d;
		tap(town, x + d, y, false);
		tap(town, x + d, y + e, false);
		// updateTool(6) commits the road and returns to screen 1, and both tapped tiles become
		// kind 192.
		MapInputHandler.updateTool(6);
		assertEquals(1, HG.getScreenId());
		assertEquals(192, town.objects[x + d][y].kind);
		assertEquals(192, town.objects[x + d][y + e].kind);
	}

	private boolean roadFits(int x, int y) {
		// A tile takes a road when it is walkable and a fresh sign tile fits there.
		return town.isWalkable(x, y) && Tile.createSign().fitsAt(town, x, y);
	}

	@Test
	public void upRightDragScrollsTheMap() throws Exception {
		Play.resume();
		// The loop is resumed so that it handles pointer input. Codes 2, 3 and 1 follow in that
		// order, moving up and right from (60, 250) to (180, 130).
		PointerInput.onPointer(60, 250, 2);
		Thread.sleep(200);
		int x = town.cameraX, y = town.cameraY;
		PointerInput.onPointer(180, 130, 3);
		Play.until(() -> town.cameraX != x || town.cameraY != y);
		PointerInput.onPointer(180, 130, 1);
	}

	/** Taps slot j of the action menu's arm twice where it is drawn, which must be on the canvas. */
	private static void tapSlot(int arm, int j) {
		int w = Gfx.getSpriteWidth(117), h = Gfx.getSpriteHeight(117);
		// Slot j of an arm lies j + 1 sprite-123 sizes from the centre along the arm's direction.
		// The vertical centre starts at (height − 2h − height of sprite 9) / 2.
		int x = Gfx.width / 2 + GameWorld.getDirectionDx(arm) * (j + 1) * Gfx.getSpriteWidth(123);
		int y = (Gfx.height - 2 * h - Gfx.getSpriteHeight(9)) / 2 + GameWorld.getDirectionDy(arm) * (j + 1) * Gfx.getSpriteHeight(123);
		// The slot's box must lie within the canvas, below sprite 126's height and above the strip
		// sprite 9 takes at the bottom.
		assertTrue(x - w / 2 >= 0 && x + w / 2 <= Gfx.width);
		assertTrue(y - h / 2 >= Gfx.getSpriteHeight(126) && y + h / 2 <= Gfx.height - Gfx.getSpriteHeight(9));
		MenuScreen.handlePointer(x, y, true);
		MenuScreen.handlePointer(x, y, true);
	}

	@Test
	public void actionMenuSlotsAreTappedWhereTheyAreDrawn() {
		// With upgrades 55 to 60 unlocked, arm 0 slot 1 opens screen 9 and arm 1 slot 2 opens
		// screen 6.
		for (int upgrade = 55; upgrade <= 60; upgrade++)
			UpgradeTable.setUnlocked(upgrade, true);
		MenuScreen.openMenu(0);
		tapSlot(0, 1);
		assertEquals(9, HG.getScreenId());
		// The screen is set back to 1 before the menu is opened again.
		HG.setScreen(1);
		MenuScreen.openMenu(0);
		tapSlot(1, 2);
		assertEquals(6, HG.getScreenId());
	}

	@Test
	public void buildingGhostIsGrabbedAnywhereOnItsBox() throws Exception {
		// Command 3 with type 3 places a ghost Building in the private activeTool field.
		HG.handleCommand(3, 3);
		java.lang.reflect.Field tool = MapInputHandler.class.getDeclaredField("activeTool");
		tool.setAccessible(true);
		Building ghost = (Building) tool.get(null);
		int x = ghost.getGridX(), y = ghost.getGridY(), sprite = ghost.parts[0].spriteId;
		// three pixels inside the right edge of the drawn box, halfway up
		int px = (x + y) * 33 - town.cameraX + Gfx.getSpriteWidth(sprite) / 2 + Gfx.getSpriteAttr(sprite, 5) - 3;
		int py = (y - x) * 17 - town.cameraY - Gfx.getSpriteHeight(sprite) / 2 + Gfx.getSpriteAttr(sprite, 6);
		MapInputHandler.handlePress(px, py, true, false);
		// A 66-pixel drag, two steps of 33, moves the ghost to another tile.
		MapInputHandler.handleDrag(px + 66, py, 0, 0);
		assertTrue(ghost.getGridX() != x || ghost.getGridY() != y);
	}

	@Test
	public void clearingAnAreaRemovesWhatStandsInIt() {
		int loose = count(-1);
		// Command 0x3006 selects the area from tile (0, 0) to the far corner by a press and then a
		// drag. Committing with updateTool(6) returns to screen 1 and leaves fewer loose objects.
		HG.handleCommand(0x3006, 0);
		tap(town, 0, 0, false);
		tap(town, town.mapWidth - 1, town.mapHeight - 1, true);
		MapInputHandler.updateTool(6);
		assertEquals(1, HG.getScreenId());
		assertTrue(count(-1) < loose);
	}

	@Test
	public void objectivesListTheGoals() throws Exception {
		HG.handleCommand(11, 0);
		// Command 11 shows the first goal with its progress, 0 of 1.
		assertEquals("Build Hut (0/1)", Play.hintText());
	}

	@Test
	public void worldMapEntersTheChosenTown() throws Exception {
		Play.freePlay(3, 0, 0);
		HG.handleCommand(0x3007, 0);
		// Command 0x3007 opens the world map as screen 7, which is painted once before any key is
		// pressed.
		assertEquals(7, HG.getScreenId());
		javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(Gfx.width, Gfx.height).getGraphics();
		BoardScreen.paint(g);
		// a drag during the slide to a town ends the slide, and the keys move on from there
		java.lang.reflect.Field selected = BoardScreen.class.getDeclaredField("selectedTown");
		selected.setAccessible(true);
		// Keys 2 to 5 are tried until one changes the selected town.
		for (int key = 2; key <= 5 && selected.get(null) == GameWorld.getCurrentTown(); key++)
			BoardScreen.keyPressed(key);
		Object slid = selected.get(null);
		BoardScreen.onDrag(10, 10, 0, 0);
		BoardScreen.paint(g);
		for (int key = 2; key <= 5 && selected.get(null) == slid; key++)
			BoardScreen.keyPressed(key);
		assertTrue(selected.get(null) != slid);
		HG.handleCommand(0x3007, 0);
		GameMap home = GameWorld.getCurrentTown();
		// Each key is followed by key 6 to enter the town; while the town stays the same, the map
		// is opened again for the next key.
		for (int key = 2; key <= 5 && GameWorld.getCurrentTown() == home; key++) {
			BoardScreen.keyPressed(key);
			BoardScreen.keyPressed(6);
			if (GameWorld.getCurrentTown() == home)
				HG.handleCommand(0x3007, 0);
		}
		assertTrue(GameWorld.getCurrentTown() != home);
		assertEquals(1, HG.getScreenId());
	}

	@Test
	public void disbandedUnitLeaves() throws Exception {
		Play.stock();
		assertNotNull(Play.build(town, 3));
		HG.handleCommand(9, 0);
		Unit unit = (Unit) GameMap.getAllUnits().lastElement();
		// y is masked to 16 bits so that a negative value cannot spill into the x half. Command 10
		// disbands the unit there, and the running loop removes it.
		HG.handleCommand(10, unit.getGridX() << 16 | unit.getGridY() & 0xffff);
		Play.resume();
		Play.until(() -> !GameMap.getAllUnits().contains(unit));
	}

	@Test
	public void troopsAreStationedAndWithdrawn() throws Exception {
		Play.stock();
		Play.build(town, 3).addAmount(3, 0);
		Building hall = town.homeBuilding;
		MapInputHandler.setHoverTarget(hall);
		// On the hovered hall, command 12299 opens a screen where key 4 four times and then key 6
		// sends 3 troops. The troops stay pending until the loop delivers them.
		HG.handleCommand(12299, 0);
		for (int i = 0; i < 4; i++)
			MenuScreen.handleKey(4, false);
		MenuScreen.handleKey(6, false);
		assertEquals(3, town.countPendingAt(hall, 0));
		Play.resume();
		Play.until(() -> hall.amountAt(0) == 3);
		Play.pause();
		// Command 15 withdraws the troops, leaving 0.
		HG.handleCommand(15, at(hall));
		assertEquals(0, hall.amountAt(0));
	}

	@Test
	public void deliveriesAddUpAndFillNoMoreThanThePieceHolds() {
		Play.stock();
		Building fort = Play.build(town, 3), hall = town.homeBuilding;
		fort.addAmount(4, 0);
		hall.addAmount(2, 0);
		// fillFrom asks for 100 of kind 0, but only the capacity less the 2 already held becomes
		// pending.
		hall.fillFrom(100, 0);
		assertEquals(hall.capacity() - 2, town.countPendingAt(hall, 0));
		// Two jobs of 2 of kind 1 add up to 4 pending.
		assertTrue(town.queueBuildingJob(fort.getGridX(), fort.getGridY(), hall.getGridX(), hall.getGridY(), 2, 1));
		assertTrue(town.queueBuildingJob(fort.getGridX(), fort.getGridY(), hall.getGridX(), hall.getGridY(), 2, 1));
		assertEquals(4, town.countPendingAt(hall, 1));
	}
}
