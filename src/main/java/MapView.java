/*
 * Projects points, segments and filled polylines given in degrees of latitude and longitude onto a
 * width by height pixel screen, and draws them and a north arrow through GraphicsHelper. Every
 * draw follows one path. It brings longitude within 180° of projectedCenterX, maps it with
 * Projection scaled by scaleFactor (2 to the power zoomLevel) and scaleRatio, and skips what lies
 * behind (positive depth). It then rotates with the cached cos and sin of rotation, optionally
 * applies the viewport's perspective after clipping, shifts by the center pixel, clips to the
 * screen and rounds to pixels. setSize, setZoomLevel, setProjectionMode, setRotation,
 * setCenterPixel and setCenter each end in updateView, which adjusts the zoom and recomputes the
 * projected center that all drawing reads.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MapView {

    public int  width       =   0;
    public int  height      =   0;
    /**
     * Screen pixel where the projected center lands; every drawn coordinate is shifted by it after
     * rotation and perspective.
     */
    public int  centerX     =   0;
    public int  centerY     =   0;
    public int  viewHeight  =   0;
    /**
     * Screen diagonal in pixels, for example 400 for a 240 by 320 screen; drawMarker uses it as a
     * per-axis cull limit before rotation.
     */
    public int  maxRadius   =   0;

    public float   zoomLevel    = 0.0f;
    /**
     * Always 2 to the power zoomLevel, kept in step by updateScaleFactor; zoom 3 gives 8.
     */
    private float  scaleFactor   = 1.0f;
    public float   rotation      = 0.0f;
    /**
     * Cosine and sine of rotation in degrees, cached by setRotation and read by the rotation
     * helpers, the draw methods and the pan methods.
     */
    private double cosRotation   = 1.0;
    private double sinRotation   = 0.0;


    public double centerLatitude  = 0.0;
    public double centerLongitude = 0.0;
    /**
     * Center used for projecting, set only by updateView: the longitude is copied from
     * centerLongitude, and the latitude is centerLatitude moved off the poles and, at very high
     * zoom, shifted further by solveInverse.
     */
    private double projectedCenterY = 0.0;
    private double projectedCenterX = 0.0;

    private HeadingArrow northArrow = new HeadingArrow(16);

    private Projection projection = new Projection();

    public boolean perspective = false;

    private double defaultLatitudeSpan = 500;
    private double defaultLongitudeSpan = 30;

    /**
     * Multiplies every screen scale; with the factor 360 in screenX it gives about 256 pixels per
     * forwardX unit at zoom 0.
     */
    public double scaleRatio = 0.7111111111111111;

    public SignalModel viewport = new SignalModel(defaultLatitudeSpan, defaultLongitudeSpan);

    public GraphicsHelper renderer = new GraphicsHelper();


    public MapView(int width, int height) {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException();
        this.width = width;
        this.height = height;
        // Only the constructor puts the center on the middle pixel; setSize leaves centerX and
        // centerY as they are.
        centerX = width / 2;
        centerY = height / 2;
        viewHeight = height;
        zoomLevel = 0.0f;
        scaleFactor = 1.0f;
        projection.setMode(0);
        updateMaxRadius();
        northArrow.viewport = viewport;
        northArrow.circled = true;
        northArrow.compactStyle = true;
        // Adjusts the zoom and fills the projected center so the first draw sees a consistent
        // state.
        updateView();
    }


    public final synchronized void setSize(int width, int height) {
        if (width <= 0 || height <= 0)
            throw new IllegalArgumentException();
        this.width = width;
        this.height = height;
        // centerX and centerY are not changed here; setCenterPixel moves them.
        viewHeight = height;
        updateMaxRadius();
        updateView();
    }

    public synchronized void setPerspective(boolean perspective) {
        this.perspective = perspective;
    }

    public final int getProjectionMode() {
        return projection.mode;
    }

    public final synchronized void setProjectionMode(int val) {
        projection.setMode(val);
        updateView();
    }


    public final synchronized void setCenterPixel(int x, int y) {
        // Zero is rejected along with negatives, so the center pixel never sits on the left or top
        // edge.
        if (x <=0 || y <= 0)
            throw new IllegalArgumentException();
        this.centerX = x;
        this.centerY = y;
        updateView();
    }

    public final void updateMaxRadius() {
        maxRadius = (int)TrigMath.hypot(width, height);
    }


    public synchronized void setZoomLevel(float zoom) {
        this.zoomLevel = zoom;
        // scaleFactor is updated before updateView, because updateView tests the zoom limits
        // against it and may change zoomLevel again.
        updateScaleFactor(zoom);
        updateView();
    }

    private void updateScaleFactor(float f) {
        scaleFactor = (float)TrigMath.pow(2.0, f);
    }


    public final synchronized void setMarkerSelected(Landmark lct) {
        if (lct != null)
            (new Landmark[1])[0] = lct;
    }


    /**
     * Standard 2D rotation by rotation degrees; with rotation 90, the point (1, 0) becomes (0, 1)
     * through rotateX and rotateY.
     */
    public final double rotateX(double x, double y) {
        return x*cosRotation - y*sinRotation;
    }

    public final double rotateY(double x, double y) {
        return x*sinRotation + y*cosRotation;
    }

    /**
     * Screen y grows downward, so y is negated on the way into the viewport, and perspectiveY
     * negates the result back.
     */
    public final double perspectiveX(double x, double y) {
        return viewport.projectX(x, -y);
    }

    public final double perspectiveY(double y) {
        return -viewport.projectY(-y);
    }

    public final synchronized void setRotation(float rot) {
        if(Float.isNaN(rot))
        {
           // A NaN would make cosRotation and sinRotation NaN, so it is treated as no rotation.
           rot = 0.0f;
        }
        this.rotation = rot;
        cosRotation = Math.cos(Math.toRadians(rotation));
        sinRotation = Math.sin(Math.toRadians(rotation));
        updateView();
    }


    public final double planarOf(double phi) {
        return projection.toPlanar(phi);
    }

    /**
     * Arguments are latitude then longitude. forwardX is scaled by 360 times scaleFactor times
     * scaleRatio (about 256 pixels per unit at zoom 0), and ceil rounds up.
     */
    public final double screenX(double lat, double lon) {
        return Math.ceil(
                projection.forwardX(lat, lon, projectedCenterY, projectedCenterX)
                * scaleFactor * 360.0 * scaleRatio);
    }

    /**
     * Negated because screen y grows downward; the vertical scale uses 180 where screenX uses 360.
     */
    public final double screenY(double lat, double lon) {
        return
                - Math.ceil(
                  projection.forwardY(lat, lon, projectedCenterY, projectedCenterX)
                  * scaleFactor * 180.0 * scaleRatio);
    }

    /**
     * A positive value marks the hidden side. forwardDepth is 0 outside modes 16 and 17, so those
     * other modes hide nothing.
     */
    public final double depth(double lat, double lon) {
        return
                - Math.ceil(
                  projection.forwardDepth(lat, lon, projectedCenterY, projectedCenterX)
                  * scaleFactor * 180.0 * scaleRatio);
    }

    public final void drawNorthArrow(Graphics g) {
        northArrow.setHeading(rotation);
        northArrow.perspective = perspective;
        final int cx = northArrow.size / 2;
        final int cy = northArrow.size / 2;
        // X, Y is the arrow's center, 4 pixels in from the left edge and up from viewHeight; each
        // draw starts half the arrow size up and to the left of it.
        final int X = cx + 4;
        final int Y = viewHeight - cy - 4;
        g.setColor(0xc0c0c0);
        // one-pixel halo drawn around the arrow
        int[] offsets = {-1, -1, 1, 1};
        // Indexes i and (i + 1) % 4 pick the offset pairs (-1,-1), (-1,1), (1,1) and (1,-1), the
        // four diagonal neighbours, before the black arrow goes on top.
        for (int i = 0; i < offsets.length; i++)
            northArrow.draw(g, X - cx + offsets[i], Y - cy + offsets[(i + 1) % 4]);
        g.setColor(0x000000);
        northArrow.draw(g, X - cx, Y - cy);
    }

    public final void drawMarker(Graphics g, Landmark landmark) {
        double x = 0, y = 0;
        double longitude = landmark.longitude;
        // Wraps the longitude to within 180° of the center. With center 170 and landmark -175 the
        // difference is -345, so 360 is added, giving 185, which lies 15° east.
        if (longitude - projectedCenterX >=  180.0)
            longitude -= 360.0;
        if (longitude - projectedCenterX < -180.0)
            longitude += 360.0;
        if (depth(landmark.latitude, longitude) > 0.0) {
            return;
        }
        x = screenX(landmark.latitude, longitude);
        y = screenY(landmark.latitude, longitude);
        if (x >= maxRadius || x <= -maxRadius || y >= maxRadius || y <= -maxRadius)
            return;
        // From here on, b.latitude and b.longitude carry the screen x and y.
        BoundingBox b = new BoundingBox(x, y);
        if (rotation != 0.0f) {
            double q = x;
            x = rotateX(x, y);
            // q keeps the unrotated x, because rotateY needs it after x has been overwritten.
            y = rotateY(q, y);
            b.latitude = x;
            b.longitude = y;
        }
        if (perspective) {
            // With perspective on, points are tested against 0.9 of the viewport scale before
            // projection, and withinBounds below drops those that fail.
            double minX = viewport.scale * 0.9;
            b.trackMaxY(minX);
        }
        if (!b.withinBounds) {
            return;
        }
        if (perspective) {
            b.latitude = perspectiveX(b.latitude, b.longitude);
            b.longitude = perspectiveY(b.longitude);
        }
        // The shift to the center pixel comes after rotation and perspective, because both work
        // around the origin.
        b.latitude += centerX;
        b.longitude += centerY;
        b.checkWithin(0.0, 0.0, width, height);
        if (!b.withinBounds) {
            return;
        }
        x = b.latitude;
        y = b.longitude;
        renderer.drawLabel(
                g,
                (int)TrigMath.round(x), (int)TrigMath.round(y),
                landmark.name,
                landmark.category
                );
    }

    public final void drawSegment(Graphics g, CoordinateBounds b) {
        // Latitudes come from b.x1 and b.x2, longitudes from b.y1 and b.y2. Below, x1 and y1 hold
        // the start and end latitudes, x2 and y2 the screen x, and z1 and z2 the screen y of each
        // end.
        double lon1  = b.y1;
        double lon2  = b.y2;
        double x1    = b.x1;
        double y1    = b.x2;
        double avg   = (lon1 + lon2) / 2.0;
        // A segment spanning more than 180° has one end moved by 360°. For -175 and 170 the
        // average -2.5 is negative, so lon1 becomes 185 and the pair spans 15°.
        if (Math.abs(lon1 - lon2) > 180.0) {
            if (avg < 0)
                lon1 += 360.0;
            else
                lon2 -= 360.0;
            avg   = (lon1 + lon2) / 2.0;
        }
        // Both ends shift together so the midpoint lies within 180° of the center longitude.
        if (avg - projectedCenterX >=  180.0) {
            lon1 -= 360.0;
            lon2 -= 360.0;
        }
        else if (avg - projectedCenterX < -180.0) {
            lon1 += 360.0;
            lon2 += 360.0;
        }
        double x2 = screenX(x1, lon1);
        double y2 = screenX(y1, lon2);
        
        double z1 = screenY(x1, lon1);
        double z2 = screenY(y1, lon2);
        
        double w1 = depth(x1, lon1);
        double w2 = depth(y1, lon2);
        // A segment is dropped only when both ends are behind; one hidden end still lets it draw.
        if (w1 > 0.0 && w2 > 0.0) {

            return;
        }
        SegmentClipper l = new SegmentClipper(x2, z1, y2, z2);
        if (!l.hasExtent()) {
            return;
        }
        // Rotation is skipped when zero or NaN; d1 and d2 keep the unrotated x for the y formulas.
        if (rotation == 0.0f || Float.isNaN(rotation))
            ;
        else {
            double d1 = x2;
            l.valueAtStart = rotateX(x2, z1);
            l.start = rotateY(d1, z1);
            double d2 = y2;
            l.valueAtEnd = rotateX(y2, z2);
            l.end = rotateY(d2, z2);
        }
        if (perspective) {
            double maxW = viewport.scale * 0.9;
            l.clipMaximum(maxW);
        }
        if (!l.hasExtent()) {
            return;
        }
        if (perspective) {
            l.valueAtStart = perspectiveX(l.valueAtStart, l.start);
            l.start = perspectiveY(l.start);
            l.valueAtEnd = perspectiveX(l.valueAtEnd, l.end);
            l.end = perspectiveY(l.end);
        }
        l.valueAtStart += centerX;
        l.start += centerY;
        l.valueAtEnd += centerX;
        l.end += centerY;
        // The screen clip works in pixel coordinates, after the center shift.
        l.clipToBox(0.0, 0.0, width, height);
        if (!l.hasExtent()) {
            return;
        }
        x1 = l.valueAtStart;
        z1 = l.start;
        y1 = l.valueAtEnd;
        z2 = l.end;
        renderer.drawColoredLine(
                g,
                (int)TrigMath.round(x1), (int)TrigMath.round(z1),
                (int)TrigMath.round(y1), (int)TrigMath.round(z2),
                b.kind
                );
    }

    /**
     * A polyline of n points draws n - 1 segments, each wrapped and clipped on its own. xs holds
     * latitudes and ys longitudes, and les.length is passed as the kind. With fewer than two
     * points nothing is drawn.
     */
    public final void drawPolyline(Graphics g, PolylineData les) {
        double[] xs = les.xs;
        double[] ys = les.ys;
        for (int i = 0; i < xs.length - 1; i++)
            drawSegment(g,
                new CoordinateBounds(
                    xs[i],
                    ys[i],
                    xs[i + 1],
                    ys[i + 1],
                    les.length
                )
            );
    }

    /**
     * Unlike drawPolyline, the whole ring moves by one shift taken from the midpoint of its
     * longitude range. Here y[] collects screen x and x[] screen y. An empty ys throws at ys[0],
     * and xs must be at least as long as ys.
     */
    public final void drawFilledPolyline(Graphics g, PolylineData p) {
        double[] xs = p.xs;
        double[] ys = p.ys;
        double[] y = new double[ys.length];
        double[] x = new double[xs.length];
        double minY = ys[0];
        double maxY = ys[0];
        for (int i = 0; i < y.length; i++) {
            x[i] = screenY(xs[i], ys[i]);
            minY = Math.min(minY, ys[i]);
            maxY = Math.max(maxY, ys[i]);
        }
        double avg = (minY + maxY) / 2.0;
        // The test here is strict, so a midpoint exactly 180° east stays unshifted, while
        // drawMarker and drawSegment shift at exactly 180°.
        if (avg - projectedCenterX > 180.0) {
            for (int i = 0; i < y.length; i++)
                y[i] = screenX(xs[i], ys[i] - 360.0);
        }
        else if (avg - projectedCenterX < -180.0) {
            for (int i = 0; i < y.length; i++)
                y[i] = screenX(xs[i], ys[i] + 360.0);
        }
        else
            for (int i = 0; i < y.length; i++)
                y[i] = screenX(xs[i], ys[i]);
        if (rotation != 0.0f && !Float.isNaN(rotation))
            for (int i = 0; i < y.length; i++) {
                // minX only saves the unrotated screen x for rotateY.
                double minX = y[i];
                y[i] = rotateX(y[i], x[i]);
                x[i] = rotateY(minX, x[i]);
            }
        PolygonPath path = new PolygonPath(y, x);
        path.closed = true;
        if (perspective) {
            double maxWidth = viewport.scale * 0.9;
            path.clipMax(maxWidth);
        }
        // After the perspective clip, the ring needs more than one point to continue.
        if (!path.hasMultiplePoints()) {
            return;
        }
        if (perspective) {
            for (int i = 0; i < path.count; i++) {
                path.xs[i] = perspectiveX(path.xs[i], path.ys[i]);
                path.ys[i] = perspectiveY(path.ys[i]);
            }
        }
        for (int i = 0; i < path.count; i++) {
            path.xs[i] += centerX;
            path.ys[i] += centerY;
        }
        path.clip(0.0, 0.0, width, height);
        if (!path.hasMultiplePoints()) {
            return;
        }
        final int length = path.count;
        int[] xs2 = new int[length];
        int[] ys2 = new int[length];
        for (int i = 0; i < length; i++) {
            xs2[i] = (int)TrigMath.round(path.xs[i]);
            ys2[i] = (int)TrigMath.round(path.ys[i]);
        }
        // p.length is passed as the fill kind, as in drawPolyline.
        renderer.fillPolygonColored(g, xs2, ys2, p.length);
    }

    /**
     * Converts pixels to ground distance at the projected center latitude. planarOf gives the
     * cosine of that latitude in modes 0 and 5 and 1 otherwise, and metersToPixels is the rounded
     * inverse.
     */
    public final double pixelsToMeters(int pixels) {
        return pixels * 111319.49079327357 / scaleFactor
                * planarOf(projectedCenterY) * scaleRatio;
    }

    public final int metersToPixels(double meters) {
        return (int)TrigMath.round(meters / 111319.49079327357
                * scaleFactor / planarOf(projectedCenterY)
                / scaleRatio);
    }

    public final void updateView()
    {
        // zoom in while the world is narrower than the view, out while a pixel spans under a meter
        while (Math.min(width, height) / 2 > 360.0f * scaleFactor * scaleRatio)
        {
            // Zoom steps start from the rounded level. On a 240 by 320 screen at zoom -2, 120
            // exceeds about 64 (360 times 0.25 times scaleRatio), so zoom becomes -1, where about
            // 128 ends the loop.
            zoomLevel = TrigMath.round(zoomLevel) + 1;
            updateScaleFactor(zoomLevel);
        }
        while (zoomLevel > 0.0f && pixelsToMeters(width / 2) < 1.0)
        {
            zoomLevel = TrigMath.round(zoomLevel) - 1;
            updateScaleFactor(zoomLevel);
        }
        double latitude = centerLatitude;
        // At a pole the center is pulled in by one pixel of the shorter side. In mode 0 at zoom 0
        // with 240 pixels that is about 0.0059 units, giving a latitude near 89.47.
        double pixelSpan = 1.0 / Math.min(width, height) / scaleFactor / scaleRatio;
        if (latitude >= 90.0)
            latitude = projection.solveInverse(0, -pixelSpan, +90.0, 0);
        else if (latitude <= -90.0)
        {
            latitude = projection.solveInverse(0, pixelSpan, -90.0, 0);
        }
        projectedCenterY = latitude;
        // Pixels per meter over the width. Above 1, one meter is wider than the screen, and the
        // latitude moves by an eighth of that: down when north of the equator, up otherwise.
        double meterSpan = (double)metersToPixels(1)/width;
        if (meterSpan > 1.0) {
            if (projectedCenterY > 0)
                latitude = projection.solveInverse(0, -meterSpan / 8, projectedCenterY, 0);
            else
                latitude = projection.solveInverse(0, meterSpan / 8, projectedCenterY, 0);
            projectedCenterY = latitude;
        }
        projectedCenterX = centerLongitude;
    }

    public final synchronized void zoomIn() {
        setZoomLevel( TrigMath.round(zoomLevel) + 1 );
    }

    public final synchronized void zoomOut() {
        setZoomLevel( TrigMath.round(zoomLevel) - 1 );
    }

    public synchronized void setCenter(double lat, double lon) {
        // Clamps latitude to ±90 and wraps longitude into [-180, 180); 190 becomes -170 and 180
        // becomes -180.
        lat = Math.max(-90.0, Math.min(90.0, lat));
        while (lon >= 180.0)
            lon -= 360.0;
        while (lon < -180.0)
            lon += 360.0;
        centerLatitude = lat;
        centerLongitude = lon;
        updateView();
    }

    public final synchronized void panLeft() {
        // With rotation 0, dx is 0 and dy is the unit. In mode 0 at zoom 0, panLeft therefore
        // raises latitude by 90 × 0.25 = 22.5°, and inverseLongitude returns the longitude
        // unchanged because dx is 0.
        double unit = scaleUnit();
        double dx = -sinRotation * unit;
        double dy =  cosRotation * unit;
        setCenter(
                projection.solveInverse( dx, dy, projectedCenterY, projectedCenterX),
                projection.inverseLongitude(   dx, dy, projectedCenterY, projectedCenterX));
    }

    public final synchronized void panRight() {
        double unit = scaleUnit();
        double dx =  sinRotation * unit;
        double dy = -cosRotation * unit;
        setCenter(
                projection.solveInverse( dx, dy, projectedCenterY, projectedCenterX),
                projection.inverseLongitude(   dx, dy, projectedCenterY, projectedCenterX));
    }

    public final synchronized void panUp() {
        double unit = scaleUnit();
        // Halving dx keeps the step in degrees equal on both axes, because longitude offsets are
        // read in units of 180° and latitude in 90°; in mode 0 at zoom 0, panUp adds 0.125 × 180 =
        // 22.5° of longitude.
        double dx = (cosRotation * unit) / 2;
        double dy = (sinRotation * unit);
        setCenter(
                projection.solveInverse( dx, dy, projectedCenterY, projectedCenterX),
                projection.inverseLongitude(   dx, dy, projectedCenterY, projectedCenterX));
    }

    public final synchronized void panDown() {
        double unit = scaleUnit();
        double dx = (-cosRotation * unit) / 2;
        double dy = (-sinRotation * unit);
        setCenter(
                projection.solveInverse( dx, dy, projectedCenterY, projectedCenterX),
                projection.inverseLongitude(   dx, dy, projectedCenterY, projectedCenterX));
    }

    public final synchronized void panByPixels(int x, int y) {
        // Turns rotated pixel offsets into projection units. y is doubled because screenY scales
        // by 180 where screenX scales by 360, so both axes can share one divisor.
        double dx = (cosRotation * x             - sinRotation * 2 * y)
                / (360.0f * scaleFactor * scaleRatio);
        double dy = (sinRotation * x + cosRotation * 2 * y)
                / (360.0f * scaleFactor * scaleRatio);
        setCenter(
                projection.solveInverse( dx, dy, projectedCenterY, projectedCenterX),
                projection.inverseLongitude(   dx, dy, projectedCenterY, projectedCenterX));
    }

    private double scaleUnit() {
        // Gives 0.25 at zoom 0 and 0.0625 at zoom 2.
        return (1.0 / scaleFactor) / 4.0;
    }

}
