/*
 * Walks a track through TrackForm on the emulator. It picks file root c/ under Settings > Files,
 * creates a track, adds two fixes as points and checks Info and Map. It then exports the track,
 * parses the written GPX and clears the track. The root folder c is emptied before the run, so the
 * export can be found as its only file, and each step waits for the screen it expects before going
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** TrackForm: name, Add Point, Info, Map, Clear, and Export as GPX under the root of Settings > Files. */
public class TrackExportTest {
    @Test
    public void trackFormAddsPointsAndExportsGpx() throws Exception {
        // Two fixes roughly 44 m apart north and 49 m east, which gives the 65 m reported by Info.
        Emulator.feed("51.4779 -0.0004 46\n51.4783 0.0003 47.4\n");
        final File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        // Emptied and then recreated, so the export is the only entry under the root.
        delete(root);
        Emulator.wipe();
        root.mkdirs();
        MapScreen map = Emulator.start();
        final NavigatorApp app = NavigatorApp.getInstance();

        final FileRootForm files = (FileRootForm) Emulator.open(map, "Settings", "Files", FileRootForm.class);
        final ChoiceGroup roots = (ChoiceGroup) files.get(0);
        // The roots list fills in the background, so the test waits for the first entry before
        // choosing it.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return roots.size() > 0;
            }
        });
        assertEquals("c/", roots.getString(0));
        roots.setSelectedIndex(0, true);
        roots.notifyStateChanged();
        Emulator.command(files, files.saveCommand);
        // Saving stores the chosen root in the app.
        assertEquals("c/", app.fileRoot);

        TracksScreen tracks = (TracksScreen) Emulator.open(map, "Navigation", "Tracks", TracksScreen.class);
        Emulator.command(tracks, "New");
        TrackForm form = (TrackForm) Emulator.waitFor(TrackForm.class);
        ((TextField) form.get(0)).setString("Meridian Walk");
        Emulator.command(form, form.saveCommand);
        Emulator.select(Emulator.waitFor(TracksScreen.class), "Meridian Walk");
        form = (TrackForm) Emulator.waitFor(TrackForm.class);
        // Item 2 holds the creation time, set once the track is saved.
        assertNotNull(((StringItem) form.get(2)).getText()); // created
        // Navigation starts only now, so the fed fixes are read while the form is open.
        app.startNavigation();
        addPoint(form, app, 51.4779);
        addPoint(form, app, 51.4783);
        // Item 1 holds the point count.
        assertEquals("2", ((StringItem) form.get(1)).getText());

        Emulator.command(form, "Info");
        Alert info = (Alert) Emulator.waitFor(Alert.class);
        assertEquals("Length is 65 m", info.getString());
        Emulator.command(form, "Map");
        MapCanvas mapCanvas = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        Emulator.command(mapCanvas, mapCanvas.backCommand);
        Emulator.waitFor(TrackForm.class);

        Emulator.command(form, "Export");
        // One folder under the root holding one non-empty file marks the export as written.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                File[] folder = root.listFiles();
                return folder.length == 1 && folder[0].list().length == 1
                    && folder[0].listFiles()[0].length() > 0;
            }
        });
        File gpx = root.listFiles()[0].listFiles()[0]; // in the program's folder under the root
        assertTrue(gpx.getName().startsWith("Track_Meridian Walk_"));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().parse(gpx);
        assertEquals("1.1", doc.getDocumentElement().getAttribute("version"));
        assertEquals("Meridian Walk", doc.getElementsByTagName("name").item(0).getTextContent());
        NodeList points = doc.getElementsByTagName("trkpt");
        assertEquals(2, points.getLength());
        Element second = (Element) points.item(1);
        assertEquals(51.4783, Double.parseDouble(second.getAttribute("lat")), 1e-5);
        // Longitudes are written with six decimals and keep their sign.
        assertEquals("0.000300", second.getAttribute("lon"));
        assertEquals("-0.000400", ((Element) points.item(0)).getAttribute("lon"));
        // The 47.4 m altitude comes back as exactly 47.
        assertEquals(47.0, Double.parseDouble(second.getElementsByTagName("ele").item(0).getTextContent()), 0);

        Emulator.command(form, form.clearCommand);
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        Emulator.waitFor(TrackForm.class);
        assertEquals("0", ((StringItem) form.get(1)).getText());
    }

    /**
     * Waits for the fix at lat, then adds it through Add Point and its confirmation, and returns
     * once the form is back.
     */
    private static void addPoint(TrackForm form, final NavigatorApp app, final double lat) throws Exception {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return Math.abs(app.getFix().coordinates.latitude - lat) < 1e-6;
            }
        });
        Emulator.command(form, "Add Point");
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        Emulator.waitFor(TrackForm.class);
    }

    /**
     * Deletes depth first; listFiles is null for a plain file or a missing path, which ends the
     * recursion.
     */
    private static void delete(File file) {
        File[] files = file.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            delete(files[i]);
        }
        file.delete();
    }
}
