// Stand-in for the phone's JSR-179 location API: reports positions read from a data file.
//
// The file is named by the system property "location.file"; one position per line,
//   lat lon [alt [speed_m_s [course_deg]]]
// in decimal degrees (altitude in metres), separated by blanks; blank lines and lines
// starting with '#' are skipped. With a listener set, a thread hands the next position to
// locationUpdated once per interval. At the end of the file the updates stop and the last
// position stays the last known location. Without the property (or with an unreadable file)
// the provider is OUT_OF_SERVICE and reports no fixes.
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class LocationProvider implements Runnable {
    public static final int AVAILABLE = 1;
    public static final int OUT_OF_SERVICE = 3;

    private static LocationProvider instance;
    private static Location lastKnown;

    private BufferedReader positions;
    private LocationListener listener;
    private int interval;
    private Thread worker;

    private LocationProvider(String fileName) {
        if (fileName == null) {
            System.err.println("location: property location.file is not set; provider out of service");
            return;
        }
        try {
            positions = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), "UTF-8"));
        } catch (IOException e) {
            System.err.println("location: cannot read " + fileName + ": " + e);
        }
    }

    public static synchronized LocationProvider getInstance(Criteria criteria) throws LocationException {
        if (instance == null) {
            instance = new LocationProvider(System.getProperty("location.file"));
        }
        return instance;
    }

    public static Location getLastKnownLocation() {
        return lastKnown;
    }

    public int getState() {
        return positions != null ? AVAILABLE : OUT_OF_SERVICE;
    }

    /**
     * Replaces the listener. An interval of -1 means the default of one second; 0 (or a null
     * listener) means no position updates.
     */
    public synchronized void setLocationListener(LocationListener listener, int interval,
            int timeout, int maxAge) {
        this.listener = listener;
        this.interval = interval == -1 ? 1 : interval;
        worker = null;
        if (listener != null && this.interval > 0 && positions != null) {
            worker = new Thread(this);
            worker.start();
        }
    }

    public void run() {
        while (true) {
            LocationListener target;
            long pause;
            synchronized (this) {
                if (worker != Thread.currentThread()) {
                    return;
                }
                target = listener;
                pause = interval * 1000L;
            }
            Location location = next();
            if (location == null) {
                return;
            }
            target.locationUpdated(this, location);
            try {
                Thread.sleep(pause);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Reads the next position line, or returns null at the end of the file. */
    private synchronized Location next() {
        try {
            String line;
            while ((line = positions.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.charAt(0) == '#') {
                    continue;
                }
                try {
                    StringTokenizer fields = new StringTokenizer(line);
                    double lat = Double.parseDouble(fields.nextToken());
                    double lon = Double.parseDouble(fields.nextToken());
                    float alt = fields.hasMoreTokens() ? Float.parseFloat(fields.nextToken()) : Float.NaN;
                    float speed = fields.hasMoreTokens() ? Float.parseFloat(fields.nextToken()) : Float.NaN;
                    float course = fields.hasMoreTokens() ? Float.parseFloat(fields.nextToken()) : Float.NaN;
                    lastKnown = new Location(new QualifiedCoordinates(lat, lon, alt, Float.NaN, Float.NaN),
                            speed, course, System.currentTimeMillis());
                    return lastKnown;
                } catch (RuntimeException e) {
                    System.err.println("location: skipping bad line: " + line);
                }
            }
        } catch (IOException e) {
            System.err.println("location: " + e);
        }
        return null;
    }
}
