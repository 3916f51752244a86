/*
 * Checks the program's start and main menu through the emulator: the first screen is the map, FIRE
 * opens a menu of seven entries, and each entry opens its screen and returns to the menu on Back.
 * Then the unit is switched to imperial and the program exited. A second start without a wipe must
 * come up with a new NavigatorApp on the map screen and the imperial unit restored.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

/** Start, the main menu, and Exit with the settings it saves. */
public class MainTest {
    @Test
    public void startsOnMapScreenAndMenuOpensEveryEntryAndExitSavesSettings() throws Exception {
        Emulator.wipe();
        MapScreen map = Emulator.start();
        NavigatorApp app = NavigatorApp.getInstance();

        Emulator.press(map, Canvas.FIRE);
        MainMenu menu = (MainMenu) Emulator.waitFor(MainMenu.class);
        // The entries and the screens arrays are paired by index, so their order must match the
        // menu's rows.
        String[] entries = {"Compass", "Position", "Navigation", "Maps", "Trip Computer", "Gps", "Settings"};
        assertArrayEquals(entries, Emulator.rows(menu));
        Class[] screens = {CompassScreen.class, LocationForm.class, NavigationMenu.class, MapsList.class,
            TripComputerForm.class, GpsMenu.class, SettingsMenu.class};
        for (int i = 0; i < entries.length; i++) {
            Emulator.select(menu, entries[i]);
            Displayable shown = Emulator.waitFor(screens[i]);
            Emulator.command(shown, "Back");
            Emulator.waitFor(MainMenu.class);
        }

        // The unit is changed through the app, without opening a settings form, so only saving on
        // exit can carry it over.
        app.setUnit(UnitFormatter.IMPERIAL);
        Emulator.command(menu, "Back");
        Emulator.waitFor(MapScreen.class);
        Emulator.exit();

        // There is no wipe here, so the stores written on exit are read back.
        MapScreen again = Emulator.start();
        assertTrue(NavigatorApp.getInstance() != app);
        assertEquals(UnitFormatter.IMPERIAL, NavigatorApp.getInstance().unit);
        assertSame(again, Emulator.current());
    }
}
