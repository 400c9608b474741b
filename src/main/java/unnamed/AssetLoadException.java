package unnamed;

/**
 * Carries the asset path separately from the message text.
 */
public final class AssetLoadException extends Exception {
    public final String assetPath;

    public AssetLoadException(String str, String str2) {
        super(str2);
        this.assetPath = str;
    }

    public AssetLoadException(String str, String str2, Exception exc) {
        super(str2, exc);
        this.assetPath = str;
    }
}
