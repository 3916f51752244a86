/**
 * Holds one position fix: coordinates with accuracies, course, speed, timestamp, method and
 * validity. The default constructor sets a fix at 0,0 stamped now, with unknown values as NaN. The
 * copy constructor shares the other fix's coordinates object and rejects null input.
 */
public final class LocationFix {
	private Fields source = null;
	public AccuracyPosition coordinates;
	public float course;
	private String label;
	public float speed;
	public long timestamp;
	public int method;
	public boolean valid;
	
	public LocationFix() {
		this.coordinates = new AccuracyPosition(
				0.0D, 0.0D, Float.NaN, Float.NaN, Float.NaN);
		this.course = Float.NaN;
		this.speed = Float.NaN;
		this.timestamp = System.currentTimeMillis();
	}
	
	public LocationFix(LocationFix other) {
		if (other == null) {
			throw new NullPointerException();
		}
		if (other.coordinates == null) {
			throw new NullPointerException();
		}
		this.source = other.source;
		this.coordinates = other.coordinates;
		this.course = other.course;
		this.label = other.label;
		this.speed = other.speed;
		this.timestamp = other.timestamp;
		this.method = other.method;
		this.valid = other.valid;
	}
}
