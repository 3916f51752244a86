/*
 * Feeds a fixed run of NMEA sentences to Tracker from an in-memory stream, then checks the state
 * changes a listener saw and the last fix taken. The listener is registered before Tracker.start
 * so that no state change is missed. The test then polls isRunning for up to five seconds until
 * the end of the stream stops the tracker. The expected values are derived by hand: latitude
 * 4807.038 N is 48 + 7.038/60 degrees, and 22.4 knots times 1852/3600 is about 11.52 m/s.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import org.junit.Test;

/** The receiver's sentences as Tracker and NmeaParser turn them into fixes. */
public class NmeaParserTest {
    @Test
    public void checksumIsEnforcedGgaThenRmcMakeOneFixAndInvalidFixIsNotTaken() throws Exception {
        String nmea = "$GPGGA,120000,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*49\r\n"
            + "$GPRMC,120000,A,4807.038,N,01131.000,E,022.4,084.4,171224,,*13\r\n"
            // wrong checksum (the right one is 17): dropped
            + "$GPRMC,120001,A,5000.000,N,01131.000,E,022.4,084.4,171224,,*18\r\n"
            // no fix
            + "$GPGGA,120002,,,,,0,00,,,M,,M,,*67\r\n"
            + "$GPRMC,120002,V,,,,,,,171224,,*33\r\n";
        // Final so that the anonymous listener can append to it; Vector.toString gives the
        // bracketed form that the assertion compares against.
        final Vector states = new Vector();
        Tracker.getInstance().updateLocation(new PointListener() {
            public void onPoint(LocationService source, LocationFix fix) {
            }

            public void onStateChanged(LocationService source, int state) {
                states.addElement(new Integer(state));
            }
        }, 0, -1, -1);
        Tracker.start(new ByteArrayInputStream(nmea.getBytes("US-ASCII")), null);
        // The deadline keeps the test from hanging if the tracker never stops.
        long end = System.currentTimeMillis() + 5000;
        while (Tracker.isRunning() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // searching, fix, lost fix, end of stream
        assertEquals("[2, 1, 2, 3]", states.toString());
        LocationFix fix = Tracker.getInstance().getLastFix();
        assertTrue(fix.valid);
        assertEquals(48 + 7.038 / 60, fix.coordinates.latitude, 1e-6);
        assertEquals(11 + 31.0 / 60, fix.coordinates.longitude, 1e-6);
        assertEquals(545.4f, fix.coordinates.altitude, 1e-3f);
        assertEquals(22.4f * 1852 / 3600, fix.speed, 1e-3f);
        assertEquals(84.4f, fix.course, 1e-3f);
    }
}
