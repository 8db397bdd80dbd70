/*
 * Keeps a first-in-first-out queue of hints with at most one open at a time. enqueue appends a
 * hint and opens it at once when none is open. advance pops the open hint's screen, restores its
 * position and then opens the next hint after applying that hint's setup. A margin of
 * Integer.MIN_VALUE or MAX_VALUE marks an ending hint: queuing it stops music and plays a sound,
 * and closing it restarts the world.
 */
package unnamed;

import game.HG;

import java.util.Vector;

public final class HintQueue {
    private static Vector queue = new Vector();
    private static Hint current;

    /**
     * If nothing was open and the queue was empty, advance dequeues this same task at once, so the
     * queue is empty again; the margin sound below still runs.
     */
    public static void enqueue(Hint task) {
        queue.addElement(task);
        if (current == null) {
            advance();
        }
        switch (task.margin) {
            case Integer.MIN_VALUE: {
                SoundManager.resetTimers();
                Sound.playMusic(-1);
                Sound.playSound(29);
                break;
            }
            case Integer.MAX_VALUE: {
                SoundManager.resetTimers();
                Sound.playMusic(-1);
                Sound.playSound(28);
                break;
            }
            default: {
                break;
            }
        }
    }

    public static void advance() {
        // If current has an active screen, pop it
        if (current != null) {
            if (current.hasContent()) {
                HG.popScreen();
            }
            current.restorePosition();
            // Closing an ending hint restarts the world: false for MIN_VALUE, true for MAX_VALUE.
            switch (current.margin) {
                case Integer.MIN_VALUE: {
                    GameWorld.restart(false);
                    break;
                }
                case Integer.MAX_VALUE: {
                    GameWorld.restart(true);
                    break;
                }
                default: {
                    break;
                }
            }
        }

        // If queue has more, dequeue and open
        if (!queue.isEmpty()) {
            // Margin 10 passes the money above 800 to removeAmount (1200 gives 400). Margin 20
            // sends a free settler from town 0 to town 3 if one exists.
            current = (Hint) queue.firstElement();
            switch (current.margin) {
                case 10: {
                    int money = ResourcePool.getAmount(0);
                    ResourcePool.removeAmount(money - 800);
                    break;
                }
                case 20: {
                    GameMap miningCamp = GameWorld.getTown(0);
                    Unit unit = miningCamp.findFreeSettler();
                    if (unit != null) {
                        unit.moveTo(GameWorld.getTown(3));
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            queue.removeElementAt(0);
            current.open();
        } else {
            current = null;
        }
    }

    public static Hint getCurrent() {
        return current;
    }

    public static void dropFinished() {
        // Drop leading modal hints from the queue
        while (!queue.isEmpty() && ((Hint) queue.firstElement()).isModal()) {
            queue.removeElementAt(0);
        }
        // Then advance closes the current hint and opens the first non-modal one left, if any.
        advance();
    }

    public static boolean hasPending() {
        return queue.size() != 0 || current != null;
    }

    public static void clearAll() {
        queue.removeAllElements();
        // Empties the queue without popping the open hint's screen or restoring its position.
        current = null;
    }
}
