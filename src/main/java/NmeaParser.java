/*
 * Parses NMEA 0183 GPS sentences one at a time and keeps the latest position, motion, fix quality
 * and satellite data in fields that callers read after each parse. parse trims line endings,
 * checks the checksum when one is present, splits on commas and dispatches on the sentence prefix.
 * GGA sets position and altitude, RMC sets position, speed and course, GSV sets the satellites in
 * view, and GSA sets the fix mode, used satellites and dilution values. VTG and GLL are recognised
 * but only reported by type. A satellite view spans several GSV messages, and lastMessage tells
 * when the last message of a set has arrived.
 */
import java.util.Hashtable;
import java.util.Vector;

public final class NmeaParser {
    public NmeaParser() {
    }
    public int sentenceCount = 0;
    /**
     * Set by the last GGA or RMC; when it is false, the coordinates still hold the last good fix.
     */
    public boolean valid = false;
    public double latitude = 0, longitude = 0;
    public float altitude = 0;
    public float course = 0, speed = 0;
    /**
     * Base error scaled by the dilution of precision: with hdop 1.5, getHorizontalError returns
     * 15, and before any GSA supplies a value it returns 10.
     */
    private float baseSize = 10;
    public final float getHorizontalError() {
        float size = baseSize;
        if (Float.isNaN(hdop) == false) {
            size *= hdop;
        }
        return size;
    }
    public final float getVerticalError() {
        float size = baseSize;
        if (Float.isNaN(vdop) == false) {
            size *= vdop;
        }
        return size;
    }
    public int totalSatellites = 0;
    private Vector satelliteIds = new Vector();
    /**
     * Keyed by satellite id. Entries are overwritten but never removed, so getSatelliteIds is what
     * limits results to the current view.
     */
    private Hashtable azimuths = new Hashtable();
    private Hashtable elevations = new Hashtable();
    private Hashtable snrs = new Hashtable();
    private Hashtable usedSatellites = new Hashtable();
    public final int[] getSatelliteIds() {
        int[] ids = new int[satelliteIds.size()];
        for (int i = 0; i < ids.length; ++i) {
            Integer id;
            ids[i] = ((id = (Integer)satelliteIds.elementAt(i)) != null?
                      id.intValue() : 0);
        }
        return ids;
    }
    /**
     * Takes a satellite id from getSatelliteIds, not a position in that array; unknown ids give 0.
     */
    public final int getAzimuth(int i) {
        Integer azimuth;
        if ((azimuth = (Integer)azimuths.get(new Integer(i))) != null) {
            return azimuth.intValue();
        }
        return 0;
    }
    public final int getElevation(int i) {
        Integer elevation;
        if ((elevation = (Integer)elevations.get(new Integer(i))) != null) {
            return elevation.intValue();
        }
        return 0;
    }
    public final int getSnr(int i) {
        Integer snr;
        if ((snr = (Integer)snrs.get(new Integer(i))) != null) {
            return snr.intValue();
        }
        return 0;
    }
    public final boolean isUsed(int i) {
        Boolean used;
        if ((used = (Boolean)usedSatellites.get(new Integer(i))) != null) {
            return used.booleanValue();
        }
        return false;
    }
    /**
     * Values returned by parse; unrecognised sentences return 0.
     */
    public static final int GGA = 1, GSA = 2, GSV = 3, RMC = 4, VTG = 5, GLL = 6;
    public final int parse(String sentenceUnchecked) {
        if (sentenceUnchecked == null) {
            throw new NullPointerException("No sentence");
        }
        if (sentenceUnchecked.startsWith(String.valueOf('$')) == false) {
            throw new IllegalArgumentException("Invalid sentence");
        }
        // Anything after the first carriage return or line feed is dropped before the checksum is
        // checked.
        if (sentenceUnchecked.indexOf('\r') != -1) {
            sentenceUnchecked
                = sentenceUnchecked.substring(
                    0, sentenceUnchecked.indexOf('\r')
                );
        }
        if (sentenceUnchecked.indexOf('\n') != -1) {
            sentenceUnchecked
                = sentenceUnchecked.substring(
                    0, sentenceUnchecked.indexOf('\n')
                );
        }
        if (sentenceUnchecked.indexOf('*') != -1) {
            // A checksum that does not match rejects the whole sentence before any field is
            // touched; sentences without '*' are parsed unchecked.
            if (verifyChecksum(sentenceUnchecked) == false) {
                throw new NumberFormatException("Checksum not valid");
            }
            sentenceUnchecked
                = sentenceUnchecked.substring(
                    0, sentenceUnchecked.indexOf('*')
                );
        }
        String[] sentence = split(sentenceUnchecked, ',');
        int sentenceType = 0;
        if (sentenceUnchecked.startsWith("$GPGGA")) {
            sentenceType = GGA;
            parseGga(sentence);
        }
        else if (sentenceUnchecked.startsWith("$GPGSA")) {
            sentenceType = GSA;
            parseGsa(sentence);
        }
        else if (sentenceUnchecked.startsWith("$GPGSV")) {
            sentenceType = GSV;
            parseGsv(sentence);
        }
        else if (sentenceUnchecked.startsWith("$GPRMC")) {
            sentenceType = RMC;
            parseRmc(sentence);
        }
        else if (sentenceUnchecked.startsWith("$GPVTG")) {
            sentenceType = VTG;
        }
        else if (sentenceUnchecked.startsWith("$GPGLL")) {
            sentenceType = GLL;
        }
        // Counts every sentence that gets this far, recognised or not; a sentence that throws
        // while parsing is not counted.
        ++sentenceCount;
        return sentenceType;
    }
    /**
     * Returns the XOR of all bytes as two upper-case hex digits: a result of 0x0A becomes "a",
     * then "A", and is padded to "0A".
     */
    private static String checksumHex(byte[] nmea) {
        int checksum = 0;
        for (int i = 0; i < nmea.length; ++i) {
            checksum ^= nmea[i];
        }
        String result;
        result = Integer.toHexString(checksum).toUpperCase();
        if (result.length() == 1) {
            result = '0' + result;
        }
        return result;
    }
    private static boolean verifyChecksum(String sentence) {
        int start = sentence.indexOf('$'), end = sentence.indexOf('*');
        if (start == -1 || end == -1) {
            return false;
        }
        // Compares the two characters after '*' with the checksum of the bytes strictly between
        // '$' and '*'.
        final String sentenceChecksum
            = sentence.substring(end + 1, end + 3).toUpperCase();
        final String calculatedChecksum
            = checksumHex(sentence.substring(start + 1, end).getBytes());
        return calculatedChecksum.equals(sentenceChecksum);
    }
    /**
     * Empty fields between commas are kept, but a trailing empty field is dropped: "a,,b," gives
     * "a", "", "b".
     */
    private static String[] split(String str, char splittingChar) {
        Vector lst = new Vector();
        int index;
        while ((index = str.indexOf(splittingChar)) >= 0) {
            lst.addElement(str.substring(0, index));
            str = str.substring(index + 1);
        }
        if (str.length() > 0) {
            lst.addElement(str);
        }
        String[] split = new String[lst.size()];
        lst.copyInto(split);
        return split;
    }
    // cuts the minutes to four decimals and puts ':' between degrees and minutes
    private static String formatCoordinate(String value) {
        // Example: "4807.038123" has its dot at index 4, is cut to "4807.0381", and gets ':' at
        // index 2, giving "48:07.0381". A field without a dot, such as an empty one, is returned
        // unchanged.
        StringBuffer buffer = new StringBuffer(value);
        try {
            int dotIndex;
            if ((dotIndex = buffer.toString().indexOf('.'))
                                                                     != -1
            ) {
                if ((dotIndex + 5) < buffer.length()) {
                    buffer.delete(dotIndex + 5, buffer.length());
                }
                buffer.insert(dotIndex - 2, ':');
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return buffer.toString();
    }
    private void parseGga(String[] value) {
        // Fix quality 0 means no fix: valid is cleared, and position and altitude keep their
        // previous values.
        if (value[6].toUpperCase().equals("0")) {
            valid = false;
            return;
        }
        latitude = Coordinate.parse(formatCoordinate(value[2]));
        if (value[3].toUpperCase().equals("S")) {
                latitude = -latitude;
        }
        longitude = Coordinate.parse(formatCoordinate(value[4]));
        if (value[5].toUpperCase().equals("W")) {
                longitude = -longitude;
        }
        // An empty or malformed altitude keeps the previous altitude.
        try {
            altitude = Float.parseFloat(value[9]);
        }
        catch (NumberFormatException ex) {
        }
        valid = true;
    }
    private void parseRmc(String[] value) {
        // Status V marks the data invalid; position, speed and course keep their previous values.
        if (value[2].toUpperCase().equals("V")) {
            valid = false;
            return;
        }
        latitude = Coordinate.parse(formatCoordinate(value[3]));
        if (value[4].toUpperCase().equals("S")) {
                latitude = -latitude;
        }
        longitude = Coordinate.parse(formatCoordinate(value[5]));
        if (value[6].toUpperCase().equals("W")) {
                longitude = -longitude;
        }
        try {
            // knots to metres per second
            speed
                = (float) (
                    Float.parseFloat(value[7])
                        * 0.51444444444445
                );
        }
        catch (NumberFormatException ex) {
        }
        try {
            course = Float.parseFloat(value[8]);
        }
        catch (NumberFormatException ex) {
        }
        valid = true;
    }
    private void parseGsv(String[] value) {
        // Fields 1 to 3 are the message count, the message number and the number of satellites in
        // view; a malformed one throws out of parse.
        int totalMessages
            = Integer.parseInt(value[1]),
            message = Integer.parseInt(value[2]);
        totalSatellites = Integer.parseInt(value[3]);
        lastMessage = (message == totalMessages);
        // The first message of a set starts a new id list, and ids from later messages are added
        // to it.
        if (message == 1) {
            satelliteIds.removeAllElements();
          }
          Object id, elevation, azimuth, snr;
          id = elevation = azimuth = snr = null;
          for (int i = 0; i < 4; ++i) {
            try {
              // Each message holds up to four blocks of id, elevation, azimuth and SNR starting at
              // field 4. A block is read only when its id field exists, and a blank id, elevation
              // or azimuth skips that block through the NumberFormatException handler.
              if (value.length > 4 + i * 4) {
                id = Integer.valueOf(value[4 + i * 4]);
                elevation = Integer.valueOf(value[5 + i * 4]);
                azimuth = Integer.valueOf(value[6 + i * 4]);
                try {
                  snr = Integer.valueOf(value[7 + i * 4]);
                }
                catch (Exception ex) {
                  // An empty or absent SNR is stored as -1.
                  snr = new Integer(-1);
                }
                satelliteIds.addElement(id);
                elevations.put(id, elevation);
                azimuths.put(id, azimuth);
                snrs.put(id, snr);
              }
            }
            catch (NumberFormatException ex) {
            }
          }
        }
    /**
     * Bits from GSA: 0x10 automatic and 0x20 manual mode; 0x4 3D, 0x2 2D, 0x1 any other fix type.
     */
    public int fixFlags;
    public float pdop = Float.NaN;
    public float hdop = Float.NaN;
    public float vdop = Float.NaN;
    public boolean lastMessage = false;
    private void parseGsa(String[] value) {
        // Flags are rebuilt on each GSA. Any mode other than "A", including an empty field, sets
        // the manual bit, and any fix type other than 2 or 3 sets 0x1.
        fixFlags = 0;
        if (value[1] != null) {
            if (value[1].toUpperCase().equals("A")) {
                fixFlags |= 0x10;
            }
            else {
                fixFlags |= 0x20;
            }
        }
        if (value[2] != null) {
            if (value[2].equals("3")) {
                fixFlags |= 0x4;
            }
            else if (value[2].equals("2")) {
                fixFlags |= 0x2;
            }
            else {
                fixFlags |= 0x1;
            }
        }
        usedSatellites.clear();
        // Fields 3 to 14 list the ids of up to twelve satellites used in the fix; empty slots
        // throw NumberFormatException and are skipped.
        for (int i = 0; i < 12; ++i) {
            try {
                usedSatellites.put(
                    Integer.valueOf(value[i + 3]), Boolean.TRUE
                );
            }
            catch (NumberFormatException ex) {
            }
        }
        // Parsing stops at the first bad value: if pdop parses but hdop is empty, hdop and vdop
        // keep their previous values.
        try {
            pdop = Float.parseFloat(value[15]);
            hdop = Float.parseFloat(value[16]);
            vdop = Float.parseFloat(value[17]);
        }
        catch (NumberFormatException ex) {
        }
    }
}
