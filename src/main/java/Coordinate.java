/** A WGS84 position: latitude and longitude in degrees, altitude in metres,
 * with the distance, bearing and text conversions the program uses.
 */
public class Coordinate {

  /** Mean earth radius in metres. */
  private static final double EARTH_RADIUS = 6371009.0D;

  public double latitude;

  public double longitude;

  public float altitude;

  public Coordinate(double latitude, double longitude, float altitude) {
    this.latitude = latitude;
    this.longitude = longitude;
    this.altitude = altitude;
  }

  public void setLatitude(double latitude) {
    if (latitude < -90.0D || latitude > 90.0D) {
      throw new IllegalArgumentException("Latitude has to be within -90 and 90, it was set to: "
          + latitude);
    }
    this.latitude = latitude;
  }

  public void setLongitude(double longitude) {
    if (longitude < -180.0D || longitude > 180.0D) {
      throw new IllegalArgumentException("Longitude has to be within -180 and 180, it was set to: "
          + longitude);
    }
    this.longitude = longitude;
  }

  /** Great-circle (haversine) distance in metres. */
  public float distanceTo(Coordinate to) {
    double lat1 = Math.toRadians(latitude);
    double lat2 = Math.toRadians(to.latitude);
    double sinLat = Math.sin((lat2 - lat1) / 2.0D);
    double sinLon = Math.sin(Math.toRadians(to.longitude - longitude) / 2.0D);
    double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
    if (h > 1.0D) {
      h = 1.0D;
    }
    return (float) (2.0D * EARTH_RADIUS * TrigMath.atan2(Math.sqrt(h), Math.sqrt(1.0D - h)));
  }

  /** Initial bearing to the given position in degrees, 0..360 clockwise from north. */
  public float bearingTo(Coordinate to) {
    double lat1 = Math.toRadians(latitude);
    double lat2 = Math.toRadians(to.latitude);
    double dLon = Math.toRadians(to.longitude - longitude);
    double y = Math.sin(dLon) * Math.cos(lat2);
    double x = Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon);
    double bearing = Math.toDegrees(TrigMath.atan2(y, x));
    if (bearing < 0.0D) {
      bearing += 360.0D;
    }
    return (float) bearing;
  }

  /** Parses "DDD:MM.mmmm" (degrees, colon, decimal minutes) into degrees. */
  public static double parse(String value) {
    int colon = value.indexOf(':');
    if (colon == -1) {
      return Double.parseDouble(value);
    }
    return Integer.parseInt(value.substring(0, colon))
        + Double.parseDouble(value.substring(colon + 1)) / 60.0D;
  }

  /** Type 1: "D:MM:SS.SS", type 2: "D:MM.MMM". */
  public static String formatDegrees(double value, int type) {
    StringBuffer buffer = new StringBuffer();
    if (value < 0.0D) {
      buffer.append('-');
      value = -value;
    }
    if (type == 1) {
      // hundredths of a second
      long total = TrigMath.round(value * 360000.0D);
      buffer.append(total / 360000L).append(':');
      appendDigits(buffer, (total / 6000L) % 60L, 2);
      buffer.append(':');
      appendDigits(buffer, (total / 100L) % 60L, 2);
      buffer.append('.');
      appendDigits(buffer, total % 100L, 2);
    } else {
      // thousandths of a minute
      long total = TrigMath.round(value * 60000.0D);
      buffer.append(total / 60000L).append(':');
      appendDigits(buffer, (total / 1000L) % 60L, 2);
      buffer.append('.');
      appendDigits(buffer, total % 1000L, 3);
    }
    return buffer.toString();
  }

  /** Type 1: decimal degrees "D.dddddd"; type 3: packed "D.MMSSss" (read back by
   * fromDegreesMinutesSeconds); type 4: packed "D.MMmmmm" (read back by fromDecimalMinutes).
   * All are plain numbers that Double.parseDouble accepts.
   */
  public static String formatCoordinate(double value, int type) {
    StringBuffer buffer = new StringBuffer();
    if (value < 0.0D) {
      buffer.append('-');
      value = -value;
    }
    long total;
    switch (type) {
    case 3:
      // degrees, minutes, hundredths of a second
      total = TrigMath.round(value * 360000.0D);
      buffer.append(total / 360000L).append('.');
      appendDigits(buffer, (total / 6000L) % 60L, 2);
      appendDigits(buffer, total % 6000L, 4);
      break;
    case 4:
      // degrees, ten-thousandths of a minute
      total = TrigMath.round(value * 600000.0D);
      buffer.append(total / 600000L).append('.');
      appendDigits(buffer, total % 600000L, 6);
      break;
    default:
      total = TrigMath.round(value * 1000000.0D);
      buffer.append(total / 1000000L).append('.');
      appendDigits(buffer, total % 1000000L, 6);
    }
    return buffer.toString();
  }

  /** Packed "D.MMmmmm" (degrees, then minutes / 100) to degrees. */
  public static double fromDecimalMinutes(double value) {
    double sign = value < 0.0D ? -1.0D : 1.0D;
    long total = TrigMath.round(Math.abs(value) * 1000000.0D);
    return sign * ((total / 1000000L) + (total % 1000000L) / 10000.0D / 60.0D);
  }

  /** Packed "D.MMSSss" (degrees, then minutes / 100, then seconds / 10000) to degrees. */
  public static double fromDegreesMinutesSeconds(double value) {
    double sign = value < 0.0D ? -1.0D : 1.0D;
    long total = TrigMath.round(Math.abs(value) * 1000000.0D);
    return sign * ((total / 1000000L) + ((total / 10000L) % 100L) / 60.0D
        + (total % 10000L) / 100.0D / 3600.0D);
  }

  private static void appendDigits(StringBuffer buffer, long value, int digits) {
    String text = String.valueOf(value);
    for (int i = text.length(); i < digits; i++) {
      buffer.append('0');
    }
    buffer.append(text);
  }
}
