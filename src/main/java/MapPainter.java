/*
 * Draws map labels, lines and filled polygons onto an LCDUI Graphics. The colour, font and stroke
 * come from an integer alignment, style or category code, and any unrecognised code is passed to
 * the GraphicsHelper superclass. Outlined text and lines share one OutlinePainter, whose graphics
 * field is set to the current Graphics before each use. Polygon fill colours pass through
 * adjustColor, so dayMode changes them. dayMode also picks the background colour for alignment 64
 * labels.
 */
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapPainter extends GraphicsHelper {
  /**
   * When false, fill colours are darkened or blended by adjustColor, and the bitmap label
   * background uses 0xf0f0ff instead of 0.
   */
  public boolean dayMode = false;

  public Font labelFont;

  public BitmapFont labelBackground = new BitmapFont();

  public Image icon = null;

  /**
   * Created without a Graphics, so every caller must assign its graphics field before drawing, as
   * drawLabel and drawColoredLine do.
   */
  private OutlinePainter textPainter = OutlinePainter.create(null);

  static {
    ColorUtils.darken(ColorUtils.darken(0xFF));
  }

  public static final int RED = ColorUtils.darken(0xFF0000);

  public static final int HIGHLIGHT_COLOR = ColorUtils.average(0xFFC800, 0xFFFF00);

  /**
   * Static initialisers run in textual order, so HIGHLIGHT_COLOR must stay declared above this
   * line or it would still be 0 here.
   */
  public static final int SHADOW_COLOR = ColorUtils.average(HIGHLIGHT_COLOR, 0xC0C0C0);

  public MapPainter() {
    labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    try {
      icon = Image.createImage("/ln.png");
    } catch (final IOException ex) {
      ex.printStackTrace();
    }
    icon = ImageTinter.tint(icon, 0xff0000);
  }

  public final void drawLabel(final Graphics g, final int x, final int y, final String text, final int alignment) {
    switch (alignment) {
      case 64: {
        g.setFont(labelFont);
        g.setColor(0);
        if (dayMode) {
          labelBackground.setColor(0);
        } else {
          labelBackground.setColor(0xf0f0ff);
        }
        // Centres the text on x by subtracting half its BitmapFont width, so a 40 pixel wide text
        // at x=100 starts at 80, and lifts it by the font height plus 2 pixels above y.
        labelBackground.drawText(g, text, x - (BitmapFont.measure(text) / 2), y
            - BitmapFont.getHeight() - 2);
        break;
      }
      case 253: {
        g.setFont(labelFont);
        drawText(g, x, y, text);
        break;
      }
      case 255: {
        g.setFont(labelFont);
        g.setColor(0xc0c0c0);
        drawText(g, x, y, text);
        break;
      }
      case 128: {
        if (icon != null) {
          g.drawImage(icon, x, y, Graphics.BOTTOM | Graphics.HCENTER);
        }
        // immediately afterwards, draw the text
        textPainter.graphics = g;
        // The icon's bottom edge sits at y, and the text's bottom is placed 12 pixels above that.
        final int textY = y - 12;
        // first draw a contrasting backgound layer
        g.setColor(0xffffff);
        // The white outline is drawn first so the blue text drawn next lands on top of it.
        textPainter.drawOutlinedString(text, x, textY, Graphics.BOTTOM | Graphics.HCENTER);
        // then the actual text
        g.setColor(0x4040ff);
        drawText(g, x, textY, text);
        break;
      }
      default:
        super.drawLabel(g, x, y, text, alignment);
    }
  }

  /**
   * The BOTTOM | HCENTER anchor makes y the text's bottom edge and x its horizontal middle.
   */
  private static void drawText(final Graphics g, final int x, final int y, final String text) {
    g.drawString(text, x, y, Graphics.BOTTOM | Graphics.HCENTER);
  }

  public final void drawColoredLine(final Graphics g, final int x0, final int y0, final int x1, final int y1,
      final int style) {
    switch (style) {
      case 0: {
        g.setColor(0x402000);
        g.drawLine(x0, y0, x1, y1);
        break;
      }
      case 1: {
        g.setColor(0x8080ff);
        g.drawLine(x0, y0, x1, y1);
        break;
      }
      case 16: {
        g.setColor(0xc0c0c0);
        textPainter.graphics = g;
        textPainter.drawOutlinedLine(x0, y0, x1, y1);
        break;
      }
      case 32: {
        g.setColor(0xFFC800);
        g.drawLine(x0, y0, x1, y1);
        break;
      }
      case 33: {
        g.setColor(HIGHLIGHT_COLOR);
        g.drawLine(x0, y0, x1, y1);
        break;
      }
      case 36: {
        g.setColor(SHADOW_COLOR);
        g.drawLine(x0, y0, x1, y1);
        break;
      }
      case 40: {
        g.setColor(0xFFC800);
        g.drawLine(x0, y0, x1, y1);
        // A grey dotted line is drawn over the solid one, and the stroke is reset to SOLID
        // afterwards so later drawing on the same Graphics is not dotted.
        g.setStrokeStyle(Graphics.DOTTED);
        g.setColor(0x808080);
        g.drawLine(x0, y0, x1, y1);
        g.setStrokeStyle(Graphics.SOLID);
        break;
      }
      case 64: {
        g.setColor(0xA0A0A0);
        g.drawLine(x0, y0, x1, y1);
        break;
      }
      case 128: {
        g.setColor(0xC000FF);
        textPainter.graphics = g;
        textPainter.drawOutlinedLine(x0, y0, x1, y1);
        break;
      }
      case 129: {
        g.setColor(RED);
        g.drawLine(x0, y0, x1, y1);
        break;
      }
      case 130: {
        g.setColor(0xC0A0);
        g.drawLine(x0, y0, x1, y1);
        break;
      }
      default:
        super.drawColoredLine(g, x0, y0, x1, y1, style);
    }

  }

  public final void fillPolygonColored(final Graphics g, final int[] xPoints, final int[] yPoints, final int category) {
    switch (category) {
      case 0: {
        g.setColor(adjustColor(0xFFFFD0));
        GraphicsHelper.fillPolygon(g, xPoints, yPoints);
        break;
      }
      case 1:
      case 254:
      case 255: {
        g.setColor(adjustColor(0x8080ff));
        GraphicsHelper.fillPolygon(g, xPoints, yPoints);
        break;
      }
      case 64: {
        g.setColor(adjustColor(0xA0A0A0));
        GraphicsHelper.fillPolygon(g, xPoints, yPoints);
        break;
      }
      default:
        super.fillPolygonColored(g, xPoints, yPoints, category);
    }
  }

  /**
   * Day mode returns colours unchanged; at night the two fill colours are averaged with 0x40 and
   * all others go through ColorUtils.darken.
   */
  public final int adjustColor(final int color) {
    if (dayMode) {
      return color;
    }
    final int result;
    switch (color) {
      // these two fill colors are blended instead of darkened
      case 0xA0A0A0:
        result = ColorUtils.average(color, 0x40);
        break;
      case 0xFFFFD0:
        result = ColorUtils.average(color, 0x40);
        break;
      default:
        result = ColorUtils.darken(color);
    }
    return result;
  }
}
