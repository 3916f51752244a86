// Hands "btspp:" URLs opened through MicroEmulator's Connector over to BlueCove (JSR-82):
// MicroEmulator's Connector.open loads this class as the "btspp" protocol handler, and it opens
// the URL with BlueCove's own connector on the Bluetooth stack BlueCove runs (with bluecove-emu,
// -Dbluecove.stack=emulator).
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
