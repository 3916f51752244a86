/*
 * Draws a direction arrow inside a square box whose top-left corner is given. The arrow is centred
 * at half the box size and turned clockwise from straight up by the heading. draw picks one of two
 * shapes: a notched arrowhead (drawOutline) or a narrow diamond with a filled front half
 * (drawCompact). Both shapes are first computed around the origin, then optionally passed through
 * the viewport's projection, then shifted into the box. They are painted in the caller's current
 * colour, and setHeading and the public fields may be changed between draws.
 */
import javax.microedition.lcdui.Graphics;

public final class HeadingArrow {
	
	private static final double DEG_TO_RAD = 0.017453292519943295;
	
	/**
	 * Each back corner of the notched arrowhead lies this many degrees to either side of straight
	 * behind the tip.
	 */
	private int spreadAngle = 40; // degrees spread
	
	/**
	 * Side of the square box in pixels; the drawing radius is half of it, rounded down by integer
	 * division.
	 */
	public int size = 12;
	
	private float heading = 0.0f; // current heading in degrees
	
	public boolean filled = false;
	
	/**
	 * Read only when perspective is set, and must then be non-null.
	 */
	public SignalModel viewport = null;
	
	public boolean perspective = false;
	
	public boolean circled = false;
	
	public boolean compactStyle = false;
		
	public HeadingArrow(int size) {
		this.size = size;
	}
	
	public HeadingArrow(int size, boolean filled) {
		this(size);
		this.filled = filled;
	}
	
	public final void draw(Graphics g, int x, int y) {
		if (compactStyle) {
			drawCompact(g, x, y);
		} else {
			drawOutline(g, x, y);
		}
	}
	
	/**
	 * With x = r·sin and y = -r·cos, heading 0 points to the top, because screen y grows downward.
	 * For size 12 (radius 6) and heading 0, before rounding the tip is (0, -6) and the back
	 * corners are about (3.86, 4.60) and (-3.86, 4.60). The notch point is (0, 3), half a radius
	 * behind the centre.
	 */
	private void drawOutline(Graphics g, int x, int y) {
		int radius = size / 2;
		int x1, y1, x2, y2, x3, y3, x4, y4, cx, cy;
		cx = cy = radius;
        
        x1 = (int) TrigMath.round(radius * Math.sin(DEG_TO_RAD * heading));
        y1 = (int) TrigMath.round(-radius * Math.cos(DEG_TO_RAD * heading));
        
        x2 = (int) TrigMath.round(radius * Math.sin(DEG_TO_RAD * (heading + 180 - spreadAngle)));
        y2 = (int) TrigMath.round(- radius * Math.cos(DEG_TO_RAD * (heading + 180 - spreadAngle)));
        
        x3 = (int) TrigMath.round(radius * Math.sin(DEG_TO_RAD * (heading + 180 + spreadAngle)));
        y3 = (int) TrigMath.round(- radius * Math.cos(DEG_TO_RAD * (heading + 180 + spreadAngle)));
        
        // "-radius / 2" is (-radius) / 2; Java's integer division truncates toward zero, so it
        // equals -(radius / 2).
        x4 = (int) TrigMath.round(radius / 2 * Math.sin(DEG_TO_RAD * (heading + 180)));
        y4 = (int) TrigMath.round(- radius / 2 * Math.cos(DEG_TO_RAD * (heading + 180)));
        
        int cminx = -radius;
        int cminy = -radius;
        
        int cmaxx = radius;
        int cmaxy = radius;
        
        // In perspective, viewport must be non-null. Every point and both circle corners pass through
        // it before the shift into the box, so the circle and the arrow are mapped alike.
        if (perspective) {
        	x1 = (int) viewport.projectX(x1, 0.0);
        	y1 = (int) viewport.projectY(y1);
        	
        	x2 = (int) viewport.projectX(x2, 0.0);
        	y2 = (int) viewport.projectY(y2);
        	
        	x3 = (int) viewport.projectX(x3, 0.0);
        	y3 = (int) viewport.projectY(y3);
        	
        	x4 = (int) viewport.projectX(x4, 0.0);
        	y4 = (int) viewport.projectY(y4);
        	
        	cminx =(int) viewport.projectX(cminx, 0.0);
        	cminy =(int) viewport.projectY(cminy);
        	
        	cmaxx =(int) viewport.projectX(cmaxx, 0.0);
        	cmaxy =(int) viewport.projectY(cmaxy);
        }
        
        // The points are relative to the arrow's centre, so adding x + radius and y + radius puts
        // that centre in the middle of the box.
        x1 += (x + cx);
        y1 += (y + cy);
        
        x2 += (x + cx);
        y2 += (y + cy);
        
        x3 += (x + cx);
        y3 += (y + cy);
        
        x4 += (x + cx);
        y4 += (y + cy);
        
        cminx += (x + cx);
        cminy += (y + cy);
        
        cmaxx += (x + cx);
        cmaxy += (y + cy);
        
        if (circled) { 
        	// The width and height are the corner span plus one pixel, so the circle reaches both
        	// corner coordinates.
        	g.drawArc(cminx, cminy, cmaxx  - cminx + 1, cmaxy - cminy + 1, 0, 360);
        }
        
        if (filled) {
        	// The two triangles share the tip-to-notch edge and together form the arrowhead with
        	// its notch at the back.
        	g.fillTriangle(x1, y1, x2, y2, x4, y4);
        	g.fillTriangle(x1, y1, x3, y3, x4, y4);
        } else {
        	g.drawLine(x1, y1, x2, y2);
        	g.drawLine(x2, y2, x4, y4);
        	g.drawLine(x1, y1, x3, y3);
        	g.drawLine(x3, y3, x4, y4);
        }
	}
	
	/**
	 * The tip lies at full radius along the heading and the tail lies opposite it. The two side
	 * points lie a third of the radius (integer division) out, at right angles to the heading. The
	 * front half, from the tip to both sides, is filled and the back half is only outlined, which
	 * shows the direction even at small sizes.
	 */
	private void drawCompact(Graphics g, int x, int y) {
		int radius = size / 2;
		int x1, y1, x2, y2, x3, y3, cx, cy;
		cx = cy = radius;
        
        x1 = (int) TrigMath.round(radius * Math.sin(DEG_TO_RAD * heading));
        y1 = (int) TrigMath.round(-radius * Math.cos(DEG_TO_RAD * heading));
        
        x2 = (int) TrigMath.round(radius / 3 * Math.sin(DEG_TO_RAD * (heading + 90)));
        y2 = (int) TrigMath.round(- radius / 3 * Math.cos(DEG_TO_RAD * (heading + 90)));
        
        // The tail mirrors the tip through the centre, and the second side point mirrors the
        // first.
        x3 = -x1;
        y3 = -y1;
        
        int x4 = -x2;
        int y4 = -y2;
        
        int cminx = -radius;
        int cminy = -radius;
        
        int cmaxx = radius;
        int cmaxy = radius;
        
        if (perspective) {
        	x1 = (int) viewport.projectX(x1, 0.0);
        	y1 = (int) viewport.projectY(y1);
        	
        	x2 = (int) viewport.projectX(x2, 0.0);
        	y2 = (int) viewport.projectY(y2);
        	
        	x3 = (int) viewport.projectX(x3, 0.0);
        	y3 = (int) viewport.projectY(y3);
        	
        	x4 = (int) viewport.projectX(x4, 0.0);
        	y4 = (int) viewport.projectY(y4);
        	
        	cminx =(int) viewport.projectX(cminx, 0.0);
        	cminy =(int) viewport.projectY(cminy);
        	
        	cmaxx =(int) viewport.projectX(cmaxx, 0.0);
        	cmaxy =(int) viewport.projectY(cmaxy);
        }
        
        x1 += (x + cx);
        y1 += (y + cy);
        
        x2 += (x + cx);
        y2 += (y + cy);
        
        x3 += (x + cx);
        y3 += (y + cy);
        
        x4 += (x + cx);
        y4 += (y + cy);
        
        cminx += (x + cx);
        cminy += (y + cy);
        
        cmaxx += (x + cx);
        cmaxy += (y + cy);
        
        if (circled) { 
        	g.drawArc(cminx, cminy, cmaxx  - cminx, cmaxy - cminy, 0, 360);
        }
        
        g.fillTriangle(x1, y1, x2, y2, x4, y4);
        g.drawLine(x2, y2, x3, y3);
        g.drawLine(x3, y3, x4, y4);
	}
	
	/**
	 * NaN becomes 0 so that sin and cos never yield NaN coordinates. Other values are used as
	 * given, and headings that differ by a multiple of 360 draw the same arrow.
	 */
	public final void setHeading(float angle) {
		if (Float.isNaN(angle)) {
			angle = 0.0f;
		}
		this.heading = angle;
	}

}
