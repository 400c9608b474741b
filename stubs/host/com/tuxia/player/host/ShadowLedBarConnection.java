// Stand-in for the GT LEDBar3 USB device (vendor 0x0DFC, product 0x9527, one HID interface),
// which no machine here has: a shadow of UsbDeviceConnection that plays the device. A SET_REPORT
// control transfer delivers an ASCII command, and the next GET_REPORT reads the 64-byte answer:
// "@setMode$<m>#" sets the mode, "@getStatus#" reports the mode and the last colour,
// "@setRGB$0$<r>$<g>$<b>#" sets the colour. Every command received is kept in order.
package com.tuxia.player.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowLedBarConnection extends ShadowUsbDeviceConnection {
    /** Commands the device received, in order. */
    public static final List<String> commands = new ArrayList<>();
    private static String mode = "1";
    private static String colour = "0$0$0";
    private String answer = "";

    @Resetter
    public static void reset() {
        synchronized (commands) {
            commands.clear();
        }
        mode = "1";
        colour = "0$0$0";
    }

    /** Attaches an LED bar to the device, with the app's permission to use it. */
    public static void attach(Context context) {
        UsbConfiguration configuration = new UsbConfiguration(1, "LEDBar3", 0x80, 50);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "LEDBar3 HID", UsbConstants.USB_CLASS_HID, 0, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0DFC, 0x9527, 0, 0, 0, "GT", "LEDBar3", "1.0",
                new UsbConfiguration[]{configuration}, "LB3-0001", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "LB3-0001";
                    }
                });
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
    }

    @Override
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
        if (requestType == 0x21 && request == 0x09 && value == 0x0300) {
            String command = new String(buffer, 0, length, StandardCharsets.US_ASCII);
            synchronized (commands) {
                commands.add(command);
                answer = answer(command);
            }
            return length;
        }
        if (requestType == 0xA1 && request == 0x01 && value == 0x0300) {
            byte[] report = Arrays.copyOf(answer.getBytes(StandardCharsets.US_ASCII), Math.min(64, length));
            System.arraycopy(report, 0, buffer, 0, report.length);
            return report.length;
        }
        return -1;
    }

    private static String answer(String command) {
        String[] fields = command.replace("@", "").replace("#", "").split("\\$");
        switch (fields[0]) {
            case "setMode":
                mode = fields[1];
                return "@setMode$1#";
            case "getStatus":
                return "@getStatus$RGB:" + colour.replace('$', ',') + "$Mode:" + mode + "#";
            case "setRGB":
                colour = fields[2] + "$" + fields[3] + "$" + fields[4];
                return "@setRGB$1#";
            default:
                return "@error#";
        }
    }
}
