/*
 * Exercises the route list, the route editor and navigation along a route through the emulated
 * screens. It also reads private fields with Emulator.field to check that the rows on screen, the
 * stored id lists and the navigator's current route, index and landmark agree. Each test calls
 * start first, which exits any running emulator, wipes the stores and seeds landmarks 0.009
 * degrees of latitude (about 1 km) apart. The helpers reach screens along the real menu path:
 * openRoutes goes from the map screen through FIRE, Navigation and Routes, and openRoute either
 * builds a named route point by point or, given null, reopens an existing one. assertInStep checks
 * the three views of a route's points together.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Issue 6: routes, their editor, and navigating along a route. */
public class RoutesTest {
    /**
     * Reassigned by start and after a restart so that the tests always use the running instance.
     */
    private NavigatorApp app;

    @Test
    public void routeListCreatesRenamesDeletesAndOpensRoutes() throws Exception {
        start("A");
        RouteListScreen list = openRoutes();
        nameRoute(list, "New Route", "Tour");
        nameRoute(list, "New Route", "Spare");
        // Sorting in reverse order puts Tour before Spare whatever order the list shows.
        assertArrayEquals(new String[] {"Tour", "Spare"}, sorted(Emulator.rows(list)));
        Emulator.select(list, "Tour");
        Emulator.command(Emulator.waitFor(RouteEditor.class), "Back");
        Emulator.waitFor(RouteListScreen.class);
        // Rename acts on the selected row, which the select above left on Tour, so Spare remains
        // to be deleted.
        nameRoute(list, "Rename", "Alps");
        // The row index is looked up by name because the test does not fix the list's order.
        list.setSelectedIndex(indexOf(list, "Spare"), true);
        Emulator.command(list, "Delete");
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        assertArrayEquals(new String[] {"Alps"}, Emulator.rows(list));
        // The titles are read from the store as well, so the deletion must reach the stored
        // entries and not only the rows.
        assertArrayEquals(new String[] {"Alps"}, storedTitles());

        Emulator.select(list, "Alps");
        assertEquals("Alps", Emulator.waitFor(RouteEditor.class).getTitle());
    }

    @Test
    public void editorAddsInsertsAndRemovesPointsKeepingRowsAndStoreInStep() throws Exception {
        start("A", "B", "C");
        RouteEditor editor = openNewRoute("Tour");
        addPoint(editor, "Add Point", "A");
        addPoint(editor, "Add Point", "C");
        // Inserting at index 1 puts B before C, giving A, B, C.
        editor.setSelectedIndex(1, true);
        addPoint(editor, "Insert Point", "B");
        assertInStep(editor, new String[] {"A", "B", "C"});
        assertFalse(Emulator.labels(editor).contains("Reverse"));

        // Removing index 1 drops B and leaves A, C.
        editor.setSelectedIndex(1, true);
        Emulator.command(editor, "Remove");
        assertInStep(editor, new String[] {"A", "C"});
        editor.setSelectedIndex(1, true);
        // Navigate targets the selected point, index 1, which is now C.
        Emulator.command(editor, "Navigate");
        assertEquals("C", ((Waypoint) Emulator.field(Emulator.waitFor(NavigationScreen.class), "target")).name);
        Emulator.command(Emulator.current(), "Back");
        Emulator.waitFor(RouteEditor.class);
        Emulator.command(editor, "Map");
        MapCanvas map = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        // The map view gets the whole route as targets and the selected point as its target.
        assertArrayEquals(new String[] {"A", "C"}, names((Landmark[]) Emulator.field(Emulator.field(map, "mapView"), "targets")));
        assertEquals("C", ((Landmark) Emulator.field(Emulator.field(map, "mapView"), "target")).name);
    }

    @Test
    public void navigatingARouteTargetsTheSelectedPointAndTheMainScreenShowsTheRoute() throws Exception {
        start("A", "B", "C");
        RouteEditor editor = openRoute("Tour", "A", "B", "C");
        Emulator.select(editor, "B");
        MapScreen map = (MapScreen) Emulator.waitFor(MapScreen.class);
        assertEquals("Tour", app.route.title);
        assertEquals("B", app.landmark.name);
        Object view = Emulator.field(map, "map");
        assertArrayEquals(new String[] {"A", "B", "C"}, names((Landmark[]) Emulator.field(view, "targets")));
        assertEquals("B", ((Landmark) Emulator.field(view, "target")).name);

        Emulator.command(map, "Route");
        RouteEditor shown = (RouteEditor) Emulator.waitFor(RouteEditor.class);
        assertArrayEquals(new String[] {"A", "B", "C"}, Emulator.rows(shown));
        // Index 1 is B, the point being navigated to.
        assertEquals(1, shown.getSelectedIndex());
        // The editor reached from the map screen offers no Add Point or Remove.
        assertFalse(Emulator.labels(shown).contains("Add Point"));
        assertFalse(Emulator.labels(shown).contains("Remove"));
    }

    @Test
    public void nextAndPreviousMoveAlongTheRouteSkippingDeletedLandmarks() throws Exception {
        start("A", "B", "C", "D");
        openRoute("Tour", "A", "B", "C", "D");
        // B is deleted from the landmark store only, so the route keeps its id and the reopened
        // editor shows "-" for it.
        app.landmarkStore.deleteLandmark(landmark("B"));
        // The cast makes the varargs parameter null rather than an empty array, which selects the
        // reopen branch of openRoute.
        RouteEditor editor = openRoute("Tour", (String[]) null);
        assertArrayEquals(new String[] {"A", "-", "C", "D"}, Emulator.rows(editor));
        Emulator.select(editor, "A");
        Emulator.waitFor(MapScreen.class);

        Emulator.press(app.mapView, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Navigation");
        Emulator.select(Emulator.waitFor(NavigationMenu.class), "Target");
        TargetScreen target = (TargetScreen) Emulator.waitFor(TargetScreen.class);
        // At the first point there is no Previous command.
        assertFalse(Emulator.labels(target).contains("Previous"));
        // Next from A skips the deleted B and lands on C.
        Emulator.command(target, "Next");
        assertEquals("C", app.landmark.name);
        Emulator.command(target, "Previous");
        assertEquals("A", app.landmark.name);
        // Two Nexts from A reach C and then D, the last point, where Next is no longer offered.
        Emulator.command(target, "Next");
        Emulator.command(target, "Next");
        assertEquals("D", app.landmark.name);
        assertFalse(Emulator.labels(target).contains("Next"));

        // the proximity alert's Next, and the editor's edits before the current point
        app.previousWaypoint();
        app.getAlertSettings().alertsEnabled = true;
        // A proximity report at C with alerts enabled raises the NextPointAlert.
        app.getAlertSettings().onProximity(landmark("C").position, app.getFix());
        NextPointAlert alert = (NextPointAlert) Emulator.waitFor(NextPointAlert.class);
        Emulator.command(alert, "Next");
        assertEquals("D", app.landmark.name);
        app.previousWaypoint();
        editor = openRoute("Tour", (String[]) null);
        // The route is A, -, C, D with C at index 2; inserting A there gives A, -, A, C, D, moving
        // C to index 3 while it stays the target.
        editor.setSelectedIndex(app.routeIndex, true);
        addPoint(editor, "Insert Point", "A");
        assertEquals("C", app.landmark.name);
        editor.setSelectedIndex(0, true);
        // Removing index 0 gives -, A, C, D, bringing C back to index 2.
        Emulator.command(editor, "Remove");
        assertEquals("C", app.landmark.name);
        assertEquals(2, app.routeIndex);

        // editing another route leaves this one where it was
        RouteEditor other = openRoute("Other", "D");
        // This edit is on a new route, Other, so the navigated route's index must not move.
        other.setSelectedIndex(0, true);
        addPoint(other, "Insert Point", "A");
        assertEquals("C", app.landmark.name);
        assertEquals(2, app.routeIndex);

        // removing a point before the target that is the route's last keeps that target
        app.nextWaypoint();
        editor = openRoute("Tour", (String[]) null);
        editor.setSelectedIndex(1, true);
        Emulator.command(editor, "Remove");
        assertEquals("D", app.landmark.name);
    }

    @Test
    public void deletingTheRouteOrALandmarkItUsesEndsTheNavigationAndTheRouteSurvivesARestart() throws Exception {
        start("A", "B", "C");
        Emulator.select(openRoute("Tour", "A", "B", "C"), "B");
        Emulator.waitFor(MapScreen.class);
        // After the restart the route, the index and B must be restored from storage.
        Emulator.restart();
        app = NavigatorApp.getInstance();
        assertEquals("Tour", app.route.title);
        assertEquals(1, app.routeIndex);
        assertEquals("B", app.landmark.name);

        // C is not the target, yet deleting any landmark the route uses ends the navigation.
        app.landmarkStore.deleteLandmark(landmark("C"));
        assertNull(app.route);
        assertNull(app.landmark);

        // Navigation is started again so that the route deletion below has something to end.
        Emulator.select(openRoute("Tour", (String[]) null), "B");
        Emulator.waitFor(MapScreen.class);
        assertEquals("B", app.landmark.name);
        RouteListScreen list = openRoutes();
        // The only route is at index 0.
        list.setSelectedIndex(0, true);
        Emulator.command(list, "Delete");
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        assertNull(app.route);
        assertNull(app.landmark);
    }

    @Test
    public void aNavigatedRouteEmptiedInTheEditorTakesPointsAgain() throws Exception {
        start("A", "B");
        Emulator.select(openRoute("Tour", "A"), "A");
        Emulator.waitFor(MapScreen.class);
        // Remove acts on the reopened editor's initial selection and drops the only point, A,
        // leaving the navigated route empty.
        Emulator.command(openRoute("Tour", (String[]) null), "Remove");
        RouteEditor editor = openRoute("Tour", (String[]) null);
        addPoint(editor, "Add Point", "B");
        assertInStep(editor, new String[] {"B"});
        // Adding to the emptied route makes its new point the target.
        assertEquals("B", app.landmark.name);
    }

    // ---- helpers

    /** Starts anew on empty stores holding landmarks of the given names, 1 km apart. */
    private void start(String... landmarks) throws Exception {
        // A non-null Main.instance means an earlier test left the emulator running.
        if (Main.instance != null) {
            Emulator.exit();
        }
        Emulator.wipe();
        Emulator.start();
        app = NavigatorApp.getInstance();
        for (int i = 0; i < landmarks.length; i++) {
            // Each step of 0.009 degrees of latitude is about 1 km.
            app.landmarkStore.addLandmark(new Waypoint(landmarks[i], null,
                new AccuracyPosition(48 + i * 0.009, 11, 0, 0, 0), null), null);
        }
    }

    private RouteListScreen openRoutes() throws Exception {
        // The map view is shown first so that FIRE opens the main menu from whichever screen is
        // current.
        DisplayManager.show(app.mapView);
        Emulator.waitFor(MapScreen.class);
        Emulator.press(app.mapView, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Navigation");
        Emulator.select(Emulator.waitFor(NavigationMenu.class), "Routes");
        return (RouteListScreen) Emulator.waitFor(RouteListScreen.class);
    }

    private void nameRoute(RouteListScreen list, String command, String name) throws Exception {
        Emulator.command(list, command);
        RouteNameForm form = (RouteNameForm) Emulator.waitFor(RouteNameForm.class);
        ((TextField) form.get(0)).setString(name);
        Emulator.command(form, "Save");
        Emulator.waitFor(RouteListScreen.class);
    }

    private RouteEditor openNewRoute(String name) throws Exception {
        RouteListScreen list = openRoutes();
        nameRoute(list, "New Route", name);
        Emulator.select(list, name);
        return (RouteEditor) Emulator.waitFor(RouteEditor.class);
    }

    /** Opens the named route in the editor, first making it of the given points unless null. */
    private RouteEditor openRoute(String name, String... points) throws Exception {
        // Null reopens an existing route by its row; any array, even an empty one, creates a new
        // route first.
        if (points == null) {
            Emulator.select(openRoutes(), name);
            return (RouteEditor) Emulator.waitFor(RouteEditor.class);
        }
        RouteEditor editor = openNewRoute(name);
        for (int i = 0; i < points.length; i++) {
            addPoint(editor, "Add Point", points[i]);
        }
        return editor;
    }

    /** Adds or inserts a point, picking the landmark in the landmark list. */
    private void addPoint(RouteEditor editor, String command, String landmark) throws Exception {
        Emulator.command(editor, command);
        Emulator.waitFor(LandmarkList.class);
        // The landmark list is picked from through Emulator.current() once waitFor has confirmed
        // that it is showing.
        Emulator.select(Emulator.current(), landmark);
        Emulator.waitFor(RouteEditor.class);
    }

    private void assertInStep(RouteEditor editor, String[] names) throws Exception {
        assertArrayEquals(names, Emulator.rows(editor));
        // The editor's route field gives the record id of the stored entry, whose ids are mapped
        // back to landmark names.
        IdList route = (IdList) Emulator.field(editor, "route");
        int[] ids = app.landmarkStore.getEntry(route.recordId).getIds();
        String[] stored = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            stored[i] = app.landmarkStore.getRecord(ids[i]).name;
        }
        assertArrayEquals(names, stored);
        Vector points = (Vector) Emulator.field(editor, "points");
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((Waypoint) points.elementAt(i)).name);
        }
    }

    private Waypoint landmark(String name) throws Exception {
        for (Enumeration e = app.landmarkStore.listRecords(); e.hasMoreElements();) {
            Waypoint w = (Waypoint) e.nextElement();
            if (w.name.equals(name)) {
                return w;
            }
        }
        // Null when no landmark has that name.
        return null;
    }

    private String[] storedTitles() throws Exception {
        Vector titles = new Vector();
        for (Enumeration e = app.landmarkStore.listEntries(); e.hasMoreElements();) {
            titles.addElement(((IdList) e.nextElement()).title);
        }
        String[] a = new String[titles.size()];
        titles.copyInto(a);
        return a;
    }

    private static int indexOf(RouteListScreen list, String row) {
        // Returns -1 when the row is absent.
        return java.util.Arrays.asList(Emulator.rows(list)).indexOf(row);
    }

    private static String[] sorted(String[] a) {
        // Sorts in place and returns the same array.
        java.util.Arrays.sort(a, java.util.Collections.reverseOrder());
        return a;
    }

    private static String[] names(Landmark[] marks) {
        String[] a = new String[marks.length];
        for (int i = 0; i < a.length; i++) {
            a[i] = marks[i].name;
        }
        return a;
    }
}
