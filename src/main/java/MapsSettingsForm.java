/*
 * Edits the map screen's display settings, starting from its current state: a multiple-choice
 * group holds four map flags and a popup holds the reduction level. Any item change adds the Save
 * command, and saving writes only the changed flags, then the level, back to the map screen before
 * refreshing waypoints. The "Clear MapStore" command appears only when the record index holds
 * records; it opens a confirmation alert whose yes and no commands come back to this form's
 * commandAction.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;

public final class MapsSettingsForm extends BaseForm
{
	private NavigatorApp app;
        private ChoiceGroup mapOptions;
        private ChoiceGroup reductionOptions;
	
	private ConfirmAlert confirmAlert;
	
	public final Command saveCommand = new Command("Save", Command.SCREEN, 0);
	private final Command clearCommand = new Command("Clear MapStore", Command.SCREEN, 2);
	
	public MapsSettingsForm()
	{
		super("Maps Settings");
		app = NavigatorApp.getInstance();
                mapOptions = new ChoiceGroup("Map", ChoiceGroup.MULTIPLE);
                reductionOptions = new ChoiceGroup("Reduction Level", ChoiceGroup.POPUP);
		confirmAlert = null;
		
		MapScreen navMap = app.mapView;

            mapOptions.append("Show Map", null);
             // The flags use indices 0 to 3 in append order, and saveSettings and itemChanged read
             // the same indices, so the append order and those indices must change together.
             mapOptions.setSelectedIndex(0, navMap.isMapShown());
             mapOptions.append("Rotate", null);
             mapOptions.setSelectedIndex(1, navMap.isRotating());
             mapOptions.append("3D", null);
             mapOptions.setSelectedIndex(2, navMap.is3D());
             mapOptions.append("Landmarks", null);
             mapOptions.setSelectedIndex(3, navMap.showLandmarks);
             mapOptions.setLayout(Item.LAYOUT_NEWLINE_AFTER);
             append(mapOptions);

             reductionOptions.append("None", null);
             reductionOptions.append("1", null);
             reductionOptions.append("2", null);
             reductionOptions.append("3", null);
             
             int reductionLevel = app.mapView.getReductionLevel();
             // Clamp the level into 0..3 so that setSelectedIndex gets a valid index. For example,
             // a level of 7 selects "3" and a level of -2 selects "None".
             reductionLevel = Math.min(reductionOptions.size()-1, reductionLevel);
             reductionLevel = Math.max(0, reductionLevel);
             reductionOptions.setSelectedIndex(Math.min(reductionOptions.size()-1,
             										    reductionLevel), true);
             append(reductionOptions);

		setItemStateListener(new ItemStateListener()
		{
			public final void itemStateChanged(Item source)
			{
				dispatchItemChanged(MapsSettingsForm.this, source);
			}
		});
		
		// The clear command is offered only when the record index currently holds at least one
		// record.
		if (RecordIndex.getInstance().recordCount() != 0)
			addCommand(clearCommand);
	}
	
	public final void commandAction(Command command, Displayable source)
	{
		if (command == saveCommand)
		{
			saveSettings();
			// After saving, the command is swapped for backCommand so that the base form handles
			// it as if Back had been chosen.
			command = backCommand;
		}
		else if (command == clearCommand)
		{
			clearMapStore();
			return;
		}
		else if (confirmAlert != null && command == confirmAlert.yesCommand)
		{
			// Confirming clears every stored map, drops the clear command and returns to this
			// form.
			clearStore();
			
			DisplayManager.show(this);
			return;
		}
		else if (confirmAlert != null && command == confirmAlert.noCommand)
		{
			// If the user does not want to clear the store then simply 
			// return to this form.
			DisplayManager.show(this);
			return;
		}
		
		super.commandAction(command, source);
	}
	
	private void itemChanged(Item source)
	{
		// Every item change adds Save, even one that restores the original value.
		addCommand(saveCommand);
		// 3D depends on Rotate: unticking Rotate (index 1) also unticks 3D (index 2), while
		// ticking 3D alone leaves Rotate as it is.
		if (source == mapOptions && !mapOptions.isSelected(1))
		{
			mapOptions.setSelectedIndex(2, false);
		}
	}
	
	private void clearMapStore()
	{
		// A new alert is made on each request, and commandAction compares against this latest
		// alert's yes and no commands.
		confirmAlert = new ConfirmAlert("Clear", "Delete all stored maps?", 1);
		confirmAlert.setCommandListener(this);
		
		DisplayManager.show(confirmAlert);
	}
	
	private void clearStore()
	{
		RecordIndex.getInstance().clear();
		
            // The store is now empty, so the clear command is removed until the form is built
            // again.
            removeCommand(clearCommand);
	}
	
	private void saveSettings()
	{
            MapScreen navMap;

            navMap = app.mapView;
            // Each setter is called only when the checkbox differs from the map's current value,
            // so unchanged flags trigger no setter.
            if (navMap.isMapShown() != mapOptions.isSelected(0))
                navMap.setMapShown(mapOptions.isSelected(0));
            if (navMap.isRotating() != mapOptions.isSelected(1))
                navMap.setRotating(mapOptions.isSelected(1));
            if (navMap.is3D() != mapOptions.isSelected(2))
                navMap.set3D(mapOptions.isSelected(2));
            if (navMap.showLandmarks != mapOptions.isSelected(3))
                navMap.setShowLandmarks(mapOptions.isSelected(3));

            // The popup index is stored directly as the level, matching the 0..3 range used in the
            // constructor.
            navMap.setReductionLevel(reductionOptions.getSelectedIndex());
		// Waypoints are refreshed only after every map setting has been applied.
		app.refreshWaypoints();
	}

	/*
	 * Method allows inner classes to access parent class private members:
	 */
	static private void dispatchItemChanged(MapsSettingsForm parent, Item source)
	{
		// Lets the anonymous item listener reach the private itemChanged method.
		parent.itemChanged(source);
	}
}
