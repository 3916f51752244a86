/*
 * Edits the app's speed alert settings: two checkboxes and a speed limit shown in the user's unit,
 * while the settings keep metres per second. Any edit adds the Save command. Save writes the form
 * back and is then forwarded to the base class as its back command.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class SpeedSettingsForm extends BaseForm {

    private NavigatorApp appState = null;
    private SpeedAlert settings = null;

    private ChoiceGroup monitorGroup = new ChoiceGroup("Monitor", ChoiceGroup.MULTIPLE);
    private TextField limitField = new TextField(null, null, 8, TextField.DECIMAL);
    public final Command saveCommand = new Command("Save", Command.SCREEN, 0);

    public SpeedSettingsForm() {
        super("Speed Monitor");
        this.appState = NavigatorApp.getInstance();
        this.settings = this.appState.getSpeedSettings();
        this.monitorGroup.append("Enable", null);
        this.monitorGroup.setSelectedIndex(0, this.settings.alertEnabled);
        this.monitorGroup.append("Permanent", null);
        this.monitorGroup.setSelectedIndex(1, this.settings.useTone);
        append(this.monitorGroup);
        float speedValue = this.settings.speedLimit;
        switch (this.appState.unit) {
            case UnitFormatter.IMPERIAL:
                this.limitField.setLabel("Speed Limit [mph]");
                // Converts metres per second to whole mph, rounded. For example, 25 m/s gives
                // 90000 / 1609.344 = 55.9, shown as 56.
                this.limitField.setString(String.valueOf((int) (((speedValue * 3600.0f) / 1609.344d) + 0.5d)));
                break;
            case UnitFormatter.AVIATION:
                this.limitField.setLabel("Speed Limit [kn]");
                this.limitField.setString(String.valueOf((int) (((speedValue * 3600.0f) / 1852.0d) + 0.5d)));
                break;
            default:
                this.limitField.setLabel("Speed Limit [km/h]");
                // For example, 25 m/s times 3.6 is 90 km/h.
                this.limitField.setString(String.valueOf((int) ((speedValue * 3.6d) + 0.5d)));
                break;
        }
        append(this.limitField);
        setItemStateListener(new ItemStateListener() {
            @Override
            public final void itemStateChanged(Item item) {
                SpeedSettingsForm.onItemStateChanged(SpeedSettingsForm.this, item);
            }
        });
    }

    @Override
    public final void commandAction(Command command, Displayable displayable) {
        Command forwarded = command;
        if (command == this.saveCommand) {
            saveSettings();
            // After saving, Save is replaced by the base class's back command, so the base class
            // never receives saveCommand.
            forwarded = super.backCommand;
        }
        super.commandAction(forwarded, displayable);
    }

    private void addSaveCommand() {
        // Adding the command again on later edits has no effect in LCDUI.
        addCommand(this.saveCommand);
    }

    private void saveSettings() {
        // The checkboxes are saved before the number is parsed, so they keep their new state even
        // when parsing fails.
        this.settings.alertEnabled = this.monitorGroup.isSelected(0);
        this.settings.useTone = this.monitorGroup.isSelected(1);
        try {
            // An empty or non-numeric entry makes the parse throw, and the catch then sets the
            // limit to 0.
            float enteredSpeed = Float.parseFloat(this.limitField.getString());
            double speedMps = enteredSpeed;
            switch (this.appState.unit) {
                case UnitFormatter.IMPERIAL:
                    // For example, 56 mph becomes 56 × 1609.344 / 3600 ≈ 25.03 m/s.
                    speedMps = (enteredSpeed * 1609.344d) / 3600.0d;
                    break;
                case UnitFormatter.AVIATION:
                    speedMps = (enteredSpeed * 1852.0d) / 3600.0d;
                    break;
                default:
                    speedMps = enteredSpeed / 3.6d;
                    break;
            }
            this.settings.speedLimit = (float) speedMps;
        } catch (Exception ex) {
            this.settings.speedLimit = 0.0f;
        }
    }

    // Any edit makes the Save command available
    public static void onItemStateChanged(SpeedSettingsForm form, Item item) {
        form.addSaveCommand();
    }
}
