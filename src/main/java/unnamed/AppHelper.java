/*
 * Static helpers for the player: applying device-management restrictions to the app's
 * configuration and to a home component, building dynamic interface proxies, looking up named
 * feature flags, and serving a stored media object as a local HTTP-style response. The media path
 * locks the store only while it resolves the token, checks the object file and opens it. Range
 * parsing and response building happen after the lock is released. The opened stream is either
 * handed on in the response or closed if building the response fails, and headers always start
 * from defaultHeaders with range headers layered on top.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.RestrictionsManager;
import android.content.pm.PackageManager;
import android.os.BaseBundle;

import com.tuxia.player.MainActivity;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

public abstract class AppHelper {
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

    /**
     * Does nothing when the restrictions service or bundle is missing or empty. Parsing runs
     * before the home key is checked, so a bad configuration fails before the home component is
     * changed. A non-Boolean home value fails before the parsed pair is stored.
     */
    public static void applyManagedConfiguration(MainActivity activity) throws BridgeException {
        // Falls back to the activity itself when no application context is available, so the
        // system service and component name never depend on a null context.
        Context context = activity;
        Context applicationContext = activity.getApplicationContext();
        if (applicationContext != null) {
            context = applicationContext;
        }
        RestrictionsManager restrictionsManager = (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        if (restrictionsManager == null) {
            return;
        }
        BaseBundle bundle = restrictionsManager.getApplicationRestrictions();
        if (bundle == null || bundle.isEmpty()) {
            return;
        }
        LinkedHashMap<String, Object> rawRestrictions = new LinkedHashMap<>();
        Iterator<String> iterator = bundle.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // The two reserved keys are kept out of the parsed map, which keeps bundle order; only
            // the home key is read later, directly from the bundle.
            if (!"rivano_demo_desktop".equals(key) && !"rivano_home_enabled".equals(key)) {
                rawRestrictions.put(key, bundle.get(key));
            }
        }
        try {
            StringPair entry = ManagedConfigParser.parseManagedConfig(rawRestrictions);
            if (bundle.containsKey("rivano_home_enabled") ) {
                Object object = bundle.get("rivano_home_enabled");
                if (!(object instanceof Boolean)) {
                    throw new ValidationException("Managed HOME value must be Boolean.");
                }
                // The state is set explicitly whether true or false, and DONT_KILL_APP keeps the
                // running process alive while the component changes.
                context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, "com.tuxia.player.SignageHomeActivity"),
                        Boolean.TRUE.equals(object) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
            // A null pair from the parser leaves the stored configuration untouched.
            if (entry != null) {
                new PlayerConfigStore(context).applyManagedConfiguration(entry.first, entry.second);
            }
        } catch (ValidationException raw) {
            // A validation failure from anywhere in the block above is reported under one error
            // code, with the original exception kept as the cause.
            ErrorHelper.throwWithCause("INVALID_MANAGED_CONFIGURATION", "The external management configuration is invalid.", raw);
        }
    }

    /**
     * Returns null for a null handler; otherwise returns a proxy implementing only the given type,
     * defined through this class's loader and checked by type.cast. The type must be an interface,
     * because Proxy.newProxyInstance rejects classes.
     */
    public static Object createProxy(Class type, InvocationHandler handler) {
        return handler == null ? null : type.cast(Proxy.newProxyInstance(AppHelper.class.getClassLoader(), new Class[]{type}, handler));
    }

    public static boolean isFeatureEnabled(String name) {
        // Reading this field makes sure FeatureFlags has been initialized.
        Feature loadedFeature = FeatureFlags.firstFeature;
        // Every registered feature with a matching name is gathered, so several entries may share
        // one name.
        Set<Feature> featureSet = Collections.unmodifiableSet(Feature.registered);
        HashSet<Feature> hashSet = new HashSet<>();
        Iterator<Feature> featureIt = featureSet.iterator();
        while (featureIt.hasNext()) {
            Feature feature = featureIt.next();
            if (feature.name.equals(name)) {
                hashSet.add(feature);
            }
        }
        // An unknown name throws instead of reading as disabled.
        if (hashSet.isEmpty()) {
            throw new RuntimeException("Unknown feature ".concat(name));
        }
        Iterator hashSetIt = hashSet.iterator();
        while (hashSetIt.hasNext()) {
            Feature feature = (Feature) hashSetIt.next();
            // The name counts as enabled if any matching feature is enabled or passes its platform
            // support check.
            if (feature.isEnabled() || feature.isPlatformSupported()) {
                return true;
            }
        }
        return false;
    }

    public static LocalMediaResponse buildLocalResponse(DurableMediaStore store, String token, String rangeHeader) throws IOException, MediaStorageException {
        GenerationAsset asset;
        BufferedInputStream input;
        String contentType;
        long contentLength;
        // Lookup, size check, touch and open all run under the store's lock, so no other code
        // synchronized on the store can swap the cached pointer, index or digest between lookup
        // and open.
        synchronized (store) {
            // The token is normalized once, so the index lookup and the rollback search both use
            // the same form.
            String normalizedToken = DurableMediaStore.normalizeDigest(token, DurableMediaStore.sha256Pattern, "delivery token");
            if (store.peekActivePointer() == null) {
                asset = null;
            } else {
                // The cached index is consulted only while an active pointer exists; misses fall
                // back to findRollbackAsset.
                asset = (GenerationAsset) store.cachedAssetIndex.get(normalizedToken);
            }
            // Without an active pointer, or on an index miss, the rollback search is the only
            // remaining source; a miss there too is reported as not found.
            if (asset == null) {
                asset = store.findRollbackAsset(normalizedToken);
            }
            if (asset == null) {
                throw new MediaStorageException("ACTIVE_ASSET_NOT_FOUND", "The active durable media asset was not found.");
            }
            File file = store.objectFile(asset.sha256);
            // A missing file, or a length that differs from the recorded size, for example 0 bytes
            // on disk against 1024 recorded, drops the cached pointer, index and digest before
            // failing.
            if (!file.isFile() || file.length() != asset.size) {
                store.cachedActivePointer = null;
                store.cachedAssetIndex = Collections.emptyMap();
                store.cachedPointerDigest = null;
                throw new MediaStorageException("ACTIVE_ASSET_INVALID", "The active media object is missing or has the wrong size.");
            }
            try {
                // touchFile runs before the file is opened; an IOException from either clears the
                // same three caches as a bad size.
                store.touchFile(file);
                contentType = asset.contentType;
                contentLength = asset.size;
                input = new BufferedInputStream(new FileInputStream(file));
            } catch (IOException ioException) {
                store.cachedActivePointer = null;
                store.cachedAssetIndex = Collections.emptyMap();
                store.cachedPointerDigest = null;
                throw new MediaStorageException("ACTIVE_ASSET_INVALID", "The active media object cannot be opened.", ioException);
            }
        }
        try {
            // The type check runs after the stream is opened, so a rejected type still reaches the
            // catch below, which closes the stream.
            if (!NativeMediaContract.isInlineContentType(contentType)) {
                throw new MediaStorageException("ACTIVE_ASSET_UNSAFE", "The active media content type is not allowed for local delivery.");
            }
            RangeResponse resolvedRange = HttpRanges.parseRangeHeader(contentLength, rangeHeader);
            // Range headers are added after the defaults, so a range header with the same name
            // replaces the default value.
            LinkedHashMap<String, String> headers = defaultHeaders();
            headers.putAll(resolvedRange.headers);
            // Only 200 and 206 carry a body. For any other status the file stream is closed at
            // once and the response gets an empty stream, while status, reason, headers, offset
            // and length still come from the range result.
            boolean hasBody = resolvedRange.status == 200 || resolvedRange.status == 206;
            LocalMediaResponse response;
            if (!hasBody) {
                input.close();
                response = new LocalMediaResponse(contentType, resolvedRange.status, resolvedRange.reason, headers, resolvedRange.offset, resolvedRange.length, new ByteArrayInputStream(new byte[0]));
            } else {
                // The open file stream is passed into the range stream and is not closed here.
                RangeInputStream bodyStream = HttpRanges.openRangeStream(input, resolvedRange);
                response = new LocalMediaResponse(contentType, resolvedRange.status, resolvedRange.reason, headers, resolvedRange.offset, resolvedRange.length, bodyStream);
            }
            return response;
        } catch (IOException | RuntimeException | MediaStorageException error) {
            // A failure while closing is attached as suppressed, so the original error is the one
            // rethrown.
            try {
                input.close();
            } catch (IOException closeError) {
                error.addSuppressed(closeError);
            }
            throw error;
        }
    }

    /**
     * Builds a fresh mutable map on each call, so callers can add headers without affecting later
     * responses, and entries keep insertion order. The headers forbid caching, block all
     * subresources and sandbox the content, limit cross-origin loading to the same origin, and
     * stop MIME sniffing.
     */
    public static LinkedHashMap defaultHeaders() {
        LinkedHashMap headers = new LinkedHashMap();
        headers.put("Cache-Control", "no-store");
        headers.put("Content-Security-Policy", "default-src 'none'; sandbox");
        headers.put("Cross-Origin-Resource-Policy", "same-origin");
        headers.put("X-Content-Type-Options", "nosniff");
        return headers;
    }
}
