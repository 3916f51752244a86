/**
 * Receives the changes of a store (FileStore, TrackStoreBase); the argument is the changed object.
 */
public abstract interface SettingsListener
{
  public abstract void onAdded(Object source);

  public abstract void onUpdated(Object source);

  public abstract void onRemoved(Object source);
}
