/*
 * Keeps loaded map data on the heap, keyed by integer id, behind the record index interface. save
 * wraps the bytes in a MapLoader and load returns that loader; load, save, remove and clear are
 * synchronized on the instance.
 */
import java.io.IOException;
import java.util.Hashtable;

public final class MemoryCache extends RecordIndex
{
    // record id to loaded data
    private Hashtable entries = new Hashtable();

    // size in bytes of loaded data
    private int cachedBytes = 0;

    public MemoryCache()
    {
    }

    public final synchronized MapLoader load(int recordId)
    {
        return (MapLoader)entries.get(new Integer(recordId));
    }

    public final synchronized void clear()
    {
        entries.clear();
        super.clear();
    }

    public final synchronized void remove(int recordId, int entryId)
    {
        // Only recordId selects the entry to drop.
        entries.remove(new Integer(recordId));
    }

    public final synchronized int save(int entryId, byte[] data) throws IOException
    {
        // Bytes are added only for a new id, so saving twice under one id keeps only the first
        // array's length counted.
        if (!entries.containsKey(new Integer(entryId)))
            cachedBytes += data.length;

        MapLoader loader = new MapLoader(data);
        entries.put(new Integer(entryId), loader);
        return entryId;
    }

    public final int size()
    {
        return cachedBytes;
    }

    public final int recordCount()
    {
        return entries.size();
    }

    public final int availableSize()
    {
        // freeMemory returns a long, capped here to fit an int.
        return (int) Math.min(Runtime.getRuntime().freeMemory(), Integer.MAX_VALUE);
    }
}
