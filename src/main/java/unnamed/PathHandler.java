package unnamed;

public final class PathHandler {
    public final String authority;
    public final AssetHandler handler;
    public final String path;

    /**
     * The prefix must start and end with '/': "/assets/" and "/" pass, while "assets/" and
     * "/assets" are rejected. The authority is always appassets.androidplatform.net.
     */
    public PathHandler(String path, AssetHandler assetHandler) {
        if (path.isEmpty() || path.charAt(0) != '/') {
            ErrorHelper.illegalArgument("Path should start with a slash '/'.");
            throw null;
        } else if (!path.endsWith("/")) {
            ErrorHelper.illegalArgument("Path should end with a slash '/'");
            throw null;
        } else {
            this.authority = "appassets.androidplatform.net";
            this.path = path;
            this.handler = assetHandler;
        }
    }
}
