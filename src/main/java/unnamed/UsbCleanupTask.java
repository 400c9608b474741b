package unnamed;

import android.hardware.usb.UsbInterface;

/**
 * Action 0 initializes the controller and 1 closes it and shuts the connection down. Any other
 * value reapplies the color while connected.
 */
public final class UsbCleanupTask implements Runnable {
    public final int action;
    public final KioskLedController controller;

    public UsbCleanupTask(KioskLedController controller, int action) {
        this.action = action;
        this.controller = controller;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                controller.initialize();
                return;
            case 1:
                // Closed here, after the tasks queued before it, so a queued color still applies.
                controller.closed = true;
                if (controller.connection != null) {
                    byte[] ledCommand = KioskSupport.ledCommand("paused");
                    // Sends the paused LED command with a 1000 ms timeout before the interface is
                    // released and the connection closed.
                    controller.connection.controlTransfer(33, 9, 768, 0, ledCommand, ledCommand.length, 1000);
                    UsbInterface usbInterface = controller.usbInterface;
                    if (usbInterface != null) {
                        controller.connection.releaseInterface(usbInterface);
                    }
                    controller.connection.close();
                    // With connection null, actions 1 and other values do nothing until the
                    // controller is initialized again.
                    controller.connection = null;
                    return;
                }
                return;
            default:
                if (controller.connection != null) {
                    controller.applyColor();
                    return;
                }
                return;
        }
    }
}
