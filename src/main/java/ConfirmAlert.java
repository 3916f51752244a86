/*
 * Builds an Alert that stays up until a command is chosen, and gets its command pair from a
 * numeric type. The commands are public fields so a listener can match the one that fired.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;

public class ConfirmAlert extends Alert {
	public final Command yesCommand = new Command("Yes", Command.OK, 1);
	public final Command noCommand = new Command("No", Command.BACK, 1);
	public final Command okCommand = new Command("Ok", Command.OK, 1);
	public final Command cancelCommand = new Command("Cancel",
			Command.BACK, 1);
	/**
	 * Its label is empty and its type is SCREEN. It is added only for type 3.
	 */
	public final Command dismissCommand = new Command("", Command.SCREEN, 1);
	
	public ConfirmAlert(String title) {
		this(title, null);
	}
	
	public ConfirmAlert(String title, String text) {
		this(title, text, 0);
	}
	
	public ConfirmAlert(String title, String text, int type) {
		super(title);
		this.setString(text);
		this.configure(type);
		this.setTimeout(Alert.FOREVER);
	}
	
	/**
	 * 0 adds no commands. 1 adds Yes/No and sets the CONFIRMATION alert type. 2 adds Ok/Cancel. 3
	 * adds the single empty-labelled command. Any other value adds nothing.
	 */
	private void configure(int type) {
		switch (type) {
			case 0: return;
			case 1: this.addCommand(this.yesCommand);
				this.addCommand(this.noCommand);
				this.setType(AlertType.CONFIRMATION);
				break;
			case 2: this.addCommand(this.okCommand);
				this.addCommand(this.cancelCommand);
				break;
			case 3: this.addCommand(this.dismissCommand);
				break;
		}
	}
}
