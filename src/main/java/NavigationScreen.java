/*
 * Draws a full-canvas guidance view: the target's name, a heading arrow toward it, the distance
 * and, while GPS is usable, the remaining time. The target is the one passed in or, if none was,
 * the app's current landmark, looked up again on each redraw and each fix. onPoint turns each
 * location fix into distance, time and heading values held in fields, and redraw paints from those
 * fields.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class NavigationScreen extends NavigationCanvas
        implements PointListener {
    private Waypoint target = null;
    private String targetName = null, remainingTime = null;
    /**
     * True only while the latest fix received is valid; it fills the arrow and enables the time
     * line.
     */
    private boolean useGps = false;
    private HeadingArrow compass = null;
    /**
     * System face, bold here and plain below.
     */
    private Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private Graphics graphics = getGraphics();
    private UnitFormatter formatter
        = new UnitFormatter(NavigatorApp.getInstance().unit);
    public NavigationScreen() {
        this(null);
    }
    public NavigationScreen(Waypoint target) {
        setTitle("Navigation");
        setFullScreenMode(
            ((NavigationCanvas) NavigatorApp.getInstance().mapView).fullScreen
        );
        graphics = getGraphics();
        this.target = target;
        // The arrow takes the full width if it fits, leaving four label heights of vertical space
        // free for the text rows.
        int labelHeight = largeFont.getHeight();
        graphics.setFont(largeFont);
        compass = new HeadingArrow(
            Math.min(getWidth(), getHeight() - 4 * labelHeight), true
        );
        redraw();
    }
    private void redraw() {
        int highlightColor = ColorTheme.getHighlightColor();
        graphics.setColor(ColorTheme.getBackgroundColor());
        graphics.fillRect(0, 0, getWidth(), getHeight());
        graphics.setColor(highlightColor);
        Waypoint destination;
        if ((destination = this.target) == null) {
            destination = NavigatorApp.getInstance().landmark;
        }
        // Status messages take precedence in this order: no target, not connected, no fix yet. The
        // arrow is drawn only when all three are present.
        if (destination == null) {
            graphics.setFont(smallFont);
            drawNoTarget();
        }
        else if (
            NavigatorApp.getInstance().isConnected() == false
        ) {
            graphics.setFont(smallFont);
            drawNotConnected();
        }
        else if (
            NavigatorApp.getInstance().getFix() == null
        ) {
            graphics.setFont(smallFont);
            drawWaiting();
        }
        else {
            if (useGps) {
                graphics.setColor(highlightColor);
            }
            else {
                // Without a valid GPS fix, the arrow is outlined in the line colour instead of
                // filled.
                graphics.setColor(ColorTheme.getLineColor());
            }
            compass.filled = useGps;
            drawCompass();
            graphics.setColor(highlightColor);
            drawLabels(destination);
        }
        flushGraphics();
    }
    private void drawCompass() {
        final int labelHeight = largeFont.getHeight();
        // Centred horizontally and placed one and a half label heights down, so the name line
        // above stays clear. With 20-pixel labels, the arrow starts at y 30.
        int x = (getWidth() - compass.size) / 2,
            y = labelHeight + (labelHeight / 2);
        compass.draw(graphics, x, y);
    }
    private void drawLabels(Waypoint destination) {
        int labelHeight = largeFont.getHeight();
        String name;
        if ((name = destination.name) != null) {
            graphics.drawString(name,
                                getWidth() / 2,
                                0,
                                Graphics.TOP | Graphics.HCENTER);
        }
        // targetName holds the formatted distance. It is drawn one label height above the bottom
        // edge so the remaining time fits below it.
        if (targetName != null) {
            graphics.drawString(targetName,
                                getWidth() / 2,
                                getHeight() - labelHeight,
                                Graphics.BOTTOM | Graphics.HCENTER);
        }
        if (useGps && remainingTime != null) {
            graphics.drawString(remainingTime,
                                getWidth() / 2,
                                getHeight(),
                                Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
    private void drawNotConnected() {
        graphics
            .drawString("Not connected",
                        getWidth() / 2,
                        getHeight() / 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
    }
    private void drawWaiting() {
        graphics
            .drawString("Please wait...",
                        getWidth() / 2,
                        getHeight() / 2,
                        Graphics.BOTTOM | Graphics.HCENTER);
    }
    private void drawNoTarget() {
        Graphics g;
        g = graphics;
        g.setFont(smallFont);
        g.setColor(ColorTheme.getHighlightColor());
        String msg = "No Target selected";
        g.drawString(msg,
            getWidth() / 2,
            getHeight() / 2,
            Graphics.BOTTOM | Graphics.HCENTER
        );
    }
    public final void onPoint(LocationService source, LocationFix fix) {
        Waypoint destination;
        if ((destination = this.target) == null) {
            destination = NavigatorApp.getInstance().landmark;
        }
        if (destination == null) {
            return;
        }
        if (fix.valid) {
            useGps = true;
        }
        else {
            useGps = false;
            fix = NavigatorApp.getInstance().getFix();
        }
        if (fix != null) {
            float distance = fix.coordinates.distanceTo(destination.position);
            targetName = formatter.formatDistance(distance);
            // Null when the speed is not above zero, which hides the time line.
            remainingTime
                = (fix.speed > 0.0f?
                    UnitFormatter.formatDuration(distance / fix.speed) : null);
            // Relative heading is the bearing to the target minus the course. Java's % keeps the
            // sign, so bearing 10 and course 350 give -340.
            int direction
                = (int) (fix.coordinates.bearingTo(destination.position)
                                                                 - fix.course);
            compass.setHeading(direction % 360);
        }
        redraw();
    }
    /**
     * State changes only repaint, so connection and fix messages update without waiting for a
     * point.
     */
    public final void onStateChanged(LocationService source, int state) {
        redraw();
    }
}
