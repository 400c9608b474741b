package unnamed;

import java.io.ByteArrayInputStream;

/**
 * Stages one asset into the durable store from a media opener. Failures come out as
 * AssetLoadException that carries the error code, and whose cause is the
 * BridgeException when the transport failed.
 */
public final class MediaStreamer {
    public final DurableMediaStore store;

    public MediaStreamer(DurableMediaStore store) {
        this.store = store;
    }

    /** Reuses a stored object for the asset, else downloads the whole body, which must be a 200. */
    public final GenerationAsset fetchMedia(GenerationAsset asset, MediaOpener opener, NativeRequest cancellation) throws AssetLoadException {
        try {
            GenerationAsset existing = store.reuseExistingAsset(asset.id, asset.contentType, asset.size, asset.sha256, asset.md5);
            if (existing != null) {
                return existing;
            }
            cancellation.throwIfCancelled();
            try (MediaResponse response = opener.open()) {
                requireStatus(response, 200);
                return store.stageNewMedia(asset.id, asset.contentType, asset.size, asset.sha256, asset.md5, response.body);
            }
        } catch (MediaStorageException e) {
            throw new AssetLoadException(e.code, e.getMessage(), e);
        } catch (BridgeException e) {
            throw new AssetLoadException(e.code, e.getMessage(), e);
        }
    }

    /**
     * Continues from the bytes already durable: the whole body from offset 0, else a 206 range
     * from the resume offset.
     */
    public final GenerationAsset fetchResumableMedia(GenerationAsset asset, ModernMediaFetcher fetcher, NativeRequest cancellation) throws AssetLoadException {
        try {
            long offset = store.getResumeOffset(asset.id, asset.contentType, asset.size, asset.sha256);
            if (offset == asset.size) {
                return store.resumeStaging(asset.id, asset.contentType, asset.size, asset.sha256, offset, new ByteArrayInputStream(new byte[0]));
            }
            cancellation.throwIfCancelled();
            try (MediaResponse response = offset == 0 ? fetcher.open() : fetcher.fetchRange(offset)) {
                requireStatus(response, offset == 0 ? 200 : 206);
                return store.resumeStaging(asset.id, asset.contentType, asset.size, asset.sha256, offset, response.body);
            }
        } catch (MediaStorageException e) {
            throw new AssetLoadException(e.code, e.getMessage(), e);
        } catch (BridgeException e) {
            throw new AssetLoadException(e.code, e.getMessage(), e);
        }
    }

    private static void requireStatus(MediaResponse response, int expected) throws AssetLoadException {
        // A legacy server reports failures in an "error" header, which MediaResponse keeps.
        if (response.statusCode != expected || response.errorHeader != null) {
            throw new AssetLoadException("MEDIA_HTTP_STATUS", "The media server did not deliver the asset.");
        }
    }
}
