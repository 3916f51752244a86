// Stand-in for the phone's JSR-120 messaging API: a message (the program only names the type).
package javax.wireless.messaging;

public interface Message {
}
