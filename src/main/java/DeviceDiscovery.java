import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

/**
 * This class handles the discovery process on the Bluetooth connection. It finds and retrieves 
 * devices supported by the SPP (Serial Port Profile).
 */
public final class DeviceDiscovery implements DiscoveryListener
{
	private DiscoveryAgent agent; // discover device on bluetooth connection.
	
	private RemoteDevice[] devices; // a list of found devices.
	private Enumeration pendingDevices; // devices that are waiting to be searched for services.
	private Vector services; // services found on devices.
	private int transactionId; // service discovery specific id used to cancel discovery.
	
	private final BluetoothDeviceList owner; // the list that uses the discovery and its results.
	
	private boolean inquiring; // discovering the available devices.
	private boolean searchingServices; // discovering the services of a device.
	
	/**
	 * Create a new <code>DeviceDiscovery</code> for the specified device list.
	 * @param owner The device list that uses this discovery object and its results.
	 */
	public DeviceDiscovery(BluetoothDeviceList owner) throws Exception
	{
		this.owner = owner;
		
		this.agent = null;
		this.devices = null;
		this.pendingDevices = null;
		this.services = null;
		this.inquiring = false;
		this.searchingServices = false;
		
		try
		{
			LocalDevice local = LocalDevice.getLocalDevice();
			local.setDiscoverable(DiscoveryAgent.GIAC);
			
			this.agent = local.getDiscoveryAgent();
		}
		catch (Exception e)
		{
			// The cause is replaced by this message, which the list shows as the error text.
			throw new Exception("Bluetooth not supported");
		}
	}
	
	/**
	 * Start discovery of Bluetooth devices on the connection.
	 */
	public void startInquiry() throws Exception
	{
		try
		{
			// Results of an earlier search are cleared so that service indices start from zero
			// again.
			if (services == null)
				services = new Vector();
			else
				services.removeAllElements();
			
			// Set before the asynchronous inquiry starts, so that cancel() can stop it.
			inquiring = true;
			agent.startInquiry(DiscoveryAgent.GIAC, this);
		}
		catch (Exception e)
		{
			throw new Exception("Inquiry failed");
		}
	}
	
	/**
	 * Start discovery of Bluetooth services of a remote device.
	 * @param device The remote device to search for services.
	 */
	private void searchServices(RemoteDevice device) throws BluetoothStateException
	{
		searchingServices = true;
		
		// 0x1101 is the short UUID of the Serial Port Profile service class.
		transactionId = agent.searchServices(null, 
											 new UUID[]{ new UUID(0x1101L)},
											 device,
											 this);
	}
	
	/**
	 * Cancel a previously started connection inquiry or service search. This function does nothing
	 * when no request is in place.
	 */
	public void cancel()
	{
		// Only one of the two runs at a time: inquiring is cleared in inquiryCompleted before the
		// first service search starts.
		if (inquiring)
			agent.cancelInquiry(this);
		else if (searchingServices)
			agent.cancelServiceSearch(transactionId);
	}
	
	/**
	 * Retrieve the connection URL of a found service.
	 * @param index The index of the service
	 */
	public String getServiceUrl(int index)
	{
		ServiceRecord service = (ServiceRecord) services.elementAt(index);
		// No authentication or encryption is requested, and false lets either side be master.
		return service.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
	}
	
	
	/**
	 * Devices are not collected here; the cached list is read once the inquiry completes.
	 */
	public void deviceDiscovered(RemoteDevice dev, DeviceClass device_class)
	{
	}

	public void inquiryCompleted(int inquiry_result)
	{
		inquiring = false;
		switch (inquiry_result)
		{
			case DiscoveryListener.INQUIRY_COMPLETED:
				// CACHED lists the devices found by inquiries and may return null when there are
				// none.
				devices = agent.retrieveDevices(DiscoveryAgent.CACHED);
				if (devices != null && devices.length != 0)
				{
					Vector devices_vector = new Vector();
					for (int i=0; i<devices.length; ++i)
					{
						devices_vector.addElement(devices[i]);
					}
					
					// Devices are searched one at a time. Each serviceSearchCompleted takes the
					// next one from this enumeration.
					pendingDevices = devices_vector.elements();
					try
					{
						searchServices((RemoteDevice) pendingDevices.nextElement());
					}
					catch (BluetoothStateException bex)
					{
						reportError(bex.getMessage());
					}
				}
				else
					reportDevices(null);
				break;
				
			case DiscoveryListener.INQUIRY_TERMINATED:
				// A cancelled inquiry ends with a warning, and no service search runs.
				reportWarning("Inquiry terminated");
				break;
				
			case DiscoveryListener.INQUIRY_ERROR:
				reportError("Inquiry error");
				break;
				
			default:
				break;
		}
	}

	public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
		for (int i=0; i<servRecord.length; ++i)
			services.addElement(servRecord[i]);
	}

	public void serviceSearchCompleted(int transID, int respCode)
	{
		searchingServices = false;
		// The next device is searched whatever respCode says, so a failed or cancelled search on
		// one device still moves on.
		if (pendingDevices.hasMoreElements())
		{
			try
			{
				searchServices((RemoteDevice) pendingDevices.nextElement());
				return;
			}
			catch (BluetoothStateException bex)
			{
				reportError(bex.getMessage());
			}
		}
		else
		{
			// One entry per service record, so a device offering several matching services appears
			// several times. The list index then matches getServiceUrl.
			String[] devices = new String[services.size()];
			for (int i=0; i<devices.length; ++i)
			{
				ServiceRecord serv = (ServiceRecord) services.elementAt(i);
				try
				{
					// Ask the device for its name first, then fall back to the cached name, and
					// finally to the error message as the label.
					devices[i] = serv.getHostDevice().getFriendlyName(true);
				}
				catch (IOException e)
				{
					try
					{
						devices[i] = serv.getHostDevice().getFriendlyName(false);
					}
					catch (IOException ex)
					{
						devices[i] = ex.getMessage();
					}
				}
			}
			reportDevices(devices);
		}
	}
	
	/**
	 * Report to the owner of the discovery that a warning occurred.
	 */
	private void reportWarning(String msg)
	{
		BluetoothDeviceList.showWarningOn(owner, msg);
	}
	
	/**
	 * Report to the owner of the discovery that an error occurred.
	 */
	private void reportError(String msg)
	{
		BluetoothDeviceList.showErrorOn(owner, msg);
	}
	
	/**
	 * Report to the owner of the discovery the devices that have been found.
	 */
	private void reportDevices(String[] devices)
	{
		BluetoothDeviceList.showDevicesOn(owner, devices);
	}
}
