import java.util.Enumeration;
import java.util.Hashtable;

/**
 * LruCache is a cache that discards the least recently used item first.
 * To track the use of items, each item will be associated to an access
 * id.
 * 
 */

public final class LruCache extends Hashtable
{
	/* the max number of items to store in the cache; -1 for no limit */
	private int capacity = -1;

	/* the id to track the number of accesses */
	private int accessCounter = 0;

	/* last access for every item */
	private Hashtable accessOrder = new Hashtable();

	/** Creates a new instance of LruCache */
	public LruCache(final int capacity)
	{
		super(Math.max(capacity, 1));

		this.capacity = capacity;
	}

	/**
	 * Clears the cache
	 */
	public final synchronized void clear()
	{
		/* clean up additional container */
		accessOrder.clear();

		/* clean underlying container */
		super.clear();
	}

	/**
	 * Retrieves an element from the cache and records the access.
	 * @param key the key of the element
	 * @return the element or null
	 */
	public final synchronized Object get(final Object key)
	{
		/* check if key exists */
		if (containsKey(key))
		{
			/* record access */
			this.accessOrder.put(key, new Integer(this.accessCounter++));
		}

		// A miss records nothing, so accessOrder holds only keys that are present.
		return super.get(key);
	}

	/**
	 * Adds a new element to the cache and tracks accesses.
	 * @param key the key of the element used as identifier;
	 * @param value the data structure to add to the cache
	 * @return the previous value for the key
	 */
	public final synchronized Object put(final Object key, final Object value)
	{
		/* track access if key and value exist */
		if (key != null && value != null)
		{
			/* record access */
			this.accessOrder.put(key, new Integer(this.accessCounter++));
		}

		/* add data to underlying container */
		Object item = super.put(key, value);

		/* cleanup */
		checkCapacity();

		return item;
	}

	/**
	 * Removes the given item from the cache
	 */
	public final synchronized Object remove(final Object key)
	{
		this.accessOrder.remove(key);

		return super.remove(key);
	}

	/**
	 * Make sure that we don't host more items than allowed.
	 */
	private void checkCapacity()
	{
		/* current size */
		int size = this.accessOrder.size();

		/* check max */
		if (size > this.capacity && this.capacity != -1)
		{
			Enumeration all = null;
			int lowestAccess = Integer.MAX_VALUE;
			Object leastRecentlyUsed = null;

			/* find least recently used */
			all = this.accessOrder.keys();
			// A full linear scan for the lowest counter, run on every put over capacity.
			while (all.hasMoreElements())
			{
				Object key = all.nextElement();
				int access = ((Integer) this.accessOrder.get(key)).intValue();

				/* check */
				if (access < lowestAccess)
				{
					lowestAccess = access;
					leastRecentlyUsed = key;
				}
			}

			/* clear the oldest item */
			if (leastRecentlyUsed != null)
			{
				/* clear access ID */
				this.accessOrder.remove(leastRecentlyUsed);

				/* clear data */
				this.remove(leastRecentlyUsed);
			}
		}
	}

	public final void setCapacity(final int capacity)
	{
		this.capacity = capacity;

		/* cleanup */
		while (this.capacity != -1 && this.accessOrder.size() > this.capacity)
			checkCapacity();
	}
}
