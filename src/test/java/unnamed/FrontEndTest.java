/*
 * Screen-level tests on the one MicroEmulator instance that Play.start brings up, once for every
 * test class through Play's started flag. Each test drives HG through Play.command or
 * HG.handleCommand, then reads the screen state, world and record stores that follow. State 13 is
 * the screen Play.mainMenu waits for. Record store 2 holds a saved campaign and store 3 a saved
 * free play game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import game.HG;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrontEndTest {

	@BeforeClass
	public static void start() throws Exception {
		Play.start();
	}

	/**
	 * The item is cast to TextItem, so the index must be one that holds text.
	 */
	private static String text(Menu menu, int item) {
		return ((TextItem) menu.getItem(item)).text;
	}

	@Test
	public void startShowsTheMainMenuFromTheGamesData() {
		// firstMenu was captured once by Play.start, before any test changed screens.
		assertEquals("Play Settings Help About Exit", String.join(" ", Play.firstMenu));
		assertTrue(Gfx.isLoaded(185));
		assertTrue(Gfx.getSpriteWidth(2) > 0);
		assertEquals(0xFFD040, Gfx.getPaletteColor(22));
		assertEquals(30, Sound.soundCount);
	}


	@Test
	public void campaignLevelOneStartsWithItsTownHallAndFirstGoal() throws Exception {
		GameMap town = Play.level1();
		assertEquals(0, GameWorld.gameType);
		assertEquals(1, GameWorld.getTownCount());
		assertNotNull(town.homeBuilding);
		assertEquals(1, TaskQueue.tasks.size());
		assertEquals(1, TaskQueue.step);
	}

	@Test
	public void savedCampaignComesBackOnContinue() throws Exception {
		GameMap town = Play.level1();
		// Play.build returns null when placing is refused, so a non-null result proves the town
		// changed before it is saved.
		assertNotNull(Play.build(town, 1));
		int buildings = town.structures.size();
		int money = ResourcePool.getAmount(0);
		int step = TaskQueue.step;
		// Command 24 writes the game to record store 2 and leads back to state 13, and command 35
		// then loads it again.
		Play.command(24, 0);
		assertTrue(Util.recordStoreExists(2));
		Play.until(() -> HG.currentScreen() != null && HG.currentScreen().state == 13);
		Play.command(35, 0);
		assertEquals(1, GameWorld.getTownCount());
		assertEquals(buildings, GameWorld.getCurrentTown().structures.size());
		assertEquals(money, ResourcePool.getAmount(0));
		// The step may have moved on after loading, so it is only required not to have gone back.
		assertTrue(TaskQueue.step >= step && TaskQueue.tasks.size() > 0);
	}

	@Test
	public void freePlayBuildsTheWorldFromItsOptionsAndContinues() throws Exception {
		GameMap town = Play.freePlay(3, 0, 0);
		assertEquals(-1, GameWorld.gameType);
		assertEquals(3, GameWorld.getTownCount());
		int width = GameWorld.getTown(1).mapWidth;
		// Map size option 0 gave town 1 a width of 18 to 20, and that width has to survive the
		// save and reload.
		assertTrue(width >= 18 && width <= 20);
		// a unit in a fight is saved with it
		Play.stock();
		assertNotNull(Play.build(town, 3));
		HG.handleCommand(9, 0);
		((Unit) GameMap.getAllUnits().lastElement()).addAmount(1, 2);

		Play.command(24, 0);
		assertTrue(Util.recordStoreExists(3));
		Play.until(() -> HG.currentScreen() != null && HG.currentScreen().state == 13);
		// Command 34 loads the free play save that command 24 put in store 3.
		Play.command(34, 0);
		assertEquals(-1, GameWorld.gameType);
		assertEquals(3, GameWorld.getTownCount());
		assertEquals(width, GameWorld.getTown(1).mapWidth);
		boolean fighting = false;
		for (Object unit : GameMap.getAllUnits())
			fighting |= ((Unit) unit).assignment != null;
		assertTrue(fighting);
	}

	@Test
	public void settingsAreKeptOrRestored() throws Exception {
		Play.mainMenu();
		Play.command(0x4019, 0);
		assertEquals(25, HG.currentScreen().state);
		HG.setOption(5, 30);
		Play.command(4098, 0);
		// Nulling the private options field makes getOption read the stored values again, so the
		// 30 must have been written by command 4098.
		java.lang.reflect.Field options = HG.class.getDeclaredField("options");
		options.setAccessible(true);
		options.set(null, null);
		assertEquals(30, HG.getOption(5));

		Play.command(0x4019, 0);
		HG.setOption(5, 70);
		// Command 4099 drops the change to 70, brings back the stored 30 and returns to state 13.
		Play.command(4099, 0);
		assertEquals(30, HG.getOption(5));
		assertEquals(13, HG.currentScreen().state);
	}

	@Test
	public void aboutShowsTheVersionOfTheAppProperties() throws Exception {
		Play.mainMenu();
		Play.command(0x401A, 0);
		assertEquals(26, HG.currentScreen().state);
		// Item 3 shows the version from run/game.jad, the properties file Play.start passes to the
		// emulator.
		assertEquals("1.0.0", text(HG.currentScreen(), 3));
	}

	@Test
	public void aMenuWithNoItemsTakesItsKeys() {
		Menu menu = new Menu(17);
		assertEquals(0, menu.getItemCount());
		assertFalse(menu.handleKey(5, false));
	}

	@Test
	public void hintsAdvanceOneAtATime() throws Exception {
		Play.mainMenu();
		// Deleting store 2 makes command 21 start the campaign anew, with its intro hints queued.
		Util.deleteRecordStore(2);
		Play.command(21, 0);
		Play.pause();
		Hint first = HintQueue.getCurrent();
		assertNotNull(first);
		// commitAll moves the queue past the shown hint, so the current hint changes.
		Hint.commitAll();
		assertTrue(HintQueue.getCurrent() != first);
	}
}
