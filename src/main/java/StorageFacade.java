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
	 * Copy the given source stream to the destination stream.
	 * 
	 * @param source to copy from
	 * @param destination to copy to
	 * @throws IOException thrown on problems while copying
	 */
	public static void copyStream(final InputStream source, final OutputStream destination) throws IOException
	{
		Tracker.start2(source, destination);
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

	public static SatelliteInfo getSettings()
	{
		// Returns the tracker instance's track field directly; no copy is made here.
		return Tracker.getInstance().track;
	}

	public static int getRecordCount()
	{
		// The value is whatever the tracker's parser status is.
		return Tracker.getInstance().getParserStatus();
	}
}
