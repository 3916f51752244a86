/*
 * Modal alarm that gives the distance to the current landmark. Its Next command advances along the
 * route and briefly shows the following point. Dismissing the alert returns to the screen shown
 * before the first alert in a chain.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class NextPointAlert
  extends ConfirmAlert
  implements CommandListener
{
  private NavigatorApp app = NavigatorApp.getInstance();
  private UnitFormatter formatter = new UnitFormatter(NavigatorApp.getInstance().unit);
  private Command nextCommand = new Command("Next", Command.SCREEN, 2);
  
  private Displayable returnTo = null;

  public NextPointAlert(String title, double distance, Displayable previous)
  {
    super(title);
    
    Waypoint target = this.app.landmark;
    
    this.formatter.unitSystem = this.app.unit;
    String text = "";
    if (target != null) {
      text = text + target.name + ' ' + this.formatter.formatDistance(distance);
    }
    setString(text);
    setType(AlertType.ALARM);
    // The alert stays until dismissed.
    setTimeout(Alert.FOREVER);
    addCommand(this.okCommand);
    // Next appears only before the last route entry: with 3 points and routeIndex 1, 1 < 2 adds
    // it, while at index 2 it is left out.
    if ((this.app.route != null) && (this.app.routeIndex < this.app.route.size() - 1)) {
      addCommand(this.nextCommand);
    }
    setCommandListener(this);
    // An alert opened over another NextPointAlert inherits that alert's return target, so chained
    // alerts never return to an alert.
    this.returnTo = ((previous instanceof NextPointAlert) ? ((NextPointAlert)previous).returnTo : previous);
  }
  
  public final void commandAction(Command command, Displayable selected)
  {
    boolean done;
    if (command != this.okCommand)
    {
      if (command == this.nextCommand)
      {
        this.app.nextWaypoint();
        
        Waypoint target = this.app.landmark;
        // If advancing leaves no landmark, the alert just closes.
        if (target != null)
        {
          LocationFix fix = this.app.getFix();
          // Measures from the latest fix to the new landmark and shows the result in a 2-second
          // info alert that then gives way to the return target; this alert's text is updated to
          // match.
          double distance = target.position.distanceTo(fix.coordinates);
          Alert alert = new Alert("Next Point", target.name + '\n' + this.formatter.formatDistance(distance), null, AlertType.INFO);
          
          alert.setTimeout(2000);
          
          setTitle(alert.getTitle());
          setString(alert.getString());
          DisplayManager.showAlert(alert, this.returnTo);
          done = false;
        }
        else
        {
          done = true;
        }
      }
      else
      {
        done = true;
      }
    }
    else {
      done = true;
    }
    if (done) {
      DisplayManager.show(this.returnTo);
    }
  }
}
