/**
 * Menu that offers different features related to navigation and points.
 */
public final class NavigationMenu extends SelectableList {

  public NavigationMenu() {
    super("Navigation");

    append("Target", null);
    append("Landmarks", null);
    append("Routes", null);
    append("Tracks", null);

  }

  /**
   * Called when a user selects a button from this menu.
   *
   * @param title
   *  The title of the selected button.
   */
  public final void onItemSelected(String title) {
    // Items are matched by their text, so these strings must equal the appended labels exactly.
    // Unknown titles are ignored.
    if(title.equals("Landmarks")) {
      showScreen(new LandmarkList(false));

    } else if(title.equals("Routes")) {
      showScreen(new RouteListScreen(false));

    } else if(title.equals("Tracks")) {
      showScreen(new TracksScreen());

    } else if(title.equals("Target")) {
      showScreen(new TargetScreen());

    }
  }
}
