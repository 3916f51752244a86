/*
 * Exercises landmarks end to end through the emulator. It covers the list with its categories, the
 * landmark form and its input checks, and the target together with the screens that show distance
 * and bearing. It also covers proximity alerts, persistence over a restart, and the Coordinate
 * arithmetic and text formats underneath. Most tests begin with startAtFix, which feeds the
 * phone's GPS positions 500 m north of (48, 11) and waits for the first fix, so a landmark placed
 * at (48, 11) is 500 m due south. The app field is refreshed after every start or restart, and
 * find and count read the landmark store directly to check what the screens did.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Issue 5: landmarks, categories, the target and proximity alerts. */
public class LandmarksTest {
    /**
     * This field points at the current NavigatorApp. It must be reassigned after each start or
     * restart, because every launch makes a new instance.
     */
    private NavigatorApp app;

    @Test
    public void landmarksAndCategoriesAreListedStoredEditedDeletedAndMapped() throws Exception {
        startAtFix();
        LandmarkList list = openLandmarks();
        Emulator.command(list, "New Landmark");
        LandmarkForm known = (LandmarkForm) Emulator.waitFor(LandmarkForm.class);
        // Last Known fills in the fix 48.0045, 11 in packed D.MMSSss form: 0.0045° is 0.27 min,
        // which is 0 min 16.2 s, so the text is 48.001620.
        Emulator.command(known, "Last Known");
        assertEquals("48.001620", ((TextField) known.get(2)).getString());
        assertEquals("11.000000", ((TextField) known.get(3)).getString());
        Emulator.command(known, "Cancel");
        Emulator.waitFor(LandmarkList.class);
        for (int i = 0; i < 2; i++) { // the second time it exists already
            Emulator.command(list, "New Category");
            NewCategoryForm category = (NewCategoryForm) next(list);
            ((TextField) category.get(0)).setString("Peaks");
            Emulator.command(category, "Save");
        }
        // The second save of "Peaks" is refused with this alert, and the category exists only
        // once.
        assertEquals("Category can't be added!", ((ConfirmAlert) Emulator.waitFor(ConfirmAlert.class)).getString());
        // Showing the list again dismisses the alert.
        DisplayManager.show(list);
        assertArrayEquals(new String[] {"Peaks"}, Emulator.rows(list));

        // D:MM:SS.SS is typed packed as D.MMSSss, D:MM.MMM as D.MMmmm
        saveLandmark(list, "Tower", "48.081420", "11.343180", "520", true);
        // From here on the form reads and shows coordinates as packed decimal minutes, D.MMmmm.
        app.coordinateFormat = 1;
        app.setUnit(UnitFormatter.IMPERIAL); // altitude in feet
        // Under this format "48.08237" is 48 + 8.237/60, and the leading minus makes the longitude
        // west. Under the imperial unit, 41 ft is stored as 41 × 0.3048 = 12.4968 m.
        saveLandmark(list, "Bridge", "48.08237", "-11.34530", "41", false);
        assertPosition(48 + 8 / 60.0 + 14.2 / 3600, 11 + 34 / 60.0 + 31.8 / 3600, 520, find("Tower"));
        assertTrue(find("Tower").containsItem("Peaks"));
        assertPosition(48 + 8.237 / 60, -(11 + 34.53 / 60), 41 * 0.3048f, find("Bridge"));
        // The top level lists categories first and then landmarks without a category. Tower sits
        // only under Peaks.
        assertArrayEquals(new String[] {"Peaks", "Bridge"}, Emulator.rows(list));

        Emulator.select(list, "Peaks");
        LandmarkList peaks = (LandmarkList) next(list);
        assertArrayEquals(new String[] {"Tower"}, Emulator.rows(peaks));
        Emulator.select(peaks, "Tower");
        LandmarkForm edit = (LandmarkForm) Emulator.waitFor(LandmarkForm.class);
        // Tower's latitude 48°08'14.2" comes back as 8.23667 minutes, packed to 48.082367 under
        // the decimal-minute format.
        assertEquals("48.082367", ((TextField) edit.get(2)).getString());
        ((TextField) edit.get(0)).setString("Old Tower");
        Emulator.command(edit, "Save");
        assertEquals("Old Tower", find("Old Tower").name);
        // Renaming replaces the record rather than adding one, so there are still two landmarks.
        assertEquals(2, count());

        DisplayManager.show(list);
        // Row 0 is the Peaks category, so Map shows that category's landmarks as the map's
        // targets.
        list.setSelectedIndex(0, true);
        Emulator.command(list, "Map");
        MapCanvas map = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        Landmark[] shown = (Landmark[]) Emulator.field(Emulator.field(map, "mapView"), "targets");
        assertEquals(1, shown.length);
        assertEquals("Old Tower", shown[0].name);

        Emulator.command(map, "Back");
        Emulator.select(list, "Bridge");
        Emulator.command(Emulator.waitFor(LandmarkForm.class), "Cancel");
        // Bridge becomes the target before it is deleted, so the next steps can check that
        // deleting it also drops the target.
        app.setLandmark(find("Bridge"));
        list.setSelectedIndex(1, true);
        Emulator.command(list, "Delete");
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        assertNull(find("Bridge"));
        assertNull(app.landmark); // the deleted target is no target any more
        assertArrayEquals(new String[] {"Peaks"}, Emulator.rows(list));
    }

    @Test
    public void setTargetMarksItOnTheMainScreenAndNavigateShowsDistanceAndBearing() throws Exception {
        startAtFix(); // 500 m north of the target, heading east
        // The goal sits at (48, 11) with altitude 0 and no category, 500 m south of the fix.
        app.landmarkStore.addLandmark(new Waypoint("Goal", null, new AccuracyPosition(48, 11, 0, 0, 0), null), null);
        LandmarkList list = openLandmarks();
        list.setSelectedIndex(0, true);
        Emulator.command(list, "Navigate");
        // Navigate on a list row opens the arrow screen for that landmark without making it the
        // app's target.
        assertArrow("Goal", next(list));

        Emulator.command(Emulator.current(), "Back");
        Emulator.waitFor(LandmarkList.class);
        // Set Target stores the landmark as app.landmark and hands it to the main screen's map.
        Emulator.command(list, "Set Target");
        MapScreen map = (MapScreen) Emulator.waitFor(MapScreen.class);
        assertEquals("Goal", app.landmark.name);
        assertEquals("Goal", ((Landmark) Emulator.field(Emulator.field(map, "map"), "target")).name);
        // Navigate is offered on the main screen while a target is set. The test further down
        // checks that it disappears when the target is cleared.
        Emulator.command(map, "Navigate");
        assertArrow("Goal", Emulator.waitFor(NavigationScreen.class));
    }

    @Test
    public void targetScreenShowsTheDistanceAndClearTargetClearsItEverywhere() throws Exception {
        startAtFix();
        app.landmarkStore.addLandmark(new Waypoint("Goal", "by the river", new AccuracyPosition(48, 11, 0, 0, 0), null), null);
        app.setLandmark(find("Goal"));
        Emulator.press(app.mapView, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Navigation");
        Emulator.select(Emulator.waitFor(NavigationMenu.class), "Target");
        TargetScreen target = (TargetScreen) Emulator.waitFor(TargetScreen.class);
        assertEquals("Goal", ((StringItem) target.get(0)).getText());
        assertEquals("by the river", ((StringItem) target.get(1)).getText());
        // 48.0045 against 48 is 500.4 m, which is shown rounded as "500 m".
        assertEquals("500 m", ((StringItem) target.get(2)).getText());
        Emulator.command(target, "Navigate");
        assertArrow("Goal", Emulator.waitFor(NavigationScreen.class));
        Emulator.command(Emulator.current(), "Back");
        Emulator.waitFor(TargetScreen.class);

        // Clear Target must reach all three places: the app's landmark, the map's target field and
        // the Navigate command.
        Emulator.command(target, "Clear Target");
        Emulator.waitFor(NavigationMenu.class);
        assertNull(app.landmark);
        assertNull(Emulator.field(Emulator.field(app.mapView, "map"), "target"));
        assertFalse(Emulator.labels(app.mapView).contains("Navigate"));
    }

    @Test
    public void aFixWithinAnEnabledThresholdOfTheTargetRaisesTheAlertAndOneOutsideDoesNot() throws Exception {
        // the last session ended 500 m north of the target
        startAtFix();
        Emulator.press(app.mapView, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Settings");
        Emulator.select(Emulator.waitFor(SettingsMenu.class), "Alerts");
        AlertSettingsForm alerts = (AlertSettingsForm) Emulator.waitFor(AlertSettingsForm.class);
        // Item 0 enables the alert and item 1 holds the threshold choices. Index 4 is 1000 m.
        ChoiceGroup distances = (ChoiceGroup) alerts.get(1);
        assertEquals("1000 m", distances.getString(4));
        ((ChoiceGroup) alerts.get(0)).setSelectedIndex(0, true);
        distances.setSelectedIndex(4, true);
        // As with any selection made from code, the listener has to be told explicitly.
        distances.notifyStateChanged();
        Emulator.command(alerts, "Save");
        app.landmarkStore.addLandmark(new Waypoint("Goal", null, new AccuracyPosition(48, 11, 0, 0, 0), null), null);
        LandmarkList list = openLandmarks();
        list.setSelectedIndex(0, true);
        Emulator.command(list, "Set Target");
        Emulator.waitFor(MapScreen.class);
        // Exiting stores the alert settings and the target for the next start.
        Emulator.exit();

        // the next start reconnects the GPS, which reports 5 km north, then 500 m north
        resetGps("48.045 11 0\n48.045 11 0\n48.045 11 0\n48.0045 11 0\n48.0045 11 0\n");
        Emulator.start();
        app = NavigatorApp.getInstance();
        // The wait ends on the first, far position.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return app.getFix().coordinates.latitude == 48.045;
            }
        });
        Thread.sleep(300);
        // While the fix is 5 km away the map stays current, so no alert has come up yet.
        assertSame(app.mapView, Emulator.current());
        NextPointAlert alert = (NextPointAlert) Emulator.waitFor(NextPointAlert.class);
        // The alert names the target and its distance once a fix falls within 1000 m.
        assertEquals("Goal 500 m", alert.getString());
    }

    @Test
    public void targetAndLandmarksSurviveARestart() throws Exception {
        // The stores start empty and no positions are fed, because this test needs no fix.
        start(null);
        app.landmarkStore.addCategory("Peaks");
        Waypoint tower = new Waypoint("Tower", "old", new AccuracyPosition(48.1, -11.2, 520, 0, 0), null);
        app.landmarkStore.addLandmark(tower, "Peaks");
        app.setLandmark(tower);

        // Restart keeps the stores, so the category, the landmark and the target must all come
        // back.
        Emulator.restart();
        app = NavigatorApp.getInstance();
        Waypoint again = find("Tower");
        assertPosition(48.1, -11.2, 520, again);
        assertEquals("old", again.description);
        assertTrue(again.containsItem("Peaks"));
        assertEquals("Peaks", app.landmarkStore.enumerateAll().nextElement());
        // The restored target is the same object the store lists, not an equal copy.
        assertSame(again, app.landmark);
        assertEquals("Tower", ((Landmark) Emulator.field(Emulator.field(app.mapView, "map"), "target")).name);
    }

    @Test
    public void formRefusesAnEmptyNameOrAMalformedCoordinate() throws Exception {
        start(null);
        LandmarkList list = openLandmarks();
        // Each row is a name and a latitude. The three rows test an empty name, a latitude that is
        // not a number and one outside ±90.
        String[][] inputs = {{"", "48.1"}, {"Tower", "-"}, {"Tower", "95"}};
        String[] messages = {"Name can't be empty!", "Wrong number format!",
            "Latitude has to be within -90 and 90, it was set to: 95.0"};
        for (int i = 0; i < inputs.length; i++) {
            Emulator.command(list, "New Landmark");
            LandmarkForm form = (LandmarkForm) Emulator.waitFor(LandmarkForm.class);
            ((TextField) form.get(0)).setString(inputs[i][0]);
            ((TextField) form.get(2)).setString(inputs[i][1]);
            Emulator.command(form, "Save");
            assertEquals(messages[i], ((ConfirmAlert) Emulator.waitFor(ConfirmAlert.class)).getString());
            // Back to the list after each refusal, so that the next New Landmark starts from it.
            DisplayManager.show(list);
        }
        assertEquals(0, count());
    }

    @Test
    public void coordinateRules() {
        Coordinate target = new Coordinate(48, 11, 0);
        // 0.0045° of latitude is 500.4 m, the distance the target screens show rounded as 500 m.
        assertEquals(500.4, new Coordinate(48.0045, 11, 0).distanceTo(target), 0.1);
        assertEquals(111195.1, new Coordinate(0, 0, 0).distanceTo(new Coordinate(1, 0, 0)), 0.1);
        assertEquals(0, target.bearingTo(new Coordinate(49, 11, 0)), 1e-3);
        // Due east from 48 N starts at 89.6° rather than 90°, and due west at 270.4°, because the
        // great circle to a point on the same parallel leaves slightly poleward.
        assertEquals(89.6, target.bearingTo(new Coordinate(48, 12, 0)), 0.1);
        assertEquals(180, target.bearingTo(new Coordinate(47, 11, 0)), 1e-3);
        assertEquals(270.4, target.bearingTo(new Coordinate(48, 10, 0)), 0.1);
        // NMEA positions come as degrees:minutes
        assertEquals(48 + 7.038 / 60, Coordinate.parse("48:07.038"), 1e-9);
        // A leading zero on the degrees, as in NMEA longitudes, is accepted.
        assertEquals(11 + 31 / 60.0, Coordinate.parse("011:31.000"), 1e-9);

        // Each row of texts gives one value in five forms: D:MM:SS.SS, D:MM.MMM, decimal degrees,
        // packed D.MMSSss and packed D.MMmmm. For 0.5 the two packed forms are the same, 0.300000,
        // because 30 minutes carries no seconds.
        double[] values = {48 + 8 / 60.0 + 14.2 / 3600, -(11 + 34.53 / 60), 0.5};
        String[][] texts = {
            {"48:08:14.20", "48:08.237", "48.137278", "48.081420", "48.082367"},
            {"-11:34:31.80", "-11:34.530", "-11.575500", "-11.343180", "-11.345300"},
            {"0:30:00.00", "0:30.000", "0.500000", "0.300000", "0.300000"}};
        for (int i = 0; i < values.length; i++) {
            double v = values[i];
            assertEquals(texts[i][0], Coordinate.formatDegrees(v, 1));
            assertEquals(texts[i][1], Coordinate.formatDegrees(v, 2));
            assertEquals(texts[i][2], Coordinate.formatCoordinate(v, 1));
            assertEquals(texts[i][3], Coordinate.formatCoordinate(v, 3));
            assertEquals(texts[i][4], Coordinate.formatCoordinate(v, 4));
            if (v > 0) { // NMEA text carries the hemisphere apart
                assertEquals(v, Coordinate.parse(texts[i][1]), 1e-5);
            }
            // Every text form must lead back to the value, within 1e-6, through the parser that
            // belongs to it.
            assertEquals(v, Double.parseDouble(texts[i][2]), 1e-6);
            assertEquals(v, Coordinate.fromDegreesMinutesSeconds(Double.parseDouble(texts[i][3])), 1e-6);
            assertEquals(v, Coordinate.fromDecimalMinutes(Double.parseDouble(texts[i][4])), 1e-6);
        }
    }

    // ---- helpers

    /** Starts with the phone's GPS at 500 m north of (48, 11), heading east. */
    private void startAtFix() throws Exception {
        // Five identical lines keep the fix at 48.0045, 11 for as many readings as the tests need.
        start("48.0045 11 0 0 90\n48.0045 11 0 0 90\n48.0045 11 0 0 90\n48.0045 11 0 0 90\n48.0045 11 0 0 90\n");
        // The GPS only starts reading once navigation is started.
        app.startNavigation();
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return app.getFix().coordinates.latitude == 48.0045;
            }
        });
    }

    /** The arrow screen shows the distance from the fix and points along the bearing less the course. */
    private static void assertArrow(String name, final Displayable screen) throws Exception {
        // The screen's own target field can be null, and then the screen shows the app's landmark,
        // so the name is taken from whichever applies.
        assertEquals(name, ((Waypoint) Emulator.field(screen, "target") == null ? NavigatorApp.getInstance().landmark
            : (Waypoint) Emulator.field(screen, "target")).name);
        // The distance text is filled in after the screen is shown, so the check waits for it
        // before reading it.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() throws Exception {
                return Emulator.field(screen, "targetName") != null;
            }
        });
        assertEquals("500 m", Emulator.field(screen, "targetName"));
        // The target lies at bearing 180 and the fix's course is 90, so the arrow points 180 − 90
        // = 90.
        assertEquals(90f, ((Float) Emulator.field(Emulator.field(screen, "compass"), "heading")).floatValue(), 0.5f);
    }

    /** Starts the program anew on empty stores; the phone's GPS, once started, reads the positions given. */
    private MapScreen start(String positions) throws Exception {
        // A program left running by an earlier test is stopped first, so the new start gets a
        // fresh instance.
        if (Main.instance != null) {
            Emulator.exit();
        }
        // The GPS is reset before the wipe and the start, so that the new launch builds its
        // providers on the positions fed here.
        resetGps(positions);
        Emulator.wipe();
        MapScreen map = Emulator.start();
        app = NavigatorApp.getInstance();
        return map;
    }

    /** The phone's GPS will read the positions given, once started. */
    private static void resetGps(String positions) throws Exception {
        // Both singletons are dropped, so the next lookup builds new ones that read the fed
        // positions instead of the previous test's.
        Emulator.resetSingleton(javax.microedition.location.LocationProvider.class, "instance");
        Emulator.resetSingleton(InternalLocationService.class, "instance");
        // With null nothing is fed, and the phone's GPS gets no positions.
        if (positions != null) {
            Emulator.feed(positions);
        }
    }

    private LandmarkList openLandmarks() throws Exception {
        Emulator.press(app.mapView, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Navigation");
        Emulator.select(Emulator.waitFor(NavigationMenu.class), "Landmarks");
        return (LandmarkList) Emulator.waitFor(LandmarkList.class);
    }

    private void saveLandmark(LandmarkList list, String name, String lat, String lon, String alt,
            boolean inFirstCategory) throws Exception {
        Emulator.command(list, "New Landmark");
        LandmarkForm form = (LandmarkForm) Emulator.waitFor(LandmarkForm.class);
        ((TextField) form.get(0)).setString(name);
        ((TextField) form.get(2)).setString(lat);
        ((TextField) form.get(3)).setString(lon);
        ((TextField) form.get(4)).setString(alt);
        ((ChoiceGroup) form.get(5)).setSelectedIndex(0, inFirstCategory);
        Emulator.command(form, "Save");
        // Saving returns to the list, and the next step relies on the list being current.
        Emulator.waitFor(LandmarkList.class);
    }

    /** Waits until a screen other than the given one is shown. */
    private static Displayable next(final Displayable from) throws Exception {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // This compares identity, so any other screen ends the wait, including an alert.
                return Emulator.current() != from;
            }
        });
        return Emulator.current();
    }

    /**
     * A linear search for an exact name match. It returns the first match, or null when none
     * matches or the store is empty.
     */
    private Waypoint find(String name) throws Exception {
        for (Enumeration e = app.landmarkStore.listRecords(); e.hasMoreElements();) {
            Waypoint w = (Waypoint) e.nextElement();
            if (w.name.equals(name)) {
                return w;
            }
        }
        return null;
    }

    private int count() throws Exception {
        int n = 0;
        // The loop update advances the enumeration, so each record is counted once.
        for (Enumeration e = app.landmarkStore.listRecords(); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }

    private static void assertPosition(double lat, double lon, float alt, Waypoint w) {
        assertEquals(lat, w.position.latitude, 1e-6);
        assertEquals(lon, w.position.longitude, 1e-6);
        // The altitude is a float, which is why its tolerance is looser than the coordinates'.
        assertEquals(alt, w.position.altitude, 1e-3);
    }
}
