// Stand-in for the phone's JSR-179 location API: one fix, as made by the stand-in
// LocationProvider from a line of its data file. Speed (m/s) and course (degrees) are NaN
// when the line does not give them.
package javax.microedition.location;

public class Location {
    /** The fix comes from a (here: recorded) satellite receiver. */
    public static final int MTE_SATELLITE = 0x00000001;

    private QualifiedCoordinates coordinates;
    private float speed;
    private float course;
    private long timestamp;

    Location(QualifiedCoordinates coordinates, float speed, float course, long timestamp) {
        this.coordinates = coordinates;
        this.speed = speed;
        this.course = course;
        this.timestamp = timestamp;
    }

    public boolean isValid() {
        return coordinates != null;
    }

    public QualifiedCoordinates getQualifiedCoordinates() {
        return coordinates;
    }

    public float getSpeed() {
        return speed;
    }

    public float getCourse() {
        return course;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getLocationMethod() {
        return MTE_SATELLITE;
    }
}
