/**
 * A landmark with a name, a location and a category.
 */
public final class Landmark 
{
	/** The name of the landmark */
	public String name;
	/** The latitude of the landmark */
	public double latitude;
	/** The longitude of the landmark */
	public double longitude;
        
        /** The category of the landmark */
        public int category;

	/**
	 * Create a new landmark. The parameters specified are not checked for correctness.
	 * @param name The name of the landmark.
	 * @param latitude The latitude of the landmark.
	 * @param longitude The longitude of the landmark.
	 * @param category The category of the landmark.
	 */
        public Landmark(String name, double latitude, double longitude, int category)
	{
		// Plain data holder. The fields stay public so callers read and change them without
		// accessors.
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
                this.category = category;
	}
}
