/*
 * Draws a one-row status bar holding a source-state icon, a blink icon, a tracking icon, an
 * optional centering icon and the current time. The constructor loads the icons once from
 * resources. setColors passes them through ImageTinter.tint with the foreground colour. paint
 * reads navigator state on every call and keeps the last connection type between calls, so the
 * blink icon only times correctly when paint is called repeatedly.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A status bar showing the engine state, tracking and centering icons and the time
 */
public final class ClockWidget {
	/** The bar width. */
	public int barWidth = 0;
	/** The bar height. */
	public int barHeight = 12;
	
	/**
	 * The connection type seen by the previous paint and the moment it changed; this pair defines
	 * the three-second blink window.
	 */
	private int lastMode = 0;
	private long lastChange = 0;
	
	private Image iconCenter = null;
	private Image iconTracking = null;
	private Image iconSignal1 = null;
	private Image iconSignal2 = null;
	private Image iconSignal3 = null;
	private Image iconBlink = null;
	public boolean showCenterIcon = false;
	
	private NavigatorApp navigator = NavigatorApp.getInstance();
	private int foreground = 0;
	private int background = 0;
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public ClockWidget(int width) {
		barWidth = width;
		// The bar is the taller of 12 pixels and the font height; a 14-pixel font gives a 14-pixel
		// bar.
		barHeight = Math.max(font.getHeight(),barHeight);
		// One try covers all loads, so an IOException leaves the failing icon and every later one
		// null; setColors and paint skip null icons.
		try {
			iconCenter = Image.createImage("/ky.png");
			iconTracking = Image.createImage("/tkr.png");
			iconSignal1 = Image.createImage("/sa.png");
			iconSignal2 = Image.createImage("/su.png");		
			iconSignal3 = Image.createImage("/so.png");
			iconBlink = Image.createImage("/si.png");
		} catch( java.io.IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public final void setColors(int foreground, int background) {
		this.background = background;
		// Background is stored before this early return, so it updates even when the foreground is
		// unchanged. Because foreground starts at 0, setColors(0, ...) never tints.
		if(this.foreground == foreground) {
			return;
		}
		if(iconCenter != null)
			iconCenter = ImageTinter.tint(iconCenter, foreground);
		if(iconTracking != null)
			iconTracking = ImageTinter.tint(iconTracking, foreground);
		if(iconSignal1 != null)
			iconSignal1 = ImageTinter.tint(iconSignal1, foreground);
		if(iconSignal2 != null)
			iconSignal2 = ImageTinter.tint(iconSignal2, foreground);
		if(iconSignal3 != null)
			iconSignal3 = ImageTinter.tint(iconSignal3, foreground);
		if(iconBlink != null)
			iconBlink = ImageTinter.tint(iconBlink, foreground);
		this.foreground = foreground;
	}
	
	public synchronized final void paint( Graphics g, int x, int y) {
		//clean sign area
		g.setColor(background);
		// The fill starts at x 0 rather than at the x argument.
		g.fillRect(
			0,
			y,
			barWidth,
			barHeight);
		//draw the engine state icon
		Image icon = null;
		// States other than 1 to 3 draw no icon.
		switch(NavigatorApp.getInstance().getSourceState()) {
			case 1 : icon = iconSignal1; break;
			case 2 : icon = iconSignal2; break;
			case 3 : icon = iconSignal3; break;
		}
		if(icon != null) {
			g.drawImage( icon, x, y, Graphics.TOP|Graphics.LEFT);
		}
		int mode = navigator.getConnectionType();
		long now = System.currentTimeMillis();
		if(lastMode != mode) {
			lastChange = now;
			lastMode = mode;
		}
		//blink for 3 seconds mode change only
		if(now-lastChange < 3000) {
			//blink every 2 seconds
			if(((now/1000) % 2) == 0) {
				// Shown within three seconds of a change, during even seconds; a change at 10.5 s
				// shows it until 11 s, hides it until 12 s, then shows it until 13.5 s.
				if(iconBlink != null) {
					g.drawImage(iconBlink,x+12,y,Graphics.TOP|Graphics.LEFT);
				}
			}
		}
		//draw tracking icon
		if(navigator.track != null && navigator.getTrailSettings().enabled) {
			if(iconTracking != null) {
				g.drawImage(iconTracking,x+24,y,Graphics.TOP|Graphics.LEFT);
			}
		} 
		//draw centering icon
		if(showCenterIcon && iconCenter != null) {
			g.drawImage( iconCenter, x+barWidth/2, y, Graphics.TOP|Graphics.HCENTER);
		}
		//draw time
		java.util.Calendar c = java.util.Calendar.getInstance();
		int h = c.get(java.util.Calendar.HOUR_OF_DAY);
		int m = c.get(java.util.Calendar.MINUTE);
		int s = c.get(java.util.Calendar.SECOND);
		g.setColor(foreground);
		g.setFont(font);
		// Each field is zero-padded, so 9:05:07 becomes "09:05:07", right-aligned at the bar's
		// right edge.
		g.drawString( 
			(h < 10 ? "0" : "") + h + ":" + (m < 10 ? "0" : "") + m + ":" + (s < 10 ? "0" : "") + s,
			 x + barWidth,  
			y,
			Graphics.TOP|Graphics.RIGHT);
	}
}
