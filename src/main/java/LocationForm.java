import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

/**
 * Form that shows the current location and other details of the current location fix.
 */
public final class LocationForm extends BaseForm implements PointListener {

  // Whether this form was last displayed with a valid position.
  private boolean hasFix = false;

  // Displays the position sources and data.
  private StringItem latItem = new StringItem("Lat", null);
  private StringItem lonItem = new StringItem("Lon", null);
  private StringItem altItem = new StringItem("Alt", null);

  private StringItem speedItem   = new StringItem("Speed", null);
  private StringItem courseItem  = new StringItem("Course", null);

  // UTM Grid position.
  private StringItem utmItem = new StringItem("UTM", null);

  // GEOREF position.
  private StringItem georefItem = new StringItem("GEOREF", null);

  // Font for location labels.
  private Font labelFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  // UnitFormatter to format distances, altitude and speed.
  private UnitFormatter formatter = new UnitFormatter(NavigatorApp.getInstance().unit);

  /**
   * Creates a new LocationForm.
   */
  public LocationForm() {
    // The empty title is replaced as soon as the constructor calls onPoint.
    super("");

    latItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    latItem.setFont(labelFont);
    append(latItem);

    lonItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    lonItem.setFont(labelFont);
    append(lonItem);

    altItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    altItem.setFont(labelFont);
    append(altItem);

    speedItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    speedItem.setFont(labelFont);
    append(speedItem);

    courseItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    courseItem.setFont(labelFont);
    append(courseItem);

    utmItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    utmItem.setFont(labelFont);
    append(utmItem);

    georefItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    georefItem.setFont(labelFont);
    append(georefItem);

    // Check if we have a position now.
    onPoint(null, null);
  }

  /**
   * Updates the title depending on whether a current position is shown.
   */
  private void updateTitle() {
    if(hasFix) {
      setTitle("Current Location");
    } else {
      setTitle("Last Known Location");
    }
  }

  //----------------------------------------------------
  // Callback for new positions
  //----------------------------------------------------

  /**
   * Updates the displayed location and title. This should be
   * called whenever the location information has changed.
   */
  public final void onPoint(LocationService source, LocationFix fix) {
    // A null or invalid fix falls back to the application's stored fix and shows "Last Known
    // Location".
    if(fix != null && fix.valid) {
      hasFix = true;
    } else {
      hasFix = false;
      fix = NavigatorApp.getInstance().getFix();
    }

    // Update title based on whether we have a position or not.
    updateTitle();

    // With no stored fix, the items keep their previous text, which is empty right after
    // construction.
    if(fix == null) {
      return;
    }

    // Set location texts.

    Coordinate coords = fix.coordinates;

    // The value 1 selects the precise coordinate format; every other value uses the default one.
    switch(NavigatorApp.getInstance().coordinateFormat) {
      default:
        latItem.setText(UnitFormatter.formatLatitude(coords.latitude));
        lonItem.setText(UnitFormatter.formatLongitude(coords.longitude));
        break;

      case 1:
        latItem.setText(UnitFormatter.formatLatitudePrecise(coords.latitude));
        lonItem.setText(UnitFormatter.formatLongitudePrecise(coords.longitude));
        break;
    }

    // formatter keeps the unit system taken when this form was created.
    altItem.setText(formatter.formatAltitude(coords.altitude));

    speedItem.setText(formatter.formatSpeed(fix.speed));
    courseItem.setText(UnitFormatter.formatBearing(fix.course) +
            "  ( " +  formatter.getCompassPoint(fix.course) + " )");

    // The same call fills the UTM item with third argument 1 and the GEOREF item with 0.
    utmItem.setText(MgrsFormatter.format(coords.latitude, coords.longitude, 1));
    georefItem.setText(MgrsFormatter.format(coords.latitude, coords.longitude, 0));
  }

  /**
   * Not needed.
   */
  public final void onStateChanged(LocationService source, int state) { }
}
