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
	private int command;

	/**
	 * command and argument are passed to HG.handleCommand when the widget is activated.
	 */
	private int argument;

	/**
	 * The text style, colour and shadow colour used when idle.
	 */
	private int idleStyle, idleColor, idleShadow;

	/**
	 * The text style, colour and shadow colour used when focused.
	 */
	private int focusStyle, focusColor, focusShadow;

	private short spriteId, frame;

	/**
	 * Creates a new visible TextWidget.
	 */
	public TextWidget() {
		// Palette entries 18 and 19 are used for idle, 22 and 23 for focus.
		idleStyle = 1;
		idleColor = Gfx.getPaletteColor(18);
		idleShadow = Gfx.getPaletteColor(19);
		focusStyle = 1;
		focusColor = Gfx.getPaletteColor(22);
		focusShadow = Gfx.getPaletteColor(23);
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
	 * @param command
	 *            the command run when the widget is activated
	 * @param argument
	 *            the argument passed with the command
	 */
	public TextWidget(int textID, int command, int argument) {
		this(TextResources.getString(textID), command, argument);
	}

	/**
	 * Creates a new text widget for a text resource with a sprite and
	 * the given enabled state.
	 * 
	 * @param textID
	 *            the textID to display
	 * @param spriteId
	 *            the sprite
	 * @param frame
	 *            the sprite frame
	 * @param command
	 *            the command run when the widget is activated
	 * @param argument
	 *            the argument passed with the command
	 * @param enabled
	 *            whether the widget is enabled
	 */
	public TextWidget(int textID, int spriteId, int frame, int command, int argument,
			boolean enabled) {
		this(TextResources.getString(textID), spriteId, frame, command, argument);
		setEnabled(enabled);
	}

	/**
	 * Creates a new enabled text widget with a fixed sprite.
	 * 
	 * @param text
	 *            text
	 * @param argument
	 *            the argument passed with the command
	 */
	public TextWidget(String text, int argument) {
		// Uses sprite 118, frame 4, with command 30.
		this(text, 118, 4, 30, argument);
		setEnabled(true);
	}

	/**
	 * Creates a new text widget.
	 * 
	 * @param text
	 *            text
	 * @param command
	 *            the command run when the widget is activated
	 * @param argument
	 *            the argument passed with the command
	 */
	public TextWidget(String text, int command, int argument) {
		this();
		setText(text);
		setCommand(command, argument);
	}

	/**
	 * Creates a new text widget with a sprite.
	 * 
	 * @param text
	 *            text
	 * @param spriteId
	 *            the sprite
	 * @param frame
	 *            the sprite frame
	 * @param command
	 *            the command run when the widget is activated
	 * @param argument
	 *            the argument passed with the command
	 */
	private TextWidget(String text, int spriteId, int frame, int command, int argument) {
		this();
		this.spriteId = (short) spriteId;
		this.frame = (short) frame;
		setText(text);
		setCommand(command, argument);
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

	public final int getCommand() {
		return command;
	}

	@Override
	public final boolean activate() {
		if (isEnabled()) {
			HG.handleCommand(command, argument);
			return true;
		}
		return false;
	}

	/**
	 * Sets the height of the widget.
	 */
	@Override
	public final void layout() {
		// Height comes from sprite 13, not from the stored sprite.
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
		int style = 0;
		int color;
		int shadow;
		// A disabled widget uses palette colour 18, style 0 and shadow 0, whatever its focus.
		if (!isEnabled()) {
			color = Gfx.getPaletteColor(18);
			shadow = 0;
		} else if (isFocused()) {
			style = focusStyle;
			color = focusColor;
			shadow = focusShadow;
		} else {
			style = idleStyle;
			color = idleColor;
			shadow = idleShadow;
		}
		screen.paintTextItem(g, text, 2, 3, style, color, shadow, isFocused());
	}

	public final void paintAt(Graphics g, int x, int y) {
		// spriteId and frame stay 0 unless a sprite constructor was used.
		Gfx.drawSprite(g, x, y, spriteId, frame);
	}

	public final String getText() {
		return text;
	}

	public final int getArgument() {
		return argument;
	}

	public final void setCommand(int command, int argument) {
		this.command = command;
		this.argument = argument;
	}

	public final void setCommand(int command) {
		this.command = command;
	}
}
