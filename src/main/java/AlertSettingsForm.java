/*
 * Shows the app's shared alert preferences as two multiple-choice groups: one for the on/off and
 * vibrate switches, and one with a checkbox for each distance threshold, formatted in the app's
 * current unit. Editing any item adds the Save command. Save copies the selections back into the
 * same preferences object by index, asks the app to redraw, and then leaves through the base
 * form's back handling.
 */
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class AlertSettingsForm extends BaseForm {
    private UnitFormatter unitFormatter = new UnitFormatter();
    private ChoiceGroup notificationGroup = new ChoiceGroup("Notification", Choice.MULTIPLE);
    private ChoiceGroup distanceGroup = new ChoiceGroup("Distance", Choice.MULTIPLE);
    private AlertThresholds preferences = NavigatorApp.getInstance().getAlertSettings();
    private NavigatorApp appContext = NavigatorApp.getInstance();
    public final Command saveCommand = new Command("Save", Command.SCREEN, 0);

    public AlertSettingsForm() {
        super("Alerts");
        notificationGroup.append("Enabled", null);
        notificationGroup.setSelectedIndex(0, preferences.alertsEnabled);
        notificationGroup.append("Vibrate", null);
        notificationGroup.setSelectedIndex(1, preferences.vibrateOnAlert);
        append(notificationGroup);
        // The unit must be set before the loop, because every threshold label is formatted with
        // it.
        unitFormatter.unitSystem = appContext.unit;
        for (int i = 0; i < preferences.getThresholdCount(); i++) {
            distanceGroup.append(unitFormatter.formatDistance(preferences.getThreshold(i)), null);
            if (preferences.isAlertEnabled(i)) {
                // Choice index i matches threshold index i, and savePreferences relies on that
                // when it writes the flags back.
                distanceGroup.setSelectedIndex(i, true);
            }
        }
        append(distanceGroup);
        // any change makes the Save command available
        setItemStateListener(new ItemStateListener() {
            public void itemStateChanged(Item item) {
                addSaveCommand();
            }
        });
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            savePreferences();
            super.commandAction(backCommand, displayable);
        } else {
            super.commandAction(command, displayable);
        }
    }

    private void addSaveCommand() {
        // This runs on every item change, but MIDP ignores adding a command that is already on the
        // screen, so Save appears once.
        addCommand(saveCommand);
    }

    private void savePreferences() {
        preferences.vibrateOnAlert = notificationGroup.isSelected(1);
        preferences.alertsEnabled = notificationGroup.isSelected(0);
        for (int i = 0; i < preferences.getThresholdCount(); i++) {
            preferences.setAlertEnabled(i, distanceGroup.isSelected(i));
        }
        appContext.refreshDisplay();
    }
}
