/*
 * Adapts the platform JSR-179 LocationProvider into the app's LocationService as a lazily created
 * singleton. The provider, current listener and running flag are static and shared by every
 * caller. start registers the instance, marks it running and reports its state. stop reports
 * out-of-service and detaches the provider listener. Provider callbacks are turned into
 * LocationFix objects through toPoint and passed to the registered PointListener.
 */
import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

public final class InternalLocationService extends LocationService {
	private static LocationService instance = null;
	private static LocationProvider provider = null;
	private static PointListener listener = null;
	private static boolean running = false;
	
	public static synchronized LocationService getInstance()
			throws FetchTimeoutException {
		if (instance == null) {
			try {
				// A null criteria asks for any available provider. On failure, instance stays
				// null, so the next call tries again.
				provider = LocationProvider.getInstance(null);
			} catch (LocationException ex) {
				ex.printStackTrace();
				throw new FetchTimeoutException(ex.getMessage());
			}
			instance = new InternalLocationService();
		}
		return instance;
	}
	
	public static void stop() {
		running = false;
		if (listener != null && instance != null) {
			try {
				// 3 matches LocationProvider.OUT_OF_SERVICE. It is reported while the listener is
				// still set, because the updateLocation call below clears it.
				listener.onStateChanged(instance, 3);
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		try {
			if (getInstance() != null) {
				// A null listener clears the provider's listener and the static one. Each -1
				// selects the provider's default interval, timeout and max age.
				getInstance().updateLocation(null, -1, -1, -1);
			}
		} catch (Exception ex) {
		}
	}
	
	public static void start() throws FetchTimeoutException {
		setProvider(getInstance());
		running = true;
		// Only a listener registered earlier through updateLocation gets this initial state.
		if (listener != null && instance != null) {
			try {
				listener.onStateChanged(
						instance, instance.getState());
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
	}
	
	public final LocationFix getLastFix() {
		return toPoint(LocationProvider.getLastKnownLocation());
	}
	
	/**
	 * Returns null for a null location. Otherwise it copies every field, including the coordinate
	 * accuracies.
	 */
	private static LocationFix toPoint(Location location) {
		if (location != null) {
			LocationFix point = new LocationFix();
			point.course = location.getCourse();
			point.method = location.getLocationMethod();
			point.speed = location.getSpeed();
			point.timestamp = location.getTimestamp();
			point.valid = location.isValid();
			QualifiedCoordinates qc = location.getQualifiedCoordinates();
			point.coordinates =
				new AccuracyPosition(qc.getLatitude(),
						qc.getLongitude(),
						qc.getAltitude(),
						qc.getHorizontalAccuracy(),
						qc.getVerticalAccuracy());
			return point;
		}
		return null;
	}
	
	public final int getState() {
		// While not running, an AVAILABLE provider is reported as 2, which is
		// TEMPORARILY_UNAVAILABLE.
		if (!running && provider.getState() == LocationProvider.AVAILABLE) {
			return 2;
		}
		return provider.getState();
	}
	
	public final void updateLocation(final PointListener newListener,
			int interval, int timeout, int maxage) {
		// Replaces both the static listener and the provider registration. A null listener
		// unregisters.
		listener = newListener;
		provider.setLocationListener(newListener == null ? null : new LocationListener() {
			public LocationService service = null;
			public PointListener listener = null;
			
			{
				this.service = InternalLocationService.this;
				this.listener = newListener;
			}
			
			public final void locationUpdated(
					LocationProvider provider, Location location) {
				if (this.listener != null) {
					try {
						this.listener.onPoint(this.service,
								InternalLocationService.toPointFrom(
										InternalLocationService.this, location));
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}
			
			public final void providerStateChanged(
					LocationProvider provider, int state) {
				// The provider's state argument is ignored and getState is read again, so the
				// not-running mapping also applies to callbacks.
				if (this.listener != null) {
					try {
						this.listener.onStateChanged(this.service,
								InternalLocationService.this.getState());
					} catch (Throwable ex) {
						ex.printStackTrace();
					}
				}
			}
		}, interval, timeout, maxage);
	}
	
	public static LocationFix toPointFrom(
			InternalLocationService service, Location point) {
		return toPoint(point);
	}
}
