/*
 * Each check parses the raw JSON text again. Every answer is a JSON string from
 * PlayerBridge.successResponse or errorResponse, sent through the reply callback. Before queuing,
 * staging, HTTP and enrollment operations get a NativeRequest registered in bridge.requests under
 * their id; the same map is swept to cancel everything when the executor refuses a task. Messages
 * that arrive after the activity is destroyed are dropped without any reply.
 */
package unnamed;

import android.webkit.WebView;

import com.tuxia.player.MainActivity;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point for bridge messages. It rejects subframes and answers cancellations and the kiosk
 * operations on this thread.
 * Everything else is queued on the activity executor as a NativeRequestTask.
 */
public final class NativeMessageListener implements NativeMessageHandler {
    public final MainActivity activity;
    public final PlayerBridge bridge;

    /**
     * Immutable set; a message whose operation is listed here is answered through kioskResponse
     * and never reaches the executor.
     */
    public static final Set<String> KIOSK_OPERATIONS = Set.of("kiosk.status.v1", "kiosk.card.state.v1",
            "kiosk.payment.start.v1", "kiosk.payment.recheck.v1", "kiosk.payment.acknowledge.v1");

    public NativeMessageListener(MainActivity activity, PlayerBridge bridge) {
        this.activity = activity;
        this.bridge = bridge;
    }

    @Override
    public final void onMessage(WebView view, MessageData message, boolean isMainFrame, ResponseCallback reply) {
        MainActivity activity = this.activity;
        PlayerBridge bridge = this.bridge;
        if (activity.destroyed) {
            return;
        }
        String rawMessage = message.getString();
        // A subframe still gets a reply. Its id is echoed when the text parses and has one;
        // otherwise the error carries a null id.
        if (!isMainFrame) {
            String requestId = null;
            try {
                requestId = new JSONObject(rawMessage).optString("id", null);
            } catch (JSONException exception) {
                requestId = null;
            }
            String serialized = PlayerBridge.errorResponse(requestId, "FRAME_REJECTED", "Native access is restricted to the main player frame.").toString();
            reply.reply(serialized);
            return;
        }
        // Only a parseable message whose operation is request.cancel.v1 takes this path. Malformed
        // text falls through to the executor, where the task answers INVALID_MESSAGE.
        boolean isCancelMessage = false;
        try {
            JSONObject parsed = new JSONObject(rawMessage);
            isCancelMessage = "request.cancel.v1".equals(parsed.optString("operation", ""));
        } catch (JSONException exception) {
            isCancelMessage = false;
        }
        if (isCancelMessage) {
            String requestId = null;
            String response;
            try {
                JSONObject parsed = new JSONObject(rawMessage);
                // getString throws when the id is missing, so requestId stays null and the
                // INVALID_MESSAGE reply has no id.
                requestId = parsed.getString("id");
                if (!"request.cancel.v1".equals(parsed.getString("operation"))) {
                    throw new BridgeException("INVALID_CANCELLATION", "The native cancellation message is invalid.");
                }
                JSONObject payload = parsed.optJSONObject("payload");
                // A missing or non-object payload becomes an empty object before it reaches
                // cancelRequest.
                JSONObject cancellation = bridge.cancelRequest(payload == null ? new JSONObject() : payload);
                JSONObject successResponse = PlayerBridge.successResponse(requestId, cancellation);
                response = successResponse.toString();
            } catch (BridgeException exception) {
                JSONObject errorResponse = PlayerBridge.errorResponse(requestId, exception.code, exception.getMessage());
                response = errorResponse.toString();
            } catch (JSONException exception) {
                JSONObject errorResponse = PlayerBridge.errorResponse(requestId, "INVALID_MESSAGE", "The native bridge message is invalid.");
                response = errorResponse.toString();
            }
            // The cancellation is answered synchronously, so it does not wait in the executor
            // queue behind other tasks.
            reply.reply(response);
            return;
        }
        // Kiosk operations are answered here too: the payment controller and the page events
        // belong to the UI thread.
        boolean isKioskMessage = false;
        try {
            isKioskMessage = KIOSK_OPERATIONS.contains(new JSONObject(rawMessage).optString("operation", ""));
        } catch (JSONException exception) {
            isKioskMessage = false;
        }
        if (isKioskMessage) {
            reply.reply(kioskResponse(rawMessage));
            return;
        }
        // Pre-registering means a NativeRequest for this id exists from the moment the message is
        // accepted, not only once the task starts. The task later fetches it with
        // getOrCreateRequest and removes it when done. A missing or empty id skips this step.
        try {
            JSONObject parsed = new JSONObject(rawMessage);
            String operation = parsed.optString("operation", "");
            if ("media.stage.v1".equals(operation)
                    || "media.stage.modern.v1".equals(operation)
                    || "media.stage.modern.resume.v1".equals(operation)
                    || "http.request".equals(operation)
                    || "modern.http.request".equals(operation)
                    || "modern.enrollment.pin".equals(operation)
                    || "modern.enrollment.create".equals(operation)
                    || "modern.enrollment.status".equals(operation)) {
                String requestId = parsed.optString("id", "");
                if (!requestId.isEmpty()) {
                    bridge.requests.getOrCreateRequest(requestId);
                }
            }
        } catch (JSONException ignored) {
        }
        // A rejected task gets no reply. Instead every request registered in bridge.requests is
        // cancelled, including ones from earlier messages.
        try {
            activity.executor.execute(new NativeRequestTask(activity, bridge, rawMessage, reply));
        } catch (RejectedExecutionException exception) {
            for (NativeRequest request : (Collection<NativeRequest>) ((ConcurrentHashMap) bridge.requests.delegate).values()) {
                request.cancel();
            }
        }
    }

    /**
     * Hands a kiosk message's payload to the kiosk part it names. A refusal (false, or an
     * IllegalState, IllegalArgument or JSON exception) is answered with KIOSK_REQUEST_REJECTED.
     */
    public final String kioskResponse(String rawMessage) {
        KioskController kiosk = activity.kiosk;
        String requestId = null;
        try {
            JSONObject parsed = new JSONObject(rawMessage);
            // A missing id or operation throws JSONException, which is answered as
            // KIOSK_REQUEST_REJECTED with a null id.
            requestId = parsed.getString("id");
            JSONObject payload = parsed.optJSONObject("payload");
            if (payload == null) {
                payload = new JSONObject();
            }
            JSONObject value;
            switch (parsed.getString("operation")) {
                case "kiosk.status.v1":
                    // The status query also sets kioskEnabled and runs PaymentTask with action 1
                    // directly on this thread before the status JSON is built.
                    kiosk.kioskEnabled = true;
                    new PaymentTask(kiosk, 1).run();
                    value = kiosk.buildStatusJson();
                    break;
                case "kiosk.card.state.v1":
                    // Both state and attempt must be strings in the payload. A false from setState
                    // becomes KIOSK_REQUEST_REJECTED through the IllegalArgumentException.
                    if (!kiosk.cardState.setState(payload.getString("state"), payload.getString("attempt"))) {
                        throw new IllegalArgumentException();
                    }
                    new PaymentTask(kiosk, 1).run();
                    value = kiosk.buildStatusJson();
                    break;
                case "kiosk.payment.start.v1":
                    value = kiosk.paymentService.startPayment(payload);
                    break;
                case "kiosk.payment.recheck.v1":
                    value = kiosk.paymentService.recheckPending(payload.getString("attempt"));
                    break;
                // Coming from onMessage, only kiosk.payment.acknowledge.v1 reaches this branch;
                // any other operation from another caller would be treated as an acknowledgement.
                default:
                    value = kiosk.paymentService.acknowledge(payload.getString("attempt"));
                    break;
            }
            // Exceptions outside the three caught types propagate to the caller rather than
            // becoming a reply.
            return PlayerBridge.successResponse(requestId, value).toString();
        } catch (IllegalStateException | IllegalArgumentException | JSONException exception) {
            return PlayerBridge.errorResponse(requestId, "KIOSK_REQUEST_REJECTED", "The kiosk request was rejected.").toString();
        }
    }
}
