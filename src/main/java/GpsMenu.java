import javax.microedition.lcdui.Displayable;

public final class GpsMenu extends SelectableList
{
	public GpsMenu()
	{
		super("Device");
		
		append("Device", null);
		append("Satellites", null);
	}
	
	/**
	 * Opens a new screen for the chosen entry each time. The texts must match those appended in
	 * the constructor; any other text is ignored.
	 */
	public final void onItemSelected(String itemText)
	{
            SelectableList list;
            Displayable displayable;
		if (itemText.equals("Device"))
		{
			list = this;
            displayable = new DeviceSettingsForm();
		}
		else
		{
			if (itemText.equals("Satellites"))
			{
				list = this;
                displayable = new SatelliteView();
			}
			else
				return;
		}
            list.showScreen(displayable);
	}
}
