/*
 * Draws text with a bitmap font taken from one horizontal glyph strip image, where each printable
 * ASCII character has its own pixel width. A static initializer builds a table of where each glyph
 * starts in the strip and loads the shared image. Each instance keeps its own image reference that
 * setColor can replace with a recolored copy. drawText copies one glyph region per character, and
 * measure gives the same total width without drawing.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class BitmapFont {
	private static Image fontImage = null;
	private Image image = null;
	private int color = 0;
	/**
	 * Glyph widths in pixels, indexed by character code minus 32. The 95 entries cover space
	 * through '~'.
	 */
	private static byte charWidths[] = { 3, 2, 4, 6, 4, 6, 5, 2, 3,
			3, 4, 4, 2, 4, 2, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4,
			2, 2, 4, 4, 4, 4, 5, 6, 5, 5, 5, 5, 5, 5, 5, 2,
			4, 5, 5, 6, 5, 5, 5, 5, 5, 5, 6, 5, 6, 6, 6, 6,
			5, 3, 4, 3, 4, 5, 3, 4, 4, 4, 4, 4, 3, 4, 4, 2,
			3, 4, 2, 6, 4, 4, 4, 4, 3, 4, 3, 4, 4, 6, 4, 4,
			4, 4, 2, 4, 6 };
	/**
	 * Prefix sums of charWidths: entry i is the x where glyph i starts in the strip. The extra
	 * last slot holds the strip's total width.
	 */
	private static short charOffsets[] = new short[charWidths.length + 1];
	
	static {
		short offset = 0;
		for (int i = 0; i < charWidths.length; ++i) {
			offset += charWidths[i];
			charOffsets[i + 1] = offset;
		}
		// If loading fails, fontImage stays null. measure then returns 0 and drawText falls back
		// to the device font.
		try {
			fontImage = Image.createImage("/mf.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public BitmapFont() {
		if (fontImage != null) {
			this.image = Image.createImage(fontImage);
		}
	}
	
	/**
	 * Works in place, so every later index chars[i] - 32 falls in 0..94.
	 */
	private static void sanitize(char chars[]) {
		for (int i = 0; i < chars.length; ++i) {
			if (chars[i] < ' ' || chars[i] > '~') {
				chars[i] = '?';
			}
		}
	}
	
	public static int getHeight() {
		return 6;
	}
	
	/**
	 * Adds up per-glyph widths after the same sanitizing as drawText. It returns 0 for null text
	 * or a missing strip image.
	 */
	public static int measure(String text) {
		int w = 0;
		if (text != null && fontImage != null) {
			char chars[] = text.toCharArray();
			sanitize(chars);
			for (int i = 0; i < chars.length; ++i) {
				w += charWidths[chars[i] - 32];
			}
		}
		return w;
	}
	
	/**
	 * Keeps each pixel's alpha and swaps in the low 24 bits of color. A fresh instance has color
	 * 0, so setColor(0) on it does nothing.
	 */
	public final void setColor(int color) {
		if (this.image != null && color != this.color) {
			int width = this.image.getWidth();
			int height;
			int pixels[] = new int[
					(height = this.image.getHeight()) * width];
			this.image.getRGB(pixels, 0, width, 0, 0, width, height);
			for (int i = 0; i < pixels.length; ++i) {
				pixels[i] = (pixels[i] & ~16777215) | (color & 16777215);
			}
			this.image = Image.createRGBImage(pixels, width, height, true);
			this.color = color;
		}
	}
	
	public final void drawText(Graphics graphics, String text, int x, int y) {
		if (text != null && this.image != null) {
			char chars[] = text.toCharArray();
			sanitize(chars);
			for (int i = 0; i < chars.length; ++i) {
				int ch = chars[i] - 32;
				short offset = charOffsets[ch];
				byte cwidth = charWidths[ch];
				// Copies just this glyph's column range from the strip, then moves x right by that
				// glyph's width.
				graphics.drawRegion(this.image, offset, 0, cwidth,
						this.image.getHeight(), Sprite.TRANS_NONE,
						x, y, Graphics.TOP| Graphics.LEFT);
				x += cwidth;
			}
		} else if (text != null) {
			// This path measures nothing, so measure's 0 does not match what gets drawn here.
			graphics.drawString(text, x, y, Graphics.TOP| Graphics.LEFT);
		}
	}
}
