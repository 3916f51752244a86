/*
 * A settings screen that lets the user pick one file system root and stores it in the shared
 * application instance. When the file connection API is present, a background thread lists the
 * roots into an exclusive choice group and preselects the one already stored; otherwise the form
 * shows only a notice. Any item change adds a Save command, and Save writes the selection and then
 * leaves the form as Back would.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class FileRootForm extends BaseForm
{
    private NavigatorApp app = NavigatorApp.getInstance();
    private ChoiceGroup rootChoice = new ChoiceGroup("File Root", ChoiceGroup.EXCLUSIVE);

    public final Command saveCommand = new Command("Save", Command.SCREEN, 0);

    public FileRootForm()
    {
        super("File System");

        // The check is by class name, so devices without the optional file API still open this
        // form and get the notice instead.
        if (ClassUtils.isClassAvailable("javax.microedition.io.file.FileConnection"))
        {
            Thread t = new Thread()
            {
                public final void run()
                {
                    // Roots are listed on their own thread, so the constructor returns without
                    // waiting and entries appear in the group as they are appended.
                    String[] roots = FileStorage.listRoots();

                    for (int p = 0; p < roots.length; p++)
                    {
                        rootChoice.append(roots[p], null);

                        // Preselects the root already stored, so an unchanged Save keeps it.
                        if (app.fileRoot != null && app.fileRoot.equals(roots[p]))
                            rootChoice.setSelectedIndex(p, true);
                    }
                }
            };
            t.start();

            rootChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            append(rootChoice);
        }
        else
            append(new StringItem(null, "Files are not supported."));
        
        setItemStateListener(new ItemStateListener()
        {
            public final void itemStateChanged(Item item)
            {
                addSaveCommand();
            }
        });
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == saveCommand)
        {
            saveSelectedRoot();
            super.commandAction(super.backCommand, displayable);
        }
        else
            super.commandAction(command, displayable);
    }

    private void saveSelectedRoot()
    {
        // With no roots listed nothing is selected, getSelectedIndex is -1, and the stored root
        // becomes null.
        app.setFileRoot(rootChoice.getSelectedIndex() == -1 ? null :
            rootChoice.getString(rootChoice.getSelectedIndex()));
    }

    private void addSaveCommand()
    {
        addCommand(saveCommand);
    }
}
