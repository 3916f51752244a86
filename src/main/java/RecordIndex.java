/*
 * Maps integer tile keys to record ids in two Hashtables. Keys whose bytes pass
 * MapLoader.isValidMarker go in the primary table. Placeholders stored without data go in the
 * secondary table. Subclasses supply the storage through save, remove, load and the size queries,
 * which do nothing here or return -1 or null. A static singleton chosen by createStore is shared
 * across the app. Registered listeners get an onChange call after stores, removals and clears.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RecordIndex {
	private static RecordIndex instance = null;
	private Hashtable primaryIndex = new Hashtable();
	private Hashtable secondaryIndex = new Hashtable();
	private Vector listeners = new Vector();
	/**
	 * Orders keys by ascending zoom taken from TileMath.zoomOf. Keys with the same zoom are left
	 * in whatever order the heap sort produces.
	 */
	private Comparer keyComparator = new Comparer() {
		public final int compare(Object a, Object b) {
			return TileMath.zoomOf(((Integer) a).intValue())
					- TileMath.zoomOf(((Integer) b).intValue());
		}
	};
	
	/**
	 * 0 selects MapStore and any other id selects MemoryCache. The previous instance is replaced
	 * without being cleared.
	 */
	public static void createStore(int id) {
		RecordIndex store;
		switch (id) {
			case 0: store = new MapStore(); break;
			default: store = new MemoryCache();
		}
		instance = store;
	}
	
	public static RecordIndex getInstance() {
		if (instance == null) {
			// Without an earlier createStore, the default is the in-memory store.
			createStore(1);
		}
		return instance;
	}
	
	/**
	 * The key comes from MapLoader.bytesToInt(bytes).
	 */
	public final void indexRecord(byte bytes[], int id) {
		if (MapLoader.isValidMarker(bytes)) {
			this.primaryIndex.put(new Integer(
					MapLoader.bytesToInt(bytes)), new Integer(id));
		} else {
			this.secondaryIndex.put(new Integer(
					MapLoader.bytesToInt(bytes)), new Integer(id));
		}
	}
	
	public synchronized void clear() {
		this.primaryIndex.clear();
		this.secondaryIndex.clear();
		this.notifyListeners(-1);
	}
	
	public final synchronized Enumeration sortedKeys() {
		Vector vector = new Vector();
		Enumeration e = this.primaryIndex.keys();
		while (e.hasMoreElements()) {
			vector.addElement(e.nextElement());
		}
		e = this.secondaryIndex.keys();
		while (e.hasMoreElements()) {
			vector.addElement(e.nextElement());
		}
		Integer keys[] = new Integer[vector.size()];
		vector.copyInto(keys);
		HeapSort.sortWith(keys, this.keyComparator);
		vector.removeAllElements();
		for (int i = 0; i < keys.length; ++i) {
			vector.addElement(keys[i]);
		}
		return vector.elements();
	}
	
	/**
	 * The primary entry wins over the secondary one. It returns -1 when the key is in neither
	 * table.
	 */
	public final int findRecord(int marker) {
		Integer index = (Integer) this.primaryIndex.get(new Integer(marker));
		if (index == null) {
			index = (Integer) this.secondaryIndex.get(new Integer(marker));
		}
		if (index == null) {
			return -1;
		}
		return index.intValue();
	}
	
	/**
	 * Only the primary table counts, so placeholder keys do not match.
	 */
	public final synchronized boolean containsPoint(double lat, double lon, int zoom) {
		return this.hasPrimary(TileMath.latLonToKey(lat, lon, zoom));
	}
	
	public final synchronized boolean hasPrimary(int key) {
		return this.primaryIndex.containsKey(new Integer(key));
	}
	
	public final synchronized boolean hasKey(int key) {
		if (this.hasPrimary(key)) {
			return true;
		}
		return this.secondaryIndex.containsKey(new Integer(key));
	}
	
	public synchronized MapLoader load(int key) {
		return null;
	}
	
	/**
	 * Picks the key itself and every key at a deeper zoom whose ancestor at the key's zoom equals
	 * it. These are removed in reverse sorted order, deepest zoom first. When the primary table
	 * empties, clear also empties the secondary table and notifies with -1. Listeners are notified
	 * once per removed key.
	 */
	public final synchronized void removeRange(int key) {
		int keyZoom = TileMath.zoomOf(key);
		Enumeration keys = this.sortedKeys();
		Vector vector = new Vector();
		while (keys.hasMoreElements()) {
			Integer candidate = (Integer) keys.nextElement();
			int zoom = TileMath.zoomOf(candidate.intValue());
			if (zoom >= keyZoom && key == TileMath.toLowerZoom(
					candidate.intValue(), keyZoom)) {
				vector.addElement(candidate);
			}
		}
		for (int i = vector.size() - 1; i >= 0; --i) {
			this.removeKey(((Integer) vector.elementAt(i)).intValue());
			if (this.primaryIndex.size() == 0) {
				this.clear();
			}
			this.notifyListeners(key);
		}
	}
	
	/**
	 * The key leaves both tables before the subclass deletes the record.
	 */
	private synchronized void removeKey(int key) {
		Integer recordId = (Integer) this.primaryIndex.get(new Integer(key));
		if (recordId == null) {
			recordId = (Integer) this.secondaryIndex.get(new Integer(key));
		}
		if (recordId != null) {
			this.primaryIndex.remove(new Integer(key));
			this.secondaryIndex.remove(new Integer(key));
			this.remove(key, recordId.intValue());
		}
	}
	
	public synchronized void remove(int key, int recordId) {
	}
	
	/**
	 * A non-null value is indexed as primary. A null value stores MapLoader.intToBytes(key) as a
	 * secondary placeholder. The key moves between tables as needed. If save throws, neither table
	 * changes and no listener is called.
	 */
	public final synchronized void store(int key, byte value[])
			throws IOException {
		boolean primary = false;
		if (value != null) {
			primary = true;
		} else {
			value = MapLoader.intToBytes(key);
		}
		Integer tileKey = new Integer(key);
		int id = this.save(key, value);
		if (primary) {
			this.primaryIndex.put(tileKey, new Integer(id));
			this.secondaryIndex.remove(tileKey);
		} else {
			this.secondaryIndex.put(tileKey, new Integer(id));
			this.primaryIndex.remove(tileKey);
		}
		this.notifyListeners(key);
	}
	
	public synchronized int save(int key, byte bytes[]) throws IOException {
		return -1;
	}
	
	public int size() {
		return -1;
	}
	
	public int recordCount() {
		return -1;
	}
	
	public int availableSize() {
		return -1;
	}
	
	public final void addListener(Listener l) {
		if (l != null && !this.listeners.contains(l)) {
			this.listeners.addElement(l);
		}
	}
	
	/**
	 * The key is not passed on, since every listener just gets onChange. An exception in one
	 * listener is printed and the rest still run.
	 */
	public final void notifyListeners(int key) {
		for (int i = 0; i < this.listeners.size(); ++i) {
			try {
				((Listener) this.listeners.elementAt(i)).onChange();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
}
