import java.util.Calendar;
import java.util.Date;

/**
 * Converts all values to strings in human-readable units.
 */
public final class UnitFormatter {
  /**
   * The metric unit system
   */
  public static final int METRIC = 0;
  
  /**
   * The imperial unit system
   */
  public static final int IMPERIAL = 1;
  
  /**
   * The aviation/marine unit system
   */
  public static final int AVIATION = 2;

  /**
   * This directions to Strings array is used in getCompassPoint to return a
   * conversion from an angle to a string containing the more usual, named
   * directions (N, NW etc.)
   */
  private final String[] directionNames = { "N", "NE", "E", "SE", "S", "SW", "W", "NW" };

  /**
   * the unit system used for formatting
   */
  public int unitSystem;

  public UnitFormatter() {
    this(METRIC);
  }
  
  public UnitFormatter(final int unitSystem) {
    this.unitSystem = unitSystem;
  }

  /**
   * turns a distance in meters into a nicely formatted distance string.
   * 
   * @param meters a distance in meters
   * @return a string with a nicer unit representation
   */
  public final String formatDistance(final double meters) {
    // The (int) casts truncate rather than round. Imperial: 20000 m gives 12.4 mi, 2000 m gives
    // 1.24 mi, 1000 m gives 3280 ft. Metric: 12345 m gives 12.3 km, 2345 m gives 2.34 km, 999.9 m
    // gives 999 m.
    String result = null;
    switch (unitSystem) {
      case IMPERIAL: {
        if ((meters / 1609.344) > 10) {
          // round to one decimal after the dot
          result = ((int)(meters / 1609.344 * 10.0) / 10.0) + " mi";
        } else if ((meters / 1609.344) > 1) {
          // round to two decimals after the dot
          result = ((int)(meters / 1609.344 * 100.0) / 100.0) + " mi";
        } else {
          // One foot is 0.3048 m, so distances up to one mile are shown in whole feet.
          result = (int)(meters / 0.3048) + " ft";
        }
        break;
      }
      case AVIATION: {
        if ((meters / 1852.0) > 10) {
          // round to one decimal after the dot
          result = ((int)(meters / 1852.0 * 10.0) / 10.0) + " nmi";
        } else if ((meters / 1852.0) > 1) {
          // round to two decimals after the dot
          result = ((int)(meters / 1852.0 * 100.0) / 100.0) + " nmi";
        } else {
          // Aviation also falls back to feet at or below one nautical mile (1852 m).
          result = (int)(meters / 0.3048) + " ft";
        }
        break;
      }
      case METRIC:
      default: {
        if (meters > 10 * 1000.0) {
          // round to 1 decimal
          result = ((int)(meters / 100.0)) / 10.0 + " km";
        } else if (meters > 1000) {
          // round to 2 decimals
          result = ((int)(meters / 10.0)) / 100.0 + " km";
        } else {
          result = ((int)meters) + " m";
        }
        break;
      }
    }
    return result;
  }

  /**
   * @param azimuth a direction in degrees
   * @return a string of the form nnn@, where nnn is the number of degrees and @
   *         is a unit marker like the little o in top right position
   */
  public static String formatBearing(final float azimuth) {
    // make sure the value is between 0 and 359 deg
    float workAzimuth = azimuth % 360;
    // if negative, add 360 to get the equivalent positive degree
    if (workAzimuth < 0) {
      // Java's % keeps the sign of the dividend: -90 % 360 is -90, which becomes 270.
      workAzimuth += 360;
    }
    // return the formatted string of the value
    final String result = String.valueOf((int)workAzimuth) + '\u00b0';
    return result;
  }

  /**
   * Convert a direction in degrees to a string with cardinal directions with the
   * N at 0 degrees
   * 
   * @param azimuth the azimuth to convert
   * @return a direction name of one or two characters
   */
  public final String getCompassPoint(final float azimuth) {
    // the angle in degrees per segment
    final float segmentAngle = 360.0f / directionNames.length;
    // first, make sure that the angle is positive, convert it to a positive
    // azimuth in any case
    final float positiveAzimuth = azimuth % 360;
    // if negative, add 360 to get the equivalent positive degree
    float correctedAzimuth = positiveAzimuth;
    if (correctedAzimuth < 0) {
      correctedAzimuth += 360;
    }
    // then convert the azimuth into an index in the direction strings
    final int stringIndex = (int)((correctedAzimuth / segmentAngle) + 0.5f);
    // then make sure a value that is too large is converted into a valid index
    return directionNames[stringIndex % directionNames.length];
  }

  /**
   * @param duration the time in seconds
   * @return a string conversion showing hours, minutes and seconds
   */
  public static String formatDuration(final float duration) {
    // Output is HH:MM, with :SS appended only for nonzero durations under an hour. Examples: 125.7
    // gives "00:02:05", 3725 gives "01:02", 0 gives "00:00", -90 gives "-00:01:30". Hours are not
    // capped at two digits and fractions of a second are dropped.
    String result = "";

    // special case: negative values
    float localDuration = duration;
    if (localDuration < 0) {
      result += '-';
      // convert to positive number
      localDuration = -localDuration;
    }

    final int totalSeconds = (int)localDuration;
    final int s = totalSeconds % 60;
    final int m = (totalSeconds / 60) % 60;
    final int h = totalSeconds / 3600;

    // first hours
    if (h < 10) {
      result += '0';
    }
    result += h + ":";
    // then minutes
    if (m < 10) {
      result += '0';
    }
    result += m;
    // then seconds if any
    if ((localDuration != 0) && (localDuration < 60 * 60)) {
      // if no hours, still show the seconds
      result += ":";
      if (s < 10) {
        // add a zero if needed
        result += '0';
      }
      result += s;
    }

    return result;
  }

  /**
   * @param date an absolute time in milliseconds
   * @return a new string showing the date and the time in hours, minutes and
   *         seconds, or an empty string if date is 0
   */
  public static String formatDate(final long date) {
    // Shape is year-month-day HH:MM:SS; month and day are not zero-padded, time fields are.
    // Calendar fields come from the default time zone.
    String result = "";

    // skip it when no date is given
    if (date == 0) {
      return result;
    }

    // the offset between the calendar time and the system clock
    final Calendar timezoneFinder = Calendar.getInstance();
    // The offset is the gap between the calendar's current time and a second read of the system
    // clock.
    final long zoneOffset = timezoneFinder.getTime().getTime() - System.currentTimeMillis();

    // apply the offset
    timezoneFinder.setTime(new Date(date + zoneOffset));

    result += timezoneFinder.get(Calendar.YEAR) + "-";
    // Calendar.MONTH is zero-based.
    result += (timezoneFinder.get(Calendar.MONTH) + 1) + "-";
    result += timezoneFinder.get(Calendar.DAY_OF_MONTH) + " ";

    // then hours
    final int h = timezoneFinder.get(Calendar.HOUR_OF_DAY);
    if (h < 10) {
      // add a zero if needed
      result += '0';
    }
    result += h + ":";
    // then minutes
    final int m = timezoneFinder.get(Calendar.MINUTE);
    if (m < 10) {
      // add a zero if needed
      result += '0';
    }
    result += m + ":";
    // then seconds
    final int s = timezoneFinder.get(Calendar.SECOND);
    if (s < 10) {
      // add a zero if needed
      result += '0';
    }
    result += s;

    return result;
  }

  /**
   * Convert a speed in meters per second into a better readable unit
   * 
   * @param speed the speed to convert in meters per second
   * @return a speed in the configured unit system
   */
  public final String formatSpeed(final float speed) {
    // list the options
    String result = null;
    // Truncated to one decimal. At 10 m/s: 36.0 km/h, 22.3 mph (22.37), 19.4 kn (19.44).
    switch (unitSystem) {
      case METRIC:
      default: {
        // converts to km/h
        result = ((int)((speed) * 3.6 * 10) / 10f) + " km/h";
        break;
      }
      case IMPERIAL: {
        // converts to miles per hour
        result = ((int)((speed) / 1609.344 * 3600.0 * 10.0) / 10f) + " mph";
        break;
      }
      case AVIATION: {
        // converts to knots
        result = ((int)((speed) / 1852.0 * 3600.0 * 10.0) / 10f) + " kn";
        break;
      }
    }
    return result;
  }

  /**
   * @param latitude a WGS84 latitude in degrees
   * @return the given latitude as a friendly string with a "N" or "S" prefix
   */
  public static String formatLatitude(double latitude) {
    // first make sure it is a valid value
    latitude = Math.min(latitude, 90);
    // Clamped into [-90, 90]; 0 counts as north.
    latitude = Math.max(latitude, -90);
    // the relevant leading character for latitudes is "N" for north
    final String directionPrefix = latitude >= 0 ? "N " : "S ";
    final String result = directionPrefix + Coordinate.formatDegrees(Math.abs(latitude), 1);
    return result;
  }

  /**
   * @param longitude a WGS84 longitude in degrees
   * @return the given longitude as a friendly string with an "E" or "W" prefix
   */
  public static String formatLongitude(double longitude) {
    // first make sure they are valid values. Positive is to the East
    while (longitude > 180) {
      // Shifted by whole turns into [-180, 180], so 190 becomes -170 with the W prefix; -180 and
      // 180 stay as they are and show W and E.
      longitude -= 360;
    }
    while (longitude < -180) {
      longitude += 360;
    }
    // the relevant leading character for longitudes is "E" for east
    final String directionPrefix = longitude >= 0 ? "E " : "W ";
    final String result = directionPrefix + Coordinate.formatDegrees(Math.abs(longitude), 1);
    return result;
  }

  /**
   * @param latitude a WGS84 latitude in degrees
   * @return the given latitude as a friendly, more precise string with a "N" or
   *         "S" prefix
   */
  public static String formatLatitudePrecise(double latitude) {
    // see formatLatitude
    latitude = Math.min(latitude, 90);
    latitude = Math.max(latitude, -90);
    final String directionPrefix = latitude >= 0 ? "N " : "S ";
    // Same as formatLatitude except 2 is passed to Coordinate.formatDegrees instead of 1.
    final String result = directionPrefix + Coordinate.formatDegrees(Math.abs(latitude), 2);
    return result;
  }

  /**
   * @param longitude a WGS84 longitude in degrees
   * @return the given longitude as a friendly, more precise string with an "E"
   *         or "W" prefix
   */
  public static String formatLongitudePrecise(double longitude) {
    // see formatLongitude
    while (longitude > 180) {
      longitude -= 360;
    }
    while (longitude < -180) {
      longitude += 360;
    }
    final String directionPrefix = longitude >= 0 ? "E " : "W ";
    // Same as formatLongitude except 2 is passed to Coordinate.formatDegrees instead of 1.
    final String result = directionPrefix + Coordinate.formatDegrees(Math.abs(longitude), 2);
    return result;
  }

  /**
   * @param d a geographical height in meters
   * @return the given height as a whole number of meters or feet with its unit
   */
  public final String formatAltitude(final float d) {
    // the altitudes
    final float altitudeInMeters = d;
    String result = null;

    switch (unitSystem) {
      case METRIC:
      default: {
        result = ((int)altitudeInMeters) + " m";
        break;
      }
      case AVIATION:
      case IMPERIAL: {
        // Imperial and aviation both use whole feet: 100 m gives 328 ft.
        result = ((int)(altitudeInMeters / 0.3048)) + " ft";
        break;
      }
    }
    return result;
  }

  /**
   * translate a long file size of bytes into a string describing the size in MB,
   * kB or B
   * 
   * @param sizeInBytes the size in bytes
   * @return a new string that describes the given size with a proper unit
   */
  public static String formatFileSize(final long sizeInBytes) {
    // Below 10 kB and 10 MB one truncated decimal is shown (102.4 and 104857.6 are a tenth of a kB
    // and MB); above those, whole units. Examples: 5000 gives 4.8 kB, 500000 gives 488 kB, 5000000
    // gives 4.7 MB.
    if (sizeInBytes < 1024) {
      return sizeInBytes + " B";
    } else if (sizeInBytes < (1024 * 10)) {
      // >= 1k bytes and < 10k bytes
      return ((int)(sizeInBytes / 102.4) / 10f) + " kB";
    } else if (sizeInBytes < (1024 * 1024)) {
      // >= 10 kb and < 1MB
      return (sizeInBytes / 1024) + " kB";
    } else if (sizeInBytes < (1024 * 1024 * 10)) {
      // >= 1MB, < 10 MB
      return (((int)(sizeInBytes / 104857.6)) / 10f) + " MB";
    } else {
      return (sizeInBytes / (1024 * 1024)) + " MB";
    }
  }
}
