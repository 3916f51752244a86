/**
 * This class holds the distance thresholds for alerts in the supported unit
 * systems and the flags telling which of the thresholds are enabled.
 */
public final class AlertThresholds {
  /*
   * whether or not alerts should be enabled
   */
  public boolean alertsEnabled = false;

  /**
   * whether the device should vibrate when alerted at a proximity position
   */
  public boolean vibrateOnAlert = false;

  /*
   * The thresholds of the metric system. The unit is [m]
   */
  private float[] metricThresholds = new float[] { 100 * 1000, 30 * 1000, 10 * 1000, 3 * 1000, 1000, 300, 100, 30, 10 };

  /**
   * the thresholds of the imperial system in meters
   */
  private float[] imperialThresholds = new float[] { 48280.32f, 16093.44f, 4828.032f, 1609.345f, 914.4f, 304.9f,
      91.44f, 30.49f, 9.144f };

  /**
   * the thresholds of the nautical system in meters
   */
  private float[] nauticalThresholds = new float[] { 55560, 18520, 5556, 1853, 914.4f, 304.9f, 91.44f, 30.49f, 9.144f };

  /**
   * the thresholds currently desired
   */
  private float[] currentThresholds = metricThresholds;

  /**
   * the boolean flags of the thresholds
   */
  public boolean[] alertEnabledFlags = new boolean[currentThresholds.length];

  /**
   * sets the set of alert distances used to the most appropriate. If this method
   * is not called, then alerts are set to those for the metric system.
   * 
   * @param unitSystem the unit system to use
   */
  public final void setUnitSystem(final int unitSystem) {
    // All three arrays have nine entries, so alertEnabledFlags stays aligned with each; switching
    // keeps the flags by index and only swaps the distances. Unknown values fall back to metric.
    switch (unitSystem) {
      case UnitFormatter.METRIC:
      default: {
        currentThresholds = metricThresholds;
        break;
      }
      case UnitFormatter.AVIATION: {
        currentThresholds = nauticalThresholds;
        break;
      }
      case UnitFormatter.IMPERIAL: {
        currentThresholds = imperialThresholds;
        break;
      }
    }
  }

  /**
   * Shows the distance from the given fix to the alert position; the backlight flashes for 5000 ms
   * and, if enabled, the device vibrates for 1000 ms.
   */
  public final void onProximity(final Coordinate position, final LocationFix fix) {
    if (alertsEnabled) {
      final double distance = fix.coordinates.distanceTo(position);
      // now that the data is available, this can be displayed
      DisplayManager.show(new NextPointAlert("Proximity Alert", distance, DisplayManager.getCurrent()));
      // also light up the display, because the device is close to the given
      // position
      DisplayManager.getDisplay().flashBacklight(5000);
      if (vibrateOnAlert) {
        DisplayManager.getDisplay().vibrate(1000);
      }
    }
  }

  private void registerAlert(final Coordinate position, final float threshold) {
    try {
      LocationService.addProximityAlert(this, position, threshold);
    } catch (final FetchTimeoutException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * Registers a proximity alert for each enabled threshold the current fix is still beyond, after
   * subtracting the fix's horizontal accuracy. Example: 1200 m away with 250 m accuracy compares
   * 950, so the 1000 m alert is skipped and the 300 m one registered.
   */
  public final void checkDistances(final Coordinate position) {
    if (!alertsEnabled) {
      return;
    }

    float attenuation = 0;

    final NavigatorApp app = NavigatorApp.getInstance();
    final LocationFix ourFix = app.getFix();
    // Without a fix the distance stays 0, so no threshold is passed and nothing is registered.
    double distance = 0;
    if (ourFix != null) {
      final AccuracyPosition c = ourFix.coordinates;
      distance = position.distanceTo(c);
      attenuation = c.horizontalAccuracy;
      // A NaN accuracy would make every comparison below false and suppress all alerts, so it
      // counts as 0.
      if (Float.isNaN(attenuation)) {
        attenuation = 0f;
      }
    }

    // check for every threshold whether it has been passed
    for (int i = 0; i < currentThresholds.length; i++) {
      // check if the alert is activated and far enough
      if (alertEnabledFlags[i] && (distance - attenuation) > currentThresholds[i]) {
        // far enough away, register the alert for this threshold
        registerAlert(position, currentThresholds[i]);
      }
    }
  }

  /**
   * removes the proximity alerts of this object from the location service
   */
  public final void unregister() {
    // Removes every proximity alert held by this object from LocationService.
    LocationService.removeProximityAlert(this);
  }

  // ///////////////////////////////////////////////////////////////////////////
  // access methods
  // ///////////////////////////////////////////////////////////////////////////

  /**
   * @param index the index of the threshold to check
   * @return the threshold in absolute distance units
   */
  public final float getThreshold(final int index) {
    return currentThresholds[index];
  }

  /**
   * Set the alert enabled flag at a given index
   * 
   * @param index the index
   * @param value the value the flag should have
   */
  public final void setAlertEnabled(final int index, final boolean value) {
    alertEnabledFlags[index] = value;
  }

  /**
   * @param index the index of the threshold distance to query
   * @return <code>true</code> if the alert is activated, else
   *         <code>false</code>
   */
  public final boolean isAlertEnabled(final int index) {
    return alertEnabledFlags[index];
  }

  /**
   * Sets the alert thresholds to be on/off according to the bit representation
   */
  public final void setAlertMask(final int value) {
    // Bit i maps to threshold i; mask 5 (binary 101) enables indices 0 and 2. Bits from 9 upward
    // are ignored.
    final int max = alertEnabledFlags.length;
    for (int i = 0; i < max; i++) {
      alertEnabledFlags[i] = (value & (1 << i)) != 0;
    }
  }

  /**
   * @return a bit mask that represents which of the thresholds that are enabled
   */
  public final int getAlertMask() {
    // Inverse of setAlertMask: each enabled index i sets bit i.
    int result = 0;
    final int max = alertEnabledFlags.length;
    for (int i = 0; i < max; i++) {
      if (alertEnabledFlags[i]) {
        result |= 1 << i;
      }
    }
    return result;
  }

  /**
   * @return the number of alerts
   */
  public final int getThresholdCount() {
    return currentThresholds.length;
  }
}
