/*
 * Base class for menu rows: the defaults draw nothing, lay out nothing, report kind -1 and return
 * false from every handler, so subclasses override only what they need. A row starts hidden and
 * enabled, with height 0.
 */
package unnamed;

public abstract class MenuItem {

  protected Menu screen;
  protected boolean visible = false;
  private boolean enabled = true;
  protected int height = 0;

  protected MenuItem() { }

  public int getKind() {
    return -1;
  }

  public boolean activate() {
    return false;
  }

  public final boolean isFocused() {
    boolean r;
    // Compares by identity with the owning screen's selection, so setScreen must be called first
    // or this dereferences null.
    if(this == this.screen.getSelectedItem()) r = true;
    else r = false;
    return r;
  }

  public final boolean isEnabled() {
    return this.enabled;
  }

  public final int getHeight() {
    return this.height;
  }

  public void layout() { }

  public final void setHeight(int h) {
    this.height = h;
  }

  public final void setScreen(Menu screen) {
    this.screen = screen;
  }

  public void draw(javax.microedition.lcdui.Graphics g) { }

  public final void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public boolean handlePointer(int x, int y, boolean pressed) {
    return false;
  }

  public boolean handleKey(int key, boolean pressed) {
    return false;
  }

  public final boolean isVisible() {
    return this.visible;
  }

  public boolean handleAction(int id) {
    return false;
  }

}
