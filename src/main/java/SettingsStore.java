/*
 * Keeps string settings in memory and persists each key as its own record in a named record store.
 * Two tables share the keys: values holds each key's string and recordIds the record that stores
 * it, and the constructor fills both from the store. Typed getters and setters convert through
 * strings, and every write goes through putString, which skips unchanged values. The typed getters
 * return 0 or false for a missing or unparsable value.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SettingsStore
{
    private String storeName = null;
    private RecordStore recordStore = null;
    private Hashtable values = new Hashtable();
    private Hashtable recordIds = new Hashtable();

    public SettingsStore(String storeName)
    {
        this.storeName = storeName;
        loadRecords();
    }

    public final boolean hasKey(String key)
    {
        // True only for keys that have a record id; a key whose record could not be added is in
        // values but not here.
        return recordIds.containsKey(key);
    }

    public final String getString(String key)
    {
        return (String)values.get(key);
    }

    public final void putString(String key, String value)
    {
        // A null value deletes the key; a null key is ignored.
        if (key != null && value == null)
            remove(key);
        else if (key != null && value != null)
        {
            // Writing the same value again touches nothing in the store.
            if (hasKey(key))
                if (values.get(key).equals(value))
                    return;

            Integer recordId = (Integer)recordIds.get(key);
            if (recordId == null)
            {
                // writeRecord returns -1 when adding fails, so no id is kept and the next put for
                // this key tries to add again.
                recordId = new Integer(writeRecord(-1, key, value));
                if (recordId.intValue() != -1)
                    recordIds.put(key, recordId);
            }
            else
                writeRecord(recordId.intValue(), key, value);

            // The value is cached even when the write failed, so reads in this instance still see
            // it.
            values.put(key, value);
        }
    }

    public final int getInt(String key)
    {
        // Missing or non-numeric values give 0, e.g. "12a" returns 0.
        int result = 0;

        try
        {
            String value = getString(key);

            if (value != null)
                result = Integer.parseInt(value);
        }
        catch (NumberFormatException e)
        {
        }

        return result;
    }

    public final void putInt(String key, int value)
    {
        putString(key, String.valueOf(value));
    }

    public final long getLong(String key)
    {
        long result = 0;

        try
        {
            String value = getString(key);

            if (value != null)
                result = Long.parseLong(value);
        }
        catch (NumberFormatException e)
        {
        }

        return result;
    }

    public final void putLong(String key, long value)
    {
        putString(key, String.valueOf(value));
    }

    public final boolean getBoolean(String key)
    {
        boolean result = false;
        String value = getString(key);

        // Only the exact text "true" counts; "TRUE" or "1" give false.
        if (value != null)
            result = value.equals(Boolean.TRUE.toString());

        return result;
    }

    public final void putBoolean(String key, boolean value)
    {
        putString(key, String.valueOf(value));
    }

    public final double getDouble(String key)
    {
        double result = 0;

        try
        {
            String value = getString(key);

            if (value != null)
                result = Double.parseDouble(value);

            // Parsing the text "NaN" succeeds, so NaN is turned into 0 here.
            if (Double.isNaN(result))
                result = 0;
        }
        catch (NumberFormatException e)
        {
        }

        return result;
    }

    public final void putDouble(String key, double value)
    {
        putString(key, String.valueOf(value));
    }

    public final float getFloat(String key)
    {
        float result = 0;

        try
        {
            String value = getString(key);

            if (value != null)
                result = Float.parseFloat(value);

            if (Float.isNaN(result))
                result = 0F;
        }
        catch (NumberFormatException e)
        {
        }

        return result;
    }

    public final void putFloat(String key, float value)
    {
        putString(key, String.valueOf(value));
    }

    public final void remove(String key)
    {
        // Removing a key with no record does nothing; when the last record goes, the whole store
        // is deleted.
        Integer recordId = (Integer)recordIds.remove(key);
        if (recordId != null)
        {
            deleteRecord(recordId.intValue());
            values.remove(key);
            recordIds.remove(recordId);

            if (recordIds.size() == 0)
                deleteStore();
        }
    }

    public final void deleteStore()
    {
        try
        {
            // The store is closed before deletion because a record store cannot be deleted while
            // open; the cached handle is then dropped so the next access opens a new store.
            RecordStore store = openStore();
            store.closeRecordStore();
            RecordStore.deleteRecordStore(storeName);
            recordStore = null;
            recordIds.clear();
            values.clear();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    private void deleteRecord(int recordId)
    {
        try
        {
            RecordStore store = openStore();
            store.deleteRecord(recordId);
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * A record is the key and the value, each written by writeUTF with a two-byte length,
     * zero-padded to 64 bytes; e.g. key "zoom" and value "3" take 2+4 plus 2+1 = 9 bytes followed
     * by 55 zeros. A recordId of -1 adds a new record and returns its id; otherwise the record is
     * overwritten and the same id returned. On failure the given id comes back, so a failed add
     * returns -1.
     */
    private int writeRecord(int recordId, String key, String value)
    {
        try
        {
            RecordStore store = openStore();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);

            try
            {
                out.writeUTF(key);
                out.writeUTF(value);

                // pad records to at least 64 bytes
                if (buffer.size() < 64)
                    out.write(new byte[64-buffer.size()]);

                byte[] data = buffer.toByteArray();
                if (recordId == -1)
                    recordId = store.addRecord(data, 0, data.length);
                else
                    store.setRecord(recordId, data, 0, data.length);

                buffer.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        return recordId;
    }

    private void loadRecords()
    {
        // Both tables are rebuilt from scratch.
        recordIds.clear();
        values.clear();

        try
        {
            RecordStore store = openStore();
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            while (enumeration.hasNextElement())
            {
                Integer recordId = new Integer(enumeration.nextRecordId());
                byte[] data = store.getRecord(recordId.intValue());
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));

                try
                {
                    String key = in.readUTF();
                    // Reading stops after the value, so padding bytes are ignored; a record that
                    // fails to read is skipped.
                    String value = in.readUTF();

                    values.put(key, value);
                    // If two records hold the same key, the one enumerated later wins.
                    recordIds.put(key, recordId);
                    in.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Opens on first use and keeps the handle; the store is created if missing and opened with
     * AUTHMODE_ANY and writable set, so other suites may write to it.
     */
    private synchronized RecordStore openStore() throws RecordStoreException
    {
        if (recordStore == null)
            recordStore = RecordStore.openRecordStore(storeName, true, RecordStore.AUTHMODE_ANY, true);

        return recordStore;
    }

    public final int getSize()
    {
        // Returns -1 if the store cannot be opened or sized.
        int result = -1;

        try
        {
            RecordStore store = openStore();

            if (store == null)
                return -1;

            result = store.getSize();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public final int getNumRecords()
    {
        int result = -1;

        try
        {
            RecordStore store = openStore();

            if (store == null)
                return -1;

            result = store.getNumRecords();
        }
        catch (RecordStoreException e)
        {
            e.printStackTrace();
        }

        return result;
    }
}
