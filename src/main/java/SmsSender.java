/*
 * Sends SMS text messages through the wireless messaging API and lazily provides a contact list
 * from one shared instance. sendSms is static and does not need the instance, while getStore loads
 * the contact list on its first call.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends text messages.
 */
public final class SmsSender 
{

    /**
     * The only existing instance.
     */
    private static SmsSender instance = new SmsSender();
    

    /**
     * The lazily loaded contact list.
     */
    private ContactList store = null;

    
    /**
     * Creates a new instance.
     */
    
    private SmsSender()
    {
    }

    
    /**
     * Returns the only instance of this class.
     */
    public static SmsSender getInstance()
    {
        return instance;
    }

    
    public static void sendSms(String destinationAddress, String messageText) throws IOException
    {
        MessageConnection connection = null;
        
        try {
            connection = (MessageConnection)Connector.open("sms://" + destinationAddress);
            TextMessage smsMessage = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
            smsMessage.setPayloadText(messageText);
            connection.send(smsMessage);
            connection.close();
        }
        catch (Throwable e) {
            // On any failure the connection is closed if it was opened, and close errors are
            // ignored. The failure is then rethrown as an IOException that carries only the
            // original message.
            if (connection != null) {
                try { connection.close(); } catch (IOException ignore) {}
            }
            throw new IOException(e.getMessage());
        }
    }


    public final ContactList getStore()
    {
        // The contact list is created and loaded on the first call only. Later calls return the
        // same object.
        if (store == null) {
            store = new ContactList();
            store.loadContacts();
        }
        
        return store;
    }
    
}
