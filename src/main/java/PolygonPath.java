/**
 * Clips a path, held as parallel coordinate arrays, against one bound per pass and rewrites xs, ys
 * and count in place. applyClip loads each consecutive pair of points into the shared
 * SegmentClipper and applies the bound chosen by type. When a clipped segment still has extent,
 * its ends go to a PointBuffer, skipping a start equal to the previous end kept in lastPoint. A
 * closed path with two or more points also clips the last-to-first segment, dropping its end when
 * it lands on the first point. clip applies the end, start, min and max bounds in that order. The
 * arrays grow only when the result exceeds count, so they may stay longer than count.
 */
public final class PolygonPath {

    public double[] xs;
    public double[] ys;
    public int count = 0;
    public boolean closed = false;
    private PointBuffer buffer = new PointBuffer();
    private BoundingBox lastPoint = new BoundingBox(0d, 0d);
    private SegmentClipper clipper = new SegmentClipper(0d, 0d, 0d, 0d);

    public PolygonPath(double[] xs, double[] ys) {
        this.xs = xs;
        this.ys = ys;
        this.count = xs.length;
    }


    public final void clipMax(double max) {
        applyClip(max, 0);
    }


    private void clipMin(double min) {
        applyClip(min, 1);
    }


    private void clipStart(double start) {
        applyClip(start, 2);
    }


    private void clipEnd(double end) {
        applyClip(end, 3);
    }


    public final void clip(double end, double min, double start,
        double max) {
        clipEnd(end);
        clipStart(start);
        clipMin(min);
        clipMax(max);
    }


    // type: 0 = max, 1 = min, 2 = start, 3 = end bound
    private void applyClip(double bound, int type) {
        buffer.clear();
        int last = count - 1;
        
        for (int i = 0; i < last; i++) {
            clipper.valueAtStart = xs[i];
            clipper.start = ys[i];
            clipper.valueAtEnd = xs[i + 1];
            clipper.end = ys[i + 1];
            
            switch(type) {
            case 0:
                clipper.clipMaximum(bound);
                break;

            case 1:
                clipper.clipMinimum(bound);
                break;

            case 2:
                clipper.clipValueMaximum(bound);
                break;

            case 3:
                clipper.clipValueMinimum(bound);
                break;
            }
                
            if (clipper.hasExtent()) {
                if (buffer.isEmpty() 
                    || !lastPoint.isAt(
                        clipper.valueAtStart, clipper.start)) {
                    buffer.add(clipper.valueAtStart, clipper.start);
                }

                buffer.add(clipper.valueAtEnd, clipper.end);

                lastPoint.latitude = clipper.valueAtEnd;
                lastPoint.longitude = clipper.end;
            }
        }

        // closing segment from the last point back to the first
        if (hasMultiplePoints() && this.closed) {
            clipper.valueAtStart = xs[last];
            clipper.start = ys[last];
            clipper.valueAtEnd = xs[0];
            clipper.end = ys[0];

            switch(type) {
            case 0:
                clipper.clipMaximum(bound);
                break;

            case 1:
                clipper.clipMinimum(bound);
                break;

            case 2:
                clipper.clipValueMaximum(bound);
                break;

            case 3:
                clipper.clipValueMinimum(bound);
                break;
            }
         
            if (clipper.hasExtent()) {
                if (buffer.isEmpty() 
                    || !lastPoint.isAt(
                        clipper.valueAtStart, clipper.start)) { 
                    buffer.add(clipper.valueAtStart, clipper.start);
                }

                lastPoint.latitude = xs[0];
                lastPoint.longitude = ys[0];
                
                if (!lastPoint.isAt(clipper.valueAtEnd, clipper.end)) {
                    buffer.add(clipper.valueAtEnd, clipper.end); 
                }  
            }
        }

        int size;
        
        if ((size = buffer.size) > count) {
            xs = new double[size];
            ys = new double[size];
        }

        for (int i = 0; i < size; i++) {
            xs[i] = buffer.getX(i);
            ys[i] = buffer.getY(i);
        }
        
        count = size;
    }
    
    public final boolean hasMultiplePoints() {
        if(count > 1) {
            return true;
        } else {
            return false;
        }
    }
}
