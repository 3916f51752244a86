/*
 * Paints a one-line status bar: a background fill, a position-source icon, a connection icon that
 * blinks briefly after a change, a tracking icon, an optional centered key icon and a
 * right-aligned HH:MM:SS clock. The icons are loaded once in the constructor and recolored through
 * applyTheme. Timing state carried between paint calls drives the blink, so the bar has to be
 * repainted often to animate.
 */
import java.io.IOException;
import java.util.Calendar;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StatusBar {
	private int lastValue = 0;
	private Image keyIcon = null;
	private Image trackerIcon = null;
	private Image satelliteIcon = null;
	private Image signalIcon = null;
	private Image soundIcon = null;
	private Image statusIcon = null;
	public int width = 0;
	/**
	 * 12 is the minimum; the constructor raises it to the clock font's height if that is taller.
	 */
	public int height = 12;
	public boolean iconVisible = false;
	private long lastChange = 0L;
	private NavigatorApp navigator = NavigatorApp.getInstance();
	private int textColor = 0;
	private int backgroundColor = 0;
	private Font clockFont = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	
	public StatusBar(int width) {
		this.width = width;
		this.height = Math.max(this.clockFont.getHeight(), this.height);
		// A failed load leaves that icon and all later ones null. paint checks each icon for null.
		try {
			this.keyIcon = Image.createImage("/ky.png");
			this.trackerIcon = Image.createImage("/tkr.png");
			this.satelliteIcon = Image.createImage("/sa.png");
			this.signalIcon = Image.createImage("/su.png");
			this.soundIcon = Image.createImage("/so.png");
			this.statusIcon = Image.createImage("/si.png");
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * The background is always updated. Icons are retinted only when the text color changes. The
	 * initial textColor is 0, so applyTheme(0, ...) leaves the icons as loaded.
	 */
	public final void applyTheme(int textColor, int backgroundColor) {
		this.backgroundColor = backgroundColor;
		if (this.textColor == textColor) {
			return;
		}
		if (this.keyIcon != null)
			this.keyIcon = ImageTinter.tint(this.keyIcon, textColor);
		if (this.trackerIcon != null)
			this.trackerIcon = ImageTinter.tint(this.trackerIcon, textColor);
		if (this.satelliteIcon != null)
			this.satelliteIcon = ImageTinter.tint(this.satelliteIcon, textColor);
		if (this.signalIcon != null)
			this.signalIcon = ImageTinter.tint(this.signalIcon, textColor);
		if (this.soundIcon != null)
			this.soundIcon = ImageTinter.tint(this.soundIcon, textColor);
		if (this.statusIcon != null)
			this.statusIcon = ImageTinter.tint(this.statusIcon, textColor);
		this.textColor = textColor;
	}
	
	public synchronized final void paint(Graphics graphics, int x, int y) {
		Image icon = null;
		int hours = 0;
		int value = 0;
		
		graphics.setColor(this.backgroundColor);
		// Fills from x = 0 over the full width, whatever the x argument is.
		graphics.fillRect(0, y, this.width, this.height);
		
		// Source states 1, 2 and 3 pick the satellite, signal and sound icons in the first
		// 12-pixel slot. Any other state leaves the slot empty.
		switch (NavigatorApp.getInstance().getSourceState()) {
			case 1: icon = this.satelliteIcon; break;
			case 2: icon = this.signalIcon; break;
			case 3: icon = this.soundIcon; break;
		}
		if (icon != null) {
			graphics.drawImage(icon, x, y,  Graphics.TOP| Graphics.LEFT);
		}
		
		value = this.navigator.getConnectionType();
		long now = System.currentTimeMillis();
		// lastChange records when the connection type last differed from the previous paint.
		if (this.lastValue != value) {
			this.lastChange = now;
			this.lastValue = value;
		}
		// blink the status icon for three seconds after the value changed
		if (now - this.lastChange < 3000L && now / 1000L % 2L == 0L
				&& this.statusIcon != null) {
			graphics.drawImage(this.statusIcon, x + 12, y,
					Graphics.TOP| Graphics.LEFT);
		}
		// Drawn in the third slot only while a track exists and trail recording is on.
		if (this.navigator.track != null
				&& this.navigator.getTrailSettings().enabled
				&& this.trackerIcon != null) {
			graphics.drawImage(this.trackerIcon, x + 24, y,
					Graphics.TOP| Graphics.LEFT);
		}
		if (this.iconVisible && this.keyIcon != null) {
			graphics.drawImage(this.keyIcon, x + this.width / 2, y,
					Graphics.TOP| Graphics.HCENTER);
		}
		Calendar c = Calendar.getInstance();
		hours = c.get(Calendar.HOUR_OF_DAY);
		// value is reused for minutes. Each field is zero-padded, so 9:05:03 prints as "09:05:03".
		value = c.get(Calendar.MINUTE);
		int seconds = c.get(Calendar.SECOND);
		graphics.setColor(this.textColor);
		graphics.setFont(this.clockFont);
		graphics.drawString((hours < 10 ? "0" : "") + hours + ":"
				+ (value < 10 ? "0" : "") + value
				+ ":" + (seconds < 10 ? "0" : "") + seconds, x + this.width,
				y, Graphics.TOP| Graphics.RIGHT);
	}
}
