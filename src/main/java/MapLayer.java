/*
 * Draws a map view in one synchronized pass: the base class's tiles, then the route and waypoint
 * polylines, the markers, a line from the map centre to the current target, the centre marker, the
 * north arrow and a scale bar. The setters turn waypoints and track points into landmarks and
 * latitude/longitude polylines. They swap these in under the same lock that paintMap holds, so a
 * paint sees either the old set or the new one. setCourse and setRotationLocked share lastTrack,
 * which decides whether the heading arrow turns or the whole map turns against the course.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Map layer that draws tracks, waypoint markers, the lines from the centre, the centre marker, the
 * north arrow and a scale bar over the tiles.
 */
public final class MapLayer extends GridLayer {

    static {
        // Runs once at class load and sets static TileMath state, so it applies to every user of
        // TileMath, not only this layer.
        TileMath.setBaseZoom(2);
        TileMath.mercator = true;
    }

    /**
     * The last course given to setCourse, kept so setRotationLocked can reapply it after switching
     * modes.
     */
    private float lastTrack = 0.0f;
    /**
     * Scale bar units: 1 gives miles or feet, 2 gives nautical miles or feet, and any other value
     * gives metres or kilometres.
     */
    public int units = 0;
    public boolean rotationLocked = false;
    public boolean customMarker = false;
    private Landmark target = null;
    private Landmark[] targets;
    private PolylineData targetTrack;
    private PolylineData routeTrack;
    private TrackPoint currentPoint;
    public boolean showMarker = false;
    private HeadingArrow arrowIcon = new HeadingArrow(12, true);
    private MapPainter renderStyle = new MapPainter();
    private OutlinePainter labelPainter = OutlinePainter.create(null);
    public int[] pixelBuffer = new int[16];

    public MapLayer(int _w, int _h) {
        super(_w, _h);
        // The heading arrow is given the viewport object the layer holds at construction time.
        this.arrowIcon.viewport = this.viewport;
        // The base class renders with the same painter whose dayMode paintAll updates.
        renderer = this.renderStyle;
        useMercatorProjection();
    }

    /**
     * Synchronized like every setter here, so the fields read while painting are not replaced
     * partway through a frame.
     */
    public final synchronized void paintMap(Graphics g) {
        paintAll(g);
    }

    /**
     * The order is the stacking order: background, tiles, tracks, markers, lines, centre marker,
     * north arrow, and the scale bar last so it stays on top.
     */
    private void paintAll(Graphics g) {
        // Fade mode forces the day palette even when the theme is in night mode.
        this.renderStyle.dayMode = ColorTheme.isDayMode() || this.fadeMode;
        paintBackground(g);
        paint(g);
        paintRouteTrack(g);
        paintTargetTrack(g);
        paintTargets(g);
        paintPosition(g);
        paintTarget(g);
        drawNorthArrow(g);
        paintScaleBar(g);
    }

    public final boolean accepts(int _focus) {
        return _focus == 0;
    }

    /**
     * A fade-mode view gets grey, and no cells or a hidden layer get a theme fill; otherwise a fill is
     * drawn only for perspective or transformable projections, and the tiles must cover the rest.
     */
    private void paintBackground(Graphics g) {
        if (this.fadeMode) {
            g.setColor(12632256);
            g.fillRect(0, 0, this.width, this.height);
            return;
        }
        if (hasNoCells() || !this.visible) {
            g.setColor(ColorTheme.isDayMode() ? 16777215 : 32);
            g.fillRect(0, 0, this.width, this.height);
            return;
        }
        if (this.perspective || Projection.isTransformable(getProjectionMode())) {
            g.setColor(this.renderStyle.adjustColor(8421624));
            g.fillRect(0, 0, this.width, this.height);
        }
    }

    /**
     * Each landmark gets one drawMarker call in array order, so later markers are drawn over
     * earlier ones.
     */
    private void paintTargets(Graphics g) {
        Landmark[] landmarks = this.targets;
        if (landmarks == null || landmarks.length == 0) {
            return;
        }
        for (int i = 0; i < landmarks.length; i++) {
            drawMarker(g, landmarks[i]);
        }
    }

    private void paintTargetTrack(Graphics g) {
        PolylineData track = this.targetTrack;
        if (track == null || track.xs.length == 0) {
            return;
        }
        drawPolyline(g, track);
    }

    private void paintRouteTrack(Graphics g) {
        PolylineData track = this.routeTrack;
        if (track != null && track.xs.length != 0) {
            drawPolyline(g, track);
        }
        // With showMarker set and a route loaded, a segment joins the route's last point to the
        // map centre.
        if (!this.showMarker || this.currentPoint == null) {
            return;
        }
        drawSegment(g, new CoordinateBounds(this.currentPoint.latitude, this.currentPoint.longitude, this.centerLatitude, this.centerLongitude, 130));
    }

    private void paintPosition(Graphics g) {
        Landmark landmark = this.target;
        if (landmark == null) {
            return;
        }
        // Joins the map centre to the current target with a style-129 segment; nothing is drawn
        // without a target.
        drawSegment(g, new CoordinateBounds(this.centerLatitude, this.centerLongitude, landmark.latitude, landmark.longitude, 129));
    }

    /**
     * Draws the marker for the map centre, rotated and put in perspective like the map.
     */
    private void paintTarget(Graphics g) {
        float t = this.rotation;
        double x = screenX(this.centerLatitude, this.centerLongitude);
        double y = screenY(this.centerLatitude, this.centerLongitude);
        // Rotation is skipped at zero and at NaN. rotatedX is held in a variable so that rotateY
        // still gets the unrotated x.
        if (t != 0.0f && !Float.isNaN(t)) {
            double rotatedX = rotateX(x, y);
            y = rotateY(x, y);
            x = rotatedX;
        }
        if (this.perspective) {
            x = perspectiveX(x, y);
            y = perspectiveY(y);
        }
        // At this point x and y are offsets from the view centre. The marker is dropped when
        // checkWithin finds them outside the square that reaches half of maxRadius each way.
        int half = this.maxRadius / 2;
        BoundingBox p = new BoundingBox(x, y);
        p.checkWithin(-half, -half, half, half);
        if (!p.withinBounds) {
            return;
        }
        double dx = x + this.centerX;
        double dy = y + this.centerY;
        int px = (int) dx;
        int py = (int) dy;
        // Half the arrow size is subtracted below so the arrow's box is centred on the point.
        int ptrHalf = this.arrowIcon.size / 2;
        // Custom marker: an extra darker fill in perspective, then a dark filled arrow, then a red
        // outline over it.
        if (this.customMarker) {
            this.arrowIcon.filled = true;
            if (this.perspective) {
                g.setColor(ColorUtils.darken(ColorUtils.darken(16711680)));
                this.arrowIcon.perspective = this.perspective;
                this.arrowIcon.draw(g, px - ptrHalf, py - ptrHalf);
            }
            g.setColor(ColorUtils.darken(16711680));
            this.arrowIcon.perspective = this.perspective;
            this.arrowIcon.draw(g, px - ptrHalf, py - ptrHalf);
            this.arrowIcon.filled = false;
            g.setColor(16711680);
            this.arrowIcon.perspective = this.perspective;
            this.arrowIcon.draw(g, px - ptrHalf, py - ptrHalf);
            return;
        }
        // Without a custom marker, the centre is shown as a small cross of three-pixel lines.
        g.setColor(ColorUtils.darken(16711680));
        g.drawLine(px - 1, py, px + 1, py);
        g.drawLine(px, py - 1, px, py + 1);
    }

    private void paintScaleBar(Graphics g) {
        g.setColor(ColorUtils.brighten(0));
        g.setFont(this.renderStyle.labelFont);
        // The bar is sized from the distance covered by half the view width, measured in metres
        // and then converted into the chosen unit.
        double distanceMeters = pixelsToMeters(this.width / 2);
        double unitMeters = 1.0d;
        String unitLabel = "m";
        switch (this.units) {
            case 1:
                // Below one mile the imperial scale falls back to feet. For example, 800 m is
                // measured as about 2624 ft.
                if (distanceMeters > 1609.344d) {
                    unitMeters = 1609.344d;
                    unitLabel = "mi";
                    break;
                } else {
                    unitMeters = 0.3048d;
                    unitLabel = "ft";
                    break;
                }
            case 2:
                if (distanceMeters > 1852.0d) {
                    unitMeters = 1852.0d;
                    unitLabel = "nmi";
                    break;
                } else {
                    unitMeters = 0.3048d;
                    unitLabel = "ft";
                    break;
                }
            default:
                if (distanceMeters > 1000.0d) {
                    unitMeters = 1000.0d;
                    unitLabel = "km";
                    break;
                }
                break;
        }
        double unitsInDistance = distanceMeters / unitMeters;
        // Pick the largest 1-2-5 step that still fits
        int niceFactor = 1;
        // Steps through 1, 2, 5, 10, 20, 50 and so on. For 3.5 km the loop stops at 2 because 5
        // exceeds 3.5, giving a 2 km bar. For 30 m it goes from 1 to 10 and then stops at 20.
        // Below 2 units the factor stays 1.
        while (niceFactor < unitsInDistance && niceFactor <= unitsInDistance && niceFactor * 2 <= unitsInDistance) {
            if (niceFactor * 5 > unitsInDistance) {
                niceFactor *= 2;
                break;
            }
            if (niceFactor * 10 > unitsInDistance) {
                niceFactor *= 5;
                break;
            }
            niceFactor *= 10;
        }
        StringBuffer sb = new StringBuffer().append(niceFactor).append(" ");
        // The pixel length of the rounded distance. The bar is right-aligned, ending two pixels
        // from the right edge.
        int barLength = metersToPixels(niceFactor * unitMeters);
        String distanceString = sb.append(unitLabel).toString();
        // Each pass shifts the bar by one of the four diagonals, (-1,-1), (-1,1), (1,1) and
        // (1,-1), drawing a light halo that the dark bar and text are later painted over.
        int[] shadowOffsets = {-1, -1, 1, 1};
        g.setColor(12632256);
        for (int i = 0; i < shadowOffsets.length; i++) {
            g.fillRect((this.width - barLength) - 2 + shadowOffsets[i], (this.viewHeight - 5) + shadowOffsets[(i + 1) % 4], 1, 3);
            g.fillRect((this.width - 3) + shadowOffsets[i], (this.viewHeight - 5) + shadowOffsets[(i + 1) % 4], 1, 3);
            g.fillRect((this.width - barLength) - 2 + shadowOffsets[i], (this.viewHeight - 4) + shadowOffsets[(i + 1) % 4], barLength, 1);
        }
        // The outline painter draws through whatever Graphics it holds, so it must be given the
        // current one before the halo text is drawn.
        this.labelPainter.graphics = g;
        this.labelPainter.drawOutlinedString(distanceString, (this.width - (barLength / 2)) - 1, this.viewHeight - 7, Graphics.HCENTER | Graphics.BOTTOM);
        g.setColor(2105472);
        g.fillRect((this.width - barLength) - 2, this.viewHeight - 5, 1, 3);
        g.fillRect(this.width - 3, this.viewHeight - 5, 1, 3);
        g.fillRect((this.width - barLength) - 2, this.viewHeight - 4, barLength, 1);
        g.drawString(distanceString, (this.width - (barLength / 2)) - 1, this.viewHeight - 7, Graphics.HCENTER | Graphics.BOTTOM);
    }

    public final synchronized void setCourse(float _track) {
        this.lastTrack = _track;
        // Locked: the arrow stays at heading 0 and the map is rotated by minus the course.
        // Unlocked: the map rotation is left alone and the arrow takes the course.
        if (this.rotationLocked) {
            this.arrowIcon.setHeading(0.0f);
            super.setRotation(-_track);
        } else {
            this.arrowIcon.setHeading(_track);
        }
    }

    public final synchronized void setRotationLocked(boolean locked) {
        this.rotationLocked = locked;
        // Unlocking resets the map rotation to 0. setCourse then reapplies the stored course under
        // the new mode.
        if (!this.rotationLocked) {
            super.setRotation(0.0f);
        }
        setCourse(this.lastTrack);
    }

    public final synchronized void setRoute(TrackPoint[] _track) {
        // Latitudes go into xs and longitudes into ys, the same layout setTargets uses. The last
        // track point becomes currentPoint, the start of the segment drawn by paintRouteTrack.
        PolylineData polylineData = null;
        if (_track != null) {
            TrackPoint point = null;
            double[] xs = new double[_track.length];
            double[] ys = new double[_track.length];
            for (int i = 0; i < _track.length; i++) {
                point = _track[i];
                xs[i] = point.latitude;
                ys[i] = point.longitude;
            }
            this.currentPoint = point;
            polylineData = new PolylineData(xs, ys, 130);
        }
        this.routeTrack = polylineData;
    }

    public final synchronized void setTargets(Waypoint[] waypoints, int index) {
        // A null or empty array clears the target, the markers and the waypoint polyline together.
        if (waypoints == null || waypoints.length == 0) {
            this.target = null;
            this.targets = null;
            this.targetTrack = null;
            return;
        }
        Landmark[] landmarks = new Landmark[waypoints.length];
        double[] xs = new double[waypoints.length];
        double[] ys = new double[waypoints.length];
        for (int i = 0; i < waypoints.length; i++) {
            Coordinate coordinate = waypoints[i].position;
            landmarks[i] = new Landmark(waypoints[i].name, coordinate.latitude, coordinate.longitude, 128);
            xs[i] = coordinate.latitude;
            ys[i] = coordinate.longitude;
        }
        this.targets = landmarks;
        // The polyline visits the waypoints in array order. index picks the current target and
        // must be a valid index into waypoints, or the array access throws.
        this.targetTrack = new PolylineData(xs, ys, 128);
        this.target = landmarks[index];
    }

    public final synchronized void setTarget(Waypoint _target) {
        Landmark[] landMarkArray = null;
        if (_target != null) {
            Coordinate coordinate = _target.position;
            // A single waypoint becomes both the current target and the only marker, and any
            // waypoint polyline is removed.
            this.target = new Landmark(_target.name, coordinate.latitude, coordinate.longitude, 128);
            landMarkArray = new Landmark[]{this.target};
        } else {
            this.target = null;
        }
        this.targets = landMarkArray;
        this.targetTrack = null;
    }

    public final synchronized void setTargets(Waypoint[] waypoints) {
        // Replaces only the markers; the current target and the polyline stay as they were. A null
        // array removes all markers.
        Landmark[] landmarks = null;
        if (waypoints != null) {
            landmarks = new Landmark[waypoints.length];
            for (int i = 0; i < waypoints.length; i++) {
                Coordinate coordinate = waypoints[i].position;
                landmarks[i] = new Landmark(waypoints[i].name, coordinate.latitude, coordinate.longitude, 128);
            }
        }
        this.targets = landmarks;
    }

    private void useMercatorProjection() {
        super.setProjectionMode(5);
    }

    public final int arrowSize() {
        return this.arrowIcon.size;
    }
}
