/*
 * Draws outlined text and lines by repeating each one at small pixel offsets before the final
 * copy. It fills rectangles either with plain fillRect or, when the colour carries alpha, row by
 * row from a cached ARGB row buffer through drawRGB. The buffer is sized from the clip's right
 * edge and rebuilt when that edge moves. setColor, setRgb and setAlpha refill it, and mode selects
 * an opaque, own-alpha or alternating pattern.
 */
import javax.microedition.lcdui.Graphics;

public final class OutlinePainter {
    public Graphics graphics = null;
    private int color = 0;
    /**
     * Read with the y index shifted by n/4, lineOffsets gives (0,0), (0,1), (1,1) and (1,0).
     * outlineOffsets below gives all eight neighbours: (0,1), (1,1), (1,0), (1,-1), (0,-1),
     * (-1,-1), (-1,0) and (-1,1).
     */
    private int[] lineOffsets = {0, 0, 1, 1};
    private int[] outlineOffsets = {0, 1, 1, 1, 0, -1, -1, -1};
    private int mode = 0;
    private int[] rowBuffer = null;
    private int bufferWidth = -1;

    public static OutlinePainter create(Graphics _graphics) {
        return create(_graphics, 0);
    }

    public static OutlinePainter create(Graphics _graphics, int _mode) {
        OutlinePainter painter = new OutlinePainter();
        painter.graphics = _graphics;
        painter.mode = _mode;
        return painter;
    }

    private OutlinePainter() {
    }

    public final void fillRect(int _x, int _y, int _w, int _h) {
        // Zero alpha means the colour is plain RGB, so the fast fillRect path is used and the
        // buffer is not touched.
        if (getAlpha() == 0) {
            graphics.setColor(color);
            graphics.fillRect(_x, _y, _w, _h);
            return;
        }
        int _end = _y + _h;
        for (int i = _y; i < _end; i++) {
            drawBufferRow(_x, i, _w);
        }
    }

    private void drawBufferRow(int _x, int _y, int _w) {
        int xofs;
        refreshBuffer();
        graphics.setColor(color);
        // A negative x starts at column 0 with the run shortened by as much, and the run never goes
        // past the buffer width.
        int width = Math.min(_x + _w - (xofs = Math.max(0, _x)), bufferWidth - xofs);
        // Odd rows start one element into the buffer, so the mode-2 alternating pattern shifts by
        // one pixel per row and forms a checkerboard.
        graphics.drawRGB(rowBuffer, _y & 1, width, xofs, _y, width, 1, true);
    }

    public final void drawOutlinedLine(int _x1, int _y1, int _x2, int _y2) {
        int n = lineOffsets.length;
        for (int i = 0; i < lineOffsets.length; i++) {
            graphics.drawLine(_x1 + lineOffsets[i], _y1 + lineOffsets[((n / 4) + i) % n], _x2 + lineOffsets[i], _y2 + lineOffsets[((n / 4) + i) % n]);
        }
        graphics.drawLine(_x1, _y1, _x2, _y2);
    }

    public final void drawOutlinedString(String _text, int _x, int _y, int _anchor) {
        int n = outlineOffsets.length;
        for (int i = 0; i < outlineOffsets.length; i++) {
            graphics.drawString(_text, _x + outlineOffsets[i], _y + outlineOffsets[((n / 4) + i) % n], _anchor);
        }
        graphics.drawString(_text, _x, _y, _anchor);
    }

    private int getAlpha() {
        return this.color >>> 24;
    }

    private void refreshBuffer() {
        if (this.graphics == null) {
            return;
        }
        int newBufferWidth = this.graphics.getClipWidth() + this.graphics.getClipX();
        if (newBufferWidth == this.bufferWidth) {
            return;
        }
        this.bufferWidth = newBufferWidth;
        // The buffer is twice the width, so a run that starts at the one-element offset still
        // fits.
        this.rowBuffer = new int[this.bufferWidth * 2];
        fillBuffer();
    }

    private void fillBuffer() {
        if (this.rowBuffer == null) {
            return;
        }
        // Mode 0 forces full opacity. Modes other than 0 and 2 keep the colour's own alpha.
        if (this.mode == 0) {
            int i = 0;
            int[] buffer = this.rowBuffer;
            while (i < buffer.length) {
                buffer[i] = -16777216 | this.color;
                i++;
            }
        } else if (this.mode == 2) {
            // Alternate transparent and opaque pixels
            for (int i = 0; i < this.rowBuffer.length - 1; i++) {
                // The loop advances i twice per pass, so even indices get the color with alpha
                // cleared and odd indices get it fully opaque.
                this.rowBuffer[i++] = 16777215 & this.color;
                this.rowBuffer[i] = this.color | -16777216;
            }
        } else {
            for (int i = 0; i < this.rowBuffer.length; i++) {
                this.rowBuffer[i] = this.color;
            }
        }
    }

    public final void setColor(int _rgb) {
        this.color = _rgb;
        fillBuffer();
    }

    public final void setRgb(int _rgb) {
        this.color = (this.color & -16777216) | (_rgb & 16777215);
        fillBuffer();
    }

    public final void setAlpha(int _rgb) {
        // The argument is shifted into the top byte, so any bits above its lowest eight are lost.
        this.color = (16777215 & this.color) | (_rgb << 24);
        fillBuffer();
    }
}
