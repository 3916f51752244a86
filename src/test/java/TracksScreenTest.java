/*
 * Drives the Tracks screen through the emulator with three fixes 0.001 degrees of latitude apart,
 * about 111 m each. It creates two tracks and records one, waiting until the map's current point
 * is the second fix. It then pauses, stops, reselects and deletes that track, checking the list
 * icon, the app's current track and the recorder flag after each command. Last, it checks that a
 * new track made after the store is emptied starts with no points, and that a failed save shows an
 * alert.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Navigation > Tracks: New, Current, Record, Pause, Stop and Delete, fed by the phone's GPS stand-in. */
public class TracksScreenTest {
    @Test
    public void newCurrentRecordPauseStopAndDelete() throws Exception {
        Emulator.feed("47.0000 8.0000 400\n47.0010 8.0000 401\n47.0020 8.0000 402\n");
        Emulator.wipe();
        MapScreen map = Emulator.start();
        final NavigatorApp app = NavigatorApp.getInstance();
        final TrackRecorder recorder = app.getTrailSettings();
        // These recorder settings are set directly on the object the app returns, before any
        // recording starts; the values are used as they stand.
        recorder.mode = 1;
        recorder.threshold = 50;

        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Navigation");
        Emulator.select(Emulator.waitFor(NavigationMenu.class), "Tracks");
        TracksScreen tracks = (TracksScreen) Emulator.waitFor(TracksScreen.class);
        newTrack(tracks, "Lake");
        newTrack(tracks, "Hill");
        assertEquals(2, tracks.size());
        // The list order is not assumed: row is the index of Lake and 1 - row is Hill, so rows
        // {"Hill", "Lake"} give row 1.
        int row = Emulator.rows(tracks)[0].equals("Lake") ? 0 : 1;
        // Before any recording, both new tracks share one icon object, which later asserts treat
        // as the idle mark.
        Image idle = tracks.getImage(1 - row);
        assertSame(idle, tracks.getImage(row));

        tracks.setSelectedIndex(row, true);
        Emulator.command(tracks, "Record");
        final Track lake = app.track;
        assertEquals("Lake", lake.name);
        assertTrue(recorder.enabled);
        Image recording = tracks.getImage(row);
        assertNotSame(idle, recording);
        app.startNavigation();
        // Two stored points means the second fix, latitude 47.001, has been recorded, which is
        // what the map check below expects.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return lake.pointCount == 2;
            }
        });
        // the main map draws the current track: its route ends at the last stored point
        TrackPoint last = (TrackPoint) Emulator.field(Emulator.field(map, "map"), "currentPoint");
        assertEquals(47.001, last.latitude, 1e-5);

        // opening another row leaves the mark on the player's track
        Emulator.select(tracks, "Hill");
        TrackForm hill = (TrackForm) Emulator.waitFor(TrackForm.class);
        Emulator.command(hill, hill.cancelCommand);
        Emulator.waitFor(TracksScreen.class);
        // Pause disables the recorder but keeps Lake current. Its icon is then neither the idle
        // nor the recording one, while Hill's stays idle.
        Emulator.command(tracks, "Pause");
        assertFalse(recorder.enabled);
        assertSame(lake, app.track);
        assertNotSame(recording, tracks.getImage(row));
        assertNotSame(idle, tracks.getImage(row));
        assertSame(idle, tracks.getImage(1 - row));

        // Stop clears both the app's track and the map's route track, and Lake's row returns to
        // the shared idle icon.
        Emulator.command(tracks, "Stop");
        assertNull(app.track);
        assertNull(Emulator.field(Emulator.field(map, "map"), "routeTrack"));
        assertSame(idle, tracks.getImage(row));

        tracks.setSelectedIndex(row, true);
        Emulator.command(tracks, "Current");
        assertSame(lake, app.track);
        assertFalse(recorder.enabled);
        // Lake is the current track here, so deleting it after confirmation also clears app.track
        // and removes it from the store.
        Emulator.command(tracks, "Delete");
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        Emulator.waitFor(TracksScreen.class);
        assertArrayEquals(new String[] {"Hill"}, Emulator.rows(tracks));
        assertNull(app.track);
        assertFalse(TrackStoreBase.getInstance().contains(lake));

        // deleting the last track starts the store afresh: a new track has none of the old points
        Emulator.command(tracks, "Delete");
        confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        Emulator.waitFor(TracksScreen.class);
        newTrack(tracks, "Again");
        Track again = TrackStoreBase.getInstance().getTrack(lake.trackId);
        assertEquals("Again", again.name);
        assertFalse(TrackStoreBase.getInstance().getPoints(again).hasMoreElements());

        // a store that fails to save keeps the form open and says so
        ((RecordStore) Emulator.field(TrackStoreBase.getInstance(), "store")).closeRecordStore();
        Emulator.command(tracks, "New");
        TrackForm form = (TrackForm) Emulator.waitFor(TrackForm.class);
        ((TextField) form.get(0)).setString("Lost");
        Emulator.command(form, form.saveCommand);
        assertEquals("Save failed!", ((Alert) Emulator.waitFor(Alert.class)).getString());
    }

    /**
     * Creates a track through the New form, whose first item is the name field, and waits until
     * the list is shown again.
     */
    private static void newTrack(TracksScreen tracks, String name) throws Exception {
        Emulator.command(tracks, "New");
        TrackForm form = (TrackForm) Emulator.waitFor(TrackForm.class);
        ((TextField) form.get(0)).setString(name);
        Emulator.command(form, form.saveCommand);
        Emulator.waitFor(TracksScreen.class);
    }
}
