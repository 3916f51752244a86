/*
 * Turns the base form into an editing screen by replacing the inherited back command with a Cancel
 * command of BACK type and adding a Save command of SCREEN type.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

public class SaveCancelForm extends BaseForm implements CommandListener {

    public final Command saveCommand = new Command(
        "Save", Command.SCREEN, 0);
    public final Command cancelCommand = new Command(
        "Cancel", Command.BACK, 1);
    
    public SaveCancelForm(String title) {
        super(title);
        this.removeCommand(super.backCommand);
        this.addCommand(cancelCommand);
        this.addCommand(saveCommand);
    }
}
