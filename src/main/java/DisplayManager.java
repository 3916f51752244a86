/*
 * Keeps the MIDlet's Display and one CommandListener in static fields, so any screen can switch
 * displays or raise the stop and exit commands without holding references. setDisplay must run
 * first, as Main.startApp does, because every show and get call goes through getDisplay.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class DisplayManager {
    private DisplayManager() {
    }
    private static Display display = null;
    public static void setDisplay(Display display) {
        DisplayManager.display = display;
    }
    public static Display getDisplay() {
        return display;
    }
    public static Displayable getCurrent() {
        return getDisplay().getCurrent();
    }
    private static Displayable current = null;
    public static void show(Displayable d) {
        getDisplay().setCurrent(d);
    }
    /**
     * Queued behind the screens shown before it, so that it is not covered by one of them.
     */
    public static void showAlert(final Alert alert, final Displayable nextDisplayable) {
        getDisplay().callSerially(new Runnable() {
            public void run() {
                getDisplay().setCurrent(alert, nextDisplayable);
            }
        });
    }
    /**
     * Both commands have priority 99. Main's listener tells them apart by command type: STOP leads
     * to shutdown and EXIT to a confirmation alert.
     */
    public static final Command
        exitCommand = new Command("Exit", Command.EXIT, 99),
        stopCommand = new Command("Stop", Command.STOP, 99);
    /**
     * Acts as if the user chose the command, and does nothing until setListener has been called.
     */
    public static void fireStop() {
        if (listener != null) listener.commandAction(stopCommand, current);
    }
    public static void fireExit() {
        if (listener != null) listener.commandAction(exitCommand, current);
    }
    private static CommandListener listener = null;
    public static void setListener(CommandListener listener) {
        DisplayManager.listener = listener;
    }
}
