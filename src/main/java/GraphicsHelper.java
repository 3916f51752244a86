import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Helper class for wrappers that are needed for devices that do not support
 * certain features.
 */
public class GraphicsHelper {

  // Small system font for labels.
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public void drawLabel(Graphics g, int lox, int loy, String label, int type) {
    g.setFont(font);
    // The codes 253 and 255 pick the label color. Any other code draws in black and also marks the
    // anchor point.
    switch (type) {
      case 253:
        g.setColor(0x000000); // black
        break;
      case 255:
        g.setColor(0xa0a0a0); // gray
        break;
      default:
        g.setColor(0x000000); // black
        // A 1x1 drawRect outlines a 2x2 pixel square at the anchor.
        g.drawRect(lox, loy, 1, 1); // mark the anchor point
        break;
    }
    // The BOTTOM | HCENTER anchor places the text centered just above the point.
    g.drawString(label, lox, loy, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public void drawColoredLine(Graphics g, int fx, int fy, int tx, int ty, int type) {
    switch (type) {
      // The code -1 leaves the caller's current color in effect.
      case -1:
        // keep the current color
        break;
      case 250:
        g.setColor(0x404000); // dark olive
        break;
      case 255:
        g.setColor(0xf08080); // light red
        break;
      default:
        g.setColor(0x000000); // black
        break;
    }
    g.drawLine(fx, fy, tx, ty);
  }

  /**
   * Fill polygon with coordinates
   *
   * @param g graphics context
   * @param xPoints x coordinates of the polygon
   * @param yPoints y coordinates of the polygon
   * @param type the kind of area, selects the fill color
   */
  public void fillPolygonColored(Graphics g, int xPoints[], int yPoints[],
                                 int type) {
    switch (type) {
      case -1:
        // keep the current color
        break;
      case 254:
        g.setColor(0xe0e0e0); // light grey
        break;
      case 255:
        g.setColor(0xd0d0d0); // little grey
        break;
      default:
        g.setColor(0x000000); // black
        break;
    }
    fillPolygon(g, xPoints, yPoints);
  }

  /**
   * Fill polygon with coordinates
   *
   * @see com.nokia.mid.ui.DirectUtils
   *
   * @param g graphics context
   * @param xPoints x coordinates of the polygon
   * @param yPoints y coordinates of the polygon
   */
  public static void fillPolygon(Graphics g, int xPoints[], int yPoints[]) {
    // The Nokia-specific PolygonFiller is called only when DirectUtils exists on the device.
    if (ClassUtils.isClassAvailable("com.nokia.mid.ui.DirectUtils")) {
      // use Nokia's DirectGraphics when available
      PolygonFiller.fillPolygon(g, xPoints, yPoints);
    } else {
      EarClippingFiller.fillPolygon(g, xPoints, yPoints);
    }
  }

}
