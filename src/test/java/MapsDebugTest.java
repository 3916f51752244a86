import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MapsDebugTest {
    @Test
    public void debug() throws Exception {
        standin.MapServer server = standin.MapServer.start(0, "stubs/standin/map.txt");
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.port());
        System.setProperty("location.file", "/tmp/maps_scratch/pos.txt");
        Emulator.wipe();
        NavigationScreen2 map = Emulator.start();
        NavigatorApp app = NavigatorApp.getInstance();
        map.setFullScreenMode(false);
        app.startNavigation();
        Thread.sleep(2500);
        java.lang.reflect.Field f = NavigationScreen2.class.getDeclaredField("map"); f.setAccessible(true);
        final MapView2 v = (MapView2) f.get(map);
        java.lang.reflect.Field fc = GridLayer.class.getDeclaredField("cells"); fc.setAccessible(true);
        System.out.println("CENTER " + v.centerLatitude + " " + v.centerLongitude + " level " + v.level + " cells " + fc.get(v));
        Emulator.press(map, Canvas.FIRE);
        Emulator.select(Emulator.waitFor(MainMenu.class), "Maps");
        Emulator.select(Emulator.waitFor(MapsList.class), "Manage Maps");
        MapCanvas manage = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        for (int i = 0; i < 8; i++) Emulator.press(manage, Canvas.UP);
        StreamClient.getInstance().httpEnabled = true;
        Emulator.command(manage, "Download Map");
        Thread.sleep(3000);
        System.out.println("CENTER " + v.centerLatitude + " " + v.centerLongitude + " level " + v.level + " cells " + fc.get(v) + " store " + RecordIndex.getInstance().recordCount());
        Emulator.command(manage, "Back");
        Emulator.select(Emulator.waitFor(MapsList.class), "Map");
        MapCanvas browse = (MapCanvas) Emulator.waitFor(MapCanvas.class);
        for (int i = 0; i < 8; i++) Emulator.press(browse, Canvas.UP);
        System.out.println("CENTER " + v.centerLatitude + " " + v.centerLongitude + " level " + v.level + " cells " + fc.get(v) + " store " + RecordIndex.getInstance().recordCount());
        Emulator.command(browse, "Back");
        Emulator.command(Emulator.waitFor(MapsList.class), "Back");
        Emulator.command(Emulator.waitFor(MainMenu.class), "Back");
        Thread.sleep(1500);
        System.out.println("CENTER " + v.centerLatitude + " " + v.centerLongitude + " level " + v.level + " cells " + fc.get(v) + " store " + RecordIndex.getInstance().recordCount());
        int[] px = MapsTest.frame(map); int blue = 0; for (int p : px) if ((p & 0xFFFFFF) == 0x8080FF) blue++;
        System.out.println("BLUE " + blue + " shown " + map.isShown() + " cur " + Emulator.current());
        server.stop();
    }
}
