/*
 * Menu item that draws one frame sprite on the current menu row and takes its height from that
 * frame; the flags byte picks the x anchor and is also passed to the sprite drawer.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusIcon extends MenuItem {
    private int frameX, frameY;

    private byte flags;


    public StatusIcon()
    {

    }

    /**
     * Sets frame 115,0 and flag 1, so the icon is centred; the no-argument form leaves frame 0,0
     * and flags 0, which draws at the left edge.
     */
    public StatusIcon(byte command)
    {
        frameX = 115;

        frameY = 0;

        flags = 1;
    }


    @Override
    public final void layout()
    {
        height = Gfx.getFrameHeight(frameX, frameY);
    }


    @Override
    public final void draw(Graphics g)
    {
        // pick the icon x position

        int parentWidth;

        int viewportX;

        // use the anchor point

        if ((flags & 8) != 0)
            {
                // Flag 8 is tested first, so it wins over flag 1.
                viewportX = Menu.menuLeft + Menu.columnWidth;
            }

        // or centered

        else
            if ((flags & 1) != 0)
                {
                    parentWidth = Menu.columnWidth;

                    // Example: menuLeft 10 and columnWidth 100 give x 60.
                    viewportX = Menu.menuLeft + parentWidth / 2;
                }

                // or at the very left actually

            else
                {
                    viewportX = Menu.menuLeft;
                }

        // draw the icon

        Gfx.drawFrameSprite(g, viewportX, Menu.itemStart, frameX, frameY,
                flags);
    }
}
