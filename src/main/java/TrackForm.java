/*
 * Edits one track held by the shared track store; a null track means a new one, which is created
 * and saved on the first successful Save. The form shows the name, point count, and created and
 * changed dates. Clear and Map are offered only while the track has points, Add Point and Info
 * only for an existing track, and Export only when file connections and a file root exist.
 * Confirmation alerts and the map canvas send their commands back to commandAction, which tells
 * them apart by object identity. As a point listener, the form refreshes the count and change date
 * on each fix; opening the map hands the app's listener to the canvas, and Back hands it back.
 */
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class TrackForm extends SaveCancelForm implements PointListener {
    private TrackStoreBase trackStore = null;
    public Track track = null;
    private UnitFormatter unitFormatter = new UnitFormatter(NavigatorApp.getInstance().unit);
    private TextField nameField = new TextField("Name", null, 32, TextField.INITIAL_CAPS_WORD);
    private MapCanvas mapCanvas = null;
    private TrackGraphCanvas graphCanvas = null;
    /**
     * Both alerts are created anew on each prompt and stay null until the first one, so
     * commandAction checks for null before comparing commands.
     */
    private ConfirmAlert addPointAlert;
    private ConfirmAlert clearAlert;
    
    private StringItem sizeItem = new StringItem("Size", null);
    private StringItem createdItem = new StringItem("Created", null);
    private StringItem changedItem = new StringItem("Changed", null);

    public final Command clearCommand = new Command("Clear", Command.SCREEN, 1);
    private final Command addPointCommand = new Command("Add Point", Command.SCREEN, 2);
    private final Command mapCommand = new Command("Map", Command.SCREEN, 3);
    private final Command exportCommand = new Command("Export", Command.SCREEN, 4);
    private final Command infoCommand= new Command("Info", Command.SCREEN, 6);

    public TrackForm(Track track) {
        super("Track");
        trackStore = TrackStoreBase.getInstance();

        // MicroEmulator's TextField.setString rejects null
        String name = "";
        // Stays null for a new track, which leaves the Created item empty.
        String created = null;
        if (track != null) {
            this.track = track;
            name = track.name;
            created = UnitFormatter.formatDate(track.startTime);

            addCommand(addPointCommand);
            addCommand(infoCommand);
            // Export appears only when the optional file API class exists at run time and a file
            // root is set.
            if (ClassUtils.isClassAvailable("javax.microedition.io.file.FileConnection") && NavigatorApp.getInstance().fileRoot != null) {
                addCommand(exportCommand);
            }
        }

        nameField.setString(name);
        nameField.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(nameField);

        updateSize();
        sizeItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(sizeItem);

        createdItem.setText(created);
        createdItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(createdItem);

        updateChanged();
        changedItem.setLayout(Item.LAYOUT_NEWLINE_AFTER);
        append(changedItem);

        updateCommands();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == clearCommand) {
            promptClear();
        } else if (clearAlert != null && command == clearAlert.yesCommand) {
            clearTrack();
        } else if (clearAlert != null && command == clearAlert.noCommand) {
            DisplayManager.show(this);
        } else if (command == saveCommand) {
            // A failed save keeps the form open, and the command does not reach the base handler.
            if (!saveTrack()) {
                return;
            }
            super.commandAction(command, displayable);
        } else if (command == mapCommand) {
            // The map loads off the event thread; on any error this form is shown again in place
            // of the loading alert.
            new Thread() {
                public void run() {
                    try {
                        openMap();
                    } catch (Throwable t) {
                        DisplayManager.show(TrackForm.this);
                    }
                }
            }.start();
        } else if (command == infoCommand) {
            showInfo();
        } else if (command == addPointCommand) {
            promptAddPoint();
        } else if (command == exportCommand) {
            exportGpx(track);
        } else if (addPointAlert != null && command == addPointAlert.yesCommand) {
            addPoint();
        } else if (addPointAlert != null && command == addPointAlert.noCommand) {
            DisplayManager.show(this);
        } else if (mapCanvas != null && command == mapCanvas.backCommand) {
            NavigatorApp.getInstance().setListener(this);
            DisplayManager.show(this);
        } else if (graphCanvas != null && command == graphCanvas.backCommand) {
            NavigatorApp.getInstance().setListener(this);
            DisplayManager.show(this);
        } else {
            super.commandAction(command, displayable);
        }
    }

    private void showInfo() {
        Alert alert = new Alert("Track Info");
        double length = trackStore.computeLength(track);
        alert.setString("Length is " + unitFormatter.formatDistance(length));
        DisplayManager.show(alert);
    }

    private void promptAddPoint() {
        addPointAlert = new ConfirmAlert(track.name, "Add current Location?", 1);
        addPointAlert.setCommandListener(this);
        DisplayManager.show(addPointAlert);
    }

    private void promptClear() {
        clearAlert = new ConfirmAlert(track.name, "Clear Track?", 1);
        clearAlert.setCommandListener(this);
        DisplayManager.show(clearAlert);
    }

    private void addPoint() {
        // Takes the app's latest fix and copies its position, altitude and timestamp into a new
        // point.
        LocationFix fix = NavigatorApp.getInstance().getFix();
        Coordinate coordinate = fix.coordinates;
        TrackPoint trackPoint = new TrackPoint(coordinate.latitude, coordinate.longitude, coordinate.altitude, fix.timestamp);
        try {
            trackStore.addPoint(track, trackPoint);
            updateSize();
            updateChanged();
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateCommands();
        DisplayManager.show(this);
    }

    private void exportGpx(final Track track) {
        // The whole file is built in memory on a separate thread. Only IOException is caught
        // there, so it is the only failure that shows a warning.
        Thread t = new Thread() {
            public void run() {
                try {
                    Enumeration enumeration = trackStore.getPoints(track);
                    StringBuffer sb = new StringBuffer();
                    sb.append("<gpx version=\"1.1\" creator=\"gpx-export.example\"\n");
                    sb.append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n");
                    sb.append(" xmlns=\"http://www.topografix.com/GPX/1/1\"\n");
                    sb.append(" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd\">\n");
                    sb.append("<trk>\n");
                    // The name is escaped as XML text. Each point becomes one trkpt with lat and
                    // lon attributes, an elevation and a UTC time.
                    sb.append("<name>").append(escapeXml(track.name)).append("</name>\n");
                    sb.append("<trkseg>\n");
                    while (enumeration.hasMoreElements()) {
                        TrackPoint point = (TrackPoint) enumeration.nextElement();
                        sb.append("<trkpt lat=\"").append(Coordinate.formatCoordinate(point.latitude, 1)).append("\" lon=\"").append(Coordinate.formatCoordinate(point.longitude, 1)).append("\">\n");
                        sb.append("<ele>").append(point.altitude).append("</ele>\n");
                        sb.append("<time>").append(formatTime(point.time)).append("</time>\n");
                        sb.append("</trkpt>\n");
                    }
                    sb.append("</trkseg>\n");
                    sb.append("</trk>\n");
                    sb.append("</gpx>");
                    // The current time in milliseconds separates repeated exports of the same
                    // track into differently named files.
                    FileStorage.getInstance().writeFile("Track_" + track.name + "_" + System.currentTimeMillis() + ".gpx", sb.toString());
                } catch (IOException e) {
                    e.printStackTrace();
                    showWarning("Export Track", e.getMessage());
                }
            }
        };
        t.start();
    }

    /** Escapes XML special characters in element text. */
    private static String escapeXml(String text) {
        // Null passes through unchanged. Each &, <, > and double quote becomes its entity, so A&B
        // gives A&amp;B.
        if (text == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '&') sb.append("&amp;");
            else if (ch == '<') sb.append("&lt;");
            else if (ch == '>') sb.append("&gt;");
            else if (ch == '"') sb.append("&quot;");
            else sb.append(ch);
        }
        return sb.toString();
    }

    private static String formatTime(long time) {
        StringBuffer sb = new StringBuffer();
        // A GMT calendar makes every field UTC, which matches the fixed +00:00 suffix.
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        c.setTime(new Date(time));

        int y = c.get(Calendar.YEAR);
        if (y < 10) sb.append("0");
        sb.append(y).append("-");
        // Calendar months count from zero, so March (2) is written as 03. Each field below 10 gets
        // a leading zero, so hour 9 gives 09.
        int m = c.get(Calendar.MONTH) + 1;
        if (m < 10) sb.append("0");
        sb.append(m).append("-");
        int d = c.get(Calendar.DAY_OF_MONTH);
        if (d < 10) sb.append("0");
        sb.append(d).append("T");
        int hh = c.get(Calendar.HOUR_OF_DAY);
        if (hh < 10) sb.append("0");
        sb.append(hh).append(":");
        int mm = c.get(Calendar.MINUTE);
        if (mm < 10) sb.append("0");
        sb.append(mm).append(":");
        int ss = c.get(Calendar.SECOND);
        if (ss < 10) sb.append("0");
        sb.append(ss).append("+00:00");
        return sb.toString();
    }

    private void openMap() {
        DisplayManager.show(new ConfirmAlert("Loading Map", "Please wait ...", 3));
        // A new canvas replaces any earlier one, so the back check in commandAction matches only
        // the latest canvas.
        mapCanvas = new MapCanvas();
        mapCanvas.setMap(track);
        mapCanvas.setCommandListener(this);
        mapCanvas.refresh();
        // From here on, fixes go to the canvas instead of this form until the canvas's Back
        // command runs.
        NavigatorApp.getInstance().setListener(mapCanvas);
        DisplayManager.show(mapCanvas);
    }

    private boolean saveTrack() {
        // An empty or null name shows a warning and keeps the form open.
        final String name = nameField.getString();
        if (name == null || name.length() == 0) {
            showWarning("Save", "Name can't be empty!");
            return false;
        }
        if (track == null) {
            track = new Track(nameField.getString());
            try {
                // A store error keeps the form open, and the next Save tries a new track again.
                trackStore.save(track);
            } catch (IOException e) {
                e.printStackTrace();
                track = null;
                showWarning("Save", "Save failed!");
                return false;
            } // new track
        } else {
            try {
                // The name is set on the object before the update, so after a failed update the
                // object already holds the new name.
                track.setName(nameField.getString());
                trackStore.update(track);
            } catch (Exception e) {
                e.printStackTrace();
                showWarning("Save", "Save failed!");
                return false;
            }
        }
        return true;
    }

    private static void showWarning(String title, String message) {
        ConfirmAlert alert = new ConfirmAlert(title, message, 0);
        alert.setType(AlertType.WARNING);
        DisplayManager.show(alert);
    }

    private void clearTrack() {
        try {
            // Clearing is left to the store's finishTrack; afterwards the count, change date and
            // commands are refreshed from the track.
            TrackStoreBase.getInstance().finishTrack(track);
            updateSize();
            updateChanged();
            updateCommands();
        } catch (IOException e) {
            e.printStackTrace();
        }
        updateCommands();
        DisplayManager.show(this);
    }

    private void updateSize() {
        // With no track yet, the size reads 0 and the change date is empty.
        sizeItem.setText(track != null ? String.valueOf(track.pointCount) : "0");
    }

    private void updateChanged() {
        changedItem.setText(track != null ? UnitFormatter.formatDate(track.endTime) : "");
    }

    private void updateCommands() {
        // Clear and Map need at least one point. MIDP ignores adding a command that is already
        // present or removing one that is absent, so this can run after every change.
        if (track != null && track.pointCount != 0) {
            addCommand(clearCommand);
            addCommand(mapCommand);
        } else {
            removeCommand(clearCommand);
            removeCommand(mapCommand);
        }
    }

    public final void onPoint(LocationService source, LocationFix fix) {
        // Each fix refreshes only the count and date; commands are not updated here, so Map and
        // Clear appear after the next updateCommands call.
        updateSize();
        updateChanged();
    }

    /**
     * Location state changes need no change to the display here.
     */
    public final void onStateChanged(LocationService source, int state) {
    }
}
