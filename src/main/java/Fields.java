/**
 * Holds an array of string values, seventeen null entries by default.
 */
public final class Fields {
  public String[] values = new String[17];

  public Fields() {
  }

  public Fields(String[] values) {
    this.values = values;
  }
}
