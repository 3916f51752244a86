import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * List of the serial ports named by the "microedition.commports" property. Select and Back are
 * forwarded to the listener; on Select, selectedUrl holds the connection URL.
 */
public final class SerialPortPicker extends List implements CommandListener
{
	public String selectedUrl = null;
	
	public final Command selectCommand = new Command("Select", Command.OK, 1);
	public final Command backCommand = new Command("Back", Command.BACK, 1);
	
	public CommandListener listener = null;
	
	public SerialPortPicker()
	{
		super("Serial Ports", List.IMPLICIT);
		
		String ports = System.getProperty("microedition.commports");
		int start = 0;
		while (ports != null && start < ports.length())
		{
			int end = ports.indexOf(',', start);
			if (end == -1)
				end = ports.length();
			String port = ports.substring(start, end).trim();
			if (port.length() != 0)
				append(port, null);
			start = end + 1;
		}
		
		setSelectCommand(selectCommand);
		addCommand(backCommand);
		super.setCommandListener(this);
	}
	
	public void commandAction(Command command, Displayable screen)
	{
		if (command == selectCommand)
		{
			if (getSelectedIndex() == -1)
				return;
			selectedUrl = "comm:" + getSelectedPort() + ";baudrate=4800";
		}
		if (listener != null)
			listener.commandAction(command, screen);
	}
	
	public String getSelectedPort()
	{
		// Returns the displayed port name; selectedUrl holds the URL.
		return getString(getSelectedIndex());
	}
}
