/*
 * Drives Settings > Network so that the app's requests go through a stream provider reached over a
 * serial port, then checks that a location post and a map download both complete. The provider, a
 * map server and a position receiver are started first. System properties list two comm ports and
 * map COM2 to the provider's local socket, so the port picker's second entry reaches it. After
 * connecting and saving, a Send HTTP post must reach the receiver with the current fix. Setting
 * http.proxyPort then sends the provider's requests to the map server, and the download must leave
 * a primary record for the fix's tile key. The finally block stops all three servers whatever
 * fails.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;

import org.junit.Test;

import standin.MapServer;
import standin.PositionReceiver;
import standin.StreamProvider;

/** Settings > Network: with the provider connected over the serial port, requests go through it. */
public class NetworkTest {
    @Test
    public void postsAndMapDownloadsGoThroughConnectedProvider() throws Exception {
        // Port 0 lets the provider take a free port, which port() reports when COM2 is mapped
        // below.
        StreamProvider provider = new StreamProvider(0, null);
        MapServer maps = MapServer.start(0, "stubs/standin/map.txt");
        // Two ports are listed in this order so that index 1 in the picker is COM2.
        System.setProperty("microedition.commports", "COM1,COM2");
        System.setProperty("comm.COM2", "socket://127.0.0.1:" + provider.port());
        // Ten copies of one line give the receiver a steady fix at latitude 48.1372 for waitForFix
        // to find.
        String at = "48.137200 11.575500 520 5 45\n";
        PositionReceiver receiver = SendLocationTest.start(at + at + at + at + at + at + at + at + at + at,
                File.createTempFile("outbox", ".txt"));
        try {
            NavigatorApp app = NavigatorApp.getInstance();
            SettingsMenu settings = SendLocationTest.settingsMenu();
            Emulator.select(settings, "Network");
            Form network = (Form) Emulator.waitFor(NetworkSettings.class);
            Emulator.command(network, "Set Proxy");
            Emulator.select(Emulator.waitFor(ConnectionList.class), "Serial Port");
            SerialPortPicker ports = (SerialPortPicker) Emulator.waitFor(SerialPortPicker.class);
            // Index 1 is COM2, given the comm port order set above.
            ports.setSelectedIndex(1, true);
            Emulator.command(ports, ports.selectCommand);
            Emulator.waitFor(NetworkSettings.class);
            assertEquals("COM2", ((javax.microedition.lcdui.StringItem) SendLocationTest.item(network, "Proxy")).getText());
            Thread.sleep(300); // the choice also disconnects, on a thread of its own
            // The enable choice is found by passing null as the label.
            ChoiceGroup enable = (ChoiceGroup) SendLocationTest.item(network, null);
            enable.setSelectedIndex(0, true);
            enable.notifyStateChanged();
            // The connection is made on another thread, so the test polls until the client reports
            // it rather than asserting at once.
            Emulator.waitUntil(new Emulator.Condition() {
                public boolean met() {
                    return StreamClient.getInstance().isConnected();
                }
            });
            Emulator.waitFor(NetworkSettings.class);
            Emulator.command(network, "Save");
            // The client's own HTTP flag stays off after saving, so the post below can only go out
            // through the provider connection.
            assertFalse(StreamClient.getInstance().httpEnabled);

            Emulator.select(Emulator.waitFor(SettingsMenu.class), "Send Location");
            SendLocationForm form = (SendLocationForm) Emulator.waitFor(SendLocationForm.class);
            SendLocationTest.waitForFix(app, 48.1372);
            Emulator.command(form, "Send HTTP");
            List<PositionReceiver.Post> posts = SendLocationTest.waitForPosts(receiver, 1);
            assertEquals("http://service.example/navigation/sendpos.php", posts.get(0).url);
            assertEquals(48.1372, posts.get(0).positions.get(0).lat, 1e-9);
            Emulator.waitFor(SendLocationForm.class);

            // the provider's requests now go to the map server
            System.setProperty("http.proxyPort", String.valueOf(maps.port()));
            Emulator.command(form, "Back");
            Emulator.command(Emulator.waitFor(SettingsMenu.class), "Back");
            Emulator.select(Emulator.waitFor(MainMenu.class), "Maps");
            Emulator.select(Emulator.waitFor(MapsList.class), "Manage Maps");
            MapCanvas map = (MapCanvas) Emulator.waitFor(MapCanvas.class);
            Emulator.command(map, "Download Map");
            // The tile key for the fix is computed with a last argument of 0, and the download
            // counts as done once RecordIndex holds a primary record for that key.
            final int key = TileMath.latLonToKey(48.1372, 11.5755, 0);
            Emulator.waitUntil(new Emulator.Condition() {
                public boolean met() {
                    return RecordIndex.getInstance().hasPrimary(key);
                }
            });
        } finally {
            // Stopping the servers in finally frees their ports even when an assertion or wait
            // fails.
            receiver.stop();
            maps.stop();
            provider.stop();
        }
    }
}
