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

			Hint hint0 = new Hint();
			hint0.addText(TextResources.getString(78), 1, 0, 0);
			HintQueue.enqueue(hint0);

			UpgradeTable.setUnlocked(59, true);

			break;

		case 1:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint1 = new Hint();
			hint1.addText(pickText(75), 1, 0, 0);
			HintQueue.enqueue(hint1);
			break;

		case 2:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint2 = new Hint();
			hint2.addText(TextResources.getString(98), 1, 0, 0);
			HintQueue.enqueue(hint2);
			break;

		case 3:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint3a = new Hint();
			hint3a.positionNear(GameWorld.getCurrentTown()
					.pickRandomBuilding(1, 0));
			hint3a.addText(TextResources.getString(89), 1, 0, 0);
			HintQueue.enqueue(hint3a);
			Hint hint3b = new Hint();
			hint3b.addText(TextResources.getString(113), 1, 0, 0);
			HintQueue.enqueue(hint3b);
			break;

		// Cases 4, 5, 8 and 9 have no game-type guard.
		case 4:
			Hint hint4a = new Hint();
			hint4a.addText(TextResources.getString(100), 1, 0, 0);
			HintQueue.enqueue(hint4a);
			UpgradeTable.setUnlocked(7, true);
			Hint hint4b = new Hint();
			hint4b.addText(TextResources.getString(105), 1, 0, 0);
			HintQueue.enqueue(hint4b);
			break;

		case 5:
			Hint hint5 = new Hint();
			hint5.addText(TextResources.getString(101), 1, 0, 0);
			HintQueue.enqueue(hint5);
			break;

		case 6:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint6a = new Hint();
			hint6a.addText(pickText(84), 1, 0, 0);
			HintQueue.enqueue(hint6a);
			Hint hint6b = new Hint();
			hint6b.addText(TextResources.getString(86), 1, 0, 0);
			HintQueue.enqueue(hint6b);
			Hint hint6c = new Hint();
			hint6c.addText(TextResources.getString(116), 1, 0, 0);
			HintQueue.enqueue(hint6c);
			UpgradeTable.setUnlocked(50, true);
			break;

		case 7:
			if (GameWorld.gameType != -1 && GameWorld.gameType != 0) {
				break;
			}
			Hint hint7 = new Hint();
			hint7.addText(pickText(115), 1, 0, 0);
			HintQueue.enqueue(hint7);
			break;

		case 8:
			Hint hint8 = new Hint();
			hint8.addText(pickText(77), 1, 0, 0);
			HintQueue.enqueue(hint8);
			// Switches to screen 1 after the hint is queued.
			HG.setScreen(1);
			break;

		case 9:
			Hint hint9a = new Hint();
			hint9a.addText(TextResources.getString(103), 1, 0, 0);
			HintQueue.enqueue(hint9a);
			Hint hint9b = new Hint();
			hint9b.addText(TextResources.getString(104), 1, 0, 0);
			HintQueue.enqueue(hint9b);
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
		Hint hint = new Hint();
		// Text id: unit and start 56, unit otherwise 60, other piece and start 55, otherwise 59.
		hint.addText(TextResources.getString(p instanceof Unit ? (start ? 56 : 60) : (start ? 55 : 59)), 1, 0, 0);
		hint.positionNear(p);
		HintQueue.enqueue(hint);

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
				Hint hint20a = new Hint();
				hint20a.addText(TextResources.getString(65678), 1, 0, 0);
				hint20a.setLayer(91);
				HintQueue.enqueue(hint20a);
				Hint hint20b = new Hint();
				hint20b.addText(TextResources.getString(65679), 1, 0, 0);
				hint20b.setLayer(93);
				HintQueue.enqueue(hint20b);
				Hint hint20c = new Hint();
				hint20c.addText(TextResources.getString(65680), 1, 0, 0);
				hint20c.setLayer(91);
				HintQueue.enqueue(hint20c);
				Hint hint20d = new Hint();
				hint20d.addText(TextResources.getString(65681), 1, 0, 0);
				hint20d.setLayer(89);
				HintQueue.enqueue(hint20d);
				Requirement goal20 = new Requirement(Requirement.TOWN_OWNED, 65561, GameWorld
						.getTown(3), 0);
				TaskQueue.tasks.addElement(goal20);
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
			Unit settler = GameWorld.getTown(0).findFreeSettler();
			if (settler != null) {
				settler.moveTo(GameWorld.getTown(3));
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
			Hint hint34a = new Hint();
			hint34a.addText(TextResources.getString(65746), 1, 0, 0);
			hint34a.setLayer(91);
			HintQueue.enqueue(hint34a);
			Hint hint34b = new Hint();
			hint34b.addText(TextResources.getString(65747), 1, 0, 0);
			hint34b.setLayer(89);
			HintQueue.enqueue(hint34b);
			Requirement goal34 = new Requirement(Requirement.TOWN_OWNED, 65566, GameWorld
					.getTown(4), 0);
			TaskQueue.tasks.addElement(goal34);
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
			BoardPath path = BoardPath.findPath(town, p.getGridX(), p.getGridY(),
					target.getGridX(), target.getGridY(), 3);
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
			Hint hint = new Hint();
			hint.addText(TextResources.getString(65676), 1, 0, 0);
			hint.setLayer(91);
			HintQueue.enqueue(hint);
			// Passes the current amount of resource 0 minus 150; an amount of 400 passes 250.
			ResourcePool.removeAmount(ResourcePool.getAmount(0) - 150);
			Hint settlerHint = new Hint();
			settlerHint.addText(TextResources.getString(65677), 1, 0, 0);
			settlerHint.setLayer(93);
			HintQueue.enqueue(settlerHint);
			settlerHint.margin = 20;
		} else {
			// Only tasks are cleared here; deferred tasks are kept, unlike in sendSelection.
			TaskQueue.tasks.removeAllElements();
			Hint hint23a = new Hint();
			hint23a.addText(TextResources.getString(65674), 1, 0, 0);
			hint23a.setLayer(89);
			HintQueue.enqueue(hint23a);
			Hint hint23b = new Hint();
			hint23b.addText(TextResources.getString(65675), 1, 0, 0);
			hint23b.setLayer(93);
			HintQueue.enqueue(hint23b);
			Requirement goal23 = new Requirement(Requirement.RESOURCE_HELD, 270, 65567,
					377680, null);
			TaskQueue.tasks.addElement(goal23);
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
		Hint hint = new Hint();
		hint.addText(TextResources.getString(p instanceof Unit ? (start ? 53
				: 58)
				: (start ? 52 : 57)), 1, 0, 0);
		hint.positionNear(p);
		HintQueue.enqueue(hint);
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
