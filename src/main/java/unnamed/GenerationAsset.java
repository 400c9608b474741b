package unnamed;

/**
 * One media asset of a generation: its id, content type, size and digests. md5 is null when the
 * asset has no legacy digest.
 */
public final class GenerationAsset {
    public final String id;
    public final String contentType;
    public final long size;
    public final String sha256;
    public final String md5;

    public GenerationAsset(String id, String contentType, long size, String sha256, String md5) {
        this.id = id;
        this.contentType = contentType;
        this.size = size;
        this.sha256 = sha256;
        this.md5 = md5;
    }
}
