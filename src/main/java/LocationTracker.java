/*
 * Queues location fixes and uploads them in batches from a background thread. process receives
 * each fix, keeps it through setFix, and queues one at most every addInterval seconds. At most
 * every sendInterval seconds it starts sendPending, unless an upload is already running. The
 * upload snapshots the queue, then either sends the first fix through SmsSender.sendSms (mode 1)
 * or posts all of them over HTTP (any other mode). The queue and the sending flag are shared
 * between process and the upload thread.
 */
import java.io.IOException;
import java.util.Vector;

public final class LocationTracker extends LocationHolder {
    public boolean enabled = false;
    public String url = null;
    public String singleUrl = null;
    public int addInterval = 10;
    public int sendInterval = 10;
    private long lastAddTime = 0L;
    private long lastSendTime = 0L;
    private boolean sending = false;
    private Vector pending = new Vector();
    public int mode = 0;

    /**
     * Returns the fix unchanged. Nothing happens unless tracking is enabled, url is non-empty and
     * the fix is valid. The first such fix is only stored; queuing starts with the next one.
     * Elapsed time is whole seconds, truncated, so with addInterval 20 a gap of 19999 ms counts as
     * 19 and is not queued.
     */
    public final synchronized LocationFix process(LocationFix fix) {
        if (this.enabled && this.url != null && this.url.length() != 0
                && fix != null && fix.valid) {
            if (this.fix != null) {
                if ((float) ((fix.timestamp - this.lastAddTime) / 1000L) >= (float) this.addInterval) {
                    this.pending.addElement(fix);
                    this.lastAddTime = fix.timestamp;
                }

                if ((float) ((fix.timestamp - this.lastSendTime) / 1000L) >= (float) this.sendInterval
                        && !this.sending) {
                    // The sending flag set inside sendPending keeps later calls from starting a
                    // second upload thread until this one finishes.
                    this.sendPending();
                    this.lastSendTime = fix.timestamp;
                }
            }

            this.setFix(fix);
        }

        return fix;
    }

    /**
     * The sending flag is set before the thread starts, so a process call arriving right away
     * already sees an upload in progress.
     */
    private void sendPending() {
        this.sending = true;
        (new Thread() {
            public final void run() {
                try {
                    if (LocationTracker.getPending(LocationTracker.this).size() == 0) {
                        LocationTracker.setSending(LocationTracker.this, false);
                        return;
                    }

                    LocationFix[] fixes;
                    // The snapshot is taken under the vector's lock, so a concurrent add cannot
                    // change its size during the copy.
                    synchronized (LocationTracker.getPending(LocationTracker.this)) {
                        fixes = new LocationFix[LocationTracker.getPending(LocationTracker.this).size()];
                        LocationTracker.getPending(LocationTracker.this).copyInto(fixes);
                    }

                    switch (LocationTracker.getMode(LocationTracker.this)) {
                    case 1:
                        LocationTracker.this.postLine(LocationTracker.getSendUrl(LocationTracker.this),
                                fixes[0]);
                        break;
                    default:
                        LocationTracker.postPointsTo(LocationTracker.this,
                                LocationTracker.getUrl(LocationTracker.this),
                                fixes);
                    }

                    // only drop the fixes that were actually sent
                    for (int index = 0; index < fixes.length; ++index) {
                        // Removing from the front as many entries as were copied keeps any fixes
                        // queued during the upload. An exception skips this removal, so the batch
                        // stays queued for the next attempt.
                        LocationTracker.getPending(LocationTracker.this).removeElementAt(0);
                    }
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

                // Cleared on both success and failure, so the next due send can start.
                LocationTracker.setSending(LocationTracker.this, false);
            }
        }).start();
    }

    /**
     * Passes url as the first argument of SmsSender.sendSms and the comma-separated fields of one
     * fix as the second.
     */
    public final void postLine(String url, LocationFix fix)
            throws IOException {
        StringBuffer data = new StringBuffer();
        data.append(buildQuery(fix, ','));
        SmsSender.sendSms(url, data.toString());
    }

    public final void postPoint(String url, LocationFix fix)
            throws IOException {
        this.postPoints(url, new LocationFix[] { fix });
    }

    /**
     * Builds a form-style body, such as
     * "user=u&password=p&lat=..&lon=..&alt=..&speed=..&course=..&time=...". Each fix repeats the
     * fields after the credentials. Without a user name the body starts with "&". A null or empty
     * array sends nothing. An HttpException is rethrown as an IOException.
     */
    private void postPoints(String url, LocationFix[] fixes)
            throws IOException {
        System.out.println("send http: ");
        if (fixes != null && fixes.length != 0) {
            StringBuffer data = new StringBuffer();
            if (NavigatorApp.getInstance().userName != null) {
                data.append("user=");
                data.append(NavigatorApp.getInstance().userName);
                data.append("&password=");
                data.append(NavigatorApp.getInstance().password);
            }

            for (int index = 0; index < fixes.length; ++index) {
                data.append("&");
                data.append(buildQuery(fixes[index], '&'));
                data.append("&time=");
                data.append(fixes[index].timestamp);
            }

            StreamClient client = StreamClient.getInstance();

            try {
                System.out.println(url);
                client.request(url, StreamClient.httpPostMethod,
                        data.toString().getBytes());
            } catch (HttpException ex) {
                throw new IOException(ex.getMessage());
            }
        }
    }

    public final String formatPoint(LocationFix fix) {
        return buildQuery(fix, ',');
    }

    /**
     * Altitude, speed and course are cast to int, so they are truncated: a speed of 12.9 becomes
     * 12.
     */
    private static String buildQuery(LocationFix fix, char delimiter) {
        Coordinate coordinates;
        StringBuffer data = new StringBuffer();
        data.append("lat=");
        data.append(Coordinate.formatCoordinate(
                (coordinates = fix.coordinates).latitude, 1));
        data.append(delimiter);
        data.append("lon=");
        data.append(Coordinate.formatCoordinate(coordinates.longitude,
                1));
        data.append(delimiter);
        data.append("alt=");
        data.append((int) coordinates.altitude);
        data.append(delimiter);
        data.append("speed=");
        data.append((int) fix.speed);
        data.append(delimiter);
        data.append("course=");
        data.append((int) fix.course);
        return data.toString();
    }

    /**
     * These static accessors give the anonymous upload thread access to private state.
     */
    public static Vector getPending(LocationTracker tracker) {
        return tracker.pending;
    }

    public static int getMode(LocationTracker tracker) {
        return tracker.mode;
    }

    public static String getSendUrl(LocationTracker tracker) {
        return tracker.singleUrl;
    }

    public static String getUrl(LocationTracker tracker) {
        return tracker.url;
    }

    public static void postPointsTo(LocationTracker tracker,
            String url, LocationFix[] fixes) throws IOException {
        tracker.postPoints(url, fixes);
    }

    public static boolean setSending(LocationTracker tracker,
            boolean sending) {
        return tracker.sending = sending;
    }
}
