/*
 * Runs one queued bridge message on the activity's executor and turns it into one JSON reply
 * string: a success carrying the operation's result, or an error carrying a code. Staging, HTTP
 * and enrollment operations fetch the NativeRequest registered under their id and pass it to the
 * work. They remove and release it afterwards whether the work returns or throws. Once the reply
 * is built, the message and reply are parsed again to decide whether an exit or player activity
 * should follow. ResultDispatchTask then posts both to the UI thread, unless the activity is gone.
 */
package unnamed;

import android.content.Context;

import com.tuxia.player.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class NativeRequestTask implements Runnable {
    public final MainActivity activity;
    public final PlayerBridge bridge;
    public final String message;
    public final ResponseCallback callback;

    public NativeRequestTask(MainActivity mainActivity, PlayerBridge messageBridge, String message, ResponseCallback responseCallback) {
        activity = mainActivity;
        bridge = messageBridge;
        this.message = message;
        callback = responseCallback;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = activity;
        PlayerBridge messageBridge = bridge;
        String rawMessage = message;
        ResponseCallback responseCallback = callback;
        // Collaborators are read from the bridge once, and every case below uses these locals.
        Context context = messageBridge.context;
        MainActivity playerActivity = messageBridge.activity;
        ModernPlayerApi modernPlayerApi = messageBridge.modernApi;
        NativeMediaContract nativeMediaContract = messageBridge.durableMedia;
        PlayerConfigStore configStore = messageBridge.configStore;
        WebViewAssetHandler requests = messageBridge.requests;
        String response;
        // The outer try only covers parsing the message and its id; if either fails, the reply
        // carries a null id.
        try {
            JSONObject request = new JSONObject(rawMessage);
            String requestId = request.getString("id");
            // From here on every error reply echoes the parsed id. A BridgeException keeps its own
            // code and message, a JSONException becomes INVALID_MESSAGE, and any other exception
            // becomes NATIVE_FAILURE.
            try {
                String operation = request.getString("operation");
                JSONObject payload = request.optJSONObject("payload");
                // A missing or non-object payload is treated as empty, so empty-payload checks
                // pass when it is absent.
                if (payload == null) {
                    payload = new JSONObject();
                }
                JSONObject result = null;
                switch (operation) {
                    case "http.request": {
                        // Usually returns the entry NativeMessageListener registered before
                        // queuing; the HTTP call receives that same object.
                        NativeRequest nativeRequest = requests.getOrCreateRequest(requestId);
                        try {
                            result = messageBridge.legacyHttp.sendRequest(payload, nativeRequest);
                            // A break inside try still runs the finally block before leaving the
                            // switch.
                            break;
                        } finally {
                            // The entry is removed and its callback released whether the call
                            // returns or throws; the same pattern closes every case that takes a
                            // NativeRequest.
                            requests.removeRequest(requestId, nativeRequest);
                            nativeRequest.release();
                        }
                    }
                    case "app.exit":
                    case "app.maintenance":
                        // Both operations require an empty payload and must pass the
                        // desktop-access check before anything else. Only app.exit then calls
                        // findHomeIntent. The actual exit is decided after the reply is built.
                        PlayerBridge.requireEmptyPayload(payload);
                        KioskSupport.checkDesktopAccessDenied(context);
                        if ("app.exit".equals(operation)) {
                            playerActivity.findHomeIntent();
                        }
                        result = new JSONObject();
                        break;
                    case "configuration.read":
                        result = configStore.getPublicState();
                        break;
                    case "configuration.save":
                        result = configStore.configureLegacy(payload);
                        break;
                    case "configuration.save.modern":
                        result = configStore.configureModern(payload);
                        break;
                    case "request.cancel.v1":
                        result = messageBridge.cancelRequest(payload);
                        break;
                    case "media.storage.status":
                        result = nativeMediaContract.getStatus();
                        break;
                    case "media.streaming.capabilities.v1":
                        // Capabilities take no input, so the payload is checked to be empty.
                        PlayerBridge.requireEmptyPayload(payload);
                        result = nativeMediaContract.getCapabilities();
                        break;
                    case "media.stage.v1": {
                        NativeRequest nativeRequest = requests.getOrCreateRequest(requestId);
                        try {
                            result = nativeMediaContract.stageHttpRequest(payload, nativeRequest);
                            break;
                        } finally {
                            requests.removeRequest(requestId, nativeRequest);
                            nativeRequest.release();
                        }
                    }
                    case "media.stage.modern.resume.v1": {
                        NativeRequest nativeRequest = requests.getOrCreateRequest(requestId);
                        try {
                            result = nativeMediaContract.stageResumable(payload, modernPlayerApi, nativeRequest);
                            break;
                        } catch (BridgeException revokedException) {
                            // Revocation is the only code that changes stored state here. The
                            // credential named by the exception is removed, then the same
                            // exception is rethrown, so the page still gets the
                            // MODERN_CREDENTIAL_REVOKED error.
                            if ("MODERN_CREDENTIAL_REVOKED".equals(revokedException.code)) {
                                configStore.removeActiveCredential(revokedException.credentialId);
                            }
                            throw revokedException;
                        } finally {
                            requests.removeRequest(requestId, nativeRequest);
                            nativeRequest.release();
                        }
                    }
                    case "media.stage.modern.v1": {
                        NativeRequest nativeRequest = requests.getOrCreateRequest(requestId);
                        try {
                            result = nativeMediaContract.stageModern(payload, modernPlayerApi, nativeRequest);
                            break;
                        } catch (BridgeException revokedException) {
                            if ("MODERN_CREDENTIAL_REVOKED".equals(revokedException.code)) {
                                configStore.removeActiveCredential(revokedException.credentialId);
                            }
                            throw revokedException;
                        } finally {
                            requests.removeRequest(requestId, nativeRequest);
                            nativeRequest.release();
                        }
                    }
                    // Each of the three activation operations passes the payload straight to one
                    // NativeMediaContract method and returns its JSON.
                    case "media.activation.confirm.v1":
                        result = nativeMediaContract.getGeneration(payload);
                        break;
                    case "media.activate.v1":
                        result = nativeMediaContract.activateGeneration(payload);
                        break;
                    case "media.activation.rollback.v1":
                        result = nativeMediaContract.getActiveGeneration(payload);
                        break;
                    case "media.prepared.discard.v1":
                        result = nativeMediaContract.discardStagedAssets(payload);
                        break;
                    case "modern.http.request": {
                        NativeRequest nativeRequest = requests.getOrCreateRequest(requestId);
                        try {
                            result = modernPlayerApi.request(payload, nativeRequest);
                            break;
                        } catch (BridgeException revokedException) {
                            // Same revocation handling as the staging cases: drop the rejected
                            // credential, then report the error unchanged.
                            if ("MODERN_CREDENTIAL_REVOKED".equals(revokedException.code)) {
                                configStore.removeActiveCredential(revokedException.credentialId);
                            }
                            throw revokedException;
                        } finally {
                            requests.removeRequest(requestId, nativeRequest);
                            nativeRequest.release();
                        }
                    }
                    case "device.status.v1":
                        // Any payload field is refused with INVALID_DEVICE_STATUS_REQUEST;
                        // display.visibility.v1 below reuses the same code and message.
                        if (payload.length() != 0) {
                            throw new BridgeException("INVALID_DEVICE_STATUS_REQUEST", "The device status request payload must be empty.");
                        }
                        result = KioskSupport.buildDeviceStatus(context);
                        break;
                    case "display.visibility.v1":
                        if (payload.length() != 0) {
                            throw new BridgeException("INVALID_DEVICE_STATUS_REQUEST", "The device status request payload must be empty.");
                        }
                        JSONObject visibility = new JSONObject();
                        // put returns the same object, so the result is {"visible": true} or
                        // {"visible": false}, following isPlayerActive.
                        result = visibility.put("visible", playerActivity.isPlayerActive());
                        break;
                    case "player.activity.execute.v1":
                        // requirePlayerActivity supplies the result. A player.exit activity must
                        // pass the desktop-access check and calls findHomeIntent before the reply
                        // is built. Any exit or reload is scheduled later from the reply's
                        // activityId.
                        JSONObject playerActivityResult = PlayerBridge.requirePlayerActivity(payload);
                        if ("player.exit".equals(playerActivityResult.optString("activityId"))) {
                            KioskSupport.checkDesktopAccessDenied(context);
                            playerActivity.findHomeIntent();
                        }
                        result = playerActivityResult;
                        break;
                    case "modern.enrollment.pin": {
                        PlayerBridge.requireTenantPin(payload);
                        NativeRequest nativeRequest = requests.getOrCreateRequest(requestId);
                        try {
                            CardResultPair cardResultPair = modernPlayerApi.register(payload.getString("pin"), nativeRequest);
                            // Checked after registration returns and before anything is stored, so
                            // a request cancelled during the call leaves no active credential even
                            // if registration succeeded.
                            nativeRequest.throwIfCancelled();
                            // The pair's status and request are stored as the active credential;
                            // its response is what the page receives.
                            configStore.activateCredential(cardResultPair.status, cardResultPair.request);
                            result = cardResultPair.response;
                            break;
                        } finally {
                            requests.removeRequest(requestId, nativeRequest);
                            nativeRequest.release();
                        }
                    }
                    case "modern.enrollment.create": {
                        // An empty payload is required, then the same fetch, call and cleanup as
                        // the pin case.
                        PlayerBridge.requireEmptyPayload(payload);
                        NativeRequest nativeRequest = requests.getOrCreateRequest(requestId);
                        try {
                            CardResultPair cardResultPair = modernPlayerApi.enroll(nativeRequest);
                            // Same ordering as the pin case: a cancelled request stores no pending
                            // enrollment.
                            nativeRequest.throwIfCancelled();
                            configStore.storePendingEnrollment(cardResultPair.status, cardResultPair.request);
                            result = cardResultPair.response;
                            break;
                        } finally {
                            requests.removeRequest(requestId, nativeRequest);
                            nativeRequest.release();
                        }
                    }
                    case "modern.enrollment.status": {
                        PlayerBridge.requireEmptyPayload(payload);
                        NativeRequest nativeRequest = requests.getOrCreateRequest(requestId);
                        try {
                            EnrollmentStatus enrollmentState = modernPlayerApi.pollEnrollment(nativeRequest);
                            // The poll response is the result in every outcome except revocation,
                            // which turns into an error instead.
                            result = enrollmentState.response;
                            String pendingId = enrollmentState.pendingId;
                            BinaryPayload binaryPayload = enrollmentState.pending;
                            // Cancellation is checked before any pending-enrollment state is
                            // changed.
                            nativeRequest.throwIfCancelled();
                            if (enrollmentState.revoked) {
                                configStore.removePendingEnrollment(binaryPayload, pendingId);
                                throw new BridgeException("MODERN_ENROLLMENT_REVOKED", "The pending modern enrollment credential was rejected.");
                            }
                            // An enrollment payload means approval and is stored with the pending
                            // data. Without one, a status of expired discards the pending
                            // enrollment. Any other status leaves it untouched.
                            if (enrollmentState.enrollmentPayload != null) {
                                configStore.approveEnrollment(binaryPayload, pendingId, enrollmentState.enrollmentPayload);
                            } else if ("expired".equals(result.optString("status", ""))) {
                                configStore.removePendingEnrollment(binaryPayload, pendingId);
                            }
                            break;
                        } finally {
                            requests.removeRequest(requestId, nativeRequest);
                            nativeRequest.release();
                        }
                    }
                    // Unknown operations, including the kiosk ones answered elsewhere, come back
                    // as UNSUPPORTED_OPERATION.
                    default:
                        throw new BridgeException("UNSUPPORTED_OPERATION", "The native operation is not supported.");
                }
                // Reached only through a break, so result holds whatever the case produced; the
                // response pairs it with the request id.
                response = PlayerBridge.successResponse(requestId, result).toString();
            } catch (BridgeException bridgeException) {
                response = PlayerBridge.errorResponse(requestId, bridgeException.code, bridgeException.getMessage()).toString();
            } catch (JSONException jsonException) {
                response = PlayerBridge.errorResponse(requestId, "INVALID_MESSAGE", "The native bridge message is invalid.").toString();
            } catch (Exception exception) {
                response = PlayerBridge.errorResponse(requestId, "NATIVE_FAILURE", "The native operation failed.").toString();
            }
        } catch (JSONException jsonException) {
            // Reached when the text is not JSON or has no id, so the page cannot match this error
            // to its request.
            response = PlayerBridge.errorResponse(null, "INVALID_MESSAGE", "The native bridge message is invalid.").toString();
        } catch (Exception exception) {
            response = PlayerBridge.errorResponse(null, "NATIVE_FAILURE", "The native operation failed.").toString();
        }
        // Exit is requested only for a successful app.exit reply whose id matches the message id.
        // For example, message id "7" with a reply of ok true and id "7" sets it; any error reply
        // leaves it false.
        boolean exitRequested = false;
        try {
            JSONObject request = new JSONObject(rawMessage);
            JSONObject reply = new JSONObject(response);
            exitRequested = "app.exit".equals(request.optString("operation", "")) && reply.optBoolean("ok", false) && request.optString("id", "").equals(reply.optString("id", ""));
        } catch (JSONException jsonException) {
            exitRequested = false;
        }
        // For a successful player.activity.execute.v1 reply with a matching id, the activityId is
        // read from the reply's value object; every other case leaves it null.
        String activityId = null;
        try {
            JSONObject request = new JSONObject(rawMessage);
            JSONObject reply = new JSONObject(response);
            if ("player.activity.execute.v1".equals(request.optString("operation", ""))) {
                if (reply.optBoolean("ok", false)) {
                    if (request.optString("id", "").equals(reply.optString("id", ""))) {
                        JSONObject value = reply.optJSONObject("value");
                        activityId = value == null ? null : value.optString("activityId", null);
                    }
                }
            }
        } catch (JSONException jsonException) {
            activityId = null;
        }
        // A task that finishes after the activity is destroyed sends no reply.
        if (mainActivity.destroyed) {
            return;
        }
        // The reply and any follow-up action are delivered from the UI thread.
        ResultDispatchTask resultDispatchTask = new ResultDispatchTask(mainActivity, responseCallback, response, activityId, exitRequested);
        mainActivity.runOnUiThread(resultDispatchTask);
    }
}
