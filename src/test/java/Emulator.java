import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Test helper: starts the MIDlet the way MicroEmulator does and works its screens as a user would,
 * through the commands and keys they offer.
 */
final class Emulator {
    private Emulator() {
    }

    /** Deletes the record stores that an earlier start left, so the next start is a first one. */
    static void wipe() {
        java.io.File[] suites = new java.io.File(System.getProperty("user.home"), ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            java.io.File[] files = suites[i].listFiles();
            for (int j = 0; files != null && j < files.length; j++) {
                files[j].delete();
            }
        }
    }

    /** Starts Main in MicroEmulator's headless host and waits for the main map screen. */
    static MapScreen start() throws Exception {
        resetSingleton(NavigatorApp.class, "instance");
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
            "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
        final NavigatorApp app = NavigatorApp.getInstance();
        waitUntil(new Condition() {
            public boolean met() {
                return app.mapView != null && current() == app.mapView;
            }
        });
        return app.mapView;
    }

    /** A new start of the program in the same JVM begins with a new controller. */
    static void resetSingleton(Class type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    static Displayable current() {
        return DisplayManager.getDisplay() == null ? null : DisplayManager.getDisplay().getCurrent();
    }

    interface Condition {
        boolean met() throws Exception;
    }

    static void waitUntil(Condition c) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; current screen: " + current());
            }
            Thread.sleep(50);
        }
    }

    static Displayable waitFor(final Class type) throws Exception {
        waitUntil(new Condition() {
            public boolean met() {
                return type.isInstance(current());
            }
        });
        return current();
    }

    /** Presses the key of a game action (FIRE, UP, ...) on a canvas. */
    static void press(Canvas canvas, int gameAction) throws Exception {
        int key = canvas.getKeyCode(gameAction);
        invoke(Canvas.class, canvas, "keyPressed", key);
        invoke(Canvas.class, canvas, "keyReleased", key);
    }

    private static void invoke(Class type, Object target, String name, int arg) throws Exception {
        Method m = type.getDeclaredMethod(name, new Class[] {int.class});
        m.setAccessible(true);
        m.invoke(target, new Object[] {new Integer(arg)});
    }

    /** Runs the command with the given label on the screen, as its soft key would. */
    static void command(Displayable d, String label) throws Exception {
        Command found = null;
        Vector commands = (Vector) call(d, "getCommands");
        for (int i = 0; i < commands.size(); i++) {
            Command command = (Command) commands.elementAt(i);
            if (command.getLabel().equals(label)) {
                found = command;
            }
        }
        if (found == null) {
            throw new AssertionError("no command " + label + " on " + d);
        }
        command(d, found);
    }

    static void command(Displayable d, Command command) throws Exception {
        ((CommandListener) call(d, "getCommandListener")).commandAction(command, d);
    }

    /** Selects the row with the given text in a list and fires its select command. */
    static void select(Displayable list, String text) throws Exception {
        Choice choice = (Choice) list;
        for (int i = 0; i < choice.size(); i++) {
            if (choice.getString(i).equals(text)) {
                choice.setSelectedIndex(i, true);
                command(list, List.SELECT_COMMAND);
                return;
            }
        }
        throw new AssertionError("no row " + text + " in " + list.getTitle());
    }

    static String[] rows(Choice list) {
        String[] rows = new String[list.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = list.getString(i);
        }
        return rows;
    }

    private static Object call(Displayable d, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name, new Class[0]);
        m.setAccessible(true);
        return m.invoke(d, new Object[0]);
    }

    /**
     * Exits through the main screen's Exit and starts again; the landmark store and the proximity
     * alerts begin anew, as in a new launch, so what comes back was read from the record stores.
     */
    static MapScreen restart() throws Exception {
        exit();
        return start();
    }

    /** Exits through the main screen's Exit, as restart() does. */
    static void exit() throws Exception {
        final MapScreen map = NavigatorApp.getInstance().mapView;
        DisplayManager.show(map);
        waitUntil(new Condition() {
            public boolean met() {
                return current() == map;
            }
        });
        command(map, "Exit");
        ConfirmAlert confirm = (ConfirmAlert) waitFor(ConfirmAlert.class);
        command(confirm, confirm.yesCommand);
        waitUntil(new Condition() {
            public boolean met() {
                return Main.instance == null;
            }
        });
        resetSingleton(LandmarkStore.class, "defaultStore");
        resetSingleton(ProximityAlerts.class, "instance");
    }

    /** The labels of the commands a screen offers. */
    static Vector labels(Displayable d) throws Exception {
        Vector commands = (Vector) call(d, "getCommands");
        Vector labels = new Vector();
        for (int i = 0; i < commands.size(); i++) {
            labels.addElement(((Command) commands.elementAt(i)).getLabel());
        }
        return labels;
    }

    /** Opens a menu's entry from the main screen and waits for the screen it shows. */
    static Object open(MapScreen map, String menu, String entry, Class screen)
            throws Exception {
        DisplayManager.show(map);
        waitFor(MapScreen.class);
        press(map, Canvas.FIRE);
        select(waitFor(MainMenu.class), menu);
        select(waitFor(SelectableList.class), entry);
        return waitFor(screen);
    }

    /** A private field's value, read as the screens hold it. */
    static Object field(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    /** The latitudes of the points stored in the track, in order, and no more. */
    static void assertLatitudes(Track track, double[] expected) throws Exception {
        Enumeration points = TrackStoreBase.getInstance().getPoints(track);
        for (int i = 0; i < expected.length; i++) {
            org.junit.Assert.assertEquals(expected[i], ((TrackPoint) points.nextElement()).latitude, 1e-5);
        }
        org.junit.Assert.assertFalse(points.hasMoreElements());
    }

    /** Feeds the phone's GPS stand-in the given positions, one "lat lon [alt [speed]]" a line. */
    static void feed(String positions) throws Exception {
        File file = File.createTempFile("positions", ".txt");
        file.deleteOnExit();
        FileWriter w = new FileWriter(file);
        w.write(positions);
        w.close();
        System.setProperty("location.file", file.getPath());
    }
}
