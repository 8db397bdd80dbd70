/*
 * Static helpers that draw HUD pieces through Gfx: framed sprites anchored at the bottom screen
 * corners, an icon whose frame cycles with HG.frameCounter, and a progress bar whose fill image is
 * clipped to the filled width.
 */
package unnamed;

import game.HG;

public final class Drawing
{
	public static void drawFooter(javax.microedition.lcdui.Graphics g, int id)
	{
		Gfx.drawFrameSprite(g, Gfx.width - 2, Gfx.height - 2, 121, id, 40);
	}

	public static void drawLabel(javax.microedition.lcdui.Graphics g, int x, int id)
	{
		Gfx.drawFrameSprite(g, 2, Gfx.height - 2, x, id, 36);
	}

	public static void drawIconAt(javax.microedition.lcdui.Graphics g, int x, int y, int id)
	{
		Gfx.drawSprite(g, x, y, 178, (HG.frameCounter / 100 + id) % Gfx.getSpriteAttr(178, 2));
	}

	public static void drawProgressBar(javax.microedition.lcdui.Graphics g, int x, int y, int value, int max, int bar)
	{
		Gfx.drawImage(g, x, y, bar);
		if (max != 0)
		{
			final int prevClipX = g.getClipX(), prevClipY = g.getClipY(), prevClipW = g.getClipWidth(), prevClipH = g.getClipHeight();
			// Fill is 44 wide at value == max; e.g. value 3, max 4 gives 33, and max 0 skips the
			// fill entirely.
			final int w = value * 44 / max;
			g.clipRect(x + 2, y + 0, w, 22);
			Gfx.drawImage(g, x, y, 102);
			g.setClip(prevClipX, prevClipY, prevClipW, prevClipH);
		}
	}
}
