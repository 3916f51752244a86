import javax.microedition.rms.RecordFilter;

/**
 * The location saving filter.
 */
public final class LocationRecordFilter implements RecordFilter {
  LocationRecordFilter() {
  }

  /**
   * Check for location data in the recordstore
   * 
   * @param candidate the record to check
   * @return true if a location entry, else false
   */
  @Override
  public final boolean matches(final byte[] candidate) {
    boolean result = false;
    // Matches only records whose first byte is the 'l' tag written by addLocation; null or empty
    // records never match.
    if ((candidate != null) && (candidate.length != 0) && (candidate[0] == 'l')) {
      // check for the matching key
      result = true;
    }
    return result;
  }
}
