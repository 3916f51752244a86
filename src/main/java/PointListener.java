/**
 * Receives new fixes and index changes from a LocationService.
 */
public abstract interface PointListener
{
  public abstract void onPoint(LocationService service, LocationFix fix);
  
  public abstract void onIndex(LocationService service, int index);
}
