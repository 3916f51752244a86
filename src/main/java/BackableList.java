/*
 * An implicit list that always carries a Back command and passes every command it gets on to one
 * outside listener. The list registers itself with the base class, so setCommandListener only
 * stores that listener. Commands are dropped until a listener is set.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class BackableList extends List implements CommandListener {
    public final Command backCommand = new Command("Back", Command.BACK, 0);

    private CommandListener commandListener = null;
    
    public BackableList(String title) {
        super(title, List.IMPLICIT);
        this.addCommand(backCommand);
        super.setCommandListener(this);
    }
    
    public void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }
    
    public void commandAction(Command c, Displayable s) {
        if (commandListener != null) {
            commandListener.commandAction(c, s);
        }
    }
    
}
