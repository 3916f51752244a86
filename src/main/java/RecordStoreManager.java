import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordComparator;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordFilter;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Single shared cache of open record stores, keyed by the bare store name; the file on the device
 * is always that name plus ".lms". Every record starts with one type byte ('c' string, 'r' route,
 * 'l' location) and is zero-padded to a multiple of 256 bytes.
 */
public final class RecordStoreManager {
  private static RecordStoreManager instance = null;

  private Hashtable stores = new Hashtable();

  private RecordStoreManager() {
  }

  /**
   * Created lazily; synchronized so two threads racing on the first call still get one instance.
   */
  public static synchronized RecordStoreManager getInstance() {
    if (RecordStoreManager.instance == null) {
      RecordStoreManager.instance = new RecordStoreManager();
    }
    return RecordStoreManager.instance;
  }

  /**
   * Returns the cached store or opens an existing one. Because openRecordStore gets false, a
   * missing store throws RecordStoreNotFoundException instead of being created, and nothing is
   * cached.
   */
  private synchronized RecordStore openStore(final String storeName) throws RecordStoreException {
    RecordStore result = null;

    if (stores.containsKey(storeName)) {
      result = (RecordStore)stores.get(storeName);
    } else {
      result = RecordStore.openRecordStore(storeName + ".lms", false);
      if (result != null) {
        stores.put(storeName, result);
      }
    }
    return result;
  }

  /**
   * closes all record stores that were opened
   */
  public final void closeAll() {
    if (stores != null) {
      final Enumeration keys = stores.keys();
      while (keys.hasMoreElements()) {
        closeStore((String)keys.nextElement());
      }
    }
  }

  /**
   * @param storeName the name of the record store that should be closed
   */
  public final void closeStore(final String storeName) {
    try {
      // Goes through openStore, so a name not yet open is opened only to be closed; a name with no
      // store file ends in the ignored exception.
      final RecordStore store = openStore(storeName);
      if (store != null) {
        store.closeRecordStore();
        stores.remove(storeName);
      }
    } catch (final RecordStoreException ex) {
      // ignore
    }
  }

  /**
   * Maps record id (Integer) to the string's bytes in the platform default encoding. A record
   * whose modified-UTF payload cannot be read keeps its raw payload bytes instead.
   */
  public final Hashtable readStrings(final String storeName) {
    // traverse the selected records and store them in the hash table
    final Hashtable result = enumerate(storeName, new StringRecordFilter(), null);

    // convert the values of the hashtable from byte arrays to strings
    final Enumeration keys = result.keys();
    while ((keys != null) && keys.hasMoreElements()) {
      final Object key = keys.nextElement();
      final ByteArrayInputStream bais = new ByteArrayInputStream((byte[])result.get(key));
      final DataInputStream dais = new DataInputStream(bais);
      // readUTF reads only the length-prefixed string, so the zero padding after it is ignored.
      try {
        // store the values as string bytes
        result.put(key, dais.readUTF().getBytes());
      } catch (final IOException ex) {
        ex.printStackTrace();
      }

    }

    return result;
  }

  public final int addString(final String str, final String storeName) {
    // create the content of the record store to write
    final ByteArrayOutputStream baos = new ByteArrayOutputStream();
    final DataOutputStream daos = new DataOutputStream(baos);
    // -1 means writeUTF failed, e.g. for a string over 65535 encoded bytes; a failure inside
    // addRecord returns 0 instead.
    int result = -1;
    try {
      // write the string and put it to the record store
      daos.writeUTF(str);
      result = addRecord(storeName, 'c', baos.toByteArray());
    } catch (final IOException ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Only the first match in Hashtable order is deleted, and that order is unspecified, so with
   * duplicate strings an arbitrary one goes and the rest stay. Nothing happens when no record
   * matches.
   */
  public final void removeString(final String str, final String storeName) {
    // all strings of the store, keyed by their record id
    Hashtable strings = readStrings(storeName);

    // traverse all known ids
    final Enumeration keys = strings.keys();
    // loop until the string has been found or the last record is reached
    traverseKeys: while ((keys != null) && keys.hasMoreElements()) {
      final Integer recordId = (Integer)keys.nextElement();
      // Decoded with the default encoding to mirror getBytes() in readStrings.
      final String candidate = new String((byte[])strings.get(recordId));
      if (candidate.equals(str)) {
        // yes, this string was found! delete its record
        deleteRecord(storeName, recordId.intValue());

        // we have the Id, exit the loop
        break traverseKeys;
      }
    }
  }

  /**
   * @param storeName the name of the record store to add this entry to
   * @param data the route data to store
   * @return the id of the new record
   */
  public final int addRoute(final String storeName, final byte[] data) {
    return addRecord(storeName, 'r', data);
  }

  /**
   * @param storeName the name of the record store to remove this entry from
   * @param id the id of the route entry that should be removed
   */
  public final void removeRoute(final String storeName, final int id) {
    deleteRecord(storeName, id);
  }

  /**
   * @param storeName the name of the record store that contains this entry
   * @param id the id of the route entry that should be replaced
   * @param data the new route data
   */
  public final void updateRoute(final String storeName, final int id, final byte[] data) {
    setRecord(storeName, 'r', id, data);
  }

  /**
   * @param storeName the name of the record store to read from
   * @return the records containing routes
   */
  public final Hashtable getRoutes(final String storeName) {
    return enumerate(storeName, new RouteRecordFilter(), null);
  }

  public final int addLocation(final String storeName, final byte[] data) {
    return addRecord(storeName, 'l', data);
  }

  public final void removeLocation(final String storeName, final int id) {
    deleteRecord(storeName, id);
  }

  public final void updateLocation(final String storeName, final int id, final byte[] data) {
    setRecord(storeName, 'l', id, data);
  }

  public final Hashtable getLocations(final String storeName) {
    return enumerate(storeName, new LocationRecordFilter(), null);
  }

  /**
   * Returns record id to record payload with the type byte removed but the padding kept; a store
   * that cannot be opened yields an empty table.
   */
  private Hashtable enumerate(final String storeName, final RecordFilter rf, final RecordComparator rc) {
    final Hashtable result = new Hashtable();
    RecordStore store = null;
    try {
      store = openStore(storeName);
      if (store != null) {
        // open the record store and
        // traverse all records
        final RecordEnumeration re = store.enumerateRecords(rf, rc, false);
        // traverse all selected record store entries
        while (re.hasNextElement()) {
          // read the record store data and store it in the hash table
          final Integer recordId = new Integer(re.nextRecordId());

          // read the record with the index recordId
          final byte[] recordStoreData = store.getRecord(recordId.intValue());
          // skip the first byte which contains an identifier for the record
          final byte[] recordData = new byte[recordStoreData.length - 1];
          System.arraycopy(recordStoreData, 1, recordData, 0, recordData.length);
          result.put(recordId, recordData);
        }
        re.destroy();
      }
    } catch (final RecordStoreException ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Rounds the record sizes up to a multiple of 256
   * 
   * @param size the minimum size that buffer must have
   * @return a multiple of 256 that is at least size
   */
  private static int roundUpSize(final int size) {
    int result = 256;
    while (result < size) {
      result += 256;
    }
    return result;
  }

  /**
   * @param storeName the name of the record store to add this entry to
   * @param type the identifier that should be stored at the beginning of the
   *          record store to easily identify it
   * @param recordStoreData the content of the record store that should be stored
   * @return the id of the new record, or 0 if it could not be added
   */
  private int addRecord(final String storeName, final char type, final byte[] recordStoreData) {
    RecordStore store = null;
    // 0 is returned on failure; RMS record ids start at 1, so it never collides with a real id.
    int result = 0;
    try {
      store = openStore(storeName);
      if (store != null) {
        // prefix the data with a character that identifies it
        final byte[] data = new byte[roundUpSize(recordStoreData.length + 1)];
        data[0] = (byte)type;
        System.arraycopy(recordStoreData, 0, data, 1, recordStoreData.length);

        // store the record
        result = store.addRecord(data, 0, data.length);
      }
    } catch (final RecordStoreException ex) {
      ex.printStackTrace();
    }
    return result;
  }

  /**
   * Deleting the last record deletes and recreates the store file, so the next added record gets
   * id 1 again.
   */
  private void deleteRecord(final String storeName, final int id) {
    RecordStore store = null;
    try {
      store = openStore(storeName);
      if (store != null) {
        store.deleteRecord(id);

        if (store.getNumRecords() == 0) {
          // recreate the store because it is empty
          store.closeRecordStore();
          // The store is closed first because deleteRecordStore throws while it is still open.
          RecordStore.deleteRecordStore(storeName + ".lms");
          // Opened with true so the empty file is created; the cache entry is replaced because the
          // old handle is closed.
          stores.put(storeName, RecordStore.openRecordStore(storeName + ".lms", true));
        }
      }
    } catch (final RecordStoreException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * @param storeName the name of the record store that contains this entry
   * @param type the identifier that should be stored at the beginning of the
   *          record store to easily identify it
   * @param id the id of the record to replace
   * @param recordStoreData the content of the record store that should be stored
   */
  private void setRecord(final String storeName, final char type, final int id, final byte[] recordStoreData) {
    RecordStore store = null;
    try {
      store = openStore(storeName);
      if (store != null) {
        // prefix the data with a character that identifies it
        final byte[] data = new byte[roundUpSize(recordStoreData.length + 1)];
        data[0] = (byte)type;
        System.arraycopy(recordStoreData, 0, data, 1, recordStoreData.length);

        // store the record
        store.setRecord(id, data, 0, data.length);
      }
    } catch (final RecordStoreException ex) {
      ex.printStackTrace();
    }
  }

  /**
   * @param recordStoreName the name of the store to check
   * @return the size required for the record store given or -1 if none such
   *         found
   */
  public final int getSize(final String recordStoreName) {
    int result = -1;
    try {
      final RecordStore store = openStore(recordStoreName);
      if (store != null) {
        result = store.getSize();
      }
    } catch (final RecordStoreException ex) {
      ex.printStackTrace();
      result = -1;
    }
    return result;
  }

  /**
   * @param recordStoreName the name of the store to check
   * @return the number of records contained in the store or -1 if none such found
   */
  public final int getRecordCount(final String recordStoreName) {
    int result = -1;
    try {
      final RecordStore store = openStore(recordStoreName);
      if (store != null) {
        result = store.getNumRecords();
      }
    } catch (final RecordStoreException ex) {
      ex.printStackTrace();
      result = -1;
    }
    return result;
  }
}
