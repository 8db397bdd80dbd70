package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Element of a screen that draws itself, can take input and may hold focus.
 */
public interface Widget {
	void paint(Graphics g);
	
	boolean handleInput(GameMap map, int cmdId, int param);
	
	boolean isFocusable();
	
	int getGridX();
	
	int getGridY();
}
