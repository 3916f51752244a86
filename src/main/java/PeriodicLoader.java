/*
 * Keeps the most recent location fix and feeds fixes to one listener on a timer. onResult stores
 * each fix and, for valid ones, wakes the threads blocked in waitForResult on this object's
 * monitor. schedule checks the period, timeout and maxAge, all in seconds, and then starts a
 * repeating task. That task hands the listener a copy of the latest fix, first waiting up to
 * timeout seconds for a fresh one when the stored fix is older than maxAge. setUpdateMode passes
 * mode changes on to the listener.
 */
import java.util.Timer;
import java.util.TimerTask;

public final class PeriodicLoader {
	public LocationFix readyResult = null;
	public LocationFix latestResult = null;
	/* Passed to the loader callbacks */
	private LocationService service = null;
	public int updateMode = 3;
	/* Number of seconds between two calls of the loader */
	private int period = -1;
	private int timeout = -1;
	private int maxAge = -1;
	private PointListener loader = null;
	private Timer timer = null;
	private TimerTask timerTask = null;
	
	public PeriodicLoader(LocationService service) {
		this.service = service;
	}
	
	public final LocationFix waitForResult(int timeout) throws FetchTimeoutException, InterruptedException {
		if (timeout == 0 || timeout < -1)
			throw new IllegalArgumentException();
		else if (timeout == -1)
			timeout = 1;
		/* Try to detect an update by comparing instantaneous values. */
		LocationFix previous = null;
		previous = latestResult;
		// This returns at once only if latestResult changed between the two reads; otherwise it
		// waits.
		if (latestResult != null && latestResult.valid && previous != latestResult)
			return latestResult;
		long start = System.currentTimeMillis();
		synchronized (this) {
			wait(timeout * 1000L);
		}
		LocationFix latest = latestResult;
		// Elapsed time past the limit counts as a timeout, and a wake-up without a new valid fix
		// ends in InterruptedException.
		if (System.currentTimeMillis() - start > timeout * 1000L)
			throw new FetchTimeoutException();
		/* Success of a new fix */
		if (latest != null && latest.valid && previous != latest)
			return latest;
		else
			throw new InterruptedException();
	}
	
	public final void onResult(LocationFix fix) {
		latestResult = fix;
		new SensorConfig(fix.course, false, Float.NaN, Float.NaN);
		if (fix.valid) {
			readyResult = fix;
			synchronized (this) {
				notifyAll();
			}
		}
	}
	
	public final void schedule(PointListener loader, int period, int timeout, int maxAge) {
		/* Recompiles the request schedule */
		cancelTask();
		if (loader == null)
			this.loader = null;
		else if (period == 0)
			this.loader = loader;
		else if (period < -1 || period != -1 && (timeout > period || maxAge > period || (timeout < 1 && timeout != -1) || (maxAge < 1 && maxAge != -1)))
			throw new IllegalArgumentException();
		else {
			if (period == -1)
				period = timeout = maxAge = 1;
			if (maxAge == -1)
				maxAge = 1;
			if (timeout == -1)
				timeout = 1;
			this.loader = loader;
			this.period = period;
			this.timeout = timeout;
			this.maxAge = maxAge;
			if (period != 0)
				startTimer();
		}
	}
	
	private void startTimer() {
		if (timer == null)
			timer = new Timer();
		if (timerTask != null)
			cancelTask();
		timerTask = new TimerTask() {
			public final void run() {
				try {
					LocationFix fix = latestResult;
					if (fix.timestamp < System.currentTimeMillis() - maxAge * 1000)
						fix = waitForResult(timeout);
					// The loader gets a copy stamped now; the shared fix keeps its own time, so it
					// goes stale when the updates stop.
					fix = new LocationFix(fix);
					fix.timestamp = System.currentTimeMillis();
					try {
						loader.onPoint(service, fix);
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
				catch (Exception ex) {
					// A timeout, an interruption or a missing stored fix lands here, and the
					// listener gets an empty LocationFix instead.
					try {
						loader.onPoint(service, new LocationFix());
					}
					catch (Throwable t) {
						t.printStackTrace();
					}
				}
			}
		};
		if (period > 0)
			timer.schedule(timerTask, 0, period * 1000);
		else if (period == -1)
			timer.schedule(timerTask, 0, 1000);
	}
	
	private void cancelTask() {
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
	}
	
	public final void setUpdateMode(int updateMode) {
		// The listener is told only on an actual change, and its exceptions are printed rather
		// than propagated.
		if (updateMode != this.updateMode) {
			this.updateMode = updateMode;
			if (loader != null) {
				try {
					loader.onStateChanged(service, this.updateMode);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
	
}
