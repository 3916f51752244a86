/**
 * A point that records whether it lies within given bounds.
 */
public final class BoundingBox
{
	public double latitude;
	public double longitude;
	public boolean withinBounds;
	
	public BoundingBox(double latitude, double longitude)
	{
		this.latitude = 0;
		this.longitude = 0;
		this.withinBounds = true;
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	public final boolean isAt(double lat, double lng)
	{
		// Exact double comparison, so the point must match to the last bit.
		return (latitude == lat && longitude == lng);
	}
	
	// Marks the point as out of bounds if its longitude exceeds the given one.
	public final void trackMaxY(double lng)
	{
		if (longitude > lng)
		{
			withinBounds = false;
		}
	}
	
	/**
	 * Bounds are inclusive. This only clears withinBounds and never sets it, so one miss stays for
	 * the life of the object.
	 */
	public final void checkWithin(double latMin, double lngMin, double latMax, double lngMax)
	{
		if (latitude < latMin || latitude > latMax ||
			longitude < lngMin || longitude > lngMax)
			withinBounds = false; 
	}
}
