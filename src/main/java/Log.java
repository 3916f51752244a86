/**
 * A process-wide logger, reached through getInstance, that prints each message to standard output
 * with a running number and keeps the last message. formatLast pairs the count of messages so far
 * with the last message, so after one message it reads "1: " plus that message.
 */
public final class Log {
    private int count = 0;
    private boolean enabled = true;
    private static Log instance = null;
    private String lastMessage = "Empty";
    
    public static synchronized Log getInstance() {
    	if (instance == null) {
        	instance = new Log();
        }
        return instance;
    }
    
    public final String formatLast() {        
        return count + ": " + lastMessage;
    }
    
    public final void log(String message) {
        if (enabled) {
            lastMessage = message;
            System.out.println(count + ": " + message);
            count ++;
        }
    }

    public final String toString() {
        return formatLast();
    }	
}
