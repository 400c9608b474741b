/*
 * Builds the bridge's shared services from one config store and the application context, and
 * provides static checks and JSON envelopes for bridge messages. Each check rejects a bad payload
 * with an error code through ErrorHelper.throwError; successResponse and errorResponse wrap a
 * result or a failure with the request id and an ok flag. cancelRequest looks up a request token
 * by id in the map held by requests.delegate.
 */
package unnamed;

import android.content.Context;

import com.tuxia.player.MainActivity;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the player's native services and builds and validates the JSON
 * messages exchanged with the local player page.
 */
public final class PlayerBridge {
    /**
     * Error codes sent back to the page; each check below uses one of them.
     */
    private static final String ERROR_MODERN_INVALID =
            "INVALID_MODERN_REQUEST";
    private static final String ERROR_TENANT_PIN =
            "INVALID_TENANT_PIN";
    private static final String ERROR_UNSUPPORTED_ACTIVITY =
            "UNSUPPORTED_PLAYER_ACTIVITY";
    private static final String ERROR_INVALID_CANCELLATION =
            "INVALID_CANCELLATION";
    public final MainActivity activity;
    public final Context context;
    public final PlayerConfigStore configStore;
    public final LegacyHttpBridge legacyHttp;
    public final ModernPlayerApi modernApi;
    public final NativeMediaContract durableMedia;
    public final WebViewAssetHandler requests =
            new WebViewAssetHandler();

    public PlayerBridge(MainActivity activity) {
        // Cancellation tokens keyed by request id.
        requests.delegate = new ConcurrentHashMap<>();
        this.activity = activity;
        Context applicationContext =
                activity.getApplicationContext();
        // Falls back to the activity itself when getApplicationContext returns null.
        this.context = applicationContext != null
                ? applicationContext : activity;
        this.configStore = new PlayerConfigStore(this.context);
        this.legacyHttp = new LegacyHttpBridge(configStore);
        this.modernApi = new ModernPlayerApi(configStore);
        // A failure to create the durable media store is caught and handed to NativeMediaContract
        // along with a null store, so construction still completes.
        DurableMediaStore media = null;
        MediaStorageException mediaError = null;
        try {
            media = new DurableMediaStore(new File(
                    this.context.getFilesDir(),
                    "durable-media-v1"));
        } catch (MediaStorageException e) {
            mediaError = e;
        }
        this.durableMedia = new NativeMediaContract(
                legacyHttp, media, mediaError);
    }

    /**
     * Shape: {id, ok:false, error:{code, message}}; the checked JSONException from put is rethrown
     * unchecked.
     */
    public static JSONObject errorResponse(String id,
            String code,
            String message) {
        JSONObject response = new JSONObject();
        JSONObject error = new JSONObject();
        try {
            error.put("code", code);
            error.put("message", message);
            response.put("id", id);
            response.put("ok", false);
            response.put("error", error);
            return response;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void requireEmptyPayload(JSONObject payload)
            throws BridgeException {
        // length counts keys, so any key at all is rejected.
        if (payload.length() != 0) {
            ErrorHelper.throwError(
                    ERROR_MODERN_INVALID,
                    "The modern enrollment request payload must be empty.");
        }
    }

    public static void requireTenantPin(JSONObject payload)
            throws BridgeException {
        // Passes only a payload whose single key is pin holding a string of exactly six ASCII
        // digits: "004217" passes, while "4217", the number 4217 or an extra key fails.
        if (payload.length() != 1
                || !payload.has("pin")
                || !(payload.opt("pin") instanceof String)
                || !((String) payload.opt("pin"))
                        .matches("^[0-9]{6}$")) {
            ErrorHelper.throwError(ERROR_TENANT_PIN,
                    "A six-digit tenant PIN is required.");
        }
    }

    public static JSONObject requirePlayerActivity(JSONObject payload)
            throws BridgeException {
        Object activityId = payload.opt("activityId");
        // Exactly one key, activityId, with one of the two listed ids; the returned object is a
        // fresh one holding only that id.
        if (payload.length() != 1
                || !(activityId instanceof String)
                || (!"player.reload".equals(activityId)
                        && !"player.exit".equals(activityId))) {
            ErrorHelper.throwError(ERROR_UNSUPPORTED_ACTIVITY,
                    "The requested player activity is not supported by this Android player.");
            return null;
        }
        try {
            return new JSONObject().put("activityId", activityId);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Shape: {id, ok:true, value}; a null value leaves the value key out, since JSONObject.put
     * with null removes the key.
     */
    public static JSONObject successResponse(String id,
            JSONObject value) {
        JSONObject response = new JSONObject();
        try {
            response.put("id", id);
            response.put("ok", true);
            response.put("value", value);
            return response;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public JSONObject cancelRequest(JSONObject payload)
            throws BridgeException {
        // The payload must hold only requestId, and that id must be a non-blank string.
        if (payload.length() != 1
                || !payload.has("requestId")) {
            ErrorHelper.throwError(ERROR_INVALID_CANCELLATION,
                    "The native cancellation payload is invalid.");
            return null;
        }
        Object requestId = payload.opt("requestId");
        if (!(requestId instanceof String)
                || ((String) requestId).trim().isEmpty()) {
            ErrorHelper.throwError(ERROR_INVALID_CANCELLATION,
                    "The native cancellation request id is invalid.");
            return null;
        }
        // Cancels a registered request; cancelled is true only for its first cancel. An unknown id
        // yields cancelled=false rather than an error.
        NativeRequest token =
                (NativeRequest) ((ConcurrentHashMap<?, ?>) requests.delegate)
                .get((String) requestId);
        boolean cancelled = token != null
                && token.cancel();
        try {
            return new JSONObject()
                    .put("requestId", (String) requestId)
                    .put("cancelled", cancelled);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
