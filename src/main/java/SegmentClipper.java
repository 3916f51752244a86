/**
 * Holds one segment as two endpoints, each pairing a value with a position (valueAtStart with
 * start, valueAtEnd with end). It clips the segment in place against bounds by linear
 * interpolation. clipMinimum and clipMaximum bound the position, the clipValue methods bound the
 * value, and clipToBox applies all four in turn. A segment lying wholly outside a bound collapses
 * onto its start point, and hasExtent then reports false.
 */
public final class SegmentClipper {
    public double valueAtStart = 0.0;
    public double start = 0.0;
    
    public double valueAtEnd = 0.0;
    public double end = 0.0;

  /**
   * The x arguments become the values and the y arguments the positions.
   */
  public SegmentClipper(double sx, double sy, double ex, double ey) {
    this.valueAtStart = sx;
    this.valueAtEnd = ex;
    this.start = sy;
    this.end = ey;
  }
  
  public final void clipMinimum(double minimum) {
    if (this.start >= minimum && this.end >= minimum)
      return; 
    // Both ends are out of range, so the end is moved onto the start, leaving a zero-length
    // segment.
    if (this.start < minimum && this.end < minimum) {
      this.valueAtEnd = this.valueAtStart;
      this.end = this.start;
      return;
    } 
    if (!hasExtent())
      return; 
    // Value where the segment meets the bound; for start 0, end 10, values 0 to 100 and minimum 4,
    // it gives 40, and the start becomes (40, 4).
    double interpolated = this.valueAtStart + ((this.valueAtEnd - this.valueAtStart) * (minimum - this.start)) / (this.end - this.start);
    // Only the endpoint lying below the bound is moved; the other one is kept as it is.
    if (minimum > this.start) {
      this.start = minimum;
      this.valueAtStart = interpolated;
      return;
    } 
    this.end = minimum;
    this.valueAtEnd = interpolated;
  }
  
  public final void clipMaximum(double maximum) {
    if (this.start <= maximum && this.end <= maximum)
      return; 
    if (this.start > maximum && this.end > maximum) {
      this.valueAtEnd = this.valueAtStart;
      this.end = this.start;
      return;
    } 
    if (!hasExtent())
      return; 
    double interpolated = this.valueAtStart + ((this.valueAtEnd - this.valueAtStart) * (maximum - this.start)) / (this.end - this.start);
    if (maximum < this.start) {
      this.start = maximum;
      this.valueAtStart = interpolated;
      return;
    } 
    this.end = maximum;
    this.valueAtEnd = interpolated;
  }
  
  public final void clipValueMaximum(double maximum) {
    if (this.valueAtStart <= maximum && this.valueAtEnd <= maximum)
      return; 
    if (this.valueAtStart > maximum && this.valueAtEnd > maximum) {
      this.valueAtEnd = this.valueAtStart;
      this.end = this.start;
      return;
    } 
    if (!hasExtent())
      return; 
    // Solves for the position where the value equals the bound; for values 0 to 100, positions 0
    // to 10 and maximum 60, it gives 6.
    double interpolated = this.start + ((this.end - this.start) * (maximum - this.valueAtStart)) / (this.valueAtEnd - this.valueAtStart);
    if (maximum < this.valueAtStart) {
      this.valueAtStart = maximum;
      this.start = interpolated;
      return;
    } 
    this.valueAtEnd = maximum;
    this.end = interpolated;
  }
  
  public final void clipValueMinimum(double minimum) {
    if (this.valueAtStart >= minimum && this.valueAtEnd >= minimum)
      return; 
    if (this.valueAtStart < minimum && this.valueAtEnd < minimum) {
      this.valueAtEnd = this.valueAtStart;
      this.end = this.start;
      return;
    } 
    if (!hasExtent())
      return; 
    double interpolated = this.start + ((this.end - this.start) * (minimum - this.valueAtStart)) / (this.valueAtEnd - this.valueAtStart);
    if (minimum > this.valueAtStart) {
      this.valueAtStart = minimum;
      this.start = interpolated;
      return;
    } 
    this.valueAtEnd = minimum;
    this.end = interpolated;
  }
  
  /**
   * The first and third arguments bound the value and the second and fourth bound the position;
   * each step clips the result of the one before.
   */
  public final void clipToBox(double minStart, double minEnd, double maxStart, double maxEnd) {
    clipValueMinimum(minStart);
    clipValueMaximum(maxStart);
    clipMinimum(minEnd);
    clipMaximum(maxEnd);
  }
  
  /**
   * True if the segment differs in either coordinate, so a collapsed segment reports false.
   */
  public final boolean hasExtent() {
    return (this.valueAtStart != this.valueAtEnd || this.start != this.end);
  }
}
