/**
 * Receives new fixes and state changes from a LocationService.
 */
public abstract interface PointListener
{
  public abstract void onPoint(LocationService service, LocationFix fix);
  
  public abstract void onStateChanged(LocationService service, int state);
}
