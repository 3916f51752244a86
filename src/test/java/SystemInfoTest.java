/*
 * Fills each store with one entry, restarts so the settings are written, and reads the text of the
 * Info alert under Settings > System. The checks look for each heading followed by a count and
 * size: one landmark of 256 B, and one track and one map tile of 1.0 kB each. The configuration
 * count is compared with the app's own record store.
 */
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

/** Settings > System > Info. */
public class SystemInfoTest {
    @Test
    public void infoShowsMemoryAndTheStores() throws Exception {
        Emulator.wipe();
        Emulator.start();
        SystemSettingsTest.fillStores();
        MapScreen map = Emulator.restart(); // the settings are saved on Exit
        Emulator.command(SystemSettingsTest.openSystem(map), "Info");
        String info = ((Alert) Emulator.waitFor(Alert.class)).getString();
        // Memory comes first with a percentage; its figures vary, so only their shape is checked.
        assertTrue(info, info.startsWith("Memory:\n ") && info.indexOf(" % of ") > 0);
        assertTrue(info, info.indexOf("Landmark Store:\n 1 (256 B)\n") > 0);
        assertTrue(info, info.indexOf("Track Store:\n 1 (1.0 kB)\n") > 0);
        assertTrue(info, info.indexOf("Map Store:\n 1 (1.0 kB)\n") > 0);
        int configuration = NavigatorApp.getInstance().config.getNumRecords();
        // The configuration count is read from the app's store because the number of records is
        // not fixed by the test.
        assertTrue(info, configuration > 0 && info.indexOf("Configuration:\n " + configuration + " (") > 0);
    }
}
