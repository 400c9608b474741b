/*
 * Checked exception that carries a string error code beside its message. NativeMediaContract
 * passes that code on through ErrorHelper when a store call fails.
 */
package unnamed;

public final class MediaStorageException extends Exception {
    public final String code;

    public MediaStorageException(String code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
    }

    public MediaStorageException(String code, String message) {
        super(message);
        this.code = code;
    }
}
