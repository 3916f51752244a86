/**
 * A two-item menu whose "Device" entry opens a device settings form and whose "Satellites" entry
 * opens a satellite view; any other text does nothing.
 */
public final class GpsMenu extends SelectableList
{
	public GpsMenu()
	{
		super("Device");
		
		append("Device", null);
		append("Satellites", null);
	}
	
	public final void onItemSelected(String itemText)
	{
		if (itemText.equals("Device"))
		{
			showScreen(new DeviceSettingsForm());
		}
		else
		{
			if (itemText.equals("Satellites"))
			{
				showScreen(new SatelliteView());
			}
			else
				return;
		}
	}
}
