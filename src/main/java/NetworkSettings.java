/*
 * Settings form for the shared StreamClient, showing the chosen proxy host, a serial Enable box
 * and an Http Enable box. The serial box exists only when a proxy URL is set, and toggling it
 * connects or disconnects at once on a background thread. The Http choice is written back only
 * when Save is pressed. Picking a host from the ConnectionList stores its name and address in the
 * client, drops any current connection and rebuilds the serial box unchecked.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class NetworkSettings
  extends BaseForm
  implements ItemCommandListener
{
  private StreamClient settings = StreamClient.getInstance();
  private StringItem proxyItem = new StringItem("Proxy", null, Item.HYPERLINK);
  private ChoiceGroup serialChoice = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
  private ChoiceGroup httpChoice = new ChoiceGroup("Http", ChoiceGroup.MULTIPLE);
  
  /**
   * Created on first use and reused afterwards; this form is set as its listener so that host
   * selections arrive in commandAction.
   */
  private ConnectionList proxyList = null;
  private Command setProxyCommand = new Command("Set Proxy", Command.ITEM, 0);
  public final Command saveCommand = new Command("Save", Command.SCREEN, 0);
  
  public NetworkSettings()
  {
    super("Network");
    
    String proxyUrl = this.settings.url;
    String host = this.settings.serviceHost;
    if (host == null) {
      host = "No Device";
    }
    this.proxyItem.setText(host);
    this.proxyItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    this.proxyItem.setDefaultCommand(this.setProxyCommand);
    this.proxyItem.setItemCommandListener(this);
    append(this.proxyItem);
    addCommand(this.setProxyCommand);
    // Without a URL the serial choice gets no entries, so there is nothing to toggle.
    if (proxyUrl != null)
    {
      this.serialChoice.append("Enable", null);
      
      // The box mirrors the live connection state rather than a stored preference.
      this.serialChoice.setSelectedIndex(0, this.settings.isConnected());
    }
    this.serialChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    append(this.serialChoice);
    
    this.httpChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    this.httpChoice.append("Enable", null);
    this.httpChoice.setSelectedIndex(0, this.settings.httpEnabled);
    append(this.httpChoice);
    
    setItemStateListener(new ItemStateListener()
    {
      public final void itemStateChanged(Item item)
      {
        NetworkSettings.this.handleSerialToggle(item);
      }
    });
  }
  
  public final void commandAction(Command command, Displayable selected)
  {
    // Save applies only the Http setting, then reports Back to the registered listener so it can
    // leave the form.
    if (command == this.saveCommand)
    {
      saveHttpSetting();
      super.commandAction(this.backCommand, selected);
    }
    else if (command == this.setProxyCommand)
    {
      openProxyChooser();
    }
    else if ((this.proxyList != null) && (selected == this.proxyList) && (command == List.SELECT_COMMAND))
    {
      // The new name and address are stored first; then any current connection is dropped in the
      // background, and the serial box is rebuilt unchecked until the user enables it again.
      this.settings.serviceHost = this.proxyList.selectedName;
      this.settings.url = this.proxyList.selectedAddress;
      this.proxyItem.setText(this.settings.serviceHost);
      DisplayManager.show(this);
      disconnectInBackground();
      this.serialChoice.deleteAll();
      if (this.settings.url != null)
      {
        this.serialChoice.append("Enable", null);
        this.serialChoice.setSelectedIndex(0, false);
      }
    }
    else
    {
      // Other commands, including Back, go to the listener set through BaseForm.
      super.commandAction(command, selected);
    }
  }
  
  /**
   * Item-level command from the proxy link, which also runs as the link's default command.
   */
  public final void commandAction(Command command, Item item)
  {
    if (command == this.setProxyCommand) {
      openProxyChooser();
    }
  }
  
  private void handleSerialToggle(Item item)
  {
    // Any change makes Save available; MIDP ignores adding a command that is already on the
    // screen.
    addCommand(this.saveCommand);
    // Only the serial box acts immediately; the Http box waits for Save.
    if (item == this.serialChoice) {
      if (this.serialChoice.isSelected(0)) {
        showConnectingAlert();
      } else {
        disconnectInBackground();
      }
    }
  }
  
  private void saveHttpSetting()
  {
    this.settings.httpEnabled = this.httpChoice.isSelected(0);
  }
  
  private void openProxyChooser()
  {
    if (this.proxyList == null)
    {
      this.proxyList = new ConnectionList(DisplayManager.getDisplay());
      this.proxyList.listener = this;
    }
    DisplayManager.show(this.proxyList);
  }
  
  private void showConnectingAlert()
  {
    ConfirmAlert info = new ConfirmAlert("Serial Proxy", "Connecting ...", 3);
    
    info.setType(AlertType.INFO);
    DisplayManager.show(info);
    // Connecting runs on its own thread so that the UI can show the alert in the meantime.
    new Thread()
    {
      public final void run()
      {
        NetworkSettings.this.connectAndReport();
      }
    }
    .start();
  }
  
  private void connectAndReport()
  {
    try
    {
      this.settings.connect();
      DisplayManager.show(this);
    }
    catch (Throwable e)
    {
      e.printStackTrace();
      
      Alert alert = new ConfirmAlert("Serial Proxy", "Connection failed: " + e.getMessage(), 0);
      alert.setString("Connection failed: " + e.getMessage());
      alert.setType(AlertType.ERROR);
      alert.setTimeout(1000);
      // After a failure, the box is reset to whether the client is connected, not to the user's
      // click.
      this.serialChoice.setSelectedIndex(0, this.settings.isConnected());
      DisplayManager.showAlert(alert, this);
    }
  }
  
  private void disconnectInBackground()
  {
    new Thread()
    {
      public final void run()
      {
        try
        {
          NetworkSettings.this.settings.disconnect();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    .start();
  }
}
