// Stand-in for the phone's SMS sending (JSR-120): MicroEmulator's Connector.open("sms://...")
// loads this class as the "sms" protocol handler. Sending a text message appends one line
//   address<TAB>text
// to the outbox file named by the system property "sms.outbox" (default ./sms-outbox.txt),
// UTF-8, with backslash, newline and carriage return in the text written as \\, \n and \r.
// A URL with no address ("sms://") is refused with IllegalArgumentException, as a phone does.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String address = name.substring("sms://".length());
        if (address.length() == 0) {
            throw new IllegalArgumentException("Missing destination address: " + name);
        }
        return new Outbox(address);
    }

    static class Text implements TextMessage {
        String text = "";

        public void setPayloadText(String data) {
            text = data;
        }
    }

    static class Outbox implements MessageConnection {
        private final String address;

        Outbox(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("unsupported message type: " + type);
            }
            return new Text();
        }

        public void send(Message message) throws IOException {
            String text = ((Text) message).text;
            StringBuffer line = new StringBuffer(address).append('\t');
            for (int i = 0; text != null && i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '\\') {
                    line.append("\\\\");
                } else if (c == '\n') {
                    line.append("\\n");
                } else if (c == '\r') {
                    line.append("\\r");
                } else {
                    line.append(c);
                }
            }
            line.append('\n');
            String path = System.getProperty("sms.outbox", "sms-outbox.txt");
            Writer out = new OutputStreamWriter(new FileOutputStream(path, true), "UTF-8");
            try {
                out.write(line.toString());
            } finally {
                out.close();
            }
        }

        public void close() {
        }
    }
}
