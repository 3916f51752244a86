/*
 * Checks map tiles from download to screen. A local HTTP server, reached through the JVM's proxy
 * properties, answers tile requests, the record store keeps the tiles across restarts, and the
 * main screen and the map canvases draw them. Each test calls start, which resets the location
 * singletons, feeds one fix, wipes the stores, launches the program, replaces the MapTileLoader
 * singleton and waits for the fix. What is drawn is checked by painting a canvas onto an image,
 * then either counting pixels of the land colour or comparing the bottom quarter of two frames.
 * The server is shared by all tests and stopped after the last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.MapServer;

/**
 * The map screens against the map server stand-in serving stubs/standin/map.txt (an island around
 * Harbour Town, 48.1372 11.5755), reached through the JVM's proxy setting; the phone's GPS stands
 * at Harbour Town.
 */
public class MapsTest {
    static final double LAT = 48.1372, LON = 11.5755;
    /**
     * Pixels of this RGB value, with alpha ignored, count as land.
     */
    static final int LAND = 0xFFFFD0;
    static MapServer server;
    NavigatorApp app;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server starts on port 0 and the port it ends up on is read back with port(), so the
        // proxy setting below must come after this start.
        server = MapServer.start(0, "stubs/standin/map.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        // With these properties HTTP requests go to the local server whatever host the URL names.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void mainScreenDrawsStoredCellsAroundThePositionZoomsAndSwitchesViewMode() throws Exception {
        MapScreen map = start();
        zoom(map, 6);
        int[] empty = frame(map);
        // At zoom 6 with no tiles stored, nothing is drawn as land.
        assertEquals(0, count(empty, LAND));
        download(6);
        // the store's listener redraws the screen with the island the server sent
        int[] island = waitForLand(map);
        Emulator.press(map, Canvas.DOWN);
        // DOWN zooms out one level, and at zoom 5 the island covers fewer pixels.
        assertEquals(5f, map.getZoomLevel(), 0f);
        assertTrue(count(frame(map), LAND) < count(island, LAND));
        // a target opens view mode 2 (compass and target); RIGHT wraps to 1 (course), LEFT back
        map.setTarget(new Waypoint("North Point", null, new AccuracyPosition(48.32, 11.78, 0f, 0f, 0f), null));
        // Only the bottom quarter is compared, so parts of the frame outside the info panel do not
        // affect the result.
        int[] mode2 = panel(frame(map));
        Emulator.press(map, Canvas.RIGHT);
        assertFalse(same(mode2, panel(frame(map))));
        Emulator.press(map, Canvas.LEFT);
        assertTrue(same(mode2, panel(frame(map))));
    }

    @Test
    public void manageMapsDownloadsDeletesAndAutoloadsAndMapPansFollowsAndAddsLandmarks() throws Exception {
        MapScreen map = start();
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Maps");
        MapsList maps = (MapsList) Emulator.waitFor(MapsList.class);
        Emulator.select(maps, "Manage Maps");
        MapCanvas manage = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        for (int i = 0; i < 6; i++) {
            Emulator.press(manage, Canvas.UP);
        }
        int[] before = frame(manage);
        Emulator.command(manage, "Download Map");
        ConfirmAlert http = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        // HTTP starts disabled, and answering yes here enables it, as the check on httpEnabled
        // below confirms.
        assertEquals("Http and Proxy disabled. Enable http?", http.getString());
        Emulator.command(http, http.yesCommand);
        // Download Map fetches the tile at every level from 0 to 6, which is seven tiles, hence
        // the count of 7 below.
        for (int zoom = 0; zoom <= 6; zoom++) {
            waitForTile(TileMath.latLonToKey(LAT, LON, zoom));
        }
        assertTrue(StreamClient.getInstance().httpEnabled);
        assertEquals(7, count(RecordIndex.getInstance()));
        waitForChange(manage, before);

        int key = TileMath.latLonToKey(LAT, LON, 6);
        // Delete Map removes only the tile at the shown level, 6, and leaves level 5 stored.
        Emulator.command(manage, "Delete Map");
        assertFalse(RecordIndex.getInstance().hasKey(key));
        assertTrue(RecordIndex.getInstance().hasPrimary(TileMath.latLonToKey(LAT, LON, 5)));
        Emulator.command(manage, "Start Autoload");
        // Autoload fetches the deleted tile again.
        waitForTile(key);
        Emulator.command(manage, "Stop Autoload");
        Emulator.command(manage, "Back");

        Emulator.select(Emulator.waitFor(MapsList.class), "Map");
        MapCanvas browse = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        MapLayer view = MapCanvas.getMapView(browse);
        Emulator.press(browse, Canvas.FIRE);
        Emulator.press(browse, Canvas.UP);
        // After FIRE, UP moves the centre north and leaves the longitude unchanged, and RIGHT then
        // moves it east.
        assertTrue(view.centerLatitude > LAT);
        assertEquals(LON, view.centerLongitude, 1e-9);
        Emulator.press(browse, Canvas.RIGHT);
        assertTrue(view.centerLongitude > LON);
        Emulator.command(browse, "New Landmark");
        LandmarkForm form = (LandmarkForm) Emulator.waitFor(LandmarkForm.class);
        // New Landmark on the map is prefilled with the map's centre.
        assertEquals(view.centerLatitude, form.landmark.position.latitude, 1e-9);
        assertEquals(view.centerLongitude, form.landmark.position.longitude, 1e-9);
        Emulator.command(form, "Cancel");
        Emulator.waitFor(MapCanvas.class);
        Emulator.command(browse, "Follow");
        // Follow moves the centre back onto the fix.
        assertEquals(LAT, view.centerLatitude, 1e-9);
        assertEquals(LON, view.centerLongitude, 1e-9);
    }

    @Test
    public void mapsSettingsActOnTheMainScreenAreSavedAndClearEmptiesTheStore() throws Exception {
        MapScreen map = start();
        zoom(map, 6);
        download(6);
        int island = count(waitForLand(map), LAND);

        MapsSettingsForm form = openMapsSettings(map);
        ChoiceGroup options = (ChoiceGroup) form.get(0);
        ChoiceGroup reduction = (ChoiceGroup) form.get(1);
        // Options 1 and 3 turn on rotation and landmarks, as the checks after saving show.
        // Reduction level 3 is chosen as well.
        options.setSelectedIndex(1, true);
        options.setSelectedIndex(3, true);
        reduction.setSelectedIndex(3, true);
        reduction.notifyStateChanged();
        Emulator.command(form, "Save");
        backToMainScreen();
        assertTrue(map.isRotating());
        assertTrue(map.showLandmarks);
        assertEquals(3, map.getReductionLevel());
        // The main screen draws a new frame only on a fix or a key, so it has to be redrawn before
        // counting.
        redraw(map);
        // level 3 keeps the points picked first by the server's line simplification only: an
        // island of fewer corners, not a line
        int reduced = count(frame(map), LAND);
        // The bounds accept a smaller island that still covers more than half the pixels of the
        // full one.
        assertTrue(reduced > island / 2 && reduced < island);

        form = openMapsSettings(map);
        ((ChoiceGroup) form.get(0)).setSelectedIndex(0, false);
        form.get(0).notifyStateChanged();
        Emulator.command(form, "Save");
        backToMainScreen();
        redraw(map);
        assertEquals(0, count(frame(map), LAND));

        // A restart without a wipe must keep the hidden map, the rotation and reduction level 3.
        map = Emulator.restart();
        assertFalse(map.isMapShown());
        assertTrue(map.isRotating());
        assertEquals(3, map.getReductionLevel());
        form = openMapsSettings(map);
        assertEquals(3, ((ChoiceGroup) form.get(1)).getSelectedIndex());
        Emulator.command(form, "Clear MapStore");
        ConfirmAlert confirm = (ConfirmAlert) Emulator.waitFor(ConfirmAlert.class);
        Emulator.command(confirm, confirm.yesCommand);
        // After Clear MapStore both the record count and the key list are empty.
        assertEquals(0, RecordIndex.getInstance().recordCount());
        assertEquals(0, count(RecordIndex.getInstance()));
    }

    @Test
    public void downloadedTilesAreReadFromTheRecordStoreAfterARestart() throws Exception {
        MapScreen map = start();
        zoom(map, 6);
        download(6);
        waitForLand(map);
        RecordIndex before = RecordIndex.getInstance();
        map = Emulator.restart();
        // The restart builds a new index, which must still find all seven tiles in the record
        // store.
        assertTrue(RecordIndex.getInstance() != before);
        assertEquals(7, count(RecordIndex.getInstance()));
        waitForLand(map);
    }

    @Test
    public void tileKeysNoDataPlaceholdersAndMalformedTilesAreRefused() throws Exception {
        start();
        // 48.1372 N 11.5755 E, zoom 5: 128 columns, column 68; Mercator row 83 counted from the south
        assertEquals("29c45", TileMath.toHex(TileMath.latLonToKey(LAT, LON, 5)));
        // Keys pack row × columns + column above four bits of zoom, with 4 × 2^zoom columns. At
        // zoom 5 that is 128 columns, and (11.5755 + 180) / 360 × 128 = 68.1 gives column 68. (83
        // × 128 + 68) << 4 | 5 = 171077, which is 0x29c45.
        assertEquals((83 * 128 + 68) << 4 | 5, TileMath.latLonToKey(LAT, LON, 5));
        // At zoom 0 there are 4 columns: 191.5755 / 360 × 4 = 2.1 gives column 2, and the row is
        // also 2, so the key is 10 << 4 = 160.
        assertEquals((2 * 4 + 2) << 4, TileMath.latLonToKey(LAT, LON, 0));

        // the server has nothing in the Pacific: 404, stored as "no data", and nothing deeper is asked for
        StreamClient.getInstance().httpEnabled = true;
        MapTileLoader loader = MapTileLoader.getInstance();
        RecordIndex store = RecordIndex.getInstance();
        int ocean = TileMath.latLonToKey(-30, -140, 0);
        // A 404 still counts as loaded: the key is stored without primary data, and its tile has
        // no data.
        assertTrue(loader.loadTile(-30, -140, 0));
        assertTrue(store.hasKey(ocean) && !store.hasPrimary(ocean));
        assertFalse(store.load(ocean).hasData);
        // Below a level that has no data, the load is refused and no key is stored for zoom 3.
        assertFalse(loader.loadTile(-30, -140, 3));
        assertFalse(store.hasKey(TileMath.latLonToKey(-30, -140, 3)));

        byte[] tile = MapLoader.intToBytes(7);
        tile[7] = 2; // version 0xFFFFFF02
        refused(tile, "Wrong map version");
        byte[] counts = {0, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0};
        refused(counts, "Invalid map data");
        // Neither refused tile was stored under key 7.
        assertFalse(store.hasKey(7));
    }

    @Test
    public void utmGivesBandXUpTo84AndZone32InSouthernNorway() {
        // what Position shows as UTM: 81 N 10 E lies in band X (72..84 N), Svalbard's zone 33;
        // 60 N 4 E in band V, where zone 32 reaches west to 3 E
        assertEquals("33X", MgrsFormatter.format(81, 10, 1).substring(0, 3));
        assertEquals("32V", MgrsFormatter.format(60, 4, 1).substring(0, 3));
    }

    /**
     * fail() throws an AssertionError, which the IOException catch does not catch, so a store that
     * accepts the tile fails the test.
     */
    private static void refused(byte[] tile, String message) {
        try {
            RecordIndex.getInstance().store(7, tile);
            fail();
        } catch (IOException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /** Starts the program anew on empty stores, with the phone's GPS reporting Harbour Town. */
    private MapScreen start() throws Exception {
        if (Main.instance != null) {
            Emulator.exit();
        }
        Emulator.resetSingleton(javax.microedition.location.LocationProvider.class, "instance");
        Emulator.resetSingleton(InternalLocationService.class, "instance");
        // One position with altitude 520 m at LAT, LON is fed before the start, so the launch's
        // GPS reads it.
        Emulator.feed(LAT + " " + LON + " 520\n");
        Emulator.wipe();
        MapScreen map = Emulator.start();
        // a new launch loads MapTileLoader anew, with the store this start made
        Constructor c = MapTileLoader.class.getDeclaredConstructor(new Class[0]);
        c.setAccessible(true);
        // The instance field is static, so it is set with a null target.
        Field f = MapTileLoader.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, c.newInstance(new Object[0]));
        MapTileLoader.getInstance().serverUrl = "http://service.example/maps/map.php";
        app = NavigatorApp.getInstance();
        app.startNavigation();
        // getFix is null until the first reading arrives, so it is checked before its coordinates
        // are read.
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                return app.getFix() != null && app.getFix().coordinates.latitude == LAT;
            }
        });
        return map;
    }

    private static void zoom(MapScreen map, int level) throws Exception {
        while (map.getZoomLevel() != level) {
            // Each press moves one level toward the wanted one, UP to zoom in and DOWN to zoom
            // out.
            Emulator.press(map, map.getZoomLevel() < level ? Canvas.UP : Canvas.DOWN);
        }
    }

    /** Zooms out and in again: the main screen draws the next frame on a fix or a key. */
    private static void redraw(MapScreen map) throws Exception {
        Emulator.press(map, Canvas.DOWN);
        Emulator.press(map, Canvas.UP);
    }

    /** What Download Map does for the position at the level. */
    private static void download(int level) throws Exception {
        StreamClient.getInstance().httpEnabled = true;
        // loadTile must report success for the fix's position at this level.
        assertTrue(MapTileLoader.getInstance().loadTile(LAT, LON, level));
    }

    private static MapsSettingsForm openMapsSettings(MapScreen map) throws Exception {
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Settings");
        Emulator.select(Emulator.waitFor(SettingsMenu.class), "Maps");
        return (MapsSettingsForm) Emulator.waitFor(MapsSettingsForm.class);
    }

    private static void backToMainScreen() throws Exception {
        Emulator.command(Emulator.waitFor(SettingsMenu.class), "Back");
        Emulator.command(Emulator.waitFor(MainMenu.class), "Back");
        Emulator.waitFor(MapScreen.class);
    }

    private static void waitForTile(final int key) throws Exception {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() {
                // The wait ends only once the tile's primary data is stored, not just its key.
                return RecordIndex.getInstance().hasPrimary(key);
            }
        });
    }

    private static int count(RecordIndex store) {
        int n = 0;
        for (java.util.Enumeration e = store.sortedKeys(); e.hasMoreElements(); e.nextElement()) {
            n++;
        }
        return n;
    }

    private static int[] waitForLand(final Canvas canvas) throws Exception {
        // A one-element array lets the anonymous condition hand out the last frame it painted,
        // since locals it captures must be final.
        final int[][] last = new int[1][];
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() throws Exception {
                return count(last[0] = frame(canvas), LAND) > 0;
            }
        });
        return last[0];
    }

    private static void waitForChange(final Canvas canvas, final int[] before) throws Exception {
        Emulator.waitUntil(new Emulator.Condition() {
            public boolean met() throws Exception {
                return !same(before, frame(canvas));
            }
        });
    }

    /** What the canvas shows: its paint on a blank image. */
    static int[] frame(Canvas canvas) throws Exception {
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Only the two canvas types used here are handled, and any other Canvas would fail the
        // cast to MapScreen.
        if (canvas instanceof MapCanvas) {
            ((MapCanvas) canvas).paint(image.getGraphics());
        } else {
            ((MapScreen) canvas).paint(image.getGraphics());
        }
        int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
        // The frame is copied row by row with a scan length of the width, so index y × width + x
        // holds pixel (x, y).
        image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return pixels;
    }

    private static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }

    /** The bottom quarter of a frame, where the info panel is (the header's clock is not). */
    private static int[] panel(int[] frame) {
        // Rows are stored one after another, so the last quarter of the array is the bottom
        // quarter of the screen, rounded down when the length is not divisible by four.
        int[] part = new int[frame.length / 4];
        System.arraycopy(frame, frame.length - part.length, part, 0, part.length);
        return part;
    }

    private static boolean same(int[] a, int[] b) {
        return java.util.Arrays.equals(a, b);
    }
}
