// Stand-in for a Bluetooth GPS receiver: a device on BlueCove's emulated Bluetooth stack
// (bluecove-emu) that offers a serial-port (SPP) service named "GPS" and sends the lines of an
// NMEA data file to the phone that connects, one line about every 100 ms. At the end of the file
// it stays connected and silent until the phone closes the link; then it waits for the next
// connection, which gets the file again from its start.
//
// It runs in the program's JVM, on a Bluetooth stack of its own; the program's threads keep
// another one, and both stacks meet in bluecove-emu's in-process device manager (no network).
// Started with the data file either
//   - from a test: standin.BluetoothGps.start(file) before the program starts, or
//   - as the main class: it starts the device from -Dbtgps.file=FILE and then runs
//     MicroEmulator's org.microemu.app.Main with the same arguments
//     (mvn compile exec:exec -Dmicroemu.main=standin.BluetoothGps -Djvm.args=-Dbtgps.file=FILE).
package standin;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.UUID;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.MicroeditionConnector;

public final class BluetoothGps implements Runnable {
    private final String file;

    private BluetoothGps(String file) {
        this.file = file;
    }

    public static void main(String[] args) throws Exception {
        start(System.getProperty("btgps.file"));
        org.microemu.app.Main.main(args);
    }

    /** Starts the device; the program's Bluetooth calls then run on the emulated stack too. */
    public static void start(String file) throws BluetoothStateException {
        System.setProperty("bluecove.stack", "emulator");
        // port 0: bluecove-emu's device manager in this JVM, without RMI
        System.setProperty("bluecove.emu.rmiRegistryPort", "0");
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        EmulatorTestsHelper.runNewEmulatorStack(new BluetoothGps(file));
    }

    public void run() {
        try {
            StreamConnectionNotifier service = (StreamConnectionNotifier) MicroeditionConnector.open(
                    "btspp://localhost:" + new UUID(0x1101L).toString() + ";name=GPS");
            while (true) {
                StreamConnection link = service.acceptAndOpen();
                try {
                    send(link.openOutputStream());
                    // stays connected until the phone closes the link
                    InputStream in = link.openInputStream();
                    while (in.read() != -1) {
                    }
                } catch (IOException e) {
                    // the phone went away
                }
                link.close();
            }
        } catch (Exception e) {
            System.err.println("btgps: " + e);
        }
    }

    private void send(OutputStream out) throws IOException {
        BufferedReader lines = new BufferedReader(new InputStreamReader(new FileInputStream(file), "US-ASCII"));
        try {
            String line;
            while ((line = lines.readLine()) != null) {
                out.write((line + "\r\n").getBytes("US-ASCII"));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            throw new IOException("interrupted");
        } finally {
            lines.close();
        }
    }
}
