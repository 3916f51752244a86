import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * CompassScreen displays the current heading (via compass) and the position of the sun
 * 
 */

public final class CompassScreen extends NavigationCanvas implements PointListener
{
	/**
	 * True only while the latest fix came valid from the location service; it controls the filled
	 * rose and the heading labels.
	 */
	private boolean showDetails = false; /* whether to show the heading details */
	private float heading = 0f; /* the compass heading (degree) */
	private char[] cardinals = { 'N', 'E', 'S', 'W' }; /* the cardinal direction labels */

	private HeadingArrow rose = null; /* arrow for compass rose */
	private SunPosition sun = new SunPosition();

	private Graphics screenGraphics = getGraphics();
	private OutlinePainter painter = OutlinePainter.create(screenGraphics);
	private UnitFormatter formatter = new UnitFormatter(NavigatorApp.getInstance().unit);

	private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
	private Font baseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	private Font cardinalFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	private Font tickFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** Creates a new instance of CompassScreen */
	public CompassScreen()
	{
		setTitle("Compass");
		setFullScreenMode(NavigatorApp.getInstance().mapView.fullScreen);
		painter.graphics = screenGraphics = getGraphics();

		/* size of compass rose */
		int textHeight = baseFont.getHeight();
		// Leaves one text height on each side for the labels around the rose, plus 2 px. A 240x320
		// screen with 16 px text gives 240 - 32 - 2 = 206.
		int size = Math.min(getHeight(), getWidth()) - 2 * textHeight - 2;

		rose = new HeadingArrow(size);
		rose.compactStyle = true;

		setCommandListener(this);

		// Draws the first frame at once; a null fix falls back to the app's last fix, or to
		// heading 0 if there is none.
		onPoint(null, null);
	}

	public final void commandAction(Command command, Displayable displayable)
	{
		super.commandAction(command, displayable);
	}

	private void redraw()
	{
		/* get graphics handle */
		Graphics graphics = screenGraphics;
		graphics.setFont(baseFont);

		/* clear canvas */
		graphics.setColor(ColorTheme.getBackgroundColor());
		// The full clear must come first, since every later step draws over what is already there.
		graphics.fillRect(0, 0, getWidth(), getHeight());

		/* draw compass rose */
		rose.filled = showDetails;
		drawRose();
		// Rose and rings go down before the sun marker, ticks and labels, so those stay visible on
		// top.
		drawRings();

		/* draw other elements */
		drawSun();
		drawTicks();
		drawLabels();

		/* apply changes */
		flushGraphics();
	}

	/**
	 * Draw the compass rose giving navigation direction
	 */
	private void drawRose()
	{
		/* get graphics handle */
		Graphics graphics = screenGraphics;

		/* set orientation */
		rose.setHeading(-heading);

		/* set colour */
		graphics.setColor(ColorTheme.getHighlightColor());

		/* draw rose */
		rose.draw(graphics, (getWidth() - rose.size) / 2, (getHeight() - rose.size) / 2);
	}

	/**
	 * Draw a marker to indicate the position of the sun
	 */
	private void drawSun()
	{
		/* get handle to graphics */
		Graphics graphics = screenGraphics;

		/* text sizes */
		int textHeight = baseFont.getHeight();

		/* fill colour */
		int backgroundColor = ColorTheme.getBackgroundColor();
		// The line colour is also used for the marker outline, so the marker stands out from the
		// background.
		int lineColor = ColorTheme.getLineColor();

		/* calculate pixel position */
		double radianHeading = Math.toRadians(sun.azimuth - heading);
		// Maps the altitude onto the rings: 90 gives 0 (the centre), 0 gives 1 (the horizon), and
		// negative values give more than 1.
		double scale = (90.0 - sun.altitude) / 90.0;
		// The first half is integer arithmetic. At altitude 0 this equals the outer ring radius
		// from drawRings. With a 240 px side, 16 px text and altitude 30: 112 * 0.667 - 8 = about
		// 66.7 px.
		double radialPosition = (Math.min(getWidth(), getHeight()) - textHeight) / 2 * scale - textHeight / 2;

		/* centre of the rings */
		int centreX = getWidth() / 2;
		int centreY = getHeight() / 2;
		int positionX = (int) (Math.sin(radianHeading) * radialPosition) + centreX;
		// Screen y grows downward, so the cosine is negated to put azimuth 0 at the top.
		int positionY = (int) (-Math.cos(radianHeading) * radialPosition) + centreY;

		/* get specific color for sun position */
		int fillColor = 0x00FFFF00;
		if (sun.altitude < 0)
		{
			// Fade is 0 at -10 degrees and 1 at the horizon.
			final float fade = (float) (sun.altitude + 10) / 10.0F; /* -10deg -> 0deg */
			/* fade into background */
			fillColor = ColorUtils.blend(0x00FF0000, backgroundColor, fade);
		}
		else if (sun.altitude < 10)
		{
			// The colour changes between 0 and 10 degrees; at 10 degrees and above the marker
			// stays yellow.
			final float blend = (float) sun.altitude / 10.0F; /* 0 deg -> +10deg */
			/* blend between yellow and red */
			fillColor = ColorUtils.blend(0x00FFFF00, 0x00FF0000, blend);
		}
		/* set color */
		graphics.setColor(lineColor);

		/* draw marker outline */
		graphics.fillArc(positionX - textHeight / 4 - 1, positionY - textHeight / 4 - 1, textHeight / 2 + 2, textHeight / 2 + 2, 0, 360);

		/* draw marker */
		graphics.setColor(fillColor);
		// This disc is 2 px narrower than the outline disc drawn before it, which leaves a 1 px
		// ring of line colour around it.
		graphics.fillArc(positionX - textHeight / 4, positionY - textHeight / 4, textHeight / 2, textHeight / 2, 0, 360);
	}

	/**
	 * Draw the ticks around the compass rose
	 */
	private void drawTicks()
	{
		/* get graphics handle */
		Graphics graphics = screenGraphics;

		/* set orientation */
		final int hdg = -((int) heading);

		/* text sizes */
		int textHeight = baseFont.getHeight();
		int tickHeight = tickFont.getHeight();

		/* label colours */
		int highlightRgb = ColorTheme.getHighlightColor();
		int baseRgb = ColorTheme.getBackgroundColor();
		int lineRgb = ColorTheme.getLineColor();

		/* centre of the canvas */
		int centreX = getWidth() / 2;
		int centreY = getHeight() / 2;

		/* draw cardinal markers */
		int radius = (Math.min(getWidth(), getHeight()) - textHeight) / 2;
		// Steps of 30 degrees. Multiples of 90 get a cardinal letter (dir / 90 picks 0..3); the
		// other steps get their bearing as a number.
		for (int dir = 0; dir < 360; dir += 30)
		{
			/* get position */
			final float degree = dir + hdg;
			final double radian = Math.toRadians(degree);
			int x = (int) (Math.sin(radian) * radius) + centreX;
			int y = -(int) (Math.cos(radian) * radius) + centreY;

			if (dir % 90 == 0)
			{
				/* draw cardinal direction labels */
				final char point = cardinals[dir / 90];

				/* draw outline */
				graphics.setFont(point == 'N' ? cardinalFont : baseFont);
				graphics.setColor(lineRgb);
				// The outline pass goes first so the text drawn next lands on top of it. The y
				// offset centres the TOP-anchored text on the tick point.
				painter.drawOutlinedString(String.valueOf(point), x, y - textHeight / 2, Graphics.TOP | Graphics.HCENTER);

				/* draw text */
				graphics.setColor(point == 'N' ? highlightRgb : baseRgb);
				graphics.drawString(String.valueOf(point), x, y - textHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
			else if (dir % 30 == 0)
			{
				/* draw tick marker */
				graphics.setColor(lineRgb);
				graphics.setFont(tickFont);

				/* draw marker */
				graphics.drawString(String.valueOf(dir), x, y - tickHeight / 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
	}

	/**
	 * Draw the rings to divide up the view
	 */
	private void drawRings()
	{
		/* get graphics handle */
		Graphics graphics = screenGraphics;

		/* text sizes */
		int textHeight = baseFont.getHeight();

		/* ring colours */
		int baseRgb = ColorTheme.getBackgroundColor();
		int lineRgb = ColorTheme.getLineColor();

		/* radius of the outer ring */
		int radius = (Math.min(getWidth(), getHeight()) - textHeight) / 2;

		/* draw rings */
		graphics.setColor(lineRgb);
		graphics.setFont(tickFont);
		int centreX = getWidth() / 2;
		int centreY = getHeight() / 2;

		// The outer ring sits half a text height inside the label circle, which keeps it clear of
		// the letters.
		radius = radius - (textHeight / 2);
		graphics.drawArc(centreX - radius, centreY - radius, radius * 2, radius * 2, 0, 360);

		graphics.setColor(ColorUtils.average(lineRgb, baseRgb));
		// The inner rings are at 1/3 and 2/3 of the outer radius, using integer division.
		graphics.drawArc(centreX - (radius / 3), centreY - (radius / 3), (radius / 3) * 2, (radius / 3) * 2, 0, 360);
		graphics.drawArc(centreX - ((radius / 3) * 2), centreY - ((radius / 3) * 2), ((radius / 3) * 2) * 2, ((radius / 3) * 2) * 2, 0, 360);

		// A 2 px circle marks the centre.
		graphics.drawArc(centreX - 1, centreY - 1, 2, 2, 0, 360);
	}

	/**
	 * Draw heading details into top corners of the screen
	 */
	private void drawLabels()
	{
		/* heading display */
		if (showDetails)
		{
			/* set colour */
			Graphics g = screenGraphics;
			g.setColor(ColorTheme.getHighlightColor());
			g.setFont(largeFont);

			/* compass position */
			screenGraphics.drawString(formatter.getCompassPoint(heading), getWidth() - 4, 2, Graphics.TOP | Graphics.RIGHT);

			/* bearing */
			screenGraphics.drawString(UnitFormatter.formatBearing(heading), 2, 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Update the display for the given location fix.
	 */
	public final void onPoint(LocationService service, LocationFix fix)
	{
		showDetails = true;

		/* invalid fix */
		if (fix == null || fix.valid == false)
		{
			// An invalid or missing fix still updates the view from the app's last fix, but
			// without details.
			showDetails = false;
			fix = NavigatorApp.getInstance().getFix();
		}

		/* draw compass rose */
		if (fix != null)
		{
			/* update heading */
			this.heading = fix.course;
			// A fix without a course reports NaN; north up is shown instead.
			if (Float.isNaN(this.heading))
			{
				this.heading = 0f;
			}

			/* update sun position */
			this.sun.latitude = fix.coordinates.latitude;
			this.sun.longitude = fix.coordinates.longitude;
			// The sun position changes only when a fix is present; otherwise the previous position
			// is kept.
			this.sun.update();
		}
		/* default heading */
		else
		{
			this.heading = 0f;
		}

		/* redraw display */
		redraw();
	}

	public final void onStateChanged(LocationService service, int state)
	{
		/* do nothing */
	}
}
