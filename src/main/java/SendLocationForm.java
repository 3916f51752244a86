/*
 * A form for location sending settings and one-off sends. The constructor copies the tracking
 * settings object from the app into its fields, and Save copies them back. Send HTTP posts the
 * current fix to the URL field on a background thread; Send SMS first opens a text box filled with
 * the formatted fix, whose Send command sends it to the phone field number. Contacts builds a list
 * from the SMS sender's contact store once, and picking an entry writes its detail into the phone
 * field.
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class SendLocationForm extends BaseForm implements ItemCommandListener
{
    private NavigatorApp app = null;
    private LocationTracker config = null;
    private SmsSender sender = null;

    private ChoiceGroup trackingChoice = new ChoiceGroup("Tracking", ChoiceGroup.MULTIPLE);
    private ChoiceGroup typeChoice = new ChoiceGroup("Type", ChoiceGroup.EXCLUSIVE);
    private TextField urlField = new TextField("Url", null, 64, TextField.EMAILADDR);
    private TextField phoneField = new TextField("Phone Number", null, 32, TextField.PHONENUMBER);
    private TextField trackIntervalField = new TextField("Tracking Interval [s]", null, 8, TextField.NUMERIC);
    private TextField sendIntervalField = new TextField("Sending Interval [s]", null, 8, TextField.NUMERIC);
    private TextBox smsBox = null;
    private BackableList contactList = null;

    public final Command saveCommand = new Command("Save", Command.SCREEN, 0);
    public final Command sendHttpCommand = new Command("Send HTTP", Command.SCREEN, 1);
    public final Command sendSmsCommand = new Command("Send SMS", Command.SCREEN, 2);
    public final Command sendCommand = new Command("Send", Command.SCREEN, 1);
    public final Command cancelCommand = new Command("Cancel", Command.BACK, 2);
    public final Command contactsCommand = new Command("Contacts", Command.ITEM, 0);
    public final Command defaultUrlCommand = new Command("Default URL", Command.ITEM, 0);

    public SendLocationForm()
    {
        super("Send Location");

        app = NavigatorApp.getInstance();
        config = app.getSendSettings();
        sender = SmsSender.getInstance();

        trackingChoice.append("Enable", null);
        // Index 0 is the only entry, the Enable checkbox, and mirrors config.enabled.
        trackingChoice.setSelectedIndex(0, config.enabled);
        trackingChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(trackingChoice);

        typeChoice.append("Http", null);
        if (ClassUtils.isClassAvailable("javax.wireless.messaging.Message"))
            typeChoice.append("Sms", null);
        // Clamps the stored mode to the types present: with mode 1 saved but no messaging API,
        // size()-1 is 0 and Http is selected.
        typeChoice.setSelectedIndex(Math.min(typeChoice.size()-1, config.mode), true);
        typeChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(typeChoice);

        urlField.setString(config.url);
        urlField.addCommand(defaultUrlCommand);
        // The command is attached to the field and to the form, so both commandAction methods
        // handle it.
        addCommand(defaultUrlCommand);
        urlField.setItemCommandListener(this);
        urlField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(urlField);

        // MicroEmulator's setString throws on null, which MIDP reads as empty.
        phoneField.setString(config.singleUrl != null ? config.singleUrl : "");
        append(phoneField);

        String interval = String.valueOf(config.addInterval);
        trackIntervalField.setString(interval);
        trackIntervalField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(trackIntervalField);

        interval = String.valueOf(config.sendInterval);
        sendIntervalField.setString(interval);
        sendIntervalField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(sendIntervalField);

        addCommand(sendHttpCommand);

        if (ClassUtils.isClassAvailable("javax.wireless.messaging.Message"))
            addCommand(sendSmsCommand);

        // Contacts lookup is offered only when the PIM API class exists; the phone field then
        // routes its item command here too.
        if (ClassUtils.isClassAvailable("javax.microedition.pim.PIM"))
        {
            phoneField.addCommand(contactsCommand);
            addCommand(contactsCommand);
            phoneField.setItemCommandListener(this);
        }

        setCommandListener(this);
        // Any edit makes Save available; adding a command already on the form does not add it
        // twice.
        setItemStateListener(new ItemStateListener()
        {
            public final void itemStateChanged(Item item) { addSaveCommand(); }
        });
    }

    /**
     * Item commands from the URL and phone fields; both act the same as their screen command
     * counterparts.
     */
    public final void commandAction(Command command, Item item)
    {
        if (command == contactsCommand)
            loadContacts();
        else if (command == defaultUrlCommand)
            urlField.setString("http://tracking.example/navigation/sendpos.php");
    }

    /**
     * Dispatches commands from this form, the SMS text box and the contact list; Cancel from the
     * text box and Back from the list both just redisplay this form, and anything unmatched goes
     * to the base form. The contactList null checks keep the list's commands from matching before
     * the list has been built.
     */
    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == saveCommand)
        {
            storeSettings();
            // After saving, the form leaves exactly as if Back had been chosen.
            super.commandAction(super.backCommand, displayable);
        }
        else if (command == sendSmsCommand)
            showSmsBox();
        else if (command == cancelCommand)
            DisplayManager.show(this);
        else if (command == sendHttpCommand)
            sendHttpInBackground();
        else if (command == sendCommand)
            sendSmsInBackground();
        else if (command == contactsCommand)
            loadContacts();
        else if (command == defaultUrlCommand)
            urlField.setString("http://tracking.example/navigation/sendpos.php");
        else if (contactList != null && command == contactList.backCommand)
            DisplayManager.show(this);
        else if (contactList != null && command == List.SELECT_COMMAND)
        {
            // The list was filled in store order, so the selected list index is also the contact's
            // index in the store.
            phoneField.setString(sender.getStore().getDetail(contactList.getSelectedIndex()));
            DisplayManager.show(this);
        }
        else
            super.commandAction(command, displayable);
    }

    private void addSaveCommand()
    {
        addCommand(saveCommand);
    }

    private void storeSettings()
    {
        // Enabled is stored before the try, so it is saved even when the intervals fail to parse.
        config.enabled = trackingChoice.isSelected(0);

        try
        {
            int interval = Integer.parseInt(trackIntervalField.getString());
            int sendInterval = Integer.parseInt(sendIntervalField.getString());

            // The sending interval is never shorter than the tracking interval: entering 30 and 10
            // stores 30 for both.
            if (sendInterval < interval)
                sendInterval = interval;

            config.mode = typeChoice.getSelectedIndex();
            config.addInterval = interval;
            config.sendInterval = sendInterval;
            config.url = urlField.getString();
            config.singleUrl = phoneField.getString();
        }
        catch (Exception e)
        {
            // On a parse failure, such as an empty interval field, only the tracking interval is
            // reset to 0; mode, URL, phone number and send interval keep their old values.
            config.addInterval = 0;
        }
    }

    private void sendHttpInBackground()
    {
        // Sending runs on its own thread so the command callback returns while the send blocks.
        Thread thread = new Thread()
        {
                public final void run() { sendHttp(); }
        };

        thread.start();
    }

    private void sendSmsInBackground()
    {
        Thread thread = new Thread()
        {
            public final void run() { sendSms(); }
        };

        thread.start();
    }

    private void loadContacts()
    {
        Thread thread = new Thread()
        {
            public final void run()
            {
                // The list is built once and kept; later calls skip straight to showing it.
                if (contactList == null)
                {
                    // A wait alert covers the time spent reading the contact store.
                    Alert alert = new ConfirmAlert("Loading Contacts", "Please wait ...", 3);
                    DisplayManager.show(alert);
                    contactList = new BackableList("Contacts");

                    ContactList list = sender.getStore();
                    for (int p = 0; p < list.count(); p++)
                        contactList.append(list.getName(p), null);

                    // Selections and Back on the list arrive in this form's commandAction.
                    contactList.setCommandListener(SendLocationForm.this);
                }

                DisplayManager.show(contactList);
            }
        };

        thread.start();
    }

    private void showSmsBox()
    {
        // The box starts with the current fix formatted by the settings object and holds at most
        // 160 characters.
        smsBox = new TextBox("Send SMS", config.formatPoint(app.getFix()), 160, TextField.ANY);

        smsBox.addCommand(sendCommand);
        smsBox.addCommand(cancelCommand);
        smsBox.setCommandListener(this);

        DisplayManager.show(smsBox);
    }

    private void sendHttp()
    {
        // An info alert shows while the post runs; on success the form is shown again.
        Alert alert = new ConfirmAlert("Send Location", "Sending ...", 3);
        alert.setType(AlertType.INFO);
        DisplayManager.show(alert);

        try
        {
            // Posts to the URL as currently typed, even if it has not been saved.
            config.postPoint(urlField.getString(), app.getFix());
            DisplayManager.show(this);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            // On failure an error alert with the exception message stays for 1000 ms before
            // returning to this form.
            alert = new ConfirmAlert("Send Location", "Sending failed: " + e.getMessage(), 0);
            alert.setString("Sending failed: " + e.getMessage());
            alert.setType(AlertType.ERROR);
            alert.setTimeout(1000);
            DisplayManager.showAlert(alert, this);
        }
    }

    private void sendSms()
    {
        Alert alert = new ConfirmAlert("Send Location", "Sending ...", 3);
        alert.setType(AlertType.INFO);
        DisplayManager.show(alert);

        try
        {
            // smsBox is set by showSmsBox, the only place that adds the Send command, so it exists
            // whenever this runs; the number is the phone field as typed.
            SmsSender.sendSms(phoneField.getString(), smsBox.getString());
            DisplayManager.show(this);
        }
        catch (Throwable e)
        {
            e.printStackTrace();
            alert = new ConfirmAlert("Send Location", "Sending failed: " + e.getMessage(), 0);
            alert.setType(AlertType.ERROR);
            alert.setTimeout(1000);
            DisplayManager.showAlert(alert, this);
        }
    }
}
