/*
 * Shows and edits the device connection and speed-smoothing settings, working through the shared
 * NavigatorApp instance, which holds the current device, connection state and smoothing settings.
 * The device entry and the Configure command open a lazily built ConnectionList, and choosing an
 * entry there stores the device and starts a connection. refreshState rebuilds the device text and
 * the connected checkbox from the application state after each connect or disconnect. saveSettings
 * writes the smoothing switch and the minimum speed back into the shared settings, converting the
 * typed value from the display unit to metres per second. It runs before leaving the form and
 * before each connection attempt.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Displays the view for configuring the device to use.
 */
public final class DeviceSettingsForm extends BaseForm implements CommandListener, ItemCommandListener
{

    /**
     * Text of the list entry for the built-in receiver; it is also compared against the chosen
     * list entry to detect that choice.
     */
    private String internalLabel = "Internal";


    /**
     * The address and name of the device currently configured.
     */
    private String deviceAddress = null;
    /**
     * Copied from the application state by refreshState and overwritten when a device is chosen
     * from the list.
     */
    private String deviceName = null;
    /**
     * True when the built-in receiver is chosen instead of an external device address.
     */
    private boolean usingInternal = false;


    /**
     * Shared application object that holds the device, connection state, unit and smoothing
     * settings.
     */
    private NavigatorApp proxy = null;


    /**
     * Shows the list of available devices.
     */
    private ConnectionList deviceList = null;
    

    /**
     * The display of the device name currently configured.
     */
    private StringItem deviceItem = null;


    /**
     * Switch for connecting/disconnecting from the device.
     */
    private ChoiceGroup connectedGroup = null;


    /**
     * Switch to enable/disable smoothing.
     */
    private ChoiceGroup smoothingGroup = null;


    /**
     * The minimum speed setting.
     */
    private TextField minSpeedField = null;


    /**
     * The command to trigger displaying of the device selection list.
     */
    private final Command configureCommand = new Command("Configure", Command.ITEM, 0);
    


    /**
     * Creates a new instance.
     */
    public DeviceSettingsForm()
    {
        super("Device");

        proxy = NavigatorApp.getInstance();

        deviceItem = new StringItem("Device", null, Item.HYPERLINK);
        deviceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
		// Selecting the hyperlink fires configureCommand, which reaches commandAction(Command,
		// Item).
		deviceItem.setDefaultCommand(configureCommand);
		deviceItem.setItemCommandListener(this);
		append(deviceItem);

        connectedGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
        if (deviceAddress != null) {
            connectedGroup.append("Connected", null);
            connectedGroup.setSelectedIndex(0, false);
        }
        append(connectedGroup);

        smoothingGroup = new ChoiceGroup("Smoothing", ChoiceGroup.MULTIPLE);
        smoothingGroup.append("Enable", null);
        // The checkbox starts from the stored smoothing flag.
        smoothingGroup.setSelectedIndex(0, proxy.getSmoothingSettings().smoothing);
        append(smoothingGroup);

        // Stored minSpeed is in metres per second; it is shown in the display unit, rounded to one
        // decimal by working in tenths, adding 0.5 and truncating.
        minSpeedField = new TextField(null, null, 8, TextField.DECIMAL);
        float minSpeed = proxy.getSmoothingSettings().minSpeed;
        switch (proxy.unit) {
        case 1 : 
            minSpeedField.setLabel("Min Speed [mph]"); 
            // For example, 1 m/s gives 1 * 36000 / 1609.344 = 22.37 tenths, then 22.87 truncated
            // to 22, so 2.2 is shown.
            minSpeedField.setString(String.valueOf(((int)(minSpeed * 36000.0f / 1609.344 + 0.5)) / 10.0));
            break;

        case 2 : 
            minSpeedField.setLabel("Min Speed [kn]"); 
            minSpeedField.setString(String.valueOf(((int)(minSpeed * 36000.0f / 1852.0 + 0.5)) / 10.0));
            break;

        default: 
            minSpeedField.setLabel("Min Speed [km/h]"); 
            // m/s times 36 gives tenths of km/h, so 2 m/s gives 72.5 truncated to 72, shown as
            // 7.2.
            minSpeedField.setString(String.valueOf(((int)(minSpeed * 36 + 0.5)) / 10.0));
            break;
        }
        append(minSpeedField);

        setCommandListener(this);

		// Toggling the smoothing or connected checkbox is routed to handleItemState.
		setItemStateListener(new ItemStateListener() {
			public final void itemStateChanged(Item item) {
			    DeviceSettingsForm.this.handleItemState(item);
			}
        });

        addCommand(configureCommand);
        // Fills the device text and the connected checkbox from the current application state.
        refreshState();
    }


    // interface CommandListener

    
    /**
     * Handles chosen commands.
     * 
     * @param command The command that was selected.
     * @param displayable The displayable on which the command was issued.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == configureCommand) {
            showDeviceList();
        }
        else if ((deviceList != null) && (displayable == deviceList) && (command == deviceList.backCommand)) {
            refreshState();
            DisplayManager.show(this);
        }
        else if (command == backCommand) {
        	// Settings are saved before the base class handles leaving the form.
        	saveSettings();
            super.commandAction(command, displayable);
        }
        else if ((deviceList != null) && (displayable == deviceList) && (command == List.SELECT_COMMAND)) {
            // The built-in receiver is recognised only by the text of the chosen list entry.
            usingInternal = (deviceList.getString(deviceList.getSelectedIndex()).equals(internalLabel));
            deviceName = deviceList.selectedName;
            deviceAddress = deviceList.selectedAddress;
            deviceItem.setText(deviceName);
            // Choosing a device from the list starts a connection right away.
            connect();
            DisplayManager.show(this);
        }
        else {
            super.commandAction(command, displayable);
        }
    }


    /**
     * Handles the Configure command fired by the device hyperlink.
     */
    public final void commandAction(Command command, Item item)
    {
        if (command == configureCommand) {
            showDeviceList();
        }
    }

    
    // own methods
    
    
    private void handleItemState(Item item)
    {
    	if (item == smoothingGroup) {
    		saveSettings();
    	}
    	else if (item == connectedGroup) {
    	    saveSettings();
    		// A checked box connects to the configured device. An unchecked box disconnects on a
    		// background thread.
    		if (connectedGroup.isSelected(0)) {
    			connect();
    		}
    		else {
                restartService();
    		}
    	}
    }


    private void saveSettings() 
    {
	    // Reads the smoothing checkbox at index 0 into the shared settings.
	    proxy.getSmoothingSettings().smoothing = smoothingGroup.isSelected(0);

    	try {
	        float value = 0;
	        float entered = Float.parseFloat(minSpeedField.getString());
	        // Converts the typed speed back to metres per second. Any unit other than 1 or 2 is
	        // treated as km/h, and placing default before case 2 does not change which case
	        // matches. For example, 10 mph gives 10 / 3600 * 1609.344 = 4.47 m/s.
	        switch (proxy.unit) {
            case 1: 
                value = (float)(entered / 3600 * 1609.344); 
                break;
            default: 
                value = entered / 3.6f; 
                break;
            case 2: 
                value = (float)(entered / 3600 * 1852.0); 
                break;
	        }
	        proxy.getSmoothingSettings().minSpeed = value;
    	} catch (Exception e) {
    	    // Input that cannot be parsed, such as an empty field, stores a minimum speed of 0.
    	    proxy.getSmoothingSettings().minSpeed = 0;
    	}
    }

    
    /**
     * Show a list of available devices, so the user can pick one.
     */
    private void showDeviceList()
    {
        // The list is built only once and reused on later calls. The Internal entry is added only
        // when InternalReceiver reports support.
        if (deviceList == null) {
            deviceList = new ConnectionList(DisplayManager.getDisplay());
            if (InternalReceiver.isSupported()) {
                deviceList.append(internalLabel, null);
            }
            // Sends the list's select and back commands to this form's commandAction.
            deviceList.listener = this;
        }
        DisplayManager.show(deviceList);
    }


    /**
     * Connects to the given device.
     */
	private void connect() 
	{
		// Saves pending settings before the connection attempt starts.
		saveSettings();
        
        ConfirmAlert alert = new ConfirmAlert("Device", "Connecting ...", 3);
        alert.setType(AlertType.INFO);
        DisplayManager.show(alert);
        Thread t = new Thread() 
        {
            public final void run() {
                performConnect();
            }
        };
        // The connection runs on a new thread, so the calling command handler returns while the
        // connecting alert is shown.
        t.start();
    }


    /**
     * Connects to the given device.
     */
	private void performConnect() 
	{
        try {
            if (usingInternal) {
                // The built-in receiver uses startNavigation. An external device is connected by
                // its name and address.
                proxy.startNavigation();
            }
            else {
                proxy.connect(deviceName, deviceAddress);
            }
            refreshState();
            // On success the main screen is shown; otherwise the user returns to this form.
            if (NavigatorApp.isConnected()) {
                proxy.showMainScreen();
            }
            else {
                DisplayManager.show(this);
            }
        }
        catch (Throwable e) {
	        e.printStackTrace();
            // After a failure, the form is refreshed to reflect the actual connection state.
            refreshState();
		    // The error alert shows the exception message and times out after 1000 ms.
		    Alert alert = new ConfirmAlert("Serial Proxy", 
		        "Connection failed: " + e.getMessage(), 0);
		    alert.setType(AlertType.ERROR);
		    alert.setTimeout(1000);
		    DisplayManager.showAlert(alert, this);
        }
	}    


    /** 
     * Disconnects so that a new connection can be established
     * with different setup.
     */
    private void restartService()
    {
        Thread t = new Thread() { public void run() {
            proxy.disconnect();
            // Stores the current internal-receiver choice after disconnecting, so the next
            // connection uses it.
            proxy.useLocalDevice = usingInternal;
            refreshState();
        } };
        t.start();
    }
    

    /**
     * Refreshes the form fields according to application state.
     */
    private void refreshState() 
	{
        // refresh device information
        usingInternal = proxy.useLocalDevice;
        // Device fields are always reloaded from the application state, replacing any values
        // chosen earlier on this form.
        deviceAddress = proxy.url;
        deviceName = proxy.displayName;
        if (proxy.useLocalDevice) {
            deviceName = internalLabel;
        }
        else if (deviceName == null) {
            deviceName = "No Device";
        }
        deviceItem.setText(deviceName);
        
        // refresh selected device
        connectedGroup.deleteAll();
        // The checkbox is rebuilt each time. It is checked when connected, unchecked when a device
        // or the internal receiver is configured, and absent when nothing is configured.
        if (NavigatorApp.isConnected()) {
            connectedGroup.append("Connected", null);
            connectedGroup.setSelectedIndex(0, true);
        }
        else if (usingInternal || (deviceAddress != null)) {
            connectedGroup.append("Connected", null);
            connectedGroup.setSelectedIndex(0, false);
        }
    }
    
}
