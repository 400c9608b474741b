package unnamed;

/**
 * Value key of a resumable asset in which id, content type, size and SHA-256 all take part in
 * equality. A new size or digest gives a different key. No field may be null, since equals and
 * hashCode dereference all of them.
 */
public final class ResourceKey {
    public final String sha256;
    public final long size;
    public final String id;
    public final String contentType;

    public ResourceKey(String id, String contentType, long size, String sha256) {
        this.id = id;
        this.contentType = contentType;
        this.size = size;
        this.sha256 = sha256;
    }

    @Override
    public final boolean equals(Object other) {
        if (!(other instanceof ResourceKey)) {
            return false;
        }
        ResourceKey resourceKey = (ResourceKey) other;
        return this.id.equals(resourceKey.id) && this.contentType.equals(resourceKey.contentType) && this.size == resourceKey.size && this.sha256.equals(resourceKey.sha256);
    }

    @Override
    public final int hashCode() {
        int hash = this.id.hashCode() * 31;
        hash = (this.contentType.hashCode() + hash) * 31;
        hash = (Long.valueOf(this.size).hashCode() + hash) * 31;
        return this.sha256.hashCode() + hash;
    }
}
