/*
 * Feeds five fixes 0.001 degrees of latitude apart, enables the trip computer through its form and
 * checks the trip figures and the text the form shows. Four steps of about 111.2 m give about
 * 444.8 m, shown truncated as "444 m". A top speed of 9 m/s shows as 32.4 km/h (9 × 3.6), and the
 * top altitude is 812 m. After an emulator restart the figures must still be there, and Reset with
 * confirmation must zero them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

/** Trip Computer: figures from the fixes, Enable, Reset, and the figures kept over a restart. */
public class TripComputerTest {
    @Test
    public void figuresFollowTheFixesAndSurviveARestart() throws Exception {
        // 0.001 degrees of latitude apart: 111.2 m, four times; speeds up to 9 m/s, altitude up to 812 m
        Emulator.feed("40.000 -3.0 800 4\n40.001 -3.0 812 9\n40.002 -3.0 805 6\n40.003 -3.0 790 5\n40.004 -3.0 780 7\n");
        Emulator.wipe();
        MapScreen map = Emulator.start();
        final NavigatorApp app = NavigatorApp.getInstance();

        TripComputerForm form = open(map);
        ChoiceGroup enable = (ChoiceGroup) form.get(7);
        // In MIDP, setting a selection in code does not notify the form's ItemStateListener, so
        // notifyStateChanged is called to make the Enable choice take effect.
        enable.setSelectedIndex(0, true);
        enable.notifyStateChanged();
        app.startNavigation();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // Only the last fix, 40.004, passes 40.0035, so this waits until every fix has
                // been handled.
                return app.getFix().coordinates.latitude > 40.0035;
            }
        });
        TrackStatistics trip = app.getTripStatistics();
        assertEquals(444.8, trip.distance, 1.0);
        assertEquals(9.0, trip.maxSpeed, 0);
        assertEquals(812.0, trip.maxAltitude, 0);
        // Moving time is given a range rather than an exact value because it depends on the real
        // pace of the fixes.
        assertTrue(trip.getMovingSeconds() >= 3 && trip.getMovingSeconds() <= 5);
        assertEquals("444 m", text(form, 2));
        assertEquals("32.4 km/h", text(form, 5));
        assertEquals("812 m", text(form, 6));

        Emulator.restart();
        form = open(NavigatorApp.getInstance().mapView);
        trip = NavigatorApp.getInstance().getTripStatistics();
        assertTrue(trip.tracking);
        assertEquals(444.8, trip.distance, 1.0);
        assertEquals("444 m", text(form, 2));
        assertEquals("32.4 km/h", text(form, 5));

        Emulator.command(form, "Reset");
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        Emulator.waitFor(TripComputerForm.class);
        assertEquals("0 m", text(form, 2));
        assertEquals("0.0 km/h", text(form, 5));
    }

    private static TripComputerForm open(MapScreen map) throws Exception {
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Trip Computer");
        return (TripComputerForm) Emulator.waitFor(TripComputerForm.class);
    }

    private static String text(TripComputerForm form, int item) {
        return ((StringItem) form.get(item)).getText();
    }
}
