package unnamed;

/**
 * How a local media request is answered: not handled, refused with a status, or served from the
 * asset path with the accepted Range header.
 */
public final class AssetRequestResult {
    public final boolean handled;
    public final boolean serve;
    public final int statusCode;
    public final String statusMessage;
    public final String assetPath;
    public final String range;

    public AssetRequestResult(boolean handled, boolean serve, int statusCode, String statusMessage, String assetPath, String range) {
        this.handled = handled;
        this.serve = serve;
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
        this.assetPath = assetPath;
        this.range = range;
    }
}
