/*
 * Shows the waypoints of one route as a list. Unless it was opened read-only, it lets the user
 * append, insert and remove points through a landmark picker, and it can open a map of the route
 * or navigate to the selected point. The list rows and the points vector stay index for index,
 * with null points shown as "-", so a selected row is also a position in the route store. Every
 * sub-screen reports back to commandAction, which shows this list again on their back commands.
 * When this is the route the app is navigating, edits before the current waypoint move the app's
 * route index so it keeps pointing at the same point.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class RouteEditor extends BackableList {
    /**
     * True when the picked landmark goes in at the selected row, false when it is appended. It is
     * set just before the picker opens and read by savePoint.
     */
    private boolean inserting = false;
    private boolean readOnly = true;
    private Vector points = null;
    private FileStore routeStore = null;
    private IdList route = null;
    /**
     * The row of the app's current waypoint when this is the active route, otherwise 0. Each
     * reload selects this row.
     */
    private int navigationIndex = 0;
    private boolean forward = false;
    private LandmarkList pointEditor = null;
    private NavigationScreen navigationScreen = null;
    private MapCanvas mapScreen = null;
    private final Command addPointCommand = new Command("Add Point", Command.SCREEN, 2);
    private final Command insertPointCommand = new Command("Insert Point", Command.SCREEN, 3);
    private final Command removePointCommand = new Command("Remove", Command.SCREEN, 4);
    private final Command mapCommand = new Command("Map", Command.SCREEN, 5);
    private final Command reverseCommand = new Command("Reverse", Command.SCREEN, 6);
    private final Command navigateCommand = new Command("Navigate", Command.SCREEN, 7);
    
    public RouteEditor(IdList route, boolean readOnly) {
        super(null);
        this.routeStore = NavigatorApp.getInstance().landmarkStore;
        if (route == null) {
            throw new NullPointerException();
        }
        this.route = route;
        this.setTitle(route.title);
        this.points = new Vector();
        this.readOnly = readOnly;
        if (route.equals(NavigatorApp.getInstance().route)) {
            // Clamped at 0, so a route index of -1 selects the first row.
            this.navigationIndex = Math.max(0, NavigatorApp.getInstance().routeIndex);
        }
        this.reloadPoints();
    }
    
    public final void commandAction(Command c, Displayable s) {
        if (c == addPointCommand) {            
            inserting = false;            
            showPointEditor();
        } else if (c == insertPointCommand) {
            inserting = true;
            showPointEditor();
            
        } else if (c == removePointCommand) {
            removePoint(this.getSelectedIndex());
            
        } else if (c == super.backCommand) {
            // Back goes to the base class, which passes it to the outside listener.
            super.commandAction(c, s);
            
        } else if (c == navigateCommand) {
            showNavigation();
            
        } else if (c == mapCommand) {
            (new Thread() {
                // The map is built on its own thread so the command callback returns at once. If
                // building fails, this list is shown again.
                public final void run() {
                    try {
                        RouteEditor.buildMapOf(RouteEditor.this);
                    } catch (Throwable t) {
                        DisplayManager.show(RouteEditor.this);
                    }
                }
            }).start();
            
        } else if (c == reverseCommand) {
            System.out.println("// TODO: reverse route");            
            
        } else if (c == List.SELECT_COMMAND && s == this) {
            selectPoint();
            
        } else if (c == List.SELECT_COMMAND && s == pointEditor) {
            // The picker reports a chosen landmark as SELECT_COMMAND from itself.
            savePoint();
            
        } else if (navigationScreen != null && c == navigationScreen.backCommand) {
            // Clears the app's listener before returning, so the screen being left gets no more
            // location updates.
            NavigatorApp.getInstance().setListener(null);
            DisplayManager.show(this);
            
        } else if (mapScreen != null && c == mapScreen.backCommand) {
            NavigatorApp.getInstance().setListener(null);
            DisplayManager.show(this);
            
        } else if (pointEditor != null && c == pointEditor.backCommand) {
            DisplayManager.show(this);
            
        } else {
            super.commandAction(c, s);
        }
    }
  
    // Helper methods
    private void showMap() {
        DisplayManager.show(new ConfirmAlert("Loading Map", "Please wait ...", 3));                      
        if (mapScreen == null) {
            mapScreen = new MapCanvas();
        } 

        Vector realPoints = new Vector();
        int realSelected = 0;
        // Null points are left out of the map, and realSelected counts the real points before the
        // selected row. With [A, null, B, C] and row 3 selected, it gives 2, which is the index of
        // C in the array.
        for (int i=0; i<points.size(); i++) {
            Waypoint wp = (Waypoint)points.elementAt(i);
            if (wp != null) {
                realPoints.addElement(wp);
                if (i < this.getSelectedIndex()) {
                    realSelected++;
                }
            }
        }
        Waypoint[] allPoints = new Waypoint[realPoints.size()];
        realPoints.copyInto(allPoints);
        
        mapScreen.setMapObjectAt(allPoints, realSelected);    
        mapScreen.setCommandListener(this);
        mapScreen.refresh();
        DisplayManager.show(mapScreen);
    }    
    
    private void showNavigation() {
        // Uses the point at the selected row. A null point opens nothing.
        Waypoint target = (Waypoint)points.elementAt(this.getSelectedIndex());
        if (target != null) {
            navigationScreen = new NavigationScreen(target);
            navigationScreen.setCommandListener(this);
            DisplayManager.show(navigationScreen);
            NavigatorApp.getInstance().setListener(navigationScreen);
        }
    }
    
    private void selectPoint() {
        // Makes the app follow this route from the selected point in the direction held by
        // forward, then returns to the main screen.
        Waypoint point = (Waypoint)points.elementAt(this.getSelectedIndex());
        if (point != null) {
            NavigatorApp.getInstance().setRoute(route, this.getSelectedIndex(), forward);
            NavigatorApp.getInstance().showMainScreen();
        }            
    }
    
    private void showPointEditor() {
        if (pointEditor == null) {
            // Created once and reused for every add or insert, with this list as its listener.
            pointEditor = new LandmarkList(true);
            pointEditor.setCommandListener(this);
        }
        DisplayManager.show(pointEditor);
    }
    
    private void savePoint() {
        // For an insert, the selection stays on the row that now holds the new point.
        int newPosition = this.getSelectedIndex();
        Waypoint point = pointEditor.selected;
        try {
            if (inserting) {
                routeStore.insertEntry(route, point, this.getSelectedIndex());
                // Example: navigating to row 2 and inserting at row 1 pushes the target to row 3,
                // so the app steps forward once to stay on it.
                if (route.equals(NavigatorApp.getInstance().route) && this.getSelectedIndex() <= navigationIndex) {
                    // Point is inserted before current waypoint -> advance navigation
                    NavigatorApp.getInstance().nextWaypoint();
                    navigationIndex = NavigatorApp.getInstance().routeIndex;
                }
            } else {
                routeStore.linkEntry(route, point);
                // The row count before the reload, which after the reload is the row of the
                // appended point. With 4 rows it becomes 4.
                newPosition = this.size();
            }
        } catch (NavigationException ex) {
            // A failed store call is only printed. The list is still reloaded, so it shows what
            // the store holds.
            ex.printStackTrace();
        }
        reloadPoints();
        this.setSelectedIndex(newPosition, true);
        DisplayManager.show(this);
    }
    
    private void removePoint(int index) {
        // As called from commandAction, index and the selected row are the same value. The row is
        // taken out of the list and the vector directly, not by a reload.
        int newPosition = this.getSelectedIndex();
        try {
            routeStore.removeFromRoute(route, index);
            if (route.equals(NavigatorApp.getInstance().route) && newPosition < navigationIndex) {
                // Point is removed before current waypoint -> fall back navigation, unless the
                // route's reload already clamped the index onto the last point
                if (navigationIndex < route.size()) {
                    NavigatorApp.getInstance().previousWaypoint();
                }
                navigationIndex = NavigatorApp.getInstance().routeIndex;
            }
        } catch (NavigationException nex) {
            nex.printStackTrace();
        } catch (IOException ioex) {
            ioex.printStackTrace();
        }
        // Runs even when the store call threw, so the row leaves the screen in either case.
        this.delete(newPosition);
        points.removeElementAt(newPosition);
        updateCommands();
    }
    
    private void updateCommands() {
        // Read-only editors get none of the edit, map or navigate commands from here.
        if (!readOnly) {
            this.addCommand(addPointCommand);
            // With no rows, there is nothing to insert before, remove, show or navigate to, so
            // only Add Point stays.
            if (this.size() == 0) {
                this.removeCommand(insertPointCommand);
                this.removeCommand(removePointCommand);
                this.removeCommand(mapCommand);
                this.removeCommand(reverseCommand);
                this.removeCommand(navigateCommand);
            } else {
                this.addCommand(insertPointCommand);
                this.addCommand(removePointCommand);
                this.addCommand(mapCommand);
                this.addCommand(navigateCommand);
            }
        }
    }
    
    private void reloadPoints() {
        // Rows already on screen are overwritten in place, and only extra points are appended.
        // Rows left beyond the new count are deleted after the loop.
        points.removeAllElements();
        if (routeStore != null) {
            Enumeration e = null;
            try {
                if ((e = routeStore.findEntries(route)) != null) {
                    while (e.hasMoreElements()) {
                        Waypoint point = (Waypoint)e.nextElement();
                        // A null point keeps its row, shown as "-", so row and vector indexes stay
                        // aligned.
                        String name = point != null ? point.name : "-";
                        if (points.size() < size()) {
                            this.set(points.size(), name, null);
                        } else {
                            this.append(name, null);
                        }
                        points.addElement(point);
                    }
                    // Selects navigationIndex after each load that returned entries.
                    this.setSelectedIndex(navigationIndex, true);
                }
            } catch (NavigationException nex) {
                nex.printStackTrace();
            }
        }
        
        while (size() > points.size()) {
            this.delete(points.size());
        }
        
        updateCommands();
    }
    
    /**
     * Static entry that the map thread uses to reach the private showMap.
     */
    public static void buildMapOf(RouteEditor routeEditor) {
        routeEditor.showMap();
    }
    
}
