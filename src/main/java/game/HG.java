/*
 * Runs a MIDP game application: startApp creates the canvas and starts a thread whose run loop,
 * each frame, picks a mode in state from a pending message, pause, a running loader, splash
 * images, a slide animation or the menu stack. The loop then advances that mode, repaints
 * synchronously and sleeps so that frames start at least 50 ms apart. The key, pointer, release
 * and drag handlers and paintScreen all switch on that same state, so input and drawing follow the
 * mode the loop last chose. Menus sit on a growable stack whose top entry receives input, and
 * pushScreen, popScreen and setScreen set state to -1 so the loop recomputes it on the next frame.
 * handleCommand decodes integer commands by their top four bits into screen changes, loading, menu
 * pushes or game actions. Options persist as a byte record that getOption reads lazily and
 * saveOptions writes.
 */
package game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import unnamed.CommandActions;
import unnamed.MapInputHandler;
import unnamed.SoundManager;
import unnamed.ResourcePool;
import unnamed.PanelRenderer;
import unnamed.TextResources;
import unnamed.Gfx;
import unnamed.UpgradeTable;
import unnamed.Piece;
import unnamed.Hint;
import unnamed.BoardScreen;
import unnamed.TaskQueue;
import unnamed.HintQueue;
import unnamed.MenuScreen;
import unnamed.GameWorld;
import unnamed.PointerInput;
import unnamed.SceneController;
import unnamed.Sound;
import unnamed.PopupManager;
import unnamed.MenuItem;
import unnamed.GameScene;
import unnamed.RangeSlider;
import unnamed.InputState;
import unnamed.Util;
import unnamed.GameMap;
import unnamed.Unit;
import unnamed.Building;
import unnamed.Menu;
import unnamed.GameCanvas;

public final class HG extends MIDlet implements Runnable {

    /**
     * setPaused does nothing unless this is true; startApp clears it.
     */
    public static boolean started;
    /**
     * Guards startApp against a second start and keeps the run loop going; command 4100 and
     * destroyApp clear it, and the loop then exits.
     */
    private static boolean running;
    public static boolean skipIntro;

    /**
     * Mode for the current frame, chosen by run and switched on by every input handler and by
     * paintScreen: 0 routes to the active screen, 1 to the top menu, 2 is the pause screen, 3 a
     * slide, 5 loading, 8 a splash image, 9 a message and 10 InputState; -1 asks the loop to
     * choose again.
     */
    private static int state;
    /**
     * Active screen, changed by setScreen; during the intro it also numbers the splash image
     * /sN.png being shown and picks the palette colour behind it.
     */
    private static int screenId;

    /**
     * Command run from state 0 once splashTimer counts down to zero; handleCommand ignores the -1
     * it starts with.
     */
    private static int pendingCommand;
    private static boolean paused;

    /**
     * Milliseconds left on a splash or delayed command, reduced by 60 each frame; input sets it to
     * -1 so the next frame moves on at once.
     */
    private static int splashTimer;

    /**
     * Grows by 60 on every frame that is neither paused nor showing a message.
     */
    public static int frameCounter = 0;
    /**
     * Command run when a forward slide reaches its end.
     */
    private static int slideCommand = -1;
    private static int slideUnused = 0;
    /**
     * Slide phase: 1 counts slideOffset up to slideLength, -1 counts it down below zero, and 0
     * means no slide.
     */
    private static byte slideDirection = 0;
    private static int slideOffset = 0;
    private static int slideLength = 0;

    /**
     * Lowest stack index that is painted; menus below it are hidden behind the first menu at or
     * under the top whose wrapAround flag is set.
     */
    private static byte topScreenIndex = -1;
    public static int scrollOffset = 0;
    /**
     * While not -1, run forces state 9 every frame, so the message screen outranks pause and
     * everything else.
     */
    private static int messageId = -1;
    /**
     * When set, dismissing the message quits the application through command 4100.
     */
    private static boolean messageQuits = false;
    private static boolean messageDismissable = false;
    /**
     * Option bytes, at least 15, loaded on first use by getOption.
     */
    private static byte[] options = null;

    // digits typed while paused, four bits per key
    private static long keySequence;

    /**
     * Start time of the current frame, used to work out how long to sleep.
     */
    private long lastFrameTime;

    private static Canvas canvas = null;
    private static LoaderThread loader = null;
    private static Image logoImage = null;



    /**
     * Index of the top menu; -1 means the stack is empty.
     */
    private static byte stackTop = -1;
    /**
     * Menu stack; pushScreen grows it by one slot when full and it is never shrunk, so slots above
     * stackTop are null.
     */
    private static Menu[] screenStack = new Menu[2];
    /**
     * Wrapped text of the current message, drawn by paintMessage.
     */
    private static String[] messageLines = null;
    /**
     * Copy of options taken by backupOptions so command 4099 can restore them; cleared by both
     * 4098 and 4099.
     */
    private static byte[] optionsBackup = null;

    public static HG instance = null;

    /**
     * Stores the instance so static code can reach the MIDlet.
     */
    public HG() {
        System.currentTimeMillis();
        System.currentTimeMillis();
        this.lastFrameTime = 0;
        instance = this;
    }

    /**
     * Dropping messageId to -1 lets the next frame leave state 9.
     */
    private static void clearMessage() {
        messageLines = null;
        messageId = -1;
        messageDismissable = false;
    }

    /**
     * Called while loading; the value is read by paintScreen in state 5 to size the progress bar,
     * and the yield gives the painting thread a chance to show it. Ignored when no loader is
     * running.
     */
    public static void setLoadProgress(int percent) {
        if (loader != null) {
            loader.progress = percent;
            Thread.yield();
        }
    }

    /**
     * Leaving screen 3 clears its menus and leaving 7 hides the board; entering 1, 7, 9 or 11 runs
     * that screen's setup. Every switch also empties the menu stack and resets state so the run
     * loop picks the mode afresh.
     */
    public static void setScreen(int id) {
        int oldId = screenId;
        screenId = id;
        switch (oldId) {
            case 3: // '\003'
                MenuScreen.clearMenus();
                break;

            case 7: // '\007'
                BoardScreen.hide();
                break;

            default:
                break;
        }

        // Runs between the leave and enter hooks with the new id.
        MapInputHandler.resetPressTile(id);
        switch (id) {
            case 1: // '\001'
                PanelRenderer.reset();
                break;

            case 7: // '\007'
                BoardScreen.show();
                break;

            case 9: // '\t'
                MenuScreen.init();
                break;

            case 11: // '\013'
                MenuScreen.initSlider();
                break;

            case 0: // '\0'
            case 2: // '\002'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 8: // '\b'
            case 10: // '\n'
            default:
                break;
        }
        // Any menus open on the old screen are dropped without popState or refresh calls.
        for (int i = screenStack.length; --i >= 0; ) screenStack[i] = null;

        topScreenIndex = -1;
        stackTop = -1;
        state = -1;
    }

    /**
     * Reads the record lazily: a count byte n followed by n option bytes. If the record is absent
     * or reading throws, the defaults from GameScene.buildTable are used instead. The id is not
     * range checked, so an index past the array throws to the caller.
     */
    public static byte getOption(int id) {

        if (options == null) {
            if (Util.recordStoreExists(0)) {
                try {
                    DataInputStream dis = Util.openRecordInput(0);
                    byte n = dis.readByte();
                    // The array is never shorter than 15: with n = 10 it holds 15 bytes, the last
                    // 5 left at zero; with n = 20 it holds 20.
                    options = new byte[n >= 15 ? n : 15];
                    dis.read(options, 0, n);
                } catch (Throwable t) {
                    // A half-read record is thrown away so the defaults below replace it.
                    options = null;
                }
            }
            if (options == null)
                options = GameScene.buildTable();
        }

        return options[id];
    }

    /**
     * Only states 0 and 10 react to a key release; the return value tells the caller whether the
     * release was consumed.
     */
    public static boolean handleKeyRelease(int keyCode) {
        boolean result = false;
        try {
            switch (state) {
                case 0: // '\0'
                    // While a hint is showing the release is consumed so map scrolling is not
                    // stopped under it.
                    if (HintQueue.getCurrent() != null) result = true;
                    else
                        MapInputHandler.stopScroll(keyCode);
                    break;

                case 10: // '\n'
                    result = InputState.onKeyRelease();
                    break;

                case 1: // '\001'
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                case 8: // '\b'
                case 9: // '\t'
                default:
                    break;
            }
        } catch (Throwable e) {
        }
        return result;
    }

    /**
     * Writes the count 15 and then the first 15 option bytes, the layout getOption reads back.
     * options must already be loaded; any failure is swallowed.
     */
    public static void saveOptions() {
        try {
            DataOutputStream dos = Util.openRecordOutput(0);
            dos.write(15);
            dos.write(options, 0, 15);
            Util.flushRecords();
        } catch (Throwable e) {
        }
    }

    /**
     * Sleeps, ignoring interruption.
     */
    public static void sleepMillis(long millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }


    /**
     * Puts a menu on top, grows the stack by one slot when it is full, and sets topScreenIndex to
     * the lowest menu that must be drawn.
     */
    public static final void pushScreen(Menu menu) {

        if (stackTop + 1 == screenStack.length) {
            Menu[] grown = new Menu[screenStack.length + 1];
            System.arraycopy(screenStack, 0, grown, 0, screenStack.length);
            screenStack = grown;
        }

        stackTop++;

        screenStack[stackTop] = menu;
        topScreenIndex = stackTop;
        // Walks down until a menu with wrapAround set or index 0. For a stack A(set), B, C it
        // stops at 0 and paints all three; for A, B(set), C it stops at 1 and A is not painted.
        while (!screenStack[topScreenIndex].wrapAround && topScreenIndex > 0)
            topScreenIndex--;

        // The menu is laid out before becoming active; clearing keys stops a key held during the
        // push from reaching the new menu.
        menu.layout();

        PointerInput.clearKeys();
        // State -1 makes the next frame switch to state 1 for the menu.
        state = -1;
    }

    /**
     * Draws the current state; any exception is swallowed so a bad frame only skips drawing.
     */
    public static void paintScreen(Graphics g) {

        try {
            switch (state) {
                case 0: // '\0'
                case 1: // '\001'
                case 3: // '\003'
                case 7: // '\007'
                    if (stackTop != -1) {
                        // The lowest visible menu either paints its own background or lets the
                        // game scene show through behind the menu layers.
                        if (screenStack[topScreenIndex].wrapAround)
                            GameScene.paintMenuBackground(g, screenStack[topScreenIndex]);
                        else
                            SceneController.paintScene(g);
                        for (int i = topScreenIndex; i <= stackTop; i++)
                            GameScene.paintLayer(g, screenStack[i]);

                        // Only the top menu gets the overlay pass.
                        GameScene.paintOverlay(g, screenStack[stackTop]);
                    } else {
                        SceneController.paintScene(g);
                    }
                    // A slide is drawn on top of whichever screen is already painted.
                    if (slideDirection != 0) {
                        int offset = slideOffset;
                        int length = slideLength;
                        byte direction = slideDirection;
                        GameWorld.paint(g);
                        switch (direction) {
                            case 1:
                                int centreX = Gfx.width / 2;
                                int centreY = Gfx.height / 2;
                                // Sprite 95 moves from the pointer toward the screen centre as
                                // offset grows. With width 240 (centre 120), pointerX 200, length
                                // 10 and offset 5: 120 + 80 * 5 / 10 = 160; at offset 10 it
                                // reaches 120.
                                int spriteX = centreX + (MapInputHandler.pointerX - centreX) * (
                                        length - offset) / length;
                                int spriteY = centreY + (length - offset) * (
                                        MapInputHandler.pointerY - centreY) / length;
                                Gfx.drawSprite(g, spriteX, spriteY, 95, 16405);
                                break;
                            case -1:
                                // The return phase hands offset and length, 3 counting down, to
                                // the menu painter.
                                MenuScreen.paintMenu(g, offset, length);
                                break;
                        }
                    }
                    break;

                // Pause screen: a title over a tiled strip in the upper third of the play area, a
                // framed block of wrapped text, and sprite 126 at top centre.
                case 2: { // '\002'
                    int topHeight = Gfx.getSpriteHeight(9);
                    int bottomHeight = Gfx.getSpriteHeight(10);
                    int areaHeight = Gfx.height - topHeight - bottomHeight;
                    GameScene.paintBackground(g, false);
                    int tileWidth = Gfx.getSpriteWidth(13);
                    int tileHeight = Gfx.getSpriteHeight(13);
                    int titleY;
                    if (GameWorld.getCurrentTown() != null) {
                        String title;
                        // Without a numbered game type the title is string 262; otherwise string
                        // 65558, a space and gameType + 1, so gameType 2 shows the number 3.
                        if (GameWorld.gameType == -1)
                            title = TextResources.getString(262);
                        else
                            title = new StringBuffer().append(TextResources.getString(65558)).append(' ').append(GameWorld.gameType + 1).toString();

                        int titleWidth = Gfx.stringWidth(title, Gfx.getFont(2));
                        titleY = areaHeight / 3;
                        // The strip is one tile wider than the title on each side so the text sits
                        // inside it.
                        Gfx.drawHorizontalTiles(g, (Gfx.width - titleWidth) / 2 - tileWidth, titleY - tileHeight / 2, tileWidth * 2 + titleWidth, 13);
                        Gfx.drawString(g, Gfx.width / 2, titleY, title, 1, 3, 1, Gfx.getPaletteColor(22), Gfx.getPaletteColor(19));
                    } else {
                        titleY = 0;
                    }
                    // Sprite 8's width plus 5 is kept clear on both sides when wrapping the text.
                    int margin = Gfx.getSpriteWidth(8) + 5;
                    int wrapWidth = Gfx.width - (margin << 1);
                    String[] lines = TextResources.wrapLines(new StringBuffer().append(TextResources.getString(261)).append('\n').append(TextResources.getString(131084)).toString().trim(), Gfx.getFont(1), wrapWidth);
                    int line = lines.length;
                    int textWidth = 0;
                    while (--line >= 0) {
                        textWidth = Math.max(textWidth, Gfx.stringWidth(lines[line], Gfx.getFont(1)));
                    }
                    int spaceHeight = Gfx.height - titleY;
                    int lineHeight = Gfx.getFontHeight(1);
                    int rowHeight = Gfx.getFontHeight(1);
                    // The text block is centred in the space below the title; the title height is
                    // titleY, or 0 when there is no town.
                    int textY = titleY + (spaceHeight - lineHeight * (lines.length - 1)) / 2;
                    // The frame is as wide as the widest wrapped line and as tall as all rows
                    // together.
                    Gfx.drawTiledFrame(g, (Gfx.width - textWidth) / 2, textY, textWidth, lines.length * rowHeight, 8, 15919578);
                    line = 0;
                    while (line < lines.length) {
                        Gfx.drawString(g, Gfx.width / 2, textY, lines[line], 1, 17, 1, 16777215, 0);
                        textY += rowHeight;
                        line++;
                    }
                    // This sprite is the tap target that handlePointerPressed checks to resume
                    // from pause, and in state 0 to pause.
                    Gfx.drawFrameSprite(g, Gfx.width / 2, 0, 126, 0, 17);
                    break;
                }

                case 8: // '\b'
                    if (logoImage != null) {
                        // The splash image is centred on a palette colour chosen by screenId.
                        Gfx.fillScreen(g, Gfx.getPaletteColor(screenId));
                        g.drawImage(logoImage, Gfx.width / 2, Gfx.height / 2, 3);
                    }
                    break;

                case 9: // '\t'
                    paintMessage(g);
                    break;

                // Loading screen, drawn according to the loader's stage and percent progress.
                case 5: { // '\005'
                    if (loader != null) {
                        int stage = loader.stage;
                        int progress = loader.progress;
                        // The bar spans two thirds of the width, centred. With width 240: barWidth
                        // 160, barX 40, and progress 25 fills 40 pixels.
                        int barWidth = (Gfx.width << 1) / 3;
                        int barX = (Gfx.width - barWidth) / 2;
                        int fillWidth = barWidth * progress / 100;
                        switch (stage) {
                            case 2: {
                                Image image = logoImage;
                                Gfx.fillScreen(g, 16777215);
                                g.drawImage(image, Gfx.width / 2, Gfx.height / 2, 3);

                                int screenHeight = Gfx.height;

                                // The bar sits 10 pixels below the bottom edge of the centred
                                // logo.
                                int barY = (screenHeight + image.getHeight()) / 2 + 10;
                                g.setColor(6916527);
                                g.drawRect(barX - 2, barY - 2, barWidth + 3, 8);
                                g.fillRect(barX, barY, fillWidth, 5);
                                try {
                                    String str = TextResources.getString(256);
                                    Gfx.drawString(g, Gfx.width / 2, barY + 5 + 5, str, 1, 17, 0, 6916527, 6916527);
                                } catch (Exception ex) {
                                }
                                break;
                            }

                            // Stage 4 shows only string 256 centred on a plain fill.
                            case 4: {
                                Gfx.fillScreen(g, 0);
                                g.setColor(-1);
                                String str = TextResources.getString(256);
                                Gfx.drawString(g, Gfx.width / 2, Gfx.height / 2, str, 2, 3, 0, -1, -1);
                                break;
                            }
                            default: {
                                int topHeight = Gfx.getSpriteHeight(9);
                                int bottomHeight = Gfx.getSpriteHeight(10);
                                int areaHeight = Gfx.height - topHeight - bottomHeight;
                                GameScene.paintBackground(g, false);
                                // The image's x follows progress: at 50 on a 240-wide screen it is
                                // drawn at 120.
                                Gfx.drawImage(g, progress * Gfx.width / 100, areaHeight, 12);
                                String title = TextResources.getString(256);
                                int textWidth = Gfx.stringWidth(title, Gfx.getFont(2));
                                int tileWidth = Gfx.getSpriteWidth(13);
                                int tileHeight = Gfx.getSpriteHeight(13);
                                int titleY = areaHeight / 3;
                                Gfx.drawHorizontalTiles(g, (Gfx.width - textWidth) / 2 - tileWidth, titleY - tileHeight / 2, textWidth + tileWidth * 2, 13);
                                Gfx.drawString(g, Gfx.width / 2, titleY, title, 1, 3, 1, Gfx.getPaletteColor(22), Gfx.getPaletteColor(19));
                                break;
                            }
                        }
                    }
                    break;
                }

                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Pausing switches straight to state 2 and stops all sound; unpausing resumes sound and the
     * run loop chooses the next state. Repeated calls with the same value do nothing.
     */
    private static void setPaused(boolean pause) {
        if (started && paused != pause) {
            paused = pause;
            if (paused) {
                state = 2;
                Sound.stopAll();
                // Digits typed during an earlier pause are discarded.
                keySequence = 0;
            } else
                Sound.resume();
        }
    }


    /**
     * Pointer press or release, routed by state and, in state 0, by screenId. Exceptions are
     * swallowed and the method then returns keyResult.
     */
    public static boolean handlePointerPressed(int x, int y, boolean pressed, boolean flag) {
        boolean result = true;
        boolean keyResult = false;
        try {
            switch (state) {
                case 9: // '\t'
                    // While a message shows, a press or release either quits or dismisses it; a
                    // message with neither flag stays up.
                    if (messageQuits) {
                        handleCommand(4100, 0);
                        return false;
                    }
                    if (messageDismissable) {
                        clearMessage();
                        return false;
                    }
                    break;

                case 0: // '\0'
                    // Tapping the top-centre area as wide as sprite 126 pauses. With width 240 and
                    // a 40-pixel sprite that is x from 100 to 140, above the sprite's height.
                    if (pressed && x >= (Gfx.width - Gfx.getSpriteWidth(126)) / 2 && x <= (Gfx.width + Gfx.getSpriteWidth(126)) / 2 && y <= Gfx.getSpriteHeight(126)) {
                        setPaused(true);
                        return true;
                    }
                    // An active hint takes all presses before any screen sees them.
                    if (HintQueue.getCurrent() != null) return Hint.commitAll();

                    switch (screenId) {
                        case 7: // '\007'
                            return BoardScreen.onPointer(x, y, pressed);

                        case 3: // '\003'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                            return MenuScreen.handlePointer(x, y, pressed);
                    }
                    // Fixed hit areas are checked only on the press itself; a release goes
                    // straight to the map fallback.
                    if (pressed) {
                        int cornerWidth = Gfx.getSpriteWidth(121);
                        int cornerHeight = Gfx.getSpriteHeight(121);
                        int panelHeight = Gfx.getSpriteHeight(100) + Gfx.getSpriteHeight(125) + Gfx.getSpriteAttr(125, 6);
                        int idleButtonRight = Gfx.getSpriteWidth(124) + Gfx.getSpriteAttr(124, 5);
                        int menuButtonLeft = Gfx.getSpriteWidth(125) - Gfx.getSpriteAttr(125, 5);
                        // The bottom corners reuse the key paths for codes 7 and 8, so a tap there
                        // behaves exactly as those keys.
                        if (y > Gfx.height - 2 - cornerHeight) {
                            if (x <= cornerWidth + 2) {
                                result = handleKeyPress(7, false, false);
                            } else if (x >= Gfx.width - cornerWidth - 2) result = handleKeyPress(8, false, false);
                            else result = false;
                        } else if (y <= panelHeight && screenId == 1) {
                            if (x <= idleButtonRight) PopupManager.selectIdleUnit();
                            else if (x >= menuButtonLeft) {
                                MenuScreen.openMenu(0);
                            } else result = false;
                        } else result = false;
                    } else result = false;

                    // Taps the buttons did not take go to the map, except over the bottom bar as
                    // tall as sprite 9.
                    if (!result && y < Gfx.height - Gfx.getSpriteHeight(9))
                        result = MapInputHandler.handlePress(x, y, pressed, flag);
                    return result;

                case 1: // '\001'
                    return screenStack[stackTop].handlePointer(x, y, pressed);

                case 10: // '\n'
                    return InputState.onPointerPressed();

                case 8: // '\b'
                    // Pressing during a splash forces the next frame to move to the next image.
                    if (pressed) {
                        splashTimer = -1;
                        return false;
                    }
                    break;

                case 2: // '\002'
                    boolean resumed = false;
                    if (pressed && x >= (Gfx.width - Gfx.getSpriteWidth(126)) / 2 && x <= (Gfx.width + Gfx.getSpriteWidth(126)) / 2 && y <= Gfx.getSpriteHeight(126)) {
                        setPaused(false);
                        resumed = true;
                    }

                    if (!resumed) {
                        if (pressed) {
                            // the screen is split into a 3x3 grid of digit keys
                            int digitKey = x / (Gfx.width / 3) + 3 * (y / (Gfx.height / 3)) + 10;
                            keyResult = handleKeyPress(digitKey, false, false);
                        }
                        // A release with no resume leaves the switch and returns keyResult, which
                        // is false here.
                        if (!pressed) break;
                    }
                    return result;

                default:
                    return result;
            }
        } catch (Throwable e) {
        }
        result = keyResult;
        return result;
    }

    /**
     * Key press routed by state; returns whether the key was consumed. Exceptions are swallowed
     * and false returned.
     */
    public static boolean handleKeyPress(int keyCode, boolean flag, boolean repeated) {
        try {
            switch (state) {
                case 9: // '\t'
                    // Key 0 dismisses a message the same way a tap does.
                    if (keyCode == 0) {
                        if (messageQuits) {
                            handleCommand(4100, 0);
                            break;
                        }
                        if (messageDismissable) clearMessage();
                    }
                    break;

                case 0: // '\0'
                    // Key 1 pauses from the game screen and from any menu.
                    if (keyCode == 1) {
                        setPaused(true);
                        return true;
                    }

                    if (HintQueue.getCurrent() != null) return Hint.checkMode(keyCode);
                    boolean handled;
                    switch (screenId) {
                        case 7: // '\007'
                            // The board screen takes every key itself.
                            return BoardScreen.keyPressed(keyCode);

                        case 3: // '\003'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                            // On menu screens an unused key 8 returns to screen 1 and restarts
                            // ambient sound.
                            handled = MenuScreen.handleKey(keyCode, repeated);
                            if (handled) break;
                            switch (keyCode) {
                                case 8: // '\b'
                                    setScreen(1);
                                    SoundManager.playAmbient();
                                    return true;
                            }
                            break;

                        default:
                            // The map tool sees the key first; only keys it leaves unused reach
                            // the shortcuts below.
                            handled = MapInputHandler.updateTool(keyCode);
                            if (!handled) {
                                switch (keyCode) {
                                    case 19: // '\023'
                                        MenuScreen.openMenu(0);
                                        return true;

                                    case 20: // '\024'
                                        PopupManager.selectIdleUnit();
                                        return true;

                                    case 8: // '\b'
                                        // Key 8 opens menu state 23, on the top menu if there is
                                        // one, otherwise on a new one.
                                        dispatchScreenCommand(23, -1, true);
                                        return true;

                                    case 7: // '\007'
                                        // Key 7 opens the popup only on screen 1; elsewhere it
                                        // falls back to the tool's result.
                                        if (screenId == 1) {
                                            PopupManager.openPopupScreen();
                                            return true;
                                        }
                                        break;
                                }
                            }
                            break;
                    }
                    return handled;
                case 1: // '\001'
                    if (keyCode == 1) {
                        setPaused(true);
                        return true;
                    }
                    return screenStack[stackTop].handleKey(keyCode, repeated);
                case 10: // '\n'
                    return InputState.onKeyPressAlt();
                case 2: // '\002'
                    // Key 1 resumes and resets map input so a gesture from before the pause does
                    // not carry over.
                    if (keyCode == 1) {
                        setPaused(false);
                        MapInputHandler.reset();
                        return true;
                    }
                    // Only keys 9 to 18 are taken as digits, each stored as keyCode - 9.
                    if (keyCode < 9 || keyCode > 18) break;
                    // Each digit takes four bits: from 0, keyCode 12 gives 3, and then keyCode 10
                    // gives 0x31. Key 9 adds a zero digit, so as the first key it leaves the value
                    // at 0.
                    keySequence = keySequence << 4 | keyCode - 9;

                    // The whole value must match, so a sequence only counts when it is the exact
                    // run of digits typed since pausing, until more than sixteen digits push the
                    // oldest out. Each match runs its action and resumes.
                    if (keySequence == 493093) {
                        ResourcePool.addDefaultAmounts();
                        setPaused(false);
                        return false;
                    }
                    if (keySequence == 468807) {
                        CommandActions.refreshTiles(false);
                        setPaused(false);
                        return false;
                    }
                    if (keySequence == 22886) {
                        CommandActions.refreshTiles(true);
                        setPaused(false);
                        return false;
                    }

                    if (keySequence == 15121803379L) {
                        GameMap gamemap = GameWorld.getCurrentTown();
                        for (int j = UpgradeTable.getTierCount(); --j >= 0; ) {
                            // For each tier of the current town, column 1 of populationStats is
                            // copied into column 0.
                            gamemap.populationStats[j][0] = gamemap.populationStats[j][1];
                        }
                        setPaused(false);
                        return false;
                    }
                    if (keySequence == 354438) {
                        ResourcePool.addAmount(10000);
                        setPaused(false);
                        return false;
                    }

                    if (keySequence == 9725495) {
                        setPaused(false);
                        GameWorld.restart(true);
                        return false;
                    }
                    if (keySequence == 354103) {
                        setPaused(false);
                        GameWorld.restart(false);
                        return false;
                    }
                    if (keySequence == 1182954598L) {
                        CommandActions.sendFormation(GameWorld.getCurrentTown());
                        setPaused(false);
                        return false;
                    }
                    if (keySequence == 8002198774889L) {
                        // A new unit is given an amount and sent to the current town.
                        Unit unit = new Unit((byte) 1, (byte) 2);
                        unit.addAmount(4, 2);
                        unit.moveTo(GameWorld.getCurrentTown());

                        setPaused(false);
                        return false;
                    }
                    if (keySequence == 138646101) {
                        // Every town gets fogOfWar set.
                        for (int i = GameWorld.getTownCount(); --i >= 0; ) {
                            (GameWorld.getTown(i)).fogOfWar = true;
                        }
                        setPaused(false);
                        return false;
                    }
                    // No match leaves the game paused and waiting for more digits.
                    return false;

                case 8: // '\b'
                    if (keyCode == 0) {
                        splashTimer = -1;
                        return false;
                    }
                    return false;

                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                    return false;

                case 3: // '\003'
                    // Key 0 cuts a forward slide short by running its command at once; a repeated
                    // key is ignored so holding the key does not trigger it twice.
                    if (keyCode == 0 && !repeated) {
                        if (slideDirection == 1) handleCommand(slideCommand, 0);
                        slideDirection = 0;
                        return true;
                    }
                    break;

                default:
                    return false;
            }
        } catch (Throwable e) {
        }

        return false;
    }


    /**
     * Opens menu state 19 on the top menu, or on a new menu if none is open.
     */
    public static final void showMainMenu() {
        dispatchScreenCommand(19, -1, false);
    }

    /**
     * Returns null when no menu is open.
     */
    public static final Menu currentScreen() {
        return stackTop >= 0 ? screenStack[stackTop] : null;
    }

    /**
     * Copies the options so command 4099 can undo changes; options must be loaded first.
     */
    public static void backupOptions() {
        if (optionsBackup == null) optionsBackup = new byte[15];
        System.arraycopy(options, 0, optionsBackup, 0, options.length);
    }

    /**
     * Loads the options on first use so the write lands on the loaded array and not a null one.
     */
    public static void setOption(int i, int j) {
        if (options == null) getOption(i);
        options[i] = (byte) j;
    }

    /**
     * With a menu open, that menu moves to the given state and held keys are cleared; otherwise a
     * new menu in that state is pushed.
     */
    private static void dispatchScreenCommand(int command, int key, boolean arg) {
        if (stackTop != -1) {
            screenStack[stackTop].setStateOpt(command, key, arg);
            PointerInput.clearKeys();
        } else {
            pushScreen(new Menu(command));
        }
    }

    /**
     * Lines are centred vertically: with height 320 and four lines of 16 pixels the first is drawn
     * at (320 - 64) / 2 = 128.
     */
    private static void paintMessage(Graphics graphics) {
        Gfx.fillScreen(graphics, 0);
        if (messageLines != null) {
            int i = Font.getDefaultFont().getHeight();
            int k = -(messageLines.length * i) + Gfx.height;
            k /= 2;
            for (int j = 0; j < messageLines.length; j++) {
                Gfx.drawString(graphics, Gfx.width / 2, k, messageLines[j], -1, 17, 1, 16777215, 0);
                k += i;
            }
        }
    }

    /**
     * Starts a LoaderThread for the given stage. When the thread ends, run executes errorCode as a
     * command with level as its key. Stage 2 also shows /s2.png as the loading logo for 3000 ms.
     */
    public static void startLoading(int stage, int level, int errorCode) {
        if (stage == 2)
            try {
                logoImage = Image.createImage("/s2.png");
                screenId = 2;
                splashTimer = 3000;
            } catch (Exception e) {
            }
        // State -1 here means the next frame sees the loader and switches to state 5.
        Sound.resetPlaying();
        (loader = new LoaderThread(stage, level, errorCode)).start();
        state = -1;
    }

    /**
     * Removes the top menu if any, finds the new lowest visible menu, and refreshes the menu now
     * on top so it redraws for its new position.
     */
    public static final void popScreen() {
        if (stackTop >= 0) {
            screenStack[stackTop] = null;
            stackTop--;
        }
        topScreenIndex = stackTop;
        // The same walk as in pushScreen, run from the new top.
        while (topScreenIndex > 0 && !screenStack[topScreenIndex].wrapAround)
            topScreenIndex--;

        if (stackTop >= 0) screenStack[stackTop].refresh();
        PointerInput.clearKeys();
        state = -1;
    }

    /**
     * Pointer drag routed by state; states with no drag handling return true.
     */
    public static boolean handlePointerMove(int x, int y, int dx, int dy) {
        boolean result = true;
        try {
            switch (state) {
                case 0: // '\0'
                    switch (screenId) {
                        case 3: // '\003'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                            MenuScreen.dragSlider(x, y);
                            break;

                        case 7: // '\007'
                            BoardScreen.onDrag(x, y, dx, dy);
                            break;

                        default:
                            MapInputHandler.handleDrag(x, y, dx, dy);
                            break;
                    }
                    // In state 0 a drag is never reported as consumed.
                    return false;

                case 1: // '\001'
                    result = screenStack[stackTop].handleDrag(x, y, dx, dy);
                    break;
                case 10: // '\n'
                    result = InputState.onPointerMove();
                    break;
                case 2: // '\002'
                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                case 7: // '\007'
                case 8: // '\b'
                case 9: // '\t'
                default:
                    break;
            }
        } catch (Throwable e) {
        }

        return result;
    }

    /**
     * The key argument is not used; menu state 22 is always opened.
     */
    public static final void showScreenCommand(int key) {
        dispatchScreenCommand(22, -1, true);
    }

    public static final boolean hasScreen() {
        return stackTop >= 0;
    }

    /**
     * Commands are split by their top four bits: 0x1000 holds fixed system commands, 0x2000 loads
     * the stage in the low bits, 0x3000 switches screen, 0x4000 sets the open menu's state, 0x5000
     * pushes a menu with history, 0x6000 goes to InputState. Other values go to the game actions
     * in the default branch. Exceptions are swallowed.
     */
    public static void handleCommand(int command, int key) {
        try {
            if (command != -1) {
                // The low twelve bits are the argument: 8195 is 0x2003, so it loads stage 3.
                int argument = command & 0xfff;
                switch (command & 0xf000) {
                    case 4096:
                        switch (command) {
                            case 4099:
                                // Cancel: restores the options saved by backupOptions, stops the
                                // last sound if option 4 is now zero or less, and leaves the menu
                                // state. Without a backup the copy throws and the rest is skipped.
                                System.arraycopy(optionsBackup, 0, options, 0, optionsBackup.length);
                                optionsBackup = null;
                                int lastSound;
                                if (getOption(4) <= 0 && (lastSound = Sound.getLast()) >= 0) Sound.stopSound(lastSound);
                                Sound.shutdown();
                                getOption(7);
                                currentScreen().popState();
                                break;

                            // Accept: keeps the current options, writes them to the record store
                            // and leaves the menu state.
                            case 4098:
                                optionsBackup = null;
                                Sound.shutdown();
                                getOption(7);
                                saveOptions();
                                currentScreen().popState();
                                break;

                            case 4101:
                                if (stackTop != -1) currentScreen().popState();
                                SoundManager.playAmbient();
                                break;

                            case 4100:
                                // Clearing running ends the run loop, which then destroys the
                                // application.
                                running = false;
                                break;

                            // Restarts the intro with /s0.png; if the image fails to load nothing
                            // changes.
                            case 6147:
                                try {
                                    logoImage = Image.createImage("/s0.png");
                                    splashTimer = 3000;
                                    screenId = 0;
                                } catch (Exception e) {
                                }
                                break;

                            // Runs command 42 first, then opens menu state 13.
                            case 6145: {
                                handleCommand(42, 0);
                                dispatchScreenCommand(13, -1, true);
                            }

                        }
                        break;

                    case 8192: {
                        startLoading(argument, key, -1);
                        return;
                    }

                    // Unlike the other branches this passes the key on as the menu's key.
                    case 16384: {
                        dispatchScreenCommand(argument, key, true);
                        return;
                    }

                    case 24576: {
                        InputState.onCommandSelect();
                        return;
                    }

                    // 12289 is 0x3001, so it switches to screen 1.
                    case 12288:
                        setScreen(argument);
                        break;

                    case 20480: {
                        Menu menu = new Menu();
                        menu.setStateWithHistory(argument, key);
                        pushScreen(menu);
                        break;
                    }

                    default:
                        // A top menu flagged with stateFlag 3 is closed before the command reaches
                        // GameScene on the menu then on top.
                        if (hasScreen()) {
                            if (currentScreen().stateFlag == 3)
                                popScreen();
                            GameScene.onCommand(currentScreen(), command, key);
                        }
                        // An active hint sees every default-branch command.
                        if (HintQueue.getCurrent() != null) {
                            HintQueue.getCurrent();
                            Hint.applyMode(command);
                        }

                        switch (screenId) {
                            case 7: // '\007'
                                BoardScreen.onMenuAction(command);
                                break;

                            default:
                                break;
                        }
                        switch (command) {
                            case 4: // '\004'
                                MapInputHandler.begin();
                                break;

                            case 2: // '\002'
                                MenuScreen.popMenu();
                                break;

                            case 1: // '\001'
                                MenuScreen.openMenu(key);
                                break;

                            case 8: // '\b'
                                // The key packs two 16-bit coordinates for getBuildingAt:
                                // 0x00030005 looks up (3, 5). Commands 5 to 8 then return to
                                // screen 1.
                                GameWorld.getCurrentTown().getBuildingAt(key >> 16 & 0xffff, key & 0xffff).setActive(false);
                                setScreen(1);
                                break;

                            case 7: // '\007'
                                GameWorld.getCurrentTown().getBuildingAt(key >> 16 & 0xffff, key & 0xffff).setActive(true);
                                setScreen(1);
                                break;

                            case 6: // '\006'
                                GameWorld.getCurrentTown().getBuildingAt(key >> 16 & 0xffff, key & 0xffff).upgrade();
                                setScreen(1);
                                break;

                            case 5: // '\005'
                                GameWorld.getCurrentTown().getBuildingAt(key >> 16 & 0xffff, key & 0xffff).releaseAll();
                                setScreen(1);
                                break;

                            case 3: // '\003'
                                // The new building becomes the map tool for placing; key 1 also
                                // runs action 1.
                                Building building = Building.create(GameWorld.getCurrentTown(), key, 0, (byte) 0);
                                MapInputHandler.setTool(building);
                                if (key == 1)
                                    CommandActions.runCommand(1);
                                break;

                            case 9: // '\t'
                                setScreen(1);
                                GameWorld.getCurrentTown().spawnUnit((byte) key);
                                break;

                            case 10: // '\n'
                                // Here both halves are cast to short, so each coordinate is
                                // signed: 0x00020007 gives (2, 7).
                                Unit unit = GameWorld.getCurrentTown().getUnitAt((short) (key >> 16), (short) key);
                                if (unit != null) unit.releaseAll();
                                setScreen(1);
                                break;

                            case 15: // '\017'
                                Piece warrior = GameWorld.getCurrentTown().getEntityAt(key >> 16 & 0xffff, key & 0xffff);
                                // The entity gives up everything it holds at slot 0.
                                if (warrior != null) warrior.pull(warrior.amountAt(0), 0);
                                setScreen(1);
                                break;

                            case 30: // '\036'
                                Unit u = MapInputHandler.getHoveredCreature();
                                GameMap gamemap = GameWorld.getTown(key);
                                if (u.kind == 1 && gamemap.mapLevel == 2 && u.amountAt(0) == 0) {
                                    // ask first; confirming sends command 31
                                    Menu m = Menu.create(TextResources.getString(155), 31, -1);
                                    m.backAction = key;
                                    break;
                                }
                                // fall through: move right away

                            case 31: // '\037'
                                u = MapInputHandler.getHoveredCreature();
                                if (u != null) {
                                    u.moveTo(GameWorld.getTown(key));
                                    setScreen(1);
                                }
                                break;

                            case 23: // '\027'
                                GameWorld.save(false);
                                break;

                            case 24: // '\030'
                                GameWorld.save(true);
                                break;

                            case 21: // '\025'
                                // Same as command 0x2003 with the key as level.
                                startLoading(3, key, -1);
                                break;

                            case 13: // '\r'
                                // Reads back the sliders made by command 12: the type -tier - 1
                                // turns back into the tier, so type -3 stores into levels[2].
                                Menu menu = currentScreen();
                                for (int i = 0; i < menu.getItemCount(); i++) {
                                    MenuItem item = menu.getItem(i);
                                    if ((item instanceof RangeSlider)) {
                                        RangeSlider slider = (RangeSlider) item;
                                        int j = -slider.getType() - 1;
                                        GameWorld.levels[j] = slider.getValue();
                                    }
                                }
                                // After the levels are saved the menu is closed, the game screen
                                // shown, and the daily update run before action 2.
                                popScreen();
                                setScreen(1);
                                GameWorld.runDailyUpdate();
                                CommandActions.runCommand(2);
                                break;

                            case 41: // ')'

                                // If both options 4 and 5 are zero, option 4 becomes 100 so one of
                                // them is on.
                                setOption(0, 0);
                                if (getOption(4) == 0 && getOption(5) == 0) setOption(4, 100);
                                getOption(4);
                                // Opens menu state 13 on the current menu, or on a new one when
                                // none is open.
                                if (currentScreen() == null) pushScreen(new Menu(13));
                                else currentScreen().goTo(13);
                                Sound.playSound(0);
                                break;

                            case 42: // '*'
                                // Clears options 4 and 5; opens menu state 13 only when a menu is
                                // already open.
                                setOption(4, 0);
                                setOption(5, 0);
                                if (currentScreen() != null) {
                                    currentScreen().goTo(13);
                                }
                                break;

                            case 11: // '\013'
                                setScreen(1);
                                TaskQueue.encode();
                                break;

                            case 12: // '\f'
                                // Builds a menu with one slider per tier up to the highest tier
                                // any town has population in.
                                Menu m = new Menu();
                                int topTier = 0;
                                // Counts down from the highest tier and stops at the first one any
                                // town has population in; the loop never tests tier 0, so topTier ends
                                // at 0 when no higher tier is populated.
                                for (topTier = UpgradeTable.getTierCount(); --topTier != 0; ) {
                                    int populated = 0;
                                    for (int town = GameWorld.getTownCount(); --town >= 0; ) {
                                        populated |= ((GameWorld.getTown(town)).populationStats[topTier][0] != 0 ? 1 : 0) | ((GameWorld.getTown(town)).populationStats[topTier][1] != 0 ? 1 : 0);
                                    }
                                    if (populated != 0) break;
                                }
                                // Selecting the menu sends command 13, which saves the sliders;
                                // fireKey 12289 is 0x3001 and returns to screen 1.
                                m.selectAction = 13;
                                m.selectFlag = 1;
                                m.fireKey = 12289;
                                m.softKeyLeft = 0;
                                m.stateFlag = 7;
                                for (int tier = 0; tier <= topTier; tier++) {
                                    // Tier 0 gets type -1 and tier 2 type -3; case 13 reverses
                                    // this.
                                    RangeSlider slider = new RangeSlider((byte) (-tier - 1), 50, 200, 10, 0, -1, -1);
                                    slider.setExtended();
                                    slider.setValue(GameWorld.levels[tier]);
                                    m.addItem(slider);
                                }
                                pushScreen(m);
                                break;

                        }
                        break;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Only a release over a map screen in state 0 moves the map pointer; menu and board screens
     * ignore it.
     */
    public static void handlePointerReleased(int x, int y) {
        try {
            switch (state) {
                case 0: // '\0'
                    switch (screenId) {
                        case 7: // '\007'
                        case 9: // '\t'
                        case 10: // '\n'
                        case 11: // '\013'
                        case 3: // '\003'
                            break;

                        default:
                            MapInputHandler.setPointer(x, y);
                            break;
                    }
                    break;

                default:
                    break;
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns the active screen id.
     */
    public static int getScreenId() {
        return screenId;
    }


    /**
     * Stores the new canvas size, refreshes the visible menus, updates map scrolling and panel
     * text on screens that show towns, and rewraps any message to the new width.
     */
    public static void sizeChanged(int newW, int newH) {
        int i, j, k;
        System.out.println("here");
        scrollOffset = 0;
        // game width и height
        Gfx.width = newW;
        Gfx.height = newH;

        // When the stack is empty topScreenIndex is -1, so the index check stops a lookup at -1.
        for (i = topScreenIndex; i <= stackTop; i++)
            if (i >= 0) screenStack[i].refresh();

        switch (screenId) {
            case 0: // '\0'
            case 2: // '\002'
            case 8: // '\b'
                break;
            case 1: // '\001'
            case 3: // '\003'
            case 4: // '\004'
            case 5: // '\005'
            case 6: // '\006'
            case 7: // '\007'
            case 9: // '\t'
            case 10: // '\n'
            case 11: // '\013'
                // Only done once towns exist, as both updates read town data.
                if (GameWorld.hasTowns()) {
                    MapInputHandler.updateScrollVolume();
                    PanelRenderer.rebuildText();
                }
                break;
        }


        if (state == 9 && messageId != -1) {
            j = messageId;
            k = messageQuits ? 1 : 0;
            i = messageDismissable ? 1 : 0;
            if (messageQuits && k == 0) {
                j = messageId;
                k = messageQuits ? 1 : 0;
                i = messageDismissable ? 1 : 0;
            }
            messageQuits = k != 0;
            messageId = j;
            messageDismissable = i != 0;
            // The text is rewrapped five pixels narrower than the screen and the game stays paused
            // behind the message.
            messageLines = TextResources.wrapLines(TextResources.getString(j), Font.getDefaultFont(), Gfx.width - 5);
            setPaused(true);
            state = 9;
        }

    }

    /**
     * Runs only when not already running, so a resume after pauseApp keeps all state; it resets
     * every static field before creating the canvas.
     */
    @Override
    protected final void startApp() {
        if (!running) {
            running = true;
            started = false;
            frameCounter = 0;
            canvas = null;
            new Vector<>();
            loader = null;
            paused = false;
            state = -1;
            screenId = -1;
            logoImage = null;
            splashTimer = 0;
            pendingCommand = -1;
            slideDirection = 0;
            slideCommand = -1;
            slideUnused = 0;
            slideOffset = 0;
            slideLength = 0;
            // A fresh two-slot stack replaces any grown one from an earlier run.
            screenStack = new Menu[2];
            topScreenIndex = -1;
            stackTop = -1;
            keySequence = 0;


            try {
                canvas = new GameCanvas();
                // The canvas size becomes the drawing size used by Gfx throughout.
                Gfx.width = canvas.getWidth();
                Gfx.height = canvas.getHeight();
                Gfx.height = canvas.getHeight();
                Gfx.width = canvas.getWidth();
            } catch (Exception e) {
                // Without a canvas the application is destroyed.
                destroyApp(true);
            }

            Display.getDisplay(this).setCurrent(canvas);
            // Starting in state 8 with no image and splashTimer at 0 makes the first frame load
            // the first splash image.
            state = 8;

            // The run loop runs on its own thread, separate from the one calling startApp.
            new Thread(this).start();
        }
    }

    /**
     * Stops the run loop and tells the platform the application has ended.
     */
    @Override
    protected final void destroyApp(boolean unconditional) {
        running = false;
        notifyDestroyed();
    }


    /**
     * The platform's pause also shows the pause screen.
     */
    @Override
    public final void pauseApp() {
        setPaused(true);
    }

    /**
     * Game loop: choose the state, update it, repaint, then sleep so each frame lasts at least 50
     * ms. Any exception ends the loop and destroys the application.
     */
    @Override
    public final void run() {
        try {
            do {
                if (!running) break;
                this.lastFrameTime = System.currentTimeMillis();

                // A message outranks pause, and pause outranks all other states.
                if (messageId != -1)
                    state = 9;
                else if (paused)
                    state = 2;
                else {
                    // Game time always advances by 60 per frame, whatever time actually passed.
                    int spentTime = 60;
                    frameCounter += spentTime;

                    // States 0, 6, 7 and 10 are kept as they are; a running loader forces state 5.
                    if (state == 0 || state == 6 || state == 7 || state == 10) {
                    } else if (loader != null)
                        state = 5;
                    else if (logoImage == null && state != 8) {
                        if (logoImage != null) {
                            if (skipIntro) {
                                logoImage = null;
                                screenId = -1;
                                handleCommand(6145, 0);
                            } else
                                state = 8;
                        } else if (paused)
                            state = 2;
                        else if (slideDirection != 0) {
                            // A slide runs until its direction returns to 0.
                            state = 3;
                        } else {
                            // With nothing else pending, an open menu gives state 1 and an empty
                            // stack state 0.
                            InputState.tick();
                            if (stackTop != -1) state = 1;
                            else
                                state = 0;
                        }
                    } else {
                        // splash screens /s0.png, /s1.png, ... shown in turn
                        splashTimer -= spentTime;
                        // Traced from startApp: screenId -1 becomes 0 and /s0.png is tried; if
                        // missing, /s1.png; the loop stops at the first image found or at 2.
                        if (splashTimer <= 0) {
                            splashTimer = 3000;
                            do
                                try {
                                    logoImage = Image.createImage(new StringBuffer().append("/s").append(++screenId).append(".png").toString());
                                } catch (Exception e) {
                                    logoImage = null;
                                }
                            while (logoImage == null && screenId < 2);
                            // Reaching 2 starts the stage 2 load, which shows /s2.png with a
                            // progress bar and later runs command 37.
                            if (screenId == 2) {
                                startLoading(2, 0, 37);
                                state = 8;
                            } else if (logoImage == null) {
                                state = -1;
                                screenId = -1;
                                handleCommand(6145, 0);
                            } else {
                                state = 8;
                            }

                        } else {
                            state = 8;
                        }
                    }
                }

                // Pointer input is updated once per frame, after the state is chosen and before it
                // is advanced.
                PointerInput.update();

                switch (state) {
                    case 0: // '\0'
                        // Counts down a delayed command in 60 ms steps and runs pendingCommand
                        // when it runs out.
                        if (splashTimer != 0) {
                            splashTimer -= 60;
                            if (splashTimer <= 0) {
                                splashTimer = 0;
                                handleCommand(pendingCommand, 0);
                            }
                        }
                        SceneController.updateScene();
                        break;

                    case 1: // '\001'
                        if (hasScreen() && stackTop != -1 && stackTop < screenStack.length)
                            GameScene.tick(screenStack[stackTop]);
                        break;

                    case 3: // '\003'
                        // The offset moves by the direction each frame, up in the forward phase
                        // and down on return.
                        slideOffset += slideDirection;
                        if (slideDirection == 1) {
                            // When the forward phase passes its length, the command runs and a
                            // return phase starts at offset 3; it ends four frames later, after
                            // offset reaches -1.
                            if (slideOffset > slideLength) {
                                handleCommand(slideCommand, 0);
                                slideCommand = -1;
                                slideDirection = -1;
                                slideLength = 3;
                                slideOffset = 3;
                            }
                        } else if (slideOffset < 0)
                            slideDirection = 0;
                        break;

                    case 5: // '\005'
                        // Once the loader thread has ended, its command runs with its level as
                        // key, the game unpauses, map input resets and the loader is dropped, so
                        // the next frame leaves state 5.
                        if (loader != null && !loader.isAlive()) {
                            handleCommand(loader.errorCode, loader.level);
                            setPaused(false);
                            MapInputHandler.reset();
                            loader = null;
                        }
                        break;

                    case 2: // '\002'
                    case 4: // '\004'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    default:
                        break;
                }
                // serviceRepaints blocks until paintScreen has run, so drawing never overlaps the
                // next update.
                canvas.repaint();
                canvas.serviceRepaints();
                // Sleeps only the rest of the 50 ms: 20 ms of work gives a 30 ms sleep, and a
                // frame over 50 ms does not sleep at all.
                long actualTime = System.currentTimeMillis() - this.lastFrameTime;
                if (actualTime < 50L)
                    Thread.sleep(50L - actualTime);
            }
            while (true);
        } catch (Throwable e) {
        }
        // Reached when running is cleared or an exception escapes the loop.
        destroyApp(true);
    }

}
