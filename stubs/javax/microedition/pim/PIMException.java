// Stand-in for the phone's JSR-75 PIM API: the exception PIM calls throw.
package javax.microedition.pim;

public class PIMException extends Exception {
    public PIMException(String message) {
        super(message);
    }
}
