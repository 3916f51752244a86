/*
 * Drives the navigator through the emulator to check its two GPS sources: a serial receiver on a
 * COM port and the phone's own location provider. Properties set once before all tests name the
 * ports and the files the sources read. Each test wipes the stores, starts the program, walks the
 * menus to the device settings form, picks a source, and then waits on the Position screen for the
 * expected latitude and longitude. The last test also checks that the smoothing and minimum-speed
 * settings survive a restart.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The serial port COM1 reading gps/walk.nmea (last fix N 48:08.500 E 11:33.250, 12 kn) and the
 * phone's GPS reading gps/positions.txt (last position 48.11 11.62).
 */
public class GpsSourcesTest {
    @BeforeClass
    public static void sources() {
        // Port order matters, because choosePort expects "COM1" at index 0 and "COM2" at index 1.
        System.setProperty("microedition.commports", "COM1,COM2");
        // Only COM1 gets a source here. COM2 gets one only inside
        // choosingThePortAgainKeepsTheNewConnection, which clears it again.
        System.setProperty("comm.COM1", "src/test/resources/gps/walk.nmea");
        System.setProperty("location.file", "src/test/resources/gps/positions.txt");
    }

    @Test
    public void serialPortReceiverSendsFixesToPosition() throws Exception {
        MapScreen map = start();
        Form device = openDevice(map);
        // COM2 has no source: the failure is shown, and the form shows the port not connected
        choosePort(device, 1);
        // The wait ends once the current screen is an Alert whose text begins with "Connection
        // failed".
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return Emulator.current() instanceof Alert
                    && ((Alert) Emulator.current()).getString().startsWith("Connection failed");
            }
        });
        // Item 1 of the device form shows the connection state. After the failure it holds a
        // single entry that is not selected.
        ChoiceGroup connected = (ChoiceGroup) device.get(1);
        assertEquals(1, connected.size());
        assertFalse(connected.isSelected(0));
        connectSerial(device);
        // The fix N 48:08.500 E 11:33.250 becomes 48 + 8.5/60 = 48.14167 and 11 + 33.25/60 =
        // 11.55417.
        waitForPosition(map, 48 + 8.5 / 60, 11 + 33.25 / 60);
        Emulator.exit();
    }

    @Test
    public void choosingThePortAgainKeepsTheNewConnection() throws Exception {
        // COM2 sends the walk 20 times over, about 20 s
        File walk = File.createTempFile("walk", ".nmea");
        // createTempFile has already made the file, and the APPEND below needs that: without
        // CREATE, Files.write fails on a missing file.
        walk.deleteOnExit();
        byte[] fixes = Files.readAllBytes(Paths.get("src/test/resources/gps/walk.nmea"));
        for (int i = 0; i < 20; i++) {
            Files.write(walk.toPath(), fixes, StandardOpenOption.APPEND);
        }
        // This must be set before start, so that the program finds a source for COM2.
        System.setProperty("comm.COM2", walk.getPath());
        try {
            MapScreen map = start();
            // COM2 is chosen twice in a row, and each choice must lead back to the map screen
            // before the next one.
            choosePort(openDevice(map), 1);
            Emulator.waitFor(MapScreen.class);
            choosePort(openDevice(map), 1);
            Emulator.waitFor(MapScreen.class);
            // the first connection's reader, ending, leaves the second one running
            Thread.sleep(1000);
            // The sleep gives the first connection's reader time to end, and isConnected must
            // still report the second connection.
            assertTrue(NavigatorApp.isConnected());
            Emulator.exit();
        } finally {
            // The property is cleared even when the test fails, because
            // serialPortReceiverSendsFixesToPosition needs COM2 to have no source and JUnit does
            // not fix the order of tests.
            System.clearProperty("comm.COM2");
        }
    }

    @Test
    public void internalGpsSendsPositionsToPosition() throws Exception {
        MapScreen map = start();
        Emulator.command(openDevice(map), "Configure");
        Emulator.select(Emulator.waitFor(ConnectionList.class), "Internal");
        Emulator.waitFor(MapScreen.class);
        // Choosing "Internal" sets this flag instead of opening a port.
        assertTrue(NavigatorApp.getInstance().useLocalDevice);
        waitForPosition(map, 48.11, 11.62);
        Emulator.exit();
    }

    @Test
    public void smoothingAndMinSpeedAreSavedAndZeroSlowerSpeeds() throws Exception {
        MapScreen map = start();
        Form device = openDevice(map);
        ((TextField) device.get(3)).setString("30");
        ChoiceGroup smoothing = (ChoiceGroup) device.get(2);
        // Setting a selection from code does not call the form's item listener in MIDP, so
        // notifyStateChanged passes the change on.
        smoothing.setSelectedIndex(0, true);
        smoothing.notifyStateChanged();
        connectSerial(device);
        // 12 kn (22.2 km/h) is below 30 km/h
        Form position = waitForPosition(map, 48 + 8.5 / 60, 11 + 33.25 / 60);
        // 12 kn is 12 × 1.852 = 22.2 km/h, below 30, so row 3 of Position must show a speed of
        // zero. That text is built with UnitFormatter so the check does not depend on its wording.
        assertEquals(new UnitFormatter(0).formatSpeed(0f), GpsBluetoothTest.text(position, 3));
        Emulator.command(position, "Back");
        Emulator.command(Emulator.waitFor(MainMenu.class), "Back");
        Emulator.exit();

        // There is no wipe before this start, so the device form shows what the first run stored.
        map = Emulator.start();
        device = openDevice(map);
        assertTrue(((ChoiceGroup) device.get(2)).isSelected(0));
        assertEquals("30.0", ((TextField) device.get(3)).getString());
        Emulator.exit();
    }

    private static MapScreen start() throws Exception {
        // The wipe comes first so that settings and stores from an earlier test cannot leak in.
        Emulator.wipe();
        return Emulator.start();
    }

    /** Gps > Device */
    private static Form openDevice(MapScreen map) throws Exception {
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Gps");
        Emulator.select(Emulator.waitFor(GpsMenu.class), "Device");
        return (Form) Emulator.waitFor(DeviceSettingsForm.class);
    }

    /** Configure > Serial Port > COM1 */
    private static void connectSerial(Form device) throws Exception {
        choosePort(device, 0);
        Emulator.waitFor(MapScreen.class);
    }

    /** Configure > Serial Port > COM1 or COM2 */
    private static void choosePort(Form device, int index) throws Exception {
        Emulator.command(device, "Configure");
        Emulator.select(Emulator.waitFor(ConnectionList.class), "Serial Port");
        SerialPortPicker ports = (SerialPortPicker) Emulator.waitFor(SerialPortPicker.class);
        // This guards the index: the picker must list the port the caller means at that position.
        assertEquals("COM" + (index + 1), ports.getString(index));
        ports.setSelectedIndex(index, true);
        Emulator.command(ports, ports.selectCommand);
    }

    /** Opens Position and waits until it shows the given latitude and longitude. */
    private static Form waitForPosition(MapScreen map, double lat, double lon) throws Exception {
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Position");
        final Form position = (Form) Emulator.waitFor(LocationForm.class);
        // The expected texts come from the program's own formatter, so the wait compares the
        // strings exactly as Position shows them.
        final String latText = UnitFormatter.formatLatitude(lat);
        final String lonText = UnitFormatter.formatLongitude(lon);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return GpsBluetoothTest.text(position, 0).equals(latText)
                    && GpsBluetoothTest.text(position, 1).equals(lonText);
            }
        });
        return position;
    }
}
