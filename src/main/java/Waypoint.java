/*
 * Waypoint record with a binary form for storage: toBytes writes it and the byte-array constructor
 * reads it back. The constructor takes recordId and key from the caller rather than from the
 * bytes. Each optional value is preceded by a boolean presence flag. addItem skips keys already
 * present, and equality and hashing depend only on recordId and key.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A waypoint with an optional description, position, attribute fields and a list of item keys.
 * Identity is recordId plus key only.
 */
public final class Waypoint {
  private static final int FIELDS_LENGTH = 17;

  private String[] items;
  
  public int recordId;
  
  public String key;
  
  public String name;
  
  public String description;
  public AccuracyPosition position;
  private Fields attributes;

  /**
   * The name must be non-null, because setName throws otherwise; the item list starts empty.
   */
  public Waypoint(String name, String description, AccuracyPosition position, Fields attributes) {
    items = new String[0];
    recordId = -2;
    key = null;
    setName(name);
    this.description = description;
    this.position = position;
    this.attributes = attributes;
  }

  public Waypoint(byte[] bytes, int id, String storeName) {
    items = new String[0];
    recordId = -2;
    key = null;
    try {
      this.recordId = id;
      this.key = storeName;
      DataInputStream is = new DataInputStream(new ByteArrayInputStream(bytes));
      // Fields are read in the order toBytes writes them, and a false flag leaves that field null.
      if (is.readBoolean()) {
        name = is.readUTF();
      }
      if (is.readBoolean()) {
        description = is.readUTF();
      }
      if (is.readBoolean()) {
        double latitude = is.readDouble();
        double longitude = is.readDouble();
        float altitude = is.readFloat();
        float horizontalAccuracy = is.readFloat();
        float verticalAccuracy = is.readFloat();
        position = new AccuracyPosition(latitude, longitude, altitude, horizontalAccuracy, verticalAccuracy);
      }
      if (is.readBoolean()) {
        // Reading always expects exactly 17 attribute entries, so attributes round-trip only when
        // their array has that length.
        String[] values = new String[FIELDS_LENGTH];
        for (int i = 0; i < 17; i++) {
          if (is.readBoolean()) {
            values[i] = is.readUTF();
          }
        }
        attributes = new Fields(values);
      }

      int size = is.readInt();
      Vector items = new Vector(size);
      for (int i = 0; i < size; i++) {
        // Entries flagged absent are dropped, so the resulting array is compacted and may be
        // shorter than the stored count.
        if (is.readBoolean()) {
          String item = is.readUTF();
          if (item != null) {
            items.addElement(item);
          }
        }
      }
      this.items = new String[items.size()];
      items.copyInto(this.items);
      is.close();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  public final byte[] toBytes() {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream(256);
      DataOutputStream os = new DataOutputStream(bos);
      writeOptionalString(os, name);
      writeOptionalString(os, description);
      // Position is written as two doubles and then three floats: 8 + 8 + 4 + 4 + 4 = 28 bytes
      // after its flag.
      if (position != null) {
        os.writeBoolean(true);
        os.writeDouble(position.latitude);
        os.writeDouble(position.longitude);
        os.writeFloat(position.altitude);
        os.writeFloat(position.horizontalAccuracy);
        os.writeFloat(position.verticalAccuracy);
      } else {
        os.writeBoolean(false);
      }
      if (attributes != null) {
        String[] values = attributes.values;
        os.writeBoolean(true);
        // One flag per value, plus UTF text for each non-null one; the count comes from the array
        // length.
        for (int i = 0; i < values.length; i++) {
          if (values[i] == null) {
            os.writeBoolean(false);
          } else {
            os.writeBoolean(true);
            os.writeUTF(values[i]);
          }
        }
      } else {
        os.writeBoolean(false);
      }
      os.writeInt(items.length);
      for (int i = 0; i < items.length; i++) {
        writeOptionalString(os, items[i]);
      }

      byte[] b = bos.toByteArray();
      os.close();
      return b;
    } catch (IOException ex) {
      ex.printStackTrace();
    }
    return null;
  }
  
  private static void writeOptionalString(DataOutputStream os, String str) throws IOException {
    if (str == null) {
      os.writeBoolean(false);
      return;
    }
    os.writeBoolean(true);
    os.writeUTF(str);
  }

  /**
   * Appends at the end by copying into an array one longer; nothing changes if containsItem
   * reports the key as present.
   */
  public final void addItem(String key) {
    if (!containsItem(key)) {
      String[] newItems = new String[items.length + 1];
      System.arraycopy(items, 0, newItems, 0, items.length);
      items = newItems;
      newItems[newItems.length - 1] = key;
    }
  }

  public final void removeItem(String key) {
    // Copies every entry that differs from key into an array one shorter; the guard returns
    // without any change if the shorter array would overflow.
    if (key != null && containsItem(key)) {
      String[] newKeys = new String[items.length - 1];
      int k = 0;
      for (int i = 0; i < items.length; i++) {
        if (!key.equals(items[i])) {
          if (k == newKeys.length) {
            return;
          }
          newKeys[k] = items[i];
          k++;
        }
      }
      items = newKeys;
    }
  }

  /**
   * A null key counts as present only when there are no items; otherwise entries are compared with
   * equals, so null entries never match.
   */
  public final boolean containsItem(String key) {
    if (key == null) {
      if (items == null || (items != null && items.length == 0)) {
        return true;
      }
    } else if (items != null) {
      for (int i = 0; i < items.length; i++) {
        if (key.equals(items[i])) {
          return true;
        }
      }
    }
    return false;
  }

  public final void setName(String name) {
    if (name == null) {
      throw new NullPointerException();
    }
    this.name = name;
  }
  
  /**
   * Uses only key and recordId, matching equals. Example: null key with recordId -2 gives (0 + -2) / 2 =
   * -1.
   */
  public final int hashCode() {
    int h0 = key != null ? key.hashCode() : 0;
    int h1 = (new Integer(recordId)).hashCode();
    return (h0 + h1) / 2;
  }

  public final boolean equals(Object obj) {
    if (!(obj instanceof Waypoint)) {
      return false;
    }
    if (this == obj) {
      return true;
    }
    Waypoint waypoint = (Waypoint) obj;
    boolean idEquality = (recordId == waypoint.recordId);
    // Keys match when both are null or when they are equal by equals.
    boolean keyEquality = (key == waypoint.key)
            || (key != null && key.equals(waypoint.key));
    return idEquality && keyEquality;
  }
}
