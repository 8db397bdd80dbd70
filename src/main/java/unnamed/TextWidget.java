package unnamed;

import game.HG;

import javax.microedition.lcdui.Graphics;

/**
 * A text widget that runs a command when activated.
 */
public final class TextWidget extends MenuItem {
	/**
	 * The textual content of the widget.
	 */
	private String text;

	/**
	 * The values passed to the command handler when activated.
	 */
	private int posX;

	/**
	 * posX and posY are the arguments passed to HG.handleCommand, not screen coordinates.
	 */
	private int posY;

	/**
	 * The sprite index, color and alpha values used for the idle mode.
	 */
	private int idleIndex, idleColor, idleAlpha;

	/**
	 * The sprite index, color and alpha values used for focused mode.
	 */
	private int focusIndex, focusColor, focusAlpha;

	private short width, height2;

	/**
	 * Creates a new visible TextWidget.
	 */
	public TextWidget() {
		// Palette entries 18 and 19 are used for idle, 22 and 23 for focus.
		idleIndex = 1;
		idleColor = Gfx.getPaletteColor(18);
		idleAlpha = Gfx.getPaletteColor(19);
		focusIndex = 1;
		focusColor = Gfx.getPaletteColor(22);
		focusAlpha = Gfx.getPaletteColor(23);
		visible = true;
	}

	/**
	 * The parameter only selects this overload and is otherwise ignored.
	 */
	public TextWidget(char c) {
		this(TextResources.getString(200), 117, 16, 2, 0);
	}

	/**
	 * The parameter only selects this overload and is otherwise ignored.
	 */
	public TextWidget(byte g) {
		this(206, 35, 0);
	}

	/**
	 * Creates a new text widget for a text resource.
	 * 
	 * @param textID
	 *            the textID to display
	 * @param posX
	 *            horizontal position of the widget
	 * @param posY
	 *            the vertical position of the widget
	 */
	public TextWidget(int textID, int posX, int posY) {
		this(TextResources.getString(textID), posX, posY);
	}

	/**
	 * Creates a new text widget for a text resource with a sprite size and
	 * the given enabled state.
	 * 
	 * @param textID
	 *            the textID to display
	 * @param width
	 *            the sprite width
	 * @param height
	 *            the sprite height
	 * @param posX
	 *            horizontal position of the widget
	 * @param posY
	 *            the vertical position of the widget
	 * @param enabled
	 *            whether the widget is enabled
	 */
	public TextWidget(int textID, int width, int height, int posX, int posY,
			boolean enabled) {
		this(TextResources.getString(textID), width, height, posX, posY);
		setEnabled(enabled);
	}

	/**
	 * Creates a new enabled text widget with a fixed sprite size.
	 * 
	 * @param text
	 *            text
	 * @param posY
	 *            the vertical position of the widget
	 */
	public TextWidget(String text, int posY) {
		// Uses a fixed sprite size of 118 by 4 with command value 30.
		this(text, 118, 4, 30, posY);
		setEnabled(true);
	}

	/**
	 * Creates a new text widget.
	 * 
	 * @param text
	 *            text
	 * @param posX
	 *            horizontal position of the widget
	 * @param posY
	 *            the vertical position of the widget
	 */
	public TextWidget(String text, int posX, int posY) {
		this();
		setText(text);
		setPosition(posX, posY);
	}

	/**
	 * Creates a new text widget with a sprite size.
	 * 
	 * @param text
	 *            text
	 * @param width
	 *            the sprite width
	 * @param height
	 *            the sprite height
	 * @param posX
	 *            horizontal position of the widget
	 * @param posY
	 *            the vertical position of the widget
	 */
	private TextWidget(String text, int width, int height, int posX, int posY) {
		this();
		this.width = (short) width;
		this.height2 = (short) height;
		setText(text);
		setPosition(posX, posY);
	}

	/**
	 * Sets the text of the widget.
	 * 
	 * @param text
	 *            the widget's label
	 */
	private void setText(String text) {
		// Pipes are unescaped when stored, so getText returns the processed text.
		this.text = TextResources.unescapePipes(text);
	}

	public final int getPosX() {
		return posX;
	}

	@Override
	public final boolean activate() {
		if (isEnabled()) {
			HG.handleCommand(posX, posY);
			return true;
		}
		return false;
	}

	/**
	 * Sets the height of the widget.
	 */
	@Override
	public final void layout() {
		// Height comes from sprite 13, not from the stored sprite size.
		height = Gfx.getSpriteHeight(13);
	}

	/**
	 * Renders the widget, with a tiled highlight behind the text when focused.
	 * 
	 * @param g
	 *            the graphics context to draw to
	 */
	@Override
	public final void draw(Graphics g) {
		int spriteWidth = Gfx.getSpriteWidth(13);
		// Shared Menu layout values are narrowed for this item; Menu sets them afresh before each
		// item is drawn.
		Menu.columnWidth -= spriteWidth;
		Menu.menuLeft += spriteWidth / 2;
		if (isFocused()) {
			int queryWidth = Gfx.stringWidth(text, Gfx.getFont(2));
			queryWidth = Math.min(queryWidth, Menu.columnWidth);
			int diff = spriteWidth / 2;
			int overhead = spriteWidth;
			// The highlight is centred on the text. Screen x 0, width 200, text 80 and sprite 16
			// give left 52 and width 96.
			int left = Menu.menuLeft + (Menu.columnWidth - queryWidth) / 2 - diff;
			Gfx.drawHorizontalTiles(g, left, Menu.itemStart, queryWidth
					+ overhead, 13);
		}
		int index = 0;
		int color;
		int alpha;
		// A disabled widget uses palette 18, index 0 and alpha 0, whatever its focus.
		if (!isEnabled()) {
			color = Gfx.getPaletteColor(18);
			alpha = 0;
		} else if (isFocused()) {
			index = focusIndex;
			color = focusColor;
			alpha = focusAlpha;
		} else {
			index = idleIndex;
			color = idleColor;
			alpha = idleAlpha;
		}
		screen.paintTextItem(g, text, 2, 3, index, color, alpha, isFocused());
	}

	public final void paintAt(Graphics g, int x, int y) {
		// width and height2 stay 0 unless the size constructor was used.
		Gfx.drawSprite(g, x, y, width, height2);
	}

	public final String getText() {
		return text;
	}

	public final int getPosY() {
		return posY;
	}

	public final void setPosition(int posX, int posY) {
		this.posX = posX;
		this.posY = posY;
	}

	public final void setPosX(int posX) {
		this.posX = posX;
	}
}
