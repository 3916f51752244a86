/*
 * Serves as the MIDlet entry point that starts and stops the navigator app, and acts as the shared
 * command listener. startApp runs once: it sets up DisplayManager, shows a progress screen and
 * loads on a separate thread so that screen can paint in the meantime. commandAction routes alert
 * dismissal, stop, exit confirmation and any other command. Stopping shuts the app down on another
 * thread and then destroys the MIDlet.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {
    public static Main instance;
    public Main() {
        instance = this;
    }
    public void startApp() {
        // started stays true after the first call, so a resume after pauseApp does not load a
        // second time.
        if (started) {
        }
        else {
            started = true;
            DisplayManager.setDisplay(Display.getDisplay(this));
            DisplayManager.setListener(this);
            final ProgressCanvas window;
            Display.getDisplay(this).setCurrent(
                window = new ProgressCanvas("navigami", "loading", true)
            );
            new Thread() {
                public final void run() {
                    runLoad(Main.this, window);
                }
            }.start();
        }
    }
    public boolean started = false;
    private void load(ProgressCanvas window) {
        try {
            NavigatorApp.getInstance().start(window);
        }
        catch (Throwable t) {
            t.printStackTrace();
            // A load failure shows the exception class, its message and the last log entry in an
            // alert that stays until dismissed. Its dismiss command reaches commandAction and ends
            // the MIDlet.
            Alert error = new Alert(
                "Error",
                t.getClass().getName() + '\n'
                    + t.getMessage() + '\n'
                    + Log.getInstance().formatLast(),
                null,
                AlertType.ERROR
            );
            error.setTimeout(Alert.FOREVER);
            error.setCommandListener(this);
            Display.getDisplay(this).setCurrent(error);
        }
    }
 private void unload(final ProgressCanvas window) {
        // Errors from shutdown are swallowed so that destroyApp runs whatever happens.
        new Thread() {
            public final void run() {
                try {
                    NavigatorApp.getInstance().shutdown(window);
                }
                catch (Throwable t) {
                }
                Main.this.destroyApp(false);
            }
        }.start();
    }
    public void pauseApp() {
    }
    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
        instance = null;
        started = false;
    }
    public void commandAction(Command command, Displayable displayable) {
        // Checked first, so dismissing the load-error alert exits straight away.
        if (command == Alert.DISMISS_COMMAND) {
            destroyApp(false);
        }
        else if (
            command.getCommandType() == Command.STOP
        ) {
            ProgressCanvas window
                = new ProgressCanvas("navigami", "unistalling", true);
            Display.getDisplay(this).setCurrent(window);
            unload(window);
        }
        else if (
            command.getCommandType() == Command.EXIT
        ) {
            exitAlert = new ConfirmAlert("Exit", "Exit navigami?", 1);
            exitAlert.setType(AlertType.CONFIRMATION);
            exitAlert.setCommandListener(this);
            DisplayManager.show(exitAlert);
        }
        else if (
            command == exitAlert.yesCommand
        ) {
            ProgressCanvas window
                = new ProgressCanvas("navigami", "stopping", true);
            Display.getDisplay(this).setCurrent(window);
            unload(window);
        }
        else {
            // Any other command drops the exit alert and returns to the main screen.
            exitAlert = null;
            NavigatorApp.getInstance().showMainScreen();
        }
    }
    public ConfirmAlert exitAlert = null;
    public static void runLoad(Main self, ProgressCanvas window) {
        self.load(window);
    }
}
