import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents a collection of location fixes.
 */
public final class Track {

  // The ID of this track in the store it is associated with.
  public int trackId = -1;

  public String name;    // The track's name.

  public long startTime; // The time the first point was logged.
  public long endTime;   // The time the last point was logged.

  // Internal data representing points added to this track (if loaded).
  private Vector points;

  // The number of points in this track.
  public int pointCount = 0;

  /**
   * Creates a new track with the given name and id = -1.
   *
   * @param trackName
   *  The name of the new Track.
   */
  public Track(String trackName) {
    setName(trackName);
    points = new Vector();
  }

  /**
   * Loads a track that is stored in a byte array, with or without its points.
   *
   * @param trackData
   *  The byte array to load the track from.
   * @param loadPoints
   *  Whether to load this track's points into memory.
   * @param trackId
   *  The id of this track in the store it was retrieved from.
   */
  public Track(byte[] trackData, int trackId, boolean loadPoints) {
    try {
      this.trackId = trackId;
      DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(trackData));

      // The name is preceded by the presence flag that writeName writes; when the flag is false,
      // name stays null.
      if(dataInput.readBoolean()) {
        name = dataInput.readUTF();
      }

      // The read order must match toBytes: flag, name, startTime, endTime, point count, then for
      // each point an int latitude, int longitude, short altitude and long time.
      startTime = dataInput.readLong();
      endTime = dataInput.readLong();

      // pointCount comes from the stored count even when points are not loaded, so countPoints()
      // can return 0 while pointCount does not.
      int pcount = pointCount = dataInput.readInt();
      points = new Vector(pcount);

      if(loadPoints) {
        for(int i = 0; i < pcount; ++i) {
          // Coordinates are stored as fixed-point integers in units of 1/360000 degree.
          double lat = decodeCoordinate(dataInput.readInt());
          double lon = decodeCoordinate(dataInput.readInt());
          float  alt = dataInput.readShort();

          long   time = dataInput.readLong();

          TrackPoint p = new TrackPoint(lat, lon, alt, time);
          points.addElement(p);
        }
      }

      dataInput.close();
    } catch(IOException e) {
      // On a read error the trace is printed and the object keeps whatever fields were read up to
      // that point.
      e.printStackTrace();
    }
  }

  //---------------------------------------------------

  /**
   * Returns this track as a byte array.
   */
  public final byte[] toBytes() {
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(5000);
      DataOutputStream dataOut = new DataOutputStream(baos);

      writeName(dataOut, name);

      dataOut.writeLong(startTime);
      dataOut.writeLong(endTime);

      // The count is taken from the loaded points, not from pointCount.
      dataOut.writeInt(points.size());

      for(int i = 0; i < points.size(); i++) {
        TrackPoint tp = (TrackPoint) points.elementAt(i);
        dataOut.writeInt(encodeCoordinate(tp.latitude));
        dataOut.writeInt(encodeCoordinate(tp.longitude));
        // The cast keeps whole altitude units only.
        dataOut.writeShort((short) tp.altitude);

        dataOut.writeLong(tp.time);
      }

      int size = baos.size();

      // Pad to the next power of two, at least 1024 bytes.
      int alignedSize = roundUpBufferSize(size);
      // For example, 1500 bytes of data gets 548 zero bytes of padding to reach 2048. Readers stop
      // after the counted points, so the padding is never parsed.
      dataOut.write(new byte[alignedSize - size]);

      byte[] array = baos.toByteArray();
      dataOut.close();
      return array;
    } catch(IOException e) {
      e.printStackTrace();
      // Callers get null when serialization fails.
      return null;
    }
  }

  /**
   * Rounds a number up to the next power of two, starting at 1024.
   *
   * @param size
   *  Minimum size of the buffer.
   *
   * @return The rounded value.
   */
  private static int roundUpBufferSize(int size) {
    int roundSize = 1024;
    // Sizes up to 1024 give 1024, 1025 gives 2048, and 5000 gives 8192.
    while(roundSize < size) { roundSize *= 2; }

    return roundSize;
  }

  /**
   * Writes a nullable string into a DataOutputStream.
   *
   * @param dataOut
   *  The DataOutputStream to write the string to.
   * @param s
   *  The string.
   */
  private static void writeName(DataOutputStream dataOut, String s) throws IOException {
    if(s == null) {
      dataOut.writeBoolean(false);
    } else {
      dataOut.writeBoolean(true);
      dataOut.writeUTF(s);
    }
  }

  /**
   * A helper method that encodes a coordinate to an integer.
   */
  private static int encodeCoordinate(double coordinate) {
    // This rounds half up to a 1/360000 degree step. For example, 47.123456 becomes 16964444.16,
    // which rounds to 16964444. The range ±180 degrees becomes ±64800000, which fits in an int.
    return (int) Math.floor(coordinate * 360000 + 0.5);
  }

  /**
   * A helper method that decodes a coordinate from an integer.
   */
  private static double decodeCoordinate(int coordinate) {
    // For example, 16964444 decodes to about 47.1234556, within half a step of the encoded value.
    return coordinate / 360000d;
  }

  /**
   * Sets this track's name.
   *
   * @param newName
   *  The new name for this track.
   */
  public final void setName(String newName) {
    // This setter never stores a null name; only the byte-array constructor can leave it null.
    if(newName == null) {
      throw new NullPointerException();
    }

    name = newName;
  }

  // ----------------------- Points ----------------------------

  /**
   * Gets the points of this track.
   */
  public final Enumeration getPoints() {
    return points.elements();
  }

  /**
   * Adds a point to the end of this track.
   *
   * @param point
   *  The point to add.
   */
  public final void addPoint(TrackPoint point) {
    points.addElement(point);
    pointCount = points.size();
  }

  /**
   * Returns the points loaded into this track.
   */
  public final int countPoints() {
    return points.size();
  }

  /**
   * Removes all points from this track.
   */
  public final void clearPoints() {
    // pointCount is left unchanged here.
    points.removeAllElements();
  }

  // ------------------- Overrides -------------------------

  public final int hashCode() {
    // Hash on the trackId only, consistent with equals().
    return new Integer(trackId).hashCode();
  }

  /**
   * Equality uses trackId only, so any two tracks that still have id -1 are equal.
   */
  public final boolean equals(Object object) {
    if(!(object instanceof Track)) {
      return false;
    }

    if(this == object) {
      return true;
    }

    Track t = (Track) object;
    return trackId == t.trackId;
  }
}
