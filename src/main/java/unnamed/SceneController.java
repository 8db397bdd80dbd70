/*
 * Dispatches the per-frame update and paint by HG's current screen id. Update opens menu 13 on
 * screen 0 and runs the board on screen 7. Otherwise it either ticks the world and timer or, while
 * hints are pending, keeps the current hint open and positioned instead. Paint picks which layers
 * to draw for each screen, with the full map view as the default.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

public final class SceneController {
	public static void updateScene() {
		switch (HG.getScreenId()) {
			case 0:
				// Reuses an open screen by sending it to menu 13, and pushes a new Menu only when
				// none is open.
				if (HG.hasScreen()) {
					HG.currentScreen().goTo(13);
				} else {
					HG.pushScreen(new Menu(13));
				}
				break;
				
			case 7:
				BoardScreen.update();
				// falls through
			
			default:
				if (!HintQueue.hasPending()) {
					GameWorld.tick(); // normal game tick
					Options.tickTimer(); // timer expiry check
				} else {
					// The world stays frozen while a hint is pending. A pending state with no
					// current hint means the queue is non-empty, so advance sets one before
					// updatePosition runs.
					Hint hint = HintQueue.getCurrent();
					if (hint == null) {
						HintQueue.advance(); // start new task
					} else if (hint.hasContent() && !HG.hasScreen()) {
						// A hint with content whose screen has been closed is opened again.
						hint.open(); // reopen the current hint
					}
					HintQueue.getCurrent().updatePosition();
				}
				break;
				
			// Screens 9 and 10 update nothing, not even the world.
			case 9:
			case 10:
				break;
		}
	}
	
	public static void paintScene(Graphics g) {
		switch (HG.getScreenId()) {
			case 3:
				GameWorld.paint(g);
				PopupManager.drawHud(g);
				MenuScreen.paintMenu(g, 0, 1);
				break;
				
			case 4: {
				// Screen 4 expects the active tool to be a Building. Its cost list is scaled by
				// the building's type and level.
				Building activeTown = (Building) MapInputHandler.getActiveTool();
				GameWorld.paint(g);
				
				// Draw building cost panel
				PanelRenderer.drawCostList(g, UpgradeTable.getScaledEntries(activeTown.buildingType, activeTown.level), activeTown.getStat(7));
				
				MapInputHandler.draw(g);
				PopupManager.drawHud(g);
				
				// Panel title: text 28 for type 1, else the building's name
				PanelRenderer.setText(activeTown.buildingType == 1
                   					? TextResources.getString(28)
                   					: activeTown.getName());
                   					
                PanelRenderer.drawText(g);
                
                // Soft key labels when no screen is open
				if (!HG.hasScreen()) {
					Drawing.drawFooter(g, 0);
					if (!MapInputHandler.isToolUsable()) {
						// Leaves the switch early, so label 121 is drawn only for a usable tool.
						break;
					}
					Drawing.drawLabel(g, 121, 1);
				}
				break;
			}
			
			case 5:
				GameWorld.paint(g);
				MapInputHandler.draw(g);
				PopupManager.drawHud(g);
				
				PanelRenderer.setText(TextResources.getString(66));
				PanelRenderer.drawText(g);
				
				if (!HG.hasScreen()) {
					Drawing.drawLabel(g, 121, 1);
					Drawing.drawFooter(g, 0);
				}
				break;
				
			case 6:
				GameWorld.paint(g);
				MapInputHandler.draw(g);
				PopupManager.drawHud(g);
				
				PanelRenderer.setText(TextResources.getString(1));
				PanelRenderer.drawText(g);
				
				if (!HG.hasScreen()) {
					Drawing.drawLabel(g, 121, 1);
					Drawing.drawFooter(g, 0);
				}
				break;
			
			case 7:
				BoardScreen.paint(g);
				break;
			
			// Screens 9 and 10 draw only their menu part, without the map.
			case 9:
				MenuScreen.paintItems(g);
				break;

			case 10:
				MenuScreen.paintSlider(g);
				break;
				
			case 11:
				GameWorld.paint(g);
				PopupManager.drawHud(g);
				MenuScreen.paintGauge(g);
				break;
			
			default: // Default: full game rendering
				GameWorld.paint(g);
				PopupManager.drawHud(g);
				PopupManager.drawQueueIcon(g);
				PanelRenderer.drawTooltip(g);
				MapInputHandler.draw(g);
				break;
		}
	}
}
