/*
 * A menu row for one AbilityDef: its title wraps beside sprite 118, whose frame is the ability's
 * cost. Choosing the row activates the ability, and key 7 opens its description text when one
 * exists.
 */
package unnamed;

public final class PopupItem extends TextItem {

  private AbilityDef popup;

  public PopupItem(AbilityDef apopup) {
    super(apopup.title);
    this.popup = apopup;
    this.visible = true;
  }

  @Override
  public final int getKind() {
    // Kind 5 marks rows that have a description; the others report -1.
    return this.popup.description == null ? -1 : 5;
  }

  @Override
  public final boolean activate() {
    this.popup.activate();
    return true;
  }

  @Override
  public final void layout() {
    // Leaves room for the icon: with contentWidth 200 and a sprite 20 wide, the text wraps at 200
    // - 5 - 20 - 10 = 165.
    this.lines = TextResources.wrapLines(this.text, Gfx.getFont(this.fontId),
      this.screen.contentWidth - 5 - Gfx.getSpriteWidth(118) - 10);

    // The row is at least as tall as the icon, plus 10 of padding.
    this.height = Math.max(this.lines.length * Gfx.getFontHeight(this.fontId), Gfx.getSpriteHeight(118)) + 10;
  }

  @Override
  public final void draw(javax.microedition.lcdui.Graphics g) {
    int w = Gfx.getSpriteWidth(118) + 5;
    final int marginX = Gfx.getSpriteWidth(7);
    final int marginY = Gfx.getSpriteHeight(7);

    // The focus frame is inset on each side by the size of sprite 7.
    if(isFocused()) {
      Gfx.drawTiledFrame(
        g,
        Menu.menuLeft + marginX,
        Menu.itemStart + marginY,
        Menu.columnWidth - (marginX << 1),
        Menu.itemExtent - (marginY << 1),
        7,
        Gfx.getPaletteColor(12)
      );
    }

    // paintStrings reads these static Menu fields, so inset by 5 on each side and then moved right
    // by icon width + 5, the text is drawn to the right of the icon.
    Menu.columnWidth -= 10;
    Menu.itemExtent -= 10;
    Menu.menuLeft = Menu.menuLeft + 5;
    Menu.itemStart = Menu.itemStart + 5;
    Gfx.drawFrameSprite(g, Menu.menuLeft, Menu.itemStart, 118, this.popup.cost, 20);
    Menu.columnWidth -= w;
    Menu.menuLeft += w;
    this.screen.paintStrings(g, this.lines, this.fontId, this.anchor, this.style, this.color, this.shadowColor);
  }

  @Override
  public final boolean handleKey(int keyCode, boolean repeat) {
    boolean r;
    switch(keyCode) {
      // When there is no description this falls through to default and returns false.
      case 7:
        if(this.popup.description != null) {
          Menu.fromText(this.popup.description).softKeyLeft = 2;
          r = true;
          break;
        }
      default:
        r = false;
    }
    return r;
  }

}
