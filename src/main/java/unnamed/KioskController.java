/*
 * Links the activity's lifecycle flags to NFC reader mode, an optional LED controller, a payment
 * controller and the WebView page. Callers set resumed, stopped, windowFocused and kioskEnabled
 * and then call updateReaderMode or updateLedState. From those flags and the shared CardFlowState,
 * these decide whether reader mode runs, which LED state to send, and whether the in-app NFC
 * marker shows. Events reach the page as JavaScript CustomEvents and are dropped while stopped or
 * not resumed. cardState is read and written under its own lock, and readerSession numbers
 * reader-mode changes so that callbacks from older sessions can be told apart.
 */
package unnamed;

import android.nfc.NfcAdapter;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.tuxia.player.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class KioskController {
    public final MainActivity activity;
    public final WebView webView;
    public final NfcAdapter nfcAdapter;
    public final PaymentController paymentService;
    public final NfcBadgeView nfcMarker;
    public KioskLedController led;
    public boolean resumed;
    public boolean stopped;
    public boolean windowFocused;
    public boolean kioskEnabled;
    public boolean readerModeEnabled;
    public boolean readerFailed;
    public final CardFlowState cardState;
    /**
     * Token that reader mode was last enabled for; empty whenever reader mode is off.
     */
    public String lastReaderState = "";
    /**
     * Incremented on every disable, every enable and every failed enable; each NfcTagCallback gets
     * the value current at its enable.
     */
    public int readerSession;

    public KioskController(MainActivity activity, WebView webView) {
        CardFlowState initialState = new CardFlowState();
        initialState.state = "paused";
        initialState.attemptId = "";
        cardState = initialState;
        this.activity = activity;
        this.webView = webView;
        nfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        paymentService = new PaymentController(activity, new PaymentTask(this, 1));
        nfcMarker = new NfcBadgeView(activity);
    }

    /**
     * resumed is cleared first, so updateReaderMode turns reader mode off and dispatchEvent drops
     * later events. The LED gets the paused command before its receiver is unregistered and its
     * executor shut down. Because led is then null, later updateLedState calls return at once.
     */
    public final void resetToPaused() {
        resumed = false;
        synchronized (cardState) {
            cardState.state = "paused";
            cardState.attemptId = "";
            cardState.paused = false;
        }
        updateReaderMode();
        if (led != null) {
            led.command = "paused";
            if (!led.closed) {
                led.executor.execute(new UsbCleanupTask(led, 2));
            }
            led.activity.unregisterReceiver(led.permissionReceiver);
            led.executor.execute(new UsbCleanupTask(led, 1));
            led.executor.shutdown();
            led = null;
        }
    }

    public final void sendCapabilities() {
        try {
            dispatchEvent(new JSONObject().put("type", "capabilities"));
        } catch (JSONException ignored) {
        }
    }

    /**
     * The event's JSON text is placed directly as the detail object literal, e.g.
     * {"type":"capabilities"} becomes {detail:{"type":"capabilities"}}.
     */
    public final void dispatchEvent(JSONObject event) {
        if (stopped || !resumed) {
            return;
        }
        String script = "window.dispatchEvent(new CustomEvent('rivano:kiosk-native',{detail:" + event + "}));";
        webView.evaluateJavascript(script, null);
    }

    public final void updateReaderMode() {
        String token = cardState.getPendingToken();
        boolean shouldRead = resumed && !stopped && !paymentService.isPaymentAppPresent()
                && windowFocused && kioskEnabled
                && nfcAdapter != null && nfcAdapter.isEnabled() && !token.isEmpty();
        // Reader mode is restarted when it should stop or the pending token changed. Example:
        // session 4 runs for token "a" and the token becomes "b". Disabling raises the session to
        // 5 and enabling raises it to 6, so tasks that carry 4 no longer match.
        if (readerModeEnabled && (!shouldRead || !token.equals(lastReaderState))) {
            readerModeEnabled = false;
            lastReaderState = "";
            readerSession++;
            try {
                nfcAdapter.disableReaderMode(activity);
            } catch (RuntimeException ignored) {
            }
        }
        if (shouldRead && !readerModeEnabled) {
            int sessionId = ++readerSession;
            try {
                nfcAdapter.enableReaderMode(
                        activity,
                        new NfcTagCallback(this, sessionId, token),
                        NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                                | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V
                                | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK,
                        null);
                readerModeEnabled = true;
                lastReaderState = token;
                readerFailed = false;
            } catch (RuntimeException ignored) {
                readerModeEnabled = false;
                lastReaderState = "";
                readerSession++;
                readerFailed = true;
                sendCapabilities();
            }
        }

        // The marker shows only while reader mode is actually on and an LED exists whose state is
        // not "unavailable". Visibility and the log line change only when this value flips.
        boolean nfcMarkerShown = shouldRead && readerModeEnabled && led != null
                && !"unavailable".equals(led.state);
        if (nfcMarker.shown != nfcMarkerShown) {
            nfcMarker.shown = nfcMarkerShown;
            nfcMarker.setVisibility(nfcMarkerShown ? View.VISIBLE : View.GONE);
            Log.i("AcmeKioskPlayer", "In-app NFC marker ".concat(nfcMarkerShown ? "shown" : "hidden"));
        }
    }

    /**
     * In-flight payment while resumed wins as "processing". Otherwise the card flow state applies
     * when focused and kiosk-enabled, and "paused" in all other cases.
     */
    public final void updateLedState() {
        if (led == null) {
            return;
        }
        String location;
        if (resumed && paymentService.isInFlight()) {
            location = "processing";
        } else if (windowFocused && kioskEnabled) {
            synchronized (cardState) {
                location = cardState.state;
            }
        } else {
            location = "paused";
        }
        // The return value is discarded. For a state without a case here, ledCommand calls
        // ErrorHelper.illegalArgument before led.command changes.
        KioskSupport.ledCommand(location);
        led.command = location;
        if (!led.closed) {
            led.executor.execute(new UsbCleanupTask(led, 2));
        }
    }

    public final JSONObject buildStatusJson() throws JSONException {
        JSONObject json = new JSONObject()
                .put("protocol", "rivano-kiosk-demo-v1")
                .put("demo", true);
        // nfc is "unavailable" with no adapter or after a failed enable; otherwise it follows the
        // adapter's enabled flag.
        json.put("nfc", nfcAdapter == null || readerFailed ? "unavailable"
                : nfcAdapter.isEnabled() ? "ready" : "disabled");
        json.put("led", led == null ? "unconfigured" : led.state);
        // The payment object appears only when the payment app is present. ready also needs a
        // positive terminalPort, which PaymentServiceConnection zeroes on disconnect.
        if (paymentService.isPaymentAppPresent()) {
            PaymentController payment = paymentService;
            json.put("payment", new JSONObject()
                    .put("id", "rubean-demo")
                    .put("ready", payment.bound && payment.serviceMessenger != null
                            && payment.terminalPort > 0)
                    .put("readerPosition", payment.isRk3576Device ? "right" : "unknown")
                    .put("state", payment.paymentStatus));
        }
        return json;
    }
}
