package unnamed;

import game.HG;

/**
 * Runs the game as its host does, once for all tests: MicroEmulator starts the MIDlet headless,
 * with its device (240x320), its app properties and record stores in memory.
 */
final class Play {

	/**
	 * Guarded by the class lock in start, so the game is launched once per JVM however many test
	 * classes call start.
	 */
	private static boolean started;
	/** The texts of the first menu that the game showed. */
	static String[] firstMenu;

	static synchronized void start() throws Exception {
		if (!started) {
			started = true;
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--device",
					"device/device.xml", "--propertiesjad", "run/game.jad", "game.HG" });
			// The game runs in this JVM, so tests read and change its static state directly.
			until(() -> HG.currentScreen() != null && HG.currentScreen().state == 13);
			Menu menu = HG.currentScreen();
			firstMenu = new String[menu.getItemCount()];
			for (int i = 0; i < firstMenu.length; i++)
				firstMenu[i] = ((TextWidget) menu.getItem(i)).getText();
		}
	}

	/** Lets the game loop run again after pauseApp. */
	static void resume() throws Exception {
		java.lang.reflect.Method setPaused = HG.class.getDeclaredMethod("setPaused", boolean.class);
		setPaused.setAccessible(true);
		setPaused.invoke(null, false);
	}

	/** Leaves whatever runs for the main menu, as quitting does. */
	static void mainMenu() throws Exception {
		command(0x3000, 0);
		until(() -> HG.currentScreen() != null && HG.currentScreen().state == 13);
	}

	/** Pauses the game loop as pauseApp does, and waits for the frame in progress to end. */
	static void pause() throws Exception {
		java.lang.reflect.Field frameStart = HG.class.getDeclaredField("lastFrameTime");
		frameStart.setAccessible(true);
		HG.instance.pauseApp();
		long frame = frameStart.getLong(HG.instance);
		until(() -> frameStart.getLong(HG.instance) != frame);
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void until(Condition condition) throws Exception {
		// At most 300 polls, 100 ms apart, which is about 30 seconds before the wait fails.
		for (int i = 0; i < 300 && !condition.holds(); i++)
			Thread.sleep(100);
		// Checked once more, so a condition met during the last sleep still passes.
		if (!condition.holds())
			throw new AssertionError("timed out");
	}

	/**
	 * Runs a command as the menus do, and waits for the loading it starts to end. The game loop
	 * is held paused meanwhile, as it is when the command comes from its own input.
	 */
	static void command(int command, int key) throws Exception {
		pause();
		HG.handleCommand(command, key);
		resume();
		java.lang.reflect.Field loader = HG.class.getDeclaredField("loader");
		loader.setAccessible(true);
		// loader is null once the load has ended. The extra 200 ms gives the resumed loop time to
		// run.
		until(() -> loader.get(null) == null);
		Thread.sleep(200);
	}

	/** Starts campaign level 1 afresh, paused, with its intro hints read. */
	static GameMap level1() throws Exception {
		// A map now and then has no room for the town hall on its border, the level is then restarted.
		for (int tries = 0; tries == 0 || GameWorld.getCurrentTown().homeBuilding == null && tries < 5; tries++) {
			mainMenu();
			Util.deleteRecordStore(2);
			command(21, 0);
		}
		// After five tries the level is kept even with no town hall, so homeBuilding can still be
		// null for callers.
		pause();
		readHints();
		return GameWorld.getCurrentTown();
	}

	/** Starts free play from its menu with the given towns, map size and raids, paused. */
	static GameMap freePlay(int towns, int mapSize, int raids) throws Exception {
		// The same retry as in level1: at least one start and at most five.
		for (int tries = 0; tries == 0 || GameWorld.getCurrentTown().homeBuilding == null && tries < 5; tries++) {
			mainMenu();
			HG.setOption(9, towns);
			HG.setOption(10, mapSize);
			HG.setOption(13, raids);
			command(36, 0);
		}
		pause();
		readHints();
		return GameWorld.getCurrentTown();
	}

	/** Gives the town plenty of every resource kind, as the market would. */
	static void stock() {
		ResourcePool.recalcResourceCap();
		// Each entry packs the kind in the high 16 bits and the amount in the low 16. For example,
		// kind 1 with 5000 is 1 << 16 | 5000 = 70536.
		for (int kind = 0; kind < 9; kind++)
			ResourcePool.setAmounts(new int[] { kind << 16 | 5000 });
	}

	/** The first line of the hint on show. */
	static String hintText() throws Exception {
		java.lang.reflect.Field content = Hint.class.getDeclaredField("content");
		content.setAccessible(true);
		return ((TextItem) ((Menu) content.get(HintQueue.getCurrent())).getItem(0)).text;
	}

	static void readHints() {
		// One commitAll may leave a further hint on show, so it is repeated until none is left.
		while (HintQueue.getCurrent() != null)
			Hint.commitAll();
	}

	/**
	 * Places a building of the type on the first free spot near the town hall, as the build tool does;
	 * null when it is refused.
	 */
	static Building build(GameMap town, int type) {
		Building home = town.homeBuilding;
		// Tries the square of side 2d + 1 round the hall for d from 2 to 29. Inner tiles are tried
		// again on each larger ring.
		for (int d = 2; d < 30; d++)
			for (int dx = -d; dx <= d; dx++)
				for (int dy = -d; dy <= d; dy++) {
					int x = home.getGridX() + dx, y = home.getGridY() + dy;
					// Centres the camera on the tile. One grid step in x moves (33, -17) px and
					// one in y moves (33, 17), so tile (1, 0) lies at (33, -17).
					town.cameraX = (x + y) * 33 - Gfx.width / 2;
					town.cameraY = (y - x) * 17 - Gfx.height / 2;
					int count = town.structures.size();
					MapInputHandler.disableScroll();
					HG.handleCommand(3, type);
					readHints();
					MapInputHandler.updateTool(6);
					readHints();
					if (town.structures.size() > count) {
						MapInputHandler.updateTool(8);
						return (Building) town.structures.lastElement();
					}
					// A screen on show after a failed placement means the build was refused with a
					// message, so the search stops there.
					if (HG.currentScreen() != null)
						return null;
					MapInputHandler.updateTool(8);
				}
		return null;
	}
}
