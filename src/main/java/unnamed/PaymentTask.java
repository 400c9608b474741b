/*
 * Runs a refresh on the kiosk host. Type 0 only resends capabilities; any other type updates
 * reader mode and LED state, dispatches a payment-state event carrying the payment service JSON,
 * then resends capabilities.
 */
package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentTask implements Runnable {
    public final int type;
    public final KioskController host;

    public PaymentTask(KioskController host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final void run() {
        if (type == 0) {
            host.sendCapabilities();
            return;
        }
        host.updateReaderMode();
        host.updateLedState();
        try {
            host.dispatchEvent(new JSONObject()
                    .put("type", "payment-state")
                    .put("payment", host.paymentService.toJson()));
        } catch (JSONException ignored) { }
        // Reached even when building the event fails, so capabilities are still sent.
        host.sendCapabilities();
    }
}
