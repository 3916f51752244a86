/*
 * Turns the speed monitor on with a 50 km/h limit, feeds fixes that cross the limit and watches
 * the displayed screen for alerts. Polling Emulator.current every 50 ms collects each distinct
 * alert title and text into an ordered set, so an alert seen on several polls counts once. The
 * test then exits, starts the emulator again and checks that both settings were stored.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Settings > Speed Monitor: a fix above the limit raises the alert, one below does not. */
public class SpeedMonitorTest {
    @Test
    public void fixAboveLimitRaisesAlertFixBelowDoesNotAndLimitIsSaved() throws Exception {
        String slow = "48.1 11.5 500 10 90\n";
        // Speed 20 in a fix is 72 km/h (20 × 3.6), above the 50 km/h limit; speed 10 is 36 km/h,
        // below it.
        String fast = "48.1 11.5 500 20 90\n";
        // Three fixes below the limit, two above it and three below.
        Emulator.feed(slow + slow + slow + fast + fast + slow + slow + slow);
        Emulator.wipe();
        Emulator.start();

        SettingsMenu settings = SendLocationTest.settingsMenu();
        Emulator.select(settings, "Speed Monitor");
        Form form = (Form) Emulator.waitFor(SpeedSettingsForm.class);
        ChoiceGroup monitor = (ChoiceGroup) SendLocationTest.item(form, "Monitor");
        // Row 0 of Monitor turns it on, and notifyStateChanged lets the form see the selection.
        monitor.setSelectedIndex(0, true);
        monitor.notifyStateChanged();
        SendLocationTest.edit(form, "Speed Limit [km/h]", "50");
        Emulator.command(form, "Save");
        Emulator.waitFor(SettingsMenu.class);

        // Navigation starts only after the limit is saved, so the fed fixes are checked against
        // it.
        NavigatorApp.getInstance().startNavigation();
        Set<String> alerts = new LinkedHashSet<String>();
        // The 8.5 s window spans the eight fixes, which are read at one a second.
        long end = System.currentTimeMillis() + 8500;
        while (System.currentTimeMillis() < end) {
            Displayable shown = Emulator.current();
            if (shown instanceof Alert) {
                alerts.add(shown.getTitle() + ": " + ((Alert) shown).getString());
            }
            Thread.sleep(50);
        }
        // Exactly one distinct alert, for 72 km/h, and none for the 36 km/h fixes.
        assertEquals("[Speed Limit: Your speed is 72.0 km/h]", alerts.toString());

        // Backing out to the map and exiting saves the settings before the fresh start.
        Emulator.command(settings, "Back");
        Emulator.command(Emulator.waitFor(MainMenu.class), "Back");
        Emulator.exit();
        Emulator.start();
        Emulator.select(SendLocationTest.settingsMenu(), "Speed Monitor");
        form = (Form) Emulator.waitFor(SpeedSettingsForm.class);
        assertTrue(((ChoiceGroup) SendLocationTest.item(form, "Monitor")).isSelected(0));
        assertEquals("50", ((TextField) SendLocationTest.item(form, "Speed Limit [km/h]")).getString());
    }
}
