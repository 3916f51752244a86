/*
 * Backs the RecordIndex with a RecordStore. On construction it indexes every existing record by
 * the marker at its start. load returns MapLoader objects through a small LRU cache and falls back
 * to reading the store. save pads each record up to a power-of-two block. clear deletes the whole
 * store. openStore opens the store on first use and reopens it after clear.
 */
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MapStore extends RecordIndex {
	private LruCache cache = new LruCache(16);
	private RecordStore store = null;
	
	public MapStore() {
		this("mapstore.mps");
	}
	
	private MapStore(String name) {
		try {
			RecordStore r = openStore();
			RecordEnumeration recordEnum = r.enumerateRecords(null, null,
					false);
			while (recordEnum.hasNextElement()) {
				int id = recordEnum.nextRecordId();
				byte marker[] = r.getRecord(id);
				// indexRecord reads the key from the record bytes and picks the primary or
				// secondary table.
				this.indexRecord(marker, id);
			}
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
	
	private synchronized RecordStore openStore() throws RecordStoreException {
		if (this.store == null) {
			this.store = RecordStore.openRecordStore(
					"mapstore.mps", true, RecordStore.AUTHMODE_ANY, true);
		}
		return this.store;
	}
	
	/**
	 * A cache hit never touches the store. An unknown marker or a failed read returns null and
	 * caches nothing.
	 */
	public final synchronized MapLoader load(int marker) {
		Object object = this.cache.get(new Integer(marker));
		if (object != null) {
			return (MapLoader) object;
		}
		int id = this.findRecord(marker);
		if (id != -1) {
			try {
				byte bytes[] = this.openStore().getRecord(id);
				if (bytes != null) {
					object = new MapLoader(bytes);
					this.cache.put(new Integer(marker), object);
				}
			} catch (Throwable ex) {
				ex.printStackTrace();
			}
		}
		return (MapLoader) object;
	}
	
	public final synchronized void clear() {
		try {
			// The store is closed before it is deleted, since deleteRecordStore fails on an open
			// store. Nulling the field lets openStore create a fresh, empty store.
			this.openStore().closeRecordStore();
			RecordStore.deleteRecordStore("mapstore.mps");
			this.store = null;
			this.cache.clear();
			super.clear();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
	}
	
	public final synchronized void remove(int marker, int id) {
		try {
			this.openStore().deleteRecord(id);
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		// The cache entry is dropped even when the record delete fails.
		this.cache.remove(new Integer(marker));
	}
	
	public final synchronized int save(int marker, byte bytes[])
			throws IOException {
		int id = this.findRecord(marker);
		// Only the record is padded with zeros. The cached MapLoader is built from the unpadded
		// bytes.
		byte buffer[] = new byte[blockSizeFor(bytes.length)];
		System.arraycopy(bytes, 0, buffer, 0, bytes.length);
		try {
			if (id != -1) {
				this.openStore().setRecord(id, buffer, 0, buffer.length);
			} else {
				id = this.openStore().addRecord(buffer, 0, buffer.length);
			}
			this.cache.put(new Integer(marker), new MapLoader(bytes));
		} catch (RecordStoreException ex) {
			throw new IOException(ex.getMessage());
		}
		return id;
	}
	
	/**
	 * Doubles from 1024 until it reaches size. For example, 500 gives 1024, 1024 gives 1024 and
	 * 1500 gives 2048.
	 */
	private static int blockSizeFor(int size) {
		int block;
		for (block = 1024; block < size; block *= 2) {
		}
		return block;
	}
	
	/**
	 * Returns -1 when the store cannot be opened or read.
	 */
	public final int size() {
		try {
			RecordStore s = this.openStore();
			if (s == null) {
				return -1;
			}
			return s.getSize();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	public final int recordCount() {
		try {
			RecordStore s = this.openStore();
			if (s == null) {
				return -1;
			}
			return s.getNumRecords();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	public final int availableSize() {
		try {
			RecordStore s = this.openStore();
			if (s == null) {
				return -1;
			}
			return s.getSizeAvailable();
		} catch (RecordStoreException ex) {
			ex.printStackTrace();
		}
		return -1;
	}
	
	public final void setCacheCapacity(int capacity) {
		this.cache.setCapacity(capacity);
	}
}
