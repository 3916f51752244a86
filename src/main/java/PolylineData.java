/**
 * PolylineData holds the points of a polyline.
 * 
 */

public final class PolylineData
{
	/** the encoded values */
	public byte[] encoded;

	/** the offset of the polyline */
	public int offset;

	/** number of points */
	public int length;

	/** longitude values */
	public double[] xs;

	/** latitude values */
	public double[] ys;

	/**
	 * Creates a new instance of PolylineData from the given values.
	 * @param xs the longitude values
	 * @param ys the latitude values
	 * @param length number of points
	 */
	public PolylineData(final double[] xs, final double[] ys, final int length)
	{
		// The arrays are stored as given; length may be smaller than them. The fields encoded and
		// offset stay null and 0 with this constructor.
		this.xs = xs;
		this.ys = ys;
		this.length = length;
	}
}
