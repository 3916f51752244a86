/*
 * Keeps tracks in a record store, with one record per track and the record id used as the track
 * id. The single instance loads every record into a hashtable at class load, and loadTrack keeps
 * one fully loaded track in a cache for point access. save adds a record for a track whose id is
 * not positive and otherwise delegates to update, which rewrites the record and copies the point
 * count and end time onto the hashtable entry. Listeners are notified after each add, update and
 * delete, and deleting the last track deletes the whole record store.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class TrackStore extends TrackStoreBase
{
	/**
	 * Created eagerly, so loadAll reads the store as soon as the class is loaded.
	 */
	private static TrackStore instance = new TrackStore();
	
	private Hashtable tracks;
	private Track cachedTrack;
	
	private RecordStore store;
	
	public TrackStore()
	{
		this("trackstore.tks");	
	}
	
	private TrackStore(String baseName)
	{
		this.tracks = new Hashtable();
		this.cachedTrack = null;
		this.store = null;
		
		loadAll();
	}
	
	public static TrackStoreBase getInstance()
	{
		return instance;
	}
	
	public Enumeration getTracks() throws IOException
	{
		return tracks.elements();
	}
	
	public Track getTrack(int trackId)
	{
		return (Track)tracks.get(new Integer(trackId));
	}
	
	public boolean contains(Track track)
	{
		return tracks.containsKey(new Integer(track.trackId));
	}
	
	public Enumeration getPoints(Track track) throws IOException
	{
		track = loadTrack(track);
		return track.getPoints();
	}
	
	/**
	 * Synchronized so that concurrent callers share one cache; a track that equals the cached one
	 * is returned without reading, and any other track is read by its id and replaces the cache.
	 */
	private synchronized Track loadTrack(Track track) throws IOException
	{
		if (track == null) 
			throw new NullPointerException();
		
		if (cachedTrack != null && cachedTrack.equals(track))
		{
			return cachedTrack;
		}
		else
		{
			try
			{
				RecordStore store = openStore();
				int recordId = track.trackId;
				byte[] data = store.getRecord(recordId);
				cachedTrack = new Track(data, recordId, true);
				
				return cachedTrack;
			}
			catch (RecordStoreException e)
			{
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
		}
	}
	
	private void loadAll()
	{
		try
		{
			RecordStore store = openStore();
			if (store == null)
				return;
			RecordEnumeration recEnum = store.enumerateRecords(null, null, false);
			while (recEnum.hasNextElement())
			{
				Integer recordId = new Integer(recEnum.nextRecordId());
				byte[] data = store.getRecord(recordId.intValue());
					// Keys are Integer record ids, which is the same key form that getTrack,
					// contains and delete use.
					tracks.put(recordId, new Track(data, recordId.intValue(), false));
			}
			recEnum.destroy();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
	
	public int save(Track track) throws IOException
	{
		int recordId = track.trackId;
		// A positive id means the track already has a record; for example, a new track with id 0
		// gets the id returned by addRecord, such as 1, which is stored back on the object.
		if (recordId > 0)
		{
			update(track);
		}
		else
		{
			try
			{
				RecordStore store = openStore();
				if (track == null)
					return recordId;
				
				// A new track starts with equal start and end times, and update later moves only
				// the end time.
				track.startTime = System.currentTimeMillis();
				track.endTime = System.currentTimeMillis();
				byte[] data = track.toBytes();
				recordId = store.addRecord(data, 0, data.length);
				track.trackId = recordId;
				// The hashtable keeps the caller's own object, so later changes to it show up in
				// getTracks.
				tracks.put(new Integer(recordId), track);
				notifyAdded(track);
			}
			catch (RecordStoreException e)
			{
				e.printStackTrace();
				throw new IOException(e.getMessage());
			}
		}
		return recordId;
	}
	
	public void update(Track track) throws IOException
	{
		try
		{
			if (track == null)
				throw new NullPointerException();
			if (track.trackId < 0)
				throw new IllegalArgumentException("The track was not loaded from a track store");
			
			// The rename is applied to the loaded copy, because the record is rewritten from that
			// copy and not from the caller's object.
			Track updatedTrack = loadTrack(track);
			updatedTrack.setName(track.name);
			
			RecordStore store = openStore();
			if (updatedTrack == null)
				return;
			updatedTrack.endTime = System.currentTimeMillis();
			byte[] data = updatedTrack.toBytes();
			store.setRecord(updatedTrack.trackId, data, 0, data.length);
			
			// The summary entry in the hashtable is not reloaded, so its point count and end time
			// are patched here to stay in step with the record.
			getTrack(track.trackId).pointCount = updatedTrack.countPoints();
			getTrack(track.trackId).endTime = updatedTrack.endTime;
			
			notifyUpdated(track);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
	
	public void delete(Track track) throws IOException
	{
		if (track == null)
			throw new NullPointerException();
		if (track.trackId < 0)
			throw new IllegalArgumentException("The track was not loaded from a track store");
		try
		{
			RecordStore store = openStore();
			store.deleteRecord(track.trackId);
			tracks.remove(new Integer(track.trackId));
			
			// When the last track goes, the whole store is deleted, which also restarts record ids
			// for later saves.
			if (tracks.size() == 0)
			{
				clear();
			}
			
			notifyDeleted(track);
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
			throw new IOException(e.getMessage());
		}
	}
	
	public void addPoint(Track track, TrackPoint point) throws IOException
	{
		if (point == null || track == null)
			throw new NullPointerException();
		
		// The track is fully loaded first, so the point is appended to the stored points, and
		// update then writes the record.
		track = loadTrack(track);
		track.addPoint(point);
		update(track);
	}
	
	public void clear()
	{
		try
		{
			// The record store is closed before it is deleted, because deleteRecordStore fails
			// while this suite still has the store open.
			openStore().closeRecordStore();
			RecordStore.deleteRecordStore("trackstore.tks");
			// Clearing the handle makes the next openStore create a fresh, empty store.
			store = null;
			tracks.clear();
			// Record ids restart in the new store, so a cached track could match a new one by id.
			cachedTrack = null;
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
	}
	
	public void finishTrack(Track track) throws IOException
	{
		if (track == null)
		{
			throw new NullPointerException();
		}
		
		track = loadTrack(track);
		track.clearPoints();
		update(track);
	}
	
	private synchronized RecordStore openStore() throws RecordStoreException
	{
		if (store == null)
			store = RecordStore.openRecordStore("trackstore.tks", true, RecordStore.AUTHMODE_ANY, true);
		return store;
	}
	
	public int size()
	{
		try
		{
			RecordStore store = openStore();
			if (store == null)
				return  -1;
			// Size in bytes, or -1 when the store cannot be opened.
			return store.getSize();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		return -1;
	}
	
	public int count()
	{
		try
		{
			RecordStore store = openStore();
			if (store == null)
				return -1;
			return store.getNumRecords();
		}
		catch (RecordStoreException e)
		{
			e.printStackTrace();
		}
		return -1;
	}
}
