/*
 * Sets Settings > Tracks to Automatic Start with the Distance rule at 150 m, then records a new
 * track while seven fixes heading due north are fed, and checks which fixes became points. Points
 * follow the rule one fix late: a fix is stored when the next one lies more than 150 m from the
 * last stored point. A restart must then store the last fix, restore the settings and go on
 * recording into the same track.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Settings > Tracks drives which fixes become track points, and is kept over a restart. */
public class TrackRecordingTest {
    @Test
    public void distanceSettingRecordsTheFixesItImpliesAndIsSaved() throws Exception {
        // due north in steps of 0.0006 degrees (about 67 m)
        StringBuffer feed = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            // Each line gives the latitude, longitude 7.0, altitude 600 + i, speed 3 and course 0,
            // and the last fix is at 46.0036.
            feed.append((46.0 + i * 0.0006) + " 7.0 " + (600 + i) + " 3 0\n");
        }
        Emulator.feed(feed.toString());
        Emulator.wipe();
        MapScreen map = Emulator.start();
        NavigatorApp app = NavigatorApp.getInstance();

        TracksSettings settings = (TracksSettings) Emulator.open(map, "Settings", "Tracks", TracksSettings.class);
        ChoiceGroup tracking = (ChoiceGroup) settings.get(0);
        tracking.setSelectedIndex(1, true); // Automatic Start
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(1, true); // Distance
        ((TextField) settings.get(3)).setString("150");
        // The state change is sent once, after all three items are set.
        tracking.notifyStateChanged();
        Emulator.command(settings, settings.saveCommand);
        TrackRecorder recorder = app.getTrailSettings();
        assertEquals(1, recorder.mode);
        assertEquals(150.0, recorder.threshold, 0.0);

        TracksScreen tracks = (TracksScreen) Emulator.open(map, "Navigation", "Tracks", TracksScreen.class);
        Emulator.command(tracks, "New");
        TrackForm form = (TrackForm) Emulator.waitFor(TrackForm.class);
        ((TextField) form.get(0)).setString("North");
        Emulator.command(form, form.saveCommand);
        Emulator.waitFor(TracksScreen.class);
        // Record makes the new track the app's current track, which the next line reads.
        Emulator.command(tracks, "Record");
        final Track track = app.track;
        app.startNavigation();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // Only the last fix, 46.0036, passes 46.0035. From 46.0, the fix at 46.0018 is
                // about 200 m away, so 46.0012 before it is stored. From 46.0012, the fix at
                // 46.0030 passes, so 46.0024 is stored. 46.0036 is only about 133 m on from that
                // point.
                return NavigatorApp.getInstance().getFix().coordinates.latitude > 46.0035;
            }
        });
        // the first fix, then the last fix before each 150 m from the point stored before it
        Emulator.assertLatitudes(track, new double[] {46.0, 46.0012, 46.0024});

        // Exit stores the current fix; the settings come back, and Automatic Start records again
        Emulator.restart();
        // The restart made a new app instance, so it is fetched again.
        app = NavigatorApp.getInstance();
        // Exit added 46.0036, the fix that was current at that moment.
        Emulator.assertLatitudes(track, new double[] {46.0, 46.0012, 46.0024, 46.0036});
        recorder = app.getTrailSettings();
        assertEquals(1, recorder.mode);
        assertEquals(150.0, recorder.threshold, 0.0);
        // The same track is current again, and recording is on through Automatic Start.
        assertEquals(track, app.track);
        assertTrue(recorder.enabled);
        settings = (TracksSettings) Emulator.open(app.mapView, "Settings", "Tracks", TracksSettings.class);
        // Row 1 of the rule choice is Distance.
        assertEquals(1, ((ChoiceGroup) settings.get(1)).getSelectedIndex());
        assertEquals("150", ((TextField) settings.get(3)).getString());
    }
}
