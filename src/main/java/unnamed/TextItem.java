package unnamed;

/**
 * layout must run before draw, because lines stays null until then.
 */
public class TextItem extends MenuItem {

  protected byte style = 0;
  /**
   * This default starts as a palette colour and is passed on to paintStrings.
   */
  protected int color = Gfx.getPaletteColor(21);
  protected int shadowColor = 0;
  protected byte anchor;
  protected byte fontId;
  protected String text;
  protected String[] lines;

  public TextItem() { }

  public TextItem(int text) {
    // Gives anchor 4 and font 1, the same defaults as the String constructors.
    this(text, (byte)0);
  }

  /**
   * The byte argument only selects this overload; this always gives anchor 4 and font 1.
   */
  private TextItem(int str, byte overload) {
    this(str, 4, 1);
  }

  public TextItem(int text, int anchor, int fontId) {
    // The id is resolved to text once, here; layout never looks it up again.
    this(TextResources.getString(text), anchor, fontId);
  }

  public TextItem(String text) {
    this(text, 4);
  }

  public TextItem(String text, int anchor) {
    this(text, anchor, 1);
  }

  public TextItem(String text, int anchor, int fontId) {
    this.text = text;
    // Stored as bytes, so values above 127 wrap to negatives.
    this.anchor = (byte)anchor;
    this.fontId = (byte)fontId;
  }

  @Override
  public void layout() {
    // Text is wrapped to contentWidth of the owning screen, so setScreen must come before layout.
    this.lines = TextResources.wrapLines(this.text, Gfx.getFont(this.fontId), this.screen.contentWidth);
    // Three lines of a 12-pixel font give a height of 36.
    this.height = this.lines.length * Gfx.getFontHeight(this.fontId);
  }

  /**
   * The byte argument is ignored and style is always reset to 0.
   */
  public final void setColors(byte unused, int color, int shadowColor) {
    this.style = 0;
    this.color = color;
    this.shadowColor = shadowColor;
  }

  @Override
  public void draw(javax.microedition.lcdui.Graphics g) {
    this.screen.paintStrings(g, this.lines, this.fontId, this.anchor, this.style, this.color, this.shadowColor);
  }

}
