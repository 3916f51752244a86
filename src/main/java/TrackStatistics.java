/**
 * Builds statistics for a recorded track from successive location fixes: elapsed and moving time,
 * distance, and the highest speed and altitude. addPoint takes each fix in time order and adds the
 * time since the previous point. It keeps the last valid fix through setFix, so the next fix can
 * be measured against it. While tracking is false, points still update the last time and fix but
 * add nothing.
 */
public final class TrackStatistics extends LocationHolder {
    private long lastTime = 0;
    private long totalMillis = 0, movingMillis = 0;

    public double distance = 0;
    public float maxSpeed = 0, maxAltitude = 0;

    public boolean tracking = true;
                
    public final void restore(int totalSeconds, int movingSeconds, double distance, float maxSpeed, float maxAltitude) {
        // Saved values are in seconds and are scaled back to milliseconds.
        this.totalMillis = totalSeconds * 1000;
        this.movingMillis = movingSeconds * 1000;
        this.distance = distance;
        this.maxSpeed = maxSpeed;
        this.maxAltitude = maxAltitude;
    }
    
    // Accessors
    public final int getTotalSeconds() {
        return (int)(totalMillis / 1000);
    }

    public final int getMovingSeconds() {
        return (int)(movingMillis / 1000);
    }

    public final float getAverageMovingSpeed() {
        // Distance per second of moving time: 500 over 100000 ms gives 5.0. With no moving time,
        // the double division gives infinity or NaN.
        return (float)(distance / movingMillis * 1000.0);
    }

    public final float getAverageSpeed() {
        return (float)(distance / totalMillis * 1000.0);
    }
    
    // Public methods
    public final LocationFix addPoint(LocationFix point) {
        // The first point after construction only sets lastTime, because lastTime is 0 until then.
        if (point != null) {                        
            // Check elapsed interval
            if (tracking && lastTime != 0) {
                totalMillis = totalMillis + (point.timestamp - lastTime);
            }                               
        
            if (point.valid) {
                 LocationFix lastFix = fix;
                 Coordinate coordinates = point.coordinates;
                 if (tracking) {
                    // Check moving interval
                    if (lastFix != null) {
                        // Only a non-zero speed counts as moving. A NaN speed also differs from 0,
                        // so it counts too.
                        if (point.speed != 0) {
                            long movingTime = point.timestamp - lastFix.timestamp;
                            this.movingMillis = this.movingMillis + movingTime;
                            distance = distance + coordinates.distanceTo(lastFix.coordinates);
                        }
                    }

                    if (!Float.isNaN(point.speed)) { 
                        maxSpeed = Math.max(point.speed, maxSpeed);
                    }    
                    if (!Float.isNaN(coordinates.altitude)) { 
                        maxAltitude = Math.max(coordinates.altitude, maxAltitude);
                    }
                 }
                 setFix(point);  
            }            
            lastTime = point.timestamp;            
        }        
        return point;
    }
    
    /**
     * lastTime and the stored fix are kept, so the next point is still measured from the previous
     * one.
     */
    public final void reset() {        
        this.totalMillis = 0;
        this.movingMillis = 0;
        this.distance = 0;
        this.maxSpeed = 0;
        this.maxAltitude = 0;
    }
}
