/**
 * Singleton factory for the implementing class.
 *
 * <p>This class defines an API for a location service, and holds the
 * installed implementation.
 * This factory is resposible of getting LocationService
 * using <code>getProvider()</code>.
 * </p>
 */
public abstract class LocationService
{
    /** The LocationService instance. */
    private static LocationService provider = null;

    /**
     * Get a LocationService.
     *
     * @return A LocationService that implements this API.
     */
    public static LocationService getProvider() throws FetchTimeoutException
    {
        // Without an installed provider this throws, whereas getLastKnownFix() returns null.
        if (provider == null)
        {
            throw new FetchTimeoutException("Provider not initialized.");
        }
        return provider;
    }

    /**
     * Set a LocationService.
     *
     * @param locationservice The LocationService to install.
     */
    public static void setProvider(LocationService locationservice)
    {
        // Replaces any earlier provider. Passing null uninstalls it, after which getProvider()
        // throws.
        provider = locationservice;
    }

    /**
     * Return the state of this LocationService.
     *
     * @return The state of this LocationService.
     */
    public abstract int getState();

    /**
     * Update the current location.
     *
     * @param listener The listener to use for updating the location.
     * @param capabilities  Requested location fix capabilities.
     * @param maxage Maximum age of a fix.
     * @param timeout Timeout of a fix.
     */
    public abstract void updateLocation(PointListener listener,
        int capabilities,
        int maxage,
        int timeout);


    /**
     * Get the last fix of the installed LocationService.
     *
     * @return The last fix, or null if no LocationService is set.
     */
    public static LocationFix getLastKnownFix()
    {
        if (provider == null)
        {
            return null;
        }
        // Each call returns whatever the provider's getLastFix() produces.
        return provider.getLastFix();
    }

    /**
     * Returns a LocationFix corresponding to this LocationService.
     * The Locationfix is the storing mechanism for the location information.
     *
     * @return A LocationFix corresponding to this LocationService.
     */
    public abstract LocationFix getLastFix();

    /**
     * Add a proximity alert.
     *
     * AlertThresholds are removed using removeProximityAlert().
     *
     * @param thresholds An object implementing the AlertThresholds interface.
     * @param point The location of the point of interest.
     * @param proximityRadius A precision, in meters, to assume when comparing user coordinates and the given point coordinates.
     */
    public static void addProximityAlert(AlertThresholds thresholds, Coordinate point, float proximityRadius) throws FetchTimeoutException
    {
        // Arguments are checked before anything is registered.
        if ((thresholds == null) || (point == null))
        {
            throw new NullPointerException();
        }
        // NaN fails every comparison, so it needs its own test to be rejected along with
        // non-positive radii.
        if ((proximityRadius <= 0.0f) || (Float.isNaN(proximityRadius)))
        {
            throw new IllegalArgumentException("Illegal proximityRadius: " + proximityRadius);
        }

        // Alerts are registered with ProximityAlerts, not with the installed provider.
        ProximityAlerts.getInstance().addAlert(thresholds, point, proximityRadius);
    }

    /**
     * Removes an alert threshold.
     *
     * @param thresholds An object implementing the AlertThresholds interface.
     */
    public static void removeProximityAlert(AlertThresholds thresholds)
    {
        // There is no null check here, unlike in addProximityAlert().
        ProximityAlerts.getInstance().removeAlert(thresholds);
    }
}
