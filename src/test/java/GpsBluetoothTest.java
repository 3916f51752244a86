import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A Bluetooth GPS receiver (standin.BluetoothGps) sending gps/walk.nmea: two rounds of satellites,
 * GGA and RMC, the last fix N 48:08.500 E 11:33.250, 550 m, 12 kn, course 50.
 */
public class GpsBluetoothTest {
    /**
     * The expected texts come from the formatter the screens use, so they follow its format rather
     * than a fixed string.
     */
    private static final String LAT = UnitFormatter.formatLatitude(48 + 8.5 / 60);
    private static final String LON = UnitFormatter.formatLongitude(11 + 33.25 / 60);

    @BeforeClass
    public static void receiver() throws Exception {
        // a one-second inquiry instead of the emulated stack's eleven
        System.setProperty("bluecove.emulator.properties", "src/test/resources/gps/emulator.properties");
        // Started once; every test searches for and connects to this same receiver.
        standin.BluetoothGps.start("src/test/resources/gps/walk.nmea");
    }

    @Test
    public void receiverFoundBySearchSendsFixesToPositionAndUntickingDisconnects() throws Exception {
        MapScreen map = startAndConnect();

        final Form position = (Form) open(map, "Position");
        // The form fills in as fixes arrive, so it is polled until both coordinate rows show the
        // last fix of the file.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return text(position, 0).equals(LAT) && text(position, 1).equals(LON);
            }
        });
        assertEquals(new UnitFormatter(0).formatAltitude(550f), text(position, 2));

        Emulator.command(position, "Back");
        Emulator.select(Emulator.waitFor(MainMenu.class), "Gps");
        Emulator.select(Emulator.waitFor(GpsMenu.class), "Device");
        ChoiceGroup connected = (ChoiceGroup) ((Form) Emulator.waitFor(DeviceSettingsForm.class)).get(1);
        assertTrue(connected.isSelected(0));
        // A selection change made in code does not reach the form's item state listener, so
        // notifyStateChanged is called to make the form react as it would to a user unticking the
        // box.
        connected.setSelectedIndex(0, false);
        connected.notifyStateChanged();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // Disconnection is checked both by the connected flag and by the source state the
                // controller reports.
                return !NavigatorApp.isConnected() && NavigatorApp.getInstance().getSourceState() == 3;
            }
        });
        Emulator.exit();
    }

    @Test
    public void compassSatellitesAndStatusBarShowWhatTheReceiverSent() throws Exception {
        MapScreen map = startAndConnect();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // Waits for the source to report state 1 before opening the compass, so the
                // heading can come from a received course.
                return NavigatorApp.getInstance().getSourceState() == 1;
            }
        });

        final Displayable compass = open(map, "Compass");
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() throws Exception {
                // The heading is read from the screen's private field and compared as a Float
                // against the course 50 in the file.
                return Emulator.field(compass, "heading").equals(new Float(50));
            }
        });
        Emulator.command(compass, "Back");
        Emulator.select(Emulator.waitFor(MainMenu.class), "Gps");
        Emulator.select(Emulator.waitFor(GpsMenu.class), "Satellites");
        final Displayable satellites = Emulator.waitFor(SatelliteView.class);
        // offered once a redraw has found satellite data
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() throws Exception {
                try {
                    Emulator.command(satellites, "Precision");
                    return true;
                } catch (AssertionError notYet) {
                    return false;
                }
            }
        });
        ConfirmAlert precision = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        assertEquals("HDOP:1.3\nVDOP:2.1\nPDOP:2.5", precision.getString());
        Emulator.command(precision, precision.okCommand);
        Emulator.waitFor(SatelliteView.class);
        // Index 2 is expected to be PRN 9 at elevation 65 and in use, while index 4 is not in use.
        SatelliteInfo sky = (SatelliteInfo) Emulator.field(satellites, "satellites");
        assertEquals(6, sky.satelliteCount);
        assertEquals(9, sky.getPrn(2));
        assertEquals(65, sky.getElevation(2));
        assertTrue(sky.isUsed(2) && !sky.isUsed(4));
        Emulator.exit();
    }

    @Test
    public void chosenReceiverIsReconnectedAtTheNextStart() throws Exception {
        startAndConnect();
        Emulator.exit();
        // No wipe here, so this start finds the receiver stored by the first one and must
        // reconnect on its own.
        Emulator.start();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return NavigatorApp.isConnected() && NavigatorApp.getInstance().getSourceState() == 1;
            }
        });
        Emulator.exit();
    }

    /** Gps > Device > Configure > Bluetooth, then the receiver the search found. */
    private static MapScreen startAndConnect() throws Exception {
        // Without the wipe, a start could reconnect by itself to a receiver that an earlier test
        // stored.
        Emulator.wipe();
        MapScreen map = Emulator.start();
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Gps");
        Emulator.select(Emulator.waitFor(GpsMenu.class), "Device");
        Emulator.command(Emulator.waitFor(DeviceSettingsForm.class), "Configure");
        Emulator.select(Emulator.waitFor(ConnectionList.class), "Bluetooth");
        final BluetoothDeviceList found = (BluetoothDeviceList) Emulator.waitFor(BluetoothDeviceList.class);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // The search fills the list over time, so it is polled until it holds exactly one
                // device.
                return found.size() == 1;
            }
        });
        Emulator.select(found, found.getString(0));
        Emulator.waitFor(MapScreen.class);
        return map;
    }

    /**
     * Unlike Emulator.open, this goes through one menu level only and returns whichever screen
     * replaced the main menu, leaving the cast to the caller.
     */
    private static Displayable open(MapScreen map, String entry) throws Exception {
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), entry);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return !(Emulator.current() instanceof MainMenu);
            }
        });
        return Emulator.current();
    }

    static String text(Form form, int item) {
        return ((StringItem) form.get(item)).getText();
    }
}
