/**
 * Represents location information about the satellites used in a fix.
 */
public final class SatelliteInfo {

  // The number of satellites.
  public int satelliteCount = 0;

  // Arrays for the satellite parameters:

  // The applicable satellite IDs.
  private int[] prnIds;

  // The elevation (angle above horizon) of the satellites.
  private int[] elevations;

  // The azimuth (angle clockwise from geographic North) of the satellites.
  private int[] azimuths;

  // The signal strength of the satellites.
  private int[] snrs;

  // Stores which satellites were used in this fix.
  private boolean[] usedFlags;

  /**
   * setSatellite does not update these flags, so callers must maintain them.
   */
  public int fixFlags;

  // PDOP, HDOP, VDOP parameters.
  public float pdop = Float.NaN;
  /**
   * NaN marks a DOP value that is not yet known.
   */
  public float hdop = Float.NaN;
  public float vdop = Float.NaN;

  /**
   * Creates a new SatelliteInfo object.
   *
   * @param count
   *  The number of satellites in this fix.
   */
  public SatelliteInfo(int count) {
    satelliteCount = count;

    prnIds     = new int[count];
    elevations = new int[count];
    azimuths   = new int[count];
    snrs       = new int[count];
    usedFlags  = new boolean[count];
  }

  //----------------------------------------------------------
  // Getters
  //----------------------------------------------------------

  public final int getPrn(int index) {
    return prnIds[index];
  }

  public final int getElevation(int index) {
    return elevations[index];
  }

  public final int getAzimuth(int index) {
    return azimuths[index];
  }

  public final int getSnr(int index) {
    return snrs[index];
  }

  public final boolean isUsed(int index) {
    return usedFlags[index];
  }

  //----------------------------------------------------------
  // Setters
  //----------------------------------------------------------

  public final void setSatellite(int index, int id, int elev, int azm, int snr, boolean used) {
    // Accepted ranges are PRN 1..32, azimuth 0..359, elevation -90..90 and SNR -1..99. All
    // arguments are checked before any array is written, so a rejected call changes nothing.
    if(!(id > 0 && id <= 32
        && azm >= 0 && azm < 360
        && elev >= -90 && elev <= 90
        && snr >= -1 && snr <= 99)) {

      throw new IllegalArgumentException("ID:" + id +
          " AZM:" + azm + " ELV:" + elev + " SNR:" + snr);
    }

    prnIds[index]     = id;
    azimuths[index]   = azm;
    elevations[index] = elev;
    snrs[index]       = snr;
    usedFlags[index]  = used;
  }

  public final void setDop(float pdop, float hdop, float vdop) {
    this.pdop = pdop;
    this.hdop = hdop;
    this.vdop = vdop;
  }
}
