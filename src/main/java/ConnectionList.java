/*
 * Lets the user pick a connection from three fixed rows: none, Bluetooth or serial port. The last
 * two open a device or port picker. This list is the listener for both pickers, which it creates
 * on first use, so their select and back commands come back through commandAction. A pick is
 * stored in selectedName and selectedAddress, then reported to the outside listener as
 * SELECT_COMMAND on this list. Back from a picker returns to this list instead of being passed on.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class ConnectionList extends List implements CommandListener {
    /**
     * Filled in on each pick. The address stays null for No Device.
     */
    public String selectedName = null, selectedAddress = null;
    public BluetoothDeviceList bluetoothPicker = null;
    public SerialPortPicker serialPicker = null;
    
    private Display display = null;
    public final Command backCommand = new Command("Back", Command.BACK, 1);
    public CommandListener listener = null;
    
    public ConnectionList(Display display) {
        super("Connection", List.IMPLICIT);
        this.display = display;
        this.append("No Device", null);
        this.append("Bluetooth", null);
        this.append("Serial Port", null);
        this.addCommand(backCommand);
        super.setCommandListener(this);
    }
    
    /**
     * Stores only the outside listener, because the base-class listener is this object, set in the
     * constructor.
     */
    public final void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }
    
    public final void commandAction(Command c, Displayable s) {                       
        // Branch order matters because the two pickers and this list all report to this one
        // method. Picker commands are tested before this list's own select.
        if (bluetoothPicker != null && c == List.SELECT_COMMAND && s == bluetoothPicker) {
            this.selectedName = bluetoothPicker.getSelectedDevice();
            this.selectedAddress = bluetoothPicker.selectedUrl;            
            if (listener == null) {
                return;
            }                
            listener.commandAction(List.SELECT_COMMAND, this);
        } else if (bluetoothPicker != null && c == bluetoothPicker.backCommand) {
            display.setCurrent(this);
        } else if (serialPicker != null && c == serialPicker.selectCommand && s == serialPicker) {
            this.selectedName = serialPicker.getSelectedPort();
            this.selectedAddress = serialPicker.selectedUrl;            
            if (listener == null) {
                return;
            }                
            listener.commandAction(List.SELECT_COMMAND, this);
        } else if (serialPicker != null && c == serialPicker.backCommand) {
            display.setCurrent(this);
        } else if (c == List.SELECT_COMMAND && s == this) {
            // Rows follow the order they were appended in the constructor: 0 none, 1 Bluetooth, 2
            // serial port.
            if (this.getSelectedIndex() == 0) {
                // "No Device" is reported as the name, with no address.
                this.selectedName = "No Device";
                this.selectedAddress = null;
                listener.commandAction(List.SELECT_COMMAND, this);
            } else if (this.getSelectedIndex() == 1) {
                showBluetooth();
                // If not yet searched for devices, do it now
                if (bluetoothPicker.size() == 0) {
                    bluetoothPicker.commandAction(bluetoothPicker.searchCommand, bluetoothPicker);
                }
            } else if (this.getSelectedIndex() == 2) {
                showSerialPort();
            } else {
                if (listener == null) {
                    return;
                }                
                listener.commandAction(c, s);
            }
        } else {
            // Other commands, such as this list's Back, go straight to the outside listener if one
            // is set.
            if (listener == null) {
                return;
            }                
            listener.commandAction(c, s);
        }
    }
    
    // Helper methods
    private void showBluetooth() {
        // The picker is created once and reused, so devices found by an earlier search stay in it
        // and the size check in commandAction skips a new search.
        if (bluetoothPicker == null) {
            bluetoothPicker = new BluetoothDeviceList(display);
            bluetoothPicker.listener = this;
        }
        display.setCurrent(bluetoothPicker);
    }
    
    private void showSerialPort() {
        if (serialPicker == null) {
            serialPicker = new SerialPortPicker();
            serialPicker.listener = this;
        }
        display.setCurrent(serialPicker);        
    }
}
