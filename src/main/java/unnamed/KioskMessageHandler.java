/*
 * Drives a handshake with a bound service, reacting to its replies by message code. A code 3 reply
 * with both arguments zero leads to a code 10 request. The code 10 reply carries a JSON terminal
 * port, which is range-checked and stored on the controller; on one device type a code 20 options
 * request follows. The code 20 reply is only verified and logged. The handshake ends in
 * controller.finish, with true only once a valid port was stored.
 */
package unnamed;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

public final class KioskMessageHandler implements Handler.Callback {
    public final PaymentController controller;

    public KioskMessageHandler(PaymentController controller) {
        this.controller = controller;
    }

    @Override
    public final boolean handleMessage(Message message) {
        // Replies that arrive while the controller is busy or no longer connecting are consumed
        // and ignored.
        if (controller.busy || !controller.connecting) return true;
        if (message.what == 3) {
            if (message.arg1 == 0 && message.arg2 == 0) {
                controller.sendMessage(10);
            } else controller.finish(false);
        } else if (message.what == 10) {
            try {
                JSONObject info = new JSONObject(message.getData().getString("sdk_info", "{}"));
                int configuredPort = info.getJSONObject("portConfiguration").getInt("terminalPort");
                // A port below 1024 or above 65535 is treated as a bad reply by the outer catch
                // and finishes with false.
                if (configuredPort < 1024 || configuredPort > 65535) throw new IllegalArgumentException();
                controller.terminalPort = configuredPort;
                // awaitingOptions is set before sending so the code 20 reply is accepted; if the
                // send fails, the stored port still counts as success.
                if (controller.isRk3576Device) {
                    controller.awaitingOptions = true;
                    try {
                        Message optionsMessage = Message.obtain(null, 20);
                        Bundle bundle = new Bundle();
                        bundle.putString("options", "{\"nfcImagePosition\":\"POSITION_RIGHT\",\"screenOrientation\":\"LANDSCAPE\"}");
                        optionsMessage.setData(bundle);
                        optionsMessage.replyTo = controller.replyMessenger;
                        controller.serviceMessenger.send(optionsMessage);
                    } catch (Exception exception) {
                        controller.finish(true);
                    }
                } else controller.finish(true);
            } catch (Exception exception) {
                controller.finish(false);
            }
        } else if (message.what == 20 && controller.awaitingOptions) {
            BaseBundle bundle = message.getData();
            boolean requestedPositionApplied = bundle.getBoolean("options_update_status", false);
            String responseOptions = bundle.getString("options");
            // The reply must report the update as applied and echo both requested values. A
            // mismatch only changes the log line, never the finish result.
            boolean verified = requestedPositionApplied && responseOptions != null;
            if (verified) {
                try {
                    JSONObject options = new JSONObject(responseOptions);
                    verified = "POSITION_RIGHT".equals(options.getString("nfcImagePosition"))
                            && "LANDSCAPE".equals(options.getString("screenOrientation"));
                } catch (Exception exception) {
                    verified = false;
                }
            }
            Log.i("SampleSignageApp", "Rubean right-side NFC position " + (verified ? "confirmed" : "unavailable"));
            controller.finish(true);
        }
        return true;
    }
}
