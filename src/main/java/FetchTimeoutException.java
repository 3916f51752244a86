/**
 * Checked exception for a position source that is missing, failed or timed out.
 */
public class FetchTimeoutException extends Exception {
    public FetchTimeoutException() {
    }
    public FetchTimeoutException(String message) {
        super(message);
    }
}
