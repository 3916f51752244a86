// Stand-in for a GPS receiver on the phone's serial port: MicroEmulator's
// Connector.open("comm:COM1;baudrate=4800") loads this class as the "comm" protocol handler.
// The port's data come from the file named by the system property "comm.<PORT>"
// (e.g. -Dcomm.COM1=/path/nmea.txt): its lines are served one about every 100 ms, as a receiver
// would send them, and the stream ends at the end of the file. What the program writes to the
// port is discarded. The ports offered are listed with -Dmicroedition.commports=COM1.
// A source "socket://host:port" instead links the port both ways to that TCP address (a serial
// cable to a computer, e.g. the stream provider stand-in standin.StreamProvider).
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.StreamConnection;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String port = name.substring("comm:".length());
        if (port.indexOf(';') >= 0) {
            port = port.substring(0, port.indexOf(';'));
        }
        String source = System.getProperty("comm." + port);
        if (source == null) {
            throw new ConnectionNotFoundException("no source for port " + port
                    + " (set -Dcomm." + port + "=<file>)");
        }
        if (source.startsWith("socket://")) {
            int colon = source.lastIndexOf(':');
            java.net.Socket socket = new java.net.Socket(source.substring("socket://".length(), colon),
                    Integer.parseInt(source.substring(colon + 1)));
            return new Port(socket.getInputStream(), socket.getOutputStream());
        }
        return new Port(new PacedInput(new FileInputStream(source)), null);
    }

    /** Hands out the file's bytes, pausing after each line. */
    static class PacedInput extends InputStream {
        private final InputStream in;
        private boolean lineEnded;
        private volatile boolean closed;

        PacedInput(InputStream in) {
            this.in = in;
        }

        public int read() throws IOException {
            if (lineEnded) {
                lineEnded = false;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new IOException("interrupted");
                }
            }
            if (closed) {
                return -1;
            }
            int c = in.read();
            lineEnded = c == '\n';
            return c;
        }

        public void close() throws IOException {
            closed = true;
            in.close();
        }
    }

    static class Port implements StreamConnection {
        private final InputStream input;
        private final OutputStream output;

        Port(InputStream input, OutputStream output) {
            this.input = input;
            this.output = output;
        }

        public InputStream openInputStream() {
            return input;
        }

        public DataInputStream openDataInputStream() {
            return new DataInputStream(input);
        }

        public OutputStream openOutputStream() {
            if (output != null) {
                return output;
            }
            return new OutputStream() {
                public void write(int b) {
                }
            };
        }

        public DataOutputStream openDataOutputStream() {
            return new DataOutputStream(openOutputStream());
        }

        public void close() throws IOException {
            input.close();
            if (output != null) {
                output.close();
            }
        }
    }
}
