/*
 * A base track store whose storage methods return nothing or do nothing, together with final
 * helpers that build on those methods: id lookup, track length and a listener registry. TrackStore
 * overrides the storage methods, and computeLength and getTrackId call them, so their results
 * depend on the subclass. getInstance in either class returns the same TrackStore instance.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class TrackStoreBase
{
    private Vector listeners;

    public TrackStoreBase()
    {
        listeners = new Vector();
    }

    public static TrackStoreBase getInstance()
    {
        return TrackStore.getInstance();
    }

    public Enumeration getTracks() throws IOException
    {
        return null;
    }

    /**
     * Returns -1 for a null track or one that the overridable getTrack cannot find by its id.
     */
    public final int getTrackId(Track track)
    {
        if (track == null || getTrack(track.trackId) == null)
            return  -1;
        else
            return track.trackId;
    }

    public Track getTrack(int trackId)
    {
        return null;
    }

    public boolean contains(Track track)
    {
        return getTrackId(track) != -1;
    }

    public Enumeration getPoints(Track track) throws IOException
    {
        return track.getPoints();
    }

    /**
     * The base version stores nothing and just returns the track's current id.
     */
    public int save(Track track) throws IOException
    {
        return track.trackId;
    }

    public void update(Track track) throws IOException
    {
    }

    public void delete(Track track) throws IOException
    {
    }

    public void addPoint(Track track, TrackPoint point) throws IOException
    {
    }

    /**
     * Sums the distances between consecutive points; for points A, B and C the result is AB plus
     * BC, because the first point only sets lastPoint. If reading the points fails, the sum
     * collected so far is returned, which is 0 when getPoints itself fails.
     */
    public final double computeLength(Track track)
    {
        double trackLength = 0;
        try
        {
            Enumeration points = getPoints(track);
            // Two Coordinate objects are reused for every point; only latitude and longitude are
            // set, so altitude stays 0 in each distance.
            Coordinate lastPoint = new Coordinate(0, 0, 0);
            Coordinate point = new Coordinate(0, 0, 0);

            int pointsRead = 0;
            while (points.hasMoreElements())
            {
                TrackPoint location = (TrackPoint) (points.nextElement());
                point.setLatitude(location.latitude);
                point.setLongitude(location.longitude);

                // Ignore the first point
                if (pointsRead != 0)
                    trackLength += lastPoint.distanceTo(point);

                lastPoint.setLatitude(point.latitude);
                lastPoint.setLongitude(point.longitude);
                pointsRead++;

            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return trackLength;
        }

        return trackLength;
    }

    public void clear()
    {
    }

    public void finishTrack(Track track) throws IOException
    {
        // The base version only clears the points in memory and writes nothing.
        track.clearPoints();
    }

    /**
     * Null listeners and listeners that are already registered are ignored, so each listener
     * receives each notification once.
     */
    public final void addListener(SettingsListener listener)
    {
        if (listener != null)
        {
            if (!listeners.contains(listener))
                listeners.addElement(listener);
        }
    }

    /**
     * An exception from one listener is printed and does not stop the remaining listeners from
     * being notified.
     */
    public final void notifyAdded(Object object)
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            try
            {
                ((SettingsListener) (listeners.elementAt(i))).onAdded(object);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void notifyUpdated(Object object)
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            try
            {
                ((SettingsListener) (listeners.elementAt(i))).onUpdated(object);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    public final void notifyDeleted(Object object)
    {
        for (int i = 0; i < listeners.size(); ++i)
        {
            try
            {
                ((SettingsListener) (listeners.elementAt(i))).onRemoved(object);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the size of the track store or <code>-1</code> if the size cannot
     * be computed or another error occurs during the size computation.
     *
     * @return The size of the track store in bytes.
     */
    public int size()
    {
        return  -1;
    }

    /**
     * Returns the amount of tracks in the track store or <code>-1</code> if an
     * error occurs during the track count computation.
     *
     * @return The number of records in the store.
     */
    public int count()
    {
        return  -1;
    }
}
