/*
 * A form for creating or editing one landmark: its name, description, latitude, longitude,
 * altitude and category membership. The constructor builds the fields and fills them through
 * showLandmark. Field labels and conversions depend on the app's coordinate format and unit
 * settings. commandAction either saves through save(), fills the position from the app's last fix,
 * or asks whether to save pending edits before cancelling. save() parses the fields back with
 * fillPosition, writes the landmark to the landmark store, and syncs its categories with the
 * checked choices.
 */
import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class LandmarkForm extends SaveCancelForm {
    private NavigatorApp app = NavigatorApp.getInstance();
    private FileStore store = null;
    /**
     * Stays null for a new landmark until the first successful save() creates it; LandmarkList
     * reads it after a save to reselect the entry.
     */
    public Waypoint landmark = null;
    /**
     * Used only to pre-check this category for a new landmark; an existing landmark shows the
     * categories the store reports for it.
     */
    private String category = null;
    private TextField nameField = new TextField("Name", null, 32, TextField.INITIAL_CAPS_WORD);
    private TextField descField = new TextField("Description", null, 32,
            TextField.INITIAL_CAPS_SENTENCE);
    private TextField latField = new TextField("Lat", null, 32, TextField.DECIMAL);
    private TextField lonField = new TextField("Lon", null, 32, TextField.DECIMAL);
    private TextField altField = new TextField(null, null, 32, TextField.DECIMAL);
    private ChoiceGroup categoryGroup = new ChoiceGroup("Categories", Choice.MULTIPLE);
    private final Command lastKnownCommand = new Command("Last Known", Command.SCREEN, 1);
    /**
     * Set by the item-state listener on user edits and cleared after a direct save; when true,
     * Cancel asks for confirmation instead of leaving.
     */
    private boolean changed = false;
    /**
     * Both alerts are kept so commandAction can tell their commands apart from the form's own
     * commands.
     */
    private ConfirmAlert saveAlert;
    private ConfirmAlert errorAlert;

    public LandmarkForm() {
        this(null);
    }

    public LandmarkForm(Waypoint landmark) {
        this(landmark, null);
    }

    public LandmarkForm(Waypoint landmark, String category) {
        super(null);
        this.store = NavigatorApp.getInstance().landmarkStore;
        this.nameField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(this.nameField);
        this.descField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(this.descField);
        // Format 1 labels the fields as degrees with decimal minutes; every other value labels
        // them as degrees-minutes-seconds, matching the parsing in fillPosition.
        switch (this.app.coordinateFormat) {
        case 1:
            this.latField.setLabel(this.latField.getLabel() + "[" + '±'
                    + "ddd.mmmmm]");
            this.lonField.setLabel(this.lonField.getLabel() + "[" + '±'
                    + "ddd.mmmmm]");
            break;
        default:
            this.latField.setLabel(this.latField.getLabel() + "[" + '±'
                    + "ddd.mmssss]");
            this.lonField.setLabel(this.lonField.getLabel() + "[" + '±'
                    + "ddd.mmssss]");
        }

        this.latField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(this.latField);
        this.lonField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(this.lonField);
        // Units 1 and 2 show altitude in feet and all others in metres; fillPosition and
        // showPosition branch the same way, so values round-trip consistently.
        switch (this.app.unit) {
        case 1:
        case 2:
            this.altField.setLabel("Altitude [ft]");
            break;
        default:
            this.altField.setLabel("Altitude [m]");
        }

        this.altField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(this.altField);
        this.categoryGroup.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(this.categoryGroup);
        this.addCommand(this.lastKnownCommand);
        // category must be set before showLandmark, because loadCategories reads it to pre-check
        // the entry for a new landmark.
        this.category = category;
        this.showLandmark(landmark);
        // Under MIDP, item-state events come only from user edits, so the values filled in here
        // and by Last Known do not mark the form as changed.
        this.setItemStateListener(new ItemStateListener() {
            public final void itemStateChanged(Item item) {
                LandmarkForm.setChanged(LandmarkForm.this, true);
            }
        });
    }

    /**
     * Some commands are rewritten before they reach SaveCancelForm: a Yes on the save prompt is
     * forwarded as the form's own save command, and a No as its cancel command. Cancel with no
     * pending edits falls through every branch and is passed on unchanged.
     */
    public final void commandAction(Command command, Displayable displayable) {
        Command forwardCommand = command;
        Displayable forwardDisplayable = displayable;
        if (command == this.saveCommand) {
            if (!this.save()) {
                return;
            }

            this.changed = false;
        } else if (command == this.lastKnownCommand) {
            LocationFix lastFix = null;
            if ((lastFix = NavigatorApp.getInstance().getFix()) != null) {
                this.showPosition(lastFix.coordinates);
                return;
            }

            this.showError("Location", "Location not known");
            return;
        } else if (command == this.cancelCommand && this.changed) {
            // a new landmark has no name yet, so fall back to the form title
            this.saveAlert = new ConfirmAlert(
                    this.landmark != null ? this.landmark.name : this.getTitle(),
                    "Save changes?", 1);
            // The form listens to its own prompt, so Yes and No come back into this method.
            this.saveAlert.setCommandListener(this);
            DisplayManager.show(this.saveAlert);
            return;
        } else {
            // If the save fails, the error alert is showing and nothing is forwarded, so the user
            // stays in the form.
            if (this.saveAlert != null && command == this.saveAlert.yesCommand) {
                if (!this.save()) {
                    return;
                }

                forwardCommand = this.saveCommand;
                forwardDisplayable = this;
            } else if (this.saveAlert != null && command == this.saveAlert.noCommand) {
                forwardCommand = this.cancelCommand;
                forwardDisplayable = this;
            } else if (this.errorAlert != null && command == Alert.DISMISS_COMMAND) {
                DisplayManager.show(this);
                return;
            }
        }

        super.commandAction(forwardCommand, forwardDisplayable);
    }

    /**
     * Returns true only after the landmark is written to the store. On failure it returns false
     * and shows an error alert; callers must not forward the save in that case.
     */
    private boolean save() {
        String name = this.nameField.getString().trim();
        if (name != null && name.length() != 0) {
            // A new landmark is created here, so this.landmark becomes non-null from the first
            // save attempt onward.
            if (this.landmark == null) {
                this.landmark = new Waypoint(name, null, null, null);
            } else {
                this.landmark.setName(name);
            }

            this.landmark.description = this.descField.getString();

            try {
                AccuracyPosition position;
                // The existing position object is reused, so fillPosition overwrites it in place;
                // only a landmark without a position gets a new zeroed one.
                if ((position = this.landmark.position) == null) {
                    position = new AccuracyPosition(0.0D, 0.0D, 0.0F,
                            0.0F, 0.0F);
                }

                this.fillPosition(position);
                this.landmark.position = position;
                // A stored landmark is updated; a new one is added with a null category before the
                // category loop adds any memberships.
                if (this.store.contains(this.landmark)) {
                    this.store.updateLandmark(this.landmark);
                } else {
                    this.store.addLandmark(this.landmark, null);
                }

                // sync the landmark's category membership with the checked entries
                for (int index = 0; index < this.categoryGroup.size(); ++index) {
                    String categoryName;
                    boolean inCategory;
                    // For each listed category: checked but not yet matching means add, unchecked
                    // but matching means remove, and in every other case the store is not called.
                    // For example, checking "Food" and unchecking "Work" leads to one add and one
                    // remove.
                    if ((inCategory = this.store.matches(this.landmark,
                            categoryName = this.categoryGroup.getString(index))) == false
                            && this.categoryGroup.isSelected(index)) {
                        this.store.addLandmark(this.landmark, categoryName);
                    } else if (inCategory && !this.categoryGroup.isSelected(index)) {
                        this.store.removeFromCategory(this.landmark, categoryName);
                    }
                }

                return true;
            } catch (NumberFormatException ex) {
                this.showError("Error", "Wrong number format!");
                return false;
            } catch (IllegalArgumentException ex) {
                this.showError("Error", ex.getMessage());
                return false;
            } catch (Exception ex) {
                this.showError("Error", "Save failed!");
                ex.printStackTrace();
                return false;
            }
        } else {
            this.showError("Save", "Name can\'t be empty!");
            return false;
        }
    }

    /**
     * Sets this.landmark, fills every field, and rebuilds the category checks; a null waypoint
     * gives an empty form titled "New Landmark" with a zero position.
     */
    private void showLandmark(Waypoint waypoint) {
        this.landmark = waypoint;
        AccuracyPosition position = null;
        if (waypoint == null) {
            this.setTitle("New Landmark");
        } else {
            this.setTitle(waypoint.name);
            this.nameField.setString(waypoint.name);
            // MicroEmulator's setString throws on null, which MIDP reads as empty.
            this.descField.setString(waypoint.description != null ? waypoint.description : "");
            position = waypoint.position;
        }

        if (position == null) {
            position = new AccuracyPosition(0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        }

        this.showPosition(position);
        this.loadCategories();
    }

    /**
     * Parses the text fields into coordinate, converting the entered notation to the stored value.
     * An empty or malformed field throws NumberFormatException, which reaches save(). In feet mode
     * an entry of 1000 is stored as 304.8.
     */
    private void fillPosition(Coordinate coordinate) {
        double lat = Double.parseDouble(this.latField.getString());
        double lon = Double.parseDouble(this.lonField.getString());
        switch (this.app.coordinateFormat) {
        case 1:
            lat = Coordinate.fromDecimalMinutes(lat);
            lon = Coordinate.fromDecimalMinutes(lon);
            break;
        default:
            lat = Coordinate.fromDegreesMinutesSeconds(lat);
            lon = Coordinate.fromDegreesMinutesSeconds(lon);
        }

        coordinate.setLatitude(lat);
        coordinate.setLongitude(lon);
        coordinate.altitude = Float.parseFloat(this.altField.getString());
        switch (this.app.unit) {
        case 1:
        case 2:
            // feet to metres
            coordinate.altitude *= 0.3048F;
        }

    }

    /**
     * The inverse of fillPosition. A null coordinate shows zeros. Latitude and longitude use a
     * formatting precision of 4 for format 1 and 3 otherwise.
     */
    private void showPosition(Coordinate coordinate) {
        if (coordinate == null) {
            coordinate = new AccuracyPosition(0.0D, 0.0D, 0.0F, 0.0F, 0.0F);
        }

        String lat = "";
        String lon = "";
        switch (this.app.coordinateFormat) {
        case 1:
            lat = Coordinate.formatCoordinate(coordinate.latitude, 4);
            lon = Coordinate.formatCoordinate(coordinate.longitude, 4);
            break;
        default:
            lat = Coordinate.formatCoordinate(coordinate.latitude, 3);
            lon = Coordinate.formatCoordinate(coordinate.longitude, 3);
        }

        this.latField.setString(String.valueOf(lat));
        this.lonField.setString(lon);
        // Feet are shown as whole numbers: 100 m becomes 328.08 ft, shown as 328. Metres are
        // truncated toward zero to one decimal, so 123.47 is shown as 123.4 and -12.37 as -12.3.
        switch (this.app.unit) {
        case 1:
        case 2:
            this.altField.setString(String
                    .valueOf((int) (coordinate.altitude / 0.3048F)));
            break;
        default:
            this.altField
                    .setString(String
                            .valueOf((double) ((int) (coordinate.altitude * 10.0F)) / 10.0D));
        }

    }

    /**
     * Rebuilds the choice group from all the store's category names. Each entry is set checked or
     * unchecked explicitly, so no state carries over from a previous fill.
     */
    private void loadCategories() {
        this.categoryGroup.deleteAll();
        if (this.store != null) {
            Enumeration names = this.store.enumerateAll();
            if (names != null) {
                int index = 0;
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    this.categoryGroup.append(name, null);
                    if (this.landmark == null && name.equals(this.category)) {
                        this.categoryGroup.setSelectedIndex(index, true);
                    } else if (this.landmark != null && this.store.matches(this.landmark, name)) {
                        this.categoryGroup.setSelectedIndex(index, true);
                    } else {
                        this.categoryGroup.setSelectedIndex(index, false);
                    }

                    ++index;
                }
            }
        }
    }

    /**
     * errorAlert is kept so commandAction can recognise DISMISS_COMMAND and show the form again.
     */
    private void showError(String title, String message) {
        this.errorAlert = new ConfirmAlert(title, message);
        this.errorAlert.setType(AlertType.WARNING);
        this.errorAlert.setCommandListener(this);
        DisplayManager.show(this.errorAlert);
    }

    /**
     * A static setter so the anonymous listener can set the private flag; it returns the value it
     * assigned.
     */
    public static boolean setChanged(LandmarkForm form, boolean changed) {
        return form.changed = changed;
    }
}
