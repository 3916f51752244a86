/*
 * Sets the System settings through the form and checks their effect on the map colour and the
 * Position screen, then checks that they come back after a restart. A second test sets colours to
 * Auto and places fixes on the equator at longitudes computed from the sun's current position, one
 * where the sun has just set and one where it is about to set. fillStores, openSystem and choose
 * are also used by SystemInfoTest. gps() feeds positions and resets the location singletons, and
 * waitForPixel reads the GameCanvas offscreen buffer through reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Test;

/** Settings > System: units, coordinate format, colours, screen and account. */
public class SystemSettingsTest {
    /** The night background of the map (ColorTheme: very dark blue). */
    private static final int NIGHT = 0x000020;

    @Test
    public void systemSettingsApplyToTheScreensAndSurviveExit() throws Exception {
        Emulator.wipe();
        // One fix, later shown in imperial units and D:MM.MMM.
        gps(new String[] {"48.1380 11.5770 521 5 45"});
        final MapScreen map = Emulator.start();
        NavigatorApp.getInstance().startNavigation();

        SettingsScreen form = openSystem(map);
        choose(form, 0, 1); // Imperial
        choose(form, 1, 1); // D:MM.MMM
        choose(form, 2, 1); // Night
        ChoiceGroup screen = (ChoiceGroup) form.get(3);
        screen.setSelectedIndex(0, false); // Fullscreen off
        screen.setSelectedIndex(1, true); // Backlight on
        ((TextField) form.get(4)).setString("ann");
        ((TextField) form.get(5)).setString("pw");
        // Saves through the form's own command object.
        Emulator.command(form, form.saveCommand);
        Emulator.command(Emulator.waitFor(SettingsMenu.class), "Back");
        Emulator.command(Emulator.waitFor(MainMenu.class), "Back");
        // Back on the map, waiting for the night colour shows that the theme was applied.
        waitForPixel(map, NIGHT);

        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Position");
        final Form position = (Form) Emulator.waitFor(LocationForm.class);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // Altitude 521 m shows as 1709 ft (521 / 0.3048 ≈ 1709.3).
                return "1709 ft".equals(text(position, "Alt"));
            }
        });
        // Latitude 48.1380 gives 0.1380 × 60 = 8.28 minutes, hence N 48:08.280.
        assertEquals("N 48:08.280", text(position, "Lat"));

        // The restart reloads everything from the store, and each value set above has to come
        // back.
        MapScreen again = Emulator.restart();
        NavigatorApp app = NavigatorApp.getInstance();
        assertEquals(UnitFormatter.IMPERIAL, app.unit);
        assertEquals(1, app.coordinateFormat);
        assertEquals(1, ColorTheme.getMode());
        assertFalse(again.fullScreen);
        assertTrue(app.backlightOn);
        assertEquals("ann", app.userName);
        assertEquals("pw", app.password);
        waitForPixel(again, NIGHT);
    }

    @Test
    public void autoColoursFollowTheSunAtTheFix() throws Exception {
        // The phone's clock is in a zone that keeps daylight saving now.
        TimeZone zone = TimeZone.getTimeZone("Australia/Sydney");
        TimeZone.setDefault(zone.inDaylightTime(new Date()) ? zone : TimeZone.getTimeZone("Europe/Berlin"));
        // Longitudes on the equator where the sun now stands 1.5 degrees below the horizon (night)
        // and 1.5 degrees above it (day).
        final double nightLon = equatorLongitudeWithSunAt(-1.5);
        final double dayLon = equatorLongitudeWithSunAt(1.5);
        String[] lines = new String[8];
        // Seven night fixes, then one day fix; each line gives latitude 0, the longitude and
        // altitude 10.
        for (int i = 0; i < lines.length; i++) {
            lines[i] = "0 " + (i < 7 ? nightLon : dayLon) + " 10";
        }
        Emulator.wipe();
        gps(lines);
        MapScreen map = Emulator.start();
        SettingsScreen form = openSystem(map);
        choose(form, 2, 2); // Auto
        Emulator.command(form, form.saveCommand);
        NavigatorApp.getInstance().startNavigation();

        // The once-a-minute check is made due at each fix, so the colour switch happens without
        // waiting real minutes.
        aMinuteLaterAt(nightLon);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return !ColorTheme.isDayMode();
            }
        });
        aMinuteLaterAt(dayLon);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return ColorTheme.isDayMode();
            }
        });
    }

    /** One landmark, one track and one map tile (a tile without data), through the stores. */
    static void fillStores() throws Exception {
        // One landmark, one track and one tile with no data.
        FileStore.getInstance().addLandmark(new Waypoint("Harbour", null, new AccuracyPosition(1, 2, 3, 0, 0), null), null);
        TrackStoreBase.getInstance().save(new Track("Walk"));
        RecordIndex.getInstance().store(0x123, null);
    }

    static SettingsScreen openSystem(MapScreen map) throws Exception {
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Settings");
        Emulator.select(Emulator.waitFor(SettingsMenu.class), "System");
        return (SettingsScreen) Emulator.waitFor(SettingsScreen.class);
    }

    /**
     * Only sets the selection; callers then press Save, which stores what is selected.
     */
    static void choose(Form form, int item, int row) {
        ((ChoiceGroup) form.get(item)).setSelectedIndex(row, true);
    }

    /**
     * Returns null when no item has the label, and the Alt wait treats that as not yet met.
     */
    private static String text(Form form, String label) {
        for (int i = 0; i < form.size(); i++) {
            if (label.equals(form.get(i).getLabel())) {
                return ((StringItem) form.get(i)).getText();
            }
        }
        return null;
    }

    /** The phone's GPS reads these positions, one a second (Gps > Device > Internal). */
    private static void gps(String[] lines) throws Exception {
        StringBuffer positions = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            positions.append(lines[i]).append('\n');
        }
        Emulator.feed(positions.toString());
        // Both location singletons are reset so that they are created afresh and read the new
        // feed.
        Emulator.resetSingleton(javax.microedition.location.LocationProvider.class, "instance");
        Emulator.resetSingleton(InternalLocationService.class, "instance");
    }

    /** Waits for the fix at the longitude, then lets the once-a-minute check come due. */
    private static void aMinuteLaterAt(final double lon) throws Exception {
        final NavigatorApp app = NavigatorApp.getInstance();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return Math.abs(app.getFix().coordinates.longitude - lon) < 1e-4;
            }
        });
        // lastUpdate is private, so it is zeroed through reflection; a zero time puts the last
        // check far in the past.
        Field last = NavigatorApp.class.getDeclaredField("lastUpdate");
        last.setAccessible(true);
        last.setLong(app, 0L);
    }

    /**
     * The longitude on the equator where the sun stands at the given altitude now (low-precision
     * solar coordinates of the Astronomical Almanac, good to about 0.01 degrees).
     */
    private static double equatorLongitudeWithSunAt(double altitude) {
        // Days since the J2000 epoch: the clock in days, moved to a Julian date, less J2000's
        // Julian date.
        double n = System.currentTimeMillis() / 86400000.0 + 2440587.5 - 2451545.0;
        // Computes the sun's mean anomaly g and its ecliptic longitude lambda, then the obliquity
        // epsilon of the ecliptic.
        double g = Math.toRadians(357.528 + 0.9856003 * n);
        double lambda = Math.toRadians(280.460 + 0.9856474 * n + 1.915 * Math.sin(g) + 0.020 * Math.sin(2 * g));
        double epsilon = Math.toRadians(23.439 - 0.0000004 * n);
        // Right ascension in degrees and declination in radians, both from lambda and epsilon.
        double ra = Math.toDegrees(Math.atan2(Math.cos(epsilon) * Math.sin(lambda), Math.cos(lambda)));
        double declination = Math.asin(Math.sin(epsilon) * Math.sin(lambda));
        // On the equator, sin(altitude) = cos(declination) × cos(hour angle). acos gives the
        // positive root, the afternoon side, so -1.5 lies just after sunset and 1.5 just before
        // it.
        double hourAngle = Math.toDegrees(Math.acos(Math.sin(Math.toRadians(altitude)) / Math.cos(declination)));
        // The longitude is the hour angle plus the right ascension, less Greenwich sidereal time
        // in degrees. Java's % keeps the sign, so the result lies in (-360, 360).
        double lon = (hourAngle + ra - (280.46061837 + 360.98564736629 * n)) % 360;
        // Folds the result into [-180, 180].
        return lon > 180 ? lon - 360 : lon < -180 ? lon + 360 : lon;
    }

    /**
     * Waits until the pixel at x 2, mid-height in the offscreen buffer, has the colour, with the
     * alpha byte masked off.
     */
    private static void waitForPixel(final Canvas canvas, final int rgb) throws Exception {
        // GameCanvas keeps its buffer in a private field, read here through reflection.
        final Field buffer = GameCanvas.class.getDeclaredField("offscreenBuffer");
        buffer.setAccessible(true);
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() throws Exception {
                int[] pixel = new int[1];
                ((Image) buffer.get(canvas)).getRGB(pixel, 0, 1, 2, canvas.getHeight() / 2, 1, 1);
                return (pixel[0] & 0xFFFFFF) == rgb;
            }
        });
    }
}
