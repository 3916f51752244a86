/*
 * Offers a two-entry list that opens the map either for viewing or for managing maps, building the
 * map canvas on a worker thread behind a wait alert.
 */
import javax.microedition.lcdui.Displayable;

public final class MapsList extends SelectableList {
    public MapsList() {
        super("Maps");
        append("Map", null); 
        append("Manage Maps", null); 
    }
    public final void onItemSelected(String label) {
        // Entries are matched by label text, so renaming an entry in the constructor must be
        // mirrored here.
        if (label.equals("Map")) {
            startLoad(false);
        }
        else if (label.equals("Manage Maps")) {
            startLoad(true);
        }
    }
    private void startLoad(final boolean manage) {
        new Thread() {
            public final void run() {
                DisplayManager.show(
                    new ConfirmAlert(
                        "Loading Map",
                        "Please wait ...",
                        3
                    )
                );
                MapCanvas canvas = new MapCanvas(manage, true);
                // If showing the canvas fails, the list is put back in place of the wait alert.
                try {
                    showScreen(MapsList.this, canvas);
                }
                catch (Throwable t) {
                    DisplayManager.show(MapsList.this);
                }
            }
        }.start();
    }
    public static void showScreen(MapsList list, Displayable displayable) {
        list.showScreen(displayable);
    }
}
