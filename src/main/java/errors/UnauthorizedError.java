package errors;

/**
 * Thrown when an identity can't be used to authenticate, e.g. one without a token.
 */
public class UnauthorizedError extends Exception {
    /**
     * Checked, so callers of createSocketIoSubscription must handle it.
     */
    public UnauthorizedError(String message) {
        super(message);
    }
}
