/*
 * Lists the routes held in the app's landmark store and keeps routeItems in step with the rows, so
 * row i shows element i. It listens to each child screen it opens (the name form, the route editor
 * and the delete confirmation) and returns to itself when they finish. In pick mode a selection
 * goes to the base list. Otherwise, selecting opens the route, and New, Rename and Delete commands
 * are offered.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public final class RouteListScreen extends BackableList {

    public boolean pickMode = true;
    private Vector routeItems = null;
    private FileStore store = null;
    /**
     * Starts as the app's current route, so the first reload selects its row.
     */
    private IdList selectedRoute = null;
    private RouteNameForm editor = null;
    private RouteEditor detailsScreen = null;
    private ConfirmAlert deleteAlert = null;
    private final Command newCommand = new Command("New Route", Command.SCREEN, 2);
    private final Command renameCommand = new Command("Rename", Command.SCREEN, 3);
    private final Command deleteCommand = new Command("Delete", Command.SCREEN, 4);

    public RouteListScreen() {
        this(true);
    }

    public RouteListScreen(boolean pickMode) {
        super("Routes");
        this.store = NavigatorApp.getInstance().landmarkStore;
        this.routeItems = new Vector();
        this.pickMode = pickMode;
        this.selectedRoute = NavigatorApp.getInstance().route;
        reloadRoutes();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.newCommand) {
            editRoute(null);
            return;
        }
        if (command == this.deleteCommand) {
            // Rename and Delete act on the highlighted row. updateCommands removes both commands
            // when the list is empty, where there is no row to read.
            this.selectedRoute = (IdList) this.routeItems.elementAt(getSelectedIndex());
            confirmDelete(this.selectedRoute);
            return;
        }
        if (command == this.renameCommand) {
            this.selectedRoute = (IdList) this.routeItems.elementAt(getSelectedIndex());
            editRoute(this.selectedRoute);
            return;
        }
        if (command == SELECT_COMMAND && displayable == this) {
            this.selectedRoute = (IdList) this.routeItems.elementAt(getSelectedIndex());
            if (!this.pickMode) {
                openRoute(this.selectedRoute);
                return;
            }
            super.commandAction(command, displayable);
            return;
        }
        // A select command coming from another screen is ignored.
        if (command == SELECT_COMMAND) {
            return;
        }
        if (this.editor == null || command != this.editor.saveCommand) {
            if (this.editor != null && command == this.editor.cancelCommand) {
                DisplayManager.show(this);
                return;
            }
            if (this.detailsScreen != null && command == this.detailsScreen.backCommand) {
                DisplayManager.show(this);
                return;
            }
            // Yes deletes the route remembered when Delete was chosen.
            if (this.deleteAlert != null && command == this.deleteAlert.yesCommand) {
                deleteRoute(this.selectedRoute);
                DisplayManager.show(this);
                return;
            } else if (this.deleteAlert != null && command == this.deleteAlert.noCommand) {
                DisplayManager.show(this);
                return;
            } else {
                super.commandAction(command, displayable);
                return;
            }
        }
        // Reached only for the name form's Save. The saved route becomes the selection, and the
        // reload shows and highlights it.
        this.selectedRoute = this.editor.route;
        reloadRoutes();
        DisplayManager.show(this);
    }

    private void confirmDelete(IdList route) {
        this.deleteAlert = new ConfirmAlert("Delete", new StringBuffer().append("Delete route ").append(route.title).toString(), 1);
        this.deleteAlert.setCommandListener(this);
        DisplayManager.show(this.deleteAlert);
    }

    private void deleteRoute(IdList route) {
        try {
            this.store.deleteEntry(route);
            this.selectedRoute = null;
            reloadRoutes();
        } catch (Exception e) {
            // On a failed delete the list is not reloaded and selectedRoute keeps the route.
            e.printStackTrace();
        }
    }

    private void editRoute(IdList route) {
        this.editor = new RouteNameForm(route);
        this.editor.setCommandListener(this);
        DisplayManager.show(this.editor);
    }

    private void openRoute(IdList route) {
        this.detailsScreen = new RouteEditor(route, false);
        this.detailsScreen.setCommandListener(this);
        DisplayManager.show(this.detailsScreen);
    }

    private void updateCommands() {
        // Commands are added only outside pick mode. Adding a command that is already present has
        // no effect in LCDUI.
        if (!this.pickMode) {
            addCommand(this.newCommand);
            if (size() == 0) {
                removeCommand(this.renameCommand);
                removeCommand(this.deleteCommand);
                return;
            }
            addCommand(this.renameCommand);
            addCommand(this.deleteCommand);
        }
    }

    private void reloadRoutes() {
        this.routeItems.removeAllElements();
        if (this.store != null) {
            try {
                Enumeration routeEntries = this.store.listEntries();
                if (routeEntries != null) {
                    while (routeEntries.hasMoreElements()) {
                        IdList route = (IdList) routeEntries.nextElement();
                        // Existing rows are overwritten in place and new ones appended. For 5 old
                        // rows and 3 routes, rows 0 to 2 are set, and the loop after this one
                        // deletes index 3 twice.
                        if (this.routeItems.size() < size()) {
                            set(this.routeItems.size(), route.title, null);
                        } else {
                            append(route.title, null);
                        }
                        this.routeItems.addElement(route);
                        // Selects the row whose route equals selectedRoute.
                        if (route.equals(this.selectedRoute)) {
                            setSelectedIndex(this.routeItems.size() - 1, true);
                        }
                    }
                }
            } catch (Exception e) {
                // If reading fails partway, the rows already filled stay, and the trim below still
                // runs.
                e.printStackTrace();
            }
        }
        while (size() > this.routeItems.size()) {
            delete(this.routeItems.size());
        }
        updateCommands();
    }
}
