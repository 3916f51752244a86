/*
 * Checks that Uninstall, once confirmed, stops the app and deletes every record store. Imperial
 * units are saved first, so the restart can show that nothing from before survives. After the app
 * stops, no ".rs" file may remain in any suite folder under the emulator's home directory.
 * Starting again must give metric units and empty file, track and record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;

/** Settings > System > Uninstall. */
public class UninstallTest {
    @Test
    public void uninstallDeletesAllStoredDataAndStopsWithoutSaving() throws Exception {
        Emulator.wipe();
        MapScreen map = Emulator.start();
        SystemSettingsTest.fillStores();
        SettingsScreen form = SystemSettingsTest.openSystem(map);
        SystemSettingsTest.choose(form, 0, 1); // Imperial, which Exit would save
        Emulator.command(form, form.saveCommand);
        Emulator.select(Emulator.waitFor(SettingsMenu.class), "System");
        Emulator.command(Emulator.waitFor(SettingsScreen.class), "Uninstall");
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        // Main.instance going null is taken as the sign that the app has stopped.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return Main.instance == null;
            }
        });
        File[] suites = new File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; i < suites.length; i++) {
            String[] files = suites[i].list();
            for (int j = 0; j < files.length; j++) {
                assertFalse("record store left: " + files[j], files[j].endsWith(".rs"));
            }
        }

        // A fresh start must fall back to the defaults because no stored settings are left.
        Emulator.start();
        assertEquals(UnitFormatter.METRIC, NavigatorApp.getInstance().unit);
        assertEquals(0, FileStore.getInstance().getCount());
        assertEquals(0, TrackStoreBase.getInstance().count());
        assertEquals(0, RecordIndex.getInstance().recordCount());
    }
}
