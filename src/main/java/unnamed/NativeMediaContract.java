/*
 * Checks JSON requests against a fixed media contract and turns asset descriptors into
 * GenerationAsset objects. The work then goes to DurableMediaStore for activating, confirming,
 * rolling back and discarding, or to MediaStreamer for staging. Results are serialized back as
 * JSON tagged with contractVersion 1. Each operation that touches storage first passes through
 * getStore, which fails when the store is missing or failed to open. Store errors are re-raised
 * with their own code, while JSONException is wrapped in IllegalStateException.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NativeMediaContract {
    /**
     * Lowercase type/subtype, each starting with a letter or digit. "image/png" matches, and so
     * does "image/svg+xml", which the type sets below still reject.
     */
    public static final Pattern CONTENT_TYPE_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9!#$&^_.+-]*/[a-z0-9][a-z0-9!#$&^_.+-]*$");

    public static final HashSet IMAGE_TYPES = new HashSet(Arrays.asList("image/gif", "image/jpeg", "image/png", "image/webp"));
    public static final HashSet VIDEO_TYPES = new HashSet(Arrays.asList("video/mp4", "video/webm"));

    /**
     * Video types appear here as well as in VIDEO_TYPES, so resumable staging and activation
     * accept both audio and video.
     */
    public static final HashSet PLAYABLE_TYPES = new HashSet(Arrays.asList("audio/mpeg", "audio/ogg", "video/mp4", "video/webm"));

    public final LegacyHttpBridge legacyHttp;
    public final DurableMediaStore durableStore;
    /**
     * A non-null error makes getStore fail even when durableStore is set.
     */
    public final MediaStorageException storageError;
    /**
     * Null when there is no store. Each staging method calls getStore before using it, so a null
     * transport is reached only after getStore has reported the store unavailable.
     */
    public final MediaStreamer transport;

    public NativeMediaContract(
        LegacyHttpBridge legacyHttp,
        DurableMediaStore durableStore,
        MediaStorageException storageError
    ) {
        this.legacyHttp = legacyHttp;
        this.durableStore = durableStore;
        this.storageError = storageError;
        this.transport = durableStore == null ? null : new MediaStreamer(durableStore);
    }

    /**
     * generationId comes from the generation's context and the asset list from its preferences,
     * including per-asset playback URLs.
     */
    public static JSONObject generationToJson(PlayerConfigStore generation, boolean activationPending) throws JSONException, MediaStorageException {
        JSONObject result = new JSONObject();
        result.put("contractVersion", 1);
        result.put("active", true);
        result.put("generationId", generation.context);
        result.put("assets", assetsToJson(generation));
        result.put("activationPending", activationPending);
        return result;
    }

    /**
     * A missing legacyMd5 is written as JSONObject.NULL, because org.json drops a key that is put
     * with a Java null. The key is therefore always present. JSONException is wrapped so callers
     * need not declare it.
     */
    public static JSONObject assetToJson(GenerationAsset asset) {
        JSONObject result = new JSONObject();
        try {
            result.put("assetId", asset.id);
            result.put("contentType", asset.contentType);
            result.put("size", asset.size);
            result.put("sha256", asset.sha256);
            result.put("legacyMd5", asset.md5 == null ? JSONObject.NULL : (Object) asset.md5);
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static BridgeException contractError(String message) {
        return new BridgeException("INVALID_MEDIA_CONTRACT", message);
    }

    /**
     * Matches exact strings and prefixes with no case folding, so "Image/PNG" gives false. Every
     * video/ type passes. An image/ type passes unless it contains svg, xml or html, so
     * "image/png" gives true and "image/svg+xml" gives false. Any other type passes only if it is
     * a listed audio or font type or application/octet-stream.
     */
    public static boolean isInlineContentType(String rawContentType) {
        if (rawContentType == null) {
            return false;
        }
        if (rawContentType.startsWith("video/")) {
            return true;
        }
        if ("audio/mpeg".equals(rawContentType) ||
            "audio/ogg".equals(rawContentType) ||
            "font/otf".equals(rawContentType) ||
            "font/sfnt".equals(rawContentType) ||
            "font/ttf".equals(rawContentType) ||
            "font/woff".equals(rawContentType) ||
            "font/woff2".equals(rawContentType)) {
            return true;
        }
        if (rawContentType.startsWith("image/")) {
            // SVG and similarly active image variants are excluded.
            return !rawContentType.contains("svg") &&
                !rawContentType.contains("xml") &&
                !rawContentType.contains("html");
        }
        return "application/octet-stream".equals(rawContentType);
    }

    /**
     * Trims and lowercases before checking, so " Image/PNG " becomes "image/png". Both image and
     * playable types pass here. The value must be non-null; callers pass the result of
     * requireString.
     */
    public static String normalizeContentType(String value) throws BridgeException {
        String contentType = value.trim().toLowerCase(Locale.ROOT);
        if (!CONTENT_TYPE_PATTERN.matcher(contentType).matches() ||
            (!IMAGE_TYPES.contains(contentType) && !PLAYABLE_TYPES.contains(contentType))) {
            throw contractError("The prepared native media content type is invalid.");
        }
        return contentType;
    }

    /**
     * Returns null when the field is absent or JSON null. When the field is present it must be a
     * non-blank string, returned untrimmed; a number or "  " raises a contract error.
     */
    public static String optionalString(String fieldName, JSONObject source) throws BridgeException {
        if (!source.has(fieldName) || source.isNull(fieldName)) {
            return null;
        }
        Object value = source.opt(fieldName);
        if (value instanceof String) {
            String string = (String) value;
            if (!string.trim().isEmpty()) {
                return string;
            }
        }
        throw contractError("An optional native media string is invalid.");
    }

    /**
     * Each playbackUrl is the fixed appassets media prefix joined to
     * DurableMediaStore.assetKey(generation id, asset id). It relies on preferences holding
     * GenerationAsset entries.
     */
    public static JSONArray assetsToJson(PlayerConfigStore generation) throws JSONException, MediaStorageException {
        JSONArray assets = new JSONArray();
        for (GenerationAsset asset : (List<GenerationAsset>) generation.preferences) {
            JSONObject entry = assetToJson(asset);
            entry.put(
                "playbackUrl",
                "https://appassets.androidplatform.net/media/v1/".concat(
                    DurableMediaStore.assetKey((String) generation.context, asset.id))
            );
            assets.put(entry);
        }
        return assets;
    }

    /**
     * Rejects only unknown keys and never requires any listed key to be present. An empty object
     * has null names and passes.
     */
    public static void requireOnlyFields(JSONObject source, String... allowed) throws BridgeException {
        HashSet allowedFields = new HashSet(Arrays.asList(allowed));
        JSONArray names = source.names();
        if (names == null) {
            return;
        }
        for (int index = 0; index < names.length(); index++) {
            final String field;
            try {
                field = names.getString(index);
            } catch (JSONException e) {
                throw contractError("The native media contract contains an invalid field.");
            }
            if (!allowedFields.contains(field)) {
                throw contractError("The native media contract contains an unsupported field.");
            }
        }
    }

    // Reads the "size" field, which must be an integral number.
    public static long requireInteger(JSONObject source) throws BridgeException {
        Object value = source.opt("size");
        if (!(value instanceof Number)) {
            throw contractError("A required native media integer is missing.");
        }
        Number number = (Number) value;
        double doubleValue = number.doubleValue();
        long longValue = number.longValue();
        if (!Double.isFinite(doubleValue) || doubleValue != (double) longValue) {
            throw contractError("A required native media integer is invalid.");
        }
        return longValue;
    }

    /**
     * JSON null is JSONObject.NULL, not a JSONObject, so a null field counts as missing.
     */
    public static JSONObject requireObject(String fieldName, JSONObject source) throws BridgeException {
        Object value = source.opt(fieldName);
        if (!(value instanceof JSONObject)) {
            throw contractError("A required native media object is missing.");
        }
        return (JSONObject) value;
    }

    /**
     * Blank or whitespace-only strings count as missing. A valid string is returned untrimmed.
     */
    public static String requireString(String fieldName, JSONObject source) throws BridgeException {
        Object value = source.opt(fieldName);
        if (value instanceof String) {
            String string = (String) value;
            if (!string.trim().isEmpty()) {
                return string;
            }
        }
        throw contractError("A required native media string is missing.");
    }

    /**
     * Every descriptor is checked before the store is touched, so one bad entry fails the whole
     * request and nothing is activated. Fields are checked in the order size, assetId,
     * contentType, sha256, legacyMd5, which decides which error is reported first.
     * activationPending reflects whether the store still holds an activation journal after
     * activating.
     */
    public final JSONObject activateGeneration(JSONObject request) throws BridgeException {
        requireOnlyFields(request, "generationId", "assets");
        String generationId = requireString("generationId", request);
        Object assetsValue = request.opt("assets");
        if (!(assetsValue instanceof JSONArray)) {
            throw contractError("A required native media array is missing.");
        }
        JSONArray descriptors = (JSONArray) assetsValue;
        if (descriptors.length() > 10_000) {
            throw contractError("The native media asset list is too large.");
        }
        // The cap of 10,000 has already passed, so the list's initial capacity is bounded.
        ArrayList assets = new ArrayList(descriptors.length());
        for (int index = 0; index < descriptors.length(); index++) {
            Object assetValue = descriptors.opt(index);
            if (!(assetValue instanceof JSONObject)) {
                throw contractError("A native media asset descriptor is invalid.");
            }
            JSONObject source = (JSONObject) assetValue;
            requireOnlyFields(source, "assetId", "contentType", "size", "sha256", "legacyMd5");
            long size = requireInteger(source);
            String assetId = requireString("assetId", source);
            String contentType = normalizeContentType(requireString("contentType", source));
            String sha256 = requireString("sha256", source);
            String legacyMd5 = optionalString("legacyMd5", source);
            assets.add(new GenerationAsset(assetId, contentType, size, sha256, legacyMd5));
        }

        try {
            DurableMediaStore store = getStore();
            PlayerConfigStore generation = store.activateGeneration(generationId, assets);
            return generationToJson(generation, store.readActivationJournal() != null);
        } catch (MediaStorageException e) {
            // The return after throwWithCause runs only if that call returns normally.
            ErrorHelper.throwWithCause(e.code, e.getMessage(), e);
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Confirms activation of the named generation in the store and reports it with
     * activationPending false.
     */
    public final JSONObject getGeneration(JSONObject request) throws BridgeException {
        requireOnlyFields(request, "generationId");
        try {
            return generationToJson(getStore().confirmActivation(requireString("generationId", request)), false);
        } catch (MediaStorageException e) {
            ErrorHelper.throwWithCause(e.code, e.getMessage(), e);
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Uses the same descriptor checks and 10,000 cap as activation and releases staged media for
     * them. assetCount is the number of descriptors sent, duplicates included.
     */
    public final JSONObject discardStagedAssets(JSONObject request) throws BridgeException {
        requireOnlyFields(request, "assets");
        Object assetsValue = request.opt("assets");
        if (!(assetsValue instanceof JSONArray)) {
            throw contractError("A required native media array is missing.");
        }
        JSONArray descriptors = (JSONArray) assetsValue;
        if (descriptors.length() > 10_000) {
            throw contractError("The native staged media asset list is too large.");
        }
        ArrayList assets = new ArrayList(descriptors.length());
        for (int index = 0; index < descriptors.length(); index++) {
            Object assetValue = descriptors.opt(index);
            if (!(assetValue instanceof JSONObject)) {
                throw contractError("A native media asset descriptor is invalid.");
            }
            JSONObject source = (JSONObject) assetValue;
            requireOnlyFields(source, "assetId", "contentType", "size", "sha256", "legacyMd5");
            long size = requireInteger(source);
            String assetId = requireString("assetId", source);
            String contentType = normalizeContentType(requireString("contentType", source));
            String sha256 = requireString("sha256", source);
            String legacyMd5 = optionalString("legacyMd5", source);
            assets.add(new GenerationAsset(assetId, contentType, size, sha256, legacyMd5));
        }

        try {
            getStore().releaseStagedMedia(assets);
            JSONObject result = new JSONObject();
            result.put("discarded", true);
            result.put("assetCount", assets.size());
            return result;
        } catch (MediaStorageException e) {
            ErrorHelper.throwWithCause(e.code, e.getMessage(), e);
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // Returns the durable store, or reports MEDIA_STORAGE_UNAVAILABLE when it could not be opened.
    public final DurableMediaStore getStore() throws BridgeException {
        // storageError is checked even when a store exists, so a store that opened with an error
        // is never handed out.
        MediaStorageException storageError = this.storageError;
        DurableMediaStore durableStore = this.durableStore;
        if (durableStore == null || storageError != null) {
            ErrorHelper.throwWithCause(
                "MEDIA_STORAGE_UNAVAILABLE",
                "The app-private durable media store is unavailable.",
                storageError
            );
            return null;
        }
        return durableStore;
    }

    /**
     * Asks the store to roll back activation for the named generation. A null result gives an
     * inactive reply with no generationId or assets.
     */
    public final JSONObject getActiveGeneration(JSONObject request) throws BridgeException {
        requireOnlyFields(request, "generationId");
        try {
            PlayerConfigStore generation = getStore().rollbackActivation(requireString("generationId", request));
            if (generation == null) {
                JSONObject result = new JSONObject();
                result.put("contractVersion", 1);
                result.put("active", false);
                result.put("activationPending", false);
                return result;
            }
            return generationToJson(generation, false);
        } catch (MediaStorageException e) {
            ErrorHelper.throwWithCause(e.code, e.getMessage(), e);
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only availableBytes is read from the store, under the store's lock. Every other value is
     * fixed: maxAssetBytes is 549755813888 (512 GiB) and safetyMarginBytes is 67108864 (64 MiB).
     */
    public final JSONObject getCapabilities() throws BridgeException {
        DurableMediaStore store = getStore();
        long availableBytes;
        synchronized (store) {
            availableBytes = store.availableBytes();
        }
        try {
            JSONObject result = new JSONObject();
            result.put("contractVersion", 1);
            JSONArray capabilities = new JSONArray(Arrays.asList(
                "media.activation.atomic.v1",
                "media.playback.range.v1",
                "media.stage.resume.v1",
                "media.stage.streaming.v1",
                "media.storage.quota.v1"
            ));
            result.put("capabilities", capabilities);
            JSONObject storage = new JSONObject();
            storage.put("availableBytes", availableBytes);
            storage.put("maxAssetBytes", 549755813888L);
            storage.put("rollbackReserveBytes", 0);
            storage.put("safetyMarginBytes", 67108864L);
            result.put("storage", storage);
            result.put("qualifiedVideoProfiles", new JSONArray());
            JSONObject evidence = new JSONObject();
            evidence.put("powerLossQualificationId", "");
            evidence.put("quotaPolicyId", "durable-media-quota-gc-v1");
            result.put("evidence", evidence);
            return result;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stages one asset through the modern player API. assetId must parse as a UUID and is replaced
     * by its canonical lowercase form, and legacyMd5 must be absent or null. Cancellation is
     * checked before validation and again after fetching. Errors are mapped in order: a cancelled
     * request gives REQUEST_CANCELLED; an AssetLoadException caused by a BridgeException is
     * rethrown with that exception's code, message and credentialId; anything else keeps the
     * AssetLoadException code.
     */
    public final JSONObject stageModern(JSONObject request, final ModernPlayerApi api, NativeRequest cancellation) throws BridgeException {
        if (api == null || cancellation == null) {
            throw contractError("The modern media transport is unavailable.");
        }
        cancellation.throwIfCancelled();
        requireOnlyFields(request, "asset");
        JSONObject source = requireObject("asset", request);
        requireOnlyFields(source, "assetId", "contentType", "size", "sha256", "legacyMd5");
        if (source.has("legacyMd5") && !source.isNull("legacyMd5")) {
            throw contractError("Modern media must not supply a legacy digest.");
        }
        String assetId = requireString("assetId", source);
        final String canonicalAssetId;
        try {
            canonicalAssetId = UUID.fromString(assetId).toString();
        } catch (IllegalArgumentException e) {
            throw contractError("The modern media asset identifier is invalid.");
        }
        long size = requireInteger(source);
        String contentType = requireString("contentType", source).trim().toLowerCase(Locale.ROOT);
        // Images of any size, videos only up to 32 MiB.
        boolean supported = IMAGE_TYPES.contains(contentType) ||
            (VIDEO_TYPES.contains(contentType) && size > 0 && size <= 32L * 1024L * 1024L);
        if (!CONTENT_TYPE_PATTERN.matcher(contentType).matches() || !supported) {
            throw contractError("The ordinary native media content type or size is invalid.");
        }
        final String sha256 = requireString("sha256", source);
        final GenerationAsset descriptor = new GenerationAsset(
            canonicalAssetId,
            contentType,
            size,
            sha256,
            null
        );
        try {
            // Called only for its availability check; its result is unused because transport
            // already wraps the store.
            getStore();
            GenerationAsset staged = transport.fetchMedia(
                descriptor,
                new ModernMediaFetcher(api, canonicalAssetId, descriptor, cancellation),
                cancellation
            );
            cancellation.throwIfCancelled();
            return assetToJson(staged);
        } catch (AssetLoadException e) {
            if (cancellation.cancelled.get()) {
                ErrorHelper.throwWithCause(
                    "REQUEST_CANCELLED",
                    "The modern media staging request was cancelled.",
                    e
                );
                return null;
            }
            Throwable cause = e.getCause();
            if (!(cause instanceof BridgeException)) {
                ErrorHelper.throwWithCause(e.code, e.getMessage(), e);
                return null;
            }
            BridgeException apiException = (BridgeException) cause;
            throw new BridgeException(
                apiException.code,
                apiException.getMessage(),
                apiException.credentialId,
                apiException
            );
        }
    }

    /**
     * Like stageModern, but only playable audio and video types are accepted, with no size limit,
     * and fetching goes through the resumable path. A cancellation is reported with a message
     * saying the request can resume.
     */
    public final JSONObject stageResumable(JSONObject request, final ModernPlayerApi api, NativeRequest cancellation) throws BridgeException {
        if (api == null || cancellation == null) {
            throw contractError("The modern resumable media transport is unavailable.");
        }
        cancellation.throwIfCancelled();
        requireOnlyFields(request, "asset");
        JSONObject source = requireObject("asset", request);
        requireOnlyFields(source, "assetId", "contentType", "size", "sha256", "legacyMd5");
        if (source.has("legacyMd5") && !source.isNull("legacyMd5")) {
            throw contractError("Resumable modern media must not supply a legacy digest.");
        }
        String assetId = requireString("assetId", source);
        final String canonicalAssetId;
        try {
            canonicalAssetId = UUID.fromString(assetId).toString();
        } catch (IllegalArgumentException e) {
            throw contractError("The resumable modern media asset identifier is invalid.");
        }
        String contentType = requireString("contentType", source).trim().toLowerCase(Locale.ROOT);
        if (!CONTENT_TYPE_PATTERN.matcher(contentType).matches() ||
            !PLAYABLE_TYPES.contains(contentType)) {
            throw contractError("The resumable native media transport content type is invalid.");
        }
        // Here the content type is checked before size, unlike stageModern, so a request with both
        // wrong reports the type error.
        long size = requireInteger(source);
        String sha256 = requireString("sha256", source);
        final GenerationAsset descriptor = new GenerationAsset(
            canonicalAssetId,
            contentType,
            size,
            sha256,
            null
        );
        try {
            getStore();
            GenerationAsset staged = transport.fetchResumableMedia(
                descriptor,
                new ModernMediaFetcher(api, canonicalAssetId, descriptor, cancellation),
                cancellation
            );
            cancellation.throwIfCancelled();
            return assetToJson(staged);
        } catch (AssetLoadException e) {
            if (cancellation.cancelled.get()) {
                ErrorHelper.throwWithCause(
                    "REQUEST_CANCELLED",
                    "The resumable modern media request was cancelled and can resume.",
                    e
                );
                return null;
            }
            Throwable cause = e.getCause();
            if (!(cause instanceof BridgeException)) {
                ErrorHelper.throwWithCause(e.code, e.getMessage(), e);
                return null;
            }
            BridgeException apiException = (BridgeException) cause;
            throw new BridgeException(
                apiException.code,
                apiException.getMessage(),
                apiException.credentialId,
                apiException
            );
        }
    }

    /**
     * Stages an image from a caller-described HTTP request. url is required, method is an optional
     * string, body is a string or null, and headers is an object of string values. The request
     * object is passed on as received once it has been checked. The asset side accepts only image
     * types, leaves sha256 optional, allows legacyMd5, and does not canonicalize assetId.
     */
    public final JSONObject stageHttpRequest(JSONObject request, NativeRequest cancellation) throws BridgeException {
        if (cancellation == null) {
            throw contractError("The native cancellation context is missing.");
        }
        cancellation.throwIfCancelled();
        requireOnlyFields(request, "request", "asset");
        JSONObject source = requireObject("request", request);
        requireOnlyFields(source, "url", "method", "headers", "body");
        requireString("url", source);
        if (source.has("method") && !source.isNull("method")) {
            requireString("method", source);
        }
        if (source.has("body") && !source.isNull("body")) {
            Object bodyValue = source.opt("body");
            if (!(bodyValue instanceof String)) {
                throw contractError("The native media HTTP body must be a string or null.");
            }
        }
        if (source.has("headers") && !source.isNull("headers")) {
            Object headersValue = source.opt("headers");
            if (!(headersValue instanceof JSONObject)) {
                throw contractError("The native media HTTP headers must be an object.");
            }
            JSONObject headers = (JSONObject) headersValue;
            JSONArray headerNames = headers.names();
            if (headerNames != null) {
                HashSet seen = new HashSet();
                for (int index = 0; index < headerNames.length(); index++) {
                    final String name;
                    try {
                        name = headerNames.getString(index);
                    } catch (JSONException e) {
                        throw contractError("A native media HTTP header name is invalid.");
                    }
                    Object headerValue = headers.opt(name);
                    if (!(headerValue instanceof String)) {
                        throw contractError("Native media HTTP header values must be strings.");
                    }
                    // Names are lowercased with Locale.ROOT before insertion, so "Range" and
                    // "range" in one request are rejected as duplicates.
                    if (!seen.add(name.toLowerCase(Locale.ROOT))) {
                        throw contractError("Native media HTTP header names must be unique ignoring case.");
                    }
                }
            }
        }
        // The original JSON object is handed on, so the validation above is all that shapes it;
        // nothing is copied or normalized.
        final JSONObject httpRequest = source;

        JSONObject asset = requireObject("asset", request);
        requireOnlyFields(asset, "assetId", "contentType", "size", "sha256", "legacyMd5");
        String assetId = requireString("assetId", asset);
        String contentType = requireString("contentType", asset).trim().toLowerCase(Locale.ROOT);
        if (!CONTENT_TYPE_PATTERN.matcher(contentType).matches() ||
            !IMAGE_TYPES.contains(contentType)) {
            throw contractError("The native media content type is invalid.");
        }
        long size = requireInteger(asset);
        String sha256 = optionalString("sha256", asset);
        String legacyMd5 = optionalString("legacyMd5", asset);
        final GenerationAsset descriptor = new GenerationAsset(assetId, contentType, size, sha256, legacyMd5);
        try {
            getStore();
            // MediaStreamRequest receives this contract, the checked request and the cancellation
            // context.
            GenerationAsset staged = transport.fetchMedia(
                descriptor,
                new MediaStreamRequest(this, httpRequest, cancellation),
                cancellation
            );
            cancellation.throwIfCancelled();
            return assetToJson(staged);
        } catch (AssetLoadException e) {
            if (cancellation.cancelled.get()) {
                ErrorHelper.throwWithCause(
                    "REQUEST_CANCELLED",
                    "The native media staging request was cancelled.",
                    e
                );
                return null;
            }
            Throwable cause = e.getCause();
            if (!(cause instanceof BridgeException)) {
                ErrorHelper.throwWithCause(e.code, e.getMessage(), e);
                return null;
            }
            BridgeException apiException = (BridgeException) cause;
            throw new BridgeException(
                apiException.code,
                apiException.getMessage(),
                apiException.credentialId,
                apiException
            );
        }
    }

    /**
     * Reports the active generation with its assets, plus any pending activation read from the
     * store's journal. In the journal the name is the pending generation id and the mimeType is
     * the previous generation id, written as JSON null when absent.
     */
    public final JSONObject getStatus() throws BridgeException {
        DurableMediaStore store = getStore();
        try {
            PlayerConfigStore active = store.getActivePointer();
            JSONObject result = new JSONObject();
            result.put("contractVersion", 1);
            result.put("strategy", "app-private-content-addressed-v1");
            result.put("active", active != null);
            if (active != null) {
                result.put("generationId", active.context);
                result.put("assetCount", ((List<?>) active.preferences).size());
                result.put("assets", assetsToJson(active));
            }
            BinaryPayload pending = store.readActivationJournal();
            result.put("activationPending", pending != null);
            if (pending != null) {
                JSONObject activation = new JSONObject();
                activation.put("generationId", pending.name);
                activation.put("previousGenerationId", pending.mimeType == null ? JSONObject.NULL : pending.mimeType);
                result.put("pendingActivation", activation);
            }
            return result;
        } catch (MediaStorageException e) {
            // Every store failure here is reported as MEDIA_STORAGE_INVALID, whatever code the
            // MediaStorageException carried.
            ErrorHelper.throwWithCause(
                "MEDIA_STORAGE_INVALID",
                "The active durable media generation failed recovery validation.",
                e
            );
            return null;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
