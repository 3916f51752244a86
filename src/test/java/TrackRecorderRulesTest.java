
import org.junit.Test;

/**
 * The recorder's type rules. A point is stored one fix late: when a fix passes the rule, the fix
 * before it is stored. Changing the current track stores the last fix in both tracks.
 */
public class TrackRecorderRulesTest {
    private static final long T = 1700000000000L;
    private TrackRecorder recorder;

    @Test
    public void timeDistanceAndDirectionRules() throws Exception {
        Emulator.wipe();
        Emulator.start();
        NavigatorApp app = NavigatorApp.getInstance();
        recorder = app.getTrailSettings();
        recorder.enabled = true;

        // Time, 10 s: while moving, the fix before the one 10 s after the last stored point
        recorder.mode = 0;
        recorder.minInterval = 10;
        Track time = track(app, "Time");
        feed(45.000, 7, 0, 2, Float.NaN);
        feed(45.001, 7, 4, 2, Float.NaN);
        feed(45.002, 7, 8, 2, Float.NaN);
        feed(45.003, 7, 12, 2, Float.NaN); // stores 45.002
        feed(45.004, 7, 16, 0, Float.NaN);
        feed(45.005, 7, 20, 0, Float.NaN); // standing: nothing
        feed(45.006, 7, 22, 2, Float.NaN); // stores 45.005

        // Distance, 150 m less the accuracy
        recorder.mode = 1;
        recorder.threshold = 150;
        Track distance = track(app, "Distance");
        Emulator.assertLatitudes(time, new double[] {45.000, 45.002, 45.005, 45.006});
        feed(45.0078, 7, 23, 2, 60); // 200 m, but 60 m accuracy: nothing
        feed(45.0084, 7, 24, 2, Float.NaN); // stores 45.0078

        // Direction, 100 m off the way: the corner
        recorder.mode = 2;
        recorder.threshold = 100;
        Track direction = track(app, "Direction");
        Emulator.assertLatitudes(distance, new double[] {45.006, 45.0078, 45.0084});
        feed(45.0114, 7, 29, 2, Float.NaN);
        feed(45.0132, 7, 30, 2, Float.NaN); // straight on: nothing
        recorder.update(fix(45.0132, 7.0038, 31, 2, Float.NaN, 90)); // 300 m east: stores the corner
        Emulator.assertLatitudes(direction, new double[] {45.0084, 45.0132});
    }

    private Track track(NavigatorApp app, String name) throws Exception {
        Track track = new Track(name);
        TrackStoreBase.getInstance().save(track);
        app.setTrack(track);
        return track;
    }

    private void feed(double lat, double lon, int seconds, float speed, float accuracy) {
        recorder.update(fix(lat, lon, seconds, speed, accuracy, 0));
    }

    private static LocationFix fix(double lat, double lon, int seconds, float speed, float accuracy,
            float course) {
        LocationFix fix = new LocationFix();
        fix.coordinates = new AccuracyPosition(lat, lon, 300, accuracy, Float.NaN);
        fix.timestamp = T + seconds * 1000L;
        fix.speed = speed;
        fix.course = course;
        fix.valid = true;
        return fix;
    }
}
