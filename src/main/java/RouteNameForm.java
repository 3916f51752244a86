/*
 * A form with one name field that creates a new route, or renames the given one, when Save is
 * chosen. Without a route, the route field stays null until a save adds a new entry to the store.
 * With a route, its title is changed and its entry updated. Every command except a rejected save
 * then goes on to the base form.
 */
import java.io.IOException;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public final class RouteNameForm extends SaveCancelForm {
    private FileStore routeStore = null;
    public IdList route = null;
    
    // Components
    private TextField nameField = null;
    
    public RouteNameForm(IdList route) {
        super("Route");
        routeStore = NavigatorApp.getInstance().landmarkStore;
       
        // Initialize form controls
        String name = null;
        if (route != null) {
            name =route.title;
            this.route = route;        
        }
        
        // Prefilled with the route title, or empty for a new route. The field takes at most 32
        // characters.
        this.nameField = new TextField("Name", name, 32, TextField.INITIAL_CAPS_WORD);
        this.nameField.setLayout(Item.LAYOUT_NEWLINE_AFTER);        

        this.append(nameField);
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == super.saveCommand) {
            String name = nameField.getString();
            // An empty name shows a warning and returns before the base form sees the command.
            if (name == null || name.length() == 0) {
                showError("Save", "Name can't be empty!");
                return;
            }
            
            if (route == null) {
                route = new IdList(nameField.getString());
                try {
                    routeStore.addEntry(route);
                } catch (IOException ioex) {
                    // Reset so the next save tries to create the route again, instead of updating
                    // one that was never stored.
                    route = null;
                    showError("Save", "Route can't be added!");
                    ioex.printStackTrace();
                    return;
                }
            } else {
                try {
                    route.setTitle(nameField.getString());
                    routeStore.updateEntry(route);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Every command that gets here, including a rename whose store call failed and was only
        // printed, goes on to the base form.
        super.commandAction(c, s);
    }
    
    // Helper methods
    private static void showError(String title, String text) {
        ConfirmAlert error;
        (error = new ConfirmAlert(title, text, 0)).setType(AlertType.WARNING);
        DisplayManager.show(error);
    }
}
