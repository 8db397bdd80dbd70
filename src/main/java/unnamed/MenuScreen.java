/*
 * Runs the static menu screens, picked by HG's screen id: a cross-shaped command menu on screen 3,
 * a three-column grid of ResourcePool entries on screen 9, a slider that trades one grid entry
 * against entry 0 on screen 10, and a slider for the amount a hovered building or unit holds on
 * screen 11. The cross menu opens through openMenu, openItemMenu or openMenuFor. Each goes through
 * enterMenu, then setItems, then updateHelp; when a menu is already open, its arms are stacked so
 * that popMenu can restore them. handleKey, handlePointer and dragSlider change the shared cursor
 * and sliderValue fields and call updateHelp so the panel text follows the selection, and the
 * paint methods read the same fields. init must run before screens 9 and 10 because they read
 * itemList, and clearMenus drops all menu state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import game.HG;

import java.util.Stack;
import java.util.Vector;

/**
 * All state and methods are static, so every screen shares one cursor, one slider value and one
 * menu stack.
 */
public final class MenuScreen 
{
	/**
	 * Set by enterMenu. paintMenu checks it for 1, which draws a tooltip instead of the text frame
	 * when the selected entry has no cost command.
	 */
	private static int menuType;
	/**
	 * Centre entry at column 0, row 0. enterMenu creates it once with a zero char, and every later
	 * menu reuses it.
	 */
	private static TextWidget headerItem;
	
	/**
	 * Arms of outer menus. enterMenu pushes them when a menu is already open and popMenu pops
	 * them; the stack is created lazily and dropped by clearMenus.
	 */
	private static Stack menuStack;
	
	// four arms around the header item: 0 up, 1 right, 2 down, 3 left
	private static TextWidget[][] menuItems;

	// the header item sits at column 0, row 0
	private static int cursorRow;
	/**
	 * On screen 3, at most one of row and column is non-zero, because every move resets the other.
	 * A negative row selects arm 0, a positive column arm 1, a positive row arm 2 and a negative
	 * column arm 3, and the distance from the centre minus one indexes that arm. On screens 9 and
	 * 10 they are plain grid coordinates, with index col + row * MAX_MENU_COLS.
	 */
	private static int cursorCol;

	/**
	 * Value chosen on screen 10 or 11. It is seeded by the grid confirm in handleKey or by
	 * initSlider, then clamped by the key, pointer and drag handlers.
	 */
	private static int sliderValue;

	/**
	 * Packed grid entries filled by init. clearMenus sets it to null, so screens 9 and 10 need
	 * init to run first.
	 */
	private static IntList itemList;


	
	/**
	 * Builds a cross-menu entry from UpgradeTable row (kind, level). Column 0 gives the widget
	 * type, except kind 1, which always uses 28. Column 2 is the third argument, 3 is the command
	 * and kind is the argument, which paintMenu shows as the kind's cost list. The entry is
	 * enabled only when the upgrade is possible and the current town allows the kind that row maps
	 * to; otherwise setItems drops it.
	 */
	private static TextWidget buildItem(final int kind, final int level)
	{
		final int type = kind == 1 ? 28 : UpgradeTable.getValue(kind, level, 0);
		
		return new TextWidget
		(
			type, 
			119, 
			UpgradeTable.getValue(kind, level, 2), 
			3, 
			kind, 
			UpgradeTable.canUpgrade(kind, level) && GameWorld.getCurrentTown().isAllowedPlayer(UpgradeTable.getKind(kind, level))
		);
	}
	
	/**
	 * Common start of every cross menu: it records the type and puts the cursor on the header.
	 * When arms are already showing, it saves them on menuStack so popMenu can go back. Only when
	 * no menu is open does it switch to screen 3 and queue sound 25 at the current frame. Callers
	 * must then call setItems, which replaces menuItems.
	 */
	private static void enterMenu(final int type)
	{
		menuType = type;
		
		if(headerItem == null)
		{
			headerItem = new TextWidget('\0');
		}

		cursorRow = 0;
		cursorCol = 0;

		// menuItems is null only before the first menu or after clearMenus; that is what tells a
		// fresh open from a nested one.
		if(menuItems != null)
		{
			if(menuStack == null) menuStack = new Stack();
			
			menuStack.push(menuItems);
		}
		else
		{
			HG.setScreen(3);
			SoundManager.queueSound(HG.frameCounter, 25);
		}

		PanelRenderer.resetLayoutMode();
	}
	
	
	/**
	 * With nothing stacked, this switches to screen 1 and leaves menuItems as it is. Otherwise it
	 * restores the saved arms and puts the cursor back on the header, but does not refresh the
	 * panel text.
	 */
	public static void popMenu()
	{
		if(menuStack == null || menuStack.size() == 0)
		{
			HG.setScreen(1);
		}
		else
		{	
			menuItems = (TextWidget[][])menuStack.pop();
			
			cursorRow = 0;
			cursorCol = 0;
		}
	}
	

	/**
	 * Types 2, 3 and 4 fill the arms with UpgradeTable rows at level 0. Any other type builds the
	 * main command menu, whose entries depend on unlocks and on whether the current town is at map
	 * level 0. Arms are listed up, right, down, left, matching menuItems, and updateHelp runs last
	 * so the panel shows the header's text.
	 */
	public static void openMenu(final int type)
	{
		enterMenu(type);
		
		switch(type)
		{
			// One entry per arm, from rows 13 to 16.
			case 2:
				
				setItems
				(
					new TextWidget[][]
					{
						new TextWidget[]{buildItem(13, 0)},
						new TextWidget[]{buildItem(14, 0)},
						new TextWidget[]{buildItem(15, 0)},
						new TextWidget[]{buildItem(16, 0)}
					}
				);
				
				break;
				
			// The right arm gets three rows and each other arm one; any row that cannot be
			// upgraded is filtered out by setItems.
			case 3:
				
				setItems
				(
					new TextWidget[][]
					{
						new TextWidget[]{buildItem(2, 0)},
						new TextWidget[]
						{
							buildItem(17, 0), 
							buildItem(18, 0),
							buildItem(19, 0)
						},
						new TextWidget[]
						{
							buildItem(3, 0)
						},
						new TextWidget[]
						{
							buildItem(4, 0)
						}
					}
				);
				
				break;
				
			case 4:
				
				setItems
				(
					new TextWidget[][]
					{
						new TextWidget[]{buildItem(8, 0)},
						new TextWidget[]
						{
							buildItem(5, 0), 
							buildItem(6, 0),
							buildItem(7, 0)
						},
						new TextWidget[]
						{
							buildItem(9, 0)
						},
						new TextWidget[]
						{
							buildItem(10, 0), 
							buildItem(11, 0),
							buildItem(12, 0)
						}
					}
				);
				
				break;
				
			default:
				
				// Two of the right-arm entries also require the current town to be at map level 0.
				final boolean castleIsHome = GameWorld.getCurrentTown().mapLevel == 0;
				
				setItems
				(
					new TextWidget[][]
					{
						new TextWidget[]
						{
							new TextWidget(69, 117, 51, 12, 0, UpgradeTable.isUnlocked(55)),
							new TextWidget(70, 119, 51, 12297, 0, UpgradeTable.isUnlocked(56))
						},
						new TextWidget[]
						{
							buildItem(1, 0),
							new TextWidget(66, 117, 2, 4, 0, UpgradeTable.isUnlocked(60) && castleIsHome),
							new TextWidget(1, 117, 0, 12294, 0, UpgradeTable.isUnlocked(59) && castleIsHome)
						},
						new TextWidget[]
						{
							new TextWidget(67, 117, 18, 11, 0, UpgradeTable.isUnlocked(58)),
							new TextWidget(68, 117, 52, 12295, 0, UpgradeTable.isUnlocked(57))
						},
						new TextWidget[]
						{
							new TextWidget(64, 117, 4, 1, 4, UpgradeTable.anyAvailable(8160L)),
							new TextWidget(63, 117, 17, 1, 2, UpgradeTable.anyAvailable(122880L)),
							new TextWidget(65, 117, 3, 1, 3, UpgradeTable.anyAvailable(917532L))
						}
					}
				);
		}

		updateHelp();
	}
	

	/**
	 * Draws screen 9: itemList entries in rows of MAX_MENU_COLS, centred in a tiled frame. Each
	 * cell is an icon from sprite 114, a 6-pixel gap and strip image 173, with half an icon width
	 * between cells. handlePointer repeats this geometry for screen 9, so the two must change
	 * together.
	 */
	public static void paintItems(final Graphics g)
	{
		// Ceiling division: 7 entries over 3 columns give (7 + 2) / 3 = 3 rows, the last holding
		// one entry.
		final int menuRows = (itemList.size() + MAX_MENU_COLS - 1) / MAX_MENU_COLS;
		
		final int resourceWidth = Gfx.getSpriteWidth(114);
		final int resourceHeight = Gfx.getSpriteHeight(114);
		final int stripWidth = Gfx.getSpriteWidth(173);
		
		final int cellWidth = stripWidth + 6 + resourceWidth;
		final int spacing = resourceWidth / 2;
		
		// Gaps fall only between cells, so one trailing spacing is subtracted.
		final int totalWidth = (cellWidth + spacing) * MAX_MENU_COLS - spacing;
		final int totalHeight = (resourceHeight + spacing) * menuRows - spacing;
		
		int startY = (Gfx.height - totalHeight) / 2;

		final int helpFrameHeight = Gfx.getSpriteHeight(126); 

		GameScene.paintStrip(g);
		
		// Image 170 is drawn only when the width fits within the height left after the help frame.
		if(Gfx.width <= Gfx.height - helpFrameHeight)
		{
			Gfx.drawImage(g, Gfx.width / 2, helpFrameHeight, 170);
		}

		Gfx.drawTiledFrame(g, (Gfx.width - totalWidth) / 2, startY, totalWidth, totalHeight, 7, Gfx.getPaletteColor(WINDOW_COLOR_INDEX));

		for(int j = 0; j < menuRows; j++)
		{
			int startX = (Gfx.width - totalWidth) / 2;
			
			for(int i = 0; i < MAX_MENU_COLS; i++)
			{
				final int index = j * MAX_MENU_COLS + i;
				
				// The last row may be short. Missing cells are skipped and do not advance startX.
				if(index < itemList.size())
				{
					final int resourceMask = itemList.get(index);
					
					final int iconKind = ResourcePool.getBaseCost(resourceMask);
					final int amount = ResourcePool.getAmount(resourceMask);
					
					final int stripX = startX + resourceWidth + 6;
					
					// fill level of the 46 pixel strip
					final int len = amount * 46 / ResourcePool.resourceCap;
					
					Gfx.drawSprite(g, startX, startY, 114, iconKind);
					Gfx.drawImage(g, stripX, startY, 173);

					// The green fill rises from the strip's bottom: with resourceCap 100 and
					// amount 50, len is 23 and the bar starts 47 - 23 = 24 pixels below startY.
					if(amount > 0) 
					{
						g.setColor(65280);
						g.fillRect(stripX + 1, startY + 47 - len, 8, len);
					}
					
					// Frames 171 and 172 mark the selected icon and its strip.
					if(i == cursorCol && j == cursorRow)
					{
						Gfx.drawFrameSprite(g, startX + spacing, startY + resourceHeight / 2, 171, 0, 3);
						Gfx.drawFrameSprite(g, stripX + stripWidth / 2, startY + resourceHeight / 2, 172, 0, 3);
					}

					startX += cellWidth + spacing;
				}
			}
			
			startY += resourceHeight + spacing;
		}

		PopupManager.drawHud(g);
		
		PanelRenderer.drawText(g);
		
		Drawing.drawLabel(g, 121, 1);
		Drawing.drawFooter(g, 2);
	}
	

	/**
	 * Draws screen 3. First it draws the panel for the selected entry: a cost list for commands 3,
	 * 6 and 9, a tooltip for menu type 1, and the help text otherwise. Then come the empty slot
	 * frames, the entries, the header and the cursor. At ticks equal to maxTicks every slot sits
	 * on the centre; at ticks 0 each is one full pitch beyond the last.
	 */
	public static void paintMenu(final Graphics g, final int ticks, final int maxTicks)
	{
		final TextWidget item = getCurrentItem();
		
		boolean drawTextFrame = true;
		
		// getCurrentItem reads menuItems, so a menu set by setItems must exist. With the cursor on
		// the header, it returns headerItem.
		switch(item.getCommand())
		{
			case 3:
				
				PanelRenderer.drawCostList(g, UpgradeTable.summarizeByTier(item.getArgument()), UpgradeTable.getValue(item.getArgument(), 0, 7));
				
				break;
				
			case 6:

				// The argument packs grid x in the high 16 bits and y in the low 16, as
				// openMenuFor builds it. For example, x 3 and y 5 give 196613.
				final int p = item.getArgument();
				final Building building = GameWorld.getCurrentTown().getBuildingAt(((p >> 16) & 0xFFFF), p & 0xFFFF);
				
				PanelRenderer.drawCostList(g, UpgradeTable.getScaledEntries(building.buildingType, building.level + 1), 0);
				PanelRenderer.drawCostList(g, UpgradeTable.getScaledEntries(building.buildingType, building.level + 1), UpgradeTable.getValue(building.buildingType, building.level + 1, 7) - UpgradeTable.getValue(building.buildingType, building.level, 7));

				break;
				
			case 9:
				
				// The argument picks a row of UpgradeTable.bonusRanges; openMenuFor passes 0 or 1.
				PanelRenderer.drawCostList(g, UpgradeTable.bonusRanges[item.getArgument()], 0);

				break;
				
			default:
			
				switch(menuType)
				{
					case 1:
						
						PanelRenderer.drawTooltip(g);
						drawTextFrame = false;
						
						break;
				}
		}
		

		if(drawTextFrame)
		{
			PanelRenderer.drawText(g);
		}
		
		
		final int spriteWidth = Gfx.getSpriteWidth(117);
		final int spriteHeight = Gfx.getSpriteHeight(117);
		
		final int startX = Gfx.width / 2;
		// Centres two item heights plus sprite 9's height. This and the 60-pixel shift are
		// repeated in handlePointer, and the two must match.
		int startY = (Gfx.height - (spriteHeight << 1) - Gfx.getSpriteHeight(9)) / 2;

		final int helpFrameHeight = Gfx.getSpriteHeight(126); 
		
		// When the screen is at least as wide as the height left below the help frame, the whole
		// cross moves 60 pixels down.
		if(Gfx.width >= Gfx.height - helpFrameHeight)
		{
			startY += 60;	
		}
		
		// The gap plus the item size is the slot frame size, so the pitch between slots equals
		// frame 123's width and height.
		final int hoverSlotGapX = Gfx.getSpriteWidth(123) - spriteWidth;
		final int hoverSlotGapY = Gfx.getSpriteHeight(123) - spriteHeight;
		
		// slot frames slide out from the center while the menu opens
		for(int i = 4; --i >= 0;)
		{
			// A null arm is skipped; setItems leaves empty arms as zero-length arrays, which the
			// loop also skips.
			final TextWidget[] items = menuItems[i];
			
			if(items == null)
			{
				continue;
			}
			
			int y = startY;
			int x = startX;
			
			for(int j = 0; j < items.length; j++)
			{
				// The direction for index i gives this arm's unit step and must agree with the up,
				// right, down, left order used by getCurrentItem and the key handlers.
				final int animationShiftX = GameWorld.getDirectionDx(i);
				final int animationShiftY = GameWorld.getDirectionDy(i);
				
				// Each slot adds one pitch times (max - ticks) / max along its arm's direction.
				// Offsets build up along the arm, so maxTicks must be non-zero. Example: with
				// max 10 and ticks 5, every slot sits half a pitch beyond the previous one.
				x += (hoverSlotGapX + spriteWidth) * animationShiftX * (maxTicks - ticks) / maxTicks;
				y += (hoverSlotGapY + spriteHeight) * animationShiftY * (maxTicks - ticks) / maxTicks;

				Gfx.drawImage(g, x, y, 123);
			}
		}

		// The centre frame is drawn after the arm frames and never moves.
		Gfx.drawImage(g, startX, startY, 123);

		// The second pass uses the same offsets, so each entry lands on its frame. It runs after
		// all frames, so no frame covers an entry.
		for(int i = 4; --i >= 0;)
		{
			final TextWidget[] items = menuItems[i];
			
			if(items == null)
			{
				continue;
			}
			
			int y = startY;
			int x = startX;
			
			for(int j = 0; j < items.length; j++)
			{
				final TextWidget itemToDraw = items[j];

				final int animationShiftX = GameWorld.getDirectionDx(i);
				final int animationShiftY = GameWorld.getDirectionDy(i);
				
				x += (hoverSlotGapX + spriteWidth) * animationShiftX * (maxTicks - ticks) / maxTicks;
				y += (hoverSlotGapY + spriteHeight) * animationShiftY * (maxTicks - ticks) / maxTicks;

				itemToDraw.paintAt(g, x, y);
			}
		}

		headerItem.paintAt(g, startX, startY);
	
		// The cursor sprite is placed at cursor position times pitch without the slide, so
		// negative rows and columns put it above or left of the centre. During the opening it
		// already marks the final slot position.
		Gfx.drawSprite(g, (hoverSlotGapX + spriteWidth) * cursorCol + startX, startY + (hoverSlotGapY + spriteHeight) * cursorRow, 95, 16405);

		Drawing.drawLabel(g, 121, 1);
		Drawing.drawFooter(g, 2);
	}
	

	/**
	 * Opens a cross menu for a unit; its entries get the unit's grid cell packed as x << 16 | y.
	 * State 0 offers fixed actions plus teleport targets. State 2 shows one right-arm entry, and
	 * only when unlock 51 holds, the unit can carry and the board yields something at index 0.
	 * Other states open nothing.
	 */
	public static void openItemMenu(final Unit creature)
	{
		final int item = (creature.getGridX() << 16) | creature.getGridY();
		
		switch(creature.state)
		{
			case 0:

				enterMenu(1);

				// A capacity above zero means the unit can hold an amount at index 0. Carrying
				// also needs a non-zero amount there.
				final boolean inItemSlot = creature.capacity() > 0;
				
				final boolean isCarrying = inItemSlot && creature.amountAt(0) > 0;

				final Vector teleportDestinations = new Vector();
				final Vector teleportDestinations2 = new Vector();
				
				// Targets are gathered only for an idle unit with no assignment; otherwise the
				// right arm holds just its fixed entries.
				if(creature.isIdle() && creature.assignment == null)
				{
					for(int i = 0; i < GameWorld.getTownCount(); i++)
					{
						final GameMap town = GameWorld.getTown(i);
						
						// Only other towns with fogOfWar set are candidates.
						if(town != GameWorld.getCurrentTown() && town.fogOfWar)
						{
							// kind 0 may only go to level 1 maps, kind 1 never
							switch(creature.kind)
							{
								case 0:
									
									if(town.mapLevel != 1)
									{
										continue;
									}
									
									break;
									
								case 1:
									
									if(town.mapLevel == 1)
									{
										continue;
									}
									
									break;
							}

							// level 0 maps need a castle in state 0
							if(town.mapLevel != 0 || town.castle != null && town.castle.state == 0)
							{
								// The first three targets go to the left arm, and any further ones
								// go to the right arm after its two fixed entries. With five
								// targets, the left arm gets three and the right arm gets two
								// fixed entries plus two targets.
								if(teleportDestinations.size() > 2)
								{
									teleportDestinations2.addElement(new TextWidget(town.name, i));
								}
								else
								{
									teleportDestinations.addElement(new TextWidget(town.name, i));
								}
							}
						}
					}
				}

				final TextWidget[] destinations = new TextWidget[teleportDestinations.size()];
				// Two extra slots hold the fixed entries at indices 0 and 1.
				final TextWidget[] destinations2 = new TextWidget[teleportDestinations2.size() + 2];
				
				destinations2[0] = new TextWidget(5, 117, 49, 12299, item, inItemSlot);
				destinations2[1] = new TextWidget(7, 117, 48, 15, item, isCarrying);
				
				for(int i = destinations.length; --i >= 0;)
				{
					destinations[i] = (TextWidget)teleportDestinations.elementAt(i);
				}

				for(int i = 0; i < teleportDestinations2.size(); i++)
				{
					destinations2[i + 2] = (TextWidget)teleportDestinations2.elementAt(i);
				}
				
				// The up arm has one always-enabled entry. When a fixed right-arm entry is
				// disabled, setItems removes it and the targets move toward the centre.
				setItems
				(
					new TextWidget[][]
					{
						new TextWidget[]
						{
							new TextWidget(6, 117, 50, 10, item, true)
						},
						destinations2,
						new TextWidget[]
						{
							new TextWidget(68, 117, 52, 12295, 0, UpgradeTable.isUnlocked(57))
						},
						destinations
					}
				);
				
				updateHelp();
				
				break;
				
			case 2:
	
				if(UpgradeTable.isUnlocked(51) && creature.capacity() > 0 && creature.board.sumResourceYield(0) > 0)
				{
					enterMenu(1);
					
					setItems
					(
						new TextWidget[][]
						{
							new TextWidget[0],
							
							new TextWidget[]
							{
								new TextWidget(5, 117, 49, 12299, item, true)
							},
							
							new TextWidget[0],
							
							new TextWidget[0]
						}
					);
					
					updateHelp();
				}
				
				break;
		}
	}


	/**
	 * Opens the cross menu for a building; entries that act on it get its grid position, packed as
	 * in openItemMenu. State 0 builds every possible action and setItems keeps only those whose
	 * flag is true. State 2 offers one entry, gated like openItemMenu's but on building stat 15
	 * instead of capacity. Other states open nothing.
	 */
	public static void openMenuFor(final Building building)
	{
		final int item = (building.getGridX() << 16) | building.getGridY();
		
		switch(building.state)
		{
			case 0:
				
				enterMenu(1);

				final boolean isCastle = building.buildingType == 0;

				final boolean isShrine = building.buildingType == 3;
				final boolean isWerewolfDen = building.buildingType == 4;

				final boolean inRange = building.powered;

				final boolean available_0 = !isCastle;
				// Level-up needs a level below getMaxLevel, unlock 54 and a building type other
				// than 1.
				final boolean available_1 = UpgradeTable.getMaxLevel(building.buildingType) > building.level && UpgradeTable.isUnlocked(54) && building.buildingType != 1;
				final boolean available_2 = UpgradeTable.canUpgrade(building.buildingType, building.level);
				
				// getKind returns -1 when the type and level map to no kind; then neither toggle
				// entry is offered. Otherwise exactly one is, depending on active.
				final boolean available_3 = UpgradeTable.getKind(building.buildingType, building.level) != -1;
				final boolean available_4 = available_3 && !building.active;
				final boolean available_5 = available_3 && building.active;
				// available_7 is a shared condition for entries 6 and 8, not an entry itself: type
				// 3, powered, and at least one available worker of index 0 on the board.
				final boolean available_7 = isShrine && inRange && building.board.getAvailableWorkers((byte)0) > 0;
				final boolean available_6 = available_7 && UpgradeTable.isUnlocked(53);
				final boolean available_8 = available_7 && UpgradeTable.isUnlocked(52);

				final boolean available_9 = UpgradeTable.isUnlocked(51) && building.getStat(15) > 0;
				// Type 4 only, with a non-zero amount at index 0. The right-arm entry also
				// rechecks available_9, which this already includes.
				final boolean available_10 = isWerewolfDen && available_9 && building.amountAt(0) > 0;
				
				setItems
				(
					new TextWidget[][]
					{
						new TextWidget[]
						{
							new TextWidget(1, 117, 0, 5, item, available_0),
							new TextWidget(69, 117, 51, 12, 0, isCastle && UpgradeTable.isUnlocked(55)),
							new TextWidget(70, 119, 51, 12297, 0, isCastle && UpgradeTable.isUnlocked(56))
						},
						
						new TextWidget[]
						{
							new TextWidget(5, 117, 49, 12299, item, available_9),
							new TextWidget(7, 117, 48, 15, item, available_9 && available_10)
						},
						
						new TextWidget[]
						{
							new TextWidget(0, 117, 19, 3, building.buildingType, available_2),
							new TextWidget(67, 117, 18, 11, 0, isCastle && UpgradeTable.isUnlocked(58)),
							new TextWidget(68, 117, 52, 12295, 0, isCastle && UpgradeTable.isUnlocked(57))
						},
						new TextWidget[]
						{
							new TextWidget(8, 117, 35, 6, item, available_1),
							new TextWidget(3, 117, 32, 7, item, available_4),
							new TextWidget(2, 117, 20, 8, item, available_5),
							new TextWidget(4, 117, 33, 9, 0, available_6),
							new TextWidget(9, 117, 34, 9, 1, available_8)
						}
					}
				);
				
				updateHelp();
				
				break;
				
			case 2:

				if(UpgradeTable.isUnlocked(51) && building.getStat(15) > 0 && building.board.sumResourceYield(0) > 0)
				{
					enterMenu(1);
					
					setItems
					(
						new TextWidget[][]
						{
							new TextWidget[0],
							new TextWidget[]
							{
								new TextWidget(5, 117, 49, 12299, item, true)
							},
							
							new TextWidget[0],
							new TextWidget[0]
						}
					);
					
					updateHelp();
				}
				
				break;
		}
	}


	// drops disabled entries from every arm
	private static void setItems(final TextWidget[][] items) 
	{
		// Each arm is scanned twice: first to size the new array, then to copy the enabled entries
		// in order. Arms with nothing disabled keep the same array. An arm with no enabled entries
		// becomes a zero-length array rather than null, so the key and pointer checks see length
		// 0. The input array is changed in place and becomes menuItems.
		for(int i = items.length; --i >= 0;)
		{
			final TextWidget[] sub = items[i];
			
			int count = 0;

			for(int j = sub.length; --j >= 0;)
			{
				if(sub[j].isEnabled())
				{
					count++;
				}
			}
			
			if(count != sub.length)
			{
				final TextWidget[] sub_enabledOnly = new TextWidget[count];
				
				for(int j = 0, k = 0; j < sub.length; j++) 
				{
					if(sub[j].isEnabled())
					{
						sub_enabledOnly[k++] = sub[j];
					}
				}

				items[i] = sub_enabledOnly;
			}
		}
		
		menuItems = items;
	}


	/**
	 * Routes a pointer event at (x, y) by screen. trigger marks a press that may activate
	 * something, while screens 10 and 11 also move the slider without it. Returns true when an
	 * action or screen change used the event; a cursor move returns false on screen 3 but true on
	 * screen 9.
	 */
	public static boolean handlePointer(final int x, final int y, final boolean trigger)
	{
		switch(HG.getScreenId())
		{
			case 3:
				
				if(trigger)
				{
					// Same layout as paintMenu, but the step here is the item size plus 2, not the
					// slot frame size.
					final int elementWidth = Gfx.getSpriteWidth(117);
					final int elementHeight = Gfx.getSpriteHeight(117);

					final int startX = Gfx.width / 2;
					int startY = (Gfx.height - (elementHeight << 1) - Gfx.getSpriteHeight(9)) / 2;

					final int helpFrameHeight = Gfx.getSpriteHeight(126); 

					if(Gfx.width >= Gfx.height - helpFrameHeight)
					{
						startY += 60;	
					}
					
					// soft key corners
					if(y > Gfx.height - 2 - elementHeight)
					{
						if(x <= elementWidth + 2)
						{
							return HG.handleKeyPress(7, false, false);
						}
						
						if(x >= Gfx.width - elementWidth - 2)
						{
							return HG.handleKeyPress(8, false, false);
						}
					}
					
					// Rounds away from the centre to the nearest slot, since Java division
					// truncates toward zero. With an item width of 20, x 25 right of startX gives
					// (25 + 10) / 22 = 1, x 25 left gives (-25 - 10) / 22 = -1, and x 5 right
					// gives 0.
					final int col = (x - startX + (x < startX ? -elementWidth / 2 : elementWidth / 2)) / (elementWidth + 2);
					final int row = (y - startY + (y < startY ? -elementHeight / 2 : elementHeight / 2)) / (elementHeight + 2);
					
					TextWidget newItem = null;
					
					if(col == 0 && row == 0)
					{
						newItem = headerItem;
					}
					else
					{
						TextWidget[] containingList = null;
						int newItemIndex = -1;

						// Only hits on the vertical or horizontal line through the centre can
						// select; a diagonal cell leaves containingList null.
						if(col == 0)
						{
							if(row < 0)
							{
								containingList = menuItems[0];
								newItemIndex = -row - 1;
							}

							if(row > 0)
							{
								containingList = menuItems[2];
								newItemIndex = row - 1;
							}
						}
						
						if(row == 0)
						{
							if(col < 0)
							{
								containingList = menuItems[3];
								newItemIndex = -col - 1;
							}

							if(col > 0)
							{
								containingList = menuItems[1];
								newItemIndex = col - 1;
							}
						}
						
						// An index past an arm's end selects nothing, for example row -3 on a
						// two-entry up arm.
						if(containingList != null && newItemIndex >= 0 && newItemIndex < containingList.length)
						{
							newItem = containingList[newItemIndex];
						}
					}
					
					// A second press on the selected slot activates it; a first press only moves
					// the cursor there.
					if(newItem != null)
					{
						if(cursorCol == col && cursorRow == row)
						{
							newItem.activate();
							return true;
						}
						else
						{
							cursorCol = col;
							cursorRow = row;
							
							updateHelp();
							
							return false;
						}
					}
					else
					{
						// A press outside every entry closes the menu and goes to screen 1.
						HG.setScreen(1);
						
						return true;
					}
				}
				
				break;
				
				
			case 9:
				
				if(trigger)
				{
					final int menuRows = (itemList.size() + MAX_MENU_COLS - 1) / MAX_MENU_COLS;
					
					final int resourceWidth = Gfx.getSpriteWidth(114);
					final int resourceHeight = Gfx.getSpriteHeight(114);
					
					final int cellWidth = Gfx.getSpriteWidth(173) + 6 + resourceWidth;
					final int spacing = resourceWidth / 2;
					
					final int startX = (Gfx.width - ((cellWidth + spacing) * MAX_MENU_COLS - spacing)) / 2;
					final int startY = (Gfx.height - ((resourceHeight + spacing) * menuRows - spacing)) / 2;
					
					// There is no rounding here: a press anywhere in a cell's pitch, including its
					// trailing gap, maps to that cell.
					final int col = (x - startX) / (cellWidth + spacing);
					final int row = (y - startY) / (spacing + resourceHeight);
					
					// Bounds and a short last row are checked before the cursor moves. A second
					// press on the selected cell acts as key 6 and opens the trade slider.
					if(col >= 0 && row >= 0 && col < MAX_MENU_COLS && row < menuRows && row * MAX_MENU_COLS + col < itemList.size()) 
					{
						if(cursorCol == col && cursorRow == row)
						{
							return handleKey(6, false);
						}
						
						cursorCol = col;
						cursorRow = row;
						
						updateHelp();
						return true;
					}
				}
				
				break;
				
			case 10:
				
				// The traded entry is the one under the grid cursor carried over from screen 9.
				final int resourceMask = itemList.get(cursorCol + cursorRow * MAX_MENU_COLS);
				
				final int newAmount = ResourcePool.getAmount(resourceMask);
				
				final int gain = ResourcePool.getMultiplier(resourceMask);
				final int conversionRate = ResourcePool.getField(resourceMask, 3);
				
				final int cap = ResourcePool.resourceCap;
				
				// Upper limit of the slider: the current amount plus what entry 0 can buy at the
				// rate in field 3, scaled by gain, and never above resourceCap. For example, 30 of
				// entry 0, gain 2, rate 10 and amount 4 give 30 * 2 / 10 + 4 = 10.
				final int maxSelection = Math.min(cap, (ResourcePool.getAmount(0) * gain / conversionRate + newAmount) * gain / gain);
				
				final int buttonWidth = Gfx.getSpriteWidth(120);
				final int buttonHeight = Gfx.getSpriteHeight(120);
				final int edgeWidth = Gfx.getSpriteWidth(7);
				final int labelHeight = Gfx.getSpriteHeight(174);
				final int iconSize = Gfx.getSpriteHeight(114);
				
				// The bar leaves room for three button widths, two edge sprites and 20 pixels.
				final int sliderWidth = Gfx.width - buttonWidth * 3 - (edgeWidth << 1) - 20;  
				
				final int sliderHeight = Gfx.getSpriteHeight(16);

				final int startX = (Gfx.width - sliderWidth) / 2;
				// Vertical centre of the hit band around the bar, derived from the label, icon and
				// slider heights.
				final int originY = labelHeight + (iconSize + (sliderHeight + (Gfx.height - (sliderHeight + iconSize + (labelHeight << 1) + 30))) / 2) + 20;
				
				if(y > originY - buttonHeight && y < buttonHeight + originY)
				{
					boolean result = false;
					
					// Presses within 1.5 button widths left of the bar act as key 3 and step down
					// one gain unit; presses right of the bar act as key 4.
					if(trigger && x < startX && x > startX - buttonWidth * 3 / 2)
					{
						result = handleKey(3, false);
					}

					if(trigger && x > startX + sliderWidth && x < buttonWidth * 3 / 2 + (startX + sliderWidth))
					{
						result = handleKey(4, false);
					}

					// Inside the bar the value follows x even without trigger, scaled from 0 to
					// cap across the width and clamped to maxSelection. For example, width 100,
					// cap 50 and x 40 pixels in give 20.
					if(x >= startX && x <= startX + sliderWidth)
					{
						sliderValue = (x - startX) * cap / sliderWidth;
						
						if(sliderValue < 0) 
						{
							sliderValue = 0;
						}
						
						if(sliderValue > maxSelection)
						{
							sliderValue = maxSelection;
						}
					}
					
					return result;
				}
				
				break;
				

			case 11:
				
				// Edits the hovered building or, if none is hovered, the hovered unit.
				final Piece hostCreature = getCurrentScreen();
				
				final int buttonWidth_2 = Gfx.getSpriteWidth(120);
				final int handleWidth_2 = Gfx.getSpriteWidth(120);
				final int iconHeight_2 = Gfx.getSpriteHeight(116);
				final int iconHeight_3 = Gfx.getSpriteHeight(15);
				
				// A third of the screen width, but never under MIN_SLIDER_WIDTH pixels.
				final int sliderWidth_2 = Math.max(Gfx.width / 3, MIN_SLIDER_WIDTH);  
			
				final int startX_2 = (Gfx.width - sliderWidth_2) / 2;
				final int originY_2 = (Gfx.height - (iconHeight_2 + iconHeight_3 + handleWidth_2)) / 2 + handleWidth_2 + iconHeight_3 / 2;

				final int cap_2 = hostCreature.capacity();

				final int balance_2 = hostCreature.board.sumResourceYield(0);
				final int newAmount_2 = hostCreature.board.countPendingAt(hostCreature, 0);

				if(y > originY_2 - handleWidth_2 && y < originY_2 + handleWidth_2)
				{
					boolean result = false;
					
					if(trigger && x < startX_2 && x > startX_2 - buttonWidth_2 * 3 / 2)
					{
						result = handleKey(3, false);
					}

					if(trigger && x > startX_2 + sliderWidth_2 && x < buttonWidth_2 * 3 / 2 + (startX_2 + sliderWidth_2))
					{
						result = handleKey(4, false);
					}

					if(x >= startX_2 && x <= startX_2 + sliderWidth_2)
					{
						// Scaled from 0 to capacity, then capped at pending plus yield. With
						// capacity 10, pending 2 and yield 3, a press at the far right gives 10,
						// which is cut to 5.
						sliderValue = (x - startX_2) * cap_2 / sliderWidth_2;
						
						if(sliderValue < 0) 
						{
							sliderValue = 0;
						}
						
						if(sliderValue > cap_2)
						{
							sliderValue = cap_2;
						}
						
						if(sliderValue > newAmount_2 + balance_2)
						{
							sliderValue = newAmount_2 + balance_2;
						}
					}
					return result;
				}
				
				break;
		}
		
		return false;
	}
	

	/**
	 * After this, the next enterMenu takes the fresh path to screen 3, and the grid screens need
	 * init again.
	 */
	public static void clearMenus()
	{
		menuStack = null;
		menuItems = null;
		
		itemList = null;
		
		PanelRenderer.reset();
	}
	

	/**
	 * Drag counterpart of handlePointer for the two slider screens. Inside the hit band, the value
	 * follows x with the same clamps. x is not checked against the bar ends first, so dragging
	 * past either end pins the value at 0 or at the limit. Always returns false.
	 */
	public static boolean dragSlider(final int x, final int y)
	{
		switch(HG.getScreenId())
		{
			case 10:
				
				final int resourceMask = itemList.get(cursorCol + cursorRow * MAX_MENU_COLS);
				
				final int newAmount = ResourcePool.getAmount(resourceMask);
				
				final int gain = ResourcePool.getMultiplier(resourceMask);
				final int conversionRate = ResourcePool.getField(resourceMask, 3);
				
				final int cap = ResourcePool.resourceCap;
				
				final int maxSelection = Math.min(cap, (ResourcePool.getAmount(0) * gain / conversionRate + newAmount) * gain / gain);
				
				final int buttonWidth = Gfx.getSpriteWidth(120);
				final int buttonHeight = Gfx.getSpriteHeight(120);
				final int edgeWidth = Gfx.getSpriteWidth(7);
				final int labelHeight = Gfx.getSpriteHeight(174);
				final int iconSize = Gfx.getSpriteHeight(114);
				
				final int sliderWidth = Gfx.width - buttonWidth * 3 - (edgeWidth << 1) - 20;  
				
				final int sliderHeight = Gfx.getSpriteHeight(16);

				final int startX = (Gfx.width - sliderWidth) / 2;
				// Same value as originY in handlePointer, with the terms reordered.
				final int originY = (sliderHeight + (Gfx.height - (sliderHeight + iconSize + (labelHeight << 1) + 30))) / 2 + iconSize + labelHeight + 20;
				
				if(y > originY - buttonHeight && y < buttonHeight + originY)
				{
					sliderValue = (x - startX) * cap / sliderWidth;
					
					if(sliderValue < 0) 
					{
						sliderValue = 0;
					}
					
					if(sliderValue > maxSelection)
					{
						sliderValue = maxSelection;
					}
				}
				
				break;

			case 11:
				
				final Piece hostCreature = getCurrentScreen();
						
				final int handleWidth_2 = Gfx.getSpriteWidth(120);
				final int iconHeight_2 = Gfx.getSpriteHeight(116);
				final int iconHeight_3 = Gfx.getSpriteHeight(15);
				
				final int sliderWidth_2 = Math.max(Gfx.width / 3, MIN_SLIDER_WIDTH);  
			
				final int startX_2 = (Gfx.width - sliderWidth_2) / 2;
				final int originY_2 = (Gfx.height - (iconHeight_2 + iconHeight_3 + handleWidth_2)) / 2 + handleWidth_2 + iconHeight_3 / 2;

				final int cap_2 = hostCreature.capacity();

				final int balance_2 = hostCreature.board.sumResourceYield(0);
				final int newAmount_2 = hostCreature.board.countPendingAt(hostCreature, 0);

				if(y > originY_2 - handleWidth_2 && y < handleWidth_2 + originY_2)
				{
					sliderValue = (x - startX_2) * cap_2 / sliderWidth_2;
					
					if(sliderValue < 0) 
					{
						sliderValue = 0;
					}
					
					if(sliderValue > cap_2)
					{
						sliderValue = cap_2;
					}
					
					if(sliderValue > newAmount_2 + balance_2)
					{
						sliderValue = newAmount_2 + balance_2;
					}
				}
				break;
		}

		return false;
	}


	/**
	 * Sets the ResourcePool limits, builds the grid entries for the current GameWorld.gameType,
	 * then puts the cursor on the first cell. Type 0 gets items 1, 2, 4 and 5 (262144 is 4 << 16),
	 * types 1 and 2 add item 6, type 3 uses items 1 to 7 and any other type uses 1 to 8. The list
	 * is filled locally and assigned to the field only once complete.
	 */
	public static void init() 
	{
		final IntList itemList = new IntList(9);

		// Each limit packs an item number in the high half and a small value in the low half, like
		// the grid entries.
		ResourcePool.setLimits
		(
			new int[]
			{
				RESOURCE_LIMIT_RUBY, 
				RESOURCE_LIMIT_IRON, 
				RESOURCE_LIMIT_WOOD
			}
		);
		
		// entries are the item number shifted into the upper half
		switch(GameWorld.gameType)
		{
			case 0:

				itemList.add(65536);
				itemList.add(131072);
				itemList.add(262144);
				itemList.add(327680);
				
				break;
				
			case 1:

				itemList.add(65536);
				itemList.add(131072);
				itemList.add(262144);
				itemList.add(327680);
				itemList.add(393216);
				
				break;
				
			case 2:

				itemList.add(65536);
				itemList.add(131072);
				itemList.add(262144);
				itemList.add(327680);
				itemList.add(393216);
				
				break;
				
			case 3:

				itemList.add(65536);
				itemList.add(131072);
				itemList.add(196608);
				itemList.add(262144);
				itemList.add(327680);
				itemList.add(393216);
				itemList.add(458752);
				
				break;
				
			default:
				
				itemList.add(65536);
				itemList.add(131072);
				itemList.add(196608);
				itemList.add(262144);
				itemList.add(327680);
				itemList.add(393216);
				itemList.add(458752);
				itemList.add(524288);

				break;
		}
		
		MenuScreen.itemList = itemList;
		
		cursorCol = 0;
		cursorRow = 0;

		// updateHelp acts on whichever screen id is current when init runs.
		updateHelp();
	}


	/**
	 * Handles a key for the current screen and returns true when it was used. Keys 2 and 5 step
	 * the row by -1 and +1, 3 and 4 step the column, 6 and 7 confirm, 8 cancels on the slider
	 * screens and 19 closes the cross menu.
	 */
	public static boolean handleKey(final int key, final boolean repeated)
	{
		switch(HG.getScreenId())
		{
			case 3:
				
				switch(key)
				{
					case 2:
						
						// Moving to a more negative row needs room in arm 0: from row -1 with a
						// two-entry arm, 1 < 2 allows row -2. From a positive row, the cursor
						// always steps back toward the header. The column resets to 0, so from a
						// side arm the cursor jumps to the first up entry.
						if(cursorRow > 0 || menuItems[0] != null && -cursorRow < menuItems[0].length)
						{
							cursorCol = 0;
							cursorRow--;
							
							updateHelp();
						}
						
						return true;
						
					case 5:

						// Mirror of the up move, limited by arm 2's length.
						if(cursorRow < 0 || menuItems[2] != null && cursorRow < menuItems[2].length)
						{
							cursorCol = 0;
							cursorRow++;
							
							updateHelp();
						}
						
						return true;

					case 3:

						if(cursorCol > 0 || menuItems[3] != null && -cursorCol < menuItems[3].length)
						{
							cursorRow = 0;
							cursorCol--;
							
							updateHelp();
						}
						
						return true;
						
					case 4:
							
						if(cursorCol < 0 || menuItems[1] != null && cursorCol < menuItems[1].length)
						{
							cursorRow = 0;
							cursorCol++;
							
							updateHelp();
						}
						
						return true;
					
					case 6:
					case 7:
						
						// Confirm activates the selected entry, the header included, then plays
						// sound 25.
						getCurrentItem().activate();

						Sound.playSound(25);

						return true;
					
					case 19:
						
						HG.setScreen(1);
						
						return true;
				}
				
				break;

				
			case 9:
				
				final int menuRows = (itemList.size() + MAX_MENU_COLS - 1) / MAX_MENU_COLS;
				
				switch(key)
				{
					case 3:

						if(cursorCol > 0)
						{
							cursorCol--;
							
							updateHelp();
						}
						
						return true;
						
					case 4:
						
						// Right moves only within MAX_MENU_COLS, and only onto a filled cell of a
						// short last row.
						if(cursorCol < MAX_MENU_COLS - 1 && cursorCol + 1 + cursorRow * MAX_MENU_COLS < itemList.size())
						{
							cursorCol++;
							
							updateHelp();
						}
						
						return true;
						
					case 2:

						if(cursorRow > 0)
						{
							cursorRow--;
						
							updateHelp();
						}
						
						return true;
						
					case 5:
						
						// Down needs a filled cell below. With 7 entries, from column 1, row 1,
						// index 1 + 2 * 3 = 7 is past the end, so the cursor stays.
						if(cursorRow < menuRows - 1 && cursorCol + (cursorRow + 1) * MAX_MENU_COLS < itemList.size())
						{
							cursorRow++;
							
							updateHelp();
						}
						
						return true;
						
					case 6:
					case 7:
						
						// Confirm opens the trade slider starting at the selected entry's current
						// amount; screen 10 reads the entry through the same cursor.
						HG.setScreen(10); 

						final int selectedIndex = (cursorCol + (cursorRow * MAX_MENU_COLS));
						
						sliderValue = ResourcePool.getAmount(itemList.get(selectedIndex));

						return true;
				}
				
				break;

				
			case 10:
				
				final int selectedIndex = (cursorCol + (cursorRow * MAX_MENU_COLS));
				
				final int resourceMask = itemList.get(selectedIndex);
				
				final int gain = ResourcePool.getMultiplier(resourceMask);
				
				switch(key)
				{
					case 3:
						
						// Steps down one gain unit and rounds down to a multiple of gain: with
						// gain 5, 12 becomes 7 and then 5, and a result below 0 becomes 0.
						sliderValue -= gain;
						
						sliderValue = sliderValue / gain;
						sliderValue = sliderValue * gain;
						
						if(sliderValue < 0)
						{
							sliderValue = 0;
						}
						
						updateHelp();
						
						break;
							
					case 4:
						
						final int newAmount = ResourcePool.getAmount(resourceMask);
						
						final int costPerUnit = ResourcePool.getField(resourceMask, 3);
						
						final int maxSelection = Math.min(ResourcePool.resourceCap, (ResourcePool.getAmount(0) * gain / costPerUnit + newAmount) * gain / gain);

						// Steps up and rounds down the same way: with gain 5, 12 becomes 17 and
						// then 15. It is then capped at maxSelection, which need not be a multiple
						// of gain.
						sliderValue += gain;
						
						sliderValue = sliderValue / gain;
						sliderValue = sliderValue * gain;
						
						if(sliderValue > maxSelection)
						{
							sliderValue = maxSelection;
						}
						
						updateHelp();
						
						break;
						
					case 6:
					case 7:
						
						// Applies the difference between the slider and the current amount; OR-ing
						// the amount into the mask relies on the mask's low half being empty.
						// Lowering by 4 with field 4 = 6 and gain 2 removes 4 of the entry and
						// adds 6 * 4 / 2 = 12 to entry 0. Raising by 4 with field 3 = 10 gives
						// consume -20, so 20 is removed from entry 0.
						final int oldAmount = ResourcePool.getAmount(resourceMask);
						
						final int delta = sliderValue - oldAmount;
						
						final int consume = ResourcePool.getField(resourceMask, delta < 0 ? 4 : 3) * -delta / gain;
						
						if(delta < 0)
						{
							ResourcePool.removeAmount(-delta | resourceMask);

							ResourcePool.addAmount(consume);
						}
						else
						{
							ResourcePool.addAmount(delta | resourceMask);
							
							ResourcePool.removeAmount(-consume);
						}

						// The cursor is saved and restored around the screen change so the grid
						// returns with the same cell selected.
						final int r = cursorRow;
						final int c = cursorCol;
						
						HG.setScreen(9);

						cursorRow = r;
						cursorCol = c;
						
						updateHelp();
						
						return true;
						
					case 8:
						
						// Cancel returns to the grid without changing any amount.
						final int r_2 = cursorRow;
						final int c_2 = cursorCol;
						
						HG.setScreen(9);

						cursorRow = r_2;
						cursorCol = c_2;
						
						updateHelp();

						return true;
				}
				
				break;

				
			case 11:

				final Piece hostCreature = getCurrentScreen();
				
				final int newAmount_5 = hostCreature.board.countPendingAt(hostCreature, 0);
				final int balance_5 = hostCreature.board.sumResourceYield(0);
				
				// The limit is normally capacity and pending plus yield, whichever is smaller.
				// With an assignment or in state 2, only pending plus yield counts.
				int maxSelection_5 = Math.min(hostCreature.capacity(), newAmount_5 + balance_5);

				if(hostCreature.assignment != null || hostCreature.state == 2)
				{
					maxSelection_5 = balance_5 + newAmount_5;
				}

				switch(key)
				{
					case 3:
						
						// Repeated key events are ignored, so each press moves the value by
						// exactly one. The value never drops below the pending amount.
						if(!repeated)
						{
							sliderValue--;
							
							if(sliderValue < newAmount_5)
							{
								sliderValue = newAmount_5;
							}
						}
						
						break;
						
					case 4:
						
						if(!repeated)
						{
							sliderValue++;
							
							if(sliderValue > maxSelection_5)
							{
								sliderValue = maxSelection_5;
							}
						}
						
						break;
						
					case 6:
					case 7:
						
						// Compares held plus pending with the slider. With 4 held and 1 pending, a
						// slider of 3 pulls 2 and a slider of 8 fills 3; an equal value changes
						// nothing.
						final int oldAmount_5 = hostCreature.amountAt(0);
					
						if(oldAmount_5 + newAmount_5 > sliderValue)
						{
							hostCreature.pull(oldAmount_5 + newAmount_5 - sliderValue, 0);
						}
						else if(oldAmount_5 + newAmount_5 < sliderValue)
						{
							hostCreature.fillFrom(sliderValue - oldAmount_5 - newAmount_5, 0);
						}

						HG.setScreen(1);
						return true;

					case 8:

						HG.setScreen(1);
						return true;
				}
				
				break;
		}

		return false;
	}
	

	/**
	 * Maps the cursor to its entry using the same arm rules as the key handlers; since at most one
	 * coordinate is non-zero, the first matching test decides. Indexes are not bounds-checked, so
	 * the cursor must point at an existing entry.
	 */
	private static TextWidget getCurrentItem()
	{
		TextWidget newItem = null;
		
		if(cursorCol == 0 && cursorRow == 0)
		{
			newItem = headerItem;
		}
		else
		{
			if(cursorRow < 0)
			{
				newItem = menuItems[0][-cursorRow - 1];
			}
			else if(cursorCol > 0)
			{
				newItem = menuItems[1][cursorCol - 1];
			}
			else if(cursorRow > 0)
			{
				newItem = menuItems[2][cursorRow - 1];
			}
			else if(cursorCol < 0)
			{
				newItem = menuItems[3][-cursorCol - 1];
			}
		}
		
		return newItem;
	}
	
	
	/**
	 * Returns the hovered building if there is one, and the hovered unit otherwise. Screen 11's
	 * handlers dereference the result, so one of the two must be hovered.
	 */
	private static Piece getCurrentScreen()
	{
		final Piece mouseoverBuilding = MapInputHandler.getHoveredBuilding();
		final Unit mouseoverCreature = MapInputHandler.getHoveredCreature();
		
		final Piece controller = mouseoverBuilding == null ? mouseoverCreature : mouseoverBuilding;

		return controller;
	}
	

	/**
	 * Sets the panel text for the current screen: the selected entry's text on screen 3 and the
	 * selected item's name on screen 9. On screen 10 it picks one of three strings as sliderValue
	 * is above, below or equal to the current amount. Other screens leave the text unchanged.
	 */
	private static void updateHelp()
	{
		switch(HG.getScreenId())
		{
			case 3:
				
				PanelRenderer.setText(getCurrentItem().getText());
				
				break;
			
			case 9:
				
				final int selectedIndex = (cursorCol + (cursorRow * MAX_MENU_COLS));
				
				PanelRenderer.setText(ResourcePool.getName(itemList.get(selectedIndex)));
				
				break;
				
			case 10:
				
				final int selectedIndex_2 = (cursorCol + (cursorRow * MAX_MENU_COLS));
				
				final int balance = ResourcePool.getAmount(itemList.get(selectedIndex_2));
				
				if(sliderValue > balance)
				{
					PanelRenderer.setText(TextResources.getString(274));
				}
				else if(sliderValue < balance)
				{
					PanelRenderer.setText(TextResources.getString(276));
				}
				else
				{
					PanelRenderer.setText(TextResources.getString(275));
				}

				break;
		}
	}


	/**
	 * Draws screen 11 for the hovered building or unit. Three bars are drawn over the slider: dark
	 * green for pending plus yield (at most cap), a blinking one for held plus pending, and bright
	 * green for what is held. The handle at sliderValue, the step buttons and the number follow.
	 * cap must be non-zero, since every bar width divides by it.
	 */
	public static void paintGauge(final Graphics g)
	{
		final Piece controller = getCurrentScreen();
		
		final int buttonWidth = Gfx.getSpriteWidth(120);
		final int handleHeight = Gfx.getSpriteWidth(120);
		final int fontHeight = Gfx.getSpriteHeight(116);
		final int iconHeight = Gfx.getSpriteHeight(15);
		
		final int elementHeight = fontHeight + iconHeight + handleHeight;
		
		final int sliderWidth = Math.max(Gfx.width / 3, MIN_SLIDER_WIDTH);  
		final int sliderHeight = Gfx.getSpriteHeight(16);
		
		final int startX = (Gfx.width - sliderWidth) / 2;
		final int originY = (Gfx.height - elementHeight) / 2;

		final int newAmount = controller.amountAt(0);
		
		int cap = controller.capacity();
		
		final int balance = controller.board.sumResourceYield(0);
		
		final int currentAmount = controller.board.countPendingAt(controller, 0);

		// As in handleKey, an assignment or state 2 replaces capacity with pending plus yield as
		// the scale.
		if(controller.assignment != null || controller.state == 2)
		{
			cap = balance + currentAmount;
		}

		Gfx.drawTiledFrame(g, startX - buttonWidth, originY, sliderWidth + (buttonWidth << 1), elementHeight, 7, Gfx.getPaletteColor(WINDOW_COLOR_INDEX));
	
		Gfx.drawFrameSprite(g, startX + sliderWidth / 2, handleHeight / 2 + originY - 2 + Gfx.getSpriteAttr(15, 6), 114, 4, 3);

		final int y = iconHeight / 2 + handleHeight + originY;

		Gfx.drawHorizontalTiles(g, startX, y, sliderWidth, 16);
		
		g.setColor(32768);
		// Bar widths are proportional: a slider 100 wide leaves 92 pixels, so with cap 10 and a
		// count of 5 the fill is 46.
		g.fillRect(startX + 4, y + 4 - sliderHeight / 2, (sliderWidth - 8) * Math.min(currentAmount + balance, cap) / cap, sliderHeight - 8);

		// blinking preview of the reserved part
		g.setColor(53248);
		
		// Shown only when something is pending, and only while bit 8 of GameWorld.ticks is clear,
		// so it is on for 256 ticks and then off for 256.
		if(currentAmount != 0 && (GameWorld.ticks >> 8 & 1) == 0)
		{
			g.fillRect(startX + 4, y + 4 - sliderHeight / 2, (sliderWidth - 8) * (newAmount + currentAmount) / cap, sliderHeight - 8);
		}

		g.setColor(65280);
		g.fillRect(startX + 4, y + 4 - sliderHeight / 2, (sliderWidth - 8) * newAmount / cap, sliderHeight - 8);

		Gfx.drawImage(g, startX + 4 + (sliderWidth - 8) * sliderValue / cap, y, 15);

		Gfx.drawSprite(g, startX - (buttonWidth * 3) / 4, y, 120, 0);
		Gfx.drawSprite(g, startX + sliderWidth + (buttonWidth * 3) / 4, y, 120, 1);

		final int textY = y + iconHeight;
		
		Gfx.drawImage(g, sliderWidth / 2 + startX, textY, 116);
		Gfx.drawNumber(g, sliderWidth / 2 + startX, textY, sliderValue, 3);
		
		Drawing.drawLabel(g, 121, 1);
		Drawing.drawFooter(g, 0);
	}


	/**
	 * Starts screen 11's slider at held plus pending for the hovered building or unit. This is the
	 * same total the confirm in handleKey compares against, so confirming without moving the
	 * slider changes nothing.
	 */
	public static void initSlider()
	{
		final Piece controller = getCurrentScreen();
		
		final int newAmount = controller.amountAt(0);
		
		sliderValue = newAmount;
		
		final int currentAmount = controller.board.countPendingAt(controller, 0);

		sliderValue = currentAmount + newAmount;
	}


	/**
	 * Draws screen 10: the entry's icon in the cursor frame, the chosen amount in gain units, the
	 * bar with its reachable range and current amount, the handle, the step buttons and the change
	 * to entry 0 below. With gain 2, current 4 and slider 10, positionChange is 3, and with field
	 * 3 = 10 the loss shown is -30, matching what confirm removes.
	 */
	public static void paintSlider(final Graphics g) 
	{
		final int resourceMask = itemList.get(cursorCol + cursorRow * MAX_MENU_COLS);

		final int newAmount = ResourcePool.getAmount(resourceMask);

		final int gain = ResourcePool.getMultiplier(resourceMask);
		
		final int positionChange = (sliderValue - newAmount) / gain;

		final int i = ResourcePool.getField(resourceMask, 4);
		final int j = ResourcePool.getField(resourceMask, 3);

		final int loss = -positionChange * (positionChange >= 0 ? j : i);

		final int cap = ResourcePool.resourceCap;
		
		final int maxSelection = Math.min(cap, (ResourcePool.getAmount(0) * gain / j + newAmount) * gain / gain);

		final int buttonWidth = Gfx.getSpriteWidth(120);
		final int handleWidth = Gfx.getSpriteWidth(7);
		final int labelHeight = Gfx.getSpriteHeight(116);
		final int iconSize = Gfx.getSpriteHeight(114);
		
		final int sliderWidth = Gfx.width - buttonWidth * 3 - (handleWidth << 1) - 20;  
		final int sliderHeight = Gfx.getSpriteHeight(16);
		
		final int startX = (Gfx.width - sliderWidth) / 2;
		
		final int elementHeight = sliderHeight + iconSize + (labelHeight << 1) + 30; 
		
		final int y = (Gfx.height - elementHeight) / 2;

		GameScene.paintStrip(g);
		
		Gfx.drawTiledFrame(g, handleWidth + 10, (Gfx.height - elementHeight) / 2, Gfx.width - 20 - (handleWidth << 1), elementHeight, 7, Gfx.getPaletteColor(WINDOW_COLOR_INDEX));
		
		int originY = y;
		
		// The icon frame is getBaseCost's value, as in paintItems.
		Gfx.drawFrameSprite(g, Gfx.width / 2, originY, 114, ResourcePool.getBaseCost(resourceMask), 17);
		Gfx.drawFrameSprite(g, Gfx.width / 2, originY, 171, 0, 17);

		originY += iconSize + 10;
		
		Gfx.drawFrameSprite(g, Gfx.width / 2, originY + labelHeight / 2, 116, 0, 3);
		// The number shows sliderValue in gain units, not the raw amount.
		Gfx.drawNumber(g, Gfx.width / 2, labelHeight / 2 + originY, sliderValue / gain, 3);
		Gfx.drawFrameSprite(g, Gfx.width / 2 + 50, originY + labelHeight / 2, 174, 0, 3);

		originY += labelHeight + 10;
		
		final int barY = sliderHeight / 2 + originY;
		
		Gfx.drawHorizontalTiles(g, startX, barY, sliderWidth, 16);
		
		g.setColor(32768);
		// Dark green marks the reachable range up to maxSelection, with the current amount drawn
		// in bright green over it.
		g.fillRect(startX + 4, barY + 4 - sliderHeight / 2, (sliderWidth - 8) * maxSelection / cap, sliderHeight - 8);

		g.setColor(65280);
		g.fillRect(startX + 4, barY + 4 - sliderHeight / 2, (sliderWidth - 8) * newAmount / cap, sliderHeight - 8);

		Gfx.drawImage(g, startX + 4 + (sliderWidth - 8) * sliderValue / cap, barY, 15);

		Gfx.drawSprite(g, startX - (buttonWidth * 3) / 4, barY, 120, 0);
		Gfx.drawSprite(g, startX + sliderWidth + (buttonWidth * 3) / 4, barY, 120, 1);

		originY += sliderHeight + 10;

		Gfx.drawFrameSprite(g, Gfx.width / 2, originY + labelHeight / 2, 116, 0, 3);
		Gfx.drawNumber(g, Gfx.width / 2, labelHeight / 2 + originY, loss, 3);
		Gfx.drawFrameSprite(g, Gfx.width / 2 + 50, originY + labelHeight / 2, 175, 0, 3);

		PopupManager.drawHud(g);
		
		PanelRenderer.drawText(g);
		
		Drawing.drawLabel(g, 121, 1);
		Drawing.drawFooter(g, 0);
	}


	/**
	 * Columns of the grid on screens 9 and 10; each cell index is col + row * 3.
	 */
	private static final int MAX_MENU_COLS = 3;
	
	/**
	 * Item 1 in the high half plus a low value, passed to ResourcePool.setLimits by init along
	 * with the next two.
	 */
	private static final int RESOURCE_LIMIT_RUBY = 65536 + 1;
	private static final int RESOURCE_LIMIT_IRON = 131072 + 3;
	private static final int RESOURCE_LIMIT_WOOD = 262144 + 8;

	/**
	 * Palette slot for the tiled window frames on the grid, gauge and trade screens.
	 */
	private static final int WINDOW_COLOR_INDEX = 12;

	/**
	 * Lower bound in pixels for screen 11's slider width.
	 */
	private static final int MIN_SLIDER_WIDTH = 50;
}
