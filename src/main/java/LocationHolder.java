/**
 * LocationHolder is a container for a location fix
 * 
 */

public class LocationHolder
{
	/** the fix describing this position */
	public LocationFix fix = null;

	/** Creates a new instance of LocationHolder */
	public LocationHolder()
	{
	}

	/** Creates a new instance of LocationHolder */
	public LocationHolder(final double latitude, final double longitude, final float altitude, final long timestamp)
	{
		// The built fix is passed through setFix, so this constructor stores a new LocationFix
		// like every other caller does.
		setFix(createFix(latitude, longitude, altitude, timestamp));
	}


	/**
	 * Set the fix to a copy of the given one.
	 * @param fix the single location to hold
	 */
	public final void setFix(final LocationFix fix)
	{
		// Holds a new LocationFix built from the argument, not the argument itself.
		this.fix = new LocationFix(fix);
	}

	/**
	 * Create a valid fix from the given values.
	 * @return the new fix
	 */
	private static LocationFix createFix(final double latitude, final double longitude, final float altitude, final long timestamp)
	{
		LocationFix fix = new LocationFix();

		fix.coordinates.setLatitude(latitude);
		fix.coordinates.setLongitude(longitude);
		fix.coordinates.altitude = altitude;
		// The fix is built at rest with course and speed 0, and it is marked valid.
		fix.course = 0f;
		fix.speed = 0f;
		fix.timestamp = timestamp;
		fix.valid = true;

		return fix;
	}
}
