/*
 * Passes canvas callbacks to the game: hiding pauses through HG.instance, showing and resizing
 * both report the current size to HG.sizeChanged, painting goes to HG.paintScreen, and pointer and
 * key events go to PointerInput.
 */
package unnamed;

import game.HG;

public class GameCanvas extends javax.microedition.lcdui.Canvas
{
	@Override
	protected final void hideNotify()
	{
		HG.instance.pauseApp();
	}

	@Override
	protected final void showNotify()
	{
		HG.sizeChanged(getWidth(), getHeight());
	}

	@Override
	public final void paint(javax.microedition.lcdui.Graphics g)
	{
		HG.paintScreen(g);
	}

	@Override
	protected final void pointerPressed(final int x, final int y)
	{
		// Pointer actions are coded 2 for press, 1 for release and 3 for drag.
		PointerInput.onPointer(x, y, 2);
	}

	@Override
	protected final void pointerReleased(final int x, final int y)
	{
		PointerInput.onPointer(x, y, 1);
	}

	@Override
	protected final void pointerDragged(final int x, final int y)
	{
		PointerInput.onPointer(x, y, 3);
	}

	@Override
	protected final void sizeChanged(final int currentWidth, final int currentHeight)
	{
		HG.sizeChanged(currentWidth, currentHeight);
	}

	@Override
	protected final void keyPressed(final int keyCode)
	{
		PointerInput.setKey(keyCode, true);
	}

	@Override
	protected final void keyReleased(final int keyCode)
	{
		PointerInput.setKey(keyCode, false);
	}
}
