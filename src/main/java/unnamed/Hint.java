/*
 * Describes one step of a guided sequence: a camera pan from an anchor point to a target point
 * over a lifetime in frames, optionally with a menu of text lines on top. Callers set positions
 * with anchorTo, positionNear or setBoard and add lines with addText; open then switches town,
 * fills unset points from the current camera, configures and pushes the menu and picks music.
 * updatePosition moves the camera each frame and advances HintQueue when the pan ends and there is
 * no menu; otherwise the menu's action codes reach applyMode, which advances or drops the queue.
 * Low four bits of flags give the kind, 0x10 marks it modal and 0x20 selects a second command
 * layout.
 */
package unnamed;

import game.HG;

public final class Hint
{
    /**
     * Default lifetime in frames, used by open when a position was set but no lifetime was given.
     */
    private static int DURATION;
    private Menu content;
    private int startTime;
    public int layer;
    public int extent;
    /**
     * -1 means unset; open replaces each unset coordinate with the camera position at that moment.
     */
    private int anchorX;
    private int anchorY;
    public int targetX;
    public int targetY;
    public int lifetime;
    public int margin;
    private GameMap anchorBoard;
    /**
     * Low nibble is the kind read by getKind, 0x10 makes the hint modal, 0x20 switches open to
     * action codes 18 and 19.
     */
    private int flags;
    
    public Hint() {
        this.layer = -1;
        this.extent = 0;
        this.anchorX = -1;
        this.anchorY = -1;
        this.targetX = -1;
        this.targetY = -1;
        this.lifetime = 0;
    }
    
    public Hint(final int flags) {
        this();
        this.flags = flags;
    }
    
    /**
     * Created on the first text line, so a hint without text has no menu and updatePosition can
     * advance on its own; kinds 1 and 2 get a menu that wraps around.
     */
    private Menu ensureContent() {
        if (this.content == null) {
            (this.content = new Menu()).stateFlag = 8;
            switch (this.flags & 0xF) {
                case 1:
                case 2: {
                    this.content.wrapAround = true;
                    break;
                }
                default: {
                    this.content.wrapAround = false;
                    break;
                }
            }
        }
        return this.content;
    }
    
    /**
     * Handles the action codes open gives the menu: 16 advances, 17 from a modal hint drops
     * finished hints, and 18 and 19 send the toggle on or off before advancing.
     */
    public static void applyMode(final int mode) {
        switch (mode) {
            case 16: {
                HintQueue.advance();
                break;
            }
            case 17: {
                HintQueue.dropFinished();
                break;
            }
            case 18: {
                CommandActions.sendToggle(true);
                HintQueue.advance();
                break;
            }
            case 19: {
                CommandActions.sendToggle(false);
                HintQueue.advance();
                break;
            }
        }
    }
    
    /**
     * Codes 6, 7 and 8 advance the queue and report true; any other code returns false for the
     * caller to handle.
     */
    public static boolean checkMode(final int mode) {
        boolean handled = true;
        switch (mode) {
            default: {
                handled = false;
                break;
            }
            case 8:
            case 6:
            case 7: {
                HintQueue.advance();
                break;
            }
        }
        return handled;
    }
    
    public static boolean commitAll() {
        HintQueue.advance();
        return true;
    }
    
    public final boolean isModal() {
        return (this.flags & 0x10) != 0x0;
    }
    
    public final void updatePosition() {
        final int elapsed = HG.frameCounter - this.startTime;
        // Util.interpolate gets the elapsed frames and the lifetime and moves the camera from
        // anchor toward target.
        GameWorld.getCurrentTown().cameraX = Util.interpolate(1, this.anchorX, this.targetX, elapsed, this.lifetime);
        GameWorld.getCurrentTown().cameraY = Util.interpolate(1, this.anchorY, this.targetY, elapsed, this.lifetime);
        // A hint with a menu stays until a menu action advances the queue.
        if (elapsed > this.lifetime && this.content == null) {
            HintQueue.advance();
        }
    }
    
    public final void setLayer(final int layer) {
        this.layer = layer;
    }
    
    public final int getKind() {
        return this.flags & 0xF;
    }
    
    public final boolean hasContent() {
        return this.content != null;
    }
    
    public final void open() {
        MapInputHandler.reset();
        if (this.anchorBoard != null && this.anchorBoard != GameWorld.getCurrentTown()) {
            GameWorld.setCurrentTown(this.anchorBoard);
        }
        // All four coordinates at -1 sum to -4, so a hint with no position keeps lifetime 0 and
        // the camera does not pan.
        if (this.lifetime == 0 && this.anchorX + this.anchorY + this.targetX + this.targetY != -4) {
            this.lifetime = Hint.DURATION;
        }
        if (this.anchorX == -1) {
            this.anchorX = GameWorld.getCurrentTown().cameraX;
        }
        if (this.anchorY == -1) {
            this.anchorY = GameWorld.getCurrentTown().cameraY;
        }
        if (this.targetX == -1) {
            this.targetX = GameWorld.getCurrentTown().cameraX;
        }
        if (this.targetY == -1) {
            this.targetY = GameWorld.getCurrentTown().cameraY;
        }
        if (this.content != null) {
            // With 0x20, fire sends 19 and selection 18, which applyMode turns into toggle off and
            // on; otherwise selection sends 16 and fire sends nothing unless the hint is modal,
            // when it sends 17.
            if ((this.flags & 0x20) != 0x0) {
                this.content.fireKey = 19;
                this.content.selectFlag = 1;
                this.content.selectAction = 18;
                this.content.softKeyLeft = 0;
            }
            else {
                this.content.commandId = 16;
                this.content.selectAction = 16;
                this.content.selectFlag = 1;
                this.content.fireKey = -1;
                this.content.softKeyLeft = -1;
                if (this.isModal()) {
                    this.content.fireKey = 17;
                    this.content.softKeyLeft = 0;
                }
            }
            HG.pushScreen(this.content);
        }
        // Kind 0 plays music 2, every other kind music 1.
        switch (this.flags & 0xF) {
            case 0: {
                Sound.playMusic(2);
                break;
            }
            default: {
                Sound.playMusic(1);
                break;
            }
        }
        // Set last, so the pan counts frames from the moment the hint opens.
        this.startTime = HG.frameCounter;
    }
    
    public final void setBoard(final GameMap anchorBoard) {
        this.anchorBoard = anchorBoard;
    }
    
    public final void anchorTo(final Widget widget) {
        if (widget != null) {
            if (widget instanceof Piece) {
                this.anchorBoard = ((Piece)widget).board;
            }
            // Projects the grid position to an isometric camera point that centres it on screen:
            // grid (2, 3) on a 240-wide screen gives x = 5 * 33 - 120 = 45.
            this.anchorX = (widget.getGridX() + widget.getGridY()) * 33 - Gfx.width / 2;
            this.anchorY = (widget.getGridY() - widget.getGridX()) * 17 - Gfx.height / 2;
            if (widget instanceof Building) {
                final Building building = (Building)widget;
                // Buildings are raised by half of stat 10 plus stat 11, times 33 pixels.
                this.anchorY -= (building.getStat(10) + building.getStat(11)) * 33 / 2;
            }
        }
    }
    
    public final void addText(final String text, final int fontId, final int color, final int shadowColor) {
        final TextItem label = new TextItem(text, 1, fontId);
        label.setColors((byte)0, color, shadowColor);
        this.ensureContent().addItem(label);
    }
    
    public final void positionNear(final Widget widget) {
        if (widget != null) {
            if (widget instanceof Piece) {
                this.anchorBoard = ((Piece)widget).board;
            }
            // Same projection as anchorTo, but only the target is clamped afterwards; an anchor
            // point may lie outside the camera limits.
            this.targetX = (widget.getGridX() + widget.getGridY()) * 33 - Gfx.width / 2;
            this.targetY = (widget.getGridY() - widget.getGridX()) * 17 - Gfx.height / 2;
            if (widget instanceof Building) {
                final Building building = (Building)widget;
                this.targetY -= (building.getStat(10) + building.getStat(11)) * 33 / 2;
            }
            // Clamp the target through the camera, then restore the camera
            final GameMap currentTown = GameWorld.getCurrentTown();
            final int cameraX = currentTown.cameraX;
            final int cameraY = currentTown.cameraY;
            currentTown.cameraX = this.targetX;
            currentTown.cameraY = this.targetY;
            // clampToVolume works only on the live camera, which is why the target is put there
            // and read back.
            MapInputHandler.clampToVolume();
            this.targetX = currentTown.cameraX;
            this.targetY = currentTown.cameraY;
            currentTown.cameraX = cameraX;
            currentTown.cameraY = cameraY;
        }
    }
    
    public final void flushContent() {
        // The status icon is appended only after at least one line of text, so it ends a non-empty
        // menu.
        if (this.content != null && this.content.getItemCount() > 0) {
            this.ensureContent().addItem(new StatusIcon((byte)0));
        }
    }
    
    /**
     * Jumps the camera straight to the end of the pan.
     */
    public final void restorePosition() {
        GameWorld.getCurrentTown().cameraX = this.targetX;
        GameWorld.getCurrentTown().cameraY = this.targetY;
    }
    
    static {
        Hint.DURATION = 1500;
    }
}
