/**
 * Checked exception for navigation errors, with or without a message.
 */
public final class NavigationException extends Exception {
    public NavigationException() {
    }
    public NavigationException(String message) {
        super(message);
    }
}
