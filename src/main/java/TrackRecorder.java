/*
 * Decides which incoming fixes are saved into the current Track. Between saves it adds up distance
 * travelled and a distance-weighted bearing. mode 0 saves by time, mode 1 by distance and mode 2
 * by sideways deviation from the previous bearing. The fix and setFix from LocationHolder hold the
 * last saved fix. recordPoint saves through TrackStoreBase and resets the running totals. It saves
 * the previous fix rather than the one that triggered the save.
 */
import java.io.IOException;

public final class TrackRecorder extends LocationHolder {
	public boolean enabled = false;
	public boolean verbose = false;
	public int mode = 2;
	public int minInterval = 10;
	public double threshold = 100.0D;
	private long lastSaveTime = 0L;
	private double totalDistance = 0.0D;
	private double smoothedBearing = Double.NaN;
	private double previousBearing = Double.NaN;
	private LocationFix lastPoint = null;
	private Track track = null;
	private TrackStoreBase trackStore = TrackStoreBase.getInstance();
	
	/**
	 * Switching to a different track restarts on the last fix before and after the switch. A null
	 * track turns recording off.
	 */
	public final synchronized void setTrack(Track track) {
		if (this.track != null && !this.track.equals(track)) {
			this.resetIfChanged(this.lastPoint);
			this.track = track;
			this.resetIfChanged(this.lastPoint);
		} else if (this.track == null) {
			this.track = track;
			this.resetIfChanged(this.lastPoint);
		}
		if (this.track == null) {
			this.enabled = false;
		}
	}
	
	public final synchronized LocationFix update(LocationFix point) {
		float horizontal = 0.0F;
		// Disabled, null or invalid fixes are returned unchanged and change no state.
		if (!this.enabled || point == null || !point.valid) {
			return point;
		}
		if (this.fix == null) {
			// With no saved fix, restart saves this fix at once.
			this.restart(point);
		} else {
			Coordinate lastCoord = this.fix.coordinates;
			AccuracyPosition coord = point.coordinates;
			float course = point.course;
			double dist = lastCoord.distanceTo(coord);
			// The first course is taken as it is. After that the bearing turns toward each new
			// course in proportion to this step's share of distance. For example, smoothed 350,
			// course 10, dist 20 and total 80 give dir 20 and a new bearing of 355.
			if (Double.isNaN(this.smoothedBearing)) {
				this.smoothedBearing = course;
			} else if (this.totalDistance != 0.0D) {
				double smoothed = this.smoothedBearing;
				double bearing = course;
				// normalize the bearing difference into (-180, 180]
				double dir;
				for (dir = bearing - smoothed; dir > 180.0D; dir -= 360.0D) {
				}
				while (dir <= -180.0D) {
					dir += 360.0D;
				}
				this.smoothedBearing += dir * dist / this.totalDistance;
			}
			this.totalDistance += dist;
			if (Double.isNaN(this.previousBearing)) {
				this.previousBearing = this.smoothedBearing;
			}
			// Whole seconds since the last save. lastSaveTime starts at 0, so the first check sees
			// a very large gap.
			float elapsed = (point.timestamp - this.lastSaveTime) / 1000L;
			// An empty track always takes a point. mode 0 needs minInterval seconds and a positive
			// speed.
			if ((this.track != null && this.track.pointCount == 0)
					|| (this.mode == 0 && (elapsed >= this.minInterval)
					&& point.speed > 0.0F)) {
				this.recordPoint(this.lastPoint, dist, course);
			} else {
				// Unknown accuracy counts as 0 and is subtracted before the threshold test.
				if (Float.isNaN(coord.horizontalAccuracy)) {
					horizontal = 0.0F;
				} else {
					horizontal = coord.horizontalAccuracy;
				}
				// For example, dist 150 with accuracy 30 gives 120, which meets the default
				// threshold of 100.
				if (this.mode == 1 && (dist - horizontal >= this.threshold)) {
					this.recordPoint(this.lastPoint, dist, course);
				} else if (!Double.isNaN(this.previousBearing)) {
					double bd = course - this.previousBearing;
					// Sideways offset from the previous bearing. A 30° turn over 250 m gives 125,
					// and with accuracy 20 that is 105, so mode 2 saves.
					double cd = Math.abs(Math.sin(Math.toRadians(bd)) * dist);
					if (this.mode == 2 && (cd - horizontal >= this.threshold)) {
						this.recordPoint(this.lastPoint, dist, course);
					}
				}
			}
			this.lastPoint = point;
		}
		return point;
	}
	
	private void restart(LocationFix point) {
		this.recordPoint(point, 0.0D, Double.NaN);
	}
	
	private void recordPoint(LocationFix point, double total, double smoothed) {
		// The totals restart from the triggering step's distance and course even when nothing is
		// saved. restart passes 0 and NaN.
		this.totalDistance = total;
		this.previousBearing = this.smoothedBearing;
		this.smoothedBearing = smoothed;
		if (!this.enabled || this.track == null
				|| !this.trackStore.contains(this.track) || point == null) {
			return;
		}
		Coordinate coord = point.coordinates;
		try {
			this.trackStore.addPoint(this.track, new TrackPoint(
					coord.latitude, coord.longitude, coord.altitude, point.timestamp));
			// The time and saved fix advance only when addPoint succeeds.
			this.lastSaveTime = point.timestamp;
			this.setFix(point);
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public final synchronized void resetIfChanged(LocationFix p) {
		// LocationFix does not override equals, so this compares object identity.
		if ((this.fix != null && !this.fix.equals(p)) || this.fix == null) {
			this.restart(p);
		}
	}
}
