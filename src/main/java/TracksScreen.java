/*
 * Shows the stored tracks as a list and lets the user make one current, record, pause, stop,
 * create, edit and delete them. Tracks come from TrackStoreBase into the tracks Vector, whose
 * positions match the visible rows, so getSelectedIndex indexes straight into it. commandAction
 * handles the list's commands and those of the TrackForm and ConfirmAlert it opens, and each
 * dialog returns here through DisplayManager.show. The current track is held by NavigatorApp and
 * the recording flag by the shared TrackRecorder, and state changes end with refreshIcons and
 * updateCommands so the icons and offered commands follow them.
 */
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

public final class TracksScreen extends BackableList
{

     public TracksScreen()
    {
        super("Tracks");
        tracks = new Vector();
        trackStore = TrackStoreBase.getInstance();
        player = NavigatorApp.getInstance();
        recordState = player.getTrailSettings();
        selectedTrack = null;
        trackDetail = null;
        deleteDialog = null;
        iconIdle = null;
        iconRecording = null;
        iconCurrent = null;
        currentCommand = new Command("Current", Command.SCREEN, 1);
        recordCommand = new Command("Record", Command.SCREEN, 2);
        pauseCommand = new Command("Pause", Command.SCREEN, 3);
        stopCommand = new Command("Stop", Command.SCREEN, 4);
        newCommand = new Command("New", Command.SCREEN, 5);
        deleteCommand = new Command("Delete", Command.SCREEN, 6);
        selectedTrack = player.track;
        try
        {
            iconIdle = Image.createImage("/em.png");
            iconRecording = Image.createImage("/tkr.png");
            iconCurrent = Image.createImage("/tks.png");
        }
        catch(IOException ex)
        {
            // A failed load is only printed, and construction goes on with whatever images were
            // loaded before it.
            ex.printStackTrace();
        }
        iconIdle = ImageTinter.tint(iconIdle, ColorTheme.getBlendedColor());
        iconRecording = ImageTinter.tint(iconRecording, ColorTheme.getBlendedColor());
        iconCurrent = ImageTinter.tint(iconCurrent, ColorTheme.getBlendedColor());
        // Only New is offered at first; reloadTracks ends with updateCommands, which adds the
        // row-based commands when the list is not empty.
        addCommand(newCommand);
        reloadTracks();
    }

    public final void commandAction(Command c, Displayable disp)
    {
        if(c == newCommand)
            newTrack(null);
        else
        if(c == deleteCommand)
            promptDelete();
        else
        if(c == currentCommand)
            setCurrentTrack();
        else
        if(c == recordCommand)
            startRecording();
        else
        if(c == pauseCommand)
            stopRecording();
        else
        if(c == stopCommand)
            clearCurrentTrack();
        else
        if(c == SELECT_COMMAND && disp == this)
        {
            // Selecting a row opens TrackForm on that track for editing, while New passes null.
            selectedTrack = (Track)tracks.elementAt(getSelectedIndex());
            newTrack(selectedTrack);
        }
        else
        if(trackDetail != null && c == trackDetail.saveCommand)
        {
            // After a save the form's track becomes the selection, so reloadTracks selects its row
            // again.
            selectedTrack = trackDetail.track;
            reloadTracks();
            DisplayManager.show(this);
        }
        else
        if(trackDetail != null && c == trackDetail.backCommand)
            DisplayManager.show(this);
        else
        if(trackDetail != null && c == trackDetail.cancelCommand)
            DisplayManager.show(this);
        else
        if(deleteDialog != null && c == deleteDialog.yesCommand)
        {
            // delete acts on the selectedTrack that promptDelete set when the dialog was opened.
            delete();
            DisplayManager.show(this);
        }
        else
        if(deleteDialog != null && c == deleteDialog.noCommand)
            DisplayManager.show(this);
        else
            super.commandAction(c, disp);
    }

    /**
     * Rewrites each row's icon in place and keeps its text, so the tracks Vector and the row order
     * are left unchanged.
     */
    private void refreshIcons()
    {
        // The row of the player's track is marked; after clearCurrentTrack no row matches, so
        // every row shows the idle icon.
        for(int i = 0; i < size(); i++)
            if(tracks.elementAt(i).equals(player.track))
                if(recordState.enabled)
                    set(i, getString(i), iconRecording);
                else
                    set(i, getString(i), iconCurrent);
            else
                set(i, getString(i), iconIdle);

    }

    private void setCurrentTrack()
    {
        selectedTrack = (Track)tracks.elementAt(getSelectedIndex());
        // The recording flag is left as it is, so if recording was on, the new current row gets
        // the recording icon.
        player.setTrack(selectedTrack);
        refreshIcons();
        updateCommands();
    }

    private void clearCurrentTrack()
    {
        selectedTrack = null;
        player.setTrack(null);
        // Clearing the track also turns recording off, so updateCommands removes Pause.
        recordState.enabled = false;
        refreshIcons();
        updateCommands();
    }

    private void startRecording()
    {
        // Recording starts on the highlighted row, which first becomes the player's track.
        setCurrentTrack();
        recordState.enabled = true;
        refreshIcons();
        updateCommands();
    }

    private void stopRecording()
    {
        // Pause only clears the flag; the track stays current, so Stop is still offered and its
        // row shows the current icon.
        recordState.enabled = false;
        refreshIcons();
        updateCommands();
    }

    private void promptDelete()
    {
        selectedTrack = (Track)tracks.elementAt(getSelectedIndex());
        deleteDialog = new ConfirmAlert("Delete", "Delete track " + selectedTrack.name + "?", 1);
        deleteDialog.setCommandListener(this);
        DisplayManager.show(deleteDialog);
    }

    private void newTrack(Track track)
    {
        trackDetail = new TrackForm(track);
        trackDetail.setCommandListener(this);
        // The form is handed to the player as well as shown; its save, back and cancel commands
        // come back to commandAction.
        player.setTrackForm(trackDetail);
        DisplayManager.show(trackDetail);
    }

    private void delete()
    {
        try
        {
            // A failing delete is only printed, and the rows stay as they were.
            trackStore.delete(selectedTrack);
            reloadTracks();
            updateCommands();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private void updateCommands()
    {
        // With no rows the row-based commands are withdrawn; Stop depends only on whether the
        // player holds a track.
        if(size() == 0)
        {
            removeCommand(currentCommand);
            removeCommand(deleteCommand);
            removeCommand(recordCommand);
            removeCommand(pauseCommand);
        } else
        {
            addCommand(recordCommand);
            addCommand(currentCommand);
            addCommand(deleteCommand);
        }
        if(player.track == null)
            removeCommand(stopCommand);
        else
            addCommand(stopCommand);
        // Pause is added only when recording is on and a track is current; with recording off it
        // is removed.
        if(recordState.enabled)
        {
            if(player.track != null)
                addCommand(pauseCommand);
        } else
        {
            removeCommand(pauseCommand);
        }
    }

    private void reloadTracks()
    {
        // The Vector and the rows are emptied together and refilled in the same order, keeping
        // element i equal to row i.
        tracks.removeAllElements();
        deleteAll();
        try
        {
            Enumeration e = trackStore.getTracks();
            do
            {
                if(!e.hasMoreElements())
                    break;
                Track t = (Track)e.nextElement();
                tracks.addElement(t);
                if(t.equals(player.track))
                {
                    if(recordState.enabled)
                        append(t.name, iconRecording);
                    else
                        append(t.name, iconCurrent);
                } else
                {
                    append(t.name, iconIdle);
                }
                // The selected track's row is selected as soon as it is appended; for example the
                // third track read gives size 3 and index 2.
                if(t.equals(selectedTrack))
                    setSelectedIndex(size() - 1, true);
            } while(true);
        }
        catch(IOException ex)
        {
            ex.printStackTrace();
        }
        updateCommands();
    }

    private Vector tracks;
    private TrackStoreBase trackStore;
    private NavigatorApp player;
    private TrackRecorder recordState;
    private Track selectedTrack;
    private TrackForm trackDetail;
    private ConfirmAlert deleteDialog;
    private Image iconIdle;
    private Image iconRecording;
    private Image iconCurrent;
    private final Command currentCommand;
    private final Command recordCommand;
    private final Command pauseCommand;
    private final Command stopCommand;
    private final Command newCommand;
    private final Command deleteCommand;
}
