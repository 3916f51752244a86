/*
 * Diagnostic form with an editable URL and a message area; each command runs one check and writes
 * the outcome to the message item or an alert. The proxy and calendar checks run on their own
 * threads, so the command callback returns at once. The proxy check sends fixed text to the typed
 * URL through the shared stream client, and Cancel clears that client's pending work. Log shows
 * the latest log text in an alert that stays up until dismissed, and dismissing an alert brings
 * this form back.
 */
import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TestForm extends BaseForm {
    private String url = "http://localhost:8080/maps";
    private TextField urlField = new TextField("Url", url, 32, TextField.EMAILADDR);
    private StringItem messageItem = new StringItem("Message", null);

    private final Command proxyCommand = new Command("Test Proxy", Command.SCREEN, 1);
    private final Command calCommand = new Command("Test Cal", Command.SCREEN, 2);
    private final Command timeCommand = new Command("Test Time", Command.SCREEN, 2);
    private final Command cancelCommand = new Command("Cancel", Command.CANCEL, 3);
    /**
     * The high priority number ranks Log below the other commands.
     */
    private final Command logCommand = new Command("Log", Command.SCREEN, 99);

    public TestForm() {
        super("Test");
        append(urlField);
        append(messageItem);
        
        addCommand(proxyCommand);
        addCommand(calCommand);
        addCommand(timeCommand);
        addCommand(cancelCommand);

        addCommand(logCommand);
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == calCommand) {
            testCalendar();
        } else if (command == logCommand) {
            showLog();
        } else if (command == proxyCommand) {
            testProxy();
        } else if (command == timeCommand) {
            // no action
        } else if (command == cancelCommand) {
            disconnectProxy();
        } else if (command == Alert.DISMISS_COMMAND) {
            System.out.println("dismiss");
            // Brings this form back after the user dismisses an alert.
            DisplayManager.show(this);
        } else {
            super.commandAction(command, displayable);
        }
    }

    private void testProxy() {
        new Thread() {
            public final void run() {
                final Alert alert = new Alert("");
                // The alert stays up to ten seconds while the request runs; the error path
                // shortens it to one second.
                alert.setTimeout(10000);
                alert.setString("Send ...");
                DisplayManager.show(alert);

                String message = "Hello from mobile phone";

                StreamClient client = StreamClient.getInstance();
                client.setTimeout(10000);
                try {
                    if (!client.isConnected()) {
                        // Thrown so that an unconnected client takes the same reporting path as a
                        // failed request.
                        throw new Exception("Proxy not connected");
                    }

                    // The text bytes go as the request body with the client's GET method constant,
                    // and the reply bytes are shown as text.
                    byte[] response = client.request(urlField.getString(), StreamClient.httpGetMethod, message.getBytes());
                    messageItem.setText(new String(response));
                    alert.setString("OK");
                } catch (Throwable t) {
                    messageItem.setText(t.getMessage());
                    t.printStackTrace();
                    // The byte counters show how far the exchange got before it failed.
                    alert.setString("Error:" + t.getMessage() + '\n' + client.bytesSent + ":" + client.bytesReceived);
                    alert.setTimeout(1000);
                }
                // Runs after success and failure alike.
                dismiss();
            }
        }.start();
    }

    private void dismiss() {
        DisplayManager.show(this);
    }

    private static void disconnectProxy() {
        StreamClient.getInstance().clearPending();
    }

    private static void showLog() {
        Alert alert = new Alert("Log");
        alert.setTimeout(Alert.FOREVER);
        alert.setString(Log.getInstance().formatLast());
        DisplayManager.show(alert);
    }

    private void testCalendar() {
        new Thread() {
            public final void run() {
                try {
                    Calendar calendar = Calendar.getInstance();
                    Date date = new Date();
                    long ms1 = System.currentTimeMillis();

                    String s = "";
                    // Prints the same moment from Date, Calendar and the system clock, then again
                    // after setTime, so the forms can be compared by eye.
                    s += date;
                    s += "\n" + calendar.getTime();
                    s += "\n" + date.getTime();
                    s += "\n" + calendar.getTime().getTime();
                    s += "\n" + ms1;

                    calendar.setTime(date);
                    s += "\n" + calendar.getTime();
                    s += "\n" + calendar.getTime().getTime();
                    messageItem.setText(s);
                } catch (Exception e) {
                    e.printStackTrace();
                    messageItem.setText(e.getClass().getName() + "\n" + e.getMessage());
                }
            }
        }.start();
    }
}
