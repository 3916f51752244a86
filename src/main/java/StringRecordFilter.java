import javax.microedition.rms.RecordFilter;

/**
 * helper class to just select pure string entries
 */
public final class StringRecordFilter implements RecordFilter {
  StringRecordFilter() {
  }

  /**
   * Check whether candidate to test has a string entry
   * 
   * @param candidate the record checked for a match
   * @return <code>true</code> if the record is a string
   */
  @Override
  public final boolean matches(final byte[] candidate) {
    boolean result = false;
    // Only records tagged 'c' by addString match; the length check keeps reading the tag in
    // bounds.
    if ((candidate != null) && (candidate.length != 0) && (candidate[0] == 'c')) {
      result = true;
    }
    return result;
  }
}
