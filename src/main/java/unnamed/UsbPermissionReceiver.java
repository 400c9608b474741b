/*
 * Reacts to the USB permission broadcast: a granted permission queues initialize on the
 * controller's executor, and anything else marks the controller unavailable.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the result of the LED bar's USB permission request. */
public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final KioskLedController controller;
    public UsbPermissionReceiver(KioskLedController controller) {
        this.controller = controller;
    }
    @Override public void onReceive(Context context, Intent intent) {
        if (!KioskLedController.ACTION_USB_PERMISSION
                .equals(intent.getAction()) || controller.closed) return;
        // Permission is re-checked through hasPermission rather than read from the intent.
        if (controller.device != null
                && controller.usbManager.hasPermission(controller.device)) {
            controller.executor.execute(() -> {
                // closed is checked again when the task runs, since it can change while the task
                // waits in the queue.
                if (!controller.closed) controller.initialize();
            });
        } else {
            controller.setState(KioskLedController.STATE_UNAVAILABLE,
                    "USB permission denied");
        }
    }
}
