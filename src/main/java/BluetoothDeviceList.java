import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;

/**
 * List of devices found by a DeviceDiscovery. It handles Search itself and forwards the other
 * commands to the listener set through setCommandListener.
 */
public final class BluetoothDeviceList extends List implements CommandListener
{
	private DeviceDiscovery discovery = null;
	public String selectedUrl = null;
	
	private Display display = null;
	
	public final Command backCommand = new Command("Back", Command.BACK, 1);
	public final Command searchCommand = new Command("Search", Command.SCREEN, 2);
	
	public CommandListener listener = null;
	
	public BluetoothDeviceList(Display display)
	{
		super("Bluetooth Devices", List.IMPLICIT);
		
		this.display = display;
		
		addCommand(backCommand);
		addCommand(searchCommand);
		
		// Registers this list with the List itself. The overridden setCommandListener only stores
		// the outer listener, so callers cannot replace this one.
		super.setCommandListener(this);
	}
	
	public void setCommandListener(CommandListener l)
	{
		listener = l;
	}
	
	public void commandAction(Command command, Displayable screen)
	{
		if (command == searchCommand)
		{
			startSearch();
			
			return;
		}
		// Selection reads the service URL by list index. This matches because the devices arrive
		// as one name per service record, in the order the records were stored.
		if (command == SELECT_COMMAND)
		{
			selectedUrl = discovery.getServiceUrl(getSelectedIndex());
		}
		else
		{
			// Commands other than select are forwarded only when a listener is set.
			if (listener == null)
				return;
		}
		listener.commandAction(command, screen);
	}
	
	/*
	 * Start the search process. Device inquiry and service search run in a background thread.
	 * During this time a "searching" message is shown in an alert.
	 */
	private void startSearch()
	{
		showSearchAlert();
		(new Thread()
		{
			public void run()
			{
				try
				{
					// The discovery object is created on the first search and reused afterwards. A
					// failure in its constructor or in the inquiry is shown as an error alert.
					if (discovery == null)
						discovery = new DeviceDiscovery(BluetoothDeviceList.this);
					discovery.startInquiry();
				}
				catch (Throwable t)
				{
					showError(t.getMessage());
				}
			}
		}).start();
	}
	
	/*
	 * An alert which is shown during the discovery process. The alert is not dismissed 
	 * automatically, hence some regular user interaction is necessary. The alert offers a 
	 * stop command which can be chosen to stop the discovery process.
	 */
	private void showSearchAlert()
	{
		Alert alert = new Alert("Searching");
		Command stop = new Command("Stop", Command.STOP, 1);
		
		alert.setType(AlertType.INFO);
		// FOREVER keeps the alert up until results, an error or a warning replace it, or Stop is
		// chosen.
		alert.setTimeout(Alert.FOREVER);
		alert.setString("Please wait ...");
		try {
			alert.setIndicator(new Gauge(null, false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
		} catch (IllegalArgumentException e) {
			// MicroEmulator 2.0.4 refuses every gauge as an alert indicator; the alert goes without
		}
		alert.addCommand(stop);
		alert.setCommandListener(new CommandListener()
		{
			public void commandAction(Command c, Displayable d)
			{
				// Cancels whichever of inquiry or service search is running. The discovery
				// callbacks then decide the next screen.
				if (discovery != null)
					discovery.cancel();
			}
		});
		
		display.setCurrent(alert);
	}
	
	/*
	 * An alert which is shown when the discovery process returns an error.
	 */
	private void showError(String msg)
	{
		Alert alert = new Alert("Error");
		alert.setString(msg);
		alert.setType(AlertType.ERROR);
		alert.setTimeout(2000);
		
		// After the timeout the display returns to this list.
		display.setCurrent(alert, this);
	}
	
	/*
	 * An alert which is shown when a warning regarding the discovery process occurs.
	 */
	private void showWarning(String msg)
	{
		Alert alert = new Alert("Warning");
		alert.setString(msg);
		alert.setType(AlertType.WARNING);
		alert.setTimeout(1000);
		
		display.setCurrent(alert, this);
	}
	
	/**
	 * After a search this function is called with a list of devices found. If no device 
	 * or service was found then the list is empty or <code>null</code>. 
	 * @param devices A list of devices or <code>null</code>.
	 */
	private void showDevices(String[] devices)
	{
		// Earlier results are dropped before each report.
		this.deleteAll();
		if (devices != null)
		{
			// An empty array and null both end in the warning. Only a non-empty result fills the
			// list.
			if (devices.length == 0)
			{
				showWarning("No device found");
			}
			else
			{
				for (int i=0; i<devices.length; ++i)
				{
					this.append(devices[i], null);
				}
				display.setCurrent(this);
			}
		}
		else
		{
			showWarning("No device found");
		}
	}
	
	public String getSelectedDevice()
	{
		// Returns the displayed name, not the URL held in selectedUrl.
		return getString(getSelectedIndex());
	}

	/*
	 * Give the discovery access to the private alerts and the device display.
	 */
	public static void showErrorOn(BluetoothDeviceList list, String msg)
	{
		list.showError(msg);
	}
	
	public static void showWarningOn(BluetoothDeviceList list, String msg)
	{
		list.showWarning(msg);
	}
	
	public static void showDevicesOn(BluetoothDeviceList list, String[] devices)
	{
		list.showDevices(devices);
	}

}
