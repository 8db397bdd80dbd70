package unnamed;

import game.HG;

/**
 * Forwards platform callbacks to the game: pause, resize, paint, pointer and key events.
 */
public class GameCanvas extends com.a.a.a.b
{
	@Override
	protected final void T()
	{
		HG.instance.pauseApp();
	}

	@Override
	protected final void U()
	{
		HG.sizeChanged(getWidth(), getHeight());
	}

	@Override
	public final void c(com.a.a.a.h g)
	{
		HG.paintScreen(g);
	}

	/**
	 * The pointer callbacks pass codes 2, 1 and 3 to tell the three pointer events apart.
	 */
	@Override
	protected final void g(final int x, final int y)
	{
		PointerInput.onPointer(x, y, 2);
	}

	@Override
	protected final void h(final int x, final int y)
	{
		PointerInput.onPointer(x, y, 1);
	}

	@Override
	protected final void i(final int x, final int y)
	{
		PointerInput.onPointer(x, y, 3);
	}

	@Override
	protected final void j(final int currentWidth, final int currentHeight)
	{
		HG.sizeChanged(currentWidth, currentHeight);
	}

	@Override
	protected final void w(final int keyCode)
	{
		PointerInput.setKey(keyCode, true);
	}

	@Override
	protected final void x(final int keyCode)
	{
		PointerInput.setKey(keyCode, false);
	}
}
