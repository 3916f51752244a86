import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A store identified by name, where a null name means the unnamed store. It keeps the listeners
 * told about added, updated and removed objects. Deleting, getting and closing stores go through
 * LandmarkStore.
 */
public class FileStore
  {
    public FileStore(String name)
    {
        this.name = name;
        listeners = new Vector();
    }

    public static FileStore getInstance()
    {
        return LandmarkStore.getInstance();
    }

    public static void deleteStore(String name)
        throws IOException, NavigationException
    {
        // A null name is rejected here, before LandmarkStore is asked to delete anything.
        if(name == null)
            throw new NullPointerException();
        else
            LandmarkStore.deleteStore(name);
    }

    public void addLandmark(Waypoint landmark, String category)
        throws IOException
    {
    }

    public Enumeration search(String category, String name)
        throws IOException
    {
        return null;
    }

    // An unnamed store accepts records that have a positive id and no store key;
    // a named store accepts records whose key matches its name.
    public final int indexOfRecord(Waypoint landmark)
    {
        if(landmark != null && name == null && landmark.recordId > 0 && landmark.key == null)
            return landmark.recordId;
        // In a named store, a matching key returns the recordId whatever its sign. Every other record
        // gets -1, including records with a non-positive recordId in the unnamed store.
        return name == null || !name.equals(landmark.key) ? -1 : landmark.recordId;
    }

    /**
     * Same rule as indexOfRecord, applied to the list's recordId and key.
     */
    public final int indexOfEntry(IdList list)
    {
        if(list != null && name == null && list.recordId > 0 && list.key == null)
            return list.recordId;
        return name == null || !name.equals(list.key) ? -1 : list.recordId;
    }

    public final boolean contains(Waypoint waypoint)
        throws NavigationException
    {
        // -1 is the only value that counts as absent, so a matched record whose recordId is -1 is also
        // reported as not contained.
        return indexOfRecord(waypoint) == -1 ? false : true;
    }

    public Waypoint getRecord(int index)
        throws IOException
    {
        return null;
    }

    public Enumeration listRecords()
        throws IOException
    {
        return null;
    }

    public void removeFromCategory(Waypoint landmark, String category)
        throws IOException
    {
    }

    public boolean matches(Waypoint waypoint, String category)
    {
        return false;
    }

    public boolean linkRecord(Waypoint landmark, IdList route)
    {
        return false;
    }

    public void updateLandmark(Waypoint waypoint)
        throws IOException, NavigationException
    {
    }

    public void deleteLandmark(Waypoint waypoint)
        throws IOException, NavigationException
    {
    }

    public Enumeration enumerateAll()
    {
        return null;
    }

    public void addCategory(String category)
        throws IOException, NavigationException
    {
    }

    public void deleteCategory(String category)
        throws IOException, NavigationException
    {
    }

    public IdList getEntry(int index)
        throws IOException
    {
        return null;
    }

    public Enumeration listEntries()
        throws IOException
    {
        return null;
    }

    public void addEntry(IdList entry)
        throws IOException
    {
    }

    public void updateEntry(IdList entry)
        throws IOException, NavigationException
    {
    }

    public void deleteEntry(IdList route)
        throws IOException, NavigationException
    {
    }

    public Enumeration findEntries(IdList route)
        throws NavigationException
    {
        return null;
    }

    public void linkEntry(IdList route, Waypoint landmark)
        throws NavigationException
    {
    }

    public void insertEntry(IdList route, Waypoint landmark, int index)
        throws NavigationException
    {
    }

    public void removeFromRoute(IdList route, int index)
        throws IOException, NavigationException
    {
    }

    public static void closeAll()
    {
        LandmarkStore.closeAll();
    }

    public int getSize()
    {
        return 0;
    }

    public int getCount()
    {
        return 0;
    }

    /**
     * Null is ignored, and a listener already present (by equals) is not added twice, so each one
     * hears every event once.
     */
    public final void addListener(SettingsListener l)
    {
        if(l != null && !listeners.contains(l))
            listeners.addElement(l);
    }

    public final void fireAdded(Object source)
    {
        // Each listener's exception is printed and swallowed, so one failing listener does not
        // stop the rest. Size is read on every pass, so listeners added during dispatch are
        // notified too.
        for(int i = 0; i < listeners.size(); i++)
            try
            {
                ((SettingsListener)listeners.elementAt(i)).onAdded(source);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

    }

    public final void fireUpdated(Object source)
    {
        for(int i = 0; i < listeners.size(); i++)
            try
            {
                ((SettingsListener)listeners.elementAt(i)).onUpdated(source);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

    }

    public final void fireRemoved(Object source)
    {
        for(int i = 0; i < listeners.size(); i++)
            try
            {
                ((SettingsListener)listeners.elementAt(i)).onRemoved(source);
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }

    }

    /**
     * Null marks the unnamed store; see indexOfRecord for how records are matched.
     */
    public final String name;
    private Vector listeners;
}
