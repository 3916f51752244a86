/**
 * Lists the settings categories and, when one is chosen, opens the matching settings screen
 * through showScreen. The constructor appends the labels and onItemSelected compares the chosen
 * command against the same literal strings, so a label changed in one place must be changed in the
 * other as well.
 */
public final class SettingsMenu extends SelectableList
{

     public SettingsMenu()
    {
        super("Settings");
        append("Tracks", null);
        append("Maps", null);
        append("Alerts", null);
        append("Speed Monitor", null);
        append("Send Location", null);
        append("Network", null);
        // The Files entry is appended only when the device provides the FileConnection class, so
        // FileRootForm can be reached only on such devices.
        if(ClassUtils.isClassAvailable("javax.microedition.io.file.FileConnection"))
            append("Files", null);
        append("System", null);
    }

    public final void onItemSelected(String command)
    {
        if(command.equals("Tracks"))
        {
            showScreen(new TracksSettings());
            return;
        }
        if(command.equals("Maps"))
        {
            showScreen(new MapsSettingsForm());
            return;
        }
        if(command.equals("Alerts"))
        {
            showScreen(new AlertSettingsForm());
            return;
        }
        if(command.equals("Speed Monitor"))
        {
            showScreen(new SpeedSettingsForm());
            return;
        }
        if(command.equals("Send Location"))
        {
            showScreen(new SendLocationForm());
            return;
        }
        if(command.equals("Network"))
        {
            showScreen(new NetworkSettings());
            return;
        }
        if(command.equals("Files"))
        {
            showScreen(new FileRootForm());
            return;
        }
        if(command.equals("System"))
            showScreen(new SettingsScreen());
    }
}
