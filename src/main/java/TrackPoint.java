/**
 * Represents a single location fix from a previously recorded track.
 */
public final class TrackPoint {

  public long time = 0;                  // Fix time.

  public double latitude  = Double.NaN;  // Latitude (degrees, [-90, 90]).
  public double longitude = Double.NaN;  // Longitude (degrees).
  public float  altitude  = Float.NaN;   // Altitude.

  /**
   * Creates a point with the given parameters.
   *
   * @param latitude
   *  The latitude to use.
   * @param longitude
   *  The longitude to use.
   * @param altitude
   *  The altitude to use.
   * @param time
   *  The time of the track point.
   */
  public TrackPoint(double latitude, double longitude, float altitude, long time) {
    this.time = time;

    setLatitude(latitude);
    setLongitude(longitude);
    setAltitude(altitude);
    this.time = time;
  }

  //---------------------------------------------------------

  /**
   * Convenience method for limiting the altitude precision; sets the
   * value of the <code>altitude</code> field. Values are rounded to the
   * nearest integer.
   *
   * @param alt
   *  The new altitude
   */
  private void setAltitude(float alt) {
    // This rounds half up: 12.5 becomes 13 and -12.5 becomes -12.
    altitude = (float) Math.floor(alt + 0.5);
  }

  /**
   * Convenience method for setting the latitude; sets the value of the
   * <code>latitude</code> field. The latitude must be within
   * [-90, 90], else an IllegalArgumentException is thrown.
   *
   * @param lat
   *  The new latitude
   */
  private void setLatitude(double lat) {
    // NaN passes this check because every comparison with NaN is false.
    if(lat < -90.0d || lat > 90.0d) {
      throw new IllegalArgumentException();
    }
    latitude = lat;
  }

  /**
   * Convenience method for setting the longitude; sets the value of
   * the <code>longitude</code> field. Throws an IllegalArgumentException
   * if the longitude is outside [-180, 180].
   *
   * @param lon
   *  The new longitude
   */
  private void setLongitude(double lon) {
    if(lon < -180.0d || lon > 180.0d) {
      throw new IllegalArgumentException();
    }
    longitude = lon;
  }

  //---------------------------------------------------------

  // Override
  public final int hashCode() {
    // Each field is hashed through its boxed type, and the altitude float is widened to double
    // first. The sums are divided with integer division.
    int result = 0;
    result += new Double(latitude).hashCode();
    result += new Double(longitude).hashCode();
    result += new Double(altitude).hashCode();
    result /= 3;

    result += (new Long(time)).hashCode();
    result /= 2;
    return result;
  }

  public final boolean equals(Object object) {
    if(!(object instanceof TrackPoint)) {
      return false;
    }

    if(this == object)  {
      return true;
    }

    TrackPoint tp = (TrackPoint) object;
    // Fields are compared with ==, so a point holding NaN equals only itself.
    return ((latitude == tp.latitude)
            && (longitude == tp.longitude)
            && (altitude == tp.altitude)
            && (time == tp.time));
  }

}
