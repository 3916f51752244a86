import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * StorageFacade gives static access to functions of the tracker.
 * 
 */

public final class StorageFacade
{
	/**
	 * Hides the constructor of facade class
	 */
	private StorageFacade()
	{
		// Never instantiated. Every member is static and forwards to Tracker; this class holds no
		// state.
		super();
	}

	/**
	 * Start the tracker on the given streams.
	 * 
	 * @param input to read from
	 * @param output to the device, may be null
	 * @throws IOException thrown on problems while starting
	 */
	public static void start(final InputStream input, final OutputStream output) throws IOException
	{
		Tracker.start(input, output);
	}

	/**
	 * Check whether the tracker is running.
	 */
	public static boolean isOpen()
	{
		return Tracker.isRunning();
	}

	public static void close()
	{
		Tracker.stop();
	}

	public static SatelliteInfo getSatellites()
	{
		// Returns the tracker instance's satellites field directly; no copy is made here.
		return Tracker.getInstance().satellites;
	}

	public static int getParserStatus()
	{
		// The value is whatever the tracker's parser status is.
		return Tracker.getInstance().getParserStatus();
	}
}
