import java.util.Vector;

/**
 * Registry of the proximity alerts added through LocationService. Each fix is checked against the
 * registered points; an alert whose radius the fix has entered is fired once and then removed.
 */
public final class ProximityAlerts {
  private static ProximityAlerts instance = null;

  /** Entries of { AlertThresholds, Coordinate, Float radius }. */
  private final Vector alerts = new Vector();

  public static synchronized ProximityAlerts getInstance() {
    if (instance == null) {
      instance = new ProximityAlerts();
    }
    return instance;
  }

  public final synchronized void addAlert(AlertThresholds thresholds, Coordinate point, float radius) {
    alerts.addElement(new Object[] { thresholds, point, new Float(radius) });
  }

  public final synchronized void removeAlert(AlertThresholds thresholds) {
    for (int i = alerts.size() - 1; i >= 0; i--) {
      if (((Object[]) alerts.elementAt(i))[0] == thresholds) {
        alerts.removeElementAt(i);
      }
    }
  }

  /**
   * Fires and removes every alert whose point is within its radius of the given fix. Returns the
   * fix unchanged, like the other per-fix stages.
   */
  public final LocationFix checkFix(LocationFix fix) {
    if (fix == null || !fix.valid) {
      return fix;
    }
    Vector reached = new Vector();
    synchronized (this) {
      for (int i = alerts.size() - 1; i >= 0; i--) {
        Object[] alert = (Object[]) alerts.elementAt(i);
        if (fix.coordinates.distanceTo((Coordinate) alert[1]) <= ((Float) alert[2]).floatValue()) {
          alerts.removeElementAt(i);
          reached.addElement(alert);
        }
      }
    }
    // The listeners are called outside the lock, as they may add or remove alerts.
    for (int i = 0; i < reached.size(); i++) {
      Object[] alert = (Object[]) reached.elementAt(i);
      ((AlertThresholds) alert[0]).onProximity((Coordinate) alert[1], fix);
    }
    return fix;
  }
}
