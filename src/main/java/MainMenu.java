/*
 * Top-level menu that lists seven labeled entries with icons and opens the matching screen when an
 * entry is chosen.
 */
import javax.microedition.lcdui.Displayable;

public final class MainMenu extends BaseListScreen {
  public MainMenu() {
    append("Compass", loadImage("/com.png"));
    append("Position", loadImage("/pos.png"));
    append("Navigation", loadImage("/nav.png"));
    append("Maps", loadImage("/maps.png"));
    append("Trip Computer", loadImage("/tc.png"));
    append("Gps", loadImage("/gps.png"));
    append("Settings", loadImage("/set.png"));
  }

  /**
   * Dispatch uses the exact label text, so renaming an entry in the constructor also needs the
   * matching branch changed here; a label with no branch does nothing.
   */
  public final void onItemSelected(String label) {
    if (label.equals("Gps"))
      show(new GpsMenu());
    else if (label.equals("Position"))
      show(new LocationForm());
    else if (label.equals("Compass"))
      show(new CompassScreen());
    else if (label.equals("Navigation"))
      show(new NavigationMenu());
    else if (label.equals("Maps"))
      show(new MapsList());
    else if (label.equals("Trip Computer"))
      show(new TripComputerForm());
    else if (label.equals("Settings"))
      show(new SettingsMenu());
    else if (label.equals("Tests"))
      show(new TestForm());
  }
}
