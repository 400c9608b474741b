package unnamed;

/**
 * Carries the error code separately from the message text.
 */
public final class AssetLoadException extends Exception {
    public final String code;

    public AssetLoadException(String code, String message) {
        super(message);
        this.code = code;
    }

    public AssetLoadException(String code, String message, Exception cause) {
        super(message, cause);
        this.code = code;
    }
}
