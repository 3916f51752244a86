/*
 * Shows the app's current target: the route title, the landmark with its description and the
 * distance to it, or a notice when there is no landmark. The form rebuilds its items from the app
 * state after each change it makes. As a point listener, it updates only the distance on each
 * valid fix. Next and Previous step through the app's route and are offered only where a step
 * exists. Navigate hands location updates to a navigation screen until that screen's Back returns
 * them here.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;

public final class TargetScreen extends BaseForm implements PointListener {
    /**
     * Declared first so it is set before distanceFormat reads its unit during field
     * initialization.
     */
    public NavigatorApp app = NavigatorApp.getInstance();

    // Components
    private StringItem routeItem = new StringItem("Route", null);
    private StringItem landmarkItem = new StringItem("Landmark", null);
    private StringItem descriptionItem = new StringItem("Description", null);
    private StringItem distanceItem = new StringItem("Distance", null);
    private StringItem noTargetItem = new StringItem(null, "No Target selected");
    /**
     * Built once, with the unit the app has when this screen is created.
     */
    private UnitFormatter distanceFormat = new UnitFormatter(app.unit);
    private NavigationScreen navigationScreen = null;

    // Commands
    private final Command nextCommand = new Command("Next", Command.SCREEN, 1);
    private final Command previousCommand = new Command("Previous", Command.SCREEN, 2);
    private final Command navigateCommand = new Command("Navigate", Command.SCREEN, 3);
    private final Command clearTargetCommand = new Command("Clear Target", Command.SCREEN, 4);
    
    public TargetScreen() {
        super("Target");
        this.rebuild();
    }
    
    // Helper methods   
    private void rebuild() {
        // All items are removed first, so calling this again never duplicates them. The item
        // objects themselves are reused.
        this.deleteAll();
        IdList route = app.route;
        Waypoint target = app.landmark;
        
        if (route != null) {
            this.routeItem.setText(route.title);
            this.routeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.append(routeItem);    
        }
                
        if (target != null) {            
            this.landmarkItem.setText(target.name);
            this.landmarkItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
            this.append(this.landmarkItem);
            
            // A missing or empty description adds no item.
            if (target.description != null && target.description.length() != 0) {
                this.descriptionItem.setText(target.description);
                this.descriptionItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
                this.append(this.descriptionItem);
            }
            
            this.append(distanceItem);       
            // Shows the distance from the app's latest fix at once, instead of waiting for the
            // next point.
            updateDistance(NavigatorApp.getInstance().getFix());
            this.addCommand(navigateCommand);            
            this.addCommand(clearTargetCommand);                        
            this.updateButtons();
        } else {
            noTargetItem.setLayout(Item.LAYOUT_CENTER | Item.LAYOUT_VCENTER);
            this.append(noTargetItem);
        }
    }
    
    public final void commandAction(Command c, Displayable s) {        
        if (c == this.nextCommand) {
            app.nextWaypoint();
            this.rebuild();
            // rebuild already runs updateButtons when a landmark is set. This call also covers the
            // case where none is set.
            this.updateButtons();
        } else if (c == this.previousCommand) {
            app.previousWaypoint();
            this.rebuild();
            this.updateButtons();
        } else if (c == this.navigateCommand) {
            this.showNavigation();            
        } else if (this.navigationScreen != null && c == this.navigationScreen.backCommand) {
            // The target may have changed while navigating, so the screen is rebuilt before it is
            // shown again, and it takes the fixes again.
            NavigatorApp.getInstance().setListener(this);
            this.rebuild();
            DisplayManager.show(this);
        } else if (c == this.clearTargetCommand) {
            app.clearLandmark();
            this.rebuild();
            // After clearing, the screen is left as if Back had been chosen.
            super.commandAction(super.backCommand, this);
        } else {
            super.commandAction(c, s);
        }        
    }
    
    private void updateDistance(LocationFix fix) {
        Waypoint target = app.landmark;
        // Without both a fix and a target, the previous text stays.
        if (fix != null && target != null) {
            distanceItem.setText(this.distanceFormat.formatDistance(fix.coordinates.distanceTo(target.position)));            
        }        
    }
             
    private void showNavigation() {
        Waypoint target = app.landmark;
        if (target != null) {
            navigationScreen = new NavigationScreen();
            navigationScreen.setCommandListener(this);
            DisplayManager.show(navigationScreen);
            // From here on the navigation screen, not this form, receives location updates.
            NavigatorApp.getInstance().setListener(navigationScreen);
        }        
    }
    
    private void updateButtons() {                
        // Example: on a 3-point route, index 2 loses Next and index 0 loses Previous. A
        // single-point route loses both.
        if (app.route != null) {
            // Ensure next at end of route can not be called
            if (app.routeIndex == (app.route.size() - 1)) {               
                this.removeCommand(this.nextCommand);
            } else {
                this.addCommand(this.nextCommand);
            }

            // Ensure previous at beginning of route can not be called
            if (app.routeIndex == 0) {                
                this.removeCommand(this.previousCommand);
            } else {
                this.addCommand(this.previousCommand);
            }            
        }        
    }

    // Event handling
    public final void onPoint(LocationService location, LocationFix fix) {
        // Invalid fixes are ignored, so the last good distance stays on screen.
        if (fix != null && fix.valid) {
            updateDistance(fix);
        }        
    }
    
    /**
     * State changes need no action here.
     */
    public final void onStateChanged(LocationService location, int state) {
    }
}
