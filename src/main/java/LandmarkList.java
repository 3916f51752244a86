/*
 * A browsable list of landmark categories and landmarks. The items vector holds one entry per row,
 * in the same order: a String for a category, a Waypoint for a landmark. The top-level list shows
 * categories followed by the landmarks that match a null category. Opening a category pushes a
 * nested LandmarkList holding that category's landmarks. Every child screen it opens (edit and
 * category forms, alerts, the sub-list, navigation and map screens) has this list as its command
 * listener, so commandAction routes all their commands. In pick mode, selecting a landmark records
 * it in selected and passes the selection on; otherwise selecting opens the editor, and management
 * commands are offered.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class LandmarkList extends BackableList {
    /**
     * True for the public no-argument constructor; sub-lists inherit the parent's mode.
     */
    private boolean pickMode = true;
    /**
     * Must stay index-aligned with the visible rows, since every command resolves its target with
     * items.elementAt(getSelectedIndex()).
     */
    private Vector items = new Vector();
    private String category = null;
    /**
     * The last chosen landmark. refresh uses it to re-highlight that row, and a parent list copies
     * it from a sub-list.
     */
    public Waypoint selected = null;
    private Image categoryIcon = null;
    private Image landmarkIcon = null;
    private ConfirmAlert deleteAlert = null;
    private NewCategoryForm newCategoryForm = null;
    private LandmarkForm editForm = null;
    private LandmarkList subList = null;
    private NavigationScreen detailView = null;
    private FileStore store = NavigatorApp.getInstance().landmarkStore;
    private MapCanvas mapView = null;
    private final Command newLandmarkCmd = new Command("New Landmark", Command.SCREEN, 2);
    private final Command newCategoryCmd = new Command("New Category", Command.SCREEN, 3);
    private final Command deleteCmd = new Command("Delete", Command.SCREEN, 4);
    private final Command setTargetCmd = new Command("Set Target", Command.SCREEN, 5);
    private final Command mapCmd = new Command("Map", Command.SCREEN, 6);
    private final Command navigateCmd = new Command("Navigate", Command.SCREEN, 7);

    public LandmarkList() {
        this(true);
    }

    public LandmarkList(boolean pickMode) {
        this(null, pickMode);
    }

    /**
     * Private, because only openCategory creates per-category sub-lists; a null category means the
     * top level.
     */
    private LandmarkList(String category, boolean pickMode) {
        super(category);
        if (category == null) {
            this.setTitle("Landmarks");
        }

        this.category = category;
        this.pickMode = pickMode;

        try {
            this.categoryIcon = Image.createImage("/bx.png");
            this.landmarkIcon = Image.createImage("/em.png");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        // Both icons are tinted with the theme's blended color before the first refresh uses them.
        this.categoryIcon = ImageTinter.tint(this.categoryIcon, ColorTheme.getBlendedColor());
        this.landmarkIcon = ImageTinter.tint(this.landmarkIcon, ColorTheme.getBlendedColor());
        this.refresh();
    }

    public final void commandAction(Command command, Displayable displayable) {
        Displayable forwardDisplayable = displayable;
        // A String row is a category and opens a sub-list. A Waypoint row is forwarded in pick
        // mode or edited otherwise. Any other row value is ignored.
        if (command == List.SELECT_COMMAND && displayable == this) {
            Object item;
            if (!((item = this.selectedItem()) instanceof String)) {
                if (!(item instanceof Waypoint)) {
                    return;
                }

                this.selected = (Waypoint) item;
                if (this.pickMode) {
                    forwardDisplayable = this;
                } else {
                    this.editLandmark(this.selected);
                    return;
                }
            } else {
                this.openCategory((String) item);
                return;
            }
        } else if (command == List.SELECT_COMMAND && displayable == this.subList) {
            this.selected = this.subList.selected;
            forwardDisplayable = this;
        } else if (command == this.newLandmarkCmd) {
            this.selected = null;
            this.editLandmark(this.selected);
            return;
        } else if (command == this.newCategoryCmd) {
            this.newCategory();
            return;
        } else if (command == this.deleteCmd) {
            this.confirmDelete(this.selectedItem());
            return;
        } else if (command == this.setTargetCmd) {
            this.setTarget();
            return;
        } else if (command == this.navigateCmd) {
            this.navigate();
            return;
        } else if (command == this.mapCmd) {
            // loading the map can take a while, so keep it off the UI thread
            (new Thread() {
                public final void run() {
                    try {
                        LandmarkList.runMapTask(LandmarkList.this);
                    } catch (Throwable ex) {
                        DisplayManager.show(LandmarkList.this);
                    }

                }
            }).start();
            return;
        } else if (this.deleteAlert != null && command == this.deleteAlert.yesCommand) {
            this.deleteItem(this.selectedItem());
            DisplayManager.show(this);
            return;
        } else if (this.deleteAlert != null && command == this.deleteAlert.noCommand) {
            DisplayManager.show(this);
            return;
        } else if (this.newCategoryForm != null && command == this.newCategoryForm.saveCommand) {
            this.addCategory();
            DisplayManager.show(this);
            return;
        } else if (this.newCategoryForm != null && command == this.newCategoryForm.cancelCommand) {
            DisplayManager.show(this);
            return;
        } else if (this.editForm != null && command == this.editForm.saveCommand) {
            this.selected = this.editForm.landmark;
            this.refresh();
            return;
        } else if (this.detailView != null && command == this.detailView.backCommand) {
            NavigatorApp.getInstance().setListener(null);
            DisplayManager.show(this);
            return;
        } else if (this.mapView != null && command == this.mapView.backCommand) {
            NavigatorApp.getInstance().setListener(null);
            DisplayManager.show(this);
            return;
        } else if (this.subList != null && command == this.subList.backCommand) {
            // The sub-list is dropped, so reopening the category builds a fresh one from the
            // store.
            this.subList = null;
            DisplayManager.show(this);
            return;
        } else if (this.editForm != null && command == this.editForm.cancelCommand) {
            DisplayManager.show(this);
            return;
        }

        super.commandAction(command, forwardDisplayable);
    }

    /**
     * Runs on a worker thread. A landmark row puts a single point on the map. A category row puts
     * all results of a store search for that category on the map. Any other row value returns
     * early. The map canvas is created once and reused.
     */
    private void showMap() {
        DisplayManager.show(new ConfirmAlert("Loading Map", "Please wait ...", 3));
        Object item = this.items.elementAt(this.getSelectedIndex());
        if (this.mapView == null) {
            this.mapView = new MapCanvas();
        }

        if (item instanceof Waypoint) {
            Waypoint point = (Waypoint) item;
            this.mapView.setMapObject(point);
        } else {
            if (!(item instanceof String)) {
                return;
            }

            try {
                // The search results are copied into an array because setMapObjects takes a
                // Waypoint array; a null enumeration gives an empty array.
                Enumeration results = this.store.search((String) item, null);
                Vector found = new Vector();

                while (results != null && results.hasMoreElements()) {
                    found.addElement(results.nextElement());
                }

                Waypoint[] points = new Waypoint[found.size()];
                found.copyInto(points);
                this.mapView.setMapObjects(points);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        this.mapView.setCommandListener(this);
        this.mapView.refresh();
        DisplayManager.show(this.mapView);
    }

    /**
     * Only landmark rows open navigation. The screen is registered as the app's listener after it
     * is shown, and the back handler removes it again.
     */
    private void navigate() {
        Object item = this.items.elementAt(this.getSelectedIndex());
        Waypoint point = null;
        if (item instanceof Waypoint) {
            point = (Waypoint) item;
        }

        if (point != null) {
            this.detailView = new NavigationScreen(point);
            this.detailView.setCommandListener(this);
            DisplayManager.show(this.detailView);
            NavigatorApp.getInstance().setListener(this.detailView);
        }

    }

    /**
     * Makes the landmark the app's target and leaves for the main screen. Category rows are
     * ignored.
     */
    private void setTarget() {
        Object item = this.items.elementAt(this.getSelectedIndex());
        if (item != null && item instanceof Waypoint) {
            Waypoint point = (Waypoint) item;
            NavigatorApp.getInstance().setLandmark(point);
            NavigatorApp.getInstance().showMainScreen();
        }

    }

    private void newCategory() {
        this.newCategoryForm = new NewCategoryForm();
        this.newCategoryForm.setCommandListener(this);
        DisplayManager.show(this.newCategoryForm);
    }

    private void addCategory() {
        // NewCategoryForm has already added the category on Save.
        this.refresh();
    }

    /**
     * A null point opens an empty form. This list's category is passed so a new landmark starts
     * checked in the category being viewed.
     */
    private void editLandmark(Waypoint point) {
        this.editForm = new LandmarkForm(point, this.category);
        this.editForm.setCommandListener(this);
        DisplayManager.show(this.editForm);
    }

    /**
     * The alert only asks; the delete happens when its Yes command comes back to commandAction.
     */
    private void confirmDelete(Object item) {
        String text = null;
        if (item instanceof String) {
            text = "category " + item;
        } else if (item instanceof Waypoint) {
            text = "landmark " + ((Waypoint) item).name;
        }

        this.deleteAlert = new ConfirmAlert("Delete", "Delete " + text
                + "?", 1);
        this.deleteAlert.setType(AlertType.CONFIRMATION);
        this.deleteAlert.setCommandListener(this);
        DisplayManager.show(this.deleteAlert);
    }

    /**
     * Store errors are only printed. The list is refreshed either way, so the rows show whatever
     * the store now holds.
     */
    private void deleteItem(Object item) {
        if (item instanceof String) {
            try {
                this.store.deleteCategory((String) item);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (item instanceof Waypoint) {
            try {
                this.store.deleteLandmark((Waypoint) item);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            this.selected = null;
        }

        this.refresh();
    }

    private void openCategory(String category) {
        this.selected = null;
        this.subList = new LandmarkList(category, this.pickMode);
        this.subList.setCommandListener(this);
        DisplayManager.show(this.subList);
    }

    /**
     * Needs a selected row: on an empty list getSelectedIndex gives -1, and Vector.elementAt
     * throws for that index.
     */
    private Object selectedItem() {
        return this.items.elementAt(this.getSelectedIndex());
    }

    /**
     * Pick mode adds no commands. Otherwise New Category is offered only at the top level, and the
     * four per-row commands are offered only while the list has rows, which keeps selectedItem
     * from reading an empty list.
     */
    private void updateCommands() {
        if (!this.pickMode) {
            if (this.category == null) {
                this.addCommand(this.newCategoryCmd);
            } else {
                this.removeCommand(this.newCategoryCmd);
            }

            this.addCommand(this.newLandmarkCmd);
            if (this.size() == 0) {
                this.removeCommand(this.deleteCmd);
                this.removeCommand(this.setTargetCmd);
                this.removeCommand(this.navigateCmd);
                this.removeCommand(this.mapCmd);
            } else {
                this.addCommand(this.deleteCmd);
                this.addCommand(this.setTargetCmd);
                this.addCommand(this.navigateCmd);
                this.addCommand(this.mapCmd);
            }
        }
    }

    /**
     * Rebuilds items and rows from the store. Existing rows are overwritten in place before any
     * are appended.
     */
    private void refresh() {
        this.items.removeAllElements();
        // categories are only listed at the top level
        if (this.category == null) {
            this.fillCategories(this.category);
        }

        this.fillLandmarks(this.category);

        // drop list entries left over from a longer previous listing
        while (this.size() > this.items.size()) {
            this.delete(this.items.size());
        }

        this.updateCommands();
        DisplayManager.show(this);
    }

    /**
     * Called only from refresh when category is null, so selectedName is null here and no category
     * row is preselected.
     */
    private void fillCategories(String selectedName) {
        if (this.store != null) {
            Enumeration names = null;

            try {
                if ((names = this.store.enumerateAll()) != null) {
                    while (names.hasMoreElements()) {
                        int index = this.items.size();
                        String name = (String) names.nextElement();
                        this.items.addElement(name);
                        // Rows up to the current list size are overwritten with set; past that,
                        // append adds a row and returns its index.
                        if (index < this.size()) {
                            this.set(index, name, this.categoryIcon);
                        } else {
                            index = this.append(name, this.categoryIcon);
                        }

                        if (name != null && name.equals(selectedName)) {
                            this.setSelectedIndex(index, true);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Keeps only records the store matches to categoryName, writing each into the next row, whose
     * index equals items.size() before the element is added.
     */
    private void fillLandmarks(String categoryName) {
        if (this.store != null) {
            try {
                Enumeration records;
                if ((records = this.store.listRecords()) != null) {
                    while (records.hasMoreElements()) {
                        Waypoint point = (Waypoint) records.nextElement();
                        if (this.store.matches(point, categoryName)) {
                            if (this.items.size() < this.size()) {
                                this.set(this.items.size(), point.name, this.landmarkIcon);
                            } else {
                                this.append(point.name, this.landmarkIcon);
                            }

                            if (point != null && point.equals(this.selected)) {
                                // Selection uses items.size() before addElement below, which is
                                // exactly the row just written; swapping the two lines would
                                // select the next row.
                                this.setSelectedIndex(this.items.size(), true);
                            }

                            this.items.addElement(point);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Static so the anonymous thread in commandAction can call the private showMap.
     */
    public static void runMapTask(LandmarkList list) {
        list.showMap();
    }
}
