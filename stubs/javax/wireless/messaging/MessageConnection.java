// Stand-in for the phone's JSR-120 messaging API: a connection that sends messages. Opened with
// Connector.open("sms://<number>"); the stand-in's handler is org.microemu.cldc.sms.Connection.
package javax.wireless.messaging;

import java.io.IOException;

public interface MessageConnection extends javax.microedition.io.Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
