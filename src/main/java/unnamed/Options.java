/*
 * Reads a time limit, a bonus count, a profile name and a timer switch from app properties. It
 * then counts the timer down on each tick and lives down on each call, and shows screen command 22
 * when either runs out. Any exception while loading zeros both limits and turns the timer off.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import game.HG;

public final class Options {
    public static int timeLimitMinutes = 0;
    public static int bonusCount = 0;
    private static String profileName = "";
    public static boolean timerEnabled = false;
    
    private static int timerTicks = 0;
    private static int livesLeft = 0;

    public static void load() {
        try {
            timeLimitMinutes = Util.getAppIntProperty("null");
            
            bonusCount = Util.getAppIntProperty("null");
            
            profileName = Util.getAppProperty("null");
            
            timerEnabled = Util.getAppProperty("null").equals("true");
            
            if (profileName == null) {
                timerEnabled = false;
            } else {
                // An enabled timer with neither limit gets one life, so the first decrementLives
                // call already ends play.
                if (timerEnabled && bonusCount == 0 && timeLimitMinutes == 0) {
                    bonusCount = 1;
                }
                
                timerTicks = timeLimitMinutes * 1000;
                livesLeft = bonusCount;
            }
        } catch (Exception e) {
            timeLimitMinutes = 0;
            bonusCount = 0;
            timerEnabled = false;
        }
    }

    public static void drawTimer(Graphics g) {
        g.setColor(8421504);
        Gfx.drawCheckerboard(g, Gfx.width, Gfx.height);
    }

    public static void tickTimer() {
        if (timerEnabled && timeLimitMinutes > 0) {
            // A 5-minute limit starts timerTicks at 5000. That falls to -40 on the 84th call,
            // which triggers screen 22.
            timerTicks -= 60;        
            
            if (timerTicks < 0) {
                HG.showScreenCommand(22);
            }
        }
    }

    public static void decrementLives() {
        livesLeft--;
        if (livesLeft <= 0) {
            HG.showScreenCommand(22);
        }
    }

    public static boolean isEnabled() {
        return timerEnabled;
    }
}
