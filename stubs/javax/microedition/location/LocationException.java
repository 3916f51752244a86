// Stand-in for the phone's JSR-179 location API: the exception a provider throws.
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}
