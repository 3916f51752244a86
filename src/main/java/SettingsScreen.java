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

    /**
     * Type 2 is MULTIPLE, so both screen options toggle independently; the other groups use 1,
     * EXCLUSIVE.
     */
    private ChoiceGroup screenGroup = new ChoiceGroup("Screen", 2);
    private ChoiceGroup unitsGroup = new ChoiceGroup("Units", 1);
    private ChoiceGroup colorGroup = new ChoiceGroup("Color Schema", 1);
    private ChoiceGroup coordinateGroup = new ChoiceGroup("Coordinate Format", 1);
    /**
     * Both fields hold at most 8 characters, and a longer stored value makes setString throw
     * IllegalArgumentException. Constraint 0 is ANY, while 65536 is PASSWORD and masks input.
     */
    private TextField usernameField = new TextField("Username", null, 8, 0);
    private TextField passwordField = new TextField("Password", null, 8, 65536);

    private ConfirmAlert confirmAlert = null;
    public final Command saveCommand = new Command("Save", 1, 0);
    private Command infoCommand = new Command("Info", 1, 3);
    private final Command uninstallCommand = new Command("Uninstall", 1, 9);

    public SettingsScreen() {
        super("System");
        unitsGroup.append("Metric", null);
        unitsGroup.append("Imperial", null);
        unitsGroup.append("Nautical", null);
        // The stored unit must be 0..2 in the order Metric, Imperial, Nautical, or
        // setSelectedIndex throws.
        this.unitsGroup.setSelectedIndex(this.settings.unit, true);
        // 512 is LAYOUT_NEWLINE_AFTER, which puts each item on its own row.
        this.unitsGroup.setLayout(512);
        append(this.unitsGroup);
        this.coordinateGroup.append("D:MM:SS.SS", null);
        this.coordinateGroup.append("D:MM.MMM", null);
        // coordinateFormat is used as the coordinate format index, 0 or 1, matching the append order
        // above.
        this.coordinateGroup.setSelectedIndex(this.settings.coordinateFormat, true);
        this.coordinateGroup.setLayout(512);
        append(this.coordinateGroup);
        this.colorGroup.append("Day", null);
        this.colorGroup.append("Night", null);
        this.colorGroup.append("Auto", null);
        this.colorGroup.setSelectedIndex(ColorTheme.getMode(), true);
        this.colorGroup.setLayout(512);
        append(this.colorGroup);
        this.screenGroup.append("Fullscreen", null);
        // Index 0 exists only once Fullscreen is appended, so each setSelectedIndex follows its
        // own append.
        this.screenGroup.setSelectedIndex(0, ((NavigationCanvas) this.settings.mapView).fullScreen);
        this.screenGroup.append("Backlight", null);
        this.screenGroup.setSelectedIndex(1, this.settings.backlightOn);
        this.screenGroup.setLayout(512);
        append(this.screenGroup);
        // MicroEmulator's setString throws on null, which MIDP reads as empty.
        this.usernameField.setString(this.settings.userName != null ? this.settings.userName : "");
        this.usernameField.setLayout(512);
        append(this.usernameField);
        this.passwordField.setString(this.settings.password != null ? this.settings.password : "");
        this.passwordField.setLayout(512);
        append(this.passwordField);
        // Save appears only after the first edit. Adding the same command again on later edits has
        // no effect.
        setItemStateListener(new ItemStateListener() {
            public final void itemStateChanged(Item param1Item) {
                SettingsScreen.this.addSaveCommand();
            }
        });
        addCommand(this.infoCommand);
        addCommand(this.uninstallCommand);
    }

    public final void commandAction(Command paramCommand, Displayable paramDisplayable) {
        if (paramCommand == this.saveCommand) {
            saveSettings();
            // After saving, the command is passed on as Back, so the form closes as if Back were
            // pressed.
            paramCommand = super.backCommand;
        } else {
            if (paramCommand == this.infoCommand) {
                showInfo();
                return;
            }
            if (paramCommand == this.uninstallCommand) {
                showUninstallConfirm();
                return;
            }
            // confirmAlert stays null until Uninstall is chosen. Its Yes calls destroy, and No
            // shows this form again.
            if (this.confirmAlert != null && paramCommand == this.confirmAlert.yesCommand) {
                this.settings.destroy();
                return;
            }
            if (this.confirmAlert != null && paramCommand == this.confirmAlert.noCommand) {
                DisplayManager.show((Displayable)this);
                return;
            }
        }
        super.commandAction(paramCommand, paramDisplayable);
    }

    private void showUninstallConfirm() {
        this.confirmAlert = new ConfirmAlert("Uninstall", "Uninstall navigami application and delete all stored data?", 1);
        // Routes the alert's Yes and No commands back to commandAction here.
        this.confirmAlert.setCommandListener(this);
        DisplayManager.show(this.confirmAlert);
    }

    private void addSaveCommand() {
        addCommand(this.saveCommand);
    }

    private void saveSettings() {
        this.settings.setUnit(this.unitsGroup.getSelectedIndex());
        // setFullScreenMode runs only when the choice differs from the current mode.
        if (((NavigationCanvas) this.settings.mapView).fullScreen != this.screenGroup.isSelected(0))
            ((NavigationCanvas) this.settings.mapView).setFullScreenMode(this.screenGroup.isSelected(0));
        if (this.settings.backlightOn != this.screenGroup.isSelected(1))
            this.settings.backlightOn = this.screenGroup.isSelected(1);
        this.settings.coordinateFormat = this.coordinateGroup.getSelectedIndex();
        ColorTheme.setMode(this.colorGroup.getSelectedIndex());
        this.settings.setUserName(this.usernameField.getString());
        this.settings.setPassword(this.passwordField.getString());
    }

    private void showInfo() {
        Alert alert = new Alert("Info");
        // -2 is Alert.FOREVER, so the alert stays until dismissed.
        alert.setTimeout(-2);
        FileStore fileStore = FileStore.getInstance();
        TrackStoreBase trackStoreBase = TrackStoreBase.getInstance();
        RecordIndex recordIndex = RecordIndex.getInstance();
        SettingsStore settingsStore = this.settings.config;
        // Collecting garbage first keeps reclaimable objects out of the used figure.
        Runtime.getRuntime().gc();
        long l1 = Runtime.getRuntime().totalMemory();
        long l2 = Runtime.getRuntime().freeMemory();
        String str = "Memory:\n";
        // The used share is truncated to a whole percent: total 2000000 and free 500000 give 75 %.
        str = (new StringBuffer()).append(str).append(" ").append((l1 - l2) * 100L / l1).append(" % of ").append(UnitFormatter.formatFileSize(l1)).append("\n").toString();
        str = (new StringBuffer()).append(str).append("Landmark Store:\n").toString();
        str = (new StringBuffer()).append(str).append(" ").append(fileStore.getCount()).append(" (").append(UnitFormatter.formatFileSize(fileStore.getSize())).append(")\n").toString();
        str = (new StringBuffer()).append(str).append("Track Store:\n").toString();
        str = (new StringBuffer()).append(str).append(" ").append(trackStoreBase.count()).append(" (").append(UnitFormatter.formatFileSize(trackStoreBase.size())).append(")\n").toString();
        str = (new StringBuffer()).append(str).append("Map Store:\n").toString();
        str = (new StringBuffer()).append(str).append(" ").append(recordIndex.recordCount()).append(" (").append(UnitFormatter.formatFileSize(recordIndex.size())).append(")\n").toString();
        str = (new StringBuffer()).append(str).append("Configuration:\n").toString();
        str = (new StringBuffer()).append(str).append(" ").append(settingsStore.getNumRecords()).append(" (").append(UnitFormatter.formatFileSize(settingsStore.getSize())).append(")\n").toString();
        str = (new StringBuffer()).append(str).append("Available:\n").append(UnitFormatter.formatFileSize(recordIndex.availableSize())).append("\n").toString();
        alert.setString(str);
        DisplayManager.show(alert);
    }
}
