package unnamed;

import game.HG;

import java.util.Vector;

/**
 * Scripted hints and events triggered during play.
 */
public final class CommandActions {

	/**
	 * Runs the specified command once. Nothing happens if the current town was
	 * loaded from a save, is not initialized, the command already ran, or the
	 * game type is -1.
	 * 
	 * @param commandID
	 *            the command to run, numbered between 0 and 9
	 */
	public static void runCommand(int commandID) {
		// Each command id owns one bit of SettingsSync.savedValue; commandID 3 tests and sets mask
		// 8. The bit is set before the switch, so a command is consumed even when its case breaks
		// early.
		if (GameWorld.getCurrentTown().loadedFromSave
				|| !GameWorld.getCurrentTown().initialized
				|| (SettingsSync.savedValue & (1 << commandID)) != 0
				|| GameWorld.gameType == -1) {
			return;
		}

		SettingsSync.savedValue |= 1 << commandID;
		switch (commandID) {
		case 0:
			// gameType -1 is already rejected above, so these guarded cases effectively run only
			// in game type 0.
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}

			Hint hint7to23 = new Hint();
			hint7to23.addText(TextResources.getString(78), 1, 0, 0);
			HintQueue.enqueue(hint7to23);

			UpgradeTable.setUnlocked(59, true);

			break;

		case 1:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint1to2 = new Hint();
			hint1to2.addText(pickText(75), 1, 0, 0);
			HintQueue.enqueue(hint1to2);
			break;

		case 2:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint1to4 = new Hint();
			hint1to4.addText(TextResources.getString(98), 1, 0, 0);
			HintQueue.enqueue(hint1to4);
			break;

		case 3:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint1to18a = new Hint();
			hint1to18a.positionNear(GameWorld.getCurrentTown()
					.pickRandomBuilding(1, 0));
			hint1to18a.addText(TextResources.getString(89), 1, 0, 0);
			HintQueue.enqueue(hint1to18a);
			Hint hint1to18b = new Hint();
			hint1to18b.addText(TextResources.getString(113), 1, 0, 0);
			HintQueue.enqueue(hint1to18b);
			break;

		// Cases 4, 5, 8 and 9 have no game-type guard.
		case 4:
			Hint hint2to7 = new Hint();
			hint2to7.addText(TextResources.getString(100), 1, 0, 0);
			HintQueue.enqueue(hint2to7);
			UpgradeTable.setUnlocked(7, true);
			Hint hint2to15 = new Hint();
			hint2to15.addText(TextResources.getString(105), 1, 0, 0);
			HintQueue.enqueue(hint2to15);
			break;

		case 5:
			Hint hint6to7 = new Hint();
			hint6to7.addText(TextResources.getString(101), 1, 0, 0);
			HintQueue.enqueue(hint6to7);
			break;

		case 6:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint4to7a = new Hint();
			hint4to7a.addText(pickText(84), 1, 0, 0);
			HintQueue.enqueue(hint4to7a);
			Hint hint4to7b = new Hint();
			hint4to7b.addText(TextResources.getString(86), 1, 0, 0);
			HintQueue.enqueue(hint4to7b);
			Hint hint4to7c = new Hint();
			hint4to7c.addText(TextResources.getString(116), 1, 0, 0);
			HintQueue.enqueue(hint4to7c);
			UpgradeTable.setUnlocked(50, true);
			break;

		case 7:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint6to8 = new Hint();
			hint6to8.addText(pickText(115), 1, 0, 0);
			HintQueue.enqueue(hint6to8);
			break;

		case 8:
			Hint hint3to7a = new Hint();
			hint3to7a.addText(pickText(77), 1, 0, 0);
			HintQueue.enqueue(hint3to7a);
			// Switches to screen 1 after the hint is queued.
			HG.setScreen(1);
			break;

		case 9:
			Hint hint3to27a = new Hint();
			hint3to27a.addText(TextResources.getString(103), 1, 0, 0);
			HintQueue.enqueue(hint3to27a);
			Hint hint3to27b = new Hint();
			hint3to27b.addText(TextResources.getString(104), 1, 0, 0);
			HintQueue.enqueue(hint3to27b);
			HG.setScreen(1);
			break;

		}
	}

	/**
	 * Enqueues a hint for a piece. In game types 3 and 6 this may also
	 * replace the current tasks with a scripted sequence.
	 * 
	 * @param p
	 *            the piece the hint is placed near
	 * @param start
	 *            picks between two different hint texts
	 */
	public static void sendSelection(Piece p, boolean start) {
		Hint hintA1 = new Hint();
		// Text id: unit and start 56, unit otherwise 60, other piece and start 55, otherwise 59.
		hintA1.addText(TextResources.getString(p instanceof Unit ? (start ? 56 : 60) : (start ? 55 : 59)), 1, 0, 0);
		hintA1.positionNear(p);
		HintQueue.enqueue(hintA1);

		switch (GameWorld.gameType) {
		case 3:
			// The scripted sequence is skipped for pieces on town 3, once step is 20 or 21, or
			// while town 0 has jobs of type 2.
			if (p.board == GameWorld.getTown(3)
					|| (TaskQueue.step == 21 || TaskQueue.step == 20)
					|| GameWorld.getTown(0).countJobsOfType((byte) 2) != 0) {
				break;
			}
			if (GameWorld.getTown(0).getBuildingsOfType(2).size() == 0) {
				// Both queues are emptied so the scripted hints and requirement replace the
				// current tasks. Step 20 then blocks a rerun.
				TaskQueue.tasks.removeAllElements();
				TaskQueue.deferredTasks.removeAllElements();
				Hint hintHOIN = new Hint();
				hintHOIN.addText(TextResources.getString(65678), 1, 0, 0);
				hintHOIN.setLayer(91);
				HintQueue.enqueue(hintHOIN);
				Hint hintHOIN2 = new Hint();
				hintHOIN2.addText(TextResources.getString(65679), 1, 0, 0);
				hintHOIN2.setLayer(93);
				HintQueue.enqueue(hintHOIN2);
				Hint hintHOIN3 = new Hint();
				hintHOIN3.addText(TextResources.getString(65680), 1, 0, 0);
				hintHOIN3.setLayer(91);
				HintQueue.enqueue(hintHOIN3);
				Hint hintHOIN4 = new Hint();
				hintHOIN4.addText(TextResources.getString(65681), 1, 0, 0);
				hintHOIN4.setLayer(89);
				HintQueue.enqueue(hintHOIN4);
				Requirement rA = new Requirement(40960, 65561, GameWorld
						.getTown(3), 0);
				TaskQueue.tasks.addElement(rA);
				TaskQueue.step = 20;
				GameWorld.getTown(3).fogOfWar = true;
				Wave.reset(-1, 10, 100, 4, 4, 1, 12);
				Wave.setThresholds(8, 4);
				Wave.trimExcess(GameWorld.getTown(3));
				// trimExcess runs four times in a row; the repeat count is part of the setup.
				Wave.trimExcess(GameWorld.getTown(3));
				Wave.trimExcess(GameWorld.getTown(3));
				Wave.trimExcess(GameWorld.getTown(3));
			}
			// A free settler is sent to town 3 whenever the guard passes, even if town 0 already
			// has type-2 buildings.
			Unit tiA1 = GameWorld.getTown(0).findFreeSettler();
			if (tiA1 != null) {
				tiA1.moveTo(GameWorld.getTown(3));
			}
			break;
		case 6:
			// Runs only at step 33 and advances to 34, so it fires once.
			if (TaskQueue.step != 33) {
				break;
			}
			TaskQueue.tasks.removeAllElements();
			TaskQueue.deferredTasks.removeAllElements();
			GameWorld.getTown(4).fogOfWar = true;
			Hint hintTm = new Hint();
			hintTm.addText(TextResources.getString(65746), 1, 0, 0);
			hintTm.setLayer(91);
			HintQueue.enqueue(hintTm);
			Hint hintTm2 = new Hint();
			hintTm2.addText(TextResources.getString(65747), 1, 0, 0);
			hintTm2.setLayer(89);
			HintQueue.enqueue(hintTm2);
			Requirement rA1 = new Requirement(40960, 65566, GameWorld
					.getTown(4), 0);
			TaskQueue.tasks.addElement(rA1);
			TaskQueue.step = 34;
			break;
		}
	}

	/**
	 * Adds a predefined formation of units to the specified map.
	 * 
	 * @param town
	 *            the map to add the formation to
	 */
	public static void sendFormation(GameMap town) {
		// Builds 2 type-4 and 8 type-1 pieces. A pre-decrement loop from n runs exactly n times.
		Vector formation = new Vector();
		int cntPike = 2;
		while (--cntPike >= 0) {
			formation.addElement(Building.create(town, 4, 0, (byte) 2));
		}
		int cntVik = 8;
		while (--cntVik >= 0) {
			formation.addElement(Building.create(town, 1, 0, (byte) 2));
		}
		sendUnits(town, 2, formation);
	}

	/**
	 * Places the specified units onto the map, sets their state to 2 and
	 * routes each of them towards a target of type 2, creating that target if
	 * none exists.
	 * 
	 * @param town
	 *            the map to send the units to
	 * @param type
	 *            the type of units to use
	 * @param units
	 *            the units to place onto the map
	 */
	public static void sendUnits(GameMap town, int type, Vector units) {
		// An existing type-2 target is reused; one is created and placed only when none is
		// returned.
		Piece target = town.createBuilding((byte) 2);
		if (target == null) {
			target = Building.create(town, 2, 0, (byte) 2);
			town.placeObject(target);
		}
		// Units are placed from last to first.
		for (int g = units.size(); --g >= 0;) {
			Piece p = (Building) units.elementAt(g);
			p.state = 2;
			town.placeObject(p);
			BoardPath path = BoardPath.findPath(town, p.getWidth(), p.getHeight(),
					target.getWidth(), target.getHeight(), 3);
			town.revealPath(path);
		}
		town.markDirty(true, true);
	}

	/**
	 * If f is true, shows two hints and adjusts resource 0; otherwise replaces
	 * the current tasks with a new requirement, shows two hints and starts a
	 * wave against town 0.
	 */
	public static void sendToggle(boolean f) {
		if (f) {
			Hint hintS1 = new Hint();
			hintS1.addText(TextResources.getString(65676), 1, 0, 0);
			hintS1.setLayer(91);
			HintQueue.enqueue(hintS1);
			// Passes the current amount of resource 0 minus 150; an amount of 400 passes 250.
			ResourcePool.removeAmount(ResourcePool.getAmount(0) - 150);
			Hint hintS2 = new Hint();
			hintS2.addText(TextResources.getString(65677), 1, 0, 0);
			hintS2.setLayer(93);
			HintQueue.enqueue(hintS2);
			hintS2.margin = 20;
		} else {
			// Only tasks are cleared here; deferred tasks are kept, unlike in sendSelection.
			TaskQueue.tasks.removeAllElements();
			Hint hintS3 = new Hint();
			hintS3.addText(TextResources.getString(65674), 1, 0, 0);
			hintS3.setLayer(89);
			HintQueue.enqueue(hintS3);
			Hint hintS4 = new Hint();
			hintS4.addText(TextResources.getString(65675), 1, 0, 0);
			hintS4.setLayer(93);
			HintQueue.enqueue(hintS4);
			Requirement rA2 = new Requirement(16384, 270, 65567,
					377680, null);
			TaskQueue.tasks.addElement(rA2);
			TaskQueue.step = 23;
			Wave.reset(-1, 5, 100, 4, 8, 1, 20);
			Wave.spawnUnits(GameWorld.getTown(0));
		}
	}

	/**
	 * Returns the text for the given id with its placeholders filled in.
	 * 
	 * @param textID
	 *            the id of the text
	 * @return the resulting text
	 */
	public static String pickText(int textID) {
		String text = TextResources.getString(textID);
		text = TextResources.fillPlaceholders(text, TextResources
				.getAllStrings());
		return text;
	}

	/**
	 * Enqueues a hint placed near the given piece.
	 * 
	 * @param p
	 *            the piece the hint is placed near
	 * @param start
	 *            picks between two different hint texts
	 */
	public static void sendTarget(Piece p, boolean start) {
		Hint hint1t6b = new Hint();
		hint1t6b.addText(TextResources.getString(p instanceof Unit ? (start ? 53
				: 58)
				: (start ? 52 : 57)), 1, 0, 0);
		hint1t6b.positionNear(p);
		HintQueue.enqueue(hint1t6b);
	}

	/**
	 * Places buildings of each type onto the current town. Type 0 is skipped
	 * when the town already has a home building.
	 * 
	 * @param randomLevel
	 *            if true, use a random level up to the maximum, else the
	 *            maximum level
	 */
	public static void refreshTiles(boolean randomLevel) {
		// Starting at 1 skips type 0 when the town already has a home building.
		int bCnt = 0;
		if (GameWorld.getCurrentTown().homeBuilding != null) {
			bCnt++;
		}
		while (bCnt < UpgradeTable.getUpgradeCount()) {
			int sCnt = 0;
			// Places getThreshold(type, 0) buildings of each type.
			while (sCnt < UpgradeTable.getThreshold(bCnt, 0)) {
				int level = randomLevel ? Util.randomRange(0, UpgradeTable
						.getMaxLevel(bCnt)) : UpgradeTable.getMaxLevel(bCnt);
				GameWorld.getCurrentTown().placeObject(
						Building.place(GameWorld.getCurrentTown(), bCnt, level,
								(byte) 0));
				sCnt++;
			}
			bCnt++;
		}
	}
}
