/*
 * Runs a menu screen's animated backdrop and its menu-specific hooks. tick advances shared static
 * animation values (timer, wave position, sway, pulse, blink frame and an eased level), and
 * paintBackground reads them to place its sprites. onEvent and onCommand react to event and
 * command ids by editing items, record stores and screen flow, and onEvent also sets the level
 * target that tick eases toward. The layout, paint and overlay methods each switch on the menu's
 * stateFlag, so one menu object gets different margins, frames and backgrounds per state. All
 * fields are static, so every menu using this class shares one animation.
 */
package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

/**
 * Main menu background animation and startup menu event handling.
 */
public final class GameScene {

    /**
     * Countdown that tick lowers by 60 per call; the animation steps only once it reaches zero or
     * below, then reloads to 100. Trace: 100 to 40 gives no step, then 40 to -20 steps and resets,
     * so the animation steps on every second call.
     */
    private static int frameTimer = 100;
    private static int phase = 0;
    /**
     * X position of sprite 12. It starts off screen at -99, moves 1 per step and wraps to minus
     * the screen width after passing twice the width.
     */
    private static int wavePos = -99;
    /**
     * Bounces between -4 and 4, because the step flips once the absolute offset reaches 4:
     * 0,1,2,3,4, flip, 3,2,...,-4, flip.
     */
    private static int swayOffset = 0;
    private static int swayStep = 1;
    /**
     * Value passed to sprite 5. It is 0 while the wave is outside the middle third of the screen
     * and oscillates while the wave is inside it.
     */
    private static int pulse = 0;
    private static int pulseStep = 1;
    private static int blinkFrame = 0;
    /**
     * Eased toward targetLevel by 60 per step. paintBackground divides it by 500, so 0 means no
     * slide and 500 means the full slide.
     */
    private static int currentLevel = 0;
    /**
     * Set only by onEvent, to 500 in state 2 and to 0 otherwise.
     */
    private static int targetLevel = 0;

    // ____________________ Static Init ____________________ //

    /**
     * Builds the default 15-entry byte table.
     */
    public static byte[] buildTable() {
        // Entries 3, 4, 5 and 8 are never assigned and keep Java's default of zero.
        byte[] table = new byte[15];
        table[6] = 0;
        table[7] = 0;
        table[9] = 2;
        table[10] = 1;
        table[11] = 1;
        table[12] = 1;
        table[13] = 1;
        table[14] = -1;
        table[1] = 1;
        table[2] = 0;
        table[0] = 0;
        return table;
    }

    // ____________________ Animation Tick ____________________ //

    /**
     * Advances the menu background animation; state 8 delegates to the scene controller.
     */
    public static void tick(Menu menu) {

        // State 8 skips the local animation entirely and hands the update to SceneController.
        switch (menu.stateFlag) {
            case 8:
                SceneController.updateScene();
                break;

            default:
                if (menu != null) {
                    frameTimer -= 60;
                    if (frameTimer > 0) {
                        break;
                    }
                    // The timer is reloaded instead of having 100 added back, so any overshoot
                    // below zero is dropped.
                    frameTimer = 100;
                    wavePos += 1;
                    // Example with width 240: the wave runs up to 481, then jumps to -240 and
                    // crosses the screen again.
                    if (wavePos > Gfx.width << 1) {
                        wavePos = -Gfx.width;
                    }

                    swayOffset += swayStep;
                    if (Math.abs(swayOffset) >= 4) {
                        swayStep = -swayStep;
                    }

                    // move the current level towards the target level in steps of 60
                    if (currentLevel != targetLevel) {
                        // The clamp stops overshoot. Rising from 0 to 500 gives 60, 120, ..., 480,
                        // then 540 is clamped to 500, which takes nine steps.
                        if (currentLevel < targetLevel) {
                            currentLevel += 60;
                            if (currentLevel > targetLevel) {
                                currentLevel = targetLevel;
                            }
                        }
                        else {
                            currentLevel -= 60;
                            if (currentLevel < targetLevel) {
                                currentLevel = targetLevel;
                            }
                        }
                    }

                    // Phase cycles through 0..411773 and feeds Util.foldWave for the vertical bob.
                    // 40 steps reach 411760, and the next step wraps to 10280, so cycles do not
                    // repeat exactly.
                    phase = (phase + 10294) % 411774;

                    // pulse only while the wave is in the middle third of the screen
                    if (wavePos > Gfx.width / 3 && wavePos < (Gfx.width << 1) / 3) {
                        // On entering the band, pulse starts at 1 so the bounce test below does
                        // not flip the step at once. It then moves between 1 and one less than
                        // Gfx.getSpriteAttr(5, 2).
                        if (pulse == 0) {
                            pulse = 1;
                        }
                        pulse += pulseStep;
                        if (pulse <= 1 || pulse >= Gfx.getSpriteAttr(5, 2) - 1) {
                            pulseStep = -pulseStep;
                        }
                    }
                    else {
                        // Leaving the band resets both values, so the next pass starts again at 1
                        // going upward.
                        pulseStep = 1;
                        pulse = 0;
                    }

                    blinkFrame += 1;
                    // Keeps blinkFrame in 0..attr-1. Gfx.getSpriteAttr(1, 2) must be positive,
                    // otherwise the modulo throws ArithmeticException.
                    blinkFrame %= Gfx.getSpriteAttr(1, 2);
                }
                break;
        }
    }

    // ____________________ Event Handling ____________________ //

    /**
     * Handles a menu event and updates the target level for the current menu state.
     *
     * @param menu  the menu
     * @param event the event id
     */
    public static void onEvent(Menu menu, int event) {

        int opacity = 0;

        switch (event) {
            case 13:
                // Event 13 only starts music track 1.
                Sound.playMusic(1);
                break;

            case 14:
                // The casts require items 0 and 1 to be TextWidgets; otherwise a
                // ClassCastException is thrown. Item 0 is rewired only when record store 2 is
                // missing and option 14 is -1.
                if (!Util.recordStoreExists(2)
                    && HG.getOption(14) == -1) {
                    ((TextWidget)menu.getItem(0)).setCommand(21, 0);
                    SettingsSync.savedValue = 0;
                }
                // Item 1's command is chosen by whether record store 3 exists.
                if (Util.recordStoreExists(3)) {
                    ((TextWidget)menu.getItem(1)).setCommand(16400);
                }
                else {
                    ((TextWidget)menu.getItem(1)).setCommand(16403);
                }
                // Both removals apply only when the timer option is on, each tied to its own
                // remaining count being zero or less.
                if (Options.timerEnabled && Options.timeLimitMinutes <= 0) {
                    menu.removeItem(0);
                }
                if (Options.timerEnabled && Options.bonusCount <= 0) {
                    menu.removeItem(1);
                }
                break;

            case 15: {
                TextWidget item;
                int i;

                boolean hasRecords = Util.recordStoreExists(2);

                // The extra leading widget is added only when record store 2 exists, ahead of the
                // numbered entries.
                if (hasRecords) {
                    menu.addItem(new TextWidget((byte)0));
                }
                // The bound is inclusive, so there are option-14-plus-one entries. With -1 none
                // are added; with 2 three are added, labelled string 65558 followed by 1, 2 and 3.
                // Each carries its index i, with a second argument of 20498 when records exist and
                // 32 otherwise.
                for (i = 0; i <= HG.getOption(14); i++) {
                    item = new TextWidget(String.valueOf(TextResources.getString(65558))
                                                   + ' ' +
                                                   (i + 1), hasRecords ?
                                                            20498 : 32,
                                      i);
                    menu.addItem(item);
                }
                break;
            }

            case 18:
                ((TextWidget)menu.getItem(2)).setCommand(32, menu.parentState);
                break;

            case 25:
                HG.backupOptions();
                break;

            case 26: {
                TextItem line;
                // Takes four characters (indices 6 to 9) of the fixed timestamp string and puts
                // "(c) " in front of them.
                String str = new StringBuffer("(c) ").append("01-02-2010 08:52:32"
                                                    .substring(6, 10)).toString();

                line = new TextItem(str);
                // Insert positions are applied in order, so index 3 below counts this line already
                // placed at 0.
                menu.insertItem(line, 0);

                String version = HG.instance.getAppProperty("MIDlet-Version");

                line = new TextItem(version);
                menu.insertItem(line, 3);
                break;
            }

            default:
                break;
        }

        // Runs after every event, including unmatched ids, so each event resets the level target
        // for the current state.
        targetLevel = menu.stateFlag == 2 ? 500 : opacity;
    }

    /**
     * Handles a menu command.
     *
     * @param menu    the menu
     * @param command the command id
     * @param action  the command argument
     */
    public static void onCommand(Menu menu, int command, int action) {
        switch (command) {

            case 32:
                // Both record stores are deleted and the saved value is zeroed before control
                // passes to HG with the command's argument.
                Util.deleteRecordStore(1);
                Util.deleteRecordStore(2);
                SettingsSync.savedValue = 0;
                HG.handleCommand(21, action);
                break;

            case 33:
                Util.deleteRecordStore(3);
                HG.showMainMenu();
                // Keys are changed only after showMainMenu, so that currentScreen returns the
                // screen that was just shown.
                HG.currentScreen().fireKey = 16397;
                HG.currentScreen().softKeyLeft = 2;
                break;

            case 34:
                HG.startLoading(8, -2, -1);
                break;

            case 35:
                GameWorld.startNewGame();
                GameWorld.openMenuScreen();
                break;

            case 36:
                HG.saveOptions();
                HG.startLoading(3, -1, -1);
                break;

            case 38:
                menu.goTo(14);
                break;

            case 39:
                HG.startLoading(0, 0, 12288);
                break;

            default:
                break;
        }
    }

    // ____________________ Painting ____________________ //

    /**
     * Fills the areas above and below a tiled strip and draws the strip centered vertically.
     *
     * @param g graphics context
     */
    public static void paintStrip(Graphics g) {

        int x = 0;
        final int mountainW = Gfx.getSpriteWidth(6);
        final int mountainH = Gfx.getSpriteHeight(6);

        // Splits the leftover height evenly above and below the strip. Example: height 320 and
        // strip 80 give bands of 120 with the strip at y 120. With an odd leftover, integer
        // division leaves one row at the bottom unfilled.
        final int height = (Gfx.height - mountainH) / 2;

        g.setColor(Gfx.getPaletteColor(10));
        g.fillRect(0, 0, Gfx.width, height);

        g.setColor(Gfx.getPaletteColor(11));
        g.fillRect(0, mountainH + height, Gfx.width, height);

        // Tiles from x 0 until the width is covered, and the last tile may overhang. Sprite 6 must
        // have a positive width or the loop never ends.
        for (; x < Gfx.width; x += mountainW) {
            Gfx.drawImage(g, x, height, 6);
        }
    }

    /**
     * Paints the background for the given menu state.
     *
     * @param g    graphics context
     * @param menu the menu
     */
    public static void paintMenuBackground(Graphics g, Menu menu) {

        switch (menu.stateFlag) {
            case 4:
                Options.drawTimer(g);
                break;

            case 5:
                Gfx.fillScreen(g, 0xFFFFFF);
                break;

            case 7:
                paintBackground(g, true);
                PopupManager.drawHud(g);
                break;

            case 8:
                // In state 8 the hint kind decides the background: kind 1 is the ground without
                // animation, kind 2 a filled screen with a top border, and any other kind draws
                // nothing.
                switch (HintQueue.getCurrent().getKind()) {
                    case 1:
                        paintBackground(g, false);
                        return;

                    case 2: {
                        Gfx.fillScreen(g, Gfx.getPaletteColor(13));
                        int edgeW = Gfx.getSpriteWidth(83);
                        int tileW = Gfx.getSpriteWidth(85);
                        int x = edgeW;
                        // tile the top border between the two corner pieces
                        do {
                            Gfx.drawImage(g, x, 0, 85);
                            x += tileW;
                        } while (x < Gfx.width - edgeW);
                        Gfx.drawImage(g, 0, 0, 83);
                        Gfx.drawImage(g, Gfx.width, 0, 84);
                        Gfx.drawImage(g, Gfx.width / 2, 0, 86);
                        return;
                    }

                    default:
                        return;
                }

            default:
                paintBackground(g, true);
                Gfx.drawImage(g, Gfx.width / 2, 0, 0);
                break;
        }
    }

    /**
     * Paints the tiled ground background and, when {@code animate} is set and the
     * core images are loaded, the animated sprites.
     *
     * @param g       graphics context
     * @param animate whether to draw the animated sprites
     */
    public static void paintBackground(Graphics g, boolean animate) {

        Gfx.fillScreen(g, Gfx.getPaletteColor(9));

        final int groundH = Gfx.getSpriteHeight(10);
        final int groundW = Gfx.getSpriteWidth(10);
        final int bottomH = Gfx.getSpriteHeight(9);

        // Puts the sprite 10 and 11 strip directly above the bottom strip of sprite 9.
        final int groundY = Gfx.height - bottomH - groundH;

        for (int x = 0; x < Gfx.width; x += groundW) {
            Gfx.drawImage(g, x, groundY, 10);
            Gfx.drawImage(g, x, groundY, 11);
        }

        if (Gfx.isCoreImageLoaded() && animate) {

            // The slide grows with currentLevel, from 0 up to half the sprite width at 500.
            // Example: width 100 and level 250 give 100*250/500/2 = 25, moving sprites 2 and 4
            // left and sprite 3 right.
            final int offSpriteX = Gfx.getSpriteWidth(2) * currentLevel / 500 / 2;
            final int ofMonkSpriteX = Gfx.getSpriteWidth(3) * currentLevel / 500 / 2;

            int offMidY = Gfx.height - bottomH;
            // The bob is the foldWave result times 3 divided by 65536, so it follows phase as tick
            // advances it.
            int offUFOFloatY = offMidY - Gfx.getSpriteHeight(2) + Util.foldWave(phase) * 3 / 65536;

            // Moves the ground-level sprites down by up to half the ground height as the level
            // rises toward 500.
            int offPigmanY = groundH * currentLevel / 500 / 2 + offMidY;

            // Halving the sway limits the wave's vertical wobble to -2..2 pixels.
            Gfx.drawImage(g, wavePos, groundY + swayOffset / 2, 12);

            Gfx.drawImage(g, 0 - offSpriteX, offUFOFloatY, 4);
            Gfx.drawImage(g, 0 - offSpriteX, offPigmanY, 2);
            Gfx.drawImage(g, Gfx.width + ofMonkSpriteX, offPigmanY, 3);

            Gfx.drawSprite(g, Gfx.width + ofMonkSpriteX, offPigmanY, 5, pulse);
            // These fixed offsets place the two blinking sprites relative to sprite 3's slid
            // position, so they move together with it.
            Gfx.drawSprite(g, Gfx.width + ofMonkSpriteX - 64, offPigmanY - 245, 1, blinkFrame);
            Gfx.drawSprite(g, Gfx.width + ofMonkSpriteX - 23, offPigmanY - 251, 1, blinkFrame);
        }

        // The bottom strip is drawn last, so it covers the lower edge of anything drawn above.
        Gfx.drawHorizontalTiles(g, 0, Gfx.height, Gfx.width, 9);
    }

    /**
     * Sets the menu layout margins for the current menu state.
     *
     * @param menu the menu
     */
    public static void setupLayout(Menu menu) {

        switch (menu.stateFlag) {

            case 3:
                menu.marginLeft = menu.marginRight = Gfx.getSpriteWidth(7) * 2;
                menu.marginTop = menu.marginBottom = Gfx.height / 4;
                menu.wrapAround = false;
                break;

            case 4:
                menu.marginTop = Gfx.height / 4;
                menu.marginBottom = Gfx.height / 4;
                menu.wrapAround = true;
                break;

            case 5: {
                // Example: height 320 gives 32 pixels for contentTop and for the top and bottom
                // margins.
                int padding = Gfx.height / 10;
                menu.contentTop = padding;
                menu.marginBottom = padding;
                menu.marginTop = padding;
                menu.marginBottom = padding;
                break;
            }

            case 7:
                menu.marginRight = 5;
                menu.marginLeft = 5;
                menu.marginBottom = Gfx.getSpriteHeight(9);
                menu.marginTop = Gfx.getSpriteHeight(97) + Gfx.getSpriteHeight(98);
                break;

            case 8:
                // Example: sprite 8 width 20 and sprite 88 width 30 give 30 + 15 = 45 on both
                // sides.
                menu.marginLeft = Gfx.getSpriteWidth(8) * 3 / 2;
                menu.marginLeft += Gfx.getSpriteWidth(88) / 2;
                menu.marginRight = menu.marginLeft;
                menu.marginBottom = Gfx.getSpriteHeight(9);
                menu.marginTop = Gfx.height / 3;
                break;

            default:
                menu.marginRight = 55;
                menu.marginLeft = 55;
                menu.marginBottom = Gfx.getSpriteHeight(9) + 60;
                menu.marginTop = Gfx.getSpriteHeight(0);
                menu.wrapAround = true;
                break;
        }
    }

    /**
     * Paints the state-specific frame behind the menu, then the menu itself.
     *
     * @param g    graphics context
     * @param menu the menu
     */
    public static void paintLayer(Graphics g, Menu menu) {

        switch (menu.stateFlag) {

            case 3:
                // The gray color is set just before the checkerboard call, and the frame is then
                // drawn around the content area.
                g.setColor(0x808080);
                Gfx.drawCheckerboard(g, Gfx.width, Gfx.height);
                Gfx.drawTiledFrame(g, menu.contentLeft, menu.contentTop, menu.contentWidth,
                        menu.viewHeight, 7, Gfx.getPaletteColor(12));
                break;

            case 8:
                Gfx.drawTiledFrame(g, menu.contentLeft, menu.contentTop, menu.contentWidth,
                        menu.viewHeight, 8, 0xF2E9DA);
                // Draws the current hint's layer sprite at the content's top-left corner, shifted
                // up and left by sprite 8's size.
                Gfx.drawSprite(g, menu.contentLeft - Gfx.getSpriteWidth(8),
                               menu.contentTop - Gfx.getSpriteHeight(8),
                               HintQueue.getCurrent().layer, 0);
                break;

            default:
                break;
        }
        // The menu is painted after any frame, so in every state it appears on top.
        menu.paint(g);
    }

    /**
     * Places the soft key labels in the bottom corners of the screen.
     *
     * @param menu the menu
     */
    public static void initBounds(Menu menu) {

        // paintOverlay uses scrollState as the left soft key's x coordinate, so 2 keeps that icon
        // 2 pixels from the left edge.
        menu.scrollState = 2;
        menu.leftSoftKeyY = Gfx.height - 2;
        menu.rightSoftKeyX = Gfx.width - 2;
        menu.rightSoftKeyY = Gfx.height - 2;

    }

    /**
     * Paints the scroll arrows and soft key icons over the menu.
     *
     * @param g    graphics context
     * @param menu the menu
     */
    public static void paintOverlay(Graphics g, Menu menu) {

        Gfx.resetClip(g);

        switch (menu.stateFlag) {

            case 4:
                break;

            default: {
                int overlayId = menu.getActionKey();
                int animId    = menu.getSoftKeyLeft();
                // The two scroll arrows sit 2 pixels to either side of the screen center along the
                // bottom edge.
                if (menu.canScrollDown) {
                    Gfx.drawFrameSprite(g, Gfx.width / 2 + 2, Gfx.height, 18, 2, 36);
                }
                if (menu.canScrollUp) {
                    Gfx.drawFrameSprite(g, Gfx.width / 2 - 2, Gfx.height, 18, 0, 40);
                }

                // An id of -1 from either key getter means that soft key icon is not drawn.
                if (overlayId != -1) {
                    Gfx.drawFrameSprite(g, menu.scrollState, menu.leftSoftKeyY, 121, overlayId, 36);
                }
                if (animId != -1) {
                    Gfx.drawFrameSprite(g, menu.rightSoftKeyX, menu.rightSoftKeyY, 121, animId, 40);
                }

                break;
            }
        }
    }

    /**
     * Shrinks the menu width in states 3 and 8.
     *
     * @param menu the menu
     */
    public static void resetState(Menu menu) {

        switch (menu.stateFlag) {

            case 3:
            case 8:
                // These are the same two states that get a tiled frame in paintLayer.
                menu.shrinkWidth();
                break;

            default:
                break;
        }
    }

    /**
     * Always returns {@code false}.
     */
    public static boolean isActive(Menu menu) {
        return false;
    }

}
