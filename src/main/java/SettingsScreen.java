/*
 * Builds a form showing unit, coordinate format, color scheme, fullscreen, backlight, username and
 * password, each preselected from the NavigatorApp singleton. Any item change adds the Save
 * command. Saving writes each control back and then takes the base form's back path. Info shows an
 * alert that sums up memory and storage use. Uninstall opens a confirmation alert that uses this
 * screen as its listener, so commandAction also handles that alert's yes and no commands.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SettingsScreen extends BaseForm {
    private NavigatorApp settings = NavigatorApp.getInstance();
    private UnitFormatter formatter = new UnitFormatter(NavigatorApp.getInstance().unit);

    private ChoiceGroup screenGroup = new ChoiceGroup("Screen", ChoiceGroup.MULTIPLE);
    private ChoiceGroup unitsGroup = new ChoiceGroup("Units", ChoiceGroup.EXCLUSIVE);
    private ChoiceGroup colorGroup = new ChoiceGroup("Color Schema", ChoiceGroup.EXCLUSIVE);
    private ChoiceGroup coordinateGroup = new ChoiceGroup("Coordinate Format", ChoiceGroup.EXCLUSIVE);
    /**
     * Both text fields accept at most eight characters.
     */
    private TextField usernameField = new TextField("Username", null, 8, TextField.ANY);
    private TextField passwordField = new TextField("Password", null, 8, TextField.PASSWORD);

    /**
     * Stays null until Uninstall is chosen; commandAction checks it before comparing the alert's
     * commands.
     */
    private ConfirmAlert confirmAlert = null;
    /**
     * Not added in the constructor; the item listener adds it after the first change, so Save
     * shows up only once something has been edited.
     */
    public final Command saveCommand = new Command("Save", Command.SCREEN, 0);
    private Command infoCommand = new Command("Info", Command.SCREEN, 3);
    private final Command uninstallCommand = new Command("Uninstall", Command.SCREEN, 9);

    public SettingsScreen() {
        super("System");
        unitsGroup.append("Metric", null);
        unitsGroup.append("Imperial", null);
        unitsGroup.append("Nautical", null);
        // The index has to match the append order above: 0 Metric, 1 Imperial, 2 Nautical.
        this.unitsGroup.setSelectedIndex(this.settings.unit, true);
        this.unitsGroup.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(this.unitsGroup);
        this.coordinateGroup.append("D:MM:SS.SS", null);
        this.coordinateGroup.append("D:MM.MMM", null);
        // coordinateFormat is used as the coordinate format index, 0 or 1, matching the append order
        // above.
        this.coordinateGroup.setSelectedIndex(this.settings.coordinateFormat, true);
        this.coordinateGroup.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(this.coordinateGroup);
        this.colorGroup.append("Day", null);
        this.colorGroup.append("Night", null);
        this.colorGroup.append("Auto", null);
        // getMode is used as an index into Day, Night, Auto in that order.
        this.colorGroup.setSelectedIndex(ColorTheme.getMode(), true);
        this.colorGroup.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(this.colorGroup);
        this.screenGroup.append("Fullscreen", null);
        // In a MULTIPLE group each flag is set on its own, and each item is appended before its
        // index is set.
        this.screenGroup.setSelectedIndex(0, this.settings.mapView.fullScreen);
        this.screenGroup.append("Backlight", null);
        this.screenGroup.setSelectedIndex(1, this.settings.backlightOn);
        this.screenGroup.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(this.screenGroup);
        // MicroEmulator's setString throws on null, which MIDP reads as empty.
        this.usernameField.setString(this.settings.userName != null ? this.settings.userName : "");
        this.usernameField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(this.usernameField);
        this.passwordField.setString(this.settings.password != null ? this.settings.password : "");
        this.passwordField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(this.passwordField);
        // Registered after all values are filled in, so only later edits reach it; adding the same
        // command again leaves a single Save.
        setItemStateListener(new ItemStateListener() {
            public final void itemStateChanged(Item item) {
                SettingsScreen.this.addSaveCommand();
            }
        });
        addCommand(this.infoCommand);
        addCommand(this.uninstallCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.saveCommand) {
            saveSettings();
            // After saving, control goes on as a back command, so the base form handles leaving
            // the screen.
            command = super.backCommand;
        } else {
            if (command == this.infoCommand) {
                showInfo();
                return;
            }
            if (command == this.uninstallCommand) {
                showUninstallConfirm();
                return;
            }
            if (this.confirmAlert != null && command == this.confirmAlert.yesCommand) {
                this.settings.destroy();
                return;
            }
            if (this.confirmAlert != null && command == this.confirmAlert.noCommand) {
                DisplayManager.show(this);
                return;
            }
        }
        // The back command and any command not handled above go to the base form.
        super.commandAction(command, displayable);
    }

    private void showUninstallConfirm() {
        // A new alert is made on each press and replaces the one before, so yes and no are
        // compared against the current alert.
        this.confirmAlert = new ConfirmAlert("Uninstall", "Uninstall navigami application and delete all stored data?", 1);
        this.confirmAlert.setCommandListener(this);
        DisplayManager.show(this.confirmAlert);
    }

    private void addSaveCommand() {
        addCommand(this.saveCommand);
    }

    private void saveSettings() {
        this.settings.setUnit(this.unitsGroup.getSelectedIndex());
        // setFullScreenMode is called only when the checkbox differs from the current mode.
        if (this.settings.mapView.fullScreen != this.screenGroup.isSelected(0))
            this.settings.mapView.setFullScreenMode(this.screenGroup.isSelected(0));
        if (this.settings.backlightOn != this.screenGroup.isSelected(1))
            this.settings.backlightOn = this.screenGroup.isSelected(1);
        // Stored directly as the selected index, 0 or 1, while unit, user name and password go
        // through setters.
        this.settings.coordinateFormat = this.coordinateGroup.getSelectedIndex();
        ColorTheme.setMode(this.colorGroup.getSelectedIndex());
        this.settings.setUserName(this.usernameField.getString());
        this.settings.setPassword(this.passwordField.getString());
    }

    private void showInfo() {
        Alert alert = new Alert("Info");
        alert.setTimeout(Alert.FOREVER);
        FileStore fileStore = FileStore.getInstance();
        TrackStoreBase trackStoreBase = TrackStoreBase.getInstance();
        RecordIndex recordIndex = RecordIndex.getInstance();
        SettingsStore settingsStore = this.settings.config;
        // Collecting first lets freeMemory include garbage that can be reclaimed, so usage is not
        // overstated.
        Runtime.getRuntime().gc();
        long total = Runtime.getRuntime().totalMemory();
        long free = Runtime.getRuntime().freeMemory();
        String str = "Memory:\n";
        // Integer percentage in use; with a total of 2000000 and 500000 free it shows 75.
        str = (new StringBuffer()).append(str).append(" ").append((total - free) * 100L / total).append(" % of ").append(UnitFormatter.formatFileSize(total)).append("\n").toString();
        str = (new StringBuffer()).append(str).append("Landmark Store:\n").toString();
        str = (new StringBuffer()).append(str).append(" ").append(fileStore.getCount()).append(" (").append(UnitFormatter.formatFileSize(fileStore.getSize())).append(")\n").toString();
        str = (new StringBuffer()).append(str).append("Track Store:\n").toString();
        str = (new StringBuffer()).append(str).append(" ").append(trackStoreBase.count()).append(" (").append(UnitFormatter.formatFileSize(trackStoreBase.size())).append(")\n").toString();
        str = (new StringBuffer()).append(str).append("Map Store:\n").toString();
        str = (new StringBuffer()).append(str).append(" ").append(recordIndex.recordCount()).append(" (").append(UnitFormatter.formatFileSize(recordIndex.size())).append(")\n").toString();
        str = (new StringBuffer()).append(str).append("Configuration:\n").toString();
        str = (new StringBuffer()).append(str).append(" ").append(settingsStore.getNumRecords()).append(" (").append(UnitFormatter.formatFileSize(settingsStore.getSize())).append(")\n").toString();
        // Free storage is taken from the map record index.
        str = (new StringBuffer()).append(str).append("Available:\n").append(UnitFormatter.formatFileSize(recordIndex.availableSize())).append("\n").toString();
        alert.setString(str);
        DisplayManager.show(alert);
    }
}
