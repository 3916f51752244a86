/**
 * The per-fix pipeline: takes the fixes of the position source, runs each through the services
 * and hands it on to the one listener that is set. The last valid fix is kept as the last known
 * location.
 */
public final class PositionTracker extends LocationHolder implements PointListener {
	public final AlertThresholds proximityAlarm = new AlertThresholds();
	public final SmoothingFilter smoothingFilter = new SmoothingFilter();
	public final TrackRecorder trackLog = new TrackRecorder();
	public final LocationTracker sendPosition = new LocationTracker();
	public final TrackStatistics statistics = new TrackStatistics();
	public final SpeedAlert speedMonitor = new SpeedAlert();
	/** The last state the source reported. */
	public int mode = 0;

	private LocationService engine = null;
	private PointListener listener = null;
	/** Set when a source is attached: its first valid fix registers the alerts for the target. */
	private boolean attached = false;

	public PositionTracker(double latitude, double longitude, float altitude, long timestamp) {
		super(latitude, longitude, altitude, timestamp);
	}

	/** Detaches from the previous source and receives the fixes of the given one, if any. */
	public final synchronized void setEngine(LocationService source) {
		if (engine != null) {
			engine.updateLocation(null, -1, -1, -1);
		}
		engine = source;
		attached = true;
		if (engine != null) {
			engine.updateLocation(this, -1, -1, -1);
		}
	}

	public final void setListener(PointListener pointListener) {
		listener = pointListener;
	}

	public final LocationFix getLastLocation() {
		return fix;
	}

	public final void onPoint(LocationService service, LocationFix point) {
		point = smoothingFilter.apply(point);
		point = speedMonitor.checkSpeed(point);
		point = statistics.addPoint(point);
		point = trackLog.update(point);
		point = sendPosition.process(point);
		point = ProximityAlerts.getInstance().checkFix(point);
		if (point != null && point.valid) {
			setFix(point);
			if (attached) {
				attached = false;
				NavigatorApp.getInstance().refreshDisplay();
			}
		}
		PointListener l = listener;
		if (l != null) {
			l.onPoint(service, point);
		}
	}

	public final void onStateChanged(LocationService service, int state) {
		mode = state;
		PointListener l = listener;
		if (l != null) {
			l.onStateChanged(service, state);
		}
	}
}
