/*
 * Form that edits the track recorder settings: the two tracking flags, the recording type, the
 * interval in seconds and the minimum distance. The distance is kept in meters and shown in feet
 * for imperial and aviation units. Editing any item adds a Save command, and Save copies every
 * field back to the settings object.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.TextField;

public final class TracksSettings
  extends BaseForm
{
  private NavigatorApp app = null;
  private TrackRecorder config = null;
  
  private ChoiceGroup trackingChoice = new ChoiceGroup("Tracking", ChoiceGroup.MULTIPLE);
  private ChoiceGroup typeChoice = new ChoiceGroup("Type", ChoiceGroup.EXCLUSIVE);
  private TextField intervalField = new TextField("Interval [s]", null, 8, TextField.NUMERIC);
  private TextField minDistanceField = new TextField(null, null, 8, TextField.DECIMAL);
  
  public final Command saveCommand = new Command("Save", Command.SCREEN, 0);

  public TracksSettings()
  {
    super("Tracks Settings");
    
    this.app = NavigatorApp.getInstance();
    this.config = this.app.getTrailSettings();

    this.trackingChoice.append("Enable", null);
    this.trackingChoice.setSelectedIndex(0, this.config.enabled);
    this.trackingChoice.append("Automatic Start", null);
    this.trackingChoice.setSelectedIndex(1, this.config.verbose);
    
    this.trackingChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    append(this.trackingChoice);
    
    this.typeChoice.append("Time", null);
    this.typeChoice.append("Distance", null);
    this.typeChoice.append("Direction", null);
    // An out-of-range mode is clamped to the last entry: mode 5 gives min(2, 5) = 2, which selects
    // Direction.
    this.typeChoice.setSelectedIndex(Math.min(this.typeChoice.size() - 1, this.config.mode), true);
    
    this.typeChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    append(this.typeChoice);
    
    this.intervalField.setString(String.valueOf(this.config.minInterval));
    
    this.intervalField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    append(this.intervalField);
    
    double value = this.config.threshold;
    switch (this.app.unit)
    {
    case UnitFormatter.IMPERIAL: 
    case UnitFormatter.AVIATION: 
      this.minDistanceField.setLabel("Min Distance [ft]");
      // Meters to feet: 10 m / 0.3048 = 32.81 ft.
      value /= 0.3048D;
      break;
    default: 
      this.minDistanceField.setLabel("Min Distance [m]");
      break;
    }
    // Adding 0.5 before the int cast rounds non-negative values to the nearest whole number, so
    // 32.81 becomes 33.
    this.minDistanceField.setString(String.valueOf((int)(value + 0.5D)));
    
    this.minDistanceField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
    append(this.minDistanceField);
    
    setCommandListener(this);
    setItemStateListener(new ItemStateListener()
    {
      public final void itemStateChanged(Item item)
      {
        TracksSettings.this.addSaveCommand();
      }
    });
  }
  
  public final void commandAction(Command command, Displayable selected)
  {
    if (command == this.saveCommand)
    {
      saveSettings();
      super.commandAction(this.backCommand, selected);
    }
    else
    {
      super.commandAction(command, selected);
    }
  }
  
  private void addSaveCommand()
  {
    addCommand(this.saveCommand);
  }
  
  private void saveSettings()
  {
    // The choice values are stored before the parsing block, so they are kept even if a number
    // fails to parse.
    this.config.mode = this.typeChoice.getSelectedIndex();
    this.config.enabled = this.trackingChoice.isSelected(0);
    this.config.verbose = this.trackingChoice.isSelected(1);
    try
    {
      double t = Float.parseFloat(this.minDistanceField.getString());
      switch (this.app.unit)
      {
      case UnitFormatter.IMPERIAL: 
      case UnitFormatter.AVIATION: 
        // Back to meters: 33 ft * 0.3048 = 10.0584 m, so saving can shift the stored distance
        // slightly from the original 10 m.
        t *= 0.3048D;
        break;
      default: 
        break;
      }
      this.config.threshold = t;
      
      // The threshold is assigned before the interval is parsed, so a bad interval still reaches
      // the catch, which sets the threshold to 0 while minInterval keeps its old value.
      this.config.minInterval = Integer.parseInt(this.intervalField.getString());
    }
    catch (Exception ex)
    {
      this.config.threshold = 0.0D;
    }
  }
}
