import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;

/**
 * Fills polygons through Nokia's DirectGraphics.
 */
public final class PolygonFiller {
  public static void fillPolygon(Graphics g, int xPoints[], int yPoints[]) {
    // OR-ing 0xff000000 sets the alpha byte, so the fill is fully opaque over the RGB value from
    // getColor().
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);

    // TODO: Alpha is hardcoded
    dg.fillPolygon(xPoints, 0, yPoints, 0, xPoints.length, 0xff000000 | g.getColor());
  }
}
