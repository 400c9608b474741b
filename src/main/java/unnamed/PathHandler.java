package unnamed;

public final class PathHandler {
    public final String domain;
    public final AssetHandler handler;
    public final String pathPrefix;

    /**
     * The prefix must start and end with '/': "/assets/" and "/" pass, while "assets/" and
     * "/assets" are rejected. The domain is always appassets.androidplatform.net.
     */
    public PathHandler(String str, AssetHandler assetHandler) {
        if (str.isEmpty() || str.charAt(0) != '/') {
            ErrorHelper.illegalArgument("Path should start with a slash '/'.");
            throw null;
        } else if (!str.endsWith("/")) {
            ErrorHelper.illegalArgument("Path should end with a slash '/'");
            throw null;
        } else {
            this.domain = "appassets.androidplatform.net";
            this.pathPrefix = str;
            this.handler = assetHandler;
        }
    }
}
