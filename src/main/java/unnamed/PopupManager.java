/*
 * Keeps a queue of AbilityDef notices in descending kind order, each with its own list of target
 * pieces. addPopup merges a new target into the entry of the same kind or creates a new entry,
 * gated by UpgradeTable unlocks. showPopup makes an entry active for a 4000 timer, which tick
 * lowers by 60 per call, and drawQueueIcon blinks it. openPopupScreen purges exhausted entries,
 * then activates the active one or pushes a Menu that lists the queue. reset must run first,
 * because queue is null until then.
 */
package unnamed;

import game.HG;

import java.util.Vector;

public final class PopupManager {

  private static Vector queue;
  private static AbilityDef active;
  private static int timer;

  /**
   * If the home building is more than 10 away from the camera on either axis, queues a hint
   * pointing at it and stops. Otherwise, on screen 1, it moves to the next town with fogOfWar set;
   * with 4 towns and the current one at index 2, it checks 3, 0 and 1.
   */
  public static void selectIdleUnit() {
    GameMap map = GameWorld.getCurrentTown();
    Hint hint;
    if(GameWorld.getCurrentTown().homeBuilding != null) {
      hint = new Hint(16);
      hint.positionNear(map.homeBuilding);
      hint.lifetime = 200;
      if(Math.abs(hint.targetX - map.cameraX) > 10 ||
        Math.abs(hint.targetY - map.cameraY) > 10) {
        HintQueue.enqueue(hint);
        return;
      }
    }
    if(HG.getScreenId() == 1) {
      int start = GameWorld.indexOfTown(GameWorld.getCurrentTown());
      int count = GameWorld.getTownCount();
      for(int i = 1; i < count; i++) {
        GameMap m = GameWorld.getTown((i + start) % count);
        if(m.fogOfWar) {
          GameWorld.setCurrentTown(m);
          if(m.homeBuilding != null) MapInputHandler.centerOn((Widget)m.homeBuilding);
          MapInputHandler.reset();
          MapInputHandler.applyInertia();
          MapInputHandler.update();
          PanelRenderer.setText(m.name);
          break;
        }
      }
    }
  }

  public static void removePopup(byte kind, Piece target) {
    AbilityDef popup;
    // Scans from the end. With a target, an entry is dropped only once removing that target leaves
    // it exhausted; without one, the first match found is dropped.
    for(int i = queue.size(); --i >= 0;) {
      popup = (AbilityDef)queue.elementAt(i);
      if(popup.kind == kind) {
        if(target != null) {
          popup.removeTarget(target);
          if(!popup.isExhausted()) continue;
        }
        if(PopupManager.active == popup) PopupManager.active = null;
        queue.removeElementAt(i);
        return;
      }
    }
  }

  public static void addPopup(byte kind, Piece target, boolean notify) {
    // Unlock 48 gates every kind; kind 4 also needs 56, and kinds 9 and 10 also need 55.
    if(!UpgradeTable.isUnlocked(48)) return;
    switch(kind) {
      case 4:
        if(!UpgradeTable.isUnlocked(56)) return;
        break;
      case 9:
      case 10:
        if(!UpgradeTable.isUnlocked(55)) return;
      default:
        break;
    }
    AbilityDef popup;
    for(int i = queue.size(); --i >= 0;) {
      popup = (AbilityDef)queue.elementAt(i);
      if(popup.kind == kind) {
        // A null or already listed target is not added, but the entry is still marked not ready.
        if((popup.targets == null || !popup.targets.contains(target)) && target != null) {
          popup.addTarget(target);
          // An entry left ready by markDismissed takes the new target silently; the line after
          // clears ready, so the next new target shows it again.
          if(!popup.ready && notify) showPopup(popup);
        }
        popup.ready = false;
        return;
      }
    }
    popup = new AbilityDef(kind);
    popup.addTarget(target);
    if(UpgradeTable.isUnlocked(48)) {
      queue.addElement(popup);
      // bubble sort so that higher kinds come first
      for(int i = queue.size(), j;; i--) {
        j = i;
        boolean sorted = true;
        while(--j != 0) {
          AbilityDef cur = (AbilityDef)queue.elementAt(j);
          AbilityDef prev = (AbilityDef)queue.elementAt(j - 1);
          if(prev.kind < cur.kind) {
            queue.setElementAt(cur, j - 1);
            queue.setElementAt(prev, j);
            sorted = false;
          }
        }
        if(sorted) break;
      }
      if(notify) showPopup(popup);
    }
  }

  private static void showPopup(AbilityDef popup) {
    CommandActions.runCommand(7);
    PopupManager.active = popup;
    // tick subtracts 60 per call, so the entry stays active for 67 calls (the last leaves -20).
    PopupManager.timer = 4000;
    // Kind 1 becomes active without setting panel text or playing a sound.
    switch(popup.kind) {
      case 1:
        break;
      default:
        PanelRenderer.setText(popup.title);
        Sound.playSound(26);
        break;
    }
  }

  public static void drawHud(javax.microedition.lcdui.Graphics g) {
    // The panel backgrounds are drawn only on screen 1 while no other screen is pushed.
    boolean drawPanel = (HG.getScreenId() == 1) && !HG.hasScreen();
    int y = Gfx.getSpriteHeight(100);
    int money;
    if(UpgradeTable.isUnlocked(50)) {
      // A negative balance selects sprite 99 instead of 98; the value shown is capped at 9999 from
      // above only.
      money = GameWorld.dailyIncome - GameWorld.dailyExpected;
      if(drawPanel) Gfx.drawImage(g, 0, y, 124);
      Gfx.drawImage(g, 0, 0, 97);
      Gfx.drawImage(
        g,
        0,
        Gfx.getSpriteHeight(97),
        money < 0 ? 99 : 98
      );
      Gfx.drawNumber(g, 85, 10, ResourcePool.getAmount(0), 24);
      Gfx.drawNumber(g, 70, 30, Math.min(money, 9999), 24);
    }
    if(UpgradeTable.isUnlocked(49)) {
      if(drawPanel) Gfx.drawFrameSprite(g, Gfx.width, y, 125, 0, 24);
      Gfx.drawImage(g, Gfx.width, 0, 100);
      Gfx.drawNumber(g, Gfx.width - 28, 13, GameWorld.getCurrentTown().getTotalPopulation(), 24);
    }
    if(!HG.hasScreen()) Gfx.drawFrameSprite(g, Gfx.width / 2, 0, 126, 0, 17);
    Gfx.drawHorizontalTiles(g, 0, Gfx.height, Gfx.width, 9);
  }

  public static boolean isTargeted(Piece piece) {
    return MapInputHandler.getHoveredBuilding() == piece
        || MapInputHandler.getHoveredCreature() == piece;
  }

  public static void tick(boolean focused) {
    if(PopupManager.active != null) {
      if((PopupManager.timer -= 60) <= 0) {
        PopupManager.active = null;
      }
    } else if(focused && queue.size() != 0) {
      AbilityDef popup = (AbilityDef)queue.firstElement();
      if(popup.isExhausted()) {
        removePopup(popup.kind, null);
      }
    }
  }

  public static void openPopupScreen() {
    AbilityDef popup;
    // Runs from the end, so removing an entry shifts none that are still to be checked.
    for(int i = queue.size(); --i >= 0;) {
      popup = (AbilityDef)queue.elementAt(i);
      if(popup.isExhausted()) removePopup(popup.kind, null);
    }
    PopupManager.timer = 0;

    // The menu is pushed only if the queue is not empty and either nothing is active or activate
    // returned false; the timer was zeroed above, so the next tick clears the active entry.
    if(!(PopupManager.active != null && PopupManager.active.activate() || queue.size() == 0)) {
      Menu menu = new Menu();
      menu.fireKey = 12289;
      menu.softKeyLeft = 2;
      menu.stateFlag = 7;
      for(int i = 0; i < queue.size(); i++) {
        popup = (AbilityDef)queue.elementAt(i);
        menu.addItem(new PopupItem(popup));
      }
      HG.pushScreen(menu);
    }
  }

  public static void updatePopups(Piece piece) {
    AbilityDef popup;
    for(int i = queue.size(); --i >= 0;) {
      popup = (AbilityDef)queue.elementAt(i);
      popup.removeTarget(piece);
      if(popup.isExhausted()) removePopup(popup.kind, null);
    }
  }

  public static void drawQueueIcon(javax.microedition.lcdui.Graphics g) {
    if(!HG.hasScreen()) {
      if(PopupManager.active != null) {
        // The cost label blinks with a 200-unit half period: at timer 4000 it shows (20 is even),
        // and at 3940 it is hidden (19 is odd).
        if((PopupManager.timer / 200 & 1) == 0) Drawing.drawLabel(g, 118, PopupManager.active.cost);
        Drawing.drawLabel(g, 122, 0);
      } else if(queue.size() != 0) {
        Drawing.drawLabel(g, 118, ((AbilityDef)queue.firstElement()).cost);
        Drawing.drawLabel(g, 122, 0);
      }
      Drawing.drawFooter(g, 4);
    }
  }

  /**
   * Clears the targets and marks the entry ready, so the next target of this kind is added without
   * showing it; returns whether an entry of this kind was found.
   */
  public static boolean markDismissed(byte kind) {
    AbilityDef popup;
    for(int i = queue.size(); --i >= 0;) {
      popup = (AbilityDef)queue.elementAt(i);
      if(popup.kind == kind) {
        if(popup.targets != null) popup.targets.removeAllElements();
        popup.ready = true;
        return true;
      }
    }
    return false;
  }

  public static void reset() {
    HintQueue.clearAll();
    PanelRenderer.reset();
    // A fresh queue drops every entry, so nothing queued before survives a reset.
    PopupManager.queue = new Vector();
    PopupManager.active = null;
  }

}
