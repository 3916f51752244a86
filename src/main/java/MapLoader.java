/*
 * Parses a binary map blob into two arrays of polylines and one array of waypoints, reading
 * big-endian fields in a fixed order through a DataInputStream. The constructor reads an id and a
 * version. A version of -1 marks a map without data, and any other nonzero version is rejected.
 * Version 0 is followed by primary segments, then secondary segments, then waypoints, each block
 * prefixed by a count that readCount checks against the bytes left. The static helpers read and
 * write an eight-byte block whose first four bytes hold a big-endian int.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public final class MapLoader {
    public int mapId = -1;
    public PolylineData[] primarySegments = null;
    public PolylineData[] secondarySegments = null;
    public Landmark[] waypoints = null;
    /**
     * Cleared only when the version field is -1; a null or empty input leaves it true with mapId
     * at -1 and all three arrays null.
     */
    public boolean hasData = true;
    
    /**
     * Masking each byte with 255 stops sign extension, so the first four bytes combine as unsigned
     * big-endian; for example {0, 0, 1, 2} gives 258.
     */
    public static int bytesToInt(byte[] bArray) {
    int iValue = (bArray[0] & 255) << 8 | bArray[1] & 255;
    iValue = iValue << 8 | (bArray[2] & 255);
    return iValue << 8 | (bArray[3] & 255);
  }
  
    /**
     * Combines bytes 4 to 7 the same way, so it returns false only when all four are 0xFF and the
     * result is -1; the array needs at least eight bytes.
     */
    public static boolean isValidMarker(byte[] bArray) {
    int iValue = (bArray[4] & 255) << 8 | bArray[5] & 255;
    iValue = iValue << 8 | (bArray[6] & 255);
    return (iValue << 8 | (bArray[7] & 255)) != -1;
  }
  
    /**
     * The int goes big-endian into bytes 0 to 3, while bytes 4 to 7 stay -1, so isValidMarker
     * returns false for any array built here.
     */
    public static byte[] intToBytes(int iNum) {
    byte[] bArray = new byte[] { 0, 0, 0, 0, -1, -1, -1, -1 };
    bArray[3] = (byte)iNum;
    bArray[2] = (byte)(iNum >> 8);
    bArray[1] = (byte)(iNum >> 16);
    bArray[0] = (byte)(iNum >> 24);
    return bArray;
  }
  
  public MapLoader(byte[] bArray) throws IOException {
    if (bArray == null || bArray.length == 0) {
      return; 
    }
    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bArray);
    DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
      
    // mapId is assigned before the version check, so it is kept for a no-data map and set even
    // when the version is rejected.
    this.mapId = dataInputStream.readInt();
    int iVersion = dataInputStream.readInt();
    if (iVersion == -1) {
      this.hasData = false;
      return;
    }
    if (iVersion != 0) {
      throw new UnsupportedEncodingException("Wrong map version"); 
    }
    // Nine bytes is the smallest segment: name int, meta byte and point count int; each point then
    // takes eight bytes, two ints.
    int iPrimaryCount = readCount(dataInputStream, 9);
    this.primarySegments = new PolylineData[iPrimaryCount];
    for (int i = 0; i < iPrimaryCount; i++) {
      int iName = dataInputStream.readInt();
      byte bMeta = dataInputStream.readByte();
      int iPointCount = readCount(dataInputStream, 8);
      double[] dLat = new double[iPointCount];
      double[] dLon = new double[iPointCount];
      byte[] bTypes = new byte[iPointCount];
      for (int j = 0; j < iPointCount; j++) {
        int iData = dataInputStream.readInt();
        dLat[j] = decodeCoordinate(iData);
        dLon[j] = decodeCoordinate(dataInputStream.readInt());
        // the top 4 bits of the first coordinate carry the point type
        bTypes[j] = (byte)(iData >>> 28);
      } 
      this.primarySegments[i] = new PolylineData(dLat, dLon, iName);
      this.primarySegments[i].encoded = bTypes;
      this.primarySegments[i].offset = bMeta;
    } 
    int iSecondaryCount = readCount(dataInputStream, 9);
    this.secondarySegments = new PolylineData[iSecondaryCount];
    for (int i = 0; i < iSecondaryCount; i++) {
      int iName = dataInputStream.readInt();
      byte bMeta = dataInputStream.readByte();
      int iPointCount = readCount(dataInputStream, 8);
      double[] dLat = new double[iPointCount];
      double[] dLon = new double[iPointCount];
      byte[] bTypes = new byte[iPointCount];
      for (int j = 0; j < iPointCount; j++) {
        int iData = dataInputStream.readInt();
        dLat[j] = decodeCoordinate(iData);
        dLon[j] = decodeCoordinate(dataInputStream.readInt());
        bTypes[j] = (byte)(iData >>> 28);
      } 
      this.secondarySegments[i] = new PolylineData(dLat, dLon, iName);
      this.secondarySegments[i].encoded = bTypes;
      this.secondarySegments[i].offset = bMeta;
    } 
    // A waypoint takes at least thirteen bytes: type int, name flag and two coordinate ints, plus
    // the UTF name when the flag is set.
    int iWaypointCount = readCount(dataInputStream, 13);
    this.waypoints = new Landmark[iWaypointCount];
    for (int i = 0; i < iWaypointCount; i++) {
      int iType = dataInputStream.readInt();
      String sName = null;
      if (dataInputStream.readBoolean()) {
        sName = dataInputStream.readUTF();
      }
      double dLat = decodeCoordinate(dataInputStream.readInt());
      double dLon = decodeCoordinate(dataInputStream.readInt());
      this.waypoints[i] = new Landmark(sName, dLat, dLon, iType);
    } 
    dataInputStream.close();
  }
  
  // Reads an element count and checks that the remaining data can hold that many elements.
  private static int readCount(DataInputStream in, int iMinBytesEach) throws IOException {
    int iCount = in.readInt();
    // The long product cannot overflow, so a count such as 0x20000000 times 9 is rejected instead
    // of wrapping to a small int.
    if (iCount < 0 || (long) iCount * iMinBytesEach > in.available()) {
      throw new IOException("Invalid map data");
    }
    return iCount;
  }
  
  // Maps the low 28 bits linearly onto degrees starting at -180.
  private static double decodeCoordinate(int iVal) {
    // The mask keeps 28 bits, so any type nibble is ignored; each unit is 360 / 2^27 degrees, and
    // for example 67108864 (2^26) decodes to 0.0.
    return (iVal & 268435455) * 360.0D / 1.34217728E8D - 180.0D;
  }
}
