package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Object of a town map that draws itself, can be tried at a cell and placed there.
 */
public interface Widget {
	void paint(Graphics g);
	
	boolean fitsAt(GameMap map, int x, int y);
	
	boolean place();
	
	int getGridX();
	
	int getGridY();
}
