/**
 * Checked exception for an HTTP or proxy answer that carries no data (404).
 */
public class HttpException extends Exception {
    public HttpException(String message) {
        super(message);
    }
}
