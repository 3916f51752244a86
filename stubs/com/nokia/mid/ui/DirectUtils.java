// Stand-in for Nokia UI's DirectUtils: gives a DirectGraphics that fills polygons on the plain
// MIDP Graphics, one scanline at a time (even-odd rule, rows limited to the clip).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                    int nPoints, int argbColor) {
                int top = Integer.MAX_VALUE;
                int bottom = Integer.MIN_VALUE;
                for (int i = 0; i < nPoints; i++) {
                    top = Math.min(top, yPoints[yOffset + i]);
                    bottom = Math.max(bottom, yPoints[yOffset + i]);
                }
                top = Math.max(top, g.getClipY());
                bottom = Math.min(bottom, g.getClipY() + g.getClipHeight());
                int oldColor = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                int[] crossings = new int[nPoints];
                for (int y = top; y < bottom; y++) {
                    // x where each edge crosses row y; an edge covers the rows from its upper
                    // end up to, not including, its lower end
                    int n = 0;
                    for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                        int x1 = xPoints[xOffset + j], y1 = yPoints[yOffset + j];
                        int x2 = xPoints[xOffset + i], y2 = yPoints[yOffset + i];
                        if ((y1 <= y && y < y2) || (y2 <= y && y < y1)) {
                            int x = (int) (x1 + (long) (y - y1) * (x2 - x1) / (y2 - y1));
                            int k = n++;
                            while (k > 0 && crossings[k - 1] > x) {
                                crossings[k] = crossings[k - 1];
                                k--;
                            }
                            crossings[k] = x;
                        }
                    }
                    for (int k = 0; k + 1 < n; k += 2) {
                        if (crossings[k + 1] > crossings[k]) {
                            g.fillRect(crossings[k], y, crossings[k + 1] - crossings[k], 1);
                        }
                    }
                }
                g.setColor(oldColor);
            }
        };
    }
}
