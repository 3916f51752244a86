/*
 * Turns NMEA text from an input stream into location fixes for a singleton location provider.
 * start registers the instance, stops any earlier session, saves the streams in static fields and
 * launches a reader thread that parses one line at a time. GGA sentences begin a new fix, RMC adds
 * speed and course and hands it to the PeriodicLoader engine, and the last GSA message of a group
 * yields a SatelliteInfo snapshot. stop and the end of the reader loop both close the streams and
 * reset the running flag.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Tracker extends LocationService
{
    private static Tracker instance = null;
    private PeriodicLoader engine = null;
    private LocationFix fix = null;
    /**
     * Static flag shared by start, stop and the reader thread, which checks it after every
     * character.
     */
    private static boolean running = false;
    private static InputStream input = null;
    private static OutputStream output = null;
    public SatelliteInfo satellites = null;
    private NmeaParser parser = new NmeaParser();

    public Tracker()
    {
        engine = new PeriodicLoader(this);
    }

    /**
     * Lazily creates the one shared instance.
     */
    public static synchronized Tracker getInstance()
    {
        if (instance == null)
            instance = new Tracker();

        return instance;
    }

    public final LocationFix getLastFix()
    {
        // Reads from the singleton's engine, whatever instance this is called on.
        return Tracker.getInstance().engine.readyResult;
    }

    public final void updateLocation(PointListener listener, int minInterval, int interval, int timeout)
    {
        engine.schedule(listener, minInterval, interval, timeout);
    }

    public final int getState()
    {
        return engine.updateMode;
    }

    public final int getParserStatus()
    {
        return parser.sentenceCount;
    }

    public static void start(InputStream input, OutputStream output) throws IOException
    {
        // A null input is rejected before any state changes.
        if (input == null)
            throw new NullPointerException();

        Tracker tracker = Tracker.getInstance();
        LocationService.setProvider(tracker);

        // Stopping first closes the old streams; the old reader then finds the static input
        // replaced or null and leaves the new streams open.
        if (Tracker.isRunning())
            Tracker.stop();

        Tracker.input = input;
        Tracker.output = output;

        // Engine mode 2 on start; closeStreams sets 3 and a valid RMC fix sets 1.
        tracker.engine.setUpdateMode(2);
        Tracker.running = true;

        // read the input in the background
        tracker.startReaderThread();
    }

    public static boolean isRunning()
    {
        return running;
    }

    public static void stop()
    {
        running = false;
        closeStreams();

        // getInstance never returns null, so this always passes a null listener with -1 timings to
        // the engine.
        if (Tracker.getInstance() != null)
            Tracker.getInstance().updateLocation(null, -1, -1, -1);
    }

    private static void closeStreams()
    {
        Tracker.getInstance().engine.setUpdateMode(3);
        Tracker.running = false;

        if (Tracker.input != null)
        {
            // Close errors are ignored; both fields are nulled either way.
            try { Tracker.input.close(); } catch (IOException e) {}
        }

        if (Tracker.output != null)
        {
            try { Tracker.output.close(); } catch (IOException e) {}
        }

        Tracker.input = null;
        Tracker.output = null;
    }

    private void startReaderThread()
    {
        Thread thread = new Thread()
        {
            public final void run() { readLoop(); }
        };

        thread.start();
    }

    /**
     * Collects characters up to and including '\n' and parses the whole line. A failure while
     * parsing or handling one line is swallowed, so one bad line does not end the loop. A
     * NullPointerException means another thread nulled the input and ends the loop quietly. The
     * finally block closes the streams however the loop ends, unless a new session has replaced
     * the input this loop read.
     */
    private void readLoop()
    {
        int c = -1;
        StringBuffer buffer = new StringBuffer();
        // Kept locally so the finally block can tell whether a newer session owns the static
        // streams.
        InputStream source = input;

        try
        {
            while (true)
            {
                if ((c = source.read()) == -1) break;
                // Checked after each read, so a stop ends the loop at the next character received.
                if (!running) break;
                // Each byte becomes one char, which suits the ASCII text of NMEA.
                buffer.append((char)c);

                if (c == '\n')
                {
                    // parse returns the sentence type that selects the handler.
                    try { handleCommand(parser.parse(buffer.toString())); }
                    catch (Throwable e) {}

                    // clear the buffer
                    buffer.delete(0, buffer.length());
                }
            }
        }
        catch (NullPointerException e)
        {
        }
        catch (IOException e)
        {
            System.out.println(e.getMessage());
        }
        catch (Throwable e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (input == source)
                closeStreams();
        }
    }

    private void handleCommand(int command)
    {
        switch (command)
        {
            case NmeaParser.GGA: commandFix(); break;
            case NmeaParser.GSA: commandSatellites(); break;
            case NmeaParser.RMC: commandEstimate(); break;
            // GSV and unknown types need no action here.
            case NmeaParser.GSV: break;
        }
    }

    private void commandFix()
    {
        // The previous fix is delivered only if RMC has not already done so; e.g. GGA, RMC, GGA
        // delivers the first fix once, while GGA, GGA delivers it at the second GGA.
        if (engine.latestResult != fix)
            engine.onResult(fix);

        fix = new LocationFix();
        // Accuracy is set through AccuracyPosition, so the fix's coordinates must be of that type.
        AccuracyPosition coordinates = (AccuracyPosition)fix.coordinates;

        coordinates.setLatitude(parser.latitude);
        coordinates.setLongitude(parser.longitude);
        coordinates.altitude = parser.altitude;
        coordinates.setHorizontalAccuracy(parser.getHorizontalError());
        coordinates.setVerticalAccuracy(parser.getVerticalError());
        // The timestamp is the local clock when the line is parsed.
        fix.timestamp = System.currentTimeMillis();
        fix.valid = parser.valid;
    }

    /**
     * Builds satellite data only on the last message of a group. The result is published with a
     * single assignment, so readers of satellites never see a partly filled object.
     */
    private void commandSatellites()
    {
        if (parser.lastMessage)
        {
            SatelliteInfo info = new SatelliteInfo(parser.totalSatellites);
            info.fixFlags = parser.fixFlags;
            int[] ids = parser.getSatelliteIds();

            // Slot i is filled from ids[i], in the order the parser lists them.
            for (int i = 0; i < ids.length; i++)
            {
                int id = ids[i];
                int azimuth = parser.getAzimuth(id);

                info.setSatellite(i, id, parser.getElevation(id),
                    azimuth, parser.getSnr(id), parser.isUsed(id));
            }

            info.setDop(parser.pdop, parser.hdop, parser.vdop);
            satellites = info;
        }
    }

    private void commandEstimate()
    {
        // An RMC before any GGA starts the fix itself.
        if (fix == null)
            fix = new LocationFix();

        Coordinate coordinates = fix.coordinates;

        coordinates.setLatitude(parser.latitude);
        coordinates.setLongitude(parser.longitude);
        fix.speed = parser.speed;
        fix.course = parser.course;
        fix.timestamp = System.currentTimeMillis();
        fix.valid = parser.valid;

        // RMC always delivers the current fix, so the next GGA sees it as latestResult and does
        // not send it again.
        engine.onResult(fix);

        // Valid fixes switch the engine to mode 1, invalid ones back to mode 2.
        if (fix.valid)
            engine.setUpdateMode(1);
        else
            engine.setUpdateMode(2);
    }

}
