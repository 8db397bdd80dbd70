package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Single sprite entry on the map.
 */

public final class SpriteSlot {
    /**
     * Flags of the slot.
     */

    public int flags;

    /**
     * Animators whose frames are drawn with the slot.
     */

    public Animator primaryRef, secondaryRef;

    /**
     * Base sprite drawn for the slot.
     */

    public int opcodeBase;

    /**
     * Operand passed with the base sprite.
     */

    public int operand;


    public SpriteSlot()
    {
    }

    public SpriteSlot(int opcode, int operand)
    {
        // fill slot fields

        opcodeBase = opcode;

        this.operand = operand;
    }

    /**
     * A new slot that draws as this one, with flags of its own.
     */
    public final SpriteSlot copy()
    {
        SpriteSlot slot = new SpriteSlot(opcodeBase, operand);
        slot.primaryRef = primaryRef;
        return slot;
    }


    /**
     * True when the flipped flag is set.
     */

    public final boolean isFlipped()
    {
        // Flag bits: 256 hidden, 512 special, 1024 flipped, 16384 extra.
        return (flags & 1024) != 0;
    }


    /**
     * True when the hidden flag is not set.
     */

    public final boolean isNotHidden()
    {
        return (flags & 256) == 0;
    }


    /**
     * True when the extra flag is set.
     */

    public final boolean hasExtra()
    {
        return (flags & 16384) != 0;
    }


    /**
     * Renders sprite slot to screen at given location.
     */

    public final void emit(Graphics g, int xPos, int yPos)
    {
        if (isSpecial())
            {
                // A special slot draws only sprite 22 and skips the base sprite. primaryRef must
                // not be null here, because it is read without a check.
                Gfx.drawSprite(g, xPos, yPos, 22,
                        primaryRef.frame);
            }
        else
            {
                if (hasExtra())
                    {
                        if (isFlipped())
                            {
                                // The overlay sprite 23 is drawn before the base sprite, so the
                                // base is painted over it.
                                Gfx.drawSprite(g, xPos, yPos, 23,
                                        primaryRef != null ? primaryRef.frame : 0);
                            }

                        // base sprite, combined with the secondary frame if any
                        Gfx.drawSprite(g, xPos, yPos, opcodeBase,
                                secondaryRef == null ? operand : operand |
                                secondaryRef.frame);
                    }
                else
                    {
                        if (isFlipped())
                            {
                                // draw sprite 23 first

                                if (primaryRef != null)
                                    {
                                        Gfx.drawSprite(g, xPos, yPos, 23,
                                                primaryRef.frame);
                                    }
                                else
                                    {
                                        Gfx.drawSprite(g, xPos, yPos, 23, 0);
                                    }

                                Gfx.drawSprite(g, xPos, yPos, opcodeBase, operand);
                            }
                        else
                            {
                                // dump to screen

                                Gfx.drawSprite(g, xPos, yPos, opcodeBase, operand);
                            }
                    }
            }
    }


    /**
     * True when none of the flipped, special and extra flags is set.
     */

    public final boolean isPlain()
    {
        // 17920 = 1024 + 512 + 16384, that is flipped, special and extra; the hidden bit is not
        // checked.
        return (flags & 17920) == 0;
    }


    /**
     * True when the special flag is set.
     */

    public final boolean isSpecial()
    {
        return (flags & 512) != 0;
    }
}
