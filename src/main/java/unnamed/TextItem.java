package unnamed;

public class TextItem extends MenuItem {

  protected byte flags = 0;
  /**
   * This default starts as a palette colour and is passed on to paintStrings.
   */
  protected int offsetX = Gfx.getPaletteColor(21);
  protected int offsetY = 0;
  protected byte textSize;
  protected byte textStyle;
  protected String text;
  protected String[] lines;

  public TextItem() { }

  public TextItem(int text) {
    this(text, (byte)0);
  }

  /**
   * The style argument is not used; this always gives size 4 and style 1.
   */
  private TextItem(int str, byte style) {
    this(str, 4, 1);
  }

  public TextItem(int text, int size, int style) {
    this(TextResources.getString(text), size, style);
  }

  public TextItem(String text) {
    this(text, 4);
  }

  public TextItem(String text, int size) {
    this(text, size, 1);
  }

  public TextItem(String text, int size, int style) {
    this.text = text;
    this.textSize = (byte)size;
    this.textStyle = (byte)style;
  }

  @Override
  public void layout() {
    // Text is wrapped to innerHeight of the owning screen, so setScreen must come before layout.
    this.lines = TextResources.wrapLines(this.text, Gfx.getFont(this.textStyle), this.screen.innerHeight);
    this.height = this.lines.length * Gfx.getFontHeight(this.textStyle);
  }

  /**
   * Align is ignored and flags is always reset to 0.
   */
  public final void setOffset(byte align, int x, int y) {
    this.flags = 0;
    this.offsetX = x;
    this.offsetY = y;
  }

  @Override
  public void draw(javax.microedition.lcdui.Graphics g) {
    this.screen.paintStrings(g, this.lines, this.textStyle, this.textSize, this.flags, this.offsetX, this.offsetY);
  }

}
