package unnamed;

/**
 * A value failed validation; the message says which rule it broke.
 */
public final class ValidationException extends Exception {
    public ValidationException(String message) {
        super(message);
    }
}
