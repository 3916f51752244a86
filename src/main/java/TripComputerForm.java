/*
 * Shows the navigator's shared trip statistics as small-font text items, plus an Enable checkbox
 * that writes straight to the statistics' tracking flag. The text is refreshed when the form is
 * built, on each location fix through onPoint, and after a confirmed reset. Reset opens a
 * confirmation alert whose yes and no commands come back to this form's commandAction. Yes clears
 * the statistics before redisplaying, and both answers return to this form. Any other command goes
 * to the base form.
 */
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;

public final class TripComputerForm extends BaseForm implements PointListener {

    /**
     * All three are captured once when the form is built; the formatter takes navigator.unit as it
     * stands at that moment.
     */
    private NavigatorApp navigator = NavigatorApp.getInstance();
    private TrackStatistics statistics = navigator.getTripStatistics();
    private UnitFormatter formatter = new UnitFormatter(navigator.unit);
    private ChoiceGroup computerChoice = new ChoiceGroup(
        "Computer", ChoiceGroup.MULTIPLE);
    private StringItem totalTimeItem = new StringItem(
        "Total Time", null);
    private StringItem movingTimeItem = new StringItem(
        "Moving Time", null);
    private StringItem totalDistanceItem = new StringItem(
        "Total Distance", null);
    private StringItem maxAltitudeItem = new StringItem(
        "Max Altitude", null);
    private StringItem averageSpeedItem = new StringItem(
        "Average Speed", null);
    private StringItem overallAverageSpeedItem = new StringItem(
        "Overall Average Speed", null);
    private StringItem maxSpeedItem = new StringItem(
        "Max Speed", null);
    private Font font = Font.getFont(
        Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Null until the first reset request, which is why commandAction checks for null before
     * comparing against the alert's commands.
     */
    private ConfirmAlert confirmAlert = null;
    
    private final Command resetCommand = new Command(
        "Reset", Command.SCREEN, 4);


    public TripComputerForm() {
        super("Trip Computer");

        totalTimeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        totalTimeItem.setFont(font);
        this.append(totalTimeItem);

        movingTimeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        movingTimeItem.setFont(font);
        this.append(movingTimeItem);

        totalDistanceItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        totalDistanceItem.setFont(font);
        this.append(totalDistanceItem);
        
        averageSpeedItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        averageSpeedItem.setFont(font);
        this.append(averageSpeedItem);
        
        overallAverageSpeedItem
            .setLayout(Item.LAYOUT_NEWLINE_AFTER);
        overallAverageSpeedItem.setFont(font);
        this.append(overallAverageSpeedItem);

        maxSpeedItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        maxSpeedItem.setFont(font);
        this.append(maxSpeedItem);
        
        maxAltitudeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        maxAltitudeItem.setFont(font);
        this.append(maxAltitudeItem);

        computerChoice.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        this.append(computerChoice);
        computerChoice.append("Enable", null);
        computerChoice.setFont(0, font);
        // The single choice at index 0 mirrors statistics.tracking when the form opens, and
        // itemChanged reads that same index back.
        computerChoice.setSelectedIndex(0, statistics.tracking); 
        
        // The listener forwards through the static handleItemChanged, which calls the private
        // itemChanged on this form.
        this.setItemStateListener(new ItemStateListener() {
            public void itemStateChanged(Item item) {
                handleItemChanged(TripComputerForm.this, item);
            }
        });
        
        this.addCommand(resetCommand);

        updateDisplay();
    }


    /**
     * Reset is tested first and the alert's commands next; the null checks keep those comparisons
     * valid before any alert exists.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == resetCommand) {
            confirmReset();
            
        } else if(confirmAlert != null && command == confirmAlert.yesCommand) {
            // The statistics are cleared before updateDisplay so that the form shows the values
            // after the reset.
            statistics.reset();
            updateDisplay();
            DisplayManager.show(this);
            
        } else if(confirmAlert != null && command == confirmAlert.noCommand) {
            DisplayManager.show(this);
            
        } else {
            super.commandAction(command, displayable);
        }
    }
    
    private void confirmReset() {
        // A new alert is made for each request and replaces the previous one, so only the latest
        // alert's commands are recognised.
        confirmAlert = new ConfirmAlert("Reset", 
                "Reset Trip Computer?", 1);
        confirmAlert.setType(AlertType.CONFIRMATION);
        confirmAlert.setCommandListener(this);
        DisplayManager.show(confirmAlert);
    }

    
    /**
     * Only the Enable choice is handled; any other item is ignored.
     */
    private void itemChanged(Item item) {
        if(item == computerChoice) {
            statistics.tracking = computerChoice.isSelected(0);
        }
    }


    /**
     * Every figure is read again from statistics on each call. Distance, altitude and speeds go
     * through the unit formatter, while the two durations use the static formatDuration.
     */
    private void updateDisplay() {
        this.totalTimeItem.setText(UnitFormatter.formatDuration(
            statistics.getTotalSeconds()));

        this.movingTimeItem.setText(UnitFormatter.formatDuration(
            statistics.getMovingSeconds()));
        
        this.totalDistanceItem.setText(formatter.formatDistance(
            statistics.distance));
        
        this.maxAltitudeItem.setText(formatter.formatAltitude(
            statistics.maxAltitude));
        
        this.averageSpeedItem.setText(formatter.formatSpeed(
            statistics.getAverageMovingSpeed()));
        
        this.overallAverageSpeedItem.setText(formatter.formatSpeed(
            statistics.getAverageSpeed()));
        
        this.maxSpeedItem.setText(formatter.formatSpeed(statistics.maxSpeed));
    }


    /**
     * The fix argument is not used; the display is redrawn from the shared statistics.
     */
    public final void onPoint(LocationService tracker, LocationFix fix) {
        this.updateDisplay();
    }


    /**
     * State changes do not affect anything shown here.
     */
    public final void onStateChanged(LocationService tracker, int state) {
    }


    /**
     * Static bridge that lets the anonymous listener reach the private itemChanged.
     */
    public static void handleItemChanged(TripComputerForm form, Item item) {
        form.itemChanged(item);
    }
}
