/*
 * Draws the map info panel: a wrapped text box naming whatever the pointer hovers, and above it a
 * framed row of icon cells with progress bars and numbers for the hovered building, unit or
 * resource tile. Static state holds the layout mode, the laid-out text buffer and the string it
 * came from. drawTooltip builds the buffer through setText only while it is null, so the text
 * changes only after reset or rebuildText clears it. updateLayoutMode places the cells near the
 * top (16) or just above the bottom bar (otherwise), and drawCostList uses the same vertical rule
 * for cost rows.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

public final class PanelRenderer
{
	/**
	 * Reset layout mode to default.
	 */
	public static void resetLayoutMode() {
		layoutMode = 32;
	}

	/**
	 * Reset layout mode and text buffer.
	 */
	public static void reset() {
		layoutMode = 32;
		// Clearing the buffer makes the next drawTooltip take its name again from the hovered
		// object.
		textBuffer = null;
	}

	/**
	 * Draw the info panel for the hovered building, unit or tile.
	 */
	public static void drawTooltip(Graphics g) {
		// The name is chosen by priority: building, then unit, then tile label. If nothing applies
		// the buffer stays null and nothing at all is drawn this frame.
		if (textBuffer == null) {
			if (MapInputHandler.getHoveredBuilding() != null) {
				setText(MapInputHandler.getHoveredBuilding().getName());
			} else if (MapInputHandler.getHoveredCreature() != null) {
				Unit creature = MapInputHandler.getHoveredCreature();
				String name = null;
				// Unit states 0 and 1 pick the name by kind, and state 2 picks it by game type.
				// Any other state or kind leaves name null.
				switch (creature.state) {
					case 0:
					case 1:
						switch (creature.kind) {
							case 0:
								name = TextResources.getString(17);
								break;
							case 1:
								name = TextResources.getString(38);
								break;
						}
						break;
					case 2:
						switch (GameWorld.gameType) {
							case 6:
								name = TextResources.getString(65537);
								break;
							default:
								name = TextResources.getString(65536);
								break;
						}
						break;
				}
				setText(name);
			} else if (MapInputHandler.getHoveredEntity() != null) {
				if (MapInputHandler.getHoveredEntity().getLabel() != null) {
					setText(MapInputHandler.getHoveredEntity().getLabel());
				}
			}
		}

		if (textBuffer != null) {
			drawText(g);
			int btnWidth = Gfx.getSpriteWidth(114);
			int btnHeight = Gfx.getSpriteHeight(114);
			int ptrx;
			
			// ptrx holds the top y of the cell row. In mode 16 it sits below the top sprites;
			// otherwise it sits one cell height above the bottom bar.
			switch (layoutMode) {
				case 16:
					ptrx = Gfx.getSpriteHeight(97) + Gfx.getSpriteHeight(99) + 8;
					break;
				default:
					ptrx = Gfx.height - Math.max(Gfx.getSpriteHeight(121), Gfx.getSpriteHeight(9)) - Gfx.getSpriteHeight(96) - 12 - btnHeight;
					break;
			}
			
			// Each cell stacks an icon, a bar 4 pixels below it and a number 11 pixels lower. With
			// btnHeight 20 these fall at offsets 24 and 35, and the frame is 46 tall.
			int floatingTextOffset = btnHeight + 4;
			int progBarOffset = floatingTextOffset + 11;
			int tooltipRenderFlags = floatingTextOffset + 11 + 11;
			Building hoveredBldg = MapInputHandler.getHoveredBuilding();
			Tile hoveredTile = MapInputHandler.getHoveredEntity();
			Unit hoveredCreature = MapInputHandler.getHoveredCreature();
			if (hoveredBldg != null) {
				switch (hoveredBldg.state) {
					case 0:
						switch (hoveredBldg.buildingType) {
							case 1: {
								int hx = hoveredBldg.level;
								int splitIndex = hx + 1;
								int numSplits = UpgradeTable.getTierCount();
								int pmask = UpgradeTable.getCost(hx, 2);
								int rmask = UpgradeTable.getCost(hx, 3);
								// Bits that first appear at the next tier. At the last tier there
								// is none, so this is 0.
								int ngrow = splitIndex < numSplits ? ~pmask & UpgradeTable.getCost(splitIndex, 2) : 0;
								int mature = splitIndex < numSplits ? ~rmask & UpgradeTable.getCost(splitIndex, 3) : 0;
								int whatever = ngrow | pmask;
								int index = mature | rmask;
								int h = whatever;
								int i = 0;
								
								// Drop entries whose stat has already reached 100
								while (whatever != 0) {
									h = GameWorld.stats[i] == 100 ? ~(1 << i) & h : h;
									whatever >>>= 1;
									i++;
								}
								
								// Upgrade bits already set in spareIndex are left out of the row.
								int m = index & ~hoveredBldg.spareIndex;
								// Counts the stat cells plus one tier cell plus the upgrade cells.
								// With btnWidth 20 and 3 cells the row is 24*3-4 = 68 wide, and it
								// is kept at least 8 pixels from the left edge.
								int canGrow = Util.bitCount(h) + 1 + Util.bitCount(m);
								int bstack = (btnWidth + 4) * canGrow - 4;
								int fX = Math.max(8, (Gfx.width - bstack - 4) / 2);
								
								if (canGrow != 0) {
									drawFrame(g, fX, ptrx, bstack, tooltipRenderFlags);
									// The first cell shows the tier sprite with the level and its
									// state packed together, plus the population bar and number
									// for that level.
									Gfx.drawFrameSprite(g, fX + btnWidth / 2, ptrx + btnHeight / 2, 87, Gfx.packNibbles(hx, GameWorld.getLevelState(hx)), 3);
									Drawing.drawProgressBar(g, fX, ptrx + floatingTextOffset, GameWorld.getCurrentTown().populationStats[hx][0], GameWorld.getCurrentTown().populationStats[hx][1], 101);
									Gfx.drawNumber(g, btnWidth / 2 + fX, ptrx + progBarOffset, GameWorld.getCurrentTown().populationStats[hx][0], 3);
									int dx = fX + (btnWidth + 4);
									i = 0;
									
									while (h != 0) {
										if ((h & 1) != 0) {
											int fY = GameWorld.stats[i];
											Gfx.drawSprite(g, dx, ptrx, 114, ResourcePool.getField(i << 16, 1));
											// Stats already in the current tier's mask use bar
											// image 103, and stats added by the next tier use 101;
											// sprite 114 is the cell background.
											Drawing.drawProgressBar(g, dx, ptrx + floatingTextOffset, fY, 100, (1 << i & pmask) == 0 ? 101 : 103);
											dx += btnWidth + 4;
										}
										h >>>= 1;
										i++;
									}
									
									int upgradeBit = 0;
									
									for (; m != 0; m >>>= 1) {
										if ((m & 1) != 0) {
											Gfx.drawSprite(g, dx, ptrx, 114, UpgradeTable.getValue(upgradeBit, 0, 3));
											Gfx.drawImage(g, dx, ptrx + floatingTextOffset, (1 << upgradeBit & rmask) == 0 ? 101 : 103);
											dx = btnWidth + 4 + dx;
										}
										upgradeBit++;
									}
								}
								break;
							}
							default: {
								// Cells here are one per stock slot, plus a storage-cap cell
								// (sprite 3) when stat 7 is nonzero and a busy cell (sprite 4)
								// when stat 15 is nonzero.
								int storageCap = hoveredBldg.getStat(7);
								int capacity = hoveredBldg.amountAt(0);
								int busyTasks = hoveredBldg.getStat(15);
								boolean hasBusy = busyTasks != 0;
								int stock = hoveredBldg.getSlotCount();
								int slot = 0;
								// A building that does not use its own storage skips slot 0; on
								// screen 3 it shows no slot cells at all.
								if (!hoveredBldg.usesOwnStorage()) {
									if (HG.getScreenId() == 3) stock = 0;
									else {
										stock--;
										slot = 1;
									}
								}

								int bv = hasBusy ? (stock + 1) : stock;
								if (storageCap != 0) {
									bv++;
								}

								if (bv != 0) {
									// More than 4 cells split into two rows. Example: 5 slots plus
									// both extra cells gives bv 7, ix 2, y (5+1)/2 = 3 slot
									// columns and x (2+1)/2 = 1 extra column.
									int ix = (bv > 4) ? 2 : 1;
									int y = (stock + ix - 1) / ix;
									int x = (bv - stock + ix - 1) / ix;

									// In the bottom layout the panel grows upward by the extra
									// row, so it stays above the bar.
									if (layoutMode == 32) {
										ptrx -= (ix - 1) * (tooltipRenderFlags + 6);
									}

									int dw = (x + y) * (btnWidth + 4) - 4;
									int drawX = (Gfx.width - dw) / 2;
									drawFrame(g, drawX, ptrx, dw, (tooltipRenderFlags + 6) * ix - 6);

									int byt = ptrx;
									int dy = y;
									int cellX = drawX;

									for (int n = 0; n < stock; n++) {
										int slotValue = hoveredBldg.getSlotValue(slot);
										int slotStock = hoveredBldg.getStock(slotValue);
										Gfx.drawSprite(g, cellX, byt, 114, ResourcePool.getBaseCost(slotValue));
										Drawing.drawProgressBar(g, cellX, byt + floatingTextOffset, slotStock, hoveredBldg.getCapacity(), 101);
										Gfx.drawNumber(g, btnWidth / 2 + cellX, byt + progBarOffset, ResourcePool.getDisplayValue(slotValue), 3);
										dy--;

										// After y cells the slot grid wraps to the next row back
										// at the left edge.
										if (dy == 0) {
											byt = tooltipRenderFlags + 6 + byt;
											cellX = drawX;
										} else {
											cellX = btnWidth + 4 + cellX;
										}
										slot++;
									}

									// The extra cells start right after the slot columns. With two
									// rows the busy cell sits under the storage cell; with one row
									// it sits to its right.
									int extraX = drawX + (btnWidth + 4) * y;

									if (storageCap != 0) {
										Gfx.drawSprite(g, extraX, ptrx, 114, 3);
										Gfx.drawNumber(g, btnWidth / 2 + extraX, ptrx + progBarOffset, storageCap, 3);
										if (ix == 1) extraX += (btnWidth + 4);
									}

									if (hasBusy) {
										if (ix > 1) ptrx += tooltipRenderFlags + 6;
										Gfx.drawSprite(g, extraX, ptrx, 114, 4);
										Drawing.drawProgressBar(g, extraX, ptrx + floatingTextOffset, capacity, busyTasks, 101);
										Gfx.drawNumber(g, btnWidth / 2 + extraX, ptrx + progBarOffset, capacity, 3);
									}
								}
								break;
							}
						}
						break;
				}
			} else if (hoveredCreature != null) {
				switch (hoveredCreature.state) {
					case 0: {
						// A unit in state 0 shows only one busy cell, as its amount over its
						// capacity, and only when that capacity is nonzero.
						int busToggleCount = hoveredCreature.amountAt(0);
						int maxBusyTasks = hoveredCreature.capacity();
						boolean hasMaxBusy = maxBusyTasks != 0;
						
						if (hasMaxBusy) {
							int dX = (btnWidth + 4) * 1 - 4;
							int dY = (Gfx.width - dX) / 2;
							drawFrame(g, dY, ptrx, dX, tooltipRenderFlags);
							Gfx.drawSprite(g, dY, ptrx, 114, 4);
							Drawing.drawProgressBar(g, dY, ptrx + floatingTextOffset, busToggleCount, maxBusyTasks, 101);
							Gfx.drawNumber(g, btnWidth / 2 + dY, ptrx + progBarOffset, busToggleCount, 3);
						}
						break;
					}
				}
			} else if (hoveredTile != null) {
				switch (hoveredTile.kind) {
				case 64:
				case 65: {
					// For these tile kinds size is read as a bitmask of resources, limited to
					// those the town allows. numResources is then reused as the bit index, which
					// becomes the resource kind.
					int allowed = hoveredTile.size & GameWorld.getCurrentTown().getAllowedMask();
					int numResources = Util.bitCount(allowed);
					int rdX;
					int rdY;

					if (numResources != 0) {
						rdX = numResources * (btnWidth + 4) - 4;
						rdY = (Gfx.width - rdX) / 2;
						drawFrame(g, rdY, ptrx, rdX, btnHeight);
						numResources = 0;

						while (allowed != 0) {
							if ((allowed & 1) != 0) {
								Gfx.drawSprite(g, rdY, ptrx, 114, ResourcePool.getBaseCost(numResources << 16));
								rdY += (btnWidth + 4);
							}
							allowed >>>= 1;
							numResources++;
						}
					}
					break;
				}
				}
			}
		}
	}

	/**
	 * Draw a rectangular frame/background for UI panel elements.
	 */
	public static void drawFrame(Graphics g, int x, int y, int width, int height) {
		// The frame is inset by the corner sprite size less 5. With a sprite width of 8 it starts
		// 3 pixels right of x and is 6 pixels narrower than width.
		int c = Gfx.getSpriteWidth(7);
		int i = Gfx.getSpriteHeight(7);
		int col = Gfx.getPaletteColor(12);
		Gfx.drawTiledFrame(g, x + c - 5, y + i - 5, width - (c << 1) + 10, height - (i << 1) + 10, 7, col);
	}

	/**
	 * Draw a horizontal list of resource cost progress bars, each showing
	 * have/need count with icon + label, plus one extra cell for
	 * `produced` when it is non-zero.
	 */
	public static void drawCostList(Graphics g, int[] costs, int produced) {
		// A null or empty cost array draws nothing. Otherwise the frame is h+26 tall, sized for
		// the icon, bar and number rows.
		if (costs != null && costs.length != 0) {
			int szArr = costs.length;
			int w = Gfx.getSpriteWidth(114);
			int h = Gfx.getSpriteHeight(114);
			int boxwidth = (w + 4) * ((produced == 0 ? 0 : 1) + szArr) - 4;
			int x = (Gfx.width - boxwidth) / 2;
			int y;

			switch (layoutMode) {
			case 16:
				y = Gfx.getSpriteHeight(97) + Gfx.getSpriteHeight(99) + 8;
				break;
			default:
				y = Gfx.height - Math.max(Gfx.getSpriteHeight(121), Gfx.getSpriteHeight(9)) - Gfx.getSpriteHeight(96) - 12 - h;
				break;
			}

			int startX = x;
			int startY = y;

			int progressY = startY + h + 2;
			int labelY = progressY + 11;

			drawFrame(g, startX, startY, boxwidth, h + 4 + 22);

			for (int i = 0; i < szArr; i++) {
				int kind = costs[i];
				// need is the low 16 bits of the cost and amount is what is held. Needing 300 with
				// 150 held draws a 150/300 bar; once enough is held, image 102 is drawn instead.
				int need = ResourcePool.getCount(kind);
				int amount = ResourcePool.getAmount(kind);

				Gfx.drawSprite(g, startX, startY, 114, ResourcePool.getBaseCost(kind));

				if (need > amount) {
					Drawing.drawProgressBar(g, startX, progressY, amount, need, 103);
				} else {
					Gfx.drawImage(g, startX, progressY, 102);
				}

				Gfx.drawNumber(g, w / 2 + startX, labelY, ResourcePool.getDisplayValue(kind), 3);
				startX += w + 4;
			}

			if (produced != 0) {
				// The extra cell compares produced against daily income minus the expected amount.
				int i = GameWorld.dailyIncome - GameWorld.dailyExpected;

				Gfx.drawSprite(g, startX, startY, 114, 3);

				if (i >= produced) {
					Gfx.drawImage(g, startX, progressY, 102);
				} else {
					Drawing.drawProgressBar(g, startX, progressY, i, produced, 103);
				}

				Gfx.drawNumber(g, w / 2 + startX, labelY, produced, 3);
			}
		}
	}

	/**
	 * Set the current text content and build a text buffer for rendering.
	 */
	public static void setText(String text) {
		// + binds tighter than <<, so the width is the screen width less twice (sprite 121 width +
		// 5). A 240 screen with a 30-pixel sprite gives 240-70 = 170.
		int mW = Gfx.width - (Gfx.getSpriteWidth(121) + 5 << 1);
		int mH = Gfx.getSpriteHeight(9);
		tooltipText = TextResources.unescapePipes(text);
		PanelRenderer.textBuffer = Gfx.initTextBox(PanelRenderer.textBuffer, tooltipText, 1, Gfx.getSpriteWidth(121) + 5, Gfx.height - mH, mW, mH, 3, 1, 16777215, 0);
	}

	/**
	 * Force rebuild of the text buffer from the current tooltip content.
	 */
	public static void rebuildText() {
		// Lays out the stored string again. If no text was ever set, the buffer simply stays null.
		textBuffer = null;
		if (tooltipText != null) {
			setText(tooltipText);
		}
	}

	/**
	 * Draw the current text content.
	 */
	public static void drawText(Graphics g) {
		if (textBuffer != null) {
			Gfx.drawScrollingText(g, PanelRenderer.textBuffer, tooltipText, 1);
			Gfx.resetClip(g);
		}
	}

	/**
	 * Update the layout mode from the pointer position while scrolling, or
	 * else from the position of the active element. Uses layout 16 when the
	 * point is in the lower half of the screen, 32 when in the upper half.
	 */
	public static void updateLayoutMode() {
		// The height stays 0 when nothing is active or hovered, which selects mode 32.
		int pointerHeight = 0;

		if (MapInputHandler.isScrollActive()) {
			pointerHeight = MapInputHandler.pointerY;
		} else {
			Widget currentEntity = MapInputHandler.getActiveTool();
			if (currentEntity == null) {
				currentEntity = MapInputHandler.getHoveredBuilding();
			}
			if (currentEntity == null) {
				currentEntity = MapInputHandler.getHoveredCreature();
			}
			if (currentEntity == null) {
				currentEntity = MapInputHandler.getHoveredEntity();
			}
			if (currentEntity != null) {
				// Projects grid coordinates to screen y at 17 pixels per step. For gridY 10, gridX
				// 4 and cameraY 40 this is 6*34/2-40 = 62.
				pointerHeight = (((currentEntity.getGridY() - currentEntity.getGridX()) * 34 / 2) - GameWorld.getCurrentTown().cameraY);
			}
		}

		// Exactly half the screen height keeps the previous mode.
		if (pointerHeight > Gfx.height / 2) {
			layoutMode = 16;
		} else if (pointerHeight < Gfx.height / 2) {
			layoutMode = 32;
		}
	}

	// --- Internal state ---
	private static byte layoutMode;
	/**
	 * Null means the text must be rebuilt on the next drawTooltip.
	 */
	private static int[] textBuffer;
	/**
	 * Keeps the unescaped string so rebuildText can lay it out again.
	 */
	private static String tooltipText;
}
