import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A Canvas that displays a graph of the altitude of a persistent track over time or distance.
 */
public final class TrackGraphCanvas extends NavigationCanvas implements PointListener {

  // The Track that is being viewed.
  private Track track;

  // The track's end time when the data was last loaded.
  private long lastTrackTime;

  // The TrackStore to load the points from.
  private TrackStoreBase store;

  // Cache for the points of the track loaded from the store.
  private TrackPoint[] points;

  // This determines what to draw on the X axis, whether it
  // is the time span, or the covered distance
  private boolean timeAxis;

  // The timeframe that the currently loaded points capture.
  public long startTime;
  public long endTime;

  // The altitude range that the currently loaded points capture.
  public float maxAltitude;
  public float minAltitude;

  // Progressive distance for each of the points loaded.
  private double[] cumulativeDistance;

  // Total distance of the track
  private double totalDistance;

  // Drawing
  private Graphics graphics;
  private Font font;

  // Utils
  private UnitFormatter formatter;

  //  Commands
  private Command timeCommand;
  private Command distanceCommand;

  //----------------------------------------------------

  /**
   * Switches the graph's X axis between time and distance.
   *
   * @param command
   *  The Command that the user selected.
   * @param displayable
   *  The owner of the Command.
   */
  public final void commandAction(Command command, Displayable displayable) {
    if(command == timeCommand) {
      timeAxis = true;
      swapCommands();
      redraw();

    } else if(command == distanceCommand) {
      timeAxis = false;
      swapCommands();
      redraw();

    } else {
      super.commandAction(command, displayable);
    }
  }

  /**
   * Reloads the points from the store, and finds the lowest and highest altitude. Call
   * whenever the track this graph represents is updated.
   */
  private void reloadData() {
    try {
      // The array is sized from track.pointCount, so the store must yield at least that many
      // points.
      TrackPoint[] loadedPoints = new TrackPoint[track.pointCount];
      Enumeration storePoints = store.getPoints(track);

      // For an empty track, both ranges are zero and cumulativeDistance is null.
      if(loadedPoints.length == 0) {
        startTime = 0;
        endTime = 0;
        maxAltitude = 0;
        minAltitude = 0;
        cumulativeDistance = null;
      } else {
        cumulativeDistance = new double[loadedPoints.length];
        double currentDistance = 0;

        Coordinate from = new Coordinate(0, 0, 0);
        Coordinate to = new Coordinate(0, 0, 0);
        startTime = Long.MAX_VALUE;
        endTime = Long.MIN_VALUE;
        maxAltitude = -Float.MAX_VALUE;
        minAltitude = Float.MAX_VALUE;

        for(int i = 0; i < loadedPoints.length; i++) {
          loadedPoints[i] = (TrackPoint) storePoints.nextElement();
          // The time and altitude bounds start from this load's points only.
          startTime = Math.min(startTime, loadedPoints[i].time);
          endTime = Math.max(endTime, loadedPoints[i].time);

          minAltitude = Math.min(minAltitude, loadedPoints[i].altitude);
          maxAltitude = Math.max(maxAltitude, loadedPoints[i].altitude);

          to.setLatitude(loadedPoints[i].latitude);
          to.setLongitude(loadedPoints[i].longitude);

          // The first point sits at distance 0; each later point adds the length of the leg from
          // its predecessor.
          if(i != 0) {
            currentDistance += from.distanceTo(to);
          }

          cumulativeDistance[i] = currentDistance;

          // Coordinates are copied rather than the objects swapped, so the two Coordinate
          // instances are reused for the whole loop.
          from.setLatitude(to.latitude);
          from.setLongitude(to.longitude);
        }

        totalDistance = currentDistance;
      }

      // The cache is replaced only after a complete load; on an IOException the previous points
      // stay, and the next fix tries again.
      points = loadedPoints;
      lastTrackTime = track.endTime;
    } catch(IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Clears the entire screen with the background color.
   */
  private void clearBackground() {
    graphics.setColor(ColorTheme.getBaseColor());
    graphics.fillRect(0, 0, getWidth(), getHeight());
  }

  /**
   * Draws the line graph for the given region, connecting the points as they appear.
   */
  private void drawGraph() {
    if(points == null) {
      return;
    }

    graphics.setFont(font);
    graphics.setColor(ColorTheme.getAccentColor());

    int lastX = 0, lastY = 0;
    double progression = 0;

    double horizontalRange = 0;
    float verticalRange = 0;
    double xFactor = 0;
    float yFactor = 0;

    if(timeAxis) {
      horizontalRange = endTime - startTime;
    } else {
      horizontalRange = totalDistance;
    }

    verticalRange = maxAltitude - minAltitude;
    // For example, a width of 240 px over a span of 600000 ms gives 0.0004 px/ms, so a point
    // 300000 ms in lands at x=120.
    xFactor = getWidth() / horizontalRange;
    yFactor = getHeight() / verticalRange;

    for(int i = 0; i < points.length; ++i) {

      int x;

      if(timeAxis) {
        x = (int)(xFactor * (points[i].time - startTime));
      } else {
        x = (int)(xFactor * cumulativeDistance[i]);
      }

      // y is measured upward from the bottom and flipped when drawn.
      int y = (int)(yFactor * (points[i].altitude - minAltitude));

      // The first point draws a zero-length line at its own position.
      if(i == 0) {
        lastX = x;
        lastY = y;
      }

      graphics.drawLine(lastX, getHeight() - lastY, x, getHeight() - y);

      lastX = x;
      lastY = y;
    }

    // Scales
    graphics.setColor(ColorTheme.getBlendedColor());
    graphics.drawString(formatter.formatAltitude(maxAltitude), 0, 0, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(formatter.formatAltitude(minAltitude), 0,
        getHeight(), Graphics.BOTTOM | Graphics.LEFT);

    int horizontal = getHeight() / 2;
    if(timeAxis) {
      graphics.drawString(UnitFormatter.formatDuration(0), 0, horizontal, Graphics.TOP | Graphics.LEFT);
      // The time span is in milliseconds; formatDuration receives seconds.
      graphics.drawString(UnitFormatter.formatDuration((endTime - startTime) / 1000),
              getWidth(), horizontal, Graphics.TOP | Graphics.RIGHT);
    } else {
      graphics.drawString(formatter.formatDistance(0), 0, horizontal, Graphics.TOP | Graphics.LEFT);
      graphics.drawString(formatter.formatDistance(totalDistance),
              getWidth(), horizontal, Graphics.TOP | Graphics.RIGHT);
    }
  }

  /**
   * Redraws the graph completely.
   */
  private void redraw() {
    // The background must be cleared before drawing, and both must finish before the flush.
    clearBackground();
    drawGraph();
    flushGraphics();
  }

  /**
   * Updates the commands based on the graph whether it's
   * time or distance based
   */
  private void swapCommands() {
    // Only the command for switching to the other axis is offered.
    if(timeAxis) {
      removeCommand(timeCommand);
      addCommand(distanceCommand);
    } else {
      removeCommand(distanceCommand);
      addCommand(timeCommand);
    }
  }

  //--------------------------------------------------

  /**
   * Called when a new fix arrives.
   *
   * @param source
   *  The source of the new LocationFix.
   * @param fix
   *  The new LocationFix.
   */
  public final void onPoint(LocationService source, LocationFix fix) {
    // Points are reloaded only when the track's end time has changed; the graph is redrawn on
    // every fix.
    if(track.endTime != lastTrackTime) {
      reloadData();
    }

    redraw();
  }

  /**
   * Not implemented.
   */
  public final void onStateChanged(LocationService source, int state) { }
}
