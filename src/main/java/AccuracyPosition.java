/** A location object with horizontal and vertical accuracy information.
 */
public final class AccuracyPosition extends Coordinate {
  
  /** The horizontal accuracy of the location. */
  public float horizontalAccuracy;
  
  /** The vertical accuracy of the location. */
  public float verticalAccuracy;
  
  public AccuracyPosition(double latitude, double longitude,
      float altitude, float horizontalAccuracy,
      float verticalAccuracy) {
    super(latitude, longitude, altitude);
    setHorizontalAccuracy(horizontalAccuracy);
    setVerticalAccuracy(verticalAccuracy);
  }
  
  /**
   * Only negative values throw, so zero is accepted; NaN also passes because any comparison with
   * NaN is false.
   */
  public final void setHorizontalAccuracy(float horizontalAccuracy) {
    if (horizontalAccuracy < 0) {
      throw new IllegalArgumentException("Horizontal accuracy has to be larger than 0," +
          " it was set to: " + horizontalAccuracy);
    }
    // The field is assigned only after the check, so a rejected value leaves the previous accuracy
    // in place.
    this.horizontalAccuracy = horizontalAccuracy;
  }
  
  /**
   * Same rule as the horizontal setter: negatives throw, while zero and NaN are stored.
   */
  public final void setVerticalAccuracy(float verticalAccuracy) {
    if (verticalAccuracy < 0) {
      throw new IllegalArgumentException("Vertical accuracy has to be larger than 0," +
          " it was set to: " + verticalAccuracy);
    }
    this.verticalAccuracy = verticalAccuracy;
  }
  
}
