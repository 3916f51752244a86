/*
 * Accepts only non-empty records whose first byte is 'r', the tag RecordStoreManager writes before
 * route data.
 */
import javax.microedition.rms.RecordFilter;

/**
 * Select only entries that contain a route
 */
public final class RouteRecordFilter implements RecordFilter {
  RouteRecordFilter() {
  }

  @Override
  public final boolean matches(final byte[] candidate) {
    boolean result = false;
    if ((candidate != null) && (candidate.length != 0) && (candidate[0] == 'r')) {
      result = true;
    }
    return result;
  }
}
