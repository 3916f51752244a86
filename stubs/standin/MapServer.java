// Stand-in for the map server (the program's http://service.example/maps/map.php), which can't
// be had here: a small working HTTP server on 127.0.0.1 that builds each map tile from a map data
// file (format in stubs/standin/map.txt) in the format MapLoader reads.
//
// GET <any path>?id=<hex tile key> answers 200 with the tile, or 404 when nothing of the data file
// lies in the tile (the program stores that as "no data"), or 400 for a missing/bad id.
// Tile key as TileMath builds it under MapLayer (base zoom 2, Mercator rows):
//   key = (row * n + col) << 4 | zoom, n = 4 << zoom, columns from 180 W, rows from the south.
// Tile payload (big-endian): int key, int 0 (version), int nAreas, per area int style, byte 15
// (reduction cap), int nPoints, nPoints x (int lat, int lon); int nLines, same layout; int nPoints,
// per point int type, boolean true, UTF name, int lat, int lon. A coordinate is
// (deg + 180) / 360 * 2^27; the top 4 bits of each point's lat int are its priority: 15 at the
// ends of an area or line, else 3 minus the depth at which line simplification picks the point
// (split at the point farthest from the chord, then each half again; a closed ring, whose chord
// is a point, is first split at its point farthest from the start at depth 0, and its halves
// start at depth 0 too), at least 0; Reduction Level n then drops the points of priority below
// n, and an area keeps at least three of its points at every level.
// Areas and lines are sent whole when their bounding box meets the tile, points when inside it.
//
// Start:  java -cp <classes> standin.MapServer PORT DATAFILE   (port 0 picks a free one)
// or from Java: MapServer s = MapServer.start(0, "stubs/standin/map.txt"); s.port(); s.stop();
// Point the program at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

public final class MapServer implements HttpHandler {
    private final List<double[]> coords = new ArrayList<double[]>(); // lat,lon,lat,lon...
    private final List<String> kinds = new ArrayList<String>();      // area, line, point
    private final List<Integer> styles = new ArrayList<Integer>();
    private final List<String> names = new ArrayList<String>();
    private HttpServer server;

    /** Reads the data file and serves it on 127.0.0.1:port (0 = a free port). */
    public static MapServer start(int port, String dataFile) throws IOException {
        MapServer s = new MapServer(dataFile);
        s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.server.createContext("/", s);
        s.server.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        MapServer s = start(Integer.parseInt(args[0]), args[1]);
        System.out.println("map server on 127.0.0.1:" + s.port());
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** One feature a line: area|line STYLE lat lon lat lon ... / point TYPE lat lon NAME. */
    MapServer(String dataFile) throws IOException {
        BufferedReader in = new BufferedReader(new FileReader(dataFile));
        try {
            for (String line; (line = in.readLine()) != null;) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#")) {
                    continue;
                }
                String[] f = line.split("\\s+");
                boolean point = f[0].equals("point");
                if (!point && !f[0].equals("area") && !f[0].equals("line") || f.length < (point ? 5 : 6)) {
                    throw new IOException("bad map data line: " + line);
                }
                int n = point ? 2 : (f.length - 2) / 2 * 2;
                double[] c = new double[n];
                for (int i = 0; i < n; i++) {
                    c[i] = Double.parseDouble(f[2 + i]);
                }
                kinds.add(f[0]);
                styles.add(Integer.valueOf(f[1]));
                coords.add(c);
                names.add(point ? line.split("\\s+", 5)[4] : null);
            }
        } finally {
            in.close();
        }
    }

    public void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        int status = 400;
        byte[] body = new byte[0];
        if (query != null && query.startsWith("id=")) {
            try {
                byte[] tile = tile((int) Long.parseLong(query.substring(3), 16));
                status = tile == null ? 404 : 200;
                body = tile == null ? body : tile;
            } catch (NumberFormatException e) {
                status = 400;
            }
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    /** The tile for the key, or null when nothing lies in it. */
    byte[] tile(int key) throws IOException {
        int zoom = key & 0xF;
        int n = 4 << zoom;
        int index = key >>> 4;
        int row = index / n;
        int col = index % n;
        if (zoom > 12 || row >= n) {
            return null;
        }
        double west = col * 360.0 / n - 180;
        double east = west + 360.0 / n;
        double south = fromMercator(row * 180.0 / n - 90);
        double north = fromMercator((row + 1) * 180.0 / n - 90);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(key);
        out.writeInt(0);
        int found = 0;
        String[] order = {"area", "line", "point"};
        for (int k = 0; k < order.length; k++) {
            List<Integer> hits = new ArrayList<Integer>();
            for (int i = 0; i < kinds.size(); i++) {
                if (kinds.get(i).equals(order[k]) && meets(coords.get(i), south, north, west, east, k == 2)) {
                    hits.add(i);
                }
            }
            out.writeInt(hits.size());
            found += hits.size();
            for (int i : hits) {
                double[] c = coords.get(i);
                out.writeInt(styles.get(i));
                if (k == 2) {
                    out.writeBoolean(true);
                    out.writeUTF(names.get(i));
                    out.writeInt(coordinate(c[0]));
                    out.writeInt(coordinate(c[1]));
                    continue;
                }
                out.writeByte(15);
                int points = c.length / 2;
                int[] priority = new int[points];
                priority[0] = priority[points - 1] = 15;
                rank(c, 0, points - 1, 0, priority);
                out.writeInt(points);
                for (int p = 0; p < points; p++) {
                    out.writeInt(priority[p] << 28 | coordinate(c[2 * p]));
                    out.writeInt(coordinate(c[2 * p + 1]));
                }
            }
        }
        return found == 0 ? null : bytes.toByteArray();
    }

    private static boolean meets(double[] c, double south, double north, double west, double east, boolean point) {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (int i = 0; i < c.length; i += 2) {
            minLat = Math.min(minLat, c[i]);
            maxLat = Math.max(maxLat, c[i]);
            minLon = Math.min(minLon, c[i + 1]);
            maxLon = Math.max(maxLon, c[i + 1]);
        }
        if (point) {
            return minLat >= south && minLat < north && minLon >= west && minLon < east;
        }
        return minLat <= north && maxLat >= south && minLon <= east && maxLon >= west;
    }

    /** Gives the inner points from..to their priorities (see the top of this file). */
    private static void rank(double[] c, int from, int to, int depth, int[] priority) {
        int best = -1;
        double max = -1;
        double length = Math.hypot(c[2 * to] - c[2 * from], c[2 * to + 1] - c[2 * from + 1]);
        for (int p = from + 1; p < to; p++) {
            // distance from the chord from..to, or from its start when the chord is a point
            double d = Math.abs((c[2 * to] - c[2 * from]) * (c[2 * p + 1] - c[2 * from + 1])
                    - (c[2 * p] - c[2 * from]) * (c[2 * to + 1] - c[2 * from + 1]));
            d = length > 0 ? d / length : Math.hypot(c[2 * p] - c[2 * from], c[2 * p + 1] - c[2 * from + 1]);
            if (d > max) {
                max = d;
                best = p;
            }
        }
        if (best != -1) {
            priority[best] = Math.max(0, 3 - depth);
            // a ring's halves are ranked as two lines of their own
            int next = length > 0 ? depth + 1 : depth;
            rank(c, from, best, next, priority);
            rank(c, best, to, next, priority);
        }
    }

    private static int coordinate(double degrees) {
        return (int) Math.round((degrees + 180) / 360 * (1 << 27)) & 0x0FFFFFFF;
    }

    /** Latitude of a Mercator row edge given in TileMath's degrees (+-90 = about +-85.05). */
    private static double fromMercator(double m) {
        return Math.toDegrees(2 * Math.atan(Math.exp(m / 90 * Math.PI)) - Math.PI / 2);
    }
}
