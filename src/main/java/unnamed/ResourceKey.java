package unnamed;

/**
 * Value key in which host, path, expiry and ETag all take part in equality. A new expiresAt or
 * ETag gives a different key. No field may be null, since equals and hashCode dereference all of
 * them.
 */
public final class ResourceKey {
    public final String etag;
    public final long expiresAt;
    public final String host;
    public final String path;

    public ResourceKey(String str, String str2, long j, String str3) {
        this.host = str;
        this.path = str2;
        this.expiresAt = j;
        this.etag = str3;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ResourceKey)) {
            return false;
        }
        ResourceKey resourceKey = (ResourceKey) obj;
        return this.host.equals(resourceKey.host) && this.path.equals(resourceKey.path) && this.expiresAt == resourceKey.expiresAt && this.etag.equals(resourceKey.etag);
    }

    @Override
    public final int hashCode() {
        int hash = this.host.hashCode() * 31;
        hash = (this.path.hashCode() + hash) * 31;
        hash = (Long.valueOf(this.expiresAt).hashCode() + hash) * 31;
        return this.etag.hashCode() + hash;
    }
}
