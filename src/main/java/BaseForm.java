/*
 * Form base that adds a Back command and installs itself as the platform command listener, then
 * forwards each command to the listener stored by the overridden setCommandListener. Subclasses
 * override commandAction to handle their own commands and pass the rest here.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public class BaseForm
  extends Form
  implements CommandListener
{
  public final Command backCommand = new Command("Back", Command.BACK, 0);
  private CommandListener commandListener = null;
  
  public BaseForm(String title)
  {
    super(title);
    addCommand(this.backCommand);
    super.setCommandListener(this);
  }
  
  public void setCommandListener(CommandListener listener)
  {
    this.commandListener = listener;
  }
  
  public void commandAction(Command command, Displayable selected)
  {
    if (this.commandListener != null) {
      this.commandListener.commandAction(command, selected);
    }
  }
}
