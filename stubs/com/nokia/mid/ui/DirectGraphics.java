// Stand-in for Nokia UI's DirectGraphics: the one drawing call the program makes.
package com.nokia.mid.ui;

public interface DirectGraphics {
    /** Fills the polygon with the RGB part of argbColor (the alpha byte is not blended). */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
