/*
 * Locates the LED bar among attached USB devices, gets USB permission and drives its color through
 * text commands sent as HID reports. findAndRequestDevice queues initialize on the single-thread
 * executor when permission already exists, or asks for it, and UsbPermissionReceiver queues
 * initialize once it is granted. initialize claims the interface, sets manual mode, confirms it
 * with a status query, then applyColor sends the current command. Each result goes through
 * setState, and the closed flag stops every step.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.tuxia.player.MainActivity;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Drives the GT LEDBar3 over USB HID control transfers. Opening the device and
 * switching it to manual mode run on a single-threaded executor.
 */
public final class KioskLedController {
    /**
     * Broadcast action of the permission result; the receiver filter and the PendingIntent must
     * use the same string.
     */
    static final String ACTION_USB_PERMISSION =
            "com.tuxia.player.KIOSK_LED_PERMISSION";
    static final String STATE_UNAVAILABLE = "unavailable";
    static final String STATE_READY = "ready";

    private static final int LEDBAR_VENDOR_ID = 0x0DFC;
    private static final int LEDBAR_PRODUCT_ID = 0x9527;
    private static final int USB_TIMEOUT_MS = 1_000;
    private static final int USB_RESPONSE_DELAY_MS = 100;
    private static final int REPORT_BYTES = 64;

    public final MainActivity activity;
    public final UsbManager usbManager;
    public final PaymentTask callback;
    public final ExecutorService executor =
            Executors.newSingleThreadExecutor();
    public final UsbPermissionReceiver permissionReceiver;

    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public boolean manualModeConfirmed;
    public volatile boolean closed;
    public volatile String command = "selection";
    public volatile String state = "unconfigured";

    public KioskLedController(
            MainActivity activity,
            PaymentTask callback) {
        this.activity = activity;
        this.callback = callback;
        this.usbManager = (UsbManager) activity
                .getSystemService(Context.USB_SERVICE);
        this.permissionReceiver = new UsbPermissionReceiver(this);
        // On API 33 and later registration goes through ReceiverUtils; older versions register
        // with a permission string, so only senders holding that permission can deliver the
        // broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ReceiverUtils.registerReceiver(
                    activity,
                    permissionReceiver,
                    new IntentFilter(
                            ACTION_USB_PERMISSION));
        } else {
            activity.registerReceiver(
                    permissionReceiver,
                    new IntentFilter(ACTION_USB_PERMISSION),
                    activity.getPackageName()
                            + ".permission.KIOSK_LED",
                    null);
        }
    }

    /**
     * Picks the first attached device that isLedBar accepts. With permission already granted,
     * initialize is queued at once; otherwise permission is requested and the result arrives at
     * UsbPermissionReceiver.
     */
    public void findAndRequestDevice() {
        for (UsbDevice candidate : usbManager.getDeviceList().values()) {
            if (isLedBar(candidate)) {
                device = candidate;
                break;
            }
        }
        UsbDevice found = device;
        if (found == null) {
            setState(STATE_UNAVAILABLE, "GT LEDBar3 not found");
            return;
        }
        if (usbManager.hasPermission(found)) {
            executor.execute(this::initialize);
            return;
        }
        Intent permissionIntent =
                new Intent(ACTION_USB_PERMISSION)
                        .setPackage(activity.getPackageName());
        PendingIntent pending = PendingIntent.getBroadcast(activity,
                0,
                permissionIntent,
                PendingIntent.FLAG_IMMUTABLE);
        usbManager.requestPermission(device, pending);
    }

    /**
     * Runs on the executor; any RuntimeException from opening, claiming or transfers ends in the
     * unavailable state instead of escaping the task.
     */
    public void initialize() {
        if (closed) return;
        try {
            connection = usbManager.openDevice(device);
            usbInterface = device.getInterface(0);
            // A null connection or a failed claim, forced with true so a kernel driver is
            // detached, stops here before any transfer.
            if (connection == null
                    || !connection.claimInterface(usbInterface, true)) {
                setState(STATE_UNAVAILABLE,
                        "LED interface could not be opened");
                return;
            }
            String modeResponse = sendCommand("@setMode$0#"
                    .getBytes(StandardCharsets.US_ASCII));
            String status = sendCommand("@getStatus#"
                    .getBytes(StandardCharsets.US_ASCII));
            // Example: a status reply "@getStatus$Mode:0#" matches because $Mode, optional spaces
            // or colon, then 0 are followed by # or $; a reply showing Mode 1 does not.
            manualModeConfirmed =
                    status.matches(".*\\$Mode\\s*:?\\s*0(?:\\$|#).*");
            Log.i("KioskPlayer", "Manual mode response: "
                    + modeResponse + "; status: " + status);
            if (!manualModeConfirmed) {
                setState(STATE_UNAVAILABLE,
                        "Manual mode could not be confirmed");
                return;
            }
            applyColor();
        } catch (RuntimeException failure) {
            setState(STATE_UNAVAILABLE, "LED USB connection failed");
        }
    }

    public void applyColor() {
        if (closed || !manualModeConfirmed) {
            return;
        }
        String activeCommand = command;
        String response = sendCommand(
                KioskSupport.ledCommand(activeCommand));
        if ("@setRGB$1#".equals(response)) {
            setState(
                    STATE_READY,
                    "LED " + activeCommand
                            + " acknowledged");
        } else {
            setState(STATE_UNAVAILABLE,
                    "LED color was not acknowledged: " + response);
        }
    }

    /** Sends one HID report and returns the "@...#" reply or a short failure text. */
    public String sendCommand(byte[] bytes) {
        if (closed || connection == null) {
            return "closed";
        }
        // HID class SET_REPORT to the interface with a feature report of id 0; a short write
        // counts as failure.
        int sent = connection.controlTransfer(
                0x21,
                0x09,
                0x0300,
                0,
                bytes,
                bytes.length,
                USB_TIMEOUT_MS);
        if (sent != bytes.length) {
            return "send failed";
        }
        try {
            Thread.sleep(USB_RESPONSE_DELAY_MS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return "interrupted";
        }
        byte[] buffer = new byte[REPORT_BYTES];
        // HID class GET_REPORT for the same feature report; zero or negative counts mean no data
        // or a transfer error.
        int received = connection.controlTransfer(
                0xA1,
                0x01,
                0x0300,
                0,
                buffer,
                buffer.length,
                USB_TIMEOUT_MS);
        if (received <= 0) {
            return "no response";
        }
        String response = new String(
                buffer,
                0,
                received,
                StandardCharsets.US_ASCII);
        // Keeps the text from the first @ through the next #. Example: "..@setRGB$1#" gives start
        // 2 and stop 11, returning "@setRGB$1#"; a missing # makes stop -1 and yields "invalid
        // response".
        int start = response.indexOf('@');
        int stop = response.indexOf('#', Math.max(0, start));
        return start < 0 || stop < start
                ? "invalid response"
                : response.substring(start, stop + 1);
    }

    /**
     * The message is always logged, but the callback is posted to the UI thread only on a real
     * state change while not closed, so repeated unavailable results notify once.
     */
    public void setState(String newState, String message) {
        boolean changed = !newState.equals(state);
        state = newState;
        Log.i("KioskPlayer", message);
        if (changed && !closed) {
            activity.runOnUiThread(callback);
        }
    }

    /**
     * Besides vendor and product ids, exactly one HID interface with id 0 is required, matching
     * initialize's use of getInterface(0).
     */
    public static boolean isLedBar(UsbDevice candidate) {
        return candidate.getVendorId() == LEDBAR_VENDOR_ID
                && candidate.getProductId() == LEDBAR_PRODUCT_ID
                && candidate.getInterfaceCount() == 1
                && candidate.getInterface(0).getId() == 0
                && candidate.getInterface(0).getInterfaceClass()
                        == UsbConstants.USB_CLASS_HID;
    }
}
